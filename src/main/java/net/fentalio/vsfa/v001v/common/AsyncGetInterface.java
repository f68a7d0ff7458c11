/*
 * Runs one POST request to the web API as a background task and hands the parsed response to a
 * listener. The constructor fixes the action name and the request body object, and builder-style
 * setters adjust parameters, URL, domain and dialog before execute. onPreExecute shows an optional
 * progress dialog. doInBackground checks connectivity, takes domain IDs and the URL from the last
 * login, serialises the body to JSON, posts it and parses the reply. onPostExecute logs failures,
 * calls the listener and dismisses the dialog. Every failure path hands null to the listener.
 */
package net.fentalio.vsfa.v001v.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.WebApiManager;
import net.fentalio.vsfa.v010v.login.LoginEntity;

public class AsyncGetInterface<T extends AsyncBaseEntity> extends ParallelAsyncTask<Void, Void, T> implements NetUtils.OnHandledKnownNetworkExceptionHanlder
{
    /**
     * Appended to the base URL: base + "?type=Product&action=GetList" for the action GetList.
     */
    private static final String baseHeadType = "?type=Product&action=%s";

    private final Context mContext;
    private final String mUrlAction;
    /**
     * Both flags are read in onPreExecute and onPostExecute, so their setters must run before
     * execute.
     */
    private boolean isShowDialog = true;
    private boolean isNeedSelfDismiss = true;

    private final RequestBaseParams mRequestObj;
    private final Class<T> mResultClass;
    private final OnAsyncGetInterfaceCompletedListener<T> mListener;
    private ProgressDialog mProgressDialog;
    private String mDialogMessage;
    /**
     * Cache for the base URL. It is filled lazily by getRequestUrl or set by setApiUrl or
     * setIsSlaveDomain, then reused for every later call.
     */
    private String mApiUrl = null;

    public AsyncGetInterface(Context context, String urlAction,RequestBaseParams requestObject,
                             OnAsyncGetInterfaceCompletedListener<T> listener, Class<T> resultClass)
    {
        super();
        mContext = context;
        mUrlAction = urlAction;
        mRequestObj = requestObject;
        mListener = listener;
        mResultClass = resultClass;
    }

    public AsyncGetInterface(Context context, String urlAction,JsonObject requestPara,OnAsyncGetInterfaceCompletedListener<T> listener, Class<T> resultClass)
    {
        this(context,urlAction,new RequestWithJsonObjectParams(requestPara),listener,resultClass);
    }

    public AsyncGetInterface(Context context, String urlAction,OnAsyncGetInterfaceCompletedListener<T> listener, Class<T> resultClass)
    {
        this(context,urlAction,new RequestWithJsonObjectParams(),listener,resultClass);
    }

    //支持String,JsonElement,Number,Character,Boolean类型及null
    public AsyncGetInterface<T> addRequestParams(@NonNull String key, @Nullable Object value){
        // Only bodies built as RequestWithJsonObjectParams carry a Parameters object, so an
        // instance built with any other RequestBaseParams makes this method throw.
        if(!(mRequestObj instanceof RequestWithJsonObjectParams))
            throw new RuntimeException("构造函数调用有误!需使用新版本构造函数方可使用addRequestParams函数!");
        RequestWithJsonObjectParams r = ((RequestWithJsonObjectParams)mRequestObj);
        // Parameters is null when the JsonObject constructor received null, so it is created on
        // first use.
        if(r.Parameters==null)
            r.Parameters = new JsonObject();
        if(value==null){
            r.Parameters.add(key,JsonNull.INSTANCE);
        }else if(value instanceof String){
            r.Parameters.addProperty(key,(String)value);
        }else if(value instanceof JsonElement){
            r.Parameters.add(key,(JsonElement)value);
        }else if(value instanceof Character){
            r.Parameters.addProperty(key,(Character)value);
        }else if(value instanceof Number){
            r.Parameters.addProperty(key,(Number)value);
        }else if(value instanceof Boolean){
            r.Parameters.addProperty(key,(Boolean)value);
        }else {
            // Any other type, such as a Date or a list, throws instead of being converted.
            throw new RuntimeException("addRequestParams 不支持此 Value 类型"+value.getClass().toString());
        }
        return this;
    }

    @Override
    protected T doInBackground(Void... params)
    {
        String requestJson = null;
        String responseString = null;
        long preTime = 0l;//前耗时
        long netTime = 0l;//网络耗时
        long postTime = 0l;//后耗时
        long startTime = SystemClock.elapsedRealtime();
        int wordCount_sv = 0;//发送字符数
        int wordCount_rv = 0;//接收字符数, -1表示为null
        try
        {
            // Without a network the request is not attempted. The timing fields stay 0, so the
            // finally log shows zeros.
            if(!NetUtils.checkNetworkIsAvailable(mContext)){
                LogEx.w(getClass().getSimpleName(),"检测到没有可用的网络连接 为了规避网络异常 主动停止");
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
                return null;
            }
            // In dual-server mode, actions in the VSFA list send the second domain ID as DomainID
            // and the primary one as OtherDomainID. This runs after any setIsSlaveDomain call and
            // overwrites the DomainID that call set.
            if(VSfaConfig.getLastLoginEntity() != null && VSfaConfig.getLastLoginEntity().isEnabledDualServerMode() && WebApiManager.isTheApiActionNameInTheVsfaList(this.mUrlAction)) {
                mRequestObj.DomainID = VSfaConfig.getLastLoginEntity().getDomainID2();
                mRequestObj.OtherDomainID = VSfaConfig.getLastLoginEntity().getDomainID();
            }
            String requestUrl = getRequestUrl();
            requestJson = JsonUtils.toJson(mRequestObj);
            wordCount_sv = requestJson.length();
            // preTime covers the connectivity check, URL building and serialisation; netTime
            // covers only the post.
            preTime = SystemClock.elapsedRealtime() - startTime;
            long netStartTime = SystemClock.elapsedRealtime();
            responseString = NetUtils.postWithString(requestUrl, requestJson, false);
            netTime = SystemClock.elapsedRealtime() - netStartTime;
            long netEndTime = SystemClock.elapsedRealtime();
            // The value -1 lets the log tell a null response apart from an empty one.
            wordCount_rv = (responseString == null) ? -1 : responseString.length();
            T result = JsonUtils.fromJson(responseString, mResultClass);
            // A null parse result shows the generic network error and yields null.
            if(result==null){
                onHandledKnownNetworkException(null,TextUtils.getString(net.fentalio.vsfa.R.string.label_Net_error_info_message),null);
                return null;
            }else{
                // The raw text is kept on the transient field, so listeners can read it without it
                // being serialised again.
                result.OriginalResponseString = responseString;
            }
            // postTime covers only parsing and attaching the raw text, and it stays 0 on the
            // early-null paths.
            postTime = SystemClock.elapsedRealtime() - netEndTime;
            return result;
        }
        catch (Exception ex)
        {
            // When NetUtils.handleAllKnownException returns true, nothing more is reported here.
            // Otherwise the message is toasted as an unknown error.
            if (!NetUtils.handleAllKnownException(AsyncGetInterface.this, ex))
            {
                onHandledKnownNetworkException(ex, "未知异常" + ex.getMessage(), "");
            }
            return null;
        }
        finally{
            // This runs on every path, including the early returns, so each request logs its
            // timings and character counts with the action name.
            LogEx.i("网络请求监测", "总耗时=", preTime + netTime + postTime, "前耗时=", preTime, "网络耗时=", netTime, "后耗时=", postTime, "发送字符=", wordCount_sv, "接收字符=", wordCount_rv, this.mUrlAction);
        }
    }

    //用于修改对话框属性 详情见 onPreExecute()
    public ProgressDialog getProgressDialog(){
        return this.mProgressDialog;
    }

    public String getRequestContext(){
        return JsonUtils.toJson(mRequestObj);
    }

    public String getRequestUrl()
    {
        // The URL is computed only while the cache is empty or blank, so a URL from setApiUrl or
        // setIsSlaveDomain takes precedence and later calls reuse the first choice. This branch
        // reads the last login entity directly.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(this.mApiUrl)){
            //启用双服务器模式且接口属于VSFA列表时使用第二服务器地址
            this.mApiUrl = VSfaConfig.getLastLoginEntity().getApiUrl();
            if(VSfaConfig.getLastLoginEntity().isEnabledDualServerMode() && WebApiManager.isTheApiActionNameInTheVsfaList(this.mUrlAction)) {
                this.mApiUrl = VSfaConfig.getLastLoginEntity().getApiUrl2();
            }
        }
        return this.mApiUrl+String.format(baseHeadType, this.mUrlAction);
    }

    @Override
    public void onHandledKnownNetworkException(Exception ex, CharSequence errMsg, CharSequence errTitle)
    {
        // Known network errors are only toasted; the exception and title arguments are not used.
        ToastEx.makeTextAndShowLong(errMsg);
    }

    @Override
    protected void onPostExecute(T result)
    {
        try
        {
            // A failed or missing result logs the URL, body and result for diagnosis. A logging
            // error is caught, so the listener still runs.
            if(result == null || result.isResultHadError()){
                try {
                    LogEx.d("网络请求异常监测", "请求地址=", getRequestUrl());
                    LogEx.d("网络请求异常监测", "请求内容=", getRequestContext());
                    LogEx.d("网络请求异常监测", "请求结果=", JsonUtils.toJson(result));
                } catch (Exception ex) {
                    LogEx.e("AsyncGetInterface", ex);
                }
            }
            // Listener exceptions are caught and logged, so they never skip the dialog dismissal
            // in finally.
            if (mListener != null)
                mListener.onAsyncGetInterfaceCompleted(result);
        }
        catch (Exception ex)
        {
            LogEx.e("AsyncGetInterface",ex);
        }
        finally
        {
            // With isNeedSelfDismiss false the dialog stays open, and the caller must dismiss it
            // through getProgressDialog.
            if (isShowDialog && isNeedSelfDismiss) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute()
    {
        if (isShowDialog){
            // The dialog text falls back to the application's loading string when setDialogMessage
            // was not called. The dialog is not cancelable, so it stays until dismissed.
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle(null);
            //支持自定义加载文字
            mProgressDialog.setMessage(mDialogMessage==null?VSfaApplication.getInstance().getString(net.fentalio.vsfa.R.string.label_text_IsGettingInfo):mDialogMessage);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(null);
            mProgressDialog.show();
        }
        super.onPreExecute();
    }

    //自定义请求地址, 参数为null或空时仍使用登录信息中的地址
    public AsyncGetInterface<T> setApiUrl(String apiUrl){
        this.mApiUrl = apiUrl;
        return this;
    }

    /**
     * 从域(主从服务器模式)的请求:接口地址、域ID和Token改用从服务器登录后保存的值
     */
    public AsyncGetInterface<T> setIsSlaveDomain(boolean isSlaveDomain){
        if(isSlaveDomain) {
            // Slave mode replaces the URL, domain ID and token with values from
            // MasterSlaveServerModeManager. Passing false changes nothing and does not undo an
            // earlier true.
            this.mApiUrl = com.sylatia.datasync.MasterSlaveServerModeManager.getSlaveApiUrl();
            mRequestObj.DomainID = com.sylatia.datasync.MasterSlaveServerModeManager.getSlaveDomainID();
            mRequestObj.Token = com.sylatia.datasync.MasterSlaveServerModeManager.getSlaveToken();
        }
        return this;
    }

    //用于修改加载对话框中的文字
    public AsyncGetInterface<T> setDialogMessage(String text){
        this.mDialogMessage = text;
        return this;
    }

    public AsyncGetInterface<T> setIsNeedSelfDismiss(boolean isNeedSelfDismiss)
    {
        this.isNeedSelfDismiss = isNeedSelfDismiss;
        return this;
    }

    public AsyncGetInterface<T> setIsShowDialog(boolean isShowDialog)
    {
        this.isShowDialog = isShowDialog;
        return this;
    }

    /**
     * Each instance takes its login values when it is constructed.
     */
    public static class RequestBaseParams
    {
        public String DomainID;
        public String OtherDomainID;
        public String PersonID;
        public String AccountID;
        public String Token;
        public String Locale;

        public RequestBaseParams(){
            LoginEntity loginFlowEntity = VSfaConfig.getLastLoginEntity();
            // Without a login the three IDs get fixed constant values and Token stays null;
            // OtherDomainID and Locale are not set here.
            if(loginFlowEntity==null)
            {
                this.DomainID = "00000000-0000-0000-0000-000000000000";
                this.AccountID = "00000000-0000-0000-0000-000000000000";
                this.PersonID = "00000000-0000-0000-0000-000000000000";
            }else {
                this.DomainID = loginFlowEntity.getDomainID();
                this.AccountID = loginFlowEntity.getAccountID();
                this.PersonID = loginFlowEntity.getPersonID();
                this.Token = loginFlowEntity.getToken();
            }
        }
    }

    //参数以JsonObject形式提交
    public static class RequestWithJsonObjectParams extends RequestBaseParams{
        public JsonObject Parameters;

        public RequestWithJsonObjectParams(JsonObject parameters){
            this.Parameters = parameters;
        }

        public RequestWithJsonObjectParams(){
        }
    }

    //同RequestWithJsonObjectParams：参数以JsonObject形式提交
    public static class RequestParams extends RequestWithJsonObjectParams{
        public RequestParams(){
        }
    }

    public interface OnAsyncGetInterfaceCompletedListener<T> {
        /**
         * Receives null on every failure path; anything it throws is caught and logged in
         * onPostExecute.
         */
        void onAsyncGetInterfaceCompleted(@Nullable T entity) throws Exception;
    }
}
