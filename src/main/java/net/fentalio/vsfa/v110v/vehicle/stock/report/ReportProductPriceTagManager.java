/*
 * Validates and persists the price-tag report for a visit from a
 * ReportProductPriceTagNeedSaveData. check walks every SKU-and-status key and returns a single
 * message for the first problem it finds, or null when there is nothing to check or every row
 * passes. save turns each unit price above zero into a TS267_CusProductPriceDtlEntity row linked
 * to one MS306_CusProductRptEntity header whose ID is the visit ID, and stores and queues each row
 * for upload through SyncTaskManager. check rejects the unparsable promotion dates that would
 * otherwise make save's date conversion throw.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.Collections;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager_NeedSaveData;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class ReportProductPriceTagManager extends WorkBaseStateManager_NeedSaveData<ReportProductPriceTagNeedSaveData> {
    @SuppressWarnings("unused")
    public ReportProductPriceTagManager() {
        // The no-argument constructor passes a fixed work template ID.
        this("ReportProductPriceTag.NoWorkTemplateId");
    }

    public ReportProductPriceTagManager(String workTemplateID) {
        super(workTemplateID, "ReportProductPriceTag");
    }

    @Override
    @Nullable
    public List<String> check(Context context, Bundle action) {
        ReportProductPriceTagNeedSaveData needSaveData = getNeedSaveData();
        if (needSaveData == null) {
            return null;
        }

        // A changed AI photo blocks submission before any row is examined.
        if(needSaveData.isAiPhotoHadChanged){
            return Collections.singletonList(TextUtils.getString(R.string.info_ai_had_changed_need_review));
        }

        List<String> skuStatusList = needSaveData.getTotalSkuAndStatusList();
        if (skuStatusList.isEmpty()) {
            return null;
        }

        // Build-date checks apply only when the feature is enabled and the main-server setting
        // BuildDateAndPriceNoEmptyMode is true, which is its default here.
        boolean isCheckBuildDate = CM01_LesseeCM.isEnableReportProductPriceBuildDate() &&
                CM01_LesseeCM.getBoolOnlyFromMainServer("BuildDateAndPriceNoEmptyMode", true);

        ProductUnitEntity.Dao dao = new ProductUnitEntity.Dao();

        for (String skuStatus : skuStatusList) {
            String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
            // productID here holds the status suffix taken from the key; it is appended to each
            // unit's product ID to look up prices.
            String productID = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);
            ProductUnitEntity sku_info = dao.getSKUInfo(sku);
            // If a SKU has no product info, checking stops with a message that names the SKU.
            if (sku_info == null) {
                return Collections.singletonList(sku + "无法获取对应产品信息!");
            }
            String rowNamePrefix = sku_info.getProductName() + ":";

            // Promotion rows need both dates, with separate messages for both missing, only the
            // start missing and only the end missing.
            if ("1".equals(needSaveData.SkuStatusAndIsPromotionMap.get(skuStatus))) {
                String startDate = needSaveData.SkuStatusAndStartDateMap.get(skuStatus);
                String endDate = needSaveData.SkuStatusAndEndDateMap.get(skuStatus);
                if (TextUtils.isEmptyOrOnlyWhiteSpace(startDate) && TextUtils.isEmptyOrOnlyWhiteSpace(endDate)) {
                    return Collections.singletonList(rowNamePrefix + "促销的开始结束日期不能为空!");
                } else if (TextUtils.isEmptyOrOnlyWhiteSpace(startDate)) {
                    return Collections.singletonList(rowNamePrefix + "促销的开始日期不能为空!");
                } else if (TextUtils.isEmptyOrOnlyWhiteSpace(endDate)) {
                    return Collections.singletonList(rowNamePrefix + "促销的结束日期不能为空!");
                }

                // Each date must parse with the date picker's pattern; a failure logs both dates
                // and reports which one is wrong.
                try {
                    VSfaInnerClock.convertOldPattern2DBDateTime(ReportProductPriceTagNeedSaveData.PATTERN_DATE_PICKER, startDate);
                } catch (Exception e) {
                    LogEx.e("ReportProductPriceTag", startDate, endDate, e);
                    return Collections.singletonList(rowNamePrefix + "促销的开始日期格式有误!");
                }
                try {
                    VSfaInnerClock.convertOldPattern2DBDateTime(ReportProductPriceTagNeedSaveData.PATTERN_DATE_PICKER, endDate);
                } catch (Exception e) {
                    LogEx.e("ReportProductPriceTag", startDate, endDate, e);
                    return Collections.singletonList(rowNamePrefix + "促销的结束日期格式有误!");
                }

                // At least one unit of the SKU must have a price above zero; for example, unit
                // prices "0" and "4.5" pass, while all "0" fails.
                boolean isAllIsZero = true;
                for (ProductUnitEntity productUnitEntity : dao.getUnitList(sku)) {
                    String pid = productUnitEntity.getProductID();
                    if (Utils.obj2double(needSaveData.PidStatusAndPriceMap.get(pid + productID)) > 0) {
                        isAllIsZero = false;
                        break;
                    }
                }
                if (isAllIsZero) {
                    return Collections.singletonList(rowNamePrefix + "促销的产品至少要采集一个价格!");
                }
            } else if(isCheckBuildDate){
                if (TextUtils.isEmptyOrOnlyWhiteSpace(needSaveData.SkuStatusAndStartDateMap.get(skuStatus))){
                    return Collections.singletonList(rowNamePrefix + "生产日期不能为空!");
                }
                String pid = sku_info.getProductID();
                if (Utils.obj2double(needSaveData.PidStatusAndPriceMap.get(pid + productID)) <= 0) {
                    return Collections.singletonList(rowNamePrefix + "价格必须大于0!");
                }
            }
        }
        // Null means every row passed.
        return null;
    }

    /**
     * Returns "0" for a price key in AiOcrPidStatusSet and null for any other key; save uses it as
     * the AI price in build-date mode.
     */
    private String isAddFromAi(ReportProductPriceTagNeedSaveData needSaveData, String pidNumStatus) {
        if(needSaveData.AiOcrPidStatusSet.contains(pidNumStatus)){
            return "0";
        }
        return null;
    }

    @Override
    public Boolean save(Context context, Bundle action) throws Exception {
        // Null is returned when there is no login, no data or no rows, which is distinct from
        // false (data present but no positive price).
        if (VSfaConfig.getLastLoginEntity() == null) {
            return null;
        }

        ReportProductPriceTagNeedSaveData needSaveData = getNeedSaveData();
        if (needSaveData == null) {
            return null;
        }

        List<String> skuStatusList = needSaveData.getTotalSkuAndStatusList();
        if (skuStatusList.isEmpty()) {
            return null;
        }

        String visitId = getVisitRecordID(action);

        // The header is created first so that its TID, the visit ID, can be set on each detail
        // before the header itself is saved.
        MS306_CusProductRptEntity ms306CusProductRptEntity = new MS306_CusProductRptEntity();
        ms306CusProductRptEntity.setTID(visitId);
        int detailIndex = 0;

        boolean isEnableBuildDate = CM01_LesseeCM.isEnableReportProductPriceBuildDate();
        TS267_CusProductPriceDtlEntity.DAO dao1 = new TS267_CusProductPriceDtlEntity.DAO(context);
        ProductUnitEntity.Dao espUnitDao = new ProductUnitEntity.Dao();
        for (String skuStatus : skuStatusList) {
            String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
            String productID = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);
            String startDate = null;
            String endDate = null;
            String priceType = "01";
            // In build-date mode priceType stays "01" and the promotion flag is ignored; start and
            // end both get the converted production date, or null when it is blank.
            if(isEnableBuildDate){
                startDate = needSaveData.SkuStatusAndStartDateMap.get(skuStatus);
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(startDate)) {
                    startDate = VSfaInnerClock.convertOldPattern2DBDateTime(ReportProductPriceTagNeedSaveData.PATTERN_DATE_PICKER, startDate);
                } else {
                    startDate = null;
                }
                endDate = startDate;
            }else {
                // Otherwise a promotion row gets "02" and both converted dates, and a plain row
                // gets "01" with no dates; conversion throws if a promotion date is blank or
                // unparsable.
                boolean isPromotion = "1".equals(needSaveData.SkuStatusAndIsPromotionMap.get(skuStatus));
                priceType = isPromotion ? "02" : "01";
                startDate = isPromotion ? VSfaInnerClock.convertOldPattern2DBDateTime(ReportProductPriceTagNeedSaveData.PATTERN_DATE_PICKER, needSaveData.SkuStatusAndStartDateMap.get(skuStatus)) : null;
                endDate = isPromotion ? VSfaInnerClock.convertOldPattern2DBDateTime(ReportProductPriceTagNeedSaveData.PATTERN_DATE_PICKER, needSaveData.SkuStatusAndEndDateMap.get(skuStatus)) : null;
            }
            for (ProductUnitEntity productUnitEntity : espUnitDao.getUnitList(sku)) {
                String pid = productUnitEntity.getProductID();
                String pidAndStatus = pid + productID;
                // Prices of zero or below are skipped, so units left empty produce no row.
                if (Utils.obj2double(needSaveData.PidStatusAndPriceMap.get(pidAndStatus)) <= 0) {
                    continue;
                }
                TS267_CusProductPriceDtlEntity ts267_cusProductPriceDtlEntity = new TS267_CusProductPriceDtlEntity();
                // Each detail ID is derived from the visit ID and a running index, and that index
                // also counts how many details were saved.
                ts267_cusProductPriceDtlEntity.setTID(RandomUtils.getFixedUUID(visitId, detailIndex++));
                ts267_cusProductPriceDtlEntity.setIsDelete("0");
                ts267_cusProductPriceDtlEntity.setCusProductRptID(ms306CusProductRptEntity.getTID());
                ts267_cusProductPriceDtlEntity.setProductID(pid);
                ts267_cusProductPriceDtlEntity.setPriceType(priceType);
                ts267_cusProductPriceDtlEntity.setProductPrice(NumberUtils.getPrice(needSaveData.PidStatusAndPriceMap.get(pidAndStatus)));
                // The AI price comes from isAddFromAi's marker in build-date mode, and from
                // PidStatusAndAiPriceMap otherwise.
                ts267_cusProductPriceDtlEntity.setAIPrice(isEnableBuildDate? isAddFromAi(needSaveData, pidAndStatus) : NumberUtils.getPrice(needSaveData.PidStatusAndAiPriceMap.get(pidAndStatus)));
                ts267_cusProductPriceDtlEntity.setStartDate(startDate);
                ts267_cusProductPriceDtlEntity.setEndDate(endDate);
                dao1.save(ts267_cusProductPriceDtlEntity);
                SyncTaskManager.createUploadData(visitId, "TS267_CusProductPriceDtl", ts267_cusProductPriceDtlEntity.getTID());
            }
        }

        // If no unit had a positive price, no header is saved and false is returned; for example,
        // when every price is "0", detailIndex stays 0.
        if (detailIndex == 0) {
            return false;
        }

        ms306CusProductRptEntity.setIsDelete("0");
        ms306CusProductRptEntity.setWorkRecordID(getVisitRecordID(action));

        ms306CusProductRptEntity.setCustomerID(getCustomerId(action));
        ms306CusProductRptEntity.setRptType("05");
        ms306CusProductRptEntity.setRptDate(VSfaInnerClock.getCurrentDateTime4DB());
        ms306CusProductRptEntity.setRptDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        ms306CusProductRptEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms306CusProductRptEntity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        ms306CusProductRptEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());

        MS306_CusProductRptEntity.DAO dao = new MS306_CusProductRptEntity.DAO(context);
        dao.save(ms306CusProductRptEntity);
        // The header is queued for upload after all its details.
        SyncTaskManager.createUploadData(visitId, "MS306_CusProductRpt", ms306CusProductRptEntity.getTID());
        return true;
    }

}
