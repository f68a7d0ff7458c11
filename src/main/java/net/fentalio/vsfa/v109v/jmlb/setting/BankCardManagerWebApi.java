/*
 * Fetches the user's bank card list from the server and keeps the last list as JSON in a persisted
 * state named by TAG, so later lookups can answer without a request. getOnline writes that cache
 * before it hands the response to its caller. getCacheOrOnline answers from the cache when it
 * holds text and asks the server otherwise. Two helpers build on it: one filters cards by an ID
 * card, the other reports whether any card exists. Both pass null on a request error or a missing
 * Data. Callers reach the single shared object through getInstance.
 */
package net.fentalio.vsfa.v109v.jmlb.setting;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

public class BankCardManagerWebApi {
    /**
     * Created by the first getInstance call and reused after that.
     */
    private static BankCardManagerWebApi INSTANCE;

    private static final String TAG = "BankCardManagerWebApi";

    /**
     * Persists the last fetched list across calls, so a cache hit needs no request.
     */
    private final InnerState mCache = new InnerState();

    BankCardManagerWebApi(){}

    public static BankCardManagerWebApi getInstance() {
        if (INSTANCE == null)
            INSTANCE = new BankCardManagerWebApi();
        return INSTANCE;
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }

    public static class ApiResponseData {
        public List<BankCard> BankCardList;

        @NonNull
        public List<BankCard> getBankCardList() {
            if (BankCardList == null)
                BankCardList = new ArrayList<>();
            return BankCardList;
        }
    }
    public static class BankCard {
        public String BankCardID;
        public String BankName;
        public String BankCardNO;
        public String IDCardName;
        public String IDCardID;
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    public void getCacheOrOnline(Context context, @NonNull final AsyncGetInterface4.OnRequestErrorListener onErrorListener, @NonNull final AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> onSuccessListener) {
        // On a hit, a response is built with only Data.BankCardList filled in and passed to the
        // success listener at once, with no dialog and no request; a null, empty or
        // whitespace-only cache falls through to getOnline.
        String cacheJson = mCache.getDataJson();
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(cacheJson)) {
            ApiResponse mockResponse = new ApiResponse();
            mockResponse.Data = new ApiResponseData();
            mockResponse.Data.BankCardList = JsonUtils.fromJson(cacheJson, new TypeToken<ArrayList<BankCard>>() {
            }.getType());
            onSuccessListener.onRequestSuccess(mockResponse);
        } else {
            getOnline(context, onErrorListener, onSuccessListener);
        }
    }

    /**
     * Reports the cards whose IDCardID equals idCardTid as key/value pairs of card ID and card
     * number; it reports an empty list when none match and null on error or a missing Data.
     * android.text.TextUtils.equals treats two nulls as equal, so a null idCardTid matches cards
     * with a null IDCardID.
     */
    public void getListByIdCardTidFromCacheOrOnline(Context context, final String idCardTid, final Runnable1<List<KeyValueEntity>> onSuccess) {
        getCacheOrOnline(context, new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception ex) {
                        onSuccess.run(null);
                    }
                },
                new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                    @Override
                    public void onRequestSuccess(@NonNull ApiResponse response) {
                        if (response.Data == null) {
                            onSuccess.run(null);
                            return;
                        }
                        List<KeyValueEntity> result = new ArrayList<>();
                        for (BankCard bankCard : response.Data.getBankCardList()) {
                            if (android.text.TextUtils.equals(idCardTid, bankCard.IDCardID))
                                result.add(new KeyValueEntity(bankCard.BankCardID, bankCard.BankCardNO));
                        }
                        onSuccess.run(result);
                    }
                });
    }

    /**
     * The cache is written in the before-post-execute hook, ahead of the success listener. A
     * response with null Data stores null, which removes the key, so the next getCacheOrOnline
     * goes back to the server.
     */
    public void getOnline(Context context, @NonNull final AsyncGetInterface4.OnRequestErrorListener onErrorListener, @NonNull final AsyncGetInterface4.OnRequestSuccessListener<ApiResponse> onSuccessListener) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("Person.BankCardManage.BankCardList")
                .setOnError(onErrorListener)
                .setOnSuccessBeforePostExecute(new AsyncGetInterface4.OnRequestSuccessBeforePostExecuteListener<ApiResponse>() {
                    @Override
                    public void onRequestSuccessBeforePostExecute(@NonNull ApiResponse response) {
                        mCache.setDataJson(response.Data == null ? null : JsonUtils.toJson(response.Data.getBankCardList()));
                    }
                })
                .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                    @Override
                    public void onRequestSuccess(@NonNull ApiResponse response) {
                        onSuccessListener.onRequestSuccess(response);
                    }
                })
                .requestAsyncWithDialog(context, ApiResponse.class);
    }

    /**
     * Gives true for one or more cards, false for an empty list and null on error or a missing
     * Data, so callers must handle all three values.
     */
    public void isHadBankCardFromCacheOrOnline(@NonNull Context context, @NonNull final Runnable1<Boolean> onSuccess) {
        getCacheOrOnline(context, new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception ex) {
                        onSuccess.run(null);
                    }
                },
                new AsyncGetInterface4.OnRequestSuccessListener<ApiResponse>() {
                    @Override
                    public void onRequestSuccess(@NonNull ApiResponse response) {
                        if (response.Data == null) {
                            onSuccess.run(null);
                        } else {
                            onSuccess.run(response.Data.getBankCardList().size() > 0);
                        }
                    }
                });
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    private static class InnerState extends BaseState {

        public InnerState() {
            // Uses TAG as the state name, so every InnerState reads and writes the same stored
            // data.
            super(TAG);
        }

        //region JSON
        public @Nullable
        String getDataJson() {
            return this.getString("JSON", null);
        }

        public void setDataJson(String value) {
            // A blank value removes the key instead of storing it, and each call commits at once.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(value))
                this.remove("JSON");
            else
                this.putString("JSON", value);
            this.commit();
        }
        //endregion
    }
}
