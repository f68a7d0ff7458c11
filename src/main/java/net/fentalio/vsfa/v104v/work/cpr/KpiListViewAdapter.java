/*
 * Binds each KPI item in a list to one shared row layout, showing and wiring only the widgets its
 * control type calls for: text or number fields, radio or check choices, choice dialogs or
 * dropdowns, date and time pickers, web pages, quick-input circle grids, or a photo grid. User
 * input goes back into the item entity through text watchers, checked-change listeners, dialog
 * callbacks and grid taps. Each item's DataSetObserver then stores the entity in a score map keyed
 * by parent group id plus item id, and reports its self score to the hosting WorkManagerActivity.
 * Photo requests are not handled here but posted as messages to the handler given at construction.
 * Quick-input taps are gated by checkNodeCondition, which reads parent scores from that map.
 */
package net.fentalio.vsfa.v104v.work.cpr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.KpiTextWatcher;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CircleNumberItem;
import net.fentalio.vsfa.v104v.work.WorkManagerActivity;
import net.fentalio.vsfa.v104v.work.cpr.entity.KpiItemEntity;

/**
 * The adapter is its own click, checked-change and grid item-click listener, so each shared
 * handler tells its sources apart by view id, widget class or the entity stored in the view tag.
 */
public class KpiListViewAdapter
        extends BaseAdapterEx2<KpiItemEntity>
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
    /**
     * These three codes are the only messages posted to mHandler: the first carries the
     * KpiItemEntity taken from the camera button's tag, the second carries the tapped grid cell
     * view, and the third carries no object.
     */
    public static final int MSG_WHAT_TAKE_PHOTO_FROM_RIGHT_TOP_BUTTON = 779;
    public static final int MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW = 780;
    public static final int MSG_WHAT_DELETE_INDEX_PHOTO = 781;
    /**
     * The order matters, because creteDialogMenu switches on the tapped index: 0 opens the
     * full-size viewer and 1 deletes.
     */
    private static final String[] builderContextItems = { "查看", "删除"};
    /**
     * Created lazily by getDialogBuilder and reused for every photo menu; each creteDialogMenu
     * call sets new items and a new listener before showing it.
     */
    private AlertDialog.Builder dialogBuilder;

    private ViewGroup.LayoutParams mLayoutParams;
    /**
     * A one-character red asterisk, built on first use and shared by every row whose item is
     * required.
     */
    private SpannableString mRequiredSpanString;
    /**
     * Prefix for keys in mCprInputScoreValueMap and for reportScore calls. It is read when an
     * observer fires or a condition is checked, not when a row is bound, so a later change affects
     * all later lookups.
     */
    private String parentGroupId;
    private final Handler mHandler;
    /**
     * Holds the latest entity of each item that has signalled a change, keyed by parentGroupId
     * followed by item id; checkNodeCondition looks here before falling back to this adapter's own
     * items.
     */
    private Map<String,KpiItemEntity> mCprInputScoreValueMap =new HashMap<>();

    /**
     * The row layout work_kpi_item must contain every widget that getView looks up, because a
     * recycled row may be rebound to any control type.
     */
    public KpiListViewAdapter(Context context, List<KpiItemEntity> dataSource, Handler handler) {
        super(context, R.layout.work_kpi_item, dataSource);
        mHandler = handler;
    }

    /**
     * Chooses between the dropdown-adapter branch and the dialog branch for control types 5 and
     * 11. It starts false, which selects the dialog branch.
     */
    private boolean isEnableDropdownMode = false;

    /**
     * Builds a page URL for the current customer: ServerConfig receives the url and the host
     * activity's customer id, and the visit type key is appended as an MS22_ID parameter. The
     * context must be a WorkManagerActivity.
     */
    public static String getWebServiceUrl(final Context context, String url) {
        try {
            return ServerConfig.getWebServiceUrl(url
                    , ((WorkManagerActivity) context).getCustomerEntity().getCustomerID()) + "&MS22_ID=" + ((WorkManagerActivity) context).getVisitTypeEntity().getVisitTypeKey();
        } catch (Exception ex) {
            // Any failure, including a failed cast of the context, is logged together with the
            // input url, and null goes back to the caller.
            LogEx.i("kpi.getWebServiceUrl", url, ex);
            return null;
        }
    }

    /**
     * Rebinds a possibly recycled row. It resets shared widget state, attaches the item's change
     * observer, draws the title, sets up the photo area, then configures the input for the control
     * type. Each visibility local starts as GONE and only the chosen case sets one or two of them
     * to VISIBLE, so widgets left over from an earlier item are hidden by the final block.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent, final KpiItemEntity item) {
        // Clearing focus first keeps a focused field from carrying its cursor and keyboard into
        // the next item's content.
        if (view != null && view.hasFocus()) {
            view.clearFocus();
        }
        // Removes a row click that case 13 may have set on an earlier binding; only that case sets
        // one again.
        view.setOnClickListener(null);
        // 保存实例到Map集合
        item.setDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mCprInputScoreValueMap.put(parentGroupId+item.getItemID(),item);
                ((WorkManagerActivity) mContext).reportScore(parentGroupId+item.getItemID(),item.getItemSelfScore());
            }
            // Invalidation is handled exactly like a change, so either signal stores and reports
            // the item.
            @Override public void onInvalidated(){onChanged();}
        });

        final TextView txvTitle = ((TextView) view.findViewById(R.id.txvTitle));
        // Case 13 puts a right arrow on the title, so any drawables are cleared here, and setText
        // replaces an asterisk appended on an earlier binding.
        txvTitle.setCompoundDrawables(null, null, null, null);
        txvTitle.setText(item.getItemName());
        if (item.isRequired()) {
            if (mRequiredSpanString == null) {
                mRequiredSpanString = new SpannableString("*");
                mRequiredSpanString.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            txvTitle.append(mRequiredSpanString);
        }
        final ImageButton btnTakePhoto = (ImageButton) view.findViewById(R.id.btnTakePhoto);
        final TextView txvPhotoCount = (TextView) view.findViewById(R.id.txvPhotoCount);
        final GridView gridView = (GridView) view.findViewById(R.id.cpr_item_photo_grid_view);
        final LinearLayout quickInputLayout = (LinearLayout)view.findViewById(R.id.cpr_item_quick_input_layout);
        final Button quickInputCleanButton = (Button)view.findViewById(R.id.btnClean);
        final GridView quickInputGridView = (GridView)view.findViewById(R.id.cpr_item_quick_input_grid_view);

        // The button carries its item so onClick can forward it to the handler without looking it
        // up.
        btnTakePhoto.setTag(item);
        // A capturing item of type 4 gets an inline photo grid; any other capturing type gets a
        // camera button with a count badge; an item that does not capture hides all three widgets.
        if (item.isCapture()) {
            if(item.getControlType() == 4) {
                //photo
                final List<PhotoPanelEntity> photos = item.getHadTakedPhotos();
                // Changes the list taken from the item in place, adding an empty entry that the
                // grid draws as an add-image cell.
                changeAdapterData(photos);

                // The grid's tag holds the photo adapter from an earlier bind. If one is there, it
                // is detached, so getAdapter returns null below and a new adapter is built over
                // this item's photos. Every bind therefore ends up with a fresh adapter, and the
                // tag is updated to it.
                GridViewPhotosAdapter photoAdapter = (GridViewPhotosAdapter) gridView.getTag();
                if (photoAdapter != null) {
                    gridView.setAdapter(null);
                }
                photoAdapter = ((GridViewPhotosAdapter) gridView.getAdapter());

                if (photoAdapter == null) {
                    photoAdapter = new GridViewPhotosAdapter(mContext, item, photos);
                    gridView.setTag(photoAdapter);
                }
                gridView.setAdapter(photoAdapter);
                // Cell taps reach this adapter's onItemClick, which finds the KPI item through the
                // tag that GridViewPhotosAdapter sets on each cell.
                gridView.setOnItemClickListener(this);
                gridView.setVisibility(View.VISIBLE);
                btnTakePhoto.setVisibility(View.GONE);
                txvPhotoCount.setVisibility(View.GONE);
            }else {
                gridView.setVisibility(View.GONE);
                btnTakePhoto.setVisibility(View.VISIBLE);
                btnTakePhoto.setOnClickListener(new OnNoRepeatClickListener(this));
                btnTakePhoto.setImageResource(R.drawable.ic_take_photo);
                // The badge shows how many photos have been taken and is hidden at zero.
                if (item.getHadTakedPhotos().size() > 0) {
                    txvPhotoCount.setText(String.valueOf(item.getHadTakedPhotos().size()));
                    txvPhotoCount.setVisibility(View.VISIBLE);
                } else {
                    txvPhotoCount.setVisibility(View.GONE);
                }
            }
        } else {
            gridView.setVisibility(View.GONE);
            btnTakePhoto.setVisibility(View.GONE);
            txvPhotoCount.setVisibility(View.GONE);
        }

        EditTextEx editText = (EditTextEx) view.findViewById(R.id.editText1);
        // Clearing the length limit first matters because cases set different limits (200, 9 or
        // 12), and a limit left over from an earlier item would cut this one's text.
        editText.setMaxLength(null);
        editText.setCompoundDrawables(null, null, null, null);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup1);
        WebView webView = (WebView) view.findViewById(R.id.webView);
        // Removes choice buttons added for an earlier item, so only this item's choices end up in
        // the group.
        radioGroup.removeAllViews();
        MultiAutoCompleteTextView multiAutoCompleteTextView = (MultiAutoCompleteTextView) view.findViewById(R.id.multiAutoCompleteTextView1);
        int visibilityEditText = View.GONE;
        int visibilityRadioGroup = View.GONE;
        int visibilityWebView = View.GONE;
        int visibilityQuickInputLayout = View.GONE;
        int visibilityMultiAutoCompleteTextView = View.GONE;
        switch (item.getControlType()) {
            // The log text says the control type string could not be turned into an int; every
            // input widget stays hidden.
            case -1:
                LogEx.e("GetKpiItemView","ControlTypeString无法转换为Int类型",item.getControlTypeString());
                break;
            // Free text, at most 200 characters, focusable and typed directly; initEditText loads
            // the stored value and attaches the item's watcher.
            case 1:
                visibilityEditText = View.VISIBLE;
                editText.setMaxLength(200);
                initEditText(editText, InputType.TYPE_CLASS_TEXT, R.string.info_kpi_input_type_hint_text, item, true, null);
                break;
            case 2:
                visibilityRadioGroup = View.VISIBLE;
                // Clears any selection left from the previous item before this item's buttons are
                // added.
                radioGroup.clearCheck();
                // On the first bind, one RadioButton is created per choice and cached on the item.
                // Later binds reuse the cached buttons, and build a copy when a cached button is
                // still attached to another row's group.
                if(item.getChoiceItemViews() == null || item.getChoiceItemViews().size() == 0){
                    for (String choice : item.getChoiceArray()){
                        RadioButton radioButton = (RadioButton) mInflater.inflate(R.layout.work_kpi_item_radio, parent, false);
                        radioButton.setLayoutParams(getLayoutParams());
                        radioButton.setText(choice);
                        // The id is the hashCode of the choice text, so radioGroup.check below can
                        // select a stored value by hashing its text.
                        radioButton.setId(radioButton.getText().toString().hashCode());
                        radioButton.setTag(item);
                        // The checked state is restored before the listener is attached, so
                        // restoring it does not call onCheckedChanged and write the value back.
                        radioButton.setChecked(item.getHadInputOrChoiceValues().contains(radioButton.getText().toString()));
                        radioButton.setOnCheckedChangeListener(this);
                        item.addChoiceItemView(radioButton);
                        radioGroup.addView(radioButton);
                    }
                }else {
                    for (View choiceView : item.getChoiceItemViews()){
                        RadioButton radioButton = ((RadioButton) choiceView);
                        radioButton.setTag(item);
                        // The listener is detached while the state is restored, for the same
                        // reason as on creation.
                        radioButton.setOnCheckedChangeListener(null);
                        radioButton.setChecked(item.getHadInputOrChoiceValues().contains(radioButton.getText().toString()));
                        radioButton.setOnCheckedChangeListener(this);
                        // An Android view can have only one parent, and adding one that is still
                        // attached throws; a cached button still in an old row's group is
                        // therefore copied instead of moved.
                        if(choiceView.getParent() == null) {
                            radioGroup.addView(choiceView);
                        } else{
                            // The copy is not cached on the item, so the next bind again finds the
                            // cached button and repeats this check.
                            RadioButton radioButtonNew = (RadioButton) mInflater.inflate(R.layout.work_kpi_item_radio, parent, false);
                            radioButtonNew.setLayoutParams(getLayoutParams());
                            radioButtonNew.setText(radioButton.getText());
                            radioButtonNew.setId(radioButtonNew.getText().toString().hashCode());
                            radioButtonNew.setTag(item);
                            radioButtonNew.setChecked(item.getHadInputOrChoiceValues().contains(radioButtonNew.getText().toString()));
                            radioButtonNew.setOnCheckedChangeListener(this);
                            radioGroup.addView(radioButtonNew);
                        }
                    }
                }
                //为了能加载出原来的数据---否则重新进来时，原来的选项不会被选中。
                if(item.getHadInputOrChoiceValues().size() > 0){
                    // Selects by the hashCode id assigned above, using only the first stored
                    // value.
                    radioGroup.check(item.getHadInputOrChoiceValues().get(0).hashCode());
                }
                break;
            // Multiple choice uses CheckBoxes in the same RadioGroup container. RadioGroup
            // enforces a single selection only among RadioButton children, so each box toggles on
            // its own.
            case 3:
                visibilityRadioGroup = View.VISIBLE;
                if(item.getChoiceItemViews() == null || item.getChoiceItemViews().size() == 0) {
                    for (String choice : item.getChoiceArray()) {
                        CheckBox checkBox = (CheckBox) mInflater.inflate(R.layout.work_kpi_item_checkbox, parent, false);
                        checkBox.setLayoutParams(getLayoutParams());
                        checkBox.setText(choice);
                        checkBox.setTag(item);
                        checkBox.setChecked(item.getHadInputOrChoiceValues().contains(checkBox.getText().toString()));
                        checkBox.setOnCheckedChangeListener(this);
                        item.addChoiceItemView(checkBox);
                        radioGroup.addView(checkBox);
                    }
                }else{
                    for (View choiceView : item.getChoiceItemViews()){
                        CheckBox checkBox = ((CheckBox) choiceView);
                        checkBox.setTag(item);
                        // The listener is detached while the state is restored, so restoring does
                        // not toggle the stored value.
                        checkBox.setOnCheckedChangeListener(null);
                        checkBox.setChecked(item.getHadInputOrChoiceValues().contains(checkBox.getText().toString()));
                        checkBox.setOnCheckedChangeListener(this);
                        if(choiceView.getParent() == null) {
                            radioGroup.addView(choiceView);
                        } else {
                            CheckBox checkBoxNew = (CheckBox) mInflater.inflate(R.layout.work_kpi_item_checkbox, parent, false);
                            checkBoxNew.setLayoutParams(getLayoutParams());
                            checkBoxNew.setText(checkBox.getText());
                            checkBoxNew.setTag(item);
                            checkBoxNew.setChecked(item.getHadInputOrChoiceValues().contains(checkBoxNew.getText().toString()));
                            checkBoxNew.setOnCheckedChangeListener(this);
                            radioGroup.addView(checkBoxNew);
                        }
                    }
                }
                break;
            case 4:
                // 照片网格已在上方处理
                break;
            // Single choice in one text view: dropdown mode binds a KpiDropdownAdapter to it, and
            // dialog mode shows the first stored value and opens a single-choice list on tap.
            case 5:
                visibilityMultiAutoCompleteTextView = View.VISIBLE;
                multiAutoCompleteTextView.setHint(R.string.info_kpi_input_type_hint_single_choice);
                if(isEnableDropdownMode){
                    multiAutoCompleteTextView.setBackgroundResource(R.drawable.spinner_dropdown_selector);
                    multiAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    // The dropdown adapter is created once per view and later retargeted to
                    // whichever item the row now shows; the false argument marks single choice.
                    if (null == multiAutoCompleteTextView.getAdapter()) {
                        KpiDropdownAdapter adapter = new KpiDropdownAdapter(mContext);
                        adapter.setCurrentViewAndEntity(multiAutoCompleteTextView, item, false);
                        multiAutoCompleteTextView.setAdapter(adapter);
                        // Clicks reach this adapter's onClick, which opens the dropdown list.
                        multiAutoCompleteTextView.setOnClickListener(new OnNoRepeatClickListener(this));
                        multiAutoCompleteTextView.setOnItemClickListener(adapter);
                        multiAutoCompleteTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                    } else {
                        ((KpiDropdownAdapter) multiAutoCompleteTextView.getAdapter()).setCurrentViewAndEntity(multiAutoCompleteTextView, item, false);
                    }
                } else {
                    multiAutoCompleteTextView.setBackgroundResource(0);
                    multiAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
                    multiAutoCompleteTextView.setText(item.getHadInputOrChoiceValues().size() > 0 ? item.getHadInputOrChoiceValues().get(0) : null);
                    multiAutoCompleteTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The current value is read at click time, so the dialog preselects
                            // what is stored now rather than what was stored at bind time.
                            final String oldValue = item.getHadInputOrChoiceValues().size() > 0 ? item.getHadInputOrChoiceValues().get(0) : null;
                            MessageUtils.showSingleChoiceListDialog(mContext, item.getItemName(), item.getChoiceArray(), oldValue,
                                    new MessageUtils.OnItemEqualsListener<String>() {
                                        @Override
                                        public boolean equals(@NonNull String value, @NonNull String value2) {
                                            return value.equals(value2);
                                        }
                                    }, new MessageUtils.OnSingleItemsSelectedListener<String>() {
                                        @Override
                                        public void OnSingleItemsSelected(@Nullable String newValue) {
                                            // A blank or null pick clears the item and the field.
                                            if (TextUtils.isEmptyOrOnlyWhiteSpace(newValue)) {
                                                item.setHadInputOrChoiceValues(null);
                                                multiAutoCompleteTextView.setText(null);
                                            } else {
                                                // The value is wrapped in an ArrayList because
                                                // Collections.singletonList is immutable; the item
                                                // gets a list that can be modified.
                                                List<String> valueList = new ArrayList<>(Collections.singletonList(newValue));
                                                item.setHadInputOrChoiceValues(valueList);
                                                multiAutoCompleteTextView.setText(newValue);
                                            }
                                        }
                                    }
                            );
                        }
                    });
                }
                break;
            // Whole numbers limited to 9 characters; the largest value, 999999999, still fits in
            // an int (maximum 2147483647).
            case 6:
                visibilityEditText = View.VISIBLE;
                editText.setMaxLength(9);
                initEditText(editText, InputType.TYPE_CLASS_NUMBER, R.string.info_kpi_input_type_hint_number, item, true, null);
                break;
            // Decimals limited to 12 characters, with the number of decimal places taken from
            // CM01_LesseeCM.getCprDoubleDigit().
            case 7:
                visibilityEditText = View.VISIBLE;
                editText.setMaxLength(12);
                editText.setDecimalPlaces(CM01_LesseeCM.getCprDoubleDigit());
                initEditText(editText,
                        InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER,
                        R.string.info_kpi_input_type_hint_decimal, item, true, null);
                break;
            // The date field is not focusable, so a tap opens a date picker instead of the
            // keyboard. The picker starts from the stored value in yyyy-MM-dd form, and the picked
            // string is written into the field, where its KpiTextWatcher sees the change.
            case 8:
                visibilityEditText = View.VISIBLE;
                initEditText(editText, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, R.string.info_kpi_input_type_hint_date, item, false,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {
                                    @Override
                                    public void onDateTimePicked(Calendar calendar, String calendarString) {
                                        ((EditText) v).setText(calendarString);
                                    }
                                })
                                        .setCalendarStringPattern("yyyy-MM-dd")
                                        .setCalendarStringValue(item.getHadInputOrFirstChoiceValuesOrNull())
                                        .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                                        .show();
                            }
                        });
                // The arrow set here is cleared again at the start of the next bind.
                editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
                break;
            case 9:
                visibilityEditText = View.VISIBLE;
                // Same flow as the date field, using an HH:mm time picker.
                initEditText(editText, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME, R.string.info_kpi_input_type_hint_time, item, false,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {
                                    @Override
                                    public void onDateTimePicked(Calendar calendar, String calendarString) {
                                        ((EditText) v).setText(calendarString);
                                    }
                                })
                                        .setCalendarStringPattern("HH:mm")
                                        .setCalendarStringValue(item.getHadInputOrFirstChoiceValuesOrNull())
                                        .setPickerType(DateTimePicker2.DateTimePickerType.Time)
                                        .show();
                            }
                        });
                editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
                break;
            case 10:
                visibilityEditText = View.VISIBLE;
                // Same flow again, with a combined picker in yyyy-MM-dd HH:mm form.
                initEditText(editText, InputType.TYPE_CLASS_DATETIME, R.string.info_kpi_input_type_hint_datetime, item, false,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {
                                    @Override
                                    public void onDateTimePicked(Calendar calendar, String calendarString) {
                                        ((EditText) v).setText(calendarString);
                                    }
                                })
                                        .setCalendarStringPattern("yyyy-MM-dd HH:mm")
                                        .setCalendarStringValue(item.getHadInputOrFirstChoiceValuesOrNull())
                                        .setPickerType(DateTimePicker2.DateTimePickerType.DateTime)
                                        .show();
                            }
                        });
                editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
                break;
            // Multiple choice in one text view; the true argument to the dropdown adapter marks
            // multi choice.
            case 11:
                visibilityMultiAutoCompleteTextView = View.VISIBLE;
                multiAutoCompleteTextView.setHint(R.string.info_kpi_input_type_hint_multi_choice);
                if(isEnableDropdownMode){
                    multiAutoCompleteTextView.setBackgroundResource(R.drawable.spinner_dropdown_selector);
                    multiAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    if (null == multiAutoCompleteTextView.getAdapter()) {
                        KpiDropdownAdapter adapter = new KpiDropdownAdapter(mContext);
                        adapter.setCurrentViewAndEntity(multiAutoCompleteTextView, item, true);
                        multiAutoCompleteTextView.setAdapter(adapter);
                        multiAutoCompleteTextView.setOnClickListener(new OnNoRepeatClickListener(this));
                        multiAutoCompleteTextView.setOnItemClickListener(adapter);
                        multiAutoCompleteTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                    } else {
                        ((KpiDropdownAdapter) multiAutoCompleteTextView.getAdapter()).setCurrentViewAndEntity(multiAutoCompleteTextView, item, true);
                    }
                } else {
                    multiAutoCompleteTextView.setBackgroundResource(0);
                    multiAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
                    // Stored values are shown joined by a comma and two spaces, so ["A","B"]
                    // appears as "A,  B".
                    multiAutoCompleteTextView.setText(android.text.TextUtils.join(",  ", item.getHadInputOrChoiceValues()));
                    multiAutoCompleteTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessageUtils.showMultiChoiceListDialog(mContext, item.getItemName(), item.getChoiceArray(),
                                    item.getHadInputOrChoiceValues(),
                                    new MessageUtils.OnItemEqualsListener<String>() {
                                        @Override
                                        public boolean equals(@NonNull String value, @NonNull String value2) {
                                            return value.equals(value2);
                                        }
                                    },
                                    new MessageUtils.OnMultiItemsSelectedListener<String>() {
                                        @Override
                                        public void OnMultiItemsSelected(@Nullable List<String> newValue) {
                                            // The dialog result replaces the whole stored list,
                                            // and the field shows it joined in the same form.
                                            item.setHadInputOrChoiceValues(newValue);
                                            multiAutoCompleteTextView.setText(android.text.TextUtils.join(",  ", newValue));
                                        }
                                    }
                            );
                        }
                    });
                }
                break;
            // Multi-line text up to 200 characters; the MULTI_LINE flag makes initEditText turn
            // off single-line mode.
            case 12:
                visibilityEditText = View.VISIBLE;
                editText.setMaxLength(200);
                initEditText(editText, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, R.string.info_kpi_input_type_hint_text, item, true, null);
                break;
            // The whole row becomes a link: the camera button is hidden even for capturing items,
            // and a tap opens WebActivity with the service URL built from the item's data. If no
            // URL can be parsed from that data, a long toast shows the raw data instead.
            case 13:
                btnTakePhoto.setVisibility(View.GONE);
                txvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = item.getUrlFromItemData();
                        if (url == null) {
                            ToastEx.makeTextAndShowLong("无法正确解析待弹窗网页地址:\n" + item.getItemData());
                            return;
                        }
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url", getWebServiceUrl(mContext, url));
                        mContext.startActivity(intent);
                    }
                });
                break;
            // Embeds the page in the row with JavaScript enabled. Data that cannot be parsed is
            // shown as an HTML error text, and a plain WebViewClient keeps link navigation inside
            // the WebView instead of handing it to a browser.
            case 14: {
                visibilityWebView = View.VISIBLE;
                String url = item.getUrlFromItemData();
                if (url == null) {
                    webView.loadData("无法正确解析内嵌网页地址:" + item.getItemData(), "text/html; charset=UTF-8", null);
                } else {
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.loadUrl(getWebServiceUrl(mContext, url));
                    webView.setWebViewClient(new WebViewClient());
                }
                break;
            }
            // Integer quick input: a field limited to 9 characters plus a grid of circle buttons
            // that set or add amounts.
            case 15:
                visibilityEditText = View.VISIBLE;
                visibilityQuickInputLayout = View.VISIBLE;
                editText.setMaxLength(9);
                getView_InitQuickInputButton(item, true, editText, quickInputCleanButton, quickInputGridView);
                break;
            // Single-choice circles; this differs from case 17 only in the cell layout passed in,
            // while adding or removing values is left to setHadInputOrAddOrRemoveChoiceValue.
            case 16:
                visibilityQuickInputLayout = View.VISIBLE;
                getView_InitQuickInputList(item, R.layout.cpr_item_circle_single_choice, quickInputCleanButton, quickInputGridView);
                break;
            case 17:
                visibilityQuickInputLayout = View.VISIBLE;
                getView_InitQuickInputList(item, R.layout.cpr_item_circle_multi_choice, quickInputCleanButton, quickInputGridView);
                break;
            // Decimal quick input, with the same 12-character limit and decimal places as case 7.
            case 18:
                visibilityEditText = View.VISIBLE;
                visibilityQuickInputLayout = View.VISIBLE;
                editText.setMaxLength(12);
                editText.setDecimalPlaces(CM01_LesseeCM.getCprDoubleDigit());
                getView_InitQuickInputButton(item, false, editText, quickInputCleanButton, quickInputGridView);
                break;
            // Builds a one-cell photo grid on a new list, using the same adapter replacement as
            // type 4; onItemClick passes this type's delete through a separate path.
            case 19: {
                // 门头照：只显示一个待拍照的格子
                List<PhotoPanelEntity> doorPhotos = new ArrayList<>();
                PhotoPanelEntity doorPhotoEntity = new PhotoPanelEntity();
                String doorPhotoPath = null;
                if (!TextUtils.isEmpty(doorPhotoPath)) {
                    doorPhotoEntity.setOriginalPath(doorPhotoPath);
                }
                doorPhotos.add(doorPhotoEntity);
                GridViewPhotosAdapter doorPhotoAdapter = (GridViewPhotosAdapter) gridView.getTag();
                if (doorPhotoAdapter != null) {
                    gridView.setAdapter(null);
                }
                doorPhotoAdapter = ((GridViewPhotosAdapter) gridView.getAdapter());
                if (doorPhotoAdapter == null) {
                    doorPhotoAdapter = new GridViewPhotosAdapter(mContext, item, doorPhotos);
                    gridView.setTag(doorPhotoAdapter);
                }
                gridView.setAdapter(doorPhotoAdapter);
                gridView.setOnItemClickListener(this);
                gridView.setVisibility(View.VISIBLE);
                btnTakePhoto.setVisibility(View.GONE);
                txvPhotoCount.setVisibility(View.GONE);
                break;
            }
            // Unknown types are logged with their raw string, and every input widget stays hidden.
            default:
                LogEx.e("GetKpiItemView","不支持的指标项类型",item.getControlTypeString());
                break;
        }
        // The visibilities are applied only after the switch, so each widget ends up either shown
        // by this item's case or hidden.
        multiAutoCompleteTextView.setVisibility(visibilityMultiAutoCompleteTextView);
        editText.setVisibility(visibilityEditText);
        radioGroup.setVisibility(visibilityRadioGroup);
        webView.setVisibility(visibilityWebView);
        quickInputLayout.setVisibility(visibilityQuickInputLayout);

        return view;
    }

    /**
     * One shared instance, full width and wrap-content height, is reused for every choice button
     * that is created.
     */
    private ViewGroup.LayoutParams getLayoutParams() {
        if (mLayoutParams == null) {
            mLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return mLayoutParams;
    }

    /**
     * Sets up a numeric field and a grid of CircleNumberItem buttons. A tap whose parent condition
     * passes takes the button's Score. An "=" button sets that score as the value and raises the
     * item's equal flag. The next non-"=" tap replaces the value with its own score and clears the
     * flag. Any other tap adds its score to the first stored value. For example, stored 5 and a
     * tap of -3 give 2, while stored 2 and a tap of -8 give -6, which is clamped to 0.
     */
    private void getView_InitQuickInputButton(final KpiItemEntity mKpiItemEntity, final boolean IsInt, final EditText mEditText, final Button mButton, final GridView mGridView){
        initEditText(mEditText,
                IsInt ? InputType.TYPE_CLASS_NUMBER
                    : InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER,
                IsInt ? R.string.info_kpi_input_type_hint_quick_input_number : R.string.info_kpi_input_type_hint_quick_input_decimal,
                mKpiItemEntity, true, null);
        mGridView.setAdapter(new BaseAdapterEx3<CircleNumberItem>(mContext,R.layout.cpr_item_circle_button,mKpiItemEntity.getChoiceArrayWhenTypeIsCircleNumber()) {
            @Override
            public void convertView(ViewHolder holder, CircleNumberItem item) {
                // Each circle shows the item's Name; Score and Symbol are used only when it is
                // tapped.
                holder.getTextView(R.id.txvCircle).setText(item.Name);
            }
        });
        mGridView.setOnItemClickListener(new OnItemClickListenerEx<CircleNumberItem>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, CircleNumberItem item) {
                if(!checkNodeCondition(mKpiItemEntity)){
                    return;
                }
                BigDecimal value = Utils.obj2BigDecimal(item.Score,0.0);
                if(item.Symbol.equals("=")){
                    mKpiItemEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = true;
                }else if(mKpiItemEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol){
                    mKpiItemEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = false;//并设定为false,相当此是点击后+相应的数量
                }else if(mKpiItemEntity.getHadInputOrChoiceValues().size() > 0){
                    BigDecimal hadValue = Utils.obj2BigDecimal(mKpiItemEntity.getHadInputOrChoiceValues().get(0),0.0);
                    value = hadValue.add(value);
                }
                // Totals at or below zero become zero, so quick input never stores a negative
                // amount.
                if(value.doubleValue() <= 0.0){
                    value = BigDecimal.ZERO;
                }
                // Integer items are formatted with NumberUtils.getInt and decimal items with
                // NumberUtils.getPrice before the value is stored.
                if(IsInt){
                    mKpiItemEntity.setHadInputOrAddOrRemoveChoiceValue(NumberUtils.getInt(value));
                } else {
                    mKpiItemEntity.setHadInputOrAddOrRemoveChoiceValue(NumberUtils.getPrice(value));
                }
                // The field shows the first stored value after the update; the grid is then
                // refreshed.
                mEditText.setText(mKpiItemEntity.getHadInputOrChoiceValues().get(0));
                ((BaseAdapterEx)parent.getAdapter()).refresh();
            }
        });
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text leaves the stored value to the field's KpiTextWatcher, which
                // was attached by initEditText above.
                mEditText.setText(null);
            }
        });
    }

    /**
     * Shows the item's choices as checkable circles, each checked when its text is among the
     * stored values. A tap whose parent condition passes sends that text to
     * setHadInputOrAddOrRemoveChoiceValue and refreshes the grid so the checks are redrawn.
     */
    private void getView_InitQuickInputList(final KpiItemEntity mKpiItemEntity, final int itemLayoutId, final Button mButton, final GridView mGridView){
        mGridView.setAdapter(new BaseAdapterEx3<String>(mContext,itemLayoutId,mKpiItemEntity.getChoiceArray()) {
            @Override
            public void convertView(ViewHolder holder, String item) {
                holder.getCheckedTextView(R.id.txvCircle).setText(item);
                holder.getCheckedTextView(R.id.txvCircle).setChecked(mKpiItemEntity.getHadInputOrChoiceValues().contains(item));
            }
        });
        mGridView.setOnItemClickListener(new OnItemClickListenerEx<String>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, String item) {
                if(!checkNodeCondition(mKpiItemEntity)){
                    return;
                }
                mKpiItemEntity.setHadInputOrAddOrRemoveChoiceValue(item);
                ((BaseAdapterEx)parent.getAdapter()).refresh();
            }
        });
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clean button sends each stored value back through the same call a tap makes.
                // It iterates a copy so the stored list can change during the loop without
                // breaking the iteration.
                if(mKpiItemEntity.getHadInputOrChoiceValues().size() > 0) {
                    List<String> HadInputOrChoiceValues = new ArrayList<>();
                    HadInputOrChoiceValues.addAll(mKpiItemEntity.getHadInputOrChoiceValues());
                    for (String value : HadInputOrChoiceValues) {
                        mKpiItemEntity.setHadInputOrAddOrRemoveChoiceValue(value);
                    }
                    ((BaseAdapterEx)mGridView.getAdapter()).refresh();
                }
            }
        });
    }

    /**
     * Configures a field for one item. The watcher left in the tag by an earlier bind is removed
     * before setText, so loading this item's value is not written into that earlier item. The
     * item's own watcher is then reused or created, pointed at this item, attached and saved in
     * the tag for the next rebind.
     */
    private void initEditText(EditText editText, int inputType, int hint, KpiItemEntity item, boolean isFocusableInTouch, View.OnClickListener onClickListener) {
        editText.setFocusable(isFocusableInTouch);
        editText.setFocusableInTouchMode(isFocusableInTouch);
        editText.setOnClickListener(onClickListener);
        editText.setInputType(inputType);
        // The field is single-line unless the MULTI_LINE flag is in the input type, which only
        // case 12 passes.
        editText.setSingleLine(((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0));
        if (hint != 0) {
            editText.setHint(hint);
        } else {
            editText.setHint(null);
        }
        KpiTextWatcher tw = ((KpiTextWatcher) editText.getTag());
        if (tw != null) {
            editText.removeTextChangedListener(tw);
        }
        editText.setText(item.getHadInputOrChoiceValues().size() > 0 ? item.getHadInputOrChoiceValues().get(0) : null);
        // Puts the cursor after the loaded text.
        editText.setSelection(editText.length());
        tw = item.getEditTextWatcher();
        if(tw == null){
            tw = new KpiTextWatcher();
            item.setEditTextWatcher(tw);
        }
        tw.setCurrentEntity(item);
        editText.addTextChangedListener(tw);
        editText.setTag(tw);
    }

    /**
     * A CheckBox sends its text on every toggle, whether checked or unchecked. A RadioButton sends
     * it only when it becomes checked, because RadioGroup unchecks the previous button on its own.
     * For example, choosing B after A fires A false, which is ignored, and B true, which is
     * stored.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton instanceof CheckBox) {
            ((KpiItemEntity) compoundButton.getTag()).setHadInputOrAddOrRemoveChoiceValue(compoundButton.getText().toString());
        } else {
            if (isChecked) {
                ((KpiItemEntity) compoundButton.getTag()).setHadInputOrAddOrRemoveChoiceValue(compoundButton.getText().toString());
            }
        }
    }

    /**
     * The camera button posts its tagged item to the handler; a choice text view in dropdown mode
     * opens its list.
     */
    @Override
    public void onClick(View onClickView) {
        if (onClickView.getId() == R.id.btnTakePhoto) {
            Message msg = mHandler.obtainMessage(MSG_WHAT_TAKE_PHOTO_FROM_RIGHT_TOP_BUTTON);
            msg.obj = onClickView.getTag();
            msg.sendToTarget();
        } else if (onClickView instanceof MultiAutoCompleteTextView) {
            ((MultiAutoCompleteTextView) onClickView).showDropDown();
        }
    }

    /**
     * A cell with a photo path opens the view/delete menu; an empty cell posts a take-photo
     * message carrying the cell view. The cell's tag holds the KPI item set by
     * GridViewPhotosAdapter, and a type of 19 selects the separate delete path.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PhotoPanelEntity entity = (PhotoPanelEntity)parent.getAdapter().getItem(position);
        if (!TextUtils.isEmpty(entity.getOriginalPath()))//不为空则查看
        {
            KpiItemEntity kpiItemEntity = (KpiItemEntity) view.getTag();
            creteDialogMenu(position,((GridViewPhotosAdapter) parent.getAdapter()).getOriginaItems(),kpiItemEntity.getControlType() == 19);
        } else //点击的是添加图片
        {
            Message msg = mHandler.obtainMessage(MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW);
            msg.obj = view;
            msg.sendToTarget();
        }
    }



    /**
     * View opens ShowBigPicActivity over the whole list, starting at the tapped position. For type
     * 19, Delete clears the activity's door photo entity and posts the delete message. For other
     * types, it removes the entry at that position from the grid adapter's list and posts the
     * message; an empty list returns without changes.
     */
    private void creteDialogMenu(final int position,final List<PhotoPanelEntity> workSubPlanEntityList,final boolean isCanNoPhoto){
        final AlertDialog.Builder alertDialogBuilder = getDialogBuilder();
        alertDialogBuilder.setItems(builderContextItems, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                switch (which){
                    case 0://查看
                        ShowBigPicActivity.showImage(mContext, workSubPlanEntityList, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                            @Override
                            public String getImagePath(PhotoPanelEntity data) {
                                return data.getOriginalPath();
                            }
                        });
                        break;
                    case 1://删除
                        if(isCanNoPhoto){
                            ((WorkManagerActivity) mContext).setTakedDoorPhotoEntity(null);
                            mHandler.obtainMessage(MSG_WHAT_DELETE_INDEX_PHOTO).sendToTarget();
                            return;
                        }else if(workSubPlanEntityList.isEmpty()){
                            return;
                        }else {
                            workSubPlanEntityList.remove(position);
                            mHandler.obtainMessage(MSG_WHAT_DELETE_INDEX_PHOTO).sendToTarget();
                        }
                        break;
                }
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.show();
    }

    /**
     * Builds the dialog builder on first use and returns the same one afterwards.
     */
    private AlertDialog.Builder getDialogBuilder() {
        if (dialogBuilder == null) {
            dialogBuilder = new AlertDialog.Builder(mContext);
        }
        return dialogBuilder;
    }

    /**
     * Adds an empty add-photo entry when the list is empty, or when its last entry has a path and
     * the count is below VSfaConfig.getImageMaxTakeCount(). Because && binds tighter than ||, an
     * empty list always gets one. With a maximum of 3, [a,b] becomes [a,b,empty], [a,b,c] stays as
     * it is, and [a,empty] stays as it is because its last entry has no path.
     */
    private void changeAdapterData(List<PhotoPanelEntity> photos){
        if (photos.size() == 0 || !TextUtils.isEmpty(photos.get(photos.size()-1).getOriginalPath()) && photos.size() < VSfaConfig.getImageMaxTakeCount()) {
            photos.add(photos.size(), new PhotoPanelEntity());
        }
    }

    /**
     * Sets the key prefix used by observers and condition checks on this adapter's items.
     */
    public void setKpiViewParentGroupId(String parentGroupId) {
        this.parentGroupId = parentGroupId;
    }

    /* *
     * @label 在配置某些字段或参数时，判断该节点的上层节点的条件是否满足
     * */
    private boolean checkNodeCondition(KpiItemEntity mKpiItemEntity){
        // With no condition type or a null list, input is allowed. Ids that are not among this
        // adapter's items are skipped. A parent's score is read from mCprInputScoreValueMap, or
        // from this adapter's own item when it has not reported a change. Type "and" refuses if
        // any known parent scores exactly 0. Any other type allows as soon as one parent scores
        // above 0, and refuses otherwise. Example: "or" with A=0 and B=2 allows; "and" with the
        // same scores refuses. If every id is skipped, input stays allowed.
        net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity.PreCondition preCondition = mKpiItemEntity.getPreCondition();
        String coditionType = preCondition.type;
        List<String> coditionArray = preCondition.coditions;
        boolean bRet = true;//初始化返回可输入
        if(TextUtils.isEmpty(coditionType) || coditionArray == null){
            return bRet;
        }
        // An id-to-name map of every item in this adapter; it is used to skip unknown ids and to
        // name the parents in the error message.
        Map<String, String> parentIdNameMapping = new HashMap<>();
        for (net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity KpiItemEntityObj:getOriginaItems()) {
            parentIdNameMapping.put(KpiItemEntityObj.getItemID(),KpiItemEntityObj.getItemName());
        }
        for(String coditionKey:coditionArray){
            if(!parentIdNameMapping.containsKey(coditionKey)){//容错---未包含的
                continue;
            }
            // The lookup uses the same parentGroupId plus item id key the observers write with.
            KpiItemEntity parentItemEntity = mCprInputScoreValueMap.get(parentGroupId+coditionKey);
            if(parentItemEntity == null){
                for (KpiItemEntity originaItem : getOriginaItems()) {
                    if (coditionKey.equals(originaItem.getItemID())) {
                        parentItemEntity = originaItem;
                        break;
                    }
                }
            }
            // A parent found nowhere counts as a score of 0.
            double selfScore = 0.0;
            if(parentItemEntity != null){
                selfScore = parentItemEntity.getItemSelfScore();
            }
            if("and".equals(coditionType)){
                if(selfScore == 0.0){//每一项上层节点都必须有分值，否则不能输入
                    bRet = false;
                    break;
                }
            }else{
                if(selfScore > 0.0){//其中一项上层节点有分值，则可以输入
                    bRet = true;
                    break;
                }else{
                    bRet = false;//如果存在且小于等于0，则最后的默认返回将为不能输入。
                }
            }
        }

        // On refusal, the message lists the name of each known parent on its own line. It is
        // followed by a sentence requiring every parent to have a score for "and", or at least one
        // to have a score for any other type.
        if(!bRet){
            StringBuilder sb = new StringBuilder();
            for(String coditionKey:coditionArray){
                String tempName = parentIdNameMapping.get(coditionKey);
                if(TextUtils.isEmpty(tempName)){
                    continue;
                }
                sb.append(tempName);
                sb.append("\n");
            }
            showErrorCondition("and".equals(coditionType) ? sb.toString()+"\n其中每一项分值必须有分值": sb.toString()+"\n其中至少有一项有分值");
        }
        return bRet;
    }

    /**
     * Shows a dialog with a single OK button, whose title comes from string resource h1205.
     */
    private void showErrorCondition(String msg){
        MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1205), msg);
    }

    /**
     * Draws each PhotoPanelEntity as one image: an add-image icon when it has no path, or the
     * picture loaded through SyncServiceDwonCustomerImage.setImage when it does. Every cell is
     * tagged with the owning KPI item, so onItemClick and the handler can tell which item a tapped
     * cell belongs to.
     */
    public static class GridViewPhotosAdapter extends BaseAdapterEx2<PhotoPanelEntity> {
        private final Context mContext;
        private final KpiItemEntity mKpiItemEntity;

        public GridViewPhotosAdapter(Context context, KpiItemEntity kpiItemEntity, List<PhotoPanelEntity> dataSource) {
            super(context, R.layout.item_view_only_image2, dataSource);
            mContext = context;
            mKpiItemEntity = kpiItemEntity;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent, PhotoPanelEntity item) {
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            if (TextUtils.isEmpty(item.getOriginalPath())) {
                imageView.setImageResource(R.drawable.ic_add_image);
            } else {
                SyncServiceDwonCustomerImage.setImage(mContext, imageView, item.getOriginalPath());
            }
            view.setTag(mKpiItemEntity);
            return view;
        }
    }

}
