/*
 * Picker over the cached vehicle stock list from the InterfaceGetVehicleStock singleton, with
 * stock information, the type-03 ticket tab shown and only newly picked items returned. Unlike the
 * warehouse picker, these choices are fixed and not read from the intent.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import java.util.Collection;

import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetVehicleStock;

public class SelectProductActivity_MPU_VehicleStockOnlineCached extends SelectProductActivity_MPU_Base {

    @Override
    protected boolean initView_isNeedShowType03TicketProductTabView() {
        return true;
    }

    @Override
    protected Collection<ProductSKUStockEntity> initData_getProductEntityList() {
       return InterfaceGetVehicleStock.getInstance().getProductSKUStockEntityList();
    }

    @Override
    protected boolean initData_isHadStockInfo() {
        return true;
    }

    @Override
    protected SelectProductAdapter_MPU_Base initData_getAdapter() {
        return new SelectProductAdapter_MPU_VehicleStockOnlineCached(this, mProductEntities);
    }

    @Override
    protected boolean initData_isNeedRemoveOldSelectedItemsAndOnlyReturnNewSelectedItems() {
        return true;
    }
}
