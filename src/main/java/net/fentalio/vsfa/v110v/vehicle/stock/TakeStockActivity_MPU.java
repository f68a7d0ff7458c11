/*
 * Lets the user count stock for one warehouse, taken from the launch arguments, and submits the
 * counts to the "VehicleCall.StockCheck.Confirm" interface. The selection is a three-level tree
 * held in mSelectedSkuAndSkuNodeMap: SKU nodes, then stock-status nodes, then lot nodes tagged
 * with TakeStockLotModel objects that hold counts keyed by product unit ID. Items reach the tree
 * from product search, barcode or QR scans, the product picker, a one-key fill from the cached
 * warehouse stock, or restored instance state. Several of these paths snapshot the lot models,
 * clear the map and rebuild it through addSkuStatusList2SkuNodeList, and most then re-sort it. The
 * adapter shows the map's values, and each adapter change recomputes the totals bar.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.VehicleInventoryRequestParams;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivityHelper;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog_MPU;

/**
 * Every handler shares one selection tree. The ScanHelper listener interface routes scanner
 * results into onBarCodeScanned.
 */
public class TakeStockActivity_MPU extends VSfaBaseActivity implements ScanHelper.OnBarCodeScannedListener {

    /**
     * Maps each selected SKU to its tree node. Because it is a LinkedHashMap, its iteration order
     * is the display order, and sortAndRefresh rewrites that order after sorting. Status node IDs
     * are status keys, and lot node IDs are lot strings, or empty for a placeholder lot.
     */
    protected final LinkedHashMap<String, NLevelRecyclerTreeView.NLevelTreeNode> mSelectedSkuAndSkuNodeMap = new LinkedHashMap<>();
    /**
     * Created lazily by getProductUnitEntityDao, so read it through that method and not through
     * the field.
     */
    private ProductUnitEntity.Dao mProductUnitEntityDao;
    /**
     * The key holds the SKU of the last scan that went through the status dialog, and the value
     * holds the status picked then. A repeat scan of that SKU reuses that status.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity();
    private WareHouseEntity mSelectedWareHouseEntity;
    /**
     * Every SKU from the local product table, loaded once in initData and keyed by SKU. It feeds
     * the search adapter and resolves scanned keys into product entities.
     */
    private Map<String, ProductSKUEntity> mSkuAndProductSKUEntityMap;
    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    private TakeStockAdapter_MPU mAdapter;
    /**
     * Accumulates totals per product-belong key and unit. refreshTotalInfo clears and refills it.
     */
    private final ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();


    /**
     * Adds one node path for each combined SKU-plus-status string. An SKU node already in the map
     * is reused. Lot nodes come from the matching model in outStockStockStatusModelListMap when
     * that model has lots; otherwise the status gets one empty-ID lot with a fresh
     * TakeStockLotModel. For example, the string built from SKU A100 and status 01, with no model,
     * yields A100 → 01 → one blank lot. The method returns the map's values in insertion order.
     */
    private List<NLevelRecyclerTreeView.NLevelTreeNode> addSkuStatusList2SkuNodeList(final List<String> skuStatusList, HashMap<String, ArrayList<TakeStockStockStatusModel>> outStockStockStatusModelListMap) {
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
            // The model is looked up only when a map is given. Scan paths pass null, so their new
            // status nodes always start with a blank lot.
            TakeStockStockStatusModel stockStatusModel = null;
            if (outStockStockStatusModelListMap != null) {
                stockStatusModel = TakeStockCountEditorDialog.getStockStatusModel(outStockStockStatusModelListMap, sku, stockStatus);
            }
            // A status already under this SKU keeps its existing lots and is only logged, so a
            // duplicate in skuStatusList never adds a second row.
            if(skuNode.getChild(stockStatus) == null){
                NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                stockStatusNode.setIsExpanded(true);
                stockStatusNode.setID(stockStatus);
                skuNode.addChild(stockStatusNode);
                // A placeholder lot is needed because getCount and setCount work on the first lot
                // child, and setCount throws when there is none. The continue skips the lot-copy
                // loop below.
                if(stockStatusModel == null || stockStatusModel.getLotList().isEmpty()){
                    NLevelRecyclerTreeView.NLevelTreeNode lotNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                    lotNode.setIsExpanded(true);
                    lotNode.setID("");
                    lotNode.setTag(new TakeStockLotModel());
                    stockStatusNode.addChild(lotNode);
                    continue;
                }
                // Each kept lot model becomes the tag itself, so counts entered before the rebuild
                // stay on the new nodes.
                for (TakeStockLotModel takeStockLotModel:stockStatusModel.getLotList()) {
                    NLevelRecyclerTreeView.NLevelTreeNode lotNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                    lotNode.setIsExpanded(true);
                    lotNode.setID(takeStockLotModel.getLot());
                    lotNode.setTag(takeStockLotModel);
                    stockStatusNode.addChild(lotNode);
                }
            }else{
                //理论上应该不存在的情况
                LogEx.w("理论上应该不存在的情况", "意味着选择的SKUStatus列表项重复了", JsonUtils.toJson(skuStatusList));
            }
        }
        // The ArrayList copy gives callers a list that later map changes do not alter.
        return new ArrayList<NLevelRecyclerTreeView.NLevelTreeNode>(mSelectedSkuAndSkuNodeMap.values());
    }

    /**
     * Returns the stored count for one unit in the first lot under sku and stockStatus, or 0 when
     * any level or the lot model is missing. It reads only the first lot, which is where setCount
     * writes. Example: if the first lot holds "3" for the unit, the result is 3.
     */
    private int getCount(String sku, String stockStatus, String productUnitId) {
        NLevelRecyclerTreeView.NLevelTreeNode skuNode = mSelectedSkuAndSkuNodeMap.get(sku);
        if(skuNode == null) {
            return 0;
        }
        NLevelRecyclerTreeView.NLevelTreeNode statusNode = skuNode.getChild(stockStatus);
        if(statusNode == null) {
            return 0;
        }
        if(statusNode.getChilds().isEmpty()){
            return 0;
        }
        NLevelRecyclerTreeView.NLevelTreeNode lotNode = statusNode.getChild(0);
        if(lotNode == null){
            return 0;
        }
        TakeStockLotModel takeStockLotModel = (TakeStockLotModel) lotNode.getTag();
        if(takeStockLotModel == null){
            return 0;
        }
        return Utils.obj2int(takeStockLotModel.getCount(productUnitId));
    }

    private ProductUnitEntity.Dao getProductUnitEntityDao() {
        if (mProductUnitEntityDao == null) {
            mProductUnitEntityDao = new ProductUnitEntity.Dao();
        }
        return mProductUnitEntityDao;
    }

    /**
     * Builds one SKU-plus-status string per status node, in map order, using the same format
     * addSkuStatusList2SkuNodeList reads. The pair of methods carries the tree shape but not lots
     * or counts. Example: SKU A100 with statuses 01 and 03 gives "A10001" and "A10003".
     */
    @NonNull
    private ArrayList<String> getSelectedSKUStatusList() {
        ArrayList<String> sels = new ArrayList<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode skuNode : mSelectedSkuAndSkuNodeMap.values()) {
            for (NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode : skuNode.getChilds()) {
                sels.add(String.valueOf(skuNode.getID()) + stockStatusNode.getID());
            }
        }
        return sels;
    }

    /**
     * Snapshots the lot models per SKU so a caller can clear the map and rebuild it while keeping
     * counts. The models are the same objects as the tags. Untagged lots are left out, so a status
     * with none gets an empty lot list and receives a blank lot on rebuild.
     */
    private HashMap<String, ArrayList<TakeStockStockStatusModel>> getSelectedSkuAndStockStatusModelListMap() {
        HashMap<String, ArrayList<TakeStockStockStatusModel>> selectedSkuAndStockStatusModelListMap = new HashMap<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode skuNode : mSelectedSkuAndSkuNodeMap.values()) {
            String sku = String.valueOf(skuNode.getID());
            ArrayList<TakeStockStockStatusModel> list = new ArrayList<>();
            for (NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode : skuNode.getChilds()) {
                TakeStockStockStatusModel stockStatusModel = new TakeStockStockStatusModel();
                stockStatusModel.setStockStatusKey(String.valueOf(stockStatusNode.getID()));
                for (NLevelRecyclerTreeView.NLevelTreeNode lotNode:stockStatusNode.getChilds()) {
                    if(lotNode.getTag() != null) {
                        stockStatusModel.getLotList().add((TakeStockLotModel) lotNode.getTag());
                    }
                }
                list.add(stockStatusModel);
            }
            selectedSkuAndStockStatusModelListMap.put(sku, list);
        }
        return selectedSkuAndStockStatusModelListMap;
    }

    /**
     * onCreate and onSave dereference this warehouse, so the launcher must pass it as JSON under
     * this argument key. initView alone accepts a null warehouse.
     */
    private void initData() {
        mSelectedWareHouseEntity = JsonUtils.fromJson(BundleHelper.getArgs(this).getString("接受传入的仓库对象key"), WareHouseEntity.class);
        mSkuAndProductSKUEntityMap = new ProductSKUEntity.Dao(VSfaApplication.getInstance()).getAllSkuAndEntityMap(null, null);
        mSearchResultAdapter = new SearchResultAdapter_MPU<ProductSKUEntity>(TakeStockActivity_MPU.this, new ArrayList<>(mSkuAndProductSKUEntityMap.values()));
        // The delete callback drops the SKU with its whole subtree and refreshes without
        // re-sorting, since a removal leaves the remaining LinkedHashMap order intact.
        mAdapter = new TakeStockAdapter_MPU(this, null, sku -> {
            mSelectedSkuAndSkuNodeMap.remove(sku);
            mAdapter.setOriginalItems(new ArrayList<NLevelRecyclerTreeView.NLevelTreeNode>(mSelectedSkuAndSkuNodeMap.values()));
            mAdapter.refresh();
        }
        );
        // Every adapter change recomputes the totals bar, so refreshTotalInfo follows each refresh
        // from any path.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshTotalInfo();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        });
    }

    /**
     * Must run after initData, because it binds mAdapter and reads the selected warehouse.
     */
    public void initView() {
        initView_TitleBar();

        getTextView(R.id.txvWarehouseName).setText(R.string.label_text_TakeStockWarahouse);
        getTextView(R.id.edtPickWareHouse).setText(mSelectedWareHouseEntity == null ? null : mSelectedWareHouseEntity.getWarehouseName());
        getView(R.id.right_indicator).setVisibility(View.GONE);

        initView_SearchBar();

        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4TakeStock()));
        getTextView(R.id.btnSort).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                onSortClick();
            }
        });

        {
            NLevelRecyclerTreeView listView = (NLevelRecyclerTreeView) findViewById(android.R.id.list);
            listView.setEmptyView(findViewById(android.R.id.empty)); //缺省的列表为空时显示的UI
            listView.setAdapter(mAdapter);
            // Node clicks go to a listener that always returns true and does nothing else.
            listView.setOnTreeNodeClickListener((parent, node) -> true);
        }

        // When the tenant setting enables it, the one-key panel is shown. Its observer hides the
        // panel once the list has any row and shows it again when the list is emptied.
        if(CM01_LesseeCM.isEnableOneKeyTakeStock()){
            getView(R.id.layoutAction).setVisibility(View.VISIBLE);
            getTextView(R.id.btnOneKey).setText(R.string.label_OneKeyTakeStock);
            getTextView(R.id.btnOneKey).setOnClickListener(v->onOneKeyClick());
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    getView(R.id.layoutAction).setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onInvalidated() {
                    onChanged();
                }
            });
        }else{
            getView(R.id.layoutAction).setVisibility(View.GONE);
        }

        initView_TotalInfo();
    }

    protected void initView_SearchBar() {
        // The camera result passes through valueOfNoNull, so onBarCodeScanned always receives a
        // string, and onBarCodeScanned drops an empty one.
        ScanHelper.initScanButton(this, (ImageView) findViewById(R.id.btnScanCode), this, v -> {
            QrScanHelper.startForResult(this, (keyCode, data) -> onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, keyCode, data))));
        });

        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                // Blank input hides the results panel. Otherwise the panel is shown and the
                // adapter filters by the trimmed text.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(s)) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                } else {
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    mSearchResultAdapter.filter(s.toString().trim());
                }
            }
        });

        ListView lvSearchResult = (ListView) findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductSKUEntity item) {
                // The search box and panel are cleared before the pick is handled, so the tree
                // list is back in view.
                resetInputArea();
                if (item == null) {
                    return;
                }
                onSearched(item);
            }
        });

        lvSearchResult.setAdapter(mSearchResultAdapter);

        findViewById(R.id.btnAddProduct).setOnClickListener(view -> {
            resetInputArea();
            // There are two picking modes. With select-and-edit enabled, the picker receives the
            // current models and returns its own models in the result Intent, and these replace
            // the tree. Otherwise the status picker returns only SKU-plus-status strings, and the
            // current models are carried over.
            if (CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
                TakeStockCountEditorDialog.startSelectProductActivity(TakeStockActivity_MPU.this, getSelectedSkuAndStockStatusModelListMap(), getSelectedSKUStatusList(), new AvoidOnActivityResultListener() {
                    @Override
                    public final void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK && data != null) {
                            ArrayList<String> resultSkuList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                            if(resultSkuList != null && !resultSkuList.isEmpty()) {
                                HashMap<String, ArrayList<TakeStockStockStatusModel>> newSelectedSkuAndStockStatusModelListMap = TakeStockCountEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(data);
                                // Clearing first makes the returned list the whole selection, so
                                // SKUs deselected in the picker disappear. A cancelled, empty or
                                // missing result leaves the tree unchanged.
                                mSelectedSkuAndSkuNodeMap.clear();
                                addSkuStatusList2SkuNodeList(resultSkuList, newSelectedSkuAndStockStatusModelListMap);
                                sortAndRefresh();
                            }
                        }
                    }
                });
            }else{
                SelectProductActivityHelper.showStockStatusSelectMode(TakeStockActivity_MPU.this, getSelectedSKUStatusList(), true, new SelectProductActivityHelper.OnGetValidResultListener() {
                    @Override
                    public void onGetValidResult(@NonNull List<String> skuStockStatusList) {
                        // The snapshot must be taken before clear(), since it reads the map that
                        // is about to be emptied.
                        HashMap<String, ArrayList<TakeStockStockStatusModel>> newSelectedSkuAndStockStatusModelListMap = getSelectedSkuAndStockStatusModelListMap();
                        mSelectedSkuAndSkuNodeMap.clear();
                        addSkuStatusList2SkuNodeList(skuStockStatusList, newSelectedSkuAndStockStatusModelListMap);
                        sortAndRefresh();
                    }
                });
            }
        });
    }

    protected void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(v -> TakeStockActivity_MPU.this.onBackPressed());
        getTextView(R.id.txvTitle).setText(R.string.label_TakeGoodInventory);
        getTextView(R.id.btnRight).setText(R.string.label_save);
        getTextView(R.id.btnRight).setOnClickListener(v -> onSaveClick());
    }

    /**
     * Toggles the totals detail view, using the tag on the total-count text view as the shown
     * flag. The detail view receives this method as its close callback, so closing it also flips
     * the flag and the arrow icon.
     */
    protected void initView_TongJiBar_toggleTotalCountDetail() {
        if (!"显示中".equals(getTextView(R.id.txvTotalCount).getTag())) {
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_down, 0);
            mTotalInfo.showTotalCountDetailView(TakeStockActivity_MPU.this, getView(R.id.bottomLine), getView(R.id.items_separator_line), this::initView_TongJiBar_toggleTotalCountDetail);
        } else {
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_up, 0);
            mTotalInfo.hideTotalCountDetailView();
        }
    }

    /**
     * Only count totals are shown: the amount label and value are hidden, and tapping the bar
     * toggles the detail view.
     */
    private void initView_TotalInfo() {
        getTextView(R.id.txvLabel1).setVisibility(View.GONE);
        getTextView(R.id.txvTotalAmount).setVisibility(View.GONE);
        getView(R.id.linearLayoutTongJi).setVisibility(View.VISIBLE);
        getView(R.id.linearLayoutTongJi).setOnClickListener(view -> initView_TongJiBar_toggleTotalCountDetail());
        refreshTotalInfo();
    }

    @Override
    public void onBackPressed() {
        // A back press first closes the search input. Only when there was nothing to clear does it
        // ask before leaving.
        if (this.resetInputArea()) {
            return;
        }
        //如果搜索框为空，则提示用户是否退出
        MessageUtils.showQuestionMessageBox(TakeStockActivity_MPU.this
                , R.string.info_IsSure2Cancel
                , R.string.answer_no
                , null
                , R.string.answer_yes
                , new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        // The search input is cleared before the scan is handled, so the counted row is visible
        // afterwards.
        resetInputArea();
        if(TextUtils.isEmptyOrOnlyWhiteSpace(barCode)){
            return;
        }
        // Resolves the barcode to one SKU and unit, letting the user choose when several match.
        // Lookups use the loaded SKU map, and the choices show SKU names. The chosen pair goes to
        // onBarCodeScannedAndSelectStockStatus.
        ScanHelper.onBarCodeScannedAndChooseOnlyOne(this
                , barCode
                , TextUtils.getString(R.string.info_not_found_product)
                , (key, barCodeValue) -> mSkuAndProductSKUEntityMap.get(key)
                , ProductSKUEntity::getSKUName
                , this::onBarCodeScannedAndSelectStockStatus);
    }

    /**
     * The entity's value is the SKU and its key is the unit ID. When that unit is not found for
     * the SKU, the user gets a spoken, vibrating not-found tip and nothing is counted.
     */
    protected void onBarCodeScannedAndSelectStockStatus(@Nullable final KeyValueEntity resultSkuAndUnitIDKVE, final ProductSKUEntity resultProduct) {
        if(resultSkuAndUnitIDKVE == null){
            return;
        }
        final String resultSKU = resultSkuAndUnitIDKVE.getValue();
        final String resultUnitId = resultSkuAndUnitIDKVE.getKey();
        final ProductUnitEntity resultUnit = getProductUnitEntityDao().getUnitIdAndUnitMap(resultSKU).get(resultUnitId);
        if (resultUnit == null) {
            ScanHelper.showAndVibrateAndSpeakTip(mContext, TextUtils.getString(R.string.info_not_found_product));
            return;
        }
        // A repeat scan of the same SKU reuses the last chosen status without a dialog. Example:
        // scan A and pick 02, then scan A again and it is counted under 02; scan B and the dialog
        // returns, and its pick becomes the new default.
        if (mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(resultSKU)) {
            onBarCodeScanned_CountIt(resultSKU, resultProduct, resultUnit, mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue());
        } else {
            // Offers four fixed status keys. A null selection counts nothing and keeps the
            // previous default.
            MessageUtils.showSelectDialog(getContext(), TextUtils.getString(R.string.info_select_sku_state), Arrays.asList(
                    new KeyValueEntity("01", StockStatusEnum.getStockStatusDisplayName("01"))
                    , new KeyValueEntity("02", StockStatusEnum.getStockStatusDisplayName("02"))
                    , new KeyValueEntity("03", StockStatusEnum.getStockStatusDisplayName("03"))
                    , new KeyValueEntity("04", StockStatusEnum.getStockStatusDisplayName("04")))
                    , selectedStatus -> {
                        if (selectedStatus == null) return;
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(resultSKU);
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(selectedStatus.getKey());
                        onBarCodeScanned_CountIt(resultSKU, resultProduct, resultUnit, selectedStatus.getKey());
                    });
        }
    }

    /**
     * Adds one to the unit's count in the first lot. A missing SKU or status gets a fresh path
     * with a blank lot and a count of 1; otherwise the count is getCount + 1, for example 3
     * becomes 4. The path must exist before setCount runs, because setCount throws otherwise. A
     * toast then shows the product, unit and new count.
     */
    protected void onBarCodeScanned_CountIt(String resultSKU, ProductSKUEntity resultProduct, ProductUnitEntity resultUnit, String selectedStatusKey) {
        int Count = 0;
        final NLevelRecyclerTreeView.NLevelTreeNode skuNode = mSelectedSkuAndSkuNodeMap.get(resultSKU);
        if(skuNode == null || skuNode.getChild(selectedStatusKey) == null){
            addSkuStatusList2SkuNodeList(Collections.singletonList(resultSKU + selectedStatusKey), null);
            Count = 1;
        }else{
            Count = getCount(resultSKU, selectedStatusKey, resultUnit.getProductID()) + 1;
        }
        setCount(resultSKU, selectedStatusKey, resultUnit.getProductID(), Count);
        sortAndRefresh();

        if (Count > 0) {
            ToastEx.show(String.format(TextUtils.getString(R.string.p1020), resultProduct.getSKUName(), resultUnit.getUnit(), Count));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_stock_activity);
        initData();
        initView();

        // Loads the warehouse stock from cache or online. The one-key prompt appears after loading
        // only on a fresh start; after recreation, onRestoreInstanceState refills the tree
        // instead.
        InterfaceGetWarehouseStock.getInstance().requestFromCacheOrOnline(mActivity, mSelectedWareHouseEntity.getTID(), () -> {
            if(savedInstanceState == null && CM01_LesseeCM.isEnableOneKeyTakeStock()){
                onOneKeyClick();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the cached warehouse stock when this screen is destroyed.
        InterfaceGetWarehouseStock.getInstance().clearCache();
    }

    /**
     * After confirmation, replaces the selection with every distinct SKU-plus-status pair in the
     * loaded warehouse stock. Lot models already entered are kept for pairs present in both.
     */
    private void onOneKeyClick() {
        MessageUtils.showQuestionMessageBox(TakeStockActivity_MPU.this
                , R.string.info_OneKeyTakeStock
                , R.string.answer_no
                , null
                , R.string.answer_yes
                , new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        getView(R.id.layoutAction).setVisibility(View.GONE);
                        List<String> skuStatusList = new ArrayList<>();
                        for (ProductSKUStockEntity productSKUStockEntity:InterfaceGetWarehouseStock.getInstance().getProductSKUStockEntityList()) {
                            String skuStatus = productSKUStockEntity.getSKU() + productSKUStockEntity.getStockStatus();
                            // Several stock rows can share one SKU and status, for example
                            // different lots, so the contains check keeps each pair once.
                            if(!skuStatusList.contains(skuStatus)) {
                                skuStatusList.add(skuStatus);
                            }
                        }
                        HashMap<String, ArrayList<TakeStockStockStatusModel>> newSelectedSkuAndStockStatusModelListMap = getSelectedSkuAndStockStatusModelListMap();
                        mSelectedSkuAndSkuNodeMap.clear();
                        addSkuStatusList2SkuNodeList(skuStatusList, newSelectedSkuAndStockStatusModelListMap);
                        sortAndRefresh();
                    }
                });
    }

    /**
     * Rebuilds the tree from the two values written in onSaveInstanceState. The models bundle is
     * wrapped in an Intent so the picker's Intent reader can decode it. An empty saved list leaves
     * the tree as created.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ArrayList<String> selectedSKUStatusList = savedInstanceState.getStringArrayList("getSelectedSKUStatusList");
        if (selectedSKUStatusList != null && !selectedSKUStatusList.isEmpty()) {
            Bundle selectedSkuAndStockStatusModelListMapBundle = savedInstanceState.getBundle("SelectedSkuAndStockStatusModelListMap");
            Intent intent = new Intent();
            if (selectedSkuAndStockStatusModelListMapBundle != null && selectedSkuAndStockStatusModelListMapBundle.size() > 0) {
                intent.putExtras(selectedSkuAndStockStatusModelListMapBundle);
            }
            HashMap<String, ArrayList<TakeStockStockStatusModel>> newSelectedSkuAndStockStatusModelListMap = TakeStockCountEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(intent);
            mSelectedSkuAndSkuNodeMap.clear();
            addSkuStatusList2SkuNodeList(selectedSKUStatusList, newSelectedSkuAndStockStatusModelListMap);
            sortAndRefresh();
        }
    }

    /**
     * Needs at least one detail row. It then posts the warehouse and its rows while showing a
     * submitting message.
     */
    public void onSave() {
        List<VehicleInventoryRequestParams.InventoryDetailParams> StockCheckDetail = onSave_getSelectedList();

        if (StockCheckDetail.isEmpty()) {
            ToastEx.makeTextAndShowLong(getString(R.string.label_TakeStockEmptyMsg));
            return;
        }

        VehicleInventoryRequestParams.InventoryParams parameters = new VehicleInventoryRequestParams.InventoryParams();
        parameters.WarehouseName = mSelectedWareHouseEntity.getWarehouseName();
        parameters.WarehouseID = mSelectedWareHouseEntity.getTID();
        parameters.StockCheckDetail = StockCheckDetail;
        VehicleInventoryRequestParams requestParams = new VehicleInventoryRequestParams();
        requestParams.Parameters = parameters;

        new AsyncGetInterface<>(
                TakeStockActivity_MPU.this
                , "VehicleCall.StockCheck.Confirm"
                , requestParams
                , response -> {
            // A null response means no reply came back, so the entered counts stay for a retry.
            if (response == null) {
                ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                //注意不要finish这个Activity
                return;
            }
            if (response.isResultHadError()) {
                MessageUtils.showErrorMessageBox(mActivity, null, response.Message, false);
                return;
            }
            // On success the caller receives RESULT_OK and the screen closes.
            ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
            setResult(Activity.RESULT_OK);
            finish();
        }
                ,AsyncResponseChild.class).setDialogMessage(getString(R.string.label_IsSubmitingDataMsg)).execute();
    }

    /**
     * The network is checked first, so no confirmation dialog is shown while offline.
     */
    public void onSaveClick() {
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication
                .getInstance()
                .getApplicationContext())) {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }
        MessageUtils.showQuestionMessageBox(TakeStockActivity_MPU.this
                , R.string.info_ensure_save
                , R.string.answer_no
                , null
                , R.string.answer_yes
                , new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        onSave();
                    }
                });
    }

    /**
     * Saves the tree shape as status strings and the lot models through the same Intent encoding
     * the picker uses. onRestoreInstanceState reverses both steps.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("getSelectedSKUStatusList", getSelectedSKUStatusList());

        Intent intent = new Intent();
        TakeStockCountEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(intent, getSelectedSkuAndStockStatusModelListMap());
        outState.putBundle("SelectedSkuAndStockStatusModelListMap", intent.getExtras());
    }

    /**
     * Flattens the tree into one row per lot per unit of the SKU, including units counted as 0.
     * Lot nodes without a model are skipped. Example: one SKU with one status, two lots and three
     * units yields 6 rows.
     */
    private List<VehicleInventoryRequestParams.InventoryDetailParams> onSave_getSelectedList() {
        List<VehicleInventoryRequestParams.InventoryDetailParams> selectedPsList = new ArrayList<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode skuNode : mSelectedSkuAndSkuNodeMap.values()) {
            String sku = String.valueOf(skuNode.getID());
            for (NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode : skuNode.getChilds()) {
                String stockStatus = String.valueOf(stockStatusNode.getID());
                for (NLevelRecyclerTreeView.NLevelTreeNode lotNode : stockStatusNode.getChilds()) {
                    TakeStockLotModel takeStockLotModel = (TakeStockLotModel) lotNode.getTag();
                    if(takeStockLotModel == null){
                        continue;
                    }
                    for (ProductUnitEntity productUnitEntity : getProductUnitEntityDao().getUnitList(sku)) {
                        final int count = Utils.obj2int(takeStockLotModel.getCount(productUnitEntity.getProductID()));
                        String skuStatus = sku + stockStatus + productUnitEntity.getProductID();
                        VehicleInventoryRequestParams.InventoryDetailParams inventoryDetailParams = new VehicleInventoryRequestParams.InventoryDetailParams();
                        inventoryDetailParams.Batch = takeStockLotModel.getLot();
                        // The stock figure comes from the warehouse stock cache and is keyed by
                        // the concatenated SKU, status and unit ID. CollectCount carries the
                        // counted value beside it.
                        inventoryDetailParams.StockCount = NumberUtils.getInt(InterfaceGetWarehouseStock.getInstance().getCount(skuStatus));
                        inventoryDetailParams.CollectCount = NumberUtils.getInt(count);
                        inventoryDetailParams.ProductID = productUnitEntity.getProductID();
                        inventoryDetailParams.StockSatus = stockStatus;
                        selectedPsList.add(inventoryDetailParams);
                    }
                }
            }
        }
        return selectedPsList;
    }

    /**
     * The dialog receives the current status strings so it can show existing choices. Its result
     * replaces the whole selection.
     */
    private void onSearched(@NonNull ProductSKUEntity productSKUEntity) {
        SelectStockSatusDialog_MPU dialog = new SelectStockSatusDialog_MPU(this, this::onSearched_OnSelectStockStatus, false);
        dialog.show(productSKUEntity.getSKU(), productSKUEntity.getSKUName(), getSelectedSKUStatusList());
    }

    /**
     * Uses the same snapshot, clear and rebuild steps as the other paths, but refreshes the
     * adapter directly without sortAndRefresh. The rows therefore follow the order of
     * selectedSKUStatusList.
     */
    private void onSearched_OnSelectStockStatus(List<String> selectedSKUStatusList) {
        HashMap<String, ArrayList<TakeStockStockStatusModel>> newSelectedSkuAndStockStatusModelListMap = getSelectedSkuAndStockStatusModelListMap();
        mSelectedSkuAndSkuNodeMap.clear();
        List<NLevelRecyclerTreeView.NLevelTreeNode> skuNodeArrayList = addSkuStatusList2SkuNodeList(selectedSKUStatusList, newSelectedSkuAndStockStatusModelListMap);
        mAdapter.setOriginalItems(skuNodeArrayList);
        mAdapter.refresh();
    }

    /**
     * The chosen sort key is stored through VSfaConfig, so it persists for later stock takes, and
     * the tree is then re-sorted. A null choice changes nothing.
     */
    private void onSortClick() {
        resetInputArea();
        MessageUtils.showSingleChoiceListDialog(TakeStockActivity_MPU.this, ""
                , Arrays.asList(SortTypeHelper.SORT_BY_NAME, SortTypeHelper.SORT_BY_PRODUCT_BELONG)
                , new KeyValueEntity(VSfaConfig.getSortTypeKey4TakeStock(), null)
                , (item1, item2) -> item1.getKey().equals(item2.getKey())
                , selectedItem -> {
                    if (selectedItem == null) {
                        return;
                    }
                    getTextView(R.id.btnSort).setText(selectedItem.getValue());
                    VSfaConfig.setSortTypeKey4TakeStock(selectedItem.getKey());
                    sortAndRefresh();
                });
    }

    /**
     * Sums the counts of every lot per unit across all SKUs, grouped by product-belong key and
     * unit name. Example: two lots holding 2 and 3 of the same unit give 5 for that unit.
     */
    private void refreshTotalInfo() {
        mTotalInfo.clear();
        for (NLevelRecyclerTreeView.NLevelTreeNode skuNode : mSelectedSkuAndSkuNodeMap.values()) {
            String sku = String.valueOf(skuNode.getID());
            for (NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode : skuNode.getChilds()) {
                for (NLevelRecyclerTreeView.NLevelTreeNode lotNode : stockStatusNode.getChilds()) {
                    TakeStockLotModel takeStockLotModel = (TakeStockLotModel) lotNode.getTag();
                    if(takeStockLotModel == null){
                        continue;
                    }
                    for (ProductUnitEntity productUnitEntity : getProductUnitEntityDao().getUnitList(sku)) {
                        int count = Utils.obj2int(takeStockLotModel.getCount(productUnitEntity.getProductID()));
                        mTotalInfo.addCountByProductBelongKeyAndUnitName(productUnitEntity.getProductBelongKey(), productUnitEntity.getUnit(), count, null);
                    }
                }
            }
        }
        getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
    }

    /**
     * Returns true only when there was search text or a visible results panel to clear, which lets
     * onBackPressed consume the press.
     */
    protected boolean resetInputArea() {
        if ((!TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getEditText(R.id.edSearch)))
                && (getView(R.id.rlSearchResult).getVisibility() == View.GONE)) {
            return false;
        } else {
            hideSoftKeyboard();
            getEditText(R.id.edSearch).setText("");
            getEditText(R.id.edSearch).clearFocus();
            getView(R.id.rlSearchResult).setVisibility(View.GONE);
            return true;
        }
    }

    /**
     * Precondition: addSkuStatusList2SkuNodeList must already have built the SKU, status and first
     * lot nodes, or this throws NullPointerException. It writes only to the first lot, creating
     * that lot's model when the tag is missing, and stores the count as a string keyed by unit ID.
     */
    private void setCount(String sku, String stockStatus, String productUnitId, int count) {
        NLevelRecyclerTreeView.NLevelTreeNode skuNode = mSelectedSkuAndSkuNodeMap.get(sku);
        if(skuNode == null) {
            throw new NullPointerException("居然获取不到 skuNode!应该先调用addSkuStatusList2SkuNodeList创建才能调用setCount");
        }
        NLevelRecyclerTreeView.NLevelTreeNode statusNode = skuNode.getChild(stockStatus);
        if(statusNode == null) {
            throw new NullPointerException("居然获取不到 stockStatusNode!应该先调用addSkuStatusList2SkuNodeList创建才能调用setCount");
        }
        if(statusNode.getChilds().isEmpty()){
            throw new NullPointerException("居然获取不到 lotNode!应该先调用addSkuStatusList2SkuNodeList创建才能调用setCount");
        }
        NLevelRecyclerTreeView.NLevelTreeNode lotNode = statusNode.getChild(0);
        if(lotNode == null){
            throw new NullPointerException("居然获取不到 lotNode!应该先调用addSkuStatusList2SkuNodeList创建才能调用setCount");
        }
        TakeStockLotModel takeStockLotModel = (TakeStockLotModel) lotNode.getTag();
        if(takeStockLotModel == null){
            takeStockLotModel = new TakeStockLotModel();
            lotNode.setTag(takeStockLotModel);
        }
        takeStockLotModel.setCount(productUnitId, String.valueOf(count));
    }

    /**
     * Takes a snapshot of the entries, sorts the copy on a worker thread behind a progress dialog,
     * then reorders the map and the adapter in onPostExecute.
     */
    private void sortAndRefresh() {
        final List<Map.Entry<String, NLevelRecyclerTreeView.NLevelTreeNode>> list = new ArrayList<>(mSelectedSkuAndSkuNodeMap.entrySet());
        new ParallelAsyncTask4CpuWithDialog(mContext, TextUtils.getString(R.string.h1310)) {
            @Override
            protected Boolean doInBackground_ProcessIt() {
                // Compares by product name, or by belong name and then product name. An unknown
                // sort key makes every pair equal, and because Collections.sort is stable the
                // order stays as it was.
                Collections.sort(list, (entry1, entry2) -> {
                    String skuA = entry1.getKey();
                    ProductUnitEntity a = getProductUnitEntityDao().getSKUInfo(skuA);
                    String skuB = entry2.getKey();
                    ProductUnitEntity b = getProductUnitEntityDao().getSKUInfo(skuB);
                    switch (VSfaConfig.getSortTypeKey4TakeStock()) {
                        case "Name":
                            return String.CASE_INSENSITIVE_ORDER.compare(a.getProductName(), b.getProductName());
                        case "ProductBelongKey":
                            int compareResult = String.CASE_INSENSITIVE_ORDER.compare(a.getProductBelongName(), b.getProductBelongName());
                            return compareResult != 0 ? compareResult : String.CASE_INSENSITIVE_ORDER.compare(a.getProductName(), b.getProductName());
                    }
                    return 0;
                });
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The map and adapter items are replaced here on the main thread, then refreshed.
                LinkedHashMap<String, NLevelRecyclerTreeView.NLevelTreeNode> rest = new LinkedHashMap<>(mSelectedSkuAndSkuNodeMap);
                mSelectedSkuAndSkuNodeMap.clear();
                // Sorted entries that were removed in the meantime are skipped, because remove
                // returns null for them. SKUs added after the snapshot stay in rest and are
                // appended at the end.
                for (Map.Entry<String, NLevelRecyclerTreeView.NLevelTreeNode> entry : list) {
                    NLevelRecyclerTreeView.NLevelTreeNode node = rest.remove(entry.getKey());
                    if (node != null) {
                        mSelectedSkuAndSkuNodeMap.put(entry.getKey(), node);
                    }
                }
                mSelectedSkuAndSkuNodeMap.putAll(rest);
                mAdapter.setOriginalItems(new ArrayList<NLevelRecyclerTreeView.NLevelTreeNode>(mSelectedSkuAndSkuNodeMap.values()));
                mAdapter.refresh();
            }
        }.execute();
    }

    /**
     * Response type for the confirm call. Only the base class's error flag and Message are read;
     * the payload class declares no fields.
     */
    public static class AsyncResponseChild extends AsyncBaseEntity<ResponseVehicleStock> {}

    public static class ResponseVehicleStock{}

}
