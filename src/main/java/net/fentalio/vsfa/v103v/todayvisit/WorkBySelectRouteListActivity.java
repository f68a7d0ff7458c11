/*
 * Lets the user pick today's visit route from a list, or skips the list when a route is already
 * stored for today. On create it syncs the "Route" table group. Its callback then does one of
 * three things: forwards the stored route to the visit manager, starts a grouped or full sync when
 * route-customer links look inconsistent, or fills the list with routes and their customer counts.
 * Tapping a row sends the route's ID, name and type, along with the incoming extras, to the detail
 * screen and waits for a result. An OK result closes this screen as well.
 */
package net.fentalio.vsfa.v103v.todayvisit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v002v.entity.MS20_Route_Entity;
import net.fentalio.vsfa.v020v.sync.OnSyncTaskFinishedListener;
import net.fentalio.vsfa.v020v.sync.SyncFullService;
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;

public class WorkBySelectRouteListActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * The same literal is used as the route-type extra key in onItemClick, so the two must stay
     * equal.
     */
    public static final String EXTRA_KEY_STR_SELECTED_ROUTE_TYPE  = "选择的当日需要拜访的路线种类";
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is started here, and it is not checked: any OK result closes this
        // list along with the detail screen.
        if(resultCode == RESULT_OK)
        {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnLeft)
        {
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_by_select_route_list);
        ((TextView) findViewById(R.id.txvTitle)).setText(TextUtils.getString(R.string.z2191));
        // The wrapper delegates to this activity's onClick, where only btnLeft is handled.
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        getListView(R.id.listView).setOnItemClickListener(this);
        // The empty view stays visible until an adapter is set, and again whenever the route list
        // is empty.
        getListView(R.id.listView).setEmptyView(findViewById(android.R.id.empty));

        SyncTableGroupManager.startSyncWithDialog(mContext, "Route", new Runnable(){

            public void run() {
                // A route already stored for today short-circuits the list: extras are forwarded
                // with the route ID, and finishing keeps Back from returning here.
                String routeID = CustomerListFragment_RouteSelected.getState().getTodaySelectedRouteId();
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(routeID))
                {
                    Intent intent = new Intent(mContext, TodayVisitManagerActivity_RouteSelected.class);
                    intent.putExtras(getIntent());
                    intent.putExtra("选择的当日需要拜访的路线ID",routeID);
                    startActivity(intent);
                    finish();
                    return;
                }
                else{
                    // Filters sit in the ON clauses, so a route-customer row whose customer is
                    // deleted, disabled or missing, or has no active customer-user link, gets a
                    // null C.TID or CU.TID and is counted. For example, a row pointing at a
                    // customer with IsEnabled=0 adds 1.
                    String sql =
                            "SELECT COUNT(DISTINCT R.TID) FROM RS14_Route_Customer AS R \n"+
                                    "LEFT JOIN MS07_Customer AS C ON C.IsDelete=0 \n"+
                                    "AND C.IsEnabled=1 \n"+
                                    "AND C.TID = R.CustomerID \n"+
                                    "LEFT JOIN RS07_Customer_User AS CU ON CU.IsDelete = 0 \n"+
                                    "AND CU.CustomerID = R.CustomerID\n"+
                                    "WHERE R.IsDelete = 0 \n"+
                                    "AND (C.TID IS NULL OR CU.TID IS NULL)";
                    // A null or non-numeric query result falls back to 0, which skips the sync.
                    int counter = Utils.obj2int(
                            DBHelper.getStringByArgs(
                                    sql, new String[0]
                            ),0);
                    // After a successful sync the list is built from refreshed data; a failed sync
                    // shows a toast and closes the screen.
                    if(counter>0){
                        LogEx.w(mActivity.getClass().getSimpleName(),"检测到 RS14_Route_Customer OR RS07_Customer_User 表的数据量和 MS07_Customer 数量不一致时,自动触发全部数据同步.");
                        OnSyncTaskFinishedListener onSyncTaskFinishedListener = new OnSyncTaskFinishedListener(){
                            @Override
                            public void onTaskFinished(boolean isSuccess) {
                                if(isSuccess) {
                                    showRouteList();
                                }
                                else{
                                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1645));
                                    mActivity.finish();
                                }
                            }
                        };
                        // Both sync paths report through the same listener.
                        if(SyncTableGroupManager.isEnabled())
                            SyncTableGroupManager.startSyncWithDialog(mContext,"拜访",onSyncTaskFinishedListener);
                        else
                            SyncFullService.startFullSyncWithDialog(mActivity,onSyncTaskFinishedListener);
                        // Returning here keeps the list from being built from stale data before
                        // the sync finishes.
                        return;
                    }
                }
                showRouteList();
            }
            private void showRouteList() {
                // Each route runs its own customer query, so the cost grows with the number of
                // routes.
                List<MS20_Route_Entity> routeList = new MS20_Route_Entity.Dao(mContext).getRouteList();
                for (MS20_Route_Entity entity : routeList) {
                    int customerCount = new WorkCustomerEntity.DAO(mContext).getCustomerListDetailByRouteId(entity.getTID()).size();
                    // The count is stored as text because the adapter formats it straight into the
                    // row.
                    entity.setCustomerCount(customerCount+"");
                }
                getListView(R.id.listView).setAdapter(new InnerAdapter(mContext, routeList));
            }
        },null);
        MenuPermissionConfig.isCheXiaoNotChuCheOrDataNotDownloaded(this,true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tap is ignored when this shared check reports that route info has not been synced
        // recently enough.
        if(net.fentalio.vsfa.v031v.worktemplate.type02.WorkBySelectRouteListActivity.isRouteInfoLastSyncTimeout(mActivity))
            return;
        Intent intent = new Intent(this, WorkBySelectRouteDetailActivity.class);
        // Extras are copied only when present, unlike the forward in onCreate, which copies them
        // from the whole intent.
        if(getIntent().getExtras() != null)
        {
            intent.putExtras(getIntent().getExtras());
        }

        MS20_Route_Entity entity = (MS20_Route_Entity) parent.getAdapter().getItem(position);
        intent.putExtra("选择的当日需要拜访的路线ID", entity.getTID());
        intent.putExtra("选择的当日需要拜访的路线NAME", entity.getRouteName());
        intent.putExtra("选择的当日需要拜访的路线种类", entity.getRouteType());
        startActivityForResult(intent, 1);
    }

    class InnerAdapter extends BaseAdapterEx3<MS20_Route_Entity> {

        public InnerAdapter(Context context, List<MS20_Route_Entity> dataList) {
            super(context, R.layout.work_by_select_route_list_item, dataList);
        }

        @Override
        public void convertView(ViewHolder holder, final MS20_Route_Entity entity) {
            holder.getTextView(R.id.txvRounteName).setText(entity.getRouteName()); // 路线名称
            // The count is wrapped in parentheses, so 12 customers shows as "(12)".
            holder.getTextView(R.id.txvCustomerCount).setText(String.format("(%s)", entity.getCustomerCount())); // 客户数
            // The visit-date field of the shared row layout is hidden in this list.
            holder.getTextView(R.id.txvVisitDate).setVisibility(View.GONE);
        }
    }
}
