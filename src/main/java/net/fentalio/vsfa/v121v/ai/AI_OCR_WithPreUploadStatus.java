/*
 * The three allowed string values for an image's pre-upload state; VisitState reports STATUS_ERROR
 * whenever no state was recorded.
 */
package net.fentalio.vsfa.v121v.ai;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@StringDef({AI_OCR_WithPreUploadStatus.STATUS_DOING, AI_OCR_WithPreUploadStatus.STATUS_SUCCESS, AI_OCR_WithPreUploadStatus.STATUS_ERROR})
public @interface AI_OCR_WithPreUploadStatus
{
    String STATUS_DOING = "DOING";
    String STATUS_ERROR = "ERROR";
    String STATUS_SUCCESS = "SUCCESS";
}
