/*
 * Lets a driver build or edit a request to unload products from their vehicle into a warehouse,
 * then submit it to the server. On create, the screen asks the server for the vehicle's current
 * stock. It then merges that stock into any bill lines passed in through the intent and caches it
 * for the search box. The user adds lines through the search list, the product picker, the
 * scanner, or a one-tap option that fills in every stock product. Bill lines live in
 * mCurrentUnloadList, and allProductMap indexes the same objects by product ID joined with stock
 * status. The confirm button turns lines with a non-zero count into request details and posts
 * either an apply or a modify action.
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
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.LoadingUnloadingVehicleManager;
import net.fentalio.vsfa.v110v.vehicle.adapter.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.loading.applybill.ApplyLoadingBillSearchProductActivity;
import net.fentalio.vsfa.v110v.vehicle.loading.applybill.ApplyLoadingBillSelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;
import net.fentalio.vsfa.v110v.vehicle.unloading.AbsUnLoadingActivity;
import net.fentalio.vsfa.v110v.vehicle.unloading.AbsUnLoadingActivity_MPU;

import org.json.JSONArray;
import org.json.JSONException;

public class ApplyUnloadingBillActivity_MPU extends AbsUnLoadingActivity_MPU implements
        View.OnClickListener, 
        AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ApplyUnloadingBillActivity_MPU.AsyncResponseChild>,
        ApplyUnloadingBillActivityAdapter.DeleteListListener,
        AdapterView.OnItemClickListener,
        View.OnFocusChangeListener {
    /**
     * Its value matches the literal that onCreate reads to set isEdit, so callers can use this
     * constant to open the screen in edit mode.
     */
    public static final String EXTRA_BUNDLE_IS_EDIT_DETAIL_BILL_KEY = "是否是编辑还货单key";
    /**
     * Built on first use by showNetErrorDialog and then shown again on later failures, so its
     * retry and cancel handlers are attached only once.
     */
    private AlertDialog netErrorDialog  ;
    /**
     * Set once in onCreate from the intent. When true, the submit call uses the modify action and
     * sends the existing plan ID, and the warehouse cannot be changed.
     */
    protected boolean isEdit=false;
    /**
     * Request code (0x2710 is 10000) shared by the product-picker and scan launches, so
     * onActivityResult treats both results the same way.
     */
    public static final int INTENT_ADDPRODUCT=0X2710;
    private AsyncGetInterface<AsyncResponseChild> mAsync;
    private static final String ReturnUrlAction = "VehicleCall.UnloadVehiclePlan.Apply";
    private static final String ReturnModifyAUrlAction = "VehicleCall.UnloadVehiclePlan.Modify";
    /**
     * Keyed by product ID concatenated with stock status, for example "P1" and "2" give "P12". It
     * holds the same objects as mCurrentUnloadList and is handed to the list adapter, so every add
     * or remove has to update both.
     */
    private Map<String, VehicleProductDetailEntity> allProductMap = new HashMap<>();
    /**
     * Replaced with the cached stock after each successful stock load and used as the search
     * adapter's original items.
     */
    private List<OrderProductEntity> mSearchList = new ArrayList<>();

    private ApplyUnloadingBillActivityAdapter mUnloadBillListAdapter;
    
    /**
     * Converts each picked product to a bill line and prepends it, so new lines show at the top. A
     * product whose key is already in allProductMap is skipped, which keeps one line per product
     * and stock status.
     */
    private void addUnloadDetailProductEntityList(ArrayList<OrderProductEntity> productEntityList) {
        for (OrderProductEntity product : productEntityList) {
            VehicleProductDetailEntity stockProduct = LoadingUnloadingVehicleManager.conventToVehicleEntity(product);
            VehicleProductDetailEntity unloadTempProduct = allProductMap.get(stockProduct.getProductID()+stockProduct.getStockSatus());
            if (unloadTempProduct == null) {
                allProductMap.put(stockProduct.getProductID()+stockProduct.getStockSatus(), stockProduct);
                mCurrentUnloadList.add(0, stockProduct);
            }
        }
    }
    /**
     * Refreshes the bill list before anything else, then stops with a toast when there is no
     * network. Only the "yes" answer of the confirm dialog starts the submit; "no" just dismisses
     * the dialog.
     */
    @Override
    public void confimInfo() {
        mUnloadBillListAdapter.refresh();
        if(!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())){
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_save, R.string.answer_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }, R.string.answer_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                executeVehicleStock();
            }
        });
    }

    /**
     * Removes the line from both the list and the key map, so the same product can be added again
     * later as a new line.
     */
    @Override
    public void deleteProduct(VehicleProductDetailEntity productDetailEntity) {
        mCurrentUnloadList.remove(productDetailEntity);
        allProductMap.remove(productDetailEntity.getProductID()+productDetailEntity.getStockSatus());
        mUnloadBillListAdapter.refresh();
    }
    
    /**
     * Builds the submit request from lines with a non-zero count and refuses to send when none are
     * left. Warehouse fields come from mExtraBundleBill only when it exists. The plan ID is added
     * only in edit mode, and that flag also picks the modify action over the apply action. The
     * reply arrives in onAsyncGetInterfaceCompleted, which uses mAsync for logging, so mAsync is
     * kept in a field.
     */
    @Override
    public void executeVehicleStock(){
        List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> mUnLoadBillDetalParamsList = getUnLoadBillArrays();
        if(mUnLoadBillDetalParamsList.isEmpty()){
            ToastEx.makeTextAndShowShort("没有实际申请产品无法提交!");
            return;
        }
        VehicleGiveBackRequestParams.LoadBillParams loadBillParams = new VehicleGiveBackRequestParams.LoadBillParams();
        if(mExtraBundleBill!=null) {
            loadBillParams.WarehouseID = mExtraBundleBill.getWarehouseID();
            loadBillParams.WarehouseName=mExtraBundleBill.getWarehouseName();
            if(isEdit){
                loadBillParams.UnloadVehiclePlanID=mExtraBundleBill.getUnloadVehiclePlanID();
            }
        }
        loadBillParams.UnloadVehiclePlanDetail = mUnLoadBillDetalParamsList;
        VehicleGiveBackRequestParams requestContext = new VehicleGiveBackRequestParams();
        requestContext.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requestContext.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requestContext.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        requestContext.Parameters = loadBillParams;
        mAsync = new AsyncGetInterface<AsyncResponseChild>(this, isEdit?ReturnModifyAUrlAction:ReturnUrlAction
                , requestContext, this, AsyncResponseChild.class);

        mAsync.setDialogMessage(getString(R.string.label_IsSubmitingDataMsg));
        mAsync.execute();
    }
    /**
     * Loads the vehicle's stock. A null response opens the retry dialog, and a ResultCode of 100
     * or more shows the server message. On success it rebuilds the product list, fills stock
     * counts into the bill lines, and refreshes the search cache. The callback refreshes
     * mUnloadBillListAdapter, which onCreate creates after starting this call, so the adapter must
     * exist before the reply is handled.
     */
    @Override
    public void executeVehicleStockProduct(){
        RequestLoadBill parameter = loadVehicleProductStockarameters();
        if (parameter == null) {
            ToastEx.makeTextAndShowLong(R.string.label_LackRequestParametersMsg);
        }
        new AsyncGetInterface<AsyncResponseVehicleStock>(this, "VehicleCall.VSFAData.GetVehicleStock", parameter, new
                AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVehicleStock>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseVehicleStock response) {
                        if(null==response){
                            showNetErrorDialog();
                            return;
                        }
                        if (response.ResultCode >= 100) {
                            ToastEx.makeTextAndShowLong(response.Message);
                            return;
                        }
                        try {
                            if(response.Data == null || TextUtils.isEmpty(response.Data.VehicleStocks)){
                                ToastEx.makeTextAndShowLong(R.string.label_NotGetStockDataMsg);
                                return;
                            }
                            // The old product list is cleared only when the new array has entries,
                            // so an empty array leaves the earlier list in place for
                            // parseStockJson to work from.
                            JSONArray jsonArray = new JSONArray(response.Data.VehicleStocks);
                            if (jsonArray.length() > 0) {
                                mProductEntityList.clear();
                            }
                            parseStockJson(jsonArray);
                            // With no stock products there is nothing to unload, so the commit
                            // button is disabled and the merge and cache steps are skipped.
                            if (mProductEntityList.isEmpty()) {
                                ToastEx.makeTextAndShowShort(R.string.label_StockCountEmpty);
                                btnRight.setEnabled(false);
                                return;
                            }else{
                                conventProductUnit();
                            }
                            // Merges the fresh stock into lines that are already on the bill, such
                            // as those passed in for editing. A line with no stock entry under the
                            // same key is skipped.
                            if(mCurrentUnloadList!=null&&!mCurrentUnloadList.isEmpty()){
                                for (VehicleProductDetailEntity unloadProduct : mCurrentUnloadList) {
                                    ProductEntity stockProduct = mProductIdAndEntityMap.get(unloadProduct.getProductID()+unloadProduct.getStockSatus());
                                    if (stockProduct == null) {
                                        continue;
                                    }
                                    // The big-pack line is created with a fact count of "0", so it
                                    // adds nothing to the submitted details until the user enters
                                    // a count.
                                    ProductEntity bigPackStockPackProduct =stockProduct.getBigPackProductEntity();
                                    // Attach a big-pack entry built from the stock when the bill line has none yet
                                    if(bigPackStockPackProduct!=null&&unloadProduct.getBigPackEntity()==null){
                                        VehicleProductDetailEntity smallUnloadProduct =new VehicleProductDetailEntity();
                                        smallUnloadProduct.setProductID(bigPackStockPackProduct.getTID());
                                        smallUnloadProduct.setProductName(bigPackStockPackProduct.getProductName());
                                        smallUnloadProduct.setProductStockCount(bigPackStockPackProduct.getCount());
                                        smallUnloadProduct.setProductUnit(bigPackStockPackProduct.getProductUnit());
                                        smallUnloadProduct.setStockSatus(bigPackStockPackProduct.getStockSatus());
                                        smallUnloadProduct.setSpec(bigPackStockPackProduct.getSpec());
                                        smallUnloadProduct.setFactLoadCount("0");
                                        unloadProduct.setBigPackEntity(smallUnloadProduct);
                                    }
                                    // Each merged line takes its stock count from the fresh data,
                                    // and its fact count is set from the line's own count value.
                                    // That way, quantities passed in for editing appear as the
                                    // amounts to unload.
                                    unloadProduct.setProductStockCount(stockProduct.getCount());
                                    unloadProduct.setFactLoadCount(NumberUtils.getInt(unloadProduct.getCount()));
                                    VehicleProductDetailEntity smallUnloadProduct = unloadProduct.getBigPackEntity();
                                    // When stock has a big pack, the big-pack entity was either
                                    // already present or was just created above, so the same copy
                                    // is applied to it.
                                    if(bigPackStockPackProduct!=null){
                                        smallUnloadProduct.setProductStockCount(stockProduct.getBigPackProductEntity().getCount());
                                        smallUnloadProduct.setFactLoadCount(NumberUtils.getInt(unloadProduct.getBigPackEntity().getCount()));
                                    }
                                    // Puts the merged line back under its key, so the map points
                                    // at the line object that stays in mCurrentUnloadList.
                                    allProductMap.put(unloadProduct.getProductID()+unloadProduct.getStockSatus(), unloadProduct);
                                }
                            }
                            mUnloadBillListAdapter.refresh();
                            // The raw stock JSON is cached through the manager and read back as
                            // the product list the search box filters.
                            mLoadingUnloadingVehicleManager.setCacheData(mContext, response.Data.VehicleStocks);
                            mSearchList = mLoadingUnloadingVehicleManager.getCacheData(mContext);
                            mSellSearchResultAdapter.setOriginalItems(mSearchList);
                            mSellSearchResultAdapter.refresh();
                        } catch (JSONException e) {
                            LogEx.e("获取提货单异常", e);
                            ToastEx.makeTextAndShowLong(getString( R.string.inf_error_json));
                        }
                    }
                }, AsyncResponseVehicleStock.class).execute();
    }
    /**
     * Reads the bill lines passed in as a JSON string extra. It returns null both when the extra
     * is empty and when it parses to no items, so callers only need one null check.
     */
    private List<VehicleProductDetailEntity> getCurrentObjectProductCount() {

        String jsonExtra= getIntent().getStringExtra("接受外界传递的还货单明细 列表的key");
        if(TextUtils.isEmpty(jsonExtra)){
            return null;
        }
        ArrayList<VehicleProductDetailEntity> arrayList = JsonUtils.fromJson(jsonExtra,new TypeToken<ArrayList<VehicleProductDetailEntity>>(){}.getType());
        if(arrayList!=null&&arrayList.size()!=0){
            return arrayList;
        }
        return null;
    }
    /**
     * Turns each bill line into up to two request details, with the big-pack detail placed before
     * the line's own detail. A big-pack count counts only when it parses to more than 0;
     * unparsable text becomes 0. For example, a line with count "3" and a big-pack count "2" gives
     * two details, while a line with an empty count and a big-pack count "0" gives none.
     */
    private List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> getUnLoadBillArrays() {
        List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> applyUnLoadingBillArray=new ArrayList<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams>();
        for (VehicleProductDetailEntity list : mCurrentUnloadList) {
            VehicleProductDetailEntity bigPackProduct=list.getBigPackEntity();
            if(bigPackProduct!=null&&Utils.obj2int(bigPackProduct.getFactLoadCount(),0)>0){
                VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams smallUnLoadBillDetalParams = VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams.newInstance(bigPackProduct);
                applyUnLoadingBillArray.add(smallUnLoadBillDetalParams);
            }
            if(!TextUtils.isEmpty(list.getFactLoadCount())&&!"0".equals(NumberUtils.getInt(list.getFactLoadCount()))){
                VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams unLoadBillDetalParams = VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams.newInstance(list);
                applyUnLoadingBillArray.add(unLoadBillDetalParams);
            }
        }
        return applyUnLoadingBillArray;
    }
    /**
     * Binds the search box, search results, title bar, warehouse row, action buttons and bill
     * list, and routes button clicks to onClick. The warehouse row's click listener is not set
     * here; onCreate adds it only when not editing.
     */
    @Override
    public void initView() {
        rlSearchResult=findViewById(R.id.rlSearchResult);
        lvSearchResult=(ListViewEx)findViewById(R.id.lvSearchResult);
        llVehicleSearchEmpty=(LinearLayout) findViewById(R.id.ll_vehicle_search_empty);
        edSearch=(EditText)findViewById(R.id.edSearch);
        // On focus, onFocusChange refreshes the search adapter so the results match the latest
        // cached stock.
        edSearch.setOnFocusChangeListener(this);
        edSearch.addTextChangedListener(mSearchTextWatcher);
        lvSearchResult.setEmptyView(findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(ApplyUnloadingBillActivity_MPU.this);
        mSellSearchResultAdapter = new SearchResultAdapter(this, mSearchList);
        lvSearchResult.setAdapter(mSellSearchResultAdapter);
        txvTitle = (TextViewEx) findViewById(R.id.txvTitle);
        btnLeft = (ImageButtonEx) findViewById(R.id.btnLeft);
        btnRight = (ButtonEx) findViewById(R.id.btnRight);
        txvTitle.setText(R.string.label_VehicleUninstall);
        btnRight.setText(R.string.label_commit);
        llPickWareHouse=(LinearLayout)findViewById(R.id.llPickWareHouse) ;
        txvWarehouseName = (TextViewEx) findViewById(R.id.txvWarehouseName);
        edtPickWareHouse = (TextViewEx) findViewById(R.id.edtPickWareHouse);
        txvUnit=(ImageButton) findViewById(R.id.txvUnit);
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
    }
    
    /**
     * Builds the stock request for the vehicle in VSfaConfig, with login IDs from the application.
     * A missing vehicle ID is sent as the value TextUtils.valueOfNoNull gives for null instead of
     * being left out.
     */
    public RequestLoadBill loadVehicleProductStockarameters() {
        JsonObject parameters = new JsonObject();
        parameters.addProperty("VehicleID", TextUtils.valueOfNoNull(VSfaConfig.getVehicleID()));
        RequestLoadBill requestBase = new RequestLoadBill();
        requestBase.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requestBase.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requestBase.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        requestBase.Parameters = parameters;
        return requestBase;
    }

    /**
     * Only a result with request code INTENT_ADDPRODUCT and result code 2 carries picked products
     * under "ProductData". These go through the same de-duplicating add used by the search list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(null==data){
            return;
        }
        if (requestCode == INTENT_ADDPRODUCT && resultCode == 2) {
            ArrayList<OrderProductEntity> productEntityList=data.getParcelableArrayListExtra("ProductData");
            if(productEntityList!=null){
                addUnloadDetailProductEntityList(productEntityList);
                mUnloadBillListAdapter.refresh();
            }
        }
    }
   
    /**
     * Handles the reply to the submit request. A ResultCode of 100 or more is a server-side
     * failure: the request URL, body and message are logged, and the message is shown in a dialog
     * while the screen stays open. Any other code ends the screen with RESULT_OK.
     */
    @Override
    public void onAsyncGetInterfaceCompleted(AsyncResponseChild result) throws Exception {
        if (result == null) {
            ToastEx.makeTextAndShowLong(getString(R.string.label_NotResponseInfoMsg));
            return;
        }
        if (result.ResultCode >= 100) {
            LogEx.i("请求地址:", mAsync.getRequestUrl());
            LogEx.i("请求内容:", mAsync.getRequestContext());
            LogEx.i("响应内容:", result.Message);
            MessageUtils.showOkMessageBox(this, getString( R.string.label_Erro_Msg), result.Message);
            return;
        }
        ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden first so dialogs and newly opened screens are not covered by it.
        hideSoftKeyboard();
        switch (view.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnRight:
                confimInfo();
                break;
            // Adding a product needs a warehouse bill from the intent. The picker receives the
            // current lines, converted by the manager, under "ProductData" and returns its choice
            // to onActivityResult.
            case R.id.btn_add_product:
                if(mExtraBundleBill!=null){
                    Intent searchProductIntent = new Intent(this, ApplyLoadingBillSelectProductActivity.class);
                    searchProductIntent.putExtra("LOADINGORUNLOAD", false);
                    searchProductIntent.putExtra("VehicleID", VSfaConfig.getVehicleID());
                    searchProductIntent.putExtra("isScan", false);
                    searchProductIntent.putExtra("ProductData", mLoadingUnloadingVehicleManager.toSelectProduct(mCurrentUnloadList));
                    startActivityForResult(searchProductIntent, INTENT_ADDPRODUCT);
                }else{
                    ToastEx.show(R.string.label_StockIDIsNull);
                }
                break;
            case R.id.btn_one_product:
                // Fills the bill with every stock product. An existing line gets its fact count
                // set to the stock count when that count is above 0, otherwise "0". For example,
                // stock "5" gives "5", and stock "-2" or non-numeric text gives "0". A big-pack
                // count is updated only when both stock and line have one. Products not yet on the
                // bill are converted and added at the end.
                MessageUtils.showQuestionMessageBox(ApplyUnloadingBillActivity_MPU.this, R.string.info_clean_product_msg,R.string.answer_no, null,R.string.answer_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if( mAllConventProduct== null|| mAllConventProduct.isEmpty()){
                            return;
                        }else{
                            for (ProductEntity stockProduct : mAllConventProduct) {
                                VehicleProductDetailEntity currentUnloadProduct = allProductMap.get(stockProduct.getTID()+stockProduct.getStockSatus());
                                if (currentUnloadProduct != null) {
                                    int so = Utils.obj2int(stockProduct.getCount(),0);
                                    currentUnloadProduct.setFactLoadCount(so>0?stockProduct.getCount():"0");
                                    ProductEntity stockBigPackProduct= stockProduct.getBigPackProductEntity();
                                    VehicleProductDetailEntity bigPackProduct=currentUnloadProduct.getBigPackEntity();
                                    if(stockBigPackProduct!=null&&bigPackProduct!=null){
                                        currentUnloadProduct.getBigPackEntity().setFactLoadCount(Utils.obj2int(stockBigPackProduct.getCount(),0)>0?stockBigPackProduct.getCount():"0");
                                    }
                                    continue;
                                }
                                VehicleProductDetailEntity stockProductDetail = LoadingUnloadingVehicleManager.conventToVehicleEntity2(stockProduct);
                                allProductMap.put(stockProductDetail.getProductID()+stockProductDetail.getStockSatus(), stockProductDetail);
                                mCurrentUnloadList.add(stockProductDetail);
                            }
                            mUnloadBillListAdapter.refresh();
                        }
                    }
                });
                break;
            case R.id.btn_scan_code:
                // Same launch as adding a product, but it opens the search screen with isScan set
                // to true. Its result comes back under the same request code.
                if(mExtraBundleBill!=null) {
                    Intent loadingSearchIntent = new Intent(this, ApplyLoadingBillSearchProductActivity.class);
                    loadingSearchIntent.putExtra("LOADINGORUNLOAD", false);
                    loadingSearchIntent.putExtra("VehicleID", VSfaConfig.getVehicleID());
                    loadingSearchIntent.putExtra("isScan", true);
                    loadingSearchIntent.putExtra("ProductData", mLoadingUnloadingVehicleManager.toSelectProduct(mCurrentUnloadList));
                    startActivityForResult(loadingSearchIntent, INTENT_ADDPRODUCT);
                }else{
                    ToastEx.show(R.string.label_StockIDIsNull);
                }
                break;
            // This row is clickable only when not editing. The current extras are copied into the
            // warehouse picker along with this class name, and when the picker returns, this
            // screen passes the result code on and finishes.
            case R.id.llPickWareHouse:
                Intent selectWareHouse = new Intent(mContext, SelectWareHouseActivity2.class);
                selectWareHouse.putExtras(getIntent());
                selectWareHouse.putExtra("跳转到下一个类的key", ApplyUnloadingBillActivity_MPU.class.getName());
                selectWareHouse.putExtra("是否申请还货操作key", true);
                startActivityForResult(selectWareHouse, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        setResult(resultCode);
                        finish();
                    }});
                break;
            default:
                break;
        }
    }
   
    /**
     * The manager's cached data is cleared before the views are bound, so the search list starts
     * empty until the new stock arrives. The stock request is started before the passed-in lines
     * are added. Passed-in lines are marked with setResource(false) and indexed by key, and the
     * adapter is created last, over the shared list and map.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoadingUnloadingVehicleManager.clear(this);
        setContentView(R.layout.unloading_apply_bill_activity);
        initView();
        String gsonBundleEntity= getIntent().getStringExtra("接受外界传入的需要参数key");
        // With an empty extra, mExtraBundleBill stays as inherited, and the add, scan and submit
        // paths check for null before using it.
        if(!TextUtils.isEmpty(gsonBundleEntity))
        mExtraBundleBill=JsonUtils.fromJson(gsonBundleEntity,VehicleGiveBackEntity.class);
        isEdit=getIntent().getBooleanExtra("是否是编辑还货单key",false);
        if(isEdit){
            // In edit mode the warehouse name is shown only as a hint and the unit button is
            // hidden. A new bill shows the name as text.
            edtPickWareHouse.setHint(mExtraBundleBill!=null?mExtraBundleBill.getWarehouseName():null);
            txvUnit.setVisibility(View.INVISIBLE);
            txvTitle.setText(R.string.label_apply_for_of_update_loading);
        }else{
            edtPickWareHouse.setText(mExtraBundleBill!=null?mExtraBundleBill.getWarehouseName():null);
            llPickWareHouse.setOnClickListener(this);
            txvTitle.setText(R.string.label_uninstall_of_loading);
        }
        executeVehicleStockProduct();
        List<VehicleProductDetailEntity> currentObjectProducts=getCurrentObjectProductCount();
        if(currentObjectProducts!=null&&!currentObjectProducts.isEmpty()){
            mCurrentUnloadList.addAll(currentObjectProducts);
            for (VehicleProductDetailEntity product : currentObjectProducts) {
                product.setResource(false);
                allProductMap.put(product.getProductID()+product.getStockSatus(),product);
            }
        }
        mUnloadBillListAdapter=new ApplyUnloadingBillActivityAdapter(this, mCurrentUnloadList ,allProductMap);
        mUnloadBillListAdapter.setOnDeleteProductListener(this);
        lvUnloadList.setAdapter(mUnloadBillListAdapter);
    }

    /**
     * The refresh only runs on gaining focus; losing focus does nothing.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && null != mSellSearchResultAdapter) {
            mSellSearchResultAdapter.refresh();
        }
    }

    /**
     * Adds the tapped search result as a bill line; a duplicate key is ignored by the add method.
     * Then it clears the search text, hides the result panel and drops focus, whether or not an
     * item was found at that position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        if (mSellSearchResultAdapter.getItem(position) != null) {
            ArrayList<OrderProductEntity> productEntityList=new ArrayList<>();
            productEntityList.add(mSellSearchResultAdapter.getItem(position));
            addUnloadDetailProductEntityList(productEntityList);
            mUnloadBillListAdapter.refresh();
        }
        edSearch.setText("");
        rlSearchResult.setVisibility(View.GONE);
        edSearch.clearFocus();
    }
    /**
     * Picks up a new warehouse bill delivered to this running screen under the same extra key as
     * onCreate and shows its warehouse name. An intent without that extra leaves the current bill
     * unchanged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(null==intent){
            return;
        }
        String gsonBundleEntity= intent.getStringExtra("接受外界传入的需要参数key");
        if(!TextUtils.isEmpty(gsonBundleEntity)) {
            mExtraBundleBill = JsonUtils.fromJson(gsonBundleEntity, VehicleGiveBackEntity.class);
            edtPickWareHouse.setText(mExtraBundleBill.getWarehouseName());
        }
    }
    /**
     * "Again" repeats the stock request, and "cancel" closes the screen. The dialog cannot be
     * dismissed by tapping outside it or pressing back, so the user must pick one of the two.
     */
    private void showNetErrorDialog() {
        if(null==netErrorDialog){
            netErrorDialog  =new AlertDialog.Builder(mContext).setCancelable(false).setMessage(R.string.label_Net_error_info_message)
                    .setPositiveButton(R.string.label_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    executeVehicleStockProduct();
                }
            }).setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            }).create();
        }
        netErrorDialog.show();
    }
  /**
   * Reply type for the stock request; its data carries the stock JSON string in VehicleStocks.
   */
  public static class AsyncResponseVehicleStock extends AsyncBaseEntity<AbsUnLoadingActivity.ResponseVehicleStock>{}

    /**
     * Empty body type: the submit path reads only the result code and message from the reply.
     */
    public static class ResponseLoadBill {
    }

    /**
     * Reply type for the apply and modify submit calls handled in onAsyncGetInterfaceCompleted.
     */
    public static class AsyncResponseChild extends AsyncBaseEntity<ResponseLoadBill> {

    }
    public static class ResponseVehicleStock{
        public String Stocks;
    }
    
   
}
