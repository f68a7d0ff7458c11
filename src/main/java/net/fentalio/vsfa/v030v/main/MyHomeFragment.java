/*
 * Home tab built on MyWorkFragment. It swaps the base menu layout for a home layout through a
 * wrapping inflater, wires the header buttons to detail, message and configured web pages, and
 * fills a four-column grid of menu items padded with blank cells. The visit statistics come from
 * one server call chosen by the current role's menu permissions. They refresh when the system role
 * data changes and, through ThrottleHelper with a five-minute interval, from refresh(). Items
 * whose push key contains "/TaskCenter.dist/" drive up to two floating buttons, and the status bar
 * is recoloured while this page is selected.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ThrottleHelper;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.CircularProgressBar;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v100v.message.MessageTypeListActivity;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitManagerActivity;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitManagerActivity_Downloaded;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitManagerActivity_RouteSelected;
import net.fentalio.vsfa.v103v.todayvisit.WorkBySelectRouteListActivity;

public class MyHomeFragment extends MyWorkFragment{
    private static final String TAG = "MyHomeFragment";
    /**
     * Column count shared by the grid and by the padding arithmetic in refreshMenus, so the two
     * stay in step.
     */
    private static final int DEFAULT_COLUMNS_NUM = 4;
    private TextView btnLeft2;
    private TextView btnRight2;
    private TextView btn3,btn4;
    private CircularProgressBar pgb_今日拜访率;
    private TextView txv_今日拜访率;
    private TextView txv_今日已拜访;
    private TextView txv_今日未拜访;
    private TextView txv_今日订单数;
    private TextView txv_今日成交额;
    private TextView txvLabel_今日已拜访;
    private TextView txvLabel_今日未拜访;
    private TextView txvLabel_今日订单数;
    private TextView txvLabel_今日成交额;
    /**
     * Container of the statistics block; refreshOnline shows it for the three permission-based
     * data sources and hides it for the fallback report.
     */
    private View mLayoutTodayData;
    /**
     * Holds the captured status bar colour once mOtherStatusBarColorCaptured is true.
     */
    private int mOtherStatusBarColor = -1;
    /**
     * Set on the first selection only, so later selections do not overwrite the saved colour with
     * the dark colour this page applies itself.
     */
    private boolean mOtherStatusBarColorCaptured = false;
    /**
     * Kept so the same instance can be unregistered when the view is recreated and in onDestroy.
     */
    private DataSetObserver mSystemRoleDataSetObserver;

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates work_menu_fragment; the wrapper hands it the home layout
        // instead, so all the ids looked up below come from that layout.
        View rootView = super.onCreateViewEx(new MyHomeFragment.LayoutInflaterEx(inflater), container, savedInstanceState);

        rootView.findViewById(R.id.btnLeft1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), MyDetailInfoActivity.class));
            }
        });

        rootView.findViewById(R.id.btnRight1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), MessageTypeListActivity.class));
            }
        });

        // Index 0 is the button text and page title, and index 1 is the service path passed to
        // ServerConfig.getWebServiceUrl, so the list must hold at least two entries or get throws.
        final List<String> myHomeLeftButtonConfig = CM01_LesseeCM.getMyHomeLeftButtonConfig();
        btnLeft2 = rootView.findViewById(R.id.btnLeft2);
        btnLeft2.setText(myHomeLeftButtonConfig.get(0));
        btnLeft2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(requireContext(), WebActivity.class);
                i.putExtra("url", ServerConfig.getWebServiceUrl(myHomeLeftButtonConfig.get(1), null));
                i.putExtra("title", myHomeLeftButtonConfig.get(0));
                startActivity(i);
            }
        });

        final List<String> myHomeRightButtonConfig = CM01_LesseeCM.getMyHomeRightButtonConfig();
        btnRight2 = rootView.findViewById(R.id.btnRight2);
        btnRight2.setText(myHomeRightButtonConfig.get(0));
        btnRight2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(requireContext(), WebActivity.class);
                i.putExtra("url", ServerConfig.getWebServiceUrl(myHomeRightButtonConfig.get(1), null));
                i.putExtra("title", myHomeRightButtonConfig.get(0));
                startActivity(i);
            }
        });

        btn3 = rootView.findViewById(R.id.btn3);
        btn4 = rootView.findViewById(R.id.btn4);

        final GridView gridView1 = rootView.findViewById(R.id.gridView1);

        gridView1.setNumColumns(DEFAULT_COLUMNS_NUM);
        // Starts empty; refreshMenus supplies the items, and the progress-bar click below reads
        // them back from this adapter.
        mGridViewAdapter = new GridViewAdapterEx2(getActivity(), new ArrayList<MenuItem>());
        gridView1.setAdapter(mGridViewAdapter);
        // The spacing comes from the main server key with a default of 2 dp, converted to pixels,
        // and the same value is used for both directions.
        gridView1.setVerticalSpacing(ScreenUtils.dip2px(CM01_LesseeCM.getIntOnlyFromMainServer("MenuHomeGridViewSpacing", 2)));
        gridView1.setHorizontalSpacing(ScreenUtils.dip2px(CM01_LesseeCM.getIntOnlyFromMainServer("MenuHomeGridViewSpacing", 2)));
        pgb_今日拜访率 = rootView.findViewById(R.id.pgb_今日拜访率);

        // Opens the first visit-related menu item
        pgb_今日拜访率.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scans the stored items, including blank padding cells, and simulates a grid
                // click on the first one that opens a visit screen or carries the template JSON
                // argument; if none matches, the click does nothing.
                if(mGridViewAdapter.getOriginaItems() != null ){
                    List<MenuItem> originaItems = mGridViewAdapter.getOriginaItems();
                    for (MenuItem menuItem:originaItems) {
                        if(menuItem.ClassType == TodayVisitManagerActivity.class
                                    || menuItem.ClassType == WorkBySelectRouteListActivity.class
                                    || menuItem.ClassType == TodayVisitManagerActivity_RouteSelected.class
                                    || menuItem.ClassType == TodayVisitManagerActivity_Downloaded.class
                                ||(menuItem.Args !=null && menuItem.Args.containsKey("当前工作模版Entity对应的JSON")))
                            {
                                // indexOf returns the first equal element, which is the position
                                // of the matched item in the grid; the item view argument is null
                                // because no cell was touched.
                                onItemClick(gridView1,null, originaItems.indexOf(menuItem),0l);
                                break;
                            }
                        }
                    }
                }
        });

        mLayoutTodayData = rootView.findViewById(R.id.layoutTodayData);
        txv_今日拜访率 = rootView.findViewById(R.id.txv_今日拜访率);
        txv_今日已拜访 = rootView.findViewById(R.id.txv_今日已拜访);
        txv_今日未拜访 = rootView.findViewById(R.id.txv_今日未拜访);
        txv_今日订单数 = rootView.findViewById(R.id.txv_今日订单数);
        txv_今日成交额 = rootView.findViewById(R.id.txv_今日成交额);

        txvLabel_今日已拜访 = rootView.findViewById(R.id.txvLabel1);
        txvLabel_今日未拜访 = rootView.findViewById(R.id.txvLabel2);
        txvLabel_今日订单数 = rootView.findViewById(R.id.txvLabel3);
        txvLabel_今日成交额 = rootView.findViewById(R.id.txvLabel4);

        // A recreated view would otherwise leave the earlier observer registered, and it would
        // refresh the statistics a second time on each role change.
        if(mSystemRoleDataSetObserver != null){
            VSfaConfig.unregisterSystemRoleDataSetObserver(mSystemRoleDataSetObserver);
        }
        VSfaConfig.registerSystemRoleDataSetObserver(mSystemRoleDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Role changes may arrive off the main thread, and refreshOnline writes to views;
                // requireActivity throws if the fragment has been detached by then.
                requireActivity().runOnUiThread(()->refreshOnline());
            }

            @Override
            public void onInvalidated() {
                // Invalidation is handled the same as a change, with a full statistics reload.
                onChanged();
            }
        });

        // Uses the same tag and key as refresh(), so the five-minute window for refreshOnline
        // starts over with each new view.
        ThrottleHelper.reset(TAG, "refreshOnline");
        return rootView;
    }

    @Override
    public void onDestroy(){
        // Pairs with the registration in onCreateViewEx, so the observer does not outlive the
        // fragment.
        VSfaConfig.unregisterSystemRoleDataSetObserver(mSystemRoleDataSetObserver);
        super.onDestroy();
    }

    @Override
    protected void onPageSelected() {
        // The window status bar colour getters and setters exist only from API 21, and getActivity
        // is null while detached.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && getActivity()!=null){
            if(!mOtherStatusBarColorCaptured){
                // Records the colour the window had before this page was first shown, which
                // onPageUnSelected restores.
                mOtherStatusBarColor = getActivity().getWindow().getStatusBarColor();
                mOtherStatusBarColorCaptured = true;
            }
            getActivity().getWindow().setStatusBarColor(Color.parseColor("#08264E"));
        }

        super.onPageSelected();
    }

    @Override
    protected void onPageUnSelected(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && getActivity()!=null) {
            // If no colour was ever captured, the status bar is left as it is.
            if(mOtherStatusBarColorCaptured) {
                getActivity().getWindow().setStatusBarColor(mOtherStatusBarColor);
            }
        }

        super.onPageUnSelected();
    }

    @Override
    public void refresh() {
        super.refresh();
        // 5 * 60 * 1000 = 300000 ms, the throttle interval for the network refresh;
        // super.refresh() runs on every call.
        ThrottleHelper.invoke(TAG, "refreshOnline", 5 * 60 * 1000, new Runnable() {
            @Override
            public void run() {
                refreshOnline();
            }
        });
    }

    @Override
    protected void refreshMenus() {
        // Returns early before the view and adapter exist or after the fragment is detached.
        if(!isAdded() || mGridViewAdapter == null){
            return;
        }
        List<MenuItem> validItems = new ArrayList<>();
        List<MenuItem> menuItems = getMenuItems();
        if(menuItems == null){
            menuItems = new ArrayList<>();
        }

        // Rebuilt on each refresh; if two items share a push key, the later one replaces the
        // earlier.
        mMenuKey4PushAndMenuItemMap.clear();
        for(MenuItem menuItem: menuItems){
            mMenuKey4PushAndMenuItemMap.put(menuItem.MenuKey4Push, menuItem);
            refreshTopButtons_getValidItem(validItems, menuItem);
        }

        // Pad with empty items so the last grid row is full
        if (menuItems.size() % DEFAULT_COLUMNS_NUM != 0) {
            int needNum = (menuItems.size() / DEFAULT_COLUMNS_NUM + 1) * DEFAULT_COLUMNS_NUM - menuItems.size();
            if (needNum != 0) {
                for (int i = 0; i < needNum; i++) {
                    menuItems.add(new MenuItem());
                }
            }
        }
        mGridViewAdapter.setOriginalItems(menuItems);
        mGridViewAdapter.refresh();

        refreshTopButtons(validItems);

        refreshVehicleStatusBar();
    }

    /**
     * Checks run in order and the first permission held wins: YWYSY uses the presale call, PSYSY
     * the car-sale call, and WDZB requestWDZB. Any other role hides the block and loads the
     * personal visit report.
     */
    private void refreshOnline() {
        if(MenuPermissionConfig.isCurrentRoleHaveMenu("YWYSY")){
            mLayoutTodayData.setVisibility(View.VISIBLE);
            loadHomeData("VehicleCall.VSFAData.GetTurnoverForPresale");
        } else if(MenuPermissionConfig.isCurrentRoleHaveMenu("PSYSY")){
            mLayoutTodayData.setVisibility(View.VISIBLE);
            loadHomeData("VehicleCall.VSFAData.GetTurnoverForCarsale");
        } else if(MenuPermissionConfig.isCurrentRoleHaveMenu("WDZB")){
            mLayoutTodayData.setVisibility(View.VISIBLE);
            requestWDZB();
        } else {
            mLayoutTodayData.setVisibility(View.GONE);
            // This fallback writes only the rate, the progress and the visited count; the other
            // fields keep whatever they last showed.
            AsyncGetInterface.OnAsyncGetInterfaceCompletedListener listener = new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse>() {
                @Override
                public void onAsyncGetInterfaceCompleted(InterfaceResponse entity) {
                    if (entity == null) {
                        return;
                    }
                    if (entity.isResultHadError()) {
                        return;
                    }
                    if(TextUtils.isEmpty(entity.Data.toString())){
                        ToastEx.makeTextAndShowShort(R.string.label_info_NotGetCustomerInfo);
                        return;
                    }
                    // Example: a rate of 0.25 becomes 25, shown as "25%" after rounding to two
                    // places and set as progress 25; a rate that does not parse falls back to 0.
                    float 今日拜访率 = Utils.obj2float(entity.Data.TodayVisitRate, 0f);
                    txv_今日拜访率.setText(String.format("%s%%", NumberUtils.getRoundPoint(今日拜访率 * 100, 2)));
                    pgb_今日拜访率.setProgress(今日拜访率 * 100);
                    txv_今日已拜访.setText(NumberUtils.getInt(entity.Data.TodayVisits));
                }
            };
            new AsyncGetInterface<>(getActivity(), "Report.Personal.Visit", listener, InterfaceResponse.class).setIsShowDialog(false).execute();
        }
    }

    /**
     * Three cases. No items: the header buttons lose their top margin and btn3 and btn4 are
     * hidden. One item: btn3 shows it with a 96 dp bottom margin and btn4 is hidden. More items:
     * the header buttons get 14 dp top margins, and btn3 and btn4 show the first two items with 70
     * dp offsets. Any items past the second are not shown.
     */
    private void refreshTopButtons(List<MenuItem> validItems) {
        if(validItems.isEmpty()){
            if(btnLeft2!=null){
                ViewUtils.setMarginTop(btnLeft2, 0);
            }
            if(btnRight2!=null){
                ViewUtils.setMarginTop(btnRight2, 0);
            }
            if(btn3!=null){
                btn3.setVisibility(View.GONE);
            }
            if(btn4!=null){
                btn4.setVisibility(View.GONE);
            }
        }
        if(validItems.size()==1){
            if(btnLeft2!=null){
                ViewUtils.setMarginTop(btnLeft2, 0);
            }
            if(btnRight2!=null){
                ViewUtils.setMarginTop(btnRight2, 0);
            }
            if(btn3!=null){
                btn3.setVisibility(View.VISIBLE);
                ViewUtils.setMarginRight(btn3, 0);
                ViewUtils.setMarginBottom(btn3, ScreenUtils.dip2px(96));
                MenuItem menuItem = validItems.get(0);
                btn3.setText(menuItem.getDisplayName());
                // The lambda captures this item, so the button keeps opening it until the next
                // refreshMenus rebinds it.
                btn3.setOnClickListener(v -> openMenu(requireContext(), menuItem));
            }
            if(btn4!=null){
                btn4.setVisibility(View.GONE);
            }
        }
        if(validItems.size()>1){
            if(btnLeft2!=null){
                ViewUtils.setMarginTop(btnLeft2, ScreenUtils.dip2px(14));
            }
            if(btnRight2!=null){
                ViewUtils.setMarginTop(btnRight2, ScreenUtils.dip2px(14));
            }

            if(btn3!=null){
                btn3.setVisibility(View.VISIBLE);
                ViewUtils.setMarginRight(btn3, ScreenUtils.dip2px(70));
                ViewUtils.setMarginBottom(btn3, ScreenUtils.dip2px(70));
                MenuItem menuItem = validItems.get(0);
                btn3.setText(menuItem.getDisplayName());
                btn3.setOnClickListener(v -> openMenu(requireContext(), menuItem));
            }

            if(btn4!=null){
                btn4.setVisibility(View.VISIBLE);
                ViewUtils.setMarginLeft(btn4, ScreenUtils.dip2px(70));
                ViewUtils.setMarginBottom(btn4,ScreenUtils.dip2px(70));
                MenuItem menuItem = validItems.get(1);
                btn4.setText(menuItem.getDisplayName());
                btn4.setOnClickListener(v -> openMenu(requireContext(), menuItem));
            }
        }
    }

    /**
     * A blank push key returns before contains is called, which also keeps a null key from
     * reaching contains.
     */
    private void refreshTopButtons_getValidItem(List<MenuItem> validItems, MenuItem menuItem) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(menuItem.MenuKey4Push)) {
            return;
        }

        if (menuItem.MenuKey4Push.contains("/TaskCenter.dist/")){
            validItems.add(menuItem);
        }
    }

    /**
     * Holds the fields used by both statistics paths: loadHomeData reads VisitRate, TrueVisit,
     * SurplusVisit, OrderNum and SumAmount, while the fallback report reads TodayVisitRate and
     * TodayVisits.
     */
    private static class InterfaceResponse extends AsyncBaseEntity<InterfaceResponse.ResponseParams> {
        static class ResponseParams {
            String TrueVisit;
            String SurplusVisit;
            String VisitRate;
            String OrderNum;
            String SumAmount;
            String TodayVisits;
            String TodayVisitRate;
        }
    }

    /**
     * apiName is chosen by refreshOnline. The request shows no progress dialog, and a null or
     * error result returns without changing the display. On success all five figures are written,
     * with the amount formatted through getPrice and the counts through getInt.
     */
    private void loadHomeData(String apiName){
        AsyncGetInterface.OnAsyncGetInterfaceCompletedListener listener = new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(InterfaceResponse entity) {
                if (entity == null) {
                    return;
                }
                if (entity.isResultHadError()) {
                    return;
                }
                if(TextUtils.isEmpty(entity.Data.toString())){
                    ToastEx.makeTextAndShowShort(R.string.label_info_NotGetCustomerInfo);
                    return;
                }
                float 今日拜访率 = Utils.obj2float(entity.Data.VisitRate, 0f);
                txv_今日拜访率.setText(String.format("%s%%", NumberUtils.getRoundPoint(今日拜访率 * 100, 2)));
                pgb_今日拜访率.setProgress(今日拜访率 * 100);
                txv_今日已拜访.setText(NumberUtils.getInt(entity.Data.TrueVisit));
                txv_今日未拜访.setText(NumberUtils.getInt(entity.Data.SurplusVisit));
                txv_今日订单数.setText(NumberUtils.getInt(entity.Data.OrderNum));
                txv_今日成交额.setText(NumberUtils.getPrice(entity.Data.SumAmount));
            }
        };
        AsyncGetInterface<MyHomeFragment.InterfaceResponse> getInterface = new AsyncGetInterface<>(getActivity(), apiName, listener, MyHomeFragment.InterfaceResponse.class);
        getInterface.setIsShowDialog(false);
        getInterface.execute();
    }
    /**
     * Used for the WDZB role. It relabels the lower three statistics and fills them with month
     * visits, added customers and customer count, set as raw strings without number formatting. A
     * request error is shown as a toast with the exception message.
     */
    private void requestWDZB(){
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseForWDZB>()
                .setActionName("Report.CustomerVisits.CustomerVisitResult")
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception e) {
                        ToastEx.show(e.getMessage());
                    }
                })
        .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<ApiResponseForWDZB>() {
            @Override
            public void onRequestSuccess(@NonNull ApiResponseForWDZB response) {
                // These labels are set only on this path; the other data sources write values but
                // leave the label texts alone.
                txvLabel_今日未拜访.setText(TextUtils.getString(R.string.z2188));
                txvLabel_今日订单数.setText(TextUtils.getString(R.string.z2013));
                txvLabel_今日成交额.setText(TextUtils.getString(R.string.z2189));

                float 今日拜访率 = Utils.obj2float(response.Data.VisitRate, 0f);
                txv_今日拜访率.setText(String.format("%s%%", NumberUtils.getRoundPoint(今日拜访率 * 100, 2)));
                pgb_今日拜访率.setProgress(今日拜访率 * 100);
                txv_今日已拜访.setText(response.Data.TodayVisits);
                txv_今日未拜访.setText(response.Data.MonthVisits);
                txv_今日订单数.setText(response.Data.AddCustomer);
                txv_今日成交额.setText(response.Data.CountCustomer);
            }
        })
        .requestAsync(ApiResponseForWDZB.class);
    }

    // Swaps the base menu layout for the home page layout
    static class LayoutInflaterEx extends LayoutInflater{
        /**
         * The wrapped inflater does all the real inflation; this class only redirects one layout
         * id.
         */
        private final LayoutInflater mLayoutInflater;

        public LayoutInflaterEx(LayoutInflater layoutInflater) {
            // LayoutInflater's copy constructor keeps the original inflater's context.
            super(layoutInflater, layoutInflater.getContext());
            mLayoutInflater = layoutInflater;
        }

        @Override
        public LayoutInflater cloneInContext(Context newContext) {
            // Returns a clone of the wrapped inflater, so an inflater cloned this way no longer
            // substitutes the home layout.
            return mLayoutInflater.cloneInContext(newContext);
        }

        @Override
        public View inflate(@LayoutRes int resource, @Nullable ViewGroup root, boolean attachToRoot) {
            // Only the base menu layout is redirected; every other resource passes through
            // unchanged.
            if (resource == R.layout.work_menu_fragment) {
                return mLayoutInflater.inflate(R.layout.work_menu_fragment_my_home, root, attachToRoot);
            }
            return mLayoutInflater.inflate(resource, root, attachToRoot);
        }
    }

    static class GridViewAdapterEx2 extends GridViewAdapterEx{
        public GridViewAdapterEx2(Context context, List<MenuItem> modules) {
            super(context, modules);
            // Set after the base constructor runs, so it applies to item views created later
            // rather than during construction.
            mItemLayoutResId = R.layout.work_menu_fragment_my_home_item;
        }

        @Override
        public View getView(int position, @NonNull View convertView, ViewGroup parent, @NonNull MenuItem item) {
            // The base class binds the cell first, then the second info line is hidden again on
            // every bind, recycled cells included.
            View view = super.getView(position, convertView, parent, item);
            convertView.findViewById(R.id.txvModuleInfo2).setVisibility(View.GONE);
            return view;
        }
    }

    /**
     * Response type for requestWDZB, which reads these string fields through response.Data.
     */
    public static class ApiResponseForWDZB extends AsyncBaseEntity<ApiResponseForWDZB> {
        public String VisitRate;
        public String TodayVisits;
        public String MonthVisits;
        public String AddCustomer;
        public String CountCustomer;
        }
}
