/*
 * Defines a checked exception that carries an integer error code, plus two static lookups that
 * turn codes into localized message strings. Only the (int, ...) constructors set the code. Every
 * other constructor leaves it at 500. getMessageInfo maps a server status string by its hundreds
 * range to a string resource. getSyncExceptionCodeMessage maps client-side CustomExceptionCode
 * constants one to one. Both return an empty string and log a warning when no branch matches, so
 * callers must allow for an empty message.
 */
package com.sylatia.datasync2;

import com.sylatia.datasync.R;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;

/*
    SyncTaskException:
      同步任务异常，携带错误码（默认500），
      可根据服务器响应的状态码或客户端自定义错误码取得对应的提示信息。
 */

public class SyncTaskException extends Exception {
    private static final String TAG = "DataSync|SyncTaskException";

    private static final long serialVersionUID = 5032181867463522888L;

    public SyncTaskException() {
        super();
    }

    public SyncTaskException(String message) {
        super(message);
    }

    public SyncTaskException(Throwable cause) {
        super(cause);
    }

    public SyncTaskException(int code, String message) {
        super(message);
        this._code = code;
    }

    public SyncTaskException(int code, Throwable cause) {
        super(cause);
        this._code = code;
    }

    /**
     * Field initializers run after super() and before the rest of each constructor body. So this
     * 500 is in place first, and the (int, ...) constructors then overwrite it even though the
     * field is declared below them.
     */
    private int _code = 500;

    public int getCode() {
        return _code;
    }

    //处理服务器返回的状态码
    public static String getMessageInfo(String responseCode) {
        String secondInfo = "";
        // 500 is passed as the fallback value for the conversion. When that fallback is used, it
        // falls in the 5xx branch and yields the service-error text.
        int ResponseCode = Utils.obj2int(responseCode, 500);
        if (ResponseCode >= 500 && ResponseCode < 600) {
            //5开头
            secondInfo = TextUtils.getString(R.string.error_of_exception_service);
        } else if (ResponseCode >= 400 && ResponseCode < 500) {
            //4开头
            secondInfo = TextUtils.getString(R.string.sync_service_exception_of_fail);
        } else if (ResponseCode >= 300 && ResponseCode < 400) {
            //3开头
            secondInfo = TextUtils.getString(R.string.sync_service_exception_of_error_export_import);
        } else if (ResponseCode >= 200 && ResponseCode < 300) {
            //2开头
            secondInfo = TextUtils.getString(R.string.sync_service_exception_of_error_file_fail);
        } else if (ResponseCode >= 100 && ResponseCode < 200) {
            //1开头
            if (ResponseCode == 199) {
                // Within the 1xx range only 199 gets its own message. Every other 1xx code shares
                // the failure text used for the 4xx range.
                secondInfo = TextUtils.getString(R.string.sync_service_requesting_exception_of);
            } else {
                secondInfo = TextUtils.getString(R.string.sync_service_exception_of_fail);
            }
        } else {
            // Codes below 100 or at 600 and above end here. secondInfo stays empty, so the caller
            // receives an empty string.
            LogEx.w(TAG, "SyncTaskException", "服务器响应未知code", responseCode);
        }
        return secondInfo;
    }

    //处理同步过程异常错误信息，有客户端程序异常抛上来的错误
    public static String getSyncExceptionCodeMessage(int code) {
        // Stays empty for any code that matches no case below.
        String result = "";
        switch (code) {
            case CustomExceptionCode.ERROR_UPLOAD_MESSAGE_OF_NONE_NET:
                result = TextUtils.getString(R.string.error_upload_data_of_none_net);
                break;
            case CustomExceptionCode.ERROR_UPLOAD_IMAGE_MESSAGE_OF_NONE_NET:
                result = TextUtils.getString(R.string.error_upload_image_of_none_net);
                break;
            case CustomExceptionCode.ERROR_DOWN_MESSAGE_OF_NONE_NET:
                result = TextUtils.getString(R.string.error_down_data_of_none_net);
                break;
            case CustomExceptionCode.ERROR_MESSAGE_OF_NOSD:
                result = TextUtils.getString(R.string.error_of_no_sd);
                break;
            case CustomExceptionCode.ERROR_MESSAGE_OF_NO_OBJECT_ID:
                result = TextUtils.getString(R.string.error_of_no_object_id);
                break;
            case CustomExceptionCode.RRROR_MESSAGE_OF_NO_REQUEST_CONTENT:
                result = TextUtils.getString(R.string.error_of_no_request_content);
                break;
            case CustomExceptionCode.ERROR_MESSAGE_OF_NO_SERVICE_RESPNSE:
                result = TextUtils.getString(R.string.error_of_no_service_response);
                break;
            case CustomExceptionCode.ERROR_MESSAGE_OF_SERVICE:
                result = TextUtils.getString(R.string.error_of_exception_service);
                break;
            case CustomExceptionCode.ERROR_MESSAGE_NO_OF_UPLOAD_IMAGE_URL:
                result = TextUtils.getString(R.string.error_of_no_image_url);
                break;
            case CustomExceptionCode.ERROR_MESSAGE_NO_OF_LOACAL_FILE:
                result = TextUtils.getString(R.string.error_of_no_local_file);
                break;
            // Switch labels must be distinct constants, so this is a different value from
            // RRROR_MESSAGE_OF_NO_REQUEST_CONTENT above, and it maps to a different resource
            // string.
            case CustomExceptionCode.ERROR_MESSAGE_OF_NO_REQUEST_CONTENT:
                result = TextUtils.getString(R.string.error_of_none_request_content);
                break;
            default:
                // An unlisted code is only logged; the method still returns the empty result.
                LogEx.w(TAG, "CustomExceptionCode", code);
        }
        return result;
    }
}
