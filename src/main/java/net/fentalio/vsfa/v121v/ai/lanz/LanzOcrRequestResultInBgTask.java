package net.fentalio.vsfa.v121v.ai.lanz;

import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v009v.float_helper.FloatHelper;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

/**
 * 后台轮询蓝姿的识别结果(由LanzOcrRequestResultInBgService启动, 参数来自Intent的extras),
 * 拿到结果后保存到数据库, 并标记需要把结果填充到作业步骤中(WorkStepManagerActivity.onResume时处理)
 */
public class LanzOcrRequestResultInBgTask extends AsyncTask<Bundle, String, AI_OCR_Result> implements NetUtils.OnHandledKnownNetworkExceptionHanlder {
    private static final String TAG = "LanzOcrRequestResultInBgTask";
    /**
     * 最后一次请求结果的照片imageUUID, 删除全部照片后被清理为null, 此时轮询到的结果不再保存
     */
    static String sLastRequestImageUUID;

    private final Context mContext;
    private int DEFAULT_POLL_INTERVAL = 1000;//轮询间隔
    private int DEFAULT_POLL_TIMEOUT = 20 * 1000;//轮询超时
    private int mAiOcrType;
    private boolean mHadError;

    public LanzOcrRequestResultInBgTask(Context context) {
        mContext = context;
    }

    @Override
    protected AI_OCR_Result doInBackground(Bundle... params) {
        try {
            Bundle extras = params[0];
            final String visitId = extras.getString(LanzOcrRequestResultInBgManager.EXTRA_KEY_STR_VISIT_ID);
            mAiOcrType = extras.getInt(LanzOcrRequestResultInBgManager.EXTRA_KEY_INT_AI_OCR_TYPE);
            final String imageUUID = extras.getString(LanzOcrRequestResultInBgManager.EXTRA_KEY_STR_IMAGE_UUID);
            final LanzOcrRequestResultData uploadResult = JsonUtils.fromJson(extras.getString(LanzOcrRequestResultInBgManager.EXTRA_KEY_STR_UPLOAD_RESULT_JSON), LanzOcrRequestResultData.class);
            sLastRequestImageUUID = imageUUID;
            final AI_OCR_StateManager.VisitState state = AI_OCR_StateManager.newVisitStateInstance(mContext, visitId, mAiOcrType);

            DEFAULT_POLL_INTERVAL = Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("C457"), DEFAULT_POLL_INTERVAL);
            DEFAULT_POLL_TIMEOUT = Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("C458"), DEFAULT_POLL_TIMEOUT);
            LogEx.i(TAG, "开始轮询", "imageUUID=", imageUUID, "间隔=", DEFAULT_POLL_INTERVAL, "超时=", DEFAULT_POLL_TIMEOUT);

            LanzOcrRequestResult requestResult = getOCRResultOnline(state, imageUUID, uploadResult);
            if (requestResult == null || requestResult.isNeedWaiting() || isCancelled()) {
                return null;
            }
            // 轮询期间删除了全部照片(或者已经发起了新的请求), 本次结果作废
            if (!imageUUID.equals(sLastRequestImageUUID)) {
                LogEx.w(TAG, "照片已变化,放弃保存本次结果", "imageUUID=", imageUUID, "sLastRequestImageUUID=", sLastRequestImageUUID);
                return null;
            }

            final AI_OCR_Result result = requestResult.isHadError() || requestResult.isNoResult()
                    ? new AI_OCR_Result(mAiOcrType)
                    : LanzOcrRequestResult.convertAI_OCR_RequestResult2AI_OCR_Result(mAiOcrType, requestResult, null);
            result.setResponseId(state.getResponseIdByImageUUID(imageUUID));
            List<PhotoPanelEntity> photos = state.getLastOcrPhotos();
            AI_OCR_DAO.save2db4LanzBatchMode(mContext, visitId, mAiOcrType, state, imageUUID, photos == null ? 0 : photos.size(), result,
                    extras.getString(LanzOcrRequestResultInBgManager.EXTRA_KEY_STR_CPR_ITEM_ID),
                    extras.getString(LanzOcrRequestResultInBgManager.EXTRA_KEY_STR_FK_ID),
                    extras.getString(LanzOcrRequestResultInBgManager.EXTRA_KEY_STR_FK_TABLE_KEY));
            state.setLastTotalAiOcrResult(result);
            //回到作业步骤界面时,把结果填充到需要的作业步骤中
            LanzOcrRequestResultInBgManager.setNeedCheckAiResult(state, true);
            mHadError = requestResult.isHadError();
            return result;
        } catch (Exception ex) {
            if (!NetUtils.handleAllKnownException(this, ex)) {
                LogEx.e(TAG, "未知异常", ex);
                onHandledKnownNetworkException(ex, "未知异常" + ex.getMessage(), "");
            }
            return null;
        }
    }

    /**
     * 轮询到有结果、出错或超时为止; 超时返回的结果仍是等待中, 不缓存
     */
    private LanzOcrRequestResult getOCRResultOnline(AI_OCR_StateManager.VisitState state, String imageUUID, LanzOcrRequestResultData uploadResultData) throws Exception {
        final long startTime = SystemClock.elapsedRealtime();
        int count = 0;
        while (!isCancelled()) {
            if (!NetUtils.checkNetworkIsAvailable(mContext)) {
                LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
                return null;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(state.getRequestResultStartTime(imageUUID))) {
                state.setRequestResultStartTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
            }
            count++;
            String resultString = NetUtils.postWithString(LanzOcrApiConfig.getRequestUrl4QueryResult(), JsonUtils.toJson(uploadResultData), false,
                    new String[][]{{"content-type", "application/json"}});
            LanzOcrRequestResult requestResult = JsonUtils.fromJson(resultString, LanzOcrRequestResult.class);
            if (requestResult != null && !requestResult.isHadError() && requestResult.isNeedWaiting()) {
                if (SystemClock.elapsedRealtime() - startTime > DEFAULT_POLL_TIMEOUT) {
                    LogEx.i(TAG, "获取识别结果超时", "总轮询次数=", count, "总轮询耗时=", SystemClock.elapsedRealtime() - startTime);
                    return requestResult;
                }
                Utils.sleepThreadQuietly(DEFAULT_POLL_INTERVAL);
                continue;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(state.getRequestResultEndTime(imageUUID))) {
                state.setRequestResultEndTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
            }
            if (requestResult != null) {state.setResultJson(imageUUID, resultString);}
            LogEx.i(TAG, "获取到识别结果", "总轮询次数=", count, "总轮询耗时=", SystemClock.elapsedRealtime() - startTime, "resultString=", resultString);
            return requestResult;
        }
        return null;
    }

    @Override
    public void onHandledKnownNetworkException(Exception e, CharSequence hintMessage, CharSequence reason) {
        ToastEx.makeTextAndShowLong(hintMessage);
    }

    @Override
    protected void onPostExecute(AI_OCR_Result result) {
        if (result != null && mHadError) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1486));
        } else if (result != null) {
            FloatHelper.autoShowWhenRequestOCRResultInBackgroundSuccess(result.size() == 0
                    ? TextUtils.getString(R.string.info_ai_ocr_no_result)
                    : String.format(TextUtils.getString(R.string.p1478), result.size()), null);
        }
        //一次只轮询一个请求,完成后停止服务
        if (mContext instanceof Service) {
            ((Service) mContext).stopSelf();
        }
    }
}
