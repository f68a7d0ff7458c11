/*
 * Records when an account visits a customer and reports how many days have passed since the last
 * visit. saveVisitDateAndLastVisitDate looks up the existing TID for the account and customer pair
 * and reuses it, or takes a new UUID. It then writes the visit row, writes a matching MS219
 * last-visit row keyed by customer, and queues both for upload in one batch. getUnVisitCount reads
 * the newest non-deleted visit date, falling back to the customer's AddDate when there is none,
 * and turns it into a day count. Both static methods read the current time from VSfaInnerClock.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.SyncService;

/**
 * 客户多条拜访时间实体
 */
public class MS218_CustomerVisitDateTimeEntity extends BaseEntity
{
    public static final String TABLE_NAME = "MS218_CustomerVisitDateTime";
    /**
     * Starts empty; columns are filled through the setters, as saveVisitDateAndLastVisitDate does.
     */
    public MS218_CustomerVisitDateTimeEntity () {  }

    public String getAccountID()
    {
        return getValueNoNull("AccountID");
    }
    public void setAccountID(String value)
    {
        setValue("AccountID",value);
    }

    public String getCustomerID()
    {
        return getValueNoNull("CustomerID");
    }
    public void setCustomerID(String value)
    {
        setValue("CustomerID",value);
    }

    public String getIsDelete()
    {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value)
    {
        setValue("IsDelete",value);
    }

    public String getTID()
    {
        return getValueNoNull("TID");
    }
    public void setTID(String value)
    {
        setValue("TID",value);
    }

    /**
     * VisitDateTime has a setter only. In this class it is read back solely inside SQL, for
     * ordering and day differences.
     */
    public void setVisitDateTime(String value)
    {
        setValue("VisitDateTime",value);
    }

    public static class DAO extends BaseEntityDao<MS218_CustomerVisitDateTimeEntity>
    {

        public DAO(Context context)
        {
            super(context);
        }


        /**
         * Returns an existing row's TID for this account and customer, or a fresh UUID when the
         * query yields nothing or only whitespace.
         */
        private static String getMS218Tid(String accountID,String customerID)
        {
            String SQL =
                    "SELECT\n" +
                    "	M.TID\n" +
                    "FROM\n" +
                    "	MS218_CustomerVisitDateTime AS M\n" +
                    "WHERE\n" +
                    "	M.CustomerID = ?2\n" +
                    "AND M.AccountID = ?1 /*AND M.IsDelete无视逻辑删除,以便重用一条记录*/\n" +
                    "ORDER BY\n" +
                    "	M.VisitDateTime DESC" +
                    " /*异常情况存在两条记录时,进行兼容处理,取最晚那条修改*/";
            // ?1 and ?2 bind by position in the args array, so accountID must come first even
            // though CustomerID appears first in the WHERE clause.
            String value =DBHelper.getStringByArgs(SQL, new String[]{accountID, customerID});
            return TextUtils.isEmptyOrOnlyWhiteSpace(value)?RandomUtils.getRrandomUUID():value;
        }
        /**
         * Counts the days since the customer's latest visit, falling back to the days since the
         * customer was added. In both branches -1 is the fallback handed to obj2int.
         */
        public static int getUnVisitCount(@NonNull String customerID)
        {
            String SQL =
            "SELECT " +
            " (  julianday(   date(    substr(     ?1,     1,     10    )   )  )" +
            " - julianday(   date(    substr(M.VisitDateTime, 1, 10)   )  )" +
            " ) AS DayDiff" +
            " FROM" +
            " MS218_CustomerVisitDateTime AS M" +
            " WHERE" +
            " M.IsDelete = 0 AND M.CustomerID = ?2" +
            " ORDER BY" +
            " M.VisitDateTime DESC";
            // substr(...,1,10) keeps only the date part of both timestamps, so the time of day is
            // ignored: a visit late yesterday and a check early today give a DayDiff of 1. Unlike
            // getMS218Tid, this query skips deleted rows, and it orders the newest VisitDateTime
            // first.
            final String value = DBHelper.getStringByArgs(SQL, new String[]{VSfaInnerClock.getCurrentDateTime4DB(),customerID});
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(value))
            {
                return Utils.obj2int(value, -1);
            }
            else
            {
                // Reached when no live visit row gives a value. customerID is matched against
                // MS07_Customer.TID, and the same date arithmetic runs on AddDate.
                SQL =
                "SELECT " +
                " (  julianday(   date(    substr(     ?1,     1,     10    )   )  )" +
                " - julianday(   date(    substr(M.AddDate, 1, 10)   )  )" +
                " ) AS DayDiff" +
                " FROM" +
                " MS07_Customer AS M" +
                " WHERE" +
                " M.IsDelete = 0 AND M.TID = ?2 ";
                // Same binding order as the first query: the current time as ?1 and the customer
                // as ?2.
                return Utils.obj2int(DBHelper.getStringByArgs(SQL, new String[]{VSfaInnerClock.getCurrentDateTime4DB(),customerID}),-1);
            }
        }

        public static void saveVisitDateAndLastVisitDate(Activity activity, String customerID)
        {
            MS218_CustomerVisitDateTimeEntity ms218_CustomerVisitDateTimeEntity = new MS218_CustomerVisitDateTimeEntity();
            ms218_CustomerVisitDateTimeEntity.setIsDelete("0");
            ms218_CustomerVisitDateTimeEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
            ms218_CustomerVisitDateTimeEntity.setCustomerID(customerID);
            ms218_CustomerVisitDateTimeEntity.setVisitDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            // AccountID and CustomerID must be set before this line, because getMS218Tid reads
            // them back through the getters to find the TID to reuse.
            ms218_CustomerVisitDateTimeEntity.setTID(getMS218Tid(ms218_CustomerVisitDateTimeEntity.getAccountID(),ms218_CustomerVisitDateTimeEntity.getCustomerID()));
            new DAO(activity).save(ms218_CustomerVisitDateTimeEntity);

            MS219_LastCustomerVisitDateTimeEntity ms219_LastCustomerVisitDateTimeEntity = new MS219_LastCustomerVisitDateTimeEntity();
            // The last-visit row uses the customer ID as its TID, so every visit to a customer
            // writes to the same TID, whichever account makes it.
            ms219_LastCustomerVisitDateTimeEntity.setTID(customerID);
            ms219_LastCustomerVisitDateTimeEntity.setIsDelete("0");
            ms219_LastCustomerVisitDateTimeEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
            ms219_LastCustomerVisitDateTimeEntity.setCustomerID(customerID);
            // The clock is read a second time, so this value can trail the MS218 VisitDateTime by
            // the time the first save took.
            ms219_LastCustomerVisitDateTimeEntity.setVisitDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            new MS219_LastCustomerVisitDateTimeEntity.DAO(activity).save(ms219_LastCustomerVisitDateTimeEntity);

            // Both rows are queued under one execID. The upload service starts with that ID only
            // after both saves and both queue entries are done.
            String execID = RandomUtils.getRrandomUUID();
            SyncTaskManager.createUploadData(execID,TABLE_NAME,ms218_CustomerVisitDateTimeEntity.getTID());
            SyncTaskManager.createUploadData(execID,MS219_LastCustomerVisitDateTimeEntity.TABLE_NAME,ms219_LastCustomerVisitDateTimeEntity.getTID());
            SyncService.startUploadDataService(activity, "VisitDateTimeInfo",execID);
        }

        public void save(MS218_CustomerVisitDateTimeEntity entity)
        {
            // Saves into MS218_CustomerVisitDateTime; the static helper above calls this through a
            // fresh DAO.
            super.save(TABLE_NAME, entity);
        }


    }
}
