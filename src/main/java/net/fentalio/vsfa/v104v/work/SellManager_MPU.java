/*
 * Keeps the draft of one sales visit as keyed values in a store the base class opens under the
 * name "SellData_MPU": customer, visit, order type, remark, total, an error list, and two product
 * lists (sale and return-goods) held as JSON. Each setter removes its key when given null, empty
 * or blank input, and commits either way. save reads the values back. It first writes a
 * return-goods header (MS118) with its TS44 lines, then one sale note (MS31) whose TS09 lines come
 * from both lists, and queues every saved record for upload under the visit record ID. check only
 * hands back whatever error list was stored earlier.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.entity.MS06_Product_Entity;
import net.fentalio.vsfa.v104v.work.entity.OrderGoodsDetailEntity_TS44;
import net.fentalio.vsfa.v104v.work.entity.OrderGoodsEntity_MS118;
import net.fentalio.vsfa.v104v.work.entity.SaleNoteDetailEntity_TS09;
import net.fentalio.vsfa.v104v.work.entity.SaleNoteEntity_MS31;

public class SellManager_MPU extends WorkBaseStateManager{
    /**
     * These strings are the keys in the store, so changing one leaves values saved under the old
     * key unreadable.
     */
    private static final String SP_KEY_CUSTOMER_ID = "SP_KEY_CUSTOMER_ID";//客户ID
    private static final String SP_KEY_VISIT_ID = "SP_KEY_VISIT_ID";//拜访ID
    private static final String SP_KEY_CUSTOMER_NAME = "SP_KEY_CUSTOMER_NAME";//客户名称
    private static final String SP_KEY_REMARK = "Remark";//开单备注
    private static final String SP_KEY_TOTAL = "今日销售总金额";//开单总金额
    private static final String SP_KEY_ERROR_LIST = "错误信息";
    private static final String SP_KEY_SELL_DATA_DETAIL = "销售商品数据";
    private static final String SP_KEY_AlSO_DATA_DETAIL = "还货商品数据";

    @Override
    public List<String> check(final Context context, Bundle param) {
        // Ignores both arguments and returns the stored list unchanged, which is null when there
        // are no errors.
        return getErrorList();
    }

    // [s] AlsoList
    @NonNull
    public List<OrderDetailProductEntity_MPU> getAlsoDataAndDetail() {
        // A missing key gives a null JSON string. An empty LinkedList is passed as the third
        // argument, which the @NonNull contract relies on when nothing is stored.
        String json = getString(SP_KEY_AlSO_DATA_DETAIL, null);
        return JsonUtils.fromJson(json, new TypeToken<ArrayList<OrderDetailProductEntity_MPU>>() {
        }.getType(), new LinkedList<OrderDetailProductEntity_MPU>());
    }

    public void setAlsoDataAndDetail(List<OrderDetailProductEntity_MPU> params) {
        // A null or empty list removes the key instead of storing an empty JSON array, so the
        // getter falls back to its default.
        if(params == null || params.isEmpty()){
            remove(SP_KEY_AlSO_DATA_DETAIL);
        }else{
            String json = JsonUtils.toJson(params);
            putString(SP_KEY_AlSO_DATA_DETAIL, json);
        }
        commit();
    }
    // [e] AlsoList

    // [s] CustomID
    /**
     * 获取本次营销客户Id
     *
     * @return Id
     */
    public String getCustomerID() {
        return getString(SP_KEY_CUSTOMER_ID, "");
    }

    /**
     * 设置本次营销客户Id
     *
     * @param customerID Id
     */
    public void setCustomerID(String customerID) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerID)) {
            remove(SP_KEY_CUSTOMER_ID).commit();
            return;
        }
        putString(SP_KEY_CUSTOMER_ID, customerID).commit();
    }
    // [e] CustomID

    public SellManager_MPU(String loginID) {
        // Both constructors name the same store, "SellData_MPU"; this one also hands the login ID
        // to the base class.
        super(loginID, "SellData_MPU");
    }

    public SellManager_MPU() {
        super("SellData_MPU");
    }

    // [s] CustomName
    /**
     * 获取本次营销客户名称
     *
     * @return 名称
     */
    public String getCustomerName() {
        return getString(SP_KEY_CUSTOMER_NAME, "");
    }

    /**
     * 设置本次营销客户名称
     *
     * @param customerName 名称
     */
    public void setCustomerName(String customerName) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerName)) {
            remove(SP_KEY_CUSTOMER_NAME).commit();
            return;
        }
        putString(SP_KEY_CUSTOMER_NAME, customerName).commit();
    }
    // [e] CustomName

    // [s] OrderType
    //开单类型，默认01
    @NonNull
    public String getOrderType() {
        // Reads "01" until a non-blank type is set. Setting a blank value removes the key, which
        // brings the default back.
        return getString("OrderType", "01");
    }

    public void setOrderType(@Nullable String val) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(val))
            remove("OrderType");
        else
            putString("OrderType", val);
        commit();
    }
    // [e] OrderType

    // [s] Remark
    public String getRemark() {
        return getString(SP_KEY_REMARK, "");
    }

    public void setRemark(String remark) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(remark)) {
            remove(SP_KEY_REMARK);
        } else {
            putString(SP_KEY_REMARK, remark);
        }
        commit();
    }
    // [e] Remark

    // [s] Total
    public String getTotalAmount() {
        String sValue = getString(SP_KEY_TOTAL, null);
        // The value passes through NumberUtils.getPrice both when written and when read; when the
        // key is absent, null is what gets passed in.
        return NumberUtils.getPrice(sValue);
    }

    public void setTotalAmount(String total) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(total)) {
            remove(SP_KEY_TOTAL);
        } else {
            putString(SP_KEY_TOTAL, NumberUtils.getPrice(total));
        }
        commit();
    }
    // [e] Total

    // [s] VisitID
    public String getVisitID() {
        return getString(SP_KEY_VISIT_ID, "");
    }

    public void setVisitID(String VisitID) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(VisitID)) {
            remove(SP_KEY_VISIT_ID).commit();
            return;
        }
        putString(SP_KEY_VISIT_ID, VisitID).commit();
    }
    // [e] VisitID

    // [s] ErrorInfo
    public List<String> getErrorList() {
        String sValue = getString(SP_KEY_ERROR_LIST, null);
        // A missing or blank value, or one that parses to an empty list, gives null rather than an
        // empty list, so callers must check for null.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(sValue)) {
            return null;
        }
        List<String> ret = JsonUtils.fromJson(sValue, new TypeToken<ArrayList<String>>() {
        }.getType());
        if (ret == null || ret.isEmpty()) {
            return null;
        }
        return ret;
    }

    public void setErrorList(List<String> errorList) {
        if (errorList == null || errorList.isEmpty()) {
            remove(SP_KEY_ERROR_LIST).commit();
            return;
        }
        putString(SP_KEY_ERROR_LIST, JsonUtils.toJson(errorList)).commit();
    }
    // [e] ErrorInfo

    // [s] SellList
    @NonNull
    public List<OrderDetailProductEntity_MPU> getSaleDataAndDetail() {
        String json = getString(SP_KEY_SELL_DATA_DETAIL, null);
        return JsonUtils.fromJson(json, new TypeToken<ArrayList<OrderDetailProductEntity_MPU>>() {
        }.getType(), new LinkedList<OrderDetailProductEntity_MPU>());
    }

    public void setSaleDataAndDetail(List<OrderDetailProductEntity_MPU> params) {
        if(params == null || params.isEmpty()){
            remove(SP_KEY_SELL_DATA_DETAIL);
        }else{
            String json = JsonUtils.toJson(params);
            putString(SP_KEY_SELL_DATA_DETAIL, json);
        }
        commit();
    }
    // [e] SellList

    @Override
    public Boolean save(Context context, Bundle param) throws Exception {
        //保存订货单
        String visitRecordID = getVisitRecordID(param);
        // The return-goods order is written before the sale note. An exception from the first call
        // propagates before the second runs, and true is returned only when neither throws.
        saveMS118AndTS44List(context, visitRecordID);
        saveMS31AndTS09(context, visitRecordID);
        return true;
    }

    private void saveMS118AndTS44List(Context context, String visitRecordID) throws Exception {

        // Only the return-goods list feeds this order. An empty list means no header, no lines and
        // no upload task.
        List<OrderDetailProductEntity_MPU> orderDetailProductEntity_mpus = getAlsoDataAndDetail();
        if (orderDetailProductEntity_mpus.isEmpty()) {
            return;
        }

        OrderGoodsEntity_MS118 entityMS118 = OrderGoodsEntity_MS118.getEntity();
        // The header is fixed to use type "07" (return goods) and a total of "0.00", whatever the
        // line prices are.
        entityMS118.setUseTypeKey("07");       //07：还货
        entityMS118.setCustomerID(getCustomerID());
        entityMS118.setCustomerName(getCustomerName());
        entityMS118.setVisitID(getVisitID());
        entityMS118.setTotalSum("0.00");
        entityMS118.setVehicleID(VSfaConfig.getVehicleID(VSfaApplication.getInstance()));

        List<OrderGoodsDetailEntity_TS44> listTS44 = new LinkedList<>();

        for (OrderDetailProductEntity_MPU orderDetailProduct : orderDetailProductEntity_mpus) {
            for (OrderUseTypeDetailProduct_MPU orderUseTpeDetailProduct_mpu : orderDetailProduct.getSubItems()) {
                for (ProductUnit orderUnit : orderUseTpeDetailProduct_mpu.getUnits()) {
                    // Each unit's count is converted with a default of 0, and any unit whose count
                    // comes out as 0 produces no detail line.
                    int productCount = Utils.obj2int(orderUnit.getProductCount(), 0);
                    if (productCount == 0) {
                        continue;
                    }

                    OrderGoodsDetailEntity_TS44 entityTS44 = OrderGoodsDetailEntity_TS44.getEntity();
                    // Every line carries the header's TID as its parent key, which is why the
                    // header entity is built before the loops.
                    entityTS44.setOrderGoodsID(entityMS118.getTID());
                    entityTS44.setProductName(orderUnit.getProductName());
                    entityTS44.setProductID(orderUnit.getProductID());
                    entityTS44.setUnit(orderUnit.getProductUnit());
                    entityTS44.setUseTypeKey(orderUseTpeDetailProduct_mpu.getUseTypeKey());
                    entityTS44.setStockSatus(orderUseTpeDetailProduct_mpu.getStockStatus());
                    entityTS44.setBatch("");
                    entityTS44.setCount(NumberUtils.getInt(productCount));
                    entityTS44.setPrice(NumberUtils.getPrice(orderUnit.getProductPrice()));

                    listTS44.add(entityTS44);
                }
            }
        }

        // If every unit had a zero count, the header is not saved either, so a header is never
        // written without lines.
        if (listTS44.isEmpty()) {
            return;
        }

        // The header is saved before its lines, and upload tasks are queued only after both saves
        // return.
        new OrderGoodsEntity_MS118.DAO(context).save(entityMS118);
        new OrderGoodsDetailEntity_TS44.DAO(context).save(listTS44);

        SyncTaskManager.createUploadData(
                visitRecordID,
                "MS118_OrderGoods",
                entityMS118.getTID());

        // The lines are queued as one upload task keyed by their "TID" column, under the same
        // visit record ID as the header.
        SyncTaskManager.createUploadData(
                visitRecordID,
                "TS44_OrderGoodsDetail",
                "TID",
                listTS44);
    }

    private void saveMS31AndTS09(Context context, String visitRecordID) throws Exception {
        // Sale items come first and return-goods items follow, so return-goods units also appear
        // as lines on the sale note.
        List<OrderDetailProductEntity_MPU> orderDetailProductEntity_mpus = new LinkedList<>();
        //拼接销售数据和还货数据
        orderDetailProductEntity_mpus.addAll(getSaleDataAndDetail());
        orderDetailProductEntity_mpus.addAll(getAlsoDataAndDetail());

        if (orderDetailProductEntity_mpus.isEmpty()) {
            return;
        }

        SaleNoteEntity_MS31 entityMS31 = SaleNoteEntity_MS31.newEntity4Sell();
        entityMS31.setVisit(getVisitID());
        entityMS31.setCustomer(getCustomerID());
        entityMS31.setCustomerName(getCustomerName());
        entityMS31.setWarehouseID(VSfaConfig.getVehicleWarehouseID(VSfaApplication.getInstance()));
        entityMS31.setVechileID(VSfaConfig.getVehicleID(VSfaApplication.getInstance()));
        // The salesperson fields are copied from the account and person values that newEntity4Sell
        // already placed on this entity.
        entityMS31.setSalesAccountID(entityMS31.getAccountID());
        entityMS31.setSalesPersonName(entityMS31.getPersonName());
        entityMS31.setOrderType(getOrderType());
        entityMS31.setRemark(getRemark());

        List<SaleNoteDetailEntity_TS09> listTS09 = new LinkedList<>();

        // The product map is loaded once and passed to every TS09.newEntity call, which avoids a
        // lookup per line.
        Map<String, MS06_Product_Entity> productMap = new MS06_Product_Entity.Dao(mContext).getAllProductMap();

        BigDecimal totalSum = new BigDecimal(0);
        for (OrderDetailProductEntity_MPU orderDetailProduct : orderDetailProductEntity_mpus) {
            // The rank restarts at 0 for each product entry and grows only when a line is actually
            // created. For example, units with counts 2, 0 and 5 get ranks 0 and 1.
            int rank = 0;
            for (OrderUseTypeDetailProduct_MPU orderUseTpeDetailProduct_mpu : orderDetailProduct.getSubItems()) {
                for (ProductUnit orderUnit : orderUseTpeDetailProduct_mpu.getUnits()) {
                    int productCount = Utils.obj2int(orderUnit.getProductCount(), 0);
                    if (productCount == 0) {
                        continue;
                    }

                    SaleNoteDetailEntity_TS09 entityTS09 = SaleNoteDetailEntity_TS09.newEntity(entityMS31.getTID(), productMap, orderUseTpeDetailProduct_mpu, orderUnit, productCount, rank);
                    listTS09.add(entityTS09);
                    // Each line amount is converted with a default of 0 and summed as a
                    // BigDecimal. For example, amounts 12.50 and 3.25 give 15.75 before
                    // NumberUtils.getPrice formats the total.
                    totalSum = totalSum.add(Utils.obj2BigDecimal(entityTS09.getAmount(), 0D));
                    rank++;
                }
            }
        }

        // When no unit has a nonzero count, no sale note is saved or queued.
        if (listTS09.isEmpty()) {
            return;
        }

        // Privilege is "0", so the receivable is the same formatted total. Collection status
        // starts at "0" and verification at "0.00".
        entityMS31.setTotalSum(NumberUtils.getPrice(totalSum));
        entityMS31.setPrivilege("0");
        entityMS31.setReceivable(NumberUtils.getPrice(totalSum));
        entityMS31.setCollectionStauts("0");
        entityMS31.setVerification("0.00");

        // The sale note is saved and queued before its lines, so its TID already has an upload
        // task when the details follow.
        new SaleNoteEntity_MS31.DAO(context).save(entityMS31);
        SyncTaskManager.createUploadData(
                visitRecordID,
                "MS31_SaleNote",
                entityMS31.getTID());

        // The lines are saved through sortSave rather than save, then queued together keyed by
        // their "TID" column.
        new SaleNoteDetailEntity_TS09.DAO(context).sortSave(listTS09);
        SyncTaskManager.createUploadData(
                visitRecordID,
                "TS09_SaleNoteDetail",
                "TID",
                listTS09);
    }
}
