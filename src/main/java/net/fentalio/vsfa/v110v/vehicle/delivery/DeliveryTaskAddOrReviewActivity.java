/*
 * Shows a delivery task's products and orders on two swipeable list pages. In read-only mode it
 * loads an existing task by its ID. Otherwise it loads products for orders passed in the intent
 * and lets the user submit them as a new task. onCreate builds the views, then initData fills the
 * header fields and the order list, joins the order IDs and binds both adapters, and then one
 * request is sent through AsyncGetInterface. The request callbacks refill the shared product and
 * order lists in place, refresh the adapters and recompute the total. A progress dialog covers
 * each request, and a null result opens a retry dialog whose action depends on netErrorType.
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

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskOrderEntity;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskVerifyProductEntity;
import net.fentalio.vsfa.v007v.print.DeliveryTaskDetailPrintTemplate;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.adapter.DeliveryTaskOrderAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.DeliveryTaskProductAdapter;

/**
 * The activity is its own click and page-change listener, so one onClick handles every button and
 * the page callbacks keep the two radio tabs in step with the pager.
 */
public class DeliveryTaskAddOrReviewActivity extends VSfaBaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private ListView lvProduct;
    private ListView lvOrder;
    private Button btnRight;
    private ProgressDialog mProgressDialog;
    private AlertDialog netErrorDialog;
    /**
     * Set by showNetErrorDialog before each display and read when the retry button is pressed;
     * only the values 1 and 2 trigger an action.
     */
    private int netErrorType;
    private RadioButton rbtnCommodity;
    private RadioButton rbtnOrder;
    private TextView tvPerson;
    private TextView tvVehicleNumber;
    private TextView tvProductNumber;
    private TextView tvOrderNumber;
    private DeliveryTaskProductAdapter mDeliveryTaskProductAdapter;
    private DeliveryTaskOrderAdapter mDeliveryTaskOrderAdapter;
    /**
     * The adapters are built from these same list objects, and every load fills them with clear
     * and addAll and then calls refresh, so these fields are never reassigned.
     */
    private List<DeliveryTaskVerifyProductEntity> mDeliveryTaskProductList = new ArrayList<DeliveryTaskVerifyProductEntity>();
    private List<DeliveryTaskOrderEntity> DeliveryTaskOrderList = new ArrayList<DeliveryTaskOrderEntity>();
    private ViewPager vpDeilveryTaskVerify;
    /**
     * The true default is overwritten in initData, where a missing extra yields false (edit mode).
     */
    private boolean isReadOnlyMode = true;
    public static final String EXTRA_KEY_BOL_IS_READ_ONLY_MODE = "EXTRA_KEY_BOL_IS_READ_ONLY_MODE";
    public static final String INTENT_DELIVERY_TASKID = "INTENT_DELIVERY_TASKID";
    /**
     * Comma-joined order IDs built once in initData, for example orders 11, 12 and 13 give
     * "11,12,13"; sent as OrderIds by requestOrderProductData.
     */
    private StringBuilder ids = new StringBuilder();
    private TextView tvTotalAmount;
    private TextView btnPrint;
    /**
     * The formatted total written by totalAmount and handed to the print template; it stays empty
     * until a product load reaches totalAmount.
     */
    private String Amount = "";
    /**
     * Chooses the Operation code "02" instead of "01" on submit, and whether the success result
     * carries the isWarehouseOperator extra.
     */
    private boolean isAdministrators;

    /**
     * Page 0 holds the product list and page 1 the order list, matching the positions used by the
     * radio buttons and onPageSelected.
     */
    private List<View> mViewList=new ArrayList<View>();

    public DeliveryTaskAddOrReviewActivity() {
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so every request
     * callback can call it unconditionally.
     */
    public void hideProgressDialog() {
        if((mProgressDialog!=null)&&(mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
        }
    }
    /**
     * Must run after initView, because it writes into the views and attaches adapters to the list
     * views created there.
     */
    private void initData() {
        Intent intent = getIntent();
        tvPerson.setText(TextUtils.valueOfNoNull(intent.getStringExtra("INTENT_DATA_PERSON_NAME")));
        tvVehicleNumber.setText( TextUtils.valueOfNoNull(intent.getStringExtra("INTENT_DATA_VEHICLE_NUMBER")));
        // The order count comes from an int extra, so a missing value shows "0".
        tvOrderNumber.setText(TextUtils.valueOfNoNull(intent.getIntExtra("INTENT_DATA_ORDER_NUMBER",0)));
        isAdministrators=intent.getBooleanExtra(DeliveryTaskSelectOrderActivity.INTENT_DATA_ALLOC_INFO, false);
        isReadOnlyMode=intent.getBooleanExtra(EXTRA_KEY_BOL_IS_READ_ONLY_MODE,false);
        // The commit button is shown only in edit mode; in read-only mode submitDeliveryTask can
        // still be reached through the retry dialog.
        if (isReadOnlyMode){
            btnRight.setVisibility(View.GONE);
        } else {
            btnRight.setVisibility(View.VISIBLE);
        }
        // A missing extra leaves the order list empty, which later makes requestOrderProductData
        // stop with its empty-order toast.
        ArrayList<DeliveryTaskOrderEntity> orderList = intent.getParcelableArrayListExtra("INTENT_DATA_ORDER_INFO");
        if (orderList!=null) {
            DeliveryTaskOrderList.addAll(orderList);
        }
        // A comma is added only once ids already holds text, so there is no leading separator; the
        // first entity appends "11", and the second sees "11" and appends ",12".
        for (DeliveryTaskOrderEntity entity:DeliveryTaskOrderList){
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(ids.toString())){
                ids.append(",");
            }
            ids.append(entity.getDeliveryOrderID());
        }
        mDeliveryTaskProductAdapter=new DeliveryTaskProductAdapter(this,mDeliveryTaskProductList);
        lvProduct.setAdapter(mDeliveryTaskProductAdapter);

        // The order adapter wraps DeliveryTaskOrderList itself, so orders replaced later by
        // requestTaskDetailData appear after refresh.
        mDeliveryTaskOrderAdapter=new DeliveryTaskOrderAdapter(this,DeliveryTaskOrderList,false);
        lvOrder.setAdapter(mDeliveryTaskOrderAdapter);
    }

    /**
     * Both pager pages are inflated from the same layout, so each list and its empty view must be
     * looked up inside its own inflated page rather than through the activity.
     */
    private void initView() {
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_commit);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.title_TaskDetails);
        tvPerson=(TextView)findViewById(R.id.tvPerson);
        tvVehicleNumber=(TextView)findViewById(R.id.tvVehicleNumber);
        tvProductNumber = (TextView)findViewById(R.id.tvProductNumber);
        tvOrderNumber=(TextView)findViewById(R.id.tvOrderNumber);
        rbtnCommodity=(RadioButton)findViewById(R.id.rbtnCommodity);
        rbtnCommodity.setOnClickListener(new OnNoRepeatClickListener(this));
        rbtnCommodity.setChecked( true);
        rbtnOrder=(RadioButton)findViewById(R.id.rbtnOrder);
        rbtnOrder.setOnClickListener(new OnNoRepeatClickListener(this));
        vpDeilveryTaskVerify= (ViewPager) findViewById(R.id.viewPager);
        vpDeilveryTaskVerify.addOnPageChangeListener(this);
        // Inflated with no parent, because the pager adapter adds and removes these views itself.
        View view1=getLayoutInflater().inflate(R.layout.delivery_task_verify_viewpage_item,null);
        lvProduct= (ListView) view1.findViewById(R.id.commodity_order_list);
       // The empty view is shown in place of the list while the list has no rows.
       lvProduct.setEmptyView(view1.findViewById(R.id.ll_vehicle_empty));

        View view2 = getLayoutInflater().inflate(R.layout.delivery_task_verify_viewpage_item,null);
        lvOrder= (ListView) view2.findViewById(R.id.commodity_order_list);
       lvOrder.setEmptyView(view2.findViewById(R.id.ll_vehicle_empty));

        mViewList.add(view1);
        mViewList.add(view2);
        // The adapter takes mViewList as it is now, so both pages must be added before this call.
        DeilveryTaskVerifyFragmentAdapter deilveryTaskVerifyFragmentAdapter = new DeilveryTaskVerifyFragmentAdapter(mViewList);
        vpDeilveryTaskVerify.setAdapter(deilveryTaskVerifyFragmentAdapter);
        tvTotalAmount =(TextView) findViewById(R.id.txvTotalAmount);
        // The view with id btnSave is used as the print trigger; onClick routes it to startPrint.
        btnPrint = (TextView) findViewById(R.id.btnSave);
        btnPrint.setOnClickListener(new OnNoRepeatClickListener(this));
    }
    /**
     * A tab click moves the pager and sets both radio checks explicitly; onPageSelected repeats
     * the same state for swipes, so either path leaves exactly one tab checked.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnRight) {
                submitDeliveryTask();
        } else if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.rbtnCommodity) {
            vpDeilveryTaskVerify.setCurrentItem(0);
            rbtnCommodity.setChecked(true);
            rbtnOrder.setChecked(false);
        } else if (id == R.id.rbtnOrder) {
            vpDeilveryTaskVerify.setCurrentItem(1);
            rbtnOrder.setChecked(true);
            rbtnCommodity.setChecked(false);
        } else if (id == R.id.btnSave) {
                startPrint();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_taskverify_activity);
        initView();
        initData();
        if(isReadOnlyMode){
            requestTaskDetailData();
        } else {
            requestOrderProductData();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Mirrors a swipe onto the radio tabs; there are only two pages, so no other position arrives.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position){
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
     * Serves the two pre-inflated views. instantiateItem adds a view and returns that view as the
     * page key, isViewFromObject compares by identity, and destroyItem removes it, so the same
     * view objects are reused each time.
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
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }


    //region 库存相关请求和数据解析
    private ArrayList<DeliveryTaskOrderEntity> parseOrderStockJson(String json) {
        // The response's Orders and Products fields hold JSON text, which is parsed here; the
        // anonymous TypeToken subclass keeps the generic list type for Gson.
        return  JsonUtils.fromJson(json, new TypeToken<ArrayList<DeliveryTaskOrderEntity>>() {
        }.getType());
    }
    private ArrayList<DeliveryTaskVerifyProductEntity> parseProductStockJson(String json) {
        return  JsonUtils.fromJson(json, new TypeToken<ArrayList<DeliveryTaskVerifyProductEntity>>() {
        }.getType());
    }
    //从订单中获取商品
    private void requestOrderProductData() {
        // Sends the joined ids to DeliveryTask.Order.GetOrderDetail and fills only the product
        // list; the order list keeps what came from the intent.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(ids.toString())) {
            ToastEx.show(getString(R.string.info_OrderNumberCantEmpty));
            return;
        }
        JsonObject requestParams = new JsonObject();
        requestParams.addProperty("OrderIds", ids.toString());
        new AsyncGetInterface<AsyncDeliveryTaskDetailStock>(this, "DeliveryTask.Order.GetOrderDetail", requestParams, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncDeliveryTaskDetailStock>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncDeliveryTaskDetailStock result) {
                // The progress dialog is hidden before branching, so every outcome, including a
                // parse failure, dismisses it.
                hideProgressDialog();
                if (result == null) {
                    // In edit mode, retry type 1 runs this method again.
                    showNetErrorDialog(1);
                } else if (result.isResultHadError()) {
                    ToastEx.makeTextAndShowLong(result.Message);
                } else {
                    try {
                        // A null or empty Products string leaves the existing product list and
                        // total untouched.
                        if (TextUtils.isEmpty(result.Data.Products)) {
                            ToastEx.makeTextAndShowLong(getString(R.string.info_DidntGetRelevantDistributionTaskCommodityData));
                        } else {
                            if (!TextUtils.isEmptyOrOnlyWhiteSpace(result.Data.Products)) {
                                mDeliveryTaskProductList.clear();
                            }
                            // A null parse result makes addAll throw after the list was cleared,
                            // which leaves the list empty and lands in the JSON error toast below.
                            mDeliveryTaskProductList.addAll(parseProductStockJson(result.Data.Products));
                            if (mDeliveryTaskProductList.isEmpty()) {
                                ToastEx.makeTextAndShowShort(getString(R.string.info_NoCommodityDataDownloadedTask));
                                // In this mode the print button is shown only when at least one
                                // product was loaded.
                                btnPrint.setVisibility(View.GONE);
                            } else {
                                mDeliveryTaskProductAdapter.refresh();
                                btnPrint.setVisibility(View.VISIBLE);
                            }
                            // Runs even for an empty product list, so the total becomes zero and
                            // the product count 0.
                            totalAmount();
                        }
                    } catch (Exception e) {
                        ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                        return;
                    }
                }
            }
        }, AsyncDeliveryTaskDetailStock.class).execute();
        // The progress dialog is shown after execute has been called, and it is hidden again at
        // the start of the callback.
        showProgressDialog(getString(R.string.label_text_loading));
    }
    //从任务中获取商品和订单
   private void requestTaskDetailData() {
       // The task ID must come from INTENT_DELIVERY_TASKID; a blank value stops here with a toast
       // and sends no request.
       final String deliveryTaskID = getIntent().getStringExtra(INTENT_DELIVERY_TASKID);
       if ((TextUtils.isEmptyOrOnlyWhiteSpace(deliveryTaskID))){
            ToastEx.show(getString(R.string.info_MissionNumberCantBeEmpty));
            return;
        }
        JsonObject requestParams = new JsonObject();
        requestParams.addProperty("DeliveryTaskID", deliveryTaskID);
        // DeliveryTask.Task.GetTaskDetail returns both products and orders, and these replace the
        // orders passed through the intent.
        new AsyncGetInterface<AsyncDeliveryTaskDetailStock>(this, "DeliveryTask.Task.GetTaskDetail", requestParams, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncDeliveryTaskDetailStock>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncDeliveryTaskDetailStock result) {
                hideProgressDialog();
                if (result == null) {
                    showNetErrorDialog(1);
                } else if (result.isResultHadError()) {
                    ToastEx.makeTextAndShowLong(result.Message);
                } else {
                        try {
                            // Products and orders are handled one after the other; a missing
                            // Products string only shows a toast, and the orders are still
                            // processed.
                            if (TextUtils.isEmpty(result.Data.Products)) {
                                ToastEx.makeTextAndShowShort(getString(R.string.info_GoodsNotDownloadedToRelevantDistributionTaskData));
                            } else {
                                if (!TextUtils.isEmptyOrOnlyWhiteSpace(result.Data.Products)){
                                    mDeliveryTaskProductList.clear();
                                }
                                mDeliveryTaskProductList.addAll(parseProductStockJson(result.Data.Products));
                                if (mDeliveryTaskProductList.isEmpty()) {
                                    ToastEx.makeTextAndShowShort(getString(R.string.info_GoodsNotDownloadedToRelevantDistributionTaskData));
                                } else {
                                    mDeliveryTaskProductAdapter.refresh();
                                }
                                totalAmount();
                            }
                            // Inside the same try as the products, so a product parse exception
                            // skips the order update entirely.
                            if (TextUtils.isEmpty(result.Data.Orders)) {
                                ToastEx.makeTextAndShowShort(getString(R.string.info_DidntGetToRelevantDistributionTaskOrderData));
                            } else {
                                if (!TextUtils.isEmptyOrOnlyWhiteSpace(result.Data.Orders)){
                                    DeliveryTaskOrderList.clear();
                                }
                                // The same clear-then-append pattern as for products; a null parse
                                // result throws into the catch with the order list already
                                // cleared.
                                DeliveryTaskOrderList.addAll(parseOrderStockJson(result.Data.Orders));
                                if (DeliveryTaskOrderList.isEmpty()) {
                                    ToastEx.makeTextAndShowShort(getString(R.string.info_DidntGetToRelevantDistributionTaskOrderData));
                                } else {
                                    mDeliveryTaskOrderAdapter.refresh();
                                }
                            }
                        } catch (Exception e) {
                            ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                            return;
                        }
                    }
            }
        }, AsyncDeliveryTaskDetailStock.class).execute();
        showProgressDialog(getString(R.string.label_text_loading));
    }
    //endregion

    // region 通用函数
    private void showNetErrorDialog(final   int type){
        // The type is stored before the dialog is built or reused, so the retry listener always
        // sees the latest call's type.
        netErrorType=type;
        if(netErrorDialog==null) {
            // The dialog is built only on the first call and then reused, and the retry action
            // uses the type passed by the latest call. Type 1 reloads data for the current
            // mode and type 2 resubmits the task.
            netErrorDialog=new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.label_Net_error_info_message).setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    switch (netErrorType){
                        case 1:{
                            if(isReadOnlyMode){
                                requestTaskDetailData();
                            } else {
                                requestOrderProductData();
                            }
                            break;
                        }
                        case 2:{
                            submitDeliveryTask();
                        }
                    }
                }
            }).setNegativeButton(R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    // Returns result code 2 to the caller and closes the screen instead of
                    // retrying.
                    setResult(2);
                    finish();
                }
            }).create();
        }
        netErrorDialog.show();
    }

    /**
     * Hides any showing dialog first and reuses one instance. setCancelable(false) stops the user
     * from dismissing it, so it stays up until a callback hides it.
     */
    public void showProgressDialog(String message) {
        hideProgressDialog();
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        }
        mProgressDialog.setTitle(null);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(null);
        mProgressDialog.show();
    }

    /**
     * The typed response that AsyncGetInterface fills from the server; the callbacks use its
     * Message, isResultHadError and Data fields.
     */
    private class AsyncDeliveryTaskDetailStock extends AsyncBaseEntity<DeliveryTaskDetailStock>{
    }
    /**
     * The payload of both load calls. Orders and Products are JSON strings parsed afterwards, and
     * the name and vehicle fields are not read in this class.
     */
    private class DeliveryTaskDetailStock{
        private String DeliveryPersonName;
        private String VehicleNumber;
        private String Orders;
        private String Products;
    }
    /**
     * The submit response declares no data fields, so only the error flag and Message are used.
     */
    private class AsyncDeliveryTaskDetailSubmitStock extends AsyncBaseEntity<DeliveryTaskDetailSubmitStock>{
    }
    private class DeliveryTaskDetailSubmitStock{
    }
    /**
     * Needs at least one product. The header values are read from the TextViews as currently
     * shown, the total comes from Amount, and the print time is formatted with the given pattern.
     */
    private void startPrint() {
        if (mDeliveryTaskProductList.isEmpty()) {
            ToastEx.show(getString(R.string.info_CommodityDataCantBeEmpty));
        } else {
            DeliveryTaskDetailPrintTemplate template = new DeliveryTaskDetailPrintTemplate(this);
            template.setCustomerInventoryProductList(mDeliveryTaskProductList);
            template.setOrderNum(tvOrderNumber.getText().toString());
            template.setPersonName(tvPerson.getText().toString());
            template.setTotalMoney(Amount);
            template.setVehicleNumber(tvVehicleNumber.getText().toString());
            template.setPrintTime(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
            template.printNowAfterShowSelectPrintOrShareDialog(this);
        }
    }
    /**
     * Rebuilds the comma-joined ID string from the current order list rather than reusing ids, so
     * the request always reflects the list that is on screen.
     */
    private void submitDeliveryTask() {
        if (DeliveryTaskOrderList == null || DeliveryTaskOrderList.isEmpty()) {
            ToastEx.show(getString(R.string.info_OrderListCannotBeEmpty));
        }else {
            StringBuilder orderIDs = new StringBuilder();
            for (DeliveryTaskOrderEntity deliveryTaskOrderEntity : DeliveryTaskOrderList){
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(orderIDs.toString())){
                    orderIDs.append(",");
                }
                orderIDs.append(deliveryTaskOrderEntity.getDeliveryOrderID());
            }
            JsonObject requestParams = new JsonObject();
            requestParams.addProperty("OrderIds", orderIDs.toString());
            // Operation "02" is sent for administrators and "01" for everyone else.
            String type = (isAdministrators ? "02" : "01");
            if(TextUtils.isEmptyOrOnlyWhiteSpace(type)) {
                ToastEx.show(getString(R.string.info_AccountTypeUnknown));
                return;
            }
            requestParams.addProperty("Operation", type);

            new AsyncGetInterface<AsyncDeliveryTaskDetailSubmitStock>(this, "DeliveryTask.Task.CreateTask", requestParams, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncDeliveryTaskDetailSubmitStock>() {
                @Override
                public void onAsyncGetInterfaceCompleted(AsyncDeliveryTaskDetailSubmitStock result) {
                    hideProgressDialog();
                try {
                    if (result == null) {
                        // A null result opens the retry dialog with type 2, and its retry button
                        // calls this method again.
                        showNetErrorDialog(2);
                    } else if (result.isResultHadError()) {
                        ToastEx.makeTextAndShowLong(result.Message);
                    } else {
                        ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                        if (isAdministrators) {
                            Intent intent = new Intent();
                            // The char overload of putExtra is used, so the caller has to read
                            // isWarehouseOperator as a char, not as a String or an int.
                            intent.putExtra("isWarehouseOperator", '1');
                            DeliveryTaskAddOrReviewActivity.this.setResult(RESULT_OK, intent);
                        } else {
                            DeliveryTaskAddOrReviewActivity.this.setResult(RESULT_OK);
                        }
                        finish();
                    }
                } catch (Exception e) {
                    ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                    return;
                }
                }
            }, AsyncDeliveryTaskDetailSubmitStock.class).execute();
            showProgressDialog("保存中……");
        }
    }
    /**
     * Sums the small and big totals of every product, passing 0.0 as the fallback for each value.
     * For example, products with 12.5 and 30, and with 8 and 0, give 50.5. The sum is formatted by
     * NumberUtils.getPrice into Amount and the total label, and the product count is set to the
     * list size.
     */
    private void totalAmount() {
        if (mDeliveryTaskProductList != null) {
            double sumTotal = 0;
            for (DeliveryTaskVerifyProductEntity entity : mDeliveryTaskProductList){
                sumTotal += MathUtils.add(Utils.obj2double(entity.getSmallTotalSum(), 0.0),Utils.obj2double(entity.getBigTotalSum(),0.0));
            }
            Amount = NumberUtils.getPrice(sumTotal);
            String total = Amount;
            tvTotalAmount.setText(getString(R.string.text_Total_amount,total));
            tvProductNumber.setText(mDeliveryTaskProductList.size() +"");
        }
    }
    // endregion
}
