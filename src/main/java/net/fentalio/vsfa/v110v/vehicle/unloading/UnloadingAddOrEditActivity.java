/*
 * Runs the vehicle-unloading add/edit screen on top of UnloadingBaseAddOrEditActivity. Each
 * selected product entity becomes one or two editable rows: a big-pack row when the entity has
 * one, then a base-unit row. Each row's count listener writes edits straight back into the
 * entity's fact load count, so the entities hold the state that saving later reads. Deleting an
 * existing resource item zeroes its counts instead of removing it. onSave turns entities with
 * non-zero counts into detail params and sends them as an async
 * "VehicleCall.UnloadVehicle.Confirm" request, with this activity as the callback.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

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
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v002v.entity.VehicleUninstallRequestParams;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class UnloadingAddOrEditActivity extends UnloadingBaseAddOrEditActivity
{
    /**
     * Pairs with onItemDelete below, which keeps resource items in the list and only resets their
     * counts to zero.
     */
    @Override
    protected boolean isOldDetailItemNoDeleteAndOnlyHadResetCount() {
        return true;
    }

    /**
     * The answer comes from the lessee configuration's unloading-specific flag, so it can differ
     * per lessee instead of being fixed for this screen.
     */
    @Override
    protected boolean isEnableAutoFillCountAsStockCount()
    {
        return CM01_LesseeCM.isEnableAutoFillCountAsStockCount4Unloading();
    }

    /**
     * Builds at most two rows, hence the initial capacity of 2. Each row shows vehicle stock, the
     * applied count and the unit, and its editable count starts from the entity's fact load count.
     */
    @NonNull
    @Override
    protected List<CommonSkuListAdapter1.InnerSubModel> convertBusinessModel2SubViewModels(
            @NonNull final VehicleProductDetailEntity pEntity,@NonNull final CommonSkuListAdapter1.InnerModel pParentView)
    {
        List<CommonSkuListAdapter1.InnerSubModel> subViewModelList = new ArrayList<>(2);
        // The big-pack row is added first, so it is listed above the base-unit row for the same
        // product.
        if(pEntity.getBigPackEntity() != null)
        {
            final VehicleProductDetailEntity BigPack = pEntity.getBigPackEntity();
            CommonSkuListAdapter1.InnerSubModel subViewModel1 = new CommonSkuListAdapter1.InnerSubModel(BigPack.getProductID());
            subViewModel1.setLabel1(getString(R.string.label_VehicelStock));
            subViewModel1.setInfo1(NumberUtils.getInt(BigPack.getProductStockCount()));
            subViewModel1.setLabel2(getString(R.string.label_text_Application));
            subViewModel1.setInfo2(NumberUtils.getInt(BigPack.getCount()));
            subViewModel1.setEndOfLineInfo(BigPack.getProductUnit());
            // obj2int falls back to 0, so a null or non-numeric fact load count shows as 0 rather
            // than failing.
            subViewModel1.setCount(Utils.obj2int(BigPack.getFactLoadCount(),0));
            // The listener captures BigPack, so edits land on the nested entity, which
            // onSave_getSelectedItems later reaches through getBigPackEntity.
            subViewModel1.setOnCountChangedListener(new CommonSkuListAdapter1.OnCountChangedListener(){
                @Override
                public void onCountChanged(int newCount) {
                    BigPack.setFactLoadCount(NumberUtils.getInt(newCount));
                }
            });
            subViewModelList.add(subViewModel1);
        }

        // The base-unit row is added whether or not a big pack exists.
        CommonSkuListAdapter1.InnerSubModel subViewModel = new CommonSkuListAdapter1.InnerSubModel(pEntity.getProductID());
        subViewModel.setLabel1(getString(R.string.label_VehicelStock));
        subViewModel.setInfo1(NumberUtils.getInt(pEntity.getProductStockCount()));
        subViewModel.setLabel2(getString(R.string.label_text_Application));
        subViewModel.setInfo2(NumberUtils.getInt(pEntity.getCount()));
        subViewModel.setEndOfLineInfo(pEntity.getProductUnit());
        subViewModel.setCount(Utils.obj2int(pEntity.getFactLoadCount(),0));
        subViewModel.setOnCountChangedListener(new CommonSkuListAdapter1.OnCountChangedListener(){
            @Override
            public void onCountChanged(int newCount) {
                pEntity.setFactLoadCount(NumberUtils.getInt(newCount));
            }
        });
        subViewModelList.add(subViewModel);
        return subViewModelList;
    }




    /**
     * A resource item is found in mSelectedPidStatusAndEntityMap and its counts are cleared on
     * both the entity and its big pack. Any other item goes to the base class deletion.
     */
    @Override
    public void onItemDelete(CommonSkuListAdapter1.InnerModel model)
    {
        VehicleProductDetailEntity entity = (VehicleProductDetailEntity) model.getTag();
        if (entity.isResource())
        {
            // The key is the product ID followed directly by the stock status, joined as strings.
            VehicleProductDetailEntity bigEntity = mSelectedPidStatusAndEntityMap.get(entity.getProductID() + entity.getStockSatus());
            // A resource item with no map entry throws an unchecked exception instead of being
            // skipped.
            if (bigEntity == null)
                throw new RuntimeException("理论上能删除的,肯定有记录才对!为啥拿不到数据呢?");
            bigEntity.setFactLoadCount("0");
            if(bigEntity.getBigPackEntity() != null)
                bigEntity.getBigPackEntity().setFactLoadCount("0");
            // The child rows are reset as well, so the displayed counts match the zeroed entities
            // without rebuilding the list.
            for (CommonSkuListAdapter1.InnerSubModel subModel : model.getChildren())
                subModel.setCount(0);
            ToastEx.showLong(TextUtils.getString(R.string.p1123));
        }else {
            super.onItemDelete(model);
        }
    }

    /**
     * Collects the detail lines before building the request. With none, it shows a toast and
     * returns without contacting the server.
     */
    @Override
    public void onSave() {

        VehicleUninstallRequestParams.UninstallParams parameters = new VehicleUninstallRequestParams.UninstallParams();
        if(mTargetWarehouseEntity != null)
            parameters.UnloadVehiclePlanID = mTargetWarehouseEntity.getUnloadVehiclePlanID();

        parameters.BelongPersonName = VSfaConfig.getLastLoginEntity().getPersonName();
        parameters.VehicleID= mTargetWarehouseEntity.getVehicleID();
        parameters.VehicleNumber = mTargetWarehouseEntity.getVehicleNumber();
        parameters.TargetWarehouseID = mTargetWarehouseEntity.getWarehouseID();
        //在listView 获取卸货记录明细
        parameters.UnloadVehicleDetail = onSave_getSelectedItems();
        if(parameters.UnloadVehicleDetail.isEmpty()){
            ToastEx.makeTextAndShowShort(getString(R.string.label_NoUnloadDataMsg));
            return;
        }
        VehicleUninstallRequestParams pUpdateParams = new VehicleUninstallRequestParams();
        pUpdateParams.Parameters = parameters;
        // The response is parsed as AsyncResponseChild and delivered back to this activity, which
        // is passed as the listener.
        AsyncGetInterface<AsyncResponseChild> agi = new AsyncGetInterface<>(this, "VehicleCall.UnloadVehicle.Confirm", pUpdateParams,this,AsyncResponseChild.class);
        agi.setDialogMessage(getString(R.string.label_IsSubmitingDataMsg));
        agi.execute();
    }

    /**
     * A blank product name or ID leaves that field at its default. Batch is always sent empty, and
     * the count string is copied unchanged.
     */
    public VehicleUninstallRequestParams.UninstallDetailParams onSave_getSelectedItem(VehicleProductDetailEntity pEntity)
    {
        VehicleUninstallRequestParams.UninstallDetailParams item = new VehicleUninstallRequestParams.UninstallDetailParams();
        if(!TextUtils.isEmpty(pEntity.getProductName())) item.ProductName = pEntity.getProductName();
        if(!TextUtils.isEmpty(pEntity.getProductID())) item.ProductID = pEntity.getProductID();
        item.Batch = "";
        item.Count = pEntity.getFactLoadCount();
        item.StockSatus = pEntity.getStockSatus();
        return item;
    }

    /**
     * Walks mSelectedSkuViewModelList in list order. For each row it emits the big pack first,
     * then the base unit, so one row can yield zero, one or two detail lines.
     */
    private List<VehicleUninstallRequestParams.UninstallDetailParams> onSave_getSelectedItems()
    {
        List<VehicleUninstallRequestParams.UninstallDetailParams> result =new ArrayList<>();
        VehicleProductDetailEntity UnpackEntity;
        VehicleProductDetailEntity bigEntity;
        for (CommonSkuListAdapter1.InnerModel model : mSelectedSkuViewModelList)
        {
            UnpackEntity = (VehicleProductDetailEntity)model.getTag();
            bigEntity = UnpackEntity.getBigPackEntity();
            // The big pack counts only when its parsed value is above 0; for example, "2" is sent,
            // while "" or "0" is skipped.
            if(bigEntity != null && Utils.obj2int(bigEntity.getFactLoadCount(),0)>0){
                result.add(onSave_getSelectedItem(bigEntity));
            }

            // The base-unit check compares text, not a parsed number: only an empty count or the
            // exact string "0" is left out.
            if(!TextUtils.isEmpty(UnpackEntity.getFactLoadCount()) && !"0".equals(UnpackEntity.getFactLoadCount()))
            {
                result.add(onSave_getSelectedItem(UnpackEntity));
            }
        }
        return result;
    }

}
