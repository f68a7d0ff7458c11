/*
 * Drives a vehicle unloading screen: it builds a list of products to return from a vehicle to a
 * warehouse, then submits that list to a remote action. On create it reads the unload task from a
 * JSON intent extra and requests the vehicle's stock. It also seeds the list with items passed in
 * from the previous screen. The stock reply fills in stock counts and big-pack rows for listed
 * items and feeds the search box. Products can be added from search results, from the scan or
 * select screens, or all at once from the converted stock. allProductMap and the inherited unload
 * list are kept in step, and submitting turns every row with a non-zero count into one detail
 * line.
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
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.RequestLoadBill;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v002v.entity.VehicleUninstallRequestParams;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.LoadingUnloadingVehicleManager;
import net.fentalio.vsfa.v110v.vehicle.adapter.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.loading.applybill.ApplyLoadingBillSearchProductActivity;
import net.fentalio.vsfa.v110v.vehicle.loading.applybill.ApplyLoadingBillSelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is its own listener for clicks, row deletes from the list adapter, search-result
 * taps, search-box focus and the submit reply, so each of those callbacks lands in a method below.
 */
public class UnloadingActivity_MPU extends AbsUnLoadingActivity_MPU implements View.OnClickListener, UnloadingActivityAdapter.DeleteListListener,
        AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<UnloadingActivity_MPU.AsyncResponseChild>,
        AdapterView.OnItemClickListener, View.OnFocusChangeListener {
    /**
     * Request code shared by the scan and select-product screens; onActivityResult only reads
     * returned products under this code.
     */
    public static final int INTENT_ADDPRODUCT = 10000;

    /**
     * Holds the submit request built in executeVehicleStock; its reply arrives in
     * onAsyncGetInterfaceCompleted.
     */
    private AsyncGetInterface<AsyncResponseChild> mAsync;
    /**
     * Backs the search-result adapter; it is replaced with the manager's cached list after each
     * successful stock load.
     */
    private List<OrderProductEntity> mSearchList = new ArrayList<>();
    /**
     * Index of rows in the unload list, keyed by product ID concatenated with stock status, e.g.
     * ID "1001" and status "2" give key "10012". It is used to skip products already listed and to
     * find rows to update; it is also handed to the list adapter.
     */
    private Map<String, VehicleProductDetailEntity> allProductMap = new HashMap<>();
    /**
     * Built lazily and reused, so repeated network failures show the same dialog instead of
     * stacking new ones.
     */
    private AlertDialog netErrorDialog;
    /**
     * Remote action name for submitting the unload; the stock query uses a separate action inline.
     */
    private static final String UninstallVehicleUrlAction = "VehicleCall.UnloadVehicle.Confirm";
    /**
     * Created at the end of onCreate over the unload list and allProductMap; most edits to the
     * list call its refresh afterwards.
     */
    private UnloadingActivityAdapter mUnloadBillListAdapter;

    //将选中的产品添加到卸货list中
    private void addUnloadDetailProductEntityList(ArrayList<OrderProductEntity> productData) {
        // Each picked product is converted to a vehicle row first so that its key is built the
        // same way as keys for rows already present.
        for (OrderProductEntity entity : productData) {
            VehicleProductDetailEntity detailEntity = LoadingUnloadingVehicleManager.conventToVehicleEntity(entity);
            // A product whose ID-plus-status key is already listed is skipped, so picking it twice
            // leaves the existing row and its counts untouched.
            if (allProductMap.get(detailEntity.getProductID() + detailEntity.getStockSatus()) == null) {
                //不存在，说明是新添加的。
                allProductMap.put(detailEntity.getProductID() + detailEntity.getStockSatus(), detailEntity);
                // New rows go to the front of the list, so the latest picks show at the top; the
                // bulk add in onClick appends instead.
                mCurrentUnloadList.add(0, detailEntity);
            }
        }
    }

    //检查网络后确认提交卸货
    @Override
    public void confimInfo() {
        // Checked before asking for confirmation, so the user is not prompted when the submit
        // could not be sent.
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }
        // Only the "yes" button leads on to executeVehicleStock; "no" just closes the dialog.
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_save, R.string.answer_no, new DialogInterface.OnClickListener() {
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
    public void deleteProduct(VehicleProductDetailEntity entity) {
        //如果返回的来源返回的对象，就直接设成0，不删除
        if(entity.isResource()) {
            // Rows passed in from the previous screen are marked as resource in onCreate and
            // always put into allProductMap, so this lookup finds them. Their counts are zeroed
            // instead of removing the row.
            allProductMap.get(entity.getProductID() + entity.getStockSatus()).setFactLoadCount("0");
            // A zero count keeps the row out of the submitted details, because getUnLoadBillArrays
            // skips small packs equal to "0" and big packs not above 0.
            if (allProductMap.get(entity.getProductID() + entity.getStockSatus()).getBigPackEntity() != null) {
                allProductMap.get(entity.getProductID() + entity.getStockSatus()).getBigPackEntity().setFactLoadCount("0");
            }
        } else {
            // Rows added on this screen are removed from both the list and the key index, so the
            // same product can be added again later.
            mCurrentUnloadList.remove(entity);
            allProductMap.remove(entity.getProductID() + entity.getStockSatus());
        }
        mUnloadBillListAdapter.refresh();
    }

    //卸货
    @Override
    public void executeVehicleStock() {
        // The request has two layers: these inner parameters describe the unload, and the outer
        // params added below carry the login identity.
        VehicleUninstallRequestParams.UninstallParams mVisitParams = new VehicleUninstallRequestParams.UninstallParams();
        //卸货任务ID
        if (mExtraBundleBill != null) {
            // The task ID is only copied when a task bill exists; the vehicle and warehouse fields
            // below read the same bill.
            mVisitParams.UnloadVehiclePlanID = mExtraBundleBill.getUnloadVehiclePlanID();
        }
        //卸货员
        mVisitParams.BelongPersonName = VSfaApplication.getInstance().getLoginEntity().getPersonName();
        //车辆id
        mVisitParams.VehicleID = mExtraBundleBill.getVehicleID();
        //车牌号
        mVisitParams.VehicleNumber = mExtraBundleBill.getVehicleNumber();
        //卸货仓库id
        mVisitParams.TargetWarehouseID = mExtraBundleBill.getWarehouseID();
        // Only rows with a positive count become detail lines, so a list whose counts are all zero
        // counts as empty here.
        mVisitParams.UnloadVehicleDetail = getUnLoadBillArrays();
        // With no detail lines nothing is sent, and the user is told there is nothing to unload.
        if (mVisitParams.UnloadVehicleDetail.isEmpty()) {
            ToastEx.makeTextAndShowShort(getString(R.string.label_NoUnloadDataMsg));
            return;
        }
        VehicleUninstallRequestParams params = new VehicleUninstallRequestParams();
        params.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        params.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        params.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        params.Parameters = mVisitParams;
        // Passing this as the listener routes the reply to onAsyncGetInterfaceCompleted, which
        // closes the screen on success.
        mAsync = new AsyncGetInterface<>(this, UninstallVehicleUrlAction, params, this, AsyncResponseChild.class);
        mAsync.setDialogMessage(getString(R.string.label_IsSubmitingDataMsg));
        mAsync.execute();
    }

    @Override
    public void executeVehicleStockProduct() {
        // Returns null when no task bill was parsed, because the request needs the bill's vehicle
        // ID.
        RequestLoadBill parameters = loadVehicleProductStockarameters();
        if (parameters == null) {
            ToastEx.makeTextAndShowLong(R.string.label_LackRequestParametersMsg);
            return;
        }
        // The stock reply is handled inline rather than in onAsyncGetInterfaceCompleted, because
        // its response type differs from the submit reply.
        new AsyncGetInterface<AsyncResponseVehicleStock>(UnloadingActivity_MPU.this, "VehicleCall.VSFAData.GetVehicleStock", parameters, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVehicleStock>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseVehicleStock netResult) {
                // A null reply is treated as a network failure; the dialog offers a retry or
                // closes the screen.
                if (netResult == null) {
                    showNetErrorDialog();
                    return;
                }
                // Result codes of 100 or more are handled as failures and the server message is
                // shown; lower codes are read as success.
                if (netResult.ResultCode >= 100) {
                    ToastEx.makeTextAndShowLong(netResult.Message);
                } else {
                    try {
                        // Stock data arrives as a JSON array inside a string; an empty or missing
                        // string is reported instead of parsed.
                        if (netResult.Data == null || TextUtils.isEmpty(netResult.Data.VehicleStocks)) {
                            ToastEx.makeTextAndShowLong(R.string.label_NotGetStockDataMsg);
                        } else {
                            JSONArray jsArray = new JSONArray(netResult.Data.VehicleStocks);
                            // The previous stock list is only cleared when the new array has
                            // entries, so an empty array leaves the earlier list in place for the
                            // check below.
                            if(jsArray.length() > 0) {
                                mProductEntityList.clear();
                            }
                            // The JSON is parsed into the inherited stock list; if that list is
                            // still empty afterwards, nothing can be unloaded and only a toast is
                            // shown.
                            parseStockJson(jsArray);
                            //库存为空，无法卸货
                            if (mProductEntityList.isEmpty()) {
                                ToastEx.makeTextAndShowShort(R.string.label_StockCountEmpty);
                            } else {
                                // Runs before the loop because the loop reads
                                // mProductIdAndEntityMap, looked up with the same ID-plus-status
                                // key as allProductMap.
                                conventProductUnit();
                                //将当前list中的因该显示库存设置上。
                                if (mCurrentUnloadList != null && !mCurrentUnloadList.isEmpty()) {
                                    // Walks the rows already listed, which at this point can
                                    // include items passed in from the previous screen, and gives
                                    // each one its current vehicle stock.
                                    for (VehicleProductDetailEntity detailEntity : mCurrentUnloadList) {
                                        ProductEntity productEntity = mProductIdAndEntityMap.get(detailEntity.getProductID() + detailEntity.getStockSatus());
                                        // Rows whose product is not in the vehicle's stock keep
                                        // their existing counts and stay out of the key index
                                        // update below.
                                        if (productEntity == null) {
                                            continue;
                                        }
                                        ProductEntity bigPackProductEntity = productEntity.getBigPackProductEntity();
                                        //重新计算出大包装
                                        if (bigPackProductEntity != null && detailEntity.getBigPackEntity() == null) {
                                            VehicleProductDetailEntity bigPackDetailEntity = new VehicleProductDetailEntity();
                                            bigPackDetailEntity.setProductID(bigPackProductEntity.getTID());
                                            bigPackDetailEntity.setProductName(bigPackProductEntity.getProductName());
                                            bigPackDetailEntity.setProductStockCount(bigPackProductEntity.getCount());
                                            bigPackDetailEntity.setProductUnit(bigPackProductEntity.getProductUnit());
                                            bigPackDetailEntity.setStockSatus(bigPackProductEntity.getStockSatus());
                                            bigPackDetailEntity.setSpec(bigPackProductEntity.getSpec());
                                            // A newly built big-pack row starts at zero, so it is
                                            // not submitted until the user enters a count.
                                            bigPackDetailEntity.setFactLoadCount("0");
                                            detailEntity.setBigPackEntity(bigPackDetailEntity);
                                        }

                                        // The stock count shown comes from the fresh stock data,
                                        // while the count to unload is reset from the row's own
                                        // count.
                                        detailEntity.setProductStockCount(productEntity.getCount());
                                        detailEntity.setFactLoadCount(NumberUtils.getInt(detailEntity.getCount()));
                                        // The big-pack row gets the same treatment, and only when
                                        // both the stock big pack and the row's big pack exist.
                                        if (bigPackProductEntity != null && detailEntity.getBigPackEntity() != null) {
                                            detailEntity.getBigPackEntity().setProductStockCount(bigPackProductEntity.getCount());
                                            detailEntity.getBigPackEntity().setFactLoadCount(NumberUtils.getInt(detailEntity.getBigPackEntity().getCount()));
                                        }
                                        // Re-putting each matched row keeps the key index pointing
                                        // at the object that is in the list.
                                        allProductMap.put(detailEntity.getProductID() + detailEntity.getStockSatus(), detailEntity);
                                    }
                                }
                                mUnloadBillListAdapter.refresh();
                                //用来缓存车辆搜索数据
                                mLoadingUnloadingVehicleManager.setCacheData(mContext, netResult.Data.VehicleStocks);
                                mSearchList = mLoadingUnloadingVehicleManager.getCacheData(mContext);
                                // The adapter gets the new list as its original items, so later
                                // filtering in the search box works from it.
                                mSellSearchResultAdapter.setOriginalItems(mSearchList);
                                mSellSearchResultAdapter.refresh();
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed stock array is logged and reported; the unload list keeps
                        // whatever it held before.
                        LogEx.e("获取提货单异常", e);
                        ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                    }
                }
            }
        }, AsyncResponseVehicleStock.class).execute();
    }

    //获取上个页面传递过来的需要还货的数据
    private List<VehicleProductDetailEntity> getCurrentObjectProductCount() {
        // The extra holds a JSON array of rows rather than an object reference; a missing or empty
        // extra means there is nothing passed in.
        String currentObjectKey = getIntent().getStringExtra("\u63a5\u53d7\u5916\u754c\u4f20\u9012\u7684\u8fd8\u8d27\u5355\u660e\u7ec6 \u5217\u8868\u7684key");
        if (TextUtils.isEmpty(currentObjectKey)) return null;
        ArrayList<VehicleProductDetailEntity> currentGiveBackProduct = JsonUtils.fromJson(currentObjectKey, new TypeToken<ArrayList<VehicleProductDetailEntity>>() {
        }.getType());
        // A parse that yields null or an empty list is returned as null, so the caller has a
        // single case to check.
        if (null == currentGiveBackProduct || currentGiveBackProduct.size() == 0) {
            return null;
        }
        return currentGiveBackProduct;
    }

    //获取还货详情
    private List<VehicleUninstallRequestParams.UninstallDetailParams> getUnLoadBillArrays() {
        List<VehicleUninstallRequestParams.UninstallDetailParams> unloadBillArrays = new ArrayList<>();
        // Each list row can produce up to two detail lines: one for its big pack and one for its
        // small pack.
        for (VehicleProductDetailEntity vehicleEntity : mCurrentUnloadList) {
            VehicleUninstallRequestParams.UninstallDetailParams unInstallParams = null;
            VehicleProductDetailEntity bigPackEntity = vehicleEntity.getBigPackEntity();
            //大包装
            if(bigPackEntity != null && Utils.obj2int(bigPackEntity.getFactLoadCount(), 0) > 0) {
                unInstallParams = getUnloadProductDetailBill(bigPackEntity);
                unloadBillArrays.add(unInstallParams);
            }
            //小包装
            if (!(TextUtils.isEmpty(vehicleEntity.getFactLoadCount()) || "0".equals(vehicleEntity.getFactLoadCount()))) {
                unInstallParams = getUnloadProductDetailBill(vehicleEntity);
                unloadBillArrays.add(unInstallParams);
            }
        }
        return unloadBillArrays;
    }

    public VehicleUninstallRequestParams.UninstallDetailParams getUnloadProductDetailBill(VehicleProductDetailEntity vehicleEntity) {
        VehicleUninstallRequestParams.UninstallDetailParams uninstallDetailParams = new VehicleUninstallRequestParams.UninstallDetailParams();
        // Name and ID are only copied when non-empty, so blank values leave the detail fields at
        // their defaults.
        if (!TextUtils.isEmpty(vehicleEntity.getProductName())) {
            uninstallDetailParams.ProductName = vehicleEntity.getProductName();
        }
        if (!TextUtils.isEmpty(vehicleEntity.getProductID())) {
            uninstallDetailParams.ProductID = vehicleEntity.getProductID();
        }
        // Batch is always sent as an empty string, and Count carries the row's count text
        // unchanged.
        uninstallDetailParams.Batch = "";
        uninstallDetailParams.Count = vehicleEntity.getFactLoadCount();
        uninstallDetailParams.StockSatus = vehicleEntity.getStockSatus();
        return uninstallDetailParams;
    }

    @Override
    public void initView() {
        // The search views are wired first; the text watcher and focus listener drive the result
        // list, and its empty view is shown when nothing matches.
        rlSearchResult = findViewById(R.id.rlSearchResult);
        lvSearchResult = (ListViewEx) findViewById(R.id.lvSearchResult);
        llVehicleSearchEmpty = (LinearLayout) findViewById(R.id.ll_vehicle_search_empty);
        edSearch = (EditText) findViewById(R.id.edSearch);
        edSearch.setOnFocusChangeListener(this);
        edSearch.addTextChangedListener(mSearchTextWatcher);
        lvSearchResult.setEmptyView(findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(this);
        // The adapter is built over the field list, which executeVehicleStockProduct later
        // replaces by calling setOriginalItems.
        mSellSearchResultAdapter = new SearchResultAdapter(this, mSearchList);
        lvSearchResult.setAdapter(mSellSearchResultAdapter);

        txvTitle = (TextViewEx) findViewById(R.id.txvTitle);
        btnLeft = (ImageButtonEx) findViewById(R.id.btnLeft);
        btnRight = (ButtonEx) findViewById(R.id.btnRight);

        // The title and the right button share the same label; the right button is the submit
        // trigger in onClick.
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

        // All six buttons route to onClick, which dispatches on view ID.
        btnScanCode.setOnClickListener(this);
        btnAddProduct.setOnClickListener(this);
        btnOneProduct.setOnClickListener(this);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        llPickWareHouse.setOnClickListener(this);
    }

    /**
     * 获取请求车辆库存的参数（VehicleID 及登录人信息）
     */
    public RequestLoadBill loadVehicleProductStockarameters() {
        // Without a task bill there is no vehicle to query, and executeVehicleStockProduct reports
        // the missing parameters.
        if (mExtraBundleBill == null) {
            return null;
        }
        // The query body carries only the vehicle ID; the domain, account and person IDs come from
        // the login entity.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("VehicleID", TextUtils.valueOfNoNull(mExtraBundleBill.getVehicleID()));
        RequestLoadBill params = new RequestLoadBill();
        params.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        params.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        params.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        params.Parameters = jsonObject;
        return params;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored, whatever its codes.
        if (data == null) return;
        switch (requestCode) {
            case INTENT_ADDPRODUCT:
                switch (resultCode) {
                    // Only result code 2 adds products; other codes under the same request leave
                    // the list as it is.
                    case 2:
                        ArrayList<OrderProductEntity> productData = data.getParcelableArrayListExtra("ProductData");
                        if (productData != null) {
                            addUnloadDetailProductEntityList(productData);
                            mUnloadBillListAdapter.refresh();
                        }
                        break;
                }
                break;
        }
    }


    /**
     * 处理点击事件
     */
    @Override
    public void onClick(View view) {
        // Hiding the keyboard first means any button press also closes open search typing.
        hideSoftKeyboard();
        switch (view.getId()) {
            case R.id.btnRight:
                confimInfo();
                break;
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.llPickWareHouse:
                // The warehouse picker receives all of this screen's extras plus this class name
                // under its own key.
                Intent intent = new Intent(mContext, SelectWareHouseActivity2.class);
                intent.putExtras(getIntent());
                intent.putExtra("\u8df3\u8f6c\u5230\u4e0b\u4e00\u4e2a\u7c7b\u7684key", UnloadingActivity_MPU.class.getName());
                startActivityForResult(intent, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // Whatever the picker returns, its result code is passed up and this
                        // screen closes, so any unsaved edits here are dropped.
                        setResult(resultCode);
                        finish();
                    }
                });
                break;
            case R.id.btn_scan_code:
                if (mExtraBundleBill != null) {
                    intent = new Intent(this, ApplyLoadingBillSearchProductActivity.class);
                    // LOADINGORUNLOAD false tells the shared product screen this is an unload. The
                    // current rows are passed as ProductData so the screen can show them as
                    // already chosen.
                    intent.putExtra("LOADINGORUNLOAD", false);
                    intent.putExtra("VehicleID", mExtraBundleBill.getVehicleID());
                    intent.putExtra("isScan", true);
                    intent.putExtra("ProductData", mLoadingUnloadingVehicleManager.toSelectProduct(mCurrentUnloadList));
                    startActivityForResult(intent, INTENT_ADDPRODUCT);
                } else {
                    ToastEx.show(R.string.label_RequesetDataEmptyMsg);
                }
                break;
            case R.id.btn_add_product:
                if (mExtraBundleBill != null) {
                    intent = new Intent(this, ApplyLoadingBillSelectProductActivity.class);
                    intent.putExtra("LOADINGORUNLOAD", false);
                    intent.putExtra("VehicleID", mExtraBundleBill.getVehicleID());
                    // Same as scanning but with isScan false, opening the select screen; both
                    // results return under INTENT_ADDPRODUCT.
                    intent.putExtra("isScan", false);
                    intent.putExtra("ProductData", mLoadingUnloadingVehicleManager.toSelectProduct(mCurrentUnloadList));
                    startActivityForResult(intent, INTENT_ADDPRODUCT);
                } else {
                    ToastEx.show(R.string.label_RequesetDataEmptyMsg);
                }
                break;
            case R.id.btn_one_product:
                // Fills the list with all converted stock after confirmation; "no" has no
                // listener, so it only closes the box.
                MessageUtils.showQuestionMessageBox(this, R.string.all_product_msg, R.string.answer_no, null, R.string.answer_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mAllConventProduct != null && !mAllConventProduct.isEmpty()) {
                            for (ProductEntity entity : mAllConventProduct) {
                                // Existing rows are found by the same ID-plus-status key, so a
                                // listed product is updated in place instead of added again.
                                VehicleProductDetailEntity vehicleEntityMapResult = allProductMap.get(entity.getTID() + entity.getStockSatus());
                                if (vehicleEntityMapResult != null) {
                                    // Listed rows are set to unload their whole stock count, and
                                    // the big pack too when both stock and row have one.
                                    vehicleEntityMapResult.setFactLoadCount(entity.getCount());
                                    ProductEntity bigProductEntity = entity.getBigPackProductEntity();
                                    VehicleProductDetailEntity bigPackEntity = vehicleEntityMapResult.getBigPackEntity();
                                    if (bigProductEntity !=null && bigPackEntity != null) {
                                        bigPackEntity.setFactLoadCount(bigProductEntity.getCount());
                                    }
                                } else {
                                    //不存在，说明是新添加的。
                                    VehicleProductDetailEntity vehicleProductDetailEntity = LoadingUnloadingVehicleManager.conventToVehicleEntity2(entity);
                                    // Products not yet listed are converted and appended to the
                                    // end of the list, and indexed so a later bulk add updates
                                    // them instead.
                                    allProductMap.put(vehicleProductDetailEntity.getProductID() + vehicleProductDetailEntity.getStockSatus(), vehicleProductDetailEntity);
                                    mCurrentUnloadList.add(vehicleProductDetailEntity);
                                }
                            }
                        }
                        mUnloadBillListAdapter.refresh();
                    }
                });
                break;
        }
    }

    /**
     * 加载界面布局
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is cleared before anything else, so cached data from an earlier visit does
        // not feed this screen's search.
        mLoadingUnloadingVehicleManager.clear(this);
        setContentView(R.layout.unloading_apply_bill_activity);
        // Views must exist before the bill is parsed, because parsing writes the warehouse name
        // into edtPickWareHouse.
        initView();
        String unLoadKey = getIntent().getStringExtra("\u63a5\u53d7\u5916\u754c\u4f20\u5165\u7684\u9700\u8981\u53c2\u6570key");
        if (!TextUtils.isEmpty(unLoadKey)) {
            // The task bill must be parsed before the stock request, since building that request
            // returns null without it.
            mExtraBundleBill = JsonUtils.fromJson(unLoadKey, VehicleGiveBackEntity.class);
            edtPickWareHouse.setText(mExtraBundleBill.getWarehouseName());
        }
        // The stock request starts before the passed-in rows are added; the callback walks the
        // unload list, which is filled just below, to set stock counts.
        executeVehicleStockProduct();
        List<VehicleProductDetailEntity> currProductList = getCurrentObjectProductCount();
        if (currProductList != null && !currProductList.isEmpty()) {
            //将现在list中的数据放进去
            mCurrentUnloadList.addAll(currProductList);
            //添加到list中，避免重复添加
            for (VehicleProductDetailEntity detailEntity : currProductList) {
                detailEntity.setResource(true);
                allProductMap.put(detailEntity.getProductID() + detailEntity.getStockSatus(), detailEntity);
            }
        }
        // The list adapter is created last, over the filled list and key index, and this activity
        // handles its delete callback.
        mUnloadBillListAdapter = new UnloadingActivityAdapter(this, mCurrentUnloadList, allProductMap);
        mUnloadBillListAdapter.setOnDeleteProductListener(this);
        lvUnloadList.setAdapter(mUnloadBillListAdapter);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus refreshes the results; losing focus changes nothing here.
        if (hasFocus) {
            if (mSellSearchResultAdapter != null) {
                mSellSearchResultAdapter.refresh();
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        // The tapped result goes through the same path as picked products, so one already listed
        // is skipped.
        if (mSellSearchResultAdapter.getItem(position) != null) {
            ArrayList<OrderProductEntity> orderProductEntities = new ArrayList<>();
            orderProductEntities.add(mSellSearchResultAdapter.getItem(position));
            addUnloadDetailProductEntityList(orderProductEntities);
            mUnloadBillListAdapter.refresh();
        }
        // Clearing the text and focus and hiding the result panel returns the screen to the unload
        // list after a pick.
        edSearch.setText("");
        rlSearchResult.setVisibility(View.GONE);
        edSearch.clearFocus();
    }

    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);
        if (data == null) return;
        // A new intent only replaces the task bill and the warehouse name shown; the unload list
        // and stock data stay as they are.
        String unLoadKey = data.getStringExtra("\u63a5\u53d7\u5916\u754c\u4f20\u5165\u7684\u9700\u8981\u53c2\u6570key");
        if (!TextUtils.isEmpty(unLoadKey)) {
            mExtraBundleBill = JsonUtils.fromJson(unLoadKey, VehicleGiveBackEntity.class);
            edtPickWareHouse.setText(mExtraBundleBill.getWarehouseName());
        }
    }

    @Override
    public void onAsyncGetInterfaceCompleted(AsyncResponseChild netResult) throws Exception {
        // A null reply means nothing came back; the screen stays open so the user can submit
        // again.
        if (netResult == null) {
            ToastEx.makeTextAndShowLong(getString(R.string.label_NotResponseInfoMsg));
            return;
        }
        // Codes of 100 or more show the server message in a dialog and keep the screen open; lower
        // codes mark success, return RESULT_OK and close it.
        if (netResult.ResultCode >= 100) {//失败
            MessageUtils.showOkMessageBox(this, getString(R.string.label_Erro_Msg), netResult.Message);
            return;
        } else {
            ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
            setResult(RESULT_OK);
            finish();
        }
    }

    private void showNetErrorDialog() {
        // The dialog cannot be cancelled, so the user must choose retry, which re-requests stock,
        // or cancel, which closes the screen.
        if (netErrorDialog == null) {
            netErrorDialog = new AlertDialog.Builder(mContext)
                    .setCancelable(false)
                    .setMessage(R.string.label_Net_error_info_message)
                    .setPositiveButton(R.string.label_again, new DialogInterface.OnClickListener() {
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

    /**
     * Empty body type for the submit reply; only the ResultCode and Message fields of the response
     * are read.
     */
    public static class ResponseLoadBill {
    }

    /**
     * Concrete response class passed to AsyncGetInterface so the submit reply can be parsed into a
     * typed object.
     */
    public static class AsyncResponseChild extends AsyncBaseEntity<ResponseLoadBill> {
    }

}
