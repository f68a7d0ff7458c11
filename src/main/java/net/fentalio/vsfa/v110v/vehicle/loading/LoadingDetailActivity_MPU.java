/*
 * Detail screen for a vehicle loading bill in multi-unit mode, with two paths chosen by a boolean
 * intent extra. In no-bill loading, it fetches the selectable vehicles and delivery persons from
 * the server and the user picks a vehicle, warehouse and delivery person. For an existing bill, it
 * loads that bill's detail and locks the pickers. The right button first runs the monthly
 * stock-check reminder refresh, then opens the add/edit screen with either a newly assembled bill
 * or the existing bill's detail list. The selection fields, lists and adapters are inherited, and
 * onCreate only adjusts the layout for the no-bill path.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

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
import net.fentalio.vsfa.v110v.vehicle.add.WebApi4MonthlyPanDianReminder;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingDetailActivity_MPU extends LoadingBaseDetailActivity_MPU
{
    /**
     * In no-bill mode this only fetches the picker data. Otherwise it loads the bill detail and
     * disables all three picker fields, and passing 0 for each drawable clears every compound
     * drawable so they no longer look selectable.
     */
    @Override
    public void differByBill()
    {
        if(this.isNoApplyBillLoading()){
            this.invokeLoadVehicleAndDeliveryAsync();
        }else {
            this.invokeLoadVehicleDetailAsync();
            edtVehicleNumber.setEnabled(false);
            edtVehicleNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edtPickWareHouse.setEnabled(false);
            edtPickWareHouse.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edtDelivery.setEnabled(false);
            edtDelivery.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
    //region 车单与提货人查询
    /**
     * 查询可用车辆信息或送货人
     */
    private void invokeLoadVehicleAndDeliveryAsync() {
        // The response is deserialised as AsyncResponseVD, whose Data carries one JSON string
        // holding both the Vehicles and DeliveryPersons arrays.
        new AsyncGetInterface<>(this, "VehicleCall.VSFAData.GetVehicleAndDeliveryPerson",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVD>(){

                @Override
                public void onAsyncGetInterfaceCompleted(AsyncResponseVD responseVD)
                {
                    // A null response is treated as a network failure and nothing is parsed.
                    if (responseVD == null)
                    {
                        ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
                        return;
                    }
                    if (responseVD.isResultHadError())
                    {
                        ToastEx.makeTextAndShowLong(responseVD.Message);
                        return;
                    }
                    try
                    {
                        // An empty payload shows a no-data message and leaves the adapters
                        // untouched.
                        if(TextUtils.isEmpty(responseVD.Data.VehicleAndDeliveryPerson)){
                            ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                            return;
                        }
                        JSONObject vehicleAndDeliverys = new JSONObject(responseVD.Data.VehicleAndDeliveryPerson);
                        // getJSONArray throws if the key is absent; the catch below turns that
                        // into the JSON error toast.
                        JSONArray vehicleArray = vehicleAndDeliverys.getJSONArray("Vehicles");
                        for (int i = 0, count = vehicleArray.length(); i < count; i++) {
                            // Entries are appended to the inherited list, not written over it.
                            mLoadVehicles.add(JsonUtils.fromJSONObject(vehicleArray.getJSONObject(i),LoadVehicleEntity.class));
                        }
                        // Delivery persons go through the inherited parseDeliveryJson; the check
                        // below then tests mDeliveryPersons.
                        parseDeliveryJson(vehicleAndDeliverys.getJSONArray("DeliveryPersons"));
                        //判断是否 有车辆与运输人
                        if (mLoadVehicles.isEmpty() || mDeliveryPersons.isEmpty())
                        {
                            // This is only a warning: the adapters are still refreshed even when
                            // one list is empty.
                            ToastEx.makeTextAndShowShort(getString(R.string.label_DownLoadErrorMsg));
                        }
                        mVehicleAdapter.setOriginalItems(mLoadVehicles);
                        mVehicleAdapter.refresh();
                        mDeliveryPersonAdapter.setOriginalItems(mDeliveryPersons);
                        mDeliveryPersonAdapter.refresh();
                    } catch (Exception e)
                    {
                        // Any parse failure lands here; vehicles added before the failure stay in
                        // mLoadVehicles.
                        LogEx.i("获取提货单异常", e);
                        ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                    }
                }
            }, AsyncResponseVD.class).execute();
    }
    /**
     * Gives AsyncGetInterface a concrete class to deserialise into, with Data typed as
     * ResponseVehicleAndDelivery.
     */
    private static class AsyncResponseVD extends AsyncBaseEntity<ResponseVehicleAndDelivery> {

    }
    //endregion 车单与提货人查询

    private boolean isNoApplyBillLoading() {
        // A missing extra defaults to false, which selects the existing-bill path everywhere this
        // is checked.
        return getIntent().getBooleanExtra("是否无单操作key", false);
    }

    @Override
    public void onClick(View v)
    {
        // The right button is intercepted. After the reminder refresh completes,
        // onClick_NoApplyBillLoadingNow runs; all other clicks go to the base handler.
        if(v.getId()==R.id.btnRight){
            WebApi4MonthlyPanDianReminder.refreshOnlineWithDialog(this, this::onClick_NoApplyBillLoadingNow);
            return;
        }
        super.onClick(v);
    }

    private void onClick_NoApplyBillLoadingNow() {
        Intent intent = new Intent(this, LoadingAddOrEditActivity_MPU.class);
        if (this.isNoApplyBillLoading()) {
            // All three selections are required before a bill can be built; if any is null, the
            // user gets a toast and nothing starts.
            if(mSelectVehicle == null
            || mSelectDeliveryPerson == null
            || mSelectWareHouse == null){
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1594));
                return;
            }
            // The bill is assembled only from the three selections, serialised to JSON, and sent
            // with the no-bill flag set to true so the next screen takes the same path.
            VehicleLoadingBillEntity vehicleLoadingBillEntity = new VehicleLoadingBillEntity();
            vehicleLoadingBillEntity.setAccountID(mSelectDeliveryPerson.getAccountD());
            vehicleLoadingBillEntity.setPersonID(mSelectDeliveryPerson.getPersonID());
            vehicleLoadingBillEntity.setPersonName(mSelectDeliveryPerson.getPersonName());
            vehicleLoadingBillEntity.setVehicleID(mSelectVehicle.getVehicleID());
            vehicleLoadingBillEntity.setVehicleNumber(mSelectVehicle.getVehicleNumber());
            vehicleLoadingBillEntity.setWarehouseID(mSelectWareHouse.getTID());
            vehicleLoadingBillEntity.setWarehouseName(mSelectWareHouse.getWarehouseName());
            intent.putExtra("接受外界传递的装车单key", JsonUtils.toJson(vehicleLoadingBillEntity));
            intent.putExtra("是否无单操作key",true);
        }else if (mListLoadVehicleBill.isEmpty()) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1393));
            return;
        }else{
            // Sends the detail list together with the bill returned by the inherited
            // getExtraVehicleBillEntity.
            intent.putExtra("接受外界传递的装车单明细 列表的key", JsonUtils.toJson(mListLoadVehicleBill));
            intent.putExtra("接受外界传递的装车单key", JsonUtils.toJson(getExtraVehicleBillEntity()));
        }
        this.startActivityForResult(intent, new AvoidOnActivityResultListener()
        {
            @Override
            public void onActivityResult(int requestCode, Intent data)
            {
                // When the returned code equals RESULT_OK, it is passed on as this screen's result
                // and the screen closes, so the caller sees the outcome.
                if (requestCode == RESULT_OK)
                {//操作成功则回传结果并关闭本页
                    setResult(requestCode);
                    finish();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // No-bill layout: sets the title, shows the right button, unhides the rows containing the
        // three pickers and hides the apply-for section.
        if(this.isNoApplyBillLoading()){
            ((TextView) findViewById(R.id.txvTitle)).setText(TextUtils.getString(R.string.z2175));
            btnRight.setVisibility(View.VISIBLE);
            ((View)edtVehicleNumber.getParent()).setVisibility(View.VISIBLE);
            ((View)edtPickWareHouse.getParent()).setVisibility(View.VISIBLE);
            ((View)edtDelivery.getParent()).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutShowApplyFor).setVisibility(View.GONE);
        }
    }

    /**
     * Target of the response Data field; only the combined JSON string is read from it.
     */
    private static class ResponseVehicleAndDelivery
    {
        /* 含 Vehicles 与 DeliveryPersons 两个数组的JSON */
        public String VehicleAndDeliveryPerson;

    }
}
