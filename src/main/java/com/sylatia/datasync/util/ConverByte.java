/*
 * Converts between ints or chars and byte arrays in both byte orders. The DataStream-based methods
 * and the char methods use big-endian, while byteArraytoInt and intToByteArray(num, byteNum) use
 * the little-endian order that the sync stream relies on.
 */
package com.sylatia.datasync.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConverByte {

    /**
     * byte数组转INT
     */
    public static int byte2Int(byte[] b) throws IOException{

        // Reads the first four bytes as a big-endian int; fewer than four bytes ends in
        // EOFException.
        ByteArrayInputStream byteArrayInputStream=new ByteArrayInputStream(b);
        DataInputStream dataInputStream=new DataInputStream(byteArrayInputStream);
        return dataInputStream.readInt();
    }

    /**
     * byte数组转int(低位在前)
     */
    public static int byteArraytoInt(byte[] byteNum) {
        // Little-endian: byte ix is added at bit 8*ix, e.g. {0x34, 0x12} gives 0x1234 = 4660, and
        // shorter arrays act as zero-padded.
        int num = 0;
        for (int ix = 0; ix < byteNum.length; ++ix) {
            int offset = ix * 8;
            num += (byteNum[ix] & 0x0ff) << offset;
        }
        return num;
    }

    /**
     * byte[]转成char
     */
    public static char byteToChar(byte[] b) {
        int i = (b[0] & 0xFF) << 8;
        return (char) ((b[1] & 0xFF) | i);
    }

    /**
     * int转byte[]
     */
    public static byte[] intToByteArray(final int intsrc) throws Exception {
        // Big-endian 4 bytes, e.g. 1 gives 00 00 00 01, the opposite order to intToByteArray(num,
        // byteNum).
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeInt(intsrc);
        byte[] outData = baos.toByteArray();
        dos.close();
        baos.close();
        return outData;
    }

    /**
     * int转byte数组
     */
    public static byte[] intToByteArray(int num, int byteNum) {
        // Little-endian, keeping the low byteNum bytes up to four; e.g. (300, 2) gives 2C 01 with
        // the higher bytes dropped, and a byteNum above 4 leaves zero padding.
        byte[] byteArray = new byte[byteNum];
        for (int ix = 0; ix < 4; ++ix) {
            int offset = ix * 8;
            if(ix < byteNum){
                byteArray[ix] = (byte) ((num >> offset) & 0xff);
            }else{
                break;
            }
        }
        return byteArray;
    }

    public static byte[] intToByteArray2(final int intsrc) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(intsrc);

        return baos.toByteArray();
    }

    /**
     * char转byte[]
     */
    public static byte[] charToByte(char b) {
        byte[] WID_byte = new byte[2];

        // High byte first, the order byteToChar reads back.
        WID_byte[0] = (byte) ((b & 0xFF00) >> 8);
        //取低八位
        WID_byte[1] = (byte) (b & 0xFF);
        return  WID_byte;
    }
}
