/*
 * A filter screen that reads a JSON-encoded JMLXLSBSH_ListFilterOptions from the launching Intent,
 * lets the user choose a date range, a set of sale statuses and one person, and returns the edited
 * options as JSON with RESULT_OK. initData copies the incoming options into working fields
 * (mSelectedStatusKeys, isCustomDateRange, quickSelectDateRange). The view listeners change those
 * fields and the on-screen text. save validates them and writes them back into mFilterData before
 * finishing. initView dereferences mFilterData, so it needs initData to have run first.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.sh4jmljxs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v114v.jmlxlsb.MS214_SalePutStatus;

public class JMLXLSBSH_ListFilterActivity extends VSfaBaseActivity2 {
    /**
     * Working set of selected status keys that the grid adapter draws from. It holds "00" only
     * after select-all was tapped, and it is copied into mFilterData.StatusKey on save.
     */
    private final List<String> mSelectedStatusKeys = new ArrayList<>();
    private RadioGroup rgDate;
    /**
     * True once a date was picked by hand in a picker. False while a quick range or no range is in
     * effect.
     */
    private boolean isCustomDateRange;
    /**
     * Holds the radio button id of the checked quick range, or DEFAULT_DATE_RANGE when none is
     * checked. The value is saved and re-checked the next time the screen opens.
     */
    private int quickSelectDateRange;
    private JMLXLSBSH_ListFilterOptions mFilterData;

    /**
     * 验证选中的日期是否有效
     */
    private boolean checkSelectedDateIsInValid() {
        // A true result means invalid and makes save abort. The no-range state needs no dates, so
        // it skips every check below.
        if ((!isCustomDateRange) && (quickSelectDateRange == JMLXLSBSH_ListFilterOptions.DEFAULT_DATE_RANGE)) {// 如果时间没有选择，那么直接返回正确
            return false;
        }
        // Both dates come from the button texts in yyyy-MM-dd form. An empty or blank value in
        // either one shows a toast and counts as invalid.
        String startDate = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
        String endDate = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());
        if(TextUtils.isEmptyOrOnlyWhiteSpace(startDate) || TextUtils.isEmptyOrOnlyWhiteSpace(endDate)){
            ToastEx.makeTextAndShowLong(R.string.label_StartTimeOrEndTimeIsEmpty);
            return true;
        }

        try {
            Calendar startDateCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", startDate);
            // A date that does not parse counts as invalid without a toast.
            if (startDateCalendar == null){return true;}
            Calendar endDateCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", endDate);
            if (endDateCalendar == null){return true;}

            // The before() check is strict, so equal start and end dates pass.
            if (endDateCalendar.before(startDateCalendar)) {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeBeforeStartTime);
                return true;
            }

            // The end date is compared with the app's inner clock rather than the device time.
            if (endDateCalendar.after(VSfaInnerClock.getCurrentCalendar())) {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeAfterToday);
                return true;
            }

        } catch (Exception ex) {
            // Any exception thrown while parsing or comparing is logged and treated as invalid.
            LogEx.e(getClass().getName(), ex);
            return true;
        }

        return false;
    }

    @Override
    protected void initData() {
        // The caller must put the options JSON under EXTRA_KEY_STR_OBJ_JSON, because mFilterData
        // is dereferenced right after this line.
        mFilterData = JsonUtils.fromJson(getIntent().getStringExtra(JMLXLSBSH_ListFilterOptions.EXTRA_KEY_STR_OBJ_JSON), JMLXLSBSH_ListFilterOptions.class);
        // The list is cleared first so that re-running initData does not duplicate keys.
        mSelectedStatusKeys.clear();
        if(!mFilterData.StatusKey.isEmpty()) {
            mSelectedStatusKeys.addAll(mFilterData.StatusKey);
        }
        isCustomDateRange = mFilterData.isCustomDateRange;
        quickSelectDateRange = mFilterData.quickSelectDateRange;
    }

    @Override
    protected void initView() {
        initView_TitleBar();
        initView_StartAndEndDate();
        initView_Status();

        getTextView(R.id.txvPerson).setText(TextUtils.valueOfNoNull(mFilterData.PersonAccountName));
        // The tag holds the person id and the text holds the name. save reads both back, and the
        // picker dialog uses the tag to preselect the current person.
        getTextView(R.id.txvPerson).setTag(mFilterData.PersonAccountId);
        getTextView(R.id.txvPerson).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap re-queries the person list into mFilterData.PersonList and then opens
                // the dialog through the callback.
                JMLXLSBSH_ListFilterOptions.getPersonList(mContext, mFilterData, new Runnable() {
                    @Override
                    public void run() {
                        showSelectPersonDialog();
                    }
                });
            }
        });


        findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAll();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void initView_StartAndEndDate() {
        //日期
        rgDate = (RadioGroup) getView(R.id.rgDate);
        // A quick range switches off custom mode, records the button id and refills both date
        // fields; for example, btn_quick_select_date2 sets the end to today and the start to 7
        // days earlier. An unchecked event (id -1) matches no branch and changes nothing.
        rgDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedResId) {
                if (checkedResId == R.id.btn_quick_select_date1) {
                    isCustomDateRange = false;
                    quickSelectDateRange = R.id.btn_quick_select_date1;
                    selectDateTime(-3);
                } else if (checkedResId == R.id.btn_quick_select_date2) {
                    isCustomDateRange = false;
                    quickSelectDateRange = R.id.btn_quick_select_date2;
                    selectDateTime(-7);
                } else if (checkedResId == R.id.btn_quick_select_date3) {
                    isCustomDateRange = false;
                    quickSelectDateRange = R.id.btn_quick_select_date3;
                    selectDateTime(-30);
                }
            }
        });
        //开始时间
        getTextView(R.id.btn_start_time).setText(TextUtils.valueOfNoNull(getIntent().getStringExtra("StartDateTime")));
        // Opens a date-only picker for the start date.
        getTextView(R.id.btn_start_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialog d = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        // The radio check is cleared before the custom flag is set, because the
                        // resulting listener call with -1 matches no branch. The validation after
                        // it only shows a toast; its result is ignored and the picked text stays.
                        rgDate.clearCheck();
                        isCustomDateRange = true;
                        getTextView(R.id.btn_start_time).setText(newValue);
                        checkSelectedDateIsInValid();
                    }

                    @Override
                    public void onValueNoChanged(String value) {

                    }

                });
                // The picker opens on the date currently shown.
                d.setCurrentValue(getTextView(R.id.btn_start_time).getText().toString());
                d.setPickerType(DateTimePicker.PickerType.Date);
                d.show();
                d.setCancelBackground(R.drawable.btn_stroke_red, getResources().getColor(R.color.text_color_light_red));
                d.setConfirmBackground(R.drawable.bg_vehicle_loading_print, getResources().getColor(R.color.text_color_white));
            }
        });

        //结束时间
        getTextView(R.id.btn_end_time).setText(TextUtils.valueOfNoNull(getIntent().getStringExtra("EndDateTime")));
        // Works like the start date picker above, but for the end date.
        getTextView(R.id.btn_end_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialog d = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        rgDate.clearCheck();
                        isCustomDateRange = true;
                        getTextView(R.id.btn_end_time).setText(newValue);
                        checkSelectedDateIsInValid();
                    }

                    @Override
                    public void onValueNoChanged(String value) {

                    }

                });
                d.setCurrentValue(getTextView(R.id.btn_end_time).getText().toString());
                d.setPickerType(DateTimePicker.PickerType.Date);
                d.show();
                d.setCancelBackground(R.drawable.btn_stroke_red, getResources().getColor(R.color.text_color_light_red));
                d.setConfirmBackground(R.drawable.bg_vehicle_loading_print, getResources().getColor(R.color.text_color_white));
            }
        });
        // Checking a stored quick range fires the listener, which recomputes both dates from
        // today's clock instead of reusing the stored ones. With DEFAULT_DATE_RANGE (-1) no button
        // becomes checked, so the fields keep the StartDateTime/EndDateTime extras set above.
        if (!mFilterData.isCustomDateRange) {
            rgDate.check(mFilterData.quickSelectDateRange);
        } else {
            getTextView(R.id.btn_start_time).setText(mFilterData.StartDateTime);
            getTextView(R.id.btn_end_time).setText(mFilterData.EndDateTime);
        }
    }

    private void initView_Status() {
        // "00" is the select-all entry and "01" to "04" are individual statuses. Display names
        // come from MS214_SalePutStatus, so the entity values stay empty.
        ArrayList<KeyValueEntity> mList = new ArrayList<>();
        mList.add(new KeyValueEntity("00",""));// 全选/全不选
        mList.add(new KeyValueEntity("01",""));
        mList.add(new KeyValueEntity("02",""));
        mList.add(new KeyValueEntity("03",""));
        mList.add(new KeyValueEntity("04",""));

        GridView gridView = (GridView) getView(R.id.gridView);
        gridView.setAdapter(new BaseAdapterEx3<KeyValueEntity>(mContext, R.layout.jml_xlsbsh_list_filter_status, mList) {

            @Override
            public void convertView(@NonNull ViewHolder viewHolder, @NonNull KeyValueEntity itemData) {
                viewHolder.getTextView(R.id.txvName).setText(MS214_SalePutStatus.getStatusDisplayName(itemData.getKey()));
                // Selected items use background level 1 and a highlight color. All other items use
                // level 6 and the primary text color.
                if (mSelectedStatusKeys.contains(itemData.getKey())) {
                    viewHolder.getTextView(R.id.txvName).getBackground().setLevel(1);
                    viewHolder.getTextView(R.id.txvName).setTextColor(getResources().getColor(R.color.label_had_visited));
                } else {
                    viewHolder.getTextView(R.id.txvName).getBackground().setLevel(6);
                    viewHolder.getTextView(R.id.txvName).setTextColor(getResources().getColor(R.color.primary_text));
                }
            }
        });
        gridView.setOnItemClickListener(new OnItemClickListenerEx<KeyValueEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id, KeyValueEntity itemData) {
                // Select-all toggles: from any state without "00" it adds all five keys, including
                // "00"; with "00" present it empties the set. For example, {"01"} becomes
                // {"00","01","02","03","04"}, and a second tap gives {}.
                if ("00".equals(itemData.getKey())) {
                    if (mSelectedStatusKeys.contains("00")) {// 如果当前是选中的状态
                        mSelectedStatusKeys.clear();// 清空后，全不选状态
                    } else {
                        mSelectedStatusKeys.clear();// 避免重复添加已选中的状态
                        for (KeyValueEntity s : mList) {
                            mSelectedStatusKeys.add(s.getKey());
                        }
                    }
                } else {
                    // Toggling a single status drops the "00" marker. Re-selecting all four
                    // statuses one by one does not add it back.
                    mSelectedStatusKeys.remove("00");

                    if (mSelectedStatusKeys.contains(itemData.getKey())) {
                        mSelectedStatusKeys.remove(itemData.getKey());
                    } else {
                        mSelectedStatusKeys.add(itemData.getKey());
                    }
                }
                ((BaseAdapterEx) parent.getAdapter()).refresh();
            }
        });
    }

    private void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without calling setResult here, so the edits are not returned.
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_text_Filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jml_xlsbsh_list_filter);
    }

    private void resetAll() {
        // Resets only the screen state. mFilterData stays unchanged until save.
        resetStartAndEndDate();
        resetStatus();

        getTextView(R.id.txvPerson).setText("");
        getTextView(R.id.txvPerson).setTag(null);
    }

    /**
     * 重置时间范围
     */
    private void resetStartAndEndDate() {
        // Returns to the no-range state, which checkSelectedDateIsInValid accepts without dates.
        rgDate.clearCheck();
        getTextView(R.id.btn_start_time).setText("");
        getTextView(R.id.btn_end_time).setText("");
        rgDate.check(JMLXLSBSH_ListFilterOptions.DEFAULT_DATE_RANGE);
        quickSelectDateRange = JMLXLSBSH_ListFilterOptions.DEFAULT_DATE_RANGE;
        isCustomDateRange = false;
    }

    /**
     * 重置状态
     */
    private void resetStatus() {
        // Leaves no status selected at all; it does not restore the "01" default from newInstance.
        mSelectedStatusKeys.clear();
        ((BaseAdapterEx) ((GridView) getView(R.id.gridView)).getAdapter()).refresh();
    }

    private void save() {
        // An invalid date range keeps the screen open with the toast already shown.
        if(checkSelectedDateIsInValid()) {return;}

        mFilterData.isCustomDateRange = isCustomDateRange;
        mFilterData.quickSelectDateRange = quickSelectDateRange;
        mFilterData.StartDateTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
        mFilterData.EndDateTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());
        // StatusKey is final, so it is refilled in place.
        mFilterData.StatusKey.clear();
        mFilterData.StatusKey.addAll(mSelectedStatusKeys);

        mFilterData.PersonAccountName = TextUtils.valueOfNoNull(getTextView(R.id.txvPerson).getText());
        // The id comes from the view tag that was set at init or by the person dialog.
        mFilterData.PersonAccountId = TextUtils.valueOfNoNull(getTextView(R.id.txvPerson).getTag());

        // The caller reads the updated options back from the same extra key it sent them under.
        Intent intent = new Intent();
        intent.putExtra(JMLXLSBSH_ListFilterOptions.EXTRA_KEY_STR_OBJ_JSON, JsonUtils.toJson(mFilterData));
        setResult(RESULT_OK, intent);
        finish();
    }


    private void selectDateTime(int days) {
        // The end date is formatted before the calendar is shifted, so the order matters. With
        // days = -3, the end is today and the start is three days before it.
        Calendar c = VSfaInnerClock.getCurrentCalendar();

        getTextView(R.id.btn_end_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", c));
        c.add(Calendar.DAY_OF_YEAR, days);
        getTextView(R.id.btn_start_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", c));
    }

    private void showSelectPersonDialog() {
        // If the query returned no persons, a toast is shown instead of the dialog.
        if(mFilterData.PersonList != null && !mFilterData.PersonList.isEmpty()) {
            MessageUtils.showSingleChoiceListDialog(mContext, TextUtils.getString(R.string.info_choose), mFilterData.PersonList,
                    new KeyValueEntity(TextUtils.valueOfNoNull(getTextView(R.id.txvPerson).getTag()), ""),
                    new MessageUtils.OnItemDisplayListener<KeyValueEntity>() {
                        // Items show their value (the name) but are matched by key, so the entity
                        // built from the current tag preselects the chosen person.
                        @Override
                        public CharSequence onItemDisplay(@NonNull KeyValueEntity item) {
                            return item.getValue();
                        }
                    },
                    new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {

                        @Override
                        public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                            return TextUtils.valueOfNoNull(item1.getKey()).equals(TextUtils.valueOfNoNull(item2.getKey()));
                        }
                    }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                        @Override
                        public void OnSingleItemsSelected(@Nullable KeyValueEntity item) {
                            // A null selection clears both the name and the id.
                            if (item == null) {
                                getTextView(R.id.txvPerson).setText(null);
                                getTextView(R.id.txvPerson).setTag(null);
                            } else {
                                getTextView(R.id.txvPerson).setText(item.getValue());
                                getTextView(R.id.txvPerson).setTag(item.getKey());
                            }
                        }
                    });
        } else {
            ToastEx.showLong(TextUtils.getString(R.string.p1138));
        }
    }
}
