/*
 * Fetches BU tag data through AsyncGetInterface4 requests, keeps the results in the shared
 * WhenFullInitSyncThenAutoClearCache, and reshapes them for the screens that show or filter by
 * them. requestBuTag4SearchSync loads the option list once on a worker thread and expands it with
 * getFakeBuList into the real BU entries plus inner-level and outer-level pseudo entries.
 * requestCustomerIdAndBuTagListMap fills a per-customer map in batches, and
 * getCustomerIdAndBuTagListMap reads that same map, because both cache key constants hold the same
 * string. showBUInfo is gated by isEnableSearchAndShowBuTag; it fetches one customer's detail
 * through requestCustomerBuTagDetail, appends display rows to the caller's config list and
 * refreshes its adapter.
 */
package net.fentalio.vsfa.v134v.bu;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.Runnable1NoNull;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v102v.customer.CustomerDetailAdapter;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemMarkerInfo;

public class BUManager
{
    public static final String TAG = "BUManager";

    /**
     * Holds the same string as CacheKey_CustomerIdAndBuTagListMap, so this getter and
     * requestCustomerIdAndBuTagListMap read and write one shared cache entry.
     */
    private static final String CacheKey_CustomerIdAndBuKeyAndTagListMap = "CustomerIdAndBuTagListMap";
    /**
     * Returns the cached per-customer map, creating and registering an empty HashMap on first use
     * so callers never get null. requestCustomerIdAndBuTagListMap puts null placeholders for IDs
     * still being fetched, so values read from this map can be null.
     */
    @NonNull
    public static Map<String, BuTagOfCustomer> getCustomerIdAndBuTagListMap()
    {
        Map<String, BuTagOfCustomer> map = WhenFullInitSyncThenAutoClearCache.get(CacheKey_CustomerIdAndBuKeyAndTagListMap);
        if(map == null)
        {
            map = new HashMap<>();
            WhenFullInitSyncThenAutoClearCache.put(CacheKey_CustomerIdAndBuKeyAndTagListMap, map);
        }
        return map;
    }


    /**
     * Reads the switch through CM01_LesseeCM; showBUInfo returns at once when it is false.
     */
    public static boolean isEnableSearchAndShowBuTag()
    {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableSearchAndShowBuTag");
    }


    /**
     * Response wrapper for the tag option request; Data is the list of BUs with their tag options
     * and level flags.
     */
    public static class ApiResponseOfBuSearchTagOptions extends AsyncBaseEntity<ArrayList<BuTagOfCustomer_BU>>
    {
        /**
         * Builds the flat option list: each BU is followed by an inner-level entry if its CusLevel
         * flag is set, and by an outer-level entry if its CusOutLevel flag is set. For Data
         * [A(inner only), B(both)] the result is [A, INNER.A, B, INNER.B, OUTTER.B]. Null Data
         * gives an immutable empty list, and an empty Data is returned as the same list object,
         * not as a copy.
         */
        public List<BuTagOfCustomer_BU> getFakeBuList()
        {
            if(this.Data == null)
            {
                return Collections.emptyList();
            }
            else if(this.Data.isEmpty())
            {
                return this.Data;
            }
            else
            {
                List<BuTagOfCustomer_BU> result = new ArrayList<>();
                for (BuTagOfCustomer_BU bu : this.Data)
                {
                    result.add(bu);
                    if(bu.isEnableInnerLevel())
                    {
                        // The pseudo entries copy only the key and the name; their tag options
                        // come from SCM04_LesseeKey, not from the server's BU.
                        result.add(new BuTagOfCustomer_BU_InnerLevel(bu.BuKey, bu.BuName));
                    }
                    if(bu.isEnableOutterLevel())
                    {
                        result.add(new BuTagOfCustomer_BU_OutterLevel(bu.BuKey, bu.BuName));
                    }
                }
                return result;
            }
        }
    }

    /**
     * Wraps each KeyValueEntity as a tag whose ID is the key and whose name is the value. Null or
     * empty input yields an immutable empty list, so callers must not add to it.
     */
    private static List<BuTagOfCustomer_Tag> convertKV2BuTagOfCustomer_Tag(List<KeyValueEntity> keyValueEntities)
    {
        if(keyValueEntities == null || keyValueEntities.isEmpty())
        {
            return Collections.emptyList();
        }
        List<BuTagOfCustomer_Tag> result = new ArrayList<>();
        for (KeyValueEntity keyValueEntity : keyValueEntities)
        {
            result.add(new BuTagOfCustomer_Tag(keyValueEntity));
        }
        return result;
    }


    private static final String CacheKey_requestBuSearchTagOptions = "requestBuSearchTagOptions";
    /**
     * Blocking call. It returns the cached expanded list when present; otherwise it requests the
     * options, expands them with getFakeBuList and caches the result. A null response or null Data
     * is cached as an empty list, so there is no retry while that cache entry lives. If request
     * throws, nothing is cached and the exception reaches the caller.
     */
    @WorkerThread
    public static List<BuTagOfCustomer_BU> requestBuTag4SearchSync() throws Exception
    {
        List<BuTagOfCustomer_BU> cacheList = WhenFullInitSyncThenAutoClearCache.get(CacheKey_requestBuSearchTagOptions);
        if(cacheList != null)
        {
            LogEx.i(TAG, "requestBuSearchTagOptions", "命中缓存,数量=", cacheList.size());
            return cacheList;
        }

        ApiResponseOfBuSearchTagOptions response = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<>()
                .setActionName("DMS.api.TagSetting.GetAppTagOptions")
                .request(ApiResponseOfBuSearchTagOptions.class);
        final List<BuTagOfCustomer_BU> result;
        if (response == null || response.Data == null)
        {
            LogEx.w(TAG, "requestBuSearchTagOptions", "接口居然返回Null数据",response==null?"response=null":response.OriginalResponseString);
            result = new ArrayList<>();
        }
        else
        {
            LogEx.i(TAG, "requestBuSearchTagOptions", "接口返回数量=", response.Data.size());
            result = response.getFakeBuList();
        }
        // The same list object is handed to every later caller, so changing it changes what all of
        // them see.
        WhenFullInitSyncThenAutoClearCache.put(CacheKey_requestBuSearchTagOptions, result);
        return result;
    }

    /**
     * Response wrapper for one customer's per-BU detail rows.
     */
    public static class ApiResponseOfBuDetail extends AsyncBaseEntity<ArrayList<BuDetail>> {}
    /**
     * One BU's detail for a customer, as read by showBUInfo. TagLabels may be null, and the level
     * strings may be blank, in which case showBUInfo leaves out the matching rows.
     */
    public static class BuDetail
    {
        public List<String> TagLabels; //所选标签

        public String DealerName;//经销商名称
        public String OrgName; //所属机构
        public String BuName;  //业务名称

        public String CusLevel;    //内部等级
        public String CusOutLevel; //外部等级
    }

    /**
     * Requests one customer's BU detail asynchronously and shows a progress dialog while it runs.
     * onSuccess runs only when Data is non-null, and it may receive an empty list. A request error
     * shows a message box with the action name and the error message, and onSuccess is not called.
     */
    public static void requestCustomerBuTagDetail(Context context, String customerId, Runnable1NoNull<ArrayList<BuDetail>> onSuccess)
    {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseOfBuDetail>()
                .setActionName("DMS.api.TagSetting.GetAppCustomerDetailTags")
                .addRequestParams("CustomerID", customerId)
                .setOnError(e -> MessageUtils.showOkMessageBox(context, "DMS.api.TagSetting.GetAppCustomerDetailTags", e.getMessage()))
                .setOnSuccess(response -> {
                    // A null Data is only logged, so the caller gets no callback at all in that
                    // case.
                    if (response.Data == null)
                    {
                        LogEx.w(TAG, "requestCustomerBuTagDetail", "接口居然返回Null数据",response.OriginalResponseString);
                    }
                    else
                    {
                        LogEx.i(TAG, "requestCustomerBuTagDetail", "接口返回数量=", response.Data.size());
                        onSuccess.run(response.Data);
                    }
                })
                .requestAsyncWithDialog(context, ApiResponseOfBuDetail.class,
                        TextUtils.getString(R.string.info_requesting_data_online));
    }

    /**
     * Response wrapper for the batch per-customer tag request.
     */
    public static class ApiResponseOfBuTagOfCustomer extends AsyncBaseEntity<ArrayList<BuTagOfCustomer>> {}

    /**
     * One customer's BU tag assignment, keyed by CustomerID in the shared map. The batch request
     * handler reads Tags directly so it can skip empty entries.
     */
    public static class BuTagOfCustomer
    {
        public String CustomerID;
        private List<BuTagOfCustomer_BU> Tags;
        /**
         * Replaces a null Tags with an immutable empty list, so the result is never null but
         * cannot be added to.
         */
        @NonNull
        public List<BuTagOfCustomer_BU> getBuList()
        {
            if(Tags == null)
            {
                Tags = Collections.emptyList();
            }
            return Tags;
        }
    }

    /**
     * One BU with its selectable tags. Real entries come from the server response; the InnerLevel
     * and OutterLevel subclasses are built locally by getFakeBuList. OptionTypeName labels which
     * of these three kinds an entry is, and it is marked transient.
     */
    public static class BuTagOfCustomer_BU
    {
        public String BuKey;
        public String BuName;
        protected List<BuTagOfCustomer_Tag> AppTagOptions;
        public AppCusLevel AppCusLevel;
        /**
         * Private flags read through isEnableInnerLevel and isEnableOutterLevel; getFakeBuList
         * uses them to decide which pseudo entries to add. The subclass constructors never set
         * them, so they stay false there and the expansion does not repeat.
         */
        private boolean CusLevel;
        private boolean CusOutLevel;

        public transient String OptionTypeName = "业务标签";

        /**
         * Uses the same null-to-immutable-empty replacement as BuTagOfCustomer.getBuList.
         */
        @NonNull
        public List<BuTagOfCustomer_Tag> getTags()
        {
            if(AppTagOptions == null)
            {
                AppTagOptions = Collections.emptyList();
            }
            return AppTagOptions;
        }

        public boolean isEnableInnerLevel()
        {
            return CusLevel;
        }

        public boolean isEnableOutterLevel()
        {
            return CusOutLevel;
        }
    }

    /**
     * Level names and keys attached to a server BU entry; the pseudo level entries leave this
     * field null.
     */
    public static class AppCusLevel
    {
        public String CusLevel;
        public String CusOutLevel;
        public String CusOutLevelKey;
        public String CusLevelKey;
    }


    /**
     * Pseudo BU for the inner level, built from a real BU; its tags come from the lessee key list
     * "C206".
     */
    public static class BuTagOfCustomer_BU_InnerLevel extends BuTagOfCustomer_BU
    {
        public static final String KEY_OF_PREFIX = "INNER.";
        public BuTagOfCustomer_BU_InnerLevel(String buKey,String buName)
        {
            OptionTypeName = "内部等级";
            // The prefix keeps this entry's key apart from the real BU's key: "K1" becomes
            // "INNER.K1", and the outer entry of the same BU gets "OUTTER.K1".
            this.BuKey = KEY_OF_PREFIX + buKey;
            this.BuName = buName;
            this.AppTagOptions = convertKV2BuTagOfCustomer_Tag(SCM04_LesseeKey.getKeyValueEntityList("C206"));
        }
    }
    /**
     * Works the same way as the inner variant, but uses the "OUTTER." prefix and the "C318" key
     * list.
     */
    public static class BuTagOfCustomer_BU_OutterLevel extends BuTagOfCustomer_BU
    {
        public static final String KEY_OF_PREFIX = "OUTTER.";
        public BuTagOfCustomer_BU_OutterLevel(String buKey,String buName)
        {
            OptionTypeName = "外部等级";
            this.BuKey = KEY_OF_PREFIX + buKey;
            this.BuName = buName;
            this.AppTagOptions = convertKV2BuTagOfCustomer_Tag(SCM04_LesseeKey.getKeyValueEntityList("C318"));
        }
    }

    /**
     * One selectable tag. Server data may fill either TagID/TagName or Value/Label, and the
     * getters hide which pair was used.
     */
    public static class BuTagOfCustomer_Tag
    {
        String TagID;
        String TagName;

        String Label; //TagName为空时使用
        String Value; //TagID为空时使用

        public BuTagOfCustomer_Tag()
        {
        }

        /**
         * Used for the level pseudo entries: the key becomes the tag ID and the value becomes the
         * tag name.
         */
        public BuTagOfCustomer_Tag(KeyValueEntity keyValueEntity)
        {
            this.TagID = keyValueEntity.getKey();
            this.TagName = keyValueEntity.getValue();
        }

        /**
         * Returns TagID unless it is null, empty or only whitespace; otherwise it falls back to
         * Value, which may itself be null.
         */
        public String getTagID()
        {
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(TagID))
            {
                return TagID;
            }
            else
            {
                return Value;
            }
        }

        /**
         * Applies the same fallback to the name: a blank TagName gives Label.
         */
        public String getTagName()
        {
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(TagName))
            {
                return TagName;
            }
            else
            {
                return Label;
            }
        }
    }

    private static final String CacheKey_CustomerIdAndBuTagListMap = "CustomerIdAndBuTagListMap";
    /**
     * A single static helper, so every call of requestCustomerIdAndBuTagListMap goes through the
     * same debounce instance.
     */
    private static final DebounceHelper mDebounceHelperOfRequestCustomerIdAndBuTagListMap = new DebounceHelper(500);
    /**
     * Fetches tags for the customers not yet in the shared map, adds them to it, and runs
     * onCompleted on success. A null or empty list returns at once without calling onCompleted.
     * onCompleted is also skipped when every customer is already cached or when the request fails.
     */
    public static <C extends CustomerListItemMarkerInfo> void requestCustomerIdAndBuTagListMap(Context activity, List<C> customerEntityList, Runnable onCompleted)
    {
        //按客户ID批量获取业务标签并缓存,已缓存的客户不再请求
        if(customerEntityList == null || customerEntityList.isEmpty())
        {
            return;
        }

        mDebounceHelperOfRequestCustomerIdAndBuTagListMap.invoke(() -> {
            List<String> customerIDList;
            // Read inside the lambda, so the cache state when this runs, not when the caller
            // invoked the method, decides which IDs are requested.
            Map<String,BuTagOfCustomer> map = WhenFullInitSyncThenAutoClearCache.get(CacheKey_CustomerIdAndBuTagListMap);
            if(map != null)
            {
                customerIDList = new ArrayList<>();
                for (C entity : customerEntityList)
                {
                    String customerID = entity.getCustomerID();
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(customerID))
                    {
                        LogEx.w(TAG, "居然获取不到CusID!", customerID, entity.getCustomerName(), entity);
                        continue;
                    }
                    // A key with a null value is a placeholder from a request still running, so
                    // containsKey keeps that ID from being requested twice.
                    if (!map.containsKey(customerID))
                    {
                        customerIDList.add(customerID);
                    }
                }
                if(customerIDList.isEmpty())
                {
                    LogEx.i(TAG, CacheKey_CustomerIdAndBuTagListMap, "全部命中缓存", "缓存数量=", map.size(), "本次请求数量=", customerEntityList.size());
                    return;
                }
                else
                {
                    LogEx.i(TAG, CacheKey_CustomerIdAndBuTagListMap, "部分命中缓存", "缓存数量=", map.size(), "本次请求数量=", customerEntityList.size(), "没有缓存的数量=", customerIDList.size());
                }
            }
            else
            {
                // With no map yet, it is created and registered before the request, so the
                // placeholders added below are visible to later calls at once.
                map = new HashMap<>();
                WhenFullInitSyncThenAutoClearCache.put(CacheKey_CustomerIdAndBuTagListMap, map);

                // Every customer with a non-blank ID is requested here; blank IDs are only logged
                // and skipped.
                customerIDList = new ArrayList<>(customerEntityList.size());
                for (C entity : customerEntityList)
                {
                    String customerID = entity.getCustomerID();
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(customerID))
                    {
                        LogEx.w(TAG, "居然获取不到CusID!", customerID, entity.getCustomerName(), entity);
                        continue;
                    }
                    customerIDList.add(customerID);
                }
                LogEx.i(TAG, CacheKey_CustomerIdAndBuTagListMap, "没有缓存", "本次请求数量=", customerIDList.size());
            }

            //先占位
            for (String customerID : customerIDList)
            {
                // Null placeholders mark IDs as in flight. For example, with A cached and B and C
                // missing, B and C get null entries, and a second call for A, B and C finds
                // nothing to request.
                if (!map.containsKey(customerID))
                {
                    map.put(customerID, null);
                }
            }

            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseOfBuTagOfCustomer>()
                    .setActionName("DMS.api.TagSetting.GetAppCustomerTags")
                    .setOnError(e -> {
                        // On failure, only the IDs that are still placeholders are dropped, so a
                        // later call can request them again; entries that are already filled are
                        // kept.
                        Map<String, BuTagOfCustomer> pendingMap = WhenFullInitSyncThenAutoClearCache.get(CacheKey_CustomerIdAndBuTagListMap);
                        if (pendingMap != null)
                        {
                            for (String pendingID : customerIDList)
                            {
                                if (pendingMap.get(pendingID) == null)
                                {
                                    pendingMap.remove(pendingID);
                                }
                            }
                        }
                        MessageUtils.showOkMessageBox(activity, "DMS.api.TagSetting.GetAppCustomerTags", e.getMessage());
                    })
                    .addRequestParams("CustomerIDs", customerIDList)
                    .setOnSuccess(response -> {
                        // The cache may have been cleared while the request ran; in that case a
                        // new map is created and registered, and it holds only this response's
                        // customers.
                        Map<String, BuTagOfCustomer> cacheMap = WhenFullInitSyncThenAutoClearCache.get(CacheKey_CustomerIdAndBuTagListMap);
                        if (cacheMap == null)
                        {
                            cacheMap = new HashMap<>();
                        }
                        if (response.Data == null)
                        {
                            LogEx.w(TAG, CacheKey_CustomerIdAndBuTagListMap, "接口居然返回Null数据",response.OriginalResponseString);
                        }
                        else
                        {
                            LogEx.i(TAG, CacheKey_CustomerIdAndBuTagListMap, "接口返回数量=", response.Data.size());
                            for (BuTagOfCustomer item : response.Data)
                            {
                                if (TextUtils.isEmptyOrOnlyWhiteSpace(item.CustomerID)) //有可能为空啊
                                {
                                    LogEx.w(TAG, CacheKey_CustomerIdAndBuTagListMap, "接口返回的数据里出现了CustomerID为空的情况", item.Tags, item.CustomerID);
                                    continue;
                                }
                                // Customers returned with no tags, and requested customers absent
                                // from the response, are not stored. They keep their null
                                // placeholder if the map still holds it, and so are not requested
                                // again while that entry lives.
                                if (item.Tags == null || item.Tags.isEmpty()) //有可能为空啊
                                {
                                    LogEx.w(TAG, CacheKey_CustomerIdAndBuTagListMap, "接口返回的数据里出现了TagIDs为空的情况", item.Tags, item.CustomerID);
                                    continue;
                                }
                                // Replaces the placeholder with the real entry, overwriting any
                                // earlier value for that customer.
                                cacheMap.put(item.CustomerID, item);
                            }
                        }
                        // Registers cacheMap again, which matters only when a new map was created
                        // above.
                        WhenFullInitSyncThenAutoClearCache.put(CacheKey_CustomerIdAndBuTagListMap, cacheMap);
                        onCompleted.run();
                    })
                    .requestAsyncWithDialog(activity, ApiResponseOfBuTagOfCustomer.class,
                            TextUtils.getString(R.string.info_requesting_data_online));
        });
    }

 /**
  * When the switch is on, asynchronously appends the customer's BU detail rows to
  * basicDataConfigEntityList and refreshes customerDetailAdapter. Nothing changes if the switch is
  * off, the request fails, Data is null or the list is empty.
  */
 public static void showBUInfo(Context context,String customerId,List<CM11_BasiceDataConfigEntity> basicDataConfigEntityList,CustomerDetailAdapter customerDetailAdapter)
 {
     if(!isEnableSearchAndShowBuTag())
     {
         return;
     }
     requestCustomerBuTagDetail(context,
             customerId,
             buDetails -> {
                if(buDetails.isEmpty())
                {
                    return;
                }
                // Whether the first detail has a BuName decides the layout. With one, a common
                // header goes first and each BU gets its own group; without one, only that first
                // detail's tag labels are shown.
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(buDetails.get(0).BuName))
                {
                    {
                        final CM11_BasiceDataConfigEntity fieldConfig = new CM11_BasiceDataConfigEntity();
                        fieldConfig.setLableText(TextUtils.getString(R.string.label_common_field));
                        fieldConfig.setCtlTypeKey("HeadGroupLine");
                        // Inserted at index 0 so the common header sits above whatever rows the
                        // list already held, while the BU groups are appended at the end.
                        basicDataConfigEntityList.add(0, fieldConfig);
                    }
                    // Each BU adds a header row plus dealer, organization and tag rows, and one
                    // row each for inner and outer level only when those are non-blank. For
                    // example, two BUs where only the first has CusLevel add 5 + 4 = 9 rows after
                    // the common header.
                    for (BuDetail buDetail : buDetails)
                    {
                        final CM11_BasiceDataConfigEntity fieldConfig = new CM11_BasiceDataConfigEntity();
                        fieldConfig.setLableText(buDetail.BuName);
                        fieldConfig.setCtlTypeKey("HeadGroupLine");
                        basicDataConfigEntityList.add(fieldConfig);

                        {
                            final CM11_BasiceDataConfigEntity fieldConfig2 = new CM11_BasiceDataConfigEntity();
                            fieldConfig2.setLableText(TextUtils.getString(R.string.review_label_order_dealer_name));
                            fieldConfig2.setCtlTypeKey("oneLineText");
                            fieldConfig2.setHadInputOrAddOrRemoveChoiceValue(buDetail.DealerName, null);
                            basicDataConfigEntityList.add(fieldConfig2);
                        }
                        {
                            final CM11_BasiceDataConfigEntity fieldConfig2 = new CM11_BasiceDataConfigEntity();
                            fieldConfig2.setLableText(TextUtils.getString(R.string.label_org_name));
                            fieldConfig2.setCtlTypeKey("oneLineText");
                            fieldConfig2.setHadInputOrAddOrRemoveChoiceValue(buDetail.OrgName, null);
                            basicDataConfigEntityList.add(fieldConfig2);
                        }
                        {
                            final CM11_BasiceDataConfigEntity fieldConfig2 = new CM11_BasiceDataConfigEntity();
                            fieldConfig2.setLableText(TextUtils.getString(R.string.label_tag_name));
                            fieldConfig2.setCtlTypeKey("oneLineText");
                            // A null TagLabels shows an empty string; otherwise the labels are
                            // joined with ", ", so ["A", "B"] gives "A, B".
                            fieldConfig2.setHadInputOrAddOrRemoveChoiceValue(buDetail.TagLabels == null ? "" : android.text.TextUtils.join(", ", buDetail.TagLabels), null);
                            basicDataConfigEntityList.add(fieldConfig2);
                        }

                        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(buDetail.CusLevel))
                        {
                            final CM11_BasiceDataConfigEntity fieldConfig2 = new CM11_BasiceDataConfigEntity();
                            fieldConfig2.setLableText(TextUtils.getString(R.string.label_inner_level));
                            fieldConfig2.setCtlTypeKey("oneLineText");
                            fieldConfig2.setHadInputOrAddOrRemoveChoiceValue(buDetail.CusLevel, null);
                            basicDataConfigEntityList.add(fieldConfig2);
                        }

                        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(buDetail.CusOutLevel))
                        {
                            final CM11_BasiceDataConfigEntity fieldConfig2 = new CM11_BasiceDataConfigEntity();
                            fieldConfig2.setLableText(TextUtils.getString(R.string.label_outter_level));
                            fieldConfig2.setCtlTypeKey("oneLineText");
                            fieldConfig2.setHadInputOrAddOrRemoveChoiceValue(buDetail.CusOutLevel, null);
                            basicDataConfigEntityList.add(fieldConfig2);
                        }
                    }
                }
                else
                {
                    {
                        final CM11_BasiceDataConfigEntity fieldConfig = new CM11_BasiceDataConfigEntity();
                        fieldConfig.setLableText(TextUtils.getString(R.string.label_tag_name));
                        fieldConfig.setCtlTypeKey("oneLineText");
                        // Only buDetails.get(0) is used in this branch; any other entries are
                        // ignored.
                        fieldConfig.setHadInputOrAddOrRemoveChoiceValue(android.text.TextUtils.join(", ", buDetails.get(0).TagLabels), null);
                        basicDataConfigEntityList.add(fieldConfig);
                    }
                }

                // Runs on the request's success callback, only after rows have been added in
                // either branch.
                customerDetailAdapter.refresh();
            });
    }


}
