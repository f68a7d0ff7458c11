/*
 * Holds one KPI check item whose fields are read by key from the base entity. It also keeps the
 * answers and photos a form collects for that item. The numeric control type decides how a new
 * value is recorded: single-choice types replace the value, multi-choice types toggle it, and the
 * other listed types keep one non-blank value. Choice options come from ItemData split into lines
 * and are cached on first use. Two required checks exist: one reads the live lists, the other
 * reads lists saved in a Bundle under the item ID, and under the item ID plus "PHOTO" for photos.
 */
package net.fentalio.vsfa.v105v.dailywork;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class KpiItemEntity extends BaseEntity{
    /**
     * Codes compared with the parsed ControlType value; 13 and 14 match no case in the value
     * setter, so values for those types are never recorded.
     */
    public static final int CONTROL_TYPE_1_TEXT = 1;
    public static final int CONTROL_TYPE_2_SINGLE_CHOICE_LIST = 2;
    public static final int CONTROL_TYPE_3_MULTI_CHOICE_LIST = 3;
    public static final int CONTROL_TYPE_4_NONE = 4;//无
    public static final int CONTROL_TYPE_5_SINGLE_CHOICE_DROP_DOWN_LIST = 5;
    public static final int CONTROL_TYPE_6_INT = 6;//整数
    public static final int CONTROL_TYPE_7_DOUBLE = 7;//小数
    public static final int CONTROL_TYPE_8_DATE = 8;
    public static final int CONTROL_TYPE_9_TIME = 9;
    public static final int CONTROL_TYPE_10_DATETIME = 10;
    public static final int CONTROL_TYPE_11_MULTI_CHOICE_DROP_DOWN_LIST = 11;//下拉多选
    public static final int CONTROL_TYPE_12_MULTILINE_TEXT = 12;//多行文本
    public static final int CONTROL_TYPE_13 = 13;
    public static final int CONTROL_TYPE_14 = 14;

    /**
     * Lazily created caches; the choice views are appended in the order the caller adds them.
     */
    private ArrayList<View> mChoiceItemViewArray;
    private List<String> mValueItems;
    private KpiTextWatcher mTextWatcher;
    private ArrayList<String> mMultiChoiceValues;
    private List<PhotoPanelEntity> PhotoList;

    public void addChoiceItemView(View pChoiceItemView){
        if(mChoiceItemViewArray == null){
            // Sizing the list calls getChoiceArray, so ItemData is parsed here if it has not been
            // parsed yet.
            mChoiceItemViewArray = new ArrayList<>(this.getChoiceArray().size());
        }
        mChoiceItemViewArray.add(pChoiceItemView);
    }
    public List<String> getChoiceArray() {
        if (mValueItems == null) {
            String data = this.getItemDataString();
            if(TextUtils.isEmptyOrOnlyWhiteSpace(data)){
                // Blank ItemData is cached as an empty list, so later calls skip the parse.
                return mValueItems = new ArrayList<>(0);
            }
            // Splits on CRLF or LF, e.g. "A\r\nB\nC" gives [A, B, C], and trailing empty lines are
            // dropped. The result is fixed-size and cached, so later changes to ItemData are not
            // seen.
            mValueItems = Arrays.asList(data.split("\r\n|\n"));
        }
        return mValueItems;
    }
    public List<View> getChoiceItemViews() {
        return mChoiceItemViewArray;
    }

    public int getControlType() {
        // A missing or non-numeric ControlType gives -1, which matches no control type.
        return Utils.obj2int(this.getControlTypeString(),-1);
    }

    public String getControlTypeString() {
        return getValue("ControlType");
    }

    public KpiTextWatcher getEditTextWatcher() {
        return mTextWatcher;
    }

    public void setEditTextWatcher(KpiTextWatcher pEditTextWatcher) {
        mTextWatcher = pEditTextWatcher;
    }

    public List<String> getHadInputOrChoiceValues() {
        if(mMultiChoiceValues == null){
            mMultiChoiceValues = new ArrayList<>();
        }
        return mMultiChoiceValues;
    }
    public void setHadInputOrChoiceValues(ArrayList<String> pHadChoiceValues){
         mMultiChoiceValues = pHadChoiceValues;
    }

    public List<String> getHadInputOrChoiceValuesFromBundle(Bundle savedInstanceState) {
        if(savedInstanceState == null)  return new ArrayList<>();
        // Answers are saved under the item ID alone, so item IDs must be unique within the bundle.
        ArrayList<String> list = savedInstanceState.getStringArrayList(this.getItemID());
        return list == null ?  new ArrayList<>() : list;
    }

    public List<PhotoPanelEntity> getHadTakedPhotos() {
        if(PhotoList == null){
            PhotoList = new ArrayList<>();
        }
        return PhotoList;
    }
    public void setHadTakedPhotos(List<PhotoPanelEntity> pHadTakedPhotos){
        PhotoList = pHadTakedPhotos;
    }

    public ArrayList<PhotoPanelEntity> getHadTakedPhotosFromBundle(Bundle savedInstanceState) {
        if(savedInstanceState == null)  return new ArrayList<>();
        // Photos use the item ID plus "PHOTO" so they do not collide with the answer list.
        ArrayList<PhotoPanelEntity> listPhotosTaked = savedInstanceState.getParcelableArrayList(this.getItemID()+"PHOTO");
        return listPhotosTaked == null ? new ArrayList<>() : listPhotosTaked;
    }

    public String getIsCapture() {
        return getValue("IsCapture");
    }
    public String getIsRequired() {
        return getValue("IsRequired");
    }
    public String getItemData() {
        return getValue("ItemData");
    }
    private final String getItemDataString() {
        return getValue("ItemData");
    }
    public String getItemID() {
        return getValue("ItemID");
    }
    public String getItemName(){
        return getValue("ItemName");
    }
    public String getPhotoTypeKey() {
        return getValue("PhotoTypeKey");
    }
    public String getReview(){
        return getValue("Review");
    }


    public final boolean isCapture(){
        return "1".equals(getIsCapture());
    }
    public final boolean isKpiItemRequiredAndNoValue() {
        if(!this.isRequired()) return false;
        // Type 4 takes no input, so it counts as missing only when capture is "1" and no photo has
        // been taken.
        switch (this.getControlType()){
            case CONTROL_TYPE_4_NONE:
                return this.isCapture() && this.getHadTakedPhotos().size() == 0;
            default:
                List<String> data = this.getHadInputOrChoiceValues();
                // Only the first value is checked, so a multi-choice list ["", "x"] still counts
                // as missing.
                return (data == null || data.size() == 0 || TextUtils.isEmptyOrOnlyWhiteSpace(data.get(0)));
        }
    }
    public final boolean isRequired(){
        return "1".equals(getIsRequired());
    }
    public final boolean isRequiredAndNoValue(Bundle savedInstanceState) {
        if(!this.isRequired()) return false;
        switch (this.getControlType()){
            case CONTROL_TYPE_4_NONE:
                return this.isCapture() && this.getHadTakedPhotosFromBundle(savedInstanceState).size() == 0;
            default:
                // With no saved state, a required input item is treated as unanswered. A type 4
                // item is missing only if it needs a photo, because a null bundle yields an empty
                // photo list.
                if(savedInstanceState == null) return true;
                List<String> data = this.getHadInputOrChoiceValuesFromBundle(savedInstanceState);
                return (data == null || data.size() == 0 || TextUtils.isEmptyOrOnlyWhiteSpace(data.get(0)));
        }
    }
    public final boolean isReview() {
        if ("1".equals(this.getReview())) {
            return true;
        } else {
            return false;
        }
    }

    public void setHadInputOrAddOrRemoveChoiceValue(String pChoiceValue){
        if(mMultiChoiceValues == null) mMultiChoiceValues = new ArrayList<>();
        // Example: on a type 3 list, calling this with "A" twice adds "A" and then removes it,
        // which leaves the list empty.
        switch (this.getControlType()){
            case CONTROL_TYPE_2_SINGLE_CHOICE_LIST:
            case CONTROL_TYPE_5_SINGLE_CHOICE_DROP_DOWN_LIST:
                mMultiChoiceValues.clear();
                mMultiChoiceValues.add(pChoiceValue);
                break;
            case CONTROL_TYPE_3_MULTI_CHOICE_LIST:
            case CONTROL_TYPE_11_MULTI_CHOICE_DROP_DOWN_LIST:
                // remove(Object) drops only the first equal entry, and toggling never adds
                // duplicates.
                if(mMultiChoiceValues.contains(pChoiceValue)){
                    mMultiChoiceValues.remove(pChoiceValue);
                }else
                    mMultiChoiceValues.add(pChoiceValue);
                break;
            case CONTROL_TYPE_6_INT://整数
            case CONTROL_TYPE_7_DOUBLE://小数
            case CONTROL_TYPE_1_TEXT:
            case CONTROL_TYPE_8_DATE:
            case CONTROL_TYPE_9_TIME:
            case CONTROL_TYPE_10_DATETIME:
            case CONTROL_TYPE_12_MULTILINE_TEXT:
            case CONTROL_TYPE_4_NONE:
                //以上都是单值控件，空值不保存
                mMultiChoiceValues.clear();
                // A blank value clears the earlier answer. Erasing a text field therefore empties
                // the list, and the required check then reports the item as missing.
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(pChoiceValue))
                    mMultiChoiceValues.add(pChoiceValue);
                break;
        }
    }
}
