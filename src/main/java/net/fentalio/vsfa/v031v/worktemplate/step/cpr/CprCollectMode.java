/*
 * Source-retained int constants for three collect modes: the whole object, required object
 * selection, or optional object selection.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CprCollectMode {
    /** 对象整体 */
    int MODE_01_对象整体 = 1;
    /** 对象可选(必须选择) */
    int MODE_02_对象可选_必填 = 2;
    /** 对象可选(可以不选择) */
    int MODE_03_对象可选 = 3;
}
