/*
 * Fetches a customer's balance from the server. A request carrying the logged-in user's domain,
 * account and person IDs plus the customer ID is sent asynchronously under a fixed action name,
 * while a progress message is shown. The reply reaches the given listener as a wrapper whose data
 * holds the balance as a string.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.Context;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;

public class MakeCollectionsGetCustomerBalanceModel {
    //region 调用客户端余额的相关请求Model
    public static final String GetCustomerBalanceUrlAction = "VehicleCall.VSFAData.GetCustomerBalance";

    public static void executeGetCustomerBalance(Context context, String customerID, AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChild> completedListener) {
        GetCustomerBalanceParams parmas = new GetCustomerBalanceParams();
        parmas.CustomerID = customerID;
        ReqgetVehcilePlan<GetCustomerBalanceParams> req = new ReqgetVehcilePlan<>();
        // Identity comes from the application's current login entity; Token and Locale stay unset
        // here.
        req.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        req.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        req.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        req.Parameters = parmas;
        AsyncGetInterface<ReqgetVehcilePlan<GetCustomerBalanceParams>, MakeCollectionsGetCustomerBalanceModel.AsyncResponseChild>
                action = new AsyncGetInterface<>(context, GetCustomerBalanceUrlAction, req, completedListener, AsyncResponseChild.class);
        action.setDialogMessage(context.getString(R.string.info_IsAccessToTerminalBalance));
        action.execute();
    }

    public static class GetCustomerBalanceParams {
        public String CustomerID;
    }

    public static class ReqgetVehcilePlan<T> {
        public String DomainID;
        public String AccountID;
        public String PersonID;
        public String Token;
        public String Locale;
        public T Parameters;
    }

    /**
     * Concrete subclass passed as the class to parse the reply into, since generic type arguments
     * are not available at runtime.
     */
    public static class AsyncResponseChild extends AsyncBaseEntity<GetCustomerBalanceResponse> {

    }

    public static class GetCustomerBalanceResponse {
        public String CustomerBalance;
    }
}
