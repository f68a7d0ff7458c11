/*
 * Describes one field of a dynamic customer form: its settings (type key, field name, label,
 * default value, edit flag, content rules, code category) are read from the entity's keyed values,
 * and it also holds the value entered for that field. setHadInputOrAddOrRemoveChoiceValue loads a
 * stored value into one of several holders picked by the control type: a single key/value pair, a
 * list of text values, a list of ticked key/value pairs, or a photo list. It also refills the
 * option lists the field offers. getHadInputValue turns the holder back into the string to save,
 * and getInputValueForShow turns it into display text, so all three must agree on which holder
 * each type uses. Option lists, the code lookup map and tree nodes are created lazily and cached
 * per instance.
 */
package net.fentalio.vsfa.v102v.customer.jml;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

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
import net.fentalio.vsfa.v002v.entity.MS20_Route_Entity;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.wbysp.OrganizationTreeEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerPicEntity;
import net.fentalio.vsfa.v102v.customer.cpr.CustomerAddOrEditMode;
import net.fentalio.vsfa.v107v.jmlxlsb.OrganizationTreeEntity2;
import net.fentalio.vsfa.v108v.proof.entity.StateRegionTreeEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态表单实体类
 */
public class CustomerCPREntity extends BaseEntity implements RadioButtonEx.CustomerCprCompoundButton {


    //region 控件类型 CtlTypeKey
    public static final String CONTROL_TYPE_01_ONE_LINE_TEXT = "oneLineText";//单行文本
    /**
     * These text keys are compared with equals against the CtlTypeKey value, while the numbered
     * cases in the switches come from getControlType(), which converts that same value to an int.
     */
    public static final String CONTROL_TYPE_02_MULTI_LINE_TEXT = "multiLineText";//多行文本
    public static final String CONTROL_TYPE_03_图片 = "pic";
    public static final String CONTROL_TYPE_04_坐标 = "map";
    //endregion

    //region 新增控件类型
    public static final String CONTROL_TYPE_05_组织架构 = "ORG";
    /**
     * The keys below pick the customer-attribute branches, where the selection is kept as one
     * key/value pair instead of plain text.
     */
    public static final String CONTROL_TYPE_06_行政区域 = "XZQY";
    public static final String CONTROL_TYPE_07_CUSTOMER_连锁 = "CusLS";
    public static final String CONTROL_TYPE_08_CUSTOMER_渠道 = "CusQD";
    public static final String CONTROL_TYPE_09_CUSTOMER_等级 = "CusDJ";
    public static final String CONTROL_TYPE_10_CUSTOMER_类型 = "CusLX";
    public static final String CONTROL_TYPE_11_CUSTOMER_经销商 = "CusJXS";
    public static final String CONTROL_TYPE_12_CUSTOMER_线路 = "CusRoute";
    //endregion 新增控件类型

    //region 内容控制类型 ContentControlType
    public static final String CONTENT_CONTROL_TYPE2_REGEX = "regex";
    /**
     * Keys that may appear in the map built by getContentControl2json(); none of them is read in
     * the code shown here.
     */
    public static final String CONTENT_CONTROL_TYPE3_MAXLENGTH = "maxLength";
    public static final String CONTENT_CONTROL_TYPE4_MAINENGTH = "minLength";
    public static final String CONTENT_CONTROL_TYPE5_MAXVALUE = "maxValue";
    public static final String CONTENT_CONTROL_TYPE6_MINVALUE = "minValue";
    //endregion
    /**
     * 保存所有的单选和多选控件
     */
    private ArrayList<View>mChoiceItemViewArray;
    /**
     * 键值对数据code值
     */
    private ArrayList<String> mMultiChoiceValues;
    /**
     * 键值对数据code键值对
     */
    private ArrayList<KeyValueEntity> mMultiCodecategoryList;
    /**
     * 多选控件，只保存勾选的id
     */
    private List<KeyValueEntity> mCheckBoxSelected;
    /**
     * 图片采集控件集合
     */
    private List<PhotoPanelEntity> PhotoList;
    /**
     * 渠道，连锁
     */
    private List<ProductPinLeiOrFenLeiEntity> mListChannelList;
    /**
     * Chain-store options, filled only by the CusLS branch; the channel list above is filled only
     * by the CusQD branch.
     */
    private List<ProductPinLeiOrFenLeiEntity> mListChainStoreList;
    /**
     * 多选，单选控件集合
     */
    private Map<String, String> mMultChoiceStringMap;
    /**
     * 内容控制类型对象集合
     */
    private Map<String, String> mContentControlMap;

    /**
     * 采集提交时用
     */
    private KeyValueEntity mHadInputKeyValueEntity=new KeyValueEntity();
    /**
     * 行政区域list
     */
    private   List<StateRegionTreeEntity> mListStateRegion;


    /**
     * 手机本地模糊查询需要
     */
    private CustomerCprTextWatcher mTextWatcher;
    /**
     * Registers a rendered choice view for this field so it can be read back through
     * getChoiceItemViews().
     */
    public void addChoiceItemView(View choiceView)
    {
        // The first call sizes the list from getChoiceArray(), which runs the option query if the
        // map has not been loaded yet.
        if(mChoiceItemViewArray == null)
            mChoiceItemViewArray = new ArrayList<View>(getChoiceArray().size());
        // A view already in the list (by equals) is not added again, so registering the same view
        // twice keeps one entry.
        if(!mChoiceItemViewArray.contains(choiceView))
            mChoiceItemViewArray.add(choiceView);
    }
    /**
     *  选项键值对集合
     */
    public List<KeyValueEntity> convertCategoryListString2KeyValue(){
        // The same list instance is returned every time; the loader clears and refills it in
        // place, so a caller holding it sees refreshed options.
        if(mMultiCodecategoryList==null){
            mMultiCodecategoryList = new ArrayList<>();
        }
        return  mMultiCodecategoryList;
    }
    /**
     * 返回多选控件数据集合
     */
    public List<KeyValueEntity> getCheckBoxSelectedList() {
        // Holds the ticked entries for multi-choice codes 3 and 11 and, outside the JML build, for
        // the distributor key; setCheckBoxCheck toggles entries in it.
        if (mCheckBoxSelected == null) {
            mCheckBoxSelected = new ArrayList<>();
        }
        return mCheckBoxSelected;
    }
    /**
     *  通过LesseeKeyCode查询单行文本和单选控件集合
     * @return
     */
    public Map<String, String> getChoiceArray() {
        // Loaded once per instance; a later change of category or language does not reload the
        // map.
        if(mMultChoiceStringMap == null) {
            // With no category, no query runs and an empty map is cached, so every later call also
            // returns an empty map.
            if (TextUtils.isEmpty(getLesseeCodeCategory()))
                return (mMultChoiceStringMap = new HashMap<>());
            // The query gets the lessee code category first and the current language code second.
            mMultChoiceStringMap = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_customer_cpr_code_cate_gory_datas, getLesseeCodeCategory(), VSfaConfig.getLanguageCode()));
        }
        return mMultChoiceStringMap;
    }
    /**
     * Returns null until addChoiceItemView has been called at least once.
     */
    public List<View> getChoiceItemViews()
    {
        return mChoiceItemViewArray;
    }

    /**
     * 返回contentControl 信息
     * @return
     */
    public Map<String, String> getContentControl2json() {
        // Parsed at most once; whatever map results, even an empty one, is cached and returned on
        // later calls.
        if(mContentControlMap == null)
        {
            mContentControlMap = new HashMap<String, String>();
            if(!TextUtils.isEmpty(getContentControlSetting())) {
                try {
                    // If the setting is not valid JSON the constructor throws before any entry is
                    // put, so the cached map stays empty and parsing is not retried.
                    JSONObject jsonObject = new JSONObject(getContentControlSetting());
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = TextUtils.valueOfNoNull(iterator.next());
                        // Entries with an empty key or a JSON null value are skipped; any other
                        // value is stored as a string through valueOfNoNull, e.g. {"maxLength":20}
                        // gives "maxLength" -> "20".
                        if (!TextUtils.isEmpty(key)) {
                            if (!jsonObject.isNull(key)) {
                                String value = TextUtils.valueOfNoNull(jsonObject.get(key));
                                mContentControlMap.put(key, value);
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return mContentControlMap;
    }

    public String getContentControlSetting() {
        // Raw JSON text of the content rules; getContentControl2json() parses it into a map.
        return getValue("ContentControlSetting");
    }
    /**
     * 控件类型
     */
    public int getControlType() {
        // Numbered codes 1 to 12 drive the switch statements in this class; -1 is the fallback
        // handed to obj2int, and any code that matches no case goes to each switch's default
        // handling.
        return Utils.obj2int(getCtlTypeKey(),-1);
    }
    /**
     * 搜索结果集
     */
    private CustomerCprDropdownAdapter mCprDropdownAdapter;
    /**
     * Null until setCustomerCprDropdownAdapter has been called.
     */
    public CustomerCprDropdownAdapter getCprDropdownAdapter() {
        return mCprDropdownAdapter;
    }
    public String getCtlTypeKey() {
        return getValue("CtlTypeKey");
    }
    /**
     *默认值
     */
    public String getDefValue() {
        // In the code shown it is read only in add mode, to preselect a level or type whose name
        // contains it.
        return  getValue("DefValue");
    }

    /**
     *本地模糊查询(加TextChangedListener监听)
     * @return
     */
    public CustomerCprTextWatcher getEditTextWatcher() {
        // Null until setEditTextWatcher has been called.
        return mTextWatcher;
    }

    public void setEditTextWatcher(CustomerCprTextWatcher textWatcher) {
        this.mTextWatcher = textWatcher;
    }
    /**
     * 字段名称
     */
    public String getFieldName() {
        return getValue("FieldName");
    }

    /**
     * Always the same instance created with the object; every setter here changes its contents
     * instead of replacing it, so a reference taken earlier stays current.
     */
    public  KeyValueEntity getHadInputOrAddKeyValue(){
        return mHadInputKeyValueEntity;
    }
    /**
     * 转化成 code码集合
     */
    public List<String> getHadInputOrChoiceValues() {
        if (mMultiChoiceValues == null) {
            mMultiChoiceValues = new ArrayList<>();
        }
        return mMultiChoiceValues;
    }
    /**
     * 保存数据时用到
     */
    public String getHadInputValue() {
        // Text keys are tested before the numeric switch, and getCtlTypeKey() is dereferenced
        // directly, so every field must carry a CtlTypeKey; these customer-attribute keys save the
        // selected key, not its display name.
        if(getCtlTypeKey().equals(CONTROL_TYPE_09_CUSTOMER_等级)||
                getCtlTypeKey().equals(CONTROL_TYPE_10_CUSTOMER_类型)||
                getCtlTypeKey().equals(CONTROL_TYPE_07_CUSTOMER_连锁)||
                getCtlTypeKey().equals(CONTROL_TYPE_08_CUSTOMER_渠道)||
                getCtlTypeKey().equals(CONTROL_TYPE_06_行政区域)||
                getCtlTypeKey().equals(CONTROL_TYPE_05_组织架构)||
                getCtlTypeKey().equals(CONTROL_TYPE_12_CUSTOMER_线路))
        {
            return  getHadInputOrAddKeyValue().getKey();
        }else if(getCtlTypeKey().equals(CONTROL_TYPE_11_CUSTOMER_经销商)){
            // In the JML build the distributor is a single selection held in the shared pair;
            // other builds allow several ticked distributors held in the checkbox list.
            if (BuildConfig.IS_DEV_FOR_JML) {
                return getHadInputOrAddKeyValue().getKey();
            }else {
                    List<KeyValueEntity> list = getCheckBoxSelectedList();
                    StringBuilder storeIds = new StringBuilder();
                    // Keys k1 and k2 first give "k1,k2," and cutting at the last comma yields
                    // "k1,k2"; no ticks give an empty string rather than null.
                    for (KeyValueEntity id : list) {
                        storeIds.append(id.getKey()).append(",");
                    }
                    if (!TextUtils.isEmpty(storeIds.toString())) {
                        int index = storeIds.lastIndexOf(",");
                        return storeIds.toString().substring(0, index);
                    } else {
                        return "";
                    }

                }
        }else if(getCtlTypeKey().equals(CONTROL_TYPE_03_图片)){
            // Only the first photo's path is saved; an empty photo list saves an empty string.
            if(getHadTakedPhotos().size()==0){
                return "";
            }else{
                return getHadTakedPhotos().get(0).getOriginalPath();
            }
        }
        else{
            // Text keys such as oneLineText also reach this switch and, matching no case, fall
            // through to the first-text-value return after it.
            switch (getControlType()) {
                // Single-choice codes save the key of the shared pair that the loader filled.
                case 2:
                case 5:
                    return getHadInputOrAddKeyValue().getKey();
                case 8:
                    // A date-only value is reparsed and written in the full timestamp pattern; if
                    // parsing fails a warning is logged and the code after the switch returns the
                    // raw text.
                    try {
                        if (getHadInputOrChoiceValues().size() > 0)
                            return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", DateTimeUtils.parse("yyyy-MM-dd", getHadInputOrChoiceValues().get(0)));
                    } catch (ParseException e) {
                        LogEx.w(CustomerCPREntity.class.getSimpleName(), e);
                    }
                    break;
                case 10:
                    // Code 10 first tries the date-plus-minutes pattern; on a parse failure
                    // control falls into case 9 and the same text is retried as HH:mm, and only if
                    // that also fails is the raw text returned.
                    try {
                        if (getHadInputOrChoiceValues().size() > 0)
                            return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", DateTimeUtils.parse("yyyy-MM-dd HH:mm", getHadInputOrChoiceValues().get(0)));
                    } catch (ParseException e) {
                        LogEx.w(CustomerCPREntity.class.getSimpleName(), e);
                    }
                    // 继续按时间格式尝试
                case 9:
                    // Reached directly for code 9 and by fall-through from code 10; an empty value
                    // list skips both attempts and leads to the null return below.
                    try {
                        if (getHadInputOrChoiceValues().size() > 0)
                            return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", DateTimeUtils.parse("HH:mm", getHadInputOrChoiceValues().get(0)));
                    } catch (ParseException e) {
                        LogEx.w(CustomerCPREntity.class.getSimpleName(), e);
                    }
                    break;
                // Multi-choice codes save the ticked keys comma-joined, built the same way as the
                // distributor list above.
                case 3:
                case 11:
                    List<KeyValueEntity> list = getCheckBoxSelectedList();
                    StringBuilder storeIds = new StringBuilder();
                    for (KeyValueEntity id : list) {
                        storeIds.append(id.getKey()).append(",");
                    }
                    if (!TextUtils.isEmpty(storeIds.toString())) {
                        int index = storeIds.lastIndexOf(",");
                        return storeIds.toString().substring(0, index);
                    } else {
                        return "";
                    }
            }
            // Reached by plain text types, unmatched codes and failed date parses: the first
            // entered value is saved as is, or null when nothing was entered, unlike the empty
            // string returned for photos and checkbox lists.
            if (getHadInputOrChoiceValues().size() > 0) {
                return getHadInputOrChoiceValues().get(0);
            } else {
                return null;
            }
        }
    }

    /**
     *  图片控件默认是空
     * @return
     */
    @NonNull
    public List<PhotoPanelEntity> getHadTakedPhotos(){
        // Never returns null; the list is created on first use and refilled in place by the photo
        // branch of the loader.
        if(PhotoList==null){
            PhotoList= new ArrayList<>();
        }
        return  PhotoList;
    }

    /**
     * 客户详情用到此方法展示
     * @return
     */
    public String getInputValueForShow() {
        // Uses the customer-attribute keys, including the distributor, and returns the display
        // name stored in the value half of the pair rather than the saved key.
        if(getCtlTypeKey().equals(CONTROL_TYPE_09_CUSTOMER_等级)||
                getCtlTypeKey().equals(CONTROL_TYPE_10_CUSTOMER_类型)||
                getCtlTypeKey().equals(CONTROL_TYPE_07_CUSTOMER_连锁)||
                getCtlTypeKey().equals(CONTROL_TYPE_08_CUSTOMER_渠道)||
                getCtlTypeKey().equals(CONTROL_TYPE_06_行政区域)||
                getCtlTypeKey().equals(CONTROL_TYPE_05_组织架构)||
                getCtlTypeKey().equals(CONTROL_TYPE_11_CUSTOMER_经销商)||
                getCtlTypeKey().equals(CONTROL_TYPE_12_CUSTOMER_线路))
        {
            // Outside the JML build the ticked distributors are in the checkbox list, shown as
            // their names joined with commas, e.g. "A,B".
            if (getCtlTypeKey().equals(CONTROL_TYPE_11_CUSTOMER_经销商) && !BuildConfig.IS_DEV_FOR_JML) {
                StringBuilder storeNames = new StringBuilder();
                for (KeyValueEntity id : getCheckBoxSelectedList()) {
                    storeNames.append(storeNames.length() > 0 ? "," : "").append(id.getValue());
                }
                return storeNames.toString();
            }
        // For the JML distributor and every other listed key this is the name stored beside the
        // selected key.
        return  getHadInputOrAddKeyValue().getValue();
    }else {
            // Date and time codes expect the stored form that getHadInputValue writes and shorten
            // it for display; a parse failure logs a warning and the raw text is shown instead.
            switch (getControlType()) {
                // Code 8 parses and re-emits the value in the yyyy-MM-dd pattern.
                case 8:
                    try {
                        if (getHadInputOrChoiceValues().size() > 0)
                            return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", DateTimeUtils.parse("yyyy-MM-dd", getHadInputOrChoiceValues().get(0)));
                    } catch (ParseException e) {
                        LogEx.w(CustomerCPREntity.class.getSimpleName(), e);
                    }
                    break;
                // Code 9 keeps only the HH:mm part of a saved full timestamp.
                case 9:
                    try {
                        if (getHadInputOrChoiceValues().size() > 0)
                            return DateTimeUtils.getFormatedDateTime("HH:mm", DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss SSS", getHadInputOrChoiceValues().get(0)));
                    } catch (ParseException e) {
                        LogEx.w(CustomerCPREntity.class.getSimpleName(), e);
                    }
                    break;
                // Code 10 shows date and minutes from a saved full timestamp; as the last case it
                // needs no break and a failure drops to the raw-value return.
                case 10:
                    try {
                        if (getHadInputOrChoiceValues().size() > 0)
                            return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm", DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss SSS", getHadInputOrChoiceValues().get(0)));
                    } catch (ParseException e) {
                        LogEx.w(CustomerCPREntity.class.getSimpleName(), e);
                    }
            }
            // Other types show the first entered value, or null when there is none.
            if (getHadInputOrChoiceValues().size() > 0) {
                return getHadInputOrChoiceValues().get(0);
            } else {
                return null;
            }
        }
    }

    public String getIsCanBeEditedApp() {
        return getValue("IsCanBeEditedApp");
    }
      /**
     * 是否必填好
     */
    public String getIsRequiredFill() {
        return getValue("IsRequiredFill");
    }
    /**
     * UI上展示的信息
     */
    public String getLableText() {
        // Every ASCII colon and every full-width colon is removed, e.g. "Name：" becomes "Name".
        return getValueNoNull("LableText").replace(":","").replace("：","");
    }
    /**
     * keycode
     */
    public String getLesseeCodeCategory() {
        // Used both for the local option query in getChoiceArray() and for the SCM04_LesseeKey
        // lookups in the loader.
        return getValue("LesseeCodeCategory");
    }
    /**
     * 连锁集合
     * @return
     */
    public  List<ProductPinLeiOrFenLeiEntity> getListChainStore(){
        // Filled by the CusLS branch of setHadInputOrAddOrRemoveChoiceValue.
        if (mListChainStoreList == null) {
            mListChainStoreList = new ArrayList<>();
        }
        return mListChainStoreList;

    }
    /**
     * 渠道集合
     * @return
     */
    public  List<ProductPinLeiOrFenLeiEntity> getListChannel(){
        // Filled by the CusQD branch of setHadInputOrAddOrRemoveChoiceValue.
        if (mListChannelList == null) {
            mListChannelList = new ArrayList<>();
        }
        return mListChannelList;

    }
    /**
     * 组织架构
     */
    private List<OrganizationTreeEntity>  mListOrganization;
    /**
     * Filled by the ORG branch of the loader; separate from the TreeNode list that
     * getTreeNodeList() builds for the same key.
     */
    public List<OrganizationTreeEntity> getListOrganizationTree(){
        if (mListOrganization == null) {
            mListOrganization = new ArrayList<>();
        }
        return  mListOrganization;
    }

    /**
     * 行政区域
     * @return
     */
    public List<StateRegionTreeEntity>   getListStateRegionTree(){
        // Filled by the XZQY branch of setHadInputOrAddOrRemoveChoiceValue.
        if (mListStateRegion == null) {
            mListStateRegion = new ArrayList<>();
        }
        return  mListStateRegion;
    }
    public String getTID() {
        return getValue("TID");
    }

    /**
     * 树形节点集合
     */
    private List<TreeNode> mTreeNodeList;
    /**
     * Handed to the DAO in getTreeNodeList(); null until that method first runs.
     */
    private Map<String, TreeNode> mTreeNodeMap;
    @NonNull
    public List<TreeNode> getTreeNodeList() {
        // Built once per instance: only the ORG key gets nodes, and every other type caches an
        // empty list.
        if(mTreeNodeList == null) {
            // The map is created before the DAO call because the DAO receives it while building
            // the list, and getTreeNodeMap() returns it afterwards.
            mTreeNodeMap = new HashMap<>();
            // A switch on a String needs CtlTypeKey to be non-null here.
            switch (getCtlTypeKey()) {
                case CONTROL_TYPE_05_组织架构:
                    mTreeNodeList = new OrganizationTreeEntity2.Dao(VSfaApplication.getInstance()).getListOrganizationEntity(mTreeNodeMap);
                    break;
                default:
                    mTreeNodeList = new ArrayList<>(0);
                    break;
            }
        }
        return mTreeNodeList;
    }
    /**
     * 获取 以TID为KEY的map
     * @return
     */
    public Map<String, TreeNode>getTreeNodeMap(){
        // Calling getTreeNodeList() creates and fills the map as a side effect; for non-ORG types
        // it stays empty.
        if(mTreeNodeMap == null){
            getTreeNodeList();
        }
        return mTreeNodeMap;
    }
    /**
     * 判断控件能否编辑
     */
    public boolean isEnableEdit() {
        // Only the exact string "1" enables editing; null, "0" or any other text disables it.
        return "1".equals(getIsCanBeEditedApp());
    }
    /**
     * 多选控件添加选中的id
     * @param entity
     */
    @Override
    public void setCheckBoxCheck(KeyValueEntity entity) {
        // Toggles by key equality: the first tick adds the entity, and a second tick with the same
        // key removes the entry stored earlier, even when it is a different object.
        KeyValueEntity hadKey=null;
        List<KeyValueEntity> list = getCheckBoxSelectedList();
        for (KeyValueEntity id : list) {
            if(id.getKey().equals(entity.getKey())){
                hadKey= id;
                break;
            }
        }
        if(hadKey==null){
            list.add(entity);
        }else{
            list.remove(hadKey);
        }
    }
    /**
     *  //添加经销商选择
     * @param entity
     */

    @Override
    public void setCustomerChecked(KeyValueEntity  entity) {
       // Copies key and value into the shared pair instead of keeping the argument, so references
       // to the pair see the new distributor.
       KeyValueEntity  key= getHadInputOrAddKeyValue();
        key.setKey(entity.getKey());
        key.setValue(entity.getValue());
    }
    /**
     * 设置下拉搜索适配器
     */
    public void setCustomerCprDropdownAdapter(CustomerCprDropdownAdapter adapter) {
        mCprDropdownAdapter = adapter;
    }

    /**
     * 添加经销商id和店名Map,暂时支持添加一个经销商
     * @param selectedDictionary
     */
    public void setHadInputOrAdd(KeyValueEntity selectedDictionary) {
        // The old contents of the pair are cleared first, so no key from an earlier selection
        // survives the new values.
        mHadInputKeyValueEntity.getValues().clear();
        mHadInputKeyValueEntity.setValues(selectedDictionary.getValues());
    }

    /**
     *  设置单选和多选
     * @param choiceNames 选中的名字
     * @param customerAddOrEditMode 添加和编辑模式
     */
    public void setHadInputOrAddOrRemoveChoiceValue(String choiceNames, CustomerAddOrEditMode customerAddOrEditMode) {
        // Created here as well because several branches below write to this list directly.
        if (mMultiChoiceValues == null) {
            mMultiChoiceValues =  new ArrayList<String>();
        }
        // Only in add mode does DefValue preselect a level or type.
        boolean IS_ADD=customerAddOrEditMode==CustomerAddOrEditMode.AddMode;
        // Numbered codes are handled by the cases; text keys land in default and are dispatched
        // there by CtlTypeKey.
        switch (getControlType())
        {
            case 2:
            case 5: {
                // The name for the chosen key comes from SCM04_LesseeKey, while the offered
                // options come from getChoiceArray(), so a key missing from the first map gets a
                // null name.
                if (!TextUtils.isEmpty(choiceNames)) {
                    KeyValueEntity key = getHadInputOrAddKeyValue();
                    Map<String, String> onlineChoiceArray = SCM04_LesseeKey.getKeyValues(getLesseeCodeCategory());
                    key.setKey(choiceNames);
                    key.setValue(onlineChoiceArray.get(choiceNames));
                }
                List<KeyValueEntity> list = convertCategoryListString2KeyValue();
                Map<String, String> choiceArray = getChoiceArray();
                // The old options are cleared only when new data arrived, so an empty result keeps
                // the previous list; every option list below follows the same pattern.
                if (choiceArray.size() > 0)
                    list.clear();
                for (String key : choiceArray.keySet())
                {
                    list.add(new KeyValueEntity(key, choiceArray.get(key)));
                }
                break;
            }
            case 3://多选
            case 11: {
                Map<String, String> onlineChoiceArray = SCM04_LesseeKey.getKeyValues(getLesseeCodeCategory());
                if(!TextUtils.isEmpty(choiceNames)){
                   List<KeyValueEntity> entities= getCheckBoxSelectedList();
                   // Input such as "a,b,x" is split on commas and only keys found in the lookup
                   // map are kept, so an unknown key like x is dropped.
                   String[] keySArray=choiceNames.split(",");
                   // Splitting a non-empty string yields at least one element, so the previous
                   // ticks are always replaced here.
                   if(keySArray.length>0)
                       entities.clear();
                   for (int i=0;i<keySArray.length;i++){
                       if(onlineChoiceArray.containsKey(keySArray[i])){
                           entities.add(new KeyValueEntity(keySArray[i],onlineChoiceArray.get(keySArray[i])));
                       }
                   }
                }
                List<KeyValueEntity> list = convertCategoryListString2KeyValue();
                if (onlineChoiceArray.size() > 0)
                    list.clear();
                for (String key : onlineChoiceArray.keySet())
                {
                    list.add(new KeyValueEntity(key, onlineChoiceArray.get(key)));
                }
                break;
            }
            // Plain-value codes replace any earlier value; blank or whitespace-only input leaves
            // the list empty.
            case 1:
            case 4:
            case 6:
            case 7:
            case 8://日期控件
            case 9://时间控件
            case 10://日期时间选择
            case 12:
                mMultiChoiceValues.clear();
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(choiceNames))
                    mMultiChoiceValues.add(choiceNames);
                break;

            default:
                CustomerEntity.CustomerDao customerDao = new CustomerEntity.CustomerDao(VSfaApplication.getInstance());
                  //默认值
                   String  DefvalueStr=getDefValue();
                // Text, multi-line text and map fields behave like the plain-value codes: the
                // value list is replaced, and blank input empties it.
                if(  getCtlTypeKey().equals(CONTROL_TYPE_01_ONE_LINE_TEXT)||
                        getCtlTypeKey().equals(CONTROL_TYPE_02_MULTI_LINE_TEXT)||
                        getCtlTypeKey().equals(CONTROL_TYPE_04_坐标))
                {
                    mMultiChoiceValues.clear();
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(choiceNames))
                        mMultiChoiceValues.add(choiceNames);

                }else if(getCtlTypeKey().equals(CONTROL_TYPE_09_CUSTOMER_等级)){//等级
                    KeyValueEntity  key=getHadInputOrAddKeyValue();
                    List<KeyValueEntity> list = convertCategoryListString2KeyValue();
                    // Every level is offered; in add mode with a DefValue, a level whose name
                    // contains it is preselected, e.g. DefValue "B" picks a level named "Class B",
                    // and if several names match the last one iterated wins.
                    Map<String, String> levelMap = customerDao.getCustomerLevels();
                    if (levelMap.size() > 0)
                        list.clear();
                    for (String tId : levelMap.keySet()) {
                        list.add(new KeyValueEntity(tId, levelMap.get(tId)));
                        if(IS_ADD &&
                            !TextUtils.isEmpty(DefvalueStr)&&
                            levelMap.get(tId).contains(DefvalueStr)){
                            key.setKey(tId);
                            key.setValue(levelMap.get(tId));
                        }
                    }
                    // A stored key overrides any default: the pair is cleared and refilled from
                    // getkeyValueBykey, so edit mode shows the saved level.
                    if(!TextUtils.isEmpty(choiceNames)){
                        key.getValues().clear();
                        key.setKey(choiceNames);
                        key.setValue(customerDao.getkeyValueBykey(choiceNames));
                    }

                }
                else if(getCtlTypeKey().equals(CONTROL_TYPE_10_CUSTOMER_类型)){//类型
                    // Same flow as the level branch, using the customer type list for options and
                    // for the DefValue match.
                    KeyValueEntity  key=getHadInputOrAddKeyValue();
                    List<KeyValueEntity> list = convertCategoryListString2KeyValue();
                    Map<String, String> typeMap =customerDao.getCustomerType();
                    if (typeMap.size() > 0)
                        list.clear();
                    for (String tId : typeMap.keySet()) {
                        list.add(new KeyValueEntity(tId, typeMap.get(tId)));
                        if(IS_ADD &&
                                !TextUtils.isEmpty(DefvalueStr) && typeMap.get(tId).contains(DefvalueStr)){
                            key.setKey(tId);
                            key.setValue(typeMap.get(tId));
                        }
                    }
                    if(!TextUtils.isEmpty(choiceNames)){
                        key.getValues().clear();
                        key.setKey(choiceNames);
                        key.setValue(customerDao.getkeyValueBykey(choiceNames));
                    }
                }
                else if(getCtlTypeKey().equals(CONTROL_TYPE_08_CUSTOMER_渠道)){//渠道
                        // Channel and chain share one name lookup by key; their options are kept
                        // as ProductPinLeiOrFenLeiEntity objects rather than key/value pairs.
                        if(!TextUtils.isEmpty(choiceNames)){
                        getHadInputOrAddKeyValue().setKey(choiceNames);
                        getHadInputOrAddKeyValue().setValue(customerDao.getChannelAndChainStoreNameByKey(choiceNames));
                    }
                    ProductPinLeiOrFenLeiEntity.Dao pro = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
                    List<ProductPinLeiOrFenLeiEntity> list =  getListChannel();
                    List<ProductPinLeiOrFenLeiEntity>  channelList =   pro.getChannelList();
                    if (channelList.size() > 0)
                        list.clear();
                    list.addAll(channelList);
                }
                else if(getCtlTypeKey().equals(CONTROL_TYPE_07_CUSTOMER_连锁)){//连锁
                    if(!TextUtils.isEmpty(choiceNames)){
                        getHadInputOrAddKeyValue().setKey(choiceNames);
                        getHadInputOrAddKeyValue().setValue(customerDao.getChannelAndChainStoreNameByKey(choiceNames));
                    }
                    ProductPinLeiOrFenLeiEntity.Dao pro = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
                    List<ProductPinLeiOrFenLeiEntity> list =  getListChainStore();
                    List<ProductPinLeiOrFenLeiEntity>  channelList = pro.getChainStoreList();
                    if (channelList.size() > 0)
                        list.clear();
                    list.addAll(channelList);
                }
                else if(getCtlTypeKey().equals(CONTROL_TYPE_11_CUSTOMER_经销商)) {//经销商
                    // Options are all rows the category query returns for the argument "01"; every
                    // selected key is checked against this map.
                    Map<String, String> onlineChoiceArray = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_all_customer_category, "01"));
                    if (!TextUtils.isEmpty(choiceNames)){
                        String[] keyS = choiceNames.split(",");
                        // The JML build keeps only the first listed key that exists in the
                        // options, as a single selection in the shared pair.
                        if (BuildConfig.IS_DEV_FOR_JML) {
                            for (int i = 0; i < keyS.length; i++) {
                                String key = keyS[i];
                                if (onlineChoiceArray.containsKey(key)) {
                                    setHadInputOrAdd(new KeyValueEntity(key, onlineChoiceArray.get(key)));
                                    break;
                                }
                            }
                        } else {
                            // Other builds tick every listed key that exists in the options,
                            // replacing the previous ticks.
                            List<KeyValueEntity> entities = getCheckBoxSelectedList();
                            if (keyS.length > 0)
                                entities.clear();
                            for (int i = 0; i < keyS.length; i++) {
                                if (onlineChoiceArray.containsKey(keyS[i])) {
                                    entities.add(new KeyValueEntity(keyS[i], onlineChoiceArray.get(keyS[i])));
                                }
                            }
                        }
                    }
                    List<KeyValueEntity> list = convertCategoryListString2KeyValue();
                    if (onlineChoiceArray.size() > 0)
                        list.clear();
                    for (String key : onlineChoiceArray.keySet()) {
                        list.add(new KeyValueEntity(key, onlineChoiceArray.get(key)));
                    }
                }
                else if(getCtlTypeKey().equals(CONTROL_TYPE_05_组织架构)){//组织架构
                    if(!TextUtils.isEmpty(choiceNames)){
                        //数据表中存的是ID，界面显示名称
                        Map<String, String> keyValues = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_orgname_by_id, choiceNames));
                        // An id with no match clears the pair, so a previous selection is not
                        // shown.
                        if(keyValues.keySet().isEmpty()){
                            getHadInputOrAddKeyValue().getValues().clear();
                        }else{
                            for (String id : keyValues.keySet()) {
                                getHadInputOrAddKeyValue().setKey(id);
                                getHadInputOrAddKeyValue().setValue(keyValues.get(id));
                                break;
                            }
                        }
                    }
                    OrganizationTreeEntity.OrganizationEntityDao pro = new OrganizationTreeEntity.OrganizationEntityDao(VSfaApplication.getInstance());
                    List<OrganizationTreeEntity> list =  getListOrganizationTree();
                    // Options are reloaded from the organisation DAO and kept as
                    // OrganizationTreeEntity objects.
                    List<OrganizationTreeEntity> oganizationList = pro.getListOrganizationEntity();
                    if (oganizationList.size() > 0)
                        list.clear();
                    list.addAll(oganizationList);
                }
                else if(getCtlTypeKey().equals(CONTROL_TYPE_12_CUSTOMER_线路)){//线路
                    if(!TextUtils.isEmpty(choiceNames)){
                        // Same lookup pattern as the organisation branch, resolving a saved route
                        // id to its name.
                        Map<String, String> keyValues = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_routeName_by_id, choiceNames));
                        if(keyValues.keySet().isEmpty()){
                            getHadInputOrAddKeyValue().getValues().clear();
                        }else{
                            for (String id : keyValues.keySet()) {
                                getHadInputOrAddKeyValue().setKey(id);
                                getHadInputOrAddKeyValue().setValue(keyValues.get(id));
                                break;
                            }
                        }
                    }
                    List<KeyValueEntity> list = convertCategoryListString2KeyValue();
                    // Options are rebuilt from every route, as TID to route name pairs.
                    MS20_Route_Entity.Dao mDao = new MS20_Route_Entity.Dao(VSfaApplication.getInstance());
                    List<MS20_Route_Entity> routes = mDao.getRouteList();
                    if (routes.size() > 0)
                        list.clear();
                    for (MS20_Route_Entity route : routes) {
                        list.add(new KeyValueEntity(route.getTID(), route.getRouteName()));
                    }
                }
                else if(getCtlTypeKey().equals(CONTROL_TYPE_06_行政区域)){//行政区域
                    // Unlike the organisation and route branches, the key is stored without
                    // checking that the lookup found a name.
                    if(!TextUtils.isEmpty(choiceNames)){
                        getHadInputOrAddKeyValue().setKey(choiceNames);
                        getHadInputOrAddKeyValue().setValue(StateRegionTreeEntity.StateRegionTreeEntityDao.getStateRegionName(choiceNames));
                    }
                    StateRegionTreeEntity.StateRegionTreeEntityDao stateRegion = new StateRegionTreeEntity.StateRegionTreeEntityDao(VSfaApplication.getInstance());
                    List<StateRegionTreeEntity> list =  getListStateRegionTree();
                    List<StateRegionTreeEntity> stateRegionList = stateRegion.getListStateRegionEntity();
                    if (stateRegionList.size() > 0)
                        list.clear();
                    list.addAll(stateRegionList);
                }
                else if(getCtlTypeKey().equals(CONTROL_TYPE_04_坐标)){
                    if(!TextUtils.isEmpty(choiceNames)){
                        mMultiChoiceValues.add(choiceNames);
                    }
                }
                else if(getCtlTypeKey().equals(CONTROL_TYPE_03_图片)){
                    // Only the field named CustormerImage treats choiceNames as a customer id and
                    // loads that customer's photos through CustomerPicEntityDao.
                    if(getFieldName().equals("CustormerImage")){
                        if(!TextUtils.isEmpty(choiceNames)){
                            CustomerPicEntity.CustomerPicEntityDao dao=new CustomerPicEntity.CustomerPicEntityDao(VSfaApplication.getInstance());
                            List<CustomerPicEntity> photos= dao.getCustomerPhotosByID(choiceNames);
                            List<PhotoPanelEntity> takedPhotos=getHadTakedPhotos();
                            List<PhotoPanelEntity> list=new ArrayList<>();
                            for(CustomerPicEntity pic:photos){
                                // Entries without a photo URL are skipped.
                                if(TextUtils.isEmpty(pic.getPhotoURL())){
                                    continue;
                                }
                                PhotoPanelEntity entity=new PhotoPanelEntity();
                                entity.setOriginalPath(pic.getPhotoURL());
                                list.add(entity);
                            }
                            // Existing photos are replaced only when at least one URL was found;
                            // otherwise the current list is kept unchanged.
                            if(list.size()>0){
                                takedPhotos.clear();
                            }
                            takedPhotos.addAll(list);
                        }
                    }else {
                        // For other image fields choiceNames is a file name under
                        // VSfaConfig.getImageSDFolderPath(). An empty value removes the
                        // photo.
                        List<PhotoPanelEntity> takedPhotos=getHadTakedPhotos();
                        if(!TextUtils.isEmpty(choiceNames)){
                            if( takedPhotos.size()>0)
                                takedPhotos.clear();
                            PhotoPanelEntity photoPanelEntity =new PhotoPanelEntity();
                            photoPanelEntity.setOriginalPath(VSfaConfig.getImageSDFolderPath()+choiceNames);

                            takedPhotos.add(photoPanelEntity);
                        }else {
                            takedPhotos.clear();
                        }
                    }

                }
        }
    }
    /**
     * Loads the form field rows for this class; each returned row is one CustomerCPREntity.
     */
    public static class CustomerCPREntityDao extends  BaseEntityDao<CustomerCPREntity> {

        public CustomerCPREntityDao(Context context) {
            super(context);
        }

        public List<CustomerCPREntity> getCustomerDynamics(String TID) {
            // Returns the fields for the given TID using the customer dynamic items SQL resource.
            return getListByArgs(R.string.sql_get_customer_dynamic_items,TID);
        }

    }
}
