/*
 * Shows one unloading plan's detail, or runs an unloading without a bill, depending on a boolean
 * intent extra read in changeName. In plan mode the plan entity comes from a JSON extra, the input
 * fields are locked and GetUnloadVehiclePlanDetail rows are parsed into mAllConventProduct for the
 * list adapter. In no-bill mode GetFreeVehicle fills mLoadVehicles, and the warehouse and vehicle
 * the user picks in onItemClick are kept in fields. The right button passes either those picks or
 * the product list to UnloadingAddOrEditActivity, and an OK result from it closes this screen with
 * OK. The cancel button asks for confirmation, then calls the plan Cancel endpoint.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import android.app.Activity;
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
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.LoadDeliveryEntity;
import net.fentalio.vsfa.v002v.entity.LoadVehicleEntity;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v007v.print.Print2ImageHelper;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadDeliveryPersonAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadVehicleAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

// 查询车销卸货退货单明细
public class UnloadingDetailActivity extends UnloadingBaseDetailActivity implements AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<UnloadingDetailActivity.AsyncResponseGiveBackChildDetail> {

    /**
     * Order matters: the fields must be found before setVisibilie touches layoutShowApplyFor, and
     * changeName, which picks the mode and starts the first request, runs before showBtnByStatu
     * and before the product adapter is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        layoutShowApplyFor = (LinearLayout) findViewById(R.id.layoutShowApplyFor);

        btnApplyCancel = (Button) findViewById(R.id.btnApplyCancel);
        // Both buttons share this activity as the click target, so their clicks arrive in onClick
        // below, which tells them apart by view id.
        btnApplyCancel.setOnClickListener(new OnNoRepeatClickListener(this));

        btnPrint = (Button) findViewById(R.id.btnPrint);
        btnPrint.setOnClickListener(new OnNoRepeatClickListener(this));
        Print2ImageHelper.autoSetPrintButtonText(btnPrint);

        setVisibilie();
        changeName();
        showBtnByStatu();

        // The adapter is bound to the mAllConventProduct list object; the detail callback clears
        // and refills that same list and then calls refresh, so the field must keep pointing at
        // this instance.
        mInnerAdapter = new UnloadingDetailAdapter(this, mAllConventProduct);
        mListView.setAdapter(mInnerAdapter);
    }

    /**
     * Hides the vehicle and sender-person sections and shows the apply-for section;
     * layoutShowApplyFor must already be assigned when this runs.
     */
    private void setVisibilie() {
        findViewById(R.id.layVehicle).setVisibility(View.GONE);
        findViewById(R.id.laySenfPerson).setVisibility(View.GONE);

        layoutShowApplyFor.setVisibility(View.VISIBLE);
    }

    private void changeName() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The value under this fixed key is a JSON string that VehicleGiveBackEntity.ojson2Vehicle
        // turns into the plan entity.
        String key = "\u63a5\u53d7\u5916\u754c\u4f20\u9012\u7684\u5378\u8d27json\u5bf9\u8c61";
        String bundleString = bundle.getString(key);
        // When the extra is null or empty no plan entity is built here, and invokeDetail then
        // returns without sending a request.
        if (!TextUtils.isEmpty(bundleString)) {
            mExtraBundleEntity = VehicleGiveBackEntity.ojson2Vehicle(bundleString);

            edtPickWareHouse.setText(mExtraBundleEntity.getWarehouseName());

            edtVehicleNumber.setText(mExtraBundleEntity.getVehicleNumber());
        }

        // A missing extra defaults to false, which selects the plan-detail branch.
        is_with_out_bill_operate = getIntent().getBooleanExtra("\u662f\u5426\u7533\u8bf7\u8fd8\u8d27\u64cd\u4f5ckey",
                false);

        // No-bill mode leaves the pickers enabled so a warehouse and vehicle can be chosen, and
        // loads the list of vehicles to choose from.
        if (is_with_out_bill_operate)  {
            btnRight.setText(R.string.label_UnloadVehicle);
            txvTitle.setText(R.string.label_NoOrderUnloadVehicle);
            executeFreeVehicleAsync();
        } else {
            btnRight.setText(R.string.label_UnloadVehicle);
            txvTitle.setText(R.string.label_apply_for_of_lading_detail);
            // In plan mode the warehouse, vehicle and delivery values come from the plan, so the
            // fields are disabled and their drawables removed by passing 0 for every side.
            edtVehicleNumber.setEnabled(false);
            edtVehicleNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edtPickWareHouse.setEnabled(false);
            edtPickWareHouse.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            edtDelivery.setEnabled(false);
            edtDelivery.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            invokeDetail();
        }
    }


    /**
     * Sends no request body. The callback reports a null response as a network error, a flagged
     * error in a message box, an empty FreeVehicles string or an empty array as no data. Otherwise
     * each array element becomes a LoadVehicleEntity appended to mLoadVehicles, for example two
     * objects add two entries, and then mVehicleAdapter is refreshed.
     */
    private void executeFreeVehicleAsync() {
        new AsyncGetInterface<AsyncResponseUninstallFreeVehicleChild>(this,
                "VehicleCall.VSFAData.GetFreeVehicle",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseUninstallFreeVehicleChild>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseUninstallFreeVehicleChild asyncResponse) {
                        if (asyncResponse == null) {
                            ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
                            return;
                        }
                        if (asyncResponse.isResultHadError()) {
                            MessageUtils.showOkMessageBox(mContext, getString(R.string.label_message), asyncResponse.Message);
                            return;
                        }
                        try {
                            if (TextUtils.isEmpty(asyncResponse.Data.FreeVehicles)) {
                                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                                return;
                            }

                            JSONArray jsonArr = new JSONArray(asyncResponse.Data.FreeVehicles);
                            if (jsonArr.length() == 0) {
                                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetVechileInfoMsg));
                                return;
                            } else {
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject mBillDetailJSONObject = jsonArr.getJSONObject(i);
                                    LoadVehicleEntity mInfo = JsonUtils.fromJSONObject(mBillDetailJSONObject,
                                            LoadVehicleEntity.class);
                                    mLoadVehicles.add(mInfo);
                                }
                                mVehicleAdapter.refresh();
                                return;
                            }
                        } catch (Exception e) {
                            LogEx.e("\u83b7\u53d6\u63d0\u8d27\u5355\u5f02\u5e38", e);
                            ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                        }
                    }
                },
                AsyncResponseUninstallFreeVehicleChild.class).execute();
    }

    /**
     * FreeVehicles carries a JSON array as a string, which the callback parses separately with
     * JSONArray.
     */
    private static class ResponseFreeVehicle {
        public String FreeVehicles;
    }

    /**
     * Response type whose Data is a ResponseFreeVehicle; its class is passed to AsyncGetInterface
     * along with the listener.
     */
    private static class AsyncResponseUninstallFreeVehicleChild extends AsyncBaseEntity<ResponseFreeVehicle> {
    }

    /**
     * Sends only the plan's UnloadVehiclePlanID; the result comes back to this activity's own
     * onAsyncGetInterfaceCompleted.
     */
    private void invokeDetail() {

        if (mExtraBundleEntity == null) {
            return;
        }

        JsonObject json1 = new JsonObject();
        json1.addProperty("UnloadVehiclePlanID", mExtraBundleEntity.getUnloadVehiclePlanID());

        new AsyncGetInterface<>(this,
                "VehicleCall.VSFAData.GetUnloadVehiclePlanDetail",
                json1,
                this,
                AsyncResponseGiveBackChildDetail.class).execute();
    }

    /**
     * A null response, a flagged error, an empty detail string and an empty array each stop with
     * their own message. Each row is handed to parseDetail first, and only after every row is
     * parsed is the product list rebuilt and shown, so the adapter sees all rows at once.
     */
    @Override
    public void onAsyncGetInterfaceCompleted(AsyncResponseGiveBackChildDetail asyncResponse) {
        if (asyncResponse == null) {
            ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
            return;
        }
        if (asyncResponse.isResultHadError()) {
            MessageUtils.showOkMessageBox(this, getString(R.string.label_Erro_Msg),
                    asyncResponse.Message);
            return;
        }
        try {
            JSONArray jsonArray;
            if (TextUtils.isEmpty(asyncResponse.Data.UnloadVehiclePlanDetails)) {
                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                return;
            } else {
                jsonArray = new JSONArray(asyncResponse.Data.UnloadVehiclePlanDetails);
            }

            if (jsonArray.length() == 0) {
                ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetOrderDetail));
                return;
            }

            JSONObject jsonObject;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);

                parseDetail(jsonObject);
            }
            // Clearing before initBigOrSmallPackProductData keeps the rebuilt products from being
            // added on top of whatever the list held.
            mAllConventProduct.clear();
            initBigOrSmallPackProductData();
            mInnerAdapter.refresh();
        } catch (Exception e) {
            LogEx.e("\u83b7\u53d6\u63d0\u8d27\u5355\u5f02\u5e38", e);
            ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
        }
    }

    /**
     * UnloadVehiclePlanDetails holds a JSON array as a string, with one object per plan detail
     * row.
     */
    private static class ResponseGiveBackDetail {
        public String UnloadVehiclePlanDetails;
    }

    /**
     * Response type for the plan-detail request, matching the listener interface this activity
     * implements.
     */
    public static class AsyncResponseGiveBackChildDetail extends AsyncBaseEntity<ResponseGiveBackDetail> {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btnApplyCancel) {
            // Choosing no only dismisses the dialog; only choosing yes calls cancelBill.
            MessageUtils.showQuestionMessageBox(this,
                    R.string.info_ensure_cancel, R.string.answer_no,
                    new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            cancelBill();
                        }
                    });
        } else if (id == R.id.btnPrint) {
            startPrint();
        } else if (id == R.id.edtPickWareHouse) {
            edtPickWareHouse.showDropDown();
        } else if (id == R.id.edtVehicleNumber) {
            edtVehicleNumber.showDropDown();
        } else if (id == R.id.btnRight) {
            clickRightBtn();
        } else if (id == R.id.btnLeft) {
            finish();
        }
    }

    /**
     * No-bill mode needs both a warehouse and a vehicle chosen through onItemClick, and sends
     * their IDs and names as a new VehicleGiveBackEntity in JSON. Plan mode requires
     * mListLoadVehicleBill to be non-empty and sends the current product list and the plan entity,
     * each as JSON.
     */
    private void clickRightBtn() {
        Intent intent = new Intent(this, UnloadingAddOrEditActivity.class);

        if (is_with_out_bill_operate) {
            if (mSelectWareHouse == null || mSelectVehicle == null) {
                ToastEx.makeTextAndShowShort(getString(R.string.info_chooseWarehouseOrVehicles));
                return;
            }
            VehicleGiveBackEntity info = new VehicleGiveBackEntity();

            info.setWarehouseID(mSelectWareHouse.getTID());
            info.setWarehouseName(mSelectWareHouse.getWarehouseName());
            info.setVehicleID(mSelectVehicle.getVehicleID());
            info.setVehicleNumber(mSelectVehicle.getVehicleNumber());

            // Both branches use this same key for the warehouse-and-vehicle entity, so the next
            // screen reads one extra in either mode.
            intent.putExtra("\u76ee\u6807\u4ed3\u5e93\u76f8\u5173\u4fe1\u606f", JsonUtils.toJson(info));
        } else {
            if (mListLoadVehicleBill.isEmpty()) {
                ToastEx.makeTextAndShowShort(getString(R.string.label_Info_CantModifyMsg));
                return;
            }

            String allConventProductExt = JsonUtils.toJson(mAllConventProduct);
            intent.putExtra("\u63a5\u53d7\u5916\u754c\u4f20\u9012\u7684\u8fd8\u8d27\u5355\u660e\u7ec6 \u5217\u8868\u7684key", allConventProductExt);
            intent.putExtra("\u76ee\u6807\u4ed3\u5e93\u76f8\u5173\u4fe1\u606f", JsonUtils.toJson(mExtraBundleEntity));
        }


        // Only RESULT_OK is passed on: this screen then also sets OK and finishes, so its own
        // caller sees success. Any other result leaves this screen open.
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    setResult(resultCode);
                    finish();
                }
            }
        });
    }

    /**
     * Picks the list by comparing the adapter's class name. Any adapter that is neither the
     * delivery-person nor the vehicle adapter is treated as the warehouse list and its item is
     * cast to WareHouseEntity. Each choice is stored in a field that clickRightBtn checks later.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getAdapter().getClass().getName().equals(LoadDeliveryPersonAdapter.class.getName())) {
            LoadDeliveryEntity item = (LoadDeliveryEntity) parent.getAdapter().getItem(position);
            mSelectDeliveryPerson = item;
            edtDelivery.setText(item.getPersonName());
            // Moves the cursor to the end of the text just set.
            edtDelivery.setSelection(edtDelivery.length());
            edtDelivery.dismissDropDown();
            edtDelivery.setFocusable(true);
        }
        else if (parent.getAdapter().getClass().getName().equals(LoadVehicleAdapter.class.getName())) {
            LoadVehicleEntity item = (LoadVehicleEntity) parent.getAdapter().getItem(position);
            mSelectVehicle = item;
            edtVehicleNumber.setText(item.getVehicleNumber());
            edtVehicleNumber.setSelection(edtVehicleNumber.length());
            edtVehicleNumber.dismissDropDown();
            edtVehicleNumber.setFocusable(true);
        } else {
            WareHouseEntity item = (WareHouseEntity) parent.getAdapter().getItem(position);
            mSelectWareHouse = item;
            edtPickWareHouse.setText(item.getWarehouseName());
            edtPickWareHouse.setSelection(edtPickWareHouse.length());
            edtPickWareHouse.dismissDropDown();
            edtPickWareHouse.setFocusable(true);
        }
    }

    /**
     * Posts the plan ID to the Cancel endpoint; if there is no plan entity, the body is sent
     * without an ID. On success it shows a toast, sets RESULT_OK and finishes, so the caller
     * receives OK.
     */
    private void cancelBill() {
        JsonObject jsonObject = new JsonObject();

        if (mExtraBundleEntity != null) {
            jsonObject.addProperty("UnloadVehiclePlanID", mExtraBundleEntity.getUnloadVehiclePlanID());
        }
        AsyncGetInterface<AsyncResponseChild> asyncGetInterface
                = new AsyncGetInterface<>(this,
                "VehicleCall.UnloadVehiclePlan.Cancel",
                jsonObject,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseChild>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseChild asyncResponse) {
                        if (asyncResponse == null) {
                            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                            return;
                        }
                        if (asyncResponse.isResultHadError()) {
                            MessageUtils.showOkMessageBox(mContext, getString(R.string.label_Erro_Msg), asyncResponse.Message);
                            return;
                        }
                        ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                },
                AsyncResponseChild.class);
        asyncGetInterface.execute();
    }

    /**
     * The cancel call's Data is never read, so this type declares no fields.
     */
    private static class ResponseCancelBill {

    }

    private static class AsyncResponseChild extends AsyncBaseEntity<ResponseCancelBill> {
    }
}
