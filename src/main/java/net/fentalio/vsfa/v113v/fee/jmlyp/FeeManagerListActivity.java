/*
 * Lists fee agreements across all customers rather than for one. InnerAdapter reuses
 * FeeFragmentListAdapter's row binding but reloads its lookup maps with the unfiltered queries,
 * and it prefixes each fee number with the customer name. Each time the screen resumes, the
 * adapter clears and reloads its data. Tapping a row opens the agreement view for that row's TID.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v113v.fee.FeeStatusJML;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;

public class FeeManagerListActivity extends VSfaBaseActivity
{

    private InnerAdapter mAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_fee_manager_jml2);
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2215));
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
        getTextView(R.id.btnRight).setVisibility(View.GONE);
        getTextView(R.id.btnRight).setText(R.string.label_add);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        });

        ListView listView = (ListView)findViewById(R.id.listView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // ListView shows the empty view while the adapter has no rows.
        listView.setAdapter(mAdapter = new InnerAdapter(mContext));
        listView.setOnItemClickListener(new OnItemClickListenerEx<MS174_FeeAgreementEntity>()
        {
            @Override
            public void onItemClick(@NonNull AdapterView<?> parent, @NonNull View view, int position, long id, final MS174_FeeAgreementEntity viewModel)
            {
                // Opens the view through this activity for a result, unlike the adapter's own
                // detail click, which uses startActivity with a work type.
                FeeViewActivity.startActivityForResult(mActivity, viewModel.getTID());
            }
        });

    }

    /**
     * Reloads on every resume, so data changed in screens opened from here is shown again on
     * return.
     */
    @Override
    protected void onResumeNow()
    {
        if(mAdapter != null){
            mAdapter.updateAfterRefresh();
        }
    }

    /**
     * Built with a null work record, work type and customer. A null work type matches neither 02
     * nor 04, so the add-pay button never shows here.
     */
    private static class InnerAdapter extends FeeFragmentListAdapter{
        public InnerAdapter(AvoidOnActivityResultStarter starter)
        {
            super(starter, null,null, null);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull FeeAndAssetViewModelEntity item)
        {
            super.convertView(holder, item);
            // Overwrites the plain number set by the base class with customerName(feeNumber).
            holder.getTextView(R.id.txvFeeNumber).setText(String.format("%s(%s)" ,item.getCustomerName(), item.getFeeNumber()));
        }

        @Override
        @Deprecated
        @Nullable
        protected String getCustomerID(){
            return null;
        }

        @Override
        protected void initLocalInfo()
        {
            mFeeStatusMap.putAll(FeeStatusJML.getMap());

            List<TS68_FeeAgreementDtlEntity> ts68_feeAgreementDtlEntities = new TS68_FeeAgreementDtlEntity.DAO(mContext).getAllTS68DetailList();
            for (TS68_FeeAgreementDtlEntity ts68_feeAgreementDtlEntity : ts68_feeAgreementDtlEntities)
            {
                // Appends to the list already stored for this agreement ID; a new list is put into
                // the map only on first sight of the ID.
                List<TS68_FeeAgreementDtlEntity> tmpList = mMS174IdAndTS68EntityListMap.get(ts68_feeAgreementDtlEntity.getFeeAgreementID());
                if (tmpList == null)
                {
                    tmpList = new ArrayList<>();
                }
                tmpList.add(ts68_feeAgreementDtlEntity);

                if (!mMS174IdAndTS68EntityListMap.containsKey(ts68_feeAgreementDtlEntity.getFeeAgreementID()))
                {
                    mMS174IdAndTS68EntityListMap.put(ts68_feeAgreementDtlEntity.getFeeAgreementID(), tmpList);
                }
            }

            List<TS71_FeeAgreementPicEntity> ts71_feeAgreementPicEntities = new TS71_FeeAgreementPicEntity.Dao(mContext).getAllList();
            for (TS71_FeeAgreementPicEntity ts71_feeAgreementPicEntity : ts71_feeAgreementPicEntities) {
                mMS174IdAndTS71EntityMap.put(ts71_feeAgreementPicEntity.getFeeAgreementID(), ts71_feeAgreementPicEntity);
            }

            Cursor cursor = DBHelper.getCursorByArgs(R.string.sql_get_fee_count_map_all, new String[]{});
            mFeeFXCountMap.putAll(DBHelper.getStringMap(cursor));

            //查询协议修改的数量，默认当月
            Calendar calendar = VSfaInnerClock.getCurrentCalendar();
            // Takes the yyyyMM prefix, limiting change records to the current month.
            String currentMonth = DateTimeUtils.getFormatedDateTime("yyyyMMddHHmmss", calendar).substring(0, 6);
            cursor = DBHelper.getCursorByArgs(R.string.sql_select_fee_change_map_all, new String[]{currentMonth});
            mFeeFXChangeMap.putAll(DBHelper.getStringMap(cursor));
        }
    }
}
