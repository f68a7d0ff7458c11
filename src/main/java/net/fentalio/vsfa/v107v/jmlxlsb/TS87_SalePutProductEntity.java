/*
 * Product line of a sale put record (table TS87_SalePutProduct), whose string columns are all read
 * through getValueNoNull. getProductName falls back to the MS06_Product table when no name is
 * stored, and copies the name and unit it finds into the entity. getPutTypeName turns a put type
 * code into a label from string resources. The nested DAO loads the lines of one sale put record,
 * or a map built from a query's rows, by sale put ID.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class TS87_SalePutProductEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS87_SalePutProduct";

    public String getCoin()
    {
        return getValueNoNull("Coin");
    }

    public void setCoin(String value)
    {
        this.setValue("Coin", value);
    }

    public String getCostPrice()
    {
        return getValueNoNull("CostPrice");
    }

    public void setCostPrice(String value)
    {
        this.setValue("CostPrice", value);
    }

    public String getCount()
    {
        return getValueNoNull("Count");
    }

    public void setCount(String value)
    {
        this.setValue("Count", value);
    }

    /**
     * Kept as a string flag; nothing here converts it to a boolean.
     */
    public String getIsDelete()
    {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value)
    {
        this.setValue("IsDelete", value);
    }

    public String getModuleNumber()
    {
        return getValueNoNull("ModuleNumber");
    }

    public void setModuleNumber(String value)
    {
        this.setValue("ModuleNumber", value);
    }

    public String getModuleTableID()
    {
        return getValueNoNull("ModuleTableID");
    }

    public void setModuleTableID(String value)
    {
        this.setValue("ModuleTableID", value);
    }

    public String getProductID()
    {
        return getValueNoNull("ProductID");
    }

    public void setProductID(String value)
    {
        this.setValue("ProductID", value);
    }

    /**
     * Returns the stored name when it is non-blank. Only when it is empty or whitespace does it
     * query MS06_Product by this entity's ProductID, so this getter can run a database query.
     */
    public String getProductName()
    {
        String productNameInSave = getValueNoNull("ProductName");
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(productNameInSave)) {
            return productNameInSave;
        }else{
            List<KeyValueEntity> temp = DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs("SELECT ProductName,ProductUnit FROM MS06_Product WHERE TID = ?1", new String[]{getProductID()}));
            // No matching product row: the blank stored value is returned and nothing is written.
            if(temp.isEmpty()){
                return productNameInSave;
            } else {
                // The first selected column, ProductName, arrives as the key and ProductUnit as
                // the value. Both are written into this entity, so later calls return the stored
                // name without querying, and any earlier ProductUnit is replaced.
                String productNameInString = temp.get(0).getKey();
                setProductName(productNameInString);
                setProductUnit(temp.get(0).getValue());
                return productNameInString;
            }
        }
    }

    public void setProductName(String value)
    {
        this.setValue("ProductName", value);
    }

    public String getProductUnit()
    {
        return getValueNoNull("ProductUnit");
    }

    public void setProductUnit(String value)
    {
        this.setValue("ProductUnit", value);
    }

    public String getPutType()
    {
        return getValueNoNull("PutType");
    }

    public void setPutType(String value)
    {
        this.setValue("PutType", value);
    }

    public String getRate()
    {
        return getValueNoNull("Rate");
    }

    public void setRate(String value)
    {
        this.setValue("Rate", value);
    }

    public String getSalePrice()
    {
        return getValueNoNull("SalePrice");
    }

    public void setSalePrice(String value)
    {
        this.setValue("SalePrice", value);
    }

    public String getSalePutID()
    {
        return getValueNoNull("SalePutID");
    }

    public void setSalePutID(String value)
    {
        this.setValue("SalePutID", value);
    }

    public String getStandardPrice()
    {
        return getValueNoNull("StandardPrice");
    }

    public void setStandardPrice(String value)
    {
        this.setValue("StandardPrice", value);
    }

    public String getTID()
    {
        return getValueNoNull("TID");
    }

    public void setTID(String value)
    {
        this.setValue("TID", value);
    }

    public String getUseTypeKey()
    {
        return getValueNoNull("UseTypeKey");
    }

    public void setUseTypeKey(String value)
    {
        this.setValue("UseTypeKey", value);
    }

    /**
     * Codes "01", "02" and "03" map to string-resource labels; any other code returns "未知:"
     * followed by the code, e.g. "04" gives "未知:04". A null key throws NullPointerException, since
     * a switch on a String dereferences it.
     */
    public static String getPutTypeName(String key) {
        switch (key){
            case "01":
                return TextUtils.getString(R.string.label_sh_type_01_zhuangche);
            case "02":
                return TextUtils.getString(R.string.label_sh_type_02_peisong);
            case "03":
                return TextUtils.getString(R.string.label_sh_type_03_ding);
            default:
                return "未知:" + key;
        }
    }

    public static class DAO extends BaseEntityDao<TS87_SalePutProductEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Binds salePutID as the single argument of the resource query and returns the resulting
         * rows.
         */
        @NonNull
        public List<TS87_SalePutProductEntity> getListById(@NonNull String salePutID){
            return getListByArgs(R.string.sql_get_sale_put_detail_list, new String[]{salePutID});
        }

        /**
         * Static, so it can be called without a DAO instance. It runs the resource query with the
         * sale put ID and turns the resulting cursor into a string map through
         * DBHelper.getStringMap.
         */
        public static Map<String,String> getProductIdAndCountMap(String salePutID){
            Cursor cursor = DBHelper.getCursorByArgs(R.string.sql_get_sale_put_list_detail_pid_and_count, new String[]{salePutID});
            return DBHelper.getStringMap(cursor);
        }
    }
}
