/*
 * Loads one customer's stock report detail and regroups its flat rows into SKU, then lot, then
 * unit. initModelAsync first reads the name, time and total amount from the bundle. It then calls
 * the ReportStockDetail action with the customer ID and turns the rows into ProductSKU entries,
 * keyed by SKU, product status and use type, in order of first appearance. Each row adds one
 * ProductUnit to the lot that has its lot number. The save and restore hooks are empty.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

public class ReportProductStockListDetailModel implements IBaseModel {

    /** 通过intent.putExtra(EXTRA_KEY_STR_TABLE_TID,tid)方式传递客户ID */
    public static final String EXTRA_KEY_STR_TABLE_TID = "TID";
    /** 通过intent.putExtra(EXTRA_KEY_STR_TABLE_TIME,time)方式传递时间 */
    public static final String EXTRA_KEY_STR_TABLE_TIME = "TIME";
    /** 通过intent.putExtra(EXTRA_KEY_STR_TABLE_TOTAL_AMOUNT,TotalAmount)方式传递总金额 */
    public static final String EXTRA_KEY_STR_TABLE_TOTAL_AMOUNT = "TOTAL_AMOUNT";
    /** 通过intent.putExtra(EXTRA_KEY_STR_TABLE_NAME,name)方式传递客户名称 */
    public static final String EXTRA_KEY_STR_TABLE_NAME = "NAME";

    private String mCustomerName;
    /**
     * Stays null unless the response holds at least one detail row.
     */
    private List<ProductSKU> mDataDetails;
    private String mDateTime;
    /**
     * Read only from the TOTAL_AMOUNT extra; the response is not used for it.
     */
    private String mTotalAmount;

    public String getCustomerName() {
        return mCustomerName;
    }
    public List<ProductSKU> getDataDetails() {
        return mDataDetails;
    }
    public String getDateTime() {
        return mDateTime;
    }
    public String getTotalAmount() {return mTotalAmount;}

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {}
    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {}

    @Override
    public void initModelAsync(@NonNull Bundle intent) throws Exception {
        mCustomerName = intent.getString(EXTRA_KEY_STR_TABLE_NAME);
        mDateTime = intent.getString(EXTRA_KEY_STR_TABLE_TIME);
        mTotalAmount = intent.getString(EXTRA_KEY_STR_TABLE_TOTAL_AMOUNT);
        ApiResponse response = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("StockMgt.ReportStock.ReportStockDetail")
                .addRequestParams("Version", "200512")
                .addRequestParams("CustomerID", intent.getString(EXTRA_KEY_STR_TABLE_TID))
                .request(ApiResponse.class);
        // A null response, null Data or an empty list leaves mDataDetails null, and the customer
        // name, time and total stay set.
        if (response != null && response.Data != null && response.Data.getApiResponseDataDetailList() != null
                && !response.Data.getApiResponseDataDetailList().isEmpty()) {
            List<ApiResponseDataDetail> apiResponseDataDetailList = response.Data.getApiResponseDataDetailList();
            this.mDataDetails = new ArrayList<>(apiResponseDataDetailList.size());
            // A LinkedHashMap keeps the SKUs in the order they first appear in the response.
            Map<String, ProductSKU> productSKUMap = new LinkedHashMap<>();
            for(ApiResponseDataDetail detail:apiResponseDataDetailList){
                // The key is a plain string concatenation, so a null part adds the text "null";
                // e.g. SKU "P1", status "01" and use type "A" give "P101A".
                String skuKey = detail.SKU+detail.ProductStatusKey+detail.UseTypeKey;
                ProductSKU productSKU = productSKUMap.get(skuKey);
                if(productSKU==null){
                    productSKU = new ProductSKU();
                    productSKU.SKU = detail.SKU;
                    productSKU.StockStatusKey = detail.ProductStatusKey;
                    productSKU.UseTypeKey = detail.UseTypeKey;
                    productSKUMap.put(skuKey,productSKU);
                    // A new entry takes its name from its first row.
                    productSKU.SKUName = detail.ProductName;
                }
                // Rows with IsSku "1" also overwrite the name, so the last such row sets it. Both
                // branches add the unit in the same way.
                if("1".equalsIgnoreCase(detail.IsSku)){
                    productSKU.SKUName = detail.ProductName;
                    // Rows are grouped by lot number; a null lot number is a valid HashMap key, so
                    // all rows without one share a single lot.
                    ProductLot lot = productSKU.getExistOrNewLot(detail.LotNumber);
                    lot.Units.add(new ProductUnit(detail.ProductUnitName,detail.ProductCount,detail.Price));
                }else{
                    ProductLot lot = productSKU.getExistOrNewLot(detail.LotNumber);
                    lot.Units.add(new ProductUnit(detail.ProductUnitName,detail.ProductCount,detail.Price));
                }
            }
            // Copies the grouped SKUs into the list in first-appearance order.
            mDataDetails.addAll(productSKUMap.values());
        }
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }

    public static class ApiResponseData {
        List<ApiResponseDataDetail> DeliveredDetail;
        /**
         * Returns the DeliveredDetail list as it is, which may be null.
         */
        public List<ApiResponseDataDetail> getApiResponseDataDetailList(){return DeliveredDetail;}
    }

    public static class ApiResponseDataDetail {
        public String IsSku;
        public String LotNumber;//批次号
        public String ProductName;
        public String ProductStatusKey;
        public String ProductStatusName;
        public String UseTypeKey;//使用类型
        public String ProductCount;//数量
        public String ProductUnitName;
        public String SKU;
        public String Price;
    }

    public static class ProductSKU{
        public String StockStatusKey;
        public String UseTypeKey;
        public String SKU;
        public String SKUName;
        /** key为ProductLot.LotNumber */
        private Map<String, ProductLot> mLotAndItemMap = new HashMap<>();
        public ProductLot getExistOrNewLot(String lotNumber) {
            ProductLot temp = mLotAndItemMap.get(lotNumber);
            if(temp == null){
                temp  = new ProductLot(lotNumber);
                mLotAndItemMap.put(lotNumber,temp);
            }
            return temp;
        }
        /**
         * Returns a new list on each call, so changing it does not alter the SKU's lots.
         */
        public List<ProductLot> getLots(){
            return new ArrayList<>(mLotAndItemMap.values());
        }
    }
    public static class ProductLot{
        public String LotNumber;
        /**
         * Units are added in response order and are never removed.
         */
        public final List<ProductUnit> Units = new ArrayList<>();
        public ProductLot(String lotNumber) {
            LotNumber = lotNumber;
        }
        public CharSequence getLot() {
            // A null lot number is passed through valueOfNoNull before display.
            return TextUtils.valueOfNoNull(LotNumber);
        }
    }
    public static class ProductUnit{
        /**
         * Every field is kept as the string received; Price is stored here but not shown by the
         * detail screen.
         */
        public String UnitName;
        public String Count;
        public String Price;
        public ProductUnit(String productUnitName, String productCount, String price) {
            this.UnitName = productUnitName;
            this.Count = productCount;
            this.Price = price;
        }
    }
}
