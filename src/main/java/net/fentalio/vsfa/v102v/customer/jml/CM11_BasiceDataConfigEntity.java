/*
 * Models one configurable customer form field: its configuration row, read through BaseEntity
 * values, plus the input the user has given for it. setHadInputOrAddOrRemoveChoiceValue takes a
 * stored value and, by control type, fills the entered text, the selected key/value entries or the
 * photos, and loads the option lists from the database. Radio and check box callbacks then change
 * the selection. getHadInputValue turns the state back into the string to store, and
 * getInputValueForShow turns it into display text. Single and multi choice share one selection
 * list, and the choice map, content-control map and tree nodes are built on first call and cached.
 */
package net.fentalio.vsfa.v102v.customer.jml;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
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
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS20_Route_Entity;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity2;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity3;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.TS25_CustomerPicEntity;
import net.fentalio.vsfa.v102v.customer.cpr.CustomerAddOrEditMode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the compound-button target: radio and check box callbacks arrive in
 * setCustomerChecked and setCheckBoxCheck and change the shared selection list.
 */
public class CM11_BasiceDataConfigEntity extends BaseEntity implements RadioButtonEx.CustomerCprCompoundButton {

    /**
     * Control type keys matched against getCtlTypeKey; the two route keys are passed through
     * CM01_LesseeCM before any matching.
     */
    public static final String CONTROL_TYPE_01_ONE_LINE_TEXT = "oneLineText";
    public static final String CONTROL_TYPE_02_MULTI_LINE_TEXT = "multiLineText";
    public static final String CONTROL_TYPE_03_图片 = "pic";
    public static final String CONTROL_TYPE_04_坐标 = "map";
    public static final String CONTROL_TYPE_05_组织架构 = "ORG";
    public static final String CONTROL_TYPE_06_行政区域 = "XZQY";
    public static final String CONTROL_TYPE_07_CUSTOMER_连锁 = "CusLS";
    public static final String CONTROL_TYPE_08_CUSTOMER_渠道 = "CusQD";
    public static final String CONTROL_TYPE_09_CUSTOMER_等级 = "CusDJ";
    public static final String CONTROL_TYPE_10_CUSTOMER_类型 = "CusLX";
    public static final String CONTROL_TYPE_11_CUSTOMER_经销商 = "CusJXS";
    public static final String CONTROL_TYPE_11_CUSTOMER_经销商_多选 = "MultiCusJXS";
    public static final String CONTROL_TYPE_12_CUSTOMER_线路_多选 = "CusRoute";
    public static final String CONTROL_TYPE_12_CUSTOMER_线路_单选 = "CusRouteSingle";

    /**
     * Names of content-control rules; getContentControl2json itself keeps whatever keys the JSON
     * setting holds.
     */
    public static final String CONTENT_CONTROL_TYPE2_REGEX = "regex";//正则
    public static final String CONTENT_CONTROL_TYPE3_MAXLENGTH = "maxLength";//最长
    public static final String CONTENT_CONTROL_TYPE4_MAINENGTH = "minLength";//最短
    public static final String CONTENT_CONTROL_TYPE5_MAXVALUE = "maxValue";//最大值
    public static final String CONTENT_CONTROL_TYPE6_MINVALUE = "minValue";//最小值

    /**
     * Registers a rendered choice view so the choice views can be refreshed later. The first call
     * sizes the list by the number of choice options, which loads the code-category map if it is
     * not yet cached. A view already registered is not added twice.
     */
    public void addChoiceItemView(View view) {
        if (mChoiceItemViewArray == null) {
            mChoiceItemViewArray = new ArrayList<>(getChoiceArray().size());
        }
        if (!mChoiceItemViewArray.contains(view))
            mChoiceItemViewArray.add(view);
    }

     //region 首部 #Fields ==================================================================

    private final ArrayList<String> mMultiChoiceValues = new ArrayList<>();//输入的文本值

    /**
     * Selected key/value entries. Single-choice types use only the first entry, while multi-choice
     * types and check boxes use all of them.
     */
    private final List<KeyValueEntity> mMultiChoiceKeyValueEntity = new ArrayList<>();//系统选择项 key:value

    /**
     * Option list built by setHadInputOrAddOrRemoveChoiceValue; created lazily by
     * convertCategoryListString2KeyValue and the same instance reused afterwards.
     */
    @Nullable//可能为NULL
    private ArrayList<KeyValueEntity> mMultiCodecategoryList;

    /**
     * Filled once by getChoiceArray and then reused for the life of the instance.
     */
    @Nullable//可能为NULL
    private Map<String, String> mMultChoiceStringMap;//本字段（LesseeCodeCategory）控制的枚举项（key:显示文本）

    @Nullable//可能为NULL
    private ArrayList<View> mChoiceItemViewArray;//这是用于刷新单选框、复选框的用途的
    /**
     * Cache for getContentControl2json, kept even when parsing failed.
     */
    @Nullable//可能为NULL
    private Map<String, String> mContentControlMap;

    private boolean mRelativeFieldRequiredFill;

    /**
     * Boxed so it can hold null, which is its starting value.
     */
    private Boolean isRelativeFieldCanEdit = null;

    //endregion 首部 #Fields

    //region #字段定义 1.DBMappingField ============================================================

    /**
     * 控件类型
     * 单行文本  oneLineText
     * 多行文本 multiLineText
     * 图片 pic
     * 坐标 map
     * 组织架构 ORG
     * 行政区域 XZQY
     * 线路类型会按配置转换成实际使用的类型
     */
    @NonNull
    public String getCtlTypeKey() {
        // Reads the raw key, never null. Only the two route keys are handed to CM01_LesseeCM for
        // conversion, and every other key is returned as stored, so callers switching on the
        // result see the converted route key rather than the one in the row.
        String ctlTypeKey = getValueNoNull("CtlTypeKey");
        switch (ctlTypeKey) {
            case "CusRoute":
            case "CusRouteSingle":
                return CM01_LesseeCM.getCustomerCM11BasicDataConfigControlType12RouteForceTypeKey(ctlTypeKey);
            default:
                return ctlTypeKey;
        }
    }

    /**
     * Numeric codes such as "2" or "11" select the numeric branches elsewhere in this class; the
     * -1 fallback is what those switches send to their default branch.
     */
    public int getCtlTypeKeyAsInt() {
        return Utils.obj2int(getCtlTypeKey(), -1);
    }

    /**
     * 标签文本，去掉中英文冒号
     */
    public String getLableText() {
        // Both the ASCII colon and the full-width colon are removed anywhere in the text, so
        // "Name:" and "Name：" both become "Name".
        return getValueNoNull("LableText").replace(":", "").replace("：", "");
    }

    /**
     * 默认值
     * 说明：控件的默认值
     */
    public String getDefValue() {
        return getValue("DefValue");
    }

    /**
     * 字段名
     */
    @NonNull
    public String getFieldName() {
        return getValueNoNull("FieldName");
    }

    /**
     * 启用标志
     * 说明：控制组件是否显示，默认显示
     */
    public boolean getIsCanBeAddApp() {
        // A missing value falls back to 1 through Utils.obj2int, so the field is shown unless the
        // row holds a different number such as 0.
        return Utils.obj2int(getValue("IsCanBeAddApp"), 1) == 1;
    }

    public void setIsCanBeAddApp(String value) {
        setValue("IsCanBeAddApp", value);
    }

    /**
     * 是否可编辑
     */
    public boolean getIsCanBeEditedApp() {
        // Only the exact string "1" enables editing; null, empty or any other text gives false,
        // the opposite default to getIsCanBeAddApp.
        return "1".equals(getValue("IsCanBeEditedApp"));
    }

    public void setIsCanBeEditedApp(String value) {
        setValue("IsCanBeEditedApp", value);
    }

    /**
     * 是否必输
     */
    public String getIsRequiredFill() {
        // Returned raw, unlike the boolean flags, so callers interpret the stored string
        // themselves.
        return getValue("IsRequiredFill");
    }

    /**
     * 控件只读模式
     */
    public boolean isReadOnlyMode() {
        // Only "1" counts, and setReadOnlyMode writes "1" or "0", so the two round-trip.
        return "1".equals(getValue("ReadOnly"));
    }

    public void setReadOnlyMode(boolean readOnly) {
        setValue("ReadOnly", readOnly ? "1" : "0");
    }

    /**
     * 按控件类型写入已输入或已选择的值，并加载可选项
     */
    public void setHadInputOrAddOrRemoveChoiceValue(String value, CustomerAddOrEditMode addOrEditMode) {
        // value is the stored form of the field: free text for text types, a key or
        // comma-separated keys for choice types, and a customer ID or a file name for pictures.
        // Numeric codes are tried first. Named keys reach the default branch, which switches on
        // the key string.
        switch (getCtlTypeKeyAsInt()) {
            case 1:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
                // Text-like numeric codes hold at most one value: the list is emptied first, and a
                // blank or whitespace-only value leaves it empty.
                mMultiChoiceValues.clear();
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(value))
                    mMultiChoiceValues.add(value);
                break;
            case 2:
            case 5:
                // The display text comes from SCM04_LesseeKey for this field's code category and
                // is null when the key is missing there, but the key is still selected.
                if (!TextUtils.isEmpty(value))
                    setSingleChoiceKeyValueEntity(value, SCM04_LesseeKey.getKeyValues(getLesseeCodeCategory()).get(value));
                // The option list is replaced only when the category map has entries; with an
                // empty map the earlier options stay and the loop adds nothing.
                List<KeyValueEntity> categoryList = convertCategoryListString2KeyValue();
                Map<String, String> categoryMap = getChoiceArray();
                if (categoryMap.size() > 0)
                    categoryList.clear();
                for (String key : categoryMap.keySet()) {
                    categoryList.add(new KeyValueEntity(key, categoryMap.get(key)));
                }
                break;
            case 3:
            case 11:
                // value holds comma-separated keys, and only keys found in the category map are
                // kept, so "A,B,X" with options A and B selects A and B. The previous selection is
                // cleared only for a non-empty value, so an empty value keeps it.
                Map<String, String> categoryStringMap = SCM04_LesseeKey.getKeyValues(getLesseeCodeCategory());
                if (!TextUtils.isEmpty(value)) {
                    String[] split = value.split(",");
                    if (split.length > 0) {
                        List<KeyValueEntity> selectedList = getMultiChoiceKeyValueEntity();
                        selectedList.clear();
                        for (String selectedKey : split) {
                            if (categoryStringMap.containsKey(selectedKey))
                                selectedList.add(new KeyValueEntity(selectedKey, categoryStringMap.get(selectedKey)));
                        }
                    }
                }

                List<KeyValueEntity> keyValueList = convertCategoryListString2KeyValue();
                if (categoryStringMap.size() > 0)
                    keyValueList.clear();
                for (String key : categoryStringMap.keySet()) {
                    keyValueList.add(new KeyValueEntity(key, categoryStringMap.get(key)));
                }
                break;
            default:
                // Read once here; only the level and type branches use the default.
                String defValue2 = getDefValue();
                switch (TextUtils.valueOfNoNull(getCtlTypeKey())) {
                    case CONTROL_TYPE_02_MULTI_LINE_TEXT:
                    case CONTROL_TYPE_04_坐标:
                    case CONTROL_TYPE_01_ONE_LINE_TEXT:
                        mMultiChoiceValues.clear();
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(value))
                            mMultiChoiceValues.add(value);
                        break;
                    case CONTROL_TYPE_05_组织架构:
                        // The organization list is replaced only when the query returns rows, the
                        // same rule the option lists follow.
                        List<SCM05_LesseeTreeEntity2> cprEntities_organization = new SCM05_LesseeTreeEntity2.DAO(VSfaApplication.getInstance()).getListOrganizationEntity();
                        List<SCM05_LesseeTreeEntity2> cpOrganization = getListOrganizationTree();
                        if (cprEntities_organization.size() > 0)
                            cpOrganization.clear();
                        cpOrganization.addAll(cprEntities_organization);
                        break;
                    case "pic":
                        // For the customer image field, value is a customer ID whose photo rows
                        // are loaded. Rows with an empty URL are skipped, and the held photos are
                        // replaced only if at least one usable URL remains, so an empty value or
                        // no usable rows keeps the current photos.
                        if (getFieldName().equals("CustormerImage")) {
                            if (TextUtils.isEmpty(value))
                                break;
                            List<TS25_CustomerPicEntity> customerPhotos = new TS25_CustomerPicEntity.CustomerPicEntityDao(VSfaApplication.getInstance())
                                    .getCustomerPhotosByID(value);
                            List<PhotoPanelEntity> hadTakedPhotos = getHadTakedPhotos();
                            List<PhotoPanelEntity> entities = new ArrayList<>();
                            for (TS25_CustomerPicEntity customerPhoto : customerPhotos) {
                                if (TextUtils.isEmpty(customerPhoto.getPhotoURL()))
                                    continue;
                                PhotoPanelEntity photoPanelEntity = new PhotoPanelEntity();
                                photoPanelEntity.setOriginalPath(customerPhoto.getPhotoURL());
                                entities.add(photoPanelEntity);
                            }
                            if (entities.size() > 0)
                                hadTakedPhotos.clear();
                            hadTakedPhotos.addAll(entities);
                        } else {
                            // For other picture fields, value is a file name. A non-empty name
                            // replaces the held photos with one entry whose path is the image
                            // folder path plus that name, and an empty name clears them.
                            List<PhotoPanelEntity> hadTakedPhotos = getHadTakedPhotos();
                            if (!TextUtils.isEmpty(value)) {
                                if (hadTakedPhotos.size() > 0)
                                    hadTakedPhotos.clear();
                                PhotoPanelEntity photoPanelEntity = new PhotoPanelEntity();
                                photoPanelEntity.setOriginalPath(VSfaConfig.getImageSDFolderPath() + value);
                                hadTakedPhotos.add(photoPanelEntity);
                            } else {
                                hadTakedPhotos.clear();
                            }
                        }
                        break;
                    case CONTROL_TYPE_06_行政区域:
                        if (!TextUtils.isEmpty(value)) {
                            // Only the selection is set here; the region options come from
                            // getTreeNodeList instead.
                            setSingleChoiceKeyValueEntity(value, StateRegionTreeEntityV2.Dao.getStateRegionName(value));
                        }
                        break;
                    case CONTROL_TYPE_07_CUSTOMER_连锁://客户_连锁
                        // The selection uses the chain-store name looked up for the key; the full
                        // chain-store list then replaces the held one only when it has rows.
                        if (!TextUtils.isEmpty(value))
                            setSingleChoiceKeyValueEntity(value, CustomerEntity.CustomerDao.getChainStoreNameByKey(value));
                        ProductPinLeiOrFenLeiEntity.Dao chainStoreDao = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
                        List<ProductPinLeiOrFenLeiEntity> chainStoreList = getListChainStore();
                        List<ProductPinLeiOrFenLeiEntity> allChainStoreList = chainStoreDao.getChainStoreList();
                        if (allChainStoreList.size() > 0)
                            chainStoreList.clear();
                        chainStoreList.addAll(allChainStoreList);
                        break;
                    case CONTROL_TYPE_08_CUSTOMER_渠道://客户_渠道
                        // Same pattern as the chain-store branch, using channel names and the
                        // channel list.
                        if (!TextUtils.isEmpty(value))
                            setSingleChoiceKeyValueEntity(value, CustomerEntity.CustomerDao.getChannelNameByKey(value));
                        ProductPinLeiOrFenLeiEntity.Dao channelDao = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
                        List<ProductPinLeiOrFenLeiEntity> channelList = getListChannel();
                        List<ProductPinLeiOrFenLeiEntity> allChannelList = channelDao.getChannelList();
                        if (allChannelList.size() > 0)
                            channelList.clear();
                        channelList.addAll(allChannelList);
                        break;
                    case CONTROL_TYPE_09_CUSTOMER_等级://客户_等级
                        // Levels become the option list. In add mode with a non-blank default,
                        // each level whose display text contains the default text is selected,
                        // each match replacing the one before, so the last match in the map's
                        // iteration order wins. A non-empty value is applied afterwards and
                        // overrides it.
                        List<KeyValueEntity> codecategoryList = convertCategoryListString2KeyValue();
                        Map<String, String> levelsMap = CustomerEntity.CustomerDao.getCustomerLevels();
                        if (levelsMap.size() > 0)
                            codecategoryList.clear();
                        for (String key : levelsMap.keySet()) {
                            codecategoryList.add(new KeyValueEntity(key, levelsMap.get(key)));
                            if (CustomerAddOrEditMode.AddMode == addOrEditMode
                                    && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(defValue2)//防止默认值为空不执行
                                    && TextUtils.valueOfNoNull(levelsMap.get(key)).contains(defValue2)) {
                                setSingleChoiceKeyValueEntity(key, levelsMap.get(key));
                            }
                        }
                        if (!TextUtils.isEmpty(value))
                            setSingleChoiceKeyValueEntity(value, levelsMap.get(value));
                        break;
                    case CONTROL_TYPE_10_CUSTOMER_类型://客户_类型
                        // Same rules as the level branch, using customer types.
                        List<KeyValueEntity> typesList = convertCategoryListString2KeyValue();
                        Map<String, String> typesMap = CustomerEntity.CustomerDao.getCustomerType();
                        if (typesMap.size() > 0)
                            typesList.clear();
                        for (String key : typesMap.keySet()) {
                            typesList.add(new KeyValueEntity(key, typesMap.get(key)));
                            if (CustomerAddOrEditMode.AddMode == addOrEditMode
                                    && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(defValue2)//防止默认值为空不执行
                                    && TextUtils.valueOfNoNull(typesMap.get(key)).contains(defValue2)) {
                                setSingleChoiceKeyValueEntity(key, typesMap.get(key));
                            }
                        }
                        if (!TextUtils.isEmpty(value))
                            setSingleChoiceKeyValueEntity(value, typesMap.get(value));
                        break;
                    case CONTROL_TYPE_12_CUSTOMER_线路_多选:
                    case CONTROL_TYPE_12_CUSTOMER_线路_单选:
                        if (!TextUtils.isEmpty(value)) {
                            // value is a route ID. The first key the iterator yields becomes the
                            // selection, and no row clears it, because the null overload empties
                            // the selection list.
                            Map<String, String> routeMap = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_routeName_by_id, new Object[]{value}));
                            if (routeMap.keySet().isEmpty()) {
                                setSingleChoiceKeyValueEntity(null);
                            } else {
                                Iterator<String> iterator = routeMap.keySet().iterator();
                                if (iterator.hasNext()) {
                                    String key = iterator.next();
                                    setSingleChoiceKeyValueEntity(key, routeMap.get(key));
                                }
                            }
                        }

                        // Route options are rebuilt from all routes as ID-to-name pairs and are
                        // replaced only when routes exist.
                        List<KeyValueEntity> routeList = convertCategoryListString2KeyValue();
                        List<MS20_Route_Entity> routeArrayList = new MS20_Route_Entity.Dao(VSfaApplication.getInstance()).getRouteList();
                        if (routeArrayList.size() > 0)
                            routeList.clear();
                        for (MS20_Route_Entity route : routeArrayList) {
                            routeList.add(new KeyValueEntity(route.getTID(), route.getRouteName()));
                        }
                        break;
                    case CONTROL_TYPE_11_CUSTOMER_经销商_多选://客户经销商
                    case CONTROL_TYPE_11_CUSTOMER_经销商://客户经销商
                        // value holds comma-separated dealer keys; the dealer map serves both the
                        // selection and the option list.
                        Map<String, String> dealersMap = CustomerEntity.CustomerDao.getAllDealerAsMap();
                        if (!TextUtils.isEmpty(value)) {
                            String[] selectedKeyArray = value.split(",");
                            // The single dealer key, or any of the three build flags, forces
                            // single selection: the first key found in the dealer map wins and
                            // later keys are ignored. Otherwise every listed key present in the
                            // map is kept, as in the numeric multi-choice branch.
                            if (CONTROL_TYPE_11_CUSTOMER_经销商.equals(getCtlTypeKey()) || BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JML) {
                                for (String selectedKey : selectedKeyArray) {
                                    if (dealersMap.containsKey(selectedKey)){
                                        setSingleChoiceKeyValueEntity(selectedKey, dealersMap.get(selectedKey));
                                        break;
                                    }
                                }
                            } else {
                                if (selectedKeyArray.length > 0) {
                                    List<KeyValueEntity> selectedList = getMultiChoiceKeyValueEntity();
                                    selectedList.clear();
                                    for (String selectedKey : selectedKeyArray) {
                                        if (dealersMap.containsKey(selectedKey))
                                            selectedList.add(new KeyValueEntity(selectedKey, dealersMap.get(selectedKey)));
                                    }
                                }
                            }
                        }
                        List<KeyValueEntity> dealersList = convertCategoryListString2KeyValue();
                        if (dealersMap.size() > 0)
                            dealersList.clear();
                        for (String key : dealersMap.keySet()) {
                            dealersList.add(new KeyValueEntity(key, dealersMap.get(key)));
                        }
                        break;
                    default:
                        // Unknown keys only log a warning; no state changes.
                        LogEx.w("CustomerCPREntity", "setHadInputOrAddOrRemoveChoiceValue", "未知客户动态属性", getCtlTypeKey());
                        break;
                }
                break;
        }
    }

    /**
     * Wraps the pair and delegates to the single-entry setter, which clears any earlier selection
     * first.
     */
    public void setSingleChoiceKeyValueEntity(String key, String value) {
        setSingleChoiceKeyValueEntity(new KeyValueEntity(key, value));
    }

    public String getTID() {
        return getValue("TID");
    }

    public String getLesseeCodeCategory() {
        return getValue("LesseeCodeCategory");
    }

    public String getContentControlSetting() {
        return getValue("ContentControlSetting");
    }
    //endregion #字段定义 1.DBMappingField

    //region #字段定义 2.AutoGenerateField =========================================================

    public Map<String, String> getChoiceArray() {
        // Loaded once per instance and cached; no method in this class resets it, so later calls
        // return the same map.
        if (mMultChoiceStringMap == null) {
            // Without a code category an empty map is cached, so no query runs on later calls.
            if (TextUtils.isEmpty(getLesseeCodeCategory()))
                return mMultChoiceStringMap = new HashMap<>();
            // The query takes the code category and the current language code, so the display
            // texts follow the app language at the time of the first call.
            mMultChoiceStringMap = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_customer_cpr_code_cate_gory_datas, new Object[]{getLesseeCodeCategory(), VSfaConfig.getLanguageCode()}));
        }
        return mMultChoiceStringMap;
    }

    @Nullable
    public List<View> getChoiceItemViews() {
        return mChoiceItemViewArray;
    }

    /**
     * Only the entered values, selections and photos are cleared; option lists, cached maps, tree
     * nodes and registered views are kept.
     */
    public void clearInputValue() {
        if (PhotoList != null)
            PhotoList.clear();
        mMultiChoiceValues.clear();
        mMultiChoiceKeyValueEntity.clear();
    }

    public Map<String, String> getContentControl2json() {
        // Parsed once and cached, including after a failed parse, so a bad setting gives the same
        // map on every call without retrying.
        if (mContentControlMap == null) {
            mContentControlMap = new HashMap<>();
            if (!TextUtils.isEmpty(getContentControlSetting())) {
                try {
                    JSONObject jsonObject = new JSONObject(getContentControlSetting());
                    Iterator<String> jsonIterator = jsonObject.keys();
                    while (jsonIterator.hasNext()) {
                        String key = TextUtils.valueOfNoNull(jsonIterator.next());
                        // Empty keys and JSON null values are skipped, and every other value is
                        // stored as text, so {"maxLength":20,"regex":null} gives only maxLength
                        // mapped to "20".
                        if (TextUtils.isEmpty(key) || jsonObject.isNull(key))
                            continue;
                        String value = TextUtils.valueOfNoNull(jsonObject.get(key));
                        mContentControlMap.put(key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return mContentControlMap;
    }

    @Nullable
    private CustomerCprTextWatcher mTextWatcher;

    public CustomerCprTextWatcher getEditTextWatcher() {
        return mTextWatcher;
    }

    public void setEditTextWatcher(CustomerCprTextWatcher textWatcher) {
        mTextWatcher = textWatcher;
    }

    //endregion #字段定义 2.AutoGenerateField

    //region #字段定义 3.PopulatedField ============================================================

    /**
     * 客户CPR填写的内容值组成的字符串
     */
    @NonNull
    public String getInputValueForShow() {
        // The default label comes first, but Java matches the listed keys wherever they appear, so
        // the single-choice keys return the selection's display text and every other key takes the
        // numeric path.
        switch (getCtlTypeKey()) {
            default:
                switch (getCtlTypeKeyAsInt()) {
                    // Date, time and date-time codes reformat the first held value. On a parse
                    // failure the exception is logged and the raw value is returned below. Codes 9
                    // and 10 expect the full stamp pattern with seconds and milliseconds, which is
                    // the form getHadInputValue writes.
                    case 8://日期格式化
                        try {
                            if (getHadInputOrChoiceValues().size() > 0)
                                return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", DateTimeUtils.parse("yyyy-MM-dd", getHadInputOrChoiceValues().get(0)));
                        } catch (ParseException e) {
                            LogEx.w("CustomerCPREntity", e);
                        }
                        break;
                    case 9://时间格式化
                        try {
                            if (getHadInputOrChoiceValues().size() > 0)
                                return DateTimeUtils.getFormatedDateTime("HH:mm", DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss SSS", getHadInputOrChoiceValues().get(0)));
                        } catch (ParseException e) {
                            LogEx.w("CustomerCPREntity", e);
                        }
                        break;
                    case 10://日期时间格式化
                        try {
                            if (getHadInputOrChoiceValues().size() > 0)
                                return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm", DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss SSS", getHadInputOrChoiceValues().get(0)));
                        } catch (ParseException e) {
                            LogEx.w("CustomerCPREntity", e);
                        }
                        break;
                }
                // Any other code shows the first held text, or an empty string when there is none.
                if (getHadInputOrChoiceValues().size() > 0)
                    return getHadInputOrChoiceValues().get(0);
                else
                    return "";
            case CONTROL_TYPE_07_CUSTOMER_连锁://客户_连锁
            case CONTROL_TYPE_08_CUSTOMER_渠道://客户_渠道
            case CONTROL_TYPE_09_CUSTOMER_等级://客户_等级
            case CONTROL_TYPE_10_CUSTOMER_类型://客户_类型
            case CONTROL_TYPE_06_行政区域:// "行政区域": 选中节点的名称
            case CONTROL_TYPE_05_组织架构:// "组织架构": 选中节点的名称
            case CONTROL_TYPE_11_CUSTOMER_经销商:
            case CONTROL_TYPE_12_CUSTOMER_线路_单选:
                return getSingleChoiceValue();
        }
    }

    @NonNull
    public String getSingleChoiceValue() {
        // Reads the first entry of the shared selection list; an empty list gives an empty string
        // rather than null.
        KeyValueEntity singleChoiceKeyValueEntity = getSingleChoiceKeyValueEntity();
        if (singleChoiceKeyValueEntity == null) {
            return "";
        }
        return singleChoiceKeyValueEntity.getValue();
    }

    @NonNull
    public String getSingleChoiceKey() {
        KeyValueEntity singleChoiceKeyValueEntity = getSingleChoiceKeyValueEntity();
        if (singleChoiceKeyValueEntity == null) {
            return "";
        }
        return singleChoiceKeyValueEntity.getKey();
    }

    /**
     * Returns the live list, so a caller's changes alter this field's input directly.
     */
    public List<String> getHadInputOrChoiceValues() {
        return mMultiChoiceValues;
    }

    @NonNull
    public List<KeyValueEntity> convertCategoryListString2KeyValue() {
        // Created lazily and kept; setHadInputOrAddOrRemoveChoiceValue fills this same instance,
        // so a caller holding it sees the reloaded options.
        if (mMultiCodecategoryList == null)
            mMultiCodecategoryList = new ArrayList<>();
        return mMultiCodecategoryList;
    }


    @Nullable
    private List<PhotoPanelEntity> PhotoList;

    /**
     * Lazily created; clearInputValue empties it but keeps the instance.
     */
    @NonNull
    public List<PhotoPanelEntity> getHadTakedPhotos() {
        if (PhotoList == null)
            PhotoList = new ArrayList<>();
        return PhotoList;
    }

    @NonNull
    public String getHadInputValue() {
        // Produces the value to store and mirrors getInputValueForShow: single-choice keys return
        // the selected key, not its display text.
        switch (getCtlTypeKey()) {
            case CONTROL_TYPE_07_CUSTOMER_连锁://客户_连锁
            case CONTROL_TYPE_08_CUSTOMER_渠道://客户_渠道
            case CONTROL_TYPE_09_CUSTOMER_等级://客户_等级
            case CONTROL_TYPE_10_CUSTOMER_类型://客户_类型
            case CONTROL_TYPE_05_组织架构:// "组织架构": 选中节点的名称
            case CONTROL_TYPE_06_行政区域:// "行政区域": 选中节点的名称
            case CONTROL_TYPE_12_CUSTOMER_线路_单选:
            case CONTROL_TYPE_11_CUSTOMER_经销商:
                //单选，在一个表中，一维
                return getSingleChoiceKey();
            // Keys are joined with commas and the trailing comma is cut off, so keys A and B give
            // "A,B"; no selection gives an empty string.
            case CONTROL_TYPE_12_CUSTOMER_线路_多选:// "线路": 选中节点的名称
            case CONTROL_TYPE_11_CUSTOMER_经销商_多选:
                List<KeyValueEntity> choiceKeyValues = getMultiChoiceKeyValueEntity();
                StringBuilder sbKey = new StringBuilder();
                for (KeyValueEntity entity : choiceKeyValues) {
                    sbKey.append(entity.getKey()).append(",");
                }
                if (!TextUtils.isEmpty(sbKey.toString())) {
                    int lastSwatch = sbKey.lastIndexOf(",");
                    return sbKey.toString().substring(0, lastSwatch);
                }
                return "";
            // Only the first photo's path is stored, even when several photos are held.
            case CONTROL_TYPE_03_图片:
                if (getHadTakedPhotos().size() == 0) {
                    return "";
                } else {
                    return getHadTakedPhotos().get(0).getOriginalPath();
                }
            default:
                // Codes 2 and 5 are single choice and return the selected key.
                int ctlTypeKeyAsInt = getCtlTypeKeyAsInt();
                if (ctlTypeKeyAsInt == 2 || ctlTypeKeyAsInt == 5)
                    return getSingleChoiceKey();
                switch (ctlTypeKeyAsInt) {
                    // Date input in the short pattern is expanded to the full stamp pattern; a
                    // parse failure is logged and the raw value is returned below.
                    case 8://日期格式化
                        try {
                            if (getHadInputOrChoiceValues().size() > 0)
                                return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", DateTimeUtils.parse("yyyy-MM-dd", getHadInputOrChoiceValues().get(0)));
                        } catch (ParseException e) {
                            LogEx.w("CustomerCPREntity", e);
                        }
                        break;
                    // Code 11 joins the selected keys the same way as the multi-choice route and
                    // dealer keys above.
                    case 11:
                        List<KeyValueEntity> selectedList = getMultiChoiceKeyValueEntity();
                        StringBuilder showKeys = new StringBuilder();
                        for (KeyValueEntity entity : selectedList) {
                            showKeys.append(entity.getKey()).append(",");
                        }
                        if (!TextUtils.isEmpty(showKeys.toString())) {
                            int lastSwatch = showKeys.lastIndexOf(",");
                            return showKeys.toString().substring(0, lastSwatch);
                        }
                        return "";
                    // Date-time input first tries the pattern without seconds. On failure it falls
                    // through into code 9 and tries a bare time, and only if both fail is the raw
                    // value returned.
                    case 10://日期时间格式化
                        try {
                            if (getHadInputOrChoiceValues().size() > 0)
                                return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", DateTimeUtils.parse("yyyy-MM-dd HH:mm", getHadInputOrChoiceValues().get(0)));
                        } catch (ParseException e) {
                            LogEx.w("CustomerCPREntity", e);
                        }
                        //继续按时间格式尝试
                    case 9://时间格式化
                        try {
                            if (getHadInputOrChoiceValues().size() > 0)
                                return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", DateTimeUtils.parse("HH:mm", getHadInputOrChoiceValues().get(0)));
                        } catch (ParseException e) {
                            LogEx.w("CustomerCPREntity", e);
                        }
                        break;
                }
                // Text codes, and any value that failed to parse, return the first held text or an
                // empty string.
                if (getHadInputOrChoiceValues().size() > 0)
                    return getHadInputOrChoiceValues().get(0);
                else
                    return "";
        }
    }

    /**
     * Radio callback: the chosen entry replaces the whole selection.
     */
    @Override
    public void setCustomerChecked(KeyValueEntity selfChoiceValue) {
        setSingleChoiceKeyValueEntity(selfChoiceValue);
    }

    /**
     * 主要给复选框用【CheckBox】
     */
    @Override
    public void setCheckBoxCheck(KeyValueEntity customerCprCheckBox) {
        // Toggles by key: an entry with the same key is removed, otherwise the new one is
        // appended, so clicking the same box twice leaves the same keys selected.
        List<KeyValueEntity> customerCprChecked = getMultiChoiceKeyValueEntity();
        KeyValueEntity findCprChecked = null;
        for (KeyValueEntity checked : customerCprChecked) {
            if (checked.getKey().equals(customerCprCheckBox.getKey())) {
                findCprChecked = checked;
                break;
            }
        }
        if (findCprChecked == null) {
            customerCprChecked.add(customerCprCheckBox);
        } else {
            customerCprChecked.remove(findCprChecked);
        }
    }

    public List<KeyValueEntity> getMultiChoiceKeyValueEntity() {
        return mMultiChoiceKeyValueEntity;
    }

    /**
     * 复选或复选树用
     */
    @NonNull
    public String getMultiChoiceKeyValueEntity4DisplayString() {
        // Joins display texts, not keys, with commas; for example values North and South give
        // "North,South".
        if (getMultiChoiceKeyValueEntity().size() == 0) {
            return "";
        }
        StringBuilder choiceValue = new StringBuilder();
        for (KeyValueEntity entity : getMultiChoiceKeyValueEntity()) {
            choiceValue.append(entity.getValue()).append(",");
        }
        int lastSwatch = choiceValue.toString().lastIndexOf(",");
        return choiceValue.toString().subSequence(0, lastSwatch).toString();
    }

    /**
     * Returns the boxed value, which starts as null, so callers must check for null before
     * unboxing.
     */
    public Boolean isRelativeFieldCanEdit() {
        return isRelativeFieldCanEdit;
    }

    public boolean isRelativeFieldRequiredFill() {
        return mRelativeFieldRequiredFill;
    }

    @Nullable
    public KeyValueEntity getSingleChoiceKeyValueEntity() {
        // Single and multi choice share one list, and the single selection is its first entry, so
        // a multi selection also reports its first entry here.
        List<KeyValueEntity> keyValueEntityList = getMultiChoiceKeyValueEntity();
        if (keyValueEntityList == null || keyValueEntityList.isEmpty())
            return null;
        return keyValueEntityList.get(0);
    }

    public void setSingleChoiceKeyValueEntity(@Nullable KeyValueEntity selfChoiceValue) {
        // The list is cleared before the null check, so passing null simply empties the selection.
        getMultiChoiceKeyValueEntity().clear();
        if(selfChoiceValue == null)
            return;
        getMultiChoiceKeyValueEntity().add(selfChoiceValue);
    }


    /**
     * Loads configuration rows as entities of this class.
     */
    public static class CustomerCPREntityDao extends BaseEntityDao<CM11_BasiceDataConfigEntity> {

        public CustomerCPREntityDao(Context context) {
            super(context);
        }

        /**
         * Rows come from a stored SQL resource with the customer ID as its only argument.
         */
        public List<CM11_BasiceDataConfigEntity> getCustomerDynamics(String customerID) {
            return getListByArgs(R.string.sql_get_customer_dynamic_items, new String[]{customerID});
        }
    }

    private List<TreeNode> mTreeNodeList;
    private Map<String, TreeNode> mTreeNodeMap;

    @NonNull
    public List<TreeNode> getTreeNodeList() {
        // Built once per instance. The map is created first and handed to the DAO call for the
        // chosen type, so both are set together.
        if (mTreeNodeList == null) {
            mTreeNodeMap = new HashMap<>();
            switch (TextUtils.valueOfNoNull(getCtlTypeKey())) {
                case CONTROL_TYPE_05_组织架构:
                    mTreeNodeList = new SCM05_LesseeTreeEntity3.Dao(VSfaApplication.getInstance()).getListOrganizationEntity(mTreeNodeMap);
                    break;
                case CONTROL_TYPE_06_行政区域:
                    mTreeNodeList = new StateRegionTreeEntityV2.Dao(VSfaApplication.getInstance()).getListStateRegionEntity(mTreeNodeMap);
                    break;
                case CONTROL_TYPE_07_CUSTOMER_连锁://客户_连锁
                    mTreeNodeList = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance()).getChainStoreList(mTreeNodeMap);
                    break;
                case CONTROL_TYPE_08_CUSTOMER_渠道://客户_渠道
                    mTreeNodeList = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance()).getChannelList(mTreeNodeMap);
                    break;
                // Types without a tree get an empty list, and the map stays empty.
                default:
                    mTreeNodeList = new ArrayList<>(0);
                    break;
            }
        }
        return mTreeNodeList;
    }

    public Map<String, TreeNode> getTreeNodeMap() {
        // Calling getTreeNodeList initialises the map as a side effect, so the map is not null
        // after this call.
        if (mTreeNodeMap == null)
            getTreeNodeList();
        return mTreeNodeMap;
    }

    @Nullable
    private CustomerCprDropdownAdapter mCprDropdownAdapter;

    public CustomerCprDropdownAdapter getCprDropdownAdapter() {
        return mCprDropdownAdapter;
    }

    private List<SCM05_LesseeTreeEntity2> mListOrganization;

    /**
     * Lazily created and filled by the organization branch of setHadInputOrAddOrRemoveChoiceValue.
     */
    public List<SCM05_LesseeTreeEntity2> getListOrganizationTree() {
        if (mListOrganization == null) {
            mListOrganization = new ArrayList<>();
        }
        return mListOrganization;
    }

    private List<ProductPinLeiOrFenLeiEntity> mListChainStoreList;

    /**
     * Lazily created and filled by the chain-store branch of setHadInputOrAddOrRemoveChoiceValue.
     */
    public List<ProductPinLeiOrFenLeiEntity> getListChainStore() {
        if (mListChainStoreList == null) {
            mListChainStoreList = new ArrayList<>();
        }
        return mListChainStoreList;
    }

    private List<ProductPinLeiOrFenLeiEntity> mListChannelList;

    /**
     * Lazily created and filled by the channel branch of setHadInputOrAddOrRemoveChoiceValue.
     */
    public List<ProductPinLeiOrFenLeiEntity> getListChannel() {
        if (mListChannelList == null) {
            mListChannelList = new ArrayList<>();
        }
        return mListChannelList;
    }

    //endregion #字段定义 3.PopulatedField
}
