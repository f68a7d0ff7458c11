/*
 * Turns the customer list screen into a picker. Tapping a row, or picking a customer in the
 * nearby-search screen opened by the right button, writes the customer's id, name and JSON into
 * the launching intent, sets RESULT_OK and finishes. A pop-range launch argument decides which
 * customers are loaded, the title, and which nearby screen opens. getCustomerEntityFromIntentData
 * lets the caller rebuild the chosen entity from the result.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.promotion.CustomerListNearbyFromSelectMode4PromotionOnlyActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class CustomerListSelectModeActivity extends CustomerListActivity{
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_ID = "CustomerId";
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_NAME = "CustomerName";
    public static final String INTENT_EXTRA_KEY_STR_SELECT_CUSTOMER_JSON = "SelectedCustomerEntityJSON";
    /**
     * Controls whether the nearby-search button is visible; when the extra is absent it defaults
     * to shown.
     */
    public static final String INTENT_EXTRA_KEY_BOL_ENABLE_SEARCH_NEARBY = "EnableSearchNearby";

    public static void start(AvoidOnActivityResultStarter starter, AvoidOnActivityResultListener listener){
        Intent starterIntent = new Intent(starter.getContext(), CustomerListSelectModeActivity.class);
        starter.startActivityForResult(starterIntent, listener);
    }
    /**
     * Stores popRange under the range key; the other start variants omit it, so
     * getCustomerPopRange falls back to "02".
     */
    public static void start(AvoidOnActivityResultStarter starter, String popRange, AvoidOnActivityResultListener listener){
        Intent starterIntent = new Intent(starter.getContext(), CustomerListSelectModeActivity.class);
        starterIntent.putExtra("调用此类要求显示列表的类型KEY", popRange);
        starter.startActivityForResult(starterIntent, listener);
    }

    public static void start(AvoidOnActivityResultStarter starter, int requestCode){
        Intent starterIntent = new Intent(starter.getContext(), CustomerListSelectModeActivity.class);
        starter.startActivityForResult(starterIntent, requestCode);
    }
    /**
     * Returns null when the JSON extra is missing or blank, or when parsing fails; only a parse
     * failure is logged, together with the JSON text.
     */
    public static @Nullable CustomerEntity getCustomerEntityFromIntentData(@NonNull Intent data){
        final String json = data.getStringExtra(INTENT_EXTRA_KEY_STR_SELECT_CUSTOMER_JSON);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(json)){
            return null;
        }
        final CustomerEntity customer = JsonUtils.fromJson(json, CustomerEntity.class);
        if(customer == null){
            LogEx.e(CustomerListSelectModeActivity.class.getSimpleName(), "Entity从JSON序列化时失败", "json=", json);
            return null;
        }
        return customer;
    }

    protected String mCustomerPopRange;
    /**
     * Reads the range from the launch arguments once and caches it. Any value other than "02",
     * "03", "04" or "RS130", including a missing one, becomes "02"; for example, "05" is read as
     * "02".
     */
    protected String getCustomerPopRange() {
        if(mCustomerPopRange != null){
            return mCustomerPopRange;
        }
        mCustomerPopRange = TextUtils.valueOfNoNull(BundleHelper.getArgs(mActivity).getString("调用此类要求显示列表的类型KEY"));
        switch (mCustomerPopRange){
            case "02":
            case "03":
            case "04":
            case "RS130":
                break;
            default:
                mCustomerPopRange = "02";
                break;
        }
        return mCustomerPopRange;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The button is shown unless the caller passed false for the enable-nearby extra.
        getTextView(R.id.btnRight).setVisibility(getIntent().getBooleanExtra(INTENT_EXTRA_KEY_BOL_ENABLE_SEARCH_NEARBY, true)?View.VISIBLE:View.GONE);
        getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.z2113));
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerListNearbyFromSelectModeActivity.OnActivityResultListener listener = new CustomerListNearbyFromSelectModeActivity.OnActivityResultListener() {
                    @Override
                    public void onCustomerSelected(@NonNull CustomerEntity customer) {
                        // The result data is the activity's own launching intent with the
                        // selection added, so any extras the caller passed in come back too.
                        Intent data = getIntent();
                        data.putExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_ID, customer.getTID());
                        data.putExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_NAME, customer.getCustomerName());
                        data.putExtra(INTENT_EXTRA_KEY_STR_SELECT_CUSTOMER_JSON, JsonUtils.toJson(customer));
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                };
                // "RS130" opens the promotion-only nearby screen; every other range opens the
                // general nearby screen with that range and false.
                switch (getCustomerPopRange()){
                    case "RS130"://搜索时仅搜索促销客户

                        CustomerListNearbyFromSelectMode4PromotionOnlyActivity.startActivityForResult(mContext, listener);
                        break;
                    default:
                        CustomerListNearbyFromSelectModeActivity.startActivityForResult(mContext, getCustomerPopRange(), false, listener);
                        break;
                }
            }
        });
    }

    @Override
    protected void initView_ListView() {
        super.initView_ListView();
        // This replaces the parent's row-click handling: a tap returns the item to the caller
        // instead of doing anything else.
        this.<CustomerEntity>getListView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<CustomerEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, CustomerEntity item) {
                Intent data = getIntent();
                data.putExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_ID, item.getTID());
                data.putExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_NAME, item.getCustomerName());
                data.putExtra(INTENT_EXTRA_KEY_STR_SELECT_CUSTOMER_JSON, JsonUtils.toJson(item));
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected CharSequence getDisplayTitle() {
        // "04" and "RS130" both fall to the default title.
        switch (getCustomerPopRange()){
            case "02":
                return "客户";
            case "03":
                return "经销商";
            default:
                return "全部";
        }
    }

    @Override
    public List<CustomerEntity> getNewCustomerList() {
        // The query argument does not always match the range: "02" queries with "02", "03" queries
        // with "01", "04" queries with the default argument, and "RS130" loads promotion-only
        // customers.
        switch (getCustomerPopRange()){
            case "RS130"://搜索时仅搜索促销客户
                return new CustomerEntity.CustomerDao(this).getList4PromotionOnly();
            case "02":
                return new CustomerEntity.CustomerDao(this).getCurrentAccountCustomerList("02");
            case "03":
                return new CustomerEntity.CustomerDao(this).getCurrentAccountCustomerList("01");
            default:
                return new CustomerEntity.CustomerDao(this).getCurrentAccountCustomerList("");
        }
    }
}
