/*
 * Lets the user pick a role for a given dealer from a list fetched online. The cache here is a
 * list owned by the caller, not a static field. A successful fetch replaces that list's contents
 * in place, so the caller reuses the fresh roles when it next opens the dialog. ApiResponseData
 * maps rows to KeyValueEntity items lazily, and their selected flag plays no part in the items.
 */
package net.fentalio.vsfa.v122v.account.add;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v003v.component.AlertListDialogAsync;

public class WebApi4QueryRole {
    public static void showSelectDialog(Context mContext, String mSelectedDealerID, @NonNull List<KeyValueEntity> cachedDataList, KeyValueEntity mSelectedRole, MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity> onSelectedListener) {
        AlertListDialogAsync.showSingleChoiceListDialog(mContext, "", new AlertListDialogAsync.OnGetListItemListener<KeyValueEntity>() {
            @Override
            public void requestDataFromCache(Runnable1<List<KeyValueEntity>> onSuccessListener, Runnable onErrorListener) {
                // Serves the caller's list as it stands, which is empty until a fetch fills it.
                onSuccessListener.run(cachedDataList);
            }

            @Override
            public void requestDataFromServerAsync(Runnable1<List<KeyValueEntity>> onSuccessListener, Runnable onErrorListener) {
                new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                        .setActionName("Account.Role.QueryByCurrentRole")
                        .addRequestParams("DealerID", mSelectedDealerID)
                        .setOnError(e -> {
                            MessageUtils.showOkMessageBox(mContext, "", e.getMessage());
                            if (onErrorListener != null) {
                                onErrorListener.run();
                            }
                        })
                        .setOnSuccess(response -> {
                            // Without Data, the caller's list is left untouched and the success
                            // listener is not run.
                            if (response.Data == null) {
                                return;
                            }
                            ToastEx.show(String.format(TextUtils.getString(R.string.p1302), response.Data.getItems().size()));
                            // Clearing and refilling changes the caller's list, so it must be
                            // mutable; clear on an unmodifiable list throws
                            // UnsupportedOperationException.
                            cachedDataList.clear();
                            cachedDataList.addAll(response.Data.getItems());
                            if (onSuccessListener != null) {
                                // Passes the response's own items list, which is a different list
                                // object from cachedDataList but has the same entries.
                                onSuccessListener.run(response.Data.getItems());
                            }
                        })
                        .requestAsyncWithDialog(mContext, ApiResponse.class);
            }
        }, mSelectedRole, (o, o2) -> o.getKey().equals(o2.getKey()),
                onSelectedListener);
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }

    public static class ApiResponseData {
        public List<Row> Rows;
        private List<KeyValueEntity> items;

        @NonNull
        public List<KeyValueEntity> getItems() {
            // Built once, on the first call; a null or empty Rows gives an empty list, never null.
            if (items == null) {
                items = new ArrayList<>();
                if (Rows != null && Rows.size() > 0) {
                    for (Row row : Rows) {
                        items.add(new KeyValueEntity(row.value, row.text));
                    }
                }
            }
            return items;
        }
    }

    public static class Row {
        public String value;
        public String text;
        public boolean selected;
    }
}
