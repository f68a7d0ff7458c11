/*
 * Lists integer codes for AI recognition providers as constants of a source-only annotation, so
 * code uses them directly as int values.
 */
package net.fentalio.vsfa.v121v.ai;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AI_OCR_PROVIDER {
    int TYPE_1_BAIDU     = 1;
    int TYPE_2_LANZ      = 2;
    int TYPE_3_HUAWEI    = 3;
    int TYPE_4_LANZ_V2 = 4;
    int TYPE_5_XUANWU               = 5;
    int TYPE_6_WaiQin = 6;
}
