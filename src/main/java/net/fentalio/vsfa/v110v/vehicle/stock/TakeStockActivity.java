/*
 * Runs a warehouse stock count: the user builds a list of products and stock statuses, compares
 * the counted quantities with the server's stock, and submits the result. onCreate reads the
 * warehouse and an optional preloaded detail list from the intent, fills the search adapter from
 * the local product table, and starts the online stock request. Two structures are kept in step by
 * every add, delete, one-key and search-selection path: mCurrentUnloadList, the rows shown, and
 * allProductMap, the same rows keyed by product ID plus stock status. Confirming sends one detail
 * per row, plus one per big-pack entity, and finishes with RESULT_OK on success.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.framework.widget.ImageButtonEx;
import net.fentalio.framework.widget.ListViewEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleInventoryRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.ReturnSalesStockSatusDialog;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.LoadingUnloadingVehicleManager;
import net.fentalio.vsfa.v110v.vehicle.adapter.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleReturnSelectProductActivity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own listener for button clicks, async completion, search-result taps, search-box
 * focus, the stock-status dialog and the adapter's delete callback.
 */
public class TakeStockActivity extends VSfaBaseActivity implements View.OnClickListener,
        AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<TakeStockActivity.AsyncResponseChild>,
        AdapterView.OnItemClickListener, View.OnFocusChangeListener, ReturnSalesStockSatusDialog.OnProductStatusSelectedListener,
        TakeStockListAdapter.OnProductDeleteListener {
    /**
     * Request code for the product selection screen; onActivityResult acts only on results
     * carrying this code.
     */
    public static final int INTENT_ADDPRODUCT = 10000;
    private ImageButtonEx btnLeft;
    private TextView txvTitle;
    private ButtonEx btnRight;
    private ListView lvUnloadList;
    private LinearLayout llVehicleSearchEmpty;

    private ButtonEx btnAddProduct;
    private ButtonEx btnOneProduct;
    private TextViewEx txvWarehouseName;
    private TextViewEx edtPickWareHouse;
    private ImageView btnScanCode;
    private LinearLayout llPickWareHouse;

    private EditText edSearch;
    private View rlSearchResult;
    private LinearLayout productList;
    private ListViewEx lvSearchResult;
    /**
     * Held in a field because the save callback reads the request URL and content from it when it
     * logs a failed submit.
     */
    private AsyncGetInterface<AsyncResponseChild> mSaveAsync;
    private WareHouseEntity mExtraWareHouseEntity;

    /**
     * Intent extra whose value is a JSON array of VehicleProductDetailEntity;
     * getCurrentObjectProductCount parses it into the starting rows.
     */
    public static final String EXTRA_BUNDLE_OF_BILLS_DETAIL_KEY = "接受外界传递的还货单明细 列表的key";
    private TakeStockListAdapter mUnloadBillListAdapter;
    /** 车销还货单的相关信息 **/
    private VehicleGiveBackEntity mExtraBundleBill;
    /** 产品搜索选择标记 **/
    private final Map<String, OrderDetailProductEntity> mTempVehicleOrderEntityMap = new LinkedHashMap<>();
    private LoadingUnloadingVehicleManager mLoadingUnloadingVehicleManager = new LoadingUnloadingVehicleManager();

    /**
     * Online stock keyed by product ID plus stock status, replaced on each stock response. Until
     * the response arrives it is empty, so products added before then get a stock count of "0".
     */
    private Map<String, ProductEntity> mPidStatusAndEntityMapOnline = new LinkedHashMap<>();
    /**
     * Per-SKU products converted from the online map. It is the only source that one-key take
     * stock reads.
     */
    private List<ProductEntity> mSkuProductEntityListOnline = new ArrayList<>();
    /**
     * Rows shown by the adapter and also the source of the submitted details, so anything added
     * here is submitted.
     */
    private List<VehicleProductDetailEntity> mCurrentUnloadList = new ArrayList<>();
    private AsyncGetInterface<AsyncResponseChild> mAsync;

    /**
     * An empty or whitespace-only query hides the result panel. Any other text shows it and
     * filters the adapter on the trimmed text, so " milk " and "milk" give the same results.
     */
    private TextWatcher mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
        @Override
        public void afterTextChangedEx(Editable s) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                rlSearchResult.setVisibility(View.GONE);
            } else {
                rlSearchResult.setVisibility(View.VISIBLE);
                mSellSearchResultAdapter.filter(s.toString().trim());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    private List<OrderProductEntity> mSearchList = new ArrayList<>();
    private SearchResultAdapter mSellSearchResultAdapter;

    /**
     * 单件产品和重载产品
     **/
    private Map<String, VehicleProductDetailEntity> allProductMap = new HashMap<>();

    /**
     * Product ID mapped to a map of selected stock status to TRUE, cleared and rebuilt after each
     * status-dialog selection.
     */
    private Map<String/**产品ID**/, Map<String/*库存状态*/, Boolean/**常损状态**/>> mSearchResultMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate. Both server calls dereference this entity, so the intent
        // must carry extras with the warehouse JSON under this key.
        mExtraWareHouseEntity = JsonUtils.fromJson(getIntent().getExtras()
                .getString("接受传入的仓库对象key"), WareHouseEntity.class);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_unloading);
        // Must run before initData, because initData fills the search adapter that initView
        // creates.
        initView();

        initData();
        /** 还货数据绑定 **/
        String targetValue = getIntent().getStringExtra("目标仓库相关信息");
        if (!TextUtils.isEmpty(targetValue)) {
            mExtraBundleBill = JsonUtils.fromJson(targetValue, VehicleGiveBackEntity.class);
            edtPickWareHouse.setText(mExtraBundleBill.getWarehouseName());
        }

        // The stock callback reads mCurrentUnloadList and mUnloadBillListAdapter, which are filled
        // and created further down in this method.
        executeVehicleStockProduct();

        // Preloaded rows are flagged with setResource(true), so onProductDelete zeroes their
        // counts instead of removing them.
        List<VehicleProductDetailEntity> currentObjectProductCount = getCurrentObjectProductCount();
        if (currentObjectProductCount != null && !currentObjectProductCount.isEmpty()) {
            mCurrentUnloadList.addAll(currentObjectProductCount);
            for (VehicleProductDetailEntity productDetailEntity : currentObjectProductCount) {
                productDetailEntity.setResource(true);
                allProductMap.put(productDetailEntity.getProductID() + productDetailEntity.getStockSatus(), productDetailEntity);
            }
        }
        // The adapter gets the same list and map instances, so changes made elsewhere in this
        // class show up after refresh().
        lvUnloadList.setEmptyView(findViewById(android.R.id.empty));
        mUnloadBillListAdapter = new TakeStockListAdapter(this, mCurrentUnloadList, allProductMap);
        mUnloadBillListAdapter.setOnProductDeleteListener(this);
        lvUnloadList.setAdapter(mUnloadBillListAdapter);
    }

    /**
     * Converts each selected product into a row and skips any product ID plus status already in
     * allProductMap, so duplicates are ignored. Stock counts for the row and its big-pack entity
     * come from the online map, or "0" when it has no entry. Each new row is inserted at index 0,
     * so picking P1 and then P2 gives the order [P2, P1].
     */
    private void addUnloadDetailProductEntityList(ArrayList<OrderProductEntity> productList) {
        for (OrderProductEntity orderProductEntity : productList) {
            VehicleProductDetailEntity productEntity = LoadingUnloadingVehicleManager.convertToVehicleEntity(orderProductEntity);
            if (allProductMap.get(productEntity.getProductID() + productEntity.getStockSatus()) == null) {
                ProductEntity productEntityOnLine = mPidStatusAndEntityMapOnline.get(productEntity.getProductID() + productEntity.getStockSatus());
                if (productEntityOnLine != null) {
                    productEntity.setProductStockCount(productEntityOnLine.getCount());
                } else {
                    productEntity.setProductStockCount("0");
                }
                VehicleProductDetailEntity bigPackProductEntity = productEntity.getBigPackEntity();
                if (bigPackProductEntity != null) {
                    ProductEntity bigPackProductEntityOnLine = mPidStatusAndEntityMapOnline.get(bigPackProductEntity.getProductID() + bigPackProductEntity.getStockSatus());
                    if (bigPackProductEntityOnLine != null) {
                        bigPackProductEntity.setProductStockCount(bigPackProductEntityOnLine.getCount());
                    } else {
                        bigPackProductEntity.setProductStockCount("0");
                    }
                }
                allProductMap.put(productEntity.getProductID() + productEntity.getStockSatus(), productEntity);
                mCurrentUnloadList.add(0, productEntity);
            }
        }
        mUnloadBillListAdapter.refresh();
    }

    /**
     * Used by the class-level async listener after a successful submit, so the caller sees
     * RESULT_OK.
     */
    public void afterInterface() {
        setResult(RESULT_OK);
        this.finish();
    }

    /**
     * 确认盘库信息
     */
    public void confimInfo() {
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance()
                .getApplicationContext())) {
            ToastEx
                    .makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }

        MessageUtils.showQuestionMessageBox(TakeStockActivity.this,
                R.string.info_ensure_save, R.string.answer_no,
                new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, R.string.answer_yes, new OnNoRepeatDialogClickListener() { //点击事件
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        executeVehicleStock();
                    }
                });
    }

    /**
     * 提交数据服务器
     */
    public void executeVehicleStock() {
        // An empty detail list, meaning no rows, stops the submit with a message. The details are
        // then built a second time for the request.
        if (getInventoryDetailArrays().isEmpty()) {
            ToastEx.makeTextAndShowLong(getString(R.string.label_TakeStockEmptyMsg));
            return;
        }
        VehicleInventoryRequestParams.InventoryParams InventoryParams = new VehicleInventoryRequestParams.InventoryParams();
        InventoryParams.WarehouseName = mExtraWareHouseEntity.getWarehouseName();
        InventoryParams.WarehouseID = mExtraWareHouseEntity.getTID();
        InventoryParams.StockCheckDetail = getInventoryDetailArrays();
        VehicleInventoryRequestParams mRequestParams = new VehicleInventoryRequestParams();
        mRequestParams.Parameters = InventoryParams;
        (mSaveAsync = new AsyncGetInterface<>(this, "VehicleCall.StockCheck.Confirm", mRequestParams, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChild>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseChild result) {
                if (result == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                    return;
                }
                if (!result.isResultHadError()) {
                    ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                    setResult(RESULT_OK);
                    finish();
                } else {
                    MessageUtils.showErrorMessageBox(TakeStockActivity.this, null, result.Message, false);
                    LogEx.i("请求地址:", mSaveAsync.getRequestUrl());
                    LogEx.i("请求内容:", mSaveAsync.getRequestContext());
                    LogEx.i(TakeStockActivity.class.getSimpleName(), "提交盘点信息失败", result.ResultCode, result.Message);
                }
            }
        }, AsyncResponseChild.class)).setDialogMessage(getString(R.string.label_IsSubmitingDataMsg));
        mSaveAsync.execute();
    }

    /**
     * 查询服务器库存 用于盘库对比
     */
    public void executeVehicleStockProduct() {
        // Each response replaces the online map and the SKU list. If the SKU list is empty, a
        // toast is shown and the method stops, so there is no refresh and no automatic one-key.
        // Otherwise each existing row that has an online entry is reconciled: a big-pack row is
        // attached when the server has one and the row lacks it, the stock counts are set, and
        // each counted quantity is reset from the entity's own Count.
        InterfaceGetWarehouseStock.getInstance().requestOnlineOnlyGetJson(mActivity, mExtraWareHouseEntity.getTID(), new InterfaceGetWarehouseStock.OnGetValidDataListener() {
            @Override
            public void onGetValidData(@NonNull String jsonData, @NonNull JSONArray vStockData) throws JSONException {
                mPidStatusAndEntityMapOnline.clear();
                mPidStatusAndEntityMapOnline.putAll(InterfaceGetWarehouseStock.parseStockJson(vStockData));
                mSkuProductEntityListOnline.clear();
                mSkuProductEntityListOnline.addAll(InterfaceGetWarehouseStock.convertProductUnit(mContext, mPidStatusAndEntityMapOnline));
                if (mSkuProductEntityListOnline.isEmpty()) {
                    ToastEx.makeTextAndShowShort(R.string.label_StockCountEmpty);
                    return;
                }
                if (mCurrentUnloadList != null && !mCurrentUnloadList.isEmpty()) {
                    for (VehicleProductDetailEntity detailEntity : mCurrentUnloadList) {
                        ProductEntity productEntity = mPidStatusAndEntityMapOnline.get(detailEntity.getProductID() + detailEntity.getStockSatus());
                        if (productEntity == null) {
                            continue;
                        }
                        ProductEntity bigPackEntity = productEntity.getBigPackProductEntity();
                        //如果有大包数据则新建大包详情实体
                        if (bigPackEntity != null && detailEntity.getBigPackEntity() == null) {
                            VehicleProductDetailEntity bigPackDetailEntity = new VehicleProductDetailEntity();
                            bigPackDetailEntity.setProductID(bigPackEntity.getTID());
                            bigPackDetailEntity.setProductName(bigPackEntity.getProductName());
                            bigPackDetailEntity.setProductStockCount(bigPackEntity.getCount());
                            bigPackDetailEntity.setProductUnit(bigPackEntity.getProductUnit());
                            bigPackDetailEntity.setStockSatus(bigPackEntity.getStockSatus());
                            bigPackDetailEntity.setSpec(bigPackEntity.getSpec());
                            bigPackDetailEntity.setFactLoadCount("0");
                            detailEntity.setBigPackEntity(bigPackDetailEntity);
                        }
                        detailEntity.setProductStockCount(productEntity.getCount());
                        // Rewrites the counted quantity from the row's Count on every response,
                        // through NumberUtils.getInt.
                        detailEntity.setFactLoadCount(NumberUtils.getInt(detailEntity.getCount()));
                        if (detailEntity.getBigPackEntity() != null) {
                            if (bigPackEntity != null) {
                                detailEntity.getBigPackEntity().setProductStockCount(bigPackEntity.getCount());
                            } else {
                                // The row has a big-pack entity but the server reports none, so
                                // its system stock is shown as zero.
                                detailEntity.getBigPackEntity().setProductStockCount("0");
                            }
                            detailEntity.getBigPackEntity().setFactLoadCount(NumberUtils.getInt(detailEntity.getBigPackEntity().getCount()));
                        }
                        allProductMap.put(detailEntity.getProductID() + detailEntity.getStockSatus(), detailEntity);
                    }
                }

                mUnloadBillListAdapter.refresh();

                // When the tenant setting enables one-key take stock, the button is clicked in
                // code; this goes through onClick and still shows the confirmation dialog.
                if (CM01_LesseeCM.isEnableOneKeyTakeStock()) {
                    btnOneProduct.performClick();
                }
            }
        });
    }

    /**
     * Returns null when the extra is missing or empty, when parsing yields null, or when the
     * parsed list is empty, so callers only need a null check plus an empty check.
     */
    private List<VehicleProductDetailEntity> getCurrentObjectProductCount() {
        String currentProductMapKey = getIntent().getStringExtra(EXTRA_BUNDLE_OF_BILLS_DETAIL_KEY);
        if (TextUtils.isEmpty(currentProductMapKey)) {
            return null;
        }
        ArrayList<VehicleProductDetailEntity> productEntityArrayList = JsonUtils.fromJson(currentProductMapKey, new TypeToken<ArrayList<VehicleProductDetailEntity>>() {
        }.getType());
        return productEntityArrayList == null || productEntityArrayList.size() == 0 ? null : productEntityArrayList;
    }

    /**
     * Typed response used by both the class-level listener and the save listener; result code,
     * message and the error check come from AsyncBaseEntity.
     */
    public static class AsyncResponseChild extends AsyncBaseEntity<ResponseVehicleStock> {
    }

    /**
     * 转换成盘库明细
     */
    private List<VehicleInventoryRequestParams.InventoryDetailParams> getInventoryDetailArrays() {
        List<VehicleInventoryRequestParams.InventoryDetailParams> detailParams = new ArrayList<>();

        for (VehicleProductDetailEntity detailEntity : mCurrentUnloadList) {
            VehicleInventoryRequestParams.InventoryDetailParams entity = new VehicleInventoryRequestParams.InventoryDetailParams();
            entity.Batch = "";
            entity.StockCount = NumberUtils.getInt(detailEntity.getProductStockCount());
            entity.CollectCount = NumberUtils.getInt(detailEntity.getFactLoadCount());
            entity.ProductID = (detailEntity.getProductID());
            entity.StockSatus = (detailEntity.getStockSatus());
            detailParams.add(entity);

            VehicleProductDetailEntity bigPackDetailEntity = detailEntity.getBigPackEntity();
            if (bigPackDetailEntity != null) {
                VehicleInventoryRequestParams.InventoryDetailParams bigEntity = new VehicleInventoryRequestParams.InventoryDetailParams();
                bigEntity.Batch = "";
                bigEntity.StockCount = NumberUtils.getInt(bigPackDetailEntity.getProductStockCount());
                bigEntity.CollectCount = NumberUtils.getInt(bigPackDetailEntity.getFactLoadCount());
                bigEntity.ProductID = bigPackDetailEntity.getProductID();
                bigEntity.StockSatus = bigPackDetailEntity.getStockSatus();
                detailParams.add(bigEntity);
            }
        }
        return detailParams;
    }

    private void initData() {
        // Loads every sale product from the local table into the search source list, then hands
        // that list to the adapter as its unfiltered items.
        StockProductEntity.Dao dao = new StockProductEntity.Dao(this);
        List<StockProductEntity> productEntityList = dao.getAllSaleProductList();
        for (StockProductEntity orderDetailProductEntity : productEntityList) {
            mSearchList.add(OrderProductEntity.newEntity(orderDetailProductEntity));
        }
        mSellSearchResultAdapter.setOriginalItems(mSearchList);
        mSellSearchResultAdapter.refresh();
    }

    /**
     * All clicks go through OnNoRepeatClickListener into onClick. layoutAction, which holds the
     * one-key button, is hidden first and shown again only when the tenant setting enables one-key
     * take stock.
     */
    public void initView() {
        rlSearchResult = findViewById(R.id.rlSearchResult);
        lvSearchResult = (ListViewEx) findViewById(R.id.lvSearchResult);
        llVehicleSearchEmpty = (LinearLayout) findViewById(R.id.ll_vehicle_search_empty);
        edSearch = (EditText) findViewById(R.id.edSearch);
        edSearch.setOnFocusChangeListener(this);
        edSearch.addTextChangedListener(mSearchTextWatcher);
        lvSearchResult.setEmptyView(findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(this);
        mSellSearchResultAdapter = new SearchResultAdapter(this, mSearchList);
        lvSearchResult.setAdapter(mSellSearchResultAdapter);

        txvTitle = (TextView) findViewById(R.id.txvTitle);
        btnLeft = (ImageButtonEx) findViewById(R.id.btnLeft);
        btnRight = (ButtonEx) findViewById(R.id.btnRight);
        txvTitle.setText(R.string.label_TakeGoodInventory);
        btnRight.setText(R.string.label_done);
        llPickWareHouse = (LinearLayout) findViewById(R.id.llPickWareHouse);
        txvWarehouseName = (TextViewEx) findViewById(R.id.txvWarehouseName);
        txvWarehouseName.setText(R.string.label_text_TakeStockWarahouse);

        edtPickWareHouse = (TextViewEx) findViewById(R.id.edtPickWareHouse);
        btnScanCode = (ImageView) findViewById(R.id.btnScanCode);

        btnAddProduct = (ButtonEx) findViewById(R.id.btnAddProduct);
        btnOneProduct = (ButtonEx) findViewById(R.id.btnOneKey);
        btnOneProduct.setText(R.string.label_OneKeyTakeStock);
        findViewById(R.id.layoutAction).setVisibility(View.GONE);

        lvUnloadList = (ListViewEx) findViewById(android.R.id.list);

        btnScanCode.setOnClickListener(new OnNoRepeatClickListener(this));
        btnAddProduct.setOnClickListener(new OnNoRepeatClickListener(this));
        btnOneProduct.setOnClickListener(new OnNoRepeatClickListener(this));
        btnLeft.setOnClickListener(new OnNoRepeatClickListener(this));
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        llPickWareHouse.setOnClickListener(new OnNoRepeatClickListener(this));

        //盘库启用一键盘库
        if (CM01_LesseeCM.isEnableOneKeyTakeStock()) {
            getView(R.id.layoutAction).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && null != data && requestCode == INTENT_ADDPRODUCT) {
            // The list and map are cleared before the returned products are added, so the
            // selection replaces the current rows instead of merging with them. Because of this,
            // counts entered earlier for those rows are rebuilt from scratch.
            ArrayList<OrderProductEntity> productDetails = data.getParcelableArrayListExtra("ProductData");
            if (productDetails != null) {
                allProductMap.clear();
                mCurrentUnloadList.clear();
                addUnloadDetailProductEntityList(productDetails);
                mUnloadBillListAdapter.refresh();
            }
        }
    }

    @Override
    public void onAsyncGetInterfaceCompleted(AsyncResponseChild result) throws Exception {
        if (result == null) {
            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
            return;
        }
        if (result.isResultHadError()) {
            MessageUtils.showOkMessageBox(this, getString(R.string.label_Erro_Msg), result.Message);
            return;
        }
        ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
        afterInterface();
    }

    @Override
    public void onBackPressed() {
        // Back works in two stages. While the search has text or its panel is showing, back clears
        // the text, hides the panel and drops focus. Otherwise it asks before closing, and No does
        // nothing because its listener is null.
        if (edSearch.getText().toString().equals("") && rlSearchResult.getVisibility() == View.GONE) {
            MessageUtils.showQuestionMessageBox(this,
                    R.string.info_IsSure2Cancel, R.string.answer_no,
                    null, R.string.answer_yes,
                    new OnNoRepeatDialogClickListener(){
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            TakeStockActivity.this.finish();
                        }
                    });

        } else {
            edSearch.setText("");
            rlSearchResult.setVisibility(View.GONE);
            edSearch.clearFocus();
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden first for every button. Scan and Add open the same selection
        // screen, passing the current rows as preselected products, but only when a return bill is
        // bound.
        hideSoftKeyboard();
        int id = v.getId();
        if (id == R.id.btnScanCode || id == R.id.btnAddProduct) {
            //添加pid 和库存状态
            if (mExtraBundleBill != null) {
                Intent intent = new Intent(this, VehicleReturnSelectProductActivity.class);
                intent.putExtra("ProductData", toSelectProduct(mCurrentUnloadList));
                startActivityForResult(intent, INTENT_ADDPRODUCT);
            } else {
                ToastEx.show(R.string.label_RequesetDataEmptyMsg);
            }
        } else if (id == R.id.btnOneKey) {
            // On Yes, each online SKU that already has a row gets both its stock and counted
            // quantity set to the online count, so the difference becomes zero; for example, an
            // online count of 5 with a counted 3 gives 5 and 5. The big-pack entity is set too
            // when both sides have one. SKUs without a row are converted and appended at the end.
            MessageUtils.showQuestionMessageBox(this,
                    R.string.info_OneKeyTakeStock,
                    R.string.answer_no, null,
                    R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            if (mSkuProductEntityListOnline != null && !mSkuProductEntityListOnline.isEmpty()) {
                                for (ProductEntity productEntity : mSkuProductEntityListOnline) {
                                    VehicleProductDetailEntity detailEntity = allProductMap.get(productEntity.getTID() + productEntity.getStockSatus());
                                    if (detailEntity != null) {
                                        detailEntity.setProductStockCount(productEntity.getCount());
                                        detailEntity.setFactLoadCount(productEntity.getCount());
                                        ProductEntity productEntity1 = productEntity.getBigPackProductEntity();
                                        VehicleProductDetailEntity detailEntity1 = detailEntity.getBigPackEntity();
                                        if (productEntity1 != null && detailEntity1 != null) {
                                            detailEntity1.setFactLoadCount(productEntity1.getCount());
                                            detailEntity1.setProductStockCount(productEntity1.getCount());
                                        }
                                    } else {
                                        VehicleProductDetailEntity detailEntity1 = LoadingUnloadingVehicleManager.convertToVehicleEntity2(productEntity);
                                        allProductMap.put(detailEntity1.getProductID() + detailEntity1.getStockSatus(), detailEntity1);
                                        mCurrentUnloadList.add(detailEntity1);
                                    }
                                }
                            }
                            mUnloadBillListAdapter.refresh();
                        }
                    });
        }else if (id == R.id.btnRight) {
            confimInfo();
        } else if (id == R.id.btnLeft)  {
            onBackPressed();
        } else if (id == R.id.llPickWareHouse) {
            // After a warning, opens the warehouse picker with this screen's extras plus this
            // class's name. Whatever result comes back, its code is passed on and this screen
            // closes.
            MessageUtils.showQuestionMessageBox(TakeStockActivity.this, R.string.info_warn_msg, R.string.answer_no, null,
                    R.string.answer_yes, new OnNoRepeatDialogClickListener(){
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            Intent intent = new Intent(mContext, SelectWareHouseActivity2.class);
                            intent.putExtras(TakeStockActivity.this.getIntent());
                            intent.putExtra("跳转到下一个类的key", TakeStockActivity.class.getName());
                            TakeStockActivity.this.startActivityForResult(
                                    intent,
                                    new AvoidOnActivityResultListener() {
                                        @Override
                                        public void onActivityResult(int resultCode, Intent data) {
                                            TakeStockActivity.this.setResult(resultCode);
                                            TakeStockActivity.this.finish();
                                        }
                                    }
                            );
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Refreshes the search results each time the search box gains focus.
        if (hasFocus && mSellSearchResultAdapter != null) {
            mSellSearchResultAdapter.refresh();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        // Collects the statuses this product already has in the list and passes them to the status
        // dialog; the dialog reports the choice back through onProductStatusSelected.
        OrderProductEntity data = mSellSearchResultAdapter.getItem(position);

        Map<String, Boolean> stockStatus = new HashMap<String, Boolean>();
        if (mCurrentUnloadList != null && !mCurrentUnloadList.isEmpty()) {
            for (VehicleProductDetailEntity item : mCurrentUnloadList) {
                if (data.getProductID().equals(item.getProductID())) {
                    stockStatus.put(item.getStockSatus(), true);
                }
            }
        }
        ReturnSalesStockSatusDialog salesStockSatusDialog = new ReturnSalesStockSatusDialog(TakeStockActivity.this, mSellSearchResultAdapter.getItem(position), stockStatus);
        salesStockSatusDialog.setUseTypeChangeListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When the activity is reused, only the return bill and its warehouse name are rebound;
        // the warehouse, rows and online stock stay as they were.
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        /** 还货数据绑定 **/
        String targetValue = intent.getStringExtra("目标仓库相关信息");
        if (!TextUtils.isEmpty(targetValue)) {
            mExtraBundleBill = JsonUtils.fromJson(targetValue, VehicleGiveBackEntity.class);
            edtPickWareHouse.setText(mExtraBundleBill.getWarehouseName());
        }
    }

    @Override
    public void onProductDelete(@NonNull VehicleProductDetailEntity detailEntity) {
        // Preloaded rows stay in the list, with their counted quantity, and the big pack's, reset
        // to "0". Other rows are removed from both the list and the map. For preloaded rows the
        // key must be present in allProductMap.
        if (detailEntity.isResource()) {
            allProductMap.get(detailEntity.getProductID() + detailEntity.getStockSatus()).setFactLoadCount("0");
            if (allProductMap.get(detailEntity.getProductID() + detailEntity.getStockSatus()).getBigPackEntity() != null) {
                allProductMap.get(detailEntity.getProductID() + detailEntity.getStockSatus()).getBigPackEntity().setFactLoadCount("0");
            }
        } else {
            mCurrentUnloadList.remove(detailEntity);
            allProductMap.remove(detailEntity.getProductID() + detailEntity.getStockSatus());
        }
        mUnloadBillListAdapter.refresh();
    }

    @Override
    public void onProductStatusSelected(OrderProductEntity data, ArrayList<OrderDetailProductEntity> productStatusList, ArrayList<OrderProductEntity> selectedData) {
        try {
            // Collects the current rows for this product, keyed by product ID plus status.
            // selectedEntity ends up as the last matching row.
            Map<String, VehicleProductDetailEntity> vehicleProductDetailEntityMap = new HashMap<String, VehicleProductDetailEntity>();
            VehicleProductDetailEntity selectedEntity = null;
            if (mCurrentUnloadList != null && !mCurrentUnloadList.isEmpty()) {
                for (VehicleProductDetailEntity item : mCurrentUnloadList) {
                    if (data.getProductID().equals(item.getProductID())) {
                        vehicleProductDetailEntityMap.put(data.getProductID() + item.getStockSatus(), item);
                        selectedEntity = item;
                    }
                }
            }
            // Clears the dialog-selection entries for this product under the four fixed status
            // suffixes before the new choice is recorded.
            mTempVehicleOrderEntityMap.remove(data.getProductID() + "01");
            mTempVehicleOrderEntityMap.remove(data.getProductID() + "02");
            mTempVehicleOrderEntityMap.remove(data.getProductID() + "03");
            mTempVehicleOrderEntityMap.remove(data.getProductID() + "04");
            // Every chosen status is removed from the row map, so the map ends up holding only
            // rows whose status the user has now deselected.
            for (OrderDetailProductEntity orderProductEntity : productStatusList) {
                mTempVehicleOrderEntityMap.put(orderProductEntity.getProductID() + orderProductEntity.getStockSatus(), orderProductEntity);
                vehicleProductDetailEntityMap.remove(orderProductEntity.getProductID() + orderProductEntity.getStockSatus());
            }
            mSearchResultMap.clear();

            for (String key : mTempVehicleOrderEntityMap.keySet()) {
                OrderDetailProductEntity detailEntity = mTempVehicleOrderEntityMap.get(key);
                if (mSearchResultMap.containsKey(detailEntity.getProductID())) {
                    mSearchResultMap.get(detailEntity.getProductID()).put(detailEntity.getStockSatus(), Boolean.TRUE);
                } else {
                    Map<String, Boolean> childMap = new HashMap<>();
                    childMap.put(detailEntity.getStockSatus(), Boolean.TRUE);
                    mSearchResultMap.put(detailEntity.getProductID(), childMap);
                }
            }
            //添加界面ui产品
            if (!productStatusList.isEmpty()) {
                addUnloadDetailProductEntityList(selectedData);
            } else if (selectedEntity != null) {
                onProductDelete(selectedEntity);
            }
            //移除对应的产品
            for(VehicleProductDetailEntity entity : vehicleProductDetailEntityMap.values()) {
                onProductDelete(entity);
            }

            //设置搜索关键字为空
            edSearch.setText("");
            rlSearchResult.setVisibility(View.GONE);
            edSearch.clearFocus();
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies each row into an OrderProductEntity marked as selected. An empty list gives an empty
     * ArrayList.
     */
    public ArrayList<OrderProductEntity> toSelectProduct(List<VehicleProductDetailEntity> unloadBillListAdapter) {
        ArrayList<OrderProductEntity> orderProductEntityArrayList = new ArrayList<>();
        if (!unloadBillListAdapter.isEmpty()) {
            for (VehicleProductDetailEntity vehicleProductDetailEntity : unloadBillListAdapter) {
                OrderProductEntity entity = OrderProductEntity.newEntity(vehicleProductDetailEntity);
                entity.setSelected(true);
                orderProductEntityArrayList.add(entity);
            }
        }
        return orderProductEntityArrayList;
    }

    /**
     * Has no fields of its own; callers read only the result code, message and error check
     * inherited from the base entity.
     */
    public static class ResponseVehicleStock {
    }
}
