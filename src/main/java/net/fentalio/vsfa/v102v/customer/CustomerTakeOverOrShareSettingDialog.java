/*
 * Shows a dialog where the user picks the values sent with a customer take-over or share request,
 * then fills that request and fires it. initView wires two rows: an F18 row, shown only when the
 * lessee setting enables it, and a dealer row whose choices are loaded on demand. Picking an F18
 * value clears any chosen dealer, and when its text contains 直营 the dealer row is disabled as not
 * needed. The dealer choices come from up to three sources, selected by the allowed type codes and
 * merged and de-duplicated on a background task. onSaveClick checks the required picks, adds them
 * as parameters to the injected api, executes it and closes the dialog.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationManager;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;

class CustomerTakeOverOrShareSettingDialog extends BaseDialog {
    private static final String TAG = CustomerTakeOverOrShareSettingDialog.class.getSimpleName();
    /**
     * Request object supplied by the caller; the dialog only adds parameters to it and calls
     * execute, and never reads a response.
     */
    private final AsyncGetInterface<InterfaceDownCustomer.SearchResponseChild> mApi;
    @Nullable
    private final MS137_WorkTemplateEntity mMs137_WorkTemplateEntity;
    /**
     * Cached result of getCouldSelectDealerTypeList; null until the first call.
     */
    private List<String> mCouldSelectDealerTypeList;

    /**
     * Field labels read from configuration in initView and reused in the toast text of
     * onSaveClick; mLabelDealer is assigned before either row can be clicked.
     */
    private String mLabelDealer, mLabelF18;
    /**
     * Current picks, null until chosen; the single-choice dialogs receive them to preselect an
     * item, matching by key.
     */
    private KeyValueEntity mSelectedDealer, mSelectedF18;

    /**当前用户允许领取的经销商类型. */
    @NonNull
    public List<String> getCouldSelectDealerTypeList(){
        // Computes the list once and caches it, so later calls, including the one on the
        // background task, reuse the same list; with no template it falls back to the lessee
        // default list.
        if(mCouldSelectDealerTypeList==null){
            if (getMS137_WorkTemplateEntity() == null) {
                mCouldSelectDealerTypeList = CM01_LesseeCM.getCustomerAddCouldSelectDealerTypeDefaultList();
            } else {
                mCouldSelectDealerTypeList = getMS137_WorkTemplateEntity().getConfigObjectAsObject().getCustomerAddCouldSelectDealerTypeList();
            }
        }
        return mCouldSelectDealerTypeList;
    }
    /**当前用户对应的模板设置. */
    @Nullable
    public MS137_WorkTemplateEntity getMS137_WorkTemplateEntity(){
        return mMs137_WorkTemplateEntity;
    }

    public CustomerTakeOverOrShareSettingDialog(@NonNull Context context, @Nullable MS137_WorkTemplateEntity ms137_workTemplateEntity, AsyncGetInterface<InterfaceDownCustomer.SearchResponseChild> api) {
        super(context);
        mMs137_WorkTemplateEntity = ms137_workTemplateEntity;
        mApi = api;
    }

    private void initView(){
        final View layoutInfo1 = getView(R.id.layoutInfo1);
        // When this setting is off, the F18 row is hidden and onSaveClick skips F18, requiring
        // only a dealer.
        if(CM01_LesseeCM.isShowDirectSalesOptionForTakeOverOrShareSetting()){
            // The label is also stored in mLabelF18 for the missing-choice toast.
            getTextView(R.id.txvLabel1).setText(mLabelF18 = CM11_BasiceDataConfigEntity.DAO.getCustomerFieldLabelNameByFieldName("F18"));
            getTextView(R.id.txvInfo1).setText(null);
            layoutInfo1.setVisibility(View.VISIBLE);
            layoutInfo1.setOnClickListener(new OnNoRepeatClickListener.OnClickListener(){
                @Override
                public void onClickEx(View v) {
                    // Options come from the lessee code category configured for F18; items match
                    // by key, so the current pick is preselected.
                    MessageUtils.showSingleChoiceListDialog(mContext, TextUtils.getString(R.string.info_choose),
                            SCM04_LesseeKey.getKeyValueEntityList(CM11_BasiceDataConfigEntity.DAO.getLesseeCodeCategoryByFieldName("F18"))
                            , mSelectedF18,
                            (entity0, entity1) -> entity0.getKey().equals(entity1.getKey())
                            , entity -> {
                            mSelectedF18 = entity;
                            getTextView(R.id.txvInfo1).setText(mSelectedF18==null?null:mSelectedF18.getValue());
                            // A new F18 choice always drops the earlier dealer pick, so a dealer
                            // chosen under another F18 value is never submitted.
                            mSelectedDealer = null;
                            // For values containing 直营 the dealer row is disabled, its arrow is
                            // removed and its hint is replaced, since onSaveClick sends no dealer
                            // for them; otherwise the label gets a red asterisk and the row is
                            // enabled again.
                            if(mSelectedF18!=null && mSelectedF18.getValue().contains("直营")) {
                                getTextView(R.id.txvLabel2).setText(mLabelDealer);
                                getView(R.id.layoutInfo2).setEnabled(false);
                                getTextView(R.id.txvInfo2).setText(null);
                                getTextView(R.id.txvInfo2).setHint(TextUtils.getString(R.string.a1000));
                                getTextView(R.id.txvInfo2).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            } else {
                                getTextView(R.id.txvLabel2).setText(Html.fromHtml("<font color=\"red\">*</font>"+ mLabelDealer));
                                getView(R.id.layoutInfo2).setEnabled(true);
                                getTextView(R.id.txvInfo2).setText(null);
                                getTextView(R.id.txvInfo2).setHint(TextUtils.getString(R.string.info_choose));
                                getTextView(R.id.txvInfo2).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
                            }
                    });
            }});
        } else {
            layoutInfo1.setVisibility(View.GONE);
        }

        final View layoutInfo2 = getView(R.id.layoutInfo2);
        // Sets the dealer label before any click can happen; the F18 handler reads mLabelDealer
        // later when it rebuilds this label.
        getTextView(R.id.txvLabel2).setText(mLabelDealer = CM11_BasiceDataConfigEntity.DAO.getCustomerFieldLabelNameByFieldName("Dealer"));
        layoutInfo2.setOnClickListener(new OnNoRepeatClickListener.OnClickListener(){
            @Override
            public void onClickEx(View v) {
                // Loads the allowed dealers fresh on every click and then opens the picker; a null
                // list is shown as an empty picker.
                requestCouldSelectDealerList(list -> MessageUtils.showSingleChoiceListDialog(mContext, TextUtils.getString(R.string.info_choose),
                        list == null?Collections.emptyList():list
                        , mSelectedDealer,
                        (entity0, entity1) ->entity0.getKey().equals(entity1.getKey())
                        , entity ->{
                        mSelectedDealer = entity;
                        getTextView(R.id.txvInfo2).setText(mSelectedDealer==null?null:mSelectedDealer.getValue());
                }));
            }});
        getView(R.id.btnCancel).setOnClickListener(v->dismiss());
        getView(R.id.btnSure).setOnClickListener(v->onSaveClick());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_takeover_or_share_setting_dialog);
        initView();
    }

    /**
     * Each failed check shows a toast and returns early, leaving the dialog open; only a complete
     * selection reaches execute and dismiss.
     */
    private void onSaveClick() {
        if(CM01_LesseeCM.isShowDirectSalesOptionForTakeOverOrShareSetting()){
            if (mSelectedF18 == null) {
                ToastEx.show(TextUtils.getString(R.string.info_choose)+mLabelF18);
                return;
            }
            LogEx.i(getClass().getSimpleName(),mLabelF18,"F18=",mSelectedF18.getKey(),mSelectedF18.getValue());
            mApi.addRequestParams("F18", mSelectedF18.getKey());

            // A dealer is required only when the F18 value lacks 直营; for such values no DealerID
            // parameter is added.
            if(!mSelectedF18.getValue().contains("直营")){
                if (mSelectedDealer == null) {
                    ToastEx.show(TextUtils.getString(R.string.info_choose)+mLabelDealer);
                    return;
                }
                LogEx.i(getClass().getSimpleName(),mLabelDealer,"Dealer=",mSelectedDealer.getKey(),mSelectedDealer.getValue());
                mApi.addRequestParams("DealerID",mSelectedDealer.getKey());
            }
        } else{
            if (mSelectedDealer == null) {
                ToastEx.show(TextUtils.getString(R.string.info_choose)+mLabelDealer);
                return;
            }
            LogEx.i(getClass().getSimpleName(),mLabelDealer,"Dealer=",mSelectedDealer.getKey(),mSelectedDealer.getValue());
            mApi.addRequestParams("DealerID",mSelectedDealer.getKey());
        }

        // Parameters must be added before execute; the dialog closes right after starting the
        // request.
        mApi.execute();
        dismiss();
    }

    //    region 选为领取经销商 UI
    private void requestCouldSelectDealerList(Runnable1<List<KeyValueEntity>> onOk, @Nullable String mSelectedStateRegionID) {
        new ParallelAsyncTask4CpuWithDialog(mContext, "获取经销商列表") {
            @Override
            protected Boolean doInBackground_ProcessIt() throws Exception {
                List<KeyValueEntity> list = new ArrayList<>();

                // Per-source counts, used only for the log: -1 means the source is not allowed and
                // 0 means it returned nothing.
                int sizeRecord0 = -1;//根据架构查询
                int sizeRecord1 = -1;//根据行政区查询
                int sizeRecord2 = -1;//根据GPS查询

                // Code 03 takes every dealer from the local customer table.
                if(getCouldSelectDealerTypeList().contains("03")){
                    list.addAll(CustomerEntity.CustomerDao.getAllDealerKeyValueEntityList());
                    sizeRecord0 = list.size();
                }

                // Code 02 queries dealers online for the given region id synchronously, which is
                // why it runs inside the background task.
                if (getCouldSelectDealerTypeList().contains("02")) {
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedStateRegionID)){
                        // -2 marks that code 02 was allowed but no usable region id was passed, so
                        // the online call is skipped.
                        sizeRecord1 = -2;//表示无效的行政区
                    } else {
                        final List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> downloadedNearbyDealerInfoList = WebApi4GetDealersByStateRegion.refreshOnlineSync(mSelectedStateRegionID);
                        if (downloadedNearbyDealerInfoList == null || downloadedNearbyDealerInfoList.size() <= 0) {
                            sizeRecord1 = 0;
                        } else {
                            sizeRecord1 = downloadedNearbyDealerInfoList.size();
                            for (DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo downloadedNearbyDealerInfo : downloadedNearbyDealerInfoList) {
                                list.add(new KeyValueEntity(downloadedNearbyDealerInfo.DealerID, downloadedNearbyDealerInfo.DealerName));
                            }
                        }
                    }
                }

                // Code 01 reads the nearby dealer list saved in DownloadedNearbyDealerInfoState.
                if (getCouldSelectDealerTypeList().contains("01")) {
                    final List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> downloadedNearbyDealerInfoList = (new DownloadedNearbyDealerInfoState()).getDownloadedNearbyDealerInfoList();
                    if (downloadedNearbyDealerInfoList == null || downloadedNearbyDealerInfoList.size() <= 0) {
                        sizeRecord2 = 0;
                    } else {
                        sizeRecord2 = downloadedNearbyDealerInfoList.size();
                        for (DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo downloadedNearbyDealerInfo : downloadedNearbyDealerInfoList) {
                            list.add(new KeyValueEntity(downloadedNearbyDealerInfo.DealerID, downloadedNearbyDealerInfo.DealerName));
                        }
                    }
                }
                int sizeBeforeRemoveDuplicate = list.size();
                Set<String> idSet = new HashSet<>();
                Iterator<KeyValueEntity> iterator = list.iterator();
                // Keeps the first entry for each key and drops later ones, so earlier sources win.
                // Example: 03 gives A,B and 02 gives B,C; the result is A,B,C and the log reports
                // 1 removed.
                while (iterator.hasNext()) {//去重复
                    if (!idSet.add(iterator.next().getKey())) {
                        iterator.remove();
                    }
                }
                LogEx.i(TAG, "requestCouldSelectDealerList", "去重=", sizeBeforeRemoveDuplicate-list.size(), "去重后=", list.size(), "去重前=", sizeBeforeRemoveDuplicate, "架构=", sizeRecord0, "行政=", sizeRecord1, "附近=", sizeRecord2);
                // The merged list is handed back through publishProgress rather than passed to
                // onOk directly from the background method.
                publishProgress(() -> onOk.run(list));
                return true;
            }
        }.execute();
    }

    /**
     * Entry point: resolves a region id only when code 02 is allowed, and otherwise loads without
     * one.
     */
    private void requestCouldSelectDealerList(Runnable1<List<KeyValueEntity>> onOk) {
        if(getCouldSelectDealerTypeList().contains("02")){
            // Tries to resolve the region from the last known location; the callback runs the load
            // with the id found online.
            final KeyValueEntity id = StateRegionTreeEntityV2.tryGetStateRegionIdFromLocation(LocationManager.getLastLocation(), id0 -> {
                LogEx.d(TAG, "requestCouldSelectDealerList=本地找不到行政区域然后在线获取到了.", id0);
                requestCouldSelectDealerList(onOk, id0.getKey());
            });
            // When no region is found locally, nothing is loaded here, and the dealer picker opens
            // only if the online callback delivers an id.
            if(id==null) {
                LogEx.w(TAG, "requestCouldSelectDealerList=本地找不到行政区域");
            } else {
                requestCouldSelectDealerList(onOk, id.getKey());
            }
        } else {
            requestCouldSelectDealerList(onOk, null);
        }
    }
    //    endregion
}
