/*
 * Multi-unit version of the loading or replenishment application editor, with edit mode again
 * chosen by a boolean extra. Both the adapter and the saved bill entity come from
 * mSelectedInfoModel, which is shared with the base class. Edit mode switches the title, hides the
 * warehouse row and makes saving call Modify instead of Apply. Warehouse picking goes to
 * SelectWareHouseActivity2, and this screen closes with whatever result the picker returns. The
 * base class drives saving through save_getRequestApiName and save_getRequestParams.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface.RequestBaseParams;
import net.fentalio.vsfa.v002v.entity.VehicleApplyRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillOfLoadRequestParams;
import net.fentalio.vsfa.v110v.vehicle.loading.AbsBaseLoadingActivity_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;

/**
 * 车销：车销管理--[编辑]--装车申请单
 * 其中 装车申请单 的 编辑页面和 补货申请单 的编辑页面是
 *   同一个界面，因此使用同一个 Activity。
 */
public class ApplyLoadingBillActivity_MPU extends AbsBaseLoadingActivity_MPU {
    //申请装车单
    private static final String API_NAME_APPLY = "VehicleCall.LoadVehiclePlan.Apply";
    //补货申请单是否是编辑模式
    public static final String EXTRA_BUNDLE_IS_EDIT_DETAIL_BILL_KEY = "是否是编辑补货单key";
    //编辑装车单
    private static final String API_NAME_APPLY_MODIFY = "VehicleCall.LoadVehiclePlan.Modify";

    @Override
    protected void initView_ListView() {
        super.initView_ListView();
        //列表和适配器
        ApplyLoadingBillAdapter_MPU adapter = new ApplyLoadingBillAdapter_MPU(this,mSelectedInfoModel);
        mAdapter = adapter;
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected CharSequence initView_TitleBar_getTitle() {
        // Edit mode uses the edit-application title. Otherwise it shows the new loading
        // application title.
        return getText(isEditMode()?
                R.string.label_apply_for_of_update_loading:
                R.string.label_Truckloadingapply);
    }

    @Override
    protected void initView_WareHouseBar() {
        super.initView_WareHouseBar();
        // In edit mode, the warehouse row is hidden and the bill's existing warehouse is what gets
        // saved.
        if(isEditMode()) getView(R.id.llPickWareHouse).setVisibility(View.GONE);
    }

    private boolean isEditMode() {
        // The extra is read again on each call. Its absence means a new application.
        return getIntent().getBooleanExtra(EXTRA_BUNDLE_IS_EDIT_DETAIL_BILL_KEY, false);
    }


    @Override
    protected void pickWareHouse(){
        //拣货单：选仓库
        Intent intent = new Intent(mContext, SelectWareHouseActivity2.class);
        // All current extras are copied to the picker, along with the class it should open next.
        intent.putExtras(getIntent());
        intent.putExtra("跳转到下一个类的key", ApplyLoadingBillActivity_MPU.class.getName());
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Any result, cancel included, is passed up, and this screen then closes.
                setResult(resultCode);
                finish();
            }
        });
    }

    @Override
    protected String save_getRequestApiName() {
        // Modify updates an existing plan, and Apply creates a new one.
        return isEditMode()?API_NAME_APPLY_MODIFY : API_NAME_APPLY;
    }

    @NonNull
    @Override
    protected RequestBaseParams save_getRequestParams(List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> details) {
        VehicleApplyRequestParams.LoadBillParams loadBillParams = new VehicleApplyRequestParams.LoadBillParams();
        VehicleLoadingBillEntity billEntity = mSelectedInfoModel.getVehicleLoadingBillEntity();
        // With no bill entity in the model, the warehouse fields and plan ID stay unset, but the
        // details are still sent.
        if(billEntity!=null) {
            loadBillParams.WarehouseID = billEntity.getWarehouseID();
            loadBillParams.WarehouseName = billEntity.getWarehouseName();
            if (isEditMode()) {
                // The plan ID is sent only when editing, to name the plan that Modify changes.
                loadBillParams.LoadVehiclePlanID = billEntity.getLoadVehiclePlanID();
            }
        }
        loadBillParams.LoadVehiclePlanDetail = details;
        VehicleApplyRequestParams params = new VehicleApplyRequestParams();
        // Domain, account and person IDs are read from the current login entity.
        params.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        params.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        params.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        params.Parameters = loadBillParams;
        return params;
    }

}
