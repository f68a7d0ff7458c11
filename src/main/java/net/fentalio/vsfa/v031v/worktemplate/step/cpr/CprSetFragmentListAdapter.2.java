package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatItemClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebChromeClient4FileChooser;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CircleNumberItem;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.entity.MS413_CPRItem_AiScene_ProductBelongEntity;

/**
 * Binds the rows of the item tree, one convertView_NN method per kind of input control, writing
 * user input back into each row's KpiItemEntity.
 */
public class CprSetFragmentListAdapter extends NLevelTreeView.NLevelTreeNodeAdapter {
    private final CprSetFragment mCprSetFragment;

    /*********************** 05  ***********************/
    private void convertView_05(final BaseAdapterEx3.ViewHolder holder, final KpiItemEntity kpiEntity, final boolean multiChoice) {
        final MultiAutoCompleteTextView mv = holder.getMultiAutoCompleteTextView(android.R.id.input);
        mv.setHint(multiChoice ? R.string.info_kpi_input_type_hint_multi_choice : R.string.info_kpi_input_type_hint_single_choice);
        mv.setBackgroundResource(0);
        mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
        if(multiChoice) {
            // Multi-choice values are shown joined with a comma and two spaces; single choice
            // shows only the first stored value, or nothing when the list is empty.
            mv.setText(android.text.TextUtils.join(",  ", kpiEntity.getHadInputOrChoiceValues()));
        }else{
            mv.setText(kpiEntity.getHadInputOrChoiceValues().size() > 0 ? kpiEntity.getHadInputOrChoiceValues().get(0) : null);
        }
        mv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(multiChoice){
                    MessageUtils.showMultiChoiceListDialog(mContext, kpiEntity.getItemName(), kpiEntity.getChoiceArray(), kpiEntity.getHadInputOrChoiceValues(), new MessageUtils.OnItemEqualsListener<String>() {
                        @Override
                        public boolean equals(@NonNull String first, @NonNull String second) {
                            return first.equals(second);
                        }
                    }, new MessageUtils.OnMultiItemsSelectedListener<String>() {
                        @Override
                        public void OnMultiItemsSelected(@Nullable List<String> selectedItems) {
                            kpiEntity.setHadInputOrChoiceValues(selectedItems);
                            // A null selection from the dialog clears the shown text, and the
                            // entity gets the null list as is.
                            mv.setText(selectedItems == null ? null : android.text.TextUtils.join(",  ", selectedItems));
                        }
                    });
                }else {
                    String currentValue = kpiEntity.getHadInputOrChoiceValues().size() > 0 ? kpiEntity.getHadInputOrChoiceValues().get(0) : null;
                    MessageUtils.showSingleChoiceListDialog(mContext, kpiEntity.getItemName(), kpiEntity.getChoiceArray(), currentValue, new MessageUtils.OnItemEqualsListener<String>() {
                        @Override
                        public boolean equals(@NonNull String first, @NonNull String second) {
                            return first.equals(second);
                        }
                    }, new MessageUtils.OnSingleItemsSelectedListener<String>() {
                        @Override
                        public void OnSingleItemsSelected(@Nullable String selectedItem) {
                            // A blank pick clears the stored values instead of storing an empty
                            // string.
                            if (TextUtils.isEmptyOrOnlyWhiteSpace(selectedItem)) {
                                kpiEntity.setHadInputOrChoiceValues(null);
                                mv.setText(null);
                            } else {
                                // The single value is copied into an ArrayList because
                                // singletonList is fixed-size, and later add or remove calls on
                                // the stored list would throw.
                                kpiEntity.setHadInputOrChoiceValues(new ArrayList<>(Collections.singletonList(selectedItem)));
                                mv.setText(selectedItem);
                            }
                        }
                    });
                }
            }
        });
    }

    /*********************** 08  ***********************/
    private void convertView_08(final BaseAdapterEx3.ViewHolder holder, final KpiItemEntity kpiEntity, final DateTimePicker2.DateTimePickerType pickerType) {
        // The field cannot take focus, so a tap opens the picker instead of the keyboard.
        holder.getEditTextEx(android.R.id.input).setFocusable(false);
        holder.getEditTextEx(android.R.id.input).setFocusableInTouchMode(false);
        holder.getEditTextEx(android.R.id.input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pattern;
                switch (pickerType){
                    case Date:
                        pattern = "yyyy-MM-dd";
                        break;
                    case Time:
                        pattern = "HH:mm";
                        break;
                    case DateTime:
                        pattern = "yyyy-MM-dd HH:mm";
                        break;
                    default:
                        // Only Date, Time and DateTime have a pattern; any other picker type fails
                        // here rather than opening a picker with no format.
                        throw new RuntimeException();
                }
                new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {

                    @Override
                    public void onDateTimePicked(Calendar value, String text) {
                        ((EditText)v).setText(text);
                    }
                }).setCalendarStringValue(kpiEntity.getHadInputOrFirstChoiceValuesOrNull()).setCalendarStringPattern(pattern).setPickerType(pickerType).show();
            }
        });
    }

    /*********************** 13  ***********************/
    private void convertView_13(final BaseAdapterEx3.ViewHolder holder, final KpiItemEntity kpiEntity) {
        holder.getView(android.R.id.list).setVisibility(View.GONE);
        holder.getImageView(R.id.imgTakePhoto).setVisibility(View.VISIBLE);
        holder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_click_cloud);
        holder.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
        holder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
        holder.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String popupUrl = kpiEntity.getUrlFromItemData();
                // If no URL can be read from the item data, the raw item data is shown in the
                // toast so the bad configuration can be seen.
                if (popupUrl == null) {
                    ToastEx.makeTextAndShowLong("无法正确解析待弹窗网页地址:\n" + kpiEntity.getItemData());
                } else {
                    try {
                        final Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url", ServerConfig.getWebServiceUrl(mContext, popupUrl));
                        mContext.startActivity(intent);
                    } catch (Exception ex) {
                        // Failures in building or starting the page are only logged, so a bad URL
                        // cannot crash the list.
                        LogEx.e("网页弹窗其它异常", kpiEntity);
                    }
                }
            }
        }));
    }

    /*********************** 14  ***********************/
    @SuppressLint("SetJavaScriptEnabled")
    private void convertView_14(final BaseAdapterEx3.ViewHolder holder, final KpiItemEntity kpiEntity) {
        try{
            WebLayout webLayout = (WebLayout) holder.getView(android.R.id.content);
            String webUrl = kpiEntity.getUrlFromItemData();
            // A blank URL means the item data itself is the page content and is loaded directly.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(webUrl)) {
                //检测原始的不需要支持附件上传的H5的展示
                WebLayoutConfig webLayoutConfig = webLayout.getWebLayoutConfig();
                // Rows are reused, so the config is created only once per WebLayout; later binds
                // just load new content.
                if (webLayoutConfig == null) {
                    new WebLayoutConfig(mCprSetFragment, webLayout).init();
                }
                webLayout.loadData(kpiEntity.getItemData());
            }
            else { //支持附件上传的H5展示，自动拍照的水印参数基于本次服务的参数（暂没有动态处理）
                WebLayoutConfig webLayoutConfig = webLayout.getWebLayoutConfig();
                if (webLayoutConfig == null) {
                    // The watermark values are read from the fragment each time a photo is taken,
                    // not when the row is bound.
                    new WebLayoutConfig(mCprSetFragment, webLayout)
                        .setTakePhotoWaterMarkListener(new WebChromeClient4FileChooser.TakePhotoWaterMarkListener() {
                        @Override
                        public String getTakePhotoAddress() {
                            return mCprSetFragment.getAddress();
                        }

                        @Override
                        public String getTakePhotoCustomerName() {
                            return mCprSetFragment.getCustomerName();
                        }

                        @Override
                        public String getTakePhotoCustomerNumber() {
                            return mCprSetFragment.getCustomerNumber();
                        }

                        @Override
                        public String getTakePhotoDistance() {
                            return mCprSetFragment.getDistance();
                        }
                    })
                            .setLaunchUrl(ServerConfig.getWebServiceUrl(mContext, webUrl)).init();
                }
                else{
                    // An already configured layout only needs the new URL loaded; setting a launch
                    // URL works only on first init.
                    webLayout.loadUrl(ServerConfig.getWebServiceUrl(mContext, webUrl));
                }
            }
        }catch (Exception ex)
        {
            // Any failure is logged with the item, so one broken page does not stop the other rows
            // from binding.
            LogEx.e("内嵌网页其它异常", ex, kpiEntity);
        }
    }

    /*********************** 15  ***********************/
    private void convertView_15(final BaseAdapterEx3.ViewHolder holder, final NLevelTreeView.NLevelTreeNode node) {
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) node).getKpiEntity();
        // Watchers are cleared before setText and added again after it. Otherwise a reused row's
        // old watcher would write this text into another entity, or setText would feed the value
        // back into this one.
        holder.getEditTextEx(android.R.id.input).clearAllTextChangedListener();
        holder.getEditTextEx(android.R.id.input).setText(kpiEntity.getHadInputOrChoiceValues().size() > 0 ? kpiEntity.getHadInputOrChoiceValues().get(0) : null);
        holder.getEditTextEx(android.R.id.input).setInputType(InputType.TYPE_NULL);//不唤起键盘
        // A score is limited to 9 characters.
        holder.getEditTextEx(android.R.id.input).setMaxLength(9);
        holder.getEditTextEx(android.R.id.input).setFocusable(false);//禁止获取焦点
        holder.getEditTextEx(android.R.id.input).setFocusableInTouchMode(false);
        holder.getEditTextEx(android.R.id.input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) v).setText(null);
                ToastEx.show(TextUtils.getString(R.string.p1087));
            }
        });
        holder.getEditTextEx(android.R.id.input).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                kpiEntity.setHadInputOrAddOrRemoveChoiceValue(s.toString());
            }
        });
        CM01_LesseeCM.setCprCircleButtonHeightOfGridView(holder.getGridView(android.R.id.list));
        holder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        holder.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<CircleNumberItem>(mContext, R.layout.work_cpr_set_list_item_16_select_item_single, kpiEntity.getChoiceArrayWhenTypeIsCircleNumber()) {
            @Override
            public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull CircleNumberItem item) {
                CM01_LesseeCM.setCprCircleButtonHeight(holder.getCheckedTextView(android.R.id.text1));
                holder.getCheckedTextView(android.R.id.text1).setText(item.Name);
            }
        });
        holder.getGridView(android.R.id.list).setOnItemClickListener(new OnNoRepeatItemClickListener(0, new OnItemClickListenerEx<CircleNumberItem>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, final CircleNumberItem item) {
                // If the node's condition fails, the tap is ignored and the score stays unchanged.
                if(!checkNodeCondition(node)){
                    return ;
                }
                BigDecimal result;
                BigDecimal itemScore = Utils.obj2BigDecimal(item.Score, 0.0);
                // An "=" item sets the score outright and marks the entity, so the next non-"="
                // tap starts fresh instead of adding. For example, "=10" then "+2" gives 2, not
                // 12.
                if (item.Symbol.equals("=")) {
                    kpiEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = true;
                    result = itemScore;
                }
                else {
                    if(kpiEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol) {
                        kpiEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = false;
                        result = itemScore;
                    }
                    else {
                        // Otherwise scores add up: a stored 3 and a tapped 2 give 5. A stored
                        // value that cannot be parsed counts as 0.
                        if (kpiEntity.getHadInputOrChoiceValues().size() > 0) {
                            //点击时会和原分值累加
                            BigDecimal currentScore = Utils.obj2BigDecimal(kpiEntity.getHadInputOrChoiceValues().get(0), 0.0);
                            result = currentScore.add(itemScore);
                        } else {
                            result = itemScore;
                        }
                    }
                }

                // The result is clamped to MinValue..MaxValue. If it is below the minimum, the
                // maximum is not checked.
                BigDecimal minValue = Utils.obj2BigDecimal(kpiEntity.getExtraAsObj().MinValue);
                if(result.compareTo(minValue) < 0){
                    result = minValue;
                }
                else {
                    BigDecimal maxValue = Utils.obj2BigDecimal(kpiEntity.getExtraAsObj().MaxValue);
                    if(result.compareTo(maxValue) > 0){
                        result = maxValue;
                    }
                }
                String newValueStr;
                // These builds keep one decimal place. Control type 15 keeps an integer, and all
                // others use the price format.
                if(BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS||BuildConfig.IS_DEV_FOR_JML|| BuildConfig.IS_DEV_FOR_JMLJXS||BuildConfig.IS_DEV_FOR_JMLMF){
                    newValueStr = NumberUtils.getRoundPoint(result, 1);
                } else if (kpiEntity.getControlType() == 15){
                    newValueStr = NumberUtils.getInt(result);
                } else {
                    newValueStr  = NumberUtils.getPrice(result);
                }

                kpiEntity.setHadInputOrAddOrRemoveChoiceValue(newValueStr);
                // This is the outer row's input field, not the grid cell's holder.
                holder.getEditText(android.R.id.input).setText(newValueStr);
            }
        }));
    }

    /*********************** 16  ***********************/
    private void convertView_16(final BaseAdapterEx3.ViewHolder holder, final NLevelTreeView.NLevelTreeNode node, final int choiceItemLayoutId, final int numColumns) {
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) node).getKpiEntity();
        CM01_LesseeCM.setCprCircleButtonHeightOfGridView(holder.getGridView(android.R.id.list));
        holder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        holder.getGridView(android.R.id.list).setNumColumns(numColumns);
        holder.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<String>(mContext, choiceItemLayoutId, kpiEntity.getChoiceArray()) {
            @Override
            public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull String item) {
                CM01_LesseeCM.setCprCircleButtonHeight(holder.getCheckedTextView(android.R.id.text1));
                holder.getCheckedTextView(android.R.id.text1).setText(item);
                // A cell is checked when its text is among the stored values, so refresh() redraws
                // the selection from the entity.
                holder.getCheckedTextView(android.R.id.text1).setChecked(kpiEntity.getHadInputOrChoiceValues().contains(item));
            }
        });
        holder.getGridView(android.R.id.list).setOnItemClickListener(new OnNoRepeatItemClickListener(0, new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(!checkNodeCondition(node)){
                    return ;
                }
                // The cell's text is passed to the entity, and the grid is then refreshed so the
                // checked marks follow the entity's values.
                kpiEntity.setHadInputOrAddOrRemoveChoiceValue(String.valueOf(parent.getItemAtPosition(position)));
                ((BaseAdapterEx3<String>) parent.getAdapter()).refresh();
                // Other items tied to this one are refreshed after every change to this choice.
                KpiDynamicRequiredStateManager.refreshRelativeKpi(kpiEntity);
            }
        }));
        // The tag holds this row's grid adapter, so the clean button refreshes the grid it was
        // bound with.
        holder.getCheckedTextView(R.id.txvClean).setTag(holder.getGridView(android.R.id.list).getAdapter());
        holder.getCheckedTextView(R.id.txvClean).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings({"rawtypes", "unchecked"})
            @Override
            public void onClick(View v) {
                // The values are copied first because each call below may change the entity's own
                // list while it is being looped over.
                List list = new ArrayList();
                list.addAll(kpiEntity.getHadInputOrChoiceValues());
                for (String item : (List<String>) list ){
                    // Each held value is passed back once. The clean button relies on this taking
                    // the value out of the selection.
                    kpiEntity.setHadInputOrAddOrRemoveChoiceValue(item);
                }
                ((BaseAdapterEx3) v.getTag()).refresh();
            }
        });
    }

/*********************** Ai模式 ***********************/
    /**
     * ai模式下，按 CM01 或 MS413 的配置禁止用户输入。
     */
    private void convertView_AiInputMode_15(final BaseAdapterEx3.ViewHolder holder, final NLevelTreeView.NLevelTreeNode node) {
        // Nothing changes unless AI OCR auto scoring is enabled.
        if(!AI_OCR_Manager.isEnableAiOcr4AutoScore()) {
            return;
        }

        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) node).getKpiEntity();

        // The CM01 rule is checked first. MS413 is used only when CM01 does not disable the item,
        // so at most one of them applies.
        if (AI_OCR_Manager.isKpiItemNeedDisableUserInput(kpiEntity))
        {
            // CM01 表控制是否ai模式的项
            this.convertView_AiInputMode_15_KpiItemDisableByCm01(holder, kpiEntity);
        }
        else if (MS413_CPRItem_AiScene_ProductBelongEntity.DAO.isKpiItemNeedDisableUserInput(kpiEntity))
        {
            // 另一个表(MS413)，控制是否ai模式的项
            this.convertView_AiInputMode_15_KpiItemDisableByMs413Mode(holder, kpiEntity);
        }
    }
}
