/*
 * Holds the request body for a WaiQin OCR submission. It is filled from main-server lessee config
 * when constructed, and callers add entries to the images list afterwards. Flags are strings "0"
 * or "1" and default to "1" for detection and "0" for recapture and similar matching.
 */
package net.fentalio.vsfa.v121v.ai.waiqin;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class WaiQinOcrRequestParams {
    public final String bizId;//业务ID，32位长度字母和数字组合
    public String thirdEmpId;//员工的编号
    public String thirdStoreId;//门店ID的哈希值
    public String isProductIdentify;//是否进行产品识别 0=否,1=是
    public String isQualityInspection;//是否进行质量检测 0=否, 1=是
    public String isPriceCheck;//是否进行价格检测 0=否, 1=是
    public String isRecapture;//是否进行重拍检测 0=否, 1=是
    public String isSimilar;//是否进行包含相似产品识别 0=否, 1=是
    public final List<WaiQinOcrRequestImageData> images = new ArrayList<>();
    public WaiQinOcrRequestParams(String visitId, String storeId, int sourceType) {
        // Made by stripping the dashes from a random UUID string, so each new params object gets
        // its own ID.
        bizId = RandomUtils.getRrandomUUID().replace("-","");
        isProductIdentify = CM01_LesseeCM.getValueOnlyFromMainServer("WaiQinAiOcrConfig.Request.isProductIdentify", "1");//默认都1
        // Quality and price checks are read only when product identification is "1"; otherwise
        // both flags stay null.
        if("1".equals(isProductIdentify)) {
            isQualityInspection = CM01_LesseeCM.getValueOnlyFromMainServer("WaiQinAiOcrConfig.Request.isQualityInspection", "1");//默认都1
            isPriceCheck = CM01_LesseeCM.getValueOnlyFromMainServer("WaiQinAiOcrConfig.Request.isPriceCheck", "1");//默认都1
        }
        isRecapture = CM01_LesseeCM.getValueOnlyFromMainServer("WaiQinAiOcrConfig.Request.isRecapture", "0");//默认都0
        isSimilar = CM01_LesseeCM.getValueOnlyFromMainServer("WaiQinAiOcrConfig.Request.isSimilar", "0");//默认都0
        // Employee number and store ID are set only for similar-product matching. The store ID is
        // sent as the decimal string of storeId's Java hash code, so the same store always gives
        // the same value.
        if("1".equals(isSimilar)){
            thirdEmpId = VSfaConfig.getLastLoginEntity().getPersonNumber();
            thirdStoreId = String.valueOf(storeId.hashCode());
        }
    }
}
