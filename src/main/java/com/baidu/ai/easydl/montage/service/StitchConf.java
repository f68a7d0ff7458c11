/*
 * Holds the app key, secret key and API URL in one lazily created, process-wide instance.
 * getInstance uses double-checked locking on the volatile field and fills a new object from a
 * built-in JSON string with ak, sk and apiUrl fields. A parse failure is rethrown as a
 * RuntimeException. Setters then overwrite values on the shared instance, so every caller sees the
 * change.
 */
package com.baidu.ai.easydl.montage.service;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class StitchConf {
    private String appKey;
    private String secretKey;
    private String apiUrl;

    private static volatile StitchConf instance;

    private StitchConf() {
    }

    public static StitchConf getInstance(Context context) {
        if (instance == null) {
            synchronized (StitchConf.class) {
                if (instance == null) {
                    // The object is published to the field only after parse succeeds, so no thread
                    // can obtain a partly filled instance.
                    StitchConf conf = new StitchConf();
                    try {
                        String factoryConfig =  "{\n" +
                                "  \"apiUrl\": \"\",\n" +
                                "  \"ak\": \"\",\n" +
                                "  \"sk\": \"\"\n" +
                                "}\n";
                        conf.parse(factoryConfig);
                        instance = conf;
                    } catch (JSONException e) {
                        throw new RuntimeException("pares json error " + "demo/conf.json ", e);
                    }
                }
            }
        }
        return instance;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    /**
     * 设置图像拼接token请求接口地址
     */
    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * 用户认证信息，平台分配用户密钥
     */
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getDomainUrl() {
        String preUrl = getApiUrl();
        return preUrl.substring(0, preUrl.indexOf('/', 8));
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * 用户认证信息，平台分配用户密钥
     */
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    private void parse(String config) throws JSONException {
        JSONObject json = new JSONObject(config);
        // getString throws JSONException when a key is missing, which getInstance turns into a
        // RuntimeException.
        appKey = json.getString("ak");
        secretKey = json.getString("sk");
        apiUrl = json.getString("apiUrl");
    }
}
