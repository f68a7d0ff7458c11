/*
 * Sorts the sell-list group's products by belong name, then by product name. It records the
 * SKU-and-status key of the first product in each belong group. List rows then show a belong
 * header with its name and total count only above those first products. groupByBelongName clears
 * and refills the key list taken from the state manager, and onSave hands that list back to the
 * manager. groupByBelongName must run before convertView, or no headers appear.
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

public class OrderAllInOneShowByProductBelongMode implements Comparator<OrderDetailProductEntity_MPU>{

    private final SellGroupEntity_MPU m销售清单GroupEntity;
    private final ProductTotalInfoHelper mTotalInfo;
    private final List<String> mBelongGroupFirstItemSkuStatusList;
    private final OrderAllInOneManager_MPU mStateManager;
    public OrderAllInOneShowByProductBelongMode(SellGroupEntity_MPU 销售清单GroupEntity, ProductTotalInfoHelper totalInfo, OrderAllInOneManager_MPU stateManager) {
        m销售清单GroupEntity = 销售清单GroupEntity;
        mTotalInfo = totalInfo;
        mBelongGroupFirstItemSkuStatusList = stateManager.getBelongGroupFirstItemSkuStatusList();
        mStateManager = stateManager;
    }

    @Override
    public int compare(OrderDetailProductEntity_MPU lhs, OrderDetailProductEntity_MPU rhs) {
        // Belong names are compared case-insensitively first. Products in the same belong are then
        // ordered by their comparator name, also case-insensitively.
        int result = mTotalInfo.getPinLeiDAO().getBelongNameByBelongKey(lhs.getProductBelongKey())
                        .compareToIgnoreCase(mTotalInfo.getPinLeiDAO().getBelongNameByBelongKey(rhs.getProductBelongKey()));
        if (result != 0) return result;
        return lhs.getName4Comparator().compareToIgnoreCase(rhs.getName4Comparator());
    }

    public void convertView(BaseViewHolder helper, SellGroupEntity_MPU item, OrderDetailProductEntity_MPU product) {

        // Only rows in the sell group can show the header, and only for products whose key is in
        // the first-item list.
        boolean isNeedShow = SellGroupEntity_MPU.GROUP_TAG_SELL.equals(item.getSubTitle())//按归属排序模式，只有销售清单的每个组的第一个需要特殊展示
                && isNeedShow(product);
        // Both the header layout and its divider follow the same flag, so they appear or disappear
        // together.
        helper.setGone(R.id.layoutProductBelong, isNeedShow);
        helper.setGone(R.id.lineProductBelong, isNeedShow);

        if(isNeedShow) {
            String belongNameByBelongKey = mTotalInfo.getPinLeiDAO().getBelongNameByBelongKey(product.getProductBelongKey());
            helper.setText(R.id.txvProductBelong, belongNameByBelongKey);

            CharSequence displayString = mTotalInfo.getTotalCountDisplayStringByBelongName(belongNameByBelongKey);
            helper.setText(R.id.txvTotalCount, displayString);
        }

    }

    public void groupByBelongName() {
        mBelongGroupFirstItemSkuStatusList.clear();
        // After clear, an empty or null group returns early and leaves the list empty, so no
        // header is shown.
        if (m销售清单GroupEntity.getSubItems() == null || m销售清单GroupEntity.getSubItems().isEmpty()) return;
        Collections.sort(m销售清单GroupEntity.getSubItems(), this);
        String lastProductBelongKey = null;
        for (OrderDetailProductEntity_MPU product : m销售清单GroupEntity.getSubItems()) {
            String belongNameByBelongKey = mTotalInfo.getPinLeiDAO().getBelongNameByBelongKey(product.getProductBelongKey());
            // Names are compared even though the variable is called "Key", so two keys with the
            // same name form one group. Sorted names A, A, B record the first A and the first B.
            if (TextUtils.equals(belongNameByBelongKey, lastProductBelongKey)) continue;
            mBelongGroupFirstItemSkuStatusList.add(product.getSKUAndStatusAsKey());
            lastProductBelongKey = belongNameByBelongKey;
        }
    }

    private boolean isNeedShow(OrderDetailProductEntity_MPU subItem) {
        // Lookup is by SKU-and-status key. A product with the same key as a recorded first item
        // also gets the header.
        return mBelongGroupFirstItemSkuStatusList.contains(subItem.getSKUAndStatusAsKey());
    }

    public void onSave() {
        mStateManager.setBelongGroupFirstItemSkuStatusList(mBelongGroupFirstItemSkuStatusList);
    }
}
