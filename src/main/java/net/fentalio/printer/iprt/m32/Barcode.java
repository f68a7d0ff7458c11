package net.fentalio.printer.iprt.m32;

import java.nio.charset.Charset;

/**
 * iprt一维条码指令：GS w(模块宽) GS h(模块高) GS H(HRI位置) GS k m n d1...dn
 */
class Barcode {
    private final byte mType;
    private final int mModuleWidth;
    private final int mModuleHeight;
    private final int mHriPosition;
    private final String mContent;

    /**
     * @param type         条码编号，'I'为CODE128
     * @param moduleWidth  条码模块宽(点) 1到6
     * @param moduleHeight 条码模块高(点)
     * @param hriPosition  HRI打印方式, 0-不打印 1-条码上方 2-条码下方
     * @param content      条码内容
     */
    Barcode(byte type, int moduleWidth, int moduleHeight, int hriPosition, String content) {
        mType = type;
        mModuleWidth = moduleWidth;
        mModuleHeight = moduleHeight;
        mHriPosition = hriPosition;
        mContent = content;
    }

    byte[] getBarcodeData() {
        // CODE128需要以字符集开头，这里固定用B字符集
        byte[] content = (mType == 'I' ? "{B" + mContent : mContent).getBytes(Charset.forName("GBK"));
        byte[] data = new byte[13 + content.length];
        int i = 0;
        data[i++] = 0x1D; data[i++] = 0x77; data[i++] = (byte) mModuleWidth;
        data[i++] = 0x1D; data[i++] = 0x68; data[i++] = (byte) mModuleHeight;
        data[i++] = 0x1D; data[i++] = 0x48; data[i++] = (byte) mHriPosition;
        data[i++] = 0x1D; data[i++] = 0x6B; data[i++] = mType; data[i++] = (byte) content.length;
        System.arraycopy(content, 0, data, i, content.length);
        return data;
    }
}
