/*
 * Shows a customer's arrears and on-vehicle inventory in a ViewPager, with an inventory print
 * action. When CM01_LesseeCM.isHadHeXiao is true the pager has two pages, arrears first, and a
 * RadioGroup switches between them; otherwise only the inventory page exists and the tabs are
 * hidden. onCheckedChanged and the page-change listener keep the tabs and the pager in step.
 * startPrint collects inventory rows from the inventory fragment, and the arrears total from the
 * arrears fragment, into a CustomerInventoryPrintTemplate.
 */
package net.fentalio.vsfa.v110v.vehicle.collectarrear;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v007v.print.CustomerInventoryPrintTemplate;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.VehicleCustomerInventoryFrament;

public class CollectArrearsAndInventoryActivity extends VSfaBaseActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * These keys have the same string values as CollectArrearsActivity's keys, so
     * CollectArrearsFragment, which reads the customer ID by that activity's constant, also finds
     * it when hosted here.
     */
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_ID = "CustomerID";
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_NAME = "CustomerName";
    public static final String INTENT_EXTRA_KEY_STR_WAREHOUSE_ID = "WarehouseID";
    /**
     * Cached page fragments. instantiateItem overwrites them with whatever the FragmentManager
     * returns, so after recreation they point at the restored fragments instead of unattached new
     * ones.
     */
    private VehicleCustomerInventoryFrament mVehicleCustomerInventoryFrament;
    private CollectArrearsFragment mCollectArrearsFragment;
    private ViewPager mViewPager;

    /**
     * Creates the fragment on the first call and returns the same instance afterwards, unless
     * instantiateItem has replaced it.
     */
    private VehicleCustomerInventoryFrament getVehicleCustomerInventoryFramentInstance(){
        if (mVehicleCustomerInventoryFrament == null) {
            mVehicleCustomerInventoryFrament = new VehicleCustomerInventoryFrament();
        }
        return mVehicleCustomerInventoryFrament;
    }


    private CollectArrearsFragment getCollectArrearsFragmentInstance(){
        if (mCollectArrearsFragment == null) {
            mCollectArrearsFragment = new CollectArrearsFragment();
        }
        return mCollectArrearsFragment;
    }

    /**
     * Returns null when the launching intent carried no customer name.
     */
    private String getCustomerName() {
        return getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_NAME);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rdbLeft) {
            mViewPager.setCurrentItem(0,true);
        } else if (checkedId == R.id.rdbRight) {
            mViewPager.setCurrentItem(1,true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collect_arrears_and_inventory_activty);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(net.fentalio.framework.R.id.txvTitle)).setText(getCustomerName());
        // 库存打印

        getTextView(R.id.btnRight).setVisibility(CM01_LesseeCM.isHadHeXiao() ? View.GONE : View.VISIBLE);

        // The print button starts visible only in single-page mode. With two pages it is hidden at
        // first and shown when onPageSelected reports page 1.
        getTextView(R.id.btnRight).setText(R.string.label_print_info);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPrint();
            }
        });

        final RadioGroup mTabGroup = (RadioGroup) getView(R.id.radioGroup1);
        mTabGroup.setOnCheckedChangeListener(this);
        mTabGroup.setVisibility(CM01_LesseeCM.isHadHeXiao() ? View.VISIBLE : View.GONE);

        mViewPager = (ViewPager) getView(R.id.viewPager);
        // A limit of 2 covers every page this pager can have, so both fragments and their loaded
        // data stay alive across tab switches.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // Page count and page order both re-read isHadHeXiao on each call, so they agree
                // only while that flag stays the same for the life of the screen.
                return CM01_LesseeCM.isHadHeXiao()?2:1;
            }

            @Override
            public Fragment getItem(int position) {
                if(CM01_LesseeCM.isHadHeXiao()) {
                    return 0 == position ? getCollectArrearsFragmentInstance() : getVehicleCustomerInventoryFramentInstance();
                }else{
                    return  getVehicleCustomerInventoryFramentInstance();
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // super.instantiateItem returns an existing fragment when one is already
                // registered, and the result is stored back into the matching field so startPrint
                // reads the fragment that is actually shown.
                Object fragment = super.instantiateItem(container, position);
                if (fragment instanceof VehicleCustomerInventoryFrament) {
                    mVehicleCustomerInventoryFrament = (VehicleCustomerInventoryFrament) fragment;
                } else if (fragment instanceof CollectArrearsFragment) {
                    mCollectArrearsFragment = (CollectArrearsFragment) fragment;
                }
                return fragment;
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The tab listener is detached while the tab is checked in code, so
                // onCheckedChanged does not move the pager again; it is attached again afterwards.
                mTabGroup.setOnCheckedChangeListener(null);
                switch (position) {
                    case 0:
                        mTabGroup.check(R.id.rdbLeft);
                        break;
                    case 1:
                        mTabGroup.check(R.id.rdbRight);
                        break;
                    default:
                }
                mTabGroup.setOnCheckedChangeListener(CollectArrearsAndInventoryActivity.this);
                // Only page 1 shows the print button.
                getView(R.id.btnRight).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void startPrint() {


        // Printing stops with a toast when the inventory fragment has no rows.
        List<VehicleCustomerInventoryFrament.CustomerStocks> productEntities = getVehicleCustomerInventoryFramentInstance().getProductEntities();
        if (productEntities == null || productEntities.isEmpty()) {
            ToastEx.show(TextUtils.getString(R.string.p1246));
            return;
        }

        List<CustomerInventoryPrintTemplate.Product> products = new ArrayList<>();
        // Each stock row yields at most one printed product. The base-unit line is made when its
        // count is non-zero, and the big-unit line is attached to it as bigProduct when the big
        // count is positive. If the base count is zero, the big-unit line prints alone. Rows where
        // neither count qualifies are skipped. For example, a base count of 0 and a big count of 3
        // give one product of 3 in the big unit.
        for (VehicleCustomerInventoryFrament.CustomerStocks item : productEntities) {
            String name = TextUtils.valueOfNoNull(item.getProductName());
            // A status name found in the stock status map is put in front of the product name in
            // parentheses, giving "(status)name"; a blank status leaves the name unchanged.
            String statusName = VSfaConfig.getStockSatusMap().get(TextUtils.valueOfNoNull(item.getStockSatus()));
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(statusName)) {
                name = "(" + statusName + ")" + name;
            }
            CustomerInventoryPrintTemplate.Product pr = null;
            if (0 != Utils.obj2int(item.getCount(),0)) {
                pr = new CustomerInventoryPrintTemplate.Product();
                pr.Name = name;
                pr.Count = NumberUtils.getInt(item.getCount());
                pr.Unit = TextUtils.valueOfNoNull(item.getProductUnit_Text());
                pr.Satus = statusName;
            }

            VehicleCustomerInventoryFrament.CustomerStocks bigItem = item.getBigCustomerStocks();
            if (bigItem != null && bigItem.getCount() > 0) {
                CustomerInventoryPrintTemplate.Product bigPr = new CustomerInventoryPrintTemplate.Product();
                bigPr.Name = name;
                bigPr.Unit = TextUtils.valueOfNoNull(bigItem.getProductUnit_Text());
                bigPr.Count = NumberUtils.getInt(bigItem.getCount());
                bigPr.Satus = statusName;
                if (pr != null) {
                    pr.bigProduct = bigPr;
                } else {
                    pr = bigPr;
                }
            }
            if (pr != null) {
                products.add(pr);
            }
        }
        CustomerInventoryPrintTemplate mPrintTemplate = new CustomerInventoryPrintTemplate(this);
        mPrintTemplate.setCustomerName(getCustomerName());
        // The maker and the operator are both the last logged-in person.
        mPrintTemplate.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        mPrintTemplate.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        mPrintTemplate.setOptDateTime(VSfaInnerClock.getCurrentDate());
        mPrintTemplate.setOptPersonPhone(VSfaConfig.getLastLoginEntity().getPersonPhone());
        mPrintTemplate.setCustomerInventoryProductList(products);
        mPrintTemplate.setCompanyName(VSfaConfig.getCompanyName());
        // The arrears total comes from the arrears fragment and is an empty string when that
        // fragment has not loaded one; in single-page mode the getter creates an unattached
        // fragment here, which yields that empty string.
        mPrintTemplate.set客户欠款(getCollectArrearsFragmentInstance().get客户欠款());
        mPrintTemplate.printNowAfterShowSelectPrintOrShareDialog(this);
    }
}
