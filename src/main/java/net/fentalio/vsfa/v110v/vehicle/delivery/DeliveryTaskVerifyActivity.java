/*
 * Shows the goods and orders that make up a delivery task and, when opened with a list of orders
 * instead of a task ID, submits those orders to create a task. The launching intent decides the
 * mode. In task mode (INTENT_IS_TASK true) the commit button is hidden and one request loads both
 * products and orders for the task ID. In order mode the orders come from the intent, their IDs
 * are joined into a comma list, and a request fetches only the products. Both lists sit on two
 * pages of a ViewPager that stays in step with two radio buttons. A bottom total, a printable
 * summary and a shared retry dialog reuse the loaded data.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.printer.PrintHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskOrderEntity;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskVerifyProductEntity;
import net.fentalio.vsfa.v002v.entity.RequestLoadBill;
import net.fentalio.vsfa.v007v.print.DeliveryTaskDetailPrintTemplate;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.adapter.DeliveryTaskOrderAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.DeliveryTaskProductAdapter;

/**
 * 描述: 配送任务调度核实界面
 */
public class DeliveryTaskVerifyActivity extends VSfaBaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Commit button in the title bar; initData shows it only in order mode, and its click runs
     * submitDeliveryTask.
     */
    private Button btnRight;
    private ListView lvProduct;
    private ListView lvOrder;
    private RadioButton rbtnCommodity, rbtnOrder;
    private TextView tvPerson, tvVehicleNumber, tvProductNumber, tvOrderNumber, tvTotalAmount, btnPrint;
    /**
     * The same list object is handed to the product adapter in initData, so requests change it in
     * place with clear/addAll and then call refresh() instead of assigning a new list.
     */
    private List<DeliveryTaskVerifyProductEntity> mDeliveryTaskProductList = new ArrayList<>();
    /**
     * Seeded from the intent's order extra, and replaced in task mode by the server's orders;
     * submitDeliveryTask builds its ID list from whatever it holds at that moment.
     */
    private List<DeliveryTaskOrderEntity> DeliveryTaskOrderList = new ArrayList<>();
    private AlertDialog netErrorDialog;
    /**
     * Retry kind for the shared network-error dialog: 1 reloads data, 2 resubmits; set on each
     * showNetErrorDialog call.
     */
    private int netErrorType;
    private static final String DELIVERY_TASK_VERIFY_URL_ACTION = "DeliveryTask.Task.GetTaskDetail";
    private static final String DELIVERY_TASK_VERIFY_CREAT_URL_ACTION = "DeliveryTask.Task.CreateTask";
    private static final String DELIVERY_TASK_GETORDER_URL_ACTION = "DeliveryTask.Order.GetOrderDetail";
    private DeliveryTaskProductAdapter mDeliveryTaskProductAdapter;
    private DeliveryTaskOrderAdapter mDeliveryTaskOrderAdapter;
    /**
     * The initializer is always overwritten in initData, where a missing extra yields false, which
     * means order mode.
     */
    private boolean isTask = true;
    private ProgressDialog mProgressDialog;
    /**
     * Chooses the Operation value sent on submit and whether the result intent carries the
     * isWarehouseOperator extra.
     */
    private boolean isAdministrators;
    /**
     * Comma-joined order IDs built once in initData and sent as OrderIds by
     * requestOrderProductData.
     */
    private StringBuilder ids = new StringBuilder();
    /**
     * Formatted total from the last totalAmount() run, reused by startPrint so the printout
     * matches the on-screen figure.
     */
    private String Amount = "";
    private ViewPager vpDeilveryTaskVerify;
    /**
     * Holds the two page views in page order: index 0 is products, index 1 is orders; the radio
     * buttons and onPageSelected rely on this order.
     */
    private List<View> mViewList = new ArrayList<>();

    /**
     * Safe to call when no dialog was ever created; the instance is kept so showProgressDialog can
     * reuse it.
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }


    /**
     * Must run after initView, because it writes to the text views and attaches adapters to the
     * ListViews created there.
     */
    private void initData() {
        Intent intent = getIntent();
        tvPerson.setText(TextUtils.valueOfNoNull(intent.getStringExtra("INTENT_DATA_PERSON_NAME")));
        tvVehicleNumber.setText(TextUtils.valueOfNoNull(intent.getStringExtra("INTENT_DATA_VEHICLE_NUMBER")));
        tvOrderNumber.setText(TextUtils.valueOfNoNull(intent.getIntExtra("INTENT_DATA_ORDER_NUMBER", 0)));
        isAdministrators = intent.getBooleanExtra(DeliveryTaskSelectActivity.INTENT_DATA_ALLOC_INFO, false);
        isTask = intent.getBooleanExtra("INTENT_IS_TASK", false);
        // Submitting is only offered when the screen was opened with orders rather than an
        // existing task.
        btnRight.setVisibility(isTask ? View.GONE : View.VISIBLE);
        // getParcelableArrayListExtra returns null when the extra is absent, so the list stays
        // empty and the ID string stays empty.
        List<DeliveryTaskOrderEntity> orderInfo = intent.getParcelableArrayListExtra("INTENT_DATA_ORDER_INFO");
        if (orderInfo != null) {
            DeliveryTaskOrderList.addAll(orderInfo);
        }
        // Builds the ID list. For example, IDs 11 and 25 give "11,25". A comma is added only once
        // the builder holds non-blank text, so a blank first ID adds no leading comma.
        for (DeliveryTaskOrderEntity item : DeliveryTaskOrderList) {
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(ids.toString())) {
                ids.append(",");
            }
            ids.append(item.getDeliveryOrderID());
        }
        mDeliveryTaskProductAdapter = new DeliveryTaskProductAdapter(this, mDeliveryTaskProductList);
        lvProduct.setAdapter(mDeliveryTaskProductAdapter);
        // The false argument is passed unchanged to the order adapter; its meaning lies in that
        // adapter.
        mDeliveryTaskOrderAdapter = new DeliveryTaskOrderAdapter(this, DeliveryTaskOrderList, false);
        lvOrder.setAdapter(mDeliveryTaskOrderAdapter);
    }

    /**
     * Finds the views and wires the listeners. Both pages inflate the same item layout, so each
     * page's ListView and empty view must be looked up inside its own inflated view, not through
     * the activity.
     */
    private void initView() {
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_commit);
        btnRight.setOnClickListener(this);
        findViewById(R.id.btnLeft).setOnClickListener(this);
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.title_TaskDetails);
        tvPerson = (TextView) findViewById(R.id.tvPerson);
        tvVehicleNumber = (TextView) findViewById(R.id.tvVehicleNumber);
        tvProductNumber = (TextView) findViewById(R.id.tvProductNumber);
        tvOrderNumber = (TextView) findViewById(R.id.tvOrderNumber);
        rbtnCommodity = (RadioButton) findViewById(R.id.rbtnCommodity);
        rbtnCommodity.setOnClickListener(this);
        // Starts with the product tab checked, matching the ViewPager's default page 0.
        rbtnCommodity.setChecked(true);
        rbtnOrder = (RadioButton) findViewById(R.id.rbtnOrder);
        rbtnOrder.setOnClickListener(this);
        vpDeilveryTaskVerify = (ViewPager) findViewById(R.id.vp_commodity_order_list);
        vpDeilveryTaskVerify.addOnPageChangeListener(this);
        // A null parent is passed because the ViewPager adapter adds these views itself in
        // instantiateItem.
        View commodityView = getLayoutInflater().inflate(R.layout.delivery_task_verify_viewpage_item, null);
        lvProduct = (ListView) commodityView.findViewById(R.id.commodity_order_list);
        lvProduct.setEmptyView(commodityView.findViewById(R.id.ll_vehicle_empty));
        View orderView = getLayoutInflater().inflate(R.layout.delivery_task_verify_viewpage_item, null);
        lvOrder = (ListView) orderView.findViewById(R.id.commodity_order_list);
        lvOrder.setEmptyView(orderView.findViewById(R.id.ll_vehicle_empty));
        mViewList.add(commodityView);
        mViewList.add(orderView);
        DeilveryTaskVerifyFragmentAdapter deilveryTaskVerifyFragmentAdapter = new DeilveryTaskVerifyFragmentAdapter(mViewList);
        vpDeilveryTaskVerify.setAdapter(deilveryTaskVerifyFragmentAdapter);
        tvTotalAmount = ((TextView) findViewById(R.id.txvTotalAmount));
        // The print action is a TextView with id btnSave; onClick sends that id to startPrint.
        btnPrint = (TextView) findViewById(R.id.btnSave);
        btnPrint.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnRight:
                submitDeliveryTask();
                break;
            case R.id.btnSave:
                startPrint();
                break;
            // A tab click moves the pager and sets both radio buttons explicitly, so exactly one
            // stays checked even if they are not in a shared RadioGroup.
            case R.id.rbtnCommodity:
                vpDeilveryTaskVerify.setCurrentItem(0);
                rbtnCommodity.setChecked(true);
                rbtnOrder.setChecked(false);
                break;
            case R.id.rbtnOrder:
                vpDeilveryTaskVerify.setCurrentItem(1);
                rbtnOrder.setChecked(true);
                rbtnCommodity.setChecked(false);
                break;
        }
    }

    /**
     * initView, then initData, then the request: the request needs isTask and the ID list that
     * initData fills, and its callback writes to the views from initView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_taskverify_activity);
        initView();
        initData();
        if (isTask) {
            requestTaskDetailData();
        } else {
            requestOrderProductData();
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Mirrors onClick for swipes, so the checked radio button always matches the visible page.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                rbtnOrder.setChecked(false);
                rbtnCommodity.setChecked(true);
                break;
            case 1:
                rbtnOrder.setChecked(true);
                rbtnCommodity.setChecked(false);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * The TypeToken keeps the generic element type, so Gson builds DeliveryTaskOrderEntity objects
     * rather than generic maps; the raw ArrayList cast is unchecked.
     */
    private ArrayList<DeliveryTaskOrderEntity> parseOrderStockJson(String jsonString) {
        Type listType = new TypeToken<ArrayList<DeliveryTaskOrderEntity>>() {
        }.getType();
        return ((ArrayList) new Gson().fromJson(jsonString, listType));
    }

    /**
     * Same parse as the order list, for product rows; an exception here is caught by the callers'
     * catch blocks.
     */
    private ArrayList<DeliveryTaskVerifyProductEntity> parseProductStockJson(String jsonString) {
        Type listType = new TypeToken<ArrayList<DeliveryTaskVerifyProductEntity>>() {
        }.getType();
        return ((ArrayList) new Gson().fromJson(jsonString, listType));
    }

    /**
     * Order mode: posts the joined order IDs and fills only the product page; orders already came
     * from the intent.
     */
    private void requestOrderProductData() {
        // With no IDs nothing is sent and no dialog is shown, so the product page stays empty.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(ids.toString())) {
            ToastEx.show(getString(R.string.info_OrderNumberCantEmpty));
            return;
        }
        RequestLoadBill requestGetInfo = new RequestLoadBill();
        requestGetInfo.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requestGetInfo.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requestGetInfo.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        JsonObject json = new JsonObject();
        json.addProperty("OrderIds", ids.toString());
        requestGetInfo.Parameters = json;
        AsyncGetInterface<AsyncDeliveryTaskDetailStock> async = new AsyncGetInterface<>(this,
                DELIVERY_TASK_GETORDER_URL_ACTION, requestGetInfo,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncDeliveryTaskDetailStock>() {

                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncDeliveryTaskDetailStock stockMain) {
                        hideProgressDialog();
                        // A null response is treated as a network failure; retry kind 1 repeats
                        // this load through the isTask check.
                        if (stockMain == null) {
                            showNetErrorDialog(1);
                            return;
                        }
                        // A ResultCode of 100 or more counts as a server-side failure, and the
                        // server's Message is shown as-is.
                        if (stockMain.ResultCode >= 100) {
                            ToastEx.makeTextAndShowLong(stockMain.Message);
                            return;
                        }
                        try {
                            if (TextUtils.isEmpty(stockMain.Data.Products)) {
                                ToastEx.makeTextAndShowLong(getString(R.string.info_DidntGetRelevantDistributionTaskCommodityData));
                            } else {
                                // A whitespace-only string is not empty, so it skips the clear and
                                // goes on to parsing; any exception while parsing or adding falls
                                // into the catch below and shows the JSON error toast.
                                if (!TextUtils.isEmptyOrOnlyWhiteSpace(stockMain.Data.Products)) {
                                    mDeliveryTaskProductList.clear();
                                }
                                mDeliveryTaskProductList.addAll(parseProductStockJson(stockMain.Data.Products));
                                if (mDeliveryTaskProductList.isEmpty()) {
                                    ToastEx.makeTextAndShowShort(getString(R.string.info_NoCommodityDataDownloadedTask));
                                    // Printing is offered only when product rows exist; startPrint
                                    // checks this again.
                                    btnPrint.setVisibility(View.GONE);
                                } else {
                                    mDeliveryTaskProductAdapter.refresh();
                                    btnPrint.setVisibility(View.VISIBLE);
                                }
                                // Recomputes the total and the product count even when the list
                                // came back empty, resetting both to zero.
                                totalAmount();
                            }
                        } catch (Exception e) {
                            ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                        }
                    }
                }, AsyncDeliveryTaskDetailStock.class);
        async.execute();
        // The loading dialog is shown after execute(); the completion callback dismisses it
        // through hideProgressDialog.
        showProgressDialog(getString(R.string.label_text_loading));
    }

    /**
     * Task mode: loads products and orders together from the task ID in the intent, replacing the
     * orders passed in.
     */
    private void requestTaskDetailData() {
        String taskId = getIntent().getStringExtra("INTENT_DELIVERY_TASKID");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(taskId)) {
            ToastEx.show(getString(R.string.info_MissionNumberCantBeEmpty));
            return;
        }
        RequestLoadBill requestGetInfo = new RequestLoadBill();
        requestGetInfo.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requestGetInfo.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requestGetInfo.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        JsonObject json = new JsonObject();
        json.addProperty("DeliveryTaskID", taskId);
        requestGetInfo.Parameters = json;
        AsyncGetInterface<AsyncDeliveryTaskDetailStock> async = new AsyncGetInterface<>(this,
                DELIVERY_TASK_VERIFY_URL_ACTION, requestGetInfo,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncDeliveryTaskDetailStock>() {

                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncDeliveryTaskDetailStock stockMain) {
                        hideProgressDialog();
                        if (stockMain == null) {
                            showNetErrorDialog(1);
                            return;
                        }
                        if (stockMain.ResultCode >= 100) {
                            ToastEx.makeTextAndShowLong(stockMain.Message);
                            return;
                        }
                        // Products and orders share one try block, so a product parse error skips
                        // the order update as well.
                        try {
                            if (TextUtils.isEmpty(stockMain.Data.Products)) {
                                ToastEx.makeTextAndShowShort(getString(R.string.info_GoodsNotDownloadedToRelevantDistributionTaskData));
                            } else {
                                if (!TextUtils.isEmptyOrOnlyWhiteSpace(stockMain.Data.Products)) {
                                    mDeliveryTaskProductList.clear();
                                }
                                mDeliveryTaskProductList.addAll(parseProductStockJson(stockMain.Data.Products));
                                if (mDeliveryTaskProductList.isEmpty()) {
                                    ToastEx.makeTextAndShowShort(getString(R.string.info_GoodsNotDownloadedToRelevantDistributionTaskData));
                                } else {
                                    mDeliveryTaskProductAdapter.refresh();
                                }
                                // The total is recomputed here, but unlike order mode the print
                                // button's visibility is left as set in the layout.
                                totalAmount();
                            }
                            // The order section runs whether or not products were found, so either
                            // list can load on its own.
                            if (TextUtils.isEmpty(stockMain.Data.Orders)) {
                                ToastEx.makeTextAndShowShort(getString(R.string.info_DidntGetToRelevantDistributionTaskOrderData));
                            } else {
                                if (!TextUtils.isEmptyOrOnlyWhiteSpace(stockMain.Data.Orders)) {
                                    DeliveryTaskOrderList.clear();
                                }
                                DeliveryTaskOrderList.addAll(parseOrderStockJson(stockMain.Data.Orders));
                                if (DeliveryTaskOrderList.isEmpty()) {
                                    ToastEx.makeTextAndShowShort(getString(R.string.info_DidntGetToRelevantDistributionTaskOrderData));
                                } else {
                                    mDeliveryTaskOrderAdapter.refresh();
                                }
                            }
                        } catch (Exception e) {
                            ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                        }
                    }
                }, AsyncDeliveryTaskDetailStock.class);
        async.execute();
        showProgressDialog(getString(R.string.label_text_loading));
    }


    /**
     * The dialog is built once and reused; the retry action follows the type given on the latest
     * call: 1 reloads the data for the current mode, 2 resubmits.
     */
    private void showNetErrorDialog(final int type) {
        netErrorType = type;
        if (netErrorDialog == null) {
            netErrorDialog = new AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(R.string.label_Net_error_info_message)
                    .setPositiveButton(R.string.label_again,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reads the field rather than the type parameter: the listener
                                    // is created only on the first call, and its captured
                                    // parameter would keep that first value.
                                    switch (netErrorType) {
                                        case 1:
                                            if (isTask) {
                                                requestTaskDetailData();
                                            } else {
                                                requestOrderProductData();
                                            }
                                            break;
                                        case 2:
                                            submitDeliveryTask();
                                            break;
                                    }
                                }
                            }
                    )
                    .setNegativeButton(R.string.label_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling leaves with result code 2 instead of RESULT_OK,
                                    // so the caller can tell it apart from a successful submit.
                                    setResult(2);
                                    finish();
                                }
                            }
                    ).create();
        }
        netErrorDialog.show();
    }


    /**
     * Dismisses any dialog already showing and then reuses the single instance with a new message;
     * it is not cancelable, so only a completion callback can close it.
     */
    public void showProgressDialog(String msg) {
        hideProgressDialog();
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        }
        mProgressDialog.setTitle(null);
        mProgressDialog.setMessage(msg);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(null);
        mProgressDialog.show();
    }

    /**
     * Header values are read back from the on-screen text views, and the total comes from Amount,
     * so the printout shows exactly what the screen shows. The print time uses a 24-hour
     * yyyy-MM-dd HH:mm:ss stamp from VSfaInnerClock.
     */
    private void startPrint() {
        if (mDeliveryTaskProductList.isEmpty()) {
            ToastEx.show(getString(R.string.info_CommodityDataCantBeEmpty));
            return;
        }
        final DeliveryTaskDetailPrintTemplate template = new DeliveryTaskDetailPrintTemplate(this);
        template.setCustomerInventoryProductList(mDeliveryTaskProductList);
        template.setOrderNum(tvOrderNumber.getText().toString());
        template.setPersonName(tvPerson.getText().toString());
        template.setTotalMoney(Amount);
        template.setVehicleNumber(tvVehicleNumber.getText().toString());
        template.setPrintTime(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
        PrintHelper.Print(this, template);
    }

    /**
     * Sends the current order list to create a task. The ID list is rebuilt here instead of
     * reusing ids, so it follows DeliveryTaskOrderList as it is now.
     */
    private void submitDeliveryTask() {
        if (DeliveryTaskOrderList == null || DeliveryTaskOrderList.isEmpty()) {
            ToastEx.show(getString(R.string.info_OrderListCannotBeEmpty));
            return;
        }
        StringBuilder Ids = new StringBuilder();
        for (DeliveryTaskOrderEntity item : DeliveryTaskOrderList) {
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(Ids.toString())) {
                Ids.append(",");
            }
            Ids.append(item.getDeliveryOrderID());
        }
        RequestLoadBill requestGetInfo = new RequestLoadBill();
        requestGetInfo.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requestGetInfo.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requestGetInfo.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        JsonObject json = new JsonObject();
        json.addProperty("OrderIds", Ids.toString());
        // Administrators send Operation "02" and all other users send "01".
        String cargoLocationID = isAdministrators ? "02" : "01";
        if (TextUtils.isEmptyOrOnlyWhiteSpace(cargoLocationID)) {
            ToastEx.show(getString(R.string.info_AccountTypeUnknown));
            return;
        }
        json.addProperty("Operation", cargoLocationID);
        requestGetInfo.Parameters = json;
        AsyncGetInterface<AsyncDeliveryTaskDetailSubmitStock> async = new AsyncGetInterface<>(this,
                DELIVERY_TASK_VERIFY_CREAT_URL_ACTION, requestGetInfo,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncDeliveryTaskDetailSubmitStock>() {

                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncDeliveryTaskDetailSubmitStock stockMain) {
                        hideProgressDialog();
                        // The try covers the whole handler, so any exception while setting the
                        // result or finishing shows the JSON error toast instead of crashing.
                        try {
                            if (stockMain == null) {
                                // Retry kind 2 makes the dialog's retry button call
                                // submitDeliveryTask again with the same orders.
                                showNetErrorDialog(2);
                                return;
                            }
                            if (stockMain.ResultCode >= 100) {
                                ToastEx.makeTextAndShowLong(stockMain.Message);
                                return;
                            }
                            ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                            if (isAdministrators) {
                                Intent intent = new Intent();
                                // The char overload of putExtra is used, so a receiver must read
                                // this extra with getCharExtra, not as a String or int.
                                intent.putExtra("isWarehouseOperator", '1');
                                setResult(RESULT_OK, intent);
                            } else setResult(RESULT_OK);
                            finish();
                        } catch (Exception e) {
                            ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                        }
                    }
                }, AsyncDeliveryTaskDetailSubmitStock.class);
        async.execute();
        showProgressDialog(getString(R.string.info_OnTheCross));
    }

    /**
     * Each row adds its small-unit and big-unit totals, with 0.0 passed as the fallback for values
     * that cannot be converted. For example, rows (12.5, 30) and (10, 0) give 42.5 + 10 = 52.5,
     * which NumberUtils.getPrice formats into Amount.
     */
    private void totalAmount() {
        if (mDeliveryTaskProductList != null) {
            double totolAmount = 0.0;
            for (DeliveryTaskVerifyProductEntity item : mDeliveryTaskProductList) {
                totolAmount += MathUtils.add(Utils.obj2double(item.getSmallTotalSum(), 0.0), Utils.obj2double(item.getBigTotalSum(), 0.0));
            }
            Amount = NumberUtils.getPrice(totolAmount);
            tvTotalAmount.setText(getString(R.string.label_all_delivery_money, Amount));
            // Shows the number of product rows, not the sum of their quantities.
            tvProductNumber.setText("" + mDeliveryTaskProductList.size());
        }
    }

    /**
     * Typed response wrapper for both load requests; the callbacks read ResultCode, Message and
     * Data from it.
     */
    private class AsyncDeliveryTaskDetailStock extends AsyncBaseEntity<DeliveryTaskDetailStock> {
    }

    /**
     * Products and Orders carry JSON array text that is parsed a second time with
     * parseProductStockJson and parseOrderStockJson.
     */
    private class DeliveryTaskDetailStock {
        private String Products;
        private String Orders;
        private String VehicleNumber;
        private String DeliveryPersonName;
    }

    /**
     * Response wrapper for the create-task call; the handler only checks ResultCode and Message,
     * and the empty payload type below has no fields to read.
     */
    private class AsyncDeliveryTaskDetailSubmitStock extends AsyncBaseEntity<DeliveryTaskDetailSubmitStock> {
    }

    private class DeliveryTaskDetailSubmitStock {
    }


    /**
     * Serves the two prebuilt views from mViewList instead of fragments; each view is added to the
     * container on demand and removed again when the pager drops it.
     */
    private class DeilveryTaskVerifyFragmentAdapter extends PagerAdapter {

        private List<View> mViewList;

        public DeilveryTaskVerifyFragmentAdapter(List<View> mViewList) {
            this.mViewList = mViewList;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViewList.get(position));
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same View instance is added each time, so it must have been removed by
            // destroyItem before the pager asks for it again.
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key object.
            return view == object;
        }
    }


}
