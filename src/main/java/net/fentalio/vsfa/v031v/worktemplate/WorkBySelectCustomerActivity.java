/*
 * Lists the current account's customers for a work template, lets the user pick one and routes on
 * to the next screen. onCreate builds the list, adapter, title observer, toolbar and location
 * helper; onResume reloads customers from the DAO, applies the last known location, sorts by
 * distance in the background and starts a location request. onReceivedValidLocation applies each
 * new fix, re-sorts and closes the helper. The inner adapter draws each row, gathers type, level
 * and channel choices and filters by text and those fields. onItemClick returns the choice to the
 * caller, refuses a different customer while one is unfinished, or opens the work steps or a
 * caller-named activity.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.MapUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerListItemActionOrInfoBar;
import net.fentalio.vsfa.v102v.customer.CustomerListItemDisplayConfig;
import net.fentalio.vsfa.v102v.customer.CustomerListItemStatus;
import net.fentalio.vsfa.v102v.customer.CustomerSearchDialog;

/**
 * 工作模版，选择门店列表
 */
public class WorkBySelectCustomerActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, LocationReceivedListener {

    /**
     * Extra keys the caller fills in; the key strings are themselves descriptive text. The list
     * type, last-work id and name, and worked-id list are read through BundleHelper.getArgs, while
     * the next-class name and auto-finish flag are read straight from getIntent().
     */
    public static final String EXTRA_KEY_STR_LIST_TYPE = "调用此类要求显示列表的类型KEY";
    public static final String EXTRA_KEY_STR_LIST_HAD_WORK_CUSTOMER_ID_LIST_KEY = "今日已经工作过的门店ID列表";
    public static final String EXTRA_KEY_STR_LAST_WORK_CUSTOMER_ID_KEY = "上次临时保存工作的门店ID key";
    public static final String EXTRA_KEY_STR_LAST_WORK_CUSTOMER_NAME_KEY = "上次临时工作的门店ID key";
    public static final String EXTRA_KEY_STR_NEXT_ACTIVITY_CLASS_NAME = "选择一个客户之后需要跳转到下一个Activity的Class.getName()";
    public static final String EXTRA_KEY_BOL_AUTO_FINISH = "选择好客户后是否自动Finish掉界面.";



    //======列表===========
    private List<CustomerEntity> listdata;
    /**
     * Shared by the title observer, search dialog, scroll and location callbacks and the image
     * broadcast receiver, so it must exist before any of them fire.
     */
    private CustomerAdapter listAdadpter;
    private BaiduLocation mBaiduLocation;
    /**
     * Stays null until the first valid fix; onResume pushes it onto freshly loaded entities, so
     * rows can only show a distance after a fix has arrived at least once.
     */
    private LocationEx mLastValidLocation;
    private LinearLayout mToolsBarLayLinear;
    private CustomerSearchDialog mSearchDialog;
    private SyncDownImageCast mSyncDownBroadCast;

    /**
     * Never null after onCreate: a missing extra becomes an empty list, so convertView can call
     * contains on it without a null check.
     */
    private ArrayList<String> mHadWorkCustomerIdList;
    private String lastWorkCustomerId;
    private String lastWorkCustomerName;



    /**
     * Written by performFiltering (true when no filter is active) and read by the scroll listener
     * to choose between the two toolbar visibility rules.
     */
    protected boolean isAutoHide = true;


    /**
     * Maps the list-type extra to a DAO query: "02" passes "02", "03" passes "01", and "04", null
     * or anything else passes "" to the same query.
     */
    protected List<CustomerEntity> getListEntity() {


        String listType = BundleHelper.getArgs(mActivity).getString(EXTRA_KEY_STR_LIST_TYPE);
        switch (TextUtils.valueOfNoNull(listType)) {
            case "02":
                return new CustomerEntity.CustomerDao(this).getCurrentAccountCustomerList("02");
            case "03":
                return new CustomerEntity.CustomerDao(this).getCurrentAccountCustomerList("01");
            case "04":
            default:
                return new CustomerEntity.CustomerDao(this).getCurrentAccountCustomerList("");
        }
    }
    /**
     * Parses the template JSON extra again on every call; onItemClick uses its TID when opening
     * the default next screen.
     */
    protected MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        String value = getIntent().getStringExtra("当前工作模版Entity对应的JSON");
        return JsonUtils.fromJson(value, MS137_WorkTemplateEntity.class);
    }

    /**
     * Only the left button has a case here; it goes through onBackPressed so the normal back
     * handling applies.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLeft:
                this.onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView listView;
        setContentView(R.layout.work_by_select_customer);
        final TextView txvTitle = ((TextView) findViewById(R.id.txvTitle));
        this.findViewById(R.id.btnLeft).setOnClickListener(this);
        this.getButton(R.id.btnRight).setText("新增");
        this.getButton(R.id.btnRight).setOnClickListener(this);
        this.getButton(R.id.btnRight).setVisibility(View.GONE);


        // A non-empty last-work id locks selection to that customer in onItemClick, and its name
        // fills the warning text shown for any other choice.
        lastWorkCustomerId = BundleHelper.getArgs(mActivity).getString(EXTRA_KEY_STR_LAST_WORK_CUSTOMER_ID_KEY);
        lastWorkCustomerName = BundleHelper.getArgs(mActivity).getString(EXTRA_KEY_STR_LAST_WORK_CUSTOMER_NAME_KEY);


        mHadWorkCustomerIdList = BundleHelper.getArgs(mActivity).getStringArrayList(EXTRA_KEY_STR_LIST_HAD_WORK_CUSTOMER_ID_LIST_KEY);
        if(mHadWorkCustomerIdList ==null){
            mHadWorkCustomerIdList = new ArrayList<>();
        }

        listView = findViewById(R.id.listview);
        // This first load is replaced again in onResume; here it also seeds the adapter's type,
        // level and channel choice lists, which are collected only in the adapter constructor.
        listdata = getListEntity();
        listAdadpter = new CustomerAdapter(this, listdata);
        listView.setAdapter(listAdadpter);
        listView.setOnItemClickListener(this);
        // Keeps the title in step with filtering: each change or invalidation recomputes the label
        // from the same list-type switch used by getListEntity.
        listAdadpter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                String listType = BundleHelper.getArgs(mActivity).getString(EXTRA_KEY_STR_LIST_TYPE);
                String listTypeStr;
                switch (TextUtils.valueOfNoNull(listType)) {
                    case "02":
                        listTypeStr = "客户";
                        break;
                    case "03":
                        listTypeStr = "经销商";
                        break;
                    case "04":
                    default:
                        listTypeStr = "全部";
                        break;
                }
                // Total comes from the unfiltered items and result from the filtered count; e.g.
                // 40 customers with 12 matching gives "12/40", while 40 of 40 shows just 40.
                int entityTotalCount = listAdadpter.getOriginaItems() == null ? 0 : listAdadpter.getOriginaItems().size();
                int resultCount = listAdadpter.getCount();
                if (resultCount == entityTotalCount) {
                    txvTitle.setText(TextUtils.getString(R.string.label_work_customer_list, listTypeStr, entityTotalCount));
                } else {
                    txvTitle.setText(TextUtils.getString(R.string.label_work_customer_list, listTypeStr, resultCount + "/" + entityTotalCount));
                }
            }

            // Invalidation is handled as a change so the title is still refreshed.
            @Override
            public void onInvalidated() {
                this.onChanged();
            }
        });
        // 工具栏：点击打开搜索
        mToolsBarLayLinear = findViewById(R.id.V_ToolsBarLinearLayout);
        // Tapping anywhere on the toolbar or its search button opens the same lazily created
        // dialog that the menu item uses.
        mToolsBarLayLinear.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showSearchDialog();
            }
        });
        mToolsBarLayLinear.findViewById(R.id.V_btnSearch).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showSearchDialog();
            }
        });

        // Shows or hides the search toolbar from the scroll position, using the rule picked by
        // isAutoHide.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // With no filter active the toolbar shows only in mid-list; e.g. 50 rows, first
                // 10, 8 visible gives 18 != 50 and a non-zero first row, so it shows; at row 0 or
                // the last page it hides.
                if (isAutoHide) {
                    if (firstVisibleItem != 0 && firstVisibleItem + visibleItemCount != totalItemCount) {
                        mToolsBarLayLinear.setVisibility(View.VISIBLE);
                    } else {
                        mToolsBarLayLinear.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // With a filter active the toolbar stays visible except when scrolled to the
                    // end of a list longer than the screen; if every row fits, visible equals
                    // total and it stays shown.
                    if (firstVisibleItem + visibleItemCount != totalItemCount || visibleItemCount == totalItemCount)
                        mToolsBarLayLinear.setVisibility(View.VISIBLE);
                    else
                        mToolsBarLayLinear.setVisibility(View.INVISIBLE);
                }
            }
        });
        // GPS is turned off for this helper and error toasts follow the GPS-detail setting;
        // onResume starts the request and pause, destroy or a valid fix close it.
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(false);

        // Created once here but registered in onResume and unregistered in onPause, so it only
        // refreshes rows while the screen is in the foreground.
        mSyncDownBroadCast = new SyncDownImageCast();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customer, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Closes the location helper again in case the activity is destroyed without the close in
     * onPause having run.
     */
    @Override
    protected void onDestroy() {
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onDestroy();
    }

    /**
     * Three outcomes: with TAG "CloseCustomerActivity" the pick is returned as result code 5 with
     * CustomerId and CustomerName and the screen closes; if a last-work id is set and differs from
     * the tapped customer, only a warning naming that customer is shown; otherwise the next screen
     * opens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CustomerEntity mEntity = (CustomerEntity) parent.getAdapter().getItem(position);
        if ("CloseCustomerActivity".equalsIgnoreCase(getIntent().getStringExtra("TAG"))) {
            Intent mIntent = getIntent();
            mIntent.putExtra("CustomerId", mEntity.getTID());
            mIntent.putExtra("CustomerName", mEntity.getCustomerName());
            this.setResult(5, mIntent);
            this.finish();
        } else if (!TextUtils.isEmpty(lastWorkCustomerId) && !mEntity.getTID().equals(lastWorkCustomerId)) {
            AlertDialogActivity.showOkMessageBox(this, R.string.info_ExistUnFinishedVisitTitle, getString(R.string.info_ExistUnFinishedDailyWorkMsg, lastWorkCustomerName));
        } else {

            // The chosen CustomerEntity is converted once and handed to either route below.
            WorkCustomerEntity mWorkCustomerEntity = WorkCustomerEntity.changeCustomer2WorkCustomerEntity(mEntity);


            final Intent intent = getIntent();
            String nextActivityClassName = intent.getStringExtra(EXTRA_KEY_STR_NEXT_ACTIVITY_CLASS_NAME);
            // With no next-class extra, the work-step screen gets all incoming extras plus the
            // template TID from the JSON extra.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(nextActivityClassName)) { //默认行为，如果没有指定下一个ACTIVITY Class则走此逻辑
                WorkStepManagerActivity.start(mContext, getIntent().getExtras(), getMS137_WorkTemplateEntity().getTID(), mWorkCustomerEntity);
            }else{ //调用者指定的ACTIVITY Class则走此逻辑
                try {
                    // The incoming intent is reused and retargeted, so every extra passed to this
                    // screen reaches the next one along with the customer JSON; an unknown class
                    // name ends in a RuntimeException.
                    final Class<?> nextActivityClass = Class.forName(nextActivityClassName);
                    intent.setClass(this,nextActivityClass);
                    intent.putExtra("当前选择客户Entity对应的JSON(通常用于保存在线选择客户保存)", JsonUtils.toJson(mWorkCustomerEntity));
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }

            // Finishing happens only after the next screen was started, and only when the caller
            // set the flag; the default is to stay open.
            if(getIntent().getBooleanExtra(EXTRA_KEY_BOL_AUTO_FINISH, false)){
                this.finish();
            }
        }
    }

    /**
     * The menu search item shares mSearchDialog with showSearchDialog, so both entry points reuse
     * one dialog bound to the same adapter.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            if (mSearchDialog == null) {
                mSearchDialog = new CustomerSearchDialog(this, this.listAdadpter);
            }
            mSearchDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pairs with onResume: location and the image receiver are stopped here and started again
     * there.
     */
    @Override
    protected void onPause() {
        BaiduLocation.closeSilently(mBaiduLocation);
        LocalBroadcastUtils.unregisterReceiver(mSyncDownBroadCast);
        super.onPause();
    }

    /**
     * Skipped if the list or adapter is not yet set up.
     */
    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        if (listdata == null || listAdadpter == null)
            return;

        // Stored so that entities reloaded in a later onResume get this position before the next
        // fix comes in.
        mLastValidLocation = location;
        for (CustomerEntity mCustomerEntity : listdata) {
            mCustomerEntity.setCurrentLocation(location);
        }
        onReceivedValidLocationAndSort(listdata, listAdadpter);
        listAdadpter.refresh();
        // One valid fix per resume is enough; the helper is closed here and onResume begins a new
        // request.
        BaiduLocation.closeSilently(mBaiduLocation);
    }

    protected void onReceivedValidLocationAndSort(final List<CustomerEntity> mEntitys, final CustomerAdapter mInnerAdapter) {
        // Sorts a copy of the given list off the UI thread. The given list is the one the adapter
        // shows, so the new order is copied back into it and the adapter refreshed in onPostExecute.
        final List<CustomerEntity> sortedEntitys = new ArrayList<CustomerEntity>(mEntitys);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                try {
                    // Unknown distance is -1 and counts as Double.MAX_VALUE, so such customers go
                    // last; e.g. distances 300, -1, 50 sort to 50, 300, -1. Equal distances, two
                    // unknowns included, compare as 0.
                    Collections.sort(sortedEntitys, new Comparator<CustomerEntity>() {
                        public int compare(CustomerEntity lhs, CustomerEntity rhs) {
                            double llhsDist = lhs.getDistance(), rhsDist = rhs.getDistance();
                            if (llhsDist == rhsDist) {
                                return 0;
                            }
                            return (llhsDist == -1 ? Double.MAX_VALUE : llhsDist) > (rhsDist == -1 ? Double.MAX_VALUE : rhsDist) ? 1 : -1;
                        }
                    });
                } catch (Exception ex) {
                    // A failed sort is only logged; sortedEntitys keeps its last state and is
                    // still copied back in onPostExecute.
                    LogEx.e("CustomerSelectListFragment_All", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // Runs on the UI thread after doInBackground, reordering the caller's list in
                // place so the adapter sees the new order.
                mEntitys.clear();
                mEntitys.addAll(sortedEntitys);
                mInnerAdapter.refresh();
            }
        }.execute();
    }

    /**
     * The sort started here cannot finish before this method returns, because onPostExecute is
     * posted to the UI thread; setOriginalItems and the refresh below therefore run first, and the
     * sorted order follows on a later refresh.
     */
    @Override
    public void onResume() {

        LocalBroadcastUtils.registerReceiver(mSyncDownBroadCast, new IntentFilter("down_image_cast"));

        // Reloaded on every resume so customers changed on other screens appear; the last fix is
        // applied before sorting, and a null one leaves distances to the entity.
        listdata = getListEntity();
        for (CustomerEntity mCustomerEntity : listdata) {
            mCustomerEntity.setCurrentLocation(mLastValidLocation);
        }
        onReceivedValidLocationAndSort(listdata, listAdadpter);
        listAdadpter.setOriginalItems(listdata);
        listAdadpter.refresh();
        // The request result comes back through onReceivedValidLocation on this activity.
        mBaiduLocation.beginGetLocation(-1, this);
        super.onResume();
    }

    /**
     * Creates the dialog on first use and keeps it for later opens.
     */
    private void showSearchDialog() {
        if (mSearchDialog == null) {
            mSearchDialog = new CustomerSearchDialog(this, listAdadpter);
        }
        mSearchDialog.show();
    }

    /**
     * Refreshes the list when a "down_image_cast" broadcast arrives, so rows that showed a
     * placeholder can load images now on storage.
     */
    public class SyncDownImageCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            listAdadpter.refresh();
        }
    }


    /**
     * Renders customer rows, filters them and handles the per-row map button.
     */
    public final class CustomerAdapter extends BaseAdapterEx3<CustomerEntity> implements OnClickListener {
        /**
         * Distinct, non-blank names in first-seen order, used as filter choices.
         */
        final LinkedList<String> typeSet = new LinkedList<String>();
        final LinkedList<String> levelSet = new LinkedList<String>();
        final LinkedList<String> ChannelSet = new LinkedList<String>();
        private CustomerListItemStatus mCustomerListItemStatus = new CustomerListItemStatus();


        public CustomerAdapter(Context context, List<CustomerEntity> items) {
            super(context, R.layout.work_by_customer_list_item, items);

            // Filled only from the list given here; lists set later through setOriginalItems leave
            // these choices unchanged.
            for (CustomerEntity Entity : items) {
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(Entity.getTypeName()) && !this.typeSet.contains(Entity.getTypeName()))
                    this.typeSet.add(Entity.getTypeName());
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(Entity.getLevelName()) && !this.levelSet.contains(Entity.getLevelName()))
                    this.levelSet.add(Entity.getLevelName());
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(Entity.getCustomerChannelName()) && !this.ChannelSet.contains(Entity.getCustomerChannelName()))
                    this.ChannelSet.add(Entity.getCustomerChannelName());
            }
        }

        /**
         * Fills one row from its entity; views are reused, so every branch sets visibility or
         * content explicitly.
         */
        @Override
        public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder
                , @NonNull final CustomerEntity entity) { //listItem
            CustomerListItemActionOrInfoBar.convertView(mContext, holder, entity);

            // Display slots 0 to 3 are looked up by customer TID for number, owner, shop owner and
            // phone.
            holder.getTextView(R.id.txvNumber).setText(
                    CustomerListItemDisplayConfig.getDisplayStringFromLocal(0,
                            entity.getTID()));//txvNumber
            holder.getTextView(R.id.txvOwner).setText(
                    CustomerListItemDisplayConfig.getDisplayStringFromLocal(1,
                            entity.getTID()));//txvOwner
            holder.getTextView(R.id.txvShopOwner).setText(
                    CustomerListItemDisplayConfig.getDisplayStringFromLocal(2,
                            entity.getTID()));//txvShopOwner
            holder.getTextView(R.id.txvPhone).setText(
                    CustomerListItemDisplayConfig.getDisplayStringFromLocal(3,
                            entity.getTID()));//txvPhone
            ImageView imgCustomer = holder.getImageView(R.id.imgCustomerPhone);// imgCustomerPhone
            TextView txvCustomerName = ((TextView) holder.getView(R.id.txvCustomerName));
            RelativeLayout gpsBt = ((RelativeLayout) holder.getView(R.id.layout_gps));
            TextView mTv_GPSName = ((TextView) holder.getView(R.id.tv_GPSName));
            TextView tvVisitIsCost = (TextView) holder.getView(R.id.tv_visitIsCost);
            if (entity.isFee()) {
                tvVisitIsCost.setVisibility(View.VISIBLE);
            } else {
                tvVisitIsCost.setVisibility(View.GONE);
            }
            TextView tvVisitIsAsset = (TextView) holder.getView(R.id.tv_visitIsAsset);
            if (entity.isAsset()) {
                tvVisitIsAsset.setVisibility(View.VISIBLE);
            } else {
                tvVisitIsAsset.setVisibility(View.GONE);
            }
            // Distance -1 shows the unknown label; above 1000 it is whole kilometres, truncated,
            // e.g. 2500 gives "2 公里"; otherwise metres, so exactly 1000 shows "1000 米". The
            // direction text comes first.
            if (entity.getDistance() == -1) {
                holder.getTextView(R.id.tv_distance).setText(R.string.label_todayvisit_unknown_distance);
            } else if (entity.getDistance() > 1000) {
                holder.getTextView(R.id.tv_distance)
                        .setText(String.format(Locale.getDefault(), "%s %d 公里", entity.getDirection(), (int) (entity.getDistance() / 1000)));
            } else {
                holder.getTextView(R.id.tv_distance)
                        .setText(String.format(Locale.getDefault(), "%s %d 米", entity.getDirection(), (int) entity.getDistance()));
            }
            // The literal text "null" is handled like an empty image name and shows the no-photo
            // icon.
            if ("null".equals(entity.getCustormerImage())
                    || TextUtils.isEmpty((entity.getCustormerImage()))) {
                imgCustomer.setImageResource(R.drawable.ic_no_photo_customer_selector);
            } else {
                // A file already on storage is shown directly; otherwise a placeholder is set and
                // a download is started.
                if (VSfaConfig.getImageSDFile(entity.getCustormerImage()).exists()) {
                    ImageUtils.setImageViewBitmap(imgCustomer, VSfaConfig.getImageSDFile(entity.getCustormerImage()).getAbsolutePath());
                } else {
                    imgCustomer.setImageResource(R.drawable.ic_default_photo_selector);
                    //表明客户图片未下载
                    SyncServiceDwonCustomerImage.startDownloadImage(mContext, entity.getCustormerImage());
                }
            }

            // The last-work customer is checked first, so it wins over an entry in the
            // worked-today list; rows matching neither hide the status view.
            TextView txvStatus = ((TextView) holder.getView(R.id.tv_status));
            if(entity.getTID().equals(lastWorkCustomerId)){
                mCustomerListItemStatus.initView_Status(txvStatus, "", true,-1);
            }else if(mHadWorkCustomerIdList.contains(entity.getTID())){
                mCustomerListItemStatus.initView_Status(txvStatus, "", false,1);
            }else{
                txvStatus.setVisibility(View.INVISIBLE);
            }

            txvCustomerName.setText(entity.getCustomerName());
            mTv_GPSName.setText(entity.getAddress());
            // The entity is stored as the tag so onClick can find which row's map button was
            // tapped.
            gpsBt.setOnClickListener(this);// layout_gps
            gpsBt.setTag(entity);
        }

        /**
         * Array order is type, level, channel, matching the three choice lists above.
         */
        @Override
        public Object getExtraData() {
            return new Object[]{typeSet, levelSet, ChannelSet};
        }

        @Override
        public void onClick(View v) {
            CustomerEntity mEntity = (CustomerEntity) v.getTag();
            switch (v.getId()) {

                case R.id.layout_gps:// 在地图上显示门店位置
                    // A longitude or latitude that is missing or unparseable becomes 0 and counts
                    // as invalid, as does any non-positive value, so a toast is shown instead of
                    // the map.
                    if (Utils.obj2double(mEntity.getLNG(), 0) <= 0 || Utils.obj2double(mEntity.getLAT(), 0) <= 0) {
                        Toast.makeText(mContext, R.string.info_LongitudeOrLatitudeInvalid, Toast.LENGTH_LONG).show();
                    } else {
                        MapUtils.showOnePointOnMap(mContext,
                                TextUtils.valueOfNoNull(mEntity.getCustomerName()),
                                TextUtils.valueOfNoNull(mEntity.getLNG()),
                                TextUtils.valueOfNoNull(mEntity.getLAT()));
                    }
                    break;
                default:
                    break;

            }
        }


        /**
         * params hold search text, type, level and channel in that order; "全部" for any field means
         * no restriction on it.
         */
        @Override
        protected List<CustomerEntity> performFiltering(@NonNull List<CustomerEntity> items, CharSequence constraint, Object... params) {
            String searchStr = (String) params[0];
            String typeStr = (String) params[1];
            String levelStr = (String) params[2];
            String ChannelTp = (String) params[3];
            boolean isSearchNotEmpty = !TextUtils.isEmptyOrOnlyWhiteSpace(searchStr);
            boolean IsHaveTypeSearch = !"全部".equals(typeStr);
            boolean IsHaveLevelSearch = !"全部".equals(levelStr);
            boolean IsHaveChannelSearch = !"全部".equals(ChannelTp);
            // With nothing to filter, the full item list is returned and the toolbar goes back to
            // scroll-driven hiding; runOnUiThread applies the view change on the UI thread.
            if (!isSearchNotEmpty && !IsHaveTypeSearch && !IsHaveLevelSearch && !IsHaveChannelSearch) {
                isAutoHide = true;
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mToolsBarLayLinear.setVisibility(View.INVISIBLE);
                    }
                });

                return items;
            } else {
                isAutoHide = false;
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mToolsBarLayLinear.setVisibility(View.VISIBLE);
                    }
                });

                List<CustomerEntity> newItems = new ArrayList<CustomerEntity>();
                StringBuilder mSBuilder = new StringBuilder();
                boolean isNameLike, isTypeLike, isLevelLike, isChannelLike;
                for (CustomerEntity entity : items) {
                    // The builder is reused across entities and cleared for each one.
                    mSBuilder.delete(0, mSBuilder.length());
                    mSBuilder.append(entity.getCustomerName());
                    mSBuilder.append(entity.getCustomerNumber());
                    mSBuilder.append(entity.getContactor());
                    mSBuilder.append(entity.getAddress());

                    // Each field either has no restriction or must equal the entity's name
                    // exactly.
                    isTypeLike = !IsHaveTypeSearch || typeStr.equals(entity.getTypeName());
                    isLevelLike = !IsHaveLevelSearch || levelStr.equals(entity.getLevelName());
                    isChannelLike = !IsHaveChannelSearch || ChannelTp.equals(entity.getCustomerChannelName());
                    if (isSearchNotEmpty) {
                        // The match is a case-sensitive substring of name, number, contact and
                        // address joined together, so it can span fields: name "AB" and number
                        // "12" match "B1". A null field is appended as "null".
                        isNameLike = mSBuilder.toString().contains(searchStr);
                        if ((isNameLike) && isTypeLike && isLevelLike && isChannelLike) {
                            newItems.add(entity);
                        }

                    } else {
                        if (isTypeLike && isLevelLike && isChannelLike) {
                            newItems.add(entity);
                        }

                    }

                }
                return newItems;
            }

        }
    }


}
