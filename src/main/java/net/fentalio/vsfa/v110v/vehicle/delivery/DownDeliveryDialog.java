/*
 * Downloads the delivery data set for the current vehicle and replaces local tables with it, and
 * separately checks whether vehicle and customer warehouse stock changed on the server before a
 * caller continues. A DownDeliveryDialog is built with an OnDownloadListener and started with
 * show(), which checks preconditions and sends the download request. On completion it writes all
 * tables in one database transaction and reports success or failure to the listener. The static
 * change-time checks take a Runnable continuation, compare server change times with values kept in
 * VSfaConfig, and refetch stock only on a mismatch. The static sLastRefreshTimestamp, set by
 * show(), is the start point for elapsed times in the download logs.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.TS106_VehicleOutPartnerDetailEntity;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v010v.login.LoginActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.RS53_CustomerWarehouseEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.DeliveryVehicleStockEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS166_DeliveryNoteEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS93_DeliveryOrderStatusEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.RS09_Customer_CustomerGroupEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.RS49_DeliveryTask_DeliveryOrderEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.TS34_DeliveryOrderDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.TS64_DeliveryNoteDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the download result through onAsyncGetInterfaceCompleted because invokeAsync passes
 * this instance as the listener; cancel and outside-touch are turned off in the constructor so the
 * user cannot close it while a download runs.
 */
public class DownDeliveryDialog extends BaseDialog implements AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<DownDeliveryDialog.AsyncDeliveryResponse> {
    private static final String TAG = "DownDeliveryDialog";
    /**
     * Created in invokeAsync and reused in the completion and save paths to dismiss its progress
     * dialog and to log the request URL and content; it stays null until show() passes
     * isCanDownload.
     */
    private AsyncGetInterface<AsyncDeliveryResponse> mSyncInterface;
    /**
     * May be null; every call site checks it first. Final, so one listener serves the instance's
     * whole lifetime.
     */
    private final OnDownloadListener mOnDownloadListener;

    /**
     * Static, so all instances share one value; each show() overwrites it, and the elapsed times
     * logged by the download and save paths are measured from the latest value.
     */
    public static long sLastRefreshTimestamp=0;//最后一次刷新存储的当前时间戳

    /** 在提示后附上失败原因;无原因时只返回提示 */
    public static String appendErrorMsg(String message, String errorMsg) {
        // Example: message "Download failed" with errorMsg "timeout" yields the two joined by a
        // newline; with a null, empty or blank errorMsg the message comes back unchanged.
        return TextUtils.isEmptyOrOnlyWhiteSpace(errorMsg) ? message : message + "\n" + errorMsg;
    }
    /**
     * Read only by invokeAsync, so setSlaveDomain must be called before show() to take effect.
     */
    private boolean mIsSlaveDomain = false;
    /**
     * When false, a server-side error skips the alert and passes result.Message straight to
     * onDownloadFaild(String); network failures never show this alert either way.
     */
    private boolean mIsShowErrorDialog = true;

    /**
     * 从域(主从服务器模式):接口地址、域ID和Token改用从服务器登录后保存的值
     */
    public DownDeliveryDialog setSlaveDomain(boolean isSlaveDomain) {
        mIsSlaveDomain = isSlaveDomain;
        // Returns this so the setters can be chained between the constructor and show().
        return this;
    }

    public DownDeliveryDialog setIsShowErrorDialog(boolean isShowErrorDialog) {
        mIsShowErrorDialog = isShowErrorDialog;
        return this;
    }

    @Override
    public void show(){
        // Stamped before the precondition check, so even a refused download moves the shared start
        // time.
        sLastRefreshTimestamp = SystemClock.elapsedRealtime();
        // Does not call super.show(); the work starts in invokeAsync, whose request object owns
        // the progress dialog that onAsyncGetInterfaceCompleted dismisses. A refused precondition
        // reports failure through the no-argument callback after isCanDownload has shown its
        // toast.
        if(isCanDownload(true))
            invokeAsync();
        else if (mOnDownloadListener!=null)
            mOnDownloadListener.onDownloadFaild();
    }
    public DownDeliveryDialog(Context context, OnDownloadListener onDownloadListener) {
        super(context);
        mOnDownloadListener = onDownloadListener;
        // Not cancelable by back or outside touch, so the dialog closes only through the dismiss
        // calls in the completion handler.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * Checks three conditions in order and stops at the first that fails: a network must be
     * available, no customer may be in an open visit, and no upload task may be pending. With
     * showToast false it only logs, which the change-time checks use to skip silently.
     */
    public static boolean isCanDownload(boolean showToast){
        if(!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())){
            LogEx.w(TAG, "无法正常下载配送数据","无可用网络");
            if(showToast)
                ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return false;
        }else if(VSfaConfig.isHadVisitingCustomer()){
            LogEx.w(TAG, "无法正常下载配送数据","存在配送中的门店");
            if(showToast)
                ToastEx.makeTextAndShowLong(R.string.info_DistributionInStoresCantDownload);
            return false;
        }else if(VSfaConfig.hasUnUploadedDataTask()) {
            LogEx.w(TAG, "无法正常下载配送数据","存在未成功同步上传的数据");
            if(showToast)
                ToastEx.makeTextAndShowShort(R.string.info_UnableDownloadContainingNotUploadedSuccessfully);
            return false;
        }
        return true;
    }

    /**
     * True only when both V5 flags are on and either the V5 change-time key or the
     * EnableCheckVehicleWarehouseChangeTime key (second server first, then main) is set.
     */
    public static boolean isEnableCheckVehicleWarehouseChangeTime(){ //isCanDownload 已校验网络是否正常
        return CM01_LesseeCM.isEnableV5() && CM01_LesseeCM.isEnableV5_NewDelivery() &&
                (isEnableVehicleWarehouseLastChangeTimeV5()||CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableCheckVehicleWarehouseChangeTime"));
    }
    /**
     * Also decides which request path requestVehicleWarehouseLastChangeTime takes.
     */
    private static boolean isEnableVehicleWarehouseLastChangeTimeV5(){
        //若 EnableVehicleWarehouseLastChangeTimeV5 字段未配置 则自动继承 C537字段配置值
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableVehicleWarehouseLastChangeTimeV5",
                CM01_LesseeCM.getBoolOnlyFromMainServer("C537"));
    }

    /**
     * Gate used before opening a customer's work: only a template whose config reports IsCheXiao,
     * together with an enabled change-time check, causes a server round-trip; in every other case
     * next runs at once on the calling thread.
     */
    public static void checkIs车存变更(Context context, MS137_WorkTemplateEntity workTemplateEntity, String cusId, Runnable next){
        if(workTemplateEntity.getConfigObjectAsObject().IsCheXiao() && isEnableCheckVehicleWarehouseChangeTime()){
            requestVehicleWarehouseLastChangeTime(context, cusId, next);
        }else {
            next.run();
        }
    }

    /**
     * next is the continuation. Each path runs it directly, after a message box, or after a stock
     * refresh, except that pressing Cancel in requestVehicleWarehouseLastChangeTime_showQ leaves
     * it unrun.
     */
    public static void requestVehicleWarehouseLastChangeTime(Context context, String cusId, Runnable next){
        // Unmet preconditions do not block the caller: it proceeds with the local stock as it is,
        // without toasts.
        if(!isCanDownload(false)){
            LogEx.i(TAG, "前置条件不满足,不能刷新车存");
            next.run();
            return;
        }
        // The V5 path compares vehicle and customer warehouses separately and refetches only their
        // stock; the old path compares one time and reruns the full delivery download on a
        // mismatch.
        if(isEnableVehicleWarehouseLastChangeTimeV5()) {
            requestVehicleWarehouseLastChangeTimeV5(context, cusId, next);
        }else {
            requestVehicleWarehouseLastChangeTimeOld(context, next);
        }
    }
    private static void requestVehicleWarehouseLastChangeTimeOld(Context context, Runnable next){
        // Start point for the elapsed times written to the logs in the callbacks.
        long startTime =SystemClock.elapsedRealtime();
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncDeliveryResponse>()
                .setActionName("VehicleCall.Warehouse.GetLastChangeTime")
                .setOnError(error -> requestVehicleWarehouseLastChangeTime_showQ(context, null, error.getMessage(), next))
                .setOnSuccess(stockLastChangeTime_Entity -> {
                    // Data missing, or Data without LastChangeTime, is treated as a failure and
                    // offered for retry, not as a change.
                    if(stockLastChangeTime_Entity.Data!=null && stockLastChangeTime_Entity.Data.LastChangeTime!=null){
                        String vehicleWarehouseLastChangeTime = VSfaConfig.getVehicleWarehouseLastChangeTime();
                        // Exact string comparison with the value that saveData2DB stores after a
                        // committed download, so any format difference counts as a change and
                        // triggers a download.
                        if(stockLastChangeTime_Entity.Data.LastChangeTime.equals(vehicleWarehouseLastChangeTime)){
                            LogEx.i(TAG, "检测到车仓最后修改时间完全一致,无需刷新车存","耗时=", SystemClock.elapsedRealtime()-startTime, stockLastChangeTime_Entity.OriginalResponseString);
                            next.run();
                        }else {
                            LogEx.d(TAG, "检测到车仓最后修改时间不一样了,尝试刷新车存","耗时=", SystemClock.elapsedRealtime()-startTime, "最新=",stockLastChangeTime_Entity.Data.LastChangeTime, "本地=",vehicleWarehouseLastChangeTime);
                            // A full download replaces the local delivery tables, and its success
                            // stores the change time returned by that download, so the next check
                            // matches. A failed download offers retry or continue instead of
                            // running next directly.
                            new DownDeliveryDialog(context, new OnDownloadListener() {
                                @Override
                                public void onDownloadSuccess() {
                                    next.run();
                                }
                                @Override
                                public void onDownloadFaild() {
                                   // Every failure of the inner download, including those reported
                                   // with a reason, arrives here through the default delegation in
                                   // OnDownloadListener, so the prompt shows this fixed text.
                                   requestVehicleWarehouseLastChangeTime_showQ(context, null, "下载最新配送数据失败!", next);
                                }
                            }).show();
                        }
                    }else {
                        LogEx.w(TAG, "刷新车存修改时间接口返回值Data居然=Null有误", "耗时=", SystemClock.elapsedRealtime()-startTime, stockLastChangeTime_Entity.OriginalResponseString);
                        requestVehicleWarehouseLastChangeTime_showQ(context, null, "无法正常获取车存最后修改时间", next);
                    }
                }).requestAsyncWithDialog(context, AsyncDeliveryResponse.class);
    }


    /**
     * 检测车仓及客户仓的最后修改时间是否变更
     */
    private static void requestVehicleWarehouseLastChangeTimeV5(Context context, String cusId, Runnable next) {
        long startTime = SystemClock.elapsedRealtime();
        // Without a vehicle warehouse ID nothing can be compared, so the whole check, customer
        // warehouse included, is skipped and next runs.
        String vehicleWarehouseID = VSfaConfig.getVehicleWarehouseID();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(vehicleWarehouseID)) {
            LogEx.w(TAG, "没有获取到当前车仓ID,已忽略后续检测");
            next.run();
            return;
        }
        String cusWarehouseID = RS53_CustomerWarehouseEntity.DAO.getWarehouseID(cusId);
        // A missing customer warehouse only narrows the request to the vehicle warehouse; the
        // check still proceeds.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(cusWarehouseID)) {
            LogEx.w(TAG, "没有获取到客户仓ID,只检测车仓", "cus=", cusId);
        }
        // Example: vehicle warehouse V and customer warehouse C give WarehouseIDs [V, C]; with no
        // customer warehouse it is the one-element set {V}.
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncDeliveryResponseV5>()
                .setActionName("VehicleCall.Warehouse.GetLastChangeTimeV5")
                .addRequestParams("WarehouseIDs",
                        TextUtils.isEmptyOrOnlyWhiteSpace(cusWarehouseID) ? Collections.singleton(vehicleWarehouseID)
                                : Arrays.asList(vehicleWarehouseID, cusWarehouseID))
                .setOnError(error -> MessageUtils.showOkMessageBox(context, "", error.getMessage(),
                        new OnNoRepeatDialogClickListener() {
                            @Override
                            protected void onClickEx(DialogInterface dialog, int which) {
                                // Runs once the user confirms the error box; unlike the old path,
                                // no retry is offered here.
                                next.run();
                            }
                        })).setOnSuccess(entity -> {
                    // Same null handling as the old path: a missing Data or list leads to the
                    // retry prompt.
                    if (entity.Data != null && entity.Data.WarehouseChangeTimeList != null) {
                        String vehicleWarehouseLastChangeTime = VSfaConfig.getVehicleWarehouseLastChangeTime();
                        // Returns "" when V is not in the list, which differs from any non-empty
                        // stored time and so triggers a stock refresh.
                        String warehouseChangeTime = entity.Data.getWarehouseChangeTime(vehicleWarehouseID);
                        if (warehouseChangeTime.equals(vehicleWarehouseLastChangeTime)) {
                            LogEx.i(TAG, "检测到车仓最后修改时间完全一致,无需刷新车存", "耗时=", SystemClock.elapsedRealtime() - (startTime), entity.OriginalResponseString, "last=", vehicleWarehouseLastChangeTime, "cusId=", cusId);
                            // Vehicle stock is current; the customer warehouse is checked next,
                            // with its server time taken from the same response.
                            requestVehicleWarehouseLastChangeTimeV5_requestCusStockOnline(context, startTime, cusWarehouseID, entity.Data.getWarehouseChangeTime(cusWarehouseID), next);
                        } else {
                            LogEx.d(TAG, "检测到车仓最后修改时间不一样了,尝试刷新车存", "耗时=", SystemClock.elapsedRealtime() - (startTime), "最新=", warehouseChangeTime, "本地=", vehicleWarehouseLastChangeTime, "cusId=", cusId);
                            // The new time is saved before the stock request is sent, so it stays
                            // saved whatever that request's outcome.
                            VSfaConfig.setVehicleWarehouseLastChangeTime(warehouseChangeTime);
                            // Chains the two refreshes: the customer-warehouse check runs only
                            // after the vehicle stock request has finished, as its next.
                            requestVehicleWarehouseLastChangeTimeV5_requestStockOnline(context, startTime, vehicleWarehouseID, () -> {
                                requestVehicleWarehouseLastChangeTimeV5_requestCusStockOnline(context, startTime, cusWarehouseID, entity.Data.getWarehouseChangeTime(cusWarehouseID), next);
                            });
                        }
                    } else {
                        LogEx.w(TAG, "刷新车存修改时间接口返回值Data居然=Null有误", "耗时=", SystemClock.elapsedRealtime() - (startTime), entity.OriginalResponseString, "cusId=", cusId);
                        // Keeps cusId so that Again in the prompt repeats the check for the same
                        // customer.
                        requestVehicleWarehouseLastChangeTime_showQ(context, cusId, "无法正常获取车仓,客户仓最后修改时间", next);
                    }
                }).requestAsyncWithDialog(context, AsyncDeliveryResponseV5.class);
    }

    /**
     * Also reached when cusWarehouseID is blank; warehouseChangeTime is then whatever
     * getWarehouseChangeTime found for that ID, and "" when no entry matches.
     */
    private static void requestVehicleWarehouseLastChangeTimeV5_requestCusStockOnline(Context context, long startTime, String cusWarehouseID, String warehouseChangeTime, Runnable next){
        String customerWarehouseLastChangeTime = VSfaConfig.getCustomerWarehouseLastChangeTime(cusWarehouseID);
        if(warehouseChangeTime.equals(customerWarehouseLastChangeTime)){
            LogEx.i(TAG, "检测到客户仓最后修改时间完全一致,无需刷新", "耗时=", SystemClock.elapsedRealtime() - (startTime), "last=", customerWarehouseLastChangeTime, "cusWarehouseID=", cusWarehouseID);
            next.run();
        }else {
            LogEx.d(TAG, "检测到客户仓最后修改时间不一样了,尝试刷新", "耗时=", SystemClock.elapsedRealtime() - (startTime), "最新=", warehouseChangeTime, "本地=", customerWarehouseLastChangeTime, "cusWarehouseID=", cusWarehouseID);
            // As for the vehicle warehouse, the new time is saved before the stock request.
            VSfaConfig.setCustomerWarehouseLastChangeTime(cusWarehouseID, warehouseChangeTime);
            requestVehicleWarehouseLastChangeTimeV5_requestStockOnline(context, startTime, cusWarehouseID, next);
        }
    }

    /**
     * Replaces the MS33_Stock rows of one warehouse with the server copy and then runs next;
     * callers pass either the vehicle or a customer warehouse ID.
     */
    private static void requestVehicleWarehouseLastChangeTimeV5_requestStockOnline(Context context, long startTime, String mWarehouseID, Runnable next){
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<InterfaceGetWarehouseStock.AsyncResponseWareHouseEntity>()
                .setActionName("VehicleCall.VSFAData.GetWarehouseStock")
                .addRequestParams("WarehouseID", mWarehouseID)
                .setOnError(error->{
                    // An error leaves the local rows untouched, because the delete sits in the
                    // success path; next runs after the user confirms the message.
                    LogEx.w(TAG, TextUtils.getString(R.string.info_can_not_get_new_stock_info), "wid=",mWarehouseID );
                    MessageUtils.showOkMessageBox(context, TextUtils.getString(R.string.info_can_not_get_new_stock_info), error.getMessage(), new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            next.run();
                        }
                    });
                })
                .setOnSuccessBeforePostExecute(entity -> {
                    // The delete needs only Data and Stocks to be non-null; an empty or blank
                    // Stocks string still removes the warehouse's rows and inserts none.
                    if(entity.Data!=null && entity.Data.Stocks!=null) {
                        // Bound parameter ?1 scopes the delete to this warehouse, unlike the
                        // full-table clear in saveData2DB_InTransaction.
                        int rowCount = DBHelper.execSQLByArgs("delete from MS33_Stock where WarehouseID = ?1", new Object[]{mWarehouseID});
                        LogEx.d(TAG, "mWarehouseID=", mWarehouseID, "删除该仓库数量=",rowCount);
                        try {
                            if(!TextUtils.isEmptyOrOnlyWhiteSpace(entity.Data.Stocks)) {
                                JSONArray stocks = new JSONArray(entity.Data.Stocks);
                                if(stocks.length()>0) {
                                    List<DeliveryVehicleStockEntity> beanList = new ArrayList<>(stocks.length());
                                    for (int i = 0; i < stocks.length(); i++) {
                                        JSONObject obj = stocks.optJSONObject(i);
                                        // Non-object entries are skipped, but i still advances, so
                                        // the TIDs of saved rows are not consecutive.
                                        if (obj == null) continue;
                                        DeliveryVehicleStockEntity stock = new DeliveryVehicleStockEntity();
                                        // TID is the warehouse ID with the array index appended as
                                        // text, e.g. warehouse "W7" and index 2 give "W72".
                                        stock.setValue("TID", mWarehouseID + i);//随便设置一个TID,以便唯一
                                        stock.setValue("IsDelete","0");
                                        stock.setValue("WarehouseID",mWarehouseID);
                                        stock.setValue("ProductID",obj.optString("ProductID"));
                                        stock.setValue("Count",obj.optString("Count"));
                                        stock.setValue("StockSatus",obj.optString("StockSatus"));
                                        stock.setValue("Batch",obj.optString("Batch"));
                                        stock.setValue("IsGood",obj.optString("IsGood"));
                                        beanList.add(stock);
                                    }
                                    new DeliveryVehicleStockEntity.DeliveryVehicleStockEntityDao(context).save(beanList);
                                    // The snapshot is taken only when the array held at least one
                                    // entry.
                                    StockEntity.Dao.snapshot("LastChangeTime", mWarehouseID); // 保存车存成功之后记录
                                    LogEx.d(TAG, "VehicleCall.VSFAData.GetWarehouseStock", "成功获取到仓库库存",
                                            "耗时=", SystemClock.elapsedRealtime() - startTime,
                                            "mWarehouseID=",mWarehouseID,
                                            "接口数量=", stocks.length(),
                                            "入库数量=", beanList.size());
                                }else {
                                    LogEx.d(TAG, "VehicleCall.VSFAData.GetWarehouseStock", "没有仓库库存", "耗时=", SystemClock.elapsedRealtime() - startTime, entity.OriginalResponseString, "mWarehouseID=",mWarehouseID);
                                }
                            } else {
                                LogEx.w(TAG, "VehicleCall.VSFAData.GetWarehouseStock", "接口没有正常返回数据", "耗时=", SystemClock.elapsedRealtime() - startTime, entity.OriginalResponseString, "mWarehouseID=",mWarehouseID);
                            }
                        } catch (Exception ex) {
                            // Parse and save errors are only logged here; the deletion above has
                            // already run.
                            LogEx.w(TAG, "VehicleCall.VSFAData.GetWarehouseStock", "存储库存到数据库异常", "耗时=", SystemClock.elapsedRealtime() - startTime, entity.OriginalResponseString,"mWarehouseID=",mWarehouseID, ex);
                        }
                    }else {
                        // Data or Stocks missing: nothing is deleted or saved, and next still runs
                        // from the success callback.
                        LogEx.w(TAG, "VehicleCall.VSFAData.GetWarehouseStock", "接口返回值Data居然=Null有误", "耗时=", SystemClock.elapsedRealtime() - startTime, entity.OriginalResponseString,"mWarehouseID=",mWarehouseID);
                    }
                })
                .setOnSuccess(stockLastChangeTime_Entity -> next.run())
                .requestAsyncWithDialog(context, InterfaceGetWarehouseStock.AsyncResponseWareHouseEntity.class);
    }

    /**
     * 提示失败信息,可选择取消,重新请求车仓最后修改时间,或继续直接执行next
     */
    private static void requestVehicleWarehouseLastChangeTime_showQ(Context context, String cusId, String info, Runnable next) {
        // Three choices: Cancel closes the box and never runs next, Again restarts from
        // requestVehicleWarehouseLastChangeTime (preconditions included) with the same cusId, and
        // Continue runs next with the local stock.
        MessageUtils.showDialogSafely(new AlertDialog.Builder(context)
                .setCancelable(true)
                .setMessage(info)
                .setNeutralButton(R.string.label_cancel, null)
                .setNegativeButton(TextUtils.getString(R.string.label_again), new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        requestVehicleWarehouseLastChangeTime(context, cusId, next);
                    }
                })
                .setPositiveButton(TextUtils.getString(R.string.label_continue), new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        next.run();
                    }
                })
                .create());
    }
    /**
     * Builds and sends the download request; it must follow a passing isCanDownload, which show()
     * ensures.
     */
    private void invokeAsync() {
        AsyncGetInterface.RequestWithJsonObjectParams requestParams = new AsyncGetInterface.RequestWithJsonObjectParams();
        // For a slave domain the domain ID, token and API URL all come from
        // MasterSlaveServerModeManager instead of the default login values.
        if (mIsSlaveDomain) {
            requestParams.DomainID = com.sylatia.datasync.MasterSlaveServerModeManager.getSlaveDomainID();
            requestParams.Token = com.sylatia.datasync.MasterSlaveServerModeManager.getSlaveToken();
        }
        // The action name follows isEnableV5_NewDelivery, the same flag that later picks the V5 or
        // old table layout in saveData2DB_InTransaction, so the response shape and the save path
        // agree.
        mSyncInterface = new AsyncGetInterface<>(this.getContext(),
                CM01_LesseeCM.isEnableV5_NewDelivery()?"VehicleCall.VSFAData.DownloadV5" : "VehicleCall.VSFAData.Download",
                requestParams,
                this,
                AsyncDeliveryResponse.class);
        if (mIsSlaveDomain) {
            mSyncInterface.setApiUrl(com.sylatia.datasync.MasterSlaveServerModeManager.getSlaveApiUrl());
        }
        // The completion handler dismisses the progress dialog itself, after the save has
        // finished, rather than the request object doing it.
        mSyncInterface.setIsNeedSelfDismiss(false);
        mSyncInterface.execute();
    }


    @Override
    public void onAsyncGetInterfaceCompleted(AsyncDeliveryResponse result) {
        // Taken before branching so that every path can dismiss it.
        Dialog dlg = mSyncInterface.getProgressDialog();
        // A null result is treated as a network failure: toast, close both dialogs, report the
        // reason through onDownloadFaild(String) and stop.
        if (result == null) {
            LogEx.i(TAG, "请求地址:",mSyncInterface.getRequestUrl());
            LogEx.i(TAG, "请求内容:",mSyncInterface.getRequestContext());
            LogEx.w(TAG, "响应状态:", "网络异常", "耗时=", SystemClock.elapsedRealtime()-sLastRefreshTimestamp);
            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
            if (dlg != null)
                dlg.dismiss();
            this.dismiss();
            if (mOnDownloadListener != null) {
                mOnDownloadListener.onDownloadFaild(TextUtils.getString(R.string.label_Net_error_info_message));
            }
            return;
        }

        // Only a result without error and with Data is saved; an error-free result with null Data
        // falls into the failure branch and shows result.Message.
        if ((!result.isResultHadError()) && (result.Data!=null)) {
            saveData2DB(result.Data);
        } else {
            LogEx.i(TAG, "请求地址:",mSyncInterface.getRequestUrl());
            LogEx.i(TAG, "请求内容:",mSyncInterface.getRequestContext());
            LogEx.i(TAG, "响应内容:",result.Message);
            LogEx.w(TAG, "响应状态:", "下载失败", "耗时=", SystemClock.elapsedRealtime()-sLastRefreshTimestamp);
            // Without the error dialog the listener is told right away, with the server message;
            // with it, the listener waits until the user confirms.
            if (!mIsShowErrorDialog) {
                if (mOnDownloadListener!=null)
                    mOnDownloadListener.onDownloadFaild(result.Message);
            } else
            new AlertDialog.Builder(this.getContext())
                    .setMessage(result.Message)
                    .setCancelable(false)
                    .setPositiveButton(net.fentalio.framework.R.string.label_Confirm, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mOnDownloadListener!=null)
                                mOnDownloadListener.onDownloadFaild();
                        }
                    })
                    .create().show();
        }
        // Reached after both branches: saveData2DB has already returned and called the listener,
        // and the error alert, being a separate dialog, stays open.
        if (dlg != null)
            dlg.dismiss();
        this.dismiss();
    }

    /**
     * Order after a committed transaction: change time, download state, toast, optional
     * vehicle-name page, then onDownloadSuccess. Any exception from the transaction skips all of
     * these and reports failure instead.
     */
    private void saveData2DB(final DownDeliveryResponseParams data){
        try {
            VSfaConfig.setDeliveryTaskID(data.DeliveryTaskID);
            // This config write happens outside the transaction below and stays in place if
            // the transaction throws and rolls back.
            // All table clears and inserts commit together, or none of them do.
            DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                @Override
                public void runInTransaction() throws Exception {
                    saveData2DB_InTransaction(data);
                }
            });
            // Stored only after commit, so a failed save keeps the old time and the next
            // change-time check sees a mismatch and downloads again.
            VSfaConfig.setVehicleWarehouseLastChangeTime(data.LastChangeTime);
            VSfaConfig.setDeliveryDataDownloadState("OK");
            ToastEx.makeTextAndShowShort(R.string.info_DownloadDistributionDataSuccessfully);
            LogEx.i(TAG, "响应状态:","下载并保存数据成功", "耗时=", SystemClock.elapsedRealtime()-sLastRefreshTimestamp);

            showVehicleNameEditH5();

            if (mOnDownloadListener!=null)
                mOnDownloadListener.onDownloadSuccess();
        } catch (JSONException e) {
            LogEx.i(TAG, "请求地址:", mSyncInterface.getRequestUrl());
            LogEx.i(TAG, "请求内容:", mSyncInterface.getRequestContext());
            LogEx.e(TAG, "响应状态:", "获取提货单异常", "耗时=", SystemClock.elapsedRealtime() - sLastRefreshTimestamp, e);
            if (mOnDownloadListener != null)
                mOnDownloadListener.onDownloadFaild();
            ToastEx.makeTextAndShowLong(this.getContext().getString(R.string.info_DataParsingError) + e.getMessage());
        }catch (Exception e) {
            LogEx.i(TAG, "请求地址:", mSyncInterface.getRequestUrl());
            LogEx.i(TAG, "请求内容:", mSyncInterface.getRequestContext());
            LogEx.e(TAG, "响应状态:", "下载数据出现未知异常", "耗时=", SystemClock.elapsedRealtime() - sLastRefreshTimestamp, e);
            if (mOnDownloadListener != null)
                mOnDownloadListener.onDownloadFaild();
            ToastEx.makeTextAndShowLong(R.string.info_DownloadAbnormalUnknownData);
        }
    }

    /**
     * Each table cleared here is emptied even when its field is empty, so an empty field leaves
     * that table empty; customer, customer-group and old-layout order tables other than RS49 are
     * saved without a clear first.
     */
    private void saveData2DB_InTransaction(final DownDeliveryResponseParams data) throws Exception{
        saveData2DB_InTransaction_clearTable("MS09_Vehicle");
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.Vehicle)) {
            LogEx.d(TAG, "MS09_Vehicle", "新增行数=", 1);
            new MS09_VehicleEntity.DAO(getContext()).save(JsonUtils.fromJSONObject(new JSONObject(data.Vehicle), MS09_VehicleEntity.class));
        }

        // Clears stock for every warehouse, customer warehouses included, not only the vehicle's.
        saveData2DB_InTransaction_clearTable("MS33_Stock");
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.VehicleStocks))
        {
            new DeliveryVehicleStockEntity.DeliveryVehicleStockEntityDao(getContext()).saveJSONArray(data.VehicleStocks);
            // The snapshot key is the vehicle warehouse ID from VSfaConfig, not a value from this
            // response.
            StockEntity.Dao.snapshot("DownDeliveryDialog", VSfaConfig.getVehicleWarehouseID()); // 保存车存成功之后记录
        }

        // Customer data is skipped entirely on builds where
        // BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao is true.
        if (!BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao) {
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.Customers))
                new CustomerEntity.CustomerDao(getContext()).saveJSONArray(data.Customers);

            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.RsCustomerGroups))
                new RS09_Customer_CustomerGroupEntity.DAO(getContext()).saveJSONArray(data.RsCustomerGroups);
        }
        saveData2DB_InTransaction_clearTable("TS106_VehicleOutPartnerDetail");
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.VehicleOutPartners))
            new TS106_VehicleOutPartnerDetailEntity.DAO(getContext()).saveJSONArray(data.VehicleOutPartners);
        // Same flag as the one that chose the action name in invokeAsync.
        if (CM01_LesseeCM.isEnableV5_NewDelivery()) {
            saveData2DB_InTransaction_Delivery_V5(data);
        } else {
            saveData2DB_InTransaction_Delivery(data);
        }
    }

    /**
     * Old layout: orders, details and statuses are saved onto existing rows; only the
     * task-to-order link table is rebuilt.
     */
    private void saveData2DB_InTransaction_Delivery(final DownDeliveryResponseParams data) throws Exception {
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.DeliveryOrders))
            new MS92_DeliveryOrderEntity.DAO(getContext()).saveJSONArray(data.DeliveryOrders);

        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.DeliveryOrderDetails))
            new TS34_DeliveryOrderDetailEntity.DAO(getContext()).saveJSONArray(data.DeliveryOrderDetails);

        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.DeliveryOrdersStatus))
            new MS93_DeliveryOrderStatusEntity.Dao(getContext()).saveJSONArray(data.DeliveryOrdersStatus);

        saveData2DB_InTransaction_clearTable("RS49_DeliveryTask_DeliveryOrder");
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.DeliveryTaskDeliveryOrders))
            new RS49_DeliveryTask_DeliveryOrderEntity.DAO(getContext()).saveJSONArray(data.DeliveryTaskDeliveryOrders);
    }
    /**
     * V5 layout: both note tables are emptied and rebuilt from the response.
     */
    private void saveData2DB_InTransaction_Delivery_V5(final DownDeliveryResponseParams data) throws Exception {
        saveData2DB_InTransaction_clearTable("MS166_DeliveryNote");
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.DeliveryNotes)) {
            new MS166_DeliveryNoteEntity.DAO(getContext()).saveJSONArray(data.DeliveryNotes);
        }
        saveData2DB_InTransaction_clearTable("TS64_DeliveryNoteDetail");
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(data.DeliveryNoteDetails)) {
            new TS64_DeliveryNoteDetailEntity.DAO(getContext()).saveJSONArray(data.DeliveryNoteDetails);
        }
    }

    private void saveData2DB_InTransaction_clearTable(final String tableName) {
        // The table name is concatenated into the SQL; every caller here passes a fixed literal.
        int rowCount = DBHelper.execSQL("delete from " + tableName);
        LogEx.d(TAG, tableName, "删除数量=", rowCount);
    }

    /**
     * Envelope used both for the full download and for the old change-time request, which reads
     * only Data.LastChangeTime.
     */
    public static class AsyncDeliveryResponse extends AsyncBaseEntity<DownDeliveryResponseParams> {
    }
    /**
     * Each field except LastChangeTime and DeliveryTaskID carries JSON text: Vehicle as one
     * object, the others as arrays handed to saveJSONArray; null or blank fields are skipped.
     */
    public static class DownDeliveryResponseParams {
        /**
         * Stored by saveData2DB after commit and later compared as an exact string.
         */
        public String LastChangeTime;
        public String Vehicle;
        public String VehicleStocks;

        public String Customers;
        public String RsCustomerGroups;

        public String DeliveryOrders;
        public String DeliveryOrderDetails;
        public String DeliveryOrdersStatus;
        public String DeliveryTaskDeliveryOrders;
        /**
         * Written to VSfaConfig before the transaction starts.
         */
        public String DeliveryTaskID;

        public String DeliveryNotes;
        public String DeliveryNoteDetails;
        public String VehicleOutPartners;
    }

    /**车仓,客户仓最后修改时间*/
    public static class AsyncDeliveryResponseV5 extends AsyncBaseEntity<DownDeliveryResponseParamsV5>{ }
    public static class DownDeliveryResponseParamsV5 {
        /**
         * One entry per requested warehouse; looked up by getWarehouseChangeTime.
         */
        public List<DownDeliveryResponseParamsV5_ResObj> WarehouseChangeTimeList;
        @NonNull
        public String getWarehouseChangeTime(String warehouseID){
            // Linear scan, first match wins. Example: with list [{V, "t1"}, {C, null}], V gives
            // "t1", C gives valueOfNoNull(null), and any other ID, a null list or an empty list
            // gives "".
            if(WarehouseChangeTimeList!=null && !WarehouseChangeTimeList.isEmpty()){
                for(DownDeliveryResponseParamsV5_ResObj obj:WarehouseChangeTimeList){
                    if(obj.WarehouseID!=null && obj.WarehouseID.equals(warehouseID)){
                        return TextUtils.valueOfNoNull(obj.LastChangeTime);
                    }
                }
            }
            return "";
        }
    }
    /**
     * One warehouse ID and its change time as text.
     */
    private static class DownDeliveryResponseParamsV5_ResObj{
        public String WarehouseID;
        public String LastChangeTime;
    }

    private void showVehicleNameEditH5() {
        // Three early exits: no login record, the EnableShowVehicleNameEditH5 flag off (its
        // default is BuildConfig.IS_DEV_FOR_JMLMP), or a context whose class simple name matches
        // LoginActivity's.
        if(VSfaConfig.getLastLoginEntity()==null)return;
        if(!CM01_LesseeCM.getBoolOnlyFromMainServer("EnableShowVehicleNameEditH5", BuildConfig.IS_DEV_FOR_JMLMP))return;
        if(mContext.getClass().getSimpleName().equals(LoginActivity.class.getSimpleName()))return;

        String vehicleName = TextUtils.valueOfNoNull(MS09_VehicleEntity.DAO.getVehicleNumber());
        // Example: person name "AB-CD" splits into AB and CD; vehicle number "CD-01" contains CD,
        // so the vehicle page opens. The page opens at most once per call.
        List<String> nameArr = TextUtils.fastSplitWithNoEmptyItem('-', VSfaConfig.getLastLoginEntity().getPersonName());
        for (String str: nameArr)
        {
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(str) && vehicleName.contains(str))
            {
                LogEx.d("车辆名称需要弹窗修改", "车辆名称=", vehicleName, "人名=", VSfaConfig.getLastLoginEntity().getPersonName());
                Intent intent = new Intent(mContext, WebActivity.class);
                // The TID query parameter appended here selects the current vehicle from
                // VSfaConfig.
                intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/Vehicle/Vehicle.dist/#/pages/detail", null)+"&TID="+VSfaConfig.getVehicleID());
                mContext.startActivity(intent);
                return;
            }
        }
        LogEx.i("车辆名称无需弹窗修改", "车辆名称=", vehicleName, "人名=", VSfaConfig.getLastLoginEntity().getPersonName());
    }

    /**
     * Success is reported after the transaction commits and the configs are stored; failure covers
     * refused preconditions, network errors, server errors and save exceptions.
     */
    public interface OnDownloadListener{
        void onDownloadSuccess();
        /**
         * Callers that implement only this method still receive failures reported with a reason,
         * because the String overload below delegates to it by default.
         */
        void onDownloadFaild();
        /** 带失败原因的回调(关闭错误框时由调用方展示原因) */
        default void onDownloadFaild(String errorMsg) { onDownloadFaild(); }
    }


}
