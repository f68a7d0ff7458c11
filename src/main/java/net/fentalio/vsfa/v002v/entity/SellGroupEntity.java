package net.fentalio.vsfa.v002v.entity;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * 订单列表的分组(销售清单/欠货清单),列表第0级;子项为 OrderDetailProductEntity.
 * SubTitle 即分组的标签,也作为分组标题显示.
 */
public class SellGroupEntity extends AbstractExpandableItem<OrderDetailProductEntity> implements MultiItemEntity {
    public static final String GROUP_TAG_SELL = "销售清单";
    public static final String GROUP_TAG_OWE = "欠货清单";

    private final String mSubTitle;

    public SellGroupEntity(String subTitle) {
        mSubTitle = subTitle;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public int getItemType() {
        return 0;
    }
}
