// Stand-in for the JQ printer SDK's ESC/POS command set (com.jq.printer.esc.ESC): turns each call into
// the ESC/POS bytes and writes them to the printer's port (text in GBK).
package com.jq.printer.esc;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.jq.printer.JQPrinter;
import com.jq.printer.Port;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import net.fentalio.framework.printer.PrintAlign;

public class ESC {
    private static final Charset GBK = Charset.forName("GBK");

    public enum FONT_HEIGHT {
        x16(1),
        x24(0);
        final int font;

        FONT_HEIGHT(int font) {
            this.font = font;
        }
    }

    public enum TEXT_ENLARGE {
        NORMAL(0x00),
        WIDTH_DOUBLE(0x10),
        HEIGHT_DOUBLE(0x01),
        HEIGHT_WIDTH_DOUBLE(0x11);
        final int value;

        TEXT_ENLARGE(int value) {
            this.value = value;
        }
    }

    public enum BAR_UNIT {
        x2(2);
        final int value;

        BAR_UNIT(int value) {
            this.value = value;
        }
    }

    public enum BAR_TEXT_POS {
        NONE(0);
        final int value;

        BAR_TEXT_POS(int value) {
            this.value = value;
        }
    }

    public enum BAR_TEXT_SIZE {
        ASCII_8x16(1);
        final int value;

        BAR_TEXT_SIZE(int value) {
            this.value = value;
        }
    }

    private final Port mPort;
    public final Text text = new Text();
    public final Image image = new Image();
    public final Barcode barcode = new Barcode();

    public ESC(Port port) {
        mPort = port;
    }

    private boolean send(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return mPort.write(data);
    }

    private static int alignValue(JQPrinter.ALIGN align) {
        return align == JQPrinter.ALIGN.CENTER ? 1 : align == JQPrinter.ALIGN.RIGHT ? 2 : 0;
    }

    /** ESC @ */
    public boolean init() {
        return send(0x1B, 0x40);
    }

    /** ESC d n */
    public boolean feedLines(int lines) {
        return send(0x1B, 0x64, lines);
    }

    /** ESC 3 n */
    public boolean setLineSpace(byte dots) {
        return send(0x1B, 0x33, dots);
    }

    /** GS ! n */
    public boolean setCharterSize(byte size) {
        return send(0x1D, 0x21, size);
    }

    private boolean printQRCode(int align, int moduleSize, String content) {
        byte[] data = content.getBytes(GBK);
        int length = data.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1B, 0x61, (byte) align}, 0, 3);
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00}, 0, 9);
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) moduleSize}, 0, 8);
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31}, 0, 8);
        out.write(new byte[]{0x1D, 0x28, 0x6B, (byte) (length & 0xFF), (byte) (length >> 8), 0x31, 0x50, 0x30}, 0, 8);
        out.write(data, 0, data.length);
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30, 0x0A}, 0, 9);
        return mPort.write(out.toByteArray());
    }

    public boolean barcode2D_CenterQRCode(String content) {
        return printQRCode(1, 6, content);
    }

    public boolean barcode2D_LeftQRCode(String content) {
        return printQRCode(0, 6, content);
    }

    public boolean barcode2D_RightQRCode(String content) {
        return printQRCode(2, 6, content);
    }

    public boolean barcode2D_CenterQRCode_Sprt(String content) {
        return printQRCode(1, 5, content);
    }

    public boolean barcode2D_LeftQRCode_Sprt(String content) {
        return printQRCode(0, 5, content);
    }

    public boolean barcode2D_RightQRCode_Sprt(String content) {
        return printQRCode(2, 5, content);
    }

    public class Text {
        /** ESC a n */
        public boolean setAlign(JQPrinter.ALIGN align) {
            return send(0x1B, 0x61, alignValue(align));
        }

        /** ESC M n */
        public boolean setFontHeight(FONT_HEIGHT height) {
            return send(0x1B, 0x4D, height.font);
        }

        /** ESC M n */
        public boolean setFontID(byte fontId) {
            return send(0x1B, 0x4D, fontId);
        }

        /** GS ! n */
        public boolean setFontEnlarge(TEXT_ENLARGE enlarge) {
            return send(0x1D, 0x21, enlarge.value);
        }

        /** ESC E n */
        public boolean setBold(boolean bold) {
            return send(0x1B, 0x45, bold ? 1 : 0);
        }

        /** The text in GBK, ended with LF. */
        public boolean printOut(String text) {
            byte[] data = (text == null ? "" : text).getBytes(GBK);
            byte[] line = new byte[data.length + 1];
            System.arraycopy(data, 0, line, 0, data.length);
            line[data.length] = 0x0A;
            return mPort.write(line);
        }
    }

    public class Image {
        /**
         * GS v 0 raster image, one bit a dot (dark pixels print), left margin x dots.
         */
        public boolean printOut(int x, Bitmap bitmap, int mode) {
            return mPort.write(raster(x, bitmap, mode));
        }

        public boolean printOut4iprt(Bitmap bitmap, PrintAlign align) {
            int alignValue = align == PrintAlign.CENTER ? 1 : align == PrintAlign.RIGHT ? 2 : 0;
            return send(0x1B, 0x61, alignValue) && mPort.write(raster(0, bitmap, 0));
        }

        private byte[] raster(int x, Bitmap bitmap, int mode) {
            int width = bitmap.getWidth() + x;
            int height = bitmap.getHeight();
            int bytesPerRow = (width + 7) / 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{0x1D, 0x76, 0x30, (byte) mode, (byte) (bytesPerRow & 0xFF), (byte) (bytesPerRow >> 8), (byte) (height & 0xFF), (byte) (height >> 8)}, 0, 8);
            for (int row = 0; row < height; row++) {
                byte[] bits = new byte[bytesPerRow];
                for (int col = 0; col < bitmap.getWidth(); col++) {
                    int pixel = bitmap.getPixel(col, row);
                    int gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                    if (Color.alpha(pixel) > 127 && gray < 128) {
                        int dot = col + x;
                        bits[dot / 8] |= (byte) (0x80 >> (dot % 8));
                    }
                }
                out.write(bits, 0, bits.length);
            }
            return out.toByteArray();
        }
    }

    public class Barcode {
        /**
         * CODE128 (GS k 73) with code set B chosen automatically, after its alignment, height,
         * module width and HRI settings.
         */
        public boolean code128_auto_printOut(JQPrinter.ALIGN align, BAR_UNIT unit, int height, BAR_TEXT_POS textPos, BAR_TEXT_SIZE textSize, String content) {
            byte[] data = ("{B" + content).getBytes(GBK);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{0x1B, 0x61, (byte) alignValue(align)}, 0, 3);
            out.write(new byte[]{0x1D, 0x68, (byte) height}, 0, 3);
            out.write(new byte[]{0x1D, 0x77, (byte) unit.value}, 0, 3);
            out.write(new byte[]{0x1D, 0x48, (byte) textPos.value}, 0, 3);
            out.write(new byte[]{0x1D, 0x66, (byte) textSize.value}, 0, 3);
            out.write(new byte[]{0x1D, 0x6B, 73, (byte) data.length}, 0, 4);
            out.write(data, 0, data.length);
            out.write(0x0A);
            return mPort.write(out.toByteArray());
        }
    }
}
