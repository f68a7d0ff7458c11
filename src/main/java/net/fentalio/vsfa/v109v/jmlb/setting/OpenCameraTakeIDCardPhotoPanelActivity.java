/*
 * Lets the user capture an ID card's front and back through their own camera requests, plus a
 * limited number of extra photos, on top of the shared photo panel. On open, the incoming base
 * list is split by position into front, back and extras. OtherPhotoList is what getPhotoList
 * returns, so the inherited grid, adapter and result handling only see the extras. Each card-side
 * result goes through the base handler, and its new entry is then pulled out of the extras into
 * that side's field. Confirming requires both sides and writes front, back and extras back into
 * the base list before leaving; leaving by back with changes asks first.
 */
package net.fentalio.vsfa.v109v.jmlb.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v004v.camera.BuiltInCameraStartHelper;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

/**
 * 拍摄身份证照片的页面,
 * 第一张照片为身份证正面，第二张照片为身份证反面
 */
public class OpenCameraTakeIDCardPhotoPanelActivity extends PhotoPanelActivity
{
    /**
     * Request codes that tell onActivityResultNow and takePhotoNow which slot a capture fills;
     * they must stay distinct and differ from Activity.RESULT_OK (-1), which takePhoto refuses.
     */
    private static final int REQUEST_CODE_SFZ_ZM = 7793;//身份证正面照片
    private static final int REQUEST_CODE_SFZ_FM = 7792;//身份证反面照片
    private static final int REQUEST_CODE_OTHER_PHOTO = 7791;//其他照片
    /**
     * Card previews, looked up in onCreate; the result handlers and takePhoto flow rely on
     * onCreate having set them.
     */
    private ImageView imgPhoto01;
    private ImageView imgPhoto02;

    /**
     * Two slots of the shared limit are reserved for the card sides, so MaxPhotoTakeCount is
     * raised to at least 2 and extras get MaxPhotoTakeCount - 2. The base args object is changed
     * in place on every call, so StartMode is forced to 0 each time it is read.
     */
    @Override
    protected PhotoPanelArgs getArgs() {
        if(super.getArgs().MaxPhotoTakeCount < 2){
            super.getArgs().MaxPhotoTakeCount = 2;
        }
        super.getArgs().StartMode = 0;
        return super.getArgs();
    }

    /**
     * Only the extras are exposed here, so inherited code that adds, deletes or counts photos
     * works on extras alone; the base's own list is reached through super.getPhotoList() in
     * onCreate and on confirm.
     */
    @NonNull
    @Override
    protected List<PhotoPanelEntity> getPhotoList() {
        return OtherPhotoList;
    }

    /**
     * Current front and back entities, null until taken or restored; a newer capture of the same
     * side replaces the old one.
     */
    private PhotoPanelEntity mLastPhotoPanelEntity_SFZ_ZM;//最后拍摄的照片(身份证正面)的实体
    private PhotoPanelEntity mLastPhotoPanelEntity_SFZ_FM;//最后拍摄的照片(身份证反面)的实体

    /**
     * Extra photos only; a card side is removed from this list right after its capture.
     */
    private final List<PhotoPanelEntity> OtherPhotoList = new ArrayList<>();

    /**
     * Builds the list handed back to the caller: front, then back, each only if present, then
     * extras. Example: front set, back missing, two extras gives three entries. A new list is
     * built on each call.
     */
    protected List<PhotoPanelEntity> getRealPhotoList()
    {
        List<PhotoPanelEntity> result = new ArrayList<>();
        if(mLastPhotoPanelEntity_SFZ_ZM != null)
        {
            result.add(mLastPhotoPanelEntity_SFZ_ZM);
        }
        if(mLastPhotoPanelEntity_SFZ_FM != null)
        {
            result.add(mLastPhotoPanelEntity_SFZ_FM);
        }
        result.addAll(OtherPhotoList);
        return result;
    }
    @Override
    protected boolean isUseOpenCamera() {
        return BuiltInCameraStartHelper.isCanUseOpenCamera();
    }

    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed captures change nothing, not even the changed flag.
        if(resultCode != Activity.RESULT_OK){
            return;
        }
        // Any successful capture counts as an unsaved change for onBackPressed.
        isHadChanged = true;
        switch (requestCode){
            case REQUEST_CODE_SFZ_FM: {//身份证反面照片
                // Card sides are stored without a watermark: the flag is off only around the base
                // call and restored afterwards, so extras keep the caller's setting.
                boolean mIsNeedAddWaterMark_old = getArgs().mIsNeedAddWaterMark;
                getArgs().mIsNeedAddWaterMark = false;//不需要水印
                // The code relies on the base handler appending the new photo to getPhotoList(),
                // the extras list; that last entry becomes the back photo and is removed so it
                // neither appears in the grid nor uses an extra slot.
                super.onActivityResultNow(requestCode, resultCode, data);
                //身份证照片不显示在其他照片列表里
                mLastPhotoPanelEntity_SFZ_FM = getPhotoList().get(getPhotoList().size() - 1);
                getPhotoList().remove(mLastPhotoPanelEntity_SFZ_FM);
                getArgs().mIsNeedAddWaterMark = mIsNeedAddWaterMark_old;
                // A failed preview load is only logged; the sample drawable is shown when no
                // entity was obtained.
                if(mLastPhotoPanelEntity_SFZ_FM != null) {
                    if (!ImageUtils.setImageViewBitmap(findViewById(R.id.imgPhoto02), mLastPhotoPanelEntity_SFZ_FM.getOriginalPath())) {
                        LogEx.w(getClass().getSimpleName(), "身份证 反面 显示失败", mLastPhotoPanelEntity_SFZ_FM.getOriginalPath());
                    }
                }else {
                    imgPhoto02.setImageResource(R.drawable.shenfenzheng_fm_eg);
                }
                break;
            }
            // Same steps as the back side, using the front field, preview and sample drawable.
            case REQUEST_CODE_SFZ_ZM: {//身份证正面照片
                boolean mIsNeedAddWaterMark_old = getArgs().mIsNeedAddWaterMark;
                getArgs().mIsNeedAddWaterMark = false;//不需要水印
                super.onActivityResultNow(requestCode, resultCode, data);
                //身份证照片不显示在其他照片列表里
                mLastPhotoPanelEntity_SFZ_ZM = getPhotoList().get(getPhotoList().size() - 1);
                getPhotoList().remove(mLastPhotoPanelEntity_SFZ_ZM);
                getArgs().mIsNeedAddWaterMark = mIsNeedAddWaterMark_old;
                if(mLastPhotoPanelEntity_SFZ_ZM != null) {
                    if (!ImageUtils.setImageViewBitmap(imgPhoto01, mLastPhotoPanelEntity_SFZ_ZM.getOriginalPath())) {
                        LogEx.w(getClass().getSimpleName(), "身份证 正面 显示失败", mLastPhotoPanelEntity_SFZ_ZM.getOriginalPath());
                    }
                }else {
                    imgPhoto01.setImageResource(R.drawable.shenfenzheng_zm_eg);
                }
                break;
            }
            // Extras stay where the base handler put them; only the add button and grid need
            // refreshing.
            case REQUEST_CODE_OTHER_PHOTO: {
                super.onActivityResultNow(requestCode, resultCode, data);
                refreshAdapterIsNeedShowAddButton();
                break;
            }
        }
    }
    /**
     * Set by a successful capture or a context-menu delete and never cleared in this class, so
     * once set, back always asks.
     */
    private boolean isHadChanged = false;
    @Override
    public void onBackPressed() {
        // Leaves without asking when there are no photos at all or nothing has changed.
        if(getRealPhotoList().isEmpty()){
            super.onBackPressed();
        }else{
            if(!isHadChanged){
                super.onBackPressed();
            }else{
                MessageUtils.showQuestionMessageBox(
                        this,
                        R.string.info_ensure_exit,
                        net.fentalio.framework.R.string.label_No,
                        null,
                        net.fentalio.framework.R.string.label_Yes,
                        new OnNoRepeatDialogClickListener()
                        {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // Choosing yes discards the edits: the result is RESULT_FIRST_USER
                                // and finish() skips super.onBackPressed, which the confirm button
                                // calls after writing the photo list.
                                OpenCameraTakeIDCardPhotoPanelActivity.this.setResult(Activity.RESULT_FIRST_USER);
                                OpenCameraTakeIDCardPhotoPanelActivity.this.finish();
                            }
                        }
                );
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The base class acts on the item first; a delete then marks the panel changed and may
        // bring back the add button since an extra slot is free again.
        boolean result = super.onContextItemSelected(item);
        switch (item.getItemId()) {
            case R.string.label_ViewBigPic:
                break;
            case R.string.label_delete:
                isHadChanged = true;
                refreshAdapterIsNeedShowAddButton();
                break;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores earlier photos by position: index 0 front, 1 back, the rest extras. Example:
        // five incoming entries give front, back and three extras. A non-empty incoming list must
        // hold at least two entries.
        if(!super.getPhotoList().isEmpty()){
            mLastPhotoPanelEntity_SFZ_ZM = super.getPhotoList().get(0);
            mLastPhotoPanelEntity_SFZ_FM = super.getPhotoList().get(1);
            if(super.getPhotoList().size() > 2){
                OtherPhotoList.addAll(super.getPhotoList().subList(2, super.getPhotoList().size()));
            }
        }
        TextView btnRight = (TextView)findViewById(R.id.btnRight);
        btnRight.setText(net.fentalio.printer.R.string.info_sure);
        btnRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Both sides are required before anything is returned.
                if(mLastPhotoPanelEntity_SFZ_ZM == null || mLastPhotoPanelEntity_SFZ_FM == null){
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1533));
                    return;
                }

                // Writes front, back and extras into the base list in that order, then leaves
                // through the base back handling, skipping this class's unsaved-changes prompt.
                OpenCameraTakeIDCardPhotoPanelActivity.super.getPhotoList().clear();
                OpenCameraTakeIDCardPhotoPanelActivity.super.getPhotoList().addAll(getRealPhotoList());
                OpenCameraTakeIDCardPhotoPanelActivity.super.onBackPressed();
            }
        });
        imgPhoto01 = (ImageView) findViewById(R.id.imgPhoto01);
        if(mLastPhotoPanelEntity_SFZ_ZM != null) {
            ImageUtils.setImageViewBitmap(imgPhoto01, mLastPhotoPanelEntity_SFZ_ZM.getOriginalPath());
        }
        findViewById(R.id.btnTakePhoto1).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                takePhoto(REQUEST_CODE_SFZ_ZM);
            }
        }));
        imgPhoto02 = (ImageView) findViewById(R.id.imgPhoto02);
        if(mLastPhotoPanelEntity_SFZ_FM != null) {
            ImageUtils.setImageViewBitmap(findViewById(R.id.imgPhoto02), mLastPhotoPanelEntity_SFZ_FM.getOriginalPath());
        }
        findViewById(R.id.btnTakePhoto2).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                takePhoto(REQUEST_CODE_SFZ_FM);
            }
        }));
        // Sets the add-button state and the count title for the restored photos.
        refreshAdapterIsNeedShowAddButton();
        updateTitle();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position - 1 == size - 1 is the same as position == size, the cell right after the last
        // extra, treated as the add cell. Example: with extras at positions 0 and 1, a tap at
        // position 2 starts a new extra capture.
        if(position - 1 == (getPhotoList().size() - 1)){
            takePhoto(REQUEST_CODE_OTHER_PHOTO);
        }else{
            super.onItemClick(parent, view, position, id);
        }
    }
    private void refreshAdapterIsNeedShowAddButton(){
        // Extras may fill MaxPhotoTakeCount - 2 slots. Example: a limit of 5 leaves 3, so once
        // three extras exist the add button is hidden.
        if(getPhotoList().size() >= getArgs().MaxPhotoTakeCount - 2){
            mAdapter.setIsNeedShowAddButton( false) ;
        }
        else{
            mAdapter.setIsNeedShowAddButton( true) ;
        }
        mAdapter.refresh();//刷新显示
    }

    @Override
    public void setContentView(int layoutResID) {
        // The ID card layout is always used, whatever resource is passed, because onCreate looks
        // up the card previews and buttons in it.
        super.setContentView(R.layout.photo_panel_idcard);
    }

    @Override
    protected void takePhoto(final int requestCode) {
        // A request code equal to RESULT_OK (-1) is refused.
        if(requestCode == Activity.RESULT_OK) {
            return;
        }
        // Without external storage there is nowhere to write the photo, so the user is told and
        // the storage state is logged.
        if(!Utils.checkIsHasSdcard())
        {
            ToastEx.makeTextAndShowLong(net.fentalio.framework.R.string.info_sdcard_unmouonted);
            LogEx.w(getClass().getSimpleName(), "takePhoto", "No SDcard", "Environment.getExternalStorageState()=",Environment.getExternalStorageState());
            return;
        }
        // The capture starts only once the CAMERA permission is granted, after the reason is
        // shown.
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(), () -> OpenCameraTakeIDCardPhotoPanelActivity.this.takePhotoNow(requestCode), "android.permission.CAMERA");

    }

    protected void takePhotoNow(int requestCode) {
        // Each capture gets a new randomly named .jpg in the photo folder; its path is kept in
        // mLastTempImagePath for the inherited result handling.
        File destFile = new File(getArgs().PhotoSdCardDir,
                                    RandomUtils.getRandomId("ASIONYETANG") + ".jpg");
        mLastTempImagePath = destFile.getAbsolutePath();
        // Card sides go to OpenCameraTakeIDCardActivity with a count of 1; the boolean is false
        // for the front and true for the back, and a toast tells the user which side to take.
        if(requestCode == REQUEST_CODE_SFZ_ZM) {
            ToastEx.show(TextUtils.getString(R.string.p1534));
            OpenCameraTakeIDCardActivity.takePhotoWithOpenCamera(this,
                                                                false,
                                                                destFile,
                                                                REQUEST_CODE_SFZ_ZM,
                                                                1);//身份证正面照片
        }else
        if(requestCode == REQUEST_CODE_SFZ_FM) {
            ToastEx.show(TextUtils.getString(R.string.p1531));
            OpenCameraTakeIDCardActivity.takePhotoWithOpenCamera(this,
                    true,
                    destFile,
                    REQUEST_CODE_SFZ_FM,
                    1);//身份证反面照片
        }else {
            // Extras go to the general camera helper, limited to the free slots. Example: limit 6
            // with one extra taken allows 6 - 2 - 1 = 3.
            BuiltInCameraStartHelper.takePhotoWithOpenCamera(this, destFile, REQUEST_CODE_OTHER_PHOTO, getArgs().MaxPhotoTakeCount - 2 - getPhotoList().size());
        }
    }

    @Override
    protected void updateTitle() {
        ((TextView)findViewById(R.id.txvTitle)).setText(String.format("%s(%d/%d)",
                TextUtils.valueOfNoNull(getArgs().Name), getRealPhotoList().size(), getArgs().MaxPhotoTakeCount));
    }
}
