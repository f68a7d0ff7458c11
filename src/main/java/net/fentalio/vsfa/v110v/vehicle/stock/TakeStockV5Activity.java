/*
 * Runs a stock count for one warehouse. The user starts a count bill, builds a three-level tree of
 * SKU, stock status and lot nodes, and enters counted quantities by scanning, searching or using a
 * product picker. The bill is then temporarily saved, cancelled or completed through
 * TakeStockApiManager. mSelectedSkuAndSkuNodeMap holds the whole tree; most editing paths snapshot
 * it into a sku-to-status-model map, clear it, rebuild it with addSkuStatusList2SkuNodeList and
 * hand it to sortAndRefresh, which reorders it and pushes it into the adapter. Warehouse stock
 * cached in the InterfaceGetWarehouseStock singleton supplies the lot lists and book counts, is
 * loaded in onCreate and is cleared in onDestroy.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.app.AlertDialog;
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
import java.util.Set;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivityHelper;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog_MPU;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also receives hardware barcode scans through ScanHelper.OnBarCodeScannedListener; the camera
 * scan path is routed into the same onBarCodeScanned method.
 */
public class TakeStockV5Activity extends VSfaBaseActivity implements ScanHelper.OnBarCodeScannedListener {
    public static class ResponseVehicleStock {
    }

    public static class AsyncResponseChild extends AsyncBaseEntity<ResponseVehicleStock> {

    }


    /**
     * Root SKU nodes keyed by SKU id. Each SKU node's children are stock-status nodes whose IDs
     * are status keys, and each status node's children are lot nodes whose tag is a
     * TakeStockLotModel holding counts per unit ProductID. Insertion order is the display order,
     * which sortAndRefresh rewrites.
     */
    protected final LinkedHashMap<String, NLevelRecyclerTreeView.NLevelTreeNode> mSelectedSkuAndSkuNodeMap = new LinkedHashMap<>();
    private String mWarehouseID;
    private String mWarehouseName;
    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    private TakeStockAdapter_MPU mAdapter;
    private Map<String, ProductSKUEntity> mSkuAndProductSKUEntityMap;
    private ProductUnitEntity.Dao mProductUnitEntityDao;
    /**
     * Remembers the SKU id (key) and stock status (value) chosen on the last scan, so scanning the
     * same SKU again counts it under that status without asking.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity();
    /**
     * Id of the count bill being edited; it comes from the launching intent or from
     * TakeStockApiManager.begin, and is passed to tempSave, cancel and complete.
     */
    private String mLastBillId;
    private final ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();
    /**
     * True once a count bill exists; refreshActionButtonState uses it to choose between the start
     * button and the editing buttons.
     */
    private boolean mPdStarted;

    //region 进入
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_stock_activity_v5);
        // initData must run before initView because initView binds mAdapter and shows
        // mWarehouseName. initData_Restore runs after initData so saved state overrides the bill
        // id and started flag read from the intent.
        initData();
        initData_Restore(savedInstanceState);
        initView();

        // Loads warehouse stock, with lots when lot mode is on. The callback refreshes the adapter
        // so that book quantities appear once the data arrives; the null check covers the callback
        // firing when no adapter exists.
        InterfaceGetWarehouseStock.getInstance().requestFromCacheOrOnline(mActivity, mWarehouseID, CM01_LesseeCM.isEnableLotMode(), () -> {
            if (mAdapter != null) {
                mAdapter.refresh();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The stock cache lives in a singleton, so it is dropped here to keep another warehouse's
        // data from leaking into the next count.
        InterfaceGetWarehouseStock.getInstance().clearCache();
    }

    private void initData() {
        // There are two launch modes. If a serialized warehouse object is in the args, this is a
        // fresh count and the bill is not started yet. Otherwise the warehouse id, name and an
        // existing bill id (TID) come from intent extras, and the count is treated as already
        // started.
        WareHouseEntity entity = JsonUtils.fromJson(BundleHelper.getArgs(this).getString("接受传入的仓库对象key"), WareHouseEntity.class);
        if (entity != null) {
            mWarehouseID = entity.getTID();
            mWarehouseName = entity.getWarehouseName();
        } else {
            mWarehouseID = getIntent().getStringExtra("WarehouseID");
            mWarehouseName = getIntent().getStringExtra("WarehouseName");
            mLastBillId = getIntent().getStringExtra("TID");
            mPdStarted = true;
        }

        ProductSKUEntity.Dao dao = new ProductSKUEntity.Dao(VSfaApplication.getInstance());
        // All SKUs are loaded once; the map serves barcode lookup and the list feeds the search
        // adapter.
        mSkuAndProductSKUEntityMap = dao.getAllSkuAndEntityMap(null, null);
        mSearchResultAdapter = new SearchResultAdapter_MPU<>(this, new ArrayList<>(mSkuAndProductSKUEntityMap.values()));
        // The delete callback removes the SKU and pushes the remaining nodes without re-sorting.
        // The LinkedHashMap keeps the current order, so no sort is needed.
        mAdapter = new TakeStockAdapter_MPU(this, null, skuId -> {
            mSelectedSkuAndSkuNodeMap.remove(skuId);
            mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuAndSkuNodeMap.values()));
            mAdapter.refresh();
        });

        // Every adapter change recomputes the quantity totals shown in the bottom bar.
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
        // When resuming an existing bill, the previously selected products and counts are read
        // from the same launching intent. This runs only after mAdapter exists, because
        // restoreFromIntentData ends in sortAndRefresh.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mLastBillId)) {
            restoreFromIntentData(getIntent());
        }
    }

    private void initData_Restore(Bundle savedInstanceState) {
        // An empty bundle is ignored, so the values read from the intent in initData are kept.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            mLastBillId = savedInstanceState.getString("mLastBillId");
            mPdStarted = savedInstanceState.getBoolean("mPdStarted");
        }
    }

    public void initView() {
        initView_TitleBar();
        getTextView(R.id.txvWarehouseName).setText(R.string.label_text_TakeStockWarahouse);
        getTextView(R.id.edtPickWareHouse).setText(mWarehouseName);
        getView(R.id.right_indicator).setVisibility(View.GONE);
        initView_SearchBar();
        // The sort button label reflects the sort key saved in VSfaConfig, which sortAndRefresh
        // also reads.
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4TakeStock()));
        getTextView(R.id.btnSort).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                onSortClick();
            }
        });
        NLevelRecyclerTreeView mMainListView = findViewById(android.R.id.list);
        mMainListView.setEmptyView(findViewById(android.R.id.empty));
        mMainListView.setAdapter(mAdapter);
        // Node clicks are given a listener that returns true and does nothing else.
        mMainListView.setOnTreeNodeClickListener((parent, node) -> true);

        initView_ActionBar();
        initView_TotalInfo();
    }

    private void initView_ActionBar() {
        getView(R.id.btnOpen).setOnClickListener(view -> onStartClick());
        getView(R.id.btnAdd).setOnClickListener(view -> onAddAllClick());
        getView(R.id.btnOneKey).setOnClickListener(view -> onOneKeyClick());
        getView(R.id.btnCancel).setOnClickListener(view -> onCancelClick());
        getView(R.id.btnSave).setOnClickListener(view -> onTempSaveClick());
        getView(R.id.btnConfirm).setOnClickListener(view -> onCompletedClick());
        // Sets button visibility from mPdStarted, which initData may already have set to true for
        // a resumed bill.
        refreshActionButtonState();
    }

    protected void initView_SearchBar() {
        final ImageView btnScan = findViewById(R.id.btnScanCode);
        // A camera scan result goes through onBarCodeScanned just like a hardware scan. A null
        // result becomes an empty string, which onBarCodeScanned then ignores.
        ScanHelper.initScanButton(this, btnScan, this, v -> QrScanHelper.startForResult(TakeStockV5Activity.this, (requestCode, data) -> {
            String barCodeScanned = TextUtils.valueOfNoNull(QrScanHelper.onResult(0, requestCode, data));
            onBarCodeScanned(barCodeScanned);
        }));
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                // A blank box hides the result list. Any other text filters the SKU list on the
                // trimmed text, so "  cola " searches "cola".
                if (TextUtils.isEmptyOrOnlyWhiteSpace(s)) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);//搜索框为空不显示搜索结果
                } else {
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);//搜索框不为空显示搜索结果
                    mSearchResultAdapter.filter(s.toString().trim());
                }
            }
        });
        final ListView lvSearchResult = findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductSKUEntity vm) {
                // The search box and result list are closed before handling the pick; a null row
                // does nothing further.
                resetInputArea();
                if (vm == null) {
                    return;
                }
                onSearched(vm);
            }
        });
        lvSearchResult.setAdapter(mSearchResultAdapter);
        findViewById(R.id.btnAddProduct).setOnClickListener(v -> {
            resetInputArea();
            // There are two picker modes. One opens a product picker that edits counts in place
            // and returns the whole selection in an intent. The other only picks SKU and status
            // combinations and returns the full list of sku+status keys.
            if(CM01_LesseeCM.isEnableSelectProductAndEditNow()){
                TakeStockCountEditorDialog.startSelectProductActivity(TakeStockV5Activity.this, getSelectedSkuAndStockStatusModelListMap(), getSelectedSKUStatusList(), new AvoidOnActivityResultListener() {
                    @Override
                    public final void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == RESULT_OK && data != null) {
                            restoreFromIntentData(data);
                        }
                    }
                });
            }else {
                SelectProductActivityHelper.showStockStatusSelectMode(this, getSelectedSKUStatusList(), true, new SelectProductActivityHelper.OnGetValidResultListener() {
                    @Override
                    public void onGetValidResult(@NonNull List<String> selectedSKUStatusList) {
                        // The counts are snapshotted before clearing, so lot models for keys that
                        // stay selected are carried into the rebuilt nodes, while keys the user
                        // deselected disappear with their counts.
                        HashMap<String, ArrayList<TakeStockStockStatusModel>> skuAndStatusModelMap = getSelectedSkuAndStockStatusModelListMap();
                        mSelectedSkuAndSkuNodeMap.clear();
                        addSkuStatusList2SkuNodeList(selectedSKUStatusList, skuAndStatusModelMap);
                        sortAndRefresh();
                    }
                });
            }
        });
    }

    protected void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(v -> onBackPressed());
        getTextView(R.id.txvTitle).setText(R.string.label_TakeGoodInventory);//盘点商品库存
        getTextView(R.id.btnRight).setVisibility(View.GONE);
    }

    //region 合计数量跟随创建以及收起
    protected void initView_TongJiBar_toggleTotalCountDetail() {
        // The text view's tag serves as the open/closed flag. The toggle method itself is passed
        // as the close callback, so closing the detail view from inside it resets the tag and icon
        // as well.
        if (!"显示中".equals(getTextView(R.id.txvTotalCount).getTag())) {
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_down, 0);
            mTotalInfo.showTotalCountDetailView(this, getView(R.id.bottomLine), getView(R.id.items_separator_line), this::initView_TongJiBar_toggleTotalCountDetail);
        } else {
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_up, 0);
            mTotalInfo.hideTotalCountDetailView();
        }
    }
    //endregion

    private void initView_TotalInfo() {
        // Only quantities are totalled on this screen, so the amount label and value are hidden.
        getTextView(R.id.txvLabel1).setVisibility(View.GONE);
        getTextView(R.id.txvTotalAmount).setVisibility(View.GONE);
        getView(R.id.linearLayoutTongJi).setOnClickListener(v -> initView_TongJiBar_toggleTotalCountDetail());//合计数量展示处的点击事件
    }
    //endregion

    //region 操作方法
    private void onAddAllClick() {
        MessageUtils.showQuestionMessageBox(this,//<添加全部产品>
                "添加全部产品", "将当前所有产品添加到盘点列表中，确认添加?",
                "取消", null, "确定",//取消 确认
                new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        // The add and one-key buttons stay hidden after a bulk add until
                        // refreshActionButtonState runs again, as it does after begin.
                        getView(R.id.btnAdd).setVisibility(View.GONE);
                        getView(R.id.btnOneKey).setVisibility(View.GONE);
                        getView(R.id.center).setVisibility(View.GONE);

                        List<String> skuStatusList = new ArrayList<>();

                        // Takes every SKU that has units and skips SKUs whose info cannot be
                        // loaded. For those skipped, it logs the product row's delete and enabled
                        // flags and its name.
                        for(String sku : getProductUnitEntityDao().getSKUAndUnitsListMap().keySet()){
                            if(getProductUnitEntityDao().getSKUInfo(sku) == null){
                                LogEx.w("库存盘点", "无法拿到SKU的信息(大概率SKU被禁用了或删除)",
                                        "ms06Id=", sku,
                                        DBHelper.getStringByArgs("select 'D='||IsDelete||';E='||IsEnabled||';'||ProductName from MS06_Product where TID=?1", new String[]{sku}));
                                continue;
                            }

                            // Each SKU is added only under status "01"; for example, SKU id "S9"
                            // becomes the key "S901".
                            String key = sku + "01";
                            if (!skuStatusList.contains(key)) {
                                skuStatusList.add(key);
                            }
                        }

                        // This replaces the whole selection. Previously selected keys are dropped
                        // unless they are in the new list, while counts for keys that remain are
                        // kept through the snapshot.
                        HashMap<String, ArrayList<TakeStockStockStatusModel>> skuAndStatusModelMap = getSelectedSkuAndStockStatusModelListMap();
                        mSelectedSkuAndSkuNodeMap.clear();
                        addSkuStatusList2SkuNodeList(skuStatusList, skuAndStatusModelMap);
                        sortAndRefresh();
                    }
                });
    }

    private void onOneKeyClick() {
        MessageUtils.showQuestionMessageBox(this, R.string.info_OneKeyTakeStock, R.string.answer_no, null, R.string.answer_yes
                , new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        getView(R.id.btnAdd).setVisibility(View.GONE);
                        getView(R.id.btnOneKey).setVisibility(View.GONE);
                        getView(R.id.center).setVisibility(View.GONE);

                        List<String> skuStatusList = new ArrayList<>();
                        // Builds one key per distinct SKU and status pair found in the cached
                        // warehouse stock, so only stocked combinations are added.
                        for (ProductSKUStockEntity vm : InterfaceGetWarehouseStock.getInstance().getProductSKUStockEntityList()) {
                            String key = vm.getSKU() + vm.getStockStatus();
                            if (!skuStatusList.contains(key)) {
                                skuStatusList.add(key);
                            }
                        }
                        HashMap<String, ArrayList<TakeStockStockStatusModel>> skuAndStatusModelMap = getSelectedSkuAndStockStatusModelListMap();
                        mSelectedSkuAndSkuNodeMap.clear();
                        addSkuStatusList2SkuNodeList(skuStatusList, skuAndStatusModelMap);
                        sortAndRefresh();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open search; a second one asks before leaving
        // without saving.
        if(resetInputArea()){
            return;
        }
        MessageUtils.showQuestionMessageBox(this, R.string.info_IsSure2Cancel, R.string.answer_no, null, R.string.answer_yes
                , new OnNoRepeatDialogClickListener() {
            @Override
            protected void onClickEx(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        // Closes any open search first; an empty or blank barcode is ignored.
        resetInputArea();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(barCode)) {
            return;
        }
        // Resolves the barcode to a single SKU and unit, letting the user choose if several match.
        // The resulting key carries the unit id as its key and the SKU id as its value.
        ScanHelper.onBarCodeScannedAndChooseOnlyOne(this, barCode,//<未找到商品>
                TextUtils.getString(R.string.info_not_found_product), (key, entity) -> mSkuAndProductSKUEntityMap.get(key), ProductSKUEntity::getSKUName,
                this::onBarCodeScannedAndSelectStockStatus);
    }

    protected void onBarCodeScannedAndSelectStockStatus(@Nullable KeyValueEntity key, ProductSKUEntity sku) {
        // A null key means nothing was chosen or found.
        if (key == null) {
            return;
        }
        final String skuId = key.getValue();
        final String unitId = key.getKey();
        // The unit is looked up among the units of the matched SKU, so a unit id that does not
        // belong to that SKU is reported as not found.
        ProductUnitEntity unit = getProductUnitEntityDao().getUnitIdAndUnitMap(skuId).get(unitId);

        if (unit == null) {
            ScanHelper.showAndVibrateAndSpeakTip(mContext, TextUtils.getString(R.string.info_not_found_product));//<未找到商品>
            return;
        }

        // Scanning the same SKU as last time reuses its status, so repeated scans of one product
        // count up without a dialog. A different SKU asks for the status again.
        if (mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(skuId)) {
            onBarCodeScanned_CountIt(skuId, sku, unit, mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue());
            return;
        }

        // Offers four status keys. The chosen one is remembered for this SKU before counting, so
        // the next scan of the same SKU skips this dialog.
        MessageUtils.showSelectDialog(getContext(),//<选择商品状态>
                TextUtils.getString(R.string.info_select_sku_state),
                Arrays.asList(
                        new KeyValueEntity("01", StockStatusEnum.getStockStatusDisplayName("01")),
                        new KeyValueEntity("02", StockStatusEnum.getStockStatusDisplayName("02")),
                        new KeyValueEntity("03", StockStatusEnum.getStockStatusDisplayName("03")),
                        new KeyValueEntity("04", StockStatusEnum.getStockStatusDisplayName("04"))
                ),
                selected -> {
                    if (selected == null) {
                        return;
                    }
                    mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(skuId);
                    mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(selected.getKey());
                    onBarCodeScanned_CountIt(skuId, sku, unit, selected.getKey());
                });
    }

    protected void onBarCodeScanned_CountIt(String skuId, ProductSKUEntity sku, ProductUnitEntity unit, String stockStatus) {
        int tempCount;
        // For a new SKU the nodes are created and the count starts at 1. For a known SKU, the
        // status node is added if missing and the current count for this unit is incremented. For
        // example, a stored 3 becomes 4.
        if (mSelectedSkuAndSkuNodeMap.get(skuId) == null) {
            addSkuStatusList2SkuNodeList(Collections.singletonList(skuId + stockStatus), null);
            tempCount = 1;
        } else {
            if (mSelectedSkuAndSkuNodeMap.get(skuId).getChild(stockStatus) == null) {
                addSkuStatusList2SkuNodeList(Collections.singletonList(skuId + stockStatus), null);
            }
            tempCount = getCount(skuId, stockStatus, unit.getProductID()) + 1;
        }
        // setCount always writes to the first lot node of the status, even when lot mode created
        // several lot nodes.
        setCount(skuId, stockStatus, unit.getProductID(), tempCount);

        sortAndRefresh();
        // The toast formats the SKU name, unit name and new count; tempCount is at least 1 at this
        // point.
        if (tempCount > 0) {
            ToastEx.show(String.format(
                    TextUtils.getString(R.string.p1020), sku.getSKUName(), unit.getUnit(), tempCount));
        }
    }

    @NonNull
    private ArrayList<String> getSelectedSKUStatusList() {
        ArrayList<String> skuStatusList = new ArrayList<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode skuNode : mSelectedSkuAndSkuNodeMap.values()) {
            for (NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode : skuNode.getChilds()) {
                skuStatusList.add(skuNode.getID() + stockStatusNode.getID());
            }
        }
        return skuStatusList;
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Rebuilds the tree from the keys and count models written in onSaveInstanceState. The
        // bundle is wrapped in an Intent because the editor dialog helper reads the map from an
        // Intent.
        ArrayList<String> skuStatusList = savedInstanceState.getStringArrayList("getSelectedSKUStatusList");
        if (skuStatusList != null && !skuStatusList.isEmpty()) {

            Bundle bundle = savedInstanceState.getBundle("SelectedSkuAndStockStatusModelListMap");
            Intent skuAndStatusModelListIntent = new Intent();
            if (bundle != null && bundle.size() > 0) {
                skuAndStatusModelListIntent.putExtras(bundle);
            }

            HashMap<String, ArrayList<TakeStockStockStatusModel>> skuAndStatusModelMap =
                    TakeStockCountEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(skuAndStatusModelListIntent);
            mSelectedSkuAndSkuNodeMap.clear();
            addSkuStatusList2SkuNodeList(skuStatusList, skuAndStatusModelMap);
            sortAndRefresh();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The bill id and started flag are read back in initData_Restore during onCreate. The tree
        // itself is restored later, in onRestoreInstanceState.
        outState.putString("mLastBillId", mLastBillId);
        outState.putBoolean("mPdStarted", mPdStarted);

        outState.putStringArrayList("getSelectedSKUStatusList", getSelectedSKUStatusList());

        Intent data = new Intent();
        // The count models are serialized through the same Intent helper that
        // onRestoreInstanceState and the picker use, and only its extras bundle is stored.
        TakeStockCountEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(data, getSelectedSkuAndStockStatusModelListMap());
        outState.putBundle("SelectedSkuAndStockStatusModelListMap", data.getExtras());
    }

    private void onSearched(@NonNull ProductSKUEntity vm) {
        // Opens the status dialog for the searched SKU, pre-checked from the current selection;
        // the callback receives the full new list of sku+status keys.
        SelectStockSatusDialog_MPU selectStockSatusDialog_mpu =
                new SelectStockSatusDialog_MPU(TakeStockV5Activity.this, this::onSearched_OnSelectStockStatus, false);
        selectStockSatusDialog_mpu.show(vm.getSKU(), vm.getSKUName(), getSelectedSKUStatusList());
    }

    private void onSearched_OnSelectStockStatus(List<String> selectedSKUStatusList) {
        HashMap<String, ArrayList<TakeStockStockStatusModel>> skuAndStatusModelMap = getSelectedSkuAndStockStatusModelListMap();
        mSelectedSkuAndSkuNodeMap.clear();
        // Unlike the other rebuild paths, this one skips sortAndRefresh. Nodes appear in the order
        // of the returned key list, and new SKUs go at the end.
        List<NLevelRecyclerTreeView.NLevelTreeNode> nLevelTreeNodeList = addSkuStatusList2SkuNodeList(selectedSKUStatusList, skuAndStatusModelMap);
        mAdapter.setOriginalItems(nLevelTreeNodeList);
        mAdapter.refresh();
    }

    private void onSortClick() {
        resetInputArea();
        // Offers sort by name or by product-belong group, with the current config key preselected;
        // the matcher compares entries by key only.
        MessageUtils.showSingleChoiceListDialog(this, "",
                Arrays.asList(SortTypeHelper.SORT_BY_NAME, SortTypeHelper.SORT_BY_PRODUCT_BELONG),
                new KeyValueEntity(VSfaConfig.getSortTypeKey4TakeStock(), null),
                (key, done) -> key.getKey().equals(done.getKey()), selected -> {
                    if (selected == null) {//点击对话框以外位置,不做任何事情
                        return;
                    }
                    getTextView(R.id.btnSort).setText(selected.getValue());
                    // The chosen key is saved before sorting because the sortAndRefresh comparator
                    // reads it from VSfaConfig.
                    VSfaConfig.setSortTypeKey4TakeStock(selected.getKey());
                    sortAndRefresh();
                });
    }
    //endregion

    private void onStartClick() {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setTitle(TextUtils.getString(R.string.j1030))
                .setMessage(TextUtils.getString(R.string.f1000))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_sure), (dialog, which) -> {
                    // Starts the bill for this warehouse through TakeStockApiManager. Its callback
                    // stores the returned bill id and switches the buttons into the started state.
                    TakeStockApiManager.begin(TakeStockV5Activity.this, mWarehouseID, billId -> {
                        mLastBillId = billId;
                        mPdStarted = true;
                        refreshActionButtonState();
                    });
                })
                .create());
    }

    private void onTempSaveClick() {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setTitle(TextUtils.getString(R.string.d1015))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_sure), (dialog, which) -> {
                    // Sends the bill id and the current rows from getNeedSaveProductInfoList. On
                    // success it returns RESULT_OK to the caller and closes.
                    TakeStockApiManager.tempSave(TakeStockV5Activity.this, mWarehouseID, mLastBillId, getNeedSaveProductInfoList(),
                            () -> {
                                setResult(RESULT_OK);
                                finish();
                            });
                })
                .create());
    }

    private void onCancelClick() {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setTitle(TextUtils.getString(R.string.d1014))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_sure), (dialog, which) -> {
                    // Cancelling needs only the bill id; on success the screen closes with
                    // RESULT_OK.
                    TakeStockApiManager.cancel(TakeStockV5Activity.this, mLastBillId,
                            () -> {
                                setResult(RESULT_OK);
                                finish();
                            });
                })
                .create());
    }

    private void onCompletedClick() {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setTitle(TextUtils.getString(R.string.j1010))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_sure), (dialog, which) -> {
                    // Completing sends the same rows as a temporary save; on success the screen
                    // closes with RESULT_OK.
                    TakeStockApiManager.complete(TakeStockV5Activity.this, mWarehouseID, mLastBillId, getNeedSaveProductInfoList(),
                            () -> {
                                setResult(RESULT_OK);
                                finish();
                            });
                })
                .create());
    }

    private void refreshActionButtonState() {
        // When started, the cancel and confirm buttons also require the current role's Delete or
        // Approval permission, respectively, on this screen's menu entry. When not started, only
        // the start button shows.
        if (mPdStarted) {
            getView(R.id.btnOpen).setVisibility(View.GONE);
            getView(R.id.titleView).setVisibility(View.VISIBLE);
            getView(R.id.txvEmpty).setVisibility(View.VISIBLE);
            getView(R.id.btnAdd).setVisibility(View.VISIBLE);
            getView(R.id.btnOneKey).setVisibility(View.VISIBLE);
            getView(R.id.btnCancel).setVisibility(MenuPermissionConfig.isCurrentRoleHaveMenuPermissions(MenuItem.getMenuUrlFromArgs(this), EOperationPermissions.Delete) ? View.VISIBLE : View.GONE);
            getView(R.id.btnSave).setVisibility(View.VISIBLE);
            getView(R.id.btnConfirm).setVisibility(MenuPermissionConfig.isCurrentRoleHaveMenuPermissions(MenuItem.getMenuUrlFromArgs(this), EOperationPermissions.Approval) ? View.VISIBLE : View.GONE);
            getView(R.id.center).setVisibility(View.VISIBLE);
        } else {
            getView(R.id.btnOpen).setVisibility(View.VISIBLE);
            getView(R.id.titleView).setVisibility(View.GONE);
            getView(R.id.txvEmpty).setVisibility(View.GONE);
            getView(R.id.btnAdd).setVisibility(View.GONE);
            getView(R.id.btnOneKey).setVisibility(View.GONE);
            getView(R.id.btnCancel).setVisibility(View.GONE);
            getView(R.id.btnSave).setVisibility(View.GONE);
            getView(R.id.btnConfirm).setVisibility(View.GONE);
            getView(R.id.center).setVisibility(View.GONE);
        }
    }

    private void refreshTotalInfo() {
        // Totals are rebuilt from scratch on each call. For every lot model, the count of each SKU
        // unit is added under that unit's product-belong key and unit name; missing counts pass
        // through obj2int.
        mTotalInfo.clear();
        for (NLevelRecyclerTreeView.NLevelTreeNode skuNode : mSelectedSkuAndSkuNodeMap.values()) {
            String skuId = String.valueOf(skuNode.getID());
            List<NLevelRecyclerTreeView.NLevelTreeNode> stockStatusNodeList = skuNode.getChilds();
            for (NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode : stockStatusNodeList) {
                List<NLevelRecyclerTreeView.NLevelTreeNode> lotNodeList = stockStatusNode.getChilds();
                for (NLevelRecyclerTreeView.NLevelTreeNode lotNode : lotNodeList) {
                    TakeStockLotModel model = (TakeStockLotModel) lotNode.getTag();
                    if(model == null){
                        continue;
                    }
                    List<ProductUnitEntity> units = getProductUnitEntityDao().getUnitList(skuId);
                    for (ProductUnitEntity unit : units) {
                        int count = Utils.obj2int(model.getCount(unit.getProductID()));
                        mTotalInfo.addCountByProductBelongKeyAndUnitName(unit.getProductBelongKey(), unit.getUnit(), count, null);
                    }
                }
            }
        }
        getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
    }

    private ProductUnitEntity.Dao getProductUnitEntityDao() {
        // The DAO is created lazily on first use and then reused, including from the background
        // sort comparator.
        if (mProductUnitEntityDao == null) {
            mProductUnitEntityDao = new ProductUnitEntity.Dao();
        }
        return mProductUnitEntityDao;
    }

    protected boolean resetInputArea() {
        // Returns true only when it had text or a visible result list to clear. onBackPressed
        // relies on this to consume the press.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getEditText(R.id.edSearch))
                || getView(R.id.rlSearchResult).getVisibility() != View.GONE) {
            hideSoftKeyboard();
            getEditText(R.id.edSearch).setText("");
            getEditText(R.id.edSearch).clearFocus();
            getView(R.id.rlSearchResult).setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private void restoreFromIntentData(Intent data) {
        // The key list holds sku+status keys. A missing or empty list leaves the current tree
        // untouched instead of clearing it.
        final ArrayList<String> selectedSkuListList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
        if (selectedSkuListList == null || selectedSkuListList.isEmpty()) {
            return;
        }
        HashMap<String, ArrayList<TakeStockStockStatusModel>> skuAndStatusModelMap = TakeStockCountEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(data);
        mSelectedSkuAndSkuNodeMap.clear();
        addSkuStatusList2SkuNodeList(selectedSkuListList, skuAndStatusModelMap);
        sortAndRefresh();
    }

    @NonNull
    private HashMap<String, ArrayList<TakeStockStockStatusModel>> getSelectedSkuAndStockStatusModelListMap() {
        HashMap<String, ArrayList<TakeStockStockStatusModel>> skuAndStatusModelMap = new HashMap<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode skuNode : mSelectedSkuAndSkuNodeMap.values()) {
            String skuId = String.valueOf(skuNode.getID());
            ArrayList<TakeStockStockStatusModel> stockStatusModelList = new ArrayList<>();
            for (NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode : skuNode.getChilds()) {
                TakeStockStockStatusModel stockStatusModel = new TakeStockStockStatusModel();
                stockStatusModel.setStockStatusKey(String.valueOf(stockStatusNode.getID()));
                for (NLevelRecyclerTreeView.NLevelTreeNode lotNode : stockStatusNode.getChilds()) {
                    if (lotNode.getTag() != null) {
                        stockStatusModel.getLotList().add((TakeStockLotModel) lotNode.getTag());
                    }
                }
                stockStatusModelList.add(stockStatusModel);
            }
            skuAndStatusModelMap.put(skuId, stockStatusModelList);
        }
        return skuAndStatusModelMap;
    }

    @NonNull
    private List<NLevelRecyclerTreeView.NLevelTreeNode> addSkuStatusList2SkuNodeList(
            List<String> selectedSKUStatusList,
            HashMap<String, ArrayList<TakeStockStockStatusModel>> skuAndStatusModelMap) {

        // In lot mode, the cached stock supplies the lot ids per sku+status key, used for status
        // nodes that have no saved lots.
        Map<String, Set<String>> statusAndLotSetMap = CM01_LesseeCM.isEnableLotMode() ? InterfaceGetWarehouseStock.getInstance().getSKUStatusAndLotSetMap() : null;
        for (String skuStatusKey : selectedSKUStatusList) {
            // Each key is split back into SKU id and status key, reversing the concatenation in
            // getSelectedSKUStatusList.
            String skuId = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatusKey);
            String statusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatusKey);
            NLevelRecyclerTreeView.NLevelTreeNode skuNode = mSelectedSkuAndSkuNodeMap.get(skuId);
            //region AddSKUNode
            if (skuNode == null) {
                skuNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                skuNode.setIsExpanded(true);
                skuNode.setID(skuId);
                mSelectedSkuAndSkuNodeMap.put(skuId, skuNode);
            }
            //endregion

            //stockStatusModel可以为null，代表是新增产品
            TakeStockStockStatusModel stockStatusModel = skuAndStatusModelMap == null ? null : TakeStockCountEditorDialog.getStockStatusModel(skuAndStatusModelMap, skuId, statusKey);
            // A status already present under this SKU means the list repeated a key; the repeat is
            // logged and skipped, and the first one wins.
            if (skuNode.getChild(statusKey) != null) {
                LogEx.w("理论上应该不存在的情况", "意味着选择的SKUStatus列表项重复了", JsonUtils.toJson(selectedSKUStatusList));
                continue;
            } else {
                NLevelRecyclerTreeView.NLevelTreeNode statusNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                statusNode.setIsExpanded(true);
                statusNode.setID(statusKey);
                skuNode.addChild(statusNode);

                // Without saved lots, one lot node is created per stocked lot, each with the lot
                // id and a fresh model. For example, lots L1 and L2 for "A01" give two nodes.
                // Otherwise a single node with an empty id is created, which setCount and getCount
                // then use as lot 0.
                if (stockStatusModel == null || stockStatusModel.getLotList().isEmpty()) {
                    if (statusAndLotSetMap != null && statusAndLotSetMap.size() > 0) {
                        Set<String> lotNodeIdSet = statusAndLotSetMap.get(skuStatusKey);
                        if (lotNodeIdSet != null && lotNodeIdSet.size() > 0) {
                            for (String lotId : lotNodeIdSet) {
                                NLevelRecyclerTreeView.NLevelTreeNode lotNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                                lotNode.setIsExpanded(true);
                                lotNode.setID(lotId);//必须不能为null
                                lotNode.setTag(new TakeStockLotModel().setLot(lotId));//必须不能为null
                                statusNode.addChild(lotNode);
                            }
                        } else {
                            NLevelRecyclerTreeView.NLevelTreeNode lotNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                            lotNode.setIsExpanded(true);
                            lotNode.setID("");//必须不能为null
                            lotNode.setTag(new TakeStockLotModel());//必须不能为null
                            statusNode.addChild(lotNode);
                        }
                    } else {
                        NLevelRecyclerTreeView.NLevelTreeNode lotNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                        lotNode.setIsExpanded(true);
                        lotNode.setID("");//必须不能为null
                        lotNode.setTag(new TakeStockLotModel());//必须不能为null
                        statusNode.addChild(lotNode);
                    }

                } else {
                    // Saved lots are reattached in their saved order using the same model objects,
                    // so their counts are kept.
                    for (TakeStockLotModel lotModel : stockStatusModel.getLotList()) {
                        NLevelRecyclerTreeView.NLevelTreeNode lotNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                        lotNode.setIsExpanded(true);
                        lotNode.setID(lotModel.getLot());//必须不能为null
                        lotNode.setTag(lotModel);//必须不能为null
                        statusNode.addChild(lotNode);
                    }
                }
            }
        }
        // Returns every SKU node in the map, not only those added by this call.
        return new ArrayList<>(mSelectedSkuAndSkuNodeMap.values());
    }

    /**
     * Builds one JSON row per lot per SKU unit. Each row has the counted quantity and the book
     * quantity from the stock cache (at lot level in lot mode), and DiffCount is book minus
     * counted. For example, book 10 and counted 7 gives 3, while counted 12 gives -2.
     */
    private JSONArray getNeedSaveProductInfoList() {
        try {
            JSONArray list = new JSONArray();
            for (NLevelRecyclerTreeView.NLevelTreeNode skuNode : mSelectedSkuAndSkuNodeMap.values()) {
                String sku = String.valueOf(skuNode.getID());
                List<NLevelRecyclerTreeView.NLevelTreeNode> stockStatusNodeList = skuNode.getChilds();
                for (NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode : stockStatusNodeList) {
                    String stockStatus = String.valueOf(stockStatusNode.getID());
                    List<NLevelRecyclerTreeView.NLevelTreeNode> lotNodeList = stockStatusNode.getChilds();
                    for (NLevelRecyclerTreeView.NLevelTreeNode lotNode : lotNodeList) {
                        TakeStockLotModel model = (TakeStockLotModel) lotNode.getTag();
                        if(model == null){
                            continue;
                        }
                        List<ProductUnitEntity> units = getProductUnitEntityDao().getUnitList(sku);

                        for (ProductUnitEntity unit : units) {
                            int count = Utils.obj2int(model.getCount(unit.getProductID()));
                            int inventoryCount;
                            if(CM01_LesseeCM.isEnableLotMode()){
                                inventoryCount = Utils.obj2int(InterfaceGetWarehouseStock.getInstance().getCountOfLot(sku, stockStatus, model.getLot(), unit.getProductID()));
                            }else {
                                inventoryCount = Utils.obj2int(InterfaceGetWarehouseStock.getInstance().getCount(sku, stockStatus, unit.getProductID()));
                            }
                            JSONObject product = new JSONObject();
                            product.put("Batch", model.getLot());
                            product.put("ProductID", unit.getProductID());
                            product.put("StockStatus", stockStatus);
                            product.put("StockCount", inventoryCount);
                            product.put("CheckCount", count);
                            product.put("DiffCount", inventoryCount - count);
                            list.put(product);
                        }
                    }
                }
            }
            return list;
        } catch (Exception ex) {
            // Any exception, including a JSON error, is rethrown unchecked, so the save or
            // complete call does not run with partial rows.
            throw new RuntimeException(ex);
        }
    }

    /**
     * The SKU, status and at least one lot node must already exist, or this throws. The count is
     * written to the first lot node only, and a model is created if that node has none.
     */
    private void setCount(String skuId, String statusKey, String unitId, int tempCount) {
        NLevelRecyclerTreeView.NLevelTreeNode skuNode = mSelectedSkuAndSkuNodeMap.get(skuId);
        if (skuNode == null) {
            throw new NullPointerException("居然获取不到 skuNode!应该先调用addSkuStatusList2SkuNodeList创建才能调用setCount");
        }
        NLevelRecyclerTreeView.NLevelTreeNode statusNode = skuNode.getChild(statusKey);
        if (statusNode == null) {
            throw new NullPointerException("居然获取不到 stockStatusNode!应该先调用addSkuStatusList2SkuNodeList创建才能调用setCount");
        }
        if (statusNode.getChilds().isEmpty()) {
            throw new NullPointerException("居然获取不到 lotNode!应该先调用addSkuStatusList2SkuNodeList创建才能调用setCount");
        }
        NLevelRecyclerTreeView.NLevelTreeNode lotNode = statusNode.getChild(0);
        if (lotNode == null) {
            throw new NullPointerException("居然获取不到 lotNode!应该先调用addSkuStatusList2SkuNodeList创建才能调用setCount");
        }
        TakeStockLotModel model = (TakeStockLotModel) lotNode.getTag();
        if (model == null) {
            model = new TakeStockLotModel();
            lotNode.setTag(model);
        }
        model.setCount(unitId, String.valueOf(tempCount));
    }

    /**
     * Mirrors setCount but returns 0 at any missing level, so a first scan into a fresh node
     * starts from 0.
     */
    private int getCount(String skuId, String statusKey, String unitId) {
        NLevelRecyclerTreeView.NLevelTreeNode skuNode = mSelectedSkuAndSkuNodeMap.get(skuId);
        if (skuNode == null) {
            return 0;
        }
        NLevelRecyclerTreeView.NLevelTreeNode statusNode = skuNode.getChild(statusKey);
        if (statusNode == null) {
            return 0;
        }
        if (statusNode.getChilds().isEmpty()) {
            return 0;
        }
        NLevelRecyclerTreeView.NLevelTreeNode lotNode = statusNode.getChild(0);
        if (lotNode == null) {
            return 0;
        }
        TakeStockLotModel model = (TakeStockLotModel) lotNode.getTag();
        if (model == null) {
            return 0;
        }
        return Utils.obj2int(model.getCount(unitId));
    }

    /**
     * Sorting of a snapshot runs in the background behind a progress dialog. The map is cleared and
     * refilled in sorted order on the UI thread in onPostExecute, followed by adapter.refresh.
     */
    private void sortAndRefresh() {
        // The entries are copied into a snapshot list so the background thread sorts the copy
        // rather than the live map.
        final List<Map.Entry<String/*sku*/, NLevelRecyclerTreeView.NLevelTreeNode>> mapList = new ArrayList<>(mSelectedSkuAndSkuNodeMap.entrySet());
        new ParallelAsyncTask4CpuWithDialog(mContext, TextUtils.getString(R.string.h1310)) {
            @Override
            protected Boolean doInBackground_ProcessIt() {
                // Looks up SKU info per comparison. "Name" orders by product name, ignoring case.
                // "ProductBelongKey" orders by group name, then by product name. Any other key
                // returns 0, which leaves the order unchanged because Collections.sort is stable.
                Collections.sort(mapList, (vm1, vm2) -> {
                    String sku1Id = vm1.getKey();
                    ProductUnitEntity sku1Info = getProductUnitEntityDao().getSKUInfo(sku1Id);
                    String sku2Id = vm2.getKey();
                    ProductUnitEntity sku2Info = getProductUnitEntityDao().getSKUInfo(sku2Id);
                    try {
                        switch (VSfaConfig.getSortTypeKey4TakeStock()) {
                            case "Name":
                                return String.CASE_INSENSITIVE_ORDER.compare(sku1Info.getProductName(), sku2Info.getProductName());
                            case "ProductBelongKey": {
                                int productBelongCompare = String.CASE_INSENSITIVE_ORDER.compare(sku1Info.getProductBelongName(), sku2Info.getProductBelongName());
                                if (productBelongCompare != 0) {
                                    return productBelongCompare;
                                }
                                return String.CASE_INSENSITIVE_ORDER.compare(sku1Info.getProductName(), sku2Info.getProductName());
                            }
                            default:
                                return 0;
                        }
                    } catch (Exception ex) {
                        LogEx.e("sortAndRefresh", "vm1=", vm1, "vm2=", vm2, ex);
                        return 0;
                    }
                });
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                mSelectedSkuAndSkuNodeMap.clear();
                for (Map.Entry<String/*sku*/, NLevelRecyclerTreeView.NLevelTreeNode> item : mapList) {
                    mSelectedSkuAndSkuNodeMap.put(item.getKey(), item.getValue());
                }
                // The adapter gets a fresh list of the reordered nodes, and its refresh also
                // triggers refreshTotalInfo through the registered observer.
                mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuAndSkuNodeMap.values()));
                mAdapter.refresh();
            }
        }.execute();
    }

}
