/*
 * Renders a multi-level tree of asset check items as an Android list. Group nodes have no KPI
 * entity and show as collapsible headers with a summed score. Leaf nodes show a widget chosen from
 * the entity's control type. The constructor restores every leaf's saved state through the manager
 * held by AssetCprManagerActivity, then indexes the leaves in a score map. Each bound leaf
 * installs a DataSetObserver on its entity, so any value change stores and commits that leaf,
 * updates the map and reports its score to the activity. Taps on a choice grid are first checked
 * against prerequisite sibling scores read from that map. Photo panel results return through
 * onActivityResult, which the host activity must forward.
 */
package net.fentalio.vsfa.v120v.asset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.MultiAutoCompleteTextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseAdapterEx3.ViewHolder;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.framework.widget.NLevelTreeView.NLevelTreeNode;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.CprWidgetType;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.KpiDropdownAdapter;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.NLevelTreeNodeEx;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CircleNumberItem;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row's layout and view type come from the same CprWidgetType, so a recycled row handed back
 * by the list always fits the widget its item needs.
 */
public class AssetCprListAdapter extends NLevelTreeView.NLevelTreeNodeAdapter
{
    /**
     * Both photo panel launches use this code, and it is the only request code onActivityResult
     * handles.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 0;
    private static final int REQUEST_CODE_TAKE_DOOR_PHOTO = 1;
    private final AssetCprManagerActivity mManagerActivity;
    /**
     * A red "*" appended to the titles of required items. It is built on first use and then shared
     * by every row.
     */
    private SpannableString mRequiredSpanString;
    /**
     * Filled with the restored leaves and then as entities report changes, and keyed by group
     * prefix plus item ID.
     */
    private Map<String,KpiItemEntity> mCprInputScoreValueMap = new HashMap<>();

    /**
     * State is restored as soon as the base class holds the tree, so entities already carry saved
     * values and the score map is full before the first row is bound. The activity's manager must
     * therefore be usable at construction time.
     */
    public AssetCprListAdapter(AssetCprManagerActivity managerActivity, NLevelTreeView treeView, List<NLevelTreeNode> cprSet)
    {
        super(managerActivity, treeView, 0, cprSet);
        mManagerActivity = managerActivity;
        kpiState_RestoreAll();
    }


    @Override
    public void convertView(ViewHolder viewHolder, NLevelTreeNode item)
    {
        // Alternates the background by tree depth: even levels get the item color and odd levels
        // get the group color.
        if(item.getLevel()%2 == 0){
            viewHolder.convertView.setBackgroundResource(R.color.items_bg_color);
        }else{
            viewHolder.convertView.setBackgroundResource(R.color.groups_bg_color);
        }

        // The generic icon is hidden for every row here, before the branch that configures the
        // rest of it.
        viewHolder.getImageView(android.R.id.icon).setVisibility(View.GONE);

        // Nodes without a KPI entity resolve to Object and are drawn as group headers. Every other
        // node is a leaf input row.
        CprWidgetType controlType = getItemWidgetType(item);
        if (controlType == CprWidgetType.Object)
        {
            convertView_WhenTypeIsObject(viewHolder, item);
        } else
        {
            convertView_WhenTypeIsNonObject(viewHolder, item, controlType);
        }
    }

    /**
     * Binds a plain text or number field to the entity. Rows are recycled, so the previous
     * TextWatcher is removed first; otherwise setting this row's text would write it into the
     * entity of whichever item last used the view. The new watcher is added only after setText, so
     * filling the field with the stored value is not reported back to the entity as an edit.
     */
    private void convertView_01(ViewHolder viewHolder, KpiItemEntity kpiEntity, int inputType, int hintTextRes, Integer maxLength)
    {
        viewHolder.getEditTextEx(android.R.id.input).clearAllTextChangedListener();
        // Makes the field editable again and drops any click handler. For date and time types,
        // convertView_08 runs after this and turns the field back into a picker trigger.
        viewHolder.getEditTextEx(android.R.id.input).setFocusable(true);
        viewHolder.getEditTextEx(android.R.id.input).setFocusableInTouchMode(true);
        viewHolder.getEditTextEx(android.R.id.input).setOnClickListener(null);
        // Callers pass 200 for text and date fields, 9 for integers and 12 for decimals.
        viewHolder.getEditTextEx(android.R.id.input).setMaxLength(maxLength);
        viewHolder.getEditTextEx(android.R.id.input).setInputType(inputType);
        viewHolder.getEditTextEx(android.R.id.input).setHint(hintTextRes);
        // Only the first stored value is shown. A field with no values is cleared instead of
        // keeping the text of a recycled row.
        if(kpiEntity.getHadInputOrChoiceValues().size() > 0){
            viewHolder.getEditTextEx(android.R.id.input).setText(kpiEntity.getHadInputOrChoiceValues().get(0));
        }else{
            viewHolder.getEditTextEx(android.R.id.input).setText(null);
        }
        viewHolder.getEditTextEx(android.R.id.input).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit hands the whole current text to the entity, which fires the entity's
                // observer and stores the change.
                kpiEntity.setHadInputOrAddOrRemoveChoiceValue(s.toString());
            };
        });
    }

    /**
     * Binds a single- or multi-choice list as a grid of checkable strings. A choice is checked
     * when the entity's value list contains that exact string.
     */
    private void convertView_02(final ViewHolder viewHolder, final NLevelTreeNode item, int itemLayoutRes, int column)
    {
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();
        final String groupID = getGroupId(item);
        viewHolder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        viewHolder.getGridView(android.R.id.list).setNumColumns(column);
        // A new adapter is created on every bind so its check states read from this row's entity
        // rather than from a recycled one.
        viewHolder.getGridView(android.R.id.list).setAdapter(
                new BaseAdapterEx3<String>(mContext, itemLayoutRes, kpiEntity.getChoiceArray())
                {
                    @Override
                    public void convertView(ViewHolder viewHolder, String item)
                    {
                        viewHolder.getCheckedTextView(android.R.id.text1).setText(item);
                        viewHolder.getCheckedTextView(android.R.id.text1).setChecked(kpiEntity.getHadInputOrChoiceValues().contains(item));
                    }
                });
        viewHolder.getGridView(android.R.id.list).setOnItemClickListener(
                new AdapterView.OnItemClickListener()  {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The tap is ignored, and an error dialog shown, when this item's
                        // prerequisite siblings have no score (see checkNodeCondition).
                        if(checkNodeCondition(item, groupID)) {
                            Object choiceValues = parent.getItemAtPosition(position);
                            // Passes the tapped string to the entity, which decides whether it is
                            // added or removed. The refresh then redraws the check marks from the
                            // updated values.
                            kpiEntity.setHadInputOrAddOrRemoveChoiceValue(String.valueOf(choiceValues));
                            ((BaseAdapterEx3) parent.getAdapter()).refresh();
                        }
                    }
                });
    }

    /**
     * Binds a dropdown choice field. The adapter, click handler and comma tokenizer are attached
     * only once per text view. A recycled view already carries them, so later binds only point the
     * existing adapter at the current entity and mode.
     */
    private void convertView_05(ViewHolder viewHolder, KpiItemEntity kpiEntity, boolean isMultiChoiceDropdown)
    {
        MultiAutoCompleteTextView textView = viewHolder.getMultiAutoCompleteTextView(android.R.id.input);
        textView.setHint(isMultiChoiceDropdown ? R.string.info_kpi_input_type_hint_multi_choice : R.string.info_kpi_input_type_hint_single_choice);

        if(textView.getAdapter() == null){
            KpiDropdownAdapter adapter = new KpiDropdownAdapter(mContext);
            adapter.setCurrentViewAndEntity(textView, kpiEntity, isMultiChoiceDropdown);
            textView.setAdapter(adapter);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MultiAutoCompleteTextView) v).showDropDown();
                }
            });
            textView.setOnItemClickListener(adapter);
            textView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        }else{
            ((KpiDropdownAdapter) textView.getAdapter()).setCurrentViewAndEntity(textView, kpiEntity, isMultiChoiceDropdown);
        }
    }

    /**
     * Turns the field into a date, time or datetime picker. The field itself takes no focus, and
     * tapping it opens DateTimePicker2 seeded with the entity's first value, or null when there is
     * none.
     */
    private void convertView_08(ViewHolder viewHolder, final KpiItemEntity kpiEntity, final DateTimePicker2.DateTimePickerType pickerType)
    {
        viewHolder.getEditTextEx(android.R.id.input).setFocusable(false);
        viewHolder.getEditTextEx(android.R.id.input).setFocusableInTouchMode(false);
        viewHolder.getEditTextEx(android.R.id.input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String strOutPatten;
                switch (pickerType) {
                    // The pattern follows the picker type: Date gives "yyyy-MM-dd", Time gives
                    // "HH:mm" and DateTime gives "yyyy-MM-dd HH:mm". The picker uses it both to
                    // parse the seed value and to format the pick.
                    case Date: strOutPatten = "yyyy-MM-dd";break;
                    case Time: strOutPatten = "HH:mm";break;
                    case DateTime: strOutPatten = "yyyy-MM-dd HH:mm";break;
                    // Only the three picker types above are supported; any other value throws when
                    // the field is tapped.
                    default: throw new RuntimeException();
                }
                // The picked string goes into the EditText, and the TextWatcher added by
                // convertView_01 then passes it to the entity.
                new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(Calendar pickedCalendar, String pickedDateTimeString) {
                        ((EditText) v).setText(pickedDateTimeString);
                    }
                }).setCalendarStringValue(kpiEntity.getHadInputOrFirstChoiceValuesOrNull())
                        .setCalendarStringPattern(strOutPatten)
                        .setPickerType(pickerType).show();
            }
        });
    }

    /**
     * Binds a web popup item. The choice grid and photo count are hidden, and the photo image and
     * button are reused as the trigger that opens WebActivity.
     */
    private void convertView_13(ViewHolder viewHolder, final KpiItemEntity kpiEntity)
    {
        viewHolder.getView(android.R.id.list).setVisibility(View.GONE);
        viewHolder.getImageView(R.id.imgTakePhoto).setVisibility(View.VISIBLE);
        viewHolder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_click_cloud);
        viewHolder.getView(R.id.txvPhotoCount).setVisibility(View.GONE);

        viewHolder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
        viewHolder.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    Intent intent = new Intent(mContext, WebActivity.class);
                    // The item data must be a JSON object with a "url" string. ServerConfig
                    // resolves that string to a web service address before it is passed as the
                    // "url" extra.
                    String url = new JSONObject(kpiEntity.getItemData()).getString("url");
                    intent.putExtra("url", ServerConfig.getWebServiceUrl(mContext, url));
                    mContext.startActivity(intent);
                }catch (JSONException ex)
                {
                    // A JSON parse failure shows a toast and logs a warning. Any other failure is
                    // only logged.
                    ToastEx.showLong(TextUtils.getString(R.string.p1331));
                    LogEx.w("无法解析网页弹窗配置参数", kpiEntity);
                }catch (Exception ex)
                {
                    LogEx.e("网页弹窗其它异常", kpiEntity);
                }

            }
        }));
    }

    /**
     * Binds an embedded web item. It loads the configured URL, resolved as in convertView_13, into
     * the row's WebView with JavaScript on.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void convertView_14(ViewHolder viewHolder, final KpiItemEntity kpiEntity)
    {
        try
        {
            viewHolder.getWebView(android.R.id.content).getSettings().setJavaScriptEnabled(true);
            String url = new JSONObject(kpiEntity.getItemData()).getString("url");
            // valueOfNoNull is applied to the resolved address before it is passed to loadUrl.
            viewHolder.getWebView(android.R.id.content).loadUrl(TextUtils.valueOfNoNull(ServerConfig.getWebServiceUrl(mContext, url)));
            // With a WebViewClient set, links opened inside the page load in this WebView instead
            // of leaving the app.
            viewHolder.getWebView(android.R.id.content).setWebViewClient(new WebViewClient());
        }catch (JSONException ex)
        {
            ToastEx.showLong(TextUtils.getString(R.string.p1329));
            LogEx.w("无法解析内嵌网页配置参数", kpiEntity);
        }catch (Exception ex)
        {
            LogEx.e("内嵌网页其它异常", kpiEntity);
        }
    }

    /**
     * Binds a circle number item (control types 15 and 18). The text field only displays the
     * value: it has no keyboard and no focus, so the value changes only through the buttons below
     * or the clear-on-tap handler.
     */
    private void convertView_15(final ViewHolder viewHolder, final NLevelTreeNode item)
    {
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();
        final String groupID = getGroupId(item);
        viewHolder.getEditTextEx(android.R.id.input).clearAllTextChangedListener();
        viewHolder.getEditTextEx(android.R.id.input).setText(kpiEntity.getHadInputOrChoiceValues().size() > 0 ? kpiEntity.getHadInputOrChoiceValues().get(0) : null);
        viewHolder.getEditTextEx(android.R.id.input).setInputType(InputType.TYPE_NULL);
        // The display keeps at most 9 characters.
        viewHolder.getEditTextEx(android.R.id.input).setMaxLength(9);
        viewHolder.getEditTextEx(android.R.id.input).setFocusable(false);
        viewHolder.getEditTextEx(android.R.id.input).setFocusableInTouchMode(false);
        viewHolder.getEditTextEx(android.R.id.input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) v).setText(null);
                ToastEx.show(TextUtils.getString(R.string.p1087));
            }
        });
        viewHolder.getEditTextEx(android.R.id.input).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                kpiEntity.setHadInputOrAddOrRemoveChoiceValue(s.toString());
            };
        });

        // Sizes the grid, and each button inside it through setCprCircleButtonHeight, with the
        // shared circle button height helpers.
        CM01_LesseeCM.setCprCircleButtonHeightOfGridView(viewHolder.getGridView(android.R.id.list));
        viewHolder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        viewHolder.getGridView(android.R.id.list).setAdapter(
                new BaseAdapterEx3<CircleNumberItem>(mContext, R.layout.work_cpr_set_list_item_16_select_item_single, kpiEntity.getChoiceArrayWhenTypeIsCircleNumber())
                {
                    @Override
                    public void convertView(ViewHolder viewHolder, CircleNumberItem item)
                    {
                        CM01_LesseeCM.setCprCircleButtonHeight(viewHolder.getCheckedTextView(android.R.id.text1));
                        viewHolder.getCheckedTextView(android.R.id.text1).setText(item.Name);
                    }
                });
        viewHolder.getGridView(android.R.id.list).setOnItemClickListener(
                new OnItemClickListenerEx<CircleNumberItem>()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id, CircleNumberItem choiceItem) {
                        if(!checkNodeCondition(item, groupID)){
                            return;
                        }
                        // A Score that cannot be converted counts as 0, and so does a missing
                        // current value.
                        BigDecimal choiceValues = Utils.obj2BigDecimal(choiceItem.Score, 0);
                        boolean isEqualSymbol = choiceItem.Symbol.equals("=");
                        if (isEqualSymbol) {
                            kpiEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = true;
                        } else {
                            if (kpiEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol) {
                                kpiEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = false;
                            } else {
                                if (kpiEntity.getHadInputOrChoiceValues().size() > 0) {
                                    choiceValues = choiceValues.add(Utils.obj2BigDecimal(kpiEntity.getHadInputOrChoiceValues().get(0), 0));
                                }
                            }
                        }

                        // Type 15 stores the sum as an integer string. Other types, such as 18,
                        // store it formatted by getPrice.
                        if(kpiEntity.getControlType() == 15) {
                            kpiEntity.setHadInputOrAddOrRemoveChoiceValue(NumberFormatUtils.getInt(choiceValues));
                        } else {
                            kpiEntity.setHadInputOrAddOrRemoveChoiceValue(NumberFormatUtils.getPrice(choiceValues));
                        }
                        // The display shows "0" for any value at or below zero, and otherwise the
                        // value rounded to one decimal place. This setText also runs the watcher
                        // added above, so the displayed string is passed to the entity as well.
                        if(Utils.obj2double(kpiEntity.getHadInputOrChoiceValues().get(0), 0) <= 0){
                            viewHolder.getEditText(android.R.id.input).setText("0");
                        }else{
                            viewHolder.getEditText(android.R.id.input).setText(NumberFormatUtils.getRoundPoint(kpiEntity.getHadInputOrChoiceValues().get(0), 1));
                        }
                    }
                });
    }

    /**
     * Binds the circle single- and multi-choice lists. It works like convertView_02, with
     * circle-sized buttons, a configurable column count and a clear button that empties the
     * selection.
     */
    private void convertView_16(final ViewHolder viewHolder, final NLevelTreeNode item, int itemLayoutRes, int column)
    {
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();
        final String groupID = getGroupId(item);
        CM01_LesseeCM.setCprCircleButtonHeightOfGridView(viewHolder.getGridView(android.R.id.list));
        viewHolder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        viewHolder.getGridView(android.R.id.list).setNumColumns(column);
        viewHolder.getGridView(android.R.id.list).setAdapter(
                new BaseAdapterEx3<String>(mContext, itemLayoutRes, kpiEntity.getChoiceArray())
                {
                    @Override
                    public void convertView(ViewHolder viewHolder, String item)
                    {
                        CM01_LesseeCM.setCprCircleButtonHeight(viewHolder.getCheckedTextView(android.R.id.text1));
                        viewHolder.getCheckedTextView(android.R.id.text1).setText(item);
                        viewHolder.getCheckedTextView(android.R.id.text1).setChecked(kpiEntity.getHadInputOrChoiceValues().contains(item));
                    }
                });
        viewHolder.getGridView(android.R.id.list).setOnItemClickListener(
                new AdapterView.OnItemClickListener()  {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if(checkNodeCondition(item, groupID)) {
                            Object choiceValues = parent.getItemAtPosition(position);
                            kpiEntity.setHadInputOrAddOrRemoveChoiceValue(String.valueOf(choiceValues));
                            ((BaseAdapterEx3) parent.getAdapter()).refresh();
                        }
                    }
                });

        // The grid's adapter is stored in the clear button's tag so the click handler refreshes
        // the adapter created by this bind, even after the row is recycled.
        viewHolder.getCheckedTextView(R.id.txvClean).setTag(viewHolder.getGridView(android.R.id.list).getAdapter());
        viewHolder.getCheckedTextView(R.id.txvClean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A copy of the values is iterated, so the loop is unaffected by the changes each
                // call makes to the entity's own list. Each stored value is passed back to the
                // entity once, in order, and the grid is then redrawn. Unlike a grid tap, this
                // path does not go through checkNodeCondition.
                List<String> hadInputOrAddOrRemoveChoiceValues = new ArrayList<>();
                hadInputOrAddOrRemoveChoiceValues.addAll(kpiEntity.getHadInputOrChoiceValues());
                for(String addOrRemoveChoiceValue: hadInputOrAddOrRemoveChoiceValues){
                    kpiEntity.setHadInputOrAddOrRemoveChoiceValue(addOrRemoveChoiceValue);
                }
                ((BaseAdapterEx3) v.getTag()).refresh();
            }
        });
    }

    /**
     * Decides whether a choice tap on this item may proceed, based on the scores of sibling items
     * named in its pre-condition. Each condition entry may be a sibling item ID or a sibling name;
     * entries matching neither are skipped. With "and", every matched sibling must have a nonzero
     * score. Any other connector needs at least one positive score. For example, with conditions
     * [A, B], A scoring 2 and B unscored, "and" fails and "or" passes. On failure the names are
     * listed in an error dialog.
     */
    private boolean checkNodeCondition(NLevelTreeNode item, String groupID){
        KpiItemEntity.PreCondition curNodePreCondition = ((NLevelTreeNodeEx) item).getKpiEntity().getPreCondition();
        String conditionalConnector = curNodePreCondition.type;
        // With no connector or no condition entries the item is unrestricted and the tap always
        // passes.
        if(TextUtils.isEmpty(conditionalConnector) || (curNodePreCondition.coditions == null || curNodePreCondition.coditions.size() <= 0)){
            return true;
        }
        Map<String, String> nodeParentNodeChilds = getNodeParentNodeChilds(item);
        // The inverse map, from name to item ID, lets entries written as names resolve to the
        // sibling's ID. When two siblings share a name, only one of their IDs is kept.
        Map<String, String> nodeParentNodeParents = new HashMap<>(nodeParentNodeChilds.size());
        for (Map.Entry<String, String> entry : nodeParentNodeChilds.entrySet()) {
            nodeParentNodeParents.put(entry.getValue(), entry.getKey());
        }
        boolean resultCondition = true;
        for(String guid: curNodePreCondition.coditions){
            String uniqueID = null;
            if(nodeParentNodeChilds.containsKey(guid)){
                // The key is built as group prefix plus item ID, the same format the score map is
                // filled with during restore and on every data change.
                uniqueID = groupID + guid;
            }else if(nodeParentNodeParents.containsKey(guid)){
                uniqueID = groupID + nodeParentNodeParents.get(guid);
            }else{
                continue;
            }
            // Restored items and items whose data changed in this adapter are in the score map; any
            // other item counts as score 0.
            KpiItemEntity kpiEntity = mCprInputScoreValueMap.get(uniqueID);
            double curConditionScore = kpiEntity != null ? kpiEntity.getItemSelfScore() : 0;
            // "and" stops at the first zero score. The other branch stops at the first positive
            // score, and each non-positive score leaves the result false until then. If every
            // entry was skipped, the result stays true.
            if("and".equals(conditionalConnector)){
                if(curConditionScore == 0){
                    resultCondition = false;
                    break;
                }
            }else{
                if(curConditionScore > 0){
                    resultCondition = true;
                    break;
                }else{
                    resultCondition = false;
                }
            }
        }
        if(!resultCondition){
            StringBuilder errorString = new StringBuilder();
            // The message lists every matching condition entry, not just the failing ones,
            // followed by a line that depends on the connector.
            for(String guid : curNodePreCondition.coditions) {
                String name = nodeParentNodeChilds.get(guid);
                if (TextUtils.isEmpty(name)) {
                    if (TextUtils.isEmpty(nodeParentNodeParents.get(guid))) {
                        continue;
                    }
                    // the condition is already an item name
                    name = guid;
                }
                errorString.append(name).append("\n");
            }
            if("and".equals(conditionalConnector)){
                errorString.append("\n其中每一项分值必须有分值");
            }else{
                errorString.append("\n其中至少有一项有分值");
            }

            showErrorCondition(errorString.toString());
        }
        return resultCondition;
    }

    /**
     * Sets up photo controls for a leaf. Items without capture hide the photo button, and type 4
     * also hides its grid. Type 4 items with capture get an inline thumbnail grid. All other
     * capture items get a button that opens the photo panel and a count of the photos taken.
     */
    private void convertView_InitTakePhotoView(final ViewHolder viewHolder, final KpiItemEntity kpiEntity, final NLevelTreeNode item)
    {
        if(!kpiEntity.isCapture()){
            viewHolder.getView(R.id.btnTakePhoto).setVisibility(View.GONE);
            if(kpiEntity.getControlType() == 4){
                viewHolder.getGridView(android.R.id.list).setVisibility(View.GONE);
            }
        }else if(kpiEntity.getControlType() == 4){
            convertView_InitTakePhotoView_WhenTypeIs4None(viewHolder, kpiEntity, item);
        }else {
            viewHolder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
            viewHolder.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
                    // The node GUID is sent as the panel ID; onActivityResult_setPhotos uses it to
                    // find which item the returned photos belong to.
                    photoPanelArgs.ID = item.getNodeGuid();
                    photoPanelArgs.Name = kpiEntity.getItemName();
                    photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                    photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
                    photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
                    photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("Asset")).getParentFile().getAbsolutePath();

                    photoPanelArgs.PhotoList = kpiEntity.getHadTakedPhotos();
                    // The customer's name, number and address from the activity are added as
                    // watermarks under keys "03", "04" and "05".
                    photoPanelArgs.addWaterMark("03", mManagerActivity.getCustomerEntity().getCustomerName());
                    photoPanelArgs.addWaterMark("04", mManagerActivity.getCustomerEntity().getCustomerNumber());
                    photoPanelArgs.addWaterMark("05", mManagerActivity.getCustomerEntity().getAddress());
                    PhotoPanelActivity.openPhotoPanel(mManagerActivity, REQUEST_CODE_TAKE_PHOTO, photoPanelArgs);
                }
            }));

            viewHolder.getImageView(R.id.imgTakePhoto).setVisibility(View.VISIBLE);
            viewHolder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_take_photo);
            viewHolder.getTextView(R.id.txvPhotoCount).setVisibility(View.VISIBLE);
            viewHolder.getTextView(R.id.txvPhotoCount).setText(String.valueOf(kpiEntity.getHadTakedPhotos().size()));
        }
    }

    /**
     * Shows a type 4 item's photos as a three-column thumbnail grid. Tapping the trailing empty
     * cell opens the photo panel, and tapping a photo offers viewing it large or deleting it.
     */
    private void convertView_InitTakePhotoView_WhenTypeIs4None(ViewHolder viewHolder, final KpiItemEntity kpiEntity, final NLevelTreeNode item){
        viewHolder.getView(R.id.btnTakePhoto).setVisibility(View.GONE);
        viewHolder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        viewHolder.getGridView(android.R.id.list).setNumColumns(3);

        // an empty entity at the end acts as the "add photo" cell
        final List<PhotoPanelEntity> photos = new ArrayList<>(kpiEntity.getHadTakedPhotos());
        // The add cell is appended only while the count is under the configured maximum. For
        // example, with a maximum of 3, two photos give three cells, and three photos give three
        // cells with no add cell.
        if(photos.size() < VSfaConfig.getImageMaxTakeCount()) {
            photos.add(new PhotoPanelEntity());
        }
        viewHolder.getGridView(android.R.id.list).setAdapter(
                new BaseAdapterEx3<PhotoPanelEntity>(mContext, R.layout.work_cpr_set_list_item_04_only_image, photos)
                {
                    @Override
                    public void convertView(ViewHolder viewHolder, PhotoPanelEntity item)
                    {
                        // A blank original path marks the add cell; any other entry is drawn from
                        // its file.
                        if(TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())) {
                            viewHolder.getImageView(android.R.id.icon).setImageResource(R.drawable.ic_add_image);
                        }else{
                            ImageUtils.setImageViewBitmap(viewHolder.getView(android.R.id.icon), item.getOriginalPath());
                        }
                    }
                });


        viewHolder.getGridView(android.R.id.list).setOnItemClickListener(
                new OnItemClickListenerEx<PhotoPanelEntity>()  {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id, final PhotoPanelEntity photo) {
                        if(TextUtils.isEmptyOrOnlyWhiteSpace(photo.getOriginalPath())) {
                            PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
                            photoPanelArgs.ID = item.getNodeGuid();
                            photoPanelArgs.Name = kpiEntity.getItemName();
                            photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                            photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
                            photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
                            photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("Asset")).getParentFile().getAbsolutePath();

                            photoPanelArgs.PhotoList = kpiEntity.getHadTakedPhotos();
                            photoPanelArgs.addWaterMark("03", mManagerActivity.getCustomerEntity().getCustomerName());
                            photoPanelArgs.addWaterMark("04", mManagerActivity.getCustomerEntity().getCustomerNumber());
                            photoPanelArgs.addWaterMark("05", mManagerActivity.getCustomerEntity().getAddress());
                            // The same arguments as the panel button in
                            // convertView_InitTakePhotoView, except that StartMode is set to 1
                            // here.
                            photoPanelArgs.StartMode = 1;
                            PhotoPanelActivity.openPhotoPanel(mManagerActivity, REQUEST_CODE_TAKE_PHOTO, photoPanelArgs);
                        }else{
                            new AlertDialog.Builder(mContext)
                                    .setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, Arrays.asList("查看大图", "删除")),
                                            new OnNoRepeatDialogClickListener() {
                                                @Override
                                                public void onClickEx(DialogInterface dialog, int whichEx) {
                                                    // Option index 0 opens the large view and index 1
                                                    // deletes. The add cell is only ever last, so the
                                                    // position of a real photo in this list is its index
                                                    // in the viewer.
                                                    switch (whichEx) {
                                                        case 0:
                                                            ShowBigPicActivity.showImage(mContext, photos, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                                                @Override
                                                                public String getImagePath(PhotoPanelEntity item) {
                                                                    return item.getOriginalPath();
                                                                }
                                                            });
                                                            break;
                                                        case 1:
                                                            // The photo is removed from the entity's own list,
                                                            // and the whole adapter is rebound so the grid and
                                                            // add cell are rebuilt.
                                                            kpiEntity.getHadTakedPhotos().remove(photo);
                                                            refresh();
                                                            break;
                                                    }
                                                }
                                            })
                                    .show();
                        }

                    }
                });
    }

    /**
     * Runs from the entity's observer on every value change. Only this leaf is stored and
     * committed at once. The entity is then re-indexed in the score map, so later
     * checkNodeCondition calls see its new score, and its score is reported to the activity under
     * the same key.
     */
    private void convertView_WhenKpiEntityDataChanged(NLevelTreeNode item) {
        AssetCprManager manager = mManagerActivity.getManager();
        manager.kpiState_StoreAndNoCommit(mManagerActivity.getWorkStepUniqueID(), item);
        manager.commit();

        KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();
        String uniqueID = getGroupId(item) + kpiEntity.getItemID();
        mCprInputScoreValueMap.put(uniqueID, kpiEntity);
        mManagerActivity.reportScore(uniqueID, kpiEntity.getItemSelfScore());
    }

    /**
     * Binds a leaf row: the title, with a red asterisk when required; the tips, when the layout
     * has a summary view; the entity observer; the photo controls; and then the widget for its
     * control type.
     */
    private void convertView_WhenTypeIsNonObject(ViewHolder viewHolder, final NLevelTreeNode item, CprWidgetType controlType)
    {
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();
        viewHolder.getTextView(android.R.id.title).setText(kpiEntity.getItemName());
        if(kpiEntity.isRequired()){
            viewHolder.getTextView(android.R.id.title).append(getRequiredSpanString());
        }
        // Not every leaf layout has a summary view. Blank tips hide it so a recycled row does not
        // show another item's tips.
        if(viewHolder.getTextView(android.R.id.summary) != null) {
            CharSequence tips = kpiEntity.getTips();
            if (TextUtils.isEmptyOrOnlyWhiteSpace(tips)) {
                viewHolder.getTextView(android.R.id.summary).setVisibility(View.GONE);
            } else {
                viewHolder.getTextView(android.R.id.summary).setText(tips);
                viewHolder.getTextView(android.R.id.summary).setVisibility(View.VISIBLE);
            }
        }

        // A new observer is set on every bind so the entity reports changes for this node.
        // Invalidation is handled the same way as a change.
        kpiEntity.setDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                convertView_WhenKpiEntityDataChanged(item);
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });

        // Photo controls are set up before the type-specific widget, so web popup items can take
        // over the photo button and image afterwards.
        convertView_InitTakePhotoView(viewHolder, kpiEntity, item);

        // Widget types with no case here get only the title, tips and photo controls above.
        switch (controlType)
        {
            case CONTROL_TYPE_1_TEXT:
                convertView_01(viewHolder, kpiEntity, InputType.TYPE_CLASS_TEXT, R.string.info_kpi_input_type_hint_text, 200);
                break;

            case CONTROL_TYPE_2_SINGLE_CHOICE_LIST:
                convertView_02(viewHolder, item, R.layout.simple_list_item_single_choice, 1);
                break;
            case CONTROL_TYPE_3_MULTI_CHOICE_LIST:
                convertView_02(viewHolder, item, R.layout.simple_list_item_multiple_choice, 1);
                break;
            case CONTROL_TYPE_5_SINGLE_CHOICE_DROP_DOWN_LIST:
                convertView_05(viewHolder, kpiEntity, false);
                break;
            case CONTROL_TYPE_6_INT:
                // Integers allow a sign and at most 9 characters; decimals allow a sign and a
                // decimal point and at most 12 characters.
                convertView_01(viewHolder, kpiEntity, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, R.string.info_kpi_input_type_hint_number, 9);
                break;
            case CONTROL_TYPE_7_DOUBLE:
                convertView_01(viewHolder, kpiEntity, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL, R.string.info_kpi_input_type_hint_decimal, 12);
                break;
            case CONTROL_TYPE_8_DATE:
                // Input type 0 is passed for the date types; convertView_08 then makes the field
                // unfocusable and opens a picker on tap.
                convertView_01(viewHolder, kpiEntity, 0, R.string.info_kpi_input_type_hint_date, 200);
                convertView_08(viewHolder, kpiEntity, DateTimePicker2.DateTimePickerType.Date);
                break;
            case CONTROL_TYPE_9_TIME:
                convertView_01(viewHolder, kpiEntity, 0, R.string.info_kpi_input_type_hint_time, 200);
                convertView_08(viewHolder, kpiEntity, DateTimePicker2.DateTimePickerType.Time);
                break;
            case CONTROL_TYPE_10_DATETIME:
                convertView_01(viewHolder, kpiEntity, 0, R.string.info_kpi_input_type_hint_datetime, 200);
                convertView_08(viewHolder, kpiEntity, DateTimePicker2.DateTimePickerType.DateTime);
                break;
            case CONTROL_TYPE_11_MULTI_CHOICE_DROP_DOWN_LIST:
                convertView_05(viewHolder, kpiEntity, true);
                break;
            case CONTROL_TYPE_12_MULTILINE_TEXT:
                convertView_01(viewHolder, kpiEntity, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, R.string.info_kpi_input_type_hint_text, 200);
                break;
            case CONTROL_TYPE_13_WEB_POPUP:
                convertView_13(viewHolder, kpiEntity);
                break;
            case CONTROL_TYPE_14_WEB_EMBED:
                convertView_14(viewHolder, kpiEntity);
                break;
            case CONTROL_TYPE_15_CIRCLE_INT:
                convertView_15(viewHolder, item);
                break;
            case CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST:
                convertView_16(viewHolder, item, R.layout.work_cpr_set_list_item_16_select_item_single, GridView.AUTO_FIT);
                break;
            case CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST:
                convertView_16(viewHolder, item, R.layout.work_cpr_set_list_item_16_select_item_single, GridView.AUTO_FIT);
                break;
            case CONTROL_TYPE_18_CIRCLE_DOUBLE:
                convertView_15(viewHolder, item);
                break;
            default:
                break;
        }
    }

    /**
     * Binds a group header. The title gets "[－]" when expanded or "[＋]" when collapsed. A
     * collapsed header with any input beneath it shows a check mark and the summed score of its
     * subtree. Expanded headers, and headers with no input beneath them, hide both.
     */
    private void convertView_WhenTypeIsObject(ViewHolder viewHolder, NLevelTreeNode item)
    {
        viewHolder.getTextView(android.R.id.title).setText((item.isExpanded() ? "[－]" : "[＋]") + item.getName());
        if(item.isExpanded())
        {
            viewHolder.getImageView(R.id.icon_show_check).setVisibility(View.GONE);
            viewHolder.getTextView(R.id.txvScore).setVisibility(View.GONE);
        }
        else
        {
            NLevelTreeNodeEx nodeEx = ((NLevelTreeNodeEx) item);
            boolean IsInputValue = findObjectTreeNodeIsInputValue(nodeEx);
            double score = findObjectTreeNodeScore(nodeEx);

            // The score is filled in even when it is then hidden. For example, children scoring
            // 1.5 and 2 give 3.5 in the R.string.z1021 format.
            viewHolder.getTextView(R.id.txvScore).setText(String.format(TextUtils.getString(R.string.z1021),score));

            if (IsInputValue)
            {
                viewHolder.getImageView(R.id.icon_show_check).setVisibility(View.VISIBLE);
                viewHolder.getTextView(R.id.txvScore).setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.getImageView(R.id.icon_show_check).setVisibility(View.GONE);
                viewHolder.getTextView(R.id.txvScore).setVisibility(View.GONE);
            }
        }
        viewHolder.getImageView(android.R.id.icon).setVisibility(View.GONE);
    }

    /**
     * Tests whether one leaf counts as filled in. Control types 15 to 18, 20 and 21 count only
     * when their self score is nonzero. Other types count when their first value is non-empty. Any
     * taken photo counts as well. For example, a circle number item scoring 0 with no photo is not
     * filled in.
     */
    private boolean findObjectTreeNodeChildHadInputValue(NLevelTreeNodeEx nodeEx)
    {
        KpiItemEntity kpiEntity = nodeEx.getKpiEntity();
        double itemSelfScore = kpiEntity.getItemSelfScore();
        List<String> hadInputOrChoiceValues = kpiEntity.getHadInputOrChoiceValues();
        boolean isHavePhoto = kpiEntity.getHadTakedPhotos().size() > 0;
        boolean isHaveInputValue = false;
        switch (kpiEntity.getControlType())
        {
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
                isHaveInputValue = Utils.obj2double(itemSelfScore , 0) != 0;
                break;
            default:
                isHaveInputValue = hadInputOrChoiceValues != null && hadInputOrChoiceValues.size() > 0 && !TextUtils.isEmpty(hadInputOrChoiceValues.get(0));
                break;
        }

        return isHaveInputValue || isHavePhoto;
    }

    /**
     * Sums self scores over every leaf beneath a group node, recursing through nested groups. A
     * leaf passed directly returns its own score, and a group with no children scores 0.
     */
    private double findObjectTreeNodeScore(NLevelTreeNodeEx nodeEx)
    {
        CprWidgetType controlType = getItemWidgetType(nodeEx);
        List<NLevelTreeNode> childs = nodeEx.getChilds();
        if (controlType == CprWidgetType.Object)
        {
            double score = 0;
            for (NLevelTreeNode child : childs)
            {
                score += findObjectTreeNodeScore(((NLevelTreeNodeEx) child));
            }
            return score;
        } else
        {
            return nodeEx.getKpiEntity().getItemSelfScore();
        }
    }

    /**
     * True when any leaf beneath the node counts as filled in. Every child is evaluated before the
     * result is taken, so the whole subtree is always walked. A group with no children gives
     * false.
     */
    private boolean findObjectTreeNodeIsInputValue(NLevelTreeNodeEx nodeEx)
    {
        CprWidgetType controlType = getItemWidgetType(nodeEx);
        List<NLevelTreeNode> childs = nodeEx.getChilds();
        if (controlType == CprWidgetType.Object)
        {
            List<Boolean> childHasInputValues = new ArrayList<>();
            for (NLevelTreeNode child : childs)
            {
                childHasInputValues.add(findObjectTreeNodeIsInputValue(((NLevelTreeNodeEx) child)));
            }
            return childHasInputValues.contains(true);
        } else
        {
            return findObjectTreeNodeChildHadInputValue(nodeEx);
        }
    }

    /**
     * Builds the score map prefix from at most two ancestors. Root nodes give "", a child of a
     * root gives its parent's ID, and deeper nodes give grandparent ID plus parent ID. For
     * example, a grandparent "G" and a parent "P" give "GP".
     */
    private String getGroupId(NLevelTreeNode item)
    {
        return item.getParentNode() == null ? "" : item.getParentNode().getParentNode() == null ? item.getParentNode().getID() : item.getParentNode().getParentNode().getID().toString() + item.getParentNode().getID();
    }

    private int getItemControlLayoutResourceId(int position)
    {
        // Each row's layout comes from its widget type, so group rows and each leaf control type
        // inflate their own layouts.
        return getItemWidgetType(getItem(position)).LayoutResourceId;
    }

    @Override
    public int getItemViewType(int position)
    {
        // The view type is derived from the same widget type as the layout, so the list only hands
        // back a recycled view of the matching layout.
        return CprWidgetType.getItemViewType(getItemWidgetType(getItem(position)));
    }

    private CprWidgetType getItemWidgetType(NLevelTreeNode item)
    {
        KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();
        // The control type number is used directly as an index into CprWidgetType.values(), so it
        // must equal the ordinal of its widget type; for example, 15 selects the 16th constant. A
        // number outside the enum throws ArrayIndexOutOfBoundsException.
        return kpiEntity == null ? CprWidgetType.Object : CprWidgetType.values()[kpiEntity.getControlType()];
    }

    /**
     * Maps the item ID of every child of this item's parent, including the item itself, to its
     * name. Root items have no parent and get an empty map. Duplicate IDs keep the last name put.
     */
    private Map<String, String> getNodeParentNodeChilds(NLevelTreeNode item){
        NLevelTreeNode itemParent = item.getParentNode();
        Map<String, String> nodeParentNodeChilds = new HashMap<>();
        if(itemParent != null){
            for(NLevelTreeNode child: itemParent.getChilds()){
                KpiItemEntity childKpiEntity = ((NLevelTreeNodeEx) child).getKpiEntity();
                nodeParentNodeChilds.put(childKpiEntity.getItemID(), childKpiEntity.getItemName());
            }
        }
        return nodeParentNodeChilds;
    }

    private SpannableString getRequiredSpanString(){
        if(mRequiredSpanString == null){
            mRequiredSpanString = new SpannableString("*");
            // The red color spans exactly the single "*" character.
            mRequiredSpanString.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return mRequiredSpanString;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A layout is inflated only when no recycled view is passed in. Binding is then handed to
        // the base class's getView overload along with the node.
        if (convertView == null)
        {
            convertView = mInflater.inflate(getItemControlLayoutResourceId(position), parent, false);
        }
        getView(position, convertView, parent, getItem(position));
        return convertView;
    }

    @Override
    public int getViewTypeCount()
    {
        // Delegates to CprWidgetType, which also supplies the view type values, so both share one
        // numbering.
        return CprWidgetType.getItemViewTypeCount();
    }

    /**
     * Restores saved state for every leaf in the list returned by getOriginaItems.
     */
    private void kpiState_RestoreAll()
    {
        AssetCprManager manager = mManagerActivity.getManager();
        List<NLevelTreeNode> items = getOriginaItems();
        kpiState_RestoreAll(items, manager);
    }

    /**
     * Walks the tree depth-first. A node with no children is treated as a leaf and restored
     * through the manager under the activity's work step ID. Only nodes with an entity are added
     * to the score map, using the same key format as convertView_WhenKpiEntityDataChanged.
     */
    private void kpiState_RestoreAll(List<NLevelTreeNode> items, AssetCprManager manager)
    {
        for (NLevelTreeNode item : items)
        {
            List<NLevelTreeNode> itemChilds = item.getChilds();
            if (itemChilds.size() == 0)
            {
                manager.kpiState_Restore(mManagerActivity.getWorkStepUniqueID(), item);
                KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();
                if (kpiEntity != null)
                {
                    mCprInputScoreValueMap.put(getGroupId(item) + kpiEntity.getItemID(), kpiEntity);
                }
            } else
            {
                kpiState_RestoreAll(itemChilds, manager);
            }
        }
    }

    /**
     * Stores every leaf without committing and then commits once at the end. This differs from the
     * per-change path, which commits each leaf on its own.
     */
    private void kpiState_StoreAll()
    {
        AssetCprManager manager = mManagerActivity.getManager();
        List<NLevelTreeNode> items = getOriginaItems();
        kpiState_StoreAll(items, manager);
        manager.commit();
    }

    /**
     * Uses the same leaf test and traversal as kpiState_RestoreAll, so the leaves restored are the
     * ones stored.
     */
    private void kpiState_StoreAll(List<NLevelTreeNode> items, AssetCprManager manager)
    {
        for (NLevelTreeNode item : items)
        {
            List<NLevelTreeNode> itemChilds = item.getChilds();
            if (itemChilds.size() == 0)
            {
                manager.kpiState_StoreAndNoCommit(mManagerActivity.getWorkStepUniqueID(), item);
            } else
            {
                kpiState_StoreAll(itemChilds, manager);
            }
        }
    }

    /**
     * The activity must forward its results here. Cancelled or failed results are ignored, and so
     * are results that carry no photos. Otherwise the photos go to the item whose GUID matches the
     * panel ID, and the list is redrawn.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }
        switch (requestCode)
        {
            case REQUEST_CODE_TAKE_PHOTO:
                PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                if(photoPanelArgs.PhotoList != null && !photoPanelArgs.PhotoList.isEmpty()) {
                    onActivityResult_setPhotos(getOriginaItems(), photoPanelArgs);
                    refresh();
                }
                break;
        }
    }

    /**
     * Depth-first search for the leaf whose node GUID equals the panel ID. Nodes without an entity
     * are searched through their children, and true is returned up the recursion so the search
     * stops at the first match. The entity's photo list is replaced by the returned one, not
     * merged with it.
     */
    private boolean onActivityResult_setPhotos(List<NLevelTreeNode> items, PhotoPanelArgs photoPanelArgs){
        for(NLevelTreeNode item : items){
            NLevelTreeNodeEx nodeEx = (NLevelTreeNodeEx) item;
            KpiItemEntity kpiEntity = nodeEx.getKpiEntity();
            if(kpiEntity == null){
                if(onActivityResult_setPhotos(item.getChilds(), photoPanelArgs)){
                    return true;
                }
            } else if(photoPanelArgs.ID.equals(nodeEx.getNodeGuid())){
                kpiEntity.setHadTakedPhotos(photoPanelArgs.PhotoList);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes all leaf state through the manager with one commit.
     */
    public void onSave()
    {
        kpiState_StoreAll();
    }

    /**
     * Saves through the manager in the same way as onSave; nothing is written into the bundle.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        kpiState_StoreAll();
    }

    /**
     * Shows the prerequisite message in a dialog with a single OK button.
     */
    private void showErrorCondition(String condition){
        MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1205), condition);
    }
}
