/*
 * Shows a single-choice dialog of close reasons with a free-text field, and saves the chosen
 * reason as a new BAIXIANG01_CustomerClose row. The constructor copies the reasons, marks each one
 * checked or unchecked in a shared map, and shows the dialog at once. The adapter's checkboxes
 * keep that map and mSelectItem in step. On save, the row is stored, queued for upload and the
 * upload service is started.
 */
package net.fentalio.vsfa.v102v.customer;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.SyncService;

public class CloseCustomerReasonDialog implements View.OnClickListener {
    private Activity mContext;
    private Dialog mCloseDialog;
    /**
     * Own copy of the reasons, so changes to the caller's list after construction do not reach the
     * adapter.
     */
    private List<KeyValueEntity> mExpenditureList = new ArrayList();
    /**
     * The current choice; null means nothing is chosen, and in that case save refuses.
     */
    private KeyValueEntity mSelectItem;
    private String mCustomerTID;
    /**
     * Checked state for each reason, keyed by the entity. Every reason gets an entry before the
     * adapter binds any row.
     */
    private Map<KeyValueEntity, Boolean> map = new HashMap<KeyValueEntity, Boolean>();

    private EditText edtCloseReason;

    public CloseCustomerReasonDialog(Activity context, String customerTid, List<KeyValueEntity> list, KeyValueEntity selectItem) {
        this.mContext = context;
        // A null list throws here, from addAll.
        mExpenditureList.addAll(list);
        mSelectItem = selectItem;
        mCustomerTID = customerTid;
        initPopuptWindow();
    }

    public void dismiss() {
        if (mCloseDialog != null && mCloseDialog.isShowing()) {
            mCloseDialog.dismiss();
        }
    }

    /**
     * 方法名称:initPopuptWindow
     * 传入参数:无
     * 传回参数:无
     * 方法功能:创建并显示闭店原因选择对话框
     */
    public void initPopuptWindow() {
        // The layout serves several dialogs, so the steps below show the needed views and hide the
        // others.
        View view = LayoutInflater.from(mContext).inflate(R.layout.close_reason_dialog, null, false);
        TextView txvTitle = (TextView) view.findViewById(R.id.txvTitle);
        txvTitle.setText(R.string.label_close_customer);
        ListView listView = (ListView) view.findViewById(R.id.lvAddCost);
        listView.setVisibility(View.VISIBLE);
        view.findViewById(R.id.listView).setVisibility(View.GONE);
        AddCostAdapter adapter = new AddCostAdapter(mContext, mExpenditureList);
        listView.setAdapter(adapter);
        view.findViewById(R.id.tvClose).setOnClickListener(this);
        // Seeds an entry for every reason, because convertView unboxes map.get(item) and would
        // throw on a missing key. For example, with a preselected key "B" and reasons A, B, C,
        // only B is stored as true. Each item key must be non-null for equals to be called on it.
        for (int i = 0; i < mExpenditureList.size(); i++) {
            KeyValueEntity item = mExpenditureList.get(i);
            String key = item.getKey();
            String selectKey = "";
            if (mSelectItem != null) {
                selectKey = TextUtils.valueOfNoNull(mSelectItem.getKey());
            }
            map.put(item, key.equals(selectKey));
        }
        edtCloseReason = (EditText) view.findViewById(R.id.et_add_cost_input);
        edtCloseReason.setVisibility(View.VISIBLE);
        view.findViewById(R.id.edtRemark).setVisibility(View.GONE);
        view.findViewById(R.id.btnCancel).setVisibility(View.GONE);
        edtCloseReason.setHint("请输入闭店原因");
        view.findViewById(R.id.btnSave).setOnClickListener(this);
        ButtonEx btnCancle = (ButtonEx) view.findViewById(R.id.btnCancle);
        btnCancle.setVisibility(View.VISIBLE);
        btnCancle.setOnClickListener(this);
        mCloseDialog = new Dialog(mContext, R.style.return_sales_stocksatus_dialog_Style);
        mCloseDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Touching outside the dialog does not close it; tvClose, btnCancle and a successful save
        // dismiss it.
        mCloseDialog.setCanceledOnTouchOutside(false);
        mCloseDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSave:
                // A checked reason is required, but the free-text reason may be left empty.
                if (mSelectItem == null){
                    ToastEx.makeTextAndShowLong(mContext.getString(R.string.info_NotChooseReason));
                    return;
                }
                String closeReason = edtCloseReason.getText().toString();
                // 保存最新数据
                BAIXIANG01_CustomerClose_Entity baixiang01_customerClose_entity = new BAIXIANG01_CustomerClose_Entity();
                // This single UUID is the row's TID and also the key for the upload queue and the
                // service call.
                String TID = RandomUtils.getRrandomUUID();
                baixiang01_customerClose_entity.setValue("TID", TID);
                baixiang01_customerClose_entity.setValue("IsDelete", "0");
                baixiang01_customerClose_entity.setValue("IsCheck", "0");
                baixiang01_customerClose_entity.setValue("SubmitDate", VSfaInnerClock.getCurrentDateTime4DB());
                baixiang01_customerClose_entity.setValue("SubmitAccountID", VSfaConfig.getLastLoginEntity().getAccountID());
                baixiang01_customerClose_entity.setValue("SubmitPersonID", VSfaConfig.getLastLoginEntity().getPersonID());
                baixiang01_customerClose_entity.setValue("CustomerID",mCustomerTID);
                baixiang01_customerClose_entity.setValue("CloseKey", mSelectItem.getKey());
                baixiang01_customerClose_entity.setValue("CheckRemark", closeReason);

                // The row is saved before the upload is queued, so the queued TID refers to a
                // stored row.
                BAIXIANG01_CustomerClose_Entity.CustomerDao CustomerDao = new BAIXIANG01_CustomerClose_Entity.CustomerDao(mContext);
                CustomerDao.save(baixiang01_customerClose_entity);
                SyncTaskManager.createUploadData(TID, "BAIXIANG01_CustomerClose", TID);
                SyncService.startUploadDataService(mContext, "CloseCustomer",TID);
                dismiss();
                break;
            // Both close controls dismiss the dialog without saving anything.
            case R.id.tvClose:
            case R.id.btnCancle:
                dismiss();
        }
    }

    /**
     * 类名称 : AddCostAdapter
     * 类功能: 闭店原因的单选列表
     */
    private class AddCostAdapter extends BaseAdapterEx3<KeyValueEntity> {
        public AddCostAdapter(Context context, List<KeyValueEntity> list) {
            super(context, R.layout.addcost_dialog_item, list);
        }

        @Override
        public void convertView(ViewHolder holder, final KeyValueEntity item) {
            // The old listener is removed before setChecked. Otherwise, when a recycled row is
            // rebound, it would fire for a previous item and change map and mSelectItem.
            CheckBox check = holder.getCheckBox(R.id.rd_cost);
            check.setOnCheckedChangeListener(null);
            // This unboxing depends on the map seeding done in initPopuptWindow.
            check.setChecked(map.get(item));
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Checking a box makes it the only selection. Unchecking it clears the
                    // selection, so save then refuses.
                    if (isChecked) {
                        mSelectItem = item;
                        setChecd(item);
                    } else {
                        map.put(item, false);
                        mSelectItem = null;
                    }
                }
            });
            check.setText(TextUtils.valueOfNoNull(TextUtils.valueOfNoNull(item.getValue())));
        }

        /**
         * Enforces single choice by comparing instances with ==, not equals. Example: B is checked
         * and C is tapped, so C is set to true and A and B to false. refresh then rebinds the
         * rows; B's listener is removed before setChecked(false), so mSelectItem stays C.
         */
        private void setChecd(KeyValueEntity item) {
            Iterator<KeyValueEntity> it = map.keySet().iterator();
            while (it.hasNext()) {
                KeyValueEntity key = it.next();
                if (item == key) {
                    map.put(key, true);
                } else {
                    map.put(key, false);
                }
            }
            refresh();
        }
    }
}
