package com.baidu.ai.http.base.facade;

import java.io.IOException;
import java.util.Map;

/**
 * 提交http请求的连接接口，可自定义实现后传入AbstractApi/TokenHolder
 */
public interface ISdkConnection {
    SdkResponse post(String url, byte[] data, Map<String, String> headers, ConnectionParams connectionParams) throws IOException;
}
