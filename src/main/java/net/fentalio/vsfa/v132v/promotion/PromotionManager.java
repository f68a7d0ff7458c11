/*
 * Works out which sales promotions a customer may pick, and keeps the promotion picks made during
 * a work step so the stock they hold stays in step with them. getCouldSelectList runs every
 * promotion record through a type filter, then a coverage-range check, then a check that its
 * product and gift lists are set up, and then an optional order-limit check. The result is cached
 * per customer until resetCouldSelectList removes it. The picks for each work step live in one
 * static PromotionStateManager per work template. The picks go out to the product-selection screen
 * in an Intent, and onActivityIntent takes them back: it first releases the stock held by the old
 * picks and then reserves stock for the new ones. Local broadcasts keyed by work step id tell a
 * screen to refresh its totals.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.IStateManager;
import net.fentalio.vsfa.v001v.common.WorkSuperBaseFragment;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.sell.SellManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class PromotionManager
{
    public static final String TAG = "PromotionManager";
    /**
     * Prefix of the cache key; the customer id is appended, so customer C1 is cached under
     * "PromotionManager.getCouldSelectList.C1".
     */
    private static final String CACHE_KEY_COULD_SELECT_LIST = "PromotionManager.getCouldSelectList.";

    /**
     * Boolean Intent extra set by initStartSelectProductActivityIntent;
     * isEnableAndHadPromotionAndNeedShow reads it and treats a missing extra as false.
     */
    public static final String EXTRA_KEY_BOL_ENABLE_SHOW_PROMOTION_LIST = "EnableShowPromotionList";

    /**
     * Intent extra that carries the promotion-id-to-save-model HashMap out to the selection screen
     * and, under the same key, back into onActivityIntent.
     */
    public static final String EXTRA_KEY_MAP_MS_531_ID_AND_NEED_SAVE_DATA_MODEL = "Ms531IdAndModelMap";

    /**
     * Fragment-argument flag; when it is absent or false, initStartSelectProductActivityIntent and
     * onActivityIntent both do nothing.
     */
    public static final String EXTRA_KEY_BOL_WORK_WITH_PROMOTION_MODE = "WORK_WITH_PROMOTION_MODE";
    /**
     * Holds one receiver per work step id. Because it is static, a receiver stays here until
     * RefreshTotalInfoLocalBroadcast_unregisterReceiver removes it.
     */
    private static final HashMap<String, BroadcastReceiver> sWorkStepIdAndRefreshTotalInfoLocalBroadcastMap = new HashMap<>();
    /**
     * Prefix of the action name; the work step id is appended, so step S1 listens on
     * "ActionNameRefreshTotalInfoWithWorkStepIdS1" and never sees refreshes meant for other steps.
     */
    public static final String ACTION_NAME_REFRESH_TOTAL_INFO_WITH_WORK_STEP_ID = "ActionNameRefreshTotalInfoWithWorkStepId";

    public static void RefreshTotalInfoLocalBroadcast_sendBroadcast(String workStepId)
    {
        // Only the receiver registered under this same workStepId answers, because the action
        // names must match exactly.
        LocalBroadcastUtils.sendBroadcast(new Intent(ACTION_NAME_REFRESH_TOTAL_INFO_WITH_WORK_STEP_ID + workStepId));
    }

    public static void RefreshTotalInfoLocalBroadcast_registerReceiver(String workStepId, final Runnable runnable)
    {
        // Removes any receiver already stored for this step first; putting the new one into the
        // map alone would drop the map's reference to the old receiver while it stayed registered.
        RefreshTotalInfoLocalBroadcast_unregisterReceiver(workStepId);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Runs the callback on every matching broadcast; the Intent itself is not read.
                runnable.run();
            }
        };
        sWorkStepIdAndRefreshTotalInfoLocalBroadcastMap.put(workStepId, broadcastReceiver);
        LocalBroadcastUtils.registerReceiver(broadcastReceiver, new IntentFilter(ACTION_NAME_REFRESH_TOTAL_INFO_WITH_WORK_STEP_ID + workStepId));
    }

    public static void RefreshTotalInfoLocalBroadcast_unregisterReceiver(String workStepId)
    {
        LocalBroadcastUtils.unregisterReceiver(sWorkStepIdAndRefreshTotalInfoLocalBroadcastMap.get(workStepId));
        // Drops the map entry as well, so a later register call for the same step starts with
        // nothing stored.
        sWorkStepIdAndRefreshTotalInfoLocalBroadcastMap.remove(workStepId);
    }

    public static void clearState(String workTemplateId)
    {
        // Clears the cache only when it belongs to this template; for any other template id the
        // cache is left alone. Objects.equals treats two null template ids as equal.
        if(sPromotionStateManagerCached!=null && java.util.Objects.equals(sPromotionStateManagerCached.getWorkTemplateId(), workTemplateId))
        {
            sPromotionStateManagerCached.clear();
            // Clearing the reference makes the next getStateManager call build a new manager, not
            // hand back the cleared one.
            sPromotionStateManagerCached = null;
        }
    }

    /**
     * Returns the cached list when there is one. Otherwise it builds the list and caches it, and
     * this also happens after an exception, so a partial or empty list stays cached until
     * resetCouldSelectList or the cache class removes it.
     */
    public static List<MS531_SalesPromotionEntity> getCouldSelectList(final String ms07Id)
    {
        final String mapKey = CACHE_KEY_COULD_SELECT_LIST + ms07Id;
        if(WhenFullInitSyncThenAutoClearCacheByCustomerId.containsKey(ms07Id, mapKey))
            return (List<MS531_SalesPromotionEntity>)WhenFullInitSyncThenAutoClearCacheByCustomerId.get(ms07Id, mapKey);
        List<MS531_SalesPromotionEntity> resultList = new ArrayList<>();
        try{
            // Loads every promotion record; each one is tested in the loop below.
            Collection<MS531_SalesPromotionEntity> ms531List = new MS531_SalesPromotionEntity.DAO(ActivityTracker.requireContext()).getAllList();
            // Both DAOs are created once and reused for every promotion in the loop.
            TS328_SalesPromotion_ProductDetailEntity.DAO ts328_Dao = new TS328_SalesPromotion_ProductDetailEntity.DAO(ActivityTracker.requireContext());
            TS329_SalesPromotion_GiftDetailEntity.DAO ts329_Dao = new TS329_SalesPromotion_GiftDetailEntity.DAO(ActivityTracker.requireContext());

            DebugInfoBuilder msg = new DebugInfoBuilder();
            for (MS531_SalesPromotionEntity ms531 : ms531List)
            {
                // The type filter comes first, so a disabled type never reaches the range queries
                // or the detail-list lookups.
                if(!isEnablePromotionType(ms531.getPromotionType()))
                {
                    LogEx.w(TAG, "CM01.未启用的促销类型=", ms531.getPromotionTypeName(),"MS531ID=",ms531.getTID(),ms531.getActivityName());
                    continue;
                }
                // The checks run as range, then detail lists, then order limit. The detail check
                // also stores the product and gift lists on the entity, so the entities added to
                // the result carry those lists.
                if(getCouldSelectList_checkIsMatchTheRange(ms07Id, ms531))
                {
                    if(!getCouldSelectList_checkIsHadError(ms531, ts328_Dao, ts329_Dao))
                    {
                        // When EnableHideOrderLimitReachedPromotion is off, the || short-circuits
                        // and the use-record count is never queried. The false argument keeps the
                        // limit check from showing any dialog.
                        if (!CM01_LesseeCM.getBoolOnlyFromMainServer("EnableHideOrderLimitReachedPromotion") || isOrderLimitReached(ms07Id, ms531, false) == false)
                        {
                            resultList.add(ms531);
                            msg.append(ms531.getActivityName(),";");
                        }
                    }
                }
            }
            LogEx.i(TAG, "ms07Id=", ms07Id,
                            "总数量=", ms531List.size(),
                            "有效的促销活动数量=", resultList.size(),
                            msg);
        }
        catch (Exception e)
        {
            // An exception ends the loop early. Promotions already added stay in resultList and
            // are cached below.
            LogEx.e(TAG, "getCouldSelectList出现未知异常", e);
        }

        // Stores the list under this customer and key; the value put returns is what callers get.
        return WhenFullInitSyncThenAutoClearCacheByCustomerId.put(ms07Id, mapKey, resultList);
    }

    /**
     * Returns true when the promotion must be left out. Type 01 needs both a product list and a
     * gift list, types 02 and 03 need only a product list, and any other type is rejected. It also
     * fills the lists on ms531 as a side effect.
     */
    private static boolean getCouldSelectList_checkIsHadError(MS531_SalesPromotionEntity ms531, TS328_SalesPromotion_ProductDetailEntity.DAO ts328_Dao, TS329_SalesPromotion_GiftDetailEntity.DAO ts329_Dao)
    {
        switch (ms531.getPromotionType())
        {
            case "01":
            {
                // Both lists are loaded before either one is tested, so a type-01 entity that
                // passes carries its product list and its gift list.
                ms531.setProductList(ts328_Dao.getProductList(ms531.getTID()));
                ms531.setGiftList(ts329_Dao.getProductList(ms531.getTID()));
                if(ms531.getProductList().isEmpty())
                {
                    LogEx.w(TAG,"无效活动=",ms531.getPromotionTypeName(),"没有配置本品列表","MS531ID=",ms531.getTID(),ms531.getActivityName());
                    return true;
                }
                if(ms531.getGiftList().isEmpty())
                {
                    LogEx.w(TAG,"无效活动=",ms531.getPromotionTypeName(),"没有配置赠品列表","MS531ID=",ms531.getTID(),ms531.getActivityName());
                    return true;
                }
                break;
            }
            case "02":
            case "03":
            {
                ms531.setProductList(ts328_Dao.getProductList(ms531.getTID()));
                if(ms531.getProductList().isEmpty())
                {
                    LogEx.w(TAG,"无效活动=",ms531.getPromotionTypeName(),"没有配置本品列表","MS531ID=",ms531.getTID(),ms531.getActivityName());
                    return true;
                }
                break;
            }
            default:
            {
                LogEx.w(TAG,"无效的促销类型=",ms531.getPromotionType(),"MS531ID=",ms531.getTID(),ms531.getActivityName());
                return true;
            }
        }
        return false;
    }

    private static boolean getCouldSelectList_checkIsMatchTheRange(String ms07Id, MS531_SalesPromotionEntity ms531)
    {
        // Coverage type 01 uses the CM54 rules, 02 matches every customer, 03 needs the customer
        // in the listed ids, and 04 needs the customer outside them. An unknown type hides the
        // promotion.
        switch (ms531.getCoverRangeType())
        {
            case "01":
                return getCouldSelectList_checkIsMatchTheRange_01_RuleMode(ms07Id, ms531);
            case "02":
                return true;
            case "03":
                return getCouldSelectList_checkIsMatchTheRange_03_Include(ms07Id, ms531);
            case "04":
                return getCouldSelectList_checkIsMatchTheRange_04_NotInclude(ms07Id, ms531);
            default:
                LogEx.w(TAG,"未知的活动范围=",ms531.getCoverRangeType(),"MS531ID=",ms531.getTID(),ms531.getActivityName());
                return false;
        }
    }

    /**
     * Every CM54 rule must pass, so the rules combine with AND. An empty rule list, an empty
     * RuleValue or an unknown rule key fails the whole promotion, not just that rule.
     */
    private static boolean getCouldSelectList_checkIsMatchTheRange_01_RuleMode(String ms07Id, MS531_SalesPromotionEntity ms531)
    {
        // If no customer entity can be found, the promotion is treated as out of range, not as
        // matching.
        CustomerEntity customer = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(ms07Id);
        if(customer == null)
        {
            LogEx.w(TAG,"覆盖范围类型=01:指定规则时却没有拿到客户Entity=MS07Tid=", ms07Id, "MS531ID=",ms531.getTID(),ms531.getActivityName());
            return false;
        }
        List<CM54_ModuleRule_RangeEntity> cm54List = new CM54_ModuleRule_RangeEntity.DAO(ActivityTracker.requireContext()).getItemsByMs531Tid(ms531.getTID());
        if(cm54List.isEmpty())
        {
            LogEx.w(TAG,"覆盖范围类型=01:指定规则时却没有拿到有效的规则CM54=Empty","MS531ID=",ms531.getTID(),ms531.getActivityName());
            return false;
        }
        for (CM54_ModuleRule_RangeEntity cm54 : cm54List)
        {
            // An empty RuleValue on any single rule fails the promotion at once, and the rules
            // after it are not checked.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(cm54.getRuleValue()))
            {
                LogEx.w(TAG,"覆盖范围类型=01:配置的规则RuleValue居然为空!","cm54.ID=", cm54.getTID(), cm54.getRuleKey(), cm54.getRuleOpt(), cm54.getRuleValue(), "MS531ID=",ms531.getTID(),ms531.getActivityName());
                return false;
            }
            switch (cm54.getRuleKey())
            {
                case RuleKey_01_终端渠道:
                    if(!getCouldSelectList_checkIsMatchTheRange_01_RuleMode_01_终端渠道(customer, ms531, cm54))
                        return false;
                    break;
                case RuleKey_02_终端连锁:
                    if(!getCouldSelectList_checkIsMatchTheRange_01_RuleMode_02_终端连锁(customer, ms531, cm54))
                        return false;
                    break;
                case RuleKey_03_终端等级:
                    if(!getCouldSelectList_checkIsMatchTheRange_01_RuleMode_03_终端等级(customer, ms531, cm54))
                        return false;
                    break;
                case RuleKey_04_行政区域:
                    if(!getCouldSelectList_checkIsMatchTheRange_01_RuleMode_04_行政区域(customer, ms531, cm54))
                        return false;
                    break;
                case RuleKey_05_消费场景:
                    if(!getCouldSelectList_checkIsMatchTheRange_01_RuleMode_05_消费场景(customer, ms531, cm54))
                        return false;
                    break;
                case RuleKey_06_网点面积:
                    if(!getCouldSelectList_checkIsMatchTheRange_01_RuleMode_06_网点面积(customer, ms531, cm54))
                        return false;
                    break;
                case RuleKey_07_价格客户组:
                    if(!getCouldSelectList_checkIsMatchTheRange_01_RuleMode_07_价格客户组(customer, ms531, cm54))
                        return false;
                    break;
                default:
                    LogEx.w(TAG,"覆盖范围类型=01:指定规则时;CM54获取到的RuleKey不再支持范围=", cm54.getRuleKey(),"cm54.ID=", cm54.getTID(), cm54.getRuleOpt(), "MS531ID=",ms531.getTID(),ms531.getActivityName());
                    return false;
            }
        }
        return true;
    }

    /**
     * Rule-key codes compared with cm54.getRuleKey(). They have to stay compile-time constant
     * strings because the switch above uses them as case labels.
     */
    public static final String RuleKey_01_终端渠道 = "01";
    public static final String RuleKey_02_终端连锁 = "02";
    public static final String RuleKey_03_终端等级 = "03";
    public static final String RuleKey_04_行政区域 = "04";
    public static final String RuleKey_05_消费场景 = "05";
    public static final String RuleKey_06_网点面积 = "06";
    public static final String RuleKey_07_价格客户组 = "07";

    /**
     * Operator codes compared with cm54.getRuleOpt(), and also used as case labels.
     */
    public static final String RuleOpt_01_包含多选 = "01";
    public static final String RuleOpt_02_不包含多选 = "02";
    public static final String RuleOpt_03_等于 = "03";
    public static final String RuleOpt_04_不等于 = "04";


    /**
     * Compares one customer attribute with one CM54 rule. value is the customer's own value, which
     * is only checked for being non-empty, and valueKeyList is the set of keys compared with the
     * rule. For example, RuleValue ["A","B"] with keys [C, A] passes opt 01 on A and fails opt 02.
     */
    private static boolean getCouldSelectList_checkIsMatchTheRange_01_RuleMode_00_Common(MS531_SalesPromotionEntity ms531, CM54_ModuleRule_RangeEntity cm54, String value, List<String> valueKeyList, String valueType)
    {
        // An empty customer value fails every operator, including the exclusion operators 02 and
        // 04, so a customer with no value never gets the promotion.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(value))
        {
            LogEx.w(TAG, "覆盖范围类型=01:指定规则=", valueType, "结果 客户对应要比对的值 居然为空!", "cm54.ID=", cm54.getTID(), cm54.getRuleOpt(), "MS531ID=",ms531.getTID(),ms531.getActivityName());
            return false;
        }
        if(valueKeyList.isEmpty())
        {
            LogEx.w(TAG, "覆盖范围类型=01:指定规则=", valueType, "结果 客户对应要比对的值列表 居然为空!", "cm54.ID=", cm54.getTID(), cm54.getRuleOpt(), "MS531ID=",ms531.getTID(),ms531.getActivityName());

            return false;
        }
        // RuleValue is parsed as a JSON array of strings, with an empty list passed as the
        // fallback; an empty result fails the rule.
        List<String> ruleValueList = JsonUtils.fromJson(cm54.getRuleValue(), new TypeToken<ArrayList<String>>(){}.getType(), new ArrayList<String>());
        if(ruleValueList.isEmpty())
        {
            LogEx.w(TAG, "覆盖范围类型=01:指定规则=", valueType, "结果 RuleValue 解析出来的值列表 居然为空!", "cm54.ID=", cm54.getTID(), cm54.getRuleOpt(), cm54.getRuleValue(), "MS531ID=",ms531.getTID(),ms531.getActivityName());

            return false;
        }
        switch (cm54.getRuleOpt())
        {
            case RuleOpt_01_包含多选:
                for (String valueKey : valueKeyList)
                {
                    if(ruleValueList.contains(valueKey))
                    {
                        LogEx.i(TAG, "覆盖范围类型=01:指定规则=", valueType, "RuleOpt_01_包含多选", "因为客户有对应的key所以满足规则=", valueKey, "cm54.ID=", cm54.getTID(), "MS531ID=",ms531.getTID(),ms531.getActivityName());
                        return true;
                    }
                }
                return false;
            case RuleOpt_02_不包含多选:
                for (String valueKey : valueKeyList)
                {
                    if(ruleValueList.contains(valueKey))
                    {
                        LogEx.i(TAG, "覆盖范围类型=01:指定规则=", valueType, "RuleOpt_02_不包含多选", "因为客户有对应的key所以不满足规则=", valueKey, "cm54.ID=", cm54.getTID(), "MS531ID=",ms531.getTID(),ms531.getActivityName());
                        return false;
                    }
                }
                return true;
            // The equality operators compare against the first parsed element only. With RuleValue
            // ["A","B"] and customer keys [B], opt 03 fails and opt 04 passes.
            case RuleOpt_03_等于:
                for (String valueKey : valueKeyList)
                {
                    if(ruleValueList.get(0).equals(valueKey))
                    {
                        LogEx.i(TAG, "覆盖范围类型=01:指定规则=", valueType, "RuleOpt_03_等于", "因为客户有对应的key所以满足规则=", valueKey, "cm54.ID=", cm54.getTID(), "MS531ID=",ms531.getTID(),ms531.getActivityName());
                        return true;
                    }
                }
                return false;
            case RuleOpt_04_不等于:
                for (String valueKey : valueKeyList)
                {
                    if(ruleValueList.get(0).equals(valueKey))
                    {
                        LogEx.i(TAG, "覆盖范围类型=01:指定规则=", valueType, "RuleOpt_04_不等于", "因为客户有对应的key所以不满足规则=", valueKey, "cm54.ID=", cm54.getTID(), "MS531ID=", ms531.getTID(),ms531.getActivityName());
                        return false;
                    }
                }
                return true;
            default:
                LogEx.w(TAG,"覆盖范围类型=01:指定规则=", valueType, "结果 RuleOpt 居然未知!=", cm54.getRuleOpt(), "cm54.ID=", cm54.getTID(), "MS531ID=",ms531.getTID(),ms531.getActivityName());
                return false;
        }
    }

    /**
     * Compares the key list that SCM05_LesseeTreeKey builds for tree code C403 from the customer's
     * channel; the channel itself must be non-empty.
     */
    private static boolean getCouldSelectList_checkIsMatchTheRange_01_RuleMode_01_终端渠道(CustomerEntity customer, MS531_SalesPromotionEntity ms531, CM54_ModuleRule_RangeEntity cm54){
        //C403-终端渠道;
        return getCouldSelectList_checkIsMatchTheRange_01_RuleMode_00_Common(ms531, cm54, customer.getChannel(), SCM05_LesseeTreeKey.getSelfAndParentTotalKeyList("C403", customer.getChannel()), "RuleKey_01_终端渠道");
    }

    /**
     * Same pattern as the channel rule, using tree code C404 and the customer's chain-store value.
     */
    private static boolean getCouldSelectList_checkIsMatchTheRange_01_RuleMode_02_终端连锁(CustomerEntity customer, MS531_SalesPromotionEntity ms531, CM54_ModuleRule_RangeEntity cm54){
        //C404-终端连锁;
        return getCouldSelectList_checkIsMatchTheRange_01_RuleMode_00_Common(ms531, cm54, customer.getChainStore(), SCM05_LesseeTreeKey.getSelfAndParentTotalKeyList("C404", customer.getChainStore()), "RuleKey_02_终端连锁");
    }

    /**
     * Uses only the customer's own level key, so the list has exactly one element and no tree
     * lookup is done.
     */
    private static boolean getCouldSelectList_checkIsMatchTheRange_01_RuleMode_03_终端等级(CustomerEntity customer, MS531_SalesPromotionEntity ms531, CM54_ModuleRule_RangeEntity cm54){
        return getCouldSelectList_checkIsMatchTheRange_01_RuleMode_00_Common(ms531, cm54, customer.getCustomerLevelKey(), Collections.singletonList(customer.getCustomerLevelKey()), "RuleKey_03_终端等级");
    }

    /**
     * Builds the compared list from StateRegionTreeEntityV2 for the customer's state region id.
     */
    private static boolean getCouldSelectList_checkIsMatchTheRange_01_RuleMode_04_行政区域(CustomerEntity customer, MS531_SalesPromotionEntity ms531, CM54_ModuleRule_RangeEntity cm54){
        //SR-行政区域;
        return getCouldSelectList_checkIsMatchTheRange_01_RuleMode_00_Common(ms531, cm54, customer.getStateRegionID(), StateRegionTreeEntityV2.getSelfAndParentTotalStateRegionIDList(customer.getStateRegionID()), "RuleKey_04_行政区域");
    }

    /**
     * Same pattern as the channel rule, using tree code C406 and the customer's consume-scene
     * value.
     */
    private static boolean getCouldSelectList_checkIsMatchTheRange_01_RuleMode_05_消费场景(CustomerEntity customer, MS531_SalesPromotionEntity ms531, CM54_ModuleRule_RangeEntity cm54){
        //C406-消费场景;
        return getCouldSelectList_checkIsMatchTheRange_01_RuleMode_00_Common(ms531, cm54, customer.getConsumeScene(), SCM05_LesseeTreeKey.getSelfAndParentTotalKeyList("C406", customer.getConsumeScene()), "RuleKey_05_消费场景");
    }

    /**
     * Reads field F11 through getValueNoNull and wraps it in a one-element list, so opt 01 and opt
     * 03 both come down to whether that single value appears in the rule list.
     */
    private static boolean getCouldSelectList_checkIsMatchTheRange_01_RuleMode_06_网点面积(CustomerEntity customer, MS531_SalesPromotionEntity ms531, CM54_ModuleRule_RangeEntity cm54){
        //F11-网点面积;
        return getCouldSelectList_checkIsMatchTheRange_01_RuleMode_00_Common(ms531, cm54, customer.getValueNoNull("F11"), Collections.singletonList(customer.getValueNoNull("F11")), "RuleKey_06_网点面积");
    }

    /**
     * The compared group id is the one getProductPriceCustomerGroupdIdFinal resolves from the
     * customer's tid and its stored group id, not the stored id used directly.
     */
    private static boolean getCouldSelectList_checkIsMatchTheRange_01_RuleMode_07_价格客户组(CustomerEntity customer, MS531_SalesPromotionEntity ms531, CM54_ModuleRule_RangeEntity cm54){
        //价格客户组ID
        String priceCustomerGroupId = CustomerEntity.CustomerDao.getProductPriceCustomerGroupdIdFinal(customer.getTID(), customer.getPriceCustomerGroupID());
        return getCouldSelectList_checkIsMatchTheRange_01_RuleMode_00_Common(ms531, cm54, priceCustomerGroupId, Collections.singletonList(priceCustomerGroupId), "07_价格客户组");
    }

    /**
     * Containment is a test on the stored RuleValue text for the id as a whole quoted list element.
     * An id that appears only inside a longer id does not match.
     */
    private static boolean getCouldSelectList_checkIsMatchTheRange_03_Include(String ms07Id, MS531_SalesPromotionEntity ms531)
    {
        // Counts live (IsDelete = 0) range rows for this promotion; one matching row is enough. ?1
        // binds the promotion TID and ?2 binds the customer id, in array order.
        return DBHelper.getIntByArgs("" +
                "select count(0)\n" +
                "from CM54_ModuleRule_Range\n" +
                "where IsDelete = 0\n" +
                "  and ModuleKey = 'MS531_SalesPromotion'\n" +
                "  and ModuleID = ?1\n" +
                "  and RuleValue like '%\"' || ?2 || '\"%';", new String[]{ms531.getTID(), ms07Id}) > 0;
    }

    private static boolean getCouldSelectList_checkIsMatchTheRange_04_NotInclude(String ms07Id, MS531_SalesPromotionEntity ms531)
    {
        // Passes when at least one live row for this promotion does not contain the id. One row
        // ["C1"] gives count 1 for customer C2, so it passes, and count 0 for C1, so it is hidden.
        // With no rows at all the count is 0, so the promotion is hidden.
        return DBHelper.getIntByArgs("" +
                "select count(0)\n" +
                "from CM54_ModuleRule_Range\n" +
                "where IsDelete = 0\n" +
                "  and ModuleKey = 'MS531_SalesPromotion'\n" +
                "  and ModuleID = ?1\n" +
                "  and RuleValue not like '%\"' || ?2 || '\"%';", new String[]{ms531.getTID(), ms07Id}) > 0;
    }

    @NonNull
    public static HashMap<String, PromotionNeedSaveDataModel> getMs531IdAndSaveDataModelMap(final WorkSuperBaseFragment<?> workFragment)
    {
        // Goes through getStateManager, which can replace the cached manager when the fragment
        // belongs to another template.
        return getStateManager(workFragment).getMs531IdAndSaveDataModelMap(workFragment.getWorkStepId());
    }

    public static HashMap<String, PromotionNeedSaveDataModel> getMs531IdAndSaveDataModelMap(String workTemplateId, String workStepId)
    {
        return getStateManager(workTemplateId).getMs531IdAndSaveDataModelMap(workStepId);
    }

    /**
     * The single cached state manager, shared by every caller in the process; getStateManager and
     * clearState are the only code that changes it.
     */
    private static PromotionStateManager sPromotionStateManagerCached = null;
    @NonNull
    public static PromotionStateManager getStateManager(final WorkSuperBaseFragment<?> workFragment)
    {
        return getStateManager(workFragment.getWorkTemplateID());
    }

    @NonNull
    public static PromotionStateManager getStateManager(String workTemplateId)
    {
        // Only one state manager is kept at a time. Asking for a different template replaces the
        // cached one without calling clear() on it; only clearState clears.
        // A standard visit (WorkManagerActivity) has no template id: null matches null.
        if(sPromotionStateManagerCached != null && java.util.Objects.equals(sPromotionStateManagerCached.getWorkTemplateId(), workTemplateId))
            return sPromotionStateManagerCached;
        return sPromotionStateManagerCached  = new PromotionStateManager(workTemplateId);
    }

    /**
     * 得到真实的统计管理器类型;如果活动管理器被启用时，则有的统计会合并到活动中显示，而有的统计则需要重定向
     * @param expectedClass 期望的统计管理类
     * @return 真实的统计管理器类型
     */
    public static <X extends IStateManager> Class<X> getTrueStateManager(Class<X> expectedClass, String ms07Id) {

        // This can build and cache the could-select list, so the first call for a customer runs
        // the database queries.
        if(!PromotionManager.isEnableAndHadPromotion(ms07Id))//如果没有必要隐藏实际的统计，则直接返回真实的统计
            return expectedClass;

        final Class<X> resultClass;
        String expectedClassName = expectedClass.getName();

        // Classes are compared by exact name, so a subclass of either manager is not redirected.
        if(expectedClassName.equals(VehicleOrderManager_MPU.class.getName()))//如果是订货统计，则重定向为"订货统计-包含活动统计"
        {
            // The cast goes through the raw Class type because the target class is not statically
            // known to be an X; a direct cast to Class<X> would not compile.
            resultClass = (Class<X>)(Class)VehicleOrderManager_TwoModeWithPromotion.class;
        }
        else if(expectedClassName.equals(SellManager_MPU.class.getName()))//如果是销售统计，则重定向为"销售统计-包含活动统计"
        {
            resultClass = (Class<X>)(Class)SellManager_TwoModeWithPromotion.class;
        }
        else
        {
            resultClass = expectedClass;//只有"订货统计"和"销售统计"需要重定向到"活动内容一起显示"
        }
        return resultClass;
    }

    public static void initStartSelectProductActivityIntent(final WorkSuperBaseFragment<?> workFragment, Intent intent)
    {
        // Without fragment arguments the Intent is left unchanged, and the selection screen sees
        // EnableShowPromotionList as false.
        if(workFragment.getArguments() != null)
        {
            if(workFragment.getArguments().getBoolean(EXTRA_KEY_BOL_WORK_WITH_PROMOTION_MODE))
            {
                intent.putExtra(EXTRA_KEY_BOL_ENABLE_SHOW_PROMOTION_LIST, true);
                // The current step's map is put into the Intent as a Serializable;
                // onActivityIntent reads the returned map back under the same key.
                intent.putExtra(EXTRA_KEY_MAP_MS_531_ID_AND_NEED_SAVE_DATA_MODEL, getMs531IdAndSaveDataModelMap(workFragment));
            }
        }
    }

    public static boolean isEnableAndHadPromotionAndNeedShow(String ms07Id, Intent intent){
        // The Intent flag is tested first, so when it is missing the could-select list is never
        // built.
        return intent.getBooleanExtra(EXTRA_KEY_BOL_ENABLE_SHOW_PROMOTION_LIST, false) && isEnableAndHadPromotion(ms07Id);
    }

    public static boolean isEnableAndHadPromotion(String ms07Id){
        if(!isEnable())
            return false;
        // True only when at least one promotion survives every filter for this customer.
        return getCouldSelectList(ms07Id).size() > 0;
    }

    public static boolean isEnable(){
        // Master switch read from the EnablePromotionV5 setting. When it is off,
        // isEnableAndHadPromotion skips the could-select list entirely.
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnablePromotionV5");
    }

    /**
     * When the setting is absent, the fallback list holds only "03", so types 01 and 02 are
     * filtered out before checkIsHadError ever sees them.
     */
    private static boolean isEnablePromotionType(String promotionType){
        //默认只启用03类型
        return CM01_LesseeCM.getListOnlyFromMainServer("EnablePromotionTypeList", "03").contains(promotionType);
    }

    public static boolean isOrderLimitReached(String ms07Id, MS531_SalesPromotionEntity ms531, boolean isShowToast){
        int useCount = TS331_SalesPromotion_UseRecordEntity.DAO.getOrderCount(ms07Id, ms531.getTID());
        // The limit counts as reached once the use count equals it: with limit 2, two recorded
        // orders already block a third. A limit of 0 blocks from the start.
        if(useCount >= ms531.getPurchaseLimit())
        {
            LogEx.w(TAG, "超过限制下单的次数","MS531ID=",ms531.getTID(),ms531.getActivityName(),"已下单数=",useCount,"限制数量=",ms531.getPurchaseLimit());
            // Only when asked does it show both a message box and a short toast;
            // getCouldSelectList passes false, so filtering stays silent.
            if(isShowToast)
            {
                MessageUtils.showOkMessageBox(ActivityTracker.requireActivity(),
                        "超过限制下单的次数",
                        String.format(TextUtils.getString(R.string.z1075), ms531.getPurchaseLimit(), useCount));
                ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1609), useCount, ms531.getPurchaseLimit()));
            }
            return true;
        }
        return false;
    }

    public static void onActivityIntent(WorkSuperBaseFragment<?> workFragment, Intent data)
    {
        // It needs the promotion-mode flag and a non-null result Intent; otherwise the stored
        // picks and the stock counts stay as they are.
        if(workFragment.getArguments() != null && workFragment.getArguments().getBoolean(EXTRA_KEY_BOL_WORK_WITH_PROMOTION_MODE) && data != null)
        {
            @SuppressWarnings("unchecked")
            final HashMap<String, PromotionNeedSaveDataModel> ms531IdAndSaveDataModelMap = (HashMap<String, PromotionNeedSaveDataModel>) data.getSerializableExtra(EXTRA_KEY_MAP_MS_531_ID_AND_NEED_SAVE_DATA_MODEL);

            // The order matters. Reset releases the stock held by the old stored map, the new map
            // then replaces it, and Update reserves stock for the new map. If old picks hold 3 of
            // a product and new picks hold 5, the count moves 3 to 0 and then 0 to 5.
            onActivityIntent_changeStockUseCount(workFragment, "Reset");

            setMs531IdAndSaveDataModelMap(workFragment, ms531IdAndSaveDataModelMap);

            onActivityIntent_changeStockUseCount(workFragment, "Update");
        }
    }

    /**
     * Walks the current step's map, keyed by promotion id, then by SKU-and-status key, then by
     * product id. For each count it calls changeUseCount, with number then 0 for Reset and with 0
     * then number for Update.
     */
    private static void onActivityIntent_changeStockUseCount(WorkSuperBaseFragment<?> workFragment, String actionName)
    {
        HashMap<String, PromotionNeedSaveDataModel> ms531IdAndSaveDataModelMap = PromotionManager.getMs531IdAndSaveDataModelMap(workFragment);
        // No stored picks means there is no stock to release or reserve.
        if(ms531IdAndSaveDataModelMap.isEmpty())
            return;
        for (Map.Entry<String, PromotionNeedSaveDataModel> promotionIdAndDataEntry : ms531IdAndSaveDataModelMap.entrySet())
        {
            for (Map.Entry<String, Map<String, Integer>> skuAndPidProductAndNumberEntry : promotionIdAndDataEntry.getValue().getSkuStatusAndPidCountMap().entrySet())
            {
                String skuAndStockStatus = skuAndPidProductAndNumberEntry.getKey();
                // The outer key holds both the SKU and the stock status; the two helpers split it
                // back into the arguments changeUseCount needs.
                String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStockStatus);
                String stockStatus = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuAndStockStatus);
                for (Map.Entry<String, Integer> productAndNumberEntry : skuAndPidProductAndNumberEntry.getValue().entrySet())
                {
                    String productId = productAndNumberEntry.getKey();
                    // Converts the stored Integer to int before it is passed to changeUseCount.
                    int number = Utils.obj2int(productAndNumberEntry.getValue());
                    if("Reset".equals(actionName))
                    {
                        if(!StockOperationPresentation_MPU.getInstance().changeUseCount(sku, stockStatus, productId, number, 0))
                        {
                            // A false result throws and stops the walk partway, and counts already
                            // changed earlier in the loop are not undone.
                            throw new RuntimeException("不应该出现还原占用库存时居然出现库存不足的情况!" + actionName);
                        }
                    }
                    else/*Update*/
                    {
                        if(!StockOperationPresentation_MPU.getInstance().changeUseCount(sku, stockStatus, productId, 0, number))
                        {
                            throw new RuntimeException("不应该出现还原占用库存时居然出现库存不足的情况!" + actionName);
                        }
                    }
                }
            }
        }
    }

    public static void resetCouldSelectList(String customerId)
    {
        // Removes only this customer's cached list, so the next getCouldSelectList call runs the
        // filters again from the database.
        WhenFullInitSyncThenAutoClearCacheByCustomerId.remove(customerId, CACHE_KEY_COULD_SELECT_LIST + customerId);
    }

    public static void setMs531IdAndSaveDataModelMap(final WorkSuperBaseFragment<?> workFragment, HashMap<String, PromotionNeedSaveDataModel> ms531IdAndSaveDataModelMap) {
        // Stores the map under the fragment's work step id through the state manager's putAndSave.
        getStateManager(workFragment).putAndSave(workFragment.getWorkStepId(), ms531IdAndSaveDataModelMap);
    }
}
