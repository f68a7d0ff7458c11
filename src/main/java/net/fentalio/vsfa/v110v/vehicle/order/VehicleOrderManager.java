/*
 * Extends the order base manager under the name "VehicleOrderData" and adds a list of exchange
 * detail lines kept beside the order lines. The exchange list is cached in a field, read lazily
 * from JSON under its key, and written back or removed on every set. getOrderAndExchangeDetailList
 * joins the saved order lines of the current work step with the exchange lines and passes the
 * joined list to the inherited overload.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;

public class VehicleOrderManager extends VehicleOrderBaseManager {
    //{<editor-fold desc="KEY_STR_JSON_EXCHANGE_DETAIL_LIST 置换明细列表">
    private static final String KEY_STR_JSON_EXCHANGE_DETAIL_LIST = "KEY_STR_JSON_EXCHANGE_DETAIL_LIST";
    private List<OrderDetailProductEntity> mExchangeDetailList;

    @NonNull
    public List<OrderDetailProductEntity> getExchangeDetailList() {
        // If the JSON read yields null, the second check caches an empty list, so this getter
        // never returns null.
        if(mExchangeDetailList == null){
            mExchangeDetailList = getObjectFromJson(
                    KEY_STR_JSON_EXCHANGE_DETAIL_LIST, new TypeToken<ArrayList<OrderDetailProductEntity>>(){}.getType());
        }
        if(mExchangeDetailList == null){
            mExchangeDetailList = new ArrayList<>();
        }
        return mExchangeDetailList;
    }

    public void setExchangeDetailList(@Nullable List<OrderDetailProductEntity> exchangeDetailList) {
        this.mExchangeDetailList = exchangeDetailList;
        // An empty list removes the key instead of storing it, so a later lazy load yields null
        // and then a fresh empty list.
        if(exchangeDetailList == null || exchangeDetailList.isEmpty()){
            remove(KEY_STR_JSON_EXCHANGE_DETAIL_LIST).commit();
        }else {
            putObjectAsJson(KEY_STR_JSON_EXCHANGE_DETAIL_LIST, exchangeDetailList).commit();
        }
    }
    //}</editor-fold>

    public VehicleOrderManager(){
        super("VehicleOrderData");
    }

    public VehicleOrderManager(String defaultStatus){
        super(defaultStatus, "VehicleOrderData");
    }

    @NonNull
    @Override
    public List<OrderDetailProductEntity> getOrderAndExchangeDetailList(Bundle savedInstanceState) {
        VehicleOrderBaseNeedSaveData needSaveData = this.getNeedSaveData(getWorkStepId(savedInstanceState));
        // With no saved data for this work step, the exchange lines are skipped too.
        if(needSaveData == null) {
            return new ArrayList<>();
        }
        List<OrderDetailProductEntity> result = new ArrayList<>();
        // Order lines come first, then exchange lines, so 3 order lines and 2 exchange lines give
        // 5 elements in that order.
        result.addAll(needSaveData.OrderDetailList);
        result.addAll(getExchangeDetailList());
        return getOrderAndExchangeDetailList(result);
    }

    @Override
    protected String RandomUtils_getFixedUUID(Bundle bundle, String id, int random) {
        // The random value is passed through unchanged, with no work-step part.
        return RandomUtils.getFixedUUID(id, random);
    }
}
