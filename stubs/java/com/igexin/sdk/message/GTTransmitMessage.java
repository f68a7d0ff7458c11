// Stand-in for the GeTui push SDK (com.igexin.sdk.message): a pass-through (payload) message.
package com.igexin.sdk.message;

public class GTTransmitMessage {
    private String messageId;
    private String taskId;
    private String payloadId;
    private byte[] payload;

    public String getMessageId() {
        return messageId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getPayloadId() {
        return payloadId;
    }

    public byte[] getPayload() {
        return payload;
    }
}
