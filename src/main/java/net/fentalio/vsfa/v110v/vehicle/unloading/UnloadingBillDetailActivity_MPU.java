/*
 * Shows one unloading plan, or lets the user start an unloading without a plan, and hands off to
 * UnloadingActivity_MPU for the unloading itself. onCreate binds the extra buttons, and changeName
 * then reads the intent extras and picks a mode. Without a plan it loads free vehicles into
 * mLoadVehicles, so the user can pick a warehouse and a vehicle. With a plan it locks the header
 * fields and fetches the plan's detail rows, giving each to parseDetail through this activity's
 * own completion callback. The right button forwards either the picks or the loaded rows, and a
 * confirmed cancel posts the plan ID to the cancel action; each success path ends with setResult
 * and finish.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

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
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadDeliveryPersonAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadVehicleAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <pre>
 *     desc:   卸货detail
 * </pre>
 */

public class UnloadingBillDetailActivity_MPU extends AbsBaseUnLoadingDetailActivity_MPU implements AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<UnloadingBillDetailActivity_MPU.AsyncResponseGiveBackChildDetail> {

    /**
     * Remote action names passed to AsyncGetInterface: the cancel action takes
     * UnloadVehiclePlanID, and the detail action answers with the plan's rows as a JSON array
     * string.
     */
    private static final String GiveBackUrilAction = "VehicleCall.UnloadVehiclePlan.Cancel";
    private static final String VehicleGiveReturnDetailUrlAction = "VehicleCall.VSFAData.GetUnloadVehiclePlanDetail";

    /**
     * 取消卸货
     */
    private void cancelBill() {
        // Every request in this class carries the logged-in user's domain, account and person IDs;
        // only Parameters differs per action.
        RequestLoadBill reguestLoadBill = new RequestLoadBill();
        reguestLoadBill.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        reguestLoadBill.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        reguestLoadBill.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        JsonObject obj = new JsonObject();
        // With no plan entity the cancel is still sent, just with empty Parameters.
        if(mExtraBundleEntity!=null) {
            obj.addProperty("UnloadVehiclePlanID",mExtraBundleEntity.getUnloadVehiclePlanID());
        }
        reguestLoadBill.Parameters = obj;
        AsyncGetInterface<AsyncResponseChild> task = new AsyncGetInterface<>(
                this, GiveBackUrilAction, reguestLoadBill, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChild>() {

            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseChild entity) {
                // A null entity means no usable response. A ResultCode of 100 or more is a server
                // error whose Message is shown, so 0 counts as success and 100 does not.
                if (entity == null) {
                    ToastEx.makeTextAndShowLong(getString(R.string.label_NotResponseInfoMsg));
                    return;
                } else if (entity.ResultCode >= 100) {
                    MessageUtils.showOkMessageBox(mContext, getString(R.string.label_Erro_Msg), entity.Message);
                    return;
                }
                ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                // RESULT_OK reports the change to the screen that started this one, and the
                // activity closes right after.
                UnloadingBillDetailActivity_MPU.this.setResult(RESULT_OK);
                UnloadingBillDetailActivity_MPU.this.finish();
            }
        }, AsyncResponseChild.class);
        task.execute();
    }

    /**
     * Reads the launch extras and sets up one of two modes. The boolean extra defaults to false,
     * so a launch that passes only the plan JSON, as the list's row tap does, opens plan-detail
     * mode.
     */
    private void changeName() {
        Bundle mBundle = getIntent().getExtras();
        String json = mBundle.getString("接受外界传递的卸货json对象");
        if (!TextUtils.isEmpty(json)) {
            // mExtraBundleEntity is set only when the plan JSON is non-empty; if it stays null,
            // invokeDetail returns without a request.
            mExtraBundleEntity = VehicleGiveBackEntity.ojson2Vehicle(json);
            edtPickWareHouse.setText(mExtraBundleEntity.getWarehouseName());
            edtVehicleNumber.setText(mExtraBundleEntity.getVehicleNumber());
        }
        is_with_out_bill_operate = getIntent().getBooleanExtra("是否申请还货操作key", false);
        if (is_with_out_bill_operate) {
            btnRight.setText(R.string.label_UnloadVehicle);
            txvTitle.setText(R.string.label_NoOrderUnloadVehicle);
            executeFreeVehicleAsync();
        } else {
            btnRight.setText(R.string.label_VehicleUninstall);
            txvTitle.setText(R.string.label_apply_for_of_lading_detail);
            // In detail mode the header shows the plan's warehouse and vehicle, and these fields
            // and the delivery field cannot be edited.
            edtVehicleNumber.setEnabled(false);
            edtPickWareHouse.setEnabled(false);
            edtDelivery.setEnabled(false);
            invokeDetail();
        }
    }

    /**
     * Builds the launch for UnloadingActivity_MPU from whichever mode changeName chose. When the
     * value handed back equals RESULT_OK, it is passed on through setResult and this screen
     * finishes.
     */
    private void clickRightBtn() {
        Intent intent = new Intent(this, UnloadingActivity_MPU.class);
        if (is_with_out_bill_operate) {
            // Planless mode needs both a warehouse and a vehicle picked through onItemClick; if
            // either is missing a toast shows and nothing opens.
            if (mSelectWareHouse == null || mSelectVehicle == null) {
                ToastEx.makeTextAndShowShort(getString(R.string.label_ChooseWarehouseOrVehicles));// 选择仓库 或 车辆
                return;
            }
            // The new entity carries only the picked warehouse and vehicle IDs and names, with no
            // plan ID.
            VehicleGiveBackEntity entity = new VehicleGiveBackEntity();
            entity.setWarehouseID(mSelectWareHouse.getTID());
            entity.setWarehouseName(mSelectWareHouse.getWarehouseName());
            entity.setVehicleID(mSelectVehicle.getVehicleID());
            entity.setVehicleNumber(mSelectVehicle.getVehicleNumber());
            intent.putExtra("接受外界传入的需要参数key", JsonUtils.toJson(entity));
        } else {
            // Detail mode needs at least one loaded row. An empty list, for example after a failed
            // or empty detail request, blocks editing.
            if (mListLoadVehicleBill.isEmpty()) {
                ToastEx.makeTextAndShowShort(getString(R.string.label_Info_CantModifyMsg));// orderlist为空 不能修改
                return;
            }
            // The edit flag, the rows and the original plan entity are sent as JSON, so the next
            // screen works on the existing plan.
            intent.putExtra("是否是编辑还货单key", true);
            intent.putExtra("接受外界传递的还货单明细 列表的key", JsonUtils.toJson(mListLoadVehicleBill));
            intent.putExtra("接受外界传入的需要参数key", JsonUtils.toJson(mExtraBundleEntity));
        }
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, Intent data) {
                if (requestCode == RESULT_OK) {
                    setResult(requestCode);
                    finish();
                }
            }
        });
    }

    /**
     * 查询空闲车辆的接口
     */
    private static class AsyncResponseUninstallFreeVehicleChild extends AsyncBaseEntity<ResponseFreeVehicle> {
    }

    /**
     * FreeVehicles holds the vehicle list as a JSON array string, which the callback parses
     * itself.
     */
    private static class ResponseFreeVehicle {
        public String FreeVehicles;
    }

    /**
     * Fetches free vehicles for planless mode and appends each one to mLoadVehicles. It is called
     * only from changeName, and the list is appended to, not cleared.
     */
    private void executeFreeVehicleAsync() {
        RequestLoadBill requeScanEntity = new RequestLoadBill();
        requeScanEntity.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requeScanEntity.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requeScanEntity.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        new AsyncGetInterface<AsyncResponseUninstallFreeVehicleChild>(
                this,
                "VehicleCall.VSFAData.GetFreeVehicle",
                requeScanEntity,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseUninstallFreeVehicleChild>() {

                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseUninstallFreeVehicleChild entity) {
                        if (entity == null) {
                            ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
                            return;
                        } else if (entity.ResultCode >= 100) {
                            MessageUtils.showOkMessageBox(mContext, getString(R.string.label_message), entity.Message);
                            return;
                        }
                        try {
                            // An empty string and an empty array get different toasts. A malformed
                            // string or a null Data falls into the catch, which logs and shows the
                            // JSON error.
                            if (TextUtils.isEmpty(entity.Data.FreeVehicles)) {
                                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                                return;
                            }
                            JSONArray jsonArray = new JSONArray(entity.Data.FreeVehicles);
                            if (jsonArray.length() == 0) {
                                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetVechileInfoMsg));
                                return;
                            }
                            // Each array element is mapped to LoadVehicleEntity. If one element
                            // fails, the loop stops with the earlier ones already added, and the
                            // refresh is skipped.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject mJson = jsonArray.getJSONObject(i);
                                mLoadVehicles.add(JsonUtils.fromJSONObject(mJson, LoadVehicleEntity.class));
                            }
                            mVehicleAdapter.refresh();
                        } catch (Exception e) {
                            LogEx.e("获取提货单异常", e);
                            ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                        }
                    }
                }, AsyncResponseUninstallFreeVehicleChild.class).execute();
    }

    /**
     * Requests the rows of the plan in mExtraBundleEntity. This activity is passed as the
     * listener, so the answer arrives in onAsyncGetInterfaceCompleted below.
     */
    private void invokeDetail() {
        if (mExtraBundleEntity == null)
            return;
        RequestLoadBill requeScanEntity = new RequestLoadBill();
        requeScanEntity.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requeScanEntity.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requeScanEntity.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        JsonObject obj = new JsonObject();
        obj.addProperty("UnloadVehiclePlanID", mExtraBundleEntity.getUnloadVehiclePlanID());
        requeScanEntity.Parameters = obj;
        new AsyncGetInterface<AsyncResponseGiveBackChildDetail>(this,
                VehicleGiveReturnDetailUrlAction, requeScanEntity,
                this, AsyncResponseGiveBackChildDetail.class).execute();
    }

    /**
     * Handles only the detail response with the same checks as the free-vehicle callback: null,
     * ResultCode of 100 or more, empty string, empty array, then parse errors. Each element goes
     * to parseDetail, and mInnerAdapter is refreshed once after the loop.
     */
    @Override
    public void onAsyncGetInterfaceCompleted(AsyncResponseGiveBackChildDetail entity) {
        if (entity == null) {
            ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
            return;
        } else if (entity.ResultCode >= 100) {
            MessageUtils.showOkMessageBox(UnloadingBillDetailActivity_MPU.this, getString(R.string.label_Erro_Msg), entity.Message);
            return;
        }
        try {
            if (TextUtils.isEmpty(entity.Data.UnloadVehiclePlanDetails)) {
                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                return;
            }
            JSONArray jsonArray = new JSONArray(entity.Data.UnloadVehiclePlanDetails);
            if (jsonArray.length() == 0) {
                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetOrderDetail));//空运单
                return;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject mJson = jsonArray.getJSONObject(i);
                parseDetail(mJson);
            }
            mInnerAdapter.refresh();
        } catch (Exception e) {
            LogEx.e("获取提货单异常", e);
            ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
        }
    }

    /**
     * Holds the detail rows as a JSON array string, which the callback parses.
     */
    private static class ResponseGiveBackDetail {
        public String UnloadVehiclePlanDetails;
    }

    // 取消单据的反馈类
    private static class AsyncResponseChild extends AsyncBaseEntity<ResponseCancelBill> {
    }

    /**
     * Has no fields because the cancel callback reads only ResultCode and Message.
     */
    private static class ResponseCancelBill {
    }

    /**
     * 获取订单详情的反馈类
     */
    public static class AsyncResponseGiveBackChildDetail extends AsyncBaseEntity<ResponseGiveBackDetail> {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:// 后退
                finish();
                break;
            case R.id.btnRight:// 右标题 点击作为卸货操作
                clickRightBtn();
                break;
            // Cancel asks for confirmation first: only the yes button calls cancelBill, and the no
            // button just dismisses the dialog.
            case R.id.btnApplyCancel:// 取消申请 直接取消单据
                MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_cancel,
                        R.string.answer_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, R.string.answer_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelBill();
                            }
                        });
                break;
            // Tapping the warehouse or vehicle field opens its suggestion list; the pick is
            // handled in onItemClick.
            case R.id.edtPickWareHouse:// 下拉
                edtPickWareHouse.showDropDown();
                break;
            case R.id.edtVehicleNumber:// 下拉 车辆
                edtVehicleNumber.showDropDown();
                break;
            case R.id.btnPrint:
                startPrint();
                break;
        }
    }

    /**
     * layoutShowApplyFor is bound before setVisibilie, which shows it. mInnerAdapter wraps
     * mListLoadVehicleBill and is assigned after changeName has started the detail request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutShowApplyFor = (LinearLayout) findViewById(R.id.layoutShowApplyFor);
        btnApplyCancel = (Button) findViewById(R.id.btnApplyCancel);
        btnApplyCancel.setOnClickListener(this);
        btnPrint = (Button) findViewById(R.id.btnPrint);
        btnPrint.setOnClickListener(this);
        setVisibilie();
        changeName();
        showBtnByStatu();
        mInnerAdapter = new UnLoadingBillDetailAdapter_MPU(this, mListLoadVehicleBill);
        mListView.setAdapter(mInnerAdapter);
    }

    /**
     * The tapped drop-down is found by comparing adapter class names. Any adapter other than the
     * delivery-person and vehicle ones is treated as the warehouse list, so its items are cast to
     * WareHouseEntity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getAdapter().getClass().getName().equals(LoadDeliveryPersonAdapter.class.getName())) {
            mSelectDeliveryPerson = (LoadDeliveryEntity) parent.getAdapter().getItem(position);
            edtDelivery.setText(mSelectDeliveryPerson.getPersonName());
            edtDelivery.setSelection(edtDelivery.length());
            edtDelivery.dismissDropDown();
            edtDelivery.setFocusable(true);
        } else if (parent.getAdapter().getClass().getName().equals(LoadVehicleAdapter.class.getName())) {
            mSelectVehicle = (LoadVehicleEntity) parent.getAdapter().getItem(position);
            edtVehicleNumber.setText(mSelectVehicle.getVehicleNumber());
            edtVehicleNumber.setSelection(edtVehicleNumber.length());
            edtVehicleNumber.dismissDropDown();
            edtVehicleNumber.setFocusable(true);
        } else {
            mSelectWareHouse = (WareHouseEntity) parent.getAdapter().getItem(position);
            edtPickWareHouse.setText(mSelectWareHouse.getWarehouseName());
            edtPickWareHouse.setSelection(edtPickWareHouse.length());
            edtPickWareHouse.dismissDropDown();
            edtPickWareHouse.setFocusable(true);
        }
    }

    /**
     * Hides the vehicle and sender rows of the layout and shows the apply-for panel.
     */
    private void setVisibilie() {
        //隐藏
        findViewById(R.id.layVehicle).setVisibility(View.GONE);
        findViewById(R.id.laySenfPerson).setVisibility(View.GONE);
        //显示
        layoutShowApplyFor.setVisibility(View.VISIBLE);
    }
}
