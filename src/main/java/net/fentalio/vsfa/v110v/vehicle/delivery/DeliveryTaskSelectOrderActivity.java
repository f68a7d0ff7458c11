/*
 * Lets a user pick a delivery vehicle and a set of its orders, then passes them to
 * DeliveryTaskAddOrReviewActivity to build a delivery task. On creation the vehicle list is
 * fetched. Its first entry is auto-selected and page 1 of that vehicle's orders is requested, 100
 * rows per page. Each vehicle's loaded pages are cached in tempSaveOrderDataMaps, so switching
 * back to a vehicle reuses them. Selection changes flow into updateOrderList, which sums selected
 * volume and weight into two progress bars whose maxima are the vehicle's capacity. Next step
 * checks those totals against capacity before continuing, and a successful add resets the
 * selection and reloads page 1.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.framework.widget.ImageButtonEx;
import net.fentalio.framework.widget.ListViewEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskOrderEntity;
import net.fentalio.vsfa.v002v.entity.VehicleInfoEntity;
import net.fentalio.vsfa.v003v.component.ColorfulProgressBar;
import net.fentalio.vsfa.v010v.login.LoginEntity;
import net.fentalio.vsfa.v110v.vehicle.adapter.DeliveryTaskOrderAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.DeliveryTaskVehicleAdapter;

/**
 * Acts as its own click, item-click, pull-to-refresh and order-selection listener, so all UI
 * events route back into the methods below and share the paging and selection fields.
 */
@Deprecated
public class DeliveryTaskSelectOrderActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DeliveryTaskOrderAdapter.SelectOrderListener, SwipeRefreshLayout.OnRefreshListener {
    public static final String INTENT_DATA_PERSON_ID = "INTENT_DATA_PERSON_ID";
    public static final String INTENT_DATA_PERSON_NAME = "INTENT_DATA_PERSON_NAME";
    public static final String INTENT_DATA_VEHICLE_NUMBER = "INTENT_DATA_VEHICLE_NUMBER";
    public static final String INTENT_DATA_VEHICLE_ID = "INTENT_DATA_VEHICLE_ID";
    public static final String INTENT_DATA_ORDER_NUMBER = "INTENT_DATA_ORDER_NUMBER";
    public static String INTENT_DATA_ALLOC_INFO;
    public static final String INTENT_DATA_ORDER_INFO = "INTENT_DATA_ORDER_INFO";
    private ListViewEx lvVehicleList;
    private ListViewEx lvOrderList;
    private SwipeRefreshLayout srlRefresh;
    private ImageButtonEx btnLeft;
    private ButtonEx btnRight;
    private ButtonEx btnNextStep;
    private TextView txvTitle;
    private TextView txvOrderNum;
    private ColorfulProgressBar pbVolume;
    private ColorfulProgressBar pbWeight;
    private AlertDialog netErrorDialog;
    private LinearLayout llVehicleEmpty;
    private LinearLayout llLoadMore;
    private DeliveryTaskOrderAdapter mOrderAdapter;
    private DeliveryTaskVehicleAdapter mVehicleAdapter;

    /**
     * Selected orders copied out of the adapter's selected map by TransferOrderData just before
     * the add page is launched; it is cleared and rebuilt on every attempt.
     */
    private final ArrayList<DeliveryTaskOrderEntity> orderInfoList = new ArrayList<>();
    /**
     * Backing list of the order adapter, holding every page loaded so far for the current vehicle;
     * it is replaced on a vehicle switch or refresh and appended to on load more.
     */
    private final ArrayList<DeliveryTaskOrderEntity> mOrderList = new ArrayList<>();
    private final List<VehicleInfoEntity> mVehicleList = new ArrayList<>();
    /**
     * Per-vehicle cache keyed by vehicle ID. A null value makes onItemClick fetch that vehicle's
     * orders, while a list holds the pages already loaded for it and grows on load more.
     */
    private final Map<String, List<DeliveryTaskOrderEntity>> tempSaveOrderDataMaps = new HashMap<>();

    private VehicleInfoEntity mSelectVehicleItem;
    /**
     * Rows requested per page; also used to scroll to a newly loaded page and to rebuild pageIndex
     * from a cached list size.
     */
    private final int PageSize = 100;

    /**
     * Row view of the last vehicle tapped, kept so that its highlight can be reset to grey on the
     * next tap.
     */
    private View mColorView = null;
    private String personName = "";
    private String personID = "";
    private String vehicleNumber = "";
    private String vehicleID = "";
    private int maxPage = 0;
    /**
     * Server-reported order total; the scroll listener compares it with the row count to decide
     * whether more pages remain.
     */
    private int totalNum = 0;
    /**
     * 1-based page of the current order request; incremented before a load-more request and
     * decremented when that request fails, so after a failure it names the last page loaded.
     */
    private int pageIndex = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deliverytask_select_activity);
        initwidget();
        initClickListener();
        // Runs last because it starts the vehicle request and attaches adapters to the list views
        // that initwidget looked up.
        initData();
    }

    private void initData() {
        executeVehicleInfoList();
        mVehicleAdapter = new DeliveryTaskVehicleAdapter(this, mVehicleList);
        // The activity registers itself as the SelectOrderListener, and its updateOrderList
        // override refreshes the count, the gauges and the next-step button.
        mOrderAdapter = new DeliveryTaskOrderAdapter(this, mOrderList, true);
        mOrderAdapter.setSelectOrderListener(this);
        lvVehicleList.setAdapter(mVehicleAdapter);
        lvOrderList.setAdapter(mOrderAdapter);
    }

    private void initwidget() {
        txvTitle = findViewById(R.id.txvTitle);
        txvTitle.setText(R.string.label_create_task);
        srlRefresh = findViewById(R.id.swipeRefreshLayout);
        srlRefresh.setOnRefreshListener(this);
        llVehicleEmpty = findViewById(R.id.ll_vehicle_empty);
        btnLeft = findViewById(R.id.btnLeft);
        btnRight = findViewById(R.id.btnRight);
        btnNextStep = findViewById(R.id.btnNextStep);
        btnNextStep.setEnabled(false);  //第一次默认不可用
        btnRight.setText(R.string.label_delivery_task_list);
        lvVehicleList = findViewById(R.id.lv_vehicle_list);
        llLoadMore = findViewById(R.id.ll_load_more);
        llLoadMore.setOnClickListener(new OnNoRepeatClickListener(this));
        llLoadMore.setVisibility(View.GONE);
        // Non-warehouse operators only get their own account's vehicles, so the vehicle column is
        // hidden; this is decided once, at creation, from the launching intent.
        if (!checkIsWarehouseOperator())
            lvVehicleList.setVisibility(View.GONE);

        lvOrderList = findViewById(R.id.lv_order_list);
        // While no orders are loaded, the empty-state layout is shown in place of the list.
        lvOrderList.setEmptyView(llVehicleEmpty);
        lvOrderList.setVisibility(View.VISIBLE);
        pbVolume = findViewById(R.id.pbVolume);
        // Placeholder capacity of 1 until updateVolumeWeight applies the selected vehicle's
        // volume; the weight bar below is set up the same way.
        pbVolume.setMax(1.00d);
        pbVolume.setProgress(0);
        pbVolume.setPercenttext("m³");

        pbWeight = findViewById(R.id.pbWeight);
        pbWeight.setMax(1.00d);
        pbWeight.setProgress(0);
        pbWeight.setPercenttext("Kg");
        txvOrderNum = findViewById(R.id.txvOrderNumber);
    }

    private void initClickListener() {
        btnLeft.setOnClickListener(new OnNoRepeatClickListener(this));
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        btnNextStep.setOnClickListener(new OnNoRepeatClickListener(this));
        lvVehicleList.setOnItemClickListener(this);
        lvOrderList.setOnItemClickListener(this);
        lvOrderList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Shows the load-more footer only when the list is scrolled past its top, the last
                // row is visible and fewer rows than the server total are loaded. Example: with
                // Total 250, 200 rows loaded and the bottom reached, the footer shows; once all
                // 250 rows are in, it stays hidden.
                if (firstVisibleItem != 0 && firstVisibleItem + visibleItemCount == totalItemCount && totalNum != totalItemCount) {
                    llLoadMore.setVisibility(View.VISIBLE);
                } else {
                    llLoadMore.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation; only the positive answer finishes the activity, and the negative
        // one just closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.label_warning_infomation).setMessage(R.string.info_exit_infomation).setNegativeButton(R.string.answer_no, null).setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                finish();
            }
        }).show();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnRight) {
            gotoDeliveryTaskListPage();
        } else if (id == R.id.btnNextStep) {
            //重量体积达到阈值直接下一步，未达到阈值弹出温提示框
            if (checkWeightVolume())
                gotoDeliveryTaskAddPage();
            else showPromptDialog();
        } else if (id == R.id.ll_load_more) {
            // Requests the next page for the selected vehicle; executeVehicleOrderList appends it,
            // and rolls pageIndex back if the request fails.
            pageIndex += 1;
            executeVehicleOrderList(TextUtils.valueOfNoNull(mSelectVehicleItem.getVehicleID()), true);
        }
    }

    /**
     * Returns true when neither selected total exceeds its vehicle capacity. Example: with a
     * capacity of 3.2 m³ and 3.5 m³ selected it returns false, so onClick shows the prompt dialog
     * instead.
     */
    private boolean checkWeightVolume() {
        double maxVolume = pbVolume.getMax();
        double volume = pbVolume.getProgress();

        double maxWeight = pbWeight.getMax();
        double weight = pbWeight.getProgress();
        return !(volume > maxVolume) && !(weight > maxWeight);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == lvVehicleList) {
            //点击的是否为当前已选中的车辆
            boolean flag = mSelectVehicleItem.getVehicleID().equals(mVehicleAdapter.getItem(position).getVehicleID());
            // executeVehicleInfoList marks the first vehicle as selected, so that flag is cleared
            // here before the tapped vehicle is marked.
            if (mVehicleAdapter.getItem(0).isSelected()) {
                mVehicleAdapter.getItem(0).setSelected(false);
            }
            // Swaps the highlight: the previously tapped row goes back to grey and the tapped row
            // turns white.
            if (mColorView != null)
                mColorView.setBackgroundColor(Color.parseColor("#F0F0F0"));// 取消上一个颜色
            mColorView = view;
            view.setBackgroundColor(Color.parseColor("#FFFFFF"));// 该颜色为选定的颜色
            // 更新车辆选中状态
            if (mSelectVehicleItem != null) mSelectVehicleItem.setSelected(false);
            mSelectVehicleItem = mVehicleAdapter.getItem(position);
            mSelectVehicleItem.setSelected(true);
            // 点击的为不同车
            if (!flag) {
                // Switching vehicles discards the order selection and resets paging and gauges,
                // because selections and capacity belong to one vehicle.
                btnNextStep.setEnabled(false);
                pageIndex = 1;
                mOrderAdapter.getSelectedOrderMap().clear();
                updateVolumeWeight(mSelectVehicleItem);
                // A cached non-empty list is shown without any request; a null or empty entry
                // falls through to fetching page 1.
                List<DeliveryTaskOrderEntity> saveList = tempSaveOrderDataMaps.get(mSelectVehicleItem.getVehicleID());
                if (saveList != null && !saveList.isEmpty()) {
                    mOrderList.clear();
                    mOrderList.addAll(saveList);
                    mOrderAdapter.refresh();
                    // Rebuilds pageIndex from the cached row count so that a later load more asks
                    // for the next page. Example: 250 cached rows give remainder 50 and quotient
                    // 2, so pageIndex is 3; 200 rows give exactly 2.
                    int pageRemainder = saveList.size() % PageSize;
                    int pageSum = saveList.size() / PageSize;
                    pageIndex = pageRemainder == 0 ? pageSum : pageSum + 1;
                } else {
                    executeVehicleOrderList(TextUtils.valueOfNoNull(mSelectVehicleItem.getVehicleID()), false);
                }
                // gotoDeliveryTaskAddPage sends these copies, so they are updated whenever a
                // different vehicle becomes selected.
                vehicleNumber = TextUtils.valueOfNoNull(mSelectVehicleItem.getVehicleNumber());
                vehicleID = TextUtils.valueOfNoNull(mSelectVehicleItem.getVehicleID());
                personName = TextUtils.valueOfNoNull(mSelectVehicleItem.getDeliveryPersonName());
                personID = TextUtils.valueOfNoNull(mSelectVehicleItem.getDeliveryPersonID());
            }
            // These two calls also run when the same vehicle is tapped again, returning the order
            // list to its first row.
            mVehicleAdapter.filter("");
            lvOrderList.setSelection(0);
        } else if (parent == lvOrderList) {
            // Only the item's own selected flag is toggled in this branch; the selected map and
            // the gauges are not updated here.
            DeliveryTaskOrderEntity item = mOrderAdapter.getItem(position);
            if (item.isSelected()) {
                item.setSelected(false);
            } else {
                item.setSelected(true);
            }
        }
    }

    /**
     * Built again whenever it is not showing, so the type and isLoadMore of the latest call drive
     * the retry. Type 1 retries the vehicle list. Type 2 retries the order page.
     */
    private void showNetErrorDialog(final int type, final boolean isLoadMore) {
        if (netErrorDialog == null || !netErrorDialog.isShowing()) {
            netErrorDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.label_warning_infomation)
                    .setCancelable(false)
                    .setMessage(R.string.info_net_error_infomation)
                    .setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            if (type == 1) {
                                executeVehicleInfoList();
                            }
                            if (type == 2) {
                                // A failed load more already stepped pageIndex back, so the retry
                                // advances it again and requests the same page.
                                if (isLoadMore) pageIndex += 1;
                                executeVehicleOrderList(TextUtils.valueOfNoNull(mSelectVehicleItem.getVehicleID()), isLoadMore);
                            }
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, null).create();
        }
        netErrorDialog.show();
    }

    public static class AsyncResponseVehicleOrder extends AsyncBaseEntity<ResponseVehicleOrder> {
    }

    /**
     * Order page reply. OrderList is a JSON string parsed into DeliveryTaskOrderEntity objects,
     * and Total is what the scroll listener compares with the loaded rows.
     */
    public static class ResponseVehicleOrder {
        public String OrderList;
        public int PageMax;
        public int Total;
    }

    public static class AsyncResponseVehicleStock extends AsyncBaseEntity<ResponseVehicleStock> {
    }

    /**
     * Vehicle reply whose VehicleList is a JSON string parsed into VehicleInfoEntity objects.
     */
    public static class ResponseVehicleStock {
        public String VehicleList;
    }

    /**
     * Copies the adapter's selected orders into orderInfoList. It returns true, after showing a
     * toast, when there is nothing to send, and callers stop on true. A null or empty map also
     * gives true.
     */
    private boolean TransferOrderData() {
        orderInfoList.clear();
        Map<String, DeliveryTaskOrderEntity> selectedOrderMap = mOrderAdapter.getSelectedOrderMap();
        if (selectedOrderMap != null && !selectedOrderMap.isEmpty()) {
            for (String key : selectedOrderMap.keySet()) {
                orderInfoList.add(selectedOrderMap.get(key));
            }
            if (orderInfoList != null && !orderInfoList.isEmpty()) {
                return false;
            }
            ToastEx.show(R.string.info_select_order_list);
            return true;
        } else {
            ToastEx.show(R.string.info_select_order_list);
            return true;
        }
    }

    /**
     * Returns early when TransferOrderData finds no selected order.
     */
    private void gotoDeliveryTaskAddPage() {
        if (TransferOrderData()) return;
        Intent intent = new Intent(this, DeliveryTaskAddOrReviewActivity.class);
        intent.putExtra("EXTRA_KEY_BOL_IS_READ_ONLY_MODE", false);
        intent.putExtra(INTENT_DATA_PERSON_NAME, personName);
        intent.putExtra(INTENT_DATA_PERSON_ID, personID);
        intent.putExtra(INTENT_DATA_VEHICLE_NUMBER, vehicleNumber);
        intent.putExtra(INTENT_DATA_VEHICLE_ID, vehicleID);
        intent.putExtra(INTENT_DATA_ORDER_NUMBER, orderInfoList.size());
        intent.putExtra(INTENT_DATA_ALLOC_INFO, checkIsWarehouseOperator());
        // The selected orders travel as a parcelable list, which requires DeliveryTaskOrderEntity
        // to be Parcelable.
        intent.putParcelableArrayListExtra(INTENT_DATA_ORDER_INFO, orderInfoList);
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Copies the operator flag returned by the add page into this activity's
                        // intent, so later checkIsWarehouseOperator calls see it; '0' is used when
                        // the result lacks the extra.
                        getIntent().putExtra("isWarehouseOperator", data.getCharExtra("isWarehouseOperator", '0'));
                        // Resets selection, gauges and paging as onRefresh does, then reloads page
                        // 1 for the selected vehicle.
                        btnNextStep.setEnabled(false);
                        pageIndex = 1;
                        mOrderAdapter.getSelectedOrderMap().clear();
                        updateOrderList();
                        if (mSelectVehicleItem != null)
                            executeVehicleOrderList(mSelectVehicleItem.getVehicleID(), false);
                        break;
                    // Any other result code leaves the list and selection as they were.
                    default:
                        break;
                }
            }
        });
    }

    private void gotoDeliveryTaskListPage() {
        Intent intent = new Intent(this, DeliveryTaskListActivity.class);
        intent.putExtra(INTENT_DATA_ALLOC_INFO, checkIsWarehouseOperator());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh drops the selection and reloads page 1. With no vehicle selected yet,
        // the vehicle list is requested again, and its first entry then gets selected.
        btnNextStep.setEnabled(false);
        pageIndex = 1;
        mOrderAdapter.getSelectedOrderMap().clear();
        updateOrderList();
        if (mSelectVehicleItem != null) {
            executeVehicleOrderList(mSelectVehicleItem.getVehicleID(), false);
        } else {
            executeVehicleInfoList();
        }
    }

    /**
     * VehicleID is only used to key the cache entry that the callback writes; paging comes from
     * the pageIndex field.
     */
    private void executeVehicleOrderList(final String VehicleID, final boolean isLoadMore) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("PageIndex", pageIndex);
        jsonObject.addProperty("PageSize", PageSize);
        new AsyncGetInterface<AsyncResponseVehicleOrder>(this, "DeliveryTask.Order.GetOrderList", jsonObject, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVehicleOrder>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseVehicleOrder response) {
                // The refresh spinner stops on every outcome.
                srlRefresh.setRefreshing(false);
                // A first-page request clears the list before the outcome is known, so a failed
                // refresh leaves the list empty.
                if (!isLoadMore) {
                    mOrderList.clear();
                    mOrderAdapter.refresh();
                }
                if (response == null) {
                    // A failed load more steps pageIndex back to the last loaded page, so the
                    // retry dialog or the next tap asks for the same page again.
                    if (isLoadMore) {
                        pageIndex -= 1;
                    } else {
                        mOrderList.clear();
                        mOrderAdapter.refresh();
                    }
                    showNetErrorDialog(2, isLoadMore);
                } else if (response.isResultHadError()) {
                    ToastEx.makeTextAndShowLong(response.Message);
                    if (isLoadMore) pageIndex -= 1;
                } else {
                    // An empty OrderList string ends here with a toast, leaving the totals, the
                    // cache and the footer unchanged.
                    if (TextUtils.isEmpty(response.Data.OrderList)) {
                        ToastEx.makeTextAndShowShort(R.string.info_no_vehicle_order_list);
                        return;
                    }
                    List<DeliveryTaskOrderEntity> LoadList = new ArrayList<>();
                    LoadList = JsonUtils.fromJson(response.Data.OrderList, new TypeToken<ArrayList<DeliveryTaskOrderEntity>>(){}.getType());
                    if (LoadList.isEmpty())
                        ToastEx.makeTextAndShowShort(R.string.info_no_vehicle_order_list);
                    // Both totals are refreshed from every successful page; obj2int falls back to
                    // 0.
                    maxPage = Utils.obj2int(response.Data.PageMax, 0);
                    totalNum = Utils.obj2int(response.Data.Total, 0);
                    mOrderList.addAll(LoadList);
                    // A first page replaces the vehicle's cached list and a later page is appended
                    // to it, so the cache holds the same rows as mOrderList for later vehicle
                    // switches.
                    if(!isLoadMore) {
                        tempSaveOrderDataMaps.put(VehicleID, LoadList);
                    }else {
                        tempSaveOrderDataMaps.get(VehicleID).addAll(LoadList);
                    }
                    llLoadMore.setVisibility(View.GONE);
                    // Scrolls to the first row of the page just loaded. Example: pageIndex 2 with
                    // PageSize 100 selects row 100, and page 1 selects row 0.
                    lvOrderList.setSelection((pageIndex - 1) * PageSize);
                    mOrderAdapter.refresh();
                }
            }
        }, AsyncResponseVehicleOrder.class).execute();
    }

    private void executeVehicleInfoList() {
        JsonObject jsonObject = new JsonObject();
        // Non-operators are limited to the last logged-in account's vehicles, while operators send
        // an empty request. Without a stored login, no request is made.
        if (!checkIsWarehouseOperator()) {
            LoginEntity entity = VSfaConfig.getLastLoginEntity();
            if (entity == null) {
                ToastEx.show(R.string.info_account_is_none);
                return;
            }
            jsonObject.addProperty("DeliveryAccountID", TextUtils.valueOfNoNull(entity.getAccountID()));
        }
        new AsyncGetInterface<AsyncResponseVehicleStock>(this, "DeliveryTask.Vehicle.GetVehicleList", jsonObject,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVehicleStock>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseVehicleStock response) {
                        // The vehicle list is cleared before the outcome is checked, so an error
                        // leaves it empty.
                        mVehicleList.clear();
                        srlRefresh.setRefreshing(false);
                        if (response == null) {
                            showNetErrorDialog(1, false);
                        } else if (response.isResultHadError()) {
                            ToastEx.makeTextAndShowLong(response.Message);
                        } else {
                            if (TextUtils.isEmpty(response.Data.VehicleList)) {
                                ToastEx.makeTextAndShowLong(R.string.info_no_vehicle);
                                return;
                            }
                            List<VehicleInfoEntity> lvList = new ArrayList<>();
                            lvList = JsonUtils.fromJson(response.Data.VehicleList, new TypeToken<ArrayList<VehicleInfoEntity>>(){}.getType());
                            if (lvList.isEmpty())
                                ToastEx.makeTextAndShowLong(R.string.info_no_vehicle);
                            mVehicleList.addAll(lvList);
                            //更新车辆选中状态
                            if (mVehicleList.size() > 0) {
                                mSelectVehicleItem = mVehicleList.get(0);
                                mSelectVehicleItem.setSelected(true);
                                vehicleNumber = TextUtils.valueOfNoNull(mSelectVehicleItem.getVehicleNumber());
                                vehicleID = TextUtils.valueOfNoNull(mSelectVehicleItem.getVehicleID());
                                personName = TextUtils.valueOfNoNull(mSelectVehicleItem.getDeliveryPersonName());
                                personID = TextUtils.valueOfNoNull(mSelectVehicleItem.getDeliveryPersonID());
                                updateVolumeWeight(mSelectVehicleItem);
                                executeVehicleOrderList(vehicleID, false);
                            }
                            // Marks every listed vehicle as not yet loaded, so that its first tap
                            // in onItemClick fetches orders.
                            for(VehicleInfoEntity entity : mVehicleList){
                                tempSaveOrderDataMaps.put(entity.getVehicleID(),null);
                            }
                            mVehicleAdapter.refresh();
                        }
                    }
                }, AsyncResponseVehicleStock.class).execute();
    }

    /**
     * 选择车的时候更新重量和体积信息
     *
     * @param item 车类的实体
     */
    private void updateVolumeWeight(VehicleInfoEntity item) {
        // Gauge maxima are at least 1, so each bar has a positive range. Example: volume 0 or 0.5
        // gives a max of 1, and 3.2 gives 3.2. Progress and the order count restart at zero.
        pbVolume.setProgress(0);
        double volume = Utils.obj2double(item.getVolume(), 0);
        volume = volume > 1 ? volume : 1;
        pbVolume.setMax(volume);
        pbWeight.setProgress(0);
        double weight = Utils.obj2double(item.getWeight(), 0);
        weight = weight > 1 ? weight : 1;
        pbWeight.setMax(weight);
        txvOrderNum.setText("0");
    }

    /**
     * 订单选择监听事件处理
     */
    @Override
    public void updateOrderList() {
        // Also called directly by onRefresh and after a successful add. It sums volume and weight
        // over every selected order and animates each bar from its current progress to the new
        // total over 200 ms.
        Map<String, DeliveryTaskOrderEntity> selectedOrderMap = mOrderAdapter.getSelectedOrderMap();
        if (selectedOrderMap != null && !selectedOrderMap.isEmpty()) {
            btnNextStep.setEnabled(true);
            // Example: two selected orders of 1.2 m³ and 0.8 m³ show a count of 2 and move the
            // volume bar to 2.0.
            txvOrderNum.setText("" + selectedOrderMap.size());
            double volume = 0;
            double weight = 0;
            for (String key : selectedOrderMap.keySet()) {
                DeliveryTaskOrderEntity entity = selectedOrderMap.get(key);
                volume += entity.getVolume();
                weight += entity.getWeight();
            }
            ObjectAnimator animation = ObjectAnimator.ofFloat(pbVolume, "progress", pbVolume.getProgress(), (float) volume);
            animation.setDuration(200);
            animation.start();
            ObjectAnimator animation2 = ObjectAnimator.ofFloat(pbWeight, "progress", pbWeight.getProgress(), (float) weight);
            animation2.setDuration(200);
            animation2.start();
        } else {
            // With nothing selected, the count is blanked, next step is disabled and both bars
            // animate back to zero.
            txvOrderNum.setText("");
            btnNextStep.setEnabled(false);
            ObjectAnimator animation = ObjectAnimator.ofFloat(pbVolume, "progress", pbVolume.getProgress(), 0);
            animation.setDuration(200);
            animation.start();
            ObjectAnimator animation2 = ObjectAnimator.ofFloat(pbWeight, "progress", pbWeight.getProgress(), 0);
            animation2.setDuration(200);
            animation2.start();
        }
    }

    /**
     * Reads the char extra isWarehouseOperator from this activity's intent, which a successful add
     * can update; only '1' counts, and a missing bundle gives false.
     */
    private boolean checkIsWarehouseOperator() {
        Bundle extras = getIntent().getExtras();
        return extras != null && extras.getChar("isWarehouseOperator") == '1';
    }

    /**
     * Shown when a selected total exceeds capacity. Yes continues to the add page anyway, and no
     * keeps the current selection.
     */
    private void showPromptDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_warning_infomation)
                .setCancelable(false)
                .setMessage(R.string.text_dialog_hint)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        gotoDeliveryTaskAddPage();
                    }
                }).setNegativeButton(R.string.answer_no, null).create().show();
    }
}
