/*
 * Shows the customers of one chosen route and, on confirmation, records the choice before moving
 * on to the planned-route customer list. onCreate loads the route's customers into InnerAdapter.
 * The confirm button either asks first through a dialog or goes straight to goToNextActivity,
 * depending on a flag kept in DialogShowState. goToNextActivity writes a route-use record and
 * rebuilds today's visit plan under one shared upload GUID, starts the upload, then returns
 * RESULT_OK so the calling list screen closes too. Missing customer photos are requested in the
 * background, and a local broadcast received while the screen is resumed refreshes the list so
 * downloaded files appear.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import java.io.File;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v040v.review.MS19_VisitPlan_Entity;
import net.fentalio.vsfa.v102v.customer.CustomerListItemDisplayConfig;

/**
 * 按选线拜访 详情页面
 */
public class WorkBySelectRouteDetailActivity extends VSfaBaseActivity implements View.OnClickListener {
    public static final String EXTRA_KEY_STR_SELECTED_ROUTE_ID = "route_id";//选择的线路ID
    public static final String EXTRA_KEY_STR_SELECTED_ROUTE_TYPE = "选择的当日需要拜访的路线种类";
    public static final String EXTRA_KEY_STR_WORKTEMPLATE_ID = "当前工作模板TID";
    /**
     * Route TID read from the launching intent in onCreate; used to load the customer list and to
     * stamp both saved record sets.
     */
    private String routeId;

    /**
     * Flag store backed by BaseState preferences, so its values outlive this activity instance.
     */
    private final DialogShowState dialogShowState = new DialogShowState();
    /**
     * Action of the local broadcast that makes the customer list rebind.
     */
    public static final String FILTERDOWNIMAGECAST="down_image_cast";
    /**
     * Created in onCreate but registered only between onResume and onPause, so refreshes happen
     * only while the screen is visible.
     */
    private SyncDownImageCast mSyncDownBroadCast;


    /**
     * Both save steps register their rows under the same guid before the upload service is started
     * with it, so one upload job carries the route-use record and the visit-plan changes together.
     * If either save throws, the exception leaves this method before the upload starts or the next
     * screen opens. setResult(RESULT_OK) lets the route list screen, which started this one for a
     * result, finish as well.
     */
    private void goToNextActivity() {
        final String guid = RandomUtils.getRrandomUUID();
        saveData2ms169(guid);
        saveData2ms19(guid);
        SyncService.startUploadDataService(mContext, "RouteSelected", guid);

        Intent intent = new Intent(this, CustomerListPlanRouteActivity.class);
        intent.putExtras(BundleHelper.getArgs(this));
        startActivity(intent);
        setResult(RESULT_OK);
        WorkBySelectRouteDetailActivity.this.finish();
    }

    /**
     * Ticking the checkbox before pressing OK stores false, so later confirmations skip this
     * dialog; Cancel only dismisses and stores nothing.
     */
    private void initIsNextNoAlertDiaog() {
        View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog_with_checkbox, null);
        final CheckBox cb = (CheckBox) view.findViewById(R.id.cb);
        new AlertDialog.Builder(this)
                .setView(view)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cb.isChecked()) {
                            dialogShowState.setIsShowEnsureAlertDialog(false);
                        }
                        goToNextActivity();
                    }
                })
                .show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnRight:
                // The stored flag reads as false when it was never written, so the dialog appears
                // only after something has set it to true.
                if (dialogShowState.getIsShowEnsureAlertDialog()) {
                    initIsNextNoAlertDiaog();
                } else {
                    goToNextActivity();
                }
                break;
            default:
                break;
        }
    }

    private InnerAdapter innerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_by_select_route_detail);
        ((TextView) findViewById(R.id.txvTitle)).setText("请选择线路");
        findViewById(R.id.btnLeft).setOnClickListener(this);
        getButton(R.id.btnRight).setText("确认");
        getButton(R.id.btnRight).setOnClickListener(this);
        routeId = getIntent().getStringExtra(EXTRA_KEY_STR_SELECTED_ROUTE_ID);
        innerAdapter = new InnerAdapter(this, new WorkCustomerEntity.DAO(this).getCustomerListDetailByRouteId(routeId));
        getListView(R.id.listview).setAdapter(innerAdapter);
        getListView(R.id.listview).setEmptyView(findViewById(android.R.id.empty));
        mSyncDownBroadCast = new SyncDownImageCast();
    }

    @Override
    protected void onPause() {
        LocalBroadcastUtils.unregisterReceiver(mSyncDownBroadCast);
        super.onPause();
    }

    @Override
    protected void onResume() {
        LocalBroadcastUtils.registerReceiver(mSyncDownBroadCast, new IntentFilter(FILTERDOWNIMAGECAST));
        super.onResume();
    }

    public static class InnerAdapter extends BaseAdapterEx3<WorkCustomerEntity> {

        public InnerAdapter(Context context, List<WorkCustomerEntity> items) {
            super(context, R.layout.work_by_select_route_detail_item, items);
        }

        /**
         * Picks the photo in three cases: an empty value or the literal text "null" gets the
         * no-photo image; an existing local file is loaded; otherwise a default image is shown and
         * a download is requested, and a later refresh from the broadcast rebinds the row so the
         * file can be found. The four text rows use display slots 0 to 3 for the customer ID.
         */
        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull WorkCustomerEntity entity) {

            if ("null".equals(entity.getCustormerImage())||TextUtils.isEmpty(entity.getCustormerImage())) {
                holder.getImageView(R.id.imgCustomerPhone).setImageResource(R.drawable.ic_no_photo_customer_selector);
            } else {
                File localImageFile= VSfaConfig.getImageSDFile(entity.getCustormerImage());
                if(localImageFile.exists()){
                    ImageUtils.setImageViewBitmap(holder.getImageView(R.id.imgCustomerPhone), VSfaConfig.getImageSDFile(entity.getCustormerImage()).getAbsolutePath());
                }else{
                    holder.getImageView(R.id.imgCustomerPhone).setImageResource(R.drawable.ic_default_photo_selector);
                    SyncServiceDwonCustomerImage.startDownloadImage(mContext,entity.getCustormerImage());
                }
            }
            holder.getTextView(R.id.txvCustomerName).setText(entity.getCustomerName());
            holder.getTextView(R.id.txvNumber).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(0,entity.getCustomerID()));
            holder.getTextView(R.id.txvOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(1,entity.getCustomerID()));
            holder.getTextView(R.id.txvShopOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(2,entity.getCustomerID()));
            holder.getTextView(R.id.txvPhone).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(3,entity.getCustomerID()));
        }
    }

    /**
     * Builds one route-use row with a new TID, the route, the route type and work template TID
     * from the intent extras, the current DB-format time and the number of customers in the
     * adapter's original item list (12 customers give LineCusCount 12). It is saved locally first,
     * then queued for upload by table name and TID under the caller's guid.
     */
    private void saveData2ms169(final String guid) {
        MS169_RouteUseRecordEntity entity = new MS169_RouteUseRecordEntity();
        entity.setValue("IsDelete", "0");
        entity.setValue("PersonID", VSfaApplication.getInstance().getLoginEntity().getPersonID());
        entity.setValue("AccountID", VSfaApplication.getInstance().getLoginEntity().getAccountID());
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setRouteID(routeId);
        entity.setRouteType(getIntent().getStringExtra(EXTRA_KEY_STR_SELECTED_ROUTE_TYPE));
        entity.setWorkTemplateID(getIntent().getStringExtra(EXTRA_KEY_STR_WORKTEMPLATE_ID));
        entity.setVisitDate(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setLineCusCount(NumberUtils.getInt(innerAdapter.getOriginaItems().size()));

        MS169_RouteUseRecordEntity.Dao dao = new MS169_RouteUseRecordEntity.Dao(this);
        dao.saveSelectRoute(entity);
        SyncTaskManager.createUploadData(guid, MS169_RouteUseRecordEntity.Dao.table_name, entity.getTID());
    }

    /**
     * Replaces today's visit plan in two saves: every row of today's plan is marked IsDelete "1",
     * then the chosen route's customers are loaded as plan rows, each given a new TID so they are
     * keyed apart from the rows they were read from. Both sets are queued under the same guid. Any
     * exception is rethrown unchecked, which aborts goToNextActivity.
     */
    private void saveData2ms19(final String guid) {
        try {
            MS19_VisitPlan_Entity.Dao dao = new MS19_VisitPlan_Entity.Dao(this);
            List<MS19_VisitPlan_Entity> entityList = dao.getTodayVisitPlantCustomerList();
            for (MS19_VisitPlan_Entity entity : entityList) {
                entity.setIsDelete("1");
            }
            dao.save(entityList);
            SyncTaskManager.createUploadData(guid, "MS19_VisitPlan", "TID", entityList);


            List<MS19_VisitPlan_Entity> entityList2 = dao.getCustomerListDetailByRouteId(routeId);
            for (MS19_VisitPlan_Entity entity : entityList2) {
                entity.setTID(RandomUtils.getRrandomUUID());
            }
            dao.save(entityList2);
            SyncTaskManager.createUploadData(guid, "MS19_VisitPlan", "TID", entityList2);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Boolean flags stored through BaseState under the "DialogShowState" directory; each setter
     * commits at once, and each getter returns false when its key is absent.
     */
    public static class DialogShowState extends BaseState {
        private final static String dirName = "DialogShowState";

        public DialogShowState() {
            super(dirName, dirName);
        }

        /**
         * Removes every stored flag in this directory, so the getters fall back to false.
         */
        public static void clearAll(Context context) {
            BaseState.clearStateDir(context, dirName);
        }

        public Boolean getIsLoadLastOrderProduct() {
            return mPreferences.getBoolean("IsLoadLastOrderProduct", false);
        }

        public void setIsLoadLastOrderProduct(boolean value) {
            mEditor.putBoolean("IsLoadLastOrderProduct", value).commit();
        }

        public Boolean getIsShowEnsureAlertDialog() {
            return mPreferences.getBoolean("IsNextShowDialog", false);
        }

        public void setIsShowEnsureAlertDialog(boolean value) {
            mEditor.putBoolean("IsNextShowDialog", value).commit();
        }

    }

    public class SyncDownImageCast extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            innerAdapter.refresh();
        }
    }
}
