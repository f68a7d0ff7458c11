/*
 * Launches a customer-picking screen limited to nearby customers and hands the chosen customer
 * back to the caller as JSON. Each of the three static starters builds an Intent that carries the
 * list-type key, either from the caller or fixed to "02". It then starts the screen through the
 * caller's starter, getting the result back by listener or by request code. When the user picks a
 * customer, onCustomerSelected serializes it into the launching Intent, sets RESULT_OK and
 * finishes.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class CustomerListNearbyV2FromSelectModeActivity extends CustomerListOnlineOfflineSelectModeBaseActivity {
    /**
     * Extra key under which onCustomerSelected stores the picked customer's JSON; callers read
     * their result from it.
     */
    public static final String EXTRA_KEY_STR_SELECT_CUSTOMER_JSON = "SelectedCustomerEntity";

    /**
     * The caller's arguments are copied first, so the list-type key and mode flag written
     * afterwards override any same-named entries in that bundle.
     */
    public static void startActivityForResult(final AvoidOnActivityResultStarter mActivity, String popRangeKey, boolean isCheXiaoMode, final AvoidOnActivityResultListener avoidOnActivityResultListener)
    {
        Intent intent = new Intent(mActivity.getContext(), CustomerListNearbyV2FromSelectModeActivity.class);
        Bundle bundle = mActivity.getArguments();
        if(bundle != null) {
            intent.putExtras(bundle);
        }
        // The fragment's initData turns this pop-range value into the customer type sent with
        // downloads.
        intent.putExtra("\u8c03\u7528\u6b64\u7c7b\u8981\u6c42\u663e\u793a\u5217\u8868\u7684\u7c7b\u578bKEY", popRangeKey);
        // Read by CustomerListOnlineFragment.initData, which falls back to false when the extra is
        // absent.
        intent.putExtra(CustomerListOnlineFragment.EXTRA_KEY_BOL_IS_CHE_XIAO_MODE, isCheXiaoMode);
        mActivity.startActivityForResult(intent, avoidOnActivityResultListener);
    }

    public static void startActivityForResult(final AvoidOnActivityResultStarter mActivity, final int reqCode) {
        Intent intent = new Intent(mActivity.getContext(), CustomerListNearbyV2FromSelectModeActivity.class);
        // No caller bundle is copied and the mode flag is not set, so the fragment's initData
        // falls back to false.
        intent.putExtra("\u8c03\u7528\u6b64\u7c7b\u8981\u6c42\u663e\u793a\u5217\u8868\u7684\u7c7b\u578bKEY", "02");
        mActivity.startActivityForResult(intent, reqCode);
    }

    /**
     * 传递附加信息下去
     */
    public static void startActivityForResult(final AvoidOnActivityResultStarter mActivity, String otherArgs, final int reqCode) {
        Intent intent = new Intent(mActivity.getContext(), CustomerListNearbyV2FromSelectModeActivity.class);
        intent.putExtra("\u8c03\u7528\u6b64\u7c7b\u8981\u6c42\u663e\u793a\u5217\u8868\u7684\u7c7b\u578bKEY", "02");
        // The fragment's startDownloadAsync reads a string under this same key from its arguments
        // and sends it as the download's OtherArgs.
        intent.putExtra("OtherArgs", otherArgs);
        mActivity.startActivityForResult(intent, reqCode);
    }

    @Override
    public String getTitleName() {
        return TextUtils.getString(R.string.info_choose_cus_range_nearby_cus);
    }

    @Override
    public void onCustomerSelected(CustomerEntity customer, boolean isTurnOn) {
        String seletecedCustomerJson = JsonUtils.toJson(customer);
        LogEx.d(getClass().getSimpleName(), "onCustomerSelected", "json=", seletecedCustomerJson);

        // Reuses the launching Intent as the result, so the caller also gets back every extra it
        // sent alongside the JSON.
        Intent intent  = getIntent();
        intent.putExtra(EXTRA_KEY_STR_SELECT_CUSTOMER_JSON, seletecedCustomerJson);
        CustomerListNearbyV2FromSelectModeActivity.this.setResult(Activity.RESULT_OK, intent);
        CustomerListNearbyV2FromSelectModeActivity.this.finish();

    }
}
