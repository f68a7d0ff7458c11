/*
 * Shows a visit screen for one work template with two pages: page 0 is the online customer
 * fragment and page 1 the offline one. The radio group and the ViewPager keep each other in step,
 * and each page selection calls performPageSelected on that page's fragment, retrying with delays
 * until the fragment is visible. The template entity is parsed from a JSON intent extra and is
 * required; it supplies the title, the config flags and the TID used for visit state. The add
 * button opens the nearby-customer list only when the network is up and no unfinished visit is
 * recorded. The scan button reads a QR code and hands its customer ID to the online fragment.
 */
package net.fentalio.vsfa.v031v.worktemplate.type04;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v003v.component.QRCode;
import net.fentalio.vsfa.v003v.component.ViewPagerEx;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepState;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitingCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromRouteVisitActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerStandaloneServerManager;
import net.fentalio.vsfa.v102v.customer.list.OtherSysCustomersManager;

public class WorkType04MainVisitActivity extends VSfaBaseActivity implements View.OnClickListener,
RadioGroup.OnCheckedChangeListener,
        ViewPager.OnPageChangeListener
{
    private static final String TAG = WorkType04MainVisitActivity.class.getSimpleName();
    private RadioButton btnOffLine;
    private RadioButton btnOnLine;
    private ImageButton imgBtnSearch;
    private ImageButton imgBtnAdd;
    private RadioGroup radioGroup;
    private ViewPagerEx mViewPager;
    private ManagerDownPagerAdapter mManagerDownPagerAdapter;
    private WorkStepState mWorkStepState;

    private int mSelectPageIndex = 0;

    /**
     * itemId 0 relabels the online tab and 1 the offline tab; other IDs are ignored. The label is
     * the string resource plus the count plus ")", so a count of 7 ends in "7)".
     */
    public void changeTitleBarCount(int itemId, int dataCount) {
        if(itemId == 0) {
            btnOnLine.setText(TextUtils.getString(R.string.z2056) + dataCount + ")");
        } else if (itemId == 1) {
            btnOffLine.setText(TextUtils.getString(R.string.z2179) + dataCount + ")");
        }
    }

    /**
     * The list order fixes page positions: index 0 is online and index 1 is offline.
     * onCheckedChanged, changeTitleBarCount and onPageSelected all rely on that order.
     */
    private List<Class<?>> getFragmentClasses() {
        List<Class<?>> classes = new ArrayList<>();
        classes.add(WorkType04OnLineFragment.class);
        classes.add(WorkType04OffLineFragment.class);
        return classes;
    }

    /**
     * Reuses an already attached fragment whose int argument under this key equals position. The
     * -1 default can never match a real page. If none is attached, it falls back to the adapter's
     * getItemAndCache.
     */
    private VSfaBaseFragment getFragmentInstance(int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof VSfaBaseFragment &&
                    fragment.getArguments() != null) {
                int pos = fragment.getArguments().getInt("ManagerDownPagerAdapter每一个fragmnt当前位置", -1);
                if (pos == position)
                    return (VSfaBaseFragment) fragment;
            }
        }

        return (VSfaBaseFragment) mManagerDownPagerAdapter.getItemAndCache(position);
    }

    /**
     * Created once per activity from the template TID and then reused for the unfinished-visit
     * checks in onClick.
     */
    private WorkStepState getLastWorkStepState() {
        if (mWorkStepState != null)
            return mWorkStepState;

        return mWorkStepState = new WorkStepState(getMS137_WorkTemplateEntity().getTID());
    }

    /**
     * Parsed from the intent extra on first use and cached. A missing or unparsable extra throws a
     * RuntimeException, so initView and every later caller require the activity to be started with
     * that extra.
     */
    @NonNull
    public MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        if(mMS137_WorkTemplateEntity == null)
        {
            mMS137_WorkTemplateEntity = JsonUtils.fromJson(getIntent().getStringExtra("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
        }
        if(mMS137_WorkTemplateEntity == null)
        {
            throw new RuntimeException("理论上此模块必须从多入口配置打开,可是现在却拿不到MS137WorkTemplate表配置");
        }
        return mMS137_WorkTemplateEntity;
    }
    private MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;


    private void initView() {
        getView(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        getTextView(R.id.txvTitle).setText(getMS137_WorkTemplateEntity().getWorkTemplateName());
        imgBtnAdd = getImageButton(R.id.imgBtnAdd);
        imgBtnAdd.setOnClickListener(new OnNoRepeatClickListener(this));
        imgBtnAdd.setVisibility(MenuPermissionConfig.isCurrentRoleHadCustomerAddPermission() ? View.VISIBLE : View.GONE);

        btnOffLine = getRadioButton(R.id.btnOffLine);
        btnOnLine = getRadioButton(R.id.btnOnLine);
        imgBtnSearch = getImageButton(R.id.imgBtnSearch);
        imgBtnSearch.setImageResource(R.drawable.ic_qrcode_scan);
        imgBtnSearch.setVisibility(View.VISIBLE);
        imgBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onScanClick();
            }
        });
        // With the add button gone, the scan button drops its right margin.
        if(imgBtnAdd.getVisibility() == View.GONE)
            ViewUtils.setMarginRight(imgBtnSearch, 0);
        radioGroup = findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(this);

        mViewPager = (ViewPagerEx) getView(R.id.viewPager);
        // The limit equals the page count (2), so the ViewPager keeps both fragments alive while
        // paging.
        mViewPager.setOffscreenPageLimit(getFragmentClasses().size());
        // The adapter gets its own list instance, built in the same order as the one whose size
        // sets the offscreen limit.
        mManagerDownPagerAdapter = new ManagerDownPagerAdapter(this, getFragmentClasses());
        mViewPager.setAdapter(mManagerDownPagerAdapter);
        mViewPager.addOnPageChangeListener(this);
        // When the template config disables the offline list, or the standalone-server mode is on,
        // the tab bar is hidden and swiping is turned off. The user then cannot leave page 0 by
        // tab or swipe.
        if(getMS137_WorkTemplateEntity().getConfigObjectAsObject().isDisableOfflineListAndHideTabBar()
            || CustomerStandaloneServerManager.isEnable())
        {
            radioGroup.setVisibility(View.GONE);
            mViewPager.setPagingEnabled(false);
        }
    }

    /**
     * Maps the checked radio ID to its page index. This call and onPageSelected set each other,
     * but re-selecting the current page or re-checking the checked button does not fire again.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (i == R.id.btnOnLine)
            mViewPager.setCurrentItem(0, true);
        else if (i == R.id.btnOffLine)
            mViewPager.setCurrentItem(1, true);
    }

    @Override
    public void onClick(View view) {
        int flag = view.getId();
        if (flag == R.id.btnLeft) {
            onBackPressed();
        } else if (flag == R.id.imgBtnAdd) {
            // The network check comes first. After that, a stored last-visit customer ID blocks
            // adding and shows that customer's name in the warning, so a new visit cannot start
            // while one is unfinished.
            if (!NetUtils.checkNetworkIsAvailable(this)) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1440));
                return;
            } else if (getLastWorkStepState() != null && !TextUtils.isEmpty(getLastWorkStepState().getLastVisitCustomerID())) {
                AlertDialogActivity.showOkMessageBox(this,
                        R.string.title_warning,
                        getString(R.string.info_ExistUnFinishedWorkMsg,
                                getLastWorkStepState().getLastVisitCustomerName()));
                return;
            }
            Intent intent = new Intent(this, CustomerListNearbyFromRouteVisitActivity.class);
            // Forwards this activity's arguments, so the customer list opens with the same
            // context.
            intent.putExtras(BundleHelper.getArgs(this));
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_type_04_visit);
        initView();
        // ViewPager sends no onPageSelected for the initial page, so page 0 is selected by hand
        // once the radio group has a size. Its fragment then receives performPageSelected as well.
        ViewUtils.runOnSizeReady(radioGroup, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                onPageSelected(0);
                return true;
            }
        });
        // Requests the other-system customers only when that feature is on and no customer is
        // currently being visited under this template's TID. The radius comes from the template
        // config's DefaultSearchRadius, and onBackPressed is passed as one of the callbacks.
        if(OtherSysCustomersManager.isEnableOtherSysCustomersFromXW() &&
                WorkStepVisitingCustomerState.getVisitingCustomerEntityByMs137Id(
                        getMS137_WorkTemplateEntity().getTID()) == null){
            OtherSysCustomersManager.requestOnlineForXW(this, "onCreate",
                    null,
                    Utils.obj2int(getMS137_WorkTemplateEntity().getConfigObjectAsObject().DefaultSearchRadius),
                    this::onBackPressed,
                    null);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        ((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
        mSelectPageIndex = position;
        final VSfaBaseFragment fragmentNow = getFragmentInstance(mSelectPageIndex);
        if(fragmentNow == null)
        {
            return;
        }
        // A visible fragment is notified right away; otherwise the notification is retried on the
        // decor view.
        if(fragmentNow.isVisible())
        {
            LogEx.d("页面生命周期监测", TAG, "id=", Integer.toHexString(fragmentNow.hashCode()), "Now=", fragmentNow.getClass().getSimpleName(), "performPageSelected", "isVisible=true");
            fragmentNow.performPageSelected();
        }
        else
        {
            LogEx.w("页面生命周期监测", TAG, "id=", Integer.toHexString(fragmentNow.hashCode()), "fragmentNow=", fragmentNow.getClass().getSimpleName(), "performPageSelected", "isVisible=false", "当前界面居然还不可见?!");
            getWindow().getDecorView().postDelayed(new Runnable() {
                // Counts attempts and sets the growing delay between them.
                int totalCount = 1;
                @Override
                public void run() {
                    if (fragmentNow.isVisible()) {
                        LogEx.w("页面生命周期监测", TAG, "id=", Integer.toHexString(fragmentNow.hashCode()), "Now=", fragmentNow.getClass().getSimpleName(), "performPageSelected", "isVisible=true", "经过等待终于等到界面可见了", "totalCount=", totalCount);
                        fragmentNow.performPageSelected();
                    } else {
                        // Trace: the first try runs at 100 ms. Each miss while totalCount is at
                        // most 5 increments it and reposts with delays of 200, 300, 400, 500 and
                        // 600 ms. That makes six tries in all before it logs and gives up without
                        // calling performPageSelected.
                        if (totalCount++ <= 5) {
                            LogEx.d("页面生命周期监测", TAG, "id=", Integer.toHexString(fragmentNow.hashCode()), "Now=", fragmentNow.getClass().getSimpleName(), "performPageSelected", "isVisible=false", "界面还是不可见,继续等待", "totalCount=", totalCount);
                            getWindow().getDecorView().postDelayed(this, totalCount * 100);
                        } else {
                            LogEx.w("页面生命周期监测", TAG, "id=", Integer.toHexString(fragmentNow.hashCode()), "Now=", fragmentNow.getClass().getSimpleName(), "performPageSelected", "isVisible=false", "等了3次界面还是不可见!!!", "totalCount=", totalCount);
                        }
                    }
                }
            }, 100);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Opens the QR capture screen and handles its result in a callback instead of through
     * onActivityResult.
     */
    private void onScanClick() {
        startActivityForResult(new Intent(mContext, CaptureActivity.class), new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // A cancel or a null Intent is ignored. An unparsable QR payload returns silently,
                // while a blank CustomerID shows a toast.
                if (resultCode == RESULT_OK && data != null) {
                    String str = QrScanHelper.onResult(0, resultCode, data);
                    QRCode.QRData info = QRCode.getQRDataFromJSON(str);
                    if (info == null)
                        return;
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(info.CustomerID)) {
                        ToastEx.show(TextUtils.getString(R.string.p1324));
                        return;
                    }

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    List<Fragment> fragments = fragmentManager.getFragments();
                    // Takes the first WorkType04OnLineFragment in the fragment manager's list and
                    // starts its download for the scanned ID. It then moves the pager to that
                    // fragment's index in the list, which is used here as the page index.
                    for (int i = 0; i < fragments.size(); i++) {
                        if (fragments.get(i) instanceof WorkType04OnLineFragment) {
                            ((WorkType04OnLineFragment) fragments.get(i)).startDownloadByCustomerIdAsync(info.CustomerID);
                            mViewPager.setCurrentItem(i, true);
                            break;
                        }
                    }
                }
            }
        });
    }

}
