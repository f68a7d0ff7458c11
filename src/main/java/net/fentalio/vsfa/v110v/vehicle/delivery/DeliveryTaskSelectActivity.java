/*
 * Lets a user build a delivery task by choosing a vehicle and ticking orders, then hands the
 * chosen orders to DeliveryTaskVerifyActivity. On creation it loads the vehicle list, auto-selects
 * the first vehicle and fetches its first page of orders; tapping another vehicle reuses that
 * vehicle's cached order rows or fetches them. Order selections reported by the adapter are summed
 * into the volume and weight bars, whose progress and max later decide whether the next step needs
 * a confirmation. Orders arrive in pages of 100 through a load-more row shown at the list's end,
 * and the page counter, selection and bars are reset together whenever the orders are reloaded.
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
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.framework.widget.ImageButtonEx;
import net.fentalio.framework.widget.ListViewEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskOrderEntity;
import net.fentalio.vsfa.v002v.entity.RequestLoadBill;
import net.fentalio.vsfa.v002v.entity.VehicleInfoEntity;
import net.fentalio.vsfa.v003v.component.ColorfulProgressBar;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v010v.login.LoginEntity;
import net.fentalio.vsfa.v110v.vehicle.adapter.DeliveryTaskOrderAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.DeliveryTaskVehicleAdapter;

public class DeliveryTaskSelectActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DeliveryTaskOrderAdapter.SelectOrderListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Rebuilt by TransferOrderData on every next step from the adapter's selected map, and passed
     * as a parcelable list to the verify page.
     */
    private final ArrayList<DeliveryTaskOrderEntity> orderInfoList = new ArrayList<>();

    public static final String INTENT_DATA_ORDER_NUMBER = "INTENT_DATA_ORDER_NUMBER";
    public static final String INTENT_DATA_ORDER_INFO = "INTENT_DATA_ORDER_INFO";
    public static final String INTENT_DATA_PERSON_NAME = "INTENT_DATA_PERSON_NAME";
    public static final String INTENT_DATA_PERSON_ID = "INTENT_DATA_PERSON_ID";
    public static final String INTENT_DATA_VEHICLE_NUMBER = "INTENT_DATA_VEHICLE_NUMBER";
    public static final String INTENT_DATA_VEHICLE_ID = "INTENT_DATA_VEHICLE_ID";
    public static String INTENT_DATA_ALLOC_INFO;

    /**
     * Action names handed to AsyncGetInterface to pick the server call for orders and for
     * vehicles.
     */
    public static String ORDER_FOR_LIST_URL_ACTION = "DeliveryTask.Order.GetOrderList";
    public static String VEHICLE_FOR_LIST_URL_ACTION = "DeliveryTask.Vehicle.GetVehicleList";

    /**
     * Backing list of the order adapter; it holds every page loaded so far for the current
     * vehicle, so load-more appends to it and a fresh load clears it.
     */
    private final ArrayList<DeliveryTaskOrderEntity> mOrderList = new ArrayList<>();
    private final List<VehicleInfoEntity> mVehicleList = new ArrayList<>();
    private DeliveryTaskOrderAdapter mOrderAdapter;
    private DeliveryTaskVehicleAdapter mVehicleAdapter;
    private SwipeRefreshLayout srlRefresh;
    private LinearLayout llVehicleEmpty;
    private TextViewEx txvTitle;
    private TextView txvOrderNum;
    private ListViewEx lvVehicleList;
    private ListViewEx lvOrderList;
    private ButtonEx btnNextStep, btnRight;
    private ImageButtonEx btnLeft;
    private LinearLayout llLoadMore;
    private ColorfulProgressBar pbVolume, pbWeight;

    /**
     * The vehicle row view currently painted white; kept so the next tap can repaint it gray.
     */
    private View mColorView = null;
    private VehicleInfoEntity mSelectVehicleItem;

    /**
     * Details of the current vehicle, copied on each selection and sent to the verify page; they
     * stay empty until a vehicle has been chosen.
     */
    private String personName = "", personID = "", vehicleNumber = "", vehicleID = "";
    /**
     * Order rows per vehicle ID. A null or empty value means not yet loaded, so onItemClick
     * fetches from the server; otherwise the rows are shown without a request.
     */
    private final Map<String, List<DeliveryTaskOrderEntity>> tempSaveOrderDataMaps = new HashMap<>();

    private int maxPage = 0;
    /**
     * Server-reported total number of orders; the scroll listener compares it with the list's row
     * count to decide whether more pages remain.
     */
    private int totalNum = 0;
    private final int PageSize = 100;
    /**
     * One-based page of the latest order request; it is advanced before a load-more request and
     * stepped back if that request fails.
     */
    private int pageIndex = 1;

    /**
     * Collects the selected orders; returns true when nothing is selected.
     */
    private boolean TransferOrderData() {
        // Cleared first so orders from an earlier next step that are no longer ticked are not
        // carried over.
        orderInfoList.clear();
        Map<String, DeliveryTaskOrderEntity> SelectOrderMap = mOrderAdapter.getSelectedOrderMap();
        if (SelectOrderMap == null || SelectOrderMap.isEmpty()) {
            ToastEx.show(R.string.info_select_order_list);
            // True tells the caller to stop; the toast has already told the user to pick at least
            // one order.
            return true;
        } else {
            for (String key : SelectOrderMap.keySet()) {
                orderInfoList.add(SelectOrderMap.get(key));
            }
        }
        if (orderInfoList == null || orderInfoList.isEmpty()) {
            ToastEx.show(R.string.info_select_order_list);
            return true;
        }
        return false;
    }

    /**
     * True when the selected orders fit the vehicle's volume and weight.
     */
    private boolean checkWeightVolume() {
        // The bars' progress values hold the summed size of the selected orders and their max
        // holds the vehicle's capacity, so the bars double as the data for this check.
        double maxVolume = pbVolume.getMax(), usedVolume = pbVolume.getProgress();
        double maxWeight = pbWeight.getMax(), usedWeight = pbWeight.getProgress();
        // Equal counts as fitting: with a max of 10 and 10 used, the check passes; 10.5 used fails
        // and leads to the confirmation dialog.
        return !(usedVolume > maxVolume) && !(usedWeight > maxWeight);
    }

    /**
     * Reads the char extra "isWarehouseOperator"; only '1' counts, and a missing bundle or extra
     * means not an operator.
     */
    private boolean checkIsWarehouseOperator() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) return false;
        return bundle.getChar("isWarehouseOperator") == '1';
    }

    private void initwidget() {
        txvTitle = (TextViewEx) findViewById(R.id.txvTitle);
        txvTitle.setText(R.string.label_create_task);
        srlRefresh = (SwipeRefreshLayout) findViewById(R.id.srlRefresh);
        srlRefresh.setOnRefreshListener(this);
        llVehicleEmpty = (LinearLayout) findViewById(R.id.ll_vehicle_empty);
        btnLeft = (ImageButtonEx) findViewById(R.id.btnLeft);
        btnRight = (ButtonEx) findViewById(R.id.btnRight);
        btnNextStep = (ButtonEx) findViewById(R.id.btnNextStep);
        // Stays disabled until updateOrderList sees at least one selected order.
        btnNextStep.setEnabled(false);
        btnRight.setText(R.string.label_delivery_task_list);
        lvVehicleList = (ListViewEx) findViewById(R.id.lv_vehicle_list);
        llLoadMore = (LinearLayout) findViewById(R.id.ll_load_more);
        llLoadMore.setOnClickListener(this);
        llLoadMore.setVisibility(View.GONE);

        //判断 账户是否是显示车辆信息
        if (!checkIsWarehouseOperator()) {
            // Non-operators never see the vehicle list, but the first returned vehicle is still
            // selected for them and its orders are loaded.
            lvVehicleList.setVisibility(View.GONE);
        }

        lvOrderList = (ListViewEx) findViewById(R.id.lv_order_list);
        // Shown in place of the order list whenever the adapter has no rows.
        lvOrderList.setEmptyView(llVehicleEmpty);
        lvOrderList.setVisibility(View.VISIBLE);

        pbVolume = (ColorfulProgressBar) findViewById(R.id.pbVolume);
        // A max of 1 with no progress is a placeholder until updateVolumeWeight applies the chosen
        // vehicle's capacity.
        pbVolume.setMax(1);
        pbVolume.setProgress(0);
        // Unit label for cubic metres; the weight bar below uses kilograms.
        pbVolume.setPercenttext("m" + '\u00b3');
        pbWeight = (ColorfulProgressBar) findViewById(R.id.pbWeight);
        pbWeight.setMax(1);
        pbWeight.setProgress(0);
        pbWeight.setPercenttext("Kg");

        txvOrderNum = (TextView) findViewById(R.id.txvOrderNum);
    }

    private void initClickListener() {
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        btnNextStep.setOnClickListener(this);
        lvVehicleList.setOnItemClickListener(this);
        lvOrderList.setOnItemClickListener(this);
        // Shows the load-more row only when the list is scrolled off its top, the last row is
        // visible and fewer rows are loaded than the server total. Example: 200 of 250 orders
        // loaded, scrolled to the bottom, shows the row; 250 of 250 hides it.
        lvOrderList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem != 0) {
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (totalNum != totalItemCount) {
                            llLoadMore.setVisibility(View.VISIBLE);
                        } else {
                            //隐藏加载更多+++
                            llLoadMore.setVisibility(View.GONE);
                        }
                    } else {
                        llLoadMore.setVisibility(View.GONE);
                    }
                } else {
                    llLoadMore.setVisibility(View.GONE);
                }

            }
        });
    }

    private void initData() {
        // Starts the vehicle request before the adapters exist; its completion handler refreshes
        // both adapters and loads orders, so they must be set up by the time it runs.
        executeVehicleInfoList();
        mVehicleAdapter = new DeliveryTaskVehicleAdapter(this, mVehicleList);
        // The order adapter reports selection changes back through updateOrderList.
        mOrderAdapter = new DeliveryTaskOrderAdapter(this, mOrderList, true);
        mOrderAdapter.setSelectOrderListener(this);
        lvVehicleList.setAdapter(mVehicleAdapter);
        lvOrderList.setAdapter(mOrderAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deliverytask_select_activity);
        initwidget();
        initClickListener();
        initData();
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation before leaving, since leaving drops the current order selection;
        // the back button in the title bar routes here too.
        new AlertDialog.Builder(this).setTitle(R.string.label_warning_infomation).setMessage(R.string.info_exit_infomation).setNegativeButton(R.string.answer_no, null).setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeliveryTaskSelectActivity.this.finish();
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnNextStep:
                // Over capacity does not block the task: the user is asked and may still go on
                // from the dialog.
                if (checkWeightVolume()) {
                    gotoDeliveryTaskDetailPage();
                } else {
                    showPromptDialog();
                }
                break;
            case R.id.btnRight:
                gotoDeliveryTaskListPage();
                break;
            case R.id.ll_load_more:
                // The page is advanced before the request; the callback steps it back if the
                // request fails.
                ++pageIndex;
                executeVehicleOrderList(TextUtils.valueOfNoNull(mSelectVehicleItem.getVehicleID()), true);
                break;
            default:
                break;
        }
    }

    private void showPromptDialog() {
        // Not cancelable, so the user must choose: the positive button proceeds to the verify page
        // anyway, the negative one just closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.label_warning_infomation).setCancelable(false).setMessage(R.string.text_dialog_hint).setPositiveButton(R.string.label_work_cpr_collected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoDeliveryTaskDetailPage();
            }
        }).setNegativeButton(R.string.label_work_cpr_uncollect, null).create().show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        if (parent == lvVehicleList) {
            // True when the tapped vehicle is already the selected one; in that case the orders,
            // bars and selection are left as they are.
            boolean flag = mSelectVehicleItem.getVehicleID().equals(mVehicleAdapter.getItem(position).getVehicleID());
            // The first vehicle is marked selected when the list loads, so that mark is cleared
            // once the user taps a row.
            if (mVehicleAdapter.getItem(0).isSelected()) {
                mVehicleAdapter.getItem(0).setSelected(false);
            }
            if (mColorView != null) {
                // The previously tapped row goes back to the unselected gray and the new row turns
                // white.
                mColorView.setBackgroundColor(Color.parseColor("#F0F0F0"));
            }
            mColorView = view;
            mColorView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            if (mSelectVehicleItem != null) {
                mSelectVehicleItem.setSelected(false);
            }
            mSelectVehicleItem = mVehicleAdapter.getItem(position);
            mSelectVehicleItem.setSelected(true);
            if (!flag) {
                btnNextStep.setEnabled(false);
                // Switching vehicle starts over: first page, no selected orders, bars reset to the
                // new vehicle's capacity.
                pageIndex = 1;
                mOrderAdapter.getSelectedOrderMap().clear();

                updateVolumeWeight(mSelectVehicleItem);

                List<DeliveryTaskOrderEntity> saveOrderData = tempSaveOrderDataMaps.get(mSelectVehicleItem.getVehicleID());
                if (saveOrderData == null || saveOrderData.isEmpty()) {
                    executeVehicleOrderList(TextUtils.valueOfNoNull(mSelectVehicleItem.getVehicleID()), false);
                } else {
                    mOrderList.clear();
                    mOrderList.addAll(saveOrderData);
                    mOrderAdapter.refresh();
                    // Derives the page counter from the cached row count so the next load-more
                    // asks for the page after them. Example: 250 cached rows give 250 % 100 = 50,
                    // so 250 / 100 + 1 = 3; 200 rows give exactly 2.
                    pageIndex = saveOrderData.size() % PageSize == 0 ? saveOrderData.size() / PageSize : (saveOrderData.size() / PageSize) + 1;
                }

                vehicleNumber = TextUtils.valueOfNoNull(mSelectVehicleItem.getVehicleNumber());
                vehicleID = TextUtils.valueOfNoNull(mSelectVehicleItem.getVehicleID());

                personName = TextUtils.valueOfNoNull(mSelectVehicleItem.getDeliveryPersonName());
                personID = TextUtils.valueOfNoNull(mSelectVehicleItem.getDeliveryPersonID());
            }
            // Re-applies the adapter's filter with an empty string and scrolls the orders back to
            // the top after every vehicle tap.
            mVehicleAdapter.filter("");
            lvOrderList.setSelection(0);
        } else if (parent == lvOrderList) {
            DeliveryTaskOrderEntity item = mOrderAdapter.getItem(position);
            // Flips the selection flag of the tapped order row.
            if (item.isSelected()) {
                item.setSelected(false);
            } else {
                item.setSelected(true);
            }
        }

    }

    /**
     * Sets each bar's max from the vehicle's capacity and clears its progress. A parsed capacity
     * that is not above 1, NaN included, is raised to 1: "0.5" gives a max of 1, "12.5" gives
     * 12.5.
     */
    private void updateVolumeWeight(VehicleInfoEntity mSelectVehicleItem) {
        pbVolume.setProgress(0);
        double maxVolume = Utils.obj2double(mSelectVehicleItem.getVolume(), 0);
        if (!(maxVolume > 1)) {
            maxVolume = 1;
        }
        pbVolume.setMax(maxVolume);

        pbWeight.setProgress(0);
        double maxWeight = Utils.obj2double(mSelectVehicleItem.getWeight(), 0);
        if (!(maxWeight > 1)) {
            maxWeight = 1;
        }
        pbWeight.setMax(maxWeight);

        // The count shows 0 for a newly chosen vehicle, while clearing all selections in
        // updateOrderList shows an empty text instead.
        txvOrderNum.setText("0");
    }

    @Override
    public void updateOrderList() {
        // Called by the order adapter on each selection change; totals are recomputed from the
        // whole selected map rather than adjusted by the changed row.
        Map<String, DeliveryTaskOrderEntity> SelectOrderMap = mOrderAdapter.getSelectedOrderMap();
        if (SelectOrderMap == null || SelectOrderMap.isEmpty()) {
            txvOrderNum.setText("");
            btnNextStep.setEnabled(false);
            // Animates the bars back to 0 over 200 ms through their progress setter;
            // checkWeightVolume reads whatever progress value the bar holds when it runs.
            ObjectAnimator volumeAnimation = ObjectAnimator.ofFloat(pbVolume, "progress", pbVolume.getProgress(), 0);
            volumeAnimation.setDuration(200);
            volumeAnimation.start();
            ObjectAnimator weightAnimation = ObjectAnimator.ofFloat(pbWeight, "progress", pbWeight.getProgress(), 0);
            weightAnimation.setDuration(200);
            weightAnimation.start();
        } else {
            btnNextStep.setEnabled(true);
            txvOrderNum.setText("" + SelectOrderMap.size());
            double usedVolume = 0;
            double usedWeight = 0;
            // Sums volume and weight over every selected order. Example: volumes 1.2 and 0.8 with
            // weights 300 and 150 give 2.0 and 450, which the bars then animate to.
            for (String key : SelectOrderMap.keySet()) {
                DeliveryTaskOrderEntity orderEntity = SelectOrderMap.get(key);
                usedVolume += orderEntity.getVolume();
                usedWeight += orderEntity.getWeight();
            }

            ObjectAnimator volumeAnimation = ObjectAnimator.ofFloat(pbVolume, "progress", pbVolume.getProgress(), (float) usedVolume);
            volumeAnimation.setDuration(200);
            volumeAnimation.start();
            ObjectAnimator weightAnimation = ObjectAnimator.ofFloat(pbWeight, "progress", pbWeight.getProgress(), (float) usedWeight);
            weightAnimation.setDuration(200);
            weightAnimation.start();
        }
    }

    private void executeVehicleInfoList() {
        RequestLoadBill requestLoadBill = new RequestLoadBill();
        requestLoadBill.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requestLoadBill.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requestLoadBill.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        // Only non-operators send the delivery account of the last login; without a saved login no
        // request is made at all.
        if (!checkIsWarehouseOperator()) {
            JsonObject Parameters = new JsonObject();
            LoginEntity lastAccount = VSfaConfig.getLastLoginEntity();
            if (lastAccount == null) {
                ToastEx.show(R.string.info_account_is_none);
                return;
            }
            Parameters.addProperty("DeliveryAccountID", TextUtils.valueOfNoNull(lastAccount.getAccountID()));
            requestLoadBill.Parameters = Parameters;
        }
        new AsyncGetInterface<>(this, VEHICLE_FOR_LIST_URL_ACTION, requestLoadBill, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVehicleStock>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseVehicleStock result) {
                // Cleared before the result is inspected, so any failure leaves no vehicles in the
                // list.
                mVehicleList.clear();
                srlRefresh.setRefreshing(false);
                if (result == null) {
                    // Type 1 makes the retry button reload the vehicle list.
                    showNetErrorDialog(1, false);
                } else if (result.ResultCode >= 100) {
                    ToastEx.makeTextAndShowLong(result.Message);
                } else {
                    // VehicleList arrives as a JSON string and is parsed into entities in a second
                    // step.
                    if (TextUtils.isEmpty(result.Data.VehicleList)) {
                        ToastEx.makeTextAndShowLong(R.string.info_no_vehicle);
                        return;
                    }
                    List<VehicleInfoEntity> vehicleInfoList = new ArrayList<>();
                    vehicleInfoList = JsonUtils.fromJson(result.Data.VehicleList, new TypeToken<ArrayList<VehicleInfoEntity>>() {
                    }.getType());
                    if (vehicleInfoList.isEmpty()) {
                        ToastEx.makeTextAndShowLong(R.string.info_no_vehicle);
                    }

                    mVehicleList.addAll(vehicleInfoList);
                    if (mVehicleList.size() > 0) {
                        // The first vehicle becomes the default selection, so its details and
                        // capacity are set and its first page of orders is requested without a
                        // tap.
                        mSelectVehicleItem = mVehicleList.get(0);
                        mSelectVehicleItem.setSelected(true);
                        vehicleNumber = TextUtils.valueOfNoNull(mSelectVehicleItem.getVehicleNumber());
                        vehicleID = TextUtils.valueOfNoNull(mSelectVehicleItem.getVehicleID());
                        personName = TextUtils.valueOfNoNull(mSelectVehicleItem.getDeliveryPersonName());
                        personID = TextUtils.valueOfNoNull(mSelectVehicleItem.getDeliveryPersonID());

                        updateVolumeWeight(mSelectVehicleItem);
                        executeVehicleOrderList(vehicleID, false);
                    }

                    for (VehicleInfoEntity vehicleInfoEntity : mVehicleList) {
                        // Each vehicle starts with a null cache entry, which onItemClick reads as
                        // not yet loaded.
                        tempSaveOrderDataMaps.put(vehicleInfoEntity.getVehicleID(), null);
                    }

                    mVehicleAdapter.refresh();
                }
            }
        }, AsyncResponseVehicleStock.class).execute();
    }

    private void executeVehicleOrderList(String VehicleID, final boolean isLoadMore) {
        RequestLoadBill requestLoadBill = new RequestLoadBill();
        requestLoadBill.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requestLoadBill.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requestLoadBill.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        JsonObject Parameters = new JsonObject();
        // Paging parameters: the one-based pageIndex and a fixed page size of 100.
        Parameters.addProperty("PageIndex", pageIndex);
        Parameters.addProperty("PageSize", PageSize);
        requestLoadBill.Parameters = Parameters;
        new AsyncGetInterface<>(this, ORDER_FOR_LIST_URL_ACTION, requestLoadBill, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVehicleOrder>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseVehicleOrder result) {
                srlRefresh.setRefreshing(false);
                // A fresh load empties the shown orders before the result is inspected, so a
                // failed first page leaves the list empty; load-more keeps the earlier rows.
                if (!isLoadMore) {
                    mOrderList.clear();
                    mOrderAdapter.refresh();
                }
                if (result == null) {
                    // A failed load-more keeps the rows already loaded and steps the page back. The
                    // dialog offers to repeat the same kind of request.
                    if (isLoadMore) pageIndex -= 1;
                    showNetErrorDialog(2, isLoadMore);
                } else if (result.ResultCode >= 100) {
                    ToastEx.makeTextAndShowLong(result.Message);
                    // A rejected load-more also steps the page back, so the next load-more asks
                    // for the same page again.
                    if (isLoadMore) pageIndex -= 1;
                } else {
                    // OrderList arrives as a JSON string, parsed below into order entities.
                    if (TextUtils.isEmpty(result.Data.OrderList)) {
                        ToastEx.makeTextAndShowShort(R.string.info_no_vehicle_order_list);
                        return;
                    }

                    List<DeliveryTaskOrderEntity> orderInfoList = new ArrayList<>();
                    orderInfoList = JsonUtils.fromJson(result.Data.OrderList, new TypeToken<ArrayList<DeliveryTaskOrderEntity>>() {
                    }.getType());

                    if (orderInfoList.isEmpty()) {
                        ToastEx.makeTextAndShowShort(R.string.info_no_vehicle_order_list);
                    }
                    maxPage = Utils.obj2int(result.Data.PageMax, 0);
                    // Stored for the scroll listener, which compares it with the loaded row count.
                    totalNum = Utils.obj2int(result.Data.Total, 0);

                    mOrderList.addAll(orderInfoList);
                    if (!isLoadMore) {
                        // A fresh load replaces the vehicle's cached rows with this page;
                        // load-more appends to the cached list so the cache keeps every page
                        // loaded so far.
                        tempSaveOrderDataMaps.put(VehicleID, orderInfoList);
                    } else {
                        tempSaveOrderDataMaps.get(VehicleID).addAll(orderInfoList);
                    }
                    llLoadMore.setVisibility(View.GONE);
                    // Scrolls to the first row of the page just loaded. Example: page 3 selects
                    // position 200; page 1 selects position 0.
                    lvOrderList.setSelection((pageIndex - 1) * PageSize);
                    mOrderAdapter.refresh();
                }
            }
        }, AsyncResponseVehicleOrder.class).execute();

    }

    private void showNetErrorDialog(final int type, final boolean isLoadMore) {
        // The dialog is rebuilt whenever it is not showing, so the retry button repeats the type
        // and isLoadMore of the latest failed request.
        if (null == netErrorDialog || !netErrorDialog.isShowing()) {
            netErrorDialog = new AlertDialog.Builder(this).setTitle(R.string.label_warning_infomation).setCancelable(false).setMessage(
                    R.string.info_net_error_infomation).setPositiveButton(R.string.label_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (type) {
                        case 1:
                            executeVehicleInfoList();
                            break;
                        case 2:
                            // Re-advances the page that the failed callback stepped back, so the
                            // retry asks for the same page and appends to the rows already shown.
                            if (isLoadMore) pageIndex += 1;
                            executeVehicleOrderList(TextUtils.valueOfNoNull(mSelectVehicleItem.getVehicleID()), isLoadMore);
                            break;
                        default:
                            break;
                    }
                }
            }).setNegativeButton(R.string.label_cancel, null).create();
        }
        netErrorDialog.show();
    }

    /**
     * Kept so repeated failures while the dialog is open reuse it instead of stacking new dialogs.
     */
    private AlertDialog netErrorDialog;

    private void gotoDeliveryTaskListPage() {
        Intent intent = new Intent(this, DeliveryTaskListActivity.class);
        // Passes the operator check as a boolean extra to the task list page.
        intent.putExtra(INTENT_DATA_ALLOC_INFO, checkIsWarehouseOperator());
        startActivity(intent);
    }

    private void gotoDeliveryTaskDetailPage() {

        // Stops here when nothing is selected; TransferOrderData has already filled orderInfoList
        // otherwise.
        if (TransferOrderData()) return;
        Intent intent = new Intent(DeliveryTaskSelectActivity.this, DeliveryTaskVerifyActivity.class);
        intent.putExtra(INTENT_DATA_PERSON_NAME, personName);
        intent.putExtra(INTENT_DATA_PERSON_ID, personID);
        intent.putExtra(INTENT_DATA_VEHICLE_NUMBER, vehicleNumber);
        intent.putExtra(INTENT_DATA_VEHICLE_ID, vehicleID);
        // The order count travels with the list so the verify page gets both the number and the
        // rows.
        intent.putExtra(INTENT_DATA_ORDER_NUMBER, orderInfoList.size());
        intent.putExtra(INTENT_DATA_ALLOC_INFO, checkIsWarehouseOperator());
        intent.putParcelableArrayListExtra(INTENT_DATA_ORDER_INFO, orderInfoList);

        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The verify page's operator flag is written back into this activity's
                        // intent, so later calls to checkIsWarehouseOperator see it; a missing
                        // flag becomes '0'.
                        getIntent().putExtra("isWarehouseOperator", data.getCharExtra("isWarehouseOperator", '0'));

                        // After a task is created the same reset as a pull-to-refresh runs:
                        // selections cleared, bars animated to 0 and page 1 reloaded for the
                        // current vehicle.
                        btnNextStep.setEnabled(false);
                        pageIndex = 1;
                        mOrderAdapter.getSelectedOrderMap().clear();
                        updateOrderList();

                        if (mSelectVehicleItem != null) {
                            executeVehicleOrderList(mSelectVehicleItem.getVehicleID(), false);
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh drops the selection and paging; if no vehicle was ever selected, for
        // example after a failed vehicle load, it reloads the vehicles instead.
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
     * Response wrapper for the vehicle request, whose data holds the vehicle list as a JSON
     * string.
     */
    public static class AsyncResponseVehicleStock extends AsyncBaseEntity<ResponseVehicleStock> {
    }

    public static class ResponseVehicleStock {
        public String VehicleList;
    }

    public static class AsyncResponseVehicleOrder extends AsyncBaseEntity<ResponseVehicleOrder> {
    }

    /**
     * Data of the order request: the page of orders as a JSON string plus the page count and total
     * order count.
     */
    public static class ResponseVehicleOrder {
        public String OrderList;
        public int PageMax;
        public int Total;
    }


}
