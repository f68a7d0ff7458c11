/*
 * Runs automatic order recognition over a set of photos, lists each recognized product with its
 * count and returns the last result to the caller. start() passes four extras; when the photo
 * fragment attaches, it gets the photos saved for this visit, and onCreate at once sends them
 * through onPhotoTaked. onPhotoTaked resets all result state, bumps mRequestSeq and calls
 * requestResult, which picks a provider; the reply callback drops stale replies, records per-photo
 * errors and rebuilds the list and totals. Both back and the confirm button go through
 * onSaveClick, which only finishes with RESULT_OK once checkIsHadError finds photos, a result and
 * no errors.
 */
package net.fentalio.vsfa.v121v.ai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.BuiltInCameraStartHelper;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduOcrWithPreOcrMode;
import net.fentalio.vsfa.v121v.ai.lanz.LanzOcrWithBatchMode;
import net.fentalio.vsfa.v121v.ai.lanz.LanzOcrWithPhotomosaicMode;
import net.fentalio.vsfa.v121v.ai.lanz.LanzOcrWithPreUploadMode;
import net.fentalio.vsfa.v121v.ai.waiqin.WaiQinOcrManager;
import net.fentalio.vsfa.v121v.ai.xuanwu.XuanWuOcrManager;

public class AI_OCR_ResultPreview4AutoOrderActivity extends VSfaBaseActivity implements PhotoTakerGridViewFragment.onPhotoChangedListener{
    private static final String TAG = AI_OCR_ResultPreview4AutoOrderActivity.class.getSimpleName();
    /**
     * Backing list for mResultAdapter; cleared on every new request and rebuilt from each accepted
     * reply.
     */
    private final List<AiProductInfo> mResultList = new ArrayList<>();
    private BaseAdapterEx3<AiProductInfo> mResultAdapter;
    /**
     * Null until a reply for the current request arrives; while null, checkIsHadError blocks
     * saving.
     */
    private AI_OCR_Result mLastAiOcrResult;
    /**
     * Incremented by each onPhotoTaked call; requestResult captures its value so replies to older
     * photo sets can be told apart.
     */
    private int mRequestSeq;
    /**
     * Collects the per-photo error text of the last reply; if it is non-empty, saving is blocked.
     */
    private final StringBuilder mLastErrorInfoText = new StringBuilder();
    /**
     * Created on first use by its getter and then reused for every later request in this activity.
     */
    private LanzOcrWithPreUploadMode mLanzOcrWithPreUploadMode;
    private BaiduOcrWithPreOcrMode mBaiduOcrWithPreOcrMode;
    /**
     * Created lazily by getVisitState from the visit id and OCR type; it holds the photos and
     * response ids kept for this visit.
     */
    private AI_OCR_StateManager.VisitState mState;

    private static final String EXTRA_KEY_STR_VISIT_ID = "VisitId";
    private static final String EXTRA_KEY_STR_WORK_TEMPLATE_ID = "WorkTemplateId";
    private static final String EXTRA_KEY_STR_FKID = "FKID";
    private static final String EXTRA_KEY_STR_FKTableKey = "FKTableKey";

    /**
     * Throws RuntimeException before building the intent if the built-in camera helper reports it
     * cannot be used; the listener is handed to the starter to receive the returned result.
     */
    public static void start(AvoidOnActivityResultStarter starter1, String visitId, String workTemplateId, String FKID, String FKTableKey, final OnAiOcrFinishedListener listener) {
        if(!BuiltInCameraStartHelper.isCanUseOpenCamera()) throw new RuntimeException("当前系统版本过低,不支持使用OpenCamera相机");
        final Intent intent = new Intent(starter1.getContext(), AI_OCR_ResultPreview4AutoOrderActivity.class);
        intent.putExtra(EXTRA_KEY_STR_VISIT_ID, visitId);
        intent.putExtra(EXTRA_KEY_STR_WORK_TEMPLATE_ID, workTemplateId);
        intent.putExtra(EXTRA_KEY_STR_FKID, FKID);
        intent.putExtra(EXTRA_KEY_STR_FKTableKey, FKTableKey);
        starter1.startActivityForResult(intent, listener);
    }

    /**
     * Returns true whenever saving must not go ahead: no photos, no result yet, or errors recorded
     * by the last reply. Each case shows its own message first, and any exception is logged, shown
     * and also counted as an error.
     */
    private boolean checkIsHadError() {
        try {
            final List<PhotoPanelEntity> takedPhotoList = getPhotoTakerGridViewFragment4Ai().getTakedPhotoList();
            if(takedPhotoList.isEmpty()){
                ToastEx.showLong(TextUtils.getString(R.string.p1426));
                return true;
            }
            if(mLastAiOcrResult == null){
                ToastEx.showLong(TextUtils.getString(R.string.p1500));
                return true;
            }
            if(mLastErrorInfoText.length() > 0){
                // A timeout in the error text gets a non-cancelable dialog offering a retry; any
                // other error only gets a message box.
                if(mLastErrorInfoText.indexOf("超时") != -1){
                    new AlertDialog.Builder(mContext)
                            .setCancelable(false)
                            .setTitle(TextUtils.getString(R.string.j1038))
                            .setMessage(mLastErrorInfoText.toString())
                            .setNegativeButton(TextUtils.getString(R.string.label_delete), null)
                            .setPositiveButton(TextUtils.getString(R.string.label_again), new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    // The retry runs the full reset and request path again on the
                                    // current photos, so a reply still pending from the failed
                                    // attempt is ignored.
                                    onPhotoTaked(getPhotoTakerGridViewFragment4Ai().getTakedPhotoList());
                                }
                            })
                            .show();
                } else {
                    MessageUtils.showErrorMessageBox(getContext(), "自动识别失败", mLastErrorInfoText.toString(), false);
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            LogEx.e(TAG, "checkIsHadError", e);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1108), TextUtils.getString(R.string.h1178) + e.getMessage(), false);
            return true;
        }
    }

    /**
     * Builds a fresh args object on each call from the intent extras; the customer and item ids
     * are left null.
     */
    private AI_OCR_Args getAiOcrArgs(){
        return new AI_OCR_Args()
                .setAiOcrType(getSelectOcrType())
                .setVisitId(getVisitId())
                .setCustomerID(null)
                .setWorkTemplateID(getWorkTemplateId())
                .setCPRItemID(null)
                .setFkId(getFKID())
                .setFkTableKey(getFKTableKey())
                .setIsZhanShouMode(false);
    }

    /**
     * Constant 2, so getSelectOcrType always returns 2; every provider call and every visit-state
     * lookup uses this value.
     */
    private static final int mSelectOcrType = 2;

    /**
     * Built once from getAiOcrArgs on first call; later requests reuse the same instance.
     */
    public BaiduOcrWithPreOcrMode getBaiduOcrWithPreOcrModeInstance(){
        if(null == mBaiduOcrWithPreOcrMode){
            mBaiduOcrWithPreOcrMode = new BaiduOcrWithPreOcrMode(this, getAiOcrArgs());
        }
        return mBaiduOcrWithPreOcrMode;
    }

    /**
     * Read from the activity arguments on every call rather than cached.
     */
    public String getFKID(){
        return BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_FKID);
    }

    public String getFKTableKey(){
        return BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_FKTableKey);
    }

    public LanzOcrWithPreUploadMode getLanzOcrWithPreUploadModeInstance(){
        if(null == mLanzOcrWithPreUploadMode){
            mLanzOcrWithPreUploadMode = new LanzOcrWithPreUploadMode(this, getSelectOcrType(), getVisitId(), null, getFKID(), getFKTableKey());
        }
        return mLanzOcrWithPreUploadMode;
    }

    public int getSelectOcrType(){
        return mSelectOcrType;
    }

    /**
     * Looks up the photo fragment by id and casts it; a fragment of another type at that id would
     * throw ClassCastException.
     */
    private PhotoTakerGridViewFragment4Ai getPhotoTakerGridViewFragment4Ai() {
        return (PhotoTakerGridViewFragment4Ai) getSupportFragmentManager().findFragmentById(R.id.photo_taker);
    }

    public String getVisitId() {
        return BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_VISIT_ID);
    }

    private AI_OCR_StateManager.VisitState getVisitState() {
        if(mState == null){
            mState = AI_OCR_StateManager.newVisitStateInstance(mContext, getVisitId(), getSelectOcrType());
        }
        return mState;
    }

    public String getWorkTemplateId() {
        return BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_WORK_TEMPLATE_ID);
    }

    /**
     * The layout must be set before the title bar and list are looked up. The confirm button is
     * wrapped so that repeated taps do not trigger several saves.
     */
    private void initView() {
        setContentView(R.layout.activity_ai_ocr_result_for_order);
        initView_TitleBar();
        initView_ResultList();
        getView(R.id.txvTotalCount).setVisibility(View.VISIBLE);
        getView(R.id.btnSure).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        }));
    }

    private void initView_ResultList() {
        getListView(android.R.id.list).setEmptyView(getView(android.R.id.empty));
        // Rows render an HTML string; the shown sequence number is position + 1, so the first row
        // shows 1.
        getListView(android.R.id.list).setAdapter(mResultAdapter = new BaseAdapterEx3<AiProductInfo>(mContext, R.layout.item_view_only_text, mResultList) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull AiProductInfo item) {
                // With no matching product, a red not-found notice replaces the category name, and
                // the name and unit are left blank.
                final boolean isNotExist = item.ProductEntity == null;
                ((TextView) holder.convertView).setText(Html.fromHtml(String.format(
                        "识别序号：<font color='#787878'>%s</font><br/><br/>" +
                                "产品编号：<font color='#323232'>%s</font>(%s)<br/><br/>" +
                                "产品名称：%s<br/><br/>" +
                                "识别数量：<font color='#787878'><b>%s</b></font> %s",
                        holder.position+1,
                        item.ProductNumber,
                        isNotExist ? "<font color='red'>找不到对应的产品信息</font>" : String.format("<font color='#323232'>%s</font>", mPinLeiDAO.getBelongNameByBelongKey(item.ProductEntity.getProductBelongKey())),
                        isNotExist ? "" : String.format("<font color='#323232'><b>%s</b></font>", item.ProductEntity.getProductName()),
                        NumberUtils.getInt(item.Count),
                        isNotExist ? "" : item.ProductEntity.getUnit()
                )));
            }
        });
    }

    private void initView_TitleBar() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2197));
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof PhotoTakerGridViewFragment4Ai) {
            final PhotoTakerGridViewFragment4Ai photoTakerGridViewFragment = (PhotoTakerGridViewFragment4Ai)fragment;
            photoTakerGridViewFragment.setTakedPhotoList(restoreData_getTakedPhotoList());
            photoTakerGridViewFragment.setEnableStartPreUploadAiOcrCamera(AI_OCR_Manager.isEnableStartPreUploadAiOcrCamera4AutoOrder());
            photoTakerGridViewFragment.setAiOcrArgs(getAiOcrArgs());
            switch(AI_OCR_Manager.getAiOcrProvider()){
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                    photoTakerGridViewFragment.setOnPhotoItemClick(new Runnable1<PhotoPanelEntity>() {
                        @Override
                        public void run(PhotoPanelEntity entity) {
                            onPhotoItemClick(entity);
                        }
                    });
                    break;
                case 2:
                    photoTakerGridViewFragment.addNewOnClickMenu("查看结果图示", new Runnable1<PhotoPanelEntity>() {
                        @Override
                        public void run(PhotoPanelEntity entity) {
                            switch(AI_OCR_Manager.getAiOcrMode()){
                                // Pre-upload mode keeps one response per photo, so the response id
                                // is looked up by the clicked photo.
                                case "PRE_UPLOAD":
                                    AI_OCR_Manager.showRecognitionResultView4Lanz(mContext, getVisitState().getResponseIdByPhotoPanelEntity(entity));
                                    break;
                                case "MODE_PHOTOMOSAIC":
                                case "BATCH":
                                    // Batch and photomosaic modes send the whole set as one
                                    // request, so the response id is keyed by an image UUID taken
                                    // from the full photo list, not from the clicked photo. Other
                                    // modes do nothing.
                                    final String SingleImageUUID = AI_OCR_StateManager.getImageUUID4BatchMode(getPhotoTakerGridViewFragment4Ai().getTakedPhotoList(), null);
                                    AI_OCR_Manager.showRecognitionResultView4Lanz(mContext, getVisitState().getResponseIdByImageUUID(SingleImageUUID));
                                    break;
                            }
                        }
                    });
                    break;
            }
            photoTakerGridViewFragment.setOnPhotoTakedListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        onSaveClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();

        // Runs recognition at once on the photos restored in onAttachFragment; an empty list only
        // shows a message.
        onPhotoTaked(getPhotoTakerGridViewFragment4Ai().getTakedPhotoList());
    }

    @Override
    public void onPhotoDeleted(@NonNull List<PhotoPanelEntity> deletedPhotoUriList) {
        //清除保存的列表缓存
        if(deletedPhotoUriList.isEmpty()){
            getVisitState().setLastOcrPhotos(null);
        }
        //删除照片后需要重新识别一遍
        onPhotoTaked(deletedPhotoUriList);
    }

    /**
     * Opens the editable result view for the clicked photo. When photos are deleted there, the
     * remaining photos are found by comparing original paths, recognition is rerun on them, and
     * only then is the fragment given the shorter list.
     */
    private void onPhotoItemClick(PhotoPanelEntity photoItem4Ai) {
        final List<PhotoPanelEntity> takedPhotoList = getPhotoTakerGridViewFragment4Ai().getTakedPhotoList();
        AI_OCR_Manager.showRecognitionResultView4BaiduWithEditMode(mContext, getVisitId(),getSelectOcrType(), takedPhotoList, photoItem4Ai, new AI_OCR_ResultPreviewShowBigPicActivity.OnDeletedListener() {
            @Override
            protected void onDeleted(@NonNull final List<String> originalPhotoPathList) {
                final List<PhotoPanelEntity> remainPhotoList = new ArrayList<>();
                for(final PhotoPanelEntity photoItem4Ai : getPhotoTakerGridViewFragment4Ai().getTakedPhotoList()){
                    if(!originalPhotoPathList.contains(photoItem4Ai.getOriginalPath())) {
                        remainPhotoList.add(photoItem4Ai);
                    }
                }
                onPhotoDeleted(remainPhotoList);
                getPhotoTakerGridViewFragment4Ai().setTakedPhotoList(remainPhotoList);
            }
        });
    }

    @Override
    public void onPhotoTaked(@NonNull List<PhotoPanelEntity> takedPhotoList) {
        mResultList.clear();
        mResultAdapter.refresh();
        mLastAiOcrResult = null;
        mRequestSeq++;
        mLastErrorInfoText.delete(0, mLastErrorInfoText.length());
        AI_OCR_Manager.clearAutoOrderCachedInfo(getVisitId());
        if(takedPhotoList.isEmpty()) {
            ToastEx.showLong(TextUtils.getString(R.string.p1402));
            AI_OCR_StateManager.getIndexStateSingleInstance().deleteVisitId(getVisitId(), getSelectOcrType());
            return;
        }
        requestResult(takedPhotoList);
    }

    private void onSave() {
        // The result travels back under the extra key "AI_OCR_RESULT"; onSaveClick only calls this
        // after checkIsHadError has confirmed it is non-null.
        final Intent intent = new Intent();
        intent.putExtra("AI_OCR_RESULT", mLastAiOcrResult);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onSaveClick() {
        // Guards against a second finish when back and the button fire together.
        if(isFinishing()) return;
        if(checkIsHadError()) return;
        onSave();
    }

    private void requestResult(@NonNull final List<PhotoPanelEntity> mTakedPhotoList){
        // The sequence is captured now and compared in the callback. Example: a request sent at
        // sequence 3, followed by a photo change that bumps it to 4, is ignored when its reply
        // arrives.
        final int requestSeq = mRequestSeq;
        OnAiOcrFinishedListener listener = new OnAiOcrFinishedListener() {
            @Override
            public void onAiOcrFinished(@NonNull AI_OCR_Result result) {
                if(isFinishing()) return;
                // A reply to a request made for an earlier photo set is ignored.
                if(requestSeq != mRequestSeq) return;
                if(mResultAdapter != null) {
                    mLastAiOcrResult = result;
                    mLastErrorInfoText.delete(0, mLastErrorInfoText.length());
                    if(!mTakedPhotoList.isEmpty()){
                        // Errors are matched to photos by original path; each failing photo gets
                        // its errors joined on its own item and is numbered from 1 in the summary.
                        // Example: two errors on the second photo add its numbered header, then
                        // each error on its own indented line.
                        final int size = mTakedPhotoList.size();
                        for (int i = 0; i < size; i++) {
                            PhotoPanelEntity photo = mTakedPhotoList.get(i);
                            List<String> errors = result.getErrors(photo.getOriginalPath());
                            if (errors.isEmpty()) {
                                photo.setErrorInfo(null);
                            } else {
                                photo.setErrorInfo(android.text.TextUtils.join("\n", errors.toArray(new String[0])));
                                mLastErrorInfoText.append("第").append(i + 1).append("张照片:");
                                mLastErrorInfoText.append("\n　　");
                                mLastErrorInfoText.append(android.text.TextUtils.join("\n　　", errors.toArray(new String[0])));
                                mLastErrorInfoText.append("\n");
                            }
                        }
                        getPhotoTakerGridViewFragment4Ai().refreshPhotoList();
                        // The header asking the user to delete the listed photos is added only
                        // when at least one photo failed, so the text stays empty for a clean
                        // reply.
                        if(mLastErrorInfoText.length() > 0) {
                            LogEx.w(TAG, "自动识别失败=", mLastErrorInfoText);
                            mLastErrorInfoText.insert(0, "请删除以下照片后重新开始识别:\n\n");
                        }
                    }
                    mResultList.clear();
                    ProductUnitEntity.Dao productUnitEntityDao = new ProductUnitEntity.Dao();
                    Map<String, Integer> totalInfo = new LinkedHashMap<>();
                    // One row per product number key in the result; the count stays a string and
                    // the product is looked up by number. Totals are grouped by category name,
                    // looked up with a null key when no product is found, and keep first-seen
                    // order. Example: two products in one category with counts "3" and "5" add up
                    // to 8.
                    for(String productNumber : result.keySet()){
                        final AiProductInfo item = new AiProductInfo();
                        item.ProductNumber = productNumber;
                        item.Count = result.getString(productNumber);
                        item.ProductEntity = productUnitEntityDao.getProductEntityByProductNumber(item.ProductNumber);
                        mResultList.add(item);

                        String belongName = mPinLeiDAO.getBelongNameByBelongKey(item.ProductEntity == null ? null : item.ProductEntity.getProductBelongKey());
                        Integer count = totalInfo.get(belongName);
                        if(count == null) count = 0;
                        count += Utils.obj2int(item.Count);
                        totalInfo.put(belongName, count);
                    }
                    mResultAdapter.refresh();
                    getTextView(R.id.txvTotalCount).setText(ProductTotalInfoHelper.getTotalInfoDisplayString(totalInfo));
                }
            }
        };
        // Provider 1 uses the shared pre-OCR instance; provider 2 branches on mode; providers 5
        // and 6 get args that carry the photo list. Providers 3 and 4, and any other value, send
        // no request, so the listener is never called, the result stays null and saving stays
        // blocked.
        switch(AI_OCR_Manager.getAiOcrProvider()){
            case 1:
                getBaiduOcrWithPreOcrModeInstance().startRequestResult(mTakedPhotoList, listener);
                break;
            case 2:
                switch(AI_OCR_Manager.getAiOcrMode()){
                    case "MODE_PHOTOMOSAIC":
                        LanzOcrWithPhotomosaicMode.startRequestResult(this, getVisitId(), getWorkTemplateId(), getSelectOcrType(), null, getFKID(), getFKTableKey(), mTakedPhotoList, listener);
                        break;
                    case "BATCH":
                        LanzOcrWithBatchMode.startRequestResult(this, getVisitId(), getSelectOcrType(), null, getFKID(), getFKTableKey(), mTakedPhotoList, listener);
                        break;
                    case "PRE_UPLOAD":
                        getLanzOcrWithPreUploadModeInstance().startRequestResult(mTakedPhotoList, listener);
                        break;
                }
                break;
            case 3:
                LogEx.w(TAG, "华为AI暂不支持订单识别模式");
                break;
            case 4:
                LogEx.w(TAG, "朗镜LanzV2 暂不支持订单识别模式");
                break;
            case 5:
                XuanWuOcrManager.startRequestResult(this, listener, getAiOcrArgs().setPhotoList(mTakedPhotoList));
                break;
            case 6:
                WaiQinOcrManager.startRequestResult(this, listener, getAiOcrArgs().setPhotoList(mTakedPhotoList));
                break;
        }
    }

    @Nullable
    private List<PhotoPanelEntity> restoreData_getTakedPhotoList() {
        return getVisitState().getLastOcrPhotos();
    }

    /**
     * One row of the result list: product number, recognized count as text, and the matched
     * product, which is null when the lookup finds none.
     */
    static class AiProductInfo {
        String ProductNumber;
        String Count;
        ProductUnitEntity ProductEntity;
    }

    /**
     * Created with the object, using the application instance, so it is ready before any row is
     * drawn or any total is computed.
     */
    private final ProductPinLeiOrFenLeiEntity.Dao mPinLeiDAO = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
}
