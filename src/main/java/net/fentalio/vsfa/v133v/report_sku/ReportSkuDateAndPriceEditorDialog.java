/*
 * Full-screen dialog that edits the stock-status, price and lot entries of one SKU, held in a map
 * keyed by SKU plus stock-status code. The constructor looks up the SKU and builds the adapter,
 * whose delete callback closes the dialog. onCreate wires the views, and once the blank area has a
 * size, showListView fills the tree from the map. The list height is then capped to that blank
 * area. Saving walks the tree back into models and hands the first SKU's list to the listener.
 * Static helpers move the map through a Bundle or Intent and check whether an Intent names this
 * class as the editor.
 */
package net.fentalio.vsfa.v133v.report_sku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseFullScreenDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;

public class ReportSkuDateAndPriceEditorDialog extends BaseFullScreenDialog
{
    public interface OnEditListener
    {
        void onOK(ArrayList<ReportSkuDateAndPriceModel> list);
        void onDelete();
    }

    /**
     * The SKU code; it is joined with the stock status to form the key the adapter builds nodes
     * from.
     */
    private final String mSku;

    /**
     * Passed unchanged to the adapter when the tree is built.
     */
    private final int mCollectMode;
    private final OnEditListener mListener;

    /**
     * Height of the blank area, used as the list's maximum height; stays 0 until that view has
     * been measured.
     */
    private int mDefaultEmptyHeight;
    private final ReportSkuDateAndPriceAdapter mAdapter;

    /**
     * The caller's map instance is kept as is, not copied, and the tree is built from it.
     */
    private final HashMap<String, ArrayList<ReportSkuDateAndPriceModel>> mSelectedSkuAndStockStatusModelListMap;
    /**
     * Replaced by "01" through ifEmptyOrOnlyWhiteSpaceThenDefault when the caller passes nothing
     * usable.
     */
    @Nullable
    private String mUserClickedStockStatus;
    private int mDefaultListViewHeight;

    private final ProductUnitEntity mSkuInfo;

    public ReportSkuDateAndPriceEditorDialog(@NonNull AvoidOnActivityResultStarter starter,
                                             @NonNull String sku,
                                             @Nullable String userClickedStockStatus,
                                             @NonNull int collectMode,
                                             @Nullable HashMap<String, ArrayList<ReportSkuDateAndPriceModel>> selectedSkuAndStockStatusModelListMap,
                                             @NonNull OnEditListener listener) {
        super(starter.getContext());

        // Back press and touches outside the window cancel; taps on the blank view inside the
        // layout are handled separately in onCreate.
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);

        mSku = sku;
        mListener = listener;
        mSelectedSkuAndStockStatusModelListMap = selectedSkuAndStockStatusModelListMap;
        mUserClickedStockStatus = TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(userClickedStockStatus, "01");
        mCollectMode = collectMode;

        // Queried once, on the thread that constructs the dialog.
        mSkuInfo = new ProductUnitEntity.Dao().getSKUInfo(mSku);

        // The delete callback cancels the dialog before notifying the listener, so a delete never
        // also reports onOK.
        mAdapter = new ReportSkuDateAndPriceAdapter(starter,null, null,v->{
            ReportSkuDateAndPriceEditorDialog.this.cancel();
            listener.onDelete();
        });
    }

    /**
     * Reads every key of the Bundle as a parcelable list; a null or empty Bundle yields an empty
     * map, never null.
     */
    @NonNull
    public static HashMap<String, ArrayList<ReportSkuDateAndPriceModel>> SelectedSkuAndStockStatusModelListMap_convertBundle2Map(@Nullable Bundle bundle)
    {
        HashMap<String, ArrayList<ReportSkuDateAndPriceModel>> map = new HashMap<>();
        if(bundle != null && bundle.size() > 0){
            for (String key : bundle.keySet()) {
                map.put(key, bundle.getParcelableArrayList(key));
            }
        }
        return map;
    }
    /**
     * Inverse of convertBundle2Map. putParcelableArrayList requires the model type to be
     * Parcelable.
     */
    @NonNull
    public static Bundle SelectedSkuAndStockStatusModelListMap_convertMap2Bundle(@Nullable  HashMap<String, ArrayList<ReportSkuDateAndPriceModel>> map)
    {
        Bundle bundle = new Bundle();
        if(map != null && map.size() > 0){
            for (Map.Entry<String, ArrayList<ReportSkuDateAndPriceModel>> entry : map.entrySet()) {
                bundle.putParcelableArrayList(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }

    /**
     * Extra under which the map travels as a nested Bundle.
     */
    public static final String EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP = "SelectedSkuAndStockStatusModelListMap";
    /**
     * Extra naming the editor class; isEnableStart compares it with this class's simple name.
     */
    public static final String INTENT_KEY_STR_EDITOR_CLASS_NAME = "EDITOR_CLASS_NAME";

    /**
     * Writes the extra only for a non-empty HashMap whose values pass the shape check; for
     * anything else the intent is left untouched.
     */
    public static void SelectedSkuAndStockStatusModelListMap_put2Intent(Intent intent, Object selectedCount){
        if(selectedCount == null || !(selectedCount instanceof HashMap)) {
            return;
        }
        HashMap map = (HashMap) selectedCount;
        if(map.isEmpty()) {
            return;
        }
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            // Only the first element of each list is checked, and empty lists pass. For example,
            // {"A01": []} is written, while a list starting with a String stops the whole put.
            if(!(entry.getValue() instanceof ArrayList) || (!((ArrayList) entry.getValue()).isEmpty() && !(((ArrayList) entry.getValue()).get(0) instanceof ReportSkuDateAndPriceModel))) {
                return;
            }
        }
        intent.putExtra(EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP, SelectedSkuAndStockStatusModelListMap_convertMap2Bundle(map));
    }

    /**
     * When the extra is missing, getBundleExtra yields null, which convertBundle2Map turns into an
     * empty map.
     */
    @NonNull
    public static HashMap<String, ArrayList<ReportSkuDateAndPriceModel>> SelectedSkuAndStockStatusModelListMap_readFromIntent(@NonNull Intent intent){
        return SelectedSkuAndStockStatusModelListMap_convertBundle2Map(intent.getBundleExtra(EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP));
    }

    /**
     * Finds the list for skuStatusKey, then returns its first model whose stock status key
     * matches. Returns null if the map is null or empty, the key is absent, or nothing matches.
     */
    @Nullable
    public static ReportSkuDateAndPriceModel getStockStatusModel(HashMap<String, ArrayList<ReportSkuDateAndPriceModel>> selectedSkuAndStockStatusModelListMap, String skuStatusKey, String stockStatusKey){
        if(selectedSkuAndStockStatusModelListMap == null || selectedSkuAndStockStatusModelListMap.isEmpty()){
            return null;
        }
        ArrayList<ReportSkuDateAndPriceModel> skuStatusList = selectedSkuAndStockStatusModelListMap.get(skuStatusKey);
        if(skuStatusList != null) {
            for (ReportSkuDateAndPriceModel stockStatusModel : skuStatusList) {
                if (stockStatusModel.getStockStatusKey().equals(stockStatusKey)) {
                    return stockStatusModel;
                }
            }
        }
        return null;
    }

    /**
     * A non-Activity context is logged as a warning, and the check falls back to the intent of the
     * Activity reported by ActivityTracker.requireActivity().
     */
    public static boolean isEnableStart(@Nullable Context skuOCRStartContext) {
        if(skuOCRStartContext instanceof Activity){
            return isEnableStart(((Activity) skuOCRStartContext).getIntent());
        }else {
            LogEx.w(ReportSkuDateAndPriceEditorDialog.class.getSimpleName(), "isEnableStart", "context 居然不是 Activity", skuOCRStartContext, ActivityTracker.requireActivity());
            return isEnableStart(ActivityTracker.requireActivity().getIntent());
        }
    }

    /**
     * Returns true only when the extra equals this class's simple name exactly; a missing or blank
     * extra returns false.
     */
    public static boolean isEnableStart(@Nullable Intent skuOcrStartIntent) {
        if(skuOcrStartIntent == null) return false;
        String skuOCRClassName = skuOcrStartIntent.getStringExtra(INTENT_KEY_STR_EDITOR_CLASS_NAME);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(skuOCRClassName)) return false;
        return ReportSkuDateAndPriceEditorDialog.class.getSimpleName().equals(skuOCRClassName);
    }

    public ReportSkuDateAndPriceAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Returns the same instance the dialog edits, not a copy.
     */
    public HashMap<String, ArrayList<ReportSkuDateAndPriceModel>> getSelectedSkuAndStockStatusModelListMap() {
        return mSelectedSkuAndStockStatusModelListMap;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_stock_count_editor_dialog);

        View empty = findViewById(android.R.id.empty);

        empty.setOnClickListener( v -> {
            // The configured action decides what a tap on the blank area does: one value cancels,
            // one saves, and one does nothing. Any other value also falls through the switch with
            // no effect.
            String strAction = CM01_LesseeCM.isEnableSelectProductAndEditNow_getActionOnTouchOutside();
            switch (strAction){
                case "自动取消":
                    ReportSkuDateAndPriceEditorDialog.this.cancel();
                    break;
                case "自动保存":
                    onSaveClick();
                    break;
                case "啥都不做":
                    break;
            }
        });

        //记录空白区域高度，用作列表的最大可见高度
        ViewUtils.runOnSizeReady(empty, ()->{
            // The list is filled only after the blank view has been laid out. The returned flag
            // tells runOnSizeReady whether a non-zero height was recorded.
            showListView();
            mDefaultEmptyHeight = empty.getHeight();
            return mDefaultEmptyHeight != 0;
        });

        final NLevelRecyclerTreeView listView = (NLevelRecyclerTreeView)getView(android.R.id.list);
        listView.setAdapter(mAdapter);
        // Every node click is reported as handled, with no action of its own.
        listView.setOnTreeNodeClickListener((v, node) -> true);
        //内容高度超过空白区域高度时，限定列表高度，否则按内容高度显示
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private int mLastHeight = 0;
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                // computeVerticalScrollRange measures the full content height, not just the
                // visible part.
                final int height = listView.computeVerticalScrollRange();
                if(mLastHeight == height) return;
                mLastHeight = height;//防重复
                // The height is captured at layout time. If the blank area has not been measured
                // yet, it is 0, and any content height takes the first branch.
                final int lDefaultEmptyHeight = mDefaultEmptyHeight;
                // Deferred with postDelayed rather than changing layout params inside the layout
                // callback. For example, with 900 px of content and a 600 px blank area the list
                // is fixed at 600 and scrolls; with 400 px it wraps its content.
                listView.postDelayed(()->{
                    if(height >= lDefaultEmptyHeight){
                        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,lDefaultEmptyHeight));
                    }else{
                        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));//按照原高度显示
                    }
                },0);
            }
        });

        getView(R.id.btnCancel).setOnClickListener(v -> ReportSkuDateAndPriceEditorDialog.this.cancel());
        getView(R.id.btnSave).setOnClickListener(v -> onSaveClick());

    }
    private void onSaveClick(){
        // With nothing to save the dialog is cancelled rather than dismissed, and the listener is
        // not called.
        if (mAdapter.getCount() == 0 || mAdapter.getOriginaItems() == null) {
            ReportSkuDateAndPriceEditorDialog.this.cancel();
            return;
        }
        //只处理第一个产品
        for (NLevelRecyclerTreeView.NLevelTreeNode skuNode:mAdapter.getOriginaItems()){
            final ArrayList<ReportSkuDateAndPriceModel> stockStatusList = new ArrayList<>();
            for (NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode:skuNode.getChilds()){
                // Reuses the model stored on the node if there is one, otherwise starts a new
                // model.
                ReportSkuDateAndPriceModel stockStatusModel = (ReportSkuDateAndPriceModel)stockStatusNode.getTag();
                if(stockStatusModel == null){
                    stockStatusModel = new ReportSkuDateAndPriceModel();
                }else{
                    // The price and lots are cleared so they are rebuilt from the current
                    // children; without this, lots that were already saved would be added twice.
                    stockStatusModel.setPriceInfoModel(null);
                    stockStatusModel.getLotList().clear();
                }
                // The stock status key comes from the node's ID turned into a string.
                final String stockStatusModelStockStatusKey = String.valueOf(stockStatusNode.getID());
                stockStatusModel.setStockStatusKey(stockStatusModelStockStatusKey);
                for (NLevelRecyclerTreeView.NLevelTreeNode childNode:stockStatusNode.getChilds()){
                    // Child nodes without a tag are skipped. If there are several price nodes, the
                    // last one wins; lots are appended in tree order.
                    if(childNode.getTag() == null) continue;
                    if(childNode instanceof ReportSkuDateAndPriceAdapter.PriceNode) {
                        stockStatusModel.setPriceInfoModel((ReportSkuDateAndPriceModel.PriceInfoModel) childNode.getTag());
                    }
                    if(childNode instanceof ReportSkuDateAndPriceAdapter.LotNode) {
                        stockStatusModel.getLotList().add((ReportSkuDateAndPriceModel.LotModel) childNode.getTag());
                    }
                }
                stockStatusList.add(stockStatusModel);
            }
            // The listener gets the list before the dialog closes.
            mListener.onOK(stockStatusList);
            break;
        }
        // dismiss rather than cancel, so a save is never reported to a cancel listener.
        ReportSkuDateAndPriceEditorDialog.this.dismiss();
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Builds the tree from a single key. For example, SKU "P100" with the default status "01"
     * gives "P10001". The LinkedHashMap keeps the nodes in insertion order, and the adapter's
     * items are replaced and refreshed.
     */
    private void showListView(){
        LinkedHashMap<String, NLevelRecyclerTreeView.NLevelTreeNode> skuList = new LinkedHashMap<>();
        mAdapter.addSkuStatusList2SkuNodeList(skuList, Collections.singletonList(mSku + mUserClickedStockStatus),
                mSelectedSkuAndStockStatusModelListMap,
                mCollectMode);
        mAdapter.setOriginalItems(new ArrayList<>(skuList.values()));
        mAdapter.refresh();
    }
}
