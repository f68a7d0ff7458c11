/*
 * Top-level reply from the WaiQin result query. The response_data field stays a JSON string and is
 * parsed into the parameters type on first access, then cached in a transient field.
 */
package net.fentalio.vsfa.v121v.ai.waiqin;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;

@SuppressWarnings("unused")
public class WaiQinOcrRequestResult {
    public transient String JSON;
    public String return_code;//"0"=成功，非0不成功
    public String response_data;
    public transient WaiQinOcrRequestResultParameters mResponseData;

    public WaiQinOcrRequestResultParameters getResponseData() {
        // Parsing happens only once; later calls reuse the cached object even if response_data
        // changes.
        if(mResponseData == null){
            mResponseData = JsonUtils.fromJson(response_data, WaiQinOcrRequestResultParameters.class);
        }
        return mResponseData;
    }

    public boolean isHadError() {
        return !"0".equals(return_code);
    }

    public boolean isNeedWaiting() {
        // Still processing when the parsed state is "0", empty or whitespace only; any other value
        // ends the wait.
        return "0".equals(getResponseData().state) || TextUtils.isEmptyOrOnlyWhiteSpace(getResponseData().state);
    }
}
