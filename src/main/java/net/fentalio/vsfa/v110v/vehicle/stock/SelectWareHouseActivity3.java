/*
 * Shows a list of warehouses and returns the tapped one to the calling screen as JSON. initData
 * first reads the slave-domain flag from the intent, then builds the adapter from
 * getWareHouseEntities. That method asks the server (VehicleCall.VSFAData.GetWarehouse) when the
 * lessee setting enables online lookup; otherwise it reads the local DAO, picking one of two lists
 * from the caller's boolean argument. initView attaches that adapter, so it relies on initData
 * having run first. A tap sets RESULT_OK with the caller's extras plus the selection, while back
 * asks for confirmation before setting RESULT_CANCELED.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v110v.vehicle.adapter.SelectWareHouseAdapter;

/**
 * 选择仓库界面
 */
public class SelectWareHouseActivity3 extends VSfaBaseActivity2 implements AdapterView.OnItemClickListener {
    /**
     * Boolean argument read through BundleHelper on the local path only: true uses
     * getWareHouseNameList, false or absent uses getWareHouseNameWithoutVehicleList.
     */
    public static final String EXTRA_KEY_BOL_IS_CONTAIN_VEHICLE_WAREHOUSE = "是否包含车辆仓库key";
    /**
     * Result extra holding the tapped row's view tag, serialized with JsonUtils.
     */
    public static final String EXTRA_KEY_STR_WAREHOUSE_ENTITY_JSON = "接受传入的仓库对象key";
    public SelectWareHouseAdapter mAdapter;
    public boolean mIsSlaveDomain;

    public final List<WareHouseEntity> getWareHouseEntities() {
        WareHouseEntity.WarehouseEntityDao dao;
        // The online setting is checked first, so the contain-vehicle argument is ignored whenever
        // online lookup is enabled.
        if(CM01_LesseeCM.isEnableGetWareHouseOnline()){
            return initData_RequestOnline();
        }else{
            if(BundleHelper.getArgs(this).getBoolean(SelectWareHouseActivity3.EXTRA_KEY_BOL_IS_CONTAIN_VEHICLE_WAREHOUSE)){
                dao = new WareHouseEntity.WarehouseEntityDao(this,mIsSlaveDomain);
                return dao.getWareHouseNameList();
            }else {
                dao = new WareHouseEntity.WarehouseEntityDao(this,mIsSlaveDomain);
                return dao.getWareHouseNameWithoutVehicleList();
            }
        }
    }

    @Override
    public void initData() {
        // Must be set before getWareHouseEntities runs, because both the DAO and the online
        // request take this flag; a missing extra means false.
        this.mIsSlaveDomain = getIntent().getBooleanExtra("isSlaveDomain",false);
        mAdapter = new SelectWareHouseAdapter(this,getWareHouseEntities());
    }
    //在线获取仓库列表，没有数据时返回null
    public final List<WareHouseEntity> initData_RequestOnline(){
        try{
            ApiResponse response = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                    .setActionName("VehicleCall.VSFAData.GetWarehouse")
                    .addRequestParams("from", MenuItem.getMenuUrlFromArgs(this))
                    .setIsSlaveDomain(this.mIsSlaveDomain)
                    .request(ApiResponse.class);
            // An empty server list is turned into null rather than an empty list, so no response,
            // no Data and no rows all give null.
            return response != null && response.Data != null && !response.Data.getList().isEmpty()? response.Data.getList():null;
        }catch (Exception ex){
            // Any failure, including a network or parsing error, is only logged as a warning and
            // the method falls through to null.
            LogEx.w(SelectWareHouseActivity3.class.getSimpleName(),ex);
        }
        return null;
    }

    @Override
    public void initView() {
        setContentView(R.layout.vehicle_select_warehouse);

        findViewById(R.id.btnLeft).setOnClickListener(v -> onBackPressed());
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_select_warehouse);
        ListView view = (ListView) findViewById(R.id.listView);
        view.setOnItemClickListener(this);
        view.setAdapter(mAdapter);
    }

    @Override
    public void onBackPressed() {
        // Only the yes button has a listener; no just closes the box and leaves this screen open.
        MessageUtils.showQuestionMessageBox(this,
                R.string.info_ensure_back,
                R.string.answer_no, null,
                R.string.answer_yes, new OnNoRepeatDialogClickListener(){
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        SelectWareHouseActivity3.this.setResult(RESULT_CANCELED);
                        SelectWareHouseActivity3.this.finish();
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent();
        // Copies the caller's own extras into the result, so the caller gets its arguments back
        // alongside the choice.
        i.putExtras(this.getIntent());
        //把选择的对象存入回去
        i.putExtra(EXTRA_KEY_STR_WAREHOUSE_ENTITY_JSON, JsonUtils.toJson(view.getTag()));
        this.setResult(RESULT_OK, i);
        this.finish();
    }


    /**
     * WarehouseList holds the raw server rows and mEntityList caches their conversion to entities.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponse> {
        public List<ApiResponseData> WarehouseList;
        public List<WareHouseEntity> mEntityList;
        public List<WareHouseEntity> getList() {
            // After the first call the cached list is returned as is, so later changes to
            // WarehouseList are not seen.
            if(mEntityList != null)return mEntityList;
            mEntityList = new ArrayList<>();
            // A null or empty WarehouseList gives an empty, non-null list; two rows become two
            // entities, each with WarehouseID copied to TID and WarehouseName to the name.
            if(WarehouseList != null && WarehouseList.size() > 0){
                for (ApiResponseData data: this.WarehouseList ) {
                    WareHouseEntity entity = new WareHouseEntity();
                    entity.setTID(data.WarehouseID);
                    entity.setWarehouseName(data.WarehouseName);
                    mEntityList.add(entity);
                }
            }
            return mEntityList;
        }
    }

    public static class ApiResponseData {//服务器返回的仓库列表中的一项
        public String WarehouseID;
        public String WarehouseName;
    }
}
