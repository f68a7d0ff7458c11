/*
 * Hosts a tabbed screen whose ViewPager pages are fragments created by class from a shared list,
 * kept in step with a RadioGroup: checking a tab moves the pager, and paging re-checks the tab.
 * The page list starts as a customer list followed by a customer map. readFromSharesInfo reshapes
 * that list from the downloaded-customer store when the screen is built and after each return from
 * the download settings screen. On resume a one-shot location request starts, and its first fix
 * goes to any map fragment. getIntent always carries the INTENT_EXTRA_KEY_BOL_IS_MNZGJH flag set
 * to true, and every page receives the intent extras as its arguments.
 */
package net.fentalio.vsfa.v103v.todayvisit;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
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

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v003v.component.DropDownListPopupWindow;
import net.fentalio.vsfa.v102v.customer.CustomerDownloadOnlineSettingActivity;
import net.fentalio.vsfa.v104v.work.LastVisitState;

/**
 * “今日拜访”（需要下载客户网店）
 */
@Deprecated
public class TodayVisitManagerActivity_Downloaded extends VSfaBaseActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener, LocationReceivedListener {

    /**
     * Intent extra key for a boolean flag; getIntent and the nested list fragment's startActivity
     * both set it to true.
     */
    public static final String INTENT_EXTRA_KEY_BOL_IS_MNZGJH = "判断是否为给蒙牛定制的主管检核的功能";
    /**
     * Intent extra key; onCreate checks only whether it is present, never its value, and opens
     * page 1 when it is.
     */
    public static final String INTENT_EXTRA_KEY_NEW_CUSTOMER_ID = "由新增客户传递的客户ID以便直接拜访";
    /**
     * Location client built in onCreate; it is started in onResumeNow and closed in onPause or
     * after the first valid fix.
     */
    private BaiduLocation mBaiduLocation;

    /**
     * Adds the flag to the intent from the base class, or to a new empty Intent when there is
     * none, so every caller sees it set to true, including the page adapter's getItem.
     */
    @Override
    public Intent getIntent() {
        Intent intent = super.getIntent();
        if(intent==null)
        {
            intent = new Intent();
        }
        intent.putExtra(INTENT_EXTRA_KEY_BOL_IS_MNZGJH,true);
        return intent;
    }

    /**
     * List page used by this screen: every entity loaded by the parent fragment is marked as not
     * local before it is shown, and every intent this fragment starts carries the flag set to
     * true.
     */
    public static class CustomerListFragment_DownloadedTemp extends CustomerListFragment_Downloaded
    {
        @Override
        protected List<TodayVisitItemEntity> getEntitys() {
            List<TodayVisitItemEntity> ret = super.getEntitys();
            for (TodayVisitItemEntity entity : ret) {
                entity.setLocalCustomer(false);
            }
            return ret;
        }
        @Override
        public void startActivity(final Intent intent) {
            intent.putExtra(INTENT_EXTRA_KEY_BOL_IS_MNZGJH,true);
            super.startActivity(intent);
        }
    }

    protected ArrayList<Class<?>> mStepFragmentClasses;
    /**
     * Built once and cached; the adapter receives this same list object, so its add and remove
     * calls change mStepFragmentClasses too.
     */
    protected ArrayList<Class<?>> getStepFragmentClasses() {
        if(mStepFragmentClasses == null) {
            mStepFragmentClasses = new ArrayList<>();
            mStepFragmentClasses.add(CustomerListFragment_DownloadedTemp.class);
            mStepFragmentClasses.add(CustomerMapFragment.class);
        }
        return mStepFragmentClasses;
    }
    protected TextView txvTitle;
    private Button btnRight;
    private ViewPager mViewPager;
    private RadioGroup mTabGroup;
    private VisitPageAdapter pagePadater;
    private RadioButton btnPlanned;
    private RadioButton btnUnPlanned;

    /**
     * Any return, whatever the request or result code, re-reads the downloaded customers so the
     * pages match what the download settings screen opened from btnRight fetched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        readFromSharesInfo();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the three tab buttons to pages 0, 1 and 2 with a smooth scroll; any other id is
        // ignored.
        if(checkedId == R.id.btnPlanned) {
            mViewPager.setCurrentItem(0, true);
        }
        else if(checkedId == R.id.btnUnPlanned) {
            mViewPager.setCurrentItem(1, true);
        }
        else if(checkedId == R.id.btnHaveDownCustomer) {
            mViewPager.setCurrentItem(2, true);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btnLeft) {
            onBackPressed();
        }else if(id == R.id.btnRight) {
            String lastVisitCustomerID;
            String lastVisitCustomerType;
            boolean lastVisitCustomerIsOutLine;
            LastVisitState state = new LastVisitState();
            lastVisitCustomerID = state.getLastVisitCustomerID();
            lastVisitCustomerType = state.getLastVisitCustomerType();
            lastVisitCustomerIsOutLine = state.getLastVisitCustomerIsOutLine();
            // A visit still recorded as unfinished blocks downloading: when both the last customer
            // ID and type are non-empty, a warning naming that customer, labelled OutLine or
            // InLine by getLastVisitCustomerIsOutLine, is shown and nothing is opened.
            if (!TextUtils.isEmpty(lastVisitCustomerID) && !TextUtils.isEmpty(lastVisitCustomerType)) {
                AlertDialogActivity.showOkMessageBox(TodayVisitManagerActivity_Downloaded.this, R.string.title_warning, getString(R.string.info_ExistUnFinishedVisitMsg, state.getLastVisitCustomerName(),lastVisitCustomerIsOutLine?getString(R.string.label_text_OutLine):getString(R.string.label_text_InLine)));
                return;
            }
            // Request code 0; onActivityResult does not check it and re-reads the downloaded
            // customers on any return.
            startActivityForResult(new Intent(this, CustomerDownloadOnlineSettingActivity.class), 0);
        }else if(id == R.id.txvTitle) {
            // The visitor-type picker opens only when there are at least two types to choose from.
            if(VSfaConfig.getVisitorTypes().size()<2){return;}
            DropDownListPopupWindow.show(txvTitle,VSfaConfig.getVisitorTypes(), new DropDownListPopupWindow.DropDownListPopupWindowListener() {
                @Override
                public int getPopupWindowHorizontalOffset(View view) {
                    // Integer division: a 300-pixel-wide title gives an offset of its left edge
                    // plus 50 and a popup 200 pixels wide, which centres the popup under the
                    // title.
                    return view.getLeft() + (view.getWidth()/3/2);
                }

                @Override
                public int getPopupWindowWidth(View view) {
                    return (view.getWidth())/3*2;
                }

                @Override
                public void onDropDownItemSelected(View view,KeyValueEntity currentSelectedItem) {
                    // Stores the chosen type in VSfaConfig and rebuilds the title so the new type
                    // name shows.
                    VSfaConfig.setCurrentVisitorType(currentSelectedItem);
                    refreshTitle();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manager_visit_activity);

        // OnNoRepeatClickListener wraps this activity, so clicks still end in onClick.
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));

        txvTitle = findViewById(R.id.txvTitle);
        txvTitle.setOnClickListener(new OnNoRepeatClickListener(this));

        btnRight = findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_download);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));

        mViewPager = findViewById(R.id.viewPager1);
        mViewPager.setOnPageChangeListener(this);
        // An offscreen limit equal to the page count keeps every page's fragment alive while
        // swiping.
        mViewPager.setOffscreenPageLimit(getStepFragmentClasses().size());
        pagePadater = new VisitPageAdapter(this , getStepFragmentClasses());
        mViewPager.setAdapter(pagePadater);

        mTabGroup = findViewById(R.id.radioGroup1);
        mTabGroup.setOnCheckedChangeListener(this);

        mBaiduLocation = new BaiduLocation(this);
        // Error toasts appear only when the GPS-detail setting is on, and the GPS provider is
        // switched off for this client.
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(false);

        btnPlanned = findViewById(R.id.btnPlanned);
        btnUnPlanned = findViewById(R.id.btnUnPlanned);

        // Must run after the adapter is set, because it edits pagePadater and reads the pager's
        // current item.
        readFromSharesInfo();

        if(getIntent().hasExtra(INTENT_EXTRA_KEY_NEW_CUSTOMER_ID)) {
            mViewPager.setCurrentItem(1,false);
        }
        // May finish the activity when no visitor type is configured.
        refreshTitle();
        findViewById(R.id.btnRight).setVisibility(View.VISIBLE);
        findViewById(R.id.radioGroup1).setVisibility(View.VISIBLE);
        MenuPermissionConfig.isCheXiaoNotChuCheOrDataNotDownloaded(this, true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The listener is detached while checking so that onCheckedChanged does not call
        // setCurrentItem back for this same page change; positions other than 0 and 1 leave the
        // tabs unchanged.
        mTabGroup.setOnCheckedChangeListener(null);
        switch (position) {
            case 0:
                mTabGroup.check(R.id.btnPlanned);
                break;
            case 1:
                mTabGroup.check(R.id.btnUnPlanned);
                break;
        }
        mTabGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onPause() {
        // Stops location updates whenever the screen leaves the foreground; onResumeNow starts
        // them again.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
    }

    private boolean isUnFinishedUpdateCurrentLocation = false;
    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        if(VSfaConfig.getIsGpsDetail()) {
            ToastEx.show(R.string.info_refresh_current_location);
        }
        // The flag becomes true as soon as any non-null fragment exists, so the early close below
        // runs only when the fragment manager holds none; the flag stays true until onResumeNow
        // resets it.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments!=null){
            for (Fragment fragment : fragments) {
                if(fragment==null){continue;}
                isUnFinishedUpdateCurrentLocation=true;
            }
        }
        if(!isUnFinishedUpdateCurrentLocation) {
            BaiduLocation.closeSilently(mBaiduLocation);
        }
        // Each map fragment gets the fix; other fragments are skipped.
        if(fragments!=null){
            for (Fragment fragment : fragments) {
                if(fragment instanceof CustomerMapFragment){
                    ((CustomerMapFragment) fragment).setCurrentLocationEx(location);
                }
            }
        }
        //第一次定位成功即关闭定位
        BaiduLocation.closeSilently(mBaiduLocation);
    }

    @Override
    protected void onResumeNow() {
        // Skipped when the location client is missing or the lessee config hides GPS; otherwise
        // the flag is reset and, after a reason prompt and once the location permissions are
        // granted, a request starts at GPSConfigEntity's base precision with this activity as
        // listener.
        if(mBaiduLocation != null && !CM01_LesseeCM.getGPSIsHidden()) {
            isUnFinishedUpdateCurrentLocation = false;
            PermissionUtils.showResonTipsThenRequestPermissions(getContext(), ()-> mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), TodayVisitManagerActivity_Downloaded.this), Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Pager adapter that builds each page from a fragment class; the class list is shared with the
     * activity and edited in place.
     */
    class VisitPageAdapter extends FragmentPagerAdapter {
        private final FragmentActivity mContext;
        private final List<Class<?>> mFragments;

        public VisitPageAdapter(FragmentActivity context, List<Class<?>> fragments) {
            super(context.getSupportFragmentManager());
            mContext = context;
            mFragments = fragments;
        }

        /**
         * Moves a class to the end: an existing entry is removed first, so the list never holds
         * the same class twice; for example [list, map] followed by add(map) stays [list, map].
         */
        public void add(Class<?> fragmentClass) {
            if(mFragments.contains(fragmentClass)) {
                mFragments.remove(fragmentClass);
            }
            mFragments.add(fragmentClass);
            notifyDataSetChanged();
        }

        /**
         * Removing a class that is not in the list changes nothing but still notifies the pager.
         */
        public void remove(Class<?> fragmentClass) {
            if(mFragments.contains(fragmentClass)) {
                mFragments.remove(fragmentClass);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
        @Override
        public Fragment getItem(int position) {
            // Creates each page fragment by class name with the activity's extras as arguments, so
            // every page gets the flag added in getIntent; FragmentPagerAdapter calls this only
            // when no fragment exists yet for that position.
            Bundle extras = getIntent().getExtras();
            return Fragment.instantiate(mContext,mFragments.get(position).getName(),extras);
        }
    }

    /**
     * With no downloaded customers, the pager first steps back to page 1 if it is past it, and
     * then the downloaded-customer list class is removed; otherwise the map class is moved to the
     * end of the page list. In both cases the offscreen limit is reset to the new page count.
     */
    public void readFromSharesInfo() {
        //读取下载客户信息
        if (InterfaceDownCustomer.getInstance().getDownloadedCustomers().isEmpty()) {
            if(mViewPager.getCurrentItem()>1) {
                mViewPager.setCurrentItem(1, true);
            }
            pagePadater.remove(CustomerListFragment_Downloaded.class);
            mViewPager.setOffscreenPageLimit(pagePadater.getCount());
        } else {
            pagePadater.remove(CustomerMapFragment.class);
            pagePadater.add(CustomerMapFragment.class);
            mViewPager.setOffscreenPageLimit(pagePadater.getCount());
        }
    }

    protected void refreshTitle(){
        // A visit cannot go ahead without any visitor type, so a long toast is shown and the
        // activity closes.
        if(VSfaConfig.getVisitorTypes().isEmpty()){
            ToastEx.makeTextAndShowLong(getString(R.string.info_WithoutCallerTypeCannotVisit));
            finish();
            return;
        }
        SpannableStringBuilder text = new SpannableStringBuilder();

        // With more than one type, a placeholder character is appended and drawn as a drop-down
        // arrow image; the label and type name are then inserted before it, and the span shifts
        // with the inserted text. The result is label（name▼）, or label（name） when there is only
        // one type.
        if(VSfaConfig.getVisitorTypes().size() > 1)
        {
            text.append('?');
            text.setSpan(new ImageSpan(this,R.drawable.ic_spinner_down,DynamicDrawableSpan.ALIGN_BASELINE),0,1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        text.insert(0,getString(R.string.label_ZhuGuanJianHe) + "（" + VSfaConfig.getCurrentVisitorTypeName() + "");

        text.append('）');
        txvTitle.setText(text);
    }
}
