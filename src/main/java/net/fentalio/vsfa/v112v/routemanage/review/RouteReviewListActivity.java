/*
 * Shows route review records in four swipeable tabs: unreviewed "01", passed "02", cancelled "03",
 * and all statuses "". The ViewPager, the radio buttons, pull-to-refresh, the retry button and the
 * return from a detail screen all end in getRouteList with the current tab's status. One list and
 * one adapter are shared by every tab, and the adapter is moved onto whichever ListView is
 * showing. The type field records which status is current, and a response for any other status is
 * discarded. The scroll callbacks keep pull-to-refresh enabled only while the visible list is at
 * its first row.
 */
package net.fentalio.vsfa.v112v.routemanage.review;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.framework.widget.ImageButtonEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v112v.routemanage.adapter.RouteInfoAdapter;
import net.fentalio.vsfa.v112v.routemanage.adapter.RouteViewPageAdapter;
import net.fentalio.vsfa.v112v.routemanage.entity.RouteInfoEntity;

public class RouteReviewListActivity extends VSfaBaseActivity implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,AbsListView.OnScrollListener{
    /**
     * The one data list behind mAdapter for all four tabs. Each accepted load clears it and
     * refills it, so only the tab that loaded last holds its own rows.
     */
    private List<RouteInfoEntity.Routes> mRouteInfoEntityList = new ArrayList<>();
    /**
     * A single adapter instance that onPageSelected moves between the four ListViews, together
     * with the item-click listener.
     */
    private RouteInfoAdapter mAdapter;
    private ImageButtonEx btnLeft;
    private ButtonEx btnRight;
    private TextView txvTitle;
    private RadioButton rbtnUnReview;
    private RadioButton rbtnReviewed;
    private RadioButton rbtnCancelReview;
    private RadioButton rbtnAll;
    private ViewPager reviewViewPager;
    private ListView lvUnReview;
    private ListView lvReview;
    private ListView lvCancel;
    private ListView lvAll;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AlertDialog mNetErrorDialog;
    /**
     * Pages in ViewPager order. Index 0 is "01", 1 is "02", 2 is "03" and 3 is "". onPageSelected,
     * onActivityResult and the retry button all map the index to a status in this same order.
     */
    private LinkedList<View> mViewList = new LinkedList<>();
    /**
     * 请求数据类型   01 未审核  02 已通过  03 已取消  空 全部
     */
    private String type = "01";
    /**
     * True while the list that last reported through onScroll is at row 0. onScrollStateChanged
     * and onPageSelected use it to enable or disable pull-to-refresh.
     */
    private boolean isFirstShow=true;
    private LinearLayout llAllData;//用于放置展示 全部的 数量的控件
    private TextViewEx txvAllData;//展示全部的内容 的控件

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_review_list);
        llAllData = (LinearLayout) findViewById(R.id.llAllData);
        txvAllData= (net.fentalio.vsfa.v003v.component.TextViewEx) findViewById(R.id.txvAllData);
        // The count bar stays hidden until a load returns at least one route.
        llAllData.setVisibility(View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText(R.string.text_label_lxsh);
        btnLeft = (ImageButtonEx) findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new OnNoRepeatClickListener(this));
        btnRight = (ButtonEx) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.GONE);

        rbtnUnReview = (RadioButton) findViewById(R.id.rbtnUnReview);
        rbtnReviewed= (RadioButton) findViewById(R.id.rbtnReviewed);
        rbtnCancelReview= (RadioButton) findViewById(R.id.rbtnCancelReview);
        rbtnAll= (RadioButton) findViewById(R.id.rbtnAll);
        rbtnUnReview.setOnClickListener(new OnNoRepeatClickListener(this));
        rbtnReviewed.setOnClickListener(new OnNoRepeatClickListener(this));
        rbtnCancelReview.setOnClickListener(new OnNoRepeatClickListener(this));
        rbtnAll.setOnClickListener(new OnNoRepeatClickListener(this));

        reviewViewPager = (ViewPager) findViewById(R.id.reviewViewPager);
        // Selects the first tab and starts loading status "01". The rows reach the screen only
        // through the completion callback in getRouteList.
        rbtnUnReview.setChecked(true);
        getRouteList("01");//默认第一次请求的是未审核的数据

        // All four pages inflate the same layout. Each list shows its empty view when it has no
        // rows, and each reports scrolling to this activity so pull-to-refresh can follow the list
        // being scrolled.
        View view1 = getLayoutInflater().inflate(R.layout.delivery_task_verify_viewpage_item, null);
        lvUnReview = (ListView) view1.findViewById(R.id.commodity_order_list);
        lvUnReview.setEmptyView(view1.findViewById(R.id.ll_vehicle_empty));
        lvUnReview.setOnScrollListener(this);
        mViewList.add(view1);

        View view2 = getLayoutInflater().inflate(R.layout.delivery_task_verify_viewpage_item, null);
        lvReview = (ListView)view2.findViewById(R.id.commodity_order_list);
        lvReview.setEmptyView(view2.findViewById(R.id.ll_vehicle_empty));
        lvReview.setOnScrollListener(this);
        mViewList.add(view2);

        View view3 = getLayoutInflater().inflate(R.layout.delivery_task_verify_viewpage_item, null);
        lvCancel = (ListView)view3.findViewById(R.id.commodity_order_list);
        lvCancel.setEmptyView(view3.findViewById(R.id.ll_vehicle_empty));
        lvCancel.setOnScrollListener(this);
        mViewList.add(view3);

        View view4 = getLayoutInflater().inflate(R.layout.delivery_task_verify_viewpage_item, null);
        lvAll = (ListView)view4.findViewById(R.id.commodity_order_list);
        lvAll.setEmptyView(view4.findViewById(R.id.ll_vehicle_empty));
        lvAll.setOnScrollListener(this);
        mViewList.add(view4);

        // The pager adapter receives the four page views in the same order as the status mapping.
        final RouteViewPageAdapter adapter = new RouteViewPageAdapter(mViewList);
        reviewViewPager.setAdapter(adapter);

        reviewViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each case syncs the radio buttons, moves the shared adapter and click listener
                // onto the selected list, requests that tab's status and stores it in type. The
                // completion callback compares its status with type, so type must hold the new
                // value by the time that callback runs, or the result is dropped.
                switch (position) {
                    case 0:
                        rbtnUnReview.setChecked(true);
                        rbtnReviewed.setChecked(false);
                        rbtnCancelReview.setChecked(false);
                        rbtnAll.setChecked(false);
                        lvUnReview.setAdapter(mAdapter);
                        lvUnReview.setOnItemClickListener(RouteReviewListActivity.this);
                        getRouteList("01");
                        type="01";
                        break;
                    case 1:
                        rbtnUnReview.setChecked(false);
                        rbtnReviewed.setChecked(true);
                        rbtnCancelReview.setChecked(false);
                        rbtnAll.setChecked(false);
                        lvReview.setAdapter(mAdapter);
                        lvReview.setOnItemClickListener(RouteReviewListActivity.this);
                        getRouteList("02");
                        type="02";
                        break;
                    case 2:
                        rbtnUnReview.setChecked(false);
                        rbtnReviewed.setChecked(false);
                        rbtnCancelReview.setChecked(true);
                        rbtnAll.setChecked(false);
                        lvCancel.setAdapter(mAdapter);
                        lvCancel.setOnItemClickListener(RouteReviewListActivity.this);
                        getRouteList("03");
                        type="03";
                        break;
                    case 3:
                        rbtnUnReview.setChecked(false);
                        rbtnReviewed.setChecked(false);
                        rbtnCancelReview.setChecked(false);
                        rbtnAll.setChecked(true);
                        lvAll.setAdapter(mAdapter);
                        lvAll.setOnItemClickListener(RouteReviewListActivity.this);
                        getRouteList("");
                        type="";
                        break;
                }
                // Re-reads the selected list's own position, because isFirstShow still describes
                // whichever list scrolled last. For example, returning to a page left at row 5
                // disables refresh until that list is scrolled back to row 0.
                ListView current = (ListView) mViewList.get(position).findViewById(R.id.commodity_order_list);
                isFirstShow = current.getFirstVisiblePosition() == 0;
                swipeRefreshLayout.setEnabled(isFirstShow);
                    }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The adapter is attached to the first page's list by hand, because ViewPager does not
        // call onPageSelected for the page it starts on.
        mAdapter = new RouteInfoAdapter(this, mRouteInfoEntityList);
        mAdapter.setShowPerson(true);
        lvUnReview.setAdapter(mAdapter);
        lvUnReview.setOnItemClickListener(this);
        // Pull-to-refresh reloads whatever status type currently holds.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String status ;
                status = type;
                getRouteList(status);
            }
        });
    }

    /**
     * The concrete response class handed to AsyncGetInterface. Its Data field carries the
     * RouteInfoEntity read in the callback.
     */
    private class AsyncResponseRouteInfo extends AsyncBaseEntity<RouteInfoEntity> {

    }


    /**
     * Requests routes with the given status and, while that status is still the current one,
     * replaces the shared list with the result. Status "" asks for every status.
     */
    private void getRouteList(String status) {
        // The request body is {"Status": status}. For the all tab an empty string is sent; the key
        // is not left out.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("Status", status);
        AsyncGetInterface<RouteReviewListActivity.AsyncResponseRouteInfo> asyncRequest =
                new AsyncGetInterface<RouteReviewListActivity.AsyncResponseRouteInfo>(
                        this, "Route.Route.GetRouteAuditList", jsonObject,
                        new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseRouteInfo>() {
                            @Override
                            public void onAsyncGetInterfaceCompleted(AsyncResponseRouteInfo response) {
                                // The spinner is stopped first, so it ends on every outcome,
                                // including the null and error paths below.
                                if (swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                // A null response is handled as a network failure. The dialog
                                // offers to retry the current tab or to leave the screen.
                                if (response == null) {
                                    showNetErrorDialog();
                                    return;
                                }
                                // On a server-reported error the message is shown and the current
                                // rows are left untouched.
                                if (response.isResultHadError()) {
                                    ToastEx.makeTextAndShowLong(response.Message);
                                    return;
                                }
                                // Drops results for a status that is no longer current. For
                                // example, "01" is requested, the user then moves to page 1 so
                                // type becomes "02", and the late "01" rows are discarded instead
                                // of filling the second tab.
                                if (!status.equals(type)) {
                                    return;
                                }
                                List<RouteInfoEntity.Routes> list=response.Data.getRoutesAuditList();

                                // The list is cleared even when Data returns a null or empty list,
                                // so the tab shows its empty view rather than the previous tab's
                                // rows.
                                mRouteInfoEntityList.clear();
                                if(list!=null&&!list.isEmpty()){
                                    mRouteInfoEntityList.addAll(list);
                                }
                                mAdapter.refresh();
                                int size=mRouteInfoEntityList.size();
                               // The count text is a string resource, then the size, then a second
                               // resource; a size of 3 puts "3" between them. The bar shows only
                               // for a size above 0.
                               txvAllData.setText(TextUtils.getString(R.string.z2030)+size+ TextUtils.getString(R.string.p1000));
                               if(size>0){
                                   llAllData.setVisibility(View.VISIBLE);
                               }else {
                                   llAllData.setVisibility(View.GONE);
                               }
                            }
                        },
                        RouteReviewListActivity.AsyncResponseRouteInfo.class);
        asyncRequest.execute();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        String status;
        // 211 is the request code set in onItemClick. Only a RESULT_OK return reloads the current
        // page, and type is set again to match that page.
        if (requestCode == 211) {
            if (resultCode == RESULT_OK) {
                int temp = reviewViewPager.getCurrentItem();
                switch (temp) {
                    case 0:
                        status = "01";
                        getRouteList(status);
                        type="01";
                        break;
                    case 1:
                        status = "02";
                        getRouteList(status);
                        type="02";
                        break;
                    case 2:
                        status = "03";
                        getRouteList(status);
                        type="03";
                        break;
                    case 3:
                        status = "";
                        getRouteList(status);
                        type="";
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * 处理返回按钮及各状态标签的点击
     */
    @Override
    public void onClick(View v) {
        // The tab buttons only move the pager; onPageSelected does the checking and the loading.
        int id = v.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.rbtnUnReview) {
            reviewViewPager.setCurrentItem(0);
        } else if (id == R.id.rbtnReviewed) {
            reviewViewPager.setCurrentItem(1);
        } else if (id == R.id.rbtnCancelReview) {
            reviewViewPager.setCurrentItem(2);
        } else if (id == R.id.rbtnAll) {
            reviewViewPager.setCurrentItem(3);
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is read from the shared adapter, which only the visible list holds, so the
        // position refers to the current tab's data.
        RouteInfoEntity.Routes entity=mAdapter.getItem(position);
        String routeId=entity.getRouteID();
        String version=entity.getRouteChangeID();
        String routeName=entity.getRouteName();
        Intent intent = new Intent();
        intent.putExtra("RouteID",routeId);
        intent.putExtra("RouteChangeID",version);
        intent.putExtra("RouteIDName",routeName);
        // Status "01" opens its own review screen. Every other status, including null, opens the
        // screen for "02" and "03".
        if(("01").equals(entity.getStatus())){
            intent.setClass(mContext, net.fentalio.vsfa.v112v.routemanage.review.RouteReview4Status01ForAdultActivity.class);
        }else {
            intent.setClass(mContext,RouteReview4Status0203ForAdultActivity.class);
        }

        // Started for a result so that onActivityResult can reload the tab after the review screen
        // returns RESULT_OK.
        startActivityForResult(intent, 211);
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // All four lists report here, so the flag follows whichever list scrolled most recently.
        if ( firstVisibleItem== 0) {
            isFirstShow=true;
        } else {
            isFirstShow=false;
        }
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Refresh is switched on or off only when scrolling comes to rest, not while a fling is
        // still moving.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (isFirstShow) {
                swipeRefreshLayout.setEnabled(true);
            } else {
                swipeRefreshLayout.setEnabled(false);
            }
        }
    }
    private void showNetErrorDialog() {
        // The dialog is built once and reused on later failures. It cannot be cancelled, so the
        // user must pick retry or cancel.
        if (mNetErrorDialog == null) {
            mNetErrorDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.label_Net_error_info_message)
                    .setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            String status;
                            // Retry maps the current page index to its status the same way
                            // onActivityResult does.
                            int temp = reviewViewPager.getCurrentItem();
                            switch (temp) {
                                case 0:
                                    status = "01";
                                    getRouteList(status);
                                    break;
                                case 1:
                                    status = "02";
                                    getRouteList(status);
                                    break;
                                case 2:
                                    status = "03";
                                    getRouteList(status);
                                    break;
                                case 3:
                                    status = "";
                                    getRouteList(status);
                                    break;
                                default:
                                    break;
                            }
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            // Cancelling closes the whole review list screen.
                            finish();
                        }
                    })
                    .create();
        }
        mNetErrorDialog.show();
    }
}
