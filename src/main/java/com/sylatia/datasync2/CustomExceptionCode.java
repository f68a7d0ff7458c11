/*
 * Holds integer error codes 50 through 60 for sync failures: no network when uploading, uploading
 * images or downloading, no SD card, a missing object, an empty request, no or failed server
 * response, and a missing upload URL or local file.
 */
package com.sylatia.datasync2;

/**
 * Two constants describe an empty request: RRROR_MESSAGE_OF_NO_REQUEST_CONTENT with 55, which
 * DownloadDataTaskProcessor passes to SyncTaskException, and ERROR_MESSAGE_OF_NO_REQUEST_CONTENT
 * with 60.
 */
public class CustomExceptionCode {
    /**
     * 异常信息代码--无网络ERROR_UPLOAD_MESSAGE_OF_NONE_NET
     */
    public static final int ERROR_UPLOAD_MESSAGE_OF_NONE_NET = 50;

    /**
     * 异常信息代码--无网络-上传图片ERROR_UPLOAD_IMAGE_MESSAGE_OF_NONE_NET
     */
    public static final int ERROR_UPLOAD_IMAGE_MESSAGE_OF_NONE_NET = 51;

    /**
     * 异常信息代码--无网络-下载ERROR_DOWN_MESSAGE_OF_NONE_NET
     */
    public static final int ERROR_DOWN_MESSAGE_OF_NONE_NET = 52;

    /**
     * 异常信息代码--无SD卡--ERROR_MESSAGE_OF_NOSD
     */
    public static final int ERROR_MESSAGE_OF_NOSD = 53;

    /**
     * 异常信息代码--未找到Object对象--ERROR_MESSAGE_OF_NO_OBJECT_ID
     */
    public static final int ERROR_MESSAGE_OF_NO_OBJECT_ID = 54;

    /**
     * 异常信息代码--请求内容为空--ERROR_MESSAGE_OF_NO_REQUEST_CONTENT
     */
    public static final int RRROR_MESSAGE_OF_NO_REQUEST_CONTENT = 55;

    /**
     * 异常信息代码--服务端无返回--ERROR_MESSAGE_OF_NO_SERVICE_RESPNSE
     */
    public static final int ERROR_MESSAGE_OF_NO_SERVICE_RESPNSE = 56;

    /**
     * 异常信息代码--服务返回错误--ERROR_MESSAGE_OF_SERVICE
     */
    public static final int ERROR_MESSAGE_OF_SERVICE = 57;

    /**
     * 异常信息代码--上传文件URL为空--ERROR_MESSAGE_NO_OF_UPLOAD_IMAGE_URL
     */
    public static final int ERROR_MESSAGE_NO_OF_UPLOAD_IMAGE_URL = 58;

    /**
     * 异常信息代码--本地文件为空--ERROR_MESSAGE_NO_OF_LOACAL_FILE
     */
    public static final int ERROR_MESSAGE_NO_OF_LOACAL_FILE = 59;

    /**
     * 错误代码--请求内容为空--ERROR_MESSAGE_OF_NO_REQUEST_CONTENT
     */
    public static final int ERROR_MESSAGE_OF_NO_REQUEST_CONTENT = 60;

}
