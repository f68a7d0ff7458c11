/*
 * Checks with the server whether a suggested order can be created for a customer, and if so asks
 * the user whether to use one. When the user agrees, the suggestion web page opens for that
 * customer. Its result comes back to OnVehicleOrderSuggestListener, which turns the returned JSON
 * into SuggestedInfo through the inherited converter and hands it to the caller. isEnable exposes
 * the feature switch.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.AutoOrderBaseManager;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class VehicleOrderSuggestManager extends AutoOrderBaseManager {
    public static final String TAG = VehicleOrderSuggestManager.class.getSimpleName();

    /**
     * Reads the "EnableVehicleOrderSuggest" switch through CM01_LesseeCM.
     */
    public static boolean isEnable(){
       return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableVehicleOrderSuggest");
    }

    public static class ResponseEntity extends AsyncBaseEntity<ResponseEntity> {
        /**
         * Read from response.Data on success; false means no suggestion is offered.
         */
        boolean IsCanCreated;
    }

    /**
     * Runs the check with a waiting dialog. A request error is shown in a message box, and a
     * negative answer is only logged, so the listener is called only after the web page returns.
     */
    public static void requestOnline(final AvoidOnActivityResultStarter starter, final String customerID, final String customerName, final OnVehicleOrderSuggestListener listener){
        final Context mContext = starter.getContext();
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ResponseEntity>()
                .setActionName("Order.SuggestOrder.CheckCreatedProposed")
                .addRequestParams("CustomerID", customerID)
                .setOnError(error -> MessageUtils.showOkMessageBox(mContext,TextUtils.getString(R.string.h1129),error.getMessage()))
                .setOnSuccess(response -> {
                        if(!response.Data.IsCanCreated){
                            LogEx.d(TAG,"没有建议订单","cus=",customerID);
                            return;
                        }

                        LogEx.i(TAG,"支持建议订单","cus=",customerID);
                        // The negative button has no listener and just closes the box; only the
                        // positive button opens the web page.
                        MessageUtils.showQuestionMessageBox(mContext, TextUtils.getString(R.string.info_ensure_use_suggest_order),"否",null,"使用", new OnNoRepeatDialogClickListener() {
                                @Override
                                protected void onClickEx(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(mContext,VehicleOrderSuggestWebActivity.class);
                                    // The customer name is URL-encoded before being appended, so
                                    // characters such as spaces or '&' cannot break the query
                                    // string.
                                    intent.putExtra("url",ServerConfig.getWebServiceUrl("/H5/Module/ProposedOrder/ProposedOrder.dist/#/pages/index",customerID) + "&CustomerName=" + Uri.encode(customerName));
                                    starter.startActivityForResult(intent,listener);
                                }
                            });
                })
                .requestAsyncWithDialog(mContext, ResponseEntity.class, TextUtils.getString(R.string.d1023));
    }

    public static abstract class OnVehicleOrderSuggestListener implements AvoidOnActivityResultListener{
        @Override
        public void onActivityResult(int resultCode, Intent data) {
            // Cancelled or empty results are ignored, so onVehicleOrderSuggest is called only when
            // the web page sent back data.
            if(resultCode == FragmentActivity.RESULT_OK && data != null){
                onVehicleOrderSuggest(requestListOnline_convert_v3(data.getStringExtra(VehicleOrderSuggestWebActivity.EXTRA_KEY_STR_JSON)));
            }
        }
        protected abstract void onVehicleOrderSuggest(SuggestedInfo suggestedInfo);
    }
}
