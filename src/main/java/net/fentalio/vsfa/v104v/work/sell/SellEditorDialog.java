/*
 * Shows a full-screen editor for one SKU in one stock status, with static helpers that pass a map
 * of SKU to status models through an Intent and find or remove one model in it. The constructor
 * builds a tree with one root node whose children each carry a use-type model as tag. onCreate
 * hands that tree to a SellEditorAdapter and forwards its price and stock queries to the listener.
 * Save collects the child tags into a new model for onOK, while cancel drops them.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseFullScreenDialog;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class SellEditorDialog extends BaseFullScreenDialog {
    public static final String INTENT_KEY_STR_EDITOR_CLASS_NAME = "EDITOR_CLASS_NAME";
    public static final String EXTRA_KEY_MAP_SELECTED_SKU_STATUS_AND_SELL_INPUT_DATA_MODEL_MAP = "SelectedSkuStatusAndSellInputDataModelMap";

    private final SellEditorDialogListener mListener;

    /**
     * Stores each entry as a parcelable list under its SKU key in one Bundle, then puts that
     * Bundle in the Intent. A null or empty map still puts an empty Bundle, so the extra is
     * present afterwards.
     */
    public static void SelectedSkuAndStockStatusModelListMap_put2Intent(Intent intent, HashMap<String, ArrayList<SellEditorSkuStatusModel>> original) {
        Bundle bundle = new Bundle();
        if (original != null && original.size() > 0) {
            for (Map.Entry<String, ArrayList<SellEditorSkuStatusModel>> entry : original.entrySet()) {
                bundle.putParcelableArrayList(entry.getKey(), entry.getValue());
            }
        }
        intent.putExtra(EXTRA_KEY_MAP_SELECTED_SKU_STATUS_AND_SELL_INPUT_DATA_MODEL_MAP, bundle);
    }

    /**
     * Turns each Bundle key back into a map key with its list. Returns an empty map, never null,
     * when the extra is missing or empty.
     */
    @NonNull
    public static HashMap<String, ArrayList<SellEditorSkuStatusModel>> SelectedSkuAndStockStatusModelListMap_readFromIntent(@NonNull Intent intent) {
        HashMap<String, ArrayList<SellEditorSkuStatusModel>> result = new HashMap<>();
        Bundle bundle = intent.getBundleExtra(EXTRA_KEY_MAP_SELECTED_SKU_STATUS_AND_SELL_INPUT_DATA_MODEL_MAP);
        if (bundle != null && bundle.size() > 0) {
            for (String key : bundle.keySet()) {
                ArrayList<SellEditorSkuStatusModel> value = bundle.getParcelableArrayList(key);
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * Returns the first model in the SKU's list whose first use-type entry has the given status
     * key, skipping models with no use types. Only element 0 is checked, so a model is identified
     * by its first entry's status. Returns null if the SKU is absent, its list is empty or nothing
     * matches.
     */
    public static SellEditorSkuStatusModel getModel(HashMap<String, ArrayList<SellEditorSkuStatusModel>> skuStatusModelListMap, String sku, String stockStatusKey) {
        ArrayList<SellEditorSkuStatusModel> list = skuStatusModelListMap.get(sku);
        if (list != null && !list.isEmpty()) {
            for (SellEditorSkuStatusModel model : list) {
                if(!model.getUseTypeList().isEmpty() && model.getUseTypeList().get(0).getStockStatusKey().equals(stockStatusKey)){
                    return model;
                }
            }
        }
        return null;
    }
    /**
     * True only when the extra equals this class's simple name, "SellEditorDialog". A null Intent,
     * a blank value or any other name gives false.
     */
    public static boolean isEnableStart(@Nullable Intent intent) {
        if (intent == null) return false;
        String className = intent.getStringExtra(INTENT_KEY_STR_EDITOR_CLASS_NAME);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(className)) return false;
        return SellEditorDialog.class.getSimpleName().equals(className);
    }

    /**
     * Removes at most one model, the first one matched by the same rule as getModel. Does nothing
     * when the SKU has no list.
     */
    public static void removeModel(HashMap<String, ArrayList<SellEditorSkuStatusModel>> skuStatusModelListMap, String sku, String stockStatusKey) {
        ArrayList<SellEditorSkuStatusModel> list = skuStatusModelListMap.get(sku);
        if (list != null) {
            Iterator<SellEditorSkuStatusModel> iterator = list.iterator();
            while (iterator.hasNext()) {
                List<SellEditorUseTypeModel> useTypeList = iterator.next().getUseTypeList();
                if(!useTypeList.isEmpty() && stockStatusKey.equals(useTypeList.get(0).getStockStatusKey())){
                    iterator.remove();
                    return;
                }
            }
        }
    }

    /**
     * Tree given to the adapter: one root for the edited SKU and status. onSaveClick reads the
     * children's tags back from here.
     */
    private final @NonNull List<NLevelRecyclerTreeView.NLevelTreeNode> mSelectedSkuStatusNodeList = new ArrayList<>();

    public SellEditorDialog(@NonNull Context context, @NonNull String sku, @NonNull String stockStatusKey, @Nullable SellEditorSkuStatusModel model, @NonNull SellEditorDialogListener listener) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        mListener = listener;
        NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode = new NLevelRecyclerTreeView.NLevelTreeNode();
        skuStatusNode.setIsExpanded(true);
        // The root ID joins both keys, e.g. sku "A100" and status "S1" give "A100S1".
        skuStatusNode.setID(sku + stockStatusKey);
        mSelectedSkuStatusNodeList.add(skuStatusNode);

        // With no model, or one with no use types, a single default child with use type key "01"
        // is built, tagged with the SKU and status. Otherwise there is one child per existing use
        // type, in list order.
        if (model == null || model.getUseTypeList().isEmpty()) {
            NLevelRecyclerTreeView.NLevelTreeNode useTypeNode = new NLevelRecyclerTreeView.NLevelTreeNode("01", C042.getUseTypeLongName("01"));
            useTypeNode.setIsExpanded(true);
            useTypeNode.setTag(new SellEditorUseTypeModel().setSku(sku).setStockStatusKey(stockStatusKey).setUseTypeKey("01"));
            skuStatusNode.addChild(useTypeNode);
        } else {
            for (SellEditorUseTypeModel useTypeModel : model.getUseTypeList()) {
                NLevelRecyclerTreeView.NLevelTreeNode useTypeNode = new NLevelRecyclerTreeView.NLevelTreeNode(useTypeModel.getUseTypeKey(), C042.getUseTypeLongName(useTypeModel.getUseTypeKey()));
                useTypeNode.setIsExpanded(true);
                useTypeNode.setTag(useTypeModel.clone());//复制一份，取消编辑时不影响原始数据
                skuStatusNode.addChild(useTypeNode);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sell_price_count_editor_dialog);
        View vEmpty = findViewById(android.R.id.empty);

        // The switch on the returned string either does nothing, calls cancel() or runs
        // onSaveClick(). A value matching no case also does nothing.
        vEmpty.setOnClickListener(v -> {
            switch (CM01_LesseeCM.isEnableSelectProductAndEditNow_getActionOnTouchOutside()) {
                case "啥都不做":
                    break;
                case "自动取消":
                    cancel();
                    break;
                case "自动保存":
                    onSaveClick();
                    break;
            }
        });
        // Records the empty area's laid-out height, which is the room the list may later grow
        // into.
        ViewUtils.runOnSizeReady(vEmpty, () -> {
            mDefaultEmptyHeight = vEmpty.getHeight();
            return mDefaultEmptyHeight != 0;
        });

        NLevelRecyclerTreeView listView = getView(android.R.id.list);

        listView.setOnTreeNodeClickListener((v, node) -> true);

        // onSaveClick saves whatever the node tags hold, so any edits the adapter makes to them
        // are what reach onOK. onDelete dismisses before notifying the listener.
        listView.setAdapter(new SellEditorAdapter(getContext(), mSelectedSkuStatusNodeList, false, new SellEditorAdapterListener() {
            @Override
            public void onDelete(String sku, String stockStatusKey) {
                dismiss();
                mListener.onDelete(sku, stockStatusKey);
            }

            @Override
            public StockOperationPresentation_MPU getStockOperationPresentation() {
                return mListener.getStockOperationPresentation();
            }

            @Override
            public boolean isEnableShowReadOnlyStockCount() {
                return mListener.isEnableShowReadOnlyStockCount();
            }

            @Override
            public boolean isHadValidStockCount() {
                return mListener.isHadValidStockCount();
            }

            @Override
            public double getFinalMinPrice(ProductUnitEntity unitEntity, String useType) {
                return mListener.getFinalMinPrice(unitEntity, useType);
            }

            @Override
            public double getFinalMaxPrice(ProductUnitEntity unitEntity, String useType) {
                return mListener.getFinalMaxPrice(unitEntity, useType);
            }

            @Override
            public String getFinalPrice(ProductUnitEntity unitEntity, String useType) {
                return mListener.getFinalPrice(unitEntity, useType);
            }
        }));

        final NLevelRecyclerTreeView finalListView = listView;
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private int mLastHeight = 0;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Uses content height, not view height, so the check follows rows as they change.
                // Layouts with an unchanged height return at once.
                final int height = finalListView.computeVerticalScrollRange();
                if (mLastHeight == height) return;
                mLastHeight = height;
                if (mDefaultListViewHeight == 0) {
                    mDefaultListViewHeight = height;
                    return;
                }

                // The cap is the list's first height plus the empty area. E.g. with empty 600 and
                // list 200 the cap is 800, so content of 950 fixes the list at 800 and content of
                // 500 makes it wrap. The change is posted so it applies in a later layout pass,
                // not inside this callback.
                final int maxHeight = mDefaultEmptyHeight + mDefaultListViewHeight;
                finalListView.postDelayed(() -> {
                    if (height >= maxHeight) {
                        finalListView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight));
                    } else {
                        finalListView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                }, 0);
            }
        });

        getView(R.id.btnCancel).setOnClickListener(v -> cancel());
        getView(R.id.btnSave).setOnClickListener(v -> onSaveClick());
    }

    private int mDefaultEmptyHeight;
    private int mDefaultListViewHeight;

    /**
     * Builds a fresh model from every child tag in tree order, so onOK receives the edited copies,
     * not the model passed in. The listener runs before dismiss.
     */
    private void onSaveClick() {
        SellEditorSkuStatusModel model = new SellEditorSkuStatusModel();
        for (NLevelRecyclerTreeView.NLevelTreeNode allNode : mSelectedSkuStatusNodeList) {
            for (NLevelRecyclerTreeView.NLevelTreeNode skuChildNode : allNode.getChilds()) {
                model.getUseTypeList().add((SellEditorUseTypeModel) skuChildNode.getTag());
            }
        }
        mListener.onOK(model);
        dismiss();
    }
}
