/*
 * Shows today's customer visit lists as swipeable pages kept in step with a row of radio tabs,
 * with planned and unplanned pages first and an optional third page for downloaded customers. The
 * third page is added or removed by readFromSharesInfo, depending on download permission and
 * whether any downloaded customers exist; this runs on create and after every activity result. On
 * resume it asks for location permissions and starts a location fix, then passes each valid fix to
 * planned-list fragments. Location stops at pause, or sooner if no planned-list fragment has
 * reported an incomplete update since the last resume. The title shows the route name and current
 * visitor type, and offers a drop-down to switch type when more than one exists.
 */
package net.fentalio.vsfa.v103v.todayvisit;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import net.fentalio.framework.exception.LogEx;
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
import net.fentalio.vsfa.v002v.entity.MS20_Route_Entity;
import net.fentalio.vsfa.v003v.component.DropDownListPopupWindow;
import net.fentalio.vsfa.v102v.customer.CustomerDownloadOnlineSettingActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.LastVisitState;

/**
 * The activity is its own listener for pager pages, tab changes, clicks and location fixes, so tab
 * and page handlers must avoid re-triggering each other.
 */
public class TodayVisitManagerActivity extends VSfaBaseActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener, LocationReceivedListener {
	protected RadioButton btnPlanned;
	protected RadioButton btnUnPlanned;
	private BaiduLocation mBaiduLocation;
	private RadioButton btnHaveDownCustomer;
	private Button btnRight;
	private ViewPager mViewPager;
	private RadioGroup mTabGroup;
	private VisitPageAdapter pagePadater;
	protected TextView txvTitle;
	private View mNewCustomerItemView;
	protected ArrayList<Class<?>> mStepFragmentClasses;

	/**
	 * Builds the list once; the adapter keeps this same list object, so its add and remove calls
	 * also change what this method returns later.
	 */
	protected ArrayList<Class<?>> getStepFragmentClasses(){
		if(mStepFragmentClasses==null) {
			mStepFragmentClasses = new ArrayList<>();
			mStepFragmentClasses.add(CustomerListFragment_Planned.class);
			mStepFragmentClasses.add(CustomerListFragment_UnPlanned.class);
		}
		return mStepFragmentClasses;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Any returning activity, including the download settings screen, may change the
	    // downloaded customers, so the third tab and page are rebuilt whatever the request code.
	    readFromSharesInfo();
    }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Tab ids map to page indices 0, 1 and 2; index 2 exists only while the downloaded page is
		// in the adapter.
		if (checkedId == R.id.btnPlanned)
		{
			mViewPager.setCurrentItem(0, true);
		} else if (checkedId == R.id.btnUnPlanned)
		{
			mViewPager.setCurrentItem(1, true);
		} else if (checkedId == R.id.btnHaveDownCustomer)
		{
			mViewPager.setCurrentItem(2, true);
		}
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnRight:
                LastVisitState lastVisitState = new LastVisitState();
                String lastVisitCustomerID = lastVisitState.getLastVisitCustomerID();
                String lastVisitCustomerType = lastVisitState.getLastVisitCustomerType();
                boolean isOutLine = lastVisitState.getLastVisitCustomerIsOutLine();
                // Download is blocked while a previous visit is unfinished, meaning both its
                // customer ID and type are non-empty; the warning names that customer and whether
                // it was out-line or in-line.
                if (!TextUtils.isEmpty(lastVisitCustomerID) && !TextUtils.isEmpty(lastVisitCustomerType)) {
                    String tipMsg = getString(R.string.info_ExistUnFinishedVisitMsg,lastVisitState.getLastVisitCustomerName(),
                            isOutLine?getString(R.string.label_text_OutLine) : getString(R.string.label_text_InLine));
                    AlertDialogActivity.showOkMessageBox(this, R.string.title_warning,tipMsg);
                }
                else {
                    Intent intent = new Intent(this, CustomerDownloadOnlineSettingActivity.class);
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.txvTitle:
            	// With fewer than two visitor types there is nothing to switch to, and
            	// refreshTitle likewise omits the drop-down arrow.
            	if(VSfaConfig.getVisitorTypes().size()<2) return;
	            DropDownListPopupWindow.show(txvTitle,
			            VSfaConfig.getVisitorTypes(),
			            new DropDownListPopupWindow.DropDownListPopupWindowListener() {
		            @Override
		            public int getPopupWindowWidth(View view) {
			            // Divides before multiplying, so a 300px title gives 300 / 3 * 2 = 200px.
			            return view.getWidth() / 3 * 2;
		            }

		            @Override
		            public int getPopupWindowHorizontalOffset(View anchorView) {
			            // Centres the popup under the title: with left 0 and width 300 the offset
			            // is 300 / 3 / 2 = 50, which equals (300 - 200) / 2.
			            return anchorView.getLeft() + anchorView.getWidth() / 3 / 2;
		            }

		            @Override
		            public void onDropDownItemSelected(View downListView, KeyValueEntity itemData) {
			            VSfaConfig.setCurrentVisitorType(itemData);
			            refreshTitle();
		            }
	            });
                break;
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.today_visit);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));

        txvTitle = findViewById(R.id.txvTitle);
		txvTitle.setOnClickListener(new OnNoRepeatClickListener(this));

        btnRight = findViewById(R.id.btnRight);
		btnRight.setText(R.string.label_download);
        // Hidden at start; page selection and showRoHiddenDownload decide when it appears.
        btnRight.setVisibility(View.GONE);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));

		mViewPager = this.findViewById(R.id.viewPager1);
		mViewPager.setOnPageChangeListener(this);
		// At this point the list holds two classes; readFromSharesInfo resets the limit whenever
		// it changes the page count.
		mViewPager.setOffscreenPageLimit(getStepFragmentClasses().size());//保持所有页都是活动状态，不销毁

		pagePadater = new VisitPageAdapter(this,getStepFragmentClasses());
		mViewPager.setAdapter(pagePadater);
		mTabGroup = findViewById(R.id.radioGroup1);
		mTabGroup.setOnCheckedChangeListener(this);
		btnHaveDownCustomer=(RadioButton) findViewById(R.id.btnHaveDownCustomer);
		mBaiduLocation = new BaiduLocation(this);
    	// Error toasts from location appear only when the detailed GPS setting is on.
    	mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
		mBaiduLocation.setEnableGps(false);//false:关闭gps
		btnPlanned=(RadioButton) findViewById(R.id.btnPlanned);
		btnUnPlanned=(RadioButton) findViewById(R.id.btnUnPlanned);

		// Must run after the adapter, download tab and right button are assigned, since it uses
		// all three.
		readFromSharesInfo();

		// Only the presence of the extra matters here: it opens the unplanned page without
		// animation, and getItem also hands all extras to each fragment.
		if (getIntent().hasExtra(INTENT_EXTRA_KEY_NEW_CUSTOMER_ID)){
			mViewPager.setCurrentItem(1,false);
		}

		// May finish the activity if no visitor types are configured.
		refreshTitle();

        MenuPermissionConfig.isCheXiaoNotChuCheOrDataNotDownloaded(this,true);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Detaching the listener stops the programmatic check from reaching onCheckedChanged and
		// calling setCurrentItem again; it is reattached after the switch.
		mTabGroup.setOnCheckedChangeListener(null);
		switch (position) {
            case 0:
            	mTabGroup.check(R.id.btnPlanned);
            	btnRight.setVisibility(View.GONE);
                break;
            case 1:
            	mTabGroup.check(R.id.btnUnPlanned);
                // The planned page never shows the download button, the downloaded page always
                // does, and the unplanned page shows it only with download permission.
                showRoHiddenDownload();
                break;
            case 2:
                mTabGroup.check(R.id.btnHaveDownCustomer);
                btnRight.setVisibility(View.VISIBLE);
                break;
        }
		mTabGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	@Override
	protected void onPause() {
		// onResumeNow restarts location, so each pause and resume cycle begins a fresh fix.
		BaiduLocation.closeSilently(mBaiduLocation);
		super.onPause();
	}

	/**
	 * Set when a planned-list fragment returns false for a fix; only onResumeNow clears it, so
	 * once set, later fixes leave location running until pause.
	 */
	private boolean isUnFinishedUpdateCurrentLocation = false;
	@Override
	public void onReceivedValidLocation(Object sender, LocationEx location) {
		if(VSfaConfig.getIsGpsDetail())
		{
			ToastEx.show(R.string.info_refresh_current_location);
		}
		// Only planned-list fragments receive the fix; other fragments and null entries are
		// skipped.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if(fragments!=null) {
			for (Fragment frg : fragments) {
				if (frg == null) continue;
				if (frg instanceof CustomerListFragment_Planned) {
					if(!((CustomerListFragment_Planned) frg).onReceivedValidLocation(location)) {
						isUnFinishedUpdateCurrentLocation = true;
					}
				}
			}
		}
		if(isUnFinishedUpdateCurrentLocation)
		{
			return;
		}
		BaiduLocation.closeSilently(mBaiduLocation);
	}

	@Override
	protected void onResumeNow() {
		// Skipped when the lessee setting hides GPS; otherwise the fix starts in the callback
		// given to the permission helper, using the base precision from a new GPS config.
		if (mBaiduLocation != null && !CM01_LesseeCM.getGPSIsHidden())
		{
			isUnFinishedUpdateCurrentLocation = false;
			PermissionUtils.showResonTipsThenRequestPermissions(getContext(),
					() -> mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), TodayVisitManagerActivity.this),
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION
			);
		}
	}

	@Override
	protected void onWindowFirstShowed() {
		// Opens the context menu of the new-customer item once the window first appears, if a
		// fragment has registered that view.
		if (mNewCustomerItemView != null)
		{
			openContextMenu(mNewCustomerItemView);
		}
	}

	/**
	 * Creates pages from the shared class list by class name; position in that list decides tab
	 * index.
	 */
	class VisitPageAdapter extends FragmentPagerAdapter{
		private final FragmentActivity mContext;
		private final List<Class<?>> mFragments;

		public VisitPageAdapter(FragmentActivity context, List<Class<?>> fragments) {
			super(context.getSupportFragmentManager());
			this.mContext = context;
			this.mFragments = fragments;
		}

		public void add(Class<?> fragment){
			// Removing before appending moves an existing class to the end, so no class appears
			// twice and the downloaded page stays at index 2 after the two fixed pages.
			if(mFragments.contains(fragment))
			{
				mFragments.remove(fragment);
			}
			mFragments.add(fragment);
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}
		
		@Override
		public Fragment getItem(int position) {
			// Every page gets the activity's intent extras as arguments, such as the new customer
			// ID.
			Bundle arguments = TodayVisitManagerActivity.this.getIntent().getExtras();
			return Fragment.instantiate(mContext, mFragments.get(position).getName(),arguments);
		}

		public void remove(Class<?> fragmentClass) {
			if(mFragments.contains(fragmentClass))
			{
				mFragments.remove(fragmentClass);
			}
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Used as an intent extra key; onCreate checks only whether it is present.
	 */
	public static final String INTENT_EXTRA_KEY_NEW_CUSTOMER_ID = "由新增客户传递的客户ID以便直接拜访";

	public void readFromSharesInfo() {
		// Without download permission nothing is added, so the downloaded page never appears and
		// only the button and tab are hidden.
		if (isHaveDownloadPrivileges()) {
			List<CustomerEntity> customerIds =InterfaceDownCustomer.getInstance().getDownloadedCustomers();
			if (customerIds.isEmpty()) {
				// Moves the pager off index 2 before that page is removed, so it is not left on a
				// missing page.
				if (mViewPager.getCurrentItem() > 1) {
		            mViewPager.setCurrentItem(1, true);
			    }
			    btnHaveDownCustomer.setVisibility(View.GONE);
			    pagePadater.remove(CustomerListFragment_Downloaded.class);
		        // Resets the kept-alive page count to the new total, for example 2 after removal
		        // or 3 after adding.
		        mViewPager.setOffscreenPageLimit(pagePadater.getCount());
			}else{
		        btnHaveDownCustomer.setVisibility(View.VISIBLE);
		        // The tab label is formatted with the customer count, for example 5 downloaded
		        // customers gives the label filled with 5.
		        btnHaveDownCustomer.setText(TextUtils.getString(R.string.label_HaveDown,customerIds.size()));
		        pagePadater.add(CustomerListFragment_Downloaded.class);
				mViewPager.setOffscreenPageLimit(pagePadater.getCount());
			}
			// Planned-list fragments reload after the page set changes.
			refreshAllFragments();
		} else {
			btnRight.setVisibility(View.GONE);
			btnHaveDownCustomer.setVisibility(View.GONE);
		}
	}
	private void refreshAllFragments() {
		List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
		if(fragments!=null && !fragments.isEmpty()) {
			for (Fragment frg : fragments) {
				if (frg instanceof CustomerListFragment_Planned) {
					try {
						((CustomerListFragment_Planned) frg).refreshFragment();
					} catch (Exception e) {
						// Each fragment's failure is logged and the loop goes on, so one failing
						// refresh does not stop the rest.
						LogEx.e(getClass().getSimpleName(), e);
					}
				}
			}
		}
	}

    protected void refreshTitle() {
        // With no visitor types no visit is possible, so the activity closes.
        if(VSfaConfig.getVisitorTypes().isEmpty()){
	        ToastEx.makeTextAndShowLong(getString(R.string.info_WithoutCallerTypeCannotVisit));
	        this.finish();
	        return;
        }
    	SpannableStringBuilder txt=new SpannableStringBuilder();
	    if(VSfaConfig.getVisitorTypes().size()>1){
		    // The placeholder character is drawn as the drop-down arrow; the later inserts at
		    // index 0 shift the span with it, giving route name, "（", type name, arrow, then "）".
		    txt.append('?');
		    txt.setSpan(new ImageSpan(this,R.drawable.ic_spinner_down,ImageSpan.ALIGN_BASELINE),
				    0,1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    txt.insert(0,VSfaConfig.getCurrentVisitorTypeName());
        txt.insert(0,"（");
	    // The route name comes from today's selected route ID.
	    txt.insert(0,MS20_Route_Entity.Dao.getCurrentVisitRouteName(CustomerListFragment_RouteSelected.getState().getTodaySelectedRouteId()));
        txt.append('）');
        txvTitle.setText(txt);
    }

	/**
	 * 当显示新增按钮时PopMenu菜单弹出用到此方法
	 */
	public void setNewCustomerItemView(View newCustomerItemView) {
		// Kept until onWindowFirstShowed, which opens its context menu.
		mNewCustomerItemView = newCustomerItemView;
	}

	public static boolean isHaveDownloadPrivileges(){
		// One menu-permission code controls both the download button and the downloaded-customers
		// tab.
		return MenuPermissionConfig.isCurrentRoleHaveMenu("KHXZ01");
	}

	/**
	 * Called when the unplanned page is selected, the only page where the button depends on
	 * permission.
	 */
	public void showRoHiddenDownload(){
		if(isHaveDownloadPrivileges()){
			btnRight.setVisibility(View.VISIBLE);
		}else{
			btnRight.setVisibility(View.GONE);
		}
	}
}
