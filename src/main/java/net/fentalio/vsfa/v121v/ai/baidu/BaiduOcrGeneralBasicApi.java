/*
 * Runs general text recognition on a photo through Baidu's general_basic OCR endpoint and returns
 * all recognised lines as one string. ocrOnline checks the network and fetches an access token,
 * and the token callback starts the private overload. That overload shows a blocking progress
 * dialog, posts the Base64 photo from a background task and joins each "words" entry of
 * "words_result". onPostExecute closes the dialog and then runs the callback or shows an error
 * box. Unlike the bank-card and ID-card classes, there is no tenant switch and a plain Context is
 * accepted.
 */
package net.fentalio.vsfa.v121v.ai.baidu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.R;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文字识别 普通版
 */
public class BaiduOcrGeneralBasicApi {
    private static final String TAG = "BaiduOcrGeneralBasicApi";

    /**
     * Nothing is reported to the caller directly; the callback only runs after the token arrives
     * and recognition succeeds.
     */
    public static void ocrOnline(final Context mContext, final PhotoPanelEntity photo, final Runnable1<String> onSuccessRunnable) {
        if(!NetUtils.checkNetworkIsAvailable(mContext)){
            LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
            return;
        }
        // The token is looked up under the same word-OCR API key entry used by the other OCR
        // classes.
        BaiduAccessTokenApi.getAccessTokenOnlineByMetaKeyWithUI(mContext, "com.baidu.ai.ocr.word.API_KEY", new Runnable1<String>() {
            @Override
            public void run(String s) {
                ocrOnline(mContext, photo, onSuccessRunnable,s);
            }
        });
    }

    /**
     * The network is checked again since this runs later, from the token callback.
     */
    private static void ocrOnline(final Context mContext, final PhotoPanelEntity photo, final Runnable1<String> onSuccessRunnable,final String mLastGetAccessToken) {
        if(!NetUtils.checkNetworkIsAvailable(mContext)){
            LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
            return;
        }

        // The dialog is not cancellable, so only onPostExecute closes it.
        final ProgressDialog mWaitingDialog = new ProgressDialog(mContext);
        mWaitingDialog.setTitle(null);
        mWaitingDialog.setMessage(TextUtils.getString(net.fentalio.vsfa.R.string.message_WaitingBaiduOcr));
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setOnCancelListener(null);
        mWaitingDialog.show();

        new ParallelAsyncTask<Void, Void, String>() {
            // This is set on the background thread for API errors and unknown exceptions, and
            // stays null after a known network exception.
            private String mLastErrorMsg;

            @Override
            @SuppressLint("DefaultLocale")
            protected String doInBackground(Void... params) {
                // The token sits in the query string, and the log copy keeps only the part before
                // '?'.
                String url = String.format(BaiduOcrApiConfig.getAipHost() + "/rest/2.0/ocr/v1/general_basic?access_token=%s", mLastGetAccessToken);
                // 日志中不记录access_token
                String urlForLog = url.substring(0, url.indexOf('?'));
                String strResult = null;
                try {
                    // The scaled image bytes are Base64-encoded and then URL-encoded so that '+',
                    // '/' and '=' survive the form-urlencoded body.
                    String Base64Image = Base64Util.encode(ImageUtils.readAllBytes(photo.getOriginalPath(), VSfaConfig.getImageMaxSize4AI(), VSfaConfig.getImageQuantity4AI()));
                    String param = "image=" + Uri.encode(Base64Image);
                    strResult = NetUtils.postWithString(url, param, false,
                            new String[]{"Content-Type", "application/x-www-form-urlencoded"},
                            new String[]{"accept", "*/*"});
                    LogEx.d(TAG, "识别成功","返回JSON=", strResult);

                    JSONObject jsCommonError = new JSONObject(strResult);
                    // An error reported inside the JSON body stops the method before
                    // "words_result" is read.
                    if(BaiduApiErrors.isHadCommonError(jsCommonError)){
                        mLastErrorMsg = BaiduApiErrors.getCommonErrorInfo(jsCommonError);
                        LogEx.w(TAG, "失败", "mLastErrorMsg=", mLastErrorMsg, "URL=", urlForLog,"返回JSON=", strResult);
                        return null;
                    }
                    // Each entry contributes its "words" followed by a newline. For example,
                    // [{"words":"A"},{"words":"B"}] gives "A\nB\n". An empty array gives "", which
                    // is non-null and still reaches the success callback. A missing array throws
                    // into the catch block.
                    JSONArray jsWordsResult = jsCommonError.getJSONArray("words_result");
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < jsWordsResult.length(); i++) {
                        JSONObject jsRow = jsWordsResult.getJSONObject(i);
                        sb.append(jsRow.optString("words"));
                        sb.append('\n');
                    }
                    return sb.toString();

                } catch (Exception e) {
                    LogEx.w(TAG, "出现异常", "URL=", urlForLog,"返回JSON=", strResult,e.getMessage());
                    // A known exception is only toasted by the handler. An unknown one gets a
                    // detailed message with its exception text.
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
            protected void onPostExecute(String result) {
                // A failing dismiss is swallowed so the result handling below still runs.
                try {
                    mWaitingDialog.dismiss();
                }catch (Exception ex){/**/}
                if(result != null){
                    onSuccessRunnable.run(result);
                }else{
                    // The box is shown for every null result, whatever mLastErrorMsg holds,
                    // including after a known exception was toasted.
                    MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(net.fentalio.vsfa.R.string.title_BaiduOcrGeneralBasicFailed), mLastErrorMsg, false);
                }
            }
        }.execute();
    }
}
