package com.sylatia.datasync2.network;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 request signature for the cloud storage uploads: Base64 (no wrap) of
 * HmacSHA1(key, data), both UTF-8.
 */
public class HmacSHA1Signature {
    private static final String ALGORITHM = "HmacSHA1";

    public String computeSignature(String key, String data) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalArgumentException("计算签名失败", e);
        }
    }
}
