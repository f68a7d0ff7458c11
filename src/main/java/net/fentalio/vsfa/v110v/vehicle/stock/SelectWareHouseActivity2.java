/*
 * Warehouse picker screen that sits between a caller and a next activity whose class name arrives
 * in the arguments. initData fills the warehouse list, taken from an online request or the local
 * DAO according to that next class, a contain-vehicle flag and a lessee setting. Tapping a row
 * forwards all incoming extras plus the chosen warehouse, also stamped into the loading-bill and
 * give-back JSON, to the next activity. That activity's result code becomes this screen's result,
 * and the screen closes.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v110v.vehicle.adapter.SelectWareHouseAdapter;
import net.fentalio.vsfa.v110v.vehicle.loading.applybill.LoadingApplyBillAddOrEditActivity_MPU;
import net.fentalio.vsfa.v110v.vehicle.unloading.applybill.UnloadingApplyBillAddOrEditActivity_MPU;

/***
 * 选择仓库
 */
public class SelectWareHouseActivity2 extends VSfaBaseActivity2 implements AdapterView.OnItemClickListener {
    /**
     * 接受传入的仓库对象key
     */
    public static final String EXTRA_WARE_HOUSE_KEY = "接受传入的仓库对象key";

    /**
     * 接受外界传递的装车单key
     */
    public static final String EXTRA_BUNDLE_OF_BILLS_KEY = "接受外界传递的装车单key";

    /**
     * initView hands whatever is here to the adapter, so it must be set before initView runs; it
     * stays unassigned when the online request fails or returns no warehouses.
     */
    private List<WareHouseEntity> objects;
    /**
     * Fully qualified class name of the activity opened after a pick; initData also uses it to
     * choose the data source.
     */
    public static final String EXTRA_BUNLE_NEXT_CLASS = "跳转到下一个类的key";

    public static final String EXTRA_KEY_BOL_IS_CONTAIN_VEHICLE_WAREHOUSE = "是否包含车辆仓库key";

    @Override
    protected void initData() {
        Bundle args = BundleHelper.getArgs(SelectWareHouseActivity2.this);
        String nextActivity = args.getString(EXTRA_BUNLE_NEXT_CLASS);
        if (LoadingApplyBillAddOrEditActivity_MPU.class.getName().equals(nextActivity) || UnloadingApplyBillAddOrEditActivity_MPU.class.getName().equals(nextActivity)) {
            this.initData_RequestOnline();
        } else if (BundleHelper.getArgs(SelectWareHouseActivity2.this).getBoolean(EXTRA_KEY_BOL_IS_CONTAIN_VEHICLE_WAREHOUSE)) {
            objects = new WareHouseEntity.WarehouseEntityDao(SelectWareHouseActivity2.this).getWareHouseNameList();
        } else {
            if(CM01_LesseeCM.isEnableGetWareHouseOnline()){
                initData_RequestOnline();
            }else {
                objects = new WareHouseEntity.WarehouseEntityDao(SelectWareHouseActivity2.this).getWareHouseNameWithoutVehicleList();
            }
        }
    }

    private void initData_RequestOnline() {
        try {
            // The response comes back directly and is converted through ApiResponse.getList; a
            // null response, null Data or an empty list leaves objects unassigned.
            ApiResponse apiResponse = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>().setActionName("VehicleCall.VSFAData.GetWarehouse").request(ApiResponse.class);
            if (apiResponse != null && apiResponse.Data != null && !apiResponse.Data.getList().isEmpty()) {
                objects = apiResponse.Data.getList();
            }
        } catch (Exception ex) {
            // Failures are only logged, so objects keeps whatever value it had before.
            LogEx.e(SelectWareHouseActivity2.class.getSimpleName(), ex);
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.vehicle_select_warehouse);

        findViewById(R.id.btnLeft).setOnClickListener(v -> onBackPressed());

        TextView txvTitle = ((TextView) findViewById(R.id.txvTitle));
        txvTitle.setText(R.string.label_select_warehouse);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(new SelectWareHouseAdapter(this, objects));
    }

    @Override
    public void onBackPressed() {
        // Only the yes answer closes the screen, with RESULT_CANCELED; the no answer just closes
        // the question.
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_back,
                R.string.answer_no, null,
                R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The entity is read from the row view's tag, not looked up by position.
        WareHouseEntity item = (WareHouseEntity) view.getTag();

        String nextActivity = BundleHelper.getArgs(SelectWareHouseActivity2.this).getString(EXTRA_BUNLE_NEXT_CLASS);

        Intent intent = new Intent();
        // Copying the incoming extras first passes every caller argument on, and the puts below
        // then overwrite their own keys.
        intent.putExtras(getIntent());
        intent.setClassName(this, nextActivity);

        intent.putExtra(EXTRA_WARE_HOUSE_KEY, JsonUtils.toJson(item));

        //传递装车单
        String extra_bundle_of_bills = getIntent().getStringExtra(EXTRA_BUNDLE_OF_BILLS_KEY);
        VehicleLoadingBillEntity obj = JsonUtils.fromJson(extra_bundle_of_bills, VehicleLoadingBillEntity.class);
        // When fromJson yields null, a new entity is used, so the chosen warehouse id and name are
        // still sent.
        if (obj == null) obj = new VehicleLoadingBillEntity();
        obj.setWarehouseID(item.getTID());
        obj.setWarehouseName(item.getWarehouseName());
        intent.putExtra(EXTRA_BUNDLE_OF_BILLS_KEY, JsonUtils.toJson(obj));
        // The give-back entity stored under its own key gets the same treatment: parsed, created
        // if null, stamped with the chosen warehouse and put back.
        VehicleGiveBackEntity old_vehicle_give_back = JsonUtils.fromJson(getIntent().getStringExtra("目标仓库相关信息"), VehicleGiveBackEntity.class);
        if (old_vehicle_give_back == null) old_vehicle_give_back = new VehicleGiveBackEntity();
        old_vehicle_give_back.setWarehouseID(item.getTID());
        old_vehicle_give_back.setWarehouseName(item.getWarehouseName());
        intent.putExtra("目标仓库相关信息", JsonUtils.toJson(old_vehicle_give_back));
        // The next activity's result code is relayed as this screen's result before it finishes,
        // so the caller sees the outcome of the whole flow.
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                setResult(resultCode);
                finish();
            }
        });
    }

    /**
     * Shape of one warehouse row in the online response, copied into a WareHouseEntity by getList.
     */
    static class ApiResponseData {
        public String WarehouseID;
        public String WarehouseName;
    }

    static class ApiResponse extends AsyncBaseEntity<ApiResponse> {
        List<ApiResponseData> WarehouseList;
        private List<WareHouseEntity> mEntityList;

        @NonNull
        public List<WareHouseEntity> getList() {
            // The converted list is built once and cached, so later calls return the same
            // instance; a null or empty WarehouseList gives an empty list.
            if (mEntityList != null) return mEntityList;
            mEntityList = new ArrayList<>();

            if (WarehouseList == null || WarehouseList.size() <= 0) {
                return mEntityList;
            }

            for (ApiResponseData item : WarehouseList) {
                WareHouseEntity warehouseEntity = new WareHouseEntity();
                warehouseEntity.setTID(item.WarehouseID);
                warehouseEntity.setWarehouseName(item.WarehouseName);
                mEntityList.add(warehouseEntity);
            }

            return mEntityList;
        }
    }
}
