/*
 * Downloads one customer's full record from the server by ID and shows it. The configured fields
 * go in a list and the images go in a grid, with take-over or share, activate and close actions.
 * onCreate reads the customer ID, wires the views and calls invokeAsync. The callback
 * onAsyncGetInterfaceCompleted parses the JSON into downLoadCustomer and mGridViewlistPic, filters
 * the field configuration into mCm11List, refreshes both adapters and decides which action button
 * to show. The adapters are built over those final collections and that entity, so they are filled
 * in place and never replaced. Take-over and activate both end in a data sync whose outcome sets
 * the activity result and finishes the screen.
 */
package net.fentalio.vsfa.v102v.customer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.NoScrollGridView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v020v.sync.OnSyncTaskFinishedListener;
import net.fentalio.vsfa.v020v.sync.SyncFullService;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.type02.RouteSelectedManager;
import net.fentalio.vsfa.v040v.review.ShowDetailImgsAdapter;
import net.fentalio.vsfa.v102v.customer.close.CustomerCloseHelper;
import net.fentalio.vsfa.v134v.bu.BUManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typing the listener with RepeatChild lets the AsyncGetInterface started in invokeAsync hand its
 * parsed result straight back to onAsyncGetInterfaceCompleted.
 */
public class CustomerDetailDownloadActivity extends VSfaBaseActivity implements AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<CustomerDetailDownloadActivity.RepeatChild>{
    /**随同开启Activity的Intent传递的额外的参数:Boolean,true表示客户详情页负责后需要立即拜访, false表示非立即拜访*/
    private static final String EXTRA_KEY_BOL_FORCE_CAN_VISIT_NOW = "负责后必须立即拜访";
    /**
     * Passed as the server action to AsyncGetInterface; parseCustomerDetail also uses it as the
     * log tag when a key fails.
     */
    public static final String url_action = "BaseData.Customer.GetCustomerInfoByID";
    /**
     * CustomerInfo carries the customer record as a JSON string, not an object, and is parsed a
     * second time with JSONObject; the literal text "null" is treated like a missing value.
     */
    public static class CustomerDetailResponse{
        public String CustomerInfo;
    }
    /**
     * A concrete subclass so RepeatChild.class can be handed to AsyncGetInterface as the type to
     * deserialize into.
     */
    public static class RepeatChild extends AsyncBaseEntity<CustomerDetailResponse> {}

    /**
     * Shared by reference with CustomerDetailAdapter and filled by parseCustomerDetail through
     * setValues once the download returns.
     */
    protected final CustomerEntity downLoadCustomer = new CustomerEntity();
    /**
     * Image URLs taken from the CustormerImage key; the same list backs the grid adapter and is
     * handed to ShowBigPicActivity on tap.
     */
    private final List<String> mGridViewlistPic = new ArrayList<>();
    /**
     * Only appended in the async callback, after the image-type row is skipped; the adapter
     * renders whatever it holds when refreshed.
     */
    private final List<CM11_BasiceDataConfigEntity> mCm11List = new ArrayList<>();
    private  CustomerDetailAdapter mAdapter;
    private  ShowDetailImgsAdapter mShowDetailImgsAdapter;
    private  GridView mGridViewImages;
    private  TextView btnTakeOver;
    private String mCustomerId;
    /**
     * True when the forced-visit extra is set or a work template was passed in; it decides whether
     * the take-over dialog offers the confirm-and-visit button.
     */
    private boolean mIsCanVisitNow;
    @Nullable
    public MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        if(mMS137_WorkTemplateEntity == null){
            mMS137_WorkTemplateEntity = JsonUtils.fromJson(BundleHelper.getArgs(this).getString("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
        }
        return mMS137_WorkTemplateEntity;
    }

    private MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;

    private void initView_btnRight() {
        TextView btnRight = findViewById(R.id.btnRight);
        if(CM01_LesseeCM.isCustomerDetailDownloadEnableEditOnline()) {
            //启用了在线修改客户资料时，显示进入在线编辑页面的按钮
            btnRight.setText(TextUtils.getString(R.string.z2058));
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    Intent intent = new Intent(mContext, WebActivity.class);
                    // The edit page URL is the H5 path combined with the current customer ID by
                    // ServerConfig.
                    intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/CustomerEdit/CustomerEdit.dist/#/", mCustomerId));
                    startActivity(intent);
                }
            });
        }else {
            btnRight.setVisibility(View.GONE);
        }
    }

    /**
     * Passing this as the listener routes the result to onAsyncGetInterfaceCompleted while the
     * progress message is shown.
     */
    public void invokeAsync() {
        //获取客户的详细信息
        AsyncGetInterface<RepeatChild> asyncGetInterface = new AsyncGetInterface<>(this, url_action, getAsyncParams(), this, RepeatChild.class);
        asyncGetInterface.setDialogMessage("正在下载客户详细...");
        asyncGetInterface.execute();
    }

    private boolean isNotReadOnlyMode(){
        // Without the READ_ONLY_MODE extra the screen defaults to editable, so the action buttons
        // may appear.
        return !getIntent().getBooleanExtra("READ_ONLY_MODE",false);
    }
    private void onActivateClick(){
        // Skips the dialog when the activity is already closing; once the reason dialog succeeds,
        // the sync runs with visit-now set to true.
        if(isFinishing()){return;}
        LogEx.i("用户准备激活门店", mCustomerId);
        MessageUtils.showDialogSafely(new CustomerActivateReasonDialog(this, mCustomerId, new Runnable() {
            @Override
            public void run() {
                startDataSyncAndShowWaitingProgrssDialog(true);
            }
        }));
    }

    @Override
    public void onAsyncGetInterfaceCompleted(RepeatChild result) throws Exception{
        // A null result is reported as a network error, and nothing else on the screen changes.
        if (result == null) {
            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
            return;
        }
        if (result.isResultHadError()) {
            MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.label_message), result.Message);
            return;
        }
        try {
            // The server may send the literal string "null" instead of omitting the field, so that
            // case is caught before JSON parsing.
            if (result.Data == null || result.Data.CustomerInfo == null || "null".equals(result.Data.CustomerInfo)) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1405));
                return;
            }
            parseCustomerDetail(new JSONObject(result.Data.CustomerInfo));
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1031));
            // Must run after parseCustomerDetail, because the category key is read from the entity
            // that parsing just filled.
            List<CM11_BasiceDataConfigEntity> list = new CM11_BasiceDataConfigEntity.DAO(this).getBaseDataConfigByCustormerCategoryKey(downLoadCustomer.getCustormerCategoryKey());
            for (CM11_BasiceDataConfigEntity entity : list) {
                //判断在基础数据配置表CM_11中是否有图片类型,在线查询单没有图片
                if ("CustormerImage".equals(entity.getFieldName()) && "pic".equals(entity.getCtlTypeKey())) {
                    continue;
                }
                mCm11List.add(entity);
            }
            // Both views are refreshed only after the lists and the entity are complete.
            mAdapter.refresh();
            refreshGridView();

            // Activation takes precedence: an activatable customer never gets the take-over or
            // share label.
            if(downLoadCustomer.isAllowActivate()){
                btnTakeOver.setText(TextUtils.getString(R.string.z2161));
                if(isNotReadOnlyMode()) {
                    btnTakeOver.setVisibility(View.VISIBLE);
                    // Replaces the take-over listener set in onCreate, so the same button opens
                    // the activate flow instead.
                    btnTakeOver.setOnClickListener(v -> onActivateClick());
                }
            }else {
                if("1".equals(downLoadCustomer.getIsAbleToTakeOver())) {
                    // Types 1 and 4 share a label, but only type 1 offers the join-route option;
                    // type 2 always offers it, and other types hide the button. For example, type
                    // 4 shows the button while mIsJoinRoute stays false.
                    switch (CM01_LesseeCM.getTakeOverOrShareCustomerType()) {
                        case 1:
                        case 4:
                            btnTakeOver.setText(TextUtils.getString(R.string.z2031));
                            if (isNotReadOnlyMode()) {
                                btnTakeOver.setVisibility(View.VISIBLE);
                                if (CM01_LesseeCM.getTakeOverOrShareCustomerType() == 1) {
                                    showIsJoinRouteView();
                                }
                            }
                            break;
                        case 2:
                            btnTakeOver.setText(TextUtils.getString(R.string.z2100));
                            if (isNotReadOnlyMode()) {
                                btnTakeOver.setVisibility(View.VISIBLE);
                                showIsJoinRouteView();
                            }
                            break;
                        default:
                            btnTakeOver.setVisibility(View.GONE);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure returns here, so showBUInfo below runs only on the success path.
            LogEx.e("搜索客户异常", e);
            ToastEx.makeTextAndShowLong("数据解析出错:" + e.getMessage());
            return;
        }
        BUManager.showBUInfo(this, mCustomerId, mCm11List, mAdapter);
    }
    /**
     * The request body is a single property, for example {"CustomerID":"<id>"}.
     */
    public JsonObject getAsyncParams() {
        JsonObject jsonEntity = new JsonObject();
        jsonEntity.addProperty("CustomerID", mCustomerId);
        return jsonEntity;
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        mCustomerId = bundle.getString("CUSTOMER_ID");
        // Without an ID there is nothing to download, so the activity closes before any layout is
        // set.
        if(TextUtils.isEmpty(mCustomerId)){
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1461));
            finish();
            return;
        }
        // Arriving from a work template counts as able to visit now, even when the explicit extra
        // is absent.
        mIsCanVisitNow = getIntent().getBooleanExtra(EXTRA_KEY_BOL_FORCE_CAN_VISIT_NOW,false)
                || BundleHelper.getArgs(this).containsKey("当前工作模版Entity对应的JSON");
        setContentView(R.layout.new_customer_detail);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.txvTitle)).setText(VSfaI18N.getGlobalReplacedString(R.string.label_customer_detail));

        initView_btnRight();

        ListView lv = (ListView) findViewById(R.id.lv);

        mAdapter = new CustomerDetailAdapter(this, mCm11List, downLoadCustomer);
        lv.setAdapter(mAdapter);

        mGridViewImages = ((GridView) findViewById(R.id.gridView1));
        mShowDetailImgsAdapter = new ShowDetailImgsAdapter(this, mGridViewlistPic);
        mGridViewImages.setAdapter(mShowDetailImgsAdapter);
        mGridViewImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShowBigPicActivity.showImage(mContext, mGridViewlistPic, position);
            }
        });

        // Refreshes the image grid whenever the image download service broadcasts; onDestroy
        // unregisters this receiver.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (CustomerDetailDownloadActivity.this.mShowDetailImgsAdapter != null) {
                    CustomerDetailDownloadActivity.this.mShowDetailImgsAdapter.refresh();
                }
            }
        });

        btnTakeOver = ((TextView) findViewById(R.id.btnTakeOver));
        // Default handler; the activate branch of the async callback overwrites it for activatable
        // customers.
        btnTakeOver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTakeOverClick();
            }
        });
        View btnClose = findViewById(R.id.btn_close_customer);
        // Closing is offered only outside read-only mode and when CustomerCloseHelper allows it
        // for this ID.
        btnClose.setVisibility(isNotReadOnlyMode() && CustomerCloseHelper.isCanDoIt(mCustomerId) ? View.VISIBLE : View.GONE);
        // Name, number and TID are read from downLoadCustomer at click time, not when the listener
        // is set.
        btnClose.setOnClickListener(v -> CustomerCloseHelper.start(mActivity, downLoadCustomer.getTID(), downLoadCustomer.getCustomerName(), downLoadCustomer.getCustomerNumber()));
        // Started last because the callback uses mAdapter, btnTakeOver and the grid, which must
        // exist first.
        invokeAsync();
    }
    @Override
    protected void onDestroy(){
        // The full sync is started before the image receiver is unregistered and the base class
        // tears down.
        SyncFullService.startFullSyncWithDialogWhenOnDestroy();
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    private void onTakeOverClick() {
        if(isFinishing()){return;}
        // Cancel is always present; the neutral plain confirm is omitted when the forced-visit
        // extra is true, and the positive confirm-and-visit appears only when mIsCanVisitNow.
        // AlertDialog omits a button whose text is null. For example, with the forced extra set,
        // only Cancel and confirm-and-visit are shown.
        AlertDialog dialogTakeOverTip = new AlertDialog.Builder(mContext)
                .setCancelable(false)
                .setTitle(btnTakeOver.getText())
                .setMessage(TextUtils.getString(R.string.f1051))
                .setNegativeButton(net.fentalio.framework.R.string.label_Cancel, null)
                .setNeutralButton(getIntent().getBooleanExtra("负责后必须立即拜访",false)? null:getString(net.fentalio.framework.R.string.label_Confirm),
                        new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // Sends the selected route and join flag along with the request;
                                // on success it syncs without the visit-now result.
                                CustomerTakeOverOrShareModel.invokeAsync(mContext, mCustomerId, getMS137_WorkTemplateEntity(), onTakeOverClick_getRouteId(), mIsJoinRoute, new Runnable() {
                                    @Override
                                    public void run() {
                                        startDataSyncAndShowWaitingProgrssDialog(false);
                                    }
                                });
                            }
                        }
                )
                .setPositiveButton(!mIsCanVisitNow ? null : (getString(net.fentalio.framework.R.string.label_Confirm) + TextUtils.getString(R.string.c1011)),
                        mIsCanVisitNow ? new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                CustomerTakeOverOrShareModel.invokeAsync(mContext, mCustomerId, getMS137_WorkTemplateEntity(), onTakeOverClick_getRouteId(), mIsJoinRoute, new Runnable() {
                                    @Override
                                    public void run() {
                                        startDataSyncAndShowWaitingProgrssDialog(true);
                                    }
                                });
                            }
                        } : null)
                .create();
        // Checked again, since the activity may have begun finishing while the dialog was being
        // built.
        if(isFinishing()){return;}
        MessageUtils.showDialogSafely(dialogTakeOverTip);
    }

    @Nullable
    private String onTakeOverClick_getRouteId() {
        // Today's selected route for the template's TID, or null when no template was passed in.
        return getMS137_WorkTemplateEntity() ==null ? null : RouteSelectedManager.getTodaySelectedRouteId(getMS137_WorkTemplateEntity().getTID());
    }


    /**
     * Maps each key of the server JSON into ContentValues. Empty or "null" values become "".
     * PersonInCharge or Visitor is split on commas into the entity, and whichever key comes later
     * wins. Coordinate "31.2,121.5" becomes LAT 31.2 and LNG 121.5, and Org is stored as OrgName.
     * CustormerImage, a JSON array, is appended to the image list, and every other key is stored
     * as is.
     */
    public void parseCustomerDetail(JSONObject jsonObject) throws JSONException {
        ContentValues values = new ContentValues();
        //获取jsonobject所有的key
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = TextUtils.valueOfNoNull(keys.next());
            if(TextUtils.isEmpty(key)){continue;}
            String value = null;
            try {
                // The try wraps each key on its own, so one bad value is logged and the remaining
                // keys still load.
                value = TextUtils.valueOfNoNull(jsonObject.get(key));
                if (TextUtils.isEmpty(value) || "null".equals(value)) {
                    values.put(key, "");
                    continue;
                }
                if ("PersonInCharge".equalsIgnoreCase(key) ||"Visitor".equalsIgnoreCase(key)) {
                    downLoadCustomer.PersonInCharge = TextUtils.fastSplit(',', value);
                    continue;
                }
                // A coordinate without a comma fails this test and falls through, being stored raw
                // under Coordinate.
                if ("Coordinate".equals(key) && value.split(",").length > 1) {
                    values.put("LAT", value.split(",")[0]);
                    values.put("LNG", value.split(",")[1]);
                    continue;
                }
                if ("Org".equals(key)) {
                    values.put("OrgName", value);
                    continue;
                }
                if ("CustormerImage".equals(key)) {
                    //添加显示图片
                    String[] urls = JsonUtils.fromJson(value, String[].class);
                    if (urls == null) {
                        continue;
                    }
                    mGridViewlistPic.addAll(Arrays.asList(urls));
                    continue;
                }
                values.put(key, value);
            }catch (Exception e){
                LogEx.e(url_action,"解析数据时出现未知异常",key,value, e);
            }
        }
        downLoadCustomer.setValues(values, true);
        LogEx.d(getClass().getSimpleName(),"CusID=",mCustomerId, downLoadCustomer.getCustomerName());
    }

    private void refreshGridView() {
        if (mGridViewlistPic.size() == 0) {
            mGridViewImages.setVisibility(View.GONE);
        } else {
            //按屏幕宽度计算图片区域的高度
            int maxHeight = (mGridViewlistPic.size() > 3 ? (int)(((double)ScreenUtils.getWidthPixels())*1.6/3) : (ScreenUtils.getWidthPixels()/3)) + ScreenUtils.dip2px(4);
            if(mGridViewImages instanceof NoScrollGridView){
                ((NoScrollGridView)mGridViewImages).setMaxHeight(maxHeight);
            }
            mGridViewImages.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
            mGridViewImages.setLayoutParams(para);
            mShowDetailImgsAdapter.refresh();
        }
    }

    /**
     * Set as the result intent's action when the sync succeeds and the caller should start a visit
     * at once.
     */
    public static final String ACTION_VISIT_NOW="ACTION_VISIT_NOW";

    /**是否加入到当前路线*/
    private boolean mIsJoinRoute=false;
    /**
     * Sets mIsJoinRoute for the take-over request and shows the option only when a route exists
     * for today.
     */
    private void showIsJoinRouteView(){
        if(onTakeOverClick_getRouteId() ==null){
            //无当前路线，则不显示路线选项
            findViewById(R.id.layoutOptions).setVisibility(View.GONE);
        }else {
            // When C557 is on, the user chooses with the checkbox, starting from false; otherwise
            // the customer always joins the route.
            if(CM01_LesseeCM.getBoolOnlyFromMainServer("C557")){
                mIsJoinRoute = false;
                findViewById(R.id.layoutOptions).setVisibility(View.VISIBLE);
                ((CheckBox)findViewById(R.id.ckbUserHadChecked)).setOnCheckedChangeListener((buttonView, isChecked) -> mIsJoinRoute=isChecked);
            }else{
                //不是可选模式，则永远加入当前路线
                mIsJoinRoute = true;
            }
        }
    }

    /**启动数据同步，并显示等待同步提示框*/
    private void startDataSyncAndShowWaitingProgrssDialog(boolean isCanVisitNow){
        // On success it returns RESULT_OK, with the ACTION_VISIT_NOW intent when visiting, and
        // finishes. On failure the dialog either finishes with RESULT_FIRST_USER or calls this
        // method again with the same flag to retry.
        OnSyncTaskFinishedListener listener = isFinishedSuccessfully -> {
                if(isFinishedSuccessfully) {
                    if(isCanVisitNow){
                        setResult(RESULT_OK, new Intent(CustomerDetailDownloadActivity.ACTION_VISIT_NOW));
                    }else {
                        setResult(RESULT_OK);
                    }
                    finish();
                }else{
                    (new AlertDialog.Builder(mContext))
                            .setCancelable(false)
                            .setTitle(TextUtils.getString(R.string.j1018))//title
                            .setMessage(TextUtils.getString(R.string.f1024))//msg
                            .setNegativeButton(TextUtils.getString(R.string.b1017),
                                new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        setResult(RESULT_FIRST_USER);
                                        finish();
                                    }
                                }
                            )
                            .setPositiveButton(TextUtils.getString(R.string.c1005),
                                new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        startDataSyncAndShowWaitingProgrssDialog(isCanVisitNow);
                                    }
                                }
                            )
                            .create().show();
                }
        };
        // Group sync for the customer tables when it is enabled; otherwise a full sync, and both
        // report through the same listener.
        if(SyncTableGroupManager.isEnabled()){
            SyncTableGroupManager.startSyncWithDialog(mContext, "客户", listener);
        }else {
            SyncFullService.startFullSyncWithDialog(mContext, listener);
        }
    }
}
