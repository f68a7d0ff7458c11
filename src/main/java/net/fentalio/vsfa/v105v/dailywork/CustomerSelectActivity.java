/*
 * Shows customer lists in a ViewPager, with a radio group acting as its tab bar. The first page is
 * always the all-customers fragment. A second page of downloaded customers is added when the user
 * has download privileges. On each resume, once location permission is granted, a location request
 * starts. Each valid fix goes to the all-customers fragments, and the location client is closed
 * once none of them refuses it, or when the activity pauses. Fragments report their counts back
 * through reportCustomerCount to set the tab labels. The intent extras also become the arguments
 * of every page fragment.
 */
package net.fentalio.vsfa.v105v.dailywork;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v102v.customer.CustomerDownloadOnlineSettingActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitManagerActivity;

@Deprecated
public class CustomerSelectActivity extends VSfaBaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener, LocationReceivedListener {
    protected ViewPager viewPager1;
    private RadioGroup radioGroup1;
    private RadioButton btnCurrentCustomer;
    private RadioButton btnHaveDoneCustomer;
    private Bundle bundle;
    protected CustomerPageAdapter customerPageAdapter;
    private Button btnRight;
    private boolean isUnFinishedUpdateCurrentLocation = false;
    private BaiduLocation mBaiduLocation;

    /**
     * A new mutable list is built on every call. CustomerPageAdapter.add appends to it later, so
     * it must not be an unmodifiable list.
     */
    protected final ArrayList<Class<?>> getStepFragmentClasses() {
        ArrayList<Class<?>> list = new ArrayList<>();
        list.add(CustomerSelectListFragment_All.class);
        return list;
    }

    public static final String EXTRA_KEY_STR_NEXT_ACTIVITY_CLASS_NAME = "选择一个客户之后需要跳转到下一个Activity的Class.getName()";
    public static final String EXTRA_KEY_STR_CUSTOMER_NAME = "接收“选择客户的界面”传递过来的CUSTOMER_NAME";
    public static final String EXTRA_KEY_STR_CUSTOMER_ID = "接收“选择客户的客户界面”传递过来的CUSTOMER_ID";

    public static final String EXTRA_KEY_STR_LIST_TYPE = "调用此类要求显示列表的类型KEY";


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnLeft) {
            this.onBackPressed();
        } else if (id == R.id.btnRight) {
            // Request code 0 is not checked: onActivityResult reloads on any RESULT_OK.
            startActivityForResult(new Intent(this, CustomerDownloadOnlineSettingActivity.class), 0);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dailywork_customer_select);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));

        TextView txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText(TextUtils.getString(R.string.z2226));
        // The same extras are handed to every page fragment by CustomerPageAdapter.getItem.
        bundle = getIntent().getExtras();
        // Only list types 1 and 2 replace the default title; any other value keeps the title set
        // just above.
        switch (bundle.getInt(EXTRA_KEY_STR_LIST_TYPE)) {
            case 1:
                txvTitle.setText(R.string.title_order_add_selected_customer);
                break;
            case 2:
                txvTitle.setText(R.string.info_choose_dealer);
                break;
        }
        txvTitle.setOnClickListener(new OnNoRepeatClickListener(this));

        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_download);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));

        radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
        radioGroup1.setOnCheckedChangeListener(this);

        btnCurrentCustomer = (RadioButton) findViewById(R.id.btnCurrentCustomer);
        btnHaveDoneCustomer = (RadioButton) findViewById(R.id.btnHaveDoneCustomer);

        viewPager1 = (ViewPager) findViewById(R.id.viewPager1);
        viewPager1.setOnPageChangeListener(this);
        viewPager1.setCurrentItem(0);

        // Network location only, with GPS off. Error toasts appear only in GPS detail mode.
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(false);

        customerPageAdapter = new CustomerPageAdapter(this, getStepFragmentClasses());
        viewPager1.setAdapter(customerPageAdapter);

        // Must run after the adapter exists, because it may add the downloaded page to it.
        readFromSharesInfo();
    }

    @Override
    public void onPageSelected(int position) {
        // Detached so the check below does not call onCheckedChanged and set the page again, which
        // would loop between the two listeners.
        radioGroup1.setOnCheckedChangeListener(null);
        switch (position) {
            case 0:
                radioGroup1.check(R.id.btnCurrentCustomer);
                break;
            case 1:
                radioGroup1.check(R.id.btnHaveDoneCustomer);
                break;
            default:
                break;
        }
        radioGroup1.setOnCheckedChangeListener(this);
    }


    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.btnCurrentCustomer) {
            viewPager1.setCurrentItem(0, true);
        } else if (checkedId == R.id.btnHaveDoneCustomer) {
            // Page 1 exists only when readFromSharesInfo added the downloaded page.
            viewPager1.setCurrentItem(1, true);
        }
    }

    @Override
    protected void onPause() {
        // Stops location updates while the activity is in the background. onResumeNow starts a new
        // request.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx locationEx) {
        if (VSfaConfig.getIsGpsDetail())
            ToastEx.show(R.string.info_refresh_current_location);

        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list != null) {
            for (Fragment fragment : list) {
                // Only all-customers fragments get the fix. If any of them returns false, the flag
                // is set and the client stays open for later fixes. The flag is reset only in
                // onResumeNow, so after one refusal the client keeps running until the next pause.
                if (fragment != null && fragment instanceof CustomerSelectListFragment_All && !((CustomerSelectListFragment_All) fragment).onReceivedValidLocation(this, locationEx)) {
                    isUnFinishedUpdateCurrentLocation = true;
                }
            }
        }
        if (!isUnFinishedUpdateCurrentLocation)
            BaiduLocation.closeSilently(mBaiduLocation);
    }

    @Override
    protected void onResumeNow() {
        // Cleared before each new request, so a refusal from a previous session does not keep the
        // client open.
        isUnFinishedUpdateCurrentLocation = false;
        // The location request runs only after the helper has obtained the coarse and fine
        // location permissions. The precision comes from a default GPSConfigEntity.
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(),
                () -> mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), CustomerSelectActivity.this),
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            readFromSharesInfo();
        }
    }

    private void readFromSharesInfo() {
        // Also runs after a successful download. Because add removes and re-appends the class, the
        // downloaded page is not duplicated. The offscreen limit equals the page count (2 with
        // both pages), so every page fragment stays alive.
        if (TodayVisitManagerActivity.isHaveDownloadPrivileges()) {
            List<CustomerEntity> downloadedCustomers = InterfaceDownCustomer.getInstance().getDownloadedCustomers();
            btnHaveDoneCustomer.setVisibility(View.VISIBLE);
            btnHaveDoneCustomer.setText(TextUtils.getString(R.string.label_HaveDown, Integer.valueOf(downloadedCustomers.size())));
            customerPageAdapter.add(CustomerSelectListFragment_Downloaded.class);
            viewPager1.setOffscreenPageLimit(customerPageAdapter.getCount());
        } else {
            btnRight.setVisibility(View.GONE);
            btnHaveDoneCustomer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows one number when both counts match, otherwise "need/total"; e.g. 3 and 10 give "3/10".
     * Any fragment other than the downloaded one updates the first tab.
     */
    protected void reportCustomerCount(Fragment fragment, int needSyncRecordCount, int recordCount) {
        if (fragment instanceof CustomerSelectListFragment_Downloaded) {
            if (needSyncRecordCount == recordCount) {
                btnHaveDoneCustomer.setText(TextUtils.getString(R.string.label_HaveDown, Integer.valueOf(recordCount)));
            } else {
                btnHaveDoneCustomer.setText(TextUtils.getString(R.string.label_HaveDown, needSyncRecordCount + "/" + recordCount));
            }
        } else {
            if (needSyncRecordCount == recordCount) {
                btnCurrentCustomer.setText(TextUtils.getString(R.string.label_UnPlanned, Integer.valueOf(recordCount)));
            } else {
                btnCurrentCustomer.setText(TextUtils.getString(R.string.label_UnPlanned, needSyncRecordCount + "/" + recordCount));
            }
        }
        showRoHiddenDown();
    }

    public void showRoHiddenDown() {
        // Reapplies visibility after every count report, so the download button and tab follow the
        // current privilege state.
        if (TodayVisitManagerActivity.isHaveDownloadPrivileges()) {
            btnRight.setVisibility(View.VISIBLE);
            btnHaveDoneCustomer.setVisibility(View.VISIBLE);
        } else {
            btnRight.setVisibility(View.GONE);
            btnHaveDoneCustomer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds pages from a list of fragment classes rather than instances. The list is owned by the
     * adapter and grows through add.
     */
    public class CustomerPageAdapter extends FragmentPagerAdapter {

        protected final FragmentActivity mContext;
        protected final List<Class<?>> mFragments;

        public CustomerPageAdapter(FragmentActivity context, List<Class<?>> fragments) {
            super(context.getSupportFragmentManager());
            this.mContext = context;
            this.mFragments = fragments;
        }

        public void add(Class<?> fragmentClass) {
            // Removing first moves an existing class to the end, so e.g. [All, Downloaded] plus
            // Downloaded still gives two pages.
            if (mFragments.contains(fragmentClass)) {
                mFragments.remove(fragmentClass);
            }
            mFragments.add(fragmentClass);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Creates the fragment by class name through reflection, so each page class needs a
            // public no-argument constructor. The activity's extras are passed as its arguments.
            return Fragment.instantiate(mContext, mFragments.get(position).getName(), bundle);
        }
    }
}
