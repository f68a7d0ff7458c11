package com.baidu.ai.mobilestitch.response;

import com.baidu.ai.api.AbstractApiRequest;
import com.baidu.ai.api.AbstractApiResponse;
import com.baidu.ai.http.base.exception.ApiResponseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传拼接日志的响应；error_code非0时抛出ApiResponseException
 */
public class UploadLogResponse extends AbstractApiResponse {

    public UploadLogResponse(AbstractApiRequest request) {
        super(request);
    }

    @Override
    public void fromJsonObject(JSONObject json) throws JSONException, ApiResponseException {
        super.fromJsonObject(json);
        int errorCode = json.optInt("error_code");
        if (errorCode != 0) {
            throw new ApiResponseException(request.getRequestUrl(), errorCode, json.optString("error_msg"),
                    json.optString("log_id"), json.toString());
        }
    }
}
