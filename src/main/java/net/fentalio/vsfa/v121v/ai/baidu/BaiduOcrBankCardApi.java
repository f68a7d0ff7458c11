/*
 * Reads a bank card number from a photo through Baidu's online bank-card OCR endpoint and passes
 * the number and bank name to a caller callback. The public ocrOnline checks the tenant switch and
 * the network, then asks BaiduAccessTokenApi for an access token and calls the private overload
 * from that token callback. The overload shows a blocking progress dialog and posts the Base64
 * photo from a background task, which parses the JSON reply. onPostExecute closes the dialog and
 * then either runs the callback or shows an error box with the message the background step stored.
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
 * 银行卡识别
 */
public class BaiduOcrBankCardApi {
    private static final String TAG = "BaiduOcrBankCardApi";

    /**
     * Returns silently when bank-card OCR is switched off for the tenant. The request itself only
     * starts inside the token callback, so the caller is never notified directly from here.
     */
    public static void ocrOnline(final BaseActivity mContext, final PhotoPanelEntity photo, final Runnable1<KeyValueEntity> onSuccessRunnable) {
        if(!CM01_LesseeCM.isEnableBaiduOcrBankCard()) {
            return;
        }
        if(!NetUtils.checkNetworkIsAvailable(mContext)){
            LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
            return;
        }
        // The token is fetched under the same word-OCR API key meta entry that the general and
        // ID-card classes use.
        BaiduAccessTokenApi.getAccessTokenOnlineByMetaKeyWithUI(mContext, "com.baidu.ai.ocr.word.API_KEY", new Runnable1<String>() {
            @Override
            public void run(String s) {
                ocrOnline(mContext, photo, onSuccessRunnable,s);
            }
        });
    }

    /**
     * The network is checked again because this runs later, from the token callback, not right
     * after the first check.
     */
    private static void ocrOnline(final BaseActivity mContext, final PhotoPanelEntity photo, final Runnable1<KeyValueEntity> onSuccessRunnable,final String mLastGetAccessToken) {
        if(!NetUtils.checkNetworkIsAvailable(mContext)){
            LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
            return;
        }

        // The dialog cannot be cancelled and has no cancel listener, so the user stays blocked
        // until onPostExecute dismisses it.
        final ProgressDialog mWaitingDialog = new ProgressDialog(mContext);
        mWaitingDialog.setTitle(null);
        mWaitingDialog.setMessage(TextUtils.getString(net.fentalio.vsfa.R.string.message_WaitingBaiduOcr));
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setOnCancelListener(null);
        mWaitingDialog.show();

        new ParallelAsyncTask<Void, Void, KeyValueEntity>() {
            // This is written on the background thread and read in onPostExecute. It stays null
            // when a known network exception was already reported by a toast, and that null
            // suppresses the error box.
            private String mLastErrorMsg;

            @Override
            @SuppressLint("DefaultLocale")
            protected KeyValueEntity doInBackground(Void... params) {
                // The token goes in the query string, and urlForLog cuts at '?'. For example,
                // ".../bankcard?access_token=abc" is logged as ".../bankcard".
                String url = String.format(BaiduOcrApiConfig.getAipHost() + "/rest/2.0/ocr/v1/bankcard?access_token=%s", mLastGetAccessToken);
                // 日志中不记录access_token
                String urlForLog = url.substring(0, url.indexOf('?'));
                String strResult = null;
                try {
                    // The photo is read from its original path, limited by the AI size and quality
                    // settings, and Base64-encoded. It is then URL-encoded because the body is
                    // form-urlencoded, where '+', '/' and '=' would otherwise be misread.
                    String Base64Image = Base64Util.encode(ImageUtils.readAllBytes(photo.getOriginalPath(), VSfaConfig.getImageMaxSize4AI(), VSfaConfig.getImageQuantity4AI()));
                    String param = "image=" + Uri.encode(Base64Image);
                    strResult = NetUtils.postWithString(url, param, false,
                            new String[]{"Content-Type", "application/x-www-form-urlencoded"},
                            new String[]{"accept", "*/*"});
                    LogEx.d(TAG, "银行卡识别成功","返回JSON=", strResult);

                    JSONObject jsCommonError = new JSONObject(strResult);
                    // Errors arrive inside the JSON body of an otherwise normal reply, so they are
                    // checked before "result" is read.
                    if(BaiduApiErrors.isHadCommonError(jsCommonError)){
                        mLastErrorMsg = BaiduApiErrors.getCommonErrorInfo(jsCommonError);
                        LogEx.w(TAG, "失败", "mLastErrorMsg=", mLastErrorMsg, "URL=", urlForLog,"返回JSON=", strResult);
                        return null;
                    }

                    JSONObject jsResult = jsCommonError.getJSONObject("result");
                    // getString throws when a field is missing, which lands in the catch block. A
                    // blank number counts as a recognition failure and the message asks for manual
                    // entry or a new photo.
                    String bankCardNumber = jsResult.getString("bank_card_number");
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(bankCardNumber)){
                        mLastErrorMsg = "无法识别的银行卡,可手动输入卡号或者重新拍照识别";
                        LogEx.w(TAG, "失败", "mLastErrorMsg=", mLastErrorMsg, "URL=", urlForLog,"返回JSON=", strResult);
                        return null;
                    }
                    ToastEx.show(TextUtils.getString(net.fentalio.vsfa.R.string.info_foundAndConfirm) + bankCardNumber);
                    // optString yields an empty string for a missing bank name instead of failing.
                    // The entity holds the number first and the bank name second.
                    String bank_name = jsResult.optString("bank_name");
                    return new KeyValueEntity(bankCardNumber,bank_name);
                } catch (Exception e) {
                    LogEx.w(TAG, "出现异常", "URL=", urlForLog,"返回JSON=", strResult,e.getMessage());
                    // If handleAllKnownException treats the exception as known, the handler toasts
                    // its title and mLastErrorMsg stays null. Otherwise a detailed unknown-error
                    // text is built for the error box.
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
                // A failing dismiss is swallowed so that the result is still delivered.
                try {
                    mWaitingDialog.dismiss();
                }catch (Exception ex){/**/}
                if(result != null){
                    onSuccessRunnable.run(result);
                }else if(mLastErrorMsg != null){
                    MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(net.fentalio.vsfa.R.string.title_BaiduOcrBankCardFailed), mLastErrorMsg, false);
                }
            }
        }.execute();
    }
}
