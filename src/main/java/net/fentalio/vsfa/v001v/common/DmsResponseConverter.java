/*
 * Normalises DMS response bodies into one ResultCode/Message/Data JSON string. convert checks the
 * top-level code and errorCode, then hands result or resultData to convertResultOrWrapper. That
 * method decides by flag first, then by code, and otherwise wraps the value as it is. Key lookups
 * ignore case through optIgnoreCase, and optNumber accepts only whole numbers or true/false.
 * ResultCode is 0 for success, 1 for a business failure, and -1 for empty or unparseable input.
 */
package net.fentalio.vsfa.v001v.common;

import java.util.Iterator;

import net.fentalio.framework.exception.LogEx;

import org.json.JSONObject;

/**
 * DMS 响应结构转换（纯转换，无 HTTP/调度）：把 DMS 各种响应(code/errorCode/flag/result/data/msg/message)
 * 转成统一信封 {@code {"ResultCode":int,"Message":str,"Data":any}}。
 */
public final class DmsResponseConverter {

    /** 构造统一结果 JSON 字符串。 */
    public static String buildResult(int resultCode, String message, Object data) {
        try {
            JSONObject result = new JSONObject();
            result.put("ResultCode", resultCode);
            result.put("Message", message == null ? "" : message);
            // Null or JSON null data becomes an empty object, so Data is never null in the output.
            result.put("Data", data == null || JSONObject.NULL.equals(data) ? new JSONObject() : data);
            return result.toString();
        } catch (Exception e) {
            LogEx.e("NetUtils", "构建 DMS 响应失败", e);
            // A fixed literal is returned so the caller still gets a -1 envelope if building the
            // JSON fails.
            return "{\"ResultCode\":-1,\"Message\":\"DMS本地转发: 构建响应失败\",\"Data\":{}}";
        }
    }

    /**
     * 把 DMS 响应体转换为统一 {@code {"ResultCode","Message","Data"}}。
     * 解析 JSON、按 code/errorCode 判定成败，成功时取 result/resultData 再按 flag/code 处理；键名大小写不敏感。
     */
    public static String convert(String raw) {
        // Null, empty or whitespace-only bodies return -1 without being parsed.
        if (isBlank(raw)) {
            return buildResult(-1, "DMS本地转发: 响应为空", null);
        }
        try {
            JSONObject json = new JSONObject(raw);
            Integer code = optNumber(json, "code");
            Integer errorCode = optNumber(json, "errorCode");
            String message = optStringIgnoreCase(json, "message");
            // code must be present and equal 0 or 200, and errorCode must be absent or 0. Example:
            // {"code":200,"errorCode":5} gives ResultCode 1.
            boolean logicOk = (code != null && (code == 0 || code == 200))
                    && (errorCode == null || errorCode == 0);
            if (!logicOk) {
                return buildResult(1, isBlank(message) ? "请求失败" : message, null);
            }
            return convertResultOrWrapper(pickResult(json));
        } catch (Exception e) {
            // Any exception, including invalid JSON, is logged with the raw body and becomes
            // ResultCode -1.
            LogEx.e("NetUtils", "转换 DMS 响应失败", e, "raw=", raw);
            return buildResult(-1, "DMS本地转发: 响应解析失败", null);
        }
    }

    /** 把 data/result 值（可能已是信封，可能是任意值）转换为统一信封：含 flag 或 code 时按其判定，否则按原样包一层。 */
    public static String convertResultOrWrapper(Object resultValue) {
        // Non-object values such as arrays, strings and numbers are wrapped as success. Null also
        // counts as success and becomes {} in buildResult.
        if (null == resultValue || !(resultValue instanceof JSONObject)) {
            return buildResult(0, "OK", resultValue);
        }
        JSONObject result = (JSONObject) resultValue;
        String flag = optStringIgnoreCase(result, "flag").trim();
        if (!isBlank(flag)) {
            // Here flag 1, true or yes means failure, and 0, false or no means success. Any other
            // non-blank flag is rejected with ResultCode 1.
            if (isFlagFail(flag)) {
                String errMsg = optStringIgnoreCase(result, "msg");
                return buildResult(1, isBlank(errMsg) ? "请求失败" : errMsg, null);
            }
            if (isFlagSuccess(flag)) {
                return buildResult(0, "OK", pickWrapperData(result));
            }
            return buildResult(1, "DMS本地转发: 不兼容的flag值:" + flag, null);
        }
        // code is checked only when flag is blank, so flag takes precedence.
        Integer code = optNumber(result, "code");
        if (code != null) {
            if (code == 0 || code == 200) {
                return buildResult(0, "OK", pickWrapperData(result));
            }
            // msg is tried before message. Example: {"code":500,"message":"x"} gives Message "x".
            String errMsg = firstNonBlank(optStringIgnoreCase(result, "msg"),
                    optStringIgnoreCase(result, "message"));
            return buildResult(1, isBlank(errMsg) ? "请求失败" : errMsg, null);
        }
        // An object with neither flag nor code is returned whole as Data.
        return buildResult(0, "OK", resultValue);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String firstNonBlank(String... values) {
        for (String value : values) {
            if (!isBlank(value)) {
                return value;
            }
        }
        return "";
    }

    public static boolean isFlagFail(String flag) {
        return "1".equals(flag) || "true".equalsIgnoreCase(flag) || "yes".equalsIgnoreCase(flag);
    }

    public static boolean isFlagSuccess(String flag) {
        return "0".equals(flag) || "false".equalsIgnoreCase(flag) || "no".equalsIgnoreCase(flag);
    }

    /**
     * An exact key match wins. Otherwise the first key in iteration order that matches ignoring
     * case is used.
     */
    public static Object optIgnoreCase(JSONObject json, String name) {
        if (json.has(name)) {
            return json.opt(name);
        }
        for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            if (key.equalsIgnoreCase(name)) {
                return json.opt(key);
            }
        }
        return null;
    }

    public static Integer optNumber(JSONObject json, String name) {
        Object value = optIgnoreCase(json, name);
        if (null == value || JSONObject.NULL.equals(value)) {
            return null;
        }
        try {
            if (value instanceof Number) {
                // Only whole doubles count: 200.0 gives 200, but 200.5 gives null.
                return intValueOnlyOfDouble(((Number) value).doubleValue());
            }
            String s = value.toString().trim();
            if ("true".equalsIgnoreCase(s)) {
                return 1;
            }
            if ("false".equalsIgnoreCase(s)) {
                return 0;
            }
            // Strings are parsed as doubles, so "200" and " 2e2 " both give 200. A string that
            // cannot be parsed is logged and yields null.
            return intValueOnlyOfDouble(Double.parseDouble(s));
        } catch (Exception ignored) {
            LogEx.d("NetUtils", "数值字段解析失败", "key=", name, "value=", String.valueOf(value));
            return null;
        }
    }

    /**
     * 仅当 double 为非 NaN/非 Inf 且无小数部分时返回 int 值，否则返回 null。
     */
    public static Integer intValueOnlyOfDouble(double value) {
        if (Double.isInfinite(value) || Double.isNaN(value) || value != Math.rint(value)) {
            return null;
        }
        // The (int) cast clamps values outside the int range. Example: 3e10 becomes 2147483647.
        return (int) value;
    }

    public static String optStringIgnoreCase(JSONObject json, String name) {
        Object value = optIgnoreCase(json, name);
        return null == value || JSONObject.NULL.equals(value) ? "" : value.toString();
    }

    public static Object pickResult(JSONObject json) {
        Object result = optIgnoreCase(json, "result");
        // resultData is used only when result is missing or JSON null, and the value returned can
        // still be null.
        if (null == result || JSONObject.NULL.equals(result)) {
            result = optIgnoreCase(json, "resultData");
        }
        return result;
    }

    public static Object pickWrapperData(JSONObject result) {
        Object data = optIgnoreCase(result, "data");
        // When data is missing or null, the whole wrapper object becomes Data.
        return null == data || JSONObject.NULL.equals(data) ? result : data;
    }
}
