/*
 * Produces the text lines shown under each customer in the customer list, one line per entry of a
 * configuration list parsed from the lessee setting "C360" or, failing that, from a built-in
 * default JSON. Each entry fetches a raw value and merges it into its DisplayFormat template. The
 * raw value comes either from an MS07_Customer column described in CM11_BasiceDataConfig or from a
 * custom key (owner, last visit, management category). The local entry point reads the database
 * and memoizes results in mCache. The remote entry point holds a downloaded CustomerEntity in a
 * static field for one call, so lookups read from it and skip the memo. getConfigList resets all
 * of this static state whenever its marker is missing from WhenFullInitSyncThenAutoClearCache.
 */
package net.fentalio.vsfa.v102v.customer;

import androidx.annotation.NonNull;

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
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class CustomerListItemDisplayConfig
{
    private static final String TAG = "CustomerListItemDisplayConfig";

    /**
     * One display line as Gson deserializes it: DataSourceType, DisplayFormat and FieldNameOrKey
     * are filled from JSON keys of the same names, while the two cache fields start null and are
     * filled lazily on first use.
     */
    static final class InnerConfig
    {
        private static final String TAG = CustomerListItemDisplayConfig.TAG;
        /**
         * Source type 0 reads an MS07_Customer column named by FieldNameOrKey; source type 1
         * treats FieldNameOrKey as one of the custom keys handled in getDataValue_Diy.
         */
        private static final int DATA_SOURCE_TYPE_0_MS07 = 0;
        private static final int DATA_SOURCE_TYPE_1_DIY = 1;
        private int DataSourceType;
        private String DisplayFormat;
        private String FieldNameOrKey;

        /**
         * Holds the AttrType and CtlTypeKey found for FieldNameOrKey; once assigned, even to an
         * empty map, the lookup is not repeated for this entry.
         */
        private Map<String, String> mCacheAttrTypeAndCtlTypeKeyMap;
        /**
         * Label text for MS07 entries, cached after the first query in getLableText.
         */
        private String mCacheLableText;

        public
        InnerConfig()
        {
        }

        @NonNull
        private String getDataValue(String customerId)
        {
            // Any DataSourceType other than 0 or 1 is logged and yields an empty value, so that
            // entry renders only its format text.
            switch (DataSourceType)
            {
                case DATA_SOURCE_TYPE_0_MS07:
                    return getDataValue_Ms07(customerId);
                case DATA_SOURCE_TYPE_1_DIY:
                    return getDataValue_Diy(customerId);
                default:
                    LogEx.w(TAG,"未知的DataSourceType",DataSourceType);
                    return "";
            }
        }

        ///////////////////////////////////////////////////
        //   数据源:自定义
        ///////////////////////////////////////////////////

        @NonNull
        private String getDataValue_Diy(String customerId)
        {
            // Keys compare case-insensitively, so "Owner" and "OWNER" both reach the owner branch;
            // an unknown key logs a warning and falls through to the empty string.
            switch (FieldNameOrKey.toLowerCase())
            {
                case "lastvisittime":
                    return getDataValue_Diy_LastVisitTime(customerId);
                case "owner":
                    return getDataValue_Diy_Owner(customerId);
                case "mc":
                    return getDataValue_Diy_管理分类(customerId);
            }
            LogEx.w(TAG,"未知的自定义数据源KEY",FieldNameOrKey);
            return "";
        }

        private String getDataValue_Diy_管理分类(String customerId)
        {
            // The category query is stored as a string resource and takes the customer id as its
            // argument; a blank result is replaced by a fixed fallback text so this line is not
            // left empty.
            String 管理分类 = TextUtils.valueOfNoNull(DBHelper.getString(R.string.get_customer_management_categorie,customerId));
            return TextUtils.isEmptyOrOnlyWhiteSpace(管理分类) ? "其它" : 管理分类;//如果没有，则返回其它
        }

        @NonNull
        private String getDataValue_Diy_Owner(String customerId)
        {
            // A downloaded entity takes precedence: with no persons in charge a placeholder is
            // shown, the logged-in person's name wins if it is listed, and otherwise the first
            // listed person is used, e.g. ["A","B"] shows "B" for login B but "A" for login C.
            if(mCurrentWebDownloadedCustomerEntity != null)
            {
                if(mCurrentWebDownloadedCustomerEntity.PersonInCharge == null || mCurrentWebDownloadedCustomerEntity.PersonInCharge.length <= 0)
                {
                    return "无";
                }
                else if(Arrays.asList(mCurrentWebDownloadedCustomerEntity.PersonInCharge).contains(VSfaConfig.getLastLoginEntity().getPersonName()))
                {
                    return VSfaConfig.getLastLoginEntity().getPersonName();
                }
                else
                {
                    return mCurrentWebDownloadedCustomerEntity.PersonInCharge[0];
                }
            }
            else
            {
                // Locally, ownership depends on whether a non-deleted RS07_Customer_User row links
                // the current account to this customer; obj2int is given 0 as its fallback, and a
                // count of 0 shows the unknown placeholder.
                int count = Utils.obj2int(DBHelper.getStringByArgs("" +
                        "SELECT\n" +
                        "\tcount(*)\n" +
                        "FROM\n" +
                        "\tRS07_Customer_User AS R\n" +
                        "WHERE\n" +
                        "\tR.IsDelete = 0\n" +
                        "AND R.AccountID = ?1\n" +
                        "AND R.CustomerID = ?2;", new String[]{VSfaConfig.getLastLoginEntity().getAccountID(),customerId}),0);

                if(count >0 )
                {
                    return VSfaConfig.getLastLoginEntity().getPersonName();
                }
                else
                {
                    return "未知";
                }
            }
        }

        private String getDataValue_Diy_LastVisitTime(String customerId)
        {
            // Ordering by EndDateTime descending with LIMIT 1 picks the most recent visit end; a
            // blank result shows a placeholder, otherwise the stored timestamp is reformatted to
            // month, day, hour and minute.
            String lastVisitTime = DBHelper.getStringByArgs("" +
                    "SELECT\n" +
                    "\tEndDateTime \n" +
                    "FROM\n" +
                    "\tMS23_Visit \n" +
                    "WHERE\n" +
                    "\tCustomerID = ?1 \n" +
                    "ORDER BY\n" +
                    "\tEndDateTime DESC \n" +
                    "\tLIMIT 1", new String[]{customerId});
            if (TextUtils.isEmptyOrOnlyWhiteSpace(lastVisitTime))
            {
                return "无";
            }
            else
            {
                return VSfaInnerClock.getNewPatternFromDBDateTime(lastVisitTime,"MM月dd日 HH:mm");
            }
        }

        ///////////////////////////////////////////////////
        //   数据源:MS07_Customer
        ///////////////////////////////////////////////////

        @NonNull
        private String getDataValue_Ms07(String customerId)
        {
            // The config row is looked up once per entry; an empty result stays cached, so a
            // missing configuration logs the warning below on every call without querying again.
            if(mCacheAttrTypeAndCtlTypeKeyMap == null)
            {
                mCacheAttrTypeAndCtlTypeKeyMap = getDataValue_Ms07_AttrTypeAndCtlTypeKeyMap();
            }
            if(mCacheAttrTypeAndCtlTypeKeyMap.size() == 0)
            {
                LogEx.w(TAG,"配置有误,在CM11_BasiceDataConfig表找不到对应的MS07表字段",FieldNameOrKey);
                return "";
            }
            // The first key and first value of the map are taken as the AttrType and CtlTypeKey
            // pair; AttrType "0" and "1" are handled as plain fields and "2" as relation fields.
            String AttrType = mCacheAttrTypeAndCtlTypeKeyMap.keySet().iterator().next();
            String CtlTypeKey = mCacheAttrTypeAndCtlTypeKeyMap.values().iterator().next();
            switch (AttrType)
            {
                case "0":
                case "1":
                    return getDataValue_Ms07_0_1_Field(customerId, CtlTypeKey);
                case "2":
                    return getDataValue_Ms07_2_RelateField(customerId, CtlTypeKey);
                default:
                    LogEx.w(TAG,"CM11_BasiceDataConfig的AttrType属性类型未知",AttrType);
                    return "";
            }
        }

        @NonNull
        private String getDataValue_Ms07_2_RelateField(String customerId, String CtlTypeKey)
        {
            // Relation keys listed first end without a warning and any other key logs one; both
            // paths reach the empty-string return below.
            switch (CtlTypeKey)
            {
                case "ORG":
                case "XZQY":
                case "CusLS":
                case "CusQD":
                case "CusDJ":
                case "CusLX":
                case "CusJXS":
                case "CusRoute":
                    break;
                case "oneLineText":
                case "multiLineText":
                case "pic":
                case "map":
                default:
                    LogEx.w(TAG,"不支持此属性类型显示在客户列表项.", "FieldNameOrKey", FieldNameOrKey, "CtlTypeKey", CtlTypeKey);
                    break;
            }
            return "";
        }

        @NonNull
        private String getDataValue_Ms07_0_1_Field(String customerId, String CtlTypeKey)
        {
            // CtlTypeKey is tried as an integer with -1 as fallback, so numeric codes use the
            // grouped cases while text keys such as "oneLineText" land in the default branch and
            // are matched as strings. For example "8" formats the value as yyyy-MM-dd, "3" maps
            // each stored code to its label, and "4" logs a warning and returns an empty string.
            switch (Utils.obj2int(CtlTypeKey,-1))
            {
                case 1:
                case 12:
                case 15:
                case 18:
                case 6:
                case 7:
                    return getDataValue_Ms07_0_1_Field_getValue(customerId);
                case 3:
                case 2:
                case 16:
                case 17:
                case 5:
                case 11:
                    return getDataValue_Ms07_0_1_Field_Choice(getDataValue_Ms07_0_1_Field_getValue(customerId));
                // These control codes break out of the switch and return an empty string after
                // logging.
                case 4:
                case 13:
                case 14:
                case 19:
                    LogEx.w(TAG,"不支持此属性类型显示在客户列表项1.", "FieldNameOrKey", FieldNameOrKey, "CtlTypeKey", CtlTypeKey);
                    break;
                case 8:
                    //日期
                    return VSfaInnerClock.getNewPatternFromDBDateTime(getDataValue_Ms07_0_1_Field_getValue(customerId),"yyyy-MM-dd");
                case 9:
                    //时间
                    return VSfaInnerClock.getNewPatternFromDBDateTime(getDataValue_Ms07_0_1_Field_getValue(customerId),"HH:mm");
                case 10:
                    //日期+时间
                    return VSfaInnerClock.getNewPatternFromDBDateTime(getDataValue_Ms07_0_1_Field_getValue(customerId),"yyyy-MM-dd HH:mm");
                default:
                    // Text control keys are matched here; only the one-line and multi-line text
                    // keys show their raw value.
                    switch (CtlTypeKey)
                    {
                        case "oneLineText":
                        case "multiLineText":
                            return getDataValue_Ms07_0_1_Field_getValue(customerId);
                        case "pic":
                        case "map":
                        case "ORG":
                        case "XZQY":
                        case "CusLS":
                        case "CusQD":
                        case "CusDJ":
                        case "CusLX":
                        case "CusJXS":
                        case "CusRoute":
                            LogEx.w(TAG,"不支持此属性类型显示在客户列表项2.", "FieldNameOrKey", FieldNameOrKey, "CtlTypeKey", CtlTypeKey);
                            break;
                        default:
                            LogEx.w(TAG,"未知的控件类型.", "FieldNameOrKey", FieldNameOrKey, "CtlTypeKey", CtlTypeKey);
                            break;
                    }
            }
            return "";
        }

        @NonNull
        private String getDataValue_Ms07_0_1_Field_Choice(String value)
        {
            try
            {
                // Stored choices are comma-separated codes. Each code is translated to its label
                // in the current language via SCM04_LesseeKey, using the code category that
                // CM11_BasiceDataConfig assigns to this field.
                String[] splitArray = value.split(",");
                StringBuilder sb = new StringBuilder();
                for (String item : splitArray)
                {
                    sb.append(",");
                    sb.append(TextUtils.valueOfNoNull(DBHelper.getStringByArgs("" +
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
                        ")",new String[]{VSfaConfig.getLanguageCode(),item,FieldNameOrKey})));
                }
                // Each label was prefixed with a comma, so removing the first character leaves
                // them comma-joined: codes "A,B" become "labelA,labelB".
                return sb.delete(0, 1).toString();
            }
            catch (Exception e)
            {
                // Any failure during the lookups is logged and blanks the whole value rather than
                // showing partial labels.
                LogEx.w(TAG,"无法正确读取单选,多选对应的字段数据" , "FieldNameOrKey", FieldNameOrKey, "value", value, e);
                return "";
            }
        }

        @NonNull
        private String getDataValue_Ms07_0_1_Field_getValue(String customerId)
        {
            try
            {
                // The downloaded entity supplies the field by name when present. Otherwise
                // FieldNameOrKey is formatted into the query as a column name, so it must name an
                // MS07_Customer column; if the query throws, the catch returns an empty string.
                if(mCurrentWebDownloadedCustomerEntity != null)
                {
                    return mCurrentWebDownloadedCustomerEntity.getValueNoNull(FieldNameOrKey);
                }
                else
                {
                    return TextUtils.valueOfNoNull(DBHelper.getStringByArgs(String.format("" +
                        "SELECT\n" +
                        "\t%s\n" +
                        "FROM\n" +
                        "\tMS07_Customer\n" +
                        "WHERE\n" +
                        "\tTID = ?1", FieldNameOrKey), new String[]{customerId})
                    );
                }
            }
            catch (Exception e)
            {
                LogEx.w(TAG,"无法正确从MS07表读取对应的字段数据" , "FieldNameOrKey", FieldNameOrKey, e);
                return "";
            }
        }

        @NonNull
        private Map<String, String> getDataValue_Ms07_AttrTypeAndCtlTypeKeyMap(String FieldName)
        {
            // Reads the AttrType and CtlTypeKey of one field of base table '01'; getDataValue_Ms07
            // reads the returned map's keys as AttrType and its values as CtlTypeKey.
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
                    "AND FieldName = ?1", new String[]{FieldName}
            ));
        }

        @NonNull
        private Map<String, String> getDataValue_Ms07_AttrTypeAndCtlTypeKeyMap()
        {
            // When no config row exists, ContactorPhone and ContactorTel are tried as aliases of
            // each other. On a hit FieldNameOrKey is overwritten, so the value, choice and label
            // queries of this entry use the matching name from then on.
            Map<String, String> result = getDataValue_Ms07_AttrTypeAndCtlTypeKeyMap(FieldNameOrKey);

            if(result.size() >0)
            {
                return result;
            }
            else
            {
                //兼容处理
                if(FieldNameOrKey.equalsIgnoreCase("ContactorPhone"))
                {
                    result = getDataValue_Ms07_AttrTypeAndCtlTypeKeyMap("ContactorTel");
                    if(result.size() >0)
                    {
                        //缓存起来,避免下次每次都重复取
                        FieldNameOrKey = "ContactorTel";
                    }
                }
                else if(FieldNameOrKey.equalsIgnoreCase("ContactorTel"))
                {
                    result = getDataValue_Ms07_AttrTypeAndCtlTypeKeyMap("ContactorPhone");
                    if(result.size() >0)
                    {
                        //缓存起来,避免下次每次都重复取
                        FieldNameOrKey = "ContactorPhone";
                    }
                }
            }
            return result;
        }

        ///////////////////////////////////////////////////
        //   后续加工:公共的
        ///////////////////////////////////////////////////

        @NonNull
        public
        String getDisplayString(String customerId)
        {
            // Placeholders are located case-insensitively on a lowercased copy, then the exact
            // text at that position in DisplayFormat is replaced, so "{value}" and "{Value}" both
            // work; String.replace substitutes every occurrence of that exact spelling.
            String realData = getDataValue(customerId);

            // A blank format shows the raw value alone.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(DisplayFormat))
            {
                return realData;
            }

            String mFormatForCompareToLoweCase = DisplayFormat.toLowerCase();
            int startIndexLableText = mFormatForCompareToLoweCase.indexOf("{labletext}");
            int startIndexData = mFormatForCompareToLoweCase.indexOf("{value}");
            // With neither placeholder the format acts as a prefix: "Owner:" with data "X" gives
            // "Owner:X".
            if(startIndexLableText == -1 && startIndexData == -1)
            {
                return DisplayFormat + realData;
            }
            else
            {
                String result = DisplayFormat;
                if(startIndexLableText != -1)
                {
                    // "{LableText}" has the same 11 characters as "{labletext}", so the substring
                    // covers exactly the token; the label is fetched only when this placeholder is
                    // present.
                    result = result.replace(DisplayFormat.substring(startIndexLableText, startIndexLableText + "{LableText}".length()), getLableText());
                }
                if(startIndexData != -1)
                {
                    result = result.replace(DisplayFormat.substring(startIndexData, startIndexData + "{Value}".length()), realData);
                }
                else
                {
                    // A format holding only the label placeholder still shows the data, appended
                    // at the end: "{LableText}: " with label "Phone" and data "123" gives "Phone:
                    // 123".
                    result += realData;
                }
                return result;
            }
        }

        ///////////////////////////////////////////////////
        //   后续加工:显示文本
        ///////////////////////////////////////////////////
        @NonNull
        private String getLableText()
        {
            // Only MS07 entries have a label, read once from CM11_BasiceDataConfig for the current
            // FieldNameOrKey and then cached; custom keys get an empty label.
            switch (DataSourceType)
            {
                case DATA_SOURCE_TYPE_0_MS07:
                    if(mCacheLableText != null)
                    {
                        return mCacheLableText;
                    }
                    else
                    {
                        return mCacheLableText = TextUtils.valueOfNoNull(DBHelper.getStringByArgs("" +
                                "SELECT\n" +
                                "\tLableText\n" +
                                "FROM\n" +
                                "\tCM11_BasiceDataConfig\n" +
                                "WHERE\n" +
                                "\tIsDelete = 0\n" +
                                "AND IsValid = 1\n" +
                                "AND BaseTableKey = '01'\n" +
                                "AND FieldName = ?1", new String[]{FieldNameOrKey}
                        ));
                    }
                case DATA_SOURCE_TYPE_1_DIY:
                    return "";
                default:
                    LogEx.w(TAG,"未知的DataSourceType",DataSourceType);
                    return "";
            }
        }
    }

    /**
     * Memo of local display strings, keyed by customerId concatenated with the entry index, e.g.
     * customer "C7" at index 2 becomes "C72"; it is cleared only by the reset in getConfigList.
     */
    private static final HashMap<String,String> mCache = new HashMap<String,String>();

    @NonNull
    private static List<InnerConfig> getConfigList()
    {
        //特殊处理:解决登录或者切换用户,账套等情况导致数据变了,而Tag缓存的数据还是旧的数据
        if(!WhenFullInitSyncThenAutoClearCache.containsKey(CustomerListItemDisplayConfig.class.getSimpleName()))
        {
            WhenFullInitSyncThenAutoClearCache.put(CustomerListItemDisplayConfig.class.getSimpleName(),true);

            mConfigList = null;
            mCurrentWebDownloadedCustomerEntity = null;
            mCache.clear();
        }

        if(mConfigList != null)
        {
            return mConfigList;
        }
        else
        {
            // Configuration comes from lessee setting "C360". A blank value or a parse exception
            // falls back to the default JSON below, and either result is kept in mConfigList until
            // the next reset.
            String jsonData = CM01_LesseeCM.getValue("C360");
            try
            {
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(jsonData))
                {
                    return mConfigList = JsonUtils.fromJson(jsonData, new TypeToken<ArrayList<InnerConfig>>()
                    {
                    }.getType());
                }
            }
            catch (Exception ex)
            {
                LogEx.w(TAG,"getConfigList",jsonData,ex);
            }
            return mConfigList = JsonUtils.fromJson(DEFAULT_CONFIG_JSON_STRING, new TypeToken<ArrayList<InnerConfig>>() {}.getType());
        }
    }
    private static List<InnerConfig> mConfigList = null;
    /**
     * Set only during getDisplayStringFromRemote; while it is non-null, value lookups read this
     * entity instead of the database and the memo is bypassed.
     */
    private static CustomerEntity mCurrentWebDownloadedCustomerEntity;

    /**
     * 正常默认的JSON数据
     */
    private static String DEFAULT_CONFIG_JSON_STRING = "[\n" +
            " {\n" +
            "  \"DisplayFormat\": \"编号:\",\n" +
            "  \"FieldNameOrKey\": \"CustomerNumber\",\n" +
            "  \"DataSourceType\": 0\n" +
            " },\n" +
            " {\n" +
            "  \"DisplayFormat\": \"归属:{Value}\",\n" +
            "  \"FieldNameOrKey\": \"Owner\",\n" +
            "  \"DataSourceType\": 1\n" +
            " },\n" +
            " {\n" +
            "  \"DisplayFormat\": \"店主:\",\n" +
            "  \"FieldNameOrKey\": \"Contactor\",\n" +
            "  \"DataSourceType\": 0\n" +
            " },\n" +
            " {\n" +
            "  \"DisplayFormat\": \"{Value}\",\n" +
            "  \"FieldNameOrKey\": \"ContactorPhone\",\n" +
            "  \"DataSourceType\": 0\n" +
            " }\n" +
            "]";

    static
    {
        // Static initializers run in source order, so this replacement happens after the default
        // above is assigned; in builds with IS_DEV_FOR_BX the first default line shows the custom
        // management category instead of the customer number.
        if (BuildConfig.IS_DEV_FOR_BX)
        {
            DEFAULT_CONFIG_JSON_STRING = "[\n" +
                    " {\n" +
                    "  \"DisplayFormat\": \"管理分类:\",\n" +
                    "  \"FieldNameOrKey\": \"MC\",\n" +
                    "  \"DataSourceType\": 1\n" +
                    " },\n" +
                    " {\n" +
                    "  \"DisplayFormat\": \"归属:{Value}\",\n" +
                    "  \"FieldNameOrKey\": \"Owner\",\n" +
                    "  \"DataSourceType\": 1\n" +
                    " },\n" +
                    " {\n" +
                    "  \"DisplayFormat\": \"店主:\",\n" +
                    "  \"FieldNameOrKey\": \"Contactor\",\n" +
                    "  \"DataSourceType\": 0\n" +
                    " },\n" +
                    " {\n" +
                    "  \"DisplayFormat\": \"{Value}\",\n" +
                    "  \"FieldNameOrKey\": \"ContactorPhone\",\n" +
                    "  \"DataSourceType\": 0\n" +
                    " }\n" +
                    "]";
        }
    }

    @NonNull
    public static String getDisplayStringFromLocal(int index, String customerId)
    {
        // Clearing the entity forces database reads and lets results enter the memo.
        mCurrentWebDownloadedCustomerEntity = null;
        return getDisplayString(index, customerId);
    }

    @NonNull
    public static String getDisplayStringFromRemote(int index, @NonNull CustomerEntity customerEntity)
    {
        // The config list is loaded before the entity is stored, because the reset step in
        // getConfigList nulls the entity and would otherwise wipe it during the call.
        getConfigList();
        mCurrentWebDownloadedCustomerEntity = customerEntity;
        try
        {
            return getDisplayString(index, customerEntity.getTID());
        }
        finally
        {
            // The finally block clears the entity even when a lookup throws, so later local calls
            // do not read remote data.
            mCurrentWebDownloadedCustomerEntity = null;
        }
    }

    /**
     *当是本地缓存时,这里可以考虑缓存以提高列表显示速度,因为数据库查询操作比较耗时
     */
    private static String getDisplayString(int index,String customerId)
    {
        // An index outside the configuration list yields an empty string, e.g. index 4 with the
        // four default entries.
        if(index >= 0 && index < getConfigList().size())
        {
            // Only local calls consult or fill the memo; remote results are recomputed every time.
            if(mCurrentWebDownloadedCustomerEntity== null && mCache.containsKey(customerId + index))
            {
                return mCache.get(customerId + index);
            }
            else
            {
                String displayString = getConfigList().get(index).getDisplayString(customerId);
                if(mCurrentWebDownloadedCustomerEntity == null)
                {
                    mCache.put(customerId + index, displayString);
                }
                return displayString;
            }
        }
        else
        {
            return "";
        }
    }
}
