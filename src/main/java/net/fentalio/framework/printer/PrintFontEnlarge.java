package net.fentalio.framework.printer;

/**
 * 文字放大方式
 */
public enum PrintFontEnlarge {
    Normal,
    WidthDouble,
    HeighDouble,
    WidthAndHeightDouble
}
