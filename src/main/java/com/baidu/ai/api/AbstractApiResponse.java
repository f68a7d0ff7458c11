package com.baidu.ai.api;

import com.baidu.ai.http.base.exception.ApiResponseException;
import com.baidu.ai.http.util.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All api response will implement this class.
 */
public abstract class AbstractApiResponse implements IJsonParse {

    /**
     * The original json string of request.
     */
    private JSONObject originalJson;
    
    protected AbstractApiRequest request;
    
    public AbstractApiResponse(AbstractApiRequest request){
        this.request = request;
    }

    /**
     * Only stores the raw JSON. Subclasses that override this must call it, or getOriginalJson
     * returns null.
     */
    @Override
    public void fromJsonObject(JSONObject json) throws JSONException, ApiResponseException {
        originalJson = json;
    }

    /**
     * @return the originalJson
     */
    public JSONObject getOriginalJson() {
        return originalJson;
    }

    /**
     * @return the request
     */
    public AbstractApiRequest getRequest() {
        return request;
    }
}
