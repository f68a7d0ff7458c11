/*
 * Groups string constants that name AI recognition modes, and source retention means only the
 * constants, not the annotation, exist after compiling.
 */
package net.fentalio.vsfa.v121v.ai;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AI_OCR_MODE {
    String MODE_PRE_UPLOAD = "PRE_UPLOAD";
    String MODE_BATCH = "BATCH";
    String MODE_PHOTOMOSAIC = "MODE_PHOTOMOSAIC";
}
