/*
 * Lists customers near the user's current position, fetched from a server page by page and ordered
 * by straight-line distance. On each resume it starts a single location fix. The first valid fix
 * is stored, passed to the adapter, and triggers the first page request if no page has loaded yet.
 * requesetCustomerList sends the position and page number, then either appends to showCustomerList
 * (type 0, load more) or replaces it (type 1, pull refresh), re-sorts the whole list by distance
 * and advances mPageIndex. The adapter filters that list by the search box, and its data observer
 * keeps the title count in step.
 */
package net.fentalio.vsfa.v102v.customer.storelist;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.framework.widget.ImageButtonEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v003v.component.RefreshListViewEx;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

/**
 * Acts as its own listener for clicks, location fixes, list item taps, swipe refresh and the
 * list's load-more callback; each interface is wired to its view or locator in initView and
 * startLocation.
 */
public class NearStoreListActivity extends VSfaBaseActivity implements View.OnClickListener, LocationReceivedListener,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshListViewEx.IXListViewListener {
    private static final String TAG = "NearStoreListActivity";
    /**
     * Interface name sent through AsyncGetInterface with every page request.
     */
    private final static String URL_GET_CUSTOMER_LIST = "BaseData.Customer.CustomerList";
    private ImageButtonEx btnLeft;
    private ButtonEx btnRight;
    private EditText edtSearch;
    private TextView txvTitle;
    private View llLoad_more;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwipeRefreshLayout mEmptySwipeRefreshLayout;
    private LinearLayout llEmptyData;
    private CustomerInfoAdapter mCustomerInfoAdapter;
    private RefreshListViewEx mlvCustomer;
    private BaiduLocation mBaiduLocation;
    private LocationEx currentUserLocatoin;
    private AlertDialog netErrorDialog;
    /**
     * Request type (0 append, 1 replace) that the net-error dialog's Retry button sends again.
     */
    private int netErrorType;
    /**
     * Touch-down and latest pointer positions of a drag on the empty view, compared on release in
     * setGestureListener.
     */
    private float mPosX, mPosY, mCurPosX, mCurPosY;
    /**
     * Full, unfiltered result set in distance order; type 1 responses replace the reference, so it
     * becomes null when a response has no customer array.
     */
    private List<CustomersMapListEntity.CustomersEntity> showCustomerList = new ArrayList<>();
    /**
     * Rows asked for in each request.
     */
    private int mPageSize = 30;
    /**
     * Next page to request, starting at 1 and incremented only after a non-empty successful
     * response, so 1 means no page has loaded since creation or the last pull refresh.
     */
    private int mPageIndex = 1;

    /**
     * Returns the distance from the user to a customer, or a fallback when either end is unknown,
     * so the sort comparator can still rank customers that have no coordinates.
     */
    private double getDistance(LocationEx currentUserLocatoin, String strLat, String strLng){
        // Integer.MAX_VALUE as the fallback places customers without a usable position after every
        // real distance.
        double distance = 2147483647L;
        double lat = Utils.obj2double(strLat, 0);
        double lng = Utils.obj2double(strLng, 0);
        // obj2double yields 0 for unparsable text, so a missing coordinate and one that is exactly
        // 0 are both treated as unknown; for example Lat "31.2" with Lng "" returns the fallback.
        if(currentUserLocatoin == null || lat == 0 || lng == 0){
            return distance;
        }
        // newLocation takes longitude first and latitude second, the reverse of this method's
        // parameter order.
        LocationEx location = LocationUtils.newLocation(strLng, strLat);
        if(location == null){
            return distance;
        }else{
            return currentUserLocatoin.distanceTo(location);
        }
    }

    private void gotoCustomerDetailPage(CustomersMapListEntity.CustomersEntity customer) {
        Intent intent = new Intent(this, StoreInfoViewActivity.class);
        // Only the customer ID travels with the intent, under the CUSTOMER_ID key.
        intent.putExtra("CUSTOMER_ID", customer.getCustomerID());
        startActivity(intent);
    }

    private void gotoCustomerMapPage() {
        Intent intent = new Intent(this, StoreWebMapActivity.class);
        startActivity(intent);
    }

    private void initLocation() {
        mBaiduLocation = new BaiduLocation(this);
        // Error toasts follow the GPS-detail setting, and GPS is disabled on this locator.
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(false);
    }

    private void initView() {
        txvTitle = findViewById(R.id.txvTitle);
        // The title starts with a count of 0; the adapter's data observer rewrites it once data
        // arrives.
        txvTitle.setText(VSfaI18N.getGlobalReplacedString(TextUtils.getString(R.string.label_customer_list, 0)));
        btnLeft = findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new OnNoRepeatClickListener(this));
        btnRight = findViewById(R.id.btnRight);
        // The right button stays hidden, which is why onClick only handles btnLeft.
        btnRight.setVisibility(View.GONE);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        edtSearch = findViewById(R.id.edtSearch);
        LinearLayout.LayoutParams edtSearchLp = (LinearLayout.LayoutParams)edtSearch.getLayoutParams();
        // Adds a 10 dp left margin, converted to pixels, to the search box.
        edtSearchLp.setMargins(ScreenUtils.dip2px(10f), 0, 0, 0);
        edtSearch.setLayoutParams(edtSearchLp);
        getImageButton(R.id.imgBtnMap).setImageResource(R.drawable.ic_baidumap_dark);
        getImageButton(R.id.imgBtnMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoCustomerMapPage();
            }
        });
        findViewById(R.id.imgBtnFiltrate).setVisibility(View.GONE);

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Both swipe layouts share this activity's onRefresh, one around the list and one around
        // the empty view, so a pull on either restarts from page 1.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mEmptySwipeRefreshLayout = findViewById(R.id.swlouyout_empty);
        mEmptySwipeRefreshLayout.setOnRefreshListener(this);

        mCustomerInfoAdapter = new CustomerInfoAdapter(this, showCustomerList);
        // Keeps the title count in step with the adapter. Equal counts show the total, and while
        // the search hides rows it shows visible/total; for example 12 of 30 rows matching gives
        // "12/30".
        mCustomerInfoAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                int originalCount = mCustomerInfoAdapter.getOriginaItems().size();
                int count = mCustomerInfoAdapter.getCount();
                if (count == originalCount) {
                    txvTitle.setText(VSfaI18N.getGlobalReplacedString(TextUtils.getString(R.string.label_customer_list, originalCount)));
                } else {
                    txvTitle.setText(VSfaI18N.getGlobalReplacedString(TextUtils.getString(R.string.label_customer_list, count + "/" + originalCount)));
                }
            }

            @Override
            public void onInvalidated() {
                // An invalidation rewrites the title the same way a change does.
                onChanged();
            }
        });
        llEmptyData = findViewById(R.id.ll_emptyData);
        // Drags on the empty-state area drive the empty layout's refresh spinner; see
        // setGestureListener.
        setGestureListener(llEmptyData);
        llLoad_more = getLayoutInflater().inflate(R.layout.load_more_view, null);
        llLoad_more.findViewById(R.id.ll_load_more).setOnClickListener(new OnNoRepeatClickListener(this));

        mlvCustomer = (RefreshListViewEx) findViewById(R.id.listView);
        // While the adapter has no rows, the list shows the empty swipe layout in its place.
        mlvCustomer.setEmptyView(mEmptySwipeRefreshLayout);
        mlvCustomer.setAdapter(mCustomerInfoAdapter);
        mlvCustomer.setOnItemClickListener(this);
        // Any scroll hides the keyboard. The swipe layout around the list is enabled only while
        // the first row is the first visible one, so a downward drag in the middle of the list
        // scrolls instead of refreshing.
        mlvCustomer.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    mSwipeRefreshLayout.setEnabled(true);
                    mEmptySwipeRefreshLayout.setEnabled(true);
                } else {
                    // Only the list's layout is disabled here; the empty layout keeps its last
                    // state.
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }
        });
        // During a drag, pull refresh is allowed only when the first row sits at the very top,
        // with its top edge at or below the list's top padding, which the scroll listener alone
        // does not check.
        mlvCustomer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (mlvCustomer.getFirstVisiblePosition() == 0 && mlvCustomer.getChildAt(0).getTop() >= mlvCustomer.getListPaddingTop()) {
                            mSwipeRefreshLayout.setEnabled(true);
                            mEmptySwipeRefreshLayout.setEnabled(true);
                        } else {
                            mSwipeRefreshLayout.setEnabled(false);
                        }
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event to the list, so scrolling still works.
                return false;
            }
        });
        mlvCustomer.setXListViewListener(this);
        // 允许上拉加载更多，禁止下拉刷新
        mlvCustomer.setPullLoadEnable(true);
        mlvCustomer.setPullRefreshEnable(false);
    }

    @Override
    public void onClick(View v) {
        // Only btnLeft has a case; any other click routed here does nothing.
        switch (v.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_list);
        // initView must run first, because the text watcher below uses edtSearch and the adapter
        // it creates.
        initView();
        initLocation();

        edtSearch.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                String key = s.toString().trim();
                // Emptiness is tested on the raw text, so input of only spaces goes to filter with
                // an empty trimmed key rather than resetting the list.
                if (TextUtils.isEmpty(s)) {
                    // Clearing the search hands the full list object back to the adapter and
                    // redraws it.
                    mCustomerInfoAdapter.setOriginalItems(showCustomerList);
                    mCustomerInfoAdapter.refresh();
                } else {
                    mCustomerInfoAdapter.filter(key);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // When a customer image download is broadcast, re-running the current filter redraws the
        // rows so they pick up the new image; onDestroy removes this receiver.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mCustomerInfoAdapter != null) {
                    mCustomerInfoAdapter.refilter();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the parent's adapter rather than from showCustomerList, so the
        // position matches the row that was tapped.
        CustomersMapListEntity.CustomersEntity customer = (CustomersMapListEntity.CustomersEntity) parent.getAdapter().getItem(position);
        if (customer != null) {
            gotoCustomerDetailPage(customer);
        }
    }

    @Override
    public void onLoadMore() {
        // Load more appends the next page (type 0) without resetting mPageIndex.
        requesetCustomerList(0);
    }

    @Override
    protected void onPause() {
        // Stops locating while the screen is hidden; onResumeNow starts a new fix.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
    }

    @Override
    public void onReceivedValidLocation(Object source, LocationEx currentUserLocatoin) {
        // Closing the locator after the first valid fix gives each resume exactly one position.
        BaiduLocation.closeSilently(mBaiduLocation);
        this.currentUserLocatoin = currentUserLocatoin;
        mCustomerInfoAdapter.setCurrentUserLocatoin(currentUserLocatoin);
        // Loads the first page only if none has loaded yet; later fixes only update the position
        // used for sorting and for the next request.
        if (mPageIndex == 1) {
            requesetCustomerList(0);
        }
    }

    @Override
    public void onRefresh() {
        // A pull refresh re-enables load more, which reaching the last page may have turned off.
        // It then restarts at page 1 with type 1, so the response replaces the list.
        mlvCustomer.setPullLoadEnable(true);
        mPageIndex = 1;
        requesetCustomerList(1);
    }

    @Override
    protected void onResumeNow() {
        // Asks for a fresh position on every resume, paired with the close in onPause.
        startLocation(mBaiduLocation);
    }

    /**
     * Fetches page mPageIndex around the stored position; type 0 appends the result and type 1
     * replaces the list. It needs a network and a location fix, otherwise it shows the retry
     * dialog or a toast and sends nothing.
     */
    private void requesetCustomerList(final int type) {
        if (!NetUtils.checkNetworkIsAvailable(this)) {
            showNetErrorDialog(type);
            return;
        }
        if (currentUserLocatoin == null) {
            ToastEx.show(R.string.label_info_NotGotLocation);
            return;
        }

        JsonObject dataJson = new JsonObject();
        dataJson.addProperty("Lng", currentUserLocatoin.getLongitude());   //经度
        dataJson.addProperty("Lat", currentUserLocatoin.getLatitude());  //纬度
        dataJson.addProperty("PageSize", mPageSize);
        dataJson.addProperty("PageIndex", mPageIndex);
        dataJson.addProperty("ShowType", "01");  //查询类型

        new AsyncGetInterface<>(this, URL_GET_CUSTOMER_LIST, dataJson,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<StoreWebMapActivity.AsyncResponseDetail>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(StoreWebMapActivity.AsyncResponseDetail jsonResult) throws Exception {
                        // Every reply first stops all three loading indicators, so no spinner is
                        // left running on any branch.
                        mEmptySwipeRefreshLayout.setRefreshing(false);
                        mSwipeRefreshLayout.setRefreshing(false);
                        mlvCustomer.stopLoadMore();
                        // A null reply is treated as a network failure, and Retry resends the same
                        // type.
                        if (jsonResult == null) {
                            showNetErrorDialog(type);
                        } else if (jsonResult.isResultHadError()) {
                            MessageUtils.showErrorMessageBox(NearStoreListActivity.this,
                                    getString(R.string.label_warning_infomation), jsonResult.Message, true);
                        } else {
                            // Data is turned into text only to test it for emptiness; the typed
                            // Data object is what gets used below.
                            String jsonString = jsonResult.Data == null ? null : jsonResult.Data.toString();
                            if (TextUtils.isEmpty(jsonString)) {
                                ToastEx.makeTextAndShowShort(R.string.label_info_NotGetCustomerInfo);
                            } else {
                                CustomersMapListEntity customersMapListEntity = jsonResult.Data;
                                List<CustomersMapListEntity.CustomersEntity> customers = customersMapListEntity.getCustomers();
                                switch (type) {
                                    case 0:
                                        // Appends to the same list object the adapter was last
                                        // given, so the adapter refresh below shows the new rows.
                                        if (customers != null)
                                            showCustomerList.addAll(customers);
                                        break;
                                    case 1:
                                        // Empties the old list before the reference is replaced,
                                        // then hands the new list to the adapter; a null customers
                                        // array leaves showCustomerList null, which the check
                                        // below handles.
                                        showCustomerList.clear();
                                        showCustomerList = customers;
                                        mCustomerInfoAdapter.setOriginalItems(showCustomerList);
                                        break;
                                    default:
                                        break;
                                }
                                //距离排序
                                if (showCustomerList == null || showCustomerList.isEmpty()) {
                                    // An empty or null result still refreshes the adapter so it
                                    // can show the empty view, and mPageIndex is not advanced.
                                    ToastEx.makeTextAndShowShort(R.string.label_info_NotGetCustomerInfo);
                                    mCustomerInfoAdapter.refresh();
                                } else {
                                    // The whole accumulated list is re-sorted each time, so
                                    // appended pages merge into one distance order instead of
                                    // staying in page order.
                                    Collections.sort(showCustomerList, new Comparator<CustomersMapListEntity.CustomersEntity>() {
                                        @Override
                                        public int compare(CustomersMapListEntity.CustomersEntity t1, CustomersMapListEntity.CustomersEntity t2) {
                                            double distance1 = getDistance(currentUserLocatoin, t1.getLAT(), t1.getLNG());
                                            double distance2 = getDistance(currentUserLocatoin, t2.getLAT(), t2.getLNG());
                                            // Ties, including two customers both at the fallback
                                            // distance, return 0, and Collections.sort is stable,
                                            // so those customers keep their relative order.
                                            if (distance1 > distance2) {
                                                return 1;
                                            } else if (distance1 < distance2) {
                                                return -1;
                                            } else {
                                                return 0;
                                            }
                                        }
                                    });
                                    // When the page just loaded equals the server's last page,
                                    // load more is turned off; with PageMax 3, the third
                                    // successful page disables it and leaves mPageIndex at 4.
                                    if (customersMapListEntity.getPageMax() == mPageIndex) {
                                        ToastEx.makeTextAndShowShort(R.string.xlistview_footer_hint_nomore);
                                        mlvCustomer.setPullLoadEnable(false);
                                    }
                                    mPageIndex++;
                                    mEmptySwipeRefreshLayout.setRefreshing(false);
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    mlvCustomer.stopLoadMore();
                                    mCustomerInfoAdapter.refresh();
                                }
                            }
                        }
                    }
                }, StoreWebMapActivity.AsyncResponseDetail.class).execute();
    }
    /**
     * Tracks a drag on the given view. On release, a downward move of more than 25 pixels from the
     * touch-down point shows the empty layout's refresh spinner, and an upward move of the same
     * size hides it.
     */
    private void setGestureListener(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // The current position starts at the down point, so a tap without movement
                    // gives a zero offset and changes nothing.
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        mCurPosX = mPosX;
                        mCurPosY = mPosY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            mEmptySwipeRefreshLayout.setEnabled(true);
                            if (!mEmptySwipeRefreshLayout.isRefreshing())
                                mEmptySwipeRefreshLayout.setRefreshing(true);
                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            if (mEmptySwipeRefreshLayout.isRefreshing())
                                mEmptySwipeRefreshLayout.setRefreshing(false);
                        }
                        break;
                }
                // Consuming every event keeps MOVE and UP coming to this listener for the whole
                // gesture.
                return true;
            }
        });
    }

    /**
     * The dialog is built only once, and Retry repeats the request type from the latest call. It
     * cannot be dismissed by tapping outside, and Cancel
     * leaves the screen.
     */
    private void showNetErrorDialog(final int type) {
        // Kept in a field because the Retry listener below is created only once and reads the type
        // at click time.
        netErrorType = type;
        if (netErrorDialog == null)
            netErrorDialog = new AlertDialog.Builder(this).setTitle(R.string.label_warning_infomation).setCancelable(false).setMessage(R.string.label_Net_error_info_message).setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    requesetCustomerList(netErrorType);
                }
            }).setNegativeButton(R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            }).create();
        netErrorDialog.show();
    }

    /**
     * Does nothing if there is no locator or if the lessee setting hides GPS. Otherwise it passes
     * the coarse and fine location permissions to PermissionUtils with a callback that starts the
     * fix, and the result arrives through onReceivedValidLocation.
     */
    private void startLocation(BaiduLocation location) {
        if (location == null) {
            return;
        }
        if (CM01_LesseeCM.getGPSIsHidden()) {
            return;
        }
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(), () -> {
                    location.beginGetLocation(new GPSConfigEntity().getBasePrecision(), NearStoreListActivity.this);
                },
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
    }
}
