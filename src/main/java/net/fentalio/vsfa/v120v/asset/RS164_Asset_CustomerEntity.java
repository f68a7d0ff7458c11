/*
 * Represents one link between an asset and a customer as a row of the RS164_Asset_Customer table.
 * Getters and setters read and write the named columns through BaseEntity, with reads going
 * through getValueNoNull. The nested DAO writes a list of these links to TABLE_NAME.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class RS164_Asset_CustomerEntity extends BaseEntity{
    /**
     * Table name handed to the DAO's save, so it must match the table holding these columns.
     */
    public static final String TABLE_NAME = "RS164_Asset_Customer";

    /**
     * 资产 AssetID
     */
    public String getAssetID() {
        return getValueNoNull("AssetID");
    }

    /**
     * 资产 AssetID
     */
    public void setAssetID(String assetID) {
        setValue("AssetID",assetID);
    }

    /**
     * 客户ID
     */
    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    /**
     * 客户ID
     */
    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }
 
    /**
     * 是否删除
     */
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    /**
     * 是否删除
     */
    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }


    /**
     * TID
     */
    public String getTID() {
        return getValueNoNull("TID");
    }

    /**
     * TID
     */
    public void setTID(String TID) {
        setValue("TID", TID);
    }
    public static class DAO extends BaseEntityDao<RS164_Asset_CustomerEntity> {
        public DAO(Context context) {
            super(context);
        }

        public void save(List<RS164_Asset_CustomerEntity> list) throws Exception {
            // Calls the superclass save directly with the table name, so callers of this overload
            // supply only the list.
            super.save(TABLE_NAME,list);
        }
 
    }
}
