/*
 * Requests a customer's balance from the remote call VehicleCall.VSFAData.GetCustomerBalance,
 * passing CustomerID and showing a progress message while it runs. The completion listener
 * receives an AsyncResponseChild whose wrapped GetCustomerBalanceResponse carries both balances as
 * strings.
 */
package net.fentalio.vsfa.v104v.work.make_collections;

import android.content.Context;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;

public class MakeCollectionsGetCustomerBalanceModel {
    /**
     * Nothing is returned; the result arrives only through the listener passed as context1.
     */
    public static void executeGetCustomerBalance(Context context, String customerID,AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChild> context1) {
        new AsyncGetInterface<AsyncResponseChild>(context,"VehicleCall.VSFAData.GetCustomerBalance",context1, AsyncResponseChild.class)
            .addRequestParams("CustomerID", customerID)
            .setDialogMessage(context.getString(R.string.info_IsAccessToTerminalBalance))
            .execute();
    }

    public static class AsyncResponseChild extends AsyncBaseEntity<GetCustomerBalanceResponse>{
    }

    public static class GetCustomerBalanceResponse {
        public String CustomerBalance;
        public String CustomerAdvanceBalance;
    }
}
