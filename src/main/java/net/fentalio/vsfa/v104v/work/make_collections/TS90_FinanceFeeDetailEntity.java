/*
 * Row entity for collection fee detail records in TS90_FinanceFeeDetail, which the DAO can also
 * save into a matching _History table. Getters read columns through getValueNoNull, and setters
 * write them by column name. The nested DAO reads live rows by parent ID and saves single rows or
 * lists to either table.
 */
package net.fentalio.vsfa.v104v.work.make_collections;

import android.content.Context;

import java.util.List;
import java.util.Locale;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;

/**
 * 收款单据明细表
 */
public class TS90_FinanceFeeDetailEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS90_FinanceFeeDetail";
    public static final String TABLE_NAME_HISTORY = TABLE_NAME + "_History";

    /** 费用类型 */
    public String getFeeType() {return getValueNoNull("FeeType").toLowerCase(Locale.ROOT);}
    /**
     * FeeType is stored as given; getFeeType lowercases it with Locale.ROOT, so reads do not
     * depend on the device locale.
     */
    public void setFeeType(String value) {setValue("FeeType", value);}

    /** 主单编号 */
    public String getFinanceFeeID() {return getValueNoNull("FinanceFeeID");}
    public void setFinanceFeeID(String value) {setValue("FinanceFeeID", value);}
    /** 是否已删除，1代表已删除 */
    public String getIsDelete() {return getValueNoNull("IsDelete");}
    /**
     * IsDelete is held as a string, and the DAO query treats 0 as a live row.
     */
    public void setIsDelete(String value) {setValue("IsDelete", value);}
    /** 费用金额 */
    public String getMoney() {return getValueNoNull("Money");}
    public void setMoney(String value) {setValue("Money", value);}
    /** 费用所属产品品牌 */
    public String getProductBelongKey() {return getValueNoNull("ProductBelongKey");}
    public void setProductBelongKey(String value) {setValue("ProductBelongKey", value);}
    /** 单据备注 */
    public String getRemark() {return getValueNoNull("Remark");}
    public void setRemark(String value) {setValue("Remark", value);}
    /** 收款单编号 */
    public String getTID() {return getValueNoNull("TID");}
    public void setTID(String value) {setValue("TID", value);}
    /** 数据版本 */
    public void setDataVersion(int value) {setValue("DataVersion", String.valueOf(value));}
    /** 单据操作时间 */
    public void setOptDate(String value) {setValue("OptDate", value);}
    public static class DAO extends BaseEntityDao<TS90_FinanceFeeDetailEntity> {

        public DAO(Context context) {
            super(context);
        }
        
        /**
         * Returns rows of the main table whose IsDelete is 0 and whose FinanceFeeID equals the
         * argument; a null argument is turned into text by TextUtils.valueOfNoNull before binding,
         * and history rows are not searched.
         */
        public List<TS90_FinanceFeeDetailEntity> getListByMs223Id4HongChong(String ms224Id4HongChong){
        	final String sql = "" +
    				"select *\n" +
    				"from " + TABLE_NAME + "\n" +
    				"where IsDelete = 0\n" +
    				"  and FinanceFeeID = ?1;";
    		return getListByArgs(sql,
    				new String[]{TextUtils.valueOfNoNull(ms224Id4HongChong)});
        }

        /**
         * Each save overload writes to the table named in its call: save to the main table and
         * saveHistory to the _History table; the list forms declare Exception for the caller to
         * handle.
         */
        public void save(TS90_FinanceFeeDetailEntity aEntity) {
            super.save(TABLE_NAME, aEntity);
        }
        public void save(List<TS90_FinanceFeeDetailEntity> list) throws  Exception{
            super.save(TABLE_NAME, list);
        }
        public void saveHistory(List<TS90_FinanceFeeDetailEntity> list) throws  Exception{
            super.save(TABLE_NAME_HISTORY, list);
        }
        public void saveHistory(TS90_FinanceFeeDetailEntity aEntity){
            super.save(TABLE_NAME_HISTORY, aEntity);
        }
    }
}
