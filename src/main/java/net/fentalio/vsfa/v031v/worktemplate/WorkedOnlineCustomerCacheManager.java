/*
 * Keeps a map from customer id to a JSON snapshot of the work customer, for customers that were
 * worked on but have no live row in the local MS07_Customer table, so a CustomerEntity can still
 * be rebuilt for them later. The map lives in WhenFullInitSyncThenAutoClearCache under TAG and is
 * loaded lazily from a JSON string that the singleton's file state stores under the
 * FILE_NAME_SUFFIX key. cacheCustomerIfNotInDatabase adds an entry and writes the whole map back,
 * getCustomerEntityFromCache reads one entry back, and clear drops both the memory copy and the
 * stored string.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VsfaBaseFileState;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

/**
 * 缓存已经进行过工作但本地数据库中不存在的在线客户信息，全量同步时自动清理内存缓存
 */
public class WorkedOnlineCustomerCacheManager extends VsfaBaseFileState {
    private static final String TAG = "WorkedOnlineCustomerCache";
    /**
     * Lazily created singleton that is only assigned inside the synchronized getInstance.
     */
    public static WorkedOnlineCustomerCacheManager mManager;
    public static final String FILE_NAME_PREFIX = TAG;
    public static final String FILE_NAME_SUFFIX = ".JSON";

    public WorkedOnlineCustomerCacheManager(){
        // Needs a current context from ActivityTracker when constructed, so the first getInstance
        // call must happen while one is available; the stored state goes under the app's cache
        // directory with TAG as its prefix.
        super(ActivityTracker.requireContext().getCacheDir(), FILE_NAME_PREFIX);
    }

    public static synchronized WorkedOnlineCustomerCacheManager getInstance(){
        if(mManager == null){
            mManager = new WorkedOnlineCustomerCacheManager();
        }
        return mManager;
    }

    public static synchronized Map<String, String>/*<customerId, CustomerEntityJson>*/ getCustomerIdAndEntityMap(){
        // A map already held in memory wins over the stored copy, so the stored string is only
        // read and parsed when no in-memory map is present.
        Map<String, String> result = WhenFullInitSyncThenAutoClearCache.get(TAG);
        if(result != null){
            return result;
        }
        String readValue = null;
        try{
            readValue = getInstance().getString(FILE_NAME_SUFFIX);
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(readValue)) {
                Type listType = new TypeToken<HashMap<String, String>/*<customerId, CustomerEntityJson>*/>(){}.getType();
                result = JsonUtils.fromJson(readValue, listType);
                if(result != null && !result.isEmpty()) {
                    WhenFullInitSyncThenAutoClearCache.put(TAG, result);
                }
            }
        }
        catch (Exception ex){
            LogEx.e(TAG, "readFromFileAsync", readValue, ex);
        }
        // Falls back to an empty map when nothing was stored or parsing threw (the exception is
        // logged and swallowed), so callers never receive null.
        if(result == null){
            result = new HashMap<>();
            WhenFullInitSyncThenAutoClearCache.put(TAG, result);
        }
        return result;
    }

    /**
     * 当客户不在本地数据库中时，缓存该客户的工作客户信息并保存到文件
     */
    public static synchronized void cacheCustomerIfNotInDatabase(String customerId, String workStepId){
        // Customers with a non-deleted row (IsDelete=0) are skipped, so only ids unknown to the
        // local database get cached.
        if(DBHelper.getIntByArgs("SELECT COUNT(0) FROM MS07_Customer WHERE IsDelete=0 AND TID=?1", customerId) > 0){
            return;
        }
        getCustomerIdAndEntityMap().put(
                customerId,
                new WorkStepVisitingCustomerState(workStepId).getWorkCustomerEntityJson()
        );
        // The whole map is serialized again and committed on every add, so the stored copy matches
        // memory after each call.
        getInstance()
                .putString(FILE_NAME_SUFFIX, JsonUtils.toJson(getCustomerIdAndEntityMap()))
                .commit();
    }

    /**
     * @return 当缓存中有此客户时，将返回客户信息(CustomerEntity)，否则返回null
     */
    public static synchronized CustomerEntity getCustomerEntityFromCache(String customerId){
        String customerEntityJson = getCustomerIdAndEntityMap().get(customerId);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(customerEntityJson)){
            return null;
        }
        // A blank entry, or one that parses to null, makes this method return null instead of a
        // CustomerEntity.
        WorkCustomerEntity customerEntity = JsonUtils.fromJson(customerEntityJson, WorkCustomerEntity.class);
        if(customerEntity == null){
            return null;
        }
        return customerEntity.changeWorkCustomer2CustomerEntity();
    }

    public static void clear() {
        WhenFullInitSyncThenAutoClearCache.remove(TAG);
        getInstance().remove(FILE_NAME_SUFFIX).commit();
    }
}
