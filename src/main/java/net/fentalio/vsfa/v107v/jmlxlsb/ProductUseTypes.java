/*
 * Two fixed code strings marking a product line as a sale item ("01") or a promotion gift ("02").
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

public class ProductUseTypes
{
    /**
     * 本品;sale_product
     */
    public static final String AsSale = "01";

    /**
     * 赠品;promotion_product
     */
    public static final String AsPromotion = "02";
}
