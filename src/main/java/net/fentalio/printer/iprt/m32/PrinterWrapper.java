/*
 * Adapts the framework's BasePrinter calls onto JQPrinter's ESC command set, so templates can draw
 * themselves through this object. print resets the ESC state, and the template then calls back
 * into the setters and print methods here. mLastPrintAlign is shared between setAlign and
 * printImage, so images follow the most recent text alignment. Barcodes skip the ESC helpers and
 * write raw command bytes straight to the port.
 */
package net.fentalio.printer.iprt.m32;

import android.graphics.Bitmap;

import com.jq.printer.JQPrinter;
import com.jq.printer.esc.ESC;

import net.fentalio.framework.printer.BasePrinter;
import net.fentalio.framework.printer.IPrintTemplate;
import net.fentalio.framework.printer.PrintAlign;
import net.fentalio.framework.printer.PrintFontEnlarge;
import net.fentalio.framework.printer.PrintFontHeight;
import net.fentalio.framework.printer.PrintUtils;

class PrinterWrapper extends BasePrinter {

    private final JQPrinter mPrinter;

    public PrinterWrapper(JQPrinter printer) {
        mPrinter = printer;
    }

    @Override
    public void feedLines(int lines) throws Exception {
        mPrinter.esc.feedLines(lines);
    }

    @Override
    public void print(IPrintTemplate template) throws Exception {
        // Re-initialising before each template keeps formatting set by a previous template from
        // carrying over into the next one.
        mPrinter.esc.init();
        template.print(this);
    }


    /**
     * 打印图像，按最近一次设置的对齐方式输出
     *
     * @param image     要打印的图像
     */
    @Override
    public void printImage(Bitmap image) throws Exception {
        // If setAlign has not been called since this wrapper was created, mLastPrintAlign is still
        // null when it is passed here.
        mPrinter.esc.image.printOut4iprt(image, mLastPrintAlign);
    }
    private PrintAlign mLastPrintAlign;

    /**
     * 设置文字水平对齐
     */
    @Override
    public void setAlign(PrintAlign align) {
        // The alignment is recorded before the switch so that a later printImage uses the same
        // alignment.
        mLastPrintAlign = align;
        switch(align){
            case LEFT:
                mPrinter.esc.text.setAlign(JQPrinter.ALIGN.LEFT);
                break;
            case CENTER:
                mPrinter.esc.text.setAlign(JQPrinter.ALIGN.CENTER);
                break;
            case RIGHT:
                mPrinter.esc.text.setAlign(JQPrinter.ALIGN.RIGHT);
                break;
        }
    }

    /**
     * 设置文字基准高度
     */
    @Override
    public void setFontHeight(PrintFontHeight height) {
        // Small maps to font ID 2, while Normal and Large both map to font 0. Any other value
        // throws.
        switch (height){
            case Small:
                mPrinter.esc.text.setFontID((byte) 2);
                break;
            case Normal:
                mPrinter.esc.text.setFontID((byte) 0);
                break;
            case Large:
                //iprt不支持这种高度的字体
                mPrinter.esc.text.setFontID((byte) 0);
                break;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * 设置文字是否加粗
     * @param isBold  是否加粗
     */
    @Override
    public void setTextBold(boolean isBold) {
        mPrinter.esc.text.setBold(isBold);
    }

    /**
     * 设置文字放大属性
     */
    @Override
    public void setTextEnlarge(PrintFontEnlarge enlarge) {
        ESC.TEXT_ENLARGE enlarge1;
        switch (enlarge){
            case Normal:
                enlarge1 = ESC.TEXT_ENLARGE.NORMAL;
                break;
            case WidthDouble:
                enlarge1 = ESC.TEXT_ENLARGE.WIDTH_DOUBLE;
                break;
            case HeighDouble:
                enlarge1 = ESC.TEXT_ENLARGE.HEIGHT_DOUBLE;
                break;
            case WidthAndHeightDouble:
                enlarge1 = ESC.TEXT_ENLARGE.HEIGHT_WIDTH_DOUBLE;
                break;
            default:
                // Any unlisted value falls back to normal size instead of throwing.
                enlarge1 = ESC.TEXT_ENLARGE.NORMAL;
        }
        mPrinter.esc.text.setFontEnlarge(enlarge1);
    }

    /**
     * 设置打印行间距
     */
    @Override
    public void setLineSpace(int lineSpace) throws Exception {
        //无法支持
    }

    @Override
    public void printBarcode(String content, int width) {
        // The width is clamped before encoding: 5 becomes 36, 300 becomes 255, and 12 to 255 pass
        // through unchanged.
        if(width < 12){//iprt指令最小限制高度是12
            width = 36;
        }
        else if(width > 255){//iprt指令最大限制高度是255
            width = 255;
        }
        byte[] barcodeData = new Barcode((byte) 'I',//条码编号
                2,//条码模块宽（条码最窄的二进制位，点为单位） 1到6
                width,//条码模块高（给出条码的垂直打印点数）
                0,//HRI打印方式, 0-不打印（默认） 1-条码上方 2-条码下方
                content)//这里填写打印的内容
                .getBarcodeData();

        // The encoded bytes bypass the ESC helpers and go straight to the port.
        mPrinter.getPort().write(barcodeData);
    }

    @Override
    public void printQRCode(String content, String title) throws Exception {
        // The title is printed centered under the QR code. Alignment is then reset to LEFT, which
        // also makes later images left-aligned.
        mPrinter.esc.barcode2D_CenterQRCode_Sprt(content);
        feedLines(1);
        setAlign(PrintAlign.CENTER);
        printText(title);
        setAlign(PrintAlign.LEFT);
    }

    @Override
    public void printQRCode(String contentLeft, String titleLeft, String contentRight, String titleRight) throws Exception {
        // Both codes are sent before a single feed, and the two titles are merged by PrintUtils
        // into one line. The current alignment is left unchanged.
        mPrinter.esc.barcode2D_LeftQRCode_Sprt(contentLeft);
        mPrinter.esc.barcode2D_RightQRCode_Sprt(contentRight);
        feedLines(1);
        printText(PrintUtils.getPrintText(titleLeft,titleRight));
    }

    /**
     * 打印文字内容
     */
    @Override
    public void printText(String text) {
        mPrinter.esc.text.printOut(text);
    }

}
