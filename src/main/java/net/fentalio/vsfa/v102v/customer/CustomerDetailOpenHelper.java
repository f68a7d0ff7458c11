/*
 * Builds intents that open a customer's detail screen. CustomerDetailActivity is used for
 * customers under the current user, and CustomerDetailDownloadActivity for all others. The public
 * start methods differ only in the read-only flag and in whether they start through an
 * AvoidOnActivityResultStarter to receive a result.
 */
package net.fentalio.vsfa.v102v.customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;

public class CustomerDetailOpenHelper {
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_ID = "CUSTOMER_ID";
    public static final String INTENT_EXTRA_KEY_BOL_READ_ONLY_MODE = "READ_ONLY_MODE";

    /**
     * The caller activity's extras are copied first, so the customer ID and read-only keys put
     * afterwards override any same-named extras it carried.
     */
    private static Intent getIntent(Context context, String id, boolean readOnly) {
        boolean belowCurrentUser = CustomerEntity.CustomerDao.isBelowCurrentUser(id);
        Intent intent = new Intent();
        if(context instanceof Activity)
        {
            intent.putExtras(((Activity)context).getIntent());
        }
        intent.putExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_ID, id);
        intent.putExtra(INTENT_EXTRA_KEY_BOL_READ_ONLY_MODE, readOnly);
        intent.setClass(context, (belowCurrentUser ? CustomerDetailActivity.class : CustomerDetailDownloadActivity.class));
        LogEx.d("CustomerDetailOpenHelper",id,"belowCurrentUser=",belowCurrentUser,"readOnlyMode=",readOnly);
        return intent;
    }

    /**
     * 是否为本地客户(当前用户名下的客户)
     */
    public static boolean isLocalCustomer(String customerId) {
        return CustomerEntity.CustomerDao.isBelowCurrentUser(customerId);
    }

    public static void start(Context context,String id) {
        context.startActivity(getIntent(context,id,false));
    }
    public static void startAsReadOnlyMode(Context context,String id) {
        context.startActivity(getIntent(context,id,true));
    }
    /**
     * Passes a null listener, so the detail screen's result is not handled here.
     */
    public static void startForResult(final AvoidOnActivityResultStarter starter, String id) {
        starter.startActivityForResult(getIntent(starter.getContext(),id,false), null);
    }

    public static void startForVisit(final AvoidOnActivityResultStarter starter, String id, final AvoidOnActivityResultListener onActivityResultListener) {
        starter.startActivityForResult(getIntent(starter.getContext(),id,false), onActivityResultListener);
    }
}
