/*
 * Lets the user narrow a list by date range, status and person, then sends the changed filter back
 * to the screen that opened it. A FilterData object arrives as JSON in the launching intent and
 * leaves as JSON in the RESULT_OK intent. Between those two points, the working state lives in
 * mSelectedStatusKeys, isCustomDateRange, quickSelectDateRange and the text and tag of the views.
 * That state is copied into mFilterData only when save() passes verifyDateIsValid(). initView
 * dereferences mFilterData, so initData must have run first.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;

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
import net.fentalio.framework.db.DBHelper;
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
import net.fentalio.vsfa.v003v.component.TextViewEx;

//筛选界面
public class JMLXLSBSH_ListFilterActivity extends VSfaBaseActivity2 {
    /**
     * Copies the date mode and status keys out of the incoming filter into working fields. Grid
     * toggles and radio clicks change only this copy, so the caller's data is untouched unless the
     * user saves.
     */
    @Override
    protected void initData() {
        Intent intent = getIntent();
        String jsonFilterData = intent.getStringExtra(FilterData.EXTRA_KEY_STR_OBJ_JSON);
        mFilterData = JsonUtils.fromJson(jsonFilterData, FilterData.class);
        mSelectedStatusKeys.clear();
        if (!mFilterData.StatusKey.isEmpty()) {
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

        // The person view shows the name as text and carries the account id in its tag. save()
        // reads both back, and resetAll() and the dialog clear or set them together.
        getTextView(R.id.txvPerson).setText(TextUtils.valueOfNoNull(mFilterData.PersonAccountName));
        getTextView(R.id.txvPerson).setTag(mFilterData.PersonAccountId);
        getTextView(R.id.txvPerson).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getPersonList queries synchronously and then runs the callback, so each click
                // reloads PersonList before the dialog opens.
                FilterData.getPersonList(mContext, mFilterData, new Runnable() {
                    @Override
                    public void run() {
                        showSelectPersonDialog();
                    }
                });
            }
        });

        findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                resetAll();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                save();
            }
        });
    }

    /**
     * Kept as a field because the date pickers, the initial setup and resetStartAndEndDate all
     * need to clear or check it outside this method.
     */
    private RadioGroup rgDate;
    private void initView_StartAndEndDate() {
        rgDate = getView(R.id.rgDate);
        rgDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A quick button switches to non-custom mode and remembers the button id as the
                // range. It also fills both date fields, ending today. For example,
                // btn_quick_select_date2 sets the end to today and the start to 7 days earlier. A
                // clearCheck() call reaches here with id -1, which matches no case, so the state
                // the caller set stays as it is.
                switch (checkedId) {
                    case R.id.btn_quick_select_date1:
                        isCustomDateRange = false;
                        quickSelectDateRange = R.id.btn_quick_select_date1;
                        selectDateTime(-3);
                        break;
                    case R.id.btn_quick_select_date2:
                        isCustomDateRange = false;
                        quickSelectDateRange = R.id.btn_quick_select_date2;
                        selectDateTime(-7);
                        break;
                    case R.id.btn_quick_select_date3:
                        isCustomDateRange = false;
                        quickSelectDateRange = R.id.btn_quick_select_date3;
                        selectDateTime(-30);
                        break;
                }
            }

        });

        // Starts from the StartDateTime and EndDateTime intent extras. The initial-value block
        // below overwrites these in custom mode, and checking a quick button overwrites them
        // through the listener.
        getTextView(R.id.btn_start_time).setText(
                TextUtils.valueOfNoNull(getIntent().getStringExtra("StartDateTime")));
        getTextView(R.id.btn_start_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialog d = new DateTimePickerDialog(mContext, "yyyy-MM-dd",
                        new OnValueChangedListener<String>() {

                            @Override
                            public void onValueNoChanged(String oldValue) {

                            }

                            @Override
                            public void onValueChanged(String oldValue, String newValue) {
                                // A manual pick unchecks the quick buttons and switches to custom
                                // mode, then validates at once so a toast flags a bad range. The
                                // returned boolean is ignored here; save() repeats the check and
                                // refuses to close.
                                rgDate.clearCheck();
                                isCustomDateRange = true;
                                getTextView(R.id.btn_start_time).setText(newValue);
                                verifyDateIsValid();
                            }
                        });
                d.setCurrentValue(getTextView(R.id.btn_start_time).getText()
                        .toString());
                d.setPickerType(DateTimePicker.PickerType.Date);
                d.show();
                d.setCancelBackground(R.drawable.btn_stroke_red, getResources().getColor(R.color.text_color_light_red));
                d.setConfirmBackground(R.drawable.bg_vehicle_loading_print, getResources().getColor(R.color.text_color_white));
            }
        });

        getTextView(R.id.btn_end_time).setText(
                TextUtils.valueOfNoNull(getIntent().getStringExtra("EndDateTime")));
        getTextView(R.id.btn_end_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialog d = new DateTimePickerDialog(mContext, "yyyy-MM-dd",
                        new OnValueChangedListener<String>() {

                            @Override
                            public void onValueNoChanged(String oldValue) {

                            }

                            @Override
                            public void onValueChanged(String oldValue, String newValue) {
                                // Same as the start picker: a manual end date forces custom mode
                                // and shows any validation toast at once, but the invalid value
                                // still stays in the field.
                                rgDate.clearCheck();
                                isCustomDateRange = true;
                                getTextView(R.id.btn_end_time).setText(newValue);
                                verifyDateIsValid();
                            }
                        });
                d.setCurrentValue(getTextView(R.id.btn_end_time).getText().toString());
                d.setPickerType(DateTimePicker.PickerType.Date);
                d.show();
                d.setCancelBackground(R.drawable.btn_stroke_red, getResources().getColor(R.color.text_color_light_red));
                d.setConfirmBackground(R.drawable.bg_vehicle_loading_print, getResources().getColor(R.color.text_color_white));
            }
        });

        //设置初始值逻辑
        if (!mFilterData.isCustomDateRange) {
            // Checking a stored quick-button id fires the listener, which recomputes both dates
            // relative to today rather than reusing the saved ones. If the stored value is
            // DEFAULT_DATE_RANGE (-1), RadioGroup treats it as no selection, so the fields keep
            // the intent extras.
            rgDate.check(mFilterData.quickSelectDateRange);
        } else {
            getTextView(R.id.btn_start_time).setText(mFilterData.StartDateTime);
            getTextView(R.id.btn_end_time).setText(mFilterData.EndDateTime);
        }
    }

    /**
     * Working set of selected status keys, drawn by the grid adapter and copied into
     * FilterData.StatusKey on save.
     */
    private final List<String> mSelectedStatusKeys = new ArrayList<>();
    private FilterData mFilterData;
    /**
     * True once the user has picked a date by hand; false while a quick button or the default
     * range is in effect.
     */
    private boolean isCustomDateRange;
    /**
     * Holds either the radio id of the checked quick button or DEFAULT_DATE_RANGE.
     */
    private int quickSelectDateRange;

    /**
     * The grid has five fixed keys, "00" to "04", with empty values. Their labels come from
     * MS214_SalePutEntity.Status. Key "00" acts as a select-all toggle.
     */
    private void initView_Status() {
        final ArrayList<KeyValueEntity> mList = new ArrayList<>();
        mList.add(new KeyValueEntity("00", ""));
        mList.add(new KeyValueEntity("01", ""));
        mList.add(new KeyValueEntity("02", ""));
        mList.add(new KeyValueEntity("03", ""));
        mList.add(new KeyValueEntity("04", ""));
        GridView gridView = getView(R.id.gridView);
        gridView.setAdapter(new BaseAdapterEx3<KeyValueEntity>(mContext, R.layout.jml_xlsbsh_list_filter_status, mList) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull KeyValueEntity item) {
                holder.getTextView(R.id.txvName).setText(MS214_SalePutEntity.Status.getStatusDisplayName(item.getKey()));
                // A tile is highlighted when its key is in the working set. The adapter redraws
                // from that set after every refresh(), so the set is the only source of the
                // selection.
                if (mSelectedStatusKeys.contains(item.getKey())) {
                    holder.getTextView(R.id.txvName).getBackground().setLevel(1);
                    holder.getTextView(R.id.txvName).setTextColor(getResources().getColor(R.color.label_had_visited));
                } else {
                    holder.getTextView(R.id.txvName).getBackground().setLevel(6);
                    holder.getTextView(R.id.txvName).setTextColor(getResources().getColor(R.color.primary_text));
                }
            }
        });
        gridView.setOnItemClickListener(new OnItemClickListenerEx<KeyValueEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, KeyValueEntity clickedItem) {
                // Tapping "00" clears everything when it is selected, and otherwise selects all
                // five keys including "00". Any other key first drops "00" and then toggles
                // itself. For example, with all selected, tapping "02" leaves 01, 03 and 04.
                // Selecting 01 to 04 one by one does not add "00" back.
                if ("00".equals(clickedItem.getKey())) {
                    if (mSelectedStatusKeys.contains("00")) {
                        mSelectedStatusKeys.clear();
                    } else {
                        mSelectedStatusKeys.clear();
                        for (KeyValueEntity item : mList) {
                            mSelectedStatusKeys.add(item.getKey());
                        }
                    }
                } else {
                    mSelectedStatusKeys.remove("00");
                    if (mSelectedStatusKeys.contains(clickedItem.getKey())) {
                        mSelectedStatusKeys.remove(clickedItem.getKey());
                    } else {
                        mSelectedStatusKeys.add(clickedItem.getKey());
                    }
                }
                ((BaseAdapterEx) parent.getAdapter()).refresh();
            }
        });
    }

    /**
     * The back button only calls onBackPressed(), so leaving this way never writes the working
     * state into mFilterData.
     */
    private void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                onBackPressed();
            }
        });
        ((TextViewEx)findViewById(R.id.txvTitle)).setText(R.string.label_text_Filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only inflates the layout; listeners and initial values are bound later in initView().
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jml_xlsbsh_list_filter);
    }

    /**
     * Resets only the on-screen and working state. Nothing reaches the caller until save() runs.
     */
    private void resetAll() {
        resetStartAndEndDate();
        resetStatus();
        getTextView(R.id.txvPerson).setText("");
        getTextView(R.id.txvPerson).setTag(null);
    }

    private void resetStartAndEndDate() {
        // The fields are emptied by hand because checking DEFAULT_DATE_RANGE (-1) means no
        // selection in RadioGroup. The listener receives -1, matches no case, and so never fills
        // the dates. The fields are then set directly to the default mode, which
        // verifyDateIsValid() accepts without checking dates.
        rgDate.clearCheck();
        getTextView(R.id.btn_start_time).setText("");
        getTextView(R.id.btn_end_time).setText("");
        rgDate.check(FilterData.DEFAULT_DATE_RANGE);
        quickSelectDateRange = FilterData.DEFAULT_DATE_RANGE;
        isCustomDateRange = false;
    }

    private void resetStatus() {
        mSelectedStatusKeys.clear();
        // "01" is the default status, matching FilterData.newInstance().
        mSelectedStatusKeys.add("01");
        ((BaseAdapterEx) ((GridView) getView(R.id.gridView)).getAdapter()).refresh();
    }

    private void save() {
        // An invalid range keeps the screen open; verifyDateIsValid() has already shown the reason
        // as a toast where it has one.
        if(!verifyDateIsValid()){
            return;
        }
        // Every working value is copied back, while PersonList is left as it is. The person id and
        // name are read from the view tag and text through valueOfNoNull.
        mFilterData.isCustomDateRange = isCustomDateRange;
        mFilterData.quickSelectDateRange = quickSelectDateRange;
        mFilterData.StartDateTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
        mFilterData.EndDateTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());
        mFilterData.StatusKey.clear();
        mFilterData.StatusKey.addAll(mSelectedStatusKeys);
        mFilterData.PersonAccountName = TextUtils.valueOfNoNull(getTextView(R.id.txvPerson).getText());
        mFilterData.PersonAccountId = TextUtils.valueOfNoNull(getTextView(R.id.txvPerson).getTag());
        Intent intent = new Intent();
        intent.putExtra(FilterData.EXTRA_KEY_STR_OBJ_JSON, JsonUtils.toJson(mFilterData));
        setResult(RESULT_OK, intent);
        finish();
    }

    private void selectDateTime(int days) {
        // The end date is formatted before add() because add() mutates the same Calendar. The
        // start is then that date moved by days, so -3 gives a start three days before today.
        Calendar currentCalendar = VSfaInnerClock.getCurrentCalendar();
        getTextView(R.id.btn_end_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", currentCalendar));
        currentCalendar.add(Calendar.DAY_OF_YEAR, days);
        getTextView(R.id.btn_start_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", currentCalendar));
    }

    private void showSelectPersonDialog() {
        // A null or empty list stops here with a toast instead of opening an empty dialog.
        if (mFilterData.PersonList == null || mFilterData.PersonList.isEmpty()) {
            ToastEx.showLong("可选择的人员列表为空!");
            return;
        }
        // The current choice is preselected by building a key-only entity from the view's tag.
        // Items are matched by key alone, with null keys treated through valueOfNoNull, and each
        // entry's value is displayed. A null selection clears both the text and the tag.
        MessageUtils.showSingleChoiceListDialog(mContext, "请选择", mFilterData.PersonList,
                new KeyValueEntity(TextUtils.valueOfNoNull(getTextView(R.id.txvPerson).getTag()), ""),
                new MessageUtils.OnItemDisplayListener<KeyValueEntity>() {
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
                },
                new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity item) {
                        if (item == null) {
                            getTextView(R.id.txvPerson).setText(null);
                            getTextView(R.id.txvPerson).setTag(null);
                        } else {
                            getTextView(R.id.txvPerson).setText(item.getValue());
                            getTextView(R.id.txvPerson).setTag(item.getKey());
                        }

                    }
                });
    }

    //添加数据验证
    private boolean verifyDateIsValid() {
        // In default mode with no quick button, the fields are accepted as they are, even when
        // empty. Every other mode needs both dates.
        if (!isCustomDateRange && quickSelectDateRange == FilterData.DEFAULT_DATE_RANGE) {
            return true;
        }
        //数据完整性验证
        String startDate = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
        String endDate = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());
        if (TextUtils.isEmptyOrOnlyWhiteSpace(startDate) || TextUtils.isEmptyOrOnlyWhiteSpace(endDate)) {
            ToastEx.makeTextAndShowLong(R.string.label_StartTimeOrEndTimeIsEmpty);
            return false;
        }
        //日期格式验证
        try {
            // A parse result of null rejects the dates without a toast. Any exception thrown
            // during parsing is logged and also returns false.
            Calendar startTime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", startDate);
            if(startTime == null){
                return false;
            }
            Calendar endTime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", endDate);
            if(endTime == null){
                return false;
            }

            if (endTime.before(startTime)) {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeBeforeStartTime);
                return false;
            }
            // The end date is parsed without a time while the clock includes the time of day, so
            // an end date of today still passes the check and a date after today fails.
            if (endTime.after(VSfaInnerClock.getCurrentCalendar())) {
                ToastEx.makeTextAndShowLong(R.string.label_endTimeAfterToday);
                return false;
            }
            return true;
        } catch (Exception e) {
            LogEx.e(getClass().getName(), e);
            return false;
        }
    }

    /**
     * Carries the filter between the list screen and this one as JSON. Its public fields are what
     * toJson and fromJson round-trip.
     */
    public static class FilterData {
        /**
         * Matches RadioGroup's id for no checked button, so checking it clears the group and marks
         * the default range.
         */
        public static final int DEFAULT_DATE_RANGE = -1;
        public final static String EXTRA_KEY_STR_OBJ_JSON = "EXTRA_KEY_STR_OBJ_JSON";
        public final List<String> StatusKey = new ArrayList<>();
        public int quickSelectDateRange;
        public String StartDateTime = "";
        public String EndDateTime = "";
        public String PersonAccountId = "";
        public String PersonAccountName = "";
        public boolean isCustomDateRange = false;
        public List<KeyValueEntity> PersonList;

        /**
         * Builds the starting filter: status "01", default date range, and not custom.
         */
        public static FilterData newInstance() {
            FilterData filterData = new FilterData();
            filterData.StatusKey.add("01");
            filterData.isCustomDateRange = false;
            filterData.quickSelectDateRange = DEFAULT_DATE_RANGE;
            return filterData;
        }

        /**
         * Runs the query on the calling thread, stores the result on the given filter and then
         * runs onFinished. The dialog displays each entry's value and stores its key as the person
         * id, and grouping by PutPersonName gives one row per name.
         */
        public static void getPersonList(Context context, final FilterData filterData, final Runnable onFinished) {
            Cursor cursor = DBHelper.getCursor("SELECT DISTINCT\n" +
                    "	PutPersonID,\n" +
                    "	PutPersonName \n" +
                    "FROM\n" +
                    "	MS214_SalePut \n" +
                    "GROUP BY\n" +
                    "	PutPersonName \n" +
                    "ORDER BY\n" +
                    "	PutPersonName", new Object[0]);
            filterData.PersonList = DBHelper.getKeyValueEntityList(cursor);
            onFinished.run();
        }
    }
}
