/*
 * Multi-product-unit version of the apply bill detail screen. It overrides three hooks of
 * UnloadingBaseDetailActivity_MPU. changeName reads the extras and sets read-only or apply mode.
 * The per-row parse hook builds VehicleProductDetailEntity_MPU rows and adds their counts and
 * price to mTotalInfo. onRightBtnClick opens UnloadingApplyBillAddOrEditActivity_MPU for a new
 * apply or an edit.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading.applybill;

import android.content.ContentValues;
import android.content.Intent;

import java.util.Iterator;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.unloading.UnloadingBaseDetailActivity_MPU;

import org.json.JSONObject;

public class UnloadingApplyBillDetailActivity_MPU extends UnloadingBaseDetailActivity_MPU
{
    /**
     * 设置显示
     */
    @Override
    protected void changeName(){
        String msgJson = getIntent().getExtras().getString("接受外界传递的卸货json对象");
        if (!TextUtils.isEmpty(msgJson)) {
            mExtraBundleEntity = VehicleGiveBackEntity.ojson2Vehicle(msgJson);
            edtPickWareHouse.setText(mExtraBundleEntity.getWarehouseName());
            // Unlike the single-unit screen, the vehicle number from the passed bill is shown as
            // well.
            edtVehicleNumber.setText(mExtraBundleEntity.getVehicleNumber());
        }

        is_with_out_bill_operate = getIntent().getBooleanExtra("是否申请还货操作key", false);

        // In apply mode the fields stay editable and no detail is requested. Otherwise they are
        // locked and invokeDetail loads the rows.
        if(is_with_out_bill_operate){
            btnRight.setText(TextUtils.getString(R.string.z2170));
            txvTitle.setText(TextUtils.getString(R.string.z2170));
        }else {
            btnRight.setText(R.string.label_update);
            txvTitle.setText(R.string.label_apply_for_of_lading_detail);
            edtVehicleNumber.setEnabled(false);
            edtVehicleNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edtPickWareHouse.setEnabled(false);
            edtPickWareHouse.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edtDelivery.setEnabled(false);
            edtDelivery.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            invokeDetail();
        }
    }

    @Override
    protected void invokeDetail_onAsyncGetInterfaceCompleted_parseProductDetail(JSONObject vehicle_object) throws Exception{
        // Each non-null JSON value with a non-empty key is stored as text in ContentValues. The
        // fact load count starts from Count.
        VehicleProductDetailEntity_MPU detailEntity=new VehicleProductDetailEntity_MPU();
        ContentValues contentValues=new ContentValues();
        Iterator<String> keys = vehicle_object.keys();
        while (keys.hasNext()) {
            String key = TextUtils.valueOfNoNull(keys.next());
            if (!TextUtils.isEmpty(key)) {
                if (!vehicle_object.isNull(key)) {
                    contentValues.put(key, TextUtils.valueOfNoNull(vehicle_object.get(key)));
                }
            }
        }
        detailEntity.setValues(contentValues);
        detailEntity.setFactLoadCount(NumberUtils.getInt(detailEntity.getCount()));
        mListLoadVehicleBill.add(detailEntity);
        // The key here is product ID plus stock status only, with no use type. For example, "P1"
        // and "2" give "P12", so two rows that differ only in use type share one map entry.
        mPidStatusUseTypeKeyAndEntityMap.put(detailEntity.getProductID()+ detailEntity.getStockSatus(),detailEntity);

        // Totals are kept per product ID and unit name. They add the row's Count, ActualCount and
        // unload price, so each parsed row adds to them.
        mTotalInfo.addCountByProductIdAndUnitName(detailEntity.getProductID(), detailEntity.getProductUnit(),
                Utils.obj2int(detailEntity.getCount()), Utils.obj2int(detailEntity.getActualCount()),
                Utils.obj2BigDecimal(detailEntity.getLoadUnloadVehiclePrice()));
    }
    @Override
    protected void onRightBtnClick(){
        Intent intent=new Intent(this,UnloadingApplyBillAddOrEditActivity_MPU.class);
        // A new apply needs a chosen warehouse, and only its ID and name are sent.
        if(is_with_out_bill_operate){
            if (mSelectWareHouse == null) {
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.label_PleaseChooseStock));
                return;
            }
            VehicleGiveBackEntity  vehicleGiveBackEntity=new VehicleGiveBackEntity();
            vehicleGiveBackEntity.setWarehouseID(mSelectWareHouse.getTID());
            vehicleGiveBackEntity.setWarehouseName(mSelectWareHouse.getWarehouseName());
            intent.putExtra("目标仓库相关信息",JsonUtils.toJson(vehicleGiveBackEntity));
        }else {
            // Editing is refused while the vehicle is out or when no rows were loaded.
            if (MS09_VehicleEntity.DAO.isOutVehicle()) {
                MessageUtils.showErrorMessageBox(this, null, getString(R.string.label_NotRentunToModifyOrder), false);
                return;
            }
            if(mListLoadVehicleBill.isEmpty()){
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.label_Info_CantModifyMsg));
                return;
            }

            intent.putExtra("是否是编辑还货单key",true);
            // Unlike the single-unit screen, this sends the raw parsed rows in
            // mListLoadVehicleBill.
            intent.putExtra("接受外界传递的还货单明细 列表的key", JsonUtils.toJson(mListLoadVehicleBill));
            intent.putExtra("目标仓库相关信息",JsonUtils.toJson(mExtraBundleEntity));
        }
        // The editor's result code is passed on, and this screen closes.
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                setResult(resultCode);
                finish();
            }
        });
    }
}
