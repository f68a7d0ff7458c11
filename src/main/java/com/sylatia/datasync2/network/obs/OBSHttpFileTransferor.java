/*
 * Supplies the OBS settings that BaseOSSFileTransferor works from, and also overrides the
 * signed-download action name and the resumable upload step. UploadResumable returns false without
 * uploading for files under 10 MiB; larger files are sent in 1 MiB parts through the OBS client
 * library, using the credentials currently held by getTokenManger(), and it returns true once the
 * multipart upload completes.
 */
package com.sylatia.datasync2.network.obs;

import android.content.Context;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncState;
import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.network.BaseOSSFileTransferor;
import com.sylatia.datasync2.network.OSSTokenManger;
import com.obs.services.AbstractFileClient;
import com.obs.services.ObsClient;
import com.obs.services.model.CompleteMultipartUploadResult;
import com.obs.services.model.UploadFileRequest;

import java.io.File;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.StreamUtils;

public class OBSHttpFileTransferor extends BaseOSSFileTransferor {
    public OBSHttpFileTransferor(Context context, SyncState syncState) throws SyncTaskException {
        super(context, syncState);
    }

    /**
     * Builds a token manager with application context, code name OBS and the same two action names
     * the overrides below return, for callers that have no transferor instance.
     */
    public static OSSTokenManger getTokenManger(Context context) {
        return new OSSTokenManger(context.getApplicationContext(), "OBS", "Huawei.OBS.Signature", "Huawei.CDN.Signature");
    }

    @Override
    public String getCodeName() {
        return "OBS";
    }

    @Override
    protected String getTokenApiActionName() {
        return "Huawei.OBS.Signature";
    }

    @Override
    protected String getAuthUrlApiActionName() {
        return "Huawei.CDN.Signature";
    }

    @Override
    protected String getCm01KeyOfBucketName() {
        return "C339." + getCodeName();
    }

    @Override
    protected String getCm01KeyOfRegion() {
        return "C340." + getCodeName();
    }

    @Override
    protected String getUploadImageEndpoint(String region) {
        return String.format("obs.%s.myhuaweicloud.com", region);
    }

    @Override
    protected String getUploadImageUrlPrefix(String bucketName, String region) {
        return String.format("http://%s.obs.%s.myhuaweicloud.com/", bucketName, region);
    }

    @Override
    protected boolean UploadResumable(String uploadKey, @NonNull File uploadFile) {
        // The limit is 10485760 bytes; a file of exactly that size takes the resumable path.
        if (uploadFile.length() < 10 * 1024 * 1024)
            return false;
        // The client reads whatever credentials the token manager holds right now; nothing here
        // refreshes them.
        AbstractFileClient fileClient = new ObsClient(getTokenManger().getAccessKeyId(), getTokenManger().getAccessKeySecret(), getTokenManger().getSecurityToken(), mUploadImageEndpoint);
        UploadFileRequest request = new UploadFileRequest(mBucketName, uploadKey);
        //1、初始化分段上传时所需的参数 bucketName->存储桶名称，objectKey->待上传文件的文件名，uploadFile待上传文件文件名
        request.setUploadFile(uploadFile.getAbsolutePath());
        //2、设置并发线程数
        request.setTaskNum(1);
        //3、设置分段大小：按段大小分段，此处表示按照1M字节大小/段进行分段上传
        request.setPartSize(1024 * 1024L);
        //4、enableCheckpoint是否开启断点续传模式
        request.setEnableCheckpoint(true);
        //5、enableCheckSum是否开启SHA256校验值模式
        request.setEnableCheckSum(true);
        try {
            // A 25.5 MiB file is split into 26 parts of at most 1 MiB, sent one at a time; any
            // exception from uploadFile propagates to the caller after the client is closed.
            CompleteMultipartUploadResult result = fileClient.uploadFile(request);
            LogEx.i(TAG, "断点续传上传成功=", result.getObjectUrl());
        } finally {
            // The upload outcome is already determined; a failed close is not reported.
            StreamUtils.closeQuietly(fileClient);
        }
        // Reached only when uploadFile returned normally, so true means the whole multipart upload
        // completed.
        return true;
    }
}
