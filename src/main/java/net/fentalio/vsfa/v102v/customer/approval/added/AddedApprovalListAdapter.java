/*
 * Renders each application row and holds the batch-approval selection as a map from TID to entity,
 * which the activity reads, replaces and adds to directly. A row's checkbox shows only while
 * multi-select is on and the row's status is 01. The checked state is restored from the map on
 * every bind, and the status label is colored according to its code.
 */
package net.fentalio.vsfa.v102v.customer.approval.added;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;

public class AddedApprovalListAdapter extends BaseAdapterEx2<CustomerAddedApprovalEntity> {

    /**
     * Shared with the activity by reference, so entries it adds are seen here; the getter
     * recreates the map if it has been set to null.
     */
    private Map<String, CustomerAddedApprovalEntity> checkedCustomerMap = new HashMap<>();

    public Map<String, CustomerAddedApprovalEntity> getCheckedCustomerMap() {
        if (checkedCustomerMap == null) {
            checkedCustomerMap = new HashMap<>();
        }
        return checkedCustomerMap;
    }

    public void setCheckedCustomerMap(Map<String, CustomerAddedApprovalEntity> checkedCustomerMap) {
        this.checkedCustomerMap = checkedCustomerMap;
    }

    private boolean isShowCheckBox = false;

    AddedApprovalListAdapter(Context context, List<CustomerAddedApprovalEntity> list) {
        super(context, R.layout.customer_added_approval_item, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, final CustomerAddedApprovalEntity item) {
        final String statusKey = TextUtils.valueOfNoNull(item.getStatusKey());
        final CheckBox checkBox = convertView.findViewById(R.id.checkBox);
        if (isShowCheckBox && "01".equals(statusKey)) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

        final String itemTID = item.getTID();
        // The checked state is always reset from the map, because a reused convertView may carry
        // the state of another row.
        if (checkedCustomerMap.get(itemTID) != null) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap selects only an unselected row with status 01. Any other tap removes the
                // TID and unchecks the box, which also drops a row whose status is no longer 01.
                if (checkedCustomerMap.get(itemTID) == null && "01".equals(statusKey)) {
                    checkedCustomerMap.put(itemTID, item);
                    checkBox.setChecked(true);
                } else {
                    checkedCustomerMap.remove(itemTID);
                    checkBox.setChecked(false);
                }
            }
        });

        ((TextView) convertView.findViewById(R.id.txvCustomerName)).setText(item.getCustomerName());

        CM11_BasiceDataConfigEntity.DAO.setNewTextIfNeed4Channel((TextView) convertView.findViewById(R.id.txvCustomerChannel));
        ((TextView) convertView.findViewById(R.id.tvCustomerChannel)).setText(item.getChannelName());

        ((TextView) convertView.findViewById(R.id.tvCustomerAddress)).setText(item.getAddress());
        ((TextView) convertView.findViewById(R.id.txvMakerPersonName)).setText(item.getApplyPersonName());
        ((TextView) convertView.findViewById(R.id.tvApplyTime)).setText(item.getApplyDate());

        TextView tvApprovalStatus = (TextView) convertView.findViewById(R.id.tvApprovalStatus);
        tvApprovalStatus.setText(item.getStatusName());
        // Statuses other than 01, 02 and 03 keep whatever text color the reused view already had.
        switch (statusKey) {
            case "02":
                tvApprovalStatus.setTextColor(mContext.getResources().getColor(R.color.label_had_visited));
                break;
            case "01":
                tvApprovalStatus.setTextColor(mContext.getResources().getColor(R.color.label_had_deliverd));
                break;
            case "03":
                tvApprovalStatus.setTextColor(mContext.getResources().getColor(R.color.label_unfinish_visited));
                break;
            default:
                break;
        }

        return convertView;
    }

    public boolean isShowCheckBox() {
        return isShowCheckBox;
    }

    /**
     * Only stores the flag; the caller must refresh the adapter before rows show or hide their
     * checkboxes.
     */
    public void setShowCheckBox(boolean showCheckBox) {
        isShowCheckBox = showCheckBox;
    }
}
