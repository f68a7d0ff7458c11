/*
 * Runs a filter screen for vehicle orders: it reads a VehicleOrderFilter from the JSON intent
 * extra, shows its date range, order source, order status, customer name and person, lets the user
 * change them, and on save writes the edited filter back as JSON in the result intent before
 * finishing. onCreate must run initData before initView, because every initView_ step reads
 * mFilterData and the two date-range fields copied from it. Selection state lives in a status map
 * and a source key list. Click handlers change these collections, and the set/refresh helpers
 * mirror them onto button background levels (1 selected, 6 unselected) and text colours. The
 * person picker uses the static VehicleOrderFilter.PersonList and fetches it online on first use.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;

/**
 * Expects to be started for a result with the filter JSON under "EXTRA_KEY_STR_OBJ_JSON", plus
 * optional "StartDateTime" and "EndDateTime" extras. It replies with RESULT_OK under the same key;
 * leaving through the title-bar back button sets no result.
 */
public class VehicleOrderFilterActivity extends VSfaBaseActivity {
    /**
     * Filter parsed from the intent; save() writes the edited values into this same object and
     * serialises it back, so any field this screen does not touch is returned with its launch
     * value.
     */
    private VehicleOrderFilter mFilterData;

    /**
     * True once the user picks a date by hand, false while one of the three quick-range radio
     * buttons drives the dates; it is saved into the filter so the next launch knows which way to
     * restore.
     */
    private boolean isCustomDateRange;
    /**
     * Holds the view id of the checked quick-range radio button, not a day count; it is handed
     * back to rgDate.check() on the next launch, so it restores correctly only while the layout
     * ids stay the same.
     */
    private int quickSelectDateRange;
    /**
     * Selected status codes as keys, with "" meaning all statuses; only key presence is read in
     * this class and the label values are never used on save. The "" key can stay alongside
     * specific codes, which getSelectedOrderStatus tolerates by skipping blank keys.
     */
    private final Map<String, String> mSelectedOrderStatusMaps = new HashMap<>();
    /**
     * Selected order source tags in click order; a lone "" entry marks the all-sources choice and
     * is removed as soon as a specific source is clicked.
     */
    private final List<String> mSelectedOrderSourceKeyList = new ArrayList<>();
    /**
     * Every order source view, the all button included, so refreshOrderSourceView can recolour all
     * of them from mSelectedOrderSourceKeyList.
     */
    private final List<TextView> mOrderSourceViewList = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vehicle_order_filter_activity);
        initData();
        initView();
    }
    private void initData() {
        // The rest of the screen dereferences mFilterData without a null check, so the caller has
        // to supply this extra.
        mFilterData = JsonUtils.fromJson(getIntent().getStringExtra("EXTRA_KEY_STR_OBJ_JSON"), VehicleOrderFilter.class);
        // Working copies of the range mode; the radio group and date pickers change these while
        // mFilterData keeps the launch values until save().
        isCustomDateRange = mFilterData.isCustomDateRange;
        quickSelectDateRange = mFilterData.quickSelectDateRange;
    }

    private void initView() {
        initView_TitleBar();
        initView_StartAndEndDate();
        initView_OrderSource();
        initView_OrderStatus();
        this.getEditText(R.id.edtCustomerName).setText(TextUtils.valueOfNoNull(mFilterData.CustomerName));
        this.getTextView(R.id.txvPerson).setText(TextUtils.valueOfNoNull(mFilterData.PersonAccountName));
        // The tag carries the account id while the text shows the name; save() reads both, and
        // showSelectPersonDialog uses the tag to preselect the current person.
        getTextView(R.id.txvPerson).setTag(mFilterData.PersonAccountId);
        getTextView(R.id.txvPerson).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The person list is static and shared, so after the first online fetch later
                // clicks open the dialog at once; otherwise the Runnable opens it when the fetch
                // completes.
                if(VehicleOrderFilter.PersonList!=null){
                    showSelectPersonDialog();
                }else{
                    VehicleOrderFilter.getPersonListOnline(VehicleOrderFilterActivity.this.mContext, mFilterData, new Runnable() {
                        @Override
                        public void run() {
                            showSelectPersonDialog();
                        }
                    });
                }
            }
        });
        // Reset changes only the on-screen controls; nothing reaches the caller until Save
        // succeeds.
        findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAll();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VehicleOrderFilterActivity.this.save();
            }
        });
    }

    private void initView_OrderSource() {
        // Each source view starts unselected at level 6 and gets the same kind of listener: the
        // all button returns to the all state, and any other button toggles its own tag in the
        // list.
        for (Integer viewId : Arrays.asList(R.id.btnOrderSourceAll,
                R.id.btnOrderSource01, R.id.btnOrderSource02, R.id.btnOrderSource03, R.id.btnOrderSource04)) {
            final TextView view = this.findViewById(viewId);
            view.getBackground().setLevel(6);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.btnOrderSourceAll) {
                        resetOrderSource();
                    } else {
                        // Removing "" first ends the all state, so picking a specific source dims
                        // the all button on refresh. Deselecting the last specific source leaves
                        // the list empty with nothing highlighted, and save then yields "" just as
                        // the all state does.
                        mSelectedOrderSourceKeyList.remove("");
                        // The view's tag is the source key; refreshOrderSourceView converts tags
                        // the same way, so the two comparisons stay consistent.
                        String key = TextUtils.valueOfNoNull(v.getTag());
                        if (mSelectedOrderSourceKeyList.contains(key)) {
                            mSelectedOrderSourceKeyList.remove(key);
                        } else {
                            mSelectedOrderSourceKeyList.add(key);
                        }
                        refreshOrderSourceView();
                    }
                }
            });
            mOrderSourceViewList.add(view);
        }

        // Restores the saved selection: a blank key falls back to all, while a list such as
        // "01,03" becomes two entries whose matching views are highlighted.
        String OrderSourceKey = TextUtils.valueOfNoNull(mFilterData.OrderSourceKey);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(OrderSourceKey)) {
            resetOrderSource();
        } else {
            this.mSelectedOrderSourceKeyList.clear();
            // split keeps each piece exactly, so spaces around the commas would stop the pieces
            // from matching any view tag.
            this.mSelectedOrderSourceKeyList.addAll(Arrays.asList(OrderSourceKey.split(",")));
            this.refreshOrderSourceView();
        }
    }

    /**
     * Level 1 with the highlight colour marks a selected view, and level 6 with dark text an
     * unselected one; the status buttons use the same pair.
     */
    private void refreshOrderSourceView() {
        for (TextView view : mOrderSourceViewList) {
            String key = TextUtils.valueOfNoNull(view.getTag());
            if (mSelectedOrderSourceKeyList.contains(key)) {
                view.getBackground().setLevel(1);
                view.setTextColor(getResources().getColor(R.color.label_had_visited));
            } else {
                view.getBackground().setLevel(6);
                view.setTextColor(getResources().getColor(R.color.text_color_dark_black));
            }
        }

    }

    /**
     * One field per status button, filled in initView_OrderStatus; setOrderStatus and
     * resetOrderStatus dereference them, so they must be assigned before either runs.
     */
    private Button btn_all;
    private Button btn_daishenhe;
    private Button btn_daizhipai;
    private Button btn_yipeisong;
    private Button btn_daizhipaips;
    private Button btn_daipeisong;
    private Button btn_yizuofei;
    private Button btn_tuidanshenhe;

    private void initView_OrderStatus() {
        // Shared listener for all status buttons. Clicking a selected code removes it and dims its
        // button, and clicking an unselected code dims the all button and selects that code, so
        // several codes can be selected together. Deselecting never reselects all.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_all) {
                    resetOrderStatus();
                } else if (id == R.id.btn_daizhipai) {
                    // "01" pairs with btn_daizhipai here and in setOrderStatus. Each branch below
                    // repeats this pattern with its own code and button, so a new status needs a
                    // branch in both places and a line in resetOrderStatus.
                    if (mSelectedOrderStatusMaps.get("01") != null) {
                        mSelectedOrderStatusMaps.remove("01");
                        btn_daizhipai.getBackground().setLevel(6);
                        btn_daizhipai.setTextColor(getResources().getColor(R.color.text_color_dark_black));
                    } else {
                        // clearBtnAllStatus only changes how the all button looks; the "" key may
                        // stay in the map, which is skipped when saving.
                        clearBtnAllStatus();
                        setOrderStatus("01");
                    }
                } else if (id == R.id.btn_daizhipaips) {
                    if (mSelectedOrderStatusMaps.get("02") != null) {
                        mSelectedOrderStatusMaps.remove("02");
                        btn_daizhipaips.getBackground().setLevel(6);
                        btn_daizhipaips.setTextColor(getResources().getColor(R.color.text_color_dark_black));
                    } else {
                        clearBtnAllStatus();
                        setOrderStatus("02");
                    }
                } else if (id == R.id.btn_daipeisong) {
                    if (mSelectedOrderStatusMaps.get("03") != null) {
                        mSelectedOrderStatusMaps.remove("03");
                        btn_daipeisong.getBackground().setLevel(6);
                        btn_daipeisong.setTextColor(getResources().getColor(R.color.text_color_dark_black));
                    } else {
                        clearBtnAllStatus();
                        setOrderStatus("03");
                    }
                } else if (id == R.id.btn_yipeisong) {
                    if (mSelectedOrderStatusMaps.get("04") != null) {
                        mSelectedOrderStatusMaps.remove("04");
                        btn_yipeisong.getBackground().setLevel(6);
                        btn_yipeisong.setTextColor(getResources().getColor(R.color.text_color_dark_black));
                    } else {
                        clearBtnAllStatus();
                        setOrderStatus("04");
                    }
                } else if (id == R.id.btn_tuidanshenhe) {
                    if (mSelectedOrderStatusMaps.get("05") != null) {
                        mSelectedOrderStatusMaps.remove("05");
                        btn_tuidanshenhe.getBackground().setLevel(6);
                        btn_tuidanshenhe.setTextColor(getResources().getColor(R.color.text_color_dark_black));
                    } else {
                        clearBtnAllStatus();
                        setOrderStatus("05");
                    }
                } else if (id == R.id.btn_yizuofei) {
                    if (mSelectedOrderStatusMaps.get("06") != null) {
                        mSelectedOrderStatusMaps.remove("06");
                        btn_yizuofei.getBackground().setLevel(6);
                        btn_yizuofei.setTextColor(getResources().getColor(R.color.text_color_dark_black));
                    } else {
                        clearBtnAllStatus();
                        setOrderStatus("06");
                    }
                } else if (id == R.id.btn_daishenhe) {
                    if (mSelectedOrderStatusMaps.get("07") != null) {
                        mSelectedOrderStatusMaps.remove("07");
                        btn_daishenhe.getBackground().setLevel(6);
                        btn_daishenhe.setTextColor(getResources().getColor(R.color.text_color_dark_black));
                    } else {
                        clearBtnAllStatus();
                        setOrderStatus("07");
                    }
                }
            }
        };
        // Every button starts at level 6, and the saved selection is applied afterwards, once all
        // eight fields are assigned.
        btn_all = findViewById(R.id.btn_all);
        btn_all.setOnClickListener(l);
        btn_all.getBackground().setLevel(6);
        btn_daishenhe = findViewById(R.id.btn_daishenhe);
        btn_daishenhe.setOnClickListener(l);
        btn_daishenhe.getBackground().setLevel(6);
        btn_daizhipai = findViewById(R.id.btn_daizhipai);
        btn_daizhipai.setOnClickListener(l);
        btn_daizhipai.getBackground().setLevel(6);
        btn_yipeisong = findViewById(R.id.btn_yipeisong);
        btn_yipeisong.setOnClickListener(l);
        btn_yipeisong.getBackground().setLevel(6);

        btn_daizhipaips = findViewById(R.id.btn_daizhipaips);
        btn_daizhipaips.setOnClickListener(l);
        btn_daizhipaips.getBackground().setLevel(6);
        btn_daipeisong = findViewById(R.id.btn_daipeisong);
        btn_daipeisong.setOnClickListener(l);
        btn_daipeisong.getBackground().setLevel(6);

        btn_yizuofei = findViewById(R.id.btn_yizuofei);
        btn_yizuofei.setOnClickListener(l);
        btn_yizuofei.getBackground().setLevel(6);
        btn_tuidanshenhe = findViewById(R.id.btn_tuidanshenhe);
        btn_tuidanshenhe.setOnClickListener(l);
        btn_tuidanshenhe.getBackground().setLevel(6);
        // Restores saved codes: "03,05" selects two buttons, a single code selects one, and ""
        // reaches the all case of setOrderStatus. A code with no case is ignored and leaves
        // nothing highlighted.
        String orderStatusKey = TextUtils.valueOfNoNull(mFilterData.OrderStatusKey);
        if (orderStatusKey.contains(",")) {
            String[] split = orderStatusKey.split(",");
            for (String s : split) {
                setOrderStatus(s);
            }
        } else {
            setOrderStatus(orderStatusKey);
        }
    }

    /**
     * Marks one code as selected in the map and highlights its button. It neither dims other
     * buttons nor removes other keys, so repeated calls build up a multi-selection.
     */
    private void setOrderStatus(String key) {
        switch (key) {
            case "":
                mSelectedOrderStatusMaps.put("", "全部状态");
                btn_all.getBackground().setLevel(1);
                btn_all.setTextColor(getResources().getColor(R.color.label_had_visited));
                break;
            case "01":
                mSelectedOrderStatusMaps.put("01", "待指派");
                btn_daizhipai.getBackground().setLevel(1);
                btn_daizhipai.setTextColor(getResources().getColor(R.color.label_had_visited));
                break;
            case "02":
                mSelectedOrderStatusMaps.put("02", "待指派配送");
                btn_daizhipaips.getBackground().setLevel(1);
                btn_daizhipaips.setTextColor(getResources().getColor(R.color.label_had_visited));
                break;
            case "03":
                mSelectedOrderStatusMaps.put("03", "待配送");
                btn_daipeisong.getBackground().setLevel(1);
                btn_daipeisong.setTextColor(getResources().getColor(R.color.label_had_visited));
                break;
            case "04":
                mSelectedOrderStatusMaps.put("04", "已配送");
                btn_yipeisong.getBackground().setLevel(1);
                btn_yipeisong.setTextColor(getResources().getColor(R.color.label_had_visited));
                break;
            case "05":
                mSelectedOrderStatusMaps.put("05", "退单待审核");
                btn_tuidanshenhe.getBackground().setLevel(1);
                btn_tuidanshenhe.setTextColor(getResources().getColor(R.color.label_had_visited));
                break;
            case "06":
                mSelectedOrderStatusMaps.put("06", "已作废");
                btn_yizuofei.getBackground().setLevel(1);
                btn_yizuofei.setTextColor(getResources().getColor(R.color.label_had_visited));
                break;
            case "07":
                mSelectedOrderStatusMaps.put("07", "待确认");
                btn_daishenhe.getBackground().setLevel(1);
                btn_daishenhe.setTextColor(getResources().getColor(R.color.label_had_visited));
                break;
        }
    }

    /**
     * Changes only the look; the map is left as it is.
     */
    private void clearBtnAllStatus() {
        btn_all.getBackground().setLevel(6);
        btn_all.setTextColor(getResources().getColor(R.color.text_color_dark_black));
    }

    /**
     * Quick-range radio group: checking a button fills both date fields. Clearing it reports
     * checkedId -1, which matches no branch and leaves the dates unchanged.
     */
    private RadioGroup rgDate;

    private void initView_StartAndEndDate() {
        this.rgDate = this.getView(R.id.rgDate);
        // Registered before the restore at the end of this method, so rgDate.check() there fills
        // the dates for a saved quick range.
        rgDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.btn_quick_select_date1) {
                    isCustomDateRange = false;
                    quickSelectDateRange = R.id.btn_quick_select_date1;
                    // Three days back from today; the other two branches use seven and thirty.
                    selectDateTime(-3);
                } else if (checkedId == R.id.btn_quick_select_date2) {
                    isCustomDateRange = false;
                    quickSelectDateRange = R.id.btn_quick_select_date2;
                    selectDateTime(-7);
                } else if (checkedId == R.id.btn_quick_select_date3) {
                    isCustomDateRange = false;
                    quickSelectDateRange = R.id.btn_quick_select_date3;
                    selectDateTime(-30);
                }
            }
        });

        // Initial text comes from separate intent extras and is overwritten below, either by the
        // quick range the check triggers or by the filter's saved custom dates.
        getTextView(R.id.btn_start_time).setText(TextUtils.valueOfNoNull(getIntent().getStringExtra("StartDateTime")));
        getTextView(R.id.btn_start_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DateTimePickerDialog dialog = new DateTimePickerDialog(VehicleOrderFilterActivity.this.mContext, "yyyy-MM-dd"
                        , new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        // Clearing the radio group shows that the range is now manual.
                        // verifyDateIsValid is called here only for its warning toasts, and its
                        // result is ignored.
                        rgDate.clearCheck();
                        isCustomDateRange = true;
                        getTextView(R.id.btn_start_time).setText(newValue);
                        verifyDateIsValid();
                    }

                    @Override
                    public void onValueNoChanged(String value) {
                    }
                });
                // Opens the picker on the date currently shown.
                dialog.setCurrentValue(getTextView(R.id.btn_start_time).getText().toString());
                dialog.setPickerType(DateTimePicker.PickerType.Date);
                dialog.show();
                dialog.setCancelBackground(R.drawable.btn_stroke_red, getResources().getColor(R.color.text_color_light_red));
                dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, getResources().getColor(R.color.text_color_white));
            }
        });

        getTextView(R.id.btn_end_time).setText(TextUtils.valueOfNoNull(getIntent().getStringExtra("EndDateTime")));
        getTextView(R.id.btn_end_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DateTimePickerDialog dialog = new DateTimePickerDialog(VehicleOrderFilterActivity.this.mContext, "yyyy-MM-dd"
                        , new OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String oldValue, String newValue) {
                        rgDate.clearCheck();
                        isCustomDateRange = true;
                        getTextView(R.id.btn_end_time).setText(newValue);
                        verifyDateIsValid();
                    }

                    @Override
                    public void onValueNoChanged(String value) {
                    }
                });
                dialog.setCurrentValue(getTextView(R.id.btn_end_time).getText().toString());
                dialog.setPickerType(DateTimePicker.PickerType.Date);
                dialog.show();
                dialog.setCancelBackground(R.drawable.btn_stroke_red, getResources().getColor(R.color.text_color_light_red));
                dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, getResources().getColor(R.color.text_color_white));
            }
        });

        // A saved quick range is replayed through the listener, which recomputes the dates from
        // today instead of reusing the stored strings; a custom range restores the stored strings
        // as they are. If the stored id matches none of the three buttons, no listener branch runs
        // and the dates stay as the extras set them.
        if (!mFilterData.isCustomDateRange) {
            rgDate.check(mFilterData.quickSelectDateRange);
        } else {
            getTextView(R.id.btn_start_time).setText(mFilterData.StartDateTime);
            getTextView(R.id.btn_end_time).setText(mFilterData.EndDateTime);
        }
    }
    /**
     * End is formatted before calendar.add() moves the same Calendar back, so end is today and
     * start is diffDays days earlier; with -7, start is seven days before today. Both use
     * yyyy-MM-dd, the format verifyDateIsValid parses.
     */
    private void selectDateTime(int diffDays) {
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        getTextView(R.id.btn_end_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar));
        calendar.add(Calendar.DAY_OF_YEAR, diffDays);
        getTextView(R.id.btn_start_time).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar));
    }

    private void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves through onBackPressed without setResult, so the caller gets
                // RESULT_CANCELED and the edits are dropped.
                VehicleOrderFilterActivity.this.onBackPressed();
            }
        });
        ((TextView)findViewById(R.id.txvTitle)).setText(R.string.label_text_Filter);
    }

    /**
     * Resets every control on screen; mFilterData is changed only by save().
     */
    private void resetAll() {
        resetStartAndEndDate();
        resetOrderSource();
        resetOrderStatus();
        getEditText(R.id.edtCustomerName).setText("");
        getTextView(R.id.txvPerson).setText("");
        getTextView(R.id.txvPerson).setTag(null);
    }

    private void resetOrderSource() {
        this.mSelectedOrderSourceKeyList.clear();
        // "" is the all-sources marker; getSelectedOrderSource skips it, so this state saves as
        // "".
        this.mSelectedOrderSourceKeyList.add("");
        this.refreshOrderSourceView();

    }

    private void resetOrderStatus() {
        mSelectedOrderStatusMaps.clear();
        // Rebuilds the map with only the all marker, then dims every specific button, returning to
        // the single all selection.
        mSelectedOrderStatusMaps.put("", "全部状态");
        btn_all.getBackground().setLevel(1);
        btn_all.setTextColor(getResources().getColor(R.color.label_had_visited));

        btn_daishenhe.getBackground().setLevel(6);
        btn_daishenhe.setTextColor(getResources().getColor(R.color.text_color_dark_black));
        btn_daizhipai.getBackground().setLevel(6);
        btn_daizhipai.setTextColor(getResources().getColor(R.color.text_color_dark_black));

        btn_yipeisong.getBackground().setLevel(6);
        btn_yipeisong.setTextColor(getResources().getColor(R.color.text_color_dark_black));

        btn_daizhipaips.getBackground().setLevel(6);
        btn_daizhipaips.setTextColor(getResources().getColor(R.color.text_color_dark_black));

        btn_daipeisong.getBackground().setLevel(6);
        btn_daipeisong.setTextColor(getResources().getColor(R.color.text_color_dark_black));
        btn_yizuofei.getBackground().setLevel(6);
        btn_yizuofei.setTextColor(getResources().getColor(R.color.text_color_dark_black));
        btn_tuidanshenhe.getBackground().setLevel(6);
        btn_tuidanshenhe.setTextColor(getResources().getColor(R.color.text_color_dark_black));
    }

    private void resetStartAndEndDate() {
        // clearCheck runs first because RadioGroup.check() does nothing when the id is already
        // checked; without it, resetting while the default range is checked would leave the
        // just-blanked date fields empty.
        rgDate.clearCheck();
        getTextView(R.id.btn_start_time).setText("");
        getTextView(R.id.btn_end_time).setText("");
        // Through the listener this also sets isCustomDateRange to false and records the range,
        // provided DEFAULT_DATE_RANGE is one of the three button ids.
        rgDate.check(VehicleOrderFilter.DEFAULT_DATE_RANGE);
    }

    /**
     * Joins the non-blank status keys with commas and drops the trailing comma. Keys "", "01" and
     * "04" give "01,04" or "04,01", since HashMap iteration order, not click order, decides the
     * sequence. Only blank keys give "".
     */
    private String getSelectedOrderStatus() {
        if (mSelectedOrderStatusMaps.isEmpty()) {
            return "";
        }

        StringBuilder sbOrderStatus = new StringBuilder();
        for (String key : mSelectedOrderStatusMaps.keySet()) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(key)) {
                continue;
            }
            sbOrderStatus.append(key);
            sbOrderStatus.append(",");
        }
        if (sbOrderStatus.length() > 0) {
            return sbOrderStatus.substring(0, sbOrderStatus.length() - 1);
        } else {
            return sbOrderStatus.toString();
        }
    }

    /**
     * Same joining over the list, which keeps click order: ["02", "01"] gives "02,01", and the all
     * state [""] gives "".
     */
    private String getSelectedOrderSource() {
        if (this.mSelectedOrderSourceKeyList.isEmpty()) {
            return "";
        }

        StringBuilder sbOrderSource = new StringBuilder();
        for (String key : this.mSelectedOrderSourceKeyList) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(key)) {
                continue;
            }
            sbOrderSource.append(key);
            sbOrderSource.append(",");
        }

        if (sbOrderSource.length() > 0) {
            return sbOrderSource.substring(0, sbOrderSource.length() - 1);
        } else {
            return sbOrderSource.toString();
        }
    }

    /**
     * Both fields must be non-blank and parse as yyyy-MM-dd. A blank or unparsable date fails
     * without a message, while end before start or end after the inner clock's current time fails
     * with a toast. Equal start and end pass. Any exception is logged and counted as invalid.
     */
    private boolean verifyDateIsValid() {
        String startDateStr = TextUtils.valueOfNoNull(VehicleOrderFilterActivity.this.getTextView(R.id.btn_start_time).getText());
        String endDateStr = TextUtils.valueOfNoNull(VehicleOrderFilterActivity.this.getTextView(R.id.btn_end_time).getText());
        if (TextUtils.isEmptyOrOnlyWhiteSpace(startDateStr) || TextUtils.isEmptyOrOnlyWhiteSpace(endDateStr)) {
            return false;
        } else {
            try {
                Calendar startCal = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", startDateStr);
                if (startCal == null) {
                    return false;
                }
                Calendar endCal = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", endDateStr);
                if (endCal == null) {
                    return false;
                }
                if (endCal.before(startCal)) {
                    ToastEx.makeTextAndShowLong(R.string.label_endTimeBeforeStartTime);
                    return false;
                } else if (endCal.after(VSfaInnerClock.getCurrentCalendar())) {
                    ToastEx.makeTextAndShowLong(R.string.label_endTimeAfterToday);
                    return false;
                } else {
                    return true;
                }
            } catch (Exception ex) {
                LogEx.e(this.getClass().getName(), ex);
                return false;
            }
        }
    }

    private void save() {
        // On failure the screen stays open and nothing is returned, so a blank date blocks saving.
        if (!verifyDateIsValid()) {
            return;
        }
        //0 保存数据
        mFilterData.isCustomDateRange = isCustomDateRange;
        mFilterData.quickSelectDateRange = quickSelectDateRange;
        mFilterData.StartDateTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_start_time).getText());
        mFilterData.EndDateTime = TextUtils.valueOfNoNull(getTextView(R.id.btn_end_time).getText());
        mFilterData.OrderStatusKey = getSelectedOrderStatus();
        mFilterData.OrderSourceKey = getSelectedOrderSource();
        // Read through getTextView although the view is the EditText; an EditText is a TextView,
        // so getText works.
        mFilterData.CustomerName = TextUtils.valueOfNoNull(getTextView(R.id.edtCustomerName).getText());
        mFilterData.PersonAccountName = TextUtils.valueOfNoNull(getTextView(R.id.txvPerson).getText());
        // The id comes from the tag set by the person dialog, or from the launch value if the user
        // never changed it.
        mFilterData.PersonAccountId = TextUtils.valueOfNoNull(getTextView(R.id.txvPerson).getTag());

        //1 传递到嵌套再上一层Activity
        Intent intent = new Intent();
        // Returned under the same key it arrived with, so the caller can parse it back as the same
        // class.
        intent.putExtra("EXTRA_KEY_STR_OBJ_JSON", JsonUtils.toJson(mFilterData));
        setResult(RESULT_OK, intent);
        finish();
    }
    /**
     * Opens a single-choice list over the shared person list and preselects the entry whose TID
     * equals the current tag. Items are compared by TID rather than identity because the
     * preselected item is a freshly built InnerAccount. A null selection clears both name and id.
     * A missing or empty list shows a toast instead.
     */
    private void showSelectPersonDialog() {
        if (VehicleOrderFilter.PersonList != null && !VehicleOrderFilter.PersonList.isEmpty()) {
            MessageUtils.showSingleChoiceListDialog(mContext, TextUtils.getString(R.string.info_choose), VehicleOrderFilter.PersonList, new VehicleOrderFilter.InnerAccount(TextUtils.valueOfNoNull(getTextView(R.id.txvPerson).getTag()))
                    , new MessageUtils.OnItemDisplayListener<VehicleOrderFilter.InnerAccount>() {
                        @Override
                        public CharSequence onItemDisplay(@NonNull VehicleOrderFilter.InnerAccount item) {
                            return item.PersonName;
                        }
                    }, new MessageUtils.OnItemEqualsListener<VehicleOrderFilter.InnerAccount>() {
                        @Override
                        public boolean equals(@NonNull VehicleOrderFilter.InnerAccount a, @NonNull VehicleOrderFilter.InnerAccount b) {
                            return TextUtils.valueOfNoNull(a.TID).equals(TextUtils.valueOfNoNull(b.TID));
                        }
                    }, new MessageUtils.OnSingleItemsSelectedListener<VehicleOrderFilter.InnerAccount>() {
                        @Override
                        public void OnSingleItemsSelected(@Nullable VehicleOrderFilter.InnerAccount item) {
                            if (item == null) {
                                VehicleOrderFilterActivity.this.getTextView(R.id.txvPerson).setText(null);
                                getTextView(R.id.txvPerson).setTag(null);
                            } else {
                                VehicleOrderFilterActivity.this.getTextView(R.id.txvPerson).setText(item.PersonName);
                                getTextView(R.id.txvPerson).setTag(item.TID);
                            }
                        }
                    });
        } else {
            ToastEx.showLong(TextUtils.getString(R.string.p1138));
        }
    }
}
