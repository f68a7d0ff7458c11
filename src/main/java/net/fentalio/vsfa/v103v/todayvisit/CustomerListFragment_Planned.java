/*
 * Shows today's planned customers in a list, lets the user filter them and starts a visit for the
 * chosen one. onResume reloads the shared mEntitys list from the database, gives each item the
 * last known location, sorts the list on a ParallelAsyncTask and refreshes InnerAdapater; location
 * updates repeat the same locate-and-sort step. A tap stores the chosen row and opens the context
 * menu. onCreateContextMenu then either starts a visit at once or fills the menu with visit types,
 * and onContextItemSelected turns the chosen entry into a WorkManagerActivity launch. Filtering
 * goes through InnerAdapterSearchOption, built from the search box text or from the search dialog.
 */
package net.fentalio.vsfa.v103v.todayvisit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseAdapterEx4;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.R;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationManager;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MapUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.WebApi4GetCustomersOtherInfo;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.list.CustomerListBaseAdapter;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemActionOrInfoBar;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemDisplayConfig;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemLocationBar;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemMarkerManager;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemStatus;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSearchDialogV2;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSearchOptionsV2;
import net.fentalio.vsfa.v104v.work.LastVisitState;
import net.fentalio.vsfa.v104v.work.WorkManagerActivity;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v120v.asset.MS184_AssetEntity;
import net.fentalio.vsfa.v131v.ad.AdManager;
import net.fentalio.vsfa.v134v.bu.BUManager;

/**
 * 已计划的客户
 */
public class CustomerListFragment_Planned extends VSfaBaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Set to true by startVisit and kept in the saved instance state, so the customer id passed in
     * the arguments starts the direct-visit flow only once, even after the fragment is recreated.
     */
    private boolean isNewCustomerVisited;
    /**
     * Id of a customer passed in through the fragment arguments; onResume looks for that
     * customer's row and hands the list view to the host activity.
     */
    private String mNewCustomerId;
    /**
     * Title of the extra navigation menu entry. onContextItemSelected compares menu titles with
     * this value to tell navigation apart from a visit type, so both uses must stay the same
     * string.
     */
    private static final String NAVIGAT_MAP_VALUE = "导航";
    private InnerAdapater mInnerAdapter;
    private Dialog mSearchDialog;

    protected LinearLayout llShowInfo;
    protected TextView txv_总数量;
    protected TextView txv_计划数量;
    protected TextView txv_拜访数量;
    protected TextView txv_未配送数量;
    private ListView listview;

    /**
     * Holds the customer whose visit is still open. The context menu, the sort comparator and the
     * row status label all read it.
     */
    protected final LastVisitState mLastVisitState = new LastVisitState();

    /**
     * Backing list shared by the adapter, the background sort and the location callback. It is
     * cleared, refilled and sorted only inside synchronized(mEntitys) blocks.
     */
    private final List<TodayVisitItemEntity> mEntitys = new ArrayList<>();
    /**
     * The row the context menu acts on. It is set by a tap, a long press or the new-customer
     * lookup in onResume, and startVisit clears it.
     */
    protected TodayVisitItemEntity mSelectedVisitItem;

    /**
     * Appends a navigation pseudo-entry, which has only a name, at the end of the list, and only
     * when the lessee setting turns it on. The caller adds it after its empty check, so a customer
     * with one real visit type gets a two-entry menu instead of an instant visit.
     */
    private void addNavigationVisitType(List<VisitTypeEntity> mVisitTypeEntities) {
        if (!CM01_LesseeCM.isOpenNavigatMap()) {
            return;
        }
        VisitTypeEntity temEntity = new VisitTypeEntity();
        temEntity.setVisitTypeName(NAVIGAT_MAP_VALUE);
        mVisitTypeEntities.add(mVisitTypeEntities.size(), temEntity);
    }

    private Activity mContext;

    /**
     * Loads today's planned entries from the DAO. onResume calls it on every resume; because it is
     * protected, a subclass can supply a different list.
     */
    protected List<TodayVisitItemEntity> getEntitys() {
        return new TodayVisitItemEntity.Dao(getActivity()).getPlanedEntitys();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every fragment in the activity receives context-menu selections, so a hidden instance
        // ignores them and returns false to let another handler take the item.
        if(!getUserVisibleHint())//隐藏时不处理
        {
            return false;
        }
        getActivity().closeContextMenu();
        // Navigation is matched by its title, not its index, because the list reloaded below lacks
        // the navigation entry that was appended when the menu was built.
        if (NAVIGAT_MAP_VALUE.equals(item.getTitle())) {
            // A coordinate that is zero, negative or not a number (obj2double falls back to 0)
            // counts as missing, so the map is not opened.
            if (Utils.obj2double(mSelectedVisitItem.getLNG(), 0) <= 0 || Utils.obj2double(mSelectedVisitItem.getLAT(), 0) <= 0) {
                Toast.makeText(getActivity(), R.string.info_LongitudeOrLatitudeInvalid, Toast.LENGTH_LONG).show();
                return true;
            }
            MapUtils.showOnePointOnMap(getActivity(), TextUtils.valueOfNoNull(mSelectedVisitItem.getCustomerName()), TextUtils.valueOfNoNull(mSelectedVisitItem.getLNG()), TextUtils.valueOfNoNull(mSelectedVisitItem.getLAT()));
        } else {
            VisitTypeEntity visitTypeEntity;
            //region 根据是否有拜访用类型客户分组取拜访项目
            if (!TextUtils.isEmpty(mSelectedVisitItem.getVisitTypeCustomerGroupID()))//如果有组ID,则按组ID取拜访项目
            {
                // getOrder returns the index i given to menu.add. The same query that filled the
                // menu is run again here, so the index picks the same visit type as long as the
                // data has not changed in between.
                visitTypeEntity = new VisitTypeEntity.Dao(mContext)
                        .getEntitysByGroupID(mSelectedVisitItem.getVisitTypeCustomerGroupID())
                        .get(item.getOrder());//获取上下文菜单项目索引
            } else//常规
            {
                visitTypeEntity = new VisitTypeEntity.Dao(mContext)
                        .getEntitys(mSelectedVisitItem.getCustomerID())
                        .get(item.getOrder());//获取上下文菜单项目索引
            }
            //endregion

            startVisit(mSelectedVisitItem, visitTypeEntity.toJson());
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        // The finally block clears isBusy on every path, early returns included, so the next tap
        // is accepted again.
        try {
            // A tap sets the selection in onItemClick and sets isBusy. On a long press isBusy is
            // clear, so the row is read from the row tag that convertView stores with holder.setTag(item).
            if (mSelectedVisitItem == null || (!isBusy && menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
                mSelectedVisitItem = (TodayVisitItemEntity) ((BaseAdapterEx3.ViewHolder) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getTag()).getTag();
            }
            // While a visit is open, only that customer with the same in-line/out-of-line flag may
            // be visited, and it resumes with the stored visit type; any other row shows a warning
            // naming the open customer.
            String visitCustomerID = mLastVisitState.getLastVisitCustomerID(), customerType = mLastVisitState.getLastVisitCustomerType();
            boolean isOutLine = mLastVisitState.getLastVisitCustomerIsOutLine();
            if (!TextUtils.isEmpty(visitCustomerID) && !TextUtils.isEmpty(customerType)) {
                if (mSelectedVisitItem.getCustomerID().equals(visitCustomerID) && isOutLine == mSelectedVisitItem.isOutLine()) {
                    startVisit(mSelectedVisitItem, customerType);
                } else {
                    AlertDialogActivity.showOkMessageBox(getActivity(), net.fentalio.vsfa.R.string.title_warning, getString(net.fentalio.vsfa.R.string.info_ExistUnFinishedVisitMsg, mLastVisitState.getLastVisitCustomerName(), isOutLine ? getString(net.fentalio.vsfa.R.string.label_text_OutLine) : getString(net.fentalio.vsfa.R.string.label_text_InLine)));
                }
                return;
            } else if (!mSelectedVisitItem.isOutLine()) {
                // In-line customers with status 1 (visited) or 2 (delivered) cannot start a new
                // visit; out-of-line entries skip this check.
                switch (mSelectedVisitItem.getVisitStatusCode()) {
                    case 1:
                        ToastEx.show(net.fentalio.vsfa.R.string.info_had_visited);
                        return;
                    case 2:
                        ToastEx.show(net.fentalio.vsfa.R.string.info_had_deliverd);
                        return;
                }
            }

            // The visit types come either from the customer's visit-type group or from the
            // customer itself, and onContextItemSelected must repeat the same choice so the menu
            // indexes match.
            List<VisitTypeEntity> taskItemEntitys;
            //region 根据是否有拜访用类型客户分组取拜访项目
            if (!TextUtils.isEmpty(mSelectedVisitItem.getVisitTypeCustomerGroupID()))//如果有组ID,则按组ID取拜访项目
            {
                taskItemEntitys = new VisitTypeEntity.Dao(mContext)
                        .getEntitysByGroupID(mSelectedVisitItem.getVisitTypeCustomerGroupID());
            } else//常规
            {
                taskItemEntitys = new VisitTypeEntity.Dao(mContext).getEntitys(mSelectedVisitItem.getCustomerID());
            }
            //endregion

            if (taskItemEntitys == null || taskItemEntitys.size() == 0) {//没有可用的拜访类型
                ToastEx.showLong(net.fentalio.vsfa.R.string.info_error_today_visit_no_visit_type);
                return;
            }

            addNavigationVisitType(taskItemEntitys);

            // Example: one visit type with navigation off starts the visit at once with no menu;
            // two types, or one type plus navigation, build a menu whose items 0 and 1 follow the
            // list order.
            if (taskItemEntitys.size() == 1) {
                VisitTypeEntity visitTypeEntity = taskItemEntitys.get(0);

                startVisit(mSelectedVisitItem, visitTypeEntity.toJson());

            } else {
                menu.setHeaderTitle(mSelectedVisitItem.getCustomerName());
                for (int i = 0; i < taskItemEntitys.size(); i++) {
                    // Both the item id and the order are set to the list index, and
                    // onContextItemSelected reads that index back through getOrder.
                    menu.add(0, i, i, taskItemEntitys.get(i).getVisitTypeName());
                }
            }
        } finally {
            isBusy = false;
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the last location and the new-customer flag saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            mLastValidLocation = (LocationEx) savedInstanceState.getParcelable("mLastValidLocation");
            isNewCustomerVisited = savedInstanceState.getBoolean("isNewCustomerVisited", false);
        }

        // The argument is read only until a visit has started, so coming back after that visit
        // does not repeat the new-customer flow.
        if (getArguments() != null && !isNewCustomerVisited)
            mNewCustomerId = getArguments().getString("由新增客户传递的客户ID以便直接拜访");
        View view = inflater.inflate(net.fentalio.vsfa.R.layout.today_visit_list_view, container, false);
        EditText edt = (EditText) view.findViewById(net.fentalio.vsfa.R.id.edtSearch);
        // The debounced watcher filters once typing pauses. Empty text applies an option with no
        // criteria, which returns the full list, and then redraws.
        edt.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                String key = s.toString().trim();
                if (TextUtils.isEmpty(s)) {
                    mInnerAdapter.filter(new InnerAdapterSearchOption());
                    mInnerAdapter.refresh();
                } else {
                    mInnerAdapter.filter(new InnerAdapterSearchOption(key));
                }
            }
        });
        View imgBtnMapCode = view.findViewById(net.fentalio.vsfa.R.id.imgBtnMap);
        // The map button is hidden in this list and the filter button opens the search dialog.
        imgBtnMapCode.setVisibility(View.GONE);
        ImageView img = ((ImageView) view.findViewById(net.fentalio.vsfa.R.id.imgBtnFiltrate));
        img.setImageResource(net.fentalio.vsfa.R.drawable.ic_filtrate_dark);
        view.findViewById(net.fentalio.vsfa.R.id.imgBtnFiltrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });
        llShowInfo = (LinearLayout) view.findViewById(net.fentalio.vsfa.R.id.llShowInfo);
        txv_计划数量 = (TextView) view.findViewById(net.fentalio.vsfa.R.id.txv_计划数量);
        txv_拜访数量 = (TextView) view.findViewById(net.fentalio.vsfa.R.id.txv_拜访数量);
        txv_未配送数量 = (TextView) view.findViewById(net.fentalio.vsfa.R.id.txv_未配送数量);
        txv_总数量 = (TextView) view.findViewById(net.fentalio.vsfa.R.id.txv_总数量);
        mContext = getActivity();
        mInnerAdapter = new InnerAdapater(getActivity(), mEntitys);
        // Each data change starts a background fetch of extra customer info and, when the setting
        // is on, a fetch of business-unit tags. Both callbacks re-run the current filter so the
        // rows show the newly loaded data.
        mInnerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                WebApi4GetCustomersOtherInfo.requestOnlineAsyncInBG(mFragment.getClass().getSimpleName()
                        , mEntitys
                        , mInnerAdapter::refilter);
                if(BUManager.isEnableSearchAndShowBuTag())
                {
                    BUManager.requestCustomerIdAndBuTagListMap(getContext(), mEntitys,()->{
                        if(mInnerAdapter!=null)
                        {
                            mInnerAdapter.refilter();
                        }
                    });
                }
            }
            @Override
            public void onInvalidated() {
                // Invalidation is handled the same way as a change.
                onChanged();
            }
        });
        listview = (ListView) view.findViewById(net.fentalio.vsfa.R.id.todayvisit_lv);
        listview.setEmptyView(view.findViewById(net.fentalio.vsfa.R.id.ll_vehicle_HongChong));
        listview.setAdapter(mInnerAdapter);
        listview.setOnItemClickListener(this);
        // Registering the list makes both a long press and the openContextMenu call in onItemClick
        // go through onCreateContextMenu.
        registerForContextMenu(listview);
        // mEntitys is filled in onResume, which runs after the view is created, so this only holds
        // when the view is rebuilt with the list already loaded.
        if (mEntitys != null && !mEntitys.isEmpty()) {
            setHasOptionsMenu(true);
        }
        return view;
    }

    /**
     * Set by a tap and cleared once the menu has been built. It drops repeated taps while a menu
     * is pending and tells onCreateContextMenu that the selection came from a tap.
     */
    protected boolean isBusy = false;
    protected void showSearchDialog() {
        // The dialog is created once and reused. Each time it opens it receives the adapter's
        // current items converted to customer entities, and confirming it filters through the
        // dialog-option path.
        if (mSearchDialog == null) {
            mSearchDialog = new CustomerListSearchDialogV2(getContext(), new CustomerListSearchDialogV2.InterfaceForDialog() {
                @Override
                public void onSure(CustomerListSearchOptionsV2 options) {
                    if (mInnerAdapter != null) {
                        mInnerAdapter
                                .filter(new InnerAdapterSearchOption(options));
                    }
                }
            });
        }
        ((CustomerListSearchDialogV2) mSearchDialog).show(TodayVisitItemEntity.convert2CustomerEntity(mInnerAdapter.getItems()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view == null)
            return;
        // Ignores taps until the previous menu request has finished.
        if(isBusy)
        {
            return;
        }
        isBusy = true;
        mSelectedVisitItem = (TodayVisitItemEntity) parent.getAdapter().getItem(position);

        getActivity().openContextMenu(view);
    }

    /**
     * Starts from the location manager's last fix, so distances can be shown before the first new
     * fix arrives.
     */
    protected LocationEx mLastValidLocation = LocationManager.getLastLocation();

    /**
     * Returns false when the view has not been built yet (no adapter), so the caller knows the
     * location was not applied. Otherwise it returns true, even if an exception was only logged.
     */
    public boolean onReceivedValidLocation(LocationEx location) {
        mLastValidLocation = location;
        if (mInnerAdapter == null) {
            return false;
        }
        try {
            synchronized (mEntitys) {
                for (TodayVisitItemEntity item : mEntitys) {
                    item.setCurrentLocation(location);

                }
                // The sort runs asynchronously. This refresh shows the new distances at once, and
                // the sort task refreshes again when the order is final.
                onReceivedValidLocationAndSort(mEntitys, mInnerAdapter);
                mInnerAdapter.refresh();
            }
        } catch (Exception ex) {
            LogEx.e("onReceivedValidLocation", ex);
        }
        return true;
    }

    protected void onReceivedValidLocationAndSort(final List<TodayVisitItemEntity> mEntitys, final BaseAdapterEx mInnerAdapter) {
        // While an out-of-line visit is open the order is kept, so that visit's row is not moved
        // to the top.
        if (mLastVisitState.getLastVisitCustomerIsOutLine()) {
            LogEx.d(this.getClass().getSimpleName(), "size=", mEntitys.size(), "如果是线外的拜访，就不排序。不用把线外“拜访中”的门店顶上去。");
            return;
        }

        LogEx.i(this.getClass().getSimpleName(), "onReceivedValidLocationAndSort", "start", mEntitys.size());
        // The sort holds the list lock on a background task, so the main thread never sees a
        // half-sorted list through the other synchronized blocks.
        new ParallelAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    synchronized (mEntitys) {
                        Collections.sort(mEntitys, new Comparator<TodayVisitItemEntity>() {
                            // The open-visit customer id is read once per sort, not on every
                            // comparison.
                            final String lastCustomerId = mLastVisitState.getLastVisitCustomerID();

                            @Override
                            public int compare(TodayVisitItemEntity lhs, TodayVisitItemEntity rhs) {
                                boolean is1Visited = lhs.getVisitStatusCode() == 1;
                                boolean is2Visited = rhs.getVisitStatusCode() == 1;

                                // The open-visit customer goes first unless it is already marked
                                // visited.
                                if (lhs.getCustomerID().equals(lastCustomerId)&&!is1Visited) {
                                    return -1;
                                } else if (rhs.getCustomerID().equals(lastCustomerId)&&!is2Visited) {
                                    return 1;
                                }

                                // Unvisited rows are ordered by distance, nearest first, and -1
                                // (no distance) is treated as infinitely far. Example: distances
                                // 120, -1, 45 become 45, 120, -1.
                                if (!is1Visited && !is2Visited) {//都尚未拜访,按距离排
                                    double distance1 = lhs.getDistance();
                                    double distance2 = rhs.getDistance();

                                    return distance1 == distance2 ? 0 : (distance1 == -1 ? Double.MAX_VALUE : distance1) > (distance2 == -1 ? Double.MAX_VALUE : distance2) ? 1 : -1;
                                } else if (is1Visited && is2Visited) {//都已拜访,按拜访时间先后排
                                    try {
                                        return DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss SSS", lhs.getLastVisitTime()).after(DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss SSS", rhs.getLastVisitTime())) ? 1 : -1;
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        return 0;
                                    }
                                } else if (is2Visited) {
                                    return -1;
                                }
                                return 1;
                            }
                        });
                    }
                    LogEx.i(this.getClass().getSimpleName(), "onReceivedValidLocationAndSort", "sort finished");
                } catch (Exception ex) {
                    LogEx.e("CustomerListFragment_Planned", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after the sort and redraws in the final order.
                mInnerAdapter.refresh();
            }
        }.execute();
    }

    @Override
    public void onResume() {
        // The reload happens under the list lock, so a sort still running from an earlier call
        // cannot see a half-filled list.
        synchronized (mEntitys) {
            mEntitys.clear();
            mEntitys.addAll(getEntitys());

            if (!isNewCustomerVisited && mNewCustomerId != null) {
                for (TodayVisitItemEntity item : mEntitys) {
                    // Only a row for the new customer with a blank last visit time qualifies. The
                    // first match becomes the selection, and the list view is passed to the host
                    // activity.
                    if (mNewCustomerId.equals(item.getCustomerID()) && TextUtils.isEmptyOrOnlyWhiteSpace(item.getLastVisitTime())) {
                        mSelectedVisitItem = item;

                        ((TodayVisitManagerActivity)getActivity()).setNewCustomerItemView(listview);
                        break;
                    }
                }
            }

            // Without a known location the distances are left unset, and such rows sort as far
            // away.
            if (mLastValidLocation != null) {
                for (TodayVisitItemEntity item : mEntitys) {
                    item.setCurrentLocation(mLastValidLocation);
                }
            }

            // Sorting runs on every resume so that visits finished elsewhere move rows into the
            // visited group.
            onReceivedValidLocationAndSort(mEntitys, mInnerAdapter);

            mInnerAdapter.refresh();

            // The counts come from database queries, not from the filtered list, so the search box
            // and the dialog do not change them.
            reportCustomerCount();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The location is saved only when one is known; the new-customer flag is always saved.
        if (mLastValidLocation != null) outState.putParcelable("mLastValidLocation", mLastValidLocation);
        outState.putBoolean("isNewCustomerVisited", isNewCustomerVisited);
        super.onSaveInstanceState(outState);
    }

    /**
     * Redraws the current list without reloading it from the database.
     */
    public void refreshFragment() {
        if (mInnerAdapter == null)
            return;
        mInnerAdapter.refresh();
    }

    protected void reportCustomerCount() {
        // The total count is hidden. The planned and visited counts are queried with the inner
        // clock's current date-time, and the undelivered count is queried with no arguments.
        txv_总数量.setVisibility(View.GONE);
        //计划数
        String planed_customer = DBHelper.getStringByArgs(net.fentalio.vsfa.R.string.get_had_planned_customer_count, new String[]{
                VSfaInnerClock.getCurrentDateTime4DB(),
        });
        txv_计划数量.setVisibility(View.VISIBLE);
        txv_计划数量.setText(getString(net.fentalio.vsfa.R.string.label_planed_customer_count, planed_customer));

        //拜访数
        String sql_visited_customer = DBHelper.getStringByArgs(net.fentalio.vsfa.R.string.get_visited_customer_count, new String[]{
                VSfaInnerClock.getCurrentDateTime4DB(),
        });
        txv_拜访数量.setVisibility(View.VISIBLE);
        txv_拜访数量.setText(getString(net.fentalio.vsfa.R.string.label_visited_customer_count, sql_visited_customer));

        //未配送数
        String sql_need_delivery_customer = DBHelper.getString(net.fentalio.vsfa.R.string.get_need_delivery_customer_count);
        txv_未配送数量.setVisibility(View.VISIBLE);
        txv_未配送数量.setText(getString(net.fentalio.vsfa.R.string.label_need_deliverd_customer_count, sql_need_delivery_customer));
    }

    /**
     * customerType holds either a visit type's JSON or the stored type of the open visit.
     * Afterwards the selection is cleared and the new-customer flow is marked as done.
     */
    private void startVisit(TodayVisitItemEntity mSelectedVisitItem, String customerType) {
        Intent workIntent = new Intent(getActivity(), WorkManagerActivity.class);

        workIntent.putExtra("用于Intent传递要拜访哪家客户TodayVisitItemEntity的JSON", mSelectedVisitItem.toJson());
        workIntent.putExtra("用于Intent传递当前选的是哪种拜访类型VisitTypeEntity的JSON", customerType);
        startActivity(workIntent);

        this.mSelectedVisitItem = null;
        isNewCustomerVisited = true;
    }

    /**
     * Filter criteria for InnerAdapater. The no-argument constructor means no filtering, the
     * string constructor is a text search, and the dialog-options constructor selects the
     * delegated path, which takes priority over all other fields.
     */
    public static class InnerAdapterSearchOption {
        private String mName;
        private Object mTypeName;
        private Object mLevelName;
        private boolean mIsHadFee;
        private Object mChannelName;
        private CustomerListSearchOptionsV2 mCustomerListSearchOption;

        public InnerAdapterSearchOption() {
        }

        public InnerAdapterSearchOption(String name) {
            mName = name;
        }

        public InnerAdapterSearchOption(CustomerListSearchOptionsV2 customerListSearchOption) {
            mCustomerListSearchOption = customerListSearchOption;
        }

        public String getChannelName() {
            return TextUtils.valueOfNoNull(mChannelName);
        }

        public void setChannelName(Object channelName) {
            mChannelName = channelName;
        }

        public CustomerListSearchOptionsV2 getCustomerListSearchOption() {
            return mCustomerListSearchOption;
        }

        public boolean getIsHadFee() {
            return mIsHadFee;
        }

        public void setIsHadFee(boolean isHadFee) {
            mIsHadFee = isHadFee;
        }

        public String getLevelName() {
            return TextUtils.valueOfNoNull(mLevelName);
        }

        public void setLevelName(Object levelName) {
            mLevelName = levelName;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getTypeName() {
            return TextUtils.valueOfNoNull(mTypeName);
        }

        public void setTypeName(Object typeName) {
            mTypeName = typeName;
        }
    }

    /*
      ListView适配器
       */
    public class InnerAdapater extends BaseAdapterEx4<TodayVisitItemEntity, InnerAdapterSearchOption> {
        /**
         * Context passed to the row helpers and to the image loader.
         */
        private final Context mContext;

        public InnerAdapater(Context context, List<TodayVisitItemEntity> entities) {
            super(context, net.fentalio.vsfa.R.layout.customer_item, entities);
            mContext = context;
        }

        /**
         * A single status helper is reused for every row.
         */
        private final CustomerListItemStatus mCustomerListItemStatus = new CustomerListItemStatus();
        //visitStatusCode=1代表已拜访，2代表已配送，3代表需配送，其他值代表需拜访
        @Override
        public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull TodayVisitItemEntity item) {
            //显示客户是否存在有效的费用协议
            holder.getView(net.fentalio.vsfa.R.id.tv_visitIsCost).setVisibility(
                    MS174_FeeAgreementEntity.DAO.isHadValidFee(item.getCustomerID())
                    ? View.VISIBLE
                    : View.GONE
            );
            //客户是否有设备
            holder.getView(net.fentalio.vsfa.R.id.tv_visitIsAsset).setVisibility(
                    MS184_AssetEntity.DAO.isHadAsset(item.getCustomerID())
                            ? View.VISIBLE
                            : View.GONE
            );

            //不显示门店标签
            holder.getView(net.fentalio.vsfa.R.id.txvLabelWater).setVisibility(View.GONE);

            //广告标识
            holder.getView(net.fentalio.vsfa.R.id.imgRight).setVisibility(AdManager.isAd(item)
                            ? View.VISIBLE
                            : View.GONE
            );

            //客户标记
            CustomerListItemMarkerManager.convertView(holder, item);
            //操作或信息栏
            CustomerListItemActionOrInfoBar.convertView(mContext, holder, item);
            //更新定位信息
            CustomerListItemLocationBar.convertView(mContext, holder, item);
            //记录当前条目，提供给其他代码使用
            holder.setTag(item);
            SyncServiceDwonCustomerImage.setImage(mContext, (ImageView) holder.getView(net.fentalio.vsfa.R.id.imgCustomerPhone), item.getCustormerImage());
            ((TextView) holder.getView(net.fentalio.vsfa.R.id.txvNumber)).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(0, item.getCustomerID()));
            ((TextView) holder.getView(net.fentalio.vsfa.R.id.txvOwner)).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(1, item.getCustomerID()));
            ((TextView) holder.getView(net.fentalio.vsfa.R.id.txvShopOwner)).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(2, item.getCustomerID()));
            ((TextView) holder.getView(net.fentalio.vsfa.R.id.txvPhone)).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(3, item.getCustomerID()));
            ((TextView) holder.getView(net.fentalio.vsfa.R.id.txvCustomerName)).setText(item.getCustomerName());
            // The status key is visiting when the row matches the open visit's customer and
            // in/out-line flag; otherwise it is chosen from the visit status code.
            mCustomerListItemStatus.initView_Status(holder.getTextView(net.fentalio.vsfa.R.id.txvStatus)
                    , item.getCustomerID()
                    , item.getCustomerID().equals(mLastVisitState.getLastVisitCustomerID()) && item.isOutLine() == mLastVisitState.getLastVisitCustomerIsOutLine() ? "visiting" : (item.getVisitStatusCode() == 1 ? "hadVisit" : (item.getVisitStatusCode() == 2 ? "hadDelivered" : (item.getVisitStatusCode() == 3 ? "needDelivered" : "needVisit")))
            );

            // For any row other than the open-visit customer that has a last visit time, the
            // status text is replaced by the formatted visit time. This runs after
            // initView_Status, so it overrides the status label.
            if (!item.getCustomerID().equals(mLastVisitState.getLastVisitCustomerID())
                    && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.getLastVisitTimeOnlyHHmm())) {
                holder.getTextView(net.fentalio.vsfa.R.id.txvStatus).setText(String.format(TextUtils.getString(net.fentalio.vsfa.R.string.z1024), item.getLastVisitTimeOnlyHHmm()));
            }
        }

        /**
         * Collects the distinct non-blank type, level and channel names from the unfiltered items
         * in first-seen order and returns them as an array of three lists in that order. An
         * exception is logged and leaves the lists as far as they got.
         */
        @Override
        public Object getExtraData() {
            List<String> typeNames = new LinkedList<String>();
            List<String> levelNames = new LinkedList<String>();
            List<String> channelNames = new LinkedList<String>();
            try {
                if (getOriginaItems() != null&&getOriginaItems().size()>0) {
                    for (TodayVisitItemEntity entity : getOriginaItems()) {
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getTypeName()) && !typeNames.contains(entity.getTypeName())) {
                            typeNames.add(entity.getTypeName());
                        }
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getLevelName()) && !levelNames.contains(entity.getLevelName())) {
                            levelNames.add(entity.getLevelName());
                        }
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getCustomerChannelName()) && !channelNames.contains(entity.getCustomerChannelName())) {
                            channelNames.add(entity.getCustomerChannelName());
                        }
                    }
                }
            } catch (Exception e) {
                LogEx.e("getExtraData", e);
            }
            return new Object[]{typeNames, levelNames, channelNames};
        }

        @Nullable
        @Override
        protected List<TodayVisitItemEntity> performFiltering(@NonNull List<TodayVisitItemEntity> originItems, @NonNull InnerAdapterSearchOption options) {
            // Dialog options take priority, and the remaining criteria are then ignored.
            if(options.getCustomerListSearchOption() != null){
                return performFiltering_HongXingYuan(originItems, options.getCustomerListSearchOption());
            }

            String name = options.getName();
            String typeName = options.getTypeName();
            String levelName = options.getLevelName();
            boolean isHadFee = options.getIsHadFee();
            String channelName = options.getChannelName();

            boolean filter4Name, filter4TypeName, filter4LevelName, filter4IsHadFee, filter4ChannelName;
            filter4Name = !TextUtils.isEmptyOrOnlyWhiteSpace(name);
            // A blank value or the value 全部 turns that criterion off.
            filter4TypeName = !TextUtils.isEmptyOrOnlyWhiteSpace(typeName) && !"全部".equals(typeName);
            filter4LevelName = !TextUtils.isEmptyOrOnlyWhiteSpace(levelName) && !"全部".equals(levelName);
            filter4IsHadFee = isHadFee;
            filter4ChannelName = !TextUtils.isEmptyOrOnlyWhiteSpace(channelName) && !"全部".equals(channelName);
            // With no criterion active, the original list is returned unchanged; otherwise a row
            // must meet every active criterion.
            if(filter4Name || filter4TypeName || filter4LevelName || filter4IsHadFee || filter4ChannelName )
            {
                List<TodayVisitItemEntity> result = new ArrayList<TodayVisitItemEntity>();
                // One builder is reused for every row and holds the joined searchable fields. The
                // text key is matched against the joined string, so a key can span two fields:
                // name AB and number 12 give AB12, which matches the key B1.
                StringBuilder search = new StringBuilder();
                for(TodayVisitItemEntity entity : originItems){
                    search.delete(0, search.length());
                    search.append(entity.getCustomerName());
                    search.append(entity.getCustomerNumber());
                    search.append(entity.getContactor());
                    search.append(entity.getAddress());
                    search.append(entity.getContactorTel());
                    search.append(entity.getContactorPhone());

                    // Besides the substring test, the name can also match through the pinyin
                    // keyword helper. The fee check queries the fee DAO once for each row.
                    if(!filter4Name || search.toString().contains(name)||HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(entity.getCustomerName()), name, 7))
                        if(!filter4IsHadFee || MS174_FeeAgreementEntity.DAO.isHadValidFee(entity.getCustomerID()))
                        if(!filter4TypeName || typeName.equals(entity.getTypeName()))
                            if(!filter4LevelName || levelName.equals(entity.getLevelName()))
                                if(!filter4ChannelName || channelName.equals(entity.getCustomerChannelName()))
                            result.add(entity);
                }
                return result;
            }
            return originItems;
        }

        /**
         * Delegates dialog-based filtering to the shared customer-list filter.
         */
        private List<TodayVisitItemEntity> performFiltering_HongXingYuan(List<TodayVisitItemEntity> originItems, CustomerListSearchOptionsV2 options) {
            return CustomerListBaseAdapter.commonPerformFiltering(originItems, options);
        }
    }
}
