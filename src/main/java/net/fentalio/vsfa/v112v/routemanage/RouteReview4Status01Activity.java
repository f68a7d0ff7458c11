/*
 * Read-only review screen for one route, opened from the route list for routes whose status is
 * "01". It takes the route id, change id and name from the launching intent. It builds two
 * ViewPager pages, one for the route's customers in use and one for its original customers, and
 * keeps two radio buttons in step with the selected page. The customers are fetched once from
 * Route.Route.GetCustomerList with ReadOnly set to "1", and each row is flagged display-only. The
 * edit button hands the same extras to RouteApplyActivity, and when that returns RESULT_OK this
 * screen passes the result back and finishes.
 */
package net.fentalio.vsfa.v112v.routemanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v003v.component.RecyclerViewItemDecorationHelper;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v112v.routemanage.adapter.RouteCustomerAdapter;
import net.fentalio.vsfa.v112v.routemanage.adapter.RouteViewPageAdapter;
import net.fentalio.vsfa.v112v.routemanage.entity.RouteCustomerEntity;

public class RouteReview4Status01Activity extends VSfaBaseActivity {
    /**
     * These keys match the extras RouteListActivity puts when a row is clicked. onSaveClick
     * forwards them unchanged to RouteApplyActivity.
     */
    public static final String EXTRA_KEY_STR_ROUTE_NAME = "RouteIDName";
    public static final String EXTRA_KEY_STR_ROUTE_CHANGE_ID = "RouteChangeID";
    public static final String EXTRA_KEY_STR_ROUTE_ID = "RouteID";
    protected String mRouteChangeID;
    protected String mRouteIDName;
    protected String mRouteID;
    protected TextView edtRouteName;
    protected Button btnAddCustomer;
    protected TextViewEx txvCustomerUsedCount;
    protected TextViewEx txvDragTips;
    /**
     * mAdapter shows the used customers on page 0 and mAdapterOriginal shows the original
     * customers on page 1. Both are created while the pages are built, before the customer request
     * has finished.
     */
    protected RouteCustomerAdapter mAdapter,mAdapterOriginal;
    /**
     * Both lists are final and are refilled in place by requestCustomerListOnline, after which
     * their adapters are notified.
     */
    protected final List<RouteCustomerEntity.RouteCustomers> mCustomerListUsed = new ArrayList<>();
    protected final List<RouteCustomerEntity.RouteCustomers> mCustomerListOriginal = new ArrayList<>();
    protected RadioButton rbtnList,rbtnListOriginal;
    protected ViewPager mViewPager;

    @CallSuper
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mRouteChangeID = intent.getStringExtra(EXTRA_KEY_STR_ROUTE_CHANGE_ID);
            mRouteIDName = intent.getStringExtra(EXTRA_KEY_STR_ROUTE_NAME);
            mRouteID = intent.getStringExtra(EXTRA_KEY_STR_ROUTE_ID);
        }
    }

    @CallSuper
    protected void initView() {
        setContentView(R.layout.activity_route_apply);
        initView_TitleBar();
        initView_Tabs();
        initView_RouteNameAndActionBar();
        initView_ViewPager();
        txvCustomerUsedCount = (TextViewEx) findViewById(R.id.txvReadyCustomers);

        txvDragTips = (TextViewEx) findViewById(R.id.txvTips);
        // The drag hint is cleared and hidden because this class sets up no drag handling.
        txvDragTips.setText(null);
        txvDragTips.setVisibility(View.GONE);
    }

    protected void initView_RouteNameAndActionBar() {
        edtRouteName = (TextView) findViewById(R.id.edtRouteName);
        edtRouteName.setText(mRouteIDName);
        btnAddCustomer = (Button) findViewById(R.id.btnAddCustomer);
        // Reuses the read-mode setup from the 0203 screen. It makes the name read-only and turns
        // the add-customer button into a link to the route change web page.
        RouteReview4Status0203Activity.initView_RouteNameAndActionBar_ReadMode(edtRouteName, btnAddCustomer, mRouteChangeID,mRouteID, mContext);
    }

    protected void initView_Tabs() {
        rbtnList = (RadioButton) findViewById(R.id.rbtnList);
        rbtnList.setChecked(true);
        rbtnList.setText(TextUtils.getString(R.string.z2091));
        // Each tab moves the pager and sets both radio buttons explicitly, so exactly one is
        // checked after a tap.
        rbtnList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(0);
                rbtnList.setChecked(true);
                rbtnListOriginal.setChecked(false);
        }});

        // The layout's rbtnMap button serves as the tab for the original-customers page.
        rbtnListOriginal = (RadioButton) findViewById(R.id.rbtnMap);
        rbtnListOriginal.setText(TextUtils.getString(R.string.z2043));
        rbtnListOriginal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(1);
                rbtnList.setChecked(false);
                rbtnListOriginal.setChecked(true);
            }
        });
    }

    protected void initView_TitleBar() {
        TextView txvTitle;
        Button btnRight;
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText(initView_TitleBar_getTitle());
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClick();
            }
        });
        initView_TitleBar_initButtonRight(btnRight);

    }

    @NonNull protected CharSequence initView_TitleBar_getTitle() {
        // Formats the route-review label with the route name, then nests that text inside the
        // z1014 format string.
        return String.format(TextUtils.getString(R.string.z1014),getString(R.string.label_text_RouteReview, mRouteIDName));
    }

    protected void initView_TitleBar_initButtonRight(Button btnRight) {
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(R.string.label_edit);
    }

    protected void initView_ViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        // Page order matters: index 0 is the used list and index 1 is the original list, matching
        // the checks in onPageSelected and in the tab listeners.
        mViewPager.setAdapter(new RouteViewPageAdapter(initView_ViewPager_getPageList()));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // A swipe also updates the tabs and shows the size of the newly selected page's list.
            // For example, 5 used and 8 original customers show 5 on page 0 and 8 on page 1.
            if (position == 0) {
                rbtnList.setChecked(true);
                rbtnListOriginal.setChecked(false);
                txvCustomerUsedCount.setText(TextUtils.valueOfNoNull(mCustomerListUsed.size()));
            }
            else if(position == 1){
                rbtnList.setChecked(false);
                rbtnListOriginal.setChecked(true);
                txvCustomerUsedCount.setText(TextUtils.valueOfNoNull(mCustomerListOriginal.size()));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    });}

    protected List<View> initView_ViewPager_getPageList() {
        List<View> views = new LinkedList<>();
        views.add(initView_ViewPager_getPageList_getCustomerListView());
        views.add(initView_ViewPager_getPageList_getCustomerListViewOriginal());
        return views;
    }

    protected View initView_ViewPager_getPageList_getCustomerListView() {
        // Inflated with no parent. The empty view is inflated against the RecyclerView's parent
        // but is not attached to it.
        View parent = getLayoutInflater().inflate(R.layout.route_store_list,null);
        RecyclerView rvRouteStore = (RecyclerView) parent.findViewById(R.id.rvRouteCustomer);
        rvRouteStore.addItemDecoration(RecyclerViewItemDecorationHelper.getItemsSeparatorLine(mContext));
        mAdapter = new RouteCustomerAdapter(mContext, mCustomerListUsed);
        mAdapter.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) rvRouteStore.getParent(), false));
        rvRouteStore.setAdapter(mAdapter);
        return parent;
    }

    protected View initView_ViewPager_getPageList_getCustomerListViewOriginal() {
        // Built the same way as the used page, but bound to the original-customer list.
        View parent = getLayoutInflater().inflate(R.layout.route_store_list,null);
        RecyclerView rvRouteStore = (RecyclerView) parent.findViewById(R.id.rvRouteCustomer);
        rvRouteStore.addItemDecoration(RecyclerViewItemDecorationHelper.getItemsSeparatorLine(mContext));
        mAdapterOriginal = new RouteCustomerAdapter(mContext, mCustomerListOriginal);
        mAdapterOriginal.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) rvRouteStore.getParent(), false));
        rvRouteStore.setAdapter(mAdapterOriginal);
        return parent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initView();
        requestCustomerListOnline();
    }


    protected void onSaveClick() {
        Intent intent = new Intent(mContext,RouteApplyActivity.class);
        // The edit screen gets a copy of every extra this screen was started with, so it opens on
        // the same route and change.
        intent.putExtras(getIntent());
        startActivityForResult(intent,new AvoidOnActivityResultListener() {
        @Override
        public void onActivityResult(int resultCode, Intent data) {
            // Only a successful edit closes this screen, and its result goes up so that
            // RouteListActivity, waiting on request 211, reloads. A cancelled edit leaves the
            // review open.
            if(resultCode != Activity.RESULT_OK)return;
            setResult(resultCode,data);
            finish();
            }
        });

    }

    private void requestCustomerListOnline() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("RouteID", mRouteID);
        jsonObject.addProperty("RouteChangeID", mRouteChangeID);
        // The 0203 screen sends the same three fields, with ReadOnly "1".
        jsonObject.addProperty("ReadOnly", "1");

        new AsyncGetInterface<>(this,
                "Route.Route.GetCustomerList", jsonObject,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<BaseRouteDetailActivity.AsyncResponseRouteCustomer>() {
        @Override
        public void onAsyncGetInterfaceCompleted(BaseRouteDetailActivity.AsyncResponseRouteCustomer response) {
            // A network failure only shows a short toast. Unlike the route list there is no retry
            // dialog, and the lists keep whatever they held.
            if (response == null) {
                ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                return;
            } else if (response.isResultHadError()) {
                ToastEx.makeTextAndShowLong(response.Message);
                return;
            }

            // Both lists are cleared before filling, so a null or empty part of the response
            // leaves that page empty instead of showing earlier rows.
            mCustomerListUsed.clear();
            mCustomerListOriginal.clear();

            List<RouteCustomerEntity.RouteCustomers> routeCustomerEntitiesUsed = response.Data.getUseCustomers();
            if (routeCustomerEntitiesUsed != null && !routeCustomerEntitiesUsed.isEmpty()) {
                mCustomerListUsed.addAll(routeCustomerEntitiesUsed);
                for (RouteCustomerEntity.RouteCustomers customerBean : mCustomerListUsed) {
                    // Each row is flagged with setOnlyShow(true) before the adapters redraw.
                    customerBean.setOnlyShow(true);
                }
            }

            List<RouteCustomerEntity.RouteCustomers> routeCustomerEntities = response.Data.getCustomers();
            if (routeCustomerEntities != null && !routeCustomerEntities.isEmpty()) {
                mCustomerListOriginal.addAll(routeCustomerEntities);
                for (RouteCustomerEntity.RouteCustomers customerBean : mCustomerListOriginal) {
                    customerBean.setOnlyShow(true);
                }
            }

            // After each load the count shows the used list's size, whichever page is open at that
            // moment.
            txvCustomerUsedCount.setText(TextUtils.valueOfNoNull(mCustomerListUsed.size()));
            mAdapter.notifyDataSetChanged();
            mAdapterOriginal.notifyDataSetChanged();
        }
    }, BaseRouteDetailActivity.AsyncResponseRouteCustomer.class).execute();
    }
}
