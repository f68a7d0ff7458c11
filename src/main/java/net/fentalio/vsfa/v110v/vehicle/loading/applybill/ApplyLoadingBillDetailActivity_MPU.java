/*
 * Shows the multi-unit detail of a vehicle loading application and opens
 * ApplyLoadingBillActivity_MPU to create a new application or edit the current one. differByBill
 * reads the extra 是否无单操作key into is_appply. When the flag is false, it loads the existing detail
 * asynchronously and locks the vehicle, warehouse and delivery fields. That flag later selects
 * both the right-button label and the branch taken in onClick, so it must be set before either
 * runs. When the child screen returns RESULT_OK, the value is handed back to this screen's caller
 * and the screen closes.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.LoadingUnloadingVehicleManager;
import net.fentalio.vsfa.v110v.vehicle.loading.AbsBaseLoadingDetailActivity_MPU;

import org.json.JSONObject;

/**
 * 装车申请明细页面(多单位版)
 */
public class ApplyLoadingBillDetailActivity_MPU extends AbsBaseLoadingDetailActivity_MPU {

    @Override
    protected VehicleProductDetailEntity_MPU convertJson2VehicleProductDetailEntity(JSONObject jsonObject) throws Exception {
        // Parses one JSON object into the multi-unit detail entity; an exception from parsing or
        // conversion propagates to the caller.
        VehicleProductDetailEntity_MPU entity = JsonUtils.fromJSONObject(jsonObject, VehicleProductDetailEntity_MPU.class);
        entity.setFactLoadCount(NumberUtils.getInt(entity.getCount()));//默认实提数就是单据数
        return entity;
    }

    @Override
    public void differByBill() {

        // Without the extra the flag is false, meaning an existing bill is being viewed: its lines
        // are requested asynchronously and its identifying fields are frozen.
        is_appply = getIntent().getBooleanExtra("是否无单操作key", false);
        if (!is_appply) {
            //编辑页面
            invokeLoadVehicleDetailAsync();
            edtVehicleNumber.setEnabled(false);
            edtPickWareHouse.setEnabled(false);
            edtDelivery.setEnabled(false);
        }
    }

    /**
     * Reads is_appply, so differByBill must already have stored it when onCreate calls this
     * method, or the right button gets the edit label.
     */
    private void initTitle() {

        findViewById(R.id.btnLeft).setOnClickListener(this);
        TextView txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText(R.string.label_apply_for_of_lading_detail);

        btnRight.setOnClickListener(this);
        if (is_appply) {
            btnRight.setText(R.string.label_Truckloadingapply);
        } else {
            btnRight.setText(R.string.label_apply_for_of_btn_update_loading);
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnRight:
                Intent intent = new Intent(this, ApplyLoadingBillActivity_MPU.class);
                if (is_appply) {//到新增
                    // Creating an application without a selected warehouse shows a toast and
                    // returns before any screen is started.
                    if (mSelectWareHouse == null) {
                        ToastEx.makeTextAndShowShort(R.string.label_PleaseChooseStock);
                        return;
                    }

                    // The new bill carries only the warehouse ID and name, sent as JSON under
                    // 接受外界传递的装车单key.
                    VehicleLoadingBillEntity vehicleLoadingBill = new VehicleLoadingBillEntity();

                    vehicleLoadingBill.setWarehouseID(mSelectWareHouse.getTID());
                    vehicleLoadingBill.setWarehouseName(mSelectWareHouse.getWarehouseName());
                    intent.putExtra("接受外界传递的装车单key", JsonUtils.toJson(vehicleLoadingBill));

                } else {
                    // Modification is blocked with an error dialog whenever isOutVehicle returns
                    // false.
                    if (!LoadingUnloadingVehicleManager.isOutVehicle(this)) {
                        MessageUtils.showErrorMessageBox(this, null, getString(R.string.label_NotRentunToModifyOrder), false);
                        return;
                    }
                    //编辑
                    if (mListLoadVehicleBill.isEmpty()){
                        // An empty mListLoadVehicleBill leaves nothing to modify, so a toast is
                        // shown instead.
                        ToastEx.makeTextAndShowShort(R.string.label_NotBillDetailToModify);
                        return;
                    }
                    // Here the detail list sent for editing is mListLoadVehicleBill itself, next
                    // to the edit flag and the bill from getExtraVehicleBillEntity.
                    intent.putExtra("是否是编辑补货单key", true);
                    intent.putExtra("接受外界传递的装车单明细 列表的key", JsonUtils.toJson(mListLoadVehicleBill));
                    intent.putExtra("接受外界传递的装车单key", JsonUtils.toJson(getExtraVehicleBillEntity()));
                }

                // The listener compares its first argument with RESULT_OK; when they match, that
                // value becomes this screen's result and the screen finishes.
                startActivityForResult(intent, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, Intent iData) {

                        if (requestCode == Activity.RESULT_OK) {
                            setResult(requestCode);
                            finish();
                        }
                    }
                });

                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the vehicle and sender sections before initTitle sets the title and right-button
        // label.
        findViewById(R.id.layVehicle).setVisibility(View.GONE);
        findViewById(R.id.laySenfPerson).setVisibility(View.GONE);

        initTitle();
    }

    @Override
    public void showBtnByStatuKey() {
        super.showBtnByStatuKey();
        // The status is consulted only when this lessee setting is on. The key passes through
        // TextUtils.valueOfNoNull before the switch. Status 04 hides the right button, and 01 to
        // 03 or any other value leave it as the base class set it.
        if (CM01_LesseeCM.is装车申请是否需要显示UseType()) {

            String key = getIntent().getStringExtra("提货单状态key");
            switch (TextUtils.valueOfNoNull(key)) {
                case "01":
                case "02":
                case "03":
                    break;
                case "04":
                    btnRight.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
