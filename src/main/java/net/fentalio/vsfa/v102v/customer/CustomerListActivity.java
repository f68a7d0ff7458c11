/*
 * Shows the locally stored customer list, filters it from a search box or dialog, and reorders it
 * by distance once a location fix arrives. initData loads the list from the DAO. initView hands it
 * to the adapter and starts location; it relies on mAdapter and mBaiduLocation, which onCreate
 * creates. onReceivedValidLocation stops location and runs SortTask, which stamps each entity with
 * the fix, sorts the adapter's original items off the UI thread and then refreshes. onResumeNow
 * reloads from the DAO when its cache flag is blank and registers an image-download receiver,
 * which onPause unregisters while also closing location.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MapUtils;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

/**
 * 经销商列表界面
 */
public class CustomerListActivity extends VSfaBaseActivity2 implements View.OnClickListener, AdapterView.OnItemClickListener, LocationReceivedListener {
    public static final String INTENT_EXTRA_KEY_NAME_CUSTOMER_ID = "CUSTOMER_ID";

    private ListView listView;
    private TextView txvTitle;
    private EditText edtSearch;
    /**
     * Bound to this activity as context; initData and onResumeNow read the full customer list
     * through it.
     */
    private final CustomerEntity.CustomerDao customerDao = new CustomerEntity.CustomerDao(this);
    /**
     * Shared by the title observer, the search dialog, SortTask and the image-download receiver,
     * so all of them see the same filtered and sorted state.
     */
    protected CustomerAdapter mAdapter;
    private CustomerSearchDialog mSearchDialog;
    private BaiduLocation mBaiduLocation;
    private LinearLayout mToolsBarLayLinear;
    /**
     * Chooses which rule onScroll uses to show or hide the tool bar; true hides it at both ends of
     * the list.
     */
    private boolean isAutoHide = true;
    /**
     * Unfiltered list from the DAO, put back into the adapter whenever the search box becomes
     * empty.
     */
    private List<CustomerEntity> mCustomerList;

    /**
     * Sorts the adapter's original items by distance from a single location on a worker thread,
     * then refreshes the list and hides the waiting dialog on the UI thread.
     */
    private static class SortTask extends AsyncTask<LocationEx, Void, Boolean>
    {
        private final CustomerAdapter mAdapter;

        public SortTask(CustomerAdapter adapter) {
            super();
            this.mAdapter = adapter;
        }

        @Override
        protected Boolean doInBackground(LocationEx... params) {
            Boolean isSuccess = false;
            // Exactly one location is expected; any other input returns false, and onPostExecute
            // then neither refreshes nor hides the dialog.
            if(params != null && params.length == 1){
                LocationEx currentLocation = params[0];
                List<CustomerEntity> list = mAdapter.getOriginaItems();
                if(list != null && list.size()>0) {
                    for (CustomerEntity item : list) {
                        // Each entity must know the current location before getDistance is read; a
                        // distance of -1 means unknown, as the comparator and
                        // convertView_setLocationInfo both treat it.
                        item.setCurrentLocation(currentLocation);
                    }
                    // Ascending by distance with unknown distances last; for example, distances
                    // 500, -1 and 120 end up ordered 120, 500, -1.
                    Collections.sort(list, new Comparator<CustomerEntity>() {
                        @Override
                        public int compare(CustomerEntity object1, CustomerEntity object2) {
                            double distance1 = object1.getDistance();
                            double distance2 = object2.getDistance();
                            if (distance1 == distance2) {
                                return 0;
                            } else if (distance1 == -1) {
                                return 1;
                            } else if (distance2 == -1) {
                                return -1;
                            } else {
                                if (distance1 > distance2) {
                                    return 1;
                                } else {
                                    return -1;
                                }
                            }
                        }
                    });
                    // Stores the sorted order so that later refreshes and filtering start from it.
                    mAdapter.setOriginalItems(list);
                    isSuccess = true;
                }
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Only a successful sort refreshes the list; the cast below holds because onCreate
            // builds the adapter with this activity as its context.
            if (aBoolean != null && aBoolean) {
                mAdapter.refresh();//排序完毕后自动刷新界面
                ((CustomerListActivity) mAdapter.getContext()).hideWaitingDialog();
            }
        }
    }

    @Override
    protected void initData() {
        // The flag written here tells onResumeNow that the list was already loaded, so it skips a
        // second DAO read while the flag is present.
        mCustomerList = customerDao.getList();
        WhenFullInitSyncThenAutoClearCache.put("CustomerListActivity.IsHadGetCustomerList", "true");
    }

    @Override
    protected void initView() {
        // Shows the list in stored order right away, before the location-based sort can run.
        mAdapter.setOriginalItems(mCustomerList);
        mAdapter.refresh();
        showWaitingDialog("正在定位当前位置中……");
        mBaiduLocation.beginGetLocation(- 1, CustomerListActivity.this);//定位需要一段时间，之后回调中自动排序
    }

    @Override
    public void onClick(View v) {
        // btnLeft closes the screen; btnRight, labelled as add new, opens
        // CustomerNearbyListActivity.
        switch (v.getId()) {
            case R.id.btnLeft:
                finish();
                break;
            case R.id.btnRight:
                startActivity(new Intent(this, CustomerNearbyListActivity.class));
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer);

        findViewById(R.id.btnLeft).setOnClickListener(this);

        txvTitle = findViewById(R.id.txvTitle);

        Button btnRight = findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_add_new);
        btnRight.setOnClickListener(this);

        edtSearch = findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new DebounceHelper.TextWatcherEx()
        {
            @Override
            public void afterTextChangedEx(Editable s)
            {
                final String Content = s.toString().trim();
                // The empty check uses the untrimmed text, so input made only of spaces is passed
                // to filter as an empty trimmed string instead of resetting the list.
                if(TextUtils.isEmpty(s))
                {
                    // Resets the adapter to the full DAO list rather than running a filter.
                    mAdapter.setOriginalItems(mCustomerList);
                    mAdapter.refresh();
                }else {
                    mAdapter.filter(Content);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // The map and filter buttons of the shared layout are not used on this screen.
        findViewById(R.id.imgBtnMap).setVisibility(View.GONE);
        findViewById(R.id.imgBtnFiltrate).setVisibility(View.GONE);

        btnRight.setVisibility(MenuPermissionConfig.isCurrentRoleHadCustomerAddPermission() ? View.VISIBLE : View.GONE);//经销商新增权限控制

        // Starts with no data; initView or onResumeNow supplies the items.
        mAdapter = new CustomerAdapter(this, null);
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The title shows the total when nothing is filtered out, otherwise "shown/total";
                // for example, 12 matches out of 40 customers displays 12/40.
                int totalCount = mAdapter.getOriginaItems().size();
                int filterCount = mAdapter.getCount();
                if(filterCount == totalCount)
                    txvTitle.setText(TextUtils.getString(R.string.label_customer_list, totalCount));
                else
                    txvTitle.setText(TextUtils.getString(R.string.label_customer_list, filterCount+"/"+totalCount));
            }

            @Override
            public void onInvalidated() {
                // Invalidation recomputes the same title as a change.
                onChanged();
            }
        });

        mToolsBarLayLinear = findViewById(R.id.ToolsBarLinearLayout);
        mToolsBarLayLinear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is created lazily and reused; the tool bar, the search button and the
                // search menu item all open the same instance.
                if (mSearchDialog == null)
                    mSearchDialog = new CustomerSearchDialog(CustomerListActivity.this, mAdapter);
                mSearchDialog.show();
            }
        });
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchDialog == null)
                    mSearchDialog = new CustomerSearchDialog(CustomerListActivity.this, mAdapter);
                mSearchDialog.show();
            }
        });

        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state hides the keyboard so the search box does not cover
                // the list.
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (CustomerListActivity.this.isAutoHide) {
                    // Hides the bar when the first row or the last row is on screen; with 30
                    // items, first visible 10 and 8 visible, 18 is not 30, so the bar is shown.
                    if (firstVisibleItem == 0 || (firstVisibleItem + visibleItemCount) == totalItemCount) {
                        mToolsBarLayLinear.setVisibility(View.INVISIBLE);
                    } else
                        mToolsBarLayLinear.setVisibility(View.VISIBLE);
                } else {
                    // Without auto-hide the bar is hidden only at the last row, and only when the
                    // whole list does not fit on screen at once.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && visibleItemCount != totalItemCount) {//最后一条
                        mToolsBarLayLinear.setVisibility(View.INVISIBLE);
                    } else {
                        mToolsBarLayLinear.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Location is only created and configured here; initView starts it and onPause and
        // onReceivedValidLocation close it. Error toasts follow the GPS detail setting.
        mBaiduLocation = new BaiduLocation(CustomerListActivity.this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.customer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Binds CustomerEntity rows to customer_item views and filters them by text or pinyin against
     * several customer fields.
     */
    public static class CustomerAdapter extends BaseAdapterEx<CustomerEntity> {

        public CustomerAdapter(Context context, List<CustomerEntity> dataSource) {
            super(context, R.layout.customer_item, dataSource);
        }

        private void convertView_setCustomerImage(ImageView imageView, @NonNull CustomerEntity entity) {
            // A literal "null" string is treated the same as an empty image name and gets the
            // placeholder.
            if ("null".equals(entity.getCustormerImage()) || TextUtils.isEmpty(entity.getCustormerImage())) {
                imageView.setImageResource(R.drawable.ic_no_photo_customer_selector);
            } else {
                // A cached image file is shown directly; otherwise the placeholder is set and a
                // download starts, whose completion broadcast refreshes the list through the
                // receiver registered in onResumeNow.
                if (VSfaConfig.getImageSDFile(entity.getCustormerImage()).exists()) {
                    String imagePath = VSfaConfig.getImageSDFile(entity.getCustormerImage()).getAbsolutePath();
                    ImageUtils.setImageViewBitmap(imageView,imagePath);
                } else {
                    imageView.setImageResource(R.drawable.ic_no_photo_customer_selector);
                    SyncServiceDwonCustomerImage.startDownloadImage(mContext, entity.getCustormerImage());
                }
            }
        }

        private void convertView_setLocationInfo(TextView txvMeter, @NonNull CustomerEntity entity) {

            // When GPS is configured as hidden the distance view becomes INVISIBLE, which keeps
            // its space in the row layout.
            if ( CM01_LesseeCM.getGPSIsHidden() ){

                txvMeter.setVisibility(View.INVISIBLE);
            }else {

                // Distances above 1000 m are shown in kilometres through MathUtils.round with 2
                // digits, so 2345 m is passed as 2.345; shorter distances are cut to whole metres,
                // so 512.8 shows as 512.
                if (entity.getDistance() == - 1) {
                    txvMeter.setText(R.string.label_todayvisit_unknown_distance);
                } else if (entity.getDistance() > 1000) {
                    txvMeter.setText(entity.getDirection() + " " + MathUtils.round(entity.getDistance() / 1000,2) + mContext.getString(R.string.label_text_Km));
                } else {
                    txvMeter.setText(entity.getDirection() + " " + ((int) entity.getDistance()) + mContext.getString(R.string.label_text_Meter));
                }
            }

        }

        /**
         * Collects the distinct, non-blank type, level and channel names of all original items in
         * first-seen order and returns them as an array in that order.
         */
        @Override
        public Object getExtraData(){
            LinkedList<String> types = new LinkedList<String>();
            LinkedList<String> levels = new LinkedList<String>();
            LinkedList<String> channels = new LinkedList<String>();
            try {
                if (this.getOriginaItems() != null && this.getOriginaItems().size() > 0) {
                    for (CustomerEntity customer : this.getOriginaItems()) {
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(customer.getTypeName()) && ! types.contains(customer.getTypeName())) {
                            types.add(customer.getTypeName());
                        }
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(customer.getLevelName()) && ! levels.contains(customer.getLevelName())) {
                            levels.add(customer.getLevelName());
                        }
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(customer.getCustomerChannelName()) && !channels.contains(customer.getCustomerChannelName())) {
                            channels.add(customer.getCustomerChannelName());
                        }
                    }
                }
            }catch (Exception ex){
                // On an exception the lists built so far are still returned.
                LogEx.e("getExtraData", ex);
            }
            return new Object[] {types, levels, channels};
        }

        @Override
        public View getView(final int position, @NonNull View convertView, ViewGroup parent, @NonNull final CustomerEntity entity) {
            // The tag carries the customer TID, which onItemClick reads to open the detail screen.
            convertView.setTag(entity.getTID());

            // The four fields below come from display slots 0 to 3 of
            // CustomerListItemDisplayConfig for this customer's TID.
            convertView_setCustomerImage((ImageView) convertView.findViewById(R.id.imgCustomerPhone), entity);

            ((TextView) convertView.findViewById(R.id.txvNumber)).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(0, entity.getTID()));
            ((TextView) convertView.findViewById(R.id.txvOwner)).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(1, entity.getTID()));
            ((TextView) convertView.findViewById(R.id.txvShopOwner)).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(2, entity.getTID()));
            ((TextView) convertView.findViewById(R.id.txvPhone)).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(3, entity.getTID()));

            ((TextView) convertView.findViewById(R.id.txvCustomerName)).setText(entity.getCustomerName());

            ((TextView) convertView.findViewById(R.id.txvAddress)).setText(TextUtils.valueOfNoNull(entity.getAddress()));

            convertView_setLocationInfo((TextView) convertView.findViewById(R.id.txvMeter), entity);

            // Tapping the location area shows this customer's coordinates on a map.
            convertView.findViewById(R.id.llLoaction).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MapUtils.showOnePointOnMap(mContext, entity.getCustomerName(), entity.getLNG(), entity.getLAT());
                }
            });

            return convertView;
        }

        @Override
        protected List<CustomerEntity> performFiltering(@NonNull List<CustomerEntity> originalItems, CharSequence constraint, Object... params) {
            // One builder is reused for every item to avoid a new allocation per row.
            StringBuilder builder = new StringBuilder();
            List<CustomerEntity> resultList = new ArrayList<>();
            for (CustomerEntity item : originalItems) {
                builder.delete(0, builder.length());//需要重置，否则会累加
                // Name, number, contactor and address are joined with no separator, so a plain
                // substring match can span two adjacent fields.
                builder.append(item.getCustomerName());
                builder.append(item.getCustomerNumber());

                builder.append(item.getContactor());
                builder.append(item.getAddress());
                // An item matches on a direct substring or on the pinyin keyword match of
                // HanziToPinyinUtils.
                if (builder.toString().contains(constraint)
                        || HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(builder), constraint.toString(), 7)) {
                    resultList.add(item);
                }
            }
            return resultList;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens details by the TID stored as the row tag in getView and hides the tool bar.
        CustomerDetailOpenHelper.start(mContext, (String) view.getTag());
        mToolsBarLayLinear.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                if (mSearchDialog == null) {
                    mSearchDialog = new CustomerSearchDialog(CustomerListActivity.this, mAdapter);
                }
                mSearchDialog.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Stops location and removes the image receiver; onResumeNow registers the receiver again
        // on each resume.
        BaiduLocation.closeSilently(mBaiduLocation);
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onPause();
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        // With no customers there is nothing to sort, so only the waiting dialog is hidden.
        if(mAdapter.getCount() == 0) {
            hideWaitingDialog();
            return;
        }
        // Closing location after the first valid fix means one sort per location request.
        BaiduLocation.closeSilently(mBaiduLocation);
        showWaitingDialog("正在通过距离排序中……");
        // The task holds only the adapter; the activity is reached through the adapter's context
        // when the task ends.
        new SortTask(mAdapter).execute(location);
    }

    @Override
    protected void onResumeNow() {
        // Reloads from the DAO when the flag written in initData is no longer present in the
        // cache.
        if(TextUtils.isEmptyOrOnlyWhiteSpace((CharSequence)WhenFullInitSyncThenAutoClearCache.get("CustomerListActivity.IsHadGetCustomerList")))
        {
            mCustomerList = customerDao.getList();
             mAdapter.setOriginalItems(mCustomerList);
            mAdapter.refresh();
        }
        // A finished image download refreshes the list so the new photo replaces the placeholder.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mAdapter != null)
                    mAdapter.refresh();
            }
        });
        super.onResumeNow();
    }
}
