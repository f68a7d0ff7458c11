/*
 * Work-step page that hosts a WebLayout and lets its web content read and write the step's save
 * data through a JavaScript bridge. initWebView, called while the view is created, wires in the
 * launch URL from the arguments, photo watermark callbacks and a bridge whose abstract storage
 * methods are filled here to keep JSON in a WebWorkStepNeedSaveData under the step's unique ID.
 * Page selection and saving are announced to the web content as window events, and onSave hands
 * the same data object to the WebWorkStepManager, whose check and save later read the error list
 * and table JSON from it.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.WorkSuperBaseFragment;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.CprSetManager;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v129v.jmlmp.MenDianLingManager;

public class WebWorkStepFragment extends WorkBaseFragment<WebWorkStepManager> {
    /**
     * Argument key for the URL first loaded into the web layout; initWebView reads it from the
     * fragment arguments, so it must be set before the view is created.
     */
    public static final String EXTRA_KEY_STR_URL = "url";

    /**
     * Assigned in initWebView; the null checks in the lifecycle callbacks below cover calls that
     * arrive before the view exists.
     */
    protected WebLayout mWebLayout;
    /**
     * Save data shared by the bridge and onSave; read only through getNeedSaveData, which fills it
     * on first use.
     */
    protected WebWorkStepNeedSaveData mNeedSaveData;

    @NonNull
    public WebWorkStepNeedSaveData getNeedSaveData(){
        // The state manager's copy is preferred so bridge writes go into the object the manager
        // already holds; a fresh empty instance is the fallback, which keeps the result non-null.
        if(mNeedSaveData == null) {
            mNeedSaveData = getStateManager().getNeedSaveData();
        }
        if(mNeedSaveData == null){
            mNeedSaveData = new WebWorkStepNeedSaveData();
        }
        return mNeedSaveData;
    }

    protected void initWebView() {
        mWebLayout = getView(R.id.webLayout);

        //注入JS桥
        new WebLayoutConfig(this, mWebLayout)
                .setLaunchUrl(BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_URL))
                .setTakePhotoWaterMarkListener(new WebChromeClient4FileChooser.TakePhotoWaterMarkListener() {
                    // Each watermark callback queries the fragment when a photo is taken, so the
                    // text reflects the step's values at that moment rather than at setup time.
                    @Override
                    public String getTakePhotoCustomerName() {
                        return WebWorkStepFragment.this.getCustomerName();
                    }

                    @Override
                    public String getTakePhotoCustomerNumber() {
                        return WebWorkStepFragment.this.getCustomerNumber();
                    }

                    @Override
                    public String getTakePhotoAddress() {
                        return WebWorkStepFragment.this.getAddress();
                    }

                    @Override
                    public String getTakePhotoDistance() {
                        return WebWorkStepFragment.this.getDistance();
                    }
                })
                .setDefaultWebJavascriptBridge(new WebWorkStepJavascriptBridge(this, mWebLayout) {
                    // Returns the JSON the page stored for the current step, or null if
                    // setNeedSaveAndUploadTableDataJson has not run for this step's unique ID.
                    @Override
                    @JavascriptInterface
                    public String getNeedSaveAndUploadTableDataJson() {
                        return WebWorkStepFragment.this.getNeedSaveData().getWorkStepIdAndNeedSaveAndUploadTableDataJsonMap()
                                .get(WebWorkStepFragment.this.getWorkStepUniqueID());
                    }

                    /**
                     * 设置要保存到本地DB并且要上传到服务器的数据的Json
                     * @see WebWorkStepJavascriptBridge#setNeedSaveAndUploadTableDataJson(String)
                     */
                    @Override
                    @JavascriptInterface
                    public void setNeedSaveAndUploadTableDataJson(String json) {
                        // Logs only the length, -1 for null, so large payloads stay out of the
                        // log.
                        LogEx.i(WebWorkStepFragment.this.getWorkStepTitle(), "setNeedSaveAndUploadTableDataJson", "json.length=", json == null? -1:json.length());
                        // Each call replaces the previous JSON for this step; a null or blank
                        // value later makes WebWorkStepManager.save return false without writing.
                        WebWorkStepFragment.this.getNeedSaveData().getWorkStepIdAndNeedSaveAndUploadTableDataJsonMap().put(WebWorkStepFragment.this.getWorkStepUniqueID(), json);
                    }

                    /**
                     * js可以调用该方法传递错误提示数据, 由WebWorkStepManager#check返回
                     * @param errorListJson 错误信息的json, 为List<String>类型
                     */
                    @Override
                    @JavascriptInterface
                    public void setErrorListJson(String errorListJson) {
                        LogEx.i(WebWorkStepFragment.this.getWorkStepTitle(), "setErrorListJson", "errorListJson=", errorListJson);
                        // Kept as raw text and parsed into a list only when check calls
                        // getErrorList, so a blank string here means no errors.
                        WebWorkStepFragment.this.getNeedSaveData().setErrorList(WebWorkStepFragment.this.getWorkStepUniqueID(), errorListJson);
                    }
                })
                .init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its request code, leaving it to the web layout to
        // decide which codes it handles.
        if (mWebLayout != null) {
            mWebLayout.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns true when the back press was consumed by moving back in the web history, false when
     * the page has no history and the caller should handle it.
     */
    public boolean onBackPressed() {
        WebView webView = mWebLayout.getWebView("onBackPressed");
        if(webView.canGoBack()){
            webView.goBack();
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.web_fragment, container, false);
        // The web layout is set up right after inflation, before the root view is returned.
        initWebView();
        return rootView;
    }

    @Override
    protected void onPageSelected() {
        super.onPageSelected();
        if (mWebLayout != null) {
            // Fires a plain DOM event on window, so page scripts listen with
            // window.addEventListener('onAppPageSelected', ...); the event carries no data.
            mWebLayout.executeJavascript("(function(){window.dispatchEvent(new Event('onAppPageSelected'))})()");
        }
    }

    @Override
    protected void onPageUnSelected() {
        super.onPageUnSelected();
        if (mWebLayout != null) {
            // Counterpart of onPageSelected, letting the page react when this step stops being the
            // selected page.
            mWebLayout.executeJavascript("(function(){window.dispatchEvent(new Event('onAppPageUnSelected'))})()");
        }
    }

    @Override
    public void onSave() {
        if (mWebLayout != null) {
            // Fired first so an onAppSave listener can push fresh JSON through the bridge; nothing
            // here waits for that before the handover below.
            mWebLayout.executeJavascript("(function(){window.dispatchEvent(new Event('onAppSave'))})()");
        }
        // Hands over the same object the bridge writes into, so WebWorkStepManager.check and save
        // see the latest stored JSON and error list.
        getStateManager().setNeedSaveData(getNeedSaveData());
    }


    /**
     * Base bridge for work-step pages: subclasses decide where table JSON and error lists are
     * kept, while the concrete methods expose step and customer values of the fragment to
     * JavaScript.
     */
    public abstract static class WebWorkStepJavascriptBridge extends WebJavascriptBridge {

        /**
         * Source of every step and customer value returned to the page.
         */
        @NonNull
        private final WorkSuperBaseFragment<?> mWorkStepFragment;

        public WebWorkStepJavascriptBridge(WorkSuperBaseFragment<?> workStepFragment, WebLayout webLayout) {
            super(workStepFragment, webLayout);
            mWorkStepFragment = workStepFragment;
        }

        /**
         * Returns the table JSON stored for the current step, or null if none was set.
         */
        @JavascriptInterface
        public abstract String getNeedSaveAndUploadTableDataJson();

        /**
         * 设置要保存到本地DB并且要上传到服务器的数据的Json
         * @param json 要保存的Json<br/>
         *     Json的结构:以表名为键,值为Json数组(数组中的每个都是对象),对象中的字段名与该表的字段名要一致,字段值为字符串;
         *     每行都必须具有TID和IsDelete字段
         *     示例:
         *     假设客户正好要保存一个表:'DemoForH5'
         *     {'DemoForH5':[{'TID':'abc123','IsDelete':'0','f1':'v1','f2':'v3'}]}<br/>
         * @see WebWorkStepManager#saveAndUploadH5TableData(String, String, String)
         */
        @JavascriptInterface
        @WorkerThread
        public abstract void setNeedSaveAndUploadTableDataJson(String json);

        /**
         * js可以调用该方法传递错误提示数据, 由WebWorkStepManager#check返回
         * @param errorListJson 错误信息的json, 为List<String>类型
         */
        @JavascriptInterface
        public abstract void setErrorListJson(String errorListJson);

        /**
         * Exposes MenDianLingManager.getBigCount for this step's fragment to the page as a plain
         * int.
         */
        @JavascriptInterface
        public int getTotalSellBigCount() {
            return MenDianLingManager.getBigCount(mWorkStepFragment);
        }

        @JavascriptInterface
        public String getWorkStepParameterInfo(String key) {
            // A switch on a null String throws NullPointerException, so the key is normalised
            // first; keys match exactly and case-sensitively, and any other key, such as
            // "customerid", yields "InvalidKey:customerid" rather than null, while a null key
            // yields "InvalidKey:null".
            switch (TextUtils.valueOfNoNull(key)) {
                case "WorkTemplateID":
                    return mWorkStepFragment.getWorkTemplateID();
                case "WorkStepGroupID":
                    return mWorkStepFragment.getWorkStepGroupID();
                case "WorkStepId":
                    return mWorkStepFragment.getWorkStepId();
                case "WorkStepUniqueID":
                    return mWorkStepFragment.getWorkStepUniqueID();
                case "ProductPriceCustomerGroupdIdFinal":
                    return mWorkStepFragment.getProductPriceCustomerGroupdIdFinal();
                case "ProductCustomerGroupdIdFinal":
                    return mWorkStepFragment.getProductCustomerGroupdIdFinal();
                case "ProductCustomerGroupIdDownloaded":
                    return mWorkStepFragment.getProductCustomerGroupIdDownloaded();
                case "CustomerID":
                    return mWorkStepFragment.getCustomerID();
                case "CustomerName":
                    return mWorkStepFragment.getCustomerName();
                case "CustomerNumber":
                    return mWorkStepFragment.getCustomerNumber();
                case "VisitRecordID":
                    return mWorkStepFragment.getVisitRecordID();
                case "WorkStepTitle":
                    return mWorkStepFragment.getWorkStepTitle();
                case "Address":
                    return mWorkStepFragment.getAddress();
                case "ContactorPhoneOrTel":
                    return mWorkStepFragment.getContactorPhoneOrTel();
                case "Distance":
                    return mWorkStepFragment.getDistance();
                case "CustomerLevelKey":
                    return mWorkStepFragment.getCustomerLevelKey();
                case "CustomerPaymentType":
                    return mWorkStepFragment.getCustomerPaymentType();
                default:
                    return "InvalidKey:"+key;
            }
        }


        /**
         * 获取任务记录ID.
         *
         * @return VisitRecordID
         */
        @JavascriptInterface
        public String getWorkRecordID() {
            // Same value the page gets from getWorkStepParameterInfo("VisitRecordID").
            return mWorkStepFragment.getVisitRecordID();
        }

        @JavascriptInterface
        @Nullable
        public String getCustomerChannelKey(){
            // Returns null when the fragment is not hosted by a WorkStepManagerActivity, when that
            // activity has no customer entity, or when the customer has no channel key-and-name
            // pair.
            WorkStepManagerActivity.WorkCustomerArgs workCustomerArgs = getWorkStepManagerActivity()== null ?null:getWorkStepManagerActivity().getCustomerEntity();
            if(workCustomerArgs == null){
                return null;
            }
            KeyValueEntity customerChannelKeyAndName = workCustomerArgs.getCustomerChannelKeyAndName();
            if(customerChannelKeyAndName == null){
                return null;
            }
            return customerChannelKeyAndName.getKey();
        }

        @Nullable
        private WorkStepManagerActivity getWorkStepManagerActivity() {
            // getActivity is null while detached, and instanceof is false for null, so a detached
            // fragment also yields null.
            return mWorkStepFragment.getActivity() instanceof WorkStepManagerActivity ?((WorkStepManagerActivity) mWorkStepFragment.getActivity()):null;
        }

        /**
         * If the base class already handled the watermark info, its result stands; otherwise
         * customer name, number, address and distance are added under the keys shown, and true is
         * returned either way.
         */
        @Override
        protected boolean startAiOcrWithPhotomosaicCamera_getWaterMarkInfo(PhotoPanelArgs photoPanelArgsObj) {
            if(super.startAiOcrWithPhotomosaicCamera_getWaterMarkInfo(photoPanelArgsObj)){
                return true;
            }
            photoPanelArgsObj.addWaterMark("03", mWorkStepFragment.getCustomerName());
            photoPanelArgsObj.addWaterMark("04", mWorkStepFragment.getCustomerNumber());
            photoPanelArgsObj.addWaterMark("05", mWorkStepFragment.getAddress());
            photoPanelArgsObj.addWaterMark("DISTANCE", mWorkStepFragment.getDistance());
            return true;
        }

        @JavascriptInterface
        public String getAllNeedSaveDataOfCpr() {
            // Reads the save data of the step's CprSetManager and returns it to the page as JSON
            // text.
            CprSetManager cprSetManager = mWorkStepFragment.getStateManager(CprSetManager.class);
            return JsonUtils.toJson(cprSetManager.getAllNeedSaveData());
        }
    }

}
