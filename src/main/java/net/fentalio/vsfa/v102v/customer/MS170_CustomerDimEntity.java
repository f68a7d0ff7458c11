/*
 * Maps per-customer indicator rows of the MS170_CustomerDim table (scores, code counts, code info
 * and visit counts) to typed string accessors. The DAO's reads match on CustomerID with IsDelete =
 * 0. The score helpers try the customer entity from CustomerDao first and fall back to this table,
 * while the previous-code-count helper checks this table first. On the write side, one method
 * inserts a row and queues it for upload, and another either inserts a visit row or updates the
 * visit count. SingleVisitCache is a lazily built singleton that keeps each customer's CodeInfo
 * items so repeated checks avoid the database, until clear() drops it.
 */
package net.fentalio.vsfa.v102v.customer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepLocalMS170_CustomerDimState;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;

//客户销售指标
public class MS170_CustomerDimEntity extends BaseEntity {

    /**
     * Used in getItem's SQL, as the table name given to SyncTaskManager for upload, and as the log
     * tag.
     */
    public final static String TABLE_NAME = "MS170_CustomerDim";

    public String getCodeInfo() {
        return getValueNoNull("CodeInfo");
    }

    public void setCodeInfo(String newCodeInfo) {
        setValue("CodeInfo", newCodeInfo);
    }

    /**
     * 客户编号
     */
    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    /**
     * 客户编号
     */
    public void setCustomerID(String newCustomerID) {
        setValue("CustomerID", newCustomerID);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String newIsDelete) {
        setValue("IsDelete", newIsDelete);
    }

    public String getLastValidScore() {
        return getValueNoNull("LastValidScore");
    }

    public String getLastVisitDate() {
        return getValueNoNull("LastVisitDate");
    }

    public void setLastVisitDate(String newLastVisitDate) {
        setValue("LastVisitDate", newLastVisitDate);
    }

    /**
     * 客户最高码力
     */
    public String getMaxCodeCount() {
        return getValueNoNull("MaxCodeCount");
    }

    /**
     * 客户最高码力
     */
    public void setMaxCodeCount(String newMaxCodeCount) {
        setValue("MaxCodeCount", newMaxCodeCount);
    }

    public String getMaxScore() {
        return getValueNoNull("MaxScore");
    }

    public void setMaxScore(String newMaxScore) {
        setValue("MaxScore", newMaxScore);
    }

    /**
     * 客户上期码力
     */
    public String getPrevCodeCount() {
        return getValueNoNull("PrevCodeCount");
    }

    /**
     * 客户上期码力
     */
    public void setPrevCodeCount(String newPrevCodeCount) {
        setValue("PrevCodeCount", newPrevCodeCount);
    }

    public String getPrevCodeInfo() {
        return getValueNoNull("PrevCodeInfo");
    }

    public void setPrevCodeInfo(String newPrevCodeInfo) {
        setValue("PrevCodeInfo", newPrevCodeInfo);
    }

    /**
     * 编号
     */
    public String getTID() {
        return getValueNoNull("TID");
    }

    /**
     * 编号
     */
    public void setTID(String newTID) {
        setValue("TID", newTID);
    }

    public String getTargetScore() {
        return getValueNoNull("TargetScore");
    }

    public void setTargetScore(String newTargetScore) {
        setValue("TargetScore", newTargetScore);
    }

    public String getTenDayVisitCount() {
        return getValueNoNull("TenDayVisitCount");
    }

    public void setTenDayVisitCount(String newTenDayVisitCount) {
        setValue("TenDayVisitCount", newTenDayVisitCount);
    }

    public String getTsMonthVisitCount() {
        return getValueNoNull("TsMonthVisitCount");
    }

    public void setTsMonthVisitCount(String newTsMonthVisitCount) {
        setValue("TsMonthVisitCount", newTsMonthVisitCount);
    }

    public String getTswkVisitCount() {
        return getValueNoNull("TswkVisitCount");
    }

    public void setTswkVisitCount(String newTswkVisitCount) {
        setValue("TswkVisitCount", newTswkVisitCount);
    }

    /**
     * Takes its context from the application instance, so callers need none.
     */
    public static class DAO extends BaseEntityDao<MS170_CustomerDimEntity> {
        public DAO() {
            super(VSfaApplication.getInstance());
        }

        /**
         * Lists the distinct grade ids on this customer's rows, each paired with its grade name.
         * Because of the LEFT JOIN, a grade that is missing, deleted or disabled still appears,
         * just without a name.
         */
        @NonNull
        public static List<KeyValueEntity> getCustomerGradeIdAndNameList(String customerId){
            return DBHelper.getKeyValueEntityList(
                    DBHelper.getCursorByArgs("select distinct M.CustomerGradeID, G.GradeName\n" +
                            "from MS170_CustomerDim M\n" +
                            "         LEFT JOIN MS358_CustomerGrade G\n" +
                            "                   ON G.IsDelete = 0\n" +
                            "                       AND G.IsEnabled = 1\n" +
                            "                       AND G.TID = M.CustomerGradeID\n" +
                            "WHERE M.IsDelete = 0\n" +
                            "\n" +
                            "  AND M.CustomerGradeID IS NOT NULL\n" +
                            "  AND M.CustomerID = ?1\n" +
                            "",
                            TextUtils.valueOfNoNull(customerId)
                    )
            );
        }

        /**
         * Prefers the LastValidScore on the customer entity that CustomerDao finds locally or
         * remotely. When there is no entity, it logs a warning and converts this table's column
         * instead, so a missing customer still produces a value rather than an exception.
         */
        public static BigDecimal getLastValidScoreFromCachedOrDB(String customerId) {
            CustomerEntity customerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(customerId);
            if(customerEntity == null){
                LogEx.w(TABLE_NAME,"getLocalOrRemoteCustomerEntityByTid居然找不到对应的Entity信息","CustomerID=", customerId);
            }
            return customerEntity != null ? Utils.obj2BigDecimal(customerEntity.getLastValidScore())
                                          :Utils.obj2BigDecimal(getLastValidScoreFromDB(customerId));
        }

        /**
         * Returns the raw column text for the customer. Callers convert it themselves, for example
         * through Utils.obj2BigDecimal.
         */
        public static String getLastValidScoreFromDB(String customerId) {
            return DBHelper.getStringByArgs("SELECT LastValidScore\n" +
                    "FROM MS170_CustomerDim\n" +
                    "WHERE IsDelete = 0\n" +
                    "  AND CustomerID = ?1", TextUtils.valueOfNoNull(customerId));
        }

        /**
         * Works the same way as getLastValidScoreFromCachedOrDB, but reads MaxScore.
         */
        public static BigDecimal getMaxScoreFromCachedOrDB(String customerId) {
            CustomerEntity customerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(customerId);
            if(customerEntity == null){
                LogEx.w(TABLE_NAME,"getLocalOrRemoteCustomerEntityByTid居然找不到对应的Entity信息","CustomerID=", customerId);
            }
            return customerEntity != null ? Utils.obj2BigDecimal(customerEntity.getMaxScore()) :Utils.obj2BigDecimal(getMaxScoreFromDB(customerId));
        }

        public static String getMaxScoreFromDB(String customerId) {
            return DBHelper.getStringByArgs("SELECT MaxScore\n" +
                    "FROM MS170_CustomerDim\n" +
                    "WHERE IsDelete = 0\n" +
                    "  AND CustomerID = ?1", TextUtils.valueOfNoNull(customerId));
        }

        /**
         * Checks this table first, then the entity passed in, then a CustomerDao lookup. For
         * example, if the row's PrevCodeCount is blank and customerEntity is null, the looked-up
         * entity's value is returned; if that lookup also fails, the result is "".
         */
        @NonNull
        public static String getPrevCodeCountFromAll(String customerId,@Nullable CustomerEntity customerEntity) {
            String prevCodeCount = getPrevCodeCountFromDB(customerId);
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(prevCodeCount)){
                return prevCodeCount;
            }
            if(customerEntity != null){
                return customerEntity.getPrevCodeCount();
            }
            // Reuses the parameter slot for the looked-up entity; this path is only reached when
            // the caller passed null.
            customerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(customerId);
            if(customerEntity == null){
                LogEx.w(TABLE_NAME,"getLocalOrRemoteCustomerEntityByTid居然找不到对应的Entity信息","CustomerID=", customerId);
                return "";
            }else {
                return customerEntity.getPrevCodeCount();
            }
        }

        /**
         * The result is wrapped in valueOfNoNull so the blank test in getPrevCodeCountFromAll can
         * rely on a non-null string.
         */
        @NonNull
        private static String getPrevCodeCountFromDB(String customerId) {
            return TextUtils.valueOfNoNull(DBHelper.getStringByArgs("select PrevCodeCount\n" +
                    "from MS170_CustomerDim\n" +
                    "where IsDelete = 0\n" +
                    "  and CustomerID = ?1", TextUtils.valueOfNoNull(customerId)));
        }

        /**
         * Passes customerId to the query without wrapping it, unlike the string lookups above.
         */
        public static int getTenDayVisitCountFromDB(String customerId) {
            return DBHelper.getIntByArgs("select TenDayVisitCount\n" +
                    "from MS170_CustomerDim\n" +
                    "where IsDelete = 0\n" +
                    "  and CustomerID = ?1", customerId);
        }

        /**
         * Instance method, because getItemByArgs comes from BaseEntityDao; it returns null when
         * the customer has no undeleted row.
         */
        @Nullable
        public MS170_CustomerDimEntity getItem(String customerId) {
            return getItemByArgs("SELECT * FROM "+TABLE_NAME+" WHERE IsDelete = 0 AND CustomerID = ?1",customerId);
        }

        /**
         * Inserts a row under a fresh UUID using a SQL resource, then registers that same TID with
         * SyncTaskManager under uploadOwner. The insert comes first so the upload entry refers to
         * a row that already exists.
         */
        public static void saveCustomerDim(String uploadOwner, String customerId) {
            String newMS170Tid = RandomUtils.getRrandomUUID();
            DBHelper.execSQLByArgs(R.string.sql_insert_MS170_from_dynamic_add, newMS170Tid,0,customerId);
            SyncTaskManager.createUploadData(uploadOwner, TABLE_NAME, newMS170Tid);
        }

        /**
         * Uses a blank result from the check query to mean the customer has no row yet, and only
         * then inserts a new one. Otherwise it runs the visit-count update against the existing
         * row.
         */
        public static void saveTenDayVisitCount(String customerID) {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(DBHelper.getStringByArgs(R.string.sql_check_MS170_By_customerId,customerID))) {
                String tid = RandomUtils.getRrandomUUID();
                // Stamps the row with VSfaInnerClock's current time formatted for the database,
                // then hands the new TID to a WorkStepLocalMS170_CustomerDimState.
                DBHelper.execSQLByArgs(R.string.sql_insert_MS170, tid,0, customerID, VSfaInnerClock.getCurrentDateTime4DB(),1);
                WorkStepLocalMS170_CustomerDimState localMS170State = new WorkStepLocalMS170_CustomerDimState();
                localMS170State.setLocalNewMS170TID(tid);
            } else {
                DBHelper.execSQLByArgs(R.string.sql_update_MS170_VisitCount, customerID);
            }
        }
    }

    /**
     * Holds one shared instance, so everything cached lasts across calls until clear() is called.
     */
    public static class SingleVisitCache{
        private static SingleVisitCache sInstance;

        /**
         * Setting the instance to null throws away the whole map, so the next getInstance starts
         * empty and reloads CodeInfo from the database.
         */
        public static void clear(){
            if(sInstance == null){return;}
            sInstance = null;
        }

        /**
         * Synchronized so two threads calling at once cannot each build their own instance.
         */
        public synchronized static SingleVisitCache getInstance() {
            if (sInstance == null) {
                sInstance = new SingleVisitCache();
            }
            return sInstance;
        }

        //key=customerId,value=[]
        private final Map<String,List<String>> mCustomerIdAndMaxMaLiItemsMap = new HashMap<>();

        /**
         * Returns false on the IS_DEV_FOR_JMLMP or IS_DEV_FOR_JMLMP_JXS builds, and when the
         * activity has no customer id. Otherwise it reports whether CodeInfo is one of the
         * customer's cached items.
         */
        public boolean IsTheMaxMaLi(WorkStepManagerActivity workStepManagerActivity,String CodeInfo){
            if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
                return false;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(workStepManagerActivity.getCustomerID())) {
                LogEx.e("MS170_CustomerDimEntity.SingleVisitCache.IsTheMaxMaLi", "理论上需要有客户ID的拜访模版才会开启指标项检测是否是最高码力的功能,但是现在监测到异常情况,居然在开启了码力检测却拿不到客户ID的情况");
                return false;
            }
            // The database is read only the first time a customer id is seen, so later changes to
            // the row are not picked up until clear().
            if (!mCustomerIdAndMaxMaLiItemsMap.containsKey(workStepManagerActivity.getCustomerID())) {
                //CodeInfo
                String SQL_MAX_CODEINFO_SET = "SELECT CodeInfo FROM MS170_CustomerDim WHERE IsDelete = 0 AND CustomerID = ?1";
                // A column value such as "A,B" becomes the items "A" and "B".
                String[] CODE_INFOS = TextUtils.valueOfNoNull(DBHelper.getStringByArgs(SQL_MAX_CODEINFO_SET,workStepManagerActivity.getCustomerID())).split(",");
                mCustomerIdAndMaxMaLiItemsMap.put(workStepManagerActivity.getCustomerID(), new ArrayList<>(Arrays.asList(
                        CODE_INFOS
                )));
            }

            // Matching uses exact, case-sensitive String.equals, so "a" or " B" would not match
            // the items "A" and "B".
            return mCustomerIdAndMaxMaLiItemsMap.get(workStepManagerActivity.getCustomerID()).contains(CodeInfo);
        }
    }
}
