/*
 * Screen for confirming a vehicle load, either against an existing loading bill or with no bill.
 * It is built on LoadingBaseAddOrEditActivity_MPU and plugs LoadingAddOrEditActivityAdapter_MPU in
 * as the tree adapter. When stock arrives for a bill that belongs to another account, that bill's
 * vehicle stock replaces the vehicle counts shown in the rows. On save it packs the bill's plan,
 * owner, vehicle and warehouse fields together with the detail lines into a request for the
 * LoadVehicle confirm call.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.view.View;

import java.util.List;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillOfLoadRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetVehicleStock;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;

public class LoadingAddOrEditActivity_MPU extends LoadingBaseAddOrEditActivity_MPU {
    public static final String EXTRA_IS_WITH_OUT_BILL_KEY = "是否无单操作key";

    private void addAll() {
        For:
        for (VehicleProductDetailEntity_MPU entity : mSelectedInfoModel.mSelectedSKUStatusUseTypeUPidAndEntityMap.values()) {
            if (entity.isResource()) {
                continue For;
            }
        }
        // Clears the input area, then rebuilds the tree from the model through the adapter's
        // refresh.
        resetInputArea();
        mAdapter.refresh();
    }

    @Override
    protected void getWarehouseStockOnline_onSuccess() {
        super.getWarehouseStockOnline_onSuccess();
        // Nothing more is done when there is no bill, or when the bill belongs to the logged-in
        // account.
        if (mSelectedInfoModel.getVehicleLoadingBillEntity() == null)
            return;
        if (mSelectedInfoModel.getVehicleLoadingBillEntity().getAccountID().equals(VSfaConfig.getLastLoginEntity().getAccountID()))
            return;
        InterfaceGetVehicleStock.getInstance().requestOnline(mContext, mSelectedInfoModel.getVehicleLoadingBillEntity().getVehicleID(), new Runnable() {
            @Override
            public void run() {
                //仓库库存设置为车辆库存
                InterfaceGetWarehouseStock.getInstance().getSKUStatusUPidAndVehicleCountMap().clear();
                InterfaceGetWarehouseStock.getInstance().getSKUStatusUPidAndVehicleCountMap().putAll(InterfaceGetVehicleStock.getInstance().getSKUStatusUPidAndVehicleCountMap());
                mAdapter.refresh();
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        // Unlike the adapter, which fills only null counts, this overwrites the actual load count
        // of every selected detail with its applied count; a null count becomes whatever
        // NumberUtils.getInt returns for it.
        if (isEnableAutoFillCountAsStockCount()) {
            VehicleProductDetailEntity_MPU vehicleProductDetailEntity;
            for (String U_USE_ID : mSelectedInfoModel.mSelectedSKUStatusUseTypeUPidAndEntityMap.keySet()) {
                vehicleProductDetailEntity = mSelectedInfoModel.mSelectedSKUStatusUseTypeUPidAndEntityMap.get(U_USE_ID);
                vehicleProductDetailEntity.setFactLoadCount(NumberUtils.getInt(vehicleProductDetailEntity.getCount()));
            }
        }
    }

    @Override
    protected void initView() {
        super.initView();
    }

    @Override
    protected NLevelRecyclerTreeView.NLevelTreeNodeAdapter initView_ListView_getAdapter() {
        // The adapter receives the same auto-fill setting that initData uses, so both follow the
        // one tenant option.
        return new LoadingAddOrEditActivityAdapter_MPU(this, mSelectedInfoModel, isEnableAutoFillCountAsStockCount());
    }

    @Override
    protected boolean isEnablePickVehicleWhenApplyLoading() {
        return false;
    }

    @Override
    protected CharSequence initView_TitleBar_getTitle() {
        // With a bill the title is the z1146 format filled with the vehicle number; without one it
        // is the fixed no-bill title.
        return mSelectedInfoModel.getVehicleLoadingBillEntity() != null ? String.format(TextUtils.getString(R.string.z1146), mSelectedInfoModel.getVehicleLoadingBillEntity().getVehicleNumber()) : "无单装车";
    }

    @Override
    protected void initView_TongJiBar() {
        super.initView_TongJiBar();
        getView(R.id.linearLayoutTongJi).setVisibility(View.GONE);
    }

    @Override
    protected boolean isEnableAutoFillCountAsStockCount() {
        return CM01_LesseeCM.isEnableAutoFillCountAsStockCount4Loading();
    }

    @Override
    protected void initView_WareHouseBar() {
        super.initView_WareHouseBar();
        getTextView(R.id.edtPickWareHouse).setText(mSelectedInfoModel.getWarehouseName());
        // The warehouse picker and its top line are hidden only when the launching intent sets the
        // no-bill flag; a missing extra counts as false.
        if (isNoApplyBillLoading()) {
            getView(R.id.llPickWareHouse).setVisibility(View.GONE);
            getView(R.id.topLine).setVisibility(View.GONE);
        }
    }

    private boolean isNoApplyBillLoading() {
        return getIntent().getBooleanExtra(EXTRA_IS_WITH_OUT_BILL_KEY, false);
    }

    @Override
    protected AsyncGetInterface.RequestBaseParams save_getRequestParams(List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> LoadVehicleDetail) {
        VehicleLoadingBillOfLoadRequestParams params = new VehicleLoadingBillOfLoadRequestParams();
        VehicleLoadingBillOfLoadRequestParams.LoadBillParams billParams = new VehicleLoadingBillOfLoadRequestParams.LoadBillParams();
        VehicleLoadingBillEntity billEntity = mSelectedInfoModel.getVehicleLoadingBillEntity();
        if (billEntity != null) {
            billParams.LoadVehiclePlanID = billEntity.getLoadVehiclePlanID();

            billParams.BelongAccountID = billEntity.getAccountID();
            billParams.BelongPersonID = billEntity.getPersonID();
            billParams.BelongPersonName = billEntity.getPersonName();
            billParams.VehicleID = billEntity.getVehicleID();
            billParams.VehicleNumber = billEntity.getVehicleNumber();
            billParams.WarehouseID = billEntity.getWarehouseID();
        }
        billParams.LoadVehicleDetail = LoadVehicleDetail;
        params.Parameters = billParams;
        return params;
    }

    @Override
    protected String save_getRequestApiName() {
        // Server API name used for the save request that this class builds.
        return "VehicleCall.LoadVehicle.Confirm";
    }
}
