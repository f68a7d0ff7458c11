/*
 * Binds each fee agreement row with four values. The first is the fee number, prefixed by the
 * customer name when requested. The second is the start–end range in year-month-day form. The
 * third is the names of the agreement's detail items joined with "、", and the fourth is the sum of
 * their counts. Detail rows are queried once per agreement TID and kept in a map afterwards.
 */
package net.fentalio.vsfa.v113v.fee.ydl;

import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;

public class FeeAgreementListAdapter extends BaseAdapterEx3<MS174_FeeAgreementEntity>
{
    @NonNull
    private final AvoidOnActivityResultStarter mStarter;
    private final boolean mIsNeedShowCustomerName;
    private final String mWorkRecordId;
    private final TS68_FeeAgreementDtlEntity.DAO ts68dao;

    public FeeAgreementListAdapter(@NonNull AvoidOnActivityResultStarter starter, boolean IsNeedShowCustomerName, String WorkRecordId)
    {
        super(starter.getContext(), R.layout.work_fee_list_item4ydl, null);
        mStarter = starter;
        mIsNeedShowCustomerName = IsNeedShowCustomerName;
        mWorkRecordId = WorkRecordId;
        // One DAO is created per adapter and reused for every row's detail query.
        ts68dao = new TS68_FeeAgreementDtlEntity.DAO(mContext);
    }

    /**
     * Keyed by agreement TID. Entries stay for the adapter's lifetime, so rebinding a row reuses
     * its earlier query result.
     */
    protected final Map<String, List<TS68_FeeAgreementDtlEntity>> mMS174IdAndTS68EntityListMap = new HashMap<>();

    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull MS174_FeeAgreementEntity item)
    {
        TextView feeNumberView = holder.getTextView(R.id.txvFeeNumber);
        feeNumberView.setText(
                mIsNeedShowCustomerName ? String.format("%s(%s)", item.getCustomerName(), item.getFeeNumber()) : item.getFeeNumber()
        );
        holder.getTextView(R.id.txvFeeDate).
                setText(String.format("%s~%s", VSfaInnerClock.getNewPatternFromDBDateTime(item.getStartDate(), "yyyy年MM月dd日"), VSfaInnerClock.getNewPatternFromDBDateTime(item.getEndDate(), "yyyy年MM月dd日")));

        StringBuilder s = new StringBuilder();

        // 明细列表按费用协议ID缓存,避免重复查询
        List<TS68_FeeAgreementDtlEntity> list =mMS174IdAndTS68EntityListMap.get(item.getTID());
        if(null==list)
        {
            // The assignment inside put both caches the query result and uses it for the current
            // row.
            mMS174IdAndTS68EntityListMap.put(item.getTID(), list = ts68dao.getTS68DetailListByFeeId(item.getTID()));
        }

        int count = 0;
        if (null != list && list.size() > 0)
        {
            for (TS68_FeeAgreementDtlEntity dtlEntity : list)
            {
                s.append(dtlEntity.getFeeItemName());
                s.append("、");
                // The counts are summed as integers. For example, details with counts "2" and "3"
                // show 5.
                count += Utils.obj2int(dtlEntity.getCount());
            }
            // This drops the trailing separator, so "A、B、" becomes "A、B". A non-empty list always
            // appends at least one "、", so the index is never -1.
            int lastCahIndex = s.toString().lastIndexOf("、");
            holder.getTextView(R.id.txvFeeObject).
                    setText(s.toString().substring(0, lastCahIndex));
        } else
        {
            holder.getTextView(R.id.txvFeeObject).
                    setText("");
        }
        holder.getTextView(R.id.txvFeeCount).
                setText(NumberUtils.getInt(count));

    }
}
