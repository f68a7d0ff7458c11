/*
 * Picker over the cached warehouse stock list from the InterfaceGetWarehouseStock singleton, with
 * stock information. Two intent flags, both true when absent, decide whether its adapter also
 * shows vehicle stock and whether old picks are removed so only new ones come back.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import java.util.Collection;

import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;

public class SelectProductActivity_MPU_WarehouseAndVehicleStockOnlineCached extends SelectProductActivity_MPU_Base{

    public static final String EXTRA_KEY_BOL_SHOW_VEHICLE_STOCK = "ShowVehicleStock";

    @Override
    protected Collection<ProductSKUStockEntity> initData_getProductEntityList() {
       return InterfaceGetWarehouseStock.getInstance().getProductSKUStockEntityList();
    }

    @Override
    protected boolean initData_isHadStockInfo() {
        return true;
    }

    @Override
    protected SelectProductAdapter_MPU_Base initData_getAdapter() {
        // showWarehouseAndVehicleStockOnlineCached sets neither flag, so pickers opened through it
        // show vehicle stock and return only new picks.
        return new SelectProductAdapter_MPU_WarehouseAndVehicleStockOnlineCached(this, mProductEntities, getIntent().getBooleanExtra(EXTRA_KEY_BOL_SHOW_VEHICLE_STOCK, true));
    }

    @Override
    protected boolean initData_isNeedRemoveOldSelectedItemsAndOnlyReturnNewSelectedItems() {
        return getIntent().getBooleanExtra(EXTRA_KEY_BOL_REMOVE_OLD_SELECTED_ITEMS_AND_ONLY_RETURN_NEW_SELECTED_ITEMS, true);
    }

    public static final String EXTRA_KEY_BOL_REMOVE_OLD_SELECTED_ITEMS_AND_ONLY_RETURN_NEW_SELECTED_ITEMS = "RemoveOldSelectedItemsAndOnlyReturnNewSelectedItems";
}
