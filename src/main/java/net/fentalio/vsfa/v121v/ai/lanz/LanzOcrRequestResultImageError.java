/*
 * Describes one image the OCR service flagged, with int flags for blur and screen recapture.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

public class LanzOcrRequestResultImageError
{
    public String id;
    public String url;
    /**
     * 是否毛玻璃图片
     */
    public int isBlur;
    /**
     * 是否拍屏图片
     */
    public int isRemake;
}
