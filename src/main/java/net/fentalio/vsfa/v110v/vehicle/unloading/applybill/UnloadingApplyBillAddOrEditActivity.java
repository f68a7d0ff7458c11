/*
 * Builds the unload-request screen for vehicle stock where a product may have a big pack. Each
 * selected product becomes one or two editable count rows: the big pack first, if there is one,
 * then the small unit. Each row's listener writes edited counts straight back into its
 * VehicleProductDetailEntity. onCreate reads the edit flag after the base setup and, when editing,
 * locks the warehouse picker. onSave rebuilds the bill lines from those entities, adds the target
 * warehouse and sends an Apply or a Modify call, chosen by the edit flag, through
 * AsyncGetInterface with this activity as the callback.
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
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillOfLoadRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.unloading.UnloadingBaseAddOrEditActivity;

/**
 * 卸货车辆卸货申请单添加/修改界面
 */
public class UnloadingApplyBillAddOrEditActivity extends UnloadingBaseAddOrEditActivity {
    /**
     * Intent extra holding a boolean; when it is absent the screen opens as a new bill, not an
     * edit.
     */
    public static final String EXTRA_BUNDLE_IS_EDIT_DETAIL_BILL_KEY = "是否是编辑还货单key";
    private boolean isEdit = false;

    @NonNull
    @Override
    protected List<CommonSkuListAdapter1.InnerSubModel> convertBusinessModel2SubViewModels(@NonNull final VehicleProductDetailEntity vehicleProductDetailEntity,
                                                                                           @NonNull CommonSkuListAdapter1.InnerModel innerViewModelWithThis) {
        // Capacity 2 because at most two sub-rows are built: big pack and small unit.
        List<CommonSkuListAdapter1.InnerSubModel> listTmp = new ArrayList<>(2);
        CommonSkuListAdapter1.InnerSubModel innerSubModelTmp;
        VehicleProductDetailEntity vehicleBigProductDetailEntity = vehicleProductDetailEntity.getBigPackEntity();
        // The big-pack row is only added when the entity has a big-pack entity, and it is added
        // first so it sits above the small-unit row.
        if (vehicleBigProductDetailEntity != null) {
//        子级：箱
            innerSubModelTmp = new CommonSkuListAdapter1.InnerSubModel(vehicleBigProductDetailEntity.getProductID());
            innerSubModelTmp.setLabel1(getString(R.string.label_VehicelStock));
            innerSubModelTmp.setInfo1(NumberUtils.getInt(vehicleBigProductDetailEntity.getProductStockCount()));
            innerSubModelTmp.setEndOfLineInfo(vehicleBigProductDetailEntity.getProductUnit());
            // A null or unparseable stored count shows as 0 through the obj2int default.
            innerSubModelTmp.setCount(Utils.obj2int(vehicleBigProductDetailEntity.getFactLoadCount(), 0));
            // The listener holds the big-pack entity itself, so an edit on this row changes that
            // entity, which onSave_getSelectedItems reads later; the sub-model keeps no separate
            // count for saving.
            innerSubModelTmp.setOnCountChangedListener(new CommonSkuListAdapter1.OnCountChangedListener() {
                @Override
                public void onCountChanged(int newCount) {
                    vehicleBigProductDetailEntity.setFactLoadCount(NumberUtils.getInt(newCount));
                }
            });
            listTmp.add(innerSubModelTmp);
        }

//        子级：小包装单位
        innerSubModelTmp = new CommonSkuListAdapter1.InnerSubModel(vehicleProductDetailEntity.getProductID());
        innerSubModelTmp.setLabel1(getString(R.string.label_VehicelStock));
        innerSubModelTmp.setInfo1(NumberUtils.getInt(vehicleProductDetailEntity.getProductStockCount()));
        innerSubModelTmp.setEndOfLineInfo(vehicleProductDetailEntity.getProductUnit());
        innerSubModelTmp.setCount(Utils.obj2int(vehicleProductDetailEntity.getFactLoadCount(), 0));
        innerSubModelTmp.setOnCountChangedListener(new CommonSkuListAdapter1.OnCountChangedListener() {
            @Override
            public void onCountChanged(int newCount) {
                vehicleProductDetailEntity.setFactLoadCount(NumberUtils.getInt(newCount));
            }
        });
        listTmp.add(innerSubModelTmp);

        return listTmp;
    }

    @Override
    protected String getVehicleID() {
        return TextUtils.valueOfNoNull(VSfaConfig.getVehicleID());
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
        // super.onCreate must run first, because the views looked up below and
        // mTargetWarehouseEntity are used right after it.
        super.onCreate(savedInstanceState);
        isEdit = getIntent().getBooleanExtra(EXTRA_BUNDLE_IS_EDIT_DETAIL_BILL_KEY, false);
        if(isEdit){//编辑还货单则调整界面
            getTextView(R.id.txvTitle).setText(R.string.label_apply_for_of_update_loading);
            // When editing, the warehouse text is cleared and its name is shown as a hint instead,
            // and the click listener and indicator are removed, so the warehouse of an existing
            // plan cannot be changed.
            getTextView(R.id.edtPickWareHouse).setText(null);
            getTextView(R.id.edtPickWareHouse).setHint(mTargetWarehouseEntity.getWarehouseName());
            getView(R.id.llPickWareHouse).setOnClickListener(null);
            getView(R.id.right_indicator).setVisibility(View.INVISIBLE);
        }else{
            getTextView(R.id.txvTitle).setText(R.string.label_text_Unload);
        }
    }

    @Override
    public void onSave() {
        List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> loadBillDetalParamsList = onSave_getSelectedItems();
        // An empty list means no line had a positive count, so the user gets a toast and no
        // request is sent.
        if(loadBillDetalParamsList.isEmpty()){
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1387));
            return;
        }
        VehicleGiveBackRequestParams.LoadBillParams params = new VehicleGiveBackRequestParams.LoadBillParams();
        // If no warehouse is set, the warehouse fields stay unset and the request is still sent;
        // the plan ID is only copied when editing, so an Apply carries none.
        if(mTargetWarehouseEntity!=null){
            params.WarehouseID = mTargetWarehouseEntity.getWarehouseID();
            params.WarehouseName = mTargetWarehouseEntity.getWarehouseName();
            if(isEdit){
                params.UnloadVehiclePlanID = mTargetWarehouseEntity.getUnloadVehiclePlanID();
            }
        }
        params.UnloadVehiclePlanDetail = loadBillDetalParamsList;

        VehicleGiveBackRequestParams requestParams = new VehicleGiveBackRequestParams();
        requestParams.Parameters = params;
        // The edit flag chooses Modify or Apply; this activity serves as both the context and the
        // response callback.
        AsyncGetInterface asyncGetInterface = new AsyncGetInterface<>(this,
                isEdit ?"VehicleCall.UnloadVehiclePlan.Modify":"VehicleCall.UnloadVehiclePlan.Apply", requestParams, this, AsyncResponseChild.class);
        asyncGetInterface.setDialogMessage(getString(R.string.label_IsSubmitingDataMsg));
        asyncGetInterface.execute();
    }

    private List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> onSave_getSelectedItems(){
        List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> result = new ArrayList<>();
        for(CommonSkuListAdapter1.InnerModel ownerInnerViewModel : mSelectedSkuViewModelList){
                VehicleProductDetailEntity vehicleProductDetailEntityOwner = ((VehicleProductDetailEntity) ownerInnerViewModel.getTag());
                VehicleProductDetailEntity vehicleBigProductDetailEntity = vehicleProductDetailEntityOwner.getBigPackEntity();
                // For each selected product, the big-pack line is added only when its count is
                // above 0, and the small-unit line when its count is non-empty and not "0".
                // Example: big pack "2" and small unit "0" give a single big-pack line.
                if(vehicleBigProductDetailEntity != null
                        && Utils.obj2int(vehicleBigProductDetailEntity.getFactLoadCount(),0)>0){
                    result.add(VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams.newInstance(vehicleBigProductDetailEntity));
                }
                if(!TextUtils.isEmpty(vehicleProductDetailEntityOwner.getFactLoadCount())
                        && !"0".equals(NumberUtils.getInt(vehicleProductDetailEntityOwner.getFactLoadCount()))){
                    result.add(VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams.newInstance(vehicleProductDetailEntityOwner));
                }
        }
        return result;
    }
}
