/*
 * Binds each close request to a row of the list screen. BaseAdapterEx2 is built with the row
 * layout and the list it is given, and calls the four-argument getView with that row's entity. The
 * status name is shown in a color chosen by the status key.
 */
package net.fentalio.vsfa.v102v.customer.approval.close;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;

class CloseApprovalListAdapter extends BaseAdapterEx2<CustomerCloseApprovalEntity> {

    CloseApprovalListAdapter(Context context, List<CustomerCloseApprovalEntity> originalItems) {
        super(context, R.layout.customer_close_approval_item, originalItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, CustomerCloseApprovalEntity entity) {
        // The type row is made visible on every bind, so it is shown whatever state a reused row
        // view was in.
        convertView.findViewById(R.id.llApprovalType).setVisibility(View.VISIBLE);
        ((TextView) convertView.findViewById(R.id.txvCustomerName)).setText(entity.getCustomerName());
        ((TextView) convertView.findViewById(R.id.tvApprovalType)).setText(entity.getCloseName());
        // Same channel-label call the detail screen makes, applied to each row's label.
        CM11_BasiceDataConfigEntity.DAO.setNewTextIfNeed4Channel((TextView) convertView.findViewById(R.id.txvCustomerChannel));
        ((TextView) convertView.findViewById(R.id.tvCustomerChannel)).setText(entity.getChannelName());
        ((TextView) convertView.findViewById(R.id.tvCustomerAddress)).setText(entity.getAddress());
        ((TextView) convertView.findViewById(R.id.tvApplyTime)).setText(entity.getApplyDate());
        TextView tvApprovalStatus = (TextView) convertView.findViewById(R.id.tvApprovalStatus);
        tvApprovalStatus.setText(entity.getStatusName());
        // Keys 0, 1 and 2 each get their own color resource; any other key leaves the text color
        // the view already had.
        switch (entity.getStatusKey()) {
            case 0: // 待审核
                tvApprovalStatus.setTextColor(mContext.getResources().getColor(R.color.label_had_deliverd));
                break;
            case 1: // 已审核
                tvApprovalStatus.setTextColor(mContext.getResources().getColor(R.color.label_had_visited));
                break;
            case 2: // 未通过
                tvApprovalStatus.setTextColor(mContext.getResources().getColor(R.color.label_unfinish_visited));
                break;
        }
        return convertView;
    }
}
