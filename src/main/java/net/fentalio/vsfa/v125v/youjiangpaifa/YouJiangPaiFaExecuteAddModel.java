/*
 * Holds the state of one execution step and sends it to the server. initModelAsync reads the
 * record ID, mode and detail JSON from the launch bundle, and the activity pushes user input in
 * through the setters. check() validates only the field its mode needs. saveOnline builds a
 * request whose action and payload depend on the mode. After the server accepts it, all photos are
 * queued for upload inside a database transaction before onSuccess runs.
 */
package net.fentalio.vsfa.v125v.youjiangpaifa;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;

public class YouJiangPaiFaExecuteAddModel implements IBaseModel
{

    /**
     * Bundle keys. The list screen forwards its own extras, so ID and DetailJson come from
     * whatever launched that list, and the list sets Mode.
     */
    public static final String EXTRA_KEY_STR_ID = "ID";
    public static final String EXTRA_KEY_INT_MODE = "Mode";
    public static final String EXTRA_KEY_STR_DETAIL_JSON = "DetailJson";

    private String mMS348Tid;
    private int mMode;
    private YouJiangPaiFaDetailModel.ApiResponseDataDetail mDetail;

    /**
     * Validated and sent only in mode 3, where it must be greater than 0.
     */
    private int mSendAmount;//实际派发率
    private List<PhotoPanelEntity> mTiaoMaJinDianPhotoList;
    private List<PhotoPanelEntity> mPaiFaHuoDongPhotoList;

    /**
     * Returns an error message for the current mode, or null when valid. For example, mode 3 with
     * mSendAmount 0 returns the amount message, mode 1 with a null or empty barcode photo list
     * returns the photo message, and any other mode returns null.
     */
    public String check()
    {
       switch (getMode())
       {
           case 3:
               if(mSendAmount <= 0) {return "实际派发率必须>0";}
               break;
           case 2:
               if(mPaiFaHuoDongPhotoList == null || mPaiFaHuoDongPhotoList.isEmpty()) {return "请拍摄派发活动的照片";}
               break;
           case 1:
               if(mTiaoMaJinDianPhotoList == null || mTiaoMaJinDianPhotoList.isEmpty()) {return "请拍摄派发条码进店的照片";}
               break;
       }
       return null;
    }

    @NonNull
    public CharSequence getDisplayAuditResult()
    {
        // Yields "name datetime qualified" on one line and the remark on the next, with null
        // fields replaced by valueOfNoNull. A null detail gives an empty string, so the @NonNull
        // contract holds.
        return mDetail == null ? "" : String.format("%1$s %2$s %3$s\n%4$s",
                TextUtils.valueOfNoNull(mDetail.AuditPersonName),
                TextUtils.valueOfNoNull(mDetail.AuditDateTime),
                TextUtils.valueOfNoNull(mDetail.Qualified),
                TextUtils.valueOfNoNull(mDetail.Remark));
    }

    public int getMode(){return mMode;}

    @Override
    public void onSaveInstanceState(@Nullable Bundle out)
    {
    }

    @Override
    public void initModelAsync(@NonNull  Bundle bundle) throws Exception
    {
        mMS348Tid = bundle.getString(EXTRA_KEY_STR_ID);
        // Bundle.getInt returns 0 when the key is absent, and 0 matches no case in check,
        // saveOnline or the activity's switch.
        mMode =  bundle.getInt(EXTRA_KEY_INT_MODE);
        mDetail = JsonUtils.<YouJiangPaiFaDetailModel.ApiResponseDataDetail>fromJson(bundle.getString(EXTRA_KEY_STR_DETAIL_JSON),
        new YouJiangPaiFaDetailModel.ApiResponseDataDetail());
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState)
    {
    }

    public void saveOnline(Context context, final Runnable onSuccess, final Runnable1<Exception> onError)
    {
        try
        {
            // Common parameters for every mode: ExecuteBatch is the current VSfaInnerClock time
            // formatted "yyyy-MM-dd HH:mm:ss", and TID is the record id.
            AsyncGetInterface4.AsyncGetInterface4Api.Builder builder = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                    .setApiUrl(null)
                    .addRequestParams("ExecuteBatch", VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"))
                    .addRequestParams("TID", mMS348Tid);


            // Only the action name and payload differ by mode. An unmatched mode leaves no action
            // name set.
            switch (getMode())
            {
                case 3:
                    builder.setActionName("JML.SendReward.SendRewardExectFinish")
                            .addRequestParams("SendAmount", mSendAmount);
                    break;
                case 2:
                    // save_getPhotoPathList would return null for an empty list, but check() has
                    // already rejected an empty list in this mode.
                    builder.setActionName("JML.SendReward.SendRewardHuoDongPicture")
                            .addRequestParams("HuoDongPictureList", save_getPhotoPathList(mPaiFaHuoDongPhotoList));
                    break;
                case 1:
                    builder.setActionName("JML.SendReward.SendRewardTiaoMaPicture")
                            .addRequestParams("TiaoMaPictureList", save_getPhotoPathList(mTiaoMaJinDianPhotoList));
                    break;
            }



            builder.setOnError(new AsyncGetInterface4.OnRequestErrorListener(){
                @Override
                public void onRequestError(@NonNull  Exception error)
                {
                    onError.run(error);
                }
            }).setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<AsyncEmptyEntity>(){
                @Override
                public void onRequestSuccess(@NonNull  AsyncEmptyEntity data)
                {
                    try{
                        // Every photo in both lists is queued under one fresh random attachment
                        // id. The upload service is then started for that id, all within a single
                        // transaction.
                        DBHelper.runInTransaction(db -> {

                            String attachmentIDFromServer = RandomUtils.getRrandomUUID();

                            if (mTiaoMaJinDianPhotoList != null &&  mTiaoMaJinDianPhotoList.size() > 0)
                            {
                                for (PhotoPanelEntity photoPanelEntity : mTiaoMaJinDianPhotoList)
                                {
                                    SyncTaskManager.createUploadImage(attachmentIDFromServer, photoPanelEntity.getOriginalPath4save());
                                }
                            }
                            if (mPaiFaHuoDongPhotoList != null &&  mPaiFaHuoDongPhotoList.size() > 0)
                            {
                                for (PhotoPanelEntity photoPanelEntity : mPaiFaHuoDongPhotoList)
                                {
                                    SyncTaskManager.createUploadImage(attachmentIDFromServer, photoPanelEntity.getOriginalPath4save());
                                }
                            }

                            SyncService.startUploadImageService(VSfaApplication.getInstance(),"FeeAgreementPhoto", attachmentIDFromServer);
                            return null;
                        });

                        // Runs only after the transaction returns. If queuing throws, the error is
                        // toasted and logged, and neither onSuccess nor onError is called, so the
                        // screen stays open.
                        onSuccess.run();
                    }catch (Exception ex){
                        ToastEx.makeTextAndShowLong(ex.getMessage());
                        LogEx.e(this.getClass().getSimpleName(),"save", ex);
                    }
                }
            }).requestAsyncWithDialog(context, AsyncEmptyEntity.class);


        }catch (Exception ex)
        {
            // Catches exceptions thrown while building or starting the request. Request failures
            // arrive through setOnError instead.
            onError.run(ex);
        }

    }

    @Nullable
    private JsonArray save_getPhotoPathList(List<PhotoPanelEntity> photoPanelEntityList)
    {
        // Returns null rather than an empty array for a null or empty list. Otherwise it returns
        // one array entry per photo holding its original path.
        if (photoPanelEntityList == null || photoPanelEntityList.isEmpty()) { return null; }
        JsonArray jsonArray = new JsonArray(photoPanelEntityList.size());
        for (PhotoPanelEntity photoPanelEntity : photoPanelEntityList)
        {
            jsonArray.add(photoPanelEntity.getOriginalPath4save());
        }
        return jsonArray;
    }

    public void setPaiFaHuoDongPhotoList(List<PhotoPanelEntity> paiFaHuoDongPhotoList)
    {
        mPaiFaHuoDongPhotoList = paiFaHuoDongPhotoList;
    }

    public void setSendAmount(int sendAmount)
    {
        mSendAmount = sendAmount;
    }

    public void setTiaoMaJinDianPhotoList(List<PhotoPanelEntity> tiaoMaJinDianPhotoList)
    {
        mTiaoMaJinDianPhotoList = tiaoMaJinDianPhotoList;
    }
}
