/*
 * Runs the work-proof capture screen: the user adds photos, the device is located, and the commit
 * button validates the entry before handing it to the subclass's saveData. The static checks
 * isCanDoIt and isTimeCanDoIt gate entry by visiting state, today's proof count and an optional
 * time window. onCreate starts a stay timer and binds the photo grid to gridViewlistPic, which
 * keeps one empty placeholder entry at its end while fewer than the configured maximum photos are
 * present. onResumeNow and each click, grid tap or context item recheck the timer and close the
 * screen once it has expired. Photos arrive through onActivityResult, where they may be screened
 * online one at a time, or through a file chooser. Commit runs a first-photo face check, then
 * checkIsCanSave, then a confirm dialog.
 */
package net.fentalio.vsfa.v108v.proof;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.Runnable1NoNull;
import net.fentalio.framework.RunnableOkOrError;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.UriUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v004v.camera.FaceHelper;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v004v.camera.WatermarkUtils;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitingCustomerState;
import net.fentalio.vsfa.v108v.proof.entity.TS51_ClockOutPicEntity;
import net.fentalio.vsfa.v121v.ai.xuantong.XuanTongFakeImageDetectorApi;

/**
 * Subclasses implement saveData and isEnablePickPhoto; this class listens to its own buttons, grid
 * item taps and location callbacks.
 */
public abstract class BaseWorkProofActivity extends BaseWorkProoforReviewActivity implements View.OnClickListener, AdapterView.OnItemClickListener, LocationReceivedListener {
    /**
     * Instance-state key for the stay-timer start, so a recreated activity keeps measuring from
     * the original start.
     */
    public static final String EXTRA_KEY_LNG_TIMEOUT_FROM_TIME_MILLIS = "timeoutFromTimeMillis";
    /**
     * SystemClock.elapsedRealtime value at which the stay began; because it is elapsed time,
     * changing the wall clock does not shorten or extend the stay.
     */
    private long mTimeoutFromTimeMillis;

    /**
     * Checks run in order and stop at the first failure, each with its own toast: a customer visit
     * still in progress (only when the main-server flag is on), a daily limit of zero, today's
     * finished count reaching the limit, and finally the time-window check.
     */
    public static boolean isCanDoIt(String tags,String limt_start_time, int visitTimesByDay, String ruleId) {
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableOnlyNoVisitingThenWorkProof",BuildConfig.IS_DEV_FOR_JMLMP)){
            if(WorkStepVisitingCustomerState.isHadVisitingCustomer()){
                LogEx.w(BaseWorkProofActivity.class.getSimpleName(),"存在拜访中的门店,请结束拜访后再试!","ruleId=",ruleId);
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1173));
                return false;
            }
        }
        // A limit of zero means no proof may be done today.
        if(visitTimesByDay == 0){
            ToastEx.showLong(TextUtils.getString(R.string.p1415));
            return false;
        }
        // A negative limit skips the count query entirely, so only the time window still applies.
        if(visitTimesByDay >= 1) {
            // Counts finished proofs for this rule using the current date-time; a missing or
            // non-numeric scalar becomes 0.
            int finishCount = Utils.obj2int(
                    DBHelper.getScalarByArgs(R.string.sql_get_clock_out_proof_state,new String[]{ruleId,VSfaInnerClock.getCurrentDateTime4DB()}),
                    0);
            // Example: limit 2 and 2 proofs already done, so 2 >= 2 rejects and the toast is
            // formatted with (2, 2).
            if(finishCount >= visitTimesByDay){
                ToastEx.show(String.format(TextUtils.getString(R.string.p1062),finishCount,visitTimesByDay));
                return false;
            }
        }
        return isTimeCanDoIt(tags,limt_start_time,true);
    }

    /**
     * Reads the window from the "limt_start_time" and "limt_end_time" bundle keys and shows a
     * toast when the check fails.
     */
    public static boolean isTimeCanDoIt(Bundle arg) {
        return isTimeCanDoIt(arg.getString("limt_start_time"),arg.getString("limt_end_time"),true);
    }
    /**
     * Each bound is optional, and the two bounds are checked separately. before and after are
     * strict, so the exact start or end time still passes. With both bounds empty, no check is
     * made and true is returned.
     */
    public static boolean isTimeCanDoIt(String limt_start_time,String limt_end_time,boolean isShowToast) {
        Calendar nowCalendar = VSfaInnerClock.getCurrentCalendar();
        if(!TextUtils.isEmpty(limt_start_time) && !TextUtils.isEmpty(limt_end_time))
        {
            // getNewCalendarByTime builds both bounds from the current calendar and the time
            // string.
            Calendar startCalendar = WorkProofMenuActivity.getNewCalendarByTime(nowCalendar,limt_start_time);
            Calendar endCalendar = WorkProofMenuActivity.getNewCalendarByTime(nowCalendar,limt_end_time);
            //判断当前时间
            if(nowCalendar.before(startCalendar)) {
                if(isShowToast)ToastEx.show(TextUtils.getString(R.string.p1357));
                return false;
            }
            else if (nowCalendar.after(endCalendar)){
                if(isShowToast)ToastEx.show(TextUtils.getString(R.string.p1053));
                return false;
            }

        }
        else if(TextUtils.isEmpty(limt_start_time) && !TextUtils.isEmpty(limt_end_time))
        {
            // Only an end bound is set, so only lateness is checked.
            Calendar endCalendar = WorkProofMenuActivity.getNewCalendarByTime(nowCalendar,limt_end_time);
            //判断当前时间
            if (nowCalendar.after(endCalendar)){
                if(isShowToast)ToastEx.show(TextUtils.getString(R.string.p1053));
                return false;
            }

        }
        else if(TextUtils.isEmpty(limt_end_time) && !TextUtils.isEmpty(limt_start_time))
        {
            // Only a start bound is set, so only earliness is checked.
            Calendar startCalendar = WorkProofMenuActivity.getNewCalendarByTime(nowCalendar,limt_start_time);
            if(nowCalendar.before(startCalendar)) {
                if(isShowToast)ToastEx.show(TextUtils.getString(R.string.p1357));
                return false;
            }
        }
        return true;
    }

    /**
     * Same window check as the bundle overload, but with no toast.
     */
    public static boolean isTimeCanDoItAndNoTip(Bundle arg) {
        return isTimeCanDoIt(arg.getString("limt_start_time"), arg.getString("limt_end_time"), false);
    }

    /**
     * Active locator. It is non-null only while a lookup is running, which lets beginGetLocation
     * ignore repeated calls.
     */
    private BaiduLocation mBaiduLocation;
    /**
     * Last location from onReceivedValidLocation, or null before the first callback. Saving,
     * watermarking and the photo entry points depend on it.
     */
    @Nullable protected LocationEx mCurrentLocation;
    protected BaseWorkProoforReviewActivity.GridViewAdapter gridViewAdapter;
    /**
     * Sizes the grid to show every item without scrolling. The column count is the usable width
     * divided by 90dp cells, and the row count is rounded up. Example: usable 1040px with 270px
     * cells gives 3 columns; 7 items give 7/3 = 2 rows plus 1 for the remainder, so the grid is 3
     * × 270 = 810px tall. The count passed in includes the placeholder entry.
     */
    public static void setGridViewHeight(Context context, GridView gridView, int count, int pixelWidth) {
        int padding = 2*ScreenUtils.dip2px(context.getResources().getDimension(R.dimen.base_unit_size_half));
        int columns = (pixelWidth-padding)/ScreenUtils.dip2px(90);
        int lineCount = count/columns;
        // Integer division drops a partial last row, so one row is added back when there is a
        // remainder.
        if(count%columns>0) lineCount++;
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ScreenUtils.dip2px(90)*lineCount);
        params.setMargins( Utils.obj2int(context.getResources().getDimension(R.dimen.base_unit_size_half),12)
                ,Utils.obj2int(context.getResources().getDimension(R.dimen.base_unit_size_half),8)
                ,Utils.obj2int(context.getResources().getDimension(R.dimen.base_unit_size_half),12)
                ,Utils.obj2int(context.getResources().getDimension(R.dimen.base_unit_size_half),8));
        gridView.setLayoutParams(params);
        gridView.setNumColumns(columns);
        gridView.setVerticalSpacing(ScreenUtils.dip2px(4));
    }

    protected String tid;
    {
        // Each new activity instance gets a fresh random UUID at construction, before onCreate
        // runs.
        tid = RandomUtils.getRrandomUUID();
    }


    /**
     * Returns true when the query finds at least one row for this tid and customer; a null or
     * non-numeric scalar counts as 0 and gives false.
     */
    protected boolean IsHaveDateBefore(String tid, String customerId) {
        int Count = Utils.obj2int(DBHelper.getScalar(R.string.getCountByTID, new Object[]{tid, customerId}), 0);
        return !(Count == 0);

    }
    /**
     * Starts one location lookup. When GPS is off, the first call opens the GPS settings and
     * returns. A later call, such as the next onResumeNow, sets isNoNeed2CheckGps and proceeds
     * without GPS. Locating starts only after the location permissions are granted and the
     * anti-fraud environment check passes, using the configured attendance precision and this
     * activity as listener.
     */
    private void beginGetLocation() {
        if(mBaiduLocation != null)return;
        if (!LocationUtils.checkIfOpenGPS(this)) {
            ToastEx.show(net.fentalio.framework.R.string.info_NeedOpenGPS);
            if(!isNoNeed2CheckGps){
                isNoNeed2CheckGps = true;
                LocationUtils.openGpsSetting(this);
                return;
            }
        }
        // Error toasts follow the GPS-detail setting; GPS and address lookup are both enabled.
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(true);
        mBaiduLocation.setIsNeedAddress(true);
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(), ()-> AntiFraudChecker.checkSafeEnvironment(this,()-> mBaiduLocation.beginGetLocation(getAttendancePrecision(), this)), "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
    }
    /**
     * Set after the GPS settings screen has been offered once, so it is not opened again.
     */
    private boolean isNoNeed2CheckGps;
    /**
     * Appends the empty placeholder when the list is empty, or when its last entry already has a
     * photo and the list is below the configured maximum. Example: max 3 and [A,B] becomes
     * [A,B,_], while [A,B,C] stays as it is.
     */
    private void changeAdapterData() {
        if (gridViewlistPic.size() == 0 || !TextUtils.isEmpty(gridViewlistPic.get(gridViewlistPic.size() - 1).getPhotoURL())) {
            if (gridViewlistPic.size() == 0 || gridViewlistPic.size() < VSfaConfig.getImageMaxTakeCount()) {
                gridViewlistPic.add(gridViewlistPic.size(), new TS51_ClockOutPicEntity());//添加一个空的占位项
            }
        }
    }
    /**
     * 需要时检查第一张照片是否包含人脸
     */
    private void checkFirstPhotoIsHadFaceIfNeed(@Nullable Runnable callback){
        // When no face is required, or the list is empty, the callback runs immediately.
        if(!CM01_LesseeCM.isNeedFace4TakeProofPhoto()
                || gridViewlistPic.size() <= 0){
            if(callback != null){
                callback.run();
            }
            return;
        }
        // Passes the callback and a no-face message box to FaceHelper, along with the first list
        // entry and how to read its photo path.
        FaceHelper.checkIsHadAnyFaceAsync(callback, ()-> MessageUtils.showOkMessageBox(getContext(),TextUtils.getString(R.string.h1115),VSfaI18N.getResText("WorkProofNeedFaceAndNoFaceTip",TextUtils.getString(R.string.h1174))), TS51_ClockOutPicEntity::getPhotoURL,gridViewlistPic.get(0));
    }

    /**
     * Validation order: the time window (error dialog), a location, at least one photo, work type
     * if enabled and shown, customer if required, title if required, remark if required, and
     * remark minimum length. The first failure shows its message and returns false.
     */
    protected boolean checkIsCanSave(){
        if (!isTimeCanDoIt(BundleHelper.getArgs(this))) {
            MessageUtils.showErrorMessageBox(mContext,TextUtils.getString(R.string.h1064),TextUtils.getString(R.string.h1194),true);
            return false;
        }
        if(mCurrentLocation == null) {
            ToastEx.show(TextUtils.getString(R.string.p1175));
            return false;
        }
        // A single entry can only be the placeholder, meaning no photo has been taken yet.
        if (gridViewlistPic != null && gridViewlistPic.size() == 1) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_PleaseTakePictures));
            return false;
        }
        if(  CM01_LesseeCM.isEnableSelectWorkTypeInProof() && getWorkProofMenuEntity().getIsShowWorkType() && !checkIsCanSave_CheckTheWorkType()){
            return false;
        }
        if(getWorkProofMenuEntity().getIsCustomerRequired() && mSelectedCustomer == null)
        {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1574));
            return false;
        }
        if (getWorkProofMenuEntity().getIsTitleRequired() && TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtTitle))) {
            ToastEx.makeTextAndShowShort(R.string.info_work_remark_need_input);
            return false;
        }
        if(getWorkProofMenuEntity().getIsRemarkRequired() && TextUtils.isEmptyOrOnlyWhiteSpace(edtMark.getText().toString())) {
            ToastEx.makeTextAndShowShort(R.string.info_input_work_remark);
            return false;
        }
        // Example: minimum 10 and a remark of 6 characters fails. A minimum of 0 or less disables
        // the length check.
        if(CM01_LesseeCM.getWorkProofRemarkMinLength()>0 && edtMark.getText().length()<CM01_LesseeCM.getWorkProofRemarkMinLength()) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_work_remark_limit_tips, CM01_LesseeCM.getWorkProofRemarkMinLength()));
            return false;
        }
        return true;
    }
    /**
     * Overridable work-type check; the default only requires that a type has been selected.
     */
    protected boolean checkIsCanSave_CheckTheWorkType() {
        if (mSelectedType == null) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1575));
            return false;
        }
        return true;
    }

    /**
     * Called only from the "Yes" button of saveSelectDialog, after checkIsCanSave has passed.
     */
    protected abstract void saveData();

    /**
     * Request code for PhotoPanelActivity, matched in onActivityResult.
     */
    private static final int TAKEPIC = 0x65;


    /**
     * Menu info saved in onCreateContextMenu; onContextItemSelected uses it when the item carries
     * none.
     */
    protected AdapterView.AdapterContextMenuInfo selectedMenuInfo = null;

    private int getAttendancePrecision() {
        return VSfaConfig.getGPSConfig().getAttendancePrecision();
    }





    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and so is a result with no photos.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case TAKEPIC:
                PhotoPanelArgs originalPhotoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                if (originalPhotoPanelArgs.PhotoList == null || originalPhotoPanelArgs.PhotoList.isEmpty()) {
                    break;
                }
                if (CM01_LesseeCM.isEnableCheckIsFakeProofPhoto()) {
                    // Photos are checked one after another over a copy of the returned list. Each
                    // photo that passes is added, and the grid is refreshed once after the last
                    // check.
                    onActivityResult_checkIsFake(new ArrayList<>(originalPhotoPanelArgs.PhotoList).iterator(), (item) -> onActivityResult_add2List(item, originalPhotoPanelArgs),this::onActivityResult_refreshPicList);
                } else {
                    // Without fake-photo checking, every returned photo is added and the grid
                    // refreshed once.
                    for (PhotoPanelEntity photoPanelEntity : originalPhotoPanelArgs.PhotoList) {
                        onActivityResult_add2List(photoPanelEntity, originalPhotoPanelArgs);
                    }
                    onActivityResult_refreshPicList();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A numeric ID from the panel means a retake: that slot is replaced in place. Example: ID "1"
     * removes index 1 and inserts the new photo at 1. A missing ID gives -1, and the photo is
     * inserted just before the last entry, which is the placeholder.
     */
    private void onActivityResult_add2List(PhotoPanelEntity photoPanelEntity,PhotoPanelArgs originalPhotoPanelArgs) {
        TS51_ClockOutPicEntity picEntity = new TS51_ClockOutPicEntity();
        picEntity.setPhotoURL(photoPanelEntity.getOriginalPath4save());
        picEntity.setPhotoDateTime(photoPanelEntity.getPhotoDate());
        int id = Utils.obj2int(originalPhotoPanelArgs.ID,-1);
        if(id>=0){
            gridViewlistPic.remove(id);
            gridViewlistPic.add(id,picEntity);
        }else {
            gridViewlistPic.add(gridViewlistPic.size() - 1, picEntity);
        }
    }

    /**
     * The caller's non-empty check guarantees the first next() succeeds. Each callback moves on to
     * the next photo, so requests never overlap. A photo that fails the check is reported in a
     * dialog and not added, but the remaining photos are still checked.
     */
    private void onActivityResult_checkIsFake(Iterator<PhotoPanelEntity> iterator,Runnable1NoNull<PhotoPanelEntity> onAdd,Runnable onFinished) {
        final PhotoPanelEntity photoPanelEntity =  iterator.next();
        XuanTongFakeImageDetectorApi.requestOnlineWithUI(mContext, photoPanelEntity.getOriginalPath(), new RunnableOkOrError<Void, Exception>() {
            @Override
            public void onError(@NonNull Exception error) {
                LogEx.w(this.getClass().getSimpleName(), photoPanelEntity.getOriginalFileNameWithoutExtension(),"图片翻拍检测失败",error);
                MessageUtils.showOkMessageBox(mContext,TextUtils.getString(R.string.info_check_error),photoPanelEntity.getOriginalFileNameWithoutExtension()+":"+error.getMessage());
                requestNextOrFinished();
            }

            @Override
            public void onOK(@Nullable Void v) {
                LogEx.w(this.getClass().getSimpleName(), photoPanelEntity.getOriginalFileNameWithoutExtension(),"图片翻拍检测通过");
                onAdd.run(photoPanelEntity);
                requestNextOrFinished();
            }

            // Recursion continues the chain until the iterator is exhausted, then runs onFinished
            // exactly once.
            private void requestNextOrFinished() {
                if(iterator.hasNext()){
                    onActivityResult_checkIsFake(iterator, onAdd, onFinished);
                }else {
                    onFinished.run();
                }
            }
        });
    }

    private void onActivityResult_refreshPicList() {
        // Drops the placeholder when the photo count reaches the maximum. Example: max 3 and
        // [A,B,C,_] gives size−1 = 3, so the placeholder is removed.
        if (gridViewlistPic.size() - 1 == VSfaConfig.getImageMaxTakeCount()) {
            gridViewlistPic.remove(gridViewlistPic.size() - 1);
        }
        setGridViewHeight(getContext(), gridView, gridViewlistPic.size(), ScreenUtils.getWidthPixels());
        gridViewAdapter.refresh();
        // Re-runs the face check with no callback, so a missing face only produces the tip dialog.
        checkFirstPhotoIsHadFaceIfNeed(null);
    }

    @Override
    public void onBackPressed() {
        // Asks before leaving; only the confirm button finishes the activity.
        MessageUtils.showQuestionMessageBox(this, R.string.label_sure_back, R.string.label_cancel, null, R.string.label_sure, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    //点击事件
    @Override
    public void onClick(View v) {
        // An expired stay shows the exit dialog instead of handling the click.
        if(checkIsTimeoutAndShowTip())return;
        int viewId = v.getId();
        if (viewId == R.id.btnLeft) {
            onBackPressed();
        } else if (viewId == R.id.btnRight) {
            // Commit runs the face check first, then field validation, then the confirmation
            // dialog that leads to saveData.
            checkFirstPhotoIsHadFaceIfNeed(() -> {
                if(!checkIsCanSave()){
                    return;
                }
                saveSelectDialog();
            });
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu actions are also blocked once the stay has timed out.
        if(checkIsTimeoutAndShowTip())return false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info == null) {
            info = selectedMenuInfo;//菜单信息为空时使用之前记录的
        }
        // With no menu info at all, no entry can be resolved and the item is not handled.
        int selectionPosition = info == null ? -1 : info.position;
        if (selectionPosition == -1) {
            return false;
        }
        int itemID = item.getItemId();
        // Delete ignores the placeholder, whose photo URL is empty.
        if (itemID == R.string.label_delete) {
            TS51_ClockOutPicEntity pictureInfo = gridViewlistPic.get(selectionPosition);
            if (TextUtils.isEmpty(pictureInfo.getPhotoURL())) {
                return false;
            }
            if (!TextUtils.isEmpty(pictureInfo.getTID())) {//已有TID的数据标记为删除
                pictureInfo.setIsDelete("1");
            }
            gridViewlistPic.remove(selectionPosition);
            // Removing a photo may need the placeholder back. Example: max 3 and [A,B,C] minus B
            // becomes [A,C], whose last entry has a photo, so it becomes [A,C,_].
            changeAdapterData();
            setGridViewHeight(this, gridView, gridViewlistPic.size(), ScreenUtils.getWidthPixels());
            gridViewAdapter.refresh();
        } else if (itemID == R.string.label_ReTakePhoto) {
            // Retake passes the position so the new photo replaces this slot.
            takePhotoNow(selectionPosition);
        } else if (itemID == R.string.label_ViewBigPic) {
            // Opens the full-size viewer over the whole list, starting at the selected entry.
            ShowBigPicActivity.showImage(this,gridViewlistPic,selectionPosition,new ShowBigPicActivity.OnImagePathGetListener<TS51_ClockOutPicEntity>(){
                @Override public String getImagePath(TS51_ClockOutPicEntity item) {return item.getPhotoURL();}
            });
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A new screen starts its timer now, while a recreated one reuses the saved start (0 if
        // the key is missing). It is set before the base class's onCreate runs.
        mTimeoutFromTimeMillis = savedInstanceState == null ? SystemClock.elapsedRealtime() : savedInstanceState.getLong(EXTRA_KEY_LNG_TIMEOUT_FROM_TIME_MILLIS, 0L);
        super.onCreate(savedInstanceState);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(TextUtils.getString(R.string.label_commit));
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        txvHourMins.setText(VSfaInnerClock.getCurrentHM());
        txvYearMonths.setText(VSfaInnerClock.getCurrentYMD());
        // The placeholder is added before a possible restore. On recreation, the restore replaces
        // the list with the saved one.
        changeAdapterData();
        restoreOnsaveInsatnce(savedInstanceState);
        // The adapter is built after the restore so it holds the list object that is actually in
        // use.
        gridViewAdapter = new BaseWorkProoforReviewActivity.GridViewAdapter(this, gridViewlistPic);
        gridView.setAdapter(gridViewAdapter);
        setGridViewHeight(this, gridView, gridViewlistPic.size(), ScreenUtils.getWidthPixels());
        gridView.setOnItemClickListener(this);
        // Long press is disabled; the context menu opens from onItemClick instead.
        gridView.setLongClickable(false);
        gridView.setOnLongClickListener(null);
        registerForContextMenu(gridView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Retake appears only in camera-only mode; delete and view always appear.
        if(!isEnablePickPhoto()){
            menu.add(0, R.string.label_ReTakePhoto, 0, R.string.label_ReTakePhoto);
        }

        menu.add(0, R.string.label_delete, 1, R.string.label_delete);
        menu.add(0, R.string.label_ViewBigPic, 2, R.string.label_ViewBigPic);
        // This is recorded each time the menu opens, so it always matches the latest menu.
        selectedMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
    }

    @Override
    protected void onDestroy() {
        // Stops any running lookup so it cannot call back into a destroyed activity.
        BaiduLocation.closeSilently(mBaiduLocation);
        mBaiduLocation = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(checkIsTimeoutAndShowTip())return;
        TS51_ClockOutPicEntity pictureInfo = (TS51_ClockOutPicEntity) parent.getAdapter().getItem(position);
        // Tapping the placeholder (empty or "null" URL) adds a photo, through the picker dialog or
        // straight to the camera. Tapping a real photo opens its context menu.
        if (TextUtils.isEmpty(pictureInfo.getPhotoURL()) || "null".equals(pictureInfo.getPhotoURL())) {
            if(isEnablePickPhoto()){
                onTakePhotoClick();
            }else {
                takePhotoNow(-1);
            }
        } else {
            openContextMenu(view);
        }
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx locationEx) {
        // Only a fix with non-zero coordinates stops the locator. Clearing the field lets the next
        // onResumeNow start a fresh lookup.
        if (locationEx.getLatitude() != 0 && locationEx.getLongitude() != 0) {
            mCurrentLocation = locationEx;
            setShowLocationText();
            BaiduLocation.closeSilently(mBaiduLocation);
            mBaiduLocation = null;
            // Downloads region data for the location, then tries to resolve its region id; the
            // result callback does nothing here.
            StateRegionTreeEntityV2.downloadStateRegionOnline(mActivity, StateRegionTreeEntityV2.getStateRegionLevel2IdsFromDbAndLocation(locationEx),(ok)->StateRegionTreeEntityV2.tryGetStateRegionIdFromLocation(mCurrentLocation,stateRegion->{}));
        }else {
            // A zero-coordinate fix is still stored and shown, and the locator keeps running.
            mCurrentLocation = locationEx;
            setShowLocationText();
        }
    }
    @Override
    protected void onResumeNow() {
        // Location is requested on each resume unless the stay has expired.
        if(checkIsTimeoutAndShowTip())return;
        beginGetLocation();
    }

    public boolean checkIsTimeoutAndShowTip() {
        // Minutes are whole minutes from integer division. Example: with a 30-minute limit,
        // 1,799,999 ms gives 29 and passes, while 1,800,000 ms gives 30 and times out.
        if(((SystemClock.elapsedRealtime()-mTimeoutFromTimeMillis)/1000/60)>=CM01_LesseeCM.getStayTimeoutLimitByMinutes4Proof()){//如果停留时间超过限制,提示数据可能已经失效,请重新操作
            LogEx.w("停留时间过长","为了防止数据失效,将自动退出,可重新进入及时操作",SystemClock.elapsedRealtime(),mTimeoutFromTimeMillis,CM01_LesseeCM.getStayTimeoutLimitByMinutes4Proof());
            // The dialog cannot be cancelled, so confirming and closing the activity is the only
            // way out.
            MessageUtils.showDialogSafely(new AlertDialog.Builder(this).setTitle(TextUtils.getString(R.string.j1005)).setMessage(TextUtils.getString(R.string.f1001)).setCancelable(false).setIcon(net.fentalio.framework.R.drawable.error).setPositiveButton(this.getString(net.fentalio.framework.R.string.label_Confirm), (dialog, which)-> finish()).create());
            return true;
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The timer start and the photo list are saved so recreation restores both.
        outState.putLong(EXTRA_KEY_LNG_TIMEOUT_FROM_TIME_MILLIS, mTimeoutFromTimeMillis);
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("gridViewlistPic", gridViewlistPic);
    }

    private void onTakePhotoClick() {
        // Photos are blocked while an address watermark is configured but no location exists yet.
        if(checkIsNeedAddressWatermarkAndNoValidAddress())return;
        List<KeyValueEntity> list = Arrays.asList(
                new KeyValueEntity("KEY_TAKE_PHOTO",TextUtils.getString(R.string.label_TakePhoto)),
                new KeyValueEntity("KEY_BY_FILE",TextUtils.getString(R.string.h1414))
                );
        MessageUtils.showSingleChoiceListDialog(mContext, TextUtils.getString(R.string.info_choose), list, null, new MessageUtils.OnItemDisplayListener<KeyValueEntity>(){
            @Override public CharSequence onItemDisplay(@NonNull KeyValueEntity obj){return obj.getValue();}
        }, new MessageUtils.OnItemEqualsListener<KeyValueEntity>(){
            @Override public boolean equals(@NonNull KeyValueEntity obj,@NonNull KeyValueEntity anotherObj){return obj.getKey().equals(anotherObj.getKey());}
        }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>(){
            @Override public void OnSingleItemsSelected(@Nullable KeyValueEntity item) {
                // A null selection falls back to taking a photo.
                switch (item == null?"KEY_TAKE_PHOTO":item.getKey()){
                    case "KEY_TAKE_PHOTO"://拍照
                        takePhotoNow(-1);
                        break;
                    case "KEY_BY_FILE"://来自文件
                        openImageOrFileChooser_ShowFileChooser();
                        break;
                }
            }
        });

    }
    private void openImageOrFileChooser_ShowFileChooser() {
        // Same address-watermark guard as the camera path, because this route also stamps the
        // address.
        if(checkIsNeedAddressWatermarkAndNoValidAddress())return;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        try {
            startActivityForResult(Intent.createChooser(intent, "File Browser"), new AvoidOnActivityResultListener() {
                private String cookingImage(String tempFileName) {
                    // Resizes the picked file, stamps the watermark, and saves the result as a new
                    // file. Returns the new path, or null after a toast when resizing or saving
                    // fails.
                    Bitmap cookiedBitmap = ImageUtils.getResizedImage(tempFileName, VSfaConfig.getImageMaxSize());
                    if (cookiedBitmap != null) {
                        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
                        photoPanelArgs.mIsNeedAddWaterMark = true;
                        // Watermark key "05" is the same key
                        // checkIsNeedAddressWatermarkAndNoValidAddress looks for; its value is the
                        // current address, or empty text.
                        photoPanelArgs.addWaterMark("05",mCurrentLocation != null ? mCurrentLocation.getAddress():"");
                        Bitmap newBitmap = WatermarkUtils.addWatermarkWhenNeed(cookiedBitmap,photoPanelArgs,VSfaInnerClock.getCurrentCalendar());
                        String newFileName = ImageUtils.saveBitmapToSd(newBitmap, VSfaConfig.getImageQuantity()
                                , VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getAbsolutePath());
                        ImageUtils.recycleQuietly(newBitmap);
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(newFileName)) {
                            LogEx.e(this.getClass().getName(), "saveBitmapToSd失败！返回的新路径为空！", tempFileName);
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1080));
                            return null;
                        }
                        tempFileName = newFileName;
                    } else {
                        LogEx.e(this.getClass().getName(), "拍照处理失败", tempFileName);
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1291));
                        return null;
                    }
                    return tempFileName;
                }

                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    if (resultCode == RESULT_OK) {//这里返回的Intent包含了所选图片的URI对象
                        if(data != null) {
                            try {
                                File dstFile = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath());
                                // The picked content is copied into a new file under the user
                                // photo path before processing.
                                UriUtils.copyProviderFile2NewPath(mContext, data.getData(), dstFile);
                                String tempFileName = dstFile.getAbsolutePath();
                                tempFileName = cookingImage(tempFileName);
                                if(TextUtils.isEmptyOrOnlyWhiteSpace(tempFileName))return;
                                PhotoPanelEntity photoPanelEntity = new PhotoPanelEntity();
                                photoPanelEntity.setOriginalPath(tempFileName);
                                photoPanelEntity.setPhotoDate(VSfaInnerClock.getCurrentDateTime4DB());
                                TS51_ClockOutPicEntity picEntity = new TS51_ClockOutPicEntity();
                                picEntity.setPhotoURL(photoPanelEntity.getOriginalPath4save());
                                picEntity.setPhotoDateTime(photoPanelEntity.getPhotoDate());
                                // The new photo goes just before the placeholder. The placeholder
                                // is then dropped if the maximum is reached, the same rule as
                                // onActivityResult_refreshPicList.
                                gridViewlistPic.add(gridViewlistPic.size() - 1, picEntity);
                                if (gridViewlistPic.size() - 1 == VSfaConfig.getImageMaxTakeCount()) {
                                    gridViewlistPic.remove(gridViewlistPic.size() - 1);
                                }
                                setGridViewHeight(getContext(), gridView, gridViewlistPic.size(), ScreenUtils.getWidthPixels());
                                gridViewAdapter.refresh();
                            }catch (Throwable e){
                                ToastEx.show("从相册选择照片出现未知异常:"+e.getMessage());
                                LogEx.e(this.getClass().getName(), e);
                            }
                        }
                    }
                }
            });
        } catch (ActivityNotFoundException ex) {
            // No app can handle the image chooser intent.
            ToastEx.showLong(R.string.info_CanNotFoundGallery);
        }
    }

    /**
     * The old list is cleared and the field then points to the saved list; the adapter is created
     * after this in onCreate.
     */
    private void restoreOnsaveInsatnce(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            gridViewlistPic.clear();
            gridViewlistPic = savedInstanceState.getParcelableArrayList("gridViewlistPic");
        }
    }


    /**
     * 询问是否提交数据
     */
    private void saveSelectDialog() {
        // "No" only dismisses the dialog; "Yes" calls the subclass's saveData.
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_save, net.fentalio.framework.R.string.label_No, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                saveData();
            }
        });
    }

    private boolean checkIsNeedAddressWatermarkAndNoValidAddress() {
        // True only when there is no location yet and the configured watermark values include
        // "05".
        if(mCurrentLocation == null
                && Arrays.asList(CM01_LesseeCM.getWatermarkValue()).contains("05")){
            ToastEx.show(TextUtils.getString(R.string.p1637));
            return true;
        }
        return false;
    }

    private void setShowLocationText() {
        // Display order: an address if known, then positive longitude and latitude, then a
        // locating-failed text. A null location shows its own text.
        if (mCurrentLocation == null) {
            txvShowLocation.setText( TextUtils.getString( R.string.z2060));
            return;
        }
        if (mCurrentLocation.isHadAddress()) {
            txvShowLocation.setText(mCurrentLocation.getAddress());
        } else {
            if (mCurrentLocation.getLongitude() > 0 && mCurrentLocation.getLatitude() > 0) {
                // The format receives longitude first, then latitude.
                txvShowLocation.setText(String.format(TextUtils.getString(R.string.label_text_NotDetaiAddress),mCurrentLocation.getLongitude(),mCurrentLocation.getLatitude()));
            } else {
                // 「定位失败」
                txvShowLocation.setText(TextUtils.getString(R.string.label_ThePositioningFailure));
            }
        }
    }

    /**
     * 打开拍照面板
     */
    private void takePhotoNow(int photoId) {
        if(checkIsNeedAddressWatermarkAndNoValidAddress())return;
        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
        // Remaining capacity is counted without the placeholder. Example: max 5 and [A,B,_] (size
        // 3) gives 5 − 3 + 1 = 3 more photos.
        photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount() - gridViewlistPic.size() + 1;
        photoPanelArgs.StartMode = 1;
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        photoPanelArgs.DefaultStartFrontCamera = CM01_LesseeCM.isDefaultStartFrontCamera4TakeProofPhoto();
        // A retake targets one slot: its index is sent as the ID and only one photo is allowed.
        if(photoId>=0){
            photoPanelArgs.ID = String.valueOf(photoId);
            photoPanelArgs.MaxPhotoTakeCount = 1;
        }
        // Stamps the current address under watermark key "05", or empty text when there is no
        // location.
        photoPanelArgs.addWaterMark("05",mCurrentLocation != null ? mCurrentLocation.getAddress():"");
        PhotoPanelActivity.openPhotoPanel(this, TAKEPIC, photoPanelArgs);

    }


    /**
     * True means the placeholder offers a take-or-file choice and the context menu has no retake
     * item. False means the placeholder opens the camera directly.
     */
    protected abstract boolean isEnablePickPhoto();

}
