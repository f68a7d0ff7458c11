/*
 * Records a promotion staff member's attendance at a customer, with photos, the current location,
 * an optional flight, an optional face check and a remark. The sign type comes from the launching
 * intent. -1 (also the value when the extra is absent) is a free mode with no flight row. Other
 * values look up today's plan to preselect a customer and flight, and those modes also require a
 * flight and check distance against the flight's attendance settings. onCreate starts locating,
 * loads customers and the plan, applies any customer id from the intent, then starts face
 * verification. The photo grid shares mPhotoList, which ends in an empty placeholder cell, and a
 * face capture is inserted at index 0. Confirm runs checkIsOk and then toSignIn, which saves the
 * record and photos in one transaction, queues their upload and closes the screen.
 */
package net.fentalio.vsfa.v101v.attendance.promotion;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.R;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v004v.camera.OpenCameraFaceVerifyActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v004v.camera.WatermarkUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v101v.attendance.SignInPhotoEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;

public class PromotionAttendanceActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, LocationReceivedListener {
    /**
     * Intent extra read by getSignType with a default of -1. In initData, 0 looks up the nearest
     * sign-in plan, 1 the nearest sign-out plan, and any other non -1 value selects no plan.
     */
    public static final String ACTION_ATTENDANCE_SIGN_TYPE = "ACTION_ATTENDANCE_SIGN_TYPE";
    /**
     * Must be initialised in initData before its id map or per-customer flight list is read.
     */
    protected final MS208_PromotionFlightModel mMS208_PromotionFlightModel = new MS208_PromotionFlightModel();
    /**
     * Cap on grid entries: refreshPhotoAdapter stops appending the empty placeholder cell once the
     * list holds this many entries.
     */
    private final int DEFAULT_TAKE_PHOTOS_COUNT = 2;
    /**
     * Bundle key that carries the timeout baseline across activity recreation, so the stay limit
     * is not reset.
     */
    public static final String EXTRA_KEY_LNG_TIMEOUT_FROM_TIME_MILLIS = "timeoutFromTimeMillis";
    private TextView tvCustomerName;
    private EditText edtMark;
    /**
     * Integer.MIN_VALUE marks "not yet read", so getSignType reads the intent only once and caches
     * the result.
     */
    private int mSignType = Integer.MIN_VALUE;
    /**
     * Last valid fix, set only by onReceivedValidLocation. checkIsOk refuses to save while it is
     * null.
     */
    private LocationEx currentLocation;
    private GridView gvPhoto;
    /**
     * Shared by reference with gridViewAdapter. An entry with an empty URL is the placeholder cell
     * that opens the camera when tapped.
     */
    private List<SignInPhotoEntity> mPhotoList = new ArrayList<>();
    private PromotionAttendancePhotoAdapter gridViewAdapter;
    /**
     * Customers keyed by id. Every value receives each new fix so that getDistance in checkIsOk
     * reflects the current position.
     */
    private Map<String, CustomerEntity> mCustomerMap = new HashMap<>();
    private BaiduLocation mBaiduLocation;
    private TextView txvShowLocation;
    /**
     * Set the first time the GPS settings screen is opened. A later attempt with GPS still off
     * shows the toast and then locates anyway instead of reopening settings.
     */
    private boolean isNoNeed2CheckGps;
    /**
     * Lets setShowLocationText tell "still waiting" apart from "located but no usable data".
     */
    private boolean isLocateSucceed;
    private TextView tvFlight;
    private CustomerEntity mSelectedCustomer;
    private MS208_PromotionFlightEntity mSelectedFlight;
    private GPSConfigEntity mGPSConfig;
    /**
     * Baseline taken from SystemClock.elapsedRealtime, which keeps counting even if the user
     * changes the wall clock.
     */
    private long mTimeoutFromTimeMillis;
    private boolean mFaceValidated;
    private double mFaceValidatedScore;
    private int mFaceValidatedLiveness;
    /**
     * When true, onCreateContextMenu gives position 0 (the face capture) only a view option, so it
     * cannot be deleted.
     */
    private boolean mFaceVerifyNeed;

    /**
     * If GPS is off, the first call only opens the settings screen and returns, while later calls
     * continue. Any previous client is closed before a new one is built, so only one listener
     * reports to this activity. The request starts only from the anti-fraud check's callback, and
     * results arrive in onReceivedValidLocation.
     */
    private void beginGetLocation() {
        if (!LocationUtils.checkIfOpenGPS(this)) {
            ToastEx.show(R.string.info_NeedOpenGPS);
            if (!isNoNeed2CheckGps) {
                isNoNeed2CheckGps = true;
                LocationUtils.openGpsSetting(this);
                return;
            }
        }

        BaiduLocation.closeSilently(mBaiduLocation);
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(true);
        mBaiduLocation.setIsNeedAddress(true);
        // The attendance precision from the GPS config is passed as the maximum expire time in
        // seconds for the location request.
        int maxExpireTimeSeconds = getAttendancePrecision();
        AntiFraudHelper.runAntiFraudCheck(this,
                ()->mBaiduLocation.beginGetLocation(maxExpireTimeSeconds, PromotionAttendanceActivity.this));
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast: first photo,
     * customer, flight (plan modes only), location, then distance. The distance limit comes from
     * the flight's attendance config in plan modes and from the GPS config's visit distance in
     * free mode, and 0 disables it. Example: a limit of 500 and a customer distance of 620 rejects
     * the sign.
     */
    private boolean checkIsOk() {
        // Only index 0 is tested. It holds the face capture when verification ran, otherwise the
        // first taken photo. A list holding only the placeholder fails here.
        if (mPhotoList == null || mPhotoList.isEmpty() || TextUtils.isEmptyOrOnlyWhiteSpace(mPhotoList.get(0).getPhotocURL())) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1528));
            return false;
        }
        if (mSelectedCustomer == null) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1573));
            return false;
        }
        if (isV1() && mSelectedFlight == null) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1586));
            return false;
        }
        if (currentLocation == null) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1336));
            return false;
        }
        if (isV1()) {
            // mSelectedFlight is non-null here because the flight check above already returned for
            // plan modes.
            MS237_AttendanceCMEntity item = new MS237_AttendanceCMEntity.DAO(mContext)
                    .getItemById(mSelectedFlight.getMS237_AttendanceCMTid());
            if (item != null) {
                // An unparsable or missing value becomes 0, which means no distance limit for this
                // flight.
                int effectDistance = Utils.obj2int(item.getEffectDistance(), 0);
                if (effectDistance != 0) {
                    // The distance depends on the location last pushed into this customer by
                    // onReceivedValidLocation or onCustomerSelected.
                    if (mSelectedCustomer.getDistance() > effectDistance) {
                        ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1037));
                        return false;
                    }
                }
            }

        } else if (isV2()) {
            int effectDistanceInt = getGPSConfig().getVisitValidDistance();
            if (effectDistanceInt != 0) {
                if (mSelectedCustomer.getDistance() > effectDistanceInt) {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1037));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Elapsed minutes use integer division. Example: with a 30-minute limit, 1,799,000 ms gives 29
     * and passes, while 1,800,000 ms gives 30 and times out. The dialog cannot be cancelled, and
     * its only button finishes the activity. Returning true tells callers to drop the current
     * action.
     */
    public boolean checkIsTimeoutAndShowTip() {
        boolean isTimeout1 = ((SystemClock.elapsedRealtime() - mTimeoutFromTimeMillis) / 1000 / 60) >= CM01_LesseeCM.getStayTimeoutLimitByMinutes4Attendance();
        if (isTimeout1) {
            MessageUtils.showDialogSafely(new AlertDialog.Builder(this)//
                    .setTitle(TextUtils.getString(net.fentalio.vsfa.R.string.j1005))//
                    .setMessage(TextUtils.getString(net.fentalio.vsfa.R.string.f1001))//
                    .setCancelable(false)//
                    .setIcon(R.drawable.error)//
                    .setPositiveButton(
                            getString(R.string.label_Confirm),//
                            (dialog, which) -> {
                                finish();
                            }).create());
            return true;
        }
        return false;
    }

    /**
     * Protected so that a subclass can supply a different precision for the location request.
     */
    protected int getAttendancePrecision() {
        return getGPSConfig().getAttendancePrecision();
    }

    @NonNull
    public GPSConfigEntity getGPSConfig() {
        // The config is loaded from the database once and reused for the activity's lifetime.
        if (mGPSConfig == null) {
            mGPSConfig = new GPSConfigEntity.DAO(this).getGPSConfig();
        }
        return mGPSConfig;
    }

    public int getSignType() {
        if (mSignType == Integer.MIN_VALUE) {
            mSignType = getIntent().getIntExtra(ACTION_ATTENDANCE_SIGN_TYPE, -1);
        }
        return mSignType;
    }

    /**
     * Returns "" for a null view, otherwise the trimmed text, so the record fields are never null
     * from this path.
     */
    private String getTextValue(TextView textView) {
        return (textView == null ? "" : textView.getText().toString().trim());
    }

    /**
     * The flight model is initialised first because the plan lookup below resolves flights through
     * its id map. The customer source depends on the RS130 flag. In plan modes, today's date is
     * parsed to a midnight calendar and formatted with milliseconds, then the plan nearest to the
     * current hour and minute preselects the customer and flight. A ParseException is only
     * printed, which leaves nothing preselected.
     */
    public void initData() {
        mMS208_PromotionFlightModel.init();//初始化药代航班信息
        if (CM01_LesseeCM.isEnableRS130()) {
            mCustomerMap.putAll(new CustomerEntity.CustomerDao(this).getMap4PromotionOnly());
        } else {
            mCustomerMap.putAll(new CustomerEntity.CustomerDao(this).getMap());
        }
        if (isV1()) {//初始化药代计划
            try {
                MS207_PromotionPlanEntity.DAO dao = new MS207_PromotionPlanEntity.DAO(this);
                MS207_PromotionPlanEntity e;
                // Parses today's year-month-day string, so the calendar's time fields are zero
                // when it is formatted below.
                Calendar calendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", VSfaInnerClock.getCurrentYMD3());
                switch (getSignType()) {
                    case 0://获取最接近当前时间的迟到或签到
                        e = dao.getSpecifiedSignInTimePlan(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",calendar), VSfaInnerClock.getCurrentHM());
                        break;
                    case 1://获取最接近当前时间的签退
                        e = dao.getSpecifiedSignOutTimePlan(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",calendar), VSfaInnerClock.getCurrentHM());
                        break;
                    default:
                        e = null;
                        break;
                }
                // A plan whose customer or flight is missing from the maps leaves that label and
                // selection empty without an error.
                if (e != null) {
                    mSelectedCustomer = mCustomerMap.get(e.getCustomerID());//诊所名称
                    if (mSelectedCustomer != null) {
                        tvCustomerName.setText(mSelectedCustomer.getCustomerName());
                    }
                    mSelectedFlight = mMS208_PromotionFlightModel.getPromotionFlightIdAndEntityMap().get(e.getPromotionFlightID());//航班
                    if (mSelectedFlight != null) {
                        tvFlight.setText(mSelectedFlight.getFlightDesc());
                    }
                }

            } catch (ParseException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Plan mode: any sign type except -1. isV2 is its exact complement.
     */
    private boolean isV1() {
        return getSignType() != -1;//主动签到
    }

    private boolean isV2() {
        return getSignType() == -1;//主动签到
    }

    /**
     * Handles only request 0, which takePhoto's panel uses, and only RESULT_OK. The trailing
     * placeholder is removed, each returned photo is appended by its save path, and
     * refreshPhotoAdapter re-adds a placeholder if under the cap. Example: [face, placeholder]
     * plus one photo gives [face, p1], size 2, so no placeholder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        if (requestCode == 0) {
            PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
            List<PhotoPanelEntity> photoDialogEntityList = photoPanelArgs.PhotoList;
            if (photoDialogEntityList != null && !photoDialogEntityList.isEmpty()) {
                List<PhotoPanelEntity> onActivityResultEntities = photoPanelArgs.PhotoList;
                // The tapped cell was the placeholder, which refreshPhotoAdapter keeps at the end,
                // so removing the last entry drops exactly that cell.
                mPhotoList.remove(mPhotoList.size() - 1);
                for (PhotoPanelEntity entity : onActivityResultEntities) {
                    SignInPhotoEntity signInPhotoEntity = new SignInPhotoEntity();
                    signInPhotoEntity.setPhotocURL(entity.getOriginalPath4save());
                    mPhotoList.add(signInPhotoEntity);
                }
                refreshPhotoAdapter();
            }
        }
    }

    /**
     * Leaves only through the confirm button of the question dialog. Cancel keeps the screen and
     * any unsaved input.
     */
    @Override
    public void onBackPressed() {
        MessageUtils.showQuestionMessageBox(this,//
                net.fentalio.vsfa.R.string.label_sure_back,//
                net.fentalio.vsfa.R.string.label_cancel,//
                null,//
                net.fentalio.vsfa.R.string.label_sure,//
                new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialogInterface, int i) {
                        PromotionAttendanceActivity.this.finish();
                    }
                });
    }

    /**
     * The timeout gate runs before every click, so no action happens after the stay limit. The
     * location label clears its text, shows the permission reasons and calls beginGetLocation once
     * permissions are granted. The customer label opens a picker whose result goes to
     * onCustomerSelected. The flight label needs a customer first and lists only that customer's
     * flights.
     */
    @Override
    public void onClick(View v) {
        if (checkIsTimeoutAndShowTip()) {
            return;
        }
        final int id = v.getId();
        if (id == net.fentalio.vsfa.R.id.btnLeft) {
            onBackPressed();
        } else if (id == net.fentalio.vsfa.R.id.btnRight) {
            toSignIn();
        } else if (id == net.fentalio.vsfa.R.id.txvShowLocation) {
            txvShowLocation.setText(null);
            PermissionUtils.showResonTipsThenRequestPermissions(getContext(), this::beginGetLocation,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        } else if (id == net.fentalio.vsfa.R.id.txvCustomerName) {//选择门店
            AvoidOnActivityResultListener listener = new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int requestCode, Intent data) {
                    if (requestCode != RESULT_OK) return;
                    onCustomerSelected(data);
                }
            };
            if (CM01_LesseeCM.isEnableRS130()) {
                CustomerListSelectMode4PromotionOnlyActivity.start(mContext, listener);
            } else {
                CustomerListSelectModeActivity.start(mContext, listener);
            }
        } else if (id == net.fentalio.vsfa.R.id.tvFlight) {
            if (mSelectedCustomer == null) {
                ToastEx.show(TextUtils.getString(net.fentalio.vsfa.R.string.p1518));
                return;
            }
            MessageUtils.showSingleChoiceListDialog(mContext
                    , TextUtils.getString(net.fentalio.vsfa.R.string.info_choose)
                    , mMS208_PromotionFlightModel.getPromotionFlightKeyValueEntityListByCustomerId(mSelectedCustomer.getTID())
                    , mSelectedFlight == null ? null : new KeyValueEntity(mSelectedFlight.getTID(), null)
                    , new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                        @Override
                        public boolean equals(@NonNull KeyValueEntity newItem, @NonNull KeyValueEntity oldItem) {
                            return newItem.getKey().equalsIgnoreCase(oldItem.getKey());
                        }
                    }
                    , new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                        @Override
                        public void OnSingleItemsSelected(@Nullable KeyValueEntity item) {
                            // A dismissal without a choice keeps the previous flight and label.
                            if (item == null) return;
                            tvFlight.setText(item.getValue());
                            mSelectedFlight = mMS208_PromotionFlightModel.getPromotionFlightIdAndEntityMap().get(item.getKey());//航班
                        }
                    });
        }
    }

    /**
     * Position -1 means the menu was not opened on a grid item. Delete refuses the placeholder,
     * removes the entry and lets refreshPhotoAdapter restore a placeholder when below the cap.
     * View resolves the stored URL against the image folder.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        //noinspection ConstantConditions
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = menuInfo.position;
        if (position == -1) {
            return false;
        }
        int itemId = item.getItemId();
        if (itemId == net.fentalio.vsfa.R.string.label_delete) {
            if (mPhotoList == null || mPhotoList.isEmpty()) {
                return false;
            }
            String photoCURL = mPhotoList.get(position).getPhotocURL();
            if (TextUtils.isEmpty(photoCURL)) {
                return false;
            }
            mPhotoList.remove(position);
            refreshPhotoAdapter();
        } else if (itemId == net.fentalio.vsfa.R.string.label_ViewBigPic) {
            ShowBigPicActivity.showImage(this, VSfaConfig.getImageSDFile(mPhotoList.get(position).getPhotocURL()).getAbsolutePath());
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that restored state keeps the original baseline. A restored
        // bundle without the key yields 0, and elapsed time then counts from device boot.
        mTimeoutFromTimeMillis = savedInstanceState == null
                ? SystemClock.elapsedRealtime()
                : savedInstanceState.getLong(EXTRA_KEY_LNG_TIMEOUT_FROM_TIME_MILLIS, 0);
        super.onCreate(savedInstanceState);
        setContentView(net.fentalio.vsfa.R.layout.activity_promotion_attendance);

        findViewById(net.fentalio.vsfa.R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView) findViewById(net.fentalio.vsfa.R.id.txvTitle)).setText(TextUtils.getString(net.fentalio.vsfa.R.string.z2094));
        //noinspection ConstantConditions
        Button buttonRight = (Button) findViewById(net.fentalio.vsfa.R.id.btnRight);
        buttonRight.setOnClickListener(new OnNoRepeatClickListener(this));//
        buttonRight.setText(net.fentalio.vsfa.R.string.label_ok);
        Calendar now = VSfaInnerClock.getCurrentCalendar();
        ((TextView) findViewById(net.fentalio.vsfa.R.id.tvYearMonths)).setText(DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", now));
        ((TextView) findViewById(net.fentalio.vsfa.R.id.tvHourMins)).setText(DateTimeUtils.getFormatedDateTime("HH:mm", now));
        // The adapter receives mPhotoList itself, so list edits show after
        // gridViewAdapter.refresh().
        gridViewAdapter = new PromotionAttendancePhotoAdapter(this, net.fentalio.vsfa.R.layout.item_view_only_image, mPhotoList, 3);
        gvPhoto = (GridView) findViewById(net.fentalio.vsfa.R.id.gridView1);
        gvPhoto.setOnItemClickListener(this);
        // Long-press is turned off. The context menu is opened explicitly from onItemClick for
        // cells that already hold a photo.
        gvPhoto.setLongClickable(false);
        gvPhoto.setOnItemLongClickListener(null);
        gvPhoto.setAdapter(gridViewAdapter);
        registerForContextMenu(gvPhoto);

        txvShowLocation = (TextView) findViewById(net.fentalio.vsfa.R.id.txvShowLocation);
        txvShowLocation.setOnClickListener(new OnNoRepeatClickListener(this));
        // Simulates a tap, which goes through onClick (timeout check, permissions) and starts the
        // first location request.
        txvShowLocation.performClick();

        tvCustomerName = (TextView) findViewById(net.fentalio.vsfa.R.id.txvCustomerName);
        tvCustomerName.setOnClickListener(new OnNoRepeatClickListener(PromotionAttendanceActivity.this));
        tvFlight = (TextView) findViewById(net.fentalio.vsfa.R.id.tvFlight);//药代2.0去掉航班选择
        tvFlight.setOnClickListener(new OnNoRepeatClickListener(PromotionAttendanceActivity.this));
        // Free mode hides the whole flight row and gives the separator line the same visibility.
        View flightItemView = (View) tvFlight.getParent();
        flightItemView.setVisibility(isV2()?View.GONE:View.VISIBLE);
        findViewById(net.fentalio.vsfa.R.id.items_separator_line).setVisibility(flightItemView.getVisibility());

        edtMark = (EditText) findViewById(net.fentalio.vsfa.R.id.edtMark);
        // initData runs before onCustomerSelected, so a CustomerId in the launching intent
        // overrides the plan's customer. If the intent has none, the plan's choice stays.
        // refreshPhotoAdapter creates the first placeholder cell.
        initData();
        refreshPhotoAdapter();
        onCustomerSelected(getIntent());

        // Started last, so the face capture can be inserted at index 0 ahead of the placeholder
        // cell.
        startFaceVerify();
    }

    /**
     * Only grid items get a menu. With face verification on, position 0 offers viewing only. Other
     * cells with an empty or blank URL get no menu, and cells holding a photo get delete and view.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v == gvPhoto && !mPhotoList.isEmpty()) {
            if (this.mFaceVerifyNeed) {
                if (((AdapterView.AdapterContextMenuInfo) menuInfo).position == 0) {
                    menu.add(0, net.fentalio.vsfa.R.string.label_ViewBigPic, 0, net.fentalio.vsfa.R.string.label_ViewBigPic);
                    return;//拍照本人需特殊，禁止显示删除拍照本人
                }
            }
            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            String photoCURL = mPhotoList.get(position).getPhotocURL();
            if (TextUtils.isEmptyOrOnlyWhiteSpace(photoCURL)) {
                return;
            }
            menu.add(0, net.fentalio.vsfa.R.string.label_delete, 1, net.fentalio.vsfa.R.string.label_delete);
            menu.add(0, net.fentalio.vsfa.R.string.label_ViewBigPic, 0, net.fentalio.vsfa.R.string.label_ViewBigPic);
        }
    }

    /**
     * A customer from the map is used directly. Otherwise the entity is rebuilt from the intent
     * extras, added to the map so later fixes update its distance, given the current location, and
     * labelled from the CustomerName extra. If neither source works, the selection becomes null,
     * an error is logged and a toast is shown.
     */
    private void onCustomerSelected(Intent data) {
        String customerId = data.getStringExtra("CustomerId");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerId)) {
            return;
        }
        mSelectedCustomer = mCustomerMap.get(customerId);
        if (mSelectedCustomer == null) {
            mSelectedCustomer = CustomerListSelectModeActivity.getCustomerEntityFromIntentData(data);
            if (mSelectedCustomer == null) {
                LogEx.e(mContext.getClass().getSimpleName(), "无法正常拿到附近门店Entity", "customerId=", customerId, "data=", data);
                ToastEx.makeTextAndShowLong("意料外的情况,请联系客服获取帮助");
                return;
            }
            mCustomerMap.put(customerId, mSelectedCustomer);
            mSelectedCustomer.setCurrentLocation(currentLocation);
            tvCustomerName.setText(data.getStringExtra("CustomerName"));
        } else {
            tvCustomerName.setText(mSelectedCustomer.getCustomerName());
        }
    }

    /**
     * The timeout gate comes first. A placeholder cell (empty URL or the literal "null") opens the
     * camera, passing the grid count including that placeholder. A cell holding a photo opens its
     * context menu.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (checkIsTimeoutAndShowTip()) {
            return;
        }

        SignInPhotoEntity item = (SignInPhotoEntity) parent.getAdapter().getItem(position);
        if (TextUtils.isEmpty(item.getPhotocURL()) || "null".equals(item.getPhotocURL())) {
            takeAssetPhoto(parent.getAdapter().getCount());
        } else {
            openContextMenu(view);
        }
    }

    /**
     * The client is stopped on pause and not restarted on resume. A new request needs another tap
     * on the location label.
     */
    @Override
    public void onPause() {
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
    }

    /**
     * The client closes after the first valid fix, so no further updates arrive. The fix is then
     * pushed into every known customer for the distance check.
     */
    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        BaiduLocation.closeSilently(mBaiduLocation);
        isLocateSucceed = true;
        currentLocation = location;
        for (CustomerEntity e : mCustomerMap.values()) {
            e.setCurrentLocation(location);
        }
        setShowLocationText();
    }

    /**
     * Re-checks the stay limit whenever the screen returns to the foreground, for example after
     * the camera or a picker.
     */
    @Override
    protected void onResumeNow() {
        super.onResumeNow();
        checkIsTimeoutAndShowTip();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the original baseline so that recreation does not restart the timeout.
        outState.putLong(EXTRA_KEY_LNG_TIMEOUT_FROM_TIME_MILLIS, mTimeoutFromTimeMillis);
        super.onSaveInstanceState(outState);
    }

    /**
     * Appends a placeholder only when the list is empty, or when its last entry holds a photo and
     * the size is under the cap. Examples: [] becomes [placeholder], [face] becomes [face,
     * placeholder], while [face, p1] and [placeholder] stay unchanged.
     */
    protected void refreshPhotoAdapter() {
        if (!mPhotoList.isEmpty()) {
            if (TextUtils.isEmpty(mPhotoList.get(mPhotoList.size() - 1).getPhotocURL()) || this.mPhotoList.size() >= DEFAULT_TAKE_PHOTOS_COUNT) {
                gridViewAdapter.refresh();
                return;
            }
        }
        this.mPhotoList.add(new SignInPhotoEntity());
        gridViewAdapter.refresh();
    }

    /**
     * Shows the address when present, otherwise the coordinates when both are positive, otherwise
     * a waiting text before any fix and a failure text after one. This is called only after
     * currentLocation is set.
     */
    public void setShowLocationText() {
        String msg = currentLocation.getAddress();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(msg)) {
            txvShowLocation.setText(msg);
            return;
        }
        // Zero or negative coordinates are treated as having no usable position.
        if (currentLocation.getLongitude() > 0 && currentLocation.getLatitude() > 0) {
            txvShowLocation.setText(String.format(TextUtils.getString(net.fentalio.vsfa.R.string.label_text_NotDetaiAddress), currentLocation.getLongitude(), currentLocation.getLatitude()));
        } else if (!isLocateSucceed) {
            txvShowLocation.setText(TextUtils.getString(net.fentalio.vsfa.R.string.z2060));
        } else {
            txvShowLocation.setText(net.fentalio.vsfa.R.string.label_ThePositioningFailure);
        }
    }

    //region 药代拜访签到和签退前拍摄本人照

    private void startFaceVerify() {
        // Only verify types 1 and 2 start the camera, and type 1 passes true. On failure, only
        // type 1 cancels and closes the screen. Adding an ID card restarts verification. Success
        // stores the scores and adds the watermarked capture as the first photo.
        int faceVerifyType = CM01_LesseeCM.getPromotionAttendanceFaceVerifyType();
        if (!(faceVerifyType == 1 || faceVerifyType == 2)) {
            //其他类型都不校验
            return;
        }
        mFaceVerifyNeed = true;
        OpenCameraFaceVerifyActivity.start(this, faceVerifyType == 1,
                new OpenCameraFaceVerifyActivity.OnActivityResultListener() {
                    // An anonymous class has no constructor, so the type is stored through
                    // setFaceVerifyType, chained onto the instance as it is passed to start.
                    private int mFaceVerifyType;

                    @Override
                    public void onFailed() {
                        // For type 2, a failure leaves the screen open with mFaceValidated false,
                        // and that false value is saved.
                        if (mFaceVerifyType == 1) {//强制校验
                            {//直接关闭
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onIdCardAddedSuccess() {//如果添加了新的身份证照，则可立即重新进行人脸比对
                        // Calls startFaceVerify again from the beginning, including re-reading the
                        // verify type and setting the flag.
                        startFaceVerify();
                    }

                    @Override
                    public void onSuccess(boolean faceValidated, double faceValidatedScore, int faceValidatedLiveness, String faceValidatedCaptureImagePath) {
                        mFaceValidated = faceValidated;
                        mFaceValidatedScore = faceValidatedScore;
                        mFaceValidatedLiveness = faceValidatedLiveness;
                        startFaceVerify_onFaceVerifySuccess_addWaterMaker(faceValidatedCaptureImagePath);
                    }

                    public OpenCameraFaceVerifyActivity.OnActivityResultListener setFaceVerifyType(int faceVerifyType) {
                        this.mFaceVerifyType = faceVerifyType;
                        return this;
                    }
                }
                .setFaceVerifyType(faceVerifyType));
    }

    /**
     * Watermarks the capture with the current address, or "" if no fix yet, saves it back to
     * storage and recycles the bitmap. On success the photo goes to index 0, where checkIsOk and
     * the context menu treat it as the face photo.
     */
    private void startFaceVerify_onFaceVerifySuccess_addWaterMaker(String imagePath) {
        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
        photoPanelArgs.addWaterMark("05"
                , currentLocation != null ? currentLocation.getAddress() : "");
        Bitmap bitmap = WatermarkUtils.addWatermarkWhenNeed(ImageUtils.getBitmap(imagePath),
                photoPanelArgs,
                VSfaInnerClock.getCurrentCalendar());
        String newImagePath = ImageUtils.saveBitmapToSd(bitmap,
                VSfaConfig.getImageQuantity(),
                imagePath);
        ImageUtils.recycleQuietly(bitmap);
        // On success the capture is added as the face photo. On failure it logs, shows a toast
        // and restarts verification without adding the capture.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(newImagePath)
                && FileUtils.exists(newImagePath)) {
            SignInPhotoEntity signInPhotoEntity = new SignInPhotoEntity();
            // The stored URL is relative to the image folder, and ShowBigPicActivity and the
            // upload resolve it against that folder.
            signInPhotoEntity.setPhotocURL(imagePath.replace(VSfaConfig.getImageSDFolderPath(), ""));
            mPhotoList.add(0, signInPhotoEntity);
            gridViewAdapter.refresh();
        } else {
            LogEx.e(this.getClass().getName(), "saveBitmapToSd失败！返回的新路径为空！",
                    "oldImagePath=", imagePath);
            ToastEx.makeTextAndShowLong(TextUtils.getString(net.fentalio.vsfa.R.string.p1080));
            startFaceVerify();
        }
    }
    //endregion

    private void takeAssetPhoto(int localPhotoCount) {
        // Opens the photo panel with request code 0, which onActivityResult handles. Example: the
        // grid [face, placeholder] has count 2, so 3 - 2 allows one more photo. Photos are written
        // to the parent folder of the user save path, and the front camera is chosen from config.
        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
        photoPanelArgs.MaxPhotoTakeCount = 3 - localPhotoCount;
        photoPanelArgs.StartMode = 1;
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        photoPanelArgs.DefaultStartFrontCamera = CM01_LesseeCM.isDefaultStartFrontCamera4TakeAttendancePhoto();
        PhotoPanelActivity.openPhotoPanel(this, 0, photoPanelArgs);
    }

    /**
     * isFinishing stops a second save after a successful one has already called finish. The
     * record, the upload task, the photo rows and their upload tasks are all written in one
     * transaction. The screen finishes only if that transaction completes. An exception shows its
     * message, is logged and keeps the screen open.
     */
    private void toSignIn() {
        if(isFinishing()){
            return;
        }
        if (!checkIsOk()) {
            return;
        }
        try {
            DBHelper.runInTransaction(db -> {
                    MS209_PromotionAttendanceEntity signInAttendanceEntity = new MS209_PromotionAttendanceEntity();
                    //考勤记录
                    signInAttendanceEntity.setTID(RandomUtils.getRrandomUUID());
                    // Sign and SignTime both come from the app's inner clock.
                    signInAttendanceEntity.setSign(VSfaInnerClock.getCurrentDateTime4DB());
                    signInAttendanceEntity.setSignTime(VSfaInnerClock.getCurrentDateTime4DB());
                    // Saves whatever the location label shows, which may be an address, a
                    // coordinate text or a status message.
                    signInAttendanceEntity.setSignLocation(getTextValue(txvShowLocation));
                    if (isV1()) {
                        signInAttendanceEntity.setAttendanceCMID(mSelectedFlight.getMS237_AttendanceCMTid());
                        signInAttendanceEntity.setPromotionFlightID(mSelectedFlight.getTID());
                    }

                    signInAttendanceEntity.setCustomerID(mSelectedCustomer.getTID());
                    signInAttendanceEntity.setCustomerName(mSelectedCustomer.getCustomerName());
                    signInAttendanceEntity.setSignLNG(String.valueOf(currentLocation.getLongitude()));
                    signInAttendanceEntity.setSignLAT(String.valueOf(currentLocation.getLatitude()));
                    signInAttendanceEntity.setRemark(getTextValue(edtMark));
                    // Free mode stores null. Plan modes store the sign type as text, for example
                    // "0" or "1".
                    signInAttendanceEntity.setAttendanceType(isV2()?null:String.valueOf(getSignType()));
                    //region 药代拜访签到和签退前拍摄本人照
                    signInAttendanceEntity.setFaceValidated(mFaceValidated ? "1" : "0");
                    signInAttendanceEntity.setFaceValidatedScore(String.valueOf(mFaceValidatedScore));
                    signInAttendanceEntity.setFaceLiveness(String.valueOf(mFaceValidatedLiveness));
                    //endregion
                    new MS209_PromotionAttendanceEntity.Dao(PromotionAttendanceActivity.this)
                            .save(signInAttendanceEntity);
                    //上传 MS209_PromotionAttendance
                    final String uploadBatchId = RandomUtils.getRrandomUUID();
                    SyncTaskManager.createUploadData(PromotionAttendanceActivity.this, uploadBatchId
                            , "MS209_PromotionAttendance", signInAttendanceEntity.getTID());
                    //保存考勤记录照片和材料链接关系
                    List<SignInPhotoEntity> signInPhotoList = new ArrayList<>();
                    if (mPhotoList != null && !mPhotoList.isEmpty()) {
                        String sdFolderPath = VSfaConfig.getImageSDFolderPath();
                        for (SignInPhotoEntity e : mPhotoList) {
                            String pic = e.getPhotocURL();
                            if (TextUtils.isEmptyOrOnlyWhiteSpace(pic)) {
                                continue;
                            }
                            // This modifies the entries of mPhotoList in place, making their URLs
                            // relative to the image folder. Placeholder and blank entries are
                            // skipped.
                            e.setPhotocURL(pic.replace(sdFolderPath, ""));
                            e.setFKID(signInAttendanceEntity.getTID());
                            e.setFKTableKey("01");
                            e.setPhotoType("SignIn");
                            signInPhotoList.add(e);
                        }
                    }
                    if (!signInPhotoList.isEmpty()) {
                        SignInPhotoEntity.Dao dao = new SignInPhotoEntity.Dao(PromotionAttendanceActivity.this);
                        for (SignInPhotoEntity e : signInPhotoList) {
                            dao.saveSignInPhoto(e);
                            SyncTaskManager.createUploadData(uploadBatchId, "TS05_BLLPic", e.getTID());
                            SyncTaskManager.createUploadImage(uploadBatchId, e.getPhotocURL());
                        }
                        SyncService.startUploadImageService(PromotionAttendanceActivity.this
                                , "Attendance_SignIn_photo"
                                , uploadBatchId);
                    }
                    // The data upload starts even when there are no photos, because the attendance
                    // record is always in this batch.
                    SyncService.startUploadDataService(PromotionAttendanceActivity.this
                            , "SchedulingAttendanceRecord", uploadBatchId);
                    return null;
            });
            // Reached only after the transaction lambda returned without an exception.
            finish();
        } catch (Exception e) {
            ToastEx.makeTextAndShowLong(e.getMessage());
            LogEx.e(getClass().getSimpleName(), "save", e);
        }
    }
}
