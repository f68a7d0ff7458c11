/*
 * Loads the customers of one route change and shows them for audit on two pager pages: a draggable
 * list and a web map. The activity can then submit a pass or no-pass decision for that change.
 * onCreate reads the route ids and status from the intent, builds both pages, then fetches the
 * customers into mRouteInfoEntityList. That list feeds the adapter and the count label, and the
 * map page reads it as JSON through a JavaScript bridge. A location fix loads the map page centred
 * on the device. The reason dialog hands its choice to reviewRoute, and both network calls share a
 * single retry dialog.
 */
package net.fentalio.vsfa.v112v.routemanage.review;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.framework.widget.ImageButtonEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.RequestLoadBill;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.RecyclerViewItemDecorationHelper;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v112v.routemanage.RouteAllCustomerActivity;
import net.fentalio.vsfa.v112v.routemanage.adapter.RouteCustomerAdapter;
import net.fentalio.vsfa.v112v.routemanage.adapter.RouteViewPageAdapter;
import net.fentalio.vsfa.v112v.routemanage.entity.RouteCustomerEntity;

/**
 * Implements three callbacks used here: click handling for the header and tab buttons, location
 * fixes that load the map, and the review dialog's result, which triggers the submit.
 */
public class RouteReviewActivity extends VSfaBaseActivity implements View.OnClickListener, LocationReceivedListener,RouteReviewReasonDialog.OnReviewListener {

    /**
     * Tags which request failed, so the shared error dialog knows whether to retry the load or the
     * submit, and whether cancel finishes or goes back.
     */
    private static final int GET_DATA_ERROR = 0;
    private static final int SUBMIT_DATA_ERROR = 1;

    /**
     * Action names passed to AsyncGetInterface: the first loads the customers of the change, the
     * second submits the audit decision.
     */
    private final String GetCustomerAuditAction = "Route.Route.GetCustomerAudit";
    private final String GetRouteAuditAction = "Route.Route.GetRouteAudit";
    private TextViewEx txvTitle;
    private ButtonEx btnAddCustomer;
    private TextViewEx txvReadyCustomers;
    private TextViewEx txvTips;
    private ImageButtonEx btnLeft;
    private ButtonEx btnRight;
    private ViewPager vpListMap;
    private EditTextEx2 edtRouteName;
    private RadioButton rbtnList;
    private RadioButton rbtnMap;
    private WebView baiduMap;
    /**
     * Filled from the intent in initData; mRouteChangeID keys both server calls, and mStatus "01"
     * is the only value that keeps the audit button visible.
     */
    private String mRouteID, mRouteIDName, mRouteChangeID, mStatus;
    /**
     * Hold the last decision and remark from the review dialog, so a failed submit can be retried
     * from the error dialog with the same values.
     */
    private String mRemark,reviewStatus;
    private BaiduLocation mBaiduLocation;
    private LocationEx currentLocatoin;
    private LinearLayout llAdd;
    private AlertDialog mNetErrorDialog;
    private int mNetErrorType;

    private List<View> mViewList = new LinkedList<>();
    /**
     * Chooses what back does: while true, back finishes at once; when false, a yes/no dialog asks
     * first.
     */
    private boolean isOnlyView = true;
    private List<RouteCustomerEntity.RouteCustomers> mRouteInfoEntityList = new ArrayList<>();
    /**
     * Candidate customers from the load reply, handed to the customer picker as "allCustomer".
     */
    private ArrayList<RouteCustomerEntity.RouteCustomers> mAllRouteEntityList = new ArrayList<>();
    private RouteCustomerAdapter routeCustomerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initData must run before initView, which builds the title from mStatus and mRouteIDName.
        // initView must run before the load, whose callback uses the adapter and the map view it
        // creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_apply);
        initData();
        initView();
        // 获取数据
        GetCustomerList();
    }

    /**
     * Sends the account ids plus RouteChangeID and fills the lists from the reply. A null reply
     * means the request failed and opens the retry dialog.
     */
    private void GetCustomerList() {

        RequestLoadBill requestLoadBill = new RequestLoadBill();
        requestLoadBill.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requestLoadBill.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requestLoadBill.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();

        JsonObject parameters = new JsonObject();
        parameters.addProperty("RouteChangeID", mRouteChangeID);
        requestLoadBill.Parameters = parameters;

        new AsyncGetInterface<AsyncResponseRouteCustomer>(this, GetCustomerAuditAction, requestLoadBill, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseRouteCustomer>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseRouteCustomer response) {
                if (response == null) {
                    showNetErrorDialog(GET_DATA_ERROR);
                    return;
                }
                // A ResultCode of 100 or more counts as a server error; only its message is
                // toasted and the lists stay as they were.
                if (response.ResultCode >= 100) {
                    ToastEx.makeTextAndShowLong(response.Message);
                    return;
                }

                List<RouteCustomerEntity.RouteCustomers> useCustomers = response.Data.getUseCustomers();
                // A null or empty list leaves the current entries untouched, so a reply with no
                // customers does not clear the screen. Loaded entries are marked show-only. The map
                // reloads, since a fix may have loaded its page before this list came.
                if (useCustomers != null && !useCustomers.isEmpty()) {
                    mRouteInfoEntityList.clear();
                    mRouteInfoEntityList.addAll(useCustomers);
                    for (RouteCustomerEntity.RouteCustomers mRouteInfoEntity : mRouteInfoEntityList) {
                        mRouteInfoEntity.setOnlyShow(true);
                    }
                    routeCustomerAdapter.notifyDataSetChanged();
                    baiduMap.reload();
                }

                // Same rule as above: an empty candidate list keeps the previous candidates
                // instead of clearing them.
                List<RouteCustomerEntity.RouteCustomers> customers = response.Data.getCustomers();
                if (customers != null && !customers.isEmpty()) {
                    mAllRouteEntityList.clear();
                    mAllRouteEntityList.addAll(customers);
                }

                // The label always shows the count of the route list, even when the reply left it
                // unchanged.
                txvReadyCustomers.setText("" + mRouteInfoEntityList.size());
            }
        }, AsyncResponseRouteCustomer.class).execute();

    }

    /**
     * Called from the map page's JavaScript through the "azyk" bridge, so each map reload re-reads
     * the current route list as JSON.
     */
    @JavascriptInterface
    public String getCutomerIdAndLoctionList() {
        return JsonUtils.toJson(mRouteInfoEntityList);
    }

    /**
     * Builds the two choices offered in the review dialog: key "02" with the Pass label and key
     * "03" with the NoPass label. onReviewComplete later receives the chosen key as the status.
     */
    private List<KeyValueEntity> getReviewEntitys() {
        List<KeyValueEntity> reviewEntitys = new LinkedList<>();
        if (reviewEntitys.isEmpty()) {
            KeyValueEntity entity1 = new KeyValueEntity();
            entity1.setKey("02");
            entity1.setValue(getString(R.string.label_text_Pass));
            reviewEntitys.add(entity1);
            KeyValueEntity entity2 = new KeyValueEntity();
            entity2.setKey("03");
            entity2.setValue(getString(R.string.label_text_NoPass));
            reviewEntitys.add(entity2);
        }
        return reviewEntitys;
    }

    /**
     * Builds pager page 0. It must run before initMapView so that the list comes first in
     * mViewList and matches the tab positions 0 and 1.
     */
    private void initCustomerView() {
        View view = getLayoutInflater().inflate(R.layout.route_store_list, null);
        RecyclerView rvCustomer = view.findViewById(R.id.rvRouteCustomer);
        rvCustomer.setLayoutManager(new LinearLayoutManager(this));
        rvCustomer.addItemDecoration(RecyclerViewItemDecorationHelper.getGroupsSeparatorLine(mContext));

        // 初始化Adapter
        routeCustomerAdapter = new RouteCustomerAdapter(this, mRouteInfoEntityList);
        // When the adapter reports a change in the count, the label is refreshed from
        // mRouteInfoEntityList and the map reloads to pull the new list.
        routeCustomerAdapter.setOnDataChangeListener(new RouteCustomerAdapter.DataChangeListener() {
            @Override
            public void onCustomerCountChanged(List<RouteCustomerEntity.RouteCustomers> allRouteInfos) {
                txvReadyCustomers.setText("" + mRouteInfoEntityList.size());
                baiduMap.reload();
            }
        });

        routeCustomerAdapter.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, ((ViewGroup)rvCustomer.getParent()), false));
        //设置拖动事件
        final ItemDragAndSwipeCallback itemDragAndSwipeCallback = new ItemDragAndSwipeCallback(routeCustomerAdapter);
        // The swipe callback wraps the adapter, and the touch helper attached to the RecyclerView
        // drives drag reordering once enableDragItem is given the same helper.
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemDragAndSwipeCallback);
        itemTouchHelper.attachToRecyclerView(rvCustomer);
        routeCustomerAdapter.enableDragItem(itemTouchHelper);
        routeCustomerAdapter.setOnItemDragListener(new OnItemDragListener() {
            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
            }

            @Override
            public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
            }

            // After a drop, the whole list is redrawn and scrolled to the drop position, so the
            // moved row stays in view.
            @Override
            public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
                routeCustomerAdapter.notifyDataSetChanged();
                rvCustomer.smoothScrollToPosition(pos);
            }
        });

        rvCustomer.setAdapter(routeCustomerAdapter);
        mViewList.add(view);
    }

    /**
     * With no intent, all four fields stay null; the title then formats a null name and the load
     * sends a null RouteChangeID.
     */
    private void initData() {
        Intent intent = getIntent();
        if(intent != null) {
            mRouteID = intent.getStringExtra("RouteID");
            mRouteChangeID = intent.getStringExtra("RouteChangeID");
            mRouteIDName = intent.getStringExtra("RouteIDName");
            mStatus = intent.getStringExtra("Status");
        }
    }

    private void initMapView() {
        View view = getLayoutInflater().inflate(R.layout.route_store_web_map, null);
        baiduMap = view.findViewById(R.id.baidu_map);
        baiduMap.getSettings().setJavaScriptEnabled(true);
        baiduMap.addJavascriptInterface(this, "azyk");// 供网页JS回调Java
        // Returning true stops the WebView from following links inside the page; the loadUrl calls
        // made from code still load.
        baiduMap.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });

        ButtonEx btnStart = view.findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a known fix, the map page loads with "#longitude,latitude" in the fragment;
                // for example 116.4 and 39.9 give "...routeMarkerClusterer.html#116.4,39.9".
                if (currentLocatoin != null) {
                    baiduMap.loadUrl(String.format("file:///android_asset/html/routeMarkerClusterer.html#%s,%s", currentLocatoin.getLongitude(), currentLocatoin.getLatitude()));
                } else {
                    // With no fix yet, the tap starts a fresh location request, unless GPS is
                    // hidden for this lessee setting.
                    if(mBaiduLocation != null && !CM01_LesseeCM.getGPSIsHidden())
                        mBaiduLocation.beginGetLocation(-1, RouteReviewActivity.this);
                }
            }
        });
        mViewList.add(view);
    }

    private void initView() {
        txvTitle = findViewById(R.id.txvTitle);
        btnLeft = findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(this);
        btnRight = findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_audit);
        btnRight.setOnClickListener(this);
        // Status "01" shows the check title and keeps the audit button. Any other status uses the
        // review title and hides the button, leaving the screen read-only.
        if ("01".equals(mStatus)) {
            txvTitle.setText(String.format(getString(R.string.label_text_RouteCheck), mRouteIDName));
        } else {
            txvTitle.setText(String.format(getString(R.string.label_text_RouteReview), mRouteIDName));
            btnRight.setVisibility(View.GONE);
        }
        edtRouteName = findViewById(R.id.edtRouteName);
        edtRouteName.setText(mRouteIDName);
        rbtnList = findViewById(R.id.rbtnList);
        rbtnMap = findViewById(R.id.rbtnMap);
        rbtnList.setOnClickListener(this);
        rbtnMap.setOnClickListener(this);
        rbtnList.setChecked(true);
        txvReadyCustomers = findViewById(R.id.txvReadyCustomers);
        llAdd = findViewById(R.id.llAdd);
        // The add row is hidden on this screen, even though the add button still gets its click
        // listener.
        llAdd.setVisibility(View.GONE);
        btnAddCustomer = findViewById(R.id.btnAddCustomer);
        btnAddCustomer.setOnClickListener(this);
        txvTips = findViewById(R.id.txvTips);

        vpListMap = findViewById(R.id.vpListMap);
        initCustomerView();
        initMapView();

        RouteViewPageAdapter pageAdapter = new RouteViewPageAdapter(mViewList);
        vpListMap.setAdapter(pageAdapter);
        vpListMap.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        txvTips.setVisibility(View.VISIBLE);
                        rbtnList.setChecked(true);
                        rbtnMap.setChecked(false);
                        break;
                    case 1:
                        txvTips.setVisibility(View.INVISIBLE);
                        rbtnList.setChecked(false);
                        rbtnMap.setChecked(true);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Network positioning only, with error toasts following the GPS detail config. The first
        // request starts at once unless GPS is hidden.
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(false);
        if(mBaiduLocation != null && !CM01_LesseeCM.getGPSIsHidden())
            mBaiduLocation.beginGetLocation(-1, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 201 is the request code used when opening the customer picker; other codes, non-OK
        // results and null data are ignored.
        if(requestCode == 201 && resultCode == RESULT_OK) {
            if(data != null) {
                ArrayList<RouteCustomerEntity.RouteCustomers> infoEntities = data.getParcelableArrayListExtra("selectCustomer");
                if(infoEntities != null && !infoEntities.isEmpty()) {
                    // Returned customers are appended after the existing entries, then the list,
                    // map and count are refreshed together.
                    mRouteInfoEntityList.addAll(infoEntities);
                    routeCustomerAdapter.notifyDataSetChanged();
                    baiduMap.reload();
                    // 显示数量
                    txvReadyCustomers.setText("" + mRouteInfoEntityList.size());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The confirm dialog's "no" button only closes the dialog; "yes" finishes the activity.
        if (isOnlyView)
            finish();
        else
            new AlertDialog.Builder(this)
                    .setTitle(R.string.label_warning_infomation)
                    .setMessage(R.string.info_route_exit_infomation)
                    .setNegativeButton(R.string.answer_no, null)
                    .setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnRight:
                // An empty route cannot be audited, so a toast is shown instead of the dialog.
                if (mRouteInfoEntityList.isEmpty()) {
                    ToastEx.show(getString(R.string.label_text_RouteCountZero));
                    return;
                }
                // The key preselects the previous decision; it is null until onReviewComplete has
                // run once.
                KeyValueEntity reviewEntity = new KeyValueEntity();
                reviewEntity.setKey(reviewStatus);
                // The dialog is given the two choices from getReviewEntitys and reports back
                // through onReviewComplete on this activity.
                RouteReviewReasonDialog reviewReasonDialog = new RouteReviewReasonDialog(this,getReviewEntitys(),reviewEntity);
                reviewReasonDialog.setOnReviewListener(this);
                break;
            case R.id.btnAddCustomer:
                Intent intent = new Intent(this, RouteAllCustomerActivity.class);
                intent.putParcelableArrayListExtra("allCustomer", mAllRouteEntityList);
                // The cast holds because mRouteInfoEntityList is created as an ArrayList. The
                // picker receives the current selection and the candidates, and replies under
                // request code 201.
                intent.putParcelableArrayListExtra("selectCustomer", (ArrayList<? extends Parcelable>) mRouteInfoEntityList);
                startActivityForResult(intent, 201);
                break;
            case R.id.rbtnList:
                vpListMap.setCurrentItem(0);
                rbtnList.setChecked(true);
                rbtnMap.setChecked(false);
                break;
            case R.id.rbtnMap:
                vpListMap.setCurrentItem(1);
                rbtnList.setChecked(false);
                rbtnMap.setChecked(true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        // Stops location updates while the screen is not in front. A new request starts only from
        // the map's start button.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        // One fix is enough, so updates stop before the fix is stored and the map page loads
        // centred on it.
        BaiduLocation.closeSilently(mBaiduLocation);
        currentLocatoin = location;
        baiduMap.loadUrl(String.format("file:///android_asset/html/routeMarkerClusterer.html#%s,%s", location.getLongitude(), location.getLatitude()));
    }

    @Override
    public void onReviewComplete(String reviewStatus,String msg) {
        // Stored before submitting so the retry button in the error dialog can resend the same
        // status and remark.
        this.reviewStatus = reviewStatus;
        this.mRemark = msg;
        reviewRoute(mRouteChangeID, reviewStatus, msg);
    }

    /**
     * Posts RouteChangeID, Status and Remark, with a null remark passed through
     * TextUtils.valueOfNoNull. A null reply opens the retry dialog in submit mode.
     */
    private void reviewRoute(String routeChangeID, final @NonNull String status,
                             final @Nullable String msg) {

        List<String> ids = new LinkedList<>();
        for (RouteCustomerEntity.RouteCustomers mRouteInfoEntity : mRouteInfoEntityList) {
            ids.add(mRouteInfoEntity.getCustomerID());
        }

        RequestLoadBill requestLoadBill = new RequestLoadBill();
        requestLoadBill.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requestLoadBill.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requestLoadBill.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        JsonObject parameters = new JsonObject();
        parameters.addProperty("RouteChangeID", routeChangeID);
        parameters.addProperty("Status", status);
        parameters.addProperty("Remark", TextUtils.valueOfNoNull(msg));
        requestLoadBill.Parameters = parameters;

        new AsyncGetInterface<AsyncBaseEntity>(this, GetRouteAuditAction, requestLoadBill, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncBaseEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncBaseEntity entity) {
                if (entity == null) {
                    showNetErrorDialog(SUBMIT_DATA_ERROR);
                    return;
                }
                // Server errors, ResultCode 100 or more, are shown in a message box and leave the
                // screen open for another try.
                if (entity.ResultCode >= 100) {
                    MessageUtils.showErrorMessageBox(RouteReviewActivity.this, getString(R.string.label_warning_infomation), entity.Message, false);
                    return;
                }

                // Only code 0 returns RESULT_OK and closes the screen. Codes 1 to 99 fall through
                // with no visible effect.
                if (entity.ResultCode == 0) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }, AsyncBaseEntity.class).execute();
    }

    /**
     * JavaScript bridge calls run on a WebView thread rather than the UI thread. This handler is
     * created with the activity, so it runs the toast on the main thread.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (1 == msg.what) {
                String customerId = (String) msg.obj;
                RouteCustomerEntity.RouteCustomers markerCustomer = null;
                // The loop does not break, so when several entries share an id the last match is
                // shown. Nulls on either side are normalized with valueOfNoNull before comparing.
                for (RouteCustomerEntity.RouteCustomers mRouteInfoEntity : mRouteInfoEntityList) {
                    if (TextUtils.valueOfNoNull(customerId).equals(TextUtils.valueOfNoNull(mRouteInfoEntity.getCustomerID()))) {
                        markerCustomer = mRouteInfoEntity;
                    }
                }
                if (markerCustomer != null) {
                    ToastEx.show(markerCustomer.getCustomerName());
                }
            }
        }
    };

    /**
     * 显示商户信息
     *
     * @param customerID
     */
    @JavascriptInterface
    public void showCutomerInfo(String customerID) {
        // Only hands the id to updateHandler with what = 1; the lookup and the toast happen in
        // handleMessage.
        Message message = updateHandler.obtainMessage();
        message.what = 1;
        message.obj = customerID;
        updateHandler.sendMessage(message);
    }

    /**
     * Gives AsyncGetInterface a concrete class whose Data is a RouteCustomerEntity, so the reply
     * can be parsed into that type.
     */
    private class AsyncResponseRouteCustomer extends AsyncBaseEntity<RouteCustomerEntity> {
    }

    /**
     * 请求数据错误提示框
     */

    private void showNetErrorDialog(final int type) {
        // 对话框只创建一次，按最近一次的错误类型处理
        mNetErrorType = type;
        if (mNetErrorDialog == null) {
            mNetErrorDialog = new AlertDialog.Builder(RouteReviewActivity.this)
                    .setCancelable(false)
                    .setMessage(R.string.label_Net_error_info_message)
                    .setPositiveButton(R.string.label_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry repeats whichever call failed last. A submit retry reuses the
                            // stored reviewStatus and mRemark.
                            switch (mNetErrorType) {
                                case GET_DATA_ERROR:
                                    GetCustomerList();
                                    break;
                                case SUBMIT_DATA_ERROR:
                                    reviewRoute(mRouteChangeID, reviewStatus, mRemark);
                                    break;
                            }
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling a failed load closes the screen, since there is nothing
                            // to show. Cancelling a failed submit goes through onBackPressed, so
                            // the screen's back rule still applies.
                            switch (mNetErrorType) {
                                case GET_DATA_ERROR:
                                    finish();
                                    break;
                                case SUBMIT_DATA_ERROR:
                                    onBackPressed();
                                    break;
                            }
                        }
                    })
                    .create();
        }
        mNetErrorDialog.show();
    }

}
