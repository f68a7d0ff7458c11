/*
 * Carries one promotion's ID and its discount amount, both as strings, read from JSON.
 */
package net.fentalio.vsfa.v132v.promotion.h5;

public class PromotionH5DiscountInfo {
    /**
    活动ID
     */
	public String SalesPromotionID;
    /**
     * 金额
     */
    public String DiscountAmount;
}
