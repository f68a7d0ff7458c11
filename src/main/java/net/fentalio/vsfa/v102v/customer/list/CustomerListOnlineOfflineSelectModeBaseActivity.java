/*
 * Hosts two customer-list pages in a swipeable pager, the online list at index 0 and the offline
 * list at index 1, with a radio group above kept in step with the page. onCreate builds the views
 * and then, once the radio group has a size, runs onPageSelected(0) by hand for the first page.
 * Swiping and tapping feed each other: onPageSelected checks the matching radio button, and
 * onCheckedChanged moves the pager. Customer clicks on either page reach the abstract
 * onCustomerSelected through listeners set in onAttachFragment, and the subclass supplies the
 * title through getTitleName.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.Runnable2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v003v.component.ViewPagerEx;
import net.fentalio.vsfa.v031v.worktemplate.type04.ManagerDownPagerAdapter;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public abstract class CustomerListOnlineOfflineSelectModeBaseActivity extends VSfaBaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
    public static final String TAG = "CustomerListOnlineOfflineSelectModeBaseActivity";
    public RadioGroup radioGroup;
    public RadioButton btnOffLine;
    public RadioButton btnOnLine;
    public ViewPagerEx mViewPager;

    public ManagerDownPagerAdapter mManagerDownPagerAdapter;
    /**
     * Index of the page last passed to onPageSelected; starts at 0 to match the first page.
     */
    public int mSelectPageIndex = 0;
    /**
     * Appends the count and a closing ")" to the tab's string resource; index 0 updates the online
     * button, 1 the offline button, and any other index does nothing. For example pageIndex 1 with
     * customerCount 12 gives the offline button its resource text followed by "12)".
     */
    public void changeTitleBarCount(int pageIndex, int customerCount) {
        if(pageIndex==0) {
            btnOnLine.setText(TextUtils.getString(R.string.z2056) + customerCount + ")");
        }else if(pageIndex==1) {
            btnOffLine.setText(TextUtils.getString(R.string.z2179) + customerCount + ")");
        }
    }

    /**
     * The list order fixes the page indices used throughout this class; a new list is built on
     * each call.
     */
    private List<Class<?>> getFragmentClasses() {
        List<Class<?>> fragmentClasses = new ArrayList<>();
        fragmentClasses.add(CustomerListOnlineFragment.class);
        fragmentClasses.add(CustomerListOfflineFragment.class);
        return fragmentClasses;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Listeners are set when the fragment attaches, so fragments the manager recreates get
        // them too; the online list passes hasLocalID false and the offline list true.
        if(fragment instanceof CustomerListOnlineFragment) {
            CustomerListOnlineFragment customerListOnlineFragment = (CustomerListOnlineFragment) fragment;
            customerListOnlineFragment.setOnCustomerClickListener(new Runnable2<BaseAdapterEx<?>, CustomerEntity>() {
                @Override
                public void run(BaseAdapterEx<?> baseAdapterEx, CustomerEntity customerEntity) {
                    onCustomerSelected(customerEntity, false);
                }
            });
        }else if(fragment instanceof CustomerListOfflineFragment) {
            CustomerListOfflineFragment customerListOfflineFragment = (CustomerListOfflineFragment) fragment;
            customerListOfflineFragment.setOnCustomerClickListener(new Runnable2<BaseAdapterEx<?>, CustomerEntity>() {
                @Override
                public void run(BaseAdapterEx<?> baseAdapterEx, CustomerEntity customerEntity) {
                    onCustomerSelected(customerEntity, true);
                }
            });
        }
    }

    public abstract void onCustomerSelected(CustomerEntity customerEntity, boolean hasLocalID);

    private void initView() {
        getView(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        getTextView(R.id.txvTitle).setText(getTitleName());
        getImageButton(R.id.imgBtnAdd).setVisibility(View.GONE);
        getImageButton(R.id.imgBtnSearch).setVisibility(View.GONE);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(this);
        btnOffLine = getRadioButton(R.id.btnOffLine);
        btnOnLine = getRadioButton(R.id.btnOnLine);

        mViewPager = (ViewPagerEx) getView(R.id.viewPager);
        // The limit equals the page count, two, so the pager keeps both pages loaded instead of
        // destroying the one off screen.
        mViewPager.setOffscreenPageLimit(getFragmentClasses().size());
        mViewPager.setAdapter(mManagerDownPagerAdapter = new ManagerDownPagerAdapter(this, getFragmentClasses()));
        mViewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.btnOnLine) {
            mViewPager.setCurrentItem(0, true);
        } else if (checkedId == R.id.btnOffLine) {
            mViewPager.setCurrentItem(1, true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnLeft) {
            // Only the back button is wired to this listener, through OnNoRepeatClickListener in
            // initView.
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_type_04_visit);
        initView();
        // The pager does not report its starting page through onPageSelected, so the first page is
        // selected here once the radio group has been laid out.
        ViewUtils.runOnSizeReady(radioGroup, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                onPageSelected(0);
                return true;
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Looks first for a fragment the manager already holds whose int argument under this key
     * equals pagerIndex; the default -1 keeps fragments without that argument from matching. Only
     * when none matches does it fall back to the adapter.
     */
    private VSfaBaseFragment getFragmentInstance(int pagerIndex) {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof VSfaBaseFragment && fragment.getArguments() != null &&
                    fragment.getArguments().getInt("ManagerDownPagerAdapter每一个fragmnt当前位置", -1) == (pagerIndex)) {
                return (VSfaBaseFragment) fragment;
            }
        }

        return (VSfaBaseFragment) mManagerDownPagerAdapter.getItemAndCache(pagerIndex);
    }

    @Override
    public void onPageSelected(final int position) {
        // Assumes the radio group's children are RadioButtons in page order; checking one here
        // fires onCheckedChanged, which asks the pager for the page it is already on.
        RadioButton rd = (RadioButton) radioGroup.getChildAt(position);
        rd.setChecked(true);

        mSelectPageIndex = position;
        final VSfaBaseFragment fragmentNow = getFragmentInstance(position);
        // A fragment that is not yet visible gets performPageSelected later, from the
        // self-reposting Runnable below.
        if(fragmentNow != null){
            if(fragmentNow.isVisible()) {
                LogEx.d("页面生命周期监测",TAG, "id=", Integer.toHexString(fragmentNow.hashCode()),"Now=", fragmentNow.getClass().getSimpleName(), "performPageSelected","isVisible=true");
                fragmentNow.performPageSelected();
            }else{
                LogEx.w("页面生命周期监测",TAG, "id=", Integer.toHexString(fragmentNow.hashCode()), "fragmentNow=", fragmentNow.getClass().getSimpleName(), "performPageSelected","isVisible=false","当前界面居然还不可见?!");
                // Retry with growing delays until the fragment becomes visible
                getWindow().getDecorView().postDelayed(new Runnable() {
                    public int totalCount = 1;
                    @Override
                    public void run() {
                        if(fragmentNow.isVisible()){
                            LogEx.w("页面生命周期监测",TAG, "id=", Integer.toHexString(fragmentNow.hashCode()), "Now=", fragmentNow.getClass().getSimpleName(), "performPageSelected","isVisible=true","经过等待终于等到界面可见了", "totalCount=",totalCount);
                            fragmentNow.performPageSelected();
                        } else if(totalCount++<=5){
                            LogEx.d("页面生命周期监测",TAG, "id=", Integer.toHexString(fragmentNow.hashCode()), "Now=",fragmentNow.getClass().getSimpleName(), "performPageSelected","isVisible=false","界面还是不可见,继续等待", "totalCount=",totalCount);
                            getWindow().getDecorView().postDelayed(this, totalCount*100);
                        }else{
                            LogEx.w("页面生命周期监测",TAG, "id=", Integer.toHexString(fragmentNow.hashCode()), "Now=",fragmentNow.getClass().getSimpleName(), "performPageSelected","isVisible=false","等了3次界面还是不可见!!!","totalCount=",totalCount);
                        }
                    }
                }, 100);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public abstract String getTitleName();
}
