/*
 * Shows a pickup bill's detail in multi-unit mode and sends the user on to LoadingActivity_MPU to
 * load the vehicle. On start, differByBill reads a flag from the intent. With a bill, it loads the
 * bill's detail and locks the vehicle, warehouse and delivery fields. Without a bill, it fetches
 * vehicles and delivery persons from the server and fills the two pickers. The right button builds
 * the loading screen's extras from either the user's choices or the loaded detail list. When
 * loading reports RESULT_OK, this screen passes that result up and closes.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.content.Intent;
import android.view.View;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.LoadVehicleEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提货单明细
 */
public class LoadingBillDetailActivity_MPU extends AbsBaseLoadingDetailActivity_MPU {

    @Override
    public void differByBill() {
        // The flag is kept in a field because onClick reads it later to decide how the loading
        // extras are built.
        is_with_out_load = getIntent().getBooleanExtra("是否无单操作key", false);
        if (!is_with_out_load){
            invokeLoadVehicleDetailAsync();
            // A bill already fixes vehicle, warehouse and delivery person, so these inputs are
            // disabled here, and only in bill mode.
            edtVehicleNumber.setEnabled(false);
            edtPickWareHouse.setEnabled(false);
            edtDelivery.setEnabled(false);
        }else {
            invokeLoadVehicleAndDeliveryAsync();
        }
    }
    
    /**
     * Server action name that AsyncGetInterface calls to fetch the vehicles and delivery persons
     * for no-bill mode.
     */
    public static final String UrlActionLoadVehicleAndDelivery = "VehicleCall.VSFAData.GetVehicleAndDeliveryPerson";

    //获取车辆、人员
    private void invokeLoadVehicleAndDeliveryAsync() {
        new AsyncGetInterface<AsyncResponseVD>(this, UrlActionLoadVehicleAndDelivery, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVD>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseVD result) {
                // A null result is reported as a network error. A ResultCode of 100 or more is
                // treated as a server failure and its Message is shown, so 99 still goes on to
                // parsing.
                if (result == null) {
                    ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
                    return;
                }
                if (result.ResultCode >= 100) {
                    ToastEx.makeTextAndShowLong(result.Message);
                    return;
                }

                try {
                    // The payload arrives as a JSON string and is parsed by hand. A null Data
                    // throws inside the try, so it ends with the JSON-error toast.
                    if (TextUtils.isEmpty(result.Data.VehicleAndDeliveryPerson)){
                        ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                        return;
                    }
                    // The expected shape is an object with "Vehicles" and "DeliveryPersons"
                    // arrays. If either key is missing, getJSONArray throws and the catch below
                    // shows the JSON-error toast.
                    JSONObject jsonObject = new JSONObject(result.Data.VehicleAndDeliveryPerson);
                    JSONArray vehicleJSONArray = jsonObject.getJSONArray("Vehicles");
                    for (int i = 0; i < vehicleJSONArray.length(); i++) {
                        JSONObject jsonObject2 = vehicleJSONArray.getJSONObject(i);
                        LoadVehicleEntity loadVehicleEntity = JsonUtils.fromJSONObject(jsonObject2, LoadVehicleEntity.class);
                        mLoadVehicles.add(loadVehicleEntity);
                    }
                    JSONArray jsonArray = jsonObject.getJSONArray("DeliveryPersons");
                    parseDeliveryJson(jsonArray);

                    // An empty list only triggers a warning. Both adapters are still refreshed, so
                    // the pickers show whatever did arrive.
                    if (mLoadVehicles.isEmpty() || mDeliveryPersons.isEmpty()) {
                        ToastEx.makeTextAndShowShort(LoadingBillDetailActivity_MPU.this.getString(R.string.label_DownLoadErrorMsg));
                    }
                    mVehicleAdapter.setOriginalItems(mLoadVehicles);
                    mVehicleAdapter.refresh();
                    mDeliveryPersonAdapter.setOriginalItems(mDeliveryPersons);
                    mDeliveryPersonAdapter.refresh();
                } catch (Exception ex) {
                    LogEx.i("获取提货单异常",ex);
                    ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                }
            }
        }, AsyncResponseVD.class).execute();
    }

    /**
     * Fixes the generic type, so AsyncGetInterface can be given AsyncResponseVD.class to build the
     * response object.
     */
    private static class AsyncResponseVD extends AsyncBaseEntity<ResponseVehicleAndDelivery> {

    }

    private static class ResponseVehicleAndDelivery {
        /**
         * Raw JSON text that the callback above splits into vehicles and delivery persons.
         */
        public String VehicleAndDeliveryPerson;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btnRight:
                Intent intent = new Intent(this,LoadingActivity_MPU.class);
                if (is_with_out_load){ //是否无单功能
                    // In no-bill mode, vehicle, delivery person and warehouse must all be chosen.
                    // If any is missing, a toast is shown and nothing starts.
                    if (mSelectVehicle == null || mSelectDeliveryPerson == null || mSelectWareHouse == null) {
                        ToastEx.makeTextAndShowShort("请选车辆、人员或仓库");
                        return;
                    }
                    // Builds a new bill holding only the IDs and names taken from the three
                    // selections.
                    VehicleLoadingBillEntity of_load_entity = new VehicleLoadingBillEntity();
                    of_load_entity.setAccountID(mSelectDeliveryPerson.getAccountD());
                    of_load_entity.setPersonID(mSelectDeliveryPerson.getPersonID());
                    of_load_entity.setPersonName(mSelectDeliveryPerson.getPersonName());
                    of_load_entity.setVehicleID(mSelectVehicle.getVehicleID());
                    of_load_entity.setVehicleNumber(mSelectVehicle.getVehicleNumber());
                    of_load_entity.setWarehouseID(mSelectWareHouse.getTID());
                    intent.putExtra("接受外界传递的装车单key", JsonUtils.toJson(of_load_entity));
                }else {
                    // With a bill, loading needs at least one detail row. An empty list blocks the
                    // jump.
                    if (mListLoadVehicleBill.isEmpty()){
                        ToastEx.makeTextAndShowShort("没有提货单明细无法装车");
                        return;
                    }
                    // The detail list and the bill entity go across as JSON strings, under keys
                    // the loading screen reads.
                    intent.putExtra("接受外界传递的装车单明细 列表的key",JsonUtils.toJson(mListLoadVehicleBill));
                    intent.putExtra("接受外界传递的装车单key",JsonUtils.toJson(getExtraVehicleBillEntity()));
                }
                // Only RESULT_OK is passed up before finishing. Any other result leaves this
                // screen open, so the user can retry.
                startActivityForResult(intent, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == RESULT_OK) {
                            LoadingBillDetailActivity_MPU.this.setResult(resultCode);
                            LoadingBillDetailActivity_MPU.this.finish();
                        }
                    }
                });
                break;
            default:
                // Every other click is left to the base class.
                super.onClick(view);
                break;
        }
    }
}
