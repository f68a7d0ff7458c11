/*
 * Lets the user pick delivery orders from the paged "DeliveryTask.Order.GetOrderList" interface
 * and returns the picks to the caller. The caller may pass orders that are already selected and an
 * order number to search for. The selection lives in the adapter's map keyed by DeliveryOrderID,
 * apart from mOrderList, so it survives page reloads and text filtering. Pull-to-refresh clears
 * the list and requests page 1, while load-more requests mPageIndex and appends. Confirming, or a
 * search that matches exactly one order, finishes with RESULT_OK carrying the server total and the
 * selected orders.
 */
package net.fentalio.vsfa.v111v.ordertask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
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
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskOrderEntity;
import net.fentalio.vsfa.v003v.component.RefreshListViewEx;
import net.fentalio.vsfa.v111v.ordertask.adapter.OrderTaskOrderAdapter;

/**
 * 配送单界面
 */
public class OrderTaskSelectOrderActivity extends VSfaBaseActivity implements View.OnClickListener, RefreshListViewEx.IXListViewListener {

    /**
     * Result extra that carries mTotalNum, the order total reported by the server.
     */
    public static final String EXTRA_KEY_INT_TOTAL_ORDER_COUNT = "TotalOrderCount";
    /**
     * Used as the key both for the preselected orders read in onCreate and for the selected orders
     * returned in onSaveClick.
     */
    public static final String SELECTED_ORDER_LIST = "selectedOrderList";
    /**
     * Launch argument holding the order number to search for. It is sent as OrderNumber and also
     * seeds the search box.
     */
    public static final String SELECTED_ORDER_NUMER ="selectedOrderNumber";

    private RefreshListViewEx listView;
    private final ArrayList<DeliveryTaskOrderEntity> mOrderList = new ArrayList<>();
    private OrderTaskOrderAdapter mOrderAdapter;
    /**
     * Next page to request, starting at 1. It advances after each successful non-empty-Data
     * response.
     */
    private int mPageIndex = 1;
    private int mPageSize = 100;
    /**
     * Server Total from the latest response. Loading stops once mOrderList reaches this count.
     */
    private int mTotalNum = 0;
    private String mWareHouseID = "";
    private AlertDialog mNetErrorDialog;

    public static class AsyncResponseVehicleOrder extends AsyncBaseEntity<ResponseVehicleOrder> {
    }

    /**
     * The Data payload of the response. OrderList is a JSON string that is decoded into entities.
     */
    public static class ResponseVehicleOrder {
        public String OrderList;
        public int PageMax;
        public int Total;
    }

    /**
     * The request parameters are read when this method is called, so mPageIndex must already name
     * the wanted page. When isLoadMore is false, the response replaces the list instead of
     * extending it.
     */
    private void executeVehicleOrderList(String request_key_string_WarehouseID, final boolean isLoadMore) {
        new AsyncGetInterface<>(this, "DeliveryTask.Order.GetOrderList", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVehicleOrder>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseVehicleOrder GetData) {
                // For a first load or a refresh, the old rows are dropped before anything from
                // this response is added.
                if (!isLoadMore) {
                    mOrderList.clear();
                    mOrderAdapter.refresh();
                }
                // Both refresh and load-more indicators are stopped on every outcome. Load-more is
                // re-enabled here and switched off again below once everything is loaded.
                listView.setPullLoadEnable(true);
                listView.stopRefresh();//结束刷新
                listView.stopLoadMore();//本次加载数据结束（底部只随触摸屏幕变化，不HasNext属性无关）
                // On failure the list and page index are reset even for a load-more, and the retry
                // dialog is shown.
                if (GetData == null) {
                    mOrderList.clear();
                    mPageIndex = 1;
                    mOrderAdapter.refresh();
                    showNetErrorDialog(isLoadMore);
                } else if (GetData.isResultHadError()) {
                    ToastEx.makeTextAndShowLong(GetData.Message);
                } else {
                    // An empty Data value shows a toast and returns without advancing mPageIndex.
                    if (TextUtils.isEmpty(GetData.Data.toString())) {
                        ToastEx.makeTextAndShowShort(R.string.info_no_vehicle_order_list);
                        return;
                    }
                    listView.setRefreshTime(VSfaInnerClock.getCurrentDateTime("yyyy年MM月dd日 HH:mm:ss"));
                    // A Total that cannot be converted becomes 0.
                    mTotalNum = Utils.obj2int(GetData.Data.Total, 0);
                    Type typeItem = new TypeToken<ArrayList<DeliveryTaskOrderEntity>>() {
                    }.getType();
                    ArrayList<DeliveryTaskOrderEntity> deliveryTaskOrderEntities = JsonUtils.<ArrayList<DeliveryTaskOrderEntity>>fromJson(GetData.Data.OrderList, typeItem);
                    // An empty page only shows a toast, unless the server total is also 0. In that
                    // case the screen closes without setting a result.
                    if (deliveryTaskOrderEntities == null || deliveryTaskOrderEntities.isEmpty()) {
                        ToastEx.makeTextAndShowShort(R.string.info_no_vehicle_order_list);
                        if (mTotalNum == 0) {
                            finish();
                            return;
                        }
                    } else {
                        // When a search number was given and the server reports exactly one match,
                        // that order is added to the existing selection. The result is returned at
                        // once, and the list is never shown.
                        if(mTotalNum == 1 && !TextUtils.isEmptyOrOnlyWhiteSpace(getNeedSearchOrderNumber()))
                        {
                            Map<String,DeliveryTaskOrderEntity> selectedOrderMap = mOrderAdapter.getSelectedOrderMap();
                            DeliveryTaskOrderEntity item = deliveryTaskOrderEntities.get(0);
                            if(!selectedOrderMap.containsKey(item.getDeliveryOrderID())){
                                selectedOrderMap.put(item.getDeliveryOrderID(),item);
                            }
                            onSaveClick();
                            return;
                        }
                        mOrderList.addAll(deliveryTaskOrderEntities);
                    }
                    // Example with a page size of 100 and Total 250: after page 1 the index is 2
                    // and 100<250, so loading continues. After page 3 the list holds 250>=250, so
                    // load-more is turned off.
                    mPageIndex++;
                    if (mOrderList.size() >= mTotalNum) {
                        listView.stopLoadMoreAndNoMore();
                        listView.setPullLoadEnable(false);//再下拉刷新时，本次加载数据结束，并且还隐藏掉底部的上拉加载更多
                    }
                    mOrderAdapter.refresh();
                    // Re-syncs the select-all box, since new or cleared rows may change whether
                    // every item is selected.
                    getCheckedTextView(android.R.id.selectAll).setChecked(initView_getIsSelectedAll());//当点击刷新时，需要更新全选按钮
                }
            }
        }, AsyncResponseVehicleOrder.class)
                .addRequestParams("PageIndex", mPageIndex)
                .addRequestParams("PageSize", mPageSize)
                .addRequestParams("OrderNumber", getNeedSearchOrderNumber())
                .execute();
    }

    @NonNull
    private String getNeedSearchOrderNumber() {
        // Returns an empty string when the launch arguments hold no search number.
        return BundleHelper.getArgs(this).getString(OrderTaskSelectOrderActivity.SELECTED_ORDER_NUMER,"");
    }

    private void initView() {
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_ShippingOrder);

        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));

        ButtonEx btnRight = (ButtonEx) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_ok);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));

        // The box is toggled first, and its new state is then applied to every item from
        // getOriginaItems by adding it to the selection map or removing it.
        getCheckedTextView(android.R.id.selectAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCheckedTextView(android.R.id.selectAll).toggle();
                if (mOrderAdapter == null) {
                    return;
                }
                final boolean isSelectedAll = getCheckedTextView(android.R.id.selectAll).isChecked();
                if (mOrderAdapter.getOriginaItems() != null) {
                    for (DeliveryTaskOrderEntity temp : mOrderAdapter.getOriginaItems()) {
                        if (isSelectedAll)
                            mOrderAdapter.getSelectedOrderMap().put(temp.getDeliveryOrderID(), temp);
                        else
                            mOrderAdapter.getSelectedOrderMap().remove(temp.getDeliveryOrderID());
                    }
                }
                mOrderAdapter.refresh();
            }
        });

        EditText edtSearch = (EditText) findViewById(R.id.edtSearch);
        edtSearch.setHint(VSfaI18N.getGlobalReplacedString(R.string.label_text_InputHintOrder));
        // Set before the listener is attached, so this initial text does not trigger a filter
        // pass.
        edtSearch.setText(getNeedSearchOrderNumber());
        edtSearch.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                // The typed text, with null turned into an empty string, is handed to the
                // adapter's filter and the rows are redrawn.
                final String filterString = TextUtils.valueOfNoNull(s);
                mOrderAdapter.filter(filterString);
                mOrderAdapter.refresh();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.ll_emptyData);
        listView = (RefreshListViewEx) findViewById(R.id.listView);
        listView.setEmptyView(emptyLayout);
        listView.setXListViewListener(this);

        // Both gestures start enabled. Load-more is turned off once mOrderList reaches mTotalNum.
        listView.setPullLoadEnable(true);//开启加载更多
        listView.setPullRefreshEnable(true);//开启下拉刷新
    }

    /**
     * Returns true only when the adapter has at least one item and every item's ID is in the
     * selection map. An empty list gives false, so the box stays unchecked.
     */
    private boolean initView_getIsSelectedAll() {
        if (mOrderAdapter != null && mOrderAdapter.getOriginaItems() != null && !mOrderAdapter.getOriginaItems().isEmpty()) {
            boolean isSelectedAll = true;
            for (DeliveryTaskOrderEntity temp : mOrderAdapter.getOriginaItems()) {
                if (!mOrderAdapter.getSelectedOrderMap().containsKey(temp.getDeliveryOrderID())) {
                    isSelectedAll = false;
                    break;
                }
            }
            return isSelectedAll;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLeft) {
            this.onBackPressed();
        } else if (id == R.id.btnRight) {
            onSaveClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_task_select_activity);
        initView();

        // The adapter is created after initView because it is attached to listView, which initView
        // looks up. Its callback keeps the select-all box in step with single-row changes.
        mOrderAdapter = new OrderTaskOrderAdapter(this, mOrderList);
        mOrderAdapter.setOnSelectedOrderChangedListener(new Runnable() {
            @Override
            public void run() {
                getCheckedTextView(android.R.id.selectAll).setChecked(initView_getIsSelectedAll());
            }
        });
        listView.setAdapter(mOrderAdapter);

        // The first page is requested in non-append mode.
        executeVehicleOrderList(TextUtils.valueOfNoNull(mWareHouseID), false);
        final Intent argIntent = getIntent();
        if (argIntent != null) {
            // The preselected orders are keyed by DeliveryOrderID, so duplicates collapse to the
            // last one. The resulting map replaces the adapter's selection.
            final ArrayList<DeliveryTaskOrderEntity> arrayList = argIntent.getParcelableArrayListExtra(SELECTED_ORDER_LIST);//取出的是所有需要进行选中的列表
            Map<String, DeliveryTaskOrderEntity> selectedOrderMap = new HashMap<>();
            for (DeliveryTaskOrderEntity item:arrayList) {
                selectedOrderMap.put(item.getDeliveryOrderID(),item);
            }
            mOrderAdapter.setSelectedOrderMap(selectedOrderMap);//设置给Adapter
        }
    }

    /**
     * 加载更多
     */
    @Override
    public void onLoadMore() {
        executeVehicleOrderList(TextUtils.valueOfNoNull(mWareHouseID), true);
    }

    @Override
    public void onRefresh() {
        // Paging is reset and the list is emptied right away, so the view clears before page 1 is
        // requested again.
        mPageIndex = 1;
        mPageSize = 100;
        mTotalNum = 0;
        mOrderList.clear();
        mOrderAdapter.refresh();
        executeVehicleOrderList(TextUtils.valueOfNoNull(mWareHouseID), false);
    }

    /**
     * Returns the server total and a fresh list built from the selection map's values, then closes
     * the screen.
     */
    private void onSaveClick() {
        final Intent result = new Intent();
        result.putExtra(EXTRA_KEY_INT_TOTAL_ORDER_COUNT, mTotalNum);
        result.putParcelableArrayListExtra(SELECTED_ORDER_LIST, new ArrayList<DeliveryTaskOrderEntity>(mOrderAdapter.getSelectedOrderMap().values()));
        setResult(Activity.RESULT_OK,result);
        finish();
    }

    private void showNetErrorDialog(final boolean isLoadMore) {
        // The dialog is built on the first failure and reused afterwards. Its retry replays the
        // isLoadMore value captured at that first failure, and Cancel just dismisses it.
        if (mNetErrorDialog == null) {
            mNetErrorDialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.label_warning_infomation)
                    .setCancelable(false)
                    .setMessage(R.string.info_net_error_infomation)
                    .setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            executeVehicleOrderList(TextUtils.valueOfNoNull(mWareHouseID), isLoadMore);
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, null)
                    .create();

        }
        mNetErrorDialog.show();
    }
}
