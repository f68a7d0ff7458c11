/*
 * Full-screen dialog for editing one SKU's entries as a three-level tree: the product at the root,
 * its use types below it, and lots under each use type. show() builds the tree from the caller's
 * use-type models, cloning each lot so edits stay in the dialog until saved, and makes sure a "01"
 * use type exists before displaying. Saving walks the tree back into new use-type models for
 * OnEditListener.onOK, while the adapter's delete action cancels the dialog and calls onDelete.
 * Static helpers carry a map from SKU key to use-type model list through a Bundle intent extra and
 * look entries up in it.
 */
package net.fentalio.vsfa.v117v.stock.add;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.BaseFullScreenDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;

public class PurchaseAndStockInAddEditorDialog extends BaseFullScreenDialog {
    /**
     * SKU key; also the ID of the root tree node built in show().
     */
    private final String mSku;
    /**
     * Product details looked up from the SKU once in the constructor; its product name labels the
     * root node.
     */
    private final ProductUnitEntity mSkuInfo;
    /**
     * Use-type models passed in by the caller; only read in show() and never written back, since
     * saving builds fresh lists.
     */
    @Nullable private final List<PurchaseAndStockInAddUseTypeModel> mSelectedUseTypeModelList;
    /**
     * Tree roots shared with the adapter; each show() adds one product node, and onSaveClick reads
     * the first root.
     */
    @NonNull private final List<NLevelRecyclerTreeView.NLevelTreeNode> mSelectedSkuNodeList = new ArrayList<>();
    private final OnEditListener mListener;
    private final PurchaseAndStockInAddAdapter mAdapter;
    /**
     * Content height the list reported when its height first changed from zero; together with the
     * empty area's height it sets the list's height cap.
     */
    private int mDefaultListViewHeight;
    /**
     * Height of the empty area outside the list, recorded once it has been laid out.
     */
    private int mDefaultEmptyHeight;

    public PurchaseAndStockInAddEditorDialog(@NonNull Context context,
                                             @NonNull String selectedSKU,
                                             @Nullable List<PurchaseAndStockInAddUseTypeModel> selectedUseTypeModelList,
                                             boolean showPriceInfo,
                                             @Nullable Bundle pidAndPriceInfoMap,
                                             @NonNull OnEditListener listener) {
        super(context);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        mSku = selectedSKU;
        mListener = listener;
        mSelectedUseTypeModelList = selectedUseTypeModelList;
        mSkuInfo = new ProductUnitEntity.Dao().getSKUInfo(selectedSKU);
        // Deleting from the adapter closes the dialog with cancel() and then tells the listener,
        // so no onOK follows.
        mAdapter = new PurchaseAndStockInAddAdapter(getContext(),mSelectedSkuNodeList, item ->
        {
            cancel();
            listener.onDelete();
        });
        mAdapter.setEnableShowPriceInfo(showPriceInfo);
        mAdapter.setPidAndPriceInfoMap(pidAndPriceInfoMap);
    }

    public interface OnEditListener{
        void onOK(ArrayList<PurchaseAndStockInAddUseTypeModel> useTypeModelList);
        void onDelete();
    }

    /**
     * Intent extra naming the editor class the launching screen asked for; isEnableStart compares
     * it with this class's simple name.
     */
    public static final String INTENT_KEY_STR_EDITOR_CLASS_NAME = "EDITOR_CLASS_NAME";
    /**
     * When the context is not an Activity, logs a warning and falls back to the intent of the
     * activity ActivityTracker reports, so a non-Activity context still gets an answer.
     */
    public static boolean isEnableStart(@Nullable Context context) {
        if(context instanceof Activity){
            return isEnableStart(((Activity) context).getIntent());
        }else{
            LogEx.w(PurchaseAndStockInAddEditorDialog.class.getSimpleName(),"isEnableStart",
                    "context 居然不是 Activity", context, ActivityTracker.requireActivity());
            return isEnableStart(ActivityTracker.requireActivity().getIntent());
        }
    }
    public static boolean isEnableStart(@Nullable Intent intent) {
        if(intent == null){
            return false;
        }else{
            String editorClassName = intent.getStringExtra(INTENT_KEY_STR_EDITOR_CLASS_NAME);
            if(TextUtils.isEmptyOrOnlyWhiteSpace(editorClassName)){
                return false;
            }
            // True only when the extra equals this class's simple name exactly; a null intent, or
            // a blank or different class name, yields false.
            return PurchaseAndStockInAddEditorDialog.class.getSimpleName().equals(editorClassName);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.price_count_lot_editor_dialog);
        View emptyView = findViewById(android.R.id.empty);
        // A tap on the empty area outside the list follows the configured touch-outside action:
        // cancel, save through onSaveClick, or do nothing; any unmatched value also does nothing.
        emptyView.setOnClickListener(v -> {
            switch (CM01_LesseeCM.isEnableSelectProductAndEditNow_getActionOnTouchOutside()) {
                case "自动取消":
                    cancel(); break;
                case "自动保存":
                    onSaveClick(); break;
                case "啥都不做": break;
            }
        });
        // Records the empty area's height and reports whether it is non-zero yet.
        ViewUtils.runOnSizeReady(emptyView, () -> {
            mDefaultEmptyHeight = emptyView.getHeight();
            return mDefaultEmptyHeight != 0;
        });

        NLevelRecyclerTreeView listView = (NLevelRecyclerTreeView) getView(android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnTreeNodeClickListener((v, node) -> true);
        // Lets the list grow with its content up to a cap, then fixes its height so it scrolls.
        // Example: an empty area of 600 px and a first content height of 400 px give a 1000 px
        // cap. A later content height of 1200 px fixes the list at 1000 px, while 700 px makes it
        // wrap its content.
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private int mLastHeight = 0;
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int expectHeight = listView.computeVerticalScrollRange();
                // Skips layout passes where the content height is unchanged, which also stops the
                // layout-param change below from re-triggering the resize.
                if(mLastHeight == expectHeight) {
                    return;
                }else {
                    mLastHeight = expectHeight;
                    // The first non-zero content height becomes the list's default height, and no
                    // resize happens on that pass.
                    if (mDefaultListViewHeight == 0) {
                        mDefaultListViewHeight = expectHeight;
                    } else {
                        int maxHeightExpect = mDefaultEmptyHeight + mDefaultListViewHeight;
                        // Posted rather than applied at once, so the new layout params are set
                        // after the current layout pass has finished.
                        listView.postDelayed(() -> {
                            if (expectHeight >= maxHeightExpect) {
                                listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxHeightExpect));
                            } else {
                                listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            }
                        }, 0);
                    }
                }
            }
        });

        getView(R.id.btnCancel).setOnClickListener(v -> cancel());
        getView(R.id.btnSave).setOnClickListener(v -> {
            onSaveClick();
        });
    }

    /**
     * Rebuilds use-type models from the first root's children. Each use-type node's ID becomes the
     * key, and the lot models stored as tags on its child nodes, possibly edited in the dialog,
     * become its lot list. The caller receives these new lists through onOK, and then the dialog
     * is dismissed.
     */
    private void onSaveClick() {
        ArrayList<PurchaseAndStockInAddUseTypeModel> mSelectedUseTypeModelList = new ArrayList<>();
        for(NLevelRecyclerTreeView.NLevelTreeNode skuNode: mSelectedSkuNodeList.get(0).getChilds()){
            PurchaseAndStockInAddUseTypeModel useTypeModel = new PurchaseAndStockInAddUseTypeModel();
            useTypeModel.setUseTypeKey(String.valueOf(skuNode.getID()));
            for(NLevelRecyclerTreeView.NLevelTreeNode lotNode: skuNode.getChilds()) {
                useTypeModel.getLotList().add((PurchaseAndStockInAddLotModel)lotNode.getTag());
            }
            mSelectedUseTypeModelList.add(useTypeModel);
        }
        mListener.onOK(mSelectedUseTypeModelList);
        dismiss();
    }

    /**
     * Builds the tree before showing. With caller models, each use type becomes an expanded node
     * and each lot an expanded leaf holding a clone of the lot model. The dialog is shown directly
     * when a "01" use type is already present. Otherwise, and also when no models were given, the
     * adapter first adds a "01" use type to the product node, and the dialog is shown from its
     * completion callback.
     */
    @Override
    public void show() {
        if(mSelectedUseTypeModelList != null && !mSelectedUseTypeModelList.isEmpty()){
            NLevelRecyclerTreeView.NLevelTreeNode productNode = new NLevelRecyclerTreeView.NLevelTreeNode(mSku, mSkuInfo.getProductName());
            productNode.setIsExpanded(true);
            mSelectedSkuNodeList.add(productNode);
            boolean isExistDefaultUseType = false;
            for(PurchaseAndStockInAddUseTypeModel useTypeModel : mSelectedUseTypeModelList) {
                // Once a "01" key has been seen the flag stays true; later use types are not
                // checked.
                if(!isExistDefaultUseType){
                    isExistDefaultUseType = useTypeModel.getUseTypeKey().equals("01");
                }
                NLevelRecyclerTreeView.NLevelTreeNode useTypeNode = new NLevelRecyclerTreeView.NLevelTreeNode(useTypeModel.getUseTypeKey(), PurchaseAndStockInEnum.getUseTypeName(useTypeModel.getUseTypeKey()));
                useTypeNode.setIsExpanded(true);
                productNode.addChild(useTypeNode);
                for (PurchaseAndStockInAddLotModel lotModel : useTypeModel.getLotList()) {
                    NLevelRecyclerTreeView.NLevelTreeNode lotNode = new NLevelRecyclerTreeView.NLevelTreeNode(lotModel.getLot(), lotModel.getLot());
                    lotNode.setIsExpanded(true);
                    // The clone copies the lot's maps, so edits in the dialog leave the caller's
                    // models untouched unless saved.
                    lotNode.setTag(lotModel.clone());
                    useTypeNode.addChild(lotNode);
                }
            }
            if(isExistDefaultUseType){
                mAdapter.refresh();
                super.show();
            }else{
                mAdapter.addNewUseType(productNode, "01", () -> {
                    mAdapter.refresh();
                    // Calls the base show(), not this override, so the tree is not built a second
                    // time.
                    PurchaseAndStockInAddEditorDialog.super.show();
                },null);
            }
        }else{
            NLevelRecyclerTreeView.NLevelTreeNode productNode = new NLevelRecyclerTreeView.NLevelTreeNode(mSku, mSkuInfo.getProductName());
            productNode.setIsExpanded(true);
            mSelectedSkuNodeList.add(productNode);
            mAdapter.addNewUseType(productNode, "01", () -> {
                mAdapter.refresh();
                PurchaseAndStockInAddEditorDialog.super.show();
            },null);
        }
    }

    /**
     * 格式: key=SKU, val=useTypeKey01,useTypeKey02...
     */
    @NonNull
    public static HashMap<String/*sku_key*/, ArrayList<PurchaseAndStockInAddUseTypeModel>>
    SelectedSkuAndUseTypeModelListMap_convertBundle2Map(@Nullable final Bundle value) {
        // Each Bundle key is a SKU key whose value is that SKU's use-type model list; a null or
        // empty Bundle gives an empty map, never null.
        HashMap<String/*sku_key*/, ArrayList<PurchaseAndStockInAddUseTypeModel>> ret = new HashMap<>();
        if(value != null && value.size() > 0){
            for(String sku_key: value.keySet()){
                ret.put(sku_key,value.getParcelableArrayList(sku_key));
            }
        }
        return ret;
    }
    @NonNull
    public static Bundle SelectedSkuAndUseTypeModelListMap_convertMap2Bundle(
            @Nullable final HashMap<String/*sku_key*/, ArrayList<PurchaseAndStockInAddUseTypeModel>> value) {
        // Reverse of the Bundle-to-map conversion: each SKU key is stored as its own parcelable
        // list entry.
        Bundle ret = new Bundle();
        if(value != null && value.size() > 0){
            for(Map.Entry<String/*sku_key*/, ArrayList<PurchaseAndStockInAddUseTypeModel>> sku_key: value.entrySet()){
                ret.putParcelableArrayList(sku_key.getKey(),sku_key.getValue());
            }
        }
        return ret;
    }

    public static final String EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP = "SelectedSkuAndUseTypeModelListMap";
    /**
     * Writes the map into the intent only after checking its shape: a HashMap whose values are
     * ArrayLists whose first element, if any, is a PurchaseAndStockInAddUseTypeModel. A null
     * value, an empty map or any failed check returns without writing anything, and only the first
     * element of each list is type-checked.
     */
    public static void SelectedSkuAndUseTypeModelListMap_put2Intent(final Intent intent,final Object value){
        if(value == null){
            return;
        }
        if(!(value instanceof HashMap)){
            return;
        }
        HashMap map = (HashMap)value;
        if(map.isEmpty()){
            return;
        }
        for(Object valueItem00: map.entrySet()){
            if(!(valueItem00 instanceof Map.Entry)){
                return;
            }
            if(!(((Map.Entry) valueItem00).getValue() instanceof ArrayList)){
                return;
            }
            if(!((ArrayList) ((Map.Entry) valueItem00).getValue()).isEmpty()
                    && !(((ArrayList) ((Map.Entry) valueItem00).getValue()).get(0) instanceof PurchaseAndStockInAddUseTypeModel)){
                return;
            }
        }
        intent.putExtra(EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP, SelectedSkuAndUseTypeModelListMap_convertMap2Bundle(map));
    }
    @NonNull
    public static HashMap<String/*sku_key*/, ArrayList<PurchaseAndStockInAddUseTypeModel>> SelectedSkuAndUseTypeModelListMap_readFromIntent(@NonNull final Intent intent) {
        // A missing extra yields an empty map through the Bundle conversion.
        return SelectedSkuAndUseTypeModelListMap_convertBundle2Map(intent.getBundleExtra(EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP));
    }


    @NonNull
    public static List<String> getSelectedProductSkuAndStatusList(HashMap<String/*sku_key*/, ArrayList<PurchaseAndStockInAddUseTypeModel>> SelectedSkuAndUseTypeModelListMap) {
        // Returns each SKU key with "01" appended, without duplicates; for example, key "P100"
        // gives "P10001". A null or empty map gives an empty list.
        if(SelectedSkuAndUseTypeModelListMap == null || SelectedSkuAndUseTypeModelListMap.isEmpty()){
            return new ArrayList<>();
        }
        List<String> ret = new ArrayList<>();
        Iterator entries = SelectedSkuAndUseTypeModelListMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = ((String) entry.getKey()) + "01";
            if (!ret.contains(key)){
                ret.add(key);
            }
        }
        return ret;
    }

    @Nullable
    public static PurchaseAndStockInAddUseTypeModel getUseTypeModel(HashMap<String/*sku_key*/, ArrayList<PurchaseAndStockInAddUseTypeModel>> SelectedSkuAndUseTypeModelListMap
            , String skuKey, String useTypeKey) {
        if(SelectedSkuAndUseTypeModelListMap == null || SelectedSkuAndUseTypeModelListMap.isEmpty()){
            return null;
        }
        // Returns the first use-type model in the SKU's list whose key equals useTypeKey, or null
        // when the map is null or empty, the SKU is absent or no key matches.
        ArrayList<PurchaseAndStockInAddUseTypeModel> useTypeList = SelectedSkuAndUseTypeModelListMap.get(skuKey);
        if(useTypeList != null) {
            for (PurchaseAndStockInAddUseTypeModel useType : useTypeList) {
                if (useType.getUseTypeKey().equals(useTypeKey)) {
                    return useType;
                }
            }
        }
        return null;
    }
}
