/*
 * Shows a fragment's photos in a grid, where the user can take new ones through the photo panel
 * activity, view them full size, or delete them from a menu unless read-only mode is on.
 * mTakedPhotoList is the one list that the adapter, the click handler, the camera result and the
 * listeners all work on, and each change is followed by refreshPhotoList so the grid follows.
 * Read-only mode comes from setReadOnlyMode or, lazily, from the fragment arguments. Image size
 * and column count are read only while onCreateViewEx builds the grid, so they must be set before
 * the view is created.
 */
package net.fentalio.vsfa.v003v.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

/**图片选择功能Fragment的视图
 *      GridView
 */
public class PhotoTakerGridViewFragment extends VSfaBaseFragment {
    private static final String TAG = "PhotoTakerGridViewFragment";
    /**
     * Argument key read by isReadOnlyMode, defaulting to false when absent.
     */
    public static final  String EXTRA_KEY_BOL_READ_ONLY_MODE = "ReadOnlyMode";
    public static final  String EXTRA_KEY_BOL_IS_ADD_WATER_MARK = "IsNeedAddWaterMark";
    @NonNull
    protected final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();
    protected PhotoPanelAdapter mAdapterPicList;
    /**
     * Boxed so that null can mean undecided; isReadOnlyMode fills it from the arguments on first
     * use.
     */
    protected Boolean mReadOnlyMode;
    protected PhotoPanelArgs mWaterMarkArgs;

    /**
     * Overridable limit that drives both the add-button check and the number of shots still
     * allowed in the camera.
     */
    protected int getImageMaxTakeCount(){
        return VSfaConfig.getImageMaxTakeCount();
    }

    /**
     * 设置图片是否只能查看不能删除 <BR/>
     * 在onCreateView之前也可通过参数EXTRA_KEY_BOL_READ_ONLY_MODE设置
     *
     * @param readOnlyMode 是否只读
     */
    public void setReadOnlyMode(Boolean readOnlyMode) {
        mReadOnlyMode = readOnlyMode;
        if(mAdapterPicList != null){
            // The add cell shows only when editable and below the limit; with a limit of 5 and 5
            // photos it is hidden.
            mAdapterPicList.setIsNeedShowAddButton(!mReadOnlyMode && mTakedPhotoList.size() < getImageMaxTakeCount());
        }
    }
    /** 获取已拍摄图片列表 */
    @NonNull
    public List<PhotoPanelEntity> getTakedPhotoList() {
        return mTakedPhotoList;
    }
    /** 设置已拍摄图片列表 */
    public void setTakedPhotoList(@Nullable List<PhotoPanelEntity> takedPhotoList) {
        // Entries are copied in rather than keeping the caller's list, so the adapter's reference
        // stays valid; null leaves the grid empty.
        mTakedPhotoList.clear();
        if(takedPhotoList != null){
            mTakedPhotoList.addAll(takedPhotoList);
        }
        refreshPhotoList();
    }
    @Nullable
    public PhotoPanelArgs getWaterMarkArgs() {
        return mWaterMarkArgs;
    }
    public void setWaterMarkArgs(PhotoPanelArgs waterMarkArgs) {
        // Read only when the camera is opened, so a change applies from the next shot.
        this.mWaterMarkArgs = waterMarkArgs;
    }

    protected void initView_PicList(){

        mAdapterPicList = new PhotoPanelAdapter(getContext(), mTakedPhotoList, !isReadOnlyMode());
        if(!isReadOnlyMode()){
            mAdapterPicList.setIsNeedShowAddButton(mTakedPhotoList.size() < getImageMaxTakeCount());
        }
        // -1 means not set, which keeps the adapter's default size.
        if(mImageSizeOfDp != -1){
            mAdapterPicList.setImageSizeOfDp(mImageSizeOfDp);
        }
        // -1 means not set, which keeps the layout's column count.
        if(mNumColumns != -1){
            ((GridView)getView(R.id.gridView1)).setNumColumns(mNumColumns);
        }
        ((GridView)getView(R.id.gridView1)).setAdapter(mAdapterPicList);
        ((GridView)getView(R.id.gridView1)).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id, final PhotoPanelEntity item) {
                // Without a context neither the viewer nor the dialog can be opened, so the tap is
                // ignored.
                if(getContext() == null){
                    return;
                }
                // In read-only mode a custom handler takes precedence; otherwise the full-size
                // viewer opens at the tapped position using each entry's original path.
                if(isReadOnlyMode()){
                    if(mOnPhotoItemClick != null){
                        mOnPhotoItemClick.run(item);
                        return;
                    }
                    ShowBigPicActivity.showImage(getContext(), mTakedPhotoList, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                        @Override
                        public String getImagePath(PhotoPanelEntity photoPanelEntity) {
                            return photoPanelEntity.getOriginalPath();
                        }
                    });
                }else{
                    // An item with an empty original path is the add cell, so tapping it starts
                    // the camera.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())) {
                        initView_PicList_onTakePhotoClick();//点击无图片Item项：拍照
                    }else {
                        if(mOnPhotoItemClick != null){
                            mOnPhotoItemClick.run(item);
                            return;
                        }
                        // Insertion order fixes the menu order: custom items first, then view and
                        // delete. A custom item titled like a default keeps its earlier position
                        // but gets the default action.
                        final LinkedHashMap<String, Runnable1<PhotoPanelEntity>> finalMenuList = new LinkedHashMap<>();
                        if (mOnClickNewMenuList != null) {//点击照片item项：先插入自定义菜单项，再插入查看大图，删除
                            finalMenuList.putAll(mOnClickNewMenuList);
                        }

                        finalMenuList.put("查看大图", new Runnable1<PhotoPanelEntity>() {
                            @Override
                            public void run(PhotoPanelEntity photoPanelEntity) {
                                ShowBigPicActivity.showImage(getContext(), mTakedPhotoList, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                    @Override
                                    public String getImagePath(PhotoPanelEntity photoPanelEntity) {
                                        return photoPanelEntity.getOriginalPath();
                                    }
                                });
                            }
                        });
                        finalMenuList.put("删除", new Runnable1<PhotoPanelEntity>() {
                                    @Override
                                    public void run(PhotoPanelEntity photoPanelEntity) {
                                        // Removes by equality the item captured at tap time, not
                                        // by position, so it still works if the list shifted while
                                        // the dialog was open.
                                        mTakedPhotoList.remove(item);
                                        refreshPhotoList();

                                        if(mOnPhotoTakedListener != null){
                                            mOnPhotoTakedListener.onPhotoDeleted(mTakedPhotoList);
                                        }
                                    }
                                });

                        //菜单列表对话框
                        new AlertDialog.Builder(getContext())
                                .setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,
                                                new ArrayList<>(finalMenuList.keySet())),
                                        new OnNoRepeatDialogClickListener() {
                                            //菜单项目点击事件
                                            public void onClickEx(DialogInterface dialog, int index) {
                                                // The dialog index is mapped back through the key
                                                // set's order, which matches the order of the list
                                                // that fed the ArrayAdapter.
                                                finalMenuList.get(finalMenuList.keySet().toArray()[index]).run(item);
                                            }
                                        })
                                .show();
                    }
                }
            }
        });
        // Recomputes add-cell visibility on each change notification, so adding or deleting photos
        // across the limit shows or hides it.
        mAdapterPicList.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if(!isReadOnlyMode()){
                    mAdapterPicList.setIsNeedShowAddButton(mTakedPhotoList.size() < getImageMaxTakeCount());
                }
            }

            @Override
            public void onInvalidated() {
                // Invalidation is treated the same as a change.
                onChanged();
            }
        });
    }

    protected void initView_PicList_onTakePhotoClick(){
        PhotoPanelArgs args = new PhotoPanelArgs();
        args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        args.PhotoQuantity = VSfaConfig.getImageQuantity();
        // Only the remaining slots are offered; a limit of 9 with 4 taken allows 5 more.
        args.MaxPhotoTakeCount = getImageMaxTakeCount() - mTakedPhotoList.size();
        args.StartMode = PhotoPanelArgs.StartModes.TAKE_PHOTO_ONLY;
        // The panel starts empty, so its result list holds only the newly taken photos.
        args.PhotoList = null;
        // Photos go into the parent directory of the file path VSfaConfig builds for the user's
        // save path.
        args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        // Watermark entries are copied only when the flag is set, while GPS is copied whenever
        // watermark args exist.
        if(getWaterMarkArgs() != null){
            args.mIsNeedAddWaterMark = getWaterMarkArgs().mIsNeedAddWaterMark;
            if(args.mIsNeedAddWaterMark){
                args.getWaterMarkInfo().putAll(getWaterMarkArgs().getWaterMarkInfo());
            }
            args.GPS = getWaterMarkArgs().GPS;
        }
        PhotoPanelActivity.openPhotoPanel(mFragment, args, new AvoidOnActivityResultListener(){//打开拍照功能界面，并处理回调
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // Cancelled results, missing data or a grid that was never built leave the
                        // list unchanged.
                        if ((resultCode == Activity.RESULT_OK)&&(data != null)&&(mAdapterPicList != null)) {
                            PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(data);
                            if((args.PhotoList != null)&&!args.PhotoList.isEmpty()){
                                // New photos are appended after the existing ones, and the
                                // listener then receives the whole list.
                                mTakedPhotoList.addAll(args.PhotoList);
                                refreshPhotoList();
                                if(mOnPhotoTakedListener != null){
                                    mOnPhotoTakedListener.onPhotoTaked(mTakedPhotoList);
                                }
                            }
                        }
                    }
                }
        );
    }

    /** 是否只读模式，未设置时从参数EXTRA_KEY_BOL_READ_ONLY_MODE读取 */
    public boolean isReadOnlyMode() {
        if(mReadOnlyMode == null){
            // Cached after the first read, so later changes to the arguments are ignored unless
            // setReadOnlyMode overrides the value.
            mReadOnlyMode = BundleHelper.getArgs(this).getBoolean(EXTRA_KEY_BOL_READ_ONLY_MODE, false);
        }
        return mReadOnlyMode;
    }

    /**
     * Sentinels for "not set"; values are applied only in initView_PicList.
     */
    private float mImageSizeOfDp = -1;
    private int mNumColumns = -1;

    @Nullable
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_taker_gridview,container,false);
        // Sets up the adapter, the click handling and the add-cell observer while the view is
        // being created.
        initView_PicList();
        // Each broadcast from the customer image download service refreshes the grid, so photos
        // that finish downloading later appear; this is paired with unregisterReceiver in
        // onDestroy.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshPhotoList();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // Unregistered before super so no broadcast reaches the fragment while it tears down.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    /** 执行一次拍照 */
    public void performTakePhoto(){
        // Public entry into the same camera flow as tapping the add cell.
        initView_PicList_onTakePhotoClick();
    }

    /** 强制刷新照片列表 */
    public void refreshPhotoList(){
        // Does nothing before the view, and with it the adapter, exists.
        if(mAdapterPicList != null){
            mAdapterPicList.refresh();
        }
    }

    /** 设置图片大小，单位dp */
    public void setImageSizeOfDp(float imageSizeOfDp) {
        mImageSizeOfDp = imageSizeOfDp;
    }

    /** 设置图片列数 */
    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
    }

    /**
     * When set, it replaces both the read-only viewer and the edit menu for taps on existing
     * photos.
     */
    protected Runnable1<PhotoPanelEntity> mOnPhotoItemClick;

    /** 设置照片点击事件(如果不设置，使用默认处理) */
    public void setOnPhotoItemClick(Runnable1<PhotoPanelEntity> onPhotoItemClick) {
        mOnPhotoItemClick = onPhotoItemClick;
    }

    protected LinkedHashMap<String, Runnable1<PhotoPanelEntity>> mOnClickNewMenuList;

    /** 新增照片点击菜单项(系统默认提供了查看大图、删除两个菜单项) */
    public void addNewOnClickMenu(String menuName, Runnable1<PhotoPanelEntity> onClickNewMenu) {
        if (mOnClickNewMenuList == null) {
            mOnClickNewMenuList = new LinkedHashMap<>();
        }
        // The first registration of a title wins, and later duplicates are ignored.
        if(!mOnClickNewMenuList.containsKey(menuName)){
            mOnClickNewMenuList.put(menuName, onClickNewMenu);
        }
    }

    /** 拍照删除图片时监听器 */
    public void setOnPhotoTakedListener(onPhotoChangedListener listener) {
        this.mOnPhotoTakedListener = listener;
    }

    protected onPhotoChangedListener mOnPhotoTakedListener;

    /** 照片拍摄、删除监听器 */
    public interface onPhotoChangedListener{
        /**
         * Both callbacks get the shared list itself after the change, not a copy.
         */
        void onPhotoTaked(@NonNull List<PhotoPanelEntity> photoPanelEntities);
        void onPhotoDeleted(@NonNull List<PhotoPanelEntity> photoPanelEntities);
    }
}
