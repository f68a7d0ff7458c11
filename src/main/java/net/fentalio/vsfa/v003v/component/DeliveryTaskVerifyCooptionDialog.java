/*
 * Right-side filter panel for a delivery task list, held in a Dialog built from one inflated
 * layout. initView routes every clickable view to onClick. onClick updates the filter state
 * (person id, status code, start and end date strings, date-option code) and repaints whichever
 * option is highlighted. Confirm hands that state to OnDeliveryTaskVerifyCooptionListener.onSure
 * and closes the panel. setData pushes an earlier filter back into the fields and highlights, and
 * custom dates come from DateTimePickerDialog, where checkStartTime and checkEndTime replace a
 * picked date with today when the range would end before it starts or cannot be parsed.
 */
package net.fentalio.vsfa.v003v.component;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.PersonEntity;

/**配送列表右侧筛选栏*/
public class DeliveryTaskVerifyCooptionDialog implements View.OnClickListener, SelectEmployeesPopupWindow.OnSelectEmployeesCallBack {

    /**
     * The activity inflates the layout, supplies the window manager for positioning, and hosts the
     * date picker and employee popup.
     */
    private Activity context;
    private Dialog mDialog;
    private TextView tvName;
    private TextView txvStatusPsz;
    private TextView txvStatusPswc;
    private TextView txvStatusAll;
    private TextView txvDateToday;
    private TextView txvDateThreeday;
    private TextView txvDateAnyday;
    private TextView tvStartTime;
    private TextView tvEndTime;
    /**
     * Fixed at construction; decides whether the person field can be tapped and whether reset and
     * setData change its text.
     */
    private boolean isAdministrators;//判断是否管理员
    private OnDeliveryTaskVerifyCooptionListener mOnDeliveryTaskVerifyCooptionListener;
    private SelectEmployeesPopupWindow mSelectEmployeesPopupWindow;
    /**
     * Passed unchanged to each new SelectEmployeesPopupWindow.
     */
    private List<PersonEntity> mPersonNameLis;
    /**
     * Root of the panel; its width also sizes the employee popup.
     */
    private View view;

    /**
     * Status code sent to onSure: "01" all, "02" in delivery, "03" delivery complete.
     */
    private String CurrentDeliveryType = "01";//统计流向
    /**
     * Empty means no start bound; otherwise a yyyy-MM-dd string.
     */
    private String startDateTime = "";//时间
    private String endDateTime = "";//时间
    /**
     * Set only by getEmployees or setData, so it stays empty for non-admins unless setData
     * provides one.
     */
    private String selectedPersonId = "";//根据姓名选则的
    /**
     * Date option sent to onSure: 1 today, 2 last three days, 3 any date; picking a custom date
     * does not change it.
     */
    private int CurrentDeliveryDay = 3 ;//日期选择


    public DeliveryTaskVerifyCooptionDialog(Activity context, boolean isAdministrators , List<PersonEntity> mPersonNameLis) {
        this.context = context;
        this.isAdministrators = isAdministrators;
        this.mPersonNameLis = mPersonNameLis;
        // initView reads context and isAdministrators, so it must run after they are assigned.
        initView();
    }


    private void initView() {
        // No parent is given because the Dialog supplies its own layout params below.
        view = context.getLayoutInflater().inflate(R.layout.delivery_task_filter_list, null);
        tvName = view.findViewById(R.id.txvPerson);
        if (!isAdministrators) {//如果当前登陆账号为业务员 则只能查询他自己
            // For non-admins the login person's name is shown and is what onSure later reports as
            // the name.
            tvName.setText(VSfaConfig.getLastLoginEntity().getPersonName());
        }
        tvName.setOnClickListener(new OnNoRepeatClickListener(this));
        // Must come after setOnClickListener, because setting a click listener makes a view
        // clickable again; for non-admins this leaves the field inert.
        tvName.setClickable(isAdministrators);//判断是否为管理员

        ((Button) view.findViewById(R.id.btnReset)).setOnClickListener(new OnNoRepeatClickListener(this));
        ((Button) view.findViewById(R.id.btnConfirm)).setOnClickListener(new OnNoRepeatClickListener(this));

        txvStatusPsz = view.findViewById(R.id.txvStatusPsz);
        txvStatusPsz.setOnClickListener(new OnNoRepeatClickListener(this));
        txvStatusPswc = view.findViewById(R.id.txvStatusPswc);
        txvStatusPswc.setOnClickListener(new OnNoRepeatClickListener(this));
        txvStatusAll = view.findViewById(R.id.txvStatusAll);
        txvStatusAll.setOnClickListener(new OnNoRepeatClickListener(this));
        txvDateToday = view.findViewById(R.id.txvDateToday);
        txvDateToday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvDateThreeday = view.findViewById(R.id.txvDateThreeday);
        txvDateThreeday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvDateAnyday = view.findViewById(R.id.txvDateAnyday);
        txvDateAnyday.setOnClickListener(new OnNoRepeatClickListener(this));
        view.findViewById(R.id.txvExit).setOnClickListener(new OnNoRepeatClickListener(this));
        tvStartTime = view.findViewById(R.id.txvStartDateTime);
        tvStartTime.setOnClickListener(new OnNoRepeatClickListener(this));
        tvEndTime = view.findViewById(R.id.txvEndDateTime);
        tvEndTime.setOnClickListener(new OnNoRepeatClickListener(this));



        // Only the visible text is prefilled, with one month back to today; startDateTime and
        // endDateTime stay empty until a date option, the picker or setData sets them.
        Calendar now = VSfaInnerClock.getCurrentCalendar();
        String nowaDate = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", now);
        // Calendar.add clamps the day when the previous month is shorter, e.g. the 31st minus one
        // month lands on that shorter month's last day.
        now.add(Calendar.MONTH, -1);
        String startDate = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", now);
        tvStartTime.setText(startDate);
        tvEndTime.setText(nowaDate);

        // 将contentView添加到Dialog中
        mDialog = new Dialog(context,R.style.distribution_cooption_dialog_Style);
        // Wrap-content width with full height makes the dialog a full-height side panel.
        mDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // 设置动画
        Window window = mDialog.getWindow();
        window.setWindowAnimations(R.style.delivery_pop_anim_style);
        // 获取Dialog布局的参数
        WindowManager.LayoutParams lp = window.getAttributes();
        // 设置Dialog对齐方式
        lp.x = context.getWindowManager().getDefaultDisplay().getWidth();// 设置x坐标
        lp.y = 0;// 设置y坐标
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mDialog.onWindowAttributesChanged(lp);//将属性应用到窗口

        mDialog.setCanceledOnTouchOutside(true);//点击外部时消失
    }

    @Override
    public void onClick(View v) {
        // Every clickable view in the panel reaches here through its OnNoRepeatClickListener, and
        // the branch is chosen by view id.
        final int id = v.getId();
        if (id == R.id.txvExit) {//退出
            dismiss();//消失
        } else if (id == R.id.btnReset) {//复位操作
            reset();
        } else if (id == R.id.btnConfirm) {//回调确定点击事件
            // The listener is optional; without one, confirm only closes the panel.
            if (mOnDeliveryTaskVerifyCooptionListener != null)
                mOnDeliveryTaskVerifyCooptionListener.onSure(selectedPersonId, tvName.getText().toString(), CurrentDeliveryType, startDateTime, endDateTime, CurrentDeliveryDay);
            dismiss();
        } else if (id == R.id.txvStartDateTime) {//选择开始日期
            // A custom date clears all three date-option highlights, but CurrentDeliveryDay keeps
            // its previous value.
            changeDefinedStatus();
            showStartDateTimeDialog();
        } else if (id == R.id.txvEndDateTime) {//选择结束日期
            changeDefinedStatus();
            showEndDateTimeDialog();
        } else if (id == R.id.txvPerson) {//选择人员
            // A new popup is built on each tap, sized to the panel's current width; the pick comes
            // back through getEmployees.
            mSelectEmployeesPopupWindow = new SelectEmployeesPopupWindow(context, mPersonNameLis,view.getWidth());
            mSelectEmployeesPopupWindow.setSelectEmployeesCallBack(this);
            mSelectEmployeesPopupWindow.show();
        } else if (id == R.id.txvStatusPsz) {//配送中
            // Each status branch sets its code, highlights its own view and resets the other two,
            // so one status shows as selected.
            CurrentDeliveryType = "02";
            txvStatusPsz.setBackgroundResource(R.drawable.bg_delivery_task_success_statu);
            txvStatusPswc.setBackgroundResource(R.drawable.today_visit_states);
            txvStatusAll.setBackgroundResource(R.drawable.today_visit_states);
        } else if (id == R.id.txvStatusPswc) {//配送完成
            CurrentDeliveryType = "03";
            txvStatusPswc.setBackgroundResource(R.drawable.bg_delivery_task_success_statu);
            txvStatusPsz.setBackgroundResource(R.drawable.today_visit_states);
            txvStatusAll.setBackgroundResource(R.drawable.today_visit_states);
        } else if (id == R.id.txvStatusAll) {//全部
            CurrentDeliveryType = "01";
            txvStatusAll.setBackgroundResource(R.drawable.bg_delivery_task_success_statu);
            txvStatusPsz.setBackgroundResource(R.drawable.today_visit_states);
            txvStatusPswc.setBackgroundResource(R.drawable.today_visit_states);
        } else if (id == R.id.txvDateToday) {//今天
            CurrentDeliveryDay = 1;
            // An offset of 0 gives a range starting and ending today.
            selectDateTime(0);
            txvDateToday.setBackgroundResource(R.drawable.bg_delivery_task_success_statu);
            txvDateThreeday.setBackgroundResource(R.drawable.today_visit_states);
            txvDateAnyday.setBackgroundResource(R.drawable.today_visit_states);
        } else if (id == R.id.txvDateThreeday) {//三天内
            CurrentDeliveryDay = 2;
            // An offset of -3 starts the range three days back, e.g. today the 13th gives the 10th
            // to the 13th.
            selectDateTime(-3);
            txvDateThreeday.setBackgroundResource(R.drawable.bg_delivery_task_success_statu);
            txvDateToday.setBackgroundResource(R.drawable.today_visit_states);
            txvDateAnyday.setBackgroundResource(R.drawable.today_visit_states);
        } else if (id == R.id.txvDateAnyday) { //任意日期
            CurrentDeliveryDay = 3;
            txvDateAnyday.setBackgroundResource(R.drawable.bg_delivery_task_success_statu);
            txvDateToday.setBackgroundResource(R.drawable.today_visit_states);
            txvDateThreeday.setBackgroundResource(R.drawable.today_visit_states);
            // Any date clears both the shown and the stored bounds, so onSure receives empty
            // strings.
            tvStartTime.setText("");
            tvEndTime.setText("");
            startDateTime = "";
            endDateTime = "";
        }
    }

    /**
     * Returns the panel to all statuses and any date; the caller only sees the change when confirm
     * is pressed later.
     */
    private void reset() {
        /**
         * 复位为 全部  任意日期
         * 为管理员时清空人员    业务人员时保留当前业务人员 且不能更改
         */
        if (isAdministrators)
            tvName.setText(null);
        CurrentDeliveryType = "01";
        startDateTime = "";
        endDateTime = "";
        // Cleared for non-admins too, even though their shown name is kept.
        selectedPersonId = "";
        txvStatusAll.setBackgroundResource(R.drawable.bg_delivery_task_success_statu);
        txvStatusPsz.setBackgroundResource(R.drawable.today_visit_states);
        txvStatusPswc.setBackgroundResource(R.drawable.today_visit_states);
        CurrentDeliveryDay = 3;
        txvDateAnyday.setBackgroundResource(R.drawable.bg_delivery_task_success_statu);
        txvDateToday.setBackgroundResource(R.drawable.today_visit_states);
        txvDateThreeday.setBackgroundResource(R.drawable.today_visit_states);
        // Unlike initView, the date fields are left blank here, matching the empty stored bounds.
        tvStartTime.setText("");
        tvEndTime.setText("");
    }


    /**
     * Sets a range ending today and starting num days from today, updating the shown text and the
     * stored strings together.
     */
    private void selectDateTime(int num) {
        // The end date is formatted before add moves the calendar, so it stays today.
        Calendar now = VSfaInnerClock.getCurrentCalendar();
        String nowDate = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", now);
        now.add(Calendar.DATE, num);
        String StartDate = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", now);
        tvStartTime.setText(StartDate);
        tvEndTime.setText(nowDate);
        startDateTime = StartDate;
        endDateTime = nowDate;
    }

    /**
     * Callback from SelectEmployeesPopupWindow once the user picks a person.
     */
    @Override
    public void getEmployees(String id, String employeeName) {
        selectedPersonId = id;
        tvName.setText(employeeName);
    }

    /**回调接口*/
    public interface OnDeliveryTaskVerifyCooptionListener {
        /**
         * Receives the whole confirmed filter; name is the field's text, which can be empty for an
         * admin with no selection.
         */
        void onSure(String personId, String name, String CurrentDeliveryType, String startDateTime, String endDateTime, int CurrentDeliveryDay);
    }

    /**
     * Restores an earlier filter, such as the values last sent by onSure, into the stored fields
     * and highlights. For non-admins the shown name is kept.
     */
    public void setData(String selectedPersonId, String name, String CurrentDeliveryType, String startDateTime, String endDateTime, int CurrentDeliveryDay) {
        this.selectedPersonId = selectedPersonId;
        if (isAdministrators)
            tvName.setText(name);

        // An unknown code matches none of these branches, leaving highlights as they were while
        // the code is still stored.
        if ("01".equals(CurrentDeliveryType)) {//全部
            txvStatusAll.setBackgroundResource(R.drawable.bg_delivery_task_success_statu);
            txvStatusPsz.setBackgroundResource(R.drawable.today_visit_states);
            txvStatusPswc.setBackgroundResource(R.drawable.today_visit_states);
        }
        if ("02".equals(CurrentDeliveryType)) {
            txvStatusPsz.setBackgroundResource(R.drawable.bg_delivery_task_success_statu);
            txvStatusPswc.setBackgroundResource(R.drawable.today_visit_states);
            txvStatusAll.setBackgroundResource(R.drawable.today_visit_states);
        }
        if ("03".equals(CurrentDeliveryType)) {
            txvStatusPswc.setBackgroundResource(R.drawable.bg_delivery_task_success_statu);
            txvStatusPsz.setBackgroundResource(R.drawable.today_visit_states);
            txvStatusAll.setBackgroundResource(R.drawable.today_visit_states);
        }
        this.CurrentDeliveryType = CurrentDeliveryType;

        // Dates are stored and shown exactly as given, with no range check.
        this.startDateTime = startDateTime;
        tvStartTime.setText(startDateTime);
        this.endDateTime = endDateTime;
        tvEndTime.setText(endDateTime);
        // Values other than 1 to 3 leave the date highlights unchanged.
        switch (CurrentDeliveryDay) {
            case 1://今日
                txvDateToday.setBackgroundResource(R.drawable.bg_delivery_task_success_statu);
                txvDateThreeday.setBackgroundResource(R.drawable.today_visit_states);
                txvDateAnyday.setBackgroundResource(R.drawable.today_visit_states);
                break;
            case 2://近三天
                txvDateThreeday.setBackgroundResource(R.drawable.bg_delivery_task_success_statu);
                txvDateToday.setBackgroundResource(R.drawable.today_visit_states);
                txvDateAnyday.setBackgroundResource(R.drawable.today_visit_states);
                break;
            case 3:// 任意日期
                txvDateAnyday.setBackgroundResource(R.drawable.bg_delivery_task_success_statu);
                txvDateToday.setBackgroundResource(R.drawable.today_visit_states);
                txvDateThreeday.setBackgroundResource(R.drawable.today_visit_states);
                break;
        }
    }

    public void setOnDeliveryTaskVerifyCooptionListener(OnDeliveryTaskVerifyCooptionListener mOnDeliveryTaskVerifyCooptionListener) {
        this.mOnDeliveryTaskVerifyCooptionListener = mOnDeliveryTaskVerifyCooptionListener;
    }

    /**
     * Reuses the dialog when it exists and is hidden. Otherwise initView rebuilds the view and
     * dialog, dropping the selections held in the old view and the shown filter, and the new
     * dialog is shown.
     */
    public void show() {
        if (null != mDialog && !mDialog.isShowing()) {
            mDialog.show();
        } else {
            initView();
            mDialog.show();
        }
    }

    /**
     * Does nothing when the panel is not showing.
     */
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    // 把日期选项的颜色都变回原色
    private void changeDefinedStatus() {
        // Only highlights change here; stored dates and CurrentDeliveryDay are untouched.
        txvDateToday.setBackgroundResource(R.drawable.today_visit_states);
        txvDateThreeday.setBackgroundResource(R.drawable.today_visit_states);
        txvDateAnyday.setBackgroundResource(R.drawable.today_visit_states);
    }

    /**
     * Opens a date-only picker seeded with the current start, or with today when none is stored.
     */
    private void showStartDateTimeDialog(){
        DateTimePickerDialog dialog = new DateTimePickerDialog(context, "yyyy-MM-dd", new OnValueChangedListener<String>() {
            @Override
            public void onValueChanged(String originalValue, String newValue) {
                // The pick is stored first because checkStartTime reads the field; if the check
                // reports a problem it is replaced with today.
                startDateTime = newValue;
                if (checkStartTime())
                {
                    startDateTime = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar());
                }
                tvStartTime.setText(startDateTime);
            }

            @Override
            public void onValueNoChanged(String value) {
            }
        });
        dialog.setCurrentValue(TextUtils.isEmpty(startDateTime)? DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()):startDateTime);
        dialog.setPickerType(DateTimePicker.PickerType.Date);
        dialog.show();
        dialog.setCancelBackground(R.drawable.btn_stroke_red, context.getResources().getColor(R.color.text_color_light_red));
        dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, context.getResources().getColor(R.color.text_color_white));
    }

    private void showEndDateTimeDialog(){
        DateTimePickerDialog dialog = new DateTimePickerDialog(context, "yyyy-MM-dd", new OnValueChangedListener<String>() {
            @Override
            public void onValueChanged(String originalValue, String newValue) {
                // Stored before checkEndTime runs, since the check reads the field; a rejected
                // pick becomes today.
                endDateTime = newValue;
                if (checkEndTime())
                {
                    endDateTime = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",  VSfaInnerClock.getCurrentCalendar());
                }
                tvEndTime.setText(endDateTime);
            }

            @Override
            public void onValueNoChanged(String value) {

            }
        });
        // Seeds the picker with the stored end, or today when it is empty.
        dialog.setCurrentValue(TextUtils.isEmpty(endDateTime)? DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()):endDateTime);
        dialog.setPickerType(DateTimePicker.PickerType.Date);
        dialog.show();
        dialog.setCancelBackground(R.drawable.btn_stroke_red, context.getResources().getColor(R.color.text_color_light_red));
        dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, context.getResources().getColor(R.color.text_color_white));
    }

    /**
     * Returns true when the range is unusable: either the end comes before the start, after a
     * toast, or a value fails to parse, after logging. Example: the end is the 10th and the picked
     * start is the 12th, so end.before(start) holds and the caller swaps the start for today.
     */
    private boolean checkStartTime()
    {
        try {
            Calendar startDateTimeCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", startDateTime);
            // An empty end stands for today.
            Calendar endDateTimeCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", TextUtils.isEmpty(endDateTime)?DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()):endDateTime);
            // Equal start and end pass, because before is strict.
            if(endDateTimeCalendar != null && startDateTimeCalendar!= null && endDateTimeCalendar.before(startDateTimeCalendar))
            {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeBeforeStartTime);
                return true;
            }
        } catch (ParseException e) {
            LogEx.e(this.getClass().getName(), e);
            return true;
        }
        return false;
    }

    /**
     * Same test as checkStartTime with a message about the end; it runs after endDateTime already
     * holds the new pick.
     */
    private boolean checkEndTime()
    {
        try {
            Calendar startDateTimeCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", startDateTime);
            Calendar endDateTimeCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", TextUtils.isEmpty(endDateTime)?DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()):endDateTime);
            if(endDateTimeCalendar != null && startDateTimeCalendar!= null && endDateTimeCalendar.before(startDateTimeCalendar))
            {
                ToastEx.makeTextAndShowLong(R.string.label_StartTimeAfterEndTime);
                return true;
            }
        } catch (ParseException e) {
            LogEx.e(this.getClass().getName(), e);
            return true;
        }
        return false;
    }
}
