/*
 * Uploads every image file linked to a sync task through a transfer channel the task selects, and
 * records success for each image and for the task as a whole. Process picks an IFileTransferor,
 * marks the task "1", and then walks the task's image records. After each successful upload it
 * sets the image's isDelete to "1" and saves it, so a rerun skips that image. Failed paths are
 * collected, and the task ends at "3" if any failed, otherwise at "2". A missing network aborts
 * the run at once, and so do errors that NetUtils.handleAllKnownException accepts.
 */
package com.sylatia.datasync2;

import android.content.Context;

import androidx.annotation.Nullable;

import com.sylatia.datasync.R;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.dbaccess.UploadImageInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;
import com.sylatia.datasync2.entity.UploadImageInfo;
import com.sylatia.datasync2.network.HttpFileTransferor;
import com.sylatia.datasync2.network.IFileTransferor;
import com.sylatia.datasync2.network.bos.BOSHttpFileTransferor;
import com.sylatia.datasync2.network.cos.COSHttpFileTransferor;
import com.sylatia.datasync2.network.obs.OBSHttpFileTransferor;
import com.sylatia.datasync2.network.oss.OSSHttpFileTransferor;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;

public class UploadImageTaskProcessor implements ISyncTaskProcessor {
    private static final String TAG = "DataSync|" + UploadImageTaskProcessor.class.getSimpleName();
    private final Context mContext;
    private final SyncState mSyncState;
    /**
     * Optional; when it is null, progress notices are simply skipped.
     */
    @Nullable
    private final IProgressListener mProcessListener;

    public UploadImageTaskProcessor(Context context, SyncState syncState, @Nullable IProgressListener processListener) {
        this.mContext = context;
        this.mSyncState = syncState;
        this.mProcessListener = processListener;
    }

    @Override
    public void Process(SyncTaskInfo taskInfo) throws Exception {
        // A null task returns without touching any record.
        if (taskInfo == null) return;
        IFileTransferor fileTransferor = null;
        // Channel codes "1" to "4" pick the matching transferor; any other value uses
        // HttpFileTransferor.
        switch (taskInfo.getUploadImageChannel()) {
            case "1":
                fileTransferor = new OSSHttpFileTransferor(mContext, mSyncState);
                break;
            case "2":
                fileTransferor = new OBSHttpFileTransferor(mContext, mSyncState);
                break;
            case "3":
                fileTransferor = new BOSHttpFileTransferor(mContext, mSyncState);
                break;
            case "4":
                fileTransferor = new COSHttpFileTransferor(mContext, mSyncState);
                break;
            default:
                fileTransferor = new HttpFileTransferor(mContext, mSyncState);
                LogEx.i(TAG, "图片上传服务方式", "本地服务上传");
                break;
        }

        // Status "1" is saved before any upload starts, so an aborted run leaves the task at "1".
        taskInfo.setStatus("1");
        taskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
        SyncTaskInfoDAO.saveOrUpdate(taskInfo);

        UploadImageInfoDAO uploadImageDao = new UploadImageInfoDAO(mContext);
        List<String> failedImages = new ArrayList<>();
        int successedCounter = 0;
        List<UploadImageInfo> imageList = uploadImageDao.getUploadImageListByTaskID(taskInfo.getTaskId());
        for (UploadImageInfo imageInfo : imageList) {
            // An image marked "1" was uploaded by an earlier run. It is counted as a success so
            // the progress numbers stay consistent: with 5 images and 2 done earlier, the first
            // new upload reports 3 of 5.
            if ("1".equals(imageInfo.getIsDelete())) {
                successedCounter++;
                LogEx.i(TAG,
                        String.format("图片[%1$s]已经被处理过.当前忽略对该图片的处理",
                                imageInfo.getPhotoUrl()
                        )
                );
                continue;
            }
            // The network is checked before each upload. Throwing here leaves the task at "1",
            // while images already uploaded in this run stay marked "1".
            if (!NetUtils.checkNetworkIsAvailable(mContext)) {
                throw new SyncTaskException(CustomExceptionCode.ERROR_UPLOAD_IMAGE_MESSAGE_OF_NONE_NET,
                        TextUtils.getString(
                                R.string.error_upload_image_of_none_net
                        )
                );
            }
            String photofile = imageInfo.getPhotoUrl();
            if (TextUtils.isEmpty(photofile)) {
                LogEx.e(TAG,
                        String.format("上传图片任务[%1$s]没有查到对应上传图片表中图片路径记录(此理论不会出现)",
                                taskInfo.getTaskId()
                        )
                );
                // An empty path counts as a failure (recorded as an empty string), so the task
                // will end at "3".
                failedImages.add("");
                continue;
            }
            try {
                // The same path is passed as both arguments.
                fileTransferor.Upload(photofile,photofile);
                LogEx.i(TAG,
                        String.format("图片[%1$s]的文件上传成功.",
                                imageInfo.getPhotoUrl()
                        )
                );

                // The image is marked and saved right after its own upload, so a later failure or
                // abort will not upload it again.
                imageInfo.setIsDelete("1");
                uploadImageDao.saveOrUpdate(imageInfo);
                LogEx.i(TAG,
                        String.format("图片[%1$s]记录的状态被置为成功.",
                                imageInfo.getPhotoUrl()
                        )
                );

                if (null != mProcessListener) {
                    // The pre-increment makes the count include this image.
                    mProcessListener.notifyProcess("图片上传中", ++successedCounter, imageList.size(), null);
                }
            } catch (Exception e) {
                LogEx.i(TAG,
                        "图片上传处理失败,错误信息=",
                        e.getMessage()
                );
                // A SyncTaskException shows a toast with the message for its code, or the fallback
                // lookup if that is empty. The image is then recorded as failed and the loop
                // continues.
                if (e instanceof SyncTaskException) {
                    SyncTaskException exception = (SyncTaskException) e;
                    String errInfo = SyncTaskException.getSyncExceptionCodeMessage(exception.getCode());
                    if (TextUtils.isEmpty(errInfo)) {
                        ToastEx.makeTextAndShowShort(SyncTaskException.getMessageInfo(String.valueOf(exception.getCode())));
                    } else {
                        ToastEx.makeTextAndShowShort(errInfo);
                    }
                } else if (NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
                    @Override
                    public void onHandledKnownNetworkException(Exception ex, CharSequence errorMessage, CharSequence appMessage) {
                    }
                }, LogHelper.getCauseException(e))) {
                    throw e;
                }
                failedImages.add(photofile);
            }
        }
        // For example, 10 images with 2 failures logs and toasts "应上传10张,失败的有2张".
        if (failedImages.size() > 0) {
            LogEx.w(TAG,
                    String.format("应上传%d张,失败的有%s张",
                            imageList.size(), failedImages.size()
                    )
            );
            ToastEx.makeTextAndShowShort(String.format("应上传%d张,失败的有%s张",
                            imageList.size(), failedImages.size()
                    )
            );
        }
        // Any failure gives status "3" with a message; otherwise the status is "2" and the message
        // is set to null, clearing any earlier one.
        taskInfo.setStatus(failedImages.size() > 0 ? "3" : "2");
        taskInfo.setf_response_message(failedImages.size() > 0 ? "未全部上传成功" : null);
        taskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
        SyncTaskInfoDAO.saveOrUpdate(taskInfo);
    }
}
