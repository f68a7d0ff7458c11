/*
 * Holds the sync module's connection settings in memory: two sync URLs, an API URL, an image
 * upload URL, two tokens, a second domain ID, a local storage path, a retry count and a
 * dual-server flag. It is a plain bean, so each setter stores its argument exactly as given with
 * no validation, and no field is derived from another.
 */
package com.sylatia.datasync2.config;

public class DataSyncConfigInfo {
    /**
     * Key name kept next to the retry setting; nothing in this class reads it.
     */
    public static final String KEY_OF_NETWORK_RETRY_TIMES = "networkRetryTimes";
    private String dataSyncUrl;
    private String dataSyncUrl2;
    private String mDomainID2;
    private String locaStorageEnvironmentPath;
    /**
     * Kept as a String, so any caller that needs a number must parse it and deal with null or
     * non-numeric text itself.
     */
    private String netWorkRetryTimes;
    private String mApiUrl;
    private String uploadImageUrl;
    private String mToken;
    private String mToken2;
    /**
     * False until setIsEnabledDualServerMode is called; the second URL, token and domain fields
     * are stored whatever this flag holds.
     */
    private boolean mIsEnabledDualServerMode;

    public String getApiUrl() {
        return mApiUrl;
    }
    public void setApiUrl(String apiUrl) {
        mApiUrl = apiUrl;
    }

    public String getDataSyncUrl() {
        return dataSyncUrl;
    }
    public void setDataSyncUrl(String dataSyncUrl) {
        this.dataSyncUrl = dataSyncUrl;
    }

    public String getDataSyncUrl2() {
        return dataSyncUrl2;
    }
    public void setDataSyncUrl2(String dataSyncUrl2) {
        this.dataSyncUrl2 = dataSyncUrl2;
    }

    public String getDomainID2() {
        return mDomainID2;
    }
    public void setDomainID2(String DomainID2) {
        this.mDomainID2 = DomainID2;
    }

    public String getLocaStorageEnvironmentPath() {
        return locaStorageEnvironmentPath;
    }
    public void setLocaStorageEnvironmentPath(String locaStorageEnvironmentPath) {
        this.locaStorageEnvironmentPath = locaStorageEnvironmentPath;
    }

    public String getNetWorkRetryTimes() {
        return netWorkRetryTimes;
    }
    public void setNetWorkRetryTimes(String netWorkRetryTimes) {
        this.netWorkRetryTimes = netWorkRetryTimes;
    }

    public String getToken() {
        return mToken;
    }
    public void setToken(String token) {
        mToken = token;
    }

    public String getToken2() {
        return mToken2;
    }
    public void setToken2(String token2) {
        mToken2 = token2;
    }

    public String getUploadImageUrl() {
        return uploadImageUrl;
    }
    public void setUploadImageUrl(String uploadImageUrl) {
        this.uploadImageUrl = uploadImageUrl;
    }

    public boolean isEnabledDualServerMode() {
        return mIsEnabledDualServerMode;
    }
    public void setIsEnabledDualServerMode(boolean isEnable) {
        mIsEnabledDualServerMode = isEnable;
    }
}
