/*
 * Picks the OCR service endpoints for the mode that AI_OCR_Manager.getAiOcrMode() reports. Submit
 * and query URLs are read from main-server configuration under keys chosen by mode, and the submit
 * API version is a constant. Each call reads the mode again, so a mode change takes effect on the
 * next call.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;

public class LanzOcrApiConfig
{
    /**
     * Any mode not matched here falls back to the PRE_UPLOAD submit key.
     */
    public static String getRequestUrl4Submit()
    {
        switch (AI_OCR_Manager.getAiOcrMode())
        {
            case "MODE_PHOTOMOSAIC":
                return CM01_LesseeCM.getValueOnlyFromMainServer("LanzAiOcrConfigUrlSubmitPhotomosaic");
            case "BATCH":
                return CM01_LesseeCM.getValueOnlyFromMainServer("LanzAiOcrConfigUrlSubmitBatch");
            case "PRE_UPLOAD":
                return CM01_LesseeCM.getValueOnlyFromMainServer("LanzAiOcrConfigUrlSubmitPreUpload");
            default:
                return CM01_LesseeCM.getValueOnlyFromMainServer("LanzAiOcrConfigUrlSubmitPreUpload");
        }
    }

    /**
     * Only MODE_PHOTOMOSAIC has a version, "4"; every other mode returns null.
     */
    public static String getRequestUrl4SubmitApiVersion()
    {
        switch (AI_OCR_Manager.getAiOcrMode())
        {
            case "MODE_PHOTOMOSAIC":
                return "4";
            case "BATCH":
                return null;
            case "PRE_UPLOAD":
                return null;
            default:
                return null;
        }
    }

    /**
     * Query keys differ from submit keys for each mode, and the default again uses the PRE_UPLOAD
     * key.
     */
    public static String getRequestUrl4QueryResult()
    {
        switch (AI_OCR_Manager.getAiOcrMode())
        {
            case "MODE_PHOTOMOSAIC":
                return CM01_LesseeCM.getValueOnlyFromMainServer("LanzAiOcrConfigUrlQueryPhotomosaic");
            case "BATCH":
                return CM01_LesseeCM.getValueOnlyFromMainServer("LanzAiOcrConfigUrlBatchPhotomosaic");
            case "PRE_UPLOAD":
                return CM01_LesseeCM.getValueOnlyFromMainServer("LanzAiOcrConfigUrlPreUploadPhotomosaic");
            default:
                return CM01_LesseeCM.getValueOnlyFromMainServer("LanzAiOcrConfigUrlPreUploadPhotomosaic");
        }
    }
}
