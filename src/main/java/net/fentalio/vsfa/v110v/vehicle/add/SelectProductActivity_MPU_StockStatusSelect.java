/*
 * Picker for choosing stock statuses in either multi-select or single-select mode, over the
 * product list queried with null customer and group ids. It hides the type-03 ticket tab, reports
 * no stock information and answers false to removing old selected items, so earlier picks are not
 * dropped from the result.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import java.util.Collection;

import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;

public class SelectProductActivity_MPU_StockStatusSelect extends SelectProductActivity_MPU_Base {
  public static final String EXTRA_KEY_BOL_MULTI_SELECT_MODE = "MultiSelectMode";

  /**
   * Stays null until isMultiSelectMode first reads the intent; the boxed type marks a value not
   * read yet.
   */
  private Boolean isMultiSelectMode;
  @Override
  protected SelectProductAdapter_MPU_Base initData_getAdapter() {
    return (isMultiSelectMode())?(new SelectProductAdapter_MPU_StockStatusMultSelect(this, mProductEntities)):
        (new SelectProductAdapter_MPU_StockStatusSingleSelect(this, mProductEntities));
  }

  @Override
  protected Collection<ProductSKUStockEntity> initData_getProductEntityList() {
    ProductSKUStockEntity.Dao dao = new ProductSKUStockEntity.Dao(this);
    return dao.getAllSkuAndProductEntityList_MPU(null, null);
  }

  @Override
  protected boolean initView_isNeedShowType03TicketProductTabView() {
    return false;
  }

  @Override
  protected boolean initData_isHadStockInfo() {
    return false;
  }

  @Override
  protected boolean initData_isNeedRemoveOldSelectedItemsAndOnlyReturnNewSelectedItems() {
    return false;
  }

  public boolean isMultiSelectMode(){
    if(isMultiSelectMode == null){
      // A missing extra means multi-select, so a caller that omits it gets the multi-select
      // adapter.
      isMultiSelectMode = getIntent().getBooleanExtra(EXTRA_KEY_BOL_MULTI_SELECT_MODE, true);
    }
    return isMultiSelectMode;
  }
}
