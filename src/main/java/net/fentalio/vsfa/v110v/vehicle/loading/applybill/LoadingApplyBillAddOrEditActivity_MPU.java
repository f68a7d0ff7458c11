/*
 * Screen for creating or editing a vehicle loading apply bill, built on the shared loading
 * add/edit activity. A boolean intent extra chooses edit mode. Edit mode changes the title, hides
 * the warehouse picker, turns off vehicle picking and switches the save API and request fields.
 * When a tenant switch is on, the tree adapter adds a batch button per SKU row. That button opens
 * the batch screen, whose result is stored in the selected-info model under the SKU's largest
 * product ID and checked before saving. Suggested-order auto-fill starts in onCreate, and its
 * result is merged into the selected model in onActivityResultNow.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.Runnable2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AutoOrderBaseManager;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.VehicleApplyRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillOfLoadRequestParams;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.loading.LoadingBaseAddOrEditActivity_MPU;

public class LoadingApplyBillAddOrEditActivity_MPU extends LoadingBaseAddOrEditActivity_MPU {

    /**
     * Callers put true under this key to open the screen in edit mode. When the extra is absent,
     * isEditMode reads false and the screen runs in add mode.
     */
    public static final String EXTRA_BUNDLE_IS_EDIT_DETAIL_BILL_KEY = "是否是编辑补货单key";

    @Override
    protected NLevelRecyclerTreeView.NLevelTreeNodeAdapter initView_ListView_getAdapter() {
        // The batch button is only wired up when batch info is enabled for the tenant. Otherwise
        // the plain apply-bill adapter is returned.
        if(CM01_LesseeCM.isEnableLoadingApplyBillAddBatchInfo()){
            return new LoadingApplyBillAddOrEditActivityAdapter_MPU(this, mSelectedInfoModel, isEnableAutoFillCountAsStockCount()){
                @Override
                protected void convertView_Info(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull NLevelRecyclerTreeView.NLevelTreeNode node) {
                    super.convertView_Info(holder, node);
                    holder.getView(R.id.btnAdd).setVisibility(View.VISIBLE);
                    holder.getView(R.id.btnAdd).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                        @Override
                        public void onClickEx(View v) {
                            String tagNode = String.valueOf(node.getID());
                            // The node ID is the SKU followed by a two-character status, so
                            // dropping the last two characters gives the SKU. For example,
                            // "SKU12301" becomes "SKU123". A SKU missing from
                            // mAllSkuAndEntityMapWithNoLimit makes the click do nothing.
                            String sku = tagNode.substring(0, tagNode.length() - 2);
                            ProductSKUEntity skuEntity = mAllSkuAndEntityMapWithNoLimit.get(sku);
                            if(skuEntity == null) return;
                            onAddBatchClick(skuEntity.getSKU());
                        }
                    });
                }
            };
        }else{
            return new LoadingApplyBillAddOrEditActivityAdapter_MPU(this, mSelectedInfoModel, isEnableAutoFillCountAsStockCount());
        }
    }

    @Override
    protected CharSequence initView_TitleBar_getTitle() {
        return getText(isEditMode() ? R.string.label_apply_for_of_update_loading : R.string.label_add_bill);
    }

    @Override
    protected void initView_WareHouseBar() {
        super.initView_WareHouseBar();
        // In edit mode the bill's warehouse is not offered for change, so the picker row is
        // removed from the layout.
        if(isEditMode()){
            getView(R.id.llPickWareHouse)
                    .setVisibility(View.GONE);
        }
    }
    private boolean isEditMode(){
        return getIntent().getBooleanExtra(EXTRA_BUNDLE_IS_EDIT_DETAIL_BILL_KEY, false);
    }

    @Override
    protected boolean isEnableAutoFillCountAsStockCount() {
        return CM01_LesseeCM.isEnableAutoFillCountAsStockCount4LoadingApplyBill();
    }

    @Override
    protected boolean isEnablePickVehicleWhenApplyLoading() {
        // Vehicle picking is offered only when adding, and also needs the tenant switch.
        // save_getRequestParams uses the same check to decide whether to send VehicleID.
        return !isEditMode() && CM01_LesseeCM.isEnablePickVehicleWhenApplyLoading();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the auto-fill flow through AutoOrderManager4LoadingApplyBill. The same manager's
        // startSelectRoute_onActivityResultNow below applies its result.
        AutoOrderManager4LoadingApplyBill.tryAutoFill(this);
    }

    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        AutoOrderManager4LoadingApplyBill.startSelectRoute_onActivityResultNow(this, requestCode, resultCode, data, new Runnable2<KeyValueEntity, AutoOrderBaseManager.SuggestedInfo>() {
            @Override
            public void run(@Nullable KeyValueEntity param1, @Nullable AutoOrderBaseManager.SuggestedInfo param2) {
                // The route and the suggestion both have to be present. If either is null, nothing
                // is filled and no toast is shown.
                if (param1 == null || param2 == null) return;
                mSelectedRouteIdAndName = param1;
                int refreshCount = 0;
                // Each key of mSkuStatusAndPidListMap is a SKU plus a two-character stock status.
                // Each value lists the product IDs to fill for that key.
                for (Map.Entry<String/*skuStatus*/, List<String/*pId*/>> entry : param2.mSkuStatusAndPidListMap.entrySet()) {
                    List<String> pIdList = entry.getValue();
                    if (pIdList == null || pIdList.isEmpty()) continue;
                    String skuStatus = entry.getKey();
                    // For example, the key "SKU12301" splits into sku "SKU123" and stockStatus
                    // "01". That status is appended to each product ID to look up its count below.
                    String sku = skuStatus.substring(0, skuStatus.length() - 2);
                    String stockStatus = skuStatus.substring(sku.length());
                    ProductSKUEntity skuEntityWithStockCount = InterfaceGetWarehouseStock.getInstance().getProductSKUStockEntity(skuStatus);
                    // A suggested SKU with no warehouse stock entry is logged and skipped, and it
                    // is not counted in refreshCount.
                    if(skuEntityWithStockCount == null){
                        LogEx.w(AutoOrderManager4LoadingApplyBill.TAG, "建议单里有这个SKU,但是仓库里没有库存,已忽略填充", "sku=", sku, "stockStatus=", stockStatus);
                        continue;
                    }
                    // This check avoids adding the same SKU-status twice when it is already
                    // selected, for example when the user picked it before auto-fill ran.
                    if(!mSelectedInfoModel.mSelectedSKUStatusList.contains(skuStatus)){
                        mSelectedInfoModel.mSelectedSKUStatusList.add(skuStatus);
                    }
                    // Gift products get use type "02" and all others get "01". The detail entries
                    // below are created under that use type.
                    String useType = skuEntityWithStockCount.isGiftProductType()
                            ? "02"
                            : "01";
                    mSelectedInfoModel.addUseType(skuStatus, useType);
                    for (String pId : pIdList) {
                        // The unit map is read from the local database by SKU. A product ID with
                        // no local unit is logged and skipped, but the SKU still counts as filled.
                        ProductUnitEntity productUnit = new ProductUnitEntity.Dao().getUnitIdAndUnitMap(sku).get(pId);
                        if(productUnit == null){
                            LogEx.w(AutoOrderManager4LoadingApplyBill.TAG, "无法通过SKU和PID从本地数据库里找到详细信息", "sku=",sku, "pId=",pId);
                            continue;
                        }
                        VehicleProductDetailEntity_MPU detailEntity
                                = mSelectedInfoModel.getSelectedVehicleProductDetailEntity(skuStatus, useType, productUnit);
                        // Counts are keyed by product ID plus stock status, for example
                        // "P001"+"01". A missing key passes null to setFactLoadCount.
                        String factLoadCount = param2.mPidStatusAndCountMap.get(pId+stockStatus);
                        detailEntity.setFactLoadCount(factLoadCount);
                    }
                    // refreshCount counts only SKU keys that had a non-empty product-ID list and a
                    // stock entry. Any shortfall against the map size selects the partial-fill
                    // toast and log instead of the complete one.
                    refreshCount++;
                }
                //Toast
                if(refreshCount != param2.mSkuStatusAndPidListMap.size()){
                    LogEx.w(AutoOrderManager4LoadingApplyBill.TAG, "无法完全填充所有建议订单", "okCount=", refreshCount, "mSkuStatusAndPidListMap.size=", param2.mSkuStatusAndPidListMap.size());
                    ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1196), refreshCount));
                }else{
                    ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1258), refreshCount));
                }
                // After filling, the tree is redrawn and scrolled to the top. Both steps are
                // skipped if the adapter has not been created.
                if(mAdapter != null){
                    mAdapter.refresh();
                    mListView.smoothScrollToPosition(0);
                }
            }
        });
    }

    //region 大批次最小批次
    private void onAddBatchClick(String sku) {
        // Batches are stored per SKU under its final product ID, so every unit of one SKU shares a
        // single batch list.
        String largestPid = LoadingBaseAddOrEditActivity_MPU.SelectedInfoModel.getFinalProductID(sku);
        Intent intent = new Intent(mContext, LoadingApplyBillAddOrEditBatchActivity.class);
        intent.putExtra("ProductId", largestPid);
        // The list is null when no batches were entered yet. It is passed as is, so the batch
        // screen receives either nothing or the current list.
        ArrayList<LoadingApplyBillAddOrEditBatchItem> tempList = mSelectedInfoModel.mLargestProductIDAndBatchItemListMap.get(largestPid);
        intent.putExtra("ResultList", tempList);
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // A cancelled batch screen leaves the stored list unchanged. On OK, the returned
                // list replaces the old one under the ProductId sent back.
                if(resultCode != RESULT_OK) return;
                String productId = data.getStringExtra("ProductId");
                ArrayList<LoadingApplyBillAddOrEditBatchItem> resultList = data.getParcelableArrayListExtra("ResultList");
                mSelectedInfoModel.mLargestProductIDAndBatchItemListMap.put(productId, resultList);
            }
        });
    }

    @Override
    protected void onSave() {
        // Batch validation runs only when batch info is enabled. A true result from
        // save_CheckIsBatchInfoHadError stops the save before the base save flow starts.
        if(CM01_LesseeCM.isEnableLoadingApplyBillAddBatchInfo() && mSelectedInfoModel.save_CheckIsBatchInfoHadError(this)) return;
        super.onSave();
    }

    //region 保存
    @Override
    protected String save_getRequestApiName() {
        // The API name follows the same edit flag as the request body, so a Modify call carries
        // the plan ID and an Apply call does not.
        return isEditMode() ? "VehicleCall.LoadVehiclePlan.Modify" : "VehicleCall.LoadVehiclePlan.Apply";
    }
    @NonNull
    @Override
    protected AsyncGetInterface.RequestBaseParams save_getRequestParams(List<VehicleLoadingBillOfLoadRequestParams.LoadBillDetalParams> ListLoadBillDetal) {
        VehicleApplyRequestParams.LoadBillParams requestMainEntity = new VehicleApplyRequestParams.LoadBillParams();
        //车辆
        if(isEnablePickVehicleWhenApplyLoading()){
            // mSelectedVehicle is read only when vehicle picking is enabled. In edit mode
            // VehicleID is therefore left unset.
            requestMainEntity.VehicleID = mSelectedVehicle.getVehicleID();
        }
        //仓库
        VehicleLoadingBillEntity vehicleLoadingBill = mSelectedInfoModel.getVehicleLoadingBillEntity();
        // Without a loading bill entity, the warehouse fields and the plan ID all stay unset in
        // the request.
        if(vehicleLoadingBill != null){
            requestMainEntity.WarehouseID = vehicleLoadingBill.getWarehouseID();
            requestMainEntity.WarehouseName = vehicleLoadingBill.getWarehouseName();
            if(isEditMode()){
                // Only edit mode sends the existing LoadVehiclePlanID, matching the Modify API
                // name chosen above.
                requestMainEntity.LoadVehiclePlanID = vehicleLoadingBill.getLoadVehiclePlanID();
            }
        }
        //详情列表
        requestMainEntity.LoadVehiclePlanDetail = ListLoadBillDetal;
        VehicleApplyRequestParams requestParams = new VehicleApplyRequestParams();
        requestParams.Parameters = requestMainEntity;
        return requestParams;
    }
    //endregion 保存

    private KeyValueEntity mSelectedRouteIdAndName;
}
