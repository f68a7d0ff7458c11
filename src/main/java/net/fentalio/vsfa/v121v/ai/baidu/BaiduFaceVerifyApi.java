/*
 * Compares faces through a remote face-match endpoint, either an ID card portrait photo against a
 * handheld ID card photo, or a newly taken photo against the stored verified handheld ID card
 * photo. Each check is an async task that posts two Base64 images as JSON, reads error_code and
 * result.score, and judges the score against two server-configured thresholds. The foreground
 * paths show a blocking progress dialog and then call back on success or show an error box. The
 * background path stores a state key, detail and score per photo path under a work template, and
 * pushes a short status text to any bound TextViews on each commit. Only one background task runs
 * at a time, tracked in a static field.
 */
package net.fentalio.vsfa.v121v.ai.baidu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.Runnable2;
import net.fentalio.framework.RunnableOkOrError;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.HashMVListMap;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v109v.jmlb.setting.TS115_IdentityVerificationEntity;
import net.fentalio.vsfa.v121v.ai.xuanwu.XuanWuFakeImageDetectorApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度-人脸比对
 */
@SuppressWarnings("ConstantConditions")
public class BaiduFaceVerifyApi {
    /**
     * Log tag shared by the outer class and by both async tasks, which log it together with their
     * own TAG_M.
     */
    private static final String TAG = "BaiduFaceVerifyApi";

    /**
     * State keys stored per photo path by BaiduFaceVerifyState;
     * checkIsNewPhotoSameAsIDCardSCOnlineInBg_getCurrentStateShortMsg maps each one to its short
     * display text.
     */
    public static final String CHECK_IN_BG_STATE_OK = "OK";
    public static final String CHECK_IN_BG_STATE_NOT_FOUND = "NotFound";
    public static final String CHECK_IN_BG_STATE_NO_TS115 = "NoTs115";
    public static final String CHECK_IN_BG_STATE_NO_IDCARD_SC_FILE = "NoIDCardSC";
    public static final String CHECK_IN_BG_STATE_NO_TOKEN = "NoToken";
    public static final String CHECK_IN_BG_STATE_FAILD = "Faild";
    public static final String CHECK_IN_BG_STATE_DOING = "Doing";

    /**
     * Used for dialogs, network checks and token requests, and tested in
     * onPostExecute_onFinalSuccess to see if it is a WorkStepManagerActivity.
     */
    private final Context mContext;
    /**
     * Cached state manager, reused while mBaiduFaceVerifyStateWtId still matches the requested
     * work template id.
     */
    private BaiduFaceVerifyState mBaiduFaceVerifyState = null;
    private String mBaiduFaceVerifyStateWtId = null;

    /**
     * One image entry of the match request body; the request always holds two of these, serialized
     * into a JSON array.
     */
    static class MatchRequest {
        protected String image;
        protected String imageType;
        protected String faceType;
        protected String qualityControl;
        protected String livenessControl;

        public MatchRequest(String image, String imageType, String faceType, String qualityControl, String livenessControl) {
            this.image = image;
            this.imageType = imageType;
            this.faceType = faceType;
            this.qualityControl = qualityControl;
            this.livenessControl = livenessControl;
        }

        /**
         * image and image_type are always written, while the three control fields are left out of
         * the JSON when null, so the service uses its own defaults for them.
         */
        public JSONObject toJsonObject() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("image", image);
            o.put("image_type", imageType);
            if(faceType!=null) {
                o.put("face_type", faceType);
            }
            if(qualityControl!=null) {
                o.put("quality_control", qualityControl);
            }
            if(livenessControl!=null) {
                o.put("liveness_control", livenessControl);
            }
            return o;
        }
    }

    /**
     * Counts the failed comparisons in checkIsIdCardZmSameAsSc that get a final answer from the
     * service; busy-code retries, the case where all retries run out, and exceptions do not add to
     * it.
     */
    private       int        mReTryCount;
    /**
     * A score at or above this passes; below it fails. Default 80 when the main server has no
     * value.
     */
    private final double     mBaiduFaceMatchScore;
    /**
     * Only affects the failure text: a failing score below this also adds the "not the same
     * person?" reason. Default 20.
     */
    private final double     mBaiduFaceMatchNotSelfScore;

    public BaiduFaceVerifyApi(Context context) {
        mContext = context;
        // Both thresholds are read once here, so a changed server value needs a new instance to
        // take effect.
        mBaiduFaceMatchScore = CM01_LesseeCM.getDoubleOnlyFromMainServer("BaiduFaceMatchScore",80);
        mBaiduFaceMatchNotSelfScore = CM01_LesseeCM.getDoubleOnlyFromMainServer("BaiduFaceMatchNotSelfScore",20);
    }

    /**
     * 将身份证人像面照片,跟手持身份证照片,进行联网对比
     * 若比较相同(或未启用百度人脸验证),则执行onSuccessRunnable任务
     * 若比较不同,则弹出错误提示
     * @param absolutePathZM 身份证人像面照片
     * @param absolutePathSC 手持身份证照片
     * @param onSuccessRunnable 判读图片为同一人的 结果回调
     * */
    public void checkIsIdCardZmSameAsSc(String absolutePathZM, String absolutePathSC, final Runnable onSuccessRunnable) {
        // When the feature is off the success callback runs at once, without any network call or
        // dialog.
        if(!CM01_LesseeCM.isEnableBaiduFaceVerify()) {
            onSuccessRunnable.run();
            return;
        }
        // Network is checked before the token request and again after it, because the token fetch
        // is asynchronous and the connection can drop in between.
        if(!NetUtils.checkNetworkIsAvailable(mContext)) {
            LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            return;
        }

        // The private overload runs only once a token has been obtained; if no token arrives,
        // nothing more happens here.
        BaiduAccessTokenApi.getAccessTokenOnlineByMetaKeyWithUI(mContext, "com.baidu.ai.ocr.face.API_KEY", accessToken -> checkIsIdCardZmSameAsSc(absolutePathZM, absolutePathSC, onSuccessRunnable, accessToken));
    }

    private void checkIsIdCardZmSameAsSc(String absolutePathZM, String absolutePathSC, final Runnable onSuccessRunnable, String mLastGetAccessToken) {

        if(!NetUtils.checkNetworkIsAvailable(mContext)) {
            LogEx.w(TAG, "checkIsIdCardZmSameAsSc", "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            return;
        }

        // Not cancelable, so the user cannot dismiss it while the request runs; onPostExecute is
        // the only place that dismisses it.
        final ProgressDialog mWaitingDialog = new ProgressDialog(mContext);
        mWaitingDialog.setTitle(null);
        mWaitingDialog.setMessage(TextUtils.getString(R.string.info_verifying_online));
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setOnCancelListener(null);
        mWaitingDialog.show();


        // Progress type is Runnable so the background work can hand UI updates to
        // onProgressUpdate, which runs them.
        new ParallelAsyncTask<Void, Runnable, Boolean>(){
            // Built once per task from the configured host, with the token as a query parameter.
            private final String url = String.format(BaiduOcrApiConfig.getAipHost() + "/rest/2.0/face/v3/match?access_token=%s", mLastGetAccessToken);
            // Cached JSON body, so the images are read and encoded only once even when a busy
            // response leads to another call.
            private String mRequestData;
            // Stays null when the exception path is handled by NetUtils.handleAllKnownException,
            // which onPostExecute covers with a generic network message.
            private String mLastErrorMsg;
            // Counts busy responses across the recursive retries; it lives in the task, so each
            // new check starts from zero.
            private int mRetryUploadTotalCount;

            @SuppressLint("DefaultLocale")
            @Override
            protected Boolean doInBackground(Void[] params) {
                String json = null;
                try {
                    // The body is the JSON array from doInBackground_getRequestData, sent with the
                    // headers given here.
                    json = NetUtils.postWithString(url, doInBackground_getRequestData()
                            , false
                            , new String[]{"Content-Type", "application/x-www-form-urlencoded"}
                            , new String[]{"accept", "*/*"});
                    JSONObject jObj = new JSONObject(json);
                    // getInt throws if error_code is missing; the outer catch then turns that into
                    // the unknown-exception message.
                    int error_code = jObj.getInt("error_code");
                    switch (error_code) {
                        case 0: {
                            JSONObject result = jObj.optJSONObject("result");
                            // A success code without a score is treated as an exception so it ends
                            // up in the catch block rather than counting as a pass.
                            if (result == null || !result.has("score")) {
                                throw new RuntimeException("理论上不存在返回状态为0,结果无法正常解析result.score的情况");
                            }
                            double score = result.getDouble("score");
                            // With the default threshold 80, a score of 85 returns true here,
                            // while 50 falls through to the failure text below.
                            if (score >= mBaiduFaceMatchScore) {
                                LogEx.i(TAG, "checkIsIdCardZmSameAsSc", "在线验证是否本人·通过", "mBaiduFaceMatchScore=", mBaiduFaceMatchScore, "score=", score);
                                ToastEx.show(TextUtils.getString(R.string.p1162));
                                return true;
                            } else {
                                LogEx.w(TAG, "checkIsIdCardZmSameAsSc", "在线验证是否本人", "score=", score);
                                // With default thresholds, score 50 lists only reason 1, and score
                                // 15 is also below 20 so reason 2 is added.
                                mLastErrorMsg = "人脸匹配度过低:" + NumberFormatUtils.getPrice(score);
                                mLastErrorMsg += "\n";
                                mLastErrorMsg += "\n";
                                mLastErrorMsg += "可能的原因有：";
                                mLastErrorMsg += "\n";
                                mLastErrorMsg += "1. 手持身份证照片 拍得不清晰";
                                if (score < mBaiduFaceMatchNotSelfScore) {
                                    mLastErrorMsg += "\n";
                                    mLastErrorMsg += "2. 拍的不是同一个人?";
                                }
                                mLastErrorMsg += "\n";
                                mLastErrorMsg += "\n";
                                mLastErrorMsg += "解决方案：重新拍摄照片。";
                            }
                        }break;
                        //------------------------------------------------
                        //======以下情况视为:验证超时,服务繁忙,允许自动重新提交
                        //------------------------------------------------
                        case 2:
                        // Per the comment above, these codes count as busy or timed out; they
                        // retry after a delay instead of failing.
                        case 4:
                        case 222200:
                        case 17:
                        case 18:
                        case 19:
                            // Incremented before the comparison, so with the default limit 3 the
                            // first three busy responses retry and the fourth one fails.
                            if ((++mRetryUploadTotalCount) <= CM01_LesseeCM.getIntOnlyFromMainServer("BaiduFaceVerifyApiRetryCount", 3)) {
                                // The delay is random within a range set by the configured maximum
                                // (default 20999) and 1099, seeded from the logged-in account id
                                // parsed as a UUID; a parse failure lands in the catch block.
                                int sleepMillis = RandomUtils.getRandomIntRange(
                                        RandomUtils.getSuperRandomSeed(UUID.fromString(VSfaConfig.getLastLoginEntity().getAccountID()))
                                        , CM01_LesseeCM.getIntOnlyFromMainServer("BaiduFaceVerifyApiRandomSleepMaxTime", 20999)
                                        , 1099);
                                LogEx.w(TAG, "checkIsIdCardZmSameAsSc", "在线验证是否本人"
                                        , "error_code=", error_code, TextUtils.valueOfNoNull(jObj.getString("error_msg")), "错误状态码为支持重新上传"
                                        , "重传次数=", mRetryUploadTotalCount
                                        , "随机延迟毫秒=",sleepMillis);
                                // Adds one dot per retry to the dialog message, so the user can
                                // see how many resubmissions have happened.
                                publishProgress(() -> mWaitingDialog.setMessage(TextUtils.getString(R.string.info_verifying_online) + ".....".substring(0, mRetryUploadTotalCount)));
                                Utils.sleepThreadQuietly(sleepMillis);
                                // Retries by calling doInBackground again on the same task, so the
                                // cached request body and retry counter carry over.
                                return doInBackground(params);
                            }
                            LogEx.w(TAG, "checkIsIdCardZmSameAsSc", "在线验证是否本人·失败"
                                    , "error_code=", error_code, TextUtils.valueOfNoNull(jObj.getString("error_msg")), "错误状态码为支持重新上传,但是尝试多次重传还是失败"
                                    , "尝试次数=", mRetryUploadTotalCount);
                            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1160));
                            setLastErrorMsg("验证服务极度繁忙", "请稍后几分钟,错开此繁忙时段,再进行试试");
                            // Returns directly and skips the shared failure steps after the
                            // switch, so this case does not add to mReTryCount.
                            return false;
                        //------------------------------------------------
                        case 222202:
                            // The cases from here to default only set the error text and break;
                            // the steps after the switch then record the failure and return false.
                            setLastErrorMsg("身份证人像面照片 或 手持身份证照片 中没有人脸", "重新拍摄照片.");
                            break;
                        case 222203:
                            setLastErrorMsg("身份证人像面照片 或 手持身份证照片 无法解析人脸", "重新拍摄照片.");
                            break;
                        case 223113:
                            setLastErrorMsg("身份证人像面照片 或 手持身份证照片 人脸有被遮挡", "重新拍摄照片.");
                            break;
                        case 223114:
                            setLastErrorMsg("身份证人像面照片 或 手持身份证照片 人脸模糊", "重新拍摄照片.");
                            break;
                        case 223115:
                            setLastErrorMsg("身份证人像面照片 或 手持身份证照片 人脸光照不好", "重新拍摄照片.");
                            break;
                        case 223116:
                            setLastErrorMsg("身份证人像面照片 或 手持身份证照片 人脸不完整", "重新拍摄照片.");
                            break;
                        case 223120:
                            setLastErrorMsg("手持身份证照片[未通过]活体检测", "重新拍摄真人手持身份证照片.");
                            break;
                        case 223121:
                            setLastErrorMsg("身份证人像面照片 或 手持身份证照片 左眼 遮挡程度过高", "重新拍摄照片.");
                            break;
                        case 223122:
                            setLastErrorMsg("身份证人像面照片 或 手持身份证照片 右眼 遮挡程度过高", "重新拍摄照片.");
                            break;
                        case 223123:
                            setLastErrorMsg("身份证人像面照片 或 手持身份证照片 左脸 遮挡程度过高", "重新拍摄照片.");
                            break;
                        case 223124:
                            setLastErrorMsg("身份证人像面照片 或 手持身份证照片 右脸 遮挡程度过高", "重新拍摄照片.");
                            break;
                        case 223125:
                            setLastErrorMsg("身份证人像面照片 或 手持身份证照片 下巴 遮挡程度过高", "重新拍摄照片.");
                            break;
                        case 223126:
                            setLastErrorMsg("身份证人像面照片 或 手持身份证照片 鼻子 遮挡程度过高", "重新拍摄照片.");
                            break;
                        case 223127:
                            setLastErrorMsg("身份证人像面照片 或 手持身份证照片 嘴巴 遮挡程度过高", "重新拍摄照片.");
                            break;
                        default:
                            // Unknown codes show the raw code and service message so the user can
                            // report them.
                            setLastErrorMsg(String.format("错误码:\n%d(%s)",error_code,TextUtils.valueOfNoNull(jObj.getString("error_msg"))), "截图 并 发送诊断日志给技术人员.");
                            break;
                    }
                    // Reached only after a definite failed answer from the service, whether a low
                    // score or a listed error code.
                    mReTryCount++;
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1158));
                    LogEx.w(TAG, "checkIsIdCardZmSameAsSc", "在线验证是否本人", "失败", "返回JSON=",json);
                    return false;
                } catch (Exception ex) {
                    LogEx.w(TAG, "checkIsIdCardZmSameAsSc", "在线验证是否本人", "出现未知异常", "返回JSON=",json, ex.getMessage());
                    // If the exception type is a known one, the handler shows its own toast and
                    // mLastErrorMsg stays unset; only unknown exceptions get a detailed message.
                    if(!NetUtils.handleAllKnownException((e,title,msg)->{
                        LogEx.d(TAG, "checkIsIdCardZmSameAsSc", "在线验证是否本人", "出现未知异常", "title=", title, "msg=", msg);
                        ToastEx.makeTextAndShowLong(msg);
                    },ex)) {
                        mLastErrorMsg = "在线验证是否本人·出现未知异常\n";
                        mLastErrorMsg += ex.getMessage();
                        mLastErrorMsg += "\n";
                        mLastErrorMsg += "解决方案：\n截图 并 发送诊断日志给技术人员。";
                    }
                    return false;
                }
            }

            private String doInBackground_getRequestData() throws JSONException {
                // On a retry the cached string is returned as is, so the image files are not read
                // again.
                if (mRequestData != null) {
                    return mRequestData;
                } else {
                    JSONArray r = new JSONArray();
                    // The ID card portrait goes as a CERT face with NORMAL quality and no liveness
                    // check; the handheld photo goes as a LIVE face with NORMAL quality and NORMAL
                    // liveness. Both are resized and compressed by the AI image settings before
                    // encoding.
                    List<MatchRequest> matchRequestList = Arrays.asList(
                            new MatchRequest(Base64Util.encode(ImageUtils.readAllBytes(absolutePathZM
                                                                                      , VSfaConfig.getImageMaxSize4AI()
                                                                                      , VSfaConfig.getImageQuantity4AI())
                                                              )
                                    , "BASE64"
                                    , "CERT"
                                    , "NORMAL"
                                    , "NONE"),
                            new MatchRequest(Base64Util.encode(ImageUtils.readAllBytes(absolutePathSC
                                                                                      , VSfaConfig.getImageMaxSize4AI()
                                                                                      , VSfaConfig.getImageQuantity4AI())
                                                              )
                                    , "BASE64"
                                    , "LIVE"
                                    , "NORMAL"
                                    , "NORMAL"));
                    for (MatchRequest request : matchRequestList) {
                        r.put(request.toJsonObject());
                    }
                    // Assigns and returns in one step, filling the cache used by later retries.
                    return mRequestData = r.toString();
                }
            }

            @Override
            protected void onProgressUpdate(Runnable[] values) {
                // Runs only the first Runnable; each publishProgress call here passes exactly one.
                if (values != null && values.length != 0) {
                    values[0].run();
                }
            }

            @Override
            protected void onPostExecute(Boolean isOK) {
                // Dismiss errors are swallowed so that the result handling below still runs.
                try{
                    mWaitingDialog.dismiss();
                }catch(Exception ex){
                }
                // A null result counts as failure, the same as false.
                if(isOK!=null && isOK){
                    onSuccessRunnable.run();
                } else {
                    // Reached when a known exception was handled by its own toast, so no detailed
                    // text was built.
                    if(mLastErrorMsg==null){
                        LogEx.w(TAG,"居然出现mLastErrorMsg=Null情况了");
                        MessageUtils.showErrorMessageBox(mContext,"","网络不稳定,切换网络后重试", false);
                    }else {
                        // The resource text for the handheld photo wording is swapped for its
                        // localized form, falling back to the resource text itself.
                        MessageUtils.showErrorMessageBox(
                                mContext, "",
                                mLastErrorMsg.replace(
                                        TextUtils.getString(R.string.h1271),
                                        VSfaI18N.getResText(
                                                "AppStrShouChiPhoto",
                                                TextUtils.getString(R.string.h1271)
                                        )
                                ),
                                false);
                    }
                }
            }

            // Builds the failure text as a fixed title, a blank line, the problem, a blank line
            // and then the suggested fix.
            private void setLastErrorMsg(String msg, String solutions) {
                mLastErrorMsg = "在线验证是否本人·失败";
                mLastErrorMsg += "\n";
                mLastErrorMsg += "\n";
                mLastErrorMsg += msg;
                mLastErrorMsg += "\n";
                mLastErrorMsg += "\n";
                mLastErrorMsg += "解决方案：";
                mLastErrorMsg += solutions;
            }

        }.execute();
    }

    /**
     * Static, so bindings made by any screen receive updates from every
     * BaiduFaceVerifyState.commit; views are looked up by photo path.
     */
    private static final HashMVListMap<TextView,String> mPhotoStateViewAndNewPhotoAbsolutePathMap = new HashMVListMap<>();
    /**
     * 绑定展示"联网识别状态"的View和新拍摄照片的绝对路径
     * @param photoStateView "联网识别状态"的View
     * @param newPhotoAbsolutePath 新拍摄照片的绝对路径
     * */
    public static void bindPhotoStateView(TextView photoStateView, String newPhotoAbsolutePath) {
        // Binding does not fill in the current status; the view gets text at the next commit for
        // this path.
        mPhotoStateViewAndNewPhotoAbsolutePathMap.bindView(photoStateView,newPhotoAbsolutePath);
    }
    @Nullable
    public static String checkIsNewPhotoSameAsIDCardSCOnlineInBg_getCurrentStateDetail(String WT_ID,String newPhotoAbsolutePath) {
        // Builds a fresh state manager, so the stored value is read without using the instance
        // cache.
        BaiduFaceVerifyState state = new BaiduFaceVerifyState(WT_ID);
        return state.getStateDetail(newPhotoAbsolutePath);
    }
    /**
     * 获取指定WorkTemplate的指定图片的最新自拍照的联网校验状态KeyValue
     * */
    @NonNull
    public static KeyValueEntity checkIsNewPhotoSameAsIDCardSCOnlineInBg_getCurrentStateKeyAndDetail(String WT_ID,String newPhotoAbsolutePath) {
        BaiduFaceVerifyState state = new BaiduFaceVerifyState(WT_ID);
        // Both parts are made non-null; a path with no stored state gives the NotFound key.
        return new KeyValueEntity(TextUtils.valueOfNoNull(state.getStateKey(newPhotoAbsolutePath, CHECK_IN_BG_STATE_NOT_FOUND))
                                 , TextUtils.valueOfNoNull(state.getStateDetail(newPhotoAbsolutePath)));
    }
    /**
     * 获取指定WorkTemplate的指定图片的最新自拍照的联网校验状态Msg
     * */
    @NonNull
    public static String checkIsNewPhotoSameAsIDCardSCOnlineInBg_getCurrentStateShortMsg(String WT_ID,String newPhotoAbsolutePath) {
        BaiduFaceVerifyState state = new BaiduFaceVerifyState(WT_ID);
        // A path with no stored state gives the NotFound key, which maps to its short text rather
        // than to an empty string.
        return checkIsNewPhotoSameAsIDCardSCOnlineInBg_getCurrentStateShortMsg(TextUtils.valueOfNoNull(state.getStateKey(newPhotoAbsolutePath, CHECK_IN_BG_STATE_NOT_FOUND)));
    }
    @NonNull
    private static String checkIsNewPhotoSameAsIDCardSCOnlineInBg_getCurrentStateShortMsg(String key) {
        // Turns a stored state key into the short label shown in bound TextViews.
        switch(key){
            case CHECK_IN_BG_STATE_NO_TS115:
                return "未实名认证";
            case CHECK_IN_BG_STATE_NO_IDCARD_SC_FILE:
                return "认证下载失败";
            case CHECK_IN_BG_STATE_NO_TOKEN:
                return "获取凭证失败";
            case CHECK_IN_BG_STATE_DOING:
                return "联网验证中";
            case CHECK_IN_BG_STATE_FAILD:
                return "验证不通过";
            case CHECK_IN_BG_STATE_OK:
                return "验证通过";
            case CHECK_IN_BG_STATE_NOT_FOUND:
                return "状态不对";
            // Any other value is shown as is, so a new key added elsewhere still shows something
            // readable.
            default:
                return key;
        }
    }
    /**
     * 当指定WorkTemplate的指定图片被本地删除时,</p>
     * 清除保存的指定图片的联网校验状态</p>
     * 并取消正在进行的后台联网校验任务
     * */
    public static void checkIsNewPhotoSameAsIDCardSCOnlineInBg_whenNewPhotoDeleted(String WT_ID,String newPhotoAbsolutePath) {
        // The commit also refreshes the bound views, which then show the NotFound label since the
        // key is gone.
        new BaiduFaceVerifyState(WT_ID).delete(newPhotoAbsolutePath).commit();
        // Cancels whatever background check is running at the moment, not only one for this photo.
        if(mCheckIsNewPhotoSameAsIDCardSCAsyncTask!=null) {
            mCheckIsNewPhotoSameAsIDCardSCAsyncTask.cancel(false);
        }
    }
    /**
     * Static, so only one background check runs at a time across all instances; starting a new one
     * cancels the current one.
     */
    private static CheckIsNewPhotoSameAsIDCardSCAsyncTask mCheckIsNewPhotoSameAsIDCardSCAsyncTask;
    public void checkIsNewPhotoSameAsIDCardSCOnlineInBg(String newPhotoAbsolutePath,final String WT_ID) {
        // getBaiduFaceVerifyState throws on a blank WT_ID, so a blank id fails here before any
        // check starts.
        checkIsNewPhotoSameAsIDCardSCOnline_beforeInvoke(getBaiduFaceVerifyState(WT_ID), newPhotoAbsolutePath, (validIDCardSCAbsolutePath, accessToken)-> {
            // Set only once every prerequisite has passed and a token exists, replacing the
            // NoToken key written just before the token request.
            getBaiduFaceVerifyState(WT_ID).setStateKey(newPhotoAbsolutePath, CHECK_IN_BG_STATE_DOING).commit();
            checkIsNewPhotoSameAsIDCardSCOnlineInBg_invokeApi(validIDCardSCAbsolutePath, accessToken, newPhotoAbsolutePath, WT_ID);
        });
    }
    private void checkIsNewPhotoSameAsIDCardSCOnlineInBg_invokeApi(String validIDCardSCAbsolutePath, String accessToken, String newPhotoAbsolutePath, String workTemplateId) {
        // cancel(false) does not interrupt a call in progress; the task sees it only at its
        // isCancelled checks.
        if(mCheckIsNewPhotoSameAsIDCardSCAsyncTask!=null) {
            mCheckIsNewPhotoSameAsIDCardSCAsyncTask.cancel(false);
        }
        // Extends the shared task to write each outcome into the work template state instead of
        // showing dialogs.
        mCheckIsNewPhotoSameAsIDCardSCAsyncTask = new CheckIsNewPhotoSameAsIDCardSCAsyncTask("checkIsNewPhotoSameAsIDCardSCOnlineInBg", accessToken, validIDCardSCAbsolutePath, newPhotoAbsolutePath, mBaiduFaceMatchScore, mBaiduFaceMatchNotSelfScore) {
            @Override
            protected void onPostExecute(Boolean isOK) {
                // Cleared first so later calls treat no task as running.
                mCheckIsNewPhotoSameAsIDCardSCAsyncTask = null;
                // A task can finish its network work and still be marked cancelled; that result is
                // stored as a failure with a cancelled detail.
                if(isCancelled()){
                    LogEx.w(TAG,TAG_M,"在线验证是否本人", "已经执行完毕,结果用户还是取消了执行", "isOk=", isOK, "mScore=", mScore);
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1159));
                    getBaiduFaceVerifyState(workTemplateId).setStateKey(newPhotoAbsolutePath, CHECK_IN_BG_STATE_FAILD).setStateDetail(newPhotoAbsolutePath, "在线验证是否本人·已取消!").commit();
                }else if(isOK!=null && isOK){
                    // When the extra fake-image check is on, the state becomes OK only if that
                    // check also succeeds; otherwise its message is stored as the failure detail.
                    if(XuanWuFakeImageDetectorApi.isEnable()){
                        XuanWuFakeImageDetectorApi.requestOnlineInBg(newPhotoAbsolutePath, new RunnableOkOrError<Void, Exception>() {
                            @Override
                            public void onError(@NonNull Exception ex) {
                                getBaiduFaceVerifyState(workTemplateId).setStateKey(newPhotoAbsolutePath, CHECK_IN_BG_STATE_FAILD).setStateDetail(newPhotoAbsolutePath, ex.getMessage()).commit();
                            }

                            @Override
                            public void onOK(@Nullable Void aVoid) {
                                onPostExecute_onFinalSuccess();
                            }
                        });
                    }else{
                        onPostExecute_onFinalSuccess();
                    }
                } else {
                    // mLastErrorMsg can be null when a known exception was handled by a toast;
                    // setStateDetail then removes the detail.
                    getBaiduFaceVerifyState(workTemplateId).setStateKey(newPhotoAbsolutePath, CHECK_IN_BG_STATE_FAILD).setStateDetail(newPhotoAbsolutePath, mLastErrorMsg).commit();
                }
            }
            /** @noinspection ConstantConditions*/
            private void onPostExecute_onFinalSuccess() {
                // The score is passed to the activity only when the context is a
                // WorkStepManagerActivity.
                if(mContext instanceof WorkStepManagerActivity) {
                    ((WorkStepManagerActivity) mContext).setSelftVisitScore(Utils.obj2int(mScore));
                }
                // setStateKey resets the score, so setScore must come after it in this chain for
                // the score to be kept.
                getBaiduFaceVerifyState(workTemplateId).setStateKey(newPhotoAbsolutePath, CHECK_IN_BG_STATE_OK).setScore(newPhotoAbsolutePath, mScore).commit();
            }
        };
        // No progress dialog here; progress shows only through the state labels of bound views.
        mCheckIsNewPhotoSameAsIDCardSCAsyncTask.execute();
    }

    /**
     * 将新拍摄的图片,跟实名认证照片,进行联网对比
     * @param newPhotoAbsolutePath   新拍摄照片的绝对路径
     * @param onSuccessRunnable 判读图片为同一人的 结果回调,参数为Double.类型的人脸识别得分
     * */
    public void checkIsNewPhotoSameAsIDCardSCOnline(String newPhotoAbsolutePath,final Runnable1<Double> onSuccessRunnable) {
        // Passes a null state so that the prerequisite steps store nothing; results come only
        // through the callback or an error box.
        checkIsNewPhotoSameAsIDCardSCOnline_beforeInvoke(null, newPhotoAbsolutePath, (validIDCardSCAbsolutePath, accessToken)-> checkIsNewPhotoSameAsIDCardSCOnline_invokeApi(validIDCardSCAbsolutePath, accessToken, newPhotoAbsolutePath, onSuccessRunnable));
    }

    private void checkIsNewPhotoSameAsIDCardSCOnline_beforeInvoke(@Nullable BaiduFaceVerifyState baiduFaceVerifyState, String newPhotoAbsolutePath, Runnable2<String,String> onInvoke) {
        // A missing photo ends the flow with a toast, and in background mode the NotFound key is
        // stored with a hint to retake the photo.
        if(!FileUtils.exists(newPhotoAbsolutePath)) {
            LogEx.w(TAG, "checkVisitPhotoIsMatchedIDCardSCOnline", "新拍摄的图片文件不存在,已经忽略!", newPhotoAbsolutePath);
            if(baiduFaceVerifyState!=null) {
                baiduFaceVerifyState.setStateKey(newPhotoAbsolutePath, CHECK_IN_BG_STATE_NOT_FOUND).setStateDetail(newPhotoAbsolutePath, "待验证的图片不存在,可尝试重新拍照").commit();
            }
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1249));
            return;
        }

        // Each prerequisite step first writes the state that names its own failure, then starts
        // the step; if the chain stops there, the stored key shows where it stopped.
        if(baiduFaceVerifyState!=null) {
            baiduFaceVerifyState.setStateKey(newPhotoAbsolutePath, CHECK_IN_BG_STATE_NO_TS115).setStateDetail(newPhotoAbsolutePath, "未实名认证,无法验证是否为本人").commit();
        }
        // Continues only once the identity verification check passes; the flag and message are
        // passed through to the DAO.
        TS115_IdentityVerificationEntity.DAO.checkIsOk(mContext, "无法验证是否为本人", false, ()-> {
            if(baiduFaceVerifyState!=null) {
                baiduFaceVerifyState.setStateKey(newPhotoAbsolutePath, CHECK_IN_BG_STATE_NO_IDCARD_SC_FILE).setStateDetail(newPhotoAbsolutePath, "无法下载实名认证图片").commit();
            }
            // The callback gets a local path of the verified handheld ID card photo, which becomes
            // the reference image of the comparison.
            TS115_IdentityVerificationEntity.DAO.requestValidIDCardSCAbsolutePath(mContext, validIDCardSCAbsolutePath-> {
                if(baiduFaceVerifyState!=null) {
                    baiduFaceVerifyState.setStateKey(newPhotoAbsolutePath, CHECK_IN_BG_STATE_NO_TOKEN).setStateDetail(newPhotoAbsolutePath, "无法获取百度服务调用凭证").commit();
                }
                // The token request uses the same meta key as the ID card comparison; onInvoke
                // then gets both the reference path and the token.
                BaiduAccessTokenApi.getAccessTokenOnlineByMetaKeyWithUI(mContext, "com.baidu.ai.ocr.face.API_KEY", accessToken -> onInvoke.run(validIDCardSCAbsolutePath, accessToken));
            });
        });
    }

    private void checkIsNewPhotoSameAsIDCardSCOnline_invokeApi(final String validIDCardSCAbsolutePath,
                                                               final String accessToken,
                                                               final String newPhotoAbsolutePath,
                                                               final Runnable1<Double> onSuccessRunnable) {


        // Checked again after the async prerequisites, which can take long enough for the
        // connection to change.
        if(!NetUtils.checkNetworkIsAvailable(mContext)) {
            LogEx.w(TAG, "checkIsNewPhotoSameAsIDCardSCOnline", "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            return;
        }

        // Not cancelable, and dismissed only in onPostExecute.
        final ProgressDialog mWaitingDialog = new ProgressDialog(mContext);
        mWaitingDialog.setTitle(null);
        mWaitingDialog.setMessage(TextUtils.getString(R.string.info_verifying_online));
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setOnCancelListener(null);
        mWaitingDialog.show();
        // The task holds no reference to the dialog, so this subclass dismisses it and handles the
        // result.
        new CheckIsNewPhotoSameAsIDCardSCAsyncTask("checkIsNewPhotoSameAsIDCardSCOnline", accessToken, validIDCardSCAbsolutePath, newPhotoAbsolutePath, mBaiduFaceMatchScore, mBaiduFaceMatchNotSelfScore) {
            @Override
            protected void onPostExecute(Boolean isOK) {
                try{
                    mWaitingDialog.dismiss();
                }catch(Exception ex){
                }
                // mScore is set only on a pass, so the callback always gets a score at or above
                // the pass threshold.
                if(isOK!=null && isOK){
                    if(XuanWuFakeImageDetectorApi.isEnable()){
                        XuanWuFakeImageDetectorApi.requestOnlineWithUI(mContext, newPhotoAbsolutePath, new RunnableOkOrError<Void, Exception>() {
                            @Override
                            public void onError(@NonNull Exception error) {
                                LogEx.w(TAG,TAG_M,"XuanWuFakeImageDetectorApi.onError",error);
                                MessageUtils.showErrorMessageBox(mContext,"",error.getMessage(),false);
                            }

                            @Override
                            public void onOK(@Nullable Void result) {
                                onSuccessRunnable.run(mScore);
                            }
                        });
                    }else{
                        onSuccessRunnable.run(mScore);
                    }
                } else {
                    // Any failure, including a cancel or a timeout, shows the text the task built.
                    MessageUtils.showErrorMessageBox(mContext,"",mLastErrorMsg,false);
                }
            }
        }.execute();
    }

    @NonNull
    private BaiduFaceVerifyState getBaiduFaceVerifyState(String WT_ID) {
        // State is stored per work template, so a blank id cannot map to any storage.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(WT_ID)){
            throw new RuntimeException("WorkTemplateId为空时不支持保存BaiduFaceVerify状态");
        }
        // Reuses the cached manager for the same id, so chained setters and commit in one flow act
        // on one object.
        if(mBaiduFaceVerifyState==null || !WT_ID.equals(mBaiduFaceVerifyStateWtId)) {
            mBaiduFaceVerifyState = new BaiduFaceVerifyState(WT_ID);
            mBaiduFaceVerifyStateWtId = WT_ID;
        }
        return mBaiduFaceVerifyState;
    }

    /**
     * Stores three keys per photo path under the work template: the path itself holds the state
     * key, path.Score the score and path.StateDetail the detail text.
     */
    public static class BaiduFaceVerifyState extends WorkBaseStateManager{

        public BaiduFaceVerifyState(String workTemplateId) {
            super(workTemplateId, "BaiduFaceVerify");
        }

        /**
         * The path touched most recently by a setter or delete; commit uses it to find the views
         * to refresh.
         */
        private String mLastNewPhotoAbsolutePath;

        /**
         * Resets score and detail for the path, so any detail or score must be set after this
         * call, as the callers do.
         */
        public BaiduFaceVerifyState setStateKey(String newPhotoAbsolutePath, String value) {
            mLastNewPhotoAbsolutePath = newPhotoAbsolutePath;
            this.putString(newPhotoAbsolutePath,value);
            setScore(newPhotoAbsolutePath,-1);
            setStateDetail(newPhotoAbsolutePath,null);
            return this;
        }

        /**
         * A value of zero or less removes the key; -1 is used to mean no score.
         */
        public BaseState setScore(String newPhotoAbsolutePath, double value) {
            mLastNewPhotoAbsolutePath = newPhotoAbsolutePath;
            if(value<=0) {
                this.remove(newPhotoAbsolutePath+".Score");
            }else {
                this.putString(newPhotoAbsolutePath+".Score",String.valueOf(value));
            }
            return this;
        }

        /**
         * A null, empty or blank detail removes the key instead of storing it.
         */
        public BaseState setStateDetail(String newPhotoAbsolutePath, String value) {
            mLastNewPhotoAbsolutePath = newPhotoAbsolutePath;
            if(TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
                this.remove(newPhotoAbsolutePath+".StateDetail");
            }else {
                this.putString(newPhotoAbsolutePath+".StateDetail",value);
            }
            return this;
        }

        /**
         * Removes the state key and detail, so a later lookup gets the default key.
         */
        public BaiduFaceVerifyState delete(String newPhotoAbsolutePath) {
            mLastNewPhotoAbsolutePath = newPhotoAbsolutePath;
            this.remove(newPhotoAbsolutePath);
            this.setStateDetail(newPhotoAbsolutePath,null);
            return this;
        }

        /**
         * Returns -1 when no score is stored.
         */
        public double getScore(String newPhotoAbsolutePath) {
            return Utils.obj2double(getString(newPhotoAbsolutePath+".Score", null), -1);
        }

        /**
         * Null when no detail is stored for the path.
         */
        @Nullable
        public String getStateDetail(String newPhotoAbsolutePath) {
            return getString(newPhotoAbsolutePath+".StateDetail", null);
        }

        /**
         * defVal is returned when the path has no stored key.
         */
        @Nullable
        public String getStateKey(String newPhotoAbsolutePath, String defVal) {
            return getString(newPhotoAbsolutePath, defVal);
        }

        /**
         * Returns null without saving; this state is persisted through commit.
         */
        @Override
        public Boolean save(Context context, Bundle args) throws Exception{
            return null;
        }

        /**
         * The return value comes from the base commit; refreshing the views does not change it.
         */
        @Override
        public boolean commit() {
            boolean ret = super.commit();
            // Nothing is refreshed when no setter or delete ran on this instance.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mLastNewPhotoAbsolutePath)) {
                // A missing key reads as NotFound, so after delete the bound views show the
                // NotFound label.
                String v = getStateKey(mLastNewPhotoAbsolutePath, CHECK_IN_BG_STATE_NOT_FOUND);
                String shortMsg = TextUtils.isEmptyOrOnlyWhiteSpace(v)?null:checkIsNewPhotoSameAsIDCardSCOnlineInBg_getCurrentStateShortMsg(v);
                //commit()可能是在异步线程中调用的,因此要强行转换到主线程再进行更新显示,否则会出现:
                //android.view.ViewRootImpl$CalledFromWrongThreadException: Only the original thread that created a view hierarchy can touch its views.
                for(TextView photoStateView : mPhotoStateViewAndNewPhotoAbsolutePathMap.getViewList(mLastNewPhotoAbsolutePath)){
                    // post runs the update on the view's own thread, since commit may run on a
                    // background thread.
                    photoStateView.post(()->{
                        photoStateView.setText(shortMsg);
                    });

                }
            }
            return ret;
        }
    }

    /**
     * Read by callers after checkIsIdCardZmSameAsSc to see how many definite failures happened on
     * this instance.
     */
    public int getReTryCount() {
        return mReTryCount;
    }

    /** @noinspection unused*/
    public static class CheckIsNewPhotoSameAsIDCardSCAsyncTask extends ParallelAsyncTask<Void, Void, Boolean>{
        /**
         * Identifies the calling flow in log lines.
         */
        protected final String TAG_M;
        /**
         * Reference image, the verified handheld ID card photo.
         */
        protected final String mValidIDCardSCAbsolutePath;
        /**
         * Image being checked against the reference.
         */
        protected final String mNewPhotoAbsolutePath;
        private final double         mBaiduFaceMatchScore;
        private final double         mBaiduFaceMatchNotSelfScore;
        /**
         * Time budget in seconds for the whole check including busy retries, default 20; it is
         * checked before each call.
         */
        protected final int      mGetResultTimeoutS;
        /**
         * Cached request body shared by every pass of the loop.
         */
        protected String mRequestData;
        /**
         * Set only when a score passes the threshold; otherwise it stays 0.
         */
        protected double      mScore;
        protected final String url;
        /**
         * Null after a pass, and also after an exception that NetUtils.handleAllKnownException
         * handled.
         */
        protected String mLastErrorMsg;

        /**
         * Thresholds are passed in so the task uses the values its creator read.
         */
        public CheckIsNewPhotoSameAsIDCardSCAsyncTask(final String TAG_M, final String accessToken, final String validIDCardSCAbsolutePath, final String newPhotoAbsolutePath, final double baiduFaceMatchScore, final double baiduFaceMatchNotSelfScore) {
            this.TAG_M = TAG_M;
            mValidIDCardSCAbsolutePath = validIDCardSCAbsolutePath;
            mNewPhotoAbsolutePath = newPhotoAbsolutePath;
            mBaiduFaceMatchScore = baiduFaceMatchScore;
            mBaiduFaceMatchNotSelfScore = baiduFaceMatchNotSelfScore;
            mGetResultTimeoutS = CM01_LesseeCM.getIntOnlyFromMainServer("BaiduFaceVerifyApiGetResultTimeoutS",20);
            // The token is fixed for the task's life, so every retry in the loop reuses it.
            url = String.format(BaiduOcrApiConfig.getAipHost() + "/rest/2.0/face/v3/match?access_token=%s", accessToken);
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected Boolean doInBackground(Void[] params) {
            String json = null;
            try {
                // elapsedRealtime is monotonic, so the budget is not affected by changes to the
                // wall clock.
                long start = SystemClock.elapsedRealtime();
                int callCount = 0;
                long startTemp;
                // Each pass makes one call; busy codes continue the loop, and any other outcome
                // returns or breaks out.
                while(true) {
                    long now = SystemClock.elapsedRealtime();
                    double useTimeSecond = (now-start)/1000.0;
                    // The budget is checked only at the top of a pass, so a slow call or a long
                    // sleep can run past it. With the 20 s default, a pass that starts 20.5 s in
                    // returns false here.
                    if(useTimeSecond>mGetResultTimeoutS){
                        setLastErrorMsg("验证超时,服务繁忙", "过会再试试");
                        LogEx.w(TAG,TAG_M, "在线验证是否本人", "超时","mGetResultTimeoutS=", mGetResultTimeoutS, "调用次数=", callCount,"总的耗时=", SystemClock.elapsedRealtime()-start);
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1161));
                        return false;
                    }
                    callCount++;
                    startTemp = SystemClock.elapsedRealtime();
                    // Cancellation is checked before the call and again after it, since
                    // cancel(false) does not stop a request that is already running.
                    if(isCancelled()){
                        LogEx.w(TAG,TAG_M, "在线验证是否本人","用户已取消执行", "调用次数=", callCount,"总的耗时=", SystemClock.elapsedRealtime()-start);
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1159));
                        return false;
                    }
                    // Same body on every pass, built once by doInBackground_getRequestData.
                    json = NetUtils.postWithString(url, doInBackground_getRequestData()
                            , false
                            , new String[]{"Content-Type", "application/x-www-form-urlencoded"}
                            , new String[]{"accept", "*/*"});
                    JSONObject jObj = new JSONObject(json);
                    // A result that arrives after cancel is dropped, even if it would pass.
                    if(isCancelled()){
                        LogEx.w(TAG,TAG_M, "在线验证是否本人", "用户已取消执行", "json=",json, "调用次数=", callCount,"总的耗时=", SystemClock.elapsedRealtime()-start);
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1159));
                        return false;
                    }
                    int error_code = jObj.getInt("error_code");
                    switch (error_code){
                        case 0:{
                            // A success code without a score is thrown, so it goes to the catch
                            // block.
                            JSONObject result = jObj.optJSONObject("result");
                            if(result==null || !result.has("score")){
                                throw new RuntimeException("理论上不存在返回状态为0,结果无法正常解析result.score的情况");
                            }
                            double score = result.getDouble("score");
                            // With the default 80, a score of 92 passes and is kept in mScore; 60
                            // falls through to the failure text.
                            if(score>=mBaiduFaceMatchScore) {
                                mScore = score;
                                LogEx.i(TAG,TAG_M, "在线验证是否本人·通过", "mBaiduFaceMatchScore=", mBaiduFaceMatchScore, "score=", score, "调用次数=", callCount,"本次耗时=", SystemClock.elapsedRealtime()-startTemp,"总的耗时=", SystemClock.elapsedRealtime()-start);
                                ToastEx.show(TextUtils.getString(R.string.p1162));
                                return true;
                            }
                            LogEx.w(TAG,TAG_M, "人脸匹配度过低", "mBaiduFaceMatchScore=", mBaiduFaceMatchScore, "mBaiduFaceMatchNotSelfScore=", mBaiduFaceMatchNotSelfScore,"score=", score, "调用次数=", callCount,"本次耗时=", SystemClock.elapsedRealtime()-startTemp,"总的耗时=", SystemClock.elapsedRealtime()-start);
                            // With default thresholds, a score of 60 lists only reason 1, and a
                            // score of 10 also lists reason 2.
                            mLastErrorMsg = "人脸匹配度过低:" + NumberFormatUtils.getPrice(score);
                            mLastErrorMsg += "\n";
                            mLastErrorMsg += "\n";
                            mLastErrorMsg += "可能的原因有：";
                            mLastErrorMsg += "\n";
                            mLastErrorMsg += "1. 自拍照 拍得不清晰";
                            if(score<mBaiduFaceMatchNotSelfScore) {
                                mLastErrorMsg += "\n";
                                mLastErrorMsg += "2. 拍的不是同一个人?";
                            }
                            mLastErrorMsg += "\n";
                            mLastErrorMsg += "\n";
                            mLastErrorMsg += "解决方案：重新拍摄照片。";
                        }break;
                        //------------------------------------------------
                        //======以下情况视为:限流,随机延迟后再发赶下一次请求
                        //------------------------------------------------
                        case 2:
                        case 4:
                        case 222200:
                        case 17:
                        case 18:
                        case 19:
                            // Unlike the ID card flow there is no retry count here; busy responses
                            // repeat until the time budget runs out. The delay range uses the
                            // configured maximum (default 6188) and 888, seeded from the account
                            // id.
                            int sleepMillis = RandomUtils.getRandomIntRange(
                                    RandomUtils.getSuperRandomSeed(UUID.fromString(VSfaConfig.getLastLoginEntity().getAccountID()))
                                    , CM01_LesseeCM.getIntOnlyFromMainServer("BaiduFaceVerifyApiRandomSleepMaxTime", 6188)
                                    , 888);
                            LogEx.i(TAG, "超限额,随机暂停后再发起下一次请求", "error_code=", error_code, TextUtils.valueOfNoNull(jObj.getString("error_msg")), "暂停毫秒=", sleepMillis, "调用次数=", callCount,"本次耗时=", SystemClock.elapsedRealtime()-startTemp,"总的耗时=", SystemClock.elapsedRealtime()-start);
                            Utils.sleepThreadQuietly(sleepMillis);
                            // Skips the break after the switch and starts a new pass, which first
                            // checks the time budget.
                            continue;
                        // The codes from here to default set the error text and leave the switch;
                        // the break after it ends the loop.
                        case 222202:
                            setLastErrorMsg("自拍照 中没有人脸", "重新拍摄照片.");
                            break;
                        case 222203:
                            setLastErrorMsg("自拍照 无法解析人脸", "重新拍摄照片.");
                            break;
                        case 223113:
                            setLastErrorMsg("自拍照 人脸有被遮挡", "重新拍摄照片.");
                            break;
                        case 223114:
                            setLastErrorMsg("自拍照 人脸模糊", "重新拍摄照片.");
                            break;
                        case 223115:
                            setLastErrorMsg("自拍照 人脸光照不好", "重新拍摄照片.");
                            break;
                        case 223116:
                            setLastErrorMsg("自拍照 人脸不完整", "重新拍摄照片.");
                            break;
                        case 223120:
                            setLastErrorMsg("自拍照[未通过]活体检测", "重新拍摄真人自拍照.");
                            break;
                        case 223121:
                            setLastErrorMsg("自拍照 左眼 遮挡程度过高", "重新拍摄照片.");
                            break;
                        case 223122:
                            setLastErrorMsg("自拍照 右眼 遮挡程度过高", "重新拍摄照片.");
                            break;
                        case 223123:
                            setLastErrorMsg("自拍照 左脸 遮挡程度过高", "重新拍摄照片.");
                            break;
                        case 223124:
                            setLastErrorMsg("自拍照 右脸 遮挡程度过高", "重新拍摄照片.");
                            break;
                        case 223125:
                            setLastErrorMsg("自拍照 下巴 遮挡程度过高", "重新拍摄照片.");
                            break;
                        case 223126:
                            setLastErrorMsg("自拍照 鼻子 遮挡程度过高", "重新拍摄照片.");
                            break;
                        case 223127:
                            setLastErrorMsg("自拍照 嘴巴 遮挡程度过高", "重新拍摄照片.");
                            break;
                        // Unlisted codes show the raw code and service message.
                        default:
                            setLastErrorMsg(String.format("错误码:\n%d(%s)",error_code,TextUtils.valueOfNoNull(jObj.getString("error_msg"))), "截图 并 发送诊断日志给技术人员.");
                            break;
                    }
                    // Every path through the switch that does not return or continue ends the loop
                    // here.
                    break;
                }

                // Reached after a low score or a listed error code, with mLastErrorMsg already
                // set.
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1158));
                LogEx.w(TAG,TAG_M, "在线验证是否本人", "失败","mLastErrorMsg=",mLastErrorMsg, "返回JSON=",json, "调用次数=", callCount,"本次耗时=", SystemClock.elapsedRealtime()-startTemp,"总的耗时=", SystemClock.elapsedRealtime()-start);
                return false;
            } catch (Exception ex) {
                LogEx.w(TAG,TAG_M, "在线验证是否本人", "出现未知异常", "返回JSON=",json, ex.getMessage());
                if(!NetUtils.handleAllKnownException((e,title,msg)->{
                    LogEx.d(TAG,TAG_M, "在线验证是否本人", "出现未知异常", "title=", title, "msg=", msg);
                    ToastEx.makeTextAndShowLong(msg);
                },ex)) {
                    mLastErrorMsg = "在线验证是否本人·出现未知异常\n";
                    mLastErrorMsg += ex.getMessage();
                    mLastErrorMsg += "\n";
                    mLastErrorMsg += "解决方案：\n截图 并 发送诊断日志给技术人员。";
                }
                return false;
            }
        }

        /**
         * Returns the cached body when present, so image files are read and encoded once per task.
         */
        private String doInBackground_getRequestData() throws JSONException {
            if (mRequestData != null) {
                return mRequestData;
            } else {
                JSONArray r = new JSONArray();
                // The reference photo's face type comes from server config (default LIVE), with no
                // quality or liveness control; the new photo is a LIVE face with configurable
                // quality (default NONE) and liveness (default NORMAL).
                List<MatchRequest> matchRequestList = Arrays.asList(
                        new MatchRequest(Base64Util.encode(ImageUtils.readAllBytes(mValidIDCardSCAbsolutePath
                                ,VSfaConfig.getImageMaxSize4AI()
                                ,VSfaConfig.getImageQuantity4AI())
                        )
                        , "BASE64"
                        , CM01_LesseeCM.getValueOnlyFromMainServer("BaiduFaceVerifyApiIDCardSCFaceType","LIVE")
                        , "NONE"
                        , "NONE"),
                        new MatchRequest(Base64Util.encode(ImageUtils.readAllBytes(mNewPhotoAbsolutePath
                                ,VSfaConfig.getImageMaxSize4AI()
                                ,VSfaConfig.getImageQuantity4AI())
                        )
                        , "BASE64"
                        , "LIVE"
                        , CM01_LesseeCM.getValueOnlyFromMainServer("BaiduFaceVerifyApiQualityControl","NONE")
                        , CM01_LesseeCM.getValueOnlyFromMainServer("BaiduFaceVerifyApiLivenessControl","NORMAL")));
                for (MatchRequest request : matchRequestList) {
                    r.put(request.toJsonObject());
                }
                // Caches and returns in one step.
                return mRequestData = r.toString();
            }
        }

        /**
         * Protected so that subclasses can write failures in the same layout of title, problem and
         * fix.
         */
        protected void setLastErrorMsg(String msg, String solutions) {
            mLastErrorMsg = "在线验证是否本人·失败";
            mLastErrorMsg += "\n";
            mLastErrorMsg += "\n";
            mLastErrorMsg += msg;
            mLastErrorMsg += "\n";
            mLastErrorMsg += "\n";
            mLastErrorMsg += "解决方案：";
            mLastErrorMsg += solutions;
        }
    }
}
