/*
 * Edits a vehicle loading application, and the same screen also edits a replenishment application
 * when a boolean extra marks edit mode. Its adapter's add and delete callbacks keep mDetailList in
 * step with the rows and refresh the total on delete. Edit mode switches the title, hides the
 * warehouse row and makes saving call Modify instead of Apply. Saving is driven by the base class,
 * which calls save_getRequestApiName and save_getRequestParams. The request params are built from
 * the bill entity and the logged-in user.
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
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.loading.AbsBaseLoadingActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;

/**
 * 车销：车销管理--[编辑]--装车申请单
 * 其中 装车申请单 的 编辑页面和 补货申请单 的编辑页面是
 *   同一个界面，因此使用同一个 Activity。
 */
public class ApplyLoadingBillActivity extends AbsBaseLoadingActivity {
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
        ApplyLoadingBillAdapter adapter = new ApplyLoadingBillAdapter(this,mDetailList, mProductIdAndEntityMap);
        // The adapter reports detail rows that are added or deleted. An add only appends to
        // mDetailList, while a delete also recalculates the total.
        adapter.setOnDeleteUseTypeDetailListener(new ApplyLoadingBillAdapter.OnDeleteUseTypeDetailListener() {
            @Override
            public void onUseTypeAdd(@NonNull VehicleProductDetailEntity productDetailEntity) {
                mDetailList.add(productDetailEntity);
            }

            @Override
            public void onUseTypeDelete(@NonNull VehicleProductDetailEntity productDetailEntity) {
                mDetailList.remove(productDetailEntity);
                refreshTotalAmount();
            }
        });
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
        // In edit mode, the warehouse row is hidden and the warehouse saved is the one already in
        // the bill entity.
        if(isEditMode()) getView(R.id.llPickWareHouse).setVisibility(View.GONE);
    }

    /**
     * The extra is read again on each call. When it is absent, the default of false means a new
     * application.
     */
    private boolean isEditMode() {
        return getIntent().getBooleanExtra(EXTRA_BUNDLE_IS_EDIT_DETAIL_BILL_KEY, false);
    }


    @Override
    protected void pickWareHouse(){
        //拣货单：选仓库
        Intent intent = new Intent(mContext, SelectWareHouseActivity2.class);
        // All current extras, edit flag included, are copied to the picker. The picker is also
        // told which class to open next.
        intent.putExtras(getIntent());
        intent.putExtra("跳转到下一个类的key", ApplyLoadingBillActivity.class.getName());
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Whatever the picker returns, cancel included, is passed up as this screen's
                // result, and this screen then closes.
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
        VehicleLoadingBillEntity billEntity = getVehicleLoadingBillEntity();
        // With no bill entity, the warehouse fields and plan ID stay unset, but the details are
        // still sent.
        if(billEntity!=null) {
            loadBillParams.WarehouseID = billEntity.getWarehouseID();
            loadBillParams.WarehouseName = billEntity.getWarehouseName();
            if (isEditMode()) {
                // The plan ID is sent only in edit mode, to name the plan that Modify changes.
                loadBillParams.LoadVehiclePlanID = billEntity.getLoadVehiclePlanID();
            }
        }
        loadBillParams.LoadVehiclePlanDetail = details;
        VehicleApplyRequestParams params = new VehicleApplyRequestParams();
        // Domain, account and person IDs all come from the current login entity.
        params.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        params.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        params.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        params.Parameters = loadBillParams;
        return params;
    }

}
