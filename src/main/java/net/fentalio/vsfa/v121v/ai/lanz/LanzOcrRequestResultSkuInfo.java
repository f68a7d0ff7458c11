package net.fentalio.vsfa.v121v.ai.lanz;

/**
 * 识别到的一个SKU
 */
public class LanzOcrRequestResultSkuInfo {
    public String skuId;
    public String skuName;
}
