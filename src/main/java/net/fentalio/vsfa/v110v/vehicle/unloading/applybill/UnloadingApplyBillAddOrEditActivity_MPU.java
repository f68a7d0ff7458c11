/*
 * Builds the unload-request screen for products with several units. For each SKU and stock status
 * it makes one count row per unit returned by ProductUnitEntity.Dao, and binds each row to the
 * VehicleProductDetailEntity_MPU that mSelectedInfoModel returns for that SKU, status, use type
 * and unit. Count edits change those entities. onSave reads every entity in
 * mSelectedSKUStatusUseTypeUPidAndEntityMap, drops zero counts, marks each line as scanned or not,
 * and submits Apply or Modify according to the edit flag that onCreate reads from the intent.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading.applybill;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.CommonSkuListAdapter1;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillOfLoadRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetVehicleStock;
import net.fentalio.vsfa.v110v.vehicle.unloading.UnloadingBaseAddOrEditActivity_MPU;

/**
 *  卸货车辆卸货申请单添加/修改界面
 */
public class UnloadingApplyBillAddOrEditActivity_MPU extends UnloadingBaseAddOrEditActivity_MPU {
    public static final String EXTRA_BUNDLE_IS_EDIT_DETAIL_BILL_KEY = "是否是编辑还货单key";
    private boolean isEdit = false;

    @NonNull
    @Override
    protected List<CommonSkuListAdapter1.InnerSubModel> convertBusinessModel2SubViewModels(@NonNull ProductSKUStockEntity productSKUStockEntity) {
        // The initial capacity is 3, but the list grows to hold one row per unit the DAO returns.
        final List<CommonSkuListAdapter1.InnerSubModel> result = new ArrayList<>(3);
        List<ProductUnitEntity> productUnitEntityList = new ProductUnitEntity.Dao().getUnitList(productSKUStockEntity.getSKU());
        for(ProductUnitEntity productUnitEntity : productUnitEntityList){
            // The use type passed is "02" for gift SKUs and "01" otherwise, so gift and normal
            // stock of the same SKU and unit get separate entities.
            final VehicleProductDetailEntity_MPU vehicleProductDetailEntity = mSelectedInfoModel.getSelectedVehicleProductDetailEntity(
                    productSKUStockEntity.getSKU()
                    ,productSKUStockEntity.getStockStatus()
                    ,productSKUStockEntity.isGiftProductType()?"02":"01"
                    ,productUnitEntity);
            CommonSkuListAdapter1.InnerSubModel innerSubModel = new CommonSkuListAdapter1.InnerSubModel(productUnitEntity.getProductID());
            innerSubModel.setLabel1(getString(R.string.label_VehicelStock));
            // The vehicle stock shown is looked up per SKU, stock status and this unit's product
            // ID.
            innerSubModel.setInfo1(NumberUtils.getInt(InterfaceGetVehicleStock.getInstance().getVehicleCount(
                    productSKUStockEntity.getSKU(),
                    productSKUStockEntity.getStockStatus(),
                    productUnitEntity.getProductID())));

            // The price is looked up first with the SKU joined to the stock status key; if that is
            // blank, the product's standard price from ProductEntityDao is used instead.
            String price = InterfaceGetVehicleStock.getInstance().getStandardPrice(productUnitEntity.getSKU()+productSKUStockEntity.getStockStatusKey(),productUnitEntity.getProductID());
            if(TextUtils.isEmptyOrOnlyWhiteSpace(price)){
                price = NumberUtils.getPrice(ProductEntity.ProductEntityDao.getStandardPrice(productUnitEntity.getProductID()));
            }
            innerSubModel.setLabel2("价格:");
            innerSubModel.setInfo2(NumberUtils.getPrice(price));

            innerSubModel.setEndOfLineInfo(productUnitEntity.getUnit());
            // A null or unparseable stored count starts the row at 0.
            innerSubModel.setCount(Utils.obj2int(vehicleProductDetailEntity.getFactLoadCount(), 0));
            // The listener writes edits into the entity from mSelectedInfoModel, so
            // onSave_getSelectedItems sees them through the map.
            innerSubModel.setOnCountChangedListener(new CommonSkuListAdapter1.OnCountChangedListener(){
                @Override
                public void onCountChanged(int newCount) {
                    vehicleProductDetailEntity.setFactLoadCount(NumberUtils.getInt(newCount));
                }
            });
            result.add(innerSubModel);
        }
        return result;
    }

    @Override
    protected @NonNull String getVehicleID() {
        return TextUtils.valueOfNoNull(VSfaConfig.getVehicleID());
    }

    @Override
    protected CharSequence initView_TitleBar_getTitle() {
        // Edit mode uses the update-loading title, otherwise the unload title.
        return getString(isEdit?R.string.label_apply_for_of_update_loading:R.string.label_text_Unload);
    }

    @Override
    protected boolean isOldDetailItemNoDeleteAndOnlyHadResetCount() {
        return false;
    }

    @Override
    protected boolean isEnableAutoFillCountAsStockCount() {
        return CM01_LesseeCM.isEnableAutoFillCountAsStockCount4UnloadingApplyBill();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so that the views and mTargetWarehouseEntity used below are
        // ready.
        super.onCreate(savedInstanceState);
        isEdit = getIntent().getBooleanExtra(EXTRA_BUNDLE_IS_EDIT_DETAIL_BILL_KEY, false);
        // When editing, the warehouse is shown only as a hint and the picker's click listener and
        // indicator are removed.
        if(isEdit){//编辑还货单则调整界面
            getTextView(R.id.edtPickWareHouse).setText(null);
            getTextView(R.id.edtPickWareHouse).setHint(mTargetWarehouseEntity.getWarehouseName());
            getView(R.id.llPickWareHouse).setOnClickListener(null);
            getView(R.id.right_indicator).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSave() {
        List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> loadBillDetalParamsList = onSave_getSelectedItems();
        // When no entity has a nonzero count, a toast is shown and nothing is submitted.
        if(loadBillDetalParamsList.isEmpty()){
            ToastEx.makeTextAndShowShort(R.string.label_NoUnloadDataMsg);
            return;
        }
        VehicleGiveBackRequestParams.LoadBillParams params = new VehicleGiveBackRequestParams.LoadBillParams();
        params.UnloadVehiclePlanDetail = loadBillDetalParamsList;
        // mTargetWarehouseEntity is dereferenced without a null check, so it must be set before
        // onSave runs; the plan ID is copied in both modes.
        params.WarehouseID = mTargetWarehouseEntity.getWarehouseID();
        params.WarehouseName = mTargetWarehouseEntity.getWarehouseName();
        params.UnloadVehiclePlanID = mTargetWarehouseEntity.getUnloadVehiclePlanID();

        VehicleGiveBackRequestParams requestParams = new VehicleGiveBackRequestParams();
        requestParams.Parameters = params;
        AsyncGetInterface asyncGetInterface = new AsyncGetInterface<>(this,
                isEdit ?"VehicleCall.UnloadVehiclePlan.Modify":"VehicleCall.UnloadVehiclePlan.Apply", requestParams, this, AsyncResponseChild.class);
        asyncGetInterface.setDialogMessage(getString(R.string.label_IsSubmitingDataMsg));
        asyncGetInterface.execute();
    }

    @NonNull
    private List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> onSave_getSelectedItems(){
        List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> result = new ArrayList<>();
        // Iterates the entities in the selection map rather than the list rows; counts that are 0,
        // null or unparseable are skipped through the obj2int default of 0.
        for(VehicleProductDetailEntity_MPU vehicleProductDetailEntity : mSelectedInfoModel.mSelectedSKUStatusUseTypeUPidAndEntityMap.values()) {
            if(Utils.obj2int(vehicleProductDetailEntity.getFactLoadCount(),0)==0){
                continue;
            }
            VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams loadBillDetalParams = VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams.newInstance(vehicleProductDetailEntity);
            // SourceType is "1" when the SKU is in mScannedSkuHolder and "0" otherwise.
            loadBillDetalParams.setSourceType(mScannedSkuHolder.contains(vehicleProductDetailEntity.getSKU())?"1":"0");
            result.add(loadBillDetalParams);
        }
        return result;
    }
}
