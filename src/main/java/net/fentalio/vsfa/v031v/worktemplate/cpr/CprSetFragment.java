/*
 * Builds a tree of CPR objects and their KPI items for one work step, shows it in an
 * NLevelTreeView through CprSetFragmentListAdapter, and turns the entered values into database
 * entities when the step is saved. The work template and work step are parsed lazily from JSON in
 * the fragment arguments. The step key selects the RS27 groups that initData reads, and it also
 * keys the error list and the save data stored in the CprSetManager. The leaf nodes of rootList
 * hold the KpiItemEntity objects that the adapter edits. onSave first flushes the adapter and
 * validates the leaves, and only when no item is in error does it walk rootList again to fill the
 * four entity lists handed to the state manager.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.MS139_WorkStepEntity;
import net.fentalio.vsfa.v031v.worktemplate.WorkBaseFragment;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.CprKpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.CprObjectsEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.MS141_WorkCPRCollectEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.MS143_WorkCPRCollectScoreEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.MS76_CPRCollectLastEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.TS52_WorkCPRCollectPhotoEntity;

public class CprSetFragment extends WorkBaseFragment<CprSetManager> {
    /**
     * Created in onCreateView_InitListView and null until the view exists, which is why onSave,
     * onActivityResult and onSaveInstanceState all check it before use.
     */
    private CprSetFragmentListAdapter mInnerAdapter;
    /**
     * Top level of the tree, filled by initData and passed to the adapter, so the same node
     * objects carry the user's edits back to onSave.
     */
    private final List<NLevelTreeView.NLevelTreeNode> rootList = new ArrayList<NLevelTreeView.NLevelTreeNode>();
    /**
     * Folder prefix that is removed from photo paths, so the stored image URLs are relative to
     * this folder.
     */
    private final String mSdCardImagePath = VSfaConfig.getImageSDFolderPath();

    private MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;
    private MS139_WorkStepEntity mMS139_WorkStepEntity;

    /**
     * Parses the template JSON from the arguments on the first call and caches it, so later calls
     * return the same instance.
     */
    public MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        if (mMS137_WorkTemplateEntity == null) {
            mMS137_WorkTemplateEntity = JsonUtils.fromJson(getArguments().getString("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
        }
        return mMS137_WorkTemplateEntity;
    }

    private MS139_WorkStepEntity getMS139_WorkStepEntity() {
        if (mMS139_WorkStepEntity == null) {
            mMS139_WorkStepEntity = JsonUtils.fromJson(getArguments().getString("MS139_WorkStepEntity JSON Entity"), MS139_WorkStepEntity.class);
        }
        return mMS139_WorkStepEntity;
    }

    /**
     * The step key is used for the RS27 group lookup, the error list and the save data, so all
     * three refer to the same step.
     */
    public String getWorkStepUniqueID() {
        return getMS139_WorkStepEntity().getWorkStepKey();
    }

    /**
     * Builds rootList from the RS27 groups of this step. For each group the KPI list is loaded
     * once, the group's objects are folded by Object1ID into first-level nodes, Object2 entries
     * become their children, and each Object2 child gets its own KPI leaves.
     */
    private void initData() {
        List<RS27_CPRObjectGroup_CPRGroupEntity> lstObjectGroup = new RS27_CPRObjectGroup_CPRGroupEntity.DAO(getActivity()).getByCprSetId(getWorkStepUniqueID());
        // With no groups the tree stays empty, so onCreateView will call initData again the next
        // time the view is created.
        if (lstObjectGroup == null || lstObjectGroup.size() == 0) {
            return;
        }
        CprKpiItemEntity.DAO kpiItemDao = new CprKpiItemEntity.DAO(getActivity());
        CprObjectsEntity.DAO cprObjectsDao = new CprObjectsEntity.DAO(getActivity());
        for (RS27_CPRObjectGroup_CPRGroupEntity objectGroup : lstObjectGroup) {
            List<KpiItemEntity> lstKpiItems = kpiItemDao.getEntityList(getMS137_WorkTemplateEntity().getTID(), objectGroup.getCPRGroupID());
            // The cache is per group, so the same Object1ID appearing in two groups produces two
            // separate first-level nodes.
            Map<String,NLevelTreeNodeEx> lst1Cache = new HashMap<String, NLevelTreeNodeEx>();
            for (CprObjectsEntity cprObjectsEntity : cprObjectsDao.getCprObjectEntityList(objectGroup.getCPRObjectGroupID())) {
                // Type 00 puts the KPI leaves straight into the top level and stops reading the
                // remaining objects of this group.
                if("00".equals(cprObjectsEntity.getObject1TypeKey())){ //类型00：KPI项直接全部放到第一层
                    rootList.addAll(initData_getKpiItemNode(lstKpiItems,objectGroup,cprObjectsEntity));
                    break;
                }
                // Rows that share an Object1ID reuse one node. For example, rows (A,x), (A,y) and
                // (B,none) give A with children x and y, and give B with no children so far.
                NLevelTreeNodeEx node1 = lst1Cache.get(cprObjectsEntity.getObject1ID());
                if(node1 == null) {
                    node1 = new NLevelTreeNodeEx(cprObjectsEntity.getObject1ID());
                    node1.setRS27_CPRObjectGroup_CPRGroupEntity(objectGroup);
                    node1.setObjectTypeKey(cprObjectsEntity.getObject1TypeKey());
                    node1.setCprObjectsEntity(cprObjectsEntity);
                    node1.setName(cprObjectsEntity.getObject1Name());
                    rootList.add(node1);
                    lst1Cache.put(cprObjectsEntity.getObject1ID(),node1);
                }
                // A row without an Object2ID only creates or reuses the first-level node.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(cprObjectsEntity.getObject2ID())){
                    //只有第一个对象的，则忽略第二个对象相关内容
                }else {
                    node1.addChild(new NLevelTreeNodeEx(cprObjectsEntity.getObject2ID())
                            .setRS27_CPRObjectGroup_CPRGroupEntity(objectGroup)
                            .setObjectTypeKey(cprObjectsEntity.getObject2TypeKey())
                            .setCprObjectsEntity(cprObjectsEntity)
                            .setName(cprObjectsEntity.getObject2Name())
                            .addChilds(initData_getKpiItemNode(lstKpiItems, objectGroup, cprObjectsEntity)));
                }
            }
            // First-level nodes that got no Object2 children receive the KPI leaves directly,
            // using the objects entity stored when the node was created. In the example above, B
            // gets the KPI leaves while A keeps x and y.
            for (NLevelTreeNodeEx node1 : lst1Cache.values()) {
                if(node1.getChilds().size() >0){
                    continue;
                }
                node1.addChilds(initData_getKpiItemNode(lstKpiItems,objectGroup,node1.getCprObjectsEntity()));
            }
        }
    }

    /**
     * Makes one leaf per KPI item with a null object type. Each leaf gets kpiItem.clone() rather
     * than the loaded item, because the same lstKpiItems list is reused for every object in the
     * group.
     */
    private List<NLevelTreeView.NLevelTreeNode> initData_getKpiItemNode(List<KpiItemEntity> lstKpiItems, RS27_CPRObjectGroup_CPRGroupEntity objectGroup, CprObjectsEntity cprObjectsEntity) {
        List<NLevelTreeView.NLevelTreeNode> lstKpiItemNodes = new ArrayList<NLevelTreeView.NLevelTreeNode>(lstKpiItems.size());
        for (KpiItemEntity kpiItem : lstKpiItems) {
            lstKpiItemNodes.add(new NLevelTreeNodeEx(kpiItem.getItemID())
                    .setRS27_CPRObjectGroup_CPRGroupEntity(objectGroup)
                    .setObjectTypeKey(null)
                    .setCprObjectsEntity(cprObjectsEntity)
                    .setKpiEntity(kpiItem.clone())
                    .setName(kpiItem.getItemName()));
        }
        return  lstKpiItemNodes;
    }

    /**
     * Forwarded so the adapter can handle results for its rows; the result is dropped if the view
     * was never built.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mInnerAdapter!=null){
            mInnerAdapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The tree survives view recreation, so it is built only while it is still empty;
        // rebuilding it would drop the edits held in the existing nodes.
        if (rootList.isEmpty()) {
            initData();
        }
        View rootView = inflater.inflate(R.layout.work_cpr_set, container, false);
        onCreateView_InitListView(rootView);
        // The receiver is registered against this fragment and removed in onDestroy. Each
        // broadcast refreshes the adapter so the rows redraw.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(CprSetFragment.this.mInnerAdapter != null) {
                    CprSetFragment.this.mInnerAdapter.refresh();
                }
            }
        });
        return rootView;
    }

    private void onCreateView_InitListView(View rootView) {
        // The layout must contain an NLevelTreeView with the id android.R.id.list.
        NLevelTreeView list = (NLevelTreeView) rootView.findViewById(android.R.id.list);
        list.setAdapter(mInnerAdapter = new CprSetFragmentListAdapter(this, rootList));
        list.setOnTreeNodeCollapseListener(new NLevelTreeView.OnTreeNodeCollapseListener() {
            @Override
            public void onTreeNodeAfterCollapse(NLevelTreeView view, List<NLevelTreeView.NLevelTreeNode> nodes, NLevelTreeView.NLevelTreeNode currentNode) {
                hideSoftKeyboard();
            }

            @Override
            public void onTreeNodeBeforeCollapse(NLevelTreeView view, List<NLevelTreeView.NLevelTreeNode> nodes, NLevelTreeView.NLevelTreeNode currentNode) {

            }
        });
        list.setOnTreeNodeExpandListener(new NLevelTreeView.OnTreeNodeExpandListener() {

            @Override
            public void onTreeNodeBeforeExpand(NLevelTreeView view, List<NLevelTreeView.NLevelTreeNode> nodes, final NLevelTreeView.NLevelTreeNode currentNode) {
                // Before a node at level L opens, every listed node at level L or deeper is
                // collapsed, so only one branch stays open at each depth. For example, expanding a
                // level-1 node first closes any open level-1 and level-2 nodes.
                for (int i=nodes.size()-1;i>=0;i--) {
                    NLevelTreeView.NLevelTreeNode node = nodes.get(i);
                    if(currentNode.getLevel() <= node.getLevel()) {
                        view.collapseGroup(node);
                    }
                }
            }

            @Override
            public void onTreeNodeAfterExpand(final NLevelTreeView view, List<NLevelTreeView.NLevelTreeNode> nodes, final NLevelTreeView.NLevelTreeNode currentNode) {
                hideSoftKeyboard();
                //展开后将当前节点滚动到顶部
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The scroll runs from a post so the adapter's item list already holds the
                        // expanded rows when indexOf looks up the node.
                        // smoothScrollToPositionFromTop needs API 11, so older devices only scroll
                        // the node into view instead of to the top.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            view.smoothScrollToPositionFromTop(((CprSetFragmentListAdapter) view.getAdapter()).getItems().indexOf(currentNode), 0);
                        }else{
                            view.smoothScrollToPosition(((CprSetFragmentListAdapter) view.getAdapter()).getItems().indexOf(currentNode));
                        }

                    }
                }, 0);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Matches the registration made in onCreateView.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onPageUnSelected() {
        onSave();
    }

    @Override
    public void onSave() {
        // There is nothing to save before the view and the adapter exist.
        if (mInnerAdapter == null) return;
        // The adapter must push its pending edits into the KPI entities first; otherwise
        // validation and entity building would read stale values.
        mInnerAdapter.onSave();
        List<String> errorItemNameList = onSave_CheckIsOk(mInnerAdapter.getOriginaItems());
        // An empty list is set as well, which clears any errors left over from an earlier save.
        getStateManager().setErrorList(getWorkStepUniqueID(), errorItemNameList);
        // Entities are rebuilt only when every item passes; when there are errors, the save data
        // from the last successful save is not replaced here.
        if (errorItemNameList.size() == 0) {
            onSave_CreateDBEntitys();
        }
        // The position comes from the fragment arguments and tells the activity which page notice
        // to update.
        final int fragmentCurrentPosition = getArguments().getInt("每一个fragmnt当前位置");
        ((WorkStepManagerActivity) getActivity()).changeNotice(fragmentCurrentPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mInnerAdapter != null) {
            mInnerAdapter.onSaveInstanceState(outState);
        }
    }

    /**
     * Returns the names of the nodes in nodeList that contain an error. A parent is listed once if
     * any descendant fails, and a leaf is listed if its KPI is required and empty. For example,
     * root A with child x holding a required empty KPI gives [A], not [x]. A leaf without a KPI
     * entity never counts as an error.
     */
    private List<String> onSave_CheckIsOk(List<NLevelTreeView.NLevelTreeNode> nodeList) {
        List<String> rtnResult = new ArrayList<String>();
        for (NLevelTreeView.NLevelTreeNode node : nodeList) {
            if (node.getChilds().size() > 0) {
                if (onSave_CheckIsOk(node.getChilds()).size() > 0) {
                    rtnResult.add(String.valueOf(node.getName()));
                    continue;
                }
            } else if (((NLevelTreeNodeEx) node).getKpiEntity() != null && ((NLevelTreeNodeEx) node).getKpiEntity().isRequiredAndNoValue()) {
                rtnResult.add(String.valueOf(node.getName()));
            }
        }
        return rtnResult;
    }

    private String LastVisitRecordID;

    /**
     * Fresh lists are made on every save, so the fields act as accumulators for the recursive walk
     * and are then handed over in a new CprNeedSaveData.
     */
    private void onSave_CreateDBEntitys() {
        lstDatas = new ArrayList<MS141_WorkCPRCollectEntity>();
        lstPhotos = new ArrayList<TS52_WorkCPRCollectPhotoEntity>();
        lstScoreDatas = new ArrayList<MS143_WorkCPRCollectScoreEntity>();
        lstReviewDatas = new ArrayList<MS76_CPRCollectLastEntity>();
        onSave_CreateDBEntitys_Doit(rootList);
        CprNeedSaveData cprNeedSaveData = new CprNeedSaveData();
        cprNeedSaveData.lstDatas = lstDatas;
        cprNeedSaveData.lstReviewDatas = lstReviewDatas;
        cprNeedSaveData.lstPhotos = lstPhotos;
        cprNeedSaveData.lstScoreDatas = lstScoreDatas;
        cprNeedSaveData.LastVisitRecordID = LastVisitRecordID;
        getStateManager().setNeedSaveData(getWorkStepUniqueID(), cprNeedSaveData);
    }

    /**
     * Walks the tree depth first, so only leaves become rows, in tree order.
     */
    private void onSave_CreateDBEntitys_Doit(List<NLevelTreeView.NLevelTreeNode> inputList) {
        for (NLevelTreeView.NLevelTreeNode node : inputList) {
            if (node.getChilds().size() > 0) {
                onSave_CreateDBEntitys_Doit(node.getChilds());
            } else {
                NLevelTreeNodeEx nodeEx = (NLevelTreeNodeEx) node;
                KpiItemEntity kpiItem = nodeEx.getKpiEntity();
                CprObjectsEntity cprObject =  nodeEx.getCprObjectsEntity();
                // The condition reads as kpiItem == null || (no values && no photos), so a leaf
                // with only a photo or only a value still produces a row.
                if (kpiItem == null || kpiItem.getHadInputOrChoiceValues().size() <= 0 &&
                        kpiItem.getHadTakedPhotos().size() <= 0) {
                    continue;//如果没选择照片、值则不需要处理
                }

                MS141_WorkCPRCollectEntity mS141_WorkCPRCollectEntity = onSave_GetMS141_WorkCPRCollectEntity(nodeEx, cprObject, kpiItem);
                lstDatas.add(mS141_WorkCPRCollectEntity);
                //根据具体的业务需求创建相关实体
                if (kpiItem.isReview()) {
                    // The review record copies the MS141 row just built, so it shares that row's
                    // record ID and item value.
                    lstReviewDatas.add(onSave_GetMS76_CPRCollectLastEntity(mS141_WorkCPRCollectEntity));
                }
                // Every saved row gets exactly one score entity and zero or more photo entities,
                // all linked through the TID of the MS141 row.
                lstScoreDatas.add(onSave_GetMS143_WorkCPRCollectScoreEntity(kpiItem.getItemSelfScore(), mS141_WorkCPRCollectEntity.getTID()));
                lstPhotos.addAll(onSave_GetTS52_WorkCPRCollectPhotoEntity(kpiItem, mS141_WorkCPRCollectEntity.getTID()));
            }
        }
    }

    /**
     * The lists below are filled by onSave_CreateDBEntitys_Doit and hold only the rows from the
     * most recent successful save.
     */
    private List<MS141_WorkCPRCollectEntity> lstDatas;

    /**
     * Builds the collected-value row. The TID is a new random UUID on each call, so saving the
     * same item again produces a new ID.
     */
    public MS141_WorkCPRCollectEntity onSave_GetMS141_WorkCPRCollectEntity(NLevelTreeNodeEx node, CprObjectsEntity cprObject, KpiItemEntity kpiItem) {
        MS141_WorkCPRCollectEntity mS141_WorkCPRCollectEntity = new MS141_WorkCPRCollectEntity();
        mS141_WorkCPRCollectEntity.setIsDelete("0");
        mS141_WorkCPRCollectEntity.setTID(RandomUtils.getRrandomUUID());
        mS141_WorkCPRCollectEntity.setWorkRecordID(getVisitRecordID());
        mS141_WorkCPRCollectEntity.setRS27ID(node.getRS27_CPRObjectGroup_CPRGroupEntity().getTID());
        mS141_WorkCPRCollectEntity.setRS26ID(cprObject.getRS26_TID());
        mS141_WorkCPRCollectEntity.setRS24ID(kpiItem.getRS24_TID());
        mS141_WorkCPRCollectEntity.setCPRItemName(kpiItem.getItemName());
        // Values are joined with commas, so ["2","5"] becomes "2,5". A list holding only a null
        // joins to the text "null", which is then stored as a real null instead.
        mS141_WorkCPRCollectEntity.setItemValue(android.text.TextUtils.join(",", kpiItem.getHadInputOrChoiceValues()));
        if ("null".equalsIgnoreCase(mS141_WorkCPRCollectEntity.getItemValue())) {
            mS141_WorkCPRCollectEntity.setItemValue(null);
        }
        mS141_WorkCPRCollectEntity.setObject1ID(cprObject.getObject1ID());
        mS141_WorkCPRCollectEntity.setObject1Name(cprObject.getObject1Name());
        mS141_WorkCPRCollectEntity.setObject1Type(cprObject.getObject1TypeKey());
        mS141_WorkCPRCollectEntity.setObject2ID(cprObject.getObject2ID());
        mS141_WorkCPRCollectEntity.setObject2Name(cprObject.getObject2Name());
        mS141_WorkCPRCollectEntity.setObject2Type(cprObject.getObject2TypeKey());
        return mS141_WorkCPRCollectEntity;
    }

    /**
     * The self score is passed through NumberUtils.getPrice before it is stored. The score row
     * gets a fresh TID and points at its MS141 parent.
     */
    private MS143_WorkCPRCollectScoreEntity onSave_GetMS143_WorkCPRCollectScoreEntity(double itemSelfScore, String MS141TID) {
        MS143_WorkCPRCollectScoreEntity mS143_WorkCPRCollectScoreEntity = new MS143_WorkCPRCollectScoreEntity();
        mS143_WorkCPRCollectScoreEntity.setTID(RandomUtils.getRrandomUUID());
        mS143_WorkCPRCollectScoreEntity.setWorkCPRCollectID(MS141TID);
        mS143_WorkCPRCollectScoreEntity.setSelfScore(NumberUtils.getPrice(itemSelfScore));
        mS143_WorkCPRCollectScoreEntity.setIsDelete("0");
        return mS143_WorkCPRCollectScoreEntity;
    }

    private List<MS76_CPRCollectLastEntity> lstReviewDatas;

    /**
     * Copies the identifying fields and the value from the MS141 row, then adds the customer, the
     * current time, and the logged-in person and account.
     */
    public MS76_CPRCollectLastEntity onSave_GetMS76_CPRCollectLastEntity(MS141_WorkCPRCollectEntity mS141_WorkCPRCollectEntity) {
        MS76_CPRCollectLastEntity mS76_CPRCollectLastEntity = new MS76_CPRCollectLastEntity();
        mS76_CPRCollectLastEntity.setIsDelete("0");
        mS76_CPRCollectLastEntity.setTID(RandomUtils.getRrandomUUID());
        mS76_CPRCollectLastEntity.setCustomerID(getCustomerID());
        mS76_CPRCollectLastEntity.setVisitRecordID(mS141_WorkCPRCollectEntity.getWorkRecordID());
        mS76_CPRCollectLastEntity.setCollectDate(VSfaInnerClock.getCurrentDateTime4DB());
        mS76_CPRCollectLastEntity.setCollectPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        mS76_CPRCollectLastEntity.setCollectAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        mS76_CPRCollectLastEntity.setRS27ID(mS141_WorkCPRCollectEntity.getRS27ID());
        mS76_CPRCollectLastEntity.setRS26ID(mS141_WorkCPRCollectEntity.getRS26ID());
        mS76_CPRCollectLastEntity.setRS24ID(mS141_WorkCPRCollectEntity.getRS24ID());
        mS76_CPRCollectLastEntity.setCPRItemName(mS141_WorkCPRCollectEntity.getCPRItemName());
        mS76_CPRCollectLastEntity.setItemValue(mS141_WorkCPRCollectEntity.getItemValue());
        mS76_CPRCollectLastEntity.setObject1ID(mS141_WorkCPRCollectEntity.getObject1ID());
        mS76_CPRCollectLastEntity.setObject1Name(mS141_WorkCPRCollectEntity.getObject1Name());
        mS76_CPRCollectLastEntity.setObject1Type(mS141_WorkCPRCollectEntity.getObject1Type());
        mS76_CPRCollectLastEntity.setObject2ID(mS141_WorkCPRCollectEntity.getObject2ID());
        mS76_CPRCollectLastEntity.setObject2Name(mS141_WorkCPRCollectEntity.getObject2Name());
        mS76_CPRCollectLastEntity.setObject2Type(mS141_WorkCPRCollectEntity.getObject2Type());
        return mS76_CPRCollectLastEntity;
    }

    /**
     * Makes one photo row per photo that has a path. Photos with an empty path are skipped without
     * using up a sequence number, so the sequence stays 1..n; for example, paths [a, empty, b]
     * give a=1 and b=2.
     */
    private List<TS52_WorkCPRCollectPhotoEntity> onSave_GetTS52_WorkCPRCollectPhotoEntity(KpiItemEntity kpiItem, String tIDMS141_WorkCPRCollect) {
        List<TS52_WorkCPRCollectPhotoEntity> resultList = new ArrayList<TS52_WorkCPRCollectPhotoEntity>(kpiItem.getHadTakedPhotos().size());
        if (kpiItem.getHadTakedPhotos().size() == 0) {
            return resultList;
        }

        int i = 1;
        for (PhotoPanelEntity photo : kpiItem.getHadTakedPhotos()) {
            if (TextUtils.isEmpty(photo.getOriginalPath())) {
                continue;
            }
            TS52_WorkCPRCollectPhotoEntity mS52_WorkCPRCollectPhotosEntity = new TS52_WorkCPRCollectPhotoEntity();
            mS52_WorkCPRCollectPhotosEntity.setTID(RandomUtils.getRrandomUUID());
            mS52_WorkCPRCollectPhotosEntity.setWorkCPRCollectID(tIDMS141_WorkCPRCollect);
            mS52_WorkCPRCollectPhotosEntity.setPhotoDateTime(photo.getPhotoDate());
            // Stores the path relative to the image folder by removing that folder's text from it.
            mS52_WorkCPRCollectPhotosEntity.setCPRItemImageUrl(photo.getOriginalPath().replace(mSdCardImagePath, ""));
            mS52_WorkCPRCollectPhotosEntity.setPhotoTypeKey(kpiItem.getPhotoTypeKey());
            mS52_WorkCPRCollectPhotosEntity.setSequence(NumberUtils.getInt(i++));
            mS52_WorkCPRCollectPhotosEntity.setIsDelete("0");
            resultList.add(mS52_WorkCPRCollectPhotosEntity);
        }
        return resultList;
    }

    private List<TS52_WorkCPRCollectPhotoEntity> lstPhotos;
    private List<MS143_WorkCPRCollectScoreEntity> lstScoreDatas;
}
