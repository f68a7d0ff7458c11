/*
 * Codes stored in an order detail row's UseTypeKey.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.dandian;

public class ProductUseTypes
{
    public static final String AsSale = "01";//售卖
    public static final String AsPromotion = "02";//促销
}
