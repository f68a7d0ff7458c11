/*
 * Builds the signed request URLs for the WaiQin OCR submit and result-query endpoints. Both public
 * methods pass a format with five placeholders to one private builder. The builder reads the host,
 * client ID and secret key from main-server lessee config, then fills in host, client ID,
 * timestamp, signature and employee ID in that order.
 */
package net.fentalio.vsfa.v121v.ai.waiqin;

import java.util.Locale;

import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class WaiQinOcrApiConfig {

    /**
     * Each call stamps the current time to the second and signs that same value, so calls made in
     * different seconds give different URLs.
     */
    private static String getFinalUrl(String urlFormat, String bizId, String thirdEmpId) {
        String wqAiBaseUrl = CM01_LesseeCM.getValueOnlyFromMainServer("WaiQinAiOcrApiRegion", "xiaocui.waiqin365.com");
        String clientId = CM01_LesseeCM.getValueOnlyFromMainServer("WaiQinAiOcrClientId");
        String secretKey = CM01_LesseeCM.getValueOnlyFromMainServer("WaiQinAiOcrSecretKey");
        // The timestamp is computed once and used in both the URL and the MD5 input, so the two
        // always match.
        String nowTime = VSfaInnerClock.getCurrentDateTime("yyyyMMddHHmmss");
        //签名为小写的MD5(bizId|secretKey|nowTime)
        return String.format(urlFormat,
                wqAiBaseUrl,
                clientId,
                nowTime,
                Utils.computeMd5(bizId + "|" + secretKey + "|" + nowTime).toLowerCase(Locale.ROOT),
                thirdEmpId);
    }

    public static String getRequestUrl4Submit(String bizId, String thirdEmpId) {
        return getFinalUrl("https://%s/api/piccheck/v1/warehousing/%s/%s/%s/%s", bizId, thirdEmpId);
    }

    public static String getRequestUrl4QueryResult(String bizId, String thirdEmpId) {
        return getFinalUrl("https://%s/api/ai/v2/searchRecognitionRes/%s/%s/%s/%s", bizId, thirdEmpId);
    }
}
