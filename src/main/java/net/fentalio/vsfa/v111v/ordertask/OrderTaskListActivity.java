/*
 * Shows the logged-in account's delivery tasks as a paged list, fetched from the
 * "DeliveryTask.Task.GetDeliveryTaskList" interface. Each response page is appended to
 * mDeliveryTaskListEntityList, the same list instance the adapter displays, and PageIndex names
 * the page to request next. The load-more row appears only when the list is scrolled to its bottom
 * and the last page came back full; tapping it advances PageIndex and requests again. The add and
 * review screens are both started for a result, and any RESULT_OK rebuilds the list from page 1. A
 * failed request shows a retry or close dialog.
 */
package net.fentalio.vsfa.v111v.ordertask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v111v.ordertask.adapter.OrderTaskListApater;
import net.fentalio.vsfa.v111v.ordertask.entity.DeliveryTaskListEntity;

/**
 * 配送订单任务列表
 */
public class OrderTaskListActivity extends VSfaBaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,AdapterView.OnItemClickListener {
    /**
     * Created on the first setAdapter call and bound to mDeliveryTaskListEntityList, so later
     * changes to that list only need a refresh.
     */
    private OrderTaskListApater mOrderTaskListApater;

    /**
     * Mutated in place (addAll, clear) and never reassigned, because the adapter keeps a reference
     * to this exact instance.
     */
    private List<DeliveryTaskListEntity> mDeliveryTaskListEntityList = new ArrayList<>();  //配送订单任务列表
    /**
     * Sent unchanged as the State request field, a comma-separated set of status codes.
     */
    private String State = "01,02,03,04";  //订单状态
    private String startDateTime = "";  //订单日期开始
    private String endDateTime = "";  //订单日期结束
    /**
     * One-based page number. It is incremented before each load-more request and reset to 1 after
     * a RESULT_OK.
     */
    private int PageIndex = 1;
    /**
     * Sent as PageSize. A response with fewer items than this marks the last page.
     */
    private int PageCount = 30;
    /**
     * Set to true only when the latest page held at least PageCount items. onScroll reads it to
     * decide whether to offer more.
     */
    private boolean isShowLoadmore = false;//是否获取到分页数据
    private ListView lvTask;
    private LinearLayout llLoadMore;
    private AlertDialog mNetErrorDialog;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the add screen and the review screen return here. Clearing before the request is
        // needed because responses are appended, so stale rows would otherwise stay next to the
        // new ones.
        if (resultCode == Activity.RESULT_OK) {
            PageIndex = 1;
            mDeliveryTaskListEntityList.clear();
            // Refreshes the adapter so the now empty list shows at once, while the request is
            // still pending.
            setAdapter();
            requestOrderTaskData();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnRight) {//新增
            Intent intent = new Intent(this,OrderTaskAddOrReviewActivity.class);
            intent.putExtra("EXTRA_KEY_BOL_IS_READ_ONLY_MODE",false);
            startActivityForResult(intent,0);
        } else if (id == R.id.btnLeft) {
            this.onBackPressed();
        } else if (id == R.id.ll_load_more) {//加载更多
            // The page number is advanced before the request. If that request fails, the retry
            // dialog asks for the same advanced page again.
            PageIndex++;
            requestOrderTaskData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_task_list_activity);

        Button btnRight = (Button)findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_text_NewCreate);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        {
            View btnLeft = findViewById(R.id.btnLeft);
            btnLeft.setOnClickListener(new OnNoRepeatClickListener(this));
            ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_delivery_task_list);
        }

        llLoadMore = (LinearLayout) findViewById(R.id.ll_load_more);
        llLoadMore.setOnClickListener(new OnNoRepeatClickListener(this));

        lvTask = (ListView) findViewById(R.id.task_list);
        lvTask.setOnItemClickListener(this);
        // The empty view stands in for the list while mDeliveryTaskListEntityList has no items.
        lvTask.setEmptyView(findViewById(R.id.ll_vehicle_empty));
        lvTask.setOnScrollListener(this);//设置滚动监听

        requestOrderTaskData();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The row position indexes the shared list directly. The task ID is passed to the review
        // screen, which opens read-only.
        DeliveryTaskListEntity deliveryTaskListEntity = mDeliveryTaskListEntityList.get(position);
        Intent intent = new Intent(this,OrderTaskAddOrReviewActivity.class);
        intent.putExtra("INTENT_DELIVERY_TASKID",deliveryTaskListEntity.DeliveryTaskID);//配送任务ID(String)
        intent.putExtra("EXTRA_KEY_BOL_IS_READ_ONLY_MODE",true);
        startActivityForResult(intent,0);
    }

    /**
     * 监听滚动事件
     * <p>
     * 当视图可以滚动时，达到最底部时，显示加载更多
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // firstVisibleItem 表示在当前屏幕显示的第一个listItem在整个listView里面的位置（下标从0开始）
        if (firstVisibleItem != 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
            // The outer test requires that the list is scrolled away from the top and its last row
            // is visible. Example: 30 items, first visible 22, 8 visible gives 22+8=30, so the row
            // shows if the last page was full. When all rows fit on one screen, firstVisibleItem
            // stays 0 and the load-more row never appears.
            if (isShowLoadmore) {//获取到分页数据
                llLoadMore.setVisibility(View.VISIBLE);
            } else {
                llLoadMore.setVisibility(View.GONE);
            }
        } else {
            llLoadMore.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * 请求配送任务数据
     */
    private void requestOrderTaskData() {
        // The request is built from the current paging and filter fields plus the account ID of
        // the last login.
        JsonObject result = new JsonObject();
        result.addProperty("PageIndex", PageIndex);//索引
        result.addProperty("PageSize", PageCount);//显示多少条数据
        result.addProperty("StartDate", startDateTime);//订单日期开始
        result.addProperty("EndDate", endDateTime);//订单日期结束
        result.addProperty("State", State);//订单状态
        result.addProperty("DeliveryAccountID" ,VSfaConfig.getLastLoginEntity().getAccountID());//当前账号
        new AsyncGetInterface<>(
                this,
                "DeliveryTask.Task.GetDeliveryTaskList",
                result,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseDeliveryStock>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseDeliveryStock GetData) {
                        // A null response is treated as a failed request.
                        if (GetData == null) {//请求未成功
                            showNetErrorDialog();
                        } else if (GetData.isResultHadError()) {
                            ToastEx.makeTextAndShowLong(GetData.Message);
                        } else {
                            try {
                                // An empty TaskList string ends the handler early. The list,
                                // isShowLoadmore and the load-more row are all left as they were.
                                if (TextUtils.isEmpty(GetData.Data.TaskList)) {
                                    ToastEx.makeTextAndShowLong(OrderTaskListActivity.this.getString(R.string.label_NotGetTaskData));
                                    return;
                                }
                                Type typeItem = new TypeToken<ArrayList<DeliveryTaskListEntity>>() { }.getType();
                                ArrayList<DeliveryTaskListEntity> deliveryTaskListEntities = JsonUtils.<ArrayList<DeliveryTaskListEntity>>fromJson(GetData.Data.TaskList, typeItem);
                                // Items are appended to the rows already loaded rather than
                                // replacing them.
                                mDeliveryTaskListEntityList.addAll(deliveryTaskListEntities);

                                // Example with PageCount 30: a page of 30 sets isShowLoadmore to
                                // true, while a page of 12 sets it to false and shows the "all
                                // loaded" toast.
                                if (deliveryTaskListEntities.size()< PageCount) {
                                    ToastEx.makeTextAndShowShort(getString(R.string.label_LoadedAllOrder));
                                    isShowLoadmore = false;
                                }else {
                                    isShowLoadmore = true;
                                }

                                // The row is hidden after every successful page. Only a later
                                // onScroll can show it again.
                                llLoadMore.setVisibility(View.GONE);
                                setAdapter();

                            }catch (Exception e){
                                // Any exception while parsing or appending ends up here, including
                                // addAll throwing if the parse yields null. In that case the list
                                // is left as it was.
                                ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                            }
                        }
                    }
                }, AsyncResponseDeliveryStock.class).execute();
    }

    /**
     * 设置Adapter
     */
    private void setAdapter() {
        // On the first call the adapter is created and attached. Every later call only refreshes
        // the existing adapter.
        if (mOrderTaskListApater == null) {
            mOrderTaskListApater = new OrderTaskListApater(this,mDeliveryTaskListEntityList);
            lvTask.setAdapter(mOrderTaskListApater);
        } else {
            mOrderTaskListApater.refresh();
        }
    }

    /**
     * Response wrapper whose Data field is a ResonseDeliveryStock. Its class is handed to
     * AsyncGetInterface so the response can be deserialized into it.
     */
    public class AsyncResponseDeliveryStock extends AsyncBaseEntity<ResonseDeliveryStock> {
    }

    /**
     * 配送订单任务列表响应数据
     */
    public class ResonseDeliveryStock {

        private String PageMax;
        private String Total;
        /**
         * Holds the task array as a JSON string, which requestOrderTaskData decodes a second time
         * into entities.
         */
        private String TaskList;//配送任务集合
    }

    /**
     * 显示网络错误对话框
     */
    private void showNetErrorDialog() {
        // The dialog is built once and reused on later failures. It cannot be cancelled, so the
        // user must either retry with the current PageIndex or close this screen.
        if (mNetErrorDialog == null) {
            mNetErrorDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.label_Net_error_info_message)
                    .setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            requestOrderTaskData();
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();
        }
        mNetErrorDialog.show();
    }
}
