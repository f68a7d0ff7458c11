/*
 * Asks the server whether the document of one visit is still editable and reports the answer
 * through a callback. The request runs with a progress dialog. An error is shown in an OK box and
 * then onErrorRunnable runs; a response with Data passes its IsEditable flag to
 * onEditableRunnable.
 */
package net.fentalio.vsfa.v110v.vehicle.hongchong;

import android.content.Context;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

public class WebApi4HongChongStatusCheck {
    public static void execute(final Context context, final String visitId, final Runnable onErrorRunnable, final Runnable1<Boolean> onEditableRunnable) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("VehicleCall.RedDocument.IsEditable")
                .addRequestParams("visitID", visitId)
                .setOnError(error -> {
                    MessageUtils.showOkMessageBox(context, "", error.getMessage());
                    if(onErrorRunnable != null) {
                        onErrorRunnable.run();
                    }
                })
                .setOnSuccess(entity -> {
                    // A response without Data calls neither callback and shows no message.
                    ApiResponseData data = entity.Data;
                    if(data == null) {
                        return;
                    }
                    if(onEditableRunnable != null) {
                        onEditableRunnable.run(data.IsEditable);
                    }
                })
                .requestAsyncWithDialog(context, ApiResponse.class, TextUtils.getString(R.string.d1016));
    }
    /**
     * Binds the generic AsyncBaseEntity to ApiResponseData so the success handler gets a typed
     * Data field.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {

    }
    /**
     * IsEditable is a primitive, so it reads false when the field is missing from the response.
     */
    public static class ApiResponseData {
        /**
         * 当前单据是否是可编辑状态
         */
        public boolean IsEditable;
    }
}
