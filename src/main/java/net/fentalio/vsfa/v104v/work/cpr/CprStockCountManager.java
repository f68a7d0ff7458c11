/*
 * Limits how many top-level packages a sales order may contain, based on the stock count
 * recognised from display photos. Both counts are held in the shared SellManager_MPU:
 * addSellBigCount adds converted quantities, resetSellBigCount zeroes the total and
 * saveSellBigCount commits it. checkAndGetErrorTips compares the total with the stock count and
 * returns tip text when the order is not allowed, or null when it is.
 */
package net.fentalio.vsfa.v104v.work.cpr;

import android.text.Html;

import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS320_BlockEntity;
import net.fentalio.vsfa.v104v.work.sell.SellManager_MPU;

/**
 * 特陈照和销售单量的关系
 */
public class CprStockCountManager {
    private static final String TAG = "库存销售关系";
    private final SellManager_MPU mStateManager;

    public CprStockCountManager(SellManager_MPU mSellManager) {
        this.mStateManager = mSellManager;
    }

    private static CharSequence getNoSmallThanStockCountTips(){
        return Html.fromHtml(
                VSfaI18N.getResText("AppStr销售大于指定库存比例时","检测到库存数不足，请在【特陈照】拍摄<big><font color=\"red\">更多</font></big>库存/卸货照片"));
    }

    public static CharSequence getNoStockCountNoSellTips(){
        return VSfaI18N.getResText("AppStrNoStockCountNoSellTips","未检测到库存数，请在【特陈照】拍摄库存/卸货照片");
    }

    /**
     * The rule applies only when both the dealer block check and the lessee setting are true.
     */
    public static boolean isEnable() {
        return MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP() &&
                CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("CprStockCountLimitSellCount");
    }

    /**
     * Converts count, truncated to an int, into units of the first entry of productUnits by
     * dividing by each preceding unit's ratio in turn. For example, at index 2 with count 250,
     * ratio 10 at index 1 gives 25 and ratio 12 at index 0 gives 2, so 2 is added. If any step
     * reaches zero, nothing is added.
     */
    public void addSellBigCount(List<ProductUnit> productUnits, ProductUnit productUnit, BigDecimal count) {
        // Products whose category is in the whitelist never add to the total.
        if(CM01_LesseeCM.getProductCategoryKeyWhiteList().size() >0 &&
                CM01_LesseeCM.getProductCategoryKeyWhiteList().contains(productUnit.getProductCategoryKey())){
            //白名单中的产品不计入大件数量
            return;
        }
        int indexUnit = productUnits.indexOf(productUnit);
        if(indexUnit == -1) {
            LogEx.w(TAG, "居然找不到当前单位索引", productUnit.getProductName(), productUnit.getProductUnit(), indexUnit);
            return;
        }
        int bigCount = count.intValue();
        for(int i = indexUnit-1;i >= 0;--i){
            ProductUnit parentUnit = productUnits.get(i);
            bigCount = BigDecimal.valueOf(bigCount)
                    .divideToIntegralValue(
                    BigDecimal.valueOf(parentUnit.getConvertRatioAsInt())).intValue();
            if(bigCount <= 0){
                return;
            }
        }
        mStateManager.setSellBigCount( mStateManager.getSellBigCount() + bigCount);
    }

    @Nullable
    public CharSequence checkAndGetErrorTips(){
        // With no stock, a non-empty whitelist only logs and lets the order pass; otherwise the
        // no-stock tip is returned.
        if(isNoStockCount()){
            if(CM01_LesseeCM.getProductCategoryKeyWhiteList().size() >0) {
                LogEx.i(TAG, "a.库存没有得分时，销售单只能录挂面和面粉产品", "库存数量=", getCprStockCount());
            }else
            {
                LogEx.i(TAG, "a.库存没有得分时，不允许销售", "库存数量=", getCprStockCount());
                return getNoStockCountNoSellTips();
            }
        }else{
            if(getSellBigCount() <= 5){
                //如果只有订货件数小于等于5箱时，原则上库存数不报警
                LogEx.i(TAG, "销售<=5箱时不限制", "库存数量=", getCprStockCount(), "销售数量=", getSellBigCount());
            }else
            {
                // The limit is the stock divided by the configured ratio (default 0.1), rounded
                // down. Stock 3 gives a limit of 30, so 31 packages triggers the tip while 30
                // passes.
                int limitCount = BigDecimal.valueOf(getCprStockCount()).divideToIntegralValue(
                        BigDecimal.valueOf(CM01_LesseeCM.getDoubleOnlyFromMainServer("库存销售比例", 0.1)))
                        .intValue();
                if(getSellBigCount() > limitCount){
                    LogEx.i(TAG, "请重新拍摄库存照,b.库存有数量时，销售单录入最高包装等级产品数量≤库存识别数量除以0.1的数量（向下取整）时，可销售",
                            "库存数量=", getCprStockCount(), "销售数量=", getSellBigCount(), "限制数量=", limitCount);
                    return getNoSmallThanStockCountTips();
                }else{
                    LogEx.i(TAG, "一切正常", "库存数量=", getCprStockCount(), "销售数量=", getSellBigCount(), "限制数量=", limitCount);
                }
            }
        }
        return null;
    }

    private int getCprStockCount() {
        return mStateManager.getCprStockCount();
    }

    private int getSellBigCount() {
        return mStateManager.getSellBigCount();
    }

    public boolean isNoStockCount() {
        return getCprStockCount() <= 0;
    }

    public void resetSellBigCount() {
        mStateManager.setSellBigCount(0);
    }

    public void saveSellBigCount() {
        mStateManager.commit();
    }
}
