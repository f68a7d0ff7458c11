/*
 * Filters a dealer choice list by each dealer's online F36 category and the customer nature type
 * the user has entered. requestOnline collects the keys from a list that are not yet in the shared
 * in-memory map, requests their category data in one call and stores each returned item by
 * CustomerId. refreshDealerCm11 then reads that map and keeps only the dealers whose F36 fits the
 * nature type. Both methods use the map from getCustomerIdAndOnlineDataMap, held in
 * WhenFullInitSyncThenAutoClearCache under TAG, so refreshDealerCm11 returns an empty list while
 * that map is still empty, as it is before requestOnline has stored any data.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class WebApi4GetDealerCategory {
    public static final String TAG = "WebApi4GetDealerCategory";
    /* 通仓 */
    public static final String F36_TONGCANG = "01";
    /* 分销 */
    public static final String F36_FENXIAO = "02";
    /* 混营 */
    public static final String F36_HUNYING = "03";
    /* 自营 */
    public static final String NATURE_ZHIYING = "01";
    /* 非自营 */
    public static final String NATURE_FEI_ZHIYING = "02";

    /**
     * 是否启用在线获取经销商的分类F36
     *
     * EnableWebApi4GetDealerCategory
     */
    public static boolean isEnable(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableWebApi4GetDealerCategory");
    }

    /**
     * 根据“客户性质类型”和在线获取的F36字段（经销分类）过滤经销商列表
     * <li/>客户性质类型为自营：F36为01、03的经销商
     * <li/>客户性质类型为非自营：F36为02、03的经销商
     * <li/>其他：提示选择客户性质类型，返回空列表
     *
     * @param allBasicConfigMap 所有基础数据
     * @param dealerCm11 经销商基础数据项
     * @return 过滤后的经销商列表，不会是null
     */
    public static List<KeyValueEntity> refreshDealerCm11(Map<String, CM11_BasiceDataConfigEntity> allBasicConfigMap, CM11_BasiceDataConfigEntity dealerCm11){
        // Collects the reason for each early return and the counts seen so far; the finally block
        // logs it once on every path, exceptions included.
        DebugInfoBuilder debugLogBuilder = new DebugInfoBuilder();
        try{
            if(dealerCm11 == null){
                debugLogBuilder.append("ItemIsNull");
                // Every failure path returns the shared immutable Collections.EMPTY_LIST, so
                // callers must not add to the returned list.
                return Collections.EMPTY_LIST;
            }
            List<KeyValueEntity> lastCategoryList = dealerCm11.convertCategoryListString2KeyValue();
            if(lastCategoryList == null || lastCategoryList.isEmpty()){
                debugLogBuilder.append("NoDealers");
                return Collections.EMPTY_LIST;
            }
            debugLogBuilder.append("Dealers=", lastCategoryList.size(), "|");

            if(allBasicConfigMap == null || allBasicConfigMap.isEmpty()){
                debugLogBuilder.append("NoMap");
                return Collections.EMPTY_LIST;
            }
            debugLogBuilder.append("Maps=", allBasicConfigMap.size(), "|");

            // The nature type comes from the CustomerNatureType entry of the same base data map;
            // without that entry no dealer can be matched.
            CM11_BasiceDataConfigEntity customerNatureItem = allBasicConfigMap.get("CustomerNatureType");
            if(customerNatureItem == null){
                debugLogBuilder.append("NoCustomerNatureType");
                return Collections.EMPTY_LIST;
            }

            Map<String, ApiResponseDataItem> customerIdAndOnlineDataMap = getCustomerIdAndOnlineDataMap();
            debugLogBuilder.append( "OnlineData=", customerIdAndOnlineDataMap.size(), "|");
            if(customerIdAndOnlineDataMap.isEmpty()){
                debugLogBuilder.append( "NoOnlineData");
                return Collections.EMPTY_LIST;
            }
            String customerNatureType = customerNatureItem.getHadInputValue();
            debugLogBuilder.append("customerNatureType=", customerNatureType, "|");
            // A missing input gives an empty list with no toast, while an unrecognized value
            // reaches the default branch below, which prompts the user to select the nature type.
            if(customerNatureType == null){
                debugLogBuilder.append( "customerNatureType-is-null");
                return Collections.EMPTY_LIST;
            }
            List<String> allowedF36 = new ArrayList<>();
            // Builds the allowed F36 codes: nature "01" allows ["01","03"] and nature "02" allows
            // ["02","03"], because F36_HUNYING is appended after the switch in both cases.
            switch (customerNatureType){
                case NATURE_ZHIYING:
                    allowedF36.add(NATURE_ZHIYING);
                    break;
                case NATURE_FEI_ZHIYING:
                    allowedF36.add(F36_FENXIAO);
                    break;
                default:
                    debugLogBuilder.append("UnknownCustomerNatureType=", customerNatureType,"|");
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_pls_select) + customerNatureItem.getLableText());
                    return Collections.EMPTY_LIST;
            }
            allowedF36.add(F36_HUNYING);
            debugLogBuilder.append("allowedF36=", allowedF36, "|");

            List<KeyValueEntity> newCategoryList = new ArrayList<>();
            // Keeps the dealers in their original order and drops any dealer with no online data
            // or a disallowed F36; for example, with nature "02", a dealer whose F36 is "01" is
            // skipped.
            for (KeyValueEntity kv : lastCategoryList) {
                //跳过空项并记录日志
                if(kv == null || kv.getKey() == null ){
                    LogEx.w(TAG, "refreshDealerCm11-skipNullKv", "kv=", kv);
                    continue;
                }
                String customerId = kv.getKey();
                ApiResponseDataItem onlineData = customerIdAndOnlineDataMap.get(customerId);
                if(onlineData == null || !allowedF36.contains(onlineData.F36)){
                    continue;
                }
                newCategoryList.add(kv);
            }
            debugLogBuilder.append( "list=", newCategoryList.size(), "|");
            return newCategoryList;
        }
        catch (Exception ex){
            LogEx.e(TAG, "refresh", ex);
            return Collections.EMPTY_LIST;
        }
        finally {
            LogEx.i(TAG, debugLogBuilder);
        }
    }

    /**
     * 请求尚未缓存的客户的在线最新数据，请求成功后存到Map里
     */
    public static void requestOnline(Context context, List<KeyValueEntity> customerIdList) {
        if(customerIdList == null || customerIdList.isEmpty()){
            LogEx.d(TAG, "requestOnline-跳过: list为空");
            return;
        }
        Map<String, ApiResponseDataItem> customerIdAndOnlineDataMap = getCustomerIdAndOnlineDataMap();

        // A set is used so that a key listed twice is requested only once; keys already in the map
        // are not requested again.
        Set<String> httpListSet = new HashSet<>();
        for (KeyValueEntity customerId : customerIdList) {
            if(customerId == null || customerId.getKey() == null){
                continue;
            }
            if(!customerIdAndOnlineDataMap.containsKey(customerId.getKey())){
                httpListSet.add(customerId.getKey());
            }
        }
        // When every key is already in the map, no request is made and no dialog is shown.
        if(httpListSet.isEmpty()){
            LogEx.d(TAG, "requestOnline-跳过: 无新增customerId需请求");
            return;
        }
        LogEx.i(TAG, "请求数量=", httpListSet.size());
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("MDM.api.CustomerManage.GetCustomerCategoryDataApp")
                .addRequestParams("Ms07TidList", httpListSet)//使用Set避免重复数据
                .setOnError(ex->{
                    LogEx.w(TAG, ex);
                })
                .setOnSuccessBeforePostExecute(response -> {
                    if (response.Data == null || response.Data.isEmpty()) {
                        LogEx.d(TAG, "返回结果为空!");
                    }
                    else {
                        int skippedCount = 0;
                        //跳过空项
                        for (ApiResponseDataItem item: response.Data) {
                            if (item == null || item.CustomerId == null) {
                                skippedCount++;
                                continue;
                            }
                            customerIdAndOnlineDataMap.put(item.CustomerId, item);
                        }
                        LogEx.d(TAG, "返回数量=", response.Data.size(), "跳过数量=", skippedCount, "总数量=", customerIdAndOnlineDataMap.size());
                    }

                })
                .requestAsyncWithDialog(context, ApiResponse.class, TextUtils.getString(R.string.z6115));
    }

    /**
     * 字段名与接口返回一致，不能随意更改
     */
    public static class ApiResponse extends AsyncBaseEntity<List<ApiResponseDataItem>> {
    }

    /**
     * 字段名与接口返回一致，不能随意更改
     */
    public static class ApiResponseDataItem {
        /* 客户ID */
        public String CustomerId;
        /**
         * Category code that refreshDealerCm11 checks against the allowed F36_* values.
         */
        public String F36;
    }

    /**
     * 存放在线返回的数据 key=客户Id, value=数据
     * 使用WhenFullInitSyncThenAutoClearCache，只在内存里保存，全量同步时自动清理
     */
    public static Map<String,ApiResponseDataItem> getCustomerIdAndOnlineDataMap() {
        // Creates and registers an empty map on first use, so later calls share the same instance
        // while it stays registered.
        Map<String,ApiResponseDataItem> result = WhenFullInitSyncThenAutoClearCache.get(TAG);
        if(result != null){
            return result;
        }
        result = new HashMap<>();
        WhenFullInitSyncThenAutoClearCache.put(TAG, result);
        return result;
    }
}
