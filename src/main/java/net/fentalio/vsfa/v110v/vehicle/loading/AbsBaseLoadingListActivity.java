package net.fentalio.vsfa.v110v.vehicle.loading;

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
import net.fentalio.vsfa.v002v.entity.RequestLoadBill;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v003v.component.DropDownListPopupWindow;
import net.fentalio.vsfa.v003v.component.RadioButtonEx;
import net.fentalio.vsfa.v003v.component.VehicleLoadingBillSearchDialog;

import com.google.gson.JsonObject;

import org.json.JSONArray;

/**
 * 提货单列表Activity（装车单、装车申请单的列表共用）
 */
public abstract class AbsBaseLoadingListActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AbsBaseLoadingListActivity.AsyncResponseChild> {

    /**
     * 获取提货单列表的接口
     */
    public static final String UrlActionGetLoadVehiclePlan = "VehicleCall.VSFAData.GetloadVehiclePlan";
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
     * 右按钮
     */
    protected Button btnRight;
    /***
     * 所有提货单
     */
    protected final List<VehicleLoadingBillEntity> mListViewData = new ArrayList<VehicleLoadingBillEntity>();
    /***
     * ListView的适配器
     */
    protected InnerAdapter mInnerListAdapter;
    /***
     * 屏幕中央的标题
     */
    protected TextView txvTitle;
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
     * 状态的TextView，Tag为状态key（01已申请 02完成 03作废）
     */
    protected TextView txvStatus;
    /***
     * 搜索框
     */
    protected VehicleLoadingBillSearchDialog mSearchDialog;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.vehicle_loading_list);
        findViewById(R.id.btnLeft).setOnClickListener(this);
        txvTitle = (TextView) findViewById(R.id.txvTitle);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.listView1);
        mListView.setOnItemClickListener(this);
        mToolsBarLayLinear = (LinearLayout) findViewById(R.id.ToolsBarLinearLayout);
        mToolsBarLayLinear.setOnClickListener(this);
        ((ImageView) findViewById(R.id.btnSearch)).setOnClickListener(this);

        mInnerListAdapter = new InnerAdapter(this, R.layout.vehicle_loading_list_item, mListViewData);

        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }
        initData();
        findViewById(R.id.linearStatu).setVisibility(View.GONE);
        setTitle();

        RadioButtonEx rbtnReady = (RadioButtonEx) findViewById(R.id.rbtn_Ready);
        RadioButtonEx rbtnAlready = (RadioButtonEx) findViewById(R.id.rbtn_Already);
        RadioButtonEx rbtnCancellation = (RadioButtonEx) findViewById(R.id.rbtn_Cancellation);
        rbtnReady.setOnClickListener(this);
        rbtnAlready.setOnClickListener(this);
        rbtnCancellation.setOnClickListener(this);

        txvStatus = (TextView) findViewById(R.id.txvStatus);
        txvStatus.setOnClickListener(this);
        txvStatus.setTag("01");
        if (!mStatus.isEmpty()) {
            txvStatus.setText(mStatus.get(0).getValue());
            txvStatus.setTag(mStatus.get(0).getKey());
        }

        invokeInterface();
        //同步查询列表与标题
        mInnerListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                int totalCount = mInnerListAdapter.getOriginaItems().size();
                int showCount = mInnerListAdapter.getCount();
                if (showCount == totalCount) {
                    txvTitle.setText(TextUtils.getString(R.string.label_apply_bill_of_lading, totalCount));
                } else {
                    txvTitle.setText(TextUtils.getString(R.string.label_apply_bill_of_lading, showCount + "/" + totalCount));
                }
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
        mListView.setAdapter(mInnerListAdapter);
    }

    /***
     * 初始化数据
     * <br/>[获取提货单状态]
     */
    public final void initData() {
        Map<String, String> status = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_vehicle_status, "C053", VSfaConfig.getLanguageCode()));
        for (String key : status.keySet()) {
            mStatus.add(new KeyValueEntity(key, status.get(key)));
        }
    }

    /**
     * 查询提货单的请求参数：按txvStatus的状态查询
     */
    protected RequestLoadBill getAsyncRequest() {
        RequestLoadBill request = new RequestLoadBill();
        JsonObject parameters = new JsonObject();
        parameters.addProperty("Status", String.valueOf(txvStatus.getTag()));
        request.Parameters = parameters;
        return request;
    }

    /**
     * 查询结果为空时的提示
     */
    protected String getToastInfo() {
        return getString(R.string.label_NotGetDataMsg);
    }

    /**
     * 设置标题与右按钮
     */
    protected void setTitle() {
        txvTitle.setText(R.string.text_apply_bill_of_lading);
    }

    /***
     * 获取提货单数据
     */
    public void invokeInterface() {
        new AsyncGetInterface<AsyncResponseChild>(this, UrlActionGetLoadVehiclePlan, getAsyncRequest(), this, AsyncResponseChild.class).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
                ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
                return;
            }
            invokeInterface();
        }
    }

    @Override
    public void onAsyncGetInterfaceCompleted(AsyncResponseChild serverResponseEntity) throws Exception {
        if (serverResponseEntity == null) {
            ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
            return;
        } else if (serverResponseEntity.ResultCode >= 100) {
            MessageUtils.showOkMessageBox(this, getString(R.string.label_Erro_Msg), serverResponseEntity.Message);
            return;
        }
        try {
            if (serverResponseEntity.Data == null || TextUtils.isEmpty(serverResponseEntity.Data.LoadVehiclePlans)) {
                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                return;
            }
            JSONArray jsonArray = new JSONArray(serverResponseEntity.Data.LoadVehiclePlans);
            List<VehicleLoadingBillEntity> list = new ArrayList<VehicleLoadingBillEntity>();
            if (jsonArray.length() <= 0) {
                ToastEx.makeTextAndShowLong(getToastInfo());
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(JsonUtils.fromJSONObject(jsonArray.getJSONObject(i), VehicleLoadingBillEntity.class));
            }
            mInnerListAdapter.setOriginalItems(list);
            mInnerListAdapter.refresh();
        } catch (Exception e) {
            LogEx.e("获取提货单异常", e);
            ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
                finish();
                break;
            case R.id.txvStatus:// 状态 下拉框
                DropDownListPopupWindow.show(txvStatus, mStatus, new DropDownListPopupWindow.DropDownListPopupWindowListener() {
                    @Override
                    public void onDropDownItemSelected(View anchorView, KeyValueEntity item) {
                        isHadSearch = false;
                        ((TextView) anchorView).setText(item.getValue());
                        anchorView.setTag(item.getKey());
                        invokeInterface();
                    }
                });
                break;
            case R.id.ToolsBarLinearLayout:// 搜索工具条
            case R.id.btnSearch:
                if (mSearchDialog == null) {
                    mSearchDialog = new VehicleLoadingBillSearchDialog(mContext, mInnerListAdapter);
                } else {
                    mSearchDialog.refreshData();
                }
                mSearchDialog.show();
                break;
            case R.id.rbtn_Ready:// 已申请 完成 作废
                isHadSearch = false;
                txvStatus.setTag("01");
                invokeInterface();
                break;
            case R.id.rbtn_Already:
                isHadSearch = false;
                txvStatus.setTag("02");
                invokeInterface();
                break;
            case R.id.rbtn_Cancellation:
                isHadSearch = false;
                txvStatus.setTag("03");
                invokeInterface();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * LoadVehiclePlans为提货单JSON数组的文本
     */
    public static class ResponseData {
        public String LoadVehiclePlans;
    }

    public static class AsyncResponseChild extends AsyncBaseEntity<ResponseData> {
    }

    /**
     * 提货单 适配器
     */
    public class InnerAdapter extends BaseAdapterEx4<VehicleLoadingBillEntity, VehicleLoadingBillSearchDialog.SearchOptions> {

        public InnerAdapter(Context context, int itemLayoutId, List<VehicleLoadingBillEntity> originalItems) {
            super(context, itemLayoutId, originalItems);
        }

        /**
         * 汇总领货人列表与车辆编号列表：[0]领货人 [1]车辆编号
         */
        @Override
        public Object getExtraData() {
            List<String> vehicleNumbers = new LinkedList<>();
            List<String> persons = new LinkedList<>();
            try {
                if (getOriginaItems() != null && getOriginaItems().size() > 0) {
                    for (VehicleLoadingBillEntity entity : getOriginaItems()) {
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getPersonName()) && !persons.contains(entity.getPersonName()))
                            persons.add(entity.getPersonName());
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getVehicleNumber()) && !vehicleNumbers.contains(entity.getVehicleNumber()))
                            vehicleNumbers.add(entity.getVehicleNumber());
                    }
                }
            } catch (Exception ex) {
                LogEx.e("getExtraData", ex);
            }
            return new Object[]{persons, vehicleNumbers};
        }

        @Override
        public void convertView(BaseAdapterEx3.ViewHolder holder, VehicleLoadingBillEntity item) {
            holder.getTextView(R.id.txvBillNumber).setText(item.getLoadVehiclePlanNumber());
            holder.getTextView(R.id.tvState).setText("");
            holder.getTextView(R.id.txvVehicleNumber).setText(item.getVehicleNumber());
            holder.getTextView(R.id.txvWareHouse).setText(item.getWarehouseName());
            holder.getTextView(R.id.txvDelivery).setText(item.getPersonName());
        }

        /**
         * 按领货人与车辆编号过滤，“全部”表示不按此项过滤
         */
        @Override
        protected List<VehicleLoadingBillEntity> performFiltering(List<VehicleLoadingBillEntity> sourceItems, VehicleLoadingBillSearchDialog.SearchOptions searchOptions) {
            boolean isCheckPerson = !"全部".equals(searchOptions.Person);
            boolean isCheckVehicle = !"全部".equals(searchOptions.Vehicle);
            isAutoHide = false;
            isHadSearch = true;
            if (!isCheckPerson && !isCheckVehicle) return sourceItems;
            List<VehicleLoadingBillEntity> filterItems = new ArrayList<VehicleLoadingBillEntity>();
            for (VehicleLoadingBillEntity item : sourceItems) {
                if (isCheckPerson && !searchOptions.Person.equals(item.getPersonName())
                        || isCheckVehicle && !searchOptions.Vehicle.equals(item.getVehicleNumber()))
                    continue;
                filterItems.add(item);
            }
            return filterItems;
        }
    }
}
