/*
 * Binds a tree of scoring items to list rows, picking a row layout and input widget from each
 * leaf's control type and showing parent rows as collapsible groups with a summed score. Values
 * flow from the widgets into each leaf's KpiItemEntity. The entity's observer then commits the
 * leaf through the fragment's state manager and records it in a score map keyed by group id plus
 * item id. It also clears siblings whose preconditions no longer hold and reports the score to the
 * hosting WorkStepManagerActivity. The constructor restores every leaf before any row is bound,
 * and onSave or onSaveInstanceState writes all leaves back with one commit. Photo results come
 * back through onActivityResult, which matches them to a leaf by node guid or stores the door
 * photo on the activity.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseAdapterEx3.ViewHolder;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.framework.widget.NLevelTreeView.NLevelTreeNode;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.CircleNumberItem;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.KpiItemEntity.PreCondition;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.MS70_CPRCustomObjectEntity;
import net.fentalio.vsfa.v104v.work.entity.TS05_BLLPicEntity;

/**
 * Uses mContext, mInflater, getItem, getOriginaItems and refresh from
 * NLevelTreeView.NLevelTreeNodeAdapter. Rows and leaves are cast to NLevelTreeNodeEx throughout,
 * so the tree passed in must contain only that node type, or binding throws ClassCastException.
 */
public class CprSetFragmentListAdapter extends NLevelTreeView.NLevelTreeNodeAdapter {
    private final CprSetFragment mCprSetFragment;
    /**
     * Map from custom object node id to picture URL, loaded lazily on first use by
     * getCprCutomObjIdAndPicUrlMap and then kept for the adapter's lifetime.
     */
    private Map<String, String> mCprCutomObjByRs27IdOrCprSetId;
    /**
     * A single red "*" span built on first use and appended to the title of every required item,
     * so the same instance is shared by all rows.
     */
    private SpannableString mRequiredSpanString;

    /**
     * Leaf entities keyed by getGroupId(node) + itemID, filled during the constructor's restore
     * and on every value change. The values are entity references, so mGradeAmount is read at
     * check time and reflects the entity's current state, not a snapshot.
     */
    private Map<String,KpiItemEntity> mCprInputScoreValueMap = new HashMap<>();
    /**
     * The two request codes let onActivityResult tell per-item photos (matched to a leaf by node
     * guid) apart from the single door photo stored on the activity.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 0;
    private static final int REQUEST_CODE_TAKE_DOOR_PHOTO = 1;
    /**
     * Selects between an inline dropdown (true) and a read-only field that opens a choice dialog
     * (false) in convertView_05; it starts false.
     */
    private boolean isEnableDropdownMode = false;

    /**
     * Builds the adapter over the full tree and restores saved state for every leaf before the
     * list asks for any view.
     */
    public CprSetFragmentListAdapter(CprSetFragment cprSetFragment, List<NLevelTreeNode> originaItems) {
        // The layout resource is 0 because getView inflates a layout chosen per row from the
        // widget type, not one fixed resource.
        super(cprSetFragment.getActivity(), 0, originaItems);
        mCprSetFragment = cprSetFragment;
        // Must run here, before any row is bound, so that mCprInputScoreValueMap already holds
        // every restored leaf when precondition checks first look up sibling scores.
        kpiState_RestoreAll();
    }

    /**
     * Gate called before a circle grid tap changes a value: returns true to let the change
     * proceed, or shows a message listing the required sibling items and returns false so the tap
     * is ignored.
     */
    private boolean checkNodeCondition(NLevelTreeNode node, String groupId){
        KpiItemEntity nodeKpiItemEntity = ((NLevelTreeNodeEx)node).getKpiEntity();
        PreCondition nodePreCondition = nodeKpiItemEntity.getPreCondition();
        String type = nodePreCondition.type;

        if(TextUtils.isEmpty(type)){
            //没有设置条件，不检查并且通过
            return true;
        }
        // Condition entries are item IDs of sibling leaves; the message builder below maps them
        // back to item names through nodeMap.
        List<String> codition = nodePreCondition.coditions;
        if(codition == null || codition.size() == 0){
            //条件未设置具体项，不检查并且通过
            return true;
        }

        // The map includes the node itself, so a size of 1 means the node has no siblings to
        // depend on.
        Map<String,String> nodeMap = getNodeParentNodeChilds(node);
        if(nodeMap == null || nodeMap.size() <= 1){
            //如果没有父节点，或者同级节点为1个及以下，不检查并且通过
            return true;
        }

        // groupId is the same prefix the score map was filled with, so sibling entries are found
        // by groupId + itemID.
        boolean isMatchCondition  = checkNodeConditionIfMatchCondition(groupId,type,codition,nodeMap);

        if(!isMatchCondition){
            StringBuilder builder=new StringBuilder();

            // IDs not among the siblings have no name in nodeMap and are skipped, so the message
            // lists only items present in this group, one per line.
            for(String key:codition){
                String value = nodeMap.get(key);
                if(TextUtils.isEmpty(value)) {
                    continue;
                }
                builder.append(value);
                builder.append("\n");
            }
            // Only "and" is treated specially; every other non-empty type falls into the "at least
            // one item has a score" rule, matching the logic in
            // checkNodeConditionIfMatchCondition. Example: type "and", items named Shelf and Price
            // gives "Shelf\nPrice\n\n" followed by the "every item must have a score" text.
            if("and".equals(type)){
                builder.append("\n");
                builder.append("其中每一项分值必须有分值");
            }else{
                builder.append("\n");
                builder.append("其中至少有一项有分值");
            }
            String message  = builder.toString();
            showErrorCondition(message);
        }

        return isMatchCondition;
    }

    /**
     * Evaluates a precondition against stored sibling scores. For "and" every listed sibling
     * present in nodeMap needs a non-zero mGradeAmount; otherwise one sibling above 0 suffices.
     * Example: conditions [K1,K2] with K1=5 and K2=0 gives false for "and"; with K1=0 and K2=3 the
     * other rule sets isMatch false at K1, then returns true at K2.
     */
    private boolean checkNodeConditionIfMatchCondition(String groupId,String type,List<String> codition,Map<String,String> nodeMap){
        //没有任何条件项属于同级节点时视为通过
        boolean isMatch = true;
        // IDs that are not siblings of the node are ignored entirely, so a condition naming only
        // outside items passes.
        for(String key : codition){
            if(!nodeMap.containsKey(key)) {
                continue;
            }

            // This key must be built the same way as the one stored when a value changes. Entries
            // are added when leaves are restored and when an item is edited, so a missing entry
            // counts as 0 here.
            String mapKey = groupId+key;
            KpiItemEntity targetEntity = mCprInputScoreValueMap.get(mapKey);
            double targetEntityGradeAmount;
            if(targetEntity != null){
                targetEntityGradeAmount = targetEntity.mGradeAmount;
            }else {
                targetEntityGradeAmount = 0;
            }
            // Any zero, including a missing map entry, fails the "and" rule at once; non-zero
            // values, including negatives, let the loop continue.
            if("and".equals(type)){
                if(targetEntityGradeAmount==0){
                    return false;
                }
                continue;
            }

            if(targetEntityGradeAmount>0){ //只要存在一个交叉项分数有数据，就通过
                return true;
            }
            // Records that at least one relevant sibling was checked and had no positive score, so
            // the method fails unless a later sibling is above 0.
            isMatch = false;
        }
        return isMatch;
    }

    /**
     * Runs after a leaf changes and re-checks every sibling's precondition, because the change may
     * have removed the score a sibling depended on. Siblings whose condition now fails have their
     * values cleared, and the list refreshes once at the end if anything was cleared.
     */
    private void checkNodeConditionWhenTheRelateConditionNode(NLevelTreeNode node,String groupId){
        NLevelTreeNode nodeParentNode = node.getParentNode();
        if(nodeParentNode == null){
            return;
        }
        List<NLevelTreeNode> nodeGroupNodes = nodeParentNode.getChilds();
        if(nodeGroupNodes == null || nodeGroupNodes.size() <= 1){
            return;
        }

        boolean isNeedRefresh = false;

        for(NLevelTreeNode nodeGroupNode:nodeGroupNodes){
            // The changed node is skipped; its own precondition was already checked before its
            // value was allowed to change.
            if(nodeGroupNode == node){
                //自身忽略
                continue;
            }
            NLevelTreeNodeEx nodeEx =(NLevelTreeNodeEx) nodeGroupNode;
            KpiItemEntity nodeItemKpiEntity = nodeEx.getKpiEntity();
            PreCondition nodePreCondition = nodeItemKpiEntity.getPreCondition();
            String type = nodePreCondition.type;

            if(TextUtils.isEmpty(type)){
                //没有设置条件，不检查并且通过
                continue;
            }
            List<String> codition = nodePreCondition.coditions;
            if(codition == null || codition.size() == 0){
                //条件未设置具体项，不检查并且通过
                continue;
            }

            // The changed node and each sibling share a parent, so this map, and groupId from the
            // caller, are valid for every sibling in the loop.
            Map<String,String> nodeMap = getNodeParentNodeChilds(node);
            if(nodeMap == null || nodeMap.size() <= 1){
                //如果没有父节点，或者同级节点为1个及以下，不检查并且通过
                continue;
            }

            boolean isMatchCondition  = checkNodeConditionIfMatchCondition(groupId,type,codition,nodeMap);

            if(!isMatchCondition){
                int controlType = nodeItemKpiEntity.getControlType();
                // Only circle types are cleared here; a failing sibling of any other control type
                // is left unchanged.
                switch (controlType){
                    case KpiItemEntity.CONTROL_TYPE_15_CIRCLE_INT:
                    case KpiItemEntity.CONTROL_TYPE_18_CIRCLE_DOUBLE: {
                        // Circle number items hold one value, so passing an empty string through
                        // the setter replaces it.
                        nodeItemKpiEntity.setHadInputOrAddOrRemoveChoiceValue("");
                        isNeedRefresh = true;
                        break;
                    }
                    case KpiItemEntity.CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST:
                    case KpiItemEntity.CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST:{ {
                            // The values are copied first so the loop never iterates the same list
                            // that the entity's setter may change while each held value is passed
                            // back to it.
                            List<String> tempList = new ArrayList<>();
                            tempList.addAll(nodeItemKpiEntity.getHadInputOrChoiceValues());
                            for(String val:tempList)
                            {
                                nodeItemKpiEntity.setHadInputOrAddOrRemoveChoiceValue(val);
                            }
                        }
                        isNeedRefresh = true;
                        break;
                    }

                    default:break;
                }
            }
        }
        // One refresh after the whole loop rebinds every visible row to the cleared values,
        // instead of refreshing per sibling.
        if (isNeedRefresh){
            this.refresh();
        }
    }

    /**
     * Entry point for binding one row; object rows (nodes with children) get a group header,
     * leaves get the widget for their control type.
     */
    @Override
    public void convertView(ViewHolder viewHolder, NLevelTreeNode item) {
        //让不同等级的层有不同的背景颜色
        if(item.getLevel()%2==0){
            viewHolder.convertView.setBackgroundResource(R.color.items_bg_color);
        }else{
            viewHolder.convertView.setBackgroundResource(R.color.groups_bg_color);
        }
        // Hidden by default on every bind because views are recycled; convertView_WhenTypeIsObject
        // shows it again only for object rows that carry a picture.
        viewHolder.getImageView(android.R.id.icon).setVisibility(View.GONE);
        CprWidgetType widgetType = getItemWidgetType(item);
        if(widgetType == CprWidgetType.Object){
            convertView_WhenTypeIsObject(viewHolder, item);
        }else{
            convertView_WhenTypeIsNonObject(viewHolder, item, widgetType);
        }
    }

    /**
     * Binds a plain EditText to the entity's first value and writes every edit back through the
     * entity setter. Date and time rows call this first and then convertView_08, which overrides
     * focus and the click listener set here.
     */
    private void convertView_01(ViewHolder viewHolder, final KpiItemEntity kpiEntity, int inputType, int hintResId){
        // Recycled rows still carry the watcher of the entity they showed before; without clearing
        // it, the setText below would write this row's text into that other entity.
        viewHolder.getEditTextEx(android.R.id.input).clearAllTextChangedListener();
        // Resets focus and click handling that a recycled date, time or circle row may have turned
        // off or replaced.
        viewHolder.getEditTextEx(android.R.id.input).setFocusable(true);
        viewHolder.getEditTextEx(android.R.id.input).setFocusableInTouchMode(true);
        viewHolder.getEditTextEx(android.R.id.input).setOnClickListener(null);
        viewHolder.getEditTextEx(android.R.id.input).setInputType(inputType);
        viewHolder.getEditTextEx(android.R.id.input).setHint(hintResId);
        // Only the first held value is shown; an entity with no values shows an empty field with
        // the hint.
        if(kpiEntity.getHadInputOrChoiceValues().size() > 0){
            viewHolder.getEditTextEx(android.R.id.input).setText(kpiEntity.getHadInputOrChoiceValues().get(0));
        }else{
            viewHolder.getEditTextEx(android.R.id.input).setText(null);
        }
        // Added after setText so restoring the stored value on bind does not itself write back
        // into the entity.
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
            }
        });
    }
    /**
     * Shows the choice array in a grid with check marks taken from the entity's values; a tap
     * passes the tapped text to the entity after the precondition check. The int passed as
     * choiceMode is used by BaseAdapterEx3 as the layout for each cell.
     */
    private void convertView_02(ViewHolder viewHolder, final NLevelTreeNode node, int choiceMode, int columnsCount){
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx)node).getKpiEntity();
        final String groupId = getGroupId(node);

        viewHolder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        viewHolder.getGridView(android.R.id.list).setNumColumns(columnsCount);
        viewHolder.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<String>(mContext, choiceMode, kpiEntity.getChoiceArray()){
            @Override
            public void convertView(ViewHolder viewHolder, String choiceItemText) {
                viewHolder.getCheckedTextView(android.R.id.text1).setText(choiceItemText);
                // Check state is derived from the entity on each cell bind, so refreshing the grid
                // adapter is enough to update the marks.
                viewHolder.getCheckedTextView(android.R.id.text1).setChecked(kpiEntity.getHadInputOrChoiceValues().contains(choiceItemText));
            }
        });
        viewHolder.getGridView(android.R.id.list).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A blocked tap leaves the entity unchanged and only shows the condition message.
                if( !checkNodeCondition(node,groupId)){
                    return;
                }
                // Only this grid's adapter is refreshed, not the whole tree, so the change shows
                // without rebinding other rows; wider effects go through the entity's observer.
                kpiEntity.setHadInputOrAddOrRemoveChoiceValue(String.valueOf(parent.getItemAtPosition(position)));
                ((BaseAdapterEx3)parent.getAdapter()).refresh();
            }
        });
    }

    /**
     * Binds a choice field either as an inline dropdown or as a read-only field whose tap opens a
     * choice dialog; multiChoice selects the hint, the separator display and the dialog kind.
     */
    private void convertView_05(ViewHolder viewHolder, final KpiItemEntity kpiEntity, final boolean multiChoice)
    {
        final MultiAutoCompleteTextView mv = viewHolder.getMultiAutoCompleteTextView(android.R.id.input);

        mv.setHint(multiChoice ? R.string.info_kpi_input_type_hint_multi_choice : R.string.info_kpi_input_type_hint_single_choice);
        if(isEnableDropdownMode)
        {
            mv.setBackgroundResource(R.drawable.spinner_dropdown_selector);
            mv.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            // The dropdown adapter is created once per view; when the view is recycled for another
            // item, the existing adapter is only pointed at the new view and entity.
            if(mv.getAdapter() == null)
            {
                KpiDropdownAdapter kpiDropdownAdapter = new KpiDropdownAdapter(mContext);
                kpiDropdownAdapter.setCurrentViewAndEntity(mv, kpiEntity,multiChoice);
                mv.setAdapter(kpiDropdownAdapter);
                mv.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ((MultiAutoCompleteTextView)v).showDropDown();
                    }
                });
                mv.setOnItemClickListener(kpiDropdownAdapter);
                // CommaTokenizer lets the MultiAutoCompleteTextView treat comma-separated text as
                // several tokens for the dropdown.
                mv.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
            }
            else
                ((KpiDropdownAdapter)mv.getAdapter()).setCurrentViewAndEntity(mv, kpiEntity,multiChoice);
        }
        else
        {
            // Drops the dropdown background and shows a right arrow to mark the field as opening a
            // dialog.
            mv.setBackgroundResource(0);
            mv.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_right_indicator,0);
            if (multiChoice){
                // Shown as joined text, e.g. values ["A","B"] show "A,  B"; the entity list itself
                // is not changed here.
                mv.setText(android.text.TextUtils.join(",  ",kpiEntity.getHadInputOrChoiceValues()));
            }
            else{
                mv.setText(kpiEntity.getHadInputOrChoiceValues().size()>0?kpiEntity.getHadInputOrChoiceValues().get(0):null);
            }

            mv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The dialog is seeded with the current values and compares items by string
                    // equality to decide which start checked.
                    if (multiChoice){
                        MessageUtils.showMultiChoiceListDialog(mContext, kpiEntity.getItemName(), kpiEntity.getChoiceArray(),
                                kpiEntity.getHadInputOrChoiceValues(), new MessageUtils.OnItemEqualsListener<String>()
                                {
                                    @Override
                                    public boolean equals(@NonNull String item1, @NonNull String item2)
                                    {
                                        return item1.equals(item2);
                                    }
                                }, new MessageUtils.OnMultiItemsSelectedListener<String>()
                                {
                                    @Override
                                    public void OnMultiItemsSelected(@Nullable List<String> selectedItems)
                                    {
                                        // The whole selection list replaces the entity's values,
                                        // and the field text is rebuilt from it with the same
                                        // separator used on bind.
                                        kpiEntity.setHadInputOrChoiceValues(selectedItems);
                                        mv.setText(android.text.TextUtils.join(",  ",selectedItems));
                                    }
                                });
                    }
                    else{
                        // The first held value, or null when none, becomes the preselected item in
                        // the single-choice dialog.
                        String selectedItem = kpiEntity.getHadInputOrChoiceValues().size()>0?kpiEntity.getHadInputOrChoiceValues().get(0):null;
                        MessageUtils.showSingleChoiceListDialog(mContext, kpiEntity.getItemName(), kpiEntity.getChoiceArray(),
                                selectedItem, new MessageUtils.OnItemEqualsListener<String>()
                                {
                                    @Override
                                    public boolean equals(@NonNull String item1, @NonNull String item2)
                                    {
                                        return item1.equals(item2);
                                    }
                                }, new MessageUtils.OnSingleItemsSelectedListener<String>()
                                {
                                    @Override
                                    public void OnSingleItemsSelected(@Nullable String selectedItem)
                                    {
                                        // A null or blank selection clears the item instead of
                                        // storing blank text.
                                        if(TextUtils.isEmptyOrOnlyWhiteSpace(selectedItem)){
                                            kpiEntity.setHadInputOrChoiceValues(null);
                                            mv.setText(null);
                                        }
                                        else
                                        {
                                            // Wrapped in an ArrayList so the entity gets a
                                            // modifiable list rather than the fixed-size singleton
                                            // list.
                                            kpiEntity.setHadInputOrChoiceValues(new ArrayList<>(Collections.singletonList(selectedItem)));
                                            mv.setText(selectedItem);
                                        }

                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * Turns the field into a picker trigger: the keyboard is blocked and a tap opens
     * DateTimePicker2 with a pattern matching pickerType. The picked string goes into the
     * EditText, whose watcher from convertView_01 stores it in the entity.
     */
    private void convertView_08(ViewHolder viewHolder, final KpiItemEntity kpiEntity, final DateTimePicker2.DateTimePickerType pickerType){
        // Not focusable, so a tap fires the click listener below instead of opening a keyboard.
        viewHolder.getEditTextEx(android.R.id.input).setFocusable(false);
        viewHolder.getEditTextEx(android.R.id.input).setFocusableInTouchMode(false);
        viewHolder.getEditTextEx(android.R.id.input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The pattern both parses the stored value to preselect the picker and formats the
                // picked value, e.g. Date gives "yyyy-MM-dd".
                String calendarStringPattern = null;
                switch (pickerType){
                    case Date:
                        calendarStringPattern="yyyy-MM-dd";
                        break;
                    case Time:
                        calendarStringPattern="HH:mm";
                        break;
                    case DateTime:
                        calendarStringPattern="yyyy-MM-dd HH:mm";
                        break;
                    default:
                        // Only Date, Time and DateTime are handled; any other picker type throws
                        // when the field is tapped.
                        throw new RuntimeException();
                }
                // Setting the text here is what saves the value, through the watcher installed by
                // convertView_01 for this entity.
                new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(Calendar calendar, String calendarStringValue) {
                        ((EditText)v).setText(calendarStringValue);
                    }
                })
                        .setCalendarStringValue(kpiEntity.getHadInputOrFirstChoiceValuesOrNull())
                        .setCalendarStringPattern(calendarStringPattern)
                        .setPickerType(pickerType)
                        .show();
            }
        });
    }

    /**
     * Reuses the photo controls as a launcher: the list is hidden, the button shows a cloud icon,
     * and a tap opens the item's page in WebActivity.
     */
    private void convertView_13(final ViewHolder viewHolder, final KpiItemEntity kpiEntity){
        viewHolder.getView(android.R.id.list).setVisibility(View.GONE);
        viewHolder.getImageView(R.id.imgTakePhoto).setVisibility(View.VISIBLE);
        viewHolder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_click_cloud);
        viewHolder.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
        viewHolder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
        viewHolder.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getUrlFromItemData returns null when it cannot get a URL; the toast then shows
                // the raw item data instead of opening anything.
                String url = kpiEntity.getUrlFromItemData();
                if(url == null){
                    ToastEx.makeTextAndShowLong("无法正确解析待弹窗网页地址:\n"+kpiEntity.getItemData());
                }else{
                    // Any exception while building the URL or starting the activity is logged with
                    // the entity, and nothing opens.
                    try {
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url",
                                KpiListViewAdapter.getWebServiceUrl(mContext, url));
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        LogEx.e("网页弹窗其它异常",kpiEntity);
                    }
                }
            }
        }));
    }

    /**
     * Loads the item's page inside the row's WebView with JavaScript enabled; when no URL can be
     * taken from the item data, an inline error text is loaded instead.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void convertView_14(ViewHolder viewHolder, final KpiItemEntity kpiEntity){
        String url = kpiEntity.getUrlFromItemData();
        if(url == null){
            // The error text is passed as HTML content with a UTF-8 charset so the Chinese message
            // renders correctly.
            viewHolder.getWebView(android.R.id.content).loadData("无法正确解析内嵌网页地址:"+kpiEntity.getItemData(), "text/html; charset=UTF-8", null);
        }else{
            try {
                viewHolder.getWebView(android.R.id.content).getSettings().setJavaScriptEnabled(true);
                viewHolder.getWebView(android.R.id.content).loadUrl(
                        KpiListViewAdapter.getWebServiceUrl(mContext, url));
                // With a WebViewClient set, links followed in the page load inside this WebView
                // instead of being handed to another app.
                viewHolder.getWebView(android.R.id.content).setWebViewClient(new WebViewClient());
            } catch (Exception e) {
                LogEx.e("内嵌网页其它异常",kpiEntity);
            }
        }
    }

    /**
     * Binds a circle number item: a read-only field showing the running value and a grid of
     * CircleNumberItem buttons that either set or add to it. Control types 15 (int) and 18
     * (double) both use this, differing only in how the result is formatted.
     */
    private void convertView_15(final ViewHolder viewHolder, final NLevelTreeNode node){
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx)node).getKpiEntity();
        String groupId = getGroupId(node);

        // Cleared before setText for the same reason as in convertView_01: a recycled view's old
        // watcher would otherwise write this value into another entity.
        viewHolder.getEditTextEx(android.R.id.input).clearAllTextChangedListener();
        viewHolder.getEditTextEx(android.R.id.input).setText(kpiEntity.getHadInputOrChoiceValues().size() > 0 ? kpiEntity.getHadInputOrChoiceValues().get(0) : null);
        // No input type and no focus, so the value can change only through the grid buttons or the
        // tap-to-clear below.
        viewHolder.getEditTextEx(android.R.id.input).setInputType(InputType.TYPE_NULL);
        viewHolder.getEditTextEx(android.R.id.input).setFocusable(false);
        viewHolder.getEditTextEx(android.R.id.input).setFocusableInTouchMode(false);
        // Clearing the text fires the watcher, which stores an empty string in the entity, and the
        // toast confirms it.
        viewHolder.getEditTextEx(android.R.id.input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText)v).setText(null);
                ToastEx.show("值已清空");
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
            }
        });

        // Each cell shows only item.Name; Score and Symbol are read when the cell is tapped.
        viewHolder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        viewHolder.getGridView(android.R.id.list).setAdapter(
                new BaseAdapterEx3<CircleNumberItem>(mContext, R.layout.work_cpr_set_list_item_16_select_item, kpiEntity.getChoiceArrayWhenTypeIsCircleNumber()){
            @Override
            public void convertView(ViewHolder holder, CircleNumberItem item) {
                holder.getCheckedTextView(android.R.id.text1).setText(item.Name);
            }
        });
        viewHolder.getGridView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<CircleNumberItem>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, CircleNumberItem item) {
                // The precondition is checked before the value changes, so a blocked tap leaves
                // the current number untouched.
                if( !checkNodeCondition(node,groupId)){
                    return;
                }

                // Score text is turned into a BigDecimal with 0.0 as the fallback argument.
                BigDecimal finalValue = Utils.obj2BigDecimal(item.Score, 0.0);

                // "=" marks a set value and sets the flag. The next non-"=" tap after it clears
                // the flag and also replaces the value with its own score; further non-"=" taps
                // add to the first held value. Example: "=" with score 3 gives 3, then "+" with
                // score 2 gives 2, then "+" with score 2 gives 4.
                if(item.Symbol.equals("=")){
                    kpiEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = true;
                }else {
                    if(kpiEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol){
                        kpiEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = false;
                    }else {
                        if (kpiEntity.getHadInputOrChoiceValues().size() > 0) {
                            finalValue = Utils.obj2BigDecimal(kpiEntity.getHadInputOrChoiceValues().get(0), 0.0).add(finalValue);
                        }
                    }
                }
                // Int circle items store the value through NumberUtils.getInt, every other circle
                // item through NumberUtils.getPrice.
                if(kpiEntity.getControlType()==KpiItemEntity.CONTROL_TYPE_15_CIRCLE_INT){
                    kpiEntity.setHadInputOrAddOrRemoveChoiceValue(NumberUtils.getInt(finalValue));
                }else{
                    kpiEntity.setHadInputOrAddOrRemoveChoiceValue(NumberUtils.getPrice(finalValue));
                }
                // Setting the field's text fires the watcher, so the displayed text is also stored
                // back as the entity's value; a total of 0 or below is shown and stored as "0".
                if (Utils.obj2double(kpiEntity.getHadInputOrChoiceValues().get(0),0.0) <= 0){
                    viewHolder.getEditText(android.R.id.input).setText("0");
                }else
                {

                    // When any of these build flags is set, the text is passed through
                    // NumberUtils.getRoundPoint with 1, and that text is what the watcher then
                    // stores.
                    boolean needSpecial = BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS || BuildConfig.IS_DEV_FOR_JMLM;
                    if(needSpecial){
                        viewHolder.getEditText(android.R.id.input).setText(NumberUtils.getRoundPoint(kpiEntity.getHadInputOrChoiceValues().get(0),1));
                    }else {
                        viewHolder.getEditText(android.R.id.input).setText(kpiEntity.getHadInputOrChoiceValues().get(0));
                    }
                }
            }
        });
    }

    /**
     * Like convertView_02 for circle single and multi choice items, plus a clean button that
     * removes every held value. The int passed as choiceMode is the cell layout used by
     * BaseAdapterEx3.
     */
    private void convertView_16(ViewHolder viewHolder, final NLevelTreeNode node, int choiceMode, int columnsCount){
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx)node).getKpiEntity();
        String groupId = getGroupId(node);

        viewHolder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        viewHolder.getGridView(android.R.id.list).setNumColumns(columnsCount);
        viewHolder.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<String>(mContext, choiceMode, kpiEntity.getChoiceArray()){
            @Override
            public void convertView(ViewHolder viewHolder, String choiceItemText) {
                viewHolder.getCheckedTextView(android.R.id.text1).setText(choiceItemText);
                viewHolder.getCheckedTextView(android.R.id.text1).setChecked(kpiEntity.getHadInputOrChoiceValues().contains(choiceItemText));
            }
        });
        viewHolder.getGridView(android.R.id.list).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if( !checkNodeCondition(node,groupId)){
                    return;
                }
                kpiEntity.setHadInputOrAddOrRemoveChoiceValue(String.valueOf(parent.getItemAtPosition(position)));
                ((BaseAdapterEx3)parent.getAdapter()).refresh();
            }
        });

        // The tag carries the grid adapter bound in this pass, so the clean handler refreshes the
        // grid that belongs to the current item even after the row view is recycled.
        viewHolder.getCheckedTextView(R.id.txvClean).setTag(viewHolder.getGridView(android.R.id.list).getAdapter());
        viewHolder.getCheckedTextView(R.id.txvClean).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The values are copied before the loop so the setter is not changing the list
                // being iterated; each held value is passed to it once.
                List<String> tempList = new ArrayList<>();
                tempList.addAll(kpiEntity.getHadInputOrChoiceValues());
                for(String val:tempList)
                {
                    kpiEntity.setHadInputOrAddOrRemoveChoiceValue(val);
                }
                ((BaseAdapterEx3)v.getTag()).refresh();
            }
        });
    }

    /**
     * Shows the single door photo kept on WorkStepManagerActivity in a grid, with an add
     * placeholder when none is taken. The photo is held on the activity, not on the entity, so
     * every door photo row shows the same picture.
     */
    private void convertView_InitDoorPhoto(final BaseAdapterEx3.ViewHolder viewHolder, final KpiItemEntity kpiEntity) {
        viewHolder.getView(R.id.btnTakePhoto).setVisibility(View.GONE);
        viewHolder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        viewHolder.getGridView(android.R.id.list).setNumColumns(3);
        // Always exactly one cell: either the taken photo or an empty placeholder.
        final List<PhotoPanelEntity> photos = new ArrayList<>(1);
        TS05_BLLPicEntity takedDoorPhotoEntity = ((WorkStepManagerActivity) mCprSetFragment.getActivity()).getTakedDoorPhotoEntity();
        if (takedDoorPhotoEntity == null) {
            // A PhotoPanelEntity with no original path stands for "add photo" in both the cell
            // binder and the click handler.
            photos.add(new PhotoPanelEntity());
        } else {
            photos.add(new PhotoPanelEntity(takedDoorPhotoEntity.getPhotocURL(), takedDoorPhotoEntity.getPhotoDateTime()));
        }
        viewHolder.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<PhotoPanelEntity>(mContext, R.layout.work_cpr_set_list_item_04_only_image,
                photos) {
            @Override
            public void convertView(ViewHolder viewHolder, PhotoPanelEntity photo) {
                if (photo.getOriginalPath() == null) {
                    viewHolder.getImageView(android.R.id.icon).setImageResource(R.drawable.ic_add_image);
                } else {
                    ImageUtils.setImageViewBitmap(viewHolder.getView(android.R.id.icon), photo.getOriginalPath());
                }
            }
        });
        viewHolder.getGridView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, final PhotoPanelEntity item) {
                // A tap on the placeholder opens the photo panel; a tap on a real photo offers
                // view or delete.
                if (item.getOriginalPath() == null) {
                    PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
                    photoPanelArgs.ID = kpiEntity.getItemID();
                    photoPanelArgs.Name = kpiEntity.getItemName();
                    photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                    photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
                    // Limited to one photo because onActivityResult keeps only the first photo
                    // returned for this request code.
                    photoPanelArgs.MaxPhotoTakeCount = 1;
                    photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                    photoPanelArgs.PhotoList = null;
                    photoPanelArgs.addWaterMark("03", mCprSetFragment.getCustomerName());
                    photoPanelArgs.addWaterMark("04", mCprSetFragment.getCustomerNumber());
                    photoPanelArgs.addWaterMark("05", mCprSetFragment.getCustomerAddress());
                    photoPanelArgs.StartMode = 1;
                    // The result arrives with REQUEST_CODE_TAKE_DOOR_PHOTO and is turned into the
                    // activity's door photo entity in onActivityResult.
                    PhotoPanelActivity.openPhotoPanel(mCprSetFragment, REQUEST_CODE_TAKE_DOOR_PHOTO, photoPanelArgs);
                } else {
                    // The two dialog entries map to which 0 (show large picture) and 1 (delete);
                    // any other index does nothing.
                    new android.app.AlertDialog.Builder(mContext)
                            .setAdapter(new ArrayAdapter<>(mContext,
                                            android.R.layout.simple_list_item_1, Arrays.asList("查看大图", "删除")),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0:
                                                    // position indexes the same photos list the grid
                                                    // shows, so the large view opens on the tapped
                                                    // photo.
                                                    ShowBigPicActivity.showImage(mContext, photos, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                                        @Override
                                                        public String getImagePath(PhotoPanelEntity data) {
                                                            return data.getOriginalPath();
                                                        }
                                                    });
                                                    break;
                                                case 1:
                                                    ((WorkStepManagerActivity)mCprSetFragment.getActivity()).setTakedDoorPhotoEntity(null);
                                                    refresh();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                            )
                            .show();
                }
            }
        });
    }
    /**
     * Sets up the photo controls shared by all leaf layouts before the control-type widget is
     * bound. Items that don't capture photos hide the button; capturing items get either a
     * thumbnail grid (type 4) or a button with a count.
     */
    private void convertView_InitTakePhotoView(final ViewHolder viewHolder, final KpiItemEntity kpiEntity, final NLevelTreeNode node){
        if(!kpiEntity.isCapture()){
            viewHolder.getView(R.id.btnTakePhoto).setVisibility(View.GONE);
            // A type 4 item has no input widget of its own, so when it takes no photos its grid is
            // hidden too.
            if(kpiEntity.getControlType() == KpiItemEntity.CONTROL_TYPE_4_NONE){
                viewHolder.getGridView(android.R.id.list).setVisibility(View.GONE);
            }
            return;
        }
        if (kpiEntity.getControlType() == KpiItemEntity.CONTROL_TYPE_4_NONE){
            convertView_InitTakePhotoView_WhenTypeIs4None(viewHolder,kpiEntity,node);
        }
        else{
            viewHolder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
            viewHolder.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
                    // The node guid, not the item ID, is the photo panel ID;
                    // onActivityResult_setPhotos finds the leaf to update by that guid.
                    photoPanelArgs.ID = node.getNodeGuid();
                    photoPanelArgs.Name = kpiEntity.getItemName();
                    photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                    photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
                    photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
                    photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                    // The current photos are passed in so the panel opens showing what is already
                    // taken.
                    photoPanelArgs.PhotoList = kpiEntity.getHadTakedPhotos();
                    photoPanelArgs.addWaterMark("03", mCprSetFragment.getCustomerName());
                    photoPanelArgs.addWaterMark("04", mCprSetFragment.getCustomerNumber());
                    photoPanelArgs.addWaterMark("05", mCprSetFragment.getCustomerAddress());
                    PhotoPanelActivity.openPhotoPanel(mCprSetFragment, REQUEST_CODE_TAKE_PHOTO, photoPanelArgs);
                }
            }));
            viewHolder.getImageView(R.id.imgTakePhoto).setVisibility(View.VISIBLE);
            viewHolder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_take_photo);
            viewHolder.getTextView(R.id.txvPhotoCount).setVisibility(View.VISIBLE);
            // Shows how many photos the item holds, e.g. "2".
            viewHolder.getTextView(R.id.txvPhotoCount).setText(String.valueOf(kpiEntity.getHadTakedPhotos().size()));
        }
    }

    /**
     * For type 4 items the photos themselves are the widget: thumbnails in three columns, an add
     * cell while under the limit, and a view/delete dialog on tap.
     */
    private void convertView_InitTakePhotoView_WhenTypeIs4None(final ViewHolder viewHolder, final KpiItemEntity kpiEntity, final NLevelTreeNode node) {
        viewHolder.getView(R.id.btnTakePhoto).setVisibility(View.GONE);
        viewHolder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        viewHolder.getGridView(android.R.id.list).setNumColumns(3);
        // A copy is used so the add placeholder never enters the entity's own photo list.
        final List<PhotoPanelEntity> photos = new ArrayList<>(kpiEntity.getHadTakedPhotos());
        // Example: limit 3 with 2 photos shows 3 cells, the last one an add cell; with 3 photos no
        // add cell is shown.
        if (photos.size()<VSfaConfig.getImageMaxTakeCount())
        {
            photos.add(new PhotoPanelEntity());
        }
        viewHolder.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<PhotoPanelEntity>(mContext, R.layout.work_cpr_set_list_item_04_only_image,
                photos){
            @Override
            public void convertView(ViewHolder viewHolder, PhotoPanelEntity photo) {
                if (photo.getOriginalPath() == null){
                    viewHolder.getImageView(android.R.id.icon).setImageResource(R.drawable.ic_add_image);
                }else {
                    ImageUtils.setImageViewBitmap(viewHolder.getView(android.R.id.icon), photo.getOriginalPath());
                }
            }
        });
        viewHolder.getGridView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, final PhotoPanelEntity item)
            {
                if(item.getOriginalPath() == null)
                {
                    PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
                    // Uses the node guid like the button path, so both routes update the same leaf
                    // in onActivityResult_setPhotos.
                    photoPanelArgs.ID = node.getNodeGuid();
                    photoPanelArgs.Name = kpiEntity.getItemName();
                    photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                    photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
                    photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
                    photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                    photoPanelArgs.PhotoList = kpiEntity.getHadTakedPhotos();
                    photoPanelArgs.addWaterMark("03", mCprSetFragment.getCustomerName());
                    photoPanelArgs.addWaterMark("04", mCprSetFragment.getCustomerNumber());
                    photoPanelArgs.addWaterMark("05", mCprSetFragment.getCustomerAddress());
                    // StartMode is set to 1 here, as for the door photo, while the button path
                    // leaves it unset.
                    photoPanelArgs.StartMode = 1;
                    PhotoPanelActivity.openPhotoPanel(mCprSetFragment, REQUEST_CODE_TAKE_PHOTO, photoPanelArgs);
                }
                else
                {
                    new android.app.AlertDialog.Builder(mContext)
                            .setAdapter(new ArrayAdapter<>(mContext,
                                            android.R.layout.simple_list_item_1, Arrays.asList("查看大图", "删除")),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            switch(which)
                                            {
                                                case 0:
                                                    // The copy, including any trailing placeholder, is
                                                    // what the large-picture view pages through, so
                                                    // position lines up with the tapped cell.
                                                    ShowBigPicActivity.showImage(mContext, photos, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>()
                                                    {
                                                        @Override
                                                        public String getImagePath(PhotoPanelEntity data)
                                                        {
                                                            return data.getOriginalPath();
                                                        }
                                                    });
                                                    break;
                                                case 1:
                                                    // Removal acts on the entity's own list, not the
                                                    // displayed copy; refresh rebuilds the copy and the
                                                    // add cell from it.
                                                    kpiEntity.getHadTakedPhotos().remove(item);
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
     * Runs whenever a leaf's entity reports a change. The order matters: the node's state is
     * committed first, then the entity is recorded for later condition lookups, and only then are
     * siblings whose preconditions no longer hold cleared. The score is reported to the activity
     * under the same groupId + itemId key.
     */
    private void convertView_WhenKpiEntityDataChanged(NLevelTreeNode item){
        CprSetManager stateManager = mCprSetFragment.getStateManager();
        stateManager.kpiState_StoreAndNoCommit(
                mCprSetFragment.getWorkStepUniqueID(), item);
        stateManager.commit();

        KpiItemEntity changedKpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();

        String itemParentNodeGroupId = getGroupId(item);
        String itemMapKey = itemParentNodeGroupId + changedKpiEntity.getItemID();

        mCprInputScoreValueMap.put(itemMapKey, changedKpiEntity);
        checkNodeConditionWhenTheRelateConditionNode(item,itemParentNodeGroupId);

        ((WorkStepManagerActivity)mCprSetFragment.getActivity()).reportScore(itemMapKey,
                changedKpiEntity.mGradeAmount);
    }

    /**
     * Binds a leaf row: the title with an optional required marker, an observer that reacts to
     * value changes, the photo controls, and then the widget for the control type.
     */
    private void convertView_WhenTypeIsNonObject(ViewHolder viewHolder, final NLevelTreeNode item, CprWidgetType widgetType){
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();
        viewHolder.getTextView(android.R.id.title).setText(kpiEntity.getItemName());
        // Required items get the shared red asterisk appended after the name.
        if(kpiEntity.isRequired()){
            viewHolder.getTextView(android.R.id.title).append(getRequiredSpanString());
        }
        // Installed on every bind so the observer points at the node currently in this row;
        // changes made through the widgets reach convertView_WhenKpiEntityDataChanged through it.
        kpiEntity.setDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                convertView_WhenKpiEntityDataChanged(item);
            }

            @Override
            public void onInvalidated() {
                // An invalidation is handled exactly like a change.
                onChanged();
            }
        });

        // Runs before the control switch because some branches, web popup and door photo, override
        // the button and list visibility set here.
        convertView_InitTakePhotoView(viewHolder,kpiEntity, item);

        //控件类型 1:文本, 2:单项选择控件, 3:多项选择控件, 4:无, 5:下拉列表单项选择控件, 6：整数, 7：小数, 8：日期, 9：时间, 10：日期时间, 11:下拉列表多项选择控件, 12:多行文本
        switch (widgetType){
            case CONTROL_TYPE_1_TEXT: {
                convertView_01(viewHolder, kpiEntity, InputType.TYPE_CLASS_TEXT, R.string.info_kpi_input_type_hint_text);
                break;
            }
            case CONTROL_TYPE_2_SINGLE_CHOICE_LIST: {
                // The second argument is a framework row layout, single-choice here and
                // multiple-choice for type 3, with one column.
                convertView_02(viewHolder, item, android.R.layout.simple_list_item_single_choice,1);
                break;
            }
            case CONTROL_TYPE_3_MULTI_CHOICE_LIST: {
                convertView_02(viewHolder, item, android.R.layout.simple_list_item_multiple_choice,1);
                break;
            }
            case CONTROL_TYPE_5_SINGLE_CHOICE_DROP_DOWN_LIST:{
                convertView_05(viewHolder, kpiEntity,false);
                break;
            }
            case CONTROL_TYPE_6_INT: {
                // Integer and decimal items share convertView_01 and differ only in input flags:
                // signed numbers, plus a decimal point for type 7.
                convertView_01(viewHolder, kpiEntity, InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_FLAG_SIGNED, R.string.info_kpi_input_type_hint_number);
                break;
            }
            case CONTROL_TYPE_7_DOUBLE: {
                convertView_01(viewHolder, kpiEntity,InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_FLAG_SIGNED| InputType.TYPE_NUMBER_FLAG_DECIMAL, R.string.info_kpi_input_type_hint_decimal);
                break;
            }
            case CONTROL_TYPE_8_DATE: {
                // Order matters: convertView_01 installs the watcher and shows the value, then
                // convertView_08 turns the field into a picker trigger.
                convertView_01(viewHolder, kpiEntity,InputType.TYPE_NULL, R.string.info_kpi_input_type_hint_date);
                convertView_08(viewHolder, kpiEntity,DateTimePicker2.DateTimePickerType.Date);
                break;
            }
            case CONTROL_TYPE_9_TIME:{
                convertView_01(viewHolder, kpiEntity,InputType.TYPE_NULL, R.string.info_kpi_input_type_hint_time);
                convertView_08(viewHolder, kpiEntity,DateTimePicker2.DateTimePickerType.Time);
                break;
            }
            case CONTROL_TYPE_10_DATETIME: {
                convertView_01(viewHolder, kpiEntity,InputType.TYPE_NULL, R.string.info_kpi_input_type_hint_datetime);
                convertView_08(viewHolder, kpiEntity,DateTimePicker2.DateTimePickerType.DateTime);
                break;
            }
            case CONTROL_TYPE_11_MULTI_CHOICE_DROP_DOWN_LIST: {
                convertView_05(viewHolder, kpiEntity,true);
                break;
            }
            case CONTROL_TYPE_12_MULTILINE_TEXT: {
                convertView_01(viewHolder, kpiEntity, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, R.string.info_kpi_input_type_hint_text);
                break;
            }
            case CONTROL_TYPE_13_WEB_POPUP:{
                convertView_13(viewHolder, kpiEntity);
                break;
            }
            case CONTROL_TYPE_14_WEB_EMBED:{
                convertView_14(viewHolder, kpiEntity);
                break;
            }
            case CONTROL_TYPE_15_CIRCLE_INT:{
                convertView_15(viewHolder, item);
                break;
            }
            case CONTROL_TYPE_16_CIRLCLE_SINGLE_CHOICE_LIST:{
                // A column count of -1 is GridView.AUTO_FIT, so circle choice cells wrap to fit
                // the row width.
                convertView_16(viewHolder, item, R.layout.work_cpr_set_list_item_16_select_item, -1);
                break;
            }
            case CONTROL_TYPE_17_CIRLCLE_MULTI_CHOICE_LIST: {
                convertView_16(viewHolder, item,R.layout.work_cpr_set_list_item_16_select_item,-1);
                break;
            }
            case CONTROL_TYPE_18_CIRCLE_DOUBLE: {
                // Type 18 uses the circle number widget of type 15; the int/double split happens
                // inside convertView_15.
                convertView_15(viewHolder, item);
                break;
            }
            case CONTROL_TYPE_19_DOOR_PHOTO: {
                convertView_InitDoorPhoto(viewHolder, kpiEntity);
                break;
            }
            // Types with no case here, such as 4 (none), show only the title and photo controls.
            default: {
                break;
            }
        }
    }

    /**
     * Binds a group row: an expand marker and name, the summed score and a check icon when
     * collapsed, and a picture for object type "05".
     */
    private void convertView_WhenTypeIsObject(ViewHolder viewHolder, NLevelTreeNode item){
        // "[－] " marks an expanded group, "[＋] " a collapsed one.
        viewHolder.getTextView(android.R.id.title).setText((item.isExpanded() ? "[－] " : "[＋] ") + item.getName());

        // Score and check are shown only on collapsed groups, since expanded groups show their
        // children directly.
        if (item.isExpanded()) {
            viewHolder.getImageView(R.id.icon_show_check).setVisibility(View.GONE);
            viewHolder.getTextView(R.id.txvScore).setVisibility(View.GONE);
        } else {
            // Both values are computed over the whole subtree, so a collapsed group reflects input
            // anywhere below it.
            boolean findObjectTreeNodeIsInputValue = findObjectTreeNodeIsInputValue((NLevelTreeNodeEx) item);
            double score = findObjectTreeNodeScore((NLevelTreeNodeEx) item);
            // The double is formatted with %s, e.g. 7.5 shows "7.5分" and 3 shows "3.0分"; it is
            // shown only when some leaf below has input.
            viewHolder.getTextView(R.id.txvScore).setText(String.format("%s分", score));
            if (findObjectTreeNodeIsInputValue) {
                viewHolder.getImageView(R.id.icon_show_check).setVisibility(View.VISIBLE);
                viewHolder.getTextView(R.id.txvScore).setVisibility(View.VISIBLE);
            } else {
                viewHolder.getImageView(R.id.icon_show_check).setVisibility(View.GONE);
                viewHolder.getTextView(R.id.txvScore).setVisibility(View.GONE);
            }
        }

        //generate object photo
        if(((NLevelTreeNodeEx)item).getObjectTypeKey().equals("05")){
            viewHolder.getImageView(android.R.id.icon).setVisibility(View.VISIBLE);
            // The picture URL is looked up by the node ID as a string in the map loaded for this
            // work step.
            String cprCustomObjPicHttpsUrl = getCprCutomObjIdAndPicUrlMap().get(item.getID().toString());
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(cprCustomObjPicHttpsUrl)){
                // A cached file is shown if it decodes; otherwise the error picture replaces it.
                if(VSfaConfig.getImageSDFile(cprCustomObjPicHttpsUrl).exists()) {
                    if (!ImageUtils.setImageViewBitmap(viewHolder.getImageView(android.R.id.icon),
                            VSfaConfig.getImageSDFile(cprCustomObjPicHttpsUrl).getAbsolutePath())) {
                        viewHolder.getImageView(android.R.id.icon).setImageResource(R.drawable.pic_error);
                    }
                }else{
                    viewHolder.getImageView(android.R.id.icon).setImageResource(R.drawable.ic_default_photo_selector);
                    // With no local file yet, a default image is shown and a download is started;
                    // a later bind after the file exists shows the picture.
                    SyncServiceDwonCustomerImage.startDownloadImage(mContext, cprCustomObjPicHttpsUrl);
                }
            }else{
                viewHolder.getImageView(android.R.id.icon).setImageResource(R.drawable.ic_default_photo_selector);
            }
        }else {
            viewHolder.getImageView(android.R.id.icon).setVisibility(View.GONE);
        }
    }

    /**
     * Decides whether a leaf counts as filled in: circle items by a non-zero self score, other
     * items by a non-empty first value; any taken photo also counts.
     */
    private boolean findObjectTreeNodeChildHadInputValue(NLevelTreeNodeEx nodeEx) {
        KpiItemEntity kpiEntity = nodeEx.getKpiEntity();
        double selfScore = kpiEntity.getItemSelfScore();
        List<String> values = kpiEntity.getHadInputOrChoiceValues();
        List<PhotoPanelEntity> photos = kpiEntity.getHadTakedPhotos();
        // Any photo on the entity counts as input regardless of control type.
        boolean hadInputOrTakedPhoto = photos.size()>0;
        CprWidgetType itemWidgetType = getItemWidgetType(nodeEx);
        // Door photo items keep their photo on the activity, so that photo also counts as input
        // for them.
        if(itemWidgetType == CprWidgetType.CONTROL_TYPE_19_DOOR_PHOTO){
            WorkStepManagerActivity workStepManagerActivity = (WorkStepManagerActivity) mCprSetFragment.getActivity();
            if(workStepManagerActivity.getTakedDoorPhotoEntity()!=null){
                if(!hadInputOrTakedPhoto) {
                    hadInputOrTakedPhoto = true;
                }
            }
        }

        boolean hadInput;
        switch (kpiEntity.getControlType()){
            case KpiItemEntity.CONTROL_TYPE_15_CIRCLE_INT:
            case KpiItemEntity.CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST:
            case KpiItemEntity.CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST:
            case KpiItemEntity.CONTROL_TYPE_18_CIRCLE_DOUBLE:
                // Circle items are judged by score, so a value that leaves the score at 0 does not
                // mark the group as filled.
                hadInput = Utils.obj2double(selfScore, 0.0) != 0;
                break;
            default:
                // A list whose first entry is empty text counts as no input.
                hadInput = values!=null && values.size()>0 && !TextUtils.isEmpty(values.get(0));
                break;
        }
        return hadInput || hadInputOrTakedPhoto;
    }

    /**
     * True when this leaf, or any leaf below this group, has input; groups recurse into every
     * child, leaves defer to findObjectTreeNodeChildHadInputValue.
     */
    private boolean findObjectTreeNodeIsInputValue(NLevelTreeNodeEx nodeEx) {
        CprWidgetType itemWidgetType = getItemWidgetType(nodeEx);
        List<NLevelTreeNode> nodes = nodeEx.getChilds();
        if (itemWidgetType == CprWidgetType.Object) {
            List<Boolean> list = new ArrayList<>();
            for (NLevelTreeNode node : nodes) {
                if (findObjectTreeNodeIsInputValue((NLevelTreeNodeEx) node)) {
                    list.add(true);
                } else {
                    list.add(false);
                }
            }
            // Every child is evaluated first, then the group is true if any child was.
            return list.contains(true);
        } else {
            return findObjectTreeNodeChildHadInputValue(nodeEx);
        }
    }

    /**
     * Sums getItemSelfScore over every leaf below a group. Example: leaves 2 and 3.5 plus a
     * subgroup whose leaf has 1 give 6.5.
     */
    private double findObjectTreeNodeScore(NLevelTreeNodeEx nodeEx) {
        CprWidgetType itemWidgetType = getItemWidgetType(nodeEx);
        List<NLevelTreeNode> nodes = nodeEx.getChilds();
        if (itemWidgetType == CprWidgetType.Object) {
            double count = 0.0;
            for (NLevelTreeNode node : nodes) {
                count += findObjectTreeNodeScore((NLevelTreeNodeEx) node);
            }
            return count;
        } else {
            KpiItemEntity kpiEntity = nodeEx.getKpiEntity();
            return kpiEntity.getItemSelfScore();
        }
    }

    /**
     * Loads the id-to-picture map for this work step on first call and reuses it afterwards; a
     * null result is loaded again on the next call.
     */
    private Map<String, String> getCprCutomObjIdAndPicUrlMap() {
        if(mCprCutomObjByRs27IdOrCprSetId==null){
            mCprCutomObjByRs27IdOrCprSetId
                    = MS70_CPRCustomObjectEntity.DAO.getCprCutomObjIdAndPicMapByRs27IdOrCprSetId(mCprSetFragment.getWorkStepUniqueID());
        }
        return mCprCutomObjByRs27IdOrCprSetId;
    }

    /**
     * Builds the prefix used in score keys from up to two ancestors. Example: a node under A gets
     * "A"; a node under B whose parent is A gets "AB"; a node without a parent gets "". Ancestors
     * above the grandparent are not included.
     */
    private String getGroupId(NLevelTreeNode node){
        String groupId = "";
        //最顶级 node1->node2->node3{id}
        if(node.getParentNode() == null){}
        //次顶级 --node2->node3{id}
        else if(node.getParentNode().getParentNode() == null){
            groupId = (String)node.getParentNode().getID();
        //中级   node1->node2->node3{id}
        }else{
            groupId = node.getParentNode().getParentNode().getID().toString()+node.getParentNode().getID();
        }
        return  groupId;
    }

    /**
     * The layout is chosen per row so getView can inflate the matching layout for that widget
     * type.
     */
    private int getItemControlLayoutResourceId(int position)
    {
        return getItemWidgetType(getItem(position)).LayoutResourceId;
    }

    /**
     * Tells the list which recycled views a row may reuse, so a view inflated for one widget type
     * is never rebound as another.
     */
    @Override
    public int getItemViewType(int position)
    {
        return CprWidgetType.getItemViewType(getItemWidgetType(getItem(position)));
    }

    /**
     * Nodes with children are always Object rows. For leaves, the control type is used as an index
     * into CprWidgetType.values(), so the enum's declaration order must line up with control type
     * values; a value outside the enum range throws ArrayIndexOutOfBoundsException.
     */
    private CprWidgetType getItemWidgetType(NLevelTreeNode nodeEx)
    {
        return nodeEx.getChilds().size() > 0 ? CprWidgetType.Object//生成对象类
                : CprWidgetType.values()[((NLevelTreeNodeEx) nodeEx).getKpiEntity().getControlType()];//使用指定控件ID的类
    }

    /**
     * Returns itemID to item name for every child of the node's parent, the node itself included;
     * a node without a parent gets an empty map.
     */
    private Map<String,String> getNodeParentNodeChilds(NLevelTreeNode node){
        NLevelTreeNode nodeParentNode = node.getParentNode();
        Map<String,String> map = new HashMap<>();
        if(nodeParentNode != null){
            List<NLevelTreeNode> nodes = nodeParentNode.getChilds();
            for(NLevelTreeNode item:nodes){
                NLevelTreeNodeEx itemEx = ((NLevelTreeNodeEx) item);
                // Siblings with the same item ID collapse into one entry, with the later sibling's
                // name kept.
                map.put(itemEx.getKpiEntity().getItemID(),itemEx.getKpiEntity().getItemName());
            }
        }
        return map;
    }

    /**
     * The span covers the single character, index 0 to 1, in red.
     */
    private SpannableString getRequiredSpanString(){
        if(mRequiredSpanString==null){
            mRequiredSpanString = new SpannableString("*");
            mRequiredSpanString.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return mRequiredSpanString;
    }

    /**
     * Inflates by widget type only when no recycled view is given, then binds through the base
     * adapter's four-argument getView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        if(convertView==null) {
            convertView = mInflater.inflate(getItemControlLayoutResourceId(position), parent, false);
        }
        getView(position, convertView, parent, getItem(position));

        return convertView;
    }

    /**
     * Must cover every value getItemViewType can return, or the list may hand back views of the
     * wrong layout.
     */
    @Override
    public int getViewTypeCount(){
        return CprWidgetType.getItemViewTypeCount();
    }

    /**
     * Restores every leaf in the whole tree from the fragment's state manager.
     */
    private void kpiState_RestoreAll(){
        CprSetManager stateManager = mCprSetFragment.getStateManager();
        kpiState_RestoreAll(getOriginaItems(),stateManager);
    }

    /**
     * Walks the tree depth-first; only leaves are restored and added to the score map under the
     * same groupId + itemID key used on change.
     */
    private void kpiState_RestoreAll(List<NLevelTreeNode> nodes,CprSetManager stateManager) {
        for(NLevelTreeNode item:nodes){
            if(item.getChilds().size()==0){
                stateManager.kpiState_Restore(
                        mCprSetFragment.getWorkStepUniqueID(), item);
                KpiItemEntity restoredEntity = ((NLevelTreeNodeEx) item).getKpiEntity();
                mCprInputScoreValueMap.put(getGroupId(item) + restoredEntity.getItemID(), restoredEntity);
            }else{
                kpiState_RestoreAll(item.getChilds(),stateManager);
            }
        }
    }

    /**
     * Stores every leaf without committing, then commits once, so a save writes the whole tree in
     * one step.
     */
    private void kpiState_StoreAll(){
        CprSetManager stateManager = mCprSetFragment.getStateManager();
        kpiState_StoreAll(getOriginaItems(),stateManager);
        stateManager.commit();
    }

    /**
     * Same depth-first walk as the restore; groups have no state of their own and are only walked
     * through.
     */
    private void kpiState_StoreAll(List<NLevelTreeNode> nodes,CprSetManager stateManager) {
        for(NLevelTreeNode item:nodes){
            if(item.getChilds().size()==0){
                stateManager.kpiState_StoreAndNoCommit(
                        mCprSetFragment.getWorkStepUniqueID(), item);
            }else{
                kpiState_StoreAll(item.getChilds(), stateManager);
            }
        }
    }

    /**
     * 处理拍摄照片完成后，对应节点的照片列表赋值
     * @param requestCode 请求CODE
     * @param resultCode 返回CODE
     * @param data 附带值对象
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Cancelled or failed captures change nothing.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_TAKE_DOOR_PHOTO:
                PhotoPanelArgs takeDoorPhotoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                // Only the first returned photo is kept; an empty or missing list leaves the door
                // photo as it was.
                if (takeDoorPhotoPanelArgs.PhotoList != null && !takeDoorPhotoPanelArgs.PhotoList.isEmpty()) {
                    PhotoPanelEntity photo = takeDoorPhotoPanelArgs.PhotoList.get(0);
                    TS05_BLLPicEntity ts05BLLPicEntity = new TS05_BLLPicEntity();
                    // The stored door photo gets a new random ID, the current clock time and photo
                    // type "04".
                    ts05BLLPicEntity.setTID(RandomUtils.getRrandomUUID());
                    ts05BLLPicEntity.setIsDelete("0");
                    ts05BLLPicEntity.setPhotocURL(photo.getOriginalPath());
                    ts05BLLPicEntity.setPhotoDateTime(VSfaInnerClock.getCurrentDateTime4DB());
                    ts05BLLPicEntity.setPhotoType("04");
                    ((WorkStepManagerActivity) mCprSetFragment.getActivity()).setTakedDoorPhotoEntity(ts05BLLPicEntity);
                    refresh();
                }
                break;

            case REQUEST_CODE_TAKE_PHOTO:
                PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                // An empty or missing photo list leaves the leaf's photos unchanged.
                if(photoPanelArgs.PhotoList == null || photoPanelArgs.PhotoList.isEmpty()) {
                    return;
                }
                // The leaf is found by the guid that was sent as the panel ID, then the tree is
                // refreshed to show the new count or thumbnails.
                onActivityResult_setPhotos(getOriginaItems(), photoPanelArgs);
                refresh();
                break;

        }
    }

    /**
     * Depth-first search for the leaf whose node guid equals the panel ID; the first match gets
     * the returned photo list and true stops the search. With no match, nothing is assigned and
     * false is returned.
     */
    private boolean onActivityResult_setPhotos(List<NLevelTreeNode> items, PhotoPanelArgs photoPanelArgs){
        for(NLevelTreeNode item:items) {
            if(item.getChilds().size()>0){
                if(onActivityResult_setPhotos(item.getChilds(),photoPanelArgs)){
                    return true;
                }
            }else{
                NLevelTreeNodeEx itemEx = (NLevelTreeNodeEx)item;
                if(photoPanelArgs.ID.equals(itemEx.getNodeGuid())){
                    itemEx.getKpiEntity().setHadTakedPhotos(photoPanelArgs.PhotoList);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Saving writes every leaf's state and commits once through kpiState_StoreAll.
     */
    public void onSave(){
        kpiState_StoreAll();
    }

    /**
     * Stores every leaf through the state manager; nothing is written into outState.
     */
    public void onSaveInstanceState(Bundle outState){
        kpiState_StoreAll();
    }

    /**
     * Shown as a message box with a single OK button, titled with "提示".
     */
    private void showErrorCondition(String message) {
        MessageUtils.showOkMessageBox(mContext,"提示", message);
    }
}
