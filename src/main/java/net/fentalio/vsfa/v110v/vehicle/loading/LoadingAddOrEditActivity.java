/*
 * Screen for loading products onto a vehicle, either against a loading bill or, when the intent's
 * no-bill flag is set, without one. It fills the hooks of LoadingBaseAddOrEditActivity: initData
 * may prefill loaded counts, initView_ListView installs the adapter over mDetailList and the
 * online stock map, and the title and warehouse bar depend on whether a bill exists. For saving,
 * it builds the request body from the bill's fields and the details and names the
 * VehicleCall.LoadVehicle.Confirm action. Picking a warehouse hands off to another screen and
 * closes this one on return.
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
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillOfLoadRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;

public class LoadingAddOrEditActivity extends LoadingBaseAddOrEditActivity
{
    //region 描述：是否无单操作key
    public static final String EXTRA_IS_WITH_OUT_BILL_KEY = "是否无单操作key";
    //endregion

    private void addAll() {
        // Caps each resource line's loaded count at the online stock under the key productID +
        // stock status. The lower of requested and online count wins, and a line with no online
        // entry gets 0. For example, a request of 10 against online 6 loads 6, and 4 against 6
        // loads 4. Counts are compared as integers with unparseable values taken as 0;
        // non-resource lines are skipped.
        for (VehicleProductDetailEntity DetailEntity : mDetailList) {
            if (DetailEntity.isResource()) {
                ProductEntity onlineEntity = mPidStatusAndEntityMapOnline.get(DetailEntity.getProductID() + DetailEntity.getStockSatus());
                if (onlineEntity == null) {
                    DetailEntity.setFactLoadCount("0");
                } else {
                    if (Utils.obj2int(DetailEntity.getCount(), 0) >= Utils.obj2int(onlineEntity.getCount(), 0)) {
                        DetailEntity.setFactLoadCount(onlineEntity.getCount());
                    } else {
                        DetailEntity.setFactLoadCount(DetailEntity.getCount());
                    }
                }
                // The big-pack companion of a resource line gets the same cap, looked up under its
                // own product ID and stock status.
                VehicleProductDetailEntity bigPackEntity = DetailEntity.getBigPackEntity();
                if (bigPackEntity != null) {
                    ProductEntity bigPackOnlineEntity = mPidStatusAndEntityMapOnline.get(bigPackEntity.getProductID() + bigPackEntity.getStockSatus());
                    if (bigPackOnlineEntity == null) {
                        bigPackEntity.setFactLoadCount("0");
                    } else {
                        if (Utils.obj2int(bigPackEntity.getCount(), 0) >= Utils.obj2int(bigPackOnlineEntity.getCount(), 0)) {
                            bigPackEntity.setFactLoadCount(bigPackOnlineEntity.getCount());
                        } else {
                            bigPackEntity.setFactLoadCount(bigPackEntity.getCount());
                        }
                    }
                }
            }
        }
        // Resetting the input area and refreshing the adapter puts the new counts on screen.
        resetInputArea();
        mAdapter.refresh();
    }

    @Override
    protected void initData() {
        super.initData();
        // Runs after super.initData. When auto-fill is enabled, every line and its big-pack
        // entity, resource or not, start with loaded count equal to requested count.
        if (isEnableAutoFillCountAsStockCount()) {
            for (VehicleProductDetailEntity DetailEntity : mDetailList) {
                DetailEntity.setFactLoadCount(NumberUtils.getInt(DetailEntity.getCount()));
                VehicleProductDetailEntity bigPackEntity = DetailEntity.getBigPackEntity();
                if (bigPackEntity != null) {
                    bigPackEntity.setFactLoadCount(NumberUtils.getInt(bigPackEntity.getCount()));
                }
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
        // The adapter gets the same auto-fill flag as initData, and its add/delete callbacks keep
        // mDetailList in step.
        LoadingAddOrEditActivityAdapter mAdapter = new LoadingAddOrEditActivityAdapter(this, mDetailList, mPidStatusAndEntityMapOnline, isEnableAutoFillCountAsStockCount());
        mAdapter.setOnDeleteUseTypeDetailListener(new LoadingAddOrEditActivityAdapter.OnDeleteUseTypeDetailListener(){
            @Override
            public void onUseTypeAdd(@NonNull VehicleProductDetailEntity entity) {
                mDetailList.add(entity);
            }
            @Override
            public void onUseTypeDelete(@NonNull VehicleProductDetailEntity entity) {
                mDetailList.remove(entity);
            }
        });
        // The local variable shadows the mAdapter field; this assignment stores it in the field
        // too, which is the instance addAll refreshes.
        mListView.setAdapter(LoadingAddOrEditActivity.this.mAdapter = mAdapter);
    }

    @Override
    protected CharSequence initView_TitleBar_getTitle() {
        // With a bill the title carries the bill's vehicle number; otherwise it uses the fixed
        // no-bill text.
        return getVehicleLoadingBillEntity() != null ? String.format(TextUtils.getString(R.string.z1146), getVehicleLoadingBillEntity().getVehicleNumber()) : "无单装车";
    }

    @Override
    protected void initView_TongJiBar() {
        super.initView_TongJiBar();
        // The statistics bar is always hidden here.
        getView(R.id.linearLayoutTongJi).setVisibility(View.GONE);
    }

    @Override
    protected void initView_WareHouseBar() {
        super.initView_WareHouseBar();
        if (getVehicleLoadingBillEntity() != null) {
            getTextView(R.id.edtPickWareHouse).setText(TextUtils.valueOfNoNull(getVehicleLoadingBillEntity().getWarehouseName()));
        }

        //描述：无单装车 隐藏选择仓库
        if (isNoApplyBillLoading()) {
            getView(R.id.llPickWareHouse).setVisibility(View.GONE);
            getView(R.id.topLine).setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean isEnableAutoFillCountAsStockCount() {
        return CM01_LesseeCM.isEnableAutoFillCountAsStockCount4Loading();
    }

    /**
     * 描述：是否为无单装车操作
     */
    private boolean isNoApplyBillLoading(){
        // Defaults to false, so an intent without the extra counts as loading against a bill.
        return getIntent().getBooleanExtra(EXTRA_IS_WITH_OUT_BILL_KEY,false);
    }

    /**
     * 申请装车时不允许选择车辆
     */
    @Override
    protected boolean isEnablePickVehicleWhenApplyLoading() {
        return false;
    }

    @Override
    protected void pickWareHouse() {
        final Intent intent = new Intent(mContext,SelectWareHouseActivity2.class);
        // All current extras are forwarded, and the next-class key names this activity.
        intent.putExtras(getIntent());// 添加车辆信息
        intent.putExtra("跳转到下一个类的key", LoadingAddOrEditActivity.class.getName());
        // Whatever result code the warehouse screen returns is passed on, and this screen
        // finishes.
        startActivityForResult(intent, new AvoidOnActivityResultListener(){
            @Override
            public void onActivityResult(int resultCode, Intent data){
                //选择仓库返回后，带上结果码关闭当前界面
                setResult(resultCode);
                finish();
            }
        });
    }

    @Override
    protected AsyncGetInterface.RequestBaseParams save_getRequestParams(List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> loadBillDetailParams){
        VehicleLoadingBillOfLoadRequestParams.LoadBillParams loadBillParams = new VehicleLoadingBillOfLoadRequestParams.LoadBillParams();
        VehicleLoadingBillEntity vehicleLoadingBillEntity = getVehicleLoadingBillEntity();
        // Without a bill only LoadVehicleDetail is set; plan, owner, vehicle and warehouse fields
        // keep their defaults.
        if(vehicleLoadingBillEntity != null){
            loadBillParams.LoadVehiclePlanID = vehicleLoadingBillEntity.getLoadVehiclePlanID();//装车计划ID
            loadBillParams.BelongAccountID = vehicleLoadingBillEntity.getAccountID();//记账人ID
            loadBillParams.BelongPersonID = vehicleLoadingBillEntity.getPersonID();//当前责任人ID
            loadBillParams.BelongPersonName = vehicleLoadingBillEntity.getPersonName();//当前责任人名称
            loadBillParams.VehicleID = vehicleLoadingBillEntity.getVehicleID();//车辆ID
            loadBillParams.VehicleNumber = vehicleLoadingBillEntity.getVehicleNumber();//车牌号
            loadBillParams.WarehouseID = vehicleLoadingBillEntity.getWarehouseID();//仓库ID
        }
        loadBillParams.LoadVehicleDetail = loadBillDetailParams;
        VehicleLoadingBillOfLoadRequestParams param = new VehicleLoadingBillOfLoadRequestParams();
        param.Parameters = loadBillParams;
        return param;
    }

    @Override
    protected String save_getRequestApiName(){
        return "VehicleCall.LoadVehicle.Confirm";
    }

}
