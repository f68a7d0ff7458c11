/*
 * Uploads files to Aliyun OSS by filling in the BaseOSSFileTransferor hooks. Those hooks supply
 * the endpoint and public URL templates, the lookup keys for bucket and region, the token API
 * action name, and a resumable upload path. Resumable upload is used only for files of 10 MiB or
 * more. It builds a fresh OSSClient from the token manager's STS credentials and keeps its
 * progress in a record directory next to the file. A static helper checks whether the stored
 * credential expiry has passed.
 */
package com.sylatia.datasync2.network.oss;

import android.content.Context;

import androidx.annotation.NonNull;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.sylatia.datasync2.SyncState;
import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.network.BaseOSSFileTransferor;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;

public class OSSHttpFileTransferor extends BaseOSSFileTransferor
{
    public OSSHttpFileTransferor(Context context, SyncState syncState) throws SyncTaskException
    {
        super(context, syncState);
    }

    /**
     * Whether the stored STS credentials (OSSServerRequestHeadParams) are missing or expired. The
     * stored time is the credentials' UTC Expiration, e.g. "2026-12-15T10:00:00Z".
     */
    public static boolean isOverAvaliableTime(Context context) {
        String expiration = new OSSServerRequestHeadParams(context).getLastTime();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(expiration)) return true;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The credentials count as expired when the expiry is not strictly after InnerClock's
            // current date, so an expiry equal to now is expired.
            return !format.parse(expiration).after(InnerClock.getCurrentDate());
        } catch (ParseException e) {
            LogEx.w("OSSHttpFileTransferor", "isOverAvaliableTime", expiration, e);
            // An unparsable expiry is treated the same as a missing one.
            return true;
        }
    }

    @Override
    protected String getUploadImageEndpoint(String region)
    {
        // For example, region "oss-cn-hangzhou" gives "oss-cn-hangzhou.aliyuncs.com".
        return String.format("%s.aliyuncs.com", region);
    }

    @Override
    protected String getUploadImageUrlPrefix(String bucketName, String region)
    {
        return String.format("http://%s.%s.aliyuncs.com/", bucketName, region);
    }

    @Override
    protected String getCm01KeyOfBucketName()
    {
        return "C339";
    }

    @Override
    protected String getCm01KeyOfRegion()
    {
        return "C340";
    }

    @Override
    protected String getTokenApiActionName()
    {
        return "Ali.OSS.Signature";
    }

    @Override
    protected boolean UploadResumable(String objectName, @NonNull final File file) throws Exception
    {
        // 仅对不小于10MB的文件使用断点续传
        if(file.length() < 10485760)return false;
        // Only files of at least 10485760 bytes reach this point. The endpoint and bucket come
        // from inherited fields.
        String endpoint = mUploadImageEndpoint;
        // A new client is built on every call from the token manager's current key id, secret and
        // security token, so credentials refreshed between uploads are used.
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(getTokenManger().getAccessKeyId(), getTokenManger().getAccessKeySecret(), getTokenManger().getSecurityToken());
        OSSClient oss = new OSSClient(mContext, endpoint, credentialProvider);
        String bucketName = mBucketName;
        String uploadFilePath = file.getAbsolutePath();
        // For example, /sdcard/a.mp4 keeps its progress in /sdcard/a.mp4.uploadFile_record, so a
        // later upload of the same path can resume from it.
        String recordDirectory = uploadFilePath + ".uploadFile_record";

        // 创建断点上传请求，参数中给出断点记录文件的保存路径
        File recordDirectoryFile = new File(recordDirectory);
        // The record directory is created before the request is built.
        if (!recordDirectoryFile.exists()) recordDirectoryFile.mkdirs();
        // Cancelling keeps the parts already uploaded, because setDeleteUploadOnCancelling is
        // false.
        ResumableUploadRequest request = new ResumableUploadRequest(bucketName, objectName, uploadFilePath, recordDirectory);
        // 设置进度回调
        request.setDeleteUploadOnCancelling(false);
        request.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>()
        {
            @Override
            public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize)
            {
                // Progress is only logged and is not reported to any listener.
                LogEx.d(TAG, file.getName(), "resumableUpload", "currentSize: " + currentSize + " totalSize: " + totalSize);
            }
        });
        // This call is synchronous. Upload failures propagate as exceptions instead of returning
        // false.
        ResumableUploadResult result = oss.resumableUpload(request);
        LogEx.i(TAG, "断点续传上传成功", "StatusCode=", result.getStatusCode(), "ServerCallbackReturnBody=", result.getServerCallbackReturnBody(),
                "ResponseHeader=", result.getResponseHeader());
        // True means this method handled the file.
        return true;
    }

    @Override
    public String getCodeName()
    {
        return "OSS";
    }
}
