package net.fentalio.vsfa.v110v.vehicle;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;

public class LoadingUnloadingVehicleManager {
    //转换
    public static VehicleProductDetailEntity convertToVehicleEntity(OrderProductEntity orderProductEntity){
        VehicleProductDetailEntity productDetailEntity = new VehicleProductDetailEntity();
        productDetailEntity.setResource(false);
        productDetailEntity.setProductID(orderProductEntity.getProductID());
        productDetailEntity.setProductName(orderProductEntity.getProductName());
        productDetailEntity.setStockSatus(orderProductEntity.getStockSatus());
        productDetailEntity.setProductStockCount(orderProductEntity.getProductCount());
        productDetailEntity.setSKU(orderProductEntity.getProductID());
        productDetailEntity.setSpec(orderProductEntity.getSpec());
        // Counts that do not parse above zero become "0": "5" stays "5", while "-2" or "" becomes
        // "0".
        productDetailEntity.setFactLoadCount(Utils.obj2int(orderProductEntity.getProductCount(), 0) > 0 ? orderProductEntity.getProductCount() : "0");
        productDetailEntity.setProductUnit(orderProductEntity.getProductUnit());

        // A big-pack child is added only when the order line names a big product. It reuses the
        // small product's stock status and spec.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getBigProductID())) {
            VehicleProductDetailEntity bigPackEntity = new VehicleProductDetailEntity();
            bigPackEntity.setResource(false);
            bigPackEntity.setProductID(orderProductEntity.getBigProductID());
            bigPackEntity.setProductName(orderProductEntity.getBigProductName());
            bigPackEntity.setStockSatus(orderProductEntity.getStockSatus());
            bigPackEntity.setProductStockCount(orderProductEntity.getBigProductCount());
            bigPackEntity.setSKU(orderProductEntity.getProductID());
            bigPackEntity.setSpec(orderProductEntity.getSpec());
            bigPackEntity.setFactLoadCount(Utils.obj2int(orderProductEntity.getBigProductCount(), 0) > 0 ? orderProductEntity.getBigProductCount() : "0");
            bigPackEntity.setProductUnit(orderProductEntity.getBigProductUnit());

            productDetailEntity.setBigPackEntity(bigPackEntity);
        }

        return productDetailEntity;
    }

    //转换
    public static VehicleProductDetailEntity convertToVehicleEntity2(ProductEntity orderProductEntity){
        VehicleProductDetailEntity productDetailEntity = new VehicleProductDetailEntity();
        productDetailEntity.setResource(false);
        productDetailEntity.setProductID(orderProductEntity.getTID());
        productDetailEntity.setProductName(orderProductEntity.getProductName());
        productDetailEntity.setStockSatus(orderProductEntity.getStockSatus());
        productDetailEntity.setProductStockCount(orderProductEntity.getCount());
        productDetailEntity.setSKU(orderProductEntity.getTID());
        productDetailEntity.setSpec(orderProductEntity.getSpec());
        productDetailEntity.setFactLoadCount(Utils.obj2int(orderProductEntity.getCount(), 0) > 0 ? orderProductEntity.getCount() : "0");
        productDetailEntity.setProductUnit(orderProductEntity.getProductUnit());

        ProductEntity bigPackEntity0 = orderProductEntity.getBigPackProductEntity();
        if (bigPackEntity0 != null) {
            VehicleProductDetailEntity bigPackEntity = new VehicleProductDetailEntity();
            bigPackEntity.setResource(false);
            bigPackEntity.setProductID(bigPackEntity0.getTID());
            bigPackEntity.setProductName(bigPackEntity0.getProductName());
            bigPackEntity.setStockSatus(bigPackEntity0.getStockSatus());
            bigPackEntity.setProductStockCount(bigPackEntity0.getCount());
            bigPackEntity.setSKU(orderProductEntity.getTID());
            bigPackEntity.setSpec(bigPackEntity0.getSpec());
            bigPackEntity.setFactLoadCount(Utils.obj2int(bigPackEntity0.getCount(), 0) > 0 ? bigPackEntity0.getCount() : "0");
            bigPackEntity.setProductUnit(bigPackEntity0.getProductUnit());

            productDetailEntity.setBigPackEntity(bigPackEntity);
        }

        return productDetailEntity;
    }
}
