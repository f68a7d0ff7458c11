/*
 * Binds order detail lines into a two-level expandable list. Each group is a product entry, and
 * its children are the use-type entries mapped to it in the constructor's map. A child row has a
 * "big" block filled from the nested big entity and a "small" block filled from the entry itself,
 * and each block is hidden unless its count is above zero. A group row shows the stock status, the
 * product name and a total that it works out from the same map. The base class and getGroupView
 * share that map, so every group entity shown must be a key in it.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseExpandableListAdapterEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.UseType;
import net.fentalio.vsfa.v002v.entity.OrderDetailsEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class OrderListDetailAdapter extends BaseExpandableListAdapterEx<OrderDetailsEntity/*一级产品*/, OrderDetailsEntity/*二级使用方式*/> {
    /**
     * Replaced by the constructor with the same map given to the base class. Lookups go through
     * HashMap, so they depend on the equals/hashCode of OrderDetailsEntity.
     */
    private Map<OrderDetailsEntity, List<OrderDetailsEntity>> mOrderDetailsEntityListMap = new HashMap<>();
    private Context mContext;


    public OrderListDetailAdapter(Context context, Map<OrderDetailsEntity, List<OrderDetailsEntity>> data) {
        super(context, R.layout.order_detail_expand_list_group_item, R.layout.order_detail_expand_list_child_item, data);
        this.mOrderDetailsEntityListMap = data;
        this.mContext = context;
    }

    @Override
    public void getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent, final OrderDetailsEntity orderDetailsEntity/*二级使用方式*/) {
        // Both blocks start visible on every bind. If the row view was used before, a block that
        // an earlier bind set to GONE would otherwise stay hidden.
        LinearLayout smallLayout = (LinearLayout) convertView.findViewById(R.id.ll_small);
        LinearLayout bigLayout = (LinearLayout) convertView.findViewById(R.id.ll_big);
        smallLayout.setVisibility(View.VISIBLE);
        bigLayout.setVisibility(View.VISIBLE);
        final TextView tvProductStatus = (TextView) convertView.findViewById(R.id.tv_product_status);
        UseType.setTextViewStyleByUseTypeKey(mContext, tvProductStatus, orderDetailsEntity.getUseTypeKey());

        // The big block is filled only when a nested big entity exists and its count, read with 0
        // as the fallback, is above zero. For example, count "3" shows the block, while count "0"
        // or no big entity hides it.
        if (orderDetailsEntity.getBigOrderDetailsEntity() != null && Utils.obj2int(orderDetailsEntity.getBigOrderDetailsEntity().getCount(), 0) > 0) {
            TextView tv_big_price = (TextView) convertView.findViewById(R.id.tv_big_price);
            TextView tv_big_number = (TextView) convertView.findViewById(R.id.tv_big_number);
            TextView tv_big_unit = (TextView) convertView.findViewById(R.id.tv_big_unit);
            TextView tv_big_price_unit = (TextView) convertView.findViewById(R.id.tv_big_price_unit);
            tv_big_price.setText(TextUtils.valueOfNoNull(NumberUtils.getPrice(orderDetailsEntity.getBigOrderDetailsEntity().getPrice())));
            // The price-unit label is the text_yuan_slash string followed by the unit name. A null
            // unit adds nothing to it.
            tv_big_price_unit.setText(mContext.getString(R.string.text_yuan_slash) + TextUtils.valueOfNoNull(orderDetailsEntity.getBigOrderDetailsEntity().getProductUnit()));
            tv_big_number.setText(TextUtils.valueOfNoNull(NumberUtils.getInt(orderDetailsEntity.getBigOrderDetailsEntity().getCount())));
            tv_big_unit.setText(TextUtils.valueOfNoNull(orderDetailsEntity.getBigOrderDetailsEntity().getProductUnit()));
        } else {
            bigLayout.setVisibility(View.GONE);
        }

        // The small block follows the same rule, using this entry's own count, price and unit.
        if (Utils.obj2int(orderDetailsEntity.getCount(), 0) > 0) {
            TextView tv_small_price = (TextView) convertView.findViewById(R.id.tv_small_price);
            TextView tv_number = (TextView) convertView.findViewById(R.id.tv_number);
            TextView tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
            TextView tv_small_price_unit = (TextView) convertView.findViewById(R.id.tv_small_price_unit);
            tv_small_price.setText(TextUtils.valueOfNoNull(NumberUtils.getPrice(orderDetailsEntity.getPrice())));
            tv_small_price_unit.setText(mContext.getString(R.string.text_yuan_slash) + TextUtils.valueOfNoNull(orderDetailsEntity.getProductUnit()));
            tv_number.setText(TextUtils.valueOfNoNull(NumberUtils.getInt(orderDetailsEntity.getCount())));
            tv_unit.setText(TextUtils.valueOfNoNull(orderDetailsEntity.getProductUnit()));
        } else {
            smallLayout.setVisibility(View.GONE);
        }

        TextView tvRemark = (TextView) convertView.findViewById(R.id.tvRemark);
        // Whenever a big entity exists, the remark comes from it, even if its block was hidden
        // because its count was zero.
        if (orderDetailsEntity.getBigOrderDetailsEntity() != null) {
            tvRemark.setText(orderDetailsEntity.getBigOrderDetailsEntity().getRemark());
        } else {
            tvRemark.setText(orderDetailsEntity.getRemark());
        }
    }

    @Override
    public void getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent, final OrderDetailsEntity orderDetailsEntity/*一级产品*/) {
        View divisionLine = convertView.findViewById(R.id.divisionLine);
        // The first group gets no divider, so dividers only sit between groups.
        if (groupPosition == 0) {
            divisionLine.setVisibility(View.GONE);
        } else {
            divisionLine.setVisibility(View.VISIBLE);
        }

        TextView tvProductStatus = (TextView) convertView.findViewById(R.id.tvProductStatus);
        StockStatusEnum.initTextView(tvProductStatus, orderDetailsEntity.getStockSatus());
        final TextView tvProductName = (TextView) convertView.findViewById(R.id.tv_product_name);
        tvProductName.setText(TextUtils.valueOfNoNull(orderDetailsEntity.getProductName()));
        TextView txv_account = (TextView) convertView.findViewById(R.id.txv_account);

        // A child list must exist in the map for this group, because the loop iterates over it
        // directly.
        List<OrderDetailsEntity> orderDetailsEntityList = mOrderDetailsEntityListMap.get(orderDetailsEntity);
        double totalAccount = 0.00;
        for (OrderDetailsEntity orderDetailsEntity1 : orderDetailsEntityList) {
            // Only children that pass isHadValidPriceAndNotGiftType add to the total, and both
            // their small and big parts count. For example, small 2 × 1.50 plus big 1 × 18.00
            // gives 21.00. The sum is a double, so getPrice formats whatever binary rounding has
            // built up.
            if (orderDetailsEntity1.isHadValidPriceAndNotGiftType()) {
                totalAccount += Utils.obj2int(orderDetailsEntity1.getCount(), 0) * Utils.obj2double(orderDetailsEntity1.getPrice(), 0.00);
                if (orderDetailsEntity1.getBigOrderDetailsEntity() != null) {
                    totalAccount += Utils.obj2int(orderDetailsEntity1.getBigOrderDetailsEntity().getCount(), 0) * Utils.obj2double(orderDetailsEntity1.getBigOrderDetailsEntity().getPrice(), 0.00);
                }
            }
        }
        txv_account.setText(NumberUtils.getPrice(totalAccount));
    }
}
