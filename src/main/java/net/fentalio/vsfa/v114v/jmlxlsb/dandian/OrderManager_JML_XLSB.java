/*
 * Keeps one customer's in-progress order data as JSON strings in preferences, each under the
 * customer id plus a dot and a suffix, and writes it to the database when the work step is saved.
 * Each setter serialises and commits a value, or removes the key when given null or an empty
 * collection, so the getters return null instead of an empty list or map. save reads back the
 * stored header and detail lists, saves both through their DAOs and queues each for upload under
 * the visit record id. check returns the error list that setErrorList stored, and clear also drops
 * JMLXLSB_StateManager's cache.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.dandian;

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
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;
import net.fentalio.vsfa.v114v.jmlxlsb.JMLXLSB_StateManager;

public class OrderManager_JML_XLSB extends WorkBaseStateManager
{
    /**
     * Suffix for the order-header list, joined to the customer id with a dot.
     */
    protected static final String SP_KEY_ORDER = "订单头";
    private static final String SP_KEY_ORDER_DETAIL = "订单明细列表";


    public OrderManager_JML_XLSB(String containerName)
    {
        // Passes the container name and this manager's own name to the base state manager.
        super(containerName, "OrderManager_JML_XLSB");//订单
    }

    @Override
    public @NonNull List<String> check(@NonNull Context context, @NonNull Bundle bundle)
    {
        // The customer id comes from a WorkCustomerEntity serialised as JSON in the bundle. It
        // selects the same customerId.ErrorList key that setErrorList writes.
        String customerId = JsonUtils.fromJson(bundle.getString("当前选择客户Entity对应的JSON(通常用于保存在线选择客户保存)"),WorkCustomerEntity.class).getCustomerID();
        return getStringList(customerId + ".ErrorList");
    }
    @Override
    public void clear(@NonNull Context context)
    {
        // Base cleanup runs first, then the shared JMLXLSB cache is dropped.
        super.clear(context);

        JMLXLSB_StateManager.cleanCache();
    }
    public @Nullable List<TS08_OrderDetailEntity> getOrderDetailEntityList(@NonNull String customerId)
    {
        // Returns null when nothing is stored for this customer. The TypeToken keeps the element
        // type, so Gson returns TS08_OrderDetailEntity objects.
        final String json = mPreferences.getString(customerId + "." + SP_KEY_ORDER_DETAIL, null);
        if(json == null)
        {
            return null;
        }
        else
        {
            return JsonUtils.fromJson(json, new TypeToken<ArrayList<TS08_OrderDetailEntity>>(){}.getType());
        }
    }
    public @Nullable List<MS30_Order> getOrderEntityList(@NonNull String customerId)
    {
        // Same read pattern as the detail list, using the header key that setOrderEntity writes
        // and save reads.
        final String json = mPreferences.getString(customerId + "." + SP_KEY_ORDER, null);
        if(json == null)
        {
            return null;
        }
        else
        {
            return JsonUtils.fromJson(json, new TypeToken<ArrayList<MS30_Order>>(){}.getType());
        }
    }
    public @Nullable Map<String, BigDecimal> getProductIdAndCountMap(@NonNull String customerId)
    {
        // Product id mapped to quantity as BigDecimal values; for a customer id X the key is
        // X.ProductIdAndCountMap.
        final String json = mPreferences.getString(customerId + ".ProductIdAndCountMap", null);
        if(json == null)
        {
            return null;
        }
        else
        {
            return JsonUtils.fromJson(json, new TypeToken<HashMap<String, BigDecimal>>(){}.getType());
        }
    }
    public @Nullable Map<String, BigDecimal> getProductIdAndPriceMap(@NonNull String customerId)
    {
        // Same shape as the count map, read from the ProductIdAndPriceMap suffix.
        final String json = mPreferences.getString(customerId + ".ProductIdAndPriceMap", null);
        if(json == null)
        {
            return null;
        }
        else
        {
            return JsonUtils.fromJson(json, new TypeToken<HashMap<String, BigDecimal>>(){}.getType());
        }
    }
    public @Nullable List<String> getProductIdSelectedList(@NonNull String customerId)
    {
        // List of selected product ids, or null when none has been stored.
        final String json = mPreferences.getString(customerId + ".ProductIdSelectedList", null);
        if(json == null)
        {
            return null;
        }
        else
        {
            return JsonUtils.fromJson(json, new TypeToken<ArrayList<String>>(){}.getType());
        }
    }
    @Override
    public @Nullable Boolean save(@NonNull Context context, @NonNull Bundle nextNeedBundle) throws Exception
    {
        // Both lists must be stored for the customer. If either is missing or empty, it returns
        // null before any write, so a header list with no details saves nothing.
        final String customerId = getCustomerId(nextNeedBundle);
        final List<MS30_Order> orderEntityList = getOrderEntityList(customerId);
        if(orderEntityList == null || orderEntityList.size() == 0)
        {
            return null;
        }
        final List<TS08_OrderDetailEntity> orderDetailEntityList = getOrderDetailEntityList(customerId);
        if(orderDetailEntityList == null || orderDetailEntityList.size() == 0)
        {
            return null;
        }
        final String visitRecordId = getVisitRecordID(nextNeedBundle);

        // Each list is saved locally before its upload record is created, headers before details,
        // and both are queued with the table name and TID under the same visit record id.
        new MS30_Order.OrderDao(context).saveOrder(orderEntityList);
        SyncTaskManager.createUploadData(visitRecordId, "MS30_Order", "TID", orderEntityList);
        new TS08_OrderDetailEntity.OrderDetailEntityDao(context).save(orderDetailEntityList);
        SyncTaskManager.createUploadData(visitRecordId, "TS08_OrderDetail", "TID", orderDetailEntityList);

        return true;
    }
    public void setErrorList(@NonNull String customerId,@Nullable List<String> errorList)
    {
        // An empty list is removed rather than stored, so check later finds no key instead of an
        // empty list.
        if(errorList == null || errorList.size() == 0)
        {
            remove(customerId + ".ErrorList").commit();
        }
        else
        {
            putString(customerId + ".ErrorList", JsonUtils.toJson(errorList)).commit();
        }
    }
    public void setOrderDetailEntityList(@NonNull String customerId, List<TS08_OrderDetailEntity> orderDetailEntityList)
    {
        // Same store-or-remove rule as the other setters, and each call commits on its own.
        if(orderDetailEntityList == null || orderDetailEntityList.size() == 0)
        {
            remove(customerId + "." + SP_KEY_ORDER_DETAIL).commit();
        }
        else
        {
            putString(customerId + "." + SP_KEY_ORDER_DETAIL, JsonUtils.toJson(orderDetailEntityList)).commit();
        }
    }
    public void setOrderEntity(@NonNull String customerId, List<MS30_Order> msOrderEntityList)
    {
        // Stores the header list under the SP_KEY_ORDER suffix that save reads back.
        if(msOrderEntityList == null || msOrderEntityList.size() == 0)
        {
            remove(customerId + "." + SP_KEY_ORDER).commit();
        }
        else
        {
            putString(customerId + "." + SP_KEY_ORDER, JsonUtils.toJson(msOrderEntityList)).commit();
        }
    }
    public void setProductIdAndCountMap(@NonNull String customerId, @Nullable Map<String, BigDecimal> productIdAndCountMap)
    {
        if(productIdAndCountMap == null || productIdAndCountMap.size() == 0)
        {
            remove(customerId + ".ProductIdAndCountMap").commit();
        }
        else
        {
            putString(customerId + ".ProductIdAndCountMap", JsonUtils.toJson(productIdAndCountMap)).commit();
        }
    }
    public void setProductIdAndPriceMap(@NonNull String customerId, @Nullable Map<String, BigDecimal> productIdAndPriceMap)
    {
        if(productIdAndPriceMap == null || productIdAndPriceMap.size() == 0)
        {
            remove(customerId + ".ProductIdAndPriceMap").commit();
        }
        else
        {
            putString(customerId + ".ProductIdAndPriceMap", JsonUtils.toJson(productIdAndPriceMap)).commit();
        }
    }
    public void setProductIdSelectedList(@NonNull String customerId,@Nullable List<String> productIdSelectedList)
    {
        if(productIdSelectedList == null || productIdSelectedList.size() == 0)
        {
            remove(customerId + ".ProductIdSelectedList").commit();
        }
        else
        {
            putString(customerId + ".ProductIdSelectedList", JsonUtils.toJson(productIdSelectedList)).commit();
        }
    }
}
