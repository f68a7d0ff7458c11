package com.baidu.ai.http.base.facade;

/**
 * 连接参数：连接超时和读取超时（毫秒），负值表示不设置
 */
public class ConnectionParams {
    private int connectTimeout = -1;
    private int readTimeout = -1;

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
