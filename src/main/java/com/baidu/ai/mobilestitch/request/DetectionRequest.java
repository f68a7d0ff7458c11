/*
 * Builds the JSON body for detecting one image. The constructor fixes the index, enables debug
 * logging, and sets a 2-second connect timeout, a 30-second read timeout and a JSON content
 * header. toJsonObject later reads the file set through setImgFilepath and puts it,
 * base64-encoded, under "image". The path must be set before the request is serialized, or an
 * ApiRequestException is thrown.
 */
package com.baidu.ai.mobilestitch.request;

import android.text.TextUtils;

import com.baidu.ai.api.AbstractApiRequest;
import com.baidu.ai.easydl.montage.utils.FileUtil;
import com.baidu.ai.http.base.exception.ApiRequestException;
import com.baidu.ai.http.base.facade.ConnectionParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.fentalio.ai.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单张图片的识别请求
 */

public class DetectionRequest extends AbstractApiRequest {

    private final Logger logger = Logger.getLogger("sdk.DetectionRequest");

    private String imgFilepath;
    /**
     * Identifies the image within a batch; the response listener names the saved response after
     * it, so index 3 gives 3.json.
     */
    private final int index;
    /**
     * Kept and returned by its accessors, but toJsonObject does not write it into the request
     * body.
     */
    private float threshold = 0f;
    
    /**
     * @param index 图片序号
     */
    public DetectionRequest(int index) {
        // 是否开启debug日志
        setEnableDebug(true);
        
        this.index = index;
        
        // 设置通信参数，连接和读取超时时间，单位毫秒
        ConnectionParams param = new ConnectionParams();
        param.setConnectTimeout(2000);
        param.setReadTimeout(30000);
        setConnectionParams(param);
        
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");	// 表明请求的数据格式为 json
        setHeaders(headers);
    }
    
    public String getImgFilepath() {
        return imgFilepath;
    }

    public void setImgFilepath(String imgFilepath) {
        this.imgFilepath = imgFilepath;
    }
    
    public int getIndex() {
        return index;
    }
    
    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    /**
     * 设置post请求的参数
     */
    @Override
    public JSONObject toJsonObject() throws ApiRequestException, JSONException {
        JSONObject jsonObject = new JSONObject();
        
        if(TextUtils.isEmpty(imgFilepath)){
            throw new ApiRequestException("image filepath is null", "imgFilepath", "null");
        }
        
        // 读取图片文件并转换成base64编码
        try {
            jsonObject.put("image", FileUtil.readImageToBase64(imgFilepath));
        } catch (IOException e) {
            // Wrapping the IOException keeps the failure within the exception type the method
            // declares.
            throw new ApiRequestException("Read image failed: " + imgFilepath, e);
        }
        
        return jsonObject;
    }
}
