/*
 * Builds and shows today's route-visit customer list for one work template, then starts a visit
 * for the customer the user picks. getCustomerEntityList assembles the list from the local
 * database in a fixed order: the unfinished visit, pending deliveries, unvisited planned or route
 * customers, visited customers, and optional external-system customers. reload fills the shared
 * mEntitys list under its own lock, and location fixes re-sort that list by distance. Background
 * helpers refilter the adapter when they finish. A pick runs through onCustomerClick, startVisit,
 * startVisitNow and WorkStepManagerActivity, and the user can also cancel today's route, which
 * soft-deletes rows, queues an upload and closes the screen.
 */
package net.fentalio.vsfa.v031v.worktemplate.type01;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationManager;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.WebApi4GetCustomersOtherInfo;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v002v.entity.MS20_Route_Entity;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v003v.component.QRCode;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v009v.float_helper.FloatHelper;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v020v.sync.SyncUploadProgressMonitor;
import net.fentalio.vsfa.v030v.main.FinishDailyWorkModel;
import net.fentalio.vsfa.v031v.worktemplate.QuanMaManager;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepState;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitedDownLoadCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitingCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.WebApi4GetSampleImage;
import net.fentalio.vsfa.v031v.worktemplate.type02.RouteSelectedManager;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.WebApi4OtherSysCus;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromRouteVisitActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListWithStatusAdapter2;
import net.fentalio.vsfa.v102v.customer.list.CustomerListWithStatusAdapter4OtherSysCus;
import net.fentalio.vsfa.v102v.customer.list.OtherSysCustomersManager;
import net.fentalio.vsfa.v102v.customer.list.OtherSysCustomersWebActivity4MeiTuan;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapActivity;
import net.fentalio.vsfa.v102v.customer.map.CustomerMapCallBack;
import net.fentalio.vsfa.v108v.proof.WorkProofMenuActivity;
import net.fentalio.vsfa.v109v.jmlb.setting.TS115_IdentityVerificationEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;
import net.fentalio.vsfa.v129v.jmlmp.GaoJiDutyAndBabyMomCustomerListActivity;
import net.fentalio.vsfa.v129v.jmlmp.GaoJiDutyAndBabyMomManager;
import net.fentalio.vsfa.v134v.bu.BUManager;

/** 线路拜访
 * */
public class CustomerListPlanRouteActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, LocationReceivedListener {
    /**
     * Built in onCreate from the template TID and read by getCustomerEntityList and startVisitNow,
     * so neither may run before onCreate sets it; it supplies the customer, route and plan-route
     * IDs of a visit that was left unfinished.
     */
    protected WorkStepState mLastVisitState;
    /**
     * Cache for getSelectRouteId: null means not yet computed, and an empty string means there is
     * no route (a work type other than "02", or no route stored for today).
     */
    public String mSelectRouteId;
    /**
     * Parsed lazily from the activity arguments by getMS137_WorkTemplateEntity; stays null when
     * the argument key is absent.
     */
    private MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;
    /**
     * Route name shown in the title and placed in the re-select confirmation text.
     */
    private CharSequence mCurrentVisitRouteName;
    /**
     * Created once in onCreate over mEntitys; refresh redraws rows, and refilter is the call made
     * after list contents or extra data change.
     */
    protected CustomerListWithStatusAdapter2 mInnerAdapter;
    /**
     * Backing list shared with the adapter; reloadWithNoOtherSysCusInvoke and
     * onReceivedValidLocation change it inside synchronized (mEntitys).
     */
    protected final ArrayList<WorkCustomerEntity> mEntitys = new ArrayList<>();

    /**
     * Customer IDs visited today, refreshed on every reload; startVisitNow uses it for the
     * visit-only-once rule.
     */
    private final List<String> mHadVisitedCustomerList = new ArrayList<>();



    /**
     * Builds a fresh list on each call and updates the counter texts and the route-cancel button
     * as side effects. The order is: resumed visit, customers waiting for delivery, unvisited
     * customers, visited customers, then external customers, so each group keeps its block before
     * location sorting.
     */
    public List<WorkCustomerEntity> getCustomerEntityList() {
        List<WorkCustomerEntity> workCustomerEntityList = new ArrayList<>();

        //如果存在未完成的拜访，则添加到第一个显示
        String lastVisitCustomerID = TextUtils.valueOfNoNull(mLastVisitState.getLastVisitCustomerID());
        // An unfinished visit gets back its outline flag and its route and plan-route IDs from the
        // saved state, so opening it resumes with the same context.
        WorkCustomerEntity workCustomerEntity = WorkCustomerEntity.DAO().getVisitingCustomer(lastVisitCustomerID);
        if (workCustomerEntity != null) {
            workCustomerEntity.setIsOutLine(mLastVisitState.getLastVisitCustomerIsOutLine() ? "1" : "0");
            String lastVisitRouteID = mLastVisitState.getLastVisitRouteID();
            workCustomerEntity.setRouteID(lastVisitRouteID);
            String lastVisitPlanRouteID = mLastVisitState.getLastVisitPlanRouteID();
            workCustomerEntity.setRoutePlanID(lastVisitPlanRouteID);
            workCustomerEntityList.add(workCustomerEntity);
        } else {
            // With no saved unfinished visit, a visiting record tied to this template is used
            // instead, stamped with the last known location so its distance can be computed.
            String tid = getMS137_WorkTemplateEntity().getTID();
            workCustomerEntity = WorkStepVisitingCustomerState.getVisitingWorkCustomerEntityByMs137Id(tid);
            if (workCustomerEntity != null) {
                workCustomerEntity.setCurrentLocation(mLocation);
                workCustomerEntityList.add(workCustomerEntity);
            }
        }

        // Map keyed by customer ID; it stays empty when delivery with route visit is off, and the
        // tenant flag chooses between the V5 query and the older one.
        Map<String, WorkCustomerEntity> waitDeliverMap;
        if (CM01_LesseeCM.isEnableDeliverWithRouteVisit()) {
            if (CM01_LesseeCM.isEnableV5_NewDelivery()) {
                waitDeliverMap = WorkCustomerEntity.DAO().getCustomerListOfNeedDeliverV5("");
            } else {
                waitDeliverMap = WorkCustomerEntity.DAO().getCustomerListOfNeedDeliver("");
            }
        } else {
            waitDeliverMap = new HashMap<>();
        }

        //配送排在正在拜访后面
        if (waitDeliverMap.size() > 0) {
            // If the visiting customer also waits for delivery, that map entry is skipped so the
            // customer appears only once, at the top.
            if ((workCustomerEntity == null) || !waitDeliverMap.containsKey(workCustomerEntity.getCustomerID())) {
                workCustomerEntityList.addAll(waitDeliverMap.values());
            } else {
                for (Map.Entry<String, WorkCustomerEntity> entry : waitDeliverMap.entrySet()) {
                    if (!entry.getKey().equals(workCustomerEntity.getCustomerID())) {
                        workCustomerEntityList.add(entry.getValue());
                    }
                }
            }
        }

        //查找出已配送的排在未配送后面
        List<String> alreadyDeliverCustomerIdList;
        // Today's delivered customer IDs feed the counter visibility below and mark visited
        // entries as delivered.
        if (CM01_LesseeCM.isEnableDeliverWithRouteVisit()) {
            alreadyDeliverCustomerIdList = MS92_DeliveryOrderEntity.DAO.getTodayDeliveredCustomerIdList(getMS137_WorkTemplateEntityTID());
        } else {
            alreadyDeliverCustomerIdList = new ArrayList<>();
        }
        // The waiting count is shown whenever any delivery happened today; for example, 0 waiting
        // and 2 delivered still shows the line with 0.
        if (alreadyDeliverCustomerIdList.size() + waitDeliverMap.size() > 0) {
            getTextView(R.id.txvInfo4).setText(TextUtils.getString(R.string.info_not_delivered_count_short, waitDeliverMap.size()));
            getTextView(R.id.txvInfo4).setVisibility(View.VISIBLE);
        } else {
            getTextView(R.id.txvInfo4).setVisibility(View.GONE);
        }

        String workTypeKey = getMS137_WorkTemplateEntity().getWorkTypeKey();
        int planVisitCount = 0;
        List<WorkCustomerEntity> unVisitedCustomerList = null;
        // Key "01", or key "02" when the tenant flag allows, reads the planned customer list;
        // otherwise key "02" reads the selected route. Both queries exclude lastVisitCustomerID,
        // and customers already added from the delivery map are skipped to avoid duplicates.
        if ("01".equals(workTypeKey) || ("02".equals(workTypeKey) && CM01_LesseeCM.isEnableWorkTypeKey02IsOutLineFromMs19())){
            unVisitedCustomerList = WorkCustomerEntity.DAO().getPlannedCustomerListUnVisit(getMS137_WorkTemplateEntity().getTID(), "", lastVisitCustomerID);
            if (waitDeliverMap.size() > 0) {
                for (WorkCustomerEntity i : unVisitedCustomerList) {
                    if (!waitDeliverMap.containsKey(i.getCustomerID())) {
                        workCustomerEntityList.add(i);
                    }
                }
            } else {
                workCustomerEntityList.addAll(unVisitedCustomerList);
            }
            // The total comes from a separate count query rather than the unvisited list size, so
            // already visited planned customers are included.
            planVisitCount = WorkCustomerEntity.DAO.getPlannedCustomerListCount();
        } else if ("02".equals(workTypeKey)) {
            unVisitedCustomerList = WorkCustomerEntity.DAO().getCustomerListByRouteIdUnVisit(getMS137_WorkTemplateEntityTID(), getSelectRouteId(), "", lastVisitCustomerID);
            if (waitDeliverMap.size() > 0) {
                for (WorkCustomerEntity i : unVisitedCustomerList) {
                    if (!waitDeliverMap.containsKey(i.getCustomerID())) {
                        workCustomerEntityList.add(i);
                    }
                }
            } else {
                workCustomerEntityList.addAll(unVisitedCustomerList);
            }
            // Route total for the selected route, counted the same way as the planned total.
            planVisitCount = WorkCustomerEntity.DAO.getCustomerListCountByRouteId(getSelectRouteId());
        } else {
            // TODO: 处理其它类型的客户查询
            LogEx.w("未知的工作种类WorkTypeKey系统字典C071：" + getMS137_WorkTemplateEntity().getWorkTypeKey());
        }

        // Visited customers delivered today get status code 5, and each visit not marked outline
        // adds to planVisitedCount. Entries with a stored downloaded-customer JSON get their
        // contact and address fields overwritten from it.
        WorkStepVisitedDownLoadCustomerState visitedDownLoadCustomerState = new WorkStepVisitedDownLoadCustomerState();
        List<WorkCustomerEntity> hadVisitCustomerList = WorkCustomerEntity.DAO().getVisitedCustomerList(getMS137_WorkTemplateEntityTID());
        int planVisitedCount = 0;
        for (WorkCustomerEntity e : hadVisitCustomerList) {
            if (alreadyDeliverCustomerIdList.contains(e.getCustomerID())) {
                e.setVisitStatusCodeString(String.valueOf(5));
            }
            // Outline visits are excluded; for example, 3 visits with 1 outline gives
            // planVisitedCount 2.
            if (!e.isOutLine()) planVisitedCount++;
            // Only the six fields copied below are taken from the stored JSON; all other fields
            // keep their database values, and an empty or unparsable JSON changes nothing.
            String hadVisitDownloadCustomerJson = visitedDownLoadCustomerState.getHadVisitedDownCustomer(e.getCustomerID());
            if (!TextUtils.isEmpty(hadVisitDownloadCustomerJson)) {
                CustomerEntity customerEntity = JsonUtils.fromJson(hadVisitDownloadCustomerJson, CustomerEntity.class);
                if (customerEntity != null) {
                    //单独复制已下载客户的部分字段过来
                    e.setAddress(customerEntity.getAddress());
                    e.setContactor(customerEntity.getContactor());
                    e.setContactorTel(customerEntity.getContactorTel());
                     e.setContactorPhone(customerEntity.getContactorPhone());
                    e.setCustormerImage(customerEntity.getCustormerImage());
                    e.setCustomerNumber(customerEntity.getCustomerNumber());
                }

            }
        }
        // Visited customers go last, after every pending group.
        workCustomerEntityList.addAll(hadVisitCustomerList);

        // Planned total, in-plan visited, and all visited; the last also counts outline visits.
        getTextView(R.id.txvInfo1).setText(TextUtils.getString(R.string.info_plan_visit_count, planVisitCount));
        getTextView(R.id.txvInfo2).setText(TextUtils.getString(R.string.info_plan_visited_count, planVisitedCount));
        getTextView(R.id.txvInfo3).setText(TextUtils.getString(R.string.info_visited_count, hadVisitCustomerList.size()));

        //当计划拜访完完成时
        if (planVisitCount != 0 && planVisitedCount >= planVisitCount) {
            LogEx.i(getClass().getSimpleName(),
                    "线路拜访计划达百需要提醒工作完成",
                    "计划=",  planVisitCount,
                    "线内=",  planVisitedCount,
                    "拜访=", hadVisitCustomerList.size());
            FinishDailyWorkModel.setRouteVisitHadFinished();
            FloatHelper.autoShowWhenOnFinishVisitLastOne();
        }

        // 线路拜访时取消选线功能
        boolean isShowBtnDelete = CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer(
                "EnableReSelectRouteVisit",
                !BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao
        )
                && ("02".equals(getMS137_WorkTemplateEntity().getWorkTypeKey())
                && planVisitedCount==0
                && hadVisitCustomerList.isEmpty()
                && TextUtils.isEmptyOrOnlyWhiteSpace(lastVisitCustomerID));
        // The re-select-route button appears only when the setting allows it (its default depends
        // on a build flag), the work type is "02", nothing has been visited and no visit is
        // unfinished; when hidden, its click listener is removed.
        getView(R.id.bottomLine).setVisibility(isShowBtnDelete?View.VISIBLE:View.GONE);
        getView(R.id.btnDelete).setVisibility(isShowBtnDelete?View.VISIBLE:View.GONE);
        getView(R.id.btnDelete).setOnClickListener(!isShowBtnDelete?null:v -> onCancelSelectedRouteClick());

        // External customers go at the very end, and the info line is overwritten with their
        // count, replacing the delivery text set earlier, and forced visible.
        if (WebApi4OtherSysCus.isEnable()){
            List<WorkCustomerEntity> otherSysCusList = WebApi4OtherSysCus.getWorkCustomerEntityList();
            workCustomerEntityList.addAll(otherSysCusList);
            getTextView(R.id.txvInfo4).setText(TextUtils.getString(R.string.info_can_add_new_count, otherSysCusList.size()));
            getTextView(R.id.txvInfo4).setVisibility(View.VISIBLE);
        }


        // Returns a new list; the caller copies it into mEntitys under the lock.
        return workCustomerEntityList;
    }

    /**
     * Runs the stored visited-customer SQL with the template TID and the current database time,
     * returning a list of IDs.
     */
    public List<String> getHadVisitedCustomerIds(){
        return DBHelper.getStringList(DBHelper.getCursorByArgs(
                R.string.sql_get_visited_customer,
                new String[]{"0", "1", getMS137_WorkTemplateEntity().getTID(), VSfaInnerClock.getCurrentDateTime4DB()}));
    }

    protected MS137_WorkTemplateEntity getMS137_WorkTemplateEntity(){
        // Parsed only on the first call that finds the argument key; when the key is missing it
        // returns null and checks again on the next call.
        if (mMS137_WorkTemplateEntity == null && (BundleHelper.getArgs(this)).containsKey("当前工作模版Entity对应的JSON")){
            mMS137_WorkTemplateEntity = JsonUtils.fromJson(BundleHelper.getArgs(this).getString("当前工作模版Entity对应的JSON"),MS137_WorkTemplateEntity.class);
        }
        return mMS137_WorkTemplateEntity;
    }

    protected String getMS137_WorkTemplateEntityTID(){
        // Null-safe TID accessor used in queries and when starting the step manager.
        return getMS137_WorkTemplateEntity()==null?null:getMS137_WorkTemplateEntity().getTID();
    }

    /**
     * Computed once and cached. Work types other than "02" get an empty string; type "02" reads
     * today's selected route, and a blank result is logged and stored as an empty string.
     */
    public String getSelectRouteId(){
        if (mSelectRouteId!= null){
            return mSelectRouteId;
        }
        if (!getMS137_WorkTemplateEntity().getWorkTypeKey().equalsIgnoreCase("02")) {
            mSelectRouteId = "";
            return mSelectRouteId;
        }
        mSelectRouteId = RouteSelectedManager.getTodaySelectedRouteId(getMS137_WorkTemplateEntityTID());
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mSelectRouteId)) {
            LogEx.w("CustomerListFragment_RouteSelected", "线路拜访时未确定当天的线路ID【理论不会出现】");
            mSelectRouteId = "";
        }
        return mSelectRouteId;
    }

    /**
     * Starts from the last known fix and is replaced by each fix received; reload and the
     * external-customer request read it.
     */
    private LocationEx mLocation = LocationManager.getLastLocation();

    /**
     * Set when a fix arrives before the adapter exists and never cleared here; while it is true,
     * later fixes neither close the location client nor stop the refresh spinner.
     */
    private boolean isUnFinishedUpdateCurrentLocation = false;
    private BaiduLocation mBaiduLocation ;
    /**
     * Created in onCreate before any location request; error toasts appear only when GPS detail
     * mode is on. The client is closed in onPause and after a handled fix.
     */
    private void initBaiduLocation() {
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
    }

    /**
     * Runs the runnable directly unless four things all hold: the main-server flag is on, the work
     * type is "02", the role has the vehicle-proof menu, and the hour lies in one of two windows.
     * Inside a window with no clock-out record since the window start, a non-cancelable dialog
     * lets the user continue anyway or go file the proof.
     */
    public void isNeedCheLiangProof(BaseActivity mActivity,Runnable runnable) {
       if (!CM01_LesseeCM.getBoolOnlyFromMainServer("ShowDailyCheLiangProofTipDialog", false)){
           runnable.run();
           return;
       }

        if (!getMS137_WorkTemplateEntity().getWorkTypeKey().equalsIgnoreCase("02")) {
            runnable.run();
            return;
        }

        if (!MenuPermissionConfig.isCurrentRoleHaveMenu("GZJZ02_CL")){
            runnable.run();
            return;
        }

        Calendar currentCalendar = VSfaInnerClock.getCurrentCalendar();
        int hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
        // HOUR_OF_DAY values 10–12 or 15–17 pass, so 11:40 and 17:59 pass, while 13:05 and 9:59
        // return early.
        if (!(hour >= 10 && hour <= 12) && !(hour >= 15 && hour <= 17)) {
            runnable.run();
            return;
        }

        //当前时段内的打卡记录
        String count = DBHelper.getStringByArgs("select count(TID)\n" +
                "from MS135_ClockOutRecord\n" +
                "where RuleTypeKey = '02'\n" +
                "  and date(substr(ClockOutDate, 1, 10)) = date(substr(?1, 1, 10))\n" +
                "  and ClockOutTime >= ?2\n" +
                "  and ClockOutTime <= ?3\n" +
                "order by ClockOutDate, ClockOutTime desc\n" +
                "limit 1;", new String[]{VSfaInnerClock.getCurrentDateTime4DB(),hour>12?"15:00:00":"10:00:00",VSfaInnerClock.getCurrentDateTime("HH:mm:ss")});
        // The window start is 15:00:00 for hours after 12 and 10:00:00 otherwise, and the end is
        // now; at 16:20 the query counts today's type "02" records between 15:00:00 and 16:20. A
        // missing or non-numeric count becomes 0, which shows the dialog.
        if (Utils.obj2int(count,0)<=0) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(TextUtils.getString(R.string.j1001))
                    .setMessage(TextUtils.getString(R.string.f1018))
                    .setCancelable(false)
                    .setNegativeButton(TextUtils.getString(R.string.b1019), new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            // Continuing without proof resumes the pending visit flow.
                            runnable.run();
                        }
                    })
                    .setPositiveButton(TextUtils.getString(R.string.c1022), new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            // Opens the proof menu with the flag that auto-opens vehicle proof;
                            // the runnable is not called, so the visit does not start from here.
                            Intent intent = new Intent(mActivity, WorkProofMenuActivity.class);
                            intent.putExtra("是否自动打开车辆举证模块",true);
                            mActivity.startActivity(intent);
                        }
                    })
                    .show();
        } else {
            runnable.run();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches the three header buttons registered through OnNoRepeatClickListener in
        // onCreate.
        int id = v.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.imgBtnAdd) {
            // Passes the same activity arguments, so the nearby list sees the same work template.
            Intent intent = new Intent(this, CustomerListNearbyFromRouteVisitActivity.class);
            intent.putExtras(BundleHelper.getArgs(this));
            startActivity(intent);
        } else if (id == R.id.imgBtnSearch) {
            // Ignores cancelled results and empty selections. If the other-system customer manager
            // is off and whenIsNotMyCustomer returns true, that helper owns the flow and may call
            // onCustomerClick later through the lambda. Passing true skips the visit-only-once
            // check in startVisitNow.
            AvoidOnActivityResultListener listener = new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    if (resultCode != RESULT_OK) {
                        return;
                    }
                    CustomerEntity entity = CustomerListSelectModeActivity.getCustomerEntityFromIntentData(data);
                    if (entity == null) {
                        LogEx.w("selectCustomer", "onCustomerSelected", "entity == null");
                        return;
                    }
                    //非本人客户时由其处理后续流程
                    if (!GaoJiDutyAndBabyMomManager.isEnable()
                            && CustomerListNearbyFromRouteVisitActivity.whenIsNotMyCustomer(CustomerListPlanRouteActivity.this.mContext, entity,
                            () -> CustomerListPlanRouteActivity.this.onCustomerClick(WorkCustomerEntity.changeCustomer2WorkCustomerEntity(entity), true))) {
                        return;
                    }
                    CustomerListPlanRouteActivity.this.onCustomerClick(WorkCustomerEntity.changeCustomer2WorkCustomerEntity(entity), true);
                }
            };
            // Picks the customer picker by whether the GaoJi manager is enabled; both use the
            // template's popup range.
            if (GaoJiDutyAndBabyMomManager.isEnable()) {
                GaoJiDutyAndBabyMomCustomerListActivity.start(this, getMS137_WorkTemplateEntity().getPopRange(), listener);
            } else {
                CustomerListSelectModeActivity.start(this, getMS137_WorkTemplateEntity().getPopRange(), listener);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views, the adapter and location, then starts a location request; the list itself
        // is first filled in onResumeNow.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_plan_route);

        // Must come before the location requests below, which call beginGetLocation on this
        // client.
        initBaiduLocation();

        //显示当前选择的线路
        mLastVisitState = new WorkStepState(getMS137_WorkTemplateEntity().getTID());
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));

        // An empty route ID, as for non-"02" types, yields no name, and the title then falls back
        // to the template name.
        mCurrentVisitRouteName = MS20_Route_Entity.Dao.getCurrentVisitRouteName(getSelectRouteId());
        getTextView(R.id.txvTitle).setText(TextUtils.isEmptyOrOnlyWhiteSpace(mCurrentVisitRouteName) ? getMS137_WorkTemplateEntity().getWorkTemplateName() : mCurrentVisitRouteName);
        // Side padding keeps the scrolling title clear of the header buttons.
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48), 0, ScreenUtils.dip2px(52), 0);
        //Marquee
        getTextView(R.id.txvTitle).setSingleLine(true);
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);//跑马灯样式
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);//设置跑马灯重复动画次数(负数则重复)
        // A marquee only scrolls while its TextView is focused or selected, so focus is enabled
        // here.
        getTextView(R.id.txvTitle).setFocusable(true);// 获取焦点
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);//在触摸模式下获得焦点，并√开启跑马灯


        getImageButton(R.id.imgBtnAdd).setOnClickListener(new OnNoRepeatClickListener(this));
        getImageButton(R.id.imgBtnAdd).setImageResource(R.drawable.ic_add_customer);

        getImageButton(R.id.imgBtnSearch).setOnClickListener(new OnNoRepeatClickListener(this));
        getImageButton(R.id.imgBtnSearch).setImageResource(R.drawable.ic_all_customer);

        getImageButton(R.id.imgBtnQr).setImageResource(R.drawable.ic_qrcode_white);
        getImageButton(R.id.imgBtnQr).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shows the visitor's QR info page in a web view with a title bar and no
                // fullscreen or landscape mode.
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", QRCode.getURL4MyInfoFromVisit());
                intent.putExtra("title", "");
                intent.putExtra("是否启用全屏", false);
                intent.putExtra("是否隐藏标题栏", false);
                intent.putExtra("是否使用横屏显示", false);
                startActivity(intent);
            }
        });

        getImageButton(R.id.imgBtnMap).setImageResource(R.drawable.ic_map_mode);
        getImageButton(R.id.imgBtnMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map gets the adapter's current items; its refresh callback reloads
                // synchronously and returns the rebuilt items converted to CustomerEntity, or null
                // when there are none.
                CustomerMapActivity.start(mActivity, mInnerAdapter.getItems(), new CustomerMapCallBack() {
                    @Override
                    public void onCustomerClick(@NonNull CustomerEntity entity) {
                        CustomerListPlanRouteActivity.this.onCustomerClick(WorkCustomerEntity.changeCustomer2WorkCustomerEntity(entity),true);
                    }

                    @Override
                    public List<CustomerEntity> onCustomerListNeedRefresh() {
                        reload();
                        return mInnerAdapter.getItems() == null ? null : WorkCustomerEntity.change2CustomerEntityList(mInnerAdapter.getItems());
                    }
                });
            }
        });

        // The adapter subclass is chosen by the same switch that makes getCustomerEntityList
        // append external customers.
        if (WebApi4OtherSysCus.isEnable()){
            mInnerAdapter = new CustomerListWithStatusAdapter4OtherSysCus(this, mEntitys);
        }else {
            mInnerAdapter = new CustomerListWithStatusAdapter2(this, mEntitys);
        }

        ListView listView = (ListView) findViewById(R.id.listView);
        // Shows the empty view when the adapter has no rows.
        listView.setEmptyView(findViewById(android.R.id.empty));

        listView.setAdapter(mInnerAdapter);
        listView.setOnItemClickListener(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // With no network the spinner stops at once; otherwise it keeps spinning until
                // onReceivedValidLocation stops it after a handled fix.
                if (!NetUtils.checkNetworkIsAvailable(mContext)) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                mSwipeRefreshLayout.setRefreshing(true);
                PermissionUtils.showResonTipsThenRequestPermissions(getContext(),
                        () -> mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), CustomerListPlanRouteActivity.this),
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION);
            }
        });

        // Keeps the list's upward scroll from triggering a pull-to-refresh before the list top is
        // reached.
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(listView,mSwipeRefreshLayout);
        // Initial fix request, made after the permission rationale and grant.
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(), () ->
                        mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(), CustomerListPlanRouteActivity.this),
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

        // The caller sees RESULT_OK however this screen closes.
        setResult(RESULT_OK);

        if (OtherSysCustomersManager.isEnableOtherSysCustomersFromXW()){
            // Online check with no customer; on failure it goes back. Otherwise the vehicle sales
            // and download state check runs.
            OtherSysCustomersManager.requestOnlineForXW(
                    this,
                    "onCreate",
                    null,
                    Utils.obj2int(getMS137_WorkTemplateEntity().getConfigObjectAsObject().DefaultSearchRadius),
                    this::onBackPressed,null
            );
        }else {
            MenuPermissionConfig.isCheXiaoNotChuCheOrDataNotDownloaded(this,true);
        }
    }

    /**
     * Routes a pick through one of two online checks when enabled; each calls startVisit only on
     * success, and when neither is enabled startVisit runs directly.
     */
    private void onCustomerClick(WorkCustomerEntity customer, boolean needCheckUnFinishedVisit) {
        if (OtherSysCustomersManager.isEnableOtherSysCustomersFromXW()) {
            OtherSysCustomersManager.requestOnlineForXW(
                    this,
                    "onItemClick",
                    customer.getCustomerID(),
                    Utils.obj2int(getMS137_WorkTemplateEntity().getConfigObjectAsObject().DefaultSearchRadius),
                    this::onBackPressed,
                    () -> startVisit(customer, needCheckUnFinishedVisit)
            );
        } else if (OtherSysCustomersWebActivity4MeiTuan.isEnable()) {
            OtherSysCustomersWebActivity4MeiTuan.requestOnline(
                    this,
                    customer,
                    Utils.obj2int(getMS137_WorkTemplateEntity().getConfigObjectAsObject().DefaultSearchRadius),
                    () -> startVisit(customer, needCheckUnFinishedVisit)
            );
        } else {
            startVisit(customer, needCheckUnFinishedVisit);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WorkCustomerEntity customer = (WorkCustomerEntity) parent.getAdapter().getItem(position);
        // List taps pass false, so the visit-only-once rule applies to them.
        onCustomerClick(customer, false);
    }

    @Override
    public void onPause() {
        // Releases the location client and unregisters the receiver that onResumeNow registers on
        // every resume.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
    }

    /**
     * Returns false only when the adapter does not exist yet. Otherwise, under the list lock, it
     * stamps the fix on every entity, sorts, and redraws; exceptions are logged and still return
     * true.
     */
    public boolean onReceivedValidLocation(LocationEx currentLocation) {
        if (mInnerAdapter == null) {
            return false;
        }
        try {
            synchronized (mEntitys) {
                for (WorkCustomerEntity i : mEntitys) {
                    i.setCurrentLocation(currentLocation);
                }

                onReceivedValidLocationAndSort();

                mInnerAdapter.refresh();
            }
        }catch (final Exception ex){
            LogEx.e("onReceivedValidLocation",ex);
        }

        return true;
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        if (VSfaConfig.getIsGpsDetail()) ToastEx.show(R.string.info_refresh_current_location);
        if (!onReceivedValidLocation(location)){
            isUnFinishedUpdateCurrentLocation = true;
        }
        if (!isUnFinishedUpdateCurrentLocation){
            BaiduLocation.closeSilently(mBaiduLocation);
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mLocation = location;
    }

    private void onReceivedValidLocationAndSort() {
        // When the template config disables location sorting, the database order from
        // getCustomerEntityList is kept.
        if (getMS137_WorkTemplateEntity().getConfigObjectAsObject()!= null && getMS137_WorkTemplateEntity().getConfigObjectAsObject().isDisableSortByLocation()){
            return;
        }
        Collections.sort(mEntitys,
                (lhs1, rhs1) -> {
                    // Rank 0 is visiting, rank 2 is visited or delivered, and every other status
                    // is rank 1, so pending customers stay between the other two groups.
                    int lRank = lhs1.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_01_拜访中 ? 0
                            : (lhs1.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_03_已拜访 || lhs1.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_05_已配送) ? 2 : 1;
                    int rRank = rhs1.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_01_拜访中 ? 0
                            : (rhs1.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_03_已拜访 || rhs1.getVisitStatusCode() == WorkCustomerEntity.VISIT_STATU_CODE_05_已配送) ? 2 : 1;
                    if (lRank != rRank) return lRank < rRank ? -1 : 1;
                    // Ranks 0 and 2 compare equal inside their group; because Collections.sort is
                    // stable, they keep the database order.
                    if (lRank != 1) return 0;

                    double lshv = lhs1.getDistance();
                    double rshv = rhs1.getDistance();
                    // A distance of -1 is treated as the farthest value, so 120 and -1 order as
                    // 120 first; two -1 values compare equal.
                    if (lshv == rshv) return 0;//位置相同
                    lshv = lshv == -1 ? Double.MAX_VALUE : lshv;//提示：升序比较
                    rshv = rshv == -1 ? Double.MAX_VALUE : rshv;

                    return lshv > rshv ? 1 : -1;
                });
    }

    @Override
    public void onResumeNow() {
        // Redraws rows whenever customer images finish downloading; the matching unregister is in
        // onPause.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mInnerAdapter != null) mInnerAdapter.refresh();
            }
        });
        // Every resume rebuilds the list, so changes made on the visit screens show up on return.
        reload();
    }



    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Rebuilds the list from local data at once, then asks the external-customer service and
     * rebuilds again when it answers.
     */
    public void reload() {
        reloadWithNoOtherSysCusInvoke();
        WebApi4OtherSysCus.requestOnlineAsyncInBGNow(
                mLocation,
                Utils.obj2int(getMS137_WorkTemplateEntity().getConfigObjectAsObject().DefaultSearchRadius),
                this::reloadWithNoOtherSysCusInvoke
        );
    }

    private void reloadWithNoOtherSysCusInvoke() {
        synchronized (mEntitys) {
            // Visited IDs are refreshed before the list, so the visit-once check matches what is
            // shown.
            mHadVisitedCustomerList.clear();
            mHadVisitedCustomerList.addAll(getHadVisitedCustomerIds());

            mEntitys.clear();
            mEntitys.addAll(getCustomerEntityList());
            // Re-applies the last fix, which sorts and redraws; taking the same lock again works
            // because Java monitors are reentrant.
            onReceivedValidLocation(mLocation);

            mInnerAdapter.refilter();
            // These background fetches refilter the adapter when they finish.
            QuanMaManager.refreshAsync(this, mEntitys, () -> mInnerAdapter.refilter());
            WebApi4GetSampleImage.requestOnlineAsyncInBG(mEntitys);
            WebApi4GetCustomersOtherInfo.requestOnlineAsyncInBG(getClass().getSimpleName(),mEntitys, () -> mInnerAdapter.refilter());
            if(BUManager.isEnableSearchAndShowBuTag()){
                BUManager.requestCustomerIdAndBuTagListMap(getContext(),mEntitys,()->{
                    if(mInnerAdapter!=null){
                        mInnerAdapter.refilter();
                    }
                });
            }
        }
    }

    private void startVisit(WorkCustomerEntity pickedCustomer, boolean needCheckUnFinishedVisit) {
        // The vehicle-proof check runs first, then the identity check when the tenant requires it;
        // each step continues only through its callback.
        isNeedCheLiangProof(this, () -> {
            if (CM01_LesseeCM.isNeedCheckIdentityVerificationAtRouteVisit()) {
                TS115_IdentityVerificationEntity.DAO.checkIsOk(mContext,
                        VSfaI18N.getResText("NoIdentityVerificationTip", TextUtils.getString(R.string.h1269)),
                        () -> startVisitNow(pickedCustomer, needCheckUnFinishedVisit));
            } else {
                startVisitNow(pickedCustomer, needCheckUnFinishedVisit);
            }
        });
    }

    private void startVisitNow(WorkCustomerEntity pickedCustomer, boolean needCheckUnFinishedVisit) {
        // A saved unfinished visit blocks every other customer; only that customer may be opened.
        String lastVisitCustomerID = mLastVisitState.getLastVisitCustomerID();
        if (!TextUtils.isEmpty(lastVisitCustomerID)) {
            //如果是当前正在拜访的不需要验证【正在拜访的肯定是排在最上面的】
            if (!pickedCustomer.getCustomerID().equals(lastVisitCustomerID)) {
                // Shows the unfinished customer's name in a warning, and the pick is dropped.
                AlertDialogActivity.showOkMessageBox(this, R.string.title_warning, getString(R.string.info_ExistUnFinishedWorkMsg, mLastVisitState.getLastVisitCustomerName()));
                return;
            }
        } else if (!needCheckUnFinishedVisit
                && getMS137_WorkTemplateEntity().getConfigObjectAsObject().isNeedVisitOnlyOnce()
                && mHadVisitedCustomerList.contains(pickedCustomer.getCustomerID())
                ) {//同一客户只能拜访一次
            // Applies only to list taps (needCheckUnFinishedVisit false) with the visit-once
            // config when the customer is in today's visited IDs.
            ToastEx.makeTextAndShowShort(R.string.info_cus_had_visited);
            return;
        }
        // External-system customers stop here and do not open the work steps.
        if (WebApi4OtherSysCus.isEnable()
                && WebApi4OtherSysCus.isOtherSysCusEntity(pickedCustomer)){
            return;
        }
        // The van-stock change check runs before the work steps open, which happens only through
        // its callback.
        DownDeliveryDialog.checkIs车存变更(this, getMS137_WorkTemplateEntity(), pickedCustomer.getCustomerID(), () -> startWorkStepManagerActivity(pickedCustomer));
    }

    private void startWorkStepManagerActivity(WorkCustomerEntity pickedCustomer) {
        // Forwards this activity's arguments and the template TID along with the picked customer.
        WorkStepManagerActivity.start(this, BundleHelper.getArgs(this), getMS137_WorkTemplateEntityTID(), pickedCustomer);
    }

    private void onCancelSelectedRouteClick() {
        // Only the yes answer proceeds; no has no listener.
        MessageUtils.showQuestionMessageBox(this,
                getString(R.string.info_re_select_route),
                TextUtils.getString(R.string.info_ensure_reselect_route, mCurrentVisitRouteName),
                getString(R.string.answer_no),
                null,
                getString(R.string.answer_yes),
                new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        onCancelSelectedRouteClick_CancelIt();
                    }
        });
    }
    private void onCancelSelectedRouteClick_CancelIt(){
        // Runs the cancel work in the background behind a progress dialog.
        new ParallelAsyncTask4CpuWithDialog(this,TextUtils.getString(R.string.h1306)){

            private String mTaskId;

            @Override
            protected Boolean doInBackground_ProcessIt() throws Exception {
                LogEx.i("用户决定重新选线","MS137ID=",getMS137_WorkTemplateEntityTID(),mCurrentVisitRouteName,getSelectRouteId());

                // Finds today's route usage row for this template and route; with none, it logs,
                // shows a message on the UI thread and returns false, so the screen stays open.
                String ms169Id = DBHelper.getStringByArgs(
                        "SELECT M.TID\n" +
                                "FROM MS169_RouteUseRecord M\n" +
                                "WHERE M.IsDelete = 0\n" +
                                "  AND M.WorkTemplateID = ?1\n" +
                                "  AND M.RouteID = ?2\n" +
                                "  AND date(substr(M.VisitDate, 1, 10)) = date(substr(?3, 1, 10))",
                        new String[]{getMS137_WorkTemplateEntityTID(), getSelectRouteId(), VSfaInnerClock.getCurrentDateTime4DB()});

                if (TextUtils.isEmptyOrOnlyWhiteSpace(ms169Id)){
                    LogEx.w("用户决定重新选线","无法正常取消线路","通过模版ID和线路ID无法正常找到MS169的数据!",
                            "RouteID=", getSelectRouteId(),
                            "MS169.Size=", DBHelper.getStringByArgs("SELECT Count(0) FROM MS169_RouteUseRecord",new String[0]));
                    publishProgress(()->{
                        MessageUtils.showOkMessageBox(mContext,TextUtils.getString(R.string.h1078),TextUtils.getString(R.string.h1237));
                    });
                    return false;
                }
                // Today's visit plan rows for this account and route; an empty result is only
                // logged, and the cancel still goes on.
                List<String> ms19IdList = DBHelper.getStringList(DBHelper.getCursorByArgs(
                        "SELECT TID\n" +
                                "FROM MS19_VisitPlan AS MS19\n" +
                                "WHERE MS19.IsDelete = 0\n" +
                                "  AND MS19.AccountID = ?1\n" +
                                "  AND MS19.RouteID = ?2\n" +
                                "  AND date(substr(MS19.VisitDate, 1, 10)) = date(substr(?3, 1, 10))\n",
                        new String[]{VSfaConfig.getLastLoginEntity().getAccountID(), getSelectRouteId(), VSfaInnerClock.getCurrentDateTime4DB()}));

                if (ms19IdList.isEmpty()){
                    LogEx.w("用户决定重新选线","通过线路ID无法正常找到今天的MS19的线路明细数据!",
                            "ms19.AllCount=", DBHelper.getStringByArgs("SELECT Count(0) FROM MS19_VisitPlan",new String[0])
                    );
                };

                // Both soft deletes run in one transaction; a count mismatch is only logged, and
                // the upload is still queued.
                DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                    @Override
                    public void runInTransaction() {
                        int ms169DeletedCount = DBHelper.execSQLByArgs("update MS169_RouteUseRecord set IsDelete = 1 where TID = ?1", new Object[]{ms169Id});
                        int ms19DeletedCount = DBHelper.execSQLByArgs("update MS19_VisitPlan set IsDelete = 1 " +
                                        "WHERE IsDelete = 0\n" +
                                        "  AND AccountID = ?1\n" +
                                        "  AND RouteID = ?2\n" +
                                        "  AND date(substr(VisitDate, 1, 10)) = date(substr(?3, 1, 10))\n",
                                new Object[]{VSfaConfig.getLastLoginEntity().getAccountID(),getSelectRouteId(), VSfaInnerClock.getCurrentDateTime4DB()});
                        // Counts as a clean cancel only if the usage row was updated and the plan
                        // update count equals the IDs read earlier.
                        if (ms169DeletedCount == 0 || ms19DeletedCount!=ms19IdList.size()) {
                            LogEx.w("用户决定重新选线","没有正常取消线路",
                                    "ms169DeletedCount=", ms169DeletedCount,
                                    "ms19DeletedCount=", ms19DeletedCount,
                                    "ms19IdList.size()=", ms19IdList.size());
                        }else {
                            LogEx.d("用户决定重新选线","正常取消了线路",
                                    "ms169DeletedCount=", ms169DeletedCount,
                                    "ms19DeletedCount=", ms19DeletedCount,
                                    "ms19IdList.size()=", ms19IdList.size());
                        }

                        // 上传取消选线后的数据
                        mTaskId = RandomUtils.getRrandomUUID();
                        // mTaskId is written here in the background and read in onPostExecute to
                        // wait for this upload.
                        SyncTaskManager.createUploadData(mTaskId,"MS169_RouteUseRecord",ms169Id);
                        SyncTaskManager.createUploadData(mTaskId,"MS19_VisitPlan",ms19IdList);
                        SyncService.startUploadDataService(mContext, "RouteSelected", mTaskId);
                    }
                });
                return true;

            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // Finishes only after success; by default it waits for the upload of this task,
                // else it closes at once.
                if (result!= null && result){
                    if (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableReSelectRouteNeedWaitUploadFinishMode", true)){
                        SyncUploadProgressMonitor.waitForUploadFinished(mContext, mTaskId, ()-> CustomerListPlanRouteActivity.this.finish());
                    }else {
                        CustomerListPlanRouteActivity.this.finish();
                    }
                }

            }
        }.execute();
    }
}
