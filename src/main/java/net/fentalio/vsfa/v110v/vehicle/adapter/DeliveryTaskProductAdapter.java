/*
 * Shows each product to verify with its name and a combined count such as big count + big unit
 * followed by small count + small unit.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskVerifyProductEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class DeliveryTaskProductAdapter extends BaseAdapterEx3<DeliveryTaskVerifyProductEntity> {


    public DeliveryTaskProductAdapter(Context context, List<DeliveryTaskVerifyProductEntity> deliveryTaskVerifyProductList) {
        super(context, R.layout.delivery_task_commodity_list_item, deliveryTaskVerifyProductList);
    }

    @Override
    public void convertView(ViewHolder viewHolder, DeliveryTaskVerifyProductEntity itemBean) {
        viewHolder.getTextView(R.id.txvCustomerName).setText(TextUtils.valueOfNoNull(itemBean.getProductName(0)));
        // Both counts go through NumberUtils.getInt and are then parsed as integers. A part that
        // is zero or less is left out. Example: big 2 and small 0 gives "2" plus the big unit, and
        // both zero gives an empty count.
        String bigCount = NumberUtils.getInt(TextUtils.valueOfNoNull(itemBean.getBigCount()));
        String smallCount = NumberUtils.getInt(TextUtils.valueOfNoNull(itemBean.getSmallCount()));
        String productCount = "";
        if(Integer.parseInt(bigCount) > 0){
            productCount = bigCount + TextUtils.valueOfNoNull(itemBean.getBigUnit());
        }
        if(Integer.parseInt(smallCount) > 0){
            productCount = productCount + smallCount + TextUtils.valueOfNoNull(itemBean.getSmallUnit());
        }
        viewHolder.getTextView(R.id.tv_count).setText(productCount);
    }

}
