/*
 * Wraps NetUtils.post for the sync service with static helpers. One helper downloads raw bytes and
 * reports percent progress to an optional listener. Another decodes a JSON response body into a
 * SyncResponse. The plain post combines sending and decoding and logs request size, response size,
 * network time and parse time.
 */
package com.sylatia.datasync2.serviceProxy;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.sylatia.datasync.R;
import com.sylatia.datasync2.IProgressListener;
import com.sylatia.datasync2.SyncResponse;
import com.sylatia.datasync2.CustomExceptionCode;
import com.sylatia.datasync2.SyncTaskException;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceProxy
{
    private static final String TAG = "DataSync|ServiceProxy";

    public static byte[] DownPostWithProgress(String requestUrl, final byte[] requestData, @Nullable final IProgressListener listener) throws Exception
    {
        // elapsedRealtime is monotonic, so the measured duration is unaffected by wall-clock
        // changes.
        long timeOfBegin = SystemClock.elapsedRealtime();
        byte[] responseData = NetUtils.post(requestUrl, requestData, true,
                (totalLength, currentLength, per1024Length, outputStream) ->
                {
                    // Progress uses integer percent, for example 512 of 2048 bytes gives
                    // 512*100/2048 = 25.
                    if (listener != null)
                        listener.notifyProcess("数据下载中", currentLength * 100 / totalLength, 100, null);
                });
        // A length of -1 is logged when the data is null.
        LogEx.i(TAG, "DownPost", "请求长度=", (requestData == null ? -1 : requestData.length), "返回长度=", (responseData == null ? -1 : responseData.length), "请求耗时=", (SystemClock.elapsedRealtime() - timeOfBegin));
        return responseData;
    }

    public static SyncResponse handlerPostByte(byte[] post) throws Exception
    {
        // An empty decoded body raises SyncTaskException with the no-response code before any JSON
        // parsing.
        String strRet = new String(post, "utf-8");
        if (TextUtils.isEmpty(strRet))
        {
            throw new SyncTaskException(CustomExceptionCode.ERROR_MESSAGE_OF_NO_SERVICE_RESPNSE, TextUtils.getString(R.string.error_of_no_service_response));
        }
        SyncResponse ret = new SyncResponse();
        try
        {
            JSONObject js = new JSONObject(strRet);
            // All four keys are required. A missing key or a wrong type throws JSONException,
            // which is logged with the raw text and rethrown.
            ret.setCode(js.getInt("Code"));
            ret.setDownloadData(js.getString("DownloadData"));
            ret.setLastSyncTime(js.getString("LastSyncTime"));
            ret.setMessage(js.getString("Message"));
        } catch (JSONException e)
        {
            LogEx.w(TAG, "handlerPostByte", e, strRet);
            throw e;
        }
        return ret;
    }

    public static SyncResponse post(String requestUrl, byte[] requestData, boolean... isGzip) throws Exception
    {
        long timeOfBegin = SystemClock.elapsedRealtime();
        // isGzip defaults to true. post(url, data) compresses, and only post(url, data, false)
        // turns it off.
        byte[] responseData = NetUtils.post(requestUrl, requestData, isGzip.length <= 0 || isGzip[0]);
        // The middle timestamp separates network time from parse time in the log.
        long timeOfMiddle = SystemClock.elapsedRealtime();
        SyncResponse response = handlerPostByte(responseData);
        LogEx.i(TAG, "POST", "请求长度=", (requestData == null ? -1 : requestData.length), "返回长度=", (responseData == null ? -1 : responseData.length), "请求耗时=", (timeOfMiddle - timeOfBegin), "序列化耗时=", (SystemClock.elapsedRealtime() - timeOfMiddle));
        return response;
    }
}
