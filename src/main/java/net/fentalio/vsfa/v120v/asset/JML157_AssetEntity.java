/*
 * Keeps rows of JML157_Asset as string-keyed fields and answers per-customer questions about them
 * through a nested DAO. The rows that are listed or counted are those with IsDelete = 0 and
 * StatusKey '01'. Both the per-customer list and the customer-to-count map are kept in
 * WhenFullInitSyncThenAutoClearCache, under "JML157_Asset.getList.<customer>" and
 * "JML157_Asset.getCustomerIdAndCountMap". markDownloaded and deleteAll remove both keys, so the
 * next read queries the table again. addListItemTag builds a red "冰 n" list tag, preferring the
 * customer's own AssetLGCount over the cached local count.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class JML157_AssetEntity extends BaseEntity {
    public static final String TABLE_NAME = "JML157_Asset";

    /**
     * Binds the inherited BaseEntityDao2 operations to JML157_Asset by returning TABLE_NAME from
     * getTableName.
     */
    public static class DAO extends BaseEntityDao2<JML157_AssetEntity> {
        public DAO(Context context) {
            super(context);
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }

        /**
         * 客户列表项添加冰柜数量标签，优先取客户上的AssetLGCount，否则取本地领用单数量
         */
        public static void addListItemTag(List<KeyValueEntity> keyValueEntities, String customerTid) {
            // Returns without adding any tag unless getBoolOnlyFromMainServer reports the
            // "EnableShowCusListItemAssetJML157Tag" switch as true; BuildConfig.IS_DEV_FOR_JML is
            // passed as its second argument.
            if(!CM01_LesseeCM.getBoolOnlyFromMainServer("EnableShowCusListItemAssetJML157Tag",BuildConfig.IS_DEV_FOR_JML)){
                return;
            }

            CustomerEntity entity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(customerTid);
            if(entity != null) {
                // A missing customer, or an AssetLGCount that converts to -1 or 0, falls through
                // to the local count. For example, AssetLGCount "2" adds "冰 2" and returns, so the
                // table count is never consulted.
                int assetLGCount = Utils.obj2int(entity.getValue("AssetLGCount"), -1);
                if(assetLGCount > 0){
                    keyValueEntities.add(new KeyValueEntity("#ff0000" , "冰" + " " + assetLGCount));
                    return;
                }
            }
            // Fallback to the number of local rows for this customer. A customer with no
            // qualifying rows has no entry in the map, and a tag is added only when the converted
            // count is above zero.
            int countObj = Utils.obj2int(getCustomerIdAndCountMap().get(customerTid), -1);
            if (countObj>0){
                keyValueEntities.add(new KeyValueEntity("#ff0000" , "冰" + " " + countObj));
            }

        }

        /**
         * 某门店的冰柜领用单已下载落库:清掉按门店统计的数量缓存,列表标签随之按新数据重新统计
         */
        public static void markDownloaded(String customerId) {
            LogEx.i(TABLE_NAME, "markDownloaded", "customerId=", customerId);
            // Both keys go because newly stored rows change the customer's list and the counts.
            // Otherwise either read would keep returning the results cached before the download.
            WhenFullInitSyncThenAutoClearCache.remove("JML157_Asset.getList." + customerId);
            WhenFullInitSyncThenAutoClearCache.remove("JML157_Asset.getCustomerIdAndCountMap");
        }

        @NonNull
        public static Map<String, String> getCustomerIdAndCountMap() {
            // The same literal key is removed in markDownloaded and deleteAll; if it is changed
            // here, it must be changed there too.
            String key = "JML157_Asset.getCustomerIdAndCountMap";
            if(WhenFullInitSyncThenAutoClearCache.containsKey(key)){
                return WhenFullInitSyncThenAutoClearCache.get(key);
            }
            // Maps column one, CustomerID, to column two, its row count. The filter is the same as
            // in getList, so a customer's tag number equals the size of its list. For example,
            // three rows with status '01' plus one deleted row give "3".
            return WhenFullInitSyncThenAutoClearCache.put(key,DBHelper.getStringMap(DBHelper.getCursorByArgs("select CustomerID, count(0)\n" +
                    "from JML157_Asset\n" +
                    "where IsDelete = 0\n" +
                    "  and StatusKey = '01'\n" +
                    "group by CustomerID;", new String[0])));
        }

        //清空资产领用单列表（客户tid）
        public void deleteAll(String customerTID){
            // The cache is cleared before the update, so later reads query the table instead of
            // returning rows that are now marked deleted.
            WhenFullInitSyncThenAutoClearCache.remove("JML157_Asset.getList." + customerTID);
            WhenFullInitSyncThenAutoClearCache.remove("JML157_Asset.getCustomerIdAndCountMap");
            // This is a soft delete: IsDelete is set to 1 and the rows stay in the table, dropping
            // out of every query here that filters IsDelete = 0. The customer id is bound as ?1
            // after TextUtils.valueOfNoNull.
            int deleteCount = DBHelper.execSQLByArgs("update JML157_Asset\n" +
                    "set IsDelete = 1\n" +
                    "where IsDelete=0\n" +
                    " and CustomerID=?1", new Object[]{TextUtils.valueOfNoNull(customerTID)});
            LogEx.i(TABLE_NAME,"删除数量=",deleteCount);
        }

        //资产领用单列表（客户tid）
        public  List<JML157_AssetEntity> getList(String customerTID) {
            // One cache entry per customer id; this key format must match the one removed in
            // markDownloaded and deleteAll.
            String key = "JML157_Asset.getList." + customerTID;
            if(WhenFullInitSyncThenAutoClearCache.containsKey(key)){
                return WhenFullInitSyncThenAutoClearCache.get(key);
            }else {
                return WhenFullInitSyncThenAutoClearCache.put(key,super.getListByArgs("Select * " +
                        " From JML157_Asset " +
                        "where IsDelete=0 " +
                        "  and CustomerID=?1 " +
                        "  and StatusKey ='01' "
                        , new String[]{TextUtils.valueOfNoNull(customerTID)}));
            }
        }


    }

    /**
     * True only when the stored IsWhitelist value is exactly "1"; an empty value or any other text
     * gives false.
     */
    public boolean IsWhitelist(){
        return "1".equals(getValueNoNull("IsWhitelist"));
    }

    public String getAssetName() {
        return getValueNoNull("AssetName");
    }

    public void setAssetName(String assetName) {
        setValue("AssetName", assetName);
    }

    public String getAssetNumber() {
        return getValueNoNull("AssetNumber");
    }

    public void setAssetNumber(String assetNumber) {
        setValue("AssetNumber", assetNumber);
    }

    public String getBrandType() {
        return getValueNoNull("BrandType");
    }

    public void setBrandType(String brandType) {
        setValue("BrandType", brandType);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getLaunchContact() {
        return getValueNoNull("LaunchContact");
    }

    public void setLaunchContact(String launchContact) {
        setValue("LaunchContact", launchContact);
    }

    public String getLaunchDate() {
        return getValueNoNull("LaunchDate");
    }

    public void setLaunchDate(String launchDate) {
        setValue("LaunchDate", launchDate);
    }

    public String getLaunchPerson() {
        return getValueNoNull("LaunchPerson");
    }

    public void setLaunchPerson(String launchPerson) {
        setValue("LaunchPerson", launchPerson);
    }

    public String getStatusKey() {
        return getValueNoNull("StatusKey");
    }

    public void setStatusKey(String statusKey) {
        setValue("StatusKey", statusKey);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tID) {
        setValue("TID", tID);
    }

    public String getUpdateDateTime() {
        return getValueNoNull("UpdateDateTime");
    }

    public void setUpdateDateTime(String updateDateTime) {
        setValue("UpdateDateTime", updateDateTime);
    }
}
