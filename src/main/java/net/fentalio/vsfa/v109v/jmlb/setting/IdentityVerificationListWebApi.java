/*
 * Fetches the user's identity-verification records from the server action
 * "Contract.IdentityManage.IdentityList". It keeps two caches: the raw records JSON in a BaseState
 * store, and an in-memory list of key/value pairs built from that JSON. getCacheOrOnline answers
 * from the stored JSON when it is present and otherwise falls through to getOnline. getOnline's
 * before-post-execute hook replaces the stored JSON and drops the in-memory list before the
 * caller's listener runs. getValidIdCardListFromCacheOrOnline builds on both: it returns the
 * in-memory list if one exists, or else builds it from whichever response arrives. ApiResponseData
 * parses the records string into entities on each call.
 */
package net.fentalio.vsfa.v109v.jmlb.setting;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

public class IdentityVerificationListWebApi {
    private static final String TAG="IdentityVerificationWebApi";
    /**
     * Holds the raw records JSON under the key "JSON". A blank value is removed rather than
     * stored, so a blank cache never counts as a hit.
     */
    private final InnerState mCache = new InnerState();
    /**
     * Null means not built yet, or cleared by a fresh online fetch. An empty list means it was
     * built and no record matched.
     */
    private List<KeyValueEntity> mCachedValidIdCardList;
    private static IdentityVerificationListWebApi INSTANCE;
    /**
     * Created on the first call; every later call returns that same instance, so both caches are
     * shared by all callers.
     */
    public static IdentityVerificationListWebApi getInstance(){
        if(INSTANCE == null){
            INSTANCE = new IdentityVerificationListWebApi();
        }
        return INSTANCE;
    }
    IdentityVerificationListWebApi(){

    }

    /**
     * Only non-blank stored JSON counts as a hit. On a hit, only Data.Records is set on the built
     * response, and onSuccess runs at once in the calling thread, with no request and no dialog.
     */
    public void getCacheOrOnline(final Context context, @NonNull AsyncGetInterface4.OnRequestErrorListener onError, @NonNull final AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> onSuccess){
        String resultJson = mCache.getDataJson();
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(resultJson)){
            ApiResponse resultEntity = new ApiResponse();
            resultEntity.Data = new ApiResponseData();
            resultEntity.Data.Records = resultJson;
            onSuccess.onRequestSuccess(resultEntity);
            return;
        }
        getOnline(context,onError,onSuccess);
    }

    /**
     * Always goes to the server, even when a cache exists.
     */
    public void getOnline(final Context context, @NonNull AsyncGetInterface4.OnRequestErrorListener onError, @NonNull final AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> onSuccess){
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("Contract.IdentityManage.IdentityList")
                .setOnError(onError)
                .setOnSuccessBeforePostExecute(new AsyncGetInterface4.OnRequestSuccessBeforePostExecuteListener<ApiResponse>() {
                    @Override
                    public void onRequestSuccessBeforePostExecute(@NonNull ApiResponse apiRequestResult) {
                        // This runs before the caller's success listener, so the stored JSON is
                        // already replaced when the caller reads it. It is removed instead when
                        // Data is null or Records is blank.
                        mCache.setDataJson(apiRequestResult.Data == null?null:apiRequestResult.Data.Records);
                        // Without this, the next getValidIdCardListFromCacheOrOnline call would
                        // keep returning pairs built from the old records.
                        IdentityVerificationListWebApi.this.mCachedValidIdCardList = null;
                    }
                })
                .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                    @Override
                    public void onRequestSuccess(@NonNull ApiResponse apiRequestResult) {
                        onSuccess.onRequestSuccess(apiRequestResult);
                    }
                })
                .requestAsyncWithDialog(context, ApiResponse.class);

    }

    /**
     * 异步获取所有实名认证通过的身份证列表
     *  请求失败时返回NULL
     * @param context
     * @param onSuccess
     */
    public void getValidIdCardListFromCacheOrOnline(Context context,final Runnable1<List<KeyValueEntity>> onSuccess) {
        // The same list object goes to every caller until getOnline clears it.
        if(mCachedValidIdCardList != null){
            onSuccess.run(mCachedValidIdCardList);
            return;
        }
        getCacheOrOnline(context,
                new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception ex) {
                        // Failure goes through the success callback as null, so callers must tell
                        // null (unknown) apart from an empty list (no matching card).
                        onSuccess.run(null);
                    }
                },
                new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                    @Override
                    public void onRequestSuccess(@NonNull ApiResponse result) {
                        // The list is assigned before any check. So even a response with null Data
                        // leaves an empty, non-null cache, and later calls skip the request.
                        mCachedValidIdCardList = new ArrayList<KeyValueEntity>();
                        if(result.Data == null){
                            onSuccess.run(mCachedValidIdCardList);
                            return;
                        }
                        List<TS115_IdentityVerificationEntity> entities = result.Data.getEntityList();
                        for(TS115_IdentityVerificationEntity item:entities) {
                            // Only records whose status key is "02" become TID/ID-card-name pairs.
                            // For example, records with statuses "01", "02" and "03" yield a
                            // one-element list.
                            switch (TextUtils.valueOfNoNull(item.getStatusKey())) {
                                case "02":
                                    mCachedValidIdCardList.add(new KeyValueEntity(item.getTID(), item.getIDCardName()));
                                    break;
                                default:
                                    break;
                            }
                        }
                        onSuccess.run(mCachedValidIdCardList);
                    }
                }
        );
    }

    /**
     * 缓存上一次请求的结果,并且在下次请求时先判断是否已有缓存,如果有缓存,则不再请求而直接显示列表.
     */
    private static class InnerState extends BaseState {
        public InnerState() {
            super("IdentityVerificationWebApi");
        }
        @Nullable
        public String getDataJson(){
            return getString("JSON",null);
        }
        public void setDataJson(String value){
            // After removal, getDataJson returns its null default, so getCacheOrOnline goes
            // online.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(value)){
                this.remove("JSON");
            }else {
                this.putString("JSON", value);
            }
            commit();
        }
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }
    public static class ApiResponseData {
        /**
         * Holds the records as an unparsed JSON string. It is package-private, so getCacheOrOnline
         * assigns it directly when it builds a response from the cache.
         */
        String Records;
        @NonNull
        public List<TS115_IdentityVerificationEntity> getEntityList(){
            return getEntityList(Records);
        }
        @NonNull
        public static List<TS115_IdentityVerificationEntity> getEntityList(@Nullable String recordsJson){
            if(TextUtils.isEmptyOrOnlyWhiteSpace(recordsJson)){
                return new ArrayList<>();
            }
            ArrayList<HashMap<String,String>> records = JsonUtils.fromJson(recordsJson,
                    new com.google.gson.reflect.TypeToken<ArrayList<HashMap<String,String>>>(){}.getType());
            if(records == null || records.isEmpty()){
                return  new ArrayList<>();
            }

            List<TS115_IdentityVerificationEntity> result = new ArrayList<TS115_IdentityVerificationEntity>(records.size());
            TS115_IdentityVerificationEntity entity;
            for(HashMap<String,String> record : records){
                entity = new TS115_IdentityVerificationEntity();
                // Copies every field through setValue; which keys the entity keeps is up to
                // setValue.
                for(Map.Entry<String,String> entry : record.entrySet()){
                    entity.setValue(entry.getKey(),entry.getValue());
                }
                result.add(entity);
            }
            return  result;
        }
    }
}
