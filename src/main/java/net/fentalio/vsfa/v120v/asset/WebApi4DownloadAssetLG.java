/*
 * Downloads one customer's asset rows with the JML.Asset.DownloadLG call and replaces that
 * customer's local JML157 asset records. execute sends the CustomerID asynchronously behind a
 * progress dialog. The before-post hook logs the full response and each JML157 item, then deletes
 * and re-saves the customer's rows and sets a shared flag. onSuccess reads that flag: if nothing
 * was saved it reports a download-failed exception, otherwise it marks the customer downloaded and
 * runs the success callback. Errors are logged and passed to the exception callback, and either
 * callback may be null.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.Context;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApi4DownloadAssetLG {

    //JML.Asset.DownloadLG 下载冰柜信息
    public static final String API_ACTION_NAME_JML_ASSET_DOWNLOADLG = "JML.Asset.DownloadLG";

    public static void execute(Context context, boolean isSlaveDomain, String CustomerID, Runnable1<Exception> ExceptionCallBack, Runnable SuccessCallBack) {
        // A one-element array lets the two lambdas share a writable flag; onSuccess depends on the
        // before-post hook having run first to set it.
        final boolean[] dataSaved = {false};
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName(API_ACTION_NAME_JML_ASSET_DOWNLOADLG)
                .setIsSlaveDomain(isSlaveDomain)
                .addRequestParams("CustomerID", CustomerID)
                .setOnError((err) -> {
                    LogEx.w(API_ACTION_NAME_JML_ASSET_DOWNLOADLG, "onError", "customerId=", CustomerID, "err=", err.getMessage());
                    logFullRequestResponse(CustomerID, "onError", null, err.getMessage());
                    if (ExceptionCallBack != null) {
                        ExceptionCallBack.run(err);
                    }
                })
                .setOnSuccessBeforePostExecute((json) -> {
                    logFullRequestResponse(CustomerID, "onSuccessBeforePostExecute", json == null ? null : JsonUtils.toJson(json), describeResponse(json));
                    String JML157 = (json == null || json.Data == null) ? null : json.Data.JML157;
                    logJml157Details("onSuccessBeforePostExecute", JML157);
                    // Data alone decides the save, so the flag becomes true even when JML157 is
                    // null or blank; the customer's existing rows are deleted before the new array
                    // is saved.
                    if (json != null && json.Data != null) {
                        JML157_AssetEntity.DAO AssetDao = new JML157_AssetEntity.DAO(context);
                        AssetDao.deleteAll(CustomerID);
                        AssetDao.saveJSONArray(json.Data.JML157);
                        dataSaved[0] = true;
                    } else {
                        LogEx.w(API_ACTION_NAME_JML_ASSET_DOWNLOADLG, "Data为空", "customerId=", CustomerID);
                    }
                })
                .setOnSuccess((json) -> {
                    // A response without Data still arrives here as a success, so it is turned
                    // into an exception for the caller.
                    if (!dataSaved[0]) {
                        LogEx.w(API_ACTION_NAME_JML_ASSET_DOWNLOADLG, "Data为空未落库", "customerId=", CustomerID);
                        if (ExceptionCallBack != null) {
                            ExceptionCallBack.run(new Exception(TextUtils.getString(R.string.info_binggui_data_download_failed)));
                        }
                    } else {
                        JML157_AssetEntity.DAO.markDownloaded(CustomerID);
                        if (SuccessCallBack != null) {
                            SuccessCallBack.run();
                        }
                    }
                })
                .requestAsyncWithDialog(context, ApiResponse.class, TextUtils.getString(R.string.d1005));
    }

    /**
     * On the error path fullJson is null and the remark carries the error message instead.
     */
    public static void logFullRequestResponse(String customerId, String stage, String fullJson, String remark) {
        // 在日志中记录请求参数与原始响应全文
        LogEx.i(API_ACTION_NAME_JML_ASSET_DOWNLOADLG, "完整请求响应记录",
                "stage=", stage,
                "请求参数CustomerID=", customerId,
                "响应全文=", fullJson,
                "备注=", remark);
    }

    /**
     * Logs a null field, then unparsable text, and otherwise the count and each element numbered
     * from 1; [{"a":1},5] logs count 2, item 1 as an object and item 2 as the text 5.
     */
    public static void logJml157Details(String stage, String jml157Json) {
        // 说明：JML157 是服务端返回的明细数组(JSON字符串)
        if (jml157Json == null) {
            LogEx.i(API_ACTION_NAME_JML_ASSET_DOWNLOADLG, "JML157明细记录",
                    "stage=", stage,
                    "内容=null(字段缺失)");
            return;
        }
        JSONArray array = null;
        try {
            array = new JSONArray(jml157Json);
        } catch (JSONException e) {
            LogEx.w(API_ACTION_NAME_JML_ASSET_DOWNLOADLG, "JML157明细记录",
                    "stage=", stage,
                    "解析失败,非合法JSON数组",
                    "原始内容=", jml157Json);
            return;
        }
        LogEx.i(API_ACTION_NAME_JML_ASSET_DOWNLOADLG, "JML157明细记录",
                "stage=", stage,
                "明细条数=", array.length());
        for (int i = 0; i < array.length(); i++) {
            // Elements that are not objects fall back to their plain string form instead of being
            // skipped.
            JSONObject item = array.optJSONObject(i);
            LogEx.i(API_ACTION_NAME_JML_ASSET_DOWNLOADLG, "JML157明细记录",
                    "stage=", stage,
                    "序号=", i + 1,
                    "明细=", (item == null) ? String.valueOf(array.opt(i)) : item.toString());
        }
    }

    /**
     * Checks run from the outside in, so the first missing level names the result.
     */
    public static String describeResponse(ApiResponse response) {
        if (response == null) {
            return "response==null";
        }
        if (response.Data == null) {
            return "Data==null";
        }
        if (response.Data.JML157 == null) {
            return "JML157==null(字段缺失)";
        }
        // The blank test trims, but the reported length is of the untrimmed string, so " [] "
        // reports 4.
        String trimmed = response.Data.JML157.trim();
        if (trimmed.length() == 0) {
            return "JML157为空串";
        }
        return "JML157原始长度=" + response.Data.JML157.length();
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }

    public static class ApiResponseData {
        public String JML157;
    }
}
