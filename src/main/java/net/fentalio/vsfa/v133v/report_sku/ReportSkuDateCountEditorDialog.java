/*
 * Full-screen dialog that edits, for one SKU, the lot lists held under each stock status. The data
 * is shown as a tree: the SKU is the root, stock-status nodes sit under it, and lot nodes sit
 * under those. The constructor wires the adapter to a node list that the dialog shares with it.
 * show() fills that list from the models passed in, asks the adapter to add the status the user
 * clicked when it is missing, and displays the dialog only once the tree is ready. Saving rebuilds
 * one model per status node from the tree and hands the list to OnEditListener.onOK. Static
 * helpers move the SKU-to-model-list map through Bundle and Intent extras, test whether an intent
 * names this dialog as its editor, and start the product selection activity tagged that way.
 */
package net.fentalio.vsfa.v133v.report_sku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseFullScreenDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity_MPU_StockStatusSelect;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockCountEditorDialog;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockLotModel;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockStockStatusModel;

public class ReportSkuDateCountEditorDialog extends BaseFullScreenDialog {

    /**
     * This list is shared by reference with mAdapter, so nodes that show() adds here are the ones
     * the adapter displays. show() adds exactly one SKU root node.
     */
    @NonNull
    private final List<NLevelRecyclerTreeView.NLevelTreeNode> mSelectedSkuNodeList = new ArrayList<>();
    private final String mSku;
    private final ProductUnitEntity mSkuInfo;
    private final OnEditListener mListener;
    /**
     * Status nodes built from these models carry the model objects themselves as tags. onSaveClick
     * then clears and refills their lot lists, which changes the caller's models in place.
     */
    @Nullable
    private final List<TakeStockStockStatusModel> mSelectedStockStatusModelList;
    /**
     * In the branch with no prior models, a null value is replaced by "01" before it is used.
     */
    @Nullable
    private String mUserClickedStockStatus;
    private final ReportSkuDateAdapter mAdapter;

    public static final String EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP = "SelectedSkuAndStockStatusModelListMap";
    @NonNull
    public static HashMap<String, ArrayList<TakeStockStockStatusModel>> SelectedSkuAndStockStatusModelListMap_convertBundle2Map(@Nullable Bundle bundle) {
        HashMap<String, ArrayList<TakeStockStockStatusModel>> result = new HashMap<>();
        if (bundle != null && bundle.size() > 0) {
            for (String key : bundle.keySet()) {
                ArrayList<TakeStockStockStatusModel> value = bundle.getParcelableArrayList(key);
                result.put(key, value);
            }
        }
        return result;
    }
    @NonNull
    public static Bundle SelectedSkuAndStockStatusModelListMap_convertMap2Bundle(@Nullable HashMap<String, ArrayList<TakeStockStockStatusModel>> hashMap) {
        Bundle bundle = new Bundle();
        if (hashMap != null && hashMap.size() > 0) {
            for (Map.Entry<String, ArrayList<TakeStockStockStatusModel>> entry : hashMap.entrySet()) {
                bundle.putParcelableArrayList(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }
    /**
     * 如果 {@code hashMap} 为空或不是 {@link HashMap<String, ArrayList<TakeStockStockStatusModel>>},则不会把数据放入 {@code intent}
     * @see #SelectedSkuAndStockStatusModelListMap_convertMap2Bundle(HashMap)
     * */
    public static void SelectedSkuAndStockStatusModelListMap_put2Intent(Intent intent, Object hashMap) {
        if(hashMap == null){
            return;
        }
        if(!(hashMap instanceof HashMap)){
            return;
        }
        HashMap hashMap1 = (HashMap) hashMap;
        if(hashMap1.isEmpty()){
            return;
        }
        for (Map.Entry<String,Object> entry : ((Set<Map.Entry<String,Object>>)hashMap1.entrySet())){
            if(!(entry.getValue() instanceof ArrayList)){
                return;
            }
            if(!((ArrayList) entry.getValue()).isEmpty()){
                if(!(((ArrayList) entry.getValue()).get(0) instanceof TakeStockStockStatusModel)){
                    return;
                }
            }
        }
        // Every entry has passed the checks, so the whole map is written as one Bundle under
        // EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP.
        intent.putExtra(EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP,
                SelectedSkuAndStockStatusModelListMap_convertMap2Bundle(
                        (HashMap<String, ArrayList<TakeStockStockStatusModel>>)hashMap1));
    }

    @NonNull
    public static HashMap<String, ArrayList<TakeStockStockStatusModel>> SelectedSkuAndStockStatusModelListMap_readFromIntent(@NonNull Intent intent){
        // A missing extra gives a null bundle, which the converter turns into an empty map, so
        // callers never get null.
        return SelectedSkuAndStockStatusModelListMap_convertBundle2Map(intent.getBundleExtra(ReportSkuDateCountEditorDialog.EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP));
    }

    /**
     * @return 所选SKU在该库存状态下的模型(数量和批次),找不到时为null
     */
    @Nullable
    public static TakeStockStockStatusModel getStockStatusModel(HashMap<String, ArrayList<TakeStockStockStatusModel>> map, String skuId, String stockStatusKey) {
        return TakeStockCountEditorDialog.getStockStatusModel(map, skuId, stockStatusKey);
    }
//----------------------------------------------------------------------------------------------------------------------

    private int mDefaultEmptyHeight;
    private int mDefaultListViewHeight;

    /**
     * The dialog can be cancelled by back or by an outside touch. The SKU's product info is loaded
     * here so that show() can label the root node.
     */
    public ReportSkuDateCountEditorDialog(@NonNull AvoidOnActivityResultStarter activityResultStarter,
                                          @NonNull String sku,
                                          @Nullable String userClickedStockStatus,
                                          @Nullable List<TakeStockStockStatusModel> selectedStockStatusModelList,
                                          @NonNull OnEditListener listener) {
        super(activityResultStarter.getContext());
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        this.mSku = sku;
        this.mListener = listener;
        this.mSelectedStockStatusModelList = selectedStockStatusModelList;
        this.mUserClickedStockStatus = userClickedStockStatus;

        mSkuInfo = new ProductUnitEntity.Dao().getSKUInfo(mSku);

        // The adapter's delete action cancels the dialog before calling onDelete, so deleting
        // never reaches onOK.
        mAdapter = new ReportSkuDateAdapter(activityResultStarter, this.mSelectedSkuNodeList, view -> {
            cancel();
            this.mListener.onDelete();
        });
    }

    public ReportSkuDateAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide android.R.id.empty, android.R.id.list, btnCancel and btnSave,
        // because each is looked up and used without a null check.
        setContentView(R.layout.take_stock_count_editor_dialog);
        View emptyView = findViewById(android.R.id.empty);
        emptyView.setOnClickListener(view -> {
            // The configured action is compared as an exact string: one value saves, one cancels,
            // and "啥都不做" or any unrecognised value leaves the dialog open.
            switch (CM01_LesseeCM.isEnableSelectProductAndEditNow_getActionOnTouchOutside())
            {
                case "自动保存":
                    ReportSkuDateCountEditorDialog.this.onSaveClick();//保存
                    break;
                case "自动取消":
                    ReportSkuDateCountEditorDialog.this.cancel();
                    break;
                case "啥都不做":
                default:
                    break;
            }
        });

        // The lambda records the empty view's height and reports whether that height is nonzero.
        ViewUtils.runOnSizeReady(emptyView, () -> (this.mDefaultEmptyHeight = emptyView.getHeight()) != 0);

        NLevelRecyclerTreeView listView = (NLevelRecyclerTreeView) getView(android.R.id.list);
        listView.setAdapter(mAdapter);
        // The listener does nothing but return true for every node clicked.
        listView.setOnTreeNodeClickListener((parent, node) -> true);
        // The list grows with its content up to the empty area's height plus the first content
        // height it measured. For example, with an empty area of 600 and a first content height of
        // 400 the cap is 1000. Content of 1200 is then held at 1000 and scrolls, while content of
        // 800 wraps.
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            int lastHeight = 0;
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = listView.computeVerticalScrollRange();
                // Skipping unchanged heights stops the layout-params change below, which triggers
                // another layout, from repeating for the same content size.
                if(lastHeight == height){
                    return;
                }
                lastHeight = height;
                // The first measured height is only recorded as the baseline. The size is adjusted
                // only on later changes.
                if(ReportSkuDateCountEditorDialog.this.mDefaultListViewHeight == 0){
                    ReportSkuDateCountEditorDialog.this.mDefaultListViewHeight = height;
                }
                else{
                    int maxHeight = ReportSkuDateCountEditorDialog.this.mDefaultEmptyHeight + ReportSkuDateCountEditorDialog.this.mDefaultListViewHeight;
                    // The resize is posted so it runs after the current layout callback has
                    // returned rather than inside it.
                    listView.postDelayed(() -> {
                        if (height >= maxHeight) {
                            listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxHeight));
                        } else {
                            listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        }
                    }, 0);
                }
            }
        });
        getView(R.id.btnCancel).setOnClickListener(view -> cancel());
        getView(R.id.btnSave).setOnClickListener(view -> onSaveClick());
    }

    /**
     * The method assumes show() has already added the SKU root node at index 0; a save before that
     * would fail on get(0).
     */
    private void onSaveClick() {
        ArrayList<TakeStockStockStatusModel> selectedStockStatusModelList = new ArrayList<>();
        //因为只有SKU根结点,所以可以保证只有一个根结点
        for (NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode : this.mSelectedSkuNodeList.get(0).getChilds()) {
            TakeStockStockStatusModel model = (TakeStockStockStatusModel) stockStatusNode.getTag();
            // Nodes added by the adapter may have no model tag, so a fresh model is made for them.
            // Tagged models keep their other fields, but their lot list is emptied and rebuilt
            // from the tree.
            if (model == null) {
                model = new TakeStockStockStatusModel();
            } else {
                model.getLotList().clear();
            }
            // The stock status key is taken from the node ID converted to a string, so renaming a
            // status node's ID changes the saved key.
            model.setStockStatusKey(String.valueOf(stockStatusNode.getID()));
            for (NLevelRecyclerTreeView.NLevelTreeNode lotNode : stockStatusNode.getChilds()) {
                model.getLotList().add((TakeStockLotModel) lotNode.getTag());
            }
            selectedStockStatusModelList.add(model);
        }

        // The listener receives the list before the dialog is dismissed. dismiss is used rather
        // than cancel, so any cancel handling does not run on save.
        this.mListener.onOK(selectedStockStatusModelList);
        dismiss();
    }

    @Override
    public void show() {
        // With no prior models, the tree starts with just the root and the clicked status, or
        // "01". The dialog appears only when the adapter runs the callback after adding that
        // status.
        if (this.mSelectedStockStatusModelList == null || this.mSelectedStockStatusModelList.isEmpty()) {
            this.mUserClickedStockStatus = (this.mUserClickedStockStatus == null ? "01" : this.mUserClickedStockStatus);

            NLevelRecyclerTreeView.NLevelTreeNode skuNode = new NLevelRecyclerTreeView.NLevelTreeNode(
                    mSku,
                    mSkuInfo.getProductName());
            skuNode.setIsExpanded(true);
            this.mSelectedSkuNodeList.add(skuNode);

            this.mAdapter.addNewStockStatus(skuNode, this.mUserClickedStockStatus, () -> {
                this.mAdapter.refresh();
                ReportSkuDateCountEditorDialog.super.show();
            }, null);
        }
        else {
            //为true时直接显示,否则需先添加用户刚刚点击的库存状态
            boolean showAll = this.mUserClickedStockStatus == null;

            NLevelRecyclerTreeView.NLevelTreeNode skuNode = new NLevelRecyclerTreeView.NLevelTreeNode(
                    mSku,
                    mSkuInfo.getProductName());
            skuNode.setIsExpanded(true);
            this.mSelectedSkuNodeList.add(skuNode);

            for (TakeStockStockStatusModel model : this.mSelectedStockStatusModelList) {
                if (!showAll) {
                    // Once a model matching the clicked status is found, showAll stays true. With
                    // models "01" and "02", a click on "02" shows the tree as is, while a click on
                    // "03" leaves showAll false.
                    showAll = model.getStockStatusKey().equals(this.mUserClickedStockStatus);
                }

                //1. 生成库存状态TreeNode
                NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode = new NLevelRecyclerTreeView.NLevelTreeNode(
                        model.getStockStatusKey(),
                        StockStatusEnum.getStockStatusDisplayName(model.getStockStatusKey()));
                stockStatusNode.setIsExpanded(true);
                stockStatusNode.setTag(model);
                skuNode.addChild(stockStatusNode);

                //2. 生成批次TreeNode
                for (TakeStockLotModel lotModel : model.getLotList()) {
                    NLevelRecyclerTreeView.NLevelTreeNode lotNode = new NLevelRecyclerTreeView.NLevelTreeNode(
                            lotModel.getLot(),
                            lotModel.getLot());
                    lotNode.setIsExpanded(true);
                    // Lot nodes are tagged with lotModel.clone(), while status nodes hold the
                    // original model. Saving copies the lot tags back into the model's lot list.
                    lotNode.setTag(lotModel.clone());
                    stockStatusNode.addChild(lotNode);
                }
            }

            // When the clicked status is not already in the tree, the adapter adds it first, and
            // the dialog is shown from that callback instead.
            if (showAll) {
                this.mAdapter.refresh();
                super.show();
            } else {
                this.mAdapter.addNewStockStatus(skuNode, this.mUserClickedStockStatus, () -> {
                    this.mAdapter.refresh();
                    ReportSkuDateCountEditorDialog.super.show();
                }, null);
            }
        }
    }
//----------------------------------------------------------------------------------------------------------------------

    /**
     * 区分大小写
     */
    public static final String INTENT_KEY_STR_EDITOR_CLASS_NAME = "EDITOR_CLASS_NAME";

    /**
     * A non-Activity context is logged as a warning, and the intent of
     * ActivityTracker.requireActivity() is checked instead.
     */
    public static boolean isEnableStart(@Nullable Context context){
        if(context instanceof Activity){
            return isEnableStart(((Activity)context).getIntent());
        }
        else{
            LogEx.w(ReportSkuDateCountEditorDialog.class.getSimpleName(),
                    "isEnableStart",
                    "context 居然不是 Activity",
                    context,
                    ActivityTracker.requireActivity());
            return isEnableStart(ActivityTracker.requireActivity().getIntent());
        }
    }
    /**
     * The result is true only when the editor extra equals this class's simple name exactly. A
     * null intent, a missing extra or a blank extra all give false.
     */
    public static boolean isEnableStart(@Nullable Intent intent){
        if(intent == null){
            return false;
        }
        String editorName = intent.getStringExtra(ReportSkuDateCountEditorDialog.INTENT_KEY_STR_EDITOR_CLASS_NAME);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(editorName)){
            return false;
        }
        return ReportSkuDateCountEditorDialog.class.getSimpleName().equals(editorName);
    }
//----------------------------------------------------------------------------------------------------------------------

    public interface OnEditListener {
        /**
         * This receives one model per status node in tree order, built from the same objects the
         * dialog was given when their nodes existed.
         */
        void onOK(ArrayList<TakeStockStockStatusModel> selectedStockStatusModelList);

        /**
         * This is called only from the adapter's delete action, after the dialog has been
         * cancelled.
         */
        void onDelete();
    }
//----------------------------------------------------------------------------------------------------------------------

    public static void startSelectProductActivity(AvoidOnActivityResultStarter avoidOnActivityResultStarter,
                                                  @Nullable HashMap<String, ArrayList<TakeStockStockStatusModel>> selectedSkuAndStockStatusModelListMap,
                                                  ArrayList<String> selectedProductSkuAndStatusList,
                                                  AvoidOnActivityResultListener resultListener) {
        // The selection list is copied into the intent and must not be null. Setting the editor
        // extra to this class's name makes isEnableStart return true in the launched activity. The
        // map is attached only if it passes the checks in
        // SelectedSkuAndStockStatusModelListMap_put2Intent.
        Intent intent = new Intent(avoidOnActivityResultStarter.getContext(), SelectProductActivity_MPU_StockStatusSelect.class);
        intent.putStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS", new ArrayList<>(selectedProductSkuAndStatusList));
        intent.putExtra("MultiSelectMode", true);
        intent.putExtra(INTENT_KEY_STR_EDITOR_CLASS_NAME,
                ReportSkuDateCountEditorDialog.class.getSimpleName());
        SelectedSkuAndStockStatusModelListMap_put2Intent(intent, selectedSkuAndStockStatusModelListMap);
        avoidOnActivityResultStarter.startActivityForResult(intent, resultListener);
    }
//----------------------------------------------------------------------------------------------------------------------

}
