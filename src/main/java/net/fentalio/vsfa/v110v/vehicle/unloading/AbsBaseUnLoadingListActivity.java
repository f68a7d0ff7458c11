/*
 * Shows unloading bills in a filterable list. onCreate loads the status options through initData
 * and builds InnerAdapter over mListViewData. When the network is up, it then asks the abstract
 * invokeInterface to fetch bills, and onActivityResult repeats that fetch after a RESULT_OK
 * return. The result arrives in onAsyncGetInterfaceCompleted, which parses the JSON bill array and
 * replaces the adapter's items. A DataSetObserver keeps the title in step with how many bills pass
 * the current filter, and InnerAdapter supplies the search dialog's person and vehicle choices and
 * applies its filter.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseAdapterEx4;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v003v.component.RadioButtonEx;
import net.fentalio.vsfa.v003v.component.VehicleLoadingBillSearchDialog;

import org.json.JSONArray;

/**
 * 卸货单列表Activity
 */

public abstract class AbsBaseUnLoadingListActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AbsBaseUnLoadingListActivity.AsyncVehicleReturnResponseChild> {

    /***
     * 标记是否自动关闭筛选框。初始为自动关闭。
     * <br/>[在过滤时设置为false]
     */
    protected boolean isAutoHide = true;
    /***
     * 标记是否搜索
     */
    protected boolean isHadSearch = false;
    /***
     * 提交按钮
     */
    protected Button btnRight;
    /***
     * 所有卸货单
     */
    protected final List<VehicleGiveBackEntity> mListViewData = new ArrayList<VehicleGiveBackEntity>();
    /***
     * ListView的适配器
     */
    protected InnerAdapter mInnerListAdapter;
    /***
     * 屏幕中央的标题
     */
    protected TextView txvTitle;
    /***
     * 查询按钮
     */
    protected ImageView btnSearch;
    /***
     * 状态列表
     */
    protected final List<KeyValueEntity> mStatus = new ArrayList<KeyValueEntity>();
    /***
     * 查询列表
     */
    protected ListView mListView;
    /***
     * ToolsLayout：用于在程序中隐藏/显示筛选框
     */
    protected LinearLayout mToolsBarLayLinear;
    /***
     * 状态的TextView
     */
    protected TextView txvStatus;
    /**
     * onCreate looks these radio buttons up and registers this activity as their click listener.
     * The onClick here ignores them, so they act only where onClick is overridden.
     */
    private RadioButtonEx rbtnAllReady, rbtnCancellation, rbtnReady;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        //设置放入布局
        setContentView(R.layout.vehicle_loading_list);
        //设置：左按钮 监听
        findViewById(R.id.btnLeft).setOnClickListener(this);
        //获取ID：屏幕中央的标题
        txvTitle = (TextView) findViewById(R.id.txvTitle);
        //获取ID：右按钮
        btnRight = (Button) findViewById(R.id.btnRight);
        //设置：右按钮 监听
        btnRight.setOnClickListener(this);
        //获取ID：查询列表
        mListView = (ListView) findViewById(R.id.listView1);
        //设置：查询列表 监听
        mListView.setOnItemClickListener(this);
        //获取ID：ToolsLayout
        mToolsBarLayLinear = (LinearLayout) findViewById(R.id.ToolsBarLinearLayout);
        //设置：ToolsLayout 监听
        mToolsBarLayLinear.setOnClickListener(this);

        btnSearch = (ImageView) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(this);

        // When there is no network, the setup below still runs and only the first load is skipped.
        mInnerListAdapter = new InnerAdapter(this, R.layout.vehicle_loading_list_item, mListViewData);

        //初始化数据
        initData();
        //设置部分页面显示效果
        findViewById(R.id.linearStatu).setVisibility(View.GONE);
        txvTitle.setText(R.string.label_text_Request_note);
        btnRight.setText(R.string.label_text_Unload);

        rbtnReady = (RadioButtonEx) findViewById(R.id.rbtn_Ready);
        rbtnAllReady = (RadioButtonEx) findViewById(R.id.rbtn_Already);
        rbtnAllReady.setText(R.string.label_Alreadydowngoods);//已下货
        rbtnCancellation = (RadioButtonEx) findViewById(R.id.rbtn_Cancellation);

        rbtnReady.setOnClickListener(this);
        rbtnAllReady.setOnClickListener(this);
        rbtnCancellation.setOnClickListener(this);

        txvStatus = (TextView) findViewById(R.id.txvStatus);
        txvStatus.setOnClickListener(this);
        //设置txvStatus默认数据
        txvStatus.setTag("01");
        if (null != mStatus && !mStatus.isEmpty()) {
            txvStatus.setText(mStatus.get(0).getValue());
            txvStatus.setTag(mStatus.get(0).getKey());
        }

        // Without a network only a toast is shown and no fetch is made. The list is reloaded only
        // on a later RESULT_OK return from another activity.
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
        } else {
            invokeInterface();
        }
        //同步查询列表与标题
        mInnerListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                int totalCount = mInnerListAdapter.getOriginaItems().size();
                int showCount = mInnerListAdapter.getCount();
                if (showCount == totalCount) {
                    txvTitle.setText(TextUtils.getString(R.string.label_apply_bill_of_uninstall, totalCount));
                } else {
                    txvTitle.setText(TextUtils.getString(R.string.label_apply_bill_of_uninstall, showCount + "/" + totalCount));
                }
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
        //查询列表绑定适配器
        mListView.setAdapter(mInnerListAdapter);
    }

    /***
     * 子类必须实现这个方法，用于获取卸货单数据
     * <br/>在onCreate中initData()之后调用，onActivityResult返回成功时也会调用。
     */
    public abstract void invokeInterface();

    /***
     * 初始化数据
     * <br/>[获取状态]
     */
    public final void initData() {
        // Rows are read for code "C056" in the current language. Each row is appended without
        // clearing, and mStatus follows the map's iteration order, which decides which status
        // txvStatus starts with.
        Map<String, String> status = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_vehicle_status, "C056", VSfaConfig.getLanguageCode()));
        for (String key : status.keySet()) {
            mStatus.add(new KeyValueEntity(key, status.get(key)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any activity returning RESULT_OK triggers a reload if the
        // network is available.
        if (resultCode == Activity.RESULT_OK) {
            if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
                ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
                return;
            }
            invokeInterface();
        }
    }

    @Override
    public void onAsyncGetInterfaceCompleted(AsyncVehicleReturnResponseChild serverResponseEntity) throws Exception {
        // A null response is reported as a network error. A ResultCode of 100 or more is treated
        // as a server error, and its Message is shown in a dialog. Lower codes go on to parsing.
        if (serverResponseEntity == null) {
            ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
            return;
        } else if (serverResponseEntity.ResultCode >= 100) {
            MessageUtils.showOkMessageBox(this, getString(R.string.label_Erro_Msg), serverResponseEntity.Message);
            return;
        } else {
            try {
                // An empty payload string shows a toast and leaves the current list untouched. An
                // empty JSON array, by contrast, clears the list below.
                if (TextUtils.isEmpty(serverResponseEntity.Data.UnloadVehiclePlans)) {
                    ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                    return;
                }
                JSONArray jsonArray = new JSONArray(serverResponseEntity.Data.UnloadVehiclePlans);
                List<VehicleGiveBackEntity> list = new ArrayList<VehicleGiveBackEntity>();
                if (jsonArray.length() <= 0) {
                    //设置提示无卸货单
                    ToastEx.makeTextAndShowLong(getString(R.string.label_NotUnloadBill));
                    mInnerListAdapter.setOriginalItems(list);
                    mInnerListAdapter.refresh();
                    return;
                }
                // The bills are parsed into a separate list that reaches the adapter only after
                // every element succeeds. A failure part-way goes to the catch block and leaves
                // the displayed bills unchanged.
                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(JsonUtils.fromJSONObject(jsonArray.getJSONObject(i), VehicleGiveBackEntity.class));
                }
                mInnerListAdapter.setOriginalItems(list);
                mInnerListAdapter.refresh();
            } catch (Exception e) {
                LogEx.e("获取提货单异常", e);
                ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
            }
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Fixes the generic type so that the async callback's Data is an
     * AsyncVehicleReturnListResponse.
     */
    public static class AsyncVehicleReturnResponseChild extends AsyncBaseEntity<AsyncVehicleReturnListResponse> {

    }

    private static class AsyncVehicleReturnListResponse {
        /**
         * JSON text of the bill array, parsed in onAsyncGetInterfaceCompleted.
         */
        public String UnloadVehiclePlans;
    }

    /**
     * 卸货单 适配器
     */
    public class InnerAdapter extends BaseAdapterEx4<VehicleGiveBackEntity, VehicleLoadingBillSearchDialog.SearchOptions> {

        /**
         * 构造器
         */
        public InnerAdapter(Context context, int itemLayoutId, List<VehicleGiveBackEntity> originalItems) {
            super(context, itemLayoutId, originalItems);
        }

        /**
         * 汇总领货人列表与车辆编号列表
         */
        @Override
        public Object getExtraData() {
            // Names and numbers are gathered from all original items, not just the filtered ones.
            // Blank values are skipped, and duplicates are kept once in first-seen order. If an
            // error occurs, it is logged and whatever was collected so far is returned.
            List<String> vehicleNumbers = new LinkedList<>();
            List<String> persons = new LinkedList<>();
            try {
                if (getOriginaItems() != null && getOriginaItems().size() > 0) {
                    for (VehicleGiveBackEntity entity : getOriginaItems()) {
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getPersonName()) && !persons.contains(entity.getPersonName()))
                            persons.add(entity.getPersonName());
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getVehicleNumber()) && !vehicleNumbers.contains(entity.getVehicleNumber()))
                            vehicleNumbers.add(entity.getVehicleNumber());
                    }
                }
            } catch (Exception ex) {
                LogEx.e("getExtraData", ex);
            }
            // Index 0 holds persons and index 1 holds vehicle numbers, the order the search dialog
            // reads them in.
            return new Object[]{persons, vehicleNumbers};
        }

        /**
         * @param holder 已有的领货人员、状态、卸货单等View
         * @param item   data
         */
        @Override
        public void convertView(BaseAdapterEx3.ViewHolder holder, final VehicleGiveBackEntity item) {
            TextView txvBillNumber = holder.getTextView(R.id.txvBillNumber);
            TextView tvState = holder.getTextView(R.id.tvState);
            TextView txvVehicleNumber = holder.getTextView(R.id.txvVehicleNumber);//车辆编号
            TextView txvWareHouse = holder.getTextView(R.id.txvWareHouse);
            TextView txvDelivery = holder.getTextView(R.id.txvDelivery);

            txvBillNumber.setText(item.getUnloadVehiclePlanNumber());
            // The state column is always cleared, so no bill shows any status text.
            tvState.setText("");
            txvVehicleNumber.setText(item.getVehicleNumber());
            txvWareHouse.setText(item.getWarehouseName());
            txvDelivery.setText(item.getPersonName());
        }

        /**
         * @param sourceItems   数据源
         * @param searchOptions 过滤条件
         * @return 符合过滤条件的数据
         */
        @Override
        protected List<VehicleGiveBackEntity> performFiltering(List<VehicleGiveBackEntity> sourceItems, VehicleLoadingBillSearchDialog.SearchOptions searchOptions) {
            // The person name and the vehicle number of the search dialog; its dates are not used here.
            String selectDeliveryName = searchOptions.Person;
            String selectVehicleNumber = searchOptions.Vehicle;
            // A selection equal to 全部 switches off matching on that field. If both fields are 全部,
            // the source list is returned as it is.
            boolean isCheckWareHouse = !"全部".equals(selectDeliveryName);
            boolean isCheckVehicle = !"全部".equals(selectVehicleNumber);
            // Every filter run, even an unrestricted one, marks that a search was done and stops
            // the filter bar from auto-hiding.
            isAutoHide = false;
            isHadSearch = true;
            if (!isCheckWareHouse && !isCheckVehicle) return sourceItems;
            List<VehicleGiveBackEntity> filterItems = new ArrayList<VehicleGiveBackEntity>();
            // An item is kept only if it matches every active field. For example, Person "A" with
            // Vehicle 全部 keeps only bills whose person name is "A".
            for (VehicleGiveBackEntity item : sourceItems) {
                if (isCheckWareHouse && !selectDeliveryName.equals(item.getPersonName())
                        || isCheckVehicle && !selectVehicleNumber.equals(item.getVehicleNumber()))
                    continue;
                filterItems.add(item);
            }
            return filterItems;
        }
    }
}
