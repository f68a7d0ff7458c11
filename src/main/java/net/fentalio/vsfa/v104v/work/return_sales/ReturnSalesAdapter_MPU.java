/*
 * List adapter for the return-sales screen, built on the shared order list adapter and fed the
 * return-sales use types from ReturnSalesType. Stock counts come from the
 * StockOperationPresentation_MPU singleton. Added use types become return-sales detail items,
 * which are registered in the shared pid/status/use-type map and placed first among the product's
 * sub-items. Deleting an item first calls restoreStockCountAsReturnMode, and only if that succeeds
 * is the item removed from both the list and the map; otherwise toast p1227 is shown. The nested
 * use-type adapter checks each new count against WebApi4CustomerReturnLimit, then sends the change
 * to the stock singleton with both counts negated.
 */
package net.fentalio.vsfa.v104v.work.return_sales;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.InnerModifyUserTypeListAdapter_MPU;
import net.fentalio.vsfa.v104v.work.order.InnerOrderListAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

class ReturnSalesAdapter_MPU extends InnerOrderListAdapter_MPU {

    /**
     * Kept so the nested use-type adapters can reach the fragment's state manager during count
     * checks.
     */
    private final ReturnSalesFragment_MPU mFragment;

    public ReturnSalesAdapter_MPU(
            ReturnSalesFragment_MPU fragment,
            Map<String, OrderUseTypeDetailProduct_MPU> pidStatusUseTypeAndDetailMap, Activity activity,
            List<OrderDetailProductEntity_MPU> dataList, boolean useStockCountToLimit,
            String productPriceCustomerGroupdId) {
        super(pidStatusUseTypeAndDetailMap,activity, dataList,
            ReturnSalesType.getKeyAndNameMap(),
            useStockCountToLimit, productPriceCustomerGroupdId);
        mFragment = fragment;
    }

    /**
     * The stock text comes from the singleton's count for this SKU, use type and product,
     * converted with NumberUtils.getInt. The same view is then handed to bindView.
     */
    @Override
    protected void convertView_ShowProductInfo_showStockInfo(View convertView,
                                                             String useTypeKey, ProductUnit po) {
        ((TextView) convertView.findViewById(R.id.txvStockCount)).setText(NumberUtils.getInt(
                StockOperationPresentation_MPU.getInstance().getCount(po.getSKU(),useTypeKey, po.getProductID())));
        StockOperationPresentation_MPU.getInstance().bindView(po.getSKU(),useTypeKey, po.getProductID(), convertView.findViewById(R.id.txvStockCount));

        ((TextView) convertView.findViewById(R.id.txvProductUnit)).setText(po.getProductUnit());
    }

    @Override
    protected InnerModifyUserTypeListAdapter_MPU getUserTypeListAdapter(
                OrderDetailProductEntity_MPU product,
                NestFullListView lvwUseTypeList) {
        return new ReturnSalesUserTypeListAdapter_MPU(mContext, mFragment,
                mPidStatusUseTypeAndDetailMap, product.getSubItems(), lvwUseTypeList);
    }

    @Override
    protected void onUseTypeAdd(String subItemKey, String pidStatusUseTypeAsKey, OrderDetailProductEntity_MPU product) {
        // The new item is put into the shared map before it is inserted at index 0 of the
        // product's sub-items, so it shows first in the list.
        OrderUseTypeDetailProduct_MPU useTypeItem = OrderUseTypeDetailProduct_MPU.newInstance4ReturnSales(subItemKey,
                mUseTypeMap.get(subItemKey), product, mProductPriceCustomerGroupdId, null);
        mPidStatusUseTypeAndDetailMap.put(pidStatusUseTypeAsKey, useTypeItem);
        product.addSubItem(0,useTypeItem);
    }

    @Override
    protected void onUseTypeDeleted(String subItemKey, OrderDetailProductEntity_MPU product) {
        // Here subItemKey itself is the map key, whereas the nested adapter builds a composite
        // key. If lookup or stock restore fails, the list and map both stay unchanged.
        OrderUseTypeDetailProduct_MPU pu = mPidStatusUseTypeAndDetailMap.get(subItemKey);
        if(pu == null || !pu.restoreStockCountAsReturnMode()){
            ToastEx.show(TextUtils.getString(R.string.p1227));
            return;
        }
        product.getSubItems().remove(pu);
        mPidStatusUseTypeAndDetailMap.remove(subItemKey);
    }

    static class ReturnSalesUserTypeListAdapter_MPU extends InnerModifyUserTypeListAdapter_MPU {

        private final ReturnSalesFragment_MPU mFragment;

        public ReturnSalesUserTypeListAdapter_MPU(Context context, ReturnSalesFragment_MPU fragment,
                     Map<String, OrderUseTypeDetailProduct_MPU> pidStatusUseTypeAndDetailMap,
                     List<OrderUseTypeDetailProduct_MPU> useTypeDetails, NestFullListView lvwUseTypeList) {
            super(context, pidStatusUseTypeAndDetailMap, useTypeDetails, lvwUseTypeList);
            mFragment = fragment;
        }

        @Override
        protected void onUseTypeDeleted(String subItemKey, OrderUseTypeDetailProduct_MPU item) {
            // Builds the composite pid/status/use-type key from the item and subItemKey to find
            // the registered detail.
            String key = OrderUseTypeDetailProduct_MPU.getPidStatusUseTypeAsKey(item, subItemKey);
            OrderUseTypeDetailProduct_MPU bottomItem = mPidStatusUseTypeAndDetailMap.get(key);
            if (bottomItem == null || !bottomItem.restoreStockCountAsReturnMode()) {
                ToastEx.show(TextUtils.getString(R.string.p1227));
            } else {
                getDatas().remove(bottomItem);
                mPidStatusUseTypeAndDetailMap.remove(key);
            }

            // The list refresh and total recalculation run in both branches, including after a
            // failed delete.
            mUseTypeListView.updateUI();
            if (mOnTotalAmountListener != null) {
                mOnTotalAmountListener.totalOrderAmount();
            }
        }

        @Override
        protected boolean setProductCount(OrderUseTypeDetailProduct_MPU detailObj, ProductUnit proUnit, int newValue) {
            //region 添加开发中过程的校验
            if (WebApi4CustomerReturnLimit.checkIsErrorAndShowTips(mFragment.getStateManager(),proUnit,newValue)) {
                return false;
            }
            //endregion

            if(!StockOperationPresentation_MPU.getInstance().changeUseCount(proUnit.getSKU(),detailObj.getStockStatus(),
                    proUnit.getProductID(),proUnit.getProductCountAsInt() * -1, newValue * -1)){
                ToastEx.show(TextUtils.getString(R.string.p1227));
                return false;
            }

            // The count is written only after both checks pass, and returning true signals that
            // the update was accepted.
            proUnit.setProductCount(newValue);
            return true;
        }
    }
}
