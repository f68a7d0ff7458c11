/*
 * Shows a week of daily work records, lets the user write today's summary and pick actual morning
 * and afternoon addresses, and saves and uploads today's record. onCreate selects today and loads
 * its record into currentDateEntity, or builds a new one. It then fills the week's marks through
 * initWeekData followed by setWeekUnfinishMark. Week buttons change Weeks and call refreshView,
 * while day taps load a single day in onClick; only the day matching today's date can be edited.
 * Edits flow into currentDateEntity through SummaryContentWatcher and the address tree popups, and
 * save copies in the latest fix from onReceivedValidLocation before storing and queueing the
 * upload.
 */
package net.fentalio.vsfa.v108v.proof;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.R;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV1;
import net.fentalio.vsfa.v003v.component.BasePopupWindow4Tree;
import net.fentalio.vsfa.v003v.component.TreePopupWindow;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v108v.proof.entity.MS136_WorkRecordScoreEntity;

/**
 * Activity holding the screen state: the shown week offset, the selected weekday, per-date summary
 * flags, today's editable record and the last location fix used when saving.
 */
@SuppressWarnings("ConstantConditions")
public class WorkSummary4JMLMFActivity  extends VSfaBaseActivity implements View.OnClickListener, LocationReceivedListener {
    /**
     * Day view currently drawn in the selected color; onClick resets it to the normal color before
     * highlighting the newly tapped day.
     */
    private TextView mlastClickView;
    /**
     * Location client; null until beginGetLocation creates it, and null again after a usable fix
     * or onDestroy.
     */
    private BaiduLocation mBaiduLocation;
    protected List<StateRegionTreeEntityV1> mStateRegionTreeEntityList;
    /**
     * Today's record, the only one save writes; the summary watcher and both address pickers write
     * into it.
     */
    private MS136_WorkRecordScoreEntity currentDateEntity;
    private TextView txvDate, txvMonday, txvTuesday, txvWednesday, txvThursday, txvFriday, txvSaturday, txvSunday, txvWorkPlan, txvAuditContent;
    private TextView txvMondayMark, txvTuesdayMark, txvWednesdayMark, txvThursdayMark, txvFridayMark, txvSaturdayMark, txvSundayMark;
    private EditTextEx edtSummaryContent;
    private Button btnRight;
    /**
     * DAO used by save; initWeekData replaces it with a new instance each time it runs.
     */
    private MS136_WorkRecordScoreEntity.WorkProofPlanDao mWorkPlanDao;
    /**
     * Index of the selected day within weekDays, 0 for Monday to 6 for Sunday; refreshView reuses
     * it so the same weekday stays selected when the week changes.
     */
    private int listPosition;    //保存点击的日期
    /**
     * Keyed by the first ten characters of each date; initWeekData must have filled all seven
     * dates of the shown week before setWeekUnfinishMark reads them.
     */
    private final Map<String, Boolean> haveSummaryContentMap = new HashMap<>();   //保存每天是否工作总结
    /**
     * Set after the first time GPS settings are opened, so later calls go on locating even with
     * GPS off.
     */
    private boolean isNoNeed2CheckGps;// 设置了GPS后是否还要检查GPS
    /**
     * Text forms of the last fix from setLocationAddress; null until a fix arrives, and save
     * stores them as they are.
     */
    private String lonitude,latitude,adress,accuracy;//经纬度、地址、精度
    private String currentDate;//当前日期天
    private SummaryContentWatcher summaryContentWatcher;
    /**
     * Week offset passed to WorkReviewActivity.dayOfWeek: 0 is the week shown at start, lastWeek
     * subtracts one, nextWeek adds one and txtCurrentWeek resets it.
     */
    private int Weeks = 0;

    @Override
    public void onBackPressed() {
        // Asks for confirmation before leaving; the cancel button only dismisses the dialog, and
        // the confirm button finishes the activity without saving.
        MessageUtils.showQuestionMessageBox(this, R.string.label_sure_back,
                R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, R.string.label_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        WorkSummary4JMLMFActivity.this.finish();
                    }
                });
    }

    /**
     * Maps a weekday view id to its index in the list from WorkReviewActivity.dayOfWeek, Monday 0
     * through Sunday 6; any other id falls back to 0.
     */
    private int getListPosition(int id) {
        if (id == R.id.txvMonDay) {
            return 0;
        }
        if (id == R.id.txvTuesday) {
            return 1;
        }
        if (id == R.id.txvWednesday) {
            return 2;
        }
        if (id == R.id.txvThursday) {
            return 3;
        }
        if (id == R.id.txvFriday) {
            return 4;
        }
        if (id == R.id.txvSaturday) {
            return 5;
        }
        if (id == R.id.txvSunday) {
            return 6;
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btnLeft) {
            onBackPressed();
        }else if (viewId == R.id.btnRight) {
            // Saving is refused when the editor holds only whitespace, so a blank summary never
            // reaches saveSelectDialog.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(edtSummaryContent.getText().toString())) {//内容为空不能保存
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1522));
            } else {
                saveSelectDialog();
            }
        }else if (viewId == R.id.lastWeek) {//上一周
            Weeks--;
            refreshView();
        }else if (viewId == R.id.nextWeek) {//下一周
            Weeks++;
            refreshView();
        }else if (viewId == R.id.txtCurrentWeek) {//当前周
            Weeks = 0;
            refreshView();
        }else if (viewId == R.id.txvMonDay
                || viewId == R.id.txvTuesday
                || viewId == R.id.txvWednesday
                || viewId == R.id.txvThursday
                || viewId == R.id.txvFriday
                || viewId == R.id.txvSaturday
                || viewId == R.id.txvSunday) {
            // Recomputes the shown week from Weeks so the tapped index resolves to a date in the
            // week currently on screen.
            List<String> weekDays = WorkReviewActivity.dayOfWeek(Weeks);
            listPosition = getListPosition(v.getId());
            String date = weekDays.get(listPosition);
            txvDate.setText(date.substring(0, 10));
            MS136_WorkRecordScoreEntity proofPlanEntity = new MS136_WorkRecordScoreEntity.WorkProofPlanDao(this).getCurrentDayPlanAndAuditContent(date);
            // With no stored record for that date, a new one is filled with the login identity,
            // work status "03" and the last location, but it is only displayed and never saved.
            if(proofPlanEntity ==null){
                proofPlanEntity = new MS136_WorkRecordScoreEntity();
                proofPlanEntity.setTID(RandomUtils.getRrandomUUID());
                proofPlanEntity.setIsDelete("0");
                proofPlanEntity.setPlanDate(date);
                proofPlanEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
                proofPlanEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                proofPlanEntity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
                proofPlanEntity.setWorkStatus("03");
                //位置信息
                proofPlanEntity.setLAT(latitude);
                proofPlanEntity.setLNG(lonitude);
                proofPlanEntity.setLocation(adress);
                proofPlanEntity.setAccuracy(accuracy);
            }
            // The date-only value is set so the check below can compare it with the first ten
            // characters of today's record; it is replaced with the current timestamp afterwards.
            proofPlanEntity.setSummaryCreateDateTime(date.substring(0, 10));
            initContent(proofPlanEntity);
            // True only when the tapped date is today. The address fields and efficiency are then
            // shown from currentDateEntity in memory, so picks made before switching days reappear
            // instead of the stored values.
            if (proofPlanEntity.getSummaryCreateDateTime().equals(currentDateEntity.getSummaryCreateDateTime().substring(0, 10))) {

                getTextView(R.id.autoCompleteTextView_AM).setText(TextUtils.valueOfNoNull(currentDateEntity.getAMActualAddress()));
                getTextView(R.id.autoCompleteTextView_PM).setText(TextUtils.valueOfNoNull(currentDateEntity.getPMActualAddress()));
                // Efficiency is recomputed from the plan and actual addresses rather than read
                // from the stored value; one of two planned addresses visited gives 0.5, which is
                // multiplied by 100 before formatting.
                getTextView(R.id.txvInfo).setText(String.format("%s%%", NumberFormatUtils.getPrice(save_getEffeciency(currentDateEntity).multiply(BigDecimal.valueOf(100)))));

                if (TextUtils.isEmptyOrOnlyWhiteSpace(proofPlanEntity.getSummaryContent())) {
                    setIsEditModeEnabled(true);
                }else {
                    edtSummaryContent.setEnabled(false);
                    haveSummaryContentMap.put(date,true);
                }
                // The watcher is pointed back at currentDateEntity so that typing still updates
                // today's record.
                edtSummaryContent.addTextChangedListener(summaryContentWatcher);
                summaryContentWatcher.setCurrentEntity(currentDateEntity);
            } else {
                // Any other day is read-only: the save button is hidden and the editor and address
                // pickers are disabled.
                setIsEditModeEnabled(false);
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1132));
            }
            proofPlanEntity.setSummaryCreateDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            if (mlastClickView != null)//重置
                mlastClickView.setTextColor(ContextCompat.getColor(this,R.color.primary_text));
            TextView textView = (TextView) v;
            textView.setTextColor(ContextCompat.getColor(this,R.color.other_button_text_color_secondary));//选中颜色
            mlastClickView = textView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the day views must be bound before initTextview, initWeekData must
        // fill haveSummaryContentMap before setWeekUnfinishMark, and currentDateEntity must exist
        // before the address pickers and the watcher use it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proof_work_summary_jmlmf);
        mWorkPlanDao = new MS136_WorkRecordScoreEntity.WorkProofPlanDao(this);
        mStateRegionTreeEntityList = new StateRegionTreeEntityV1.Dao(VSfaApplication.getInstance()).getListStateRegionEntity();
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(getString(R.string.label_save));
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_proof_work_summary);
        txvDate = (TextView) findViewById(R.id.txvDate);
        findViewById(R.id.lastWeek).setOnClickListener(new OnNoRepeatClickListener(this));//上一周
        findViewById(R.id.nextWeek).setOnClickListener(new OnNoRepeatClickListener(this));//下一周
        findViewById(R.id.txtCurrentWeek).setOnClickListener(new OnNoRepeatClickListener(this));//当前周
        txvMonday = (TextView) findViewById(R.id.txvMonDay);
        txvMonday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvMondayMark = (TextView) findViewById(R.id.txvMondayMark);
        txvTuesday = (TextView) findViewById(R.id.txvTuesday);
        txvTuesday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvTuesdayMark = (TextView) findViewById(R.id.txvTuesdayMark);
        txvWednesday = (TextView) findViewById(R.id.txvWednesday);
        txvWednesday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvWednesdayMark = (TextView) findViewById(R.id.txvWednesdayMark);
        txvThursday = (TextView) findViewById(R.id.txvThursday);
        txvThursday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvThursdayMark = (TextView) findViewById(R.id.txvThursdayMark);
        txvFriday = (TextView) findViewById(R.id.txvFriday);
        txvFriday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvFridayMark = (TextView) findViewById(R.id.txvFridayMark);
        txvSaturday = (TextView) findViewById(R.id.txvSaturday);
        txvSaturday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvSaturdayMark = (TextView) findViewById(R.id.txvSaturdayMark);
        txvSunday = (TextView) findViewById(R.id.txvSunday);
        txvSunday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvSundayMark = (TextView) findViewById(R.id.txvSundayMark);

        txvWorkPlan = (TextView) findViewById(R.id.txvWorkPlan);
        txvAuditContent = (TextView) findViewById(R.id.txvAuditContent);
        edtSummaryContent = (EditTextEx)findViewById(R.id.edtSummaryContent);
        // Caps the summary length with the configured SummaryContentMaxLength value, passing 600
        // as the fallback.
        edtSummaryContent.setMaxLength(CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("SummaryContentMaxLength",600));

        List<String> weekDays = WorkReviewActivity.dayOfWeek(Weeks);
        initTextview(weekDays);
        Calendar instance = VSfaInnerClock.getCurrentCalendar();
        // Calendar counts Sunday as 1 through Saturday as 7; after subtracting one, Sunday is 0
        // and is moved to 7, giving Monday 1 to Sunday 7. On a Wednesday, 4 becomes 3, which
        // selects txvWednesday and weekDays index 2.
        int day = instance.get(Calendar.DAY_OF_WEEK)-1; //周日为一周的第一天 , 0是周日
        if(day==0){
            day = 7;
        }
        mlastClickView = getWeekView(day);
        mlastClickView.setTextColor(ContextCompat.getColor(this,R.color.other_button_text_color_secondary));//选中颜色
        initWeekData();
        currentDate = weekDays.get(day - 1).substring(0, 10);
        txvDate.setText(currentDate);
        // Today's stored record, if any; a stored non-empty summary makes the screen read-only.
        currentDateEntity = new MS136_WorkRecordScoreEntity.WorkProofPlanDao(this).getCurrentDayPlanAndAuditContent(currentDate);
        if (currentDateEntity !=null && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(currentDateEntity.getSummaryContent())) {
            setIsEditModeEnabled(false);
        }
        // With no record for today yet, a new one is built from the login identity with work
        // status "03", to be inserted by save.
        if (currentDateEntity == null) {
            currentDateEntity = new MS136_WorkRecordScoreEntity();
            currentDateEntity.setTID(RandomUtils.getRrandomUUID());
            currentDateEntity.setIsDelete("0");
            currentDateEntity.setPlanDate(weekDays.get(day - 1));
            currentDateEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
            currentDateEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            currentDateEntity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            currentDateEntity.setWorkStatus("03");

        }
        // Stamped with the current timestamp; onClick compares its first ten characters with
        // tapped dates to recognise today.
        currentDateEntity.setSummaryCreateDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        initContent(currentDateEntity);
        // Keeps the selected index in step with the highlighted view, so that refreshView selects
        // the same weekday.
        listPosition = day-1;
        // "01" binds the morning actual address, and any other type binds the afternoon one.
        setWorkAddressTreeAdapter((TextView) getView(R.id.autoCompleteTextView_AM), "01");
        setWorkAddressTreeAdapter((TextView) getView(R.id.autoCompleteTextView_PM), "02");
        summaryContentWatcher = new SummaryContentWatcher();
        edtSummaryContent.addTextChangedListener(summaryContentWatcher);
        summaryContentWatcher.setCurrentEntity(currentDateEntity);
        setWeekUnfinishMark();
    }

    /**
     * Maps the weekday number 1 to 7 computed in onCreate to its view; any other value falls back
     * to Monday.
     */
    private TextView getWeekView(int day) {
        switch (day) {
            case 1:
                return txvMonday;
            case 2:
                return txvTuesday;
            case 3:
                return txvWednesday;
            case 4:
                return txvThursday;
            case 5:
                return txvFriday;
            case 6:
                return txvSaturday;
            case 7:
                return txvSunday;
        }
        return txvMonday;
    }

    /**
     * 工作总结保存逻辑
     */
    private void save() {
        //将定位、地址、坐标点、误差范围置
        currentDateEntity.setLAT(latitude);
        // Location values are copied in at save time, so the record holds the newest fix received
        // before the user confirmed, or nulls if none arrived.
        currentDateEntity.setLNG(lonitude);
        currentDateEntity.setLocation(adress);
        currentDateEntity.setAccuracy(accuracy);

        //设置当日的工作效率
        currentDateEntity.setEffeciency(NumberFormatUtils.getPrice(save_getEffeciency(currentDateEntity)));
        setWeekUnfinishMark();
        // The record is written locally first; the upload entry created next names it only by
        // table name and TID.
        mWorkPlanDao.save(currentDateEntity);
        // A fresh actionID links the upload entry to the SyncService start below under the
        // "SubmitPlan" action.
        String actionID = RandomUtils.getRrandomUUID();
        SyncTaskManager.createUploadData(this, actionID,
                "MS136_WorkRecordScore", currentDateEntity.getTID());
        SyncService.startUploadDataService(this, "SubmitPlan", actionID);
    }

    @Override
    protected void onDestroy() {
        // Closes any location client still open and drops the reference before the activity is
        // torn down.
        BaiduLocation.closeSilently(mBaiduLocation);
        mBaiduLocation = null;
        super.onDestroy();
    }

    @Override
    public void onReceivedValidLocation(Object value, LocationEx location) {
        // Every valid fix overwrites the stored location; the client is closed only once both
        // coordinates are non-zero, so a fix at zero keeps it listening.
        setLocationAddress(location);
        if (location.getLatitude() != 0 && location.getLongitude() != 0) {
            BaiduLocation.closeSilently(mBaiduLocation);
            mBaiduLocation = null;
        }
    }


    /**
     *
     * 工作总结保存
     */
    private void saveSelectDialog() {
        // Yes saves and then finishes, so the screen closes after each save; No only dismisses the
        // dialog.
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_save,
                net.fentalio.framework.R.string.label_No, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        WorkSummary4JMLMFActivity.this.save();
                        WorkSummary4JMLMFActivity.this.finish();
                    }
                });
    }

    /**
     * 计算保存时的工作效率
     * @param currentDateEntity 当前日期实体
     * @return 当日工作效率
     */
    private BigDecimal save_getEffeciency(MS136_WorkRecordScoreEntity currentDateEntity){
        // A half-day counts as planned when its plan address is not blank, and as met when that
        // plan equals either actual address. Example: AM plan "A", PM plan "B", AM actual "B" and
        // PM actual "C" give planned 2 and met 1, since only B matches, so the result is 1/2 =
        // 0.5.
        int amActualCount = 0;
        int amPlanCount = 0;
        int pmActualCount = 0;
        int pmPlanCount = 0;

        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(currentDateEntity.getAMPlanAddress())){
            amPlanCount = 1;
            if(android.text.TextUtils.equals(currentDateEntity.getAMPlanAddress(),currentDateEntity.getAMActualAddress())
                    || android.text.TextUtils.equals(currentDateEntity.getAMPlanAddress(),currentDateEntity.getPMActualAddress())){
                amActualCount = 1;
            }
        }

        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(currentDateEntity.getPMPlanAddress())){
            pmPlanCount = 1;
            if(android.text.TextUtils.equals(currentDateEntity.getPMPlanAddress(),currentDateEntity.getAMActualAddress())
                    || android.text.TextUtils.equals(currentDateEntity.getPMPlanAddress(),currentDateEntity.getPMActualAddress())){
                pmActualCount = 1;
            }
        }

        // With no planned address the result is zero, which also avoids dividing by zero.
        if( (amPlanCount+pmPlanCount) <= 0 ){
            return BigDecimal.ZERO;
        }else{
           // Division keeps ten decimal places with half-even rounding; since each count is at
           // most 2, the results are 0, 0.5 or 1.
           return BigDecimal.valueOf(amActualCount+pmActualCount).divide(BigDecimal.valueOf(amPlanCount + pmPlanCount), 10,
                    BigDecimal.ROUND_HALF_EVEN);
        }

    }

    /**
     *
     * 重新设置当前编辑控件的类型
     * @param isEnabled 是否编辑
     */
    private void setIsEditModeEnabled(boolean isEnabled) {
        // Shows the save button only in edit mode and switches the editor and both address pickers
        // together, with a hint and dropdown background only when editable.
        if (isEnabled) {
            btnRight.setVisibility(View.VISIBLE);
        } else {
            btnRight.setVisibility(View.GONE);
        }
        edtSummaryContent.setEnabled(isEnabled);
        getView(R.id.autoCompleteTextView_AM).setEnabled(isEnabled);
        getView(R.id.autoCompleteTextView_PM).setEnabled(isEnabled);
        if (isEnabled){
            getTextView(R.id.autoCompleteTextView_AM).setHint(TextUtils.getString(R.string.a1020));
            getTextView(R.id.autoCompleteTextView_PM).setHint(TextUtils.getString(R.string.a1020));
        }else{
            getTextView(R.id.autoCompleteTextView_AM).setHint(null);
            getTextView(R.id.autoCompleteTextView_PM).setHint(null);
        }
        getView(R.id.autoCompleteTextView_AM).setBackgroundResource(isEnabled ? R.drawable.spinner_dropdown_selector : 0);
        getView(R.id.autoCompleteTextView_PM).setBackgroundResource(isEnabled ? R.drawable.spinner_dropdown_selector : 0);
    }

    /**
     * 初始化每周一到周日的日期，只显示日
     *
     * @param weekDays, 一周的日期
     */
    private void initTextview(List<String> weekDays) {

        // With fewer than seven dates the day views stay unchanged. Characters 8 to 9 of each date
        // string are shown, the day part named in the method's comment.
        if (weekDays == null || weekDays.size() < 7)
            return;
        txvMonday.setText(weekDays.get(0).substring(8, 10));
        txvTuesday.setText(weekDays.get(1).substring(8, 10));
        txvWednesday.setText(weekDays.get(2).substring(8, 10));
        txvThursday.setText(weekDays.get(3).substring(8, 10));
        txvFriday.setText(weekDays.get(4).substring(8, 10));
        txvSaturday.setText(weekDays.get(5).substring(8, 10));
        txvSunday.setText(weekDays.get(6).substring(8, 10));
    }


    /**
     * Fills the plan and actual addresses, stored efficiency, plan content, audit content and
     * summary from the record; a null record shows "无" everywhere and an empty summary.
     */
    private void initContent(MS136_WorkRecordScoreEntity entity) {
        String summaryContent ;
        if (entity != null) {
            getTextView(R.id.txvAddress_AM).setText(TextUtils.valueOfNoNull(entity.getAMPlanAddress()));
            getTextView(R.id.txvAddress_PM).setText(TextUtils.valueOfNoNull(entity.getPMPlanAddress()));
            getTextView(R.id.autoCompleteTextView_AM).setText(TextUtils.valueOfNoNull(entity.getAMActualAddress()));
            getTextView(R.id.autoCompleteTextView_PM).setText(TextUtils.valueOfNoNull(entity.getPMActualAddress()));
            // Shows the stored efficiency times 100 followed by a percent sign; "%%" is the
            // escaped literal percent in String.format.
            getTextView(R.id.txvInfo).setText(String.format("%s%%", NumberFormatUtils.getPrice(Utils.obj2BigDecimal(entity.getEffeciency()).multiply(BigDecimal.valueOf(100)))));

            // Only the morning plan content field is used as the work plan text; a blank value
            // shows "无".
            txvWorkPlan.setText(TextUtils.isEmptyOrOnlyWhiteSpace(entity.getAMPlanContent()) ? "无" : entity.getAMPlanContent());
            if (TextUtils.isEmpty(entity.getAuditContent())) {
                txvAuditContent.setText("无");
            }else {
                txvAuditContent.setText(entity.getAuditContent());
            }
            summaryContent = entity.getSummaryContent();
        }else {
            getTextView(R.id.txvAddress_AM).setText("无");
            getTextView(R.id.txvAddress_PM).setText("无");
            getTextView(R.id.autoCompleteTextView_AM).setText("无");
            getTextView(R.id.autoCompleteTextView_PM).setText("无");

            txvWorkPlan.setText( "无");
            txvAuditContent.setText("无");
            summaryContent = "";
        }
        // A non-empty summary locks the editor and marks currentDate as summarised in
        // haveSummaryContentMap.
        if (!summaryContent.equals("")){
            edtSummaryContent.setEnabled(false);
            haveSummaryContentMap.put(currentDate,true);
        }
        // Setting the text fires any attached SummaryContentWatcher, which copies non-empty text
        // into its entity.
        edtSummaryContent.setText(summaryContent);
    }


    /**
     * Keeps longitude, latitude, address and accuracy as strings for save and for new records to
     * copy.
     */
    private void setLocationAddress(LocationEx location) {//经纬度
        lonitude = String.valueOf(location.getLongitude());
        latitude = String.valueOf(location.getLatitude());
        adress = location.getAddress();
        accuracy = String.valueOf(location.getAccuracy());
    }

    /**
     * 构造一周的日期状态
     */
    private void initWeekData() {
        // Loads the records between the first and last date of the shown week and sets a true or
        // false flag for each of its seven dates.
        List<String> weekDays = WorkReviewActivity.dayOfWeek(Weeks);
        mWorkPlanDao = new MS136_WorkRecordScoreEntity.WorkProofPlanDao(this);
        List<MS136_WorkRecordScoreEntity> planList = mWorkPlanDao.getPlanList(weekDays.get(0), weekDays.get(6));
        // Records are indexed by the date part of PlanDate; when two records share a date, the
        // later one in the list wins.
        Map<String, MS136_WorkRecordScoreEntity> proofPlanEntityMap = new LinkedHashMap<>();//获取周实体
        for (MS136_WorkRecordScoreEntity proofPlanEntity : planList) {
            if (!TextUtils.isEmpty(proofPlanEntity.getPlanDate())) {
                proofPlanEntityMap.put(proofPlanEntity.getPlanDate().substring(0, 10), proofPlanEntity);
            }
        }
        // Each of the seven dates gets an entry, so setWeekUnfinishMark can read all of them;
        // flags from other weeks stay in the map.
        for (int i = 0; i <= 6; i++) {
            String weekDates = weekDays.get(i);
            MS136_WorkRecordScoreEntity proofConfirmEntity = proofPlanEntityMap.get(weekDates.substring(0, 10));//某天的实体
            if (proofConfirmEntity != null) {
                if (!TextUtils.isEmpty(proofConfirmEntity.getSummaryContent())) {//存在工作总结
                    haveSummaryContentMap.put(weekDates.substring(0, 10), true);
                } else {
                    haveSummaryContentMap.put(weekDates.substring(0, 10), false);
                }
            } else {
                MS136_WorkRecordScoreEntity entity = new MS136_WorkRecordScoreEntity();//都没有工作总结
                entity.setPlanDate(weekDates);
                haveSummaryContentMap.put(weekDates.substring(0, 10), false);
            }
        }
    }

    /**
     * 刷新周日期，以及其他状态
     */
    private void refreshView() {
        // Reloads the week after Weeks changes: day numbers, the date for the kept listPosition,
        // the marks and that day's record.
        List<String> weekDays = WorkReviewActivity.dayOfWeek(Weeks);
        MS136_WorkRecordScoreEntity proofPlanEntity;
        initTextview(weekDays);
        // listPosition is kept from the last selection, so moving on from a Thursday lands on the
        // Thursday of the new week.
        String date = weekDays.get(listPosition).substring(0, 10);
        txvDate.setText(date.substring(0, 10));
        initWeekData();
        setWeekUnfinishMark();
        proofPlanEntity = new MS136_WorkRecordScoreEntity.WorkProofPlanDao(this).getCurrentDayPlanAndAuditContent(date);
        // A missing record is passed as null, which initContent shows as "无".
        initContent(proofPlanEntity);
        // Only the current date can be edited. When today has no stored summary, editing is
        // enabled.
        if (!currentDate.equals(date)) {//非当天
            setIsEditModeEnabled(false);
        }else {//当天
            if (proofPlanEntity ==null || TextUtils.isEmpty(proofPlanEntity.getSummaryContent())){
                setIsEditModeEnabled(true);
            }
            // With a stored summary only the editor is locked; the save button and pickers keep
            // whatever state they had.
            if (proofPlanEntity !=null && !TextUtils.isEmpty(proofPlanEntity.getSummaryContent())){
                edtSummaryContent.setEnabled(false);
            }

        }
    }

    /**
     * 设置未完成工作总结提示红点
     */
    private void setWeekUnfinishMark() {
        // Shows a red round mark under each day whose flag is false and clears it where the flag
        // is true; every date of the week must already be in haveSummaryContentMap.
        List<String> weekDays = WorkReviewActivity.dayOfWeek(Weeks);


        if (haveSummaryContentMap.get(weekDays.get(0).substring(0, 10))) {
            txvMondayMark.setBackgroundResource(0);
        } else {
            txvMondayMark.setBackgroundResource(R.drawable.back_group_red_round);
        }
        if (haveSummaryContentMap.get(weekDays.get(1).substring(0, 10))) {
            txvTuesdayMark.setBackgroundResource(0);
        } else {
            txvTuesdayMark.setBackgroundResource(R.drawable.back_group_red_round);
        }
        if (haveSummaryContentMap.get(weekDays.get(2).substring(0, 10))) {
            txvWednesdayMark.setBackgroundResource(0);
        } else {
            txvWednesdayMark.setBackgroundResource(R.drawable.back_group_red_round);
        }
        if (haveSummaryContentMap.get(weekDays.get(3).substring(0, 10))) {
            txvThursdayMark.setBackgroundResource(0);
        } else {
            txvThursdayMark.setBackgroundResource(R.drawable.back_group_red_round);
        }
        if (haveSummaryContentMap.get(weekDays.get(4).substring(0, 10))) {
            txvFridayMark.setBackgroundResource(0);
        } else {
            txvFridayMark.setBackgroundResource(R.drawable.back_group_red_round);
        }
        if (haveSummaryContentMap.get(weekDays.get(5).substring(0, 10))) {
            txvSaturdayMark.setBackgroundResource(0);
        } else {
            txvSaturdayMark.setBackgroundResource(R.drawable.back_group_red_round);
        }
        if (haveSummaryContentMap.get(weekDays.get(6).substring(0, 10))) {
            txvSundayMark.setBackgroundResource(0);
        } else {
            txvSundayMark.setBackgroundResource(R.drawable.back_group_red_round);
        }
    }

    /**
     * 设置树形结构控件
     */
    protected void setWorkAddressTreeAdapter(TextView textView,String type) {
        // "01" reads the morning actual address, and anything else reads the afternoon one, both
        // from currentDateEntity.
        String tmpAddress;
        if ("01".equals(type)){
            tmpAddress = currentDateEntity.getAMActualAddress();
        }else {
            tmpAddress = currentDateEntity.getPMActualAddress();
        }
        textView.setText(tmpAddress);
        textView.setOnClickListener(v -> {
            // One popup is cached on currentDateEntity and shared by both pickers; the click mode
            // and node listener are set again on each open, so a pick goes to the field that
            // opened it.
            TreePopupWindow<StateRegionTreeEntityV1> treePopupWindow = currentDateEntity.getEntityTreePopupWindow();
            if (treePopupWindow == null) {
                treePopupWindow = new TreePopupWindow<>(mContext, mStateRegionTreeEntityList);
                currentDateEntity.setStateRegionTreeEntityTreePopupWindow(treePopupWindow);
            }
            treePopupWindow.setClickMode(BasePopupWindow4Tree.ClickMode.LeafNodeOnly);
            treePopupWindow.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<StateRegionTreeEntityV1>() {
                @Override
                public void onTreeNodeClick(StateRegionTreeEntityV1 node) {
                    // The full path from root to leaf is shown and stored, then the efficiency
                    // label is recomputed so it reflects the new pick before saving.
                    textView.setText(setWorkAddressTreeAdapter_getParentName(node));
                    if ("01".equals(type)){
                        currentDateEntity.setAMActualAddress(setWorkAddressTreeAdapter_getParentName(node));
                    }else {
                        currentDateEntity.setPMActualAddress(setWorkAddressTreeAdapter_getParentName(node));
                    }
                    getTextView(R.id.txvInfo).setText(String.format("%s%%", NumberFormatUtils.getPrice(save_getEffeciency(currentDateEntity).multiply(BigDecimal.valueOf(100)))));

                }
            });
            treePopupWindow.showAsDropDown(textView);
        });
    }

    /**
     * Builds the path name recursively, root first, separated by single spaces; a leaf "C" under
     * "B" under root "A" gives "A B C".
     */
    public String setWorkAddressTreeAdapter_getParentName(StateRegionTreeEntityV1 node){
        StateRegionTreeEntityV1 parent = node.getParent();
        if(parent==null){
            return node.getName().toString();
        }else{
            return setWorkAddressTreeAdapter_getParentName(parent)+" "+node.getName().toString();
        }
    }

    /**
     * 定位开始
     */
    private void beginGetLocation() {
        // An existing client means a request is already running, so a second one is not started.
        if(mBaiduLocation != null)
            return;
        // With GPS off, the first call opens the GPS settings and returns; later calls show the
        // same notice but go on locating.
        if (!LocationUtils.checkIfOpenGPS(this)) {
            ToastEx.show(net.fentalio.framework.R.string.info_NeedOpenGPS);
            if (!isNoNeed2CheckGps) {
                isNoNeed2CheckGps = true;
                LocationUtils.openGpsSetting(this);
                return;
            }
        }

        // Error toasts follow the configured GPS detail setting, and GPS and address lookup are
        // enabled for this request.
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(true);
        mBaiduLocation.setIsNeedAddress(true);
        // The request is started inside the runnable passed to AntiFraudChecker3.checkEnvironment,
        // with precision from GPSConfigEntity and this activity as the listener.
        AntiFraudChecker3.checkEnvironment(this,new Runnable() {
            @Override
            public void run() {
                mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), WorkSummary4JMLMFActivity.this);
            }
        });
    }

    @Override
    protected void onResumeNow() {
        // Requests coarse and fine location permissions through PermissionUtils, with
        // beginGetLocation as the follow-up action.
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(),this::beginGetLocation, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
    }

    /**
     * Copies the editor text into the record it was given; setCurrentEntity must be called before
     * any text change.
     */
    class SummaryContentWatcher implements TextWatcher {

        private MS136_WorkRecordScoreEntity mWorkProofPlanEntity;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is ignored, so clearing the editor leaves the last non-empty summary on
            // the record.
            if (!TextUtils.isEmpty(s.toString()))
                mWorkProofPlanEntity.setSummaryContent(s.toString());
        }

        public void setCurrentEntity(MS136_WorkRecordScoreEntity recordScoreEntity) {
            mWorkProofPlanEntity = recordScoreEntity;
        }
    }

    /**
     * Reads PROOF_END_TIME from the main server settings; a blank value yields "17:30".
     */
    public static String getPROOF_END_TIME() {
        String tmp = CM01_LesseeCM.getValueOnlyFromMainServer("PROOF_END_TIME");
       return TextUtils.isEmptyOrOnlyWhiteSpace(tmp)?"17:30":tmp;
    }

}
