/*
 * A read-only view of a fee agreement, built on the editing screen it extends. It swaps in its own
 * layout and empties two base steps. Once the root layout has a size, it walks the view tree to
 * hide editing controls. Depending on a server flag and the agreement's status, the header offers
 * delete directly or a more menu with edit and delete; any OK result from the edit screen closes
 * this screen with OK as well. For status "05", a button captured during that walk opens one of
 * two nested dialogs: one shows a saved pin-xiang audit record, the other lets the user spread the
 * old total count over pin-xiang items and queues a new record for upload. A one-key button is
 * shown or hidden from OneKeyNewFeeManager state, which is re-requested online on resume when
 * flagged.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.TraversalViewAndSetToReadOnlyHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v003v.component.MenuActionItem;
import net.fentalio.vsfa.v003v.component.TitleMenuPopup;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.MS468_FeeAgreementDtl_PXAuditEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.OneKeyNewFeeManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overrides below do three things: empty base steps, change where data comes from, or hide
 * controls. The agreement itself comes through getMS174_FeeAgreementEntity and the selection
 * fields of FeeEditActivity.
 */
public class FeeViewActivity extends FeeEditActivity {
    private static final String TAG = "FeeViewActivity";

    /**
     * Left empty, so the base class's step of this name does nothing on the view screen.
     */
    @Override
    protected void initView_淡旺季系数() {
        //no op
    }


    /**
     * Ignores the id it is given and always inflates work_fee_view_jml2, so any setContentView
     * call on this activity, including one from the base class, gets the view layout.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.work_fee_view_jml2);
    }

    /**
     * Left empty, so the base class's step of this name is skipped when an existing agreement is
     * opened for viewing.
     */
    @Override
    protected void onCreate_checkIsCanAdd() {
        //no op
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as a service or the application,
     * start this screen. The fee id goes under "MS_FEE_ID", the same extra key that onEditClick
     * later passes on.
     */
    public static void startActivity(Context context, String lesseeCM17ID, String ms_fee_id){
        Intent intent = new Intent(context,FeeViewActivity.class);
        intent.putExtra("WorkTypeKey", lesseeCM17ID);
        intent.putExtra("MS_FEE_ID", ms_fee_id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Uses request code 0 and sends no customer extras. The caller gets RESULT_OK back after a
     * delete or after the edit screen returns OK (see onActivityResult).
     */
    public static void startActivityForResult(BaseActivity context, String ms_fee_id) {
        Intent intent = new Intent(context, FeeViewActivity.class);
        intent.putExtra("MS_FEE_ID", ms_fee_id);
        context.startActivityForResult(intent, 0);
    }

    /**
     * Uses the base value unless it is empty or only whitespace, and in that case falls back to
     * the customer id stored on the loaded agreement.
     */
    @Override
    protected String getCustomerId() {
        return !TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerId())?super.getCustomerId()
                :getMS174_FeeAgreementEntity().getCustomerID();
    }

    /**
     * Same fallback as getCustomerId; onCreate formats this name into the title.
     */
    @Override
    protected String getCustomerName() {
        return !TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerName())?super.getCustomerName()
                :getMS174_FeeAgreementEntity().getCustomerName();
    }

    /**
     * Returns every MS177 product row that the DAO's getNoDeleteList reports. No filter by
     * customer or agreement is applied here.
     */
    @Override
    protected List<MS177_FeeProductEntity> getDuiXianProductItemListFromDB() {
        return new MS177_FeeProductEntity.DAO(getApplicationContext()).getNoDeleteList();
    }

    /**
     * The request code is not checked. Any child that returns RESULT_OK, such as the edit screen
     * after a save, makes this screen finish with RESULT_OK as well, so the caller can reload.
     * Other results leave it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            this.setResult(RESULT_OK);
            this.finish();
        }
    }

    /**
     * Skips super.onBackPressed and simply finishes. The result stays whatever was last set, which
     * is RESULT_CANCELED unless a delete or edit set it to OK.
     */
    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The 104dp right padding leaves room for the header buttons, which sit over the right end
        // of the title.
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1161), getCustomerName()));
        getTextView(R.id.txvTitle).setPadding(getTextView(R.id.txvTitle).getPaddingLeft(), 0,
                ScreenUtils.dip2px(104), 0);

        // BtnRRight2 is always hidden. BtnRRight1 shows only when the agreement's status equals
        // the value from isEnableFeeAddNeedAudit02_getDefaultFeeStatus.
        getButton(R.id.BtnRRight2).setVisibility(View.GONE);
        getButton(R.id.BtnRRight1).setVisibility(getMS174_FeeAgreementEntity().getFeeStatus().equals(CM01_LesseeCM.isEnableFeeAddNeedAudit02_getDefaultFeeStatus())?View.VISIBLE:View.GONE);
        // When EnableFeeEditMode is true, the button opens a menu and checks the status again at
        // click time. Otherwise it goes straight to the delete confirmation.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableFeeEditMode")) {
            getButton(R.id.BtnRRight1).setText(R.string.label_text_More);
            getButton(R.id.BtnRRight1).setOnClickListener((v) -> {
                if (getMS174_FeeAgreementEntity().getFeeStatus().equals(CM01_LesseeCM.isEnableFeeAddNeedAudit02_getDefaultFeeStatus())) {
                    onMenuMoreClick();
                }
            });
        }else {
            getButton(R.id.BtnRRight1).setText(R.string.label_delete);
            getButton(R.id.BtnRRight1).setOnClickListener(v -> onDeleteClick());
        }
        getTextView(R.id.txvFeeStatus).setText(getMS174_FeeAgreementEntity().getFeeStatusDisplayName());
        // Shows the maker's name and the maker time, reformatted from the database pattern into
        // the pattern given here.
        getTextView(R.id.txvMakeInfo).setText(String.format("%s  %s", getMS174_FeeAgreementEntity().getMakerPersonName(),
                VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getMakerDateTime(),
                        "yyyy年MM月dd日 HH:mm")));
        // When the remark is blank, hides the text view's parent row together with its divider
        // line; otherwise fills the remark and shows the divider.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getMS174_FeeAgreementEntity().getOptRemark())) {
            ((View)getTextView(R.id.txvFeeOptRemark).getParent()).setVisibility(View.GONE);
            getView(R.id.line_remark).setVisibility(View.GONE);
        }else
        {
            getTextView(R.id.txvFeeOptRemark).setText(getMS174_FeeAgreementEntity().getOptRemark());
            getView(R.id.line_remark).setVisibility(View.VISIBLE);
        }
        // Only sets the initial state; onResumeNow refreshes it after an online status request.
        if (OneKeyNewFeeManager.isEnable()) {
            refreshOneKeyNewFeeButtonViewState();
        }

        //只读模式,屏蔽所有编辑功能
        ViewUtils.runOnSizeReady(getView(R.id.MainRootLayout), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                traversalView((ViewGroup) getView(R.id.MainRootLayout));
                onCreate_EditPinXiang();
                return true;
            }
        });

    }

    /**
     * Assigned only inside traversalView when it meets R.id.btnAdd, so it stays null until the
     * deferred traversal has run.
     */
    private TextView btnEditPinXiang;
    /**
     * Runs only for fee status "05". The label depends on whether an MS468 record already exists
     * for this agreement. The traversal hid both the button and its next sibling, and this method
     * makes them visible again.
     */
    private void onCreate_EditPinXiang() {
        if(!getMS174_FeeAgreementEntity().getFeeStatus().equals("05")) {
            return;
        }
        boolean hasAudit = new MS468_FeeAgreementDtl_PXAuditEntity.DAO(mContext).getItemByMs174Id(getMS174_FeeAgreementTid()) != null;
        btnEditPinXiang.setVisibility(View.VISIBLE);
        btnEditPinXiang.setText(TextUtils.getString(hasAudit?R.string.z6111:R.string.z6069));
        btnEditPinXiang.setEnabled(true);
        btnEditPinXiang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in this order: fee item, then dealer, then a non-empty pin-xiang list
                // for the dealer's PinXiangID. The first failure logs, shows a toast and stops.
                if(getSelectedFeeItem() ==null) {
                    LogEx.w(TAG, "修改下月签约品项 陈列项目不能为空 getSelectedFeeItem==null", getMS174_FeeAgreementTid());
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1636));
                    return;
                }
                if(mSelectedDealerInfo == null) {
                    LogEx.w(TAG, "修改下月签约品项 片区不能为空", getMS174_FeeAgreementTid());
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1428));
                    return;
                }
                List<KeyValueEntity> allPinXiangList = getPinXiangList(mSelectedDealerInfo.getPinXiangID());
                if(allPinXiangList.isEmpty()) {
                    LogEx.w(TAG, "修改下月签约品项 没有可供选择的品项", getMS174_FeeAgreementTid(), "PinXiangID=", mSelectedDealerInfo.getPinXiangID());
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1491));
                    return;
                }

                // Queries the record again at click time. If the edit dialog has saved one since
                // the screen opened, the read-only dialog opens instead of a second edit, even
                // though the button label was chosen at setup.
                MS468_FeeAgreementDtl_PXAuditEntity entity = new MS468_FeeAgreementDtl_PXAuditEntity.DAO(mContext).getItemByMs174Id(getMS174_FeeAgreementTid());
                if(entity != null) {
                    MessageUtils.showDialogSafely(new PinXiangViewDialog(mContext, entity));
                }else {
                    // Passes the base class's current pin-xiang selection, the counts keyed by key
                    // string, and their total. The edit dialog only saves when the new counts add
                    // up to that same total.
                    MessageUtils.showDialogSafely(new PinXiangEditDialog(mContext, getMS174_FeeAgreementTid(), getSelectedFeeItem().getTID(), getPinXiangList(mSelectedDealerInfo.getPinXiangID()), mSelectedPinXiangList, mSelectedPinXiangKeyAndCountMap, getSelectedPinXiangTotalCount()));
                }
            }
        });

        // Shows the sibling right after the button, which traversalView hid together with btnAdd.
        View swipeView = ViewUtils.getSiblingView(btnEditPinXiang, 1);
        if (swipeView != null) {
            swipeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The DAO deletes the row locally and no upload is started here. Setting RESULT_OK before
     * finishing lets the caller refresh its list.
     */
    private void onDeleteClick() {
        new AlertDialog.Builder(mActivity)
                .setTitle(TextUtils.getString(R.string.label_delete))
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1007))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {

                        MS174_FeeAgreementEntity.DAO.delete(mContext, getMS174_FeeAgreementEntity());

                        ToastEx.showLong(TextUtils.getString(R.string.p1116));

                        FeeViewActivity.this.setResult(RESULT_OK);

                        FeeViewActivity.this.finish();//如果删除成功,关闭当前.并刷新列表
                    }
                })
                .create().show();
    }

    private void onEditClick() {
        // Refuses to open the editor while SyncTaskManager reports a download in progress, and
        // shows a message box instead.
        if (SyncTaskManager.isHadDownloadingTask()) {
            MessageUtils.showOkMessageBox(this, R.string.title_can_not_do_while_downloading, R.string.info_can_not_do_while_downloading);
            return;
        }

        Intent intent = new Intent(mActivity, FeeEditActivity.class);
        // Copies all of this screen's extras first, then overwrites the customer and fee id with
        // the values resolved here. The customer values may come from the agreement when the
        // launch intent had none.
        intent.putExtras(getIntent());

        intent.putExtra("CustomerId", getCustomerId());
        intent.putExtra("CustomerName", getCustomerName());
        String ms174TID = getMS174_FeeAgreementTid();
        intent.putExtra("MS_FEE_ID", ms174TID);

        this.startActivityForResult(intent, 0);
    }

    /**
     * Only appends the item's tree node to mSelectedFeeItemList; no other check runs on the view
     * screen.
     */
    @Override
    protected void onFeeItemSelected_checkIsHadTs122(@NonNull MS175_FeeItemEntity feeItemEntity) {
        mSelectedFeeItemList.add(feeItemEntity.getTreeNode());
    }

    /**
     * The switch in the click listener depends on the order of the addAction calls: position 0 is
     * edit and position 1 is delete. Reordering the actions means updating the switch as well.
     */
    private void onMenuMoreClick() {
        TitleMenuPopup menu = new TitleMenuPopup(mContext);
        menu.addAction(new MenuActionItem(this, R.string.label_edit, R.drawable.ic_edit));
        menu.addAction(new MenuActionItem(this, R.string.label_delete, R.drawable.ic_vehicle_order_delete));
        menu.setItemOnClickListener(new TitleMenuPopup.OnItemOnClickListener() {
            @Override
            public void onItemClick(MenuActionItem item, int position) {
                switch (position) {
                    case 0:
                        onEditClick();
                        break;
                    case 1:
                        onDeleteClick();
                        break;
                }
            }
        });
        menu.show(getButton(R.id.BtnRRight1));
    }

    private void traversalView(ViewGroup container) {
        // The helper receives btnLeft and gridView1 as a list of ids, plus a callback that the
        // switch below uses to hide editing controls by view id.
        TraversalViewAndSetToReadOnlyHelper.invoke(container, Arrays.asList(R.id.btnLeft, R.id.gridView1),
                new Runnable1<View>() {
                    @Override
                    public void run(View view) {
                        // INVISIBLE keeps a control's space, so rows keep their alignment; GONE
                        // removes whole input areas and the max-amount text from the layout.
                        switch (view.getId()) {
                            case R.id.imgDelete:
                            case R.id.btnEditor:
                            case R.id.btnDelete: {
                                view.setVisibility(View.INVISIBLE);
                                break;
                            }

                            case R.id.layoutInput: {
                                view.setVisibility(View.GONE);
                                break;
                            }


                            case R.id.txvMaxAmount: {
                                view.setVisibility(View.GONE);
                                break;
                            }

                            // buttons
                            case R.id.btnPlus:
                            case R.id.btnMinus:
                            case R.id.ivCounterPlus:
                            case R.id.ivCounterMinus:{
                                view.setVisibility(View.INVISIBLE);
                                break;
                            }

                            // Captures btnAdd as btnEditPinXiang, so btnAdd must be a TextView or
                            // a subclass of it such as Button. The button and its next sibling are
                            // hidden here, and onCreate_EditPinXiang may show them again for
                            // status "05".
                            case R.id.btnAdd: {
                                btnEditPinXiang =  (TextView) view;
                                view.setVisibility(View.GONE);
                                View swipeView = ViewUtils.getSiblingView(view, 1);
                                if (swipeView != null) {
                                    swipeView.setVisibility(View.GONE);
                                }
                                break;
                            }

                            // Hides the next-step button together with the sibling just before it.
                            case R.id.btnNextStep: {
                                view.setVisibility(View.GONE);
                                View swipeView = ViewUtils.getSiblingView(view, -1);
                                if (swipeView != null) {

                                    swipeView.setVisibility(View.GONE);
                                }
                                break;
                            }
                        }
                    }
                });
    }

    @Override
    protected void onResumeNow() {
        super.onResumeNow();

        // Clears the flag before starting the async request, so later resumes do not request again
        // unless something sets the flag anew. The callback re-applies the button state.
        if (OneKeyNewFeeManager.isEnable() && OneKeyNewFeeManager.isNeedRefresh()) {
            OneKeyNewFeeManager.setNeedRefresh(false);
            OneKeyNewFeeManager.requestSingleFeeStatusOnlineAsync(mContext, getMS174_FeeAgreementTid(), this::refreshOneKeyNewFeeButtonViewState);
        }
    }

    /**
     * Shows or hides btnOneKey together with the sibling just before it, according to whether
     * OneKeyNewFeeManager allows renewing this agreement. The click listener is replaced on each
     * refresh.
     */
    private void refreshOneKeyNewFeeButtonViewState() {
        if (OneKeyNewFeeManager.isCanRenew(getMS174_FeeAgreementTid())) {
            View swipeView = ViewUtils.getSiblingView(getView(R.id.btnOneKey), -1);
            if (swipeView != null) {
                swipeView.setVisibility(View.VISIBLE);
            }
            getView(R.id.btnOneKey).setVisibility(View.VISIBLE);
            getView(R.id.btnOneKey).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    OneKeyNewFeeManager.startNewFee(mContext, getMS174_FeeAgreementTid());
                }
            });
        } else {
            View swipeView = ViewUtils.getSiblingView(getView(R.id.btnOneKey), -1);
            if (swipeView != null) {
                swipeView.setVisibility(View.GONE);
            }
            getView(R.id.btnOneKey).setVisibility(View.GONE);
        }
    }

    /**
     * Looks the fee item up through the base class's id-to-entity map, using the restore-only DAO
     * lookup for the given agreement id.
     */
    @Nullable
    @Override
    protected MS175_FeeItemEntity restoreView_FeeItem_getFeeItemEntity(String feeItemId, String mMS174TidForRestoreView) {
        return MS175_FeeItemEntity.DAO.getFeeItemEntityForRestoreOnly(getFeeItemIdAndEntityMap(), feeItemId, mMS174TidForRestoreView);
    }

    /**
     * Read-only dialog for an existing MS468 record. It lists the items stored in the record's
     * AfterData and closes on confirm.
     */
    static class PinXiangViewDialog extends BaseDialog {
        private final MS468_FeeAgreementDtl_PXAuditEntity mMs468Entity;

        public PinXiangViewDialog(@NonNull Context context, @NonNull MS468_FeeAgreementDtl_PXAuditEntity entity) {
            super(context);
            mMs468Entity = entity;
        }

        /**
         * Expects AfterData in the form {"ConfigData":[...]}, the shape that
         * onSaveClick_getMS468Entity writes. Entries that are not objects are skipped, so
         * [{...},5] yields one row. If the text or the key is invalid, it shows a toast, logs, and
         * returns an empty list.
         */
        private List<JSONObject> getNewPinXiangList() {
            List<JSONObject> result = new ArrayList<>();
            try {
                JSONObject jsonObject = new JSONObject(mMs468Entity.getAfterData());
                JSONArray array = jsonObject.getJSONArray("ConfigData");
                for(int i = 0; i < array.length(); ++i) {
                    JSONObject item = array.optJSONObject(i);
                    if(item != null) {
                        result.add(item);
                    }
                }
            }catch (Exception ex) {
                ToastEx.makeTextAndShowLong("解析下月签约品项JSON出现未知异常" + ex.getMessage());
                LogEx.e(TAG, "解析下月签约品项JSON出现未知异常", ex);
            }
            return result;
        }

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.work_fee_add_jml2_pinxiang_edit_dialog);
            // An audit status of "01" picks the to-audit label and any other value picks the
            // checked label. Cancel is hidden and save becomes a confirm button that only
            // dismisses.
            getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1081), TextUtils.getString("01".equals(mMs468Entity.getAuditStatusKey()) ? R.string.label_to_audit : R.string.text_label_Checked)));
            getView(R.id.btnCancel).setVisibility(View.GONE);
            getTextView(R.id.btnSave).setText(TextUtils.getString(R.string.label_sure));
            getTextView(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            ((ListView) getView(R.id.lsvPinXiang)).setAdapter(new BaseAdapterEx3<JSONObject>(mContext, R.layout.work_fee_add_jml2_pinxiang_listitem, getNewPinXiangList()) {
                @Override
                public void convertView(@NonNull ViewHolder itemHolder, @NonNull JSONObject entity) {
                    // Each row hides the delete icon, shows ProductBelongValue, and sets the
                    // counter to read-only with Count, passing -1 as the fallback to
                    // Utils.obj2int.
                    itemHolder.getView(R.id.imgDelete).setVisibility(View.GONE);
                    itemHolder.getTextView(R.id.txvName).setText(entity.optString("ProductBelongValue"));
                    ((CounterView) itemHolder.getView(R.id.cvCount)).setAsReadOnlyMode();
                    ((CounterView) itemHolder.getView(R.id.cvCount)).setCountNoNotify(Utils.obj2int(entity.opt("Count"), -1));
                }
            });
        }
    }

    /**
     * Edit dialog that lists every pin-xiang the dealer offers. On save it writes a new MS468
     * record holding the old and new distributions.
     */
    static class PinXiangEditDialog extends BaseDialog {
        /**
         * Keyed by the KeyValueEntity instances of mAllPinXiangList, and never filled from the old
         * map. Every row therefore starts at 0, and only rows the user changes get an entry.
         */
        @NonNull
        protected final Map<KeyValueEntity, String> mSelectedPinXiangKeyAndCountMap = new HashMap<>();
        private final String mFeeAgreementID;
        private final String mFeeItemID;
        private final List<KeyValueEntity> mAllPinXiangList;
        private final List<KeyValueEntity> mOldPinXiangList;
        private final Map<String, String> mOldPinXiangKeyAndCountMap;
        private final int mOldTotalCount;
        /**
         * Set only after a successful save, so repeated taps cannot store and queue the record
         * twice.
         */
        private boolean mHadSaved;


        /**
         * Stores the given list and map references as they are; the old selection and counts are
         * only read when building BeforeData.
         */
        public PinXiangEditDialog(@NonNull Context context,
                                  @NonNull String feeAgreementID,
                                  @NonNull String feeItemID,
                                  @NonNull List<KeyValueEntity> allPinXiangList,
                                  @NonNull List<KeyValueEntity> oldPinXiangKeyAndNameList,
                                  @NonNull Map<String, String> oldPinXiangKeyAndCountMap,
                                  int oldTotalCount) {
            super(context);
            mFeeAgreementID = feeAgreementID;
            mFeeItemID = feeItemID;
            mAllPinXiangList = allPinXiangList;
            mOldPinXiangList = oldPinXiangKeyAndNameList;
            mOldPinXiangKeyAndCountMap = oldPinXiangKeyAndCountMap;
            mOldTotalCount = oldTotalCount;
        }

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.work_fee_add_jml2_pinxiang_edit_dialog);
            // The title shows the total that the new counts must add up to.
            getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1089), mOldTotalCount));
            getView(R.id.btnCancel).setOnClickListener(view -> cancel());
            getView(R.id.btnSave).setOnClickListener(view -> onSaveClick());
            ((ListView) getView(R.id.lsvPinXiang)).setAdapter(new BaseAdapterEx3<KeyValueEntity>(mContext, R.layout.work_fee_add_jml2_pinxiang_listitem, mAllPinXiangList) {
                @Override
                public void convertView(@NonNull ViewHolder itemHolder, @NonNull KeyValueEntity entity) {
                    // Sets the count without notifying before attaching this row's listener. On a
                    // recycled row, this keeps the previous listener from writing the count under
                    // the wrong entity. Each change stores the new value in the map as a string.
                    itemHolder.getView(R.id.imgDelete).setVisibility(View.GONE);
                    itemHolder.getTextView(R.id.txvName).setText(entity.getValue());
                    ((CounterView) itemHolder.getView(R.id.cvCount)).setCountNoNotify(Utils.obj2int(mSelectedPinXiangKeyAndCountMap.get(entity), 0));
                    ((CounterView) itemHolder.getView(R.id.cvCount)).setOnCountChangeListener(
                            (oldValue, newValue) -> mSelectedPinXiangKeyAndCountMap.put(entity, String.valueOf(newValue)));
                }
            });
        }

        /**
         * Sums every positive count and builds one JSON entry per item; zero or negative counts
         * are left out. For example, with an old total of 5: A=3, B=2, C=0 gives two entries and
         * saves, while A=3, B=1 gives 4, so a toast shows and the dialog stays open.
         */
        private void onSaveClick() {
            // Ignores clicks after a save, or once the dialog is no longer showing.
            if(mHadSaved) return;
            if(!isShowing()) return;
            try {
                JSONArray configDataArray = new JSONArray();
                int totalCount = 0;
                for (Map.Entry<KeyValueEntity, String> entry : mSelectedPinXiangKeyAndCountMap.entrySet()) {
                    int count = Utils.obj2int(entry.getValue());
                    if (count <= 0) continue;
                    totalCount += count;
                    KeyValueEntity kvEnt = entry.getKey();
                    JSONObject oe = new JSONObject();
                    oe.put("ProductBelongKey", kvEnt.getKey());
                    oe.put("ProductBelongValue", kvEnt.getValue());
                    oe.put("Count", count);
                    configDataArray.put(oe);
                }
                if(mOldTotalCount != totalCount) {
                    ToastEx.showLong(TextUtils.getString(R.string.p1140));
                    return;
                }

                // Rebuilds the old distribution from the old list, taking each count from the old
                // map by key string. When a key has no count, org.json removes "Count" from that
                // entry instead of storing null.
                JSONArray oldConfigDataArray = new JSONArray();
                for (KeyValueEntity entry : mOldPinXiangList) {
                    JSONObject oe = new JSONObject();
                    oe.put("ProductBelongKey", entry.getKey());
                    oe.put("ProductBelongValue", entry.getValue());
                    oe.put("Count", mOldPinXiangKeyAndCountMap.get(entry.getKey()));

                    oldConfigDataArray.put(oe);
                }

                // The record is stored locally first, then queued for upload under the
                // MS468_FeeAgreementDtl_PXAudit name with its own TID, and then the upload service
                // is started for "FeeAgreement".
                MS468_FeeAgreementDtl_PXAuditEntity entity = onSaveClick_getMS468Entity(configDataArray, oldConfigDataArray);
                new MS468_FeeAgreementDtl_PXAuditEntity.DAO(mContext).save(Collections.<MS468_FeeAgreementDtl_PXAuditEntity>singletonList(entity));
                SyncTaskManager.createUploadData(entity.getTID(),"MS468_FeeAgreementDtl_PXAudit", entity.getTID());
                SyncService.startUploadDataService(mContext, "FeeAgreement", entity.getTID());

                // Any exception above skips this point, so mHadSaved stays false, the dialog stays
                // open, and the user can retry after the error toast.
                mHadSaved = true;
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_save_success));
                dismiss();

            } catch (Exception e) {
                ToastEx.makeTextAndShowLong(String.format("保存出现未知异常:%s", e.getMessage()));
                LogEx.e(TAG, "保存新选择的下月签约品项出现未知异常", e);
            }
        }

        /**
         * Builds a new record with a fresh UUID, not deleted, stamped with the current time and
         * the last login's person and account, and status "01". Both sides are wrapped as
         * {"ConfigData":[...]}, the shape PinXiangViewDialog reads back from AfterData.
         */
        private MS468_FeeAgreementDtl_PXAuditEntity onSaveClick_getMS468Entity(JSONArray configDataArray, JSONArray oldConfigDataArray) throws JSONException {
            MS468_FeeAgreementDtl_PXAuditEntity entity = new MS468_FeeAgreementDtl_PXAuditEntity();

            entity.setIsDelete("0");
            entity.setTID(RandomUtils.getRrandomUUID());
            entity.setPutChangeDate(VSfaInnerClock.getCurrentDateTime4DB());
            entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            entity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
            entity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            entity.setAuditStatusKey("01");
            entity.setFeeItemID(mFeeItemID);
            entity.setFeeAgreementID(mFeeAgreementID);
            entity.setBeforeData(new JSONObject().put("ConfigData", oldConfigDataArray).toString());
            entity.setAfterData(new JSONObject().put("ConfigData", configDataArray).toString());
            return entity;
        }
    }
}
