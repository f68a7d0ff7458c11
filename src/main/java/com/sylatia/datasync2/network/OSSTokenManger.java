/*
 * Keeps temporary object-storage credentials (access key id, secret, security token and expiry
 * time) in a BaseState named "TokenManger." plus the code name, and refreshes them from the sync
 * API only when they are missing or close to expiring. ensureHadValidToken first asks
 * isValidToken; only on a miss does it post the account fields and hand the reply to
 * requestValidToken_ProcessResult, which stores all four values and commits. getAuthUrlOnlineSync
 * is a separate call to a second API action that asks for a signed download link for one file.
 */
package com.sylatia.datasync2.network;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.sylatia.datasync2.SyncRequest;
import com.sylatia.datasync2.SyncState;

import java.util.Calendar;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;

import org.json.JSONObject;

public class OSSTokenManger extends BaseState {
    private static final String TAG = "对象存储临时凭证";
    private final String mApiActionName;
    private final String mAuthUrlApiActionName;

    /**
     * codeName only changes the state name; the two action names are later appended as the action
     * query value of the API URL.
     */
    public OSSTokenManger(Context context, String codeName, String tokenApiActionName, String authUrlApiActionName) {
        super(context, "TokenManger." + codeName);
        mApiActionName = tokenApiActionName;
        mAuthUrlApiActionName = authUrlApiActionName;
    }

    @WorkerThread
    public boolean ensureHadValidToken(SyncState state) {
        // Cached credentials are reused without any network call while they are more than five
        // minutes from expiry.
        if (isValidToken()) {
            return true;
        }
        try {
            LogEx.i(TAG, "开始请求", getApiActionName());
            SyncRequest syncRequest = state.getSyncRequest();
            JSONObject params = new JSONObject();
            params.put("AccountID", syncRequest.getAccountID());
            params.put("DomainID", syncRequest.getDomainID());
            params.put("PersonID", syncRequest.getPersonID());
            params.put("Token", syncRequest.getToken());
            // For an apiUrl X and action A the posted URL is X?type=Product&action=A, with the
            // four account fields as the JSON body.
            String jsonResult = NetUtils.postWithString(state.getDataSyncConfigInfo().getApiUrl() + "?type=Product&action=" + getApiActionName(), params.toString(), false);
            return requestValidToken_ProcessResult(jsonResult);
        } catch (Exception e) {
            // Exceptions that NetUtils recognises are logged as warnings through the callback; the
            // rest are logged as errors, and both end in returning false.
            if (!NetUtils.handleAllKnownException((exception, message, detail) -> LogEx.w(TAG, "请求时出现已知异常", message), e))
                LogEx.e(TAG, "请求时出现未知异常", e);
        }
        return false;
    }

    public String getAccessKeyId() {
        return getString("accessKeyId", "");
    }

    public void setAccessKeyId(String accessKeyId) {
        putString("accessKeyId", accessKeyId);
    }

    public String getAccessKeySecret() {
        return getString("accessKeySecret", "");
    }

    public void setAccessKeySecret(String accessKeySecret) {
        putString("accessKeySecret", accessKeySecret);
    }

    public String getApiActionName() {
        return mApiActionName;
    }

    public String getAuthUrlApiActionName() {
        return mAuthUrlApiActionName;
    }

    /**
     * 获取OSS文件的下载链接
     *
     * @param defectUrl 文件存储的原始网络路径（如果获取失败则返回使用此路径）
     */
    @NonNull
    @WorkerThread
    public String getAuthUrlOnlineSync(SyncState state, String defectUrl) throws Exception {
        // Every failure path (blank reply, no Data object, blank AuthKey, or any Exception caught
        // below) ends by returning defectUrl unchanged.
        try {
            LogEx.i(TAG, getAuthUrlApiActionName(), defectUrl);
            SyncRequest syncRequest = state.getSyncRequest();
            JSONObject params = new JSONObject();
            params.put("AccountID", syncRequest.getAccountID());
            params.put("DomainID", syncRequest.getDomainID());
            params.put("PersonID", syncRequest.getPersonID());
            params.put("Token", syncRequest.getToken());
            Uri uri = Uri.parse(defectUrl);
            // FileName is the encoded path only, so a defectUrl ending in /a/b%20c.jpg?x=1 sends
            // /a/b%20c.jpg without the query.
            params.put("Parameters", new JSONObject().put("FileName", uri.getEncodedPath()));
            String jsonResult = NetUtils.postWithString(state.getDataSyncConfigInfo().getApiUrl() + "?type=Product&action=" + getAuthUrlApiActionName(), params.toString(), false);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(jsonResult)) {
                LogEx.w(TAG, getAuthUrlApiActionName(), "没有获取到有效的授权", "Url=", defectUrl, jsonResult);
                return defectUrl;
            }
            LogEx.i(TAG, getAuthUrlApiActionName(), "获取到的授权=", jsonResult, "Url=", defectUrl);
            JSONObject data = new JSONObject(jsonResult).optJSONObject("Data");
            if (data != null) {
                String auth = data.optString("AuthKey");
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(auth)) {
                    // The AuthKey text is appended as-is: with no existing query it follows "?",
                    // otherwise "&", so a URL already ending ?x=1 becomes ?x=1&AuthKey.
                    return defectUrl + (uri.getQuery() == null ? "?" : "&") + auth;
                }
            }
        } catch (Exception e) {
            if (!NetUtils.handleAllKnownException((exception, message, detail) -> LogEx.w(TAG, "请求时出现已知异常", message), e))
                LogEx.e(TAG, "请求时出现未知异常", e);
        }
        return defectUrl;
    }

    public String getExpiration() {
        // Unlike the other fields this defaults to null, which isValidToken treats the same as
        // blank, meaning no token yet.
        return getString("Expiration", null);
    }

    public void setExpiration(String expiration) {
        putString("Expiration", expiration);
    }

    public String getSecurityToken() {
        return getString("securityToken", "");
    }

    public void setSecurityToken(String securityToken) {
        putString("securityToken", securityToken);
    }

    public boolean isValidToken() {
        String lastTimeString = null;
        try {
            lastTimeString = getExpiration();
            if (TextUtils.isEmptyOrOnlyWhiteSpace(lastTimeString))
                return false;
            Calendar lastTime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd'T'HH:mm:ss'Z'", lastTimeString);
            // With an expiry of 10:00:00 the token counts as expired from just after 09:55:00, so
            // a refresh happens before the server rejects it.
            lastTime.add(Calendar.MINUTE, -5);//提前五分钟失效
            Calendar now = InnerClock.getCurrentCalendar();
            // after() is strict, so a clock reading of exactly 09:55:00 in that example still
            // counts as valid.
            if (now.after(lastTime)) {
                LogEx.d(TAG, "无效或已经过有效时间!", "lastTime=", lastTimeString, "now=", DateTimeUtils.getFormatedDateTime("MM-dd HH:mm:ss", now), "last=", DateTimeUtils.getFormatedDateTime("MM-dd HH:mm:ss", lastTime));
                return false;
            }
            return true;
        } catch (Throwable e) {
            LogEx.e(TAG, "lastTime=", lastTimeString, e);
            return false;
        }
    }

    private boolean requestValidToken_ProcessResult(String apiResult) throws Exception {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(apiResult)) {
            LogEx.w(TAG, "返回的结果居然为空!");
            return false;
        }
        JSONObject resultJsonObject = new JSONObject(apiResult);
        // ResultCode values of 100 or more are failures; a reply without ResultCode throws here
        // and is caught and logged in ensureHadValidToken.
        if (resultJsonObject.getInt("ResultCode") >= 100) {
            LogEx.w(TAG, "返回状态码异常", apiResult);
            return false;
        }
        // optString yields the text of Data whether it arrives as a nested object or as a JSON
        // string, so both shapes parse on the next steps.
        String jsonData = resultJsonObject.optString("Data");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(jsonData)) {
            LogEx.w(TAG, "返回Data为空", apiResult);
            return false;
        }
        jsonData = new JSONObject(jsonData).optString("Credentials");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(jsonData)) {
            LogEx.w(TAG, "返回Credentials为空", apiResult);
            return false;
        }
        JSONObject credentialsJsonObject = new JSONObject(jsonData);
        // All four credential fields are required; a missing one throws before commit() is
        // reached.
        setAccessKeySecret(credentialsJsonObject.getString("AccessKeySecret"));
        setAccessKeyId(credentialsJsonObject.getString("AccessKeyId"));
        setSecurityToken(credentialsJsonObject.getString("SecurityToken"));
        setExpiration(credentialsJsonObject.getString("Expiration"));
        // Commit only after every field is put, so the expiry stored with the keys belongs to the
        // same response.
        commit();
        LogEx.i(TAG, "请求成功", "下次过期时间=", credentialsJsonObject.getString("Expiration"));
        return true;
    }
}
