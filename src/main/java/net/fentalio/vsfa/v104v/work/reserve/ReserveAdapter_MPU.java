/*
 * Order list adapter for reservations that keeps the parent list's behaviour with two changes.
 * Each row's stock area is hidden, and each product's use-type rows get an
 * InnerModifyUserTypeListAdapter_MPU built from the shared status map and the product's sub-items.
 */
package net.fentalio.vsfa.v104v.work.reserve;

import android.app.Activity;
import android.view.View;

import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v104v.work.InnerModifyUserTypeListAdapter_MPU;
import net.fentalio.vsfa.v104v.work.order.InnerOrderListAdapter_MPU;

class ReserveAdapter_MPU extends InnerOrderListAdapter_MPU {
    public ReserveAdapter_MPU(Map<String, OrderUseTypeDetailProduct_MPU> pidStatusUseTypeAndDetailMap, Activity context, List<OrderDetailProductEntity_MPU> orderList, Map<String, String> allUseTypeMap, boolean readOnly, String tableName) {
        super(pidStatusUseTypeAndDetailMap, context, orderList, allUseTypeMap, readOnly, tableName);
    }
    @Override
    protected void convertView_ShowProductInfo_showStockInfo(View view, String src, ProductUnit productUnit) {
        // INVISIBLE rather than GONE keeps the stock area's space in the row. src and productUnit
        // are not used.
        view.findViewById(R.id.layoutStockInfo).setVisibility(View.INVISIBLE);
    }
    @Override
    protected InnerModifyUserTypeListAdapter_MPU getUserTypeListAdapter(OrderDetailProductEntity_MPU p, NestFullListView listViewUseTypeDetail) {
        // Passes the parent's own mPidStatusUseTypeAndDetailMap reference rather than a copy,
        // together with this product's sub-items.
        return new InnerModifyUserTypeListAdapter_MPU(mContext, this.mPidStatusUseTypeAndDetailMap, p.getSubItems(), listViewUseTypeDetail);
    }
}
