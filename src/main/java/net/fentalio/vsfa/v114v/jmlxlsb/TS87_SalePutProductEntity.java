/*
 * Maps rows of the TS87_SalePutProduct table onto a BaseEntity whose getters and setters read and
 * write named columns as strings, and turns a put-type code into a display label. getProductName
 * fills a missing name and unit from MS06_Product on first read and stores them back on the
 * entity. The nested DAO runs string-resource SQL queries keyed by a single ID to load detail
 * rows, a string map and a total-count text.
 */
package net.fentalio.vsfa.v114v.jmlxlsb;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

@SuppressWarnings("unused")
public class TS87_SalePutProductEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS87_SalePutProduct";

    /**
     * Codes "01" to "03" map to string resources; any other code returns a fixed prefix followed
     * by the code, so "04" yields that prefix plus "04". A null code throws NullPointerException,
     * because a switch on a String calls hashCode.
     */
    public static String getPutTypeName(String putType) {
        switch (putType){
            case "01":
                return TextUtils.getString(R.string.label_VehicleLoading);
            case "02":
                return TextUtils.getString(R.string.label_sh_type_02_peisong);
            case "03":
                return TextUtils.getString(R.string.label_sh_type_03_ding);
        }
        return "未知:"+putType;
    }

    /**
     * Column accessors below follow one pattern: getters read through getValueNoNull and setters
     * store through setValue under the literal column name.
     */
    public String getCoin() {
        return getValueNoNull("Coin");
    }

    public void setCoin(String value) {
        setValue("Coin", value);
    }

    public String getCostPrice() {
        return getValueNoNull("CostPrice");
    }

    public void setCostPrice(String value) {
        setValue("CostPrice", value);
    }

    public String getCount() {
        return getValueNoNull("Count");
    }

    public void setCount(String value) {
        setValue("Count", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getModuleNumber() {
        return getValueNoNull("ModuleNumber");
    }

    public void setModuleNumber(String value) {
        setValue("ModuleNumber", value);
    }

    public String getModuleTableID() {
        return getValueNoNull("ModuleTableID");
    }

    public void setModuleTableID(String value) {
        setValue("ModuleTableID", value);
    }

    public String getProductID() {
        return getValueNoNull("ProductID");
    }

    public void setProductID(String value) {
        setValue("ProductID", value);
    }
    public String getProductName() {
        // Lazy fill: when the stored name is blank, the product is looked up by this row's
        // ProductID, and the first row's name and unit are written back. The next call then skips
        // the query. With no match, the blank name is returned and the unit is left unchanged.
        String valueNoNull = getValueNoNull("ProductName");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(valueNoNull)){
            // getProductID() is bound to ?1; the column order makes the name the key and the unit
            // the value of each KeyValueEntity.
            List<KeyValueEntity> keyValueEntityList = DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs("SELECT ProductName,ProductUnit FROM MS06_Product WHERE TID = ?1", new String[]{getProductID()}));
            if(!keyValueEntityList.isEmpty()){
                valueNoNull = keyValueEntityList.get(0).getKey();
                setProductName(valueNoNull);
                setProductUnit(keyValueEntityList.get(0).getValue());
            }
        }
        return valueNoNull;
    }

    public void setProductName(String value) {
        setValue("ProductName", value);
    }

    /**
     * The unit can stay empty until getProductName has run its lookup, since only that method
     * fills it from MS06_Product.
     */
    public String getProductUnit() {
        return getValueNoNull("ProductUnit");
    }

    public void setProductUnit(String value) {
        setValue("ProductUnit", value);
    }

    public String getProfit() {
        return getValueNoNull("Profit");
    }

    public void setProfit(String value) {
        setValue("Profit", value);
    }

    public String getPutType() {
        return getValueNoNull("PutType");
    }

    public void setPutType(String value) {
        setValue("PutType", value);
    }

    public String getRate() {
        return getValueNoNull("Rate");
    }

    public void setRate(String value) {
        setValue("Rate", value);
    }

    public String getSalePrice() {
        return getValueNoNull("SalePrice");
    }

    public void setSalePrice(String value) {
        setValue("SalePrice", value);
    }

    public String getSalePutID() {
        return getValueNoNull("SalePutID");
    }

    public void setSalePutID(String value) {
        setValue("SalePutID", value);
    }

    public String getStandardPrice() {
        return getValueNoNull("StandardPrice");
    }

    public void setStandardPrice(String value) {
        setValue("StandardPrice", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public String getUseTypeKey() {
        return getValueNoNull("UseTypeKey");
    }

    public void setUseTypeKey(String value) {
        setValue("UseTypeKey", value);
    }

    /**
     * The instance method returns typed entities through the base DAO, while the two static
     * helpers call DBHelper directly and need no instance or Context.
     */
    public static class DAO extends BaseEntityDao<TS87_SalePutProductEntity> {
        public DAO(Context context) { super(context); }

        @NonNull
        public List<TS87_SalePutProductEntity> getListById(@NonNull String pid) {
            // pid fills the single argument of the detail-list SQL resource.
            return this.getListByArgs(R.string.sql_get_sale_put_detail_list,pid);
        }

        public static  Map<String,String> getProductIdAndCountMap(String pid){
            // Builds a String map from the result of the resource query for pid through
            // DBHelper.getStringMap.
            return DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_sale_put_list_detail_pid_and_count,pid));
        }

        public static  CharSequence getProductUnitAndCount(String pid){
            // Returns the single string result of the total-count query for pid, typed as
            // CharSequence.
            return DBHelper.getStringByArgs(R.string.sql_get_sale_put_total_product_count,pid);
        }

    }
}
