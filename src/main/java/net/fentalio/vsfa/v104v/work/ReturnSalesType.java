/*
 * String codes for the two return-sales kinds, by amount and by product, matched against
 * detail-line return types.
 */
package net.fentalio.vsfa.v104v.work;

public class ReturnSalesType {
    /**
     * 01 按金额退货
     */
    public static final String ReturnSalesType_01_AsMoney = "01";
    /**
     * 02 按商品退货
     */
    public static final String ReturnSalesType_02_AsProduct = "02";
}
