package net.fentalio.vsfa.v121v.ai.baidu;

import android.util.Base64;

/**
 * 图片转Base64(不换行)，用于百度AI接口的image参数
 */
public class Base64Util {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
