/*
 * Keeps a working selection of SKUs for a report, each split into stock statuses and lots, and
 * shows it as an expandable tree with running unit totals. All state lives in a LinkedHashMap from
 * SKU to tree node: each SKU node holds stock status nodes, each holding lot nodes whose
 * TakeStockLotModel tag maps unit product IDs to count strings. Items enter through text search,
 * barcode scans or a product picker activity; each path rebuilds or extends the map through
 * addSkuStatusList2SkuNodeList, then hands the node list to the adapter. Sorting reorders the map
 * off the UI thread, and onSave/onCreateViewEx flatten and rebuild the selection through the state
 * manager.
 */
package net.fentalio.vsfa.v133v.report_sku;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity_MPU_StockStatusSelect;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockLotModel;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockStockStatusModel;

public class ReportSkuDateFragment extends WorkBaseScanFragment<ReportSkuDateManager> {

    /**
     * Map order is display order: sortAndRefresh refills it sorted, and getSelectedSKUStatusList
     * and the adapter read it in this order.
     */
    protected final LinkedHashMap<String,NLevelRecyclerTreeView.NLevelTreeNode> mSelectedSkuAndSkuNodeMap = new LinkedHashMap<>();
    /**
     * SKU to product entity for the customer, loaded once in initData; it backs the search list
     * and barcode lookups.
     */
    private Map<String,ProductSKUEntity> mSkuAndProductSKUEntityMap;
    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    private ReportSkuDateAdapter mAdapter;
    /**
     * Remembers the SKU (key) and stock status (value) of the last scan that went through the
     * status dialog, so repeated scans of one SKU skip the dialog.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity();
    private final ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();
    private ProductUnitEntity.Dao mProductUnitEntityDao;
    private ReportSkuDateNeedSaveData mNeedSaveData;


    /**
     * Adds a SKU node, a stock status node and its lot nodes for each combined SKU-plus-status
     * string, reusing SKU nodes already in the map. Lot nodes come from the matching model in the
     * given map when it has lots, otherwise one empty lot node with a blank ID is created, so
     * setCount always finds a first lot. A status already under its SKU is logged and left
     * unchanged. Returns every SKU node in the map, not only the ones touched.
     */
    private List<NLevelRecyclerTreeView.NLevelTreeNode> addSkuStatusList2SkuNodeList(List<String> skuStatusList, HashMap<String, ArrayList<TakeStockStockStatusModel>> skuAndStockStatusModelListMap){
        for (String skuStatus : skuStatusList) {
            String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
            String stockStatus = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);

            NLevelRecyclerTreeView.NLevelTreeNode skuNode = mSelectedSkuAndSkuNodeMap.get(sku);
            if (skuNode == null) {
                skuNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                skuNode.setIsExpanded(true);
                skuNode.setID(sku);
                mSelectedSkuAndSkuNodeMap.put(sku, skuNode);
            }

            // A null map, as on the scan path, means every new status starts with a fresh model.
            TakeStockStockStatusModel takeStockStockStatusModelReadFromIntent = null;
            if (skuAndStockStatusModelListMap != null) {
                takeStockStockStatusModelReadFromIntent = ReportSkuDateCountEditorDialog.getStockStatusModel(skuAndStockStatusModelListMap, sku, stockStatus);
            }

            NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode = skuNode.getChild(stockStatus);
            if(stockStatusNode == null){
                stockStatusNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                stockStatusNode.setIsExpanded(true);
                stockStatusNode.setID(stockStatus);
                // The status node's tag is the model read in, or a new empty one;
                // getSelectedSkuAndStockStatusModelListMap later refills its lot list from the
                // child nodes.
                stockStatusNode.setTag(takeStockStockStatusModelReadFromIntent == null? new TakeStockStockStatusModel() : takeStockStockStatusModelReadFromIntent);
                skuNode.addChild(stockStatusNode);

                if(takeStockStockStatusModelReadFromIntent == null || takeStockStockStatusModelReadFromIntent.getLotList().isEmpty()) {
                    NLevelRecyclerTreeView.NLevelTreeNode takeNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                    takeNode.setIsExpanded(true);
                    takeNode.setID("");
                    takeNode.setTag(new TakeStockLotModel());
                    stockStatusNode.addChild(takeNode);
                }else{
                    for (TakeStockLotModel tagModel : takeStockStockStatusModelReadFromIntent.getLotList()) {
                        NLevelRecyclerTreeView.NLevelTreeNode takeNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                        takeNode.setIsExpanded(true);
                        takeNode.setID(tagModel.getLot());
                        takeNode.setTag(tagModel);
                        stockStatusNode.addChild(takeNode);
                    }
                }
            }else{
                LogEx.w("理论上应该不存在的情况", "意味着选择的SKUStatus列表项重复了", JsonUtils.toJson(skuStatusList));
            }
        }
        return new ArrayList<>(mSelectedSkuAndSkuNodeMap.values());
    }

    /**
     * Reads the count for a unit from the first lot node only; any missing SKU, status, lot or tag
     * yields 0, so a first scan of an existing node starts from 0.
     */
    private int getCount(String sku, String stockStatus, String unitId) {
        final NLevelRecyclerTreeView.NLevelTreeNode skuNode = mSelectedSkuAndSkuNodeMap.get(sku);
        if(skuNode == null){
            return 0;
        }else{
            final NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode = skuNode.getChild(stockStatus);
            if(stockStatusNode == null){
                return 0;
            }else{
                if(stockStatusNode.getChilds().isEmpty()){
                    return 0;
                }else{
                    final NLevelRecyclerTreeView.NLevelTreeNode lotNode = stockStatusNode.getChild(0);
                    if(lotNode == null){
                        return 0;
                    }else{
                        final TakeStockLotModel tagModel = (TakeStockLotModel) lotNode.getTag();
                        return tagModel == null ? 0 : Utils.obj2int(tagModel.getCount(unitId));
                    }
                }
            }
        }
    }

    /**
     * Created on first use and then shared by counting, totals and the background sort comparator.
     */
    private ProductUnitEntity.Dao getProductUnitEntityDao(){
        if(mProductUnitEntityDao == null){
            mProductUnitEntityDao = new ProductUnitEntity.Dao();
        }

        return mProductUnitEntityDao;
    }

    @NonNull
    private ArrayList<String> getSelectedSKUStatusList() {
        final ArrayList<String> skuStatusArrayList = new ArrayList<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode skuNode : mSelectedSkuAndSkuNodeMap.values()) {
            for (NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode : skuNode.getChilds()) {
                skuStatusArrayList.add(skuNode.getID() + stockStatusNode.getID());
            }
        }
        return skuStatusArrayList;
    }

    /**
     * Builds SKU to status model lists from the tree. Existing tag models are reused and their lot
     * lists cleared and refilled from the lot node tags, so the returned models are the same
     * objects the tree holds and reflect its current lot order. Lot nodes without a tag are
     * skipped.
     */
    private HashMap<String, ArrayList<TakeStockStockStatusModel>> getSelectedSkuAndStockStatusModelListMap() {
        final HashMap<String, ArrayList<TakeStockStockStatusModel>> skuAndStockStatusModelListMap = new HashMap<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode skuNode : mSelectedSkuAndSkuNodeMap.values()) {
            final String sku = String.valueOf(skuNode.getID());
            final ArrayList<TakeStockStockStatusModel> stockStatusModelList = new ArrayList<>();

            for (NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode : skuNode.getChilds()) {
                TakeStockStockStatusModel stockStatusModel = (TakeStockStockStatusModel) stockStatusNode.getTag();
                if (stockStatusModel == null) {
                    stockStatusModel = new TakeStockStockStatusModel();
                } else {
                    stockStatusModel.getLotList().clear();
                }
                stockStatusModel.setStockStatusKey(String.valueOf(stockStatusNode.getID()));
                for (NLevelRecyclerTreeView.NLevelTreeNode lotNode : stockStatusNode.getChilds()) {
                    if (lotNode.getTag() != null) {
                        stockStatusModel.getLotList().add((TakeStockLotModel) lotNode.getTag());
                    }
                }

                stockStatusModelList.add(stockStatusModel);
            }

            skuAndStockStatusModelListMap.put(sku, stockStatusModelList);
        }

        return skuAndStockStatusModelListMap;
    }

    /**
     * Must run before initView, which attaches mAdapter and mSearchResultAdapter to views.
     */
    private void initData() {
        ProductSKUEntity.Dao dao = new ProductSKUEntity.Dao(VSfaApplication.getInstance());
        mSkuAndProductSKUEntityMap = dao.getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());
        mSearchResultAdapter = new SearchResultAdapter_MPU<>(requireContext(), new ArrayList<>(mSkuAndProductSKUEntityMap.values()));
        // Removal callback from the adapter: dropping the SKU from the map removes all its
        // statuses and lots, and the adapter is reset from what remains without re-sorting.
        mAdapter = new ReportSkuDateAdapter(this, null, sku -> {
            mSelectedSkuAndSkuNodeMap.remove(sku);
            mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuAndSkuNodeMap.values()));
            mAdapter.refresh();
        });
        // Every adapter change recomputes the totals bar, so totals follow removals, refreshes and
        // edits made through the adapter.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                ReportSkuDateFragment.this.refreshTotalInfo();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        });
    }

    /**
     * Wires the search bar, sort button, tree list and totals bar; expects initData to have built
     * the adapters.
     */
    public void initView() {
        initView_SearchBar();

        // The button text shows the sort type saved in config, so the choice persists between
        // openings.
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4ReportSkuDate()));
        getTextView(R.id.btnSort).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                onSortClick();
            }
        });

        NLevelRecyclerTreeView rv = getView(android.R.id.list);
        rv.setEmptyView(getView(android.R.id.empty));
        rv.setAdapter(mAdapter);
        // Every node click is reported as handled.
        rv.setOnTreeNodeClickListener((view, node) -> true);

        initView_TotalInfo();
    }

    protected void initView_SearchBar() {
        // The camera scan result goes through the same onBarCodeScanned path as other scans; a
        // null result becomes an empty string and is ignored there.
        ScanHelper.initScanButton(requireContext(), getView(R.id.btnScanCode),this, v -> {
            QrScanHelper.startForResult(this, (resultCode, intent) ->{
                String barCode = TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, intent));
                onBarCodeScanned(barCode);
            });
        });

        // The result panel is shown only while the trimmed query has text; an empty or blank query
        // hides it instead of filtering.
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable editable) {
                if(TextUtils.isEmptyOrOnlyWhiteSpace(editable)){
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                }else{
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    mSearchResultAdapter.filter(editable.toString().trim());
                }
            }
        });

        final ListView lvSearchResult = getView(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(getView(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<Object>(){

            @Override
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, Object item) {
                // The search box is cleared before the chosen item is handled, so the panel closes
                // even when the item is null.
                resetInputArea();

                ProductSKUEntity skuEntity = (ProductSKUEntity) item;
                if (skuEntity == null) {
                    return;
                }
                onSearched(skuEntity);
            }
        });

        lvSearchResult.setAdapter(mSearchResultAdapter);

        // Opens a product picker seeded with the current selection; multi-status mode uses the
        // status-aware picker, otherwise the report picker gets the customer and product customer
        // group IDs.
        getView(R.id.btnAddProduct).setOnClickListener(v -> {
            resetInputArea();
            final Intent intent;
            if(CM01_LesseeCM.isEnableReportSkuDateMultiStockStatusMode()){
                intent = new Intent(getContext(), SelectProductActivity_MPU_StockStatusSelect.class);
                intent.putExtra("MultiSelectMode", true);
            }else {
                intent = new Intent(getContext(), ReportSkuDateSelectProductActivity.class);
                intent.putExtra("CustomerID", getCustomerID());
                intent.putExtra("产品客户组id", getProductCustomerGroupIdDownloaded());
                if (CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
                    intent.putExtra("只显示未选中的项", false);
                }
            }
            intent.putStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS", getSelectedSKUStatusList());

            // When edit-now is enabled the picker also gets the current models, so counts entered
            // there can be passed back with the result.
            if(CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
                intent.putExtra("EDITOR_CLASS_NAME", ReportSkuDateCountEditorDialog.class.getSimpleName());

                HashMap<String, ArrayList<TakeStockStockStatusModel>> skuAndStockStatusModelListMap = getSelectedSkuAndStockStatusModelListMap();
                ReportSkuDateCountEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(intent, skuAndStockStatusModelListMap);
            }

            startActivityForResult(intent, new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    // A cancelled pick, missing data or an empty list leaves the selection
                    // unchanged.
                    if (resultCode != Activity.RESULT_OK || data == null) {
                        return;
                    }
                    final ArrayList<String> skuStatusList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                    if(skuStatusList == null || skuStatusList.isEmpty()){
                        return;
                    }
                    final HashMap<String, ArrayList<TakeStockStockStatusModel>> skuAndStockStatusModelListMap;
                    // With edit-now the returned models replace the current ones; otherwise the
                    // current models are passed back in, so statuses kept in the new list keep
                    // their lots and counts.
                    if(CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
                        skuAndStockStatusModelListMap = ReportSkuDateCountEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(data);
                    }else{
                        skuAndStockStatusModelListMap = getSelectedSkuAndStockStatusModelListMap();
                    }

                    reBuildViewNodeList(skuStatusList, skuAndStockStatusModelListMap);
                }
            });
        });
    }

    /**
     * The marker tag on the total text records whether the detail view is open; each call flips it
     * and the arrow icon. The detail view gets this method back as its close callback so closing
     * it also resets the tag.
     */
    protected void initView_TongJiBar_toggleTotalCountDetail() {
        if("显示中".equals(getTextView(R.id.txvTotalCount).getTag())){ // 如果点击前正在展开中
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_up, 0);
            mTotalInfo.hideTotalCountDetailView();
        }else{
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_down, 0);
            mTotalInfo.showTotalCountDetailView(requireActivity(), getView(R.id.bottomLine), getView(R.id.items_separator_line), this::initView_TongJiBar_toggleTotalCountDetail);
        }
    }

    /**
     * The amount fields are hidden; only the count total is shown, and tapping the bar toggles its
     * detail.
     */
    private void initView_TotalInfo() {

        getTextView(R.id.txvLabel1).setVisibility(View.GONE);
        getTextView(R.id.txvTotalAmount).setVisibility(View.GONE);
        getView(R.id.linearLayoutTongJi).setVisibility(View.VISIBLE);
        getView(R.id.linearLayoutTongJi).setOnClickListener(view -> initView_TongJiBar_toggleTotalCountDetail());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mAdapter != null){
            // Photo results are passed on to the adapter, which handles the photo list shown in
            // its rows.
            mAdapter.convertView_1_PhotoList_onTakePhotoClick_onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        resetInputArea();
        if(TextUtils.isEmptyOrOnlyWhiteSpace(barCode)){
            return;
        }

        ScanHelper.onBarCodeScannedAndChooseOnlyOne(requireContext(), barCode, TextUtils.getString(R.string.info_not_found_product),
                (s, code) -> mSkuAndProductSKUEntityMap.get(s),
                ProductSKUEntity::getSKUName,
                this::onBarCodeScannedAndSelectStockStatus);
    }

    /**
     * A null pick means the user dismissed the choice and nothing is counted.
     */
    protected void onBarCodeScannedAndSelectStockStatus(@Nullable KeyValueEntity selectedItem, ProductSKUEntity codeItem) {
        if(selectedItem == null){
            return;
        }

        final String sku = selectedItem.getValue();
        final String unitId = selectedItem.getKey();
        // The scanned unit must exist among the SKU's units; otherwise a not-found tip is shown
        // and nothing is counted.
        ProductUnitEntity unitEntity = getProductUnitEntityDao().getUnitIdAndUnitMap(sku).get(unitId);
        if(unitEntity == null){
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), TextUtils.getString(R.string.info_not_found_product));
            return;
        }

        if (CM01_LesseeCM.isEnableReportSkuDateMultiStockStatusMode()) {
            // 如果与最后一次扫码sku一致，直接在最后使用的库存状态上加1,不再弹出库存状态选择框，以方便连续扫码输入的速度
            if (mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(sku)) {
                onBarCodeScanned_CountIt(sku, codeItem, unitEntity, mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue());
            } else {
                // Offers the four status codes with their display names; the chosen code becomes
                // the default for further scans of this SKU until a different SKU is scanned.
                MessageUtils.showSelectDialog(requireContext(), TextUtils.getString(R.string.info_select_sku_state),
                        Arrays.asList(
                                new KeyValueEntity("01", StockStatusEnum.getStockStatusDisplayName("01")),
                                new KeyValueEntity("02", StockStatusEnum.getStockStatusDisplayName("02")),
                                new KeyValueEntity("03", StockStatusEnum.getStockStatusDisplayName("03")),
                                new KeyValueEntity("04", StockStatusEnum.getStockStatusDisplayName("04"))
                        ),
                        stockStatusItem -> {
                            if (stockStatusItem == null) {
                                return;
                            }
                            mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(sku);
                            mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(stockStatusItem.getKey());
                            onBarCodeScanned_CountIt(sku, codeItem, unitEntity, stockStatusItem.getKey());
                        });
            }
        } else {
            // Without multi-status mode every scan counts under status "01".
            onBarCodeScanned_CountIt(sku, codeItem, unitEntity, "01");
        }
    }

    /**
     * Adds one to the scanned unit's count on the first lot of the SKU and status, creating the
     * nodes first if needed, then re-sorts and shows a toast with the new count. For example, a
     * stored count of 2 for the unit becomes 3 and is written back as the string "3".
     */
    protected void onBarCodeScanned_CountIt(String sku, ProductSKUEntity codeItem, ProductUnitEntity unitEntity, String stockStatus) {
        int count;
        // Checks the status node as well as the SKU node, because the SKU may already be listed
        // under a different status.
        if (mSelectedSkuAndSkuNodeMap.get(sku) == null || mSelectedSkuAndSkuNodeMap.get(sku).getChild(stockStatus) == null) {
            // 首次扫到该SKU时先创建节点，数量从1开始
            addSkuStatusList2SkuNodeList(Collections.singletonList(sku + stockStatus), null);
            count = 1;
        } else {
            count = getCount(sku, stockStatus, unitEntity.getProductID()) + 1;
        }

        // Counts are keyed by the unit entity's product ID, the same key getCount and
        // refreshTotalInfo read.
        setCount(sku, stockStatus, unitEntity.getProductID(), count);
        sortAndRefresh();
        if (count > 0) {
            ToastEx.show(String.format(TextUtils.getString(R.string.p1020), codeItem.getSKUName(), unitEntity.getUnit(), count));
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.report_sku_date, container, false);
        initData();
        initView();
        if(requireNeedSaveData().SelectedSKUStatusList != null && requireNeedSaveData().SelectedSKUStatusList.size() > 0){
            reBuildViewNodeList(requireNeedSaveData().SelectedSKUStatusList, requireNeedSaveData().SelectedSkuAndStockStatusModelListMap);
        }
        return contentView;
    }

    @Override
    public void onSave() {
        requireNeedSaveData().SelectedSKUStatusList = getSelectedSKUStatusList();
        requireNeedSaveData().SelectedSkuAndStockStatusModelListMap = getSelectedSkuAndStockStatusModelListMap();
        getStateManager().setNeedSaveData(requireNeedSaveData());
    }

    /**
     * In multi-status mode the status dialog picks statuses for the SKU, given the current
     * selection; otherwise status "01" is appended to the current list, and a SKU already selected
     * with "01" changes nothing.
     */
    private void onSearched(@NonNull final ProductSKUEntity skuEntity){
        if(CM01_LesseeCM.isEnableReportSkuDateMultiStockStatusMode()){
            new SelectStockSatusDialog_MPU(requireContext(), this::onSearched_OnSelectStockStatus, false)
                    .show(skuEntity.getSKU(), skuEntity.getSKUName(), getSelectedSKUStatusList());
        }else {
            final String defaultStockStatus = "01";
            final String defaultSKUStatus = skuEntity.getSKU() + defaultStockStatus;
            final ArrayList<String> skuStatusArrayList = getSelectedSKUStatusList();
            if(!skuStatusArrayList.contains(defaultSKUStatus)) {
                skuStatusArrayList.add(defaultSKUStatus);
                onSearched_OnSelectStockStatus(skuStatusArrayList);
            }
        }
    }

    /**
     * The models are taken before the map is cleared, so statuses in the new list keep their lots
     * and counts while statuses left out are dropped. The tree is refreshed without re-sorting.
     */
    private void onSearched_OnSelectStockStatus(List<String> newSkuStatusList) {
        final HashMap<String, ArrayList<TakeStockStockStatusModel>> skuAndStockStatusModelListMap = getSelectedSkuAndStockStatusModelListMap();
        mSelectedSkuAndSkuNodeMap.clear();
        final List<NLevelRecyclerTreeView.NLevelTreeNode> nodeList = addSkuStatusList2SkuNodeList(newSkuStatusList, skuAndStockStatusModelListMap);
        mAdapter.setOriginalItems(nodeList);
        mAdapter.refresh();
    }

    /**
     * The dialog marks the current sort type by comparing keys; a choice updates the button, saves
     * the key and re-sorts at once.
     */
    private void onSortClick() {
        resetInputArea();
        MessageUtils.showSingleChoiceListDialog(requireContext(), "",
                Arrays.asList(SortTypeHelper.SORT_BY_TIME, SortTypeHelper.SORT_BY_NAME, SortTypeHelper.SORT_BY_PRODUCT_BELONG),
                new KeyValueEntity(VSfaConfig.getSortTypeKey4ReportSkuDate(), null), (i, o) -> i.getKey().equals(o.getKey()),
                sortTypeItem -> {
                    if(sortTypeItem == null){
                        return;
                    }
                    getTextView(R.id.btnSort).setText(sortTypeItem.getValue());
                    VSfaConfig.setSortTypeKey4ReportSkuDate(sortTypeItem.getKey());
                    sortAndRefresh();
                });
    }

    /**
     * In multi-status or edit-now mode the new list replaces the selection; otherwise it is added
     * to the existing tree, and statuses already present are logged and kept as they are.
     */
    private void reBuildViewNodeList(ArrayList<String> newSkuStatusList, HashMap<String, ArrayList<TakeStockStockStatusModel>> skuAndStockStatusModelListMap) {
        if(CM01_LesseeCM.isEnableReportSkuDateMultiStockStatusMode() || CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
            mSelectedSkuAndSkuNodeMap.clear();
        }
        addSkuStatusList2SkuNodeList(newSkuStatusList, skuAndStockStatusModelListMap);
        sortAndRefresh();
    }

    /**
     * Rebuilds the totals from scratch: for each lot, each unit of the SKU adds its count under
     * that unit's product belong key and unit name. For example, two lots of one SKU with 3 and 4
     * in the same unit add up to 7 for that unit name.
     */
    private void refreshTotalInfo() {
        mTotalInfo.clear();
        for (NLevelRecyclerTreeView.NLevelTreeNode skuNode : mSelectedSkuAndSkuNodeMap.values()) {
            final String sku = String.valueOf(skuNode.getID());
            for (NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode : skuNode.getChilds()) {
                for (NLevelRecyclerTreeView.NLevelTreeNode lotNode : stockStatusNode.getChilds()) {
                    TakeStockLotModel lotModel = (TakeStockLotModel) lotNode.getTag();
                    if(lotModel == null){
                        continue;
                    }
                    final ProductUnitEntity.Dao dao = getProductUnitEntityDao();
                    for (ProductUnitEntity productUnitEntity : dao.getUnitList(sku)) {
                        int count = Utils.obj2int(lotModel.getCount(productUnitEntity.getProductID()));
                        mTotalInfo.addCountByProductBelongKeyAndUnitName(productUnitEntity.getProductBelongKey(), productUnitEntity.getUnit(), count, null);
                    }
                }
            }
        }
        getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
    }

    /**
     * Loads the saved data from the state manager once, or creates an empty object if none exists,
     * so callers never get null.
     */
    private ReportSkuDateNeedSaveData requireNeedSaveData() {
        if(mNeedSaveData == null){
            mNeedSaveData = getStateManager().getNeedSaveData();
        }
        if(mNeedSaveData == null){
            mNeedSaveData = new ReportSkuDateNeedSaveData();
        }
        return mNeedSaveData;
    }

    /**
     * Returns true only when there was search text or a visible result panel to clear; otherwise
     * the keyboard and focus are left alone.
     */
    protected boolean resetInputArea(){
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getEditText(R.id.edSearch)) || getView(R.id.rlSearchResult).getVisibility() != View.GONE) {
            hideSoftKeyboard();
            getEditText(R.id.edSearch).setText("");
            getEditText(R.id.edSearch).clearFocus();
            getView(R.id.rlSearchResult).setVisibility(View.GONE);

            return true;
        }
        return false;
    }

    /**
     * Writes a count for one unit into the first lot node, creating its tag model if absent.
     * Unlike getCount it throws when the SKU, status or lot node is missing, so the nodes must be
     * created first through addSkuStatusList2SkuNodeList.
     */
    private void setCount(String sku, String stockStatus, String unitId, int count) {
        final NLevelRecyclerTreeView.NLevelTreeNode skuNode = mSelectedSkuAndSkuNodeMap.get(sku);
        if(skuNode == null){
            throw new NullPointerException("居然获取不到 skuNode!应该先调用addSkuStatusList2SkuNodeList创建才能调用setCount");
        }else{
            final NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode = skuNode.getChild(stockStatus);
            if(stockStatusNode == null){
                throw new NullPointerException("居然获取不到 stockStatusNode!应该先调用addSkuStatusList2SkuNodeList创建才能调用setCount");
            }else{
                if(stockStatusNode.getChilds().isEmpty()){
                    throw new NullPointerException("居然获取不到 lotNode!应该先调用addSkuStatusList2SkuNodeList创建才能调用setCount");
                }else{
                    final NLevelRecyclerTreeView.NLevelTreeNode lotNode = stockStatusNode.getChild(0);
                    if(lotNode == null){
                        throw new NullPointerException("居然获取不到 lotNode!应该先调用addSkuStatusList2SkuNodeList创建才能调用setCount");
                    }else{
                        TakeStockLotModel tagModel = (TakeStockLotModel) lotNode.getTag();
                        if(tagModel == null){
                            tagModel = new TakeStockLotModel();
                            lotNode.setTag(tagModel);
                        }
                        tagModel.setCount(unitId, String.valueOf(count));
                    }
                }
            }
        }
    }

    /**
     * Sorts a copy of the entries in a background task under a progress dialog, then rebuilds the
     * map order and refreshes the adapter on completion.
     */
    private void sortAndRefresh() {
        // Entries are copied on the calling thread so the background sort never touches the live
        // map; sorting the live entry set in place is not possible.
        final List<Map.Entry<String, NLevelRecyclerTreeView.NLevelTreeNode>> entryList = new ArrayList<>(mSelectedSkuAndSkuNodeMap.entrySet());
        new ParallelAsyncTask4CpuWithDialog(requireContext(), TextUtils.getString(R.string.h1310)){

            @SuppressWarnings("unchecked")
            @Override
            protected Boolean doInBackground_ProcessIt() {
                // The comparator looks up SKU info for both entries on each comparison, so sorting
                // runs database lookups off the UI thread.
                Collections.sort(entryList, (vm1, vm2) -> {
                    final String sku1 = vm1.getKey();
                    ProductUnitEntity skuEntity1 = getProductUnitEntityDao().getSKUInfo(sku1);
                    final String sku2 = vm2.getKey();
                    ProductUnitEntity skuEntity2 = getProductUnitEntityDao().getSKUInfo(sku2);

                    final Comparator<String> localeComparator = String.CASE_INSENSITIVE_ORDER;

                    // Any exception during a comparison is logged and the pair counts as equal, so
                    // one bad entry does not stop the sort.
                    try {
                        switch (VSfaConfig.getSortTypeKey4ReportSkuDate()) {
                            case "Name":
                                return localeComparator.compare(skuEntity1.getProductName(), skuEntity2.getProductName());
                            // Sorts by product belong name and falls back to product name when
                            // those are equal; both comparisons ignore case.
                            case "ProductBelongKey":
                                int sortResult = localeComparator.compare(skuEntity1.getProductBelongName(), skuEntity2.getProductBelongName());
                                if (sortResult != 0) {
                                    return sortResult;
                                }

                                return localeComparator.compare(skuEntity1.getProductName(), skuEntity2.getProductName());
                            case "Time":
                            default:
                                long timestamp1 = vm1.getValue().getTimestamp();
                                long timestamp2 = vm2.getValue().getTimestamp();
                                // Newest first: a timestamp of 200 against 100 gives -1, so the
                                // entry with 200 comes first. Any key not named above also sorts
                                // this way.
                                return timestamp2 < timestamp1 ? -1 : timestamp2 == timestamp1 ? 0 : 1;
                        }
                    }catch(Exception ex){
                        LogEx.e("sortAndRefresh", "vm1=", vm1, "vm2=", vm2, ex);
                        return 0;
                    }
                });

                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // LinkedHashMap keeps insertion order, so the map is emptied and refilled from the
                // sorted entries; this order is what the adapter and getSelectedSKUStatusList see.
                // Entries added while sorting are kept at the end.
                final LinkedHashMap<String, NLevelRecyclerTreeView.NLevelTreeNode> current = new LinkedHashMap<>(mSelectedSkuAndSkuNodeMap);
                mSelectedSkuAndSkuNodeMap.clear();
                // Entries removed from the map while sorting are not in current and so are
                // dropped.
                for (Map.Entry<String, NLevelRecyclerTreeView.NLevelTreeNode> entry : entryList) {
                    if (current.containsKey(entry.getKey())) {
                        mSelectedSkuAndSkuNodeMap.put(entry.getKey(), current.remove(entry.getKey()));
                    }
                }
                mSelectedSkuAndSkuNodeMap.putAll(current);

                mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuAndSkuNodeMap.values()));
                mAdapter.refresh();
            }
        }.execute();
    }
}
