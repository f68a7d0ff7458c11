/*
 * Shows a tree of KPI collection items supplied by a subclass, lets the user switch collection on
 * or off, and turns the entered values and photos into MS141 and TS52 entities on save. initData
 * fills rootList before the view is built, and the adapter created over that list holds the user's
 * edits. onSave, which also runs when the page is unselected, first flushes the adapter, then
 * checks required items and stores the error list in the manager. Only when that list is empty
 * does it build the entity lists and store them under the same work step unique ID. A broadcast
 * receiver registered when the view is created refreshes the adapter, and onDestroy unregisters
 * it.
 */
package net.fentalio.vsfa.v119v.competing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.NLevelTreeNodeEx;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprObjectsEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS141_WorkCPRCollectEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.TS52_WorkCPRCollectPhotoEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;

public abstract class CprListSimpleFragment extends WorkBaseFragment {

    /**
     * Root nodes of the tree. The list is final, so initData refills this same object and the same
     * object is handed to the adapter.
     */
    protected final List<NLevelTreeView.NLevelTreeNode> rootList = new ArrayList<>();
    protected NLevelTreeView mListView;
    protected CprListSimpleAdapter mInnerAdapter;

    protected CprListSimpleManager mManager;
    /**
     * Creates the manager lazily through the subclass factory, so every later caller, including
     * the adapter, gets the same instance.
     */
    public CprListSimpleManager getManager() {
        if(mManager == null){
            mManager = newStateManagerInstance();
        }
        return mManager;
    }

    /**
     * Must return a new manager. getManager calls it once and caches the result in mManager.
     */
    @NonNull
    protected abstract CprListSimpleManager newStateManagerInstance();
    /**
     * Must return the root nodes, where each node is an NLevelTreeNodeEx. A node with no KPI
     * entity is treated as a group whose children are walked recursively.
     */
    @NonNull
    protected abstract List<NLevelTreeView.NLevelTreeNode> getListViewItemList();

    /**
     * Replaces the contents of rootList with the subclass's root nodes.
     */
    protected  void initData(){
        // Clearing first keeps a second call from adding the roots twice.
        rootList.clear();
        rootList.addAll(getListViewItemList());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded only once the list view has built the adapter, which may hand the result to an
        // item that started a camera or picker.
        if(mInnerAdapter != null){
            mInnerAdapter.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before onCreateView_InitListView so the adapter receives a filled rootList.
        initData();

        View view = inflater.inflate(R.layout.work_cpr_simple, container, false);
        onCreateView_IsCollect(view);


        onCreateView_InitListView(view);
        // Refreshes the rows when the image sync broadcast arrives, so newly downloaded customer
        // images show up. onDestroy unregisters this receiver.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mInnerAdapter != null){
                    mInnerAdapter.refresh();
                }
            }
        });
        return view;
    }

    protected void onCreateView_InitListView(View view) {
        mListView = (NLevelTreeView) view.findViewById(android.R.id.list);
        // The adapter is built with this fragment, the list view, the shared rootList, the step's
        // unique ID and the lazily created manager.
        mListView.setAdapter(mInnerAdapter = new CprListSimpleAdapter(this,mListView, rootList, getWorkStepUniqueID(),getManager()));
        mListView.setOnTreeNodeCollapseListener(new NLevelTreeView.OnTreeNodeCollapseListener() {
            @Override
            public void onTreeNodeBeforeCollapse(NLevelTreeView treeView, List<NLevelTreeView.NLevelTreeNode> roots, NLevelTreeView.NLevelTreeNode to) {
            }

            @Override
            public void onTreeNodeAfterCollapse(NLevelTreeView treeView, List<NLevelTreeView.NLevelTreeNode> roots, NLevelTreeView.NLevelTreeNode to) {
                CprListSimpleFragment.this.hideSoftKeyboard();
            }
        });
        mListView.setOnTreeNodeExpandListener(new NLevelTreeView.OnTreeNodeExpandListener() {
            @Override
            public void onTreeNodeBeforeExpand(NLevelTreeView treeView, List<NLevelTreeView.NLevelTreeNode> roots, NLevelTreeView.NLevelTreeNode to) {
                //展开某级节点前，收起同级及更深层级的已展开的组
                for(int i = roots.size() - 1;i >= 0; --i){
                    // Every expanded entry whose level is equal to or deeper than the target's is
                    // collapsed. For example, expanding a level-1 node while nodes at levels 0, 1
                    // and 2 are open collapses the level-1 and level-2 nodes and keeps the level-0
                    // one.
                    NLevelTreeView.NLevelTreeNode currentExpandedItem = roots.get(i);
                    if(to.getLevel() <= currentExpandedItem.getLevel())
                        treeView.collapseGroup(currentExpandedItem);
                }
            }

            @Override
            public void onTreeNodeAfterExpand(final NLevelTreeView treeView, final List<NLevelTreeView.NLevelTreeNode> roots, final NLevelTreeView.NLevelTreeNode node) {
                CprListSimpleFragment.this.hideSoftKeyboard();
                // The scroll is posted with a delay of 0 rather than run inline, so it runs on a
                // later pass of the main thread queue after the expand has been handled. That lets
                // indexOf find the node in the updated item list.
                treeView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //平滑滚动，使展开的节点位于列表顶部
                        treeView.smoothScrollToPositionFromTop(((NLevelTreeView.NLevelTreeNodeAdapter)treeView.getAdapter()).getItems().indexOf(node),  0);
                    }
                },0);
            }
        });
    }

    protected RadioGroup mRadioGroupIsCollect;
    /**
     * Looks up the radio group in the inflated layout and stores the chosen state in the manager's
     * IsCollect flag. Choosing not to collect hides the whole list, and choosing to collect shows
     * it again. Any other checked ID changes nothing.
     */
    protected void onCreateView_IsCollect(View view){
        mRadioGroupIsCollect = (RadioGroup)view.findViewById(R.id.radioGroupIsCollect);
        mRadioGroupIsCollect.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(R.id.canCollect == checkedId){
                    getManager().setIsCollect(true);
                    if(mListView != null) mListView.setVisibility(View.VISIBLE);
                }else if(R.id.unCanCollect == checkedId){
                    getManager().setIsCollect(false);
                    if(mListView != null) mListView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateViewEx so the receiver no longer refreshes an
        // adapter after the fragment is destroyed.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onPageUnSelected() {
        // Leaving the page saves it, so the errors and entities in the manager follow the latest
        // edits.
        onSave();
    }

    @Override
    public void onSave() {
        // Nothing is saved before the view, and with it the adapter, has been created.
        if(mInnerAdapter == null){
            return;
        }
        // The adapter writes its pending input into the items first, so the check below sees the
        // current values.
        mInnerAdapter.onSave();
        List<String> errorList = onSave_CheckIsOk(mInnerAdapter.getOriginaItems());
        // The list is stored even when it is empty, which replaces any errors left by an earlier
        // save.
        getManager().setErrorList(getWorkStepUniqueID(), errorList);
        // Entities are built only for a fully valid step, so the manager keeps the previous data
        // lists while errors remain.
        if(errorList.size() == 0){
            onSave_CreateDBEntitys();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mInnerAdapter != null){
            mInnerAdapter.onSaveInstanceState(outState);
        }
    }

    /**
     * Returns the names of the nodes that fail, checked one level at a time. A leaf fails when its
     * KPI is required and has no value. A group fails when any of its descendants fails, and only
     * the group's own name is added. For example, group "A" with one empty required child gives
     * ["A"], not the child's name.
     */
    protected List<String> onSave_CheckIsOk(List<NLevelTreeView.NLevelTreeNode> rootList) {
        List<String> errorList = new ArrayList<String>();
        for(NLevelTreeView.NLevelTreeNode node : rootList){
            KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) node).getKpiEntity();
            if(null == kpiEntity)
            {
                List<String> childErrorList = onSave_CheckIsOk(node.getChilds());
                if(childErrorList.size() > 0){
                    errorList.add(String.valueOf(node.getName()));
                }
            }else if(kpiEntity.isRequiredAndNoValue()){
                errorList.add(String.valueOf(node.getName()));
            }
        }
        return errorList;
    }

    /**
     * Rebuilt from scratch on each successful save and then stored in the manager.
     */
    protected List<MS141_WorkCPRCollectEntity> lstDatas;
    protected List<TS52_WorkCPRCollectPhotoEntity> lstPhotos;
    /**
     * Walks rootList rather than the adapter's items, and stores both lists under the step's
     * unique ID.
     */
    protected void onSave_CreateDBEntitys(){
        lstDatas = new ArrayList<MS141_WorkCPRCollectEntity>();
        lstPhotos = new ArrayList<TS52_WorkCPRCollectPhotoEntity>();
        onSave_CreateDBEntitys_Doit(rootList);
        getManager().setDataList(getWorkStepUniqueID(),lstDatas);
        getManager().setPhotoDataList(getWorkStepUniqueID(), lstPhotos);
    }
    /**
     * Recurses into groups. For a leaf, one MS141 record is made when it has at least one value or
     * one photo, and its photos are linked through that record's TID.
     */
    protected void onSave_CreateDBEntitys_Doit(List<NLevelTreeView.NLevelTreeNode> nodeList){
        for(NLevelTreeView.NLevelTreeNode node : nodeList) {
            NLevelTreeNodeEx treeNode = (NLevelTreeNodeEx) node;
            final KpiItemEntity kpiEntity = treeNode.getKpiEntity();
            if (kpiEntity == null) {
                onSave_CreateDBEntitys_Doit(node.getChilds());
                continue;
            }
            CprObjectsEntity objectEntity = treeNode.getCprObjectsEntity();
            // An item with neither input nor photos produces no record at all.
            if(kpiEntity.getHadInputOrChoiceValues().size() <= 0 && kpiEntity.getHadTakedPhotos().size() <= 0){
                continue;
            }

            MS141_WorkCPRCollectEntity entity = onSave_GetMS141_WorkCPRCollectEntity(treeNode, objectEntity, kpiEntity);
            lstDatas.add(entity);
            lstPhotos.addAll(onSave_GetTS52_WorkCPRCollectPhotoEntity(kpiEntity, entity.getTID()));
        }
    }
    /**
     * Fills one collection record from the tree node's group entity, the CPR object and the KPI
     * item, stamped with the current visit record and work step.
     */
    public MS141_WorkCPRCollectEntity onSave_GetMS141_WorkCPRCollectEntity(NLevelTreeNodeEx treeNode,CprObjectsEntity objectEntity,KpiItemEntity kpiEntity ){
        MS141_WorkCPRCollectEntity entity= new MS141_WorkCPRCollectEntity();
        entity.setIsDelete("0");
        // A fresh random UUID on every save, so the same item gets a new TID each time the step is
        // saved.
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setWorkRecordID(getVisitRecordID());
        entity.setWorkDate(requireContext());
        entity.setWorkStepID(getMS139_WorkStepEntity().getTID());
        entity.setRS27ID(treeNode.getRS27_CPRObjectGroup_CPRGroupEntity().getTID());
        entity.setRS26ID(objectEntity.getRS26_TID());
        entity.setRS24ID(kpiEntity.getRS24_TID());
        entity.setCPRItemID(kpiEntity.getItemID());
        entity.setCPRItemName(kpiEntity.getItemName());
        // Multiple values are joined with commas, so ["a","b"] becomes "a,b". An item that reached
        // this point with photos only gets an empty string.
        entity.setItemValue(TextUtils.join(",",kpiEntity.getHadInputOrChoiceValues()));
        // Android's join appends a null entry as the text "null". A single null value is therefore
        // stored as a real null instead of that text.
        if("null".equalsIgnoreCase(entity.getItemValue())) entity.setItemValue(null);
        entity.setObject1ID(objectEntity.getObject1ID());
        entity.setObject1Name(objectEntity.getObject1Name());
        entity.setObject1Type(objectEntity.getObject1TypeKey());
        entity.setObject2ID(objectEntity.getObject2ID());
        entity.setObject2Name(objectEntity.getObject2Name());
        entity.setObject2Type(objectEntity.getObject2TypeKey());
        return entity;
    }
    /**
     * Builds one TS52 row per photo that has an original path, each linked to the given collection
     * record ID.
     */
    protected List<TS52_WorkCPRCollectPhotoEntity> onSave_GetTS52_WorkCPRCollectPhotoEntity(KpiItemEntity kpiEntity,String WorkCPRCollectID){
        List<TS52_WorkCPRCollectPhotoEntity> existedPhotoList = new ArrayList<TS52_WorkCPRCollectPhotoEntity>(kpiEntity.getHadTakedPhotos().size());
        // The list is sized to the photo count, and an item with no photos returns it empty.
        if(kpiEntity.getHadTakedPhotos().size() == 0)return existedPhotoList;

        // Only kept photos consume a number. With original paths "p1", "" and "p3", the first gets
        // sequence 1, the second is skipped and the third gets sequence 2.
        int sequence = 1;
        for (PhotoPanelEntity panelEntity : kpiEntity.getHadTakedPhotos()) {
            if (net.fentalio.framework.utils.TextUtils.isEmpty(panelEntity.getOriginalPath())) {//路径为空的直接跳过
                continue;
            }
            TS52_WorkCPRCollectPhotoEntity photoEntity = new TS52_WorkCPRCollectPhotoEntity();
            photoEntity.setTID(RandomUtils.getRrandomUUID());
            photoEntity.setWorkCPRCollectID(WorkCPRCollectID);
            photoEntity.setPhotoDateTime(panelEntity.getPhotoDate());
            photoEntity.setCPRItemImageUrl(panelEntity.getOriginalPath4save());
            photoEntity.setPhotoTypeKey(kpiEntity.getPhotoTypeKey());
            photoEntity.setSequence(NumberFormatUtils.getInt(sequence));
            photoEntity.setIsDelete("0");
            photoEntity.setWorkRecordID(getVisitRecordID());

            // Accuracy, longitude, latitude and location are left unset when the photo has no GPS
            // info.
            if(panelEntity.getGpsInfo() != null) {
                photoEntity.setAccuracy(String.valueOf(panelEntity.getGpsInfo().getAccuracy()));
                photoEntity.setLNG(String.valueOf(panelEntity.getGpsInfo().getLongitude()));
                photoEntity.setLAT(String.valueOf(panelEntity.getGpsInfo().getLatitude()));
                photoEntity.setLocation(panelEntity.getGpsInfo().getAddress());
            }
            existedPhotoList.add(photoEntity);

            sequence++;
        }
        return existedPhotoList;
    }
}
