/*
 * Resolves the XiaoMai OCR submit and query URLs from main-server lessee config, falling back to
 * built-in defaults when a key is not set. Only the photomosaic mode is supported; both methods
 * throw UnsupportedOperationException for any other mode reported by AI_OCR_Manager.
 */
package net.fentalio.vsfa.v121v.ai.xiaomai;

import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;

class XiaoMaiOcrApiConfig {

    //region getRequestUrl4QueryResult 查询图片识别结果
    public static String getRequestUrl4QueryResult() {
        // The mode is read again when building the exception message, so the text shows the mode
        // current at throw time.
        switch (AI_OCR_Manager.getAiOcrMode()) {
            case "MODE_PHOTOMOSAIC": {
                return CM01_LesseeCM.getValueOnlyFromMainServer("XiaoMaiAiOcrConfigUrlQueryPhotomosaic", "https://v4.lufff.com/pm/api/imgRecog/query");
            }
            default: {
                throw new UnsupportedOperationException("小麦AI暂不支持此识别模式" + AI_OCR_Manager.getAiOcrMode());
            }
        }
    }
    //endregion getRequestUrl4QueryResult

    //region getRequestUrl4Submit 上传图片接口
    public static String getRequestUrl4Submit() {
        switch (AI_OCR_Manager.getAiOcrMode()) {
            case "MODE_PHOTOMOSAIC": {
                return CM01_LesseeCM.getValueOnlyFromMainServer("XiaoMaiAiOcrConfigUrlSubmitPhotomosaic", "https://v4.lufff.com/pm/api/imgRecog/submit");
            }
            default: {
                throw new UnsupportedOperationException("小麦AI暂不支持此识别模式" + AI_OCR_Manager.getAiOcrMode());
            }
        }
    }
    //endregion getRequestUrl4Submit
}
