/*
 * Shows a set of photos full-screen in a swipeable pager, drawing OCR result boxes over each one.
 * Callers use the static starters, which keep only photos whose files exist, store three parallel
 * lists (absolute path, original path, UUID) in the intent, and convert the tapped index. The
 * activity copies these lists on first use, and every page change calls refreshView to load the
 * image and boxes for the selected page. In edit mode a double tap on delete removes the same
 * index from all three lists and from the page views. The deleted original paths are then returned
 * through setResult to an OnDeletedListener.
 */
package net.fentalio.vsfa.v121v.ai;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.SyncImageUploader;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

public class AI_OCR_ResultPreviewShowBigPicActivity extends VSfaBaseActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = "AI_OCR_ResultPreviewShowBigPicActivity";
    private static final String EXTRA_KEY_LST_PIC_PATH_ABSOLUTE_LIST = "picUrlAbsoluteList";
    private static final String EXTRA_KEY_LST_PIC_PATH_ORIGINAL_LIST = "picUrlOriginalList";
    private static final String EXTRA_KEY_LST_PIC_UUID_LIST = "picUUIDList";
    private static final String EXTRA_KEY_STR_VISIT_ID = "VisitId";
    private static final String EXTRA_KEY_STR_TASK_ID = "TaskId";
    private static final String EXTRA_KEY_INT_AI_OCR_TYPE = "AI_OCR_TYPE";
    private static final String EXTRA_KEY_INT_POSITION = "picPosition";
    private static final String EXTRA_KEY_BOL_IS_CAN_DELETE = "isCanDelete";
    private static final String EXTRA_KEY_LST_PIC_PATH_DELETED_ORIGINAL_LIST = "picUrlDeletedOriginalPathList";
    /**
     * Holds every original path deleted during this session, in order. The whole list is put into
     * the result intent after each deletion, not just the newest path.
     */
    private final ArrayList<String> mDeletedOriginalPathList = new ArrayList<>();
    private boolean isCanDelete;
    private int mCurrentSelectedPosition = 0;
    /**
     * One image view per photo, at the same index as the three photo lists; the pager adapter
     * serves these views rather than building new ones.
     */
    private List<View> mViews;
    private TextView mTextView;
    private TextView btnAI;
    public static final String VIEW_MODE_PAIMIAN = "PaiMian";
    public static final String VIEW_MODE_SKU_LIST = "SkuList";
    /**
     * Chooses what refreshView draws: per-photo boxes looked up by UUID (SKU list), or the PaiMian
     * image and boxes looked up by page position.
     */
    private String mCurrentViewMode = VIEW_MODE_SKU_LIST;
    private View btnFeedback;
    private List<String> mPhotoUUIDList;
    private List<String> mPhotoAbsoluteList;
    private List<String> mPhotoOriginalPathList;
    private boolean isCanShowPaiMian = false;
    /**
     * Keyed by strings like "ver_3" or "ver_-3" built from the page position; filled from the
     * visit state in initData.
     */
    private Map<String, Map<String, List<Rect>>> mPaiMianVerNAndBoxNameAndRectListMap;
    private Map<String, String> mPaiMianVerNAndFilePathMap;
    private List<Rect> mPaiMianTheSameItemLocationRectList;
    private AI_OCR_StateManager.VisitState mState;
    /**
     * Caches the OCR type read from the launch arguments; it stays null until getSelectOcrType
     * first runs.
     */
    private Integer mSelectOcrType;

    /**
     * True when the visit state already has a feedback record for the current page's original
     * path.
     */
    private boolean OneKeyFeedback_isHadFeedback() {
        String originalPath = getPhotoOriginalPathList().get(mCurrentSelectedPosition);
        return AI_OCR_DAO.OneKeyFeedback_isHadFeedback(getVisitState(),getVisitId(),originalPath);
    }

    /**
     * Shows the thanks dialog, hides the button, and saves a feedback record for the current
     * page's original path. Any exception is logged and not rethrown, so a failed save leaves the
     * activity open.
     */
    private void OneKeyFeedback_onOneKeyFeedbackClick(View v) {
        try {
            MessageUtils.showOkMessageBox(AI_OCR_ResultPreviewShowBigPicActivity.this, "", getString(R.string.info_bad_ocr_image_thanks_feeback));
            btnFeedback.setVisibility(View.GONE);
            String originalPath = getPhotoOriginalPathList().get(mCurrentSelectedPosition);
            AI_OCR_DAO.OneKeyFeedback_saveIt(getVisitState(),getVisitId(),originalPath);
        } catch (Exception ex) {
            LogEx.e(TAG, "", ex);
        }
    }

    /**
     * Lets callers pass any item type: the starters use it to pull a path and a UUID from each
     * item.
     */
    public interface OnImagePathGetListener<T>{
        String getImagePath(T obj);
        String getImageUUID(T obj);
    }

    /***
     * 打开编辑模式
     * */
    public static <T> void startWithEditMode(AvoidOnActivityResultStarter activityResultStarter, String visitId, int selectedOcrType, List<T> photoPathList, int firstVisiblePosition, OnImagePathGetListener<T> pathGetListener, OnDeletedListener deletedListener) {
        // Edit mode: deleting is allowed, no task id is passed, and the result goes to
        // deletedListener. A null intent means no photo file was found; getIntent has already
        // shown a toast, so the method just returns.
        Intent intent = AI_OCR_ResultPreviewShowBigPicActivity.getIntent(activityResultStarter.getContext(), visitId, selectedOcrType, null, photoPathList, firstVisiblePosition,
                true, pathGetListener);
        if (intent == null) {
            return;
        }
        activityResultStarter.startActivityForResult(intent, deletedListener);
    }

    /***
     * 打开只读模式
     * */
    @SuppressWarnings("SameParameterValue")
    public static <T> void startWithReadOnlyMode(AvoidOnActivityResultStarter activityResultStarter, String visitId, int selectedOcrType,@Nullable String taskId, List<T> photoPathList, int firstVisiblePosition, OnImagePathGetListener<T> pathGetListener) {
        // Read-only mode opens the activity with plain startActivity, so no result comes back and
        // the delete button stays hidden.
        Intent intent = AI_OCR_ResultPreviewShowBigPicActivity.getIntent(activityResultStarter.getContext(), visitId, selectedOcrType, taskId, photoPathList, firstVisiblePosition,
                false, pathGetListener);
        if (intent == null) {
            return;
        }
        activityResultStarter.getContext().startActivity(intent);
    }

    public static <T> Intent getIntent(Context context, String visitId,int selectedOcrType,@Nullable String taskId, List<T> photoPathList, int firstVisiblePosition,
                                       boolean isCanDelete, OnImagePathGetListener<T> pathGetListener) {
        // The three lists are filled in the same step for each kept item, so one index refers to
        // the same photo in all of them.
        ArrayList<String> photoAbsoluteList = new ArrayList<>();
        ArrayList<String> photoOriginalPathList = new ArrayList<>();
        ArrayList<String> photoUUIDList = new ArrayList<>();
        int shownPosition = 0;
        int index = 0;
        for (T obj : photoPathList) {
            // Counts items before the tapped index even when they are skipped later; only kept
            // items raise shownPosition below.
            boolean beforeTapped = index++ < firstVisiblePosition;
            String originalPath = pathGetListener.getImagePath(obj);
            if (TextUtils.isEmpty(originalPath)) {
                continue;
            }
            // Backslashes become slashes, and the path is tried as given first. If that is missing
            // or a directory, the path from VSfaConfig.getImageSDFile is tried, and the item is
            // dropped if that fails too.
            String path = originalPath.replace("\\","/");
            File sdFile = new File(TextUtils.valueOfNoNull(path));
            if (!sdFile.exists() || sdFile.isDirectory()) {
                sdFile = VSfaConfig.getImageSDFile(path);
                if (!sdFile.exists() || sdFile.isDirectory()) {
                    continue;
                }
            }
            // Example: four items, firstVisiblePosition 2, item 0 has no file. Item 0 is skipped,
            // item 1 raises shownPosition to 1, and item 2 lands at filtered index 1, which is the
            // correct start page.
            if (beforeTapped) {
                shownPosition++;
            }
            photoAbsoluteList.add(sdFile.getAbsolutePath());
            photoOriginalPathList.add(originalPath);
            photoUUIDList.add(pathGetListener.getImageUUID(obj));
        }
        if (photoAbsoluteList.isEmpty()) {
            ToastEx.show(TextUtils.getString(R.string.p1378));
            return null;
        }
        Intent intent = new Intent(context, AI_OCR_ResultPreviewShowBigPicActivity.class);
        intent.putExtra(EXTRA_KEY_STR_VISIT_ID, visitId);
        intent.putExtra(EXTRA_KEY_INT_AI_OCR_TYPE, selectedOcrType);
        intent.putExtra(EXTRA_KEY_STR_TASK_ID, taskId);
        intent.putStringArrayListExtra(EXTRA_KEY_LST_PIC_PATH_ABSOLUTE_LIST, photoAbsoluteList);
        intent.putStringArrayListExtra(EXTRA_KEY_LST_PIC_PATH_ORIGINAL_LIST, photoOriginalPathList);
        intent.putStringArrayListExtra(EXTRA_KEY_LST_PIC_UUID_LIST, photoUUIDList);
        // Clamps the start page when the tapped item and every item after it were dropped.
        // Example: three kept items and shownPosition 3 gives 2.
        intent.putExtra(EXTRA_KEY_INT_POSITION, Math.min(shownPosition, photoAbsoluteList.size() - 1));
        intent.putExtra(EXTRA_KEY_BOL_IS_CAN_DELETE, isCanDelete);
        return intent;
    }

    public static abstract class OnDeletedListener implements AvoidOnActivityResultListener {
        @Override
        public void onActivityResult(int requestCode, Intent data) {
            // Stops unless the incoming code equals RESULT_OK. A null deleted-path list is
            // replaced with an empty one, so onDeleted always gets a non-null list.
            if(requestCode != RESULT_OK) {return;}
            ArrayList<String> list = data.getStringArrayListExtra(EXTRA_KEY_LST_PIC_PATH_DELETED_ORIGINAL_LIST);
            onDeleted(list == null ? new ArrayList<String>() : list);
        }

        protected abstract void onDeleted(@NonNull List<String> deletedPhotoOriginalPathList);
    }

    @NonNull
    private List<String> getPhotoUUIDList() {
        // Copies the intent list into a new list once. Later deletions change this copy and leave
        // the intent extras as they were.
        if (mPhotoUUIDList == null) {
            mPhotoUUIDList = new ArrayList<>();
            //noinspection unchecked
            List<String> photoUUIDList = (List<String>) getIntent().getStringArrayListExtra(EXTRA_KEY_LST_PIC_UUID_LIST);
            if (photoUUIDList != null) {
                mPhotoUUIDList.addAll(photoUUIDList);
            }
        }
        return mPhotoUUIDList;
    }

    @NonNull
    private List<String> getPhotoAbsolutePathList() {
        // Same lazy copy as the UUID list; the delete handler and refreshView index into it with
        // mCurrentSelectedPosition.
        if (mPhotoAbsoluteList == null) {
            mPhotoAbsoluteList = new ArrayList<>();
            List<String> photoAbsolutePathList = getIntent().getStringArrayListExtra(EXTRA_KEY_LST_PIC_PATH_ABSOLUTE_LIST);
            if (photoAbsolutePathList != null) {
                mPhotoAbsoluteList.addAll(photoAbsolutePathList);
            }
        }
        return mPhotoAbsoluteList;
    }

    @NonNull
    private List<String> getPhotoOriginalPathList() {
        // Same lazy copy again; its entries are the raw caller paths, used for feedback records,
        // upload-queue removal and the result list.
        if (mPhotoOriginalPathList == null) {
            mPhotoOriginalPathList = new ArrayList<>();
            //noinspection unchecked
            List<String> photoOriginalPathList = (List<String>) getIntent().getStringArrayListExtra(EXTRA_KEY_LST_PIC_PATH_ORIGINAL_LIST);
            if (photoOriginalPathList != null) {
                mPhotoOriginalPathList.addAll(photoOriginalPathList);
            }
        }
        return mPhotoOriginalPathList;
    }

    @Nullable
    private Map<String, List<Rect>> getBoxNameAndRectMap(String aImageUUID) {
        return getVisitState().getBoxNameAndRectListMapByImageUUID(aImageUUID);
    }

    @Nullable
    private Map<String, List<Rect>> getBoxNameAndRectMap4PaiMian(int position) {
        // Tries "ver_<position>" first and then "ver_-<position>". Example: page 2 tries "ver_2"
        // and then "ver_-2"; if both are missing it returns null.
        Map<String, List<Rect>> resultMap = mPaiMianVerNAndBoxNameAndRectListMap.get(String.format("ver_%d", position));
        if (resultMap == null) {
            resultMap = mPaiMianVerNAndBoxNameAndRectListMap.get(String.format("ver_-%d", position));
        }
        return resultMap;
    }

    @Nullable
    private String getPhotoList4PaiMian(int position) {
        // Uses the same two-key lookup as the box map, so a page's image and its boxes come from
        // the same "ver_" entry.
        String result = mPaiMianVerNAndFilePathMap.get(String.format("ver_%d", position));
        if (result == null) {
            result = mPaiMianVerNAndFilePathMap.get(String.format("ver_-%d", position));
        }
        return result;
    }

    public String getVisitId(){
        return BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_VISIT_ID);
    }

    public int getSelectOcrType(){
        // Reads the type once from the launch arguments, using 0 when it is absent, and returns
        // the cached value after that.
        if(mSelectOcrType == null){
            mSelectOcrType = BundleHelper.getArgs(this).getInt(EXTRA_KEY_INT_AI_OCR_TYPE,0);
        }
        return mSelectOcrType;
    }

    private AI_OCR_StateManager.VisitState getVisitState(){
        // Built once and cached. A non-blank task id combines the visit id with that task id to
        // form the state key; otherwise the plain visit id is used.
        if(mState == null){
            String taskId = getIntent().getStringExtra(EXTRA_KEY_STR_TASK_ID);
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(taskId)){
                mState = AI_OCR_StateManager.newVisitStateInstance(mContext,
                        AI_OCR_ResultPreview4GroupModeActivity.getVisitIdWithTaskId(getVisitId(),taskId),
                        getSelectOcrType());
            }else {
                mState = AI_OCR_StateManager.newVisitStateInstance(mContext, getVisitId(), getSelectOcrType());
            }
        }
        return mState;
    }

    private void initData() {
        // Must run before any page is shown: it sets the delete flag, the start page, the PaiMian
        // maps and one view per photo.
        isCanDelete = getIntent().getBooleanExtra(EXTRA_KEY_BOL_IS_CAN_DELETE, false);
        mCurrentSelectedPosition = getIntent().getIntExtra(EXTRA_KEY_INT_POSITION, 0);
        mViews = new ArrayList<>();
        mPaiMianVerNAndBoxNameAndRectListMap = getVisitState().getPaiMianVerNAndBoxNameAndRectListMap();
        // PaiMian view is offered only when the map has entries and the screen is in read-only
        // mode.
        isCanShowPaiMian = mPaiMianVerNAndBoxNameAndRectListMap != null
                && mPaiMianVerNAndBoxNameAndRectListMap.size() > 0
                && !isCanDelete;
        mPaiMianVerNAndFilePathMap = getVisitState().getPaiMianVerNAndFilePathMap();
        mPaiMianTheSameItemLocationRectList = getVisitState().getTheSameItemLocationRectList();
        // Builds one view per absolute path, so mViews.size() equals the photo count when the
        // adapter is first attached.
        for (int i = 0; i < getPhotoAbsolutePathList().size(); i++) {
            AI_OCR_ImageView view = new AI_OCR_ImageView(AI_OCR_ResultPreviewShowBigPicActivity.this);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the image closes the preview.
                    finish();
                }
            });
            mViews.add(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_big_pic);
        initData();
        final ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new MyViewAdapter());
        viewPager.addOnPageChangeListener(this);
        mTextView = findViewById(R.id.txv);
        // The "n/total" counter is shown only when there is more than one page.
        mTextView.setVisibility(mViews.size() > 1 ? View.VISIBLE : View.GONE);
        View btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setVisibility(isCanDelete ? View.VISIBLE : View.GONE);
        // No click listener is set in read-only mode, so the hidden button cannot act even if it
        // is made visible.
        btnDelete.setOnClickListener(!isCanDelete ? null : new View.OnClickListener() {
            private long firstTime;
            @Override
            public void onClick(View v) {
                // Refuses to delete while the activity is closing, so a slow device cannot delete
                // again after the screen has started to finish.
                if(isFinishing()){
                    LogEx.w(TAG,"删除照片","检测到正在isFinishing=True","用户手机卡顿了,导致无法立即结束当前页面","mCurrentSelectedPosition=",mCurrentSelectedPosition);
                    ToastEx.show(TextUtils.getString(R.string.p1268));
                    return;
                }
                LogEx.w(TAG, "删除照片","mCurrentSelectedPosition=", mCurrentSelectedPosition);
                // Needs two taps within 2000 ms: the first tap stores the time and shows the
                // 1-based page number; the second deletes. Resetting firstTime to 0 means a third
                // tap starts a new pair.
                if(System.currentTimeMillis()-firstTime < 2000){
                    firstTime =0;
                    // A position outside the list is not deleted. The pager jumps back to page 0
                    // instead.
                    if(mCurrentSelectedPosition < 0 || mCurrentSelectedPosition >= getPhotoAbsolutePathList().size()){
                        LogEx.w(TAG, "删除照片位置无效无需删除","getPhotoAbsolutePathList().size()=",getPhotoAbsolutePathList().size(),
                                "mCurrentSelectedPosition=",mCurrentSelectedPosition);
                        ToastEx.show(TextUtils.getString(R.string.p1067));
                        mCurrentSelectedPosition = 0;
                        viewPager.setCurrentItem(0, true);
                        return;
                    }
                    String needDeletedPhotoOriginalPath = getPhotoOriginalPathList().get(mCurrentSelectedPosition);
                    // The path is recorded and removed from the upload queue before the file is
                    // deleted. The same index is then removed from all three lists, so they stay
                    // aligned.
                    mDeletedOriginalPathList.add(needDeletedPhotoOriginalPath);
                    SyncImageUploader.deleteUnUploadedRecord(needDeletedPhotoOriginalPath);//删除掉已在上传队列中的记录
                    FileUtils.deleteQuietly(getPhotoAbsolutePathList().get(mCurrentSelectedPosition));
                    getPhotoAbsolutePathList().remove(mCurrentSelectedPosition);
                    getPhotoOriginalPathList().remove(mCurrentSelectedPosition);
                    getPhotoUUIDList().remove(mCurrentSelectedPosition);
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra(EXTRA_KEY_LST_PIC_PATH_DELETED_ORIGINAL_LIST, mDeletedOriginalPathList);
                    // The result is replaced after every deletion, so it always carries the full
                    // deleted list, even if the user later leaves with the back button.
                    setResult(RESULT_OK, intent);
                    LogEx.w(TAG, "删除完毕","needDeletedPhotoOriginalPath=",needDeletedPhotoOriginalPath,
                            "OriginalSize=",getPhotoOriginalPathList().size(),"size=",getPhotoAbsolutePathList().size());
                    ToastEx.show(TextUtils.getString(R.string.p1116));
                    // Deleting the last photo closes the screen. The result set above has already
                    // been stored.
                    if (getPhotoAbsolutePathList().isEmpty()) {
                        finish();
                        return;
                    }
                    // The adapter is detached before the view is removed from mViews. This lets
                    // destroyItem still find each page at its old index while the old pages are
                    // torn down.
                    viewPager.setAdapter(null);
                    mViews.remove(mCurrentSelectedPosition);
                    // Keeps the same index, which now shows the next photo, or steps back when the
                    // last page was deleted. Example: deleting page 2 of 3 leaves 2 views, so the
                    // new position is 1.
                    mCurrentSelectedPosition = Math.min(mCurrentSelectedPosition, mViews.size() - 1);
                    viewPager.setAdapter(new MyViewAdapter());
                    viewPager.setCurrentItem(mCurrentSelectedPosition, true);
                    // Called directly so the counter and image refresh even if setCurrentItem
                    // reports no page change after the new adapter is set.
                    onPageSelected(mCurrentSelectedPosition);
                }else {
                    firstTime = System.currentTimeMillis();
                    ToastEx.show(TextUtils.getString(R.string.p1109) + (mCurrentSelectedPosition + 1));
                }
            }
        });

        btnAI = findViewById(R.id.btnAI);
        btnAI.setVisibility(isCanShowPaiMian ? View.VISIBLE : View.GONE);
        btnAI.setOnClickListener(!isCanShowPaiMian ? null : v -> {
            // Switches between the two view modes, changes the button label, and redraws the
            // current page in the new mode.
            if (VIEW_MODE_PAIMIAN.equals(mCurrentViewMode)) {
                btnAI.setText(TextUtils.getString(R.string.s1341));
                mCurrentViewMode = VIEW_MODE_SKU_LIST;
            } else {
                btnAI.setText(TextUtils.getString(R.string.z2208));
                mCurrentViewMode = VIEW_MODE_PAIMIAN;
            }
            refreshView();
        });
        btnFeedback = findViewById(R.id.btnFeedback);
        btnFeedback.setVisibility(AI_OCR_Manager.isEnableAiOcrOneKeyFeeback() && OneKeyFeedback_isHadFeedback()? View.VISIBLE : View.GONE);
        // The feedback click is wired only when one-key feedback is enabled. For the current page,
        // refreshView later sets whether the button is visible in SKU list mode.
        btnFeedback.setOnClickListener(AI_OCR_Manager.isEnableAiOcrOneKeyFeeback() ? this::OneKeyFeedback_onOneKeyFeedbackClick : null);
        // If the pager is already on the start page, setCurrentItem would not report a page
        // change, so onPageSelected is called directly to draw the first image.
        if (viewPager.getCurrentItem() == mCurrentSelectedPosition) {
            onPageSelected(mCurrentSelectedPosition);
        } else {
            viewPager.setCurrentItem(mCurrentSelectedPosition);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // ignore
    }

    @Override
    public void onPageSelected(int position) {
        // Every page change passes through here, keeping mCurrentSelectedPosition in step with the
        // pager before refreshView indexes the lists.
        mCurrentSelectedPosition = position;
        mTextView.setText(String.format(Locale.getDefault(), "%d/%d", position + 1, mViews.size()));
        refreshView();
    }

    private void refreshView() {
        // PaiMian mode looks up its image and boxes by page position in the PaiMian maps. SKU list
        // mode uses this page's UUID and absolute path. When an image fails to load, the error
        // drawable is shown instead.
        AI_OCR_ImageView view = (AI_OCR_ImageView) mViews.get(mCurrentSelectedPosition);
        if (VIEW_MODE_PAIMIAN.equals(mCurrentViewMode)) {
            view.setTheSameItemLocationRectList(mPaiMianTheSameItemLocationRectList);
            view.setBoxNameAndRectMap(getBoxNameAndRectMap4PaiMian(mCurrentSelectedPosition));
            if (!ImageUtils.setImageViewBitmap(view, getPhotoList4PaiMian(mCurrentSelectedPosition), Integer.MAX_VALUE)) {
                LogEx.w(this.getClass().getSimpleName(), "refreshView", "无法正常显示照片", "排面", mCurrentSelectedPosition, getPhotoList4PaiMian(mCurrentSelectedPosition));
                view.setImageResource(R.drawable.pic_error);
            }
        } else {
            // Clears the same-item rectangles left over from PaiMian mode, because the view is
            // reused between modes.
            view.setTheSameItemLocationRectList(null);
            view.setBoxNameAndRectMap(getBoxNameAndRectMap(getPhotoUUIDList().get(mCurrentSelectedPosition)));
            String photoAbsolutePath = getPhotoAbsolutePathList().get(mCurrentSelectedPosition);
            if (!ImageUtils.setImageViewBitmap(view, photoAbsolutePath, Integer.MAX_VALUE)) {
                LogEx.w(this.getClass().getSimpleName(), "refreshView", "无法正常显示照片", "pos=", mCurrentSelectedPosition, "absolutePath=", photoAbsolutePath);
                view.setImageResource(R.drawable.pic_error);
            }
            // In SKU list mode the feedback button is shown only when the feature is enabled and
            // this photo has no feedback yet. PaiMian mode leaves the button as it was.
            if(AI_OCR_Manager.isEnableAiOcrOneKeyFeeback()){
                btnFeedback.setVisibility(OneKeyFeedback_isHadFeedback() ? View.GONE : View.VISIBLE);
            }else{
                btnFeedback.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // ignore
    }

    /**
     * Serves the prebuilt views in mViews, so the page count and positions follow that list.
     * Removing a page means setting a new adapter.
     */
    private class MyViewAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            container.removeView(mViews.get(position));
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = mViews.get(position);
            // A reused view may still be attached to the pager, and adding a view that already has
            // a parent would throw.
            if (view.getParent() == null) {
                container.addView(view);
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The object returned by instantiateItem is the page view itself, so the two are
            // compared by identity.
            return view == object;
        }
    }
}
