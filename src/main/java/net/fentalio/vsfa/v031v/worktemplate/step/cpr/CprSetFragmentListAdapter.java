package net.fentalio.vsfa.v031v.worktemplate.step.cpr;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatItemClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.HashBidiMap;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS141_WorkCPRCollectEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;

// Adapts the CPR setting tree for display and checks the conditions that decide whether a node can be edited.
public class CprSetFragmentListAdapter extends NLevelTreeView.NLevelTreeNodeAdapter {
    public static final String FILTERING_CONSTRAINT_SHOW_ALL = "ShowAll";
    public static final String FILTERING_CONSTRAINT_SHOW_HAD_VALUE_ONLY = "ShowHadValueItemsOnly";
    public static final String FILTERING_CONSTRAINT_SHOW_CAN_EDIT_ONLY = "ShowCanEditItemsOnly";
    public static final String FILTERING_CONSTRAINT_SHOW_CAN_NOT_EDIT_ONLY = "ShowCanNotEditItemsOnly";
    private static final boolean isEnableDropdownMode = false;
    private static SpannableString mRequiredSpanString;
    private boolean isHadBug2PickPhoto;
    private String mLastClickedPickPhotoNodeGuid;
    private MS137_WorkTemplateEntity.GpsConfig mGpsConfig;
    private Map<String, String> mCprCutomObjByRs27IdOrCprSetId;
    private AI_OCR_StateManager.VisitState mAiStateOf7TeChen;
    private final CprSetFragment mCprSetFragment;
    private final List<NLevelTreeNodeEx> mAiAutoFillKpiItemNodeTotalList;
    public static final int REQUEST_CODE_AI_OCR_RESULT_PREVIEW = 115;
    private static final int REQUEST_CODE_TAKE_DOOR_PHOTO = 3115;
    private static final int REQUEST_CODE_PICK_PHOTO = 778;
    private static final int REQUEST_CODE_TAKE_PHOTO = 779;

    public CprSetFragmentListAdapter(CprSetFragment kpiSetFragment, NLevelTreeView treeView, Bundle savedInstanceState, List<NLevelTreeView.NLevelTreeNode> dataList, List<NLevelTreeNodeEx> aiAutoFillKpiItemNodeTotalList) {
        super(kpiSetFragment.getActivity(), treeView, 0, dataList);
        mAiAutoFillKpiItemNodeTotalList = aiAutoFillKpiItemNodeTotalList;
        mCprSetFragment = kpiSetFragment;
        // Saved KPI state is restored before the instance state from the bundle.
        kpiState_RestoreAll();
        onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Created on first use and kept in a static field, so every adapter shares one red "*" span.
     */
    public static SpannableString getRequiredSpanString() {
        if(mRequiredSpanString == null){
            mRequiredSpanString = new SpannableString("*");
            mRequiredSpanString.setSpan(new ForegroundColorSpan(0xffff0000), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        return mRequiredSpanString;
    }

    /**
     * The checks run in a fixed order: mutex group, then precondition, then the lessee-configured
     * barcode rule. The first one that fails shows its message and returns false. The step number
     * records which exit was taken, for the log.
     */
    private boolean checkNodeCondition(NLevelTreeView.NLevelTreeNode item) {
        final long beginTime = SystemClock.elapsedRealtime();
        int step = 0;
        KpiItemEntity kpiItem = ((NLevelTreeNodeEx) item).getKpiEntity();
        try {
            HashBidiMap<String, String> siblingNodeItemIdAndNameMap = new HashBidiMap<>();
            Map<String, KpiItemEntity> nameAndSiblingNodeKiiMap = new HashMap<>();
            getNodeSiblingsAsKpiIdAndNameOrEntityMap(item, siblingNodeItemIdAndNameMap, nameAndSiblingNodeKiiMap);
            // With at most one entry (the item itself), no sibling can take part in a mutex or
            // precondition, so input is allowed.
            if (siblingNodeItemIdAndNameMap.size() <= 1) {
                step = 1;
                return true;//没有兄弟节点时可以直接输入
            }
            if (!checkNodeConditionMutex(kpiItem, siblingNodeItemIdAndNameMap, nameAndSiblingNodeKiiMap)) {
                //不能同时输入
                StringBuilder messageBuilder = new StringBuilder();

                if (kpiItem.getPreConditionMutex() != null && kpiItem.getPreConditionMutex().size() > 0) {
                    for (String con : kpiItem.getPreConditionMutex()) {
                        // A condition may be a sibling ID, shown by its name, or a sibling name,
                        // shown as is. Entries that match neither are left out of the message.
                        String conStr = siblingNodeItemIdAndNameMap.getValueByKey(con);
                        if (TextUtils.isEmpty(conStr)) {
                            String originalName = siblingNodeItemIdAndNameMap.getKeyByValue(con);
                            if (TextUtils.isEmpty(originalName)) {
                                continue;
                            }
                            conStr = con;
                        }
                        messageBuilder.append("<font color='#787878'>").append(conStr).append("</font><br/>");
                    }
                }

                // fromHtml turns the font tags into styled text. The list of mutex items is
                // followed by the note that only one of them may be chosen.
                showErrorCondition(Html.fromHtml(messageBuilder.append("<br/>").append("<font color='#323232'><b>以上只能选择其一</b></font>").toString()));
                step = 2;
                return false;
            }
            if (!checkNodeConditionPre(kpiItem, siblingNodeItemIdAndNameMap, nameAndSiblingNodeKiiMap)) {
                KpiItemEntity.PreCondition condition = kpiItem.getPreCondition();
                StringBuilder messageBuilder = new StringBuilder();
                if (condition.coditions != null && condition.coditions.size() > 0) {
                    for (String con : condition.coditions) {
                        String conStr = siblingNodeItemIdAndNameMap.getValueByKey(con);
                        if (TextUtils.isEmpty(conStr)) {
                            String originalName = siblingNodeItemIdAndNameMap.getKeyByValue(con);
                            if (TextUtils.isEmpty(originalName)) {
                                continue;
                            }
                            conStr = con;
                        }
                        messageBuilder.append(conStr).append("\n");
                    }
                }
                // "and" needs every listed sibling to have a score. Any other type needs at least
                // one.
                if ("and".equals(condition.type)) {
                    messageBuilder.append("\n");
                    messageBuilder.append("其中每一项分值必须有分值");
                } else {
                    messageBuilder.append("\n");
                    messageBuilder.append("其中至少有一项有分值");
                }
                showErrorCondition(messageBuilder.toString());
                step = 3;
                return false;
            }

            //【河北】面粉一村一店地堆-只有扫码成功才能评分
            if (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableTiaoMaPinFenWorkWithMianFenTiaoMa", BuildConfig.IS_DEV_FOR_JMLMP)
                    && CM01_LesseeCM.getValueOnlyFromMainServer("EnableTiaoMaPinFenWorkWithMianFenTiaoMaItemName", "河北面粉一村一店地堆").equalsIgnoreCase(kpiItem.getItemName())) {
                String step2WorkIdStr = CM01_LesseeCM.getValueOnlyFromMainServer("WorkStepUniqueIDOf条码评分", "caf6b8f0-c838-45a4-8a25-0f786a264ccf");
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(step2WorkIdStr)) {
                    CprNeedSaveData needSaveData = mCprSetFragment.getStateManager().getNeedSaveData(step2WorkIdStr);
                    // No saved data for the configured barcode step, or an empty list, blocks
                    // scoring this item.
                    if (needSaveData == null || needSaveData.lstDatas.isEmpty()) {
                        LogEx.i("需要识别到【条码评分-面粉条码】才允许点选", "面粉条码= lstDatas.isEmpty");
                        showErrorCondition("需要识别到【条码评分-面粉条码】才允许点选");
                        step = 4;
                        return false;
                    } else {
                        boolean isFinded = false;
                        for (MS141_WorkCPRCollectEntity data : needSaveData.lstDatas) {
                            // Only the first entry with this name is checked. A blank value
                            // blocks, and if no such entry exists the check below blocks.
                            if ("面粉条码".equals(data.getCPRItemName())) {
                                LogEx.i("需要识别到【条码评分-面粉条码】才允许点选", "面粉条码=", data.getItemValue());
                                if (TextUtils.isEmptyOrOnlyWhiteSpace(data.getItemValue())) {
                                    showErrorCondition("需要识别到【条码评分-面粉条码】才允许点选");
                                    step = 5;
                                    return false;
                                }
                                isFinded = true;
                                break;
                            }
                        }
                        if (!isFinded) {
                            LogEx.i("需要识别到【条码评分-面粉条码】才允许点选", "面粉条码= !isFinded; lstDatas.size=", needSaveData.lstDatas.size());
                            showErrorCondition("需要识别到【条码评分-面粉条码】才允许点选");
                            step = 6;
                            return false;
                        }
                    }
                }
            }

            step = 7;
            return true;
        } finally {
            // Runs on every return path and logs the elapsed milliseconds with the step reached.
            LogEx.i("checkNodeCondition", "kpiName=", kpiItem.getItemName(), "耗时=", SystemClock.elapsedRealtime() - beginTime, "step=", step);
        }
    }

    /**
     * Each condition may be a sibling's ID or its name; names are mapped to IDs through the
     * bidirectional map. Conditions that match no sibling are skipped, and if every one is skipped
     * the result stays true for any type. A sibling with no entity counts as score 0. For example,
     * "and" with scores [2, 0] is false, and any other type with [0, 3] is true.
     */
    private boolean checkNodeConditionIfMatchCondition(String type,
                                                       List<String> coditions,
                                                       HashBidiMap<String, String> siblingNodeItemIdAndNameMap,
                                                       Map<String, KpiItemEntity> nameAndSiblingNodeKiiMap) {
        boolean isMatch = true;
        for (String condition : coditions) {
            String id = condition;
            if (!siblingNodeItemIdAndNameMap.containsKey(id)) {
                if (!siblingNodeItemIdAndNameMap.containsValue(id)) {
                    continue;//不是兄弟节点的条件项，跳过
                }
                id = siblingNodeItemIdAndNameMap.getKeyByValue(id);
            }
            KpiItemEntity kii = nameAndSiblingNodeKiiMap.get(id);
            double siblingKiiSelfScore = kii == null ? 0 : kii.getItemSelfScore();
            if ("and".equals(type)) {
                if (siblingKiiSelfScore == 0) {
                    isMatch = false;
                    break;
                }
            } else {
                // For a non-"and" type, each sibling overwrites the flag until one scores above 0.
                // So the result is false only when every matched sibling scores 0 or less.
                isMatch = siblingKiiSelfScore > 0;
                if (isMatch) {
                    break;
                }
            }
        }
        return isMatch;
    }

    /**
     * Returns false as soon as any other sibling named in this item's mutex group has an input
     * value. A sibling with no entity never blocks.
     */
    private boolean checkNodeConditionMutex(KpiItemEntity kpiItem,
                                            HashBidiMap<String, String> siblingNodeItemIdAndNameMap,
                                            Map<String, KpiItemEntity> nameAndSiblingNodeKiiMap) {

        List<String> mutexConditionList = kpiItem.getPreConditionMutex();
        if (mutexConditionList == null || mutexConditionList.isEmpty()) {
            return true;//互斥项为空
        }
        // Works on a copy so that removing this item's own ID and name leaves the entity's list
        // unchanged. Each remove drops only the first matching entry.
        List<String> mutexConditionTmpList = new ArrayList<>(mutexConditionList);
        mutexConditionTmpList.remove(kpiItem.getItemID());//删除自己
        mutexConditionTmpList.remove(kpiItem.getItemName());//删除自己
        if (mutexConditionTmpList.isEmpty()) {
            return true;//为删除了自己后,互斥项为空
        }


        for (String condition : mutexConditionTmpList) {
            String id = condition;
            if (!siblingNodeItemIdAndNameMap.containsKey(id)) {
                if (!siblingNodeItemIdAndNameMap.containsValue(id)) {
                    continue;//不是兄弟节点的互斥项，跳过
                }
                id = siblingNodeItemIdAndNameMap.getKeyByValue(id);
            }
            KpiItemEntity kpiItemTmp = nameAndSiblingNodeKiiMap.get(id);
            if (kpiItemTmp != null && !kpiItemTmp.isNoInputValue()) {//如果有一个输入值不时空
                return false;
            }
        }
        return true;
    }

    /**
     * An empty type or an empty condition list means there is no precondition, so the item passes.
     */
    private boolean checkNodeConditionPre(KpiItemEntity kpiItem,
                                          HashBidiMap<String, String> siblingNodeItemIdAndNameMap,
                                          Map<String, KpiItemEntity> nameAndSiblingNodeKiiMap) {
        KpiItemEntity.PreCondition condition = kpiItem.getPreCondition();
        String type = condition.type;
        if (TextUtils.isEmptyOrOnlyWhiteSpace(type)) {
            return true;//如果前提条件的类型为空
        }
        List<String> coditionsTmpList = condition.coditions;
        if (coditionsTmpList == null || coditionsTmpList.size() == 0) {
            return true;//如果前提条件的具体项为空
        }
        return checkNodeConditionIfMatchCondition(type, coditionsTmpList, siblingNodeItemIdAndNameMap, nameAndSiblingNodeKiiMap);
    }

    /**
     * After an item changes, this clears any sibling whose mutex or precondition no longer holds.
     * The view is refreshed at most once, and only if some value was actually cleared.
     */
    private void checkNodeConditionWhenTheRelateConditionNode(NLevelTreeView.NLevelTreeNode item) {
        List<NLevelTreeView.NLevelTreeNode> siblingNodes = getNodeSiblings(item);
        if (siblingNodes.size() <= 1) {
            return;//没有兄弟节点时可以直接输入
        }
        boolean modifiedAnyValue = false;
        for (NLevelTreeView.NLevelTreeNode node : siblingNodes) {
            if (node == item) {
                continue;//如果是自己本身，则跳过
            }
            KpiItemEntity condKii = ((NLevelTreeNodeEx) node).getKpiEntity();
            if (condKii == null) {
                continue;//如果是不需要输入的项(如表示文字内容的标题项)，则不能判断其约束条件
            }


            HashBidiMap<String, String> siblingNodeItemIdAndNameMap = new HashBidiMap<>();
            Map<String, KpiItemEntity> nameAndSiblingNodeKiiMap = new HashMap<>();
            // The map is built from the changed item's siblings, which are also the siblings of
            // each node checked here.
            getNodeSiblingsAsKpiIdAndNameOrEntityMap(item, siblingNodeItemIdAndNameMap, nameAndSiblingNodeKiiMap);
            if (siblingNodeItemIdAndNameMap.size() <= 1) {
                continue;//如果只有自己，则跳过判断。
            }
            if (!checkNodeConditionMutex(condKii, siblingNodeItemIdAndNameMap, nameAndSiblingNodeKiiMap)
                    || !checkNodeConditionPre(condKii, siblingNodeItemIdAndNameMap, nameAndSiblingNodeKiiMap)) {
                // 15 and 18 are cleared by setting an empty value. 16, 17, 20 and 21 are cleared
                // by toggling off each chosen value. Any other control type is left as it is and
                // does not count as a change.
                switch (condKii.getControlType()) {
                    case 15:
                    case 18: {
                        condKii.setHadInputOrAddOrRemoveChoiceValue("");
                        break;
                    }
                    case 16:
                    case 17:
                    case 20:
                    case 21: {
                        //逐个再次设置已选值以取消选中
                        List<String> curValues = new ArrayList<>(condKii.getHadInputOrChoiceValues());
                        for (String value : curValues) {
                            condKii.setHadInputOrAddOrRemoveChoiceValue(value);
                        }
                        break;
                    }
                    default:
                        continue;
                }
                modifiedAnyValue = true;
            }
        }

        if (modifiedAnyValue) {
            refresh();
        }
    }

    @Override
    public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, NLevelTreeView.NLevelTreeNode item) {
        // Backgrounds alternate by tree level, with even levels using the item color and odd
        // levels the group color.
        if (item.getLevel() % 2 == 0) {
            holder.convertView.setBackgroundResource(R.color.items_bg_color);
        } else {
            holder.convertView.setBackgroundResource(R.color.groups_bg_color);
        }
        holder.getImageView(android.R.id.icon).setVisibility(View.GONE);
        final CprWidgetType itemDataType = getItemWidgetType(item);
        if (itemDataType == CprWidgetType.Object) {
            convertView_WhenTypeIsObject(holder, item);
        } else {
            convertView_WhenTypeIsNonObject(holder, item, itemDataType);
        }
    }

    /**
     * This view is reused for other items, so old text watchers are cleared before setText and the
     * new one is added after it. Otherwise filling in this item's value would write it into the
     * previous item's entity, or back into this one.
     */
    private void convertView_01(final BaseAdapterEx3.ViewHolder holder, final KpiItemEntity item, final int inputType, final int stringResId, final Integer maxLength) {
        holder.getEditTextEx(android.R.id.input).clearAllTextChangedListener();
        holder.getEditTextEx(android.R.id.input).setFocusable(true);
        holder.getEditTextEx(android.R.id.input).setFocusableInTouchMode(true);
        holder.getEditTextEx(android.R.id.input).setOnClickListener(null);
        holder.getEditTextEx(android.R.id.input).setMaxLength(maxLength);
        holder.getEditTextEx(android.R.id.input).setInputType(inputType);
        holder.getEditTextEx(android.R.id.input).setHint(stringResId);
        // Only the first stored value is shown; with no value the field is emptied.
        if (item.getHadInputOrChoiceValues().size() > 0) {
            holder.getEditTextEx(android.R.id.input).setText(item.getHadInputOrChoiceValues().get(0));
        } else {
            holder.getEditTextEx(android.R.id.input).setText(null);
        }
        holder.getEditTextEx(android.R.id.input).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit stores the whole current text as the item's value.
                item.setHadInputOrAddOrRemoveChoiceValue(s.toString());
            }
        });
    }

    // 以网格显示评分项的可选项，点选时切换选中状态
    private void convertView_02(BaseAdapterEx3.ViewHolder holder, NLevelTreeView.NLevelTreeNode node, int layoutResId, int numColumn) {
        NLevelTreeNodeEx kpiItemNode = (NLevelTreeNodeEx) node;
        final KpiItemEntity kpiItem = kpiItemNode.getKpiEntity();
        holder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        holder.getGridView(android.R.id.list).setNumColumns(numColumn);
        // A new adapter is created on each bind. The checked state is read from the item's current
        // values, so it stays correct when views are reused.
        holder.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<String>(mContext, layoutResId, kpiItem.getChoiceArray()) {
            @Override
            public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull String optionName) {
                holder.getCheckedTextView(android.R.id.text1).setText(optionName);
                holder.getCheckedTextView(android.R.id.text1).setChecked(kpiItem.getHadInputOrChoiceValues().contains(optionName));
            }
        });

        holder.getGridView(android.R.id.list).setOnItemClickListener(new OnNoRepeatItemClickListener(0, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A refused condition leaves the selection unchanged. The error has already been
                // shown.
                if (!checkNodeCondition(node)) {
                    return;
                }
                // Setting an option that is already chosen removes it; setting a new one adds it.
                kpiItem.setHadInputOrAddOrRemoveChoiceValue(String.valueOf(parent.getItemAtPosition(position)));
                ((BaseAdapterEx3) parent.getAdapter()).refresh();//调用refresh才能显示效果
            }
        }));
    }


}
