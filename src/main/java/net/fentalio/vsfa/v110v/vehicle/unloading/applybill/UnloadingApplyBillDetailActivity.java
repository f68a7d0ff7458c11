/*
 * Shows one unloading apply bill and lets the user edit, cancel or print it, or starts a new apply
 * when the intent carries the apply flag. onCreate calls setViewEx, which wires the buttons, hides
 * the vehicle and sender rows and calls changeName to read the intent extras. In detail mode
 * changeName locks the fields and calls invokeDetail. The server reply comes back in
 * onAsyncGetInterfaceCompleted, which runs parseDetail for each row to fill mListLoadVehicleBill
 * and the key map, then refreshes the adapter. The right button opens
 * UnloadingApplyBillAddOrEditActivity, and the cancel button asks for confirmation before
 * cancelBill posts the cancel call.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading.applybill;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

import java.util.Iterator;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v007v.print.Print2ImageHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.unloading.UnloadingBaseDetailActivity;
import net.fentalio.vsfa.v110v.vehicle.unloading.UnloadingDetailAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

//车销--待处理-申请提货单-提货申请单详情
public class UnloadingApplyBillDetailActivity extends UnloadingBaseDetailActivity implements
        AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<UnloadingApplyBillDetailActivity.AsyncResponseGiveBackChildDetail>
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewEx();
    }
    /**
     * 初始化界面
     */
    private void setViewEx()
    {
        layoutShowApplyFor = (LinearLayout) findViewById(R.id.layoutShowApplyFor);//申请还货布局

        btnApplyCancel=(Button)findViewById(R.id.btnApplyCancel);
        btnApplyCancel.setOnClickListener(new OnNoRepeatClickListener(this));

        btnPrint=(Button)findViewById(R.id.btnPrint);
        btnPrint.setOnClickListener(new OnNoRepeatClickListener(this));
        // Sets the print button's label through the print helper before the screen is shown.
        Print2ImageHelper.autoSetPrintButtonText(btnPrint);

        setVisibilie();
        changeName();

        showBtnByStatu();
        // The adapter is bound to mAllConventProduct, so later refreshes show whatever that list
        // holds.
        mInnerAdapter = new UnloadingDetailAdapter(this, mAllConventProduct);
        mListView.setAdapter(mInnerAdapter);
    }
    //显示申请还货相关说明
    private void setVisibilie(){
        findViewById(R.id.layVehicle).setVisibility(View.GONE);
        findViewById(R.id.laySenfPerson).setVisibility(View.GONE);
        layoutShowApplyFor.setVisibility(View.VISIBLE);

    }

    /**
     * 设置显示
     */
    private void changeName(){
        // If this extra is empty, mExtraBundleEntity is left as it was, and invokeDetail returns
        // at once when it is null.
        String msgJson = getIntent().getExtras().getString("接受外界传递的卸货json对象");
        if (!TextUtils.isEmpty(msgJson)) {
            mExtraBundleEntity = VehicleGiveBackEntity.ojson2Vehicle(msgJson);
            edtPickWareHouse.setText(mExtraBundleEntity.getWarehouseName());
        }
        // True means a new apply: the title and button show z2170, the fields stay editable and no
        // detail is fetched. False means an existing bill is shown read-only and its rows are
        // loaded from the server.
        is_with_out_bill_operate = getIntent().getBooleanExtra("是否申请还货操作key", false);

        if(is_with_out_bill_operate){
            btnRight.setText(TextUtils.getString(R.string.z2170));
            txvTitle.setText(TextUtils.getString(R.string.z2170));
        }else {
            btnRight.setText(R.string.label_update);
            txvTitle.setText(R.string.label_apply_for_of_lading_detail);
            // Removing the compound drawables hides the drop-down arrows, so the locked fields no
            // longer look selectable.
            edtVehicleNumber.setEnabled(false);
            edtVehicleNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edtPickWareHouse.setEnabled(false);
            edtPickWareHouse.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edtDelivery.setEnabled(false);
            edtDelivery.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            invokeDetail();
        }
    }


    //撤销申请还货单的Json
    private static class AsyncResponseChild extends AsyncBaseEntity<ResponseCancelBill>{}
    private static class ResponseCancelBill{
        //空的
    }
    //撤销
    private void cancelBill(){
        // With no bill entity the request is sent as an empty object, without UnloadVehiclePlanID.
        JsonObject jsonObject=new JsonObject();
        if (mExtraBundleEntity!=null) {
            jsonObject.addProperty("UnloadVehiclePlanID", mExtraBundleEntity.getUnloadVehiclePlanID());
        }

        new AsyncGetInterface<>(this,
                "VehicleCall.UnloadVehiclePlan.Cancel",
                jsonObject,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChild>()
                {
                    // A null response means the call itself failed, so only a network toast is
                    // shown. A response with an error shows the server message and keeps the
                    // screen open.
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseChild response)
                    {
                        if (response == null)
                        {
                            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                            return;
                        }
                        if (response.isResultHadError())
                        {
                            MessageUtils.showOkMessageBox(mContext,
                                    getString(R.string.label_Erro_Msg),
                                    response.Message);
                            return;
                        }

                        ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                        // BUTTON_POSITIVE is -1, the same number as Activity.RESULT_OK, so the
                        // caller sees a successful result.
                        setResult(DialogInterface.BUTTON_POSITIVE);
                        finish();
                    }
                }, AsyncResponseChild.class).execute();

    }
    //点击向服务器查询提货单明细路由
    public static class AsyncResponseGiveBackChildDetail extends AsyncBaseEntity<ResponseGiveBackDetail>{}
    private static class ResponseGiveBackDetail {
        /**
         * The details arrive as one JSON text holding an array of row objects. It is parsed in
         * onAsyncGetInterfaceCompleted.
         */
        public String UnloadVehiclePlanDetails;
    }

    //清点界面获取明细
    private void invokeDetail(){
        if(mExtraBundleEntity==null)
            return;
        JsonObject jsonObject=new JsonObject();
        jsonObject.addProperty("UnloadVehiclePlanID", mExtraBundleEntity.getUnloadVehiclePlanID());
        // This activity is the listener, so the reply is handled in onAsyncGetInterfaceCompleted.
        new AsyncGetInterface<>(this,
                "VehicleCall.VSFAData.GetUnloadVehiclePlanDetail",
                jsonObject,
                this, AsyncResponseGiveBackChildDetail.class).execute();
    }

    //向服务器查询提货单明细返回值
    @Override
    public void onAsyncGetInterfaceCompleted(AsyncResponseGiveBackChildDetail response) {
        if (response == null)
        {
            ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
            return;
        }
        if (response.isResultHadError())
        {
            MessageUtils.showOkMessageBox(this,
                    getString(R.string.label_Erro_Msg),
                    response.Message);
            return;
        }
        // A null Data also ends in this catch, as does bad JSON or a failing row, and shows the
        // JSON error toast. Rows parsed before a failing row stay in the lists.
        try {
            if (TextUtils.isEmpty(response.Data.UnloadVehiclePlanDetails)) {
                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                return;
            }

            String strVehiclePlanDetailList = response.Data.UnloadVehiclePlanDetails;
            JSONArray vehicle_array = new JSONArray(strVehiclePlanDetailList);
            if (vehicle_array.length() == 0) {
                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetOrderDetail));
                return ;
            }
            for (int i = 0; i < vehicle_array.length(); i++) {
                JSONObject vehicle_object = vehicle_array.getJSONObject(i);
                parseDetail(vehicle_object);
            }
            // mAllConventProduct is cleared before initBigOrSmallPackProductData runs, so the
            // adapter list is not kept from earlier loads.
            mAllConventProduct.clear();
            initBigOrSmallPackProductData();//设置大小件
            mInnerAdapter.refresh();
        }catch (Exception e){
            LogEx.e("获取提货单异常",e);
            ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
        }
    }

    //提货单明细解析
    @Override
    protected void parseDetail(JSONObject vehicle_object) throws Exception{
        // Copies every key whose value is not JSON null into ContentValues as text, and skips
        // empty keys. For example, {"ProductID":"P1","Count":"5","Remark":null} gives ProductID=P1
        // and Count=5 and drops Remark. The fact load count then starts at 5.
        VehicleProductDetailEntity detailEntity=new VehicleProductDetailEntity();
        ContentValues contentValues=new ContentValues();
        Iterator<String> keys = vehicle_object.keys();
        while (keys.hasNext()) {
            String key = TextUtils.valueOfNoNull(keys.next());
            if (!TextUtils.isEmpty(key)) {
                if (!vehicle_object.isNull(key)) {
                    contentValues.put(key, TextUtils.valueOfNoNull(vehicle_object.get(key)));
                }
            }
        }
        detailEntity.setValues(contentValues);
        detailEntity.setFactLoadCount(NumberUtils.getInt(detailEntity.getCount()));
        mListLoadVehicleBill.add(detailEntity);
        // The key is the product ID, stock status and use type as text. A later row with
        // the same key replaces the earlier one in the map, while both stay in
        // mListLoadVehicleBill.
        mPidStatusUseTypeKeyAndEntityMap.put(detailEntity.getProductID()+ detailEntity.getStockSatus()+ detailEntity.getUseTypeKey(),detailEntity);
    }
    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnLeft:
                finish();
                break;
            case R.id.edtVehicleNumber:
                edtVehicleNumber.showDropDown();
                break;
            case R.id.edtPickWareHouse:
                edtPickWareHouse.showDropDown();
                break;
            case R.id.btnRight:
                clickRightBtn();
                break;
            case R.id.btnApplyCancel:
                // "No" only closes the dialog. "Yes" calls cancelBill, which closes this screen on
                // success.
                MessageUtils.showQuestionMessageBox(this,
                        R.string.info_ensure_cancel,
                        R.string.answer_no,//取消
                        new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        R.string.answer_yes, new OnNoRepeatDialogClickListener() {//确定
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                cancelBill();
                            }
                        }
                );
                break;
            case R.id.btnPrint:
                startPrint();
                break;
        }
    }

    /**
     * In apply mode a warehouse must already be chosen, and only its ID and name are sent. In edit
     * mode the call is refused while the vehicle is out or no rows were loaded. Otherwise the edit
     * flag, mAllConventProduct and the bill entity are sent as JSON.
     */
    private void clickRightBtn() {
        Intent intent=new Intent(this,UnloadingApplyBillAddOrEditActivity.class);
        if(is_with_out_bill_operate){
            if (mSelectWareHouse == null) {
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.label_PleaseChooseStock));
                return;
            }
            VehicleGiveBackEntity  vehicleGiveBackEntity=new VehicleGiveBackEntity();
            vehicleGiveBackEntity.setWarehouseID(mSelectWareHouse.getTID());
            vehicleGiveBackEntity.setWarehouseName(mSelectWareHouse.getWarehouseName());
            intent.putExtra("目标仓库相关信息",JsonUtils.toJson(vehicleGiveBackEntity));
        }else {
            if (MS09_VehicleEntity.DAO.isOutVehicle()) {
                MessageUtils.showErrorMessageBox(this, null, getString(R.string.label_NotRentunToModifyOrder), false);
                return;
            }
            if(mListLoadVehicleBill.isEmpty()){
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.label_Info_CantModifyMsg));
                return;
            }

            intent.putExtra("是否是编辑还货单key",true);
            intent.putExtra("接受外界传递的还货单明细 列表的key", JsonUtils.toJson(mAllConventProduct));
            intent.putExtra("目标仓库相关信息",JsonUtils.toJson(mExtraBundleEntity));
        }
        // Whatever result the editor returns is passed on to this screen's caller, and this screen
        // then closes.
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                setResult(resultCode);
                finish();
            }});
    }

}
