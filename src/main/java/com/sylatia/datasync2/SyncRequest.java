/*
 * Holds one sync request, which callers turn into JSON with objectToString and send as the first
 * line of a post, followed by a newline and the Base64 upload data. copyNewRequest builds a
 * request for one new job from a stored one. It copies the identity and version fields, and sets a
 * new module code, request id and transform type. Fields it does not copy are left null.
 */
package com.sylatia.datasync2;

import java.util.List;

import net.fentalio.framework.utils.JsonUtils;

/**
 * 表同步请求
 */
public class SyncRequest {
    /**
     * Fields keep their capitalized names because objectToString hands the object itself to
     * JsonUtils, and SyncState parses it back with JsonUtils, so renaming a field may change the
     * stored and sent JSON.
     */
    private String DomainID;
    private String PersonID;
    private String AccountID;
    private String Token;
    private String RequestID;
    private String OperationCode;
    private String Platform;
    private String AppVersion;
    private String SchemaVersion;
    private String ModuleCode;
    private String TransformType;

    /**
     * 下载表请求
     */
    private List<DownloadDataItem> DownloadTables;

    private String UploadFiles;

    /**
     * 复制新的请求对象
     */
    public static SyncRequest copyNewRequest(SyncRequest syncRequest, final String newModuleCode, final String newRequestID,final String transformType) {
        // Platform, DownloadTables and UploadFiles are not copied, so they stay null in the
        // result; a null syncRequest throws NullPointerException at the first getter.
        SyncRequest request = new SyncRequest();
        request.setDomainID(syncRequest.getDomainID());
        request.setPersonID(syncRequest.getPersonID());
        request.setAccountID(syncRequest.getAccountID());
        request.setToken(syncRequest.getToken());
        request.setAppVersion(syncRequest.getAppVersion());
        request.setSchemaVersion(syncRequest.getSchemaVersion());
        request.setModuleCode(newModuleCode);
        request.setRequestID(newRequestID);
        // 传输类型 "4" 按 "2" 发送
        request.setTransformType("4".equals(transformType)? "2" : transformType);
        // The operation code always equals the final transform type: passing "1" gives "1" for
        // both, and passing "4" gives "2" for both.
        request.setOperationCode(request.getTransformType());
        return request;
    }

    public String getAccountID() {
        return AccountID;
    }

    public void setAccountID(String accountID) {
        AccountID = accountID;
    }

    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String appVersion) {
        AppVersion = appVersion;
    }

    public String getDomainID() {
        return DomainID;
    }

    public void setDomainID(String domainID) {
        DomainID = domainID;
    }

    public List<DownloadDataItem> getDownloadTables() {
        return DownloadTables;
    }

    public void setDownloadTables(List<DownloadDataItem> downloadTables) {
        DownloadTables = downloadTables;
    }

    public String getModuleCode() {
        return ModuleCode;
    }

    public void setModuleCode(String moduleCode) {
        ModuleCode = moduleCode;
    }

    public String getOperationCode() {
        return OperationCode;
    }

    public void setOperationCode(String operationCode) {
        OperationCode = operationCode;
    }

    public String getPersonID() {
        return PersonID;
    }

    public void setPersonID(String personID) {
        PersonID = personID;
    }

    public String getPlatform() {
        return Platform;
    }

    public void setPlatform(String platform) {
        Platform = platform;
    }

    public String getRequestID() {
        return RequestID;
    }

    public void setRequestID(String requestID) {
        RequestID = requestID;
    }

    public String getSchemaVersion() {
        return SchemaVersion;
    }

    public void setSchemaVersion(String schemaVersion) {
        SchemaVersion = schemaVersion;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

    public String getTransformType() {
        return TransformType;
    }

    public void setTransformType(String transformType) {
        TransformType = transformType;
    }

    public String getUploadFiles() {
        return UploadFiles;
    }

    public void setUploadFiles(String uploadFiles) {
        UploadFiles = uploadFiles;
    }

    /**
     * SyncMessageRecipientUploadThread appends a newline and the Base64 package to this string
     * before posting it.
     */
    public String objectToString() {
        return JsonUtils.toJson(this);
    }
}
