package com.baidu.ai.easydl.montage.algo;

import java.util.HashMap;

/**
 * 传给拼接算法的参数表（名称到数值/字符串）
 */
public class JniParam {
    private final HashMap<String, Object> params = new HashMap<>();

    public void put(String key, Object value) {
        params.put(key, value);
    }


    public int getInt(String key) {
        return ((Number) params.get(key)).intValue();
    }
}
