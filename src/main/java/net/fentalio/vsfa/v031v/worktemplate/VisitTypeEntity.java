/*
 * Defines the step codes that a visit can be made of and reads visit types as rows from a database
 * query. Each entity exposes the values of its KEY and NAME columns, and the nested Dao loads the
 * list through a query string resource.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class VisitTypeEntity extends BaseEntity {
    /**
     * Step codes are zero-padded two-digit strings, so the beginning step is "01" rather than "1".
     */
    public static final String VisitStep_BeginVisit = "01";//开始拜访概述
    public static final String VisitStep_CustomerInfo = "02";//客户信息概述(*)
    public static final String VisitStep_KPI = "03";//KPI概述
    public static final String VisitStep_Sell = "04";//陈列/陈列价调研
    public static final String VisitStep_ReturnSales = "05";//退货
    public static final String VisitStep_Order = "06";//订单
    public static final String VisitStep_MakeCollections = "07";//收款
    public static final String VisitStep_FinishVisit = "08";//结束拜访
    public static final String VisitStep_CPR = "09";//CPR
    public static final String VisitStep_CollectGPS = "10";//采集GPS
    public static final String VisitStep_CollectDoorPhoto = "11";//采集门头照
    public static final String VisitStep_Cost = "12";//费用(*)
    public static final String VisitStep_Reserve = "13";//预约(*)
    public static final String VisitStep_Award= "14";//积分兑换
    @Deprecated
    public static final String VisitStep_Order_JML= "15";//订单
    public static final String VisitStep_Delivery= "16";//交付
    public static final String VisitStep_Asset = "17";//资源投入
    @Deprecated
    public static final String VisitStep_New_Order = "18";//通用下单
    @Deprecated
    public static final String VisitStep_Order_JML_FromCheXiao = "20";//订单(撤销包)(废弃)
    public static final String VisitStep_Exchange_Order = "20";//订单(级联机版本)
    public static final String VisitStep_Exchange_Product = "21";//履约
    @Deprecated
    public static final String VisitStep_Exchange_Product2 = "22";//履约2
    public static final String VisitStep_Report_Product_Stock = "23";//客户出货列表上报
    public static final String VisitStep_Order_JML_XLSB2 = "24";//下单流程

    /**
     * Returns the raw KEY column value as stored, with no conversion.
     */
    public String getVisitTypeKey(){
        return getValue("KEY");
    }
    public String getVisitTypeName(){
        return getValue("NAME");
    }

    public static class Dao extends BaseEntityDao<VisitTypeEntity> {

        public Dao(Context context) {
            super(context);
        }

        /**
         * Passes an empty argument array, so the query string carries no bound parameters.
         */
        public List<VisitTypeEntity> getEntitys() {
            return getList(R.string.get_visit_type_list, new Object[]{});
        }

    }
}
