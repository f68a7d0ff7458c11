/*
 * Maps each KPI control type to the list-row layout that renders it, and turns those layouts into
 * the compact view-type indices a list adapter needs. Object comes first, followed by the
 * constants in control-type order, and several types share one layout. getItemViewType numbers
 * each distinct layout once, in declaration order, and getItemViewTypeCount reports how many
 * distinct layouts there are. The index table is built lazily on the first call and kept in a
 * static field.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import android.util.SparseIntArray;

import net.fentalio.vsfa.R;

/** CPR(KPI)组件的类型(注意：请不要删除和修改此枚举的顺序) */
public enum  CprWidgetType{
    /**
     * Declared first, so its layout always gets view type 0.
     */
    Object(R.layout.work_cpr_set_list_item_00_object),

    /** 1	文本输入框 */
    CONTROL_TYPE_1_TEXT(R.layout.work_cpr_set_list_item_01),

    /** 2	单选框  */
    CONTROL_TYPE_2_SINGLE_CHOICE_LIST(R.layout.work_cpr_set_list_item_04),

    /** 3	复选框(类型3为多选框) */
    CONTROL_TYPE_3_MULTI_CHOICE_LIST(R.layout.work_cpr_set_list_item_04),

    /** 4	仅拍照 */
    CONTROL_TYPE_4_NONE(R.layout.work_cpr_set_list_item_04),

    /** 5	单选下拉框 */
    CONTROL_TYPE_5_SINGLE_CHOICE_DROP_DOWN_LIST(R.layout.work_cpr_set_list_item_05),

    /** 6	整数输入框 */
    CONTROL_TYPE_6_INT(R.layout.work_cpr_set_list_item_01),

    /** 7	小数输入框 */
    CONTROL_TYPE_7_DOUBLE(R.layout.work_cpr_set_list_item_01),

    /** 8	日期选择框 */
    CONTROL_TYPE_8_DATE(R.layout.work_cpr_set_list_item_01),

    /** 9	时间选择框 (无) */
    CONTROL_TYPE_9_TIME(R.layout.work_cpr_set_list_item_01),

    /** 10	日期时间选择框 (无) */
    CONTROL_TYPE_10_DATETIME(R.layout.work_cpr_set_list_item_01),

    /** 11	多选下拉框 */
    CONTROL_TYPE_11_MULTI_CHOICE_DROP_DOWN_LIST(R.layout.work_cpr_set_list_item_05),

    /** 12	多行文本输入框 */
    CONTROL_TYPE_12_MULTILINE_TEXT(R.layout.work_cpr_set_list_item_01),

    /** 13	单选或多选弹出 */
    CONTROL_TYPE_13_WEB_POPUP(R.layout.work_cpr_set_list_item_04),

    /** 14	Web内嵌页面填写 */
    CONTROL_TYPE_14_WEB_EMBED(R.layout.work_cpr_set_list_item_14),

    /** 15	圈内录入数字 */
    CONTROL_TYPE_15_CIRCLE_INT(R.layout.work_cpr_set_list_item_15),

    /** 16	圈内单选输入 */
    CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST(R.layout.work_cpr_set_list_item_15_circle),

    /** 17	圈内多选输入 */
    CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST(R.layout.work_cpr_set_list_item_15_circle),

    /** 18	圈内录入小数 */
    CONTROL_TYPE_18_CIRCLE_DOUBLE(R.layout.work_cpr_set_list_item_15),

    /** 19	店门拍照 */
    CONTROL_TYPE_19_DOOR_PHOTO(R.layout.work_cpr_set_list_item_04),

    /** 20	圈内单选输入(MaLi) */
    CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI(R.layout.work_cpr_set_list_item_15_circle),
    /** 21	圈内多选输入(MaLi)*/
    CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI(R.layout.work_cpr_set_list_item_15_circle),
    ;

    /**
     * Several constants share a value here, so those constants share one view type and one pool of
     * recycled row views.
     */
    public final int LayoutResourceId;
    CprWidgetType(int layoutResourceIdR){
        this.LayoutResourceId = layoutResourceIdR;
    }

    /**
     * Maps a layout resource id to its view-type index; it stays null until the first
     * getItemViewType call.
     */
    private static SparseIntArray mIndexList = null;
    public static int getItemViewType(CprWidgetType type){
        if(mIndexList == null){
            mIndexList = new SparseIntArray();
            for (CprWidgetType item: CprWidgetType.values()) {
                // A layout already numbered by an earlier constant is skipped, so each layout gets
                // exactly one index.
                if(mIndexList.indexOfKey(item.LayoutResourceId) >= 0)
                    continue;
                // The next index is the current size, so indices run without gaps: Object 0,
                // item_01 1, item_04 2, item_05 3, item_14 4, item_15 5, item_15_circle 6.
                mIndexList.append(item.LayoutResourceId, mIndexList.size());
            }
        }
        // Returns -1 when the layout is not in the table.
        return mIndexList.get(type.LayoutResourceId, -1);
    }

    public static int getItemViewTypeCount(){
        if(mIndexList == null){
            // Forces the table to be built before its size is read; with the current constants the
            // count is 7.
            getItemViewType(Object);
        }
        return mIndexList.size();
    }

}
