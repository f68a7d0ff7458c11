/*
 * Shows the loading bills the server returns for one status tab and narrows them locally through a
 * search dialog. onCreate runs initData, then initView, then requestOnline. Changing the tab or
 * getting RESULT_OK back from a launched screen calls requestOnline again. requestOnline sends the
 * arguments a subclass builds, parses the LoadVehiclePlans JSON string into entities and replaces
 * the adapter's items. A data-set observer on the adapter rewrites the title with a shown/total
 * count. The search dialog is built around the same adapter, whose performFiltering applies
 * SearchOptions and whose getExtraData gathers the distinct people and vehicles.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseAdapterEx4;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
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
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v003v.component.VehicleLoadingBillSearchDialog;

import org.json.JSONArray;

@SuppressLint("Registered")
abstract public class LoadingBaseListActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener
{
    /**
     * Code of the selected tab, always one of "01", "02" or "03" as set by the radio group. It
     * starts at "01" to match the Ready button, so the first request and the first search dialog
     * use Ready.
     */
    protected String mSelectedBillStatus = "01";
    protected InnerAdapter mInnerListAdapter;
    protected VehicleLoadingBillSearchDialog mSearchDialog;

    /**
     * Cache for the C053 key/value map. It is filled on first use by getBillStatus.
     */
    protected Map<String, String> mBillStatus;

    @NonNull
    protected Map<String, String> getBillStatus()
    {
        // The map is loaded once and reused while it is non-null. The same codes key both the tab
        // captions and mSelectedBillStatus.
        if (mBillStatus == null)
        {
            mBillStatus = SCM03_SystemKey.getKeyValues("C053");
        }
        return mBillStatus;
    }

    /**
     * Empty hook for subclasses. onCreate calls it before initView, so any data it prepares is
     * ready when the views are built.
     */
    protected void initData()
    {
    }

    protected void initView()
    {
        setContentView(R.layout.vehicle_loading_list);
        initView_TitleBar();
        RadioGroup radioGroup = getRadioGroup(R.id.radioGroup1);
        // Each check change stores the new code and then reloads from the server, so the list
        // follows the tab. An id that matches none of the three buttons keeps the old code but
        // still sends a request.
        radioGroup.setOnCheckedChangeListener((group, checkedId) ->
        {
            if (checkedId == R.id.rbtn_Ready)
                mSelectedBillStatus = "01";
            else if (checkedId == R.id.rbtn_Already)
                mSelectedBillStatus = "02";
            else if (checkedId == R.id.rbtn_Cancellation)
                mSelectedBillStatus = "03";

            requestOnline();
        });

        // Tab captions are looked up by the same codes the listener stores. A code missing from
        // the map gives a null caption.
        getTextView(R.id.rbtn_Ready).setText(getBillStatus().get("01"));
        getTextView(R.id.rbtn_Already).setText(getBillStatus().get("02"));
        getTextView(R.id.rbtn_Cancellation).setText(getBillStatus().get("03"));

        findViewById(R.id.btnSearch).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            public void onClickEx(View v)
            {
                LoadingBaseListActivity.this.onSearchClick();
            }
        });
        // The list goes last, so the count title set by its observer replaces the menu title set
        // in initView_TitleBar.
        initView_ListView();
    }

    protected void initView_ListView()
    {
        mInnerListAdapter = new InnerAdapter(this);
        mInnerListAdapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                // The total counts the unfiltered items, with a null list counting as 0. getCount
                // is the number of rows shown. For example, 12 loaded bills with 5 passing the
                // filter give "5/12", while no narrowing gives just 12.
                int totalSize = (mInnerListAdapter.getOriginaItems() == null)?0:mInnerListAdapter.getOriginaItems().size();
                int size = mInnerListAdapter.getCount();
                if(size == totalSize)
                    getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.label_apply_bill_of_lading,totalSize));
                else
                    getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.label_apply_bill_of_lading,(size +"/"+totalSize)));

            }

            @Override
            public void onInvalidated()
            {
                // Invalidation is handled like a change so the title count never goes stale.
                onChanged();
            }
        });
        // The empty view shows while the adapter has no rows, for example before the first reply
        // arrives.
        getListView(R.id.listView).setEmptyView(findViewById(android.R.id.empty));
        getListView(R.id.listView).setAdapter(mInnerListAdapter);
        getListView(R.id.listView).setOnItemClickListener(this);
    }

    /**
     * Payload of the reply. LoadVehiclePlans carries a JSON array as a string and is parsed in
     * requestOnline.
     */
    public static class ResponseData
    {
        public String TID;
        public String LoadVehiclePlans;
    }

    public static class AsyncResponseChild extends AsyncBaseEntity<ResponseData>
    {
    }

    /**
     * Called on every requestOnline, so a subclass can build its arguments from the current
     * mSelectedBillStatus.
     */
    protected abstract JsonObject requestOnline_getArgs();
    protected void requestOnline()
    {

        // Without a network the request is skipped and the rows from the previous load stay on
        // screen.
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext()))
        {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }

        AsyncGetInterface<AsyncResponseChild> detailAsync = new AsyncGetInterface<>(
                mContext,
                "VehicleCall.VSFAData.GetloadVehiclePlan",
                requestOnline_getArgs(),
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChild>()
                {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseChild child)
                    {
                        // A null child means no usable reply came back. A server error or missing
                        // Data shows the server's message in a dialog instead.
                        if (child == null)
                        {
                            ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
                            return;
                        }
                        if (child.isResultHadError() || child.Data == null)
                        {
                            MessageUtils.showOkMessageBox(mContext, getString(R.string.label_Erro_Msg), child.Message);
                            return;
                        }
                        try
                        {
                            // An empty plan string returns before the adapter is touched, so the
                            // rows of the previous tab remain listed.
                            if(TextUtils.isEmpty(child.Data.LoadVehiclePlans))
                            {
                                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                                return;
                            }
                            // An empty array "[]" still gets through and replaces the items with
                            // an empty list, which clears the view.
                            JSONArray json = new JSONArray(child.Data.LoadVehiclePlans);
                            List<VehicleLoadingBillEntity> resultList = new ArrayList<>();
                            if (json.length() > 0)
                            {
                                for (int i = 0; i < json.length(); i++)
                                {
                                    resultList.add(JsonUtils.fromJSONObject(json.getJSONObject(i), VehicleLoadingBillEntity.class));
                                }
                            }
                            // The whole set is replaced, never appended, and refresh follows so
                            // the new items are shown.
                            mInnerListAdapter.setOriginalItems(resultList);
                            mInnerListAdapter.refresh();

                        } catch (Exception e)
                        {
                            // Any parse failure discards everything parsed so far, because
                            // resultList is never handed to the adapter.
                            LogEx.e("获取提货单异常", e);
                            ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                        }
                    }
                },
                AsyncResponseChild.class);
        detailAsync.execute();
    }

    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK triggers a reload. A cancelled child screen leaves the list as it was.
        if (resultCode == Activity.RESULT_OK)
        {
            requestOnline();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initData();
        initView();
        // The first load runs after initView because its callback writes to mInnerListAdapter.
        requestOnline();
    }

    protected void onSearchClick() {
        // The dialog is built once with the list adapter and reused afterwards. refreshData is
        // called on later opens instead of rebuilding it.
        if(mSearchDialog == null)
            mSearchDialog = new VehicleLoadingBillSearchDialog(mContext, mInnerListAdapter);
        else
            mSearchDialog.refreshData();
        // The audit-date view is enabled on every tab except "01".
        mSearchDialog.setEnableAduitDateView(!"01".equals(mSelectedBillStatus));
        mSearchDialog.show();
    }

    protected void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                LoadingBaseListActivity.this.onBackPressed();
            }
        });
        // This title lasts only until the adapter's first change notification replaces it with the
        // count.
        getTextView(R.id.txvTitle).setText(MenuItem.getMenuNameFromArgs(this, R.string.label_apply_bill_of_lading));
        getTextView(R.id.btnRight).setVisibility(View.GONE);
    }

    public class InnerAdapter extends BaseAdapterEx4<VehicleLoadingBillEntity, VehicleLoadingBillSearchDialog.SearchOptions>
    {
        public InnerAdapter(Context context)
        {
            super(context, R.layout.vehicle_loading_list_item, null);
        }

        @Override
        public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull VehicleLoadingBillEntity dataItem)
        {
            holder.getTextView(R.id.txvBillNumber).setText(dataItem.getLoadVehiclePlanNumber());
            // The state text is cleared on every bind so a reused row view carries nothing over.
            holder.getTextView(R.id.tvState).setText("");
            holder.getTextView(R.id.txvVehicleNumber).setText(dataItem.getVehicleNumber());
            holder.getTextView(R.id.txvWareHouse).setText(dataItem.getWarehouseName());
            holder.getTextView(R.id.txvDelivery).setText(dataItem.getPersonName());
            // A blank time hides the whole parent row. The else branch shows it again because row
            // views are reused between items.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(dataItem.getMakingPlanDateTime()))
            {
                ((View)holder.getTextView(R.id.txvCreateTime).getParent()).setVisibility(View.GONE);
            }
            else
            {
                ((View)holder.getTextView(R.id.txvCreateTime).getParent()).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.txvCreateTime).setText(dataItem.getMakingPlanDateTime());
            }
            if(TextUtils.isEmptyOrOnlyWhiteSpace(dataItem.getAuditDateTime()))
            {
                ((View)holder.getTextView(R.id.txvAuditTime).getParent()).setVisibility(View.GONE);
            }
            else
            {
                ((View)holder.getTextView(R.id.txvAuditTime).getParent()).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.txvAuditTime).setText(dataItem.getAuditDateTime());
            }
        }

        //预加载车辆和人员数据
        @Override
        public Object getExtraData()
        {
            // Returns {persons, vehicles}, each holding distinct non-blank values in first-seen
            // order. For example, names A, "", A, B give [A, B]. On an exception the lists
            // gathered so far are still returned.
            List<String> person = new LinkedList<>();
            List<String> vehicle = new LinkedList<>();
            try
            {
                if(getOriginaItems() != null&&getOriginaItems().size()>0)
                {
                    for(VehicleLoadingBillEntity dataItem:getOriginaItems())
                    {
                        if(!TextUtils.isEmptyOrOnlyWhiteSpace(dataItem.getPersonName()) && !person.contains(dataItem.getPersonName()))
                            person.add(dataItem.getPersonName());
                        if(!TextUtils.isEmptyOrOnlyWhiteSpace(dataItem.getVehicleNumber()) && !vehicle.contains(dataItem.getVehicleNumber()))
                            vehicle.add(dataItem.getVehicleNumber());

                    }

                }
            }
            catch (Exception e)
            {
                LogEx.e("getExtraData",e);
            }


            return new Object[]{person,vehicle};
        }

        @Nullable
        @Override
        protected List<VehicleLoadingBillEntity> performFiltering(@NonNull List<VehicleLoadingBillEntity> dataList, @NonNull VehicleLoadingBillSearchDialog.SearchOptions options)
        {
            // A field equal to the "All" label is not filtered on. The date range applies only
            // when both bounds are set. With no active filter the input list itself is returned.
            boolean personFlag = !getString(R.string.label_All).equals(options.Person);
            boolean vehicle = !getString(R.string.label_All).equals(options.Vehicle);
            boolean dateFlag = options.StartTime != null && options.EndTime != null;
            if(!personFlag && !vehicle && !dateFlag)
                return dataList;

            List<VehicleLoadingBillEntity> result = new ArrayList<>();
            for (VehicleLoadingBillEntity dataItem : dataList)
            {
                //首先判断人员和车辆
                if(personFlag && !options.Person.equals(dataItem.getPersonName()))
                    continue;
                if(vehicle && !options.Vehicle.equals(dataItem.getVehicleNumber()))
                    continue;

                //然后在判断时间
                if(dateFlag)
                {
                    // DateType 1 compares the audit time, and any other value compares the plan
                    // creation time.
                    Calendar date = (options.DateType == 1)?dataItem.getAuditDateTimeAsCalendar():dataItem.getMakingPlanDateTimeAsCalendar();
                    // Both bounds are inclusive, since only dates strictly before the start or
                    // after the end are dropped. A bill whose date is null is kept, not dropped.
                    if(date != null && (date.before(options.StartTime) || date.after(options.EndTime)))
                        continue;

                }

                result.add(dataItem);

            }
            return result;
        }
    }

}
