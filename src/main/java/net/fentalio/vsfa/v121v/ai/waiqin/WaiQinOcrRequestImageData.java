/*
 * One image entry in a WaiQin OCR request: the caller's own image ID, its URL, and a type that
 * defaults to "0" in both constructors.
 */
package net.fentalio.vsfa.v121v.ai.waiqin;

public class WaiQinOcrRequestImageData {
    public String thirdImageId;//照片图片ID
    public String imageUrl;//图片URL
    public String imageType = "0";//照片类型
    public WaiQinOcrRequestImageData() {
    }
    public WaiQinOcrRequestImageData(String thirdImageId, String imageUrl) {
        super();
        this.thirdImageId = thirdImageId;//照片图片ID
        this.imageUrl = imageUrl;//图片URL
    }
}
