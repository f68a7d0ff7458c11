/*
 * Reply from a WaiQin submit call. response_data stays private as raw JSON, and getResponseData
 * parses it once into the business-ID holder. The result is cached in a transient field so that
 * serializers honoring transient skip it.
 */
package net.fentalio.vsfa.v121v.ai.waiqin;

import net.fentalio.framework.utils.JsonUtils;

@SuppressWarnings("unused")
public class WaiQinOcrSubmitResult {
    public String return_code;//"0"=成功，非0不成功
    public String return_msg;
    private String response_data;
    public transient String JSON;

    private transient WaiQinOcrRequestResultData mResponseData;

    public WaiQinOcrRequestResultData getResponseData() {
        if (mResponseData == null) {
            mResponseData = JsonUtils.fromJson(response_data, WaiQinOcrRequestResultData.class);
        }
        return mResponseData;
    }
}
