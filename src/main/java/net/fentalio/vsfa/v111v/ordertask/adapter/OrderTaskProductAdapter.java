/*
 * Binds one product row for delivery-task verification. It shows a stock status label, the product
 * name, the planned delivery quantity and the vehicle stock quantity. Each quantity is written as
 * a big-unit count followed by a small-unit count. The planned quantity leaves out parts that are
 * zero. The stock quantity always includes its small part, and includes its big part whenever the
 * planned big count is non-null.
 */
package net.fentalio.vsfa.v111v.ordertask.adapter;

import android.content.Context;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskVerifyProductEntity;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class OrderTaskProductAdapter extends BaseAdapterEx3<DeliveryTaskVerifyProductEntity> {


    public OrderTaskProductAdapter(Context context, List<DeliveryTaskVerifyProductEntity> dataSource) {
        super(context, R.layout.order_task_product_list_item, dataSource);
    }

    /**
     * A layout given here must contain the same view IDs, with TextViewEx at tv_VehicleCount and
     * tv_DeliveryCount, because convertView casts them.
     */
    public OrderTaskProductAdapter(Context context, int layoutResourceId, List<DeliveryTaskVerifyProductEntity> dataSource) {
        super(context, layoutResourceId, dataSource);
    }

    @Override
    public void convertView(BaseAdapterEx3.ViewHolder holder, DeliveryTaskVerifyProductEntity entity) {
        TextView tv_ProductName = (TextView) holder.getView(R.id.txvProductName);
        TextViewEx tv_VehicleCount = (TextViewEx) holder.getView(R.id.tv_VehicleCount);
        TextViewEx tv_DeliveryCount = (TextViewEx) holder.getView(R.id.tv_DeliveryCount);
        TextView tv_ProductStatus = (TextView) holder.getView(R.id.txvProductStatus);

        StockStatusEnum.initTextView(tv_ProductStatus, entity.getStockSatus());

        tv_ProductName.setText(TextUtils.valueOfNoNull(entity.getProductName(0)));
        // These strings are passed to Integer.parseInt below, so NumberUtils.getInt must return
        // plain integer text for them.
        String  bigPlanQty = NumberUtils.getInt(TextUtils.valueOfNoNull(entity.getBigCount()));
        String  smallPlanQty = NumberUtils.getInt(TextUtils.valueOfNoNull(entity.getSmallCount()));
        String deliveryOrderBigAndSmallUnit = "";
        // For example, big count 2 in cases and small count 0 in pieces gives "2case". Big 0 and
        // small 5 gives "5piece". Both zero leave the cell empty.
        if(entity.getBigCount() != null && Integer.parseInt(bigPlanQty) > 0) {
            deliveryOrderBigAndSmallUnit += bigPlanQty + TextUtils.valueOfNoNull(entity.getBigUnit());
        }
        if(Integer.parseInt(smallPlanQty) > 0) {
            deliveryOrderBigAndSmallUnit += smallPlanQty + TextUtils.valueOfNoNull(entity.getSmallUnit());
        }
        tv_DeliveryCount.setText(deliveryOrderBigAndSmallUnit);

        String  bigStockCount = NumberUtils.getInt(TextUtils.valueOfNoNull(entity.getBigStockCount()));
        String  smallStockCount = NumberUtils.getInt(TextUtils.valueOfNoNull(entity.getSmallStockCount()));
        String  vehicleBigAndSmallUnit = "";
        // This checks the planned big count, not getBigStockCount. A zero stock value is still
        // written, so the result can be "0case3piece".
        if(entity.getBigCount() != null) {
            vehicleBigAndSmallUnit += bigStockCount + TextUtils.valueOfNoNull(entity.getBigUnit());
        }
        vehicleBigAndSmallUnit += smallStockCount + TextUtils.valueOfNoNull(entity.getSmallUnit());

        tv_VehicleCount.setText(vehicleBigAndSmallUnit);

    }
}
