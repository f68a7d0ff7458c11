/*
 * Binds each customer attribute config entry to one reusable row, choosing by the entry's control
 * type between a text field, a radio or checkbox group, a tap-to-pick text view that opens list,
 * tree or date dialogs, a location row, or a photo strip. getView resets the recycled row and runs
 * one branch of a type switch, which sets that branch's widgets and listeners and picks the
 * visible section. A shared lock step then disables inputs when isLocked says so. Edits flow
 * straight back into the entry through listeners and watchers that are pointed at the current
 * entry on each bind. Work the adapter does not do itself, such as taking a photo, redrawing after
 * a photo is deleted or reacting to a dealer choice, goes to the caller's Handler as messages with
 * the public what codes.
 */
package net.fentalio.vsfa.v102v.customer.cpr;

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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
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
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.WebApi4GetDealersByStateRegion;
import net.fentalio.vsfa.v104v.work.cpr.HorizonScrollView;

public class CustomerCprAdapter extends BaseAdapterEx2<CM11_BasiceDataConfigEntity> {
    /**
     * What codes for messages sent to the Handler given in the constructor, each through
     * obtainMessage and sendToTarget. The 779 and 780 messages carry the entry in obj, while 781
     * and 782 carry nothing.
     */
    public static final int MSG_WHAT_TAKE_PHOTO_FROM_统一社会信用代码 = 779;
    public static final int MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW = 780;
    public static final int MSG_WHAT_DELETE_INDEX_PHOTO = 781;
    public static final int MSG_WHAT_WHEN_ON_JXS_SELECTED = 782;
    /**
     * Receives every message the adapter sends; the photo, delete and dealer paths call
     * obtainMessage on it with no null check, so it must be set.
     */
    private final Handler mHandler;
    /**
     * Fixed for the adapter's life; each permission check in this class reads it to choose between
     * getIsCanBeEditedApp and getIsCanBeAddApp.
     */
    private final CustomerAddOrEditMode mCurrentAddOrEditMode;
    public CustomerCprAdapter(Context context, List<CM11_BasiceDataConfigEntity> list, CustomerAddOrEditMode addOrEditMode, Handler handler) {
        super(context, R.layout.customer_cpr_item, list);
        mCurrentAddOrEditMode = addOrEditMode;
        mHandler = handler;
    }
    private ViewGroup.LayoutParams mLayoutParams;
    /**
     * Created on first use, then the same instance is handed to every radio button and checkbox
     * the adapter inflates, full width and as tall as its content.
     */
    private ViewGroup.LayoutParams getLayoutParams(){
        if(mLayoutParams == null)
        {
            mLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return mLayoutParams;
    }
    private ViewGroup.LayoutParams mLinearLayoutParams;
    /**
     * Sized once on first use: each photo thumbnail is a sixth of the screen width wide and 40 dp
     * tall, so on a 1080 px wide screen a thumbnail is 180 px across. createImageView sets the
     * same left margin on this one shared object for every thumbnail.
     */
    private ViewGroup.LayoutParams getLinearLayoutParams(){
        if(mLinearLayoutParams == null)
        {
            mLinearLayoutParams = new LinearLayout.LayoutParams(ScreenUtils.getWidthPixels() / 6, ScreenUtils.dip2px(40));
        }
        return mLinearLayoutParams;
    }
    @Override
    public View getView(int position, @NonNull View convertView, ViewGroup parent, @NonNull CM11_BasiceDataConfigEntity item) {
        // The entry goes on the row as its tag, and any row-wide click listener left by the map
        // branch is cleared, so a recycled row does not keep it.
        convertView.setTag(item);
        convertView.setOnClickListener(null);
        TextView txvStar = convertView.findViewById(R.id.txvStar);
        TextView txvLabel = convertView.findViewById(R.id.txvLabel);
        // The star marks a required field. With no relative-field state it follows
        // getIsRequiredFill being "1". Once a relative field has set a state, that state wins: a
        // field with getIsRequiredFill "1" but isRelativeFieldCanEdit false shows no star.
        if((item.isRelativeFieldCanEdit() == null && "1".equals(item.getIsRequiredFill()))
                || (item.isRelativeFieldCanEdit() != null && item.isRelativeFieldCanEdit() && item.isRelativeFieldRequiredFill())){
            txvStar.setVisibility(View.VISIBLE);
        } else {
            txvStar.setVisibility(View.INVISIBLE);
        }
        txvLabel.setText(item.getLableText());
        txvLabel.append(":");
        final LinearLayout linearLayoutView = convertView.findViewById(R.id.linearLayThum);
        final HorizonScrollView scrollView = convertView.findViewById(R.id.scrollView);
        EditTextEx edtType = convertView.findViewById(R.id.edtType);
        View btnClean = convertView.findViewById(R.id.btnClean);
        MultiAutoCompleteTextView mv = convertView.findViewById(R.id.multiAutoCompleteTextView1);
        // The clear-button watcher is kept as the tag of mv, so it is created and attached once
        // per row view. Later binds only point it at the new entry, which stops watchers piling up
        // on a recycled row.
        MultiAutoCompleteTextViewTextWatcher txtWatcher = (MultiAutoCompleteTextViewTextWatcher)mv.getTag();
        if(txtWatcher == null){
            txtWatcher = new MultiAutoCompleteTextViewTextWatcher();
            mv.setTag(txtWatcher);
            mv.addTextChangedListener(txtWatcher);
            // The clear button takes the same watcher as its tag and as its click listener, so a
            // click clears the text of mv and the value of whichever entry the row shows at that
            // moment.
            btnClean.setTag(txtWatcher);
            btnClean.setOnClickListener(txtWatcher);
        }
        txtWatcher.CM11 = item;
        txtWatcher.btnClean = btnClean;
        txtWatcher.mv = mv;
        RadioGroup rdGroup = convertView.findViewById(R.id.radioGroup1);
        LinearLayout llLocation = convertView.findViewById(R.id.Layout_location);
        TextView edtLocation = convertView.findViewById(R.id.edtLNGLAG);
        ImageView ivPoint = convertView.findViewById(R.id.imagePoint);
        // The AI button and spacer are reset on every bind because only the CusJYZZ branch shows
        // the button and hides the spacer.
        ImageView btnAi = convertView.findViewById(R.id.btnAI);
        btnAi.setVisibility(View.GONE);
        btnAi.setOnClickListener(null);
        View spacer = convertView.findViewById(R.id.spacer);
        spacer.setVisibility(View.VISIBLE);
        // Every section starts hidden except the label. The chosen branch turns on only its own
        // section, and all visibilities are applied together after the switch.
        int txvLabelVisibility = View.VISIBLE;
        int choiceVisibility = View.GONE;
        int rdoGVisibility = View.GONE;
        int edtTypeVisibility = View.GONE;
        int lllocationVisibility = View.GONE;
        int scrollViewVisibility = View.GONE;
        // Numeric codes 1 to 3 and 5 to 12 pick a built-in control. Any other number, including 4,
        // falls to the default branch, which matches the raw key as a string.
        switch (item.getCtlTypeKeyAsInt()){
            case 1:
//                1，文本框，支持任意字符，无字数限制
                initEditText(edtType,InputType.TYPE_CLASS_TEXT,R.string.info_kpi_input_type_hint_text,item,null);
                edtTypeVisibility = View.VISIBLE;
                break;
            case 2:
//                2，单选框
                rdGroup.clearCheck();
                rdGroup.removeAllViews();
                // First bind of this entry: one radio button per choice, tagged with its key and
                // label, checked when the key matches the stored single choice, enabled by the
                // mode's flag, and kept in the entry's list for later binds.
                if(item.getChoiceItemViews() == null || item.getChoiceItemViews().size() == 0){
                    for (String key : item.getChoiceArray().keySet()) {
                        RadioButton radioButton = (RadioButton) mInflater.inflate(R.layout.customer_cpr_item_radio, parent, false);
                        radioButton.setLayoutParams(getLayoutParams());
                        radioButton.setText(item.getChoiceArray().get(key));
                        radioButton.setTag(new KeyValueEntity(key, item.getChoiceArray().get(key)));
                        radioButton.setChecked(key.equals(item.getSingleChoiceKey()));//默认选中的radioButton
                        radioButton.setOnCheckedChangeListener(new OnRadioButtonCheckedChangeListener(item));
                        // In EditMode the edit flag decides whether the button can be used; in any
                        // other mode the add flag decides.
                        radioButton.setEnabled(mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode ? item.getIsCanBeEditedApp() : item.getIsCanBeAddApp());
                        rdGroup.addView(radioButton);
                        item.addChoiceItemView(radioButton);
                    }
                }
                else
                {
                    rdGroup.removeAllViews();
                    // Later binds reuse the kept buttons. The listener is removed before
                    // setChecked, so restoring the stored state does not write back into the
                    // entry, and is then put back.
                    for (View child : item.getChoiceItemViews()) {
                        RadioButton radioButton = (RadioButton) child;
                        KeyValueEntity kv = (KeyValueEntity)child.getTag();
                        radioButton.setTag(kv);
                        radioButton.setOnCheckedChangeListener(null);
                        radioButton.setChecked(kv.getKey().equals(item.getSingleChoiceKey()));
                        radioButton.setOnCheckedChangeListener(new OnRadioButtonCheckedChangeListener(item));
                        // A kept button that still sits in another row's group cannot be added
                        // here, since Android rejects adding a view that already has a parent.
                        // Instead, a fresh copy with the same text, tag, state and listener is
                        // inflated, and this copy is not added to the kept list.
                        if(child.getParent() != null)
                        {
                             radioButton = (RadioButton) mInflater.inflate(R.layout.customer_cpr_item_radio, parent, false);
                            radioButton.setLayoutParams(this.getLayoutParams());
                            radioButton.setText(((RadioButton)child).getText());
                            radioButton.setTag(kv);
                            radioButton.setChecked(kv.getKey().equals(item.getSingleChoiceKey()));
                            radioButton.setOnCheckedChangeListener(new OnRadioButtonCheckedChangeListener(item));
                            radioButton.setEnabled(mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode ? item.getIsCanBeEditedApp() : item.getIsCanBeAddApp());
                            rdGroup.addView(radioButton);
                        }else{
                            rdGroup.addView(child);
                        }
                    }
                }
                rdoGVisibility = View.VISIBLE;
                break;
            case 3:
//                3，多选
                rdGroup.removeAllViews();
                // Same scheme as the radio branch. Checkboxes are built once per entry and checked
                // when getMultiChoiceItemByKey finds their key. On later binds each one is
                // reattached, or copied when it is still attached elsewhere.
                if(item.getChoiceItemViews() == null || item.getChoiceItemViews().size() == 0) {
                    for (String key : item.getChoiceArray().keySet()) {
                        CheckBox checkBoxItem = (CheckBox) mInflater.inflate(R.layout.customer_cpr_item_check, parent, false);
                        checkBoxItem.setLayoutParams(getLayoutParams());
                        checkBoxItem.setText(item.getChoiceArray().get(key));
                        checkBoxItem.setTag(new KeyValueEntity(key, item.getChoiceArray().get(key)));
                        checkBoxItem.setChecked(item.getMultiChoiceItemByKey(key) != null);//默认选中的
                        checkBoxItem.setOnCheckedChangeListener(new OnCheckBoxCheckedChangeListener(item));
                        checkBoxItem.setEnabled(mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode ? item.getIsCanBeEditedApp() : item.getIsCanBeAddApp());
                        rdGroup.addView(checkBoxItem);
                        item.addChoiceItemView(checkBoxItem);
                    }
                }else{
                    rdGroup.removeAllViews();
                    for (View child : item.getChoiceItemViews()) {
                        KeyValueEntity kv = (KeyValueEntity)child.getTag();
                        CheckBox checkBoxItem = (CheckBox) child;
                        checkBoxItem.setTag(kv);
                        // The listener is removed before setChecked, so reapplying the stored
                        // state does not call addMultiChoiceItem.
                        checkBoxItem.setOnCheckedChangeListener(null);
                        checkBoxItem.setChecked(item.getMultiChoiceItemByKey(kv.getKey())!=null);
                        checkBoxItem.setOnCheckedChangeListener(new OnCheckBoxCheckedChangeListener(item));
                        if(child.getParent() != null)
                        {
                            checkBoxItem = (CheckBox) mInflater.inflate(R.layout.customer_cpr_item_check, parent, false);
                            checkBoxItem.setLayoutParams(this.getLayoutParams());
                            checkBoxItem.setText(((CheckBox)child).getText());
                            checkBoxItem.setTag(child.getTag());
                            checkBoxItem.setChecked(item.getMultiChoiceItemByKey(kv.getKey())!=null);
                            checkBoxItem.setOnCheckedChangeListener(new OnCheckBoxCheckedChangeListener(item));
                            checkBoxItem.setEnabled(mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode ? item.getIsCanBeEditedApp() : item.getIsCanBeAddApp());
                            rdGroup.addView(checkBoxItem);
                        }else{
                            rdGroup.addView(child);
                        }
                    }
                }
                rdoGVisibility = View.VISIBLE;
                break;
            case 5:
//                5，单选，非枚举
                getView_Other_InitSingleChoice(item, mv);
                choiceVisibility = View.VISIBLE;
                break;
            case 6:
//                6，数字（仅支持0-9）
                initEditText(edtType,InputType.TYPE_CLASS_NUMBER,R.string.info_kpi_input_type_hint_number,item, null);
                edtTypeVisibility = View.VISIBLE;
                break;
            case 7:
//                7，小数
                initEditText(edtType,InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_NUMBER,R.string.info_kpi_input_type_hint_decimal,item, null);
                edtTypeVisibility = View.VISIBLE;
                break;
            case 8:
//                8，日期（年月日）
                mv.setHint(R.string.info_kpi_input_type_hint_date);
                mv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        new DateTimePicker2(mContext,new DateTimePicker2.OnDateTimePickedListener(){
                            @Override
                            public void onDateTimePicked(Calendar calendar, String calendarStr) {
                                item.setHadInputOrAddOrRemoveChoiceValue(calendarStr,mCurrentAddOrEditMode);
                                ((MultiAutoCompleteTextView)v).setText(item.getInputValueForShow());
                            }
                        }).setCalendarStringPattern("yyyy-MM-dd HH:mm:ss SSS").setCalendarStringValue(item.getHadInputValue()).setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
                    }
                });
                // The stored value is shown on every bind, so a recycled row never keeps text from
                // another entry.
                mv.setText(item.getInputValueForShow());
                choiceVisibility = View.VISIBLE;
                break;
            case 9:
//                9，时间（时分）
                mv.setHint(R.string.info_kpi_input_type_hint_time);
                mv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        new DateTimePicker2(mContext,new DateTimePicker2.OnDateTimePickedListener(){
                            @Override
                            public void onDateTimePicked(Calendar calendar, String calendarStr) {
                                item.setHadInputOrAddOrRemoveChoiceValue(calendarStr,mCurrentAddOrEditMode);
                                ((MultiAutoCompleteTextView)v).setText(item.getInputValueForShow());
                            }
                        }).setCalendarStringPattern("yyyy-MM-dd HH:mm:ss SSS").setCalendarStringValue(item.getHadInputValue()).setPickerType(DateTimePicker2.DateTimePickerType.Time).show();
                    }
                });
                mv.setText(item.getInputValueForShow());
                choiceVisibility = View.VISIBLE;
                break;
            case 10:
//                10，日期时间（年月日时分）
                mv.setHint(R.string.info_kpi_input_type_hint_datetime);
                mv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        new DateTimePicker2(mContext,new DateTimePicker2.OnDateTimePickedListener(){
                            @Override
                            public void onDateTimePicked(Calendar calendar, String calendarStr) {
                                item.setHadInputOrAddOrRemoveChoiceValue(calendarStr,mCurrentAddOrEditMode);
                                ((MultiAutoCompleteTextView)v).setText(item.getInputValueForShow());
                            }
                        }).setCalendarStringPattern("yyyy-MM-dd HH:mm:ss SSS").setCalendarStringValue(item.getHadInputValue()).setPickerType(DateTimePicker2.DateTimePickerType.DateTime).show();
                    }
                });
                mv.setText(item.getInputValueForShow());
                choiceVisibility = View.VISIBLE;
                break;
            case 11:
//                11，多选，非枚举
                getView_Other_InitMultiChoice(item,mv);
                choiceVisibility = View.VISIBLE;
                break;
            case 12:
//                12，多行文本
                initEditText(edtType,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE,R.string.info_kpi_input_type_hint_text,item, null);
                edtTypeVisibility = View.VISIBLE;
                break;
            default:
                switch(TextUtils.valueOfNoNull(item.getCtlTypeKey()))//定制化的控件类型（CtlType，其数据类型也要根据ctlTypeKey值来识别）
                {
                    case "pic":
                        // A pic entry whose field name is CustormerImage shows no label and no
                        // section, since every section stays hidden. Any other pic entry shows the
                        // photo strip.
                        if(item.getFieldName().equals("CustormerImage")) {
                            txvLabelVisibility = View.GONE;
                        }else{
                            addLinearLayoutChildView(linearLayoutView,item);
                            scrollViewVisibility = View.VISIBLE;
                        }
                        break;
                    case "ORG":
                    // ORG and tree both use the tree picker; getView_Tree gives ORG its own
                    // starting node and click mode.
                    case "tree":
                        this.getView_Tree(item, mv);
                        choiceVisibility = View.VISIBLE;
                        break;
                    case "map":
                        // The first stored value is split at commas and its first two parts fill
                        // the label format, so "31.2,121.5" gives 31.2 and 121.5. A value with no
                        // comma writes nothing, and the label keeps whatever text it had.
                        if(item.getHadInputOrChoiceValues().size()>0) {
                            String[] arrayLalNlongitude = item.getHadInputOrChoiceValues().get(0).split(",");
                            if(arrayLalNlongitude.length> 1)
                            {
                                edtLocation.setText(String.format(  TextUtils.getString(R.string.label_LatitudeAndLongitude),
                                        arrayLalNlongitude[0], arrayLalNlongitude[1]));
                            }
                        }
                        // A tap on the row starts locating through the hosting activity, so this
                        // control needs the adapter's context to be a CustomerDynamicAddActivity;
                        // otherwise the cast fails.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                edtLocation.setHint(R.string.info_InTheLocation);
                                ToastEx.show(R.string.info_InTheLocation);
                                ((CustomerDynamicAddActivity) mContext).beginLocation();
                            }
                        });
                        // The mode's permission flag decides whether the row can start locating. A
                        // disabled row does not run its click listener, and its point icon is
                        // hidden.
                        if((mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && item.getIsCanBeEditedApp())
                                || (mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && item.getIsCanBeAddApp())){
                            convertView.setEnabled(true);
                            edtLocation.setEnabled(true);
                            ivPoint.setEnabled(true);
                            ivPoint.setVisibility(View.VISIBLE);
                        }else{
                            convertView.setEnabled(false);
                            edtLocation.setEnabled(false);
                            ivPoint.setEnabled(false);
                            ivPoint.setVisibility(View.INVISIBLE);
                        }
                        lllocationVisibility = View.VISIBLE;
                        choiceVisibility = View.GONE;
                        break;
                    case "CusBlockID":
                    case "CusLX":
                    case "DealerDJ":
                    case "DealerLX":
                        getView_Other_InitSingleChoice(item, mv);
                        choiceVisibility = View.VISIBLE;
                        break;
                    case "CusDJ":
//                        客户等级
                        getView_Other_InitSingleChoice(item, mv);
                        choiceVisibility = View.VISIBLE;
                        break;
                    case "CusPaymentType":
//                        客户支付类型
                        getView_Other_InitSingleChoice(item,mv );
                        choiceVisibility = View.VISIBLE;
                        break;
                    case "CusQD":
//                        渠道
                        if(CM01_LesseeCM.isCustomerAddAutoCalcChannel()) {
                            mv.setHint(TextUtils.getString(R.string.a1004));
                            mv.setOnClickListener(null);
                            mv.setText(item.getInputValueForShow());
                            choiceVisibility = View.VISIBLE;
                        }else{
                            getView_Tree(item, mv);
                            choiceVisibility = View.VISIBLE;
                        }
                        break;
                    // CusRoute has no statements of its own and falls through to the multi-choice
                    // setup of MultiCusJXS.
                    case "CusRoute":
//                        所属线路
                    case "MultiCusJXS":
//                        框选经销商(多选)
                        getView_Other_InitMultiChoice(item,mv );
                        choiceVisibility = View.VISIBLE;
                        break;
                    case "CusRouteSingle":
//                        所属线路
                        getView_Other_InitSingleChoice(item, mv);
                        choiceVisibility = View.VISIBLE;
                        break;
                    case "CusLS":
//                        客户零售
                        getView_Tree(item, mv);
                        choiceVisibility = View.VISIBLE;
                        break;
                    case "CusJXS":
//                        经销商
                        getView_Other_InitSingleChoice(item,mv );
                        choiceVisibility = View.VISIBLE;
                        break;
                    case "CusJYFW":
//                        经营范围
                        getView_Tree(item,mv);
                        choiceVisibility = View.VISIBLE;
                        break;
                    case "CusJYZZ":
//                        经营资质
                        initEditText(edtType,InputType.TYPE_CLASS_TEXT,R.string.info_kpi_input_type_hint_text,item,null);
                        edtTypeVisibility = View.VISIBLE;
                        spacer.setVisibility(View.GONE);
                        btnAi.setVisibility(View.VISIBLE);
                        btnAi.setOnClickListener(v -> onAiClick(item));
                        break;
                    case  "multiLineText":
                        initEditText(edtType,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE,R.string.info_kpi_input_type_hint_text,item,null);
                        edtTypeVisibility = View.VISIBLE;
                        break;
                    case  "oneLineText":
                        initEditText(edtType,InputType.TYPE_CLASS_TEXT,R.string.info_kpi_input_type_hint_text,item,null);
                        edtTypeVisibility = View.VISIBLE;
                        break;
                    case  "CusScene"://客户场景
                        getView_Tree(item, mv);
                        choiceVisibility = View.VISIBLE;
                        break;
                    case  "XZQY":
                        mv.setHint(R.string.info_kpi_input_type_hint_single_choice);
                        // A tap opens the state-region tree dialog with the current choice
                        // preselected through the node map. A picked node is added to the map if
                        // it is absent, so later opens find it by key, and is then stored as the
                        // single choice and shown.
                        mv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                new StateRegionTreeEntityV2.TreeDialog4StateRegion(mContext , item.getLableText(), item.getTreeNodeList(),
                                        new TreeDialog.OnTreeNodeClickListener(){
                                            @Override
                                            public void onTreeNodeClick(TreeNode treeNode) {
                                                if(!item.getTreeNodeMap().containsKey(treeNode.getID()))
                                                {
                                                    item.getTreeNodeMap().put(treeNode.getID(), treeNode);
                                                }
                                                item.setSingleChoiceKeyValueEntity(treeNode.getID(), treeNode.getName());
                                                ((MultiAutoCompleteTextView)v).setText(item.getInputValueForShow());
                                                // Only when the host is a CustomerDynamicAddActivity
                                                // whose selectable dealer type list contains "02" is
                                                // the dealer list refreshed online for the new
                                                // value.
                                                if (mContext instanceof CustomerDynamicAddActivity && ((CustomerDynamicAddActivity) mContext).getCouldSelectDealerTypeList().contains("02")) {
                                                    WebApi4GetDealersByStateRegion.refreshOnlineWithDialog(mContext, item.getHadInputValue());
                                                }
                                            }
                                        } ).show(item.getTreeNodeMap().get(item.getSingleChoiceKey()));
                            }
                        });
                        mv.setText(item.getInputValueForShow());
                        choiceVisibility = View.VISIBLE;
                        break;
                    default:
                        // Unknown keys are only logged, and the row keeps just its label because
                        // every section stays hidden.
                        LogEx.w("CustomerCprAdapter", "未知客户动态属性", item.getCtlTypeKey());
                        break;
                }
                break;
        }
        // The visibilities are applied after the switch, so only the branch's choices take effect.
        // The parent of mv is hidden or shown with it, so an unused container takes no space.
        txvLabel.setVisibility(txvLabelVisibility);
        edtType.setVisibility(edtTypeVisibility);
        llLocation.setVisibility(lllocationVisibility);
        scrollView.setVisibility(scrollViewVisibility);
        rdGroup.setVisibility(rdoGVisibility);
        mv.setVisibility(choiceVisibility);
        ((View)mv.getParent()).setVisibility(choiceVisibility);

        // Only a field locked by its relative field shows the a1000 hint.
        boolean relativeCanEdit = (item.isRelativeFieldCanEdit() == null || item.isRelativeFieldCanEdit());
        // A locked field loses its hints, its indicator arrow and all input: mv is disabled, and
        // the text field is disabled and made unfocusable.
        if(isLocked(item))
        {
            mv.setHint("");
            mv.setEnabled(false);
            mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edtType.setHint("");
            edtType.setEnabled(false);
            edtType.setFocusable(false);
            edtType.setFocusableInTouchMode(false);
            if(!relativeCanEdit){
                edtType.setHint(TextUtils.getString(R.string.a1000));
                mv.setHint(TextUtils.getString(R.string.a1000));
            }
        }else{
            // For an editable field the arrow follows the data: no arrow when the entry has
            // neither category choices nor tree nodes, otherwise the right indicator. This
            // replaces any arrow the branch set earlier.
            mv.setEnabled(true);
            if(item.convertCategoryListString2KeyValue().size()==0 && item.getTreeNodeList().size()==0){
                mv.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }else{
                mv.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_right_indicator,0);
            }

            edtType.setFocusable(true);
            edtType.setFocusableInTouchMode(true);
            edtType.setEnabled(true);
        }

        // The clear button shows only when mv is visible, enabled and holds non-blank text; the
        // watcher repeats this check after each text change.
        if(mv.getVisibility() == View.VISIBLE && mv.isEnabled() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mv.getText())){
            btnClean.setVisibility(View.VISIBLE);
        }else{
            btnClean.setVisibility(View.GONE);
        }


        return convertView;
    }
    /**
     * One instance per row view. getView rewrites its three fields on every bind, so the
     * visibility check and the clear click both act on the entry the row currently shows.
     */
    public static class MultiAutoCompleteTextViewTextWatcher implements TextWatcher, View.OnClickListener {
        public TextView mv;
        public View btnClean;
        public CM11_BasiceDataConfigEntity CM11;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(mv!=null && btnClean != null) {
                if(mv.getVisibility() == View.VISIBLE && mv.isEnabled() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mv.getText())){
                    btnClean.setVisibility(View.VISIBLE);
                }else{
                    btnClean.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            MultiAutoCompleteTextViewTextWatcher txtWatcher = (MultiAutoCompleteTextViewTextWatcher)v.getTag();
            if(txtWatcher != null){
                if(txtWatcher.mv != null && CM11 != null) {
                    txtWatcher.mv.setText(null);
                    CM11.clearInputValue();
                }
            }
        }
    }
    /**
     * Menu labels for a tapped thumbnail; their order gives the which index in creteDialogMenu,
     * where 0 views and 1 deletes.
     */
    private static final String[] builderContextItems = {"查看","删除"};
    private AlertDialog.Builder dialogBuilder;
    /**
     * One builder is created on first use and reused; each menu call sets its items and listener
     * again before showing.
     */
    private AlertDialog.Builder getDialogBuild(){
        if(dialogBuilder == null)
        {
            dialogBuilder = new AlertDialog.Builder(mContext);
        }
        return dialogBuilder;
    }
    /**
     * Menu for a tapped thumbnail, whose id is its photo index and whose tag is the entry. Viewing
     * is allowed in every case; deleting is refused with a toast when the mode's permission flag
     * is off.
     */
    private void creteDialogMenu(final View v){
        AlertDialog.Builder dialog = getDialogBuild();
        final CM11_BasiceDataConfigEntity clickEntity = (CM11_BasiceDataConfigEntity)v.getTag();
        boolean isOnlyReviewBig = (mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && !clickEntity.getIsCanBeEditedApp())
                || (mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && !clickEntity.getIsCanBeAddApp());
        dialog.setItems(builderContextItems, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                switch (which)
                {
                    case 0:
                        List<PhotoPanelEntity> cim= clickEntity.getHadTakedPhotos();
                        if(cim.size() > 0){
                            // Opens the photo viewer on the entry's photos, starting at the tapped
                            // thumbnail's index and reading each photo's original path.
                            ShowBigPicActivity.showImage(mContext, cim, v.getId(), new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                @Override
                                public String getImagePath(PhotoPanelEntity item) {
                                    return item.getOriginalPath();
                                }
                            });
                        }
                        break;
                    case 1:
                        if(isOnlyReviewBig){
                            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_DoNotEdit));
                            return;
                        }
                        List<PhotoPanelEntity> cimg = clickEntity.getHadTakedPhotos();
                        if(cimg.isEmpty()){
                            return;
                        }
                        // Delete removes only the tapped photo, whose index is the thumbnail's
                        // id. The handler is then told so the rows can be redrawn.
                        cimg.remove(v.getId());
                        CustomerCprAdapter.this.mHandler.obtainMessage(MSG_WHAT_DELETE_INDEX_PHOTO).sendToTarget();
                        break;
                }
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }
    /*
        当控件类型为pic时进行调用
     */
    private void addLinearLayoutChildView(LinearLayout view, CM11_BasiceDataConfigEntity item){
        view.removeAllViews();

        String cim;
        ImageView imageView;
        List<PhotoPanelEntity> cims = item.getHadTakedPhotos();
        for(int i = 0; i < cims.size(); i++) {
            cim = cims.get(i).getOriginalPath();
            imageView = createImageView(item);
            // An empty path leaves only the add-image background on the thumbnail.
            if(!TextUtils.isEmpty(cim)) {
                ImageUtils.setImageViewBitmap(imageView, cim);
            }
            imageView.setId(i);
            view.addView(imageView);
            setImageViewClickListener(imageView);
        }
        if(cims.size() == 0) {
            imageView = createImageView(item);
            view.addView(imageView);
            setImageViewClickListener(imageView);
        }
    }

    /**
     * Each thumbnail carries the entry as its tag, which the click handlers read. It uses the
     * shared thumbnail params with a 24 dp left margin.
     */
    private ImageView createImageView(CM11_BasiceDataConfigEntity item){
        ImageView imageView = new ImageView(mContext);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLinearLayoutParams();
        params.setMargins(ScreenUtils.dip2px(24), 0, 0, 0);
        imageView.setTag(item);
        imageView.setLayoutParams(params);
        imageView.setBackgroundResource(R.drawable.ic_add_image);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    /**
     * A thumbnail with an id, which is its photo index, opens the view or delete menu. The
     * placeholder keeps the default id -1 (View.NO_ID) and asks the handler to take a photo for
     * the entry, unless the mode forbids changes.
     */
    private void setImageViewClickListener(ImageView imageView){
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() != -1){
                    CustomerCprAdapter.this.creteDialogMenu(v);
                    return;
                }
                CM11_BasiceDataConfigEntity item = (CM11_BasiceDataConfigEntity) imageView.getTag();
                if((mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && !item.getIsCanBeEditedApp())
                        || (mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && !item.getIsCanBeAddApp())){
                    ToastEx.makeTextAndShowShort(mContext.getString(R.string.info_DoNotEdit));
                    return;
                }
                // The caller takes the photo; the entry travels in obj so the result can be stored
                // on it.
                Message msg = CustomerCprAdapter.this.mHandler.obtainMessage(MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW);
                msg.obj = item;
                msg.sendToTarget();
            }
        });
    }

    /**
     * Rebinds the shared text field to an entry. The old watcher is removed before setText;
     * otherwise this entry's value would be reported to the watcher of the entry the row showed
     * before. The watcher is kept on the entry, so each entry reuses one.
     */
    private void initEditText(final EditText edtType,int inputType,int hintResourceID,final CM11_BasiceDataConfigEntity item, View.OnClickListener listener){
        CustomerCprTextWatcher txtWatcher = (CustomerCprTextWatcher)edtType.getTag();
        if(txtWatcher != null){
            edtType.removeTextChangedListener(txtWatcher);
        }
        // Focus is dropped so a recycled row does not keep the cursor in a field that is now bound
        // to another entry.
        if(edtType.isFocusable())
        {
            edtType.clearFocus();
        }

        edtType.setOnClickListener(listener);
        edtType.setInputType(inputType);
        // Single line unless the multi-line flag is set. Case 12 passes TYPE_CLASS_TEXT with
        // TYPE_TEXT_FLAG_MULTI_LINE, so the mask is non-zero and the field wraps.
        edtType.setSingleLine(( inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE ) == 0);

        // The hint is looked up by a key built from AppStrCusAddEditTextViewHint_ and the field
        // name, with the given resource id passed along. A field the mode does not let change gets
        // no hint and no focus.
        if((mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && item.getIsCanBeEditedApp())
                || (mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && item.getIsCanBeAddApp())){
            edtType.setFocusable(true);
            edtType.setFocusableInTouchMode(true);
            edtType.setHint(VSfaI18N.getResText("AppStrCusAddEditTextViewHint_" + item.getFieldName(), hintResourceID));
        } else {
            edtType.setFocusable(false);
            edtType.setFocusableInTouchMode(false);
            edtType.setHint("");
        }

        // In add mode the default value is stored in the item when the screen sets up its fields,
        // so the stored value is shown, and what the user typed or cleared stays.
        edtType.setText(item.getInputValueForShow());
        // The cursor goes after the last character of the restored value.
        edtType.setSelection(edtType.length());

        // The entry's own watcher is reused across binds and told the current mode before it is
        // attached and stored as the field's tag, where the next bind finds and removes it.
        CustomerCprTextWatcher mTextWatcher = item.getEditTextWatcher();
        if(mTextWatcher == null) {
            mTextWatcher = new CustomerCprTextWatcher();
            item.setEditTextWatcher(mTextWatcher);
        }
        mTextWatcher.setCurrentEntity(item,mCurrentAddOrEditMode);
        edtType.addTextChangedListener(mTextWatcher);
        edtType.setTag( mTextWatcher);

        // The decimal flag is tested first because a decimal field also carries TYPE_CLASS_NUMBER.
        // Case 7 passes 0x2002, which matches the decimal mask 0x2000, while case 6 passes 0x0002
        // and reaches the integer branch. Text types, with class 0x0001, match neither, and any
        // listener left from an earlier bind is cleared.
        if ((inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0) {
            edtType.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On losing focus, a non-blank value is rewritten through NumberUtils.getPrice
                    // and the cursor moves to the end; the entry's watcher sees that rewrite like
                    // any other edit.
                    if (!hasFocus) {
                        final EditText et = (EditText)v;
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(et.getText())) {
                            et.setText(NumberUtils.getPrice(et.getText()));
                            et.setSelection(et.length());
                        }
                    }
                }
            });
        } else if ((inputType & InputType.TYPE_CLASS_NUMBER) != 0){
            edtType.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        final EditText et = (EditText)v;
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(et.getText())) {
                            et.setText(NumberUtils.getInt(et.getText()));
                            et.setSelection(et.length());
                        }
                    }
                }
            });
        }else{
            edtType.setOnFocusChangeListener(null);
        }
    }

    /**
     * A field is locked if the item is read-only, if the current mode forbids editing, or if
     * its relative field forbids it.
     */
    private boolean isLocked(CM11_BasiceDataConfigEntity item) {
        boolean isCanEdit = ((mCurrentAddOrEditMode == CustomerAddOrEditMode.EditMode && item.getIsCanBeEditedApp())
                || (mCurrentAddOrEditMode == CustomerAddOrEditMode.AddMode && item.getIsCanBeAddApp()));
        // A null relative-field state counts as allowing edits.
        boolean relativeCanEdit = (item.isRelativeFieldCanEdit() == null || item.isRelativeFieldCanEdit());
        return item.isReadOnlyMode() || !isCanEdit || !relativeCanEdit;
    }

    /**
     * If the entry already has photos, shows a view or delete menu; with none, asks the handler to
     * take a photo, passing the entry in obj.
     */
    private void onAiClick(CM11_BasiceDataConfigEntity entity) {
        List<PhotoPanelEntity> imagePaths = entity.getHadTakedPhotos();
        if (imagePaths.size() > 0) {
            MessageUtils.showDialogSafely(new AlertDialog.Builder(mContext)
                    .setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, Arrays.asList("查看大图", "删除")),
                            new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int position) {
                                    switch (position) {
                                        case 0:
                                            // Viewing starts at the first photo.
                                            ShowBigPicActivity.showImage(mContext, imagePaths, 0, PhotoPanelEntity::getOriginalPath);
                                            break;
                                        case 1:
                                            // Deleting is refused with a toast while the field is
                                            // locked; otherwise every photo of the entry is
                                            // cleared at once and a toast confirms it.
                                            if(isLocked(entity)){
                                                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_DoNotEdit));
                                                break;
                                            }
                                            entity.getHadTakedPhotos().clear();
                                            ToastEx.show(TextUtils.getString(R.string.p1118));
                                            break;
                                    }
                                }
                            }).create());
            return;
        }

        Message msg = mHandler.obtainMessage(MSG_WHAT_TAKE_PHOTO_FROM_统一社会信用代码);
        msg.obj = entity;
        msg.sendToTarget();
    }

    /**
     * Stores the checked button's key and label as the entry's single choice, then unchecks every
     * other button in the same group whose tag key differs. Those unchecks reach this listener
     * with false and do nothing. Every child of the group must be a RadioButton tagged with a
     * KeyValueEntity, or the casts fail.
     */
    static class OnRadioButtonCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private final CM11_BasiceDataConfigEntity mEntity;
        public OnRadioButtonCheckedChangeListener(CM11_BasiceDataConfigEntity entity) {
            mEntity = entity;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                KeyValueEntity currCheckedKV = (KeyValueEntity) (buttonView.getTag());
                mEntity.setSingleChoiceKeyValueEntity(currCheckedKV);

                RadioGroup rdGView = (RadioGroup) ((RadioButton) buttonView).getParent();
                for (int i = 0; i < rdGView.getChildCount(); i++) {
                    View childKView = rdGView.getChildAt(i);
                    KeyValueEntity childKV = (KeyValueEntity) childKView.getTag();
                    if (!(currCheckedKV.getKey().equals(childKV.getKey()))) {
                        //将不是本次选中的其他radition(by tag)全部设为不选中状态
                        ((RadioButton) childKView).setChecked(false);
                    }
                }
            }
        }
    }

    static class OnCheckBoxCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private final CM11_BasiceDataConfigEntity mEntity;
        public OnCheckBoxCheckedChangeListener(CM11_BasiceDataConfigEntity entity) {
            mEntity = entity;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The toggled box's tag goes to addMultiChoiceItem on both check and uncheck; the
            // checked state itself is not passed along.
            KeyValueEntity cb = (KeyValueEntity) buttonView.getTag();
            mEntity.addMultiChoiceItem(cb);
        }
    }
    /**
     * With no category choices, the field only shows the stored value, with a fixed hint and no
     * arrow or click. Otherwise a tap opens a single-choice list with the stored entry
     * preselected, and items are matched by key.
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
                public void onClick(View v) {
                        MessageUtils.showSingleChoiceListDialog(mContext, item.getLableText(), item.convertCategoryListString2KeyValue(),
                                item.getSingleChoiceKeyValueEntity(),
                                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                                    @Override
                                    public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                        return item1.getKey().equals(item2.getKey());
                                    }
                                }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                                    @Override
                                    public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                                        // The chosen item, which may be null, becomes the single
                                        // choice and is shown; for CusJXS the handler is also told
                                        // that a dealer was chosen.
                                        item.setSingleChoiceKeyValueEntity(selectedItem);
                                        mv.setText(item.getSingleChoiceValue());
                                        if ("CusJXS".equals(item.getCtlTypeKey())) {
                                            mHandler.obtainMessage(MSG_WHAT_WHEN_ON_JXS_SELECTED).sendToTarget();
                                        }
                                    }
                                });
                }
            });
        }
    }

    /**
     * Same layout as the single-choice helper but for several choices; the list opens with the
     * stored items preselected by key.
     */
    private void getView_Other_InitMultiChoice(final CM11_BasiceDataConfigEntity item, final MultiAutoCompleteTextView mv) {
        if (item.convertCategoryListString2KeyValue().size() == 0) {
            mv.setHint(TextUtils.getString(R.string.a1006));
            mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mv.setText(item.getMultiChoiceKeyValueEntity4DisplayString());
            mv.setOnClickListener(null);
        } else {
            mv.setHint(R.string.info_kpi_input_type_hint_multi_choice);
            mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
            mv.setText(item.getMultiChoiceKeyValueEntity4DisplayString());
            mv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageUtils.showMultiChoiceListDialog(mContext, item.getLableText(), item.convertCategoryListString2KeyValue(),
                            item.getMultiChoiceKeyValueEntity(),
                            new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                                @Override
                                public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                    return item1.getKey().equals(item2.getKey());
                                }
                            }, new MessageUtils.OnMultiItemsSelectedListener<KeyValueEntity>() {
                                @Override
                                public void OnMultiItemsSelected(@Nullable List<KeyValueEntity> multiSelectedItems) {
                                    // The stored list is replaced, not merged: it is cleared and
                                    // refilled only when the dialog returns a non-empty list, so a
                                    // null or empty result leaves no choices. MultiCusJXS then
                                    // notifies the handler.
                                    item.getMultiChoiceKeyValueEntity().clear();
                                    if (multiSelectedItems != null && multiSelectedItems.size() > 0) {
                                        item.getMultiChoiceKeyValueEntity().addAll(multiSelectedItems);
                                    }
                                    mv.setText(item.getMultiChoiceKeyValueEntity4DisplayString());
                                    if ("MultiCusJXS".equals(item.getCtlTypeKey())) {
                                        mHandler.obtainMessage(MSG_WHAT_WHEN_ON_JXS_SELECTED).sendToTarget();
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Makes mv open a tree picker and shows the stored value. The entry's node map links keys to
     * nodes, which lets the current choice be preselected.
     */
    private void getView_Tree(final CM11_BasiceDataConfigEntity item , MultiAutoCompleteTextView mv) {
        mv.setHint(R.string.info_kpi_input_type_hint_single_choice);
        mv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                TreeNode currTN = item.getTreeNodeMap().get(item.getSingleChoiceKey());
                TreeDialog.ClickMode clickMode = TreeDialog.ClickMode.LeafNodeOnly;
                // For ORG only: with no current choice, the org id of the last login picks the
                // starting node, and a main-server setting allows any node to be picked instead of
                // leaves only.
                if(TextUtils.valueOfNoNull(item.getCtlTypeKey()).equals("ORG"))
                {
                    if(currTN == null && VSfaConfig.getLastLoginEntity() != null)
                    {
                        currTN = item.getTreeNodeMap().get(VSfaConfig.getLastLoginEntity().getOrgID());
                    }
                    if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableCustomerSelectAllOrgNode"))
                    {
                        clickMode = TreeDialog.ClickMode.Normal;
                    }
                }
                new TreeDialog(mContext , item.getLableText(), item.getTreeNodeList(), new TreeDialog.OnTreeNodeClickListener(){
                    @Override
                    public void onTreeNodeClick(TreeNode treeNode) {
                        // A picked node is added to the map when missing, so the next open finds
                        // it by the stored key.
                        if(!item.getTreeNodeMap().containsKey(treeNode.getID()))
                        {
                            item.getTreeNodeMap().put(treeNode.getID(), treeNode);
                        }
                        item.setSingleChoiceKeyValueEntity(treeNode.getID(), treeNode.getName());
                        ((MultiAutoCompleteTextView)v).setText(item.getInputValueForShow());
                    }
                }).setClickMode(clickMode).show(currTN);
            }
        });
        mv.setText(item.getInputValueForShow());
    }
}
