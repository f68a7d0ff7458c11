/*
 * Turns sort-type keys into display names and KeyValueEntity pairs for choosers. Each name is
 * looked up under "AppStrSortName" plus the key and falls back to a string resource picked by key;
 * getShortSortTypeName then trims a name for compact display.
 */
package net.fentalio.vsfa.v001v.common;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;

public class SortTypeHelper
{
    /**
     * Built once when the class loads, so each name reflects the text lookup at that moment.
     */
    public static final KeyValueEntity SORT_BY_DEFAULT = getSortTypeEntity(SortTypeEnum.SORT_TYPE_BY_DEFAULT);
    public static final KeyValueEntity SORT_BY_TIME = getSortTypeEntity(SortTypeEnum.SORT_TYPE_BY_TIME);
    public static final KeyValueEntity SORT_BY_NAME = getSortTypeEntity(SortTypeEnum.SORT_TYPE_BY_NAME);
    public static final KeyValueEntity SORT_BY_STOCK_STATUS = getSortTypeEntity(SortTypeEnum.SORT_TYPE_BY_STOCK_STATUS);
    public static final KeyValueEntity SORT_BY_PRODUCT_BELONG = getSortTypeEntity(SortTypeEnum.SORT_TYPE_BY_PRODUCT_BELONG_KEY);

    /**
     * 将排序名称中的“排序”“库存”“顺序”字样去掉，得到简短的排序名称
     */
    public static String getShortSortTypeName(String sortName)
    {
        // For example, "按库存排序" becomes "按", since both "库存" and "排序" are removed.
        return TextUtils.valueOfNoNull(sortName).replace("排序","").replace("库存","").replace("顺序","");
    }

    public static KeyValueEntity getSortTypeEntity(String id)
    {
        return new KeyValueEntity(id, getSortTypeName(id));
    }

    /**
     * typeKey must be non-null, because a switch on a null String throws NullPointerException.
     * Only the fallback text differs per case; the product-belong fallback also depends on the two
     * build flags.
     */
    public static String getSortTypeName(String typeKey)
    {
        switch (typeKey)
        {
            case SortTypeEnum.SORT_TYPE_BY_DISTANCE:
                return VSfaI18N.getResText("AppStrSortName" + typeKey, TextUtils.getString(R.string.h1292));
            case SortTypeEnum.SORT_TYPE_BY_TIME:
                return VSfaI18N.getResText("AppStrSortName" + typeKey, TextUtils.getString(R.string.h1284));
            case SortTypeEnum.SORT_TYPE_BY_STOCK_STATUS:
                return VSfaI18N.getResText("AppStrSortName" + typeKey, TextUtils.getString(R.string.h1267));
            case SortTypeEnum.SORT_TYPE_BY_NAME:
                return VSfaI18N.getResText("AppStrSortName" + typeKey, TextUtils.getString(R.string.h1256));
            case SortTypeEnum.SORT_TYPE_BY_DEFAULT:
                return VSfaI18N.getResText("AppStrSortName" + typeKey, TextUtils.getString(R.string.h1297));
            case SortTypeEnum.SORT_TYPE_BY_PRODUCT_BELONG_KEY:
                if (BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS)
                {
                    return VSfaI18N.getResText("AppStrSortName" + typeKey, TextUtils.getString(R.string.h1258));
                }
                return VSfaI18N.getResText("AppStrSortName" + typeKey, TextUtils.getString(R.string.h1257));
            default:
                break;
        }
        // An unknown key falls back to itself, e.g. "Price" looks up "AppStrSortNamePrice" with
        // "Price" as the default.
        return VSfaI18N.getResText("AppStrSortName" + typeKey, typeKey);
    }
}
