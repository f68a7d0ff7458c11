/*
 * Save data shared between a web work step's JavaScript bridge and its state manager: two maps
 * keyed by work step unique ID, one holding the page's table JSON and one its error list as raw
 * JSON. Both maps are created lazily on first access, and error lists are parsed into strings only
 * when read.
 */
package net.fentalio.vsfa.v003v.component;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.INeedSaveData;

public class WebWorkStepNeedSaveData implements INeedSaveData {

    /**
     * 要保存到本地DB并且要上传到服务器的数据的Json
     * Key=WorkStepUniqueID<br/>
     * Value=json
     * @see WebWorkStepFragment.WebWorkStepJavascriptBridge#getNeedSaveAndUploadTableDataJson()
     * @see WebWorkStepFragment.WebWorkStepJavascriptBridge#setNeedSaveAndUploadTableDataJson(String)
     * @see WebWorkStepManager#save(android.content.Context, android.os.Bundle)
     */
    private Map<String,String> WorkStepIdAndNeedSaveAndUploadTableDataJsonMap;
    @NonNull
    public Map<String,String> getWorkStepIdAndNeedSaveAndUploadTableDataJsonMap(){
        // Created on first access so a null field still yields a map that later writes go into.
        if(WorkStepIdAndNeedSaveAndUploadTableDataJsonMap == null){
            WorkStepIdAndNeedSaveAndUploadTableDataJsonMap = new HashMap<>();
        }
        return WorkStepIdAndNeedSaveAndUploadTableDataJsonMap;
    }


    /**
     * 错误信息列表, Key=WorkStepUniqueID<br/>
     * Value=json(List<String>)
     * @see WebWorkStepFragment.WebWorkStepJavascriptBridge#setErrorListJson(String)
     * @see WebWorkStepManager#check(android.content.Context, android.os.Bundle)
     */
    private Map<String,String> mWorkStepIdAndErrorList;
    public List<String> getErrorList(String workStepUniqueID){
        String errorListJson = getWorkStepIdAndErrorList().get(workStepUniqueID);
        // A missing or blank entry gives null rather than an empty list, which check returns as
        // is; a stored "[\"a\",\"b\"]" becomes a list of two strings.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(errorListJson)){
            return null;
        }
        return JsonUtils.fromJson(errorListJson, new TypeToken<ArrayList<String>>(){}.getType());
    }
    @NonNull
    private Map<String,String> getWorkStepIdAndErrorList(){
        if(mWorkStepIdAndErrorList == null){
            mWorkStepIdAndErrorList = new HashMap<>();
        }
        return mWorkStepIdAndErrorList;
    }
    public void setErrorList(String workStepUniqueID, String errorListJson){
        // Replaces any earlier list for the step; storing null or a blank string makes
        // getErrorList return null.
        getWorkStepIdAndErrorList().put(workStepUniqueID, errorListJson);
    }
}
