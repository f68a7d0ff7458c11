/*
 * Builds and submits a vehicle unloading bill. On creation it reads a plan from an intent extra,
 * asks the server for the vehicle's current stock, and seeds the unload list with any detail rows
 * passed in. Rows are then added through the select or scan screens, the search list, or the
 * unload-everything action. allProductMap and mCurrentUnloadList are kept in step under a key of
 * product ID plus stock status, and the list adapter reads both. Confirming sends every row with a
 * nonzero count to the confirm action and finishes with RESULT_OK on success.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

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

import java.lang.reflect.Type;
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
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.RequestLoadBill;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v002v.entity.VehicleUninstallRequestParams;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.LoadingUnloadingVehicleManager;
import net.fentalio.vsfa.v110v.vehicle.adapter.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.loading.applybill.ApplyLoadingBillSearchProductActivity;
import net.fentalio.vsfa.v110v.vehicle.loading.applybill.ApplyLoadingBillSelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;

import org.json.JSONArray;
import org.json.JSONException;

public class UnloadingActivity
        extends AbsUnLoadingActivity
        implements View.OnClickListener, UnloadingActivityAdapter.DeleteListListener, AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<UnloadingActivity.AsyncResponseChild>, AdapterView.OnItemClickListener, View.OnFocusChangeListener {

    /**
     * Action name of the confirm request, handed to AsyncGetInterface in executeVehicleStock.
     */
    private static final String UninstallVehicleUrlAction = "VehicleCall.UnloadVehicle.Confirm";
    /**
     * Request code shared by the select-product and scan screens; onActivityResult only accepts
     * results that carry this code together with result code 2.
     */
    public static final int INTENT_ADDPRODUCT=10000;

    /**
     * Built lazily on first use by showNetErrorDialog and reused for every later failure.
     */
    private AlertDialog netErrorDialog;

    private UnloadingActivityAdapter mUnloadBillListAdapter;

    /**
     * Rows shown in lvSearchResult. The search adapter is built on this initially empty list, and
     * after stock loads it is given the cached list through setOriginalItems.
     */
    private List<OrderProductEntity> mSearchList = new ArrayList<>();

    private AsyncGetInterface<AsyncResponseChild> mAsync;

    /**
     * Index from product ID concatenated with stock status to the row object held in
     * mCurrentUnloadList, so product "P1" with status "1" has key "P11". The map and the list
     * share the same objects, so counts set through the map change the row that is displayed.
     */
    private Map<String, VehicleProductDetailEntity> allProductMap = new HashMap<>();

    /**
     * Converts each chosen product and adds only keys not yet in the map. Each new row is inserted
     * at index 0, so picking A and then B gives [B, A, ...]. A product already present is skipped,
     * and its existing row and counts are kept.
     */
    private void addUnloadDetailProductEntityList(ArrayList<OrderProductEntity> productEntityList){
        for (OrderProductEntity entity:productEntityList) {
            VehicleProductDetailEntity vehicleEntity = LoadingUnloadingVehicleManager.conventToVehicleEntity(entity);
            if (allProductMap.get(vehicleEntity.getProductID()+vehicleEntity.getStockSatus()) == null) {
                allProductMap.put(vehicleEntity.getProductID()+vehicleEntity.getStockSatus(), vehicleEntity);
                mCurrentUnloadList.add(0,vehicleEntity);
            }
        }
    }
    /**
     * Response type for the confirm request; only the inherited ResultCode and Message are read in
     * onAsyncGetInterfaceCompleted.
     */
    public static class AsyncResponseChild extends AsyncBaseEntity<ResponseLoadBill> {

    }

    public static class ResponseLoadBill {

    }

    /**
     * Checks the network before asking anything; without a network only a toast is shown and
     * nothing is sent. With a network, "no" just dismisses the dialog and "yes" runs
     * executeVehicleStock.
     */
    @Override
    public void confimInfo() {
        if (NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
            MessageUtils.showQuestionMessageBox(UnloadingActivity.this,
                    R.string.info_ensure_save,
                    R.string.answer_no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    },
                    R.string.answer_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            executeVehicleStock();
                        }
                    });
        } else {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
        }
    }

    /**
     * The adapter is refreshed in both branches so the list reflects the change at once.
     */
    @Override
    public void deleteProduct(VehicleProductDetailEntity entity) {
        // Entries passed in from outside stay in the list; only their counts are reset
        if (entity.isResource()) {
            // A row reset to "0" stays visible but is skipped by getUnLoadBillArrays, so it is not
            // submitted.
            allProductMap.get(entity.getProductID()+entity.getStockSatus()).setFactLoadCount("0");
            if (allProductMap.get(entity.getProductID()+entity.getStockSatus()).getBigPackEntity() != null) {
                allProductMap.get(entity.getProductID()+entity.getStockSatus()).getBigPackEntity().setFactLoadCount("0");
            }
        } else {
            // Removing the key as well lets the same product be added again later through
            // addUnloadDetailProductEntityList.
            mCurrentUnloadList.remove(entity);
            allProductMap.remove(entity.getProductID()+entity.getStockSatus());
        }
        mUnloadBillListAdapter.refresh();
    }

    /**
     * Builds the confirm request from the plan, the logged-in person and the current rows. It
     * returns with a toast before any request when no row has a count. The detail is wrapped in an
     * envelope carrying the login IDs. The result arrives in this activity's
     * onAsyncGetInterfaceCompleted, because the activity is passed as the listener.
     */
    @Override
    public void executeVehicleStock() {
        VehicleUninstallRequestParams.UninstallParams params = new VehicleUninstallRequestParams.UninstallParams();
        if (mExtraBundleBill != null) {
            params.UnloadVehiclePlanID = mExtraBundleBill.getUnloadVehiclePlanID();
        }
        params.BelongPersonName = VSfaApplication.getInstance().getLoginEntity().getPersonName();
        params.VehicleID = mExtraBundleBill.getVehicleID();
        params.VehicleNumber = mExtraBundleBill.getVehicleNumber();
        params.TargetWarehouseID = mExtraBundleBill.getWarehouseID();
        params.UnloadVehicleDetail = getUnLoadBillArrays();
        if (params.UnloadVehicleDetail.isEmpty()) {
            ToastEx.makeTextAndShowShort(getString(R.string.label_NoUnloadDataMsg));
            return;
        }
        VehicleUninstallRequestParams params1 = new VehicleUninstallRequestParams();
        params1.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        params1.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        params1.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        params1.Parameters = params;

        // The task is kept in mAsync, and the activity itself is the completion listener.
        mAsync = new AsyncGetInterface<>(this, UninstallVehicleUrlAction, params1, this, AsyncResponseChild.class);
        mAsync.setDialogMessage(getString(R.string.label_IsSubmitingDataMsg));
        mAsync.execute();
    }

    /**
     * Requests the vehicle's stock. A null result offers a retry dialog, and a ResultCode of 100
     * or more shows the server message. Otherwise the VehicleStocks string is parsed as a JSON
     * array. The rows already on screen are then filled with stock figures, and the search list is
     * rebuilt from the same data.
     */
    @Override
    public void executeVehicleStockProduct() {

        RequestLoadBill params = loadVehicleProductStockarameters();
        if (params == null) {
            ToastEx.makeTextAndShowLong(R.string.label_LackRequestParametersMsg);
            return;
        }

        Class<AbsUnLoadingActivity.AsyncResponseVehicleStock> responces = AbsUnLoadingActivity.AsyncResponseVehicleStock.class;
        new AsyncGetInterface<AbsUnLoadingActivity.AsyncResponseVehicleStock>(this, "VehicleCall.VSFAData.GetVehicleStock", params,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AbsUnLoadingActivity.AsyncResponseVehicleStock>() {

                    @Override
                    public void onAsyncGetInterfaceCompleted(AbsUnLoadingActivity.AsyncResponseVehicleStock result) {

                        // A null result is handled as a network failure; retrying from the dialog
                        // calls this method again.
                        if (result == null) {
                            showNetErrorDialog();
                            return;
                        }
                        if (result.ResultCode >= 100) {
                            ToastEx.makeTextAndShowLong(result.Message);
                            return;
                        } else {
                            try {
                                // A missing Data object or an empty stock string stops here,
                                // before any list is changed.
                                if (result.Data == null || TextUtils.isEmpty(result.Data.VehicleStocks)) {
                                    ToastEx.makeTextAndShowLong(R.string.label_NotGetStockDataMsg);
                                    return;
                                } else {
                                    JSONArray jsonArray = new JSONArray(result.Data.VehicleStocks);
                                    // The old product list is cleared only when the new array has
                                    // entries; with an empty array its earlier contents are not
                                    // cleared here.
                                    if (jsonArray.length() > 0) {
                                        mProductEntityList.clear();
                                    }
                                    parseStockJson(jsonArray);
                                    if (mProductEntityList.isEmpty()) {
                                        ToastEx.makeTextAndShowShort(R.string.label_StockCountEmpty);
                                        return;
                                    }
                                    conventProductUnit();

                                    // Each existing row is matched to a stock product by the same
                                    // ID-plus-status key, so rows passed in through the intent
                                    // receive stock figures once this response arrives.
                                    if (mCurrentUnloadList!=null&&!mCurrentUnloadList.isEmpty()){
                                        for(VehicleProductDetailEntity entity : mCurrentUnloadList) {
                                            ProductEntity productEntity =mProductIdAndEntityMap.get(entity.getProductID()+entity.getStockSatus());
                                            // Rows with no matching stock product are left exactly
                                            // as they were.
                                            if (productEntity == null) {
                                                continue;
                                            }
                                            ProductEntity bigPackProductEntity = productEntity.getBigPackProductEntity();
                                            // A big-pack child row is created only when the stock
                                            // product has one and the row does not, starting at
                                            // count "0", so an existing child and its count are
                                            // not replaced.
                                            if (bigPackProductEntity != null) {
                                                if (entity.getBigPackEntity() == null ) {
                                                    VehicleProductDetailEntity bigPackEntity = new VehicleProductDetailEntity();
                                                    bigPackEntity.setProductID(bigPackProductEntity.getTID());
                                                    bigPackEntity.setProductName(bigPackProductEntity.getProductName());
                                                    bigPackEntity.setProductStockCount(bigPackProductEntity.getCount());
                                                    bigPackEntity.setProductUnit(bigPackProductEntity.getProductUnit());
                                                    bigPackEntity.setStockSatus(bigPackProductEntity.getStockSatus());
                                                    bigPackEntity.setSpec(bigPackProductEntity.getSpec());
                                                    bigPackEntity.setFactLoadCount("0");
                                                    entity.setBigPackEntity(bigPackEntity);
                                                }
                                            }
                                            // The fact count is reset from the row's own count
                                            // value; a passed-in row whose count is "5" starts at
                                            // 5.
                                            entity.setProductStockCount(productEntity.getCount());
                                            entity.setFactLoadCount(NumberUtils.getInt(entity.getCount()));
                                            if (bigPackProductEntity != null) {
                                                if (entity.getBigPackEntity() != null) {
                                                    entity.getBigPackEntity().setProductStockCount(bigPackProductEntity.getCount());
                                                    entity.getBigPackEntity().setFactLoadCount(NumberUtils.getInt(entity.getBigPackEntity().getCount()));
                                                }
                                            }
                                            // Re-registers the row under its key, so the map
                                            // points at the same object the list holds.
                                            allProductMap.put(entity.getProductID()+entity.getStockSatus(),entity);
                                        }
                                    }
                                    mUnloadBillListAdapter.refresh();

                                    // Stores the raw stock string in the manager's cache and reads
                                    // it back as product rows for the search adapter.
                                    mLoadingUnloadingVehicleManager.setCacheData(mContext, result.Data.VehicleStocks);
                                    mSearchList = mLoadingUnloadingVehicleManager.getCacheData(mContext);
                                    mSellSearchResultAdapter.setOriginalItems(mSearchList);
                                    mSellSearchResultAdapter.refresh();
                                }
                            } catch (JSONException ex) {
                                LogEx.e("获取提货单异常", ex);
                                ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                            }
                        }
                    }
                }, responces).execute();
    }

    /**
     * Reads a JSON array of detail rows from an intent extra. It returns null when the extra is
     * empty, when parsing yields null, or when the list is empty, so callers need only a
     * null-or-empty check.
     */
    private List<VehicleProductDetailEntity> getCurrentObjectProductCount() {
        String key = getIntent().getStringExtra("\u63a5\u53d7\u5916\u754c\u4f20\u9012\u7684\u8fd8\u8d27\u5355\u660e\u7ec6 \u5217\u8868\u7684key");
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        Type type = new TypeToken<ArrayList<VehicleProductDetailEntity>>() {
        }.getType();
        List<VehicleProductDetailEntity> vArrayEntity = JsonUtils.fromJson(key, type);

        if (vArrayEntity == null || vArrayEntity.size() == 0) {
            return null;
        }
        return vArrayEntity;
    }

    /**
     * For each row, a big-pack line is added first when its count parses above zero; Utils.obj2int
     * with default 0 treats an unparsable count as zero. The main line is added next when its
     * count is non-empty and not the string "0". For example, a row with count "3" and big pack
     * "1" gives two lines, big pack first.
     */
    private List<VehicleUninstallRequestParams.UninstallDetailParams> getUnLoadBillArrays() {
        List<VehicleUninstallRequestParams.UninstallDetailParams> productDetails = new ArrayList<>();

        for (VehicleProductDetailEntity entity : mCurrentUnloadList) {

            VehicleProductDetailEntity bigPackEntity = entity.getBigPackEntity();
            if (bigPackEntity != null&&Utils.obj2int(bigPackEntity.getFactLoadCount(),0) > 0) {
                VehicleUninstallRequestParams.UninstallDetailParams params = getUnloadProductDetailBill(bigPackEntity);
                productDetails.add(params);
            }
            if (!TextUtils.isEmpty(entity.getFactLoadCount()) && !"0".equals(entity.getFactLoadCount())) {
                VehicleUninstallRequestParams.UninstallDetailParams params = getUnloadProductDetailBill(entity);
                productDetails.add(params);
            }

        }
        return productDetails;
    }


    /**
     * Name and ID are copied only when non-empty. Batch is always sent as an empty string, and
     * Count is the fact count string passed on unchanged.
     */
    public VehicleUninstallRequestParams.UninstallDetailParams getUnloadProductDetailBill(VehicleProductDetailEntity item) {
        VehicleUninstallRequestParams.UninstallDetailParams params = new VehicleUninstallRequestParams.UninstallDetailParams();
        if (!TextUtils.isEmpty(item.getProductName())) {
            params.ProductName = item.getProductName();
        }
        if (!TextUtils.isEmpty(item.getProductID())) {
            params.ProductID = item.getProductID();
        }
        params.Batch = "";
        params.Count = item.getFactLoadCount();
        params.StockSatus = item.getStockSatus();
        return params;
    }

    /**
     * Starts the scan service and forwards scanned text to targetObj.onBarCodeScanned; the
     * activity is handed to the listener's constructor and given back as targetObj. It then binds
     * the search, title, warehouse and list views, wires their click and focus handlers to this
     * activity, and sets up the sort bar.
     */
    @Override
    public void initView() {
        ScanHelper.startScanService(this);
        ScanHelper.enableScan(this, new ScanHelper.OnBarCodeScannedWeakListener<AbsUnLoadingActivity>(this) {
            @Override
            public void onBarCodeScanned(@NonNull AbsUnLoadingActivity targetObj, @NonNull String text) {
                targetObj.onBarCodeScanned(text);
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
        // The adapter starts on the empty mSearchList; it is filled once the stock response has
        // been cached.
        mSellSearchResultAdapter = new SearchResultAdapter(this, mSearchList);
        lvSearchResult.setAdapter(mSellSearchResultAdapter);


        txvTitle = (TextViewEx) findViewById(R.id.txvTitle);
        btnLeft = (ImageButtonEx) findViewById(R.id.btnLeft);
        btnRight = (ButtonEx) findViewById(R.id.btnRight);
        txvTitle.setText(R.string.label_UnloadVehicle);
        btnRight.setText(R.string.label_UnloadVehicle);

        llPickWareHouse = (LinearLayout) findViewById(R.id.llPickWareHouse);
        txvWarehouseName = (TextViewEx) findViewById(R.id.txvWarehouseName);
        edtPickWareHouse = (TextViewEx) findViewById(R.id.edtPickWareHouse);

        txvUnit = (ImageButton) findViewById(R.id.txvUnit);
        btnScanCode = (ImageView) findViewById(R.id.btn_scan_code);
        btnAddProduct = (ButtonEx) findViewById(R.id.btn_add_product);
        btnOneProduct = (ButtonEx) findViewById(R.id.btn_one_product);
        lvUnloadList = (ListViewEx) findViewById(R.id.lv_unload_list);

        btnScanCode.setOnClickListener(this);
        btnAddProduct.setOnClickListener(this);
        btnOneProduct.setOnClickListener(this);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        llPickWareHouse.setOnClickListener(this);
        initView_SortBar();
    }

    /**
     * Returns null when no plan has been read, which executeVehicleStockProduct turns into a
     * toast. Otherwise the only parameter is the plan's VehicleID, wrapped with the login's
     * domain, account and person IDs.
     */
    public RequestLoadBill loadVehicleProductStockarameters() {
        if (mExtraBundleBill == null) {
            return null;
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("VehicleID", TextUtils.valueOfNoNull(mExtraBundleBill.getVehicleID()));
        RequestLoadBill loadBill = new RequestLoadBill();
        loadBill.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        loadBill.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        loadBill.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        loadBill.Parameters = jsonObject;

        return loadBill;
    }

    /**
     * Results count only when data is present, the request code is INTENT_ADDPRODUCT and the
     * result code is 2. The returned products go through the same de-duplicating add as search
     * picks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data!=null&&requestCode==INTENT_ADDPRODUCT&&resultCode==2) {
            ArrayList<OrderProductEntity> productEntityList = data.getParcelableArrayListExtra("ProductData");
            if (productEntityList != null) {
                addUnloadDetailProductEntityList(productEntityList);
                mUnloadBillListAdapter.refresh();
            }
        }
    }

    /**
     * A null response shows a toast and leaves the activity open. A ResultCode of 100 or more
     * shows the server message in a dialog. Any lower code reports success, sets RESULT_OK and
     * closes the activity.
     */
    @Override
    public void onAsyncGetInterfaceCompleted(AsyncResponseChild response) throws Exception {
        if (response == null) {
            ToastEx.makeTextAndShowLong(getString(R.string.label_NotResponseInfoMsg));
            return;
        }
        if (response.ResultCode >= 100) {
            MessageUtils.showOkMessageBox(this, getString(R.string.label_Erro_Msg), response.Message);
        } else {
            ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The soft keyboard is hidden before any click is handled.
     */
    @Override
    public void onClick(View v) {
        hideSoftKeyboard();
        switch (v.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnRight:
                confimInfo();
                break;
            // The picker gets the current rows, converted by the manager, under "ProductData",
            // together with the vehicle ID and an unloading flag; a missing plan only shows a
            // toast.
            case R.id.btn_add_product:
                if (mExtraBundleBill!=null) {
                    Intent intent = new Intent(this, ApplyLoadingBillSelectProductActivity.class);
                    intent.putExtra("LOADINGORUNLOAD", false);
                    intent.putExtra("VehicleID", mExtraBundleBill.getVehicleID());
                    intent.putExtra("isScan",false);
                    intent.putExtra("ProductData", mLoadingUnloadingVehicleManager.toSelectProduct(mCurrentUnloadList));
                    startActivityForResult(intent,INTENT_ADDPRODUCT);
                }else{
                    ToastEx.show(R.string.label_RequesetDataEmptyMsg);
                }
                break;
            // The "no" button has no listener. "Yes" sets every converted stock product to its
            // full stock count.
            case R.id.btn_one_product:
                MessageUtils.showQuestionMessageBox(this, R.string.all_product_msg,
                        R.string.answer_no, null, R.string.answer_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (mAllConventProduct!=null&&!mAllConventProduct.isEmpty()) {
                                    for(ProductEntity productEntity : mAllConventProduct) {
                                        // An existing row, and its big pack when both sides have
                                        // one, gets its fact count set to the stock count, so a
                                        // stock of 12 becomes "12".
                                        VehicleProductDetailEntity vehicleProductDetailEntity = allProductMap.get(productEntity.getTID()+productEntity.getStockSatus());
                                        if (vehicleProductDetailEntity != null) {
                                            vehicleProductDetailEntity.setFactLoadCount(productEntity.getCount());
                                            ProductEntity bigProduct = productEntity.getBigPackProductEntity();
                                            VehicleProductDetailEntity bigVehicleProduct = vehicleProductDetailEntity.getBigPackEntity();
                                            if (bigProduct!=null&&bigVehicleProduct!=null){
                                                bigVehicleProduct.setFactLoadCount(bigProduct.getCount());
                                            }
                                        } else {
                                            // A product with no row gets a new one appended at the
                                            // end of the list, unlike the insert at the front used
                                            // for picked products.
                                            VehicleProductDetailEntity entity = LoadingUnloadingVehicleManager.conventToVehicleEntity2(productEntity);
                                            allProductMap.put(entity.getProductID()+entity.getStockSatus(), entity);
                                            mCurrentUnloadList.add(entity);
                                        }
                                    }
                                }
                                mUnloadBillListAdapter.refresh();
                            }
                        });
                break;
            case R.id.btn_scan_code:
                if (mExtraBundleBill!=null) {
                    // Same as adding a product, except the search screen opens in scan mode.
                    Intent intent = new Intent(this, ApplyLoadingBillSearchProductActivity.class);
                    intent.putExtra("LOADINGORUNLOAD", false);
                    intent.putExtra("VehicleID", mExtraBundleBill.getVehicleID());
                    intent.putExtra("isScan",true);
                    intent.putExtra("ProductData", mLoadingUnloadingVehicleManager.toSelectProduct(mCurrentUnloadList));
                    startActivityForResult(intent,INTENT_ADDPRODUCT);
                }else{
                    ToastEx.show(R.string.label_RequesetDataEmptyMsg);
                }
                break;
            case R.id.llPickWareHouse:
                // Opens warehouse selection with all current extras plus this class name. Whatever
                // result comes back is set on this activity, which then finishes.
                Intent intent = new Intent(mContext, SelectWareHouseActivity2.class);
                intent.putExtras(getIntent());
                intent.putExtra("\u8df3\u8f6c\u5230\u4e0b\u4e00\u4e2a\u7c7b\u7684key",UnloadingActivity.class.getName());
                startActivityForResult(intent, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        UnloadingActivity.this.setResult(resultCode);
                        UnloadingActivity.this.finish();
                    }
                });
                break;
        }
    }

    /**
     * The order matters. The plan must be parsed before executeVehicleStockProduct, whose
     * parameter builder returns null without it. Intent rows are added and flagged as resources,
     * which deleteProduct uses to choose between resetting and removing. The adapter is built last
     * over the shared list and map.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the manager's cached stock before anything else, so the search list does not show
        // data from an earlier session.
        mLoadingUnloadingVehicleManager.clear(this);

        setContentView(R.layout.unloading_apply_bill_activity);


        initView();

        String extraVehiclePlan = getIntent().getStringExtra("\u63a5\u53d7\u5916\u754c\u4f20\u5165\u7684\u9700\u8981\u53c2\u6570key");
        if (!TextUtils.isEmpty(extraVehiclePlan)) {
            mExtraBundleBill = JsonUtils.fromJson(extraVehiclePlan, VehicleGiveBackEntity.class);
            // Shows the plan's warehouse name in the pick-warehouse field.
            edtPickWareHouse.setText(mExtraBundleBill.getWarehouseName());
        }

        executeVehicleStockProduct();


        List<VehicleProductDetailEntity>  mVehicleProductCount = getCurrentObjectProductCount();
        if (mVehicleProductCount!=null&&!mVehicleProductCount.isEmpty()) {
            mCurrentUnloadList.addAll(mVehicleProductCount);
            for (VehicleProductDetailEntity entity : mVehicleProductCount) {
                entity.setResource(true);
                allProductMap.put(entity.getProductID()+entity.getStockSatus(), entity);
            }
        }
        mUnloadBillListAdapter = new UnloadingActivityAdapter(this, mCurrentUnloadList,allProductMap);
        mUnloadBillListAdapter.setOnDeleteProductListener(this);
        lvUnloadList.setAdapter(mUnloadBillListAdapter);

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (this.mSellSearchResultAdapter != null) {
                this.mSellSearchResultAdapter.refresh();
            }
        }
    }

    /**
     * Adds the tapped search item through the same de-duplicating path. It then clears the search
     * text, hides the result panel and drops focus from the field.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        if (mSellSearchResultAdapter.getItem(position) != null) {
            ArrayList<OrderProductEntity> productEntityList = new ArrayList<>();
            productEntityList.add(mSellSearchResultAdapter.getItem(position));
            addUnloadDetailProductEntityList(productEntityList);
            mUnloadBillListAdapter.refresh();
        }
        edSearch.setText("");
        rlSearchResult.setVisibility(View.GONE);
        edSearch.clearFocus();
    }

    /**
     * Replaces the plan and the displayed warehouse name only; stock is not requested again and
     * the rows are not changed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent == null) return;
        String extraVehiclePlan = intent.getStringExtra("\u63a5\u53d7\u5916\u754c\u4f20\u5165\u7684\u9700\u8981\u53c2\u6570key");
        if (!TextUtils.isEmpty(extraVehiclePlan)) {
            mExtraBundleBill = JsonUtils.fromJson(extraVehiclePlan, VehicleGiveBackEntity.class);
            edtPickWareHouse.setText(mExtraBundleBill.getWarehouseName());
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside it. "Again" re-runs the stock request, and
     * "cancel" closes the activity.
     */
    private void showNetErrorDialog() {
        if (netErrorDialog == null) {
            netErrorDialog = new AlertDialog.Builder(mContext)
                    .setCancelable(false)
                    .setMessage(R.string.label_Net_error_info_message)
                    .setPositiveButton(R.string.label_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            executeVehicleStockProduct();
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create();
        }
        netErrorDialog.show();
    }

    /**
     * Sorting is done by the list adapter on the rows it holds.
     */
    @Override
    protected void sortByName() {
        mUnloadBillListAdapter.sortByName();
    }

    @Override
    protected void sortByTimestamp() {
        mUnloadBillListAdapter.sortByTimestamp();
    }

}
