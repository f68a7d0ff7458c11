// Stand-in for the GeTui push SDK (com.igexin.sdk.message): a notification message.
package com.igexin.sdk.message;

public class GTNotificationMessage {
    private String messageId;
    private String taskId;
    private String title;
    private String content;

    public String getMessageId() {
        return messageId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
