/*
 * Sends a photo to a remote OCR endpoint for price tags and passes the distinct prices found to a
 * callback. The public ocrOnline checks the network, gets an access token through
 * BaiduAccessTokenApi, and calls the private overload from the token callback. That overload shows
 * a progress dialog and runs a background task that encodes and posts the image, then parses the
 * reply. onPostExecute dismisses the dialog and either runs the callback or shows an error box.
 * The task field mLastErrorMsg carries any error from the background step to onPostExecute.
 */
package net.fentalio.vsfa.v121v.ai.baidu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;

import java.util.Set;
import java.util.TreeSet;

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

public class BaiduOcrPriceTagsApi {
    private final static String TAG = "BaiduOcrPriceTagsApi";

    /**
     * Returns after a toast when no network is found, and onSuccessRunnable is not called.
     * Otherwise recognition starts only inside the token callback, so nothing further happens here
     * until a token arrives.
     */
    public static void ocrOnline(final Context mContext, final PhotoPanelEntity photo, final Runnable1<Set<String>> onSuccessRunnable) {
        if (!NetUtils.checkNetworkIsAvailable(mContext)) {
            LogEx.w(TAG,"检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
            return;
        }
        BaiduAccessTokenApi.getAccessTokenOnlineByApiKeyWithUI(mContext, BaiduOcrApiConfig.getApiKey(17), new Runnable1<String>() {
            @Override
            public void run(String accessToken) {
                BaiduOcrPriceTagsApi.ocrOnline(mContext, photo, onSuccessRunnable, accessToken);
            }
        });
    }

    /**
     * The network is checked again because this runs after the token request. On failure it toasts
     * and returns before any dialog is shown.
     */
    private static void ocrOnline(final Context mContext, final PhotoPanelEntity photo, final Runnable1<Set<String>> onSuccessRunnable, final String mLastGetAccessToken) {
        if (!NetUtils.checkNetworkIsAvailable(mContext)) {
            LogEx.w(TAG,"检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
            return;
        }
        final ProgressDialog mWaitingDialog = new ProgressDialog(mContext);
        mWaitingDialog.setTitle(null);
        mWaitingDialog.setMessage(TextUtils.getString(net.fentalio.vsfa.R.string.f1011));
        // The user cannot cancel the dialog, so it stays up until onPostExecute dismisses it.
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setOnCancelListener(null);
        mWaitingDialog.show();
        //noinspection NullableProblems
        new ParallelAsyncTask<Void, Void, Set<String>>(){

            // Set in doInBackground and read in onPostExecute. It stays null when a known network
            // exception was handled with a toast, so no error box follows in that case.
            private String mLastErrorMsg;

            @SuppressLint("DefaultLocale")
            @Override
            protected Set<String> doInBackground(Void[] voids) {
                String url = String.format("%s?access_token=%s", BaiduOcrApiConfig.getApiUrl(17), mLastGetAccessToken);
                String jsonString = null;
                String imgBase64 = null;
                try {
                    // The original image is read within the configured size and quality limits for
                    // key 17 before encoding. It is then posted as a one-field JSON body, with the
                    // token in the URL.
                    imgBase64 = Base64Util.encode(ImageUtils.readAllBytes(photo.getOriginalPath()
                            , VSfaConfig.getImageMaxSize4AI(17)
                            , VSfaConfig.getImageQuantity4AI(17)));
                    jsonString = NetUtils.postWithString(url, String.format("{\"image\":\"%s\"}", imgBase64), false
                            , new String[]{"Content-Type", "application/json",},
                            new String[]{"accept", "*/*",});
                    LogEx.d(TAG, "识别成功", "返回JSON=", jsonString);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // A service-level error in the reply yields a message and a null result, so
                    // the success callback is skipped.
                    if (BaiduApiErrors.isHadCommonError(jsonObject)) {
                        mLastErrorMsg = BaiduApiErrors.getCommonErrorInfo(jsonObject);
                        LogEx.w(TAG, "失败", "mLastErrorMsg=", mLastErrorMsg, "URL=", url, "返回JSON=", jsonString);
                        return null;
                    }

                    JSONArray words_result = jsonObject.getJSONArray("words_result");
                    // A TreeSet drops duplicates and orders prices as strings: replies of "12.5",
                    // "3", "12.5" give ["12.5", "3"].
                    Set<String> priceTagList = new TreeSet<>();
                    for (int i = 0; i < words_result.length(); i++) {
                        JSONObject priceTagItem = words_result.getJSONObject(i);
                        // optString gives an empty string when an entry has no price, and the
                        // blank check then skips it.
                        String priceTag = priceTagItem.optString("price");
                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(priceTag)) {
                            priceTagList.add(priceTag);
                        }
                    }

                    return priceTagList;
                } catch (Exception e) {
                    LogEx.w(TAG, "出现异常", "URL=", url, "返回JSON=", jsonString, e.getMessage());
                    // When handleAllKnownException does not recognise the exception, a multi-line
                    // message with the exception text is built for the error box. When it does
                    // recognise it, only the handler's toast is shown.
                    if(!NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
                        @Override
                        public void onHandledKnownNetworkException(Exception e, CharSequence title, CharSequence msg) {
                            LogEx.d(TAG, "出现已知异常", "title=", title, "msg=", msg);
                            ToastEx.makeTextAndShowLong(title);
                        }
                    }, e)) {
                        mLastErrorMsg = "出现未知异常\n";
                        mLastErrorMsg += e.getMessage();
                        mLastErrorMsg += "\n";
                        mLastErrorMsg += "解决方案：\n截图 并 发送诊断日志给技术人员。";
                    }
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Set<String> priceTagList) {
                // Any exception from dismissing is swallowed so the result handling below still
                // runs.
                try {
                    mWaitingDialog.dismiss();
                }catch (Exception ignored){
                }
                // An empty set still counts as success and reaches the callback. A null result
                // with no message ends silently.
                if(priceTagList != null){
                    onSuccessRunnable.run(priceTagList);
                }else if(mLastErrorMsg != null){
                    MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(net.fentalio.vsfa.R.string.h1135), mLastErrorMsg, false);
                }
            }
        }.execute();
    }
}
