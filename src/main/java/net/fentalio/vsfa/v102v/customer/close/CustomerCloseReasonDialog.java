/*
 * Dialog for the older close flow: the user picks one close reason, may type a remark, and saves a
 * close request. The constructor loads reasons from CustomerCloseHelper.getReasonList and shows
 * the dialog at once. The map field holds each reason's checked state and mSelectItem the current
 * choice. The adapter's check-box listeners keep the two in step, and btnSave reads mSelectItem to
 * build a BAIXIANG01_CustomerClose row, store it, and start its upload.
 */
package net.fentalio.vsfa.v102v.customer.close;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.SyncService;

/**
 * 选择关店原因
 */
public class CustomerCloseReasonDialog implements View.OnClickListener {
    private Activity mContext;
    private Dialog mCloseDialog;
    private EditText edtCloseReason;
    private List<KeyValueEntity> mExpenditureList = new ArrayList<>();
    private KeyValueEntity mSelectItem;
    private String mCustomerTID;

    /**
     * Checked state per reason. setChecd compares keys by reference, while HashMap lookups go
     * through KeyValueEntity's equals and hashCode.
     */
    private Map<KeyValueEntity, Boolean> map = new HashMap<KeyValueEntity, Boolean>();

    public CustomerCloseReasonDialog(Activity context, String CustomerTID) {
        mContext = context;
        mExpenditureList.addAll(CustomerCloseHelper.getReasonList());
        // Starting with no selection means the loop in initPopuptWindow puts every reason in as
        // unchecked.
        mSelectItem = null;
        mCustomerTID = CustomerTID;
        initPopuptWindow();
    }

    public void dismiss() {
        if (mCloseDialog != null && mCloseDialog.isShowing()) {
            mCloseDialog.dismiss();
        }
    }

    public void initPopuptWindow() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View pwMyPopWindow = inflater.inflate(R.layout.close_reason_dialog, null, false);
        TextView txvTitle = pwMyPopWindow.findViewById(R.id.txvTitle);
        txvTitle.setText(R.string.label_close_customer);
        ListView listView = pwMyPopWindow.findViewById(R.id.listView);
        AddCostAdapter addCostAdapter = new AddCostAdapter(mContext, mExpenditureList);
        listView.setAdapter(addCostAdapter);
        pwMyPopWindow.findViewById(R.id.tvClose).setOnClickListener(new OnNoRepeatClickListener(this));

        // Every reason must have an entry before rows are drawn, since convertView unboxes
        // map.get(item). With mSelectItem null, sel is "", so reasons keyed "A" and "B" both go in
        // as false.
        for (int i = 0; i < mExpenditureList.size(); i++) {
            KeyValueEntity item = mExpenditureList.get(i);
            String expenditureName = item.getKey();
            String sel = mSelectItem != null ? TextUtils.valueOfNoNull(mSelectItem.getKey()) : "";
            map.put(item, (expenditureName.equals(sel)) ? true : false);
        }

        edtCloseReason = (EditText) pwMyPopWindow.findViewById(R.id.edtRemark);
        edtCloseReason.setHint(TextUtils.getString(R.string.a1015));
        pwMyPopWindow.findViewById(R.id.btnSave).setOnClickListener(new OnNoRepeatClickListener(this));

        ButtonEx cancelBtn = pwMyPopWindow.findViewById(R.id.btnCancel);
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener(new OnNoRepeatClickListener(this));

        mCloseDialog = new Dialog(mContext, R.style.return_sales_stocksatus_dialog_Style);
        mCloseDialog.setContentView(pwMyPopWindow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Only tvClose, btnCancel or a valid save close the dialog; a touch outside does not.
        mCloseDialog.setCanceledOnTouchOutside(false);
        mCloseDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvClose:
            case R.id.btnCancel:
                dismiss();
                break;
            case R.id.btnSave:
                // Saving with no reason picked shows a toast and leaves the dialog open so the
                // user can choose.
                if (mSelectItem == null) {
                    ToastEx.makeTextAndShowLong(mContext.getString(R.string.info_NotChooseReason));
                } else {
                    String remarks = edtCloseReason.getText().toString();
                    BAIXIANG01_CustomerCloseEntity closeEntity = new BAIXIANG01_CustomerCloseEntity();
                    // One UUID serves as the row's TID and as both IDs given to createUploadData
                    // and the upload service. This ties the stored record to its upload task.
                    String closeTID = RandomUtils.getRrandomUUID();
                    closeEntity.setValue("TID", closeTID);
                    // A new request starts with IsDelete and IsCheck both "0".
                    closeEntity.setValue("IsDelete", "0");
                    closeEntity.setValue("IsCheck", "0");
                    closeEntity.setValue("SubmitDate", VSfaInnerClock.getCurrentDateTime4DB());
                    closeEntity.setValue("SubmitAccountID",
                            VSfaConfig.getLastLoginEntity().getAccountID());
                    closeEntity.setValue("SubmitPersonID",
                            VSfaConfig.getLastLoginEntity().getPersonID());
                    closeEntity.setValue("CustomerID", mCustomerTID);
                    closeEntity.setValue("CloseKey", mSelectItem.getKey());
                    closeEntity.setValue("CheckRemark", remarks);//关店备注
                    // The row is stored before the upload is queued, so the sync service can find
                    // it under closeTID.
                    new BAIXIANG01_CustomerCloseEntity.CustomerDao(mContext).save(closeEntity);
                    SyncTaskManager.createUploadData(closeTID, "BAIXIANG01_CustomerClose", closeTID);
                    SyncService.startUploadDataService(mContext, "CloseCustomer", closeTID);
                    dismiss();
                }
                break;
        }

    }

    private class AddCostAdapter extends BaseAdapterEx3<KeyValueEntity> {
        public AddCostAdapter(Context context, List<KeyValueEntity> list) {
            super(context, R.layout.addcost_dialog_item, list);
        }

        @Override
        public void convertView(ViewHolder vh, KeyValueEntity item) {
            final CheckBox box = vh.getCheckBox(R.id.rd_cost);
            // The listener is cleared before setChecked. Otherwise restoring the state of a
            // recycled row would fire the listener left by the row's previous item and change the
            // selection.
            box.setOnCheckedChangeListener(null);
            box.setChecked(map.get(item) == true ? true : false);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking a box makes it the only selection. Unchecking the selected box
                    // clears mSelectItem, so Save then asks for a reason again.
                    if (isChecked) {
                        mSelectItem = item;
                        setChecd(item);
                    } else {
                        map.put(item, false);
                        mSelectItem = null;
                    }
                }
            });

            box.setText(TextUtils.valueOfNoNull(TextUtils.valueOfNoNull(item.getValue())));

        }

        /**
         * Marks only the given reason true and all others false, then refresh redraws the rows.
         * For example, with A checked, checking B leaves A false and B true, and mSelectItem is B.
         */
        private void setChecd(KeyValueEntity item) {
            for (KeyValueEntity mapKey : map.keySet()) {
                if (item == mapKey) {
                    map.put(mapKey, true);
                } else {
                    map.put(mapKey, false);
                }
            }
            refresh();
        }
    }
}
