/*
 * Builds and drives a tree of collection items for one work step: it loads object groups with
 * their items, arranges them as item-only rows, object-to-item rows or two-level object rows, and
 * hands a selected subset to a list adapter for display and input. On save it validates the
 * entered data into an error list kept by the state manager and, only when that list is empty,
 * turns each answered item into record, score, photo and per-value detail rows. Collection modes 2
 * and 3 add an execute/skip choice and an add button that let the user pick which objects appear,
 * with picks persisted as node IDs and rebuilt on restore. mSelectedNodeList is shared by
 * reference with the adapter, so every selection change clears and refills it in place and then
 * resets the adapter and the quick-search map. Quick search, filter options and a count bar for
 * multi-value items all work on that same selected tree.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v003v.component.AutoFlowAdapter;
import net.fentalio.vsfa.v003v.component.AutoFlowLayout;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.TS136_CodeCountDetailEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprKpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprObjectsEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS141_WorkCPRCollectEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS143_WorkCPRCollectScoreEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS76_CPRCollectLastEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.TS52_WorkCPRCollectPhotoEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity_MPU_CPR;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.baidu.ZaoDian;

public class CprSetFragment  extends WorkBaseFragment<CprSetManager>
{
    /**
     * Request code passed to startActivityForResult for the product picker; onActivityResult
     * compares against it to route the picker's result to the product-selection handler.
     */
    private static final int REQUEST_CODE_SELECT_PRODUCT = 778;
    /**
     * Upper bound shown in the count bar, read from the customer's max code count; it stays 0 when
     * no customer record is found, so any entered value then shows as above the bound.
     */
    private int mMaxMaLiCount;
    private TextView txvMaLiCurrent;
    private TextView txvMaLiDiff;
    /**
     * These output lists are recreated at the start of each onSave_CreateDBEntitys run and then
     * handed to CprNeedSaveData, so rows from an earlier save are never carried into a later one.
     */
    private List<MS143_WorkCPRCollectScoreEntity> lstScoreDatas;
    private List<TS52_WorkCPRCollectPhotoEntity> lstPhotos;
    private List<MS76_CPRCollectLastEntity> lstReviewDatas;
    /**
     * Name/value strings of the multi-value items, written by both onSave_CreateDBEntitys_Doit and
     * refreshMaLiInfo; each resets it to null first, and null means no such item currently has a
     * value.
     */
    @Nullable private List<String> lstMaLiItemList;
    /**
     * Copied unchanged into the save payload by onSave_CreateDBEntitys.
     */
    private String LastVisitRecordID;
    private List<MS141_WorkCPRCollectEntity> lstDatas;
    /**
     * One detail row per comma-separated value of a multi-value item, rebuilt on every save that
     * passes validation.
     */
    private List<TS136_CodeCountDetailEntity> mMaLiDetails;
    /**
     * Integer constants for mListMode; the annotation has source retention, so it only guides
     * tools and does not exist at runtime.
     */
    @IntDef({
            ListMode.Mode0,
            ListMode.Mode1,
            ListMode.Mode2,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ListMode
    {
        /** 商品态：对象为 “商品” */
        int Mode0  = 0;
        /** 门店态：OBJ1-CPR */
        int Mode1  = 1;
        /** 联级态：OBJ1-OBJ2-CPR */
        int Mode2  = 2;
    }

    /**
     * Tree widget showing the adapter's rows; the expand callbacks set in
     * onCreateView_InitListView close same-level or deeper groups whenever a group is opened.
     */
    private NLevelTreeView mListView;//用于显示整个树
    /**
     * Created in onCreateView_InitListView; several handlers check it for null because they may
     * run before the view is built.
     */
    private CprSetFragmentListAdapter mInnerAdapter;
    /**
     * Only assigned when the step's filter mode is not "HadValueOnly"; refreshFilterOption
     * recolours it only when it exists.
     */
    private TextView btnFilter;
    /**
     * Only assigned in the "HadValueOnly" filter mode; performListAdapterFilterHadValueOnly does
     * nothing while it is null or hidden.
     */
    private Switch swtShowHadValueOnlyOrNot;
    /**
     * Tag bar showing the active filter option other than "ShowAll"; tapping a tag resets the
     * filter to "ShowAll".
     */
    private AutoFlowLayout mFilterOptionsTagsBarLayout;

    /**
     * Collection mode from the step config; values 2 and 3 enable the execute choice and the
     * selectable-object flow, while any other value simply shows every candidate node.
     */
    private int mCprCollectMode = 1;
    /**
     * Set during initData while groups are bound; when several groups are loaded, the last
     * assignment made decides the mode for the whole list.
     */
    private int mListMode;//0：商品态，1：门店态，2：联级态
    /**
     * Nodes currently shown; the adapter receives this same list object, so it must be cleared and
     * refilled in place rather than replaced.
     */
    private final List<NLevelTreeView.NLevelTreeNode> mSelectedNodeList = new ArrayList<>();
    /**
     * Every candidate node built by initData; with expand-all enabled it is rebuilt as a flat list
     * where each top node is followed by its children and grandchildren.
     */
    private final List<NLevelTreeView.NLevelTreeNode> mAllNodeList = new ArrayList<>();//这里存放了所有CPR节点Node的集合
    /**
     * Item nodes whose items ask for AI filling, passed to the adapter for later batch filling;
     * initData_getKpiItemNode appends to it each time it creates nodes, including for objects
     * added later from the product picker.
     */
    private final List<NLevelTreeNodeEx> mAiAutoFillKpiItemNodeTotalList = new ArrayList<>();//需要AI自动填充的指标项节点
    /**
     * Holds at most one entry: the active filter option when it is not "ShowAll".
     */
    private final List<KeyValueEntity> mSelectedFilterOptionList = new ArrayList<>();

    //用于记录 已有计分规则的CPR指标项ID及其对应的节点列表
    private final HashMap<String/*cprItemId*/, List<NLevelTreeView.NLevelTreeNode>> mHadScoreRuleCprItemIdAndNodeListMap = new LinkedHashMap<>();

    /**
     * Builds the filter options on first call and caches them; the LinkedHashMap's insertion order
     * is the order the options dialog lists them, and the keys are what the adapter's filter
     * receives.
     */
    public LinkedHashMap<String/*Key*/, KeyValueEntity/*<Key,Value>*/> getKeyAndFilterOptionMap()
    {
        if(mKeyAndFilterOptionMap == null)
        {
            mKeyAndFilterOptionMap = new LinkedHashMap<>();
            mKeyAndFilterOptionMap.put("ShowAll", new KeyValueEntity("ShowAll", VSfaI18N.getResText("AppStrCprFilterInputedLabel_ALL", TextUtils.getString(R.string.h1277))));
            mKeyAndFilterOptionMap.put("ShowHadValueItemsOnly", new KeyValueEntity("ShowHadValueItemsOnly", VSfaI18N.getResText("AppStrCprFilterInputedLabel_HAD_VALUE", TextUtils.getString(R.string.h1255))));
            //仅在Ai-OCR模式下才会有必要有如下选项
            if (AI_OCR_Manager.isEnableAiOcrAndDisableAllMaLiItem())
            {
                mKeyAndFilterOptionMap.put("ShowCanEditItemsOnly", new KeyValueEntity("ShowCanEditItemsOnly", VSfaI18N.getResText("AppStrCprFilterInputedLabel_CAN_EDIT", TextUtils.getString(R.string.h1254))));
                mKeyAndFilterOptionMap.put("ShowCanNotEditItemsOnly", new KeyValueEntity("ShowCanNotEditItemsOnly", VSfaI18N.getResText("AppStrCprFilterInputedLabel_CAN_NOT_EDIT", TextUtils.getString(R.string.h1253))));
            }
        }
        return mKeyAndFilterOptionMap;
    }
    private LinkedHashMap<String/*Key*/, KeyValueEntity/*<Key,Value>*/> mKeyAndFilterOptionMap = null;

    /**
     * Fills mAllNodeList and sets mListMode; it has to run before the view setup because the
     * collection-mode code and the adapter both read these. With no groups it returns early with
     * an empty candidate list.
     */
    private void initData()
    {
        mCprCollectMode = getMS139_WorkStepEntity().getConfig().getModeKey();

        List<RS27_CPRObjectGroup_CPRGroupEntity> rs27List;
        // When the step is shown as a set, a single group arrives as JSON in the fragment
        // arguments instead of being read by the step's unique ID.
        if(getMS139_WorkStepEntity().IsCprNeedShowAsCprSet())
        {
            rs27List = Collections.singletonList(JsonUtils.fromJson(BundleHelper.getArgs(this)
                            .getString("接收“管理者界面”传递过来的参数对象的JSON数据"), RS27_CPRObjectGroup_CPRGroupEntity.class));
        }
        else
        {
            rs27List = new RS27_CPRObjectGroup_CPRGroupEntity.DAO(getActivity()).getByCprSetId(getWorkStepUniqueID());
            if(rs27List == null || rs27List.size() == 0)
            {
                // Returning here leaves mAllNodeList empty and mListMode at its default 0, the
                // item-only mode.
                return;
            }
        }

        //1、获取全部CPR指标项
        Map<String, List<KpiItemEntity>> kpiListBatchMode = new CprKpiItemEntity.DAO(getActivity()).
                getEntityListBatchMode(getMS137_WorkTemplateEntity().getTID(), getMS137_WorkTemplateEntity().getWorkTypeKey(), rs27List);
        // Items and objects are fetched in one batch for all groups, then looked up per group by
        // the group ID and the object group ID respectively.
        Map<String, List<CprObjectsEntity>> mObjectListBatchMode = new CprObjectsEntity.DAO(getActivity()).
                getCprObjectEntityListBatchMode(rs27List);

        // Collects names of groups whose item list is empty so one warning lists them all after
        // the loop instead of one warning per group.
        StringBuilder errorLogRs27GetKpiIsEmpty = null;
        //2、遍历全部CPR指标项，以绑定CPR
        for (RS27_CPRObjectGroup_CPRGroupEntity rs27 : rs27List)
        {
            List<KpiItemEntity> kpiList = kpiListBatchMode.get(rs27.getCPRGroupID());
            if(kpiList == null || kpiList.isEmpty())
            {
                //为了方便调试问题，显示关键信息到日志中
                if(errorLogRs27GetKpiIsEmpty == null)
                    errorLogRs27GetKpiIsEmpty = new StringBuilder();
                errorLogRs27GetKpiIsEmpty.append(rs27.getGroupName()).append(",");
                continue;
            }

            Map<String, NLevelTreeNodeEx> nodeEntryMap = new HashMap<>();
            List<CprObjectsEntity> mObjectList = mObjectListBatchMode.get(rs27.getCPRObjectGroupID());
            // A group without objects is skipped with a warning, so its items never appear in the
            // tree.
            if(mObjectList == null || mObjectList.isEmpty())
            {
                //为了方便调试问题，显示关键信息到日志中
                LogEx.w(getClass().getSimpleName(), "initData", "mObjectList.居然为空.无法获取 Object 列表", "MS137WorkTemplate.ID=", getWorkTemplateID(), "rs27.CPRObjectGroupID=", rs27.getCPRObjectGroupID());
                continue;
            }

            //3、遍历当前RS27的全部对象列表进行绑定
            for (CprObjectsEntity object : mObjectList)
            {
                //商品态
                if("00".equals(object.getObject1TypeKey()))
                {
                    // A "00" first-object type means the items are listed directly: item nodes go
                    // to the top level once and the loop stops after this first object.
                    mListMode = ListMode.Mode0;
                    List<NLevelTreeView.NLevelTreeNode> nodeList = initData_getKpiItemNode(kpiList, rs27, object);

                    mAllNodeList.addAll(nodeList);
                    break;
                }

                //门店态、联级态
                if(TextUtils.isEmptyOrOnlyWhiteSpace(object.getObject1ID()))
                {
                    LogEx.e(getClass().getSimpleName(), "对象ID居然为空!已忽略!!", object);
                    continue;
                }

                //OBJ1层
                NLevelTreeNodeEx OBJ1 = nodeEntryMap.get(object.getObject1ID());
                // Only the first row for a given Object1 ID creates and registers the top node;
                // later rows with the same ID reuse it and add their second-level objects under
                // it.
                if (OBJ1 == null)
                {
                    OBJ1 = new NLevelTreeNodeEx(requireContext(), object.getObject1ID()/*nodeId*/);
                    OBJ1.setRS27_CPRObjectGroup_CPRGroupEntity(rs27)
                            .setObjectTypeKey(object.getObject1TypeKey())
                            .setCprObjectsEntity(object)
                            .setName(object.getObject1Name());

                    mAllNodeList.add(OBJ1);
                    nodeEntryMap.put(object.getObject1ID(), OBJ1);
                }

                // A row without a second object leaves the top node without children here; the
                // pass after the loop gives such a node its item nodes directly.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(object.getObject2ID()))
                    continue;

                //OBJ2层
                OBJ1.addChild(new NLevelTreeNodeEx(requireContext(), object.getObject2ID()/*nodeId*/)
                        .setRS27_CPRObjectGroup_CPRGroupEntity(rs27)
                        .setObjectTypeKey(object.getObject2TypeKey())
                        .setCprObjectsEntity(object)
                        .setName(object.getObject2Name())
                        .addChilds(initData_getKpiItemNode(kpiList, rs27, object)));
            }

            // After all rows are bound, a top node with second-level children means the cascade
            // mode, and a childless one receives its own cloned item nodes. Example: object rows
            // (A,B), (A,C) and (D, none) give A with children B and C, each holding items, and D
            // holding items directly.
            for (NLevelTreeNodeEx OBJ1 : nodeEntryMap.values())
            {
                if(OBJ1.getOriginalChilds().size() > 0)
                {
                    //联级态 OBJ1-OBJ2
                    mListMode = ListMode.Mode2;
                }
                else
                {
                    //门店态 OBJ1-CPR
                    mListMode = ListMode.Mode1;
                    OBJ1.addChilds(initData_getKpiItemNode(kpiList, rs27, OBJ1.getCprObjectsEntity()));
                }
            }
        }
        if(errorLogRs27GetKpiIsEmpty != null)
        {
            LogEx.w(getClass().getSimpleName(), "initData", "kpiList.居然为空.无法获取 指标项 列表", getWorkStepTitle(), "rs27.GroupName=", errorLogRs27GetKpiIsEmpty);
        }

        //默认展开全部分组
        if(CM01_LesseeCM.isCprSetDefaultExpandAllGroup()
                || getMS139_WorkStepEntity().getConfig().isCprSetDefaultExpandAllGroup())
        {
            // Either the lessee setting or the step setting turns this on. It rebuilds
            // mAllNodeList as a flat pre-order list down to two levels below each top node,
            // marking each node expanded; example: top node A with child B holding items x and y
            // yields A, B, x, y.
            List<NLevelTreeView.NLevelTreeNode> tempExpandedNodeList = new ArrayList<>();
            // Iterates over a copy because mAllNodeList is cleared and refilled right after the
            // loop.
            for (NLevelTreeView.NLevelTreeNode node : new ArrayList<>(mAllNodeList))//复制进动态集合中进行迭代更新。
            {
                node.setIsExpanded(true);

                tempExpandedNodeList.add(node);

                for (NLevelTreeView.NLevelTreeNode node1 : node.getOriginalChilds())
                {
                    node1.setIsExpanded(true);
                    tempExpandedNodeList.add(node1);

                    for (NLevelTreeView.NLevelTreeNode node2 : node1.getOriginalChilds())
                    {
                        node2.setIsExpanded(true);
                        tempExpandedNodeList.add(node2);
                    }
                }
            }

            mAllNodeList.clear();
            mAllNodeList.addAll(tempExpandedNodeList);
        }
    }

    /**
     * Builds one node per item for a given group and object, each holding its own clone of the
     * item so values entered under one object do not appear under another. Items under the
     * choice-list rule with no choices are skipped and logged together. Side effects: AI-fill
     * items are queued, items with scoring rules are linked by item ID, and a required door-photo
     * item flags the hosting activity.
     */
    private List<NLevelTreeView.NLevelTreeNode> initData_getKpiItemNode(List<KpiItemEntity> kpiList, RS27_CPRObjectGroup_CPRGroupEntity rs27, CprObjectsEntity object)
    {
        DebugInfoBuilder debugInfoBuilderIfHadInvalidKpiItem = new DebugInfoBuilder();
        List<NLevelTreeView.NLevelTreeNode> nodeList = new ArrayList<>(kpiList.size());
        for (KpiItemEntity kpi : kpiList)
        {
            //受RS256控制的指标项如果没有可选择项，则忽略掉
            if(CM01_LesseeCM.isEnableRs256OfCprControlTypeKeyList(kpi)
                    && kpi.getChoiceArray().isEmpty())
            {
                // Skipped names are accumulated so a single debug line lists them after the loop.
                debugInfoBuilderIfHadInvalidKpiItem.append(kpi.getItemName(), ",");
                continue;
            }

            // The node ID is the item ID, so the same item under different objects produces nodes
            // with equal IDs.
            NLevelTreeNodeEx preview = new NLevelTreeNodeEx(requireContext(), kpi.getItemID()/*nodeId*/);
            preview.setRS27_CPRObjectGroup_CPRGroupEntity(rs27)
                    .setObjectTypeKey(null)
                    .setCprObjectsEntity(object)
                    .setKpiEntity(kpi.clone())
                    .setName(kpi.getItemName());
            nodeList.add(preview);

            //如果是Ai-OCR则加入到后期进行批量填充
            if(kpi.isTryFillByAI())
            {
                mAiAutoFillKpiItemNodeTotalList.add(preview);
            }

            //将已拥有计分规则的CPR进行关联
            if(preview.getKpiEntity().getScoreRuleJsonObject() != null)
            {
                // The first node with a rule for an item ID creates the shared list and later ones
                // append to it; example: item K under objects A and B gives one list holding both
                // K nodes, referenced by both clones.
                List<NLevelTreeView.NLevelTreeNode> hadScoreRuleList = mHadScoreRuleCprItemIdAndNodeListMap.get(kpi.getItemID());
                if(hadScoreRuleList == null)
                {
                    mHadScoreRuleCprItemIdAndNodeListMap.put(kpi.getItemID(),hadScoreRuleList = new ArrayList<>());
                }
                hadScoreRuleList.add(preview);
                preview.getKpiEntity().setTheSameCprItemIdNodeList(hadScoreRuleList);
            }

            //门头照
            if(kpi.getControlType() == KpiItemEntity.CONTROL_TYPE_19_DOOR_PHOTO && kpi.isRequired() && getActivity() instanceof WorkStepManagerActivity)
                ((WorkStepManagerActivity)getActivity()).setTakedDoorPhotoByCprIsRequired();
        }
        if(debugInfoBuilderIfHadInvalidKpiItem.length() > 0)
        {
            LogEx.d("CM01.EnableRS256", "没有可选择项", "rs27=",rs27.getGroupName(), "obj=", object.getObject1Name(), object.getObject2Name(), "已忽略指标项=", debugInfoBuilderIfHadInvalidKpiItem);
        }

        return nodeList;
    }
    /**
     * Whether selected objects may be removed; false until one of the collection-mode paths
     * enables it.
     */
    public boolean isEnableDeleteSelectedObject()
    {
        return mEnableDeleteSelectedObject;
    }
    /**
     * The flag changes only when the lessee setting "EnableDeleteCprAddProduct" is on, which
     * defaults to true; otherwise the call keeps the previous value.
     */
    public void setEnableDeleteSelectedObject(boolean enableDeleteSelectedObject)
    {
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableDeleteCprAddProduct", true))
        mEnableDeleteSelectedObject = enableDeleteSelectedObject;
    }

    /**
     * The adapter sees every result first, then results carrying the product picker's request code
     * are handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(mInnerAdapter != null)
            mInnerAdapter.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_SELECT_PRODUCT)
            IsNeedDoIt_onAddClick_selectProductAsCommonMode_onActivityResult(resultCode,data);
    }

    private boolean mEnableDeleteSelectedObject = false;

    /**
     * Order matters: initData builds nodes and mode, IsNeedDoIt_onCreateView seeds
     * mSelectedNodeList from them, the list setup hands that list to a new adapter, and only then
     * IsNeedDoIt_onNeedRestore runs, because it calls the adapter.
     */
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        initData();

        View view = inflater.inflate(R.layout.work_cpr_set, container, false);
        IsNeedDoIt_onCreateView();

        onCreateView_MaLiTopView(view);//初始化马力界面
        onCreateView_SearchView(view);//初始化查询视图相关内容
        onCreateView_InitListView(view, savedInstanceState);

        // Re-filters the list whenever the customer image download broadcast arrives; the receiver
        // is removed again in onDestroy.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if(mInnerAdapter != null)
                    mInnerAdapter.refilter();
            }
        });

        IsNeedDoIt_onNeedRestore();

        return view;
    }

    /**
     * Wires the tree to a new adapter built over mSelectedNodeList and the AI-fill node list, and
     * sets how groups react to expand and collapse.
     */
    private void onCreateView_InitListView(View view, Bundle savedInstanceState)
    {
        mListView = view.findViewById(android.R.id.list);
        // Groups cannot be collapsed when the lessee expand-all setting is on.
        mListView.setNoCollapsible(CM01_LesseeCM.isCprSetDefaultExpandAllGroup());
        mListView.setEmptyView(getView(R.id.empty));
        mListView.setAdapter(
                mInnerAdapter = new CprSetFragmentListAdapter(
                        this,
                        mListView,
                        savedInstanceState,
                        this.mSelectedNodeList,
                        this.mAiAutoFillKpiItemNodeTotalList));//主要用于自动填充
        // Collapsing only hides the soft keyboard afterwards; nothing runs before a collapse.
        mListView.setOnTreeNodeCollapseListener(new NLevelTreeView.OnTreeNodeCollapseListener()
        {
            @Override
            public void onTreeNodeAfterCollapse(NLevelTreeView treeView, List<NLevelTreeView.NLevelTreeNode> groupFirstNodeOfAllExpandedNodeList, NLevelTreeView.NLevelTreeNode collapsedNode)/*在折叠组完成后*/
            {
                hideSoftKeyboard();
            }

            @Override
            public void onTreeNodeBeforeCollapse(NLevelTreeView treeView, List<NLevelTreeView.NLevelTreeNode> groupFirstNodeOfAllExpandedNodeList, NLevelTreeView.NLevelTreeNode collapsingNode)/*在折叠组之前*/
            {

            }
        });
        mListView.setOnTreeNodeExpandListener(new NLevelTreeView.OnTreeNodeExpandListener()
        {
            @Override
            public void onTreeNodeAfterExpand(NLevelTreeView treeView, List<NLevelTreeView.NLevelTreeNode> groupFirstNodeOfAllExpandedNodeList, NLevelTreeView.NLevelTreeNode expandedNode)//在展开完成后
            {
                // The index is looked up when the posted task runs, from the adapter's item list
                // at that moment, and the expanded node is then scrolled to the top edge.
                hideSoftKeyboard();
                //放入消息队列中，再滚动到刚展开的节点
                treeView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        treeView.smoothScrollToPositionFromTop(((CprSetFragmentListAdapter) treeView.getAdapter()).getItems().indexOf(expandedNode),0);
                    }
                },0);
            }

            // Before opening a group, every open group whose level is equal to or deeper than the
            // opening node's is collapsed, scanning from the last entry back. Example: with open
            // groups at levels 0 and 1, opening a level-1 node collapses only the level-1 group,
            // so its level-0 parent stays open.
            @Override
            public void onTreeNodeBeforeExpand(NLevelTreeView treeView, List<NLevelTreeView.NLevelTreeNode> groupFirstNodeOfAllExpandedNodeList, NLevelTreeView.NLevelTreeNode expandingNode)//在展开之前
            {
                //折叠掉层级不高于当前要展开节点的已展开分组
                for (int i = groupFirstNodeOfAllExpandedNodeList.size() - 1; i >= 0; i--)
                {
                    NLevelTreeView.NLevelTreeNode group = groupFirstNodeOfAllExpandedNodeList.get(i);
                    if (expandingNode.getLevel() <= group.getLevel())
                    {
                        treeView.collapseGroup(group);
                    }
                }
            }
        });
    }

    /**
     * Sets up the count bar only when the step config asks for it; refreshMaLiInfo later updates
     * its current and difference fields and does nothing while they are null.
     */
    private void onCreateView_MaLiTopView(View view)
    {
        if(!getMS139_WorkStepEntity().getConfig().isShowMaLiTopBar())
            return;

        //0、显示分割线
        view.findViewById(R.id.items_separator_line).setVisibility(View.VISIBLE);
        //1、显示视图
        View layoutMaxLi = view.findViewById(R.id.layoutMaxLi);
        layoutMaxLi.setVisibility(View.VISIBLE);
        // A tap shows the difference details through the hosting activity only when it is a
        // WorkStepManagerActivity and the lessee flag is on; the completion callback does nothing.
        layoutMaxLi.setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(getActivity() instanceof WorkStepManagerActivity &&
                   CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableShowMaLiDiffInfoFromCprSet"))
                {
                    ((WorkStepManagerActivity)getActivity()).onSave_ShowMaLiDiffInfo(CprSetFragment.class, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                        }
                    });
                }
            }
        }));
        // The AI button in this bar is always hidden.
        view.findViewById(R.id.btnAI).setVisibility(View.GONE);
        //2、绑定马力最大元素
        {
            // The customer is looked up by the current customer ID; when none is found the bound
            // keeps its value of 0.
            CustomerEntity customerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(getCustomerID());
            if (customerEntity != null)
                mMaxMaLiCount = Utils.obj2int(customerEntity.getMaxCodeCount());
            ((TextView)view.findViewById(R.id.txvMaxMaLi)).setText(TextUtils.valueOfNoNull(mMaxMaLiCount));
            //3、显示当前值和差异值，其中差异值需要实时变更
            txvMaLiCurrent = (TextView) view.findViewById(R.id.txvCurrent);
            txvMaLiCurrent.setText("0");
            txvMaLiDiff = (TextView) view.findViewById(R.id.txvDiff);
            txvMaLiDiff.setText("0");
            //默认是0，因此先隐藏差异值
            txvMaLiDiff.setVisibility(View.INVISIBLE);
            //4、调用马力视图的筛选功能
            onCreateView_SearchView_FilterMode(view, R.id.switch2, R.id.btnFilter2);
        }
    }

    /**
     * Shows the quick-search bar only when configured; its filter controls use switch1 and
     * btnFilter while the count bar uses switch2 and btnFilter2, so both bars share the same
     * filter handling.
     */
    private void onCreateView_SearchView(View view)
    {
        if(!getMS139_WorkStepEntity().getConfig().isShowQuickSearchBar())
            return;

        view.findViewById(R.id.searchLinearLayout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.items_separator_line).setVisibility(View.VISIBLE);
        {
            //快速定位按钮
            final EditText edtSearchText = (EditText) view.findViewById(R.id.edtSearchText);
            edtSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // The keyboard action resets the position so a new key is searched from the
                    // first node, while the next and previous buttons continue from the last
                    // match.
                    mLastMatchItemPosition = -1;
                    quicklyLocate(edtSearchText.getText().toString(), 0);//后一个
                    return true;
                }
            });
            view.findViewById(R.id.btnNextItem).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    quicklyLocate(edtSearchText.getText().toString(), 0);//后一个
                }
            });
            view.findViewById(R.id.btnPreItem).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    quicklyLocate(edtSearchText.getText().toString(), 1);//前一个
                }
            });
        }
        onCreateView_SearchView_FilterMode(view, R.id.switch1, R.id.btnFilter);
    }

    /**
     * Chooses one filter control from the step config: "HadValueOnly" shows an on/off switch and
     * any other value shows the options button.
     */
    private void onCreateView_SearchView_FilterMode(View view, int switch1, int btnFilter)
    {
        switch (getMS139_WorkStepEntity().getConfig().getFilterMode())// 过滤模式
        {
            case "HadValueOnly":
                onCreateView_SearchView_swtShowHadValueOnlyOrNot((Switch) view.findViewById(switch1));
                break;
            default:
                onCreateView_SearchView_btnFilter(view, btnFilter);
                break;
        }
    }

    /**
     * The options dialog lists the getKeyAndFilterOptionMap values in order and applies the chosen
     * one through refreshFilterOption, which also recolours this button and updates the tag bar.
     */
    private void onCreateView_SearchView_btnFilter(View view, int btnFilterId)
    {
        //4、绑定下拉过滤器
        mFilterOptionsTagsBarLayout = view.findViewById(R.id.layout_tags);
        btnFilter = (TextView) view.findViewById(btnFilterId);
        btnFilter.setVisibility(View.VISIBLE);
        btnFilter.setText(VSfaI18N.getResText("AppStrCprbtnFilterLabel", btnFilter));
        btnFilter.setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mInnerAdapter == null)
                    return;
                MessageUtils.showSingleChoiceListDialog(requireContext(),
                        "",
                        new ArrayList<>(getKeyAndFilterOptionMap().values())/*itemsStringArray*/,
                        null/*maskArray*/,
                        null/*lastSelectedItems*/,
                        new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>()
                        {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem)
                            {
                                // A null selection or a missing adapter leaves the current filter
                                // unchanged.
                                if(mInnerAdapter != null && selectedItem != null)
                                    refreshFilterOption(selectedItem);
                            }
                        });
            }
        }));
    }

    /**
     * 显示“仅显示已录入”过滤开关，并绑定过滤事件
     * @param showHadValueOnlyOrNot Switch控件
     */
    private void onCreateView_SearchView_swtShowHadValueOnlyOrNot(Switch showHadValueOnlyOrNot)
    {
        // The reference is kept so performListAdapterFilterHadValueOnly can later check and turn
        // on this switch.
        swtShowHadValueOnlyOrNot = showHadValueOnlyOrNot;

        swtShowHadValueOnlyOrNot.setVisibility(View.VISIBLE);
        swtShowHadValueOnlyOrNot.setText(VSfaI18N.getResText("AppStrCprFilterInputedLabel", swtShowHadValueOnlyOrNot));
        swtShowHadValueOnlyOrNot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(mInnerAdapter == null)
                    return;
                // The waiting view shown here is hidden by the adapter's filter listener installed
                // in onPageSelected.
                showWaitingView(R.string.info_filtering);
                mInnerAdapter.filter(isChecked ?
                        "ShowHadValueItemsOnly" :
                        "ShowAll");
            }
        });
    }
    /**
     * Unregisters the receiver registered in onCreateViewEx before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        SyncServiceDwonCustomerImage.unregisterReceiver(this);

        super.onDestroy();
    }

    /**
     * Cleared on the first onPageSelected so the initial filter and listener setup runs once.
     */
    private boolean isFirstTimePageSelected = true;

    /**
     * On the first selection the list is filtered with "ShowAll" and a two-stage result listener
     * is installed; on later selections it re-filters only when ZaoDian.isHadChanged reports true
     * for the customer. The AI result check runs on every selection.
     */
    @Override
    protected void onPageSelected()
    {
        super.onPageSelected();
        
        if(isFirstTimePageSelected)//说明页面是第一次初始化
        {
            isFirstTimePageSelected = false;
            //第一次数据被加载的时候，就执行过滤机制进行排序
            mInnerAdapter.setFilterListener(firstResultCount ->
            {
                hideWaitingView();

                mInnerAdapter.setFilterListener(resultCount ->
                {
                    hideWaitingView();

                    //仅在用户当前处于本页面时才给予提示
                    if (isResumed() && isVisible())
                    {
                        // One message is shown when there were no original items or filtering left
                        // the count unchanged, another when rows were actually removed.
                        if (mInnerAdapter.getOriginaItems() == null /*原cell数为空*/ ||
                                resultCount == mInnerAdapter.getOriginaItems().size()/*过滤后的数量没变，并没有真正过滤掉数据*/)
                            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1203));
                        else
                            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1209));
                    }
                });
            });
            // The waiting view is hidden by the first listener stage once this filter returns its
            // count.
            showWaitingView(R.string.info_filtering);
            mInnerAdapter.filter("ShowAll");
        }
        else
        if(ZaoDian.isHadChanged(getCustomerID()))
        {
            LogEx.d(getWorkStepTitle(), "onPageSelected.ZaoDian.isHadChanged=true,refilter!");
            mInnerAdapter.refilter();
        }

        onPageSelected_WhenOnNeedCheckAiOcrResult();
    }

    /**
     * Acts only when some AI error list holds the cross-step fill marker text; the adapter then
     * fills AI results, the marker is removed from every list, and the lists are stored and
     * committed.
     */
    private void onPageSelected_WhenOnNeedCheckAiOcrResult()
    {
        HashMap<String, ArrayList<String>> errorListOfMapError = getStateManager().getErrorList4Ai(getWorkStepUniqueID());
        if(errorListOfMapError == null || errorListOfMapError.isEmpty())
            return;

        //必须有需要处理的项才继续
        boolean isHadNeedCheckAiOcrResult = false;
        for(List<String> errors : errorListOfMapError.values())
        {
            if (errors.contains(KpiItemEntity.getAcrossFillAiResultWorkStepDisplayInfoText()))
            {
                isHadNeedCheckAiOcrResult = true;
                break;
            }
        }

        if(!isHadNeedCheckAiOcrResult)
            return;

        mInnerAdapter.onAiOcrFinalSuccessThenFillTheResult();

        for(List<String> errors : errorListOfMapError.values())//所有内容中的标记都要清除掉
        {
            errors.remove(KpiItemEntity.getAcrossFillAiResultWorkStepDisplayInfoText());
        }
        getStateManager().setErrorList4AiNoCommit(getWorkStepUniqueID(), errorListOfMapError);
        getStateManager().commit();
    }

    /**
     * Saves first so the photo check sees the current node data; the check's return value is not
     * used here.
     */
    @Override
    public void onPageUnSelected()
    {
        this.onSave();
        onPageUnSelected_checkIsHadZaoDianPhoto(mSelectedNodeList);
    }
    private boolean onPageUnSelected_checkIsHadZaoDianPhoto(List<NLevelTreeView.NLevelTreeNode> nodeList)
    {
        // This returns true on the early exits and at the first AI-enabled photo item whose name
        // contains "造店", where it prompts at most once. It returns false when no such item is found.
        if(!BuildConfig.IS_DEV_FOR_JMLMP && !BuildConfig.IS_DEV_FOR_JMLMP_JXS)
            return true;
        //只能对造店的客户做此操作
        if(ZaoDian.isNotZaoDianCustomer4JMLMP(getCustomerID()))
            return true;

        KpiItemEntity kpiItemEntity;
        for (NLevelTreeView.NLevelTreeNode preview : nodeList)
        {
            kpiItemEntity = ((NLevelTreeNodeEx) preview).getKpiEntity();
            if(kpiItemEntity == null)
            {
                // Group nodes carry no item, so their children are searched recursively and a true
                // result from them ends the whole search.
                if(onPageUnSelected_checkIsHadZaoDianPhoto(preview.getOriginalChilds()))
                    return true;
                continue;
            }
            if(kpiItemEntity.isCapture() &&//拍照指标项
               kpiItemEntity.getControlType() == KpiItemEntity.CONTROL_TYPE_4_NONE &&
               kpiItemEntity.getItemName().contains("造店") &&//造店相关指标项
               kpiItemEntity.getTakePhotoOnlyOptions().isEnableAI())//开启了AI
            {
                if(kpiItemEntity.getHadTakedPhotos().size() == 0)//未拍摄时给予提示
                {
                    LogEx.w("onPageUnSelected", "checkIsHadZaoDianPhoto", " 1、【造店照】内未拍摄“造店货架”");
                    MessageUtils.showOkMessageBox(requireContext(), kpiItemEntity.getItemName(), TextUtils.getString(R.string.h1099));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The adapter writes pending input first and the selfie path is cleared so onSave_CheckIsOk
     * can set a fresh one; the error list is always stored, while record rows are built only when
     * it is empty.
     */
    @Override
    public void onSave()
    {
        if(mInnerAdapter == null)
            return;
        mInnerAdapter.onSave();
        getStateManager().setKpiTakeSelfPhotoNeedCheckFaceInBgNoCommit(getWorkStepUniqueID(), null);//先清除之前的数据

        // Checks the adapter's original item list, which IsNeedDoIt_onNodeSelected sets to
        // mSelectedNodeList, rather than the filtered rows.
        List<String> errorList = onSave_CheckIsOk(mInnerAdapter.getOriginaItems());

        this.getStateManager().setErrorList(getWorkStepUniqueID(), errorList);

        if(errorList.size() == 0)
        {
            onSave_CreateDBEntitys();
        }
    }
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(mInnerAdapter != null)
            mInnerAdapter.onSaveInstanceState(bundle);
    }

    /**
     * Walks nodes recursively; a group contributes one entry made of its name, a full-width colon
     * and its children's errors in list form, e.g. group "A" with child errors x and y adds "A：[x,
     * y]". Items ignored by ZaoDian.isTheKpiItemNeedIgnore get no checks.
     */
    @SuppressWarnings("unchecked")
    private List<String> onSave_CheckIsOk(List<NLevelTreeView.NLevelTreeNode> nodeList)
    {
        List<String> errorList = new ArrayList<>();

        // The mode-2 execute checks are added before any item check.
        IsNeedDoIt_onSave_CheckIsOk(errorList);

        KpiItemEntity kpiEntity;
        for(NLevelTreeView.NLevelTreeNode node : nodeList)
        {
            kpiEntity = ((NLevelTreeNodeEx) node).getKpiEntity();
            if(kpiEntity == null)
            {
                List<String> list = onSave_CheckIsOk(node.getOriginalChilds());
                if(list.size() > 0)
                    errorList.add(node.getName() + "：" + list);
                continue;
            }

            if(ZaoDian.isTheKpiItemNeedIgnore(getCustomerID(), kpiEntity))//造店-需要过滤掉的指标项
            {
                continue;
            }

            // The ratio check adds its own message and does not stop the other checks for this
            // item.
            onSave_CheckIsOk_GuangXuanType(errorList, kpiEntity);

            //如果是未回答并且是必填项就需进行提示
            if(KpiDynamicRequiredStateManager.isRequiredAndNoValue(nodeList, kpiEntity))
            {
                errorList.add(String.valueOf(node.getName()));
                continue;//一个指标项进入错误之一，其余错误无需进行穷举了
            }

            //检测是否有未进行AI识别的项
            if (BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS)
            {
                // In these builds each item without a cached AI score is reported; other builds
                // report it only when the lessee flag is on, whose default depends on the build,
                // and the item already has photos.
                if (AI_OCR_Manager.isHadNoAutoScoreCachedInfoInDB(kpiEntity, getVisitRecordID(), kpiEntity.getTakePhotoOnlyOptions().getAiOcrType()))
                {
                    errorList.add(String.format(TextUtils.getString(R.string.z1012), node.getName()));
                }
            }
            else
            if (CM01_LesseeCM.getBoolOnlyFromMainServer("AiOcrUserNeedAtLeastOnceClickAiBtn",
                        BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)
                    && kpiEntity.getHadTakedPhotos().size() > 0 //仅检测已拍照的项
                    && AI_OCR_Manager.isHadNoAutoScoreCachedInfoInDB(kpiEntity, getVisitRecordID(), kpiEntity.getTakePhotoOnlyOptions().getAiOcrType()))
            {
                errorList.add(String.format(TextUtils.getString(R.string.z1012), node.getName()));
            }

            //获取自拍照的路径信息
            if(kpiEntity.isCapture() &&
               kpiEntity.isCanNotInputButCanTakePhotoControlType() &&//只需要检测预览项是拍照只读指标项时
               kpiEntity.getTakePhotoOnlyOptions().isNeedSelfFaceBG() &&//只需要检测开启了自拍人脸功能时
               (kpiEntity.isRequired() || (!kpiEntity.isRequired() && kpiEntity.getHadTakedPhotos().size() > 0)))//只要必拍或者用户已经进行了拍摄才需要，否则无需处理
            {
                // The condition reduces to required or already photographed; only the first
                // photo's path is stored for the background face check.
                String selfKpiPhotoPath = kpiEntity.getHadTakedPhotos().get(0).getOriginalPath();//取第一张照片即可
                getStateManager().setKpiTakeSelfPhotoNeedCheckFaceInBgNoCommit(getWorkStepUniqueID(), selfKpiPhotoPath);
            }
        }

        return errorList;
    }

    //限制广宣类型的得分占总得分的比例
    private void onSave_CheckIsOk_GuangXuanType(List<String> errorList, KpiItemEntity kpiEntity)
    {
        // The check runs only when the lessee flag is on, for the item with exactly this name,
        // inside WorkStepManagerActivity, and with positive item and total scores.
        if(!CM01_LesseeCM.getBoolOnlyFromMainServer("限制广宣类型必须小于总得分",
                BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS))
            return;
        //仅对 广宣类型 的指标项进行拦截
        if(!"广宣类型".equals(kpiEntity.getItemName()))
            return;
        //仅在WorkStepManagerActivity下有效
        if(getActivity() == null || !(getActivity() instanceof WorkStepManagerActivity))
            return;

        double kpiValue = kpiEntity.getItemSelfScore();
        //异常项不处理
        if(kpiValue <= 0) return;

        double totalValue = ((WorkStepManagerActivity)getActivity()).getTotalSelfScore();
        //异常项不处理
        if(totalValue <= 0) return;

        // Example: item score 30 of a total 50 gives 0.6, above the default cap of 0.5, so the
        // configured message is added; 20 of 50 gives 0.4 and passes.
        double temp = MathUtils.divide(kpiValue, totalValue);
        double max = CM01_LesseeCM.getDoubleOnlyFromMainServer("限制广宣类型必须小于总得分的比例", 0.5);
        if(temp > max)
        {
            LogEx.d("广宣类型受到限制必须小于总得分时的", max, "当前比例=", temp);
            errorList.add(VSfaI18N.getResText("限制广宣类型必须小于总得分时的提示语", TextUtils.getString(R.string.h1262)));
            return;
        }
    }

    /**
     * Converts the selected tree into record lists, recreating every list first, then bundles them
     * and stores the bundle under the step's unique ID.
     */
    @SuppressWarnings("unchecked")
    private void onSave_CreateDBEntitys()
    {
        lstDatas = new ArrayList<>();
        lstPhotos = new ArrayList<>();
        lstScoreDatas = new ArrayList<>();
        lstReviewDatas = new ArrayList<>();
        mMaLiDetails = new ArrayList<>();
        lstMaLiItemList = null;
        onSave_CreateDBEntitys_Doit(mSelectedNodeList, null);
        CprNeedSaveData data = new CprNeedSaveData();
        data.lstDatas = lstDatas;
        data.lstReviewDatas = lstReviewDatas;
        data.lstPhotos = lstPhotos;
        data.lstScoreDatas = lstScoreDatas;

        data.LastVisitRecordID = LastVisitRecordID;
        // Values collected by the walk are flattened and pushed to the activity; when none were
        // collected the activity's list is set to null.
        onSave_CreateDBEntitys_getMali(lstMaLiItemList);
        data.MaLiDetails = mMaLiDetails;

        getStateManager().setNeedSaveData(getWorkStepUniqueID(), data);
    }

    //将节点中的数据转换成需要入库的实体
    @SuppressWarnings("unchecked")
    private void onSave_CreateDBEntitys_Doit(List<NLevelTreeView.NLevelTreeNode> nodeList, List<String> previewIdList)
    {
        // A null list marks the top-level call; the same ID list is then passed down so a node met
        // both as a list entry and as a child, as in the flattened expand-all list, is converted
        // only once.
        if(previewIdList == null)
        {
            LogEx.i(getClass().getSimpleName(), getWorkStepTitle(), "onSave_CreateDBEntitys_Doit", "list.Size=", nodeList.size());
            previewIdList = new ArrayList<>();
        }

        for(NLevelTreeView.NLevelTreeNode node : nodeList)
        {
            String previewId = node.getNodeGuid();
            if(previewIdList.contains(previewId))
                continue;

            previewIdList.add(previewId);

            NLevelTreeNodeEx preview = (NLevelTreeNodeEx) node;

            KpiItemEntity kpiEntity = preview.getKpiEntity();
            // Group nodes produce no row; only their children are walked.
            if(kpiEntity == null)
            {
                onSave_CreateDBEntitys_Doit(node.getOriginalChilds(), previewIdList);
                continue;
            }

            CprObjectsEntity object = preview.getCprObjectsEntity();

            MS141_WorkCPRCollectEntity entity;

            // An item is saved only if it has an input or choice, a photo, or a non-blank AI
            // result; otherwise it yields no rows at all.
            if(kpiEntity.getHadInputOrChoiceValues().size() <= 0 && kpiEntity.getHadTakedPhotos().size() <= 0 && !TextUtils.isNotEmptyAndNotOnlyWhiteSpace(TextUtils.valueOfNoNull(kpiEntity.getAiOcrOriginalResult())) && kpiEntity.getHadTakedPhotos().size() <= 0)
                continue;

            entity = onSave_GetMS141_WorkCPRCollectEntity(preview, object, kpiEntity);//初始化
            lstDatas.add(entity);

            // Review items also get a last-collect row built from the same record.
            if(kpiEntity.isReview())
                lstReviewDatas.add(onSave_GetMS76_CPRCollectLastEntity(entity));

            // Each saved item gets one score row plus its photo rows, all pointing at the new
            // record's TID.
            lstScoreDatas.add(onSave_GetMS143_WorkCPRCollectScoreEntity(kpiEntity.getItemSelfScore(), entity.getTID()/*workCPRCollectID*/));

            lstPhotos.addAll(onSave_GetTS52_WorkCPRCollectPhotoEntity(kpiEntity, entity.getTID()/*workCPRCollectID*/));//存储照片
            // For the two multi-value control types with a non-blank value, the name/value string
            // is collected and each comma-separated value becomes a detail row; value "a,b" gives
            // two rows sharing the record's TID.
            if((kpiEntity.getControlType() == KpiItemEntity.CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI || kpiEntity.getControlType() == KpiItemEntity.CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI)
                && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(entity.getItemValue()))//马力项才会进行以下操作
            {
                if(lstMaLiItemList == null)
                    lstMaLiItemList = new ArrayList<>();
                lstMaLiItemList.add(MaLiUtils.getMaLiString(kpiEntity.getItemName(), entity.getItemValue()));

                TS136_CodeCountDetailEntity maLiDetail;
                for (String maliValue : TextUtils.fastSplit(',', entity.getItemValue()))
                {
                    maLiDetail = new TS136_CodeCountDetailEntity();
                    maLiDetail.setTID(RandomUtils.getRrandomUUID());
                    maLiDetail.setIsDelete("0");
                    maLiDetail.setWorkRecordID(getVisitRecordID());

                    maLiDetail.setWorkCPRCollectID(entity.getTID());//对应的CPR采集记录ID
                    maLiDetail.setCodeValue(maliValue);
                    maLiDetail.setCPRItmeID(entity.getCPRItemID());

                    mMaLiDetails.add(maLiDetail);
                }
            }
        }
    }

    /**
     * Splits each collected string on commas and flattens the parts into one list for the
     * activity; with no strings the activity's list is set to null instead.
     */
    private void onSave_CreateDBEntitys_getMali(List<String> lstMaLiItemList)
    {
        if(lstMaLiItemList == null)
        {
            if(getActivity() != null && getActivity() instanceof WorkStepManagerActivity)
                ((WorkStepManagerActivity)getActivity()).setCurrentMaLiItemList(getWorkStepId(), null);
            return;
        }

        List<String> newMaLiItemList = new ArrayList<>();
        for (String item : lstMaLiItemList)
        {
            String[] temp = item.split(",");
            newMaLiItemList.addAll(Arrays.asList(temp));
        }

        if(getActivity() != null && getActivity() instanceof WorkStepManagerActivity)
            ((WorkStepManagerActivity)getActivity()).setCurrentMaLiItemList(getWorkStepId(), newMaLiItemList);
    }

    /**
     * Fills a new record with a fresh TID, the visit, step, group, object and item IDs and names;
     * the AI value stays null when there is no AI result.
     */
    public MS141_WorkCPRCollectEntity onSave_GetMS141_WorkCPRCollectEntity(NLevelTreeNodeEx preview, CprObjectsEntity object, KpiItemEntity kpiEntity)
    {
        MS141_WorkCPRCollectEntity entity;
        entity = new MS141_WorkCPRCollectEntity();
        entity.setIsDelete("0");
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setWorkRecordID(getVisitRecordID());
        entity.setWorkDate(requireContext());
        entity.setWorkStepID(getMS139_WorkStepEntity().getTID());

        entity.setRS27ID(preview.getRS27_CPRObjectGroup_CPRGroupEntity().getTID());
        entity.setRS26ID(object.getRS26_TID());
        entity.setRS24ID(kpiEntity.getRS24_TID());
        entity.setCPRItemID(kpiEntity.getItemID());
        entity.setCPRItemName(kpiEntity.getItemName());

        entity.setAIItemValue(kpiEntity.getAiOcrOriginalResult() == null ? null : TextUtils.valueOfNoNull(kpiEntity.getAiOcrOriginalResult()));

        // Values are joined with commas; a list holding only a null element joins to "null", which
        // the next check turns back into null.
        entity.setItemValue(android.text.TextUtils.join(",", kpiEntity.getHadInputOrChoiceValues()));

        //避免把"null"字符串当作值存下来
        if("null".equalsIgnoreCase(entity.getItemValue()))
            entity.setItemValue(null);

        entity.setObject1ID(object.getObject1ID());
        entity.setObject1Name(object.getObject1Name());
        entity.setObject1Type(object.getObject1TypeKey());
        entity.setObject2ID(object.getObject2ID());
        entity.setObject2Name(object.getObject2Name());
        entity.setObject2Type(object.getObject2TypeKey());
        return entity;
    }

    /**
     * Score row with a fresh TID and the current clock time; the score passes through
     * NumberUtils.getPrice before it is stored.
     */
    private MS143_WorkCPRCollectScoreEntity onSave_GetMS143_WorkCPRCollectScoreEntity(double scoreValue, String workCPRCollectID)
    {
        MS143_WorkCPRCollectScoreEntity score = new MS143_WorkCPRCollectScoreEntity();
        score.setTID(RandomUtils.getRrandomUUID());
        score.setWorkCPRCollectID(workCPRCollectID);
        score.setSelfScore(NumberUtils.getPrice(scoreValue));
        score.setIsDelete("0");
        score.setWorkDate(VSfaInnerClock.getCurrentDateTime4DB());
        return score;
    }

    /**
     * Copies a record's identifying fields and value into a last-collect row stamped with the
     * current login's person and account and the current time.
     */
    public MS76_CPRCollectLastEntity onSave_GetMS76_CPRCollectLastEntity(MS141_WorkCPRCollectEntity entity)
    {
        MS76_CPRCollectLastEntity last;
        last = new MS76_CPRCollectLastEntity();
        last.setIsDelete("0");
        last.setTID(RandomUtils.getRrandomUUID());
        last.setCustomerID(getCustomerID());
        last.setVisitRecordID(entity.getWorkRecordID());
        last.setCollectDate(VSfaInnerClock.getCurrentDateTime4DB());
        last.setCollectPersonID(VSfaConfig.getLastLoginEntity().getPersonID());

        last.setCollectAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        last.setRS27ID(entity.getRS27ID());
        last.setRS26ID(entity.getRS26ID());
        last.setRS24ID(entity.getRS24ID());
        last.setCPRItemName(entity.getCPRItemName());
        last.setItemValue(entity.getItemValue());

        last.setObject1ID(entity.getObject1ID());
        last.setObject1Name(entity.getObject1Name());
        last.setObject1Type(entity.getObject1Type());
        last.setObject2ID(entity.getObject2ID());
        last.setObject2Name(entity.getObject2Name());
        last.setObject2Type(entity.getObject2Type());
        return last;
    }

    /**
     * Builds one photo row per photo with a non-empty path; with no photos it returns an empty
     * list and logs only for capture items.
     */
    private List<TS52_WorkCPRCollectPhotoEntity> onSave_GetTS52_WorkCPRCollectPhotoEntity(KpiItemEntity kpiEntity, String workCPRCollectID)
    {
        List<TS52_WorkCPRCollectPhotoEntity> photos = new ArrayList<>(kpiEntity.getHadTakedPhotos().size());
        if(kpiEntity.getHadTakedPhotos().size() == 0)
        {
            if(kpiEntity.isCapture())
                LogEx.i(getWorkStepTitle(), workCPRCollectID, kpiEntity.getItemName(), "TS52.Empty");
            return photos;
        }

        // The sequence counts only saved photos, so paths p1, empty, p2 give sequences 1 and 2
        // with no gap.
        int pos = 1;
        TS52_WorkCPRCollectPhotoEntity photo;
        for (PhotoPanelEntity pp : kpiEntity.getHadTakedPhotos())
        {
            if(TextUtils.isEmpty(pp.getOriginalPath()))
                continue;
            photo = new TS52_WorkCPRCollectPhotoEntity();
            photo.setTID(RandomUtils.getRrandomUUID());
            photo.setWorkCPRCollectID(workCPRCollectID);
            photo.setPhotoDateTime(pp.getPhotoDate());
            photo.setCPRItemImageUrl(pp.getOriginalPath4save());

            photo.setPhotoTypeKey(kpiEntity.getPhotoTypeKey());

            photo.setSequence(NumberUtils.getInt(pos));
            photo.setIsDelete("0");
            photo.setWorkRecordID(getVisitRecordID());
            // Location fields stay unset when the photo has no GPS info.
            if(pp.getGpsInfo() != null)
            {
                photo.setAccuracy(String.valueOf(pp.getGpsInfo().getAccuracy()));
                photo.setLNG(String.valueOf(pp.getGpsInfo().getLongitude()));
                photo.setLAT(String.valueOf(pp.getGpsInfo().getLatitude()));
                photo.setLocation(pp.getGpsInfo().getAddress());
            }

            photos.add(photo);
            pos++;
        }
        // Logging both counts makes photos skipped for empty paths visible as a difference.
        LogEx.i(getWorkStepTitle(), workCPRCollectID, kpiEntity.getItemName(), "PhotoSize=", kpiEntity.getHadTakedPhotos().size(), "TS52.Size=", photos.size());
        return photos;
    }

    /**
     * Acts only when the switch exists and is visible: it turns the switch on and applies the
     * matching option through refreshFilterOption.
     */
    public void performListAdapterFilterHadValueOnly()
    {
        if(mInnerAdapter != null && swtShowHadValueOnlyOrNot != null && swtShowHadValueOnlyOrNot.getVisibility() == View.VISIBLE)
        {
            swtShowHadValueOnlyOrNot.setChecked(true);
            refreshFilterOption("ShowHadValueItemsOnly");
        }
    }

    //<editor-fold desc="快速定位功能">
    //变量记录上次匹配过的位置
    private int mLastMatchItemPosition = -1;
    //0表示向后找；1表示向前找。
    private void quicklyLocate(String findKey, int isAScendingOrDesc)
    {
        // Searches the flattened selected tree, moving from the last match forward (0) or backward
        // (1), and stops at the first hit; with no hit it shows a not-found message and keeps the
        // moved start position. Example: matches at indexes 2 and 5, forward searches from a reset
        // find 2, then 5, then a third starts at 6 and fails.
        try
        {
            if(mInnerAdapter == null || mInnerAdapter.isEmpty() || TextUtils.isEmptyOrOnlyWhiteSpace(findKey))
                return;

            //<editor-fold desc="懒加载">
            if(mNodeGuidAndNodeMap == null)
            {
                // The flat map is built lazily from mSelectedNodeList and set back to null
                // whenever the selection changes, so it always follows the current selection.
                mNodeGuidAndNodeMap = new LinkedHashMap<>();
                NLevelTreeView.NLevelTreeNode.flatTreeNodes(mSelectedNodeList, mNodeGuidAndNodeMap);
            }

            if(mNodeGuidAndNodeMap.isEmpty())
                return;

            String[] nodeTempFlatList = mNodeGuidAndNodeMap.keySet().toArray(new String[0]);

            if(nodeTempFlatList.length == 0)
                return;
            //</editor-fold>

            //<editor-fold desc="查找节点的机制">
            if(mLastMatchItemPosition < 0) //说明当前项不存在
            {//当前项不存在的情况下,不管向前向后都从头开始
                // With no earlier match both directions start at index 0, so a first backward
                // search checks only that index.
                mLastMatchItemPosition = 0;
            }
            else
            {//当前项存在的情况下,向后找+1,向前找-1
                if(isAScendingOrDesc == 0)//向后
                {
                    mLastMatchItemPosition++;
                }
                else if(isAScendingOrDesc == 1)//向前
                {
                    mLastMatchItemPosition--;
                }
            }

            int temp;
            if(isAScendingOrDesc == 0) //向后
            {
                for (temp = mLastMatchItemPosition; temp < nodeTempFlatList.length; temp++)//从上次找过的位置继续找
                {
                    if(quicklyLocate_isMatched(findKey, temp, nodeTempFlatList[temp]))
                    {
                        return;
                    }
                }
            }
            else//向前
            {
                for (temp = mLastMatchItemPosition; temp >= 0; temp--)//从上次找过的位置继续找
                {
                    if(quicklyLocate_isMatched(findKey, temp, nodeTempFlatList[temp]))
                    {
                        return;
                    }
                }
            }
            //到这里说明没找到要找的东西

            ToastEx.show(TextUtils.getString(R.string.p1327) + findKey + "”的项");
        }
        catch (Exception ex)
        {
            LogEx.e("quicklyLocate", ex);
        }
        finally
        {
            // The waiting view is hidden in every case, including early returns and caught
            // exceptions.
            hideWaitingView();
        }
        //</editor-fold>
    }

    /**
     * 递归展开该节点的所有父节点及其本身
     */
    private void quicklyLocate_expandGroup2node(NLevelTreeView.NLevelTreeNode node)
    {
        // Recurses to the root first, so ancestors are expanded before the node itself.
        if(node.getParentNode() != null)
        {
            quicklyLocate_expandGroup2node(node.getParentNode());
        }
        if(!node.isExpanded())
            mListView.expandGroup(node);
    }
    /**
     * Index of the node in the adapter's current rows, or -1 when it is not among them.
     */
    private int quicklyLocate_getListViewPositionByNode(NLevelTreeView.NLevelTreeNode findNode)
    {
        return mInnerAdapter.getItems().indexOf(findNode);
    }
    //快速定位用的 NodeGuid -> Node 的扁平映射
    private LinkedHashMap<String, NLevelTreeView.NLevelTreeNode> mNodeGuidAndNodeMap;

    /**
     * 匹配指定位置的节点名称是否包含关键字(或拼音匹配),匹配成功时展开并滚动到该节点
     */
    protected boolean quicklyLocate_isMatched(String findKey, int nodePosition, String nodeTemp)
    {
        // Nodes without a name never match; otherwise the key matches by substring or by
        // HanziToPinyinUtils.matchKeyWord2PinYin. A hit records its index, opens the path to the
        // node, scrolls to it and shows its name.
        NLevelTreeView.NLevelTreeNode node = mNodeGuidAndNodeMap.get(nodeTemp);
        if(node == null || TextUtils.isEmptyOrOnlyWhiteSpace(node.getName()))
            return false;

        if(node.getName().toString().contains(findKey) || HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(node.getName()), findKey, 7))
        {
            mLastMatchItemPosition = nodePosition;
            //先展开所有父组，确保该节点可见
            quicklyLocate_expandGroup2node(node);
            mListView.smoothScrollToPosition(quicklyLocate_getListViewPositionByNode(node));
            ToastEx.show(String.format(TextUtils.getString(R.string.p1287), node.getName()));

            return true;
        }
        return false;
    }

    /**
     * Looks up the option by key, so the key must be one present in getKeyAndFilterOptionMap.
     */
    private void refreshFilterOption(@NonNull String filterOptionKey)
    {
        refreshFilterOption(getKeyAndFilterOptionMap().get(filterOptionKey));
    }

    /**
     * Runs the adapter filter with the option's key, colours the button normally for "ShowAll" and
     * with the warning colour otherwise, and shows the option as a tag unless it is "ShowAll".
     */
    private void refreshFilterOption(@Nullable KeyValueEntity selectedItem)
    {
        showWaitingView(R.string.info_filtering);
        mInnerAdapter.filter(selectedItem.getKey());

        if(btnFilter != null)
        {
            if ("ShowAll".equals(selectedItem.getKey()))
            {
                btnFilter.setTextColor(ResourceUtils.getColor(R.color.primary_text));
            }
            else
            {
                btnFilter.setTextColor(ResourceUtils.getColor(R.color.warning_button_bg_color_pressed));
            }
        }

        //更新已选选项组
        mSelectedFilterOptionList.clear();
        if (!"ShowAll".equals(selectedItem.getKey()))
        {
            mSelectedFilterOptionList.add(selectedItem);
        }
        refreshFilterOptionsTagsBar();
    }

    /**
     * Hidden when no option is active; otherwise rebuilt with one tag per active option, and
     * tapping any tag goes back to "ShowAll".
     */
    private void refreshFilterOptionsTagsBar()
    {
        if(mFilterOptionsTagsBarLayout == null)
            return;

        if(mSelectedFilterOptionList.isEmpty())
        {
            mFilterOptionsTagsBarLayout.setVisibility(View.GONE);
        }
        else
        {
            mFilterOptionsTagsBarLayout.setVisibility(View.VISIBLE);
            mFilterOptionsTagsBarLayout.setAdapter(new AutoFlowAdapter<KeyValueEntity>(mSelectedFilterOptionList)
            {
                @Override
                public View getView(int position)
                {
                    TextView tags = (TextView) LayoutInflater.from(CprSetFragment.this.getContext()).
                            inflate(R.layout.tags_list_item, mFilterOptionsTagsBarLayout, false);
                    tags.setText(getItem(position).getValue());
                    return tags;
                }
            });
            mFilterOptionsTagsBarLayout.setOnItemClickListener(new AutoFlowLayout.OnItemClickListener()
            {
                @Override
                public void onItemClick(int position, View v)
                {
                    refreshFilterOption("ShowAll");
                }
            });
        }
    }

    /**
     * Recounts the values of multi-value items across all selected nodes, pushes the flattened
     * list to the activity and shows the count and its difference from the bound. Example: bound 5
     * with 7 values shows "↑2" in one colour, 3 values shows "↓2" in the other, and exactly 5
     * hides the difference.
     */
    public void refreshMaLiInfo()
    {
        try
        {
            if(!getMS139_WorkStepEntity().getConfig().isShowMaLiTopBar())
                return;
            if(txvMaLiCurrent == null || txvMaLiDiff == null)
                return;

            KpiItemEntity kpiEntity;
            // Resets the shared field so only current values are collected; the save path resets
            // and rebuilds it the same way.
            lstMaLiItemList = null;
            LinkedHashMap<String, NLevelTreeView.NLevelTreeNode> flatNodeMap = new LinkedHashMap<>();
            NLevelTreeView.NLevelTreeNode.flatTreeNodes(mSelectedNodeList, flatNodeMap);
            for (NLevelTreeView.NLevelTreeNode node : flatNodeMap.values())
            {
                kpiEntity = ((NLevelTreeNodeEx) node).getKpiEntity();

                if(kpiEntity == null)
                    continue;

                if(MaLiUtils.isNotMaLiKpiItem(kpiEntity))
                    continue;

                // Items with no values, or whose joined value is "null" or blank, are not counted.
                if(kpiEntity.getHadInputOrChoiceValues().isEmpty())
                    continue;

                String strItemValue = android.text.TextUtils.join(",", kpiEntity.getHadInputOrChoiceValues());

                //忽略"null"字符串及空值
                if("null".equalsIgnoreCase(strItemValue) || TextUtils.isEmptyOrOnlyWhiteSpace(strItemValue))
                    continue;

                if(lstMaLiItemList == null)
                    lstMaLiItemList = new ArrayList<>();
                lstMaLiItemList.add(MaLiUtils.getMaLiString(kpiEntity.getItemName(), strItemValue));
            }

            List<String> newMaLiItemList = new ArrayList<>();

            if (lstMaLiItemList != null)
            {
                for (String item : lstMaLiItemList)
                {
                    String[] temp = item.split(",");
                    newMaLiItemList.addAll(Arrays.asList(temp));
                }
            }
            // Unlike the save path, a count of zero still sends an empty list rather than null.
            if(getActivity() != null && getActivity() instanceof WorkStepManagerActivity)
                ((WorkStepManagerActivity)getActivity()).setCurrentMaLiItemList(getWorkStepId(), newMaLiItemList);

            txvMaLiCurrent.setText(TextUtils.valueOfNoNull(newMaLiItemList.size()));
            int diff = newMaLiItemList.size() - mMaxMaLiCount;
            if(diff == 0)//如果数据相同的话进行隐藏
            {
                txvMaLiDiff.setVisibility(View.INVISIBLE);
            }
            else//如果数据不同则显示
            {
                txvMaLiDiff.setVisibility(View.VISIBLE);
                //如果超过了最大值就显示↑,如果低于最大值就显示↓
                txvMaLiDiff.setText(String.format("%s%d", diff > 0 ? "↑" : "↓", Math.abs(diff)));
                txvMaLiDiff.setTextColor(diff > 0 ?
                        ResourceUtils.getColor(R.color.primary_button_bg_color_pressed) :
                        ResourceUtils.getColor(R.color.warning_button_bg_color_pressed));
            }
        }
        catch (Exception ex)
        {
            LogEx.e(getClass().getSimpleName(), "refreshMaLiInfo出现未知异常", ex);
        }
    }
    //</editor-fold>

    //<editor-fold desc="是否执行/对象可选择模式">
    @Nullable
    private List<String> IsNeedDoIt_convertNode2IdList(@Nullable List<NLevelTreeView.NLevelTreeNode> nodeList)
    {
        // Returns null, not an empty list, for null or empty input; the IDs are node GUIDs.
        if(nodeList == null || nodeList.isEmpty())
            return null;

        List<String> nodeIdList = new ArrayList<>();
        for (NLevelTreeView.NLevelTreeNode node : nodeList)
        {
            nodeIdList.add(node.getNodeGuid());
        }
        return nodeIdList;
    }

    //以模板节点的对象为基础，复制出一个指定商品的对象
    private CprObjectsEntity IsNeedDoIt_getCloneCprObjectsEntity(NLevelTreeNodeEx templateNode, String sku, ProductSKUEntity skuEntity)
    {
        // Copies the template's object values and replaces only the first object's ID and name
        // with the chosen SKU; the name is null when no SKU entity was found.
        CprObjectsEntity object = new CprObjectsEntity();
        object.setValues(templateNode.getCprObjectsEntity().getValues());
        object.setObject1ID(sku);
        object.setObject1Name(skuEntity == null ? null : skuEntity.getSKUName());
        return object;
    }

    /**
     * Works only in modes 1 and 2 with an attached activity and at least one candidate. The
     * product picker is used when enabled and the first candidate has a product type key;
     * otherwise a lessee flag chooses between auto-adding the next candidate and a multi-choice
     * dialog.
     */
    private void IsNeedDoIt_onAddClick(View view)
    {
        if(mListMode != ListMode.Mode1 && mListMode != ListMode.Mode2)
            return;
        if(getActivity() == null)
            return;

        if(mAllNodeList.isEmpty())
        {
            LogEx.w("对象可选择模式", "没有可供选择的对象.");
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1374));
            return;
        }

        if(IsNeedDoIt_onAddClick_selectProductAsCommonMode_isEnable())
        {
            // Only the first candidate's product type key decides whether the picker opens.
            String productTypeKey = ((NLevelTreeNodeEx) mAllNodeList.get(0)).getProductTypeKey();
            if(productTypeKey != null)
            {
                IsNeedDoIt_onAddClick_selectProductAsCommonMode(mAllNodeList, productTypeKey);
                return;
            }
        }

        // Auto-add takes the candidate whose index equals the current selection count, e.g. with 2
        // of 5 selected it adds the third candidate, so picks follow candidate order.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("CprObjectSelectableClickAsAutoAddNewOneMode"))
        {
            //每次点击按顺序自动添加1项
            if(mSelectedNodeList.size() >= mAllNodeList.size())
            {
                LogEx.w("对象可选择模式", "点击添加按钮自动添加1项的功能", "自动添加的数量已达上限,无法再自动添加.");
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1216));
                return;
            }
            List<NLevelTreeView.NLevelTreeNode> selectedNodeList = new ArrayList<>(mSelectedNodeList.size() + 1);
            selectedNodeList.addAll(mSelectedNodeList);
            selectedNodeList.add(mAllNodeList.get(mSelectedNodeList.size()));
            getStateManager().setSelectedNodeIdList(getWorkStepId(), IsNeedDoIt_convertNode2IdList(selectedNodeList));
            IsNeedDoIt_onNodeSelected(selectedNodeList);
        }
        else
        {
            // Dialog entries are compared by node ID, and the chosen list replaces the whole
            // selection and is persisted as node GUIDs.
            MessageUtils.showMultiChoiceListDialog(getActivity(), getString(R.string.label_add), mAllNodeList, mSelectedNodeList,
                    NLevelTreeView.NLevelTreeNode::getName,
                    (node1, node2) -> android.text.TextUtils.equals(node1.getID(), node2.getID()),
                    selectedNodeList ->
                    {
                        getStateManager().setSelectedNodeIdList(getWorkStepId(), IsNeedDoIt_convertNode2IdList(selectedNodeList));
                        IsNeedDoIt_onNodeSelected(selectedNodeList);
                    });
        }
    }

    /**
     * Opens the product picker for the given type with the already selected SKUs, each suffixed
     * "01", and asks it to show only unselected items; unless all products may come from the full
     * product list, choices are limited to the distinct first-object IDs of the candidates.
     */
    private void IsNeedDoIt_onAddClick_selectProductAsCommonMode(List<NLevelTreeView.NLevelTreeNode> nodeList, String productTypeKey)
    {
        Intent intent = new Intent(requireContext(), SelectProductActivity_MPU_CPR.class);
        intent.putExtra("CustomerID", getCustomerID());
        intent.putExtra("产品客户组id", getProductCustomerGroupIdDownloaded());
        intent.putExtra("只显示未选中的项", true);
        intent.putExtra("ProductTypeKey", productTypeKey);
        intent.putStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS", IsNeedDoIt_onAddClick_selectProductAsCommonMode_getSelectedSkuStatusList());
        if(!IsNeedDoIt_onAddClick_selectProductAsCommonMode_isAllComeFromMS06())
        {
            //仅能从现有的对象中进行选择
            ArrayList<String> couldSelectSkuList = new ArrayList<>(nodeList.size());
            for (NLevelTreeView.NLevelTreeNode node : nodeList)
            {
                String sku = ((NLevelTreeNodeEx) node).getCprObjectsEntity().getObject1ID();
                if(!couldSelectSkuList.contains(sku))
                    couldSelectSkuList.add(sku);
            }
            intent.putStringArrayListExtra("COULD_SELECT_SKU_LIST", couldSelectSkuList);
        }
        startActivityForResult(intent, REQUEST_CODE_SELECT_PRODUCT);
    }

    /**
     * Each selected node's ID with "01" appended, the same form the result handler compares
     * against.
     */
    private ArrayList<String> IsNeedDoIt_onAddClick_selectProductAsCommonMode_getSelectedSkuStatusList()
    {
        ArrayList<String> skuStatusList = new ArrayList<>(mSelectedNodeList.size());
        for (NLevelTreeView.NLevelTreeNode node : mSelectedNodeList)
        {
            skuStatusList.add(node.getID() + "01");
        }
        return skuStatusList;
    }

    private boolean IsNeedDoIt_onAddClick_selectProductAsCommonMode_isAllComeFromMS06()
    {
        return CM01_LesseeCM.isEnableCprSelectProductAsCommonMode_AllComeFromMS06();
    }

    private boolean IsNeedDoIt_onAddClick_selectProductAsCommonMode_isEnable()
    {
        return CM01_LesseeCM.isEnableCprSelectProductAsCommonMode();
    }

    /**
     * Ignores cancelled or empty results. In the background step, the full-list mode builds a new
     * object node with cloned items per returned SKU from the first candidate as template;
     * otherwise candidates whose first-object ID plus "01" was returned are added. New nodes
     * follow the current selection, the IDs are persisted, and the selection is applied through
     * publishProgress.
     */
    private void IsNeedDoIt_onAddClick_selectProductAsCommonMode_onActivityResult(int resultCode, Intent data)
    {
        if(resultCode != Activity.RESULT_OK || data == null)
            return;

        new ParallelAsyncTask4CpuWithDialog(requireContext(), TextUtils.getString(R.string.label_add))
        {
            @Override
            protected Boolean doInBackground_ProcessIt() throws Exception
            {
                ArrayList<String> selectedSkuStatusList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                if(selectedSkuStatusList == null || selectedSkuStatusList.isEmpty())
                    return Boolean.FALSE;

                List<NLevelTreeView.NLevelTreeNode> selectedNodeList = new ArrayList<>(mSelectedNodeList);
                if(IsNeedDoIt_onAddClick_selectProductAsCommonMode_isAllComeFromMS06())
                {
                    //以第一个对象节点为模板，为每个选中的商品生成新的对象节点
                    NLevelTreeNodeEx templateNode = (NLevelTreeNodeEx) mAllNodeList.get(0);
                    // Item entities come from the template's children so new nodes get the same
                    // items; initData_getKpiItemNode clones each again per node.
                    List<KpiItemEntity> kpiList = new ArrayList<>(templateNode.getChilds().size());
                    for (NLevelTreeView.NLevelTreeNode node : templateNode.getChilds())
                    {
                        kpiList.add(((NLevelTreeNodeEx) node).getKpiEntity());
                    }
                    Map<String, ProductSKUStockEntity> skuAndEntityMap = new ProductSKUStockEntity.Dao()
                            .getSkuAndEntityMapByProductTypeKey(templateNode.getProductTypeKey());
                    for (String skuStatus : selectedSkuStatusList)
                    {
                        String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
                        ProductSKUEntity skuEntity = skuAndEntityMap.get(sku);
                        CprObjectsEntity object = IsNeedDoIt_getCloneCprObjectsEntity(templateNode, sku, skuEntity);
                        NLevelTreeNodeEx objectNode = new NLevelTreeNodeEx(CprSetFragment.this.requireContext(), sku);
                        objectNode.setRS27_CPRObjectGroup_CPRGroupEntity(templateNode.getRS27_CPRObjectGroup_CPRGroupEntity());
                        objectNode.setObjectTypeKey(templateNode.getObjectTypeKey());
                        objectNode.setCprObjectsEntity(object);
                        objectNode.setName(skuEntity != null ? skuEntity.getSKUName() : sku);
                        objectNode.addChilds(initData_getKpiItemNode(kpiList, templateNode.getRS27_CPRObjectGroup_CPRGroupEntity(), object));
                        selectedNodeList.add(objectNode);
                    }
                }
                else
                {
                    for (NLevelTreeView.NLevelTreeNode node : mAllNodeList)
                    {
                        if(selectedSkuStatusList.contains(((NLevelTreeNodeEx) node).getCprObjectsEntity().getObject1ID() + "01"))
                            selectedNodeList.add(node);
                    }
                }
                // The ID list is persisted before the selection is applied to the list.
                CprSetFragment.this.getStateManager().setSelectedNodeIdList(getWorkStepId(), IsNeedDoIt_convertNode2IdList(selectedNodeList));
                publishProgress(new Runnable[]{() -> IsNeedDoIt_onNodeSelected(selectedNodeList)});
                return Boolean.TRUE;
            }
        }.execute();
    }

    /**
     * Handles the execute/skip radio choice in mode 2; the group's tag marks that a choice has
     * already been made, which decides whether switching to skip asks for confirmation.
     */
    private void IsNeedDoIt_onCheckedChanged(RadioGroup group, int checkedId)
    {
        if(checkedId == R.id.canCollect)
        {
            getStateManager().setCprModelKeyStatus(getCustomerID(), getWorkStepId(), R.id.canCollect);
            getRadioGroup(R.id.radioGroupIsCollect).setTag(Boolean.TRUE);
            // In mode 0 choosing execute shows every candidate directly; other modes show the add
            // button so the user picks objects.
            if(mListMode == ListMode.Mode0)
            {
                mSelectedNodeList.addAll(mAllNodeList);
                mInnerAdapter.refilter();
                return;
            }
            getView(R.id.btnAdd).setVisibility(View.VISIBLE);
            setEnableDeleteSelectedObject(true);
            getStateManager().setNeedShowBtnAddAndNoCommit(getWorkStepId(), getView(R.id.btnAdd));
        }
        else if(checkedId == R.id.unCanCollect)
        {
            //还没有选择过时，无需确认
            if(getRadioGroup(R.id.radioGroupIsCollect).getTag() == null)
            {
                // The first choice of skip is stored without a prompt.
                getStateManager().setCprModelKeyStatus(getCustomerID(), getWorkStepId(), R.id.unCanCollect);
                getRadioGroup(R.id.radioGroupIsCollect).setTag(Boolean.TRUE);
                return;
            }
            getRadioGroup(R.id.radioGroupIsCollect).setTag(Boolean.TRUE);
            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setMessage(TextUtils.getString(R.string.info_ThisOperationWillLostWhenPageCollectAllData))
                    .setNegativeButton(net.fentalio.framework.R.string.label_No, new OnNoRepeatDialogClickListener()
                    {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which)
                        {
                            //恢复为“执行”，且不触发监听
                            getRadioGroup(R.id.radioGroupIsCollect).setOnCheckedChangeListener(null);
                            getRadioGroup(R.id.radioGroupIsCollect).check(R.id.canCollect);
                            getRadioGroup(R.id.radioGroupIsCollect).setOnCheckedChangeListener(CprSetFragment.this::IsNeedDoIt_onCheckedChanged);
                        }
                    })
                    .setPositiveButton(net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener()
                    {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which)
                        {
                            // Confirming clears the selection and the stored state for the step.
                            IsNeedDoIt_onNeedClear();
                        }
                    })
                    .show();
        }
    }

    /**
     * Sets the initial controls and seeds mSelectedNodeList by collection mode: mode 2 starts
     * empty behind the radio choice, mode 3 starts empty with an add button for object modes but
     * selects all in mode 0, and any other mode selects all.
     */
    private void IsNeedDoIt_onCreateView()
    {
        if(mCprCollectMode == 2)
        {
            //需要先选择是否执行
            getRadioGroup(R.id.radioGroupIsCollect).setOnCheckedChangeListener(this::IsNeedDoIt_onCheckedChanged);
            getRadioGroup(R.id.radioGroupIsCollect).setVisibility(View.VISIBLE);
            getView(R.id.radioGroupIsCollectLine).setVisibility(View.VISIBLE);
            getView(R.id.btnAdd).setVisibility(View.GONE);
            getView(R.id.btnAdd).setOnClickListener(this::IsNeedDoIt_onAddClick);
        }
        else if(mCprCollectMode == 3)
        {
            //对象可选择
            getRadioGroup(R.id.radioGroupIsCollect).setVisibility(View.GONE);
            getView(R.id.radioGroupIsCollectLine).setVisibility(View.GONE);
            if(mListMode == ListMode.Mode1 || mListMode == ListMode.Mode2)
            {
                getView(R.id.btnAdd).setVisibility(View.VISIBLE);
                setEnableDeleteSelectedObject(true);
                getView(R.id.btnAdd).setOnClickListener(this::IsNeedDoIt_onAddClick);
            }
            else
            {
                getView(R.id.btnAdd).setVisibility(View.GONE);
                setEnableDeleteSelectedObject(false);
                mSelectedNodeList.addAll(mAllNodeList);
            }
        }
        else
        {
            getRadioGroup(R.id.radioGroupIsCollect).setVisibility(View.GONE);
            getView(R.id.radioGroupIsCollectLine).setVisibility(View.GONE);
            getView(R.id.btnAdd).setVisibility(View.GONE);
            mSelectedNodeList.addAll(mAllNodeList);
        }
    }

    /**
     * Stores the skip status, hides the add button and empties the selection in place so the
     * adapter shows nothing, then clears stored selection IDs, save data and both error lists.
     */
    private void IsNeedDoIt_onNeedClear()
    {
        getStateManager().setCprModelKeyStatus(getCustomerID(), getWorkStepId(), R.id.unCanCollect);
        getView(R.id.btnAdd).setVisibility(View.GONE);
        getStateManager().setNeedShowBtnAddAndNoCommit(getWorkStepId(), getView(R.id.btnAdd));
        mListView.collapseAllGroup();
        mSelectedNodeList.clear();
        mInnerAdapter.setOriginalItems(mSelectedNodeList);
        mInnerAdapter.refilter();
        getStateManager().setSelectedNodeIdList(getWorkStepId(), null);
        getStateManager().setNeedSaveData(getWorkStepId(), null);
        getStateManager().setErrorList4AiNoCommit(getWorkStepId(), null);
        getStateManager().setErrorList(getWorkStepId(), null);
    }

    /**
     * Restores state saved earlier for this step: in mode 2 the add button, the radio choice and
     * then the selection when the choice was execute; in mode 3 only the selection, and only for
     * object modes.
     */
    private void IsNeedDoIt_onNeedRestore()
    {
        if(mCprCollectMode == 2)
        {
            // The stored value is compared with "VISIBLE"; any other non-blank value hides the
            // button and disables deletion.
            String needShowBtnAdd = getStateManager().getNeedShowBtnAdd(getWorkStepId());
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(needShowBtnAdd))
            {
                getView(R.id.btnAdd).setVisibility("VISIBLE".equals(needShowBtnAdd) ? View.VISIBLE : View.GONE);
                setEnableDeleteSelectedObject("VISIBLE".equals(needShowBtnAdd));
            }

            int cprModelKeyStatus = getStateManager().getCprModelKeyStatus(getCustomerID(), getWorkStepId());
            // -1 means no choice was stored, so nothing further is restored.
            if(cprModelKeyStatus == -1)
                return;

            //恢复选择状态，且不触发监听
            getRadioGroup(R.id.radioGroupIsCollect).setTag(Boolean.TRUE);
            getRadioGroup(R.id.radioGroupIsCollect).setOnCheckedChangeListener(null);
            getRadioGroup(R.id.radioGroupIsCollect).check(cprModelKeyStatus);
            getRadioGroup(R.id.radioGroupIsCollect).setOnCheckedChangeListener(this::IsNeedDoIt_onCheckedChanged);
            // Only a stored execute choice brings back a selection.
            if(cprModelKeyStatus != R.id.canCollect)
                return;

            if(mListMode == ListMode.Mode0)
            {
                mSelectedNodeList.addAll(mAllNodeList);
                mInnerAdapter.kpiState_RestoreAll();
                mInnerAdapter.refilter();
            }
            else if(mListMode == ListMode.Mode1 || mListMode == ListMode.Mode2)
            {
                IsNeedDoIt_onNodeSelectedAndRestore(IsNeedDoIt_onNeedRestore_convertId2NodeList(getStateManager().getSelectedNodeIdList(getWorkStepId())));
            }
        }
        else if(mCprCollectMode == 3)
        {
            if(mListMode == ListMode.Mode1 || mListMode == ListMode.Mode2)
            {
                IsNeedDoIt_onNodeSelectedAndRestore(IsNeedDoIt_onNeedRestore_convertId2NodeList(getStateManager().getSelectedNodeIdList(getWorkStepId())));
            }
        }
    }

    /**
     * Rebuilds nodes from stored IDs. In the full-list mode each ID is used as a SKU and a fresh
     * object node is built from the first candidate as template; otherwise candidates whose GUID
     * is stored are picked in candidate order. Returns null when there is nothing to restore.
     */
    @Nullable
    private List<NLevelTreeView.NLevelTreeNode> IsNeedDoIt_onNeedRestore_convertId2NodeList(@Nullable List<String> nodeIdList)
    {
        if(nodeIdList == null || nodeIdList.isEmpty() || mAllNodeList.isEmpty())
            return null;

        List<NLevelTreeView.NLevelTreeNode> nodeList = new ArrayList<>();
        if(IsNeedDoIt_onAddClick_selectProductAsCommonMode_isAllComeFromMS06())
        {
            //以第一个对象节点为模板，重新生成各商品的对象节点
            NLevelTreeNodeEx templateNode = (NLevelTreeNodeEx) mAllNodeList.get(0);
            List<KpiItemEntity> kpiList = new ArrayList<>(templateNode.getChilds().size());
            for (NLevelTreeView.NLevelTreeNode node : templateNode.getChilds())
            {
                kpiList.add(((NLevelTreeNodeEx) node).getKpiEntity());
            }
            Map<String, ProductSKUStockEntity> skuAndEntityMap = new ProductSKUStockEntity.Dao()
                    .getSkuAndEntityMapByProductTypeKey(templateNode.getProductTypeKey());
            for (String sku : nodeIdList)
            {
                ProductSKUEntity skuEntity = skuAndEntityMap.get(sku);
                CprObjectsEntity object = IsNeedDoIt_getCloneCprObjectsEntity(templateNode, sku, skuEntity);
                NLevelTreeNodeEx objectNode = new NLevelTreeNodeEx(requireContext(), sku);
                objectNode.setRS27_CPRObjectGroup_CPRGroupEntity(templateNode.getRS27_CPRObjectGroup_CPRGroupEntity());
                objectNode.setObjectTypeKey(templateNode.getObjectTypeKey());
                objectNode.setCprObjectsEntity(object);
                objectNode.setName(skuEntity != null ? skuEntity.getSKUName() : sku);
                objectNode.addChilds(initData_getKpiItemNode(kpiList, templateNode.getRS27_CPRObjectGroup_CPRGroupEntity(), object));
                nodeList.add(objectNode);
            }
        }
        else
        {
            for (NLevelTreeView.NLevelTreeNode node : mAllNodeList)
            {
                if(nodeIdList.contains(node.getNodeGuid()))
                    nodeList.add(node);
            }
        }
        return nodeList;
    }

    /**
     * Replaces the selection in place, drops the quick-search map, resets the adapter's items,
     * then either expands every group or only re-filters, per the step config.
     */
    private void IsNeedDoIt_onNodeSelected(@Nullable List<NLevelTreeView.NLevelTreeNode> selectedNodeList)
    {
        mListView.collapseAllGroup();
        mSelectedNodeList.clear();
        if(selectedNodeList != null)
            mSelectedNodeList.addAll(selectedNodeList);
        mNodeGuidAndNodeMap = null;
        mInnerAdapter.setOriginalItems(mSelectedNodeList);
        if(getMS139_WorkStepEntity().getConfig().isDefaultExpandAllGroup())
            mListView.expandAllGroup();
        else
            mInnerAdapter.refilter();
    }

    /**
     * Same reset as IsNeedDoIt_onNodeSelected, but it also restores saved item state through the
     * adapter and always re-filters without expanding.
     */
    private void IsNeedDoIt_onNodeSelectedAndRestore(List<NLevelTreeView.NLevelTreeNode> selectedNodeList)
    {
        mListView.collapseAllGroup();
        mSelectedNodeList.clear();
        if(selectedNodeList != null)
            mSelectedNodeList.addAll(selectedNodeList);
        mNodeGuidAndNodeMap = null;
        mInnerAdapter.setOriginalItems(mSelectedNodeList);
        mInnerAdapter.kpiState_RestoreAll();
        mInnerAdapter.refilter();
    }

    /**
     * Mode-2 checks only: an error when no execute choice is stored, and another when execute was
     * chosen but nothing is selected.
     */
    private void IsNeedDoIt_onSave_CheckIsOk(List<String> errorList)
    {
        if(mCprCollectMode != 2)
            return;

        int cprModelKeyStatus = getStateManager().getCprModelKeyStatus(getCustomerID(), getWorkStepId());
        if(cprModelKeyStatus == -1)
        {
            errorList.add("请去确认是否有执行?");
            return;
        }
        if(cprModelKeyStatus == R.id.canCollect && mSelectedNodeList.isEmpty())
        {
            errorList.add("请选择要执行的采集项");
        }
    }
    //</editor-fold>

}
