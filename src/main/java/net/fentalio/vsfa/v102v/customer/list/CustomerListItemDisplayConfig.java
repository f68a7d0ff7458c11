/*
 * Turns a per-customer list of display settings into short text lines for customer list items,
 * where the caller picks the line by index. The settings are a JSON array of entries, each with a
 * display format, a field name or key, and a source type. They come from the CM01_LesseeCM value
 * "C360", or from a built-in default when that value is blank or fails to parse. Each entry is an
 * InnerConfig. It reads a value either from an MS07 customer column, described by
 * CM11_BasiceDataConfig, or from one of a few custom lookups, then merges the value into its
 * format. Results computed without a CustomerEntity are cached per customer and index in static
 * state, and the state is reset through a sync-time registry.
 */
package net.fentalio.vsfa.v102v.customer.list;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS95_CustomerBlock;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;
import net.fentalio.vsfa.v102v.customer.CustomerDetailAdapter;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.MS170_CustomerDimEntity;

public class CustomerListItemDisplayConfig
{
    /**
     * Log tag, and also the key this class registers in WhenFullInitSyncThenAutoClearCache to
     * notice when its caches must be dropped.
     */
    private static final String TAG = CustomerListItemDisplayConfig.class.getSimpleName();

    /**
     * Keyed by CustomerID concatenated with the entry index (customer "C7", index 2 gives "C72").
     * It holds only strings built without a CustomerEntity.
     */
    private static final HashMap<String,String> mCache = new HashMap<>();
    /**
     * Parsed settings. Null means not loaded yet, and getConfigList reloads them on next use.
     */
    private static List<InnerConfig> mConfigList = null;
    /**
     * Fallback settings used when the server value is blank or fails to parse; picked once in the
     * static block below.
     */
    private static String DEFAULT_CONFIG_JSON_STRING;
    /**
     * Drops both the parsed settings and the cached strings. Any per-entry caches in InnerConfig
     * go with them, because fresh InnerConfig objects are parsed next time.
     */
    public static void clearCache() {
        mConfigList = null;
        mCache.clear();
    }

    /**
     * Chooses the built-in default by build flag. Each branch defines four entries, in the same
     * JSON shape that InnerConfig fields bind to.
     */
    static
    {
        if(BuildConfig.IS_DEV_FOR_JML) {
            DEFAULT_CONFIG_JSON_STRING = "[\n" +
                    "  {\n" +
                    "    \"DisplayFormat\": \"编号:\",\n" +
                    "    \"FieldNameOrKey\": \"CustomerNumber\",\n" +
                    "    \"DataSourceType\": 0\n" +
                    "  },\n" +
                    "  {\n" +
                    "    \"DisplayFormat\": \"{LableText}:{Value}\",\n" +
                    "    \"FieldNameOrKey\": \"CustomerLevelKey\",\n" +
                    "    \"DataSourceType\": 0\n" +
                    "  },\n" +
                    "  {\n" +
                    "    \"DisplayFormat\": \"条码数:{Value}\",\n" +
                    "    \"FieldNameOrKey\": \"MS170.PrevCodeCount\",\n" +
                    "    \"DataSourceType\": 1\n" +
                    "  },\n" +
                    "  {\n" +
                    "    \"DisplayFormat\": \"{Value}\",\n" +
                    "    \"FieldNameOrKey\": \"MS07.F12\",\n" +
                    "    \"DataSourceType\": 1\n" +
                    "  }\n" +
                    "]";
        }else if(BuildConfig.IS_DEV_FOR_BX) {
            // Same structure as the other branches, just written more compactly; entries with
            // DataSourceType 1 go through the custom lookups in InnerConfig.
            DEFAULT_CONFIG_JSON_STRING = "[\n {\n \"DisplayFormat\": \"管理分类:\",\n \"FieldNameOrKey\": \"MC\",\n \"DataSourceType\": 1\n }," +
                    "\n {\n \"DisplayFormat\": \"归属:{Value}\",\n \"FieldNameOrKey\": \"Owner\",\n \"DataSourceType\": 1\n },\n" +
                    " {\n \"DisplayFormat\": \"店主:\",\n \"FieldNameOrKey\": \"Contactor\",\n \"DataSourceType\": 0\n },\n" +
                    " {\n \"DisplayFormat\": \"{Value}\",\n \"FieldNameOrKey\": \"ContactorPhone\",\n \"DataSourceType\": 0\n }\n" +
                    "]";
        }else {
            DEFAULT_CONFIG_JSON_STRING = "[\n" +
                    "  {\n" +
                    "    \"DisplayFormat\": \"编号:\",\n" +
                    "    \"FieldNameOrKey\": \"CustomerNumber\",\n" +
                    "    \"DataSourceType\": 0\n" +
                    "  },\n" +
                    "  {\n" +
                    "    \"DisplayFormat\": \"归属:{Value}\",\n" +
                    "    \"FieldNameOrKey\": \"Owner\",\n" +
                    "    \"DataSourceType\": 1\n" +
                    "  },\n" +
                    "  {\n" +
                    " \"DisplayFormat\": \"店主:\",\n" +
                    " \"FieldNameOrKey\": \"Contactor\",\n" +
                    "    \"DataSourceType\": 0\n" +
                    "  },\n" +
                    "  {\n" +
                    " \"DisplayFormat\": \"{Value}\",\n" +
                    " \"FieldNameOrKey\": \"ContactorPhone\",\n" +
                    " \"DataSourceType\": 0\n" +
                    "  }\n" +
                    "]";
        }
    }

    /**
     * Never returns null in the paths shown. A bad or blank server value falls back to the default
     * JSON rather than leaving the list empty.
     */
    @NonNull
    private static List<InnerConfig> getConfigList() {
        // When the TAG key is missing from the registry, the key is put back and both caches are
        // cleared. Anything that empties that registry therefore forces a reload of settings and
        // strings on the next call.
        if(!WhenFullInitSyncThenAutoClearCache.containsKey(TAG))
        {
            WhenFullInitSyncThenAutoClearCache.put(TAG, true);
            clearCache();
        }
        if (mConfigList != null) {return mConfigList;}
        // The server value takes priority over the built-in default whenever it has non-whitespace
        // content.
        String configString = CM01_LesseeCM.getValueOnlyFromMainServer("C360");
        try {
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(configString)) {
                // A parse exception here is caught below and falls through to the default, so a
                // malformed server value only logs a warning.
                mConfigList = JsonUtils.fromJson(configString,new TypeToken<ArrayList<InnerConfig>>() {}.getType());
                return mConfigList;
            }
        } catch (Exception ex) {
            LogEx.w(TAG, "getConfigList", configString, ex);
        }
        // Reached when the server value is blank or threw while parsing. The default result is
        // stored too, so later calls skip the server lookup until the caches are cleared.
        mConfigList = JsonUtils.fromJson(DEFAULT_CONFIG_JSON_STRING,new TypeToken<ArrayList<InnerConfig>>() {}.getType());
        return mConfigList;
    }

    /**
     * Shared by the local and remote entry points. An out-of-range index yields "". With an entity
     * the text is always recomputed and never cached. Without one, the cached string is reused
     * when present, so local data is read once per customer and index.
     */
    private static String getDisplayString(int index, final String CustomerID,CustomerEntity customerEntity) {
        String result;
        if (index < 0 || index >= getConfigList().size())
        {
            return "";
        }else if(customerEntity != null || !mCache.containsKey(CustomerID + index))
        {
            // getConfigList is called again here rather than reused, and it may reload the list if
            // the registry was cleared in between. The index was only checked against the size
            // read on the line above.
            result = getConfigList().get(index).getDisplayString(CustomerID,customerEntity);
            if(customerEntity == null)
            {
                // Only entity-free results are stored, so remote data passed in by
                // getDisplayStringFromRemote never overwrites or pollutes the local cache.
                mCache.put(CustomerID + index,result);
            }
        }else
        {
            result = mCache.get(CustomerID + index);
        }
        return result;
    }

    /**
     * Reads everything from the local database or its caches, keyed only by CustomerID.
     */
    @NonNull
    public static String getDisplayStringFromLocal(int index, final String CustomerID)
    {
        return getDisplayString(index, CustomerID, null);
    }

    /**
     * Same text as getDisplayStringFromLocal, except when the entry's key is exactly "Owner". In
     * that case the "未知" placeholder, which getDataValue_Diy_Owner returns when no entity is given
     * and the current account is not linked, is replaced by a delivery person's name.
     */
    public static CharSequence getDisplayStringFromLocal4Delivery(int index, final String CustomerID) {
        String displayString = getDisplayString(index, CustomerID, null);
        // The match is case-sensitive, while getDataValue_Diy matches keys case-insensitively; an
        // entry written as "owner" still shows "未知" here.
        if(index >= 0 && index < getConfigList().size()
                && "Owner".equals(getConfigList().get(index).FieldNameOrKey))
        {
            // Per-customer registry key, so each customer's delivery person is queried at most
            // once until that registry is cleared.
            String key = "getDisplayStringFromLocal4Delivery." + CustomerID;
            String ownerString;
            if(WhenFullInitSyncThenAutoClearCacheByCustomerId.containsKey(CustomerID,key))
            {
                ownerString = (String) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(CustomerID, key);
            }
            else if(CM01_LesseeCM.isEnableV5_NewDelivery()) {
                // With the new delivery mode enabled, takes the person on the most recent
                // non-deleted delivery note for this customer.
                ownerString = DBHelper.getStringByArgs("" +
                        "select DeliveryPersonName\n" +
                        "from MS166_DeliveryNote\n" +
                        "where IsDelete = 0\n" +
                        "  and CustomerID = ?1\n" +
                        "order by DeliveryDateTime desc\n" +
                        "limit 1;", new String[]{CustomerID});
                // The value returned by put is what gets used, so a cached and a fresh lookup are
                // handled the same way below.
                ownerString = WhenFullInitSyncThenAutoClearCacheByCustomerId.put(CustomerID,key,ownerString);
            }else
            {
                // Without the new delivery mode, takes the person name on the most recent
                // non-deleted delivery order instead.
                ownerString = DBHelper.getStringByArgs("" +
                        "select PersonName\n" +
                        "from MS92_DeliveryOrder\n" +
                        "where IsDelete = 0\n" +
                        "  and CustomerID = ?1\n" +
                        "order by OrderDate desc\n" +
                        "limit 1;", new String[]{CustomerID});
                ownerString = WhenFullInitSyncThenAutoClearCacheByCustomerId.put(CustomerID,key,ownerString);
            }
            // Every "未知" in the text is replaced, including one written literally in the display
            // format.
            displayString = displayString.replace("未知", TextUtils.valueOfNoNull(ownerString));
        }
        return displayString;
    }

    /**
     * Builds the text from the given entity, skipping the string cache. Fields that need database
     * lookups, such as labels, choice values and the Owner link check, still query locally.
     */
    @NonNull
    public static String getDisplayStringFromRemote(int index, @NonNull CustomerEntity customerEntity)
    {
        String CustomerID = customerEntity.getTID();
        return getDisplayString(index, CustomerID, customerEntity);
    }

    /**
     * One JSON entry. The three JSON-bound fields are filled by the parser, and the two cache
     * fields are filled lazily on first use and live as long as this instance.
     */
    static final class InnerConfig
    {
        /**
         * Value read from an MS07 customer column, with its type and label taken from
         * CM11_BasiceDataConfig.
         */
        private static final int DATA_SOURCE_TYPE_0_MS07 = 0;
        /**
         * Value produced by one of the custom lookups in getDataValue_Diy.
         */
        private static final int DATA_SOURCE_TYPE_1_DIY = 1;
        private static final String TAG = CustomerListItemDisplayConfig.TAG;

        //region Json字段
        private String DisplayFormat;
        /**
         * Column name for type 0 or lookup key for type 1. For type 0 it can be rewritten once by
         * the ContactorPhone and ContactorTel fallback.
         */
        private String FieldNameOrKey;
        private int DataSourceType;
        //endregion

        //region Cache缓存MS07数据时的属性
        private Map<String,String> mCacheAttrTypeAndCtlTypeKeyMap;
        /**
         * Label text for type 0, cached after the first query. An empty string is cached too, so a
         * missing label is not queried again.
         */
        private String mCacheLableText;
        //endregion

        @NonNull
        private String getDataValue(final String CustomerID,@Nullable CustomerEntity customerEntity)
        {

            // Any type other than 0 or 1 gives an empty value plus a warning, so the display
            // becomes just the format text.
            switch (DataSourceType)
            {
                case DATA_SOURCE_TYPE_0_MS07:
                    return getDataValue_Ms07(CustomerID, customerEntity);
                case DATA_SOURCE_TYPE_1_DIY:
                    return getDataValue_Diy(CustomerID, customerEntity);
                default:
                    LogEx.w(TAG, "未知的DataSourceType",DataSourceType);
                    return "";
            }
        }

        //region 自定义数据源
        @NonNull
        private String getDataValue_Diy(String CustomerID,@Nullable CustomerEntity customerEntity)
        {

            // Keys are matched case-insensitively, so "MS170.PrevCodeCount" in the settings
            // matches "ms170.prevcodecount".
            switch (FieldNameOrKey.toLowerCase())
            {
                case "mc":return getDataValue_Diy_管理分类(CustomerID);
                case "owner":return getDataValue_Diy_Owner(CustomerID,customerEntity);
                case "lastvisittime":return getDataValue_Diy_LastVisitTime(CustomerID);
                case "ms170.prevcodecount":return MS170_CustomerDimEntity.DAO.getPrevCodeCountFromAll(CustomerID,customerEntity);
                case "ms07.f12":
                    return getDataValue_Diy_IsChenQu(CustomerID, customerEntity);
                default:LogEx.w(TAG, "未知的自定义数据源KEY",FieldNameOrKey.toLowerCase());
                    return "";
            }

        }

        /**
         * Uses the given entity's F12 value, or loads the customer by TID when none is given. A
         * customer that cannot be loaded yields "".
         */
        private String getDataValue_Diy_IsChenQu(String customerId, CustomerEntity customerEntity) {
            String f12;
            if (customerEntity != null) {
                f12 = customerEntity.getValueNoNull("F12");
            } else {
                CustomerEntity customerByTid = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(customerId);
                if (customerByTid == null) {
                    return "";
                }
                f12 = customerByTid.getValueNoNull("F12");
            }
            // Only the exact strings "1" and "0" map to a label; anything else, including blank,
            // gives "".
            if ("1".equals(f12)) {
                return "城区";
            }
            if ("0".equals(f12)) {
                return "乡镇";
            }
            return "";
        }

        private String getDataValue_Diy_LastVisitTime(String CustomerID)
        {
            // Takes the latest EndDateTime from this customer's work records, sorted descending
            // and limited to one row.
            String dateTime = DBHelper.getStringByArgs("" +
                    "SELECT\n" +
                    "\tEndDateTime \n" +
                    "FROM\n" +
                    "\tMS140_WorkRecord \n" +
                    "WHERE\n" +
                    "\tCustomerID = ?1 \n" +
                    "ORDER BY\n" +
                    "\tEndDateTime DESC \n" +
                    "\tLIMIT 1", new String[]{CustomerID});
            // No record, or a blank time, shows "无" rather than an empty string.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(dateTime)){
                return "无";
            } else {
                return VSfaInnerClock.getNewPatternFromDBDateTime(dateTime, "MM月dd日 HH:mm");
            }
        }

        /**
         * Checks in order: the current account's link to the customer, then the entity's
         * PersonInCharge list. Without an entity, it gives "未知", which
         * getDisplayStringFromLocal4Delivery can later replace.
         */
        @NonNull
        private String getDataValue_Diy_Owner(String CustomerID, @Nullable CustomerEntity customerEntity)
        {
            // A non-deleted RS07_Customer_User row for the logged-in account and this customer
            // makes the current user the owner, even when PersonInCharge lists others.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(DBHelper.getStringByArgs("" +
                    "SELECT R.TID  FROM RS07_Customer_User AS R " +
                    "WHERE R.IsDelete   =  0   AND R.AccountID  = ?1   AND R.CustomerID = ?2 " +
                    "LIMIT 1", new String[]{VSfaConfig.getLastLoginEntity().getAccountID(),CustomerID})))
            {
                return VSfaConfig.getLastLoginEntity().getPersonName();
            }
            else if(customerEntity!=null)
            {
                String[] personInCharge = customerEntity.PersonInCharge;
                // A null or empty PersonInCharge array means nobody is assigned, shown as "无".
                if(personInCharge != null && personInCharge.length >0)
                {
                    // When the current user is among several people in charge, only the current
                    // user is shown, not the whole list.
                    if(Arrays.asList(personInCharge).contains(VSfaConfig.getLastLoginEntity().getPersonName()))
                    {
                        return VSfaConfig.getLastLoginEntity().getPersonName();
                    }else
                    {
                        // Otherwise every person in charge is listed, comma-separated, for example
                        // ["A","B"] becomes "A,B".
                        return android.text.TextUtils.join(",", customerEntity.PersonInCharge);
                    }
                }else
                {
                    return "无";
                }
            }else
            {
                return "未知";
            }
        }

        /**
         * Reads the management category through the SQL stored in a string resource; a blank or
         * missing result shows "其它".
         */
        private String getDataValue_Diy_管理分类(String customerID)
        {
            String customerManagementCategories = TextUtils.valueOfNoNull(DBHelper.getString(R.string.sql_get_customer_management_categorie, new Object[]{customerID}));
            return TextUtils.isEmptyOrOnlyWhiteSpace(customerManagementCategories) ? "其它" : customerManagementCategories;
        }
        //endregion

        //region MS07数据源
        @NonNull
        private String getDataValue_Ms07(String CustomerID, @Nullable CustomerEntity customerEntity) {

            // The lookup runs once per instance. An empty map is cached as well, so a field
            // missing from the config table keeps returning "" until the settings are reloaded.
            if (mCacheAttrTypeAndCtlTypeKeyMap == null) {
                mCacheAttrTypeAndCtlTypeKeyMap = getDataValue_Ms07_AttrTypeAndCtlTypeKeyMap();
            }
            if (mCacheAttrTypeAndCtlTypeKeyMap.size() == 0)
            {
                LogEx.w(TAG, "配置有误,在CM11_BasiceDataConfig表找不到对应的MS07表字段",FieldNameOrKey);
                return "";
            }

            // Only the first AttrType and CtlTypeKey pair is used. The key set and the values come
            // from the same map, and with one matching row they are that row's pair.
            String AttrType = mCacheAttrTypeAndCtlTypeKeyMap.keySet().iterator().next();
            String CtlTypeKey = mCacheAttrTypeAndCtlTypeKeyMap.values().iterator().next();
            // The empty-string concatenation turns a null AttrType into "null", which falls to the
            // default branch instead of throwing.
            switch (AttrType+"")
            {
                case "0":
                case "1": {
                    return getDataValue_Ms07_0_1_Field(CustomerID, CtlTypeKey, customerEntity);
                }
                case "2": {
                    return getDataValue_Ms07_2_RelateField(CustomerID, CtlTypeKey, customerEntity);
                }
                default:
                    LogEx.w(TAG, "CM11_BasiceDataConfig的AttrType属性类型未知", "AttrType=", AttrType, "CtlTypeKey=", CtlTypeKey);
                return "";
            }
        }

        //按CtlTypeKey(数字或控件类型名称)读取并格式化MS07字段的值
        @NonNull
        private String getDataValue_Ms07_0_1_Field(String CustomerID, String CtlTypeKey, @Nullable CustomerEntity customerEntity) {
            // Numeric control codes are grouped by how their stored value is shown: returned as
            // is, looked up as choice keys, reformatted as date or time, or not supported in a
            // list item.
            switch (Utils.obj2int(CtlTypeKey, -1)) {
                case 1:
                case 6:
                case 7:
                case 12:
                case 15:
                case 18:
                    return getDataValue_Ms07_0_1_Field_getValue(CustomerID, customerEntity);
                // These codes store one or more comma-separated keys that must be turned into
                // display values.
                case 2:
                case 3:
                case 5:
                case 11:
                case 16:
                case 17:
                    return getDataValue_Ms07_0_1_Field_Choice(getDataValue_Ms07_0_1_Field_getValue(CustomerID, customerEntity));

                // These codes are rejected with a warning and show nothing.
                case 4:
                case 13:
                case 14:
                case 19:
                    LogEx.w(TAG, "不支持此属性类型显示在客户列表项1.", "FieldNameOrKey", FieldNameOrKey, "CtlTypeKey", CtlTypeKey);
                return "";
                // Codes 8, 9 and 10 reformat the stored database date-time with the pattern shown
                // on each line.
                case 8:
                    return VSfaInnerClock.getNewPatternFromDBDateTime(getDataValue_Ms07_0_1_Field_getValue(CustomerID, customerEntity), "yyyy-MM-dd");
                case 9:
                    return VSfaInnerClock.getNewPatternFromDBDateTime(getDataValue_Ms07_0_1_Field_getValue(CustomerID, customerEntity), "HH:mm");
                case 10:
                    return VSfaInnerClock.getNewPatternFromDBDateTime(getDataValue_Ms07_0_1_Field_getValue(CustomerID, customerEntity), "yyyy-MM-dd HH:mm");

                default:
                    //CtlTypeKey不是数字时按控件类型名称处理
                    switch (TextUtils.valueOfNoNull(CtlTypeKey))
                {
                    case "oneLineText":
                    case "multiLineText":
                    case "CusJYZZ":
                    {
                        return getDataValue_Ms07_0_1_Field_getValue(CustomerID, customerEntity);
                    }
                    case "pic":
                    case "map":
                    case "tree":
                    case "CusDJ":
                    case "DealerDJ":
                    case "XZQY":
                    case "CusLX":
                    case "DealerLX":
                    case "CusJXS":
                    case "MultiCusJXS":
                    case "CusLS":
                    case "ORG":
                    case "CusRoute":
                    case "CusScene":
                    case "CusRouteSingle":
                    case "CusQD":
                    case "CusJYFW":
                    {
                        LogEx.w(TAG, "不支持此属性类型显示在客户列表项2.", "FieldNameOrKey", FieldNameOrKey, "CtlTypeKey", CtlTypeKey);
                        return "";
                    }
                    default: {
                        LogEx.w(TAG, "未知的控件类型.", "FieldNameOrKey", FieldNameOrKey, "CtlTypeKey", CtlTypeKey);
                        return "";
                    }
                    }
            }
        }

        /**
         * Splits the stored value on commas and resolves each key through SCM04_LesseeKey in the
         * current language. The code category comes from this field's CM11 row. The resolved
         * values are joined back with commas.
         */
        @NonNull
        private String getDataValue_Ms07_0_1_Field_Choice(String multiChoiceValue) {
            try {
                StringBuilder sb = new StringBuilder();
                // A null value makes split throw, and that is caught below and shown as "".
                for (String k : multiChoiceValue.split(",")) {
                    sb.append(",").append(TextUtils.valueOfNoNull(DBHelper.getStringByArgs("" +
                            "SELECT\n" +
                            "\tValue\n" +
                            "FROM\n" +
                            "\tSCM04_LesseeKey\n" +
                            "WHERE\n" +
                            "\tIsDelete = 0\n" +
                            "AND IsEnabled = 1\n" +
                            "AND LanguageKey = ?1\n" +
                            "AND KEY = ?2\n" +
                            "AND CodeCategory = (\n" +
                            "\tSELECT\n" +
                            "\t\tLesseeCodeCategory\n" +
                            "\tFROM\n" +
                            "\t\tCM11_BasiceDataConfig\n" +
                            "\tWHERE\n" +
                            "\t\tIsDelete = 0\n" +
                            "\tAND IsValid = 1\n" +
                            "\tAND BaseTableKey = '01'\n" +
                            "\tAND FieldName = ?3\n" +
                            ")", new String[]{VSfaConfig.getLanguageCode(),k,FieldNameOrKey})));
                }
                // Each part was written with a leading comma, so removing the first character
                // leaves the joined list: keys "2,5" build ",A,B" and return "A,B".
                return sb.delete(0, 1).toString();
            }catch (Exception ex)
            {
                LogEx.w(TAG, "无法正确读取单选,多选对应的字段数据","FieldNameOrKey",FieldNameOrKey,"value",multiChoiceValue,ex);
                return "";
            }
        }

        /**
         * Reads the raw column value for FieldNameOrKey, from the entity when one is given,
         * otherwise from MS07_Customer by TID. Any exception gives "".
         */
        @NonNull
        private String getDataValue_Ms07_0_1_Field_getValue(String CustomerID, @Nullable CustomerEntity customerEntity)
        {
            try {
                if (customerEntity != null) {
                    return customerEntity.getValueNoNull(FieldNameOrKey);
                } else {
                    // The column name is formatted into the SQL text because bind parameters can
                    // only carry values, not identifiers; only the customer id is bound.
                    return TextUtils.valueOfNoNull(DBHelper.getStringByArgs(String.format("SELECT\n\t%s\nFROM\n\tMS07_Customer\nWHERE\n\tTID = ?1", FieldNameOrKey), new String[]{CustomerID}));
                }
            }catch (Exception ex)
            {
                LogEx.w(TAG, "无法正确从MS07表读取对应的字段数据","FieldNameOrKey",FieldNameOrKey,ex);
                return "";
            }
        }

        /**
         * Handles fields whose value is a reference, such as a tree node, a dictionary key, a
         * related dealer or a route, and turns it into readable text.
         */
        @NonNull
        private String getDataValue_Ms07_2_RelateField(String CustomerID, String CtlTypeKey, @Nullable CustomerEntity givenCustomerEntity) {

            // These lookups need the full customer record, so one is loaded by TID when the caller
            // did not pass one.
            CustomerEntity customerEntity = givenCustomerEntity == null ? CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(CustomerID) : givenCustomerEntity;
            if (customerEntity == null)
            {
                LogEx.w(TAG, "居然无法正常获取客户信息RelateField", "customerId=", CustomerID, "ctlTypeKey=", CtlTypeKey);
                return "";
            }

            // CtlTypeKey must not be null here, because a switch on a null String throws.
            switch (CtlTypeKey) {
                case "ORG":
                case "XZQY":
                case "CusLS":
                case "CusQD":
                case "CusScene":
                case "CusJYFW":
                    return String.valueOf(CustomerDetailAdapter.getFullTreeNodePathDisplayString(
                            CtlTypeKey, FieldNameOrKey, null, customerEntity));

                // The level and type cases map the customer's key through the matching dictionary.
                // A key with no entry shows as empty text.
                case "CusDJ":
                    return TextUtils.valueOfNoNull(CustomerEntity.CustomerDao.getCustomerLevels().get(TextUtils.valueOfNoNull(customerEntity.getCustomerLevelKey())));

                case "DealerDJ":
                    return TextUtils.valueOfNoNull(CustomerEntity.CustomerDao.getDealerLevels().get(TextUtils.valueOfNoNull(customerEntity.getCustomerLevelKey())));

                case "CusLX":
                    return TextUtils.valueOfNoNull(CustomerEntity.CustomerDao.getCustomerType().get(TextUtils.valueOfNoNull(customerEntity.getCustomerTypeKey())));

                case "DealerLX":
                    return TextUtils.valueOfNoNull(CustomerEntity.CustomerDao.getDealerType().get(TextUtils.valueOfNoNull(customerEntity.getCustomerTypeKey())));

                // Both the single and the multi dealer types list every dealer linked to the
                // customer, comma-separated.
                case "CusJXS":
                case "MultiCusJXS":
                {
                    return android.text.TextUtils.join(",", CustomerEntity.CustomerDao.getCustomerDealerNameList(customerEntity.getTID()));
                }

                // Blank route names are skipped, and the leading comma is removed only when at
                // least one name was added, so no routes gives "".
                case "CusRoute":
                case "CusRouteSingle":
                {
                    Map<String, String> routeNames = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_routeName_by_id, new Object[]{customerEntity.getTID()}));
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<String, String> entry : routeNames.entrySet()) {
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(entry.getValue())) {continue;}
                        sb.append(",").append(entry.getValue());
                    }
                    if (sb.length() > 0) {sb.deleteCharAt(0);}
                    return sb.toString();
                }

                // A block id with no matching option gives "".
                case "CusBlockID":
                {
                    MS95_CustomerBlock customerBlock = new MS95_CustomerBlock.Dao(VSfaApplication.getInstance()).getCustomerBlockOptions().get(customerEntity.getBlockID());
                    return TextUtils.valueOfNoNull(customerBlock != null ? customerBlock.getBlockName() : "");
                }

                // Payment type is resolved through the system key group "C102".
                case "CusPaymentType":
                    return TextUtils.valueOfNoNull(SCM03_SystemKey.getKeyValues("C102").get(customerEntity.getPaymentType()));


                case "oneLineText":
                case "multiLineText":
                case "pic":
                case "map":
                case "tree":
                // Plain text, picture, map and tree types are not shown through this path; they
                // give "" with a warning.
                default:
                    LogEx.w(TAG, "不支持此属性类型显示在客户列表项.", "FieldNameOrKey", FieldNameOrKey, "CtlTypeKey", CtlTypeKey);
                    return "";

            }
        }
        //endregion

        //region 获取具体的内容

        @NonNull
        private Map<String, String> getDataValue_Ms07_AttrTypeAndCtlTypeKeyMap(String fieldName) {
            // Returns AttrType mapped to CtlTypeKey for every valid, non-deleted customer field
            // config row whose FieldName matches.
            return DBHelper.getStringMap(DBHelper.getCursorByArgs("" +
                    "SELECT\n" +
                    "\tAttrType,\n" +
                    "\tCtlTypeKey\n" +
                    "FROM\n" +
                    "\tCM11_BasiceDataConfig\n" +
                    "WHERE\n" +
                    "\tIsDelete = 0\n" +
                    "AND IsValid = 1\n" +
                    "AND BaseTableKey = '01'\n" +
                    "AND FieldName = ?1", new String[]{fieldName}));
        }

        //找不到配置时,ContactorPhone与ContactorTel互相作为备用字段名
        @NonNull
        private Map<String, String> getDataValue_Ms07_AttrTypeAndCtlTypeKeyMap()
        {
            // Tries the configured field name first. Only when nothing matches does it try the
            // alternate contact name.
            Map<String, String> result = getDataValue_Ms07_AttrTypeAndCtlTypeKeyMap(FieldNameOrKey);
            if(result.size() > 0)
            {
                return result;
            }else if(FieldNameOrKey.equalsIgnoreCase("ContactorPhone"))
            {
                result = getDataValue_Ms07_AttrTypeAndCtlTypeKeyMap("ContactorTel");
                // Switching FieldNameOrKey makes later value queries and the label lookup use the
                // column that actually exists in the config table.
                if(result.size() > 0) {FieldNameOrKey = "ContactorTel";}
                return result;
            }else if(FieldNameOrKey.equalsIgnoreCase("ContactorTel"))
            {
                result = getDataValue_Ms07_AttrTypeAndCtlTypeKeyMap("ContactorPhone");
                if(result.size() > 0) {FieldNameOrKey = "ContactorPhone";}
                return result;
            }else
            {
                return result;
            }
        }

        /**
         * Only MS07-based entries have a label; for custom lookups "{LableText}" is replaced with
         * "".
         */
        @NonNull
        private String getLableText() {
            switch (DataSourceType) {
                case DATA_SOURCE_TYPE_0_MS07:
                    // The label query uses FieldNameOrKey at the time of the first call. Because
                    // getDisplayString reads the value first, any contact-field rename has already
                    // happened by then.
                    if (mCacheLableText != null) {return mCacheLableText;}
                    return mCacheLableText = TextUtils.valueOfNoNull(DBHelper.getStringByArgs("" +
                            "SELECT\n" +
                            "\tLableText\n" +
                            "FROM\n" +
                            "\tCM11_BasiceDataConfig\n" +
                            "WHERE\n" +
                            "\tIsDelete = 0\n" +
                            "AND IsValid = 1\n" +
                            "AND BaseTableKey = '01'\n" +
                            "AND FieldName = ?1", new String[]{FieldNameOrKey}));
                case DATA_SOURCE_TYPE_1_DIY:
                    return "";
                default:
                    LogEx.w(TAG, "未知的DataSourceType", DataSourceType);
                    return "";
            }
        }

        /**
         * Merges the value into DisplayFormat. Placeholders are detected case-insensitively but
         * replaced using the exact text found in the format.
         */
        @NonNull
        public String getDisplayString(final String CustomerID, @Nullable CustomerEntity customerEntity) {
            String text;
            // The value is fetched before the label on purpose, since fetching it can rename
            // FieldNameOrKey, which the label query depends on.
            String value = getDataValue(CustomerID, customerEntity);
            // A blank format shows the bare value.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(DisplayFormat)) {return value;}
            // The lowercased copy is used only to find placeholder positions. Replacement works on
            // the original, so "{LableText}" and "{labletext}" are both recognized.
            String formatString = DisplayFormat.toLowerCase();
            int iLableText = formatString.indexOf("{labletext}");
            int iValue = formatString.indexOf("{value}");
            // A format without placeholders acts as a prefix: "编号:" with value "A12" gives
            // "编号:A12".
            if (iLableText == -1 && iValue == -1)
            {
                text = DisplayFormat + value;
            }
            else
            {
                // When only "{value}" is present, text starts from the format itself and only the
                // value placeholder is replaced below.
                text = DisplayFormat;
                if(iLableText!=-1)
                {
                    // Takes the placeholder exactly as written in the format, so that
                    // String.replace matches it whatever its case.
                    text = DisplayFormat.substring(iLableText, iLableText + "{labletext}".length());
                    // Every occurrence with that exact spelling is replaced. With
                    // "{LableText}:{Value}", label "Level" and value "A", this step gives
                    // "Level:{Value}".
                    text = DisplayFormat.replace(text, getLableText());
                }
                if(iValue != -1)
                {
                    // The value placeholder is read from the original format at its found
                    // position, then replaced in the text that may already hold the label. The
                    // example above finishes as "Level:A".
                    String valuePlaceholder = DisplayFormat.substring(iValue, iValue + "{value}".length());
                    text = text.replace(valuePlaceholder, value);
                }
                else
                {
                    // With a label placeholder but no value placeholder, the value is appended at
                    // the end, for example "{LableText}=" gives "Level=A".
                    text += value;
                }
            }
            return text;
        }
        //endregion
    }

}
