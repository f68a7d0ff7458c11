/*
 * Screen model for the no-bill loading screen. Its async init loads warehouses from the local
 * database and fetches vehicles and delivery persons from a remote action, keeping any fetch or
 * parse failure in mLastException for the screen to show. It remembers the chosen warehouse by TID
 * in an InnerState and resolves that TID back to a warehouse object on request. initModelAsync
 * must run first, because it creates the state that the warehouse getter and setter dereference.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.content.ContentValues;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.LoadDeliveryEntity;
import net.fentalio.vsfa.v002v.entity.LoadVehicleEntity;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingWithNoBillModel implements IBaseModel {
    private static final String TAG = "LoadingWithNoBillModel";
    /**
     * Filled only by initModelAsync. The getters return these lists directly, so callers share the
     * same instances.
     */
    protected final List<LoadVehicleEntity> mVehicleList = new ArrayList<>();
    protected final List<LoadDeliveryEntity> mPersonList = new ArrayList<>();
    private InnerState mInnerState;
    /**
     * Set when the remote load throws. The lists may then hold whatever was parsed before the
     * failure.
     */
    private Exception mLastException;
    private List<WareHouseEntity> mWareHouseList;
    private WareHouseEntity mSelectedWareHouse;

    @Nullable
    public Exception getLastException(){
        return mLastException;
    }

    @NonNull
    public List<LoadDeliveryEntity> getPersonList() {
        return mPersonList;
    }

    /**
     * Resolves lazily: with no cached pick, it looks up the saved TID in mWareHouseList and caches
     * the first match. For example, with saved TID "W1" and a warehouse whose getTID() is "W1",
     * that object is cached and returned. With no match it returns null and searches again on the
     * next call.
     */
    @Nullable
    public WareHouseEntity getSelectedWareHouse() {
        if(mSelectedWareHouse == null){
            String sWarehouseTID = mInnerState.getSelectedWareHouseTid();
            if(TextUtils.isEmptyOrOnlyWhiteSpace(sWarehouseTID)){
                return null;
            }
            if(mWareHouseList == null || mWareHouseList.isEmpty()){
                return null;
            }
            for(WareHouseEntity item : mWareHouseList){
                if(sWarehouseTID.equals(item.getTID())){
                    mSelectedWareHouse = item;
                    break;
                }
            }
        }
        return mSelectedWareHouse;
    }

    /**
     * Passing null clears both the cached pick and the saved TID.
     */
    public void setSelectedWareHouse(@Nullable WareHouseEntity selectedWareHouse) {
        mSelectedWareHouse = selectedWareHouse;
        mInnerState.setSelectedWareHouseTid(mSelectedWareHouse == null ? null : mSelectedWareHouse.getTID());
    }

    @NonNull
    public List<LoadVehicleEntity> getVehicleList() {
        return mVehicleList;
    }

    /**
     * Never returns null; if no list has been assigned it creates and keeps an empty one.
     */
    @NonNull
    public List<WareHouseEntity> getWareHouseList() {
        if(mWareHouseList == null){
            mWareHouseList = new ArrayList<>();
        }
        return mWareHouseList;
    }

    @Override
    public void initModelAsync(@NonNull Bundle bundle) throws Exception {
        mInnerState = new InnerState();
        mWareHouseList = new WareHouseEntity.WarehouseEntityDao(VSfaApplication.getInstance()).getWareHouseNameWithoutVehicleList();
        try{
            AsyncResponseVD dataAsync = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncResponseVD>()
                    .setActionName("VehicleCall.VSFAData.GetVehicleAndDeliveryPerson")
                    .request(AsyncResponseVD.class);
            // A missing response, missing Data or blank payload shows a long toast and leaves both
            // lists empty, with no exception recorded.
            if(dataAsync == null || dataAsync.Data == null || TextUtils.isEmptyOrOnlyWhiteSpace(dataAsync.Data.VehicleAndDeliveryPerson)){
                ToastEx.makeTextAndShowLong(R.string.label_NotGetDataMsg);
            }else{
                JSONObject oJson = new JSONObject(dataAsync.Data.VehicleAndDeliveryPerson);

                {//mVehicleList
                    // getJSONArray throws if "Vehicles" is absent, and that exception lands in the
                    // generic catch below.
                    JSONArray mVehicleListArray = oJson.getJSONArray("Vehicles");
                    for(int i=0,length = mVehicleListArray.length();i<length;i++){
                        mVehicleList.add(JsonUtils.fromJSONObject(mVehicleListArray.getJSONObject(i), LoadVehicleEntity.class));
                    }
                }
                {//mPersonList 手动创建Entity
                    // Persons are built field by field: each non-empty key goes into ContentValues
                    // with its value turned into a string, and the values are then set on a new
                    // LoadDeliveryEntity.
                    JSONArray mPersonListArray = oJson.getJSONArray("DeliveryPersons");
                    for(int i=0,length = mPersonListArray.length();i<length;i++){
                        JSONObject oItem = mPersonListArray.getJSONObject(i);
                        BaseEntity item = new LoadDeliveryEntity();
                        ContentValues values = new ContentValues();
                        for(Iterator<String> keys = oItem.keys();keys.hasNext();){
                            String key = TextUtils.valueOfNoNull(keys.next());
                            if(TextUtils.isEmpty(key)){
                                continue;
                            }
                            values.put(key, TextUtils.valueOfNoNull(oItem.get(key)));
                        }
                        item.setValues(values,true);
                        mPersonList.add((LoadDeliveryEntity) item);
                    }
                }
            }
        }catch(AsyncGetInterface4.KnownException e){
            mLastException = e;
        }catch(Exception ex){
            mLastException = ex;
            LogEx.e(TAG,"VehicleCall.VSFAData.GetVehicleAndDeliveryPerson", "出现未知异常", ex);
        }

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle bundle) {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle bundle) {

    }

    private static class AsyncResponseVD extends AsyncBaseEntity<ResponseVehicleAndDelivery>{

    }
    private static class ResponseVehicleAndDelivery{
        public String VehicleAndDeliveryPerson;
    }

    /**
     * Keeps the selected warehouse TID in a BaseState created with this model's TAG. Each set
     * commits immediately, and a null TID removes the key.
     */
    private static class InnerState extends BaseState{

        public InnerState() {
            super(TAG);
        }

        @Nullable
        public String getSelectedWareHouseTid(){
            return getString("SelectedWareHouseTid",null);
        }

        public void setSelectedWareHouseTid(@Nullable String selectedWareHouseTid) {
            if(selectedWareHouseTid == null){
                super.remove("SelectedWareHouseTid");
            }else{
                super.putString("SelectedWareHouseTid", selectedWareHouseTid);
            }
            commit();
        }

    }
}
