/*
 * Wraps the stock-check server actions (begin, cancel, approve with items, approve only, temporary
 * save) as asynchronous requests built with the AsyncGetInterface4Api builder. Each request shows
 * a progress dialog while it runs. Any error is shown in an OK message box with the exception
 * message. On success each method logs, most show a toast, and then the optional caller callback
 * runs. begin hands the TID from its response to its callback, and the other actions take a tid as
 * their request parameter.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.Context;

import androidx.annotation.NonNull;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

import org.json.JSONArray;

class TakeStockApiManager {
    private static final String TAG = "TakeStockApiManager";

    public static void begin(Context context, String warehouseId, Runnable1<String> onSuccess){
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseOfBegin>()
                .setActionName("DMS.api.StockCheck.BeginCheck")
                .addRequestParams("WarehouseID", warehouseId)
                .setOnError( e -> MessageUtils.showOkMessageBox(context, "", e.getMessage()) )
                .setOnSuccess( (@NonNull ApiResponseOfBegin result) -> {
                    // A response without Data ends quietly here: nothing is logged and onSuccess
                    // is not called, so the caller gets no signal either way.
                    if (result.Data == null) {
                        return;
                    }
                    LogEx.i(TAG, "开始盘点", "warehouseID=", warehouseId, "StockCheckNumber=", result.Data.StockCheckNumber, "CheckStatus=", result.Data.CheckStatu);
                    if(onSuccess != null){
                        // The caller receives the TID rather than StockCheckNumber; that TID is
                        // the value the cancel, complete and tempSave requests send.
                        onSuccess.run(result.Data.TID);
                    }
                })
                .requestAsyncWithDialog(context, ApiResponseOfBegin.class, TextUtils.getString(R.string.s1289));
    }

    /**
     * This request sends the id under the lowercase key "tid", while the other actions use "TID";
     * keep each key as it is unless the server action is checked.
     */
    public static void cancel(Context context, String tid, Runnable onSuccess){
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseOfStringData>()
                .setActionName("DMS.api.StockCheck.destory")
                .addRequestParams("tid", tid)
                .setOnError(e -> MessageUtils.showOkMessageBox(context, "", e.getMessage()))
                .setOnSuccess( (@NonNull ApiResponseOfStringData result) -> {
                    LogEx.i(TAG, "放弃盘点完成", "tid=", tid, result.Data);
                    // The toast shows the server's Data string as returned, while the other
                    // actions show a fixed resource string.
                    ToastEx.makeTextAndShowShort(result.Data);
                    if(onSuccess != null){
                        onSuccess.run();
                    }
                })
                .requestAsyncWithDialog(context, ApiResponseOfStringData.class, TextUtils.getString(R.string.d1014));
    }

    /**
     * Sends the same parameters as tempSave, but calls the Approve action with IsApprove set to
     * TRUE.
     */
    public static void complete(Context context, String warehouseId, String tid, JSONArray json, Runnable onSuccess){
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseOfStringData>()
                .setActionName("DMS.api.StockCheck.Approve")
                .addRequestParams("WarehouseID", warehouseId)
                .addRequestParams("TID", tid)
                .addRequestParams("IsApprove", Boolean.TRUE)
                .addRequestParams("ProductItems", json)
                .setOnError(e -> MessageUtils.showOkMessageBox(context, "", e.getMessage()))
                .setOnSuccess( (@NonNull ApiResponseOfStringData result) -> {
                    LogEx.i(TAG, "完成盘点", "billTid=", tid, "warehouseID=", warehouseId, result.Data);
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.s1514));
                    if(onSuccess != null){
                        onSuccess.run();
                    }
                })
                .requestAsyncWithDialog(context, ApiResponseOfStringData.class, TextUtils.getString(R.string.j1010));
    }

    /**
     * This overload sends no warehouse and no product items, only the TID and a fixed Platform
     * value, and calls the OnlyApprove action.
     */
    public static void complete(Context context, String tid, Runnable onSuccess){
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseOfStringData>()
                .setActionName("DMS.api.StockCheck.OnlyApprove")
                .addRequestParams("TID", tid)
                .addRequestParams("Platform", "01")
                .setOnError(e -> MessageUtils.showOkMessageBox(context, "", e.getMessage()))
                .setOnSuccess( (@NonNull ApiResponseOfStringData result) -> {
                    LogEx.i(TAG, "完成盘点", "billTid=", tid, result.Data);
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.s1514));
                    if(onSuccess != null){
                        onSuccess.run();
                    }
                })
                .requestAsyncWithDialog(context, ApiResponseOfStringData.class, TextUtils.getString(R.string.j1010));
    }

    /**
     * Sends the same request as the five-argument complete, but calls the Save action with
     * IsApprove set to FALSE.
     */
    public static void tempSave(Context context, String warehouseId, String tid, JSONArray json, Runnable onSuccess){
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseOfStringData>()
                .setActionName("DMS.api.StockCheck.Save")
                .addRequestParams("WarehouseID", warehouseId)
                .addRequestParams("TID", tid)
                .addRequestParams("IsApprove", Boolean.FALSE)
                .addRequestParams("ProductItems", json)
                .setOnError(e -> MessageUtils.showOkMessageBox(context, "", e.getMessage()))
                .setOnSuccess( (@NonNull ApiResponseOfStringData result) -> {
                    LogEx.i(TAG, "暂存盘点", "warehouseID=", warehouseId, result.Data);
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1335));
                    if(onSuccess != null){
                        onSuccess.run();
                    }
                })
                .requestAsyncWithDialog(context, ApiResponseOfStringData.class, TextUtils.getString(R.string.d1015));
    }

    /**
     * Passed to requestAsyncWithDialog as the class to parse the begin response into; the handler
     * reads its payload through result.Data.
     */
    public static class ApiResponseOfBegin extends AsyncBaseEntity<ApiResponseDataOfBegin> { }

    public static class ApiResponseDataOfBegin{
        public String StockCheckNumber;
        public String TID;
        public String WarehouseID;
        public String CheckStatu;
    }

    /**
     * Used by every action except begin; its Data is a plain string that is logged, and cancel
     * also shows it as a toast.
     */
    public static class ApiResponseOfStringData extends AsyncBaseEntity<String> { }

}
