package net.fentalio.vsfa.v121v.ai.baidu;

import org.json.JSONObject;

/**
 * 百度AI接口的公共错误(error_code/error_msg)
 */
public class BaiduApiErrors {

    /**
     * 返回的JSON带有非0的error_code
     */
    public static boolean isHadCommonError(JSONObject json) {
        return json.has("error_code") && json.optInt("error_code") != 0;
    }

    /**
     * 例如 error_code=18, error_msg="Open api qps request limit reached" 得到
     * "错误码：18\n错误信息：Open api qps request limit reached"
     */
    public static String getCommonErrorInfo(JSONObject json) {
        return String.format("错误码：%s\n错误信息：%s", json.optString("error_code"), json.optString("error_msg"));
    }

    /**
     * 服务暂不可用(2)、超出QPS限制(18)、服务内部错误(282000)时可以重新上传
     */
    public static boolean isNeedRetryUpload(JSONObject json) {
        switch (json.optInt("error_code")) {
            case 2:
            case 18:
            case 282000:
                return true;
            default:
                return false;
        }
    }
}
