package net.fentalio.vsfa.v121v.ai.lanz;

import java.util.List;

/**
 * 识别结果：status 1=识别中，2=已完成；skuList为识别到的SKU
 */
public class LanzOcrRequestResultParameters {
    public int status;
    public List<LanzOcrRequestResultSkuInfo> skuList;
}
