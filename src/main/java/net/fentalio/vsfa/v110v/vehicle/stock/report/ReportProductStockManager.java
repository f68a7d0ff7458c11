/*
 * Validates and saves a manually entered stock report held in ReportProductStockNeedSaveData.
 * check returns messages explaining why the data cannot be saved. save turns each savable product
 * line into one or two MS235_ReportStockEntity rows, writes them locally and queues them for
 * upload under the visit record ID. The saved data, visit record ID and work template ID come from
 * the base state manager.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager_NeedSaveData;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class ReportProductStockManager extends WorkBaseStateManager_NeedSaveData<ReportProductStockNeedSaveData> {
    /**
     * Uses a fixed placeholder template ID when no work template is given.
     */
    public ReportProductStockManager() {
        this("NoWorkTemplateId");
    }

    public ReportProductStockManager(String workTemplateId) {
        super(workTemplateId, "ReportProductStockManager");
    }

    @Override
    @Nullable
    public List<String> check(Context context, Bundle intentBundle) {
        // For the brands-SMRY login, a message is placed here first and is returned whenever the
        // data is missing or has no products. Later paths build a new list or return null instead.
        List<String> result = new ArrayList<String>();
        if (VSfaConfig.getLastLoginEntity().isMadeForBrandsSMRY()) {
            result.add("产品不能为空！");
        }
        ReportProductStockNeedSaveData data = getNeedSaveData();
        if (data == null) {
            return result;
        }
        ArrayList<ReportStockProduct> product = data.ReportStockProducts;
        if (product.isEmpty()) {
            return result;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(data.CustomerId) || TextUtils.isEmptyOrOnlyWhiteSpace(data.CustomerName)) {
            // A missing or blank customer ID or name takes priority over the product checks below
            // and replaces any earlier message.
            return Collections.singletonList("提报客户不能为空!");
        }
        if (VSfaConfig.getLastLoginEntity().isMadeForBrandsSMRY()) {
            // For the brands-SMRY login, products that have a customer pass without the quantity
            // check.
            return null;
        }
        // The first line whose big and small counts both convert to 0 or less fails, e.g. big ""
        // with small "0"; big "0" with small "3" passes. Non-numeric counts count as 0. This
        // checks ReportStockProducts, not the lot-expanded lines that save writes.
        for (ReportStockProduct reportStockProduct : product) {
            if (Utils.obj2int(reportStockProduct.getProductCountBig(), 0) <= 0
                    && Utils.obj2int(reportStockProduct.getProductCountSmall(), 0) <= 0) {
                return Collections.singletonList(String.format(TextUtils.getString(R.string.z1065),
                        reportStockProduct.getProductNameSmall(),
                        reportStockProduct.getProductUnitNameSmall(),
                        StockStatusEnum.getStockStatusDisplayName(reportStockProduct.getProductStatusKey())
                ));
            }
        }
        return result;
    }

    @Override
    public Boolean save(Context context, Bundle parameter) throws Exception {
        ReportProductStockNeedSaveData data = getNeedSaveData();
        if (data == null) {
            return false;
        }
        // In lot mode these are per-lot copies, so a product with no lot entries is not saved.
        // When nothing is savable, save returns false and writes nothing.
        ArrayList<ReportStockProduct> dataList = data.getSavableProductDetails();
        if (dataList.isEmpty()) {
            return false;
        }

        // Every row from this save shares one batch stamp and one report time.
        String batch = VSfaInnerClock.getCurrentDateTime("MMddHHmmss");
        String currDateTime = VSfaInnerClock.getCurrentDateTime4DB();

        List<MS235_ReportStockEntity> entityList = new ArrayList<MS235_ReportStockEntity>();
        int index = 0;
        for (ReportStockProduct product : dataList) {
            MS235_ReportStockEntity entity = new MS235_ReportStockEntity();
            // The TID comes from the visit record ID plus a running index that counts small and
            // big rows together. For example, two products that both have big units get indices 0
            // to 3 in loop order.
            entity.setTID(RandomUtils.getFixedUUID(getVisitRecordID(parameter), (index++)));
            entity.setIsDelete("0");
            entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            entity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            entity.setCustomerId(data.CustomerId);
            entity.setCustomerName(data.CustomerName);
            entity.setRptType("01");
            entity.setBatch(batch);
            entity.setReportDate(currDateTime);
            entity.setReportDateTime(currDateTime);

            entity.setUseTypeKey(product.getUseTypeKey());
            entity.setProductStatusKey(product.getProductStatusKey());
            entity.setProductStatusName(product.getProductStatusName());
            entity.setSku(product.getSKU());

            // The small-unit row is always written, even when its count is 0.
            entity.setPrice(product.getProductPriceSmall());
            entity.setProductId(product.getProductIDSmall());
            entity.setProductName(product.getProductNameSmall());
            entity.setProductUnitName(product.getProductUnitNameSmall());
            entity.setProductCount(NumberUtils.getInt(product.getProductCountSmall()));
            entityList.add(entity);

            // A big-unit row is added only when the line has a non-blank big product ID. It
            // repeats the header fields and takes the big unit's price, name and count.
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(product.getProductIDBig())) {
                entity = new MS235_ReportStockEntity();
                entity.setTID(RandomUtils.getFixedUUID(getVisitRecordID(parameter), (index++)));
                entity.setIsDelete("0");
                entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                entity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
                entity.setCustomerId(data.CustomerId);
                entity.setCustomerName(data.CustomerName);
                entity.setRptType("01");
                entity.setBatch(batch);
                entity.setReportDate(currDateTime);
                entity.setReportDateTime(currDateTime);

                entity.setUseTypeKey(product.getUseTypeKey());
                entity.setProductStatusKey(product.getProductStatusKey());
                entity.setProductStatusName(product.getProductStatusName());
                entity.setSku(product.getSKU());

                entity.setPrice(product.getProductPriceBig());
                entity.setProductId(product.getProductIDBig());
                entity.setProductName(product.getProductNameBig());
                entity.setProductUnitName(product.getProductUnitNameBig());
                entity.setProductCount(NumberUtils.getInt(product.getProductCountBig()));
                entityList.add(entity);
            }
        }
        // Rows are stored locally first and then registered for upload keyed by TID. An exception
        // from either call propagates to the caller through the throws clause.
        new MS235_ReportStockEntity.DAO(context).save(entityList);
        SyncTaskManager.createUploadData(getVisitRecordID(parameter), "MS235_ReportStock", "TID", entityList);

        return true;
    }
}
