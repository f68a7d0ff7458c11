/*
 * Formats any value as a string: a whole number, or a decimal rounded half-to-even to a fixed
 * number of places.
 */
package net.fentalio.vsfa.v008v.utils;

import java.math.BigDecimal;

import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public final class NumberUtils {
    public static final String getInt(Object value) {
        return String.valueOf(Utils.obj2int(value, 0));
    }
    public static final String getPrice(Object value) {
        // The scale comes from CM01_LesseeCM.getPriceDigit(). Half-even rounding sends ties to the
        // even digit, so at scale 2 the value 2.345 gives "2.34" and 2.355 gives "2.36".
        // toPlainString keeps the result out of exponent notation.
        return Utils.obj2BigDecimal(value, 0.0).setScale(CM01_LesseeCM.getPriceDigit(), BigDecimal.ROUND_HALF_EVEN).toPlainString();
    }
    public static final String getRoundPoint(Object value, int roundPoint) {
        return Utils.obj2BigDecimal(value, 0.0).setScale(roundPoint, BigDecimal.ROUND_HALF_EVEN).toPlainString();
    }
}
