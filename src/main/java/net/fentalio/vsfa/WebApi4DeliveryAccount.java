/*
 * Shows a single-choice dialog of delivery persons. The dialog is filled first from a list
 * persisted through a BaseState, then from the server action, whose persons become key/value items
 * (account ID as key, name as value). Server results replace the persisted list and are handed to
 * the dialog. The current selection is matched to items by key equality.
 */
package net.fentalio.vsfa;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v003v.component.AlertListDialogAsync;

/**
 * 配送单 - 选择配送人的相关API
 */
public class WebApi4DeliveryAccount {
    /**
     * Persists the delivery-person list as JSON under the state name "DeliveryAccountList" and key
     * "Keys", with an in-memory copy in mItems.
     */
    static class InnerState extends BaseState{
        private static final String KEY_ITEMS = "Keys";
        List<KeyValueEntity> mItems;
        public InnerState() {
            super("DeliveryAccountList");
        }

        public List<KeyValueEntity> getItems(){
            // Loads from JSON only on the first call; later calls reuse mItems until setItems
            // replaces it.
            if(mItems == null){
                mItems = getEntityListFromJson(KEY_ITEMS, KeyValueEntity.class);
            }
            return mItems;
        }

        public void setItems(List<KeyValueEntity> items) {
            this.mItems = items;
            // Updates memory and commits the JSON, so the next InnerState reads the new list.
            putEntityListAsJson(KEY_ITEMS, items).commit();
        }
    }

    public static void showSelectDialog(final Context mContext, final KeyValueEntity value, final MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity> callback){
        AlertListDialogAsync.showSingleChoiceListDialog(mContext, "", new AlertListDialogAsync.OnGetListItemListener<KeyValueEntity>() {
            // A new state per dialog call; the cache and server callbacks below share it.
            final InnerState mState = new InnerState();
            @Override
            public void requestDataFromCache(Runnable1<List<KeyValueEntity>> refreshUICallback, Runnable noDataCallback) {
                // The cache path always hands over the stored list and never calls noDataCallback.
                refreshUICallback.run(mState.getItems());
            }

            @Override
            public void requestDataFromServerAsync(final Runnable1<List<KeyValueEntity>> callback, final Runnable noNetCallback) {
                new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                        .setActionName("DeliveryTask.DeliveryPerson.GetDeliveryPersonList")
                        .setOnError(apiError -> {
                            MessageUtils.showOkMessageBox(mContext, "", apiError.getMessage());
                            if(noNetCallback != null){
                                noNetCallback.run();
                            }
                        })
                        .setOnSuccess(apiResponse -> {
                            // Null Data ends the handler: the cache is left as it was and the
                            // dialog callback is not run.
                            if (apiResponse.Data == null) {
                                return;
                            }
                            ToastEx.show(String.format(TextUtils.getString(R.string.p1302), apiResponse.Data.getItems().size()));
                            mState.setItems(apiResponse.Data.getItems());
                            if (callback != null) {
                                callback.run(apiResponse.Data.getItems());
                            }
                        }).requestAsyncWithDialog(mContext, ApiResponse.class);
            }
        }, value, (entity1, entity2) -> entity1.getKey().equals(entity2.getKey()), callback);
    }

    public static class DeliveryPerson{
        public String AccountID;
        public String PersonName;
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData>{
    }

    public static class ApiResponseData{
        public List<DeliveryPerson> PersonList;
        private List<KeyValueEntity> items;

        @NonNull
        public List<KeyValueEntity> getItems(){
            if(items == null){
                items = new ArrayList<>();
                if(PersonList != null && PersonList.size() > 0){
                    for (DeliveryPerson entity : PersonList) {
                        items.add(new KeyValueEntity(entity.AccountID, entity.PersonName));
                    }
                }
            }
            return items;
        }
    }
}
