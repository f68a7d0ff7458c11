/*
 * Request body for loading a vehicle: plan, warehouse, vehicle and owning person, plus product
 * rows. The two factory overloads build a row from either product detail entity type, using the
 * same field mapping.
 */
package net.fentalio.vsfa.v002v.entity;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;

public class VehicleLoadingBillOfLoadRequestParams extends AsyncGetInterface.RequestBaseParams{
    public LoadBillParams Parameters;

    public static class LoadBillParams {
        public String LoadVehiclePlanID;
        public String WarehouseID;
        public String WarehouseName;
        public String VehicleID;
        public String VehicleNumber;
        public String BelongAccountID;
        public String BelongPersonID;
        public String BelongPersonName;
        public List<LoadBillDetalParams> LoadVehicleDetail;
    }
    public static class LoadBillDetalParams {
        /**
         * The list is final and starts empty. The factories never add to it, so callers fill it in
         * place.
         */
        public final List<JsonObject> ProductBatchCodes = new ArrayList<>();
        public String ProductID;
        public String ProductName;
        public String Count;
        public String IsGood;
        public String StockSatus;
        public String UseTypeKey;
        public String Spec;
        public String SourceType;
        public String ProductUnit;
        public String Barcode;
        public String Batch;
        @NonNull
        public static LoadBillDetalParams newInstance(@NonNull VehicleProductDetailEntity poVPD){
            LoadBillDetalParams voItem = new LoadBillDetalParams();
            // Optional text fields are copied only when non-empty; otherwise they stay null rather
            // than holding an empty string.
            if(!TextUtils.isEmpty(poVPD.getProductName())) voItem.ProductName = poVPD.getProductName();
            if(!TextUtils.isEmpty(poVPD.getBarcode())) voItem.Barcode = poVPD.getBarcode();
            // Count comes from the fact load count and, like ProductID, is copied even when empty.
            voItem.Count = poVPD.getFactLoadCount();
            voItem.ProductID = poVPD.getProductID();
            if(!TextUtils.isEmpty(poVPD.getProductUnit())) voItem.ProductUnit = poVPD.getProductUnit();
            if(!TextUtils.isEmpty(poVPD.getSpec())) voItem.Spec = poVPD.getSpec();
            // Batch is always reset to an empty string, so a row never carries a batch from its
            // source.
            voItem.Batch = "";
            // Stock status and use-type key are copied as they are. IsGood and SourceType are not
            // set here; SourceType is set only through setSourceType.
            voItem.StockSatus = poVPD.getStockSatus();
            voItem.UseTypeKey = poVPD.getUseTypeKey();
            return voItem;
        }

        @NonNull
        public static LoadBillDetalParams newInstance(@NonNull VehicleProductDetailEntity_MPU poVPD){
            LoadBillDetalParams voItem = new LoadBillDetalParams();
            if(!TextUtils.isEmpty(poVPD.getProductName())) voItem.ProductName = poVPD.getProductName();
            if(!TextUtils.isEmpty(poVPD.getBarcode())) voItem.Barcode = poVPD.getBarcode();
            voItem.Count = poVPD.getFactLoadCount();
            voItem.ProductID = poVPD.getProductID();
            if(!TextUtils.isEmpty(poVPD.getProductUnit())) voItem.ProductUnit = poVPD.getProductUnit();
            if(!TextUtils.isEmpty(poVPD.getSpec())) voItem.Spec = poVPD.getSpec();
            voItem.Batch = "";
            voItem.StockSatus = poVPD.getStockSatus();
            voItem.UseTypeKey = poVPD.getUseTypeKey();
            return voItem;
        }

        public void setSourceType(String SourceType) {
            this.SourceType = SourceType;
        }
    }
}
