/*
 * Base screen for signing in. It first checks that exactly one valid attendance-settings row
 * exists, then collects a location and up to two photos, and lets the subclass's submit action run
 * only after a stay-timeout check. Location comes from a location client requested on resume once
 * permission is granted, or, for the timeout-then-photo type, from a picker dialog shown once in
 * onCreate. Both paths set isLocateSucceed and the coordinate and address fields through
 * setLocationAddress, then redraw the address text. Photos live in the inherited mPhotoList, which
 * ends in an empty entry that serves as the add-photo slot; the camera panel sends its photos back
 * to onActivityResult under request code 0. The submit button, grid clicks, the context menu and
 * resume all call checkIsTimeoutAndShowTip first; it measures time since mTimeoutFromTimeMillis,
 * which is kept across recreation in the saved state.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.gps.ValidLocationPicker;
import net.fentalio.framework.gps.ValidLocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v004v.camera.PhotoGridViewAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

/**
 * 签到
 */
public abstract class BaseSignActivity extends BaseSignOrReviewActivity implements LocationReceivedListener,
        ValidLocationReceivedListener, AdapterView.OnItemClickListener
{
    /**
     * Values read from the GPS config's no-GPS attendance type; isMatchAttendanceType applies one
     * rule per value.
     */
    public static final int TYPE_TAKE_PHOTOS_OR_LOCATION = 1;//拍照或定位1
    public static final int TYPE_MUST_TAKE_PHOTOS = 2;      //必须拍照2
    public static final int TYPE_MUST_LOCATION = 3;         //必须定位3
    public static final int TYPE_NOT_MUST_LOCATION_AND_TAKE_PHOTOS = 4;//非必须定位及拍照4
    public static final int TYPE_MUST_LOCATION_AND_TAKE_PHOTOS = 5;//必须定位并拍照5
    public static final int TYPE_LOCATION_TIMEOUT_TAKE_PHOTOS = 6;//定位超时后按要求进行拍照6

    /**
     * New random id for each activity instance, exposed to subclasses.
     */
    protected String tid = RandomUtils.getRrandomUUID();

    /**
     * -1 means not yet loaded; getAttendanceType fills it lazily and caches it.
     */
    private int mAttendanceType = -1;

    //定位经度信息
    protected String lonitude;
    //定位纬度信息
    protected String latitude;
    //定位地址信息
    protected String adress;
    /**
     * Set only by the location callbacks, and read by isMatchAttendanceType and
     * setShowLocationText.
     */
    protected boolean isLocateSucceed;
    /**
     * Non-null while a location request is alive; beginGetLocation uses it as a guard so only one
     * client is created.
     */
    private BaiduLocation mBaiduLocation;

    protected AttendanceSetEntity attendanceSetEntity;

    private boolean isNoNeed2CheckGps;
    private PhotoGridViewAdapter gridViewAdapter;

    /**
     * Maximum number of real photos; the empty add-slot entry can make the list one longer.
     */
    private int mdefaultCount = 2;

    /**
     * Baseline from SystemClock.elapsedRealtime for the stay timeout; it is restored from the
     * saved state so recreating the activity does not restart the clock.
     */
    private long mTimeoutFromTimeMillis;

    public static final String EXTRA_KEY_LNG_TIMEOUT_FROM_TIME_MILLIS = "timeoutFromTimeMillis";


    /**
     * Compares only the yyyy-MM-dd part of the entity's time with the inner clock's today. A
     * missing value, or one that does not parse with the "yyyy-MM-dd HH:mm:ss SSS" pattern, throws
     * inside the try, is logged and yields false.
     */
    public static final boolean isTodaySign(SignInEntity curSignInEntity) {
        String probableAttendanceTime = curSignInEntity.getAttendanceDateTime();
        try {
            Calendar todayDate = VSfaInnerClock.getCurrentCalendar();
            String siginTime = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", todayDate);
            if (DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS",probableAttendanceTime)).equals(siginTime)) {
                return true;
            }
        } catch (Exception e) {
            LogEx.e("SignInActivity", e);
        }

        return false;
    }

    /**
     * 检查考勤表中是否已有指定TID与时间的记录
     */
    public boolean IsHaveDateBefore(String tid, String defaultTime) {
        // obj2int's default of 0 makes a null or non-numeric scalar count as "no record".
        return Utils.obj2int(DBHelper.getScalar(R.string.getCountByTID, new Object[]{tid, defaultTime}), 0) != 0;
    }

    private void beginGetLocation() {
        // Returns early while a client is already alive, so repeated resumes do not start a second
        // request.
        if (mBaiduLocation != null) {
            return;
        }

        if (!LocationUtils.checkIfOpenGPS(this)) {
            ToastEx.show(net.fentalio.framework.R.string.info_NeedOpenGPS);
            // The settings screen is opened only on the first pass with GPS off; afterwards the
            // flag is set and the code falls through to start locating anyway.
            if (!isNoNeed2CheckGps) {
                isNoNeed2CheckGps = true;
                LocationUtils.openGpsSetting(BaseSignActivity.this);
                return;
            }
        }

        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(true);
        mBaiduLocation.setIsNeedAddress(true);
        // The location request starts only inside the callback passed to the environment check,
        // and it uses the configured precision (-1 when there is no GPS config).
        AntiFraudChecker.checkEnvironment(BaseSignActivity.this, () -> mBaiduLocation.beginGetLocation(getAttendancePrecision(), BaseSignActivity.this));
    }

    public boolean checkIsTimeoutAndShowTip() {
        // Integer minutes since the baseline. For example, 125000 ms elapsed gives 125000/1000/60
        // = 2, so a limit of 2 minutes already counts as timed out.
        if ((SystemClock.elapsedRealtime() - mTimeoutFromTimeMillis) / 1000 / 60 >= CM01_LesseeCM.getStayTimeoutLimitByMinutes4Attendance()) {
            // The dialog cannot be cancelled; its only button finishes the activity, and callers
            // abort their action when this returns true.
            MessageUtils.showDialogSafely(new AlertDialog.Builder(BaseSignActivity.this).setTitle(TextUtils.getString(R.string.j1005))
                    .setMessage(TextUtils.getString(R.string.f1001)).setCancelable(false)
                    .setIcon(net.fentalio.framework.R.drawable.error).setPositiveButton(this.getString(net.fentalio.framework.R.string.label_Confirm), (DialogInterface dialog, int which) -> this.finish()).create());
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Hides the soft keyboard on every touch-down and still passes the event on normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

            manager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }

    protected int getAttendancePrecision() {
        GPSConfigEntity gpsConfigEntity = new GPSConfigEntity.DAO(this).getGPSConfig();
        if (gpsConfigEntity != null) {
            return gpsConfigEntity.getAttendancePrecision();
        }
        // -1 signals that no GPS config row exists.
        return -1;
    }

    protected int getAttendanceType() {
        if (mAttendanceType == -1) {
            GPSConfigEntity gpsConfigEntity = new GPSConfigEntity.DAO(this).getGPSConfig();
            if (gpsConfigEntity != null) {
                mAttendanceType = gpsConfigEntity.getAttendanceNoGPSType();
            }
            // Covers both a missing config row and a stored -1; either falls back to type 1, so
            // the next call returns the cached value without a query.
            if (mAttendanceType == -1) {
                mAttendanceType = TYPE_TAKE_PHOTOS_OR_LOCATION;
            }
        }
        return mAttendanceType;
    }

    protected boolean getAttendanceTypeIsGpsTimeOutTakePhotos() {
        return getAttendanceType() == TYPE_LOCATION_TIMEOUT_TAKE_PHOTOS;
    }

    private boolean initAndCheckConfigIsOk() {
        AttendanceSetEntity.Dao dao = new AttendanceSetEntity.Dao(this);
        List<AttendanceSetEntity> attendanceList = dao.getAttendanceEntity();
        // Configuration must be exactly one row; both an empty result and multiple rows show a
        // toast and make onCreate finish.
        if (attendanceList == null || attendanceList.isEmpty()) {
            ToastEx.makeTextAndShowLong(getString(R.string.info_lackConfiguration));//未维护考勤设置
            return false;
        }

        if (attendanceList.size() > 1) {
            ToastEx.makeTextAndShowLong(getString(R.string.info_MoreConfiguration));//有多条考勤配置，请与管理员联系
            return false;
        }

        //验证配置是否正确
        attendanceSetEntity = attendanceList.get(0);

        // Each tolerance is parsed with default 0, so empty values pass and only negative numbers
        // are rejected.
        if (Utils.obj2int(attendanceSetEntity.getLateDifftime(), 0) < 0 ||
                Utils.obj2int(attendanceSetEntity.getLeaveDifftime(), 0) < 0 ||
                Utils.obj2int(attendanceSetEntity.getLeaveAbsenteeismDifftime(), 0) < 0 ||
                Utils.obj2int(attendanceSetEntity.getLateAbsenteeismDifftime(), 0) < 0 ||
                Utils.obj2int(attendanceSetEntity.getMaxEndSignOutDifftime(), 0) < 0 ||
                Utils.obj2int(attendanceSetEntity.getMaxStartSignInDifftime(), 0) < 0) {
            ToastEx.makeTextAndShowLong(getString(R.string.info_AttendanceConfigurationError));//设置信息有误，请与管理员联系
            return false;
        }
        return true;
    }

    protected boolean isMatchAttendanceType() {
        final String errorInfo;
        switch (getAttendanceType()) {
            case TYPE_TAKE_PHOTOS_OR_LOCATION:
                // Type 1 needs either a location fix or at least one list entry. Type 6 below uses
                // the same condition but shows the take-pictures message.
                if (!isLocateSucceed && (mPhotoList == null || mPhotoList.isEmpty())) {
                    errorInfo = getString(R.string.info_PleaseAssistPicturesOrWaitingForPositioning);
                    ToastEx.makeTextAndShowLong(errorInfo);
                    return false;
                }
                break;
            case TYPE_MUST_TAKE_PHOTOS:
                if (mPhotoList == null || mPhotoList.isEmpty()) {
                    errorInfo = getString(R.string.info_PleaseTakePictures);
                    ToastEx.makeTextAndShowLong(errorInfo);
                    return false;
                }
                break;
            case TYPE_MUST_LOCATION:
                if (!isLocateSucceed) {
                    errorInfo = getString(R.string.info_PleaseWaitForPositioningComplete);
                    ToastEx.makeTextAndShowLong(errorInfo);
                    return false;
                }
                break;
            // Type 4 places no requirement, so submission always passes this check.
            case TYPE_NOT_MUST_LOCATION_AND_TAKE_PHOTOS:
                break;
            case TYPE_MUST_LOCATION_AND_TAKE_PHOTOS:
                if (!isLocateSucceed) {
                    errorInfo = getString(R.string.info_PleaseWaitForPositioningComplete);
                    ToastEx.makeTextAndShowLong(errorInfo);
                    return false;
                }
                if (mPhotoList == null || mPhotoList.isEmpty()) {
                    errorInfo = getString(R.string.info_PleaseTakePictures);
                    ToastEx.makeTextAndShowLong(errorInfo);
                    return false;
                }
                break;
            case TYPE_LOCATION_TIMEOUT_TAKE_PHOTOS:
                if (!isLocateSucceed && (mPhotoList == null || mPhotoList.isEmpty())) {
                    errorInfo = getString(R.string.info_PleaseTakePictures);
                    ToastEx.makeTextAndShowLong(errorInfo);
                    return false;
                }
                break;
            // Any other configured value blocks submission and shows the raw number.
            default:
                LogEx.e("未知的考勤配置", getAttendanceType());
                ToastEx.makeTextAndShowLong("未知的考勤配置:" + getAttendanceType());
                return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and request code 0 is the one used by
        // takeAssetPhoto.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 0:
                PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                List<PhotoPanelEntity> photoList = photoPanelArgs.PhotoList;
                if (photoList == null || photoList.isEmpty()) {
                    break;
                }
                // Frees room for the new photos by dropping the last entry, which is usually the
                // empty add-slot. Example: list [A, slot] plus 1 new photo gives 1+2 > 2, so the
                // slot is removed. Each new photo is then inserted at the front, giving [new, A],
                // and changeAdapterData adds no slot because the size is already 2.
                if (photoList.size() + mPhotoList.size() > mdefaultCount)
                    mPhotoList.remove(mPhotoList.size() - 1);
                for (PhotoPanelEntity entity : photoList) {
                    SignInPhotoEntity signInPhotoEntity = new SignInPhotoEntity();
                    VSfaConfig.getImageSDFolderPath();
                    signInPhotoEntity.setPhotocURL(entity.getOriginalPath4save());
                    mPhotoList.add(0, signInPhotoEntity);
                }
                // changeAdapterData runs before refresh so the add-slot is restored when fewer
                // than two photos remain.
                changeAdapterData();
                gridViewAdapter.refresh();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; only the yes button's listener finishes the activity.
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_exit, R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                BaseSignActivity.this.finish();
            }
        });

    }

    @Override
    protected final void onButtonRightClick() {
        if (checkIsTimeoutAndShowTip()) {
            return;
        }
        onButtonRightClickNow();
    }

    protected abstract void onButtonRightClickNow();

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (checkIsTimeoutAndShowTip()) {
            return true;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // A position of -1 means the menu did not come from a grid item.
        if (info.position == -1) { // 加上这个判断，否则会报错
            return false;
        }
        SignInPhotoEntity entity;
        int itemId = item.getItemId();
        // Menu item ids are the label resource ids added in onCreateContextMenu.
        if (itemId == R.string.label_delete) {
            if (mPhotoList == null || mPhotoList.isEmpty()) {
                return false;
            }
            entity = mPhotoList.get(info.position);
            // The empty add-slot entry cannot be deleted.
            if (TextUtils.isEmpty(entity.getPhotocURL())) {
                return false;
            }
            // After removal changeAdapterData re-adds the slot. Example: [A, B] minus A gives [B],
            // then [B, slot].
            mPhotoList.remove(info.position);
            changeAdapterData();
            gridViewAdapter.refresh();
            return true;
        } else if (itemId == R.string.label_ViewBigPic) {
            entity = mPhotoList.get(info.position);
            ShowBigPicActivity.showImage(this, VSfaConfig.getImageSDFile(entity.getPhotocURL()).getAbsolutePath());
            return true;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This is set before super.onCreate so the baseline exists even if onCreate stops early. A
        // fresh start uses the current elapsed time; a recreation reuses the saved baseline, or 0
        // if the key is absent.
        mTimeoutFromTimeMillis = savedInstanceState == null ? SystemClock.elapsedRealtime() : savedInstanceState.getLong(EXTRA_KEY_LNG_TIMEOUT_FROM_TIME_MILLIS, 0);
        super.onCreate(savedInstanceState);
        // On bad or missing attendance settings the activity finishes before any grid or location
        // setup runs.
        if (!initAndCheckConfigIsOk()) {
            this.finish();
            return;
        }
        txvHourMins.setText(VSfaInnerClock.getCurrentHM());
        txvYearMonths.setText(VSfaInnerClock.getCurrentYMD());


        // The adapter shares the same mPhotoList instance, so list edits only show after
        // changeAdapterData and refresh.
        gridViewAdapter = new PhotoGridViewAdapter(this, R.layout.item_view_only_image, mPhotoList, 3);

        gvPhoto.setAdapter(gridViewAdapter);
        gvPhoto.setOnItemClickListener(this);
        // Long-press is disabled; the context menu opens only through onItemClick's
        // openContextMenu.
        gvPhoto.setLongClickable(false);
        gvPhoto.setOnItemLongClickListener(null);
        this.registerForContextMenu(gvPhoto);
        gvPhoto.setVisibility(View.VISIBLE);

        // For type 6 the picker dialog handles location once here, and onResumeNow then skips the
        // location client.
        if (getAttendanceTypeIsGpsTimeOutTakePhotos()) {
            ValidLocationPicker validLocationPicker = new ValidLocationPicker(this);
            validLocationPicker.setLocationPickerListener(this);
            validLocationPicker.setIsNeedAddress(true);
            validLocationPicker.setIsDetailMode(VSfaConfig.getIsGpsDetail());
            // GPS is not forced and the dialog cannot be cancelled; its timeout comes from the
            // lessee setting and its accuracy threshold from getAttendancePrecision.
            validLocationPicker.setIsForceNeedGps(false);
            validLocationPicker.setIsEnableCancel(false);
            validLocationPicker.setTimeOutInSeconds(CM01_LesseeCM.getAttendanceGpsTimeOut());
            validLocationPicker.setValidAccuracy(getAttendancePrecision());
            validLocationPicker.show();
        }

        changeAdapterData();
        gridViewAdapter.refresh();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v == gvPhoto) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = info.position;
            // Delete and view are offered only when the list has more than one entry and the
            // pressed entry holds a photo path, so the lone add-slot gets no menu.
            if (mPhotoList.size() > 1 && !TextUtils.isEmptyOrOnlyWhiteSpace(mPhotoList.get(position).getPhotocURL())) {
                menu.add(0, R.string.label_delete, 1, R.string.label_delete);
                menu.add(0, R.string.label_ViewBigPic, 0, R.string.label_ViewBigPic);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the location client and clears the field so no callback relies on it after
        // destruction.
        BaiduLocation.closeSilently(mBaiduLocation);
        mBaiduLocation = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (checkIsTimeoutAndShowTip()) {
            return;
        }
        SignInPhotoEntity entity = (SignInPhotoEntity) parent.getAdapter().getItem(position);
        // An entry with an empty path or the literal text "null" is the add-slot. The adapter's
        // count, placeholder included, decides how many more shots the camera allows.
        if (TextUtils.isEmpty(entity.getPhotocURL()) || "null".equals(entity.getPhotocURL())) {
            takeAssetPhoto(parent.getAdapter().getCount());
            return;
        }

        this.openContextMenu(view);
    }

    @Override
    public void onLocateFailed(LocationEx locationEx) {
        // A failure clears the success flag, so isMatchAttendanceType blocks the
        // location-dependent types until a later success.
        isLocateSucceed = false;
        ToastEx.makeTextAndShowLong(getString(R.string.info_PositioningFailure));
        setShowLocationText();
    }

    @Override
    public void onLocateSuccess(LocationEx locationEx) {
        isLocateSucceed = true;
        setLocationAddress(locationEx);
        setShowLocationText();
    }

    @Override
    public void onReceivedValidLocation(Object source, LocationEx location) {
        isLocateSucceed = true;
        setLocationAddress(location);
        setShowLocationText();

        // Stops any running client once a valid fix arrives, and clears the field so
        // beginGetLocation can create a new client later.
        BaiduLocation.closeSilently(mBaiduLocation);
        mBaiduLocation = null;
    }

    @Override
    protected void onResumeNow() {
        if (checkIsTimeoutAndShowTip()) {
            return;
        }
        // Runs on every resume that is not timed out; beginGetLocation starts only after the
        // permission request returns.
        if (!getAttendanceTypeIsGpsTimeOutTakePhotos()) {
            PermissionUtils.showResonTipsThenRequestPermissions(getContext(),this::beginGetLocation, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the timeout baseline that onCreate reads back under the same key.
        outState.putLong(EXTRA_KEY_LNG_TIMEOUT_FROM_TIME_MILLIS, mTimeoutFromTimeMillis);
        super.onSaveInstanceState(outState);
    }

    private void setLocationAddress(LocationEx location) {
        // Coordinates are kept as text; setShowLocationText parses them back to decide what to
        // display.
        lonitude = String.valueOf(location.getLongitude());
        latitude = String.valueOf(location.getLatitude());
        adress = location.getAddress();
    }


    public void setShowLocationText() {
        String locText;
        // Display priority: the address, then the coordinates, then one text when no location
        // succeeded and another otherwise.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(adress)) {
            txvShowLocation.setText(adress);
        } else if (Utils.obj2double(lonitude, -1) > 0 && Utils.obj2double(lonitude, -1) > 0) {
            locText = String.format(TextUtils.getString(R.string.label_text_NotDetaiAddress), lonitude, latitude);
            txvShowLocation.setText(locText);
        } else if (!isLocateSucceed) {
            txvShowLocation.setText(TextUtils.getString(R.string.z2060));
        } else {
            txvShowLocation.setText(R.string.label_ThePositioningFailure);
        }
    }

    private void takeAssetPhoto(int count) {
        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
        // Allows enough shots to reach mdefaultCount. Example: only the slot gives count 1, so
        // 2+1-1 = 2 shots; [A, slot] gives count 2, so 1 shot.
        photoPanelArgs.MaxPhotoTakeCount = mdefaultCount + 1 - count;
        photoPanelArgs.StartMode = 1;
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        photoPanelArgs.DefaultStartFrontCamera = CM01_LesseeCM.isDefaultStartFrontCamera4TakeAttendancePhoto();
        photoPanelArgs.addWaterMark("05", adress);
        // Request code 0 routes the result to onActivityResult's case 0.
        PhotoPanelActivity.openPhotoPanel(this, 0, photoPanelArgs);
    }
}
