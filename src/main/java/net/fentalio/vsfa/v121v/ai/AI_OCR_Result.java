/*
 * Holds one AI OCR run's string results by key, each tagged with an integer type, plus
 * de-duplicated error and tag lists per file name, three running counters, a response JSON and
 * several ids, and carries all of it across Android Parcels. mergeResult2total folds an item
 * result into a running total key by key. It sums, takes the maximum, overwrites or unions comma
 * lists, based on the key's stored type and, in two build flavours, on key names supplied by
 * CM01_LesseeCM. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them.
 */
package net.fentalio.vsfa.v121v.ai;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

import org.json.JSONException;
import org.json.JSONObject;

public class AI_OCR_Result implements Parcelable {
    private final int mAiOcrType;
    private static final String TAG_SEPARATOR = ",";
    /**
     * Result values by key; putString always writes this map and mKeyAndOcrTypeMap together, so
     * each stored key also has a type entry.
     */
    private final HashMap<String, String> mMap;
    private final HashMap<String, ArrayList<String>> mErrorMap;
    private final HashMap<String, ArrayList<String>> mTagMap;
    /**
     * Only grows: setValidCprItemIdAndCountMap merges into it, and nothing in this class removes
     * entries.
     */
    private final HashMap<String, Double> mValidCprItemIdAndCountMap;
    private final HashMap<String, Integer> mKeyAndOcrTypeMap;
    private String mResponseId;//本次响应id
    private String mImageUUID;
    private JSONObject mResponseJsonObject;
    private int mTotalMaLiCount;
    private int mTotalChangJingCount;
    private int mTotalPaiMianCount;
    private String mVisitId;//拜访id
    private String mWorkTemplateId;//工作模板id

    /**
     * Reads fields in the same order as writeToParcel; adding, removing or reordering a field in
     * one method without the other shifts every later read.
     */
    protected AI_OCR_Result(Parcel in) {
        mAiOcrType = in.readInt();
        mMap = in.readHashMap(this.getClass().getClassLoader());
        mKeyAndOcrTypeMap = in.readHashMap(this.getClass().getClassLoader());
        mValidCprItemIdAndCountMap = in.readHashMap(this.getClass().getClassLoader());
        mErrorMap = in.readHashMap(this.getClass().getClassLoader());
        mResponseId = in.readString();
        mImageUUID = in.readString();
        try {
            String responseStr = in.readString();
            // A null or blank string leaves mResponseJsonObject null, matching the null that
            // writeToParcel writes when there is no JSON. A parse failure also leaves it null, and
            // reading continues because the string has already been consumed.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(responseStr)) {
                mResponseJsonObject = new JSONObject(responseStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Counter order is ChangJing, MaLi, PaiMian, as written in writeToParcel.
        mTotalChangJingCount = in.readInt();
        mTotalMaLiCount = in.readInt();
        mTotalPaiMianCount = in.readInt();
        HashMap tagMap = in.readHashMap(this.getClass().getClassLoader());
        // A null map read from the parcel becomes an empty map, so addTag and getTags can rely on
        // mTagMap being non-null.
        mTagMap = tagMap == null ? new HashMap<String, ArrayList<String>>() : tagMap;
        mVisitId = in.readString();
        mWorkTemplateId = in.readString();
    }

    public static final Creator<AI_OCR_Result> CREATOR = new Creator<AI_OCR_Result>() {
        @Override
        public AI_OCR_Result createFromParcel(Parcel in) {
            return new AI_OCR_Result(in);
        }

        @Override
        public AI_OCR_Result[] newArray(int size) {
            return new AI_OCR_Result[size];
        }
    };

    public AI_OCR_Result(int aiOcrType) {
        mAiOcrType = aiOcrType;
        mMap = new HashMap<>();
        mKeyAndOcrTypeMap = new HashMap<>();
        mValidCprItemIdAndCountMap = new HashMap<>();
        mErrorMap = new HashMap<>();
        mTagMap = new HashMap<>();
    }

    /**
     * Replaces both the value and the recorded type for the key. Calling it with the same key
     * later changes how mergeResult2total treats that key.
     */
    public void putString(int aiOcrType, @Nullable String key, @Nullable String value) {
        mMap.put(key, value);
        mKeyAndOcrTypeMap.put(key, aiOcrType);
    }

    @NonNull
    public HashMap<String, String> getMap() {
        return mMap;
    }

    public int getAiOcrType() {
        return mAiOcrType;
    }

    public HashMap<String, Integer> getKeyAndOcrTypeMap() {
        return mKeyAndOcrTypeMap;
    }

    @Nullable
    public String getString(String key) {
        return getMap().get(key);
    }

    /**
     * Passes the stored Integer, or null for a key with no recorded type, to Utils.obj2int
     * together with defaultAiOcrType.
     */
    public int getResultItemOcrTypeByKey(String key, int defaultAiOcrType){
        return Utils.obj2int(mKeyAndOcrTypeMap.get(key),defaultAiOcrType);
    }

    @NonNull
    public Set<String> keySet() {
        return getMap().keySet();
    }

    public int size() {
        return getMap().size();
    }

    public String getResponseId() {
        return mResponseId;
    }

    public void setResponseId(String responseId) {
        mResponseId = responseId;
    }

    public String getImageUUID() {
        return mImageUUID;
    }
    public void setImageUUID(String imageUUID) {
        mImageUUID = imageUUID;
    }

    public JSONObject getResponseJsonObject() {
        return mResponseJsonObject;
    }

    public void setResponseJsonObject(JSONObject responseJsonObject) {
        mResponseJsonObject = responseJsonObject;
    }

    @Override
    @NonNull
    public String toString() {
        return "AI_OCR_Result{" +
                "mResponseId='" + mResponseId + '\'' +
                "mImageUUID='" + mImageUUID + '\'' +
                ", mMap=" + mMap +
                ", mKeyAndOcrTypeMap=" + mKeyAndOcrTypeMap +
                ", mValidCprItemIdList=" + mValidCprItemIdAndCountMap +
                ", mErrorMap=" + mErrorMap +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mAiOcrType);
        parcel.writeMap(mMap);
        parcel.writeMap(mKeyAndOcrTypeMap);
        parcel.writeMap(mValidCprItemIdAndCountMap);
        parcel.writeMap(mErrorMap);
        parcel.writeString(mResponseId);
        parcel.writeString(mImageUUID);
        // No JSON is written as a null string, which the reader turns back into a null object.
        parcel.writeString(mResponseJsonObject ==null ? null : mResponseJsonObject.toString());
        parcel.writeInt(mTotalChangJingCount);
        parcel.writeInt(mTotalMaLiCount);
        parcel.writeInt(mTotalPaiMianCount);
        parcel.writeMap(mTagMap);
        parcel.writeString(mVisitId);
        parcel.writeString(mWorkTemplateId);
    }

    /**
     * Merges rather than replaces: incoming keys overwrite matching ones, other entries stay, and
     * a null argument is ignored.
     */
    public void setValidCprItemIdAndCountMap(Map<String, Double> validCprItemIdAndCountMap) {
        if(validCprItemIdAndCountMap!=null) {
            mValidCprItemIdAndCountMap.putAll(validCprItemIdAndCountMap);
        }
    }

    @NonNull
    public Map<String, Double> getValidCprItemIdAndCountMap() {
        return mValidCprItemIdAndCountMap;
    }

    /**
     * Walks only item's keys, so keys present just in total are left untouched. Each key's type
     * comes from item's per-key map or falls back to defaultOcrType. Types missing from the
     * switch, for example 3, leave total unchanged for that key.
     */
    public static void mergeResult2total(int defaultOcrType, AI_OCR_Result total, AI_OCR_Result item) {
        for (String key : item.keySet()) {
            int aiOrcType = item.getResultItemOcrTypeByKey(key,defaultOcrType);
            // In these two build flavours, a name-based rule decides the merge first and skips the
            // type switch.
            if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
                // Keys named in this CM01_LesseeCM list keep the larger value, e.g. total "3" and
                // item "5" give "5".
                if (CM01_LesseeCM.getListOnlyFromMainServer(
                        "取最大值指标项名称列表", "寻味中华;寻味中华排面;货架造店").contains(key)) {
                    mergeResult2total_maxMode(total, item, key, aiOrcType);
                    continue;
                } else if (CM01_LesseeCM.getMianFenDaiCategoryKeyList().size()>0
                        && key.equals(CM01_LesseeCM.getMianFenDaiCprItemName())) {
                    mergeResult2total_addMode(total, item, key, aiOrcType);
                    continue;
                } else if (CM01_LesseeCM.getMianFenDaiCprItemName().equals(key)) {
                    mergeResult2total_addMode(total, item, key, aiOrcType);
                    continue;
                }
            }
            // Types 2, 7, 15 and 16 sum, e.g. "3" and "4" give "7". Types 8 to 12, 14 and 17 to 19
            // overwrite. Types 6, 20, 21 and 61 union comma lists.
            switch (aiOrcType) {
                case 2:
                case 7:
                case 15:
                case 16:
                    mergeResult2total_addMode(total, item, key, aiOrcType);
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 14:
                case 17:
                case 18:
                case 19: {
                    // The item value replaces total's even when it is null.
                    total.putString(aiOrcType, key, item.getString(key));
                    break;
                }
                case 6:
                case 20:
                case 21:
                case 61: {
                    // 合并为去重后的逗号分隔列表
                    String itemOcrStr = item.getString(key);
                    String totalOcrStr = total.getString(key);
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(totalOcrStr)) {
                        // An empty or blank total simply takes item's string, which may be null.
                        // The list branches always record type 6 here rather than 20, 21 or 61.
                        total.putString(6, key, itemOcrStr);
                    } else {
                        if (itemOcrStr != null) {
                            // Keeps total's order and entries, then appends each item entry not
                            // already present. For example, total "a,b" and item "b,c" give
                            // "a,b,c". Duplicates already inside total are not removed.
                            List<String> verList = new ArrayList<String>(Arrays.asList(TextUtils.fastSplit(TAG_SEPARATOR.charAt(0), totalOcrStr)));
                            for (String oneVer : TextUtils.fastSplit(TAG_SEPARATOR.charAt(0), itemOcrStr)) {
                                if (!verList.contains(oneVer)) {
                                    verList.add(oneVer);
                                }
                            }
                            total.putString(6, key, android.text.TextUtils.join(TAG_SEPARATOR, verList));
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Both sides go through Utils.obj2int with 0 as the default; a key missing from total passes
     * null there. The sum is stored as a decimal string under the item's type.
     */
    private static void mergeResult2total_addMode(AI_OCR_Result total, AI_OCR_Result item, String key, int aiOrcType) {
        total.putString(aiOrcType, key, String.valueOf(
                  Utils.obj2int( total.getString(key),0)
                + Utils.obj2int(item.getString(key),0)));
    }

    /**
     * Same conversion as the add mode, but keeps the larger of the two numbers.
     */
    private static void mergeResult2total_maxMode(AI_OCR_Result total, AI_OCR_Result item, String key, int aiOrcType) {
        total.putString(aiOrcType, key, String.valueOf(
                Math.max(Utils.obj2int( total.getString(key),0),
                        Utils.obj2int(item.getString(key),0))));
    }

    /**
     * Keeps each message at most once per file name. The put is needed because a new list created
     * for an unseen file name is not otherwise in the map.
     */
    public void addError(String fileName,String error){
        ArrayList<String> errorList = mErrorMap.get(fileName);
        if(errorList == null){
            errorList = new ArrayList<>();
        }
        if(!errorList.contains(error)){
            errorList.add(error);
        }
        mErrorMap.put(fileName,errorList);
    }

    /**
     * Same de-duplicating per-file logic as addError, applied to mTagMap.
     */
    public void addTag(String fileName,String tag){
        ArrayList<String> tagList = mTagMap.get(fileName);
        if(tagList == null){
            tagList = new ArrayList<>();
        }
        if(!tagList.contains(tag)){
            tagList.add(tag);
        }
        mTagMap.put(fileName,tagList);
    }

    @NonNull
    public HashMap<String, ArrayList<String>> getErrors() {
        return mErrorMap;
    }

    @NonNull
    public HashMap<String, ArrayList<String>> getTagMap() {
        return mTagMap;
    }


    /**
     * Returns the stored list itself when present, so changes to it alter mTagMap. For an unknown
     * file name it returns a fresh empty list that is not stored.
     */
    @NonNull
    public List<String> getTags(String fileName) {
        List<String> tagList = mTagMap.get(fileName);
        if(tagList == null){
            tagList = new ArrayList<String>();
        }
        return tagList;
    }

    /**
     * Same behaviour as getTags: returns the live stored list, or an unstored empty one.
     */
    @NonNull
    public List<String> getErrors(String fileName) {
        List<String> errorList = mErrorMap.get(fileName);
        if(errorList == null){
            errorList = new ArrayList<String>();
        }
        return errorList;
    }

    /**
     * Builds entries of the form " & name:e1,e2" with the file extension stripped, then deletes
     * the leading " & ". Two files give "a:x,y & b:z", in HashMap iteration order. A null list
     * appends the text "null".
     */
    public String getErrorsLogInfo() {
        StringBuilder sbErrorLogInfo = new StringBuilder();
        for (Map.Entry<String, ArrayList<String>> oneErrorMapEntry : getErrors().entrySet()) {
            sbErrorLogInfo.append(" & ").append(FileUtils.getFileNameWithoutExtension(oneErrorMapEntry.getKey()))
                    .append(":").append(oneErrorMapEntry.getValue() == null ? null : android.text.TextUtils.join(",", oneErrorMapEntry.getValue()));
        }
        // The guard avoids deleting from an empty builder when there are no errors.
        if (sbErrorLogInfo.length() > 0) {
            sbErrorLogInfo.delete(0, 3);
        }
        return sbErrorLogInfo.toString();
    }

    /**
     * Counters only accumulate through these adders; negative counts lower them, and int overflow
     * wraps silently.
     */
    public void addTotalChangJingCount(int count) {
        mTotalChangJingCount += count;
    }
    public void addTotalMaLiCount(int count) {
        mTotalMaLiCount += count;
    }
    public void addTotalPaiMianCount(int count) {
        mTotalPaiMianCount += count;
    }

    public int getTotalChangJingCount() {
        return mTotalChangJingCount;
    }
    public int getTotalMaLiCount() {
        return mTotalMaLiCount;
    }
    public int getTotalPaiMianCount() {
        return mTotalPaiMianCount;
    }
    /**
     * Zeroes all three counters together; the result maps, errors and tags are kept.
     */
    public void resetTotalCount() {
        mTotalMaLiCount = 0;
        mTotalChangJingCount = 0;
        mTotalPaiMianCount = 0;
    }

    /**
     * Visit and template ids are plain carried values that travel through the parcel with the
     * rest.
     */
    public String getVisitId() {
        return mVisitId;
    }

    public void setVisitId(String visitId) {
        mVisitId = visitId;
    }

    public String getWorkTemplateId() {
        return mWorkTemplateId;
    }

    public void setWorkTemplateId(String workTemplateId) {
        mWorkTemplateId = workTemplateId;
    }
}
