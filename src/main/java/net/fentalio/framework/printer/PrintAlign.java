package net.fentalio.framework.printer;

/**
 * 文字水平对齐方式
 */
public enum PrintAlign {
    LEFT,
    CENTER,
    RIGHT
}
