/*
 * Holds one configured dynamic form field read from the CM11_BasiceDataConfig table, together with
 * the input a user gives it, and converts between stored strings, display text and selections. The
 * nested DAO loads field lists per base table key and caches them statically. It hands out clones
 * whose runtime state starts empty. setHadInputOrAddOrRemoveChoiceValue loads a saved value and
 * fills the option list, getHadInputValue builds the string to save, and getInputValueForShow
 * builds the display text, each dispatching on getCtlTypeKey. Every selection change ends in
 * getRelativeFieldConfig().refreshState(), which acts on other fields only after initEnvironment
 * has supplied them by name along with a listener.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.TS25_CustomerPicEntity;
import net.fentalio.vsfa.v102v.customer.cpr.CustomerAddOrEditMode;
import net.fentalio.vsfa.v102v.customer.cpr.CustomerCprTextWatcher;
import net.fentalio.vsfa.v102v.customer.cpr.MS543_CusChannlSettingEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A field record whose column values live in the BaseEntity value map, read through getValue and
 * getValueNoNull. It also carries runtime-only state declared further down: text input, selected
 * key/value pairs, photos, option lists, tree caches, the text watcher and choice views.
 */
@SuppressWarnings("WeakerAccess")
public class CM11_BasiceDataConfigEntity extends BaseEntity {

    /**
     * deepClone and deepCloneOnlyInputedData use this constructor and fill the values map after
     * construction.
     */
    public CM11_BasiceDataConfigEntity(){

    }

    /**
     * 判断CM11_BasiceDataConfigEntity里是否有配置指定控件类型
     */
    public static boolean isHadCtlTypeKey(String ctlTypeKey) {
        // The cache key is built per control type, so "pic" gives "isHadCtlTypeKey.pic", and a
        // repeat call with the same key returns the stored Boolean without querying.
        String cacheKey = "isHadCtlTypeKey." + ctlTypeKey;
        if(WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey)){
            return (Boolean) WhenFullInitSyncThenAutoClearCache.get(cacheKey);
        }
        // The query looks for one active, undeleted row shown in the app list whose BaseTableKey
        // is "01" or "04", the keys used by getBaseDataConfig4Customer and
        // getBaseDataConfig4Dealer. LIMIT 1 keeps the result to a single TID, and any non-blank
        // TID counts as the type existing.
        boolean isExist =  TextUtils.isNotEmptyAndNotOnlyWhiteSpace(DBHelper.getStringByArgs("" +
            "SELECT TID\n" +
            "FROM CM11_BasiceDataConfig\n" +
            "WHERE IsAsListAPP = 1\n" +
            "  AND IsDelete = 0\n" +
            "  AND IsValid = 1\n" +
            "  AND BaseTableKey in ('01', '04')\n" +
            "  AND CtlTypeKey = ?1\n" +
            "LIMIT 1", new String[]{ctlTypeKey}));
        // Stores the flag under the cache key and returns what the cache put yields, so both paths
        // answer from the same cache entry.
        return WhenFullInitSyncThenAutoClearCache.put(cacheKey, isExist);
    }

    /**
     * True only when BaseTableKey is "04", the same key getBaseDataConfig4Dealer loads. The level
     * and type branches of setHadInputOrAddOrRemoveChoiceValue use it to pick dealer maps over
     * customer maps.
     */
    public boolean isJXS() {
        return "04".equals(getValueNoNull("BaseTableKey"));
    }

    /**
     * Read-only is an in-memory flag kept in the values map under "ReadOnly". Only the exact text
     * "1" counts, so null or any other text reads as editable.
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean isReadOnlyMode(){
        if("1".equals(getValue("ReadOnly"))) return true;
        return false;
    }
    public void setReadOnlyMode(boolean enable){
        setValue("ReadOnly", enable ? "1" : "0");
    }

    /**
     * True only for the approve keys "02" and "03". isCustomerEditNeedAdultPerFieldMode returns
     * true as soon as one customer field matches.
     */
    public boolean getUpdateExtFieldApproveKey_isNeedAdult(){
        return getUpdateExtFieldApproveKey() != null && ("02".equals(getUpdateExtFieldApproveKey()) || "03".equals(getUpdateExtFieldApproveKey()));
    }
    @Nullable
    public String getUpdateExtFieldApproveKey(){
        return getValue("UpdateExtFieldApproveKey");
    }

    @NonNull
    public String getTID() {
        return getValueNoNull("TID");
    }

    /**
     * 同DAO
     */
    public static class Dao extends DAO {
        public Dao(Context context) {
            super(context);
        }
    }

    public static class DAO extends BaseEntityDao<CM11_BasiceDataConfigEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Overwrites the label only when the looked-up text has a visible character, so a null or
         * blank lookup keeps whatever text the label already shows.
         */
        private static void setNewTextIfNeed(@NonNull TextView label, @Nullable String newText) {
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(newText)) {
                label.setText(newText);
            }
        }
        /**
         * Applies the configured label of the customer field named "Channel", if one exists.
         */
        public static void setNewTextIfNeed4Channel(@NonNull TextView label){
            setNewTextIfNeed(label, getCustomerFieldLabelName4Channel());
        }
        @Nullable
        public static String getCustomerFieldLabelName4Channel(){
            return getCustomerFieldLabelNameByFieldName("Channel");
        }
        /**
         * Applies the configured label of the customer field named "CustomerLevelKey", if one
         * exists.
         */
        public static void setNewTextIfNeed4Level(@NonNull TextView label){
            setNewTextIfNeed(label, getCustomerFieldLabelName4Level());
        }
        @Nullable
        public static String getCustomerFieldLabelName4Level(){
            return getCustomerFieldLabelNameByFieldName("CustomerLevelKey");
        }
        /**
         * Applies the configured label of the customer field named "CustomerTypeKey", if one
         * exists.
         */
        public static void setNewTextIfNeed4Type(@NonNull TextView label){
            setNewTextIfNeed(label, getCustomerFieldLabelName4Type());
        }
        @Nullable
        public static String getCustomerFieldLabelName4Type(){
            return getCustomerFieldLabelNameByFieldName("CustomerTypeKey");
        }
        /**
         * Looks up a label by field name through a stored SQL resource. The result is passed on as
         * returned, and setNewTextIfNeed skips null or blank text.
         */
        @Nullable
        public static String getCustomerFieldLabelNameByFieldName(String fieldName){
            return DBHelper.getStringByArgs(R.string.sql_get_customer_field_label_name_by_field_name, new String[]{fieldName});
        }

        /**
         * Uses the same field-name lookup pattern through another SQL resource, returning the code
         * category configured for that field.
         */
        public static String getLesseeCodeCategoryByFieldName(String fieldName) {
            return DBHelper.getStringByArgs(R.string.sql_get_customer_LesseeCodeCategory_by_field_name, new String[]{fieldName});
        }

        @NonNull
        public List<CM11_BasiceDataConfigEntity> getBaseDataConfig(@NonNull String BaseTableKey){
            // The static cache key is per base table, for example "CM11List.01" for customer
            // fields. The list is queried on the first call and reused while the cache holds the
            // entry.
            String cacheKey = "CM11List." + BaseTableKey;
            List<CM11_BasiceDataConfigEntity> list1;
            if(WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey)){
                list1 = (List<CM11_BasiceDataConfigEntity>) WhenFullInitSyncThenAutoClearCache.get(cacheKey);
            }else{
                list1 = getListByArgs(R.string.sql_get_customer_dynamic_items, new String[]{BaseTableKey});
                WhenFullInitSyncThenAutoClearCache.put(cacheKey, list1);
            }
            // Each entry is cloned so callers can set input, options and relative-field state on
            // their copies without altering the cached list that later calls share. Clones start
            // with empty runtime state.
            List<CM11_BasiceDataConfigEntity> list2 = new ArrayList<>(list1.size());
            for(CM11_BasiceDataConfigEntity srcItem: list1){
                CM11_BasiceDataConfigEntity item = srcItem.deepClone();
                list2.add(item);
            }
            return list2;
        }
        @NonNull
        public List<CM11_BasiceDataConfigEntity> getBaseDataConfig4Customer(){
            return getBaseDataConfig("01");
        }
        @NonNull
        public List<CM11_BasiceDataConfigEntity> getBaseDataConfigByCustormerCategoryKey(@NonNull String category){
            // The customer category decides between the dealer list ("04") and the customer list
            // ("01"), using CustomerEntity.CustomerDao.
            if(CustomerEntity.CustomerDao.isJXSByCustormerCategoryKey(category)){
                return getBaseDataConfig4Dealer();
            }else{
                return getBaseDataConfig4Customer();
            }
        }
        public List<CM11_BasiceDataConfigEntity> getBaseDataConfig4Dealer() {
            return getBaseDataConfig("04");
        }
        @NonNull
        public List<CM11_BasiceDataConfigEntity> getBaseDataConfig4Product(){
            return getBaseDataConfig("02");
        }
        /**
         * Scans a fresh customer field list and returns true at the first field whose approve key
         * satisfies getUpdateExtFieldApproveKey_isNeedAdult. An empty list gives false.
         */
        public boolean isCustomerEditNeedAdultPerFieldMode(){
            List<CM11_BasiceDataConfigEntity> dynamicConfig = getBaseDataConfig4Customer();
            for(CM11_BasiceDataConfigEntity item: dynamicConfig){
                if(item.getUpdateExtFieldApproveKey_isNeedAdult()) return true;
            }
            return false;
        }

    }

    public static final String CONTENT_CONTROL_TYPE2_REGEX = "regex";
    public static final String CONTENT_CONTROL_TYPE3_MAXLENGTH = "maxLength";
    public static final String CONTENT_CONTROL_TYPE4_MAINENGTH = "minLength";
    public static final String CONTENT_CONTROL_TYPE5_MAXVALUE = "maxValue";
    public static final String CONTENT_CONTROL_TYPE6_MINVALUE = "minValue";

    /**
     * String control type keys matched in the default branch of getInputValueForShow,
     * getHadInputValue, setHadInputOrAddOrRemoveChoiceValue and getTreeNodeList when the key does
     * not hit a numeric case. The four dealer and route keys are also remapped by getCtlTypeKey.
     */
    public static final String CONTROL_TYPE_01_ONE_LINE_TEXT = "oneLineText";
    public static final String CONTROL_TYPE_02_MULTI_LINE_TEXT = "multiLineText";
    public static final String CONTROL_TYPE_03_图片 = "pic";
    public static final String CONTROL_TYPE_04_坐标 = "map";
    public static final String CONTROL_TYPE_05_组织架构 = "ORG";
    public static final String CONTROL_TYPE_06_行政区域 = "XZQY";
    public static final String CONTROL_TYPE_07_CUSTOMER_连锁 = "CusLS";
    public static final String CONTROL_TYPE_08_CUSTOMER_渠道 = "CusQD";
    public static final String CONTROL_TYPE_09_经销商_等级 = "DealerDJ";
    public static final String CONTROL_TYPE_09_CUSTOMER_等级 = "CusDJ";
    public static final String CONTROL_TYPE_10_经销商_类型 = "DealerLX";
    public static final String CONTROL_TYPE_10_CUSTOMER_类型 = "CusLX";
    public static final String CONTROL_TYPE_11_CUSTOMER_经销商_多选 = "MultiCusJXS";
    public static final String CONTROL_TYPE_11_CUSTOMER_经销商_单选 = "CusJXS";
    public static final String CONTROL_TYPE_12_CUSTOMER_线路_多选 = "CusRoute";
    public static final String CONTROL_TYPE_12_CUSTOMER_线路_单选 = "CusRouteSingle";
    public static final String CONTROL_TYPE_13_CUSTOMER_片区 = "CusBlockID";
    public static final String CONTROL_TYPE_14_结款类型 = "CusPaymentType";
    public static final String CONTROL_TYPE_15_消费场景 = "CusScene";
    public static final String CONTROL_TYPE_16_经营范围 = "CusJYFW";
    public static final String CONTROL_TYPE_17_TREE = "tree";
    public static final String CONTROL_TYPE_18_统一社会信用代码 = "CusJYZZ";
    public static final String CONTROL_TYPE_19_组分割线 = "HeadGroupLine";

    /**
     * Creates the photo list on first use so callers can always add to it. clearInputValue empties
     * the list but keeps the same instance.
     */
    @NonNull
    public List<PhotoPanelEntity> getHadTakedPhotos() {
        if(PhotoList == null) {
            PhotoList = new ArrayList<>();
        }
        return PhotoList;
    }
    /**
     * Text-style inputs keep their value at index 0 of this list.
     * setHadInputOrAddOrRemoveChoiceValue clears the list before adding, so it holds at most one
     * entry when filled there.
     */
    @NonNull
    public List<String> getHadInputOrChoiceValues() {
        return mMultiChoiceValues;
    }
    /**
     * Empties photos, text input and selections only. It does not call refreshState, and it leaves
     * option lists, tree caches and relative-field flags as they are.
     */
    public void clearInputValue(){
        if(PhotoList != null) PhotoList.clear();
        mMultiChoiceValues.clear();
        mMultiChoiceKeyValueEntity.clear();
    }
    /**
     * Creates a new instance fed with this entity's values map. Photos, input, selections and
     * every lazy cache start empty in the clone, which is what getBaseDataConfig relies on for
     * independent copies.
     */
    public CM11_BasiceDataConfigEntity deepClone() {
        CM11_BasiceDataConfigEntity entity = new CM11_BasiceDataConfigEntity();
        entity.setValues(this.getValues());
        return entity;
    }
    /**
     * Works like deepClone but also copies the current selections and text inputs into the clone's
     * own lists. The KeyValueEntity items themselves are shared. Photos, option lists and caches
     * are not carried over.
     */
    public CM11_BasiceDataConfigEntity deepCloneOnlyInputedData() {
        CM11_BasiceDataConfigEntity entity = new CM11_BasiceDataConfigEntity();
        entity.setValues(this.getValues());
        entity.mMultiChoiceKeyValueEntity.addAll(mMultiChoiceKeyValueEntity);
        entity.mMultiChoiceValues.addAll(mMultiChoiceValues);
        return entity;
    }

    /**
     * Editing is allowed only when IsCanBeEditedApp is exactly "1".
     */
    public boolean getIsCanBeEditedApp() {
        return "1".equals(getValue("IsCanBeEditedApp"));
    }

    /**
     * Passes 1 as the fallback value to Utils.obj2int, and only a result equal to 1 returns true.
     * The edit flag above, by contrast, needs the exact text "1".
     */
    public boolean getIsCanBeAddApp() {
        return Utils.obj2int(getValue("IsCanBeAddApp"), 1) == 1;
    }

    @NonNull
    public String getIsRequiredFill() {
        return getValueNoNull("IsRequiredFill");
    }
    public void setIsRequiredFill(String value){
        setValue("IsRequiredFill", value);
    }
    /**
     * Linear search over the current selections, returning the first item with an equal key or
     * null. addMultiChoiceItem uses it to decide between adding and removing.
     */
    @Nullable
    public KeyValueEntity getMultiChoiceItemByKey(String key){
        List<KeyValueEntity> list = getMultiChoiceKeyValueEntity();
        for (int i = 0,len = list.size();i<len;i++){
            if(list.get(i).getKey().equals(key)){
                return list.get(i);
            }
        }
        return null;
    }
    /**
     * Parses ContentControlSetting once and memoizes the map, so later changes to that column are
     * not seen by this entity.
     */
    @NonNull
    public Map<String,String> getContentControl2json(){
        if(mContentControlMap == null) {
            mContentControlMap = new HashMap<>();
            // An empty setting leaves an empty map rather than null, which keeps the @NonNull
            // contract.
            if(!TextUtils.isEmpty(getContentControlSetting())) {
                try {
                    JSONObject obj = new JSONObject(getContentControlSetting());
                    for (Iterator<String> iterator = obj.keys(); iterator.hasNext(); ) {
                        String key = TextUtils.valueOfNoNull(iterator.next());
                        // Blank keys and JSON null values are skipped. Other values, including
                        // nested objects, are stored in their string form, which
                        // getRelativeFieldConfig parses again for the "RelativeFieldConfig" entry.
                        if (TextUtils.isEmpty(key) || obj.isNull(key))
                            continue;
                        String value = TextUtils.valueOfNoNull(obj.get(key));
                        mContentControlMap.put(key, value);
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
        return mContentControlMap;
    }
    @NonNull
    public String getContentControlSetting(){
        return getValueNoNull("ContentControlSetting");
    }
    /**
     * Returns the raw CtlTypeKey, except that the two dealer keys and the two route keys are
     * handed to CM01_LesseeCM, which returns a forced type key. Every dispatching switch in this
     * class sees the mapped key.
     */
    @NonNull
    public String getCtlTypeKey(){
        String rawCtlTypeKey = getValueNoNull("CtlTypeKey");
        switch (rawCtlTypeKey) {
            case CM11_BasiceDataConfigEntity.CONTROL_TYPE_11_CUSTOMER_经销商_多选:
            case CM11_BasiceDataConfigEntity.CONTROL_TYPE_11_CUSTOMER_经销商_单选:
                return CM01_LesseeCM.getCustomerCM11BasicDataConfigControlType11DealerForceTypeKey(rawCtlTypeKey);
            case CM11_BasiceDataConfigEntity.CONTROL_TYPE_12_CUSTOMER_线路_多选:
            case CM11_BasiceDataConfigEntity.CONTROL_TYPE_12_CUSTOMER_线路_单选:
                return CM01_LesseeCM.getCustomerCM11BasicDataConfigControlType12RouteForceTypeKey(rawCtlTypeKey);
        }
        return rawCtlTypeKey;
    }
    public void setCtlTypeKey(String ctlTypeKey){
        setValue("CtlTypeKey", ctlTypeKey);
    }
    /**
     * Numeric form of the mapped key, with -1 given as the fallback to Utils.obj2int. The display,
     * save and load switches try these numbers first and fall back to the string constants in
     * their default branch.
     */
    public int getCtlTypeKeyAsInt(){
        return Utils.obj2int(getCtlTypeKey(), -1);
    }
    @NonNull
    public String getDefValue(){
        return getValueNoNull("DefValue");
    }
    @NonNull
    public String getFieldName(){
        return getValueNoNull("FieldName");
    }
    @NonNull
    public String getLesseeCodeCategory(){
        return getValueNoNull("LesseeCodeCategory");
    }
    /**
     * Strips both the ASCII ':' and the full-width '：' anywhere in the text, so "Name：" becomes
     * "Name" and the layout can add its own separator.
     */
    @NonNull
    public String getLableText(){
        return getValueNoNull("LableText").replace(":","").replace("：","");
    }
    public void setLableText(String value){
        setValue("LableText", value);
    }
    /**
     * One selection list serves both single and multi choice controls; single choice keeps its
     * pick at index 0.
     */
    @NonNull
    public List<KeyValueEntity> getMultiChoiceKeyValueEntity() {
        return mMultiChoiceKeyValueEntity;
    }
    /**
     * Returns the lazily created option list that setHadInputOrAddOrRemoveChoiceValue refills. It
     * does no conversion itself and keeps the same instance for the entity's lifetime.
     */
    @SuppressWarnings("unused")
    @NonNull
    public List<KeyValueEntity> convertCategoryListString2KeyValue() {
        if(mMultiCodecategoryList == null)
        {
            mMultiCodecategoryList = new ArrayList<>();
        }
        return mMultiCodecategoryList;
    }
    /**
     * Loads code-category options once by querying with the field's category and the current
     * language code. An empty category yields an empty map without a query. The map is memoized,
     * so it keeps the language it was loaded with.
     */
    @NonNull
    public Map<String,String> getChoiceArray(){
        if(mMultChoiceStringMap == null){
            if(TextUtils.isEmpty(getLesseeCodeCategory())){
                mMultChoiceStringMap = new HashMap<>();
            }else {
                Cursor data = DBHelper.getCursor(R.string.sql_get_customer_cpr_code_cate_gory_datas, new Object[]{getLesseeCodeCategory(), VSfaConfig.getLanguageCode()});
                mMultChoiceStringMap = DBHelper.getStringMap(data);
            }
        }
        return mMultChoiceStringMap;
    }

    /**
     * Stays null until a relative-field rule sets it, so callers can tell "no rule applied" apart
     * from an explicit true or false.
     */
    public Boolean isRelativeFieldCanEdit() {
        return isRelativeFieldCanEdit;
    }
    public void setRelativeFieldCanEdit(Boolean canEdit) {
        this.isRelativeFieldCanEdit = canEdit;
    }
    public boolean isRelativeFieldRequiredFill() {
        return mRelativeFieldRequiredFill;
    }
    public void setRelativeFieldRequiredFill(boolean required) {
        this.mRelativeFieldRequiredFill = required;
    }
    /**
     * Chooses the rule once. The auto-calculated channel rule wins when the lessee setting enables
     * it and MS543 reports this field as one of its inputs. Otherwise the "RelativeFieldConfig"
     * entry of the content control map is parsed.
     */
    @NonNull
    public RelativeFieldConfig getRelativeFieldConfig() {
        if (mRelativeFieldConfig == null) {
            if(CM01_LesseeCM.isCustomerAddAutoCalcChannel() && MS543_CusChannlSettingEntity.DAO.isCustomerAddAutoCalcChannelRelativeField(this)){
                mRelativeFieldConfig = new RelativeFieldConfig4AutoCalcChannel();
                return mRelativeFieldConfig;
            }
            String relativeFieldConfigString = getContentControl2json().get("RelativeFieldConfig");
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(relativeFieldConfigString)) {
                try {
                    // The expected shape is an object whose "type" is TEXT or ITEM and whose
                    // "config" object is deserialized into the matching subclass, for example
                    // {"type":"TEXT","config":{"whenEmtpy":[...]}}.
                    JSONObject relativeFieldConfig = new JSONObject(relativeFieldConfigString);
                    String relativeFieldConfigType = TextUtils.valueOfNoNull(relativeFieldConfig.optString("type"));
                    switch (relativeFieldConfigType) {
                        case "TEXT":
                            mRelativeFieldConfig = JsonUtils.fromJson(TextUtils.valueOfNoNull(relativeFieldConfig.optJSONObject("config")), new RelativeFieldConfig4Text());
                            break;
                        case "ITEM":
                            mRelativeFieldConfig = JsonUtils.fromJson(TextUtils.valueOfNoNull(relativeFieldConfig.optJSONObject("config")), new RelativeFieldConfig4Item());
                            break;
                        default:
                            // Unknown types are only logged; the field stays null, so the base
                            // rule is used below.
                            LogEx.w("CM11.RelativeFieldConfig", "未知的类型", relativeFieldConfig.optString("type"), relativeFieldConfigString);
                    }
                } catch (Exception e) {
                    LogEx.w("CM11.RelativeFieldConfig", relativeFieldConfigString, e);
                }
            }
        }
        // The base RelativeFieldConfig has an empty refreshState, so fields without a rule still
        // meet the non-null contract and refreshing them does nothing.
        if(mRelativeFieldConfig == null) mRelativeFieldConfig = new RelativeFieldConfig();
        return mRelativeFieldConfig;
    }
    /**
     * Display text depends on the control type. Text-like controls show the stored text and single
     * choices show the selected label. Multi choices join labels with commas, and the date and
     * time types reformat the stored DB date-time. Photos show the first file path, and tree types
     * show the full path of the selected node.
     */
    @NonNull
    public String getInputValueForShow(){
        switch (getCtlTypeKeyAsInt()){
            case 1:
            case 4:
            case 6:
            case 7:
            case 12:
                return getHadInputOrChoiceValues().size() > 0 ? getHadInputOrChoiceValues().get(0) : "";
            case 2:
            case 5:
                return getSingleChoiceValue();
            case 3:
            case 11:
                return getMultiChoiceKeyValueEntity4DisplayString();
            case 8:
                // Numeric types 8, 9 and 10 format the stored value as a date, a time or both
                // through VSfaInnerClock, while getHadInputValue keeps returning the unformatted
                // stored text.
                return getHadInputOrChoiceValues().isEmpty() ? "" : VSfaInnerClock.getNewPatternFromDBDateTime(getHadInputOrChoiceValues().get(0), "yyyy-MM-dd");
            case 9:
                return getHadInputOrChoiceValues().isEmpty() ? "" : VSfaInnerClock.getNewPatternFromDBDateTime(getHadInputOrChoiceValues().get(0), "HH:mm");
            case 10:
                return getHadInputOrChoiceValues().isEmpty() ? "" : VSfaInnerClock.getNewPatternFromDBDateTime(getHadInputOrChoiceValues().get(0), "yyyy-MM-dd HH:mm");
            default:
                // Keys with no numeric case arrive here and are matched against the string
                // constants instead.
                switch (TextUtils.valueOfNoNull(getCtlTypeKey())){
                    case CONTROL_TYPE_01_ONE_LINE_TEXT:
                    case CONTROL_TYPE_02_MULTI_LINE_TEXT:
                    case CONTROL_TYPE_18_统一社会信用代码:
                    case CONTROL_TYPE_04_坐标:
                        return getHadInputOrChoiceValues().size() > 0 ? getHadInputOrChoiceValues().get(0) : "";
                    case CONTROL_TYPE_10_CUSTOMER_类型:
                    case CONTROL_TYPE_10_经销商_类型:
                    case CONTROL_TYPE_09_CUSTOMER_等级:
                    case CONTROL_TYPE_09_经销商_等级:
                    case CONTROL_TYPE_13_CUSTOMER_片区:
                    case CONTROL_TYPE_14_结款类型:
                        return getSingleChoiceValue();
                    case CONTROL_TYPE_03_图片:
                        if(getHadTakedPhotos().size() == 0) return "";
                        return getHadTakedPhotos().get(0).getOriginalPath();
                    case CONTROL_TYPE_11_CUSTOMER_经销商_多选:
                    case CONTROL_TYPE_12_CUSTOMER_线路_多选:
                        return getMultiChoiceKeyValueEntity4DisplayString();
                    case CONTROL_TYPE_11_CUSTOMER_经销商_单选:
                    case CONTROL_TYPE_12_CUSTOMER_线路_单选:
                        return getSingleChoiceValue();
                    case CONTROL_TYPE_05_组织架构:
                    case CONTROL_TYPE_06_行政区域:
                    case CONTROL_TYPE_07_CUSTOMER_连锁:
                    case CONTROL_TYPE_08_CUSTOMER_渠道:
                    case CONTROL_TYPE_15_消费场景:
                    case CONTROL_TYPE_16_经营范围:
                    case CONTROL_TYPE_17_TREE:
                        // Tree controls resolve the selected key in the lazily built node map. On
                        // a miss, the caches are dropped and rebuilt once; if the key is still
                        // unknown, the raw key is shown instead of an empty string.
                        if(TextUtils.isEmptyOrOnlyWhiteSpace(getSingleChoiceKey())) return "";
                        TreeNode treeNode = getTreeNodeMap().get(getSingleChoiceKey());
                        if(treeNode == null){
                            resetTreeNodeMapAndList();
                            treeNode = getTreeNodeMap().get(getSingleChoiceKey());
                            if(treeNode == null) return getSingleChoiceKey();
                        }
                        return TreeNode.getFullTreeNodePathDisplayString(treeNode);
                    case CONTROL_TYPE_19_组分割线:
                        return "";
                    default:
                        // Unknown types are logged and shown as an empty string.
                        LogEx.w("CustomerCPREntity", "getInputValueForShow", "未知客户动态属性", getCtlTypeKey(), "getControlType", getCtlTypeKeyAsInt());
                        return "";
                }
        }
    }
    /**
     * Builds the string to store. Text-like and date/time types give their raw text, and single
     * choice types give the selected key. Multi choice types give comma-joined keys, and photos
     * give the first photo's path. RelativeFieldConfig4Item and RelativeFieldConfig4Text compare
     * against this string.
     */
    @NonNull
    public String getHadInputValue(){
        switch (getCtlTypeKeyAsInt()){
            case 1:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
                return getHadInputOrChoiceValues().size() > 0 ? getHadInputOrChoiceValues().get(0) : "";
            case 2:
            case 5:
                return getSingleChoiceKey();
            case 3:
            case 11:
                return getMultiChoiceKeyValueEntity4SaveString();
            default:
                // Keys with no numeric case are matched by name here; every tree type stores only
                // its selected key.
                switch (TextUtils.valueOfNoNull(getCtlTypeKey())){
                    case CONTROL_TYPE_01_ONE_LINE_TEXT:
                    case CONTROL_TYPE_02_MULTI_LINE_TEXT:
                    case CONTROL_TYPE_18_统一社会信用代码:
                    case CONTROL_TYPE_04_坐标:
                        return getHadInputOrChoiceValues().size() > 0 ? getHadInputOrChoiceValues().get(0) : "";
                    case CONTROL_TYPE_10_CUSTOMER_类型:
                    case CONTROL_TYPE_10_经销商_类型:
                    case CONTROL_TYPE_09_CUSTOMER_等级:
                    case CONTROL_TYPE_09_经销商_等级:
                    case CONTROL_TYPE_13_CUSTOMER_片区:
                    case CONTROL_TYPE_14_结款类型:
                    case CONTROL_TYPE_11_CUSTOMER_经销商_单选:
                    case CONTROL_TYPE_12_CUSTOMER_线路_单选:
                    case CONTROL_TYPE_15_消费场景:
                    case CONTROL_TYPE_16_经营范围:
                    case CONTROL_TYPE_07_CUSTOMER_连锁:
                    case CONTROL_TYPE_05_组织架构:
                    case CONTROL_TYPE_06_行政区域:
                    case CONTROL_TYPE_08_CUSTOMER_渠道:
                    case CONTROL_TYPE_17_TREE:
                        return getSingleChoiceKey();
                    case CONTROL_TYPE_19_组分割线:
                        return "";
                    case CONTROL_TYPE_03_图片:
                        if(getHadTakedPhotos().size() == 0) return "";
                        return getHadTakedPhotos().get(0).getOriginalPath();
                    case CONTROL_TYPE_11_CUSTOMER_经销商_多选:
                    case CONTROL_TYPE_12_CUSTOMER_线路_多选:
                        return getMultiChoiceKeyValueEntity4SaveString();
                    default:
                        // Unknown types are logged and saved as an empty string.
                        LogEx.w("CustomerCPREntity", "getHadInputValue", "未知客户动态属性", getCtlTypeKey(), "getControlType", getCtlTypeKeyAsInt());
                        return "";
                }
        }
    }

    /**
     * 按控件类型把保存的值还原为输入值或已选项，并刷新可选项列表
     */
    public void setHadInputOrAddOrRemoveChoiceValue(String value,CustomerAddOrEditMode customerAddOrEditMode) {
        switch (getCtlTypeKeyAsInt()){
            case 1:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
                // Text-like numeric types replace the single stored text, and a blank value leaves
                // it empty.
                mMultiChoiceValues.clear();
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(value)) mMultiChoiceValues.add(value);
                break;
            case 2:
            case 5:
                // Single choice codes come from the lessee code category: the label is looked up
                // in SCM04_LesseeKey and is null when the key is not in that category.
                if (!TextUtils.isEmpty(value)) {
                    setSingleChoiceKeyValueEntity(value, SCM04_LesseeKey.getKeyValues(getLesseeCodeCategory()).get(value));
                }
                List<KeyValueEntity> values2 = convertCategoryListString2KeyValue();
                Map<String, String> map2 = getChoiceArray();
                // Options are replaced only when the new source has entries, so an empty source
                // keeps the previous option list. The branches below repeat this pattern.
                if(map2.size() > 0) {
                    values2.clear();
                }
                for (String key : map2.keySet()) {
                    values2.add(new KeyValueEntity(key, map2.get(key)));
                }
                break;
            case 3:
            case 11:
                Map<String, String> categoryMap = SCM04_LesseeKey.getKeyValues(getLesseeCodeCategory());
                if (!TextUtils.isEmpty(value)) {
                    // A saved multi choice is a comma-separated key list, and keys unknown to the
                    // category are dropped. For example, "a,b,x" with only a and b known selects
                    // two items.
                    String[] idArray = value.split(",");
                    if (idArray.length > 0) {
                        List<KeyValueEntity> channels = getMultiChoiceKeyValueEntity();
                        channels.clear();
                        for (String id : idArray) {
                            if (categoryMap.containsKey(id)) {
                                channels.add(new KeyValueEntity(id, categoryMap.get(id)));
                            }
                        }
                    }
                }
                List<KeyValueEntity> values3 = convertCategoryListString2KeyValue();
                if(categoryMap.size() > 0) {
                    values3.clear();
                }
                for (String key : categoryMap.keySet()) {
                    values3.add(new KeyValueEntity(key, categoryMap.get(key)));
                }
                break;
            default:
                // DefValue is used below only in add mode, to preselect an option whose label
                // contains it.
                String DefaultValue = getDefValue();
                switch (TextUtils.valueOfNoNull(getCtlTypeKey())) {
                    case CONTROL_TYPE_01_ONE_LINE_TEXT:
                    case CONTROL_TYPE_02_MULTI_LINE_TEXT:
                    case CONTROL_TYPE_18_统一社会信用代码:
                    case CONTROL_TYPE_04_坐标:
                        mMultiChoiceValues.clear();
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
                            mMultiChoiceValues.add(value);
                        }
                        break;
                    case CONTROL_TYPE_17_TREE:
                        if (!TextUtils.isEmpty(value)) {
                            // Tree labels for the field's own code category come from a cached
                            // lookup in SCM05_LesseeTreeKey.
                            setSingleChoiceKeyValueEntity(value, SCM05_LesseeTreeKey.getValueByKeyCacheFirst(getLesseeCodeCategory(), value));
                        }
                        break;
                    case CONTROL_TYPE_11_CUSTOMER_经销商_多选:
                    case CONTROL_TYPE_11_CUSTOMER_经销商_单选:
                        String[] wholesalerIds;
                        Map<String, String> wholesalerAll = CustomerEntity.CustomerDao.getAllDealerAsMap();
                        if (!TextUtils.isEmpty(value)) {
                            wholesalerIds = value.split(",");
                            // A single dealer keeps only the first id found among all dealers. A
                            // multi dealer keeps every known id in saved order. The option list is
                            // always every dealer.
                            if (CM11_BasiceDataConfigEntity.CONTROL_TYPE_11_CUSTOMER_经销商_单选.equals(getCtlTypeKey())) {
                                for (String id : wholesalerIds) {
                                    if (wholesalerAll.containsKey(id)) {
                                        setSingleChoiceKeyValueEntity(id, wholesalerAll.get(id));
                                        break;
                                    }
                                }
                            } else {
                                if (wholesalerIds.length > 0) {
                                    List<KeyValueEntity> wholesalers = getMultiChoiceKeyValueEntity();
                                    wholesalers.clear();
                                    for (String id : wholesalerIds) {
                                        if (wholesalerAll.containsKey(id)) {
                                            wholesalers.add(new KeyValueEntity(id, wholesalerAll.get(id)));
                                        }
                                    }
                                }
                            }
                        }
                        List<KeyValueEntity> values = convertCategoryListString2KeyValue();
                        if(wholesalerAll.size() > 0){
                            values.clear();
                        }
                        for (String key: wholesalerAll.keySet()
                        ) {
                            values.add(new KeyValueEntity(key,wholesalerAll.get(key)));
                        }
                        break;
                    case CONTROL_TYPE_12_CUSTOMER_线路_多选:
                    case CONTROL_TYPE_12_CUSTOMER_线路_单选:
                        // Options are every route from the route DAO, keyed by TID with the route
                        // name as the label.
                        List<MS20_Route_Entity> mRoutes = new MS20_Route_Entity.Dao(VSfaApplication.getInstance()).getRouteList();
                        if(mRoutes.size() > 0){
                            convertCategoryListString2KeyValue().clear();
                        }
                        for(MS20_Route_Entity entity : mRoutes){
                            convertCategoryListString2KeyValue().add(new KeyValueEntity(entity.getTID(), entity.getRouteName()));
                        }
                        // The saved value is passed whole as the SQL argument. The query runs even
                        // for an empty value, but its rows become the selection only when the
                        // value is non-empty, and rows with blank names are skipped.
                        Map<String, String> map1 = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_routeName_by_id, new Object[]{value}));
                        if (!TextUtils.isEmpty(value)) {
                            List<KeyValueEntity> channels = getMultiChoiceKeyValueEntity();
                            if (channels.size() > 0) {
                                channels.clear();
                            }
                            for (Map.Entry<String, String> entity : map1.entrySet()) {
                                if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getValue())) {
                                    channels.add(new KeyValueEntity(entity.getKey(), entity.getValue()));
                                }
                            }
                        }
                        break;
                    case CONTROL_TYPE_03_图片:
                        // For the field named "CustormerImage", the value is an id passed to the
                        // customer photo DAO. Each photo with a URL becomes a panel entry, and the
                        // current photos are replaced only when at least one was found.
                        if(getFieldName().equals("CustormerImage")){
                            if(!TextUtils.isEmpty(value)){
                                TS25_CustomerPicEntity.CustomerPicEntityDao photoBLL = new TS25_CustomerPicEntity.CustomerPicEntityDao(VSfaApplication.getInstance());
                                List<TS25_CustomerPicEntity> customerPicEntities  = photoBLL.getCustomerPhotosByID(value);
                                List<PhotoPanelEntity> photos = getHadTakedPhotos();
                                List<PhotoPanelEntity> photosNew = new ArrayList<>();
                                for(TS25_CustomerPicEntity photo : customerPicEntities){
                                    if (!TextUtils.isEmpty(photo.getPhotoURL())) {
                                        PhotoPanelEntity photoEntity = new PhotoPanelEntity();
                                        photoEntity.setOriginalPath(photo.getPhotoURL());
                                        photosNew.add(photoEntity);
                                    }
                                }
                                if(photosNew.size() > 0) {
                                    photos.clear();
                                }
                                photos.addAll(photosNew);
                            }
                        } else{
                            // Other photo fields store a file name that is appended to the image
                            // folder path, so "a.jpg" becomes that folder path followed by
                            // "a.jpg". An empty value clears the photos.
                            List<PhotoPanelEntity> photos = getHadTakedPhotos();
                            if (!TextUtils.isEmpty(value)) {
                                if(photos.size() > 0){
                                    photos.clear();
                                }
                                PhotoPanelEntity photoEntity = new PhotoPanelEntity();
                                photoEntity.setOriginalPath(VSfaConfig.getImageSDFolderPath() + value);
                                photos.add(photoEntity);
                            } else {
                                photos.clear();
                            }
                        }
                        break;
                    // Organization values are not restored in this method.
                    case CONTROL_TYPE_05_组织架构:
                        break;
                    case CONTROL_TYPE_06_行政区域:
                        if (!TextUtils.isEmpty(value)) {
                            setSingleChoiceKeyValueEntity(value, StateRegionTreeEntityV2.Dao.getStateRegionName(value));
                        }
                        break;
                    case CONTROL_TYPE_07_CUSTOMER_连锁:
                        if (!TextUtils.isEmpty(value)) {
                            setSingleChoiceKeyValueEntity(value, CustomerEntity.CustomerDao.getChainStoreNameByKey(value));
                        }
                        break;
                    case CONTROL_TYPE_08_CUSTOMER_渠道:
                        if (!TextUtils.isEmpty(value)) {
                            setSingleChoiceKeyValueEntity(value, CustomerEntity.CustomerDao.getChannelNameByKey(value));
                        }
                        break;
                    case CONTROL_TYPE_09_经销商_等级:
                    case CONTROL_TYPE_09_CUSTOMER_等级:
                        List<KeyValueEntity> keyValueEntities = convertCategoryListString2KeyValue();
                        Map<String, String> levels;
                            if (isJXS()) {
                                levels = CustomerEntity.CustomerDao.getDealerLevels();
                            } else {
                                levels = CustomerEntity.CustomerDao.getCustomerLevels();
                            }
                        if(levels.size() > 0){
                            keyValueEntities.clear();
                        }
                            // Builds the level options. In add mode with a non-blank DefValue, it
                            // selects each option whose label contains DefValue, so with several
                            // matches the one the map yields last stays selected. Each selection
                            // also runs refreshState. A non-empty saved value is applied
                            // afterwards and overrides that default.
                            for (String level : levels.keySet()) {
                            keyValueEntities.add(new KeyValueEntity(level, levels.get(level)));
                            if(customerAddOrEditMode == CustomerAddOrEditMode.AddMode&&TextUtils.isNotEmptyAndNotOnlyWhiteSpace(DefaultValue)){
                                if(TextUtils.valueOfNoNull(levels.get(level)).contains(DefaultValue)){
                                    setSingleChoiceKeyValueEntity(level,levels.get(level));
                                }
                            }
                            }
                        if (!TextUtils.isEmpty(value)) {
                            setSingleChoiceKeyValueEntity(value, levels.get(value));
                        }
                        break;
                    case CONTROL_TYPE_10_经销商_类型:
                    case CONTROL_TYPE_10_CUSTOMER_类型:
                        List<KeyValueEntity> types = convertCategoryListString2KeyValue();
                        Map<String, String> typeMap;
                            if (isJXS()) {
                                typeMap = CustomerEntity.CustomerDao.getDealerType();
                            } else {
                                typeMap = CustomerEntity.CustomerDao.getCustomerType();
                            }
                        if(typeMap.size() > 0){
                            types.clear();
                        }
                            // Same pattern for types, with isJXS choosing between the dealer and
                            // customer type maps.
                            for (String type1 : typeMap.keySet()) {
                            types.add(new KeyValueEntity(type1, typeMap.get(type1)));
                            if(customerAddOrEditMode == CustomerAddOrEditMode.AddMode&&TextUtils.isNotEmptyAndNotOnlyWhiteSpace(DefaultValue)){
                                if(TextUtils.valueOfNoNull(typeMap.get(type1)).contains(DefaultValue)){
                                    setSingleChoiceKeyValueEntity(type1,typeMap.get(type1));
                                }
                            }
                            }
                        if (!TextUtils.isEmpty(value)) {
                            setSingleChoiceKeyValueEntity(value, typeMap.get(value));
                        }
                        break;
                    case CONTROL_TYPE_13_CUSTOMER_片区:
                        List<KeyValueEntity> blockArray = convertCategoryListString2KeyValue();
                        // Block options map keys to MS95_CustomerBlock records, and a null record
                        // gets an empty label. Here the default check only needs DefValue to be
                        // non-empty, so a whitespace-only DefValue can still match labels that
                        // contain it.
                        Map<String, MS95_CustomerBlock> blockArrays = new MS95_CustomerBlock.Dao(VSfaApplication.getInstance()).getCustomerBlockOptions();
                        if (blockArrays.size() > 0) {
                            blockArray.clear();
                        }
                        for (String key : blockArrays.keySet()) {
                            MS95_CustomerBlock customerBlock = blockArrays.get(key);
                            String value1 = customerBlock == null ? "" : customerBlock.getBlockName();
                            blockArray.add(new KeyValueEntity(key, value1));
                            if (customerAddOrEditMode == CustomerAddOrEditMode.AddMode && !TextUtils.isEmpty(DefaultValue)) {
                                if (value1.contains(DefaultValue)) {
                                    setSingleChoiceKeyValueEntity(key, value1);
                                }
                            }
                        }
                        if (!TextUtils.isEmpty(value)) {
                            MS95_CustomerBlock customerBlock = blockArrays.get(value);
                            setSingleChoiceKeyValueEntity(value, customerBlock != null ? customerBlock.getBlockName() : "");
                        }
                        break;
                    case CONTROL_TYPE_14_结款类型:
                        List<KeyValueEntity> payments = convertCategoryListString2KeyValue();
                        // Payment options come from system key group "C102" and follow the same
                        // add-mode default rule as levels and types.
                        Map<String, String> paymentsMap = SCM03_SystemKey.getKeyValues("C102");
                        if(paymentsMap.size() > 0){
                            payments.clear();
                        }
                        for (String type : paymentsMap.keySet()) {
                            payments.add(new KeyValueEntity(type, paymentsMap.get(type)));
                            if(customerAddOrEditMode == CustomerAddOrEditMode.AddMode&&TextUtils.isNotEmptyAndNotOnlyWhiteSpace(DefaultValue)){
                                if(TextUtils.valueOfNoNull(paymentsMap.get(type)).contains(DefaultValue)){
                                    setSingleChoiceKeyValueEntity(type,paymentsMap.get(type));
                                }
                            }
                        }
                        if (!TextUtils.isEmpty(value)) {
                            setSingleChoiceKeyValueEntity(value, paymentsMap.get(value));
                        }
                        break;
                    case CONTROL_TYPE_15_消费场景:
                        // These two tree types resolve labels in the fixed code categories "C406"
                        // and "C414" rather than the field's own category, the same categories
                        // getTreeNodeList loads for them.
                        if(!TextUtils.isEmpty(value)){
                            setSingleChoiceKeyValueEntity(value, SCM05_LesseeTreeKey.getValueByKeyCacheFirst("C406", value));
                        }
                        break;
                    case CONTROL_TYPE_16_经营范围:
                        if(!TextUtils.isEmpty(value)) {
                            setSingleChoiceKeyValueEntity(value, SCM05_LesseeTreeKey.getValueByKeyCacheFirst("C414", value));
                        }
                        break;
                    default:
                        // Unknown types are logged and change nothing, but the rule refresh below
                        // still runs.
                        LogEx.w("CustomerCPREntity", "setHadInputOrAddOrRemoveChoiceValue", "未知客户动态属性", getCtlTypeKey());
                }
        }
        // Runs after every branch so dependent fields follow the restored value. It has no effect
        // until initEnvironment has been called on the rule.
        getRelativeFieldConfig().refreshState();
    }

    /**
     * A single choice is the first item of the shared selection list, or null when nothing is
     * selected.
     */
    @Nullable
    public KeyValueEntity getSingleChoiceKeyValueEntity() {
        List<KeyValueEntity> list = getMultiChoiceKeyValueEntity();
        if (list == null || list.isEmpty()) return null;
        return list.get(0);
    }
    @NonNull
    public String getSingleChoiceKey() {
        KeyValueEntity keyValueEntity = getSingleChoiceKeyValueEntity();
        if(keyValueEntity == null) return "";
        return keyValueEntity.getKey();
    }
    @NonNull
    public String getSingleChoiceValue() {
        KeyValueEntity keyValueEntity = getSingleChoiceKeyValueEntity();
        if(keyValueEntity == null) return "";
        return keyValueEntity.getValue();
    }

    /**
     * Replaces the whole selection with at most one item, so passing null clears it, then
     * refreshes dependent fields.
     */
    public void setSingleChoiceKeyValueEntity(@Nullable KeyValueEntity keyValueEntity) {
        getMultiChoiceKeyValueEntity().clear();
        if (keyValueEntity != null) getMultiChoiceKeyValueEntity().add(keyValueEntity);

        getRelativeFieldConfig().refreshState();
    }
    public void setSingleChoiceKeyValueEntity(String key, String value) {
        setSingleChoiceKeyValueEntity(new KeyValueEntity(key, value));
    }

    /**
     * Toggles an item by key: an unselected key is appended and a selected key is removed, so
     * choosing "a" twice leaves nothing. Every toggle refreshes dependent fields.
     */
    public void addMultiChoiceItem(KeyValueEntity item){
        KeyValueEntity entity = getMultiChoiceItemByKey(item.getKey());
        if(entity == null){
            getMultiChoiceKeyValueEntity().add(item);
        } else {
            getMultiChoiceKeyValueEntity().remove(entity);
        }
        getRelativeFieldConfig().refreshState();
    }

    /**
     * Joins the selected keys with commas and cuts the trailing comma found by lastIndexOf, so
     * keys a and b give "a,b". No selection gives "".
     */
    @NonNull
    public String getMultiChoiceKeyValueEntity4SaveString(){
    StringBuilder builder = new StringBuilder();
        if(getMultiChoiceKeyValueEntity().size() == 0) {
            return "";
        }
        for (KeyValueEntity obj : getMultiChoiceKeyValueEntity())
        {
            builder.append(obj.getKey()).append(",");
        }
        int index = builder.toString().lastIndexOf(",");
        return builder.toString().subSequence(0,index).toString();
    }
    /**
     * Same join over labels, used for display. A null label is appended by StringBuilder as the
     * text "null".
     */
    @NonNull
    public String getMultiChoiceKeyValueEntity4DisplayString(){
        StringBuilder builder = new StringBuilder();
        if(getMultiChoiceKeyValueEntity().size() == 0) {
            return "";
        }
        for (KeyValueEntity obj : getMultiChoiceKeyValueEntity())
        {
            builder.append(obj.getValue()).append(",");
        }
        int index = builder.toString().lastIndexOf(",");
        return builder.toString().subSequence(0,index).toString();
    }

    //Tree
    @NonNull
    public Map<String,TreeNode> getTreeNodeMap(){
        // The map is filled as a side effect of building the list, so a null map triggers the list
        // build first.
        if(mTreeNodeMap == null){
            getTreeNodeList();
        }
        return mTreeNodeMap;
    }

    @NonNull
    public List<TreeNode> getTreeNodeList(){
        // Builds the node list once per entity and hands a fresh map to the DAO call, which fills
        // it with the nodes that getInputValueForShow looks up by selected key. Control types
        // without a tree get an empty list and an empty map.
        if(mTreeNodeList == null){
            mTreeNodeMap = new HashMap<>();
            switch (TextUtils.valueOfNoNull(getCtlTypeKey())) {
                case CONTROL_TYPE_17_TREE:
                    mTreeNodeList = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance()).getListByCode(getLesseeCodeCategory(), mTreeNodeMap);
                    break;
                case CONTROL_TYPE_15_消费场景:
                    mTreeNodeList = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance()).getListByCode("C406", mTreeNodeMap);
                    break;
                case CONTROL_TYPE_16_经营范围:
                    mTreeNodeList = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance()).getListByCode("C414", mTreeNodeMap);
                    break;
                case CONTROL_TYPE_07_CUSTOMER_连锁:
                    mTreeNodeList = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance()).getChainStoreList(mTreeNodeMap);
                    break;
                case CONTROL_TYPE_08_CUSTOMER_渠道:
                    mTreeNodeList = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance()).getChannelList(mTreeNodeMap);
                    break;
                case CONTROL_TYPE_05_组织架构:
                    mTreeNodeList = new SCM05_LesseeTreeEntity3.Dao(VSfaApplication.getInstance()).getListOrganizationEntity(mTreeNodeMap);
                    break;
                case CONTROL_TYPE_06_行政区域:
                    mTreeNodeList = new StateRegionTreeEntityV2.Dao(VSfaApplication.getInstance()).getListStateRegionEntity(mTreeNodeMap);
                    break;
                default:
                    mTreeNodeList = new ArrayList<>(0);
            }
        }
        return mTreeNodeList;
    }
    /**
     * Drops both caches together, so the next getTreeNodeList or getTreeNodeMap call queries
     * again. getInputValueForShow does this once when a selected key is missing.
     */
    public void resetTreeNodeMapAndList(){
        mTreeNodeMap = null;
        mTreeNodeList = null;
    }

    //EditTextWatcher
    @Nullable
    public CustomerCprTextWatcher getEditTextWatcher(){
        // Watcher attached to this field's text box, kept on the entity so it can be found again;
        // null until set.
        return mTextWatcher;
    }
    public void setEditTextWatcher(CustomerCprTextWatcher watcher){
        mTextWatcher = watcher;
    }

    //ChoiceItemView
    public void addChoiceItemView(View view) {
        // Created on first use with room for one view per option in getChoiceArray, which may run
        // that query.
        if(mChoiceItemViewArray == null) {
            mChoiceItemViewArray = new ArrayList<>(getChoiceArray().size());
        }
        // Adds a view only once, comparing with equals, so binding the same view again does not
        // duplicate it.
        if(!mChoiceItemViewArray.contains(view)) {

            mChoiceItemViewArray.add(view);
        }
    }
    @Nullable
    public List<View> getChoiceItemViews(){
        return mChoiceItemViewArray;
    }

    /**
     * Created lazily by getHadTakedPhotos and null until then.
     */
    private List<PhotoPanelEntity> PhotoList;
    /**
     * Text input storage, read at index 0 by getInputValueForShow and getHadInputValue.
     */
    private final ArrayList<String> mMultiChoiceValues = new ArrayList<>();
    /**
     * Shared single and multi selection list. It is final, so callers holding the reference see
     * every change.
     */
    private final List<KeyValueEntity> mMultiChoiceKeyValueEntity = new ArrayList<>();
    private boolean mRelativeFieldRequiredFill;

    /**
     * Memoized by getRelativeFieldConfig and never reset within this class.
     */
    private RelativeFieldConfig mRelativeFieldConfig;

    private Boolean isRelativeFieldCanEdit = null;

    private ArrayList<View> mChoiceItemViewArray;
    private Map<String, String> mMultChoiceStringMap;
    private ArrayList<KeyValueEntity> mMultiCodecategoryList;
    private Map<String, String> mContentControlMap;
    private CustomerCprTextWatcher mTextWatcher;
    private List<TreeNode> mTreeNodeList;
    private Map<String, TreeNode> mTreeNodeMap;

    /**
     * Called after a rule changes another field, so the screen can redraw that field.
     */
    public interface OnRelativeFieldValueChangedListener {
        void OnRelativeFieldValueChanged(CM11_BasiceDataConfigEntity entity);
    }

    /**
     * Base rule with no effect. The three environment fields are transient, which keeps them out
     * of the serialized form. They must be supplied at runtime through initEnvironment before any
     * subclass refreshState can act.
     */
    public static class RelativeFieldConfig {
        @Nullable
        protected transient CM11_BasiceDataConfigEntity mCM11Entity;
        @Nullable
        protected transient OnRelativeFieldValueChangedListener mOnRelativeFieldValueChangedListener;
        @Nullable
        protected transient Map<String, CM11_BasiceDataConfigEntity> mFieldNameAndCM11Map;
        /**
         * Gives the rule its owning field, all fields by field name and the change listener.
         * Subclasses return early from refreshState while any of these is null.
         */
        public void initEnvironment(CM11_BasiceDataConfigEntity cm11Entity, Map<String, CM11_BasiceDataConfigEntity> fieldNameAndCM11Map, OnRelativeFieldValueChangedListener onRelativeFieldValueChangedListener){
            this.mCM11Entity = cm11Entity;
            this.mFieldNameAndCM11Map = fieldNameAndCM11Map;
            this.mOnRelativeFieldValueChangedListener = onRelativeFieldValueChangedListener;
        }
        public void refreshState(){
        }
    }

    /**
     * Rule keyed on exact saved values: the first when entry whose value equals getHadInputValue
     * supplies the actions, and whenDefault is used when none match or the matching entry has no
     * then list.
     */
    public static class RelativeFieldConfig4Item extends RelativeFieldConfig {
        public List<RelativeFieldActionConfig> whenDefault;
        public List<RelativeFieldItemConfig> when;

        @Override
        public void refreshState() {
            if (mCM11Entity == null || mFieldNameAndCM11Map == null || mOnRelativeFieldValueChangedListener == null) {
                return;
            }
            List<RelativeFieldActionConfig> actionList = null;
            if (when != null && when.size() > 0) {
                for (RelativeFieldItemConfig itemConfig : when) {
                    // Uses the platform's null-safe TextUtils.equals, so input "A" matches a when
                    // entry whose value is "A" and the search stops there.
                    if (android.text.TextUtils.equals(mCM11Entity.getHadInputValue(), itemConfig.value)) {
                        actionList = itemConfig.then;
                        break;
                    }
                }
            }
            if (actionList == null) {
                actionList = whenDefault;
            }
            if (actionList == null || actionList.isEmpty()) {
                return;
            }
            // Each action looks up its target by fieldName and skips unknown names. A target
            // counts as enabled for any action other than the disabled literal, and as required
            // only for the required literal.
            for (RelativeFieldActionConfig actionConfig : actionList) {
                CM11_BasiceDataConfigEntity cm11 = mFieldNameAndCM11Map.get(actionConfig.fieldName);
                if (cm11 == null) continue;
                cm11.setRelativeFieldCanEdit(actionConfig.isEnabled());
                cm11.setRelativeFieldRequiredFill(actionConfig.IsRequired());
                // Input is cleared when the action disables the field, and also whenever the
                // action is not the required one, so only required targets keep their value.
                if (actionConfig.isDisabled()) cm11.clearInputValue();
                if (!actionConfig.IsRequired()) cm11.clearInputValue();
                // The listener fires once for each target that was found.
                mOnRelativeFieldValueChangedListener.OnRelativeFieldValueChanged(cm11);
            }
        }
    }
    /**
     * Rule used when the lessee auto-calculates the channel: any refresh recomputes the "Channel"
     * field's selection from all fields through MS543_CusChannlSettingEntity.DAO.getChannlKey and
     * notifies the listener.
     */
    public static class RelativeFieldConfig4AutoCalcChannel extends RelativeFieldConfig{
        @Override
        public void refreshState() {
            if (mCM11Entity == null || mFieldNameAndCM11Map == null || mOnRelativeFieldValueChangedListener == null) {
                return;
            }

            CM11_BasiceDataConfigEntity channel = mFieldNameAndCM11Map.get("Channel");
            if (channel == null) return;

            // setSingleChoiceKeyValueEntity replaces the channel selection, clearing it if the
            // computed entry is null, and then runs the channel field's own refreshState.
            channel.setSingleChoiceKeyValueEntity(MS543_CusChannlSettingEntity.DAO.getChannlKey(mFieldNameAndCM11Map));
            mOnRelativeFieldValueChangedListener.OnRelativeFieldValueChanged(channel);
        }
    }

    /**
     * Rule keyed on emptiness: blank or whitespace-only input uses whenEmtpy and anything else
     * uses whenNotEmtpy. Unlike the item rule, it only sets flags and never clears the target's
     * input.
     */
    public static class RelativeFieldConfig4Text extends RelativeFieldConfig {
        public List<RelativeFieldActionConfig> whenEmtpy;
        public List<RelativeFieldActionConfig> whenNotEmtpy;

        @Override
        public void refreshState() {
            if (mCM11Entity == null || mFieldNameAndCM11Map == null || mOnRelativeFieldValueChangedListener == null) {
                return;
            }
            List<RelativeFieldActionConfig> actionList = null;
            if (TextUtils.isEmptyOrOnlyWhiteSpace(mCM11Entity.getHadInputValue()))
                actionList = whenEmtpy;
            else
                actionList = whenNotEmtpy;

            if (actionList == null || actionList.isEmpty()) {
                return;
            }
            for (RelativeFieldActionConfig actionConfig : actionList) {
                CM11_BasiceDataConfigEntity cm11 = mFieldNameAndCM11Map.get(actionConfig.fieldName);
                if (cm11 == null) continue;
                cm11.setRelativeFieldCanEdit(actionConfig.isEnabled());
                cm11.setRelativeFieldRequiredFill(actionConfig.IsRequired());
                mOnRelativeFieldValueChangedListener.OnRelativeFieldValueChanged(cm11);
            }
        }
    }

    /**
     * One when entry: the exact saved value to match and the actions to apply when it matches.
     */
    public static class RelativeFieldItemConfig {
        public List<RelativeFieldActionConfig> then;
        public String value;
    }

    /**
     * Target field name and action text, filled from the "config" JSON; only fieldName is public,
     * while action is read through the three checks below.
     */
    public static class RelativeFieldActionConfig {
        public String fieldName;
        String action;

        /**
         * Compared with the literal text, so null or any other action text does not count as
         * disabled.
         */
        public boolean isDisabled() {
            return "不可用".equals(action);
        }

        /**
         * Only the exact required literal counts, so the disabled literal and null are both not
         * required.
         */
        public boolean IsRequired() {
            return "必填".equals(action);
        }

        /**
         * Any action other than the disabled literal enables the target, including the required
         * literal and null.
         */
        public boolean isEnabled() {
            return !isDisabled();
        }
    }
}
