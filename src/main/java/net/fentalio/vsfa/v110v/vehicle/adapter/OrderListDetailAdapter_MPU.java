/*
 * Binds the same expandable order detail layout as OrderListDetailAdapter, but from
 * OrderDetail_MPU data. Here each child is a use type that holds its own list of units. A child
 * row fills up to three fixed unit slots and hides any slots it does not use. A group row shows
 * the stock status, the SKU name and a BigDecimal total taken from the group's own use types, not
 * from the map.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseExpandableListAdapterEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.UseType;
import net.fentalio.vsfa.v002v.entity.OrderDetail_MPU;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class OrderListDetailAdapter_MPU extends BaseExpandableListAdapterEx<OrderDetail_MPU/*一级产品*/, OrderDetail_MPU.UseType/*二级使用方式*/> {

    public OrderListDetailAdapter_MPU(Context context, Map<OrderDetail_MPU, List<OrderDetail_MPU.UseType>> data) {
        super(context, R.layout.order_detail_expand_list_group_item, R.layout.order_detail_expand_list_child_item_mpu, data);
    }

    @Override
    public void getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent, final OrderDetail_MPU.UseType useTypeInfo) {
        UseType.setTextViewStyleByUseTypeKey(mContext, (TextView) convertView.findViewById(R.id.txvUseType), useTypeInfo.getUseTypeKey());
        // There are exactly three slots. A unit past the third is not shown, and any slot without
        // a unit is set to GONE, which also clears a value left from an earlier bind.
        View[] viewList = new View[]{convertView.findViewById(R.id.layoutProductUnit0), convertView.findViewById(R.id.layoutProductUnit1), convertView.findViewById(R.id.layoutProductUnit2)};
        List<OrderDetail_MPU.Unit> units = useTypeInfo.getUnits();
        for (int i = 0; i < viewList.length; i++) {
            View view = viewList[i];
            if (units.size() > i) {
                view.setVisibility(View.VISIBLE);
                getChildView_ShowProductInfo(view, units.get(i));
            } else {
                view.setVisibility(View.GONE);
            }
        }

        TextView txvRemark = convertView.findViewById(R.id.txvRemark);
        txvRemark.setText(useTypeInfo.getRemark());
    }
    /**
     * Writes one unit's formatted price, integer count and unit name into the views of a single
     * slot.
     */
    private void getChildView_ShowProductInfo(View layoutProductUnit, OrderDetail_MPU.Unit unit){
        ((TextView) layoutProductUnit.findViewById(R.id.txvProductPrice)).setText(NumberUtils.getPrice(unit.getPrice()));
        ((TextView) layoutProductUnit.findViewById(R.id.txvCount)).setText(NumberUtils.getInt(unit.getCount()));
        ((TextView) layoutProductUnit.findViewById(R.id.txvUnit)).setText(TextUtils.valueOfNoNull(unit.getUnit()));
    }

    @Override
    public void getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent, final OrderDetail_MPU orderDetailMPU/*一级产品*/) {
        View divisionLine = convertView.findViewById(R.id.divisionLine);
        if (groupPosition == 0) {//即第一个
            divisionLine.setVisibility(View.GONE);
        } else {
            divisionLine.setVisibility(View.VISIBLE);
        }

        StockStatusEnum.initTextView((TextView) convertView.findViewById(R.id.tvProductStatus), orderDetailMPU.getStockStatus());
        ((TextView) convertView.findViewById(R.id.tv_product_name)).setText(TextUtils.valueOfNoNull(orderDetailMPU.getSKUName()));

        // BigDecimal keeps the sum exact. For example, units 2 × 1.10 and 1 × 5.00 add to 7.20
        // with no binary rounding. The gift and valid-price check takes the use-type key together
        // with the group's product type key. Each unit's count and price fall back to 0.0 when
        // converted.
        BigDecimal totalAccount = BigDecimal.ZERO;
        for(OrderDetail_MPU.UseType entity : orderDetailMPU.getUseTypes()){
            if (UseType.isHadValidPriceAndNotGiftType(entity.getUseTypeKey(), orderDetailMPU.getProductTypeKey())) {
                for (OrderDetail_MPU.Unit unit: entity.getUnits())
                totalAccount = totalAccount.add(Utils.obj2BigDecimal(unit.getCount(), 0.0).multiply(Utils.obj2BigDecimal(unit.getPrice(), 0.0)));
            }

        }
        ((TextView) convertView.findViewById(R.id.txv_account)).setText(NumberUtils.getPrice(totalAccount));
    }
}
