/*
 * Shows a full-screen dialog for editing one SKU's stock statuses and their lots as a tree (SKU,
 * then stock status, then lot) drawn by TakeStockAdapter_MPU. The constructor loads the SKU info
 * and builds the adapter. show() builds the tree from any given models and may first ask the
 * adapter to add a node for the tapped status. Saving turns the tree back into
 * TakeStockStockStatusModel lists for OnEditListener.onOK, and a delete in the adapter cancels the
 * dialog and calls onDelete. The static helpers store a map from SKU ID to model lists in an
 * Intent as a Bundle. They also mark an intent that starts
 * SelectProductActivity_MPU_StockStatusSelect so isEnableStart can recognise it.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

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

/**
 * 提供给用户编辑商品SKU的库存状态和批次的弹出框。
 */
public class TakeStockCountEditorDialog extends BaseFullScreenDialog {
    /**
     * Bundle格式：
     * <br/>key = 所选SKU的ID
     * <br/>val = 所选SKU的库存状态和批次信息，格式为：{@link TakeStockStockStatusModel}
     * @see #SelectedSkuAndStockStatusModelListMap_convertBundle2Map(Bundle)
     * @see #SelectedSkuAndStockStatusModelListMap_convertMap2Bundle(HashMap)
     * @see #SelectedSkuAndStockStatusModelListMap_readFromIntent(Intent)
     * @see #SelectedSkuAndStockStatusModelListMap_put2Intent(Intent, Object)
     * @see #getStockStatusModel(HashMap, String, String)
     */
    public static final String EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP = "SelectedSkuAndStockStatusModelListMap";
    /**
     *  类型{@link Bundle}，格式{@link #EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP}
     * @param bundle Bundle数据
     * @return 返回{@link #EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP}的数据
     * @see #SelectedSkuAndStockStatusModelListMap_convertMap2Bundle(HashMap)
     */
    @NonNull
    public static HashMap<String, ArrayList<TakeStockStockStatusModel>> SelectedSkuAndStockStatusModelListMap_convertBundle2Map(@Nullable Bundle bundle){
        // Never returns null: a null or empty bundle gives an empty map.
        final HashMap<String, ArrayList<TakeStockStockStatusModel>> map = new HashMap<>();
        if(bundle != null && bundle.size() > 0) {
            for (String key : bundle.keySet()){
                // Each bundle key becomes a SKU key. A value is null when the entry is not a
                // parcelable list, as Bundle.getParcelableArrayList returns null in that case.
                map.put(key, bundle.getParcelableArrayList(key));
            }
        }
        return map;
    }
    /**
     * 类型{@link Bundle}，格式{@link #EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP}
     * @param map 想要转换的数据Map
     * @return 返回 Bundle 数据
     * @see #SelectedSkuAndStockStatusModelListMap_convertBundle2Map(Bundle)
     */
    @NonNull
    public static Bundle SelectedSkuAndStockStatusModelListMap_convertMap2Bundle(@Nullable HashMap<String, ArrayList<TakeStockStockStatusModel>> map){
        // Always a new Bundle, which is empty when the map is null or empty.
        final Bundle bundle = new Bundle();
        if(map != null && map.size() > 0) {
            for (HashMap.Entry<String, ArrayList<TakeStockStockStatusModel>> entry : map.entrySet() ) {
                bundle.putParcelableArrayList(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }
    /**
     * 将数据以 Bundle 格式存入 Intent
     * @param intent 被存入的 intent
     * @param value 类型 {@link HashMap}{String,{@link ArrayList}{{@link TakeStockStockStatusModel}}}，格式{@link #EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP}
     *  @see #SelectedSkuAndStockStatusModelListMap_readFromIntent(Intent)
     */
    public static void SelectedSkuAndStockStatusModelListMap_put2Intent(Intent intent, Object value){
        // Writes nothing for a null value, a value that is not a HashMap, or an empty map.
        // readFromIntent then returns an empty map.
        if(value == null){
            return;
        }
        if(value instanceof HashMap == false){
            return;
        }
        HashMap mapData = (HashMap) value;
        if(mapData.isEmpty()){
            return;
        }
        // One bad entry cancels the whole write, not just that entry.
        for (Object entry :  mapData.entrySet()) {
            if(((Map.Entry) entry).getValue() instanceof ArrayList == false){
                return;
            }
            // Only element 0 is type-checked. An empty list passes, so {"A": []} is written, and
            // later elements are never inspected.
            if(((ArrayList) (((Map.Entry) entry).getValue())).isEmpty() == false
                    && ((ArrayList) (((Map.Entry) entry).getValue())).get(0) instanceof TakeStockStockStatusModel == false){
                return;
            }
        }
        // The unchecked cast relies on the checks above, which cover each value's type and its
        // first element only.
        intent.putExtra(EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP,SelectedSkuAndStockStatusModelListMap_convertMap2Bundle((HashMap<String, ArrayList<TakeStockStockStatusModel>>) value));
    }
    /**
     * @param intent 封装好的intent
     * @return intent中的数据 类型 {@link HashMap}{String,{@link ArrayList}{{@link TakeStockStockStatusModel}}}，
     * @see #SelectedSkuAndStockStatusModelListMap_put2Intent(Intent, Object)
     */
    @NonNull
    public static HashMap<String, ArrayList<TakeStockStockStatusModel>> SelectedSkuAndStockStatusModelListMap_readFromIntent(@NonNull Intent intent) {
        // getBundleExtra returns null when the extra is absent, and the conversion turns that into
        // an empty map.
        return SelectedSkuAndStockStatusModelListMap_convertBundle2Map((intent.getBundleExtra(EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP)));
    }
    /**
     * @param map {@link #EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP}
     * @param skuId 所选SKU的ID
     * @param stockStatusKey 所选SKU的库存状态
     * @return 所选SKU的库存状态和批次信息
     */
    @Nullable
    public static TakeStockStockStatusModel getStockStatusModel(HashMap<String, ArrayList<TakeStockStockStatusModel>> map, String skuId, String stockStatusKey) {
        // Returns null for a null or empty map, an unknown skuId, or a status with no match.
        if(map == null || map.isEmpty()){
            return null;
        }
        final ArrayList<TakeStockStockStatusModel> skuStockStatusModelEntityList = map.get(skuId);
        if(skuStockStatusModelEntityList == null){
            return null;
        }
        for (TakeStockStockStatusModel skuStockStatusModelEntity : skuStockStatusModelEntityList) {
            // The first model with an equal key wins. Each model must hold a non-null key because
            // equals is called on it, and a null stockStatusKey argument never matches.
            if(skuStockStatusModelEntity.getStockStatusKey().equals(stockStatusKey)){
                return skuStockStatusModelEntity;
            }
        }
        return null;
    }

    /**
     * @param context 一般为Activity，用来获取intent
     * @return 判断 context 的 intent 是否是为启动TakeStockCountEditorDialog使用。
     * @see #isEnableStart(Intent)
     * @see #startSelectProductActivity(AvoidOnActivityResultStarter, HashMap, ArrayList, AvoidOnActivityResultListener)
     */
    public static boolean isEnableStart(@Nullable Context context) {
        // A context that is not an Activity logs a warning and falls back to the intent of the
        // activity that ActivityTracker reports.
        if(context instanceof Activity){
            return isEnableStart(((Activity)context).getIntent());
        }else{
            LogEx.w(TakeStockCountEditorDialog.class.getSimpleName(), "isEnableStart", "context 居然不是 Activity", context, ActivityTracker.requireActivity());
            return isEnableStart(ActivityTracker.requireActivity().getIntent());
        }
    }
    /**
     * @param intent intent
     * @return 判断 intent 是否是为启动TakeStockCountEditorDialog使用。
     * @see #isEnableStart(Context)
     * @see #startSelectProductActivity(AvoidOnActivityResultStarter, HashMap, ArrayList, AvoidOnActivityResultListener)
     */
    public static boolean isEnableStart(@Nullable Intent intent) {
        if(intent == null){
            return false;
        }
        // True only when this extra equals the simple class name that startSelectProductActivity
        // puts in; a missing or blank value gives false.
        String editorClassName = intent.getStringExtra(INTENT_KEY_STR_EDITOR_CLASS_NAME);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(editorClassName)){
            return false;
        }
        return TakeStockCountEditorDialog.class.getSimpleName().equals(editorClassName);
    }
    /**
     * Shared by startSelectProductActivity, which writes it, and isEnableStart, which reads it.
     */
    private static final String INTENT_KEY_STR_EDITOR_CLASS_NAME = "EDITOR_CLASS_NAME";
    /**
     * 以多选模式启动 SelectProductActivity_MPU_StockStatusSelect
     * @param starter 这里一般为 Activity 或者 Fragment
     * @param storedSelectedSkuAndStockStatusModelListMap 已选SKU的库存状态数据，格式{@link #EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP}
     * @param selectedSkuList 已选择的商品SKU列表
     * @param listener 对应的监听
     * @see #isEnableStart(Context)
     * @see #isEnableStart(Intent)
     */
    public static void startSelectProductActivity(AvoidOnActivityResultStarter starter, @Nullable HashMap<String, ArrayList<TakeStockStockStatusModel>> storedSelectedSkuAndStockStatusModelListMap, ArrayList<String> selectedSkuList, AvoidOnActivityResultListener listener) {
        // selectedSkuList is copied into a new ArrayList, so it must not be null.
        final Intent startIntent = new Intent(starter.getContext(), SelectProductActivity_MPU_StockStatusSelect.class);
        startIntent.putStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS", new ArrayList<>(selectedSkuList));
        startIntent.putExtra("MultiSelectMode", true);
        startIntent.putExtra(INTENT_KEY_STR_EDITOR_CLASS_NAME, TakeStockCountEditorDialog.class.getSimpleName());
        // The stored map is only added when it passes the checks in put2Intent; otherwise the
        // started screen reads an empty map.
        TakeStockCountEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(startIntent, storedSelectedSkuAndStockStatusModelListMap);
        // The starter delivers the activity result to listener instead of the caller's own result
        // handling.
        starter.startActivityForResult(startIntent, listener);
    }

    /**
     * Created in the constructor, so it exists before onCreate attaches it to the list view.
     */
    private TakeStockAdapter_MPU mAdapter;
    /**
     * Measured height of the empty area around the list, recorded once it becomes non-zero; it is
     * the extra room the list may grow into.
     */
    private int mDefaultEmptyHeight;
    /**
     * Content height from the list's first recorded layout change; it serves as the baseline for
     * the height cap.
     */
    private int mDefaultListViewHeight;
    /**
     * 树结构：SKU节点 -> 库存状态节点 -> 批次节点
     */
    @NonNull
    private final List<NLevelRecyclerTreeView.NLevelTreeNode> mSelectedSkuNodeList = new ArrayList<>();
    private final OnEditListener mListener;
    @NonNull private final String mSku;
    @NonNull private final ProductUnitEntity mSkuInfo;
    /**
     * A null or empty list makes show() build a fresh tree with a single new stock-status node.
     */
    @Nullable private final List<TakeStockStockStatusModel> mSelectedStockStatusModelList;
    /**
     * Null means the tap was on the SKU itself; on the fresh path show() replaces null with "01".
     */
    @Nullable private String mUserClickedStockStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.take_stock_count_editor_dialog);
        View emptyView = findViewById(android.R.id.empty);
        // A tap on the empty area runs the tenant setting: one value cancels, one saves as the
        // Save button does, and any other value does nothing.
        emptyView.setOnClickListener(v -> {
            switch (CM01_LesseeCM.isEnableSelectProductAndEditNow_getActionOnTouchOutside()) {
                case "自动取消":
                    cancel();break;
                case "自动保存": onSaveClick(); break;
                default: break;
            }
        });
        // The callback returns false while the height is still 0, so a zero height is not treated
        // as ready.
        ViewUtils.runOnSizeReady(emptyView, () -> {
            mDefaultEmptyHeight = emptyView.getHeight();
            return mDefaultEmptyHeight != 0;
        });
        final NLevelRecyclerTreeView listView = (NLevelRecyclerTreeView) getView(android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnTreeNodeClickListener((t, node) -> true);
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private int mLastHeight = 0;
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Uses the scroll range, which is the content height, rather than the view's
                // current height, which the code below caps.
                int height = listView.computeVerticalScrollRange();
                // Each setLayoutParams call below triggers another layout pass. Skipping unchanged
                // heights stops that from looping.
                if(mLastHeight == height){ return;} else { mLastHeight = height; }
                if(mDefaultListViewHeight == 0){ mDefaultListViewHeight = height; return; }
                // For example, an empty height of 600 and a baseline of 400 give a cap of 1000.
                // Content of 1200 is fixed at 1000 and scrolls, while content of 700 wraps.
                int maxHeight = mDefaultEmptyHeight + mDefaultListViewHeight;
                // Posted rather than applied directly, so the layout params change after the
                // current layout pass instead of during it.
                listView.postDelayed(() -> {
                    if(height >= maxHeight){
                        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxHeight));
                    }else{
                        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                }, 0);
            }
        });
        getView(R.id.btnCancel).setOnClickListener(v -> cancel());
        getView(R.id.btnSave).setOnClickListener(v -> onSaveClick());
    }

    /**
     * Reads only the first SKU node, which show() always adds. It must therefore run after show(),
     * or get(0) throws.
     */
    private void onSaveClick() {
        final ArrayList<TakeStockStockStatusModel> list = new ArrayList<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode : mSelectedSkuNodeList.get(0).getChilds()) {
            TakeStockStockStatusModel takeStockStockStatusModel = new TakeStockStockStatusModel();
            // The status node's ID was set from the model's stock-status key in show(), so
            // String.valueOf restores that key.
            takeStockStockStatusModel.setStockStatusKey(String.valueOf(stockStatusNode.getID()));
            for (NLevelRecyclerTreeView.NLevelTreeNode lotNode : stockStatusNode.getChilds()) {
                // Every lot node must carry a TakeStockLotModel tag, or the cast fails. Lot nodes
                // built in show() carry lot.clone().
                takeStockStockStatusModel.getLotList().add((TakeStockLotModel) lotNode.getTag());
            }
            list.add(takeStockStockStatusModel);
        }
        // The listener receives newly built model objects, and the dialog is dismissed only after
        // onOK returns.
        mListener.onOK(list);
        this.dismiss();
    }

    /**
     * Both cancel flags are set to true. The SKU info is loaded here because show() needs the
     * product name for the root node's label.
     */
    public TakeStockCountEditorDialog(@NonNull Context context, @NonNull String sku, @Nullable String userClickedStockStatus, @Nullable List<TakeStockStockStatusModel> selectedStockStatusModelList, @NonNull OnEditListener listener) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        mSku = sku;
        mListener = listener;
        mSelectedStockStatusModelList = selectedStockStatusModelList;
        mUserClickedStockStatus = userClickedStockStatus;
        mSkuInfo = new ProductUnitEntity.Dao().getSKUInfo(sku);
        // A delete reported by the adapter cancels the dialog first and then calls onDelete; onOK
        // is not called.
        mAdapter = new TakeStockAdapter_MPU(getContext(), mSelectedSkuNodeList, item -> {
            cancel();
            mListener.onDelete();
        });
    }

    @Override
    public void show() {
        // Fresh path: the tree gets one SKU node plus a status node that the adapter adds.
        if(mSelectedStockStatusModelList == null || mSelectedStockStatusModelList.isEmpty()) {
            this.mUserClickedStockStatus = this.mUserClickedStockStatus == null ? "01" : this.mUserClickedStockStatus;
            NLevelRecyclerTreeView.NLevelTreeNode skuNode = new NLevelRecyclerTreeView.NLevelTreeNode(mSku, mSkuInfo.getProductName());
            skuNode.setIsExpanded(true);
            mSelectedSkuNodeList.add(skuNode);
            // super.show() is reached only inside the callback passed to addNewStockStatus, so the
            // dialog appears only when the adapter runs that callback.
            mAdapter.addNewStockStatus(skuNode, this.mUserClickedStockStatus, () -> {
                mAdapter.refresh();
                super.show();
            }, null);
        } else {
            // Starts true for a SKU-level tap (null status), since there is then no status to look
            // for.
            boolean isUserClickedInSku = this.mUserClickedStockStatus == null;
            NLevelRecyclerTreeView.NLevelTreeNode skuNode = new NLevelRecyclerTreeView.NLevelTreeNode(mSku, mSkuInfo.getProductName());
            skuNode.setIsExpanded(true);
            mSelectedSkuNodeList.add(skuNode);
            for (TakeStockStockStatusModel model : mSelectedStockStatusModelList) {
                if(!isUserClickedInSku){
                    // Once a model's key matches the tapped status, the flag stays true for the
                    // rest of the loop.
                    isUserClickedInSku= model.getStockStatusKey().equals(mUserClickedStockStatus);
                }
                // The node ID is the raw status key, which onSaveClick reads back; the label is
                // the status display name.
                NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode = new NLevelRecyclerTreeView.NLevelTreeNode(model.getStockStatusKey(), StockStatusEnum.getStockStatusDisplayName(model.getStockStatusKey()));
                stockStatusNode.setIsExpanded(true);
                skuNode.addChild(stockStatusNode);
                for (TakeStockLotModel lot : model.getLotList()) {
                    // The lot string serves as both ID and label, and the tag holds a clone for
                    // onSaveClick to read back.
                    final NLevelRecyclerTreeView.NLevelTreeNode lotNode = new NLevelRecyclerTreeView.NLevelTreeNode(lot.getLot(), lot.getLot());
                    lotNode.setIsExpanded(true);
                    lotNode.setTag(lot.clone());
                    stockStatusNode.addChild(lotNode);
                }
            }
            // For example, with models for "01" and "02" and a tap on "03", the else branch first
            // adds a node for "03". A tap on "02" shows the dialog at once.
            if(isUserClickedInSku){
                mAdapter.refresh();
                super.show();
            }else{
                mAdapter.addNewStockStatus(skuNode, mUserClickedStockStatus, () -> {
                    mAdapter.refresh();
                    super.show();
                }, null);
            }
        }
    }

    /**
     * onOK receives the rebuilt lists after Save. onDelete follows a delete from the adapter,
     * after the dialog has been cancelled.
     */
    public interface OnEditListener {
        void onOK(ArrayList<TakeStockStockStatusModel> dataList);
        void onDelete();
    }
}
