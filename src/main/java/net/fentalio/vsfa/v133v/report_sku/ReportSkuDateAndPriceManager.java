/*
 * Validates and persists a store visit's SKU report of shelf prices and production-date lots, held
 * in the work's saved data. check walks every selected SKU and stock status, finds its model, and
 * collects readable messages for missing photos, prices, counts or dates. save walks the same
 * selection and writes price rows, price photo rows, freshness detail rows and freshness photo
 * rows, queuing each one for upload. It then writes one root record for each enabled part. The
 * saved data's collect mode decides whether prices, dates or both are handled, and every row is
 * tied to the visit record ID, which is also each root record's TID.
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
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager_NeedSaveData;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v104v.work.InputCountChecker;
import net.fentalio.vsfa.v110v.vehicle.stock.report.MS306_CusProductRptEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.report.TS267_CusProductPriceDtlEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.report.TS351_CusProductRptPhotoDtlEntity;

/**
 * State lives in the inherited saved data of type ReportSkuDateAndPriceNeedSaveData, and both
 * check and save read it through getNeedSaveData.
 */
public class ReportSkuDateAndPriceManager extends WorkBaseStateManager_NeedSaveData<ReportSkuDateAndPriceNeedSaveData> {

    public ReportSkuDateAndPriceManager() {
        // Used when no work template ID is given; a fixed placeholder ID is passed on instead.
        this("ReportSkuDateAndPrice.NoWorkTemplateId");
    }

    public ReportSkuDateAndPriceManager(String workTemplateID) {
        super(workTemplateID,"ReportSkuDateAndPrice");
    }

    /**
     * Returns null when nothing is selected or the model map is empty. Otherwise it returns a list
     * that stays empty when every SKU passes. Messages name the product from the SKU lookup and
     * fall back to the raw SKU key when no product is found.
     */
    @Override
    public List<String> check(Context context, Bundle data) {
        ReportSkuDateAndPriceNeedSaveData needSaveData = getNeedSaveData();
        if(needSaveData == null || needSaveData.SelectedSKUStatusList == null || needSaveData.SelectedSKUStatusList.isEmpty()
        || needSaveData.SelectedSkuAndStockStatusModelListMap == null || needSaveData.SelectedSkuAndStockStatusModelListMap.isEmpty())
        {
            return null;
        }
        // The collect mode decides which half of the checks runs: in date-only mode the price
        // model is never examined, and in price-only mode the lots are never examined.
        boolean isHadPhotoPrice = needSaveData.isHadPrice();
        boolean isHadPhotoDate = needSaveData.isHadDate();
        ProductUnitEntity.Dao skuDao = new ProductUnitEntity.Dao();
        List<String> errorMessages = new ArrayList<>();
        for(String sku : needSaveData.SelectedSKUStatusList)
        {
            // Each selected entry yields a SKU key and a stock status key, which together pick its
            // model from the map; entries with no model are skipped without a message.
            String skuKey = ProductSKUStockEntity.getSkuFromSkuStatus(sku);
            String stockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(sku);
            ReportSkuDateAndPriceModel reportSkuDateAndPriceModel = ReportSkuDateAndPriceEditorDialog.getStockStatusModel(
                    needSaveData.SelectedSkuAndStockStatusModelListMap,skuKey,stockStatusKey);
            if(reportSkuDateAndPriceModel == null) {
                continue;
            }
            if(isHadPhotoPrice){
                ReportSkuDateAndPriceModel.PriceInfoModel priceInfoModel = reportSkuDateAndPriceModel.getPriceInfo();
                // A missing price photo is reported with the tip text, with the tip's line breaks
                // replaced by commas.
                if(priceInfoModel.getPhoto() == null){
                    ProductUnitEntity productUnitEntity = skuDao.getSKUInfo(skuKey);
                    errorMessages.add(String.format("%s:%s",productUnitEntity ==null?skuKey:productUnitEntity.getProductName()
                            ,TextUtils.getString(R.string.label_price_pic_tips).replace('\n',',')));
                }
                // Prices are strings keyed by product ID. The SKU passes as soon as one converts
                // to a number above zero: {A:"0", B:"3.5"} passes, while {A:"0"} alone does not.
                boolean hasNotEmptyPrice = false;
                for(String pid : priceInfoModel.getPidAndPriceMap().keySet()){
                    if(Utils.obj2double(priceInfoModel.getPidAndPriceMap().getString(pid))>0)//如果有一个销售标品价格不为空,则这个SKU可以不填价格
                    {
                        hasNotEmptyPrice = true;
                        break;
                    }
                }
                // This is only reported when the photo exists, so a SKU with neither photo nor
                // price gets just the photo message.
                if(!hasNotEmptyPrice && priceInfoModel.getPhoto() != null){
                    ProductUnitEntity productUnitEntity = skuDao.getSKUInfo(skuKey);
                    errorMessages.add(String.format("%s:%s",productUnitEntity ==null?skuKey:productUnitEntity.getProductName()
                            ,TextUtils.getString(R.string.a1009)));
                }
            }

            if(isHadPhotoDate) {
                List<ReportSkuDateAndPriceModel.LotModel> lotModelList = reportSkuDateAndPriceModel.getLotList();
                // Each lot is checked on its own, and an empty lot list produces no date messages
                // at all.
                for (ReportSkuDateAndPriceModel.LotModel lotModel : lotModelList) {
                    if(lotModel.getPhoto() == null){
                        ProductUnitEntity productUnitEntity = skuDao.getSKUInfo(skuKey);
                        errorMessages.add(String.format("%s(%s):%s", productUnitEntity == null ? skuKey : productUnitEntity.getProductName()
                                , TextUtils.valueOfNoNull(lotModel.getLot()), TextUtils.getString(R.string.label_date_pic_tips).replace('\n', ',')));
                        // A lot without a photo gets only the photo message; its counts and date
                        // are not checked.
                        continue;
                    }
                    // The lot needs at least one product ID whose count converts to a number above
                    // zero.
                    boolean hasNotZeroCount = false;
                    for (Map.Entry<String, String> countEntity : lotModel.getPidAndCountMap().entrySet()) {
                        if (Utils.obj2double(countEntity.getValue()) > 0) {
                            hasNotZeroCount = true;
                            break;
                        }
                    }
                    if (!hasNotZeroCount) {
                        ProductUnitEntity productUnitEntity = skuDao.getSKUInfo(skuKey);
                        errorMessages.add(String.format("%s(%s):%s", productUnitEntity == null ? skuKey : productUnitEntity.getProductName()
                                , TextUtils.valueOfNoNull(lotModel.getLot()), InputCountChecker.getErrorTipPrefix()));
                    }
                    // A blank or whitespace-only date adds a fixed message asking for a production
                    // date, and it can appear together with the count message for the same lot.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(lotModel.getLot())) {
                        ProductUnitEntity productUnitEntity = skuDao.getSKUInfo(skuKey);
                        errorMessages.add(String.format("%s(%s):%s", productUnitEntity == null ? skuKey : productUnitEntity.getProductName()
                                , TextUtils.valueOfNoNull(lotModel.getLot()), "请为其选择生产日期"));
                    }
                }
            }
        }
        return errorMessages;
    }

      /**
       * Under the same empty-selection condition as check, this returns null and writes nothing;
       * otherwise it returns true once all rows are saved. Rows are written only for values above
       * zero, so zero prices and zero counts leave no rows.
       */
      @Override
    public Boolean save(Context context, Bundle data) throws Exception {
        ReportSkuDateAndPriceNeedSaveData needSaveData = getNeedSaveData();
        if(needSaveData == null || needSaveData.SelectedSKUStatusList == null || needSaveData.SelectedSKUStatusList.isEmpty()
                || needSaveData.SelectedSkuAndStockStatusModelListMap == null || needSaveData.SelectedSkuAndStockStatusModelListMap.isEmpty())
        {
            return null;
        }
        boolean isHadPhotoPrice = needSaveData.isHadPrice();
        boolean isHadPhotoDate = needSaveData.isHadDate();
        // Each DAO is created once here and reused for every row written in this call.
        ProductUnitEntity.Dao skuDao = new ProductUnitEntity.Dao();
        TS339_ProductFreshnessRecordDetailEntity.DAO productFreshnessRecordDetailDao = new TS339_ProductFreshnessRecordDetailEntity.DAO(context);
        TS340_ProductFreshnessRecordPicEntity.DAO productFreshnessRecordPicDao = new TS340_ProductFreshnessRecordPicEntity.DAO(context);
        TS267_CusProductPriceDtlEntity.DAO cusProductPriceDtlDao = new TS267_CusProductPriceDtlEntity.DAO(context);
        TS351_CusProductRptPhotoDtlEntity.DAO cusProductRptPhotoDtlDao = new TS351_CusProductRptPhotoDtlEntity.DAO(context);
        // Two running indexes feed the TIDs. i is shared by price rows and freshness detail rows,
        // and j by price photo rows and freshness photo rows. Example: a SKU with two positive
        // prices and then one positive lot count uses i=0 and i=1 for the prices, then i=2 for the
        // detail row with sequence "2". j is 0 for the price photo and 1 for the lot photo.
        int i = 0;int j = 0;
        for(String sku : needSaveData.SelectedSKUStatusList){
            String skuKey = ProductSKUStockEntity.getSkuFromSkuStatus(sku);
            String stockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(sku);
            ReportSkuDateAndPriceModel reportSkuDateAndPriceModel = ReportSkuDateAndPriceEditorDialog.getStockStatusModel(
                    needSaveData.SelectedSkuAndStockStatusModelListMap,skuKey,stockStatusKey);
            if(reportSkuDateAndPriceModel == null) {
                continue;
            }
            if(isHadPhotoPrice){
                ReportSkuDateAndPriceModel.PriceInfoModel priceInfoModel = reportSkuDateAndPriceModel.getPriceInfo();
                for(String pid : priceInfoModel.getPidAndPriceMap().keySet()){
                    String price = priceInfoModel.getPidAndPriceMap().getString(pid);
                    // Prices that are zero or below are skipped and produce no row.
                    if(Utils.obj2double(price)<=0) {
                        continue;
                    }

                    TS267_CusProductPriceDtlEntity cusProductPriceDtlEntity = new TS267_CusProductPriceDtlEntity();
                    // The TID comes from the visit record ID plus the next i, and the same visit
                    // record ID becomes the parent report ID.
                    cusProductPriceDtlEntity.setTID(RandomUtils.getFixedUUID(getVisitRecordID(data), i++));
                    cusProductPriceDtlEntity.setIsDelete("0");
                    cusProductPriceDtlEntity.setCusProductRptID(getVisitRecordID(data));
                    cusProductPriceDtlEntity.setProductID(pid);
                    // Price type is always "01" and no validity period is set. The AI price is
                    // read from the parallel bundle under the same product ID.
                    cusProductPriceDtlEntity.setPriceType("01");
                    cusProductPriceDtlEntity.setProductPrice(price);
                    cusProductPriceDtlEntity.setAIPrice(priceInfoModel.getPidAndPriceMapOfAi().getString(pid));
                    cusProductPriceDtlEntity.setStartDate(null);
                    cusProductPriceDtlEntity.setEndDate(null);
                    cusProductPriceDtlDao.save(cusProductPriceDtlEntity);
                    // Each saved row is queued for upload under the visit record ID, with its
                    // table name and TID.
                    SyncTaskManager.createUploadData(getVisitRecordID(data), "TS267_CusProductPriceDtl", cusProductPriceDtlEntity.getTID());
                }

                // One photo row is written per SKU in price mode, keyed by the SKU key rather than
                // a product ID, and it is written even when no price passed the filter.
                TS351_CusProductRptPhotoDtlEntity cusProductRptPhotoDtlEntity = new TS351_CusProductRptPhotoDtlEntity();
                cusProductRptPhotoDtlEntity.setTID(RandomUtils.getFixedUUID(getVisitRecordID(data), j++));
                cusProductRptPhotoDtlEntity.setIsDelete("0");
                cusProductRptPhotoDtlEntity.setCusProductRptID(getVisitRecordID(data));
                cusProductRptPhotoDtlEntity.setProductID(skuKey);
                // The photo path is read here without a check, so each SKU with a model needs a
                // price photo by this point; check reports any SKU that lacks one.
                cusProductRptPhotoDtlEntity.setPhotoUrl(priceInfoModel.getPhoto().getOriginalPath4save());
                // The MD5 is computed from the stored path string, and the row is flagged as an AI
                // photo with "1".
                cusProductRptPhotoDtlEntity.setPhotoUrlMd5(Utils.computeMd5(cusProductRptPhotoDtlEntity.getPhotoUrl()));
                cusProductRptPhotoDtlEntity.setIsAiPhoto("1");
                cusProductRptPhotoDtlDao.save(cusProductRptPhotoDtlEntity);
                SyncTaskManager.createUploadData(getVisitRecordID(data), "TS351_CusProductRptPhotoDtl", cusProductRptPhotoDtlEntity.getTID());
                // Besides the row, the image file itself is queued for upload by its path.
                SyncTaskManager.createUploadImage(getVisitRecordID(data), cusProductRptPhotoDtlEntity.getPhotoUrl());
            }
            if(isHadPhotoDate) {
                List<ReportSkuDateAndPriceModel.LotModel> lotModelList = reportSkuDateAndPriceModel.getLotList();
                for (ReportSkuDateAndPriceModel.LotModel lotModel : lotModelList) {
                    // Each product ID with a count above zero becomes one detail row and one photo
                    // row. The lot's date is stored as the manufacture date, and the selection's
                    // stock status is copied to both rows.
                    for (Map.Entry<String, String> countEntity : lotModel.getPidAndCountMap().entrySet()) {
                        if (Utils.obj2double(countEntity.getValue()) > 0) {
                            TS339_ProductFreshnessRecordDetailEntity recordDetailEntity = new TS339_ProductFreshnessRecordDetailEntity();
                            // The current i serves as both TID index and sequence and is
                            // incremented only after the save, unlike price rows, which increment
                            // inline.
                            recordDetailEntity.setTID(RandomUtils.getFixedUUID(getVisitRecordID(data), i));
                            recordDetailEntity.setIsDelete("0");
                            recordDetailEntity.setProductFreshnessRecordID(getVisitRecordID(data));
                            recordDetailEntity.setProductID(countEntity.getKey());
                            recordDetailEntity.setStockStatus(stockStatusKey);
                            recordDetailEntity.setManufactureDate(lotModel.getLot());
                            recordDetailEntity.setCount(countEntity.getValue());
                            recordDetailEntity.setSequence(String.valueOf(i));
                            productFreshnessRecordDetailDao.save(recordDetailEntity);
                            SyncTaskManager.createUploadData(getVisitRecordID(data), "TS339_ProductFreshnessRecordDetail", recordDetailEntity.getTID());
                            i++;

                            TS340_ProductFreshnessRecordPicEntity productFreshnessRecordPicEntity = new TS340_ProductFreshnessRecordPicEntity();
                            productFreshnessRecordPicEntity.setTID(RandomUtils.getFixedUUID(getVisitRecordID(data), j));
                            productFreshnessRecordPicEntity.setIsDelete("0");
                            productFreshnessRecordPicEntity.setProductFreshnessRecordID(getVisitRecordID(data));
                            // This links the photo row to its detail row by the detail TID. Every
                            // product in a lot points at that lot's single photo path.
                            productFreshnessRecordPicEntity.setProductFreshnessRecordDetaiID(recordDetailEntity.getTID());
                            productFreshnessRecordPicEntity.setProductID(countEntity.getKey());
                            productFreshnessRecordPicEntity.setStockStatus(stockStatusKey);
                            productFreshnessRecordPicEntity.setPhotoURL(lotModel.getPhoto().getOriginalPath4save());
                            productFreshnessRecordPicEntity.setSequence(String.valueOf(j));
                            productFreshnessRecordPicDao.save(productFreshnessRecordPicEntity);
                            SyncTaskManager.createUploadData(getVisitRecordID(data), "TS340_ProductFreshnessRecordPic", productFreshnessRecordPicEntity.getTID());
                            SyncTaskManager.createUploadImage(getVisitRecordID(data), productFreshnessRecordPicEntity.getPhotoURL());
                            j++;
                        }
                    }
                }
            }
        }
        // The price root is written after all detail rows whenever price mode is on, even if no
        // price rows were produced. Its TID equals the visit record ID that the price and photo
        // rows use as their parent ID.
        if(isHadPhotoPrice){
            MS306_CusProductRptEntity rootDetailEntity = new MS306_CusProductRptEntity();
            rootDetailEntity.setTID(getVisitRecordID(data));
            rootDetailEntity.setIsDelete("0");
            rootDetailEntity.setWorkRecordID(getVisitRecordID(data));
            rootDetailEntity.setCustomerID(getCustomerId(data));
            rootDetailEntity.setRptType("05");
            // Report date and report date-time each read the clock separately, using the same
            // call.
            rootDetailEntity.setRptDate(VSfaInnerClock.getCurrentDateTime4DB());
            rootDetailEntity.setRptDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            rootDetailEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            rootDetailEntity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            rootDetailEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
            new MS306_CusProductRptEntity.DAO(context).save(rootDetailEntity);
            SyncTaskManager.createUploadData(getVisitRecordID(data), "MS306_CusProductRpt", rootDetailEntity.getTID());
        }
        // The freshness root mirrors the price root, with the visit record ID as both TID and
        // visit ID, but it carries no report type.
        if(isHadPhotoDate){
            MS546_ProductFreshnessRecordEntity rootEntity = new MS546_ProductFreshnessRecordEntity();
            rootEntity.setTID(getVisitRecordID(data));
            rootEntity.setIsDelete("0");
            rootEntity.setVisitID(getVisitRecordID(data));
            rootEntity.setCustomerID(getCustomerId(data));
            rootEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
            rootEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            rootEntity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            rootEntity.setRptDate(VSfaInnerClock.getCurrentDateTime4DB());
            rootEntity.setRptDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            new MS546_ProductFreshnessRecordEntity.DAO(context).save(rootEntity);
            SyncTaskManager.createUploadData(rootEntity.getVisitID(), "MS546_ProductFreshnessRecord", rootEntity.getTID());
        }
        return true;
    }

}
