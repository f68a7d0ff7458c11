/*
 * Performs blocking HTTP GET and POST calls with HttpURLConnection and packs the status, body,
 * headers and URL into an SdkResponse. Both public methods wrap their arguments in an SdkRequest
 * and go through requestInternal. requestInternal calls prepare to open the connection and apply
 * the params, then sets headers, sends the body or connects, and reads the reply. Failures are
 * logged and rethrown unchanged. The connection opened by prepare is kept in a field that each
 * request replaces.
 */
package com.baidu.ai.http.base;

import com.baidu.ai.http.base.facade.ConnectionParams;
import com.baidu.ai.http.base.facade.ISdkConnection;
import com.baidu.ai.http.base.facade.SdkResponse;
import com.baidu.ai.http.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.fentalio.ai.Logger;

public class DefaultSdkConnection implements ISdkConnection {
    private static Logger logger = Logger.getLogger("sdk.DefaultSdkConnection");

    /**
     * Set by prepare and read right after it in requestInternal, so it holds the connection of the
     * most recent request.
     */
    private HttpURLConnection httpURLConnection;


    public SdkResponse get(String url, Map<String, String> headers, ConnectionParams connectionParams) throws IOException {
        try {
            return requestInternal(new SdkRequest<byte[]>(url, null, headers, connectionParams), false);
        }catch (IOException |RuntimeException e){
            logger.log(Level.WARNING,getClass().getSimpleName(),e);
            throw e;
        }
    }

    public HttpURLConnection getHttpURLConnection() {
        return httpURLConnection;
    }

    /**
     * post方法，同步提交数据到Api服务器端，返回服务器端的HttpResponse信息
     */
    @Override
    public SdkResponse post(String url, byte[] data, Map<String, String> headers, ConnectionParams connectionParams) throws IOException {
        try {
            return requestInternal(new SdkRequest<byte[]>(url, data, headers, connectionParams), true);
        }catch (IOException |RuntimeException e){
            logger.log(Level.WARNING,getClass().getSimpleName(),e);
            throw e;
        }
    }

    protected void prepare(SdkRequest request) throws IOException {
        URL url;
        try {
            // A malformed URL is rethrown as an unchecked RuntimeException with the cause
            // attached, not as an IOException.
            url = new URL(request.getUrl());
        } catch (MalformedURLException e) {
            throw new RuntimeException("url error :" + request.getUrl(), e);
        }
        httpURLConnection = (HttpURLConnection) url.openConnection();
        ConnectionParams connAttr = request.getConnectionParams();
        // Without params the connection keeps the HttpURLConnection defaults at this point.
        if (connAttr == null) {
            return;
        }

        int connectTimeout = connAttr.getConnectTimeout();
        // Negative values are skipped because HttpURLConnection rejects them with
        // IllegalArgumentException; 0 is passed through and means no timeout.
        if (connectTimeout >= 0) {
            httpURLConnection.setConnectTimeout(connectTimeout);
            logger.finest("Connect Timeout is " + connectTimeout);
        }

        int readTimeout = connAttr.getReadTimeout();
        if (readTimeout >= 0) {
            httpURLConnection.setReadTimeout(readTimeout);
            logger.finest("Read Timeout is " + readTimeout);
        }
    }

    /**
     * 提交http内部方法，isPost=true时执行post操作，data参数会被提交
     * isPost=false时执行GET操作，返回服务器端的HttpResponse信息
     */
    private SdkResponse requestInternal(final SdkRequest<byte[]> httpRequest, boolean isPost)
            throws IOException {
        logger.info("try to connect :" + httpRequest.getUrl());
        prepare(httpRequest);
        HttpURLConnection dataRequest = this.httpURLConnection;
        dataRequest.setUseCaches(false);

        // These are set after prepare, so both timeouts end up at 60 seconds whatever the
        // request's params held.
        dataRequest.setConnectTimeout(60000);
        dataRequest.setReadTimeout(60000);

        if (httpRequest.getHeaders() != null) {
            for (Map.Entry<String, String> entry : httpRequest.getHeaders().entrySet()) {
                dataRequest.setRequestProperty(entry.getKey(), entry.getValue());
            }
            logger.info("header :" + httpRequest.getHeaders().toString());
        }
        if (isPost) {
            // Output must be enabled before getOutputStream is called. The stream is closed even
            // for a null or empty body, which sends a POST with no content.
            dataRequest.setDoOutput(true);// 是否发送数据到服务器
            dataRequest.setRequestMethod("POST");
            byte[] data = httpRequest.getBody();
            if (data != null && data.length > 0) {
                dataRequest.getOutputStream().write(data);
            }
            dataRequest.getOutputStream().close();
        }else {
            dataRequest.setDoOutput(false);
            dataRequest.setRequestMethod("GET");
            // GET writes nothing, so the connection is opened here; getResponseCode below then
            // blocks until the status line is read.
            dataRequest.connect();
        }
        SdkResponse httpResponse = new SdkResponse();
        httpResponse.setHttpStatusCode(dataRequest.getResponseCode());

        // getErrorStream is non-null only for an error status that carries a body. An error status
        // without a body gives an empty body. Otherwise the normal input stream is read.
        InputStream error = dataRequest.getErrorStream();
        if (error == null && httpResponse.getHttpStatusCode() < 400) {
            error = dataRequest.getInputStream();
        }
        byte[] body = error == null ? new byte[0] : Util.inputStreamToByte(error);
        httpResponse.setBody(body);

        //将http返回的header进行重新包装，每个header仅取最后一个值
        Map<String, List<String>> headerFields = dataRequest.getHeaderFields();
        Map<String,String> newHeaderFields = new LinkedHashMap<String, String>();//保留原有顺序
        // HttpURLConnection reports the status line under a null key, which LinkedHashMap accepts.
        // A header sent more than once, such as Set-Cookie, keeps only the last value in its list.
        for(Map.Entry<String,List<String>> entry : headerFields.entrySet()){
            List<String> values = entry.getValue();
            newHeaderFields.put(entry.getKey(),values.get(values.size()-1));
        }

        httpResponse.setHeaders(newHeaderFields);
        httpResponse.setRequestUrl(httpRequest.getUrl());
        // The body is decoded with the platform default charset only for this log line.
        logger.info("request finished ,httpStatusCode is " + httpResponse.getHttpStatusCode() + "  ;  " + new String(httpResponse.getBody()));
        return httpResponse;
    }

}
