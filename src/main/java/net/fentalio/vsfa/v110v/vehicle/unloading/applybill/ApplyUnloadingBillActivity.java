/*
 * Builds a request to unload goods from the vehicle and submits it. On create it clears the
 * loading/unloading manager's cache, reads the warehouse bill and any earlier detail rows from the
 * launching intent, and asks the server for the vehicle's current stock. The stock reply attaches
 * stock counts and big-pack rows to the listed details and fills the search list. Rows come from
 * the picker screens, from search-result taps, or from the clear-all button, and each add path
 * checks allProductMap first. Commit asks for confirmation and checks the network, then posts the
 * apply or the modify action depending on isEdit.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading.applybill;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.framework.widget.ImageButtonEx;
import net.fentalio.framework.widget.ListViewEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.RequestLoadBill;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillOfLoadRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.LoadingUnloadingVehicleManager;
import net.fentalio.vsfa.v110v.vehicle.adapter.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.loading.applybill.ApplyLoadingBillSearchProductActivity;
import net.fentalio.vsfa.v110v.vehicle.loading.applybill.ApplyLoadingBillSelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;
import net.fentalio.vsfa.v110v.vehicle.unloading.AbsUnLoadingActivity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as its own listener for button clicks, the submit reply, row deletion from the list
 * adapter, search-result taps and search-box focus, so all of the screen's events pass through the
 * methods below.
 */
public class ApplyUnloadingBillActivity extends AbsUnLoadingActivity implements View.OnClickListener, AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ApplyUnloadingBillActivity.AsyncResponseChild>, ApplyUnloadingBillActivityAdapter.DeleteListListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener {

    private static final String ReturnUrlAction = "VehicleCall.UnloadVehiclePlan.Apply";
    private static final String ReturnModifyAUrlAction="VehicleCall.UnloadVehiclePlan.Modify";//再次修改
    private ApplyUnloadingBillActivityAdapter mUnloadBillListAdapter;
    private AlertDialog netErrorDialog;
    private AsyncGetInterface<AsyncResponseChild> mAsync;
    /**
     * Request code for both product pickers; onActivityResult takes rows back only when the
     * picker's result code is 2.
     */
    public static final int INTENT_ADDPRODUCT = 10000;
    /**
     * Read from the intent in onCreate. When true, submit sends the existing plan ID with the
     * modify action, and the warehouse row gets no click listener.
     */
    protected boolean isEdit = false;
    // 已加入的产品，以产品ID+库存状态为key
    private Map<String, VehicleProductDetailEntity> allProductMap = new HashMap<>();
    /**
     * Starts empty and is handed to the search adapter in initView; after a stock reply it is
     * replaced by the manager's cached product list.
     */
    private List<OrderProductEntity> mSearchList = new ArrayList<>();
    /**
     * 重新编辑还货单标记的key
     */
    public static final String EXTRA_BUNDLE_IS_EDIT_DETAIL_BILL_KEY = "是否是编辑还货单key";


    /*将选择的产品加入还货明细，已存在的产品不重复加入*/
    private void addUnloadDetailProductEntityList(ArrayList<OrderProductEntity> addLoadDetailProductEntityList) {
        // The key is the product ID joined with the stock status, so the same product can appear
        // once per status; for example ID "P1" with status "1" is stored under "P11". New rows go
        // to index 0, so the latest picks show at the top.
        for (OrderProductEntity productEntity : addLoadDetailProductEntityList) {
            VehicleProductDetailEntity d=LoadingUnloadingVehicleManager.conventToVehicleEntity(productEntity);
            if (allProductMap.get(d.getProductID()+d.getStockSatus()) == null) {
                allProductMap.put(d.getProductID()+d.getStockSatus(), d);
                mCurrentUnloadList.add(0, d);
            }
        }
    }

    /*
     * 保存选项
     * */
    @Override
    public void confimInfo() {
        mUnloadBillListAdapter.refresh();
        // Without a network the submit stops here with a toast, before any confirmation is shown.
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }
        // "No" only closes the dialog; "Yes" builds and posts the request through
        // executeVehicleStock.
        MessageUtils.showQuestionMessageBox(ApplyUnloadingBillActivity.this, R.string.info_ensure_save, R.string.answer_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, R.string.answer_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                executeVehicleStock();
            }
        });
    }

    @Override
    public void deleteProduct(VehicleProductDetailEntity item) {
        // Removes the row from both the list and the key map, so the same product and status can
        // be added again later.
        mCurrentUnloadList.remove(item);
        allProductMap.remove(item.getProductID()+item.getStockSatus());
        mUnloadBillListAdapter.refresh();
    }

    /*执行 提交 需要加上大小包装*/
    @Override
    public void executeVehicleStock() {
        //获取还货单明细
        List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> loadBillList = getUnLoadBillArrays();
        // The list is empty when every row and big-pack row has a blank or zero actual count, so
        // nothing is sent to the server.
        if(loadBillList.isEmpty())
        {
            ToastEx.makeTextAndShowShort("没有实际申请产品无法提交!");
            return;
        }

        VehicleGiveBackRequestParams.LoadBillParams params = new VehicleGiveBackRequestParams.LoadBillParams();
        // Without a bill from the intent, the warehouse fields stay unset in the request.
        if(mExtraBundleBill!=null)
        {
            params.WarehouseID=mExtraBundleBill.getWarehouseID();
            params.WarehouseName=mExtraBundleBill.getWarehouseName();
            // The plan ID is sent only in edit mode, where it identifies the plan that the modify
            // action changes.
            if (isEdit == true)
            {
                params.UnloadVehiclePlanID=mExtraBundleBill.getUnloadVehiclePlanID();
            }

        }
        params.UnloadVehiclePlanDetail = loadBillList;

        VehicleGiveBackRequestParams request = new VehicleGiveBackRequestParams();
        request.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        request.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        request.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        request.Parameters = params;
        // Kept in a field so that onAsyncGetInterfaceCompleted can log this request's URL and body
        // when the server reports an error.
        mAsync = new AsyncGetInterface<>(this, isEdit ? ReturnModifyAUrlAction : ReturnUrlAction, request, this, AsyncResponseChild.class);
        mAsync.setDialogMessage(getString(R.string.label_IsSubmitingDataMsg));
        mAsync.execute();
    }

    @Override
    public void executeVehicleStockProduct() {
        RequestLoadBill loadBill = loadVehicleProductStockarameters();
        if (loadBill == null) {
            ToastEx.makeTextAndShowLong(R.string.label_LackRequestParametersMsg);
        }
        // Asks the server for the stock of the configured vehicle; the reply is handled in this
        // inline listener, not in the activity's own submit callback.
        new AsyncGetInterface<>(this, "VehicleCall.VSFAData.GetVehicleStock", loadBill, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVehicleStock>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseVehicleStock response) {
                // A null reply means the request got no answer; the dialog offers a retry of this
                // same request or closes the screen.
                if (response == null) {
                    showNetErrorDialog();
                    return;
                }
                // A ResultCode of 100 or more is treated as a server error; its message is shown
                // and no data is touched.
                if (response.ResultCode >= 100) {
                    ToastEx.makeTextAndShowLong(response.Message);
                    return;
                }
                try {
                    if (response.Data == null || TextUtils.isEmpty(response.Data.VehicleStocks)) {
                        ToastEx.makeTextAndShowLong(R.string.label_NotGetStockDataMsg);
                        return;
                    }
                    JSONArray stockArray = new JSONArray(response.Data.VehicleStocks);
                    // The old product list is cleared only when the new array has entries. With an
                    // empty array, the list keeps what it had, and the empty check below sees that
                    // content.
                    if (stockArray.length() > 0)
                        mProductEntityList.clear();
                    //解析成产品集合
                    parseStockJson(stockArray);
                    // With no stock there is nothing to unload, so the commit button is disabled.
                    if (mProductEntityList.isEmpty()) {
                        ToastEx.makeTextAndShowShort(R.string.label_StockCountEmpty);
                        btnRight.setEnabled(false);
                        return;
                    }
                    //检查和转换出仓产品包装和单位
                    conventProductUnit();
                    // Merges the rows already listed, such as those passed in for editing, with
                    // the fresh stock, matching each by the same product-plus-status key.
                    if (mCurrentUnloadList != null && !mCurrentUnloadList.isEmpty()) {
                        for (VehicleProductDetailEntity d : mCurrentUnloadList) {
                            ProductEntity p = mProductIdAndEntityMap.get(d.getProductID()+d.getStockSatus());
                            if (p == null) {
                                continue;
                            }
                            //重新分配该产品的大小包装
                            ProductEntity bigPackProductEntity = p.getBigPackProductEntity();
                            // A big-pack row is created only when the stock product has a big pack
                            // and the row has none yet; it starts with an actual count of 0.
                            if (bigPackProductEntity != null && d.getBigPackEntity() == null) {
                                VehicleProductDetailEntity bigPackDetail = new VehicleProductDetailEntity();
                                bigPackDetail.setProductID(bigPackProductEntity.getTID());
                                bigPackDetail.setProductName(bigPackProductEntity.getProductName());
                                bigPackDetail.setProductStockCount(bigPackProductEntity.getCount());
                                bigPackDetail.setProductUnit(bigPackProductEntity.getProductUnit());
                                bigPackDetail.setStockSatus(bigPackProductEntity.getStockSatus());
                                bigPackDetail.setSpec(bigPackProductEntity.getSpec());
                                bigPackDetail.setFactLoadCount("0");
                                d.setBigPackEntity(bigPackDetail);
                            }
                            // The stock count always comes from the latest server reply, replacing
                            // any count the row carried in.
                            d.setProductStockCount(p.getCount());
                            //赋值实出
                            d.setFactLoadCount(NumberUtils.getInt(d.getCount()));
                            VehicleProductDetailEntity bigPack = d.getBigPackEntity();
                            // When the stock has a big pack, the row's big pack was either present
                            // already or created above, so it gets its stock and actual counts
                            // refreshed the same way.
                            if (bigPackProductEntity != null) {
                                bigPack.setProductStockCount(p.getBigPackProductEntity().getCount());
                                bigPack.setFactLoadCount(NumberUtils.getInt(d.getBigPackEntity().getCount()));
                            }
                            // Re-registers each merged row, so later add paths find it and skip
                            // it.
                            allProductMap.put(d.getProductID()+d.getStockSatus(), d);
                        }
                    }
                    mUnloadBillListAdapter.refresh();
                    // The raw stock JSON is cached first and then read back as product entities,
                    // which become the search source.
                    mLoadingUnloadingVehicleManager.setCacheData(mContext, response.Data.VehicleStocks);
                    //取得缓存商品
                    mSearchList = mLoadingUnloadingVehicleManager.getCacheData(mContext);
                    mSellSearchResultAdapter.setOriginalItems(mSearchList);
                    mSellSearchResultAdapter.refresh();
                } catch (JSONException e) {
                    LogEx.e("获取提货单异常", e);
                    ToastEx.makeTextAndShowLong(ApplyUnloadingBillActivity.this.getString(R.string.inf_error_json));
                }
            }
        }, AsyncResponseVehicleStock.class).execute();
    }

    /*获取外界传入的还货单明细*/
    private List<VehicleProductDetailEntity> getCurrentObjectProductCount() {
        // Returns null both when the extra is absent and when it parses to null or to an empty
        // list, so the caller only needs a null check.
        String json = getIntent().getStringExtra("接受外界传递的还货单明细 列表的key");
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        ArrayList<VehicleProductDetailEntity> currentObjectProductCount = JsonUtils.fromJson(json, new TypeToken<ArrayList<VehicleProductDetailEntity>>() {
        }.getType());
        if (currentObjectProductCount == null || currentObjectProductCount.size() == 0) {
            return null;
        }
        return currentObjectProductCount;
    }

    /*获取明细*/
    private List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> getUnLoadBillArrays() {
        List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> billDetalParamses = new ArrayList<>();
        // Each row can yield up to two entries: first its big pack if that count is above 0, then
        // the row itself if its count is not zero. For example, big pack "2" with row "0" sends
        // only the big-pack entry.
        for (VehicleProductDetailEntity entity : mCurrentUnloadList) {
            VehicleProductDetailEntity bigPackEntity = entity.getBigPackEntity();
            // obj2int falls back to 0, so a blank or non-numeric big-pack count is left out.
            if (bigPackEntity != null && Utils.obj2int(bigPackEntity.getFactLoadCount(), 0) > 0)
                billDetalParamses.add(VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams.newInstance(bigPackEntity));
            if (!TextUtils.isEmpty(entity.getFactLoadCount()) && !"0".equals(NumberUtils.getInt(entity.getFactLoadCount())))
                billDetalParamses.add(VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams.newInstance(entity));
        }
        return billDetalParamses;
    }

    @Override
    public void initView() {
        // Starts the scanner service and routes each scanned code to this activity's
        // onBarCodeScanned.
        ScanHelper.startScanService(ApplyUnloadingBillActivity.this);
        ScanHelper.enableScan(ApplyUnloadingBillActivity.this, new ScanHelper.OnBarCodeScannedWeakListener<AbsUnLoadingActivity>(this) {
            @Override
            public void onBarCodeScanned(@NonNull AbsUnLoadingActivity activity, @NonNull String scanBarCode) {
                activity.onBarCodeScanned(scanBarCode);
            }
        });
        rlSearchResult = findViewById(R.id.rlSearchResult);
        lvSearchResult = (ListViewEx) findViewById(R.id.lvSearchResult);
        llVehicleSearchEmpty = (LinearLayout) findViewById(R.id.ll_vehicle_search_empty);
        edSearch = (EditText) findViewById(R.id.edSearch);
        edSearch.setOnFocusChangeListener(this);
        edSearch.addTextChangedListener(mSearchTextWatcher);
        lvSearchResult.setEmptyView(findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(this);
        // The adapter is bound to the initial empty list here; the stock reply later swaps its
        // items with setOriginalItems.
        mSellSearchResultAdapter = new SearchResultAdapter(this, mSearchList);
        lvSearchResult.setAdapter(mSellSearchResultAdapter);

        txvTitle = (TextViewEx) findViewById(R.id.txvTitle);
        btnLeft = (ImageButtonEx) findViewById(R.id.btnLeft);
        btnRight = (ButtonEx) findViewById(R.id.btnRight);
        txvTitle.setText(R.string.label_VehicleUninstall);
        btnRight.setText(R.string.label_commit);
        llPickWareHouse = (LinearLayout) findViewById(R.id.llPickWareHouse);
        txvWarehouseName = (TextViewEx) findViewById(R.id.txvWarehouseName);
        edtPickWareHouse = (TextViewEx) findViewById(R.id.edtPickWareHouse);
        txvUnit = (ImageButton) findViewById(R.id.txvUnit);
        btnScanCode = (ImageView) findViewById(R.id.btn_scan_code);
        btnAddProduct = (ButtonEx) findViewById(R.id.btn_add_product);
        btnOneProduct = (ButtonEx) findViewById(R.id.btn_one_product);
        btnOneProduct.setText(R.string.label_text_OneClearCar);
        lvUnloadList = (ListViewEx) findViewById(R.id.lv_unload_list);

        btnScanCode.setOnClickListener(this);
        btnAddProduct.setOnClickListener(this);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        btnOneProduct.setOnClickListener(this);

        initView_SortBar();
    }

    /**
     * Builds the stock request from the configured vehicle ID and the logged-in user's domain,
     * account and person IDs; it always returns a new object.
     */
    public RequestLoadBill loadVehicleProductStockarameters() {
        JsonObject parameter = new JsonObject();
        parameter.addProperty("VehicleID", TextUtils.valueOfNoNull(VSfaConfig.getVehicleID()));
        RequestLoadBill loadBill = new RequestLoadBill();
        loadBill.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        loadBill.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        loadBill.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        loadBill.Parameters = parameter;
        return loadBill;
    }




    /*添加返回值*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pickers closed without returning data are ignored here, after the base class has seen
        // the result.
        if (data == null) return;
        // Only result code 2 from a product picker carries chosen products; any other code leaves
        // the list unchanged.
        if (requestCode == INTENT_ADDPRODUCT
                && resultCode == 2) {
            //最终选择的产品
            ArrayList<OrderProductEntity> selectedList = data.getParcelableArrayListExtra("ProductData");
            if (selectedList != null) {
                addUnloadDetailProductEntityList(selectedList);
                mUnloadBillListAdapter.refresh();
            }
        }

    }

    @Override
    public void onAsyncGetInterfaceCompleted(AsyncResponseChild response) throws Exception {
        if (response == null) {
            ToastEx.makeTextAndShowLong(getString(R.string.label_NotResponseInfoMsg));
            return;
        }
        // On a server error the request URL, request body and reply message are logged, a message
        // box shows the reply, and the screen stays open for another try.
        if (response.ResultCode >= 100) {
            LogEx.i("请求地址:", mAsync.getRequestUrl());
            LogEx.i("请求内容:", mAsync.getRequestContext());
            LogEx.i("响应内容:", response.Message);
            MessageUtils.showOkMessageBox(ApplyUnloadingBillActivity.this, getString(R.string.label_Erro_Msg), response.Message);
            return;
        }
        ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
        // RESULT_OK tells the launching screen that the submit succeeded before this one closes.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 提交后的返回对象
     */
    public static class ResponseLoadBill {

    }

    public static class AsyncResponseChild extends AsyncBaseEntity<ResponseLoadBill> {
    }

    public static class ResponseVehicleStock {
        public String Stocks;
    }

    /**
     * Wraps the base class's stock payload, whose VehicleStocks string is parsed in
     * executeVehicleStockProduct.
     */
    public static class AsyncResponseVehicleStock extends AsyncBaseEntity<AbsUnLoadingActivity.ResponseVehicleStock> {
    }


    @Override
    public void onClick(View v) {
        // Hides the keyboard before any button action, so dialogs and picker screens are not
        // covered by it.
        hideSoftKeyboard();
        switch (v.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnRight:
                confimInfo();
                break;
            case R.id.btn_add_product:
                // Both pickers need the warehouse bill from the intent; without it a toast is
                // shown instead.
                if(mExtraBundleBill!=null)
                {
                    Intent intent= new Intent(ApplyUnloadingBillActivity.this, ApplyLoadingBillSelectProductActivity.class);
                    intent.putExtra("LOADINGORUNLOAD",false);
                    intent.putExtra("VehicleID",VSfaConfig.getVehicleID());
                    intent.putExtra("isScan",false);
                    // The current rows are passed in so the picker knows what is already chosen;
                    // its result comes back through onActivityResult with INTENT_ADDPRODUCT.
                    intent.putExtra("ProductData",mLoadingUnloadingVehicleManager.toSelectProduct(mCurrentUnloadList));
                    startActivityForResult(intent, INTENT_ADDPRODUCT);
                }
                else
                {
                    ToastEx.show(R.string.label_StockIDIsNull);
                }
                break;
            case R.id.btn_scan_code:
                if(mExtraBundleBill!=null)
                {
                    Intent intent= new Intent(ApplyUnloadingBillActivity.this, ApplyLoadingBillSearchProductActivity.class);
                    intent.putExtra("LOADINGORUNLOAD",false);
                    intent.putExtra("VehicleID",VSfaConfig.getVehicleID());
                    // Same as the add button, but it opens the search screen with isScan set to
                    // true.
                    intent.putExtra("isScan",true);
                    intent.putExtra("ProductData",mLoadingUnloadingVehicleManager.toSelectProduct(mCurrentUnloadList));
                    startActivityForResult(intent, INTENT_ADDPRODUCT);
                }
                else
                {
                    ToastEx.show(R.string.label_StockIDIsNull);
                }

                break;
            case R.id.btn_one_product:
                // After confirmation, each converted stock product sets its row's actual count to
                // the stock count, or "0" when the count is not positive. For example, stock "5"
                // gives 5, and "-1" or blank gives "0". Products not yet listed are added at the
                // end.
                MessageUtils.showQuestionMessageBox(this, R.string.info_clean_product_msg, R.string.answer_no, null, R.string.answer_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing happens when no converted stock products exist, for example
                        // before the stock reply has arrived.
                        if (mAllConventProduct == null || mAllConventProduct.isEmpty()) {
                            return;
                        }
                        for (ProductEntity productEntity : mAllConventProduct) {

                            VehicleProductDetailEntity d = allProductMap.get(productEntity.getTID()+productEntity.getStockSatus());
                            if (d != null) {
                                d.setFactLoadCount(Utils.obj2int(productEntity.getCount(), 0) > 0 ? productEntity.getCount() : "0");
                                ProductEntity bigPackProductEntity = productEntity.getBigPackProductEntity();
                                VehicleProductDetailEntity bigPack = d.getBigPackEntity();
                                if (bigPackProductEntity != null && bigPack != null) {
                                    bigPack.setFactLoadCount(Utils.obj2int(bigPackProductEntity.getCount(), 0) > 0 ? bigPackProductEntity.getCount() : "0");
                                }
                            } else {
                                d = LoadingUnloadingVehicleManager.conventToVehicleEntity2(productEntity);

                                allProductMap.put(d.getProductID()+d.getStockSatus(), d);
                                mCurrentUnloadList.add(d);
                            }
                        }
                        mUnloadBillListAdapter.refresh();
                    }
                });
                break;
            case R.id.llPickWareHouse:
                // Reached only when not editing, since onCreate sets this listener only then. The
                // picker gets this intent's extras plus this class name, and whatever result it
                // returns is passed on to the caller as this screen finishes.
                Intent intent = new Intent(mContext, SelectWareHouseActivity2.class);
                intent.putExtras(getIntent());
                intent.putExtra("跳转到下一个类的key", getClass().getName());//指定要跳转的下个类，
                intent.putExtra("是否申请还货操作key", true);
                startActivityForResult(intent, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        setResult(resultCode);
                        finish();
                    }
                });
                break;
        }
    }

    /**
     * 第一步 获取上个页面 传递的Json
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the manager's cached stock before the new stock request, so the search list
        // cannot show data from an earlier vehicle or session.
        mLoadingUnloadingVehicleManager.clear(this);
        setContentView(R.layout.unloading_apply_bill_activity);
        initView();

        // The warehouse bill arrives as JSON; when it is absent, mExtraBundleBill stays null and
        // the picker buttons only show a toast.
        String json = getIntent().getStringExtra("接受外界传入的需要参数key");
        if (!TextUtils.isEmpty(json)) {
            mExtraBundleBill = JsonUtils.fromJson(json, VehicleGiveBackEntity.class);
        }
        isEdit = getIntent().getBooleanExtra(EXTRA_BUNDLE_IS_EDIT_DETAIL_BILL_KEY, false);
        if (isEdit) {
               // In edit mode the warehouse name is only a hint and txvUnit is hidden; the
               // warehouse row gets no click listener, so it cannot be changed.
               edtPickWareHouse.setHint(mExtraBundleBill != null ? mExtraBundleBill.getWarehouseName() : null);
               txvUnit.setVisibility(View.INVISIBLE);
                txvTitle.setText(R.string.label_apply_for_of_update_loading);
        } else {
            edtPickWareHouse.setText(mExtraBundleBill != null ? mExtraBundleBill.getWarehouseName() : null);
            llPickWareHouse.setOnClickListener(this);
            txvTitle.setText(R.string.label_uninstall_of_loading);
        }
        // The reply's merge step works on whatever rows mCurrentUnloadList holds when the reply
        // arrives, including the rows passed in below.
        executeVehicleStockProduct();
        //增加修改判断
        List<VehicleProductDetailEntity> currentObjectProductCount = getCurrentObjectProductCount();
        if (currentObjectProductCount != null && !currentObjectProductCount.isEmpty()) {
            // Rows passed in are added as they are; unlike the other add paths, nothing here
            // checks allProductMap first.
            mCurrentUnloadList.addAll(currentObjectProductCount);
            for (VehicleProductDetailEntity d : currentObjectProductCount) {
                d.setResource(false);
                allProductMap.put(d.getProductID()+d.getStockSatus(), d);
            }
        }
        // The adapter shares the same list and key map, so changes made by this activity show
        // after refresh().
        mUnloadBillListAdapter = new ApplyUnloadingBillActivityAdapter(this, mCurrentUnloadList, allProductMap);
        mUnloadBillListAdapter.setOnDeleteProductListener(this);
        lvUnloadList.setAdapter(mUnloadBillListAdapter);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On gaining focus the search results are redrawn from the adapter's current items.
        if (hasFocus) {
            if (mSellSearchResultAdapter != null) {
                mSellSearchResultAdapter.refresh();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        OrderProductEntity item = mSellSearchResultAdapter.getItem(position);
        // Only a non-null item is added, and it goes through the same duplicate check as picker
        // results.
        if (item != null) {
            ArrayList<OrderProductEntity> list = new ArrayList<>();
            list.add(mSellSearchResultAdapter.getItem(position));
            addUnloadDetailProductEntityList(list);
            mUnloadBillListAdapter.refresh();
        }
        // Clearing the text, hiding the results and dropping focus return the screen to the detail
        // list after each pick.
        edSearch.setText("");
        rlSearchResult.setVisibility(View.GONE);
        edSearch.clearFocus();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A later launch can deliver a new warehouse bill; without the bill extra the current bill
        // and warehouse name are kept.
        if (intent == null) return;
        String json = intent.getStringExtra("接受外界传入的需要参数key");
        if (!TextUtils.isEmpty(json)) {
            mExtraBundleBill = JsonUtils.fromJson(json, VehicleGiveBackEntity.class);
            edtPickWareHouse.setText(mExtraBundleBill.getWarehouseName());
        }
    }

    private void showNetErrorDialog() {
        // The dialog is built once and reused on later failures. It cannot be cancelled, so the
        // user must either retry the stock request or leave the screen.
        if (netErrorDialog == null) {
            netErrorDialog = new AlertDialog.Builder(mContext).setCancelable(false).setMessage(R.string.label_Net_error_info_message).setPositiveButton(R.string.label_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    executeVehicleStockProduct();
                }
            }).setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).create();
        }
        netErrorDialog.show();
    }

    @Override
    protected void sortByName() {
        // Sorting is done by the list adapter on the shared row list.
        mUnloadBillListAdapter.sortByName();
    }

    @Override
    protected void sortByTimestamp() {
        mUnloadBillListAdapter.sortByTimestamp();
    }
}
