package net.fentalio.vsfa.v121v.ai.baidu;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

/**
 * 百度定制识别接口的配置，均由CM01下发：
 * BaiduOcrApiKey4CPR/4Order/4TECHEN/4_{type}、BaiduOcrApiUrl4(同上)、BaiduOcrApiThreshold4(同上)、
 * BaiduOcrApiUrl4JyCommon{type} 或 BaiduOcrApiUrl4JyCommon、BaiduOcrApiRule4JyCommon{type} 或 BaiduOcrApiRule4JyCommon、
 * BaiduOcrApiUrl4Aip(百度AI开放平台接口的地址前缀)
 */
public class BaiduOcrApiConfig {

    /**
     * 6=CPR, 2=Order, 7=TECHEN, 其他为 _{type}
     */
    private static String getTypeSuffix(int aiOcrType) {
        switch (aiOcrType) {
            case 6:
                return "CPR";
            case 2:
                return "Order";
            case 7:
                return "TECHEN";
            default:
                return "_" + aiOcrType;
        }
    }

    public static String getApiKey(int aiOcrType) {
        return CM01_LesseeCM.getValueOnlyFromMainServer("BaiduOcrApiKey4" + getTypeSuffix(aiOcrType), "");
    }

    public static String getApiUrl(int aiOcrType) {
        return CM01_LesseeCM.getValueOnlyFromMainServer("BaiduOcrApiUrl4" + getTypeSuffix(aiOcrType), "");
    }

    /**
     * 未配置时为空，调用方按 -1 或 0(不传阈值)处理
     */
    /**
     * 百度AI开放平台接口(身份证/银行卡/通用文字识别、人脸比对、门头照检索)的地址前缀, 未配置时为百度的地址
     */
    public static String getAipHost() {
        return CM01_LesseeCM.getValueOnlyFromMainServer("BaiduOcrApiUrl4Aip", "https://aip.baidubce.com");
    }

    public static String getApiThreshold(int aiOcrType) {
        return CM01_LesseeCM.getValueOnlyFromMainServer("BaiduOcrApiThreshold4" + getTypeSuffix(aiOcrType), "");
    }

    private static String getByTypeOrCommon(String key, int aiOcrType) {
        String value = CM01_LesseeCM.getValueOnlyFromMainServer(key + aiOcrType, "");
        return TextUtils.isEmptyOrOnlyWhiteSpace(value) ? CM01_LesseeCM.getValueOnlyFromMainServer(key, "") : value;
    }

    public static String getJyCommonApiUrl(int aiOcrType) {
        return getByTypeOrCommon("BaiduOcrApiUrl4JyCommon", aiOcrType);
    }

    public static String getJyCommonApiRule(int aiOcrType) {
        return getByTypeOrCommon("BaiduOcrApiRule4JyCommon", aiOcrType);
    }

    /**
     * 翻拍分(recapture_score)不低于此值即判为翻拍
     */
    public static double getJyCommonRecaptureThreshold() {
        return CM01_LesseeCM.getDoubleOnlyFromMainServer("BaiduOcrRecaptureThreshold4JyCommon", 0.7);
    }
}
