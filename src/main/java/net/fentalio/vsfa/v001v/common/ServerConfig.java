/*
 * Stores the server scheme, host, port, company code and logo path in a preference store named
 * "ServerConfig", and turns them into absolute URLs for API endpoints and H5 pages; the DebugInfo
 * defaults apply whenever nothing is stored. getFullURL builds java.net.URL objects through URI,
 * while getFullURLString formats plain strings and collapses repeated slashes. The static
 * getWebServiceUrl methods resolve a cached H5 path against the stored server, or a second web
 * server in dual-server mode, and add identity parameters from VSfaConfig's last login entity.
 * isHTTPS probes a URL with a HEAD request to tell whether HTTPS works.
 */
package net.fentalio.vsfa.v001v.common;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.DebugInfo;
import net.fentalio.vsfa.WebH5Manager;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;

public final class ServerConfig extends BaseState {
    /**
     * These defaults are read once from DebugInfo when the instance is built, and the getters fall
     * back to them only when no stored value exists.
     */
    private final String mDefaultServerScheme = DebugInfo.getServerScheme();
    private final String mDefaultServerHostIP = DebugInfo.getServerIp();
    private final int mDefaultServerHostPort = DebugInfo.getServerPort();
    /**
     * These are preference keys; the scheme uses the literal key "Scheme" in getScheme, setScheme
     * and resetServerHostIpAndPort.
     */
    private static final String SERVER_IP="SERVER_IP";
    private static final String SERVER_PORT="SERVER_PORT";
    private static final String COMPANY_CODE="COMPANY_CODE";
    private static final String COMPANY_LOGO="COMPANY_LOGO";
    public ServerConfig(Context context) {
        super(context,"ServerConfig");
    }

    public final String getCompanyCode(){
        // Without a stored code this falls back to DebugInfo's company code.
        return getString(COMPANY_CODE,DebugInfo.getCompanyCode());
    }
    public final void setCompanyCode(String companyCode){
        putString(COMPANY_CODE, companyCode).commit();
    }

    public String getCompanyLogoPath() {
        // Returns an empty string, not null, when no logo has been stored.
        return getString(COMPANY_LOGO,"");
    }
    public final void setCompanyLogoPath(String companyLogoFileName) {
        putString(COMPANY_LOGO,companyLogoFileName).commit();
    }

    public final String getDefaultServerHostIP() {
        return mDefaultServerHostIP;
    }
    public final int getDefaultServerHostPort() {
        return mDefaultServerHostPort;
    }
    public String getDefaultServerScheme() { return mDefaultServerScheme; }

    public final String getServerHostIP(){
        return getString(SERVER_IP, getDefaultServerHostIP());
    }
    public final void setServerHostIP(String ip){
        // A blank or whitespace-only IP removes the key, so getServerHostIP returns the DebugInfo
        // default again.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(ip)){
        remove(SERVER_IP).commit();
        } else {
            putString(SERVER_IP, ip).commit();
        }
    }
    public final int getServerHostPort() {
        return mPreferences.getInt(SERVER_PORT, getDefaultServerHostPort());
    }
    public final void setServerHostPort(int port){
        // A port outside 1..65535 removes the stored value instead of saving it, so 0 or 70000
        // both restore the default port.
        if(port<1||port> 0xFFFF){
            remove(SERVER_PORT).commit();
        }else {
            putInt(SERVER_PORT, port).commit();
        }
    }

    public String getScheme(String defaultScheme){
        return getString("Scheme",defaultScheme);
    }

    public void setScheme(String scheme) {
        putString("Scheme",scheme).commit();
    }

    public final URL getFullURL(int relativePathResId) throws MalformedURLException, URISyntaxException {
        return getFullURL(mContext.getString(relativePathResId));
    }
    public final URL getFullURL(String relativePath) throws URISyntaxException, MalformedURLException {
        // A stored or default scheme that is empty or whitespace becomes "http".
        String scheme = TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(getScheme(getDefaultServerScheme()),"http");
        // The URI constructor requires the path to be empty or start with "/" when a host is
        // given, and throws URISyntaxException otherwise; unlike getFullURLString, no slash is
        // added here.
        return new URI(scheme, null, getServerHostIP(),getServerHostPort(),relativePath,null,null).toURL();
    }
    public final String getFullURLString(String relativePath){
        String schemeTemp = TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(getScheme(getDefaultServerScheme()),"http");
        //path不以/开头时补上/
        String pathTemp = relativePath.startsWith("/")?"":"/";
        relativePath = relativePath.replaceAll("/+","/");
        // The port is always written explicitly, even when it is the scheme's usual port.
        return String.format("%s://%s:%d%s%s",schemeTemp, getServerHostIP(), getServerHostPort(), pathTemp, relativePath);
    }

    public final URL getLoginConnectURL(String scheme,String host,String port) throws NumberFormatException, MalformedURLException, URISyntaxException {
        // Builds the URL from values passed in, not stored ones, so a server can be tried before
        // it is saved; a non-numeric port string throws NumberFormatException.
        return new URI(scheme, null, host, Integer.parseInt(port), "/API/Api/Login.ashx", null, null).toURL();
    }
    public final URL getLoginConnectURL() throws NumberFormatException, MalformedURLException, URISyntaxException {
        return getFullURL("/API/Api/Login.ashx");
    }

    public final URL getTestConnectURL(String scheme,String host,String port) throws NumberFormatException, MalformedURLException, URISyntaxException {
        return new URI(scheme,null, host, Integer.parseInt(port), "/API/Api/TestIsExist.ashx", null,null).toURL();
    }

    public final URL getCancelConnectURL() throws NumberFormatException, MalformedURLException, URISyntaxException {
        return getFullURL("/API/Api/Cancel.ashx");
    }

    public Object getUpgradeURl() throws NumberFormatException, MalformedURLException, URISyntaxException {
        return getFullURL("/API/Api/UpgradeValidate.ashx");
    }

    public Object getChangePasswordURL() throws NumberFormatException, MalformedURLException, URISyntaxException {
        return getFullURL("/API/Api/ChangePassword.ashx");
    }

    public String getChangePasswordH5URL(){
        return getFullURLString("/API/H5/ResetPassword/ResetPassword.dist/#/pages/change");
    }
    public String getResetPasswordURL(){
        return getFullURLString("/API/H5/ResetPassword/ResetPassword.dist/#/pages/index");
    }
    public String getAiAssistantURL(){
        return getFullURLString("/API/H5/AIAssistant/AIAssistant.dist/#/pages/index");
    }

    public void resetServerHostIpAndPort(){
        // Removes only the three server keys and commits once, so the company code and logo
        // survive; resetServerConfig below clears every key instead.
        remove("Scheme");
        remove(SERVER_IP);
        remove(SERVER_PORT);
        commit();
    }

    public void resetServerConfig(){
        clear();
        commit();
    }

    public static String getWebServiceUrl(String WebServiceCachedUrl,@Nullable String CustomerID){
        try{
            String DomainID = VSfaConfig.getLastLoginEntity().getDomainID();
            String fullUrl;
            // A URL that already has a scheme is used as is, which skips both the server prefix
            // and dual-server rerouting.
            if(Uri.parse(WebServiceCachedUrl).isAbsolute()){
                fullUrl = WebServiceCachedUrl;
            } else {
                fullUrl = VSfaConfig.getServerConfig().getFullURLString(WebServiceCachedUrl);
                // In dual-server mode, listed H5 paths go to the second web server's scheme and
                // authority. DomainID becomes "D2&OtherDomainID=D", so an extra OtherDomainID
                // parameter rides inside the did and DomainID values. An exception here is only
                // logged, and the method goes on with whatever was already assigned.
                if(VSfaConfig.getLastLoginEntity().isEnabledDualServerMode() && WebH5Manager.isTheH5InTheVsfaList(WebServiceCachedUrl)) {
                    try {
                        Uri webUri2 = Uri.parse(VSfaConfig.getLastLoginEntity().getWebUrl2());
                        // Only a missing leading slash is added here; repeated slashes are not
                        // collapsed, unlike getFullURLString.
                        fullUrl = String.format("%s://%s%s%s", webUri2.getScheme(), webUri2.getAuthority(), !WebServiceCachedUrl.startsWith("/") ? "/" : "",WebServiceCachedUrl);
                        DomainID = String.format("%s&OtherDomainID=%s",VSfaConfig.getLastLoginEntity().getDomainID2(),DomainID);
                    } catch (Exception ex) {
                        LogEx.w("双后台H5地址拼接异常","WebUrl2=",VSfaConfig.getLastLoginEntity().getWebUrl2(),"needJointUrl=",WebServiceCachedUrl,ex);
                    }
                }
            }
            //不带参数时追加身份参数,否则替换其中的占位符
            return !fullUrl.contains("?") ? String.format("%s&DomainID=%s&AccountID=%s&PersonID=%s&CustomerID=%s",
                    String.format("%s?did=%s&aid=%s&pid=%s",fullUrl,DomainID,VSfaConfig.getLastLoginEntity().getAccountID(), VSfaConfig.getLastLoginEntity().getPersonID()),
                    DomainID,
                    VSfaConfig.getLastLoginEntity().getAccountID(),
                    VSfaConfig.getLastLoginEntity().getPersonID(),
                    TextUtils.valueOfNoNull(CustomerID)): fullUrl.replace("$domain_id$",DomainID).replace("$account_id$", VSfaConfig.getLastLoginEntity().getAccountID()).replace("$person_id$", VSfaConfig.getLastLoginEntity().getPersonID()).replace("$customer_id$", TextUtils.valueOfNoNull(CustomerID));
        }catch (Exception e){
            // Any exception shows a long toast with the input, logs it and returns null, so
            // callers must handle null.
            ToastEx.makeTextAndShowLong("待拼接的网址有误:"+ WebServiceCachedUrl);
            LogEx.e("getWebServiceUrl",WebServiceCachedUrl,e);
            return null;
        }
    }
    /**
     * 旧版H5页面地址：拼接服务器地址与身份参数(不带客户)
     */
    public static String getWebServiceUrl_V1(String WebServiceCachedUrl){
        // Passes a null CustomerID, so only the customer part is left empty or unresolved.
        return getWebServiceUrl(WebServiceCachedUrl, null);
    }

    /**
     * 新版H5页面地址：拼接服务器地址与身份参数(带客户ID)
     */
    public static String getWebServiceUrl_V2(String WebServiceCachedUrl, @Nullable String CustomerID){
        return getWebServiceUrl(WebServiceCachedUrl, CustomerID);
    }

    public static String getWebServiceUrl(Context context,String WebServiceCachedUrl){
        try{
            // A null from the two-argument form is passed straight back.
            String newUrl = getWebServiceUrl(WebServiceCachedUrl,null);
            if(newUrl==null){
                return null;
            }
            // Template placeholders are filled only inside WorkStepManagerActivity. $MS137_ID$
            // gets the template TID, and $CustomerID$ is filled only when a customer entity
            // exists; elsewhere both stay in the URL.
            if(context instanceof WorkStepManagerActivity) {
                WorkStepManagerActivity workStepManagerActivity = (WorkStepManagerActivity)context;
                newUrl = newUrl.replace("$MS137_ID$", workStepManagerActivity.getMS137_WorkTemplateEntity().getTID());
                if(workStepManagerActivity.getCustomerEntity()!=null){
                    newUrl = newUrl.replace("$CustomerID$", workStepManagerActivity.getCustomerID());
                }
            }
            LogEx.i("====getWebServiceUrl.URL====", newUrl);
            return newUrl;
        }catch (Exception e){
            LogEx.w("====getWebServiceUrl.URL====",WebServiceCachedUrl,e);
            return null;
        }
    }

    /**
     * 判断传入的Url是否允许进行HTTPS连接(对该地址发起HEAD请求实地探测)
     * @return 返回true表示可以使用https,false表示不支持,null表示无法判断
     */
    @Nullable
    @WorkerThread
    public static Boolean isHTTPS(String url){
        if(url.matches("^https://(\\d{1,3}\\.){3}\\d{1,3}:.*")){
            LogEx.d("IsHTTPS","检测到数字IP地址,无需探测",url);
            return false;
        }
        long startTime = SystemClock.elapsedRealtime();
        HttpURLConnection conn = null;
        try {
            //执行检测
            URL url1 = new URL(url);
            conn = (HttpURLConnection) url1.openConnection();
            conn.setRequestMethod("HEAD");
            // Connect and read timeouts are each 60 seconds, so the probe can block for a long
            // time and must stay off the main thread.
            conn.setReadTimeout(60 * 1000);
            conn.setConnectTimeout(60 * 1000);
            conn.setRequestProperty("Connection", "Close");
            // Redirects are not followed, so a 3xx answer falls to the null branch below instead
            // of reaching another host.
            conn.setInstanceFollowRedirects(false);
            conn.setDefaultUseCaches (false);
            conn.setUseCaches(false);
            conn.connect();
            final int responseCode = conn.getResponseCode();
            // Only 200 counts as true; any other code, such as 301 or 404, gives null, meaning
            // undetermined.
            if(responseCode == HttpURLConnection.HTTP_OK){
                LogEx.d("IsHTTPS","HTTPS能正常请求!","探测耗时(毫秒)=",SystemClock.elapsedRealtime()-startTime,url);
                return true;
            }else {
                LogEx.w("IsHTTPS","HTTPS请求出现未知异常状态码","探测耗时(毫秒)=",SystemClock.elapsedRealtime()-startTime,"responseCode=",responseCode,url);
                return null;
            }
        }catch (Exception e) {
            // The message of the cause exception is checked for SSL/TLS keywords; a match gives
            // false, and any other failure gives null.
            Throwable innerExcepton = LogHelper.getCauseException(e);
            final String message = TextUtils.valueOfNoNull(innerExcepton == null ? null : innerExcepton.getMessage());
            if (message.contains("handshake aborted") || message.contains("ssl=")|| message.contains("SSL")|| message.contains("TLS") || message.contains("WRONG_VERSION_NUMBER") || message.contains("protocol error")) {
                //含SSL/TLS相关关键词时视为不支持HTTPS
                LogEx.d("IsHTTPS","检测到不支持HTTPS","探测耗时(毫秒)=",SystemClock.elapsedRealtime()-startTime,url,message);
                return false;
            }else{
                LogEx.w("IsHTTPS","探测HTTPS时出现未知异常","探测耗时(毫秒)=",SystemClock.elapsedRealtime()-startTime,url,e.getMessage(),message);
                return null;
            }
        } finally {
            if (conn != null) {
                // Runs on every exit, including the returns inside the try and catch blocks.
                conn.disconnect();
            }
        }
    }
}
