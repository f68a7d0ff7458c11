/*
 * Abstract variant that collects flat string parameters, posts them wrapped in RequestParams, and
 * checks the ResponseObj envelope before handing a typed result to onAsyncGetInterfaceSuccessful.
 * doInBackground stops with null on no network, no response, a nonzero ResultCode or missing Data,
 * queueing any error dialog as a Runnable through publishProgress for onProgressUpdate to run. On
 * success the Data map is reshaped into the subclass's type argument T. onPostExecute calls the
 * subclass only for a non-null result and dismisses the progress dialog in both cases when it owns
 * it.
 */
package net.fentalio.vsfa.v002v.entity;

import android.app.ProgressDialog;
import android.content.Context;
import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;

public abstract class AsyncGetInterface3<T> extends ParallelAsyncTask<Void, Runnable, T>
{
    private final JsonObject mRequestObj = new JsonObject();
    private final Context mContext;
    private final String mUrlAction;
    private static final String baseHeadType = "?type=Product&action=%s";
    private ProgressDialog mProgressDialog;
    private boolean isShowDialog = true;
    /**
     * Read from the application at construction; setDialogMessage must run before execution to
     * change what the dialog shows.
     */
    private String mDialogMessage = VSfaApplication.getInstance().getString(R.string.label_text_IsGettingInfo);
    private boolean isNeedSelfDismiss = true;
    private String mApiUrl;

    public AsyncGetInterface3(Context context, String urlAction)
    {
        mContext = context;
        mUrlAction = urlAction;
    }

    /**
     * Adds one string parameter; a repeated key replaces the earlier value.
     */
    public AsyncGetInterface3 addProperty(String key, String value) {
        mRequestObj.addProperty(key, value);
        return this;
    }

    @Override
    protected T doInBackground(Void... params) {
        try
        {
            // Each early failure returns null, so onPostExecute skips the subclass; the error box
            // is queued as a Runnable for onProgressUpdate instead of being shown directly from
            // the background work.
            if (!NetUtils.checkNetworkIsAvailable(mContext)) {
                publishProgress(new Runnable() {
                    public void run() {
                        MessageUtils.showErrorMessageBox(mContext,
                                mContext.getString(R.string.info_NoConnect),
                                mContext.getString(R.string.info_NoConnectTip), false);
                    }
                });
                return null;
            }
            // Identity fields come from the login entity through the RequestParams(JsonObject)
            // constructor.
            final ResponseObj responseObj = NetUtils.postWithObjByJson(getRequestUrl(),
                    new RequestParams(mRequestObj),
                    ResponseObj.class,false);
            if(responseObj == null)
            {
                publishProgress(new Runnable() {
                    public void run() {
                        MessageUtils.showErrorMessageBox(mContext,
                                null,
                                mContext.getString(R.string.label_Net_error_info_message),false);
                    }
                });
                return null;
            }
            // Any ResultCode other than 0, such as 100 or -1, ends the request with the server's
            // Message shown in an OK box.
            if (responseObj.ResultCode >= 100 || responseObj.ResultCode != 0)
            {
                publishProgress(new Runnable() {
                    public void run() {
                        MessageUtils.showOkMessageBox(mContext,"信息",responseObj.Message);
                    }
                });
                return null;
            }
            // A 0 code with no Data only toasts and returns null.
            if(responseObj.Data == null )
            {
                ToastEx.makeTextAndShowLong("获取到的数据为空!");
                return null;
            }
            // Data arrives as strings; each value goes through JsonUtils.fromJson to an Object,
            // then the whole map is serialized again and read back as T, so a value holding JSON
            // text such as [1,2] ends up nested as an array. The subclass must name a concrete
            // class for T directly; otherwise the cast fails and the exception path runs.
            Map<Object,Object> dataMap = new HashMap<>();
            for(Map.Entry<String,String>entry : responseObj.Data.entrySet())
            {
                dataMap.put(entry.getKey(),JsonUtils.fromJson(entry.getValue(),Object.class));
            }
            // T is taken from the concrete subclass's generic superclass
            return JsonUtils.fromJson(JsonUtils.toJson(dataMap),
                    ((Class<T>)((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]));
        }
        catch (Exception e)
        {
            // Known network exceptions get a toast of errorAction only; anything else queues an
            // error box with the action name, message and exception text.
            if(!NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
                @Override
                public void onHandledKnownNetworkException(Exception e, CharSequence errorAction, CharSequence errorMessage) {
                    ToastEx.makeTextAndShowLong(errorAction);
                }
            }, e))
            {
                publishProgress(
                        new Runnable() {
                            @Override
                            public void run() {
                                MessageUtils.showErrorMessageBox(mContext,
                                        "请求数据时发生未知异常",
                                        String.format("ErrorAction:%s\nErrorMessage:%s\nErrorDetail:%s",
                                                mUrlAction,e.getMessage(),e.toString()),
                                        false);
                            }
                        }
                );
            }

        }
        return null;
    }
    public ProgressDialog getProgressDialog()
    {
        return mProgressDialog;
    }
    public String getRequestContext()
    {
        return JsonUtils.toJson(mRequestObj);
    }
    /**
     * With action X, the URL is the API URL followed by ?type=Product&action=X; the API URL comes
     * from setApiUrl or, when blank, from the login entity, and is then kept.
     */
    public String getRequestUrl()
    {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mApiUrl))
        {
            mApiUrl = VSfaApplication.getInstance().getLoginEntity().getApiUrl();
        }
        return mApiUrl + String.format(baseHeadType,mUrlAction);
    }

    @Override
    protected void onPostExecute(T result)
    {
        // A null result means the failure was already reported in doInBackground, so only the
        // dialog is dismissed.
        if(result == null)
        {
            if(isShowDialog && isNeedSelfDismiss)
            {
                try
                {
                    mProgressDialog.dismiss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            return;
        }
        try {
            // Exceptions from the subclass are logged and shown in an error box; finally dismisses
            // the dialog either way.
            onAsyncGetInterfaceSuccessful(result);
        }catch (Exception e) {
            LogEx.e("AsyncGetInterface", e);
            MessageUtils.showErrorMessageBox(mContext,e.getMessage(),e.toString(),false);
        }finally {
            if(isShowDialog && isNeedSelfDismiss)
            {
                try
                {
                    mProgressDialog.dismiss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPreExecute()
    {
        // isShowDialog must be set before execution; with isNeedSelfDismiss false the caller
        // closes the dialog via getProgressDialog.
        if(isShowDialog)
        {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle(null);
            mProgressDialog.setMessage(mDialogMessage);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(null);
            mProgressDialog.show();
        }
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Runnable... values)
    {
        // Runs each queued Runnable in order; an empty call does nothing.
        if(values == null || values.length == 0)
        {
            return;
        }
        for(Runnable action : values)
        {
            action.run();
        }
    }

    /**
     * Called with the typed, non-null result; an exception it throws is shown in an error box, not
     * propagated.
     */
    public abstract void onAsyncGetInterfaceSuccessful(@NonNull T result) throws Exception;

    public AsyncGetInterface3<T> setApiUrl(String apiUrl)
    {
        mApiUrl = apiUrl;
        return this;
    }
    public AsyncGetInterface3<T> setDialogMessage(String dialogMessage)
    {
        mDialogMessage = dialogMessage;
        return this;
    }
    public AsyncGetInterface3<T> setIsNeedSelfDismiss(boolean value)
    {
        isNeedSelfDismiss = value;
        return this;
    }
    public AsyncGetInterface3<T> setIsShowDialog(boolean value)
    {
        isShowDialog = value;
        return this;
    }

    public static class RequestParams {
        public String DomainID;
        public String AccountID;
        public String PersonID;
        public String Token;
        public String Locale;

        public JsonObject Parameters;
        /**
         * Leaves the identity fields null; only the JsonObject constructor fills them from the
         * login entity.
         */
        public RequestParams(){
            super();
        }

        public RequestParams(JsonObject parameters){
            super();
            DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
            AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
            PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
            Parameters = parameters;
        }
    }

    /**
     * Response envelope: ResultCode 0 means success, and Data maps keys to JSON text that
     * doInBackground reshapes into T.
     */
    public static class ResponseObj {
        public int ResultCode ;
        public String Message ;
        public Map<String,String> Data ;
    }
}
