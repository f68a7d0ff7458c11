package net.fentalio.vsfa.v121v.ai.waiqin;

public class WaiQinOcrRequestResultImageError {
    public String id;//图片ID
    public String url;//图片地址
    /**
     * 0/1 flags, kept as ints unlike the string flags in the request.
     */
    public int isBlur;//是否模糊 0=否, 1=是
    public int isRemake;//是否需要重拍 0=否, 1=是
}
