/*
 * Fetches the vehicle record from the server, stores it locally and reports the outcome through
 * two abstract hooks that a subclass implements. loadVehicleData first builds a completion
 * listener, then starts an async request to the VehicleCall.VSFAData.GetVehicle action, with a
 * progress dialog if the caller asks for one.
 */
package net.fentalio.vsfa.v110v.vehicle.depart;

import android.content.Context;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.DeliveryVehicleEntity;

import org.json.JSONObject;

public abstract class VehicleManager {

    private static final String ACTION_URL = "VehicleCall.VSFAData.GetVehicle";

    private Context mContext;

    public VehicleManager(Context context) {
        this.mContext = context;
    }

    public void loadVehicleData(boolean isShowDialog) {
        AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse> callback =
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(InterfaceResponse response) throws Exception {
                // A null response and a non-zero ResultCode both end in loadFailure; only the
                // second shows the server's message first.
                if(response==null){
                    loadFailure();
                    return;
                }
                if(response.ResultCode!=0){
                    ToastEx.makeTextAndShowShort(response.Message);
                    loadFailure();
                }else{
                    // Vehicle arrives as JSON text. When it is empty nothing is saved, yet
                    // loadSucceed still runs, so success does not mean a vehicle was stored.
                    if (!TextUtils.isEmpty(response.Data.Vehicle)) {
                        DeliveryVehicleEntity vehicleEntity = JsonUtils.fromJSONObject(new JSONObject(response.Data.Vehicle), DeliveryVehicleEntity.class);
                        new DeliveryVehicleEntity.DeliveryVehicleEntityDao(mContext).save(vehicleEntity);
                    }
                    loadSucceed();
                }
            }
        };

        AsyncGetInterface<InterfaceResponse> actionTask = new AsyncGetInterface<>(mContext, ACTION_URL, callback,InterfaceResponse.class);
        // The dialog flag must be set before execute starts the task.
        actionTask.setIsShowDialog(isShowDialog);
        actionTask.execute();
    }

    public abstract void loadSucceed();
    public abstract void loadFailure();

    /**
     * Response wrapper whose Data payload is ResponseParams, which holds the vehicle as a JSON
     * string.
     */
    private static class InterfaceResponse extends AsyncBaseEntity<InterfaceResponse.ResponseParams> {
        static class ResponseParams {
            String Vehicle;
        }
    }
}
