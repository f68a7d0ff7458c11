/*
 * Sorts the sell group's products by category and marks the first row of each category, so that
 * the list can show a category header and total above it. groupByBelongName sorts the sub-items
 * with this comparator and records the SKU+status key of each category's first product in a list
 * taken from the state manager. convertView shows the header only on rows whose key is in that
 * list. onSave passes the list back to the state manager.
 */
package net.fentalio.vsfa.v104v.work.order;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;

/**
 * 按产品分类出组显示分类汇总逻辑
 */
public class OrderVOLShowByProductBelongMode implements Comparator<OrderDetailProductEntity_MPU> {
    private final SellGroupEntity_MPU m销售清单GroupEntity;
    private final ProductTotalInfoHelper mTotalInfo;
    private final List<String> mBelongGroupFirstItemSkuStatusList;
    private final OrderVOLManager_MPU mStateManager;

    public OrderVOLShowByProductBelongMode(SellGroupEntity_MPU m销售清单GroupEntity, ProductTotalInfoHelper totalInfo, OrderVOLManager_MPU stateManager) {
        this.m销售清单GroupEntity = m销售清单GroupEntity;
        this.mTotalInfo = totalInfo;
        mBelongGroupFirstItemSkuStatusList = stateManager.getBelongGroupFirstItemSkuStatusList();
        mStateManager = stateManager;
    }

    @Override
    public int compare(OrderDetailProductEntity_MPU o1, OrderDetailProductEntity_MPU o2) {
        // Category names are looked up from the product's category key and compared ignoring case.
        // Ties are broken by getName4Comparator, also ignoring case, so products within a category
        // are in name order.
        int ret = mTotalInfo.getPinLeiDAO().getBelongNameByBelongKey(o1.getProductBelongKey()).compareToIgnoreCase(mTotalInfo.getPinLeiDAO().getBelongNameByBelongKey(o2.getProductBelongKey()));
        if (ret != 0) return ret;
        return o1.getName4Comparator().compareToIgnoreCase(o2.getName4Comparator());
    }

    public void convertView(BaseViewHolder holder, SellGroupEntity_MPU item, OrderDetailProductEntity_MPU productItem) {
        // A header appears only for rows in the GROUP_TAG_SELL group whose key marks the start of
        // a category. Both the header layout and its divider follow that visibility.
        boolean isVisible = SellGroupEntity_MPU.GROUP_TAG_SELL.equals(item.getSubTitle()) && isNeedShow(productItem);
        holder.setGone(R.id.layoutProductBelong, isVisible);
        holder.setGone(R.id.lineProductBelong, isVisible);
        if (isVisible) {
            final String belongName = mTotalInfo.getPinLeiDAO().getBelongNameByBelongKey(productItem.getProductBelongKey());
            holder.setText(R.id.txvProductBelong, belongName);
            holder.setText(R.id.txvTotalCount, mTotalInfo.getTotalCountDisplayStringByBelongName(belongName));
        }
    }

    /**
     * The list is cleared first so that keys from an earlier grouping cannot mark rows. With no
     * sub-items, it stays empty and no headers show.
     */
    public void groupByBelongName() {
        mBelongGroupFirstItemSkuStatusList.clear();
        if (m销售清单GroupEntity.getSubItems() == null || m销售清单GroupEntity.getSubItems().isEmpty()) return;
        //初始化分类数据
        Collections.sort(m销售清单GroupEntity.getSubItems(), this);
        String lastBelongName = null;
        for (OrderDetailProductEntity_MPU product : m销售清单GroupEntity.getSubItems()) {
            String belongName = mTotalInfo.getPinLeiDAO().getBelongNameByBelongKey(product.getProductBelongKey());
            if (TextUtils.equals(belongName, lastBelongName)) continue;
            lastBelongName = belongName;
            mBelongGroupFirstItemSkuStatusList.add(product.getSKUAndStatusAsKey());
        }
    }

    private boolean isNeedShow(OrderDetailProductEntity_MPU productItem) {
        return mBelongGroupFirstItemSkuStatusList.contains(productItem.getSKUAndStatusAsKey());
    }

    public void onSave() {
        mStateManager.setBelongGroupFirstItemSkuStatusList(mBelongGroupFirstItemSkuStatusList);
    }
}
