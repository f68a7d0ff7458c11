/*
 * Loads an existing purchase-and-stock-in note from the server and rebuilds the add-screen state
 * from it, so the inherited add model can be used to edit that note. initModelAsync runs the
 * parent's setup first, then fetches the note detail and fills the selected supplier, warehouse,
 * type, date, remark, photos and per-unit counts and prices. When saving, save2server_getParams
 * builds the request from that state. It calls save2server_getParams_getProductList before
 * computing the discount, because that call sets the DTO's TotalAmount.
 */
package net.fentalio.vsfa.v117v.stock.edit;

import android.os.Bundle;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v117v.stock.PurchaseAndStockInBillDetailModel;
import net.fentalio.vsfa.v117v.stock.add.PurchaseAndStockInAddModel;

public class PurchaseAndStockInEditModel extends PurchaseAndStockInAddModel {
    /**
     * 采购入库编辑时,从服务端先读取采购单详情中的服务器端的产品价格
     */
    protected final Map<String,String> mSelectedProductSKUStatusUPidAndPriceMap = new HashMap<>();
    /**
     * The stored price string is passed through NumberUtils.getPrice on the way out, so callers
     * get the same normalised form used when the map was filled.
     */
    public String getSelectedProductPriceBySKUStatusUPid(String productSKUAndStatus01UnitProductTID) {
        return NumberUtils.getPrice(mSelectedProductSKUStatusUPidAndPriceMap.get(productSKUAndStatus01UnitProductTID));
    }
    public void setSelectedProductPriceBySKUStatusUPid(String productSKUAndStatus01UnitProductTID, String Price) {
        mSelectedProductSKUStatusUPidAndPriceMap.put(productSKUAndStatus01UnitProductTID,Price);
    }

    /**
     * Holds the note as loaded from the server; its PurchaseNumber is reused when saving.
     */
    private PurchaseAndStockInBillDetailModel.PurchaseNoteInfo mOldPurchaseNoteDetail;
    /**
     * Taken from the "TID" extra of the incoming bundle.
     */
    private String mPurchaseNoteID;

    @Override
    public void initModelAsync(Bundle savedInstanceState) throws Exception {
        // The parent must run first, because the brand and warehouse lists scanned below are
        // expected to be filled by then.
        super.initModelAsync(savedInstanceState);

        mPurchaseNoteID = savedInstanceState.getString("TID");

        mNeedInputPrice = true;
        PurchaseAndStockInBillDetailModel.ApiResponse result = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<PurchaseAndStockInBillDetailModel.ApiResponse>()
                .setActionName("Purchase.PurchaseNote.PurchaseNoteDetail")
                .addRequestParams("PurchaseNoteID",mPurchaseNoteID)
                .request(PurchaseAndStockInBillDetailModel.ApiResponse.class);


        // If the response or the note detail is missing, the method returns early and the parent's
        // initial state stays as it is.
        if(result == null || result.Data == null || result.Data.PurchaseNoteDetail == null){
            return;
        }

        // Photos are restored only when photo capture is enabled and the note has at least one
        // picture. Each PhotoUrl is mapped to its file path on local storage, and the result
        // replaces mTakedPhotoList.
        if(CM01_LesseeCM.isEnableTakePhoto4PurchaseAndStockIn()
                && result.Data.PurchaseNoteDetail.OrderPics != null && !result.Data.PurchaseNoteDetail.OrderPics.isEmpty()) {
            mTakedPhotoList = new ArrayList<>(result.Data.PurchaseNoteDetail.OrderPics.size());
            for (PurchaseAndStockInBillDetailModel.OrderPic orderPic : result.Data.PurchaseNoteDetail.OrderPics) {
                mTakedPhotoList.add(new PhotoPanelEntity(VSfaConfig.getImageSDFile(orderPic.PhotoUrl).getAbsolutePath()));
            }
        }

        mOldPurchaseNoteDetail = result.Data.PurchaseNoteDetail;

        // Supplier and warehouse are matched by TID, and the first match wins. valueOfNoNull keeps
        // a null TID from throwing. If nothing matches, the selection keeps whatever the parent
        // set.
        for (Brand brand : mBrandList) {
            if(TextUtils.valueOfNoNull(brand.TID).equals(mOldPurchaseNoteDetail.SupplierID)){
                setSelectedBrand(brand);
                break;
            }
        }
        for (Warehouse warehouse : mWarehouseList) {
            if(TextUtils.valueOfNoNull(warehouse.TID).equals(mOldPurchaseNoteDetail.WarehouseID)){
                setSelectedWareHouse(warehouse);
                break;
            }
        }
        mSelectedPurchaseNoteTypeKey = mOldPurchaseNoteDetail.PurchaseNoteTypeKey;
        mSelectedDate = mOldPurchaseNoteDetail.PurchaseDateTime;
        mRemark = mOldPurchaseNoteDetail.Remark;
        if(mOldPurchaseNoteDetail.Details != null)
        for (PurchaseAndStockInBillDetailModel.ProductDetail detail : mOldPurchaseNoteDetail.Details) {
            // Each detail row carries a unit-level ProductID, which is turned back into a SKU
            // through the local database. Rows with no local SKU are logged and skipped, so they
            // will not appear in the saved product list.
            String productSku = ProductSKUEntity.Dao.getSkuByTid(detail.ProductID);
            if(TextUtils.isEmptyOrOnlyWhiteSpace(productSku)) {
                LogEx.w(this.getClass().getSimpleName(),"恢复产品信息时,从本地数据库找不到对应的SKU", "PurchaseNumber=" , mOldPurchaseNoteDetail.PurchaseNumber
                        ,"detail.TID=", detail.TID ,"detail.ProductID=", detail.ProductID,"detail.ProductName=", detail.ProductName);
                continue;
            }
            // Keys append the status "01" and then the unit ProductID. For SKU "A100" and
            // ProductID "P7", the key is "A10001P7", and the SKU list holds "A10001".
            String productSKUAndStatus = productSku + "01";
            // Several units of one SKU share the same entry, so the list is kept free of
            // duplicates.
            if(!mSelectedProductSkuAndStatusList.contains(productSKUAndStatus)){
                mSelectedProductSkuAndStatusList.add(productSKUAndStatus);
            }
            // A missing or unparseable InSum becomes 0, and the save step then leaves that unit
            // out.
            mSelectedProductSKUStatusUPidAndCountMap.put(productSKUAndStatus + detail.ProductID,Utils.obj2int(detail.InSum,0));
            mSelectedProductSKUStatusUPidAndPriceMap.put(productSKUAndStatus + detail.ProductID,NumberUtils.getPrice(detail.InPrice));
        }
    }

    @Override
    protected AsyncGetInterface.RequestBaseParams save2server_getParams(String auditType) throws ParseException {
        PurchaseInStoreDTO aInStore = new PurchaseInStoreDTO();
        aInStore.TID = mPurchaseNoteID;
        // The note's ID and existing number are sent along with the edited fields.
        aInStore.InStoreNumber = mOldPurchaseNoteDetail.PurchaseNumber;
        // The selected date is parsed as yyyy-MM-dd and rewritten in the longer date-time format
        // with milliseconds.
        aInStore.PurchaseDate = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss.SSS",DateTimeUtils.parseAsCalendar("yyyy-MM-dd",getSelectedDate()));
        aInStore.WarehouseID = getSelectedWareHouse().getTID();
        aInStore.WarehouseName = getSelectedWareHouse().getWarehouseName();
        aInStore.SupplierID = getSelectedBrand().getTID();
        aInStore.SupplierName = getSelectedBrand().getSupplierName();
        aInStore.PurchaseNoteTypeKey = getSelectedType();
        aInStore.Remark = getRemark();
        // This call must come before the payment lines, because it sets aInStore.TotalAmount as a
        // side effect.
        aInStore.ProductList = save2server_getParams_getProductList(aInStore);
        aInStore.Payment = getPaymentPrivilege();
        // The amount after discount is TotalAmount minus Payment, for example 120.00 - 20 =
        // 100.00. The full amount is recorded as paid now.
        aInStore.AfterPrivilege = NumberUtils.getPrice(Utils.obj2BigDecimal(aInStore.TotalAmount).subtract(Utils.obj2BigDecimal(aInStore.Payment)));
        aInStore.PaymentNow = aInStore.AfterPrivilege;

        SaveRequest r = new SaveRequest();
        r.Parameters=new PurchaseNoteMess(aInStore);
        return r;
    }

    @Override
    protected List<PurchaseProduct> save2server_getParams_getProductList(PurchaseInStoreDTO dto) {
        List<PurchaseProduct> listData = new ArrayList<>();
        BigDecimal totalSum = BigDecimal.ZERO;
        ProductUnitEntity.Dao aUnitDao = new ProductUnitEntity.Dao();
        for (String productSKUAndStatus01 : mSelectedProductSkuAndStatusList) {
            // 去掉末尾两位状态码得到SKU
            String sku = productSKUAndStatus01.substring(0, productSKUAndStatus01.length() - 2);
            String batch = getSelectedProductBatchBySKUStatus(productSKUAndStatus01);
            String productionDate = getSelectedProductionDateBySKUStatus(productSKUAndStatus01);
            List<ProductUnitEntity> unitList = aUnitDao.getUnitList(sku);
            // Each unit of the SKU is checked against the count map using the key
            // SKU+status+ProductID. A count of zero leaves that unit out of the request.
            for (ProductUnitEntity aUnit : unitList) {
                String productSKUAndStatus01UnitProductTID = productSKUAndStatus01 + aUnit.getProductID();
                int count = getSelectedProductCountBySKUStatusUPid(productSKUAndStatus01UnitProductTID);
                if(count == 0){
                    continue;
                }
                PurchaseProduct aProduct = new PurchaseProduct();
                aProduct.ProductID = aUnit.getProductID();
                aProduct.InSum = String.valueOf(count);
                aProduct.InPrice = NumberUtils.getPrice(getSelectedProductPriceBySKUStatusUPid(productSKUAndStatus01UnitProductTID));
                // The line total is quantity times price, with 0 passed as the default for both.
                // For example, 3 × 12.50 = 37.50. Line totals add up into the note's TotalAmount.
                BigDecimal itemTotalSum = Utils.obj2BigDecimal(aProduct.InSum,0D).multiply(Utils.obj2BigDecimal(aProduct.InPrice,0D));
                totalSum = totalSum.add(itemTotalSum);
                aProduct.TotalSum = NumberUtils.getPrice(itemTotalSum);
                aProduct.Batch = batch;
                aProduct.ProductionDate = productionDate;
                listData.add(aProduct);
            }
        }
        dto.TotalAmount = NumberUtils.getPrice(totalSum);
        return listData;
    }

    /**
     * Starts as the loaded note's PurchaseNoteTypeKey and is sent as PurchaseNoteTypeKey on save.
     */
    public String getSelectedType() {
        return mSelectedPurchaseNoteTypeKey;
    }

    public void setSelectedType(String selectedType) {
        mSelectedPurchaseNoteTypeKey = selectedType;
    }

    public String getSelectedProductBatchBySKUStatus(String productSKUAndStatus01) {
        return null;
    }

    public String getSelectedProductionDateBySKUStatus(String productSKUAndStatus01) {
        return null;
    }
}
