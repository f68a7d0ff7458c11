/*
 * Chooses use-type keys for order lines. Most answers depend on the EnableOrderVOLUseTypeHelper
 * setting, which is read through CM01_LesseeCM with IS_DEV_FOR_JMLMP as the second argument.
 */
package net.fentalio.vsfa.v104v.work.order;

import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;

public class OrderVOLUseTypeHelper {
    public static boolean isEnable(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableOrderVOLUseTypeHelper", BuildConfig.IS_DEV_FOR_JMLMP);
    }

    /**
     * A gift product gets "02" whether or not the setting is on. When it is off, every other
     * product gets "01". When it is on, "03" becomes "09" and any other key becomes "01".
     */
    public static String getNewUseTypeKey(ProductSKUEntity productSKU, String currentUseTypeKey) {
        if(productSKU.isGiftProductType()) return "02";

        if (!isEnable()) return "01";

        if ("03".equals(currentUseTypeKey)) {
            return "09";
        }
        return "01";
    }

    public static boolean isLinQi(String useType) {
        if (!isEnable()) return false;

        return "03".equals(useType);
    }

    /**
     * This is true only when the setting is on, the first use type is "03" and the second is "09".
     */
    public static boolean isLinQiTejiaUseType(String useType, String useType2) {
        if (!isEnable()) return false;

        return "03".equals(useType) && ("09".equals(useType2));
    }
}
