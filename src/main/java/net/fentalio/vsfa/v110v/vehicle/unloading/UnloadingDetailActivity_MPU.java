/*
 * Drives the multi-unit vehicle return detail screen in one of two modes, chosen by a boolean
 * intent extra. In the no-bill mode it fetches free vehicles from the server into the vehicle
 * dropdown, and the user picks a warehouse and a vehicle. In the bill mode it fills the header
 * fields from a JSON extra, locks them and loads the bill's lines; the parse override turns each
 * product JSON object into an entry in mListLoadVehicleBill, a lookup map and running totals. The
 * right button opens the add/edit screen, and a RESULT_OK from it is passed back to the caller
 * before this screen closes.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.Iterator;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.LoadDeliveryEntity;
import net.fentalio.vsfa.v002v.entity.LoadVehicleEntity;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadDeliveryPersonAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadVehicleAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnloadingDetailActivity_MPU extends UnloadingBaseDetailActivity_MPU {



    /**
     * Both modes read the same JSON string key. The no-bill launch from UnloadingListActivity sets
     * only the boolean extra, so there the JSON is empty and the warehouse and vehicle fields
     * start blank.
     */
    @Override
    protected void changeName(){
        String json = getIntent().getExtras().getString("\u63a5\u53d7\u5916\u754c\u4f20\u9012\u7684\u5378\u8d27json\u5bf9\u8c61");
        if (!TextUtils.isEmpty(json)) {
            mExtraBundleEntity = VehicleGiveBackEntity.ojson2Vehicle(json);
            edtPickWareHouse.setText(mExtraBundleEntity.getWarehouseName());
            edtVehicleNumber.setText(mExtraBundleEntity.getVehicleNumber());
        }

        //判断是否是不用申请单下的还货操作
        is_with_out_bill_operate = getIntent().getBooleanExtra("\u662f\u5426\u7533\u8bf7\u8fd8\u8d27\u64cd\u4f5ckey", false);
        // The no-bill mode keeps the vehicle, warehouse and delivery fields editable and fills the
        // vehicle dropdown from the server.
        if (is_with_out_bill_operate) {//不用申请单的还货操作
            btnRight.setText(R.string.label_UnloadVehicle);
            txvTitle.setText(R.string.label_NoOrderUnloadVehicle);
            executeFreeVehicleAsync();
        } else {
            btnRight.setText(R.string.label_UnloadVehicle);
            txvTitle.setText(R.string.label_apply_for_of_lading_detail);
            // Passing 0 to setCompoundDrawablesWithIntrinsicBounds removes every side drawable, so
            // the disabled fields no longer show their picker icons.
            edtVehicleNumber.setEnabled(false);
            edtVehicleNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edtPickWareHouse.setEnabled(false);
            edtPickWareHouse.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edtDelivery.setEnabled(false);
            edtDelivery.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            invokeDetail();
        }
    }


    /**
     * A null result means no response came back and shows the network toast. A server-side error
     * shows result.Message in a dialog. Otherwise each vehicle is appended to mLoadVehicles and
     * mVehicleAdapter is refreshed so the dropdown shows them.
     */
    private void executeFreeVehicleAsync() {
        final AsyncGetInterface<AsyncResponseUninstallFreeVehicleChild> asyncUpdate = new AsyncGetInterface<>(this, "VehicleCall.VSFAData.GetFreeVehicle", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseUninstallFreeVehicleChild>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseUninstallFreeVehicleChild result) {
                if (result == null) {
                    ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
                    return;
                }
                if (result.isResultHadError()) {
                    MessageUtils.showOkMessageBox(mContext, getString(R.string.label_message), result.Message);
                    return;
                }
                try {
                    // FreeVehicles is JSON array text nested inside the response, so it is parsed
                    // separately; an empty string and an empty array "[]" get different toasts.
                    if (TextUtils.isEmpty(result.Data.FreeVehicles)) {
                        ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                        return;
                    }
                    JSONArray vehicles = new JSONArray(result.Data.FreeVehicles);
                    if (vehicles.length() == 0) {
                        ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetVechileInfoMsg));
                        return;
                    }
                    // Entries are appended to mLoadVehicles without clearing it first.
                    for (int i = 0; i < vehicles.length(); i++) {
                        JSONObject jsobj = vehicles.getJSONObject(i);
                        mLoadVehicles.add(JsonUtils.fromJSONObject(jsobj, LoadVehicleEntity.class));
                    }
                    mVehicleAdapter.refresh();
                } catch (Exception ex) {
                    LogEx.e("获取提货单异常", ex);
                    ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                }
            }
        }, AsyncResponseUninstallFreeVehicleChild.class);
        asyncUpdate.execute();
    }

    /**
     * Copies each key of the product object whose value is not JSON null into ContentValues as a
     * string, and builds the line entity from those values.
     */
    @Override
    protected void invokeDetail_onAsyncGetInterfaceCompleted_parseProductDetail(JSONObject jsobj) throws Exception {

        VehicleProductDetailEntity_MPU entityMPU = new VehicleProductDetailEntity_MPU();
        ContentValues values = new ContentValues();
        Iterator<String> it = jsobj.keys();
        while (it.hasNext()) {
            String key = TextUtils.valueOfNoNull(it.next());
            if (!TextUtils.isEmpty(key) && !jsobj.isNull(key))
                values.put(key, TextUtils.valueOfNoNull(jsobj.get(key)));
        }
        entityMPU.setValues(values);
        // Set after setValues, so FactLoadCount is "0" whatever the JSON held.
        entityMPU.setFactLoadCount("0");

        mListLoadVehicleBill.add(entityMPU);
        // The map key is the product ID joined directly to the stock status, for example "P12" and
        // "1" give "P121". A later line with the same pair replaces the earlier map entry, while
        // both lines stay in the list.
        mPidStatusUseTypeKeyAndEntityMap.put(entityMPU.getProductID() + entityMPU.getStockSatus(), entityMPU);

        // Adds the line's count, actual count and price to the totals kept per product ID and unit
        // name; the string fields are converted to int or BigDecimal first.
        mTotalInfo.addCountByProductIdAndUnitName(entityMPU.getProductID(), entityMPU.getProductUnit(),
                Utils.obj2int(entityMPU.getCount()), Utils.obj2int(entityMPU.getActualCount()), Utils.obj2BigDecimal(entityMPU.getLoadUnloadVehiclePrice()));
    }

    /**
     * The three autocomplete fields share this listener, and the adapter's class name tells which
     * dropdown was clicked. Any adapter other than the delivery-person or vehicle adapter is
     * treated as the warehouse list. Each pick is stored in an mSelect field, which
     * onRightBtnClick checks later, and the cursor is moved to the end of the text.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
            mSelectWareHouse = (WareHouseEntity) parent.getAdapter().getItem(position);
            edtPickWareHouse.setText(mSelectWareHouse.getWarehouseName());
            edtPickWareHouse.setSelection(edtPickWareHouse.length());
            edtPickWareHouse.dismissDropDown();
            edtPickWareHouse.setFocusable(true);
        }
    }


    @Override
    protected void onRightBtnClick() {
        Intent intent = new Intent(UnloadingDetailActivity_MPU.this, UnloadingAddOrEditActivity_MPU.class);
        if (is_with_out_bill_operate) {//不用申请单的还货
            // Selections are stored only in onItemClick, so a warehouse or vehicle name typed
            // without picking from the dropdown still counts as missing.
            if (mSelectWareHouse == null || mSelectVehicle == null) {
                ToastEx.makeTextAndShowShort(getString(R.string.info_chooseWarehouseOrVehicles));
                return;
            }
            // The header sent to the add/edit screen carries only the IDs and names of the chosen
            // warehouse and vehicle.
            VehicleGiveBackEntity mVehicle = new VehicleGiveBackEntity();
            mVehicle.setWarehouseID(mSelectWareHouse.getTID());
            mVehicle.setWarehouseName(mSelectWareHouse.getWarehouseName());
            mVehicle.setVehicleID(mSelectVehicle.getVehicleID());
            mVehicle.setVehicleNumber(mSelectVehicle.getVehicleNumber());
            intent.putExtra("\u76ee\u6807\u4ed3\u5e93\u76f8\u5173\u4fe1\u606f", JsonUtils.toJson(mVehicle));
        } else {

            // The bill mode needs at least one loaded line before it can go on.
            if (mListLoadVehicleBill.isEmpty()) {
                ToastEx.makeTextAndShowShort(getString(R.string.label_Info_CantModifyMsg));//没有待还货商品
                return;
            }
            intent.putExtra("\u63a5\u53d7\u5916\u754c\u4f20\u9012\u7684\u8fd8\u8d27\u5355\u660e\u7ec6 \u5217\u8868\u7684key", JsonUtils.toJson(mListLoadVehicleBill));
            intent.putExtra("\u76ee\u6807\u4ed3\u5e93\u76f8\u5173\u4fe1\u606f", JsonUtils.toJson(mExtraBundleEntity));
        }

        // Only RESULT_OK is passed through: this screen sets the same code and finishes. Any other
        // result leaves the user on this screen.
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == RESULT_OK) {
                    setResult(resultCode);
                    finish();
                }
            }
        });
    }

    /**
     * Response payload whose FreeVehicles holds the vehicle list as JSON text, which
     * executeFreeVehicleAsync parses.
     */
    private static class ResponseFreeVehicle {
        public String FreeVehicles;
    }
    /**
     * Typed wrapper handed to AsyncGetInterface, giving the callback isResultHadError, Message and
     * Data.
     */
    private static class AsyncResponseUninstallFreeVehicleChild extends AsyncBaseEntity<ResponseFreeVehicle> {}



}
