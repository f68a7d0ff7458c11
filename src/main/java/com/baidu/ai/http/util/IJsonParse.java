package com.baidu.ai.http.util;

import com.baidu.ai.http.base.exception.ApiResponseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可从JSONObject解析自身的对象
 */
public interface IJsonParse {
    void fromJsonObject(JSONObject json) throws JSONException, ApiResponseException;
}
