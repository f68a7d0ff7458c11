/*
 * Wraps one row from the visit-history queries as a read-only entity whose getters read named
 * string columns. The start, end and order times are formatted by parsing them with a fixed
 * pattern and then re-formatting them. The nested VisitDao runs three SQL resources: a visit
 * detail by ID, plus the last visit and the last order for a customer.
 */
package net.fentalio.vsfa.v103v.todayvisit;

import android.content.Context;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 *  上次拜访信息实体类
 */
public  class VisitLastEntity  extends BaseEntity
{
    public String getCreateDateTime() { return getValue("CreateDateTime");}
    public String getCustomerInfoName() { return getValue("CustomerInfoName");}
    public String getEndDateTime() { return getValue("EndDateTime");}
    /**
     * Parses EndDateTime with the pattern yyyy-MM-dd HH:mm:ss SSS (milliseconds after a space) and
     * re-formats it with the caller's pattern; if parsing fails, the stack trace is printed and a
     * null date goes to getFormatedDateTime, which then decides the result.
     */
    public String getFormatedEndDateTime(String format) {
        Date date = null;
        try {
            date = DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss SSS",getEndDateTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return DateTimeUtils.getFormatedDateTime(format,date);
    }
    public String getIsOutLine() { return getValue("IsOutLine");}
    public String getLocation() { return getValue("Location");}
    public String getOrderDate() { return getValue("OrderDate");}
    public String getOrderStatusValue() { return getValue("OrderStatusValue");}
    public String getRemark() { return getValue("Remark");}
    public String getStartDateTime() { return getValue("StartDateTime");}
    /**
     * Same parse-and-format steps as getFormatedEndDateTime, applied to StartDateTime.
     */
    public String getFormatedStartDateTime(String format) {
        Date date = null;
        try {
            date = DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss SSS",getStartDateTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return DateTimeUtils.getFormatedDateTime(format,date);
    }
    public String getTotalSum() { return getValue("TotalSum");}
    public String getVisitStatus() { return getValue("VisitStatus");}
    public String getVisitTID() { return getValue("TID");}

    /**
     * Same parse-and-format steps applied to OrderDate, so that value must also follow the full
     * pattern with milliseconds to parse.
     */
    public String getFormatedOrderDateTime(String format) {
        Date date = null;
        try {
            date = DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss SSS",getOrderDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return DateTimeUtils.getFormatedDateTime(format,date);
    }

    public String getVisitTypeID() {
        return getValue("VisitTypeID");
    }
    public String getVisitTypeName() {
        return getValue("VisitTypeName");
    }

        /**
         *  访销信息类
         */
    public static class VisitDao extends BaseEntityDao<VisitLastEntity>
    {
        public VisitDao(Context context) {
            super(context);
        }

        /**
         * Returns the first row of the detail query for the given ID; an ID with no matching row
         * makes get(0) throw IndexOutOfBoundsException instead of returning null.
         */
        public VisitLastEntity getVisitDetail(String olderID)
        {
            return this.getList(R.string.sql_get_review_visit_detail_byID, olderID).get(0);
        }

       /**
        * Returns only the first row of the last-visit query for the customer, or null when there
        * is none, so callers must handle null.
        */
       public VisitLastEntity getLastVisitInfo(String customerNumber)//获取最后一次拜访信息
        {
            List<VisitLastEntity> lastVisitInfo = getList(R.string.sql_begin_vist_get_last_visit,customerNumber);
            if(lastVisitInfo.isEmpty()){
                return null;
            }
            return lastVisitInfo.get(0);
        }

        public VisitLastEntity getLastVisitOrderInfo(String customerNumber)//获取最后一次订单
        {
            // The order query also takes the current language code as its second parameter; as
            // with the last visit, only the first row is returned, or null when there is none.
            List<VisitLastEntity> lastVisitInfo = getList(R.string.sql_begin_vist_get_last_visit_order,customerNumber, VSfaConfig.getLanguageCode());
            if(lastVisitInfo.isEmpty()){
                return null;
            }
            return lastVisitInfo.get(0);
        }
    }
}
