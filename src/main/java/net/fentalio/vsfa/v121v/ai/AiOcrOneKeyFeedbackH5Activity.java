/*
 * Shows a web page for one-key feedback on an AI-OCR result and serves the launch extras to it
 * through a JavaScript bridge. onCreate reads the page address from AI_OCR_Manager and finishes at
 * once if none is configured. The page pulls the record ID, template ID, image URL and result JSON
 * through the bridge. The result JSON is loaded once, first from the visit state for the image
 * UUID and then from the photo record. When the page calls onFeedbackSubmitted, the feedback is
 * saved against the same visit state and the activity closes with RESULT_OK.
 */
package net.fentalio.vsfa.v121v.ai;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

/**
 * AI-OCR一键反馈H5页面
 */
public class AiOcrOneKeyFeedbackH5Activity extends VSfaBaseActivity {
    public static final String TAG = AiOcrOneKeyFeedbackH5Activity.class.getSimpleName();

    public static final String EXTRA_KEY_STR_WORK_RECORD_ID = "WorkRecordID";
    public static final String EXTRA_KEY_STR_WORK_TEMPLATE_ID = "WorkTemplateID";
    public static final String EXTRA_KEY_STR_IMAGE_URL = "ImageUrl";
    public static final String EXTRA_KEY_STR_IMAGE_UUID = "ImageUUID";
    public static final String EXTRA_KEY_INT_AI_OCR_TYPE = "AiOcrType";
    public static final String EXTRA_KEY_STR_TASK_ID = "TaskId";

    /**
     * 获得GoTo本{@link AiOcrOneKeyFeedbackH5Activity}的{@link Intent}
     */
    public static Intent getIntent(Context context, String workRecordID, String workTemplateID,
                                   String imageUrl, String imageUUID, int aiOcrType, String taskId) {
        Intent intent = new Intent(context, AiOcrOneKeyFeedbackH5Activity.class);
        intent.putExtra(EXTRA_KEY_STR_WORK_RECORD_ID, TextUtils.valueOfNoNull(workRecordID));
        intent.putExtra(EXTRA_KEY_STR_WORK_TEMPLATE_ID, TextUtils.valueOfNoNull(workTemplateID));
        intent.putExtra(EXTRA_KEY_STR_IMAGE_URL, TextUtils.valueOfNoNull(imageUrl));
        intent.putExtra(EXTRA_KEY_STR_IMAGE_UUID, TextUtils.valueOfNoNull(imageUUID));
        intent.putExtra(EXTRA_KEY_INT_AI_OCR_TYPE, aiOcrType);
        // Unlike the other strings, taskId goes in as given, so it may be stored as null;
        // getVisitState treats a null or blank value as having no task.
        intent.putExtra(EXTRA_KEY_STR_TASK_ID, taskId);
        return intent;
    }

    /**
     * Each getter reads the launching intent again on every call rather than caching a copy.
     */
    public final String getWorkRecordIDArgs(){return TextUtils.valueOfNoNull(getIntent().getStringExtra(EXTRA_KEY_STR_WORK_RECORD_ID));}
    private String getWorkTemplateIDArgs(){return TextUtils.valueOfNoNull(getIntent().getStringExtra(EXTRA_KEY_STR_WORK_TEMPLATE_ID));}
    public final String getImageUrlArgs(){return TextUtils.valueOfNoNull(getIntent().getStringExtra(EXTRA_KEY_STR_IMAGE_URL));}
    public final String getImageUUIDArgs(){return TextUtils.valueOfNoNull(getIntent().getStringExtra(EXTRA_KEY_STR_IMAGE_UUID));}
    /**
     * Returns 0 when the extra is absent.
     */
    public final int getAiOcrTypeArgs(){return getIntent().getIntExtra(EXTRA_KEY_INT_AI_OCR_TYPE, 0);}

    /**
     * Cache for the result JSON; null means no lookup has run yet.
     */
    public String mAiOcrResultJsonArgs;
    /** 获取AI-OCR结果JSON */
    public final String getAiOcrResultJsonArgs() {
        // Once a value is stored, later calls return it without repeating either lookup, so
        // changes to the visit state after the first read are not seen.
        if (mAiOcrResultJsonArgs == null) {
            AI_OCR_StateManager.VisitState visitState = getVisitState();
            // Inside the visit state, results are looked up by image UUID.
            String aiOcrResultJson = visitState.getResultJson(getImageUUIDArgs());
            if (TextUtils.isEmpty(aiOcrResultJson)) {
                // 状态中的结果为空时，改从照片记录中获取
                aiOcrResultJson = AI_OCR_DAO.getAiOcrResultJsonByPhoto(getWorkRecordIDArgs(), getImageUrlArgs());
            }
            mAiOcrResultJsonArgs = TextUtils.valueOfNoNull(aiOcrResultJson);
        }
        return mAiOcrResultJsonArgs;
    }

    /**
     * Created once and shared by the result lookup and the feedback save, so both work on the same
     * visit.
     */
    public AI_OCR_StateManager.VisitState mVisitState;
    /**
     * 获取VisitState访问状态值实体类（用于管理AI-OCR状态数据）
     * <br>有TaskId时VisitID由WorkRecordID和TaskId组合生成，否则直接使用WorkRecordID
     */
    private AI_OCR_StateManager.VisitState getVisitState() {
        if (mVisitState == null) {
            String taskId = getIntent().getStringExtra(EXTRA_KEY_STR_TASK_ID);
            // A whitespace-only taskId counts as absent; for example, " " falls back to the plain
            // WorkRecordID as the visit ID.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(taskId)) {
                // 有taskId时，使用taskId生成VisitState
                String visitId = AI_OCR_ResultPreview4GroupModeActivity.getVisitIdWithTaskId(getWorkRecordIDArgs(), taskId);
                mVisitState = AI_OCR_StateManager.newVisitStateInstance(mContext, visitId, getAiOcrTypeArgs());
            } else {
                // taskId为空时，使用单号生成VisitState
                mVisitState = AI_OCR_StateManager.newVisitStateInstance(mContext, getWorkRecordIDArgs(), getAiOcrTypeArgs());
            }
        }
        return mVisitState;
    }

    public WebLayout mWebLayout;

    @Override
    public void onBackPressed() {
        // Guards against onCreate having finished early, before mWebLayout was assigned.
        if (null != mWebLayout) {
            WebView webView = mWebLayout.getWebView("back");
            if (null != webView) {
                // Steps back through the page's own history first, and leaves the activity only
                // when there is none.
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取H5页面地址
        String h5Url = AI_OCR_Manager.getAiOcrOneKeyFeedbackH5Url();
        // Checked before setContentView, so an unconfigured address never inflates the layout or
        // starts the WebView.
        if (TextUtils.isEmpty(h5Url)) {
            LogEx.e(TAG, "H5反馈页地址未配置无法打开", "CM01.AiOcrOneKeyFeedback.H5Url 为空", "WorkRecordID=", getWorkRecordIDArgs());
            finish();
            return;
        }

        setContentView(R.layout.ai_ocr_one_key_feedback_h5_activity);

        mWebLayout = (WebLayout) findViewById(R.id.webLayout);

        // The launch URL is resolved through ServerConfig from the configured address, and the
        // bridge below is registered as the default so the page can call its methods.
        new WebLayoutConfig(this, mWebLayout)
                .setLaunchUrl(ServerConfig.getWebServiceUrl(mContext, h5Url))
                .setDefaultWebJavascriptBridge(new AiOcrOneKeyFeedbackJavascriptBridge(this, mWebLayout))
                .init();

        // Logs the raw TaskId extra, not a cleaned value, so a null taskId is logged as it was
        // passed.
        LogEx.i(TAG, "打开H5反馈页",
                "h5Url=", h5Url,
                "WorkRecordID=", getWorkRecordIDArgs(),
                "WorkTemplateID=", getWorkTemplateIDArgs(),
                "ImageUrl=", getImageUrlArgs(),
                "ImageUUID=", getImageUUIDArgs(),
                "AiOcrType=", getAiOcrTypeArgs(),
                "TaskId=", getIntent().getStringExtra(EXTRA_KEY_STR_TASK_ID));
    }

    /**
     * 提供给H5反馈页调用的Js接口类
     */
    public class AiOcrOneKeyFeedbackJavascriptBridge extends WebJavascriptBridge {
        /**
         * The activity itself is passed in as the result starter.
         */
        public AiOcrOneKeyFeedbackJavascriptBridge(AvoidOnActivityResultStarter avoidOnActivityResultStarter, WebLayout webLayout) {
            super(avoidOnActivityResultStarter, webLayout);
        }

        /** 获取AI-OCR结果JSON */
        @JavascriptInterface
        public String getAiOcrResultJson() {
            // Each bridge getter catches every exception and returns an empty string, so the page
            // gets a value and the failure goes only to the log.
            try {
                String aiOcrResultJson = getAiOcrResultJsonArgs();
                // Logs only the length, keeping the possibly large JSON out of the log.
                LogEx.i(TAG, "getAiOcrResultJson", "AiOcrResultJson.length=", aiOcrResultJson.length());
                return aiOcrResultJson;
            } catch (Exception ex) {
                LogEx.e(TAG, "getAiOcrResultJson", ex);
                return "";
            }
        }

        /** 获取图片URL */
        @JavascriptInterface
        public String getImageUrl() {
            try {
                String imageUrl = getImageUrlArgs();
                LogEx.i(TAG, "getImageUrl", "ImageUrl=", imageUrl);
                return imageUrl;
            } catch (Exception ex) {
                LogEx.e(TAG, "getImageUrl", ex);
                return "";
            }
        }

        /** 获取工作记录ID */
        @JavascriptInterface
        public String getWorkRecordID() {
            try {
                String workRecordID = getWorkRecordIDArgs();
                LogEx.i(TAG, "getWorkRecordID", "WorkRecordID=", workRecordID);
                return workRecordID;
            } catch (Exception ex) {
                LogEx.e(TAG, "getWorkRecordID", ex);
                return "";
            }
        }

        /** 获取工作模板ID */
        @JavascriptInterface
        public String getWorkTemplateID() {
            try {
                String workTemplateID = getWorkTemplateIDArgs();
                LogEx.i(TAG, "getWorkTemplateID", "WorkTemplateID=", workTemplateID);
                return workTemplateID;
            } catch (Exception ex) {
                LogEx.e(TAG, "getWorkTemplateID", ex);
                return "";
            }
        }

        /** 反馈完成
         * <br>网页提交反馈后回调，保存反馈状态并关闭本页
         * */
        @JavascriptInterface
        public void onFeedbackSubmitted() {
            // WebView calls @JavascriptInterface methods on a background thread, so the save,
            // setResult and finish are posted to the UI thread.
            runOnUiThread(() -> {
                try {
                    // 保存反馈状态
                    AI_OCR_DAO.OneKeyFeedback_saveIt(getVisitState(), getWorkRecordIDArgs(), getImageUrlArgs());
                    LogEx.i(TAG, "onFeedbackSubmitted", "H5反馈完成", "WorkRecordID=", getWorkRecordIDArgs(), "ImageUrl=", getImageUrlArgs());

                    // 设置返回结果并返回上一页
                    AiOcrOneKeyFeedbackH5Activity.this.setResult(RESULT_OK);
                    AiOcrOneKeyFeedbackH5Activity.this.finish();
                } catch (Exception ex) {
                    LogEx.e(TAG, "onFeedbackSubmitted", ex);
                }
            });
        }
    }
}
