/*
 * Wraps one scoring-item row, stored as key/value pairs through BaseEntity, together with the
 * user's current input values, taken photos and a score computed from the row's JSON scoring rule.
 * Input arrives through setHadInputOrAddOrRemoveChoiceValue, setHadInputOrChoiceValues or
 * setKpiState. Each of these runs countSelfScore, which limits the summed score for this item
 * alone or across the other nodes sharing the item, and can reject the input so that the caller
 * restores the previous values. Accepted changes notify at most one registered observer on the UI
 * thread. Choice lists, the parsed score rule, preconditions and photo options are cached in
 * fields on first read. State is written to and read from a Bundle under keys built from the item
 * ID.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity;

import android.content.ContentValues;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.KpiTextWatcher;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.NLevelTreeNodeEx;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KpiItemEntity extends BaseEntity implements Cloneable
{
    private final static boolean DEBUG_MODE = false;
    /**
     * Length caps for text, integer and decimal input; the integer and decimal values match the
     * digit limits noted on control types 6 and 7.
     */
    public final static int MAX_LENGTH_TEXT = 200;
    public final static int MAX_LENGTH_INT = 9;
    public final static int MAX_LENGTH_DOUBLE = 12;

    /**
     * Codes compared against the ControlType column through getControlType; a missing or
     * unparseable column gives -1, which matches none of these codes.
     */
    public final static int CONTROL_TYPE_1_TEXT = 1;
    public final static int CONTROL_TYPE_2_SINGLE_CHOICE_LIST = 2;//多选一单选列表
    public final static int CONTROL_TYPE_3_MULTI_CHOICE_LIST = 3;//多选多复选列表
    public final static int CONTROL_TYPE_4_NONE = 4;//不输入
    public final static int CONTROL_TYPE_5_SINGLE_CHOICE_DROP_DOWN_LIST = 5;//多选一下拉列表
    public final static int CONTROL_TYPE_6_INT = 6;//整型(小于等于9位)
    public final static int CONTROL_TYPE_7_DOUBLE = 7;//浮点型数值(小于等于12位)
    public final static int CONTROL_TYPE_8_DATE = 8;//日期
    public final static int CONTROL_TYPE_9_TIME = 9;//时间
    public final static int CONTROL_TYPE_10_DATETIME = 10;//日期时间
    public final static int CONTROL_TYPE_11_MULTI_CHOICE_DROP_DOWN_LIST = 11;//多选多下拉列表
    public final static int CONTROL_TYPE_12_MULTILINE_TEXT = 12;//多行文本(不限长度)
    public final static int CONTROL_TYPE_13_WEB_POPUP = 13;//网页弹框
    public final static int CONTROL_TYPE_14_WEB_EMBED = 14;//网页嵌入
    public final static int CONTROL_TYPE_15_CIRCLE_INT = 15;//圆形的整数输入控件
    public final static int CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST = 16;//圆形的多选一单选列表
    public final static int CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST = 17;//圆形的多选多复选列表
    public final static int CONTROL_TYPE_18_CIRCLE_DOUBLE = 18;//圆形的浮点型数值
    public final static int CONTROL_TYPE_19_DOOR_PHOTO = 19;//门头拍照控件,不输入,非必填
    public final static int CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI = 20;//圆形的多选一单选列表
    public final static int CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI = 21;//圆形的多选多复选列表
    public boolean isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = false;
    private static final String TAG = "KpiItemEntity";
    /**
     * Only stored and returned here; this class never calls the watcher itself.
     */
    private KpiTextWatcher mTextWatcher;
    public void setEditTextWatcher(KpiTextWatcher watcher)
    {
        mTextWatcher = watcher;
    }
    public KpiTextWatcher getEditTextWatcher()
    {
        return mTextWatcher;
    }

    public String getItemID()
    {
        // The item ID is also the prefix of every Bundle key this class reads or writes.
        return getValue("ItemID");
    }

    /**
     * Never null, because it goes through getValueNoNull; the AI OCR lookup below relies on this.
     */
    public String getItemName() {return getValueNoNull("ItemName");}
    public void setItemName(String paramItemName) {setValue("ItemName",paramItemName);}

    @NonNull
    public static List<String> getKpiItemDataOfChoiceArray(String cprItemName)
    {
        // One cache entry per item name, so lookups for different names do not overwrite each
        // other.
        String mapKey = "getKpiItemDataOfChoiceArray." + cprItemName;
        if (WhenFullInitSyncThenAutoClearCache.containsKey(mapKey))
        {
            return (List<String>) WhenFullInitSyncThenAutoClearCache.get(mapKey);
        }

        //language=SQLite
        String entity = DBHelper.getStringByArgs(""+
        "select ItemData\n"+
            "from MS50_CPRItem\n"+
            "where IsDelete = 0\n"+
            "  and IsEnabled = 1\n"+
            "  and CPRItemName = ?1\n"+
            "limit 1;",
        new String[]{cprItemName});

        // Splits on CRLF or LF, so "A\r\nB\nC" gives [A, B, C]; a blank line in the middle yields
        // an empty entry, and trailing newlines are dropped by split. The Arrays.asList result is
        // fixed-size, and the same instance is handed to every caller through the cache, so
        // callers must not add to it or remove from it.
        List<String> result = TextUtils.isEmptyOrOnlyWhiteSpace(entity)
                ?  new ArrayList<>(0)
                : Arrays.asList(entity.split("\r\n|\n"));

        // An empty result is cached as well, so a name with no row is not queried again until the
        // cache is cleared.
        WhenFullInitSyncThenAutoClearCache.put(mapKey, result);
        return result;
    }

    /**
     * Filled by JsonUtils.fromJson from ItemData onto a default instance, so JSON keys must match
     * these field names, and any key that is absent keeps the default shown here.
     */
    public static class TakePhotoOnlyOptions
    {
        private boolean EnableAI = false;
        private int AiOcrType = KpiItemEntity.CONTROL_TYPE_6_INT;
        private String AiOcrFillCPRItemName;
        private boolean DefaultStartFrontCamera = false;
        /**
         * Read when the object is constructed; getImageMaxTakeCount falls back to the live config
         * value again if this ends up zero or negative.
         */
        private int ImageMaxTakeCount = VSfaConfig.getImageMaxTakeCount();
        private boolean NeedFace = false;
        private boolean NeedSelfFace = false;
        private boolean NeedSelfFaceBG = false;
        private boolean EnableShelfGroupMode = false;

        /**
         * Marked transient so the JSON mapping skips the owning entity.
         */
        private transient KpiItemEntity mKpiItemEntity;

        private boolean EnablePickFromPhotoAlbum = false;

        @Nullable private List<String> AcrossFillAiResultWorkStepKeyList;

        /**
         * Concatenates, with no separator, the ItemData of every enabled item whose JSON has
         * EnableAI true and mentions AiOcrFillCPRItemName. The whole string is cached under a
         * single key shared by all items.
         */
        public static boolean isAiOcrFillCPRItemName(KpiItemEntity kpiEntity)
        {
            //language=SQLite
            String cprItemDataListAsString;
            if(WhenFullInitSyncThenAutoClearCache.containsKey("isAiOcrFillCPRItemName"))
            {
                cprItemDataListAsString = (String) WhenFullInitSyncThenAutoClearCache.get("isAiOcrFillCPRItemName");
            }
            else
            {

                cprItemDataListAsString = DBHelper.getString(""+
                    "select GROUP_CONCAT(ItemData, '')\n"+
                    "from MS50_CPRItem\n"+
                    "where IsDelete = 0\n"+
                    "  and IsEnabled = 1\n"+
                    "  and ItemData like '%\"EnableAI\":true%'\n"+
                    "  and ItemData like '%AiOcrFillCPRItemName%';"
                );

                WhenFullInitSyncThenAutoClearCache.put("isAiOcrFillCPRItemName", cprItemDataListAsString);
            }

            // Looks for the item name wrapped in double quotes anywhere in the concatenated text.
            // For example, an item named Shelf matches if "Shelf" appears quoted in any of those
            // JSON strings, not only as the fill-target value.
            return TextUtils.valueOfNoNull(cprItemDataListAsString).contains("\"" + TextUtils.valueOfNoNull(kpiEntity.getItemName()+ "\""));
        }

        /**
         * Created lazily and returned live, so entries a caller adds are kept in these options.
         */
        @NonNull
        public List<String> getAcrossFillAiResultWorkStepKeyList()
        {
            if (AcrossFillAiResultWorkStepKeyList == null)
            {
                AcrossFillAiResultWorkStepKeyList = new ArrayList<>();
            }
            return AcrossFillAiResultWorkStepKeyList;
        }

        public String getAiOcrFillCPRItemName()
        {
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(AiOcrFillCPRItemName))
            {
                return AiOcrFillCPRItemName;
            }

            // With no explicit name, under either of two build flags and with integer OCR, a fixed
            // default name is stored in the field, so later calls return it directly.
            if ((BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS) && getAiOcrType() == KpiItemEntity.CONTROL_TYPE_6_INT)
            {
                AiOcrFillCPRItemName = "排面";
            }
            return AiOcrFillCPRItemName;
        }

        public int getAiOcrType()
        {
            return AiOcrType;
        }

        public int getImageMaxTakeCount()
        {
            return ImageMaxTakeCount<= 0?VSfaConfig.getImageMaxTakeCount():ImageMaxTakeCount;
        }

        public boolean isDefaultStartFrontCamera()
        {
            return DefaultStartFrontCamera;
        }

        public boolean isEnableAI()
        {
            return EnableAI;
        }

        public boolean isEnableAcrossFillAiResult()
        {
            // Reads the field directly, so calling it never creates the list; both AI and at least
            // one key are required.
            return EnableAI && AcrossFillAiResultWorkStepKeyList != null && AcrossFillAiResultWorkStepKeyList.size()>0;
        }

        public boolean isEnableShelfGroupMode()
        {
            // Shelf-group mode counts only for integer OCR; with any other OCR type the JSON flag
            // is ignored.
            return AiOcrType == KpiItemEntity.CONTROL_TYPE_6_INT && EnableShelfGroupMode;
        }

        public boolean isEnablePickFromPhotoAlbum()
        {
            return EnablePickFromPhotoAlbum;
        }

        public void setKpiItemEntity(KpiItemEntity kpiEntity)
        {
           mKpiItemEntity = kpiEntity;
        }

        public boolean isNeedFace()
        {
            return NeedFace;
        }

        public boolean isNeedSelfFace()
        {
            // The JSON flag alone is not enough; the lessee setting must also allow self-face for
            // the current role, and the same check applies to the background variant below.
            return NeedSelfFace && CM01_LesseeCM.isCprTakePhotoNeedSelfFaceAndCurrentRoleIDNotInBlackList();
        }

        public boolean isNeedSelfFaceBG()
        {
            return NeedSelfFaceBG && CM01_LesseeCM.isCprTakePhotoNeedSelfFaceAndCurrentRoleIDNotInBlackList();
        }
    }
    /**
     * Filled by getPreCondition from the score rule's pre_condition object; coditions holds each
     * condition's target and stays null when none are parsed.
     */
    public static class PreCondition
    {
        public String type;
        public List<String> coditions;
    }
    private TakePhotoOnlyOptions mTakePhotoOnlyOptions;

    private String mAiOcrOriginalResult;

    @Nullable
    public String getAiOcrOriginalResult()
    {
        return mAiOcrOriginalResult;
    }

    public void setAiOcrOriginalResult(@Nullable String value)
    {
        mAiOcrOriginalResult = value;
    }

    @Nullable
    public Object getAiOcrOriginalResultFromBundle(Bundle savedInstanceState)
    {
        // The key matches the one getKpiState writes. The Bundle must be non-null here, unlike in
        // the other FromBundle readers.
        return savedInstanceState.getString(getItemID()+".AiOcrOriginalResult", null);
    }

    @NonNull
    public List<String> getAcrossFillAiResultWorkStepKeyList()
    {
        return getTakePhotoOnlyOptions().getAcrossFillAiResultWorkStepKeyList();
    }

    /**
     * Options are parsed from ItemData only for capture items of control type 4; every other item,
     * and any parse failure, gets the defaults. The result is cached, and its back-reference to
     * this entity is set again on every call.
     */
    @NonNull
    public TakePhotoOnlyOptions getTakePhotoOnlyOptions()
    {
        if(mTakePhotoOnlyOptions != null)
        {
            mTakePhotoOnlyOptions.setKpiItemEntity(this);
            return mTakePhotoOnlyOptions;
        }
        try
        {
            if (isCapture() && getControlType() == CONTROL_TYPE_4_NONE)
            {
                mTakePhotoOnlyOptions = JsonUtils.fromJson(getItemData(), new TakePhotoOnlyOptions());
            }
        }
        catch(Exception ex){
            LogEx.w(TAG, getItemName(), "isEnableAI_OCR", ex);
        }
        if(mTakePhotoOnlyOptions == null)
        {
            mTakePhotoOnlyOptions = new TakePhotoOnlyOptions();
        }
        mTakePhotoOnlyOptions.setKpiItemEntity(this);
        return mTakePhotoOnlyOptions;
    }

    private List<View> mChoiceItemViewArray;
    public void addChoiceItemView(View view){
        if(mChoiceItemViewArray == null){
            // The list is sized from the choice count and is null until the first view is added;
            // views are appended in call order with no duplicate check.
            mChoiceItemViewArray = new ArrayList<View>(getChoiceArray().size());
        }
        mChoiceItemViewArray.add(view);
    }
    public List<View> getChoiceItemViews()
    {
        return mChoiceItemViewArray;
    }

    private List<CircleNumberItem> mValueItemsWhenTypeIsCircleNumber;
    private List<String> mValueItems;
    /**
     * The choices come from one of two sources, chosen by a lessee setting for this item: the
     * product DAO by item ID, or ItemData split on newlines. A null result from the DAO falls
     * through to the empty-list default. The result is cached for the life of the entity.
     */
    public List<String> getChoiceArray(){
        if(mValueItems == null) {
            if(CM01_LesseeCM.isEnableRs256OfCprControlTypeKeyList(this)) {
                //获取多选内容列表
                mValueItems = RS256_CprItem_ProductEntity.DAO.getChoiceArrayByCprItemId(getItemID());
                if(mValueItems != null) {
                    return mValueItems;
                }
            } else {
                String itemStr = getItemDataString();
                if (TextUtils.isEmptyOrOnlyWhiteSpace(itemStr)) {
                    return mValueItems = new ArrayList<>(0);
                } else {
                    mValueItems = Arrays.asList(itemStr.split("\r\n|\n"));
                }
            }

            if(mValueItems == null) {
                mValueItems = new ArrayList<>(0);
            }
        }
        return mValueItems;
    }
    /**
     * Only for circle numeric types 15 and 18, where each choice string is wrapped through
     * CircleNumberItem.newInstance in order. Any other type throws, and nothing is cached for it.
     */
    public List<CircleNumberItem> getChoiceArrayWhenTypeIsCircleNumber() {
        if(mValueItemsWhenTypeIsCircleNumber != null) return mValueItemsWhenTypeIsCircleNumber;
        switch (getControlType()){
            case CONTROL_TYPE_15_CIRCLE_INT:
            case CONTROL_TYPE_18_CIRCLE_DOUBLE:
                mValueItemsWhenTypeIsCircleNumber = new ArrayList<>(getChoiceArray().size());
                for (String val : getChoiceArray()){
                    mValueItemsWhenTypeIsCircleNumber.add(CircleNumberItem.newInstance(val));
                }
                return mValueItemsWhenTypeIsCircleNumber;
        }
        throw new RuntimeException("非圆形的输入控件(ControlType:15,18)不能调用此函数");
    }

    /**
     * The current input. Text, numeric and date types hold at most one entry, single-choice types
     * hold zero or one, and multi-choice types hold any number.
     */
    private List<String> mMultiChoiceValues;
    public List<String> getHadInputOrChoiceValues(){
        if(mMultiChoiceValues == null){
            mMultiChoiceValues = new ArrayList<>();
        }
        return mMultiChoiceValues;
    }
    public List<String> getHadInputOrChoiceValuesFromBundle(Bundle savedInstanceState){
        if(savedInstanceState == null) return new ArrayList<>();
        // Values are stored under the bare item ID, the same key getKpiState writes.
        final ArrayList<String> strings = savedInstanceState.getStringArrayList(getItemID());
        return strings == null? new ArrayList<>():strings;
    }

    /**
     * For single-value controls this is the value itself; for multi-choice controls it is the
     * first entry in insertion order.
     */
    public String getHadInputOrFirstChoiceValuesOrNull(){
        if(getHadInputOrChoiceValues().size()>0) {
            return getHadInputOrChoiceValues().get(0);
        }
        return null;
    }

    private List<PhotoPanelEntity> PhotoList;

    @NonNull
    public List<PhotoPanelEntity> getHadTakedPhotos(){
        if(PhotoList == null){
            PhotoList = new ArrayList<>();
        }
        return PhotoList;
    }

    /**
     * Filters the given list in place, so the caller's list loses null entries and photos whose
     * original file no longer exists. Null is accepted and leaves the field null until
     * getHadTakedPhotos recreates an empty list. Observers are notified every time, even when
     * nothing changed.
     */
    public void setHadTakedPhotos(List<PhotoPanelEntity> data)
    {
        if (data!=null && data.size()>0) {
            for (Iterator<PhotoPanelEntity> it = data.iterator(); it.hasNext(); ) {
                PhotoPanelEntity entity = it.next();
                if (entity == null) {
                    it.remove();
                } else if (!FileUtils.exists(entity.getOriginalPath())) {
                    it.remove();
                }
            }
        }
        PhotoList = data;
        getDataSetObservable().notifyChanged();
    }

    public ArrayList<PhotoPanelEntity> getHadTakedPhotosFromBundle(Bundle savedInstanceState)
    {
        if(savedInstanceState == null) return new ArrayList<>();
        // The key is the item ID followed by PHOTO, with no separator.
        final ArrayList<PhotoPanelEntity> photos = savedInstanceState.getParcelableArrayList(getItemID() + "PHOTO");
        return photos == null?new ArrayList<>():photos;
    }


    /**
     * 控件类型(见KpiItemEntity.CONTROL_TYPE_)
     **/
    public int getControlType()
    {
        // Falls back to -1 when the value is missing or not a number.
        return Utils.obj2int(getControlTypeString(), -1);
    }

    public String getControlTypeString()
    {
        return getValue("ControlType");
    }

    /**
     * 是否拍照，1：是，0：否
     **/
    public String getIsCapture()
    {
        return getValue("IsCapture");
    }

    /**
     * 填写内容(选择类的多个选项用换行分隔，网页控件则是网页地址)
     **/
    public String getItemData()
    {
        return getValue("ItemData");
    }
    /**
     * Returns the same column as getItemData.
     */
    private String getItemDataString()
    {
        return getValue("ItemData");
    }

    /**
     * 是否必填，1是，0否
     **/
    public String getIsRequired()
    {
        return getValue("IsRequired");
    }

    /**
     * 是否复项，1是，0否
     **/
    public String getReview()
    {
        return getValue("Review");
    }

    /**
     * 指标项实际得分
     */
    private Double mSelfScore;
    /**
     * mSelfScore stays null until countSelfScore runs. Other nodes call this during shared-limit
     * scoring, so a fallback of 0 is stored and the miss is logged.
     */
    public double getItemSelfScore() {
        if (mSelfScore == null) {
            LogEx.w(TAG, getItemName(), "getItemSelfScore时不应该会出现mSelfScore == null的情况才对!");
            mSelfScore = Double.valueOf(0);
        }
        return mSelfScore;
    }

    /**
     * 指标项得分上限
     */
    public String getUpLimitScore()
    {
        return getValue("UpLimitScore");
    }

    public String getDownLimitScore()
    {
        return getValue("DownLimitScore");
    }

    private PreCondition mPreCondition;
    private PreCondition mPreCondition4score;
    public PreCondition getPreCondition()
    {
        // Parsed once and cached even when the rule has no pre_condition, in which case type and
        // coditions stay null. For example,
        // {"pre_condition":{"type":"X","conditions":[{"target":"A"},{"target":"B"}]}} gives type X
        // and coditions [A, B]. A JSON error part-way through can leave type set with coditions
        // null.
        if(mPreCondition == null)
        {
            mPreCondition = new PreCondition();
            JSONObject sr = getScoreRuleJsonObject();
            if(sr != null) {
                try {
                    if(sr.has("pre_condition")) {
                        JSONObject preCondition = sr.getJSONObject("pre_condition");
                        String type = preCondition.getString("type");
                        mPreCondition.type = type;
                        JSONArray jsonArray = preCondition.getJSONArray("conditions");
                        List<String> codi = new ArrayList<>();
                        for(int i = 0; i < jsonArray.length(); i ++) {
                            String conditionThisOne = jsonArray.getJSONObject(i).getString("target");
                            codi.add(conditionThisOne);
                        }
                        mPreCondition.coditions = codi;
                    }
                    else{
                        return mPreCondition;
                    }
                } catch (JSONException e) {
                    LogEx.w(TAG, getItemName(), "kpi评分前置条件json格式异常", getItemID());
                }
            }
        }
        return mPreCondition;
    }

    private List<String> mPreConditionMutex;
    public List<String> getPreConditionMutex()
    {
        // Each entry of the pre_condition_mutex array is read as a string. The list is empty, not
        // null, when the rule or the key is absent.
        if(mPreConditionMutex == null)
        {
            mPreConditionMutex = new ArrayList<>();
            JSONObject sr = getScoreRuleJsonObject();
            if(sr != null) {
                try {
                    if(sr.has("pre_condition_mutex")) {
                        JSONArray mutexArray = sr.getJSONArray("pre_condition_mutex");
                        for(int i = 0; i < mutexArray.length(); i ++) {
                            mPreConditionMutex.add(mutexArray.getString(i));
                        }
                    }
                    else{
                        return mPreConditionMutex;
                    }
                } catch (JSONException e) {
                    LogEx.w(TAG, getItemName(), "kpi评分互斥json格式异常", getItemID());
                }
            }
        }
        return mPreConditionMutex;
    }

    //为了避免每次都Json解析,因此缓存
    private JSONObject mScoreRuleJsonObject;
    /**
     * 评分规则
     */
    @NonNull
    public String getScoreRule()
    {
        return getValueNoNull("ScoreRule");
    }

    @Nullable
    public JSONObject getScoreRuleJsonObject(){
        // A blank rule returns null without caching. A rule that fails to parse is not cached
        // either, so every later call parses it again and logs again.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getScoreRule())) return null;
        try {
            JSONObject scoreRuleJsonObject = mScoreRuleJsonObject;
            if(scoreRuleJsonObject != null){
                return scoreRuleJsonObject;
            }else {
                mScoreRuleJsonObject = new JSONObject(getScoreRule());
                return mScoreRuleJsonObject;
            }
        } catch(JSONException ex) {
            LogEx.w(TAG, getItemName(), "json 格式出错,ItemID=",getItemID(),"ScoreRule=", getScoreRule());
            return null;
        }
    }

    private List<NLevelTreeView.NLevelTreeNode> mTheSameCprItemIdNodeList;
    /**
     * Set from outside. The list may contain this entity's own node, which both loops below skip
     * by identity.
     */
    public List<NLevelTreeView.NLevelTreeNode> getTheSameCprItemIdNodeList(){
        return mTheSameCprItemIdNodeList;
    }
    public void setTheSameCprItemIdNodeList(List<NLevelTreeView.NLevelTreeNode> kpiEntityArray){
        mTheSameCprItemIdNodeList = kpiEntityArray;
    }

    /**
     * 根据已输入或已选择的值重新计算自身得分
     *
     * @param from 触发计算该事件的方法名称,仅用于记录日志
     * @return 是否因超过得分上限而需要撤销本次输入
     */
    private boolean countSelfScore(String from) {
        // The raw score is the sum of getScore over each current value; for a multi-choice item
        // with values A and B it is score(A) + score(B).
        double selfScore = 0;
        for (String value : getHadInputOrChoiceValues()) {
            selfScore += getScore(value);
        }

        // Only the very first computation skips the limits, and only when the sum is 0; a zero sum
        // on any later call goes through the limit checks below.
        if(mSelfScore == null && selfScore == 0) {
            //首次计算且得分为0时,直接记为0,不做上下限检查
            mSelfScore = selfScore;
            return false;
        }

        // Missing limits parse as 0. With no UpLimitScore, any positive sum is capped to 0 in the
        // per-item branch, so a sum of 5 is stored as 0.
        double downLimitScoreDouble = Utils.obj2double(getDownLimitScore(), 0);
        double upLimitScoreDouble = Utils.obj2double(getUpLimitScore(), 0);
        double needToastAfterFrom = -1;
        boolean needToastAfter = false;
        // When the lessee enables limits for all items, the limits apply to the combined score of
        // every node sharing this item, and that path never asks for a rollback.
        if(CM01_LesseeCM.isEnableCprItemScoreRuleMaxMinLimitForAll()){
            mSelfScore = countSelfScore_LimitAll(downLimitScoreDouble,upLimitScoreDouble,selfScore, from);
        } else {
            //超过上限时只取上限
            if(selfScore > upLimitScoreDouble) {
                needToastAfterFrom = selfScore;
                needToastAfter = true;
                selfScore = upLimitScoreDouble;
            }
            // A score below the lower limit becomes 0. For example, with limits 2 and 10, a sum of
            // 1 gives 0 and a sum of 15 gives 10. With the lessee flag set, the 15 case instead
            // keeps the old score and returns true so the caller rolls back the input.
            if(needToastAfter && CM01_LesseeCM.isCprScoreMoreThanUpLimitThenLimitInput()) {
                LogEx.i(TAG, getItemName(), "已达评分上限,不可再选择该指标项下的数据项", "New分=", needToastAfterFrom, "上限=", upLimitScoreDouble);
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1217));
                return true;
            }
            // Only the lower limit is checked here; the upper cap was already applied above.
            mSelfScore = (selfScore < downLimitScoreDouble) ? (double) 0 : selfScore;
        }
        return false;
    }

    /**
     * Clamps the raw sum, given as the third parameter, against limits shared with sibling nodes.
     * With no sibling list, the sum is clamped alone: over the upper limit gives the upper limit,
     * under the lower limit gives 0.
     */
    private double countSelfScore_LimitAll(double downLimitScoreDouble, double upLimitScoreDouble, double mgetHadInputOrChoiceValues, String from)
    {
        if(getTheSameCprItemIdNodeList() == null || getTheSameCprItemIdNodeList().isEmpty()) {
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getScoreRule())) {
                LogEx.w(TAG, getItemName(), "from=", from, "全局上下限控制逻辑异常", "无法获取任何节点列表", getScoreRule());
            }
            if (mgetHadInputOrChoiceValues > upLimitScoreDouble) {
                return upLimitScoreDouble;
            } else if (mgetHadInputOrChoiceValues < downLimitScoreDouble) {
                return 0d;
            } else {
                return mgetHadInputOrChoiceValues;
            }
        }

        // Siblings contribute their current stored scores. Reading a score that was never computed
        // stores 0 for that sibling.
        double otherCprScoreSum = 0;
        for(NLevelTreeView.NLevelTreeNode nlver: getTheSameCprItemIdNodeList()) {
            NLevelTreeNodeEx nlTreeNode = (NLevelTreeNodeEx) nlver;
            KpiItemEntity kpi = nlTreeNode.getKpiEntity();
            if(kpi == this) {
                continue;
            }
            otherCprScoreSum += kpi.getItemSelfScore();
        }
        // For example, with an upper limit of 10, siblings summing to 11 leave this node 0.
        // Siblings at 0 with a new sum of 1 and a lower limit of 2 also give 0, because the
        // combined total stays under the lower limit.
        if(otherCprScoreSum > upLimitScoreDouble) {
            return 0d;//already too much
        }
        else if(otherCprScoreSum + mgetHadInputOrChoiceValues < downLimitScoreDouble) {
            return 0d;
        }else {
            // For example, with an upper limit of 10, siblings at 6 and a new sum of 7, the
            // combined total is 13, so this node gets 4. This capped return skips recomputing the
            // siblings.
            if (otherCprScoreSum + mgetHadInputOrChoiceValues > upLimitScoreDouble) {
                return upLimitScoreDouble - otherCprScoreSum;
            }

            // Siblings are recomputed only inside the limits and never for a call that came from a
            // sibling's own recalculation, which stops the recursion from running again.
            // mSelfScore is set first so that the siblings see the new value. reportScore runs
            // only for nodes whose score actually changed.
            if (!"LimitAll".equals(from)) {
                //计算完毕之后,需要重新计算其他相同指标项编码的节点的得分
                mSelfScore = mgetHadInputOrChoiceValues;
                for(final NLevelTreeView.NLevelTreeNode nlver: getTheSameCprItemIdNodeList()) {
                    NLevelTreeNodeEx nlTreeNode = (NLevelTreeNodeEx) nlver;
                    KpiItemEntity kpi = nlTreeNode.getKpiEntity();
                    if (kpi == this) {
                        continue;
                    }
                    double preScore = kpi.getItemSelfScore();
                    kpi.countSelfScore("LimitAll");
                    //只有受影响的节点才需要Report
                    if(kpi.getItemSelfScore() != preScore) {
                        nlTreeNode.reportScore("LimitAll");
                    }
                }
            }

            return mgetHadInputOrChoiceValues;
        }
    }

    private DataSetObservable getDataSetObservable()
    {
        // Created lazily; clone resets it to null, so each copy builds its own.
        if (mDataSetObservable == null) mDataSetObservable = new DataSetObservable();
        return mDataSetObservable;
    }
    /**
     * Keeps at most one observer: earlier ones are always removed, and passing null only clears
     * them. Callbacks are posted to the UI thread of the activity ActivityTracker returns, so
     * notifyChanged may be called from any thread.
     */
    public void setDataSetObserver(final DataSetObserver observer)
    {
        getDataSetObservable().unregisterAll();
        if(observer == null) return;

        getDataSetObservable().registerObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                ActivityTracker.requireActivity().runOnUiThread(observer::onChanged);
            }

            @Override
            public void onInvalidated()
            {
                ActivityTracker.requireActivity().runOnUiThread(observer::onInvalidated);
            }
        });
    }
    private DataSetObservable mDataSetObservable;

    /**
     * Defaults used whenever Extra has no usable JSON; MaxValue starts at Integer.MAX_VALUE.
     */
    public static class ExtraInfo {
        public double MinValue = 0;
        public double MaxValue = Integer.MAX_VALUE;
    }
    @NonNull
    public String getExtra() {
        return  getValueNoNull("Extra");
    }

    /**
     * Text wrapped in braces is mapped onto the defaults. One literal marker returns the defaults
     * without logging, any other text is logged and gets the defaults, and a parse exception is
     * logged and also gets the defaults.
     */
    @NonNull
    public ExtraInfo getExtraAsObj() {
        ExtraInfo e = new ExtraInfo();
        try {
            if(getExtra().startsWith("{") && getExtra().endsWith("}")) {
                return JsonUtils.fromJson(getExtra(),e);
            }else if("RS242".equals(getExtra())){
                return e;
            }else {
                LogEx.w(TAG, "Extra=", getExtra());
            }
        }catch (Exception e1){
            LogEx.e(TAG, "Extra=", getExtra(),e1);
        }
        return e;
    }

    @Override
    public KpiItemEntity clone() {
        try {
            KpiItemEntity kpiItemEntity = (KpiItemEntity) super.clone();
            // super.clone is shallow. The ContentValues, input list and photo list are copied and
            // the clone starts with no observer; other cached lists and options stay shared.
            kpiItemEntity.setValues(new ContentValues(getValues()));
            if (mMultiChoiceValues != null) kpiItemEntity.mMultiChoiceValues = new ArrayList<>(mMultiChoiceValues);
            if (PhotoList != null) kpiItemEntity.PhotoList = new ArrayList<>(PhotoList);
            kpiItemEntity.mDataSetObservable = null;
            return kpiItemEntity;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Snapshots the current values as JSON before any change; the snapshot is used both to detect
     * whether anything changed and to roll back.
     */
    public void setHadInputOrAddOrRemoveChoiceValue(String value) {
        if(mMultiChoiceValues == null){
            mMultiChoiceValues = new ArrayList<>();
        }
        String json = JsonUtils.toJson(mMultiChoiceValues);
        switch (getControlType()) {
            case KpiItemEntity.CONTROL_TYPE_1_TEXT: //文本框内容
            case KpiItemEntity.CONTROL_TYPE_4_NONE: //拍照
            case KpiItemEntity.CONTROL_TYPE_6_INT: //整型
            case KpiItemEntity.CONTROL_TYPE_7_DOUBLE: //浮点型
            case KpiItemEntity.CONTROL_TYPE_8_DATE: //日期型
            case KpiItemEntity.CONTROL_TYPE_9_TIME: //时间型
            case KpiItemEntity.CONTROL_TYPE_10_DATETIME: //日期时间型
            case KpiItemEntity.CONTROL_TYPE_12_MULTILINE_TEXT://多行文本型
            case KpiItemEntity.CONTROL_TYPE_15_CIRCLE_INT://圆形的整数输入控件
            case KpiItemEntity.CONTROL_TYPE_18_CIRCLE_DOUBLE: {//圆形的浮点型数值

                // Text, numeric, date and photo types replace the whole value; a blank value
                // clears the input.
                mMultiChoiceValues.clear();

                if (!TextUtils.isEmptyOrOnlyWhiteSpace(value))
                    mMultiChoiceValues.add(value);
            }
            break;
            case KpiItemEntity.CONTROL_TYPE_2_SINGLE_CHOICE_LIST:
            case KpiItemEntity.CONTROL_TYPE_5_SINGLE_CHOICE_DROP_DOWN_LIST:
            case KpiItemEntity.CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST:
            case KpiItemEntity.CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI: {//多选一
                // Tapping the selected option clears the choice, and tapping another option
                // replaces it. For example, [A] with A gives [], and [A] with B gives [B].
                if (mMultiChoiceValues.contains(value)) {
                    mMultiChoiceValues.clear();
                } else {
                    mMultiChoiceValues.clear();
                    mMultiChoiceValues.add(value);
                }
            }
            break;
            case KpiItemEntity.CONTROL_TYPE_3_MULTI_CHOICE_LIST:
            case KpiItemEntity.CONTROL_TYPE_11_MULTI_CHOICE_DROP_DOWN_LIST:
            case KpiItemEntity.CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST:
            case KpiItemEntity.CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI:
            {//多选多
                // Each tap toggles membership, so [A] with B gives [A, B], and then A gives [B].
                if (mMultiChoiceValues.contains(value)) {
                    mMultiChoiceValues.remove(value);
                } else {
                    mMultiChoiceValues.add(value);
                }
            }
            break;
            case KpiItemEntity.CONTROL_TYPE_13_WEB_POPUP:
            case KpiItemEntity.CONTROL_TYPE_14_WEB_EMBED:
            case KpiItemEntity.CONTROL_TYPE_19_DOOR_PHOTO:
                //不记录输入值
                break;
            default:
                break;
        }

        // Scoring and notification run only when the content changed. On rollback a new list is
        // parsed from the snapshot, so a list obtained earlier from getHadInputOrChoiceValues
        // keeps the rejected change. Observers are not notified and the previous score stays.
        if(!json.equals(JsonUtils.toJson(mMultiChoiceValues))){
            if (countSelfScore("setHadInputOrAddOrRemoveChoiceValue")) {
                //超过上限,回滚
                mMultiChoiceValues = JsonUtils.fromJson(json, new TypeToken<ArrayList<String>>() {}.getType(),new ArrayList<String>());
            }
            else {
                getDataSetObservable().notifyChanged();
            }
        }
    }

    /**
     * Takes the given list itself rather than a copy. On rollback the previous list reference is
     * put back, so passing the same instance leaves nothing to restore, which is why it is logged.
     * Null is accepted, and countSelfScore then replaces it with a new empty list through the
     * getter.
     */
    public void setHadInputOrChoiceValues(List<String> data) {
        final List<String> preData = mMultiChoiceValues;
        if(preData != null && data == preData) {
            LogEx.e(TAG, "setHadInputOrChoiceValues 赋予的新List居然和旧List一样!会导致后续无法正常还原旧列表的功能");
        }
        mMultiChoiceValues = data;
        if(countSelfScore("setHadInputOrChoiceValues")){
            mMultiChoiceValues = preData;
        }
        else {
            getDataSetObservable().notifyChanged();
        }
    }

    // 是否为不可输入但可拍照的控件
    public boolean isCanNotInputButCanTakePhotoControlType() {
        return getControlType() == KpiItemEntity.CONTROL_TYPE_4_NONE
                || getControlType() == KpiItemEntity.CONTROL_TYPE_14_WEB_EMBED;
    }

    /**
     * 是否为不可输入且不可拍照的控件
     * @return
     */
    public boolean isCanNotInputAndCanNotTakePhotoControlType() {
        return getControlType() == KpiItemEntity.CONTROL_TYPE_13_WEB_POPUP;
    }

    /**
     * 是否拍照
     * @return
     */
    public final boolean isCapture() {
        return "1".equals(getIsCapture());
    }

    /**
     * 是否具有有效的输入值(不管是否必须填写)
     * @return
     */
    public boolean isNoInputValue() {
        //不可输入的控件只判断照片
        if (isCanNotInputButCanTakePhotoControlType()) {
            return getHadTakedPhotos().size() == 0;
        }

        List<String> list = getHadInputOrChoiceValues();
        return  list == null || list.size() == 0 || TextUtils.isEmptyOrOnlyWhiteSpace(list.get(0));
    }

    /**
     * 指定的Bundle值,是否具有有效的输入值(不管是否必须填写)
     * @return
     */
    public boolean isNoInputValue(Bundle savedInstanceState,KpiItemEntity kpiEntity) {
        //不可输入的控件只判断照片
        boolean isCanNotInputButCanTakePhotoControlType = isCanNotInputButCanTakePhotoControlType();
        if (isCanNotInputButCanTakePhotoControlType) {
            ArrayList<PhotoPanelEntity> photos = kpiEntity.getHadTakedPhotosFromBundle(savedInstanceState);
            if(photos.size() == 0){
                return true;
            }else if(photos.size() == 1 && TextUtils.isEmptyOrOnlyWhiteSpace(photos.get(0).getValues().toString())){
                return true;
            }
            return false;
        }

        if (savedInstanceState == null) {
            return true;
        }
        List<String> list = kpiEntity.getHadInputOrChoiceValuesFromBundle(savedInstanceState);
        return list == null || list.size() == 0 || TextUtils.isEmptyOrOnlyWhiteSpace(list.get(0));
    }

    /**
     * 是否必填
     * 注意：不可输入且不可拍照的控件,忽略是否必填标记
     * @return
     */
    public final boolean isRequired() {
        if ("1".equals(getIsRequired())) {
            if(isCanNotInputAndCanNotTakePhotoControlType()) {
                return false;
            }
            //不可输入但可拍照的控件,仅在需要拍照时才必填
            return isCapture() || !isCanNotInputButCanTakePhotoControlType();
        }
        return false;
    }

    /**
     * 是否必填且无有效值（判断是否可以提交按钮）
     * @param savedInstanceState
     * @return
     */
    public final boolean isRequiredAndNoValue(Bundle savedInstanceState) {
        if(!isRequired()) {
            return false;
        }
        // A door photo never blocks submission, even when it is flagged as required.
        if(getControlType() == CONTROL_TYPE_19_DOOR_PHOTO) {
            return false;
        }
        return isNoInputValue(savedInstanceState, this);
    }

    /**
     * 是否必填且无有效值（判断是否可以提交按钮）
     * @return
     */
    public final boolean isRequiredAndNoValue() {
        if(!isRequired()) {
            return false;
        }
        if(getControlType() == CONTROL_TYPE_19_DOOR_PHOTO) {
            return false;
        }
        return isNoInputValue();
    }

    /**
     * 是否为复录指标项
     * @return
     */
    public final boolean isReview() {
        return "1".equals(getReview());
    }

    /**
     * Writes only non-empty parts. The casts require both lists to be ArrayList instances at this
     * point, or they throw. The saved score is not read back by setKpiState, which computes it
     * again.
     */
    public void getKpiState(@NonNull Bundle outState) {
        if(getHadInputOrChoiceValues().size() > 0) {
            outState.putStringArrayList(getItemID(), (ArrayList<String>) getHadInputOrChoiceValues());
            outState.putDouble(getItemID() + "Score",getItemSelfScore());
        }
        if(getHadTakedPhotos().size() > 0) {
            outState.putParcelableArrayList(getItemID() + "PHOTO", (ArrayList<PhotoPanelEntity>)getHadTakedPhotos());
        }
        if(getAiOcrOriginalResult() != null){
            outState.putString(getItemID() + ".AiOcrOriginalResult", TextUtils.valueOfNoNull(getAiOcrOriginalResult()));
        }
    }

    public void setKpiState(@Nullable Bundle savedInstanceState) {
        // A null or empty Bundle clears input, photos and the OCR result; otherwise any key that
        // is missing also clears its part.
        if(savedInstanceState == null || savedInstanceState.isEmpty()){
            setHadInputOrChoiceValues(null);
            setHadTakedPhotos(null);
            setAiOcrOriginalResult(null);
        } else {
            // Each setter here scores and notifies on its own, and photos are filtered again
            // against files that still exist.
            setHadInputOrChoiceValues(savedInstanceState.getStringArrayList(getItemID()));
            setHadTakedPhotos(savedInstanceState.getParcelableArrayList(getItemID() + "PHOTO"));
            setAiOcrOriginalResult(savedInstanceState.getString(getItemID() + ".AiOcrOriginalResult"));
        }
        // Runs once more after everything is restored, so the stored score reflects the final
        // input even if an earlier step was rolled back.
        countSelfScore("setKpiState");
    }

    /**
     * Dispatches on rule_type. An unknown type scores 0, and a missing rule_type or a malformed
     * sub-rule throws a JSONException that is caught, logged and also scores 0.
     */
    public double getScore(String value) {
        JSONObject jsonObject = getScoreRuleJsonObject();
        double score = 0;
        if (jsonObject != null) {
            try {
                String ruleType = jsonObject.getString("rule_type");
                if ("number".equals(ruleType)) {
                    score = getScoreRuleTypeOfNumber(value, jsonObject);
                } else if("multiples".equals(ruleType)){
                    score = getScoreRuleTypeOfIntMultiples(value, jsonObject);
                }else if ("text".equals(ruleType)) {
                    score = getScroeRuleTypeOfText(value, jsonObject);
                }
            } catch (JSONException ex) {
                LogEx.w(TAG, getItemName(), "kpi评分json格式异常", getItemID(), getScoreRule(), ex);
            }
        }
        return score;
    }


    /**
     * The score is proportional: with base_qty 5, base_qty_score 2 and a value of 12, the result
     * is 12/5*2 = 4.8. A base_qty of 0 gives 0.
     */
    private double getScoreRuleTypeOfNumber(String value, JSONObject jsonObject) throws JSONException {
        JSONObject number_rule = jsonObject.getJSONObject("number_rule");
        double base_qty = Utils.obj2double(number_rule.get("base_qty"));
        double base_qty_score = Utils.obj2double(number_rule.get("base_qty_score"));
        return (base_qty != 0) ? (Utils.obj2double(value) /  base_qty) * base_qty_score : 0;
    }

    /**
     * The quotient is truncated first: the same numbers give (int)(12/5) = 2, times 2 = 4.
     */
    private double getScoreRuleTypeOfIntMultiples(String value, JSONObject jsonObject) throws JSONException {
        JSONObject number_rule = jsonObject.getJSONObject("number_rule");
        double base_qty = Utils.obj2double(number_rule.get("base_qty"));
        double base_qty_score = Utils.obj2double(number_rule.get("base_qty_score"));
        return (base_qty!=0) ? (int)(Utils.obj2double(value) / base_qty) * base_qty_score : 0;
    }

    /**
     * The first entry whose match_text equals the value exactly supplies its score; with no match
     * the top-level DefaultScore is used. An entry without match_text throws, which getScore turns
     * into 0.
     */
    public double getScroeRuleTypeOfText(String value, JSONObject jsonObject) throws JSONException {
        JSONArray text_rule = jsonObject.optJSONArray("text_rule");
        if(text_rule!=null){
            for(int i=0;i<text_rule.length();i++){
                JSONObject object = text_rule.optJSONObject(i);
                if (object!=null && object.getString("match_text").equals(value)){
                    return Utils.obj2double(object.getString("score"),0d);
                }
            }
        }
        return Utils.obj2double(jsonObject.opt("DefaultScore"));
    }

    /**
     * 是否为AI拍照评分项
     * @return
     */
    public boolean isTryFillByAI()
    {
        return AI_OCR_Manager.isKpiItemNeedTryFillByAI(this);
    }

    //region 提示
    private int getTipsType()
    {
        return Utils.obj2int(getValue("TipsType"));
    }
    @Nullable
    public CharSequence getTips()
    {
        // Blank tips return null so that callers can hide the tip.
        CharSequence result = getValue("Tips");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(result)) return null;

        // TipsType 1 renders the text as HTML; any other type returns the raw text.
        switch (getTipsType())
        {
            case 1://HTML
                result = Html.fromHtml(getValue("Tips"));
                break;
        }
        return result;
    }
    //endregion

    @Nullable
    public String getPhotoTypeKey()
    {
        return getValue("PhotoTypeKey");
    }
    public String getRS24_TID()
    {
        return getValue("RS24_TID");
    }

    //region web
    @Nullable
    public String getUrlFromItemData() {
        String urlString = getItemData();
        try {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(urlString)){
                return null;
            }
            if(urlString.contains("url") && urlString.contains("{")&& urlString.contains("}")){
                JSONObject jsonObject = new JSONObject(urlString);
                return jsonObject.getString("url");
            }
            Uri uri = Uri.parse(urlString);
            if(uri.getScheme() != null && uri.getScheme().toLowerCase().startsWith("http")){
                return uri.toString();
            }else if(uri.getPath() != null && uri.getPath().startsWith("/")) {
                return uri.toString();
            } else
            {
                //不是有效的地址
                return null;
            }
        } catch (Exception e) {
            LogEx.w(TAG, getItemName(), "网页弹框", "解析附带url参数错误", urlString, e);
            return null;
        }
    }
    //endregion

    public static String getAcrossFillAiResultWorkStepDisplayInfoText()
    {
        return "需核查自动识别的结果详情";
    }
}
