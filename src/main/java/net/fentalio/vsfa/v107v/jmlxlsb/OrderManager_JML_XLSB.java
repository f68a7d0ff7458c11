/*
 * Keeps one customer's in-progress order data in this manager's preferences as JSON, under keys
 * made of the customer ID, a dot and a fixed suffix. Every setter stores non-empty input and
 * removes the key for null or empty input, so the getters return null rather than an empty
 * collection. save reads the stored headers and details, writes both to the database through their
 * DAOs and queues each list for upload under the visit record ID. check returns the error list
 * stored for the customer, and clear also empties OrderFragment_JML_XLSB's cache.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.v031v.worktemplate.WorkCustomerEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;

public class OrderManager_JML_XLSB extends WorkBaseStateManager {
    public OrderManager_JML_XLSB(String id) {
        // The given ID goes to WorkBaseStateManager together with this class's simple name.
        super(id,OrderManager_JML_XLSB.class.getSimpleName());
    }

    //key:客户ID+"."+订单头/订单明细列表
    protected static final String SP_KEY_ORDER = "订单头";
    private static final String SP_KEY_ORDER_DETAIL = "订单明细列表";
    public List<MS30_Order> getOrderEntityList(String customerID){
        String key = customerID+"."+SP_KEY_ORDER;
        String json = mPreferences.getString(key,null);
        // A missing key gives null, which save treats the same as an empty list.
        if(json==null){
            return null;
        }
        return JsonUtils.fromJson(json,new TypeToken<ArrayList<MS30_Order>>(){}.getType());
    }
    // 订单
    public void setOrderEntity(String customerID, List<MS30_Order> list){
        String key = customerID+"."+SP_KEY_ORDER;
        // Null or empty removes the key instead of storing an empty array.
        if (list == null||list.size()==0){
            remove(key).commit();
        }else {
            String json = JsonUtils.toJson(list);
            putString(key,json).commit();
        }

    }
    //订单明细
    public List<TS08_OrderDetailEntity> getOrderDetailEntityList(String customerID){
        String key = customerID+"."+SP_KEY_ORDER_DETAIL;
        String json = mPreferences.getString(key,null);
        if(json==null){
            return null;
        }
        return JsonUtils.fromJson(json,new TypeToken<ArrayList<TS08_OrderDetailEntity>>(){}.getType());
    }
    public void setOrderDetailEntityList(String customerID, List<TS08_OrderDetailEntity> list){
        String key = customerID+"."+SP_KEY_ORDER_DETAIL;
        // Same rule as the header list: null or empty removes the stored details.
        if (list == null||list.size()==0){
            remove(key).commit();
        }else {
            String json = JsonUtils.toJson(list);
            putString(key,json).commit();
        }

    }
    //返回当前客户保存的错误列表
    @Override
    public List<String> check(Context contextForQuery, Bundle queryTerms) {
        // The customer is read from the JSON stored under this Bundle key, and its ID selects the
        // list that setErrorList wrote.
        WorkCustomerEntity mCustomer = JsonUtils.fromJson(queryTerms.getString("当前选择客户Entity对应的JSON(通常用于保存在线选择客户保存)"), WorkCustomerEntity.class);
        return getStringList(mCustomer.getCustomerID() + ".ErrorList");
    }

    @Override
    public void clear(Context contextForQuery) {
        super.clear(contextForQuery);
        // Beyond the base clearing, the fragment's static cache is emptied as well.
        OrderFragment_JML_XLSB.cleanCache();
    }

    @Override
    public Boolean save(Context contextForQuery, Bundle inputTerms) throws Exception {
        String currentCustomerId = getCustomerId(inputTerms);
        List<MS30_Order> listOrder = getOrderEntityList(currentCustomerId);
        // Returns null, not false, when either the headers or the details are missing, and nothing
        // is written or queued in that case.
        if (listOrder == null||listOrder.size() ==0) {
            return null;
        }
        List<TS08_OrderDetailEntity> listOrderDetail = getOrderDetailEntityList(currentCustomerId);
        if (listOrderDetail == null||listOrderDetail.size() == 0) {
            return null;
        }
        // Headers are saved and queued before details; both upload entries use the visit record ID
        // and the TID field name.
        String currentVisitRecordId = getVisitRecordID(inputTerms);
        MS30_Order.OrderDao dao = new MS30_Order.OrderDao(contextForQuery);
        dao.saveOrder(listOrder);
        SyncTaskManager.createUploadData(currentVisitRecordId, "MS30_Order", "TID", listOrder); // 上传Json

        TS08_OrderDetailEntity.OrderDetailEntityDao dao2 = new TS08_OrderDetailEntity.OrderDetailEntityDao(contextForQuery);
        dao2.save(listOrderDetail);
        SyncTaskManager.createUploadData(currentVisitRecordId, "TS08_OrderDetail", "TID", listOrderDetail); // 上传Json

        return true;
    }

    public void setProductIdAndPriceMap(@NonNull String customerId, @Nullable Map<String, BigDecimal> map) {
        // Stores the product-ID-to-price map as JSON under customerId.ProductIdAndPriceMap; null
        // or empty removes it.
        if(map != null && map.size() != 0) {
            this.putString(customerId + ".ProductIdAndPriceMap", JsonUtils.toJson(map)).commit();
        } else {
            this.remove(customerId + ".ProductIdAndPriceMap").commit();
        }

    }

    @Nullable
    public Map<String, BigDecimal> getProductIdAndPriceMap(@NonNull String customerId) {
        String json = this.mPreferences.getString(customerId + ".ProductIdAndPriceMap",null);
        // Read back as a HashMap with BigDecimal values, or null when nothing is stored.
        return json == null?null: JsonUtils.<Map<String, BigDecimal>>fromJson(json, new TypeToken<HashMap<String, BigDecimal>>() {
        }.getType());
    }

    public void setProductIdAndCountMap(@NonNull String customerId, @Nullable Map<String, BigDecimal> map) {
        // Same storage rule for the product-ID-to-count map under customerId.ProductIdAndCountMap.
        if(map != null && map.size() != 0) {
            this.putString(customerId + ".ProductIdAndCountMap", JsonUtils.toJson(map)).commit();
        } else {
            this.remove(customerId + ".ProductIdAndCountMap").commit();
        }

    }

    @Nullable
    public Map<String, BigDecimal> getProductIdAndCountMap(@NonNull String customerId) {
        String json = this.mPreferences.getString(customerId + ".ProductIdAndCountMap",null);
        return json == null?null: JsonUtils.<Map<String, BigDecimal>>fromJson(json, new TypeToken<HashMap<String, BigDecimal>>() {
        }.getType());
    }

    public void setProductIdSelectedList(@NonNull String customerId, @Nullable List<String> list) {
        // The selected product IDs are stored under customerId.ProductIdSelectedList.
        if(list != null && list.size() != 0) {
            this.putString(customerId + ".ProductIdSelectedList", JsonUtils.toJson(list)).commit();
        } else {
            this.remove(customerId + ".ProductIdSelectedList").commit();
        }

    }

    @Nullable
    public List<String> getProductIdSelectedList(@NonNull String customerId) {
        String json = this.mPreferences.getString(customerId + ".ProductIdSelectedList",null);
        return json == null?null: JsonUtils.<List<String>>fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    //Error
    public void setErrorList(@NonNull String customerId, @Nullable List<String> list) {
        // Writes the list that check reads back under customerId.ErrorList; null or empty removes
        // it.
        if(list != null && list.size() != 0) {
            this.putString(customerId + ".ErrorList", JsonUtils.toJson(list)).commit();
        } else {
            this.remove(customerId + ".ErrorList").commit();
        }

    }


}
