/*
 * Wraps one MS10_Warehouse row, reading and writing each column by name through BaseEntity. The
 * getters here call getValue, not the getValueNoNull that the comment entities use. The nested Dao
 * saves rows and offers two static lookups run directly through DBHelper. One returns a warehouse
 * name by TID. The other returns the TID of the enabled, default warehouse, which is cached in
 * WhenFullInitSyncThenAutoClearCache after its first query.
 */
package net.fentalio.vsfa.v102v.customer.cpr;

import android.content.Context;

import androidx.annotation.NonNull;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

/**
 * 【MS10】仓库表
 */

public class MS10_WareHouseEntity extends BaseEntity {
    /**
     * Matches the table named literally in the Dao's SQL, so renaming it means editing those
     * strings too.
     */
    public static final String TABLE_NAME = "MS10_Warehouse";

    //region <<WarehouseName>>
    /**<summary>仓库名称</summary>*/
    public String getWarehouseName(){return getValue("WarehouseName");}
    public void setWarehouseName(String value){setValue("WarehouseName",value);}
    //endregion

    //region <<WarehouseTypeKey>>
    /**<summary>仓库类型</summary>*/
    public String getWarehouseTypeKey(){return getValue("WarehouseTypeKey");}
    public void setWarehouseTypeKey(String value){setValue("WarehouseTypeKey",value);}
    //endregion

    //region <<Address>>
    /**<summary>仓库地址</summary>*/
    public String getAddress(){return getValue("Address");}
    public void setAddress(String value){setValue("Address",value);}
    //endregion

    //region <<IsEnabled>>
    /**<summary>状态</summary>*/
    public String getIsEnabled(){return getValue("IsEnabled");}
    /**
     * getMainWarehouseID only considers rows where this is 1.
     */
    public void setIsEnabled(String value){setValue("IsEnabled",value);}
    //endregion

    //region <<IsDefault>>
    /**<summary>是否默认</summary>*/
    public String getIsDefault(){return getValue("IsDefault");}
    /**
     * getMainWarehouseID also requires this to be 1.
     */
    public void setIsDefault(String value){setValue("IsDefault",value);}
    //endregion

    //region <<Remark>>
    /**<summary>备注</summary>*/
    public String getRemark(){return getValue("Remark");}
    public void setRemark(String value){setValue("Remark",value);}
    //endregion

    //region <<IsVehicle>>
    /**<summary>是否车辆仓库</summary>*/
    public String getIsVehicle(){return getValue("IsVehicle");}
    public void setIsVehicle(String value){setValue("IsVehicle",value);}
    //endregion

    //region <<IsDelete>>
    /**<summary>IsDelete</summary>*/
    public String getIsDelete(){return getValue("IsDelete");}
    /**
     * Both Dao queries skip any row where this is not 0.
     */
    public void setIsDelete(String value){setValue("IsDelete",value);}
    //endregion

    //region <<F01>>
    /**<summary>扩展字段01</summary>*/
    public String getF01(){return getValue("F01");}
    /**
     * The extension columns F01 to F05, F11 to F19 and F21 to F25 are stored and read by name
     * only; nothing in this file gives them a meaning.
     */
    public void setF01(String value){setValue("F01",value);}
    //endregion

    //region <<F02>>
    /**<summary>扩展字段02</summary>*/
    public String getF02(){return getValue("F02");}
    public void setF02(String value){setValue("F02",value);}
    //endregion

    //region <<F03>>
    /**<summary>扩展字段03</summary>*/
    public String getF03(){return getValue("F03");}
    public void setF03(String value){setValue("F03",value);}
    //endregion

    //region <<F04>>
    /**<summary>扩展字段04</summary>*/
    public String getF04(){return getValue("F04");}
    public void setF04(String value){setValue("F04",value);}
    //endregion

    //region <<F05>>
    /**<summary>扩展字段05</summary>*/
    public String getF05(){return getValue("F05");}
    public void setF05(String value){setValue("F05",value);}
    //endregion

    //region <<F11>>
    /**<summary>扩展字段11</summary>*/
    public String getF11(){return getValue("F11");}
    public void setF11(String value){setValue("F11",value);}
    //endregion

    //region <<F12>>
    /**<summary>扩展字段12</summary>*/
    public String getF12(){return getValue("F12");}
    public void setF12(String value){setValue("F12",value);}
    //endregion

    //region <<F13>>
    /**<summary>扩展字段13</summary>*/
    public String getF13(){return getValue("F13");}
    public void setF13(String value){setValue("F13",value);}
    //endregion

    //region <<F14>>
    /**<summary>扩展字段14</summary>*/
    public String getF14(){return getValue("F14");}
    public void setF14(String value){setValue("F14",value);}
    //endregion

    //region <<F15>>
    /**<summary>扩展字段15</summary>*/
    public String getF15(){return getValue("F15");}
    public void setF15(String value){setValue("F15",value);}
    //endregion

    //region <<F16>>
    /**<summary>扩展字段16</summary>*/
    public String getF16(){return getValue("F16");}
    public void setF16(String value){setValue("F16",value);}
    //endregion

    //region <<F17>>
    /**<summary>扩展字段17</summary>*/
    public String getF17(){return getValue("F17");}
    public void setF17(String value){setValue("F17",value);}
    //endregion

    //region <<F18>>
    /**<summary>扩展字段18</summary>*/
    public String getF18(){return getValue("F18");}
    public void setF18(String value){setValue("F18",value);}
    //endregion

    //region <<F19>>
    /**<summary>扩展字段19</summary>*/
    public String getF19(){return getValue("F19");}
    public void setF19(String value){setValue("F19",value);}
    //endregion

    //region <<F21>>
    /**<summary>扩展字段21</summary>*/
    public String getF21(){return getValue("F21");}
    public void setF21(String value){setValue("F21",value);}
    //endregion

    //region <<F22>>
    /**<summary>扩展字段22</summary>*/
    public String getF22(){return getValue("F22");}
    public void setF22(String value){setValue("F22",value);}
    //endregion

    //region <<F23>>
    /**<summary>扩展字段23</summary>*/
    public String getF23(){return getValue("F23");}
    public void setF23(String value){setValue("F23",value);}
    //endregion

    //region <<F24>>
    /**<summary>扩展字段24</summary>*/
    public String getF24(){return getValue("F24");}
    public void setF24(String value){setValue("F24",value);}
    //endregion

    //region <<F25>>
    /**<summary>扩展字段25</summary>*/
    public String getF25(){return getValue("F25");}
    public void setF25(String value){setValue("F25",value);}
    //endregion

    //region <<TID>>
    /**<summary>TID</summary>*/
    public String getTID(){return getValue("TID");}
    /**
     * getWareHouseName matches against this key, and getMainWarehouseID returns it.
     */
    public void setTID(String value){setValue("TID",value);}
    //endregion

    public static class Dao extends BaseEntityDao<MS10_WareHouseEntity>{

        public Dao(Context context) {
            super(context);
        }

        public void save(MS10_WareHouseEntity entity) {
            // Saves into TABLE_NAME; unlike the comment DAOs, it declares no checked exception.
            save(TABLE_NAME, entity);
        }

        /**
         * The method is static, so it needs no Dao instance. A null ID is bound as the result of
         * TextUtils.valueOfNoNull, and LIMIT 1 keeps a single name if several non-deleted rows
         * share the TID.
         */
        public static String getWareHouseName(String wareHouseId){
            return DBHelper.getStringByArgs("SELECT WarehouseName FROM MS10_Warehouse WHERE IsDelete=0 AND TID=?1 LIMIT 1",
                    TextUtils.valueOfNoNull(wareHouseId));
        }

        @NonNull
        public static String getMainWarehouseID() {
            // The result is stored under this key in the shared cache, so the key must not clash
            // with other keys stored there.
            final String cacheKey = "getMainWarehouseID";
            // The check uses containsKey rather than testing get for null, so a cached empty
            // result still counts as a hit and the query is not repeated.
            if (WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey)) {
                // The cast assumes the value under this key is the String stored below.
                return (String) WhenFullInitSyncThenAutoClearCache.get(cacheKey);
            }
            // The query result is made non-null by valueOfNoNull, stored, and the method returns
            // whatever put returns. It stays cached until WhenFullInitSyncThenAutoClearCache is
            // cleared. The query has no LIMIT, so when several rows qualify, the database decides
            // which TID comes back.
            return WhenFullInitSyncThenAutoClearCache.put(cacheKey, TextUtils.valueOfNoNull(DBHelper.getString("SELECT TID FROM MS10_Warehouse WHERE IsDelete = 0 AND IsEnabled = 1 AND IsDefault = 1")));
        }
    }
}
