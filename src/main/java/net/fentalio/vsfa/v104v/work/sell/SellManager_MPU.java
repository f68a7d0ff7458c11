/*
 * Keeps one visit's sell-step data in a keyed store reached through the base class's
 * getString/putString family: sale lines and also lines as JSON lists, plus order type, remark,
 * totals, AI counts, scan results and a saved error list, each under its own key. check validates
 * the stored lines, createSnapshot turns them into tab-separated text, and onRebuildUseCount feeds
 * sale quantities into a stock operation. save reads the same store and writes records. Also lines
 * become a goods order (MS118 with TS44 details) that lowers the customer warehouse stock. Sale
 * and also lines together become a sale note (MS31 with TS09 details) with optional H5 promotion,
 * discount and rate rows, each queued for upload. The lines must be stored before save runs, and a
 * non-zero getFixedUUIDIndexOffset keeps a second manager's records apart.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS06_ProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper.TotalInfo4All;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS320_BlockEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.RS53_CustomerWarehouseEntity;
import net.fentalio.vsfa.v104v.work.InputCountChecker;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;
import net.fentalio.vsfa.v104v.work.cpr.CprStockCountManager;
import net.fentalio.vsfa.v104v.work.reserve.MS118_OrderGoodsEntity;
import net.fentalio.vsfa.v104v.work.reserve.TS44_OrderGoodsDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v128v.dealer_price_rule.DealerPriceRuleManager;
import net.fentalio.vsfa.v128v.dealer_price_rule.TS126_SaleNoteRateEntity;
import net.fentalio.vsfa.v129v.jmlmp.SellCountWithAiCountLimitRatioManager;
import net.fentalio.vsfa.v132v.promotion.TS331_SalesPromotion_UseRecordEntity;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5DiscountInfo;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5Manager;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5Product;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5StateInterface;
import net.fentalio.vsfa.v132v.promotion.h5.TS345_OrderPromotionDetailEntity;

/**
 * Of the overrides shown, the last-auto-fill-time pair and the promotion JSON pair read and write
 * plain strings in the same store as the sell data.
 */
public class SellManager_MPU  extends WorkBaseStateManager implements AutoOrderManager4Sell.IStateManager, PromotionH5StateInterface
{
    /**
     * Store keys for the sale lines, the also lines, the total amount, the remark and the error
     * list; other keys are written inline in their getters and setters, and all of them share the
     * one store named by the constructor.
     */
    private static final String SP_KEY_SELL_DATA_DETAIL = "销售商品数据";
    private static final String SP_KEY_AlSO_DATA_DETAIL = "还货商品数据";
    private static final String SP_KEY_AlSO_DATA_DETAIL_WITH_GROUP = "同组还货商品数据";
    private static final String SP_KEY_TOTAL = "今日销售总金额";
    private static final String SP_KEY_REMARK = "Remark";
    private static final String SP_KEY_ERROR_LIST = "错误信息";
    /**
     * Null until getSellBigCount or setSellBigCount first runs.
     */
    private Integer mSellBigCount;
    /**
     * Cache for getTotalInfo; it stays null while the store holds nothing for it, so each call
     * reads the store again until a value is stored or set.
     */
    private TotalInfo4All mTotalInfo;
    /**
     * Created on first use by getCprStockCountManager, bound to this manager, and reused after
     * that.
     */
    private CprStockCountManager mCprStockCountManager;

    /**
     * Uses the default store name "SellData_MPU" with the given save directory.
     */
    public SellManager_MPU(String spName)
    {
        super(spName, "SellData_MPU");
    }

    public SellManager_MPU()
    {
        super( "SellData_MPU");
    }

    /** spName: the save directory (null for the default one); dataModelTypeName: the store's name. */
    public SellManager_MPU(String spName, String dataModelTypeName)
    {
        super(spName, dataModelTypeName);
    }

    /** false: this step sells against the main domain; the slave domain's sell manager says true. */
    public boolean isSlaveDomain() {
        return false;
    }

    /**
     * Added to the fixed-UUID slots of this step's bills (the sale note's slot 1, the goods order's
     * sequences 700+), so that a second sell manager of the same visit (the slave domain's) saves
     * its own bills instead of overwriting these.
     */
    public int getFixedUUIDIndexOffset() {
        return 0;
    }

    /**
     * Takes this step's saved sale lines into curOperation's use counts, so that its stock left
     * shows them as taken. The sell step needs nothing from preOperation (the stock before it).
     */
    public void onRebuildUseCount(Context context, Bundle stateData, StockOperationPresentation_MPU curOperation, StockOperationPresentation_MPU preOperation) {
        // Only sale lines take stock here; also lines are not counted into curOperation.
        for (OrderDetailProductEntity_MPU productEntity : getSaleDataAndDetail()) {
            if (productEntity.getSubItems() == null) continue;
            for (OrderUseTypeDetailProduct_MPU useType : productEntity.getSubItems()) {
                for (ProductUnit u : useType.getUnits()) {
                    // A missing or unparsable count reads as 0 and is skipped, so only units with
                    // a real quantity change curOperation.
                    int count = Utils.obj2int(u.getProductCount(), 0);
                    if (count != 0)
                        curOperation.changeUseCount(productEntity.getSKU(), productEntity.getStockStatus(), u.getProductID(), 0, count);
                }
            }
        }
    }

    //region 错误提示
    @Override
    public List<String> check(Context context, Bundle paramFromIntent)
    {
        // Starts from the list saved under the error key, so errors stored earlier by setErrorList
        // are reported together with the ones found below.
        List<String> returnValue = getErrorList();
        if (returnValue == null) {
            returnValue = new ArrayList<>();
        }
        // The JMLMF build adds its per-unit count, price and cost checks before the general ones.
        if(BuildConfig.IS_DEV_FOR_JMLMF){
            check_whenIsJMLMF(returnValue);
        }
        boolean saleDetailIsNotEmpty = false;
        for (OrderDetailProductEntity_MPU productEntity : getSaleDataAndDetail()) {
            if (!(productEntity.getSubItems() == null || productEntity.getSubItems().isEmpty())) {
                for (OrderUseTypeDetailProduct_MPU useTypeDetailProduct : productEntity.getSubItems()) {
                    // Stays true until a unit with a count above 0 is found, so a use-type line is
                    // an error when every unit is null, zero or negative; e.g. counts [null, 0]
                    // give the error, counts [0, 2] do not.
                    boolean isHadErrorUnit = true;
                    boolean isHadValidPriceAndNotGiftType = useTypeDetailProduct.isHadValidPriceAndNotGiftType();
                    for (ProductUnit u : useTypeDetailProduct.getUnits()) {
                        if (Utils.obj2int(u.getProductCount(), -1) > 0) {
                            // A counted unit needs a price above 0 only when its use-type line has
                            // a valid price and is not a gift; a missing price reads as -1 and
                            // fails. E.g. count 3 with an empty price on such a line adds the
                            // z1152 message naming the use type and the unit.
                            if (!(Utils.obj2double(u.getProductPrice(),-1) > 0) && isHadValidPriceAndNotGiftType){
                                returnValue.add(String.format(TextUtils.getString(R.string.z1152), useTypeDetailProduct.getUseTypeName(), u.getProductName()));
                            }
                            isHadErrorUnit = false;
                        }
                    }
                    if (isHadErrorUnit) {
                        //XXX 这里为了只允许每个商品要么全部null，要么全部>0的需求。
                        //XXX 所以错误的情况就是：所有的单位都是<=0
                        returnValue.add(String.format("%s:\n　　[%s](%s)%s"
                                , InputCountChecker.getErrorTipPrefix()
                                , StockStatusEnum.getStockStatusDisplayName(productEntity.getStockStatus())
                                , useTypeDetailProduct.getUseTypeName(), useTypeDetailProduct.getSKUName()));
                    }
                    // Set for any product that has use-type lines, even when all their counts are
                    // zero; the JMLMP checks use it to decide whether sale data exists at all.
                    saleDetailIsNotEmpty = true;
                }
            }
        }
        // Runs after the loop because it needs saleDetailIsNotEmpty.
        if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
            check_whenIsJMLMP(context, paramFromIntent, returnValue, saleDetailIsNotEmpty);
        }
        return returnValue;
    }

    /**
     * Adds one message per unit, made of the unit's name followed by each failed rule on its own
     * indented line; units that pass every rule add nothing.
     */
    private void check_whenIsJMLMF(List<String> returnValue) {
        StringBuilder stringBuilder = new StringBuilder();
        for (OrderDetailProductEntity_MPU productEntity : getSaleDataAndDetail()) {
            if (!(productEntity.getSubItems() == null || productEntity.getSubItems().isEmpty())) {
                for (OrderUseTypeDetailProduct_MPU useTypeDetailProduct : productEntity.getSubItems()) {
                    for (ProductUnit u : useTypeDetailProduct.getUnits()) {
                        // The builder is reused across units, so it is emptied first; without
                        // this, one unit's reasons would be carried into the next unit's message.
                        stringBuilder.delete(0,stringBuilder.length());
                        // A missing count reads as 0 and fails here; only exactly zero is rejected
                        // by this rule, so a negative count passes it.
                        if (Utils.obj2int(u.getProductCount(), 0) == 0) {
                            stringBuilder.append("\n　　　　");
                            stringBuilder.append("数量需要大于0");
                        }
                        BigDecimal productPrice = Utils.obj2BigDecimal(u.getProductPrice());
                        if (productPrice.compareTo(BigDecimal.ZERO) <= 0) {
                            stringBuilder.append("\n　　　　");
                            stringBuilder.append("销售价需要大于0");
                        }
                        BigDecimal costPrice = Utils.obj2BigDecimal(u.getCostPrice());
                        if (costPrice.compareTo(BigDecimal.ZERO) <= 0) {
                            stringBuilder.append("\n　　　　");
                            stringBuilder.append("成本价需要大于0");
                        }
                        // Checked even when one of the prices already failed; e.g. price 5.00 with
                        // cost 6.00 adds only this reason, naming both prices.
                        if (productPrice.compareTo(costPrice) < 0) {
                            stringBuilder.append("\n　　　　");
                            stringBuilder.append("销售价");
                            stringBuilder.append(NumberUtils.getPrice(productPrice));
                            stringBuilder.append("需要≥成本价");
                            stringBuilder.append(NumberUtils.getPrice(costPrice));
                        }
                        if (stringBuilder.length() > 0) {
                            // The name goes in front only after all rules ran, since an empty
                            // builder means the unit passed.
                            stringBuilder.insert(0, u.getProductName());
                            returnValue.add(stringBuilder.toString());
                        }
                    }
                }
            }
        }
    }

    private void check_whenIsJMLMP(Context context, Bundle paramFromIntent, List<String> returnValue, boolean saleDetailIsNotEmpty){
        // All three checks apply only when there is sale data and the current dealer's block flag
        // holds.
        if (saleDetailIsNotEmpty && MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP()) {
            // Requires an OCR record of the given kind for this visit; a photo taken and then
            // deleted leaves none, which the warning log records.
            if (!AI_OCR_StateManager.isTheVisitHadOcrRecord(getVisitRecordID(paramFromIntent), 2) ){
                returnValue.add("需要拍摄【销售箱数举证】照片");
                LogEx.w("Sell", "check.需要拍摄【销售箱数举证】照片,用户可能是先拍照后删除的情况");
            }
            // The no-score rule applies only when the tenant setting asks for it and the step runs
            // inside a WorkStepManagerActivity; any other context skips it.
            if (CM01_LesseeCM.isNeedNoScoreTodayThenNoSell() &&
                    context instanceof WorkStepManagerActivity &&
                    ((WorkStepManagerActivity) context).isNoScoreToday()) {
                returnValue.add("没有拜访得分，有销售数据，无法提交");
                LogEx.w("Sell", "check.没有拜访得分，有销售数据，无法提交");
            }
            // Passes this manager so the ratio check reads this step's stored counts itself.
            if (SellCountWithAiCountLimitRatioManager.checkIsHadError(this, 0, 0, "manager")) {
                returnValue.add(SellCountWithAiCountLimitRatioManager.getErrorTip());
            }
        }
    }
    //endregion
    //region 首页文字内容
    @Override
    public void createSnapshot(Context activity, Bundle paramFromIntent, StringBuilder sb) {
        // Sale lines come first and also lines after, so the text lists them in that order.
        List<OrderDetailProductEntity_MPU> dataDetail = new LinkedList<>();
        dataDetail.addAll(getSaleDataAndDetail());
        dataDetail.addAll(getAlsoDataAndDetail());
        // With no lines at all nothing is appended, not even the order type and remark.
        if (dataDetail.isEmpty()) {
            return;
        }
        //orderType备注
        sb.append(getOrderType()).append('\t').append(getRemark()).append('\t');
        for (OrderDetailProductEntity_MPU productEntity : dataDetail) {
            if (productEntity.getSubItems() == null || productEntity.getSubItems().isEmpty()) {
                continue;
            }
            for (OrderUseTypeDetailProduct_MPU useTypeDetailProduct : productEntity.getSubItems()) {
                for (ProductUnit u : useTypeDetailProduct.getUnits()) {
                    // Units with a missing or zero count are left out of the text.
                    int unitCount = Utils.obj2int(u.getProductCount(), 0);
                    if (unitCount == 0) {
                        continue;
                    }
                    // Each counted unit adds seven tab-ended fields: name, count, unit, price, use
                    // type key, stock status and the use-type line's remark.
                    sb.append(u.getProductName()).append('\t').append(unitCount).append('\t').append(u.getProductUnit()).append('\t').append(u.getProductPrice()).append('\t').append(useTypeDetailProduct.getUseTypeKey()).append('\t').append(useTypeDetailProduct.getStockStatus()).append('\t').append(useTypeDetailProduct.getRemark()).append('\t');
                }
            }
        }
    }
    //endregion
    //region 获取【销售商品数据和商品】信息
    //region AiOcrTotalCount
    public int getAiOcrTotalCount(){
        // When above 0, saveMS31AndTS09 puts this total in front of the sale note's remark.
        return getInt("AiOcrTotalCount",0);
    }

    public void setAiOcrTotalCount(int aiOcrTotalCount){
        putInt("AiOcrTotalCount",aiOcrTotalCount);
    }
    //endregion
    //region AlsoData明细
    @NonNull
    public List<OrderDetailProductEntity_MPU> getAlsoDataAndDetail(){
        // Parses the also lines from JSON on every call, passing an empty LinkedList as the
        // fallback for the @NonNull result.
        return  JsonUtils.fromJson(getString(SP_KEY_AlSO_DATA_DETAIL,null),new TypeToken<ArrayList<OrderDetailProductEntity_MPU>>(){}.getType(),new LinkedList<OrderDetailProductEntity_MPU>());
    }
    public void setAlsoDataAndDetail(List<OrderDetailProductEntity_MPU> value) {
        // An empty list removes the key rather than storing an empty JSON array, so readers fall
        // back to the empty default.
        if (value == null || value.isEmpty()) {
            remove(SP_KEY_AlSO_DATA_DETAIL);
        } else {
            putString(SP_KEY_AlSO_DATA_DETAIL, JsonUtils.toJson(value));
        }
        commit();
    }
    //endregion
    //region cprStockCount
    public int getCprStockCount() {
        return getInt("CprStockCount", 0);
    }
    public void setCprStockCount(int count) {
        putInt("CprStockCount", count).commit();
    }
    @NonNull
    public CprStockCountManager getCprStockCountManager() {
        // Lazy creation keeps one CprStockCountManager per sell manager, however often this is
        // called.
        if (mCprStockCountManager == null) {
            mCprStockCountManager = new CprStockCountManager(this);
        }
        return mCprStockCountManager;
    }
    //endregion
    //region ErrorList
    @Nullable
    public List<String> getErrorList() {
        String json = getString(SP_KEY_ERROR_LIST,null);
        // Blank or missing JSON and a parsed empty list both give null, so callers see either null
        // or a non-empty list.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(json)){
            return null;
        }
        //noinspection unchecked
        List<String> result = JsonUtils.fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
        return result == null || result.isEmpty() ? null : result;
    }
    public void setErrorList(List<String> errorList) {
        // Mirrors getErrorList: null or empty removes the key instead of storing an empty list.
        if (errorList == null || errorList.size() == 0) {
            remove(SP_KEY_ERROR_LIST).commit();
        }else {
            putString(SP_KEY_ERROR_LIST, JsonUtils.toJson(errorList)).commit();
        }
    }
    //endregion
    //region LastAutoFillTime
    @Override
    public String getLastAutoFillTime()
    {
        return getString("LastAutoFillTime", null);
    }
    @Override
    public void setLastAutoFillTime(String value)
    {
        putString("LastAutoFillTime", value).apply();
    }
    //endregion
    //region 获取【orderType】信息
    /**
     * @return 获取orderType的值，默认为01 */
    @NonNull public String getOrderType()
    {
        // The value is written into the sale note by saveMS31AndTS09 and leads each snapshot text.
        return getString("OrderType", "01");
    }
    /** 设置orderType；如果要保存为空值(默认值)，请设置为null
     * @param orderType 设置orderType的值，如果是null，则为默认值 */
    public void setOrderType(@Nullable String orderType)
    {
        // Whitespace-only text counts as empty too, e.g. "  " removes the key just like null.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(orderType))
        {
            remove("OrderType");
        }
        else
        {
            putString("OrderType", orderType);
        }
        commit();
    }
    //endregion
    //region PidAndAiCount
    public Map<String,String> getPidAndAiCount(){
        //noinspection unchecked
        return (Map<String,String>)getObjectFromJson("PidAndAiCount",new TypeToken<HashMap<String,String>>(){}.getType());
    }
    /**
     * Maps product ID to the AI-read count, both as strings; a positive count is put into the
     * matching detail's remark, and isHadAiResult is true once this map has an entry.
     */
    public void setPidAndAiCount (Map<String,String> pidAndAiCount){
        putObjectAsJson("PidAndAiCount",pidAndAiCount).commit();
    }

    @Override
    public String getPromotionH5SavedDataJson(String uniqueKey) {
        // Promotion JSON is kept under the caller's key in the same store as the sell data, so a
        // uniqueKey equal to one of this class's keys would replace that value.
        return getString(uniqueKey, null);
    }

    @Override
    public void setPromotionH5SavedDataJson(String uniqueKey, String json) {
        putString(uniqueKey, json).commit();
    }
    //endregion
    //region 获取【Remark】信息
    public String getRemark()
    {
        // Defaults to an empty string, so the AI prefix built in saveMS31AndTS09 never joins a
        // null.
        return getString(SP_KEY_REMARK, "");
    }
    public void setRemark(String remark)
    {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(remark))
        {
            remove(SP_KEY_REMARK);
        } else
        {
            putString(SP_KEY_REMARK, remark);
        }
        commit();
    }
    //endregion
    //region 获取【销售商品数据】信息
    @NonNull
    public List<OrderDetailProductEntity_MPU> getSaleDataAndDetail() {
        // Same JSON form and empty fallback as the also lines; each call parses the stored JSON
        // again, so edits to the returned list are not stored until setSaleDataAndDetail runs.
        return JsonUtils.fromJson(getString(SP_KEY_SELL_DATA_DETAIL,null),new TypeToken<ArrayList<OrderDetailProductEntity_MPU>>(){}.getType(),new LinkedList<OrderDetailProductEntity_MPU>());
    }
    public void setSaleDataAndDetail(List<OrderDetailProductEntity_MPU> value) {
        // Null or empty clears the key, and the commit runs in both cases.
        if (value == null || value.isEmpty()) {
            remove(SP_KEY_SELL_DATA_DETAIL);
        } else {
            putString(SP_KEY_SELL_DATA_DETAIL, JsonUtils.toJson(value));
        }
        commit();
    }
    //endregion
    //region 获取【SaleDateTime】信息
    public String getSaleDateTime()
    {
        return getString("SaleDateTime", null);
    }
    public void setSaleDateTime(String saleDateTime)
    {
        putString("SaleDateTime", saleDateTime);
    }
    //endregion
    //region 获取【SaleNumber】信息
    public String getSaleNumber()
    {
        return getString("SaleNumber", null);
    }
    public void setSaleNumber(String saleNumber)
    {
        putString("SaleNumber", saleNumber).apply();
    }
    //endregion
    //region 获取【ScannedSkuHolder】信息
    @Nullable
    public ScannedSkuHolder getScannedSkuHolder()
    {
        // Null when nothing was stored; saveMS31AndTS09 passes it as it is to every detail line
        // and logs -1 for its size in that case.
        return getObjectFromJson("ScannedSkuHolder", ScannedSkuHolder.class);
    }

    public void setScannedSkuHolder(@Nullable ScannedSkuHolder value)
    {
        putObjectAsJson("ScannedSkuHolder",value).commit();
    }
    //endregion
    //region 获取【SellBigCount】信息
    /** 读取后缓存在内存中 */
    public int getSellBigCount()
    {
        if(mSellBigCount != null){
            return mSellBigCount;
        }
        return mSellBigCount = getInt("SellBigCount",0);
    }
    public void setSellBigCount(int sellBigCount){
        // The cache is updated first, so getSellBigCount returns the new value without reading the
        // store.
        mSellBigCount = sellBigCount;
        putInt("SellBigCount", sellBigCount);
    }
    //endregion
    //region 获取【TotalAmount】信息
    public String getTotalAmount()
    {
        // Stored already formatted by NumberUtils.getPrice and formatted again on read.
        return NumberUtils.getPrice(getString(SP_KEY_TOTAL , null));
    }

    public void setTotalAmount(String value)
    {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(value))
        {
            remove(SP_KEY_TOTAL);
        } else
        {
            // Normalised before storing, so text written by this setter is in getPrice's format.
            putString(SP_KEY_TOTAL , NumberUtils.getPrice(value));
        }
        commit();
    }
    //endregion
    //region 获取【TotalBigCountOfSell】信息
    public int getTotalBigCountOfSell()
    {
        // Unlike SellBigCount, this key has no in-memory cache and is read from the store each
        // time.
        return getInt("TotalBigCountOfSell",0);
    }
    public void setTotalBigCountOfSell(int sellBigCount){
        putInt("TotalBigCountOfSell", sellBigCount);
    }
    //endregion
    //region 获取【TotalInfo】信息
    public TotalInfo4All getTotalInfo()
    {
        if(mTotalInfo == null){
            mTotalInfo = getObjectFromJson("TotalInfo",TotalInfo4All.class);
        }
        return mTotalInfo;
    }
    public void setTotalInfo(TotalInfo4All l){
        // Updates the cache together with the store, so getTotalInfo returns the new value at
        // once.
        mTotalInfo = l;
        putObjectAsJson("TotalInfo", l).commit();
    }
    //endregion
    //region IsAiResultHadBigProduct
    public boolean isAiResultHadBigProduct() {
        return getBoolean("IsAiResultHadBigProduct", false);
    }
    public boolean isHadAiResult() {
        // True only when AI counts were stored and the map has at least one entry.
        Map<String, String> pidAndAiCount = getPidAndAiCount();
        return pidAndAiCount != null && !pidAndAiCount.isEmpty();
    }
    public void setIsAiResultHadBigProduct(boolean isAiResultHadBigProduct) {
        putBoolean("IsAiResultHadBigProduct",isAiResultHadBigProduct).apply();
    }
    //endregion
    //endregion

    @Override
    public Boolean save(Context context, Bundle paramFromIntent, int dataVersion) throws Exception {
        // The step's normal save writes current records, not history records.
        return save(context, paramFromIntent, dataVersion, false);
    }

    //region 保存备份到服务器的Entity,MS118，TS44，MS31，TS09
    public Boolean save(Context context, Bundle bundle, int dataVersion, boolean bIsSaveHistory) throws Exception
    {
        // Computed once and passed to both writers, which use it, like the history flag, to give
        // each record a random TID in place of its slot-based one.
        boolean isHongChongModify = isHongChongModifyMode(bundle);
        // The goods order from also lines is written first; if it throws, the sale note is not
        // written and the exception reaches the caller.
        saveMS118AndTS44List(context, bundle,isHongChongModify, getVisitRecordID(bundle), dataVersion, bIsSaveHistory);
        saveMS31AndTS09(context, bundle,isHongChongModify, getVisitRecordID(bundle), dataVersion, bIsSaveHistory);
        // Returns true once both writers finish; a failure shows up as an exception, never as
        // false.
        return true;
    }

    @Override
    public void saveDataVersion(Context context, Bundle paramFromIntent, int newDataVersion) throws Exception {
        // Saving a new data version takes the history path of both writers, with that version
        // stamped on each record.
        save(context, paramFromIntent, newDataVersion,true);
    }

    //region saveMS118AndTS44List
    private void saveMS118AndTS44List(Context context, Bundle paramFromIntent, boolean isHongChongModify, String visitRecordID, int dataVersion, boolean isSaveHistory) throws Exception {
        // Only also lines go into the goods order; no also lines means no goods order and no stock
        // change.
        List<OrderDetailProductEntity_MPU> alsoDetail = getAlsoDataAndDetail();
        if (alsoDetail.isEmpty())
            return;

        // The header takes slot 700 plus the offset and the details follow it, e.g. offset 0 gives
        // 700 for the header and 701, 702, ... for each counted unit.
        MS118_OrderGoodsEntity orderGoodsEntity = MS118_OrderGoodsEntity.getEntity(visitRecordID, 700 + getFixedUUIDIndexOffset());
        orderGoodsEntity.setDataVersion(dataVersion);
        // A modify in isHongChongModify mode or a history save replaces the TID that getEntity
        // gave with a random UUID.
        if (isHongChongModify || isSaveHistory) {
            orderGoodsEntity.setTID(RandomUtils.getRrandomUUID());
        }
        // The header always gets use type "07" and total "0.00"; each detail keeps its own use
        // type and price below.
        orderGoodsEntity.setUseTypeKey("07");
        orderGoodsEntity.setCustomerID(getCustomerId(paramFromIntent));
        orderGoodsEntity.setCustomerName(getCustomerName(paramFromIntent));
        orderGoodsEntity.setVisitID(getVisitRecordID(paramFromIntent));
        orderGoodsEntity.setTotalSum("0.00");
        orderGoodsEntity.setVehicleID(VSfaConfig.getVehicleID());
        List<TS44_OrderGoodsDetailEntity> ts44List = new LinkedList<TS44_OrderGoodsDetailEntity>();
        int orderGoodsSquence = 701 + getFixedUUIDIndexOffset();
        for (OrderDetailProductEntity_MPU detailEntity : alsoDetail) {
            if (detailEntity.getSubItems() == null || detailEntity.getSubItems().isEmpty()) {
                continue;
            }
            for (OrderUseTypeDetailProduct_MPU useTypeDetailProduct : detailEntity.getSubItems()) {
                for (ProductUnit u : useTypeDetailProduct.getUnits()) {
                    int unitCount = Utils.obj2int(u.getProductCount(), 0);
                    if (unitCount == 0) {
                        continue;
                    }
                    // The sequence advances only for counted units, so skipped zero units leave no
                    // gaps.
                    TS44_OrderGoodsDetailEntity entity = TS44_OrderGoodsDetailEntity.getEntity(visitRecordID, orderGoodsSquence++);
                    entity.setDataVersion(dataVersion);
                    if (isHongChongModify || isSaveHistory) {
                        entity.setTID(RandomUtils.getRrandomUUID());
                    }
                    // Reads the header's TID after the random replacement above, so header and
                    // details point at the same ID.
                    entity.setOrderGoodsID(orderGoodsEntity.getTID());
                    entity.setProductName(u.getProductName());
                    entity.setProductID(u.getProductID());
                    entity.setUnit(u.getProductUnit());
                    entity.setUseTypeKey(useTypeDetailProduct.getUseTypeKey());
                    entity.setStockSatus(useTypeDetailProduct.getStockStatus());
                    entity.setBatch("");
                    entity.setCount(NumberUtils.getInt(unitCount));
                    entity.setPrice(NumberUtils.getPrice(u.getProductPrice()));
                    ts44List.add(entity);
                }
            }

        }
        // When every unit was zero no details exist, and then the header is not saved either.
        if (ts44List.isEmpty())
            return;

        // History records go to separate upload tables and leave warehouse stock untouched.
        if (isSaveHistory) {//如果是保存历史数据
            new MS118_OrderGoodsEntity.DAO(context).saveHistory(orderGoodsEntity);
            new TS44_OrderGoodsDetailEntity.DAO(context).saveHistory(ts44List);

            SyncTaskManager.createUploadData(visitRecordID, "MS118_OrderGoods_History", orderGoodsEntity.getTID());
            SyncTaskManager.createUploadData(visitRecordID, "TS44_OrderGoodsDetail_History", "TID", ts44List);
        } else {
            new MS118_OrderGoodsEntity.DAO(context).save(orderGoodsEntity);
            new TS44_OrderGoodsDetailEntity.DAO(context).save(ts44List);

            SyncTaskManager.createUploadData(visitRecordID, "MS118_OrderGoods", orderGoodsEntity.getTID());
            SyncTaskManager.createUploadData(visitRecordID, "TS44_OrderGoodsDetail", "TID", ts44List);
            //region 更新仓位库存
            String warehouseID = RS53_CustomerWarehouseEntity.DAO.getWarehouseID(orderGoodsEntity.getCustomerID());
            // Stock is read for the warehouse found from the header's customer ID, keyed by
            // product ID followed by stock status, as in getStockEntity.
            Map<String, StockEntity> stockMap = new StockEntity.Dao(context).getPidStatusAndEntityMap(warehouseID);
            List<StockEntity> saveList = new ArrayList<>();
            for (TS44_OrderGoodsDetailEntity orderGoodsDetailEntity : ts44List) {
                orderGoodsDetailEntity.setOrderGoodsID(orderGoodsEntity.getTID());
                // Lines sharing a product and status get the same StockEntity from the map, so
                // their counts subtract in turn, e.g. stock 10 with lines of 3 and 2 ends at 5.
                StockEntity stockEntity = getStockEntity(stockMap, orderGoodsDetailEntity);
                stockEntity.setWarehouseID(warehouseID);
                saveList.add(stockEntity);
                //region 减少库存
                stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(), 0) - Utils.obj2int(orderGoodsDetailEntity.getCount(), 0)));
                //endregion
            }
            // The changed stock rows are saved in one call after the loop.
            new StockEntity.Dao(context).save(saveList);

            //endregion

        }
    }

    private StockEntity getStockEntity(Map<String, StockEntity> stockMap, TS44_OrderGoodsDetailEntity orderGoodsDetailEntity){
        // The key is the product ID followed directly by the stock status, with no separator.
        String key = orderGoodsDetailEntity.getProductID() + orderGoodsDetailEntity.getStockSatus();
        StockEntity stockEntity = stockMap.get(key);
        // With no stock row yet, a new one is built from the detail's product, batch and status
        // and put into the map, so later lines with the same key reuse it.
        if (stockEntity == null) {
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(orderGoodsDetailEntity.getProductID());
            stockEntity.setBatch(orderGoodsDetailEntity.getBatch());
            stockEntity.setStockSatus(orderGoodsDetailEntity.getStockSatus());
            stockMap.put(key, stockEntity);
        }
        return stockEntity;
    }

    //endregion
    //region saveMS31AndTS09
    private void saveMS31AndTS09(Context context, Bundle paramFromIntent,
                                 boolean isHongChongModify, String visitRecordID, int dataVersion,
                                 boolean isSaveHistory) throws Exception
    {
        //region prepare1
        List<OrderDetailProductEntity_MPU> normalDetail = new LinkedList<>();
        // Sale lines first, then also lines; both end up as TS09 details of the one sale note.
        normalDetail.addAll(getSaleDataAndDetail());
        int saleCount = normalDetail.size();
        normalDetail.addAll(getAlsoDataAndDetail());
        // Sizes before and after adding give each part's count for the log, e.g. 4 sale and 2 also
        // products give sizes 4 then 6, so alsoCount is 2.
        int alsoCount = normalDetail.size() - saleCount;
        //endregion
        //region prepare2
        ScannedSkuHolder scannedSkuHolder = getScannedSkuHolder();
        //endregion
        //region MS31_SaleNoteEntity
        MS31_SaleNoteEntity saleNote = MS31_SaleNoteEntity.newEntity4Sell(getVisitRecordID(paramFromIntent));
        // A non-zero offset moves the note to fixed slot 1 plus the offset; the random TID set
        // just below still wins when modifying or saving history.
        if (getFixedUUIDIndexOffset() != 0)
            saleNote.setTID(RandomUtils.getFixedUUID(getVisitRecordID(paramFromIntent), 1 + getFixedUUIDIndexOffset()));

        saleNote.setDataVersion(dataVersion);
        if (isHongChongModify || isSaveHistory) {
            saleNote.setTID(RandomUtils.getRrandomUUID());
        }
        saleNote.setSaleNumber(getSaleNumber());
        saleNote.setVisit(getVisitRecordID(paramFromIntent));
        saleNote.setCustomer(getCustomerId(paramFromIntent));
        saleNote.setCustomerName(getCustomerName(paramFromIntent));
        // The sale note records the vehicle's warehouse, while the goods order's stock change uses
        // the customer's warehouse.
        saleNote.setWarehouseID(VSfaConfig.getVehicleWarehouseID());
        saleNote.setVechileID(VSfaConfig.getVehicleID());
        // The sales person fields are copied from the account and person already on the new note.
        saleNote.setSalesAccountID(saleNote.getAccountID());
        saleNote.setSalesPersonName(saleNote.getPersonName());
        saleNote.setOrderType(getOrderType());
        int aiOcrTotalCount = getAiOcrTotalCount();
        // A positive AI total goes in front of the remark, e.g. 12 with remark "late" gives
        // "AI数量:12;late".
        if(aiOcrTotalCount >0){
            saleNote.setRemark("AI数量:" + aiOcrTotalCount + ";" + getRemark());
        }else {
            saleNote.setRemark(getRemark());
        }
        //endregion

        //region 获取List<TS09_SaleNoteDetailEntity>销售数据明细
        List<TS09_SaleNoteDetailEntity> ts09EntityList = new LinkedList<>();
        List<TS126_SaleNoteRateEntity> ts126EntityList = new ArrayList<>();
        List<TS345_OrderPromotionDetailEntity> ts345OrderPromotionDetailEntityList = new ArrayList<>();
        List<TS331_SalesPromotion_UseRecordEntity> useRecordEntityList = new ArrayList<>();
        // Product master data is loaded once as a map for every TS09 line built below.
        Map<String, MS06_ProductEntity> productMap = new MS06_ProductEntity.Dao(mContext).getAllProductMap();
        // The helper fills the four lists and, with H5 promotion on, sets the note's totals; the
        // returned value is the gross amount before any promotion discount.
        BigDecimal allSalesAmount = saveMS31AndTS09_getTs09AndTotalAmount(paramFromIntent,
                isHongChongModify, dataVersion, isSaveHistory, normalDetail,
                scannedSkuHolder, saleNote, ts09EntityList, ts126EntityList,
                ts345OrderPromotionDetailEntityList,
                useRecordEntityList,
                productMap);

        LogEx.i("Sell","saveMS31AndTS09"
                ,"销售数量=",saleCount
                ,"还货数量=",alsoCount
                ,"扫码数量=",scannedSkuHolder == null ? -1 : scannedSkuHolder.size()
                ,"dataVersion=",dataVersion
                ,"aiOcrTotalCount=",aiOcrTotalCount
                ,"allSalesAmount=",allSalesAmount
                ,"ts09s=",ts09EntityList.size()
                ,"ts126s=",ts126EntityList.size());
        // With no detail lines nothing is saved, the note included.
        if (ts09EntityList.isEmpty()) {
            return;
        }
        // With H5 promotion off, total and receivable are both the gross amount and privilege is
        // "0"; with it on, the helper has already set these from the promotion data.
        if(!PromotionH5Manager.isEnable()){
            saleNote.setTotalSum(NumberUtils.getPrice(allSalesAmount));
            saleNote.setPrivilege("0");
            saleNote.setReceivable(NumberUtils.getPrice(allSalesAmount));
        }
        // Collection status and verification are set to "0" and "0.00" on both paths.
        saleNote.setCollectionStauts("0");
        saleNote.setVerification("0.00");

        //endregion
        //region 保存到数据库
        if (isSaveHistory) {//如果是保存历史数据
            // History saves only the note and its details; the promotion and rate lists are not
            // stored on this path.
            new MS31_SaleNoteEntity.DAO(context).saveHistory(saleNote);
            SyncTaskManager.createUploadData(visitRecordID, "MS31_SaleNote_History", saleNote.getTID());
            new TS09_SaleNoteDetailEntity.DAO(context).sortSaveHistory(ts09EntityList);
            SyncTaskManager.createUploadData(visitRecordID, "TS09_SaleNoteDetail_History", "TID", ts09EntityList);
        } else {
            // Promotion use records and discount rows are stored before the note and its details,
            // each only when its list has rows.
            if (useRecordEntityList.size() > 0) {
                new TS331_SalesPromotion_UseRecordEntity.DAO(context).save(useRecordEntityList);
                SyncTaskManager.createUploadData(visitRecordID, "TS331_SalesPromotion_UseRecord", "TID", useRecordEntityList);
            }
            if (ts345OrderPromotionDetailEntityList.size() > 0) {
                new TS345_OrderPromotionDetailEntity.DAO(context).save(ts345OrderPromotionDetailEntityList);
                SyncTaskManager.createUploadData(visitRecordID, "TS345_OrderPromotionDetail", "TID", ts345OrderPromotionDetailEntityList);
            }
            // Note, details and rate rows are saved and queued through the protected helper.
            saveMS31AndTS09_saveAndUpload(context, visitRecordID, saleNote, ts09EntityList, ts126EntityList);
        }
        // endregion
    }
    protected BigDecimal saveMS31AndTS09_getTs09AndTotalAmount(
            Bundle paramFromIntent, boolean isHongChongModify, int dataVersion
            , boolean isSaveHistory
            , List<OrderDetailProductEntity_MPU> normalDetail
            , ScannedSkuHolder scannedSkuHolder
            , MS31_SaleNoteEntity saleNote
            , List<TS09_SaleNoteDetailEntity> ts09EntityList
            ,List<TS126_SaleNoteRateEntity> ts126EntityList
            ,List<TS345_OrderPromotionDetailEntity> ts345OrderPromotionDetailEntityList
            ,List<TS331_SalesPromotion_UseRecordEntity> useRecordEntityList
            ,Map<String, MS06_ProductEntity> productMap) {
        // Product ID to AI count, read once for the whole loop; null or empty means no AI remarks
        // are added.
        Map<String,String> pidAndAiCount = getPidAndAiCount();//pid;aiCount
        BigDecimal allSalesAmount = BigDecimal.ZERO;
        DebugInfoBuilder debugInfoBuilder = new DebugInfoBuilder();
        // Running slot index shared by every record built here, starting at 6: detail lines use it
        // first, then promotion products, use records and discount rows take the next values, so
        // the fixed UUIDs built from the note TID do not repeat.
        int i = 6;
        for (OrderDetailProductEntity_MPU productEntity : normalDetail) {
            debugInfoBuilder.append(productEntity.getSKUName()).append(":").append(productEntity.getStockStatus());
            if (productEntity.getSubItems() == null || productEntity.getSubItems().isEmpty()) {
                continue;
            }
            debugInfoBuilder.append(";UseTypes=").append(productEntity.getSubItems().size());
            // Reset for each product and advanced across all its use types' counted units; passed
            // with i to newEntity.
            int k = 0;
            for (OrderUseTypeDetailProduct_MPU useTypeDetailProduct : productEntity.getSubItems()) {
                debugInfoBuilder.append("\n\t").append(useTypeDetailProduct.getUseTypeName()).append(":产品=").append(useTypeDetailProduct.getUnits().size());
                for (ProductUnit u : useTypeDetailProduct.getUnits()) {
                    // Zero counts are logged but make no detail line and take no slot.
                    int unitCount = Utils.obj2int(u.getProductCount(), 0);
                    debugInfoBuilder.append("\n\t\t").append(u.getProductID()).append(":").append(unitCount);
                    if (unitCount == 0) {
                        continue;
                    }
                    TS09_SaleNoteDetailEntity entity = TS09_SaleNoteDetailEntity.newEntity(saleNote.getTID(), productMap, useTypeDetailProduct, u,
                            scannedSkuHolder, unitCount, k++, i++);//XXX 生成TS09数据
                    ts09EntityList.add(entity);
                    entity.setDataVersion(dataVersion);
                    if (isHongChongModify || isSaveHistory) {
                        entity.setTID(RandomUtils.getRrandomUUID());
                    }
                    // A positive AI count for the unit's product goes in front of the detail's
                    // remark; a missing entry reads as -1 and adds nothing.
                    if(pidAndAiCount != null && pidAndAiCount.size() > 0){
                        int aiUnitCount = Utils.obj2int(pidAndAiCount.get(u.getProductID()),-1);
                        if(aiUnitCount > 0){
                            entity.setRemark("AI数量:" + aiUnitCount + ";" + TextUtils.valueOfNoNull(entity.getRemark()));
                        }
                    }
                    // Rate rows are built only for current saves; the history path stores none.
                    if (!isSaveHistory) {
                        DealerPriceRuleManager.saveTs126ToList(u, entity, ts126EntityList);
                    }
                    // The gross amount sums each detail's own amount; an unparsable amount counts
                    // as 0.0.
                    allSalesAmount = allSalesAmount.add(Utils.obj2BigDecimal(entity.getAmount(), 0.0));
                }
            }
        }
        debugInfoBuilder.append("\nallSalesAmount=").append(allSalesAmount);
        // Promotion products become extra detail lines priced by the promotion, and their amounts
        // join the gross total.
        if(PromotionH5Manager.isEnable()){
            List<PromotionH5Product> promotionH5ProductList = PromotionH5Manager.getProductList(this,"Sell");
            if(promotionH5ProductList != null){
                debugInfoBuilder.append("\nPromotionH5Product=").append(promotionH5ProductList.size());
                // The set keeps one use record per promotion ID however many products carry it;
                // HashSet order is not fixed, so which record gets which slot can differ between
                // runs.
                Set<String> salesPromotionIDList = new HashSet<>();
                for (PromotionH5Product promotionH5Product : promotionH5ProductList) {
                    BigDecimal count = Utils.obj2BigDecimal(promotionH5Product.Count, 0.0);
                    BigDecimal price = Utils.obj2BigDecimal(promotionH5Product.PromotionPrice, 0.0);
                    TS09_SaleNoteDetailEntity ts09Entity = new TS09_SaleNoteDetailEntity();
                    ts09EntityList.add(ts09Entity);
                    String uuid;
                    // Fixed slots continue after the detail lines; modify and history saves use
                    // random UUIDs instead.
                    if(isHongChongModify || isSaveHistory){
                        uuid = RandomUtils.getRrandomUUID();
                    }else{
                        uuid = RandomUtils.getFixedUUID(saleNote.getTID(),i++);
                    }
                    ts09Entity.setTID(uuid);
                    ts09Entity.setIsDelete("0");
                    ts09Entity.setSaleNoteID(saleNote.getTID());
                    salesPromotionIDList.add(promotionH5Product.SalesPromotionID);
                    ts09Entity.setSalesPromotionID(promotionH5Product.SalesPromotionID);
                    ts09Entity.setProductID(promotionH5Product.ProductID);
                    ts09Entity.setProduct(promotionH5Product.ProductName);
                    ts09Entity.setBarCode(promotionH5Product.BarCode);
                    ts09Entity.setUnit(promotionH5Product.ProductUnit);
                    ts09Entity.setSpec(promotionH5Product.Spec);
                    ts09Entity.setBatch(null);//端上不存批次
                    ts09Entity.setRemark(promotionH5Product.Remark);
                    ts09Entity.setUseTypeKey(promotionH5Product.UseTypeKey);
                    // Promotion lines get stock status "01" and sort 0 regardless of the source
                    // product.
                    ts09Entity.setStockSatus("01");
                    ts09Entity.setCount(NumberUtils.getInt(count));
                    ts09Entity.setPrice(NumberUtils.getPrice(price));
                    // The amount is count times promotion price, e.g. 2 at 3.50 gives 7.00.
                    ts09Entity.setAmount(NumberUtils.getPrice(count.multiply(price)));
                    ts09Entity.setCostPrice(promotionH5Product.CostPrice);
                    ts09Entity.setLogicPrice(promotionH5Product.Price);
                    ts09Entity.setSort(String.valueOf(0));
                    ts09Entity.setOrderID(null);
                    ts09Entity.setOrderDetailID(null);
                    ts09Entity.setManufacture(null);//产地
                    ts09Entity.setAwardTypeKey(null);
                    ts09Entity.setDataVersion(dataVersion);
                    allSalesAmount = allSalesAmount.add(Utils.obj2BigDecimal(ts09Entity.getAmount(),0.0));
                }
                debugInfoBuilder.append("\nsalesPromotionIDList=").append(salesPromotionIDList.size());
                for (String salesPromotionID : salesPromotionIDList) {
                    TS331_SalesPromotion_UseRecordEntity promotionUseRecordEntity = new TS331_SalesPromotion_UseRecordEntity();
                    useRecordEntityList.add(promotionUseRecordEntity);
                    String uuid;
                    if(isHongChongModify || isSaveHistory) {
                        uuid = RandomUtils.getRrandomUUID();
                    }else{
                        uuid = RandomUtils.getFixedUUID(saleNote.getTID(),i++);
                    }
                    promotionUseRecordEntity.setTID(uuid);
                    promotionUseRecordEntity.setIsDelete("0");
                    promotionUseRecordEntity.setModuleKey("MS31_SaleNote");
                    promotionUseRecordEntity.setModuleKeyID(saleNote.getTID());
                    promotionUseRecordEntity.setCustomerID(saleNote.getCustomer());
                    promotionUseRecordEntity.setSalesPromotionID(salesPromotionID);
                }
            }
            debugInfoBuilder.append("\nallSalesAmount+Promotion=").append(allSalesAmount);
            // Total and receivable include promotion products; receivable is lowered below when
            // discount rows exist.
            saleNote.setTotalSum(NumberUtils.getPrice(allSalesAmount));
            saleNote.setReceivable(NumberUtils.getPrice(allSalesAmount));

            List<PromotionH5DiscountInfo> promotionH5DiscountInfoList = PromotionH5Manager.getDiscountInfoList(this,"Sell");
            // Each discount becomes a TS345 row in list order, and that position is saved as its
            // sequence.
            if(promotionH5DiscountInfoList != null){
                debugInfoBuilder.append("\nPromotionH5DiscountInfo=").append(promotionH5DiscountInfoList.size());
                BigDecimal mDiscountAmount = BigDecimal.ZERO;
                for (int idx = 0; idx < promotionH5DiscountInfoList.size(); idx++) {
                    PromotionH5DiscountInfo discountInfo = promotionH5DiscountInfoList.get(idx);
                    TS345_OrderPromotionDetailEntity orderPromotionDetailEntity = new TS345_OrderPromotionDetailEntity();
                    String uuid;
                    if(isHongChongModify || isSaveHistory) {
                        uuid = RandomUtils.getRrandomUUID();
                    }else{
                        uuid = RandomUtils.getFixedUUID(saleNote.getTID(),i++);
                    }
                    orderPromotionDetailEntity.setTID(uuid);
                    orderPromotionDetailEntity.setIsDelete("0");
                    orderPromotionDetailEntity.setOrderID(saleNote.getTID());
                    orderPromotionDetailEntity.setSalesPromotionID(discountInfo.SalesPromotionID);
                    orderPromotionDetailEntity.setAmount(discountInfo.DiscountAmount);
                    orderPromotionDetailEntity.setSequence(""+idx);
                    orderPromotionDetailEntity.setModuleKey("01");
                    ts345OrderPromotionDetailEntityList.add(orderPromotionDetailEntity);
                    mDiscountAmount = mDiscountAmount.add(Utils.obj2BigDecimal(discountInfo.DiscountAmount));
                }
                // Privilege is the sum of the discounts and receivable is gross minus that sum,
                // e.g. 100.00 with discounts 5 and 10 gives privilege 15.00 and receivable 85.00,
                // while the returned total stays 100.00.
                saleNote.setPrivilege(NumberUtils.getPrice(mDiscountAmount));
                saleNote.setReceivable(NumberUtils.getPrice(allSalesAmount.subtract(mDiscountAmount)));
                debugInfoBuilder.append("\nallSalesAmount+mDiscountAmount=").append(mDiscountAmount);
            }
        }
        LogEx.i("Sell","saveMS31AndTS09_getTs09AndTotalAmount",debugInfoBuilder);
        // Returns the gross amount, promotion products included and discounts not taken off.
        return allSalesAmount;
    }
    protected void saveMS31AndTS09_saveAndUpload(Context context, String visitRecordID, MS31_SaleNoteEntity saleNote, List<TS09_SaleNoteDetailEntity> ts09EntityList, List<TS126_SaleNoteRateEntity> ts126EntityList) throws Exception {
        // The note is saved before its details, and each save is followed by its upload task.
        new MS31_SaleNoteEntity.DAO(context).save(saleNote);
        SyncTaskManager.createUploadData(visitRecordID, "MS31_SaleNote", saleNote.getTID());
        // Details are stored through sortSave, unlike the goods order details, which use save.
        new TS09_SaleNoteDetailEntity.DAO(context).sortSave(ts09EntityList);
        SyncTaskManager.createUploadData(visitRecordID, "TS09_SaleNoteDetail", "TID", ts09EntityList);
        // Rate rows are optional; an empty list writes and queues nothing.
        if (ts126EntityList.size() > 0) {
            new TS126_SaleNoteRateEntity.DAO(context).save(ts126EntityList);
            SyncTaskManager.createUploadData(visitRecordID, "TS126_SaleNoteRate", "TID", ts126EntityList);
        }
    }
    //endregion
    //endregion
}
