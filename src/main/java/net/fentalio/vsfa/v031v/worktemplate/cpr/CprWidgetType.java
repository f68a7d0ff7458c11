/*
 * Maps each CPR control type to the list-row layout it uses, and turns those layouts into adapter
 * view-type numbers. Types that share a layout also share a view type, so rows can be recycled
 * across them.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr;

import android.util.SparseIntArray;

import net.fentalio.vsfa.R;

public enum CprWidgetType {
    Object(R.layout.work_cpr_set_list_item_00_object),
    //单行输入
    CONTROL_TYPE_1_TEXT(R.layout.work_cpr_set_list_item_01),
    //单选
    CONTROL_TYPE_2_SINGLE_CHOICE_LIST(R.layout.work_cpr_set_list_item_04),
    //多选
    CONTROL_TYPE_3_MULTI_CHOICE_LIST(R.layout.work_cpr_set_list_item_04),
    CONTROL_TYPE_4_NONE(R.layout.work_cpr_set_list_item_04),
    //单选
    CONTROL_TYPE_5_SINGLE_CHOICE_DROP_DOWN_LIST(R.layout.work_cpr_set_list_item_05),
    //数字输入
    CONTROL_TYPE_6_INT(R.layout.work_cpr_set_list_item_01),
    //小数输入
    CONTROL_TYPE_7_DOUBLE(R.layout.work_cpr_set_list_item_01),
    //日期输入
    CONTROL_TYPE_8_DATE(R.layout.work_cpr_set_list_item_01),
    //时间输入
    CONTROL_TYPE_9_TIME(R.layout.work_cpr_set_list_item_01),
    //日期时间输入
    CONTROL_TYPE_10_DATETIME(R.layout.work_cpr_set_list_item_01),
    //多选
    CONTROL_TYPE_11_MULTI_CHOICE_DROP_DOWN_LIST(R.layout.work_cpr_set_list_item_05),
    //多行输入
    CONTROL_TYPE_12_MULTILINE_TEXT(R.layout.work_cpr_set_list_item_01),
    CONTROL_TYPE_13_WEB_POPUP(R.layout.work_cpr_set_list_item_04),
    CONTROL_TYPE_14_WEB_EMBED(R.layout.work_cpr_set_list_item_14),
    //整数选择
    CONTROL_TYPE_15_CIRCLE_INT(R.layout.work_cpr_set_list_item_15),
    //单选（控件类型2）
    CONTROL_TYPE_16_CIRLCLE_SINGLE_CHOICE_LIST(R.layout.work_cpr_set_list_item_15_circle),
    //复选（控件类型3）
    CONTROL_TYPE_17_CIRLCLE_MULTI_CHOICE_LIST(R.layout.work_cpr_set_list_item_15_circle),
    //选择小数
    CONTROL_TYPE_18_CIRCLE_DOUBLE(R.layout.work_cpr_set_list_item_15),
    //拍照
    CONTROL_TYPE_19_DOOR_PHOTO(R.layout.work_cpr_set_list_item_04);
    /**
     * Several constants share the same layout id.
     */
    public final int LayoutResourceId;
    private static SparseIntArray mIndexList = null;
    CprWidgetType(int layoutResourceId) {
        LayoutResourceId = layoutResourceId;
    }

    /**
     * Lazily numbers the distinct layouts in declaration order: Object→0, item_01→1, item_04→2
     * (also used by types 3, 4, 13 and 19), item_05→3, item_14→4, item_15→5 and item_15_circle→6.
     * The -1 default never occurs for a constant, because the layout of every constant is added.
     */
    public static int getItemViewType(CprWidgetType value){
        if(mIndexList == null){
            mIndexList = new SparseIntArray();
            int maxIndex = 0;
            for (CprWidgetType addValue : CprWidgetType.values()) {
                if(mIndexList.indexOfKey(addValue.LayoutResourceId) <0) {
                    mIndexList.append(addValue.LayoutResourceId, maxIndex);//Key是layoutId,Value是Index
                    ++maxIndex;
                }
            }
        }
        return mIndexList.get(value.LayoutResourceId,-1);
    }

    /**
     * Makes sure the index table is built, then returns the number of distinct layouts, which is 7
     * for the current constants.
     */
    public static int getItemViewTypeCount() {
        if(mIndexList == null){
            getItemViewType(CprWidgetType.Object);
        }
        return mIndexList.size();
    }
}
