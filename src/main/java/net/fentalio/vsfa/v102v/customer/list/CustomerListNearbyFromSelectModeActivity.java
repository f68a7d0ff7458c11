/*
 * Lets a caller pick one nearby store and get it back as a result. A caller launches it through
 * one of the startActivityForResult overloads. The tapped entity is serialized to JSON, put on the
 * launching intent under a private key and returned with RESULT_OK. OnActivityResultListener
 * parses that JSON and passes the entity to onCustomerSelected. If the caller turned on
 * no-customer mode and the loaded list is empty, a message box lets the user return a synthetic
 * entity instead. The category key and the cheXiao flag travel as extras and are read in initData
 * and isCheXiaoMode.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class CustomerListNearbyFromSelectModeActivity extends CustomerListNearbyAbsActivity {
    /**
     * None of the overloads here set this flag, so a caller that wants it puts it on the intent
     * itself; when it is absent it reads as false.
     */
    public static final String EXTRA_KEY_BOL_CAN_SELECT_NO_CUSTOMER_MODE = "isCanSelectNoCustomerMode";
    /**
     * Private, so a result can only be decoded by the nested OnActivityResultListener.
     */
    private static final String EXTRA_KEY_STR_SELECT_CUSTOMER_JSON = "SelectedCustomerEntity";

    private static final String EXTRA_KEY_BOL_IS_CHE_XIAO_MODE = "IsCheXiaoMode";
    private boolean isCanSelectNoCustomerMode;

    public static void startActivityForResult(AvoidOnActivityResultStarter starter, OnActivityResultListener listener) {
        final Intent intent = new Intent(starter.getContext(), CustomerListNearbyFromSelectModeActivity.class);
        starter.startActivityForResult(intent, listener);
    }

    /**
     * Copies the starter's arguments onto the intent so the list keeps the caller's context, then
     * adds the category key and the cheXiao flag. The key is converted in initData, and only when
     * there is no work template entity.
     */
    public static void startActivityForResult(AvoidOnActivityResultStarter starter, String customerCategoryKey, final boolean isCheXiaoMode, OnActivityResultListener listener) {
        final Intent intent = new Intent(starter.getContext(), CustomerListNearbyFromSelectModeActivity.class);
        Bundle bundle = starter.getArguments();
        if(bundle != null){
            intent.putExtras(bundle);
        }
        intent.putExtra("调用此类要求显示列表的类型KEY",customerCategoryKey);
        intent.putExtra(EXTRA_KEY_BOL_IS_CHE_XIAO_MODE,isCheXiaoMode);
        starter.startActivityForResult(intent, listener);
    }

    /**
     * Unlike the listener overloads, the result goes back through the starter's requestCode path,
     * so the caller has to read the JSON extra itself.
     */
    public static void startActivityForResult(AvoidOnActivityResultStarter starter,  int requestCode) {
        final Intent intent = new Intent(starter.getContext(), CustomerListNearbyFromSelectModeActivity.class);
        starter.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResult(AvoidOnActivityResultStarter starter, String args, final int requestCode) {
        final Intent intent = new Intent(starter.getContext(), CustomerListNearbyFromSelectModeActivity.class);
        // Only this overload adds this extra, and nothing in this class reads it.
        intent.putExtra("OtherArgs", args);
        starter.startActivityForResult(intent,requestCode);
    }

    public abstract static class OnActivityResultListener implements AvoidOnActivityResultListener{
        @Override
        public void onActivityResult(int resultCode, Intent data) {
            // Cancel or any other non-OK code is ignored without a callback, so onCustomerSelected
            // only ever sees a parsed entity that is not null.
            if (resultCode != Activity.RESULT_OK){
                return;
            }
            String customerSelectedJson = data.getStringExtra(EXTRA_KEY_STR_SELECT_CUSTOMER_JSON);
            final CustomerEntity customerEntity = JsonUtils.fromJson(customerSelectedJson, CustomerEntity.class);
            // JSON that cannot be parsed or is missing is logged, and the result is dropped.
            if (customerEntity == null){
                LogEx.e(getClass().getSimpleName(), "Entity从JSON序列化时失败", "json=", customerSelectedJson);
                return;
            }
            this.onCustomerSelected(customerEntity);
            return;
        }

        public abstract void onCustomerSelected(@NonNull CustomerEntity customerEntity);
    }

    @Override
    @NonNull
    public BaseAdapterEx3<?> getAdapter() {
        if (mInnerAdapter == null){
            mInnerAdapter = new CustomerListNearbyAdapter(this, mAdapterList);
        }
        return mInnerAdapter;
    }


    @Override
    protected void initData() {
        super.initData();

        isCanSelectNoCustomerMode = getIntent().getBooleanExtra(EXTRA_KEY_BOL_CAN_SELECT_NO_CUSTOMER_MODE,false);

        // The category key from the arguments is used only when the base class has no work
        // template entity. A missing key becomes an empty string before conversion.
        if (mMS137_WorkTemplateEntity == null) {
            String customerCategoryKey = BundleHelper.getArgs(this).getString("调用此类要求显示列表的类型KEY","");
            mCustormerCategoryKey = MS137_WorkTemplateEntity.convertPopRange2CustormerCategoryKey(customerCategoryKey);
        }
    }

    @Override
    protected boolean isCheXiaoMode() {
        // Either the intent flag or the base class's own rule is enough to turn the mode on.
        return getIntent().getBooleanExtra(EXTRA_KEY_BOL_IS_CHE_XIAO_MODE,false)||super.isCheXiaoMode();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CustomerEntity customerEntity = (CustomerEntity) parent.getAdapter().getItem(position);
        String customerSelectedJson = JsonUtils.toJson(customerEntity);
        LogEx.d(getClass().getSimpleName(), "onCustomerSelected", "json=", customerSelectedJson);

        // Reuses the incoming intent, so the caller's extras come back together with the selected
        // JSON.
        Intent intent = getIntent();
        intent.putExtra(EXTRA_KEY_STR_SELECT_CUSTOMER_JSON, customerSelectedJson);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void replaceAllAdapterList(@Nullable List<CustomerEntity> entities) {
        // The base class replaces the list first, so the adapter shows the empty result before the
        // prompt appears.
        super.replaceAllAdapterList(entities);
        // Both null and an empty list count as no results. For example, a load that returns 0
        // entries with the flag on shows the box, and OK returns an entity with a fixed name and
        // TID as RESULT_OK, which the listener delivers like a real pick.
        if(isCanSelectNoCustomerMode && (entities == null || entities.isEmpty())){
            MessageUtils.showOkMessageBox(this,"",TextUtils.getString(R.string.h1047), new OnNoRepeatDialogClickListener() {
                @Override
                protected void onClickEx(DialogInterface dialog, int which) {
                    LogEx.d(getClass().getSimpleName(), "当前位置无已录入到系统当中的门店");
                    CustomerEntity addressEntity=new CustomerEntity();
                    addressEntity.setCustomerName("附近无门店");
                    addressEntity.setTID("00000000-0000-0000-0000-000000000000");
                    Intent intent = getIntent();
                    intent.putExtra(EXTRA_KEY_STR_SELECT_CUSTOMER_JSON, JsonUtils.toJson(addressEntity));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    @Override
    public String getTitleName() {
        return "附近门店信息";
    }
}
