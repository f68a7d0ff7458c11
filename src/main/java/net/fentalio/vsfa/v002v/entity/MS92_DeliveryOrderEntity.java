/*
 * Represents a row of MS92_DeliveryOrder and gathers the queries built around delivery orders.
 * Each column is a string read and written by name through BaseEntity; some getters use getValue
 * and others getValueNoNull. The constructor presets defaults so a new order starts undeleted and
 * unprinted, with zero totals and OrderType "01". The nested DAO has one instance query backed by
 * a SQL string resource, plus three static queries run directly through DBHelper. These cover the
 * latest order's product counts, today's customers with delivery-type sale notes, and whether a
 * customer has a status-03 order linked to a delivery task.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryExpectedDeliveryDateModel;

public class MS92_DeliveryOrderEntity extends BaseEntity
{
    public static final String TABLE_NAME = "MS92_DeliveryOrder";

    /**
     * getTableName is overridden to give BaseEntityDao2 this table. The static methods below need
     * no DAO instance or Context.
     */
    public static class DAO extends BaseEntityDao2<MS92_DeliveryOrderEntity>
    {

        public DAO(Context context)
        {
            super(context);
        }

        @Override
        public String getTableName() {
            // Overrides BaseEntityDao2's table-name method with MS92_DeliveryOrder.
            return MS92_DeliveryOrderEntity.TABLE_NAME;
        }

        public List<MS92_DeliveryOrderEntity> getDeliveryOrdersForCustomer(String customerID){
            // The SQL comes from the string resource sql_get_delivery_orders_for_customer.
            // customerID is bound as its only argument and passed unchanged, not through
            // valueOfNoNull as in the static queries.
            return getList(R.string.sql_get_delivery_orders_for_customer,new Object[]{customerID});
        }

        /**
         * Works on the customer's most recent live delivery order, chosen by the latest
         * MakerDateTime. customerID is bound unchanged.
         */
        public static Map<String,String> getLastSalesPidStatusAndCountMap(String customerID){
            // Each live detail row of that order yields a key of ProductID followed directly by
            // the StockSatus column, with Count as the value. For example, ProductID "P7" with
            // status "02" and Count "5" gives "P702" with "5". distinct drops repeated key and
            // count pairs, and callers must build keys the same way to look them up.
            final Cursor cursorByArgs = DBHelper.getCursorByArgs("select distinct T.ProductID || T.StockSatus AS PidAndStatus, T.Count\n" +
                    "from MS92_DeliveryOrder M\n" +
                    "         INNER JOIN TS34_DeliveryOrderDetail T\n" +
                    "                    ON T.IsDelete = 0\n" +
                    "                        AND T.OrderID = M.TID\n" +
                    "WHERE M.IsDelete = 0\n" +
                    "  AND M.TID = (\n" +
                    "    select tid\n" +
                    "    from MS92_DeliveryOrder\n" +
                    "    where IsDelete = 0\n" +
                    "      AND CustomerId = ?1\n" +
                    "    order by MakerDateTime desc\n" +
                    "    limit 1)\n" +
                    ";\n", new String[]{customerID});
            // When the customer has no live order, the subquery finds nothing and the cursor has
            // no rows.
            return DBHelper.getStringMap(cursorByArgs);
        }

        /**获取今日在指定工作模板下有配送类销售单的客户ID列表*/
        public static @NonNull List<String> getTodayDeliveredCustomerIdList(String workTemplateID){
            // Returns distinct customer IDs from live work records under the given template that a
            // sale note with TypeKey '02' references through its Visit column, restricted to sale
            // notes whose SaleDate falls on the current date. Both SaleDate and the clock value
            // are cut to their first 10 characters before date(), so only the date part is
            // compared and any time portion is ignored.
            return DBHelper.getStringList(DBHelper.getCursorByArgs("select distinct w.CustomerID\n" +
                    "from MS31_SaleNote S\n" +
                    "         inner join MS140_WorkRecord w\n" +
                    "                    on w.IsDelete = 0\n" +
                    "                        and w.TID = s.Visit\n" +
                    "                        and w.WorkTemplateID = ?1\n" +
                    "where s.TypeKey = '02'\n" +
                    "  and date(substr(s.SaleDate, 1, 10)) = date(substr(?2, 1, 10));",new String[]
                    {TextUtils.valueOfNoNull(workTemplateID),VSfaInnerClock.getCurrentDateTime4DB()}
            ));
        }

        /**
         * 判断该客户是否存在状态为03且已关联配送任务的配送单
         */
        public static boolean isNeedDelivery(String customerID){
            // A blank or whitespace-only ID returns false without querying.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(customerID)){
                return false;
            }
            // True when at least one chain joins: a live delivery order for this customer, the
            // customer enabled, undeleted and in category '02', a live status row with key '03',
            // and a live link in RS49_DeliveryTask_DeliveryOrder. Only existence matters: limit 1
            // stops at the first match, and the returned customer TID is only tested for being
            // non-null.
            return DBHelper.getStringByArgs("SELECT C.TID\n" +
                    "FROM MS92_DeliveryOrder AS MS92\n" +
                    "         INNER JOIN MS07_Customer AS C\n" +
                    "                    ON C.IsDelete = 0\n" +
                    "                        AND C.IsEnabled = 1\n" +
                    "                        AND C.CustormerCategoryKey = \'02\'\n" +
                    "                        AND C.TID = MS92.CustomerID\n" +
                    "         INNER JOIN MS93_DeliveryOrderStatus AS MS93\n" +
                    "                    ON MS93.IsDelete = 0\n" +
                    "                        AND MS93.DeliveryOrderID = MS92.TID\n" +
                    "                        AND MS93.OrderStatusKey = \'03\'\n" +
                    "         INNER JOIN RS49_DeliveryTask_DeliveryOrder AS RS49\n" +
                    "                    ON RS49.IsDelete = 0\n" +
                    "                        AND RS49.DeliveryOrderID = MS92.TID\n" +
                    "WHERE MS92.IsDelete = 0\n" +
                    "  AND MS92.CustomerID = ?1\n" +
                    "limit 1;",new String[]{TextUtils.valueOfNoNull(customerID)})!=null;
        }
    }

    /**
     * A plain Java field, not a column set through setValue. Each entity gets its own model
     * instance, and subclasses inherit it.
     */
    public DeliveryExpectedDeliveryDateModel ExpectedDeliveryDateModel = new DeliveryExpectedDeliveryDateModel();

    //region    AccountID
    public String getAccountID() {
        // Read with getValue rather than getValueNoNull, as are CustomerID, DealerID, IsDelete,
        // OrderStatusKey and several others here. Callers should not assume every getter in this
        // class treats missing values the same way.
        return this.getValue("AccountID");
    }

    public void setAccountID(String value) {
        this.setValue("AccountID", value);
    }
    //endregion

    //region    ApplyAccountID
    public String getApplyAccountID() {
        return this.getValueNoNull("ApplyAccountID");
    }

    public void setApplyAccountID(String value) {
        this.setValue("ApplyAccountID", value);
    }
    //endregion

    //region    ApplyDateTime
    public String getApplyDateTime() {
        return this.getValueNoNull("ApplyDateTime");
    }

    public void setApplyDateTime(String value) {
        this.setValue("ApplyDateTime", value);
    }
    //endregion

    //region    ApplyPersonID
    public String getApplyPersonID() {
        return this.getValueNoNull("ApplyPersonID");
    }

    public void setApplyPersonID(String value) {
        this.setValue("ApplyPersonID", value);
    }
    //endregion

    //region    ApplyPersonName
    public String getApplyPersonName() {
        return this.getValueNoNull("ApplyPersonName");
    }

    public void setApplyPersonName(String value) {
        this.setValue("ApplyPersonName", value);
    }
    //endregion

    //region    AuditAccountID
    public String getAuditAccountID() {
        return this.getValueNoNull("AuditAccountID");
    }

    public void setAuditAccountID(String value) {
        this.setValue("AuditAccountID", value);
    }
    //endregion

    //region    AuditDateTime
    public String getAuditDateTime() {
        return this.getValueNoNull("AuditDateTime");
    }

    public void setAuditDateTime(String value) {
        this.setValue("AuditDateTime", value);
    }
    //endregion

    //region    AuditPersonID
    public String getAuditPersonID() {
        return this.getValueNoNull("AuditPersonID");
    }

    public void setAuditPersonID(String value) {
        this.setValue("AuditPersonID", value);
    }
    //endregion

    //region    CustomerID
    public String getCustomerID() {
        return this.getValue("CustomerID");
    }

    public void setCustomerID(String value) {
        this.setValue("CustomerID", value);
    }
    //endregion

    //region    CustomerName
    public String getCustomerName() {
        return this.getValue("CustomerName");
    }

    public void setCustomerName(String value) {
        this.setValue("CustomerName", value);
    }
    //endregion

    //region    DataVersion
    public String getDataVersion() {
        return this.getValueNoNull("DataVersion");
    }

    public void setDataVersion(String value) {
        this.setValue("DataVersion", value);
    }
    //endregion

    //region    DealerID
    public String getDealerID() {
        return this.getValue("DealerID");
    }

    public void setDealerID(String value) {
        this.setValue("DealerID", value);
    }
    //endregion

    //region    DeliveryAccountID
    public String getDeliveryAccountID() {
        return this.getValue("DeliveryAccountID");
    }

    public void setDeliveryAccountID(String value) {
        this.setValue("DeliveryAccountID", value);
    }
    //endregion

    //region    DeliveryFactory
    public String getDeliveryFactory() {
        return this.getValueNoNull("DeliveryFactory");
    }

    public void setDeliveryFactory(String value) {
        this.setValue("DeliveryFactory", value);
    }
    //endregion

    //region    DeliveryMoney
    public String getDeliveryMoney() {
        return this.getValueNoNull("DeliveryMoney");
    }

    public void setDeliveryMoney(String value) {
        this.setValue("DeliveryMoney", value);
    }
    //endregion

    //region    DeliveryOrderDate
    public String getDeliveryOrderDate() {
        // The constructor sets this to null, as it does OrderDate and REQDeliverDate.
        return this.getValueNoNull("DeliveryOrderDate");
    }

    public void setDeliveryOrderDate(String value) {
        this.setValue("DeliveryOrderDate", value);
    }
    //endregion

    //region    DeliveryTakeGoodMode
    public String getDeliveryTakeGoodMode() {
        return this.getValueNoNull("DeliveryTakeGoodMode");
    }

    public void setDeliveryTakeGoodMode(String value) {
        this.setValue("DeliveryTakeGoodMode", value);
    }
    //endregion

    //region    Discount
    public String getDiscount() {
        return this.getValue("Discount");
    }

    public void setDiscount(String value) {
        this.setValue("Discount", value);
    }
    //endregion

    //region    ERPNumber
    public String getERPNumber() {
        return this.getValueNoNull("ERPNumber");
    }

    public void setERPNumber(String value) {
        this.setValue("ERPNumber", value);
    }
    //endregion

    //region    FailedTypeKey
    public String getFailedTypeKey() {
        return this.getValueNoNull("FailedTypeKey");
    }

    public void setFailedTypeKey(String value) {
        this.setValue("FailedTypeKey", value);
    }
    //endregion

    //region    InvoiceType
    public String getInvoiceType() {
        return this.getValueNoNull("InvoiceType");
    }

    public void setInvoiceType(String value) {
        this.setValue("InvoiceType", value);
    }
    //endregion

    //region    IsAssigned
    public String getIsAssigned() {
        return this.getValueNoNull("IsAssigned");
    }

    public void setIsAssigned(String value) {
        this.setValue("IsAssigned", value);
    }
    //endregion

    //region    IsDelete
    public String getIsDelete() {
        // The constructor sets IsDelete to "0", so a new entity starts undeleted.
        return this.getValue("IsDelete");
    }

    public void setIsDelete(String value) {
        this.setValue("IsDelete", value);
    }
    //endregion

    //region    IsOut
    public String getIsOut() {
        return this.getValueNoNull("IsOut");
    }

    public void setIsOut(String value) {
        this.setValue("IsOut", value);
    }
    //endregion

    //region    IsPrint
    public String getIsPrint() {
        // The constructor sets IsPrint to "0".
        return this.getValue("IsPrint");
    }

    public void setIsPrint(String value) {
        this.setValue("IsPrint", value);
    }
    //endregion

    //region    IsSince
    public String getIsSince() {
        return this.getValueNoNull("IsSince");
    }

    public void setIsSince(String value) {
        this.setValue("IsSince", value);
    }
    //endregion

    //region    IsUrgent
    public String getIsUrgent() {
        return this.getValueNoNull("IsUrgent");
    }

    public void setIsUrgent(String value) {
        this.setValue("IsUrgent", value);
    }
    //endregion

    //region    MakerAccountID
    public String getMakerAccountID() {
        return this.getValue("MakerAccountID");
    }

    public void setMakerAccountID(String value) {
        this.setValue("MakerAccountID", value);
    }
    //endregion

    //region    MakerDateTime
    public String getMakerDateTime() {
        // The same MakerDateTime column is what getLastSalesPidStatusAndCountMap sorts on to pick
        // a customer's latest order.
        return this.getValue("MakerDateTime");
    }

    public void setMakerDateTime(String value) {
        this.setValue("MakerDateTime", value);
    }
    //endregion

    //region    MakerPersonName
    public String getMakerPersonName() {
        return this.getValue("MakerPersonName");
    }

    public void setMakerPersonName(String value) {
        this.setValue("MakerPersonName", value);
    }
    //endregion

    //region    OrderCategory
    public String getOrderCategory() {
        return this.getValueNoNull("OrderCategory");
    }

    public void setOrderCategory(String value) {
        this.setValue("OrderCategory", value);
    }
    //endregion

    //region    OrderDate
    public String getOrderDate() {
        return this.getValue("OrderDate");
    }

    public void setOrderDate(String value) {
        this.setValue("OrderDate", value);
    }
    //endregion

    //region    OrderNumber
    public String getOrderNumber() {
        return this.getValueNoNull("OrderNumber");
    }

    public void setOrderNumber(String value) {
        this.setValue("OrderNumber", value);
    }
    //endregion

    //region    OrderSource
    public String getOrderSource() {
        return this.getValue("OrderSource");
    }

    public void setOrderSource(String value) {
        this.setValue("OrderSource", value);
    }
    //endregion

    //region    OrderStatus
    public String getOrderStatus() {
        return this.getValueNoNull("OrderStatus");
    }

    public void setOrderStatus(String value) {
        this.setValue("OrderStatus", value);
    }
    //endregion

    //region    OrderStatusKey
    public String getOrderStatusKey() {
        // This key is the value that isSingleBack compares with "03" and that getOrderStatusName
        // converts.
        return this.getValue("OrderStatusKey");
    }

    public void setOrderStatusKey(String value) {
        this.setValue("OrderStatusKey", value);
    }


    public String getOrderStatusName() {
        // Passes the key exactly as getOrderStatusKey returns it to OrderStatus.getOrderStatusName
        // and returns that result.
        return OrderStatus.getOrderStatusName(getOrderStatusKey());
    }
    //endregion

    //region    OrderType
    public String getOrderType() {
        // The constructor defaults this to "01".
        return this.getValueNoNull("OrderType");
    }

    public void setOrderType(String value) {
        this.setValue("OrderType", value);
    }
    //endregion

    //region    ParentOrderID
    public String getParentOrderID() {
        return this.getValueNoNull("ParentOrderID");
    }

    public void setParentOrderID(String value) {
        this.setValue("ParentOrderID", value);
    }
    //endregion

    //region    PersonID
    public String getPersonID() {
        return this.getValue("PersonID");
    }

    public void setPersonID(String value) {
        this.setValue("PersonID", value);
    }
    //endregion

    //region    PersonName
    public String getPersonName() {
        return this.getValue("PersonName");
    }

    public void setPersonName(String value) {
        this.setValue("PersonName", value);
    }
    //endregion

    //region    Price
    public String getPrice() {return this.getValue("Price");}
    //endregion


    //region    Privilege
    public String getPrivilege() {
        // The constructor defaults Privilege to "0".
        return this.getValueNoNull("Privilege");
    }

    public void setPrivilege(String value) {
        this.setValue("Privilege", value);
    }
    //endregion

    //region    ProductName
    public String getProductName() {return this.getValue("ProductName");}
    //endregion

    //region    ProductUnit
    public String getProductUnit() {return this.getValue("ProductUnit");}
    //endregion

    //region    REQDeliverDate
    public String getREQDeliverDate() {
        return this.getValue("REQDeliverDate");
    }

    public void setREQDeliverDate(String value) {
        this.setValue("REQDeliverDate", value);
    }
    //endregion

    //region    ReceiveID
    public String getReceiveID() {
        return this.getValueNoNull("ReceiveID");
    }

    public void setReceiveID(String value) {
        this.setValue("ReceiveID", value);
    }
    //endregion

    //region    Remark
    public String getRemark() {
        return this.getValue("Remark");
    }

    public void setRemark(String value) {
        this.setValue("Remark", value);
    }
    //endregion

    //region    Receivable
    public void setReceivable(String value) {
        // Receivable has only a setter in this class; the constructor uses it to start the value
        // at "0".
        this.setValue("Receivable", value);
    }
    //endregion

    //region    SingleBackRemark
    public String getSingleBackRemark() {
        return this.getValueNoNull("SingleBackRemark");
    }

    public void setSingleBackRemark(String value) {
        this.setValue("SingleBackRemark", value);
    }
    //endregion

    //region    StatusKey
    public String getStatusKey() {
        return this.getValueNoNull("StatusKey");
    }

    public void setStatusKey(String value) {
        this.setValue("StatusKey", value);
    }
    //endregion

    //region    TID
    public String getTID() {
        // The constructor sets TID to null, so any identifier comes from a later setTID call.
        return this.getValueNoNull("TID");
    }

    public void setTID(String value) {
        this.setValue("TID", value);
    }
    //endregion

    //region    TotalSum
    public String getTotalSum() {
        // TotalSum starts at "0" while TotalSumByD starts null, so the two can differ on a fresh
        // order.
        return this.getValue("TotalSum");
    }

    public void setTotalSum(String value) {
        this.setValue("TotalSum", value);
    }
    //endregion

    //region    TotalSumByD
    public String getTotalSumByD() {
        return this.getValue("TotalSumByD");
    }

    public void setTotalSumByD(String value) {
        this.setValue("TotalSumByD", value);
    }
    //endregion

    //region    VisitID
    public String getVisitID() {
        return this.getValue("VisitID");
    }

    public void setVisitID(String value) {
        this.setValue("VisitID", value);
    }
    //endregion

    //region    WarehouseID
    public String getWarehouseID() {
        return this.getValue("WarehouseID");
    }

    public void setWarehouseID(String value) {
        this.setValue("WarehouseID", value);
    }
    //endregion

    //region    WarehouseName
    public String getWarehouseName() {
        return this.getValue("WarehouseName");
    }

    public void setWarehouseName(String value) {
        this.setValue("WarehouseName", value);
    }
    //endregion

    public  MS92_DeliveryOrderEntity(){
        // Presets IsDelete, IsPrint, TotalSum, Receivable and Privilege to "0", OrderType to "01",
        // and the other listed columns to null. Columns not listed here are left untouched.
        // MS92_DeliveryOrderEntityOfDiaoHui runs these same defaults through this constructor.
        setTID(null);
        setIsDelete("0");
        setOrderNumber(null);
        setIsPrint("0");
        setAccountID(null);
        setPersonID(null);
        setCustomerID(null);
        setCustomerName(null);
        setDealerID(null);
        setDiscount(null);
        setRemark(null);
        setOrderDate(null);
        setDeliveryOrderDate(null);
        setREQDeliverDate(null);
        setTotalSum("0");
        setTotalSumByD(null);
        setReceivable("0");
        setPrivilege("0");
        setOrderType("01");
    }



    public  boolean isSingleBack(){
        // Any key other than "03", including null or empty, counts as single-back. The literal is
        // placed first so that a null key cannot throw.
        return !"03".equals(this.getOrderStatusKey());
    }

}
