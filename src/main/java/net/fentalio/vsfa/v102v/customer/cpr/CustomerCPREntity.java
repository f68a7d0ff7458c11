/*
 * Holds one configurable customer attribute row, loaded through the nested DAO. Beside the stored
 * columns it keeps the in-memory state an edit form needs: typed text values, one single-choice
 * key/value, a list of multi-choice key/values, taken photos, option lists and tree nodes.
 * setHadInputOrAddOrRemoveChoiceValue fills that state from a saved value and loads the options.
 * It picks its branch by the numeric control type, or by the CtlTypeKey string when the number
 * matches no case. getHadInputValue reads the same state back as the string to store, and
 * getInputValueForShow as the string to display. Option maps, trees and the content-control map
 * are loaded on first request and cached on the instance.
 */
package net.fentalio.vsfa.v102v.customer.cpr;

import android.content.Context;
import android.view.View;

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
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.MS20_Route_Entity;
import net.fentalio.vsfa.v002v.entity.MS95_CustomerBlock;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v002v.entity.SCM03_SystemKey;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerPicEntity;
import net.fentalio.vsfa.v102v.customer.OrganizationTreeEntity;
import net.fentalio.vsfa.v102v.customer.StateRegionTreeEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Column values are read by name through the inherited getValue/getValueNoNull accessors. Every
 * other field is per-instance form state, and the getters hand out the live objects, so callers
 * change the returned lists and key/value holder in place rather than through setters.
 */
public class CustomerCPREntity extends BaseEntity {
    /**
     * 客户动态属性显示名称
     */
    public String getLableText() {
        // Removes every ASCII colon and every full-width colon, not only a trailing one; for
        // example "Name：" becomes "Name".
        return getValueNoNull("LableText").replace(":", "").replace("：", "");
    }

    /**
     * 客户动态属性动态控件类型
     */
    public int getControlType() {
        // Parses CtlTypeKey with -1 passed as the fallback. Each switch in this class handles the
        // numeric cases 1 to 12, and any other result, including -1, falls through to the branch
        // that matches CtlTypeKey as a string.
        return Utils.obj2int(getCtlTypeKey(), -1);
    }

    /**
     * 客户动态属性代码类别
     */
    public String getLesseeCodeCategory() {
        // Used as the lookup key for SCM04_LesseeKey.getKeyValues and as the first argument of the
        // choice-array query; when it is empty, getChoiceArray skips the query and returns an
        // empty map.
        return getValue("LesseeCodeCategory");
    }

    /**
     * 客户动态属性TID
     */
    public String getTID() {
        return getValue("TID");
    }

    /**
     * 客户动态属性字段属性名
     */
    public String getFieldName() {
        // The picture branch of setHadInputOrAddOrRemoveChoiceValue compares this with
        // "CustormerImage" to decide whether the saved value is a customer ID for the photo table
        // or a file name under the SD image folder.
        return getValue("FieldName");
    }

    /**
     * 客户动态属性是否必填
     */
    public String getIsRequiredFill() {
        return getValue("IsRequiredFill");
    }

    /**
     * 控件类型关键字
     */
    public String getCtlTypeKey() {
        // Holds either a number, read by getControlType, or one of the CONTROL_TYPE_ string keys
        // declared below, read by the string branch of each switch.
        return getValue("CtlTypeKey");
    }

    /**
     * 默认值
     */
    public String getDefValue() {
        // Used only in AddMode by the code-list branches, where it is matched as a substring of
        // option labels to preselect an option.
        return getValue("DefValue");
    }

    /**
     * 是否允许终端编辑
     *
     * @return ""=false，"1"=true
     */
    public boolean getIsCanBeEditedApp() {
        // Only the exact text "1" gives true; an empty, absent or any other value gives false.
        return "1".equals(getValue("IsCanBeEditedApp"));
    }

    /**
     * 输入内容控制设置
     *
     * @return {"regex":"^[0-9]{3,8}$", "maxLength":"100", "minLength":"3", "maxValue":"100","minValue":"3", }
     */
    public String getContentControlSetting() {
        // Raw JSON text. getContentControl2json parses it into a flat map, so callers should read
        // the map rather than parse this string again.
        return getValue("ContentControlSetting");
    }

    /**
     * Created on first access by getHadTakedPhotos. For "pic" attributes, the first element's
     * original path is the value stored and shown.
     */
    private List<net.fentalio.vsfa.v004v.camera.PhotoPanelEntity> PhotoList;

    @NonNull
    public List<net.fentalio.vsfa.v004v.camera.PhotoPanelEntity> getHadTakedPhotos() {
        // Created once and then always the same instance, so a caller that clears or fills the
        // returned list changes this attribute's photos directly.
        if(PhotoList == null)
            PhotoList = new ArrayList<>();
        return PhotoList;
    }

    /**
     * Keys expected at the top level of the ContentControlSetting JSON, used to look up entries in
     * the map built by getContentControl2json.
     */
    public static final String CONTENT_CONTROL_TYPE2_REGEX = "regex", CONTENT_CONTROL_TYPE3_MAXLENGTH = "maxLength", CONTENT_CONTROL_TYPE4_MAINENGTH = "minLength",
            CONTENT_CONTROL_TYPE5_MAXVALUE = "maxValue", CONTENT_CONTROL_TYPE6_MINVALUE = "minValue";

    /**
     * 将扩展属性中的json设置项转换为Map对象，方便筛查对应扩展属性设置
     *
     * @return map
     */
    public Map<String, String> getContentControl2json() {
        // The map is built only on the first call and reused afterwards. A later change to
        // ContentControlSetting does not rebuild it, and an empty or unparsable setting leaves an
        // empty map cached.
        if (mContentControlMap == null) {
            mContentControlMap = new HashMap<>();
            if (!TextUtils.isEmpty(getContentControlSetting())) {
                try {
                    JSONObject json = new JSONObject(getContentControlSetting());
                    // Only top-level keys are read; a nested object or array is stored as the
                    // string form of its value, not walked.
                    Iterator<String> iterator = json.keys();// <- 注意要判断json的层次
                    while (iterator.hasNext()) {// 遍历json的keys
                        String key = TextUtils.valueOfNoNull(iterator.next());
                        // Empty keys and keys whose JSON value is null are skipped; for example
                        // {"maxLength":"100","regex":null} gives a map holding only maxLength=100.
                        if (!TextUtils.isEmpty(key) && !json.isNull(key))// 判断结点的值是否为空
                        {
                            String result = TextUtils.valueOfNoNull(json.get(key));
                            // 将结果添加到map中
                            mContentControlMap.put(key, result);
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure is only printed, and the method goes on to return the
                    // still-empty map.
                    e.printStackTrace();
                }
            }
        }
        return mContentControlMap;
    }

    /**
     * Cache filled by getContentControl2json; null until its first call.
     */
    private Map<String, String> mContentControlMap;

    /**
     * String values of CtlTypeKey handled by the string branch of the switches in
     * getHadInputValue, getInputValueForShow, getTreeNodeList and
     * setHadInputOrAddOrRemoveChoiceValue.
     */
    public static final String CONTROL_TYPE_01_ONE_LINE_TEXT = "oneLineText",//单行文字
            CONTROL_TYPE_02_MULTI_LINE_TEXT = "multiLineText",//多行文字
            CONTROL_TYPE_03_图片 = "pic",
            CONTROL_TYPE_04_坐标 = "map",
            CONTROL_TYPE_05_组织架构 = "ORG",
            CONTROL_TYPE_06_行政区域 = "XZQY",
            CONTROL_TYPE_07_CUSTOMER_连锁= "CusLS",
            CONTROL_TYPE_08_CUSTOMER_渠道 = "CusQD",
            CONTROL_TYPE_09_CUSTOMER_等级= "CusDJ",
            CONTROL_TYPE_10_CUSTOMER_类型 = "CusLX",
            CONTROL_TYPE_11_CUSTOMER_经销商 = "CusJXS",
            CONTROL_TYPE_12_CUSTOMER_线路 = "CusRoute",
            CONTROL_TYPE_13_CUSTOMER_片区 = "CusBlockID",
            CONTROL_TYPE_14_结款类型 = "CusPaymentType";

    @NonNull
    public String getHadInputValue() {
        // Builds the value to save from whichever holder the type filled. Types 1, 4, 6-10 and 12
        // give the first typed value; 3 and 11 give the multi-choice keys joined by commas; 2 and
        // 5 give the single-choice key. Other numbers go to the string-key branch.
        switch (getControlType()){
            case 1:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
                // The value list holds at most one entry for these types, because the setter
                // clears it before adding; an empty list gives "".
                return getHadInputOrChoiceValues().size() > 0?getHadInputOrChoiceValues().get(0):"";
            case 3:
            case 11:
                return getMultiChoiceKeyValueEntity4SaveString();
            case 2:
            case 5:
                return getSingleChoiceKeyValueEntity().getKey();
            default:
                // Tree types and code-list types return only the chosen key, not its label; the
                // route type returns comma-joined keys, like numeric types 3 and 11.
                switch (TextUtils.valueOfNoNull(getCtlTypeKey())){
                    case CustomerCPREntity.CONTROL_TYPE_01_ONE_LINE_TEXT:
                    case CustomerCPREntity.CONTROL_TYPE_04_坐标:
                    case CustomerCPREntity.CONTROL_TYPE_02_MULTI_LINE_TEXT:
                        return getHadInputOrChoiceValues().size() > 0?getHadInputOrChoiceValues().get(0):"";
                    case CustomerCPREntity.CONTROL_TYPE_06_行政区域:
                    case CustomerCPREntity.CONTROL_TYPE_09_CUSTOMER_等级:
                    case CustomerCPREntity.CONTROL_TYPE_10_CUSTOMER_类型:
                    case CustomerCPREntity.CONTROL_TYPE_13_CUSTOMER_片区:
                    case CustomerCPREntity.CONTROL_TYPE_11_CUSTOMER_经销商:
                    case CustomerCPREntity.CONTROL_TYPE_08_CUSTOMER_渠道:
                    case CustomerCPREntity.CONTROL_TYPE_07_CUSTOMER_连锁:
                    case CustomerCPREntity.CONTROL_TYPE_05_组织架构:
                    case CustomerCPREntity.CONTROL_TYPE_14_结款类型:
                        return getSingleChoiceKeyValueEntity().getKey();
                    case CustomerCPREntity.CONTROL_TYPE_12_CUSTOMER_线路:
                        return getMultiChoiceKeyValueEntity4SaveString();
                    case CustomerCPREntity.CONTROL_TYPE_03_图片:
                        // Only the first photo counts. Its path is a photo URL for the
                        // "CustormerImage" field, or the SD folder path plus the saved file name
                        // for other picture fields, so that full path is what gets returned.
                        return getHadTakedPhotos().size() == 0?"":getHadTakedPhotos().get(0).getOriginalPath();
                    default:
                        // An unrecognised type is logged and saved as an empty string, not
                        // rejected.
                        LogEx.w(CustomerCPREntity.class.getSimpleName(),"getHadInputValue","未知客户动态属性",getCtlTypeKey(),"getControlType",getControlType());
                        return "";
                }
        }
    }

    @NonNull
    public String getInputValueForShow(){
        // Mirrors getHadInputValue but returns labels instead of keys. Types 2 and 5 show the
        // single-choice value; 3 and 11 show comma-joined choice labels. Types 8, 9 and 10
        // reformat the first stored database date-time into "yyyy-MM-dd", "HH:mm" or "yyyy-MM-dd
        // HH:mm".
        switch (getControlType()){
            case 1:
            case 4:
            case 6:
            case 7:
            case 12:
                return getHadInputOrChoiceValues().size() > 0?getHadInputOrChoiceValues().get(0):"";
            case 3:
            case 11:
                return getMultiChoiceKeyValueEntity4DisplayString();
            case 2:
            case 5:
                return getSingleChoiceKeyValueEntity().getValue();
            case 8:
                // An empty list gives "" before any formatting, so the formatter is called only
                // with a stored value.
                return getHadInputOrChoiceValues().isEmpty()?"":VSfaInnerClock.getNewPatternFromDBDateTime(getHadInputOrChoiceValues().get(0),"yyyy-MM-dd");
            case 9:
                return getHadInputOrChoiceValues().isEmpty()?"":VSfaInnerClock.getNewPatternFromDBDateTime(getHadInputOrChoiceValues().get(0),"HH:mm");
            case 10:
                return getHadInputOrChoiceValues().isEmpty()?"":VSfaInnerClock.getNewPatternFromDBDateTime(getHadInputOrChoiceValues().get(0),"yyyy-MM-dd HH:mm");
            default:
                switch (TextUtils.valueOfNoNull(getCtlTypeKey())){
                    case CustomerCPREntity.CONTROL_TYPE_01_ONE_LINE_TEXT:
                    case CustomerCPREntity.CONTROL_TYPE_04_坐标:
                    case CustomerCPREntity.CONTROL_TYPE_02_MULTI_LINE_TEXT:
                        return getHadInputOrChoiceValues().size() > 0?getHadInputOrChoiceValues().get(0):"";
                    case CustomerCPREntity.CONTROL_TYPE_09_CUSTOMER_等级:
                    case CustomerCPREntity.CONTROL_TYPE_10_CUSTOMER_类型:
                    case CustomerCPREntity.CONTROL_TYPE_13_CUSTOMER_片区:
                    case CustomerCPREntity.CONTROL_TYPE_11_CUSTOMER_经销商:
                    case CustomerCPREntity.CONTROL_TYPE_14_结款类型:
                        return getSingleChoiceKeyValueEntity().getValue();
                    // These four types look the chosen key up in the tree and show the node's full
                    // path, not the flat label stored in the single-choice holder.
                    case CustomerCPREntity.CONTROL_TYPE_06_行政区域:
                    case CustomerCPREntity.CONTROL_TYPE_07_CUSTOMER_连锁:
                    case CustomerCPREntity.CONTROL_TYPE_08_CUSTOMER_渠道:
                    case CustomerCPREntity.CONTROL_TYPE_05_组织架构:
                        // A blank key returns early, so the tree is not loaded when nothing is
                        // chosen.
                        if(TextUtils.isEmptyOrOnlyWhiteSpace(getSingleChoiceKeyValueEntity().getKey()))
                            return "";
                        // getTreeNodeMap loads and caches the whole tree on first use; a key that
                        // is not in the tree gives an empty string instead of a path.
                        TreeNode treeNode = getTreeNodeMap().get(getSingleChoiceKeyValueEntity().getKey());
                        if(treeNode == null)
                            return "";
                        return TreeNode.getFullTreeNodePathDisplayString(treeNode);
                    case CustomerCPREntity.CONTROL_TYPE_12_CUSTOMER_线路:
                        return getMultiChoiceKeyValueEntity4DisplayString();
                    case CustomerCPREntity.CONTROL_TYPE_03_图片:
                        // Shows the stored file path, not a label, matching what getHadInputValue
                        // saves for this type.
                        return getHadTakedPhotos().size() == 0?"":getHadTakedPhotos().get(0).getOriginalPath();
                    default:
                        LogEx.w(CustomerCPREntity.class.getSimpleName(),"getHadInputValue","未知客户动态属性",getCtlTypeKey(),"getControlType",getControlType());
                        return "";
                }
        }
    }

    /**
     * Read once when the class is loaded. The picture branch prefixes it to a saved file name; for
     * example, if the folder path is P and the saved name is "a.jpg", the photo path is P followed
     * by "a.jpg".
     */
    private static final String mSdcardImagePath = VSfaConfig.getImageSDFolderPath();

    /**
     * Keeps the watcher for this attribute's text field so code that gathers watchers for several
     * attributes can read it here instead of searching the views again.
     */
    private CustomerCprTextWatcher mTextWatcher;

    /**
     * 获取与该动态属性Item相关的EditText文本变化监听器{@link  CustomerCprTextWatcher}
     * <p/>
     * 该字段仅用于避免在获取多个{@link  CustomerCprTextWatcher}时的多次遍历
     *
     * @return 与该动态属性Item相关的EditText文本变化监听器{@link  CustomerCprTextWatcher}
     */
    public CustomerCprTextWatcher getEditTextWatcher() {
        return mTextWatcher;
    }

    /**
     * Stores the reference only; this class never attaches the watcher to a view.
     */
    public void setEditTextWatcher(CustomerCprTextWatcher textWatcher) {
        mTextWatcher = textWatcher;
    }


    /**
     * Loads the dynamic attribute rows for one customer.
     */
    public static class CustomerCPREntityDao extends BaseEntityDao<CustomerCPREntity> {
        public CustomerCPREntityDao(Context context) {
            super(context);
        }

        public List<CustomerCPREntity> getCustomerDynamics(String customerId){
            // Runs the query held in a string resource, with the customer ID as its only argument.
            return getListByArgs(R.string.sql_get_customer_dynamic_items, new String[]{customerId});
        }
    }

    /**
     * 有值的输入内容，可以有多条
     */
    private final ArrayList<String> mMultiChoiceValues = new ArrayList<>();

    /**
     * Live list. The text, coordinate and date types keep zero or one entry in it.
     */
    public List<String> getHadInputOrChoiceValues() {
        return mMultiChoiceValues;
    }

    /**
     * Cache for getChoiceArray; null until its first call.
     */
    private Map<String, String> mMultChoiceStringMap;

    public Map<String, String> getChoiceArray() {
        // Loaded once per instance. An empty code category caches an empty map without querying;
        // otherwise the result of the query, run with the category and the current language code,
        // is cached even when it is empty.
        if (mMultChoiceStringMap == null) {
            if(TextUtils.isEmpty(getLesseeCodeCategory()))
            {
                mMultChoiceStringMap = new HashMap<>();
                return mMultChoiceStringMap;
            }
            mMultChoiceStringMap = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_customer_cpr_code_cate_gory_datas,
                    new Object[]{getLesseeCodeCategory(), VSfaConfig.getLanguageCode()}));
        }
        return mMultChoiceStringMap;
    }


    private ArrayList<View> mChoiceItemViewArray;

    /**
     * Sizing the list calls getChoiceArray, so the first view added may run the option query. A
     * view that is already in the list is ignored, so no view is listed twice.
     */
    public void addChoiceItemView(View view) {
        if (mChoiceItemViewArray == null) {
            mChoiceItemViewArray = new ArrayList<>(getChoiceArray().size());
        }
        if (mChoiceItemViewArray.contains(view))
            return;
        mChoiceItemViewArray.add(view);
    }

    /**
     * Returns null until addChoiceItemView has been called at least once.
     */
    public List<View> getChoiceItemViews() {
        return mChoiceItemViewArray;
    }

    /**
     * 选择选项后会被保存到的 "ValueContainer“
     */
    private final KeyValueEntity mSingleChoiceKeyValueEntity = new KeyValueEntity();

    /**
     * Single holder for one-choice types: the key is what gets saved, and the value is the label
     * shown.
     */
    public KeyValueEntity getSingleChoiceKeyValueEntity() {
        return mSingleChoiceKeyValueEntity;
    }

    /**
     * 选择选项后会被保存到的 "ValueContainer“
     */
    private final List<KeyValueEntity> mMultiChoiceKeyValueEntity = new ArrayList<>();


    /**
     * Live list of the chosen items for multi-choice types, in the order they were chosen.
     */
    public List<KeyValueEntity> getMultiChoiceKeyValueEntity() {
        return mMultiChoiceKeyValueEntity;
    }



    @Nullable
    public KeyValueEntity getMultiChoiceItemByKey(String key){
        for (KeyValueEntity item:getMultiChoiceKeyValueEntity())
        {
            if(item.getKey().equals(key))
                return item;
        }
        return null;
    }

    /**
     * Acts as a toggle: an unseen key is appended, and a key already present removes the existing
     * item instead. For example, starting from [A], adding A gives [], then adding B gives [B].
     */
    public void addMultiChoiceItem(KeyValueEntity item){
        KeyValueEntity oldItem = getMultiChoiceItemByKey(item.getKey());
        if(oldItem == null) {
            getMultiChoiceKeyValueEntity().add(item);
        }else
        {
            getMultiChoiceKeyValueEntity().remove(oldItem);
        }
    }

    @NonNull
    public String getMultiChoiceKeyValueEntity4SaveString(){
        if(getMultiChoiceKeyValueEntity().size() == 0)
            return "";
        StringBuilder mStringBuilder = new StringBuilder();
        for (KeyValueEntity item:getMultiChoiceKeyValueEntity())
        {
            mStringBuilder.append(item.getKey());
            mStringBuilder.append(",");
        }
        int index = mStringBuilder.toString().lastIndexOf(",");
        return mStringBuilder.toString().subSequence(0, index).toString();
    }

    @NonNull
    public String getMultiChoiceKeyValueEntity4DisplayString(){
        if(getMultiChoiceKeyValueEntity().size() == 0)
            return "";
        StringBuilder mStringBuilder = new StringBuilder();
        for (KeyValueEntity item:getMultiChoiceKeyValueEntity())
        {
            mStringBuilder.append(item.getValue());
            mStringBuilder.append(",");
        }
        int index = mStringBuilder.toString().lastIndexOf(",");
        return mStringBuilder.toString().subSequence(0, index).toString();
    }

    @NonNull
    public List<KeyValueEntity> convertCategoryListString2KeyValue() {
        if (mMultiCodecategoryList == null) {
            mMultiCodecategoryList = new ArrayList<>();
        }
        return mMultiCodecategoryList;
    }

    /**
     * Option list shown for choice types, shared by every branch of
     * setHadInputOrAddOrRemoveChoiceValue.
     */
    private ArrayList<KeyValueEntity> mMultiCodecategoryList;
    /**
     * Tree cache built by getTreeNodeList. Its map, keyed by node key, is filled by the same DAO
     * call so that getInputValueForShow can find nodes by key.
     */
    private List<TreeNode> mTreeNodeList;
    private Map<String, TreeNode> mTreeNodeMap;

    @NonNull
    public List<TreeNode> getTreeNodeList() {
        // 已加载过则直接返回缓存，避免重复读取数据
        if (mTreeNodeList == null) {
            // The map is created before the DAO call because the DAO fills it alongside the list.
            // This also leaves it non-null after the first load, which is what getTreeNodeMap
            // checks.
            mTreeNodeMap = new HashMap<>();
            int controlType = -1;
            // The tree is chosen only from the string key, so an attribute whose CtlTypeKey is a
            // number gets no tree.
            switch (TextUtils.valueOfNoNull(getCtlTypeKey())){
                case CONTROL_TYPE_05_组织架构:
                    controlType = (0);
                    break;
                case CONTROL_TYPE_06_行政区域:
                    controlType = (1);
                    break;
                case CONTROL_TYPE_07_CUSTOMER_连锁:
                    controlType = (2);
                    break;
                case CONTROL_TYPE_08_CUSTOMER_渠道:
                    controlType = (3);
                    break;
            }

            switch (controlType)
            {
                case 0:
                    mTreeNodeList = new OrganizationTreeEntity.Dao(VSfaApplication.getInstance()).getListOrganizationEntity(mTreeNodeMap);
                    return mTreeNodeList;
                case 1:
                    mTreeNodeList = new StateRegionTreeEntity.Dao(VSfaApplication.getInstance()).getListStateRegionEntity(mTreeNodeMap);
                    return mTreeNodeList;
                case 2:
                {
                    ProductPinLeiOrFenLeiEntity.Dao dao = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
                    mTreeNodeList = dao.getChainStoreList(mTreeNodeMap);
                    return mTreeNodeList;
                }
                case 3:
                {
                    ProductPinLeiOrFenLeiEntity.Dao dao = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
                    mTreeNodeList = dao.getChannelList(mTreeNodeMap);
                    return mTreeNodeList;
                }
                default:
                    // Non-tree types cache an empty list, so later calls neither query again nor
                    // find any node in the empty map.
                    mTreeNodeList = new ArrayList<>(0);
            }
        }
        return mTreeNodeList;
    }

    /**
     * Null clears the holder's values. A non-null item has its key and label copied into the
     * existing holder, so references obtained earlier from getSingleChoiceKeyValueEntity stay
     * current.
     */
    public void setSingleChoiceKeyValueEntity(@Nullable KeyValueEntity item){
        if(item == null){
            getSingleChoiceKeyValueEntity().getValues().clear();
        }else{
            getSingleChoiceKeyValueEntity().setKey(item.getKey());
            getSingleChoiceKeyValueEntity().setValue(item.getValue());
        }
    }

    public Map<String, TreeNode> getTreeNodeMap(){
        // The map is null only before the first tree load, so calling getTreeNodeList here fills
        // both caches.
        if(mTreeNodeMap==null){
            getTreeNodeList();
        }
        return mTreeNodeMap;
    }

    /**
     * 给LineItems赋值并缓存(配置或添加或删除)
     *
     */
    public void setHadInputOrAddOrRemoveChoiceValue(String valueForEditOrNull, CustomerAddOrEditMode customerAddOrEditMode) {
        // Fills this attribute's holders from a saved value and rebuilds its option list. The
        // numeric types are handled first; any other number goes to the CtlTypeKey string branch,
        // which creates the customer DAO and reads DefValue before choosing a case.
        switch (getControlType()){
            case 1:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
                // The list is always cleared first, so a blank value leaves the attribute empty
                // and a non-blank value becomes its only entry, stored as given.
                getHadInputOrChoiceValues().clear();
                if(TextUtils.isEmptyOrOnlyWhiteSpace(valueForEditOrNull))
                    return;
                getHadInputOrChoiceValues().add(valueForEditOrNull);
                return;
            case 3:
            case 11:
                // The saved keys are split on commas, and only keys found in the lessee code map
                // are kept; for example "a,b,z" against a map holding a and b gives the choices a
                // and b. An empty value leaves the earlier choices in place.
                Map<String, String> stringMap = SCM04_LesseeKey.getKeyValues(getLesseeCodeCategory());
                if(!TextUtils.isEmpty(valueForEditOrNull)){
                    String[] idItem = valueForEditOrNull.split(",");
                    if(idItem.length > 0){
                        getMultiChoiceKeyValueEntity().clear();
                        for(String item:idItem){
                            if(stringMap.containsKey(item)){
                                getMultiChoiceKeyValueEntity().add(new KeyValueEntity(item,stringMap.get(item)));
                            }
                        }
                    }
                }
                List<KeyValueEntity> keyValueEntities = convertCategoryListString2KeyValue();
                // The options are replaced only when the new map has entries; an empty map leaves
                // the earlier options untouched and adds nothing.
                if(stringMap.size() > 0){
                    keyValueEntities.clear();
                }
                for(String key : stringMap.keySet()){
                    keyValueEntities.add(new KeyValueEntity(key,stringMap.get(key)));
                }
                return;
            case 2:
            case 5:
                // The label comes from the lessee code map, while the options come from
                // getChoiceArray's query, so the label is not taken from the option list. An empty
                // value leaves the earlier choice in place.
                if(!TextUtils.isEmpty(valueForEditOrNull)){
                    Map<String, String> stringMap1 = SCM04_LesseeKey.getKeyValues(getLesseeCodeCategory());
                    getSingleChoiceKeyValueEntity().setKey(valueForEditOrNull);
                    getSingleChoiceKeyValueEntity().setValue(stringMap1.get(valueForEditOrNull));
                }
                List<KeyValueEntity> keyValueEntities1 = convertCategoryListString2KeyValue();
                Map<String, String> choiceArray =  getChoiceArray();
                if(choiceArray.size() > 0) {
                    keyValueEntities1.clear();
                }
                for(String key : choiceArray.keySet()){
                    keyValueEntities1.add(new KeyValueEntity(key,choiceArray.get(key)));
                }
                return;
            default:
                // Reached for every CtlTypeKey string, including unknown ones, so the DAO is
                // created even for types that do not use it.
                CustomerEntity.CustomerDao customerDao = new CustomerEntity.CustomerDao(VSfaApplication.getInstance());
                String defValue = getDefValue();
                switch (TextUtils.valueOfNoNull(getCtlTypeKey())){
                    case CONTROL_TYPE_01_ONE_LINE_TEXT:
                    case CONTROL_TYPE_04_坐标:
                    case CONTROL_TYPE_02_MULTI_LINE_TEXT:
                        getHadInputOrChoiceValues().clear();
                        if(TextUtils.isEmptyOrOnlyWhiteSpace(valueForEditOrNull))
                            return;
                        getHadInputOrChoiceValues().add(valueForEditOrNull);
                        break;
                    case CONTROL_TYPE_03_图片:
                        // For the "CustormerImage" field, the value is a customer ID. Its photo
                        // rows without a URL are skipped, and the photo list is replaced only when
                        // at least one usable photo is found; an empty ID returns without changes.
                        if(getFieldName().equals("CustormerImage")){
                            if(TextUtils.isEmpty(valueForEditOrNull)){
                                return;
                            }
                            CustomerPicEntity.CustomerPicEntityDao customerPicEntityDao = new CustomerPicEntity.CustomerPicEntityDao(VSfaApplication.getInstance());
                            List<CustomerPicEntity> customerPhotos = customerPicEntityDao.getCustomerPhotosByID(valueForEditOrNull);
                            List<PhotoPanelEntity> photoList = getHadTakedPhotos();
                            List<PhotoPanelEntity> cusPhoto = new ArrayList<>();
                            for (CustomerPicEntity customerPicEntity : customerPhotos){
                                if(TextUtils.isEmpty(customerPicEntity.getPhotoURL())){
                                    continue;
                                }
                                PhotoPanelEntity photoPanelEntity = new PhotoPanelEntity();
                                photoPanelEntity.setOriginalPath(customerPicEntity.getPhotoURL());
                                cusPhoto.add(photoPanelEntity);
                            }
                            if(cusPhoto.size() > 0){
                                photoList.clear();
                            }
                            photoList.addAll(cusPhoto);
                        }else{
                            // For other picture fields, the value is a file name under the SD
                            // image folder: a non-empty name becomes the only photo, and an empty
                            // one clears the list.
                            List<net.fentalio.vsfa.v004v.camera.PhotoPanelEntity> mList = getHadTakedPhotos();
                            if(!TextUtils.isEmpty(valueForEditOrNull)){
                                if(mList.size() > 0){
                                    mList.clear();
                                }
                                PhotoPanelEntity entity = new PhotoPanelEntity();
                                entity.setOriginalPath(mSdcardImagePath + valueForEditOrNull);
                                mList.add(entity);
                            }else{
                                mList.clear();
                            }
                        }
                        break;
                    case CONTROL_TYPE_05_组织架构:
                        if(!TextUtils.isEmpty(valueForEditOrNull)){
                            // Looks the name up by ID. Only the first entry of the resulting map
                            // is used, an empty result clears the choice, and an empty value
                            // leaves the earlier choice unchanged.
                            Map<String, String> namesMap = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_orgname_by_id,
                                    new Object[]{valueForEditOrNull}));
                            if(namesMap.keySet().isEmpty()){
                                getSingleChoiceKeyValueEntity().getValues().clear();
                            }else{
                                for (String s : namesMap.keySet()){
                                    getSingleChoiceKeyValueEntity().setKey(s);
                                    getSingleChoiceKeyValueEntity().setValue(namesMap.get(s));
                                    break;
                                }
                            }
                        }
                        break;
                    case CONTROL_TYPE_06_行政区域:
                        if(!TextUtils.isEmpty(valueForEditOrNull)){
                            getSingleChoiceKeyValueEntity().setKey(valueForEditOrNull);
                            // The key is kept as given, and the label comes from the static
                            // region-name lookup.
                            getSingleChoiceKeyValueEntity().setValue(StateRegionTreeEntity.Dao.getStateRegionName(valueForEditOrNull));
                        }
                        break;
                    case CONTROL_TYPE_07_CUSTOMER_连锁:
                        if(!TextUtils.isEmpty(valueForEditOrNull)) {
                            getSingleChoiceKeyValueEntity().setKey(valueForEditOrNull);
                            // Both this type and the next use the same DAO lookup for the label.
                            getSingleChoiceKeyValueEntity().setValue(customerDao.getChannelAndChainStoreNameByKey(valueForEditOrNull));
                        }
                        break;
                    case CONTROL_TYPE_08_CUSTOMER_渠道:
                        if(!TextUtils.isEmpty(valueForEditOrNull)) {
                            getSingleChoiceKeyValueEntity().setKey(valueForEditOrNull);
                            getSingleChoiceKeyValueEntity().setValue(customerDao.getChannelAndChainStoreNameByKey(valueForEditOrNull));
                        }
                        break;
                    case CONTROL_TYPE_09_CUSTOMER_等级:
                        // This pattern is shared with the next four types. The options are
                        // rebuilt; in AddMode with a non-empty DefValue, every option whose label
                        // contains DefValue is selected in turn, so the last match in the map's
                        // iteration order wins. A non-empty saved value then overrides that
                        // default.
                        List<KeyValueEntity> mKeyValueEntiyLEvle = convertCategoryListString2KeyValue();
                        Map<String,String> stringMapDegreeMap = customerDao.getCustomerLevels();
                        if(stringMapDegreeMap.size() > 0){
                            mKeyValueEntiyLEvle.clear();
                        }
                        for(String key : stringMapDegreeMap.keySet()){
                            mKeyValueEntiyLEvle.add(new KeyValueEntity(key,stringMapDegreeMap.get(key)));
                            if (customerAddOrEditMode == CustomerAddOrEditMode.AddMode && !TextUtils.isEmpty(defValue)) {
                                // 如果是添加，则显示默认值
                                if(stringMapDegreeMap.get(key).contains(defValue)) {
                                    getSingleChoiceKeyValueEntity().setKey(key);
                                    getSingleChoiceKeyValueEntity().setValue(stringMapDegreeMap.get(key));
                                }
                            }
                        }
                        if(!TextUtils.isEmpty(valueForEditOrNull)){
                            getSingleChoiceKeyValueEntity().getValues().clear();
                            getSingleChoiceKeyValueEntity().setKey(valueForEditOrNull);
                            // The saved key replaces any preselected default, and its label is
                            // read by key from the DAO.
                            getSingleChoiceKeyValueEntity().setValue(customerDao.getkeyValueBykey(valueForEditOrNull));
                        }
                        break;
                    case CONTROL_TYPE_10_CUSTOMER_类型:
                        List<KeyValueEntity> mKeyValeyLeiXin = convertCategoryListString2KeyValue();
                        Map<String,String> stringMapLeiXin = customerDao.getCustomerType();
                        if(stringMapLeiXin.size() > 0){
                            mKeyValeyLeiXin.clear();
                        }
                        for(String key : stringMapLeiXin.keySet()){
                            mKeyValeyLeiXin.add(new KeyValueEntity(key,stringMapLeiXin.get(key)));
                            if (customerAddOrEditMode == CustomerAddOrEditMode.AddMode && !TextUtils.isEmpty(defValue)) {
                                // 如果是添加，则显示默认值
                                if(stringMapLeiXin.get(key).contains(defValue)) {
                                    getSingleChoiceKeyValueEntity().setKey(key);
                                    getSingleChoiceKeyValueEntity().setValue(stringMapLeiXin.get(key));
                                }
                            }
                        }
                        if(!TextUtils.isEmpty(valueForEditOrNull)){
                            getSingleChoiceKeyValueEntity().getValues().clear();
                            getSingleChoiceKeyValueEntity().setKey(valueForEditOrNull);
                            getSingleChoiceKeyValueEntity().setValue(customerDao.getkeyValueBykey(valueForEditOrNull));
                        }
                        break;
                    case CONTROL_TYPE_11_CUSTOMER_经销商:
                        List<KeyValueEntity> mkeyValueEntityJingXiaoShang = convertCategoryListString2KeyValue();
                        // The fixed argument is passed to the query unchanged; the saved dealer's
                        // label is looked up separately through getCustomerDearName.
                        Map<String,String> stringMapJinxiaoshang = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_all_customer_category,new Object[]{"01"}));
                        if(stringMapJinxiaoshang.size() > 0){
                            mkeyValueEntityJingXiaoShang.clear();
                        }
                        for(String key : stringMapJinxiaoshang.keySet()){
                            mkeyValueEntityJingXiaoShang.add(new KeyValueEntity(key,stringMapJinxiaoshang.get(key)));
                            if (customerAddOrEditMode == CustomerAddOrEditMode.AddMode && !TextUtils.isEmpty(defValue)) {
                                // 如果是添加，则显示默认值
                                if(stringMapJinxiaoshang.get(key).contains(defValue)) {
                                    getSingleChoiceKeyValueEntity().setKey(key);
                                    getSingleChoiceKeyValueEntity().setValue(stringMapJinxiaoshang.get(key));
                                }
                            }
                        }
                        if(!TextUtils.isEmpty(valueForEditOrNull)){
                            getSingleChoiceKeyValueEntity().getValues().clear();
                            getSingleChoiceKeyValueEntity().setKey(valueForEditOrNull);
                            getSingleChoiceKeyValueEntity().setValue(customerDao.getCustomerDearName(valueForEditOrNull));
                        }
                        break;
                    case CONTROL_TYPE_12_CUSTOMER_线路:
                        // Options come from every route, each route's TID becoming the key and its
                        // name the label.
                        List<MS20_Route_Entity> mMS20Entity = new MS20_Route_Entity.Dao(VSfaApplication.getInstance()).getRouteList();
                        if(mMS20Entity.size() > 0){
                            convertCategoryListString2KeyValue().clear();
                        }
                        for (MS20_Route_Entity mId : mMS20Entity) {
                            convertCategoryListString2KeyValue().add(new KeyValueEntity(mId.getTID(), mId.getRouteName()));
                        }
                        // The name query runs before the emptiness check, but its result is used
                        // only when the value is non-empty. The chosen list is then replaced by
                        // the returned routes, skipping those with blank names.
                        Map<String, String> routeNameMap = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_routeName_by_id, new Object[]{valueForEditOrNull}));
                        if(!TextUtils.isEmpty(valueForEditOrNull) ) {
                            List<KeyValueEntity> multiChoiceKeyValueEntities = getMultiChoiceKeyValueEntity();
                            if(multiChoiceKeyValueEntities.size() > 0){
                                multiChoiceKeyValueEntities.clear();
                            }
                            for (final Map.Entry<String, String> entry : routeNameMap.entrySet()) {
                                if (TextUtils.isEmptyOrOnlyWhiteSpace(entry.getValue()))
                                    continue;
                                multiChoiceKeyValueEntities.add(new KeyValueEntity(entry.getKey(),entry.getValue()));
                            }
                        }
                        break;
                    case CONTROL_TYPE_13_CUSTOMER_片区:
                        List<KeyValueEntity> mListPianQu = convertCategoryListString2KeyValue();
                        // A key mapped to a null block still becomes an option, with an empty
                        // label, and is never preselected.
                        Map<String, MS95_CustomerBlock>mapCusBlock =  new MS95_CustomerBlock.Dao(VSfaApplication.getInstance()).getCustomerBlockOptions();
                        if(mapCusBlock.size() > 0){
                            mListPianQu.clear();
                        }
                        for (String key : mapCusBlock.keySet()){
                            MS95_CustomerBlock ms95_customerBlock = mapCusBlock.get(key);
                            mListPianQu.add(new KeyValueEntity(key,ms95_customerBlock != null?ms95_customerBlock.getBlockName():""));
                            if (customerAddOrEditMode == CustomerAddOrEditMode.AddMode && !TextUtils.isEmpty(defValue)) {
                                // 如果是添加，则显示默认值
                                if(ms95_customerBlock != null && ms95_customerBlock.getBlockName().contains(defValue)) {
                                    getSingleChoiceKeyValueEntity().setKey(key);
                                    getSingleChoiceKeyValueEntity().setValue(ms95_customerBlock.getBlockName());
                                }
                            }
                        }

                        if(!TextUtils.isEmpty(valueForEditOrNull)){
                            getSingleChoiceKeyValueEntity().getValues().clear();
                            getSingleChoiceKeyValueEntity().setKey(valueForEditOrNull);
                            // A saved key with no block entry keeps the key and gets an empty
                            // label.
                            MS95_CustomerBlock ms95_customerBlock = mapCusBlock.get(valueForEditOrNull);
                            getSingleChoiceKeyValueEntity().setValue(ms95_customerBlock != null ? ms95_customerBlock.getBlockName() : "");
                        }
                        break;
                    case CONTROL_TYPE_14_结款类型:
                        List<KeyValueEntity> mKeyValueEntiyJieKuan = convertCategoryListString2KeyValue();
                        // Options and labels both come from the system key map for this fixed
                        // code.
                        Map<String,String> stringJIeKuan = SCM03_SystemKey.getKeyValues("C102");
                        if(stringJIeKuan.size() > 0){
                            mKeyValueEntiyJieKuan.clear();
                        }
                        for(String key : stringJIeKuan.keySet()){
                            mKeyValueEntiyJieKuan.add(new KeyValueEntity(key,stringJIeKuan.get(key)));
                            if (customerAddOrEditMode == CustomerAddOrEditMode.AddMode && !TextUtils.isEmpty(defValue)) {
                                // 如果是添加，则显示默认值
                                if(stringJIeKuan.get(key).contains(defValue)) {
                                    getSingleChoiceKeyValueEntity().setKey(key);
                                    getSingleChoiceKeyValueEntity().setValue(stringJIeKuan.get(key));
                                }
                            }
                        }
                        if(!TextUtils.isEmpty(valueForEditOrNull)){
                            getSingleChoiceKeyValueEntity().getValues().clear();
                            getSingleChoiceKeyValueEntity().setKey(valueForEditOrNull);
                            // The label is read from the same map as the options, so a key missing
                            // from that map is given a null label.
                            getSingleChoiceKeyValueEntity().setValue(stringJIeKuan.get(valueForEditOrNull));
                        }
                        break;
                    default:
                    {
                        // An unknown type is only logged, and no holder or option list changes.
                        LogEx.w(CustomerCPREntity.class.getSimpleName(),"setHadInputOrAddOrRemoveChoiceValue","未知客户动态属性",getCtlTypeKey());
                    }
                    break;
                }

     }
    }
}
