/*
 * Sends a named action to the web API as a JSON POST and turns the reply into a typed entity,
 * either synchronously on a worker thread or through a background task that reports to main-thread
 * listeners. A Builder collects the action name, request parameters, optional API URL and
 * listeners. request() fills in domain IDs, builds the URL, posts, parses and validates the reply,
 * and converts failures into KnownException with a readable message. The requestAsync variants run
 * request() in a ParallelAsyncTask, optionally behind a progress dialog, and route the result or
 * exception to the success or error listener. Configure the Builder fully before requesting,
 * because request() reads its fields at call time.
 */
package net.fentalio.vsfa.v001v.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.WebApiManager;

import org.json.JSONObject;

public abstract class AsyncGetInterface4 {

    public interface  OnRequestSuccessListener<T>
    {
        @MainThread
        void onRequestSuccess(@NonNull T result);
    }
    /**
     * 简化处理，不需要在中间处理特殊逻辑，不需要对Entity的其他字段
     */
    public static abstract class OnRequestSuccessListenerEx<T extends AsyncBaseEntity<X>, X> implements OnRequestSuccessListener<T>
    {
        @Override
        public final void onRequestSuccess(@NonNull T result) {
            // Data is passed as non-null because request() throws before success when Data is
            // null, so listeners reached through it never get a null Data.
            onRequestSuccessEx(result, result.Data);
        }

        public abstract void onRequestSuccessEx(@NonNull T result, @NonNull X data);
    }

    public interface  OnRequestErrorListener
    {
        @MainThread
        void onRequestError(@NonNull Exception exception);
    }

    /**
     * 在正常调用接口成功，并解析成数据entity之后，执行后续的操作，可在此处做特殊逻辑
     */
    public  interface  OnRequestSuccessBeforePostExecuteListener<T>
    {
        @WorkerThread
        void onRequestSuccessBeforePostExecute(@NonNull T result) throws Exception;
    }

    /**
     * 在真正调用接口前调用，可在此处做一些特殊处理
     */
    public  interface  OnBeforeRequestOnlineListener
    {
        @WorkerThread
        void onBeforeRequestOnline(AsyncGetInterface4Api.Builder<?> requestBuilder, AsyncGetInterface.RequestBaseParams requestParams);
    }

    /**
     * Unchecked so it can be thrown from the anonymous network handler in request(). request()
     * rethrows it unchanged, so its message reaches the caller as it is.
     */
    public static class KnownException extends RuntimeException{
        public KnownException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static class AsyncGetInterface4Api {
        public static class RequestParams extends AsyncGetInterface.RequestBaseParams{
            public JsonObject Parameters;
            public RequestParams(JsonObject parameters) {
                Parameters = parameters;
            }

            public RequestParams(JSONObject parameters) {
                // Converts org.json input to a Gson object so that addRequestParams and
                // serialization work on one type.
                Parameters = JsonUtils.convertJSONObject2JsonObject(parameters);
            }


            /**
             * Leaves Parameters null. addRequestParams creates it on first use, and the waiting
             * dialog treats null as no parameters.
             */
            public RequestParams(){

            }
        }

        public static class Builder<T extends AsyncBaseEntity> {
            private String mActionName;
            /**
             * Starts as an empty RequestParams so addRequestParams works without setRequestParams.
             * setRequestParams may replace it with any RequestBaseParams subtype or with null.
             */
            private AsyncGetInterface.RequestBaseParams mRequestObj = new RequestParams();
            private OnRequestSuccessListener<T> mOnRequestSuccessListener;
            private OnRequestSuccessBeforePostExecuteListener<T> mOnRequestSuccessBeforePostExecuteListener;
            private OnRequestErrorListener mOnRequestErrorListener;
            private OnBeforeRequestOnlineListener mOnBeforeRequestOnlineListener;
            private String mApiUrl;

            public Builder<T> addRequestParams(@NonNull String propertyName, @Nullable Object value) {
                // Parameters are added only when the request object is a RequestParams; for other
                // subtypes or null the call does nothing. A later setRequestParams discards what
                // was added here, and Gson's add replaces an existing member of the same name.
                if(mRequestObj instanceof RequestParams) {
                    RequestParams requestParams = (RequestParams)mRequestObj;
                    if (requestParams.Parameters == null) {
                        requestParams.Parameters = new JsonObject();
                    }
                    requestParams.Parameters.add(propertyName, JsonUtils.convertObject2JsonElement(value));
                }
                return this;
            }

            public String getActionName() {
                return mActionName;
            }

            public Builder<T> setActionName(String actionName) {
                mActionName = actionName;
                return this;
            }

            public String getRequestUrl(){
                // The resolved URL is cached in mApiUrl, so the login entity is read only on the
                // first call and later calls reuse that URL.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mApiUrl)){//如果是未指定api则直接取当前登录用户的接口url
                    mApiUrl = VSfaConfig.getLastLoginEntity().getApiUrl();
                    if(VSfaConfig.getLastLoginEntity().isEnabledDualServerMode() && WebApiManager.isTheApiActionNameInTheVsfaList(getActionName())) {
                        //双域名模式需要访问第二风格的域名的格式
                        mApiUrl = VSfaConfig.getLastLoginEntity().getApiUrl2();
                    }
                }
                // For example, a base URL with action "GetOrderList" gives base +
                // "?type=Product&action=GetOrderList"; the action name is inserted as it is.
                return mApiUrl + String.format("?type=Product&action=%s", mActionName);
            }

            @WorkerThread
            public @Nullable
            <E extends T> E request(Class<E> asyncEntityClass) throws Exception {
                // The counters start at zero, and logAfterTimeMillis stays 0 on every failure
                // path, so the finally log prints valid numbers however far the request got.
                int logSendWordCount = 0;
                int logReceivedWordCount = 0;
                long  logStartTotalTimeMillis = SystemClock.elapsedRealtime();
                long  logStartBeforeTimeMillis = 0;
                long logNetTimeMillis = 0;
                long logAfterTimeMillis = 0;
                String responseString = null;
                try {
                    long   logStartNetTimeMillis;
                    if(!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance())){
                        throw new KnownException(TextUtils.getString(R.string.info_NoConnect));
                    }
                    // Dual-server mode sends the request under the second domain and keeps the
                    // primary domain as OtherDomainID. Because this runs at request time, it
                    // overrides a DomainID set earlier by setIsSlaveDomain.
                    if(VSfaConfig.getLastLoginEntity() != null && VSfaConfig.getLastLoginEntity().isEnabledDualServerMode() && WebApiManager.isTheApiActionNameInTheVsfaList(getActionName())) {
                        //双域名模式需要访问第二风格的域名的格式,需要把第二域名用户塞进去
                        mRequestObj.DomainID = VSfaConfig.getLastLoginEntity().getDomainID2();
                        mRequestObj.OtherDomainID = VSfaConfig.getLastLoginEntity().getDomainID();
                    }
                    if(mOnBeforeRequestOnlineListener != null) {
                        mOnBeforeRequestOnlineListener.onBeforeRequestOnline(Builder.this, mRequestObj);
                    }
                    String requestUrl = getRequestUrl();
                    final String requestJson = JsonUtils.toJson(mRequestObj);
                    logSendWordCount = requestJson.length();
                    logStartBeforeTimeMillis = SystemClock.elapsedRealtime() - logStartTotalTimeMillis;
                    long logStartAfterTimeMillis;
                    AsyncBaseEntity entity = null;
                    logStartNetTimeMillis = SystemClock.elapsedRealtime();
                    responseString = NetUtils.postWithString(requestUrl, requestJson, false);
                    logNetTimeMillis = SystemClock.elapsedRealtime() - logStartNetTimeMillis;
                    logStartAfterTimeMillis = SystemClock.elapsedRealtime();
                    // -1 marks a null response in the timing log.
                    logReceivedWordCount = responseString == null ? -1 : responseString.length();

                    try {
                        entity = JsonUtils.fromJson(responseString, asyncEntityClass);
                    } catch (Exception parseError) {
                        // Only Gson syntax and state errors are softened here; any other parse
                        // exception is rethrown to the outer catch.
                        if (parseError instanceof JsonSyntaxException
                                || parseError instanceof java.lang.IllegalStateException
                                ) {
                            //空Data的返回按空对象处理，其余解析失败的按无结果处理
                            if ("{\"ResultCode\":0,\"Message\":\"OK\",\"Data\":\"\"}".equals(responseString) || "{\"ResultCode\":0,\"Message\":\"OK\",\"Data\":null}".equals(responseString)) {
                                entity = JsonUtils.fromJson("{\"ResultCode\":0,\"Message\":\"OK\",\"Data\":{}}", asyncEntityClass);
                            }
                        } else {
                            throw parseError;
                        }
                    }

                    if (entity != null) {
                        // Keeps the raw reply on the returned entity.
                        entity.OriginalResponseString = responseString;
                        // A server-side error surfaces with the server's Message as the exception
                        // text.
                        if (entity.isResultHadError()) {
                            writeLogWhenHadException(responseString);
                            throw new KnownException(entity.Message);
                        } else if (entity.Data == null) {
                            writeLogWhenHadException(responseString);
                            throw new KnownException("接口返回的Data字段==null!");
                        } else {
                            if(mOnRequestSuccessBeforePostExecuteListener != null) {
                                mOnRequestSuccessBeforePostExecuteListener.onRequestSuccessBeforePostExecute((T) entity);
                            }
                            logAfterTimeMillis = SystemClock.elapsedRealtime() - logStartAfterTimeMillis;
                            return (E) entity;
                        }
                    } else {
                        writeLogWhenHadException(responseString);
                        throw new KnownException(TextUtils.getString(net.fentalio.vsfa.R.string.label_Net_error_info_message));
                    }

                } catch (KnownException e) {
                    // Messages that are already prepared pass through without being wrapped again.
                    throw e;
                } catch (Exception e2) {
                    // For a known network failure, handleAllKnownException invokes the handler,
                    // which turns it into a KnownException and throws out of this call. Otherwise
                    // the request and response are logged and a message naming the action and the
                    // cause is thrown.
                    if(!NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
                        @Override
                        public void onHandledKnownNetworkException(Exception exception, CharSequence message, CharSequence detail) {
                            throw new KnownException(String.valueOf(message));
                        }
                    },e2)) {
                        writeLogWhenHadException(responseString);
                        throw new KnownException(String.format("处理接口数据时发生未知异常\n\n接口名称:%s\n\n异常信息:%s", getActionName(), e2.getMessage()));
                    }
                    // Reached only if handleAllKnownException reports the exception as handled
                    // without the handler having thrown.
                    throw new RuntimeException("理论上不会抛出此异常");
                } finally {
                    // Runs on both success and failure. The total is the sum of the three measured
                    // phases, so it does not include time spent in the catch blocks.
                    LogEx.i("网络请求监测", "总耗时=",  logStartBeforeTimeMillis+ logNetTimeMillis+ logAfterTimeMillis, "前耗时=", logStartBeforeTimeMillis, "网络耗时=", logNetTimeMillis, "后耗时=", logAfterTimeMillis, "发送字符=", logSendWordCount, "接收字符=", logReceivedWordCount, mActionName);
                }
            }

            public void requestAsync(Class<? extends T> tClass) {
                requestAsyncWithDialog(null, tClass, false, null);
            }

            public void requestAsyncWithDialog(Context context, Class<? extends T> tClass) {
                requestAsyncWithDialog(context, tClass, true, null);
            }

            public void requestAsyncWithDialog(Context context, Class<? extends T> tClass, String customWaitingDialogMessage) {
                requestAsyncWithDialog(context, tClass, true, customWaitingDialogMessage);
            }

            private void requestAsyncWithDialog(final Context context, final Class<? extends T> tClass, boolean isNeedShowDialog, final String customWaitingDialogMessage) {
                // A dialog needs a context, so a null context disables it even when a dialog was
                // requested.
                final boolean finalIsNeedShowDialog = context != null && isNeedShowDialog;
                new ParallelAsyncTask<Void, Void, Exception>() {
                    private ProgressDialog mProgressDialog;
                    // Written in doInBackground and read in onPostExecute; it stays null when
                    // request() throws.
                    private T result;

                    @Override
                    @WorkerThread
                    protected Exception doInBackground(Void[] params) {
                        // All exceptions, KnownException included, are returned instead of thrown
                        // so onPostExecute can report them on the main thread.
                        try {
                            result = request(tClass);
                            return null;
                        } catch (Exception e) {
                            return e;
                        }
                    }

                    private CharSequence getWaitingDialogMessage() {
                        // The checks run in order. No parameters, or an action name containing
                        // get, list or detail, gives the requesting text. "GetSaveInfo" therefore
                        // matches get first, while "SaveOrder" with parameters gives the saving
                        // text.
                        if (customWaitingDialogMessage != null) {
                            return customWaitingDialogMessage;
                        } else if ((mRequestObj instanceof RequestParams && (((RequestParams)mRequestObj).Parameters == null || ((RequestParams)mRequestObj).Parameters.size() == 0))
                                || TextUtils.containsIgnoreCase(mActionName, "get")
                                || TextUtils.containsIgnoreCase(mActionName, "list")
                                || TextUtils.containsIgnoreCase(mActionName, "detail")) {
                            return "请求中……";
                        } else if (TextUtils.containsIgnoreCase(mActionName, "save")) {
                            return "保存中……";
                        } else {
                            return "操作中……";
                        }
                    }

                    @Override
                    @MainThread
                    protected void onPostExecute(Exception exception) {
                        try {
                            // The exception is always logged and is reported when an error
                            // listener is set; success is skipped.
                            if (exception != null) {
                                LogEx.w(getActionName(), exception);
                                if (mOnRequestErrorListener != null) {
                                    mOnRequestErrorListener.onRequestError(exception);
                                }
                                return;
                            }

                            // An exception from the success listener is caught below and handed to
                            // the error listener, so a single request can notify both listeners.
                            if (result != null && mOnRequestSuccessListener != null) {
                                mOnRequestSuccessListener.onRequestSuccess(result);
                            }
                        } catch (Exception e) {
                            LogEx.e(getActionName(), e);
                            if (mOnRequestErrorListener != null) {
                                mOnRequestErrorListener.onRequestError(e);
                            }
                        } finally {
                            // mProgressDialog stays null when onPreExecute skipped the dialog for
                            // a finishing or destroyed activity.
                            if (finalIsNeedShowDialog && mProgressDialog != null) {
                                try {
                                    mProgressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    @MainThread
                    protected void onPreExecute() {
                        if (context == null || !finalIsNeedShowDialog) {
                            return;
                        }
                        // Contexts that are not an Activity skip these lifecycle checks and always
                        // get a dialog.
                        if(context instanceof Activity) {
                        if (((Activity) context).isFinishing()) {
                            LogEx.w(AsyncGetInterface4.class.getSimpleName(), "activity finishing", context.getClass().getSimpleName());
                            return;
                        }
                        // isDestroyed exists only from API 17 on, so older devices check
                        // isFinishing alone.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((Activity) context).isDestroyed()) {
                            LogEx.w(AsyncGetInterface4.class.getSimpleName(), "activity.Destroyed", context.getClass().getSimpleName());
                            return;
                        }
                        }

                        mProgressDialog = new ProgressDialog(context);
                        mProgressDialog.setTitle(null);
                        mProgressDialog.setMessage(getWaitingDialogMessage());
                        // The dialog cannot be cancelled, so it goes away only through the dismiss
                        // in onPostExecute.
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setOnCancelListener(null);
                        MessageUtils.showDialogSafely(mProgressDialog);
                    }
                }.execute();
            }

            public Builder<T> setApiUrl(@Nullable String apiUrl) {
                mApiUrl = apiUrl;
                return this;
            }

            /**
             * 从域(主从服务器模式)的请求:接口地址、域ID和Token改用从服务器登录后保存的值
             */
            public Builder<T> setIsSlaveDomain(boolean isSlaveDomain) {
                // The values go into the current URL and request object. A later setRequestParams
                // or setApiUrl overrides them, and passing false changes nothing.
                if(isSlaveDomain) {
                    mApiUrl = com.sylatia.datasync.MasterSlaveServerModeManager.getSlaveApiUrl();
                    mRequestObj.DomainID = com.sylatia.datasync.MasterSlaveServerModeManager.getSlaveDomainID();
                    mRequestObj.Token = com.sylatia.datasync.MasterSlaveServerModeManager.getSlaveToken();
                }
                return this;
            }

            public Builder<T> setOnBeforeRequestOnlineListener(OnBeforeRequestOnlineListener onBeforeRequestOnlineListener) {
                mOnBeforeRequestOnlineListener = onBeforeRequestOnlineListener;
                return this;
            }

            public Builder<T> setOnError(@Nullable OnRequestErrorListener onRequestErrorListener) {
                mOnRequestErrorListener = onRequestErrorListener;
                return this;
            }

            public Builder<T> setOnSuccess(@Nullable OnRequestSuccessListener<T> onRequestSuccessListener) {
                mOnRequestSuccessListener = onRequestSuccessListener;
                return this;
            }

            public Builder<T> setRequestParams(@Nullable AsyncGetInterface.RequestBaseParams originalRequestObj) {
                // Replaces the whole request object, including any parameters added earlier and
                // any slave-domain IDs.
                mRequestObj = originalRequestObj;
                return this;
            }

            public Builder<T> setOnSuccessBeforePostExecute(@Nullable OnRequestSuccessBeforePostExecuteListener<T> onRequestSuccessBeforePostExecuteListener) {
                mOnRequestSuccessBeforePostExecuteListener = onRequestSuccessBeforePostExecuteListener;
                return this;
            }

            private void writeLogWhenHadException(String responseString) {
                // Logs the URL, the serialized request and the raw reply under one tag. Calling
                // getRequestUrl here may resolve and cache the URL if it was not set yet.
                String TAG = "NetUtils";
                LogEx.w(TAG,"网络请求异常监测","请求地址=", getRequestUrl());
                LogEx.w(TAG,"网络请求异常监测","请求内容=", JsonUtils.toJson(mRequestObj));
                LogEx.w(TAG,"网络请求异常监测","请求结果=", responseString);
            }
        }
    }
}
