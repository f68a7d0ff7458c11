/*
 * Runs a stock check of one warehouse: the user builds a list of product lines, each keyed by
 * product ID plus stock status, and enters the counted quantity for each line, optionally
 * alongside a big-pack line. Lines come from four paths: the product picker screen, the search
 * box, barcode scans and the one-key fill from online stock. Each path writes to the same shared
 * list and key map, then refreshes the adapter. The online stock map, loaded once in onCreate,
 * supplies each line's book quantity. Saving sends book and counted quantities for every line and
 * big pack to the server.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ListViewEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.VehicleInventoryRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.LoadingUnloadingVehicleManager;
import net.fentalio.vsfa.v110v.vehicle.adapter.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleReturnSelectProductActivity;

/** 取货库存核对 */
public class TakeStockActivityNew extends VSfaBaseActivity implements AdapterView.OnItemClickListener,ScanHelper.OnBarCodeScannedListener {
    /**
     * Typed response wrapper handed to AsyncGetInterface on save; the save callback reads only its
     * error flag and Message, so the payload type carries no fields.
     */
    public static class AsyncResponseChild extends AsyncBaseEntity<ResponseVehicleStock> {}
    public static class ResponseVehicleStock{
    }

    /**
     * Warehouse parsed from the launch arguments in initData; onSave and
     * requestWarehouseStockOnline read it without a null check.
     */
    private WareHouseEntity mSelectedWareHouseEntity;
    /**
     * 在线库存商品，key 为商品ID+库存状态
     */
    private final Map<String, ProductEntity> mPidStatusAndProductEntityMapOnline = new LinkedHashMap<>();
    /**
     * Per-unit stock rows converted from the online map; onOneKeyClick walks these rows, and an
     * empty list stops the automatic one-key prompt.
     */
    private final List<ProductEntity> mSkuProductEntityListOnline = new ArrayList<>();
    /** 当前选中的商品明细 */
    private final List<VehicleProductDetailEntity> mSelectedSkuDetailEntityList = new ArrayList<>();
    /**
     * Mirror of mSelectedSkuDetailEntityList keyed by product ID plus stock status; every add or
     * remove path updates both so that a key never appears twice in the list.
     */
    private final Map<String, VehicleProductDetailEntity> mSelectedSkuStatusAndDetailEntityMap = new HashMap<>();
    /**
     * Catalogue of sale products by product ID, used to resolve barcode scans and search picks
     * into order entities.
     */
    private final Map<String, OrderProductEntity> mPidAndOrderProductEntityMap = new HashMap<>();
    /**
     * Remembers the last scanned product ID (key) and the stock status chosen for it (value), so
     * repeated scans of that product skip the status dialog.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity();
    /**
     * Accumulates counted quantities per product belonging and unit for the bottom total bar; it
     * is rebuilt from scratch on each refreshTotalInfo.
     */
    private final ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();
    private TakeStockListAdapter mAdapter;
    private View rlSearchResult;
    private EditText edSearch;
    private SearchResultAdapter mSearchResultAdapter;

    /**
     * Converts picker results into lines, skipping any product-and-status key already present. New
     * lines go to the top of the list, and both the line and its big pack take their book count
     * from the online map, or "0" when the key is absent. For example, product P with status "01"
     * is looked up under "P01".
     */
    private void add2List(ArrayList<OrderProductEntity> selectProduct) {
        for (OrderProductEntity orderProductEntity : selectProduct) {
            VehicleProductDetailEntity vehicleProductDetailEntity = LoadingUnloadingVehicleManager.convertToVehicleEntity(orderProductEntity);
            String skuKey = vehicleProductDetailEntity.getProductID() + vehicleProductDetailEntity.getStockSatus();
            if (mSelectedSkuStatusAndDetailEntityMap.get(skuKey) == null) {
                //库存数取在线库存
                ProductEntity productEntity = mPidStatusAndProductEntityMapOnline.get(skuKey);
                vehicleProductDetailEntity.setProductStockCount(productEntity==null?"0":productEntity.getCount());
                //同时设置对应的大包装库存数
                VehicleProductDetailEntity bigDetail = vehicleProductDetailEntity.getBigPackEntity();
                if(bigDetail!=null){
                    ProductEntity bigProductEntity = mPidStatusAndProductEntityMapOnline.get(bigDetail.getProductID() + bigDetail.getStockSatus());
                    bigDetail.setProductStockCount(bigProductEntity==null?"0":bigProductEntity.getCount());
                }
                mSelectedSkuStatusAndDetailEntityMap.put(skuKey, vehicleProductDetailEntity);
                mSelectedSkuDetailEntityList.add(0,vehicleProductDetailEntity);
            }
        }
        mAdapter.refresh();
    }

    /**
     * Must run before initView, because initView binds mAdapter and reads
     * mSelectedWareHouseEntity. Both are created here from the launch arguments and the local sale
     * product table.
     */
    private void initData() {
        String wareHouseValue = BundleHelper.getArgs(this).getString("接受传入的仓库对象key");
        mSelectedWareHouseEntity = JsonUtils.fromJson(wareHouseValue, WareHouseEntity.class);
        List<OrderProductEntity> productList = new ArrayList<>();
        for (StockProductEntity stockProductEntity : new StockProductEntity.Dao(this).getAllSaleProductList()) {
            OrderProductEntity e = OrderProductEntity.newEntity(stockProductEntity);
            productList.add(e);
            mPidAndOrderProductEntityMap.put(e.getProductID(), e);
        }
        // The search adapter and the barcode lookup share the same entity instances, so setting a
        // stock status on one of them is seen by both.
        mSearchResultAdapter = new SearchResultAdapter(TakeStockActivityNew.this, productList);
        mAdapter = new TakeStockListAdapter(this, mSelectedSkuDetailEntityList,mSelectedSkuStatusAndDetailEntityMap);
        mAdapter.setOnTotalInfoChangedListener(() -> {
            refreshTotalInfo();
        });
        // Deletion removes the line from both the list and the key map, so the same product and
        // status can be added again later.
        mAdapter.setOnProductDeleteListener(model -> {
            mSelectedSkuDetailEntityList.remove(model);
            mSelectedSkuStatusAndDetailEntityMap.remove(model.getProductID() + model.getStockSatus());
            mAdapter.refresh();
        });
        // With one-key stock taking enabled, the one-key button area is shown only while the list
        // is empty. Any adapter change or invalidation hides it again once rows exist.
        if(CM01_LesseeCM.isEnableOneKeyTakeStock()) {
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    TakeStockActivityNew.this.getView(R.id.layoutAction).setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onInvalidated() {
                    this.onChanged();
                }
            });
        }
    }

    /**
     * Fills the title bar, the warehouse label, the search bar, the sort button, the list and the
     * total bar. The list adapter must already exist from initData.
     */
    public void initView() {
        initView_TitleBar();
        getTextView(R.id.txvWarehouseName).setText(R.string.label_text_TakeStockWarahouse);
        getTextView(R.id.edtPickWareHouse).setText(mSelectedWareHouseEntity != null ? mSelectedWareHouseEntity.getWarehouseName() : null);
        getView(R.id.right_indicator).setVisibility(View.GONE);
        initView_SearchBar();
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4TakeStock()));
        getTextView(R.id.btnSort).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                onSortClick();
            }
        });
        ListViewEx lv = (ListViewEx) findViewById(android.R.id.list);
        lv.setEmptyView(findViewById(android.R.id.empty));
        lv.setAdapter(mAdapter);
        // Sets the start state of the action area; after this the data set observer registered in
        // initData keeps it in step with the row count.
        getView(R.id.layoutAction).setVisibility(CM01_LesseeCM.isEnableOneKeyTakeStock() ? View.VISIBLE : View.GONE);
        getTextView(R.id.btnOneKey).setText(R.string.label_OneKeyTakeStock);
        getTextView(R.id.btnOneKey).setOnClickListener(v -> onOneKeyClick());
        initView_TotalInfo();
    }

    /**
     * Covers both scan paths: the scan button's own scanner and the camera QR result. Both end in
     * onBarCodeScanned, and an empty camera result is passed on as an empty string, which that
     * method ignores.
     */
    protected void initView_SearchBar() {
        ScanHelper.initScanButton(this, findViewById(R.id.btnScanCode), this, v -> QrScanHelper.startForResult(TakeStockActivityNew.this, (resultCode, data) ->
                onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(RESULT_CANCELED, resultCode, data)))));
        rlSearchResult = findViewById(R.id.rlSearchResult);
        edSearch = findViewById(R.id.edSearch);
        // Empty or blank text hides the result panel; any other text shows it and filters the
        // catalogue by the trimmed text, with the debounce applied by the helper's watcher.
        edSearch.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(s)) {
                    rlSearchResult.setVisibility(View.GONE);
                } else {
                    rlSearchResult.setVisibility(View.VISIBLE);
                    mSearchResultAdapter.filter(s.toString().trim());
                }
            }
        });
        ListView lvSearchResult = findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(this);
        lvSearchResult.setAdapter(mSearchResultAdapter);

        // The picker gets the current lines as preselected products. On RESULT_OK with a non-null
        // list, the whole selection is rebuilt from what it returns; a cancel or a missing list
        // leaves the selection as it is.
        findViewById(R.id.btnAddProduct).setOnClickListener(v -> {
            resetInputArea();
            Intent intent = new Intent(TakeStockActivityNew.this, VehicleReturnSelectProductActivity.class);
            intent.putExtra("ProductData",
                    toSelectProduct(mSelectedSkuDetailEntityList));
            startActivityForResult(intent,(resultCode, data) -> {
                if (resultCode == RESULT_OK) {
                    if (data==null){
                        return;
                    }
                    ArrayList<OrderProductEntity> list = data.getParcelableArrayListExtra("ProductData");
                    if (list ==null){
                        return;
                    }
                    // Clearing first makes the returned list the full new selection, so lines the
                    // user unticked in the picker are dropped instead of kept.
                    mSelectedSkuStatusAndDetailEntityMap.clear();
                    mSelectedSkuDetailEntityList.clear();
                    add2List(list);
                    mAdapter.refresh();
                }
            });

        });
    }

    /**
     * The back arrow goes through onBackPressed, so it also clears the search first and asks
     * before leaving. The right button starts the save flow.
     */
    protected void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(view -> onBackPressed());
        getTextView(R.id.txvTitle).setText(R.string.label_TakeGoodInventory);
        getTextView(R.id.btnRight).setText(R.string.label_save);
        getTextView(R.id.btnRight).setOnClickListener(view -> onSaveClick());
    }

    /**
     * The text view's tag holds the expanded state: a tag of "显示中" means the detail view is open.
     * The method passes itself as the close callback so the detail view can collapse through the
     * same toggle.
     */
    protected void initView_TongJiBar_toggleTotalCountDetail() {
        if (!"显示中".equals(getTextView(R.id.txvTotalCount).getTag())) {
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_down, 0);
            mTotalInfo.showTotalCountDetailView(this, getView(R.id.bottomLine),
                    getView(R.id.items_separator_line), this::initView_TongJiBar_toggleTotalCountDetail);
        } else {
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_up, 0);
            mTotalInfo.hideTotalCountDetailView();
        }
    }

    /**
     * Hides the amount fields because a stock check has no prices, shows the count bar, and draws
     * the first totals.
     */
    private void initView_TotalInfo() {
        getTextView(R.id.txvLabel1).setVisibility(View.GONE);
        getTextView(R.id.txvTotalAmount).setVisibility(View.GONE);
        getView(R.id.linearLayoutTongJi).setVisibility(View.VISIBLE);
        getView(R.id.linearLayoutTongJi).setOnClickListener(v -> initView_TongJiBar_toggleTotalCountDetail());
        refreshTotalInfo();
    }

    /**
     * The first back press only closes an open search; a later one asks for confirmation, and the
     * screen finishes only on the yes answer.
     */
    @Override
    public void onBackPressed() {
        if(resetInputArea()) return;
        MessageUtils.showQuestionMessageBox(this, R.string.info_IsSure2Cancel,
                R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {finish();}
                });
    }

    /**
     * Clears the search first, drops blank codes, and lets ScanHelper match the code against the
     * catalogue map by product ID. The helper may ask the user to pick one product when the code
     * matches several.
     */
    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        resetInputArea();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(barCode)) return;
        ScanHelper.onBarCodeScannedAndChooseOnlyOne(this, barCode,
                TextUtils.getString(R.string.info_not_found_product),
                (productID, code) -> mPidAndOrderProductEntityMap.get(productID),
                OrderProductEntity::getProductName,
                this::onBarCodeScannedAndSelectStockStatus);
    }

    /**
     * The pair gives the scanned unit code as key and product ID as value. The unit must exist
     * among that product's units, or the user gets a not-found tip. The stock status is asked once
     * per product; later scans of the same product reuse the remembered status.
     */
    protected void onBarCodeScannedAndSelectStockStatus(KeyValueEntity productBarCodeAndPID, OrderProductEntity productEntity) {
        String productID = productBarCodeAndPID.getValue();
        String skuCode = productBarCodeAndPID.getKey();

        ProductUnitEntity skuModel = new ProductUnitEntity.Dao().getUnitIdAndUnitMap(productID).get(skuCode);
        if (skuModel == null) {
            ScanHelper.showAndVibrateAndSpeakTip(mContext, TextUtils.getString(R.string.info_not_found_product));
            return;
        }
        // The remembered entry is replaced only after a status is picked, so cancelling the dialog
        // leaves the previous product and status in place.
        if(mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(productID)){
            onBarCodeScanned_CountIt(productID, productEntity, skuModel, mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue());
        }else {
            // The dialog offers stock statuses "01" to "04", each labelled by StockStatusEnum.
            MessageUtils.showSelectDialog(getContext(),
                    TextUtils.getString(R.string.info_select_sku_state),
                    Arrays.asList(new KeyValueEntity("01", StockStatusEnum.getStockStatusDisplayName("01")),
                            new KeyValueEntity("02", StockStatusEnum.getStockStatusDisplayName("02")),
                            new KeyValueEntity("03", StockStatusEnum.getStockStatusDisplayName("03")),
                            new KeyValueEntity("04", StockStatusEnum.getStockStatusDisplayName("04"))),
                    keyValueEntity -> {
                        if (keyValueEntity == null) {
                            return;
                        }
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(productID);
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(keyValueEntity.getKey());
                        onBarCodeScanned_CountIt(productID, productEntity, skuModel, keyValueEntity.getKey());
                    });
        }
    }

    /**
     * Finds or creates the line for product plus status, then adds one to the counted quantity of
     * the unit that was scanned. New lines are built the same way as in add2List and placed at the
     * top.
     */
    protected void onBarCodeScanned_CountIt(String productID, OrderProductEntity productEntity, ProductUnitEntity skuModel, String stockStatus) {
        VehicleProductDetailEntity vehicleProductDetailEntity;
        VehicleProductDetailEntity bigDetail;
        String key = productID + stockStatus;
        vehicleProductDetailEntity = mSelectedSkuStatusAndDetailEntityMap.get(key);
        if (vehicleProductDetailEntity==null) {
            // The status is set on the shared catalogue entity before conversion, so the new line
            // and its big pack carry it, and the entity keeps that status afterwards.
            productEntity.setStockSatus(stockStatus);
            vehicleProductDetailEntity = LoadingUnloadingVehicleManager.convertToVehicleEntity(productEntity);
            ProductEntity productEntity1 = mPidStatusAndProductEntityMapOnline.get(key);
            vehicleProductDetailEntity.setProductStockCount(productEntity1==null?"0":productEntity1.getCount());
            //同时设置对应的大包装库存数
            bigDetail = vehicleProductDetailEntity.getBigPackEntity();
            if(bigDetail!=null){
                ProductEntity bigProductEntity = mPidStatusAndProductEntityMapOnline.get(bigDetail.getProductID() + bigDetail.getStockSatus());
                bigDetail.setProductStockCount(bigProductEntity==null?"0":bigProductEntity.getCount());
            }
            mSelectedSkuStatusAndDetailEntityMap.put(key, vehicleProductDetailEntity);
            mSelectedSkuDetailEntityList.add(0,vehicleProductDetailEntity);
        } else {
            bigDetail = vehicleProductDetailEntity.getBigPackEntity();
        }

        //扫码前的数量
        int lastFactLoadCount;
        // A scan of the big-pack unit counts on the big-pack line; any other unit counts on the
        // base line. For example, a base count of "2" becomes "3", and 2 is kept as the earlier
        // count.
        if (bigDetail != null && skuModel.getProductID().equals(bigDetail.getProductID())) {
            lastFactLoadCount = Utils.obj2int(bigDetail.getFactLoadCount());
            bigDetail.setFactLoadCount(NumberFormatUtils.getInt(lastFactLoadCount + 1));
        } else {
            lastFactLoadCount = Utils.obj2int(vehicleProductDetailEntity.getFactLoadCount());
            vehicleProductDetailEntity.setFactLoadCount(NumberFormatUtils.getInt(lastFactLoadCount + 1));
        }

        mAdapter.refresh();

        // The toast appears only when the line already held a count, for example "…, 2" after the
        // third scan, to warn of a repeated scan; the first scan shows nothing.
        if (lastFactLoadCount > 0) {
            ToastEx.show(String.format(TextUtils.getString(R.string.p1020),productEntity.getProductName(),
                    skuModel.getUnit(), lastFactLoadCount));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_unloading);
        initData();
        initView();
        // The online stock request starts after the views exist, because its callback can show
        // toasts and open the one-key dialog.
        requestWarehouseStockOnline();
    }

    /**
     * A tap on a search result opens a multi-status dialog for that product, seeded with all
     * current keys. The keys returned become the new selection: current keys missing from the
     * result are removed, and returned keys that are new get lines at the top.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        resetInputArea();
        OrderProductEntity productEntity = mSearchResultAdapter.getItem(position);
        if(productEntity==null) return;
        new SelectStockSatusDialog_MPU(this, selectedList -> {
            List<String> removeList = new ArrayList<>();
            for (VehicleProductDetailEntity detailEntity : mSelectedSkuDetailEntityList){
                // Removal keys are built from the SKU plus status, while new lines are keyed by
                // product ID plus status; both look-ups use the strings exactly as built.
                String key = detailEntity.getSKU() + detailEntity.getStockSatus();
                if (!selectedList.contains(key)){
                    removeList.add(key);
                }
            }
            for (String value : removeList){
                VehicleProductDetailEntity detailEntity =  mSelectedSkuStatusAndDetailEntityMap.get(value);
                mSelectedSkuDetailEntityList.remove(detailEntity);
                mSelectedSkuStatusAndDetailEntityMap.remove(value);
            }

            for (String key : selectedList){
                if(!mSelectedSkuStatusAndDetailEntityMap.containsKey(key)){
                    // The split assumes a status suffix of two characters, like "01" to "04". For
                    // example, "P1203" gives product "P12" and status "03".
                    String sku = key.substring(0,key.length()-2);
                    String stockStatus = key.substring(sku.length());
                    OrderProductEntity selectedProductEntity=mPidAndOrderProductEntityMap.get(sku);
                    // Keys whose product is not in the sale catalogue are skipped, so they get no
                    // line.
                    if(selectedProductEntity == null) continue;
                    selectedProductEntity.setStockSatus(stockStatus);
                    VehicleProductDetailEntity vehicleProductDetailEntity = LoadingUnloadingVehicleManager.convertToVehicleEntity(selectedProductEntity);
                    ProductEntity productEntity1 = mPidStatusAndProductEntityMapOnline.get(key);
                    vehicleProductDetailEntity.setProductStockCount(productEntity1==null?"0":productEntity1.getCount());
                    //同时设置对应的大包装库存数
                    VehicleProductDetailEntity bigDetail = vehicleProductDetailEntity.getBigPackEntity();
                    if(bigDetail!=null){
                        ProductEntity bigProductEntity = mPidStatusAndProductEntityMapOnline.get(bigDetail.getProductID() + bigDetail.getStockSatus());
                        bigDetail.setProductStockCount(bigProductEntity==null?"0":bigProductEntity.getCount());
                    }
                    mSelectedSkuStatusAndDetailEntityMap.put(key, vehicleProductDetailEntity);
                    mSelectedSkuDetailEntityList.add(0,vehicleProductDetailEntity);
                }

            }
            mAdapter.refresh();
        },false).show(productEntity.getSKU(),productEntity.getProductName(),new ArrayList<>(mSelectedSkuStatusAndDetailEntityMap.keySet()));
    }

    /**
     * After a yes answer, every online stock row becomes a line whose counted quantity equals its
     * book quantity. Existing lines are overwritten, big pack included when both sides have one,
     * and missing lines are appended at the end instead of the top.
     */
    private void onOneKeyClick() {
        MessageUtils.showQuestionMessageBox(this, R.string.info_OneKeyTakeStock, R.string.answer_no, null,
                R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        TakeStockActivityNew.this.getView(R.id.layoutAction).setVisibility(View.GONE);
                        for (ProductEntity productEntity : mSkuProductEntityListOnline) {
                            // The key is built from the online row's TID plus status, the same
                            // layout as the keys made in requestWarehouseStockOnline's data.
                            VehicleProductDetailEntity model = mSelectedSkuStatusAndDetailEntityMap.get(productEntity.getTID()+productEntity.getStockSatus());
                            if(model != null){
                                model.setProductStockCount(productEntity.getCount());
                                model.setFactLoadCount(productEntity.getCount());
                                ProductEntity bigPackProductEntity = productEntity.getBigPackProductEntity();
                                VehicleProductDetailEntity bigDetail = model.getBigPackEntity();
                                if(bigPackProductEntity != null && bigDetail != null){
                                    bigDetail.setFactLoadCount(bigPackProductEntity.getCount());
                                    bigDetail.setProductStockCount(bigPackProductEntity.getCount());
                                }
                            }else{
                                model = LoadingUnloadingVehicleManager.convertToVehicleEntity2(productEntity);
                                mSelectedSkuStatusAndDetailEntityMap.put(model.getSKU()+model.getStockSatus(), model);
                                mSelectedSkuDetailEntityList.add(model);
                            }
                        }
                        mAdapter.refresh();
                    }
                });
    }

    /**
     * Sends one stock check for the chosen warehouse, or only shows a toast when no lines exist. A
     * null response counts as a network error; success sets RESULT_OK and closes the screen, and a
     * server error shows its message while keeping the entered data.
     */
    public void onSave() {
        List<VehicleInventoryRequestParams.InventoryDetailParams> list = onSave_getSelectedList();
        if (list.isEmpty()) {
            ToastEx.makeTextAndShowLong(getString(R.string.label_TakeStockEmptyMsg));
            return;
        }

        VehicleInventoryRequestParams.InventoryParams inventoryParams = new VehicleInventoryRequestParams.InventoryParams();
        inventoryParams.WarehouseName = mSelectedWareHouseEntity.getWarehouseName();
        inventoryParams.WarehouseID = mSelectedWareHouseEntity.getTID();
        inventoryParams.StockCheckDetail = list;
        VehicleInventoryRequestParams params = new VehicleInventoryRequestParams();
        params.Parameters = inventoryParams;
        new AsyncGetInterface<>(this, "VehicleCall.StockCheck.Confirm", params,
                responseJson -> {
                    if (responseJson == null) {
                        ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                    } else if (!responseJson.isResultHadError()) {
                        ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        MessageUtils.showErrorMessageBox(mActivity, null, responseJson.Message, false);
                    }
                }, AsyncResponseChild.class)
                .setDialogMessage(getString(R.string.label_IsSubmitingDataMsg))
                .execute();
    }

    /**
     * The network is checked before the confirmation, so offline users get a toast and no dialog.
     * onSave runs only after the yes answer.
     */
    public void onSaveClick() {
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_save,
                R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        TakeStockActivityNew.this.onSave();
                    }
                });
    }

    /**
     * Flattens each line into one request row, plus a second row for its big pack. For example,
     * two lines that each have a big pack give four rows. Quantities are parsed to int, and the
     * batch is always empty.
     */
    private List<VehicleInventoryRequestParams.InventoryDetailParams> onSave_getSelectedList() {
        List<VehicleInventoryRequestParams.InventoryDetailParams> paramsList = new ArrayList<>();
        for (VehicleProductDetailEntity entity1 : mSelectedSkuDetailEntityList) {
            VehicleInventoryRequestParams.InventoryDetailParams detailParams = new VehicleInventoryRequestParams.InventoryDetailParams();
            detailParams.Batch = "";
            detailParams.StockCount = NumberUtils.getInt(entity1.getProductStockCount());
            detailParams.CollectCount = NumberUtils.getInt(entity1.getFactLoadCount());
            detailParams.ProductID = entity1.getProductID();
            detailParams.StockSatus = entity1.getStockSatus();
            paramsList.add(detailParams);
            VehicleProductDetailEntity detailEntity = entity1.getBigPackEntity();
            if (detailEntity != null) {
                VehicleInventoryRequestParams.InventoryDetailParams detailParams1 = new VehicleInventoryRequestParams.InventoryDetailParams();
                detailParams1.Batch = "";
                detailParams1.StockCount = NumberUtils.getInt(detailEntity.getProductStockCount());
                detailParams1.CollectCount = NumberUtils.getInt(detailEntity.getFactLoadCount());
                detailParams1.ProductID = detailEntity.getProductID();
                detailParams1.StockSatus = detailEntity.getStockSatus();
                paramsList.add(detailParams1);
            }
        }
        return paramsList;
    }

    /**
     * Offers three sort types with the stored one preselected, matched by key. A choice is saved
     * to config and the list is refreshed; a cancel changes nothing.
     */
    private void onSortClick() {
        resetInputArea();
        MessageUtils.showSingleChoiceListDialog(this,
                "", Arrays.asList(SortTypeHelper.SORT_BY_NAME, SortTypeHelper.SORT_BY_STOCK_STATUS, SortTypeHelper.SORT_BY_PRODUCT_BELONG),
                new KeyValueEntity(VSfaConfig.getSortTypeKey4TakeStock(), null),
                (o1, o2) -> o1.getKey().equals(o2.getKey()),
                keyValueEntity -> {
                    if (keyValueEntity == null) {
                        return;
                    }
                    getTextView(R.id.btnSort).setText(keyValueEntity.getValue());
                    VSfaConfig.setSortTypeKey4TakeStock(keyValueEntity.getKey());
                    mAdapter.refresh();
                });
    }

    /**
     * Sums counted quantities by product belonging and unit. A big pack is counted under its base
     * line's belonging key but its own unit, so a line with 3 pieces and 1 box adds "3 pieces" and
     * "1 box".
     */
    private void refreshTotalInfo() {
        mTotalInfo.clear();
        for (VehicleProductDetailEntity entity : mSelectedSkuDetailEntityList) {
            mTotalInfo.addCountByProductBelongKeyAndUnitName(entity.getProductBelongKey(), entity.getProductUnit(), Utils.obj2int(entity.getFactLoadCount()), null);
            VehicleProductDetailEntity bigDetail = entity.getBigPackEntity();
            if (bigDetail != null) {
                mTotalInfo.addCountByProductBelongKeyAndUnitName(entity.getProductBelongKey(), bigDetail.getProductUnit(), Utils.obj2int(bigDetail.getFactLoadCount()), null);
            }
        }
        getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
    }

    /**
     * Fetches the warehouse stock and replaces the online map and unit list on each response. An
     * empty result shows a toast and stops; otherwise, with one-key enabled, the one-key question
     * is opened right away.
     */
    public void requestWarehouseStockOnline() {
        InterfaceGetWarehouseStock.getInstance()
                .requestOnlineOnlyGetJson(TakeStockActivityNew.this.mActivity, mSelectedWareHouseEntity.getTID(), (message, responseJsonArray) -> {
                    mPidStatusAndProductEntityMapOnline.clear();
                    mPidStatusAndProductEntityMapOnline.putAll(InterfaceGetWarehouseStock.parseStockJson(responseJsonArray));
                    mSkuProductEntityListOnline.clear();
                    mSkuProductEntityListOnline.addAll(InterfaceGetWarehouseStock.convertProductUnit(TakeStockActivityNew.this.mContext,
                            mPidStatusAndProductEntityMapOnline));
                    if(mSkuProductEntityListOnline.isEmpty()) {
                        ToastEx.makeTextAndShowShort(R.string.label_StockCountEmpty);
                        return;
                    }
                    if(CM01_LesseeCM.isEnableOneKeyTakeStock()) {
                        TakeStockActivityNew.this.onOneKeyClick();
                    }
                });
    }


    /**
     * @return true 表示有UI重置
     */
    protected boolean resetInputArea(){
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(edSearch) || rlSearchResult.getVisibility()!=View.GONE){
            hideSoftKeyboard();
            edSearch.setText("");
            edSearch.clearFocus();
            rlSearchResult.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Turns each current line into an order entity marked as selected, so the picker opens with
     * those products ticked; an empty input gives an empty list.
     */
    public ArrayList<OrderProductEntity> toSelectProduct(List<VehicleProductDetailEntity> oldDatas) {
        ArrayList<OrderProductEntity> returnList = new ArrayList<>();
        if (!oldDatas.isEmpty()){
            for(VehicleProductDetailEntity productDetailEntity :oldDatas){
                OrderProductEntity productEntity = OrderProductEntity.newEntity(productDetailEntity);
                productEntity.setSelected(true);
                returnList.add(productEntity);
            }
        }
        return returnList;
    }



}
