/*
 * Shows customers in a list for picking one, orders them by distance from the latest known
 * location, and forwards the chosen customer to the next activity. onCreateViewEx loads the
 * entities through getListEntity, wraps them in CustomerAdapter and wires the click, scroll and
 * search-toolbar listeners. onResume reloads the list, stamps each entity with mLastValidLocation,
 * starts a background sort and resets the adapter's original items so keyword filtering uses the
 * new data. onReceivedValidLocation repeats the stamping and sorting whenever a fresh fix arrives.
 * Every change to the adapter's data set reports the visible and total counts to the hosting
 * CustomerSelectActivity.
 */
package net.fentalio.vsfa.v105v.dailywork;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseAdapterEx4;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationManager;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListBaseAdapter;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemLocationBar;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSearchDialogV2;
import net.fentalio.vsfa.v134v.bu.BUManager;

/**
 * 日常工作功能里用于选择客户的列表界面
 */
@Deprecated
public class CustomerSelectListFragment_All extends VSfaBaseFragment implements AdapterView.OnItemClickListener
{
    private Context mContext;
    private Bundle mBundle;
    private ListView listView;
    private CustomerAdapter listAdadpter;
    private List<CustomerEntity> listdata;
    private LinearLayout mToolsBarLayLinear;
    /**
     * Selects the toolbar visibility rule in onScroll; true hides the toolbar at both ends of the
     * list, false hides it only at the bottom of a list that overflows the screen.
     */
    protected boolean isAutoHide = true;
    /**
     * Location stamped onto entities before sorting; seeded in the constructor from
     * LocationManager.getLastLocation() and replaced by onReceivedValidLocation.
     */
    private LocationEx mLastValidLocation;
    private CustomerListSearchDialogV2 mSearchDialog;


    /**
     * Chooses the data source from the launching intent's extras. Without extras, or when the
     * integer under the extras key is anything but 2 (a missing key reads as 0), the full customer
     * list is loaded; only the value 2 loads getDifferentTypeCustomers("01"). Subclasses override
     * this to supply another list, and both onCreateViewEx and onResume call it.
     */
    protected List<CustomerEntity> getListEntity(){
        List<CustomerEntity> tCustormers;
        if(mBundle == null || mBundle.getInt("\u8c03\u7528\u6b64\u7c7b\u8981\u6c42\u663e\u793a\u5217\u8868\u7684\u7c7b\u578bKEY") != 2)
            tCustormers = new CustomerEntity.CustomerDao(getActivity()).getList();
        else
            tCustormers = new CustomerEntity.CustomerDao(getActivity()).getDifferentTypeCustomers("01");
        return tCustormers;
    }

    public CustomerSelectListFragment_All()
    {
        super();
        mLastValidLocation = LocationManager.getLastLocation();
    }


    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mContext = getActivity();
        // mBundle has to be assigned before getListEntity runs below, because getListEntity reads
        // it.
        mBundle = getActivity().getIntent().getExtras();
        View localView = inflater.inflate(R.layout.dailywork_today_visit_list_view, container, false);
        listView = (ListView) localView.findViewById(R.id.todayvisit_lv);
        listdata = getListEntity();
        listAdadpter = new CustomerAdapter(getActivity(),listdata);
        listView.setAdapter(listAdadpter);
        listView.setOnItemClickListener(this);
        // Registered after setAdapter, so every notify on the adapter, including invalidation,
        // ends in reportCustomerCount.
        listAdadpter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                reportCustomerCount();
            }

            @Override
            public void onInvalidated()
            {
                onChanged();
            }
        });
        // 点击工具栏弹出快速过滤框
        mToolsBarLayLinear = (LinearLayout) localView.findViewById(R.id.ToolsBarLinearLayout);
        mToolsBarLayLinear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSearchDialog();
            }
        });

        mToolsBarLayLinear.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                showSearchDialog();

            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Auto-hide case: the toolbar hides at the top (firstVisibleItem 0) or when the
                // last row is visible. For a short list of 8 rows with 8 visible, 0 + 8 == 8, so a
                // list that fits on screen never shows the toolbar.
                if (isAutoHide)
                {//是否自动隐藏工具栏
                    if (firstVisibleItem == 0 || firstVisibleItem + visibleItemCount == totalItemCount)
                    {//如果滚动到顶部或底部
                        mToolsBarLayLinear.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        mToolsBarLayLinear.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Without auto-hide the toolbar hides only at the bottom of a list longer than
                    // the screen: first 12 + visible 8 == total 20 and 8 != 20 hides it, while 8
                    // rows with 8 visible keep it shown.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && visibleItemCount != totalItemCount)
                    {
                        mToolsBarLayLinear.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        mToolsBarLayLinear.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // The options menu is enabled only when the first load returned entries; an empty or null
        // list leaves the fragment without a menu.
        if(listdata!=null&&!listdata.isEmpty()) {
            this.setHasOptionsMenu(true);
        }
        return localView;
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Reuses the activity's own intent, so every extra it arrived with is forwarded together
        // with the chosen customer's TID and name. The target activity comes from a class name
        // stored in the extras; an unknown name is rethrown as a RuntimeException.
        CustomerEntity entity = listAdadpter.getItem(position);
        Intent intent = getActivity().getIntent();
        //此处将Activity类名的字符串传过来，反射成Intent的目标类
        String classNameString = intent.getStringExtra("\u9009\u62e9\u4e00\u4e2a\u5ba2\u6237\u4e4b\u540e\u9700\u8981\u8df3\u8f6c\u5230\u4e0b\u4e00\u4e2aActivity\u7684Class.getName()");
        try
        {
            intent.setClass(getActivity(), Class.forName(classNameString));
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }

        //接收“选择客户的界面”传递过来的选择的客户的TID
        intent.putExtra("\u63a5\u6536\u201c\u9009\u62e9\u5ba2\u6237\u7684\u5ba2\u6237\u754c\u9762\u201d\u4f20\u9012\u8fc7\u6765\u7684CUSTOMER_ID",entity.getTID());
        //接收“选择客户的界面”传递过来的选择的客户的名字
        intent.putExtra("\u63a5\u6536\u201c\u9009\u62e9\u5ba2\u6237\u7684\u754c\u9762\u201d\u4f20\u9012\u8fc7\u6765\u7684CUSTOMER_NAME",entity.getCustomerName());
        startActivity(intent);
        // The picker finishes after starting the target, so going back from the target skips this
        // list.
        getActivity().finish();
    }

	/**
	 * Returns false and changes nothing, not even mLastValidLocation, until both listdata and the
	 * adapter exist, which happens in onCreateViewEx. Otherwise the new distances appear at once
	 * in the old order, and the sort's onPostExecute refreshes again with the sorted order.
	 */
	public boolean onReceivedValidLocation(Object sender, LocationEx location)
	{
        if(listdata!=null&&listAdadpter!=null) {
            mLastValidLocation = location;
            for (CustomerEntity localEntity : listdata)
                localEntity.setCurrentLocation(location);
            onReceivedValidLocationAndSort(listdata, listAdadpter);
            listAdadpter.refresh();
            return true;
        }
        return false;
	}

	/**
	 * Sorts a copy of the given list off the UI thread, nearest first, and copies the new order
	 * back in onPostExecute. A failed sort is only logged, and the adapter is still refreshed.
	 */
	protected void onReceivedValidLocationAndSort(final List<CustomerEntity> mEntitys, final CustomerAdapter mInnerAdapter) {
        // The sort works on a copy, so the background thread never reorders the list the adapter
        // is reading; the original is replaced only in onPostExecute on the UI thread.
        final List<CustomerEntity> sortedEntitys = new ArrayList<CustomerEntity>(mEntitys);
        new AsyncTask<Void,Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try
                {
                    Collections.sort(sortedEntitys, new Comparator<CustomerEntity>()
                    {
                        @Override
                        public int compare(CustomerEntity o1, CustomerEntity o2)
                        {
                            // A distance of -1 is treated as Double.MAX_VALUE, so those customers
                            // go last; equal raw distances compare as 0. Example: distances 300,
                            // -1, 50 sort to 50, 300, -1.
                            double distance1 = o1.getDistance();
                            double distance2 = o2.getDistance();
                            if(distance1 == distance2)
                            {
                                return 0;
                            }
                            return (distance1==-1?Double.MAX_VALUE:distance1) > (distance2==-1?Double.MAX_VALUE:distance2) ? 1:-1;
                        }
                    });
                }
                catch (Exception e)
                {
                    // A failed sort is only logged; onPostExecute still copies sortedEntitys back
                    // in whatever order it then holds.
                    LogEx.e("CustomerSelectListFragment_All",e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Clearing and refilling keeps the same list object, so every holder of this
                // reference sees the new order.
                mEntitys.clear();
                mEntitys.addAll(sortedEntitys);
                mInnerAdapter.refresh();
            }
        }.execute();
    }


    @Override
    public void onResume()
    {
        // Reloads on every resume so changes made while another activity was in front show up,
        // then stamps the fresh entities with the last location before sorting.
        listdata = getListEntity();
        for (CustomerEntity localEntity : listdata) {
            localEntity.setCurrentLocation(mLastValidLocation);
        }
        // The sort is asynchronous, so the setOriginalItems and refresh calls below see the
        // unsorted order first, and the sorted order follows in onPostExecute.
        onReceivedValidLocationAndSort(listdata, listAdadpter);
        //因为是新拿到的数据，所以要重新setOriginalItems，不然关键字过滤不对
        listAdadpter.setOriginalItems(listdata);
        listAdadpter.refresh();
        super.onResume();

        // When BU tags are enabled, a customer-id to tag map is requested for this list and the
        // adapter is refreshed in the callback, guarded because the adapter may be gone by then.
        if(BUManager.isEnableSearchAndShowBuTag()) {
            BUManager.requestCustomerIdAndBuTagListMap(getContext(), listdata, () -> {
                if(listAdadpter != null) listAdadpter.refresh();
            });
        }
    }

    private final void reportCustomerCount(){
        // Assumes the host is a CustomerSelectActivity; any other host makes this cast throw. It
        // passes the filtered count (getCount) and the unfiltered size of listdata.
        CustomerSelectActivity activity = (CustomerSelectActivity) getActivity();
        if(activity != null) {
            activity.reportCustomerCount(this, listAdadpter.getCount(), listdata.size());
        }
    }

    /**
     * The dialog is created once and reused; each keyword it submits filters whatever adapter the
     * field holds at callback time.
     */
    private final void showSearchDialog() {
        if(mSearchDialog == null)
            mSearchDialog = new CustomerListSearchDialogV2(mContext, partFitKeyword -> {
                final BaseAdapterEx4 adapter = listAdadpter;
                if (adapter != null)
                {
                    adapter.filter(partFitKeyword);
                }
            });
        mSearchDialog.show();
    }

    /**
     * Besides binding rows, collects the distinct non-blank type, level and channel names in
     * first-seen order, built once in the constructor from the initial items.
     */
    public static final class CustomerAdapter extends CustomerListBaseAdapter {

        final LinkedList<String> typeSet = new LinkedList<>();
        final LinkedList<String> levelSet = new LinkedList<>();
        final LinkedList<String> ChannelSet = new LinkedList<>();

        public CustomerAdapter(Context context,List<CustomerEntity> items){
            super(context, R.layout.dailywork_customer_item, items);
            for (CustomerEntity i:
                    items) {
                // Blank names and names already collected are skipped, so each list holds unique
                // values.
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(i.getTypeName()) && !typeSet.contains(i.getTypeName()))
                    typeSet.add(i.getTypeName());
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(i.getLevelName()) && !levelSet.contains(i.getLevelName())){
                    levelSet.add(i.getLevelName());
                }
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(i.getCustomerChannelName()) && !ChannelSet.contains(i.getCustomerChannelName())){
                    ChannelSet.add(i.getCustomerChannelName());
                }
            }
        }

            @Override
            public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull CustomerEntity item) {
                TextView txvCustomerName = holder.getTextView(R.id.txvCustomerName);
                TextView txvCustomerHead = holder.getTextView(R.id.txvCustomerHead);
                TextView txvCustomerHeadPhone = holder.getTextView(R.id.txvCustomerHeadPhone);
                TextView mDistance = holder.getTextView(R.id.tv_distance);
                TextView tv_address = holder.getTextView(R.id.tv_adress);
                TextView tv_fee = holder.getTextView(R.id.tv_pay);

                txvCustomerName.setText(item.getCustomerName());
                txvCustomerHead.setText(item.getContactor());
                txvCustomerHeadPhone.setText(item.getContactorPhoneOrTel());
                // When the lessee configuration hides GPS, the distance view is made invisible,
                // which keeps its space in the row layout.
                if(CM01_LesseeCM.getGPSIsHidden()){
                    mDistance.setVisibility(View.INVISIBLE);//隐藏GPS时不显示距离
                }else{
                    mDistance.setText(CustomerListItemLocationBar.getDistanceDisplayString(item.getDistance(),item.getDirection()));
                }
                tv_address.setText(item.getAddress());
                TextView tv_IsDealer = holder.getTextView(R.id.tv_IsDealer);//是否经销商
                // The dealer badge shows for category keys "01", "03" and "04"; any other key,
                // including null, hides it while keeping its space.
                if ("01".equals(item.getCustormerCategoryKey())||"03".equals(item.getCustormerCategoryKey())||"04".equals(item.getCustormerCategoryKey()) ){
                    tv_IsDealer.setVisibility(View.VISIBLE);
                }else{
                    tv_IsDealer.setVisibility(View.INVISIBLE);
                }

                if (item.isFee()){
                    tv_fee.setVisibility(View.VISIBLE);
                }else {
                    tv_fee.setVisibility(View.INVISIBLE);
                }
            }

        @Override
        public Object getExtraData() {
            // Array order is fixed as type, level, channel, so readers must index it by position.
            return new Object[]{typeSet, levelSet, ChannelSet};
        }
    }
}
