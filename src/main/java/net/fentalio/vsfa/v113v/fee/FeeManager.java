/*
 * Keeps a customer's locally stored fee-agreement data in step with the server and caches that
 * customer's block and dealer details. The local refresh goes through the shared table-group sync,
 * but only when no fee task is waiting for upload. The online refresh downloads one customer's
 * data, soft-deletes the old rows and saves the new ones in one transaction. It then stores the
 * returned block JSON in CustomerBlockInfoTempState, which later turns it into CustomerBlockInfo
 * objects on demand. Callers pass a SwipeRefreshLayout, whose spinner these methods switch on and
 * off, and a Runnable that runs once data is ready.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;
import net.fentalio.vsfa.v113v.fee.jmlmp.MS311_FeePlayApplyEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.RS140_FeeBlockEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.TS132_FeePlayApplyFeeIDEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.TS133_FeePlayApplyPicEntity;
import net.fentalio.vsfa.v113v.fee.jmlyp.JML164_FeeAgreementDtlExtEntity;

/**
 * Stateless holder: every member is static and each refresh call keeps its own state in the
 * callbacks it creates.
 */
public class FeeManager {
    /**
     * Log tag shared by both refresh paths and by clearOldData.
     */
    private static final String TAG = "在线下载费用数据";


    /**
     * Module code checked against the sync task queue; while any upload task for it is pending,
     * the local refresh is refused.
     */
    public static final String MODUL_CODE_OF_FEE_DELETE = "Fee";//--费用协议删除
    //刷新协议数据,【仅】根据否存在未上传数据来决定是否可以刷新,并调用统一的数据同步流程来实现数据刷新，
    //但注意需要传递否显示错误信息，若为否则出错时应该直接调用onSuccess，而不是什么都不做
    public static void refreshFeeAgreementInfoLocal( @NonNull final Context context, @NonNull final SwipeRefreshLayout swipeRefreshLayout, boolean showError,  @NonNull final Runnable onSuccess) {
        // Refreshing now could overwrite local changes that have not been uploaded yet, so the
        // refresh stops here.
        if(SyncTaskManager.isHadNeedUploadTask(MODUL_CODE_OF_FEE_DELETE)){
            LogEx.i(TAG,"无法刷新!因为存在未上传的关联任务","showError=",showError);
            // With showError, onSuccess waits until the user dismisses the box, so the caller
            // still continues afterwards.
            if(showError) {
                MessageUtils.showOkMessageBox(context, null, context.getString(R.string.info_can_not_refresh_when_had_unupload), new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        onSuccess.run();//在错误信息框确定后执行回调
                    }
                });
            }else{
                // With no message to show, the caller goes on at once, as if the refresh had
                // finished.
                onSuccess.run();
            }
            // Returning here keeps the spinner untouched and no sync starts.
            return;
        }
        // The spinner is switched off only in the sync callback below, so it stays on for the
        // whole sync.
        swipeRefreshLayout.setRefreshing(true);
        // Runs the sync group named "FeeAgreement" with its own progress dialog; the lambda
        // receives whether the sync succeeded.
        SyncTableGroupManager.startSyncWithDialog(context, "FeeAgreement", isSuccess -> {
            swipeRefreshLayout.setRefreshing(false);
            // On a failed sync onSuccess is not called; the spinner is still stopped on the line
            // above.
            if (isSuccess) {
                onSuccess.run();
            }
        });
    }

    //在线刷新协议数据(本地数据添加完毕后回调onSuccess)
    public static void refreshFeeAgreementInfoOnline(@NonNull final Context mContext, @NonNull final SwipeRefreshLayout mSwipeRefreshLayout, @NonNull final String customerId, @NonNull final Runnable onSuccess) {
        // Switched off first thing in onAsyncGetInterfaceCompleted, whatever the result is.
        mSwipeRefreshLayout.setRefreshing(true);
        // Posts to "JML.FeeAgreement.Download", and the response is parsed into
        // SearchFeeAgreementChild; the request parameters are added after the listener below.
        new AsyncGetInterface<>(mContext, "JML.FeeAgreement.Download", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<SearchFeeAgreementChild>() {
            // Soft-deletes, with IsDelete = 1, all local rows tied to this customer's live
            // agreements. It runs inside the transaction opened in onAsyncGetInterfaceCompleted,
            // just before parseJsonObject writes the new rows.
            private void clearOldData() {
                try {

                    // The agreement TIDs are read once, up front, so every later update can still
                    // match them after MS174 itself is marked deleted at the end.
                    List<String> tidList = DBHelper.getStringList(DBHelper.getCursorByArgs("select TID from MS174_FeeAgreement where IsDelete=0 and CustomerID=?1", new String[]{customerId}));
                    // With no live agreement for this customer there is nothing to clear, and the
                    // tables keyed by customer (MS311, TS133) are skipped as well.
                    if (tidList.isEmpty()) {
                        LogEx.i(TAG, "清理本地缓存的协议数据", "APP数据库没有这个门店的相关费用数据,无需清理!");
                        return;
                    }
                    // Builds the body of a quoted SQL IN list: with TIDs A and B this gives A','B,
                    // which the format below wraps into IN('A','B').
                    String tidListInString = TextUtils.join("','", tidList);
                    //费用协议明细表  FeeAgreementID
                    int count = DBHelper.execSQLByArgs(String.format("update TS68_FeeAgreementDtl set IsDelete = 1 where FeeAgreementID IN('%s')", tidListInString));
                    LogEx.w(TAG, "清理本地缓存的协议数据", "TS68", "已删除数据行=", count);
                    //费用支出明细
                    count = DBHelper.execSQLByArgs(String.format("update TS69_FeePaymentDtl set IsDelete = 1 where FeeAgreementID IN('%s')", tidListInString));
                    LogEx.w(TAG, "清理本地缓存的协议数据", "TS69", "已删除数据行=", count);
                    //货物兑换明细
                    count = DBHelper.execSQLByArgs(String.format("update TS70_FeeExChangeDtl set IsDelete = 1 where FeeAgreementID IN('%s')", tidListInString));
                    LogEx.w(TAG, "清理本地缓存的协议数据", "TS70", "已删除数据行=", count);
                    //费用图片表 FeeAgreementPicEntity
                    count = DBHelper.execSQLByArgs(String.format("update TS71_FeeAgreementPic set IsDelete = 1 where FeeAgreementID IN('%s')", tidListInString));
                    LogEx.w(TAG, "清理本地缓存的协议数据", "TS71", "已删除数据行=", count);
                    //货物兑换记录 FeeExChangeRecordEntity
                    count = DBHelper.execSQLByArgs(String.format("update TS74_FeeExChangeRecord set IsDelete = 1 where FeeAgreementID IN('%s')", tidListInString));
                    LogEx.w(TAG, "清理本地缓存的协议数据", "TS74", "已删除数据行=", count);

                    //费用协议明细扩展表
                    count = DBHelper.execSQLByArgs(String.format("update JML164_FeeAgreementDtlExt set IsDelete = 1 where FeeAgreementID IN('%s')", tidListInString));
                    LogEx.w(TAG, "清理本地缓存的协议数据", "JML164", "已删除数据行=", count);

                    //费用活动任务申请单(按客户ID清理)
                    count = DBHelper.execSQLByArgs("update MS311_FeePlayApply set IsDelete = 1 where CustomerID=?1", new Object[]{customerId});
                    LogEx.w(TAG, "清理本地缓存的协议数据", "MS311", "已删除数据行=", count);

                    //费用一二级类(只在费用申请任务单申请中使用)
                    count = DBHelper.execSQLByArgs(String.format("update TS132_FeePlayApplyFeeID set IsDelete = 1 where FeeAgreementID IN('%s')", tidListInString));
                    LogEx.w(TAG, "清理本地缓存的协议数据", "TS132", "已删除数据行=", count);
                    //费用活动申请图片(只在费用申请任务单申请中使用)
                    count = DBHelper.execSQLByArgs("update TS133_FeePlayApplyPic set IsDelete = 1 where FeePlayApplyID IN (select TID from MS311_FeePlayApply where CustomerID=?1)", new Object[]{customerId});
                    LogEx.w(TAG, "清理本地缓存的协议数据", "TS133", "已删除数据行=", count);
                    //费用协议片区明细
                    count = DBHelper.execSQLByArgs(String.format("update RS140_FeeBlock set IsDelete = 1 where FeeAgreementID IN('%s')", tidListInString));
                    LogEx.w(TAG, "清理本地缓存的协议数据", "RS140", "已删除数据行=", count);
                    //--在线费用申请单一级分类明细表
                    count = DBHelper.execSQLByArgs(String.format("update TS266_FeeAgreementDtl set IsDelete = 1 where FeeAgreementID IN('%s')", tidListInString));
                    LogEx.w(TAG, "清理本地缓存的协议数据", "TS266", "已删除数据行=", count);
                    //--费用档期审批主表
                    count = DBHelper.execSQLByArgs(String.format("update MS468_FeeAgreementDtl_PXAudit set IsDelete = 1 where FeeAgreementID IN('%s')", tidListInString));
                    LogEx.w(TAG, "清理本地缓存的协议数据", "MS468", "已删除数据行=", count);
                    //协议表
                    count = DBHelper.execSQLByArgs(String.format("update MS174_FeeAgreement set IsDelete = 1 where TID IN('%s')", tidListInString));
                    LogEx.w(TAG, "清理本地缓存的协议数据", "MS174", "已删除数据行=", count);
                } catch (Exception e) {
                    // The exception is logged and not rethrown, so the transaction goes on to
                    // parseJsonObject even if clearing stopped partway.
                    LogEx.e(TAG, "清理本地缓存的协议数据", "出现未知异常", e);
                }
            }

            // Runs when the download returns. onSuccess is called only after a non-empty result
            // has been cleared and saved without an exception.
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable SearchFeeAgreementChild result) {
                //region 处理接口返回数据，存储到本地
                mSwipeRefreshLayout.setRefreshing(false);
                // The toast appears before the result is checked, so it also shows when the result
                // is null or carries an error.
                ToastEx.makeTextAndShowLong("更新完毕");
                // A null result ends here silently: no message and no onSuccess.
                if (result == null)
                    return;
                // The server's error text is shown to the user, and nothing local is changed.
                if (result.isResultHadError()) {
                    MessageUtils.showOkMessageBox(mContext, net.fentalio.framework.utils.TextUtils.getString(R.string.label_message), result.Message);
                    return;
                }
                try {
                    // No agreement payload means the old local data is kept; the string "null" is
                    // treated the same as a missing field.
                    if (result.Data == null || result.Data.MS174 == null || "null".equals(result.Data.MS174))//--服务器可能返回字符串"null"
                        return;
                    // Clearing and saving share one transaction, so an exception thrown from
                    // parseJsonObject surfaces in the catch below and onSuccess is skipped.
                    DBHelper.runInTransaction(db -> {
                        clearOldData();
                        parseJsonObject(result.Data);
                        return null;
                    }, new Void[0]);
                    // Reached only when the transaction returned normally.
                    onSuccess.run();
                } catch (Exception e) {
                    // A parse or save failure is logged and shown as a toast; the caller is not
                    // notified.
                    LogEx.e("搜索费用接口异常", e);
                    ToastEx.makeTextAndShowLong("数据解析出错:" + e.getMessage());
                }
                //endregion
            }

            // Converts each table's JSON-array string in the payload into entities and saves them
            // through that table's DAO, then caches the raw CusBlock JSON.
            private void parseJsonObject(SearchFeeAgreementPale Data) throws Exception {
                MS174_FeeAgreementEntity.DAO MS174_DAO = new MS174_FeeAgreementEntity.DAO(mContext);
                // Agreement headers are saved first; the detail tables that follow refer to them
                // by FeeAgreementID.
                MS174_DAO.save(JsonUtils.fromJSONArray(Data.MS174, MS174_FeeAgreementEntity.class));

                TS68_FeeAgreementDtlEntity.DAO TS68_DAO = new TS68_FeeAgreementDtlEntity.DAO(mContext);
                TS68_DAO.save(JsonUtils.fromJSONArray(Data.TS68, TS68_FeeAgreementDtlEntity.class));

                TS69_FeePaymentDtlEntity.DAO TS69_DAO = new TS69_FeePaymentDtlEntity.DAO(mContext);
                TS69_DAO.save(JsonUtils.fromJSONArray(Data.TS69, TS69_FeePaymentDtlEntity.class));

                TS70_FeeExChangeDtlEntity.DAO TS70_DAO = new TS70_FeeExChangeDtlEntity.DAO(mContext);
                TS70_DAO.save(JsonUtils.fromJSONArray(Data.TS70, TS70_FeeExChangeDtlEntity.class));

                TS71_FeeAgreementPicEntity.Dao TS71_DAO = new TS71_FeeAgreementPicEntity.Dao(mContext);
                TS71_DAO.save(JsonUtils.fromJSONArray(Data.TS71, TS71_FeeAgreementPicEntity.class));

                TS74_FeeExChangeRecordEntity.Dao TS74_DAO = new TS74_FeeExChangeRecordEntity.Dao(mContext);
                TS74_DAO.save(JsonUtils.fromJSONArray(Data.TS74, TS74_FeeExChangeRecordEntity.class));

                MS311_FeePlayApplyEntity.DAO MS311_DAO = new MS311_FeePlayApplyEntity.DAO(mContext);//--费用活动申请单
                MS311_DAO.save(JsonUtils.fromJSONArray(Data.MS311, MS311_FeePlayApplyEntity.class));

                TS132_FeePlayApplyFeeIDEntity.DAO TS132_DAO = new TS132_FeePlayApplyFeeIDEntity.DAO(mContext);//--费用一二级类(只在费用申请任务单申请中使用)
                TS132_DAO.save(JsonUtils.fromJSONArray(Data.TS132, TS132_FeePlayApplyFeeIDEntity.class));

                TS133_FeePlayApplyPicEntity.DAO TS133_DAO = new TS133_FeePlayApplyPicEntity.DAO(mContext);//--费用活动申请图片(只在费用申请任务单申请中使用)
                TS133_DAO.save(JsonUtils.fromJSONArray(Data.TS133, TS133_FeePlayApplyPicEntity.class));

                RS140_FeeBlockEntity.DAO RS140_DAO = new RS140_FeeBlockEntity.DAO(mContext);//--费用协议片区明细
                RS140_DAO.save(JsonUtils.fromJSONArray(Data.RS140, RS140_FeeBlockEntity.class));

                MS468_FeeAgreementDtl_PXAuditEntity.DAO MS468_DAO = new MS468_FeeAgreementDtl_PXAuditEntity.DAO(mContext);//--费用档期审批主表
                MS468_DAO.save(JsonUtils.fromJSONArray(Data.MS468, MS468_FeeAgreementDtl_PXAuditEntity.class));

                RS204_PinXiang_ProductEntity.DAO RS204_DAO = new RS204_PinXiang_ProductEntity.DAO(mContext);
                RS204_DAO.save(JsonUtils.fromJSONArray(Data.RS204, RS204_PinXiang_ProductEntity.class));

                TS266_FeeAgreementDtlEntity.DAO TS266_DAO = new TS266_FeeAgreementDtlEntity.DAO(mContext);
                TS266_DAO.save(JsonUtils.fromJSONArray(Data.TS266, TS266_FeeAgreementDtlEntity.class));

                JML164_FeeAgreementDtlExtEntity.DAO JML164_DAO = new JML164_FeeAgreementDtlExtEntity.DAO(mContext);//--费用协议明细表扩展
                // After this last table, the block info is written by
                // CustomerBlockInfoTempState.save, which removes the cached JSON when CusBlock is
                // blank.
                JML164_DAO.save(JsonUtils.fromJSONArray(Data.JML164, JML164_FeeAgreementDtlExtEntity.class));
                //--将接口返回的客户的经销商片区信息加入到缓存中
                new CustomerBlockInfoTempState().save(Data.CusBlock);
            }
        }, SearchFeeAgreementChild.class).setIsShowDialog(false)//各个客户的更新可以不显示进度框
                .addRequestParams("CustomerID", customerId)
                .addRequestParams("APIVersion", BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao ? 20251205 : 20201125)
                .addRequestParams("IsNeedDealerName", 1)
                .execute();
    }

    //region static class CustomerBlockInfoTempState
    public static class CustomerBlockInfoTempState extends BaseState {

        /**
         * The name passed to super keys this state's storage, so every instance reads and writes
         * the same saved JSON.
         */
        public CustomerBlockInfoTempState() {
            super("CustomerBlockInfoTempState");
        }

        /**
         * Scans the cached list for the first entry whose block ID matches; a null blockId never
         * matches, so it returns null.
         */
        @Nullable
        public CustomerBlockInfo getCustomerBlockInfoByBlockId(String blockId) {
            // Parses the stored JSON again on every lookup; no parsed list is kept in the state
            // object.
            List<CustomerBlockInfo> customerBlockInfoList = getCustomerBlockInfoList();
            for (CustomerBlockInfo item : customerBlockInfoList) {
                // getBlockID never returns null, so entries that have no BlockID do not cause an
                // exception here.
                if (item.getBlockID().equals(blockId)) {
                    return item;
                }
            }
            return null;
        }

        @NonNull
        public List<CustomerBlockInfo> getCustomerBlockInfoList() {
            // The whole block list is stored as one JSON string under the key "JSON".
            String json = this.getString("JSON", null);
            // The last argument is the value used when nothing is stored, so callers get an empty
            // list instead of null.
            return JsonUtils.fromJson(json, new TypeToken<ArrayList<CustomerBlockInfo>>() {
            }.getType(), new ArrayList<CustomerBlockInfo>());
        }

        /**
         * Replaces the stored block list with the given JSON; a null or whitespace-only value
         * removes it.
         */
        public void save(@Nullable String json) {
            if (net.fentalio.framework.utils.TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
                this.remove("JSON");
            } else {
                this.putString("JSON", json);
            }
            // Called on both branches, so a removal is written the same way as a new value.
            this.commit();
        }
    }

    /**
     * One block that a customer belongs to, with its dealer, fee item IDs and product line. Its
     * public fields take the names used in the server's CusBlock JSON.
     */
    public static class CustomerBlockInfo {
        /**
         * May be null when read from JSON; code reads it through getBlockID, which returns ""
         * instead.
         */
        public String BlockID;
        public String BlockName;
        public String DealerID;
        public String DealerName;
        public String FeeItemIDs;//--费用分类IDs
        public String PinXiangID;//--品项ID
        @SuppressWarnings("unused")
        public String PinXiangName;//--品项名称
        /**
         * Comma-separated keys; getFeeTagKeyList splits them and getFeeTagKeyValueEntityList
         * resolves them.
         */
        private String FeeTagKeys;//--费用归属，对应费用标签范围
        public String PersonName;//--负责人姓名

        public CustomerBlockInfo() {
        }

        /**
         * Builds an entry from key/value pairs. A missing dealer becomes an empty DealerID with
         * the display name "其它", and a warning is logged.
         */
        public CustomerBlockInfo(@NonNull KeyValueEntity blockInfo, @Nullable KeyValueEntity dealerInfo) {
            BlockID = blockInfo.getKey();
            BlockName = blockInfo.getValue();
            // An empty DealerID tells this case apart from a real dealer.
            if (dealerInfo == null) {
                DealerID = "";
                DealerName = "其它";
                LogEx.w(CustomerBlockInfo.class.getSimpleName(), "找不到该片区对应的经销商信息", "BlockID=", BlockID, "BlockName=", BlockName);
            } else {
                DealerID = dealerInfo.getKey();
                DealerName = dealerInfo.getValue();
            }
        }

        public @NonNull
        String getBlockID() {
            return net.fentalio.framework.utils.TextUtils.valueOfNoNull(BlockID);
        }

        public void setBlockID(String blockID) {
            BlockID = blockID;
        }

        public @NonNull
        String getBlockName() {
            return net.fentalio.framework.utils.TextUtils.valueOfNoNull(BlockName);
        }

        public void setBlockName(String blockName) {
            BlockName = net.fentalio.framework.utils.TextUtils.valueOfNoNull(blockName);
        }

        /**
         * Unlike the other getters this returns the raw field, which can be null for entries read
         * from JSON.
         */
        public String getDealerID() {
            return DealerID;
        }

        public void setDealerID(String dealerID) {
            DealerID = dealerID;
        }

        public @NonNull
        String getDealerName() {
            return net.fentalio.framework.utils.TextUtils.valueOfNoNull(DealerName);
        }

        public void setDealerName(String dealerName) {
            DealerName = net.fentalio.framework.utils.TextUtils.valueOfNoNull(dealerName);
        }


        /**
         * Empty or whitespace-only FeeItemIDs gives a new empty list. Otherwise "3,7" gives
         * ["3","7"] as a fixed-size list, so callers must not add to it or remove from it.
         */
        public @NonNull
        List<String> getFeeItemIdList() {
            if (net.fentalio.framework.utils.TextUtils.isEmptyOrOnlyWhiteSpace(FeeItemIDs))
                return new ArrayList<>();
            // fastSplit is given the separator first and the text second.
            return Arrays.asList(net.fentalio.framework.utils.TextUtils.fastSplit(',', FeeItemIDs));
        }

        /**
         * Cache filled by getFeeItemList. It is public, so a value set from outside is returned as
         * it is.
         */
        public List<MS175_FeeItemEntity> mFeeItemList;
        /**
         * Returns the MS175 items whose TID is listed in FeeItemIDs, in the order the DAO lists
         * them. The result is computed once per object and cached, including an empty result.
         */
        public @NonNull
        List<MS175_FeeItemEntity> getFeeItemList() {
            // A cached list is returned even if FeeItemIDs has changed since it was built.
            if (this.mFeeItemList != null)
                return this.mFeeItemList;
            List<String> feeItemIdList = getFeeItemIdList();
            if (feeItemIdList.isEmpty()) {
                return this.mFeeItemList = new ArrayList<>();
            } else {
                List<MS175_FeeItemEntity> feeItemList = new ArrayList<>();
                // Reads every fee item and filters in memory, so each ID costs a list lookup for
                // each item read.
                for (MS175_FeeItemEntity item : new MS175_FeeItemEntity.DAO(VSfaApplication.getInstance()).getList()) {
                    if (feeItemIdList.contains(item.getTID()))
                        feeItemList.add(item);
                }
                return this.mFeeItemList = feeItemList;
            }
        }

        public @NonNull
        List<String> getFeeTagKeyList() {
            if (net.fentalio.framework.utils.TextUtils.isEmptyOrOnlyWhiteSpace(FeeTagKeys))
                return new ArrayList<>();
            return Arrays.asList(net.fentalio.framework.utils.TextUtils.fastSplit(',', FeeTagKeys));
        }

        /**
         * Cache for getFeeTagKeyValueEntityList; it is set to an empty list before any key is
         * resolved, so an empty result is cached too.
         */
        private List<KeyValueEntity> mFeeTagKeyValueEntityList;
        public @NonNull
        List<KeyValueEntity> getFeeTagKeyValueEntityList() {
            // Built once on first use; later changes to FeeTagKeys do not affect it.
            if (mFeeTagKeyValueEntityList == null) {
                mFeeTagKeyValueEntityList = new ArrayList<>();
                List<String> feeTagKeyList = getFeeTagKeyList();
                if (!feeTagKeyList.isEmpty()) {
                    // Keeps only those entries of the key list "C267" whose key appears in
                    // FeeTagKeys, in the order of that key list.
                    List<KeyValueEntity> keyValueEntityList = SCM04_LesseeKey.getKeyValueEntityList("C267");
                    for (KeyValueEntity item : keyValueEntityList) {
                        if (feeTagKeyList.contains(item.getKey())) {
                            mFeeTagKeyValueEntityList.add(item);
                        }
                    }
                }
            }
            return mFeeTagKeyValueEntityList;
        }

        public String getFeeTagKeys() {
            return FeeTagKeys;
        }

        public @NonNull
        String getPersonName() {
            return net.fentalio.framework.utils.TextUtils.valueOfNoNull(PersonName);
        }

        public void setPersonName(@Nullable String personName) {
            this.PersonName = net.fentalio.framework.utils.TextUtils.valueOfNoNull(personName);
        }

        /**
         * Returns PinXiangID when it has text; otherwise it looks the ID up from this block's
         * MS320_Block row and stores the result in the field.
         */
        public @NonNull
        String getPinXiangID() {
            if (net.fentalio.framework.utils.TextUtils.isNotEmptyAndNotOnlyWhiteSpace(PinXiangID)) {
                return PinXiangID;
            } else {
                // A missing row is stored as "", which still counts as blank, so the next call
                // runs the query again.
                return PinXiangID = net.fentalio.framework.utils.TextUtils.valueOfNoNull(DBHelper.getStringByArgs("" +
                                "select PinXiangID\n" +
                                "from MS320_Block\n" +
                                "where IsDelete = 0\n" +
                                "  AND TID = ?1\n" +
                                "LIMIT 1;",
                        new String[]{getBlockID()}));
            }
        }

        public @NonNull
        String getPinXiangName() {
            return net.fentalio.framework.utils.TextUtils.valueOfNoNull(PinXiangName);
        }
    }
//endregion

    private static class SearchFeeAgreementChild extends AsyncBaseEntity<SearchFeeAgreementPale>{}

    /**
     * Payload of the download response; every field except CusBlock holds one table's rows as a
     * JSON-array string.
     */
    @SuppressWarnings({"unused"})
    private static class SearchFeeAgreementPale {
        // Agreement headers; a null value, or the string "null", makes the download handler return
        // before any clearing.
        String MS174;
        String TS68;
        String TS69;
        String TS70;
        String TS71;
        String TS74;
        String MS311;//--费用活动申请单
        String TS132;//--费用一二级类(只在费用申请任务单申请中使用)
        String TS133;//--费用活动申请图片(只在费用申请任务单申请中使用)
        String RS140;//--费用协议片区明细
        String MS468;//--费用档期审批主表
        String RS204;//--品项与产品对应表
        String TS266;//--在线费用申请单一级分类明细表
        String JML164;//--费用协议明细表扩展
        // Raw JSON for CustomerBlockInfoTempState; it is stored as text and parsed only when read.
        String CusBlock;//--客户对应的经销商片区信息
    }

}
