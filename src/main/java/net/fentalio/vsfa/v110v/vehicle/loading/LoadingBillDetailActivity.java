/*
 * Shows a pickup bill's details or, when opened for loading without a bill, lets the user choose a
 * vehicle, a delivery person and a warehouse before opening LoadingActivity. differByBill picks
 * the mode from an intent flag. Bill mode loads the bill detail and locks the vehicle, warehouse
 * and delivery fields. No-bill mode fetches vehicles and delivery persons from the server into the
 * two adapters. The action button passes the chosen data to LoadingActivity as JSON extras, and
 * when LoadingActivity returns success this screen passes that result on and finishes.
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
 * 提货单明细及无单装车操作
 */
public class LoadingBillDetailActivity extends AbsBaseLoadingDetailActivity {
    /**
     * Action name handed to AsyncGetInterface for the vehicle and delivery person query.
     */
    public static final String UrlActionLoadVehicleAndDelivery = "VehicleCall.VSFAData.GetVehicleAndDeliveryPerson";

    //如果是装车单明细页面 直接获取数据

    @Override
    public void differByBill() {
        // Defaults to bill mode when the extra is absent.
        is_with_out_load = getIntent().getBooleanExtra("是否无单操作key", false);
        if (!is_with_out_load) {
            invokeLoadVehicleDetailAsync();
            edtVehicleNumber.setEnabled(false);
            edtPickWareHouse.setEnabled(false);
            edtDelivery.setEnabled(false);
        } else {
            invokeLoadVehicleAndDeliveryAsync();
        }
    }

    //如果是无单操作页面，需要查询出可装车的车辆和配送人员
    private void invokeLoadVehicleAndDeliveryAsync() {
        new AsyncGetInterface<AsyncResponseVD>(this, UrlActionLoadVehicleAndDelivery, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVD>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseVD response) {
                // A null response is treated as a network failure. A ResultCode of 100 or more is
                // a server error, whose message is shown. Only lower codes are parsed.
                if (response == null) {
                    ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
                } else if (response.ResultCode >= 100) {
                    ToastEx.makeTextAndShowLong(response.Message);
                } else {
                    try {
                        // The payload is a JSON object in string form holding "Vehicles" and
                        // "DeliveryPersons" arrays; an empty payload stops here with a toast.
                        if (TextUtils.isEmpty(response.Data.VehicleAndDeliveryPerson)) {
                            ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                            return;
                        }
                        JSONObject json = new JSONObject(response.Data.VehicleAndDeliveryPerson);
                        JSONArray jsonArrayVehicle = json.getJSONArray("Vehicles");
                        // Vehicles are appended to mLoadVehicles without clearing it first.
                        for (int i = 0; i < jsonArrayVehicle.length(); i++) {
                            mLoadVehicles.add(JsonUtils.fromJSONObject(jsonArrayVehicle.getJSONObject(i), LoadVehicleEntity.class));
                        }
                        JSONArray jsonArrayDelivery = json.getJSONArray("DeliveryPersons");
                        parseDeliveryJson(jsonArrayDelivery);
                        // An empty vehicle or delivery list only triggers a short warning; the
                        // adapters are still bound with whatever was parsed.
                        if (mLoadVehicles.isEmpty() || mDeliveryPersons.isEmpty()) {
                            ToastEx.makeTextAndShowShort(getString(R.string.label_DownLoadErrorMsg));
                        }
                        mVehicleAdapter.setOriginalItems(mLoadVehicles);
                        mVehicleAdapter.refresh();
                        mDeliveryPersonAdapter.setOriginalItems(mDeliveryPersons);
                        mDeliveryPersonAdapter.refresh();
                    } catch (Exception e) {
                        LogEx.i("获取提货单异常", e);
                        ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                    }
                }
            }
        }, AsyncResponseVD.class).execute();
    }

    //下面是获取数据返回的实体类
    private static class AsyncResponseVD extends AsyncBaseEntity<ResponseVehicleAndDelivery> {
    }

    /**
     * Holds the payload as raw JSON text, which the completion listener parses into vehicles and
     * delivery persons.
     */
    private static class ResponseVehicleAndDelivery {
        public String VehicleAndDeliveryPerson;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnRight) {//生成装车单
            Intent intent = new Intent(this, LoadingActivity.class);
            // No-bill mode needs all three selections. The bill entity carries the person's
            // account ID, person ID and name, the vehicle's ID and number, and the warehouse TID.
            if (is_with_out_load) {
                if (mSelectVehicle == null || mSelectDeliveryPerson == null || mSelectWareHouse == null) {
                    ToastEx.makeTextAndShowShort("请选车辆、人员或仓库");
                    return;
                }

                VehicleLoadingBillEntity vehicleLoadingBillEntity = new VehicleLoadingBillEntity();
                vehicleLoadingBillEntity.setAccountID(mSelectDeliveryPerson.getAccountD());
                vehicleLoadingBillEntity.setPersonID(mSelectDeliveryPerson.getPersonID());
                vehicleLoadingBillEntity.setPersonName(mSelectDeliveryPerson.getPersonName());
                vehicleLoadingBillEntity.setVehicleID(mSelectVehicle.getVehicleID());
                vehicleLoadingBillEntity.setVehicleNumber(mSelectVehicle.getVehicleNumber());
                vehicleLoadingBillEntity.setWarehouseID(mSelectWareHouse.getTID());

                intent.putExtra("接受外界传递的装车单key", JsonUtils.toJson(vehicleLoadingBillEntity));
            } else {
                // Bill mode needs at least one bill detail line. It then sends mAllConventProduct
                // and the bill entity from getExtraVehicleBillEntity.
                if (mListLoadVehicleBill.isEmpty()) {
                    ToastEx.makeTextAndShowShort("没有提货单明细无法装车");
                    return;
                }
                intent.putExtra("接受外界传递的装车单明细 列表的key", JsonUtils.toJson(mAllConventProduct));

                intent.putExtra("接受外界传递的装车单key", JsonUtils.toJson(getExtraVehicleBillEntity()));
            }
            startActivityForResult(intent, new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    // Only RESULT_OK from LoadingActivity is passed back and closes this screen;
                    // any other result leaves it open.
                    if (resultCode == RESULT_OK) {
                        setResult(resultCode);
                        finish();

                    }
                }
            });

        } else {
            // Any other clicked view is handled by the base detail activity.
            super.onClick(v);
        }
    }
}
