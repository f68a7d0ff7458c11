/*
 * Shows a customer's details downloaded from the server by customer ID. onCreate reads the ID from
 * the intent extras, builds the list and picture-grid adapters over shared lists, shows the
 * stop-store button only if the customer is found in the current user's local data, and then calls
 * invokeAsync. The reply reaches onAsyncGetInterfaceCompleted, where the inner JSON string is
 * parsed by parseCustomerDetail into downLoadCustomer and the picture list; the display config
 * rows for the customer's category are then loaded and both adapters refreshed. The take-over
 * button can send a take-over or share request followed by a full data sync that closes the screen
 * when it succeeds.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v020v.sync.SyncFullService;
import net.fentalio.vsfa.v040v.review.ShowDetailImgsAdapter;
import net.fentalio.vsfa.v102v.customer.CloseCustomerHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerTakeOverOrShareModel;

import org.json.JSONException;
import org.json.JSONObject;

//外层结构与其他接口一致，Data中的客户信息是JSON字符串，需要再解析一次
public class CustomerDetailDownloadActivity extends VSfaBaseActivity implements AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<CustomerDetailDownloadActivity.RepeatChild>
        , View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Intent extra key that callers must fill with the customer ID; a missing or empty value makes
     * onCreate close the screen at once.
     */
    public static final String CUSTOMER_DETAIL_ID_KEY = "客户ID";

    private GridView gridView;
    private Button btn_close_customer;
    private TextView btnTakeOver;
    private String mCustomerId;

    /**
     * Image names filled by parseCustomerDetail from the CustormerImage field; the grid adapter
     * and the big-picture viewer both read this same list, so it is appended to and never
     * replaced.
     */
    private List<String> mGridViewlistPic = new ArrayList<String>();
    /**
     * Field config rows that drive the detail list; the list adapter is built over this list in
     * onCreate, and the list is filled only after the download completes.
     */
    private List<CM11_BasiceDataConfigEntity> lvShowConfigList = new ArrayList<CM11_BasiceDataConfigEntity>();
    private ShowDetailImgsAdapter gridViewAdapter;
    private CustomerDetailDownloadAdapter showCustomerDetailAdapter;
    /**
     * Set in onCreate from the resources; refreshGridView uses its pixel width to size the picture
     * grid.
     */
    public static DisplayMetrics mDisplayMetrics;

    /**
     * Created empty so the list adapter can hold it before the download; parseCustomerDetail later
     * fills this same object.
     */
    private CustomerEntity downLoadCustomer = new CustomerEntity();//下载并显示的客户
    /**
     * 当前登陆用户的客户中是否存在传入的客户
     */
    public static boolean customerIsBelowCurrentUser(String customerID){
        // A null or empty ID returns false without running the query.
        if(TextUtils.isEmpty(customerID)){
            return false;
        }
        // Runs sql_get_user_customer with the ID as its only argument; any non-empty scalar result
        // counts as the customer belonging to the logged-in user.
        String accountAndCustomerID = (String)DBHelper.getScalarByArgs(R.string.sql_get_user_customer,new String[]{customerID});
        if(TextUtils.isEmpty(accountAndCustomerID)){
            return false;
        }else{
            return true;
        }
    }

     /*******************************************************异步请求start***************************************************************/
    public static final String url_action = "BaseData.Customer.GetCustomerInfoByID";

    /**
     * Reply type handed to AsyncGetInterface; its ResultCode, Message and Data are read in
     * onAsyncGetInterfaceCompleted.
     */
    public static class RepeatChild extends AsyncBaseEntity<CustomerDetailResponse> {
    }
    public static class CustomerDetailResponse {//第二次解析
        public String CustomerInfo;//客户信息的JSON字符串
    }

    /**
     * Domain, account and person IDs come from the current login entity, and the only query
     * parameter is CustomerID, so mCustomerId must already be set, which onCreate does before
     * calling invokeAsync.
     */
    public AsyncGetInterface.RequestParams getAsyncParams() {
        AsyncGetInterface.RequestParams params = new AsyncGetInterface.RequestParams();
        params.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        params.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        params.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        JsonObject parameter = new JsonObject();
        parameter.addProperty("CustomerID", mCustomerId);
        params.Parameters = parameter;
        return params;
    }

    public void invokeAsync() {
        // This activity serves as both the context and the completion listener, and
        // RepeatChild.class tells AsyncGetInterface which type to build from the reply.
        AsyncGetInterface agi = new AsyncGetInterface<RepeatChild>(this, url_action,
                getAsyncParams(),this,RepeatChild.class);
        agi.setDialogMessage("正在下载客户详细...");
        agi.execute();
    }

    @Override
    public void onAsyncGetInterfaceCompleted(RepeatChild rc) throws Exception {
        // A null reply is treated as a network failure and nothing on screen changes.
        if(null == rc){
            ToastEx.makeTextAndShowLong("网络异常没有获取到相关信息请稍后重试");
            return;
        }
        // Any ResultCode of 100 or above is shown as the server's message and stops processing;
        // lower codes go on to parsing.
        if(rc.ResultCode >= 100){
            MessageUtils.showOkMessageBox(this,"信息",rc.Message);
            return;
        }
        try {
            // Checks both a Java null and the literal text "null", because the inner JSON string
            // can arrive as that text.
            if(null == rc.Data.CustomerInfo || "null".equals(rc.Data.CustomerInfo)){
                ToastEx.makeTextAndShowLong("没有获取到库存相关实际数据!");
                return;
            }

            JSONObject josnObj = new JSONObject(rc.Data.CustomerInfo);
            parseCustomerDetail(josnObj);

            ToastEx.makeTextAndShowLong("下载终端完毕");

            // Maps the customer category to the config type passed to the CM11 Dao: category 01
            // gives 04, category 02 gives 01, and any other category keeps the default 01. For
            // example, a customer whose CustormerCategoryKey is 01 loads the config rows of type
            // 04.
            String customerType = "01";
            if("01".equals(downLoadCustomer.getCustormerCategoryKey())){//终端
                customerType = "04";
            }else if("02".equals(downLoadCustomer.getCustormerCategoryKey())){//分销商
                customerType = "01";
            }
            for(CM11_BasiceDataConfigEntity config : (new CM11_BasiceDataConfigEntity.Dao(this)).getBaseDataConfig(customerType)){
                // Drops the CustormerImage config only when its control type is pic, because those
                // pictures are shown in the grid instead of the list; any other control type for
                // that field stays in the list.
                if("CustormerImage".equals(config.getFieldName())){
                    if("pic".equals(config.getCtlTypeKey())){
                        continue;
                    }
                }
                lvShowConfigList.add(config);
            }
            // The adapter already holds lvShowConfigList and downLoadCustomer, so a refresh after
            // filling them is enough to show the data.
            showCustomerDetailAdapter.refresh();
            refreshGridView();
            // The take-over button is changed only when IsAbleToTakeOver is 1; otherwise it keeps
            // the visibility set by the layout.
            if("1".equals(downLoadCustomer.getValueNoNull("IsAbleToTakeOver"))){//可抢店
                // Type 1 offers sharing, type 2 offers taking over, and 0 or any other value hides
                // the button.
                int type = CM01_LesseeCM.getTakeOverOrShareCustomerType();
                switch (type){
                    case 1:
                        btnTakeOver.setText("共享此店");
                        btnTakeOver.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        btnTakeOver.setText("抢店");
                        btnTakeOver.setVisibility(View.VISIBLE);
                        break;
                    case 0:
                    default:
                        btnTakeOver.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e){
            // Failures in JSON parsing or config loading end up here; the exception is logged and
            // its message shown, and anything already added to the lists stays there.
            LogEx.e("搜索客户异常",e);
            ToastEx.makeTextAndShowLong("数据解析出错:" + e.getMessage());
        }
    }
    /*******************************************************异步请求end***************************************************************/


    @Override
    public void onClick(View v) {
        // btnLeft behaves like the back key; btn_close_customer passes the downloaded customer's
        // TID, name and number, so it depends on the download having filled downLoadCustomer.
        switch (v.getId()){
            case R.id.btnLeft:
                this.onBackPressed();
                break;
            case R.id.btn_close_customer:
                CloseCustomerHelper.start(this,downLoadCustomer.getTID(),downLoadCustomer.getCustomerName(),downLoadCustomer.getCustomerNumber());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_customer_detail);
        // Stored before the download starts so that refreshGridView can size the grid when the
        // reply arrives.
        mDisplayMetrics = getResources().getDisplayMetrics();

        // Reads the customer ID; when it is empty, the screen shows a short toast and finishes
        // without downloading anything.
        mCustomerId = getIntent().getExtras().getString(CUSTOMER_DETAIL_ID_KEY);
        if (TextUtils.isEmpty(mCustomerId)) {
            ToastEx.makeTextAndShowShort("缺少相关数据无法执行");
            this.finish();
            return;
        }
        View btnLeft = findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(this);
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_customer_detail);
        findViewById(R.id.btnRight).setVisibility(View.GONE);

        ListView lv = (ListView) findViewById(R.id.lv);
        // The adapter gets the config list and the customer object while both are still empty;
        // they are filled later in onAsyncGetInterfaceCompleted.
        showCustomerDetailAdapter = new CustomerDetailDownloadAdapter(this,R.layout.show_detail_text_and_img_item,lvShowConfigList,downLoadCustomer);
        lv.setAdapter(showCustomerDetailAdapter);

        gridView = (GridView) findViewById(R.id.gridView1);
        gridViewAdapter = new ShowDetailImgsAdapter(CustomerDetailDownloadActivity.this, mGridViewlistPic);
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(this);

        btnTakeOver = (TextView)findViewById(R.id.btnTakeOver);
        btnTakeOver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the take-over or share request for this customer and passes a Runnable
                // that starts a full data sync.
                CustomerTakeOverOrShareModel.invokeAsync(mContext,mCustomerId,null, new Runnable() {
                    @Override
                    public void run() {
                        startDataSyncAndShowWaitingProgrssDialog();
                    }

                    private void startDataSyncAndShowWaitingProgrssDialog() {
                        SyncFullService.startFullSyncWithDialog(mContext, new SyncFullService.OnTaskFinishedListener() {
                            @Override
                            public void onTaskFinished(boolean isSuccess) {
                                // When the sync succeeds, the screen returns RESULT_OK to its
                                // caller and closes. When it fails, a dialog that cannot be
                                // cancelled lets the user either close with result code 1 or
                                // retry, and the retry calls this same method again, so it can
                                // repeat any number of times.
                                if (isSuccess) {
                                    setResult(RESULT_OK);
                                    CustomerDetailDownloadActivity.this.finish();
                                } else {
                                    new AlertDialog.Builder(mContext).setCancelable(false)
                                            .setTitle("数据同步失败")
                                            .setMessage("是否重新执行数据同步?\n不进行数据同步会导致店的数据不是最新.")
                                            .setNegativeButton("算了不同步了", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    setResult(1);
                                                    CustomerDetailDownloadActivity.this.finish();
                                                }
                                            })
                                            .setPositiveButton("再同步试试", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    startDataSyncAndShowWaitingProgrssDialog();
                                                }
                                            })
                                            .create()
                                            .show();
                                }
                            }
                        });
                    }
                });
            }
        });
        // The stop-store button is shown only when customerIsBelowCurrentUser finds the customer
        // in the current user's local data.
        btn_close_customer = (Button)findViewById(R.id.btn_close_customer);
        btn_close_customer.setOnClickListener(this);
        //显示门店停用按钮
        if (customerIsBelowCurrentUser(mCustomerId)) {
            btn_close_customer.setVisibility(View.VISIBLE);
        } else {
            btn_close_customer.setVisibility(View.GONE);
        }
        // The download starts last, after every view and adapter it updates has been set up.
        invokeAsync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy each time the screen is destroyed, including after a sync
        // started from the take-over button has closed it.
        SyncFullService.startFullSyncWithDialogWhenOnDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the viewer on the full picture list at the tapped position.
        ShowBigPicActivity.showImage(CustomerDetailDownloadActivity.this, mGridViewlistPic, position);
    }

    public void parseCustomerDetail(JSONObject josnObj) throws JSONException {
        ContentValues values = new ContentValues();

        // Copies every JSON key into ContentValues as a string, with special handling for a few
        // keys. Empty keys are skipped, and empty values or the text "null" are stored as an empty
        // string, so that column is cleared rather than left out.
        Iterator<String> iterator = josnObj.keys();
        while(iterator.hasNext()) {
            String key = TextUtils.valueOfNoNull(iterator.next());
            if(TextUtils.isEmpty(key)) continue;
            String value = TextUtils.valueOfNoNull(josnObj.get(key));
            if(TextUtils.isEmpty(value)||"null".equals(value)){
                values.put(key,"");
            } else if("Coordinate".equals(key) && value.split(",").length > 1){
                values.put("LAT",value.split(",")[0]);
                values.put("LNG",value.split(",")[1]);
            } else if("Org".equals(key)){
                values.put("OrgName",value);
            } else if("CustormerImage".equals(key)) {
                // CustormerImage holds a JSON array of image names, which go into the picture list
                // instead of the customer's values.
                String[] imgNameArr=JsonUtils.fromJson(value,String[].class);
                mGridViewlistPic.addAll(Arrays.asList(imgNameArr));
            }else{
                values.put(key,value);
            }
        }

        // The collected values are applied once after the loop, so the customer gets all its
        // fields in a single call.
        downLoadCustomer.setValues(values,true);
    }

    private void refreshGridView() {
        // An empty picture list hides the grid.
        if (mGridViewlistPic.size() == 0) {
            gridView.setVisibility(View.GONE);
        } else {
            // Up to 3 pictures get one row a third of the screen width tall, and more than 3 get
            // two rows, each plus 10dp; for example, a 1080 px wide screen with 5 pictures gives
            // 1080 / 3 * 2 = 720 px plus 10dp.
            gridView.setVisibility(View.VISIBLE);
            //超过3张图片时显示两行的高度
            gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                    , mGridViewlistPic.size()>3? mDisplayMetrics.widthPixels / 3 * 2 + Utils.dip2px(this, 10): mDisplayMetrics.widthPixels / 3 + Utils.dip2px(this, 10)));
            gridViewAdapter.refresh();
        }
    }
}
