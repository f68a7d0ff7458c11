/*
 * Helpers for KPI items of control types 20 and 21 that shape their stored and displayed values
 * depending on build flags. Values are tagged with the item id using a separator that depends on
 * the build. Two builds keep raw values instead.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;

public class MaLiUtils {
    public static boolean isNotMaLiKpiItem(KpiItemEntity entity) {
        return !isMaLiKpiItem(entity);
    }

    public static boolean isMaLiKpiItem(KpiItemEntity entity) {
        return entity.getControlType() == KpiItemEntity.CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI
                || entity.getControlType() == KpiItemEntity.CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI;
    }

    /**
     * Returns ':' for the four JML-related build flags and '@' for any other build.
     */
    public static char getMaLiSplitChar(){
        if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS){
            return ':';
        }else{
            return '@';
        }
    }

    /**
     * Outside JML and JMLJXS, each comma-separated piece is prefixed with itemId and the
     * separator. For example, itemId K1, value "a,b" and '@' build ",K1@a,K1@b", and dropping the
     * leading comma gives "K1@a,K1@b". When the split yields no pieces, the result is empty.
     * Because JML and JMLJXS return early, only the JMLMP builds reach the ':' separator.
     */
    public static String getMaLiString(String itemId, String value) {
        if(BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS) {
            return value;
        }else {
            char splitChar = getMaLiSplitChar();
            String[] vs = TextUtils.fastSplit(',', value);
            StringBuilder newValue = new StringBuilder();
            for (String v : vs) {
                newValue.append(',');
                newValue.append(itemId);
                newValue.append(splitChar);
                newValue.append(v);
            }
            if(newValue.length() > 0){
                return newValue.deleteCharAt(0).toString();
            }
            return newValue.toString();
        }
    }

    /**
     * Prefixes the item name, so Brand and 5 give "Brand - 5", except in the two builds that show
     * the raw value.
     */
    public static String getMaLiString4Display(String itemName, String value) {
        if(BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS)
            return value;
        else
            return itemName + " - " + value;
    }
}
