/*
 * Lets the user pick delivery orders from a paged server list and returns the picks to the caller
 * as the activity result. onCreate builds the views, attaches the adapter, requests page 1 and
 * seeds the adapter's selection from the "selectedOrderList" intent extra. Pull-to-refresh and
 * load-more reuse the same request, with the page index reset or advanced. Each response fills the
 * shared mOrderList, shows an error, or closes the screen, and mPageIndex and mTotalNum carry the
 * paging state between calls. Confirming, or a single match for a preset order number, packs the
 * adapter's selected map into the result intent and finishes.
 */
package net.fentalio.vsfa.v111v.ordertask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskOrderEntity;
import net.fentalio.vsfa.v003v.component.RefreshListViewEx;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v111v.ordertask.adapter.OrderTaskOrderAdapter;

public class OrderTaskSelectActivity extends VSfaBaseActivity implements View.OnClickListener, RefreshListViewEx.IXListViewListener {
    private RefreshListViewEx listView;

    private OrderTaskOrderAdapter mOrderAdapter;
    private final ArrayList<DeliveryTaskOrderEntity> mOrderList = new ArrayList<>();

    /**
     * Page to request next. It starts at 1 and advances only after a page has been received.
     */
    private int mPageIndex = 1;
    private int mPageSize = 100;
    /**
     * Total reported by the server. It is compared with the size of mOrderList to decide when
     * paging stops.
     */
    private int mTotalNum = 0;
    private String mWareHouseID = "";
    private AlertDialog mNetErrorDialog;
    private boolean mNetErrorIsLoadMore;

    /**
     * Sends one page request using the current mPageIndex and the order number from the launch
     * arguments. The callback then replaces or extends mOrderList, depending on isLoadMore.
     */
    private void executeVehicleOrderList(final String vcsid, final boolean isLoadMore){

        new AsyncGetInterface<AsyncResponseVehicleOrder>(OrderTaskSelectActivity.this, "DeliveryTask.Order.GetOrderList",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVehicleOrder>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseVehicleOrder response) {
                        // A fresh load empties the list before any result check, so a failed fresh
                        // load leaves the list empty.
                        if (!isLoadMore) {
                            mOrderList.clear();
                            mOrderAdapter.refresh();
                        }
                        listView.setPullLoadEnable(true);
                        listView.stopRefresh();
                        listView.stopLoadMore();
                        if (response == null){
                            if (!isLoadMore) {
                                mOrderList.clear();
                                mOrderAdapter.refresh();
                            }
                            showNetErrorDialog(isLoadMore);
                            return;
                        }
                        // Codes of 100 and above count as server failures. The server's message is
                        // shown, and the paging state stays unchanged.
                        if (response.ResultCode >= 100) {
                            ToastEx.makeTextAndShowLong(response.Message);
                            return;
                        }

                        if (TextUtils.isEmpty(response.Data.toString())) {
                            ToastEx.makeTextAndShowShort(R.string.info_no_vehicle_order_list);
                            return;
                        }

                        listView.setRefreshTime(VSfaInnerClock.getCurrentDateTime("yyyy年MM月dd日 HH:mm:ss"));
                        mTotalNum = Utils.obj2int(response.Data.Total, 0);
                        // OrderList arrives as a JSON string and is parsed here with Gson into
                        // order entities.
                        ArrayList<DeliveryTaskOrderEntity> orders = JsonUtils.fromJson(response.Data.OrderList, new TypeToken<ArrayList<DeliveryTaskOrderEntity>>(){}.getType());
                        if (orders != null && !orders.isEmpty()) {
                            // When the screen was opened for a specific order number and the
                            // server reports exactly one match, that order is added to the
                            // selection (an existing entry is kept) and returned at once, skipping
                            // the list.
                            if (mTotalNum == 1 && !TextUtils.isEmptyOrOnlyWhiteSpace(getNeedSearchOrderNumber())){
                                Map<String, DeliveryTaskOrderEntity> selectedOrderMap = mOrderAdapter.getSelectedOrderMap();
                                DeliveryTaskOrderEntity order = orders.get(0);
                                if (!selectedOrderMap.containsKey(order.getDeliveryOrderID())){
                                    selectedOrderMap.put(order.getDeliveryOrderID(), order);
                                }
                                onSaveClick();
                                return;
                            } else {
                                mOrderList.addAll(orders);
                            }
                        } else {
                            ToastEx.makeTextAndShowShort(R.string.info_no_vehicle_order_list);
                            // An empty page with a zero total means nothing matches, so the screen
                            // closes without setting a result. With a nonzero total, the page
                            // index still advances.
                            if (0 == mTotalNum){
                                finish();
                                return;
                            }
                        }

                        // Example with a total of 250 and a page size of 100: pages 1, 2 and 3
                        // bring the list to 250, which meets the total, so load-more is switched
                        // off.
                        mPageIndex++;
                        if (mOrderList.size() >= mTotalNum){
                            listView.stopLoadMoreAndNoMore();
                            listView.setPullLoadEnable(false);
                        }
                        mOrderAdapter.refresh();
                    }
                }, AsyncResponseVehicleOrder.class)
                .addRequestParams("PageIndex", mPageIndex)
                .addRequestParams("PageSize", mPageSize)
                .addRequestParams("OrderNumber", getNeedSearchOrderNumber())
                .execute();
    }

    @NonNull
    private String getNeedSearchOrderNumber() {
        // Bundle.getString with a default returns "" when the key is absent, which keeps the
        // @NonNull promise in that case.
        return BundleHelper.getArgs(OrderTaskSelectActivity.this).getString("selectedOrderNumber", "");
    }

    /**
     * Data payload of the order-list response. Only Total and OrderList are read here.
     */
    public static class ResponseVehicleOrder {
        public int Total;
        public int PageMax;
        public String OrderList;
    }

    public static class AsyncResponseVehicleOrder extends AsyncBaseEntity<ResponseVehicleOrder> {

    }

    private void initView() {
        TextViewEx txvTitle = (TextViewEx) findViewById(R.id.txvTitle);
        txvTitle.setText(R.string.label_ShippingOrder);
        findViewById(R.id.btnLeft).setOnClickListener(this);
        ButtonEx btnRight = (ButtonEx) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_ok);
        btnRight.setOnClickListener(this);

        EditText edtSearch = (EditText) findViewById(R.id.edtSearch);
        edtSearch.setHint(R.string.label_text_InputHintOrder);
        edtSearch.setText(getNeedSearchOrderNumber());
        // The listener is attached after setText, so the preset order number does not trigger a
        // filter. Later edits filter the orders already loaded in the adapter, without a new
        // server request.
        edtSearch.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                String searchStr = TextUtils.valueOfNoNull(s);
                mOrderAdapter.filter(searchStr);
                mOrderAdapter.refresh();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        //地图
        findViewById(R.id.imgBtnMap).setVisibility(View.GONE);
        //筛选
        findViewById(R.id.imgBtnFiltrate).setVisibility(View.GONE);

        LinearLayout emptyView = (LinearLayout) findViewById(R.id.ll_emptyData);
        listView = (RefreshListViewEx) findViewById(R.id.listView);
        listView.setEmptyView(emptyView);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLeft) {
            // Leaving by the back button never calls setResult, so the caller receives a cancelled
            // result.
            onBackPressed();
        } else if (id == R.id.btnRight) {
            onSaveClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_task_select_activity);
        initView();
        // The adapter must exist before the request, because the response callback refreshes it
        // and reads its selection.
        mOrderAdapter = new OrderTaskOrderAdapter(OrderTaskSelectActivity.this, mOrderList, true);
        listView.setAdapter(mOrderAdapter);
        executeVehicleOrderList(TextUtils.valueOfNoNull(mWareHouseID), false);

        Intent intent = getIntent();
        if (intent != null){
            // Pre-selected orders are keyed by delivery order ID, so duplicates in the extra
            // collapse to the last one.
            ArrayList<DeliveryTaskOrderEntity> selectedOrderList = intent.getParcelableArrayListExtra("selectedOrderList");
            Map<String, DeliveryTaskOrderEntity> selectedOrderMap = new HashMap<>();
            for (DeliveryTaskOrderEntity order : selectedOrderList) {
                selectedOrderMap.put(order.getDeliveryOrderID(), order);
            }
            mOrderAdapter.setSelectedOrderMap(selectedOrderMap);
        }
    }

    public void onLoadMore() {
        executeVehicleOrderList(TextUtils.valueOfNoNull(mWareHouseID), true);
    }

    public void onRefresh() {
        // Resets paging so that the next response rebuilds the list from page 1.
        mPageIndex = 1;
        mPageSize = 100;
        mTotalNum = 0;
        mOrderList.clear();
        mOrderAdapter.refresh();
        executeVehicleOrderList(TextUtils.valueOfNoNull(mWareHouseID), false);
    }

    private void onSaveClick() {
        Map<String, DeliveryTaskOrderEntity> orderMap = mOrderAdapter.getSelectedOrderMap();
        Intent intent = new Intent();
        // Selected orders are copied into a new list, in the map's iteration order.
        intent.putParcelableArrayListExtra("selectedOrderList", new ArrayList<>(orderMap.values()));
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showNetErrorDialog(boolean isLoadMore) {
        // The dialog is built once and reused for later network errors. The retry button reloads
        // with the load-more flag of the latest error.
        mNetErrorIsLoadMore = isLoadMore;
        if (null == mNetErrorDialog){
            mNetErrorDialog = new AlertDialog.Builder(OrderTaskSelectActivity.this)
                    .setTitle(R.string.label_warning_infomation)
                    .setCancelable(false)
                    .setMessage(R.string.info_net_error_infomation)
                    .setPositiveButton(R.string.label_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // mPageIndex advances only on success, so a retry requests the same
                            // page that failed.
                            executeVehicleOrderList(TextUtils.valueOfNoNull(mWareHouseID), mNetErrorIsLoadMore);
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, null
                    ).create();
        }
        mNetErrorDialog.show();
    }
}
