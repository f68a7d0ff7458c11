/*
 * Declares a source-retained annotation type that also holds the integer codes for product display
 * modes, such as normal, stock count and stock-status selection.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SOURCE retention drops the annotation after compilation, while the constants stay usable as
 * ordinary compile-time ints.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface ProductShowType
{
    int PRODUCT_SHOW_TYPE_NORMAL = 1;
    int PRODUCT_SHOW_TYPE_STOCK_COUNT = 2;
    int PRODUCT_SHOW_TYPE_STOCK_STATUS_RADIO = 3;
    int PRODUCT_SHOW_TYPE_STOCK_STATUS_MULTI_SELECT = 4;

    int PRODUCT_SHOW_TYPE_STOCK_COUNT_ONLINE = 5;
    int PRODUCT_SHOW_TYPE_STOCK_COUNT_JMLMP_GIFT_ONLY = 6;
    int PRODUCT_SHOW_TYPE_STOCK_COUNT_JMLMP_WHITE_LIST_ONLY = 7;

    int PRODUCT_SHOW_TYPE_STOCK_COUNT_FULL_RETURN = 18;
    int PRODUCT_SHOW_TYPE_STOCK_STATUS_MULTI_SELECT_BAD_FIRST = 20;

}
