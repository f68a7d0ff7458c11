/*
 * Shows delivery tasks fetched page by page from the "DeliveryTask.Task.GetTaskList" interface,
 * filtered by state, date range and delivery account. onCreate wires the buttons and list, then
 * requests the first page and the person list that the filter dialog offers. Confirming the filter
 * (onSure) resets the page index and the collected list and requests again, while the load-more
 * footer increments PageIndex so the next page is appended. Each successful page is added to
 * mDeliveryTaskListEntityList, the list given to the adapter, which is then created or refreshed.
 * Tapping a row opens DeliveryTaskAddOrReviewActivity in read-only mode.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskListEntity;
import net.fentalio.vsfa.v002v.entity.PersonEntity;
import net.fentalio.vsfa.v003v.component.DeliveryTaskVerifyCooptionDialog;
import net.fentalio.vsfa.v110v.vehicle.adapter.DeliveryTaskListApater;

/**
 * 配送管理的配送单列表界面
 */

public class DeliveryTaskListActivity extends VSfaBaseActivity implements View.OnClickListener,DeliveryTaskVerifyCooptionDialog.OnDeliveryTaskVerifyCooptionListener,AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    // 数据部分
    //用来存放获得的配送单列表数据
    private List<DeliveryTaskListEntity> mDeliveryTaskListEntityList = new ArrayList<DeliveryTaskListEntity>();
    /**
     * Read from the intent extra. When true, the request sends the DeliveryAccountID chosen in the
     * filter, otherwise the logged-in account's ID. It is also passed to the filter dialog and the
     * detail screen.
     */
    private boolean isAdministrators;

    //获取配送单列表接口的返回Bean
    private class AsyncResponseDeliveryStock extends AsyncBaseEntity<ResonseDeliveryStock> {

    }
//从接口返回到的json数据的Bean
    private class ResonseDeliveryStock {
        /**
         * Holds a JSON array as a string, which parseStockJson decodes a second time into
         * entities.
         */
        private String TaskList;//json数据体
        private String Total;
        private String PageMax;
    }
    /**
     * Sent as "State" in every request and replaced by the value the filter dialog returns.
     */
    private String State = "01";// 运单状态
    /**
     * Empty until the filter dialog supplies a date, and sent as-is.
     */
    private String startDateTime = "";// 开始时间
    private String endDateTime = "";// 结束时间

    /**
     * Starts at 1. Load-more increments it, a filter change resets it to 1, and an error result
     * decrements it again.
     */
    private int PageIndex = 1;//页数下标
    /**
     * Sent as PageSize and compared with the returned page size to decide whether more pages
     * exist. For example, if 30 are requested and 12 come back, this is the last page.
     */
    private int PageCount = 30;   // 每页显示条数

    /**
     * Set after each successful page. onScroll shows the footer only while this is true.
     */
    private boolean isShowLoadmore = false;

    /**
     * Filled by requestPersonData and handed to each new filter dialog.
     */
    private List<PersonEntity> personInfoList = new ArrayList<PersonEntity>();
    /**
     * DeliveryAccountID, PersonName and CurrentDeliveryDay round-trip through the dialog's setData
     * and onSure. Of these, only DeliveryAccountID is sent in the request, and only for
     * administrators.
     */
    private String DeliveryAccountID = "";
    private String PersonName = "";
    private int CurrentDeliveryDay = 3;//默认为三天

    // 控件部分
    //用来加载的ListView
    private ListView lvTask;
    //列表的适配器
    private DeliveryTaskListApater mDeliveryTaskListApater;
    //加载列表的进度提示框ProgressDialog
    private ProgressDialog mProgressDialog;

    /**
     * 关闭进度提示框ProgressDialog
     */
    public void hideProgressDialog() {
        // Does nothing when no dialog has been created yet or it is already dismissed.
        if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
            this.mProgressDialog.dismiss();
        }
    }

    //加载更多View
    private LinearLayout llLoadMore;

    /**
     * Built lazily once by showNetErrorDialog and reused for later failures.
     */
    private AlertDialog netErrorDialog;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnRight) {
            // A new dialog is created on each tap, seeded with the current filter values so it
            // reopens with the previous choices. This activity is its listener, so confirming
            // calls onSure.
            DeliveryTaskVerifyCooptionDialog deliveryTaskVerifyCooptionDialog = new DeliveryTaskVerifyCooptionDialog(this,isAdministrators,personInfoList);
            deliveryTaskVerifyCooptionDialog.setData(DeliveryAccountID,PersonName,State,startDateTime,endDateTime,CurrentDeliveryDay);
            deliveryTaskVerifyCooptionDialog.setOnDeliveryTaskVerifyCooptionListener(this);
            deliveryTaskVerifyCooptionDialog.show();
        } else if (id == R.id.btnLeft) {// 返回键
            onBackPressed();
        } else if (id == R.id.ll_load_more) {//加载更多
            // Incremented before the request. An error result in the callback undoes this so the
            // same page can be requested again.
            PageIndex++;
            requestData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before requestData runs, because it decides which account ID the request
        // sends.
        isAdministrators = getIntent().getBooleanExtra(DeliveryTaskSelectOrderActivity.INTENT_DATA_ALLOC_INFO, false);
        setContentView(R.layout.delivery_task_list_activity);

        //筛选按钮
        Button right = (Button) this.findViewById(R.id.btnRight);
        right.setText(R.string.text_label_screen);
        right.setOnClickListener(new OnNoRepeatClickListener(this));

        //返回键
        this.findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));

        //标题
        TextView titleTextView = (TextView)findViewById(R.id.txvTitle);
        titleTextView.setText(R.string.label_delivery_task_list);

        //加载更多的View
        llLoadMore = (LinearLayout)findViewById(R.id.ll_load_more);
        llLoadMore.setOnClickListener(new OnNoRepeatClickListener(this));

        //加载列表
        lvTask = (ListView)findViewById(R.id.task_list);
        lvTask.setOnItemClickListener(this);
        // The ListView shows this view while no adapter is set or the adapter is empty.
        lvTask.setEmptyView(findViewById(R.id.ll_vehicle_empty));
        lvTask.setOnScrollListener(this);

        //第一次进入页面加载数据
        requestData();

        //加载人员数据
        requestPersonData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the collected list directly, which works because no header views are
        // added to lvTask.
        DeliveryTaskListEntity data = mDeliveryTaskListEntityList.get(position);
        Intent intent = new Intent(this, DeliveryTaskAddOrReviewActivity.class);
        intent.putExtra("INTENT_DATA_PERSON_NAME",data.DeliveryPersonName);
        intent.putExtra("INTENT_DATA_VEHICLE_NUMBER",data.VehicleNumber);
        // OrderNum is converted to an int, with 0 given as the fallback.
        intent.putExtra("INTENT_DATA_ORDER_NUMBER", Utils.obj2int(TextUtils.valueOfNoNull(data.OrderNum),0));
        intent.putExtra(DeliveryTaskSelectOrderActivity.INTENT_DATA_ALLOC_INFO, isAdministrators);
        intent.putExtra("INTENT_DELIVERY_TASKID", data.DeliveryTaskID);
        intent.putExtra("EXTRA_KEY_BOL_IS_READ_ONLY_MODE", true);
        startActivity( intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The footer appears only when the list has scrolled off the top, its last row is visible
        // and more pages are expected. For example, with 30 rows, 10 visible and the first visible
        // at 20, 20+10==30 shows it. A list that fits on one screen keeps firstVisibleItem at 0,
        // so the footer stays hidden.
        if(firstVisibleItem != 0&&firstVisibleItem+visibleItemCount==totalItemCount && isShowLoadmore) {
            llLoadMore.setVisibility(View.VISIBLE);
        } else {
            llLoadMore.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSure(String DeliveryAccountID, String personName, String state, String startDateTime, String endDateTime, int CurrentDeliveryDay) {
        // Resetting the page and clearing the list before requesting makes the new filter's first
        // page replace the old rows instead of being appended to them.
        PageIndex = 1;
        this.DeliveryAccountID = DeliveryAccountID;
        this.PersonName = personName;
        State = state;
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.CurrentDeliveryDay = CurrentDeliveryDay;
        mDeliveryTaskListEntityList.clear();
        // The adapter is still null if no page has loaded successfully yet.
        if (this.mDeliveryTaskListApater != null) {
            this.mDeliveryTaskListApater.refresh();
        }
        requestData();
    }

    /**
     * 解析返回来的JSON数据为配送单列表
     *
     * @param json json字符串
     */
    private ArrayList<DeliveryTaskListEntity> parseStockJson(String json) {
        // The anonymous TypeToken subclass keeps the generic element type so Gson can build
        // DeliveryTaskListEntity objects.
        return JsonUtils.fromJson(json, new TypeToken<ArrayList<DeliveryTaskListEntity>>() {}.getType());
    }

    /**
     * 请求配送单列表数据,首次进入、加载更多、改变筛选条件及重试时调用
     */
    private void requestData() {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("PageIndex",PageIndex);
        jsonObject.addProperty("PageSize",PageCount);
        jsonObject.addProperty("StartDate",startDateTime);
        jsonObject.addProperty("EndDate",endDateTime);
        jsonObject.addProperty("State",State);
        // Administrators query the account picked in the filter, which is empty until one is
        // chosen. Other users always query their own login account.
        if(isAdministrators){
            jsonObject.addProperty("DeliveryAccountID",DeliveryAccountID);
        }
        else {
            jsonObject.addProperty("DeliveryAccountID", VSfaConfig.getLastLoginEntity().getAccountID());
        }
        new AsyncGetInterface<AsyncResponseDeliveryStock>(this, "DeliveryTask.Task.GetTaskList", jsonObject, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseDeliveryStock> ()
        {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseDeliveryStock response) {
                // Dismissed first, so the progress dialog closes on every result path.
                hideProgressDialog();
                // A null response means no usable reply. The retry dialog offers to request again
                // or to leave the screen.
                if (response == null) {
                    showNetErrorDialog();
                    return;
                }
                if (response.isResultHadError()) {
                    ToastEx.makeTextAndShowLong(response.Message);
                    // This rolls back the load-more increment, while page 1 stays at 1.
                    if (PageIndex > 1) {
                        PageIndex--;
                    }
                    return;
                }
                try {
                    // Only warns, and parsing of the empty value still runs. Anything it throws is
                    // caught below and reported as a JSON error.
                    if(TextUtils.isEmpty(response.Data.TaskList)){
                        ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetTaskData));
                    }
                    ArrayList<DeliveryTaskListEntity> list = parseStockJson(response.Data.TaskList);
                    mDeliveryTaskListEntityList.addAll(list);
                    // A page that is exactly PageCount long counts as "more may follow". If the
                    // server has exactly 30 tasks, the next load-more returns fewer rows and then
                    // ends paging.
                    if(list.size()<PageCount){
                        ToastEx.makeTextAndShowShort(getString(R.string.label_LoadedAllOrder));
                        isShowLoadmore = false;
                    }else{
                        isShowLoadmore = true;
                    }

                    // The footer is hidden after each load, and onScroll shows it again once the
                    // new bottom is reached.
                    llLoadMore.setVisibility(View.GONE);
                    setAdapter();
                } catch (Exception e) {
                    LogEx.e("获取提货单异常", e);
                    ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                }
            }
        }, AsyncResponseDeliveryStock.class).execute();
        showProgressDialog(getString(R.string.label_text_loading));
    }

    /**
     * 获取人员列表接口返回的数据Bean
     */
    public static class ResponseVehicleStock {
        /**
         * A JSON string that is decoded into PersonEntity objects.
         */
        public String AccountList;//人员列表数据体json数据
    }
    public static class AsyncResponseVehicleStock extends AsyncBaseEntity<ResponseVehicleStock> {}
    /**
     * Called once from onCreate. Unlike requestData, it sends no request body and shows no
     * progress dialog.
     */
    private void requestPersonData() {
        new AsyncGetInterface<AsyncResponseVehicleStock>(this, "DeliveryTask.Account.GetAccountList", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVehicleStock> ()
        {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseVehicleStock response) {
                // Clearing first means every failure path leaves the filter dialog with an empty
                // list.
                personInfoList.clear();
                if (response == null) {
                    return;
                }
                if (response.isResultHadError()) {
                    ToastEx.makeTextAndShowLong(response.Message);
                    return;
                }
                if(TextUtils.isEmpty(response.Data.AccountList)){
                    return;
                }
                // This replaces the reference with the decoded list, so a dialog created earlier
                // keeps the previous list.
                personInfoList = JsonUtils.fromJson(response.Data.AccountList, new TypeToken<ArrayList<PersonEntity>>() {}.getType());

                if(personInfoList.isEmpty()){
                    ToastEx.makeTextAndShowLong(R.string.info_no_vehicle);
                }
            }
        }, AsyncResponseVehicleStock.class).execute();
    }

    /**
     * 利用mDeliveryTaskListEntityList初始化Adapter在lvTask上显示出来
     */
    private void setAdapter() {
        // The adapter is created on the first successful load and refreshed afterwards, because
        // the collected list is updated in place.
        if (this.mDeliveryTaskListApater == null) {
            this.mDeliveryTaskListApater = new DeliveryTaskListApater(this, R.layout.delivery_task_list_item, mDeliveryTaskListEntityList);
            this.lvTask.setAdapter(this.mDeliveryTaskListApater);
        } else {
            this.mDeliveryTaskListApater.refresh();
        }
    }

    /**
     * 用来显示网络错误对话框
     */
    private void showNetErrorDialog() {
        if (netErrorDialog == null) {
            netErrorDialog = new AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(R.string.label_Net_error_info_message)
                    .setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            // Retry reuses the current PageIndex and filter values.
                            requestData();
                        }
                    }).setNegativeButton(R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            // The screen is closed with result code 2 for the caller.
                            setResult(2);
                            finish();
                        }
                    }).create();
        }
        netErrorDialog.show();
    }

    /**
     * 显示进度提示框ProgressDialog
     *
     * @param message 提示文本
     */
    public void showProgressDialog(String message) {
        // Any showing dialog is dismissed first, so the reused instance is reset before it is
        // shown again.
        hideProgressDialog();
        if (this.mProgressDialog == null) {
            this.mProgressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
        }
        this.mProgressDialog.setTitle(null);
        this.mProgressDialog.setMessage(message);
        // Not cancelable and with no cancel listener, so only hideProgressDialog closes it.
        this.mProgressDialog.setCancelable(false);
        this.mProgressDialog.setOnCancelListener(null);
        this.mProgressDialog.show();
    }
}
