/*
 * Wraps a visit type row as a generic BaseEntity, with accessors for its KEY and NAME columns and
 * JSON conversion. The nested Dao loads visit types, and getSteps loads the step codes for a visit
 * state.
 */
package net.fentalio.vsfa.v103v.todayvisit;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class VisitTypeEntity extends BaseEntity
{
    //region 标准拜访步骤
    public static final String VisitStep_BeginVisit = "01";//拜访开始
    /**
     * Step codes are two-digit strings, so compare them with equals rather than as numbers; they
     * are not declared in numeric order.
     */
    public static final String VisitStep_CustomerInfo = "02";//客户信息
    public static final String VisitStep_KPI = "03";//业绩指标
    public static final String VisitStep_Sell = "04";//产品销售
    public static final String VisitStep_ReturnSales = "05";//产品退货
    public static final String VisitStep_Order = "06";//订单填写

    public static final String VisitStep_Reserve = "13";//申请预留
    public static final String VisitStep_Cost = "12";//费用填写
    public static final String VisitStep_Delivery = "16";//配送明细
    public static final String VisitStep_CollectDoorPhoto = "11";//门头照
    public static final String VisitStep_CollectGPS = "10";//采集GPS
    public static final String VisitStep_Award = "14";//奖品领用
    public static final String VisitStep_MakeCollections = "07";//收款
    public static final String VisitStep_FinishVisit = "08";//完成拜访
    public static final String VisitStep_CPR = "09";//陈列
    public static final String VisitStep_Exchange_Order = "20";//交换单
    public static final String VisitStep_Exchange_Product = "21";//交换物料项登记

    //endregion

    public static List<String> getSteps(String visitState)
    {
        // Collects the first column of each row from the visit-step query for visitState, in
        // cursor order. The list is pre-sized from the row count, and the cursor is closed in
        // finally even when the query or a read throws.
        Cursor cursor = null;
        try
        {
            cursor = DBHelper.getCursor(R.string.sql_todayvisit_get_visit_steps,visitState);
            ArrayList<String> list = new ArrayList<>(cursor.getCount());
            while(cursor.moveToNext()){
                list.add(cursor.getString(0));
            }
            return list;
        }
        finally
        {
            DBHelper.closeSilently(cursor);
        }
    }

    public String getVisitTypeKey()
    {
        // These read the loaded row by column name, so they return a value only when the query
        // that built the entity selected KEY or NAME.
        return getValue("KEY");
    }
    public String getVisitTypeName(){
        return getValue("NAME");
    }
    public void setVisitTypeName(String value){
        setValue("NAME", value);
    }

    public String toJson()
    {
        // Serializes the whole entity through JsonUtils; fromJson below rebuilds it the same way.
        return JsonUtils.toJson(this);
    }

    public static VisitTypeEntity fromJson(String json)
    {
        return JsonUtils.fromJson(json, VisitTypeEntity.class);
    }

    public static class Dao extends BaseEntityDao<VisitTypeEntity>
    {

        public Dao(Context context)
        {
            super(context);
        }

        public List<VisitTypeEntity> getEntitys(){
            return getList(R.string.get_visit_type_list);
        }

        public List<VisitTypeEntity> getEntitys(String visitType)
        {
            // The arguments bind to the SQL resource's placeholders in this order: the current
            // visitor type ID first, then visitType.
            return getList(R.string.sql_todayvisit_get_visit_types,VSfaConfig.getCurrentVisitorTypeID(),visitType);
        }
        
        public List<VisitTypeEntity> getEntitysByGroupID(String groupID)
        {
            // Uses the same binding order as above, with the group ID in second place.
            return getList(R.string.sql_todayvisit_get_visit_types_by_group_id,VSfaConfig.getCurrentVisitorTypeID(),groupID);
        }
    }
}
