/*
 * Shows the customers of a route chosen for today's visits and, on confirmation, commits that
 * route as today's plan. onCreate loads the route's customers into the InnerAdapter and shows
 * their count in the title. The right button calls goToNextActivity, either directly or through a
 * confirm dialog whose checkbox can switch the dialog off. goToNextActivity saves a route-use
 * record, replaces today's visit plan under one batch ID, and starts the upload service for that
 * ID. It then opens the route-selected visit manager and finishes with RESULT_OK. While the screen
 * is resumed, a receiver refreshes the list on each customer-image sync broadcast.
 */
package net.fentalio.vsfa.v103v.todayvisit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.List;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS169_RouteUseRecordEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v040v.review.MS19_VisitPlan_Entity;

public class WorkBySelectRouteDetailActivity extends VSfaBaseActivity implements View.OnClickListener {
    /**
     * Holds the flag that decides, on each right-button click, whether the confirm dialog is shown
     * first.
     */
    private final DialogShowState dialogShowState = new DialogShowState();

    private net.fentalio.vsfa.v031v.worktemplate.type02.WorkBySelectRouteDetailActivity.InnerAdapter innerAdapter;
    /**
     * Set once the save path starts and never reset, because the activity finishes right after; it
     * stops a second click from saving the route twice.
     */
    private boolean isHadSaved = false;
    private String routeId;

    private String getSelectedRouteId() {
        return getIntent().getStringExtra("选择的当日需要拜访的路线ID");
    }

    private void goToNextActivity() {
        // Disabling the button is not relied on alone; this flag blocks a repeat click that gets
        // through anyway.
        if (this.isHadSaved) {
            LogEx.w("WorkBySelectRouteDetailActivity", "将保存按钮置为不可用,居然还是不靠谱!还得通过isHadSaved变量来拦截重复点击");
            ToastEx.show(TextUtils.getString(R.string.p1210));
            return;
        }
        // This return happens before isHadSaved is set and the button is disabled, so a later
        // click can try again.
        if (net.fentalio.vsfa.v031v.worktemplate.type02.WorkBySelectRouteListActivity.isRouteInfoLastSyncTimeout(this.mActivity)) {
            return;
        }
        this.isHadSaved = true;
        getButton(R.id.btnRight).setEnabled(false);
        // One ID is shared by both saves' upload entries and by the upload service call that
        // follows.
        String rrandomUUID = RandomUtils.getRrandomUUID();
        // The route record is saved first. If saveData2ms19 then throws, that record is already
        // stored, and the upload service call and navigation never run.
        saveData2ms169(rrandomUUID);
        saveData2ms19(rrandomUUID);
        SyncService.startUploadDataService(this.mContext, "RouteSelected", rrandomUUID);
        Intent intent = new Intent(this, TodayVisitManagerActivity_RouteSelected.class);
        // Every incoming extra is forwarded, so the next screen also gets the route name, route
        // type and template ID extras.
        intent.putExtras(getIntent().getExtras());
        intent.putExtra("选择的当日需要拜访的路线ID", getSelectedRouteId());
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    private void initIsNextNoAlertDiaog() {
        View inflate = LayoutInflater.from(this).inflate(R.layout.alert_dialog_with_checkbox, null);
        final CheckBox cb = (CheckBox) inflate.findViewById(R.id.cb);
        new AlertDialog.Builder(this).setView(inflate).setNegativeButton(TextUtils.getString(R.string.label_cancel), new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialogInterface, int i) {
                // Checking the box stores false, so later clicks go straight to goToNextActivity;
                // cancelling leaves the stored flag as it was.
                if (cb.isChecked()) {
                    WorkBySelectRouteDetailActivity.this.dialogShowState.setIsShowEnsureAlertDialog(false);
                }
                WorkBySelectRouteDetailActivity.this.goToNextActivity();
            }
        }).show();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnRight) {
            // The flag reads false when it was never stored, so the dialog appears only once it
            // has been stored as true.
            if (this.dialogShowState.getIsShowEnsureAlertDialog().booleanValue()) {
                initIsNextNoAlertDiaog();
            } else {
                goToNextActivity();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.work_by_select_route_detail);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.btnRight).setText(TextUtils.getString(R.string.label_ok));
        getButton(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener(this));
        // This is the same extra getSelectedRouteId reads; it is kept here for the customer query
        // and the route-use record.
        this.routeId = getIntent().getStringExtra("选择的当日需要拜访的路线ID");
        // The adapter class comes from the type02 activity of the same name, and its item count
        // fills the z1158 title format.
        this.innerAdapter = new net.fentalio.vsfa.v031v.worktemplate.type02.WorkBySelectRouteDetailActivity.InnerAdapter(this, new WorkCustomerEntity.DAO(this.mContext).getCustomerListDetailByRouteId(this.routeId));
        ((TextView) findViewById(R.id.txvTitle)).setText(String.format(TextUtils.getString(R.string.z1158), new Object[]{Integer.valueOf(this.innerAdapter.getCount())}));
        getListView(R.id.listView).setAdapter(this.innerAdapter);
        getListView(R.id.listView).setEmptyView(findViewById(android.R.id.empty));
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResumeNow, so the list is refreshed by broadcasts only
        // while the screen is resumed.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onPause();
    }

    @Override
    protected void onResumeNow() {
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (WorkBySelectRouteDetailActivity.this.innerAdapter != null) {
                    WorkBySelectRouteDetailActivity.this.innerAdapter.refresh();
                }
            }
        });
    }

    /**
     * Boolean flags kept in a BaseState store named DialogShowState, which is used as both
     * constructor arguments. Each setter commits its change at once, and clearAll wipes the whole
     * store.
     */
    public static class DialogShowState extends BaseState {
        private static final String dirName = "DialogShowState";

        public DialogShowState() {
            super(dirName, dirName);
        }

        public static void clearAll(Context context) {
            BaseState.clearStateDir(context, dirName);
        }

        public Boolean getIsLoadLastOrderProduct() {
            return Boolean.valueOf(this.mPreferences.getBoolean("IsLoadLastOrderProduct", false));
        }

        public void setIsLoadLastOrderProduct(boolean z) {
            this.mEditor.putBoolean("IsLoadLastOrderProduct", z).commit();
        }

        public Boolean getIsShowEnsureAlertDialog() {
            return Boolean.valueOf(this.mPreferences.getBoolean("IsNextShowDialog", false));
        }

        public void setIsShowEnsureAlertDialog(boolean z) {
            this.mEditor.putBoolean("IsNextShowDialog", z).commit();
        }
    }

    /**
     * Builds today's route-use record with its own random TID, separate from the batch ID str. It
     * saves the record, then queues its upload under str by that TID.
     */
    private void saveData2ms169(String str) {
        MS169_RouteUseRecordEntity mS169RouteUseRecordEntity = new MS169_RouteUseRecordEntity();
        mS169RouteUseRecordEntity.setIsDelete("0");
        mS169RouteUseRecordEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        mS169RouteUseRecordEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        mS169RouteUseRecordEntity.setTID(RandomUtils.getRrandomUUID());
        mS169RouteUseRecordEntity.setRouteID(this.routeId);
        mS169RouteUseRecordEntity.setRouteName(getIntent().getStringExtra("选择的当日需要拜访的路线NAME"));
        mS169RouteUseRecordEntity.setRouteType(getIntent().getStringExtra("选择的当日需要拜访的路线种类"));
        mS169RouteUseRecordEntity.setWorkTemplateID(getIntent().getStringExtra("当前工作模板TID"));
        mS169RouteUseRecordEntity.setVisitDate(VSfaInnerClock.getCurrentDateTime4DB());
        // The customer count comes from getOriginaItems rather than getCount.
        mS169RouteUseRecordEntity.setLineCusCount(NumberUtils.getInt(Integer.valueOf(this.innerAdapter.getOriginaItems().size())));
        new MS169_RouteUseRecordEntity.Dao(this).saveSelectRoute(mS169RouteUseRecordEntity);
        SyncTaskManager.createUploadData(str, "MS169_RouteUseRecord", mS169RouteUseRecordEntity.getTID());
    }

    /**
     * Replaces today's plan. The existing entries are kept but flagged IsDelete = 1, saved and
     * queued for upload. Then the selected route's customers are saved as plan entries and queued,
     * all under batch ID str.
     */
    private void saveData2ms19(String str) {
        try {
            MS19_VisitPlan_Entity.Dao dao = new MS19_VisitPlan_Entity.Dao(this);
            List<MS19_VisitPlan_Entity> todayVisitPlantCustomerList = dao.getTodayVisitPlantCustomerList();
            for (MS19_VisitPlan_Entity entity : todayVisitPlantCustomerList) {
                entity.setIsDelete("1");
            }
            dao.save(todayVisitPlantCustomerList);
            SyncTaskManager.createUploadData(this.mContext, str, "MS19_VisitPlan", "TID", todayVisitPlantCustomerList);
            List<MS19_VisitPlan_Entity> customerListDetailByRouteId = dao.getCustomerListDetailByRouteId(getSelectedRouteId());
            for (MS19_VisitPlan_Entity entity : customerListDetailByRouteId) {
                // Each entry gets a fresh random TID before saving, so the new plan rows are
                // stored under new IDs.
                entity.setTID(RandomUtils.getRrandomUUID());
            }
            dao.save(customerListDetailByRouteId);
            SyncTaskManager.createUploadData(str, "MS19_VisitPlan", "TID", customerListDetailByRouteId);
        } catch (Exception e) {
            // Any failure is rethrown unchecked and leaves goToNextActivity after isHadSaved has
            // been set and the button disabled.
            throw new RuntimeException(e);
        }
    }
}
