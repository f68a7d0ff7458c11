/*
 * Builds the work-proof menu screen: a header with today's plan and audit text, and a grid of menu
 * items for clock-out proof rules plus optional summary, plan and review entries. getMenuItems
 * calls addProof, which reads clock-out rules from the database, packs each rule's times, limit,
 * id and JSON into a Bundle, and builds a MenuItem with an info caption and an end-time icon.
 * Summary and plan items are appended after the rule items according to lessee settings. A tap
 * goes through startMenu, which applies weekend, time-window and limit checks before launching the
 * target activity, while InnerGridViewAdapter renders each item and queries today's proof count to
 * draw a status badge. The list is built in onCreate and rebuilt in onResumeNow.
 */
package net.fentalio.vsfa.v108v.proof;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v108v.proof.entity.CM14_ClockOutRuleEntity;
import net.fentalio.vsfa.v108v.proof.entity.MS136_WorkRecordScoreEntity;

public class WorkProofMenuActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Bundle keys that addProof writes for each rule and that startMenu and InnerGridViewAdapter
     * read back; the string values only need to stay identical on both sides.
     */
    public static final String EXTRA_KEY_STR_WORK_MENU_ENTITY_JSON = "举证菜单模板Entity对应的JSON";
    public static final String EXTRA_KEY_STR_START_TIME = "limt_start_time";
    public static final String EXTRA_KEY_STR_END_TIME = "limt_end_time";
    public static final String EXTRA_KEY_INT_LIMIT_COUNT = "LimitCount";
    public static final String EXTRA_KEY_STR_RULE_ID = "rule_id";
    public static final String EXTRA_KEY_BOL_AUTO_OPEN_CLGZ = "是否自动打开车辆举证模块";

    /**
     * Created once in onCreate; onResumeNow swaps its items for a freshly built list, so onCreate
     * must have run first.
     */
    private InnerGridViewAdapter mInnerGridViewAdapter;
    /**
     * Reached from the left title button, which onCreate wires through OnNoRepeatClickListener; it
     * behaves as a back press.
     */
    @Override
    public void onClick(View v)
    {
        onBackPressed();
    }

    /**
     * Menu item for the last clock-out rule whose type key is "02"; addProof stores it here
     * instead of adding it to the grid, and in this class it is only opened by the auto-open path
     * in onCreate.
     */
    private MenuItem mMenuItemCheLiang;

      @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.proof_work_main);

        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));

        ((TextView) this.findViewById(R.id.txvTitle)).setText(R.string.label_work_proof);

          // Loads today's plan and audit record using the DB-format timestamp from VSfaInnerClock;
          // a null result falls to the else branch, which shows the s1387 placeholder in both
          // views.
          MS136_WorkRecordScoreEntity currentDayPlanAndAuditContent = new MS136_WorkRecordScoreEntity.WorkProofPlanDao(this).getCurrentDayPlanAndAuditContent(VSfaInnerClock.getCurrentDateTime4DB());
        TextView txvAuditContent = (TextView) findViewById(R.id.txvAuditContent);
        TextView txvPlanContent = (TextView) findViewById(R.id.txvPlanContent);
        if(currentDayPlanAndAuditContent != null)
        {
            // With isEnableWorkPlan4JMLMF only the AM plan text is shown; otherwise AM and PM
            // parts are joined with a blank line between them. A missing AM half shows the inline
            // none text and a missing PM half shows z6068, so with AM empty and PM set the view
            // reads the AM-none line, a blank line, then z6067 and the PM text.
            if(CM01_LesseeCM.isEnableWorkPlan4JMLMF()){
                txvPlanContent.setText(TextUtils.isEmpty(currentDayPlanAndAuditContent.getAMPlanContent()) ? TextUtils.getString(R.string.s1387) : currentDayPlanAndAuditContent.getAMPlanContent());
            }else {
                if(TextUtils.isEmpty(currentDayPlanAndAuditContent.getAMPlanContent()) && TextUtils.isEmpty(currentDayPlanAndAuditContent.getPMPlanContent())){
                    txvPlanContent.setText(TextUtils.getString(R.string.s1387));
                }else if(TextUtils.isEmpty(currentDayPlanAndAuditContent.getAMPlanContent())){
                    txvPlanContent.setText("上午计划内容：无\n\n" + TextUtils.getString(R.string.z6067) + currentDayPlanAndAuditContent.getPMPlanContent());
                }else if(TextUtils.isEmpty(currentDayPlanAndAuditContent.getPMPlanContent())){
                    txvPlanContent.setText("上午计划内容：" + currentDayPlanAndAuditContent.getAMPlanContent() + "\n\n" + TextUtils.getString(R.string.z6068));
                }else{
                    txvPlanContent.setText("上午计划内容：" + currentDayPlanAndAuditContent.getAMPlanContent() + "\n\n" + TextUtils.getString(R.string.z6067) + currentDayPlanAndAuditContent.getPMPlanContent());
                }
            }

            // Audit text falls back to the same s1387 placeholder when empty.
            if(!TextUtils.isEmpty(currentDayPlanAndAuditContent.getAuditContent())){
                txvAuditContent.setText(currentDayPlanAndAuditContent.getAuditContent());
            }else{
                txvAuditContent.setText(TextUtils.getString(R.string.s1387));
            }
        }else{
            txvPlanContent.setText(TextUtils.getString(R.string.s1387));
            txvAuditContent.setText(TextUtils.getString(R.string.s1387));
        }


        GridView gridView = (GridView) findViewById(R.id.gridView);
        // getMenuItems runs addProof here, which also fills mMenuItemCheLiang; the auto-open check
        // below depends on this happening first.
        mInnerGridViewAdapter = new InnerGridViewAdapter(this,getMenuItems());
        gridView.setAdapter(mInnerGridViewAdapter);
        gridView.setOnItemClickListener(this);

        // The plan header is shown only when summary-and-plan is enabled; the grid is populated
        // either way.
        this.findViewById(R.id.layoutPlan).setVisibility(CM01_LesseeCM.isEnableWorkSummaryAndPlan() ? View.VISIBLE : View.GONE);

         // When the caller asks to open the type "02" item directly, an error box is shown if no
         // such rule was loaded; otherwise the item is started through startMenu, so the same
         // checks apply, and this menu finishes.
         if(this.getIntent().getBooleanExtra(EXTRA_KEY_BOL_AUTO_OPEN_CLGZ, false)){
             if(this.mMenuItemCheLiang == null){
                 MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1101),TextUtils.getString(R.string.h1241), true);
             }else{
                 startMenu(mMenuItemCheLiang);
                 this.finish();
             }
        }

    }

    /**
     * Adds one grid item per rule from getList4MenuPosition2 in the order returned, except "02"
     * rules, which go to mMenuItemCheLiang. It also sets up the right title button, so that button
     * follows the independent-mode setting on every rebuild.
     */
    private void addProof(List<MenuItem> menuItems) {
        List<CM14_ClockOutRuleEntity> list4MenuPosition2 = new CM14_ClockOutRuleEntity.Dao(this).getList4MenuPosition2();
        for (final CM14_ClockOutRuleEntity entity : list4MenuPosition2) {
            // endTime stays null when the rule has no end time, which addProof_getIcon maps to
            // ic_attendance_org; otherwise it is placed on today's date so it compares with the
            // same-day thresholds.
            Calendar endTime = null;
            if (!TextUtils.isEmpty(entity.getEndTime())) {
                endTime = getNewCalendarByTime(VSfaInnerClock.getCurrentCalendar(), entity.getEndTime());
            }
            // These extras travel with the item: startMenu and the adapter read the times, limit
            // and rule id, and the rule JSON and title are passed on to the started activity.
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_KEY_STR_START_TIME, entity.getStartTime());
            bundle.putString(EXTRA_KEY_STR_END_TIME, entity.getEndTime());
            bundle.putString(EXTRA_KEY_STR_WORK_MENU_ENTITY_JSON, JsonUtils.toJson(entity));
            bundle.putString(EXTRA_KEY_STR_RULE_ID, entity.getTID());
            // obj2int falls back to 0; a limit below 1 turns off the adapter's limit badge.
            bundle.putInt(EXTRA_KEY_INT_LIMIT_COUNT, Utils.obj2int(entity.getLimitCount(), 0));
            bundle.putString("TITLE", entity.getClockOutRuleName());

            MenuItem menuItem = new MenuItem();
            menuItem.Name = entity.getClockOutRuleName();
            menuItem.Info = addProof_getInfo(entity);
            menuItem.ImageResId = addProof_getIcon(endTime);
            // Rules with type key "02" open WorkProofIn4VehicleActivity and all others
            // WorkProofInActivity; startMenu handles both classes through the same branch.
            menuItem.ClassType = "02".equals(entity.getRuleTypeKey()) ? WorkProofIn4VehicleActivity.class : WorkProofInActivity.class;
            menuItem.Args = bundle;
                if("02".equals(entity.getRuleTypeKey())){
                    mMenuItemCheLiang = menuItem;
                }else{
                    menuItems.add(menuItem);
                }

        }

        // In independent mode the right title button opens WorkProofAllListActivity, otherwise it
        // is hidden; the listener is set again on each rebuild.
        if (CM01_LesseeCM.isWorkProofEnableIndependentMode()) {
            this.getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.z2009));
            this.getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    Intent intent = new Intent(mContext, WorkProofAllListActivity.class);
                    WorkProofMenuActivity.this.startActivity(intent);
                }
            });
        } else {
            this.getView(R.id.btnRight).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResumeNow() {
        // Rebuilds the whole list rather than reusing the old items, so rule rows, time icons and
        // limit badges follow the current database and clock each time this runs.
        this.mInnerGridViewAdapter.setItems(this.getMenuItems());
        this.mInnerGridViewAdapter.refresh();
    }

    /**
     * Picks an icon by the band the given end time falls in, each bound inclusive: up to 09:00
     * gives ic_attendance_rose, up to 12:00 ic_attendance_red, up to 18:00 ic_attendance_org, and
     * later ic_attendance_sky, while null also gives ic_attendance_org. For example an end time of
     * exactly 12:00 matches the second bound and yields ic_attendance_red, and 12:01 yields
     * ic_attendance_org.
     */
    public static int addProof_getIcon(@Nullable Calendar nowTime) {
        if (nowTime == null) {
            return R.drawable.ic_attendance_org;
        }
        // Thresholds are built with the same helper on today's date so they line up with an end
        // time produced by addProof.
        Calendar sTime_07 = getNewCalendarByTime(VSfaInnerClock.getCurrentCalendar(), "09:00:00");
        Calendar sTime_11 = getNewCalendarByTime(VSfaInnerClock.getCurrentCalendar(), "12:00:00");
        Calendar sTime_17 = getNewCalendarByTime(VSfaInnerClock.getCurrentCalendar(), "18:00:00");
        if (nowTime.before(sTime_07) || nowTime.equals(sTime_07)) {
            //结束时间 在 9点及之前
            return R.drawable.ic_attendance_rose;
        }
        if (nowTime.before(sTime_11) || nowTime.equals(sTime_11)) {
            //结束时间 在 12点及之前
            return R.drawable.ic_attendance_red;
        }
        if (nowTime.before(sTime_17) || nowTime.equals(sTime_17)) {
            //结束时间 在 18点及之前
            return R.drawable.ic_attendance_org;
        }
        return R.drawable.ic_attendance_sky;
    }

    /**
     * Grid order is rule items first, then either the summary, plan and review trio when
     * summary-and-plan is enabled, or only the summary item when just summary is enabled. The
     * isEnableWorkPlan4JMLMF flag picks the JMLMF activity classes, and startMenu checks against
     * the same flag, so both places must stay in step.
     */
    private List<MenuItem> getMenuItems() {

        List<MenuItem> menuItems = new ArrayList<>();
        addProof(menuItems);

        if (CM01_LesseeCM.isEnableWorkSummaryAndPlan()) {
            if(CM01_LesseeCM.isEnableWorkPlan4JMLMF()){
                MenuItem menuItemWz = new MenuItem();
                menuItemWz.NameResId = R.string.label_proof_work_summary;
                menuItemWz.ImageResId = R.drawable.ic_work_sum;
                menuItemWz.ClassType = WorkSummary4JMLMFActivity.class;
                // The caption shows the summary's PROOF_END_TIME followed by label_after;
                // startMenu refuses the item before that same time.
                menuItemWz.Info = WorkSummary4JMLMFActivity.getPROOF_END_TIME() + getString(R.string.label_after);
                menuItemWz.SyncTableGroup = "工作计划";
                menuItems.add(menuItemWz);
                MenuItem menuItemXj = new MenuItem();
                menuItemXj.NameResId = R.string.title_work_proof;
                menuItemXj.ImageResId = R.drawable.ic_work_plan_up;
                menuItemXj.ClassType = WorkPlan4JMLMFActivity.class;
                menuItemXj.SyncTableGroup = "工作计划";
                menuItems.add(menuItemXj);
                MenuItem menuItemGz = new MenuItem();
                menuItemGz.NameResId = R.string.label_proof_work_review;
                menuItemGz.ImageResId = R.drawable.ic_work_plan_sel;
                menuItemGz.ClassType = WorkReview4JMLMFActivity.class;
                menuItemGz.SyncTableGroup = "工作计划";
                menuItems.add(menuItemGz);
            }else{
                MenuItem menuItemWz = new MenuItem();
                menuItemWz.NameResId = R.string.label_proof_work_summary;
                menuItemWz.ImageResId = R.drawable.ic_work_sum;
                menuItemWz.ClassType = WorkSummaryActivity.class;
                menuItemWz.Info = WorkSummaryActivity.getPROOF_END_TIME() + getString(R.string.label_after);
                menuItemWz.SyncTableGroup = "工作计划";
                menuItems.add(menuItemWz);
                MenuItem menuItemXj = new MenuItem();
                menuItemXj.NameResId = R.string.title_work_proof;
                menuItemXj.ImageResId = R.drawable.ic_work_plan_up;
                menuItemXj.ClassType = WorkPlanActivity.class;
                menuItemXj.SyncTableGroup = "工作计划";
                menuItems.add(menuItemXj);
                MenuItem menuItemGz = new MenuItem();
                menuItemGz.NameResId = R.string.label_proof_work_review;
                menuItemGz.ImageResId = R.drawable.ic_work_plan_sel;
                menuItemGz.ClassType = WorkReviewActivity.class;
                menuItemGz.SyncTableGroup = "工作计划";
                menuItems.add(menuItemGz);
            }
        }else if(CM01_LesseeCM.isEnableWorkSummaryOnly()) {
            MenuItem menuItemWz = new MenuItem();
            menuItemWz.NameResId = R.string.label_proof_work_summary;
            menuItemWz.ImageResId = R.drawable.ic_work_sum;
            menuItemWz.ClassType = WorkSummaryActivity.class;
            menuItemWz.Info = WorkSummaryActivity.getPROOF_END_TIME() + getString(R.string.label_after);
            menuItemWz.SyncTableGroup = "工作计划";
            menuItems.add(menuItemWz);
        }

        return menuItems;
    }

    /**
     * Builds the caption from the first five characters (HH:mm) of each time, so any non-empty
     * time must be at least that long. Start 08:30:00 and end 17:30:00 give 08:30-17:30; only an
     * end of 17:30:00 gives 17:30 plus label_before; only a start gives the start plus
     * label_after; neither gives an empty caption, which the adapter hides.
     */
    public static CharSequence addProof_getInfo(CM14_ClockOutRuleEntity menuTemplate4ProofEntity) {
        if (!TextUtils.isEmpty(menuTemplate4ProofEntity.getStartTime()) && !TextUtils.isEmpty(menuTemplate4ProofEntity.getEndTime())) {
            return menuTemplate4ProofEntity.getStartTime().substring(0, 5) + "-" + menuTemplate4ProofEntity.getEndTime().substring(0, 5);
        } else if (TextUtils.isEmpty(menuTemplate4ProofEntity.getStartTime()) && !TextUtils.isEmpty(menuTemplate4ProofEntity.getEndTime())) {
            return menuTemplate4ProofEntity.getEndTime().substring(0, 5) + TextUtils.getString(R.string.label_before);
        } else if (TextUtils.isEmpty(menuTemplate4ProofEntity.getEndTime()) && !TextUtils.isEmpty(menuTemplate4ProofEntity.getStartTime())) {
            return menuTemplate4ProofEntity.getStartTime().substring(0, 5) + TextUtils.getString(R.string.label_after);
        } else {
            return "";
        }
    }

    /**
     * Parses an HH:mm string and moves it onto the year, month and day of the given calendar,
     * which is only read; for example "18:00" with today's calendar gives today at 18:00. A blank
     * string or a parse failure returns null, the failure being logged as a warning.
     */
    public static Calendar getNewCalendarByTime(Calendar day, String timeString) {
        try {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(timeString))
                return null;
            Calendar instance = DateTimeUtils.parseAsCalendar("HH:mm", timeString);
            instance.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            return (Calendar) instance.clone();
        } catch (ParseException e) {
            LogEx.w("WorkProofMenuActivity", "转换时间异常", e);
            return null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items come from the adapter's current list, so positions match what onCreate or
        // onResumeNow last set.
        MenuItem item = (MenuItem) parent.getAdapter().getItem(position);
        startMenu(item);
    }

    /**
     * Single launch path for grid taps and the auto-open case; null items and items without a
     * class are ignored, and plan, proof and summary items get extra checks before the common
     * launch at the end.
     */
    private void startMenu(MenuItem item)
    {
        if (item != null && item.ClassType != null) {
            // The plan class compared is the one getMenuItems picks for the same flag; with the
            // weekend setting on, a tap on Saturday or Sunday shows p1145 and opens nothing.
            if (item.ClassType == (CM01_LesseeCM.isEnableWorkPlan4JMLMF() ? WorkPlan4JMLMFActivity.class : WorkPlanActivity.class)
            && CM01_LesseeCM.isWorkProofDisableSubmitWorkPlanAtWeekend()) {
                int dayOfWeek = VSfaInnerClock.getCurrentCalendar().get(Calendar.DAY_OF_WEEK);
                if(dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY){
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1145));
                    return;
                }
            } else if (item.ClassType == WorkProofInActivity.class || item.ClassType == WorkProofIn4VehicleActivity.class)
            {
                // In independent mode the proof activity opens directly, but only after isCanDoIt
                // accepts the rule's start, end, limit and id; otherwise the list screen opens
                // with the same extras. Both paths return early, so these intents never carry the
                // menu-name extra.
                if (CM01_LesseeCM.isWorkProofEnableIndependentMode()) {
                    if (item.Args == null) return;
                    boolean canDoIt = BaseWorkProofActivity.isCanDoIt(item.Args.getString(EXTRA_KEY_STR_START_TIME), item.Args.getString(EXTRA_KEY_STR_END_TIME), item.Args.getInt(EXTRA_KEY_INT_LIMIT_COUNT), item.Args.getString(EXTRA_KEY_STR_RULE_ID));
                    if (canDoIt == false) return;
                    Intent intent = new Intent(mContext, item.ClassType);
                    intent.putExtras(item.Args);
                    this.startActivity(intent);
                    return;
                }
                else {
                    Intent intent = new Intent(this, WorkProofInListActivity.class);
                    if (item.Args != null && item.Args.size() > 0) {
                        intent.putExtras(item.Args);
                    }
                    this.startActivity(intent);
                    return;
                }
            } else if (item.ClassType == (CM01_LesseeCM.isEnableWorkPlan4JMLMF() ? WorkSummary4JMLMFActivity.class : WorkSummaryActivity.class)) {
                // The summary item stays closed until its PROOF_END_TIME today; if that time were
                // 18:00, a tap at 17:00 would show p1038 with the item's name and return.
                Calendar nowTime = VSfaInnerClock.getCurrentCalendar();
                Calendar sCanClickTime = getNewCalendarByTime(nowTime, CM01_LesseeCM.isEnableWorkPlan4JMLMF() ? WorkSummary4JMLMFActivity.getPROOF_END_TIME() : WorkSummaryActivity.getPROOF_END_TIME());
                if (nowTime.before(sCanClickTime)) {
                    ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1038), item.getDisplayName()));
                    return;
                }
            }

            // Common launch: the item's extras when present, plus its display name under
            // MenuItem.EXTRA_KEY_STR_MENU_NAME.
            Intent intent = new Intent(this, item.ClassType);
            if (item.Args != null && item.Args.size() > 0) {
                intent.putExtras(item.Args);
            }
            intent.putExtra(MenuItem.EXTRA_KEY_STR_MENU_NAME, item.getDisplayName());
            this.startActivity(intent);
        }
    }

    /**
     * Grid adapter over MenuItem using the grid_view_item_height_warp layout; BaseAdapterEx2 hands
     * each row's view and record to getView.
     */
    public static class InnerGridViewAdapter extends BaseAdapterEx2<MenuItem>
    {

        public InnerGridViewAdapter(Context context, List<MenuItem> records)
        {
            super(context, R.layout.grid_view_item_height_warp, records);
        }

        @Override
        public View getView(int position, @NonNull View convertView, ViewGroup parent, @NonNull MenuItem record)
        {
            ImageView img = (ImageView) convertView.findViewById(R.id.imgModuleImage);
            TextView txvName = (TextView) convertView.findViewById(R.id.txvModuleName);
            TextView txvInfo = (TextView) convertView.findViewById(R.id.txvModuleInfo);
            // Rows are recycled, so every visible state is set explicitly on each bind.
            boolean hasInfo = !TextUtils.isEmpty(record.Info);
            if (!hasInfo) {
                txvInfo.setVisibility(View.GONE);
            } else {
                txvInfo.setText(record.Info);
                txvInfo.setVisibility(View.VISIBLE);
            }
            // A row needs a non-blank Name or a NameResId other than -1, otherwise it is blanked;
            // ImageResId -1 falls back to the launcher icon, and a non-blank ImageResUrl is then
            // loaded over it.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(record.Name) || record.NameResId != -1)
            {
                img.setImageResource(record.ImageResId == -1 ? R.mipmap.ic_launcher : record.ImageResId);

                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(record.ImageResUrl)){
                    SyncServiceDwonCustomerImage.setImage(mContext, img, record.ImageResUrl);
                }
                txvName.setText(record.getDisplayName());
            } else {
                img.setImageDrawable(null);
                txvName.setText("");
            }

            ImageView img_status = (ImageView) convertView.findViewById(R.id.imgStatus);
            // Reset first because a recycled row may still show another item's badge.
            img_status.setVisibility(View.INVISIBLE);
            // In independent mode an item whose args fail isTimeCanDoItAndNoTip gets
            // ic_menu_disabled.
            if(CM01_LesseeCM.isWorkProofEnableIndependentMode()){
                Bundle args = record.Args;
                if (args != null) {
                    boolean canDoIt = BaseWorkProofActivity.isTimeCanDoItAndNoTip(args);
                    if (!canDoIt) {
                        img_status.setImageResource(R.drawable.ic_menu_disabled);
                        img_status.setVisibility(View.VISIBLE);
                    }
                }
            }

            //当天已举证次数达到上限时显示角标
            Bundle args = record.Args;
            // A limit of at least 1 triggers a query of today's proof count for the rule id, and
            // reaching the limit sets ic_corner, which replaces the disabled badge because it is
            // applied later. With limit 2, a count of 2 shows the corner and a count of 1 leaves
            // the earlier state; items without args, such as summary and plan, skip this.
            if(args != null ){
                int limitCount = Utils.obj2int(args.getInt(WorkProofMenuActivity.EXTRA_KEY_INT_LIMIT_COUNT), 0);
                if(limitCount >= 1){
                    String currentDateTime4DB = VSfaInnerClock.getCurrentDateTime4DB();
                    String tid = args.getString(WorkProofMenuActivity.EXTRA_KEY_STR_RULE_ID, "");
                    int count = Utils.obj2int(DBHelper.getScalarByArgs(
                            net.fentalio.vsfa.R.string.sql_get_clock_out_proof_state,
                            new String[]{tid, currentDateTime4DB}
                    ), 0);
                    if (count >= limitCount) {
                        img_status.setImageResource(R.drawable.ic_corner);
                        img_status.setVisibility(View.VISIBLE);
                    }
                }
            }
            return convertView;
        }

    }

}
