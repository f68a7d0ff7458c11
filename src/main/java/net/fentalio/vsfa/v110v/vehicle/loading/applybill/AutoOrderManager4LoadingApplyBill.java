/*
 * Runs an optional auto-fill flow for loading apply bills. tryAutoFill checks lessee flags, may
 * ask the user first, and then opens the route list in select mode for a result. The host must
 * forward its activity results to startSelectRoute_onActivityResultNow. That method ignores other
 * request codes, reports a cancelled pick with a toast, and otherwise fetches suggested info for
 * the chosen route online. On success the callback gets a KeyValueEntity of route ID and route
 * name plus the converted response; on error a message box shows the server message.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.Runnable2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.AutoOrderBaseManager;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.type02.WorkBySelectRouteListActivity;

public class AutoOrderManager4LoadingApplyBill extends AutoOrderBaseManager
{
    public static final String TAG = AutoOrderManager4LoadingApplyBill.class.getSimpleName();


    /**
     * Request code for the route-picker launch. startSelectRoute_onActivityResultNow drops any
     * result with a different code, so both sides must use this constant.
     */
    private static final int REQUEST_CODE = 3115;

    /**
     * Calls the GetInfo action with RouteID as its only parameter while a progress dialog is
     * shown. The title is not sent; it only becomes the value of the KeyValueEntity passed to the
     * callback, next to the response converted by requestListOnline_convert_v1.
     */
    private static void requestListOnline(Context context, final String RouteID, final String suggestedInfoTitle
            , final Runnable2<KeyValueEntity, SuggestedInfo> runnable)
    {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseV1>()
                .setActionName("VehicleCall.LoadVehiclePropose.GetInfo")
                .addRequestParams("RouteID", RouteID)
                .setOnError((response) -> MessageUtils.showOkMessageBox(context, "", response.getMessage()))
                .setOnSuccess((apiResponseV1) -> runnable.run(new KeyValueEntity(RouteID, suggestedInfoTitle), requestListOnline_convert_v1(apiResponseV1)))
                .requestAsyncWithDialog(context, ApiResponseV1.class, TextUtils.getString(R.string.f1058));
    }


    private static void startSelectRoute(AvoidOnActivityResultStarter context)
    {
        Intent i = new Intent(context.getContext(), WorkBySelectRouteListActivity.class);
        // The route_id and route_name extras that startSelectRoute_onActivityResultNow reads come
        // from the result of this launch.
        i.putExtra("SelectMode", true);
        context.startActivityForResult(i, REQUEST_CODE);
    }

    /**
     * Safe to call for every activity result, because it returns silently unless the request code
     * is REQUEST_CODE.
     */
    public static void startSelectRoute_onActivityResultNow(Context mContext, int requestCode, int RC, Intent intent, Runnable2<KeyValueEntity, SuggestedInfo> runnable)
    {
        if (requestCode != REQUEST_CODE)
        {
            return;
        }
        // Any result other than OK, including a cancel, shows a short toast and sends no request.
        if (RC != Activity.RESULT_OK)
        {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1202));
            return;
        }
        String routeName = intent.getStringExtra("route_name");
        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1219) + routeName);
        // The route name shown in the toast is also passed on as the suggested-info title.
        requestListOnline(mContext, intent.getStringExtra("route_id"), routeName, runnable);
    }

    /**
     * Does nothing when auto-order for loading apply bills is off. With the ask-box flag on, the
     * picker opens only from the positive button; the negative button has no listener and just
     * closes the box. With the flag off, a long toast is shown and the picker opens at once.
     */
    public static void tryAutoFill(AvoidOnActivityResultStarter starter)
    {
        if (!CM01_LesseeCM.isEnableAutoOrder4LoadingApplyBill()) return;
        if (CM01_LesseeCM.isEnableAutoOrder4LoadingApplyBillAskBox())
        {
            MessageUtils.showQuestionMessageBox(starter.getContext()
                    , VSfaI18N.getResText("AutoOrderManager4LoadingApplyBillQTip" , TextUtils.getString(R.string.h1276))
                    , "否", null, "选择线路", new OnNoRepeatDialogClickListener()
                    {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which)
                        {
                            startSelectRoute(starter);
                        }
                    });
        }
        else
        {
            ToastEx.makeTextAndShowLong(VSfaI18N.getResText("AutoOrderManager4LoadingApplyBillToast" , TextUtils.getString(R.string.h1291)));
            startSelectRoute(starter);
        }
    }

}
