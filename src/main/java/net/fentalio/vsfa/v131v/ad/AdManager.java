/*
 * Decides whether a customer counts as IsAd, but only while a lessee setting is on. A non-blank
 * IsAd value carried by the caller's entity decides first. Otherwise a cached answer for that
 * customer is used, and only on a cache miss is the remote other-info lookup called and its answer
 * stored. The entity overloads pass their IsAd field and customer id to the string overload.
 * clearCache drops one customer's answer, so the next call runs the lookup again.
 */
package net.fentalio.vsfa.v131v.ad;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.WebApi4GetCustomersOtherInfo;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitItemEntity;

public class AdManager
{
    /**
     * Keeps these entries apart from other keys in the shared cache; customer "C1" uses key
     * "IsAd.C1".
     */
    private static final String CACHE_KEY_PREFIX = "IsAd.";

    public static void clearCache(String customerId)
    {
        WhenFullInitSyncThenAutoClearCache.remove(CACHE_KEY_PREFIX+customerId);
    }

    /**
     * 优先使用已有的IsAd值，否则先查缓存，再通过接口获取并缓存结果
     */
    public static boolean isAd(String isAdFromT205, String customerId)
    {
        // When the setting is off, every overload returns false without touching the cache or the
        // lookup.
        if(!isEnable())return false;
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(isAdFromT205))
        {
            // A non-blank value decides on its own: only "1" gives true, so "0" or "2" give false
            // without consulting the cache.
            return "1".equals(isAdFromT205);
        }
        String cacheKey = CACHE_KEY_PREFIX + customerId;
        Boolean cachedValue = WhenFullInitSyncThenAutoClearCache.get(cacheKey);
        // A cached false is returned here too; null only means nothing is cached yet.
        if(cachedValue != null) return cachedValue;

        WebApi4GetCustomersOtherInfo.ApiResponseDataItem data = WebApi4GetCustomersOtherInfo.getOtherInfo(customerId);

        // A null response or an IsAd of zero or less is stored as false and stays cached until
        // clearCache runs or the shared cache is cleared.
        return WhenFullInitSyncThenAutoClearCache.put(cacheKey, data != null && data.IsAd > 0);
    }

    public static boolean isAd(CustomerEntity customerEntity)
    {
        if(!isEnable())return false;
        // Uses the entity's TID as the customer id, unlike the other overloads, which use
        // getCustomerID.
        return isAd(customerEntity.getValue("IsAd"), customerEntity.getTID());
    }

    public static boolean isAd(TodayVisitItemEntity entity)
    {
        if(!isEnable())return false;
        return isAd(entity.getValue("IsAd"), entity.getCustomerID());
    }

    public static boolean isEnable()
    {
        // Read through the lessee configuration under key C576 on every call; the switch itself is
        // not cached here.
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("C576");
    }

    public static boolean isAd(WorkCustomerEntity entity)
    {
        if(!isEnable())return false;
        return isAd(entity.getValue("IsAd"), entity.getCustomerID());
    }
}
