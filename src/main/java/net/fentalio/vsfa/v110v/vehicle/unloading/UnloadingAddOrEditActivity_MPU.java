/*
 * Multi-unit variant of the vehicle-unloading screen, built on UnloadingBaseAddOrEditActivity_MPU.
 * For each SKU it reads every unit in the SKU's unit group from ProductUnitEntity.Dao and builds
 * one editable row per unit. Each row is backed by an entity held in mSelectedInfoModel, and row
 * edits write straight into that entity's fact load count. onSave reads the same entities back
 * from mSelectedInfoModel's map, drops zero counts, tags scanned SKUs, and sends the
 * "VehicleCall.UnloadVehicle.Confirm" request.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.CommonSkuListAdapter1;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v002v.entity.VehicleUninstallRequestParams;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetVehicleStock;

public class UnloadingAddOrEditActivity_MPU extends UnloadingBaseAddOrEditActivity_MPU
{
    /**
     * Same setting as the single-unit screen: existing detail items keep their place and only
     * their counts are reset.
     */
    @Override
    protected boolean isOldDetailItemNoDeleteAndOnlyHadResetCount() {
        return true;
    }

    @Override
    protected boolean isEnableAutoFillCountAsStockCount() {
        return CM01_LesseeCM.isEnableAutoFillCountAsStockCount4Unloading();
    }

    @Override
    protected CharSequence initView_TitleBar_getTitle() {
        return getString(R.string.label_UnloadVehicle);
    }

    /**
     * Unloading shows no summary bar, so both the bar and its divider line are hidden.
     */
    @Override
    protected void initView_TongJiBar() {
        getView(R.id.bottomLine).setVisibility(View.GONE);
        getView(R.id.linearLayoutTongJi).setVisibility(View.GONE);
    }

    /**
     * Builds one row per unit of the SKU's unit group; the list grows past its initial capacity of
     * 3 if needed. The entity lookup passes "02" as the use type for gift products and "01"
     * otherwise.
     */
    @NonNull
    @Override
    protected List<CommonSkuListAdapter1.InnerSubModel> convertBusinessModel2SubViewModels(
            @NonNull ProductSKUStockEntity sku
    )
    {
        ProductUnitEntity.Dao productUnitDao = new ProductUnitEntity.Dao();
        List<ProductUnitEntity> sameGroupUnitList = productUnitDao.getUnitList(sku.getSKU());
        List<CommonSkuListAdapter1.InnerSubModel> subViewModelList = new ArrayList<>(3);
        VehicleProductDetailEntity_MPU entity;
        for(ProductUnitEntity unitItem : sameGroupUnitList){
            entity = mSelectedInfoModel
                    .getSelectedVehicleProductDetailEntity(sku.getSKU(),sku.getStockStatus(), sku.isGiftProductType()?"02":"01",unitItem);
            // The loop reassigns entity on every pass, so a final copy is needed for the listener
            // to capture this unit's entity.
            final VehicleProductDetailEntity_MPU finalEntity = entity;
            CommonSkuListAdapter1.InnerSubModel subViewModel = new CommonSkuListAdapter1.InnerSubModel(unitItem.getProductID());
            subViewModel.setLabel1(getString(R.string.label_VehicelStock));
            // Vehicle stock is looked up separately for each unit's product ID, so each row shows
            // the stock of its own unit.
            subViewModel.setInfo1(NumberUtils.getInt(
                    InterfaceGetVehicleStock.getInstance().getVehicleCount(sku.getSKU(), sku.getStockStatus(), unitItem.getProductID())));
            // The applied-count column appears only when at least one selection was loaded from a
            // bill.
            if(mSelectedInfoModel.mSelectedSkuStatusUseTypeLoadFromBill.size() > 0){
                subViewModel.setLabel2(getString(R.string.label_text_Application));
                subViewModel.setInfo2(NumberUtils.getInt(entity.getCount()));
            }
            subViewModel.setEndOfLineInfo(unitItem.getUnit());
            // A null or non-numeric fact load count starts the row at 0.
            subViewModel.setCount(Utils.obj2int(entity.getFactLoadCount(), 0));
            subViewModel.setOnCountChangedListener(new CommonSkuListAdapter1.OnCountChangedListener() {
                @Override
                public void onCountChanged(int newCount) {
                    finalEntity.setFactLoadCount(NumberUtils.getInt(newCount));
                }
            });
            subViewModelList.add(subViewModel);
       }
        return subViewModelList;
    }

    /**
     * Collects the detail lines first; with none it shows a toast and returns before any
     * parameters are built. The plan ID is read directly from mTargetWarehouseEntity, like the
     * other header fields.
     */
    @Override
    public void onSave() {

        List<VehicleUninstallRequestParams.UninstallDetailParams> selectedItemMapList = onSave_getSelectedItems();
        if(selectedItemMapList.isEmpty()){
            ToastEx.makeTextAndShowShort(R.string.label_NoUnloadDataMsg);
            return;
        }
        VehicleUninstallRequestParams.UninstallParams uninstallParams = new VehicleUninstallRequestParams.UninstallParams();
        uninstallParams.UnloadVehicleDetail = selectedItemMapList;
        uninstallParams.BelongPersonName = VSfaConfig.getLastLoginEntity().getPersonName();
        uninstallParams.VehicleID= mTargetWarehouseEntity.getVehicleID();
        uninstallParams.VehicleNumber = mTargetWarehouseEntity.getVehicleNumber();
        uninstallParams.TargetWarehouseID = mTargetWarehouseEntity.getWarehouseID();
        uninstallParams.UnloadVehiclePlanID = mTargetWarehouseEntity.getUnloadVehiclePlanID();
        VehicleUninstallRequestParams pUpdateParams = new VehicleUninstallRequestParams();
        pUpdateParams.Parameters = uninstallParams;
        AsyncGetInterface<AsyncResponseChild> agi = new AsyncGetInterface<>(this, "VehicleCall.UnloadVehicle.Confirm", pUpdateParams,this,AsyncResponseChild.class);
        agi.setDialogMessage(getString(R.string.label_IsSubmitingDataMsg));
        agi.execute();

    }

    /**
     * Like the single-unit version, but also sets SourceType: "1" when the entity's SKU is in
     * mScannedSkuHolder, "0" otherwise.
     */
    public VehicleUninstallRequestParams.UninstallDetailParams onSave_getSelectedItem(VehicleProductDetailEntity_MPU pEntity)
    {
        VehicleUninstallRequestParams.UninstallDetailParams item = new VehicleUninstallRequestParams.UninstallDetailParams();
        if(!TextUtils.isEmpty(pEntity.getProductName())) item.ProductName = pEntity.getProductName();
        if(!TextUtils.isEmpty(pEntity.getProductID())) item.ProductID = pEntity.getProductID();
        item.Batch = "";
        item.Count = pEntity.getFactLoadCount();
        item.StockSatus = pEntity.getStockSatus();
        item.SourceType = mScannedSkuHolder.contains(pEntity.getSKU())?"1":"0";
        return item;
    }

    /**
     * Iterates the entities stored in mSelectedSKUStatusUseTypeUPidAndEntityMap, not the visible
     * rows. Lines come out in the map's iteration order.
     */
    @NonNull
    private List<VehicleUninstallRequestParams.UninstallDetailParams> onSave_getSelectedItems()
    {
        List<VehicleUninstallRequestParams.UninstallDetailParams> resultList =new ArrayList<>();
        Collection<VehicleProductDetailEntity_MPU> selectedMapList =
                mSelectedInfoModel.mSelectedSKUStatusUseTypeUPidAndEntityMap.values();
        for (VehicleProductDetailEntity_MPU entity : selectedMapList)
        {
            // The count is parsed, so "3" is kept, while "", "0" or non-numeric text all parse to
            // 0 and are skipped.
            if (Utils.obj2int(entity.getFactLoadCount(), 0) == 0) continue;
            resultList.add(onSave_getSelectedItem(entity));
        }
        return resultList;
    }

}
