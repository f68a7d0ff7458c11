package net.fentalio.framework.printer;

/**
 * 文字基准高度：Small为16点，Normal为24点，Large为32点(不支持的打印机按24点输出)
 */
public enum PrintFontHeight {
    Small,
    Normal,
    Large
}
