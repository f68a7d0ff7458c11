/*
 * Keeps the working state of a product exchange during a visit in the base state manager's
 * key/value store, and turns it into saved replace records, snapshot text and validation messages.
 * SAME mode uses the selection from getNeedSaveData, which pairs each recycled product with return
 * products and per-unit counts. DIFF mode uses the priced selection from getNeedSaveDataWithPrice,
 * which lists recycled and returned units separately with their own prices. getExchangeMode is
 * read at the start of createSnapshot and save, so the mode and the matching selection must be
 * stored before those run. save writes one MS236 header plus TS91 in-details and TS92 out-details
 * and queues them for upload; saveDataVersion runs the same path into the history tables.
 */
package net.fentalio.vsfa.v104v.work.exchange_product;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.IStateManagerMapper;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.PriceManager;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;
import net.fentalio.vsfa.v104v.work.order.OrderVOLManager_MPU;

/**换货状态管理器*/
public class ExchangeProductManager_MPU extends WorkBaseStateManager<ExchangeProductNeedSaveData_MPU> {
    /**
     * Store key for the chosen mode; when it is absent, getExchangeMode falls back to the server
     * configuration.
     */
    private static final String SP_KEY_EXCHANGE_MODE = "ExchangeMode";
    /**
     * Store key holding the DIFF-mode selection as JSON; getNeedSaveDataWithPrice reads it lazily
     * and caches it in mNeedSaveDataWithPrice.
     */
    private static final String SP_KEY_NEED_SAVE_DATA_WITH_PRICE = "NeedSaveDataWithPrice";

    /**
     * Equal-value mode: each return unit is priced at the in-detail price of the recycled product
     * it replaces, so the in and out totals match and the difference is zero.
     */
    public static final String EXCHANGE_MODE_PRICE_SAME = "SAME";//等值模式
    /**
     * Difference mode: recycled and returned units carry their own prices and the totals may
     * differ; check rejects a negative difference outside the VOL2 templates.
     */
    public static final String EXCHANGE_MODE_PRICE_DIFF = "DIFF";//差值模式
    public ExchangeProductManager_MPU() {
        super("ExchangeProduc");
    }
    /**
     * Passes the given store name to the base class, together with the same second argument the
     * no-argument constructor uses.
     */
    public ExchangeProductManager_MPU(String spName) {
        super(spName, "ExchangeProduc");
    }

    /**
     * Returns null when there is nothing to report, otherwise a one-element list holding the
     * message. Only VOL mode is checked, and only the DIFF-mode selection is read, whatever the
     * exchange mode. For work templates in the VOL2 list with the server flag on (default true), a
     * positive recycle total must not exceed the order total from OrderVOLManager_MPU. A missing
     * order manager counts as 0, so any positive recycle total then fails; for example, recycle
     * 120 against order 100 yields the message. Other templates fail in DIFF mode when the
     * difference total is below 0.
     */
    @Nullable
    @Override
    public List<String> check(Context context, Bundle parameters) {
        if(!ExchangeProductWithPriceFragment_VOL.isVolMode(parameters)){//如果不是"VOL模式"，就不需要进行校验
            return null;
        }
        ExchangeProductWithPriceNeedSaveData_MPU needSaveData = getNeedSaveDataWithPrice();
        // An empty selection on both sides needs no check.
        if(needSaveData==null || (needSaveData.mSelecedRecycleIdStatusList.isEmpty() && needSaveData.mSelecedReturnIdStatusList.isEmpty())){
            return null;
        }else{
            if(CM01_LesseeCM.getEnableVOL2WorkTemplateIDList().contains(getWorkTemplateId())) {
                if (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableOrderVOLTotalAmountGreaterThanReturn", true)) {
                    double recycleAmount = Utils.obj2double(needSaveData.getTotalAmount4Recycle());
                    if (recycleAmount > 0) {
                        // The context must implement IStateManagerMapper; otherwise this cast
                        // throws.
                        OrderVOLManager_MPU stateManager = ((IStateManagerMapper) context).getStateManager(OrderVOLManager_MPU.class);
                        double orderAmount = stateManager != null ? Utils.obj2double(stateManager.getTotalAmount()) : 0d;
                        if (recycleAmount > orderAmount) {
                            return Collections.singletonList("销售单金额需要大于退货单金额");
                        }
                    }
                }
            }else{
                if(EXCHANGE_MODE_PRICE_DIFF.equals(getExchangeMode())){
                    if(Utils.obj2double(needSaveData.getTotalDiffAmount())<0){
                        return Collections.singletonList("换出金额必须大于等于调回金额");
                    }
                }
            }
            return null;
        }
    }

    /**
     * Drops the cached DIFF-mode selection before the base clear, so a later
     * getNeedSaveDataWithPrice reads the store again instead of returning the old object.
     */
    @Override
    public boolean clear() {
        this.mNeedSaveDataWithPrice = null;
        return super.clear();
    }

    /**
     * Appends a tab-separated text form of the current selection to outContent, and delegates to
     * createSnapshot_Diff in DIFF mode. In SAME mode nothing is written unless both the recycle
     * list and its pairing map are non-empty. A recycled product without paired returns is
     * skipped.
     */
    @Override
    public void createSnapshot(Context applicationContext, Bundle parameters, StringBuilder outContent) {
        if(EXCHANGE_MODE_PRICE_DIFF.equals(getExchangeMode())){
            createSnapshot_Diff(outContent);
        }else {
            ExchangeProductNeedSaveData_MPU needSaveData = getNeedSaveData();
            if (needSaveData == null || needSaveData.mSelecedRecycleIdStatusList.isEmpty() || needSaveData.mSelecedRecycleIdStatusAndReturnIdStatusListMap.isEmpty()) {
                return;
            }
            ProductUnitEntity.Dao productUnitDao = new ProductUnitEntity.Dao();
            for (String recyleIdStatus : needSaveData.mSelecedRecycleIdStatusList) {
                List<String> returnIdStatusList = needSaveData.mSelecedRecycleIdStatusAndReturnIdStatusListMap.get(recyleIdStatus);
                if (returnIdStatusList == null || returnIdStatusList.isEmpty()) {
                    continue;
                }
                // Each id-status key ends in a two-character stock status after the product ID;
                // for example, "ABC12" splits into product "ABC" and status "12". A key shorter
                // than two characters would throw here.
                String stockStatus = recyleIdStatus.substring(recyleIdStatus.length() - 2);
                String productID = recyleIdStatus.substring(0, recyleIdStatus.length() - 2);
                outContent.append(productID).append('\t').append(stockStatus).append('\t').append('\n');

                // The second line for a recycled product lists each of its units with the price
                // the selection gives for that unit.
                List<ProductUnitEntity> unitList = productUnitDao.getUnitList(productID);
                for (ProductUnitEntity unit : unitList) {
                    outContent.append(unit.getProductName()).append('\t')
                            .append(needSaveData.getProductUnitPrice(recyleIdStatus, unit)).append('\t');
                }
                outContent.append('\n');

                // All paired return products share one line, ended by the newline after this loop.
                // Each appears as ID, status and its units with a positive count. The count key
                // joins the recycle key, the return key and the unit product ID.
                for (String returnIdStatus : returnIdStatusList) {
                    stockStatus = returnIdStatus.substring(returnIdStatus.length() - 2);
                    productID = returnIdStatus.substring(0, returnIdStatus.length() - 2);
                    outContent.append(productID).append('\t').append(stockStatus).append('\t');

                    unitList = productUnitDao.getUnitList(productID);
                    for (ProductUnitEntity unit : unitList) {
                        Integer count = needSaveData.mSelecedRecycleSkuStatus_ReturnSkuStatus_ReturnPidAndCountMap.get(recyleIdStatus + returnIdStatus + unit.getProductID());
                        if (count != null && count.intValue() > 0) {
                            outContent.append(unit.getProductName()).append('\t')
                                    .append(count).append('\t');
                        }
                    }
                }
                outContent.append('\n');
            }
        }
    }

    /**
     * Writes the return, recycle and difference totals first. It then writes one line per recycled
     * product and one per returned product, listing each unit with a positive count as name,
     * count, unit and price. Counts and prices come from maps keyed by "1" for the recycle side or
     * "2" for the return side, followed by the id-status key and the unit product ID, e.g. "1" +
     * "ABC12" + "U7". Only a tab follows the totals, so the first product starts on the same line.
     */
    public void createSnapshot_Diff(StringBuilder outContent){
        ExchangeProductWithPriceNeedSaveData_MPU needSaveData = getNeedSaveDataWithPrice();
        // Nothing is written when both sides are empty; if only one side is empty, the totals are
        // still written.
        if(needSaveData==null || (needSaveData.mSelecedRecycleIdStatusList.isEmpty() && needSaveData.mSelecedReturnIdStatusList.isEmpty())){
            return;
        }
        outContent.append(NumberFormatUtils.getPrice(needSaveData.getTotalAmount4Return())).append('\t')
                .append(NumberFormatUtils.getPrice(needSaveData.getTotalAmount4Recycle())).append('\t')
                .append(NumberFormatUtils.getPrice(needSaveData.getTotalDiffAmount())).append('\t');
        ProductUnitEntity.Dao productUnitDao = new ProductUnitEntity.Dao();
        for(String recyleIdStatus : needSaveData.mSelecedRecycleIdStatusList){
            String stockStatus = recyleIdStatus.substring(recyleIdStatus.length()-2);
            String productID = recyleIdStatus.substring(0, recyleIdStatus.length() - 2);
            outContent.append(productID).append('\t').append(stockStatus).append('\t');

            List<ProductUnitEntity> unitList = productUnitDao.getUnitList(productID);
            for(ProductUnitEntity unit : unitList){
                Integer count = needSaveData.mSelecedListModeSkuStatusUnitIdAndCountMap.get("1" + recyleIdStatus + unit.getProductID());
                if(count!=null && count.intValue()>0){
                    outContent.append(unit.getProductName()).append('\t')
                            .append(count).append('\t')
                            .append(unit.getUnit()).append('\t')
                            .append(needSaveData.mSelecedListModeSkuStatusUnitIdAndPriceMap.get("1" + recyleIdStatus + unit.getProductID())).append('\t');
                }
            }
            outContent.append('\n');
        }
        for(String returnIdStatus : needSaveData.mSelecedReturnIdStatusList){
            String stockStatus = returnIdStatus.substring(returnIdStatus.length()-2);
            String productID = returnIdStatus.substring(0, returnIdStatus.length() - 2);
            outContent.append(productID).append('\t').append(stockStatus).append('\t');
            List<ProductUnitEntity> unitList = productUnitDao.getUnitList(productID);
            for(ProductUnitEntity unit : unitList){
                Integer count = needSaveData.mSelecedListModeSkuStatusUnitIdAndCountMap.get("2" + returnIdStatus + unit.getProductID());
                if(count!=null && count.intValue()>0){
                    outContent.append(unit.getProductName()).append('\t')
                            .append(NumberUtils.getInt(count)).append('\t')
                            .append(unit.getUnit()).append('\t')
                            .append(needSaveData.mSelecedListModeSkuStatusUnitIdAndPriceMap.get("2" + returnIdStatus + unit.getProductID())).append('\t');
                }
            }
            outContent.append('\n');
        }
    }


    /**
     * Returns the stored mode. When none is stored, it returns the server value for
     * ExchangeProductMode, taken from the second server before the main one. If neither server has
     * it, DIFF is used for the JMLMP and JMLMP_JXS builds and SAME for all others. Callers compare
     * only against EXCHANGE_MODE_PRICE_DIFF, so any other value behaves as SAME.
     */
    @NonNull
    public String getExchangeMode() {
        return  getString(SP_KEY_EXCHANGE_MODE,
                        /*
                        JMLMP、JMLMP_JXS 默认 DIFF
                        其它默认 SAME
                        */
                        CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("ExchangeProductMode"
                            ,!(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) ? EXCHANGE_MODE_PRICE_SAME : EXCHANGE_MODE_PRICE_DIFF
                        )
        );
    }
    /**
     * An empty or null mode removes the stored value, so getExchangeMode falls back to the
     * configured default; either way the change is then committed.
     */
    public void setExchangeMode(String mode) {
        if(TextUtils.isEmpty(mode)){
            remove(SP_KEY_EXCHANGE_MODE);
        }else {
            putString(SP_KEY_EXCHANGE_MODE, mode);
        }
        commit();
    }


    /**
     * Cache of the DIFF-mode selection; setNeedSaveDataWithPrice keeps it in step with the store
     * and clear resets it.
     */
    private ExchangeProductWithPriceNeedSaveData_MPU mNeedSaveDataWithPrice;

    /**
     * Returns the cached object, else parses it from the store and caches it. If parsing yields
     * null, the cache stays empty, so the next call reads the store again.
     */
    @Nullable
    public ExchangeProductWithPriceNeedSaveData_MPU getNeedSaveDataWithPrice() {
        if (mNeedSaveDataWithPrice != null){
            return mNeedSaveDataWithPrice;
        }
        return mNeedSaveDataWithPrice = getObjectFromJson(SP_KEY_NEED_SAVE_DATA_WITH_PRICE, ExchangeProductWithPriceNeedSaveData_MPU.class);
    }
    /**
     * Updates the cache at once and writes or removes the JSON with apply, so later reads see the
     * new value through the cache even before the write lands. Passing null removes the stored
     * entry.
     */
    public void setNeedSaveDataWithPrice(@Nullable ExchangeProductWithPriceNeedSaveData_MPU value) {
        if(value==null){
            this.mNeedSaveDataWithPrice = null;
            remove(SP_KEY_NEED_SAVE_DATA_WITH_PRICE).apply();
        }else{
            this.mNeedSaveDataWithPrice = value;
            putObjectAsJson(SP_KEY_NEED_SAVE_DATA_WITH_PRICE, value).apply();
        }
    }


    /**
     * Normal save into the current tables; saveDataVersion takes the history path instead.
     */
    @Override
    public Boolean save(Context applicationContext, Bundle parameters, int tag) throws Exception {
        return save(applicationContext, parameters, tag, false);
    }
    /**
     * Returns true on every path that completes; failures surface only as exceptions from the DAOs
     * or lookups. In SAME mode with nothing paired, it returns without writing anything. For a
     * HongChong modify or a history save, the header gets a fresh random TID, and the same flag is
     * passed to every detail's createTableEntity.
     */
    public Boolean save(Context applicationContext, Bundle parameters, int tag, boolean IsToHistory) throws Exception {
        if(EXCHANGE_MODE_PRICE_DIFF.equals(getExchangeMode())){
            return save_Diff(applicationContext, parameters, tag, IsToHistory);
        }else {
            ExchangeProductNeedSaveData_MPU needSaveData = getNeedSaveData();
            if (needSaveData == null || needSaveData.mSelecedRecycleIdStatusList.isEmpty() || needSaveData.mSelecedRecycleIdStatusAndReturnIdStatusListMap.isEmpty()) {
                return true;
            }
            boolean IsHongChongModifyMode = isHongChongModifyMode(parameters);
            List<TS91_ReplaceInDetailEntity> soldProductList = new ArrayList<>();
            List<TS92_ReplaceOutDetailEntity> reviveProductList = new ArrayList<>();
            MS236_ReplaceEntity replace = MS236_ReplaceEntity.createTableEntity(getCustomerId(parameters), getVisitRecordID(parameters));
            replace.setDataVersion(tag);
            replace.setReplaceNumber(needSaveData.getReplaceNumber());
            // The new TID must be set before any detail is created, because each detail copies
            // replace.getTID().
            if (IsHongChongModifyMode || IsToHistory) {
                replace.setTID(RandomUtils.getRrandomUUID());
            }
            // Running counter handed to every in-detail and out-detail created below, across all
            // products. In-details built for units that no return matches still use up a value.
            int packageLevel = 0;
            ProductUnitEntity.Dao productUnitDao = new ProductUnitEntity.Dao();
            // Customer-group prices are looked up once here and used for the suggestion (logic)
            // price of each out-detail.
            Map<String, RS10_ProductPrice_CustomerGroupEntity> customerPriceGroup = new RS10_ProductPrice_CustomerGroupEntity.Dao(applicationContext).getPricingByGropId(getCustomerId(parameters), getProductPriceCustomerGroupdIdFinal(parameters));
            // Sum of count × price over all out-details; it becomes both totals of the header.
            BigDecimal returnProductTotalAmount = BigDecimal.ZERO;
            for (String recyleIdStatus : needSaveData.mSelecedRecycleIdStatusList) {
                List<String> returnIdStatusList = needSaveData.mSelecedRecycleIdStatusAndReturnIdStatusListMap.get(recyleIdStatus);
                if (returnIdStatusList == null || returnIdStatusList.isEmpty()) {
                    continue;
                }
                String stockStatus = recyleIdStatus.substring(recyleIdStatus.length() - 2);
                String productID = recyleIdStatus.substring(0, recyleIdStatus.length() - 2);

                // Holds one in-detail per unit of the recycled product, keyed by package level.
                // Each count starts unset and is filled only from matching return units.
                SparseArray<TS91_ReplaceInDetailEntity> soldProductCacheMap = new SparseArray<>();
                List<ProductUnitEntity> unitList = productUnitDao.getUnitList(productID);
                for (ProductUnitEntity unit : unitList) {
                    TS91_ReplaceInDetailEntity replaceInDetail = TS91_ReplaceInDetailEntity.createTableEntity(replace.getTID(), IsHongChongModifyMode || IsToHistory, packageLevel++);
                    replaceInDetail.setDataVersion(tag);
                    replaceInDetail.setStockSatus(stockStatus);
                    replaceInDetail.setProductName(unit.getProductName());
                    replaceInDetail.setProductID(unit.getProductID());
                    replaceInDetail.setUnit(unit.getUnit());
                    replaceInDetail.setPrice(needSaveData.getProductUnitPrice(recyleIdStatus, unit));
                    replaceInDetail.setCostPrice(NumberFormatUtils.getPrice(unit.getCostPrice()));
                    replaceInDetail.setLogicPrice(needSaveData.getProductUnitLogicPrice(recyleIdStatus, unit));
                    soldProductCacheMap.put(unit.getPackageLevelAsInt(), replaceInDetail);
                }

                // Each return unit with a positive count adds its count to the recycled in-detail
                // at the same package level. It also gets its own out-detail linked to that
                // in-detail's TID. Example: two return products with 2 and 3 units at a level
                // whose in-detail price is 30 give an in-detail count of 5 and add 2×30 + 3×30 =
                // 150 to the total.
                for (String returnIdStatus : returnIdStatusList) {
                    stockStatus = returnIdStatus.substring(returnIdStatus.length() - 2);
                    productID = returnIdStatus.substring(0, returnIdStatus.length() - 2);

                    unitList = productUnitDao.getUnitList(productID);
                    for (ProductUnitEntity unit : unitList) {
                        Integer count = needSaveData.mSelecedRecycleSkuStatus_ReturnSkuStatus_ReturnPidAndCountMap.get(recyleIdStatus + returnIdStatus + unit.getProductID());
                        if (count != null && count.intValue() > 0) {
                            // The return unit is matched to the recycled product's in-detail by
                            // package level, so the recycled product must have a unit at every
                            // package level the return product uses; a return unit at a level it
                            // lacks is skipped.
                            TS91_ReplaceInDetailEntity replaceInDetail = soldProductCacheMap.get(unit.getPackageLevelAsInt());
                            if (replaceInDetail == null) continue;
                            // The unset count reads as 0, so the first match sets it to count and
                            // later matches add to it.
                            replaceInDetail.setCount(NumberUtils.getInt(Utils.obj2int(replaceInDetail.getCount(), 0) + count));

                            // Several return units can add to the same in-detail; it is listed
                            // only once.
                            if(!soldProductList.contains(replaceInDetail))soldProductList.add(replaceInDetail);

                            TS92_ReplaceOutDetailEntity replaceOutDetail = TS92_ReplaceOutDetailEntity.createTableEntity(
                                    replace.getTID(), replaceInDetail.getTID(), IsHongChongModifyMode || IsToHistory, packageLevel++);
                            replaceOutDetail.setDataVersion(tag);
                            replaceOutDetail.setStockSatus(stockStatus);
                            replaceOutDetail.setCount(NumberUtils.getInt(count));
                            replaceOutDetail.setProductName(unit.getProductName());
                            replaceOutDetail.setProductID(unit.getProductID());
                            replaceOutDetail.setUnit(unit.getUnit());
                            // The out-detail takes the recycled unit's price, which keeps the in
                            // and out totals equal in this mode.
                            replaceOutDetail.setPrice(replaceInDetail.getPrice());
                            replaceOutDetail.setCostPrice(unit.getCostPrice());
                            // The logic price is the customer-group suggestion price for this
                            // return unit and its stock status, unlike the in-detail, which takes
                            // the selection's logic price.
                            replaceOutDetail.setLogicPrice(PriceManager.getSuggestionPrice(getCustomerId(parameters), customerPriceGroup, unit, stockStatus));
                            reviveProductList.add(replaceOutDetail);

                            returnProductTotalAmount = returnProductTotalAmount.add(Utils.obj2BigDecimal(replaceOutDetail.getCount()).multiply(Utils.obj2BigDecimal(replaceOutDetail.getPrice())));
                        }
                    }
                }
            }

            // Writes only when at least one pairing produced both an in-detail and an out-detail.
            // Both header totals are the same sum, and the difference is formatted zero.
            if (!soldProductList.isEmpty() && !reviveProductList.isEmpty()) {
                replace.setReplaceOutTotalSum(NumberFormatUtils.getPrice(returnProductTotalAmount));
                replace.setReplaceInTotalSum(replace.getReplaceOutTotalSum());
                replace.setReplaceTotalDiff(NumberFormatUtils.getPrice(0));
                // History saves go to the history DAOs and queue uploads under the _History table
                // names. Both branches save the header before the details, then queue the header
                // by TID and the details by their TID column.
                if (IsToHistory) {
                    new MS236_ReplaceEntity.DAO(applicationContext).saveHistory(replace);
                    new TS91_ReplaceInDetailEntity.DAO(applicationContext).saveHistory(soldProductList);
                    new TS92_ReplaceOutDetailEntity.DAO(applicationContext).saveHistory(reviveProductList);
                    SyncTaskManager.createUploadData(getVisitRecordID(parameters), "MS236_Replace_History", replace.getTID());
                    SyncTaskManager.createUploadData(getVisitRecordID(parameters), "TS91_ReplaceInDetail_History", "TID", soldProductList);
                    SyncTaskManager.createUploadData(getVisitRecordID(parameters), "TS92_ReplaceOutDetail_History", "TID", reviveProductList);
                } else {
                    new MS236_ReplaceEntity.DAO(applicationContext).save(replace);
                    new TS91_ReplaceInDetailEntity.DAO(applicationContext).save(soldProductList);
                    new TS92_ReplaceOutDetailEntity.DAO(applicationContext).save(reviveProductList);
                    SyncTaskManager.createUploadData(getVisitRecordID(parameters), "MS236_Replace", replace.getTID());
                    SyncTaskManager.createUploadData(getVisitRecordID(parameters), "TS91_ReplaceInDetail", "TID", soldProductList);
                    SyncTaskManager.createUploadData(getVisitRecordID(parameters), "TS92_ReplaceOutDetail", "TID", reviveProductList);
                }
            }
            return true;
        }
    }

    /**
     * Saves the current selection as a history version by running the save path with IsToHistory
     * set.
     */
    @Override
    public void saveDataVersion(Context applicationContext, Bundle parameters, int tag) throws Exception {
        save(applicationContext, parameters, tag, true);
    }

    /**
     * Writes the DIFF-mode selection, with header totals taken straight from the selection rather
     * than summed from the details. Recycled units with a positive "1"-prefixed count become
     * in-details, and returned units with a positive "2"-prefixed count become out-details. Each
     * detail gets the price and suggestion price stored in the selection. The two sides are not
     * linked, so no out-detail has an in-detail TID. Unlike SAME mode, one side alone is enough to
     * write the record.
     */
    private Boolean save_Diff(Context applicationContext, Bundle parameters, int tag, boolean IsToHistory) throws Exception {
        ExchangeProductWithPriceNeedSaveData_MPU needSaveData = getNeedSaveDataWithPrice();
        if (needSaveData == null || (needSaveData.mSelecedRecycleIdStatusList.isEmpty() && needSaveData.mSelecedReturnIdStatusList.isEmpty())) {
            return true;
        }
        boolean IsHongChongModifyMode = isHongChongModifyMode(parameters);
        List<TS91_ReplaceInDetailEntity> soldProductList = new ArrayList<>();
        List<TS92_ReplaceOutDetailEntity> reviveProductList = new ArrayList<>();
        MS236_ReplaceEntity replace = MS236_ReplaceEntity.createTableEntity(getCustomerId(parameters), getVisitRecordID(parameters));
        replace.setDataVersion(tag);
        replace.setReplaceNumber(needSaveData.getReplaceNumber());
        // The new TID must be set before any detail is created, because each detail copies
        // replace.getTID().
        if (IsHongChongModifyMode || IsToHistory) {
            replace.setTID(RandomUtils.getRrandomUUID());
        }
        replace.setReplaceOutTotalSum(NumberFormatUtils.getPrice(needSaveData.getTotalAmount4Return()));
        replace.setReplaceInTotalSum(NumberFormatUtils.getPrice(needSaveData.getTotalAmount4Recycle()));
        replace.setReplaceTotalDiff(NumberFormatUtils.getPrice(needSaveData.getTotalDiffAmount()));

        int packageLevel = 0;
        ProductUnitEntity.Dao productUnitDao = new ProductUnitEntity.Dao();
        for (String recyleIdStatus : needSaveData.mSelecedRecycleIdStatusList) {
            String stockStatus = recyleIdStatus.substring(recyleIdStatus.length() - 2);
            String productID = recyleIdStatus.substring(0, recyleIdStatus.length() - 2);

            List<ProductUnitEntity> unitList = productUnitDao.getUnitList(productID);
            for (ProductUnitEntity unit : unitList) {
                Integer count = needSaveData.mSelecedListModeSkuStatusUnitIdAndCountMap.get("1" + recyleIdStatus + unit.getProductID());
                if (count != null && count.intValue() > 0) {
                    TS91_ReplaceInDetailEntity replaceInDetail = TS91_ReplaceInDetailEntity.createTableEntity(replace.getTID(), IsHongChongModifyMode || IsToHistory, packageLevel++);
                    replaceInDetail.setDataVersion(tag);
                    replaceInDetail.setStockSatus(stockStatus);
                    replaceInDetail.setProductName(unit.getProductName());
                    replaceInDetail.setProductID(unit.getProductID());
                    replaceInDetail.setUnit(unit.getUnit());
                    replaceInDetail.setCount(String.valueOf(count));
                    replaceInDetail.setPrice(needSaveData.mSelecedListModeSkuStatusUnitIdAndPriceMap.get("1" + recyleIdStatus + unit.getProductID()));
                    replaceInDetail.setCostPrice(unit.getCostPrice());
                    replaceInDetail.setLogicPrice(needSaveData.mSelecedListModeSkuStatusUnitIdAndSuggestionPriceMap.get("1" + recyleIdStatus + unit.getProductID()));
                    soldProductList.add(replaceInDetail);
                }
            }
        }

        for (String returnIdStatus : needSaveData.mSelecedReturnIdStatusList) {
            String stockStatus = returnIdStatus.substring(returnIdStatus.length() - 2);
            String productID = returnIdStatus.substring(0, returnIdStatus.length() - 2);

            List<ProductUnitEntity> unitList = productUnitDao.getUnitList(productID);
            for (ProductUnitEntity unit : unitList) {
                Integer count = needSaveData.mSelecedListModeSkuStatusUnitIdAndCountMap.get("2" + returnIdStatus + unit.getProductID());
                if (count != null && count.intValue() > 0) {

                    TS92_ReplaceOutDetailEntity replaceOutDetail = TS92_ReplaceOutDetailEntity.createTableEntity(
                            replace.getTID(), null/*无对应的换入明细*/, IsHongChongModifyMode || IsToHistory, packageLevel++);

                    replaceOutDetail.setDataVersion(tag);
                    replaceOutDetail.setStockSatus(stockStatus);
                    replaceOutDetail.setProductName(unit.getProductName());
                    replaceOutDetail.setProductID(unit.getProductID());
                    replaceOutDetail.setUnit(unit.getUnit());
                    replaceOutDetail.setCount(NumberUtils.getInt(count));
                    replaceOutDetail.setPrice(needSaveData.mSelecedListModeSkuStatusUnitIdAndPriceMap.get("2" + returnIdStatus + unit.getProductID()));
                    replaceOutDetail.setCostPrice(unit.getCostPrice());
                    replaceOutDetail.setLogicPrice(needSaveData.mSelecedListModeSkuStatusUnitIdAndSuggestionPriceMap.get("2" + returnIdStatus + unit.getProductID()));
                    reviveProductList.add(replaceOutDetail);
                }
            }
        }

        // Nothing is written when no unit on either side had a positive count.
        if (soldProductList.isEmpty() && reviveProductList.isEmpty()) {
            return true;
        }
        if (IsToHistory) {
            new MS236_ReplaceEntity.DAO(applicationContext).saveHistory(replace);
            new TS91_ReplaceInDetailEntity.DAO(applicationContext).saveHistory(soldProductList);
            new TS92_ReplaceOutDetailEntity.DAO(applicationContext).saveHistory(reviveProductList);
            SyncTaskManager.createUploadData(getVisitRecordID(parameters), "MS236_Replace_History", replace.getTID());
            SyncTaskManager.createUploadData(getVisitRecordID(parameters), "TS91_ReplaceInDetail_History", "TID", soldProductList);
            SyncTaskManager.createUploadData(getVisitRecordID(parameters), "TS92_ReplaceOutDetail_History", "TID", reviveProductList);
        } else {
            new MS236_ReplaceEntity.DAO(applicationContext).save(replace);
            new TS91_ReplaceInDetailEntity.DAO(applicationContext).save(soldProductList);
            new TS92_ReplaceOutDetailEntity.DAO(applicationContext).save(reviveProductList);
            SyncTaskManager.createUploadData(getVisitRecordID(parameters), "MS236_Replace", replace.getTID());
            SyncTaskManager.createUploadData(getVisitRecordID(parameters), "TS91_ReplaceInDetail", "TID", soldProductList);
            SyncTaskManager.createUploadData(getVisitRecordID(parameters), "TS92_ReplaceOutDetail", "TID", reviveProductList);
        }
        return true;
    }
}
