/*
 * Lists the customers of one route and lets the user confirm that route. In select mode,
 * confirming only returns the starting intent as the result. Otherwise the choice is saved in a
 * background transaction: a route-use record is written, today's visit plan is replaced by the
 * route's customers, all rows are queued for upload under one batch ID, and the plan list screen
 * opens. initData must run before initView because it builds the adapter that initView attaches to
 * the list and counts. onResumeNow registers a receiver that refreshes the list when customer
 * images arrive, and onPause unregisters it.
 */
package net.fentalio.vsfa.v031v.worktemplate.type02;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v009v.float_helper.FloatHelper;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS169_RouteUseRecordEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS320_BlockEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v031v.worktemplate.type01.CustomerListPlanRouteActivity;
import net.fentalio.vsfa.v040v.review.MS19_VisitPlan_Entity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemDisplayConfig;

/**
 * 拜访计划类型为【按当天已选线路】时,
 * 点击线路列表页面的某一项后,再进入到的对应客户列表页面
 */

public class WorkBySelectRouteDetailActivity extends VSfaBaseActivity2 {
    /**
     * Extras read in initData; the route type key is only read later, straight from the intent, in
     * saveData2ms169.
     */
    public static final String EXTRA_KEY_STR_WORKTEMPLATE_ID = "当前工作模板TID";
    public static final String EXTRA_KEY_STR_SELECTED_ROUTE_ID = "route_id";
    public static final String EXTRA_KEY_STR_SELECTED_ROUTE_NAME = "route_name";
    public static final String EXTRA_KEY_STR_SELECTED_ROUTE_TYPE = "选择的当日需要拜访的路线种类";
    public static final String EXTRA_KEY_STR_UNABLE_SELECT_TIPS = "UnableSelectTips";

    private String mWorkTemplateId;

    private InnerAdapter mAdapter;
    private String mSelectedRouteId;
    private String mSelectedRouteName;
    private String mUnableSelectTips;
    private boolean isSelectMode;
    /**
     * Set before the background save starts and never reset in this class, so any later call to
     * goToNextActivity is refused with a toast.
     */
    private boolean isHadSaved;

    private DialogShowState mDialogShowState;

    @NonNull
    public DialogShowState getDialogShowState() {
        // Created on first use and then reused, so every caller shares one state object.
        if (mDialogShowState == null)
            mDialogShowState = new DialogShowState();
        return mDialogShowState;
    }

    @Override
    protected void initData() {
        // With SelectMode absent the activity takes the save path rather than returning a result.
        isSelectMode = getIntent().getBooleanExtra("SelectMode", false);
        mWorkTemplateId = getIntent().getStringExtra(EXTRA_KEY_STR_WORKTEMPLATE_ID);
        mSelectedRouteId = getIntent().getStringExtra(EXTRA_KEY_STR_SELECTED_ROUTE_ID);
        mSelectedRouteName = getIntent().getStringExtra(EXTRA_KEY_STR_SELECTED_ROUTE_NAME);
        mUnableSelectTips = getIntent().getStringExtra(EXTRA_KEY_STR_UNABLE_SELECT_TIPS);
        // The route ID from the intent is passed as it is to the customer query.
        mAdapter = new InnerAdapter(this, new WorkCustomerEntity.DAO(this).getCustomerListDetailByRouteId(mSelectedRouteId));
    }

    /**
     * Confirmation dialog with a "don't ask again" checkbox: pressing OK with the box ticked
     * stores false, so onSaveClick skips the dialog from then on; Cancel only closes the dialog
     * and saves nothing.
     */
    private void initIsNextNoAlertDiaog() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.alert_dialog_with_checkbox, null);
        CheckBox cb = view.findViewById(R.id.cb);

        new AlertDialog.Builder(this)
                .setView(view)
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        if(cb.isChecked()) {
                            getDialogShowState().setIsShowEnsureAlertDialog(false);
                        }
                        goToNextActivity();
                    }
                })
                .show();
    }

    @Override
    protected void initView() {
        this.setContentView(R.layout.work_by_select_route_detail);
        ((TextView) findViewById(R.id.txvTitle)).setText(String.format(TextUtils.getString(R.string.z1156), mSelectedRouteName));
        findViewById(R.id.btnLeft).setOnClickListener(view -> onBackPressed());
        // A non-blank tip hides the OK button and shows the tip instead, which leaves no path to
        // onSaveClick.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mUnableSelectTips)) {
            getButton(R.id.btnRight).setText(TextUtils.getString(R.string.label_ok));
            getButton(R.id.btnRight).setVisibility(View.VISIBLE);
            getButton(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View view) {
                    onSaveClick();
                }
            });
            getTextView(R.id.txvTips).setVisibility(View.GONE);
        }else {
            getView(R.id.btnRight).setVisibility(View.GONE);
            getTextView(R.id.txvTips).setVisibility(View.VISIBLE);
            getTextView(R.id.txvTips).setText(mUnableSelectTips);
        }
        getListView(R.id.listView).setAdapter(mAdapter);
        getListView(R.id.listView).setEmptyView(findViewById(android.R.id.empty));
        // The floating helper is shown with the route name and its customer count only outside
        // select mode.
        if(!isSelectMode) {
            FloatHelper.autoShowWhenOnRouteDetailShowed(mSelectedRouteName,mAdapter.getCount());
        }
    }

    @Override
    protected void onPause() {
        // Unregistered on pause to pair with the registration in onResumeNow, so no receiver stays
        // registered while the page is paused.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onPause();
    }

    @Override
    protected void onResumeNow() {
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mAdapter != null)
                    mAdapter.refresh();
            }
        });
    }

    private void onSaveClick() {
        if (isSelectMode) {
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        } else {
            // The stored flag defaults to false, so the dialog appears only once something has
            // stored true under IsNextShowDialog.
            if(getDialogShowState().getIsShowEnsureAlertDialog()) {
                initIsNextNoAlertDiaog();
            } else {
                goToNextActivity();
            }
        }
    }

    private void goToNextActivity() {
        // Refuses a repeat call even though the button is disabled below, as the log text notes.
        if(isHadSaved) {
            LogEx.w("WorkBySelectRouteDetailActivity", "将保存按钮置为不可用," +
                    "居然还是不靠谱!还得通过isHadSaved变量来拦截重复点击");
            ToastEx.show(TextUtils.getString(R.string.p1210));
            return;
        }
        // If the route data's last sync is judged too old, the method returns before the flag is
        // set, so the user can tap again.
        if(WorkBySelectRouteListActivity.isRouteInfoLastSyncTimeout(mActivity))return;
        isHadSaved = true;
        getButton(R.id.btnRight).setEnabled(false);
        showWaitingView(R.string.info_work_saving);
        new ParallelAsyncTask<Void, Void, Void>() {
            private boolean mSaveFailed;

            @Override
            protected Void doInBackground(Void[] params) {
                LogEx.i(mActivity.getClass().getSimpleName(), "保存用户选线信息=", mSelectedRouteId, mSelectedRouteName);

                try {
                    // Both record sets and the upload start run in one transaction with one batch
                    // ID; an exception from either save, including the RuntimeException from
                    // saveData2ms19, lands in the catch below and marks the save failed.
                    DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                        @Override
                        public void runInTransaction() {
                            String batchID = RandomUtils.getRrandomUUID();
                            saveData2ms169(batchID);
                            saveData2ms19(batchID);
                            // Started only after both saves have queued their rows under batchID.
                            SyncService.startUploadDataService(mContext,"RouteSelected", batchID);
                        }
                    }, new Void[0]);
                } catch (Exception e) {
                    LogEx.e(mActivity.getClass().getSimpleName(), "保存用户选线信息时出现未知异常", e);
                    mSaveFailed = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // On failure the activity closes without calling setResult, so the caller gets
                // RESULT_CANCELED; the error is only logged.
                if (mSaveFailed) {
                    finish();
                    return;
                }
                FloatHelper.autoShowWhenOnRouteSelected();
                Intent intent = new Intent(mContext, CustomerListPlanRouteActivity.class);
                intent.putExtras(BundleHelper.getArgs(mContext));
                startActivity(intent);
                setResult(Activity.RESULT_OK);
                finish();
            }
        }.execute(new Void[0]);
    }

    private void saveData2ms169(String batchID) {
        MS169_RouteUseRecordEntity entity = new MS169_RouteUseRecordEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        entity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        entity.setRouteID(mSelectedRouteId);
        entity.setRouteName(mSelectedRouteName);
        entity.setRouteType(getIntent().getStringExtra(EXTRA_KEY_STR_SELECTED_ROUTE_TYPE));
        entity.setWorkTemplateID(mWorkTemplateId);
        entity.setVisitDate(VSfaInnerClock.getCurrentDateTime4DB());
        // Counts the adapter's original list, or 0 when that list is null; for example, a route
        // with 12 customers stores "12".
        entity.setLineCusCount(String.valueOf(mAdapter.getOriginaItems() == null ? 0 : mAdapter.getOriginaItems().size()));
        MS320_BlockEntity blockEntity = new MS320_BlockEntity.DAO(mContext).getItemByRouteID(mSelectedRouteId);
        // The block, PinXiang and duty group IDs are filled only when a block row exists for the
        // route; otherwise they stay unset.
        if (blockEntity != null) {
            entity.setBlockID(blockEntity.getTID());
            entity.setPinXiangID(blockEntity.getPinXiangID());
            entity.setDutyGroupID(blockEntity.getDutyGroupID());
        }
        MS169_RouteUseRecordEntity.Dao dao = new MS169_RouteUseRecordEntity.Dao(this);
        dao.saveSelectRoute(entity);
        // Queues this single MS169 row, by its TID, in the same batch as the visit-plan rows.
        SyncTaskManager.createUploadData(this, batchID,"MS169_RouteUseRecord",entity.getTID());
    }

    private void saveData2ms19(String batchID)  {
        try {
            MS19_VisitPlan_Entity.Dao dao = new MS19_VisitPlan_Entity.Dao(this);
            // Today's plan rows are soft-deleted (IsDelete set to 1), saved and queued; then the
            // route's customers are loaded as plan rows, given fresh TIDs so they save as new
            // records, saved and queued. For example, 5 old rows and 8 customers on the route give
            // 13 queued rows in the batch.
            List<MS19_VisitPlan_Entity> visitPlanList = dao.getTodayVisitPlantCustomerList();
            //逻辑删除原客户列表
            for (MS19_VisitPlan_Entity entity : visitPlanList) {
                entity.setIsDelete("1");
            }
            dao.save(visitPlanList);
            SyncTaskManager.createUploadData(batchID, "MS19_VisitPlan", "TID", visitPlanList);
            visitPlanList = dao.getCustomerListDetailByRouteId(mSelectedRouteId);
            //添加新的客户列表
            for (MS19_VisitPlan_Entity entity : visitPlanList) {
                entity.setTID(RandomUtils.getRrandomUUID());
            }
            dao.save(visitPlanList);
            SyncTaskManager.createUploadData(batchID, "MS19_VisitPlan", "TID", visitPlanList);
        } catch (Exception e) {
            // Wrapping the checked exception lets it leave the transaction runnable and reach the
            // failure handling in goToNextActivity.
            throw new RuntimeException(e);
        }
    }

    public static class InnerAdapter extends BaseAdapterEx3<WorkCustomerEntity> {
        public InnerAdapter(Context context, List<WorkCustomerEntity> customerList) {
            super(context, R.layout.work_by_select_route_detail_item,customerList);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull WorkCustomerEntity customentity) {
            // Loads the customer image into the row, falling back to the no-photo drawable.
            SyncServiceDwonCustomerImage.setImage(mContext, holder.getImageView(R.id.imgCustomerPhone), customentity.getCustormerImage(), R.drawable.ic_no_photo_customer_selector);
            holder.getTextView(R.id.txvCustomerName).setText(customentity.getCustomerName());
            // Display slots 0 to 3 fill the number, owner, shop-owner and phone lines for this
            // customer ID.
            holder.getTextView(R.id.txvNumber).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(0, customentity.getCustomerID()));
            holder.getTextView(R.id.txvOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(1, customentity.getCustomerID()));
            holder.getTextView(R.id.txvShopOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(2, customentity.getCustomerID()));
            holder.getTextView(R.id.txvPhone).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(3, customentity.getCustomerID()));
        }
    }

    /**
     * 确定弹窗状态
     */
    public static class DialogShowState extends BaseState {
        /**
         * Both constructor arguments use this name; clearAll removes that state directory, after
         * which both getters read their false defaults.
         */
        private static final String dirName = "DialogShowState";

        public DialogShowState() {
            super(dirName, dirName);
        }

        /**
         * 清空所有状态
         */
        public static void clearAll(Context context) {
            BaseState.clearStateDir(context, dirName);
        }

        /**
         * 是否自动加载上次拜访订单商品
         */
        public Boolean getIsLoadLastOrderProduct() {
            // Returns a boxed Boolean, but the value is never null because getBoolean is given a
            // false default.
            return mPreferences.getBoolean("IsLoadLastOrderProduct", false);
        }

        public void setIsLoadLastOrderProduct(boolean isLoad) {
            mEditor.putBoolean("IsLoadLastOrderProduct", isLoad).commit();
        }

        /**
         * 是否显示选线确定弹框
         */
        public Boolean getIsShowEnsureAlertDialog() {
            // Stored under the key IsNextShowDialog, not under the method's own name; reads false
            // when nothing has been stored.
            return mPreferences.getBoolean("IsNextShowDialog", false);
        }

        public void setIsShowEnsureAlertDialog(boolean isShow) {
            mEditor.putBoolean("IsNextShowDialog", isShow).commit();
        }
    }
}
