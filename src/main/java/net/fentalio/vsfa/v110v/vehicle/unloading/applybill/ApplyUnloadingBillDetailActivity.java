/*
 * Shows one vehicle unloading (goods-return) application, either to start a new one or to view an
 * existing one. onCreate binds the views and calls changeName, which reads the intent extras and
 * picks the mode. In view mode, invokeDetail asks the server for the plan's lines, and
 * onAsyncGetInterfaceCompleted passes each line to parseDetail. It then rebuilds the list shown by
 * mInnerAdapter. The right button opens ApplyUnloadingBillActivity to create or edit the
 * application, and the cancel button asks the server to cancel the plan; both close this screen on
 * success.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading.applybill;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Iterator;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.LoadDeliveryEntity;
import net.fentalio.vsfa.v002v.entity.LoadVehicleEntity;
import net.fentalio.vsfa.v002v.entity.RequestLoadBill;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.LoadingUnloadingVehicleManager;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadDeliveryPersonAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadVehicleAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.SelectWareHouseAdapter;
import net.fentalio.vsfa.v110v.vehicle.unloading.AbsBaseUnLoadingDetailActivity;
import net.fentalio.vsfa.v110v.vehicle.unloading.UnLoadingBillDetailAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyUnloadingBillDetailActivity extends AbsBaseUnLoadingDetailActivity implements AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ApplyUnloadingBillDetailActivity.AsyncResponseGiveBackChildDetail>{
    /**
     * Server action name sent by cancelBill to cancel the plan whose ID is in mExtraBundleEntity.
     */
    private static final String GiveBackUrilAction = "VehicleCall.UnloadVehiclePlan.Cancel";
    /**
     * Server action name sent by invokeDetail; its response arrives in
     * onAsyncGetInterfaceCompleted below.
     */
    private static final String VehicleGiveReturnDetailUrlAction = "VehicleCall.VSFAData.GetUnloadVehiclePlanDetail";
    @Override
    public void onAsyncGetInterfaceCompleted(ApplyUnloadingBillDetailActivity.AsyncResponseGiveBackChildDetail result) {
        // A null result is treated as a network failure, so nothing is parsed and the list keeps
        // its current rows.
        if(result == null)
        {
            ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
            return;
        }
        // Any ResultCode of 100 or more counts as a server error, and the server's own Message
        // text is shown in a dialog.
        if(result.ResultCode >= 100)//当返回错误代码大于等于100时
        {
            MessageUtils.showOkMessageBox(this, getString(R.string.label_Erro_Msg), result.Message);
            return;
        }
        try
        {
            // The detail lines arrive as one JSON array packed into a string; an empty string
            // stops here before JSONArray is built.
            if(TextUtils.isEmpty(result.Data.UnloadVehiclePlanDetails))
            {
                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                return;
            }
            JSONArray orderArr=new JSONArray(result.Data.UnloadVehiclePlanDetails);
            if(orderArr.length()==0)
            {
                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetOrderDetail));
                return;
            }
            // Each array element becomes one VehicleProductDetailEntity, which parseDetail appends
            // to mListLoadVehicleBill.
            for (int i = 0; i < orderArr.length(); i++)
            {
                JSONObject obj = orderArr.getJSONObject(i);
                parseDetail(obj);   //吧item 的获取到的数据解析一下
            }
            // The list that mInnerAdapter was built on is emptied in place and refilled by the
            // inherited initBigOrSmallPackProductData, so the adapter's reference stays valid when
            // refresh redraws it.
            mAllConventProduct.clear();
            initBigOrSmallPackProductData();
            mInnerAdapter.refresh();
        }
        catch (Exception e)
        {
            LogEx.e("获取提货单异常", e);
            ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
        }
    }

    @Override
    protected void parseDetail(JSONObject obj) throws Exception {
        // Copies every key whose JSON value is not null into ContentValues as a string. For
        // example, {"ProductID":"12","Count":"5","Note":null} keeps ProductID and Count, skips
        // Note, and sets the actual load count to 5.
        VehicleProductDetailEntity ent=new VehicleProductDetailEntity(); //获取到商品信息
        ContentValues cv = new ContentValues();
        Iterator<String> keysIter = obj.keys();//获取到 整个对象的所有 key 切换到 keysIter 上面去
            while (keysIter.hasNext()) //可以循环 key
            {
                String key = TextUtils.valueOfNoNull(keysIter.next());
                if(!TextUtils.isEmpty(key) && !obj.isNull(key))
                {
                    cv.put(key, TextUtils.valueOfNoNull(obj.get(key)));
                }
            }
        ent.setValues(cv);
        // The actual loaded quantity starts out equal to the planned Count from the server.
        ent.setFactLoadCount(NumberUtils.getInt(ent.getCount()));//有vechili中设为实际装入量
        mListLoadVehicleBill.add(ent); //顺便添加到装车单明细里面去
        // The map key joins the product ID and stock status as plain strings, e.g. "12" and "1"
        // give "121". A later line with the same pair replaces the map entry, but both lines stay
        // in mListLoadVehicleBill.
        mPidStatusUseTypeKeyAndEntityMap.put(ent.getProductID() + ent.getStockSatus(), ent);
    }

    @Override
    public void onClick(View view) {
        // The vehicle and warehouse fields cannot take focus, so a tap reaches this method and
        // opens their drop-downs directly.
        switch (view.getId()) {
            case R.id.btnLeft: //如果是 返回按钮
                finish();
                break;
            case R.id.btnRight: //如果是 确定按钮
                clickRightBtn();
                break;
            case R.id.edtVehicleNumber:
                edtVehicleNumber.showDropDown();
                break;
            case R.id.edtPickWareHouse:
                edtPickWareHouse.showDropDown();
                break;
            // Cancelling needs a yes/no confirmation: "no" only closes the dialog, and "yes" sends
            // the cancel request.
            case R.id.btnApplyCancel:
                MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_cancel, R.string.answer_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },R.string.answer_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelBill();
                    }
                });
                break;
            case R.id.btnPrint:
                startPrint();
                break;
        }
    }
    /**
     * Sends the logged-in user's domain, account and person IDs. The plan ID is added only when an
     * application was passed in, so without one the request goes out with empty parameters.
     */
    private void cancelBill() {
        RequestLoadBill greq = new RequestLoadBill();
        greq.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        greq.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        greq.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        com.google.gson.JsonObject parm=new com.google.gson.JsonObject();
        if(mExtraBundleEntity != null)
        {
            parm.addProperty("UnloadVehiclePlanID", mExtraBundleEntity.getUnloadVehiclePlanID());
        }
        greq.Parameters = parm;
        new AsyncGetInterface<AsyncResponseChild>(this, GiveBackUrilAction, greq, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChild>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseChild result) {
                if (result == null) {
                    ToastEx.makeTextAndShowLong(getString(R.string.label_NotResponseInfoMsg));
                } else {
                    // The same 100-or-more error rule as the detail response applies; only on
                    // success does the screen report RESULT_OK and close.
                    if (result.ResultCode >= 100)//当返回错误代码大于等于100时
                    {
                        MessageUtils.showOkMessageBox(mContext, getString(R.string.label_Erro_Msg), result.Message);
                    } else {
                        ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            }
        }, AsyncResponseChild.class).execute();

    }
    /**
     * The cancel response carries no payload fields, so only ResultCode and Message from the base
     * entity are read.
     */
    private static class AsyncResponseChild extends AsyncBaseEntity<ResponseCancelBill> {
    }
    private static class ResponseCancelBill {
    }
    /**
     * Builds the intent for ApplyUnloadingBillActivity. The extra keys are literal strings that
     * the receiving screen must read with exactly the same text.
     */
    private void clickRightBtn() {
        Intent intent = new Intent(this, ApplyUnloadingBillActivity.class);
        // New-application mode needs a chosen warehouse; only its ID and name go into a fresh
        // VehicleGiveBackEntity.
        if(is_with_out_bill_operate){
            if(mSelectWareHouse==null){
                ToastEx.makeTextAndShowShort("请选仓库");
                return;
            }
            VehicleGiveBackEntity vgbe=new VehicleGiveBackEntity();
            vgbe.setWarehouseID(mSelectWareHouse.getTID());
            vgbe.setWarehouseName(mSelectWareHouse.getWarehouseName());
            intent.putExtra("接受外界传入的需要参数key", JsonUtils.toJson(vgbe));
        }else{
            // Edit mode is allowed only when LoadingUnloadingVehicleManager.isOutVehicle returns
            // true and at least one detail line has been loaded.
            if(!LoadingUnloadingVehicleManager.isOutVehicle(this))
            {
                MessageUtils.showErrorMessageBox(this,null,"当前车辆未回车不能修改申请单",false);
                return;
            }
            if(mListLoadVehicleBill.isEmpty()){
                ToastEx.makeTextAndShowShort("没有还货单明细无法修改");
                return;
            }
            intent.putExtra("是否是编辑还货单key",true);
            // Passes the displayed, rebuilt product list, not the raw parsed lines, along with the
            // original application entity.
            intent.putExtra("接受外界传递的还货单明细 列表的key",JsonUtils.toJson(mAllConventProduct));
            intent.putExtra("接受外界传入的需要参数key", JsonUtils.toJson(mExtraBundleEntity));
        }
        startActivityForResult(intent, new AvoidOnActivityResultListener()
        {
            @Override
            public void onActivityResult(int requestCode, Intent data)
            {
                // Whatever value the child screen returns as requestCode becomes this screen's
                // result code, and this screen then closes.
                setResult(requestCode);
                finish();
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's exact class name picks which field was used. Any adapter other than the
        // delivery-person or vehicle adapter falls to the warehouse branch and is cast to
        // WareHouseEntity.
        if (parent.getAdapter().getClass().getName().equals(LoadDeliveryPersonAdapter.class.getName())) {
            mSelectDeliveryPerson = (LoadDeliveryEntity) parent.getAdapter().getItem(position);
            edtDelivery.setText(mSelectDeliveryPerson.getPersonName());
            edtDelivery.setSelection(edtDelivery.length());
            edtDelivery.dismissDropDown();
            edtDelivery.setFocusable(true);
        } else if (parent.getAdapter().getClass().getName().equals(LoadVehicleAdapter.class.getName()))
        {
            mSelectVehicle = (LoadVehicleEntity) parent.getAdapter().getItem(position);
            edtVehicleNumber.setText(mSelectVehicle.getVehicleNumber());
            edtVehicleNumber.setSelection(edtVehicleNumber.length());
            edtVehicleNumber.dismissDropDown();
            edtVehicleNumber.setFocusable(true);
        }else{
            mSelectWareHouse = (WareHouseEntity) parent.getAdapter().getItem(position);
            edtPickWareHouse.setText(mSelectWareHouse.getWarehouseName());
            edtPickWareHouse.setSelection(edtPickWareHouse.length());
            edtPickWareHouse.dismissDropDown();
            edtPickWareHouse.setFocusable(true);
        }
    }
    /**
     * Public because it is the type parameter in this activity's own listener declaration.
     */
    public static class AsyncResponseGiveBackChildDetail extends AsyncBaseEntity<ResponseGiveBackDetail> {
    }
    private static class ResponseGiveBackDetail {
        /**
         * A JSON array of detail lines held as a string and parsed in
         * onAsyncGetInterfaceCompleted.
         */
        public String UnloadVehiclePlanDetails;
    }
    @Override //这里显示界面时 车辆选择 送货人等配不用可见
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_loading_detail);
        findViewById(R.id.btnLeft).setOnClickListener(this);
        txvTitle = (TextView) findViewById(R.id.txvTitle);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setOnClickListener(this);
        //装载车辆选择输入框的适配器
        edtVehicleNumber = (AutoCompleteTextView) findViewById(R.id.edtVehicleNumber);
        // Not focusable, so no keyboard opens; with a threshold of 1, the list appears through
        // onClick instead of through typing.
        edtVehicleNumber.setFocusable(false);
        edtVehicleNumber.setFocusableInTouchMode(false);
        edtVehicleNumber.setOnClickListener(this);
        edtVehicleNumber.setThreshold(1);
        mVehicleAdapter = new LoadVehicleAdapter(this, mLoadVehicles);
        edtVehicleNumber.setAdapter(mVehicleAdapter);
        edtVehicleNumber.setOnItemClickListener(this);
        //换货仓库的选择框
        ((TextView) findViewById(R.id.txvWarehouseName)).setText(R.string.label_HuanProdutStock);
        edtPickWareHouse = (AutoCompleteTextView) findViewById(R.id.edtPickWareHouse);
        edtPickWareHouse.setThreshold(1);
        edtPickWareHouse.setFocusable(false); //先不能获取到焦点
        edtPickWareHouse.setFocusableInTouchMode(false);
        edtPickWareHouse.setOnClickListener(this); //添加点击按钮
        // Warehouse choices come from the local database once, when the screen is created.
        mWareHouseEntities = (new WareHouseEntity.WarehouseEntityDao(this)).getWareHouseNameWithoutVehicleList();
        mWareHouseAdapter = new SelectWareHouseAdapter(this, mWareHouseEntities);
        edtPickWareHouse.setAdapter(mWareHouseAdapter);
        edtPickWareHouse.setOnItemClickListener(this);

        //照单还货人的选择器
        edtDelivery = (AutoCompleteTextView) findViewById(R.id.edtSendPerson);
        edtDelivery.setThreshold(1);
        edtDelivery.setFocusable(false); //先不能获取到焦点
        edtDelivery.setFocusableInTouchMode(false);
        edtDelivery.setOnClickListener(this); //添加点击按钮
        mDeliveryPersonAdapter = new LoadDeliveryPersonAdapter(this, mDeliveryPersons);
        edtDelivery.setAdapter(mDeliveryPersonAdapter);
        edtDelivery.setOnItemClickListener(this); //输入框的点击监听方法,弹出嘴后选中的适配器

        //初始化 listView和其适配器
        mListView = (NLevelRecyclerTreeView) findViewById(R.id.listView);
        layoutShowApplyFor =(LinearLayout)findViewById(R.id.layoutShowApplyFor);

        //初始化取消申请和打印按钮
        btnApplyCancel=(Button)findViewById(R.id.btnApplyCancel);
        btnApplyCancel.setOnClickListener(this);
        btnPrint=(Button)findViewById(R.id.btnPrint);
        btnPrint.setOnClickListener(this);

        setVisibilie();

        changeName();
        showBtnByStatu();
        // The adapter keeps a reference to mAllConventProduct, which is why the response handler
        // clears and refills that same list instead of replacing it.
        mInnerAdapter = new UnLoadingBillDetailAdapter(this,mAllConventProduct);
        mListView.setAdapter(mInnerAdapter);
    }
    /**
     * Hides the vehicle and sender rows and shows the application section, since a return
     * application only needs a warehouse.
     */
    private void setVisibilie() { //将为还货设置显示其他为隐藏
        findViewById(R.id.layVehicle).setVisibility(View.GONE);
        findViewById(R.id.laySenfPerson).setVisibility(View.GONE);
        layoutShowApplyFor.setVisibility(View.VISIBLE);
    }

    private void changeName() {
        // Calls getExtras() directly, so the starting intent must carry extras. An existing
        // application's JSON fills mExtraBundleEntity and the warehouse field.
        String apply_json = getIntent().getExtras().getString("接受外界传递的卸货json对象");
        if(!TextUtils.isEmpty(apply_json)) {
            mExtraBundleEntity =VehicleGiveBackEntity.ojson2Vehicle(apply_json);
            edtPickWareHouse.setText(mExtraBundleEntity.getWarehouseName());
        }
        // A missing flag defaults to false, which means view/edit mode: the fields are locked and
        // the plan's lines are fetched.
        is_with_out_bill_operate=getIntent().getBooleanExtra("是否申请还货操作key",false);
        if(is_with_out_bill_operate){
            btnRight.setText("申请还货");
            txvTitle.setText("申请还货");
        }else{
            btnRight.setText(R.string.label_apply_for_of_btn_update_loading);
            txvTitle.setText(R.string.label_apply_for_of_lading_detail);
            edtVehicleNumber.setEnabled(false); //设置车选择框不可以输入
            edtPickWareHouse.setEnabled(false);
            edtDelivery.setEnabled(false);
            invokeDetail();
        }
    }

    private void invokeDetail() {//从申请还货中，查看单据详情
        // Without an application entity, no request is sent and the list stays empty.
        if(mExtraBundleEntity==null){
            return;
        }
        RequestLoadBill greq = new RequestLoadBill();
        greq.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        greq.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        greq.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        com.google.gson.JsonObject parm=new com.google.gson.JsonObject();
        parm.addProperty("UnloadVehiclePlanID",mExtraBundleEntity.getUnloadVehiclePlanID());
        greq.Parameters = parm;
        // Passes this activity as the listener, so the reply is handled by
        // onAsyncGetInterfaceCompleted.
        new AsyncGetInterface<AsyncResponseGiveBackChildDetail>(this, VehicleGiveReturnDetailUrlAction, greq, this, AsyncResponseGiveBackChildDetail.class).execute();
    }
}
