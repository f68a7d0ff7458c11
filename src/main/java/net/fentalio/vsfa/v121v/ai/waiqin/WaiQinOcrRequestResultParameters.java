/*
 * Models the parsed result data from a WaiQin query: an overall state plus one AiResult per image.
 * Each AiResult holds the recognized product units with their box coordinates and any detected
 * price tags. The list getters replace a missing list with an empty one and store it, so callers
 * can iterate without null checks, and adding to the returned list changes the object.
 */
package net.fentalio.vsfa.v121v.ai.waiqin;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class WaiQinOcrRequestResultParameters {
    /**
     * Compared as a string by WaiQinOcrRequestResult.isNeedWaiting, where "0" or blank means
     * recognition is still running.
     */
    public String state;//"0"或空=处理中
    public ArrayList<AiResult> aiResults;

    @NonNull
    public List<AiResult> getAiResults() {
        if (aiResults == null) {
            aiResults = new ArrayList<>();
        }
        return aiResults;
    }

    /**
     * The image scores and layout arrive as strings and are not converted here.
     */
    public static class AiResult {
        public String thirdImageId;//照片图片ID
        public String imageUrl;//图片URL
        public String imageId;//原始的图片ID
        public String imageType;//照片类型
        public String state;//图片处理状况
        public String blurScore;//模糊度
        public String brightnessScore;//亮度
        public String tiltScore;//倾斜度
        public String imageLayout;//图片布局（一行还是多行）
        public List<AiResultUnit> units;
        @NonNull
        public List<PriceTag> getPriceTags() {
            if (priceTags == null) {
                priceTags = new ArrayList<>();
            }
            return priceTags;
        }

        @NonNull
        public List<AiResultUnit> getUnits() {
            if (units == null) {
                units = new ArrayList<>();
            }
            return units;
        }

        public List<PriceTag> priceTags;
    }

    /**
     * Unlike AiResultUnit, the tag corners are strings, so callers must parse them before doing
     * arithmetic.
     */
    public static class PriceTag {
       public String extendInfo;
       public String originalPrice;
       public String discountPrice;
       public String x1;
       public String y1;
       public String x2;
       public String y2;
       public String prd_code;
    }

    /**
     * A box is given by two corner points (x1,y1) and (x2,y2) as ints. Layer, repeat and isBottom
     * place the product on a shelf row and in a position within that row, all kept as strings.
     */
    public static class AiResultUnit {
        public String skuId;//SKUID
        public String score;//识别结果的分数
        public int x1;//识别结果的点坐标
        public int y1;//识别结果的点坐标
        public int x2;//识别结果的点坐标
        public int y2;//识别结果的点坐标
        public String layer;//层数
        public String repeat;//在此层中的第几个
        public String isBottom;//此层中是否出现在底层
        public String waiqin365_product_id;//三方商品ID
        public String waiqin365_prd_code;//三方商品编码
        public String waiqin365_prd_name;//三方商品名称
        public String waiqin365_serial_num;
        public String originalPrice;
        public String discountPrice;

    }
    public static class AiExtengInfo {
    }
}
