/*
 * Assembles a log upload describing one stitching run. The constructor parses three inputs into
 * JSON fields: the corrected SKU result, the per-image detection results paired with grid
 * positions, and the JSON parameter files in a directory. toJsonObject then adds the stitch time,
 * the API url and the stitched image as base64. Parse failures are only logged, so a field may
 * stay empty, null or partly filled while the request is still built. Only a failure to read the
 * stitched image stops serialization.
 */
package com.baidu.ai.mobilestitch.request;

import android.text.TextUtils;

import com.baidu.ai.api.AbstractApiRequest;
import com.baidu.ai.easydl.montage.utils.FileUtil;
import com.baidu.ai.http.base.exception.ApiRequestException;
import com.baidu.ai.http.base.facade.ConnectionParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.ai.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload log
 */
public class UploadLogRequest extends AbstractApiRequest {

    private final Logger logger = Logger.getLogger("sdk.UploadLogRequest");

    private final String stitchedImgFilepath;
    private final String apiUrl;
    /**
     * -1 marks a time never set through setStitchedTime, and it is sent unchanged.
     */
    private long stitchedTime = -1;
    private String logTaskId = "";
    private JSONObject stitchParams;
    private JSONArray imageInfo;
    private JSONArray detectedResults;
    
    /**
     * @param correctedSKUJson
     * @param rawDetectedResults key:"1"-"n" 对应每张图片，value:商品识别结果
     * @param paramDirPath
     * @param positionMap key:"1"-"n" 对应每张图片，value:int[]图片的 col, row
     * @param stitchedImgFilepath 拼接后总图的本地地址
     * @param apiUrl api url
     */
    public UploadLogRequest(
            String correctedSKUJson, Map<String, JSONObject> rawDetectedResults, 
            String paramDirPath, Map<String, int[]> positionMap, String stitchedImgFilepath, 
            String apiUrl){
        // 是否开启debug日志
        setEnableDebug(true);
        
        // 设置通信参数，连接和读取超时时间，单位毫秒
        ConnectionParams param = new ConnectionParams();
        param.setConnectTimeout(2000);
        param.setReadTimeout(30000);
        setConnectionParams(param);
        
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");	// 表明请求的数据格式为 json
        setHeaders(headers);
        
        // Parsing happens once here, so later changes to the inputs or files do not reach the
        // body.
        parseCorrectedSKU(correctedSKUJson);
        parseRawDetectedResults(rawDetectedResults, positionMap);
        parseParamFiles(paramDirPath);
        this.stitchedImgFilepath = stitchedImgFilepath;
        this.apiUrl = apiUrl;
    }
    
    private void parseCorrectedSKU(String jsonStr){
        if(TextUtils.isEmpty(jsonStr)){
            return;
        }
        
        try {
            JSONObject json = new JSONObject(jsonStr);
            // Expects a string log_task_id and a task_result object holding a bbox array; a
            // missing key throws JSONException, which is caught below.
            logTaskId = json.getString("log_task_id");
            JSONObject taskResult = (JSONObject) json.get("task_result");
            detectedResults = taskResult.getJSONArray("bbox");
        } catch (JSONException e) {
            logger.severe(e.getMessage());
        }
    }
    
    private void parseParamFiles(String paramDirPath) {
        // Every file ending in json is collected, except position.json, and each is stored under
        // its filename as key.
        List<String> paramFiles = FileUtil.listFilenameWithSuffix(paramDirPath, "json");
        paramFiles.remove("position.json");
        try {
            stitchParams = new JSONObject();
            // One unreadable or malformed file ends the loop, keeping the files already added and
            // skipping the rest.
            for(String filename : paramFiles){
                String json = FileUtil.readJsonFile(paramDirPath + "/" + filename);
                stitchParams.put(filename, new JSONObject(json));
            }
        } catch (IOException|JSONException e) {
            logger.severe(e.getClass().getSimpleName() + "|" + e.getMessage());
        }
    }

    private void parseRawDetectedResults(Map<String, JSONObject> rawDetectedResults, Map<String, int[]> positionMap) {
        if(rawDetectedResults == null || rawDetectedResults.size() == 0){
            return;
        }
        
        if(positionMap == null || positionMap.size() == 0){
            return;
        }

        imageInfo = new JSONArray();

        try {
            // Keys must run "1" to n without gaps, where n is the map size. For example, 3 results
            // read "1", "2" and "3". A missing key, or a position not of length 2, throws and
            // stops the loop with only the earlier images in imageInfo.
            for(int i=1; i<=rawDetectedResults.size(); i++){
                String key = String.valueOf(i);
                JSONObject imageJson = rawDetectedResults.get(key);
                int[] position = positionMap.get(key);
                if(imageJson == null || position == null || position.length!=2){
                    throw new ApiRequestException("Parse detected results and position map failed", null);
                }
                JSONObject json = new JSONObject();
                json.put("log_id", imageJson.getString("log_id"));
                // Position arrays are [col, row], so index 1 is the row and index 0 the column.
                json.put("row", position[1]);
                json.put("col", position[0]);
                imageInfo.put(json);
            }
        } catch (JSONException|ApiRequestException e) {
            logger.severe(e.getClass().getSimpleName() + "|" + e.getMessage());
        }
    }

    private String readStitchedThumbnail(String path) throws ApiRequestException{
        String encodeStr;
        try {
            encodeStr = FileUtil.readImageToBase64(path);
        } catch (IOException e) {
            logger.warning("Read image error: " + path + "|" + e.getMessage());
            throw new ApiRequestException("Read image error: " + path, e);
        }
        return encodeStr;
    }
    
    public void setStitchedTime(long stitchedTime){
        this.stitchedTime = stitchedTime;
    }

    @Override
    public JSONObject toJsonObject() throws ApiRequestException, JSONException {
        JSONObject jsonObject = new JSONObject();
        
        jsonObject.put("task_id", logTaskId);
        jsonObject.put("stitch_time", stitchedTime);
        jsonObject.put("api_name", apiUrl);
        // The image is read only now, so the stitched file must exist when the request is sent; a
        // read failure propagates as ApiRequestException.
        jsonObject.put("image", readStitchedThumbnail(stitchedImgFilepath));
        // These may be null when parsing was skipped or failed; JSONObject.put with a null value
        // removes the key rather than storing null.
        jsonObject.put("image_info", imageInfo);
        jsonObject.put("stitch_params", stitchParams);
        jsonObject.put("detection_results", detectedResults);
        
        return jsonObject;
    }
}
