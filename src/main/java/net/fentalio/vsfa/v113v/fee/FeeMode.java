/*
 * Defines the allowed fee mode codes as a source-only StringDef, so lint checks values passed
 * where this annotation is used at build time, and nothing is kept at run time.
 */
package net.fentalio.vsfa.v113v.fee;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@StringDef({FeeMode.YDL, FeeMode.LH,FeeMode.LH_v25, FeeMode.JXPJ, FeeMode.JMLMP, FeeMode.JMLYP, FeeMode.BX, FeeMode.SMRY})
public @interface FeeMode {
    String YDL = "YDL";
    String LH = "LH";
    String LH_v25 = "LHv25";
    String JXPJ = "JXPJ";
    String JMLMP = "JMLMP";
    String JMLYP = "JMLYP";
    // Deprecated and left out of the StringDef list, so lint flags it where a FeeMode value is
    // expected.
    @Deprecated
    String JMLYP_OLD = "JMLYP_OLD";
    String BX = "BX";
    String SMRY = "SMRY";
}
