/*
 * Lets the user pick a duty from a list fetched online, and keeps the last server answer in one
 * static field shared by all callers. showSelectDialog gives AlertListDialogAsync a source that
 * either serves that cache or calls the server. A successful call replaces the cache, and
 * isRequiredItem later reads it to decide whether a duty is mandatory. ApiResponseData turns Rows
 * into KeyValueEntity items on the first getItems call and collects the selected rows as required
 * items.
 */
package net.fentalio.vsfa.v122v.account.add;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.AlertListDialogAsync;

public class WebApi4QueryDuty {
    public static boolean isRequiredItem(@Nullable KeyValueEntity keyValueEntity) {
        // When the config flag is on (its default comes from the build flags), an item is required
        // only if it is in the cached required list. That list holds nothing until a server query
        // has succeeded. With the flag off, every item, even null, counts as required.
        if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("WebApi4QueryDutyRequiredOnline", BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)) {
            //只有联网查询成功过后，已查到的必填条目才是必填的
            return keyValueEntity != null && sCachedOnlineData != null && sCachedOnlineData.getRequiredItems().contains(keyValueEntity);
        }else{
            return true;
        }
    }

    public static void showSelectDialog(Context mContext, KeyValueEntity mSelectedDuty, MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity> onSelectedListener) {
        // The preselected duty is matched to list entries by key equality, not by object identity.
        AlertListDialogAsync.showSingleChoiceListDialog(mContext,"", new AlertListDialogAsync.OnGetListItemListener<KeyValueEntity>() {
            @Override
            public void requestDataFromCache(Runnable1<List<KeyValueEntity>> onSuccessListener, Runnable onErrorListener) {
                // Before any successful query, the dialog is given null instead of a list.
                onSuccessListener.run(sCachedOnlineData == null ? null : sCachedOnlineData.getItems());
            }

            @Override
            public void requestDataFromServerAsync(Runnable1<List<KeyValueEntity>> onSuccessListener, Runnable onErrorListener) {
                new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                        .setActionName("Account.Duty.QueryByCurrentRole")
                        .setOnError(e -> {
                            MessageUtils.showOkMessageBox(mContext, "", e.getMessage());
                            if (onErrorListener != null) {
                                onErrorListener.run();
                            }
                        })
                        .setOnSuccess(response -> {
                            // Assigned before the null check, so a response without Data also
                            // wipes any earlier cache and leaves the success listener uncalled.
                            sCachedOnlineData = response.Data;
                            if (response.Data == null) {
                                return;
                            }
                            // This getItems call is also what fills RequiredItems, so
                            // isRequiredItem sees the required rows right after this response.
                            ToastEx.show(String.format(TextUtils.getString(R.string.p1302), response.Data.getItems().size()));
                            if (onSuccessListener != null) {
                                onSuccessListener.run(response.Data.getItems());
                            }
                        })
                        .requestAsyncWithDialog(mContext, ApiResponse.class);
            }
        }, mSelectedDuty, (o, o2) -> o.getKey().equals(o2.getKey()),
                onSelectedListener);
    }

    /**
     * Static, so it outlives any single dialog and is read by every isRequiredItem call in the
     * process.
     */
    private static ApiResponseData sCachedOnlineData;

    public static class ApiResponseData {
        public List<Row> Rows;
        private List<KeyValueEntity> items;
        private final List<KeyValueEntity> RequiredItems = new ArrayList<>();

        @NonNull
        public List<KeyValueEntity> getItems() {
            // Built once. Rows [{a,A,false},{b,B,true}] give items a and b, and b alone as
            // required; later changes to Rows are ignored.
            if(items == null){
                items = new ArrayList<>();
                if(Rows != null && Rows.size() > 0){
                    for(Row row: Rows){
                        KeyValueEntity newItem = new KeyValueEntity(row.value, row.text);
                        items.add(newItem);
                        if(row.selected){
                            // Adds the same instance that is in items, so contains finds it even
                            // by reference equality.
                            RequiredItems.add(newItem);
                        }
                    }
                }
            }
            return items;
        }

        public List<KeyValueEntity> getRequiredItems() {
            return RequiredItems;
        }
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }

    public static class Row {
        public String value;
        public String text;
        public boolean selected;
    }
}
