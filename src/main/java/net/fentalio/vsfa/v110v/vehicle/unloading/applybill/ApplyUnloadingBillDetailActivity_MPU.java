/*
 * Shows one vehicle unloading (goods-return) plan and lets the user cancel it, print it or open
 * the edit screen; when launched with the apply flag it instead collects a warehouse and opens the
 * apply screen. onCreate wires three click-to-pick inputs, then changeName reads the launch extras
 * and picks the mode. In view mode it disables the inputs and calls invokeDetail. The server reply
 * reaches onAsyncGetInterfaceCompleted, which feeds each JSON row through parseDetail into
 * mListLoadVehicleBill and the product/status map, then refreshes the tree adapter. cancelBill and
 * the edit path of clickRightBtn both read mExtraBundleEntity, which changeName sets.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading.applybill;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Iterator;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.LoadDeliveryEntity;
import net.fentalio.vsfa.v002v.entity.LoadVehicleEntity;
import net.fentalio.vsfa.v002v.entity.RequestLoadBill;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.LoadingUnloadingVehicleManager;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadDeliveryPersonAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadVehicleAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.SelectWareHouseAdapter;
import net.fentalio.vsfa.v110v.vehicle.unloading.AbsBaseUnLoadingDetailActivity_MPU;
import net.fentalio.vsfa.v110v.vehicle.unloading.UnLoadingBillDetailAdapter_MPU;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 申请还货的详情
 */
public class ApplyUnloadingBillDetailActivity_MPU extends AbsBaseUnLoadingDetailActivity_MPU implements AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ApplyUnloadingBillDetailActivity_MPU.AsyncResponseGiveBackChildDetail> {
    /**
     * Service action names passed to AsyncGetInterface: the first fetches the plan's detail rows
     * and the second cancels the plan. Both requests carry only UnloadVehiclePlanID in Parameters.
     */
    private static final String VehicleGiveReturnDetailUrlAction = "VehicleCall.VSFAData.GetUnloadVehiclePlanDetail";
    private static final String GiveBackUrilAction = "VehicleCall.UnloadVehiclePlan.Cancel";
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_loading_detail);
        findViewById(R.id.btnLeft).setOnClickListener(this);
        txvTitle = findViewById(R.id.txvTitle);
        btnRight = findViewById(R.id.btnRight);
        btnRight.setOnClickListener(this);

        edtVehicleNumber = findViewById(R.id.edtVehicleNumber);
        // The pickers are made non-focusable so a tap reaches onClick instead of starting text
        // entry. onItemClick makes a picker focusable again once a value is chosen.
        edtVehicleNumber.setFocusable(false);
        edtVehicleNumber.setFocusableInTouchMode(false);
        edtVehicleNumber.setOnClickListener(this);
        edtVehicleNumber.setThreshold(1);
        edtVehicleNumber.setAdapter(mVehicleAdapter = new LoadVehicleAdapter(this, mLoadVehicles));
        edtVehicleNumber.setOnItemClickListener(this);

       ((TextView)findViewById(R.id.txvWarehouseName)).setText(R.string.label_HuanProdutStock);
        edtPickWareHouse = findViewById(R.id.edtPickWareHouse);
        edtPickWareHouse.setThreshold(1);
        edtPickWareHouse.setFocusable(false);
        edtPickWareHouse.setFocusableInTouchMode(false);
        edtPickWareHouse.setOnClickListener(this);
        // Warehouse choices are read from the local database once, at creation, and the adapter
        // wraps this same list.
        mWareHouseEntities = new WareHouseEntity.WarehouseEntityDao(this)
                .getWareHouseNameWithoutVehicleList();
        edtPickWareHouse.setAdapter(mWareHouseAdapter = new SelectWareHouseAdapter(this, mWareHouseEntities));
        edtPickWareHouse.setOnItemClickListener(this);

        edtDelivery = findViewById(R.id.edtSendPerson);
        edtDelivery.setThreshold(1);
        edtDelivery.setFocusable(false);
        edtDelivery.setFocusableInTouchMode(false);
        edtDelivery.setOnClickListener(this);
        edtDelivery.setAdapter(mDeliveryPersonAdapter = new LoadDeliveryPersonAdapter(this, mDeliveryPersons));
        edtDelivery.setOnItemClickListener(this);

        mListView = findViewById(R.id.listView);
        layoutShowApplyFor = findViewById(R.id.layoutShowApplyFor);
        btnApplyCancel = findViewById(R.id.btnApplyCancel);
        btnApplyCancel.setOnClickListener(this);
        btnPrint = findViewById(R.id.btnPrint);
        btnPrint.setOnClickListener(this);
        // These three calls run before mInnerAdapter is created below. changeName may start the
        // detail request, and that request's callback uses mInnerAdapter.
        setVisibilie();
        changeName();
        showBtnByStatu();

        mInnerAdapter = new UnLoadingBillDetailAdapter_MPU(this, mListLoadVehicleBill);
        mListView.setAdapter(mInnerAdapter);
        mListView.setOnTreeNodeClickListener(new NLevelRecyclerTreeView.OnTreeNodeClickListener() {
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView parent, NLevelRecyclerTreeView.NLevelTreeNode node) {

                // Tree node taps are only answered with true here; nothing else happens on a tap.
                return true;
            }
        });
    }

    private void changeName() {
        // Reads the plan JSON passed by the list screen. When it is present it becomes
        // mExtraBundleEntity, which invokeDetail, cancelBill and the edit path all read.
        // getExtras() is dereferenced directly, so the screen must be started with extras.
        Bundle bundle = getIntent().getExtras();
        String json = bundle.getString("接受外界传递的卸货json对象");
        if (!TextUtils.isEmpty(json)) {
            mExtraBundleEntity = VehicleGiveBackEntity.ojson2Vehicle(json);
            edtPickWareHouse.setText(mExtraBundleEntity.getWarehouseName());
        }
        // The list screen sets this flag on its new-application path. Without the flag the screen
        // views an existing plan, so the inputs are disabled and the detail rows are fetched.
        is_with_out_bill_operate=getIntent().getBooleanExtra("是否申请还货操作key",false);
        if (is_with_out_bill_operate) {
            btnRight.setText("申请还货");
            txvTitle.setText("申请还货");
        } else {
            btnRight.setText(R.string.label_apply_for_of_btn_update_loading);
            txvTitle.setText(R.string.label_apply_for_of_lading_detail);
            edtVehicleNumber.setEnabled(false);
            edtPickWareHouse.setEnabled(false);
            edtDelivery.setEnabled(false);
            invokeDetail();
        }
    }

    private void setVisibilie() {
        // Hides the vehicle and delivery-person rows and shows the apply/cancel bar.
        findViewById(R.id.layVehicle).setVisibility(View.GONE);
        findViewById(R.id.laySenfPerson).setVisibility(View.GONE);
        layoutShowApplyFor.setVisibility(View.VISIBLE);
    }

    private void invokeDetail() {
        // Without the passed plan there is no ID to query, so nothing is fetched and the list
        // stays empty.
        if (mExtraBundleEntity == null) return;
        RequestLoadBill param = new RequestLoadBill();
        // The login's domain, account and person IDs go into every request. The reply arrives at
        // this activity's onAsyncGetInterfaceCompleted as AsyncResponseGiveBackChildDetail.
        param.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        param.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        param.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        JsonObject p = new JsonObject();
        p.addProperty("UnloadVehiclePlanID", mExtraBundleEntity.getUnloadVehiclePlanID());
        param.Parameters = p;
        new AsyncGetInterface<>(this, VehicleGiveReturnDetailUrlAction,
                param, this, AsyncResponseGiveBackChildDetail.class).execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnApplyCancel: {
                // Cancelling goes through a yes/no dialog. Only the yes button calls cancelBill;
                // no just dismisses the dialog.
                MessageUtils.showQuestionMessageBox(ApplyUnloadingBillDetailActivity_MPU.this, R.string.info_ensure_cancel, R.string.answer_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, R.string.answer_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelBill();
                    }
                });
                break;
            }
            case R.id.btnLeft:
                finish();
                break;
            case R.id.btnRight:
                clickRightBtn();
                break;
            case R.id.btnPrint:
                startPrint();
                break;
            case R.id.edtPickWareHouse:
                edtPickWareHouse.showDropDown();
                break;
            case R.id.edtVehicleNumber:
                edtVehicleNumber.showDropDown();
            default:
                break;

        }

    }

    /**
     * 更新当前的 还货单信息
     */
    private void clickRightBtn() {
        Intent intent = new Intent(this, ApplyUnloadingBillActivity_MPU.class);
        // Apply mode needs a warehouse already picked in onItemClick. The next screen then gets a
        // fresh entity that holds only the warehouse ID and name, as JSON.
        if (is_with_out_bill_operate) {//是否是申请卸货的操作
            if (mSelectWareHouse == null) {
                ToastEx.makeTextAndShowShort("请选仓库");
                return;
            }
            VehicleGiveBackEntity vehicleGiveBackEntity = new VehicleGiveBackEntity();
            vehicleGiveBackEntity.setWarehouseID(mSelectWareHouse.getTID());
            vehicleGiveBackEntity.setWarehouseName(mSelectWareHouse.getWarehouseName());
            intent.putExtra("接受外界传入的需要参数key", JsonUtils.toJson(vehicleGiveBackEntity));
        } else {
            // Edit mode needs isOutVehicle to pass; the message shown otherwise says the vehicle
            // has not returned. It also needs a non-empty loaded detail list, and it sends the
            // edit flag, the rows and the original plan as JSON.
            if (!LoadingUnloadingVehicleManager.isOutVehicle(this)) {
                MessageUtils.showErrorMessageBox(this, null, "当前车辆未回车不能修改申请单", false);
                return;
            }
            if (mListLoadVehicleBill.isEmpty()) {
                ToastEx.makeTextAndShowShort("没有还货单明细无法修改");
                return;
            }
            intent.putExtra("是否是编辑还货单key", true);
            intent.putExtra("接受外界传递的还货单明细 列表的key", JsonUtils.toJson(mListLoadVehicleBill));
            intent.putExtra("接受外界传入的需要参数key", JsonUtils.toJson(mExtraBundleEntity));
        }
        // When the apply screen returns, the first value its callback receives becomes this
        // screen's result and the screen closes, so the list screen can react.
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, Intent data) {
                setResult(requestCode);
                finish();
            }
        });
    }

    @Override
    protected void parseDetail(JSONObject orderDetail) throws Exception {
        // Turns one JSON row into a detail entity by copying, as strings, each key whose name is
        // non-empty and whose value is not JSON null. Example:
        // {"ProductID":"P1","Count":"5","Note":null} stores ProductID and Count and skips Note.
        VehicleProductDetailEntity_MPU detail = new VehicleProductDetailEntity_MPU();
        ContentValues v = new ContentValues();
        Iterator<String> iterator = orderDetail.keys();
        while (iterator.hasNext()) {
            String name = TextUtils.valueOfNoNull(iterator.next());
            if (TextUtils.isEmpty(name)) continue;
            if (orderDetail.isNull(name)) continue;
            v.put(name, TextUtils.valueOfNoNull(orderDetail.get(name)));
        }
        detail.setValues(v);
        // The fact load count starts equal to the planned Count, converted by NumberUtils.getInt;
        // for Count "5" it is 5.
        detail.setFactLoadCount(NumberUtils.getInt(detail.getCount()));
        mListLoadVehicleBill.add(detail);
        // The key is product ID and stock status joined as strings, so P1 and 01 give P101, and
        // rows that share both values map to the same key.
        mPidStatusUseTypeKeyAndEntityMap.put(detail.getProductID() + detail.getStockSatus(), detail);
    }

    /**
     * 获取还货的详细信息
     *
     * @see #VehicleGiveReturnDetailUrlAction
     */
    public static class AsyncResponseGiveBackChildDetail extends AsyncBaseEntity<ResponseGiveBackDetail> {
    }

    private static class ResponseGiveBackDetail {
        /**
         * The server returns the detail rows as one JSON-encoded string rather than a nested
         * array, so the callback parses it again with JSONArray.
         */
        public String UnloadVehiclePlanDetails;
    }

    @Override
    public void onAsyncGetInterfaceCompleted(AsyncResponseGiveBackChildDetail result) {
        if (result == null) {
            ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
            return;
        }
        // Result codes of 100 and above are treated as server errors, and the server's Message is
        // shown.
        if (result.ResultCode >= 100) {
            MessageUtils.showOkMessageBox(this, getString(R.string.label_Erro_Msg), result.Message);
            return;
        }
        // Rows are parsed in order. If a row throws, the rows already added stay in
        // mListLoadVehicleBill, refresh is skipped and a JSON error toast is shown.
        try {
            if (TextUtils.isEmpty(result.Data.UnloadVehiclePlanDetails)) {
                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
            } else {
                JSONArray orderDetails = new JSONArray(result.Data.UnloadVehiclePlanDetails);
                if (orderDetails.length() == 0) {
                    ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetOrderDetail));
                } else {
                    for (int index = 0; index < orderDetails.length(); index++) {
                        parseDetail(orderDetails.getJSONObject(index));
                    }
                    mInnerAdapter.refresh();
                }
            }
        } catch (Exception ex) {
            LogEx.e("获取提货单异常", ex);
            ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
        }
    }

    /**
     * 作废还货单
     */
    private void cancelBill() {
        // Builds the same login-based request as invokeDetail. When no plan was passed, Parameters
        // stays an empty object.
        RequestLoadBill param = new RequestLoadBill();
        param.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        param.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        param.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        JsonObject p = new JsonObject();
        if (mExtraBundleEntity != null) {
            p.addProperty("UnloadVehiclePlanID", mExtraBundleEntity.getUnloadVehiclePlanID());
        }
        param.Parameters = p;
        new AsyncGetInterface<>(ApplyUnloadingBillDetailActivity_MPU.this, GiveBackUrilAction, param, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChild>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseChild result) {
                if (result == null) {
                    ToastEx.makeTextAndShowLong(getString(R.string.label_NotResponseInfoMsg));
                } else if (result.ResultCode >= 100) {
                    MessageUtils.showOkMessageBox(mContext, getString(R.string.label_Erro_Msg), result.Message);
                } else {
                    // On success (code below 100) it shows a toast, sets RESULT_OK and closes, so
                    // the caller can reload.
                    ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        }, AsyncResponseChild.class).execute();

    }

    /**
     * The cancel reply has no data fields; the callback reads only ResultCode and Message from the
     * base entity.
     */
    private static class AsyncResponseChild extends AsyncBaseEntity<ResponseCancelBill> {
    }

    private static class ResponseCancelBill {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long itemId) {
        // The picker is told apart by the exact class name of its adapter. An adapter that matches
        // neither name falls into the warehouse branch, which casts the item to WareHouseEntity.
        // Each branch stores the choice, writes its name, moves the cursor to the end and closes
        // the dropdown.
        if (parent.getAdapter().getClass().getName().equals(LoadDeliveryPersonAdapter.class.getName())) {
            mSelectDeliveryPerson = (LoadDeliveryEntity) parent.getAdapter().getItem(position);
            edtDelivery.setText(mSelectDeliveryPerson.getPersonName());
            edtDelivery.setSelection(edtDelivery.length());
            edtDelivery.dismissDropDown();
            edtDelivery.setFocusable(true);
        } else if (parent.getAdapter().getClass().getName().equals(LoadVehicleAdapter.class.getName())) {
            mSelectVehicle = (LoadVehicleEntity) parent.getAdapter().getItem(position);
            edtVehicleNumber.setText(mSelectVehicle.getVehicleNumber());
            edtVehicleNumber.setSelection(edtVehicleNumber.length());
            edtVehicleNumber.dismissDropDown();
            edtVehicleNumber.setFocusable(true);
        } else {
            // In apply mode, clickRightBtn refuses to go on while this field is still null.
            mSelectWareHouse = (WareHouseEntity) parent.getAdapter().getItem(position);
            edtPickWareHouse.setText(mSelectWareHouse.getWarehouseName());
            edtPickWareHouse.setSelection(edtPickWareHouse.length());
            edtPickWareHouse.dismissDropDown();
            edtPickWareHouse.setFocusable(true);
        }
    }
}
