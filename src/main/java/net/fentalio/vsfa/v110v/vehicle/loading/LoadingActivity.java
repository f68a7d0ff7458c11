/*
 * Vehicle loading screen that fills the hooks of AbsBaseLoadingActivity for loading against a
 * loading bill, or without one. initData starts each detail row, and its optional big-pack row,
 * with a fact load count equal to its planned count. initView_ListView builds a LoadingAdapter
 * over mDetailList and mProductIdAndEntityMap, and its listener adds or removes use-type rows in
 * mDetailList. addAll clamps fact counts to stock. Saving goes through save_getRequestParams,
 * which packs the bill header, the given detail list and the login identity, and through
 * save_getRequestApiName for the confirm API.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface.RequestBaseParams;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillOfLoadRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;

public class LoadingActivity extends AbsBaseLoadingActivity {

    private static final String API_NAME_LOAD_VEHICLE_CONFIRM = "VehicleCall.LoadVehicle.Confirm";

    /**
     * Caps each resource row's fact load count at the stock on hand, found under the key productID
     * + stock status. A planned 10 with stock 6 gives 6. A planned 4 with stock 6 gives 4. If no
     * stock entity is found, the count becomes "0". Both sides go through obj2int with a fallback
     * of 0.
     */
    private void addAll() {
        for (VehicleProductDetailEntity detailEntity : mDetailList) {
            if (detailEntity.isResource()) {
                ProductEntity productEntity = mProductIdAndEntityMap.get(detailEntity.getProductID() + detailEntity.getStockSatus());
                if (productEntity == null) {
                    detailEntity.setFactLoadCount("0");
                } else {
                    if (Utils.obj2int(detailEntity.getCount(), 0) >= (Utils.obj2int(productEntity.getCount(), 0))) {
                        detailEntity.setFactLoadCount(productEntity.getCount());
                    } else {
                        detailEntity.setFactLoadCount(detailEntity.getCount());
                    }
                }

                // The big-pack row is capped by the same rule, using its own key and stock entry,
                // separately from its parent row.
                VehicleProductDetailEntity bigPackEntity = detailEntity.getBigPackEntity();
                if (bigPackEntity != null) {
                    ProductEntity bigPackProductEntity = mProductIdAndEntityMap.get(bigPackEntity.getProductID() + bigPackEntity.getStockSatus());
                    if (bigPackProductEntity == null) {
                        bigPackEntity.setFactLoadCount("0");
                    } else {
                        if (Utils.obj2int(bigPackEntity.getCount(), 0) >= (Utils.obj2int(bigPackProductEntity.getCount(), 0))) {
                            bigPackEntity.setFactLoadCount(bigPackProductEntity.getCount());
                        } else {
                            bigPackEntity.setFactLoadCount(bigPackEntity.getCount());
                        }
                    }
                }
            }
        }
        // The input area is reset and the adapter refreshed so the list shows the new fact counts.
        resetInputArea();
        mAdapter.refresh();
    }

    @Override
    protected void initData() {
        super.initData();
        // After base set-up, every row is given a fact load count equal to its planned count,
        // converted with NumberUtils.getInt.
        for (VehicleProductDetailEntity detailEntity : mDetailList) {
            detailEntity.setFactLoadCount(NumberUtils.getInt(detailEntity.getCount()));
            VehicleProductDetailEntity bigPackEntity = detailEntity.getBigPackEntity();
            if (bigPackEntity != null) {
                bigPackEntity.setFactLoadCount(NumberUtils.getInt(bigPackEntity.getCount()));
            }
        }
    }

    @Override
    protected void initView() {
        super.initView();
    }

    @Override
    protected void initView_ListView() {
        super.initView_ListView();
        LoadingAdapter adapter = new LoadingAdapter(this, mDetailList, mProductIdAndEntityMap);
        // Keeps mDetailList in step when the adapter adds or removes a use-type row.
        adapter.setOnDeleteUseTypeDetailListener(new LoadingAdapter.OnDeleteUseTypeDetailListener() {
            @Override
            public void onUseTypeAdd(@NonNull VehicleProductDetailEntity newElement) {
                mDetailList.add(newElement);
            }

            @Override
            public void onUseTypeDelete(@NonNull VehicleProductDetailEntity readyRemoveElement) {
                mDetailList.remove(readyRemoveElement);
            }
        });
        // Stored in mAdapter so that addAll can refresh it.
        mAdapter = adapter;
        mListView.setAdapter(adapter);
    }

    @Override
    protected CharSequence initView_TitleBar_getTitle() {
        // Shows the vehicle number from the loading bill when there is one; otherwise a fixed
        // title is used.
        return getVehicleLoadingBillEntity() != null ? String.format("装车(%s)", getVehicleLoadingBillEntity().getVehicleNumber()) : "无单装车";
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
        // The warehouse name is filled in only when a loading bill exists.
        if (getVehicleLoadingBillEntity() != null) {
            getTextView(R.id.edtPickWareHouse).setText(TextUtils.valueOfNoNull(getVehicleLoadingBillEntity().getWarehouseName()));
        }
    }

    @Override
    protected void pickWareHouse() {
        Intent intent = new Intent(mContext, SelectWareHouseActivity2.class);
        intent.putExtras(getIntent());//把自己收到的参数一并传过去
        // This activity's class name is added to the forwarded extras.
        intent.putExtra("跳转到下一个类的key", LoadingActivity.class.getName());
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Whatever result code the warehouse selector returns is passed back to this
                // screen's caller, and this screen closes.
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
        VehicleLoadingBillEntity billEntity = getVehicleLoadingBillEntity();
        // Without a loading bill, the header fields keep their defaults and only the detail list
        // is set.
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
        // Domain, account and person IDs come from the logged-in user. They are separate from the
        // Belong* fields, which come from the bill.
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
