/*
 * Declares the allowed sort-type keys as string constants and limits String parameters annotated
 * with SortTypeEnum to them at lint time only.
 */
package net.fentalio.vsfa.v001v.common;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@StringDef( {
        SortTypeEnum.SORT_TYPE_BY_DISTANCE,
        SortTypeEnum.SORT_TYPE_BY_TIME,
        SortTypeEnum.SORT_TYPE_BY_STOCK_STATUS,
        SortTypeEnum.SORT_TYPE_BY_NAME,
        SortTypeEnum.SORT_TYPE_BY_DEFAULT,
        SortTypeEnum.SORT_TYPE_BY_PRODUCT_BELONG_KEY
})
public @interface SortTypeEnum {
    // Each value also forms the suffix of the text lookup key "AppStrSortName" plus the value in
    // SortTypeHelper.
    String SORT_TYPE_BY_NAME = "Name";
    String SORT_TYPE_BY_DEFAULT = "Default";
    String SORT_TYPE_BY_TIME = "Time";
    String SORT_TYPE_BY_STOCK_STATUS = "StockStatus";
    String SORT_TYPE_BY_DISTANCE = "Distance";
    String SORT_TYPE_BY_PRODUCT_BELONG_KEY = "ProductBelongKey";
}
