/*
 * Detail screen for a loading bill that runs in one of two modes, chosen by a boolean intent
 * extra. In no-bill mode, onCreate shows the vehicle, warehouse and delivery rows and the right
 * button, and differByBill downloads the vehicle and delivery-person choices into their adapters.
 * Otherwise differByBill loads the bill's detail and locks those three fields. The right button
 * opens LoadingAddOrEditActivity with the bill serialized as JSON, plus the product list in bill
 * mode. An OK result from that screen is passed back through setResult before this screen
 * finishes.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.app.Activity;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingDetailActivity extends LoadingBaseDetailActivity
{

    @Override
    public void differByBill()
    {
        // Only the no-bill mode needs pick lists. A bill already fixes its vehicle, warehouse and
        // delivery person.
        if(isNoApplyBillLoading())
        {
            invokeLoadVehicleAndDeliveryAsync();
        }
        else
        {
            invokeLoadVehicleDetailAsync();
            // Disabling each field and removing its drawable makes the bill's values read-only.
            edtVehicleNumber.setEnabled(false);
            edtVehicleNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edtPickWareHouse.setEnabled(false);
            edtPickWareHouse.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edtDelivery.setEnabled(false);
            edtDelivery.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

    }
    /**
     * 异步获取车辆和配送人员列表
     */
    private void invokeLoadVehicleAndDeliveryAsync()
    {
        // Unlike the bill-list request, this call passes no argument object.
        AsyncGetInterface<AsyncResponseVD> detailAsync = new AsyncGetInterface<>(
                this,
                "VehicleCall.VSFAData.GetVehicleAndDeliveryPerson",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVD>()
                {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseVD child)
                    {
                        if (child == null)
                        {
                            ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
                            return;
                        }
                        if (child.isResultHadError())
                        {
                            // A server error is shown as a short-lived toast, not a dialog.
                            ToastEx.makeTextAndShowLong(child.Message);
                            return;
                        }
                        try
                        {
                            if(TextUtils.isEmpty(child.Data.VehicleAndDeliveryPerson))
                            {
                                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                                return;
                            }
                            // The payload must be an object with "Vehicles" and "DeliveryPersons"
                            // arrays. A missing key throws, which lands in the catch below.
                            JSONObject json = new JSONObject(child.Data.VehicleAndDeliveryPerson);
                            JSONArray vehicles = json.getJSONArray("Vehicles");
                            for (int i = 0; i < vehicles.length(); i++)
                            {
                                // Vehicles are appended to mLoadVehicles, a list kept by the base
                                // class, and that list is not cleared first.
                                mLoadVehicles.add(JsonUtils.fromJSONObject(vehicles.getJSONObject(i), LoadVehicleEntity.class));
                            }

                            parseDeliveryJson(json.getJSONArray("DeliveryPersons"));
                            // If either list comes back empty a warning is shown, but the adapters
                            // are still filled with what arrived.
                            if (mLoadVehicles.isEmpty() || mDeliveryPersons.isEmpty())
                            {
                                ToastEx.makeTextAndShowShort(getString(R.string.label_DownLoadErrorMsg));
                            }
                            mVehicleAdapter.setOriginalItems(mLoadVehicles);
                            mVehicleAdapter.refresh();
                            mDeliveryPersonAdapter.setOriginalItems(mDeliveryPersons);
                            mDeliveryPersonAdapter.refresh();
                        }
                        catch (Exception e)
                        {
                            LogEx.i("获取提货单异常", e);
                            ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                        }
                    }
                },
                AsyncResponseVD.class);
        detailAsync.execute();
    }

    private boolean isNoApplyBillLoading()
    {
        // Defaults to false, so a missing extra means the bill-based mode.
        return getIntent().getBooleanExtra("\u662f\u5426\u65e0\u5355\u64cd\u4f5ckey", false);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btnRight)
        {
            Intent intent = new Intent(this, LoadingAddOrEditActivity.class);
            //无单装车
            if (isNoApplyBillLoading())
            {
                // All three choices are required before a bill can be made. Otherwise the p1594
                // message is shown and nothing is launched.
                if(mSelectVehicle == null ||mSelectDeliveryPerson == null ||mSelectWareHouse == null)
                {
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1594));
                    return;
                }
                // Builds a bill from only the chosen person, vehicle and warehouse IDs and names,
                // serialized under the same key the bill mode uses.
                VehicleLoadingBillEntity billEntity = new VehicleLoadingBillEntity();
                billEntity.setAccountID(mSelectDeliveryPerson.getAccountD());
                billEntity.setPersonID(mSelectDeliveryPerson.getPersonID());
                billEntity.setPersonName(mSelectDeliveryPerson.getPersonName());
                billEntity.setVehicleID(mSelectVehicle.getVehicleID());
                billEntity.setVehicleNumber(mSelectVehicle.getVehicleNumber());
                billEntity.setWarehouseID(mSelectWareHouse.getTID());
                billEntity.setWarehouseName(mSelectWareHouse.getWarehouseName());
                intent.putExtra("\u63a5\u53d7\u5916\u754c\u4f20\u9012\u7684\u88c5\u8f66\u5355key", JsonUtils.toJson(billEntity));
                // The no-bill flag is passed on under the same key this screen reads.
                intent.putExtra("\u662f\u5426\u65e0\u5355\u64cd\u4f5ckey", true);
            }
            else
            {
                // Bill mode needs loaded detail lines. An empty list shows p1393 and stops.
                if (mListLoadVehicleBill.isEmpty())
                {
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1393));
                    return;
                }
                intent.putExtra("\u63a5\u53d7\u5916\u754c\u4f20\u9012\u7684\u88c5\u8f66\u5355\u660e\u7ec6 \u5217\u8868\u7684key", JsonUtils.toJson(mAllConventProduct));
                intent.putExtra("\u63a5\u53d7\u5916\u754c\u4f20\u9012\u7684\u88c5\u8f66\u5355key", JsonUtils.toJson(getExtraVehicleBillEntity()));
            }
            startActivityForResult(intent, new AvoidOnActivityResultListener()
            {
                @Override
                public void onActivityResult(int resultCode, Intent data)
                {
                    // Only OK is passed back, and this screen closes with it. Any other result
                    // leaves the detail screen open.
                    if (resultCode == Activity.RESULT_OK)
                    {
                        setResult(resultCode);
                        finish();
                    }
                }
            });
        }
        else
            super.onClick(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The no-bill layout replaces the title, reveals the right button and the three entry
        // rows, and hides the apply-for section.
        if(isNoApplyBillLoading())
        {
            ((TextView)this.findViewById(R.id.txvTitle)).setText(TextUtils.getString(R.string.z2175));
            btnRight.setVisibility(View.VISIBLE);
            ((View)edtVehicleNumber.getParent()).setVisibility(View.VISIBLE);
            ((View)edtPickWareHouse.getParent()).setVisibility(View.VISIBLE);
            ((View)edtDelivery.getParent()).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutShowApplyFor).setVisibility(View.GONE);
        }
    }


    /**
     * Reply wrapper whose Data holds the vehicle and delivery-person JSON object as a string.
     */
    private static class AsyncResponseVD extends AsyncBaseEntity<ResponseVehicleAndDelivery>
    {

    }

    private static class ResponseVehicleAndDelivery
    {
        public String VehicleAndDeliveryPerson;


    }

}
