/*
 * Shows the merged AI OCR result of a visit whose shelf photos are taken in several groups, and
 * lets the user add, reshoot or delete whole groups. Every photo carries a "taskId" value naming
 * its group, and all photos live in one list that is read back from and saved to the all-group
 * visit state. After photos are taken or a group is deleted, OcrAllGroupAsyncTask asks for each
 * group's result in turn, merges them into one total, and saves it.
 * BuildAiOcrResultDetailAsyncTask then turns that total into sorted display rows and summary
 * counts. Leaving the screen always goes through onSaveClick, which may stop on OCR errors before
 * returning the result and photo arguments.
 */
package net.fentalio.vsfa.v121v.ai;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.ai.baidu.BaiduCameraStartHelper;
import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseFragment;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.CprWidgetType;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.MaLiUtils;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduOcrWithPreOcrMode;

public class AI_OCR_ResultPreview4GroupModeActivity extends VSfaBaseActivity
{
    private static final String TAG = "AI_OCR_ResultPreview4GroupModeActivity";

    private static final String EXTRA_KEY_BOL_IS_TAKE_PHOTO_MODE = "isTakePhotoMode";
    private static final String EXTRA_KEY_STR_SELECTED_PHOTO_ORIGINAL_PATH = "selectedPhotoOriginalPath";
    /**
     * Key under which a result row stores its per-value count map as JSON; the map is left out
     * when it is empty.
     */
    private static final String KEY_MAP_DETAIL_NAME_AND_COUNT_MAP = "DetailNameAndCountMap";
    /**
     * Key under which a result row stores its per-value shelf-face count map as JSON; it is only
     * filled when the total shelf-face map has entries.
     */
    private static final String KEY_MAP_DETAIL_NAME_AND_PAIMIAN_COUNT_MAP = "DetailNameAndPaiMianCountMap";
    /**
     * Key for the raw comma-separated list of recognized values; only rows that have it open the
     * detail dialog when tapped.
     */
    private static final String KEY_STR_MALI_LIST_STR = "码力明细字符串";
    /**
     * Key for the text that the result rows are sorted by.
     */
    private static final String KEY_STR_SEQUENCE = "排序用的字符串";
    /**
     * Key for the comma-joined recognized values that are not among the item's configured options.
     */
    private static final String KEY_STR_NOT_MATCHED_CPR_ITEM_VALUE_LIST = "NotMatchedCprItemValueList";
    /**
     * State keyed by the plain visit id, shared by all groups; each group also has its own state
     * under a composite id.
     */
    private AI_OCR_StateManager.VisitState mAiOcrStateOfAllGroup;

    private AI_OCR_Args mAiOcrArgs;
    private PhotoPanelArgs mPhotoPanelArgs;
    private BroadcastReceiver mOnDeletePreTakedPhotoBroadcastReceiver;
    private BaseAdapterEx3<String> mImageListAdapter;
    /**
     * Group task ids, newest first, because new groups are inserted at index 0.
     */
    private List<String> mTaskIdList;
    /**
     * Rows bound to the result list; replaced as a whole on the UI thread when a build task
     * finishes.
     */
    private final List<KeyValueEntity> mResultList = new ArrayList<>();
    /**
     * The last merged result. The build task resets and re-adds its scene, shelf-face and barcode
     * totals, which refreshTotalInfo then shows.
     */
    private AI_OCR_Result mLastAiOcrResult;
    private BaseAdapterEx3<KeyValueEntity> mResultAdapter;
    /**
     * Filled by the OCR task with one error text per group (possibly empty) and read by the save
     * check to decide whether to warn.
     */
    private final Map<String,StringBuilder> mTaskIdAndLastErrorMap = new HashMap<>();

    /**
     * Builds the intent with the mode flag, the selected photo path and both argument objects,
     * then starts it for a result through the starter; any starter that is neither a Fragment nor
     * an Activity throws.
     */
    public static void startWithEditMode(@NonNull AvoidOnActivityResultStarter starter, @Nullable PhotoPanelArgs args, boolean isTakePhotoMode, @Nullable String selectPhotoOriginalPath, int requestCode, @NonNull AI_OCR_Args aiOcrArgs)
    {
        Intent intent = new Intent(starter.getContext(), AI_OCR_ResultPreview4GroupModeActivity.class);
        intent.putExtra(EXTRA_KEY_BOL_IS_TAKE_PHOTO_MODE, isTakePhotoMode);
        intent.putExtra(EXTRA_KEY_STR_SELECTED_PHOTO_ORIGINAL_PATH, selectPhotoOriginalPath);
        intent.putExtra("通过Intent传送参数的KEY", args);
        intent.putExtra("AI_OCR_Args", aiOcrArgs);
        if(starter instanceof Fragment){
            ((BaseFragment)starter).startActivityForResult(intent, requestCode);
        }else if(starter instanceof Activity){
            ((Activity)starter).startActivityForResult(intent, requestCode);
        }else{
            throw new RuntimeException("starter 类型异常:现在既不是 Fragment 也不是 Activity");
        }
    }

    @NonNull
    private AI_OCR_Args getAiOcrArgs()
    {
        if(mAiOcrArgs == null) { mAiOcrArgs = getIntent().getParcelableExtra("AI_OCR_Args"); }
        return mAiOcrArgs;
    }

    /**
     * Per-group states cached by task id, so each group's state object is created only once per
     * screen instance.
     */
    private final Map<String,AI_OCR_StateManager.VisitState> mTaskIdAndAiOcrStateMap = new HashMap<>();
    @NonNull
    protected AI_OCR_StateManager.VisitState getAiOcrState(String taskId)
    {
        AI_OCR_StateManager.VisitState result = mTaskIdAndAiOcrStateMap.get(taskId);
        if(result == null){
            mTaskIdAndAiOcrStateMap.put(taskId, result = AI_OCR_StateManager.newVisitStateInstance(mContext, getVisitIdWithTaskId(getVisitId(), taskId), getAiOcrType()));
        }
        return result;
    }

    /**
     * Joins visit and task id with a bar, for example visit "V1" and task "123" give "V1|123",
     * which keeps per-group state apart from the all-group state.
     */
    public static String getVisitIdWithTaskId(String visitId, String taskId){
        return visitId + "|" + taskId;
    }

    @NonNull
    protected AI_OCR_StateManager.VisitState getAiOcrStateOfAllGroup()
    {
        if(null == mAiOcrStateOfAllGroup){
            mAiOcrStateOfAllGroup = AI_OCR_StateManager.newVisitStateInstance(mContext, getVisitId(), getAiOcrType());
        }
        return mAiOcrStateOfAllGroup;
    }
    private int getAiOcrType()
    {
        return getAiOcrArgs().getAiOcrType();
    }


    @NonNull
    protected List<PhotoPanelEntity> getPhotoListOfAllGroup()
    {
        if(getPhotoPanelArgs().PhotoList == null){
            getPhotoPanelArgs().PhotoList = getAiOcrStateOfAllGroup().getLastOcrPhotos();
        }
        if(getPhotoPanelArgs().PhotoList == null){
            getPhotoPanelArgs().PhotoList = new ArrayList<>();
        }
        return getPhotoPanelArgs().PhotoList;
    }

    @NonNull
    protected List<PhotoPanelEntity> getPhotoListUnmodifiableOfGroup(String taskId)
    {
        List<PhotoPanelEntity> resultList = new ArrayList<>();
        for(PhotoPanelEntity item : getPhotoListOfAllGroup()){
            if(taskId.equals(item.getValueNoNull("taskId"))){
                resultList.add(item);
            }
        }
        return Collections.unmodifiableList(resultList);
    }

    @NonNull
    protected PhotoPanelArgs getPhotoPanelArgs()
    {
        if (mPhotoPanelArgs == null) { mPhotoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(getIntent()); }
        if (mPhotoPanelArgs == null) { mPhotoPanelArgs = new PhotoPanelArgs(); }
        return mPhotoPanelArgs;
    }

    @NonNull
    public List<String> getTaskIdList()
    {
        if(mTaskIdList == null){
            mTaskIdList = getAiOcrStateOfAllGroup().getBaiduCameraPhotomosaicGroupModeTaskIdList(getAiOcrType());
        }
        if(mTaskIdList == null){
            mTaskIdList = new ArrayList<>();
        }
        return mTaskIdList;
    }

    private String getTaskIdOfCurrentGroup()
    {
        return String.valueOf(getAiOcrStateOfAllGroup().getBaiduCameraPhotomosaicTaskId(getAiOcrType()));
    }

    private String getVisitId(){
        return getAiOcrArgs().getVisitId();
    }

    private void initView()
    {
        setContentView(R.layout.activity_ai_ocr_result_group_mode);

        initView_TitleBar();

        initView_ImageList();
        initView_ResultList();

        getView(R.id.btnAdd).setVisibility(View.VISIBLE);
        // Adding a group creates a task id and opens the camera for it.
        getView(R.id.btnAdd).setOnClickListener(new OnNoRepeatClickListener(v -> startAddNewGroup()));

        getTextView(R.id.btnBack).setVisibility(View.VISIBLE);
        // The back button is labelled OK and routes through onBackPressed, so it follows the same
        // save rules as the system back key.
        getTextView(R.id.btnBack).setText(android.R.string.ok);
        getTextView(R.id.btnBack).setOnClickListener(new OnNoRepeatClickListener(v -> onBackPressed()));
        refreshTotalInfo();
    }

    private void initView_ImageList()
    {
        getListView(R.id.listView).setAdapter(mImageListAdapter = new BaseAdapterEx3<String>(AI_OCR_ResultPreview4GroupModeActivity.this, R.layout.activity_ai_ocr_result_group_item, getTaskIdList())
        {
            private OnNoRepeatClickListener.OnClickListener mImageClickAction;

            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull String taskId)
            {
                // The row's task id is stored on the holder, and each clickable view stores the
                // holder, so the single shared click listener can find which group was tapped.
                holder.setTag(taskId);
                // Rows are numbered from the bottom. With three groups, position 0 (the newest)
                // shows 3 and the oldest shows 1, the same numbering the OCR error texts use.
                holder.getTextView(R.id.txvIndex).setText(String.valueOf(getCount() - holder.position));
                holder.getView(R.id.imgPhoto01).setTag(holder);
                holder.getView(R.id.imgPhoto02).setTag(holder);
                holder.getView(R.id.imgPhoto03).setTag(holder);
                holder.getView(R.id.btnMore).setTag(holder);

                holder.getView(R.id.imgPhoto01).setOnClickListener(getImageClickAction());
                holder.getView(R.id.imgPhoto02).setOnClickListener(getImageClickAction());
                holder.getView(R.id.imgPhoto03).setOnClickListener(getImageClickAction());
                holder.getView(R.id.btnMore).setOnClickListener(getImageClickAction());

                // The four views map to photo indexes 0 to 3; each is hidden when the group has no
                // photo at that index.
                showImage(taskId, holder.getView(R.id.imgPhoto01));
                showImage(taskId, holder.getView(R.id.imgPhoto02));
                showImage(taskId, holder.getView(R.id.imgPhoto03));
                showImage(taskId, holder.getView(R.id.btnMore));

                // These listeners capture the row's task id directly instead of reading it from
                // the holder.
                holder.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
                {
                    @Override
                    protected void onClickEx(View v)
                    {
                        AI_OCR_ResultPreview4GroupModeActivity.this.startTakePhoto(taskId);
                    }
                });
                holder.getView(R.id.btnDelete).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
                {
                    @Override
                    protected void onClickEx(View v)
                    {
                        AI_OCR_ResultPreview4GroupModeActivity.this.startDeleteGroup(taskId);
                    }
                });
            }

            @Nullable
            private PhotoPanelEntity getImageByIndex(String taskId, int imageIndex)
            {
                List<PhotoPanelEntity> photoPanelEntityList = getPhotoListUnmodifiableOfGroup(taskId);
                if(imageIndex >= photoPanelEntityList.size()){
                    return null;
                }
                return photoPanelEntityList.get(imageIndex);
            }

            private OnNoRepeatClickListener.OnClickListener getImageClickAction()
            {
                if(null == mImageClickAction){
                    mImageClickAction = new OnNoRepeatClickListener.OnClickListener()
                    {
                        @Override
                        protected void onClickEx(View v)
                        {
                            // The view's tag is the ViewHolder set in convertView, and the
                            // holder's tag is the task id.
                            String taskId = (String) ((ViewHolder)v.getTag()).getTag();
                            switch (v.getId())
                            {
                                case R.id.imgPhoto01:
                                case R.id.imgPhoto02:
                                case R.id.imgPhoto03:
                                case R.id.btnMore:
                                    // Opens the read-only recognition view for the whole group,
                                    // with the tapped photo selected; the photo is null if the
                                    // index has no photo.
                                    showSelectedPhotoBigPreview(taskId, getPhotoListUnmodifiableOfGroup(taskId), getImageByIndex(taskId, getImageIndexFromViewId(v.getId())));
                                    break;
                                default:
                                    throw new RuntimeException();
                            }
                        }
                    };
                }
                return mImageClickAction;
            }

            private int getImageIndexFromViewId(int viewId)
            {
                switch (viewId)
                {
                    case R.id.imgPhoto01:
                        return 0;
                    case R.id.imgPhoto02:
                        return 1;
                    case R.id.imgPhoto03:
                        return 2;
                    case R.id.btnMore:
                        return 3;
                    default:
                        throw new RuntimeException();
                }
            }

            private void showImage(String taskId, View image)
            {
                PhotoPanelEntity photoPanelEntity = getImageByIndex(taskId, getImageIndexFromViewId(image.getId()));
                image.setVisibility(photoPanelEntity == null ? View.INVISIBLE : View.VISIBLE);
                if (photoPanelEntity != null && image instanceof ImageView && image.getId() != R.id.btnMore){
                    ImageUtils.setImageViewBitmap((ImageView)image, photoPanelEntity.getOriginalPath());
                }
            }
        });
    }

    private void initView_ResultList()
    {
        getListView(android.R.id.list).setEmptyView(getView(android.R.id.empty));
        getListView(android.R.id.list).setAdapter(mResultAdapter = new BaseAdapterEx3<KeyValueEntity>(mContext, R.layout.activity_ai_ocr_result_list_item, mResultList)
        {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull KeyValueEntity item)
            {
                // Keys and values hold small HTML snippets such as coloured or bold counts, so
                // both are rendered through Html.fromHtml.
                holder.getTextView(android.R.id.title).setText(Html.fromHtml(item.getKey()));
                holder.getTextView(android.R.id.summary).setText(Html.fromHtml(item.getValue()));
            }
        });
        getListView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<KeyValueEntity>()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, KeyValueEntity selectedItem)
            {
                // Only rows built from a configured choice item carry the raw value list; other
                // rows ignore taps.
                String mali = selectedItem.getValue(KEY_STR_MALI_LIST_STR);
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mali))return;

                StringBuilder sb = new StringBuilder();
                String notMatchedListString = selectedItem.getValue(KEY_STR_NOT_MATCHED_CPR_ITEM_VALUE_LIST);
                // When some values are not configured options, the dialog lists them first under a
                // heading and then gives the full recognized list.
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(notMatchedListString)){

                    String[] notMatchedArray = TextUtils.fastSplit(',', notMatchedListString);
                    sb.append("以下值未配置为指标项可选的值:");
                    sb.append('\n');
                    for(String notMatchedItem : notMatchedArray){
                        sb.append('\t');
                        sb.append(notMatchedItem);
                        sb.append('\n');
                    }
                    sb.append("\n识别到的全部列表:\n");
                }
                // Each recognized value goes on its own tab-indented line; a raw list "A,B" gives
                // two lines.
                String[] maliArray = TextUtils.fastSplit(',', mali);
                for(String item: maliArray){
                    sb.append('\t');
                    sb.append(item);
                    sb.append('\n');
                }
                MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1127), sb);
            }
        });
    }

    private void initView_TitleBar()
    {
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2197));
    }

    private boolean isTakePhotoMode()
    {
        return BundleHelper.getArgs(this).getBoolean(EXTRA_KEY_BOL_IS_TAKE_PHOTO_MODE, false);
    }

    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data)
    {
        if(isTakePhotoMode()){
            if(data == null || data.getExtras() == null || data.getExtras().size() <= 0){
                onBackPressed();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        onSaveClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The view must exist before restoreView, because the build task refreshes the adapter and
        // totals when it finishes.
        initView();
        // Runs after the stored result has been rebuilt into rows: with no groups a first group is
        // created, in take-photo mode the newest group's camera opens, otherwise the photo named
        // in the extras is previewed.
        restoreView(()->{
            if(getTaskIdList().isEmpty()){
                startAddNewGroup();
            }else if(isTakePhotoMode()){
                startTakeLastGroupPhoto();
            }else{
                showSelectedPhotoBigPreview();
            }
        });
    }

    private void onDeleteGroup(String taskId)
    {
        LogEx.w(TAG, "用户确认删除这一组货架照!", "任务ID=",taskId);
        getTaskIdList().remove(taskId);
        getAiOcrStateOfAllGroup().setBaiduCameraPhotomosaicGroupModeTaskIdList(getAiOcrType(), getTaskIdList());
        // The current group id is cleared so that later lookups do not point at the removed group.
        getAiOcrStateOfAllGroup().setBaiduCameraPhotomosaicTaskId(getAiOcrType(), null);

        // An iterator is used so that matching photos can be removed from the shared list while
        // walking it.
        Iterator<PhotoPanelEntity> iterator = getPhotoListOfAllGroup().iterator();
        while (iterator.hasNext()){
            if(taskId.equals(iterator.next().getValueNoNull("taskId"))){
                iterator.remove();
            }
        }
        getAiOcrStateOfAllGroup().setLastOcrPhotos(getPhotoListOfAllGroup());

        if(mImageListAdapter != null){
            mImageListAdapter.refresh();
        }

        // Cached auto-score info is cleared under the group's composite visit id, the same key its
        // per-group state uses.
        AI_OCR_Manager.clearAutoScoreCachedInfo(AI_OCR_ResultPreview4GroupModeActivity.getVisitIdWithTaskId(getVisitId(), taskId), getAiOcrType());
        // Re-running OCR rebuilds the merged total without the removed group; when no groups
        // remain, that task resets the stored result instead.
        tryOcrAllGroup();
    }

    private void onDeleteLastPhoto()
    {
        List<PhotoPanelEntity> allPhotoList = getPhotoListOfAllGroup();
        String currentTaskId = getTaskIdOfCurrentGroup();
        List<PhotoPanelEntity> currentPhotoList = getPhotoListUnmodifiableOfGroup(currentTaskId);
        int currentSize = currentPhotoList.size();
        int lastIndex = currentSize - 1;
        // An empty group gives lastIndex -1; the request is logged and ignored.
        if(lastIndex < 0){
            LogEx.w(TAG, "BaiDuAiOcr.DeletePreTakedPhoto", "allPhotoList.size=", allPhotoList.size(), "currentTaskId=",currentTaskId, "CurrentSize=", currentSize, "lastIndex=", lastIndex,  "< 0导致删除异常,已忽略");
            return;
        }
        PhotoPanelEntity item = currentPhotoList.get(lastIndex);
        if (item == null){
            LogEx.w(TAG, "BaiDuAiOcr.DeletePreTakedPhoto", "allPhotoList.size=", allPhotoList.size(), "currentTaskId=",currentTaskId, "CurrentSize=", currentSize, "lastIndex=", lastIndex, ">= 0但是无法获取对应的Entity,删除失败,已忽略");
            return;
        }
        // The item comes from the filtered copy but is the same object held in the shared list, so
        // removing it from the shared list works.
        if(allPhotoList.remove(item)){
            LogEx.d(TAG, "BaiDuAiOcr.DeletePreTakedPhoto", "allPhotoList.size=", allPhotoList.size(), "currentTaskId=",currentTaskId, "CurrentSize=", currentSize, "lastIndex=", lastIndex, "fileName=", item.getOriginalFileNameWithoutExtension(), "删除结果=成功");
            getAiOcrStateOfAllGroup().setLastOcrPhotos(allPhotoList);
        }else{
            LogEx.w(TAG, "BaiDuAiOcr.DeletePreTakedPhoto", "allPhotoList.size=", allPhotoList.size(), "currentTaskId=",currentTaskId, "CurrentSize=", currentSize, "lastIndex=", lastIndex, "fileName=", item.getOriginalFileNameWithoutExtension(), "删除结果=【居然失败？！】");
        }
    }

    @Override
    protected void onDestroy()
    {
        // The receiver is only created once the camera has been opened, so it is unregistered only
        // when it exists.
        if(mOnDeletePreTakedPhotoBroadcastReceiver!=null){
            LocalBroadcastUtils.unregisterReceiver(mOnDeletePreTakedPhotoBroadcastReceiver);
        }
        super.onDestroy();
    }

    private void onSave()
    {
        Intent result = new Intent();
        result.putExtra("AI_OCR_RESULT", mLastAiOcrResult);
        // Uses the same extra key that startWithEditMode reads its photo arguments from.
        result.putExtra("通过Intent传送参数的KEY", getPhotoPanelArgs());
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private void onSaveClick()
    {
        // Guards against a second save once finish() has already been called.
        if(isFinishing()){ return; }
        // Take-photo mode skips the error check and saves straight away.
        if(!isTakePhotoMode() && onSave_CheckIsHadError()){ return; }
        onSave();
    }

    private boolean onSave_CheckIsHadError()
    {
        try {
            StringBuilder lastMessage = new StringBuilder();
            // Joins the error texts of all groups; groups without errors hold empty builders and
            // add nothing.
            for(StringBuilder item : mTaskIdAndLastErrorMap.values()){
                if(item != null && item.length() > 0){
                    lastMessage.append(item);
                }
            }
            if(lastMessage.length() > 0){
                // The title changes when the joined text contains the timeout keyword from the
                // string resources.
                int titleResId = lastMessage.indexOf(getString(R.string.keyword_timeout)) != -1 ? R.string.j1038 : R.string.j1036;
                // The dialog cannot be cancelled: the negative button saves anyway, the neutral
                // button only closes the dialog, and the positive button runs OCR again over all
                // groups.
                new AlertDialog.Builder(mContext).setCancelable(false).setTitle(TextUtils.getString(titleResId)).setMessage(lastMessage.toString())
                        .setNegativeButton(TextUtils.getString(R.string.b1020), new OnNoRepeatDialogClickListener(){
                            @Override
                            public void onClickEx(DialogInterface dialog, int which)
                            {
                                onSave();
                            }
                        }).setNeutralButton(R.string.label_delete, null)
                        .setPositiveButton(TextUtils.getString(R.string.label_again), new OnNoRepeatDialogClickListener()
                        {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which)
                            {
                                tryOcrAllGroup();
                            }
                        }).show();
                // True stops onSaveClick; saving then happens only through the dialog's negative
                // button.
                return true;
            }
        }catch (Exception ex){
            // If building the dialog throws, an error box is shown and the save is still stopped.
            LogEx.e(TAG, "checkIsHadError", ex);
            MessageUtils.showErrorMessageBox(AI_OCR_ResultPreview4GroupModeActivity.this, TextUtils.getString(R.string.h1108), TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
            return true;
        }
        return false;
    }

    private void refreshTotalInfo()
    {
        int totalChangJingCount = 0;
        int totalPaiMianCount = 0;
        int totalMaLiCount = 0;
        if(mLastAiOcrResult != null){
            totalChangJingCount = mLastAiOcrResult.getTotalChangJingCount();
            totalPaiMianCount = mLastAiOcrResult.getTotalPaiMianCount();
            totalMaLiCount = mLastAiOcrResult.getTotalMaLiCount();
        }
        getTextView(R.id.txvInfo1).setText(Html.fromHtml(String.format("条码:<font color='#323232'><b>%s</b></font>", totalMaLiCount)));
        // The scene text is cleared, rather than hidden, when the count is zero.
        getTextView(R.id.txvInfo2).setText(totalChangJingCount > 0 ? Html.fromHtml(String.format("场景:<font color='#323232'><b>%s</b></font>", totalChangJingCount)) : null);
        // The shelf-face text is hidden when its count is zero.
        getTextView(R.id.txvInfo3).setVisibility(totalPaiMianCount > 0 ? View.VISIBLE : View.GONE);
        getTextView(R.id.txvInfo3).setText(Html.fromHtml(String.format("排面:<font color='#323232'><b>%s</b></font>", totalPaiMianCount)));
        // For the OCR types listed here the whole summary layout is hidden whatever the counts
        // are.
        if(getAiOcrType() == 15 || getAiOcrType() == 16 || getAiOcrType() == 17 || getAiOcrType() == 18 || getAiOcrType() == 19 || getAiOcrType() == 2){
            getView(R.id.linearLayoutTongJi).setVisibility(View.GONE);
        }
    }

    private void restoreView(Runnable callback)
    {
        mLastAiOcrResult = getAiOcrStateOfAllGroup().getLastTotalAiOcrResult();
        new BuildAiOcrResultDetailAsyncTask(mContext, callback).execute();
    }

    private void showSelectedPhotoBigPreview(String taskId, List<PhotoPanelEntity> photoList, PhotoPanelEntity selectedPhoto)
    {
        AI_OCR_Manager.showRecognitionResultView4BaiduWithReadOnlyMode(mContext, getVisitId(), getAiOcrType(), taskId, photoList, selectedPhoto);
    }

    private void showSelectedPhotoBigPreview()
    {
        String selectedPhotoOriginalPath = BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_SELECTED_PHOTO_ORIGINAL_PATH);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(selectedPhotoOriginalPath))return;
        for(PhotoPanelEntity item: getPhotoListOfAllGroup()){
            if(item.getOriginalPath().equals(selectedPhotoOriginalPath)){
                String taskId = item.getValueNoNull("taskId");
                showSelectedPhotoBigPreview(taskId, getPhotoListUnmodifiableOfGroup(taskId), item);
                return;
            }
        }
    }

    private void startAddNewGroup()
    {
        new ParallelAsyncTask4CpuWithDialog(mContext, TextUtils.getString(R.string.h1313))
        {
            @Override
            protected Boolean doInBackground_ProcessIt()
            {
                String newTaskId = String.valueOf(BaiduCameraStartHelper.createNewTaskId());
                LogEx.w(TAG, "用户新增了一组货架照!", "新任务ID=", newTaskId);
                // The new group goes to the head of the list and the list is saved before the
                // camera opens.
                // The insert, the save, the list refresh and the camera start are handed to
                // publishProgress instead of running in this background method.
                publishProgress(()->{
                    getTaskIdList().add(0, newTaskId);
                    getAiOcrStateOfAllGroup().setBaiduCameraPhotomosaicGroupModeTaskIdList(getAiOcrType(), getTaskIdList());
                    if(mImageListAdapter != null){
                        mImageListAdapter.refresh();
                    }
                    AI_OCR_ResultPreview4GroupModeActivity.this.startTakePhoto(newTaskId);
                });
                return null;
            }
        }.execute();
    }

    private void startDeleteGroup(String taskId)
    {
        MessageUtils.showQuestionMessageBox(mContext
                ,TextUtils.getString(R.string.h1006)
                            + "不支持任意删除某张照片！" + "\n"
                            + "\n" + "1.只能 整组删除再重拍"
                            + "\n" + "\n" + "2.或者 点击本组照片进入拍摄模式后点击右上角“撤销”图标删除最后一张照片"
                ,"不删了", null, "删除这一组", new OnNoRepeatDialogClickListener(){
                    @Override
                    public void onClickEx(DialogInterface dialog, int which)
                    {
                        onDeleteGroup(taskId);
                    }
                });
    }

    private void startTakeLastGroupPhoto()
    {
        startTakePhoto(getTaskIdList().get(0));
    }

    private void startTakePhoto(String taskId)
    {
        // The current group must be saved before the camera opens, because the result callback and
        // the undo receiver both read it back from state.
        getAiOcrStateOfAllGroup().setBaiduCameraPhotomosaicTaskId(getAiOcrType(), Long.valueOf(taskId));
        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();

        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize4AI(getAiOcrType());
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity4AI(getAiOcrType());
        // The limit applies per group: with an overall maximum of 10 and 3 photos already in the
        // group, up to 7 more can be taken.
        photoPanelArgs.MaxPhotoTakeCount = getPhotoPanelArgs().MaxPhotoTakeCount - getPhotoListUnmodifiableOfGroup(taskId).size();
        photoPanelArgs.StartMode = 1;
        // The camera starts with no photos, so only new shots come back.
        photoPanelArgs.PhotoList = null;
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        photoPanelArgs.mIsNeedAddWaterMark = getPhotoPanelArgs().mIsNeedAddWaterMark;
        // Watermark details are copied only when watermarks are switched on in this screen's
        // arguments.
        if(photoPanelArgs.mIsNeedAddWaterMark)photoPanelArgs.getWaterMarkInfo().putAll(getPhotoPanelArgs().getWaterMarkInfo());
        // The group id goes to the camera as a long, so taskId must hold a number.
        photoPanelArgs.getOtherArgs().putLong("taskId", Long.parseLong(taskId));
        // Registered once and kept until onDestroy, so later camera sessions reuse it.
        if(mOnDeletePreTakedPhotoBroadcastReceiver==null){
            LocalBroadcastUtils.registerReceiver(mOnDeletePreTakedPhotoBroadcastReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    onDeleteLastPhoto();
                }
            }, new IntentFilter("ACTION_ON_DELETE_PRE_TAKED_PHOTO"));
        }
        PhotoPanelActivity.openPhotoPanel4Ai(AI_OCR_ResultPreview4GroupModeActivity.this
                , getAiOcrType()
                , photoPanelArgs, new AvoidOnActivityResultListener()
        {
            @Override
            public void onActivityResult(int resultCode, Intent data)
            {
                // A cancelled camera leaves the photo list and the result unchanged.
                if(resultCode != Activity.RESULT_OK)return;
                PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(data);
                // The group is read from state, the value stored before the camera opened.
                String currentTaskId = getTaskIdOfCurrentGroup();
                if(args.PhotoList!=null && args.PhotoList.size()>0){
                    for(PhotoPanelEntity item :args.PhotoList){
                        // The taskId tag is what ties each photo to its group in
                        // getPhotoListUnmodifiableOfGroup.
                        item.setValue("taskId", currentTaskId);
                        getPhotoListOfAllGroup().add(item);
                    }
                }
                // The shared list is saved even when no photos came back.
                getAiOcrStateOfAllGroup().setLastOcrPhotos(getPhotoListOfAllGroup());
                if(mImageListAdapter != null){
                    mImageListAdapter.refresh();
                }
                // Every change to the photos starts a new OCR run over all groups.
                tryOcrAllGroup();
            }
        });
    }

    private void tryOcrAllGroup()
    {
        new OcrAllGroupAsyncTask(this).execute();
    }


    class BuildAiOcrResultDetailAsyncTask extends ParallelAsyncTask4CpuWithDialog
    {
        /**
         * Loaded from the database on first use during the build.
         */
        private List<String> mNumberCprItemNameList;
        /**
         * Run after the rows are shown, or null for none.
         */
        @Nullable
        private final Runnable mOnFinished;
        private ProductUnitEntity.Dao mProductUnitEntityDao;
        /**
         * Loaded from the all-group state on first use; an empty map when none is stored.
         */
        private Map<String, Integer> mTotalKouWeiAndPaiMianCountMap;
        // Rows are built here and copied into the displayed list on the UI thread.
        private final List<KeyValueEntity> mResultList = new ArrayList<>();

        public BuildAiOcrResultDetailAsyncTask(Context context, @Nullable Runnable onFinished)
        {
            super(context, TextUtils.getString(R.string.info_refresh_ocr_total_info));
            mOnFinished = onFinished;
        }

        private void buildDisplayInfo4CprItemName(AI_OCR_Result aiOcrResult, String cprItemName)
        {
            // A missing value becomes an empty string, so the split and the count that follow
            // still work.
            String cprItemValueText = TextUtils.valueOfNoNull(aiOcrResult.getString(cprItemName));
            Map<String, String> cprItemInfo = getCprItemInfo(cprItemName);
            if (cprItemInfo == null) {
                if(AI_OCR_Manager.isAiDetailEnableShowCanNotFilledCprItems())
                {
                    LogEx.w(TAG, "从MS50_CPRItem里找不到一样的CPRItemName", "将会显示[无对应指标项将不会填充]", cprItemName, cprItemValueText);
                    KeyValueEntity item = new KeyValueEntity(cprItemName, null);
                    item.setKey(String.format("%s<small><font color='red'>[无对应指标项将不会填充]</font></small>", cprItemName));
                    item.setValue(String.format("<font color='#787878'>%s</font>", cprItemValueText));
                    mResultList.add(item);
                }else{
                    LogEx.w(TAG, "从MS50_CPRItem里找不到一样的CPRItemName", "应CM01配置为不需要显示[无对应指标项将不会填充]", cprItemName, cprItemValueText);
                }
            } else {
                List<String> notMatchedCprItemValueList = new ArrayList<>();
                Map<String, Integer> detailNameAndCountMap = new HashMap<>();
                Map<String, Integer> detailNameAndPaiMianCountMap  = new HashMap<>();
                KeyValueEntity item = new KeyValueEntity(cprItemName, null);
                // The raw recognized values and the configured sequence are kept on the row for
                // the tap dialog and for sorting.
                item.setValue(KEY_STR_MALI_LIST_STR, cprItemValueText);
                item.setValue(KEY_STR_SEQUENCE, cprItemInfo.get("Sequence"));
                // Fills the not-matched list and both count maps as a side effect, before they are
                // stored on the row below.
                item.setValue(buildDisplayInfo4CprItemName_getDisplayValue(aiOcrResult, cprItemInfo, cprItemName, cprItemValueText, notMatchedCprItemValueList, detailNameAndCountMap, detailNameAndPaiMianCountMap));
                // Empty lists and maps are stored as null, so rows without them carry nothing for
                // those keys.
                item.setValue(KEY_STR_NOT_MATCHED_CPR_ITEM_VALUE_LIST, notMatchedCprItemValueList.isEmpty() ? null : android.text.TextUtils.join(",", notMatchedCprItemValueList));
                item.setValue(KEY_MAP_DETAIL_NAME_AND_COUNT_MAP, detailNameAndCountMap.isEmpty() ? null : JsonUtils.toJson(detailNameAndCountMap));
                item.setValue(KEY_MAP_DETAIL_NAME_AND_PAIMIAN_COUNT_MAP, detailNameAndPaiMianCountMap.isEmpty() ? null : JsonUtils.toJson(detailNameAndPaiMianCountMap));
                mResultList.add(item);
            }
        }

        private String buildDisplayInfo4CprItemName_getDisplayValue(AI_OCR_Result aiOcrResult, Map<String, String> cprItemInfo, String cprItemName, String cprItemValueText, List<String> notMatchedCprItemValueList, Map<String, Integer> detailNameAndCountMap, Map<String, Integer> detailPaiMianNameAndCountMap)
        {
            // The stored control type is used as an ordinal index into CprWidgetType, so its
            // values must match the enum order.
            CprWidgetType cprItemWidgetType = CprWidgetType.values()[Utils.obj2int(cprItemInfo.get("ControlTypeKey"))];
            switch (cprItemWidgetType)
            {
                case CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI:
                case CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI:
                case CONTROL_TYPE_2_SINGLE_CHOICE_LIST:
                case CONTROL_TYPE_3_MULTI_CHOICE_LIST:
                case CONTROL_TYPE_5_SINGLE_CHOICE_DROP_DOWN_LIST:
                case CONTROL_TYPE_11_MULTI_CHOICE_DROP_DOWN_LIST:
                case CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST:
                case CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST:
                    // The configured options are the item's ItemData text split on CRLF or LF line
                    // breaks.
                    List<String> analyzedCprItemValueList = Arrays.asList(TextUtils.valueOfNoNull(cprItemInfo.get("ItemData")).split("\r\n|\n"));
                    // A modifiable copy is made so that blank entries can be removed while
                    // iterating.
                    List<String> cprItemValueList = new ArrayList<>(Arrays.asList(TextUtils.fastSplit(',', cprItemValueText)));

                    Iterator<String> iterator = cprItemValueList.iterator();
                    while (iterator.hasNext()){
                        String itemName = iterator.next();
                        // Blank entries, such as the empty middle of "A,,B", are removed and not
                        // counted.
                        if(TextUtils.isEmptyOrOnlyWhiteSpace(itemName)){
                            iterator.remove();
                            continue;
                        }

                        if(!analyzedCprItemValueList.contains(itemName)){
                            notMatchedCprItemValueList.add(itemName);
                        }
                        // Each value's count is read from a result field named by item name and
                        // value; a missing or non-numeric field adds 0.
                        String countFieldName = MaLiUtils.getMaLiString(cprItemName, itemName);
                        int detailCount = Utils.obj2int(aiOcrResult.getString(countFieldName));
                        // Repeated values add up. For "A,A" with a count field of 2, A ends at 4,
                        // because each occurrence adds the same field's count.
                        detailNameAndCountMap.put(itemName, Utils.obj2int(detailNameAndCountMap.get(itemName)) + detailCount);

                        // Shelf-face counts per value are only collected when a total shelf-face
                        // map exists.
                        if(getTotalKouWeiAndPaiMianCountMap().size() > 0) {
                            detailPaiMianNameAndCountMap.put(itemName, Utils.obj2int(getTotalKouWeiAndPaiMianCountMap().get(countFieldName)) + Utils.obj2int(detailPaiMianNameAndCountMap.get(itemName)));
                        }
                    }

                    String hint = "";

                    // A red note goes in front of the count when any value is not configured.
                    if(notMatchedCprItemValueList.size() > 0){
                        hint = "<small><font color='red'>[部分值无配置将不会填充]</font></small>";
                    }

                    switch (cprItemWidgetType)
                    {
                        case CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI:
                        case CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI:
                            // The barcode count is the number of non-blank values, repeats
                            // included, and it also adds to the screen's total barcode count.
                            int itemMaLiCount = cprItemValueList.size();
                            if(mLastAiOcrResult!=null){ mLastAiOcrResult.addTotalMaLiCount(itemMaLiCount); }
                            return String.format("%s<font color='%s'><b>%s</b></font>条码", hint, "#323232", itemMaLiCount);
                        default:
                            // Other choice widgets show how many kinds of value were recognized.
                            return String.format("%s<font color='%s'><b>%s</b></font>种", hint, "#323232", cprItemValueList.size());
                    }
                default:
                    // Widgets that are not choice lists show the raw recognized text.
                    return String.format("<font color='#323232'><b>%s</b></font>", cprItemValueText);
            }
        }

        @SuppressLint("WrongConstant")
        private void buildDisplayInfo4NumberCprItemName(AI_OCR_Result aiOcrResult, String numberCprItemName)
        {
            String value = TextUtils.valueOfNoNull(aiOcrResult.getString(numberCprItemName));
            if (!getNumberCprItemNameList().contains(numberCprItemName)) {
                if(AI_OCR_Manager.isAiDetailEnableShowCanNotFilledCprItems())
                {
                    LogEx.w(TAG, "从MS50_CPRItem里找不到一样的CPRItemName", numberCprItemName, value);
                    numberCprItemName = String.format("%s<small><font color='red'>[无对应指标项将不会填充]</font></small>", numberCprItemName);
                }else{
                    LogEx.w(TAG, "从MS50_CPRItem里找不到一样的CPRItemName", "应CM01配置为不需要显示", numberCprItemName, value);
                    return;
                }
            }
            KeyValueEntity item = new KeyValueEntity(numberCprItemName, String.format("<font color='#323232'><b>%s</b></font>", value));
            // The sort text is the item's OCR type times -100, with 0 used when no type is found;
            // a type of 10 gives "-1000", and a missing type gives "0".
            item.setValue(KEY_STR_SEQUENCE, String.valueOf(aiOcrResult.getResultItemOcrTypeByKey(numberCprItemName, 0) * -100));
            mResultList.add(item);
        }

        private void buildDisplayInfo4PaiMian(String name, int count)
        {
            KeyValueEntity item = new KeyValueEntity(name, null);
            item.setValue(String.format("<font color='#323232'><b>%s</b></font>", count));
            item.setValue(KEY_STR_SEQUENCE, String.valueOf(-999 - count));
            mResultList.add(item);
        }

        private void buildDisplayInfo4SkuCount(AI_OCR_Result aiOcrResult, String skuNumber)
        {
            if(AI_OCR_Manager.getAiOcrProvider() == 1
                    && getAiOcrType() == 2){
                String countText =  String.format("<font color='#323232'><b>%s</b></font>", aiOcrResult.getString(skuNumber));
                ProductUnitEntity item = getProductUnitEntityDao().getProductEntityByProductNumber(skuNumber);
                KeyValueEntity keyValue = item == null ? new KeyValueEntity(AI_OCR_ResultPreview4GroupModeActivity.this.getString(R.string.info_can_not_find_sku, skuNumber), countText)
                        : new KeyValueEntity(String.format("<font color='#323232'><b>%s</b></font>", item.getProductName()), countText);
                mResultList.add(keyValue);
            }
        }

        private void buildDisplayInfo4SkuCount_1516(AI_OCR_Result aiOcrResult, String skuNumber)
        {
            if(AI_OCR_Manager.getAiOcrProvider() == 1){
                ProductUnitEntity item = getProductUnitEntityDao().getProductEntityByProductNumber(skuNumber);
                KeyValueEntity keyValue;
                if(item == null){
                    String productName = MS432_AIOCRItemMapEntity.DAO.getProductNameByProductNumber(skuNumber);
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(productName)){
                        String reason = ProductEntity.ProductEntityDao.getProductStatusByProductNumber(skuNumber);
                        // The setting, read with a default of true, decides whether product
                        // numbers that cannot be resolved appear at all.
                        boolean isShowProductNumberIsInvalid = CM01_LesseeCM.getBoolOnlyFromMainServer("AiOcrResultPreviewShowNoProductNumberError", true);
                        LogEx.w(TAG, "找不到此编码无对应的有效的产品信息=", skuNumber, "数据库详情=", reason, "CM01是否显示找不到的错误信息=", isShowProductNumberIsInvalid);
                        if(!isShowProductNumberIsInvalid){ return; }

                        // The product status text from the database is preferred as the label,
                        // with a generated red message when it is empty.
                        reason = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(reason) ? reason
                                : String.format("<font color='red'>找不到产品编码%s的信息</font>", skuNumber);
                        keyValue = new KeyValueEntity(reason, String.format("<font color='#323232'><b>%s</b></font>", aiOcrResult.getString(skuNumber)));
                    }else {
                        keyValue = new KeyValueEntity(productName, String.format("<font color='#323232'><b>%s</b></font>", aiOcrResult.getString(skuNumber)));
                    }
                }else{
                    keyValue = new KeyValueEntity(item.getProductName(), String.format("<font color='#323232'><b>%s</b></font>", aiOcrResult.getString(skuNumber)));
                }
                mResultList.add(keyValue);
            }
        }

        private void buildDisplayInfo4SkuCount_18(AI_OCR_Result aiOcrResult, String skuNumber)
        {
            KeyValueEntity keyValue = new KeyValueEntity(skuNumber, String.format("<font color='#323232'><b>%s</b></font>", aiOcrResult.getString(skuNumber)));
            mResultList.add(keyValue);
        }

        private void buildDisplayInfo4TeChen(String teChen)
        {
            if(mLastAiOcrResult!=null){
                mLastAiOcrResult.addTotalChangJingCount(1);
            }
            mResultList.add(new KeyValueEntity(TextUtils.getString(R.string.label_scene), String.format("<font color='#323232'><b>%s</b></font>", teChen)));
        }

        @Override
        protected Boolean doInBackground_ProcessIt() throws Exception
        {
            mResultList.clear();
            if(mLastAiOcrResult != null){
                // The totals are reset here because the row builders below add to them again;
                // without this a rebuild would count twice.
                mLastAiOcrResult.resetTotalCount();
                Set<String> keys = mLastAiOcrResult.keySet();
                for(String key : keys){
                    // Each key's OCR type picks the row builder.
                    switch (mLastAiOcrResult.getResultItemOcrTypeByKey(key, getAiOcrType())){
                        case 2:
                            buildDisplayInfo4SkuCount(mLastAiOcrResult, key);
                            break;
                        case 6:
                            buildDisplayInfo4CprItemName(mLastAiOcrResult, key);
                            break;
                        case 7:
                        case 14:
                            buildDisplayInfo4TeChen(key); break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            buildDisplayInfo4NumberCprItemName(mLastAiOcrResult, key); break;
                        case 15:
                        case 16:
                        case 17:
                            buildDisplayInfo4SkuCount_1516(mLastAiOcrResult, key); break;
                        case 18:
                        case 19:
                            buildDisplayInfo4SkuCount_18(mLastAiOcrResult, key);
                            break;
                    }
                }
            }
            // Shelf-face rows come from the all-group state map, not from result keys, so they are
            // added even when there is no result.
            doInBackground_ProcessIt_PaiMian();

            Collections.sort(mResultList, (item1, item2)->{
                // Rows are ordered by KEY_STR_SEQUENCE compared as text, ignoring case. Rows without
                // a sequence compare as "" and come first. The '-' sign sorts before digits, so
                // negative sequences (number and shelf-face rows) come before positive ones. Among
                // negatives the text decides: "-1002" sorts before "-800". Two non-negative
                // (configured) sequences are compared as numbers, so "2" sorts before "10".
                // Equal sequences fall back to comparing the row keys.
                String sequence1 = TextUtils.valueOfNoNull(item1.getValue(KEY_STR_SEQUENCE));
                String sequence2 = TextUtils.valueOfNoNull(item2.getValue(KEY_STR_SEQUENCE));
                boolean isNumberOrder = !sequence1.isEmpty() && !sequence2.isEmpty() && !sequence1.startsWith("-") && !sequence2.startsWith("-");
                int compareToResult = isNumberOrder ? Integer.compare(Utils.obj2int(sequence1), Utils.obj2int(sequence2)) : sequence1.compareToIgnoreCase(sequence2);
                if(compareToResult!=0)return compareToResult;
                return item1.getKey().compareTo(item2.getKey());
            });
            return Boolean.TRUE;
        }

        private void doInBackground_ProcessIt_PaiMian()
        {
            Map<String, Integer> paiMianCprNameAndCountMap = getAiOcrStateOfAllGroup().getPaiMianCprNameAndCountMap();
            if(paiMianCprNameAndCountMap == null || paiMianCprNameAndCountMap.isEmpty())return;
            for (Map.Entry<String, Integer> item : paiMianCprNameAndCountMap.entrySet())
            {
                String cprName = item.getKey();
                int count = Utils.obj2int(item.getValue());
                if (!getNumberCprItemNameList().contains(cprName)) {
                    if(AI_OCR_Manager.isAiDetailEnableShowCanNotFilledCprItems())
                    {
                        LogEx.w(TAG, "从MS50_CPRItem里找不到一样的CPRItemName", cprName, count);
                        cprName = String.format("%s<small><font color='red'>[无对应指标项将不会填充]</font></small>", cprName);
                    }else{
                        LogEx.w(TAG, "从MS50_CPRItem里找不到一样的CPRItemName", "应CM01配置为不需要显示", cprName, count);
                        continue;
                    }
                }
                if(mLastAiOcrResult != null){
                    mLastAiOcrResult.addTotalPaiMianCount(count);
                }
                buildDisplayInfo4PaiMian(cprName, count);
            }
        }

        @Nullable
        private Map<String, String> getCprItemInfo(String CprName)
        {
            // Grouping by the numeric sequence plus limit 1 keeps one row even when the item is
            // linked under several sequences.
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
            List<Map<String, String>> tempList = DBHelper.getRowListByArgs(DBHelper.getCursorByArgs(sql, new String[]{CprName}));
            if(tempList.isEmpty()){
                return null;
            }
            return tempList.get(0);
        }

        public List<String> getNumberCprItemNameList()
        {
            if(mNumberCprItemNameList == null){
                mNumberCprItemNameList = MS432_AIOCRItemMapEntity.DAO.getNumberCprItemNameList(getAiOcrArgs().getWorkTemplateID(), getAiOcrArgs().getNeedFillCPRItemName());
            }
            return mNumberCprItemNameList;
        }

        public ProductUnitEntity.Dao getProductUnitEntityDao()
        {
            if(mProductUnitEntityDao==null) mProductUnitEntityDao = new ProductUnitEntity.Dao();
            return mProductUnitEntityDao;
        }

        @NonNull
        public Map<String,Integer> getTotalKouWeiAndPaiMianCountMap()
        {
            if(mTotalKouWeiAndPaiMianCountMap==null) mTotalKouWeiAndPaiMianCountMap = getAiOcrStateOfAllGroup().getTotalKouWeiAndPaiMianCountMap();
            if(mTotalKouWeiAndPaiMianCountMap==null) mTotalKouWeiAndPaiMianCountMap = new HashMap<>();
            return mTotalKouWeiAndPaiMianCountMap;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            if(isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())){
                return;
            }
            super.onPostExecute(aBoolean);
            // The screen's list is refilled in place, because the result adapter was built on that
            // same list object.
            AI_OCR_ResultPreview4GroupModeActivity.this.mResultList.clear();
            AI_OCR_ResultPreview4GroupModeActivity.this.mResultList.addAll(mResultList);
            if(mResultAdapter!=null){
                mResultAdapter.refresh();
            }
            refreshTotalInfo();
            // The callback runs after the rows and totals are shown.
            if(mOnFinished!=null) mOnFinished.run();
        }
    }

    class OcrAllGroupAsyncTask extends ParallelAsyncTask4CpuWithDialog
    {
        /**
         * Shadows the activity's tag, so this task's logs carry its own class name.
         */
        private final String TAG = OcrAllGroupAsyncTask.class.getSimpleName();

        public OcrAllGroupAsyncTask(AI_OCR_ResultPreview4GroupModeActivity activity)
        {
            super(activity, TextUtils.getString(R.string.info_refresh_ocr_total_info));
        }

        @Override
        protected Boolean doInBackground_ProcessIt() throws Exception
        {
            // Errors are collected again from scratch, so those from a deleted group do not stay
            // behind.
            mTaskIdAndLastErrorMap.clear();
            // The displayed rows are cleared on the UI thread, because that list is bound to the
            // adapter.
            publishProgress(()->{
                mResultList.clear();
                if(mResultAdapter != null){
                    mResultAdapter.refresh();
                }
            });
            // With no groups left, an empty result and no shelf-face counts are stored, the cached
            // score and the visit's index entry are removed, and a toast is shown.
            if(getTaskIdList().isEmpty()){
                mLastAiOcrResult = new AI_OCR_Result(getAiOcrType());
                getAiOcrStateOfAllGroup().setPaiMianCprNameAndCountMapAndNoCommit(null);
                getAiOcrStateOfAllGroup().setLastTotalAiOcrResult(mLastAiOcrResult);
                AI_OCR_Manager.clearAutoScoreCachedInfo(getVisitId(), getAiOcrType());
                AI_OCR_StateManager.getIndexStateSingleInstance().deleteVisitId(getVisitId(), getAiOcrType());
                ToastEx.showLong(TextUtils.getString(R.string.p1402));
                return Boolean.FALSE;
            }
            {
                // Registers the visit in the shared index for this OCR type before any group is
                // processed.
                AI_OCR_StateManager.getIndexStateSingleInstance().addVisitId(getVisitId(), getAiOcrType());
            }

            // A fresh total replaces the last result; the image id is built from the photos of all
            // groups.
            AI_OCR_Result totalResult = mLastAiOcrResult = new AI_OCR_Result(getAiOcrType());
            totalResult.setImageUUID(AI_OCR_StateManager.getImageUUID4BatchMode(getPhotoListOfAllGroup(), null));

            Map<String, Integer> totalPaiMianCprNameAndCountMap = new HashMap<>();
            StringBuilder responseIdBuilder = new StringBuilder();
            // Groups run in list order, newest first, one at a time, because requestResultSync
            // blocks until each result arrives.
            for (String taskId : getTaskIdList()){
                LogEx.d(TAG, "taskId=", taskId, "ThreadId=", Thread.currentThread().getId(), "开始执行");
                AI_OCR_Result aiOcrResult = requestResultSync(taskId);
                // A group with no result is skipped and adds no errors, response id or counts.
                if(aiOcrResult == null)continue;
                // The group's errors, photo by photo, are what the save check shows. For example,
                // errors on the second photo of group 1 add "第1组第2张照片:" and one indented line
                // per error.
                StringBuilder lastError = new StringBuilder();
                List<PhotoPanelEntity> groupPhotoList = getPhotoListUnmodifiableOfGroup(taskId);
                for (int i = 0; i < groupPhotoList.size(); i++){
                    List<String> errors = aiOcrResult.getErrors(groupPhotoList.get(i).getOriginalPath());
                    if(errors.isEmpty())continue;
                    lastError.append("第").append(getTaskIdList().size() - getTaskIdList().indexOf(taskId)).append("组第").append(i + 1).append("张照片:");
                    lastError.append("\n　　").append(android.text.TextUtils.join("\n　　", errors)).append("\n");
                }
                // Stored even when empty, so every processed group has an entry.
                mTaskIdAndLastErrorMap.put(taskId, lastError);

                // Each id is preceded by a comma; for ids "a" and "b" this builds ",a,b", and the
                // first comma is removed after the loop to give "a,b".
                responseIdBuilder.append(',');
                responseIdBuilder.append(aiOcrResult.getResponseId());

                // Errors of all groups are copied into the total before the group's values are
                // merged in.
                totalResult.getErrors().putAll(aiOcrResult.getErrors());
                AI_OCR_Result.mergeResult2total(getAiOcrType(), totalResult, aiOcrResult);

                // The group's shelf-face counts are read from its own state and added to the
                // running total.
                processMergedPaiMianResult(taskId, totalPaiMianCprNameAndCountMap);
            }
            LogEx.w(TAG, "processMergedPaiMianResult", "totalPaiMianCprNameAndCountMap=", totalPaiMianCprNameAndCountMap);
            // The merged shelf-face map is stored before the total result is saved; the build task
            // reads it back from this state.
            getAiOcrStateOfAllGroup().setPaiMianCprNameAndCountMapAndNoCommit(totalPaiMianCprNameAndCountMap);

            if(responseIdBuilder.length() > 0){
                responseIdBuilder.deleteCharAt(0);
            }

            totalResult.setResponseId(responseIdBuilder.toString());
            if(totalResult.getErrors().size() > 0){
                LogEx.w(TAG, "总的识别结果", "错误详情=",totalResult.getErrorsLogInfo());
            }
            getAiOcrStateOfAllGroup().setLastTotalAiOcrResult(totalResult);

            LogEx.d(TAG, "需要将多组合并到一个结果=", totalResult);

            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
            if(isTakePhotoMode()){
                onBackPressed();
            }else {
                new BuildAiOcrResultDetailAsyncTask(mContext, null).execute();
            }
        }

        private void processMergedPaiMianResult(String taskId, Map<String, Integer> totalPaiMianCprNameAndCountMap)
        {
            Map<String, Integer> paiMianCprNameAndCountMap = getAiOcrState(taskId).getPaiMianCprNameAndCountMap();
            if(paiMianCprNameAndCountMap == null || paiMianCprNameAndCountMap.size() <= 0){
                return;
            }
            for (Map.Entry<String, Integer> entry : paiMianCprNameAndCountMap.entrySet())
            {
                int totalPaiMianCount = Utils.obj2int(totalPaiMianCprNameAndCountMap.get(entry.getKey()));
                int currentPaiMianCount = Utils.obj2int(entry.getValue());
                totalPaiMianCprNameAndCountMap.put(entry.getKey(), totalPaiMianCount + currentPaiMianCount);
            }
        }

        private AI_OCR_Result requestResultSync(String taskId) throws InterruptedException
        {
            // The lock on the task id object is held from before the request is posted until
            // wait() releases it, so the notifyAll on the UI thread cannot run before this thread
            // is waiting.
            synchronized (taskId)
            {
                // The group's own state is marked with its task id before its request is made.
                getAiOcrState(taskId).setBaiduCameraPhotomosaicTaskId(getAiOcrType(), Long.valueOf(taskId));
                // A copy of the arguments is made through JSON, so giving it the group's composite
                // visit id does not change the screen's shared arguments.
                AI_OCR_Args aiOcrArgs = JsonUtils.fromJson(JsonUtils.toJson(getAiOcrArgs()), AI_OCR_Args.class);
                aiOcrArgs.setVisitId(getVisitIdWithTaskId(getVisitId(), taskId));
                final Message resultMsg = Message.obtain();
                // The request task is created and started on the UI thread through
                // publishProgress, with this group's photos as its input.
                publishProgress(
                        () -> new BaiduOcrWithPreOcrMode.RequestResultAsyncTask(mContext, getAiOcrState(taskId), aiOcrArgs, null)
                        {
                            @Override
                            protected void onPostExecute(AI_OCR_Result result)
                            {
                                super.onPostExecute(result);
                                // The result is put in the Message before waking the waiting
                                // thread, which reads it as soon as it can take the lock again.
                                resultMsg.obj = result;
                                LogEx.d(OcrAllGroupAsyncTask.this.TAG, "taskId=", taskId, "ThreadId=", Thread.currentThread().getId(), "执行线程运行完毕,通知挂起的线程可以继续了", "result=", result);
                                // Taking the same lock waits until the background thread is inside
                                // wait() and has released it.
                                synchronized (taskId)
                                {
                                    taskId.notifyAll();
                                }
                            }

                            @Override
                            protected void onPreExecute()
                            {
                                //不调用父类实现
                            }
                        }.execute(getPhotoListUnmodifiableOfGroup(taskId).toArray(new PhotoPanelEntity[0])));
                LogEx.d(TAG, "taskId=", taskId, "ThreadId=", Thread.currentThread().getId(), "等待执行线程运行");
                // Blocks until onPostExecute above calls notifyAll; an interrupt ends the whole
                // task with an exception.
                taskId.wait();
                return resultMsg.obj == null ? null : ((AI_OCR_Result) resultMsg.obj);
            }
        }
    }
}
