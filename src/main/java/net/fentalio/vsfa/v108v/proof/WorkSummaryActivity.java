/*
 * Shows one week of daily work records as seven day buttons with each day's plan, review and
 * summary text, and lets the user write and save a summary only for today. onCreate builds the
 * week from WorkReviewActivity.dayOfWeek(Weeks), loads today's record through WorkProofPlanDao
 * (creating a blank one if none exists) and keeps it in currentDateEntity, which
 * SummaryContentWatcher fills as the user types. Week buttons shift the Weeks offset and call
 * refreshView, and day buttons reload one day; both enable editing only when the shown date is
 * today. haveSummaryContentMap, keyed by yyyy-MM-dd, is filled by initWeekData and read by
 * setWeekUnfinishMark to draw red "not written" marks, so initWeekData must run for a week before
 * its marks are set. A location is requested on each resume, kept in string fields, and stamped
 * onto the record when save() stores it and queues an upload.
 */
package net.fentalio.vsfa.v108v.proof;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.R;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v108v.proof.entity.MS136_WorkRecordScoreEntity;

/**
 * 工作总结
 */
public class WorkSummaryActivity extends VSfaBaseActivity implements View.OnClickListener, LocationReceivedListener {
    private BaiduLocation mBaiduLocation;

    private TextView txvDate;  //显示当前轮播日期

    private TextView txvMonday,
            txvTuesday,
            txvWednesday,
            txvThursday,
            txvFriday,
            txvSaturday,
            txvSunday;  //星期文本显示

    private TextView txvMondayMark,
            txvTuesdayMark,
            txvWednesdayMark,
            txvThursdayMark,
            txvFridayMark,
            txvSaturdayMark,
            txvSundayMark;  //星期未完成标记显示(提醒填写)

    private TextView txvWorkPlan;   //计划内容

    private TextView txvAuditContent;  //点评内容

    private EditTextEx edtSummaryContent; //工作总结内容

    /**
     * Week offset relative to the current week: 0 is this week, -1 last week, 1 next week; every
     * dayOfWeek(Weeks) call uses it to build the seven shown dates.
     */
    private int Weeks = 0; //默认为当前周

    private SummaryContentWatcher summaryContentWatcher;

    private String currentDate; //当前日期(格式:2018-02-28)

    private TextView mlastClickView;   //点中当前轮播日期

    /**
     * The record that save() writes. It always belongs to today's date and is replaced only when
     * the user clicks today's button again.
     */
    private MS136_WorkRecordScoreEntity currentDateEntity;  //点中当前星期$mMS136_WorkRecordScoreEntity

    private MS136_WorkRecordScoreEntity.WorkProofPlanDao mWorkPlanDao;

    /**
     * Holds true for a date once a non-empty summary is known for it. Entries only accumulate
     * across weeks and are never removed.
     */
    private final Map<String, Boolean> haveSummaryContentMap = new HashMap<>();//存储日期与是否已经提交工作总结的映射键值对

    private String latitude,
            lonitude,
            adress,
            accuracy;  //GPS信息初始化

    /**
     * Becomes true after the GPS settings screen has been opened once, so later resumes with GPS
     * still off go on to request a location instead of reopening settings.
     */
    private boolean isNoNeed2CheckGps;
    private Button btnRight;

    /**
     * Fills the plan, review and summary views from a record; a null record shows the s1387
     * placeholder in both text views and an empty summary. The plan text picks one of four layouts
     * depending on which of the AM and PM plan contents are empty. A non-empty summary locks the
     * editor and records true under currentDate. An empty summary leaves the editor's enabled
     * state as the caller set it.
     */
    @SuppressLint("SetTextI18n")
    private void initContent(MS136_WorkRecordScoreEntity entity) {
        String summaryContent = "";
        if (entity == null) {
            txvWorkPlan.setText(TextUtils.getString(net.fentalio.vsfa.R.string.s1387));
            txvAuditContent.setText(TextUtils.getString(net.fentalio.vsfa.R.string.s1387));
        } else {
            if (TextUtils.isEmpty(entity.getAMPlanContent()) && TextUtils.isEmpty(entity.getPMPlanContent())) {
                txvWorkPlan.setText(TextUtils.getString(net.fentalio.vsfa.R.string.s1387));
            } else if (TextUtils.isEmpty(entity.getAMPlanContent())) {
                txvWorkPlan.setText("上午计划内容：无\n\n"
                        + TextUtils.getString(net.fentalio.vsfa.R.string.z6067)
                        + entity.getPMPlanContent());
            } else if (TextUtils.isEmpty(entity.getPMPlanContent())) {
                txvWorkPlan.setText("上午计划内容："
                        + entity.getAMPlanContent()
                        + "\n\n"
                        + TextUtils.getString(net.fentalio.vsfa.R.string.z6068));

            } else {
                txvWorkPlan.setText("上午计划内容："
                        + entity.getAMPlanContent()
                        + "\n\n"
                        + TextUtils.getString(net.fentalio.vsfa.R.string.z6067)
                        + entity.getPMPlanContent());
            }

            if (TextUtils.isEmpty(entity.getAuditContent())) {
                txvAuditContent.setText(TextUtils.getString(net.fentalio.vsfa.R.string.s1387));
            } else {
                txvAuditContent.setText(entity.getAuditContent());
            }
            summaryContent = entity.getSummaryContent();
        }

        if (!summaryContent.equals("")) {
            edtSummaryContent.setEnabled(false);//已提交工作总结,文本框不可编辑(不可编辑内容,)
            haveSummaryContentMap.put(currentDate, true);
        }
        edtSummaryContent.setText(summaryContent);
    }

    /**
     * Dispatches every click in the screen. Save asks for confirmation only when the summary has
     * non-whitespace text. The three week buttons change Weeks (previous -1, next +1, current
     * reset to 0) and redraw. A day button loads that day's record and highlights the button.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == net.fentalio.vsfa.R.id.btnLeft) {
            onBackPressed();
        } else if (id == net.fentalio.vsfa.R.id.btnRight) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(edtSummaryContent.getText().toString()))
            {
                ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.vsfa.R.string.p1522));
            } else {
                saveSelectDialog();
            }
        } else if (id == net.fentalio.vsfa.R.id.lastWeek) {
            Weeks--;
            refreshView();
        } else if (id == net.fentalio.vsfa.R.id.nextWeek) {
            Weeks++;
            refreshView();
        } else if (id == net.fentalio.vsfa.R.id.txtCurrentWeek) {
            Weeks = 0;
            refreshView();
        } else if (id == net.fentalio.vsfa.R.id.txvMonDay || id == net.fentalio.vsfa.R.id.txvTuesday || id == net.fentalio.vsfa.R.id.txvWednesday || id == net.fentalio.vsfa.R.id.txvThursday || id == net.fentalio.vsfa.R.id.txvFriday || id == net.fentalio.vsfa.R.id.txvSaturday || id == net.fentalio.vsfa.R.id.txvSunday) {
            //获取当前星期所对应的索引 0--6  0:周一    6:周日
            listPosition = getListPosition(v.getId());

            // listPosition is 0 to 6, Monday first, so index 2 on this week's list gives
            // Wednesday's date string; its first 10 characters are the yyyy-MM-dd date.
            String dayOfWeek = WorkReviewActivity.dayOfWeek(Weeks).get(listPosition);//获取点击当前的实际(几月几日)
            txvDate.setText(dayOfWeek.substring(0, 10));    //txtDate显示当前轮播的日期所在区间
            MS136_WorkRecordScoreEntity mMS136_WorkRecordScoreEntity =
                    new MS136_WorkRecordScoreEntity.WorkProofPlanDao(this).getCurrentDayPlanAndAuditContent(dayOfWeek); //根据日历筛选查询数据

            // With no stored record for that day, a blank one is built with a new TID, status
            // "03", the logged-in person and the last received location, so it can be saved like a
            // stored one.
            if (mMS136_WorkRecordScoreEntity == null) {

                mMS136_WorkRecordScoreEntity = new MS136_WorkRecordScoreEntity();
                mMS136_WorkRecordScoreEntity.setTID(RandomUtils.getRrandomUUID());
                mMS136_WorkRecordScoreEntity.setIsDelete("0");
                mMS136_WorkRecordScoreEntity.setPlanDate(dayOfWeek);
                mMS136_WorkRecordScoreEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
                mMS136_WorkRecordScoreEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                mMS136_WorkRecordScoreEntity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
                mMS136_WorkRecordScoreEntity.setWorkStatus("03");

                mMS136_WorkRecordScoreEntity.setLAT(latitude);
                mMS136_WorkRecordScoreEntity.setLNG(lonitude);
                mMS136_WorkRecordScoreEntity.setLocation(adress);
                mMS136_WorkRecordScoreEntity.setAccuracy(accuracy);

            }
            // Temporarily holds the bare clicked date so the comparison below can match it against
            // today's date, taken from currentDateEntity.
            mMS136_WorkRecordScoreEntity.setSummaryCreateDateTime(dayOfWeek.substring(0, 10));

            initContent(mMS136_WorkRecordScoreEntity);      //显示所选日期的计划、点评及总结内容
            // Only today's record can be edited. On a match it becomes currentDateEntity and the
            // watcher is pointed at it, so typed text and save() go to this object. Any other day
            // hides Save, locks the editor and shows p1132.
            if (mMS136_WorkRecordScoreEntity.getSummaryCreateDateTime().equals(currentDateEntity.getSummaryCreateDateTime().substring(0, 10))) {
                currentDateEntity = mMS136_WorkRecordScoreEntity;
                //获取编辑工作总结内容,判断是否已经经过保存
                if (mMS136_WorkRecordScoreEntity.getSummaryContent().equals("")) {
                    edtSummaryContent.setEnabled(true);
                    btnRight.setVisibility(View.VISIBLE);
                } else {
                    edtSummaryContent.setEnabled(false);
                    haveSummaryContentMap.put(dayOfWeek, true);
                }
                edtSummaryContent.addTextChangedListener(summaryContentWatcher);
                summaryContentWatcher.setCurrentEntity(currentDateEntity);
            } else {
                btnRight.setVisibility(View.GONE);
                edtSummaryContent.setEnabled(false);
                ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.vsfa.R.string.p1132));
            }

            // Replaces the bare date with the current full timestamp, so a record that just became
            // currentDateEntity is saved with the real summary time.
            mMS136_WorkRecordScoreEntity.setSummaryCreateDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            //将当前点中按钮颜色设置回原状态
            if (mlastClickView != null) {
                mlastClickView.setTextColor(ContextCompat.getColor(this, net.fentalio.vsfa.R.color.primary_text));
            }
            //点中效果
            TextView textView = (TextView) v;
            textView.setTextColor(ContextCompat.getColor(this, net.fentalio.vsfa.R.color.other_button_text_color_secondary));
            //获得当前视图点
            mlastClickView = textView;
        }
    }

    /**
     * Index of the selected weekday, 0 for Monday to 6 for Sunday. refreshView keeps it when the
     * week changes, so the same weekday stays selected.
     */
    private int listPosition;

    /**
     * Back never calls super: a question box appears, label_cancel only dismisses it, and
     * label_sure finishes the activity without saving.
     */
    @Override
    public void onBackPressed() {
        MessageUtils.showQuestionMessageBox(this, net.fentalio.vsfa.R.string.label_sure_back, net.fentalio.vsfa.R.string.label_cancel, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        }, net.fentalio.vsfa.R.string.label_sure, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                WorkSummaryActivity.this.finish();
            }
        });
    }

    /**
     * Wires the views, limits the summary length to the SummaryContentMaxLength setting (600 when
     * it is not set), selects today in the current week and loads today's record. It then attaches
     * the watcher to that record and draws the unfinished marks.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(net.fentalio.vsfa.R.layout.proof_work_summary);

        mWorkPlanDao = new MS136_WorkRecordScoreEntity.WorkProofPlanDao(this);

        findViewById(net.fentalio.vsfa.R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        btnRight = (Button) findViewById(net.fentalio.vsfa.R.id.btnRight);
        btnRight.setText(getString(net.fentalio.vsfa.R.string.label_save));
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView) findViewById(net.fentalio.vsfa.R.id.txvTitle)).setText(net.fentalio.vsfa.R.string.label_proof_work_summary);

        txvDate = (TextView) findViewById(net.fentalio.vsfa.R.id.txvDate);      //查询出来数据显式当前区间时间

        findViewById(net.fentalio.vsfa.R.id.lastWeek).setOnClickListener(new OnNoRepeatClickListener(this));

        findViewById(net.fentalio.vsfa.R.id.nextWeek).setOnClickListener(new OnNoRepeatClickListener(this));

        findViewById(net.fentalio.vsfa.R.id.txtCurrentWeek).setOnClickListener(new OnNoRepeatClickListener(this));

        txvMonday = (TextView) findViewById(net.fentalio.vsfa.R.id.txvMonDay);
        txvMonday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvMondayMark = (TextView) findViewById(net.fentalio.vsfa.R.id.txvMondayMark);

        txvTuesday = (TextView) findViewById(net.fentalio.vsfa.R.id.txvTuesday);
        txvTuesday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvTuesdayMark = (TextView) findViewById(net.fentalio.vsfa.R.id.txvTuesdayMark);

        txvWednesday = (TextView) findViewById(net.fentalio.vsfa.R.id.txvWednesday);
        txvWednesday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvWednesdayMark = (TextView) findViewById(net.fentalio.vsfa.R.id.txvWednesdayMark);

        txvThursday = (TextView) findViewById(net.fentalio.vsfa.R.id.txvThursday);
        txvThursday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvThursdayMark = (TextView) findViewById(net.fentalio.vsfa.R.id.txvThursdayMark);

        txvFriday = (TextView) findViewById(net.fentalio.vsfa.R.id.txvFriday);
        txvFriday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvFridayMark = (TextView) findViewById(net.fentalio.vsfa.R.id.txvFridayMark);

        txvSaturday = (TextView) findViewById(net.fentalio.vsfa.R.id.txvSaturday);
        txvSaturday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvSaturdayMark = (TextView) findViewById(net.fentalio.vsfa.R.id.txvSaturdayMark);

        txvSunday = (TextView) findViewById(net.fentalio.vsfa.R.id.txvSunday);
        txvSunday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvSundayMark = (TextView) findViewById(net.fentalio.vsfa.R.id.txvSundayMark);

        txvWorkPlan = (TextView) findViewById(net.fentalio.vsfa.R.id.txvWorkPlan);  //计划内容

        txvAuditContent = (TextView) findViewById(net.fentalio.vsfa.R.id.txvAuditContent);  //点评内容

        edtSummaryContent = (EditTextEx) findViewById(net.fentalio.vsfa.R.id.edtSummaryContent);  //工作总结内容(可编辑)
        // A summary's length is capped here, before any text is loaded into the editor.
        edtSummaryContent.setMaxLength(CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("SummaryContentMaxLength",600));

        List<String> dayList = WorkReviewActivity.dayOfWeek(Weeks);
        initTextview(dayList);   //初始显示当前周的每天时间

        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        // Calendar.DAY_OF_WEEK counts Sunday as 1 through Saturday as 7; subtracting 1 and mapping
        // 0 to 7 gives a Monday-first 1..7. For example, Wednesday is 4, which becomes 3, so
        // dayList index 2 and the Wednesday view are used.
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (week == 0) {
            week = 7;
        }

        mlastClickView = getWeekView(week);
        mlastClickView.setTextColor(ContextCompat.getColor(this, net.fentalio.vsfa.R.color.other_button_text_color_secondary));

        //初始化七天数据数据以及标记
        initWeekData();

        currentDate = dayList.get(week - 1).substring(0, 10);
        txvDate.setText(currentDate);
        MS136_WorkRecordScoreEntity mMS136_WorkRecordScoreEntity = new MS136_WorkRecordScoreEntity.WorkProofPlanDao(this).getCurrentDayPlanAndAuditContent(currentDate); //根据日历筛选查询数据

        currentDateEntity = mMS136_WorkRecordScoreEntity;     //获得当前日期对应$MS136_WorkRecordScoreEntity用途保存

        // Save is hidden when today's summary is already stored, since the record can no longer be
        // edited.
        if (currentDateEntity != null && !TextUtils.isEmpty(currentDateEntity.getSummaryContent())) {
            btnRight.setVisibility(View.GONE);
        }

        // Today has no stored record yet, so a blank one is prepared with a fresh TID and the
        // login identity; its location is filled in later by save().
        if (currentDateEntity == null) {
            currentDateEntity = new MS136_WorkRecordScoreEntity();
            currentDateEntity.setTID(RandomUtils.getRrandomUUID());
            currentDateEntity.setIsDelete("0");
            currentDateEntity.setPlanDate(dayList.get(week - 1));
            currentDateEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
            currentDateEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            currentDateEntity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            currentDateEntity.setWorkStatus("03");
        }
        currentDateEntity.setSummaryCreateDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        //初始显示当前星期计划内容,审核内容以及总结内容
        initContent(currentDateEntity);

        listPosition = week - 1;//初始化当前索引

        // 总结内容输入验证
        summaryContentWatcher = new SummaryContentWatcher();
        edtSummaryContent.addTextChangedListener(summaryContentWatcher);

        summaryContentWatcher.setCurrentEntity(currentDateEntity);

        setWeekUnfinishMark();
    }

    /**
     * Copies the editor text into the record it currently targets. setCurrentEntity retargets it,
     * and both onCreate and the today branch of onClick call it so that typing always updates
     * currentDateEntity.
     */
    class SummaryContentWatcher implements TextWatcher {
        private MS136_WorkRecordScoreEntity mWorkProofPlanEntity;

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Empty text is not copied, so clearing the field leaves the last non-empty summary in
            // the record.
            if (!TextUtils.isEmpty(s.toString())) {
                mWorkProofPlanEntity.setSummaryContent(s.toString());

            }
        }

        public void setCurrentEntity(MS136_WorkRecordScoreEntity mWorkProofPlanEntity) {
            this.mWorkProofPlanEntity = mWorkProofPlanEntity;
        }
    }

    /**
     * Maps a day button id to its list index, Monday 0 to Sunday 6; an unknown id falls back to 0.
     */
    private int getListPosition(int id) {
        int listPosition = 0;
        if (id == net.fentalio.vsfa.R.id.txvMonDay) {
            listPosition = 0;
        } else if (id == net.fentalio.vsfa.R.id.txvTuesday) {
            listPosition = 1;
        } else if (id == net.fentalio.vsfa.R.id.txvWednesday) {
            listPosition = 2;
        } else if (id == net.fentalio.vsfa.R.id.txvThursday) {
            listPosition = 3;
        } else if (id == net.fentalio.vsfa.R.id.txvFriday) {
            listPosition = 4;
        } else if (id == net.fentalio.vsfa.R.id.txvSaturday) {
            listPosition = 5;
        } else if (id == net.fentalio.vsfa.R.id.txvSunday) {
            listPosition = 6;
        }
        return listPosition;
    }

    /**
     * Reverse of the Monday-first 1..7 numbering from onCreate: 1 or any value outside 1..7
     * returns the Monday view.
     */
    private TextView getWeekView(int week) {
        TextView textView = txvMonday;
        switch (week) {
            case 1:
                break;
            case 2:
                textView = txvTuesday;
                break;
            case 3:
                textView = txvWednesday;
                break;
            case 4:
                textView = txvThursday;
                break;
            case 5:
                textView = txvFriday;
                break;
            case 6:
                textView = txvSaturday;
                break;
            case 7:
                textView = txvSunday;
                break;
        }
        return textView;
    }

    /**
     * Reads PROOF_END_TIME from the main server settings and returns "17:30" when it is missing or
     * blank.
     */
    public static String getPROOF_END_TIME() {
        String result = CM01_LesseeCM.getValueOnlyFromMainServer("PROOF_END_TIME");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(result)) {
            return "17:30";
        }
        return result;
    }

    private void initTextview(List<String> dayList) {  //初始化每天星期
        // Each date string is expected to start with yyyy-MM-dd; characters 8 to 10 are the day of
        // month, so "2018-02-28" shows "28". Shorter lists are ignored and the labels keep their
        // old text.
        if (dayList == null || dayList.size() < 7) return;
        txvMonday.setText(dayList.get(0).substring(8, 10));
        txvTuesday.setText(dayList.get(1).substring(8, 10));
        txvWednesday.setText(dayList.get(2).substring(8, 10));
        txvThursday.setText(dayList.get(3).substring(8, 10));
        txvFriday.setText(dayList.get(4).substring(8, 10));
        txvSaturday.setText(dayList.get(5).substring(8, 10));
        txvSunday.setText(dayList.get(6).substring(8, 10));
    }

    /**
     * Releases the location client before the activity is torn down, so no callback arrives
     * afterwards.
     */
    @Override
    protected void onDestroy() {
        BaiduLocation.closeSilently(mBaiduLocation);
        mBaiduLocation = null;
        super.onDestroy();
    }

    /**
     * Every fix overwrites the stored location. The client is closed only once both latitude and
     * longitude are non-zero, so a zero fix keeps it listening.
     */
    @Override
    public void onReceivedValidLocation(final Object sender, final LocationEx locationEx) {
        setLocationAddress(locationEx);
        if (locationEx.getLatitude() != 0 && locationEx.getLongitude() != 0) {
            BaiduLocation.closeSilently(mBaiduLocation);
            mBaiduLocation = null;
        }
    }

    /**
     * Runs on every resume: after the user sees the reason and the coarse and fine location
     * permissions are requested, beginGetLocation starts. Because a valid fix nulls
     * mBaiduLocation, a later resume fetches a new location.
     */
    @Override
    protected void onResumeNow() {
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(),
                new Runnable() {
                    @Override
                    public void run() {
                        beginGetLocation();
                    }
                }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void beginGetLocation() {
        // A non-null client means a request is already running, so no second one is started.
        if (mBaiduLocation != null) {
            return;
        }
        // With GPS off, the first time opens the system settings and stops here. Later calls only
        // show the toast and continue with whatever sources are available.
        if (!LocationUtils.checkIfOpenGPS(this)) {
            ToastEx.show(R.string.info_NeedOpenGPS);
            if (!isNoNeed2CheckGps) {
                isNoNeed2CheckGps = true;
                LocationUtils.openGpsSetting(this);
                return;
            }
        }
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(true);
        mBaiduLocation.setIsNeedAddress(true);
        // The location request is passed as a callback to AntiFraudChecker2.runSecurityCheck and
        // starts only when that callback runs, using the base precision from GPSConfigEntity.
        AntiFraudChecker2.runSecurityCheck(this, new Runnable() {
            @Override
            public void run() {
                mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), WorkSummaryActivity.this);
            }
        });
    }

    /**
     * Redraws the screen after Weeks changes. It relabels the seven days, rebuilds the summary map
     * and marks, then loads the day at listPosition in the new week.
     */
    @SuppressLint("DefaultLocale")
    private void refreshView() {
        List<String> dayList = WorkReviewActivity.dayOfWeek(Weeks);
        initTextview(dayList);   //初始显示当前周的每天时间
        String dayOfWeek = dayList.get(listPosition).substring(0, 10);//获取点击当前的实际(几月几日)
        txvDate.setText(dayOfWeek.substring(0, 10));    //txtDate显示当前轮播的日期所在区间

        initWeekData();
        setWeekUnfinishMark();

        MS136_WorkRecordScoreEntity mMS136_WorkRecordScoreEntity =
                new MS136_WorkRecordScoreEntity.WorkProofPlanDao(this).getCurrentDayPlanAndAuditContent(dayOfWeek); //根据日历筛选查询数据
        initContent(mMS136_WorkRecordScoreEntity);      //显示所选日期的计划、点评及总结内容
        // Editing depends on the shown date, not the record. Any date other than today locks the
        // editor and hides Save. Today is editable with Save shown only while its summary is empty
        // or missing.
        if (!currentDate.equals(dayOfWeek)) {
            edtSummaryContent.setEnabled(false);
            btnRight.setVisibility(View.GONE);
        } else {
            if (mMS136_WorkRecordScoreEntity == null || TextUtils.isEmpty(mMS136_WorkRecordScoreEntity.getSummaryContent())) {
                edtSummaryContent.setEnabled(true);
                btnRight.setVisibility(View.VISIBLE);
            }
            if (mMS136_WorkRecordScoreEntity != null && !TextUtils.isEmpty(mMS136_WorkRecordScoreEntity.getSummaryContent())) {
                edtSummaryContent.setEnabled(false);
            }
        }
    }

    /**
     * Stamps the latest location onto today's record, stores it, then queues an upload. If no fix
     * has arrived yet, the four location fields are still null.
     */
    private void save() {

        currentDateEntity.setLAT(latitude);
        currentDateEntity.setLNG(lonitude);
        currentDateEntity.setLocation(adress);
        currentDateEntity.setAccuracy(accuracy);

        setWeekUnfinishMark();  //保存一次更新一次星期标记
        mWorkPlanDao.save(currentDateEntity);
        // The same random task id is given to the sync task and to the upload service, so the
        // "SubmitPlan" service run processes exactly the MS136_WorkRecordScore row with this TID.
        String taskID = RandomUtils.getRrandomUUID();
        SyncTaskManager.createUploadData(this, taskID, "MS136_WorkRecordScore", currentDateEntity.getTID());
        SyncService.startUploadDataService(this, "SubmitPlan", taskID);
    }

    /**
     * label_No only closes the box. label_Yes saves and then finishes the activity, so the screen
     * closes after every save.
     */
    private void saveSelectDialog() {
        MessageUtils.showQuestionMessageBox(this, net.fentalio.vsfa.R.string.info_ensure_save
                , R.string.label_No, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
                , R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        save();
                        WorkSummaryActivity.this.finish();
                    }
                });
    }

    //设置GPS
    private void setLocationAddress(LocationEx locationEx) {
        // Keeps each part of the fix as a string because the record setters used by save() and
        // onClick take strings.
        this.lonitude = String.valueOf(locationEx.getLongitude());
        this.latitude = String.valueOf(locationEx.getLatitude());
        this.adress = locationEx.getAddress();
        this.accuracy = String.valueOf(locationEx.getAccuracy());
    }

    //初始化显示那几天为填写(标记)
    private void setWeekUnfinishMark() {
        // For each of the seven dates of the shown week, clears the mark when the map holds true
        // and shows a red round background otherwise. It reads entries that initWeekData has
        // written for that week.
        List<String> dayOfList = WorkReviewActivity.dayOfWeek(Weeks);
        int resource = net.fentalio.vsfa.R.drawable.back_group_red_round;

        if (haveSummaryContentMap.get(dayOfList.get(0).substring(0, 10))) {
            txvMondayMark.setBackgroundResource(0);
        } else {
            txvMondayMark.setBackgroundResource(resource);
        }

        if (haveSummaryContentMap.get(dayOfList.get(1).substring(0, 10))) {
            txvTuesdayMark.setBackgroundResource(0);
        } else {
            txvTuesdayMark.setBackgroundResource(resource);
        }

        if (haveSummaryContentMap.get(dayOfList.get(2).substring(0, 10))) {
            txvWednesdayMark.setBackgroundResource(0);
        } else {
            txvWednesdayMark.setBackgroundResource(resource);
        }

        if (haveSummaryContentMap.get(dayOfList.get(3).substring(0, 10))) {
            txvThursdayMark.setBackgroundResource(0);
        } else {
            txvThursdayMark.setBackgroundResource(resource);
        }

        if (haveSummaryContentMap.get(dayOfList.get(4).substring(0, 10))) {
            txvFridayMark.setBackgroundResource(0);
        } else {
            txvFridayMark.setBackgroundResource(resource);
        }

        if (haveSummaryContentMap.get(dayOfList.get(5).substring(0, 10))) {
            txvSaturdayMark.setBackgroundResource(0);
        } else {
            txvSaturdayMark.setBackgroundResource(resource);
        }

        if (haveSummaryContentMap.get(dayOfList.get(6).substring(0, 10))) {
            txvSundayMark.setBackgroundResource(0);
        } else {
            txvSundayMark.setBackgroundResource(resource);
        }
    }

    //初始化七天数据数据以及标记
    private void initWeekData() {
        // Loads every record between the week's first and last date strings and refreshes the
        // summary state of all seven dates in haveSummaryContentMap. It also replaces mWorkPlanDao
        // with a new DAO.
        List<String> dayOfList = WorkReviewActivity.dayOfWeek(Weeks);
        //得出七天内数据结果,按计划日期(去掉时间部分)归类
        List<MS136_WorkRecordScoreEntity> allList = (mWorkPlanDao = new MS136_WorkRecordScoreEntity.WorkProofPlanDao(this)).getPlanList(dayOfList.get(0), dayOfList.get(6));
        Map<String, MS136_WorkRecordScoreEntity> mMap = new LinkedHashMap<>();
        for (MS136_WorkRecordScoreEntity entity : allList) {
            if (TextUtils.isEmpty(entity.getPlanDate())) continue;
            // Records are grouped by the yyyy-MM-dd part of the plan date. If two records share a
            // date, the later one in the list wins, and records without a plan date are skipped.
            mMap.put(entity.getPlanDate().substring(0, 10), entity);
        }

        String currentDayOfWeek;
        MS136_WorkRecordScoreEntity mEntity;
        // Every day of the week gets an entry: true only when its record has a non-empty summary,
        // and false when the summary is empty or there is no record.
        for (int i = 0; i <= 6; i++) {
            currentDayOfWeek = dayOfList.get(i);
            mEntity = mMap.get(currentDayOfWeek.substring(0, 10));
            if (mEntity != null) {
                if (!TextUtils.isEmpty(mEntity.getSummaryContent())) {
                    haveSummaryContentMap.put(currentDayOfWeek.substring(0, 10), true); //填写本周数据
                } else {
                    haveSummaryContentMap.put(currentDayOfWeek.substring(0, 10), false);    //填写本周数据
                }
                continue;
            }

            MS136_WorkRecordScoreEntity m = new MS136_WorkRecordScoreEntity();
            m.setPlanDate(currentDayOfWeek);
            haveSummaryContentMap.put(currentDayOfWeek.substring(0, 10), false);
        }
    }
}
