/*
 * Shows a paged list of orders fetched from the server with the current filter, and opens filter,
 * add and detail screens whose RESULT_OK reloads the list from page one. executeOrderList posts
 * PageIndex, PageSize and the filter fields, then replaces or appends to mOrdersList and rebuilds
 * the adapter. For a load-more the caller advances PageIndex before the request, and the page is
 * moved back when that request fails; mRetryLoadMore lets the retry dialog advance it again.
 * onScroll decides when the load-more footer appears, and clicking the footer fetches the next
 * page.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.framework.widget.ImageButtonEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderListDataEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;
import net.fentalio.vsfa.v110v.vehicle.adapter.OrderListAdapter;
import net.fentalio.vsfa.v110v.vehicle.stock.CustomerWarehouseListActivity;

public class VehicleOrderListActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener,AbsListView.OnScrollListener {
    /**
     * Rows requested per page; also used to work out where the list is positioned after a page is
     * appended.
     */
    private final int PageSize = 100;
    /**
     * One-based page number sent with each request; set back to 1 before every full reload.
     */
    private int PageIndex = 1;
    /**
     * Order total reported by the server, overwritten on each successful response and compared
     * with the loaded row count in onScroll.
     */
    private int TotalSize = 200;
    private View ibtn_select_condition;
    private ImageButtonEx btnLeft;
    private TextView txvTitle;
    private LinearLayout ll_load_more;
    private TextView txv_load_more;
    private ButtonEx btnRight;
    private ListView lv_order_list;
    /**
     * Created on first use by getFilterData and replaced as a whole when the filter screen returns
     * RESULT_OK.
     */
    private VehicleOrderFilter mFilterData;
    public static String ORDER_FOR_ADD_INTENT = "AddOrderInfo";
    private AlertDialog netErrorDialog;
    private List<OrderListDataEntity.Orders> mOrdersList = new ArrayList<>();
    private OrderListAdapter orderListAdapter;
    /**
     * Records whether the request that got no response was a load-more, so the retry dialog
     * repeats the same kind of request.
     */
    private boolean mRetryLoadMore;

    // 请求订单列表数据
    private void executeOrderList(final boolean isLoadMore){
        // Request body: the paging values first, then each filter field as the filter object holds
        // it.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("PageIndex",PageIndex);
        jsonObject.addProperty("PageSize",PageSize);
        jsonObject.addProperty("OrderStatusKey",getFilterData().OrderStatusKey);
        jsonObject.addProperty("OrderSourceKey",getFilterData().OrderSourceKey);
        jsonObject.addProperty("CustomerName",getFilterData().CustomerName);
        jsonObject.addProperty("PersonAccountId",getFilterData().PersonAccountId);
        jsonObject.addProperty("StartDateTime",getFilterData().StartDateTime);
        jsonObject.addProperty("EndDateTime",getFilterData().EndDateTime);
        new AsyncGetInterface<AsyncResponseOrderEntity>(this,
                AnDeOrderManager.getApiUrlOfList(this, "CXOrderManage.Order.GetOrderList"), jsonObject,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseOrderEntity>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseOrderEntity entity) {
                        if(entity == null)
                        {
                            // The caller already advanced PageIndex for a load-more, so a failure
                            // moves it back to the last page actually loaded; a failed fetch of
                            // page 3 leaves PageIndex at 2.
                            if(isLoadMore) PageIndex--;
                            mRetryLoadMore = isLoadMore;
                            showNetErrorDialog();
                        }else if(entity.isResultHadError()){
                            // A server-reported error also rolls the page back, but it offers no
                            // retry, only the server's message.
                            if(isLoadMore) PageIndex--;
                            ToastEx.makeTextAndShowLong(entity.Message);
                        }else{
                            if(TextUtils.isEmpty(entity.Data.getOrders().toString())){
                                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetOrderData));
                                return;
                            }
                            if(entity.Data.getOrders().isEmpty()){
                                // The toast differs by request kind: the all-loaded message for a
                                // load-more, the no-order message for a first page. In both cases
                                // the code still goes on to update TotalSize and the list.
                                if(isLoadMore)
                                {
                                    ToastEx.makeTextAndShowShort(getString(R.string.label_LoadedAllOrder));
                                }else{
                                    ToastEx.makeTextAndShowShort(getString(R.string.label_NotGetOrderInfo));
                                }
                            }
                            // A total that cannot be read as an int becomes 0.
                            TotalSize = Utils.obj2int(entity.Data.getTotal(),0);
                            // A load-more appends the new page to the rows already held; any other
                            // request replaces the list reference with the server's list, so an
                            // empty first page clears what was shown.
                            if(isLoadMore && entity.Data.getOrders() != null)
                            {
                                mOrdersList.addAll(entity.Data.getOrders());
                            }else{
                                mOrdersList = entity.Data.getOrders();
                            }

                            // A new adapter is built over the whole list on every response,
                            // carrying this response's action button name and H5 URL.
                            orderListAdapter = new OrderListAdapter(VehicleOrderListActivity.this,R.layout.order_list_item,mOrdersList,entity.Data.ActionButtonName,entity.Data.ActionButtonH5Url);
                            lv_order_list.setAdapter(orderListAdapter);
                            // The footer is hidden after each response; onScroll shows it again
                            // when the user reaches the bottom.
                            ll_load_more.setVisibility(View.GONE);
                            lv_order_list.smoothScrollToPosition(orderListAdapter.getCount());
                            // Positions the list at the last row of the previous page: after page
                            // 2 arrives, (2 - 1) * 100 - 1 = 99 selects the 100th row, where the
                            // user was when asking for more.
                            lv_order_list.setSelection((PageIndex - 1) * PageSize - 1);
                        }
                    }
                }, AsyncResponseOrderEntity.class).execute();
    }


    /**
     * Returns the current filter and builds the default one on first use, so requests and the
     * filter screen never receive null.
     */
    public VehicleOrderFilter getFilterData(){
        if(mFilterData == null){
            mFilterData = VehicleOrderFilter.newInstance();
        }
        return mFilterData;
    }

    private void initView(){
        btnRight = ((ButtonEx) findViewById(R.id.btnRight));
        btnRight.setText(R.string.label_NewOrders);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        final Intent intent=getIntent();
        // Only the first matching branch sets the add button's visibility; if none applies, the
        // button keeps the layout's setting. Order mode defers to AnDeOrderManager, FangXiao mode
        // hides the button, and otherwise the lessee flag EnableCtrlSDD01AddOperationPermission,
        // when true, makes visibility follow the role's SDD01 Add permission.
        if(intent.getBooleanExtra("AnDeOrderMode", false)){
            btnRight.setVisibility(AnDeOrderManager.isEnableAddNewOrderFromOrderManager() ? View.VISIBLE : View.GONE);
        }else if(VSfaConfig.isTheFangXiaoMode()){
            btnRight.setVisibility(View.GONE);
        }else if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableCtrlSDD01AddOperationPermission"
                ,BuildConfig.IS_DEV_FOR_JMLMP)){
            if (MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("SDD01", EOperationPermissions.Add)) {
                btnRight.setVisibility(View.VISIBLE);
            } else {
                btnRight.setVisibility(View.GONE);
            }
        }
        //筛选框
        ibtn_select_condition = findViewById(R.id.ibtn_select_condition);
        ibtn_select_condition.setOnClickListener(new OnNoRepeatClickListener(this));
        //返回按钮
        btnLeft = ((ImageButtonEx) findViewById(R.id.btnLeft));
        btnLeft.setOnClickListener(new OnNoRepeatClickListener(this));
        //标题
        txvTitle = ((TextView) findViewById(R.id.txvTitle));
        txvTitle.setText(R.string.label_manager_Order);
        //加载更多按钮
        txv_load_more = (TextView) findViewById(R.id.txv_load_more);
        txv_load_more.setOnClickListener(new OnNoRepeatClickListener(this));
        ll_load_more = (LinearLayout) findViewById(R.id.ll_load_more);
        ll_load_more.setOnClickListener(new OnNoRepeatClickListener(this));
        //列表
        lv_order_list = (ListView) findViewById(R.id.lv_order_list);
        // These scroll callbacks decide when the load-more footer is shown.
        lv_order_list.setOnScrollListener(this);
    }

    /**
     * Any result from a request-code launch reloads from page one. PageIndex is reset here.
     */
    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        //从子页面返回后刷新一下列表
        PageIndex = 1;
        executeOrderList(false);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.ibtn_select_condition) {//筛选按钮
                Intent intent = new Intent(mContext, VehicleOrderFilterActivity.class);
                // The filter goes to the filter screen as JSON under EXTRA_KEY_STR_OBJ_JSON, and
                // the edited filter comes back under the same key.
                intent.putExtra(VehicleOrderFilter.EXTRA_KEY_STR_OBJ_JSON, JsonUtils.toJson(getFilterData()));
                startActivityForResult(intent, new AvoidOnActivityResultListener(){
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        switch (resultCode) {
                            case RESULT_OK://筛选成功
                                mFilterData = JsonUtils.fromJson(data.getStringExtra(VehicleOrderFilter.EXTRA_KEY_STR_OBJ_JSON), VehicleOrderFilter.class);
                                // A new filter starts again from page one; any result other than
                                // RESULT_OK keeps the old filter and list.
                                PageIndex = 1;
                                executeOrderList(false);
                                break;
                            default:
                                break;
                        }
                    }
                });
        } else if (viewId == R.id.btnLeft) {//返回按钮
                onBackPressed();
        } else if (viewId == R.id.ll_load_more || viewId == R.id.txv_load_more) {//加载更多按钮
                // PageIndex is advanced before the request, and executeOrderList moves it back if
                // the page cannot be loaded.
                PageIndex++;
                executeOrderList(true);
        } else if (viewId == R.id.btnRight) {//新增按钮
                // In order mode, adding goes through customer selection; otherwise it opens the
                // warehouse list with ORDER_FOR_ADD_INTENT set to true, and a RESULT_OK from there
                // reloads page one.
                if (getIntent().getBooleanExtra("AnDeOrderMode", false)) {
                    onClick_AddNew_onAnDeOrderMode();
                } else {
                    Intent previewActivity = new Intent(mContext, CustomerWarehouseListActivity.class);
                    previewActivity.putExtra(ORDER_FOR_ADD_INTENT, true);
                    startActivityForResult(previewActivity, new AvoidOnActivityResultListener(){
                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            switch (resultCode) {
                                case RESULT_OK:
                                    //子页面做了保存
                                    PageIndex = 1;
                                    executeOrderList(false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
        }
    }

    /**
     * 安得模式下新增订单：先选择客户，再打开新增订单页面
     */
    private void onClick_AddNew_onAnDeOrderMode() {
        // The enabled check is repeated here, so the flow does nothing when adding is turned off,
        // even if this method is reached.
        if(!AnDeOrderManager.isEnableAddNewOrderFromOrderManager())
        {
            return;
        }
        CustomerListSelectModeActivity.start(VehicleOrderListActivity.this, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Results other than RESULT_OK fall through the switch and do nothing.
                switch (resultCode) {
                    case RESULT_OK:
                        CustomerEntity customerEntity = CustomerListSelectModeActivity.getCustomerEntityFromIntentData(data);
                        // A missing customer, or one whose TID is empty or only whitespace, gets a
                        // warning toast and a log line, and no order page opens.
                        if (customerEntity == null) {
                            ToastEx.show(R.string.label_customer_click_warning);
                            LogEx.w("selectCustomer","onCustomerSelected","entity == null");
                        } else if (TextUtils.isEmptyOrOnlyWhiteSpace(customerEntity.getTID())) {
                            ToastEx.show(R.string.label_customer_click_warning);
                            LogEx.w("selectCustomer","onCustomerSelected","customerEntity.getTID == null");
                        } else {
                            LogEx.i("selectCustomer","onCustomerSelected",customerEntity.getCustomerName());
                            Intent intent = new Intent(mContext, VehicleOrderAddOrModifyActivity_MPU.class);
                            intent.putExtra("AnDeOrderMode", getIntent().getBooleanExtra("AnDeOrderMode", false));
                            intent.putExtra("CustomerID", TextUtils.valueOfNoNull(customerEntity.getTID()));
                            intent.putExtra("CustomerName", TextUtils.valueOfNoNull(customerEntity.getCustomerName()));
                            // This launch uses a plain request code rather than a result listener,
                            // so its return goes to onActivityResultNow, which reloads page one.
                            startActivityForResult(intent, 3115);
                        }
                        break;
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_list_activity);
        initData();
        // initView must run before the first request because the response handler uses
        // lv_order_list and ll_load_more, which initView looks up.
        initView();
        executeOrderList(false);
        // The ll_vehicle_order view takes the list's place while the adapter has no rows.
        lv_order_list.setEmptyView(findViewById(R.id.ll_vehicle_order));
        lv_order_list.setOnItemClickListener(this);
    }

    private void initData() {}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The detail screen is chosen by multi-product-units mode. The order's fields are read
        // from the adapter row at the tapped position and passed as strings, with nulls converted
        // by valueOfNoNull.
        Intent intent = new Intent(mContext,CM01_LesseeCM.isEnableMultiProductUnitsMode()
                ? VehicleOrderDetailActivity_MPU.class
                : VehicleOrderDetailActivity.class);
            intent.putExtra("AnDeOrderMode", getIntent().getBooleanExtra("AnDeOrderMode", false));
            intent.putExtra("orderNumber",TextUtils.valueOfNoNull(orderListAdapter.getItem(position).getOrderNumber()));
            intent.putExtra("customeName",TextUtils.valueOfNoNull(orderListAdapter.getItem(position).getCustomerName()));
            intent.putExtra("orderCount",TextUtils.valueOfNoNull(orderListAdapter.getItem(position).getTotalSum()));
            intent.putExtra("orderDate",TextUtils.valueOfNoNull(orderListAdapter.getItem(position).getOrderDate()));
            intent.putExtra("orderRemark",TextUtils.valueOfNoNull(orderListAdapter.getItem(position).getRemark()));
            intent.putExtra("orderId",TextUtils.valueOfNoNull(orderListAdapter.getItem(position).getOrderID()));
            intent.putExtra("orderStatusKey",TextUtils.valueOfNoNull(orderListAdapter.getItem(position).getOrderStatusKey()));
            intent.putExtra("orderAccountID",TextUtils.valueOfNoNull(orderListAdapter.getItem(position).getAccountID()));
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // A RESULT_OK from the detail screen reloads from page one; other results leave
                // the list unchanged.
                switch (resultCode) {
                    case RESULT_OK:
                        //子页面做了保存
                        PageIndex = 1;
                        executeOrderList(false);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The footer shows only when the first row is scrolled off, the last row is on screen and
        // the loaded count differs from the server total. With TotalSize 250 and rows 92 to 99 of
        // 100 visible, 92 + 8 = 100, so the footer shows; once all 250 rows are loaded it stays
        // hidden. A list that fits on screen keeps firstVisibleItem at 0, so no footer appears.
        if(firstVisibleItem != 0&&(firstVisibleItem+visibleItemCount) == totalItemCount &&TotalSize!=totalItemCount){
            ll_load_more.setVisibility(View.VISIBLE);
        }else{
            ll_load_more.setVisibility(View.GONE);
        }
    }

    private void showNetErrorDialog()
    {
        // The dialog is built once and reused. Retry repeats the failed request, advancing
        // PageIndex again for a failed load-more.
        if(netErrorDialog == null)
        {
            netErrorDialog = new AlertDialog.Builder(mContext).setCancelable(false)
                    .setMessage(R.string.info_net_error_infomation)
                    .setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            if(mRetryLoadMore) PageIndex++;
                            VehicleOrderListActivity.this.executeOrderList(mRetryLoadMore);
                        }
                    }).setNegativeButton(R.string.label_cancel, null).create();
        }
        netErrorDialog.show();
    }
    /**
     * Fixes AsyncBaseEntity's type argument so a plain class token can be handed to
     * AsyncGetInterface and Data is read as OrderListDataEntity.
     */
    private static class AsyncResponseOrderEntity extends AsyncBaseEntity<OrderListDataEntity>{}
}
