// Stand-in for the lvrenyang printer SDK's ESC/POS commands (com.lvrenyang.io.Pos): turns each call into
// ESC/POS bytes (text in GBK) and writes them to the port given to Set.
package com.lvrenyang.io;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class Pos {
    private static final Charset GBK = Charset.forName("GBK");
    private BTPrinting mIO;

    public void Set(BTPrinting io) {
        mIO = io;
    }

    private void write(byte[] data) {
        mIO.Write(data, 0, data.length);
    }

    private void send(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        write(data);
    }

    /** ESC @ */
    public void POS_Reset() {
        send(0x1B, 0x40);
    }

    /** LF */
    public void POS_FeedLine() {
        send(0x0A);
    }

    /** ESC a n: 0 left, 1 centre, 2 right */
    public void POS_S_Align(int align) {
        send(0x1B, 0x61, align);
    }

    /** ESC 3 n */
    public void POS_SetLineHeight(int height) {
        send(0x1B, 0x33, height);
    }

    /**
     * ESC $ (left position), GS ! (width and height times), ESC M (font), ESC E (bold when style has
     * 0x08), then the text in GBK.
     */
    public void POS_S_TextOut(String text, int orgX, int widthTimes, int heightTimes, int fontType, int fontStyle) {
        send(0x1B, 0x24, orgX & 0xFF, (orgX >> 8) & 0xFF);
        send(0x1D, 0x21, (widthTimes << 4) | heightTimes);
        send(0x1B, 0x4D, fontType);
        send(0x1B, 0x45, (fontStyle & 0x08) != 0 ? 1 : 0);
        write((text == null ? "" : text).getBytes(GBK));
    }

    /**
     * GS w, GS h, GS H, GS f, then GS k type n data.
     */
    public void POS_S_SetBarcode(String data, int orgX, int type, int widthX, int height, int hriFontType, int hriFontPosition) {
        byte[] content = data.getBytes(GBK);
        send(0x1B, 0x24, orgX & 0xFF, (orgX >> 8) & 0xFF);
        send(0x1D, 0x77, widthX);
        send(0x1D, 0x68, height);
        send(0x1D, 0x66, hriFontType);
        send(0x1D, 0x48, hriFontPosition);
        send(0x1D, 0x6B, type, content.length);
        write(content);
    }

    /**
     * GS ( k: model 2, module size, error correction level, store, print.
     */
    public void POS_S_SetQRcode(String content, int widthX, int version, int errorCorrectionLevel) {
        byte[] data = content.getBytes(GBK);
        int length = data.length + 3;
        send(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00);
        send(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, Math.min(widthX, 16));
        send(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x30 + Math.max(0, errorCorrectionLevel - 1));
        send(0x1D, 0x28, 0x6B, length & 0xFF, length >> 8, 0x31, 0x50, 0x30);
        write(data);
        send(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30);
    }

    /**
     * GS v 0 raster image scaled to width dots, one bit a dot (dark pixels print).
     */
    public void POS_PrintPicture(Bitmap bitmap, int width, int binaryAlgorithm, int compressMethod) {
        int height = Math.max(1, Math.round(bitmap.getHeight() * (width / (float) bitmap.getWidth())));
        int bytesPerRow = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) (bytesPerRow & 0xFF), (byte) (bytesPerRow >> 8), (byte) (height & 0xFF), (byte) (height >> 8)}, 0, 8);
        for (int row = 0; row < height; row++) {
            byte[] bits = new byte[bytesPerRow];
            int srcRow = Math.min(bitmap.getHeight() - 1, row * bitmap.getHeight() / height);
            for (int col = 0; col < width; col++) {
                int pixel = bitmap.getPixel(Math.min(bitmap.getWidth() - 1, col * bitmap.getWidth() / width), srcRow);
                int gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                if (Color.alpha(pixel) > 127 && gray < 128) {
                    bits[col / 8] |= (byte) (0x80 >> (col % 8));
                }
            }
            out.write(bits, 0, bits.length);
        }
        write(out.toByteArray());
    }

    /**
     * DLE EOT 2; up to retries tries, each waiting timeout ms for the status byte (0x00 ready, 0x0C
     * paper out, other values a fault).
     */
    public boolean POS_QueryStatus(byte[] status, int timeout, int retries) {
        for (int i = 0; i < retries; i++) {
            send(0x10, 0x04, 0x02);
            if (mIO.Read(status, 0, 1, timeout) == 1) {
                return true;
            }
        }
        return false;
    }
}
