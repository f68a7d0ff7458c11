/*
 * Shows the AI recognition result used for automatic scoring, lets the user retake or delete the
 * photos, and returns the final AI_OCR_Result to the caller. Every photo change goes through
 * onPhotoTaked, which resets the shown result, stores the photos in the visit state and, unless
 * recognition is manual, calls requestResult. requestResult hands the photos to the recognizer
 * picked by AI_OCR_Manager.getAiOcrProvider(). Its finish listener records per-photo errors in
 * mLastErrorInfoText, then OnAiOcrSuccessAsyncProcessor builds sorted list rows in the background
 * and copies them into mResultList. Leaving edit mode goes through onSaveClick, which can stop on
 * recorded errors before onSave sets RESULT_OK.
 */
package net.fentalio.vsfa.v121v.ai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseFragment;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.CprWidgetType;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.MaLiUtils;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduOcrWithPreOcrMode;
import net.fentalio.vsfa.v121v.ai.huawei.HuaweiOcrManager;
import net.fentalio.vsfa.v121v.ai.lanz.LanzOcrRequestResultInBgManager;
import net.fentalio.vsfa.v121v.ai.lanz.LanzOcrWithBatchMode;
import net.fentalio.vsfa.v121v.ai.lanz.LanzOcrWithPhotomosaicMode;
import net.fentalio.vsfa.v121v.ai.lanz.LanzOcrWithPreUploadMode;
import net.fentalio.vsfa.v121v.ai.lanz.LanzOcrWithPreUploadModeV2;
import net.fentalio.vsfa.v121v.ai.waiqin.WaiQinOcrManager;
import net.fentalio.vsfa.v121v.ai.xuanwu.XuanWuOcrManager;

/**
 * 描述:自动评分打分的识别结果
 */
public class AI_OCR_ResultPreview4AutoScoreActivity extends VSfaBaseActivity implements PhotoTakerGridViewFragment.onPhotoChangedListener{
    private static final String TAG = AI_OCR_ResultPreview4AutoScoreActivity.class.getSimpleName();
    /**
     * Names of extra slots stored on each KeyValueEntity row besides its key and main value. The
     * two map slots hold JSON that convertView parses back into HashMap<String, Integer>. The
     * sequence slot is read only by the sort comparator in doInBackground_ProcessIt.
     */
    private static final String KEY_MAP_DETAIL_NAME_AND_COUNT_MAP = "DetailNameAndCountMap";
    private static final String KEY_MAP_DETAIL_NAME_AND_PAIMIAN_COUNT_MAP = "DetailNameAndPaiMianCountMap";
    private static final String KEY_STR_MALI_LIST_STR = "码力明细字符串";
    private static final String KEY_STR_NOT_MATCHED_CPR_ITEM_VALUE_LIST = "NotMatchedCprItemValueList";
    private static final String KEY_STR_SEQUENCE = "排序用的字符串";
    /**
     * Edit-mode entry point. Putting the PhotoPanelArgs extra is what later makes isReadOnlyMode()
     * return false. The result comes back through the starter's onActivityResult with requestCode.
     */
    public static void startWithEditMode(AvoidOnActivityResultStarter avoidOnActivityResultStarter, PhotoPanelArgs photoPanelArgs, boolean isTakePhotoMode, String selectedPhotoOriginalPath, int requestCode, AI_OCR_Args aiOcrArgs) {
        final Intent intent = new Intent(avoidOnActivityResultStarter.getContext(), AI_OCR_ResultPreview4AutoScoreActivity.class);
        intent.putExtra(EXTRA_KEY_BOL_IS_TAKE_PHOTO_MODE, isTakePhotoMode);
        intent.putExtra(EXTRA_KEY_STR_SELECTED_PHOTO_ORIGINAL_PATH, selectedPhotoOriginalPath);
        intent.putExtra("通过Intent传送参数的KEY", photoPanelArgs);
        intent.putExtra("AI_OCR_Args", aiOcrArgs);
        // A Fragment starter is cast to BaseFragment so the result returns to that fragment
        // instead of its host activity.
        if(avoidOnActivityResultStarter instanceof Fragment){
            ((BaseFragment)avoidOnActivityResultStarter).startActivityForResult(intent, requestCode);
        }else if(avoidOnActivityResultStarter instanceof Activity){
            ((Activity)avoidOnActivityResultStarter).startActivityForResult(intent, requestCode);
        }else{
            // Any other kind of starter fails loudly here because there is no way to start for a
            // result from it.
            throw new RuntimeException("starter 类型异常:现在既不是 Fragment 也不是 Activity");
        }
    }
    /**
     * Extra keys read back through BundleHelper.getArgs(this) in isTakePhotoMode and
     * showSelectedPhotoBigPreview.
     */
    private static final String EXTRA_KEY_BOL_IS_TAKE_PHOTO_MODE = "isTakePhotoMode";
    private static final String EXTRA_KEY_STR_SELECTED_PHOTO_ORIGINAL_PATH = "selectedPhotoOriginalPath";

    /**
     * Read-only entry point. It omits the PhotoPanelArgs extra, so isReadOnlyMode() is true. It
     * omits the take-photo flag, so isTakePhotoMode() is false and onCreate opens the preview of
     * selectedPhotoOriginalPath instead of the camera.
     */
    public static void startWithReadOnlyMode(Context context, String visitId, String workTemplateID, int aiOcrType, String selectedPhotoOriginalPath) {
        final Intent intent = new Intent(context, AI_OCR_ResultPreview4AutoScoreActivity.class);
        intent.putExtra(EXTRA_KEY_STR_SELECTED_PHOTO_ORIGINAL_PATH, selectedPhotoOriginalPath);
        intent.putExtra("AI_OCR_Args", new AI_OCR_Args()
                .setVisitId(visitId).setWorkTemplateID(workTemplateID).setAiOcrType(aiOcrType));
        // The context may not be an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK to start
        // an activity from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * Backing list of mResultAdapter. Its contents are replaced only in
     * OnAiOcrSuccessAsyncProcessor.onPostExecute, and it is cleared when photos change or are all
     * deleted.
     */
    private final List<KeyValueEntity> mResultList = new ArrayList<>();
    private BaseAdapterEx3<KeyValueEntity> mResultAdapter;
    /**
     * Result that onSave returns to the caller. The processor adds scene, barcode and PaiMian
     * totals to it, and refreshTotalInfo reads them. It is null until the first photo change or
     * recognition finish.
     */
    private AI_OCR_Result mLastAiOcrResult;
    private AI_OCR_StateManager.VisitState mState;
    private PhotoPanelArgs mPhotoPanelArgs; //用于传递 带有一些额外参数的 图片路径列表
    private AI_OCR_Args mAiOcrArgs;
    /**
     * Error text built per photo after each recognition, or added when provider 4 fails to start.
     * It is cleared on every photo change and at the start of each finish. While it is non-empty,
     * checkIsHadError blocks a direct save.
     */
    private final StringBuilder mLastErrorInfoText = new StringBuilder();
    /**
     * Recognizer helpers are created lazily, once per activity, and reused for every later
     * request.
     */
    private BaiduOcrWithPreOcrMode mBaiduOcrWithPreOcrMode;
    private LanzOcrWithPreUploadMode mLanzOcrWithPreUploadMode;
    private LanzOcrWithPreUploadModeV2 mLanzOcrWithPreUploadModeV2;

    /**
     * Returns true when the caller must not save yet, because a dialog is now showing. Error text
     * containing 超时 gets a dialog with three buttons: save anyway, a neutral button with no
     * listener that only dismisses, and run recognition again. Other errors get a two-button
     * dialog. If building the dialog throws, an error box is shown instead, and the method still
     * returns true so the screen is not left silently.
     */
    private boolean checkIsHadError() {
        try {
            if (mLastErrorInfoText.length() > 0) {
                if (mLastErrorInfoText.indexOf("超时") != -1) {
                    new AlertDialog.Builder(mContext).setCancelable(false).setTitle(TextUtils.getString(R.string.j1038)).setMessage(mLastErrorInfoText.toString())
                            .setNegativeButton(TextUtils.getString(R.string.b1020), new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    // Saving from the dialog calls onSave directly, which skips
                                    // checkIsHadError, so the user can accept a result that has
                                    // errors.
                                    onSave();
                                }
                            }).setNeutralButton(R.string.label_delete, null).setPositiveButton(TextUtils.getString(R.string.label_again), new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    // Retrying resubmits the fragment's current photos through
                                    // onPhotoTaked, which clears the old errors and result before
                                    // requesting again.
                                    onPhotoTaked(getPhotoTakerGridViewFragment4Ai().getTakedPhotoList());
                                }
                            }).show();
                    return true;
                }
                // The non-timeout case has no neutral button, so the dialog cannot be dismissed
                // without choosing save or retry, because setCancelable(false) is set.
                MessageUtils.showDialogSafely(new AlertDialog.Builder(mContext).setCancelable(false).setTitle(TextUtils.getString(R.string.j1036)).setMessage(mLastErrorInfoText.toString())
                        .setNegativeButton(TextUtils.getString(R.string.b1020), new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                onSave();
                            }
                        }).setPositiveButton(TextUtils.getString(R.string.label_again), new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                onPhotoTaked(getPhotoTakerGridViewFragment4Ai().getTakedPhotoList());
                            }
                        }).create());
                return true;
            }
        } catch (Exception ex) {
            LogEx.e(TAG, "checkIsHadError", ex);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1108), TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
            return true;
        }
        return false;
    }

    /**
     * Parsed from the intent once and then cached. Other code reads mAiOcrArgs directly, so this
     * getter must already have run by then; initView reaches it through refreshTotalInfo during
     * onCreate.
     */
    @NonNull
    private AI_OCR_Args getAiOcrArgs() {
        if(mAiOcrArgs == null) {
            mAiOcrArgs = getIntent().getParcelableExtra("AI_OCR_Args");
            LogEx.i(TAG, mAiOcrArgs);
        }
        return mAiOcrArgs;
    }
    /**
     * Falls back to an empty PhotoPanelArgs when the intent carries none, as in read-only mode, so
     * callers never receive null.
     */
    protected @NonNull
    PhotoPanelArgs getArgs() {
        if(mPhotoPanelArgs == null){
            mPhotoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(getIntent());
        }
        if(mPhotoPanelArgs == null){
            mPhotoPanelArgs = new PhotoPanelArgs();
        }
        return mPhotoPanelArgs;
    }

    public BaiduOcrWithPreOcrMode getBaiduOcrWithPreOcrModeInstance() {
        if(mBaiduOcrWithPreOcrMode == null){
            mBaiduOcrWithPreOcrMode = new BaiduOcrWithPreOcrMode(this, getAiOcrArgs());
        }
        return mBaiduOcrWithPreOcrMode;
    }

    public LanzOcrWithPreUploadMode getLanzOcrWithPreUploadModeInstance() {
        if(mLanzOcrWithPreUploadMode == null){
            mLanzOcrWithPreUploadMode = new LanzOcrWithPreUploadMode(this, getAiOcrArgs().getAiOcrType(), getAiOcrArgs().getVisitId(), getAiOcrArgs().getCPRItemID(), getAiOcrArgs().getFkId(), getAiOcrArgs().getFkTableKey());
        }
        return mLanzOcrWithPreUploadMode;
    }

    /**
     * Unlike the other two getters, this one can throw during construction. requestResult catches
     * that and records it as an error.
     */
    public LanzOcrWithPreUploadModeV2 getLanzOcrWithPreUploadModeInstanceV2() throws SyncTaskException {
        if(mLanzOcrWithPreUploadModeV2 == null){
            mLanzOcrWithPreUploadModeV2 = new LanzOcrWithPreUploadModeV2(this, getAiOcrArgs());
        }
        return mLanzOcrWithPreUploadModeV2;
    }

    /**
     * On first use the list is seeded from the photos saved in the visit state, so reopening the
     * screen restores the earlier photos. Later calls return the same list object, which
     * onPhotoTaked clears and refills in place.
     */
    protected @NonNull List<PhotoPanelEntity> getPhotoList() {
        if (getArgs().PhotoList == null) {
            getArgs().PhotoList = new ArrayList<>();

            List<PhotoPanelEntity> list = getVisitState().getLastOcrPhotos();
            if (list != null && list.size() > 0) {
                LogEx.d(TAG, "getPhotoListFromState.size=", list.size());
                getArgs().PhotoList.addAll(list);
            }
        }
        return getArgs().PhotoList;
    }

    /**
     * Returns null if no fragment is attached at R.id.photo_taker. Most callers here assume the
     * layout set in initView has already created it.
     */
    private PhotoTakerGridViewFragment4Ai getPhotoTakerGridViewFragment4Ai() {
        return (PhotoTakerGridViewFragment4Ai) getSupportFragmentManager().findFragmentById(R.id.photo_taker);
    }

    /**
     * Visit state is keyed by visit id and recognition type from the args, and created once per
     * activity.
     */
    private AI_OCR_StateManager.VisitState getVisitState() {
        if(mState == null){
            mState = AI_OCR_StateManager.newVisitStateInstance(mContext, getAiOcrArgs().getVisitId(), getAiOcrArgs().getAiOcrType());
        }
        return mState;
    }

    private void initView() {
        setContentView(R.layout.activity_ai_ocr_result);
        initView_TitleBar();
        initView_ResultList();
        initView_OpenPhotomosaicPhotoButton();
        initView_DeleteButton();
        initView_BottomButton();
        // Called before any recognition has run, so it shows zero totals until a result arrives.
        refreshTotalInfo();
    }

    /**
     * In manual mode the sure button starts recognition on demand. Otherwise recognition starts
     * automatically on every photo change, and the bottom area only offers a back button labelled
     * OK.
     */
    private void initView_BottomButton() {
        if(AI_OCR_Manager.isEnableRequestOCRResultByManual()){
            getView(R.id.txvTips).setVisibility(View.VISIBLE);
            getTextView(R.id.btnBack).setVisibility(View.VISIBLE);
            getTextView(R.id.btnBack).setText(TextUtils.getString(R.string.s1516));
            getTextView(R.id.btnBack).setOnClickListener(new OnNoRepeatClickListener((View v) -> onBackPressed()));
            getTextView(R.id.btnSure).setVisibility(View.VISIBLE);
            getTextView(R.id.btnSure).setText(TextUtils.getString(R.string.s1588));
            getTextView(R.id.btnSure).setOnClickListener(new OnNoRepeatClickListener((View v) -> {
                // With no photos there is nothing to recognize. onPhotoTaked with an empty list
                // clears the stored state and notifies the managers, then the screen closes
                // through the normal back path.
                if(getPhotoList().isEmpty()){
                    onPhotoTaked(new ArrayList<>());
                    onBackPressed();
                }else {
                    MessageUtils.showQuestionMessageBox(mContext,
                            Html.fromHtml("<font color=\"red\">为了减少识别时间,请在店内所有照片拍摄完毕之后再点击AI识别。<br/>（识别过程中可以返回其它界面）<font>"),
                            "开始AI识别并返回", new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            // In background mode the screen closes at once and the result is
                            // gathered elsewhere. Otherwise the screen waits for the processor to
                            // finish, then goes back through onBackPressed, which saves in edit
                            // mode.
                            if (AI_OCR_Manager.isEnableRequestOCRResultInBackground()) {
                                requestResult(getPhotoList(), null);
                                onBackPressed();
                            } else {
                                requestResult(getPhotoList(), () -> onBackPressed());
                            }
                        }
                    }, "继续拍照", null);
                }
            }));
        }else{
            // Without manual mode only a single back button is shown, and it triggers the same
            // save path as the system back key.
            getTextView(R.id.btnBack).setVisibility(View.VISIBLE);
            getTextView(R.id.btnBack).setText(android.R.string.ok);
            getTextView(R.id.btnBack).setOnClickListener(new OnNoRepeatClickListener((View v) -> onBackPressed()));
        }
    }

    /**
     * The delete-all button exists only for provider 1 when the Baidu camera and its photomosaic
     * setting are both enabled for this recognition type.
     */
    private void initView_DeleteButton() {
        if(1 == AI_OCR_Manager.getAiOcrProvider() &&
            AI_OCR_Manager.isEnableBaiduAiCamera(getAiOcrArgs().getAiOcrType()) &&
            VSfaConfig.getTakePhotoIsUseBaiduCameraPhotomosaic(getAiOcrArgs().getAiOcrType())){
            getView(R.id.btnDelete).setVisibility(View.VISIBLE);
            getView(R.id.btnDelete).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    MessageUtils.showQuestionMessageBox(mContext, TextUtils.getString(R.string.h1007), "不删了", null, "全部删除", new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            // The old task id is logged before it is cleared, so the discarded
                            // task can still be traced.
                            LogEx.w(TAG, "全部删除重拍!", "LastBaiduCameraPhotomosaicTaskId=", getVisitState().getBaiduCameraPhotomosaicTaskId(getAiOcrArgs().getAiOcrType()));
                            // onPhotoTaked must run first. It replaces mLastAiOcrResult with a
                            // fresh object, and the lines below then reset and display that new
                            // object.
                            onPhotoTaked(new ArrayList<>());
                            getVisitState().setBaiduCameraPhotomosaicTaskId(getAiOcrArgs().getAiOcrType(), null);
                            mResultList.clear();
                            mResultAdapter.refresh();
                            if(mLastAiOcrResult != null) mLastAiOcrResult.resetTotalCount();
                            refreshTotalInfo();
                            // The emptied list is pushed back to the grid so the fragment stops
                            // showing the deleted photos.
                            getPhotoTakerGridViewFragment4Ai().setTakedPhotoList(getPhotoList());
                            getPhotoTakerGridViewFragment4Ai().refreshPhotoList();
                        }
                    });
                }
            });
        }
    }

    /**
     * Only provider 3 with recognition type 6 produces a single stitched photomosaic image, so the
     * open button is shown only then.
     */
    private void initView_OpenPhotomosaicPhotoButton() {
        if(3 == AI_OCR_Manager.getAiOcrProvider() && getAiOcrArgs().getAiOcrType() == 6){
            getView(R.id.btnOpen).setVisibility(View.VISIBLE);
            getView(R.id.btnOpen).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    final List<PhotoPanelEntity> takedPhotoList = getPhotoTakerGridViewFragment4Ai().getTakedPhotoList();
                    if(takedPhotoList == null || takedPhotoList.isEmpty()) {
                        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1501));
                        return;
                    }
                    // The batch image UUID is derived from the whole set of taken photos. The
                    // stored photomosaic is found only if the current set matches the one that
                    // produced it; otherwise a toast is shown.
                    String imageUUID = AI_OCR_StateManager.getImageUUID4BatchMode(takedPhotoList, null);
                    final PhotoPanelEntity photomosaicPhotoEntity = getVisitState().getPhotomosaicPhotoEntity(imageUUID);
                    if(photomosaicPhotoEntity == null){
                        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1413));
                        return ;
                    }
                    AI_OCR_ResultPreviewShowBigPicActivity.startWithReadOnlyMode(mActivity, getAiOcrArgs().getVisitId(), getAiOcrArgs().getAiOcrType(),
                            null, Collections.singletonList(photomosaicPhotoEntity), 0,
                            new AI_OCR_ResultPreviewShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>(){
                                @Override
                                public String getImagePath(PhotoPanelEntity entity) {
                                    return entity.getOriginalPath();
                                }

                                @Override
                                public String getImageUUID(PhotoPanelEntity entity) {
                                    return AI_OCR_StateManager.getImageUUID(entity);
                                }
                            });
                }
            });
        }
    }

    private void initView_ResultList() {
        getListView(android.R.id.list).setEmptyView(getView(android.R.id.empty));
        getListView(android.R.id.list).setAdapter(mResultAdapter = new BaseAdapterEx3<KeyValueEntity>(mContext, R.layout.activity_ai_ocr_result_list_item, mResultList) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull KeyValueEntity item) {
                // For provider 3, a row whose count map is present is drawn as a right-aligned
                // title listing each detail name, beside a summary giving one bold line per
                // detail. Rows without the map fall through to the plain rendering below.
                if(AI_OCR_Manager.getAiOcrProvider() == 3){
                    Map<String, Integer> detailNameAndCountMap = JsonUtils.fromJson(item.getValue(KEY_MAP_DETAIL_NAME_AND_COUNT_MAP), new TypeToken<HashMap<String, Integer>>() {}.getType());
                    Map<String, Integer> detailNameAndPaiMianCountMap = JsonUtils.fromJson(item.getValue(KEY_MAP_DETAIL_NAME_AND_PAIMIAN_COUNT_MAP), new TypeToken<HashMap<String, Integer>>() {}.getType());
                    if(detailNameAndCountMap != null && detailNameAndCountMap.size() > 0){
                        StringBuilder title = new StringBuilder(item.getKey());
                        StringBuilder summary = new StringBuilder(item.getValue());
                        String colorNote = "#787878";
                        String colorValue = "#323232";
                        for(Map.Entry<String, Integer> detailNameAndCountEntry: detailNameAndCountMap.entrySet()){
                            String detailName = detailNameAndCountEntry.getKey();
                            Integer count = detailNameAndCountEntry.getValue();
                            title.append("<br/>").append("<font color='").append(colorNote).append("'>").append(detailName).append("</font>");
                            summary.append("<br/>");
                            summary.append("<font color='").append(colorValue).append("'><b>");
                            if (detailNameAndPaiMianCountMap != null && detailNameAndPaiMianCountMap.size() > 0) {
                                // When PaiMian counts exist, each summary line becomes
                                // "PaiMian/count". For example, a detail with count 4 and a
                                // PaiMian count of 2 shows as 2/4.
                                summary.append(Utils.obj2int(detailNameAndPaiMianCountMap.get(detailName))).append('/');
                            }
                            summary.append(count).append("</b></font>");
                        }
                        holder.getTextView(android.R.id.title).setText(Html.fromHtml(title.toString()));
                        holder.getTextView(android.R.id.title).setGravity(Gravity.RIGHT);
                        holder.getTextView(android.R.id.summary).setText(Html.fromHtml(summary.toString()));
                        return;
                    }
                }
                // Key and value are both HTML fragments built by the processor's builders, so both
                // go through Html.fromHtml.
                holder.getTextView(android.R.id.title).setText(Html.fromHtml(item.getKey()));
                holder.getTextView(android.R.id.summary).setText(Html.fromHtml(item.getValue()));
            }
        });
        getListView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<KeyValueEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, KeyValueEntity hashMapStr) {
                // Only rows built by buildDisplayInfo4CprItemName with a matching item carry this
                // raw comma-separated value list. Rows whose list is blank ignore the click.
                final String str2OcrResultChoiceValueList = hashMapStr.getValue(KEY_STR_MALI_LIST_STR);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(str2OcrResultChoiceValueList)){
                    return;
                }
                StringBuilder stringBuilder = new StringBuilder();
                String notMatchedCprItemValueListString = hashMapStr.getValue(KEY_STR_NOT_MATCHED_CPR_ITEM_VALUE_LIST);
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(notMatchedCprItemValueListString)) {
                    // Values that are not configured options are listed first, followed by the
                    // full recognized list, one value per tab-indented line.
                    List<String> notMatchedCprItemValueList = Arrays.asList(TextUtils.fastSplit(',', notMatchedCprItemValueListString));
                    stringBuilder.append("以下值未配置为指标项可选的值:");
                    stringBuilder.append('\n');
                    for (String notMatchedCprItemValue : notMatchedCprItemValueList) {
                        stringBuilder.append('\t').append(notMatchedCprItemValue).append('\n');
                    }
                    stringBuilder.append("\n识别到的全部列表:\n");
                }
                final String[] ocrResultValues = TextUtils.fastSplit(',', str2OcrResultChoiceValueList);

                for (String ocrResultValue : ocrResultValues) {
                    stringBuilder.append('\t').append(ocrResultValue).append('\n');
                }
                MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1127), stringBuilder);
            }
        });
    }

    private void initView_TitleBar() {
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2197));
    }

    /**
     * Edit mode is defined by whether the PhotoPanelArgs extra is present. startWithEditMode
     * always puts it, and startWithReadOnlyMode never does.
     */
    private boolean isReadOnlyMode() {
        return !getIntent().hasExtra("通过Intent传送参数的KEY");
    }

    /**
     * Defaults to false, which is the case for read-only starts that never put this extra.
     */
    private boolean isTakePhotoMode(){
        return BundleHelper.getArgs(this).getBoolean(EXTRA_KEY_BOL_IS_TAKE_PHOTO_MODE, false);
    }

    /**
     * In take-photo mode the screen exists only to show the camera's result. A camera return with
     * no data or empty extras means nothing was taken, so the screen closes.
     */
    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        if (isTakePhotoMode()) { //如果相机返回拍摄失败,则直接返回。
            if (data == null || data.getExtras() == null || data.getExtras().size() <= 0) {
                onBackPressed();
            }
        }
    }

    /**
     * Runs when the grid fragment attaches, which lets the fragment be primed with the restored
     * photos before onCreate's restoreView reads them back.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof PhotoTakerGridViewFragment4Ai) {
            final PhotoTakerGridViewFragment4Ai photoTakerGridViewFragment4Ai = (PhotoTakerGridViewFragment4Ai) fragment;
            photoTakerGridViewFragment4Ai.setTakedPhotoList(getPhotoList());
            LogEx.d(TAG, "onAttachFragment.PhotoTakerGridViewFragment4Ai", "恢复已经拍摄的照片数量=", getPhotoList().size());
            // Providers 1 and 3 to 6 open the Baidu-style result view on a photo tap. Provider 2
            // instead gets an extra menu entry that opens the Lanz result view. Any other provider
            // gets neither.
            switch (AI_OCR_Manager.getAiOcrProvider()) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                    photoTakerGridViewFragment4Ai.setOnPhotoItemClick(this::onPhotoItemClick);
                    break;
                case 2:
                    // Batch and photomosaic modes have one response for the whole photo set,
                    // looked up by the set's UUID. Pre-upload mode has one response per photo.
                    photoTakerGridViewFragment4Ai.addNewOnClickMenu("查看结果图示", photo -> {
                        switch (AI_OCR_Manager.getAiOcrMode()) {
                            case "BATCH":
                            case "MODE_PHOTOMOSAIC":
                                String imageUUID = AI_OCR_StateManager.getImageUUID4BatchMode(getPhotoTakerGridViewFragment4Ai().getTakedPhotoList(), null);
                                String responseId = getVisitState().getResponseIdByImageUUID(imageUUID);
                                AI_OCR_Manager.showRecognitionResultView4Lanz(mContext, responseId);
                                break;
                            case "PRE_UPLOAD":
                                AI_OCR_Manager.showRecognitionResultView4Lanz(mContext, getVisitState().getResponseIdByPhotoPanelEntity(photo));
                                break;
                        }
                    });
                    break;
            }
            // Only edit mode gets watermark args, the camera setting and the OCR args, and
            // registers this activity as the photo listener that drives onPhotoTaked and
            // onPhotoDeleted.
            if (isReadOnlyMode()) {
                photoTakerGridViewFragment4Ai.setReadOnlyMode(true);
            } else {
                photoTakerGridViewFragment4Ai.setReadOnlyMode(false);
                photoTakerGridViewFragment4Ai.setWaterMarkArgs(getArgs());
                photoTakerGridViewFragment4Ai.setEnableStartPreUploadAiOcrCamera(AI_OCR_Manager.isEnableStartPreUploadAiOcrCamera4AutoScore());
                photoTakerGridViewFragment4Ai.setAiOcrArgs(getAiOcrArgs());
                photoTakerGridViewFragment4Ai.setOnPhotoTakedListener(this);
            }
        }
    }

    /**
     * In edit mode, back never closes directly. It goes through onSaveClick, so the caller always
     * gets a result or the user sees the error dialog.
     */
    @Override
    public void onBackPressed() {
        if (isReadOnlyMode()) {
            super.onBackPressed();
        } else {
            onSaveClick();
        }
    }

    /**
     * Views are built first, because restoreView reads the photo list from the fragment that
     * initView's layout creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // Downloaded customer images may change what the rows show, so each broadcast redraws the
        // list. The receiver is removed in onDestroy.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mResultAdapter != null) {
                    mResultAdapter.refresh();
                }
            }
        });
        // Any earlier photos are re-recognized first. Only then does take-photo mode open the
        // camera, or the other mode open the preselected photo.
        restoreView(()->{
            if (isTakePhotoMode()) {
                if(getPhotoTakerGridViewFragment4Ai() != null) {
                    getPhotoTakerGridViewFragment4Ai().performTakePhoto();
                }
            }else{
                showSelectedPhotoBigPreview();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
    }

    /**
     * A deletion is handled like any other photo change: the result is reset and the remaining
     * photos are recognized again.
     */
    @Override
    public void onPhotoDeleted(@NonNull List<PhotoPanelEntity> takedPhotoList) {
        onPhotoTaked(takedPhotoList);
    }

    /**
     * Editing is refused in read-only mode, and also once a Baidu photomosaic task id has been
     * stored for this type, because that result belongs to the stitched set. Both cases open the
     * viewer read-only.
     */
    private void onPhotoItemClick(PhotoPanelEntity photo) {
        final List<PhotoPanelEntity> takedPhotoList = getPhotoTakerGridViewFragment4Ai().getTakedPhotoList();
        if(isReadOnlyMode() ||
            (VSfaConfig.getTakePhotoIsUseBaiduCameraPhotomosaic(getAiOcrArgs().getAiOcrType()) &&
                getVisitState().getBaiduCameraPhotomosaicTaskId(getAiOcrArgs().getAiOcrType()) > 0)
        ) {
            AI_OCR_Manager.showRecognitionResultView4BaiduWithReadOnlyMode(mContext, getAiOcrArgs().getVisitId(), getAiOcrArgs().getAiOcrType(),
                    takedPhotoList, photo);
        }else{
            AI_OCR_Manager.showRecognitionResultView4BaiduWithEditMode(mContext, getAiOcrArgs().getVisitId(), getAiOcrArgs().getAiOcrType(),
                    takedPhotoList, photo, new AI_OCR_ResultPreviewShowBigPicActivity.OnDeletedListener(){
                        @Override
                        protected void onDeleted(@NonNull List<String> originalPathList) {
                            // Rebuilds the list without the photos whose original paths the viewer
                            // deleted. It runs the change through onPhotoDeleted and then gives
                            // the filtered list back to the grid.
                            final List<PhotoPanelEntity> newList = new ArrayList<>();
                            for(PhotoPanelEntity item : getPhotoTakerGridViewFragment4Ai().getTakedPhotoList()){
                                if(!originalPathList.contains(item.getOriginalPath())){
                                    newList.add(item);
                                }
                            }
                            onPhotoDeleted(newList);
                            getPhotoTakerGridViewFragment4Ai().setTakedPhotoList(newList);
                        }
                    });
        }
    }

    /**
     * Central handler for any change to the photo set. It clears the shown rows, result and
     * errors, replaces the photo list in place and saves it to the visit state, then either clears
     * all stored results or starts a new recognition.
     */
    @Override
    public void onPhotoTaked(@NonNull List<PhotoPanelEntity> takedPhotoList) {
        LogEx.d(TAG, "onPhotoTaked", "PhotoSize=", takedPhotoList.size());
        mResultList.clear();
        mResultAdapter.refresh();
        // A fresh, empty result replaces the old one at once, so saving before recognition
        // finishes returns empty totals rather than stale ones.
        mLastAiOcrResult = new AI_OCR_Result(mAiOcrArgs.getAiOcrType());
        mLastErrorInfoText.delete(0, mLastErrorInfoText.length());
        getPhotoList().clear();
        getPhotoList().addAll(takedPhotoList);

        // Any change to the photo set, including a reorder, clears the cached auto-score
        // information for this visit and type.
        AI_OCR_Manager.clearAutoScoreCachedInfo(getAiOcrArgs().getVisitId(), getAiOcrArgs().getAiOcrType()); //只要有任何变化就清空
        getVisitState().setLastOcrPhotos(takedPhotoList);
        // With no photos left, an empty result is stored, the visit is removed from the index
        // state and the background Lanz manager is told. A background thread reports the empty set
        // to the server with an empty map.
        if (takedPhotoList.isEmpty()) {
            ToastEx.showLong(TextUtils.getString(R.string.p1402));
            getVisitState().setLastTotalAiOcrResult(mLastAiOcrResult);
            AI_OCR_StateManager.getIndexStateSingleInstance().deleteVisitId(getAiOcrArgs().getVisitId(), getAiOcrArgs().getAiOcrType());
            LanzOcrRequestResultInBgManager.onAllPhotoDeleted(mContext, mAiOcrArgs);
            new Thread(() -> AiOnServerManager.onAiOcrSuccess(mAiOcrArgs, null, takedPhotoList, new HashMap<>())).start();
        }else{
            // In manual mode, nothing is recognized until the user presses the sure button.
            if(!AI_OCR_Manager.isEnableRequestOCRResultByManual()){
                requestResult(takedPhotoList, ()->{
                    // In take-photo mode, except in the two JML builds, the screen closes by
                    // itself once recognition has been processed, which saves the result.
                    if (!BuildConfig.IS_DEV_FOR_JML && !BuildConfig.IS_DEV_FOR_JMLJXS && isTakePhotoMode()) {
                        onBackPressed();
                    }
                });
            }
        }
    }

    /**
     * Returns both the last result and the possibly edited PhotoPanelArgs. The caller receives the
     * photo list as well as the counts.
     */
    private void onSave() {
        Intent intent = new Intent();
        intent.putExtra("AI_OCR_RESULT", mLastAiOcrResult);
        intent.putExtra("通过Intent传送参数的KEY", getArgs());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The isFinishing guard stops a second back press from showing dialogs or setting a result
     * again while the screen closes.
     */
    private void onSaveClick() {
        if (isFinishing()) {
            return;
        }
        // JML builds always check for errors before leaving. Other builds check only outside
        // take-photo mode, so automatic returns after the camera are never blocked by the error
        // dialog.
        if (BuildConfig.IS_DEV_FOR_JML||BuildConfig.IS_DEV_FOR_JMLJXS) {//强制不允许随意返回
            if(checkIsHadError()) {
                return;
            }
        }else{
            if(!isTakePhotoMode())
            {
                if(checkIsHadError()) {
                    return;
                }
            }
        }

        onSave();
    }

    /**
     * Totals come from mLastAiOcrResult, which the processor filled in. With no result yet, every
     * count is 0.
     */
    private void refreshTotalInfo() {
        final int totalChangJingCount = mLastAiOcrResult != null ? mLastAiOcrResult.getTotalChangJingCount() : 0;
        final int totalPaiMianCount = mLastAiOcrResult != null ? mLastAiOcrResult.getTotalPaiMianCount() : 0;
        final int totalMaLiCount = mLastAiOcrResult != null ? mLastAiOcrResult.getTotalMaLiCount() : 0;
        getTextView(R.id.txvInfo1).setText(Html.fromHtml(String.format("条码:<font color='#323232'><b>%s</b></font>", totalMaLiCount)));
        // The scene line is blanked when there are no scenes, and the PaiMian line is hidden when
        // its count is zero. The barcode line always shows.
        getTextView(R.id.txvInfo2).setText(totalChangJingCount > 0 ? Html.fromHtml(String.format("场景:<font color='#323232'><b>%s</b></font>", totalChangJingCount)) : null);
        getTextView(R.id.txvInfo3).setVisibility(totalPaiMianCount > 0 ?  View.VISIBLE : View.GONE);
        getTextView(R.id.txvInfo3).setText(Html.fromHtml(String.format("排面:<font color='#323232'><b>%s</b></font>", totalPaiMianCount)));

        // For providers 5 and 6, and for recognition types 2 and 15 to 19, the whole statistics
        // block is hidden. For these, the totals are not shown at all.
        if(AI_OCR_Manager.getAiOcrProvider() == 5||AI_OCR_Manager.getAiOcrProvider() == 6
                ||getAiOcrArgs().getAiOcrType() == 15
                ||getAiOcrArgs().getAiOcrType() == 16
                ||getAiOcrArgs().getAiOcrType() == 17
                ||getAiOcrArgs().getAiOcrType() == 18
                ||getAiOcrArgs().getAiOcrType() == 19
                ||getAiOcrArgs().getAiOcrType() == 2){
            getView(R.id.linearLayoutTongJi).setVisibility(View.GONE);
        }

    }
    /**
     * Dispatches the photos to the recognizer for the configured provider. Provider 2 dispatches
     * again by mode. An unknown provider or mode starts nothing, so the listener and onSuccess
     * never run.
     */
    private void requestResult(@NonNull List<PhotoPanelEntity> photoPanelEntityList, @Nullable Runnable onSuccess) {
        final OnAiOcrFinishedListener onAiOcrFinishedListener = requestResult_getOnAiOcrSuccessListener(photoPanelEntityList, onSuccess);

        switch (AI_OCR_Manager.getAiOcrProvider()) {
            case 1:
                getBaiduOcrWithPreOcrModeInstance().startRequestResult(photoPanelEntityList, onAiOcrFinishedListener);
                break;
            case 2:
                switch (AI_OCR_Manager.getAiOcrMode()) {
                    case "PRE_UPLOAD":
                        getLanzOcrWithPreUploadModeInstance().startRequestResult(photoPanelEntityList, onAiOcrFinishedListener);
                        break;
                    case "MODE_PHOTOMOSAIC":
                        LanzOcrWithPhotomosaicMode.startRequestResult(this, getAiOcrArgs().getVisitId(), getAiOcrArgs().getWorkTemplateID(),
                                getAiOcrArgs().getAiOcrType(), getAiOcrArgs().getCPRItemID(), getAiOcrArgs().getFkId(),
                                getAiOcrArgs().getFkTableKey(), photoPanelEntityList, onAiOcrFinishedListener);
                        break;
                    case "BATCH":
                        LanzOcrWithBatchMode.startRequestResult(this, getAiOcrArgs().getVisitId(), getAiOcrArgs().getAiOcrType(), getAiOcrArgs().getCPRItemID(),
                                getAiOcrArgs().getFkId(), getAiOcrArgs().getFkTableKey(), photoPanelEntityList, onAiOcrFinishedListener);
                        break;
                }
                break;
            case 3:
                HuaweiOcrManager.startRequestResult(this, onAiOcrFinishedListener, getAiOcrArgs().setPhotoList(photoPanelEntityList));
                break;
            case 4:
                // Building the V2 uploader can throw SyncTaskException. The message goes into
                // mLastErrorInfoText so a later back press shows the error dialog, and it is also
                // shown at once.
                try {
                    getLanzOcrWithPreUploadModeInstanceV2().startRequestResult(photoPanelEntityList, onAiOcrFinishedListener);
                } catch (Exception ex) {
                    LogEx.e(TAG, ex);
                    mLastErrorInfoText.append(TextUtils.getString(R.string.h1178)).append(ex.getMessage()).append("\n");
                    MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1108), TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
                }
                break;
            case 5:
                XuanWuOcrManager.startRequestResult(this, onAiOcrFinishedListener, getAiOcrArgs().setPhotoList(photoPanelEntityList));
                break;
            case 6:
                WaiQinOcrManager.startRequestResult(this, onAiOcrFinishedListener, getAiOcrArgs().setPhotoList(photoPanelEntityList));
                break;
        }
    }

    /**
     * Builds the listener that every recognizer calls when done. It keeps the photo list so each
     * photo can be matched to its errors and tags by original path.
     */
    private OnAiOcrFinishedListener requestResult_getOnAiOcrSuccessListener(List<PhotoPanelEntity> photoPanelEntityList, @Nullable Runnable onSuccess) {
        return new OnAiOcrFinishedListener() {
            @Override
            public void onAiOcrFinished(@NonNull AI_OCR_Result result) {
                // A result that arrives after the screen started closing, or before the adapter
                // exists, is dropped without touching any state.
                if (isFinishing() || mResultAdapter == null) {
                    return;
                }

                mLastAiOcrResult = result;
                mLastErrorInfoText.delete(0, mLastErrorInfoText.length());
                int i = 0;
                for (int iMax = photoPanelEntityList.size(); i < iMax; i++) {
                    final PhotoPanelEntity photoPanelEntity = photoPanelEntityList.get(i);
                    // Each photo's error info becomes its errors followed by its tags, joined with
                    // newlines. The copy keeps the tag additions out of the result's own error
                    // collection.
                    final List<String> errorList = new ArrayList<>(result.getErrors(photoPanelEntity.getOriginalPath()));
                    onAiOcrSuccess_buildErrorDialogInfo(i, errorList);
                    errorList.addAll(onAiOcrSuccess_getTagList(result, photoPanelEntity));
                    photoPanelEntity.setErrorInfo(android.text.TextUtils.join("\n", errorList.toArray(new String[0])));
                }

                if(!isFinishing() && getPhotoTakerGridViewFragment4Ai() != null){
                    getPhotoTakerGridViewFragment4Ai().refreshPhotoList();
                }
                if (mLastErrorInfoText.length() > 0) {
                    LogEx.w(TAG, "自动识别失败=", mLastErrorInfoText);
                }
                // Row building runs in the background, behind a progress dialog. onSuccess is
                // passed on so it runs only after the rows are shown.
                new OnAiOcrSuccessAsyncProcessor(mContext, result, onSuccess).execute();
            }

            // Errors whose text contains any keyword from the main-server list are dropped from a
            // copy. If nothing is left, this photo adds nothing to the dialog text. The JMLMP
            // builds default the keyword list to 忽略识别.
            private void onAiOcrSuccess_buildErrorDialogInfo(int position, List<String> errorList) {
                if(errorList.isEmpty()){
                    return;
                }
                final List<String> filterErrorList = new ArrayList<>(errorList);
                final List<String> filterKeyWordList = CM01_LesseeCM.getListOnlyFromMainServer("AI识别详情页返回时不提示的错误关键字",
                        (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) ?
                        "忽略识别": null);
                if(filterKeyWordList.size() > 0){
                    for(Iterator<String> itemIt = filterErrorList.iterator(); itemIt.hasNext();){
                        String item = itemIt.next();
                        for (String keyWord : filterKeyWordList) {
                            if (item.contains(keyWord)) {
                                itemIt.remove();
                                break;
                            }
                        }
                    }
                }
                if(filterErrorList.isEmpty()){
                    return;
                }
                // Photos are numbered from 1 for the user. For example, the photo at index 2 with
                // the error "x" adds 第3张照片:, then a new line indented with full-width spaces
                // holding x, then a newline.
                mLastErrorInfoText.append("第").append(position + 1).append("张照片:");
                mLastErrorInfoText.append("\n　　");//全角空格
                mLastErrorInfoText.append(android.text.TextUtils.join("\n　　", errorList.toArray(new String[0])));
                mLastErrorInfoText.append("\n");
            }

            // Tags are looked up by original path, just like errors, so both use the same
            // per-photo key.
            private Collection<String> onAiOcrSuccess_getTagList(final AI_OCR_Result result, PhotoPanelEntity photoPanelEntity) {
                return result.getTags(photoPanelEntity.getOriginalPath());
            }
        };
    }

    /**
     * Re-runs recognition on restored photos so the rows and totals are filled again when the
     * screen opens. In manual mode it does so only if a previous total result was saved, so a
     * photo set that was never sent is not sent by just reopening.
     */
    private void restoreView(Runnable onSuccess) {
        final List<PhotoPanelEntity> takedPhotoList = getPhotoTakerGridViewFragment4Ai().getTakedPhotoList();
        if(takedPhotoList.isEmpty()){
            onSuccess.run();
        }else{
            if(AI_OCR_Manager.isEnableRequestOCRResultByManual()) {
                if(AI_OCR_StateManager.newVisitStateInstance(getContext(), getAiOcrArgs().getVisitId(), getAiOcrArgs().getAiOcrType()).getLastTotalAiOcrResult().size() > 0) {
                    requestResult(takedPhotoList, onSuccess);
                }else{
                    onSuccess.run();
                }
            }else{
                requestResult(takedPhotoList, onSuccess);
            }
        }
    }

    /**
     * Opens the viewer for the photo whose original path was passed at start. If the path is blank
     * or matches nothing, nothing opens.
     */
    private void showSelectedPhotoBigPreview() {
        final String selectedPhotoOriginalPath = BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_SELECTED_PHOTO_ORIGINAL_PATH);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(selectedPhotoOriginalPath)) {
            return;
        }
        for (PhotoPanelEntity photo : getPhotoTakerGridViewFragment4Ai().getTakedPhotoList()) {
            if (photo.getOriginalPath().equals(selectedPhotoOriginalPath)) {
                onPhotoItemClick(photo);
            }
        }
    }

    /**
     * Turns one AI_OCR_Result into sorted display rows off the UI thread, then hands them to the
     * activity. Each key of the result is sent to a builder chosen by its recognition item type.
     * Counters are added to the activity's mLastAiOcrResult, which onAiOcrFinished set to this
     * same result.
     */
    class OnAiOcrSuccessAsyncProcessor extends ParallelAsyncTask4CpuWithDialog{
        private final AI_OCR_Result mResult;
        private final Runnable mOnSuccess;
        /**
         * Loaded once per task and reused by the number-item builder and the PaiMian pass.
         */
        private List<String> mNumberCprItemNameList;
        private ProductUnitEntity.Dao mProductUnitEntityDao;
        // Built in the background, then copied into the adapter's list on the UI thread.
        private final List<KeyValueEntity> mResultList = new ArrayList<>();
        public OnAiOcrSuccessAsyncProcessor(Context context, AI_OCR_Result result, Runnable onSuccess){
            super(context, TextUtils.getString(R.string.info_refresh_ocr_total_info));
            mResult = result;
            mOnSuccess = onSuccess;
        }
        /**
         * Rows for configured choice-type items. If no enabled item with this name exists, a grey
         * row with a red note is added, or nothing at all when the main-server setting says to
         * hide such items. Otherwise the row keeps the raw value list, the sort sequence, the
         * values that are not configured options, and the JSON count maps.
         */
        private void buildDisplayInfo4CprItemName(AI_OCR_Result result, final String cprItemName) {
            String value = TextUtils.valueOfNoNull(result.getString(cprItemName));
            Map<String, String> cprItemInfo = getCprItemInfo(cprItemName);
            if(cprItemInfo == null){
                if(AI_OCR_Manager.isAiDetailEnableShowCanNotFilledCprItems()) {
                    LogEx.w(TAG, "从MS50_CPRItem里找不到一样的CPRItemName", "将会显示[无对应指标项将不会填充]", cprItemName, value);
                    final String newCprItemName = String.format("%s<small><font color='red'>[无对应指标项将不会填充]</font></small>", cprItemName);
                    final KeyValueEntity keyValueEntity = new KeyValueEntity(cprItemName, null);
                    keyValueEntity.setKey(newCprItemName);
                    keyValueEntity.setValue(String.format("<font color='#787878'>%s</font>", value));
                    mResultList.add(keyValueEntity);
                }else{
                    LogEx.w(TAG, "从MS50_CPRItem里找不到一样的CPRItemName", "应CM01配置为不需要显示[无对应指标项将不会填充]", cprItemName, value);
                }
            }else {
                final List<String> notMatchedCprItemValueList = new ArrayList<>();
                final Map<String, Integer> detailNameAndCountMap = new HashMap<>();
                final Map<String, Integer> detailNameAndPaiMianCountMap = new HashMap<>();
                final KeyValueEntity keyValueEntity = new KeyValueEntity(cprItemName, null);
                keyValueEntity.setValue(KEY_STR_MALI_LIST_STR, value);
                // Provider 3 never gets a sequence, so for it the rows are ordered by key alone.
                if(3 != AI_OCR_Manager.getAiOcrProvider()) keyValueEntity.setValue(KEY_STR_SEQUENCE, cprItemInfo.get("Sequence"));
                keyValueEntity.setValue(buildDisplayInfo4CprItemName_getDisplayValue(result, cprItemInfo, cprItemName, value, notMatchedCprItemValueList, detailNameAndCountMap, detailNameAndPaiMianCountMap));
                keyValueEntity.setValue(KEY_STR_NOT_MATCHED_CPR_ITEM_VALUE_LIST, notMatchedCprItemValueList.isEmpty() ? null : android.text.TextUtils.join(",", notMatchedCprItemValueList));
                keyValueEntity.setValue(KEY_MAP_DETAIL_NAME_AND_COUNT_MAP, detailNameAndCountMap.isEmpty() ? null : JsonUtils.toJson(detailNameAndCountMap));
                keyValueEntity.setValue(KEY_MAP_DETAIL_NAME_AND_PAIMIAN_COUNT_MAP, detailNameAndPaiMianCountMap.isEmpty() ? null : JsonUtils.toJson(detailNameAndPaiMianCountMap));
                mResultList.add(keyValueEntity);
            }
        }

        /**
         * For choice controls, splits the comma-separated value, drops blank entries and counts
         * the rest. It fills the three output collections, and for barcode controls it adds to the
         * total barcode count. Other controls just show the value in bold, or go through the JMLMP
         * handling in that build.
         */
        private String buildDisplayInfo4CprItemName_getDisplayValue(AI_OCR_Result result, Map<String, String> cprItemInfo, String cprItemName, String value, List<String> notMatchedCprItemValueList, Map<String, Integer> detailNameAndCountMap, Map<String, Integer> detailNameAndPaiMianCountMap) {
            // The ControlTypeKey column, converted by Utils.obj2int, is used as the ordinal into
            // CprWidgetType.values(). A value outside the enum's range would throw.
            final CprWidgetType controlType = CprWidgetType.values()[Utils.obj2int(cprItemInfo.get("ControlTypeKey"))];
            switch (controlType) {
                case CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI:
                case CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI:
                case CONTROL_TYPE_2_SINGLE_CHOICE_LIST:
                case CONTROL_TYPE_3_MULTI_CHOICE_LIST:
                case CONTROL_TYPE_5_SINGLE_CHOICE_DROP_DOWN_LIST:
                case CONTROL_TYPE_11_MULTI_CHOICE_DROP_DOWN_LIST:
                case CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST:
                case CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST: {
                    // Configured options are stored one per line, and both \r\n and \n line breaks
                    // are accepted.
                    final String[] cprItemValueList = TextUtils.valueOfNoNull(cprItemInfo.get("ItemData")).split("\r\n|\n");
                    List<String> ocrResultValueList = new ArrayList<>(Arrays.asList(TextUtils.fastSplit(',', value)));
                    for (Iterator<String> valueIt = ocrResultValueList.iterator(); valueIt.hasNext(); ) {
                        String _value = valueIt.next();
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(_value)) {
                            valueIt.remove();
                            continue;
                        }
                        // A value that is not a configured option is still counted and displayed.
                        // It is only listed so the row can warn that it will not be filled.
                        if (!Arrays.asList(cprItemValueList).contains(_value)) notMatchedCprItemValueList.add(_value);
                        String maliName = MaLiUtils.getMaLiString(cprItemName, _value);
                        int count = Utils.obj2int(result.getString(maliName));
                        // Counts add up per value. For example, the value "A,A,B" with a stored
                        // barcode count of 3 for A gives A=6 and B as its own count.
                        detailNameAndCountMap.put(_value, count + Utils.obj2int(detailNameAndCountMap.get(_value)));
                        // The PaiMian counts are keyed by the same per-value barcode name, and are
                        // collected only when the visit state holds any such counts.
                        if(getTotalKouWeiAndPaiMianCountMap().size() > 0) detailNameAndPaiMianCountMap.put(_value, Utils.obj2int(getTotalKouWeiAndPaiMianCountMap().get(maliName)) + Utils.obj2int(detailNameAndPaiMianCountMap.get(_value)));
                    }
                    String noteOfValue = "";
                    if (notMatchedCprItemValueList.size() > 0) {
                        noteOfValue = "<small><font color='red'>[部分值无配置将不会填充]</font></small>";
                    }

                    // The number shown is the count of non-blank values, not the sum of counts.
                    // For example, "A,,B" shows 2, followed by 条码 for barcode controls or 种
                    // otherwise.
                    final String str = String.format("%s<font color='%s'><b>%s</b></font>", noteOfValue, "#323232", ocrResultValueList.size());
                    String unitName = null;
                    switch (controlType) {
                        case CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI:
                        case CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI:
                            unitName = "条码";
                            break;
                        default:
                            unitName = "种";
                            break;
                    }
                    if (CprWidgetType.CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI.equals(controlType) ||
                            CprWidgetType.CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI.equals(controlType)) {
                        // Only the two barcode control types add to the barcode total, and they
                        // add the number of distinct entries listed.
                        if (mLastAiOcrResult != null) {
                            mLastAiOcrResult.addTotalMaLiCount(ocrResultValueList.size());
                        }
                    }
                    return str + unitName;
                }
                default:{
                    if(BuildConfig.IS_DEV_FOR_JMLMP) {
                        return buildDisplayInfo4CprItemName_getDisplayValue_JMLMP(cprItemName, value, controlType);
                    }
                    return String.format("<font color='#323232'><b>%s</b></font>", value);
                }
            }
        }

        /**
         * A stock-count item is shown as an integer from the build's own parsing. Otherwise a
         * temporary KpiItemEntity is filled the same way the work form would fill it. If that
         * succeeds, its first value is shown as is; if not, the value is formatted as an int, as a
         * double rounded to 1 decimal place, or left raw, by control type.
         */
        private String buildDisplayInfo4CprItemName_getDisplayValue_JMLMP(String cprItemName, String value, CprWidgetType controlType) {
            if(AI_OCR_Manager.JMLMP.isAiOcrItemNameOfStockCount(cprItemName)){
                return String.format("<font color='#323232'><b>%s</b></font>", NumberUtils.getInt(AI_OCR_Manager.JMLMP.getDisplayStockCount(value)));
            }
            final KpiItemEntity kpiItemEntity = new net.fentalio.vsfa.v104v.work.cpr.entity.KpiItemEntity();
            kpiItemEntity.setItemName(cprItemName);
            kpiItemEntity.setAiOcrOriginalResult(value);
            if(AI_OCR_Manager.JMLMP.onAiOcrFinalSuccessThenFillTheResult_JMLMP(kpiItemEntity)) {
                return kpiItemEntity.getHadInputOrFirstChoiceValuesOrNull();
            }else{
                switch (controlType) {
                    case CONTROL_TYPE_6_INT:
                    case CONTROL_TYPE_15_CIRCLE_INT:{
                        return String.format("<font color='#323232'><b>%s</b></font>", NumberUtils.getInt(value));
                    }
                    case CONTROL_TYPE_7_DOUBLE:
                    case CONTROL_TYPE_18_CIRCLE_DOUBLE:{
                        return String.format("<font color='#323232'><b>%s</b></font>", NumberUtils.getRoundPoint(value, 1));
                    }
                    default:{
                        return String.format("<font color='#323232'><b>%s</b></font>", value);
                    }
                }
            }
        }

        /**
         * Rows for numeric items. A name outside the number-item list is either shown with a red
         * note or dropped, depending on the same hiding setting used for choice items.
         */
        private void buildDisplayInfo4NumberCprItemName(AI_OCR_Result result, String cprItemName) {
            String value = TextUtils.valueOfNoNull(result.getString(cprItemName));
            if (!getNumberCprItemNameList().contains(cprItemName)) {
                if(AI_OCR_Manager.isAiDetailEnableShowCanNotFilledCprItems()) {
                    LogEx.w(TAG, "从MS50_CPRItem里找不到一样的CPRItemName", cprItemName, value);
                    cprItemName = String.format("%s<small><font color='red'>[无对应指标项将不会填充]</font></small>", cprItemName);
                }else{
                    LogEx.w(TAG, "从MS50_CPRItem里找不到一样的CPRItemName", "应CM01配置为不需要显示", cprItemName, value);
                    return;
                }
            }
            KeyValueEntity keyValueEntity = new KeyValueEntity(cprItemName, String.format("<font color='#323232'><b>%s</b></font>", value));
            // The sequence is minus 100 times the item's recognition type. For example, type 10
            // gives "-1000", so numeric rows sort among the other negative sequences by that text.
            if(3 != AI_OCR_Manager.getAiOcrProvider()) keyValueEntity.setValue(KEY_STR_SEQUENCE, String.valueOf(result.getResultItemOcrTypeByKey(cprItemName, 0) * -100));
            mResultList.add(keyValueEntity);
        }

        /**
         * PaiMian rows are sorted by minus 999 minus their count. For example, a count of 1 gives
         * "-1000".
         */
        private void buildDisplayInfo4PaiMian(String cprItemName, int paiMianCount) {
            final KeyValueEntity keyValueEntity = new KeyValueEntity(cprItemName, null);
            keyValueEntity.setValue(String.format("<font color='#323232'><b>%s</b></font>", paiMianCount));
            if(3 != AI_OCR_Manager.getAiOcrProvider()) keyValueEntity.setValue(KEY_STR_SEQUENCE, String.valueOf(-999 - paiMianCount));
            mResultList.add(keyValueEntity);
        }
        /**
         * Used only for provider 1. The title is the product name from the unit table, or else the
         * name mapped in MS432. If neither exists, the title is the stored product status or a red
         * not-found message, and the row is left out when the main-server flag turns that message
         * off.
         */
        private void buildDisplayInfo4SkuCount_1516(AI_OCR_Result result, String cprItemName) {
            if (AI_OCR_Manager.getAiOcrProvider() == 1) {
                ProductUnitEntity productUnitEntity = getProductUnitEntityDao().getProductEntityByProductNumber(cprItemName);
                if (productUnitEntity == null) {
                    String productNameByProductNumber = MS432_AIOCRItemMapEntity.DAO.getProductNameByProductNumber(cprItemName);
                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(productNameByProductNumber)){
                        KeyValueEntity keyValueEntity = new KeyValueEntity(productNameByProductNumber, String.format("<font color='#323232'><b>%s</b></font>", result.getString(cprItemName)));
                        mResultList.add(keyValueEntity);
                    }else {
                        String productStatus = ProductEntity.ProductEntityDao.getProductStatusByProductNumber(cprItemName);
                        final boolean isShow = CM01_LesseeCM.getBoolOnlyFromMainServer(
                                "AiOcrResultPreviewShowNoProductNumberError", true);
                        LogEx.w(TAG, "找不到此编码无对应的有效的产品信息=", cprItemName, "数据库详情=", productStatus, "CM01是否显示找不到的错误信息=", isShow);
                        if (!isShow) {
                            return;
                        }
                        KeyValueEntity keyValueEntity = new KeyValueEntity(
                                !TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productStatus) ? String.format("<font color='red'>找不到产品编码%s的信息</font>", cprItemName) : productStatus,
                                String.format("<font color='#323232'><b>%s</b></font>", result.getString(cprItemName)));
                        mResultList.add(keyValueEntity);
                    }
                } else {
                    KeyValueEntity keyValueEntity = new KeyValueEntity(productUnitEntity.getProductName(), String.format("<font color='#323232'><b>%s</b></font>", result.getString(cprItemName)));
                    mResultList.add(keyValueEntity);
                }
            }
        }
        /**
         * Shows the item name and its value with no lookup, for recognition types 18 and 19.
         */
        private void buildDisplayInfo4SkuCount_18(AI_OCR_Result result, String cprItemName) {
            KeyValueEntity keyValueEntity = new KeyValueEntity(cprItemName, String.format("<font color='#323232'><b>%s</b></font>", result.getString(cprItemName)));
            mResultList.add(keyValueEntity);
        }
        /**
         * Provider 3 adds no SKU rows. Providers 1 and 6 add a row titled with the product name,
         * or a not-found tip when that tip is enabled. Every other provider adds nothing here.
         */
        private void buildDisplayInfo4SkuCount_2(AI_OCR_Result result, String cprItemName) {
            if(3 == AI_OCR_Manager.getAiOcrProvider()){
                return;
            }

            if (1 == AI_OCR_Manager.getAiOcrProvider()
                    || 6 == AI_OCR_Manager.getAiOcrProvider()
                    ) {
                String str = String.format("<font color='#323232'><b>%s</b></font>", result.getString(cprItemName));

                ProductUnitEntity productUnitEntity =
                        getProductUnitEntityDao().getProductEntityByProductNumber(cprItemName);

                KeyValueEntity keyValueEntity;
                if (productUnitEntity != null){
                    keyValueEntity = new KeyValueEntity(String.format("<font color='#323232'><b>%s</b></font>", productUnitEntity.getProductName()),str);
                }
                else if(AI_OCR_Manager.isEnableAiOcrCprWithOrderAndShowNotFoundTip()) {
                    keyValueEntity = new KeyValueEntity(getString(R.string.info_can_not_find_sku, cprItemName), str);
                }else{
                    //不显示
                    keyValueEntity = null;
                }
                if(keyValueEntity != null)
                    mResultList.add(keyValueEntity);


            }
        }

        /**
         * Each scene item adds one to the scene total. It is shown under a fixed scene label, with
         * the item name as its value.
         */
        private void buildDisplayInfo4TeChen(String cprItemName) {
            if(mLastAiOcrResult != null) {
                mLastAiOcrResult.addTotalChangJingCount(1);
            }
            KeyValueEntity keyValueEntity = new KeyValueEntity(TextUtils.getString(R.string.label_scene), String.format("<font color='#323232'><b>%s</b></font>", cprItemName));
            mResultList.add(keyValueEntity);
        }

        /**
         * Runs on a background thread. Rows go into this task's own list, never the adapter's
         * list, so the UI list stays consistent until onPostExecute swaps them in.
         */
        @Override
        protected Boolean doInBackground_ProcessIt() throws Exception {
            mResultList.clear();
            // Totals are reset first, so running the same result again does not double-count
            // scenes, barcodes or PaiMian.
            if (mLastAiOcrResult != null) mLastAiOcrResult.resetTotalCount();
            for (String itemName : mResult.keySet()) {
                // The item type is read using this screen's recognition type as the default. Types
                // with no case here produce no row.
                int itemType = mResult.getResultItemOcrTypeByKey(itemName, getAiOcrArgs().getAiOcrType());
                switch (itemType) {
                    case 2:
                        buildDisplayInfo4SkuCount_2(mResult, itemName);
                        break;
                    case 6:
                    case 61:
                        buildDisplayInfo4CprItemName(mResult, itemName);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        buildDisplayInfo4NumberCprItemName(mResult, itemName);
                        break;
                    case 15:
                    case 16:
                    case 17:
                        buildDisplayInfo4SkuCount_1516(mResult, itemName);
                        break;
                    case 18:
                    case 19:
                        buildDisplayInfo4SkuCount_18(mResult, itemName);
                        break;
                    case 20:
                    case 21:
                        buildDisplayInfo4CprItemName(mResult, itemName);
                        break;
                    case 7:
                    case 14:
                        buildDisplayInfo4TeChen(itemName);
                        break;
                    default:
                        break;
                }
            }
            // PaiMian rows come from the visit state rather than from the result keys, so they are
            // added after the loop.
            doInBackground_ProcessIt_PaiMian();
            // The JMLMP regrouping runs before sorting because it rewrites every row's sequence.
            // The values "0" to "3" then sort as numbers: first header, included rows, second
            // header, other rows.
            if(BuildConfig.IS_DEV_FOR_JMLMP){
                doInBackground_ProcessIt_JMLMP();
            }

            // The sort keys are compared as text, ignoring case. For example, "-1004" comes
            // before "-800" and before "-1010". Two non-negative (configured) sequences are
            // compared as numbers, so "2" comes before "10". An entry with no sequence counts as
            // "", so it sorts ahead of every entry that has one. Ties fall back to the key, and
            // under provider 3 that key order is reversed. Provider 3 never sets a sequence, so
            // for it the key decides everything.
            Collections.sort(mResultList, (KeyValueEntity entity1, KeyValueEntity entity2)->{
                String sequence1 = TextUtils.valueOfNoNull(entity1.getValue(KEY_STR_SEQUENCE));
                String sequence2 = TextUtils.valueOfNoNull(entity2.getValue(KEY_STR_SEQUENCE));
                boolean isNumberOrder = !sequence1.isEmpty() && !sequence2.isEmpty() && !sequence1.startsWith("-") && !sequence2.startsWith("-");
                int temp1 = isNumberOrder ? Integer.compare(Utils.obj2int(sequence1), Utils.obj2int(sequence2)) : sequence1.compareToIgnoreCase(sequence2);
                if(temp1 != 0) return temp1;
                if(3 == AI_OCR_Manager.getAiOcrProvider()) return (entity1.getKey()).compareTo(entity2.getKey()) * -1;
                return (entity1.getKey()).compareTo(entity2.getKey());
            });
            // HTML tags are stripped for the log, giving plain key:value pairs separated by
            // full-width semicolons.
            final StringBuilder logText = new StringBuilder();
            final Pattern tagPattern = Pattern.compile("</?[^>]+>");
            for(KeyValueEntity entity : mResultList){
                logText.append(tagPattern.matcher(entity.getKey()).replaceAll(""));
                logText.append(':');
                logText.append(tagPattern.matcher(entity.getValue()).replaceAll(""));
                logText.append('；');
            }
            LogEx.d(TAG, "mResult.size=", mResult.size(), "mResultList=", logText);
            return true;
        }

        /**
         * Splits rows by whether their key is an item tied to the logged-in account's blocks. When
         * the main-server flag is on, both groups are shown under their own headers. When it is
         * off, only the tied rows are kept and the rest are dropped from the screen.
         */
        private void doInBackground_ProcessIt_JMLMP() {
            final List<String> had门店令CprItemNameList = doInBackground_ProcessIt_JMLMP_getHad门店令CprItemNameList();
            LogEx.i(TAG, "配置门店令的指标项数量=", had门店令CprItemNameList.size(), "界面待显示数量=", mResultList.size());
            final List<KeyValueEntity> had门店令 = new ArrayList<>();
            final List<KeyValueEntity> no门店令 = new ArrayList<>();
            for(KeyValueEntity item : mResultList){
                // Matching is on the row key, which is the display title. A key decorated with the
                // red note will not match a plain item name.
                if(had门店令CprItemNameList.contains(item.getKey())){
                    item.setValue(KEY_STR_SEQUENCE, "1");
                    had门店令.add(item);
                }else{
                    item.setValue(KEY_STR_SEQUENCE, "3");
                    no门店令.add(item);
                }
            }
            mResultList.clear();

            if(CM01_LesseeCM.getBoolOnlyFromMainServer("AiOcrResultPreviewShowAllResult")){
                if(had门店令.size() > 0) {
                    final KeyValueEntity headHad门店令 = new KeyValueEntity("<b>参与奖励规则的指标顶:</b>", null);
                    headHad门店令.setValue(KEY_STR_SEQUENCE, "0");
                    mResultList.add(headHad门店令);
                    mResultList.addAll(had门店令);
                }
                if(no门店令.size() > 0) {
                    final KeyValueEntity headNo门店令 = new KeyValueEntity("<br/><b>不参与奖励规则的指标顶:</b>", null);
                    headNo门店令.setValue(KEY_STR_SEQUENCE, "2");
                    mResultList.add(headNo门店令);
                    mResultList.addAll(no门店令);
                }
            }else {
                if(had门店令.size() > 0) {
                    mResultList.addAll(had门店令);
                }
            }

        }

        private List<String> doInBackground_ProcessIt_JMLMP_getHadScoreRuleCprItemNameList(){
            String CacheKey = "HadScoreRuleCprItemNameList." + getAiOcrArgs().getWorkTemplateID();
            if(WhenFullInitSyncThenAutoClearCache.containsKey(CacheKey)){
                return (List<String>)WhenFullInitSyncThenAutoClearCache.get(CacheKey);
            }
            return WhenFullInitSyncThenAutoClearCache.put(CacheKey, DBHelper.getStringList(DBHelper.getCursorByArgs("SELECT distinct KI.CPRItemName AS CPRItemName\n" +
                    "FROM MS50_CPRItem AS KI\n" +
                    "         INNER JOIN MS49_CPRGroup AS MS49\n" +
                    "                    ON MS49.IsDelete = 0\n" +
                    "                        AND MS49.IsEnabled = 1\n" +
                    "         INNER JOIN RS24_CPRGroup_CPRItem AS RS24\n" +
                    "                    ON RS24.IsDelete = 0\n" +
                    "                        AND RS24.CPRGroupID = MS49.TID\n" +
                    "                        AND RS24.CPRItemID = KI.TID\n" +
                    "         INNER JOIN RS27_CPRObjectGroup_CPRGroup RS27\n" +
                    "                    ON RS27.IsDelete = 0\n" +
                    "                        AND RS27.IsEnabled = 1\n" +
                    "                        AND RS27.CPRGroupID = RS24.CPRGroupID\n" +
                    "         LEFT JOIN MS144_CPRItemScore AS MS144\n" +
                    "                   ON MS144.CPRItemID = KI.TID\n" +
                    "                       AND MS144.IsDelete = 0\n" +
                    "                       AND MS144.IsEnabled = 1\n" +
                    "                       AND MS144.WorkTemplateID = ?1\n" +
                    "         LEFT JOIN RS72_CprSet_RS27 AS RS72\n" +
                    "                   on RS72.IsDelete = 0\n" +
                    "                       AND RS72.RS27ID = RS27.TID\n" +
                    "         LEFT JOIN MS167_CprSet CSET\n" +
                    "                   ON CSET.IsDelete = 0\n" +
                    "                       AND CSET.IsEnabled = 1\n" +
                    "                       AND CSET.TID = RS72.CprSetID\n" +
                    "WHERE KI.IsDelete = 0\n" +
                    "  AND KI.IsEnabled = 1\n" +
                    "  AND KI.ControlTypeKey NOT IN ('01', '04', '19')\n" +
                    "  AND MS144.ScoreRule like '%{%'\n", new String[]{getAiOcrArgs().getWorkTemplateID()})));

        }

        /**
         * Item names linked to the logged-in account through blocks and their item-value tables.
         * The list is kept in a cache that is cleared on a full initial sync, so the query runs
         * once until then.
         */
        private List<String> doInBackground_ProcessIt_JMLMP_getHad门店令CprItemNameList(){
            if(WhenFullInitSyncThenAutoClearCache.containsKey("Had门店令CprItemName")){
                return (List<String>)WhenFullInitSyncThenAutoClearCache.get("Had门店令CprItemName");
            }

            final List<String> cprItemNameList = DBHelper.getStringList(DBHelper.getCursorByArgs("select distinct d.CPRItemName\n" +
                    "from RS124_Block_Account a\n" +
                    "         inner join MS320_Block b on a.BlockID = b.TID and b.IsDelete = 0\n" +
                    "         inner join JML175_BlockPinXiang_PXItemID c on b.PinXiangID = c.PinXiangID and c.isDelete = 0\n" +
                    "         inner join JML85_PXItemValue_V2 d on c.PXItemID = d.TID and d.IsDelete = 0\n" +
                    "where a.isDelete = 0\n" +
                    "  and a.AccountID = ?1", new String[]{VSfaConfig.getLastLoginEntity().getAccountID()})
            );
            LogEx.i(TAG, "门店令指标项列表=", JsonUtils.toJson(cprItemNameList));

            return WhenFullInitSyncThenAutoClearCache.put("Had门店令CprItemName", cprItemNameList);
        }

        /**
         * Adds one row per PaiMian entry saved in the visit state. Only entries that are shown add
         * to the PaiMian total; hidden unknown items add nothing.
         */
        private void doInBackground_ProcessIt_PaiMian() {
            final Map<String, Integer> cprNameAndCountMap = getVisitState().getPaiMianCprNameAndCountMap();
            if(cprNameAndCountMap == null || cprNameAndCountMap.isEmpty()) {
                return;
            }
            for(Map.Entry<String, Integer> cprNameAndCountEntry : cprNameAndCountMap.entrySet()) {
                String cprItemName = cprNameAndCountEntry.getKey();
                int paiMian = Utils.obj2int(cprNameAndCountEntry.getValue());

                if(!getNumberCprItemNameList().contains(cprItemName)){
                    if(AI_OCR_Manager.isAiDetailEnableShowCanNotFilledCprItems()) {
                        LogEx.w(TAG, "从MS50_CPRItem里找不到一样的CPRItemName", cprItemName, paiMian);
                        cprItemName = String.format("%s<small><font color='red'>[无对应指标项将不会填充]</font></small>", cprItemName);
                    }else{
                        LogEx.w(TAG, "从MS50_CPRItem里找不到一样的CPRItemName", "应CM01配置为不需要显示", cprItemName, paiMian);
                        continue;
                    }
                }
                if(mLastAiOcrResult != null) {
                    mLastAiOcrResult.addTotalPaiMianCount(paiMian);
                }
                buildDisplayInfo4PaiMian(cprItemName, paiMian);
            }
        }

        /**
         * Looks up the control type, group sequence and option text of the enabled item with this
         * exact name. Only the first row returned is used, and null means no such item is
         * configured.
         */
        private @Nullable Map<String, String> getCprItemInfo(final String cprItemName) {
            String sql = "select distinct M.ControlTypeKey AS ControlTypeKey, RS24.Sequence AS Sequence\n" +
                    ", M.ItemData AS ItemData\n" +
                    "from RS24_CPRGroup_CPRItem AS RS24\n" +
                    "         INNER JOIN MS50_CPRItem AS M\n" +
                    "                    ON M.IsDelete = 0\n" +
                    "                        AND M.IsEnabled = 1\n" +
                    "                        AND M.CPRItemName = ?1\n" +
                    "                        AND M.TID = RS24.CPRItemID\n" +
                    "where RS24.IsDelete = 0\n" +
                    "group by CAST(RS24.Sequence AS INTEGER)\n" +
                    "limit 1;";
            List<Map<String, String>> rowList = DBHelper.getRowListByArgs(DBHelper.getCursorByArgs(sql, new String[]{cprItemName}));
            if(rowList.isEmpty()){
                return null;
            }
            return rowList.get(0);
        }
        /**
         * Filtered by the work template and the item to fill from the args, then loaded once per
         * task.
         */
        public List<String> getNumberCprItemNameList() {
            if(mNumberCprItemNameList == null){
                mNumberCprItemNameList = MS432_AIOCRItemMapEntity.DAO.getNumberCprItemNameList(getAiOcrArgs().getWorkTemplateID(), getAiOcrArgs().getNeedFillCPRItemName());
            }
            return mNumberCprItemNameList;
        }
        public ProductUnitEntity.Dao getProductUnitEntityDao() {
            if(mProductUnitEntityDao == null){
                mProductUnitEntityDao = new ProductUnitEntity.Dao();
            }
            return mProductUnitEntityDao;
        }
        private Map<String, Integer> mTotalKouWeiAndPaiMianCountMap;
        /**
         * Never returns null. A missing map in the visit state becomes an empty map, which
         * disables PaiMian collection in the choice builder.
         */
        @NonNull
        public Map<String, Integer> getTotalKouWeiAndPaiMianCountMap() {
            if(mTotalKouWeiAndPaiMianCountMap == null) {
                mTotalKouWeiAndPaiMianCountMap = getVisitState().getTotalKouWeiAndPaiMianCountMap();
            }
            if(mTotalKouWeiAndPaiMianCountMap == null){
                mTotalKouWeiAndPaiMianCountMap = new HashMap<>();
            }
            return mTotalKouWeiAndPaiMianCountMap;
        }

        /**
         * Runs on the UI thread. The finished rows replace the adapter's list only if the screen
         * is still open, and the totals are redrawn from the counters updated during the
         * background work.
         */
        @Override
        protected void onPostExecute(Boolean o) {
            super.onPostExecute(o);
            if(!isFinishing()) {
                AI_OCR_ResultPreview4AutoScoreActivity.this.mResultList.clear();
                AI_OCR_ResultPreview4AutoScoreActivity.this.mResultList.addAll(mResultList);
                if (mResultAdapter != null) mResultAdapter.refresh();
                refreshTotalInfo();
            }
            // onSuccess runs even when the screen is finishing, so callers waiting to go back are
            // always released.
            if(mOnSuccess != null) mOnSuccess.run();
        }
    }
}
