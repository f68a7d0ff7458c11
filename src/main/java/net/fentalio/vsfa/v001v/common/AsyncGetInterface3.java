/*
 * Runs one POST request in the background and turns the reply into an object of the subclass's
 * type argument T, which it hands to onAsyncGetInterfaceSuccessful. Callers chain addProperty and
 * the setters before execution. onPreExecute shows an optional progress dialog. doInBackground
 * checks the network, posts RequestParams built from the collected JSON and checks the
 * ResponseObj. It reports failures by publishing Runnables that onProgressUpdate runs. Every
 * failure path returns null, so onPostExecute calls the success callback only with non-null data
 * and dismisses the dialog in both cases when self-dismiss is on.
 */
package net.fentalio.vsfa.v001v.common;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.ReflectUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;

/**
 * 批量获取信息通用方法
 * @param <T> 执行getRequestUrl获取数据后转换得到的目标对象
 */
public abstract class AsyncGetInterface3<T>
        extends ParallelAsyncTask<Void, Runnable, T>
{
    /**
     * Template appended to the API base URL; %s takes mUrlAction, so action X yields
     * "?type=Product&action=X".
     */
    private static final String baseHeadType = "?type=Product&action=%s";
    private final Context mContext;
    private final String mUrlAction;
    private String mApiUrl;
    /**
     * Collects the parameters added by addProperty; it is sent as the Parameters of RequestParams
     * and serialized by getRequestContext.
     */
    private final JsonObject mRequestObj = new JsonObject();
    /**
     * Created only in onPreExecute and only when isShowDialog is true, so getProgressDialog
     * returns null before execution or when the dialog is turned off.
     */
    private ProgressDialog mProgressDialog;
    private boolean isShowDialog = true;
    /**
     * The default label is read from application resources at construction; setDialogMessage has
     * an effect only if called before onPreExecute.
     */
    private String mDialogMessage = VSfaApplication.getInstance().getString(R.string.label_text_IsGettingInfo);
    /**
     * When false, onPostExecute leaves the dialog open and the caller must dismiss it through
     * getProgressDialog.
     */
    private boolean isNeedSelfDismiss = true;

    /**
     * 批量获取信息通用方法
     * @param context 当前activity对象
     * @param urlAction 接口URL里面的Action属性
     */
    public AsyncGetInterface3(Context context, String urlAction)
    {
        mContext = context;
        mUrlAction = urlAction;
    }

    /**
     * 添加参数
     * @param key 属性名称
     * @param value 属性值
     */
    public AsyncGetInterface3 addProperty(String key, String value){
        // Adding the same key again replaces the earlier value in the JsonObject.
        mRequestObj.addProperty(key, value);
        return this;
    }

    @Override
    protected T doInBackground(Void... params) {
        try
        {
            // With no network the error box is wrapped in a Runnable and published, so
            // onProgressUpdate shows it instead of this method.
            if (!NetUtils.checkNetworkIsAvailable(mContext)) {
                publishProgress(new Runnable() {
                    @Override
                    public void run() {
                        MessageUtils.showErrorMessageBox(mContext
                                , mContext.getString(R.string.info_NoConnect)
                                , mContext.getString(R.string.info_NoConnectTip), false);
                    }
                });
                return null;
            }
            // Posts the request parameters plus the login identity fields to getRequestUrl and
            // parses the reply as ResponseObj.
            ResponseObj responseObj = NetUtils.postWithObjByJson(getRequestUrl(), new RequestParams(mRequestObj), ResponseObj.class, false);
            if (responseObj == null) {
                publishProgress(new Runnable() {
                    @Override
                    public void run() {
                        MessageUtils.showErrorMessageBox(mContext, null, mContext.getString(R.string.label_Net_error_info_message), false);
                    }
                });
                return null;
            } else if (responseObj.ResultCode >= 100 || responseObj.ResultCode != 0) {
                publishProgress(new Runnable() {
                    @Override
                    public void run() {
                        MessageUtils.showOkMessageBox(mContext, "信息",responseObj.Message);
                    }
                });
                return null;
            } else if (responseObj.Data == null ) {
                // A success code with no Data ends in a toast and a null result, so only the
                // dialog is dismissed.
                ToastEx.makeTextAndShowLong("获取到的数据为空!");
                return null;
            } else {
                //重新序列化，转换为typeToken要求的格式
                Map<String, Object> newData = new HashMap<>();
                // Each Data value is itself a JSON string. Parsing it to Object before serializing
                // again turns {"Items":"[1,2]"} into {"Items":[1,2]}, so the whole map can be read
                // as T.
                for (Map.Entry<String, String> entry : responseObj.Data.entrySet()) {
                    newData.put(entry.getKey(), JsonUtils.fromJson(entry.getValue(), Object.class));
                }
                String json = JsonUtils.toJson(newData);
                // T is resolved from this instance's class declaration; if it cannot be resolved,
                // the task ends as a failure and no message is shown.
                Class<T> type = ReflectUtils.getActualParameterizedType(this, 0);
                if (type == null)
                    return null;
                return JsonUtils.fromJson(json, type);
            }
        }
        catch (final Exception e) {
            // handleAllKnownException returns true when it recognises the exception, and its
            // handler shows a short toast. Other exceptions fall through to a box with the action,
            // the message and toString.
            if(!NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
                @Override
                public void onHandledKnownNetworkException(Exception ex, CharSequence simpleMsgForUser, CharSequence fullMsg) {
                    ToastEx.makeTextAndShowLong(simpleMsgForUser);
                }
            }, e)) {
                publishProgress(new Runnable() {
                    @Override
                    public void run() {
                        MessageUtils.showErrorMessageBox(mContext, "请求数据时发生未知异常"
                                , String.format("ErrorAction:%s\nErrorMessage:%s\nErrorDetail:%s", mUrlAction, e.getMessage(), e.toString()), false);
                    }
                });
            }
        }
        return null;
    }

    /**
     * Request body: the parameterized constructor never sets Locale or Token, so they stay null
     * unless assigned directly.
     */
    public static class RequestParams{
        public String DomainID;
        public String AccountID;
        public String PersonID;
        public JsonObject Parameters;
        public String Locale;
        public String Token;

        public RequestParams() {
        }

        /**
         * Identity fields are copied from the current login entity at construction, so a login
         * entity must already exist.
         */
        public RequestParams(JsonObject parameters) {
            DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
            AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
            PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
            this.Parameters = parameters;
        }
    }

    /**
     * Shape of the reply: ResultCode 0 means success, and Data maps keys to JSON-encoded strings.
     */
    public static class ResponseObj{
        public int ResultCode;
        public String Message;
        public Map<String, String> Data;
    }

    /**
     * 获取请求ProgressDialog
     * @return 可以自行设置，它已经show过了
     */
    public ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }

    /**
     * 获取请求json体
     * @return json字符串
     */
    public String getRequestContext(){
        return JsonUtils.toJson(mRequestObj);
    }
    /**
     * 获取请求Url
     * @return 通过接口URL框架查询得到的url
     */
    public String getRequestUrl()
    {
        // An empty or whitespace-only mApiUrl falls back to the login entity's API URL and is
        // cached there, so for base B with action X the result is "B?type=Product&action=X".
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mApiUrl)) {
            mApiUrl = VSfaApplication.getInstance().getLoginEntity().getApiUrl();
        }
        return mApiUrl + String.format(baseHeadType, mUrlAction);
    }

    /**
     * 请求响应完成后回调
     *
     * @param data 异步请求到的数据
     */
    public abstract void onAsyncGetInterfaceSuccessful(@NonNull T data) throws Exception;

    /**
     * Exceptions thrown by onAsyncGetInterfaceSuccessful are logged and shown in an error box, and
     * the dialog is still dismissed.
     */
    @Override
    protected void onPostExecute(T data) {
        if(data == null){
            if (isShowDialog && isNeedSelfDismiss) {
                try {
                    // Dismiss failures are printed and ignored so that they do not replace the
                    // outcome of the task.
                    mProgressDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return;
        }
        try {
            onAsyncGetInterfaceSuccessful(data);
        } catch (Exception ex) {
            LogEx.e("AsyncGetInterface", ex);
            MessageUtils.showErrorMessageBox(mContext, ex.getMessage(), ex.toString(), false);
        } finally {
            // The finally block dismisses the dialog even when the success callback throws.
            if (isShowDialog && isNeedSelfDismiss) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
        if(isShowDialog) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle(null);
            mProgressDialog.setMessage(mDialogMessage);
            // The dialog is not cancelable, so the user cannot close it while the request runs.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(null);
            mProgressDialog.show();
        }
        super.onPreExecute();
    }
    @Override
    protected void onProgressUpdate(Runnable... values) {
        // Runs the published Runnables in order; these are the error boxes queued by
        // doInBackground.
        if(values != null && values.length != 0){
            for (Runnable value: values) {
                value.run();
            }
        }
    }

    /**
     * 设置请求完成后是否自动关闭请求进度框
     * @param isNeedSelfDismiss true表示自动关闭，默认true
     * @return 本身
     */
    public AsyncGetInterface3<T> setIsNeedSelfDismiss(boolean isNeedSelfDismiss) {
        // The setters return this for chaining. The dialog flags are read in onPreExecute and
        // onPostExecute, so set them before execution.
        this.isNeedSelfDismiss = isNeedSelfDismiss;
        return this;
    }

    /**
     * 设置是否需要ProgressDialog，默认true
     * @param showDialog true显示进度框
     * @return 本身
     */
    public AsyncGetInterface3<T> setIsShowDialog(boolean showDialog) {
        isShowDialog = showDialog;
        return this;
    }

    /**
     * 自定义新的url值地址
     * @param apiUrl 接口web地址
     * @return 本身
     */
    public AsyncGetInterface3<T> setApiUrl(String apiUrl) {
        // An empty or whitespace-only value is replaced by the login URL in getRequestUrl.
        mApiUrl = apiUrl;
        return this;
    }

    /**
     * 设置显示的进度信息
     * @param dialogMessage 进度信息
     * @return 本身
     */
    public AsyncGetInterface3<T> setDialogMessage(String dialogMessage) {
        mDialogMessage = dialogMessage;
        return this;
    }
}
