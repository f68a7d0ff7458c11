/*
 * Shows a single-choice dialog of delivery people fetched through the
 * DMS.api.OrderNote.GetUserByAccountId action and passes the user's pick to the caller's callback.
 * The cache step reports null at once, so the list comes from the server request. Server errors
 * and responses without Data go to the dialog's failure runnable.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v003v.component.AlertListDialogAsync;

public class WebApi4OrderNoteGetUserByAccountId {

    /**
     * selectedPersonID marks the current choice. Null passes no preselected item. Otherwise a
     * blank DeliveryPerson is passed, and the comparator ignores its first argument, matching any
     * entity whose PersonID equals selectedPersonID.
     */
    public static void showSelectDialog(Context mContext, String selectedPersonID, MessageUtils.OnSingleItemsSelectedListener<DeliveryPerson> callback) {
        AlertListDialogAsync.showSingleChoiceListDialog(mContext, "", new AlertListDialogAsync.OnGetListItemListener<DeliveryPerson>() {
            @Override
            public void requestDataFromCache(Runnable1<List<DeliveryPerson>> onRequestCacheCompleted, Runnable onRequestCacheFailed) {
                onRequestCacheCompleted.run(null);
            }

            @Override
            public void requestDataFromServerAsync(Runnable1<List<DeliveryPerson>> onRequestServerCompleted, Runnable onRequestServerFailed) {
                //服务器端 Load DeliveryPerson List
                new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                        .setActionName("DMS.api.OrderNote.GetUserByAccountId")
                        .addRequestParams("page", 1)
                        .addRequestParams("pageSize", 999)
                        .setOnError(errorResponse -> {
                            // The error message is shown in a box before the failure runnable is
                            // run, if one was given.
                            MessageUtils.showOkMessageBox(mContext, "", errorResponse.getMessage());
                            if (onRequestServerFailed != null) {
                                onRequestServerFailed.run();
                            }
                        })
                        .setOnSuccess(entityResponse -> {
                            // A response without Data counts as a failure. Otherwise a toast shows
                            // the server's total, formatted into a string resource, and the items
                            // fill the list.
                            if (entityResponse.Data == null) {
                                if (onRequestServerFailed != null) {
                                    onRequestServerFailed.run();
                                }
                                return;
                            }
                            ToastEx.show(String.format(TextUtils.getString(R.string.p1302), entityResponse.Data.total));
                            if (onRequestServerCompleted != null) {
                                onRequestServerCompleted.run(entityResponse.Data.items);
                            }
                        }).requestAsyncWithDialog(mContext, ApiResponse.class);

            }
        }, selectedPersonID == null ? null : new DeliveryPerson(), (entity1, entity2) -> entity2.PersonID.equals(selectedPersonID), callback
        );
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }

    //根据 账号ID 查询配送人员列表
    public static class ApiResponseData {
        /**
         * total is used only in the toast; items is the list the dialog shows.
         */
        public int total;
        public List<DeliveryPerson> items;
    }

    //根据 账号ID 查询配送人员列表
    public static class DeliveryPerson {
        public String PersonID;
        public String PersonName;
        public String AccountID;
        public String AccountName;

        @NonNull
        @Override
        public String toString() {
            // A label such as "A - B" from PersonName and AccountName; a null field prints as
            // "null".
            return String.format("%s - %s", PersonName, AccountName);
        }
    }
}
