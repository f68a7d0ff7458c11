/*
 * Carries the result of merging: the corrected SKU JSON on success, or an error code and message
 * otherwise; the no-argument constructor leaves all three at their defaults.
 */
package com.baidu.ai.mobilestitch.model;

/**拼接之后的回调结果，成功时 correctedSKUJson 有值，其他情况下 errorCode、errorMsg 有值
 */
public class MergeResult {
    private String correctedSKUJson;
    private int errorCode;
    private String errorMsg;
    
    public MergeResult(){
    }
    
    public MergeResult(int errorCode, String errorMsg){
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
    
    public MergeResult(String correctedSKUJson){
        this.correctedSKUJson = correctedSKUJson;
        // Error code 0 goes with a set JSON string.
        errorCode = 0;
    }

    public String getCorrectedSKUJson() {
        return correctedSKUJson;
    }

    public void setCorrectedSKUJson(String correctedSKUJson) {
        this.correctedSKUJson = correctedSKUJson;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
