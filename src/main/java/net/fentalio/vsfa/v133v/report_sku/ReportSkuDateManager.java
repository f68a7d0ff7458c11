/*
 * Validates and saves a report of product counts by manufacture date for one visit. Both check and
 * save walk SelectedSKUStatusList. They split each entry into a SKU and a stock status key, then
 * look up that pair's TakeStockStockStatusModel in SelectedSkuAndStockStatusModelListMap through
 * ReportSkuDateCountEditorDialog. check turns lots that have no positive count or a blank date
 * into error messages. save turns positive counts into detail rows and the model's photos into
 * picture rows, then writes one header row keyed by the visit record ID; all three tables are
 * saved locally and then queued for upload under the visit ID.
 */
package net.fentalio.vsfa.v133v.report_sku;

import android.content.Context;
import android.os.Bundle;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager_NeedSaveData;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v104v.work.InputCountChecker;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockLotModel;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockStockStatusModel;

public class ReportSkuDateManager extends WorkBaseStateManager_NeedSaveData<ReportSkuDateNeedSaveData> {

    public ReportSkuDateManager() {
        this("ReportSkuDate.NoWorkTemplateId");
    }

    /**
     * The tag and the fixed name "ReportSkuDate" go to the base state manager, which supplies
     * getNeedSaveData and the getVisitRecordID and getCustomerId lookups used below.
     */
    public ReportSkuDateManager(String idAndTabTag) {
        super(idAndTabTag, "ReportSkuDate");
    }

    @Override
    public List<String> check(Context context, Bundle bundle) {
        ReportSkuDateNeedSaveData data = getNeedSaveData();
        // When nothing is selected, this returns null rather than an empty list, so the caller
        // gets no error list at all.
        if (data == null || data.SelectedSKUStatusList == null ||
                data.SelectedSKUStatusList.isEmpty() ||
                data.SelectedSkuAndStockStatusModelListMap == null ||
                data.SelectedSkuAndStockStatusModelListMap.isEmpty()) {
            return null;
        }
        // One DAO serves every product-name lookup used in the error messages.
        ProductUnitEntity.Dao productUnitDao = new ProductUnitEntity.Dao();
        List<String> errorList = new ArrayList<>();
        for (String productAndStatus : data.SelectedSKUStatusList) {
            String product = ProductSKUStockEntity.getSkuFromSkuStatus(productAndStatus);
            String stockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(productAndStatus);
            TakeStockStockStatusModel stockStatusModel = ReportSkuDateCountEditorDialog.getStockStatusModel(data.SelectedSkuAndStockStatusModelListMap, product, stockStatusKey);
            // A pair with no model or with no lots adds no error.
            if (stockStatusModel == null || stockStatusModel.getLotList().isEmpty()) {
                continue;
            }
            for (TakeStockLotModel takeStockLotModel : stockStatusModel.getLotList()) {
                boolean hasChecked = false;
                // A lot passes if any one of its counts parses above zero; for example, counts "0"
                // and "2.5" pass, while all "0" fail.
                for (Map.Entry<String, String> countEntry : takeStockLotModel.getPidAndCountMap().entrySet()) {
                    if (Utils.obj2double(countEntry.getValue()) > 0) {
                        hasChecked = true;
                        break;
                    }
                }
                // The message names the lot and the product's display name, and falls back to the
                // raw SKU when no unit entity is found.
                if (!hasChecked) {
                    ProductUnitEntity entity = productUnitDao.getSKUInfo(product);
                    errorList.add(String.format("%s:\n　　(%s)%s",
                            InputCountChecker.getErrorTipPrefix(),
                            takeStockLotModel.getLot(),
                            entity == null ? product : entity.getProductName()));
                }
                // This test is independent of the count test, so a lot with a blank date and no
                // positive count yields two messages.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(takeStockLotModel.getLot())) {
                    ProductUnitEntity entity = productUnitDao.getSKUInfo(product);
                    errorList.add(String.format("%s:\n　　%s",
                            "请为其选择生产日期",
                            entity == null ? product : entity.getProductName()));
                }
            }
        }
        // An empty list means every selected lot passed both tests.
        return errorList;
    }

    @Override
    public Boolean save(Context context, Bundle bundle) throws Exception {
        ReportSkuDateNeedSaveData data = getNeedSaveData();
        // This is the same guard as in check: it returns null and writes nothing, so no header row
        // is created in that case.
        if (data == null || data.SelectedSKUStatusList == null ||
                data.SelectedSKUStatusList.isEmpty() ||
                data.SelectedSkuAndStockStatusModelListMap == null ||
                data.SelectedSkuAndStockStatusModelListMap.isEmpty()) {
            return null;
        }
        ProductUnitEntity.Dao productUnitDao = new ProductUnitEntity.Dao();

        List<TS339_ProductFreshnessRecordDetailEntity> allProductFreshnessRecordList = new ArrayList<>();
        List<TS340_ProductFreshnessRecordPicEntity> allProductFreshnessRecordPicList = new ArrayList<>();
        // i numbers detail rows and picIndex numbers photo rows across all SKUs. Each counter
        // gives its rows a Sequence and, together with the visit record ID, a repeatable TID; for
        // example, two SKUs with two positive counts each give detail sequences 0 to 3.
        int i = 0;
        int picIndex = 0;
        for (String productAndStatus : data.SelectedSKUStatusList) {
            String sku = ProductSKUStockEntity.getSkuFromSkuStatus(productAndStatus);
            String stockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(productAndStatus);
            TakeStockStockStatusModel stockStatusModel = ReportSkuDateCountEditorDialog.getStockStatusModel(data.SelectedSkuAndStockStatusModelListMap, sku, stockStatusKey);
            if (stockStatusModel == null || stockStatusModel.getLotList().isEmpty()) {
                continue;
            }
            for (TakeStockLotModel takeStockLotModel : stockStatusModel.getLotList()) {
                // One detail row is written per positive count entry. Its ProductID is the map key
                // rather than the SKU, the lot supplies the manufacture date, and the count text
                // is stored as entered.
                for (Map.Entry<String, String> countEntry : takeStockLotModel.getPidAndCountMap().entrySet()) {
                    double count = Utils.obj2double(countEntry.getValue());
                    if (count > 0) {
                        TS339_ProductFreshnessRecordDetailEntity entity = new TS339_ProductFreshnessRecordDetailEntity();
                        entity.setTID(RandomUtils.getFixedUUID(getVisitRecordID(bundle), i));
                        entity.setIsDelete("0");
                        entity.setProductFreshnessRecordID(getVisitRecordID(bundle));
                        entity.setProductID(countEntry.getKey());
                        entity.setStockStatus(stockStatusKey);
                        entity.setManufactureDate(takeStockLotModel.getLot());
                        entity.setCount(countEntry.getValue());
                        entity.setSequence(String.valueOf(i));
                        allProductFreshnessRecordList.add(entity);
                        i++;
                    }
                }
            }
            // Photos attach to the SKU and stock status, not to a lot. They are written for any
            // model that has lots, even when none of its counts was positive.
            for (PhotoPanelEntity photoPanelEntity : stockStatusModel.getPhotoList()) {
                TS340_ProductFreshnessRecordPicEntity entity = new TS340_ProductFreshnessRecordPicEntity();
                entity.setTID(RandomUtils.getFixedUUID(getVisitRecordID(bundle), picIndex));
                entity.setIsDelete("0");
                entity.setProductFreshnessRecordID(getVisitRecordID(bundle));
                entity.setProductID(sku);
                entity.setStockStatus(stockStatusKey);
                entity.setPhotoURL(photoPanelEntity.getOriginalPath4save());
                entity.setSequence(String.valueOf(picIndex));
                allProductFreshnessRecordPicList.add(entity);
                picIndex++;
            }
        }

        // The header's TID is the visit record ID, which is also the ProductFreshnessRecordID that
        // every detail and picture row points to. RptDate and RptDateTime are both taken from
        // getCurrentDateTime4DB.
        MS546_ProductFreshnessRecordEntity productFreshnessRecordEntity = new MS546_ProductFreshnessRecordEntity();
        productFreshnessRecordEntity.setTID(getVisitRecordID(bundle));
        productFreshnessRecordEntity.setIsDelete("0");
        productFreshnessRecordEntity.setVisitID(getVisitRecordID(bundle));
        productFreshnessRecordEntity.setCustomerID(getCustomerId(bundle));
        productFreshnessRecordEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        productFreshnessRecordEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        productFreshnessRecordEntity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        productFreshnessRecordEntity.setRptDate(VSfaInnerClock.getCurrentDateTime4DB());
        productFreshnessRecordEntity.setRptDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        // The order is: save and queue the header, then the detail list, then the picture list,
        // and finally queue the pictures for image upload.
        new MS546_ProductFreshnessRecordEntity.DAO(context).save(productFreshnessRecordEntity);
        SyncTaskManager.createUploadData(productFreshnessRecordEntity.getVisitID(), "MS546_ProductFreshnessRecord", productFreshnessRecordEntity.getTID());

        new TS339_ProductFreshnessRecordDetailEntity.DAO(context).save(allProductFreshnessRecordList);
        SyncTaskManager.createUploadData(productFreshnessRecordEntity.getVisitID(), TS339_ProductFreshnessRecordDetailEntity.TABLE_NAME, "TID", allProductFreshnessRecordList);

        new TS340_ProductFreshnessRecordPicEntity.DAO(context).save(allProductFreshnessRecordPicList);
        SyncTaskManager.createUploadData(productFreshnessRecordEntity.getVisitID(), TS340_ProductFreshnessRecordPicEntity.TABLE_NAME, "TID", allProductFreshnessRecordPicList);
        // "PhotoURL" must match the column key under which TS340_ProductFreshnessRecordPicEntity
        // stores the photo path.
        SyncTaskManager.createUploadImage(productFreshnessRecordEntity.getVisitID(), "PhotoURL", allProductFreshnessRecordPicList);

        // An exception from any save or queue call propagates out of this method, possibly after
        // earlier tables were already written.
        return true;
    }

}
