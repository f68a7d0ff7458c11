/*
 * Sends JSON or string bodies through the base client's post and parses each 200 reply into a
 * JSONObject. postJson and postString turn their bodies into bytes and pass a copied request to
 * postBytes, which posts and parses. The asynchronous postJson runs the synchronous one on the
 * base class pool.
 */
package com.baidu.ai.http.base;

import com.baidu.ai.http.base.concurrency.ClientRunnable;
import com.baidu.ai.http.base.concurrency.IApiResponseListener;
import com.baidu.ai.http.base.exception.ApiRequestException;
import com.baidu.ai.http.base.exception.ApiResponseException;
import com.baidu.ai.http.base.facade.ConnectionParams;
import com.baidu.ai.http.base.facade.ISdkConnection;
import com.baidu.ai.http.base.facade.SdkResponse;

import java.io.IOException;
import java.util.concurrent.Callable;

import net.fentalio.ai.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonApiClient extends AbstractApiClient {
    private static Logger logger = Logger.getLogger("sdk."+JsonApiClient.class.getSimpleName());

    public JsonApiClient() {
        this(null);
    }

    public JsonApiClient(ISdkConnection iSdkConnection){
        super(iSdkConnection);
        ConnectionParams connectionParams = new ConnectionParams();
        // Both timeouts default to 2000 ms; the base post uses these only for requests whose own
        // params are null.
        connectionParams.setReadTimeout(2000);
        connectionParams.setConnectTimeout(2000);
        this.setDefaultConnectionParams(connectionParams);
    }

    protected JSONObject postBytes(SdkRequest<byte[]> request) throws IOException, ApiResponseException {
        // A non-200 status throws HttpStatusException here, so only bodies from 200 replies are
        // parsed.
        SdkResponse rs = super.post(request);
        String body = rs.getUtf8Body();
        try {
            return new JSONObject(body);
        }catch (JSONException e){
            // Any body that is not a JSON object, an empty one included, is reported with the
            // request URL and the raw text.
            throw new ApiResponseException(rs.getRequestUrl(),body,e);
        }
    }

    /**
     * Json方式提交请求，同步执行，返回Json
     */
    public JSONObject postJson(SdkRequest<JSONObject> request) throws IOException, ApiResponseException, ApiRequestException {
            JSONObject jsonObject = request.getBody();
            // A null body is logged and thrown before any connection is made.
            if(jsonObject==null){
                ApiRequestException ae = new ApiRequestException("JsonObject is null","","");
                logger.severe(ae.getMessage());
                throw ae;
            }
            // The copy keeps the URL, headers, params and request id. The JSON text is encoded
            // as UTF-8.
            SdkRequest<byte[]> httpRequest = new SdkRequest<byte[]>(request,jsonObject.toString().getBytes("UTF-8"));
            return this.postBytes(httpRequest);
    }

    /**
     * Json方式提交请求，异步执行
     */
    public void postJson(final SdkRequest<JSONObject> request, IApiResponseListener<JSONObject> apiResponseListener){
        checkConcurrency();
        Callable<JSONObject> callable = new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                // With one argument this resolves to the synchronous postJson, which runs on a
                // pool thread.
                return postJson(request);
            }
        };
        ClientRunnable<JSONObject> run = new ClientRunnable<JSONObject>(callable, apiResponseListener,request.getUserDefinedRequestId());
        threadPoolExecutor.execute(run);
    }

    public JSONObject postString(SdkRequest<String> request)
            throws IOException, ApiResponseException {
       // Unlike postJson, the string is encoded with the platform default charset, and a null body
       // fails here with NullPointerException.
       return postBytes(new SdkRequest<byte[]>(request,request.getBody().getBytes()));
    }

}
