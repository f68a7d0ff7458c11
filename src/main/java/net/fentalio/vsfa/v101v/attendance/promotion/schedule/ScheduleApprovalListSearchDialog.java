/*
 * Shows a full-screen filter form for the schedule approval list and hands the chosen options back
 * through OnEnsureSearchListener. It edits a clone of the options it gets, so nothing reaches the
 * caller until Save passes the clone on. The widgets are filled from the clone when the dialog is
 * created. Quick date buttons, date pickers, an organization tree and a status grid then change
 * only the widgets and the selected-status field. Save checks the dates first, copies every widget
 * value back into the clone, calls the listener and closes. Reset clears only the widgets.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Calendar;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseFullScreenDialog;
import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v003v.component.TreeDialog4Organization;
import net.fentalio.vsfa.v003v.component.TreeNode;

public class ScheduleApprovalListSearchDialog extends BaseFullScreenDialog {

    private ScheduleApprovalSearchOptions mSearchOptions;

    private RadioGroup rgDate;
    private String mSelectedStatusKey;

    private TreeDialog4Organization mTreeDialog4Organization;

    public ScheduleApprovalListSearchDialog(BaseActivity currentActivity, ScheduleApprovalSearchOptions searchOptions) {
        super(currentActivity);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Cloning means Cancel, or a dismiss without Save, leaves the caller's options untouched.
        this.mSearchOptions = searchOptions.clone();
    }

    /**
     * The first key lists two status codes in one entry, and each label comes from
     * ScheduleApprovalStatus, not from the empty values given here.
     */
    protected ArrayList<KeyValueEntity> getCouldSelectedStatusList() {
        ArrayList<KeyValueEntity> list = new ArrayList<KeyValueEntity>();
        list.add(new KeyValueEntity("0,3",""));
        list.add(new KeyValueEntity("1",""));
        list.add(new KeyValueEntity("2",""));
        return list;
    }

    private OnEnsureSearchListener mOnEnsureSearchListener;

    interface OnEnsureSearchListener {
        void onEnsureSearch(ScheduleApprovalSearchOptions newOptions);
    }

    public OnEnsureSearchListener getOnEnsureSearchListener() {
        return mOnEnsureSearchListener;
    }

    public ScheduleApprovalListSearchDialog setOnEnsureSearchListener(OnEnsureSearchListener onEnsureSearchListener) {
        mOnEnsureSearchListener = onEnsureSearchListener;
        return this;
    }

    private void initView() {
        setContentView(R.layout.schedule_approval_list_search_dialog);
        // This view is wired so a tap on it cancels the dialog, like the Cancel button.
        getView(android.R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        initView_StartAndEndDate();


        getTextView(R.id.edtPersonName).setText(mSearchOptions.getPersonName());
        // The organization ID rides on the label's tag, and onOrgClick and onSaveClick read it
        // back from there.
        getTextView(R.id.txvOrgName).setTag(mSearchOptions.getOrgID());
        getTextView(R.id.txvOrgName).setText(mSearchOptions.getOrgName());
        getTextView(R.id.txvOrgName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOrgClick();
            }
        });
        
        initView_Status();

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onResetClick();
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClick();
            }
        });
    }

    private void initView_StartAndEndDate() {
        rgDate = (RadioGroup) getView(R.id.rgDate);
        rgDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // clearCheck calls this listener with -1, which matches no branch, so clearing the
                // radio group leaves the date fields as they are.
                if (i == R.id.btn_quick_select_date1) {
                    selectDateTime(-3);
                } else if (i == R.id.btn_quick_select_date2) {
                    selectDateTime(-7);
                } else if (i == R.id.btn_quick_select_date3) {
                    selectDateTime(-30);
                }
            }
        });

        // The initial begin and end text comes straight from the options; onSaveClick later parses
        // it as yyyy-MM-dd.
        getTextView(R.id.btn_start_time).setText(mSearchOptions.getBeginTime());
        getTextView(R.id.btn_start_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialog dateTimePickerDialog =
                        new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                            @Override
                            public void onValueChanged(String oldValue, String newValue) {
                                // A date picked by hand unchecks the quick-range buttons, because
                                // the fields no longer match any of them.
                                rgDate.clearCheck();
                                getTextView(R.id.btn_start_time).setText(newValue);
                            }

                            @Override
                            public void onValueNoChanged(String oldValue) {

                            }
                        });
                // The picker opens on the date shown in the field.
                dateTimePickerDialog.setCurrentValue(getTextView(R.id.btn_start_time).getText().toString());
                dateTimePickerDialog.setPickerType(DateTimePicker.PickerType.Date);
                dateTimePickerDialog.show();

                dateTimePickerDialog.setCancelBackground(R.drawable.btn_stroke_red, ResourceUtils.getColor(R.color.text_color_light_red));
                dateTimePickerDialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, ResourceUtils.getColor(R.color.text_color_white));
            }
        });
        getTextView(R.id.btn_end_time).setText(mSearchOptions.getEndTime());
        getTextView(R.id.btn_end_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialog dateTimePickerDialog =
                        new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                            @Override
                            public void onValueChanged(String oldValue, String newValue) {
                                rgDate.clearCheck();
                                getTextView(R.id.btn_end_time).setText(newValue);
                            }

                            @Override
                            public void onValueNoChanged(String oldValue) {

                            }
                        });
                dateTimePickerDialog.setCurrentValue(getTextView(R.id.btn_end_time).getText().toString());
                dateTimePickerDialog.setPickerType(DateTimePicker.PickerType.Date);
                dateTimePickerDialog.show();
                dateTimePickerDialog.setCancelBackground(R.drawable.btn_stroke_red, ResourceUtils.getColor(R.color.text_color_light_red));
                dateTimePickerDialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, ResourceUtils.getColor(R.color.text_color_white));
            }
        });
    }

    private void initView_Status() {
        // A null status means no cell is checked, both at start and after Reset.
        mSelectedStatusKey = mSearchOptions.getStatus();
        ArrayList<KeyValueEntity> valuesList = getCouldSelectedStatusList();

        GridView gridView = (GridView) getView(R.id.gridView);
        gridView.setAdapter(new BaseAdapterEx3<KeyValueEntity>(mContext, R.layout.schedule_approval_list_search_dialog_status, valuesList) {
            @Override
            public void convertView(@NonNull BaseAdapterEx3.ViewHolder viewHolder, @NonNull KeyValueEntity keyValueEntity) {
                viewHolder.getCheckedTextView(R.id.txvName).setText(ScheduleApprovalStatus.getStatusDisplayName(keyValueEntity.getKey()));
                if (mSelectedStatusKey != null) {
                    // Keys are compared ignoring case against the one selected key, so at most one
                    // cell shows as checked when the keys differ.
                    viewHolder.getCheckedTextView(R.id.txvName).setChecked(keyValueEntity.getKey().equalsIgnoreCase(mSelectedStatusKey));
                } else {
                    viewHolder.getCheckedTextView(R.id.txvName).setChecked(false);
                }
            }
        });
        gridView.setOnItemClickListener(new OnItemClickListenerEx<KeyValueEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, KeyValueEntity selectedItem) {
                // Only the key is stored. The refresh redraws every cell so the checkmark moves to
                // the clicked one.
                mSelectedStatusKey = selectedItem.getKey();
                ((BaseAdapterEx) parent.getAdapter()).refresh();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void onOrgClick() {
        // The tree dialog is created once and reused on later taps.
        if (mTreeDialog4Organization == null) {
            mTreeDialog4Organization = new TreeDialog4Organization();
        }
        // String.valueOf turns a null tag into the text "null", which is what the tree dialog gets
        // after a reset.
        mTreeDialog4Organization.show(mContext, String.valueOf(getTextView(R.id.txvOrgName).getTag()), new TreeDialog.OnTreeNodeClickListener() {
            @Override
            public void onTreeNodeClick(TreeNode selectedNode) {
                getTextView(R.id.txvOrgName).setTag(selectedNode.getID());
                getTextView(R.id.txvOrgName).setText(selectedNode.getName());
            }
        });
    }


    /**
     * Only the widgets and the selected status are cleared; the options object changes only on
     * Save. Because both dates become empty, Save fails validation until dates are chosen again.
     */
    private void onResetClick() {
        rgDate.clearCheck();
        getTextView(R.id.btn_start_time).setText("");
        getTextView(R.id.btn_end_time).setText("");
        getEditText(R.id.edtPersonName).setText(null);
        getTextView(R.id.txvOrgName).setText(null);
        getTextView(R.id.txvOrgName).setTag(null);
        mSelectedStatusKey = null;
        ((BaseAdapterEx) ((GridView) getView(R.id.gridView)).getAdapter()).refresh();
    }

    private void onSaveClick() {
        // On a failed check the dialog stays open and the options are left as they were.
        if (verifyDateIsValid() == false) {
            return;
        }

        mSearchOptions.setBeginTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText()));
        mSearchOptions.setEndTime(TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText()));

        mSearchOptions.setPersonName(TextUtils.valueOfNoNull(getTextView(R.id.edtPersonName).getText()));

        mSearchOptions.setOrgID(TextUtils.valueOfNoNull(getTextView(R.id.txvOrgName).getTag()));
        mSearchOptions.setOrgName(TextUtils.valueOfNoNull(getTextView(R.id.txvOrgName).getText()));

        // The status may be null here, after Reset or when the options held none.
        mSearchOptions.setStatus(mSelectedStatusKey);

        if (getOnEnsureSearchListener() != null) {
            // The listener gets the cloned object itself, so later edits in this dialog would
            // reach it. The dialog is closed whether or not a listener is set.
            getOnEnsureSearchListener().onEnsureSearch(
                    mSearchOptions);
        }
        dismiss();
    }

    /**
     * dayValue is negative, so the start lies before the end. For example, -7 puts the end on
     * today and the start seven days earlier.
     */
    private void selectDateTime(int dayValue){
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        // The end date must be formatted before the calendar is moved, since the same Calendar
        // instance then becomes the start date.
        getTextView(R.id.btn_end_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar));
        calendar.add(Calendar.DAY_OF_YEAR,dayValue);
        getTextView(R.id.btn_start_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar));
    }


    /**
     * 验证时间是否合法
     *
     * @return true表示合法，否则不合法
     */
    private boolean verifyDateIsValid() {
        // The checks run in a fixed order and stop at the first failure, each showing its own
        // message: a blank start, a blank end, a start that can't be parsed, an end that can't be
        // parsed, an end before the start, and an end after the current clock time.
        String beginDateText = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
        String endDateText = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());
        if (TextUtils.isEmptyOrOnlyWhiteSpace(beginDateText)) {
            ToastEx.show(TextUtils.getString(R.string.p1576));
            return false;
        } else if (TextUtils.isEmptyOrOnlyWhiteSpace(endDateText)) {
            ToastEx.show(TextUtils.getString(R.string.p1589));
            return false;
        } else {
            try {
                Calendar startDateCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", beginDateText);
                if (startDateCalendar == null) {
                    ToastEx.show(TextUtils.getString(R.string.p1229));
                    return false;
                }
                Calendar endDateCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", endDateText);
                if (endDateCalendar == null) {
                    ToastEx.show(TextUtils.getString(R.string.p1454));
                    return false;
                }
                if (endDateCalendar.before(startDateCalendar)) {
                    ToastEx.makeTextAndShowLong(R.string.label_endTimeBeforeStartTime);
                    return false;
                }
                if (endDateCalendar.after(VSfaInnerClock.getCurrentCalendar())) {
                    ToastEx.makeTextAndShowLong(R.string.label_endTimeAfterToday);
                    return false;
                }
            } catch (Exception ex) {
                ToastEx.show(TextUtils.getString(R.string.p1333) + ex.getMessage());
                LogEx.e(getClass().getName(), ex);
                return false;
            }
        }
        return true;
    }
}
