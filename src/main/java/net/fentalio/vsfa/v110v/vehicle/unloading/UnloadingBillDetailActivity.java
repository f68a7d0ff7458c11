/*
 * Displays an unloading plan handed over by another screen, or lets the user start an unloading
 * without a plan, and forwards either case to UnloadingActivity. onCreate binds the extra buttons
 * and switches layouts, then changeName reads the intent extras and picks the mode from
 * is_with_out_bill_operate. Without a plan it loads free vehicles into the vehicle dropdown. With
 * a plan it locks the fields and requests the plan lines, which arrive in
 * onAsyncGetInterfaceCompleted and rebuild mAllConventProduct for the list. The right button and
 * the cancel dialog both end by returning RESULT_OK and closing when the follow-up step succeeds.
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
 * 其他模块跳转
 *
 * @see net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity 卸货单对象
 */
public class UnloadingBillDetailActivity extends AbsBaseUnLoadingDetailActivity implements AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<UnloadingBillDetailActivity.AsyncResponseGiveBackChildDetail> {
    /**
     * Remote action names passed to AsyncGetInterface: the first cancels a plan, the second
     * fetches a plan's lines.
     */
    private static final String GiveBackUrilAction = "VehicleCall.UnloadVehiclePlan.Cancel";
    private static final String VehicleGiveReturnDetailUrlAction = "VehicleCall.VSFAData.GetUnloadVehiclePlanDetail";

    /**
     * Sends the cancel request using the logged-in domain, account and person. It closes the
     * screen only when the server reports success.
     */
    private void cancelBill() {
        RequestLoadBill requestLoadBill = new RequestLoadBill();
        requestLoadBill.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requestLoadBill.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requestLoadBill.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        JsonObject param = new JsonObject();
        // When no plan entity was parsed, Parameters stays an empty JSON object and no plan ID is
        // sent.
        if (mExtraBundleEntity != null) {
            param.addProperty("UnloadVehiclePlanID", mExtraBundleEntity.getUnloadVehiclePlanID());
        }
        requestLoadBill.Parameters = param;
        new AsyncGetInterface<>(this, GiveBackUrilAction, requestLoadBill, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChild>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseChild responseData) {
                if (responseData == null) {
                    ToastEx.makeTextAndShowLong(getString(R.string.label_NotResponseInfoMsg));
                    return;
                }
                // A ResultCode of 100 or more counts as a server-side failure, and the server's
                // Message is shown in a dialog. Lower codes fall through to success.
                if (responseData.ResultCode >= 100) {
                    MessageUtils.showOkMessageBox(mContext, getString(R.string.label_Erro_Msg), responseData.Message);
                    return;
                }
                ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                // RESULT_OK lets the launching screen know the plan changed before this one
                // closes.
                setResult(RESULT_OK);
                finish();
            }
        }, AsyncResponseChild.class).execute();
    }

    /**
     * Typed wrapper for the cancel response; only the inherited ResultCode and Message are read,
     * so the payload class has no fields.
     */
    private static class AsyncResponseChild extends AsyncBaseEntity<ResponseCancelBill> {
    }

    private static class ResponseCancelBill {
    }


    /**
     * 修改 title 名称及隐藏内容
     */
    private void changeName() {
        // The key must match the one the launching screen used. A missing or empty JSON leaves
        // mExtraBundleEntity and both text fields untouched.
        String json = getIntent().getExtras().getString("接受外界传递的卸货json对象");
        if (!TextUtils.isEmpty(json)) {
            mExtraBundleEntity = VehicleGiveBackEntity.ojson2Vehicle(json);
            edtPickWareHouse.setText(mExtraBundleEntity.getWarehouseName());
            edtVehicleNumber.setText(mExtraBundleEntity.getVehicleNumber());
        }

        // Defaults to false, so a caller that omits this extra gets the plan-detail mode.
        is_with_out_bill_operate = getIntent().getBooleanExtra("是否申请还货操作key",false);

        if (is_with_out_bill_operate) {
            btnRight.setText(R.string.label_UnloadVehicle);
            txvTitle.setText(R.string.label_NoOrderUnloadVehicle);
            // In no-plan mode the fields stay editable, and the vehicle dropdown fills only when
            // the free-vehicle response returns.
            executeFreeVehicleAsync();
        } else {
            btnRight.setText(R.string.label_VehicleUninstall);
            txvTitle.setText(R.string.label_apply_for_of_lading_detail);
            // In detail mode the warehouse, vehicle and delivery fields describe an existing plan,
            // so they are locked.
            edtVehicleNumber.setEnabled(false);
            edtPickWareHouse.setEnabled(false);
            edtDelivery.setEnabled(false);
            invokeDetail();
        }
    }

    /**
     * Builds the intent for UnloadingActivity from the current mode. In no-plan mode it sends a
     * fresh entity built from the two selections; in detail mode it sends the loaded product lines
     * plus the original plan entity.
     */
    private void clickRightBtn() {
        final Intent intent = new Intent(this, UnloadingActivity.class);

        if (is_with_out_bill_operate) {
            // Both a warehouse and a vehicle must have been picked from the dropdowns; the
            // delivery person is not checked here.
            if (mSelectWareHouse == null || mSelectVehicle == null) {
                ToastEx.makeTextAndShowShort(getString(R.string.label_ChooseWarehouseOrVehicles));
                return;
            }
            // The new entity carries only the IDs and display names of the chosen warehouse and
            // vehicle, with no plan ID.
            VehicleGiveBackEntity entity = new VehicleGiveBackEntity();
            entity.setWarehouseID(mSelectWareHouse.getTID());
            entity.setWarehouseName(mSelectWareHouse.getWarehouseName());
            entity.setVehicleID(mSelectVehicle.getVehicleID());
            entity.setVehicleNumber(mSelectVehicle.getVehicleNumber());
            intent.putExtra("接受外界传入的需要参数key", JsonUtils.toJson(entity));
        } else {
            // Editing is refused while the inherited mListLoadVehicleBill holds nothing, for
            // example when the detail request failed or returned no lines.
            if (mListLoadVehicleBill.isEmpty()) {
                ToastEx.makeTextAndShowShort(getString(R.string.label_Info_CantModifyMsg));
                return;
            }
            //外界进来的还货单编辑
            intent.putExtra("是否是编辑还货单key", true);
            // 接受外界传递的还货单明细 列表的key
            intent.putExtra("接受外界传递的还货单明细 列表的key", JsonUtils.toJson(mAllConventProduct));
            intent.putExtra("接受外界传入的需要参数key", JsonUtils.toJson(mExtraBundleEntity));
        }
        // Only RESULT_OK is passed back, and then this screen closes too. Any other result leaves
        // the user on this detail screen.
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent intent) {
                if (resultCode == RESULT_OK) {
                    setResult(resultCode);
                    finish();
                }
            }
        });
    }


    /**
     * Response wrapper whose payload carries the free vehicles as a JSON string, which is parsed
     * separately below.
     */
    private static class AsyncResponseUninstallFreeVehicleChild extends AsyncBaseEntity<ResponseFreeVehicle> {
    }

    private static class ResponseFreeVehicle {
        public String FreeVehicles;

    }

    /**
     * 获取可选择的空闲车辆
     */
    private void executeFreeVehicleAsync() {
        // Same identity fields as the other requests, but with no Parameters, because the
        // free-vehicle query takes no plan ID.
        RequestLoadBill requestLoadBill = new RequestLoadBill();
        requestLoadBill.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requestLoadBill.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requestLoadBill.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        new AsyncGetInterface<>(this,
                "VehicleCall.VSFAData.GetFreeVehicle",
                requestLoadBill, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseUninstallFreeVehicleChild>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseUninstallFreeVehicleChild resFreeVehicle) {
                if (resFreeVehicle == null) {
                    ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
                    return;
                }
                // Failure codes follow the same rule as the cancel call: 100 and above shows the
                // server message.
                if (resFreeVehicle.ResultCode >= 100) {
                    MessageUtils.showOkMessageBox(mContext, getString(R.string.label_message), resFreeVehicle.Message);
                    return;
                }
                // A null Data object or malformed JSON throws inside this block and ends in the
                // catch, which logs it and shows the JSON error toast.
                try {

                    if (TextUtils.isEmpty(resFreeVehicle.Data.FreeVehicles)) {
                        ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                        return;
                    }
                    // Each array element is converted to a LoadVehicleEntity and appended to
                    // mLoadVehicles. For example, a two-element array adds two choices, and
                    // existing entries are not cleared first.
                    JSONArray array = new JSONArray(resFreeVehicle.Data.FreeVehicles);
                    if (array.length() == 0) {
                        ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetVechileInfoMsg));
                        return;
                    }
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject object = array.getJSONObject(index);
                        mLoadVehicles.add(JsonUtils.fromJSONObject(object, LoadVehicleEntity.class));
                    }
                    // The dropdown adapter only shows the new vehicles after this refresh.
                    mVehicleAdapter.refresh();

                } catch (Exception e) {
                    LogEx.e("获取提货单异常", e);
                    ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                }
            }
        }, AsyncResponseUninstallFreeVehicleChild.class).execute();
    }


    /**
     * 获取卸货申请单明细
     */
    private void invokeDetail() {
        // Without a parsed plan there is no ID to query, so detail mode then shows an empty list.
        if (mExtraBundleEntity == null) {
            return;
        }
        RequestLoadBill requestLoadBill = new RequestLoadBill();
        requestLoadBill.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requestLoadBill.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requestLoadBill.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        JsonObject unParam = new JsonObject();
        unParam.addProperty("UnloadVehiclePlanID", mExtraBundleEntity.getUnloadVehiclePlanID());
        requestLoadBill.Parameters = unParam;
        // Passes this activity as the listener, so the result is handled by
        // onAsyncGetInterfaceCompleted below.
        new AsyncGetInterface<>(this, VehicleGiveReturnDetailUrlAction, requestLoadBill, this, AsyncResponseGiveBackChildDetail.class).execute();
    }

    @Override
    public void onAsyncGetInterfaceCompleted(AsyncResponseGiveBackChildDetail resFreeVehicle) {
        if (resFreeVehicle == null) {
            ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
            return;
        }
        if (resFreeVehicle.ResultCode >= 100) {
            MessageUtils.showOkMessageBox(this, getString(R.string.label_Erro_Msg), resFreeVehicle.Message);
            return;
        }
        try {

            // A null or empty details string means the plan has no data. An empty array ("[]")
            // gets its own no-detail message below.
            if (TextUtils.isEmpty(resFreeVehicle.Data.UnloadVehiclePlanDetails)) {
                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                return;
            }
            JSONArray array = new JSONArray(resFreeVehicle.Data.UnloadVehiclePlanDetails);
            if (array.length() == 0) {
                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetOrderDetail));
                return;
            }
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.getJSONObject(index);
                parseDetail(object);
            }
            // Clearing must come after the parse loop and before initBigOrSmallPackProductData.
            // Otherwise the rebuilt list would be appended to stale entries; the adapter is
            // refreshed last so it sees the final list.
            mAllConventProduct.clear();
            initBigOrSmallPackProductData();
            mInnerAdapter.refresh();

        } catch (Exception e) {
            LogEx.e("获取提货单异常", e);
            ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
        }
    }

    /**
     * Public because it appears in the class's own implements clause as the listener's type
     * argument.
     */
    public static class AsyncResponseGiveBackChildDetail extends AsyncBaseEntity<ResponseGiveBackDetail> {
    }


    /**
     * The plan lines arrive as one JSON array string, which is parsed in
     * onAsyncGetInterfaceCompleted.
     */
    private static class ResponseGiveBackDetail {
        public String UnloadVehiclePlanDetails;
    }



    /**
     * Routes clicks from the buttons and dropdown fields registered as listeners on this activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRight:
                clickRightBtn();
                break;
            case R.id.btnApplyCancel:
                // Asks for confirmation first. "No" only dismisses the dialog; "yes" sends the
                // cancel request.
                MessageUtils.showQuestionMessageBox(this,
                        R.string.info_ensure_cancel,
                        R.string.answer_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, R.string.answer_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelBill();
                            }
                        });
                break;
            case R.id.btnLeft://返回
                finish();
                break;
            case R.id.edtPickWareHouse:// 仓库下拉按钮
                // Tapping the field opens its suggestion list, so the user can pick without
                // typing.
                edtPickWareHouse.showDropDown();
                break;
            case R.id.edtVehicleNumber:// 车辆下拉按钮
                edtVehicleNumber.showDropDown();
                break;
            case R.id.btnPrint://启动打印
                startPrint();
                break;
            default:
                break;
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The findViewById calls below rely on the base onCreate having already set the layout.
        super.onCreate(savedInstanceState);
        layoutShowApplyFor = (LinearLayout) findViewById(R.id.layoutShowApplyFor);
        btnApplyCancel = (Button) findViewById(R.id.btnApplyCancel);
        btnApplyCancel.setOnClickListener(this);
        btnPrint = (Button) findViewById(R.id.btnPrint);
        btnPrint.setOnClickListener(this);
        // Order matters: layouts are switched first, changeName then fixes the mode and may start
        // a request, and showBtnByStatu runs after the mode and plan entity are known.
        setVisibilie();
        changeName();
        showBtnByStatu();
        // The adapter is created after changeName has started the detail request. The detail
        // callback uses mInnerAdapter, so it must exist by the time the response arrives.
        mInnerAdapter = new UnLoadingBillDetailAdapter(this, mAllConventProduct);
        mListView.setAdapter(mInnerAdapter);


    }

    /**
     * 隐藏车辆及送货人布局，显示申请单布局
     */
    private void setVisibilie() {
        // Hides the vehicle and sender sections, which the base screen shows, and shows the
        // application section used here.
        findViewById(R.id.layVehicle).setVisibility(View.GONE);
        findViewById(R.id.laySenfPerson).setVisibility(View.GONE);
        layoutShowApplyFor.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getAdapter().getClass().getName().equals(LoadDeliveryPersonAdapter.class.getName())) {
            // Stores the chosen delivery person and moves the cursor to the end of the filled-in
            // name.
            mSelectDeliveryPerson = (LoadDeliveryEntity) parent.getAdapter().getItem(position);
            edtDelivery.setText(mSelectDeliveryPerson.getPersonName());
            edtDelivery.setSelection(edtDelivery.length());
            edtDelivery.dismissDropDown();
            edtDelivery.setFocusable(true);
        } else if (parent.getAdapter().getClass().getName().equals(LoadVehicleAdapter.class.getName())) {
            // This selection is what clickRightBtn checks and copies into the new entity in
            // no-plan mode.
            mSelectVehicle = (LoadVehicleEntity) parent.getAdapter().getItem(position);
            edtVehicleNumber.setText(mSelectVehicle.getVehicleNumber());
            edtVehicleNumber.setSelection(edtVehicleNumber.length());
            edtVehicleNumber.dismissDropDown();
            edtVehicleNumber.setFocusable(true);
        } else {
            // The warehouse chosen here supplies the ID and name for the no-plan entity.
            mSelectWareHouse = (WareHouseEntity) parent.getAdapter().getItem(position);
            edtPickWareHouse.setText(mSelectWareHouse.getWarehouseName());
            edtPickWareHouse.setSelection(edtPickWareHouse.length());
            edtPickWareHouse.dismissDropDown();
            edtPickWareHouse.setFocusable(true);
        }
    }

}
