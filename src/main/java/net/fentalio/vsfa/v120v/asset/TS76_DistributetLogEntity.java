/*
 * Builds one asset distribution log row for the TS76_DistributetLog table. Callers fill the
 * account, dealer, asset type, person, operation type, time and detail columns through setters.
 * Each setter stores its value under the column name in BaseEntity. Only AccountID can be read
 * back here, and the nested DAO persists a list of filled rows in one call to the inherited save.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 资产分发日志
 */
public class TS76_DistributetLogEntity extends BaseEntity {
    /**
     * Table name used by the DAO when saving, so it must match the table these columns belong to.
     */
    public static final String TABLE_NAME = "TS76_DistributetLog";


    /**
     * 《基础资料-客户信息表》.上级客户ID
     */

    public String getAccountID() {
            return getValueNoNull("AccountID");
        }

    /**
     * 客户ID
     */
    public void setAccountID(String accountID) {
        // Writes the same AccountID column that getAccountID reads.
        setValue("AccountID", accountID);
    }


    /**
     * 操作详细信息
     */
    public void setAfterOperateDetail(String afterOperateDetail) {
        // Goes into its own AfterOperateDetail column, separate from the one setOperateDetail
        // writes.
        setValue("AfterOperateDetail", afterOperateDetail);
    }


    /**
     * 《基础资料-资产类型》.ID
     */
    public void setAssetTypeID(String assetTypeID) {
        setValue("AssetTypeID", assetTypeID);
    }


    /**
     * 《基础资料-客户信息表》.ID
     */
    public void setDealerID(String dealerID) {
        setValue("DealerID", dealerID);
    }

    /**
     * 是否删除
     */
    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }


    /**
     * 操作时间
     */
    public void setOperateDateTime(String operateDateTime) {
        // Stored exactly as the caller passes it, since the setter takes a string and does no
        // formatting.
        setValue("OperateDateTime", operateDateTime);
    }


    /**
     * 操作详细信息
     */
    public void setOperateDetail(String operateDetail) {
        setValue("OperateDetail", operateDetail);
    }


    /**
     * 操作类型
     */
    public void setOperateTypeKey(String operateTypeKey) {
        setValue("OperateTypeKey", operateTypeKey);
    }

    /**
     * 《基础资料-人员信息》.员工ID
     */
    public void setPersonID(String personID) {
        setValue("PersonID", personID);
    }


    /**
     * 冗余《基础资料-人员信息》.姓名
     */
    public void setPersonName(String personName) {
        // Set independently of PersonID, and nothing in this class keeps the two values in step.
        setValue("PersonName", personName);
    }

    /**
     * TID
     */
    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public static class DAO extends BaseEntityDao<TS76_DistributetLogEntity> {
        public DAO(Context context) {
            super(context);
        }

        public void save(List<TS76_DistributetLogEntity> list) throws Exception {
            // Saves every row of the list into TABLE_NAME through the inherited save, which can
            // throw.
            this.save(TABLE_NAME, list);
        }
    }
}
