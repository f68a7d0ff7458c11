/*
 * Shows a grid of photo entries backed by one list, letting the user add photos up to a maximum,
 * view them full size and delete them through a tap menu. Every constructor runs initView_PicList,
 * which attaches a PhotoPanelAdapter over mTakedPhotoList, installs the tap handler and registers
 * an observer that shows or hides the add button by comparing the list size with getMaxTakeCount.
 * Callers fill the list through setTakedPhotoList and hook taps, deletions and capture through the
 * callback fields. An AvoidOnActivityResultStarter must be set before performTakePhoto opens the
 * camera panel.
 */
package net.fentalio.vsfa.v003v.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.Callable3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.Runnable1NoNull;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.widget.NoScrollGridView;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class PhotoTakerNoScrollGridView extends NoScrollGridView {
    /**
     * Single list instance shared with every adapter this view builds; setTakedPhotoList copies
     * into it instead of replacing it, so the adapter and getTakedPhotoList see the same contents.
     */
    @NonNull
    protected final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<PhotoPanelEntity>();
    protected PhotoPanelAdapter mAdapterPicList;
    protected PhotoPanelAdapter.OnPhotoItemConvertViewListener mOnPhotoItemConvertViewListener;
    /**
     * Tap hook called with the live list, the tapped entry and its position; returning
     * Boolean.TRUE consumes the tap and skips the built-in viewer or menu, while any other result,
     * including null, lets them run.
     */
    protected Callable3<List<PhotoPanelEntity>, PhotoPanelEntity, Integer,Boolean> mOnPhotoItemClick;
    /**
     * Extra tap-menu entries keyed by their label; LinkedHashMap keeps insertion order, so they
     * appear in the order added and before the built-in entries.
     */
    protected LinkedHashMap<String, Runnable1<PhotoPanelEntity>> mOnClickNewMenuList;
    protected Runnable1NoNull<List<PhotoPanelEntity>> mOnPhotoDeletedListener;
    /**
     * Asked first by performTakePhoto; a TRUE result means the caller handled capture, and the
     * camera panel is not opened.
     */
    protected Callable<Boolean> mOnNeedTakePhotoListener;
    /**
     * Receives the prepared PhotoPanelArgs just before the camera panel opens, so it can inspect
     * or adjust them.
     */
    protected Runnable1NoNull<PhotoPanelArgs> mOnPhotoTakeListener;

    protected boolean mReadOnlyMode = false;
    /**
     * -1 means no size was set; setOnPhotoItemConvertViewListener passes the value to a new
     * adapter only when it differs from -1.
     */
    protected float mImageSizeOfDp = -1;
    protected int mNumColumns = -1;
    private int mMaxTakeCount = VSfaConfig.getImageMaxTakeCount();

    protected PhotoPanelArgs mWaterMarkArgs;
    /**
     * Created in initView_PicList and kept so it can be registered again on the adapter built by
     * setOnPhotoItemConvertViewListener.
     */
    private DataSetObserver mMaxCountObserver;


    @RequiresApi(api = 21)
    public PhotoTakerNoScrollGridView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView_PicList();
    }

    public PhotoTakerNoScrollGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView_PicList();
    }

    public PhotoTakerNoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView_PicList();
    }

    public PhotoTakerNoScrollGridView(Context context) {
        super(context);
        initView_PicList();
    }

    //region Get/Set
    public void addNewOnClickMenu(String menuText,Runnable1<PhotoPanelEntity> menuClickAction){
        if(mOnClickNewMenuList == null){
            mOnClickNewMenuList = new LinkedHashMap<>();
        }
        // A label already present keeps its first action; a later call with the same text is
        // ignored.
        if(!mOnClickNewMenuList.containsKey(menuText)){
            mOnClickNewMenuList.put(menuText, menuClickAction);
        }
    }

    protected AvoidOnActivityResultStarter mAvoidOnActivityResultStarter;
    public AvoidOnActivityResultStarter getAvoidOnActivityResultStarter() {
        return mAvoidOnActivityResultStarter;
    }
    public void setAvoidOnActivityResultStarter(AvoidOnActivityResultStarter avoidOnActivityResultStarter) {
        mAvoidOnActivityResultStarter = avoidOnActivityResultStarter;
    }

    public float getImageSizeOfDp() {
        return mImageSizeOfDp;
    }
    public void setImageSizeOfDp(float imageSizeOfDp) {
        mImageSizeOfDp = imageSizeOfDp;
        if(mAdapterPicList != null){
            mAdapterPicList.setImageSizeOfDp(imageSizeOfDp);
        }
    }

    public int getMaxTakeCount() {
        return mMaxTakeCount;
    }
    public void setMaxTakeCount(int maxTakeCount) {
        mMaxTakeCount = maxTakeCount;
    }

    public Callable3<List<PhotoPanelEntity>, PhotoPanelEntity, Integer,Boolean> getOnPhotoItemClick() {
        return mOnPhotoItemClick;
    }
    public void setOnPhotoItemClick(Callable3<List<PhotoPanelEntity>, PhotoPanelEntity, Integer,Boolean> onPhotoItemClick) {
        mOnPhotoItemClick = onPhotoItemClick;
    }

    public PhotoPanelAdapter.OnPhotoItemConvertViewListener getOnPhotoItemConvertViewListener() {
        return mOnPhotoItemConvertViewListener;
    }
    public void setOnPhotoItemConvertViewListener(PhotoPanelAdapter.OnPhotoItemConvertViewListener onPhotoItemConvertViewListener) {
        mOnPhotoItemConvertViewListener = onPhotoItemConvertViewListener;
        // Replaces the adapter built in initView_PicList with one that also takes the convert-view
        // listener; its editable flag is read from isReadOnlyMode at this moment, so calling
        // setReadOnlyMode first or afterwards gives different adapters.
        setAdapter(mAdapterPicList = new PhotoPanelAdapter(getContext(), mTakedPhotoList, !isReadOnlyMode(),mOnPhotoItemConvertViewListener));
        if(mImageSizeOfDp != -1){
            mAdapterPicList.setImageSizeOfDp(mImageSizeOfDp);
        }
        // The max-count observer moves to the new adapter and fires once, so the add button
        // matches the current list size at once; for example, a limit of 3 with 3 photos hides it.
        if(mMaxCountObserver != null){
            mAdapterPicList.registerDataSetObserver(mMaxCountObserver);
            mMaxCountObserver.onChanged();
        }
    }

    @NonNull
    public List<PhotoPanelEntity> getTakedPhotoList() {
        return mTakedPhotoList;
    }
    public void setTakedPhotoList(@Nullable List<PhotoPanelEntity> picList) {
        // Contents are copied into the existing list rather than keeping the reference, so later
        // changes to picList don't reach the grid; null or an empty list leaves the grid empty.
        mTakedPhotoList.clear();
        if (picList != null) {
            if (picList.size() > 0) {
                mTakedPhotoList.addAll(picList);
            }
        }
        refreshPhotoList();
    }

    @Nullable
    public PhotoPanelArgs getWaterMarkArgs() {
        return mWaterMarkArgs;
    }

    public void setWaterMarkArgs(PhotoPanelArgs waterMarkArgs) {
        mWaterMarkArgs = waterMarkArgs;
    }
    //endregion
    protected void initView_PicList(){
        // Runs from every constructor after the field initializers, so mReadOnlyMode is still
        // false here and this first adapter is built in editable mode.
        setAdapter(mAdapterPicList = new PhotoPanelAdapter(getContext(), mTakedPhotoList, !isReadOnlyMode()));
        setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id, final PhotoPanelEntity item) {
                if(getContext() == null){
                    return;
                }
                // Read-only taps only view: a tap that the hook does not consume opens the
                // full-size viewer over the whole list, starting at the tapped position.
                if(isReadOnlyMode()){
                    if(mOnPhotoItemClick != null) {
                        // 确定事件消费者
                        if(Boolean.TRUE.equals(mOnPhotoItemClick.call(mTakedPhotoList, item, position))) {
                            return;
                        }
                    }
                    ShowBigPicActivity.showImage(getContext(), mTakedPhotoList, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                        @Override
                        public String getImagePath(PhotoPanelEntity item) {
                            return item.getOriginalPath();
                        }
                    });
                }else {
                    // An entry with a blank original path is treated as the add slot and starts
                    // capture instead of showing the menu.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())) {
                        performTakePhoto();
                    } else {
                        if (mOnPhotoItemClick != null) {
                            // 确定事件消费者
                            if(Boolean.TRUE.equals(mOnPhotoItemClick.call(mTakedPhotoList, item, position))) {
                                return;
                            }
                        }

                        // The menu is rebuilt on each tap: custom entries are copied first and the
                        // two built-in actions are put last; if a custom label equals a built-in
                        // one, LinkedHashMap keeps the custom entry's position but the built-in
                        // action replaces it.
                        final LinkedHashMap<String, Runnable1<PhotoPanelEntity>> finalMenuList = new LinkedHashMap<>();
                        if(mOnClickNewMenuList != null){
                            finalMenuList.putAll(mOnClickNewMenuList);
                        }
                        {
                            finalMenuList.put("查看大图", new Runnable1<PhotoPanelEntity>() {
                                @Override
                                public void run(PhotoPanelEntity arg) {
                                    ShowBigPicActivity.showImage(getContext(), mTakedPhotoList, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                        @Override
                                        public String getImagePath(PhotoPanelEntity item) {
                                            return item.getOriginalPath();
                                        }
                                    });
                                }
                            });
                            finalMenuList.put("删除", new Runnable1<PhotoPanelEntity>() {
                                @Override
                                public void run(PhotoPanelEntity arg) {
                                    // Removes by equality, redraws, then hands the live, already
                                    // shortened list to the deletion listener.
                                    mTakedPhotoList.remove(item);
                                    refreshPhotoList();
                                    if(mOnPhotoDeletedListener != null){
                                        mOnPhotoDeletedListener.run(mTakedPhotoList);
                                    }
                                }
                            });
                        }
                        new AlertDialog.Builder(getContext())
                                .setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>(finalMenuList.keySet())),
                                        new OnNoRepeatDialogClickListener() {
                                            @Override
                                            public void onClickEx(DialogInterface dialog, int which) {
                                                // Dialog rows come from the same keySet order, so
                                                // the clicked index picks the matching action; with
                                                // one custom entry, index 0 runs the custom action
                                                // and index 2 runs delete.
                                                finalMenuList.get(finalMenuList.keySet().toArray()[which]).run(item);
                                            }
                                        }
                                )
                                .show();
                    }
                }
            }
        });
        // Keeps the add button in step with the list: it is shown only while editable and the size
        // is below the limit, so a limit of 3 shows it at 0 to 2 photos and hides it at 3.
        // Invalidation is handled the same way.
        mAdapterPicList.registerDataSetObserver(mMaxCountObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                if(!isReadOnlyMode()) {
                    mAdapterPicList.setIsNeedShowAddButton(mTakedPhotoList.size() < getMaxTakeCount());
                }
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
    }
    public boolean isReadOnlyMode() {
        return mReadOnlyMode;
    }
    public void setReadOnlyMode(Boolean readOnlyMode) {
        mReadOnlyMode = readOnlyMode;
        if(mAdapterPicList != null){
            // Recomputes the add button now instead of waiting for a data change; read-only mode
            // always hides it.
            mAdapterPicList.setIsNeedShowAddButton(!readOnlyMode && mTakedPhotoList.size() < getMaxTakeCount());
        }
    }

    /**
     * Passed to the camera panel so result handling can recognise photos started from this view.
     */
    public static final int REQUEST_CODE_TAKE_PHOTO = 3115;
    public void performTakePhoto(){
        // An exception from the external handler is logged and treated as not handled, so the
        // default camera panel still opens.
        if(mOnNeedTakePhotoListener!=null){
            try {
                if(Boolean.TRUE.equals(mOnNeedTakePhotoListener.call())){
                    return;//外部处理了
                }
            } catch (Exception e) {
                LogEx.e(this.getClass().getSimpleName(),"mOnNeedTakePhotoListener.call",e);
            }
        }
        PhotoPanelArgs startArgs = new PhotoPanelArgs();

        startArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        startArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
        // Only the remaining slots may be taken; a limit of 5 with 2 photos already in the list
        // allows 3.
        startArgs.MaxPhotoTakeCount = getMaxTakeCount() - mTakedPhotoList.size();
        startArgs.StartMode = PhotoPanelArgs.StartModes.TAKE_PHOTO_ONLY;
        startArgs.PhotoList =null;
        // Photos go into the parent directory of the file path built from the user's save path.
        startArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        // Watermark info is copied only when watermark args were set and ask for a watermark;
        // otherwise none is copied.
        startArgs.mIsNeedAddWaterMark = getWaterMarkArgs()!=null && getWaterMarkArgs().mIsNeedAddWaterMark;
        if(startArgs.mIsNeedAddWaterMark) {
            startArgs.getWaterMarkInfo().putAll(getWaterMarkArgs().getWaterMarkInfo());
        }

        if(mOnPhotoTakeListener!=null){
            mOnPhotoTakeListener.run(startArgs);
        }
        PhotoPanelActivity.openPhotoPanel(getAvoidOnActivityResultStarter(), REQUEST_CODE_TAKE_PHOTO,startArgs);
    }

    public void refreshPhotoList(){
        // Re-attaching the same adapter makes the grid rebuild its item views from the current
        // list.
        setAdapter(mAdapterPicList);
    }

    @Override
    public void setNumColumns(int numColumns) {
        // Records the column count for subclasses; it stays -1 until this is called.
        mNumColumns = numColumns;
        super.setNumColumns(numColumns);
    }

    public void setOnNeedTakePhotoListener(Callable<Boolean> onNeedTakePhotoListener) {
        mOnNeedTakePhotoListener = onNeedTakePhotoListener;
    }

    public void setOnPhotoDeletedListener(Runnable1NoNull<List<PhotoPanelEntity>> onPhotoDeletedListener) {
        mOnPhotoDeletedListener = onPhotoDeletedListener;
    }

    public void setOnPhotoTakeListener(Runnable1NoNull<PhotoPanelArgs> onPhotoTakeListener) {
        mOnPhotoTakeListener = onPhotoTakeListener;
    }
}
