/*
 * Static HTTP helpers built on HttpURLConnection. The get, head, post and put methods all lead
 * into one private http method, which does the following in order: checks connectivity, opens the
 * connection, picks timeouts from a shared timeout counter, uploads the body (gzipped when that
 * makes it smaller), rejects an unexpected change of host, and turns any non-200 reply into a
 * NetException. The caller can then pass a failure to handleAllKnownException, which maps it to a
 * title and tip for a handler. Some of those handler branches raise the timeout counter or switch
 * on host-to-IP lookup, and later requests read both. A nested multipart writer builds form
 * uploads on its own connection.
 */
package net.fentalio.framework.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.ProgressListener;
import net.fentalio.framework.ProgressTickHandler;
import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;

import org.apache.http.conn.ConnectTimeoutException;

public class NetUtils {
    private static final String TAG = "NetUtils";
    public static final Map<String,String> DebugOnlyUrlAndResponseStringMap = new HashMap<String,String>();
    /**
     * Only the timeout branches of the exception handlers increase this counter, and no method
     * here lowers it. So once a run has seen timeouts, every later request in the process keeps
     * the longer timeout chosen in http.
     */
    private static int sRetryCount;//检测到超时回1，计算超时时间的因子
    /**
     * Maps an original host to the IP text used in its place. The redirect checks in http and
     * getNetException use it to turn an IP in the final URL back into the host name. In this class
     * only clearInnerDnsCache changes it.
     */
    private static final HashMap<String,String> sHostAndIpMap = new HashMap<>();
    /**
     * Created on the first tryGetPublicIpInfoAsync call with a 60000 ms value and then reused, so
     * every later call goes through this same instance.
     */
    private static DebounceHelper mDebounceHelperOfTryGetPublicIpInfoAsync;
    /**
     * When true, http logs each request's method, URL, headers and body length, and its elapsed
     * time whatever the duration. postWithString also logs full request and reply strings.
     */
    private static boolean DEBUG_MODE = false;//是否是Debug模式，在Debug中通过后门进行开启
    /**
     * Set by setIsEnableInnerDns or by any handled UnknownHostException. When true, http asks
     * getIpByHost for an address before it opens the connection.
     */
    private static boolean isNeed2TryHttpDns = false;//是否需要在请求中手动解析IP,在请求中发现域名无法解析时会自动触发这个标记
    /**
     * True only when an active network exists and reports both available and connected. No active
     * network gives a null NetworkInfo and so false.
     */
    public static boolean checkNetworkIsAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return ((networkInfo != null) && (networkInfo.isAvailable())&&(networkInfo.isConnected()));
    }

    /**
     * 检测网络管理开关是否打开
     * */
    @SuppressLint("MissingPermission")
    public static boolean checkNetworkIsTurnOn(Context context){
        // Checks whether a data switch is on, not whether a connection exists. It probes Wi-Fi
        // enabled first, then, on Android 8+, mobile data for the default data subscription, then
        // the getMobileDataEnabled method found by reflection. A probe that throws is logged and
        // the next one is tried. If nothing says yes, the result is false.
        Context applicationContext = context.getApplicationContext();
        // The application context is preferred for system services; if it is null, the passed
        // context is used as is.
        if(applicationContext != null){
            context = applicationContext;
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Wi-Fi that is switched on counts as turned on even when it is not joined to any
            // network.
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                return true;
            }
        }catch (Exception e){
            LogEx.e("NetUtils", "WifiManager.getWifiState", e);
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                //Android8及以上判断获取方式
                TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
                if (telephonyManager != null) {
                    // Narrows to the default data subscription, so a dual-SIM device reports the
                    // SIM actually used for data. Its answer is returned directly, so on Android
                    // 8+ the reflective check below runs only when this throws or the manager is
                    // null.
                    telephonyManager = telephonyManager.createForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId());
                    return telephonyManager.isDataEnabled();
                }
            }catch (Exception e){
                LogEx.e("NetUtils", "TelephonyManager.isDataEnabled", e);
            }
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        //Android8以下判断获取方式
        try {
            // getMobileDataEnabled is looked up by name and made accessible. A missing method, a
            // refused invocation, or a null result that fails unboxing all land in the catch and
            // give false.
            Class cmClass = ConnectivityManager.class;
            Method method  = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            boolean mobileDataEnabled = (Boolean)method.invoke(connectivityManager);
            if(mobileDataEnabled){
                return true;
            }
        }catch (Exception e){
            LogEx.e("NetUtils", "Reflection.ConnectivityManager.getMobileDataEnabled", e);
        }

        return false;
    }

    /**
     * Empties the host-to-IP map, so later redirect checks compare final hosts with no IP-to-name
     * substitution.
     */
    public static void clearInnerDnsCache() {
        sHostAndIpMap.clear();
    }

    /**
     * A GET with no progress listener. The header pairs pass through unchanged.
     */
    public static byte[] get(String url, String[]... requestHeaders) throws Exception{
        return get(url,null,requestHeaders);
    }
    public static byte[] get(String url,ProgressListener progressListener, String[]... requestHeaders) throws Exception{
        // A GET sends no body and never gzips, so the upload steps in http are skipped.
        return http("GET", url, null,false, progressListener,requestHeaders);
    }
    public static boolean getDebugMode(){
        return DEBUG_MODE;
    }
    /**
     * Toggled by the hidden control that initDebugBackDoor wires up. It affects only the logging
     * in http and postWithString.
     */
    public static void setDebugMode(boolean enable){
        DEBUG_MODE = enable;
    }
    /**获取用于设置HttpsURLConnection.setDefaultSSLSocketFactory的SSLSocketFactory,校验证书时会输出证书信息
     * @return 获取失败时返回null*/
    @Nullable
    public static SSLSocketFactory getLoggableSSLSocketFactory() {
        // Builds a TLSv1.2 context whose only trust manager logs each certificate chain through
        // logHttpsCertInfo. It then hands every check to the platform's default X509 trust
        // manager, so accept or reject decisions are the default manager's.
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust anchors.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            X509TrustManager defaultTrustManager = null;
            // If more than one X509 trust manager is returned, the last one in the array is kept.
            for (TrustManager tm : trustManagers) {
                if (tm instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) tm;
                }
            }
            if (defaultTrustManager != null) {
                final X509TrustManager defaultTrustManagerEx = defaultTrustManager;
                SSLContext context = SSLContext.getInstance("TLSv1.2");
                context.init(null, new TrustManager[]{new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        // The chain is logged before the default check runs, so it is recorded
                        // even when that check throws CertificateException.
                        logHttpsCertInfo("checkClientTrusted", chain, authType);
                        defaultTrustManagerEx.checkClientTrusted(chain, authType);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        logHttpsCertInfo("checkServerTrusted", chain, authType);
                        defaultTrustManagerEx.checkServerTrusted(chain, authType);
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return defaultTrustManagerEx.getAcceptedIssuers();
                    }
                }}, null);
                return context.getSocketFactory();
            }
        } catch (Exception e) {
            LogEx.e(TAG, "setDefaultSSLSocketFactory", e);

        }
        // Reached when no X509 trust manager is found or when any setup step throws. Callers must
        // handle null.
        return null;
    }
    /**
     * Builds, but does not throw, a NetException for a failed response. A final host that differs
     * from the requested one gives code -1 with the Wi-Fi login message, unless the URL is in the
     * redirect list. Otherwise it reads the body, falls back to the error stream when the body is
     * blank, logs both with whitespace collapsed, and picks a message by status code. IOException
     * from getResponseCode propagates to the caller.
     */
    public static NetException getNetException(URL url, HttpURLConnection urlConnection) throws IOException{
        String host = url.getHost();
        String newHost = urlConnection.getURL().getHost();
        String host2 = sHostAndIpMap.get(host);
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(host2)){
            // Example: if host h is mapped to IP text i and the final URL's host is i, then
            // newHost becomes h again. Opening the URL by IP is therefore not mistaken for a
            // redirect.
            newHost = newHost.replace(host2, host);
        }
        if (!isInRedirectedWhiteList(url.toString())&&!host.equalsIgnoreCase(newHost)) {//如果连接并不是之前的域名
            return new NetException(-1, "WiFi没有登录！");
        }

        int responseCode = urlConnection.getResponseCode();
        String responseStatusText = null;
        String responseErrorText = null;
        try {
            // For error statuses the input stream usually throws. That is only logged, and the
            // error stream is tried next.
            responseStatusText = String.valueOf(StreamUtils.readAllBytesAsString(urlConnection.getInputStream(),
                    "UTF-8"));
        }catch (Exception ex){
            LogEx.e(TAG,"异常状态码=",responseCode,"getInputStream",ex);
        }
        // The error text is read only when the normal body is blank. When the normal stream did
        // return text, responseErrorText stays null and the storage XML checks below cannot match.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(responseStatusText)) {
            try {
                responseErrorText = String.valueOf(StreamUtils.readAllBytesAsString(urlConnection.getErrorStream(),
                        "UTF-8"));
            } catch (Exception ex) {
                LogEx.e(TAG, "异常状态码=", responseCode, "getErrorStream", ex);
            }
        }
        LogEx.w(TAG, "异常状态码=",responseCode,
                TextUtils.valueOfNoNull(responseStatusText).replaceAll("[ \t\r\n]+"," "),
                TextUtils.valueOfNoNull(responseErrorText).replaceAll("[ \t\r\n]+"," "));
        switch (responseCode){
            // -1 means no valid status line was parsed. The throw and catch exist only to log a
            // stack trace; the method then returns code -3.
            case -1:
                try {
                    throw new RuntimeException("No Valid Status Code["+responseCode+"]");
                }catch (RuntimeException ex){
                    LogEx.e(TAG, ex);
                }
                return new NetException(-3,
                        "无法正常发起网络连接"+responseCode);
            case HttpURLConnection.HTTP_UNAVAILABLE:
                return new NetException(responseCode, "服务器暂时不可用,请稍后重试！" + responseCode);
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                LogEx.w(TAG, responseCode, urlConnection.getResponseMessage());
                return new NetException(responseCode, "服务器内部异常。"+ responseCode);
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
                String url2 = url.toString().toLowerCase();
                // A substring match on the lower-cased whole URL: oss, obs, bos or cos anywhere,
                // for example inside a path word, qualifies as long as the error body contains an
                // XML prolog.
                if((url2.contains("oss") || url2.contains("obs") || url2.contains("bos") || url2.contains("cos"))
                        &&responseErrorText != null && responseErrorText.contains("<?xml")){
                    return getNetException4OSS(urlConnection, responseErrorText);
                }
                return new NetException(responseCode, "网络不通。" + responseCode);
            case HttpURLConnection.HTTP_BAD_GATEWAY:
                return new NetException(responseCode, "网关异常。" + responseCode);
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                return new NetException(responseCode, "网关超时。" + responseCode);
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                return new NetException(responseCode, "请求超时。" + responseCode);
            // 450, 705 and 706 are not standard HTTP codes. Each gets a fixed message here.
            case 450:
                return new NetException(responseCode, "服务器接收到的数据不完整,请重试！" + responseCode);
            case 705:
                return new NetException(responseCode, "连接网络服务提供商(SP)失败。" + responseCode);
            case 706:
                return new NetException(responseCode, "连接网络服务提供商(SP)超时。" + responseCode);
            case HttpURLConnection.HTTP_NOT_FOUND:
                String url0 = url.toString().toLowerCase();
                if((url0.contains("oss") || url0.contains("obs") || url0.contains("bos") || url0.contains("cos"))
                        &&responseErrorText != null && responseErrorText.contains("<?xml")){
                    return getNetException4OSS(urlConnection, responseErrorText);
                }
                return new NetException(responseCode, "服务器设置错误！" + responseCode);
            // Redirect statuses reach this point as failures because http follows redirects only
            // for URLs in the redirect list.
            case HttpURLConnection.HTTP_SEE_OTHER:
            case HttpURLConnection.HTTP_MOVED_TEMP:
                return new NetException(responseCode,"网络无法正常连接服务器。"+responseCode);
            case 307:
                return new NetException(responseCode,"网络无法正常连接服务器。"+responseCode);
            default :
                // Any other code uses the server's reason phrase as the message, which may be
                // null. NetException.toString still shows the code in that case.
                LogEx.e(TAG,"其它状态码",url,responseCode,urlConnection.getResponseMessage(),responseErrorText);
                return new NetException(responseCode, urlConnection.getResponseMessage());
        }
    }
    /**
     * Takes the first Message element's text from the XML error body and uses it in the message. A
     * 404 ignores it and uses a fixed text, while 403 and other codes append it. Without a match,
     * the whole XML body is appended instead.
     */
    private static NetException getNetException4OSS(HttpURLConnection urlConnection, String responseStatusText) throws IOException {
        int responseCode = urlConnection.getResponseCode();
        LogEx.d(TAG, "OSS特定日志", responseCode, urlConnection.getResponseMessage());
        Pattern p = Pattern.compile("<Message>(.+)</Message>");
        Matcher m = p.matcher(responseStatusText);
        // The pattern has exactly one group, so group(1) is taken. Because . does not cross line
        // ends and .+ is greedy, a single line holding two Message elements yields everything up
        // to the last closing tag on that line.
        if(m.find()){
            if(m.groupCount() == 1) {
                responseStatusText = m.group(1);
            }else{
                responseStatusText = m.group();
            }
        }

        switch (responseCode) {
            case HttpURLConnection.HTTP_NOT_FOUND://404
                return new NetException(responseCode, "OSS找不到指定的文件");
            case HttpURLConnection.HTTP_FORBIDDEN://403
                return new NetException(responseCode, "OSS权限异常:" + responseStatusText);
            default:
                return new NetException(responseCode, "OSS未知异常:" + responseStatusText);
        }
    }
    /**
     * Returns the ConnectivityManager type constant of the active network. It returns -1 under the
     * same conditions under which checkNetworkIsAvailable returns false.
     */
    public static int getNetworkType(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo == null || networkInfo.isAvailable() == false || networkInfo.isConnected() == false){
            return -1;
        }
        return  networkInfo.getType();
    }
    /**
     * The top-level entry point, so an exception that matches nothing gets logged as unknown.
     */
    public static boolean handleAllKnownException(OnHandledKnownNetworkExceptionHanlder onHandledKnownNetworkExceptionHanlder,
                                                         Throwable ex){
        return handleAllKnownException(onHandledKnownNetworkExceptionHanlder,ex,true);
    }
    /**
     * Dispatches by class to a handleKnownException overload and returns true once a branch has
     * handled the exception. Order matters: SSLPeerUnverifiedException and SSLProtocolException
     * are tested before their parent SSLException, and SocketTimeoutException and
     * ConnectTimeoutException before InterruptedIOException. An unmatched exception is retried on
     * its cause with logging off, then matched on message fragments. False means nothing matched.
     */
    public static boolean handleAllKnownException(OnHandledKnownNetworkExceptionHanlder onHandledKnownNetworkExceptionHanlder,
                                                         Throwable ex,boolean isReLoopCallWrapException){
        if(ex instanceof NetException){
            NetUtils.handleKnownException(onHandledKnownNetworkExceptionHanlder,(NetException)ex);
        } else if (ex instanceof SocketException) {
            NetUtils.handleKnownException(onHandledKnownNetworkExceptionHanlder,(SocketException)ex);
        } else if (ex instanceof UnknownHostException) {
            NetUtils.handleKnownException(onHandledKnownNetworkExceptionHanlder,(UnknownHostException)ex);
        }else if (ex instanceof ConnectTimeoutException) {
            NetUtils.handleKnownException(onHandledKnownNetworkExceptionHanlder,(ConnectTimeoutException)ex);
        }else if (ex instanceof SSLPeerUnverifiedException) {
            NetUtils.handleKnownException(onHandledKnownNetworkExceptionHanlder,(SSLPeerUnverifiedException)ex);
        }else if (ex instanceof SSLProtocolException) {
            NetUtils.handleKnownException(onHandledKnownNetworkExceptionHanlder,(SSLProtocolException)ex);
        }else if (ex instanceof SSLException) {
            NetUtils.handleKnownException(onHandledKnownNetworkExceptionHanlder,(SSLException)ex);
        }else if (ex instanceof SocketTimeoutException) {
            NetUtils.handleKnownException(onHandledKnownNetworkExceptionHanlder,(SocketTimeoutException)ex);
        }else if (ex instanceof ProtocolException) {
            NetUtils.handleKnownException(onHandledKnownNetworkExceptionHanlder,(ProtocolException)ex);
        }else if (ex instanceof InterruptedException) {
            NetUtils.handleKnownException(onHandledKnownNetworkExceptionHanlder,(InterruptedException)ex);
        }else if (ex instanceof EOFException){
            NetUtils.handleKnownException(onHandledKnownNetworkExceptionHanlder,(EOFException)ex);
        }else if (ex instanceof IllegalArgumentException && ex.getMessage() != null
                && ex.getMessage().contains("Host") && ex.getMessage().contains("null")) {
            NetUtils.handleKnownException(onHandledKnownNetworkExceptionHanlder, (IllegalArgumentException) ex);
        }else if (ex instanceof InterruptedIOException) {
            NetUtils.handleKnownException(onHandledKnownNetworkExceptionHanlder, (InterruptedIOException) ex);
        }else{
            Throwable ex2 = LogHelper.getCauseException(ex);
            // ex2 != ex stops endless recursion when the cause lookup returns the same exception.
            // Each nested call again tries the next cause level before its own message checks.
            if(ex2 != null && ex2 != ex && handleAllKnownException(onHandledKnownNetworkExceptionHanlder, ex2,false)){
                return true;
            }else if(ex2 != null && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(ex2.getMessage())){
                // The fragments are tested in this order, so a message containing both ETIMEDOUT
                // and SSL counts as a timeout. These direct handler calls pass null as the
                // exception.
                if(ex2.getMessage().contains("Circular")){//重定向目标错误
                    LogEx.e(TAG, "Circular", ex);
                    handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder,null,
                            TextUtils.getString(R.string.info_WlanError),
                            TextUtils.getString(R.string.info_WlanErrorTip));
                    return true;
                }else if(ex2.getMessage().contains("ETIMEDOUT")||ex2.getMessage().contains("ECONNRESET")){
                    // Counts as a timeout, so the next requests in http get a longer connect and
                    // read timeout.
                    sRetryCount++;
                    handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder,null,
                            TextUtils.getString(R.string.info_ConnectingTimeOut),
                            TextUtils.getString(R.string.info_ConnectingTimeOutTip));
                    return true;
                }else if(ex2.getMessage().contains("handshake aborted")
                        ||ex2.getMessage().contains("ssl=")
                        ||ex2.getMessage().contains("SSL")
                        ||ex2.getMessage().contains("TLS")
                        ||ex2.getMessage().contains("WRONG_VERSION_NUMBER")
                        ||ex2.getMessage().contains("protocol error")){
                    handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder,null,
                            TextUtils.getString(R.string.info_SSLError),
                            TextUtils.getString(R.string.info_ConnectingTimeOutTip));
                    return true;
                }else if(ex2.getMessage().contains("EAI_NODATA")){
                    // Wrapped as UnknownHostException so that handler runs, which also switches on
                    // host-to-IP lookup for later requests.
                    handleKnownException(onHandledKnownNetworkExceptionHanlder,new UnknownHostException(ex2.getMessage()));
                    return true;
                }else if(ex2.getMessage().contains("EPIPE")
                        ||ex2.getMessage().contains("ENETUNREACH")
                        ||ex2.getMessage().contains("EHOSTUNREACH")
                        ||ex2.getMessage().contains("ECONNREFUSED")) {
                    // Wrapped as a SocketException so its message-based choice of title and tip
                    // applies, with the original message kept.
                    handleKnownException(onHandledKnownNetworkExceptionHanlder, new SocketException(ex2.getMessage()));
                    return true;
                }else if(ex2.getMessage().contains("EACCES")) {
                    handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder,null,
                            TextUtils.getString(R.string.info_NoConnectPermission),
                            TextUtils.getString(R.string.info_NoConnectPermissionTip));
                    return true;
                }
            }
            // Only the outermost call logs, so one unknown exception is logged once even though
            // nested calls walk its causes.
            if(isReLoopCallWrapException)
                LogEx.e(TAG, "unKnownException", ex);
            return false;
        }
        // Reached by every class-matched branch above.
        return true;
    }
    private static void handleKnownException(OnHandledKnownNetworkExceptionHanlder onHandledKnownNetworkExceptionHanlder,
                                             InterruptedException ex) {
        handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder,ex,
                TextUtils.getString(R.string.info_ThreadInterrupted),
                TextUtils.getString(R.string.info_ThreadInterruptedTip));
    }
    private static void handleKnownException(OnHandledKnownNetworkExceptionHanlder onHandledKnownNetworkExceptionHanlder,
                                             ConnectTimeoutException ex) {
        // Connect timeouts raise the shared counter that lengthens timeouts in later http calls.
        sRetryCount++;
        handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder,ex,
                TextUtils.getString(R.string.info_ConnectingTimeOut),
                TextUtils.getString(R.string.info_ConnectingTimeOutTip));
    }
    private static void handleKnownException(OnHandledKnownNetworkExceptionHanlder onHandledKnownNetworkExceptionHanlder, ProtocolException ex) {
        handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder,ex,
                TextUtils.getString(R.string.info_ProtocolException),
                TextUtils.getString(R.string.info_ProtocolExceptionTip));
    }
    private static void handleKnownException(OnHandledKnownNetworkExceptionHanlder onHandledKnownNetworkExceptionHanlder, EOFException ex) {
        handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder,ex,
                TextUtils.getString(R.string.info_EOFException),
                TextUtils.getString(R.string.info_EOFExceptionTip));
    }
    private static void handleKnownException(OnHandledKnownNetworkExceptionHanlder onHandledKnownNetworkExceptionHanlder, IllegalArgumentException ex) {
        handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder,ex,
                TextUtils.getString(R.string.info_ServerSettingError),
                TextUtils.getString(R.string.info_ServerSettingErrorTip));
    }
    /**
     * The title is formatted from the status code and message, for example a server's 503 text.
     */
    private static void handleKnownException(OnHandledKnownNetworkExceptionHanlder onHandledKnownNetworkExceptionHanlder, NetException ex) {
        handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder,ex,
                    TextUtils.getString(R.string.info_HttpResponseException,ex.getStatusCode(),ex.getMessage()),
                TextUtils.getString(R.string.info_HttpResponseExceptionTip));
    }
    private static void handleKnownException(OnHandledKnownNetworkExceptionHanlder onHandledKnownNetworkExceptionHanlder, InterruptedIOException ex) {
        // Uses fixed literal texts instead of string resources, unlike the other overloads.
        handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder,ex,
                "请求线程被终止","thread interrupted");
    }
    private static void handleKnownException(OnHandledKnownNetworkExceptionHanlder onHandledKnownNetworkExceptionHanlder, SocketException ex) {
        // A null message becomes empty text before the checks. The checks run in order: timeout
        // words (the only case that raises the counter), refused or route, unreachable, permission
        // ignoring case, and finally a generic text with the message in the tip. Example: No route
        // to host hits the refused branch before the unreachable check.
        String message = TextUtils.valueOfNoNull(ex.getMessage());
        if (message.contains("timed out")||message.contains("超时")) {
            sRetryCount++;
            handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder, ex,
                    TextUtils.getString(R.string.info_ConnectingTimeOut),
                    TextUtils.getString(R.string.info_ConnectingTimeOutTip));
        } else if (message.contains("refused")||message.contains("route")) {
            handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder, ex,
                    TextUtils.getString(R.string.info_ConnectionRefused),
                    TextUtils.getString(R.string.info_ConnectionRefusedTip));
        } else if (message.contains("unreachable")) {
            handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder, ex,
                    TextUtils.getString(R.string.info_NoConnect),
                    TextUtils.getString(R.string.info_NoConnectTip));
        } else if (message.toLowerCase().contains("permission")) {
            handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder, ex,
                    TextUtils.getString(R.string.info_NoConnectPermission),
                    TextUtils.getString(R.string.info_NoConnectPermissionTip));
        } else {
            LogEx.w(TAG, "SocketException", ex);
            handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder, ex,
                    TextUtils.getString(R.string.info_CanNotConnectingServer),
                    TextUtils.getString(R.string.info_CanNotConnectingServerTip, message));
        }
    }
    private static void handleKnownException(OnHandledKnownNetworkExceptionHanlder onHandledKnownNetworkExceptionHanlder,
                                             SocketTimeoutException ex) {
        // Read timeouts and connect timeouts both raise the counter.
        sRetryCount++;
        handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder,ex,
                TextUtils.getString(R.string.info_ConnectingTimeOut),
                TextUtils.getString(R.string.info_ConnectingTimeOutTip));
    }
    private static void handleKnownException(OnHandledKnownNetworkExceptionHanlder onHandledKnownNetworkExceptionHanlder,
                                             SSLPeerUnverifiedException ex) {
        handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder,ex,
                TextUtils.getString(R.string.info_SSLError),
                TextUtils.getString(R.string.info_ConnectingTimeOutTip));
    }
    private static void handleKnownException(OnHandledKnownNetworkExceptionHanlder onHandledKnownNetworkExceptionHanlder,
                                             SSLException ex) {
        handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder,ex,
                TextUtils.getString(R.string.info_SSLError),
                TextUtils.getString(R.string.info_ConnectingTimeOutTip));
    }
    private static void handleKnownException(OnHandledKnownNetworkExceptionHanlder onHandledKnownNetworkExceptionHanlder,
                                             UnknownHostException ex) {
        // Any unresolved host switches on host-to-IP lookup for every later http call, until
        // setIsEnableInnerDns(false) is called.
        isNeed2TryHttpDns = true;
        handler_onHandledKnownNetworkException(onHandledKnownNetworkExceptionHanlder,ex,
                TextUtils.getString(R.string.info_UnknownHostError),
                TextUtils.getString(R.string.info_UnknownHostErrorTip));
    }
    /**
     * The common sink for every handler: it logs the title and tip, then forwards them with the
     * exception, which may be null. A null handler means the failure is only logged.
     */
    private static void handler_onHandledKnownNetworkException(
            OnHandledKnownNetworkExceptionHanlder onHandledKnownNetworkExceptionHanlder, Exception ex,
            CharSequence titleOnForm,
            CharSequence msgOnDialog){
        LogEx.d(TAG, "handler_onHandledKnownNetworkException", titleOnForm, msgOnDialog);
        if(onHandledKnownNetworkExceptionHanlder == null)return;
        onHandledKnownNetworkExceptionHanlder.onHandledKnownNetworkException(ex,titleOnForm,msgOnDialog);
    }
    public static byte[] head(String url, String[]... requestHeaders) throws Exception{
        return head(url,null,requestHeaders);
    }
    public static byte[] head(String url,ProgressListener progressListener, String[]... requestHeaders) throws Exception{
        // HEAD uses the same path as GET, so connectivity, redirect and status checks behave the
        // same way.
        return http("HEAD", url, null,false, progressListener,requestHeaders);
    }
    private static byte[] http(String method, String url, byte[] dataGzIfNeedOr2Send,boolean autoGzip, ProgressListener progressListener, String[]... requestHeaders) throws Exception{
        return http(method,url,dataGzIfNeedOr2Send,autoGzip,progressListener,0,requestHeaders);
    }
    /**
     * Runs one request: network check, connection setup, timeouts taken from sRetryCount, body
     * upload, host-change check, status check, then a body read with optional gzip decoding.
     * Exceptions reach the caller, some of them rewrapped. The finally block closes streams,
     * disconnects, logs slow or debug timings and ends progress reporting.
     */
    private static byte[] http(String method, String url, byte[] dataGzIfNeedOr2Send,boolean autoGzip, ProgressListener progressListener,int retryIndex, String[]... requestHeaders) throws Exception{
        //预处理
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection urlConnection = null;
        // Starts as the caller's bytes and is replaced by the gzip output only when compression
        // makes it smaller.
        byte[] dataGzIfNeedOr2UploadBytes = dataGzIfNeedOr2Send;
        ProgressTickHandler progressTickHandler = null;
        long startTime = SystemClock.elapsedRealtime();
        //开始请求
        if(DEBUG_MODE) {
            LogEx.i(TAG, "请求method=", method);
            LogEx.i(TAG, "请求url=", url);
            LogEx.i(TAG, "请求autoGzip=", autoGzip);
            LogEx.i(TAG,"请求requestHeaders=", LogHelper.getDebugString(requestHeaders));
            LogEx.i(TAG,"请求postData length=",dataGzIfNeedOr2Send == null?-1:dataGzIfNeedOr2Send.length);
        }
        // Fails fast, before the URL is parsed, when an application instance exists and no network
        // is connected. Without an instance the check is skipped.
        if(BaseApplication.getInstance() != null && !checkNetworkIsAvailable(BaseApplication.getInstance())){
            throw new ConnectException("Network is unreachable");
        }
        // Parsed before the try, so a malformed URL throws here with no connection or progress
        // handler to clean up.
        final URL urlEx = new URL(url);
        if(progressListener != null)progressTickHandler = new ProgressTickHandler(progressListener);
        // An empty array counts as no body, so no output stream is opened and no length is fixed.
        boolean hasBody = dataGzIfNeedOr2Send != null && dataGzIfNeedOr2Send.length > 0;
        try {
            final String originalHost = urlEx.getHost();
            // getIpByHost returns null, so the original URL is the one opened here.
            String ipByHost = isNeed2TryHttpDns?getIpByHost(originalHost):null;
            if(ipByHost == null){
                urlConnection = (HttpURLConnection) urlEx.openConnection();
            }else{
                // Only the first occurrence of the host text in the URL is replaced by the IP.
                String newUrl = url.replaceFirst(originalHost,ipByHost);
                urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
            }
            // Keeps the Host header set to the original name for the case where the URL carries an
            // IP.
            urlConnection.setRequestProperty("Host", originalHost);
            if(urlConnection instanceof HttpsURLConnection){
                ((HttpsURLConnection)urlConnection).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(originalHost, sslSession);
                    }
                });
            }

            urlConnection.setRequestMethod(method);
            final int oneMinute = 60000;
            int timeoutForOneTime;
            // Worked example: sRetryCount 0 gives 60000 ms, 1 or 2 give 120000, 3 or 4 give
            // 180000, and 5 or more give 300000. The same value applies to both connect and read.
            if (sRetryCount >= 5){
                timeoutForOneTime = 5 * oneMinute;
                LogEx.d(TAG,"检测到5次以上的超时异常，将网络连接和读取的超时时间加大到5分钟","sRetryCount=",sRetryCount);
            }else if(sRetryCount >= 3){
                timeoutForOneTime = 3 * oneMinute;
                LogEx.d(TAG,"检测到3次以上的超时异常，将网络连接和读取的超时时间加大到3分钟","sRetryCount=",sRetryCount);
            }else if(sRetryCount >= 1){
                timeoutForOneTime = 2 * oneMinute;
                LogEx.d(TAG,"检测到1次以上的超时异常，将网络连接和读取的超时时间加大到2分钟","sRetryCount=",sRetryCount);
            }else{
                timeoutForOneTime = oneMinute;
            }

            urlConnection.setConnectTimeout(timeoutForOneTime);
            urlConnection.setReadTimeout(timeoutForOneTime);
            // Asks the server not to compress the reply. A reply that still declares gzip is
            // decoded further down.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.setRequestProperty("Connection", "Close");
            // Redirects are followed only for URLs containing oss. For other URLs a 3xx status
            // comes back as is and is turned into an error.
            urlConnection.setInstanceFollowRedirects(isInRedirectedWhiteList(url));//仅白名单内的地址允许重定向

            urlConnection.setDefaultUseCaches(false);
            urlConnection.setUseCaches(false);
            // Each header is a name and value in elements 0 and 1. addRequestProperty appends
            // rather than replaces, so a repeated name is sent with several values.
            for (String[] requestHeader : requestHeaders){
                urlConnection.addRequestProperty(requestHeader[0], requestHeader[1]);
            }
            if (hasBody) {
                urlConnection.setDoOutput(true); //只有为true时，下边的getOutputStream()才不会抛异常
                if (autoGzip) {
                    byte[] gzip = GZIP.compress(dataGzIfNeedOr2Send);
                    // Compressed data is kept only when it is smaller. For example, a 40-byte body
                    // that gzips to 60 bytes, since gzip adds a header and trailer, is sent raw
                    // without Content-Encoding.
                    if (gzip.length < dataGzIfNeedOr2Send.length) {
                        dataGzIfNeedOr2UploadBytes = gzip;
                        urlConnection.setRequestProperty("Content-Encoding", "gzip");
                    }
                }
                // Fixed-length streaming declares the length in advance, so exactly this many
                // bytes must be written after connect.
                urlConnection.setFixedLengthStreamingMode(dataGzIfNeedOr2UploadBytes.length);
            }

            // Every request property is set before connect, because properties cannot be changed
            // once the connection is made.
            urlConnection.connect();

            if(hasBody) {
                out = urlConnection.getOutputStream();
                out.write(dataGzIfNeedOr2UploadBytes);
                out.flush();
            }
            //getInputStream方法做的事情：判断是不是大于等于400的无效状态。通过getResponseCode获取结果
            in = urlConnection.getInputStream();
            //请求被重定向到了不允许的地址时视为WiFi没有登录
            String newHost = urlConnection.getURL().getHost();
            String ip = sHostAndIpMap.get(originalHost);
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(ip)){
                newHost = newHost.replace(ip, originalHost);
            }
            // A host change for a URL outside the redirect list is reported as code -2 with the
            // Wi-Fi login message.
            if (!isInRedirectedWhiteList(url) && !originalHost.equalsIgnoreCase(newHost)) {
                throw new NetException(-2, "WiFi没有登录！");
            }
            // 获取连接的信息
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any success code other than 200, such as 204 or 206, is also turned into a
                // NetException here.
                throw getNetException(urlEx, urlConnection);
            }

            if(progressListener != null) {
                // The content length is -1 when the server does not declare one, and the progress
                // handler receives that as its maximum.
                progressTickHandler.setProgressMaxValue(urlConnection.getContentLength());
            }

            byte[] bytes;
            if ("gzip".equalsIgnoreCase(urlConnection.getHeaderField("Content-Encoding"))) {
                bytes = GZIP.decompress(in, progressTickHandler);
            }else {
                bytes =  StreamUtils.readAllBytes(in, true, urlConnection.getContentLength(), progressTickHandler);
            }

            return bytes;
        }catch(NetException ex){
            throw ex;
        }catch(EOFException ex){
            // EOF while talking to the server becomes NetException -1. handleAllKnownException
            // tests NetException first, so it shows the HTTP-response texts rather than the EOF
            // texts.
            throw new NetException(-1,"网络请求错误，请重试！EOF");
        }catch(FileNotFoundException ex){
            // getInputStream throws FileNotFoundException for error statuses, so the real status
            // is read and mapped through getNetException instead.
            LogEx.w(TAG,"ignore",ex);
            throw getNetException(urlEx, urlConnection);
        } catch (Exception ex) {
            // Errno text from the socket layer is rewrapped as SocketException so
            // handleAllKnownException matches it by class. Other exceptions are rethrown
            // unchanged.
            String message = ex.getMessage();
            if(message != null&& (
                    message.contains("EPIPE")
                            ||message.contains("ENETUNREACH")
                            ||message.contains("EHOSTUNREACH")
                            ||message.contains("ECONNREFUSED"))) {
                Log.w(TAG, "libcore", ex);
                throw new SocketException(message);
            }else {
                throw ex;
            }
        } finally {
            //清理资源
            QuietlyCloseUtils.close(out);
            QuietlyCloseUtils.close(in);
            if(urlConnection != null)
                urlConnection.disconnect();
            // Elapsed time includes the connectivity check and is logged when it exceeds 10000 ms
            // or when debug mode is on.
            long l = SystemClock.elapsedRealtime() - startTime;
            if(l > 10000 || DEBUG_MODE) {
                // For paths ending in Gateway.ashx, the query with a fixed prefix removed names
                // the endpoint, so it is logged instead of the path.
                if(urlEx.getPath().endsWith("Gateway.ashx")){
                    LogEx.i(TAG, "网络请求耗时=", l,"请求接口=", TextUtils.isEmptyOrOnlyWhiteSpace(urlEx.getQuery())?urlEx.getPath():urlEx.getQuery().replace("type=Product&action=",""));
                }else {
                    LogEx.i(TAG, "网络请求耗时=", l, "请求Path=", urlEx.getPath());
                }
            }
            if(progressListener != null) {
                // Tells the progress handler the request has ended, whether it returned or threw.
                progressTickHandler.finish();
            }
        }
    }

    /**
     * Wires a hidden toggle onto the view. A long press turns debug mode off. Taps while it is off
     * are counted, and from the fourth tap on a passphrase dialog opens; the MD5 of the input must
     * match a stored digest to turn debug mode on. The count lives in the click listener and is
     * reset only by a correct entry.
     */
    public static void initDebugBackDoor(final Context mContext, View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                    if (getDebugMode()) {
                        setDebugMode(false);
                        ToastEx.show("网络调试模式:已关闭");
                        LogEx.w(TAG, "网络调试模式:已关闭");
                    }
                // Returns true even when debug mode is already off, so the long press is consumed
                // and no click follows it.
                return true;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            int ClickedCount = 0;
            @Override
            public void onClick(View v) {
                if (getDebugMode()) {
                    ToastEx.show("网络调试模式:已启动");
                    LogEx.w(TAG, "网络调试模式:已启动");
                } else {
                    ClickedCount++;
                    // Example: tap 2 shows the two-more-taps hint, and tap 4 and every later tap
                    // each open a new dialog until a correct entry resets the count to 0.
                    if (ClickedCount == 2) {
                        ToastEx.show("网络调试模式:需再点2次方可启动");
                        LogEx.w(TAG, "网络调试模式:需再点2次方可启动");
                    } else if (ClickedCount >= 4) {
                        final EditText editText = new EditText(mContext);
                        AlertDialog.Builder inputDialog =
                                new AlertDialog.Builder(mContext);
                        inputDialog.setView(editText)
                                .setTitle("请输入暗号:")
                                .setPositiveButton("下一步", new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        // Only the MD5 of the entered text is compared with the
                                        // stored digest, ignoring case.
                                        if (Utils.computeMd5(editText.getText().toString()).equalsIgnoreCase("930ed50dfe48078593ff730ef70c3500")) {
                                            ClickedCount = 0;
                                            setDebugMode(true);
                                            ToastEx.show("网络调试模式:已启动");
                                            LogEx.w(TAG, "网络调试模式:已启动");
                                        } else {
                                            ToastEx.show("呵呵,你我无缘啊");
                                            LogEx.w(TAG, "呵呵,你我无缘啊");
                                        }
                                    }
                                }).show();
                    }
                }
            }
        });
    }
    public static boolean isEnableInnerDns() {
        return isNeed2TryHttpDns;
    }

    /**
     * A substring test on the whole URL, so oss anywhere, including the path or query, allows
     * redirects and turns off both host-change checks.
     */
    private static boolean isInRedirectedWhiteList(String url) {
        return url.contains("oss");//只有OSS地址允许重定向
    }
    /**
     * Builds one tab-separated line per X509 entry: its 1-based position, subject, issuer, serial
     * and validity range in the device locale. Entries that are not certificates are skipped but
     * still use up a position number. A null chain throws NullPointerException.
     */
    public static void logHttpsCertInfo(String from,Object[] chain,String authType) {
        StringBuilder msg = new StringBuilder();
        for(int i=0;i<chain.length;i++){
            Object c = chain[i];
            if(c instanceof X509Certificate){
                X509Certificate x5c = (X509Certificate)c;
                msg.append("\n\t").append(i + 1).append("\t")
                        .append("SU:").append(x5c.getSubjectDN())
                        .append("\t")
                        .append("IS:").append(x5c.getIssuerDN())
                        .append("\t")
                        .append("SN:").append(x5c.getSerialNumber())
                        .append("\t")
                        .append("DT:").append(x5c.getNotBefore().toLocaleString())
                        .append('-').append(x5c.getNotAfter().toLocaleString());
            }
        }
        LogEx.i(TAG,"logHttpsCertInfo","from=",from,"authType=",authType,msg);
    }
    /**
     * Installs the logging factory as the default for HttpsURLConnection instances created later.
     * If building it fails, the existing default stays in place.
     */
    public static void logHttpsCertInfo_GlobalMode() {
        SSLSocketFactory ssf = getLoggableSSLSocketFactory();
        if(ssf != null){
            HttpsURLConnection.setDefaultSSLSocketFactory(ssf);
        }
    }
    /**
     * A POST with no progress listener. The body may be gzipped when autoGzip is set and
     * compression makes it smaller.
     */
    public static byte[] post(String url, byte[] byteData, boolean autoGzip, String[]... headers) throws Exception{
        return http("POST", url, byteData, autoGzip,null, headers);
    }
    public static byte[] post(String url, byte[] byteData, boolean autoGzip, ProgressListener progressListener, String[]... headers) throws Exception{
        return http("POST", url, byteData, autoGzip,progressListener, headers);
    }
    /**
     * Serializes obj to JSON, posts it as UTF-8 text and parses the UTF-8 reply into clazz. A
     * failure in any step propagates to the caller.
     */
    public static <T> T postWithObjByJson(String url, Object obj, Class<T> clazz, boolean autoGzip, String[]... requestHeaders) throws Exception {
        return JsonUtils.fromJson(postWithString(url, JsonUtils.toJson(obj), autoGzip, requestHeaders), clazz);
    }
    /**
     * stringEx must not be null. The reply is decoded as UTF-8 whatever charset the server
     * declares.
     */
    public static String postWithString(String url, String stringEx, boolean autoGzip, String[]... requestHeaders) throws Exception {
        if(DEBUG_MODE)
            LogEx.i(TAG,"postWithString","请求值","字符串长度=",stringEx.length(),"字符串=",stringEx);
        byte[] resp = post(url, stringEx.getBytes("UTF-8"), autoGzip,requestHeaders);
        String result = new String(resp,"UTF-8");
        if(DEBUG_MODE)
            LogEx.i(TAG,"postWithString","返回值","Bytes长度=",resp.length,"字符串长度=",result.length(),
                    "字符串=", result);
        return result;
    }
    public static byte[] put(String url, byte[] byteData, boolean autoGzip, String[]... headers) throws Exception{
        return http("PUT", url, byteData, autoGzip,null, headers);
    }
    public static byte[] put(String url, byte[] byteData, boolean autoGzip, ProgressListener progressListener, String[]... headers) throws Exception{
        return http("PUT", url, byteData, autoGzip,progressListener, headers);
    }
    /**
     * This flag is also switched on by any UnknownHostException handled above, so calling this
     * with true is not the only way to enable it.
     */
    public static void setIsEnableInnerDns(boolean applicationIsEnableInnerDns) {
        isNeed2TryHttpDns = applicationIsEnableInnerDns;
    }
    /**
     * On first use it creates one DebounceHelper with 60000 ms and a task that starts a new
     * thread. That thread queries two public IP lookup services in turn and logs each reply or
     * failure. Every call goes through invoke, so how often the task really runs is decided by
     * DebounceHelper.
     */
    public static void tryGetPublicIpInfoAsync() {
        if(mDebounceHelperOfTryGetPublicIpInfoAsync == null) {
            final int cooldown = 60000;
            mDebounceHelperOfTryGetPublicIpInfoAsync = new DebounceHelper(cooldown, () -> {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Each lookup has its own try, so the second still runs when the first
                            // fails. Failures are only logged and never passed to
                            // handleAllKnownException.
                            LogEx.i(TAG, "ipip.net=", new String(NetUtils.get("https://myip.ipip.net")));
                        } catch (Exception ex) {
                            LogEx.w(TAG, "tryGetPublicIpInfoAsync", "cz88.ip", ex);
                        }
                        try {
                            LogEx.i(TAG, "cz88.ip=", new String(NetUtils.get("https://cz88.net/api/cz88/ip/base?ip=")));
                        }catch(Exception ex) {
                            LogEx.w(TAG, "tryGetPublicIpInfoAsync", "cz88.ip", ex);
                        }
                    }
                }.start();
            });
        }
        mDebounceHelperOfTryGetPublicIpInfoAsync.invoke();
    }
    /**
     * Always returns null, so the lookup step in http never replaces the host with an IP.
     */
    @Nullable
    @Deprecated
    public static String getIpByHost(@NonNull String host) {
        return null;
    }
    /**
     * The exception argument is null when a match came from a cause's message rather than from an
     * exception class.
     */
    public interface OnHandledKnownNetworkExceptionHanlder {//参数定义：ex(异常对象);titleOnForm(异常标题),即发送到FORM表单上去的内容;msgOnDialog(异常详情),即在消息框上显示的内容;
        void onHandledKnownNetworkException(Exception ex, CharSequence title,CharSequence tip);
    }
    /**
     * Carries a status code next to the message. Server HTTP codes are stored as received, while
     * -1, -2 and -3 are set in this class for a host change or EOF, a host change after
     * connecting, and a missing status line.
     */
    public static class NetException extends Exception {
        private static final long serialVersionUID = -8429715221153115002L;

        private final int statusCode;

        public NetException(int code, String message) {
            super(message);
            statusCode = code;
        }

        public int getStatusCode() {
            return statusCode;
        }
        /**
         * Prefixes the code only when the message does not already contain it. For example, code
         * 503 with a message ending in 503 prints only the message, while code 403 with message x
         * prints 403(x) and a null message gives 403(null).
         */
        @NonNull
        @Override
        public String toString() {
            String message = getMessage();
            if(message == null || message.contains(String.valueOf(getStatusCode())) == false){
                return String.format("%d(%s)", getStatusCode(), message);
            }
            return getMessage();
        }
    }
    /**
     * Writes a multipart/form-data body straight into an open connection. The constructor opens
     * the output stream at once, the add methods write parts in the order they are called, and
     * getResult writes the closing boundary and reads the reply. Every part must be added before
     * getResult, because it closes the writer.
     */
    public static class MultipartUtility {
        private final HttpURLConnection httpConn;
        private final String charset;

        private final String boundary;
        private static final String LINE_FEED = "\r\n";
        private final PrintWriter writer;
        /**
         * The writer and this stream feed the same connection. Text goes through the writer and
         * file bytes straight to the stream, so the writer is flushed before raw bytes are
         * written.
         */
        private final OutputStream outputStream;

        /**
         * This constructor initializes a new HTTP POST request with content type
         * is set to multipart/form-data
         *
         * @param requestURL
         * @param charset
         * @throws java.io.IOException
         */
        public MultipartUtility(String requestURL, String charset, String[]... requestHeaders) throws IOException {
            this.charset = charset;
            // Built from the current millisecond time between === markers.
            boundary = "===" + System.currentTimeMillis() + "===";
            URL url = new URL(requestURL);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true); // indicates POST method
            httpConn.setDoInput(true);
            httpConn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            for (String[] requestHeader : requestHeaders) {
                httpConn.addRequestProperty(requestHeader[0], requestHeader[1]);
            }
            // Getting the output stream connects, so the Content-Type and caller headers must be
            // set before this line, as they are.
            outputStream = httpConn.getOutputStream();
            // Auto-flush only fires on println and format, not on append, which is why each method
            // below flushes explicitly.
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                    true);
        }

        /**
         * Adds a form field to the request
         *
         * @param name  field name
         * @param value field value
         */
        public void addFormField(String name, String value) {
            // Each form field is a boundary line, disposition and text content type, a blank line,
            // and then the value followed by CRLF.
            writer.append("--").append(boundary).append(LINE_FEED);
            writer.append("Content-Disposition: form-data; name=\"").append(name)
                    .append("\"").append(LINE_FEED);
            writer.append("Content-Type: text/plain; charset=").append(charset).append(
                    LINE_FEED);
            writer.append(LINE_FEED);
            writer.append(value).append(LINE_FEED);
            writer.flush();
        }
        /**
         * Writes name: value as a line in the body, not as an HTTP request header, so where it
         * lands depends on what was written just before.
         */
        public void addHeaderField(String name, String value) {
            writer.append(name).append(": ").append(value);
            writer.append(LINE_FEED);
            writer.flush();
        }

        /**
         * Adds a upload file section to the request
         *
         * @param fieldName  name attribute in <input type="file" name="..." />
         * @param uploadFile a File to be uploaded
         * @throws java.io.IOException
         */
        public void addFilePart(String fieldName, File uploadFile)
                throws IOException {
            String fileName = uploadFile.getName();
            writer.append("--").append(boundary).append(LINE_FEED);
            writer.append(
                    "Content-Disposition: form-data; name=\"").append(fieldName)
                    .append("\"; filename=\"").append(fileName).append("\"")
                    .append(LINE_FEED);
            // Content type is guessed from the file name's extension, with
            // application/octet-stream as the fallback.
            String contentType = URLConnection.guessContentTypeFromName(fileName);
            writer.append("Content-Type: ").append(
                    contentType != null ? contentType : "application/octet-stream").append(LINE_FEED);
            writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
            writer.append(LINE_FEED);
            // Flushes the part headers so they reach the stream before the raw file bytes.
            writer.flush();

            FileInputStream inputStream = new FileInputStream(uploadFile);
            try {
                // Copies the file in 4096-byte chunks until read returns -1. The finally block
                // closes the file even when a write fails.
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
            } finally {
                inputStream.close();
            }

            // The CRLF that ends the file data before the next boundary or the closing marker.
            writer.append(LINE_FEED);
            writer.flush();
        }

        /**
         * Completes the request and receives response from the server.
         *
         * @return the response body as a String in case the server returned
         * status OK, otherwise an exception is thrown.
         * @throws java.io.IOException
         */
        public String getResult() throws IOException {
            // Writes the closing --boundary-- marker. Closing the writer also closes the
            // connection's output stream, after which no part can be added.
            writer.append(LINE_FEED).flush();
            writer.append("--").append(boundary).append("--").append(LINE_FEED);
            writer.close();

            // checks server's status code first
            int status = httpConn.getResponseCode();
            // Only 200 counts as success. Any other status, including other 2xx codes, throws
            // IOException without reading the error body.
            if (status == HttpURLConnection.HTTP_OK) {
                return StreamUtils.readAllBytesAsString(httpConn.getInputStream(), charset);
            } else {
                throw new IOException("Server returned non-OK status: " + status);
            }
        }
        /**
         * getResult does not disconnect, so the caller must call this when done with the
         * connection.
         */
        public void disconnect(){
            if(httpConn != null){
                httpConn.disconnect();
            }
        }
    }

}
