package net.fentalio.vsfa.v031v.worktemplate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.gps.ValidLocationPicker;
import net.fentalio.framework.gps.ValidLocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.IStateManager;
import net.fentalio.vsfa.v001v.common.IStateManagerMapper;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager;
import net.fentalio.vsfa.v001v.common.WorkStep;
import net.fentalio.vsfa.v001v.common.WorkSuperBaseFragment;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.WebWorkStepFragment;
import net.fentalio.vsfa.v003v.component.WebWorkStepManager;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS139_WorkStepEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS140_WorkRecordEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS140_WorkRecordExtEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS142_WorkRecordScoreEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS218_CustomerVisitDateTimeEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.TS05_BLLPicEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.TS141_WorkRecordInfoEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v031v.worktemplate.fee_jml.FeeAgreementFragment;
import net.fentalio.vsfa.v031v.worktemplate.fee_jml.FeeAgreementManager;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.CprFragment;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.CprManager;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.CprSetFragment;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.CprSetManager;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.MS170_CustomerDimEntity;
import net.fentalio.vsfa.v102v.customer.upgrade_level.CustomerLevelUpgradeFragment;
import net.fentalio.vsfa.v102v.customer.upgrade_level.CustomerLevelUpgradeManager;
import net.fentalio.vsfa.v104v.work.BeginVisitFragment;
import net.fentalio.vsfa.v104v.work.CustomerDetailFragment;
import net.fentalio.vsfa.v104v.work.DataVersionManager;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductFragment;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductManager;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductManager_MPU;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductTwoModeFragment;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductWithPriceFragment_MPU;
import net.fentalio.vsfa.v104v.work.finish_visit.FinishVisitFragment;
import net.fentalio.vsfa.v104v.work.finish_visit.FinishVisitManager;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsFragment;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v104v.work.order.ExchangeOrderFragment;
import net.fentalio.vsfa.v104v.work.order.ExchangeOrderFragment_MPU;
import net.fentalio.vsfa.v104v.work.order.OrderAllInOneFragment_MPU;
import net.fentalio.vsfa.v104v.work.order.OrderAllInOneManager_MPU;
import net.fentalio.vsfa.v104v.work.order.OrderVOLFragment_MPU;
import net.fentalio.vsfa.v104v.work.order.OrderVOLManager_MPU;
import net.fentalio.vsfa.v104v.work.reserve.ReserveFragment;
import net.fentalio.vsfa.v104v.work.reserve.ReserveFragment_MPU;
import net.fentalio.vsfa.v104v.work.reserve.ReserveManager;
import net.fentalio.vsfa.v104v.work.reserve.ReserveManager_MPU;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesFragment;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesFragment_MPU;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesManager;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesManager_MPU;
import net.fentalio.vsfa.v104v.work.sell.SellFragment;
import net.fentalio.vsfa.v104v.work.sell.SellFragment_MPU;
import net.fentalio.vsfa.v104v.work.sell.SellManager;
import net.fentalio.vsfa.v104v.work.sell.SellManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryFragment;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryFragment_MPU;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryManager;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderFragment;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderFragment_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderManager;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductPriceTagFragment;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductPriceTagManager;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductStockFragment;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductStockManager;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportWuLiaoFragment2;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportWuLiaoManager2;
import net.fentalio.vsfa.v116v.ticket.TicketFragment;
import net.fentalio.vsfa.v116v.ticket.TicketFragment_MPU;
import net.fentalio.vsfa.v116v.ticket.TicketManager;
import net.fentalio.vsfa.v116v.ticket.TicketManager_MPU;
import net.fentalio.vsfa.v119v.competing.CompetingProductCollectFragment;
import net.fentalio.vsfa.v119v.competing.CompetingProductCollectManager;
import net.fentalio.vsfa.v120v.asset.Asset4JmlLiangGuFragment;
import net.fentalio.vsfa.v120v.asset.Asset4JmlLiangGuManager;
import net.fentalio.vsfa.v120v.asset.AssetFragment;
import net.fentalio.vsfa.v120v.asset.AssetManager;
import net.fentalio.vsfa.v121v.ai.lanz.LanzOcrRequestResultInBgManager;
import net.fentalio.vsfa.v128v.dealer_price_rule.DealerPriceRuleManager;
import net.fentalio.vsfa.v129v.jmlmp.QiHuaXingWeiLinFragment;
import net.fentalio.vsfa.v129v.jmlmp.QiHuaXingWeiLinManager;
import net.fentalio.vsfa.v130v.jml_woshou.OrderAllInOneFragment_TwoModeWithWoShou;
import net.fentalio.vsfa.v130v.jml_woshou.OrderAllInOneManager_TwoModeWithWoShou;
import net.fentalio.vsfa.v130v.jml_woshou.OrderVOLFragment_TwoModeWithWoShou;
import net.fentalio.vsfa.v130v.jml_woshou.OrderVOLManager_TwoModeWithWoShou;
import net.fentalio.vsfa.v130v.jml_woshou.SellFragment_TwoModeWithWoShou;
import net.fentalio.vsfa.v130v.jml_woshou.SellManager_TwoModeWithWoShou;
import net.fentalio.vsfa.v130v.jml_woshou.VehicleOrderFragment_TwoModeWithWoShou;
import net.fentalio.vsfa.v130v.jml_woshou.VehicleOrderManager_TwoModeWithWoShou;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouManager;
import net.fentalio.vsfa.v133v.report_sku.ReportSkuDateFragment;
import net.fentalio.vsfa.v133v.report_sku.ReportSkuDateManager;

/**
 * 工作模版的拜访界面：按MS137工作模版对应的MS139工作步骤逐页显示(页签+ViewPager)，
 * 每个步骤由其Fragment采集数据、由其状态管理器(IStateManager)暂存，保存时先逐个检查，
 * 再在一个事务里保存全部步骤、MS140工作记录(及评分、照片)并创建上传任务。
 * 状态(拜访ID、开始时间、得分等)存于WorkStepState，以便中途退出(暂存)后续访。
 */
public class WorkStepManagerActivity extends VSfaBaseActivity
        implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener,
        BeginVisitFragment.IStartVisit, FinishVisitFragment.IFinishVisit, IStateManagerMapper, ValidLocationReceivedListener {
    private static final String TAG = "WorkStepManagerActivity";

    /** 是否正在工作模版拜访中(主界面回到前台时重置) */
    public static boolean sIsWorking = false;

    private static final String EXTRA_KEY_STR_WORK_TEMPLATE_JSON = "当前工作模版Entity对应的JSON";
    private static final String EXTRA_KEY_STR_WORK_TEMPLATE_ID = "当前工作模版的TID";
    private static final String EXTRA_KEY_STR_CUSTOMER_JSON = "当前选择客户Entity对应的JSON(通常用于保存在线选择客户保存)";
    private static final String EXTRA_KEY_STR_STEP_URL = WebWorkStepFragment.EXTRA_KEY_STR_URL;
    private static final String ARGS_KEY_STR_STEP_ID = "记录当前Fragment所属的WorkStep的ID";

    /**
     * 拜访客户的参数(由选中的客户转换而来,随Intent传递)
     */
    public static class WorkCustomerArgs {
        public String CustomerID;
        public String CustomerName;
        public String CustomerNumber;
        public String Address;
        public String LNG;
        public String LAT;
        public String Channel;
        public String ChannelName;
        public String CustomerLevelKey;
        public String PaymentType;
        public String PhoneOrTel;
        public String ProductCustomerGroupID;
        public String PriceCustomerGroupID;
        public String RouteID;
        public String RoutePlanID;
        public boolean IsOutLine;

        static WorkCustomerArgs from(@NonNull WorkCustomerEntity customer) {
            WorkCustomerArgs args = new WorkCustomerArgs();
            args.CustomerID = customer.getCustomerID();
            args.CustomerName = customer.getCustomerName();
            args.CustomerNumber = customer.getCustomerNumber();
            args.Address = customer.getAddress();
            args.LNG = customer.getLNG();
            args.LAT = customer.getLAT();
            args.Channel = customer.getChannel();
            args.ChannelName = customer.getCustomerChannelName();
            args.CustomerLevelKey = customer.getCustomerLevelKey();
            args.PaymentType = customer.getPaymentType();
            args.PhoneOrTel = customer.getContactorPhoneOrTel();
            args.ProductCustomerGroupID = customer.getProductCustomerGroupID();
            args.PriceCustomerGroupID = customer.getPriceCustomerGroupID();
            args.RouteID = customer.getRouteID();
            args.RoutePlanID = customer.getRoutePlanID();
            args.IsOutLine = customer.isOutLine();
            return args;
        }

        /** 客户渠道:Key=渠道Key,Value=渠道名称;无渠道时为null */
        @Nullable
        public KeyValueEntity getCustomerChannelKeyAndName() {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(Channel)) return null;
            return new KeyValueEntity(Channel, ChannelName);
        }
    }

    //region 启动与清理
    public static void start(@NonNull AvoidOnActivityResultStarter starter, @Nullable Bundle extras, String workTemplateId, @NonNull CustomerEntity customer) {
        start(starter, extras, workTemplateId, WorkCustomerEntity.changeCustomer2WorkCustomerEntity(customer));
    }

    public static void start(@NonNull AvoidOnActivityResultStarter starter, @Nullable Bundle extras, String workTemplateId, @NonNull CustomerEntity customer, @Nullable AvoidOnActivityResultListener onResult) {
        Intent intent = newIntent(starter.getContext(), extras, workTemplateId, WorkCustomerEntity.changeCustomer2WorkCustomerEntity(customer));
        if (onResult == null) starter.getContext().startActivity(intent);
        else starter.startActivityForResult(intent, onResult);
    }

    public static void start(@NonNull AvoidOnActivityResultStarter starter, @Nullable Bundle extras, String workTemplateId, @NonNull WorkCustomerEntity customer) {
        starter.getContext().startActivity(newIntent(starter.getContext(), extras, workTemplateId, customer));
    }

    private static Intent newIntent(Context context, @Nullable Bundle extras, String workTemplateId, WorkCustomerEntity customer) {
        Intent intent = new Intent(context, WorkStepManagerActivity.class);
        if (extras != null) intent.putExtras(extras);
        // 模版JSON以TID为准,调用方传入的若不是同一模版则按TID重新读取
        MS137_WorkTemplateEntity template = JsonUtils.fromJson(intent.getStringExtra(EXTRA_KEY_STR_WORK_TEMPLATE_JSON), MS137_WorkTemplateEntity.class);
        if (template == null || !TextUtils.valueOfNoNull(workTemplateId).equals(template.getTID())) {
            template = new MS137_WorkTemplateEntity.DAO(context).getByMs137Id(workTemplateId);
            if (template != null) intent.putExtra(EXTRA_KEY_STR_WORK_TEMPLATE_JSON, JsonUtils.toJson(template));
        }
        intent.putExtra(EXTRA_KEY_STR_WORK_TEMPLATE_ID, workTemplateId);
        intent.putExtra(EXTRA_KEY_STR_CUSTOMER_JSON, JsonUtils.toJson(customer));
        //记录当前模版正在拜访的客户,供列表界面续访
        WorkStepVisitingCustomerState.setVisitingInfo(workTemplateId, customer);
        return intent;
    }

    /**
     * 放弃(清除)某工作模版下未完成的拜访,完成后在主线程执行after
     */
    public static void cleanAsync(@NonNull final AvoidOnActivityResultStarter starter, final String workTemplateId, final String customerId, @Nullable final Runnable after) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    cleanWorkTempSavedData(starter.getContext(), new WorkStepState(workTemplateId), workTemplateId, customerId, null);
                } catch (Exception ex) {
                    LogEx.e(TAG, "cleanAsync", workTemplateId, customerId, ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                if (after != null) after.run();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 清除某工作模版的拜访临时数据:各步骤的暂存、拜访状态与正在拜访的客户
     */
    public static void cleanWorkTempSavedData(@NonNull Context context, @NonNull WorkStepState state, String workTemplateId, String customerId, @Nullable List<WorkStep> workSteps) {
        LogEx.i(TAG, "cleanWorkTempSavedData", workTemplateId, customerId);
        if (workSteps != null) {
            for (WorkStep step : workSteps) step.clear();
        }
        state.clear();
        state.commit();
        WorkBaseStateManager.cleanWorkTempSavedData(context, workTemplateId);
        WorkStepVisitingCustomerState.setVisitingInfo(workTemplateId, null);
        MS170_CustomerDimEntity.SingleVisitCache.clear();
    }
    //endregion

    private WorkStepState mState;
    private MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;
    private WorkCustomerArgs mWorkCustomerArgs;
    private boolean mIsWorkCustomerArgsRead;
    private List<MS139_WorkStepEntity> mMS139List;
    private List<WorkStep> mWorkStepConfigList;
    private String mWorkStepGroupID;
    private String mRS65ID;
    private final Map<Class<? extends IStateManager>, IStateManager> mStateManagers = new HashMap<>();

    private ViewPager mViewPager;
    private RadioGroup mTabGroup;
    private StepPageAdapter mPageAdapter;
    private boolean isSaving = false;

    private String mCustomerGradeID;
    private boolean mMustSellDiffShowDialog;
    private String mMustSellDiffMsg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The steps and the save read the vehicle stock through this single instance.
        StockOperationPresentation_MPU.initSingleInstance(TAG);
        setContentView(R.layout.work_step_manager);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener(this));
        if (getMS137_WorkTemplateEntity() == null) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1292));
            finish();
            return;
        }
        ((TextView) findViewById(R.id.txvTitle)).setText(getCustomerEntity() == null
                ? getMS137_WorkTemplateEntity().getWorkTemplateName()
                : getCustomerEntity().CustomerName);
        mState = new WorkStepState(getMS137_WorkTemplateEntity().getTID());
        sIsWorking = true;
        DealerPriceRuleManager.initSingleInstance(getCustomerEntity());

        if (TextUtils.isEmpty(mState.getLastVisitCustomerID()) || TextUtils.isEmpty(mState.getVisitRecordId())) {
            onCreate_NewVisit();
        } else {
            initContent();
            LanzOcrRequestResultInBgManager.onWorkStepManagerActivityRestore(this);
        }
    }

    private void onCreate_NewVisit() {
        if (getWorkStepConfigList().isEmpty()) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1292));
            finish();
            return;
        }
        // 红冲修改模式沿用原拜访ID
        String hongChongVisitId = getIntent().getBooleanExtra("HongChongModifyMode", false)
                ? getIntent().getStringExtra("HongChongModifyModeVisitId") : null;
        for (WorkStep step : getWorkStepConfigList()) step.clear();
        mState.setVisitStartTime(VSfaInnerClock.getCurrentDateTime4DB())
                .setVisitRecordId(TextUtils.isEmptyOrOnlyWhiteSpace(hongChongVisitId) ? RandomUtils.getRrandomUUID() : hongChongVisitId)
                .setLastVisitCustomerID(getCustomerID() == null ? "" : getCustomerID())
                .setLastVisitCustomerName(getCustomerEntity() == null ? null : getCustomerEntity().CustomerName)
                .setLastVisitCustomerIsOutLine(getCustomerEntity() != null && getCustomerEntity().IsOutLine)
                .setHongChongModifyModeVisitId(hongChongVisitId)
                .commit();
        mState.setIsWorking(true);
        // 拜访ID已变,各步骤参数需重新生成
        mWorkStepConfigList = null;
        CustomerCheckManager.checkNowAtVisiting(this, getCustomerID(), getMS137_WorkTemplateEntity().getTID());

        MS137_WorkTemplateEntity.GpsConfig gps = getMS137_WorkTemplateEntity().getConfigObjectAsObject().GPS;
        if (gps != null && gps.IsEnabled() && getCustomerEntity() != null) {
            takeGps(gps);
        } else {
            initContent();
        }
    }

    private void takeGps(MS137_WorkTemplateEntity.GpsConfig gps) {
        double lat = Utils.obj2double(getCustomerEntity().LAT, 0);
        double lng = Utils.obj2double(getCustomerEntity().LNG, 0);
        if ((lat <= 0 || lng <= 0) && gps.getCustomerNoGPSKey() == MS137_WorkTemplateEntity.GpsConfig.TYPE_CAN_NOT_VISIT) {
            ToastEx.makeTextAndShowLong(R.string.info_can_not_visit_customer_no_gps);
            cancelVisitAndFinish();
            return;
        }
        ValidLocationPicker vlp = new ValidLocationPicker(this);
        vlp.setLocationPickerListener(this);
        vlp.setIsNeedAddress(true);
        vlp.setIsDetailMode(VSfaConfig.getIsGpsDetail());
        vlp.setIsForceNeedGps(false);
        vlp.setIsEnableCancel(false);
        vlp.setTimeOutInSeconds(gps.getVisitGpsTimeout());
        vlp.setValidAccuracy(gps.getVisitPrecision());
        if (lat > 0 && lng > 0)
            vlp.setValidDistance(LocationUtils.newLocation(lng, lat), gps.getVisitValidDistance());
        vlp.show();
    }

    @Override
    public void onLocateSuccess(LocationEx location) {
        mState.setLocatedLocation(location);
        initContent();
    }

    @Override
    public void onLocateFailed(LocationEx location) {
        mState.setLocatedLocation(location);
        MS137_WorkTemplateEntity.GpsConfig gps = getMS137_WorkTemplateEntity().getConfigObjectAsObject().GPS;
        int type = location == null ? gps.getVisitNoGPSType() : gps.getVisitInValidDistanceType();
        if (type == MS137_WorkTemplateEntity.GpsConfig.TYPE_CAN_NOT_VISIT) {
            ToastEx.makeTextAndShowShort(R.string.info_can_not_visit);
            cancelVisitAndFinish();
        } else {
            initContent();
        }
    }

    @Override
    protected void onResumeNow() {
        if (mWorkStepConfigList != null)
            LanzOcrRequestResultInBgManager.onWorkStepManagerActivityResume(this);
    }

    //region 页面
    private void initContent() {
        getView(R.id.btnRight).setEnabled(false);
        getView(R.id.txvRight).setVisibility(View.GONE);
        if (!isOpenPingFen()) {
            getView(R.id.txvScore).setVisibility(View.GONE);
        } else {
            refreshAmount();
        }
        mViewPager = (ViewPager) findViewById(R.id.viewPager1);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setOffscreenPageLimit(4);
        mTabGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        mTabGroup.setOnCheckedChangeListener(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.MATCH_PARENT);
        for (WorkStep step : getWorkStepConfigList()) {
            RadioButton btn = (RadioButton) inflater.inflate(R.layout.work_manager_step_tab_item, null);
            btn.setId(View.generateViewId());
            btn.setText(step.getTitleDisplayString());
            btn.setTag(step);
            step.TabButton = btn;
            mTabGroup.addView(btn, lp);
        }
        mPageAdapter = new StepPageAdapter(getWorkStepConfigList());
        mViewPager.setAdapter(mPageAdapter);
        int index = 0;
        String lastStepId = mState.getLastPageSelectedWorkStepId();
        for (int i = 0; i < getWorkStepConfigList().size(); i++) {
            if (getWorkStepConfigList().get(i).ID.equals(lastStepId)) index = i;
        }
        mViewPager.setCurrentItem(index, false);
        onPageSelected(index);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        View btn = group.findViewById(checkedId);
        if (btn != null) mViewPager.setCurrentItem(getWorkStepConfigList().indexOf(btn.getTag()), true);
    }

    private int mLastPageIndex = -1;

    @Override
    public void onPageSelected(int i) {
        if (mLastPageIndex != i) {
            VSfaBaseFragment last = findStepFragment(mLastPageIndex);
            if (last != null) last.performPageUnSelected();
        }
        VSfaBaseFragment now = findStepFragment(i);
        if (now != null) now.performPageSelected();
        mLastPageIndex = i;
        WorkStep step = getWorkStepConfigList().get(i);
        mState.setLastPageSelectedWorkStepId(step.ID);
        mState.putStepHadShowed(step.ID, 1);
        mTabGroup.setOnCheckedChangeListener(null);
        step.TabButton.setChecked(true);
        mTabGroup.setOnCheckedChangeListener(this);
        boolean isLast = i == getWorkStepConfigList().size() - 1;
        getView(R.id.btnRight).setEnabled(isLast);
        getView(R.id.txvRight).setVisibility(isLast ? View.VISIBLE : View.GONE);
        hideSoftKeyboard();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Nullable
    private VSfaBaseFragment findStepFragment(int position) {
        if (position < 0 || position >= getWorkStepConfigList().size()) return null;
        String stepId = getWorkStepConfigList().get(position).ID;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VSfaBaseFragment && fragment.getArguments() != null
                    && stepId.equals(fragment.getArguments().getString(ARGS_KEY_STR_STEP_ID)))
                return (VSfaBaseFragment) fragment;
        }
        return null;
    }

    private final class StepPageAdapter extends FragmentStatePagerAdapter {
        private final List<WorkStep> mSteps;

        StepPageAdapter(List<WorkStep> steps) {
            super(getSupportFragmentManager());
            mSteps = steps;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            WorkStep step = mSteps.get(position);
            return Fragment.instantiate(WorkStepManagerActivity.this, step.ClassType.getName(), step.Args);
        }

        @Override
        public int getCount() {
            return mSteps.size();
        }
    }

    /** 当前显示的页面是否为该Fragment */
    public boolean isTheWorkStepSelected(@NonNull Fragment fragment) {
        if (mViewPager == null || fragment.getArguments() == null) return false;
        WorkStep step = getWorkStepConfigList().get(mViewPager.getCurrentItem());
        return step.ClassType == fragment.getClass() && step.ID.equals(fragment.getArguments().getString(ARGS_KEY_STR_STEP_ID));
    }

    /** 按步骤检查结果刷新页签上的红点 */
    public void changeNotice(int index) {
        if (index < 0 || index >= getWorkStepConfigList().size() || isFinishing()) return;
        WorkStep step = getWorkStepConfigList().get(index);
        if (step.TabButton == null) return;
        List<String> errors = step.check();
        if (errors != null && !errors.isEmpty())
            step.TabButton.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourceUtils.getDrawable(R.drawable.ic_oval_read_bg), null);
        else
            step.TabButton.setCompoundDrawables(null, null, null, null);
    }

    public void changeNotice(Class<? extends Fragment> stepClass) {
        for (int i = 0; i < getWorkStepConfigList().size(); i++) {
            if (getWorkStepConfigList().get(i).ClassType == stepClass) changeNotice(i);
        }
    }
    //endregion

    //region 模版、客户与步骤
    @Nullable
    public MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        if (mMS137_WorkTemplateEntity == null) {
            mMS137_WorkTemplateEntity = JsonUtils.fromJson(getIntent().getStringExtra(EXTRA_KEY_STR_WORK_TEMPLATE_JSON), MS137_WorkTemplateEntity.class);
            if (mMS137_WorkTemplateEntity == null && getIntent().hasExtra(EXTRA_KEY_STR_WORK_TEMPLATE_ID))
                mMS137_WorkTemplateEntity = new MS137_WorkTemplateEntity.DAO(this).getByMs137Id(getIntent().getStringExtra(EXTRA_KEY_STR_WORK_TEMPLATE_ID));
        }
        return mMS137_WorkTemplateEntity;
    }

    /** 拜访的客户;无客户的工作模版(不弹出客户选择)时为null */
    @Nullable
    public WorkCustomerArgs getCustomerEntity() {
        if (!mIsWorkCustomerArgsRead) {
            mIsWorkCustomerArgsRead = true;
            WorkCustomerEntity customer = JsonUtils.fromJson(getIntent().getStringExtra(EXTRA_KEY_STR_CUSTOMER_JSON), WorkCustomerEntity.class);
            mWorkCustomerArgs = customer == null ? null : WorkCustomerArgs.from(customer);
        }
        return mWorkCustomerArgs;
    }

    @Nullable
    public String getCustomerID() {
        return getCustomerEntity() == null ? null : getCustomerEntity().CustomerID;
    }

    public WorkStepState getState() {
        return mState;
    }

    public String getVisitRecordId() {
        return mState.getVisitRecordId();
    }

    @Override
    public String getVisitStartTime() {
        return mState.getVisitStartTime();
    }

    public String getWorkStepGroupID() {
        getMS139List();
        return mWorkStepGroupID;
    }

    @NonNull
    private List<MS139_WorkStepEntity> getMS139List() {
        if (mMS139List == null) {
            KeyValueEntity rs65 = null;
            List<KeyValueEntity> groups = DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(
                    "SELECT TID, WorkStepGroupID FROM RS65_WorkTemplate_WorkStepGroup_CustomerGroup WHERE IsDelete = 0 AND WorkTemplateID = ?1 ORDER BY TID LIMIT 1",
                    getMS137_WorkTemplateEntity().getTID()));
            if (!groups.isEmpty()) rs65 = groups.get(0);
            mRS65ID = rs65 == null ? null : rs65.getKey();
            mWorkStepGroupID = rs65 == null ? null : rs65.getValue();
            mMS139List = new MS139_WorkStepEntity.DAO(this).get(getMS137_WorkTemplateEntity().getTID());
        }
        return mMS139List;
    }

    /** 当前模版的步骤中是否有该WorkStepKey */
    public boolean isHadWorkStepKey(String workStepKey) {
        for (MS139_WorkStepEntity ms139 : getMS139List()) {
            if (ms139.getWorkStepKey().equals(workStepKey)) return true;
        }
        return false;
    }

    public boolean isEnableFinishVisitWebView(MS139_WorkStepEntity ms139) {
        return ms139.getConfig().isEnableFinishVisitWebView()
                || getMS137_WorkTemplateEntity().getConfigObjectAsObject().isNeedForceShowFinishVisitWebView();
    }

    /**
     * 按页签顺序的步骤列表。WorkStepTypeKey:01-内置步骤(WorkStepKey为步骤代码),02-CPR组(WorkStepKey为RS27 ID),
     * 03-CPR集合(WorkStepKey为CprSetID),04-H5步骤(WorkStepKey为C290的Key)
     */
    @NonNull
    public List<WorkStep> getWorkStepConfigList() {
        if (mWorkStepConfigList == null) {
            mWorkStepConfigList = new ArrayList<>();
            for (MS139_WorkStepEntity ms139 : getMS139List()) {
                WorkStep step = newWorkStep(ms139);
                if (step == null) {
                    LogEx.w(TAG, "未支持的工作步骤", ms139.getWorkStepTypeKey(), ms139.getWorkStepKey());
                    continue;
                }
                initWorkStepArgs(step, ms139);
                mWorkStepConfigList.add(step);
            }
        }
        return mWorkStepConfigList;
    }

    @Nullable
    private WorkStep newWorkStep(MS139_WorkStepEntity ms139) {
        WorkStep step = new WorkStep(this);
        step.ID = ms139.getWorkStepKey();
        step.Title = ms139.getValue("WorkStepName");
        step.Required = !"02".equals(ms139.getConfig().ModeKey);
        boolean mpu = CM01_LesseeCM.isEnableMultiProductUnitsMode();
        switch (ms139.getWorkStepTypeKey()) {
            case "02":
                if (ms139.IsCprNeedShowAsCprSet()) {
                    setStep(step, CprSetFragment.class, CprSetManager.class, R.string.title_Cpr);
                } else {
                    setStep(step, CprFragment.class, CprManager.class, R.string.title_Cpr);
                }
                return step;
            case "03":
                setStep(step, CprSetFragment.class, CprSetManager.class, R.string.title_Cpr);
                return step;
            case "04":
                setStep(step, WebWorkStepFragment.class, WebWorkStepManager.class, -1);
                if (TextUtils.isEmptyOrOnlyWhiteSpace(step.Title))
                    step.Title = SCM04_LesseeKey.getLesseeValueByCodeCategoryAndKey("C290", ms139.getWorkStepKey());
                String url = DBHelper.getStringByArgs("SELECT Remark FROM SCM04_LesseeKey WHERE IsDelete = 0 AND CodeCategory = 'C290' AND [Key] = ?1",
                        ms139.getWorkStepKey());
                step.Args.putString(EXTRA_KEY_STR_STEP_URL, ServerConfig.getWebServiceUrl(this, url));
                return step;
        }
        switch (ms139.getWorkStepKey()) {
            case WorkStepEnum.VisitStep_BeginVisit:
                return setStep(step, BeginVisitFragment.class, null, R.string.title_BeginVisit);
            case WorkStepEnum.VisitStep_CustomerInfo:
                return setStep(step, CustomerDetailFragment.class, null, R.string.title_CustomerInfo);
            case WorkStepEnum.VisitStep_Sell:
                if (isWoShou("04"))
                    return setStep(step, SellFragment_TwoModeWithWoShou.class, SellManager_TwoModeWithWoShou.class, R.string.title_Sell);
                return setStep(step, mpu ? SellFragment_MPU.class : SellFragment.class, mpu ? SellManager_MPU.class : SellManager.class, R.string.title_Sell);
            case WorkStepEnum.VisitStep_ReturnSales:
                return setStep(step, mpu ? ReturnSalesFragment_MPU.class : ReturnSalesFragment.class, mpu ? ReturnSalesManager_MPU.class : ReturnSalesManager.class, R.string.title_ReturnSales);
            case WorkStepEnum.VisitStep_Order:
                if (isWoShou("06"))
                    return setStep(step, VehicleOrderFragment_TwoModeWithWoShou.class, VehicleOrderManager_TwoModeWithWoShou.class, R.string.title_Order);
                return setStep(step, mpu ? VehicleOrderFragment_MPU.class : VehicleOrderFragment.class, mpu ? VehicleOrderManager_MPU.class : VehicleOrderManager.class, R.string.title_Order);
            case WorkStepEnum.VisitStep_MakeCollections:
                return setStep(step, MakeCollectionsFragment.class, MakeCollectionsManager.class, R.string.title_MakeCollections);
            case WorkStepEnum.VisitStep_FinishVisit:
                return setStep(step, FinishVisitFragment.class, FinishVisitManager.class, R.string.title_FinishVisit);
            case WorkStepEnum.VisitStep_Cost:
                setStep(step, FeeAgreementFragment.class, FeeAgreementManager.class, R.string.title_FeeArgeeMent);
                // fee modes JMLMP and JMLYP (C461) have steps of their own: they read the template's work type (payouts on route visits 02 and checks 04)
                if (java.util.Arrays.asList("JMLMP", "JMLYP").contains(CM01_LesseeCM.getFeeMode())) net.fentalio.vsfa.v113v.fee.FeeInitFactory.initWorkStep(step);
                return step;
            case WorkStepEnum.VisitStep_Reserve:
                return setStep(step, mpu ? ReserveFragment_MPU.class : ReserveFragment.class, mpu ? ReserveManager_MPU.class : ReserveManager.class, R.string.label_use_type_name_06_ding);
            case WorkStepEnum.VisitStep_Award:
                return setStep(step, mpu ? TicketFragment_MPU.class : TicketFragment.class, mpu ? TicketManager_MPU.class : TicketManager.class, R.string.title_AwardCard);
            case WorkStepEnum.VisitStep_Delivery:
                return setStep(step, mpu ? DeliveryFragment_MPU.class : DeliveryFragment.class, mpu ? DeliveryManager_MPU.class : DeliveryManager.class, R.string.label_sh_type_02_peisong);
            case WorkStepEnum.VisitStep_Asset:
                return setStep(step, AssetFragment.class, AssetManager.class, -1);
            case WorkStepEnum.VisitStep_Asset_JML_LIANG_GU:
                return setStep(step, Asset4JmlLiangGuFragment.class, Asset4JmlLiangGuManager.class, -1);
            case WorkStepEnum.VisitStep_Exchange_Order:
                return setStep(step, mpu ? ExchangeOrderFragment_MPU.class : ExchangeOrderFragment.class, mpu ? VehicleOrderManager_MPU.class : VehicleOrderManager.class, R.string.title_Exchange_Order);
            case WorkStepEnum.VisitStep_Exchange_Product:
                return setStep(step, mpu ? ExchangeProductTwoModeFragment.class : ExchangeProductFragment.class, mpu ? ExchangeProductManager_MPU.class : ExchangeProductManager.class, R.string.title_Exchange);
            case WorkStepEnum.VisitStep_Exchange_Product_VOL:
                return setStep(step, ExchangeProductWithPriceFragment_MPU.class, ExchangeProductManager_MPU.class, R.string.title_Exchange);
            case WorkStepEnum.VisitStep_Report_Product_Stock:
                return setStep(step, ReportProductStockFragment.class, ReportProductStockManager.class, -1);
            case WorkStepEnum.VisitStep_JML_CustomerLevelUpgrade:
                return setStep(step, CustomerLevelUpgradeFragment.class, CustomerLevelUpgradeManager.class, -1);
            case WorkStepEnum.VisitStep_JML_CompetingProduct:
                return setStep(step, CompetingProductCollectFragment.class, CompetingProductCollectManager.class, -1);
            case WorkStepEnum.VisitStep_Order_AllInOne:
                if (isWoShou("27"))
                    return setStep(step, OrderAllInOneFragment_TwoModeWithWoShou.class, OrderAllInOneManager_TwoModeWithWoShou.class, R.string.title_Order);
                return setStep(step, OrderAllInOneFragment_MPU.class, OrderAllInOneManager_MPU.class, R.string.title_Order);
            case WorkStepEnum.VisitStep_Order_VOL:
                if (isWoShou("28"))
                    return setStep(step, OrderVOLFragment_TwoModeWithWoShou.class, OrderVOLManager_TwoModeWithWoShou.class, R.string.title_Order);
                return setStep(step, OrderVOLFragment_MPU.class, OrderVOLManager_MPU.class, R.string.title_Order);
            case WorkStepEnum.VisitStep_ReportWuLiao:
                return setStep(step, ReportWuLiaoFragment2.class, ReportWuLiaoManager2.class, -1);
            case WorkStepEnum.VisitStep_PriceTag:
                return setStep(step, ReportProductPriceTagFragment.class, ReportProductPriceTagManager.class, -1);
            case WorkStepEnum.VisitStep_Report_Sku_Date:
                return setStep(step, ReportSkuDateFragment.class, ReportSkuDateManager.class, -1);
            case WorkStepEnum.VisitStep_企划行为令:
                return setStep(step, QiHuaXingWeiLinFragment.class, QiHuaXingWeiLinManager.class, -1);
            default:
                return null;
        }
    }

    private static boolean isWoShou(String workStepKey) {
        return WoShouManager.isEnable() && WoShouManager.isWorkStepEnable(workStepKey);
    }

    private static WorkStep setStep(WorkStep step, Class<?> fragmentClass, @Nullable Class<? extends IStateManager> managerClass, int titleResId) {
        step.ClassType = fragmentClass;
        step.StateManagerClassType = managerClass;
        step.TitleResId = titleResId;
        if (titleResId == -1 && TextUtils.isEmptyOrOnlyWhiteSpace(step.Title)) step.Title = step.ID;
        return step;
    }

    /** 每个步骤复制一份本界面的参数,再加上拜访与客户的参数 */
    private void initWorkStepArgs(WorkStep step, MS139_WorkStepEntity ms139) {
        if (getIntent().getExtras() != null) step.Args.putAll(getIntent().getExtras());
        step.Args.putString(WorkSuperBaseFragment.ARGUMENTS_EXTRA_KEY_STR_VISIT_RECORD_ID, mState.getVisitRecordId());
        step.Args.putString(WorkSuperBaseFragment.ARGUMENTS_EXTRA_KEY_STR_MS139_ENTITY_JSON, JsonUtils.toJson(ms139));
        step.Args.putString(WorkSuperBaseFragment.ARGUMENTS_EXTRA_KEY_STR_WORK_STEP_GROUP_ID, mWorkStepGroupID);
        step.Args.putString(ARGS_KEY_STR_STEP_ID, step.ID);
        step.Args.putString(WorkSuperBaseFragment.ARGUMENTS_EXTRA_KEY_STR_WORK_STEP_TITLE, step.getTitleDisplayString());
        // CPR组步骤(02)接收RS27的JSON,其余步骤接收WorkStepKey
        step.Args.putString("接收“管理者界面”传递过来的参数对象的JSON数据", "02".equals(ms139.getWorkStepTypeKey())
                ? JsonUtils.toJson(new net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity.DAO(this).getByRs27Id(ms139.getWorkStepKey()))
                : ms139.getWorkStepKey());
        WorkCustomerArgs customer = getCustomerEntity();
        if (customer != null) {
            step.Args.putString(WorkSuperBaseFragment.ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_ID, customer.CustomerID);
            step.Args.putString(WorkSuperBaseFragment.ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_NAME, customer.CustomerName);
            step.Args.putString(WorkSuperBaseFragment.ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_NUMBER, customer.CustomerNumber);
            step.Args.putString(WorkSuperBaseFragment.ARGUMENTS_EXTRA_KEY_STR_WORK_ADDRESS, customer.Address);
            step.Args.putString(WorkSuperBaseFragment.ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_LEVEL_KEY, customer.CustomerLevelKey);
            step.Args.putString(WorkSuperBaseFragment.ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_PAYMENTTYPE, customer.PaymentType);
            step.Args.putString(WorkSuperBaseFragment.ARGUMENTS_EXTRA_KEY_STR_WORK_CUSTOMER_PHONE_OR_TEL, customer.PhoneOrTel);
            step.Args.putString(WorkSuperBaseFragment.ARGUMENTS_EXTRA_KEY_STR_CUSTOMER_GROUP_ID_02_PRODUCT_DOWNLOADED, customer.ProductCustomerGroupID);
            step.Args.putString(WorkSuperBaseFragment.ARGUMENTS_EXTRA_KEY_STR_CUSTOMER_GROUP_ID_03_PRODUCT_PRICE_DOWNLOADED, customer.PriceCustomerGroupID);
            step.Args.putString(WorkSuperBaseFragment.ARGUMENTS_EXTRA_KEY_STR_WORK_DISTANCE, "");
        }
    }

    /** 状态管理器按类型各一个,以工作模版ID为存档目录 */
    @Nullable
    @Override
    public synchronized <T extends IStateManager> T getStateManager(@NonNull Class<T> clazz) {
        // 握手模式的步骤:普通页与握手页共用该步骤的握手版状态管理器
        clazz = WoShouManager.getTrueStateManager(clazz);
        IStateManager manager = mStateManagers.get(clazz);
        if (manager == null) {
            try {
                try {
                    manager = clazz.getConstructor(String.class).newInstance(getMS137_WorkTemplateEntity().getTID());
                } catch (NoSuchMethodException e) {
                    manager = clazz.newInstance();
                }
            } catch (Exception ex) {
                LogEx.e(TAG, "getStateManager", clazz.getName(), ex);
                return null;
            }
            mStateManagers.put(clazz, manager);
        }
        return clazz.cast(manager);
    }

    @NonNull
    public <T extends IStateManager> T requireStateManager(@NonNull Class<T> clazz) {
        T manager = getStateManager(clazz);
        if (manager == null) throw new IllegalStateException(clazz.getName());
        return manager;
    }

    @Override
    public Context getContext() {
        return this;
    }
    //endregion

    //region 门头照、定位、批注(步骤回调)
    @Override
    public TS05_BLLPicEntity getTakedDoorPhotoEntity() {
        return mState.getTakedDoorPhotoEntity();
    }

    @Override
    public void setTakedDoorPhotoEntity(TS05_BLLPicEntity value) {
        mState.setTakedDoorPhotoEntity(value);
    }

    public void setTakedDoorPhotoByCprIsRequired() {
        mState.setTakedDoorPhotoByCprIsRequired();
    }

    @Override
    public boolean isGpsEnabled() {
        MS137_WorkTemplateEntity.GpsConfig gps = getMS137_WorkTemplateEntity().getConfigObjectAsObject().GPS;
        return gps != null && gps.IsEnabled();
    }

    @Override
    public boolean isHadMakeCollection() {
        return isHadWorkStepKey(WorkStepEnum.VisitStep_MakeCollections);
    }

    @Override
    public boolean isTakeDoorPhotoEnabled() {
        return mState.getTakedDoorPhotoByCprIsRequired();
    }

    @Override
    public LocationEx getCurrentLocation() {
        return mState.getLocatedLocation();
    }

    @Override
    public void setLocatedAddress(String address) {
        LocationEx location = getCurrentLocation();
        if (location == null) return;
        location.setAddress(address);
        mState.setLocatedLocation(location);
    }

    @Override
    public String getVisitNote() {
        return mState.getVisitNote();
    }

    @Override
    public void setVisitNote(String visitNote) {
        mState.setVisitNote(visitNote);
    }

    public void setCurrentMaLiItemList(String workStepId, @Nullable List<String> maLiItemList) {
        mState.putCurrentWorkStepIdAndMaLiItemListMap(workStepId, maLiItemList);
    }

    public void setCustomerGradeID(String from, @Nullable String customerGradeID) {
        LogEx.d(TAG, "setCustomerGradeID", from, customerGradeID);
        mCustomerGradeID = customerGradeID;
    }

    public void onSave_ShowMustSellDiffInfo_setDiffInfo(String showDialog, String msg, String diffList) {
        mMustSellDiffShowDialog = "true".equalsIgnoreCase(showDialog) || "1".equals(showDialog);
        mMustSellDiffMsg = TextUtils.isEmptyOrOnlyWhiteSpace(diffList) ? msg : TextUtils.valueOfNoNull(msg) + "\n" + diffList;
    }

    public void onSave_ShowMustSellDiffInfo_clearDiffInfo() {
        mMustSellDiffShowDialog = false;
        mMustSellDiffMsg = null;
    }

    /**
     * 列出客户最高码力(MS170.CodeInfo)中本次拜访还未采集到的码力项;无差异时直接执行next
     */
    public void onSave_ShowMaLiDiffInfo(Class<?> from, @NonNull Runnable next) {
        List<String> current = mState.getCurrentTotalMaLiItemList();
        List<String> diff = new ArrayList<>();
        for (String item : TextUtils.valueOfNoNull(DBHelper.getStringByArgs(
                "SELECT CodeInfo FROM MS170_CustomerDim WHERE IsDelete = 0 AND CustomerID = ?1", TextUtils.valueOfNoNull(getCustomerID()))).split(",")) {
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(item) && !current.contains(item)) diff.add(item);
        }
        LogEx.d(TAG, "onSave_ShowMaLiDiffInfo", from.getSimpleName(), diff);
        if (diff.isEmpty()) {
            next.run();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.info_message)
                .setMessage(android.text.TextUtils.join("\n", diff))
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(R.string.label_got_it, (dialog, which) -> next.run())
                .show();
    }
    //endregion

    //region 得分
    private boolean isOpenPingFen() {
        return CM01_LesseeCM.isOpenPingFen() && getMS137_WorkTemplateEntity().getConfigObjectAsObject().isOpenPingFen();
    }

    public void reportScore(String key, double score) {
        reportScore(key, score, null);
    }

    /** 同一个key再次上报时替换原来的分数 */
    public void reportScore(String key, double score, @Nullable String from) {
        Map<String, String> map = mState.getCprGroupAndItemScoreMap();
        if (map == null) map = new HashMap<>();
        map.put(key, String.valueOf(score));
        mState.setCprGroupAndItemScoreMap(map);
        LogEx.d(TAG, "reportScore", from, key, score);
        refreshAmount();
    }

    public double getTotalSelfScore() {
        BigDecimal total = BigDecimal.ZERO;
        Map<String, String> map = mState.getCprGroupAndItemScoreMap();
        if (map != null) {
            for (String value : map.values()) total = total.add(Utils.obj2BigDecimal(value, 0d));
        }
        return total.doubleValue();
    }

    private void refreshAmount() {
        getTextView(R.id.txvScore).setText(MS142_WorkRecordScoreEntity.DAO.getDisplayScore(BigDecimal.valueOf(getTotalSelfScore())));
        getTextView(R.id.txvScore).append("分");
    }

    public void setSelftVisitScore(int score) {
        mState.setSelfVisitScore(score);
    }

    public boolean isNoScoreToday() {
        return MS142_WorkRecordScoreEntity.DAO.isNoScoreToday(getCustomerID());
    }
    //endregion

    //region 退出与保存
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLeft) {
            showWarningQuitDialog();
        } else if (id == R.id.btnRight) {
            save();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showWarningQuitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showWarningQuitDialog() {
        MessageUtils.showMessageBox(this, -1, R.string.info_choose, R.string.info_message,
                R.string.info_CancelVisit,
                new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        cancelVisitAndFinish();
                    }
                },
                R.string.info_TempSave,
                new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        saveAllFragments("exitAfterSave");
                        sIsWorking = false;
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                });
    }

    /** 放弃本次拜访:清除全部临时数据 */
    public void cancelVisitAndFinish() {
        cleanWorkTempSavedData(this, mState, getMS137_WorkTemplateEntity().getTID(), getCustomerID(), mWorkStepConfigList);
        sIsWorking = false;
        setResult(RESULT_CANCELED);
        finish();
    }

    private void saveAllFragments(String from) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WorkSuperBaseFragment) ((WorkSuperBaseFragment<?>) fragment).onSave(from);
        }
    }

    private void save() {
        if (isSaving) return;
        saveAllFragments("SaveBtn");
        if (CM01_LesseeCM.isEnableOnSaveShowMustSellDiffInfo() && mMustSellDiffShowDialog && !TextUtils.isEmptyOrOnlyWhiteSpace(mMustSellDiffMsg)) {
            new AlertDialog.Builder(this)
                    .setMessage(mMustSellDiffMsg)
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_got_it, (dialog, which) -> new SaveAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR))
                    .show();
            return;
        }
        new SaveAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 先逐个检查步骤(只检查显示过的或必填的),有错误时不保存;
     * 否则在一个事务里保存全部步骤、MS140工作记录、评分、门头照,再创建上传任务并清除临时数据
     */
    static class SaveAsyncTask extends AsyncTask<Void, Void, List<String>> implements DBHelper.TransactionRunnable<Void, List<String>> {
        private final WorkStepManagerActivity mActivity;
        private ProgressDialog mProgressDialog;

        SaveAsyncTask(WorkStepManagerActivity activity) {
            mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            mActivity.isSaving = true;
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage(mActivity.getString(R.string.info_work_save_checking));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected List<String> doInBackground(Void... voids) {
            List<String> errors = new ArrayList<>();
            try {
                errors.addAll(DBHelper.runInTransaction(this));
            } catch (Exception | Error ex) {
                LogEx.e(TAG, "SaveAsyncTask", ex);
                errors.add(mActivity.getString(R.string.info_baocunyichang));
                errors.add(ex.getMessage());
            }
            return errors;
        }

        @Override
        public List<String> runInTransaction(Void... params) throws Exception {
            WorkStepState state = mActivity.mState;
            List<WorkStep> steps = mActivity.getWorkStepConfigList();
            List<String> errors = new ArrayList<>();
            for (WorkStep step : steps) {
                if (state.getStepHadShowed(step.ID) != 1) {
                    if (step.Required) errors.add(step.getTitleDisplayString());
                    continue;
                }
                List<String> stepErrors = step.check();
                if (stepErrors != null) {
                    errors.add(step.getTitleDisplayString());
                    for (String item : stepErrors) errors.add("　　" + item);
                }
            }
            if (!errors.isEmpty()) return errors;

            DataVersionManager.trySaveNewVersion(mActivity, "save");
            int dataVersion = state.getDataVersion();
            for (WorkStep step : steps) step.save(dataVersion);

            MS140_WorkRecordEntity record = mActivity.newWorkRecord();
            String visitId = record.getTID();
            new MS140_WorkRecordEntity.DAO(mActivity).save(record);
            SyncTaskManager.createUploadData(mActivity, visitId, MS140_WorkRecordEntity.TABLE_NAME, visitId);

            MS142_WorkRecordScoreEntity score = null;
            if (mActivity.isOpenPingFen()) {
                score = new MS142_WorkRecordScoreEntity();
                score.setTID(RandomUtils.getRrandomUUID());
                score.setWorkRecordID(visitId);
                score.setSelfScore(String.valueOf(mActivity.getTotalSelfScore()));
                score.setStartDateTime(record.getStartDateTime());
                score.setEndDateTime(record.getEndDateTime());
                score.setWorkDate(record.getWorkDate());
                score.setIsDelete("0");
                new MS142_WorkRecordScoreEntity.DAO(mActivity).save(score);
                SyncTaskManager.createUploadData(mActivity, visitId, MS142_WorkRecordScoreEntity.TABLE_NAME, score.getTID());
            }
            TS141_WorkRecordInfoEntity.DAO.save2db(record, score, state.getSelfVisitScore());
            SyncTaskManager.createUploadData(mActivity, visitId, TS141_WorkRecordInfoEntity.TABLE_NAME, visitId);

            if (mActivity.mCustomerGradeID != null) {
                MS140_WorkRecordExtEntity ext = new MS140_WorkRecordExtEntity();
                ext.setTID(visitId);
                ext.setCustomerGradeID(mActivity.mCustomerGradeID);
                ext.setIsDelete("0");
                new MS140_WorkRecordExtEntity.DAO(mActivity).save(ext);
                SyncTaskManager.createUploadData(mActivity, visitId, MS140_WorkRecordExtEntity.TABLE_NAME, visitId);
            }

            TS05_BLLPicEntity pic = state.getTakedDoorPhotoEntity();
            if (pic != null) {
                pic.setFKTableKey(MS140_WorkRecordEntity.TABLE_NAME);
                pic.setFKID(visitId);
                pic.setPhotocURL(pic.getPhotocURL().replace(VSfaConfig.getImageSDFolderPath(), ""));
                new TS05_BLLPicEntity.DAO(mActivity).save(pic);
                SyncTaskManager.createUploadData(visitId, "TS05_BLLPic", pic.getTID());
                SyncTaskManager.createUploadImage(visitId, "PhotocURL", pic);
            }

            if (!TextUtils.isEmptyOrOnlyWhiteSpace(record.getCustomerID()))
                MS218_CustomerVisitDateTimeEntity.DAO.saveVisitDateAndLastVisitDate(mActivity, record.getCustomerID(), mActivity.getMS137_WorkTemplateEntity().getWorkTypeKey());
            SyncService.startUploadImageService(mActivity, "TodayVisit_photo", visitId);
            SyncService.startUploadDataService(mActivity, "VisitAllReceipts", visitId);

            cleanWorkTempSavedData(mActivity, state, mActivity.getMS137_WorkTemplateEntity().getTID(), record.getCustomerID(), steps);
            return errors;
        }

        @Override
        protected void onPostExecute(List<String> errors) {
            mProgressDialog.dismiss();
            mActivity.isSaving = false;
            if (errors.isEmpty()) {
                sIsWorking = false;
                ToastEx.show(R.string.info_work_save_finished);
                mActivity.setResult(RESULT_OK);
                mActivity.finish();
                return;
            }
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.title_work_unfinished)
                    .setMessage(android.text.TextUtils.join("\n", errors))
                    .setNegativeButton(R.string.label_got_it, null)
                    .show();
        }
    }

    @NonNull
    private MS140_WorkRecordEntity newWorkRecord() {
        MS140_WorkRecordEntity record = new MS140_WorkRecordEntity();
        record.setTID(mState.getVisitRecordId());
        record.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        record.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        record.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        record.setWorkTemplateID(getMS137_WorkTemplateEntity().getTID());
        record.setWorkStepGroupID(getWorkStepGroupID());
        record.setRS65ID(mRS65ID);
        WorkCustomerArgs customer = getCustomerEntity();
        if (customer != null) {
            record.setCustomerID(customer.CustomerID);
            record.setCustomerName(customer.CustomerName);
            record.setRouteID(customer.RouteID);
            record.setRoutePlanID(customer.RoutePlanID);
            record.setIsOutLine(customer.IsOutLine ? "1" : "0");
        }
        record.setVehicleID(VSfaConfig.getVehicleID());
        record.setDeliveryTaskID(VSfaConfig.getDeliveryTaskID());
        record.setPhoneModel(Build.MODEL);
        record.setWorkDate(mState.getVisitStartTime());
        record.setStartDateTime(mState.getVisitStartTime());
        record.setEndDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        record.setRemark(mState.getVisitNote());
        record.setIsDelete("0");
        LocationEx location = getCurrentLocation();
        if (location != null && location.getLongitude() > 0 && location.getLatitude() > 0) {
            record.setLNG(String.valueOf(location.getLongitude()));
            record.setLAT(String.valueOf(location.getLatitude()));
            record.setAccuracy(String.valueOf(location.getAccuracy()));
            if (location.isHadAddress()) record.setLocation(location.getAddress());
        }
        return record;
    }
    //endregion
}
