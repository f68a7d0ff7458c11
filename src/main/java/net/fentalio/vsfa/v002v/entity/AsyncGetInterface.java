/*
 * Runs one JSON POST to the server action named at construction and delivers the result, converted
 * to the given class, to a listener. Callers configure it through chained setters and
 * addRequestParams before execution. onPreExecute then optionally shows a non-cancelable progress
 * dialog, doInBackground posts the request object to getRequestUrl, and onPostExecute calls the
 * listener and dismisses the dialog. A failure becomes a toast and a null result, which the
 * listener still receives.
 */
package net.fentalio.vsfa.v002v.entity;

import android.app.ProgressDialog;
import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;

public class AsyncGetInterface<T> extends ParallelAsyncTask<Void, Void, T> implements NetUtils.OnHandledKnownNetworkExceptionHanlder{
    /**
     * Body sent as JSON: either a caller-supplied object from the deprecated constructor, or a
     * RequestParams that addRequestParams fills.
     */
    private final Object mRequestObj;
    private final Class<T> mResultClass;
    private final OnAsyncGetInterfaceCompletedListener<T> mListener;
    private final Context mContext;
    private final String mUrlAction;
    /**
     * Query suffix appended to the API URL; %s receives mUrlAction, so action GetList yields
     * ?type=Product&action=GetList.
     */
    private static final String baseHeadType = "?type=Product&action=%s";
    private ProgressDialog mProgressDialog;
    private boolean isShowDialog = true;
    private String mDialogMessage;
    private boolean isNeedSelfDismiss = true;
    /**
     * Optional override; when blank, getRequestUrl fills it from the login entity on first use and
     * keeps it.
     */
    private String mApiUrl;

    @Deprecated
    public AsyncGetInterface(Context context, String urlAction, Object requestObj, OnAsyncGetInterfaceCompletedListener<T> onAsyncGetInterfaceCompletedListener, Class<T> resultClass)
    {
        mContext = context;
        mUrlAction = urlAction;
        mRequestObj = requestObj;
        mListener = onAsyncGetInterfaceCompletedListener;
        mResultClass = resultClass;
    }

    public AsyncGetInterface(Context context, String urlAction, OnAsyncGetInterfaceCompletedListener<T> onAsyncGetInterfaceCompletedListener, Class<T> resultClass)
    {
        // Starts with a fresh RequestParams so addRequestParams can be used; its identity fields
        // are read from the login entity at this point.
        this(context, urlAction, new RequestParams(), onAsyncGetInterfaceCompletedListener, resultClass);
    }

    public AsyncGetInterface<T> addRequestParams(@NonNull String fieldName, @Nullable Object value) {
        // Only a RequestParams body has a Parameters object to extend, so an object from the
        // deprecated constructor makes this throw.
        if(!(mRequestObj instanceof RequestParams)) {
            throw new RuntimeException("构造函数调用有误!需使用新版本构造函数方可使用addRequestParams函数!");
        }
        RequestParams requestParams = (RequestParams)mRequestObj;
        if(requestParams.Parameters == null) {
            requestParams.Parameters = new JsonObject();
        }
        // The value's type picks the Gson call: null becomes an explicit JSON null, a JsonElement
        // is nested as is, and strings, characters, numbers and booleans become JSON primitives;
        // other types throw. Repeating a fieldName replaces the earlier value.
        if (value == null) {
            requestParams.Parameters.add(fieldName, JsonNull.INSTANCE);
        } else if (value instanceof String) {
            requestParams.Parameters.addProperty(fieldName, (String) value);
        } else if (value instanceof JsonElement) {
            requestParams.Parameters.add(fieldName, (JsonElement) value);
        } else if (value instanceof Character) {
            requestParams.Parameters.addProperty(fieldName, (Character) value);
        } else if (value instanceof Number) {
            requestParams.Parameters.addProperty(fieldName, (Number) value);
        } else if (value instanceof Boolean) {
            requestParams.Parameters.addProperty(fieldName, (Boolean) value);
        } else {
            throw new RuntimeException("addRequestParams 不支持此 Value 类型" + value.getClass().toString());
        }
        return this;
    }

    @Override
    protected T doInBackground(Void... params) {
        try
        {
            return NetUtils.postWithObjByJson(getRequestUrl(),
                    mRequestObj,
                    mResultClass,false);
        }
        catch (Exception e)
        {
            // Exceptions NetUtils does not recognise still reach the same toast handler, prefixed
            // with the unknown-error text; either way the method returns null.
            if(!NetUtils.handleAllKnownException(AsyncGetInterface.this, e)) {
                onHandledKnownNetworkException(e,"未知异常"+e.getMessage(),"");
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
    public String getRequestUrl()
    {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mApiUrl))
        {
            mApiUrl = VSfaApplication.getInstance().getLoginEntity().getApiUrl();
        }
        return mApiUrl + String.format(baseHeadType,mUrlAction);
    }

    @Override
    public void onHandledKnownNetworkException(Exception e, CharSequence errorAction, CharSequence errorMessage) {
        // Only the errorAction text is shown, as a long toast; errorMessage is ignored.
        ToastEx.makeTextAndShowLong(errorAction);
    }

    @Override
    protected void onPostExecute(T result)
    {
        try {
            // The listener runs even for a null result, so it must handle failure itself; an
            // exception it throws is only logged.
            if(mListener != null) {
                mListener.onAsyncGetInterfaceCompleted(result);
            }
        } catch (Exception e) {
            LogEx.e("AsyncGetInterface", e);
        }finally {
            // Dismissal sits in finally so the dialog closes whether or not the listener threw; a
            // dismiss failure is printed, not rethrown.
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
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute()
    {
        // isShowDialog and mDialogMessage are read here, so their setters must be called before
        // execution; a null message falls back to the application's default string.
        if(isShowDialog)
        {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle(null);
            mProgressDialog.setMessage(mDialogMessage == null ? VSfaApplication.getInstance().getString(R.string.label_text_IsGettingInfo) : mDialogMessage);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(null);
            mProgressDialog.show();
        }
        super.onPreExecute();
    }

    public AsyncGetInterface<T> setApiUrl(String apiUrl)
    {
        mApiUrl = apiUrl;
        return this;
    }
    public AsyncGetInterface<T> setDialogMessage(String dialogMessage)
    {
        mDialogMessage = dialogMessage;
        return this;
    }
    public AsyncGetInterface<T> setIsNeedSelfDismiss(boolean value)
    {
        isNeedSelfDismiss = value;
        return this;
    }
    public AsyncGetInterface<T> setIsShowDialog(boolean value)
    {
        isShowDialog = value;
        return this;
    }

    /**
     * Receives the result on completion; null means the request failed or returned nothing.
     */
    public static interface OnAsyncGetInterfaceCompletedListener<T>
    {
        public void onAsyncGetInterfaceCompleted(@Nullable T result) throws Exception;
    }

    public static class RequestParams {
        /**
         * Field initializers read the login entity whenever a RequestParams is constructed, so a
         * user must be logged in first; Token and Locale stay null unless set.
         */
        public String DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        public String AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        public String PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        public String Token;
        public String Locale;

        public JsonObject Parameters;
        public RequestParams(){
            super();
        }

        public RequestParams(JsonObject parameters){
            super();
            Parameters = parameters;
        }
    }
}
