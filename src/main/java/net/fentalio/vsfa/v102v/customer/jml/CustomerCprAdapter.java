/*
 * Builds and binds the rows of a customer form, one row per field configuration entity, and writes
 * what the user enters back into that entity. getView hides every control a row does not need and
 * shows one: a text box, a radio or check group, a drop-down field, a photo strip or a location
 * line. It picks the control by the numeric control type, or by the string control key when the
 * number matches no case. Text watchers, choice dialogs, tree pickers and date pickers write user
 * input into the entity. Each control is enabled only if the entity allows editing in the current
 * mode, add or edit. Photo and location actions leave the row: they go to the Handler given to the
 * constructor and to the hosting activity.
 */
package net.fentalio.vsfa.v102v.customer.jml;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v003v.component.BasePopupWindow4Tree;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v003v.component.TreePopupWindow;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.cpr.CustomerAddOrEditMode;
import net.fentalio.vsfa.v104v.work.cpr.HorizonScrollView;

/**
 * List adapter whose item type is the field configuration entity. It is also the checked-change
 * listener for every radio button and check box it inflates. Lazily built state (dialog builder,
 * layout params, two tree popups) lives on the adapter and is shared by all rows. Selected choice
 * views and text watchers are cached on each entity, so a row keeps its state when its view is
 * recycled.
 */
public class CustomerCprAdapter extends BaseAdapterEx2<CM11_BasiceDataConfigEntity> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Receives the take-photo and delete-photo messages defined below, so the screen that owns it
     * can update the photo list and rebind.
     */
    private final Handler mHandler;
    /**
     * Fixed for the life of the adapter. Edit mode checks the entity's edited-in-app flag and add
     * mode checks its added-in-app flag, and every enable decision below uses one of the two.
     */
    private final CustomerAddOrEditMode mCurrentAddOrEditMode;
    /**
     * Sent when the user taps the empty photo placeholder and the field may be edited. The message
     * obj is the tapped ImageView.
     */
    public static final int MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW = 780;
    /**
     * Sent after the chosen photo has been removed from the entity's photo list. It carries no
     * payload, so the receiver must read the list again.
     */
    public static final int MSG_WHAT_DELETE_INDEX_PHOTO = 781;
    /**
     * Item order must match the switch in creteDialogMenu: position 0 opens the picture viewer and
     * position 1 deletes.
     */
    private static final String[] builderContextItems = {"\u67e5\u770b","\u5220\u9664"};
    /**
     * Created on first use by getDialogBuild and reused for every photo menu. setItems replaces
     * the previous click listener each time.
     */
    private AlertDialog.Builder builder;
    /**
     * One MATCH_PARENT by WRAP_CONTENT params object, shared by every radio button and check box
     * the adapter inflates.
     */
    private ViewGroup.LayoutParams layoutParams;
    /**
     * One LinearLayout params object shared by every photo thumbnail. createImageView sets its
     * margins each time it is used.
     */
    private ViewGroup.LayoutParams linearLayoutParams;
    /**
     * Built on the first tap of a field with control key CusLS, from that field's chain store
     * list, then reused for the rest of the adapter's life.
     */
    private TreePopupWindow<ProductPinLeiOrFenLeiEntity> mChainStoreTree;
    /**
     * Built on the first tap of a field with control key CusQD, from that field's channel list,
     * then reused like the chain store tree.
     */
    private TreePopupWindow<ProductPinLeiOrFenLeiEntity> mChannelTree;


    /**
     * @param context   context
     * @param data      dataList
     */
    public CustomerCprAdapter(Context context, List<CM11_BasiceDataConfigEntity> data,CustomerAddOrEditMode mode ,Handler handler) {
        // Every row is inflated from customer_cpr_item, so getView can assume each view id it
        // looks up exists.
        super(context, R.layout.customer_cpr_item, data);
        mCurrentAddOrEditMode = mode;
        mHandler = handler;
    }

    @Override
    public void onClick(View view) {
        if(view instanceof MultiAutoCompleteTextView) {
            MultiAutoCompleteTextView multiAutoCompleteTextView = (MultiAutoCompleteTextView)view;
            if(multiAutoCompleteTextView.getAdapter().isEmpty()){
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1394));
            }else {
                multiAutoCompleteTextView.showDropDown();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView instanceof CheckBoxEx){
            KeyValueEntity keyValueEntity = (KeyValueEntity)buttonView.getTag();
            ((CheckBoxEx)buttonView).setCheckBoxKeyValue(keyValueEntity);
        }else {
            // Unchecking a radio button needs no work here, because checking its sibling already
            // handled the group.
            if (isChecked) {
                KeyValueEntity currentKeyValueEntity = (KeyValueEntity) buttonView.getTag();

                RadioButtonEx radioButton = ((RadioButtonEx) buttonView);
                radioButton.setCustomerCprKeyValue(currentKeyValueEntity);

                // The cast assumes every radio button sits directly in a RadioGroup, which holds
                // for both branches of the single-choice case in getView.
                ViewGroup viewGroup = ((RadioGroup) radioButton.getParent());
                // Unchecks every sibling whose key differs from the new choice. Each child must be
                // a RadioButtonEx with a tag. Example: choosing key B in a group A, B, C unchecks
                // A and C and leaves B checked.
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View childView = viewGroup.getChildAt(i);
                    KeyValueEntity keyValueEntity = (KeyValueEntity) childView.getTag();
                    if (!currentKeyValueEntity.getKey().equals(keyValueEntity.getKey())) {
                        ((RadioButtonEx) childView).setChecked(false);
                    }
                }
            }
        }
    }

    @Override
    public View getView(final int position, @NonNull View cachedView, final ViewGroup parent, @NonNull final CM11_BasiceDataConfigEntity item) {
        // Only the map case sets a row click listener. Clearing it first stops a recycled view
        // from starting a location request for a row of another type.
        cachedView.setOnClickListener(null);

        TextView txvStar = (TextView) cachedView.findViewById(R.id.txvStar);
        TextView txvLabel = (TextView) cachedView.findViewById(R.id.txvLabel);
        // && binds tighter than ||. A null relative-edit flag makes the required flag "1" decide.
        // A non-null flag needs both "editable" and "relative required". Example: flag null with
        // required "1" shows the star, and flag false always hides it.
        if(item.isRelativeFieldCanEdit() == null && "1".equals(item.getIsRequiredFill()) ||
                item.isRelativeFieldCanEdit() != null && item.isRelativeFieldCanEdit() && item.isRelativeFieldRequiredFill()){
            txvStar.setVisibility(View.VISIBLE);
        }else{
            txvStar.setVisibility(View.INVISIBLE);
        }
        txvLabel.setText(item.getLableText());
        txvLabel.append(":");
        final LinearLayout linearLayThum = (LinearLayout) cachedView.findViewById(R.id.linearLayThum);
        HorizonScrollView scrollView = (HorizonScrollView) cachedView.findViewById(R.id.scrollView);
        EditTextEx edtType = (EditTextEx) cachedView.findViewById(R.id.edtType);
        View btnClean = cachedView.findViewById(R.id.btnClean);
        MultiAutoCompleteTextView mv = (MultiAutoCompleteTextView) cachedView.findViewById(R.id.multiAutoCompleteTextView1);
        // The watcher is stored as the drop-down's tag, so each recycled view gets only one
        // watcher and one clean-button listener. Creating a new one on every bind would stack
        // listeners.
        MultiAutoCompleteTextViewTextWatcher textWatcher = (MultiAutoCompleteTextViewTextWatcher) mv.getTag();
        if(textWatcher == null){
            textWatcher = new MultiAutoCompleteTextViewTextWatcher();
            mv.setTag(textWatcher);
            mv.addTextChangedListener(textWatcher);

            // The clean button carries the same watcher as its tag. The watcher's onClick reads it
            // back from there.
            btnClean.setTag(textWatcher);
            btnClean.setOnClickListener(textWatcher);
        }
        // The watcher object belongs to the view, so its entity and view fields are pointed at the
        // current row on every bind.
        textWatcher.CM11 = item;
        textWatcher.btnClean = btnClean;
        textWatcher.mv = mv;
        final RadioGroup radioGroup1 = ((RadioGroup) cachedView.findViewById(R.id.radioGroup1));

        LinearLayout mLayout_location = (LinearLayout) cachedView.findViewById(R.id.Layout_location);
        final TextView mTv_LngLat = (TextView) cachedView.findViewById(R.id.edtLNGLAG);
        final ImageView image_point = (ImageView) cachedView.findViewById(R.id.imagePoint);
        // Reset to visible because the pic case for the customer image field hides the label, and
        // the view may come back for a different row.
        txvLabel.setVisibility(View.VISIBLE);
        // The numeric control type chooses the control. Any number without a case falls through to
        // default, which switches on the string control key.
        switch (item.getCtlTypeKeyAsInt()) {
            case 1:// 单行文本
            {
                mv.setVisibility(View.GONE);
                mLayout_location.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                radioGroup1.setVisibility(View.GONE);
                edtType.setVisibility(View.VISIBLE);

                initEditText(edtType
                        ,InputType.TYPE_CLASS_TEXT
                        , R.string.info_kpi_input_type_hint_text
                        , item
                        ,null);
                break;
            }
            // Digits-only keyboard. initEditText also adds a focus listener that rewrites the text
            // through NumberUtils.getInt when the field loses focus.
            case 6:// 整数
            {
                mv.setVisibility(View.GONE);
                mLayout_location.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                radioGroup1.setVisibility(View.GONE);
                edtType.setVisibility(View.VISIBLE);

                //Android文档对其描述:
                //TYPE_CLASS_NUMBER
                //Normal number input.
                //TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL
                //Numeric input that allows the user to enter decimal values, with level of support specific to the keyboard in use.
                //TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_SIGNED
                //Numeric input that allows the user to enter signed values, with level of support specific to the keyboard in use
               initEditText(edtType
                       ,InputType.TYPE_CLASS_NUMBER
                       , R.string.info_kpi_input_type_hint_number
                       , item
                       ,null);
                break;
            }
            // TYPE_CLASS_NUMBER with the decimal flag. initEditText tests the decimal flag first,
            // so this field is rewritten through NumberUtils.getPrice on blur, not getInt.
            case 7:// 实数
            {
                mv.setVisibility(View.GONE);
                mLayout_location.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                radioGroup1.setVisibility(View.GONE);
                edtType.setVisibility(View.VISIBLE);

                initEditText(edtType
                        ,InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        , R.string.info_kpi_input_type_hint_decimal
                        , item
                        ,null);
                break;
            }
            case 8:// 日期
            {
                mv.setVisibility(View.GONE);
                mLayout_location.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                radioGroup1.setVisibility(View.GONE);
                edtType.setVisibility(View.VISIBLE);

                // The click listener opens a date picker. Its start value is the first stored
                // value, or null when the entity holds none.
                initEditText(edtType
                        ,InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE
                        , R.string.info_kpi_input_type_hint_date
                        , item
                        , new View.OnClickListener(){
                            @Override
                            public void onClick(final View v) {
                                // The picker writes its formatted value into the tapped EditText.
                                // The CustomerCprTextWatcher that initEditText attached then sees
                                // the change.
                                new DateTimePicker2(CustomerCprAdapter.this.mContext
                                        ,new DateTimePicker2.OnDateTimePickedListener(){
                                    @Override
                                    public void onDateTimePicked(Calendar calendar, String formatedValue) {
                                        // v is the EditText that was clicked, captured as final so
                                        // the callback can write into it.
                                        EditText edtType = (EditText)v;
                                        edtType.setText(formatedValue);
                                    }
                                })
                                        .setCalendarStringPattern("yyyy-MM-dd")
                                        .setCalendarStringValue(item.getHadInputOrChoiceValues().size() > 0? item.getHadInputOrChoiceValues().get(0):null)
                                        .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                                        .show();
                            }
                        });
                break;
            }
            case 9:// 时间
            {
                mv.setVisibility(View.GONE);
                mLayout_location.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                radioGroup1.setVisibility(View.GONE);
                edtType.setVisibility(View.VISIBLE);

                // Same flow as the date case, with the HH:mm pattern and a time-only picker.
                initEditText(edtType
                        ,InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME
                        , R.string.info_kpi_input_type_hint_date
                        , item
                        , new View.OnClickListener(){
                            @Override
                            public void onClick(final View v) {
                                new DateTimePicker2(CustomerCprAdapter.this.mContext
                                        ,new DateTimePicker2.OnDateTimePickedListener(){
                                            @Override
                                            public void onDateTimePicked(Calendar calendar, String formatedValue) {
                                                EditText edtType = (EditText)v;
                                                edtType.setText(formatedValue);
                                            }
                                        })
                                        .setCalendarStringPattern("HH:mm")
                                        .setCalendarStringValue(item.getHadInputOrChoiceValues().size() > 0? item.getHadInputOrChoiceValues().get(0):null)
                                        .setPickerType(DateTimePicker2.DateTimePickerType.Time)
                                        .show();
                            }
                        });

                break;
            }
            case 10: { //日期+时间
                mv.setVisibility(View.GONE);
                mLayout_location.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                radioGroup1.setVisibility(View.GONE);
                edtType.setVisibility(View.VISIBLE);

                // Same flow again, with a combined yyyy-MM-dd HH:mm pattern and the DateTime
                // picker type.
                initEditText(edtType
                        ,InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL
                        , R.string.info_kpi_input_type_hint_date
                        , item
                        , new View.OnClickListener(){
                            @Override
                            public void onClick(final View v) {
                                new DateTimePicker2(CustomerCprAdapter.this.mContext
                                        ,new DateTimePicker2.OnDateTimePickedListener(){
                                            @Override
                                            public void onDateTimePicked(Calendar calendar, String formatedValue) {
                                                EditText edtType = (EditText)v;
                                                edtType.setText(formatedValue);
                                            }
                                        })
                                        .setCalendarStringPattern("yyyy-MM-dd HH:mm")
                                        .setCalendarStringValue(item.getHadInputOrChoiceValues().size() > 0? item.getHadInputOrChoiceValues().get(0):null)
                                        .setPickerType(DateTimePicker2.DateTimePickerType.DateTime)
                                        .show();
                            }
                        });
                break;
            }
            case 12:// 多行文本
            {
                mv.setVisibility(View.GONE);
                mLayout_location.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                radioGroup1.setVisibility(View.GONE);
                edtType.setVisibility(View.VISIBLE);

                // The multi-line flag goes with the text class. initEditText reads the flag to
                // leave single-line mode off.
                initEditText(edtType
                        ,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        , R.string.info_kpi_input_type_hint_text
                        , item
                        , null);
                break;
            }
            case 2:// 单选
            {
                // Clears any checked state left from the previous row before the buttons are
                // rebuilt.
                radioGroup1.clearCheck();
                // First bind for this entity: one RadioButtonEx is inflated for each key in the
                // choice map and cached on the entity, so later binds reuse the same views and
                // their state.
                if (item.getChoiceItemViews() == null || item.getChoiceItemViews().size() == 0) {
                    radioGroup1.removeAllViews();
                    for (String key : item.getChoiceArray().keySet()) {
                        RadioButtonEx choiceItemView = (RadioButtonEx) mInflater.inflate(R.layout.customer_cpr_item_radio_jml, parent, false);
                        choiceItemView.setRadioInterface(item);
                        choiceItemView.setLayoutParams(getLayoutParams());
                        choiceItemView.setText(item.getChoiceArray().get(key));
                        // The tag pairs the choice key with its label. onCheckedChanged and the
                        // reuse branch read it back.
                        choiceItemView.setTag(new KeyValueEntity(key, item.getChoiceArray().get(key)));
                        // Called before the listener is attached, so restoring the stored choice
                        // does not fire onCheckedChanged.
                        choiceItemView.setChecked(key.equals(item.getSingleChoiceKey()));
                        choiceItemView.setOnCheckedChangeListener(this);
                        // Edit mode checks the edited-in-app flag and add mode checks the
                        // added-in-app flag.
                        choiceItemView.setEnabled(mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode ? item.getIsCanBeEditedApp() : item.getIsCanBeAddApp());
                        radioGroup1.addView(choiceItemView);
                        item.addChoiceItemView(choiceItemView);
                    }
                } else {
                    // Later binds re-add the cached buttons in their stored order.
                    radioGroup1.removeAllViews();
                    for (View itemView : item.getChoiceItemViews()) {
                        RadioButtonEx choiceItemView = (RadioButtonEx) itemView;
                        KeyValueEntity keyValueEntity = (KeyValueEntity) itemView.getTag();
                        choiceItemView.setTag(keyValueEntity);
                        // The listener is removed before setChecked and attached again after it.
                        // Restoring state then does not run onCheckedChanged, which would uncheck
                        // siblings while the group is only half built.
                        choiceItemView.setOnCheckedChangeListener(null);
                        choiceItemView.setChecked(keyValueEntity.getKey().equals(item.getSingleChoiceKey()));
                        choiceItemView.setOnCheckedChangeListener(this);
                        // A View may have only one parent, and addView throws
                        // IllegalStateException for a child that still has one. A cached button
                        // still held by another row's group is therefore copied into a freshly
                        // inflated button instead of moved.
                        if (itemView.getParent() != null) {

                            // The copy takes the cached button's text, tag, checked rule and
                            // enable rule. It is not added to the entity's cache, so the cached
                            // button stays the one on record.
                            RadioButtonEx choiceItemView2 = (RadioButtonEx) mInflater.inflate(R.layout.customer_cpr_item_radio_jml, parent, false);
                            choiceItemView2.setRadioInterface(item);
                            choiceItemView2.setLayoutParams(getLayoutParams());
                            choiceItemView2.setText(choiceItemView.getText());
                            choiceItemView2.setTag(keyValueEntity);
                            choiceItemView2.setChecked(keyValueEntity.getKey().equals(item.getSingleChoiceKey()));
                            choiceItemView2.setOnCheckedChangeListener(this);
                            choiceItemView2.setEnabled(mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode ? item.getIsCanBeEditedApp() : item.getIsCanBeAddApp());
                            radioGroup1.addView(choiceItemView2);
                        } else {
                            radioGroup1.addView(choiceItemView);
                        }

                    }
                }
                mv.setVisibility(View.GONE);
                mLayout_location.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                radioGroup1.setVisibility(View.VISIBLE);
                edtType.setVisibility(View.GONE);
                break;
            }
            case 3: // 多选
                // Currently selected entries. Both branches below read this list to set the
                // initial check state of a newly inflated box.
                List<KeyValueEntity> keyValueEntityList = item.getMultiChoiceKeyValueEntity();
                // First bind: one CheckBoxEx per key in the choice map, cached on the entity the
                // same way as the radio buttons.
                if (item.getChoiceItemViews() == null || item.getChoiceItemViews().size() == 0) {
                    radioGroup1.removeAllViews();
                    for (String key : item.getChoiceArray().keySet()) {
                        CheckBoxEx choiceItemView = (CheckBoxEx) mInflater.inflate(R.layout.customer_cpr_item_check_jml, parent, false);
                        choiceItemView.setLayoutParams(getLayoutParams());
                        choiceItemView.setText(item.getChoiceArray().get(key));
                        choiceItemView.setTag(new KeyValueEntity(key, item.getChoiceArray().get(key)));
                        choiceItemView.setCheckBoxInterface(item);
                        // ORs over every selected entry, so once a box is checked a later entry
                        // cannot uncheck it. An empty selection leaves every box unchecked.
                        if (!keyValueEntityList.isEmpty()) {
                            for (KeyValueEntity keyValueEntity : keyValueEntityList) {
                                choiceItemView.setChecked(choiceItemView.isChecked() || keyValueEntity.getKey().contains(key));
                            }
                        } else {
                            choiceItemView.setChecked(false);
                        }
                        // Attached only after the initial state is set, so building the group does
                        // not write back into the entity.
                        choiceItemView.setOnCheckedChangeListener(this);
                        choiceItemView.setEnabled(mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode ? item.getIsCanBeEditedApp() : item.getIsCanBeAddApp());
                        radioGroup1.addView(choiceItemView);
                        item.addChoiceItemView(choiceItemView);
                    }

                } else {
                    // Later binds: the check state is taken from the stored input values by
                    // matching the box's visible text, with the listener detached meanwhile.
                    radioGroup1.removeAllViews();
                    for (View itemView : item.getChoiceItemViews()) {
                        CheckBoxEx choiceItemView = (CheckBoxEx) itemView;
                        choiceItemView.setTag(itemView.getTag());
                        choiceItemView.setOnCheckedChangeListener(null);
                        choiceItemView.setChecked(item.getHadInputOrChoiceValues().contains(choiceItemView.getText().toString()));
                        choiceItemView.setOnCheckedChangeListener(this);
                        // Same one-parent rule as the radio buttons. A box still in another group
                        // is copied, and the copy's check state is rebuilt from the selected key
                        // list.
                        if (itemView.getParent() != null) {

                            CheckBoxEx choiceItemView2 = (CheckBoxEx) mInflater.inflate(R.layout.customer_cpr_item_check_jml, parent, false);
                            choiceItemView2.setLayoutParams(getLayoutParams());
                            choiceItemView2.setText(choiceItemView.getText());
                            choiceItemView2.setTag(itemView.getTag());
                            choiceItemView2.setCheckBoxInterface(item);
                            if (!keyValueEntityList.isEmpty()) {
                                for (KeyValueEntity keyValueEntity : keyValueEntityList) {
                                    choiceItemView2.setChecked(choiceItemView2.isChecked() || keyValueEntity.getKey().contains(((KeyValueEntity) itemView.getTag()).getKey()));
                                }
                            } else {
                                choiceItemView2.setChecked(false);
                            }
                            choiceItemView2.setOnCheckedChangeListener(this);
                            choiceItemView2.setEnabled(mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode ? item.getIsCanBeEditedApp() : item.getIsCanBeAddApp());
                            radioGroup1.addView(choiceItemView2);
                        } else {
                            radioGroup1.addView(itemView);
                        }

                    }
                }
                mv.setVisibility(View.GONE);
                mLayout_location.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                radioGroup1.setVisibility(View.VISIBLE);
                edtType.setVisibility(View.GONE);
                break;
            // Drop-down field for a single choice. getView_Other_InitSingleChoice sets its hint,
            // its text and the dialog that opens on tap.
            case 5: // 单选下拉框
                getView_Other_InitSingleChoice(item, mv);
                mv.setVisibility(View.VISIBLE);
                mLayout_location.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                radioGroup1.setVisibility(View.GONE);
                edtType.setVisibility(View.GONE);
                break;
            // Drop-down field for a multi choice. getView_Other_InitMultiChoice sets its hint, its
            // text and the dialog that opens on tap.
            case 11: // 多选下拉框
                getView_Other_InitMultiChoice(item, mv);
                mv.setVisibility(View.VISIBLE);
                mLayout_location.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                radioGroup1.setVisibility(View.GONE);
                edtType.setVisibility(View.GONE);
                break;
            default:
                // Switching on a null String throws NullPointerException, so the control key
                // passes through valueOfNoNull before the switch.
                String ctlTypeKey = TextUtils.valueOfNoNull(item.getCtlTypeKey());
                switch (ctlTypeKey) {
                    case "oneLineText": {
                        mv.setVisibility(View.GONE);
                        mLayout_location.setVisibility(View.GONE);
                        scrollView.setVisibility(View.GONE);
                        radioGroup1.setVisibility(View.GONE);
                        edtType.setVisibility(View.VISIBLE);

                        initEditText(edtType
                                , InputType.TYPE_CLASS_TEXT
                                , R.string.info_kpi_input_type_hint_text
                                , item
                                , null);
                        break;
                    }
                    case "pic": {
                        // The field named CustormerImage hides every control and its label, so the
                        // row shows only the star view.
                        if(item.getFieldName().equals("CustormerImage")){
                            txvLabel.setVisibility(View.GONE);
                            mv.setVisibility(View.GONE);
                            mLayout_location.setVisibility(View.GONE);
                            scrollView.setVisibility(View.GONE);
                            radioGroup1.setVisibility(View.GONE);
                            edtType.setVisibility(View.GONE);
                        }else {
                            // Any other pic field shows its photo thumbnails in the horizontal
                            // scroll view, rebuilt from the entity's photo list on each bind.
                            addLinearLayoutChildView(linearLayThum, item);
                            txvLabel.setVisibility(View.VISIBLE);
                            mv.setVisibility(View.GONE);
                            mLayout_location.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                            radioGroup1.setVisibility(View.GONE);
                            edtType.setVisibility(View.GONE);
                        }
                        break;
                    }
                    case "multiLineText": {
                        mv.setVisibility(View.GONE);
                        mLayout_location.setVisibility(View.GONE);
                        scrollView.setVisibility(View.GONE);
                        radioGroup1.setVisibility(View.GONE);
                        edtType.setVisibility(View.VISIBLE);

                        initEditText(edtType
                                ,InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                                , R.string.info_kpi_input_type_hint_text
                                , item
                                , null);
                        break;
                    }
                    // Route field: the multi-choice drop-down path.
                    case "CusRoute": //所属线路
                        getView_Other_InitMultiChoice(item, mv);
                        mv.setVisibility(View.VISIBLE);
                        mLayout_location.setVisibility(View.GONE);
                        scrollView.setVisibility(View.GONE);
                        radioGroup1.setVisibility(View.GONE);
                        edtType.setVisibility(View.GONE);
                        break;
                    // These four keys share the single-choice drop-down path.
                    case "CusDJ": //等级
                    case "CusLX": //类型
                    case "CusJXS": //经销商
                    case "CusRouteSingle": //所属单线路
                        getView_Other_InitSingleChoice(item, mv);
                        mv.setVisibility(View.VISIBLE);
                        mLayout_location.setVisibility(View.GONE);
                        scrollView.setVisibility(View.GONE);
                        radioGroup1.setVisibility(View.GONE);
                        edtType.setVisibility(View.GONE);
                        break;
                    case "MultiCusJXS": //经销商（多选）
                        getView_Other_InitMultiChoice(item, mv);
                        mv.setVisibility(View.VISIBLE);
                        mLayout_location.setVisibility(View.GONE);
                        scrollView.setVisibility(View.GONE);
                        radioGroup1.setVisibility(View.GONE);
                        edtType.setVisibility(View.GONE);
                        break;
                    case "CusLS": //连锁店类型
                        // The tree popup sets the field's text itself, so this branch needs no
                        // choice dialog.
                        mv.setHint(R.string.info_kpi_input_type_hint_single_choice);
                        mv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The popup is built once, from the entity that owned this row
                                // when it was first tapped, and shown under whichever field is
                                // tapped later.
                                if (mChainStoreTree == null) {
                                    mChainStoreTree = new TreePopupWindow<ProductPinLeiOrFenLeiEntity>(mContext,item.getListChainStore());
                                    mChainStoreTree.setClickMode(BasePopupWindow4Tree.ClickMode.LeafNodeOnly);
                                    mChainStoreTree.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<ProductPinLeiOrFenLeiEntity>() {
                                        @Override
                                        public void onTreeNodeClick(ProductPinLeiOrFenLeiEntity node1) {
                                            String key = node1.getKey();
                                            // Text goes to the popup's anchor view, the field the
                                            // popup was last shown under. Writing to a captured
                                            // view could hit a view that has since been recycled.
                                            MultiAutoCompleteTextView multiAutoCompleteTextView = (MultiAutoCompleteTextView)mChainStoreTree.getPopupWindowAnchorView();
                                            multiAutoCompleteTextView.setText(node1.getName());
                                            // Stores the leaf's key and name as the single choice.
                                            // LeafNodeOnly mode means only leaf nodes reach this
                                            // callback.
                                            item.setSingleChoiceKeyValueEntity(new KeyValueEntity(key,String.valueOf(node1.getName())));
                                        }
                                    });
                                }
                                mChainStoreTree.showAsDropDown(v);
                            }
                        });
                        // Shows the stored value, so a recycled field never keeps the previous
                        // row's text.
                        mv.setText(item.getInputValueForShow());
                        mv.setVisibility(View.VISIBLE);
                        mLayout_location.setVisibility(View.GONE);
                        scrollView.setVisibility(View.GONE);
                        radioGroup1.setVisibility(View.GONE);
                        edtType.setVisibility(View.GONE);

                        break;
                    case "CusQD": //渠道
                        // Same pattern as the chain store branch, using the channel tree and the
                        // channel list.
                        mv.setHint(R.string.info_kpi_input_type_hint_single_choice);
                        mv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mChannelTree == null) {
                                    mChannelTree = new TreePopupWindow<ProductPinLeiOrFenLeiEntity>(mContext,item.getListChannel());
                                    mChannelTree.setClickMode(BasePopupWindow4Tree.ClickMode.LeafNodeOnly);
                                    mChannelTree.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<ProductPinLeiOrFenLeiEntity>() {
                                        @Override
                                        public void onTreeNodeClick(ProductPinLeiOrFenLeiEntity node1) {
                                            String key = node1.getKey();
                                            MultiAutoCompleteTextView multiAutoCompleteTextView = (MultiAutoCompleteTextView)mChannelTree.getPopupWindowAnchorView();
                                            multiAutoCompleteTextView.setText(node1.getName());
                                            item.setSingleChoiceKeyValueEntity(new KeyValueEntity(key,String.valueOf(node1.getName())));
                                        }
                                    });
                                }
                                mChannelTree.showAsDropDown(v);
                            }
                        });
                        mv.setText(item.getInputValueForShow());
                        mv.setVisibility(View.VISIBLE);
                        mLayout_location.setVisibility(View.GONE);
                        scrollView.setVisibility(View.GONE);
                        radioGroup1.setVisibility(View.GONE);
                        edtType.setVisibility(View.GONE);
                        break;
                    case "XZQY": {
                        mv.setHint(R.string.info_kpi_input_type_hint_single_choice);
                        mv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Builds a new region tree dialog on every tap, titled with the
                                // field label and filled with the entity's tree nodes.
                                StateRegionTreeEntityV2.TreeDialog4StateRegion treeDialog4StateRegion = new StateRegionTreeEntityV2.TreeDialog4StateRegion(CustomerCprAdapter.this.mContext
                                        , item.getLableText(), item.getTreeNodeList()
                                        , new TreeDialog.OnTreeNodeClickListener() {
                                    @Override
                                    public void onTreeNodeClick(TreeNode node) {
                                        // The chosen node is saved in the entity's node map under
                                        // its id. The next open can then preselect it by the
                                        // stored single-choice key.
                                        if (!item.getTreeNodeMap().containsKey(node.getID())) {
                                            item.getTreeNodeMap().put(node.getID(), node);
                                        }
                                        item.setSingleChoiceKeyValueEntity(node.getID(), node.getName());
                                        ((MultiAutoCompleteTextView) v).setText(item.getInputValueForShow());
                                    }
                                });
                                // The dialog opens on the node stored under the current choice
                                // key, or with no default node when the key has no entry.
                                treeDialog4StateRegion.show(item.getTreeNodeMap().get(item.getSingleChoiceKey()));
                            }
                        });
                        mv.setText(item.getInputValueForShow());
                        mv.setVisibility(View.VISIBLE);
                        mLayout_location.setVisibility(View.GONE);
                        scrollView.setVisibility(View.GONE);
                        radioGroup1.setVisibility(View.GONE);
                        edtType.setVisibility(View.GONE);
                        break;
                    }
                    case "ORG": {
                        mv.setHint(R.string.info_kpi_input_type_hint_single_choice);
                        mv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Default node: first the node under the stored input value, then
                                // the node for the last logged-in user's organisation id. If
                                // neither exists, the dialog gets null.
                                TreeNode defaultTreeNode = item.getTreeNodeMap().get(item.getHadInputValue());
                                if (defaultTreeNode == null)
                                    defaultTreeNode = item.getTreeNodeMap().get(VSfaConfig.getLastLoginEntity().getOrgID());
                                TreeDialog treeDialog = new TreeDialog(CustomerCprAdapter.this.mContext
                                        , item.getLableText(), item.getTreeNodeList()
                                        , new TreeDialog.OnTreeNodeClickListener() {
                                    @Override
                                    public void onTreeNodeClick(TreeNode node) {
                                        // Stores the chosen node's id and name, then shows the
                                        // entity's display value in the tapped field.
                                        item.setSingleChoiceKeyValueEntity(new KeyValueEntity(node.getID(), node.getName()));
                                        ((MultiAutoCompleteTextView) v).setText(item.getInputValueForShow());
                                    }
                                });
                                treeDialog.show(defaultTreeNode);
                            }
                        });
                        mv.setText(item.getInputValueForShow());
                        mv.setVisibility(View.VISIBLE);
                        mLayout_location.setVisibility(View.GONE);
                        scrollView.setVisibility(View.GONE);
                        radioGroup1.setVisibility(View.GONE);
                        edtType.setVisibility(View.GONE);
                        break;
                    }
                    case "map": //定位控件
                        // The first stored value must hold at least two comma-separated parts
                        // before the label is filled. Example: "121.5,31.2" splits into "121.5"
                        // and "31.2", and those two fill the formatted label. A value with no
                        // comma leaves the text untouched.
                        if (item.getHadInputOrChoiceValues().size() > 0) {
                            String[] strings = item.getHadInputOrChoiceValues().get(0).split(",");
                            if (strings.length > 1) {
                                mTv_LngLat.setText(String.format(TextUtils.getString(R.string.label_LatitudeAndLongitude), strings[0], strings[1]));
                            }
                        }
                        // Tapping anywhere on the row shows a locating hint and starts location
                        // through the host. mContext must be a CustomerDynamicAddActivity, or the
                        // cast throws ClassCastException.
                        cachedView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mTv_LngLat.setHint(R.string.info_InTheLocation);
                                ToastEx.show(R.string.info_InTheLocation);
                                ((CustomerDynamicAddActivity)mContext).beginLocation();
                            }
                        });
                        mLayout_location.setVisibility(View.VISIBLE);
                        scrollView.setVisibility(View.GONE);
                        radioGroup1.setVisibility(View.GONE);
                        mv.setVisibility(View.GONE);
                        edtType.setVisibility(View.GONE);
                        // Same add or edit permission rule as the other controls. A locked row
                        // also hides the point icon, keeping its space with INVISIBLE.
                        if ( (mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode&& item.getIsCanBeEditedApp())
                                ||(mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && item.getIsCanBeAddApp())) {
                            cachedView.setEnabled(true);
                            mTv_LngLat.setEnabled(true);
                            image_point.setEnabled(true);
                            image_point.setVisibility(View.VISIBLE);
                        } else {
                            cachedView.setEnabled(false);
                            mTv_LngLat.setEnabled(false);
                            image_point.setEnabled(false);
                            image_point.setVisibility(View.INVISIBLE);
                        }
                        break;
                    default:
                        // Unknown control key: every input control is hidden, only the label
                        // stays, and a warning is logged with the key.
                        txvLabel.setVisibility(View.VISIBLE);
                        mv.setVisibility(View.GONE);
                        mLayout_location.setVisibility(View.GONE);
                        scrollView.setVisibility(View.GONE);
                        radioGroup1.setVisibility(View.GONE);
                        edtType.setVisibility(View.GONE);
                        LogEx.w("CustomerCprAdapter", "\u672a\u77e5\u5ba2\u6237\u52a8\u6001\u5c5e\u6027", item.getCtlTypeKey());
                        break;
                }
                break;
        }
        // 下拉框所在的容器与下拉框同时显示或隐藏
        ((View) mv.getParent()).setVisibility(mv.getVisibility());

        // Edit mode checks the edited-in-app flag and add mode checks the added-in-app flag. Any
        // other mode value gives false.
        boolean isCanBeEdited = mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && item.getIsCanBeEditedApp()
                || mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && item.getIsCanBeAddApp();
        // A null relative-edit flag counts as editable. Only an explicit false locks the field.
        boolean isRelativeFieldCanEdit = item.isRelativeFieldCanEdit() == null ||
                        item.isRelativeFieldCanEdit();
        // This runs after the switch, so it overrides the enabled and focusable state set inside
        // the cases. Read-only mode, a missing permission or a relative lock each disable both the
        // drop-down and the text box.
        if (item.isReadOnlyMode() || !isCanBeEdited || !isRelativeFieldCanEdit) {
            mv.setHint("");
            mv.setEnabled(false);
            mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edtType.setHint("");
            edtType.setEnabled(false);
            edtType.setFocusable(false);
            edtType.setFocusableInTouchMode(false);

            // A relative lock replaces the cleared hints with the a1000 string, so the user sees
            // why the field is disabled.
            if (!isRelativeFieldCanEdit) {
                edtType.setHint(TextUtils.getString(R.string.a1000));
                mv.setHint(TextUtils.getString(R.string.a1000));
            }
        } else {
            // The arrow icon is shown again, because a recycled view may have had it removed by
            // the locked branch or by an empty option list.
            mv.setEnabled(true);
            mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
            edtType.setFocusable(true);
            edtType.setFocusableInTouchMode(true);
            edtType.setEnabled(true);
        }
        // Same rule the watcher applies after each text change, so the clean button starts out in
        // the right state before any edit.
        if(mv.getVisibility() == View.VISIBLE && mv.isEnabled() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mv.getText())){
            btnClean.setVisibility(View.VISIBLE);
        }else{
            btnClean.setVisibility(View.GONE);
        }
        return cachedView;
    }

    /**
     * Sets up a drop-down that opens a multi-choice dialog. With no options, the field shows only
     * the current text, a no-options hint and no arrow, and taps do nothing.
     */
    private void getView_Other_InitMultiChoice(final CM11_BasiceDataConfigEntity item, final MultiAutoCompleteTextView mv) {
        if (item.convertCategoryListString2KeyValue().size() == 0) {
            mv.setHint(TextUtils.getString(R.string.a1006));
            mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // The current selection is shown even when no options exist, so stored values stay
            // visible.
            mv.setText(item.getMultiChoiceKeyValueEntity4DisplayString());
            mv.setOnClickListener(null);
        } else {
            mv.setHint(R.string.info_kpi_input_type_hint_multi_choice);
            mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
            mv.setText(item.getMultiChoiceKeyValueEntity4DisplayString());
            mv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v23) {
                    // The dialog is built again on every tap from the entity's options and current
                    // selection, so it always reflects the latest state.
                    MessageUtils.showMultiChoiceListDialog(mContext
                            , item.getLableText()
                            , item.convertCategoryListString2KeyValue()
                            , item.getMultiChoiceKeyValueEntity()
                            , new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                                @Override
                                public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                    // Options and selected entries are matched by key alone, so
                                    // entries with the same key but different labels count as the
                                    // same item.
                                    return item1.getKey().equals(item2.getKey());
                                }
                            }, new MessageUtils.OnMultiItemsSelectedListener<KeyValueEntity>() {
                                @Override
                                public void OnMultiItemsSelected(@Nullable List<KeyValueEntity> multiChoiceKeyValueEntity) {
                                    // The entity's list is cleared and refilled in place, not
                                    // replaced, so anything holding that list sees the new
                                    // selection. A null or empty result leaves the selection
                                    // empty.
                                    item.getMultiChoiceKeyValueEntity().clear();
                                    if (multiChoiceKeyValueEntity != null && multiChoiceKeyValueEntity.size() > 0) {
                                        item.getMultiChoiceKeyValueEntity().addAll(multiChoiceKeyValueEntity);
                                    }
                                    mv.setText(item.getMultiChoiceKeyValueEntity4DisplayString());
                                }
                            });
                }
            });
        }
    }

    /**
     * Single-choice twin of the method above. It shows the stored single value, and with no
     * options it disables the tap.
     */
    private void getView_Other_InitSingleChoice(final CM11_BasiceDataConfigEntity item, final MultiAutoCompleteTextView mv) {
        if (item.convertCategoryListString2KeyValue().size() == 0) {
            mv.setHint(TextUtils.getString(R.string.a1006));
            mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mv.setText(item.getSingleChoiceValue());
            mv.setOnClickListener(null);
        } else {
            mv.setHint(R.string.info_kpi_input_type_hint_single_choice);
            mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
            mv.setText(item.getSingleChoiceValue());
            mv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v23) {
                    // Opens a single-choice dialog from the entity's options, with the current
                    // single choice as the preselected item.
                    MessageUtils.showSingleChoiceListDialog(mContext
                            , item.getLableText()
                            , item.convertCategoryListString2KeyValue()
                            , item.getSingleChoiceKeyValueEntity()
                            , new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                                @Override
                                public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                    return item1.getKey().equals(item2.getKey());
                                }
                            }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                                @Override
                                public void OnSingleItemsSelected(@Nullable KeyValueEntity singleChoiceKeyValueEntity) {
                                    // The result may be null, and it is passed on to the entity
                                    // unchanged before the field text is refreshed.
                                    item.setSingleChoiceKeyValueEntity(singleChoiceKeyValueEntity);
                                    mv.setText(item.getSingleChoiceValue());
                                }
                            });
                }
            });
        }
    }

    /**
     * Built on first use. Every radio button and check box shares this one object.
     */
    private ViewGroup.LayoutParams getLayoutParams() {
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return layoutParams;
    }

    private ViewGroup.LayoutParams getLinearLayoutParams() {
        if (linearLayoutParams == null) {
            // Width is a sixth of the screen and height is 40dp. Example: on a 1080-pixel-wide
            // screen each thumbnail is 180 pixels wide.
            linearLayoutParams = new LinearLayout.LayoutParams(ScreenUtils.getWidthPixels() / 6, ScreenUtils.dip2px(40));
        }
        return linearLayoutParams;
    }

    /**
     * 装载子视图
     *
     * @param linearLay       容器布局
     * @param dataConfigEntity 每一条数据的实体类
     */
    private void addLinearLayoutChildView(final LinearLayout linearLay, final CM11_BasiceDataConfigEntity dataConfigEntity) {
        ImageView imageView;
        List<PhotoPanelEntity> photoPanelEntities = dataConfigEntity.getHadTakedPhotos();
        linearLay.removeAllViews();
        for (int i = 0; i < photoPanelEntities.size(); i++) {
            final String originalPath = photoPanelEntities.get(i).getOriginalPath();
            imageView = createImageView(dataConfigEntity);
            // Photos with an empty path still get a thumbnail, showing only the add-image
            // background.
            if (!TextUtils.isEmpty(originalPath)) {
                ImageUtils.setImageViewBitmap(imageView, originalPath);
            }
            // The id is the photo's index in the list. The delete menu removes that index and the
            // viewer opens at it.
            imageView.setId(i);
            linearLay.addView(imageView);
            setImageViewClickListener(imageView);
        }
        // No photos: a single placeholder keeps the default id View.NO_ID, which is -1, and a tap
        // on it asks the handler to take a photo.
        if (photoPanelEntities.size() == 0) {
            imageView = createImageView(dataConfigEntity);
            linearLay.addView(imageView);
            setImageViewClickListener(imageView);
        }
    }


    /**
     * Each thumbnail carries the entity as its tag, so the click handlers can reach the photo list
     * and the permission flags.
     */
    private ImageView createImageView(CM11_BasiceDataConfigEntity dataConfigEntity) {
        ImageView imageView = new ImageView(mContext);
        // The shared params object is cast to LinearLayout params. Setting a 24dp left margin
        // changes it for every thumbnail that uses it.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLinearLayoutParams();
        lp.setMargins(ScreenUtils.dip2px(24), 0, 0, 0);
        imageView.setTag(dataConfigEntity);
        imageView.setLayoutParams(lp);
        // Background set to the add-image drawable. A loaded bitmap is set as the image and drawn
        // over it.
        imageView.setBackgroundResource(R.drawable.ic_add_image);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;

    }

    /**
     * 弹出对话窗口
     *
     * @param clickView 点击的Iamgeview
     */
    private void creteDialogMenu(final View clickView) {
        AlertDialog.Builder builder = getDialogBuild();
        final CM11_BasiceDataConfigEntity entity = (CM11_BasiceDataConfigEntity) clickView.getTag();
        // True when the current mode forbids editing this field. It blocks delete only, so locked
        // photos can still be viewed.
        final boolean b =(
                        (mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && !entity.getIsCanBeEditedApp()) ||
                        (mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && !entity.getIsCanBeAddApp())
                );
        builder.setItems(builderContextItems, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        List<PhotoPanelEntity> list = entity.getHadTakedPhotos();
                        if(list.size()>0) {
                            // The viewer gets the whole photo list and starts at the tapped
                            // thumbnail's index. An empty list opens nothing.
                            ShowBigPicActivity.showImage(mContext, list, clickView.getId(), new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                @Override
                                public String getImagePath(PhotoPanelEntity photoPanelEntity) {
                                    return photoPanelEntity.getOriginalPath();
                                }
                            });
                        }
                        break;
                    }
                    case 1: {
                        // Locked field: a toast is shown and the method returns before
                        // dialog.dismiss, so nothing is removed.
                        if(b) {
                            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_DoNotEdit));
                            return;
                        }else {
                            List<PhotoPanelEntity> list = entity.getHadTakedPhotos();
                            // Guards against an empty list before the index removal below.
                            if (list.isEmpty()) return;
                            // Delete removes only the clicked thumbnail's photo, whose index is
                            // the thumbnail's id. Then the handler is told to refresh.
                            list.remove(clickView.getId());
                            mHandler.obtainMessage(MSG_WHAT_DELETE_INDEX_PHOTO).sendToTarget();
                        }
                        break;
                    }
                }
                dialog.dismiss();
            }
        });
        // The menu can be closed with Back or by tapping outside without choosing.
        builder.setCancelable(true);
        builder.show();
    }

    private AlertDialog.Builder getDialogBuild() {
        // One builder for the adapter's life, so each menu reuses it with fresh items and
        // listener.
        if (builder == null) {
            builder = new AlertDialog.Builder(mContext);
        }
        return builder;
    }

    /**
     * Routes thumbnail taps: a photo opens the menu, the placeholder asks to take a photo. The id
     * set in addLinearLayoutChildView decides which.
     */
    private void setImageViewClickListener(ImageView imageView) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Photo thumbnails carry ids 0, 1, 2 and so on. Only the placeholder keeps -1.
                if (v.getId() != -1) {
                    creteDialogMenu(v);
                } else {
                    final CM11_BasiceDataConfigEntity entity = (CM11_BasiceDataConfigEntity) v.getTag();
                    // Same permission rule as the delete menu. A locked field gets a toast and no
                    // message is sent.
                    final boolean b =(
                            mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && !entity.getIsCanBeEditedApp()
                                    ||
                                    mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && !entity.getIsCanBeAddApp()
                    );
                    if(b){
                        ToastEx.makeTextAndShowShort(mContext.getString(R.string.info_DoNotEdit));
                    }else {
                        // The tapped placeholder travels in obj, so the receiver knows which view
                        // started the photo request.
                        Message message = mHandler.obtainMessage(MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW);
                        message.obj = v;
                        message.sendToTarget();
                    }
                }
            }
        });
    }

    /**
     * Prepares a recycled EditText for one entity: input type, editability, hint, current text,
     * and the text and focus listeners. The old watcher must come off before setText, or binding
     * would write this row's text into the previous row's entity.
     */
    private void initEditText(EditText editText, int inputType, int hintResId, CM11_BasiceDataConfigEntity item,View.OnClickListener onClickListener){
        // The watcher in the tag is the one added on the last bind of this view. Removing it stops
        // the coming setText from reaching that entity.
        CustomerCprTextWatcher oldTextWatcher = (CustomerCprTextWatcher)editText.getTag();
        if(oldTextWatcher != null){
            editText.removeTextChangedListener(oldTextWatcher);
        }
        // Dropping focus keeps a recycled view from holding a cursor from the previous row.
        if (editText.isFocusable()) {
            editText.clearFocus();
        }
        editText.setOnClickListener(onClickListener);
        editText.setInputType(inputType);
        // Single-line mode is turned off only when the multi-line flag is present. Number and date
        // types never carry it.
        boolean isMultiLine = (InputType.TYPE_TEXT_FLAG_MULTI_LINE & inputType) != 0;
        editText.setSingleLine(!isMultiLine);

        // Edit mode checks the edited-in-app flag and add mode checks the added-in-app flag. The
        // hint is shown only when the field is editable.
        final boolean b =((mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && item.getIsCanBeEditedApp()||
                mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && item.getIsCanBeAddApp()));
        if(b){
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setHint(hintResId);
        }else{
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setHint("");
        }

        // The default value is used only in add mode, only when it is not empty and only while
        // nothing is stored. Otherwise the stored value is shown.
        if(mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && !TextUtils.isEmpty(item.getDefValue()) && TextUtils.isEmpty(item.getHadInputValue())){
            editText.setText(item.getDefValue());
        }else {
            editText.setText(item.getInputValueForShow());
        }

        // Puts the cursor at the end of the newly set text.
        editText.setSelection(editText.length());

        // Each entity keeps one watcher across binds, so whichever view shows the entity writes
        // into the same watcher.
        CustomerCprTextWatcher customerCprTextWatcher = item.getEditTextWatcher();
        if(customerCprTextWatcher == null){
            customerCprTextWatcher = new CustomerCprTextWatcher();
            item.setEditTextWatcher(customerCprTextWatcher);
        }
        // The watcher is added only after setText, so showing the stored value is not recorded as
        // user input.
        customerCprTextWatcher.setCurrentEntity(item, mCurrentAddOrEditMode);
        editText.addTextChangedListener(customerCprTextWatcher);
        editText.setTag(customerCprTextWatcher);

        // The decimal test runs first because a decimal type also carries TYPE_CLASS_NUMBER.
        // Example: case 7 passes this test and case 6 fails it but passes the next one. Text and
        // date classes pass neither, since their class bits do not include TYPE_CLASS_NUMBER.
        if((inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0){
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view23, boolean b) {
                    // On losing focus, non-blank text is rewritten through NumberUtils.getPrice
                    // and the cursor moves to the end. Blank text is left alone.
                    if(!b) {
                        EditText multiAutoCompleteTextView = (EditText) view23;
                        if(!TextUtils.isEmptyOrOnlyWhiteSpace(multiAutoCompleteTextView.getText())){
                            multiAutoCompleteTextView.setText(NumberUtils.getPrice(multiAutoCompleteTextView.getText()));
                            multiAutoCompleteTextView.setSelection(multiAutoCompleteTextView.length());
                        }
                    }
                }
            });
        }else if((inputType & InputType.TYPE_CLASS_NUMBER) != 0){
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view23, boolean b) {
                    // Same as the decimal branch but uses NumberUtils.getInt.
                    if(!b){
                        EditText multiAutoCompleteTextView = (EditText)view23;
                        if(!TextUtils.isEmptyOrOnlyWhiteSpace(multiAutoCompleteTextView.getText())){
                            multiAutoCompleteTextView.setText(NumberUtils.getInt(multiAutoCompleteTextView.getText()));
                            multiAutoCompleteTextView.setSelection(multiAutoCompleteTextView.length());
                        }
                    }
                }
            });
        }else {
            // Text and date fields get no focus listener, which clears any number formatter left
            // by a previous row.
            editText.setOnFocusChangeListener(null);
        }
    }

    /**
     * Toggles the clean button for a drop-down field as its text changes, and clears both the
     * field and its entity when the button is tapped. One instance belongs to each recycled row
     * view.
     */
    public static class MultiAutoCompleteTextViewTextWatcher implements TextWatcher,View.OnClickListener{
        /**
         * Rebound by getView on every bind, so the button always clears the entity now shown in
         * the row.
         */
        public CM11_BasiceDataConfigEntity CM11;
        public TextView mv;
        public View btnClean;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The fields are null until getView first fills them. Until then there is nothing to
            // toggle.
            if(mv == null || btnClean == null)return;
            // The button shows only for a visible, enabled field with non-blank text.
            if(mv.getVisibility() == View.VISIBLE && mv.isEnabled() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mv.getText())){
                btnClean.setVisibility(View.VISIBLE);
            }else{
                btnClean.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // v is the clean button, whose tag is this same watcher, so oldTextWatcher.mv is the
            // drop-down field of this row.
            MultiAutoCompleteTextViewTextWatcher oldTextWatcher = (MultiAutoCompleteTextViewTextWatcher)v.getTag();
            if(oldTextWatcher != null && oldTextWatcher.mv != null && CM11 != null){
                // Setting null text fires afterTextChanged, which hides the clean button. The
                // entity's input value is then cleared to match.
                oldTextWatcher.mv.setText(null);
                CM11.clearInputValue();
            }
        }
    }
}
