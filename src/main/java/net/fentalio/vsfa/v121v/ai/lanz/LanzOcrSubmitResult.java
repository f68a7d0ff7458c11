package net.fentalio.vsfa.v121v.ai.lanz;

/**
 * 提交识别图片后的返回：statusCode="0" 且 errorMsg="success" 时 data.responseId 为本次识别的ID
 */
public class LanzOcrSubmitResult {
    public String statusCode;
    public String errorMsg;
    public LanzOcrRequestResultData data;
}
