/*
 * Converts between Java values, org.json trees, Gson trees, ContentValues and BaseEntity objects,
 * and gives JSON string parsing and printing through one shared Gson. The convert* methods recurse
 * through convertObject2JsonElement, which dispatches on runtime type to the matching container
 * converter. The fromJSON* methods flatten org.json objects into ContentValues, optionally loading
 * them into a new BaseEntity. fromJson and toJson always go through getGson, which on Android Q
 * and above installs a ContentValues adapter.
 */
package net.fentalio.framework.utils;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.exception.LogEx;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class JsonUtils {
    /**
     * Soft cache for the Gson built by getGson; the collector may clear it under memory pressure,
     * after which the next call builds a new instance.
     */
    private static SoftReference<Gson> mGson = null;
    /**
     * A null or empty collection yields an empty array; otherwise elements are converted in
     * toArray order.
     */
    private static JsonElement convertCollection2JsonArray(Collection list) {
        JsonArray jsonArray = new JsonArray();
        if(list != null && list.size() >0){
            Object[] objs = list.toArray();
            for (Object obj:objs){
                jsonArray.add(convertObject2JsonElement(obj));
            }
        }
        return jsonArray;
    }
    /**
     * Keys are copied into a TreeSet so properties appear in sorted order, and every value becomes
     * a string via String.valueOf, e.g. {b=2, a=null} gives {"a":"null","b":"2"}.
     */
    public static JsonObject convertEntity2JsonObject(BaseEntity entity){
        JsonObject result = new JsonObject();
        ContentValues cv = entity.getValues();
        Set<String> keys = new TreeSet<>(cv.keySet());
        for(String key: keys){
            result.addProperty(key,String.valueOf(cv.get(key)));
        }
        return result;
    }

    /**
     * Reads each slot with opt, so positions are kept; a null input gives an empty array.
     */
    private static JsonElement convertJSONArray2JsonArray(JSONArray jsonArray) {
        JsonArray result = new JsonArray();
        if(jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(convertObject2JsonElement(jsonArray.opt(i)));
            }
        }
        return result;
    }
    /**
     * Walks the keys of the org.json object and converts each value recursively; a null input
     * gives an empty object rather than null.
     */
    @NonNull
    public static JsonObject convertJSONObject2JsonObject(JSONObject jsonObject) {
        JsonObject result = new JsonObject();
        if (jsonObject != null) {
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                result.add(key, convertObject2JsonElement(jsonObject.opt(key)));
            }
        }
        return result;
    }
    /**
     * Each key is turned into a property name through TextUtils.valueOfNoNull, and each value is
     * converted recursively.
     */
    private static JsonElement convertMap2JsonObject(Map<?, ?> map) {
        JsonObject result = new JsonObject();
        if (map != null) {
            if(map.size() >0) {
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    result.add(TextUtils.valueOfNoNull(entry.getKey()), convertObject2JsonElement(entry.getValue()));
                }
            }
        }
        return result;
    }
    /**
     * Central dispatcher used by every converter here; a Java null becomes JsonNull, while an
     * unsupported type is logged and returns null, which Gson's JsonArray.add and JsonObject.add
     * store as JSON null.
     */
    @Nullable
    public static JsonElement convertObject2JsonElement(@Nullable Object object) {
        if(object == null){
            return JsonNull.INSTANCE;
        }
        // Character is tested before CharSequence and the container types so it stays a
        // single-character primitive.
        if(object instanceof Character){
            return new JsonPrimitive((Character)object);
        }
        if(object instanceof CharSequence){
            return new JsonPrimitive(object.toString());
        }
        if(object instanceof Boolean){
            return new JsonPrimitive((Boolean)object);
        }
        if(object instanceof Number){
            return new JsonPrimitive((Number)object);
        }
        if(object instanceof JSONObject){
            return convertJSONObject2JsonObject((JSONObject)object);
        }
        if(object instanceof JSONArray){
            return convertJSONArray2JsonArray((JSONArray)object);
        }
        if(object instanceof Map){
            return convertMap2JsonObject((Map<?, ?>) object);
        }
        if(object instanceof Collection){
            return convertCollection2JsonArray((Collection<?>) object);
        }
        if(object instanceof BaseEntity){
            return convertEntity2JsonObject((BaseEntity)object);
        }
        if(object instanceof JsonElement){
            return (JsonElement) object;
        }
        LogEx.e("convertJSONObject2JsonObject", "不兼容的值类型", object.getClass().getSimpleName(), object);
        return null;
    }
    /**
     * Each element must be a JSON object, since getJSONObject throws JSONException otherwise; an
     * empty array yields an empty list.
     */
    public static <T extends BaseEntity> List<T> fromJSONArray(@NonNull JSONArray jsonArray, @NonNull Class<T> aClass) throws JsonSyntaxException, JSONException, IllegalAccessException, InstantiationException {
        if(jsonArray == null || jsonArray.length() == 0) {
            return  new ArrayList<>();
        }
        List<T> result =new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); i ++){
            result.add(JsonUtils.fromJSONObject(jsonArray.getJSONObject(i),aClass));
        }
        return result;
    }
    /**
     * A blank string returns an empty list without parsing; otherwise the text must be a JSON
     * array.
     */
    public static <T extends BaseEntity> List<T> fromJSONArray(@NonNull String jsonStringArray, @NonNull Class<T> aClass) throws JsonSyntaxException, JSONException, IllegalAccessException, InstantiationException {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(jsonStringArray)) {
            return  new ArrayList<>();
        }
        return JsonUtils.fromJSONArray(new JSONArray(jsonStringArray), aClass);
    }
    /**
     * Builds ContentValues in which every kept value is stored as a String, e.g. {"id":5,"n":null}
     * stores id as a String and drops n.
     */
    @NonNull
    public static ContentValues fromJSONObject(@NonNull  JSONObject jsonObject) throws JsonSyntaxException, JSONException, IllegalAccessException, InstantiationException {
        ContentValues contentValues = new ContentValues();

        Iterator<String> keys = jsonObject.keys();
        String name;
        while (keys.hasNext()){
            name = TextUtils.valueOfNoNull(keys.next());
            // Empty keys and keys whose value is missing or JSON null are skipped, so they never
            // reach the ContentValues.
            if(TextUtils.isEmpty(name) || jsonObject.isNull(name)){
                continue;
            }
            contentValues.put(name, TextUtils.valueOfNoNull(jsonObject.get(name)));
        }
        return contentValues;
    }

    /**
     * Same flattening as the single-argument overload, then loads the values into a fresh instance
     * of the given entity class.
     */
    @NonNull
    public static <T extends BaseEntity> T fromJSONObject(@NonNull  JSONObject jsonObject, @NonNull  Class<T> aClass) throws JsonSyntaxException, JSONException, IllegalAccessException, InstantiationException {
        ContentValues contentValues = new ContentValues();

        Iterator<String> keys = jsonObject.keys();
        String name;
        while (keys.hasNext()){
            name = TextUtils.valueOfNoNull(keys.next());
            if(TextUtils.isEmpty(name) || jsonObject.isNull(name)){
                continue;
            }
            contentValues.put(name, TextUtils.valueOfNoNull(jsonObject.get(name)));
        }
        // newInstance needs an accessible no-argument constructor, failing with
        // IllegalAccessException or InstantiationException otherwise.
        T result = aClass.newInstance();
        result.setValues(contentValues, false);
        return result;
    }

    /**
     * Blank input returns null without calling Gson; Gson itself can also return null, for example
     * for the text "null".
     */
    @Nullable
    public static <T> T fromJson(@Nullable String json, @NonNull Type typeOfT) throws JsonSyntaxException {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            return  null;
        }
        Gson gson = getGson();
        return gson.fromJson(json, typeOfT);
    }

    @NonNull
    public static <T> T fromJson(@Nullable String json, @NonNull Type typeOfT, @NonNull T idle) throws JsonSyntaxException {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            return  idle;
        }
        T result = fromJson(json, typeOfT);
        if(result == null){
            return idle;
        }
        return result;
    }

    /**
     * idle serves both as the fallback result and as the source of the target class.
     */
    @NonNull
    public static <T> T fromJson(@Nullable String json, @NonNull T idle) throws JsonSyntaxException {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            return  idle;
        }
        // Only the runtime class of idle is known, so generic arguments are lost: for an ArrayList
        // idle the elements come back in Gson's default representation.
        T result = fromJson(json, (Class<T>) idle.getClass());
        if(result == null){
            return idle;
        }
        return result;
    }
    @Nullable
    public static <T> T fromJson(@Nullable String json, @NonNull Class<T> classOfT) throws JsonSyntaxException {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(json)) {
            return  null;
        }
        // On failure the offending JSON is logged at warning level before rethrowing, and the
        // rethrow keeps the original unchecked exception type.
        try {
            return getGson().fromJson(json, classOfT);
        }catch (Exception e){
            LogEx.w("JsonUtils.fromJson", json);
            LogEx.e("JsonUtils.fromJson", "解析出错的JSON已经记录到本地日志", e);
            throw e;
        }
    }
    /**
     * Rebuilds the Gson whenever the cache is empty or its referent was collected; simultaneous
     * first calls may each build an instance, and the last one stored stays cached.
     */
    @NonNull
    public static Gson getGson() {
        Gson mGson2 = mGson == null ? null : mGson.get();
        if (JsonUtils.mGson == null || mGson2 == null){
            // Below Android Q a plain Gson is used, so ContentValues is handled there by Gson's
            // default reflective handling.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                mGson2 = new Gson();
            }else {
                mGson2 = getGsonWhenOnApi29();
            }
            JsonUtils.mGson = new SoftReference<>(mGson2);
        }
        return mGson2;
    }
    @TargetApi(Build.VERSION_CODES.Q)
    private static Gson getGsonWhenOnApi29(){
        // Returns a Gson whose only customization is a factory that handles ContentValues and its
        // subclasses.
        return new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory(){
            // 将ContentValues按普通键值对序列化, 反序列化时兼容只包含mValues字段的格式
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                final Class<? super T> rawType = type.getRawType();
                // Returning null tells Gson this factory does not handle the type, so it moves on
                // to its other factories.
                if (!ContentValues.class.isAssignableFrom(rawType)) {
                    return null;
                }
            @SuppressWarnings("unchecked")
                TypeAdapter<T> result = (TypeAdapter<T>) new ContentValuesTypeAdapter(this, gson);
                return result;
            }
            // A map whose only key is "mValues" holding a map is unwrapped, e.g.
            // {"mValues":{"a":"x"}} yields a→x; any other map, including a single key with another
            // name, is used as is.
            private Set<Map.Entry<String, Object>> getTrueMap(Map<String, Object> result){
                if(result.size() == 1){
                    Object mValue = result.get("mValues");
                    if(mValue instanceof LinkedHashMap || mValue instanceof LinkedTreeMap){
                        @SuppressWarnings("unchecked")
                        Set<Map.Entry<String, Object>> entrySet = ((Map<String, Object>)mValue).entrySet();
                        return entrySet;
                    }
                }
                return result.entrySet();
            }

            class ContentValuesTypeAdapter extends TypeAdapter<ContentValues> {
                private final TypeAdapter<LinkedHashMap<String, Object>> mDelegateTypeAdapter;

                public ContentValuesTypeAdapter(TypeAdapterFactory factory, Gson gson) {
                    // Asks Gson for the adapter it would otherwise use for
                    // LinkedHashMap<String,Object>, skipping this factory.
                    mDelegateTypeAdapter = gson.getDelegateAdapter(factory, new TypeToken<LinkedHashMap<String, Object>>() {});
                }

                @Override
                public void write(final JsonWriter out, ContentValues value) throws IOException {
                    if(value == null){
                        out.nullValue();
                        return;
                    }
                    // Values are copied into a plain map so they are written as ordinary key-value
                    // pairs.
                    final LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                    for(String fieldName:value.keySet()){
                        map.put(fieldName, value.get(fieldName));
                    }
                    mDelegateTypeAdapter.write(out, map);
                }

                @SuppressWarnings("unchecked")
                @Override
                public ContentValues read(JsonReader in) throws IOException {
                    // The delegate reads an entire JSON object; a JSON null yields null
                    // ContentValues.
                    LinkedHashMap<String, Object> result = mDelegateTypeAdapter.read(in);
                    if(result == null){
                        return null;
                    }
                    ContentValues contentValues = new ContentValues();
                    for (Map.Entry<String, Object> entrySet:getTrueMap(result)){
                        String key = entrySet.getKey();
                        Object value = entrySet.getValue();
                        // With default Gson settings, numbers arrive as Double, so {"age":3} is
                        // stored as 3.0, and strings, booleans and nulls map directly.
                        if(value == null){
                            contentValues.putNull(key);
                        }else if(value instanceof Short){
                            contentValues.put(key, (Short) value);
                        }else if(value instanceof Long){
                            contentValues.put(key, (Long) value);
                        }else if(value instanceof Double){
                            contentValues.put(key, (Double) value);
                        }else if(value instanceof Integer){
                            contentValues.put(key, (Integer) value);
                        }else if(value instanceof String){
                            contentValues.put(key, (String) value);
                        }else if(value instanceof Boolean){
                            contentValues.put(key, (Boolean) value);
                        }else if(value instanceof Float){
                            contentValues.put(key, (Float) value);
                        }else if(value instanceof byte[]){
                            contentValues.put(key, (byte[]) value);
                        }else if(value instanceof Byte){
                            contentValues.put(key, (Byte) value);
                        }else{
                            // Nested objects and arrays, which Gson reads as maps and lists, reach
                            // this branch and abort the read.
                            throw new UnsupportedOperationException(value.getClass() + "");
                        }
                    }
                    return contentValues;
                }
            }
        }).create();
    }

    /**
     * Uses the shared Gson, so ContentValues are written flat on Android Q and above; a null src
     * gives the text "null".
     */
    @NonNull
    public static String toJson(@Nullable Object src) {
        Gson gson = getGson();
        return gson.toJson(src);
    }
}
