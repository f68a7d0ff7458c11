/*
 * Records customer visit times. MS218 keeps one reused row per account and customer, MS219 caches
 * the last visit per customer, and both rows are queued for upload together. getMS218Tid returns
 * the TID of an existing MS218 row regardless of its delete flag, or a new UUID, so repeated
 * visits target the same record. getUnVisitCount gives the days since the latest visit, falls back
 * to the days since the customer's AddDate in MS07_Customer, and returns -1 otherwise. The
 * WorkStepManagerActivity overload saves only when the work type key is in a configured list.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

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
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;

public class MS218_CustomerVisitDateTimeEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS218_CustomerVisitDateTime";

    public String getAccountID(){return getValueNoNull("AccountID");}
    public void setAccountID(String value){setValue("AccountID",value);}
    public String getCustomerID(){return getValueNoNull("CustomerID");}
    public void setCustomerID(String value){setValue("CustomerID",value);}
    public String getIsDelete(){return getValueNoNull("IsDelete");}
    public void setIsDelete(String value){setValue("IsDelete",value);}
    public String getTID(){return getValueNoNull("TID");}
    public void setTID(String value){setValue("TID",value);}
    /**
     * VisitDateTime has no getter here. The queries below read it directly as a column.
     */
    public void setVisitDateTime(String value){setValue("VisitDateTime",value);}

    public static class DAO extends BaseEntityDao<MS218_CustomerVisitDateTimeEntity> {
        public DAO(Context context) {super(context);}
        public void save(MS218_CustomerVisitDateTimeEntity entity){
            super.save(TABLE_NAME,entity);
        }

        /**
         * ?1 is the account and ?2 the customer. Because deleted rows are matched too, a logically
         * deleted row gets reused, and saveVisitDateAndLastVisitDate then sets its IsDelete back
         * to 0.
         */
        private static String getMS218Tid(String accountID,String customerID) {
            String sql =
                    "SELECT\n" +
                    "\tM.TID\n" +
                    "FROM\n" +
                    "\tMS218_CustomerVisitDateTime AS M\n" +
                    "WHERE\n" +
                    "\tM.CustomerID = ?2\n" +
                    "AND M.AccountID = ?1 /*AND M.IsDelete无视逻辑删除,以便重用一条记录*/\n" +
                    "ORDER BY\n" +
                    "\tM.VisitDateTime DESC /*异常情况存在两条记录时,进行兼容处理,取最晚那条修改*/";
            String ms218Tid = DBHelper.getStringByArgs(sql, new String[]{accountID, customerID});
            // No existing row, so a fresh UUID becomes the TID of a new record.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(ms218Tid)) {
                ms218Tid = RandomUtils.getRrandomUUID();
            }
            return ms218Tid;
        }

        /**
         * 距离最近一次拜访的天数，没有拜访记录时按客户添加日期计算
         * @param customerID 客户ID
         * @return 无法计算时返回-1
         */
        public static int getUnVisitCount(@NonNull String customerID) {
            // Subtracts the julianday of both dates after cutting each value to its first ten
            // characters, so the time of day is ignored. A visit earlier today gives 0, and one
            // three days back gives 3. ORDER BY DESC puts the latest visit first.
            String sql =
                    "SELECT " +
                    " ( " +
                    "  julianday( " +
                    "   date( " +
                    "    substr( " +
                    "     ?1, " +
                    "     1, " +
                    "     10 " +
                    "    ) " +
                    "   ) " +
                    "  ) - julianday( " +
                    "   date( " +
                    "    substr(M.VisitDateTime, 1, 10) " +
                    "   ) " +
                    "  ) " +
                    " ) AS DayDiff " +
                    "FROM " +
                    " MS218_CustomerVisitDateTime AS M " +
                    "WHERE " +
                    " M.IsDelete = 0 " +
                    "AND M.CustomerID = ?2 " +
                    "ORDER BY " +
                    " M.VisitDateTime DESC";
            String dayDiff = DBHelper.getStringByArgs(sql,new String[]{VSfaInnerClock.getCurrentDateTime4DB(),customerID});
            // The fallback runs when the visit query yields nothing or blank, for example when the
            // customer has no non-deleted MS218 row. It then measures from the customer's AddDate.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(dayDiff)) {
                 dayDiff = DBHelper.getStringByArgs("SELECT " +
                        " ( " +
                        "  julianday( " +
                        "   date( " +
                        "    substr( " +
                        "     ?1, " +
                        "     1, " +
                        "     10 " +
                        "    ) " +
                        "   ) " +
                        "  ) - julianday( " +
                        "   date( " +
                        "    substr(M.AddDate, 1, 10) " +
                        "   ) " +
                        "  ) " +
                        " ) AS DayDiff " +
                        "FROM " +
                        " MS07_Customer AS M " +
                        "WHERE " +
                        " M.IsDelete = 0 " +
                        "AND M.TID = ?2 ", new String[]{VSfaInnerClock.getCurrentDateTime4DB(), customerID});
            }
            // -1 is the fallback when neither query produced a value that obj2int can convert.
            return Utils.obj2int(dayDiff, -1);
        }

        /**
         * 保存MS218_CustomerVisitDateTimeEntity MS219_LastCustomerVisitDateTimeEntity 并上传
         */
        public static void saveVisitDateAndLastVisitDate(Activity activity,String customerID) {
            //本次拜访
            MS218_CustomerVisitDateTimeEntity ms218Entity = new MS218_CustomerVisitDateTimeEntity();
            // The TID may belong to a previously deleted row, and this flag revives that row.
            ms218Entity.setIsDelete("0");
            ms218Entity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
            ms218Entity.setCustomerID(customerID);
            ms218Entity.setVisitDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            // AccountID and CustomerID must be set before this line, because the TID lookup reads
            // them back from the entity.
            ms218Entity.setTID(MS218_CustomerVisitDateTimeEntity.DAO.getMS218Tid(ms218Entity.getAccountID(), ms218Entity.getCustomerID()));
            new MS218_CustomerVisitDateTimeEntity.DAO(activity).save(ms218Entity);

            //最后拜访的缓存
            MS219_LastCustomerVisitDateTimeEntity ms219Entity = new MS219_LastCustomerVisitDateTimeEntity();
            // The MS219 TID is the customer ID itself, so the cache holds one row per customer
            // regardless of account, unlike MS218, which is keyed by account and customer.
            ms219Entity.setTID(customerID);
            ms219Entity.setIsDelete("0");
            ms219Entity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
            ms219Entity.setCustomerID(customerID);
            // The clock is read again here, so the two rows may carry slightly different times.
            ms219Entity.setVisitDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            new MS219_LastCustomerVisitDateTimeEntity.DAO(activity).save(ms219Entity);

            // One group ID ties both uploads together, so the service started below handles them
            // as one "VisitDateTimeInfo" batch.
            String syncGroupTaskID = RandomUtils.getRrandomUUID();

            SyncTaskManager.createUploadData(syncGroupTaskID, "MS218_CustomerVisitDateTime", ms218Entity.getTID());
            SyncTaskManager.createUploadData(syncGroupTaskID, "MS219_LastCustomerVisitDateTime", ms219Entity.getTID());
            // Started only after both upload entries are registered under the group ID.
            SyncService.startUploadDataService(activity, "VisitDateTimeInfo",syncGroupTaskID);
        }

        /**
         * 工作类型在EnableSaveMs218WorkTypeKeyList配置中时才保存MS218_CustomerVisitDateTimeEntity MS219_LastCustomerVisitDateTimeEntity
         */
        public static void saveVisitDateAndLastVisitDate(WorkStepManagerActivity activity, String wrID, String workTenantKey) {
            // The default list depends on BuildConfig.IS_DEV_FOR_JLB, and only that branch
            // includes "04". contains matches whole keys, so a key must equal a list entry
            // exactly. The wrID argument is passed on as the customer ID to the two-argument
            // overload.
            if(CM01_LesseeCM.getListOnlyFromMainServer("EnableSaveMs218WorkTypeKeyList", BuildConfig.IS_DEV_FOR_JLB ? "01,02,06,08,10,11,04" : "01,02,06,08,10,11")
                    .contains(workTenantKey))
            {
                saveVisitDateAndLastVisitDate(activity,wrID);
            }
        }
    }
}
