/*
 * Contract a hosting fragment fulfils for the promotion tree code. It supplies the context, stock
 * display and stock checks, customer pricing and SKU lookups, the unit DAO and the current
 * customer ID, and it receives the add-product and add-gift clicks for a promotion row.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import android.content.Context;

import java.util.Map;

import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;

interface IWoShouFragment{
    /**
     * Tree depth values: product rows sit at level 0 and gift rows at level 1.
     */
    int LEVEL_PRODUCT = 0;
    int LEVEL_GIFT = 1;
    /**
     * Fixed integer keys, each distinct from the others, so values stored under one key never
     * overwrite another.
     */
    int TAG_KEY_ENTITY_JML_135 = 534165588;
    int TAG_KEY_STR_PRODUCT_UNIT_ID = 1893780334;
    int TAG_KEY_STR_PRICE = 77381929;
    int TAG_KEY_STR_PRICE_SUGGESTION = 1634554245;
    int TAG_KEY_STR_COUNT = 65298671;
    int TAG_KEY_STR_REMARK = -1850757216;
    Context requireContext();

    CharSequence getStockCountForDisplay(String customerId, String productId, ProductUnitEntity productUnitEntity);

    Map<String, RS10_ProductPrice_CustomerGroupEntity> getCustomerProductPricing();

    Map<String, ProductSKUEntity> getAllSkuAndEntityMap();

    ProductUnitEntity.Dao getUnitDao();

    /**
     * Takes both the old and new count; the implementation in OrderAllInOneFragment_WoShou returns
     * true in every case and only warns.
     */
    boolean isHadEnoughCount(String customerId, String productId, ProductUnitEntity productUnitEntity, int oldCount, int newCount);

    JML135_WSXYPromotionEntity getJml135EntityFromNode(NLevelRecyclerTreeView.NLevelTreeNode treeNode);

    String getCustomerID();

    void onAddProductClick(JML135_WSXYPromotionEntity woshouTaskItem);

    void onAddGiftClick(JML135_WSXYPromotionEntity woshouTaskItem);
}
