/*
 * Detail screen for one apply bill, built on LoadingBaseDetailActivity. It hides the vehicle and
 * sender rows and sets the title. A boolean extra, read in differByBill into is_appply, selects
 * the mode: for a new bill the right button sends the chosen warehouse to
 * LoadingApplyBillAddOrEditActivity; for an existing bill it loads the detail, locks the header
 * fields and sends the bill for editing. When the edit screen returns a value equal to RESULT_OK,
 * this screen sets that result and closes.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.loading.LoadingBaseDetailActivity;

import org.json.JSONObject;

public class LoadingApplyBillDetailActivity extends LoadingBaseDetailActivity {
    @Override
    protected VehicleProductDetailEntity convertJson2VehicleProductDetailEntity(JSONObject jsonObj) throws Exception {
        VehicleProductDetailEntity entity = JsonUtils.fromJSONObject(jsonObj, VehicleProductDetailEntity.class);
        // Copies the parsed count into the fact load count, converting it to an int through
        // NumberUtils.getInt.
        entity.setFactLoadCount(NumberUtils.getInt(entity.getCount()));
        return entity;
    }

    @Override
    public void differByBill() {
        is_appply = this.getIntent().getBooleanExtra("是否无单操作key", false);
        // Existing bill: load its detail, then make the vehicle, pick warehouse and delivery
        // fields uneditable and remove their compound drawables, since none of them may change
        // here.
        if(!is_appply){
            invokeLoadVehicleDetailAsync();
            edtVehicleNumber.setEnabled(false);
            edtVehicleNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edtPickWareHouse.setEnabled(false);
            edtPickWareHouse.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edtDelivery.setEnabled(false);
            edtDelivery.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    private void initTitle() {
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        TextView txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText(R.string.label_apply_for_of_lading_detail);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        // The label depends on is_appply, so it is only right if differByBill has already set the
        // flag by the time initTitle runs.
        if (is_appply)
            btnRight.setText(R.string.label_add_bill);
        else
            btnRight.setText(R.string.label_update);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnRight) {
            Intent intent = new Intent(this, LoadingApplyBillAddOrEditActivity.class);
            if (is_appply) {
                // A new bill cannot start without a warehouse; the click ends with a toast and
                // nothing is launched.
                if (mSelectWareHouse ==null) {
                    ToastEx.makeTextAndShowShort(R.string.label_PleaseChooseStock);
                    return;
                }

                // Only the warehouse ID and name are filled in; the edit screen receives this bill
                // entity as JSON.
                VehicleLoadingBillEntity entity = new VehicleLoadingBillEntity();
                entity.setWarehouseID(mSelectWareHouse.getTID());
                entity.setWarehouseName(mSelectWareHouse.getWarehouseName());
                intent.putExtra("接受外界传递的装车单key", JsonUtils.toJson(entity));
            } else {
                // Editing is refused while the vehicle is out, and also when the bill has no
                // detail lines to edit.
                if(MS09_VehicleEntity.DAO.isOutVehicle()){
                    MessageUtils.showErrorMessageBox(LoadingApplyBillDetailActivity.this,null,getString(R.string.label_NotRentunToModifyOrder),false);
                    return;
                }
                if(mListLoadVehicleBill.isEmpty()){
                    ToastEx.makeTextAndShowShort(R.string.label_NotBillDetailToModify);
                    return;
                }
                // Edit mode sends a flag, the converted product list mAllConventProduct and the
                // bill entity, each list and entity serialized as JSON.
                intent.putExtra("是否是编辑补货单key", true);
                intent.putExtra("接受外界传递的装车单明细 列表的key", JsonUtils.toJson(mAllConventProduct));
                intent.putExtra("接受外界传递的装车单key", JsonUtils.toJson(getExtraVehicleBillEntity()));
            }
            // The listener compares the returned value with RESULT_OK and, on a match, passes the
            // same value up as this screen's result before finishing.
            startActivityForResult(intent, new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int requestCode, Intent data) {
                    if (requestCode == RESULT_OK) {
                        LoadingApplyBillDetailActivity.this.setResult(requestCode);
                        LoadingApplyBillDetailActivity.this.finish();
                    }
                }
            });
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Vehicle and sender rows are hidden because this bill type does not show them.
        findViewById(R.id.layVehicle).setVisibility(View.GONE);
        findViewById(R.id.laySenfPerson).setVisibility(View.GONE);
        initTitle();
    }

    @Override
    public void showBtnByStatuKey() {
        super.showBtnByStatuKey();
        // When the lessee setting is on and the bill status extra is "04", the right button is
        // hidden after the base class has set the buttons' visibility.
        if(CM01_LesseeCM.is装车申请是否需要显示UseType()) {
            switch (getIntent().getStringExtra("提货单状态key")) {
                case "04":
                    btnRight.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
