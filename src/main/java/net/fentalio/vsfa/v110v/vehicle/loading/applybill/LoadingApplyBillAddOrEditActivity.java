/*
 * A screen for creating or editing a loading application bill, built on
 * LoadingBaseAddOrEditActivity. A boolean intent extra selects edit mode. Edit mode changes the
 * title, hides the warehouse picker, turns off vehicle picking, and switches saving from Apply to
 * Modify with the plan ID included. The list uses LoadingApplyBillAddOrEditActivityAdapter. Its
 * use-type add and delete events are mirrored into mDetailList, so the list the adapter rebuilds
 * from and the details saved stay in step with the tree. Picking a warehouse hands off to
 * SelectWareHouseActivity2 and closes this screen with the picker's result code.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.VehicleApplyRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillOfLoadRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.loading.LoadingBaseAddOrEditActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;

public class LoadingApplyBillAddOrEditActivity extends LoadingBaseAddOrEditActivity {

    /**
     * Intent extra read by isEditMode. When it is absent the screen is in add mode.
     */
    public static final String EXTRA_BUNDLE_IS_EDIT_DETAIL_BILL_KEY = "是否是编辑补货单key";

    @Override
    protected void initView_ListView() {
        super.initView_ListView();
        // The adapter shares this same mDetailList instance, and its refresh rebuilds the tree
        // from it. The listener below is what keeps that list matching the tree's edits.
        LoadingApplyBillAddOrEditActivityAdapter adapter = new LoadingApplyBillAddOrEditActivityAdapter(this, mDetailList,
                mPidStatusAndEntityMapOnline);
        adapter.setOnDeleteUseTypeDetailListener(new LoadingApplyBillAddOrEditActivityAdapter.OnDeleteUseTypeDetailListener() {
            @Override
            public void onUseTypeAdd(@NonNull VehicleProductDetailEntity itemSample) {
                // Appending the copied use-type row includes it in later rebuilds and in the
                // details offered for saving.
                mDetailList.add(itemSample);
            }

            @Override
            public void onUseTypeDelete(@NonNull VehicleProductDetailEntity itemSample) {
                // List.remove drops the first element equal to the given entity. The total is then
                // recomputed, because the removed row's counts no longer count.
                mDetailList.remove(itemSample);
                refreshTotalAmount();
            }
        });
        mListView.setAdapter(mAdapter = adapter);
    }

    @Override
    protected CharSequence initView_TitleBar_getTitle() {
        return getText(isEditMode() ? R.string.label_apply_for_of_update_loading : R.string.label_add_bill);
    }

    @Override
    protected void initView_WareHouseBar() {
        super.initView_WareHouseBar();
        // Edit mode keeps the bill's existing warehouse, which save_getRequestParams reads from
        // the loaded bill entity, so the picker row is hidden.
        if (isEditMode()) {
            getView(R.id.llPickWareHouse).setVisibility(View.GONE);
        }
    }

    private boolean isEditMode() {
        return getIntent().getBooleanExtra(EXTRA_BUNDLE_IS_EDIT_DETAIL_BILL_KEY, false);
    }

    @Override
    protected boolean isEnableAutoFillCountAsStockCount() {
        return CM01_LesseeCM.isEnableAutoFillCountAsStockCount4LoadingApplyBill();
    }

    @Override
    protected boolean isEnablePickVehicleWhenApplyLoading() {
        // Vehicle picking is allowed only in add mode and only when the lessee flag is on.
        // save_getRequestParams uses this same check to decide whether to send VehicleID.
        return !isEditMode() && CM01_LesseeCM.isEnablePickVehicleWhenApplyLoading();
    }

    @Override
    protected void pickWareHouse() {
        Intent intent = new Intent(mContext, SelectWareHouseActivity2.class);
        // Copies every current extra so the warehouse screen sees the same context. It also passes
        // this class's name under the next-class key.
        intent.putExtras(getIntent());
        intent.putExtra("跳转到下一个类的key", LoadingApplyBillAddOrEditActivity.class.getName());
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Whatever the warehouse screen returns, its result code is handed up and this
                // screen finishes.
                setResult(resultCode);
                finish();
            }
        });

    }


    @Override
    protected String save_getRequestApiName() {
        // Edit mode modifies an existing plan; add mode applies for a new one.
        return isEditMode() ? "VehicleCall.LoadVehiclePlan.Modify" : "VehicleCall.LoadVehiclePlan.Apply";
    }

    @NonNull
    @Override
    protected AsyncGetInterface.RequestBaseParams save_getRequestParams(List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> selectedItemsOnly) {
        VehicleApplyRequestParams.LoadBillParams loadBillParams = new VehicleApplyRequestParams.LoadBillParams();
        if (isEnablePickVehicleWhenApplyLoading()) {
            loadBillParams.VehicleID = mSelectedVehicle.getVehicleID();
        }
        VehicleLoadingBillEntity vehicleLoadingBillEntity = getVehicleLoadingBillEntity();
        if (vehicleLoadingBillEntity != null) {
            loadBillParams.WarehouseID = vehicleLoadingBillEntity.getWarehouseID();
            loadBillParams.WarehouseName = vehicleLoadingBillEntity.getWarehouseName();
            if (isEditMode()) {
                loadBillParams.LoadVehiclePlanID = vehicleLoadingBillEntity.getLoadVehiclePlanID();
            }
        }
        loadBillParams.LoadVehiclePlanDetail = selectedItemsOnly;
        VehicleApplyRequestParams requestParams = new VehicleApplyRequestParams();
        requestParams.Parameters = loadBillParams;
        return requestParams;
    }
}
