/*
 * Models one row of the MS31_SaleNote table as a key/value BaseEntity, builds new sale and
 * delivery notes with defaults from the logged-in account, the vehicle and the lessee config, and
 * offers DAO queries over the table. Each getter and setter maps to the column of the same name
 * through getValue or setValue. newEntity4Sell and newEntity4Delivery share one private builder
 * and differ only in TID slot, TypeKey and DeliveryOrderID. The nested DAO targets the main table,
 * can copy an entity into the history table, and derives a customer's default product SKUs from
 * that customer's past notes.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

/**
 * Values are held as strings, including numeric ones such as DataVersion and TotalSum.
 */
public class MS31_SaleNoteEntity extends BaseEntity {
    /**
     * Table used by the DAO's inherited operations and by its SQL.
     */
    public static final String TABLE_NAME = "MS31_SaleNote";
    /**
     * Same row shape as the main table; written only through DAO.saveHistory.
     */
    public static final String TABLE_NAME_HISTORY = "MS31_SaleNote_History";

    /**
     * 设置新的订单的默认值
     * @return 新的订单
     */
    private static MS31_SaleNoteEntity newEntity(){
        // Shared by the sale and delivery factories; TID, TypeKey and DeliveryOrderID are left for
        // them to set.
        MS31_SaleNoteEntity entity = new MS31_SaleNoteEntity();
        entity.setSaleNumber(VSfaConfig.getSerialNumber());
        entity.setIsDelete("0");
        entity.setOrderType("01");
        entity.setSaleSource("1");
        entity.setSaleNoteStatus(null);
        entity.setNumberTypeKey("01");
        // The logged-in account supplies the owner, maker and approver fields alike, so a new note
        // starts out made and approved by its creator.
        entity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        entity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        entity.setSaleDate(VSfaInnerClock.getCurrentDateTime4DB());//SaleDate
        entity.setSaleDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        // Maker and approval fields read back values set above, so these lines must stay after
        // setAccountID, setPersonID, setPersonName and setSaleDateTime.
        entity.setMakerAccountID(entity.getAccountID());
        entity.setMakerPersonName(entity.getPersonName());
        // Each of these timestamps reads the clock again, while ApprovalDateTime copies
        // SaleDateTime instead.
        entity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        // The initial Stauts comes from lessee config; getItemByVisitId4HongChong filters on this
        // column.
        entity.setStauts(CM01_LesseeCM.getDefaultStatus4Ms31());
        entity.setApprovalAccountID(entity.getAccountID());
        entity.setApprovalPersonID(entity.getPersonID());
        entity.setApprovalPersonName(entity.getPersonName());
        entity.setApprovalDateTime(entity.getSaleDateTime());
        entity.setWarehouseID(VSfaConfig.getVehicleWarehouseID());
        entity.setVechileID(VSfaConfig.getVehicleID());
        return entity;
    }

    /**
     * A sale note uses slot 1 of the seed; as a separate method it lets callers compute the TID
     * without building an entity.
     */
    public static String newEntity4Sell_getTID(String seed){
        return RandomUtils.getFixedUUID(seed, 1);
    }
    public static MS31_SaleNoteEntity newEntity4Sell(String seed){
        MS31_SaleNoteEntity entity = newEntity();
        entity.setTID(newEntity4Sell_getTID(seed));
        //1-销售、2-送货
        entity.setTypeKey("01");
        entity.setDeliveryOrderID(null);
        return entity;
    }

    /**
     * Delivery notes use slot 2+index: index 0 gives 2 and index 3 gives 5, so any non-negative
     * index stays clear of the sale's slot 1 for the same seed.
     */
    public static String newEntity4Delivery_getTID(String seed, int index){
        return RandomUtils.getFixedUUID(seed, 2+index);
    }

    /**
     * The index separates several delivery notes built from one seed.
     */
    public static MS31_SaleNoteEntity newEntity4Delivery(String seed, String deliveryOrderID, int index){
        MS31_SaleNoteEntity entity = newEntity();
        entity.setTID(newEntity4Delivery_getTID(seed, index));
        //1-销售、2-送货
        entity.setTypeKey("02");
        entity.setDeliveryOrderID(deliveryOrderID);
        return entity;
    }

    //TID
    public String getTID() {
        return getValue("TID");
    }
    public void setTID(String value) {
        setValue("TID", value);
    }
    //AccountID
    public String getAccountID() {
        return getValue("AccountID");
    }
    public void setAccountID(String value) {
        setValue("AccountID", value);
    }
    //PersonID
    public String getPersonID() {
        return getValue("PersonID");
    }
    public void setPersonID(String value) {
        setValue("PersonID", value);
    }
    //PersonName
    public String getPersonName() {
        return getValue("PersonName");
    }
    public void setPersonName(String value) {
        setValue("PersonName", value);
    }
    //Visit
    public String getVisit() {
        return getValue("Visit");
    }
    public void setVisit(String value) {
        setValue("Visit", value);
    }
    //SaleNumber
    public String getSaleNumber() {
        return getValue("SaleNumber");
    }
    public void setSaleNumber(String value) {
        setValue("SaleNumber", value);
    }
    //SaleDate
    public void setSaleDate(String value) {
        setValue("SaleDate", value);
    }
    //SaleDateTime
    public String getSaleDateTime() {
        return getValue("SaleDateTime");
    }
    public void setSaleDateTime(String value) {
        setValue("SaleDateTime", value);
    }
    //TypeKey
    public String getTypeKey() {
        return getValue("TypeKey");
    }
    public void setTypeKey(String value) {
        setValue("TypeKey", value);
    }
    //OrderType
    public String getOrderType() {
        // OrderType, SaleNoteStatus, Remark, IsPrint, VisitActivityID and VechileID are read
        // through getValueNoNull; every other getter here uses getValue.
        return getValueNoNull("OrderType");
    }
    public void setOrderType(String value) {
        setValue("OrderType", value);
    }
    //SaleNoteStatus
    public String getSaleNoteStatus() {
        return getValueNoNull("SaleNoteStatus");
    }
    public void setSaleNoteStatus(String value) {
        setValue("SaleNoteStatus", value);
    }
    //SaleSource
    public String getSaleSource() {
        return getValue("SaleSource");
    }
    public void setSaleSource(String value) {
        setValue("SaleSource", value);
    }
    //WarehouseID
    public String getWarehouseID() {
        return getValue("WarehouseID");
    }
    public void setWarehouseID(String value) {
        setValue("WarehouseID", value);
    }
    //NumberTypeKey
    public String getNumberTypeKey() {
        return getValue("NumberTypeKey");
    }
    public void setNumberTypeKey(String value) {
        setValue("NumberTypeKey", value);
    }
    //Customer
    public String getCustomer() {
        return getValue("Customer");
    }
    public void setCustomer(String value) {
        setValue("Customer", value);
    }
    //Verification
    public String getVerification() {
        return getValue("Verification");
    }
    public void setVerification(String value) {
        setValue("Verification", value);
    }
    //SalesAccountID
    public String getSalesAccountID() {
        return getValue("SalesAccountID");
    }
    public void setSalesAccountID(String value) {
        setValue("SalesAccountID", value);
    }
    //SalesPersonName
    public String getSalesPersonName() {
        return getValue("SalesPersonName");
    }
    public void setSalesPersonName(String value) {
        setValue("SalesPersonName", value);
    }
    //MakerAccountID
    public String getMakerAccountID() {
        return getValue("MakerAccountID");
    }
    public void setMakerAccountID(String value) {
        setValue("MakerAccountID", value);
    }
    //MakerPersonName
    public String getMakerPersonName() {
        return getValue("MakerPersonName");
    }
    public void setMakerPersonName(String value) {
        setValue("MakerPersonName", value);
    }
    //MakerDateTime
    public String getMakerDateTime() {
        return getValue("MakerDateTime");
    }
    public void setMakerDateTime(String value) {
        setValue("MakerDateTime", value);
    }
    //Stauts
    public String getStauts() {
        return getValue("Stauts");
    }
    public void setStauts(String value) {
        setValue("Stauts", value);
    }
    //IsDelete
    public String getIsDelete() {
        return getValue("IsDelete");
    }
    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }
    //DataVersion
    public void setDataVersion(int value) {
        // DataVersion is write-only here and stored as the decimal string of the int.
        setValue("DataVersion", String.valueOf(value));
    }
    //TotalSum
    public String getTotalSum() {
        return getValue("TotalSum");
    }
    public void setTotalSum(String value) {
        setValue("TotalSum", value);
    }
    //Receivable
    public String getReceivable() {
        return getValue("Receivable");
    }
    public void setReceivable(String value) {
        setValue("Receivable", value);
    }
    //CollectionStauts
    public String getCollectionStauts() {
        return getValue("CollectionStauts");
    }
    public void setCollectionStauts(String value) {
        setValue("CollectionStauts", value);
    }
    //DeliveryNoteID
    public void setDeliveryNoteID(String value) {
        // DeliveryNoteID is write-only here and is a separate column from DeliveryOrderID.
        setValue("DeliveryNoteID", value);
    }
    //Remark
    public String getRemark() {
        return getValueNoNull("Remark");
    }
    public void setRemark(String value) {
        setValue("Remark", value);
    }
    //ApprovalAccountID
    public String getApprovalAccountID() {
        return getValue("ApprovalAccountID");
    }
    public void setApprovalAccountID(String value) {
        setValue("ApprovalAccountID", value);
    }
    //ApprovalPersonID
    public String getApprovalPersonID() {
        return getValue("ApprovalPersonID");
    }
    public void setApprovalPersonID(String value) {
        setValue("ApprovalPersonID", value);
    }
    //ApprovalPersonName
    public String getApprovalPersonName() {
        return getValue("ApprovalPersonName");
    }
    public void setApprovalPersonName(String value) {
        setValue("ApprovalPersonName", value);
    }
    //ApprovalDateTime
    public String getApprovalDateTime() {
        return getValue("ApprovalDateTime");
    }
    public void setApprovalDateTime(String value) {
        setValue("ApprovalDateTime", value);
    }
    //DeliveryOrderID
    public String getDeliveryOrderID() {
        return getValue("DeliveryOrderID");
    }
    public void setDeliveryOrderID(String value) {
        setValue("DeliveryOrderID", value);
    }
    //CustomerName
    public String getCustomerName() {
        return getValue("CustomerName");
    }
    public void setCustomerName(String value) {
        setValue("CustomerName", value);
    }
    //IsPrint
    public String getIsPrint() {
        return getValueNoNull("IsPrint");
    }
    public void setIsPrint(String value) {
        setValue("IsPrint", value);
    }
    //Privilege
    public String getPrivilege() {
        return getValue("Privilege");
    }
    public void setPrivilege(String value) {
        setValue("Privilege", value);
    }
    //VisitActivityID
    public String getVisitActivityID() {
        return getValueNoNull("VisitActivityID");
    }
    public void setVisitActivityID(String value) {
        setValue("VisitActivityID", value);
    }
    //ClearChange
    public String getClearChange() {
        return getValue("ClearChange");
    }
    public void setClearChange(String value) {
        setValue("ClearChange", value);
    }
    //VechileID
    public String getVechileID() {
        return getValueNoNull("VechileID");
    }
    public void setVechileID(String value) {
        setValue("VechileID", value);
    }

    /**
     * getDefaultFillProductSkuList is static and queries through DBHelper, not through a DAO
     * instance.
     */
    public static class DAO extends BaseEntityDao2<MS31_SaleNoteEntity> {
        public DAO(final Context context) {
            super(context);
        }

        @Override
        public String getTableName() {
            // Inherited reads and saves use the main table; saveHistory passes the history table
            // name explicitly.
            return TABLE_NAME;
        }

        /**
         * 获取当前客户的默认填充sku列表
         * @param customerId 当前客户
         * @return 默认填充sku列表
         */
        @NonNull
        public static List<String> getDefaultFillProductSkuList(String customerId){
            CM01_LesseeCM.DefaultFillConfig defaultFillConfig4Sell = CM01_LesseeCM.getDefaultFillConfig4Sell();
            // An invalid config yields an empty list, not null, keeping the @NonNull contract.
            if(defaultFillConfig4Sell.isInvalid()){
                return new ArrayList<>();
            }
            String sql ;
            String [] sqArgs;
            // Rules are tried in the order ByCount, ByDays, ByMonths, and the first positive one
            // wins. Example: ByCount 0, ByDays 7, ByMonths 3 uses the days-based cutoff.
            if(defaultFillConfig4Sell.ByCount > 0){
                // The subquery takes the customer's ByCount most recent non-deleted notes by
                // SaleDateTime. The outer joins then list distinct SKUs of enabled, non-deleted
                // products on non-deleted detail lines; with ByCount 3, only SKUs in the last
                // three notes qualify. ?1 is bound once and used twice.
                sql = "" +
                        "select distinct P.SKU\n" +
                        "from MS31_SaleNote M\n" +
                        "         inner join TS09_SaleNoteDetail T\n" +
                        "                    ON T.IsDelete = 0\n" +
                        "                        AND T.SaleNoteID = M.TID\n" +
                        "         inner join MS06_Product P\n" +
                        "                    ON P.IsDelete = 0\n" +
                        "                        AND P.IsEnabled = 1\n" +
                        "                        AND P.TID = T.ProductID\n" +
                        "where M.IsDelete = 0\n" +
                        "  and M.Customer = ?1\n" +
                        "  and M.TID IN (\n" +
                        "    select TID\n" +
                        "    from MS31_SaleNote\n" +
                        "    where IsDelete = 0\n" +
                        "      and Customer = ?1\n" +
                        "    order by SaleDateTime desc\n" +
                        "    limit ?2\n" +
                        ")";
                sqArgs = new String[]{customerId, String.valueOf(defaultFillConfig4Sell.ByCount)};
            }else if(defaultFillConfig4Sell.ByDays > 0){
                // Only the first ten characters of both values, the yyyy-MM-dd part, are compared,
                // so a note on the cutoff day counts at any time of day.
                String targetDate = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", defaultFillConfig4Sell.getTargetCalendarByDays());
                sql = "" +
                        "select distinct P.SKU\n" +
                        "from MS31_SaleNote M\n" +
                        "         inner join TS09_SaleNoteDetail T\n" +
                        "                    ON T.IsDelete = 0\n" +
                        "                        AND T.SaleNoteID = M.TID\n" +
                        "         inner join MS06_Product P\n" +
                        "                    ON P.IsDelete = 0\n" +
                        "                        AND P.IsEnabled = 1\n" +
                        "                        AND P.TID = T.ProductID\n" +
                        "where M.IsDelete = 0\n" +
                        "  and M.Customer = ?1\n" +
                        "  and date(substr(M.SaleDateTime, 1, 10)) >= date(substr(?2, 1, 10))";

                sqArgs = new String[]{customerId, targetDate};
            }else if (defaultFillConfig4Sell.ByMonths > 0){
                // Same query as ByDays; only the cutoff comes from the months-based calendar.
                String targetDate = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", defaultFillConfig4Sell.getTargetCalendarByMonths());
                sql = "" +
                        "select distinct P.SKU\n" +
                        "from MS31_SaleNote M\n" +
                        "         inner join TS09_SaleNoteDetail T\n" +
                        "                    ON T.IsDelete = 0\n" +
                        "                        AND T.SaleNoteID = M.TID\n" +
                        "         inner join MS06_Product P\n" +
                        "                    ON P.IsDelete = 0\n" +
                        "                        AND P.IsEnabled = 1\n" +
                        "                        AND P.TID = T.ProductID\n" +
                        "where M.IsDelete = 0\n" +
                        "  and M.Customer = ?1\n" +
                        "  and date(substr(M.SaleDateTime, 1, 10)) >= date(substr(?2, 1, 10))";

                sqArgs = new String[]{customerId, targetDate};
            }else {
                // No positive rule means no default SKUs.
                return new ArrayList<>();
            }
            Cursor cursor = DBHelper.getCursorByArgs(sql, sqArgs);
            // Each row gives one SKU string; DISTINCT keeps a SKU from repeating when several
            // notes or lines contain it.
            return DBHelper.getStringList(cursor);
        }

        @Nullable
        public MS31_SaleNoteEntity getItemByVisitId4HongChong(String orderType, String visitId) {
            // The orderType argument is matched against TypeKey, not OrderType, for example 01 for
            // notes from newEntity4Sell; notes with Stauts 3 are skipped.
            String sql = "" +
                    "select *\n" +
                    "from MS31_SaleNote\n" +
                    "where IsDelete = 0\n" +
                    "  and TypeKey = ?1\n" +
                    "  and Stauts <> 3\n" +
                    "  and Visit = ?2;";
            // visitId goes through TextUtils.valueOfNoNull before binding.
            String args[] = {orderType, TextUtils.valueOfNoNull(visitId)};
            // Declared @Nullable, so callers must handle the no-match case.
            return super.getItemByArgs(sql, args);
        }

        public void saveHistory(MS31_SaleNoteEntity entity){
            // Saves the given entity into the history table instead of the main one.
            save(TABLE_NAME_HISTORY, entity);
        }
    }

}
