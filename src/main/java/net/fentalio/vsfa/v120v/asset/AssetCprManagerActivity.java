/*
 * Screen for entering CPR values for a single asset within a work step. It builds a tree of KPI
 * nodes from the asset's CPR group and shows them through an adapter. A running total score is
 * kept in a map that is persisted through the manager on every report. On save, it checks required
 * items, then turns each node that has data into collect, score, photo and review entities and
 * hands them to the manager under a key made from the work step key and asset TID. Back press
 * offers to discard, which clears the manager, or to save. Lazy getters parse and cache entities
 * from JSON extras of the launching Intent.
 */
package net.fentalio.vsfa.v120v.asset;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS139_WorkStepEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.CprSetFragmentListAdapter;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.NLevelTreeNodeEx;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprKpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprObjectsEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS141_WorkCPRCollectEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS143_WorkCPRCollectScoreEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS76_CPRCollectLastEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.TS52_WorkCPRCollectPhotoEntity;

// 录入CPR值的页面
public class AssetCprManagerActivity extends VSfaBaseActivity {
    /**
     * Collect rows built by save_CreateDBEntitys; this list and the three below are recreated on
     * every save, so a later save replaces an earlier one's rows.
     */
    private List<MS141_WorkCPRCollectEntity> lstDatas;
    private List<TS52_WorkCPRCollectPhotoEntity> lstPhotos;
    private List<MS143_WorkCPRCollectScoreEntity> lstScoreDatas;
    /**
     * Built once by getRootList; save_CreateDBEntitys walks this field directly, so it relies on
     * getRootList having run first, which onCreate_InitListView does when it creates the adapter.
     */
    private List<NLevelTreeView.NLevelTreeNode> rootList;

    /**
     * Null until onCreate_InitListView runs, so every caller checks it before forwarding results,
     * state or refreshes.
     */
    private AssetCprListAdapter mInnerAdapter;

    private WorkCustomerEntity mCustomerEntity;

    private List<MS76_CPRCollectLastEntity> lstReviewDatas;
    private String LastVisitRecordID;
    private MS139_WorkStepEntity mMS139_WorkStepEntity;
    private MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;
    private MS184_AssetEntity mMS184_AssetEntity;
    /**
     * Maps a CPR item ID to its score string; loaded lazily from the manager and written back
     * after each change.
     */
    private Map<String,String> mCprGroupAndItemScoreMap;
    private final String mSdCardImagePath = VSfaConfig.getImageSDFile("").getAbsolutePath() + "/";

    /**
     * Parsed once from the Intent and cached; a missing customer extra throws a RuntimeException
     * instead of returning null.
     */
    public WorkCustomerEntity getCustomerEntity(){
        if(mCustomerEntity == null){
            if(!getIntent().hasExtra(ExtraKey_String_EntityJSON2Save_CurrentCustomer)){
                throw new RuntimeException("资产模块不能没有客户!");
            }
            mCustomerEntity = JsonUtils.fromJson(getIntent().getStringExtra(ExtraKey_String_EntityJSON2Save_CurrentCustomer),WorkCustomerEntity.class);
        }
        return mCustomerEntity;
    }

    /**
     * Parsed on first call and cached; unlike the customer getter, it does not check that the
     * extra exists.
     */
    public MS137_WorkTemplateEntity getMS137_WorkTemplateEntity(){
        if(mMS137_WorkTemplateEntity == null){
            mMS137_WorkTemplateEntity = JsonUtils.fromJson(getIntent().getStringExtra(EXTRA_KEY_STR_MS137_WORK_TEMPLATE_ENTITY_JSON),MS137_WorkTemplateEntity.class);
        }
        return mMS137_WorkTemplateEntity;
    }

    private MS139_WorkStepEntity getMS139_WorkStepEntity() {
        if(mMS139_WorkStepEntity == null){
            mMS139_WorkStepEntity = JsonUtils.fromJson(getIntent().getStringExtra(EXTRA_KEY_STR_MS139_WORK_STEP_ENTITY_JSON),MS139_WorkStepEntity.class);
        }
        return mMS139_WorkStepEntity;
    }

    private MS184_AssetEntity getMS184_AssetEntity(){
        if(mMS184_AssetEntity == null){
            mMS184_AssetEntity = JsonUtils.fromJson(getIntent().getStringExtra(EXTRA_KEY_STR_ASSET_ENTITY_JSON),MS184_AssetEntity.class);
        }
        return mMS184_AssetEntity;
    }
    private AssetCprManager mManager;
    /**
     * The manager is created on first use with the template TID, so every later call shares that
     * one instance and its stored state.
     */
    public AssetCprManager getManager(){
        if(mManager == null){
            mManager = new AssetCprManager(getMS137_WorkTemplateEntity().getTID());
        }
        return mManager;
    }

    /**
     * Looks up the asset's CPR group ID by SQL. When none is found it shows a toast and returns
     * the empty list, which is already cached, so later calls return it without querying again.
     */
    private List<NLevelTreeView.NLevelTreeNode> getRootList(){
        if(rootList== null) {
            rootList = new ArrayList<>();
            String strCprGroupID_asset = DBHelper.getStringByArgs(R.string.sql_asset_cpr_get_cpr_group_id_by_ms184_id, new String[]{getMS184_AssetEntity().getTID()});
            if (TextUtils.isEmpty(strCprGroupID_asset)) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1462));
                return rootList;
            }
            List<KpiItemEntity> kpiEntities_asset = new CprKpiItemEntity.DAO(this). getEntityList(getMS137_WorkTemplateEntity().getTID(), strCprGroupID_asset);
            // A group entity with only CPRGroupID filled in, shared by every node; each collect
            // row takes its RS27ID from this entity.
            RS27_CPRObjectGroup_CPRGroupEntity RS27_CPRObjectGroup_CPRGroupEntity_asset = new RS27_CPRObjectGroup_CPRGroupEntity();
            RS27_CPRObjectGroup_CPRGroupEntity_asset.setValue("TID","");
            RS27_CPRObjectGroup_CPRGroupEntity_asset.setValue("CPRObjectGroupID","");
            RS27_CPRObjectGroup_CPRGroupEntity_asset.setValue("CPRGroupID", strCprGroupID_asset);
            RS27_CPRObjectGroup_CPRGroupEntity_asset.setValue("GroupName","");
            RS27_CPRObjectGroup_CPRGroupEntity_asset.setValue("ModeKey","");

            // Describes the asset as Object1 with type key "07" and leaves Object2 empty; these
            // values are copied into every collect row and review row.
            CprObjectsEntity CprObjectsEntity4Asset = new CprObjectsEntity();
            CprObjectsEntity4Asset.setValue("MS51_TID", "");
            CprObjectsEntity4Asset.setValue("RS26_TID", "");
            CprObjectsEntity4Asset.setValue("Object1ID", getMS184_AssetEntity().getTID());
            CprObjectsEntity4Asset.setValue("Object1TypeKey","07");
            CprObjectsEntity4Asset.setValue("Object1Name", getMS184_AssetEntity().getAssetName());
            CprObjectsEntity4Asset.setValue("Object2ID","");
            CprObjectsEntity4Asset.setValue("Object2TypeKey","");
            CprObjectsEntity4Asset.setValue("Object2Name","");
            rootList.addAll(initData_getKpiItemNode(kpiEntities_asset,RS27_CPRObjectGroup_CPRGroupEntity_asset, CprObjectsEntity4Asset));
        }
        return rootList;
    }

    /**
     * These key strings are descriptive text, not identifiers; the launcher must put its extras
     * under these same constants, and the asset keys are public for that reason.
     */
    private static final String ExtraKey_String_VisitRecordID = "通过getArguments()传递过来的拜访记录（VisitRecord）对应KEY"; //通过Intent.getStringExtra()传递拜访记录ID
    private static final String ExtraKey_String_EntityJSON2Save_CurrentCustomer = "当前选择客户Entity对应的JSON(通常用于保存在线选择客户保存)";//通过Intent.getStringExtra()传递当前选择的客户Entity的JSON

    private static final String EXTRA_KEY_STR_MS137_WORK_TEMPLATE_ENTITY_JSON = "当前工作模版Entity对应的JSON";

    private static final String EXTRA_KEY_STR_MS139_WORK_STEP_ENTITY_JSON ="MS139_WorkStepEntity JSON Entity";

    public static final String EXTRA_KEY_STR_ASSET_ENTITY_JSON ="资产对象JSON";
    /**
     * Result extra that carries the total score as shown in the score view's tag, without the unit
     * suffix.
     */
    public static final String EXTRA_KEY_STR_ASSET_SCORE ="资产得分";

    public final String getVisitRecordID(){
        return getIntent().getStringExtra(ExtraKey_String_VisitRecordID);
    }

    /**
     * Key for all manager storage. For example, step key "S1" and asset TID "A9" give "S1A9", so
     * each asset in the same step keeps separate data and scores.
     */
    public  String getWorkStepUniqueID(){
        return getMS139_WorkStepEntity().getWorkStepKey()+getMS184_AssetEntity().getTID();
    }

    /**
     * Each KPI item becomes one top-level node, and all nodes share the same group and object
     * entities. Each node gets item.clone() rather than the loaded item, and its object type key
     * is set to null.
     */
    private List<NLevelTreeView.NLevelTreeNode> initData_getKpiItemNode(List<KpiItemEntity> lstData, RS27_CPRObjectGroup_CPRGroupEntity RS27_CPRObjectGroup_CPRGroupEntity,CprObjectsEntity CprObjectsEntity4Customer){
        List<NLevelTreeView.NLevelTreeNode> rootList = new ArrayList<>(lstData.size());
        NLevelTreeNodeEx node;
        for(KpiItemEntity item:lstData){
            node = new NLevelTreeNodeEx(this,item.getItemID());
            node.setRS27_CPRObjectGroup_CPRGroupEntity(RS27_CPRObjectGroup_CPRGroupEntity);
            node.setObjectTypeKey(null);
            node.setCprObjectsEntity(CprObjectsEntity4Customer);
            node.setKpiEntity(item.clone());
            node.setName(item.getItemName());
            rootList.add(node);
        }
        return rootList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mInnerAdapter!=null) {
            mInnerAdapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        showWarningQuitDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_step_asset_cpr_manager);
        getTextView(R.id.txvTitle).setText(DBHelper.getStringByArgs(R.string.sql_asset_cpr_get_cpr_group_name_by_ms184_id, new String[]{getMS184_AssetEntity().getTID()}));
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getView(R.id.btnRight).setBackgroundResource(R.drawable.primary_button_bg_selector);
        getView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled first to block repeated taps during save, and it is
                // re-enabled only when save fails.
                getView(R.id.btnRight).setEnabled(false);
                if(!save()){
                    getView(R.id.btnRight).setEnabled(true);
                    return;
                }
                // The launching Intent is reused as the result, so it still carries the original
                // extras. The result code is RESULT_FIRST_USER, not RESULT_OK, so the caller has
                // to check for that value.
                Intent intent = getIntent().putExtra(EXTRA_KEY_STR_ASSET_SCORE,TextUtils.valueOfNoNull(getTextView(R.id.txvScore).getTag()));
                setResult(Activity.RESULT_FIRST_USER,intent);
                finish();
            }
        });

        getTextView(R.id.txvScore).setVisibility(View.VISIBLE);
        getTextView(R.id.txvScore).setTextSize(15);
        getTextView(R.id.txvScore).setTextColor(getResources().getColor(R.color.other_button_text_color));
        // Runs before the list is built, so the total first comes from scores the manager already
        // stored for this asset.
        refreshScore();

        onCreate_InitListView(getWindow().getDecorView());

        // When the image download sync broadcasts, the adapter is refreshed so newly downloaded
        // images appear; onDestroy unregisters the receiver.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mInnerAdapter!=null){
                    mInnerAdapter.refresh();
                }
            }
        });
    }

    private void onCreate_InitListView(View view) {
        // The inline assignment sets mInnerAdapter and builds rootList in one step, which is what
        // save and the other adapter callers depend on.
        final NLevelTreeView listView = (NLevelTreeView) view.findViewById(android.R.id.list);
        listView.setAdapter(mInnerAdapter = new AssetCprListAdapter(this, listView, getRootList()));

        listView.setOnTreeNodeCollapseListener(new NLevelTreeView.OnTreeNodeCollapseListener() {
            @Override
            public void onTreeNodeBeforeCollapse(NLevelTreeView listView, List<NLevelTreeView.NLevelTreeNode> nodes, NLevelTreeView.NLevelTreeNode clickNode) {

            }

            @Override
            public void onTreeNodeAfterCollapse(NLevelTreeView listView, List<NLevelTreeView.NLevelTreeNode> nodes, NLevelTreeView.NLevelTreeNode clickNode) {
                hideSoftKeyboard();
            }
        });
        listView.setOnTreeNodeExpandListener(new NLevelTreeView.OnTreeNodeExpandListener() {
            @Override
            public void onTreeNodeBeforeExpand(NLevelTreeView listView, List<NLevelTreeView.NLevelTreeNode> nodes, NLevelTreeView.NLevelTreeNode clickNode) {
                // Before expanding, every node in the list at the clicked node's level or deeper
                // is collapsed, so branches opened earlier close and only the clicked branch
                // opens. The loop walks from the last index down to the first.
                for(int i = nodes.size() - 1; i >= 0; i--) {
                    NLevelTreeView.NLevelTreeNode node = nodes.get(i);
                    if(clickNode.getLevel() <= node.getLevel()) {
                        listView.collapseGroup(node);
                    }
                }
            }

            @Override
            public void onTreeNodeAfterExpand(final NLevelTreeView listView, List<NLevelTreeView.NLevelTreeNode> nodes, final NLevelTreeView.NLevelTreeNode clickNode) {
                hideSoftKeyboard();
                // Posting with zero delay defers the scroll until after the expansion has been
                // processed. The cast requires the list's adapter to be a
                // CprSetFragmentListAdapter.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPositionFromTop(((CprSetFragmentListAdapter)listView.getAdapter()).getItems().indexOf(clickNode), 0);
                    }
                }, 0);
            }
        });
    }

    @Override
    public void onDestroy() {
        // The receiver registered in onCreate is released here, before the base teardown.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The adapter saves its state into the bundle before the base class saves its own.
        if(mInnerAdapter!=null){
            mInnerAdapter.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Restored under the unique step and asset key; a null result becomes an empty map, so the
     * summing and put calls never see null.
     */
    private Map<String,String> getCprGroupAndItemScoreMap(){
        if(mCprGroupAndItemScoreMap==null) {
            mCprGroupAndItemScoreMap = getManager().scoreRestore(getWorkStepUniqueID());
            if(mCprGroupAndItemScoreMap == null){
                mCprGroupAndItemScoreMap = new HashMap<>();
            }
        }
        return mCprGroupAndItemScoreMap;
    }

    private void refreshScore(){
        // Adds up every stored score, and a value obj2BigDecimal cannot convert counts as 0.00.
        // For example, {"a":"2.50","b":"1.25"} sums to 3.75, which getRoundPoint then formats to
        // one decimal place.
        BigDecimal totalScore = BigDecimal.ZERO;
        for (String itemKey: getCprGroupAndItemScoreMap().keySet()){
            totalScore =  Utils.obj2BigDecimal(getCprGroupAndItemScoreMap().get(itemKey),0.00).add(totalScore);
        }
        // The tag holds the bare number that the save button returns as the score extra; the
        // visible text also gets the "分" suffix.
        getTextView(R.id.txvScore).setTag(NumberFormatUtils.getRoundPoint(totalScore,1));
        getTextView(R.id.txvScore).setText(NumberFormatUtils.getRoundPoint(totalScore,1));
        getTextView(R.id.txvScore).append("分");
    }

    /**
     * put replaces any earlier score for the same item, so reporting an item again does not add to
     * the total. The map is stored right away so the total survives leaving and returning.
     */
    public void reportScore(String cprItemID,double score){
        getCprGroupAndItemScoreMap().put(cprItemID, NumberFormatUtils.getPrice(score));
        getManager().scoreStore(getWorkStepUniqueID(),getCprGroupAndItemScoreMap());
        refreshScore();
    }
    /***
     *
     * @return 如果返回True，则表示保存成功，否则表示失败或不允许保存
     */
    private boolean save() {
        // Without an adapter the tree was never shown, so there is nothing to save.
        if(mInnerAdapter == null){
            return false;
        }

        // Called before validation so the adapter can commit its state into the nodes before the
        // check reads them.
        mInnerAdapter.onSave();

        // Checks the adapter's full original item list, including nodes that are collapsed.
        List<String> errorList = save_CheckIsOk(mInnerAdapter.getOriginaItems());
        // Each unfinished name goes on its own line in the dialog, and nothing is persisted when
        // any error exists.
        if (errorList != null && errorList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String item : errorList) {
                sb.append(item).append("\n");
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_work_unfinished)
                    .setMessage(sb)
                    .setNegativeButton(R.string.label_got_it, null)
                    .show();
            return false;
        }

        // Entities are built and handed to the manager only after validation passes.
        save_CreateDBEntitys();
        return true;
    }

    /***
     * 检查基础校验是否通过
     *
     * @return 如果校验不通过返回未完成的CPR组名称，如果校验通过则返回空列表
     */
    private List<String> save_CheckIsOk(List<NLevelTreeView.NLevelTreeNode> list) {
        // Group nodes have no KPI entity and are checked recursively; a group's name is reported
        // if any descendant is unfinished, even when several are. A leaf is reported when it is
        // required and has no value, and an empty list returns an empty error list.
        List<String> errorList = new ArrayList<>();
        NLevelTreeNodeEx item;
        for (NLevelTreeView.NLevelTreeNode node : list) {
            item = (NLevelTreeNodeEx) node;
            if(item.getKpiEntity() == null){
                if(save_CheckIsOk(node.getChilds()).size()>0){//只要任何一个下级分组是未完成的，就提示整个分组未完成
                    errorList.add(String.valueOf(node.getName()));
                }
            }else {
                if(item.getKpiEntity().isRequiredAndNoValue()){
                    errorList.add(String.valueOf(node.getName()));
                }
            }
        }
        return errorList;
    }

    private void save_CreateDBEntitys() {
        lstDatas = new ArrayList<>();
        lstPhotos = new ArrayList<>();
        lstScoreDatas = new ArrayList<>();
        lstReviewDatas = new ArrayList<>();

        // Walks the rootList field rather than the adapter's items; the four lists are then passed
        // to the manager under the same unique key.
        save_CreateDBEntitys_Doit(rootList);

        getManager().setDataList(getWorkStepUniqueID() ,lstDatas);
        getManager().setScoreDataList(getWorkStepUniqueID() ,lstScoreDatas);
        getManager().setPhotoDataList(getWorkStepUniqueID() ,lstPhotos);
        getManager().setReviewDataList(getWorkStepUniqueID() ,lstReviewDatas,LastVisitRecordID);
    }

    /**
     * Recurses into group nodes. A leaf with neither values nor photos produces no rows. Otherwise
     * it yields one collect row, a score row and any photo rows linked by that row's TID, plus a
     * review row when the item is marked for review.
     */
    private void save_CreateDBEntitys_Doit(List<NLevelTreeView.NLevelTreeNode> list) {
        NLevelTreeView.NLevelTreeNode node;
        NLevelTreeNodeEx temp;
        for (NLevelTreeView.NLevelTreeNode _node : list) {
            node = _node;
            temp = (NLevelTreeNodeEx) node;
            KpiItemEntity kpiEntity = temp.getKpiEntity();
            if(kpiEntity == null){
                save_CreateDBEntitys_Doit(node.getChilds());
                continue;
            }
            CprObjectsEntity entity = temp.getCprObjectsEntity();
            if(kpiEntity.getHadInputOrChoiceValues().size()<=0 && kpiEntity.getHadTakedPhotos().size()<=0){
                //没有数据的不需要保存
            } else{
                MS141_WorkCPRCollectEntity data = save_GetMS141_WorkCPRCollectEntity(temp,entity,kpiEntity);
                lstDatas.add(data);

                if (kpiEntity.isReview()) {
                    lstReviewDatas.add(save_GetMS76_CPRCollectLastEntity(data));
                }
                lstScoreDatas.add(save_GetMS143_WorkCPRCollectScoreEntity(kpiEntity.getItemSelfScore(), data.getTID()));
                lstPhotos.addAll(save_GetTS52_WorkCPRCollectPhotoEntity(kpiEntity, data.getTID()));
            }
        }
    }


    /**
     * Each row gets a fresh UUID, the visit record ID from the Intent and the current DB time.
     * Values are joined with commas, so ["A","B"] becomes "A,B". A join that comes out as the text
     * "null", in any case, is stored as a real null.
     */
    public MS141_WorkCPRCollectEntity save_GetMS141_WorkCPRCollectEntity(NLevelTreeNodeEx nodeEx,CprObjectsEntity object,KpiItemEntity kpiEntity){
        MS141_WorkCPRCollectEntity result = new MS141_WorkCPRCollectEntity();
        result.setIsDelete("0");
        result.setTID(RandomUtils.getRrandomUUID());
        result.setWorkRecordID(getVisitRecordID());
        result.setWorkDate(VSfaInnerClock.getCurrentDateTime4DB());
        result.setWorkStepID(getMS139_WorkStepEntity().getTID());
        result.setRS27ID(nodeEx.getRS27_CPRObjectGroup_CPRGroupEntity().getTID());
        result.setRS26ID(object.getRS26_TID());
        result.setRS24ID(kpiEntity.getRS24_TID());
        result.setCPRItemID(kpiEntity.getItemID());
        result.setCPRItemName(kpiEntity.getItemName());
        result.setItemValue(android.text.TextUtils.join(",",kpiEntity.getHadInputOrChoiceValues()));
        if("null".equalsIgnoreCase(result.getItemValue())){
            result.setItemValue(null);
        }

        result.setObject1ID(object.getObject1ID());
        result.setObject1Name(object.getObject1Name());
        result.setObject1Type(object.getObject1TypeKey());
        result.setObject2ID(object.getObject2ID());
        result.setObject2Name(object.getObject2Name());
        result.setObject2Type(object.getObject2TypeKey());
        return result;
    }

    /**
     * The score is formatted by getPrice before storing, the same formatting reportScore uses for
     * the running total.
     */
    private MS143_WorkCPRCollectScoreEntity save_GetMS143_WorkCPRCollectScoreEntity(double score, String workCPRCollectID) {
        MS143_WorkCPRCollectScoreEntity result = new MS143_WorkCPRCollectScoreEntity();
        result.setTID(RandomUtils.getRrandomUUID());
        result.setWorkCPRCollectID(workCPRCollectID);
        result.setSelfScore(NumberFormatUtils.getPrice(score));
        result.setIsDelete("0");
        result.setWorkDate(VSfaInnerClock.getCurrentDateTime4DB());

        return result;
    }

    /**
     * Copies the collect row's group, item, value and object fields, and adds the customer and the
     * logged-in person and account. getCustomerEntity throws when the customer extra is missing,
     * so saving a review item then fails.
     */
    public MS76_CPRCollectLastEntity save_GetMS76_CPRCollectLastEntity(MS141_WorkCPRCollectEntity lstData) {
        MS76_CPRCollectLastEntity lstReviewData = new MS76_CPRCollectLastEntity();
        lstReviewData.setIsDelete("0");
        lstReviewData.setTID(RandomUtils.getRrandomUUID());
        lstReviewData.setCustomerID(getCustomerEntity().getCustomerID());
        lstReviewData.setVisitRecordID(lstData.getWorkRecordID());
        lstReviewData.setCollectDate(VSfaInnerClock.getCurrentDateTime4DB());
        lstReviewData.setCollectPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        lstReviewData.setCollectAccountID(VSfaConfig.getLastLoginEntity().getAccountID());

        lstReviewData.setRS27ID(lstData.getRS27ID());
        lstReviewData.setRS26ID(lstData.getRS26ID());
        lstReviewData.setRS24ID(lstData.getRS24ID());
        lstReviewData.setCPRItemName(lstData.getCPRItemName());
        lstReviewData.setItemValue(lstData.getItemValue());


        lstReviewData.setObject1ID(lstData.getObject1ID());
        lstReviewData.setObject1Name(lstData.getObject1Name());
        lstReviewData.setObject1Type(lstData.getObject1Type());
        lstReviewData.setObject2ID(lstData.getObject2ID());
        lstReviewData.setObject2Name(lstData.getObject2Name());
        lstReviewData.setObject2Type(lstData.getObject2Type());
        return lstReviewData;
    }

    /**
     * Photos with an empty original path are skipped, and sequence numbers count only the kept
     * photos. For example, paths [p1, "", p3] give sequences 1 and 2.
     */
    private List<TS52_WorkCPRCollectPhotoEntity> save_GetTS52_WorkCPRCollectPhotoEntity(KpiItemEntity kpiEntity, String workCPRCollectID) {
        List<TS52_WorkCPRCollectPhotoEntity> result = new ArrayList<>(kpiEntity.getHadTakedPhotos().size());
        if (kpiEntity.getHadTakedPhotos().size() == 0) {
            return result;
        }
        TS52_WorkCPRCollectPhotoEntity data;
        int i = 1;
        for (PhotoPanelEntity PhotoPanelEntity : kpiEntity.getHadTakedPhotos()) {
            if (TextUtils.isEmpty(PhotoPanelEntity.getOriginalPath())) {
                continue;
            }
            data = new TS52_WorkCPRCollectPhotoEntity();
            data.setTID(RandomUtils.getRrandomUUID());
            data.setWorkCPRCollectID(workCPRCollectID);
            data.setPhotoDateTime(PhotoPanelEntity.getPhotoDate());
            data.setCPRItemImageUrl(PhotoPanelEntity.getOriginalPath4save());
            data.setPhotoTypeKey(kpiEntity.getPhotoTypeKey());
            data.setSequence(NumberFormatUtils.getInt(i));
            data.setIsDelete("0");
            data.setWorkRecordID(getVisitRecordID());

            // GPS accuracy, coordinates and address are filled in only when the photo carries GPS
            // info; otherwise those fields stay unset.
            if(PhotoPanelEntity.getGpsInfo()!=null) {
                data.setAccuracy(String.valueOf(PhotoPanelEntity.getGpsInfo().getAccuracy()));
                data.setLNG(String.valueOf(PhotoPanelEntity.getGpsInfo().getLongitude()));
                data.setLAT(String.valueOf(PhotoPanelEntity.getGpsInfo().getLatitude()));
                data.setLocation(PhotoPanelEntity.getGpsInfo().getAddress());
            }
            result.add(data);
            i++;
        }
        return result;
    }

    private void showWarningQuitDialog() {
        // The first action clears the manager's stored state for this activity and finishes with
        // RESULT_CANCELED. The second clicks the save button, so it runs the same validation and
        // result path.
        Dialog alertDialog = MessageUtils.showMessageBox(this, -1,R.string.info_choose, R.string.info_CancelSaveAssetCpr,R.string.label_CancelSaveAssetCpr, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                         getManager().clear();
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                },
                R.string.label_save,new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        getView(R.id.btnRight).performClick();
                    }
                }

        );
        // When shown, the dialog can be dismissed by back or by touching outside, which leaves the
        // user on this screen with nothing saved or cleared.
        if(alertDialog != null) {
            alertDialog.setCancelable(true);
            alertDialog.setCanceledOnTouchOutside(true);
        }
    }
}
