/*
 * Reads the name and ID number from the front side of a Chinese ID card photo through Baidu's
 * idcard OCR endpoint and passes them to a caller callback. ocrOnline checks the tenant switch and
 * the network, then fetches an access token whose callback starts the private overload. The
 * overload shows a blocking progress dialog and posts the Base64 photo from a background task. The
 * task rejects the reply on an API error, a non-"normal" image_status or a blank ID number.
 * onPostExecute closes the dialog and runs the callback or shows an error box with the stored
 * message.
 */
package net.fentalio.vsfa.v121v.ai.baidu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.net.Uri;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.R;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

import org.json.JSONObject;

/**
 * 身份证识别
 */
public class BaiduOcrIdCardApi {
    private static final String TAG = "BaiduOcrIdCardApi";

    /**
     * Returns silently when ID-card OCR is switched off for the tenant. Otherwise the work
     * continues only from the token callback.
     */
    public static void ocrOnline(final BaseActivity mContext, final PhotoPanelEntity photo, final Runnable1<KeyValueEntity> onSuccessRunnable) {
        if(!CM01_LesseeCM.isEnableBaiduOcrIdCard()) {
            return;
        }
        if(!NetUtils.checkNetworkIsAvailable(mContext)){
            LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
            return;
        }
        // This uses the same word-OCR API key meta entry as the bank-card and general OCR classes.
        BaiduAccessTokenApi.getAccessTokenOnlineByMetaKeyWithUI(mContext, "com.baidu.ai.ocr.word.API_KEY", new Runnable1<String>() {
            @Override
            public void run(String s) {
                ocrOnline(mContext, photo, onSuccessRunnable,s);
            }
        });
    }

    /**
     * The network is checked again because this runs later, once the token has been delivered.
     */
    private static void ocrOnline(final BaseActivity mContext, final PhotoPanelEntity photo, final Runnable1<KeyValueEntity> onSuccessRunnable,final String mLastGetAccessToken) {
        if(!NetUtils.checkNetworkIsAvailable(mContext)){
            LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
            return;
        }

        // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
        final ProgressDialog mWaitingDialog = new ProgressDialog(mContext);
        mWaitingDialog.setTitle(null);
        mWaitingDialog.setMessage(TextUtils.getString(net.fentalio.vsfa.R.string.message_WaitingBaiduOcr));
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setOnCancelListener(null);
        mWaitingDialog.show();

        new ParallelAsyncTask<Void, Void, KeyValueEntity>() {
            // This is set in the background for API errors, bad image status, a blank number and
            // unknown exceptions. It stays null after a known network exception, and that null
            // suppresses the error box.
            private String mLastErrorMsg;

            @Override
            @SuppressLint("DefaultLocale")
            protected KeyValueEntity doInBackground(Void... params) {
                // The token is in the query string, and the logged URL is cut at '?' so the token
                // is left out.
                String url = String.format(BaiduOcrApiConfig.getAipHost() + "/rest/2.0/ocr/v1/idcard?access_token=%s", mLastGetAccessToken);
                // 日志中不记录access_token
                String urlForLog = url.substring(0, url.indexOf('?'));
                String strResult = null;
                try {
                    String Base64Image = Base64Util.encode(ImageUtils.readAllBytes(photo.getOriginalPath(), VSfaConfig.getImageMaxSize4AI(), VSfaConfig.getImageQuantity4AI()));
                    // Only the front side is requested. The Base64 image is URL-encoded because
                    // '+', '/' and '=' would be misread in a form-urlencoded body.
                    String param = "id_card_side=front" + "&image=" + Uri.encode(Base64Image);
                    strResult = NetUtils.postWithString(url, param, false,
                            new String[]{"Content-Type", "application/x-www-form-urlencoded"},
                            new String[]{"accept", "*/*"});

                    JSONObject jsCommonError = new JSONObject(strResult);
                    // This checks the common error fields before image_status, which an error
                    // reply may not contain.
                    if(BaiduApiErrors.isHadCommonError(jsCommonError)){
                        mLastErrorMsg = BaiduApiErrors.getCommonErrorInfo(jsCommonError);
                        LogEx.w(TAG, "失败", "mLastErrorMsg=", mLastErrorMsg, "URL=", urlForLog,"返回JSON=", strResult);
                        return null;
                    }
                    // getString throws when image_status is absent, and that ends in the catch
                    // block as an exception.
                    String image_status = jsCommonError.getString("image_status");
                    //image_status标识处理状态，正常状态下为“normal”，此外还有
                    // 反面识别到正面：“reversed_side”，
                    // 身份证模糊：“blurred”，
                    // 身份证关键字段反光或过曝：“over_exposure”，
                    // 身份证欠曝（亮度过低）：“over_dark"，
                    // 不包含身份证：“non_idcard”，
                    // 其他类型证照： “other_type_card”。
                    // 如遇未有收录错误类型，image_status会输出为unknown
                    if(!"normal".equals(image_status)) {
                        // Each listed status gets its own Chinese explanation, and "unknown" is
                        // kept apart from values outside the list.
                        String errMsg;
                        switch (image_status){
                            case "reversed_side":errMsg = "身份证正反面颠倒";break;
                            case "blurred":errMsg = "身份证模糊";break;
                            case "over_exposure":errMsg="身份证关键字段反光或过曝";break;
                            case "over_dark":errMsg = "身份证欠曝（亮度过低）";break;
                            case "non_idcard":errMsg="上传的图片中不包含身份证";break;
                            case "other_type_card":errMsg = "其他类型证照";break;
                            case "unknown":errMsg = "image_status为未知状态";break;
                            default:errMsg = "image_status为未知状态值";break;
                        }
                        // For example, "blurred" produces "错误信息：blurred\n错误说明：身份证模糊".
                        mLastErrorMsg = String.format("错误信息：%s\n错误说明：%s", image_status, errMsg);
                        LogEx.w(TAG, "失败", "mLastErrorMsg=", mLastErrorMsg, "URL=", urlForLog,"返回JSON=", strResult);
                        return null;
                    }

                    // Fields are keyed by their Chinese labels, and each is an object holding
                    // "words". A missing label makes getJSONObject throw into the catch block.
                    JSONObject jsResult = jsCommonError.getJSONObject("words_result");
                    String 姓名 = jsResult.getJSONObject("姓名").getString("words");
                    String  身份证号 = jsResult.getJSONObject("公民身份号码").getString("words");
                    // Only the ID number is checked for blankness, so an empty name still passes.
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(身份证号)){
                        mLastErrorMsg = "无法识别的身份证,可手动输入卡号或者重新拍照识别";
                        LogEx.w(TAG, "失败", "mLastErrorMsg=", mLastErrorMsg, "URL=", urlForLog,"返回JSON=", strResult);
                        return null;
                    }
                    // The toast shows the name, and the entity holds the ID number first and the
                    // name second.
                    ToastEx.show(TextUtils.getString(net.fentalio.vsfa.R.string.info_IdCardNameAndConfirm) + 姓名);
                    return new KeyValueEntity(身份证号, 姓名);
                } catch (Exception e) {
                    LogEx.w(TAG, "出现异常", "URL=", urlForLog,"返回JSON=", strResult,e.getMessage());
                    // A known exception is toasted by the handler and leaves the message null. An
                    // unknown one builds the detailed message shown in the error box.
                    if(!NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
                        @Override
                        public void onHandledKnownNetworkException(Exception e, CharSequence title, CharSequence msg) {
                            LogEx.d(TAG, "出现已知异常", "title=", title, "msg=", msg);
                            ToastEx.makeTextAndShowLong(title);
                        }
                    }, e)){
                        mLastErrorMsg = "出现未知异常\n";
                        mLastErrorMsg += e.getMessage();
                        mLastErrorMsg += "\n";
                        mLastErrorMsg += "解决方案：\n截图 并 发送诊断日志给技术人员。";
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(KeyValueEntity result) {
                // A failing dismiss is swallowed so the callback or error box still follows.
                try {
                    mWaitingDialog.dismiss();
                }catch (Exception ex){/**/}
                // A null result with a null message shows nothing, because the known exception was
                // already toasted.
                if(result != null){
                    onSuccessRunnable.run(result);
                }else if(mLastErrorMsg != null){
                    MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(net.fentalio.vsfa.R.string.title_BaiduOcrIdCardFailed), mLastErrorMsg, false);
                }
            }
        }.execute();
    }
}
