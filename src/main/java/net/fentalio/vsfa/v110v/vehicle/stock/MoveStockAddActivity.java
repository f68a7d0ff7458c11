/*
 * Lets the user build or edit a bill that moves stock from one warehouse to another, then saves it
 * to the server, optionally also auditing it. The chosen lines live in
 * mSelectedSkuStatusAndNodeMap, keyed by sku plus stock status. Each entry is a tree node whose
 * use-type children carry UserSelectedUseTypeModel counts per product id. Lines come in from the
 * search list, the product picker activity or a barcode scan, and each path ends in
 * sortAndRefresh, which reorders the map and feeds it to the tree adapter, whose observer
 * recomputes totals. The warehouse choices sit in a Bundle, and they and the lines are written out
 * and read back across instance-state recreation.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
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
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivityHelper;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity_MPU_WarehouseAndVehicleStockOnlineCached;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductAdapter_MPU_PriceCountEditorDialog;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also receives scanner results as the OnBarCodeScannedListener handed to
 * ScanHelper.initScanButton, so hardware scans and camera scans both end in onBarCodeScanned.
 */
public class MoveStockAddActivity extends VSfaBaseActivity implements ScanHelper.OnBarCodeScannedListener {
    @SuppressWarnings("FieldCanBeLocal")
    private static final String TAG = "移库单";
    /**
     * Bundle key for the warehouse sent as OutWarehouseID. Its stock feeds the search list, and
     * the search, picker and scan paths all require it first.
     */
    private static final String KEY_BDL_移出仓库 = "移出仓库";
    /**
     * Bundle key for the warehouse sent as InWarehouseID. It is also the row kept visible when the
     * input area collapses.
     */
    private static final String KEY_BDL_移入仓库 = "移入仓库";
    /**
     * Keys are sku and stock status joined directly, as getCount builds them with sku +
     * stockStatus. Iteration order is the display order, because sortAndRefresh rebuilds this map
     * in sorted order before handing its values to the adapter.
     */
    protected final LinkedHashMap<String, NLevelTreeNode> mSelectedSkuStatusAndNodeMap = new LinkedHashMap<>();
    /**
     * Remembers the last scanned sku (key) and the stock status the user picked for it (value), so
     * repeat scans of that sku skip the status dialog.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity();
    /**
     * Running totals per product-belong key and unit, rebuilt from scratch by refreshTotalInfo on
     * every adapter change.
     */
    private final ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();
    /**
     * Holds each chosen warehouse as ContentValues under the two KEY_BDL_ keys. It is the only
     * place the selection lives, and it is saved whole in onSaveInstanceState.
     */
    private Bundle mUserInputedData = new Bundle();
    /**
     * Read lazily from the "TID" intent extra. A non-blank value means an existing bill is being
     * edited; otherwise a new one is created.
     */
    private String mNeedEditBillTid;
    /**
     * Loaded once in initData. It backs both warehouse pickers and the id lookup used when an
     * existing bill is opened.
     */
    private List<WareHouseEntity> mWareHouseNameList;
    private MoveStockAdapter mAdapter;
    private SearchResultAdapter_MPU<ProductSKUStockEntity> mSearchResultAdapter;
    private ProductUnitEntity.Dao mProductUnitEntityDao;

    /**
     * Adds a node per key, reusing one already in the map, and then appends use-type children.
     * Each child's tag is the model that later holds that use type's per-product counts. This
     * method does not refresh the adapter, so callers follow it with sortAndRefresh.
     */
    private void addSkuStatusList2NodeList(List<String> selectedSkuAndStatusList, @Nullable HashMap<String, ArrayList<UserSelectedStockStatusModel>> productUserSelectedModelListMap) {
        for (String skuAndStockStatus : selectedSkuAndStatusList) {
            String selectedSku = ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStockStatus);
            String selectedStatus = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuAndStockStatus);

            NLevelTreeNode skuStatusNode = mSelectedSkuStatusAndNodeMap.get(skuAndStockStatus);
            if (skuStatusNode == null) {
                skuStatusNode = new NLevelTreeNode();
                skuStatusNode.setIsExpanded(true);
                skuStatusNode.setID(skuAndStockStatus);
                mSelectedSkuStatusAndNodeMap.put(skuAndStockStatus, skuStatusNode);
            }

            // Passing null for the model map, as the search list and scan paths do, always leads
            // to the single empty use-type node below.
            UserSelectedStockStatusModel userSelectedStockStatusModel = null;
            if (productUserSelectedModelListMap != null) {
                userSelectedStockStatusModel = SelectProductAdapter_MPU_PriceCountEditorDialog.getStockStatusModel(
                        productUserSelectedModelListMap, selectedSku, selectedStatus);
            }
            // With no map, or a map whose model for this sku and status has no use types, one
            // child with an empty ID and a fresh model is added. That gives getCount and setCount
            // a first child to work on. A model with two use types instead yields two children,
            // each tagged with its own model.
            if (userSelectedStockStatusModel == null || userSelectedStockStatusModel.getUseTypeList().isEmpty()) {
                //没有已选的使用类型时,添加一个空的使用类型节点
                NLevelTreeNode useTypeNode = new NLevelTreeNode();
                useTypeNode.setIsExpanded(true);
                useTypeNode.setID("");
                useTypeNode.setTag(new UserSelectedUseTypeModel());
                skuStatusNode.addChild(useTypeNode);
            }else {
                // Children are tagged with the caller's model objects themselves, so counts typed
                // in the picker land directly on the nodes.
                for (UserSelectedUseTypeModel userSelectedUseTypeModel : userSelectedStockStatusModel.getUseTypeList()) {
                    NLevelTreeNode useTypeNode = new NLevelTreeNode();
                    useTypeNode.setIsExpanded(true);
                    useTypeNode.setID(userSelectedUseTypeModel.getUseTypeKey());
                    useTypeNode.setTag(userSelectedUseTypeModel);
                    skuStatusNode.addChild(useTypeNode);
                }
            }
        }
        mSelectedSkuStatusAndNodeMap.values();
    }

    /**
     * Runs the save checks in a fixed order, and the first failure shows its message and returns
     * true. The order is: empty-count messages from getNeedSaveProductInfoList, no product items,
     * no source warehouse, no target warehouse, source equal to target by TID, then a blank move
     * date.
     */
    private boolean checkIsHadError(JSONArray productItemArray, StringBuilder errorDescription) {
        if (errorDescription.length() != 0) {
            MessageUtils.showOkMessageBox(MoveStockAddActivity.this, TextUtils.getString(R.string.h1066), errorDescription);
            return true;
        }
        if (productItemArray.length() == 0) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1375));
            return true;
        }
        WareHouseEntity fromWareHouse = getUserSelectedWareHouseEntity(KEY_BDL_移出仓库);
        if (fromWareHouse == null) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1514));
            return true;
        }
        WareHouseEntity toWareHouse = getUserSelectedWareHouseEntity(KEY_BDL_移入仓库);
        if (toWareHouse == null) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1513));
            return true;
        }
        // Warehouses are compared by TID, not by name.
        if (fromWareHouse.getTID().equals(toWareHouse.getTID())) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1442));
            return true;
        }
        // The date shown in txvInfo3 is the value later sent as MoveStockDate.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvInfo3).getText())) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1515));
            return true;
        }
        return false;
    }

    /**
     * Returns true, after a toast, when no source warehouse is chosen. Search, add and scan all
     * stop on true because the stock they look up is loaded per source warehouse.
     */
    private boolean checkIsNo移出仓库() {
        if (getUserSelectedWareHouseEntity(KEY_BDL_移出仓库) == null) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1514));
            return true;
        }
        return false;
    }

    /**
     * Reads the count for one product id from the first use-type child only, and returns 0 when
     * the node, that child or its model is missing. This is the same slot setCount writes, so scan
     * increments stay consistent.
     */
    private int getCount(String sku, String stockStatus, String productId) {
        NLevelTreeNode skuStatusNode = mSelectedSkuStatusAndNodeMap.get(sku + stockStatus);
        if (skuStatusNode == null) {
            return 0;
        }

        NLevelTreeNode useTypeNode = skuStatusNode.getChild(0);
        if (useTypeNode == null) {
            return 0;
        }

        UserSelectedUseTypeModel model = (UserSelectedUseTypeModel) useTypeNode.getTag();
        if (model == null) {
            return 0;
        }
        // Counts are stored as strings in the model, and obj2int turns them back into the int used
        // here.
        return Utils.obj2int(model.getCount(productId));
    }

    /**
     * Cached after the first read, so later calls return the same value even if the intent
     * changes.
     */
    private String getNeedEditBillTid() {
        if (mNeedEditBillTid == null) {
            mNeedEditBillTid = getIntent().getStringExtra("TID");
        }
        return mNeedEditBillTid;
    }

    /**
     * Turns every non-zero count into one JSON item of ProductID, StockStatus and ProductCount,
     * walking each node, its use-type children and every unit of the sku. Example: a sku with
     * units box and bottle, counted box=2 and bottle=0, yields one item with ProductCount 2. If
     * both were 0, no item is added and the product name with "数量不能为空" goes into
     * errorMessageBuilder. Any exception, including JSON errors, is rethrown unchecked.
     */
    private JSONArray getNeedSaveProductInfoList(StringBuilder errorMessageBuilder) {
        try {
            JSONArray productItemJSONArray = new JSONArray();
            for (NLevelTreeNode skuStatusNode : mSelectedSkuStatusAndNodeMap.values()) {
                String skuAndStockStatus = TextUtils.valueOfNoNull(skuStatusNode.getID());
                //noinspection UnnecessaryLocalVariable
                final String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStockStatus);
                final String stockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuAndStockStatus);

                for (NLevelTreeNode useTypeNode : skuStatusNode.getChilds()) {
                    UserSelectedUseTypeModel userInputModel = (UserSelectedUseTypeModel) useTypeNode.getTag();
                    // Children without a model carry no counts and are skipped, and they produce
                    // no error line either.
                    if (userInputModel == null) {
                        continue;
                    }
                    // Despite its name, this counts how many units of this use type have a
                    // non-zero count, not a quantity sum.
                    int productCountInputedTotalCountBySKU = 0;
                    // Units come from the local database per sku, so every unit is checked even if
                    // the user never touched it.
                    List<ProductUnitEntity> productUnitList = getProductUnitEntityDao().getUnitList(sku);
                    for (ProductUnitEntity productUnitEntity : productUnitList) {
                        int count = Utils.obj2int(userInputModel.getCount(productUnitEntity.getProductID()));
                        if (count != 0) {
                            JSONObject productItemJson = new JSONObject();
                            productItemJson.put("ProductID", productUnitEntity.getProductID());
                            productItemJson.put("StockStatus", stockStatusKey);
                            productItemJson.put("ProductCount", count);
                            productItemJSONArray.put(productItemJson);
                            productCountInputedTotalCountBySKU++;
                        }
                    }
                    if (productCountInputedTotalCountBySKU == 0) {
                        errorMessageBuilder.append(getProductUnitEntityDao().getSKUInfo(sku).getProductName());
                        errorMessageBuilder.append("\n　　");
                        errorMessageBuilder.append("数量不能为空");
                    }
                }
            }
            return productItemJSONArray;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One DAO per activity, created on first use and shared by the UI thread and the sort task's
     * comparator.
     */
    private ProductUnitEntity.Dao getProductUnitEntityDao() {
        if (mProductUnitEntityDao == null) {
            mProductUnitEntityDao = new ProductUnitEntity.Dao();
        }
        return mProductUnitEntityDao;
    }

    /**
     * A copy of the keys in current display order. It is safe to hand to adapters and intents
     * without exposing the map.
     */
    @NonNull
    private ArrayList<String> getSelectedSKUStatusList() {
        return new ArrayList<>(mSelectedSkuStatusAndNodeMap.keySet());
    }

    /**
     * Keyed by sku only, and each sku maps to a list holding one model per stock status selected
     * for that sku.
     */
    private HashMap<String, ArrayList<UserSelectedStockStatusModel>> getSelectedSkuAndStockStatusModelListMap() {
        HashMap<String, ArrayList<UserSelectedStockStatusModel>> productUserSelectedModelListMap = new HashMap<>();
        for (NLevelTreeNode skuStatusNode : mSelectedSkuStatusAndNodeMap.values()) {
            String skuAndStockStatus = TextUtils.valueOfNoNull(skuStatusNode.getID());
            //noinspection UnnecessaryLocalVariable
            final String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStockStatus);
            final String stockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuAndStockStatus);

            // Several stock statuses of one sku share a list. Example: keys for sku A under two
            // statuses give A mapped to two models, in map order.
            ArrayList<UserSelectedStockStatusModel> userSelectedStockStatusModels = productUserSelectedModelListMap.get(sku);
            if (userSelectedStockStatusModels == null) {
                userSelectedStockStatusModels = new ArrayList<>();
            }

            // A new status model is built for each node, but its use-type list holds the nodes'
            // own models, not copies.
            UserSelectedStockStatusModel userSelectedStockStatusModel = new UserSelectedStockStatusModel();
            userSelectedStockStatusModel.setStockStatusKey(stockStatusKey);

            for (NLevelTreeNode useTypeNode : skuStatusNode.getChilds()) {
                // Only tagged children are collected, matching the null checks used when saving
                // and totalling.
                if (useTypeNode.getTag() != null) {
                    userSelectedStockStatusModel.getUseTypeList().add((UserSelectedUseTypeModel) useTypeNode.getTag());
                }
            }
            userSelectedStockStatusModels.add(userSelectedStockStatusModel);
            productUserSelectedModelListMap.put(sku, userSelectedStockStatusModels);
        }
        return productUserSelectedModelListMap;
    }

    @NonNull
    public Bundle getUserInputedData() {
        // mUserInputedData becomes null when restored from a saved state that lacked the bundle,
        // so it is rebuilt here rather than returned as null.
        if (mUserInputedData == null) {
            mUserInputedData = new Bundle();
        }
        return mUserInputedData;
    }

    /**
     * Builds a fresh entity from the stored ContentValues each call, and returns null when that
     * warehouse was never chosen or was cleared.
     */
    @Nullable
    private WareHouseEntity getUserSelectedWareHouseEntity(String key) {
        ContentValues contentValues = getUserInputedData().getParcelable(key);
        if (contentValues == null) {
            return null;
        }
        return (WareHouseEntity) new WareHouseEntity().setValues(contentValues);
    }

    /**
     * Linear search of the local warehouse list by TID. Null tells onCreate that a loaded bill
     * names a warehouse not present locally.
     */
    private WareHouseEntity getWareHouseEntityById(String id) {
        for (WareHouseEntity entity : mWareHouseNameList) {
            if (entity.getTID().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Must run before initView, which attaches these adapters to the views; onCreate keeps that
     * order.
     */
    private void initData() {
        mWareHouseNameList = new WareHouseEntity.WarehouseEntityDao(MoveStockAddActivity.this).getWareHouseNameList();
        mSearchResultAdapter = new SearchResultAdapter_MPU<>(MoveStockAddActivity.this, null);
        // The callback gets the sku-status key of a removed line. It drops that entry and re-feeds
        // the adapter in the current order without sorting again, since removal keeps the
        // remaining order.
        mAdapter = new MoveStockAdapter(MoveStockAddActivity.this, null, skuStatus->{
            mSelectedSkuStatusAndNodeMap.remove(skuStatus);
            mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuStatusAndNodeMap.values()));
            mAdapter.refresh();
        });
        // Every adapter change recomputes totals from the map, so totals never need updating by
        // hand.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshTotalInfo();
                // Once the list has lines, the input area collapses to leave room for it.
                if (mAdapter.getCount() > 0) {
                    onMore_ShowLessMode();
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        });
    }

    public void initView() {
        initView_TitleBar();

        // Picking the target warehouse has no follow-up action, so no callback is passed.
        getTextView(R.id.txvInfo1).setOnClickListener(clickView ->
                onSelectWarehouse(clickView, KEY_BDL_移入仓库, null));

        getTextView(R.id.txvInfo2).setOnClickListener(clickView -> {
            // The source warehouse is locked while lines exist, because their stock checks and
            // search results came from that warehouse's stock.
            if (mSelectedSkuStatusAndNodeMap.size() > 0) {
                MessageUtils.showOkMessageBox(MoveStockAddActivity.this, TextUtils.getString(R.string.h1076), TextUtils.getString(R.string.h1193));
                return;
            }
            onSelectWarehouse(clickView, KEY_BDL_移出仓库, warehouseCode -> {
                // Stock for the new source warehouse is loaded from cache or the server. When it
                // arrives, it becomes the search list's data and the main list is redrawn.
                InterfaceGetWarehouseStock.getInstance().requestFromCacheOrOnline(mActivity, warehouseCode, () -> {
                    mSearchResultAdapter.setOriginalItems(InterfaceGetWarehouseStock.getInstance().getProductSKUStockEntityList());
                    if (mAdapter != null) {
                        mAdapter.refresh();
                    }
                });
            });
        });

        getTextView(R.id.txvInfo3).setOnClickListener(clickView -> {
            // The picker starts from the current text and writes back a yyyy-MM-dd string, which
            // is the format sent as MoveStockDate.
            new DateTimePicker2(mContext, (calendar, dateStr) -> getTextView(R.id.txvInfo3).setText(dateStr))
                    .setCalendarStringValue(getTextView(R.id.txvInfo3).getText())
                    .setCalendarStringPattern("yyyy-MM-dd")
                    .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                    .show();
        });
        getView(R.id.btnMore).setOnClickListener((view)->onMoreClick());
        initView_SearchBar();

        // The sort key is read from VSfaConfig, so the choice persists between bills.
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4MoveStock()));
        getTextView(R.id.btnSort).setOnClickListener((view)->onSortClick());

        NLevelRecyclerTreeView treeView = (NLevelRecyclerTreeView)findViewById(android.R.id.list);
        treeView.setEmptyView(findViewById(android.R.id.empty));
        treeView.setAdapter(mAdapter);
        // The click listener returns true for every node, so node clicks are consumed without
        // other effect.
        treeView.setOnTreeNodeClickListener((clickView, node)-> true);
        //当RecyclerView停止滚动时,收缩InputLayout
        treeView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    onMore_ShowLessMode();
                }
            }
        });
        // Totals and action bar come last. initView_ActionBar can show the title-bar save button
        // that initView_TitleBar hid just before.
        initView_TotalInfo();
        initView_ActionBar();
    }

    /**
     * Cancel, which voids the bill on the server, shows only when editing an existing bill.
     * Confirm, which saves and audits, shows only when the current role has Approval permission on
     * "MoveStock".
     */
    private void initView_ActionBar() {
        getView(R.id.btnCancel).setVisibility(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getNeedEditBillTid()) ? View.VISIBLE : View.GONE);
        getView(R.id.btnCancel).setOnClickListener((view)->onCancelClick());
        getView(R.id.btnSave).setVisibility(View.VISIBLE);
        getView(R.id.btnSave).setOnClickListener((view)->onSaveClick());
        getView(R.id.btnConfirm).setVisibility(MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("MoveStock", EOperationPermissions.Approval) ? View.VISIBLE : View.GONE);
        getView(R.id.btnConfirm).setOnClickListener((view)->onSaveAndAuditClick());

        // When cancel or confirm is shown, the bottom bar holds save. When neither is, the bar is
        // hidden and save moves to the title bar's right button.
        if(getView(R.id.btnCancel).getVisibility() == View.VISIBLE || getView(R.id.btnConfirm).getVisibility() == View.VISIBLE) {
            getView(R.id.layoutAction).setVisibility(View.VISIBLE);
            getView(R.id.btnSave).setVisibility(View.VISIBLE);
            getView(R.id.actionLine).setVisibility(View.VISIBLE);
            getTextView(R.id.btnRight).setVisibility(View.GONE);
        }else {
            getView(R.id.layoutAction).setVisibility(View.GONE);
            getView(R.id.btnSave).setVisibility(View.GONE);
            getView(R.id.actionLine).setVisibility(View.GONE);
            getTextView(R.id.btnRight).setVisibility(View.VISIBLE);
            getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.label_save));
            getTextView(R.id.btnRight).setOnClickListener((view)->onSaveClick());
        }

    }

    /**
     * Camera results come back through QrScanHelper, and the decoded text is passed to
     * onBarCodeScanned like a hardware scan. A null result becomes an empty string, which
     * onBarCodeScanned ignores.
     */
    protected void initView_SearchBar() {
        ScanHelper.initScanButton(MoveStockAddActivity.this, (ImageView)findViewById(R.id.btnScanCode), MoveStockAddActivity.this, view-> {
            QrScanHelper.startForResult(MoveStockAddActivity.this, (resultCode, data)-> onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, data))));
        });

        // DebounceHelper's watcher is used, so filtering runs on afterTextChangedEx rather than on
        // every keystroke callback.
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable editable) {
                // A blank box hides the results. Non-blank text needs a source warehouse, because
                // the results list is that warehouse's stock.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(editable)) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                }else {
                    if (checkIsNo移出仓库()) {
                        return;
                    }

                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    // Already-chosen keys are passed in before filtering so the adapter can mark
                    // them.
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(getSelectedSKUStatusList());
                    mSearchResultAdapter.filter(editable.toString().trim());
                }

            }
        });

        ListView listView = (ListView) findViewById(R.id.lvSearchResult);
        listView.setEmptyView(findViewById(R.id.ll_vehicle_search_empty));
        listView.setAdapter(mSearchResultAdapter);
        listView.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUStockEntity>() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id, final ProductSKUStockEntity item) {
                if(item == null) {return;}

                // The search box is cleared first, then the tapped sku and status is added with an
                // empty use-type node and the list is resorted. Tapping an already-chosen key
                // reuses its node.
                resetInputArea();
                addSkuStatusList2NodeList(Collections.singletonList(item.getSKUAndStockStatusKey()), null);
                sortAndRefresh();
            }
        });

        findViewById(R.id.btnAddProduct).setOnClickListener((view)->onAddProdcutClick());
    }

    /**
     * The right button starts hidden; initView_ActionBar decides whether it becomes a save button.
     */
    protected void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener((view)->onBackPressed());
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2180));
        TextView btnRight = getTextView(R.id.btnRight);
        btnRight.setVisibility(View.GONE);
    }

    /**
     * The tag "显示中" on txvTotalCount records that the detail view is open. The method passes
     * itself as the detail view's callback, so closing from that view runs the same toggle and
     * keeps tag and arrow in step.
     */
    protected void initView_TongJiBar_toggleTotalCountDetail() {
        if(!"显示中".equals(getTextView(R.id.txvTotalCount).getTag())) {
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_expand_down,0);
            mTotalInfo.showTotalCountDetailView(this, getView(R.id.bottomLine), getView(R.id.items_separator_line), this::initView_TongJiBar_toggleTotalCountDetail);
        }else {
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_expand_up,0);
            mTotalInfo.hideTotalCountDetailView();
        }
    }

    /**
     * Only count totals are shown for a stock move. The amount label and value stay hidden, and
     * tapping the totals bar opens or closes the per-unit detail.
     */
    private void initView_TotalInfo() {
        getTextView(R.id.txvLabel1).setVisibility(View.GONE);
        getTextView(R.id.txvTotalAmount).setVisibility(View.GONE);

        getView(R.id.linearLayoutTongJi).setVisibility(View.VISIBLE);
        getView(R.id.linearLayoutTongJi).setOnClickListener((view)-> initView_TongJiBar_toggleTotalCountDetail());
    }

    /**
     * Opens the product picker with the chosen keys and fixed filter options, with the
     * vehicle-stock view off and old selections kept. The result replaces the whole selection.
     */
    private void onAddProdcutClick() {
        if (checkIsNo移出仓库()) {
            return;
        }

        resetInputArea();

        Intent intent = new Intent(this, SelectProductActivity_MPU_WarehouseAndVehicleStockOnlineCached.class);
        intent.putStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS", getSelectedSKUStatusList());
        intent.putStringArrayListExtra("DEFAULT_FILTER_STATUS_LIST", CM01_LesseeCM.getDefaultFilterStatusList4MoveStock());
        intent.putExtra("isDefaultFilterShowNoStock", false);
        intent.putExtra("isShowFilterShowNoStockButton", false);
        intent.putExtra("ShowVehicleStock", false);
        intent.putExtra("RemoveOldSelectedItemsAndOnlyReturnNewSelectedItems", false);

        // With the select-and-edit-now setting on, current counts go to the picker, and its
        // returned models replace all nodes.
        if(CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
            SelectProductAdapter_MPU_PriceCountEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(intent, getSelectedSkuAndStockStatusModelListMap());
        }

        startActivityForResult(intent, new SelectProductActivityHelper.OnGetValidResultListener() {
            @Override
            public void onGetValidResult(@NonNull List<String> selectedProductList, HashMap<String, ArrayList<UserSelectedStockStatusModel>> productUserSelectedModelListMap) {
                if(CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
                    mSelectedSkuStatusAndNodeMap.clear();
                    addSkuStatusList2NodeList(selectedProductList, productUserSelectedModelListMap);
                }else {
                    // Without that setting, the current models are captured before the map is
                    // cleared and reapplied to the returned keys. Keys still selected keep their
                    // counts, and keys the user removed disappear.
                    HashMap<String, ArrayList<UserSelectedStockStatusModel>> oldHashMap = getSelectedSkuAndStockStatusModelListMap();
                    mSelectedSkuStatusAndNodeMap.clear();
                    addSkuStatusList2NodeList(selectedProductList, oldHashMap);
                }
                sortAndRefresh();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open search. The next one asks before leaving.
        if (resetInputArea()) {
            return;
        }

        MessageUtils.showQuestionMessageBox(this, R.string.info_IsSure2Cancel,
                R.string.answer_no, null,
                R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * The source warehouse is required, and an open search is closed even when the scanned text is
     * blank. ScanHelper resolves the code to a single product id and sku, using the two callbacks
     * below for the stock check and the stock status choice.
     */
    @Override
    public void onBarCodeScanned(@NonNull String text) {
        if (checkIsNo移出仓库()) {return;}
        resetInputArea();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(text)) {return;}
        ScanHelper.onBarCodeScannedAndChooseOnlyOne(MoveStockAddActivity.this,
                text,
                TextUtils.getString(R.string.h1044),
                this::onBarCodeScannedAndIsTheSkuHadStock,
                ProductSKUEntity::getSKUName,
                this::onBarCodeScannedAndSelectStockStatus);
    }

    /**
     * Tries stock statuses in StockStatusEnum key order and returns the warehouse stock entry for
     * the first one that still has room for one more unit. It returns null when none do. Example:
     * with 4 counted and 5 in stock, 4 + 1 <= 5 fits; at 5 counted it no longer fits.
     */
    private ProductSKUStockEntity onBarCodeScannedAndIsTheSkuHadStock(String sku, String productId){
        for (String stockStatus : StockStatusEnum.getKeys()) {
            if(getCount(sku, stockStatus, productId) + 1 <= InterfaceGetWarehouseStock.getInstance().getCount(sku, stockStatus, productId)){
                return InterfaceGetWarehouseStock.getInstance().getProductSKUStockEntity(sku + stockStatus);
            }
        }
        return null;
    }

    /**
     * The entity holds the product id as key and the sku as value, and a null entity means nothing
     * was chosen.
     */
    protected void onBarCodeScannedAndSelectStockStatus(@Nullable KeyValueEntity entity, /*isTheSkuHadStock return Value, may be is null*/ProductSKUStockEntity productSKUStockEntity){
        if (entity == null) {
            return;
        }
        String sku = entity.getValue();
        String productId = entity.getKey();
        // The product id must be one of this sku's units in the local database. Otherwise the user
        // gets a spoken and vibrating "not found" tip.
        ProductUnitEntity productUnitEntity = getProductUnitEntityDao().getUnitIdAndUnitMap(sku).get(productId);
        if (productUnitEntity == null) {
            ScanHelper.showAndVibrateAndSpeakTip(mContext, TextUtils.getString(R.string.info_not_found_product));
            return;
        }
        // Scanning the same sku again reuses the status picked last time, without checking
        // remaining stock for it.
        if(mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(sku)) {
            onBarCodeScanned_CountIt(sku, productSKUStockEntity, productUnitEntity, mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue());
            return;
        }
        // Lists the statuses where one more unit of this product id still fits within warehouse
        // stock, using the same test as onBarCodeScannedAndIsTheSkuHadStock.
        List<KeyValueEntity> statusAvailableList = new ArrayList<>();
        for (String stockStatus : StockStatusEnum.getKeys()) {
            if (getCount(sku, stockStatus, productId) + 1 <= InterfaceGetWarehouseStock.getInstance().getCount(sku, stockStatus, productId)) {
                statusAvailableList.add(new KeyValueEntity(stockStatus, StockStatusEnum.getStockStatusDisplayName(stockStatus)));
            }
        }
        // Exactly one fitting status is used directly and is not remembered. Any other number of
        // options opens the selection dialog.
        if (statusAvailableList.size() == 1) {
            onBarCodeScanned_CountIt(sku, productSKUStockEntity, productUnitEntity, statusAvailableList.get(0).getKey());
            return;
        }

        MessageUtils.showSelectDialog(getContext(),
                TextUtils.getString(R.string.info_select_sku_state),
                statusAvailableList,
                selectKeyValueEntity->{
                    // Cancelling the dialog leaves the remembered sku and status unchanged.
                    if(selectKeyValueEntity == null){return;}
                    // Only a status picked in the dialog is remembered, so the next scan of this
                    // sku skips the dialog.
                    mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(sku);
                    mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(selectKeyValueEntity.getKey());
                    onBarCodeScanned_CountIt(sku, productSKUStockEntity, productUnitEntity, selectKeyValueEntity.getKey());
                });
    }

    /**
     * Adds one unit of the scanned product under the chosen status. A new key gets its node and an
     * empty use-type node first and starts at 1; an existing one goes from its first use-type
     * count to that plus one. Example: 2 counted becomes 3.
     */
    protected void onBarCodeScanned_CountIt(String sku, ProductSKUEntity productSKUEntity, ProductUnitEntity productUnitEntity, String stockStatus){
        int count;
        NLevelTreeNode skuStatusNode = mSelectedSkuStatusAndNodeMap.get(sku + stockStatus);
        if (skuStatusNode == null) {
            addSkuStatusList2NodeList(Collections.singletonList(sku + stockStatus), null);
            count = 1;
        } else {
            count = getCount(sku, stockStatus, productUnitEntity.getProductID()) + 1;
        }
        setCount(sku, stockStatus, productUnitEntity.getProductID(), count);
        sortAndRefresh();
        if(count > 0) {
            ToastEx.show(String.format(TextUtils.getString(R.string.p1020), productSKUEntity.getSKUName(), productUnitEntity.getUnit(), count));
        }
    }

    /**
     * After confirmation, asks the server to void the bill by its TID. On success it returns
     * RESULT_OK and closes, and on error the server message is shown.
     */
    private void onCancelClick() {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setTitle(TextUtils.getString(R.string.d1000))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_sure), (dialog, which)->
                    new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                            .setActionName("DMS.api.MoveStock.Destory")
                            .addRequestParams("tid", getNeedEditBillTid())
                            .setOnError(err->MessageUtils.showOkMessageBox(mContext, "", err.getMessage()))
                            .setOnSuccess(data->{
                                LogEx.i(TAG, "作废完成", "TID=", getNeedEditBillTid(), data.OriginalResponseString);
                                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1068));
                                MoveStockAddActivity.this.setResult(RESULT_OK);
                                MoveStockAddActivity.this.finish();
                            })
                            .requestAsyncWithDialog(mContext, AsyncEmptyEntity.class, TextUtils.getString(R.string.d1000)))
                .create());
    }

    /**
     * initData must precede initView. A fresh start with a TID loads the bill in the background. A
     * recreated activity restores the warehouses and date here, and onRestoreInstanceState, which
     * runs later, restores the lines.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_stock_add);
        initData();
        initView();

        if (savedInstanceState == null) {
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getNeedEditBillTid())) {
                new ParallelAsyncTask4CpuWithDialog(MoveStockAddActivity.this, TextUtils.getString(R.string.h1323)) {
                    MoveStockDetailModel detailModel;
                    @Override
                    protected Boolean doInBackground_ProcessIt() throws Exception {
                        detailModel = new MoveStockDetailModel();
                        detailModel.initModelAsync(BundleHelper.getArgs(MoveStockAddActivity.this));
                        mSelectedSkuStatusAndNodeMap.clear();
                        addSkuStatusList2NodeList(detailModel.getSelectedProductSkuAndStatusList(), detailModel.getSelectedSkuAndStockStatusModelListMap());
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        if (result != null && result) {
                            // Each warehouse id from the bill is resolved against the local list.
                            // If one is missing, an error naming that id is shown and the rest of
                            // the bill's fields are not filled in.
                            WareHouseEntity targetWarehouseEntity = getWareHouseEntityById(detailModel.getApiResponseData().TargetWarehouseID);
                            if(targetWarehouseEntity == null) {
                                MessageUtils.showErrorMessageBox(getContext(),
                                        TextUtils.getString(R.string.h1086),
                                        TextUtils.getString(R.string.h1203) + detailModel.getApiResponseData().TargetWarehouseID,
                                        true);
                                return;
                            }
                            setUserSelectedWareHouseEntity(KEY_BDL_移入仓库, targetWarehouseEntity);
                            getTextView(R.id.txvInfo1).setText(targetWarehouseEntity.getWarehouseName());

                            WareHouseEntity outWarehouseEntity = getWareHouseEntityById(detailModel.getApiResponseData().OutWarehouseID);
                            if(outWarehouseEntity == null) {
                                MessageUtils.showErrorMessageBox(getContext(),
                                        TextUtils.getString(R.string.h1086),
                                        TextUtils.getString(R.string.h1204) + detailModel.getApiResponseData().OutWarehouseID,
                                        true);
                                return;
                            }
                            setUserSelectedWareHouseEntity(KEY_BDL_移出仓库, outWarehouseEntity);
                            getTextView(R.id.txvInfo2).setText(outWarehouseEntity.getWarehouseName());

                            // Only the first ten characters of OptDate are kept, the length of the
                            // yyyy-MM-dd text the date picker writes.
                            getTextView(R.id.txvInfo3).setText(detailModel.getBill().OptDate.substring(0, 10));
                            getTextView(R.id.edtRemark).setText(detailModel.getRemark());

                            // Lines were built in the background, so they are sorted and shown
                            // only once the fields are filled.
                            sortAndRefresh();
                        }
                    }
                }.execute();
            }
        }else {
            //如果不是第一次加载,就恢复输入框等参数
            mUserInputedData = savedInstanceState.getBundle("mUserInputedData");
            // Only names are re-shown here; the entities themselves stay as ContentValues in the
            // restored bundle.
            WareHouseEntity targetWarehouseEntity = getUserSelectedWareHouseEntity(KEY_BDL_移入仓库);
            getTextView(R.id.txvInfo1).setText(targetWarehouseEntity == null ? null : targetWarehouseEntity.getWarehouseName());
            WareHouseEntity outWarehouseEntity = getUserSelectedWareHouseEntity(KEY_BDL_移出仓库);
            getTextView(R.id.txvInfo2).setText(outWarehouseEntity == null ? null : outWarehouseEntity.getWarehouseName());
            getTextView(R.id.txvInfo3).setText(savedInstanceState.getString(TextUtils.getString(R.string.z6079)));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The stock cache is held by a shared instance, so it is cleared when this screen goes
        // away rather than carried over to the next bill.
        InterfaceGetWarehouseStock.getInstance().clearCache();
    }

    /**
     * Shows every row of the input area and hides the expand button along with the view just
     * before it.
     */
    private void onMoreClick() {
        ViewGroup viewGroup = getViewGroup(R.id.layoutInput);
        int count = viewGroup.getChildCount();
        for(int i=0;i<count;i++){
            viewGroup.getChildAt(i).setVisibility(View.VISIBLE);
        }
        ViewUtils.getSiblingView(getView(R.id.btnMore), -1).setVisibility(View.GONE);
        getView(R.id.btnMore).setVisibility(View.GONE);
    }

    /**
     * The reverse of onMoreClick. It hides every input row except the one holding txvInfo1, and
     * shows the expand button and the views on both sides of it.
     */
    private void onMore_ShowLessMode() {
        ViewGroup viewGroup = getViewGroup(R.id.layoutInput);
        int count = viewGroup.getChildCount();
        for(int i=0;i<count;i++){
            viewGroup.getChildAt(i).setVisibility(View.GONE);
        }
        ((View)getView(R.id.txvInfo1).getParent()).setVisibility(View.VISIBLE);

        ViewUtils.getSiblingView(getView(R.id.btnMore), -1).setVisibility(View.VISIBLE);
        getView(R.id.btnMore).setVisibility(View.VISIBLE);
        ViewUtils.getSiblingView(getView(R.id.btnMore), 1).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // No saved keys means nothing to rebuild; the warehouses were already restored in
        // onCreate.
        ArrayList<String> skuAndStatusList = savedInstanceState.getStringArrayList("getSelectedSKUStatusList");
        if(skuAndStatusList == null || skuAndStatusList.isEmpty()){return;}
        Bundle modelListBundle = savedInstanceState.getBundle("SelectedSkuAndStockStatusModelListMap");
        // The saved model extras are wrapped in a scratch Intent so the picker's own Intent reader
        // can parse them back into the model map.
        Intent intent = new Intent();
        if(modelListBundle != null && modelListBundle.size() > 0) {
            intent.putExtras(modelListBundle);
        }
        HashMap<String, ArrayList<UserSelectedStockStatusModel>> productUserSelectedModelListMap = SelectProductAdapter_MPU_PriceCountEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(intent);
        mSelectedSkuStatusAndNodeMap.clear();
        addSkuStatusList2NodeList(skuAndStatusList, productUserSelectedModelListMap);
        sortAndRefresh();
    }

    private void onSave2Server(JSONArray needSaveProductInfoList, boolean isSave4Audit) {
        // checkIsHadError has already confirmed both warehouses exist and differ before this is
        // called.
        WareHouseEntity fromWareHouse = getUserSelectedWareHouseEntity(KEY_BDL_移出仓库);
        WareHouseEntity toWareHouse = getUserSelectedWareHouseEntity(KEY_BDL_移入仓库);
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                .setActionName("DMS.api.MoveStock.SaveMoveStock")
                .addRequestParams("IsAudit", isSave4Audit)
                .addRequestParams("MoveStockDate", getTextView(R.id.txvInfo3).getText().toString())
                .addRequestParams("OutWarehouseID", fromWareHouse.getTID())
                .addRequestParams("InWarehouseID", toWareHouse.getTID())
                .addRequestParams("TID", getNeedEditBillTid())
                .addRequestParams("Remark", getTextView(R.id.edtRemark).getText().toString())
                .addRequestParams("MoveStockProductItems", needSaveProductInfoList)
                .setOnError(err->MessageUtils.showOkMessageBox(mContext, "", err.getMessage()))
                .setOnSuccess(data->{
                    LogEx.i(TAG, "保存完成", "TID=", getNeedEditBillTid(), data.OriginalResponseString);
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_work_save_finished));
                    // RESULT_OK tells the opening screen that a bill changed.
                    MoveStockAddActivity.this.setResult(RESULT_OK);
                    MoveStockAddActivity.this.finish();
                })
                .requestAsyncWithDialog(mContext, AsyncEmptyEntity.class, TextUtils.getString(R.string.label_save));
    }

    private void onSaveAndAuditClick() {
        StringBuilder errorDescription = new StringBuilder();
        // The product list is built before validation so empty-count errors are caught first. The
        // same list object is then sent if the user confirms.
        final JSONArray needSaveProductInfoList = getNeedSaveProductInfoList(errorDescription);
        if (checkIsHadError(needSaveProductInfoList, errorDescription)) {
            return;
        }
        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setTitle(TextUtils.getString(R.string.j1003))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_sure),
                        (dlg, id) -> onSave2Server(needSaveProductInfoList, true))
                .create());
    }

    private void onSaveClick() {
        StringBuilder errorDescription = new StringBuilder();
        // Same path as save-and-audit, with a different prompt and IsAudit false.
        final JSONArray needSaveProductInfoList = getNeedSaveProductInfoList(errorDescription);
        if (checkIsHadError(needSaveProductInfoList, errorDescription)) {
            return;
        }
        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setTitle(TextUtils.getString(R.string.f1039))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_ok),
                        (dlg, id) -> onSave2Server(needSaveProductInfoList, false))
                .create());
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("mUserInputedData", mUserInputedData);
        // The line keys are saved separately so onRestoreInstanceState can bail out early when
        // there are none.
        outState.putStringArrayList("getSelectedSKUStatusList", getSelectedSKUStatusList());
        outState.putString("移出日期", TextUtils.valueOfNoNull(getTextView(R.id.txvInfo3).getText()));

        // The model map goes through a scratch Intent so the picker helper's Intent writer can
        // encode it. The resulting extras are stored as one bundle.
        Intent intent = new Intent();
        SelectProductAdapter_MPU_PriceCountEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(intent, getSelectedSkuAndStockStatusModelListMap());
        outState.putBundle("SelectedSkuAndStockStatusModelListMap", intent.getExtras());
    }

    /**
     * Choosing nothing clears both the stored warehouse and the label. A real choice is stored,
     * shown, and its TID passed to the optional callback.
     */
    private void onSelectWarehouse(View itemView, String extraKey, Runnable1<String> runnable1) {
        MessageUtils.showSelectDialog(MoveStockAddActivity.this,
                TextUtils.getString(R.string.info_choose),
                mWareHouseNameList, WareHouseEntity::getWarehouseName,
                selectedEntity -> {
                    if (selectedEntity == null) {
                        getUserInputedData().remove(extraKey);
                        ((TextView) itemView).setText(null);
                    } else {
                        setUserSelectedWareHouseEntity(extraKey, selectedEntity);
                        ((TextView) itemView).setText(selectedEntity.getWarehouseName());
                        if(runnable1!=null){runnable1.run(selectedEntity.getTID());}
                    }
                });
    }

    /**
     * Offers three sort keys and stores the chosen one in VSfaConfig. The current one is matched
     * by key, and the list is then re-sorted.
     */
    private void onSortClick() {
        resetInputArea();
        MessageUtils.showSingleChoiceListDialog(this, "",
                Arrays.asList(SortTypeHelper.SORT_BY_NAME, SortTypeHelper.SORT_BY_PRODUCT_BELONG, SortTypeHelper.SORT_BY_STOCK_STATUS),
                new KeyValueEntity(VSfaConfig.getSortTypeKey4MoveStock(), null),
                (o, n)->o.getKey().equals(n.getKey()),
                (selectedOne)-> {
                    if(selectedOne == null){return;}
                    getTextView(R.id.btnSort).setText(selectedOne.getValue());
                    VSfaConfig.setSortTypeKey4MoveStock(selectedOne.getKey());
                    sortAndRefresh();
                });
    }

    /**
     * Rebuilds totals from scratch. Every unit of every tagged use-type node is added, including
     * zero counts, so each unit name appears in the totals. Example: box=2 and bottle=0 add 2
     * under box and 0 under bottle.
     */
    private void refreshTotalInfo() {
        mTotalInfo.clear();
        for (NLevelTreeNode skuStatusNode : mSelectedSkuStatusAndNodeMap.values()) {
            String skuAndStockStatus = TextUtils.valueOfNoNull(skuStatusNode.getID());
            //noinspection UnnecessaryLocalVariable
            final String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStockStatus);

            for (NLevelTreeNode useTypeNode : skuStatusNode.getChilds()) {
                UserSelectedUseTypeModel userSelectedUseTypeModel = (UserSelectedUseTypeModel)useTypeNode.getTag();
                if (userSelectedUseTypeModel == null) {
                    continue;
                }
                for (ProductUnitEntity productUnitEntity : getProductUnitEntityDao().getUnitList(sku)) {
                    final int count = Utils.obj2int(userSelectedUseTypeModel.getCount(productUnitEntity.getProductID()));
                    mTotalInfo.addCountByProductBelongKeyAndUnitName(productUnitEntity.getProductBelongKey(), productUnitEntity.getUnit(), count, null);
                }
            }
        }
        getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
    }

    /**
     * Returns false, changing nothing, when the search box is empty and the result panel is
     * hidden. Otherwise it clears and unfocuses the box, hides the keyboard and panel, and returns
     * true, which onBackPressed treats as handled.
     */
    protected boolean resetInputArea() {
        if (!TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getEditText(R.id.edSearch)) && getView(R.id.rlSearchResult).getVisibility() == View.GONE) {
            return false;
        }

        hideSoftKeyboard();
        getEditText(R.id.edSearch).setText("");
        getEditText(R.id.edSearch).clearFocus();
        getView(R.id.rlSearchResult).setVisibility(View.GONE);

        return true;
    }

    /**
     * Precondition: the node must exist with at least one child, as addSkuStatusList2NodeList
     * creates them. Otherwise a NullPointerException is thrown. Like getCount, it writes only the
     * first use-type child.
     */
    private void setCount(String sku, String stockStatus, String productId, int count) {
        NLevelTreeNode skuStatusNode = mSelectedSkuStatusAndNodeMap.get(sku + stockStatus);
        if (skuStatusNode == null) {
            throw new NullPointerException("居然获取不到 skuStatusNode!应该先调用addSkuStatusList2NodeList创建才能调用setCount");
        }

        NLevelTreeNode useTypeNode = skuStatusNode.getChild(0);
        if (useTypeNode == null) {
            throw new NullPointerException("居然获取不到 useTypeNode!应该先调用addSkuStatusList2NodeList创建才能调用setCount");
        }
        //noinspection ConstantConditions
        UserSelectedUseTypeModel userSelectedUseTypeModel = (UserSelectedUseTypeModel)useTypeNode.getTag();
        // A child without a model gets a new one, so the count always has somewhere to go.
        if (userSelectedUseTypeModel == null) {
            userSelectedUseTypeModel = new UserSelectedUseTypeModel();
            useTypeNode.setTag(userSelectedUseTypeModel);
        }
        // The count is stored as a string and read back through obj2int in getCount.
        userSelectedUseTypeModel.setCount(productId, String.valueOf(count));
    }

    /**
     * Stores the entity's ContentValues, which is the form getUserSelectedWareHouseEntity reads
     * back.
     */
    private void setUserSelectedWareHouseEntity(String key, WareHouseEntity selectedEntity) {
        getUserInputedData().putParcelable(key, selectedEntity.getValues());
    }

    /**
     * The sort of a snapshot runs in the background. The LinkedHashMap is then rebuilt in sorted
     * order, because display order follows its iteration order, and the adapter refreshed, both in
     * onPostExecute on the UI thread. A comparator exception is logged, and that pair is treated
     * as equal.
     */
    private void sortAndRefresh() {
        // A copy of the entries is taken on the UI thread, so the background sort never iterates
        // the live map.
        final List<Map.Entry<String, NLevelTreeNode>> vmList = new ArrayList<>(mSelectedSkuStatusAndNodeMap.entrySet());
        new ParallelAsyncTask4CpuWithDialog(mContext, TextUtils.getString(R.string.h1310)) {
            // Stock status keys in the order the database query returns them, loaded once per sort
            // run on first use by the status case.
            ArrayList<String> mStatusKeyList = null;
            @Override
            protected Boolean doInBackground_ProcessIt() {
                Collections.sort(vmList, (vm1, vm2) -> {
                    String skuAndStockStatus1 = vm1.getKey();
                    String sku1 = ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStockStatus1);
                    // Both products are looked up per comparison, so a lookup failure inside a
                    // case is caught below and that pair is ranked equal.
                    ProductUnitEntity productUnitEntity1 = getProductUnitEntityDao().getSKUInfo(sku1);

                    String skuAndStockStatus2 = vm2.getKey();
                    String sku2 = ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStockStatus2);
                    ProductUnitEntity productUnitEntity2 = getProductUnitEntityDao().getSKUInfo(sku2);

                    try {
                        switch (VSfaConfig.getSortTypeKey4MoveStock()) {
                            // Sorts by product-belong name, then by product name, both ignoring
                            // case.
                            case "ProductBelongKey":
                                final Comparator<String> comparator = String.CASE_INSENSITIVE_ORDER;
                                int result = comparator.compare(productUnitEntity1.getProductBelongName(), productUnitEntity2.getProductBelongName());
                                if (result != 0) {
                                    return result;
                                }
                                return comparator.compare(productUnitEntity1.getProductName(), productUnitEntity2.getProductName());
                            case "StockStatus":
                                if (mStatusKeyList == null) {
                                    mStatusKeyList = new ArrayList<>(DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys)).keySet());
                                }
                                // The order of stock status keys from the database decides the
                                // rank. A key not in that list has index -1 and sorts before all
                                // known statuses.
                                result = Integer.compare(mStatusKeyList.indexOf(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(vm1.getKey())),
                                        mStatusKeyList.indexOf(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(vm2.getKey())));
                                if (result != 0) {
                                    return result;
                                }
                                //否则，按商品名字排序
                            case "Name":
                                return String.CASE_INSENSITIVE_ORDER.compare(productUnitEntity1.getProductName(), productUnitEntity2.getProductName());//根据商品名字排序
                            // An unrecognised sort key makes every pair equal. The sort is stable,
                            // so the current order is kept.
                            default:
                                return 0;
                        }
                    }catch (Exception ex) {
                        LogEx.e("sortAndRefresh", "vm1=", vm1, "vm2=", vm2, ex);
                        return 0;
                    }
                });
                // The result is null, and onPostExecute does not depend on it.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Re-inserting in sorted order is what makes the LinkedHashMap, and so the list,
                // show the new order.
                mSelectedSkuStatusAndNodeMap.clear();
                for (Map.Entry<String, NLevelTreeNode> skuStatusNodeEntry : vmList) {
                    mSelectedSkuStatusAndNodeMap.put(skuStatusNodeEntry.getKey(), skuStatusNodeEntry.getValue());
                }
                // The adapter gets a fresh list of node values and is refreshed, which also fires
                // its observer to recompute totals.
                mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuStatusAndNodeMap.values()));
                mAdapter.refresh();
            }
        }.execute();
    }

}
