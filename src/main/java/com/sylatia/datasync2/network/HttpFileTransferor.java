/*
 * Uploads a local file to the configured upload URL in 32768-byte blocks, resuming from the size
 * the server already reports. Upload asks getRemoteFileSize for the remote length. It returns when
 * that length covers the local length, or, when the local file is missing, when the server has any
 * bytes. Otherwise it reads from that offset and sends each block through uploadFileBlock, which
 * retries that block alone. The retry count comes from the sync configuration and defaults to
 * three.
 */
package com.sylatia.datasync2.network;

import android.content.Context;
import android.os.Environment;

import com.sylatia.datasync.R;
import com.sylatia.datasync2.SyncResponse;
import com.sylatia.datasync2.SyncState;
import com.sylatia.datasync2.CustomExceptionCode;
import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.config.DataSyncConfigInfo;
import com.sylatia.datasync2.serviceProxy.ServiceProxy;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLEncoder;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;

public class HttpFileTransferor implements IFileTransferor {
    private static final String TAG = "DataSync|HttpFileTransferor";
    private static final int NETWORK_RETRY_TIMES = 3;
    /**
     * Each request carries at most this many bytes, and the offset sent to the server grows by
     * this amount per block.
     */
    private static final int BUFFER_SIZE = 32768;//32K
    private final DataSyncConfigInfo pConfigInfo;

    public HttpFileTransferor(Context context,SyncState syncState) {
        pConfigInfo = syncState.getDataSyncConfigInfo();
    }

    @Override
    public void Upload(String localFilePath,String pSourceFilePath) throws Exception {

        int retryTimes = getNetworkRetryTimes(pConfigInfo);

        //检查本地是否存在
        String filePathAndName = getLocalImageFilePath(pConfigInfo,localFilePath);
        // This check comes before the local file test, so a missing upload URL fails even when the
        // file is absent.
        String uploadUrl = pConfigInfo.getUploadImageUrl();
        if(TextUtils.isEmptyOrOnlyWhiteSpace(uploadUrl)){
            throw new SyncTaskException(CustomExceptionCode.ERROR_MESSAGE_NO_OF_UPLOAD_IMAGE_URL, TextUtils.getString(R.string.error_of_no_image_url));
        }
        File file = new File(filePathAndName);
        long offset;
        if (!file.exists()) {
            LogEx.i(TAG, String.format("检测到本地文件[%1$s]不存在,检查服务器上是否存在.", file));
            // A remote size of zero or less means the image is lost on both sides.
            long remoteSize = getRemoteFileSize(uploadUrl, pSourceFilePath, retryTimes);
            if (remoteSize <= 0) {//本地照片不存在但是服务器也没有，意味着图片确实丢失
                String errorInfo = String.format("本地文件[%1$s]不存在,服务器端也不存在,上传文件失败.", file);
                LogEx.i(TAG, errorInfo);
                throw new SyncTaskException(CustomExceptionCode.ERROR_MESSAGE_NO_OF_LOACAL_FILE,errorInfo);
            } else {
                LogEx.i(TAG, String.format("本地文件[%1$s]不存在,但服务器端存在,系统认为文件已经上传成功.", file));
                return;
            }
        } else {
            offset = getRemoteFileSize(uploadUrl, pSourceFilePath, retryTimes);

            // A negative size is treated as nothing uploaded yet.
            if (offset < 0) {
                offset = 0;
            }

            long file2UploadLength = file.length();
            // Equal sizes mean an earlier run finished. A larger remote size is also taken as
            // done, without comparing contents.
            if (offset == file2UploadLength) {
                return;
            }
            if (offset > file2UploadLength) {
                LogEx.e(TAG, "远端文件大于本地文件(视为成功上传的图片)", offset);
                return;
            }
            long totalBlockCount = getUploadBlockCount(file2UploadLength - offset, BUFFER_SIZE);
            byte[] bytes;

            //断点续传
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "rw");
                // Reading starts at the remote size. For example, a 70000-byte file with 32768
                // bytes on the server sends 32768 bytes at offset 32768, then the last 4464 bytes
                // at offset 65536.
                raf.seek(offset);
                int length;
                bytes = new byte[BUFFER_SIZE];

                while ((length = raf.read(bytes)) != -1) {
                    // A short read is copied into an array of exact length, so the datalength
                    // parameter and the body agree. From then on bytes keeps that shorter length,
                    // so the short read is treated as the final block.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && length != BUFFER_SIZE) {//只考虑最后一次读取的情况
                        byte[] data = new byte[length];
                        System.arraycopy(bytes, 0, data, 0, length);
                        bytes = data;
                    }
                    // Storage is checked again before each block. Losing it shows a toast and
                    // aborts with the no-SD code, and the server keeps the bytes already sent for
                    // the next resume.
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.error_of_no_sd));
                        throw new SyncTaskException(CustomExceptionCode.ERROR_MESSAGE_OF_NOSD, TextUtils.getString(R.string.error_of_no_sd));
                    }
                    uploadFileBlock(uploadUrl, pSourceFilePath, retryTimes, offset, bytes);
                    // This step equals the bytes sent for every block except the last, after which
                    // the read returns -1.
                    offset += BUFFER_SIZE;
                }
            } finally {
                // Close errors are swallowed so they cannot hide an exception from the upload
                // itself.
                if (raf != null) {
                    try {
                        raf.close();
                    }catch (Throwable ignore){}
                }
            }
        }
    }

    private String getLocalImageFilePath(DataSyncConfigInfo pConfigInfo, String pSourceFilePath) {
        return pConfigInfo.getLocaStorageEnvironmentPath() + pSourceFilePath;
    }

    /**
     * A null config or a null value keeps the default of 3. Otherwise the value goes to
     * Utils.obj2int with 3 as the fallback.
     */
    private int getNetworkRetryTimes(DataSyncConfigInfo pConfigInfo) {
        int retryTimes = NETWORK_RETRY_TIMES;
        if(pConfigInfo != null){
            String netWorkRetryTimes = pConfigInfo.getNetWorkRetryTimes();
            if(netWorkRetryTimes != null){
                retryTimes = Utils.obj2int(netWorkRetryTimes, NETWORK_RETRY_TIMES);
            }
        }
        return retryTimes;
    }

    /**
     * Integer division counts full blocks only; for example, 70000 bytes with a 32768-byte buffer
     * give 2.
     */
    private long getUploadBlockCount(long file2UploadLength, int bufferSize) {
        long remainder = file2UploadLength % bufferSize;
        return file2UploadLength / bufferSize;
    }

    /**
     * Sends action=getfilesize with the URL-encoded path. A response code of 100 or more becomes a
     * SyncTaskException with that code; otherwise the download data is converted to an int with 0
     * as the fallback.
     */
    public static int getRemoteFileSize(String uploadUrl, String filePath, int retryTimes) throws Exception {
        String url = String.format(("%s?file=%s&action=getfilesize")
                , uploadUrl, URLEncoder.encode(filePath, "utf-8"));
        LogEx.i(TAG, String.format("开始检查远程服务器文件[%1$s]大小",url));
        SyncResponse syncResponse = ServiceProxy.handlerPostByte(NetUtils.get(url));
        if(syncResponse.getCode() >= 100) {
            throw new SyncTaskException(syncResponse.getCode(), syncResponse.getMessage());
        }

        LogEx.i(TAG, String.format("检查远程服务器文件[%1$s]大小结果为:[%2$s]",url, syncResponse.getDownloadData()));
        return Utils.obj2int(syncResponse.getDownloadData(),0);
    }

    /**
     * 上传文件块
     * @param uploadUrl UploadImageUrl
     * @param filePath 文件路径
     * @param bytes 块文件内容
     */
    private void uploadFileBlock(String uploadUrl, String filePath, int retryTimes, long offset, byte[] bytes) throws Exception {
        // Each request names the file, the offset and the exact length. For example, the second
        // block of a fresh 70000-byte file sends offset=32768&datalength=32768.
        String url = String.format(("%1$s?file=%2$s&action=uploadfile&offset=%3$s&datalength=%4$s")
                , uploadUrl
                , URLEncoder.encode(filePath, "utf-8")
                , offset
                , bytes.length);
        // A SyncTaskException is retried only for code 56 while attempts remain. Other exceptions
        // are retried unless NetUtils recognises them as a known network error. A retryTimes of
        // 0 or less still makes one request, so a block is never skipped as if it were sent.
        retryTimes = Math.max(1, retryTimes);
        for(int i = 0; i < retryTimes; i++){
            try {
                // A response code of 100 or more is raised as a SyncTaskException, so it falls
                // under the same retry rule as transport errors.
                SyncResponse syncResponse = ServiceProxy.post(url, bytes,false);
                if(syncResponse.getCode() >= 100){
                    String errorInfo = String.format("第%1$s次上传图片%2$s服务器响应结果异常",i+1,filePath);
                    LogEx.i(TAG, errorInfo, syncResponse.getMessage());
                    throw new SyncTaskException(syncResponse.getCode(), "服务端响应结果异常：" + syncResponse.getMessage());
                }
                // The loop ends on the first accepted response.
                break;

            } catch (SyncTaskException e) {
                LogEx.i(TAG, String.format("第%1$s次上传图片%2$s异常",i+1,filePath));
                if ((i + 1) == retryTimes || e.getCode() != CustomExceptionCode.ERROR_MESSAGE_OF_NO_SERVICE_RESPNSE) {
                    throw e;
                }
            } catch (Exception e) {
                LogEx.i(TAG, String.format("第%1$s次上传图片%2$s异常",i+1,filePath));
                if ((i + 1) == retryTimes) {
                    throw e;
                } else {
                    // The handler is empty; only the returned flag matters, and a recognised
                    // network error stops the retries at once.
                    boolean handledInException = NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
                        @Override
                        public void onHandledKnownNetworkException(Exception e, CharSequence title, CharSequence humanMessage) {
                        }
                    }, LogHelper.getCauseException(e));
                    if(handledInException) {
                        throw e;
                    }
                }
            }
        }
    }
}
