/*
 * Wraps a row of MS531_SalesPromotion in typed getters and setters over its column values. It also
 * carries product and gift lists that callers attach; the row itself does not hold them. Private
 * helpers turn the code columns into display labels, and getRuleDesc joins those labels into one
 * summary line. getProductListDisplayText builds a product summary from the attached list and
 * caches it. The DAO loads the promotions active on the current date, keyed by TID, into the
 * shared cache that a full init sync clears, so repeated calls share one map and the same entity
 * instances.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.content.Context;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

//MS531_SalesPromotion	促销活动
public class MS531_SalesPromotionEntity extends BaseEntity
{
    public static final String TABLE_NAME = "MS531_SalesPromotion";
    /**
     * Codes stored in IncreaseRule. Only 01 is tested directly, so any other value, blank
     * included, is labelled as rule 02.
     */
    public static final String INCREASE_RULE_01_阶梯 = "01";
    public static final String INCREASE_RULE_02_循环 = "02";
    /**
     * Filled only by callers through setProductList. It must be non-null before
     * getProductListDisplayText first runs, because that method iterates it directly.
     */
    private Collection<TS328_SalesPromotion_ProductDetailEntity> mProductList;
    /**
     * Built on the first call of getProductListDisplayText and reused on every later call.
     */
    private StringBuilder mProductListDisplayText;//产品列表的显示文本缓存
    /**
     * Gift detail rows attached by callers; as with the product list, this class never loads them
     * from the table.
     */
    private List<TS329_SalesPromotion_GiftDetailEntity> mGiftList;

    public String getActivityName() {
        return getValueNoNull("ActivityName");
    }

    public void setActivityName(String activityName) {
        setValue("ActivityName", activityName);
    }

    public String getActivityNumber() {
        return getValueNoNull("ActivityNumber");
    }

    public void setActivityNumber(String activityNumber) {
        setValue("ActivityNumber", activityNumber);
    }

    public String getActivityStatus() {
        return getValueNoNull("ActivityStatus");
    }

    public void setActivityStatus(String activityStatus) {
        setValue("ActivityStatus", activityStatus);
    }

    public String getCoverRangeType() {
        return getValueNoNull("CoverRangeType");
    }

    public void setCoverRangeType(String coverRangeType) {
        setValue("CoverRangeType", coverRangeType);
    }

    public String getEndDate() {
        return getValueNoNull("EndDate");
    }

    public void setEndDate(String endDate) {
        setValue("EndDate", endDate);
    }

    public List<TS329_SalesPromotion_GiftDetailEntity> getGiftList()
    {
        return mGiftList;
    }

    public void setGiftList(List<TS329_SalesPromotion_GiftDetailEntity> giftList) {
        mGiftList = giftList;
    }

    public String getGiftOptionalCount() {
        return getValueNoNull("GiftOptionalCount");
    }

    public void setGiftOptionalCount(String giftOptionalCount) {
        setValue("GiftOptionalCount", giftOptionalCount);
    }

    public String getGiftRule() {
        return getValueNoNull("GiftRule");
    }

    public void setGiftRule(String giftRule) {
        setValue("GiftRule", giftRule);
    }

    /**
     * 01,任选
     * 02,固定
     * 03,累计
     * @return 01,任选<br>
     *         02,固定<br>
     *         03,累计
     */
    private String getGiftRuleName() {
        // Codes other than 01 to 03 are shown as the raw code, so the rule description still shows
        // something for them.
        switch (getGiftRule())
        {
            case "01":
                return "任选";
            case "02":
                return "固定";
            case "03":
                return "累计";
            default:
                return getGiftRule();

        }
    }

    public String getIncreaseRule() {
        return getValueNoNull("IncreaseRule");
    }

    public void setIncreaseRule(String increaseRule) {
        setValue("IncreaseRule", increaseRule);
    }

    private String getIncreaseRuleName()
    {
        // Only 01 picks the increase_rule_01 text; every other value, blank included, gets the
        // increase_rule_02 text.
        return TextUtils.getString(INCREASE_RULE_01_阶梯.equals(getIncreaseRule())?R.string.increase_rule_01_jie_ti:R.string.increase_rule_02_xun_huan);
    }

    public String getIncreaseTimes() {
        return getValueNoNull("IncreaseTimes");
    }

    public void setIncreaseTimes(String increaseTimes) {
        setValue("IncreaseTimes", increaseTimes);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getIsEnabled() {
        return getValueNoNull("IsEnabled");
    }

    public void setIsEnabled(String isEnabled) {
        setValue("IsEnabled", isEnabled);
    }

    public Collection<TS328_SalesPromotion_ProductDetailEntity> getProductList()
    {
        return mProductList;
    }

    public void setProductList(Collection<TS328_SalesPromotion_ProductDetailEntity> productList) {
        mProductList = productList;
    }
    public CharSequence getProductListDisplayText()
    {
        // The text is built lazily once and then served from the field.
        if(mProductListDisplayText == null)
        {
            mProductListDisplayText = new StringBuilder();
            for(TS328_SalesPromotion_ProductDetailEntity productDetailEntity : getProductList())
            {
                // The separator goes only between entries. For example, product A with limit 5 and
                // product B with limit 0 give "A(5)、B".
                if(mProductListDisplayText.length() > 0)
                {
                    mProductListDisplayText.append("、");
                }
                mProductListDisplayText.append(productDetailEntity.getProductName());
                String orderLimit = productDetailEntity.getOrderLimit();
                // The limit is shown only when obj2int yields more than zero, so a limit of 0
                // leaves just the product name.
                if(Utils.obj2int(orderLimit)>0) {
                    mProductListDisplayText.append('(').append(orderLimit).append(')');
                }
            }
        }
        // The builder itself is returned, so every caller receives the same cached object.
        return mProductListDisplayText;
    }


    public String getProductOptionalCount() {
        return getValueNoNull("ProductOptionalCount");
    }

    public void setProductOptionalCount(String productOptionalCount) {
        setValue("ProductOptionalCount", productOptionalCount);
    }

    public String getProductRule() {
        return getValueNoNull("ProductRule");
    }

    public void setProductRule(String productRule) {
        setValue("ProductRule", productRule);
    }

    /**
     * 01,任选
     * 02,固定
     * 03,累计
     * @return 01,任选<br>
     *         02,固定<br>
     *         03,累计
     */
    private String getProductRuleName() {
        // Same mapping as the gift rule: unknown codes are returned unchanged.
        switch (getProductRule())
        {
            case "01":
                return "任选";
            case "02":
                return "固定";
            case "03":
                return "累计";
            default:
                return getProductRule();

        }
    }

    public String getPromotionRule() {
        return getValueNoNull("PromotionRule");
    }

    public void setPromotionRule(String promotionRule) {
        setValue("PromotionRule", promotionRule);
    }

    /**
     * @return 01,满数量 <br>
     *         其它,满金额
     */
    private String getPromotionRuleName() {
        // Only 01 means by quantity; any other value, blank included, is labelled by amount.
        return "01".equals(getPromotionRule())?"满数量":"满金额";
    }

    public String getPromotionType() {
        return getValueNoNull("PromotionType");
    }

    public void setPromotionType(String promotionType) {
        setValue("PromotionType", promotionType);
    }

    /**
     * 01,满赠
     * 02,满减
     * @return 01,满赠<br>
     *         02,满减<br>
     *         03,限时特价<br>
     */
    public String getPromotionTypeName()
    {
        // Codes 01 to 03 get fixed labels; any other code is shown as stored.
        switch (getPromotionType())
        {
            case "01":
                return "满赠";
            case "02":
                return "满减";
            case "03":
                return "限时特价";
            default:
                return getPromotionType();
        }
    }

    public int getPurchaseLimit() {
        // Unlike the other getters, this one converts the column with obj2int and returns a number
        // instead of the raw string.
        return Utils.obj2int(getValue("PurchaseLimit"));
    }

    public void setPurchaseLimit(String purchaseLimit) {
        setValue("PurchaseLimit", purchaseLimit);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }

    public void setRemark(String remark) {
        setValue("Remark", remark);
    }
    /**
     * Type 03 returns a fixed resource text. Types 01, 02 and any other type join four labels with
     * "、" in the order increase, product, promotion, gift, for example "<increase>、任选、满数量、固定".
     */
    public CharSequence getRuleDesc() {
        switch (getPromotionType())
        {
            case "01":
            case "02":
                return String.format("%s、%s、%s、%s", getIncreaseRuleName(), getProductRuleName(), getPromotionRuleName(), getGiftRuleName());
            case "03":
                return TextUtils.getString(R.string.promotion_type_03_xian_shi_te_jia);
            default:
                return String.format("%s、%s、%s、%s", getIncreaseRuleName(), getProductRuleName(), getPromotionRuleName(), getGiftRuleName());
        }
    }

    public String getStartDate() {
        return getValueNoNull("StartDate");
    }

    public void setStartDate(String startDate) {
        setValue("StartDate", startDate);
    }

    public String getTID()
    {
        return getValueNoNull("TID");
    }
    public void setTID(String tid)
    {
        setValue("TID", tid);
    }

    public static class DAO extends BaseEntityDao<MS531_SalesPromotionEntity>
    {
        public DAO(Context context) {
            super(context);
        }

        public Collection<MS531_SalesPromotionEntity> getAllList()
        {
            // Returns the values of the cached map, so callers see the same entity objects and the
            // map's own ordering.
            return getMs531AndEntityMap().values();
        }

        public Map<String, MS531_SalesPromotionEntity> getMs531AndEntityMap()
        {
            // A single fixed key, so all DAO instances share one cached result.
            String key = "MS531_SalesPromotion.getMs531AndEntityMap";
            // Tests for the key instead of checking the value for null, so any stored result is
            // served until the cache is cleared.
            if(WhenFullInitSyncThenAutoClearCache.containsKey(key))
            {
                return WhenFullInitSyncThenAutoClearCache.get(key);
            }
            // Compares only the first 10 characters of each date, so the start and end days both
            // count as active. The current date is taken at the first uncached call and, because
            // the result stays cached, is not read again until the cache is cleared. Rows are
            // keyed by TID and ordered by PromotionType descending, then StartDate, EndDate and
            // ActivityName.
            return WhenFullInitSyncThenAutoClearCache.put(key, super.getMapByArgs("TID",
                    "SELECT *\n" +
                            "  FROM MS531_SalesPromotion\n" +
                            " WHERE IsDelete  = 0\n" +
                            "   AND IsEnabled = 1\n" +
                         "   AND DATE(SUBSTR(?1, 1, 10)) >= DATE(SUBSTR(StartDate, 1, 10))\n" +
                            "   AND DATE(SUBSTR(?1, 1, 10)) <= DATE(SUBSTR(EndDate  , 1, 10))\n"
                            +  " ORDER BY " + "       PromotionType DESC," + "       StartDate," + "       EndDate," + "       ActivityName",VSfaInnerClock.getCurrentDateTime4DB()));

        }
    }
}
