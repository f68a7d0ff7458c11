/*
 * Multi-unit variant of the vehicle loading screen, built on AbsBaseLoadingActivity_MPU. Its rows,
 * bill and warehouse name come from mSelectedInfoModel, not from a detail list. initData sets each
 * selected entity's fact load count to its planned count, and the LoadingAdapter_MPU is built over
 * the whole model. Choosing a warehouse relaunches the selector and closes this screen with the
 * selector's result. Saving packs the model's bill header, the given detail list and the login
 * identity for the confirm API.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.content.Intent;
import android.view.View;

import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface.RequestBaseParams;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillOfLoadRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;

public class LoadingActivity_MPU extends AbsBaseLoadingActivity_MPU {

    private static final String API_NAME_LOAD_VEHICLE_CONFIRM = "VehicleCall.LoadVehicle.Confirm";

    private void addAll() {
        for (VehicleProductDetailEntity_MPU detailEntity : mSelectedInfoModel.mSelectedSKUStatusUseTypeUPidAndEntityMap.values()) {
            if (detailEntity.isResource()) {
            }
        }
        resetInputArea();
        mAdapter.refresh();
    }

    @Override
    protected void initData() {
        super.initData();
        // Runs after base set-up. Each entity in the model's selected map starts with a fact load
        // count equal to its planned count.
        for (VehicleProductDetailEntity_MPU detailEntity : mSelectedInfoModel.mSelectedSKUStatusUseTypeUPidAndEntityMap.values()) {
            detailEntity.setFactLoadCount(NumberUtils.getInt(detailEntity.getCount()));
        }
    }

    @Override
    protected void initView() {
        super.initView();
    }

    @Override
    protected void initView_ListView() {
        super.initView_ListView();
        // The adapter is given the whole model rather than a list and a map, and no add or delete
        // listener is registered here.
        LoadingAdapter_MPU adapter = new LoadingAdapter_MPU(this, mSelectedInfoModel);
        // Stored in mAdapter so that addAll can refresh it.
        mAdapter = adapter;
        mListView.setAdapter(adapter);
    }

    @Override
    protected CharSequence initView_TitleBar_getTitle() {
        // Shows the vehicle number from the model's loading bill when there is one; otherwise a
        // fixed title is used.
        return mSelectedInfoModel.getVehicleLoadingBillEntity() != null ? String.format("装车(%s)", mSelectedInfoModel.getVehicleLoadingBillEntity().getVehicleNumber()) : "无单装车";
    }

    @Override
    protected void initView_TongJiBar() {
        super.initView_TongJiBar();
        // The statistics layout is hidden after the base class sets it up.
        getView(R.id.layout_tongji).setVisibility(View.GONE);
    }

    @Override
    protected void initView_WareHouseBar() {
        super.initView_WareHouseBar();
        // The warehouse name is read from the model with no check on whether a loading bill
        // exists.
        getTextView(R.id.edtPickWareHouse).setText(mSelectedInfoModel.getWarehouseName());
    }

    @Override
    protected void pickWareHouse() {
        Intent intent = new Intent(mContext, SelectWareHouseActivity2.class);
        intent.putExtras(getIntent());//把自己收到的参数一并传过去
        // This activity's class name is added to the forwarded extras.
        intent.putExtra("跳转到下一个类的key", LoadingActivity_MPU.class.getName());
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // The selector's result code is passed back to this screen's caller, and this
                // screen closes.
                setResult(resultCode);
                finish();
            }
        });
    }

    @Override
    protected RequestBaseParams save_getRequestParams(
            List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> list_LoadVehicleDetail) {
        VehicleLoadingBillOfLoadRequestParams.LoadBillParams parameter_LoadBillParams
                = new VehicleLoadingBillOfLoadRequestParams.LoadBillParams();
        VehicleLoadingBillEntity billEntity = mSelectedInfoModel.getVehicleLoadingBillEntity();
        // Without a loading bill in the model, only the detail list is set on the header.
        if (billEntity != null) {
            parameter_LoadBillParams.LoadVehiclePlanID = billEntity.getLoadVehiclePlanID();
            parameter_LoadBillParams.BelongAccountID = billEntity.getAccountID();
            parameter_LoadBillParams.BelongPersonID = billEntity.getPersonID();
            parameter_LoadBillParams.BelongPersonName = billEntity.getPersonName();
            parameter_LoadBillParams.VehicleID = billEntity.getVehicleID();
            parameter_LoadBillParams.VehicleNumber = billEntity.getVehicleNumber();
            parameter_LoadBillParams.WarehouseID = billEntity.getWarehouseID();
        }
        parameter_LoadBillParams.LoadVehicleDetail = list_LoadVehicleDetail;

        VehicleLoadingBillOfLoadRequestParams requestParams = new VehicleLoadingBillOfLoadRequestParams();
        // The requester identity comes from the logged-in user, not from the bill.
        requestParams.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requestParams.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requestParams.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        requestParams.Parameters = parameter_LoadBillParams;
        return requestParams;
    }

    @Override
    protected String save_getRequestApiName() {
        return API_NAME_LOAD_VEHICLE_CONFIRM;
    }
}
