/*
 * Lets the user file a personal leave request, or view a stored one with editing turned off.
 * onCreate picks the mode by whether the intent carries a record TID. In new mode, initData turns
 * system key list "C001" into selectable leave types with icons. Clicks on the type row, date
 * fields and location row open pickers, whose results land in mSelectedTypeKey, the date text
 * views and the coordinate fields. checkIsHadError reads all of that back into a record after each
 * date pick and again on save; on save, a confirmed record is stored, queued for upload under this
 * screen's TID, and the screen closes with RESULT_OK. In view mode the record's dates, remark and
 * approval outcome are shown.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylatia.datasync2.SyncTaskManager;

import java.text.ParseException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v003v.component.LocationPickerActivity;
import net.fentalio.vsfa.v020v.sync.SyncService;

/**
 * Acts both as the click listener for every clickable view and as the type dialog's callback, so
 * all user input reaches the screen through onClick and absenceChange.
 */
public class ApplyForLeaveOnPersonalActivity extends VSfaBaseActivity implements View.OnClickListener, ApplyForLeaveTypeSelectDialog.AbsenceChangeListener {
    public static final String EXTRA_KEY_STR_ID = "TID";
    public static final String EXTRA_KEY_STR_VACATION_TYPE_NAME = "VacationType";
    /**
     * Generated once per screen instance. It is the new record's TID and the key for the duplicate
     * check and the upload calls, so every checkIsHadError call describes the same record.
     */
    private final String TID = RandomUtils.getRrandomUUID();
    /**
     * The coordinates stay 0 until a location result arrives, so a record saved without picking a
     * place gets LNG and LAT of "0.0" and a null accuracy.
     */
    private double mLatitude; // 纬度
    private double mLonitude; // 经度
    private String mPrecision; // 定位精度
    private LinkedList<ApplyForLeaveCouldSelectTypeItem> mCouldSelectTypeItemList;
    /**
     * Null until absenceChange runs; checkIsHadError rejects the record while it is empty.
     */
    private String mSelectedTypeKey;


    /**
     * Rebuilds the list from scratch. Keys 01, 02, 04 and 05 get fixed icons, and any other key,
     * 03 included, takes the next icon from mIconResIds in turn. An empty key list leaves an empty
     * type list.
     */
    public void initData() {
        mCouldSelectTypeItemList = new LinkedList<>();
        List<KeyValueEntity> list = SCM03_SystemKey.getKeyValueList("C001");//假期类型表
        if(list.isEmpty()){
            return;
        }
        for(int i=0;i<list.size();i++) {
            KeyValueEntity keyValueEntity = list.get(i);
            String keyValueKey = keyValueEntity.getKey();
            ApplyForLeaveCouldSelectTypeItem item = new ApplyForLeaveCouldSelectTypeItem();
            if(keyValueKey.equals("01")){//病假
                item.Key = keyValueKey;
                item.ImageResId = R.drawable.ic_sickleave;
                item.Name = keyValueEntity.getValue();
                mCouldSelectTypeItemList.add(item);
            }else if(keyValueKey.equals("02")){
                item.Key = keyValueKey;
                item.ImageResId = R.drawable.ic_visitfamily;
                item.Name = keyValueEntity.getValue();
                mCouldSelectTypeItemList.add(item);
            }else if(keyValueKey.equals("04")){//婚假
                item.Key = keyValueKey;
                item.ImageResId = R.drawable.ic_marrayholiday;
                item.Name = keyValueEntity.getValue();
                mCouldSelectTypeItemList.add(item);
            }else if(keyValueKey.equals("05")){//年假
                item.Key = keyValueKey;
                item.ImageResId = R.drawable.ic_yearholiday;
                item.Name = keyValueEntity.getValue();
                mCouldSelectTypeItemList.add(item);
            }else{//其它
                item.Key = keyValueKey;
                // The cursor starts at 4, so the first three other types get ic_marrayholiday,
                // ic_visitfamily and ic_yearholiday, and a fourth wraps to ic_goout. The wrap
                // check after the increment keeps the next index inside the array.
                item.ImageResId = mIconResIds[sCurrentIconIndex++];
                item.Name = keyValueEntity.getValue();
                mCouldSelectTypeItemList.add(item);
                if (sCurrentIconIndex >= mIconResIds.length) {
                    sCurrentIconIndex = 0;
                }
            }
        }

    }

    /**
     * Must run before any view lookup, since it installs the layout that both onCreate branches
     * fill.
     */
    public void initView() {
        setContentView(R.layout.personalabsence);
        getView(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView) this.findViewById(R.id.txvTitle)).setText(R.string.label_personalabsence);
        getTextView(R.id.tvAttendanceType).setText(R.string.label_LeaveType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a location request's result with data is read: the picker's "lon", "lan", "定位精度"
        // and "address" extras, whatever the result code.
        if (100 != requestCode || data == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        mLonitude = bundle.getDouble("lon");
        mLatitude = bundle.getDouble("lan");
        mPrecision = bundle.getString("定位精度");
        // Only the address is shown; the coordinates and accuracy are kept for checkIsHadError to
        // copy into the record.
        getTextView(R.id.txvShowLocation).setText(bundle.getString("address"));
    }

    @Override
    public void onBackPressed() {
        // A screen opened with a TID extra is read-only, so it closes at once; a new request asks
        // for confirmation before its unsaved input is dropped.
        if (getIntent().hasExtra(EXTRA_KEY_STR_ID)) {
            super.onBackPressed();
        } else {
            MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_exit, R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    finish();//直接返回上层
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnRight:
                onSaveClick();
                break;
            case R.id.llabsence:
                // The dialog reports the picked item back through absenceChange on this activity.
                new ApplyForLeaveTypeSelectDialog(ApplyForLeaveOnPersonalActivity.this, mCouldSelectTypeItemList)
                        .setAbsenceChangeListener(this);
                break;
            case R.id.tv_startdate:{
                // The picker opens at the field's current text and uses the same pattern that
                // checkIsHadError parses with. Each change reruns validation, so problems show as
                // toasts right away; this can also raise unrelated messages, such as a missing
                // leave type.
                DateTimePickerDialog dialog = new DateTimePickerDialog(ApplyForLeaveOnPersonalActivity.this, ApplyForLeaveOnPersonalActivity.getStartAndEndDateSelectPattern(), new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        ApplyForLeaveOnPersonalActivity.this.getTextView(R.id.tv_startdate).setText(newValue);
                        checkIsHadError();
                    }

                    @Override
                    public void onValueNoChanged(String value) {

                    }
                });
                dialog.setCurrentValue(getTextView(R.id.tv_startdate).getText().toString());
                // Date-only picking goes with the date-only pattern, so both follow
                // BuildConfig.IS_DEV_FOR_LH together.
                dialog.setPickerType(BuildConfig.IS_DEV_FOR_LH ? DateTimePicker.PickerType.Date : DateTimePicker.PickerType.DateTime);
                dialog.show();
                dialog.setCancelBackground(R.drawable.btn_stroke_red, getResources().getColor(R.color.text_color_light_red));
                dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, getResources().getColor(R.color.text_color_white));
                break;
            }
            case R.id.tv_endDate:{
                // Same flow as the start field, but writing into the end field, which starts blank
                // in a new request.
                DateTimePickerDialog dialog = new DateTimePickerDialog(ApplyForLeaveOnPersonalActivity.this, ApplyForLeaveOnPersonalActivity.getStartAndEndDateSelectPattern(), new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        ApplyForLeaveOnPersonalActivity.this.getTextView(R.id.tv_endDate).setText(newValue);
                        checkIsHadError();
                    }

                    @Override
                    public void onValueNoChanged(String value) {

                    }
                });
                dialog.setCurrentValue(getTextView(R.id.tv_endDate).getText().toString());
                dialog.setPickerType(BuildConfig.IS_DEV_FOR_LH ?DateTimePicker.PickerType.Date:DateTimePicker.PickerType.DateTime);
                dialog.show();
                dialog.setCancelBackground(R.drawable.btn_stroke_red, getResources().getColor(R.color.text_color_light_red));
                dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, getResources().getColor(R.color.text_color_white));
                break;
            }
            case R.id.txvShowLocation:
                Intent intent = new Intent(ApplyForLeaveOnPersonalActivity.this, LocationPickerActivity.class);
                intent.putExtra("定位显示位置的类型", "考勤定位显示");
                // Request code 100 is the one onActivityResult accepts.
                startActivityForResult(intent, 100);
                break;
        }
    }

    @Override
    public void absenceChange(ApplyForLeaveCouldSelectTypeItem item) {
        // Stores the key that will be saved and shows the type's display name.
        mSelectedTypeKey = item.Key;
        getTextView(R.id.tvabsence).setText(item.Name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // A missing or empty TID opens a new request; any other value is looked up as a stored
        // record.
        String TID = getIntent().getStringExtra(EXTRA_KEY_STR_ID);
        if (TextUtils.isEmpty(TID)) {
            onCreateForNew();
        } else {
            onCreateForView(TID);
        }
    }

    /**
     * Only this path loads the type list and attaches the picker listeners, so a viewed record has
     * no active pickers. The start date defaults to now, in the picker's pattern.
     */
    private void onCreateForNew() {
        initData();
        getTextView(R.id.btnRight).setText(R.string.label_save);
        getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener(this));
        getView(R.id.llabsence).setOnClickListener(new OnNoRepeatClickListener(this));
        getTextView(R.id.tv_startdate).setText(VSfaInnerClock.getCurrentDateTime(ApplyForLeaveOnPersonalActivity.getStartAndEndDateSelectPattern()));
        getTextView(R.id.tv_startdate).setOnClickListener(new OnNoRepeatClickListener(this));
        getTextView(R.id.tv_endDate).setOnClickListener(new OnNoRepeatClickListener(this));
        getView(R.id.txvShowLocation).setOnClickListener(new OnNoRepeatClickListener(this));
    }

    protected void onCreateForView(String TID) {
        // A TID with no stored record returns here, leaving only initView's setup, with the back
        // button as the single listener.
        MS17_VacationRecordEntity applyRecord = new MS17_VacationRecordEntity.DAO(this).getPersonAbsenceByTID(TID);
        if (applyRecord == null) {
            return;
        }

        getTextView(R.id.btnRight).setVisibility(View.GONE);
        getView(R.id.llabsence).setClickable(false);
        // The type name is taken from the intent extra, not from the record.
        getTextView(R.id.tvabsence).setText(TextUtils.valueOfNoNull(getIntent().getStringExtra(EXTRA_KEY_STR_VACATION_TYPE_NAME)));
        try {
            getTextView(R.id.tv_startdate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(applyRecord.getStartDateTime(), ApplyForLeaveOnPersonalActivity.getStartAndEndDateSelectPattern()));
            getTextView(R.id.tv_startdate).setEnabled(false);
            getTextView(R.id.tv_endDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(applyRecord.getEndDateTime(),ApplyForLeaveOnPersonalActivity.getStartAndEndDateSelectPattern()));
            getTextView(R.id.tv_endDate).setEnabled(false);
        }catch (Exception ex){
            LogEx.e(mContext.getClass().getSimpleName(),ex);
            getTextView(R.id.tv_startdate).setText(applyRecord.getStartDateTime());
            getTextView(R.id.tv_startdate).setEnabled(false);
            getTextView(R.id.tv_endDate).setText(applyRecord.getEndDateTime());
            getTextView(R.id.tv_endDate).setEnabled(false);
        }
        getEditText(R.id.edtMark).setText(applyRecord.getRemark());
        getEditText(R.id.edtMark).setEnabled(false);

        //审核信息
        getView(R.id.layoutApprovalInfo).setVisibility(View.VISIBLE);
        // Status "0" shows the to-audit labels with no approver. "1" and "2" show the approver
        // name and the approval time reformatted to minutes. Any other value goes through a format
        // string with the raw approval time.
        switch (applyRecord.getApprovalStatus()) {
            case "0":
                getTextView(R.id.txvApprovalStatus).setText(TextUtils.getString(R.string.label_to_audit));
                getTextView(R.id.txvApprovalInfo).setText(TextUtils.getString(R.string.s1387));
                getTextView(R.id.txvApprovalRemark).setText(TextUtils.getString(R.string.s1387));
                break;
            case "1":
                getTextView(R.id.txvApprovalStatus).setText(TextUtils.getString(R.string.text_label_Checked));
                getTextView(R.id.txvApprovalInfo).setText(String.format("%s  -  %s"
                        , applyRecord.getApprovalPersonName()
                        , VSfaInnerClock.getNewPatternFromDBDateTime(applyRecord.getApprovalDateTime(), "yyyy-MM-dd HH:mm")));
                getTextView(R.id.txvApprovalRemark).setText(applyRecord.getApprovalRemark());
                break;
            case "2":
                getTextView(R.id.txvApprovalStatus).setText(TextUtils.getString(R.string.text_label_UnChecked));
                getTextView(R.id.txvApprovalInfo).setText(String.format("%s  -  %s"
                        , applyRecord.getApprovalPersonName()
                        , VSfaInnerClock.getNewPatternFromDBDateTime(applyRecord.getApprovalDateTime(), "yyyy-MM-dd HH:mm")));
                getTextView(R.id.txvApprovalRemark).setText(applyRecord.getApprovalRemark());
                break;
            default:
                getTextView(R.id.txvApprovalStatus).setText(String.format(TextUtils.getString(R.string.z1124), applyRecord.getApprovalStatus()));
                getTextView(R.id.txvApprovalInfo).setText(String.format("%s  -  %s"
                        , applyRecord.getApprovalPersonName()
                        , applyRecord.getApprovalDateTime()));
                getTextView(R.id.txvApprovalRemark).setText(applyRecord.getApprovalRemark());
        }

        ApplyForLeaveOnBusinessActivity.traversalView((ViewGroup) getWindow().getDecorView());
    }

    public void onSaveClick() {
        // Order matters: the duplicate check and validation run before the confirm dialog, and
        // storing happens only on Yes.
        if (isFinishing()) {
            return;
        }
        // Stops when SignInActivity.IsHaveDateBefore reports true for table MS17_VacationRecord
        // and this screen's TID.
        if (new SignInActivity().IsHaveDateBefore("MS17_VacationRecord", TID)) {
            return;
        }
        final MS17_VacationRecordEntity entity = checkIsHadError();//检查是否有异常
        if (null == entity) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.info_ensure_save).setCancelable(true)
                .setNegativeButton(net.fentalio.framework.R.string.label_No, null)
                .setPositiveButton(net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface arg0, int arg1) {
                        // The record is saved locally first; then an upload entry for
                        // MS17_VacationRecord is created and the upload service is started with
                        // the same TID.
                        new MS17_VacationRecordEntity.DAO(getApplicationContext()).save(entity);
                        SyncTaskManager.createUploadData(TID, "MS17_VacationRecord", entity.getTID());
                        SyncService.startUploadDataService(mContext, "Attendance_PersonAbsence", TID);
                        ApplyForLeaveOnPersonalActivity.this.setResult(RESULT_OK);//通知上一页面刷新
                        ApplyForLeaveOnPersonalActivity.this.finish();//直接返回上层
                    }
                })
                .show();
    }

    //检查是否有错误
    private MS17_VacationRecordEntity checkIsHadError() {
        // Builds a fresh pending record on each call. It returns null at the first failed rule,
        // after showing that rule's toast, checking in order: type, start, end, end not before
        // start, day limit, optional minimum hours, then remark.
        MS17_VacationRecordEntity entity = new MS17_VacationRecordEntity();
        entity.setTID(TID);
        entity.setApprovalRemark("");
        entity.setApprovalStatus("0");//刚申请的时候,状态设置为待审核

        // The apply time is taken when validation runs, so for a saved record it is the moment
        // Save was pressed.
        entity.setApplyDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        //请假类型非空
        if (TextUtils.isEmpty(mSelectedTypeKey)) {
            ToastEx.makeTextAndShowLong(R.string.info_youhaveNotWriteAbsenceType);
            return null;
        } else {
            entity.setVacationTypeKey(mSelectedTypeKey);
        }
        //开始日期和结束日期
        try {
            String tmpStartDateTime = getTextView(R.id.tv_startdate).getText().toString().trim();
            if(TextUtils.isEmptyOrOnlyWhiteSpace(tmpStartDateTime)){
                ToastEx.show(R.string.info_start_time_can_not_null);
                return null;
            }

            String tmpEndDateTime = getTextView(R.id.tv_endDate).getText().toString().trim();
            if(TextUtils.isEmptyOrOnlyWhiteSpace(tmpEndDateTime)){
                ToastEx.show(R.string.info_end_time_can_not_null);
                return null;
            }

            Calendar calendarStartDateTime = DateTimeUtils.parseAsCalendar(getStartAndEndDateSelectPattern(), tmpStartDateTime);
            Calendar calendarEndDateTime = DateTimeUtils.parseAsCalendar(getStartAndEndDateSelectPattern(), tmpEndDateTime);

            // Equal start and end pass; only an end strictly earlier than the start is rejected.
            if (calendarEndDateTime.before(calendarStartDateTime)) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1456));
                return null;
            }else {
                // Days are counted by day-of-year, plus each full year crossed. Start on day 364
                // of a 365-day year and end on day 2 of the next: 2 - 364 = -362, the loop adds
                // 365 once, giving 3. Times of day are ignored in this count.
                int applyDays = calendarEndDateTime.get(Calendar.DAY_OF_YEAR) - calendarStartDateTime.get(Calendar.DAY_OF_YEAR);
                // The cursor starts in the start year and adds that year's actual length, 365 or
                // 366, for each year before the end year.
                for (Calendar yearCursor = (Calendar) calendarStartDateTime.clone(); yearCursor.get(Calendar.YEAR) < calendarEndDateTime.get(Calendar.YEAR); yearCursor.add(Calendar.YEAR, 1)) {
                    applyDays += yearCursor.getActualMaximum(Calendar.DAY_OF_YEAR);
                }
                int limitMaxDay = CM01_LesseeCM.getMaxApplyLeaveDays();
                if(applyDays>limitMaxDay){
                    ToastEx.makeTextAndShowLong(String.format(TextUtils.getString(R.string.p1343),limitMaxDay));
                    return null;
                }else if(CM01_LesseeCM.getMinApplyLeaveHours()>0){//如果设置了最小请假小时数,那么执行最小请假小时数检查
                    // Hours add the hour-of-day difference and ignore minutes: 3 days from 10:00
                    // to 09:00 give 3*24 + (9 - 10) = 71. In date-only mode both hours are 0, so a
                    // same-day request counts 0 hours.
                    int applyHours = applyDays*24+(calendarEndDateTime.get(Calendar.HOUR_OF_DAY)-calendarStartDateTime.get(Calendar.HOUR_OF_DAY));
                    int limitMinHours = CM01_LesseeCM.getMinApplyLeaveHours();
                    if(applyHours<limitMinHours){
                        ToastEx.makeTextAndShowLong(String.format(TextUtils.getString(R.string.p1471),limitMinHours));
                        return null;
                    }
                }
            }

            // Stored in the pattern "yyyy-MM-dd HH:mm:ss SSS", after the checks above have used
            // the picked values.
            entity.setStartDateTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", calendarStartDateTime));
            // The end is extended only after validation, so the day and hour counts use the picked
            // midnight values. The stored end becomes 23:59:59 of the picked day.
            if(BuildConfig.IS_DEV_FOR_LH){
                calendarEndDateTime.add(Calendar.DAY_OF_MONTH, 1);//最低粒度只到天，所以把结束时间设置为下一天的前一秒，保证不漏掉当天
                calendarEndDateTime.add(Calendar.SECOND, -1);
            }
            entity.setEndDateTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", calendarEndDateTime));
        } catch (ParseException e) {
            LogEx.e(mContext.getClass().getSimpleName(), "时间转换出错了", e);
        }

        //经纬度
        entity.setLNG(String.valueOf(mLonitude));
        entity.setLAT(String.valueOf(mLatitude));
        entity.setAccuracy(mPrecision);
        //获取地址
        String tmpLocation = getTextView(R.id.txvShowLocation).getText().toString().trim();
        // The text "点击开始定位" counts as no address chosen, so the stored location is empty in that
        // case.
        entity.setLocation(tmpLocation.contains("点击开始定位") ? "" : tmpLocation);

        //备注
        String tmpMark = getEditText(R.id.edtMark).getText().toString().trim();
        // A remark is required; empty or whitespace-only text is rejected.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(tmpMark)) {
            ToastEx.show(R.string.info_mark_canot_null);
            return null;
        } else {
            entity.setRemark(tmpMark);
        }

        return entity;
    }


    /**
     * Shared by display, picker, parsing and view reformatting, so the text written into the date
     * fields parses with this same pattern.
     */
    private static String getStartAndEndDateSelectPattern(){
        return BuildConfig.IS_DEV_FOR_LH ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm";
    }

    /**
     * A per-instance cursor, so each screen starts again at index 4; with the seven icons below it
     * runs 4, 5, 6, 0, 1 and so on.
     */
    private int sCurrentIconIndex = 4; // mIconResIds 中下一个要使用的图标的索引

    /**
     * The cycle order for leave types that have no fixed icon.
     */
    private static int mIconResIds[] = new int[]{ R.drawable.ic_goout
            ,R.drawable.ic_meeting
            ,R.drawable.ic_learn
            ,R.drawable.ic_sickleave
            ,R.drawable.ic_marrayholiday
            ,R.drawable.ic_visitfamily
            ,R.drawable.ic_yearholiday};
}
