/*
 * Holds one KPI item row, read by column name through BaseEntity, together with the user's current
 * answers, photos and the score those answers earn. Input comes in through
 * setHadInputOrAddOrRemoveChoiceValue or setHadInputOrChoiceValues. Each of these recomputes
 * mGradeAmount with countSelfScore, which sums getScore over the values using the ScoreRule JSON
 * and applies the limits, and then notifies the one registered observer. Option lists and the
 * pre-condition are parsed on first use and cached. Required-field checks come in two forms: one
 * reads the live lists, the other reads a saved Bundle keyed by ItemID.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr.entity;

import android.content.ContentValues;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.KpiTextWatcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KpiItemEntity extends BaseEntity implements  Cloneable{
    /**
     *  1,文本框
     *  2,单选列表
     *  3,多选列表
     *  4,不需填写内容，只需要附件
     *  5,单选下拉列表
     *  6,数字	(9字符输入)
     *  7,金额，小数	(12字符输入)
     *  8,日期
     *  9,时间
     *  10,日期时间
     *  11,多选下拉列表	(再次点击可取消选中)
     *  12,多行文本	(200字符输入)
     *  13,弹出网页
     *  14,嵌入网页
     *  15,圆形输入框-纯数字
     *  16,圆形输入框-文本-单选控件
     *  17,圆形输入框-文本-多选控件
     *  18,圆形输入框-混类型
     *  19,门头拍照
     */
    public static final int CONTROL_TYPE_1_TEXT = 1;
    public static final int CONTROL_TYPE_2_SINGLE_CHOICE_LIST = 2;
    public static final int CONTROL_TYPE_3_MULTI_CHOICE_LIST = 3;
    public static final int CONTROL_TYPE_4_NONE = 4;
    public static final int CONTROL_TYPE_5_SINGLE_CHOICE_DROP_DOWN_LIST = 5;
    public static final int CONTROL_TYPE_6_INT = 6;
    public static final int CONTROL_TYPE_7_DOUBLE = 7;
    public static final int CONTROL_TYPE_8_DATE = 8;
    public static final int CONTROL_TYPE_9_TIME = 9;
    public static final int CONTROL_TYPE_10_DATETIME = 10;
    public static final int CONTROL_TYPE_11_MULTI_CHOICE_DROP_DOWN_LIST = 11;
    public static final int CONTROL_TYPE_12_MULTILINE_TEXT = 12;
    public static final int CONTROL_TYPE_13_WEB_POPUP = 13;
    public static final int CONTROL_TYPE_14_WEB_EMBED = 14;
    public static final int CONTROL_TYPE_15_CIRCLE_INT = 15;
    public static final int CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST = 16;
    public static final int CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST = 17;
    public static final int CONTROL_TYPE_18_CIRCLE_DOUBLE = 18;
    public static final int CONTROL_TYPE_19_DOOR_PHOTO = 19;

    /**
     * Input length caps that match the character counts listed above for types 12, 6 and 7.
     */
    public static final int MAX_LENGTH_TEXT = 200;
    public static final int MAX_LENGTH_INT = 9;
    public static final int MAX_LENGTH_DOUBLE = 12;
    /**
     * Written only by countSelfScore and read back by getItemSelfScore, so it stays 0 until the
     * first input change.
     */
    public double mGradeAmount;//kpi项得分,(根据评分规则,用最终控件值计算得出)
    public boolean isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = false;
    //region mChoiceItemViewArray(已添加到父容器中时的ChoiceControl)
    private List<View> mChoiceItemViewArray;
    /**
     * The list is created on the first add and sized to the option count, so this call also parses
     * ItemData through getChoiceArray; getChoiceItemViews returns null until then.
     */
    public void addChoiceItemView(View choiceItemView){
        if(mChoiceItemViewArray==null){
            mChoiceItemViewArray=new ArrayList<>(getChoiceArray().size());
        }
        mChoiceItemViewArray.add(choiceItemView);
    }
    public List<View> getChoiceItemViews() { return mChoiceItemViewArray; }
    //endregion

    @Override
    public KpiItemEntity clone() {
        try {
            // super.clone is shallow, so every field not replaced below still points at the same
            // object as the original.
            KpiItemEntity entity = (KpiItemEntity) super.clone();
            // The values, input list and photo list are copied and the clone starts with no
            // observer. Other cached lists and the text watcher stay as super.clone left them.
            entity.setValues(new ContentValues(getValues()));//复制一份值,避免与原对象共用
            if (mMultiChoiceValues != null) {
                entity.mMultiChoiceValues = new ArrayList<>(mMultiChoiceValues);
            }
            if (PhotoList != null) {
                entity.PhotoList = new ArrayList<>(PhotoList);
            }
            // getDataSetObservable creates a fresh, empty observable on first use, so changes to
            // the clone reach nobody until setDataSetObserver is called on it.
            entity.mDataSetObservable = null;
            return entity;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    //region ItemData:控件选项
    private List<String> mValueItems;
    /**
     * Parsed once and cached, so a later change to ItemData is not seen here. The text is split on
     * CRLF or LF, so "A\r\nB\nC" gives [A, B, C] and a trailing newline adds no empty entry. The
     * Arrays.asList result is fixed-size, so callers must not add to it.
     */
    public List<String> getChoiceArray() {
        if (mValueItems == null) {
            String text = getItemDataString();
            if(TextUtils.isEmptyOrOnlyWhiteSpace(text)){
                mValueItems = new ArrayList<>(0);//使返回的结果不为null
            }else{
                mValueItems = Arrays.asList(text.split("\r\n|\n"));
            }
        }
        return mValueItems;
    }
    //region 圆形输入控件选项
    //只用于圆形输入控件(type:15,18)

    private List<CircleNumberItem> mValueItemsWhenTypeIsCircleNumber;
    /**
     * The type check runs only while nothing is cached; each option line becomes one
     * CircleNumberItem, in the same order as getChoiceArray.
     */
    public List<CircleNumberItem> getChoiceArrayWhenTypeIsCircleNumber() {
        if (mValueItemsWhenTypeIsCircleNumber != null)
            return mValueItemsWhenTypeIsCircleNumber;

        int controlType = getControlType();
        if(controlType!=CONTROL_TYPE_15_CIRCLE_INT && controlType!=CONTROL_TYPE_18_CIRCLE_DOUBLE )
            throw new RuntimeException("非圆形的输入控件(ControlType:15,18)不能调用此函数");

        mValueItemsWhenTypeIsCircleNumber = new ArrayList<>(getChoiceArray().size());
        for(String value:getChoiceArray()){
            mValueItemsWhenTypeIsCircleNumber.add(CircleNumberItem.newInstance(value));
        }

        return mValueItemsWhenTypeIsCircleNumber;
    }
    //endregion
    //endregion
    //region ControlType:控件类型
    public int getControlType() {
        // A missing or non-numeric ControlType gives -1, which matches no CONTROL_TYPE constant.
        return Utils.obj2int(getControlTypeString(), -1);
    }

    public String getControlTypeString() {
        return getValue("ControlType");
    }
    //endregion
    //region IsCapture:是否拍照(0-不要拍照，1-必须拍照)
    public String getIsCapture() {
        return getValue("IsCapture");
    }
    //endregion
    //region IsRequired:是否必填(0-非必填项目，1-必填项目)
    public String getIsRequired() {
        return getValue("IsRequired");
    }
    //endregion
    //region ItemID大项代码
    public String getItemID() {
        return getValue("ItemID");
    }
    //endregion
    //region ItemName:大项名称
    public String getItemName() {
        return getValue("ItemName");
    }
    //endregion
    //region PhotoTypeKey:照片分类代码
    public String getPhotoTypeKey() {
        return getValue("PhotoTypeKey");
    }
    //endregion
    //region RS24_TID:
    public String getRS24_TID() {
        return getValue("RS24_TID");
    }
    //endregion
    //region Review:是否仅供查看(1-是)
    public String getReview() {
        return getValue("Review");
    }

    /**
     * Only the exact string "1" counts; a null or any other value means the item can be edited.
     */
    public final boolean isReview(){//是否仅供查看
        return "1".equals(getReview());
    }
    //endregion
    //region ScoreRule评分规则
    public String getScoreRule() {
        return getValueNoNull("ScoreRule");
    }
    //endregion
    //region ItemData
    private String getItemDataString() {
        return getValue("ItemData");
    }

    public String getItemData() {
        return getValue("ItemData");
    }
    //endregion
    //region DownLimitScore本项下限
    public String getDownLimitScore() {
        return getValue("DownLimitScore");
    }
    //endregion
    //region UpLimitScore本项上限
    public String getUpLimitScore() {
        return getValue("UpLimitScore");
    }
    //endregion
    //region getItemSelfScore:项得分
    public double getItemSelfScore() {
        return mGradeAmount;
    }
    //endregion
    //region mPreCondition:大项的前提条件
    private PreCondition mPreCondition;
    /**
     * Built once and cached. When ScoreRule is blank, invalid or has no pre_condition, the result
     * has null type and null coditions. For
     * {"pre_condition":{"type":"t","conditions":[{"target":"A"},{"target":"B"}]}}, coditions
     * becomes [A, B]. If the JSON fails after type is read, type stays set while coditions stays
     * null.
     */
    public PreCondition getPreCondition() {
        if (mPreCondition == null) {
            mPreCondition = new PreCondition();
            JSONObject scoreJsonObject = getScoreRuleJsonObject();
            if (scoreJsonObject == null) {
                return mPreCondition;
            }
            try {
                //前提条件
                if (scoreJsonObject.has("pre_condition")) {
                    JSONObject conditionJsonObject = scoreJsonObject.getJSONObject("pre_condition");
                    String type = conditionJsonObject.getString("type");
                    mPreCondition.type = type;
                    JSONArray conditions = conditionJsonObject.getJSONArray("conditions");
                    List<String> results = new ArrayList<>();
                    for (int i = 0; i < conditions.length(); i++) {
                        JSONObject result = conditions.getJSONObject(i);
                        results.add(result.getString("target"));
                    }
                    mPreCondition.coditions = results;
                }
            } catch (JSONException e) {
                LogEx.w("kpi评分互斥json格式异常", getItemID(), getItemName());
            }
        }
        return mPreCondition;
    }
    //endregion
    //region HadInputOrChoiceValues
    private List<String> mMultiChoiceValues;

    /**
     * Never returns null and hands back the live list. Changing it directly skips both the score
     * recount and the observer notice.
     */
    public List<String> getHadInputOrChoiceValues() {
        if (mMultiChoiceValues == null) {
            mMultiChoiceValues = new ArrayList<>();
        }

        return mMultiChoiceValues;
    }

    public void setHadInputOrChoiceValues(List<String> values) {//设置输入值(如果是选项控件,那输入值就是选项名字(或者日期/时间/日期时间控件输入的名字))
        // The caller's list is kept as is, not copied. A null list is replaced by an empty one
        // inside countSelfScore, so the score drops to 0.
        mMultiChoiceValues = values;
        countSelfScore();//计算项分数
        getDataSetObservable().notifyChanged();//输入项值发生变化时,通知监听者
    }

    /**
     * Reads the string list stored under this item's ItemID. A null bundle or a missing key gives
     * a new empty list, never null.
     */
    public List<String> getHadInputOrChoiceValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return new ArrayList<>();
        }
        ArrayList<String> list = savedInstanceState.getStringArrayList(getItemID());
        if (list == null) {
            return new ArrayList<>();
        }
        return list;
    }

    /**
     * Returns the first value for single-value controls, or null when nothing has been entered.
     */
    public String getHadInputOrFirstChoiceValuesOrNull() {
        List<String> values = getHadInputOrChoiceValues();
        if (values.size() > 0) {
            return values.get(0);
        }
        return null;
    }

    //region 输入框控件的TextWatcher
    private KpiTextWatcher mTextWatcher;

    /**
     * Only stored here; the watcher is created and attached by callers.
     */
    public KpiTextWatcher getEditTextWatcher() {
        return mTextWatcher;
    }

    public void setEditTextWatcher(KpiTextWatcher textWatcher) {
        mTextWatcher = textWatcher;
    }
    //endregion

    //region getUrlFromItemData
    public String getUrlFromItemData(){
        // A value containing "url", "{" and "}" is read as JSON and its url field is returned. Any
        // other value goes through Uri.parse and comes back as text. Blank data, a JSON object
        // without a url key, or any parse error gives null.
        String itemData = getItemData();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(itemData)) {
            return null;
        }

        try {
            if (itemData.contains("url")&&itemData.contains("{")&&itemData.contains("}")) {
                JSONObject jsonObject = new JSONObject(itemData);
                return jsonObject.getString("url");
            } else {
                return Uri.parse(itemData).toString();
            } 
        } catch (Exception e) {
            LogEx.w("网页弹框", "解析附带url参数错误", itemData, e);
        }
        return null;
    }
    //endregion
    //endregion

    //region HadTakedPhotos
    private List<PhotoPanelEntity> PhotoList;

    @NonNull
    public List<PhotoPanelEntity> getHadTakedPhotos() {
        // Created on demand so the @NonNull promise holds.
        if (PhotoList == null) {
            PhotoList = new ArrayList<>();
        }
        return PhotoList;
    }

    public void setHadTakedPhotos(List<PhotoPanelEntity> PhotoList) {
        // Stored by reference. Photos play no part in the score, so only observers are notified
        // and nothing is recounted.
        this.PhotoList = PhotoList;
        getDataSetObservable().notifyChanged();
    }

    public ArrayList<PhotoPanelEntity> getHadTakedPhotosFromBundle(Bundle args) {
        if (args == null) {
            return new ArrayList<>();
        }
        // Photos are saved under ItemID with "PHOTO" appended, which keeps them apart from the
        // text values under the bare ItemID.
        ArrayList<PhotoPanelEntity> list = args.getParcelableArrayList(getItemID() + "PHOTO");
        if (list == null) {
            return new ArrayList<>();
        }
        return list;
    }
    //endregion

    //region DataSetObservable数据改变监听 # DataSetObservable
    private DataSetObservable mDataSetObservable;

    private DataSetObservable getDataSetObservable() {
        if (mDataSetObservable == null) {
            mDataSetObservable = new DataSetObservable();
        }
        return mDataSetObservable;
    }

    /**
     * Keeps at most one observer: earlier ones are always removed first, and passing null simply
     * clears them all.
     */
    public void setDataSetObserver(DataSetObserver observer) {
        getDataSetObservable().unregisterAll();
        if (observer != null) {
            getDataSetObservable().registerObserver(observer);
        }
    }
    //endregion

    //region 特定项目控件的分数计算 # computeScore
    //当此项中的输入值改变时,重新计算得分(低于下限记0分,高于上限取上限)
    private void countSelfScore(){
        // Example: values "3" and "5" with base_qty 2 and base_qty_score 1 give 1.5 + 2.5 = 4. An
        // UpLimitScore of 3 cuts this to 3, and a DownLimitScore of 2 then keeps 3. A missing
        // limit reads as 0, so with no UpLimitScore any positive sum is capped at 0.
        double sore = 0;
        for(String inputValue:getHadInputOrChoiceValues()){
            sore += getScore(inputValue);
        }
        double downLimitScore = Utils.obj2double(getDownLimitScore(), 0D);
        double upLimitScore = Utils.obj2double(getUpLimitScore(), 0D);
        if(sore > upLimitScore){
            sore = upLimitScore;
        }
        mGradeAmount = sore>=downLimitScore?sore:0;
    }
    //endregion

    //region 根据输入项值及计算规则,计算项最终得分(rule_type=number/text)
    public double getScore(String inputValue){
        // Parses ScoreRule again on every call. A number rule scores input / base_qty *
        // base_qty_score: input "10" with base_qty 5 and base_qty_score 2 gives 4. Non-numeric
        // input counts as 0, and base_qty 0 leaves the score at 0. Text rules go to
        // getScroeRuleTextTypeJson. Any other rule_type, a blank rule or a missing key scores 0.
        double score = 0;
        JSONObject JSONObject = getScoreRuleJsonObject();
        if(JSONObject!= null){
            try{
                String type=JSONObject.getString("rule_type");
                if("number".equals(type)){

                    JSONObject rule = JSONObject.getJSONObject("number_rule");
                    double multipleCoeffcient = Utils.obj2double(rule.getDouble("base_qty"),0);//每base_qty数量得base_qty_score分
                    double base_value = Utils.obj2double(rule.getDouble("base_qty_score"),0);
                    if(multipleCoeffcient != 0 ) //防止除数为0
                        score = (Utils.obj2double(inputValue,0)/multipleCoeffcient)*base_value;

                }else if("text".equals(type)){
                    score=getScroeRuleTextTypeJson(inputValue,JSONObject);
                }

            }catch (JSONException ex){
                LogEx.w("kpi评分json格式异常", getItemID(), getItemName());
            }
        }

        return score;
    }

    /**
     * The first entry whose match_text equals the input exactly, with case counted, wins. Its
     * score is read as a string, so a non-numeric score gives 0, and no match gives 0 as well.
     */
    public double getScroeRuleTextTypeJson(String inputValue,JSONObject JSONObject)throws JSONException{
        JSONArray text_rule = JSONObject.getJSONArray("text_rule");
        for(int i=0;i<text_rule.length();i++){
            JSONObject rule_text = text_rule.getJSONObject(i);
            String  matchText=rule_text.getString("match_text");
            if(matchText.equals(inputValue)){
               return Utils.obj2double(rule_text.getString("score"),0);
            }
        }
        return 0;
    }
    /**
     * Returns a new object on each call, or null when ScoreRule is blank or not valid JSON.
     * Callers treat null as no rule.
     */
    public JSONObject getScoreRuleJsonObject(){
        JSONObject JSONObject = null;
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(getScoreRule())){
            try {
                JSONObject = new JSONObject(getScoreRule());
            } catch (JSONException ex) {
                LogEx.w("json 格式出错", getItemName(), getItemID());
            }
        }
        return JSONObject;
    }

    //endregion

    //region 是否含有必输项  # Validate
    public final boolean isRequiredAndNoValue(Bundle args){//当此项为必输项时,检测其是否无值(true表示无值,false表示有值)
       if(!isRequired()){
           return false;
       }

        // Photo-only types 4 and 14 are checked by the photos saved under ItemID+"PHOTO"; every
        // other type is checked by the text list under ItemID.
        if(isCanNotInputButCanTakePhotoControlType()){
            ArrayList<PhotoPanelEntity> list = getHadTakedPhotosFromBundle(args);
            if(list.size()==0){
                return true;
            }else{//如果第一张照片没有值,也算作没有任何照片
                // Two or more photos always count as a value. A single photo counts only if its
                // values print as non-blank text.
                return list.size()==1&&TextUtils.isEmptyOrOnlyWhiteSpace(list.get(0).getValues().toString());
            }
        }else{
            // A missing bundle means nothing was saved, so a required input item counts as empty.
            if(args==null){
                return true;
            }else{
                List<String> list = getHadInputOrChoiceValuesFromBundle(args);
                // Only the first value is checked, so a multi-choice list whose first entry is
                // blank reads as empty.
                return list==null || list.size()==0||TextUtils.isEmptyOrOnlyWhiteSpace(list.get(0));
            }
        }
    }

    /**
     * Same decision as the Bundle form but on the live lists. Here a photo-only item needs just
     * one photo of any content.
     */
    public final boolean isRequiredAndNoValue(){
        if(!isRequired()){
            return false;
        }

        if(isCanNotInputButCanTakePhotoControlType()){
            List<PhotoPanelEntity> list = getHadTakedPhotos();
            return list.size()==0;
        }else{
            List<String> list = getHadInputOrChoiceValues();
            return list==null || list.size()==0||TextUtils.isEmptyOrOnlyWhiteSpace(list.get(0));
        }
    }
    /**
     * Traced: IsRequired "1" on type 13 or 19 gives false. On type 4 or 14 it is true only if
     * IsCapture is also "1". On every other type it is true. Any IsRequired other than "1" gives
     * false.
     */
    public final boolean isRequired(){//是否是必填项
        if("1".equals(getIsRequired())){
            if(isCanNotInputAndCanNotTakePhotoControlType()){
                return false;
            }else {
                return isCapture() || !isCanNotInputButCanTakePhotoControlType();//只能拍照的类型,须要求拍照才算必填
            }
        }else{
            return false;
        }
    }
    public final boolean isCapture(){
        return "1".equals(getIsCapture());
    }

    /**
     * Types 4 and 14: no text input, so the required check looks at photos.
     */
    public boolean isCanNotInputButCanTakePhotoControlType(){
        return getControlType()==CONTROL_TYPE_4_NONE||getControlType()==CONTROL_TYPE_14_WEB_EMBED;
    }
    /**
     * Types 13 and 19, which isRequired never treats as required.
     */
    public boolean isCanNotInputAndCanNotTakePhotoControlType(){
        return getControlType()==CONTROL_TYPE_13_WEB_POPUP||getControlType()==CONTROL_TYPE_19_DOOR_PHOTO;
    }
    //endregion

    //region #选项
    public void setHadInputOrAddOrRemoveChoiceValue(String text){//设置输入值或增删选项
        if(mMultiChoiceValues == null)
            mMultiChoiceValues = new ArrayList<>();
        // Input types replace the value. Single-choice types toggle one value: with [A], tapping A
        // gives [] and tapping B gives [B]. Multi-choice types toggle membership: with [A],
        // tapping B gives [A, B], then tapping A gives [B]. Types 13, 14, 19 and -1 change
        // nothing, yet they are still rescored and notified.
        switch (getControlType()){
            //用户输入了内容(输入控件由于每次输入一个字符会执行此方法,还是采用直接替换的办法)
            case CONTROL_TYPE_1_TEXT:
            case CONTROL_TYPE_4_NONE:
            case CONTROL_TYPE_6_INT:
            case CONTROL_TYPE_7_DOUBLE:
            case CONTROL_TYPE_8_DATE:
            case CONTROL_TYPE_9_TIME:
            case CONTROL_TYPE_10_DATETIME:
            case CONTROL_TYPE_12_MULTILINE_TEXT:
            case CONTROL_TYPE_15_CIRCLE_INT:
            case CONTROL_TYPE_18_CIRCLE_DOUBLE:
                // Cleared first so a blank text leaves the item with no value at all.
                mMultiChoiceValues.clear();
                if(!(TextUtils.isEmptyOrOnlyWhiteSpace(text)))//text为空或者空白字符(如空格,全角) 的情况,表示没输入值
                    mMultiChoiceValues.add(text);
                break;
            //选中单选框控件和单选列表(允许取消选中)
            case CONTROL_TYPE_2_SINGLE_CHOICE_LIST:
            case CONTROL_TYPE_5_SINGLE_CHOICE_DROP_DOWN_LIST:
            case CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST:
                if(mMultiChoiceValues.contains(text)){
                    mMultiChoiceValues.clear();//把选中的单选框中的值清空
                }else{
                    mMultiChoiceValues.clear();
                    mMultiChoiceValues.add(text);
                }
                break;
            //选中多选控件和多选列表(支持多选)
            case CONTROL_TYPE_3_MULTI_CHOICE_LIST:
            case CONTROL_TYPE_11_MULTI_CHOICE_DROP_DOWN_LIST:
            case CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST:
                if(mMultiChoiceValues.contains(text)){
                    mMultiChoiceValues.remove(text);
                }else{
                    mMultiChoiceValues.add(text);
                }
                break;

        }
        countSelfScore();//计算项分数
        getDataSetObservable().notifyChanged();//输入项值发生变化时,通知监听者
    }
    //endregion

    //region PreCondition

    public static class PreCondition {//前提条件
        public List<String> coditions;
        public String type;

        public PreCondition() {
        }
    }
    //endregion

}
