/*
 * Runs a general-purpose OCR request for a visit's photos. It first cleans the photo list; with
 * nothing left it shows a toast, clears the stored state for the visit and OCR type, and reports
 * an empty result. Otherwise it saves an upload record, uploads every photo, and only after a
 * successful upload picks a backend by the supplier saved for the OCR type. The Baidu branch gets
 * a token by API key and runs JyCommonOcrFromBaiduTask; the other branch gets a token from
 * JyCommonAccessTokenApi and runs JyCommonOcrWithBatchMode. Both tasks get the same listener and
 * args.
 */
package net.fentalio.vsfa.v121v.ai.jycommon;

import android.content.Context;

import com.sylatia.datasync2.SyncTaskException;

import java.util.List;

import net.fentalio.framework.RunnableOkOrError;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncImageUploader;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduAccessTokenApi;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduOcrApiConfig;
import net.fentalio.vsfa.v121v.ai.baidu.JyCommonOcrFromBaiduTask;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

public class JyCommonOcrManager {

    public static final String TAG = "JyCommonOcrManager";
    /**
     * The supplier saved for an OCR type must equal this exact string for the Baidu branch to be
     * chosen.
     */
    public static final String SUPPLIER_BAIDU = "百度";

    /**
     * 根据 AiOcrType 查得具体供应商，为「百度」时走百度新接口；其它走原有接口。
     */
    public static boolean isUseBaiduNewBackend(int aiOcrType) {
        // equals is called on the constant, so a null supplier returns false and the original
        // backend is used.
        return SUPPLIER_BAIDU.equals(AI_OCR_DAO.getJyCommonAiSupplier4Save2db(aiOcrType));
    }
    /**
     * Results reach onCompletedListener asynchronously through the OCR task, except with no
     * photos, where it is called at once with an empty AI_OCR_Result.
     */
    public static void startRequestResult(Context context, final OnAiOcrFinishedListener onCompletedListener, final AI_OCR_Args args){
        final Context finalContext = context;
        final int aiOcrType = args.getAiOcrType();

        List<PhotoPanelEntity> originalPhotoList = args.getPhotoList();
        originalPhotoList = PhotoPanelEntity.getCleanPhotoPanelEntityList(originalPhotoList);
        // The shown code treats only null as "no photos left"; a non-null list goes on to upload.
        if(originalPhotoList == null) {
            ToastEx.showLong(TextUtils.getString(R.string.p1402));
            LogEx.d(TAG, "startRequestResult", "没有照片可以识别");
            // Clears the state for this visit and OCR type before the empty result is reported.
            AI_OCR_StateManager.getIndexStateSingleInstance().deleteVisitId(args.getVisitId(), aiOcrType);
            onCompletedListener.onAiOcrFinished(new AI_OCR_Result(aiOcrType));
        }else{
            // The upload record is written before the upload starts, so it exists even if the
            // upload is cancelled.
            AI_OCR_DAO.save2db4JyCommonBatchMode_UploadRecord(context, args, originalPhotoList);
            // Recognition starts only from onUploadSuccess; a cancelled upload is only logged, and
            // the listener is not called on that path.
            SyncImageUploader.startUpload(context, TAG, originalPhotoList, new SyncImageUploader.OnUploadActions<PhotoPanelEntity>(context)
            {
                @Override
                public void onUploadCancel() {
                    LogEx.d(TAG, "startRequestResult", "onUploadCancel");
                }

                @Override
                public String getUploadImageChannel() {
                    return CM01_LesseeCM.getImageUploadChannel();
                }

                @Override
                public String getModuleCode() {
                    return "WorkRecord_Image";
                }

                @Override
                public String getRelativeImagePath(PhotoPanelEntity entity) {
                    return entity.getOriginalPath4save();
                }

                @Override
                public void onUploadSuccess() {
                    // The supplier is read at upload-success time, not when the request started.
                    boolean useBaiduNew = isUseBaiduNewBackend(aiOcrType);
                    LogEx.i(TAG, "AI识别分流", "AiOcrType=", aiOcrType,
                            "AiOcrProvider=", AI_OCR_Manager.getAiOcrProvider(),
                            "Supplier=", AI_OCR_DAO.getJyCommonAiSupplier4Save2db(aiOcrType),
                            "走百度新接口=", useBaiduNew);
                    if(useBaiduNew) {
                        String apiKey = BaiduOcrApiConfig.getApiKey(aiOcrType);
                        // A blank key is only logged; the token request below still goes ahead
                        // with it.
                        if(TextUtils.isEmptyOrOnlyWhiteSpace(apiKey)) {
                            LogEx.w(TAG, "百度AK未配置", "AiOcrType=", aiOcrType, "提示=", "按 BaiduOcrApiConfig.getApiKey 的键下发(如 BaiduOcrApiKey4CPR/4Order/4TECHEN/4_{type})");
                        }
                        // The token is fetched without UI; a non-blank token starts the Baidu
                        // task, and a blank one only logs a warning.
                        BaiduAccessTokenApi.getAccessTokenOnlineByApiKeyWithNoUI(finalContext, apiKey, accessToken -> {
                            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(accessToken)) {
                                LogEx.i(TAG, "百度AccessToken获取成功", "AiOcrType=", aiOcrType, "token长度=", accessToken.length());
                                new JyCommonOcrFromBaiduTask(finalContext, args, accessToken, onCompletedListener).execute();
                            }else{
                                LogEx.w(TAG, "startRequestResult", "获取百度AI识别Token失败", "AiOcrType=", aiOcrType);
                            }
                        });
                    }else{
                        // Original backend: the token is looked up by OCR type, and onOK starts
                        // the batch-mode task with the same listener.
                        JyCommonAccessTokenApi.getAccessTokenByApiKeyOnline(context, args.getAiOcrType(), null, true, new RunnableOkOrError<String, Exception>()
                        {
                            @Override
                            public void onOK(String accessToken) {
                                new JyCommonOcrWithBatchMode(finalContext, args, accessToken, onCompletedListener).execute();
                            }

                            @Override
                            public void onError(Exception exception) {
                                // A token error is only logged here; no task starts.
                                LogEx.w(TAG, "startRequestResult", "getAccessTokenOnlineByApiKeyWithUI.onError", exception);
                            }
                        });
                    }
                }

                @Override
                public boolean isNeed2Upload(String fileRelativePath) throws SyncTaskException {
                    // Every photo path is uploaded, with no skip check.
                    return true;
                }
            });
        }

    }
}
