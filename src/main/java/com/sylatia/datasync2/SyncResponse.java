/*
 * Carries the server's reply to a sync post: a numeric code, a message, download data and the last
 * sync time. getRequestByGson parses it from JSON text, and isSuccess judges the result from the
 * code alone.
 */
package com.sylatia.datasync2;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;

public class SyncResponse {
    private int _code;
    private String _downloadData;
    private String _lastSyncTime;
    private String _message;

    /**
     * Empty text gives null rather than an object, so callers must check before calling isSuccess.
     */
    public static SyncResponse getRequestByGson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            return JsonUtils.fromJson(json, SyncResponse.class);
        }
    }

    public SyncResponse(int code, String message, String downloadData, String lastSyncDateStr) {
        this._code = code;
        this._message = message;
        this._downloadData = downloadData;
        this._lastSyncTime = lastSyncDateStr;
    }
    /**
     * _code stays 0 here, which isSuccess reads as success.
     */
    public SyncResponse(){

    }

    public int getCode() {
        return _code;
    }

    public void setCode(int code) {
        this._code = code;
    }

    public String getDownloadData() {
        return _downloadData;
    }

    public void setDownloadData(String downloadData) {
        this._downloadData = downloadData;
    }

    public String getLastSyncTime() {
        return _lastSyncTime;
    }

    public void setLastSyncTime(String lastSyncDateStr) {
        this._lastSyncTime = lastSyncDateStr;
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String msg) {
        this._message = msg;
    }

    /**
     * Any code below 100 counts as success, for example 0 or 99, while 100 and above fail.
     */
    public boolean isSuccess() {
        return 100 > _code;
    }
}
