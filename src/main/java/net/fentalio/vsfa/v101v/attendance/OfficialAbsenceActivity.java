/*
 * Creates an office-absence record, or shows an existing one read-only. If the intent carries a
 * "TID" extra, the stored record is loaded into the fields, and the type, remark and save controls
 * are locked. Otherwise, the start field is prefilled with the current time. The start and end
 * fields each open a date picker and then a time picker, the location comes back from
 * LocationPickerActivity, and the type is picked in AbsenceDialog from the list built in initData.
 * save checks the input, writes the record under this instance's TID, queues it for upload, starts
 * the sync service and closes the screen.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sylatia.datasync2.SyncTaskManager;

import java.text.ParseException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.AbsenceDialog;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v003v.component.LocationPickerActivity;
import net.fentalio.vsfa.v020v.sync.SyncService;

public class OfficialAbsenceActivity extends VSfaBaseActivity implements View.OnClickListener, AbsenceDialog.AbsenceChangeListener {
    /**
     * One random TID is made for each screen instance. It serves as the record key and the upload
     * key, and it is what save's earlier-record check tests.
     */
    final String TID=RandomUtils.getRrandomUUID();
    /**
     * Icons for type keys other than "01", "02" and "03", which initData hands out in turn
     * starting at index 3.
     */
    private static int[] mIconResIds = new int[] {
            R.drawable.ic_goout,
            R.drawable.ic_meeting,
            R.drawable.ic_learn,
            R.drawable.ic_sickleave,
            R.drawable.ic_marrayholiday,
            R.drawable.ic_visitfamily,
            R.drawable.ic_yearholiday
    };
       Button btnRight;
       protected  TextView tvAttendanceType;
       TextView txvShowLocation;
       EditText  edtMark;
       TextView  tv_startdate;
       /**
        * Both default to 0 and are set only by a location pick, so an unpicked location is saved
        * as "0.0".
        */
       public double lonitude;
       public double latitude;
       protected View llabsence;
       protected TextView tvabsence;
       protected String checkAbsenceType;
       TextView tv_endDate;
       /**
        * Set only by the end date and end time pickers. save rejects empty values, so both pickers
        * must have been confirmed in this session.
        */
       protected String endTime="";
       protected String endDate="";
       /**
        * The type key of a record loaded from the list.
        */
       String CurrentKey=null;

    protected void FromListWidgetController(String TID) {
        // If no record matches, the method returns and leaves the fields as onCreate set them,
        // still without the click listeners that normalControllWidget adds.
        OfficRecordEntity item = new OfficRecordEntity.Dao(this).getOfficeByTID(TID);
        if (item == null) return;
        CurrentKey=item.getOfficeTypeKey();
        try
        {
            // onCreate has already attached a click listener, which also makes the view clickable.
            // Clearing clickable afterwards stops the type dialog from opening for a stored
            // record.
            llabsence.setClickable(false);
            // The type name comes from the list's "VacationType" extra rather than from the stored
            // key. Start and end are shown as "yyyy-MM-dd HH:mm", the same form save parses.
            tvabsence.setText(TextUtils.valueOfNoNull(getIntent().getStringExtra("VacationType")));
            Calendar calendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS",item.getStartDateTime());
            String strStartDate=DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",calendar);
            String strStartTime=DateTimeUtils.getFormatedDateTime("HH:mm",calendar);
            tv_startdate.setText(strStartDate+" "+strStartTime);
            Calendar Ecalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS",item.getEndDateTime());
            String strEndDate=DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",Ecalendar);
            String strEndTime=DateTimeUtils.getFormatedDateTime("HH:mm",Ecalendar);
            tv_endDate.setText(strEndDate+" "+strEndTime);
        }catch (ParseException e) {
            // A stored time that does not parse clears the type and both time fields together.
            tvabsence.setText(null);
            tv_startdate.setText(null);
            tv_endDate.setText(null);
            e.printStackTrace();
        }
        edtMark.setText(item.getRemark());
        edtMark.setEnabled(false);
        // INVISIBLE hides the save button but keeps its space in the layout.
        btnRight.setVisibility(View.INVISIBLE);
    }
    @Override
    public void absenceChange(PersonalAbsenceActivity.InnerItem item) {
        // The tag is the type key that save stores; the displayed text is the type's name.
        checkAbsenceType=item.tag;
          tvabsence.setText(item.NameResId);
    }

    private String getStringIntentExtra() {
        return getIntent().getStringExtra("TID");
    }

    public void onClick(View v) {

        switch (v.getId()){
            case R.id.btnLeft:
                this.onBackPressed();
                break;
            case R.id.btnRight://保存
                save();//添数据到数据库
                break;
            case R.id.llabsence://进入对话框
                new AbsenceDialog(OfficialAbsenceActivity.this,data)
                         .setAbsenceChangeListener(this);
                break;
            case R.id.tv_endDate:
                // The end field takes two steps. Confirming a date stores it in endDate and
                // replaces the field text, then setEndTime opens a time picker that appends "
                // HH:mm". If that second dialog is cancelled, the text has no time and save's
                // parse fails.
                DateTimePickerDialog DateTime =  new DateTimePickerDialog(OfficialAbsenceActivity.this, "yyyy-MM-dd", new OnValueChangedListener<String>()
                {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        endDate=newValue;
                        tv_endDate.setText(newValue);
                        setEndTime();
                    }

                    @Override
                    public void onValueNoChanged(String oldValue) {
                    }
                });
                DateTime.setCurrentValue(VSfaInnerClock.getCurrentDateTime4DB());
                DateTime.setPickerType(DateTimePicker.PickerType.Date);
                DateTime.show();
                DateTime.setCancelBackground(R.drawable.btn_stroke_red, this.getResources().getColor(R.color.text_color_light_red));
                DateTime.setConfirmBackground(R.drawable.bg_vehicle_loading_print, this.getResources().getColor(R.color.text_color_white));
                break;
            case R.id.tv_startdate:
                // Same two-step chain as the end field. No separate start date is kept, because
                // save reads the start straight from the text.
                DateTimePickerDialog dialog = new DateTimePickerDialog(OfficialAbsenceActivity.this, "yyyy-MM-dd", new OnValueChangedListener<String>()
                {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        tv_startdate.setText(newValue);
                        setStartTime();
                    }

                    @Override
                    public void onValueNoChanged(String oldValue) {
                    }
                });
                dialog.setCurrentValue(VSfaInnerClock.getCurrentDateTime4DB());
                dialog.setPickerType(DateTimePicker.PickerType.Date);
                dialog.show();
                dialog.setCancelBackground(R.drawable.btn_stroke_red, this.getResources().getColor(R.color.text_color_light_red));
                dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, this.getResources().getColor(R.color.text_color_white));
                break;
            case R.id.txvShowLocation:
                Intent myIntent = new Intent(this, LocationPickerActivity.class);
                myIntent.putExtra("定位显示位置的类型", "考勤定位显示");
                // Request code 100 is the one onActivityResult accepts.
                startActivityForResult(myIntent, 100);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The location picker (request 100) returns the picked position in its "lon", "lan" and
        // "address" extras, which save() stores; a cancelled pick returns no data.
        if (100 != requestCode || data == null) {
            return;
        }
        // An extra that is missing falls back to 0.
        lonitude = data.getDoubleExtra("lon", 0);
        latitude = data.getDoubleExtra("lan", 0);
        txvShowLocation.setText(data.getStringExtra("address"));
    }

    LinkedList<PersonalAbsenceActivity.InnerItem> data;
    public void initData() {
        // data is created before the empty check, so the type dialog gets an empty list rather
        // than null when no types are found.
        data=new LinkedList<>();
        List<Scm03_Entity> list=new Scm03_Entity.Dao(this).getOfficeName();
        if (list == null || list.isEmpty()) return;
        for (int j = 0; j < list.size(); j++) {
            String key = list.get(j).getKey();
            // Rows with a null key are skipped and get no dialog entry.
            if (key == null) continue;
            PersonalAbsenceActivity.InnerItem item1 = new PersonalAbsenceActivity.InnerItem();
            if (key.equals("01")) {
                item1.tag = key;
                item1.ImageResId = R.drawable.ic_meeting;
                item1.NameResId = list.get(j).getValue();
                data.add(item1);
             }else if (key.equals("02")) {
                item1.tag = key;
                item1.ImageResId = R.drawable.ic_goout;
                item1.NameResId = list.get(j).getValue();
                data.add(item1);
            } else if (key.equals("03")) {
                item1.tag = key;
                item1.ImageResId = R.drawable.ic_learn;
                item1.NameResId = list.get(j).getValue();
                data.add(item1);
            } else {
                item1.tag = key;
                item1.ImageResId = mIconResIds[sCurrentIconIndex++];
                item1.NameResId = list.get(j).getValue();
                data.add(item1);
                if (sCurrentIconIndex >= mIconResIds.length)
                    sCurrentIconIndex = 0;//图标循环使用
            }
        }
    }
    /**
     * A field initializer, so it is already 3 when onCreate calls initData.
     */
    private int sCurrentIconIndex = 3;
    public void initView()
    {
        TextView textView = (TextView) findViewById(R.id.txvTitle);
        textView.setText(R.string.title_officialAbsence);
        btnRight.setText(R.string.label_save);
        // This overwrites the leave-type label that onCreate sets just before calling initView.
        tvAttendanceType.setText(R.string.label_OfficeType);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personalabsence);
		findViewById(R.id.btnLeft).setOnClickListener(this);
        btnRight = (Button)findViewById(R.id.btnRight);
        tvAttendanceType = (TextView) findViewById(R.id.tvAttendanceType);
        tvAttendanceType.setText(R.string.label_LeaveType);
        btnRight.setOnClickListener(this);
        // btnRight and tvAttendanceType must be found before this call, because initView writes to
        // both.
        initView();
        txvShowLocation=(TextView) findViewById(R.id.txvShowLocation);
        edtMark = (EditText) findViewById(R.id.edtMark);
        tv_startdate=(TextView) findViewById(R.id.tv_startdate);
        tv_endDate = (TextView) findViewById(R.id.tv_endDate);
        llabsence=findViewById(R.id.llabsence);
        llabsence.setOnClickListener(this);
        tvabsence=(TextView) findViewById(R.id.tvabsence);
        // An empty or missing TID means a new record; anything else opens that record read-only.
        String Tid=getStringIntentExtra();
        if(TextUtils.isEmpty(Tid)) {
            normalControllWidget();
        } else {
            FromListWidgetController(Tid);
        }
        // Runs last, but before any tap is possible, so data is ready when the type dialog opens.
        initData();
    }
    private void normalControllWidget() {
        // The pickers are wired only here, so a record opened from the list cannot have its
        // location or times edited.
        txvShowLocation.setOnClickListener(this);
        tv_startdate.setText(VSfaInnerClock.getCurrentYMD2());
        tv_startdate.setOnClickListener(this);
        tv_startdate. append(" "+VSfaInnerClock.getCurrentHM());
        tv_endDate.setOnClickListener(this);
    }

    private String startTime="";
    public void save() {
        String StrtartDate = tv_startdate.getText().toString().trim();
        String strEndDate=tv_endDate.getText().toString().trim();
        String strEndDate2=endDate.trim();
        String strEndTime=endTime.trim();
        String StartDateTime=null;
        String EndDateTime=null;
        try
        {
            // Both fields must read "yyyy-MM-dd HH:mm". They are stored again in the "yyyy-MM-dd
            // HH:mm:ss SSS" form with zero seconds and milliseconds, so "09:30" becomes "09:30:00
            // 000". A field missing its time jumps to the catch below.
            Calendar calendarStart = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm",StrtartDate);
            Calendar calendarEnd = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm",strEndDate);
            //将时间变为我想要的格式 存入数据库
             StartDateTime=DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",calendarStart);
             EndDateTime=DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",calendarEnd);
            // before() is strict, so an end equal to the start is accepted.
            if(calendarEnd.before(calendarStart))
            {
                ToastEx.makeTextAndShowLong("结束时间不能小于开始时间");
                return;
            }
        } catch (ParseException e) {
            Log.e("INFO","时间转换出错了");
            e.printStackTrace();
            ToastEx.makeTextAndShowLong("请选择完整的开始和结束时间！");
            return;
        }
        String strLocationInfo = txvShowLocation.getText().toString().trim();
        String strMark = edtMark.getText().toString().trim();
        // The placeholder text is stored as an empty location.
        if(strLocationInfo.contains("点击开始定位"))//当用户没有定位时，会进来
        {
            strLocationInfo="";
        }
        // The checks run in this order: type, remark, end time, end date. The first one that fails
        // shows its message and stops the save.
        if (checkAbsenceType==null)
        {
            ToastEx.makeTextAndShowLong(R.string.info_youhaveNotWriteOfficeType);
            return;
        }else if (TextUtils.isEmptyOrOnlyWhiteSpace(strMark)||TextUtils.isEmptyOrOnlyWhiteSpace(strMark)){
            ToastEx.show(R.string.info_mark_canot_null);
            return;
        }
        else if (TextUtils.isEmptyOrOnlyWhiteSpace(strEndTime)||TextUtils.isEmptyOrOnlyWhiteSpace(strEndTime)) {
            ToastEx.show(R.string.info_end_time_can_not_null);
            return;
        }else if(TextUtils.isEmptyOrOnlyWhiteSpace(strEndDate2)||TextUtils.isEmptyOrOnlyWhiteSpace(strEndDate2)) {
            ToastEx.show(R.string.info_end_time_can_not_null);
            return;
        }
        SignInActivity signInActivity = new SignInActivity();
        // save stops here when IsHaveDateBefore reports true for this table and this instance's
        // TID.
        if (signInActivity.IsHaveDateBefore("MS18_OfficeRecord",TID)) return;

        OfficRecordEntity entity = new OfficRecordEntity();
          entity.setTID(TID);
        entity.setAccuracy("");
        entity.setLNG(String.valueOf(lonitude));
        entity.setLAT(String.valueOf(latitude));
        entity.seLocation(strLocationInfo);
        entity.setApprovalRemark("");
        // New records start with approval status "0" and an empty approval remark.
        entity.setApprovalStatus("0");
        entity.setOfficeTypeKey(checkAbsenceType);
        entity.setEndDateTime(EndDateTime);
        entity.setStartDateTime(StartDateTime);
        entity.setRemark(strMark);
        entity.setRecordDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        // saveOffice adds the logged-in user's person and account fields before the write.
        new OfficRecordEntity.Dao(getApplicationContext()).saveOffice(entity);
        // The upload entry must be created after the row is saved. The sync service is then
        // started so the row is sent in the background.
        SyncTaskManager.createUploadData(TID, "MS18_OfficeRecord", entity.getTID());//将后台任务加入操作列表
        SyncService.startUploadDataService(this, "Attendance_VacationRecord", TID);//开启后台服务同步
        // Closing the screen returns to the list, whose onResumeNow loads the new record.
        this.finish();
    }
    private void setEndTime()
    {
        DateTimePickerDialog dialog = new DateTimePickerDialog(OfficialAbsenceActivity.this, "HH:mm", new OnValueChangedListener<String>()
        {
            @Override
            public void onValueChanged(String oldValue, String newValue) {
                  // The chosen time is appended after the date that the end date picker has just
                  // written, which gives the field its "yyyy-MM-dd HH:mm" form.
                  endTime=newValue;
                tv_endDate.append(" "+endTime);
            }
            @Override
            public void onValueNoChanged(String oldValue) {
            }
        });
        dialog.setCurrentValue(VSfaInnerClock.getCurrentDateTime4DB());
        dialog.setPickerType(DateTimePicker.PickerType.Time);
        dialog.show();
        dialog.setCancelBackground(R.drawable.btn_stroke_red, this.getResources().getColor(R.color.text_color_light_red));
        dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, this.getResources().getColor(R.color.text_color_white));
    }

    private void setStartTime()
    {
        DateTimePickerDialog dialog = new DateTimePickerDialog(OfficialAbsenceActivity.this, "HH:mm", new OnValueChangedListener<String>()
        {
            @Override
            public void onValueChanged(String oldValue, String newValue) {
                // startTime only mirrors the pick. save reads the start from tv_startdate's text.
                startTime=newValue;
                tv_startdate.append(" "+startTime);
            }
            @Override
            public void onValueNoChanged(String oldValue) { }
        });
        dialog.setCurrentValue(VSfaInnerClock.getCurrentDateTime4DB());
        dialog.setPickerType(DateTimePicker.PickerType.Time);
        dialog.show();
        dialog.setCancelBackground(R.drawable.btn_stroke_red, this.getResources().getColor(R.color.text_color_light_red));
        dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, this.getResources().getColor(R.color.text_color_white));
    }
}
