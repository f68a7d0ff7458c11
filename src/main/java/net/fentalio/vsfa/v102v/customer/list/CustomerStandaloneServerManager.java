/*
 * Decides whether a customer still needs a dealer assigned before the caller's follow-up action
 * may run, and lets the user pick and submit that dealer. showDownloadSettingDialog checks a
 * persisted mark keyed by the customer TID in a single lazily created InnerState. If the mark is
 * there, it runs onNext at once. Otherwise it opens DownloadSettingDialog, which builds a dealer
 * list, sends the chosen dealer to the server action "BaseData.Customer.CusAddOwnerDomain", and on
 * success stores the mark, dismisses itself and then runs onNext.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.ParallelAsyncTask4IoWithDialog;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.DownloadedNearbyDealerInfoState;

public class CustomerStandaloneServerManager {
    private static final String TAG = "CustomerStandaloneServerManager";
    /**
     * One instance, held statically and created on the first getState call, so a mark written by
     * one dialog is seen by every later check in the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static InnerState sState;
    /**
     * Creates the state the first time it is asked for and returns that same object afterwards.
     */
    private static InnerState getState() {
        if (sState == null) {
            sState = new InnerState();
        }
        return sState;
    }

    /**
     * Reads the lessee flag "IsReadDeployService" from the main server config.
     * showDownloadSettingDialog does not consult it, so the decision to use this flow is left to
     * callers.
     */
    public static boolean isEnable(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("IsReadDeployService");
    }

    /**
     * to must not be null, since its TID is read first. If the user cancels the dialog, onNext is
     * not run; it runs only after a successful submit.
     */
    public static void showDownloadSettingDialog(@NonNull Context context, CustomerEntity to, String from, Runnable onNext){
        if(CustomerStandaloneServerManager.getState().isHadDone(to.getTID())) {
            onNext.run();
        }else{
            MessageUtils.showDialogSafely(new DownloadSettingDialog(context, to, from, onNext));
        }
    }

    /**
     * Per-customer marks stored under the TAG name. The key is the TID and the value is the
     * current DB-format time joined directly to the customer name with no separator; only the
     * key's presence is ever checked here.
     */
    static class InnerState extends BaseState {
        public InnerState() {
            super(TAG);
        }
        /**
         * The value is written but never read in this code; it only records when the mark was made
         * and for which name.
         */
        public void add(String tid, String customerName) {
            mEditor.putString(tid, VSfaInnerClock.getCurrentDateTime4DB() + customerName).apply();
        }
        /**
         * True for any stored TID, whatever value it holds, so a customer is asked about at most
         * once while the mark persists.
         */
        public boolean isHadDone(String tid){
            return mPreferences.contains(tid);
        }
    }

    static class DownloadSettingDialog extends BaseDialog{
        /**
         * Filled in onCreate from the configured label for the "Dealer" field, then reused in the
         * prompt shown when saving with no dealer chosen.
         */
        private String mLabelDealer;

        /**
         * Stays null until the user picks from the list, and onSaveClick refuses to submit while
         * it is null.
         */
        private KeyValueEntity mSelectedDealer;
        private final CustomerEntity mCustomerEntity;
        private final String mFrom;
        private final Runnable mOnNext;
        public DownloadSettingDialog(@NonNull Context context, CustomerEntity customerEntity, String from, Runnable onNext) {
            super(context);
            mCustomerEntity = customerEntity;
            mFrom = from;
            mOnNext = onNext;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The shared layout has two info rows; the first is hidden so only the dealer row
            // shows.
            setContentView(R.layout.customer_takeover_or_share_setting_dialog);
            getView(R.id.layoutInfo1).setVisibility(View.GONE);
            getTextView(R.id.txvLabel2).setText(mLabelDealer = CM11_BasiceDataConfigEntity.DAO.getCustomerFieldLabelNameByFieldName("Dealer"));
            getView(R.id.layoutInfo2).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View view) {
                    onSelectDealerClick();
                }
            });
            // Cancel only dismisses, so mOnNext is skipped.
            getView(R.id.btnCancel).setOnClickListener(v -> dismiss());
            getView(R.id.btnSure).setOnClickListener(v -> onSaveClick());
        }

        /**
         * Sends the customer TID, the selected dealer key and mFrom to the server. Server-side
         * failures arrive through setOnError as an error box. The catch handles only exceptions
         * thrown while building or starting the request.
         */
        private void onSaveClick() {
            if (mSelectedDealer == null) {
                ToastEx.show(TextUtils.getString(R.string.info_choose) + mLabelDealer);
                return;
            }
            LogEx.d(TAG, "onSaveClick", "mFrom=",mFrom,"点击的客户=",mCustomerEntity.getTID(),mCustomerEntity.getCustomerName(), "选择的经销商=",mSelectedDealer.getKey(),mSelectedDealer.getValue());
            try {
                new AsyncGetInterface4.AsyncGetInterface4Api.Builder<>()
                        .setActionName("BaseData.Customer.CusAddOwnerDomain")
                        .addRequestParams("CustomerID", mCustomerEntity.getTID())
                        .addRequestParams("DealerID", mSelectedDealer.getKey())
                        .addRequestParams("From", mFrom)
                        .setOnError(e -> MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1053), e.getMessage(), false))
                        .setOnSuccess(data -> {
                            // The mark is stored before mOnNext runs, so a repeat check for the
                            // same customer inside the follow-up goes straight to its action.
                            getState().add(mCustomerEntity.getTID(),mCustomerEntity.getCustomerName());
                            LogEx.i(TAG, "onSaveClick", "执行成功", data.OriginalResponseString);
                            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1271));
                            dismiss();
                            // The dialog is dismissed first, so the follow-up does not run
                            // underneath it.
                            mOnNext.run();
                        })
                        .requestAsyncWithDialog(mContext, AsyncEmptyEntity.class);
            } catch (Exception e1) {
                ToastEx.makeTextAndShowLong(e1.getMessage());
                LogEx.e(TAG, "onSaveClick", e1);
            }
        }

        /**
         * Loads the dealer choices in the background, then shows a single-choice list with the
         * current selection pre-marked.
         */
        private void onSelectDealerClick() {
            new ParallelAsyncTask4IoWithDialog<List<KeyValueEntity>>(mContext, TextUtils.getString(R.string.info_choose_dealer)) {
                @Override
                protected List<KeyValueEntity> doInBackground_1_requestData() throws Exception {
                    // LinkedHashMap keyed by dealer ID keeps insertion order. Example: downloaded
                    // A, B and local B, C give A, B, C, with B keeping its downloaded name. A
                    // repeated ID within the downloaded list keeps its first position but takes
                    // the later name.
                    Map<String, KeyValueEntity> tmpDealers = new LinkedHashMap<>();
                    List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> list = new DownloadedNearbyDealerInfoState().getDownloadedNearbyDealerInfoList();
                    if (list != null && list.size() > 0){
                        for (DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo item : list) {
                            tmpDealers.put(item.DealerID, new KeyValueEntity(item.DealerID, item.DealerName));
                        }
                    }
                    // Local dealers are added only when their key is not already present, so
                    // downloaded entries take precedence.
                    List<KeyValueEntity> customerEntityList = CustomerEntity.CustomerDao.getAllDealerKeyValueEntityList();
                    if (customerEntityList != null && customerEntityList.size() > 0){
                        for (KeyValueEntity item : customerEntityList) {
                            if (!tmpDealers.containsKey(item.getKey())){
                                tmpDealers.put(item.getKey(), item);
                            }
                        }
                    }
                    return new ArrayList<>(tmpDealers.values());
                }

                @Override
                protected Boolean doInBackground_2_processResponseData(final List<KeyValueEntity> dealerKeyValueEntityList) throws Exception {
                    // Entries are matched by key, so the previous selection is recognised even
                    // though the list holds new objects.
                    publishProgress(() -> MessageUtils.showSingleChoiceListDialog(mContext, TextUtils.getString(R.string.info_choose),
                            dealerKeyValueEntityList, mSelectedDealer, (left, right) -> left.getKey().equals(right.getKey()), keyValueEntity -> {
                        mSelectedDealer = keyValueEntity;
                        // A null selection clears the shown dealer name.
                        getTextView(R.id.txvInfo2).setText(mSelectedDealer == null ? null : mSelectedDealer.getValue());
                    }));
                    return true;
                }
            }.execute();
        }
    }
}
