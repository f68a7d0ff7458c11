/*
 * Holds one line item of a sales return as a row entity. Most fields go through setValue and
 * getValueNoNull keyed by column name, while the product name and a linked big-pack entity sit in
 * plain member fields outside that column store. A new instance is stamped with the current clock
 * time as its return date. The nested DAO reads the non-deleted lines of one return, ordered
 * numerically by Sort, and writes lines to either the live or the history table, renumbering Sort
 * from list position first.
 */
package net.fentalio.vsfa.v104v.work.return_sales;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/**
 * 销售退货单详情表
 */
public class TS10_SalesReturnDetailEntity extends BaseEntity
{
    /**
     * Live table used by the DAO's query, save and sortSave.
     */
    public static final String TABLE_NAME = "TS10_SalesReturnDetail";
    /**
     * Separate history table that only sortsaveHistory writes to.
     */
    public static final String TABLE_NAME_HISTORY = "TS10_SalesReturnDetail_History";
    /**
     * Set and read only through its own accessors, not through setValue like the column-backed
     * fields.
     */
    private String mProductName;
    /**
     * Related line for the big-pack unit, linked in memory only with no column of its own.
     */
    private TS10_SalesReturnDetailEntity mBigPackEntity;


    /**
     * 一，基础属性
     * 没有人为输入〔或选择〕数据的字段的属性
     */

    public TS10_SalesReturnDetailEntity()
    {
        super();
        // Every new instance starts with the current time as its return date, and a later
        // setReturnDate call replaces it.
        setReturnDate(VSfaInnerClock.getCurrentDateTime4DB()); //退货日期
    }

    /**
     * 三、全英的属性
     */


    public String getCostPrice() {return getValueNoNull("CostPrice");}
    public void setCostPrice(String value) {setValue("CostPrice", value);}
    public String getReturnTypeKey() {return getValueNoNull("ReturnTypeKey");}
    public void setReturnTypeKey(String value) {setValue("ReturnTypeKey", value);}


    public void setReturnDate(String value) {setValue("ReturnDate", value);} //退货日期

    public void setLogicPrice (String value) { setValue("LogicPrice", value);}


    /**
     * The int is stored as its decimal string, so 3 becomes "3".
     */
    public void setDataVersion(int value){setValue("DataVersion", String.valueOf(value));}




    //    /**ProductID	产品	是产品ID
    //     */
    public String getProductID() { return getValueNoNull("ProductID"); }

    public void setProductID(String value) {    setValue("ProductID", value);}

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }


    //    /**ReturnNum	退货产品数量	是
    //     */
    public String getReturnNum() { return getValueNoNull("ReturnNum"); }

    public void setReturnNum(String value) {    setValue("ReturnNum", value);}


    //    /**Spec	规格	否
    //     */
    public String getSpec() { return getValueNoNull("Spec"); }

    public void setSpec(String value) {    setValue("Spec", value);}


    //    /**UnitName	单位名称	是
    //     */
    public String getUnitName() { return getValueNoNull("UnitName"); }

    public void setUnitName(String value) {    setValue("UnitName", value);}


    //    /**ReturnPice	退货单价	是
    //     */
    public String getReturnPice() { return getValueNoNull("ReturnPice"); }

    public void setReturnPice(String value) {    setValue("ReturnPice", value);}


    //    /**BarCode	条形码	否
    //     */
    public String getBarCode() { return getValueNoNull("BarCode"); }
    public void setBarCode(String value) {    setValue("BarCode", value);}


    //    /**Batch	批次	否
    //     */
    public String getBatch() { return getValueNoNull("Batch"); }
    public void setBatch(String value) {    setValue("Batch", value);}



    //    /**Amount	退货金额	是
    //     */
    public String getAmount() { return getValueNoNull("Amount"); }

    public void setAmount(String value) {    setValue("Amount", value);}

    //    /**SalesReturnID	销售退货单ID	是
    //     */
    public String getSalesReturnID() { return getValueNoNull("SalesReturnID"); }

    public void setSalesReturnID(String value) {    setValue("SalesReturnID", value);}




    public String getSort() { return getValueNoNull("Sort");}
    public void setSort(String value) { setValue("Sort", value);}


    //    /**IsGood	是否良品	是
    //     */
    public String getIsGood() { return getValueNoNull("IsGood"); }

    /**
     * The boolean is stored as "1" or "0", but the getter returns that raw string, so callers must
     * compare it with "1" themselves.
     */
    public void setIsGood(boolean value) { setValue("IsGood", value ? "1" : "0"); }


    //    /**StockSatus	库存状态	是
    //     */
    public String getStockSatus() { return getValueNoNull("StockSatus"); }
    public void setStockSatus(String value) {    setValue("StockSatus", value);}

    public void setIsDelete(boolean value) {    setValue("IsDelete", value ? "1" : "0");}
    /**
     * Only the exact string "1" counts as deleted, so "0" or any other stored value gives false.
     */
    public boolean getIsDelete(){return "1".equals(getValueNoNull("IsDelete"));}


    /**
     * 七，上报时置灰的属性
     */
    public String getTID(){return getValueNoNull("TID");}
    public void setTID(String value){setValue("TID",value);}

    /**
     * 八，其他
     */

    public void setBigPackEntity(TS10_SalesReturnDetailEntity bigPackEntity) {
        mBigPackEntity = bigPackEntity;
    }

    public TS10_SalesReturnDetailEntity getBigPackEntity() {
        return mBigPackEntity;
    }


    /**
     * Data access for the live and history detail tables.
     */
    public static class DAO extends BaseEntityDao<TS10_SalesReturnDetailEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }
        @NonNull
        public List<TS10_SalesReturnDetailEntity> getListByMs32Id(String ms32Id)
        {
            // Keeps only rows with IsDelete = 0, as written by setIsDelete(false), and casts Sort
            // to integer so "10" sorts after "2" instead of in text order.
            String sql = "select *\n" +
                    "from " + TABLE_NAME + "\n" +
                    "where IsDelete = 0\n" +
                    "  and SalesReturnID = ?1\n" +
                    "order by cast(Sort as integer);";
            // The return ID is bound to the ?1 placeholder after passing through valueOfNoNull.
            return super.getListByArgs(sql, new String[]{TextUtils.valueOfNoNull(ms32Id)});
        }

        public void save(TS10_SalesReturnDetailEntity entity)
        {
            // Writes to the live table only, leaving Sort as it is.
            super.save(TABLE_NAME, entity);
        }


        /**
         * Overwrites each entity's Sort with its list index before saving, so three items get "0",
         * "1" and "2" and come back from getListByMs32Id in this list order.
         */
        public void sortSave(List<TS10_SalesReturnDetailEntity> items) throws Exception {
            int num=items.size();
            for (int i=0;i<num;i++) {
                TS10_SalesReturnDetailEntity entity=items.get(i);
                entity.setSort(String.valueOf(i));
                super.save(TABLE_NAME, entity);
            }
        }

        /**
         * Uses the same Sort renumbering as sortSave but targets the history table, and it also
         * changes Sort on the passed-in entities.
         */
        public void sortsaveHistory(List<TS10_SalesReturnDetailEntity> items) throws Exception {
            int num=items.size();
            for (int i=0;i<num;i++) {
                TS10_SalesReturnDetailEntity entity=items.get(i);
                entity.setSort(String.valueOf(i));
                super.save(TABLE_NAME_HISTORY, entity);
            }
        }

    }
}
