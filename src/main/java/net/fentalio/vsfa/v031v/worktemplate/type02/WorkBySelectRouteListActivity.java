/*
 * Lists the routes a user can choose for the day and opens the detail screen for the tapped route.
 * onCreate first runs the Route module download; its callback either jumps to the planned-route
 * customer list when RouteSelectedManager reports a route chosen today outside select mode, or
 * checks local route-customer data for gaps, runs a full sync if any are found, and then builds
 * the list. Routes are sorted by their stored day gap, with routes lacking one ranked at the
 * maxDate limit. When the detail screen returns RESULT_OK, this screen passes the result on and
 * closes.
 */
package net.fentalio.vsfa.v031v.worktemplate.type02;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.OnSyncTaskFinishedListener;
import net.fentalio.vsfa.v020v.sync.SyncFullService;
import net.fentalio.vsfa.v031v.worktemplate.RouteEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v031v.worktemplate.type01.CustomerListPlanRouteActivity;

/**
 * 按选线拜访 路线列表页
 */
public class WorkBySelectRouteListActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    public static final String EXTRA_KEY_STR_SELECTED_ROUTE_TYPE = "选择的当日需要拜访的路线种类";
    public static final String EXTRA_KEY_STR_WORKTEMPLATE_ID = "当前工作模板TID";
    /**
     * Template TID from the JSON extra; stays null in select mode when no template was passed.
     */
    private String workTemplateID = null;
    /**
     * Limit from CM01_LesseeCM.getMaxLimitedDate, kept as text and parsed as an int both for
     * sorting and for the red overdue label.
     */
    private String maxDate;

    /**
     * Reacts to any request code; the detail screen sets RESULT_OK after saving the route, so both
     * screens close together and the data, possibly null, goes to this screen's caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            this.finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_by_select_route_list);

        // When this check is true the screen stops here, leaving only its layout set.
        if (MenuPermissionConfig.isCheXiaoNotChuCheOrDataNotDownloaded(this, true)) {
            return;
        }
        ((TextView) findViewById(R.id.txvTitle)).setText("线路选择");
        findViewById(R.id.btnLeft).setOnClickListener(this);
        final MS137_WorkTemplateEntity workTemplateEntity = JsonUtils.fromJson(getIntent().getStringExtra("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
        final boolean isSelectMode = getIntent().getBooleanExtra("SelectMode", false);
        // Outside select mode a template is required; without one the screen shows an error and
        // closes.
        if (workTemplateEntity == null && !isSelectMode) {//理论上不应该出现
            ToastEx.showLong("出现未知异常,请重新打开当前页面.");
            LogEx.e(WorkBySelectRouteListActivity.class.getSimpleName(), "理论上应该不会出现MS137_WorkTemplateEntity == null");
            finish();
            return;
        }
        workTemplateID = workTemplateEntity == null ? null : workTemplateEntity.getTID();

        maxDate = CM01_LesseeCM.getMaxLimitedDate();

        getListView(R.id.listview).setOnItemClickListener(this);
        getListView(R.id.listview).setEmptyView(findViewById(android.R.id.empty));
        // The callback does the rest of the screen's work after the Route module download step.
        SyncTaskManager.startDownloadModuleData(mContext, "Route", new Runnable() {
            public void run() {
                //处理线路,门店  数据
                if (!isSelectMode && RouteSelectedManager.isHadSelectedRouteToday(workTemplateID)) {
                    Intent intent = new Intent(mActivity, CustomerListPlanRouteActivity.class);
                    intent.putExtras(BundleHelper.getArgs(mActivity));
                    startActivity(intent);
                } else {
                    // Counts route-customer rows whose customer is missing, deleted or disabled,
                    // or that have no live customer-user link; a route row whose customer has
                    // IsEnabled 0 finds no match in the first join, so C.TID is null and the row
                    // is counted. Any count above zero triggers a full sync before the list is
                    // shown, and a failed sync closes the screen.
                    int validCustomersCount = Utils.obj2int(DBHelper.getStringByArgs("SELECT COUNT(DISTINCT R.TID) FROM RS14_Route_Customer AS R \n" +
                            "LEFT JOIN MS07_Customer AS C ON C.IsDelete=0 \n" +
                            "AND C.IsEnabled=1 \n" +
                            "AND C.TID = R.CustomerID \n" +
                            "LEFT JOIN RS07_Customer_User AS CU ON CU.IsDelete = 0 \n" +
                            "AND CU.CustomerID = R.CustomerID\n" +
                            "WHERE R.IsDelete = 0 \n" +
                            "AND (C.TID IS NULL OR CU.TID IS NULL)", new String[0]), 0);
                    if (validCustomersCount > 0) {
                        //客户数量不一致,说明数据不完整,因此自动执行一次全量同步
                        ToastEx.makeTextAndShowShort("数据不够,额外同步中");
                        LogEx.w(mActivity.getClass().getSimpleName(), "检测到 RS14_Route_Customer OR RS07_Customer_User 表的数据量和 MS07_Customer 数量不一致时,自动触发全部数据同步.");
                        SyncFullService.startFullSyncWithDialog(mActivity, new OnSyncTaskFinishedListener() {
                            @Override
                            public void onTaskFinished(boolean isSuccess) {
                                if (isSuccess) {
                                    showRouteList();
                                } else {
                                    ToastEx.makeTextAndShowShort("额外数据同步失败,请稍后再试");
                                    mActivity.finish();
                                }
                            }
                        });
                    } else {
                        showRouteList();
                    }
                }
            }

            // For each route, fills the customer count and the day gap from
            // get_route_visit_date_list for this template, using an empty string when that returns
            // null, then sorts ascending. Empty gaps sort as maxDate: with maxDate "30" and gaps
            // "3", "" and "10" the keys are 3, 30 and 10, giving the order 3, 10, then the route
            // with no gap. obj2int is given 0 as its fallback for text it cannot convert.
            private void showRouteList() {
                List<RouteEntity> lst = new RouteEntity.RouteDao(mContext).getRouteList();

                for (RouteEntity bean : lst) {
                    //计算当天的线路包含门店数量
                    bean.setCustomerCount(new WorkCustomerEntity.DAO(mContext).getCustomerListDetailByRouteId(bean.getTID()).size() + "");

                    RouteEntity entity = new RouteEntity.RouteDao(mContext).get_route_visit_date_list(workTemplateID, bean.getTID());
                    if (entity == null) {
                        bean.setDayDiff("");
                    } else {
                        bean.setDayDiff(entity.getDayDiff());
                    }
                }
                Collections.sort(lst, new Comparator<RouteEntity>() {
                    public int compare(RouteEntity entity, RouteEntity t1) {
                        String left = entity.getDayDiff();
                        String right = t1.getDayDiff();
                        left = TextUtils.isEmpty(entity.getDayDiff()) ? maxDate : left;
                        right = TextUtils.isEmpty(t1.getDayDiff()) ? maxDate : right;

                        return Integer.compare(Utils.obj2int(left, 0), Utils.obj2int(right, 0));
                    }
                });
                getListView(R.id.listview).setAdapter(new InnerAdapter(mContext, lst));
            }
        });
    }

    /**
     * 线路数据(MS20_Route)不是今天同步的时提示先同步,并返回true
     */
    public static boolean isRouteInfoLastSyncTimeout(Activity activity) {
        // Compares only the leading ten characters of the last MS20_Route sync time and of the
        // current DB time, so any sync earlier the same day passes. A value shorter than ten
        // characters, such as an empty one, counts as out of date and shows the message.
        String lastSyncTime = TextUtils.valueOfNoNull(DBHelper.getStringByArgs(
                "SELECT MAX(f_last_sync_time) FROM t_sync_table_time WHERE f_table_name = ?1", "MS20_Route"));
        if (lastSyncTime.length() >= 10 && lastSyncTime.substring(0, 10).equals(VSfaInnerClock.getCurrentDateTime4DB().substring(0, 10))) {
            return false;
        }
        LogEx.w(WorkBySelectRouteListActivity.class.getSimpleName(), "isRouteInfoLastSyncTimeout", lastSyncTime);
        MessageUtils.showOkMessageBox(activity, "", "线路数据不是今天同步的,请先同步线路数据后再选择线路.");
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the base class teardown, handing over to SyncFullService's on-destroy sync
        // entry.
        SyncFullService.startFullSyncWithDialogWhenOnDestroy();
    }

    /**
     * Forwards every extra this screen received, then adds the tapped route's TID, name and type
     * plus the template TID; request code 1 is not checked in onActivityResult.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent(this, WorkBySelectRouteDetailActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        RouteEntity entity = (RouteEntity) adapterView.getAdapter().getItem(i);
        intent.putExtra(WorkBySelectRouteDetailActivity.EXTRA_KEY_STR_SELECTED_ROUTE_ID, entity.getTID());
        intent.putExtra(WorkBySelectRouteDetailActivity.EXTRA_KEY_STR_SELECTED_ROUTE_NAME, entity.getRouteName());
        intent.putExtra(WorkBySelectRouteDetailActivity.EXTRA_KEY_STR_SELECTED_ROUTE_TYPE, entity.getRouteType());
        intent.putExtra(EXTRA_KEY_STR_WORKTEMPLATE_ID, workTemplateID);
        startActivityForResult(intent, 1);
    }


    class InnerAdapter extends BaseAdapterEx3<RouteEntity> {

        public InnerAdapter(Context context, List<RouteEntity> items) {
            super(context, R.layout.work_by_select_route_list_item, items);
        }

        /**
         * Label cases with maxDate "30": a stored gap of 45 shows the red over-30-days text, and 5
         * shows "5天未拜访". With no usable gap (fallback -1), the database is asked for the days
         * between the route's ValidDate and today: 0 means added today and unvisited, 30 or more
         * shows the red text, other values show the days since it was added, and -1 leaves the
         * label empty.
         */
        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull RouteEntity entity) {
            holder.getTextView(R.id.txvRounteName).setText(entity.getRouteName());
            holder.getTextView(R.id.txvCustomerCount).setText(String.format("(%s)", entity.getCustomerCount()));
            int date = Utils.obj2int(entity.getDayDiff(), -1);
            if (date > -1) {
                if (date >= Utils.obj2int(maxDate, 0)) {
                    holder.getTextView(R.id.txvVisitDate).setText(Html.fromHtml(String.format("<font color=\"red\">超过%s天未拜访<font>", maxDate)));
                } else {
                    holder.getTextView(R.id.txvVisitDate).setText(String.format("%s天未拜访", date));
                }
            } else {
                // Both sides are reduced to a date at midnight before julianday, so the difference
                // is a whole number of days; ?1 is the route TID and ?2 the current DB time.
                String sql = "SELECT\n" +
                        "\t(\n" +
                        "\t\tjulianday( strftime( '%Y-%m-%d', datetime( date( substr( ?2, 1, 10 )), 'localtime' ) ) ) - julianday(\n" +
                        "\t\t\tdatetime(\n" +
                        "\t\t\t\tdate(\n" +
                        "\t\t\t\tsubstr( M.ValidDate, 1, 10 )))) \n" +
                        "\t) AS DayDiff \n" +
                        "FROM\n" +
                        "\tMS20_Route AS M\n" +
                        "\tWHERE M.TID = ?1";
                int dayDiff = Utils.obj2int(DBHelper.getStringByArgs(sql, new String[]{entity.getTID(), VSfaInnerClock.getCurrentDateTime4DB()}), -1);
                if (dayDiff == -1) {
                    holder.getTextView(R.id.txvVisitDate).setText("");
                } else {
                    if (dayDiff == 0) {
                        holder.getTextView(R.id.txvVisitDate).setText("今天新增未拜访");
                    } else {
                        if (dayDiff >= Utils.obj2int(maxDate, 0)) {
                            holder.getTextView(R.id.txvVisitDate).setText(Html.fromHtml(String.format("<font color=\"red\">超过%s天未拜访<font>", maxDate)));
                        } else {
                            holder.getTextView(R.id.txvVisitDate).setText(String.format("%s天前新增未拜访", dayDiff));
                        }
                    }
                }
            }
        }
    }
}
