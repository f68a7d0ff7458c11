package net.fentalio.framework.printer;

import android.graphics.Bitmap;

/**
 * 模板看到的打印机：各型号打印机(PrinterWrapper)把这些调用转换为自己的指令
 */
public interface IPrinter {
    void feedLines(int lines) throws Exception;

    void print(IPrintTemplate template) throws Exception;

    void printBarcode(String content, int height);

    void printImage(Bitmap bitmap) throws Exception;

    void printQRCode(String content, String text) throws Exception;

    /**
     * 左右并排两个二维码，文字合并为一行
     */
    void printQRCode(String leftContent, String leftText, String rightContent, String rightText) throws Exception;

    void printText(String text) throws Exception;

    void setAlign(PrintAlign align) throws Exception;

    void setFontHeight(PrintFontHeight height) throws Exception;

    void setLineSpace(int lineSpace) throws Exception;

    void setTextBold(boolean bold) throws Exception;

    void setTextEnlarge(PrintFontEnlarge enlarge) throws Exception;
}
