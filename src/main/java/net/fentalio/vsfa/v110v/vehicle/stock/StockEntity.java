/*
 * Maps one row of the MS33_Stock table: one product's Count for one stock status and batch in one
 * warehouse. Column values go through the base entity's setValue and getValue, while the product
 * name is held in a plain field. getEntity creates a new row with a random TID, IsDelete "0" and
 * the vehicle warehouse from VSfaConfig. The nested Dao logs a per-product stock snapshot, loads
 * one warehouse's rows into a map keyed by ProductID plus StockSatus, and saves rows to the table
 * named by TABLE_NAME.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class StockEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS33_Stock";
    private String mProductName;


    /**
     * Every new row starts as not deleted and bound to the configured vehicle warehouse. Callers
     * still set ProductID, StockSatus and Count, as StockOperationPresentation.saveUnpackData does
     * for the single-unit rows it creates.
     */
    public static StockEntity getEntity() {
        StockEntity entity = new StockEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        entity.setWarehouseID(VSfaConfig.getVehicleWarehouseID());
        return entity;
    }

    // 批次
    public String getBatch() {
        // Batch and StockSatus are read with getValueNoNull, while the other columns use getValue.
        return getValueNoNull("Batch");
    }
    public void setBatch(String value) {
        setValue("Batch", value);
    }

    // 库存数
    public String getCount() {
        return getValue("Count");
    }
    public void setCount(String value) {
        setValue("Count", value);
    }

    // 是否删除
    public String getIsDelete() {
        return getValue("IsDelete");
    }
    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    // 质量
    public String getIsGood() {
        return getValue("IsGood");
    }
    public void setIsGood(String value) {
        setValue("IsGood", value);
    }

    // 商品类型标识
    public String getProductID() {
        return getValue("ProductID");
    }
    public void setProductID(String value) {
        setValue("ProductID", value);
    }
    // 商品类型名称
    public String getProductName() {
        // Kept in a plain field rather than through setValue, unlike the column values above.
        return mProductName;
    }
    public void setProductName(String value) {
        this.mProductName=value;
    }
    // 库存状态
    public String getStockSatus() {
        return getValueNoNull("StockSatus");
    }
    public void setStockSatus(String value) {
        setValue("StockSatus", value);
    }

    // 唯一标识
    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    // 仓库标识
    public String getWarehouseID() {
        return getValue("WarehouseID");
    }
    public void setWarehouseID(String value) {
        setValue("WarehouseID", value);
    }



    public static class Dao extends BaseEntityDao<StockEntity> {

        public Dao(Context context) {
            super(context);
        }

        //将传入货厢id的库存快照逐行写入日志
        public static void snapshot(String logCategory, String warehouseID) {
            // Keeps only the warehouse's non-deleted rows with a nonzero Count and groups them by
            // ProductID. Each result line holds the product ID, its grouped statuses with the
            // first character dropped, and its grouped counts. warehouseID goes through
            // TextUtils.valueOfNoNull before it is bound to ?1.
            Cursor cursor = DBHelper.getCursorByArgs("SELECT ProductID || ' ' || group_concat(substr(StockSatus, 2)) || ' ' || group_concat(Count)\n" +
                            "FROM MS33_Stock\n" +
                            "WHERE IsDelete = 0\n" +
                            "  AND WarehouseID = ?1\n" +
                            "  AND cast(Count AS real) != 0\n" +
                            "group by ProductID\n" +
                            "order by TID;",
                    new String[]{TextUtils.valueOfNoNull(warehouseID)});
            // All result lines are joined with newlines into one info log entry under the caller's
            // category.
            LogEx.i(logCategory, warehouseID, "库存快照=", android.text.TextUtils.join("\n", DBHelper.getStringList(cursor).toArray()));
        }

        /**
         * 获取指定货厢的所有库存，返回以 PID+StockSatus 作Key, StockEntity为值的Map
         * @param warehouseID 货厢ID
         * @return 指定货厢的库存. 如果Key重复，Map存的是最后一条数据
         */
        public Map<String, StockEntity> getPidStatusAndEntityMap(String warehouseID) {
            // The keys built here match the ProductID plus StockSatus lookups that
            // StockOperationPresentation.saveUnpackData makes on this map.
            List<StockEntity> list = getListByArgs("SELECT * FROM MS33_Stock WHERE IsDelete=0 AND WarehouseID=?", new String[]{warehouseID});
            Map<String, StockEntity> map = new HashMap<>(list.size());
            for (StockEntity entity : list) {
                map.put(entity.getProductID() + entity.getStockSatus(), entity);
            }
            return map;
        }

        /**
         * Both overloads fix the target table to MS33_Stock, so callers pass only entities.
         */
        public String save(StockEntity data) {  return super.save(StockEntity.TABLE_NAME, data); }
        public void save(List<StockEntity> dataList) throws Exception {  super.save(StockEntity.TABLE_NAME, dataList); }
    }
}
