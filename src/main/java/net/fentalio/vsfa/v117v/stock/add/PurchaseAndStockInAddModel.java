/*
 * Holds the state of a purchase-and-stock-in note that is being created, edited or copied, and
 * handles the server calls for it. initModelAsync makes a blocking request for suppliers,
 * warehouses and prices and picks default selections. When the launch bundle carries a note ID, it
 * also loads that note and rebuilds its lines. The chosen products live in a tree: an SKU node,
 * then type-key children, then lot grandchildren whose tag is a PurchaseAndStockInAddLotModel
 * holding counts and prices per unit ProductID. The save and restore methods flatten that tree
 * into a Bundle and rebuild it. save2server uploads photos first when the lessee setting allows,
 * then posts a DTO built from the selections and the tree.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4.OnRequestErrorListener;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4.OnRequestSuccessListener;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncImageUploader;
import net.fentalio.vsfa.v117v.stock.PurchaseAndStockInBillDetailModel;

/**
 * Supplier and warehouse choices are stored only as IDs and resolved against the loaded lists on
 * each get, so a stored ID with no matching entry reads back as null.
 */
public class PurchaseAndStockInAddModel implements IBaseModel {
    private static final String TAG = "PurchaseAndStockInAddModel";
    protected final List<Brand> mBrandList = new ArrayList<>();
    protected final List<Warehouse> mWarehouseList = new ArrayList<>();
    /**
     * Keyed by SKU in insertion order. Each value is that SKU's node, whose children are type-key
     * nodes whose children are lot nodes tagged with a PurchaseAndStockInAddLotModel. This
     * insertion order is also the order of the lines in the save request.
     */
    protected final LinkedHashMap<String/*ProductSKU*/, NLevelTreeNode/*TypeKey->Lot*/> mSelectedSkuAndSkuNodeMap = new LinkedHashMap<>();
    /**
     * Starts as "01". It is then replaced from the launch bundle in initModelAsync, from the
     * loaded note in edit mode, and from saved state on restore.
     */
    protected String mSelectedPurchaseNoteTypeKey = "01";
    /**
     * For a new or copied note this is a fresh VSfaConfig.getSerialNumber value; in plain edit
     * mode it is the loaded note's PurchaseNumber.
     */
    private String mInStoreNumber ;
    /**
     * A yyyy-MM-dd day string, filled lazily with today's date by getSelectedDate;
     * save2server_getParams parses it with that same pattern.
     */
    protected String mSelectedDate ;
    protected String mRemark;
    /**
     * ProductPriceInfo objects keyed by product TID, created only when the base-data response has
     * products. Until then it is null, and getPidAndPriceInfoMap swaps that for an empty Bundle.
     */
    protected Bundle mPidAndPriceInfoMap;
    /**
     * ID of the note being edited or copied, or null for a new note. In copy mode it is still used
     * for loading, but save2server_getParams sends a null TID.
     */
    private String mPurchaseNoteID;
    protected ProductUnitEntity.Dao mProductUnitEntityDao;
    /**
     * Messages for note lines whose product is no longer in the local unit table; each edit-mode
     * load clears the list first.
     */
    final protected List<String> mErrorList = new ArrayList<>();
    /**
     * Set from the current role's approval permission on menu "CGRK01". When false, the save
     * request carries no prices, line totals or TotalAmount.
     */
    protected boolean mEnableShowPriceInfo = false;
    /**
     * Read from the launch bundle; it makes initModelAsync issue a new serial number and makes the
     * save send no TID.
     */
    private boolean mIsCopyMode;
    protected String mSelectedWareHouseId;
    protected String mSelectedBrandId;
    private String mPaymentPrivilege;
    /**
     * Null when the note has no photos; edit mode fills it from the note's OrderPics.
     */
    protected List<PhotoPanelEntity> mTakedPhotoList;
    /**
     * The flat selection of the per-SKU product pages (add4, edit): SKU + two-character status keys
     * in the order they were picked, and the counts keyed by that key + unit ProductID.
     */
    protected final List<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    /**
     * Counts keyed by SKU + status + unit ProductID; a missing key reads as 0.
     */
    protected final Map<String, Integer> mSelectedProductSKUStatusUPidAndCountMap = new HashMap<>();
    /**
     * Defaults to false and is read through isNeedInputPrice.
     */
    protected boolean mNeedInputPrice;

    /**
     * Sends the PurchaseNoteAudit action for note ms29Tid with the given audit type,
     * asynchronously behind a dialog; the listeners receive the result. If building or starting
     * the request throws, the exception is logged and handed to the error listener when there is
     * one, so callers see a single failure path.
     */
    public static void auditOnline(BaseActivity context, String ms29Tid, String auditType, OnRequestErrorListener onRequestErrorListener, OnRequestSuccessListener<SaveResponse> onRequestSuccessListener) {
        try {
            LogEx.i(TAG, "auditOnline", "ms29Tid=", ms29Tid, "auditType=", auditType);
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder()
                    .setActionName("Purchase.PurchaseNote.PurchaseNoteAudit")
                    .addRequestParams("Ms29Tid", ms29Tid)
                    .addRequestParams("AuditType", auditType)
                    .setOnError(onRequestErrorListener)
                    .setOnSuccess(onRequestSuccessListener)
                    .requestAsyncWithDialog(context,SaveResponse.class);
        } catch (Exception ex) {
            LogEx.w(TAG, "auditOnline.onRequestError=", ex);
            if(onRequestErrorListener != null){
                onRequestErrorListener.onRequestError(ex);
            }
        }
    }

    /**
     * Audits the note this model loaded by passing mPurchaseNoteID, which is null for a new note.
     */
    public void auditOnline(BaseActivity context, String auditType, OnRequestErrorListener onRequestErrorListener, OnRequestSuccessListener<SaveResponse> onRequestSuccessListener) {
        auditOnline(context, mPurchaseNoteID, auditType, onRequestErrorListener, onRequestSuccessListener);
    }

    /**
     * Nests the DTO one level inside SaveRequest.Parameters, using a field of the same name.
     */
    public static class PurchaseNoteMess{//SaveRequest.Parameters
        PurchaseInStoreDTO PurchaseNoteMess;

        public PurchaseNoteMess(PurchaseInStoreDTO purchaseNoteMess) {
            PurchaseNoteMess = purchaseNoteMess;
        }
    }
    /**
     * Body of the save request; save2server_getParams fills Parameters.
     */
    public static class SaveRequest extends AsyncGetInterface.RequestBaseParams {
        public PurchaseNoteMess Parameters;
    }

    public static class OrderPic{//PurchaseInStoreDTO.OrderPics
        public String PhotoUrl;
    }
    /**
     * All amounts are strings. TotalAmount is set only when price info is enabled, and OrderPics
     * only when photos are enabled and present.
     */
    public static class PurchaseInStoreDTO{//SaveRequest.Parameters.PurchaseNoteMess
        public String TID;
        public String InStoreNumber;

        public String PurchaseDate;

        public String WarehouseID;
        public String WarehouseName;

        public String SupplierID;
        public String SupplierName;

        public String HistoryPrice;
        public String AfterPrivilege;
        public String DebtNow;
        public String PaymentNow;
        public String PrivilegeRate;
        public String Payment;
        public String SettlementAccount;

        public String Remark;

        public String TotalAmount;
        public List<PurchaseProduct> ProductList;
        public String PurchaseNoteTypeKey;

        public String AuditType;

        public ArrayList<OrderPic> OrderPics;
    }
    /**
     * One entry per unit ProductID with a positive count. InPrice and TotalSum are filled only for
     * type key "01" with price info enabled, and Batch and ProductionDate both carry the lot
     * value.
     */
    public static class PurchaseProduct{//PurchaseInStoreDTO.ProductList
        public String ProductID;
        public String InSum;
        public String PurchaseTypeKey = "01";
        public String InPrice;        //商品单价
        public String Batch;   //批次
        public String ProductionDate;
        public String TotalSum;
    }

    /**
     * Supplier entry from base data. Its getters pass the fields through TextUtils.valueOfNoNull,
     * which getSelectedBrand relies on when it calls equals on the TID.
     */
    public static class Brand
    {
        public String TID;
        public String SupplierName;
        public Brand(Object tid) {
            TID = TextUtils.valueOfNoNull(tid);
        }
        public Brand() {
        }

        public String getSupplierName() {
            return TextUtils.valueOfNoNull(SupplierName);
        }

        public String getTID() {
            return TextUtils.valueOfNoNull(TID);
        }
    }
    /**
     * IsDefault and IsVehicle are compared with 1 and 0 in initModelAsync to choose the first
     * selected warehouse.
     */
    public static class Warehouse
    {
        public String TID;
        public String WarehouseName;
        public int IsDefault;
        public int IsVehicle;

        public Warehouse(Object tid) {
            TID = TextUtils.valueOfNoNull(tid);
        }

        public Warehouse() {
        }

        public String getTID() {
            return TextUtils.valueOfNoNull(TID);
        }
        public String getWarehouseName() {
            return TextUtils.valueOfNoNull(WarehouseName);
        }
    }
    /**
     * Parcelable so it can be stored in the mPidAndPriceInfoMap Bundle. The constructor reads the
     * fields in the order writeToParcel writes them, so the two must change together.
     */
    public static class ProductPriceInfo implements Parcelable
    {
        public String TID;
        public String CostPrice;
        public String LastPurchasePrice;
        public String PurchasePrice;

        protected ProductPriceInfo(Parcel in) {
            TID = in.readString();
            CostPrice = in.readString();
            LastPurchasePrice = in.readString();
            PurchasePrice = in.readString() ;
        }

        public static final Creator<ProductPriceInfo> CREATOR = new Creator<ProductPriceInfo>() {
            @Override
            public ProductPriceInfo createFromParcel(Parcel in) {
                return new ProductPriceInfo(in);
            }

            @Override
            public ProductPriceInfo[] newArray(int size) {
                return new ProductPriceInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(TID);
            dest.writeString(CostPrice);
            dest.writeString(LastPurchasePrice);
            dest.writeString(PurchasePrice);
        }
    }
    /**
     * Base-data response; initModelAsync skips any list that is null or empty.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponse>{
        public List<Brand> BrandList;
        public List<Warehouse> WarehouseList;
        public ArrayList<ProductPriceInfo> ProductList;
    }

    public static class SaveResponse extends AsyncBaseEntity<SaveResponse>{}

    /**
     * Runs a blocking base-data request, then sets up selections from the response and from
     * savedInstanceState. If the response or its Data is null, it returns at once, leaving the
     * type key, copy flag, note ID and serial number unset.
     */
    @Override
    public void initModelAsync(@NonNull Bundle savedInstanceState) throws Exception {
        ApiResponse responseValue = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("Purchase.PurchaseNote.GetBaseData")
                .request(ApiResponse.class);
        if(responseValue == null || responseValue.Data == null)
            return;

        // The price Bundle is created only when there are products, so getPidAndPriceInfoMap may
        // later create an empty one.
        if(responseValue.Data.ProductList != null && responseValue.Data.ProductList.size() > 0){
            mPidAndPriceInfoMap = new Bundle();
            for (ProductPriceInfo priceInfo : responseValue.Data.ProductList) {
                mPidAndPriceInfoMap.putParcelable(priceInfo.TID, priceInfo);
            }
        }

        if(responseValue.Data.BrandList != null && responseValue.Data.BrandList.size() > 0){
            mBrandList.addAll(responseValue.Data.BrandList);
            // The first supplier in the response becomes the default selection.
            setSelectedBrand(mBrandList.get(0));
        }
        if(responseValue.Data.WarehouseList != null && responseValue.Data.WarehouseList.size() > 0){
            mWarehouseList.addAll(responseValue.Data.WarehouseList);
            // Chooses the first warehouse that is default and not a vehicle. If every default
            // warehouse is a vehicle, it falls back to the first default one. For example, [A
            // default vehicle, B non-default, C default non-vehicle] gives C, [A default vehicle,
            // B non-default] gives A, and a list with no default selects nothing.
            Warehouse firstNotCar = null;
            for (Warehouse warehouse : mWarehouseList) {
                if(warehouse.IsDefault  ==1)
                {
                    if(warehouse.IsVehicle == 0)
                    {
                        setSelectedWareHouse(warehouse);
                        break;
                    }
                    if(firstNotCar == null)
                        firstNotCar = warehouse;
                }
            }
            // Falls back only when the loop did not break on a non-vehicle default.
            if(mSelectedWareHouseId == null && firstNotCar != null)
                setSelectedWareHouse(firstNotCar);
        }
        // Uses "01" when the launch bundle has no type key.
        mSelectedPurchaseNoteTypeKey = savedInstanceState.getString("PurchaseNoteTypeKey", "01");
        setEnableShowPriceInfo(MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("CGRK01", EOperationPermissions.Approval));
        mIsCopyMode = savedInstanceState.getBoolean("复制模式");
        mPurchaseNoteID = savedInstanceState.getString("PurchaseNoteID");
        // With a note ID, loads that note; copy mode then replaces the loaded number with a fresh
        // serial so the copy gets its own number.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mPurchaseNoteID)){
            initModelAsync_whenIsEditMode(mPurchaseNoteID);
            if(mIsCopyMode){
                mInStoreNumber = VSfaConfig.getSerialNumber();
                return;
            }
            return;
        }
        // An empty or whitespace-only ID becomes null, so getPurchaseNoteID and the save TID see
        // no ID at all.
        mPurchaseNoteID = null;
        mInStoreNumber = VSfaConfig.getSerialNumber();
    }

    /**
     * Blocking detail request that fills the header fields, photos and product tree from an
     * existing note. It returns true when the response or its detail is missing, in which case
     * only the error list has changed, and false otherwise.
     */
    private boolean initModelAsync_whenIsEditMode(String purchaseNoteID) throws Exception {
        mErrorList.clear();
        PurchaseAndStockInBillDetailModel.ApiResponse responseValue = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<PurchaseAndStockInBillDetailModel.ApiResponse>()
                .setActionName("Purchase.PurchaseNote.PurchaseNoteDetail")
                .addRequestParams("PurchaseNoteID", purchaseNoteID)
                .request(PurchaseAndStockInBillDetailModel.ApiResponse.class);
        if(responseValue == null || responseValue.Data == null || responseValue.Data.PurchaseNoteDetail == null)
            return true;

        mInStoreNumber = responseValue.Data.PurchaseNoteDetail.PurchaseNumber;
        mSelectedPurchaseNoteTypeKey = responseValue.Data.PurchaseNoteDetail.PurchaseNoteTypeKey;
        mSelectedDate = responseValue.Data.PurchaseNoteDetail.PurchaseDateTime;
        mRemark = responseValue.Data.PurchaseNoteDetail.Remark;

        // The IDs are assigned directly, not looked up, so they need not be in the loaded lists;
        // when they are missing, getSelectedBrand and getSelectedWareHouse return null for them.
        mSelectedWareHouseId = responseValue.Data.PurchaseNoteDetail.WarehouseID;
        mSelectedBrandId = responseValue.Data.PurchaseNoteDetail.SupplierID;
        if(responseValue.Data.PurchaseNoteDetail.OrderPics != null && responseValue.Data.PurchaseNoteDetail.OrderPics.size() > 0)
        {
            mTakedPhotoList = new ArrayList<>();
            for (PurchaseAndStockInBillDetailModel.OrderPic orderPic : responseValue.Data.PurchaseNoteDetail.OrderPics) {
                mTakedPhotoList.add(new PhotoPanelEntity(orderPic.PhotoUrl));
            }
        }

        // Groups the detail rows into SKU, then type-key model, then lot model. Rows that share
        // SKU, PurchaseTypeKey and Batch merge into one lot whose counts and prices are keyed by
        // ProductID. For example, rows for units P1 and P2 of SKU S with type "01" and batch B
        // give one lot holding both P1 and P2.
        if(responseValue.Data.PurchaseNoteDetail.Details != null && responseValue.Data.PurchaseNoteDetail.Details.size() > 0)
        {
            List<String> addedSkuAndTypeList = new ArrayList<>();
            HashMap<String, ArrayList<PurchaseAndStockInAddUseTypeModel>> skuAndUseTypeListMap = new HashMap<>();
            for (PurchaseAndStockInBillDetailModel.ProductDetail productDetail : responseValue.Data.PurchaseNoteDetail.Details) {
                ProductUnitEntity productEntity = getProductUnitEntityDao().getProductEntityByProductId(productDetail.ProductID);
                // A row whose product is missing locally is logged, reported through mErrorList
                // with its name, InSum and InPrice, and left out of the tree.
                if(productEntity == null){
                    LogEx.w(TAG, "initModelAsync_whenIsEditMode", "单子里的产品居然在手机DB里找不到了,找不到到产品,可能被禁用或删除",
                            "mPurchaseNoteID=", purchaseNoteID, "ProductID=", productDetail.ProductName, productDetail.ProductID , "InSum=", productDetail.InSum, "InPrice=", productDetail.InPrice);
                    mErrorList.add(String.format(TextUtils.getString(R.string.z1049),productDetail.ProductName, productDetail.InSum, productDetail.InPrice));
                    continue;
                }
                // The selection key always ends in "01" whatever the row's PurchaseTypeKey; the
                // row's own key is kept in the use-type model below.
                String skuAndTypeKey =  productEntity.getSKU() + "01";
                if(!addedSkuAndTypeList.contains(skuAndTypeKey))
                    addedSkuAndTypeList.add(skuAndTypeKey);

                ArrayList<PurchaseAndStockInAddUseTypeModel> useTypeModelList = skuAndUseTypeListMap.get(productEntity.getSKU());
                if(useTypeModelList == null){
                    useTypeModelList = new ArrayList<>();
                    skuAndUseTypeListMap.put(productEntity.getSKU(), useTypeModelList);
                }

                PurchaseAndStockInAddUseTypeModel useTypeModel = null;
                for (PurchaseAndStockInAddUseTypeModel tempUseTypeModel : useTypeModelList) {
                    if(productDetail.PurchaseTypeKey.equals(tempUseTypeModel.getUseTypeKey())){
                        useTypeModel = tempUseTypeModel;
                        break;
                    }
                }
                if(useTypeModel == null){
                    useTypeModel = new PurchaseAndStockInAddUseTypeModel();
                    useTypeModel.setUseTypeKey(productDetail.PurchaseTypeKey);
                    useTypeModelList.add(useTypeModel);
                }

                PurchaseAndStockInAddLotModel lotModel = null;
                for (PurchaseAndStockInAddLotModel tempLotModel : useTypeModel.getLotList()) {
                    // A null Batch never matches an existing lot, so each such row gets a lot
                    // model of its own.
                    if(productDetail.Batch != null && productDetail.Batch.equals(tempLotModel.getLot())){
                        lotModel = tempLotModel;
                        break;
                    }
                }
                if(lotModel == null){
                    lotModel = new PurchaseAndStockInAddLotModel();
                    lotModel.setLot(productDetail.Batch);
                    useTypeModel.getLotList().add(lotModel);
                }

                lotModel.setCount(productDetail.ProductID, productDetail.InSum);
                lotModel.setPrice(productDetail.ProductID, productDetail.InPrice);
            }

            // The tree is rebuilt from scratch so nodes from an earlier selection do not remain.
            getSelectedSkuAndSkuNodeMap().clear();
            addSkuStatusList2SkuNodeList(addedSkuAndTypeList, skuAndUseTypeListMap, "01", "");
        }
        return false;
    }

    public List<String> getErrorList() {
        return mErrorList;
    }
    public String getPaymentPrivilege() {
        return  mPaymentPrivilege;
    }
    public void setPaymentPrivilege(String paymentPrivilege) {
        mPaymentPrivilege = paymentPrivilege;
    }
    @NonNull
    public List<Brand> getBrandList() {
        return mBrandList;
    }
    @NonNull
    public Bundle getPidAndPriceInfoMap() {
        // Created lazily so callers, including the lot models built below, always receive a
        // Bundle.
        if(mPidAndPriceInfoMap == null)
            mPidAndPriceInfoMap = new Bundle();
        return mPidAndPriceInfoMap;
    }
    @Nullable
    public String getPurchaseNoteID() {
        return mPurchaseNoteID;
    }

    public String getSelectedDate() {
        // Defaults to today in the same yyyy-MM-dd pattern that the save parses.
        if (mSelectedDate == null) {
            mSelectedDate = VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd");
        }
        return mSelectedDate;
    }

    public void setSelectedDate(String selectedDate) {
        mSelectedDate = selectedDate;
    }

    public String getSelectedPurchaseNoteTypeKey() {
        return mSelectedPurchaseNoteTypeKey;
    }

    /**
     * Resolves the stored ID against mBrandList; returns null when no ID is stored or nothing
     * matches.
     */
    @Nullable
    public  Brand getSelectedBrand() {
        if( mSelectedBrandId== null)
            return null;

        for (Brand item : mBrandList) {
            if (item.getTID().equals(mSelectedBrandId)) {
                return item;
            }
        }
        return null;
    }

    public void setSelectedBrand(Brand selectedBrand) {
        mSelectedBrandId = selectedBrand == null ? null : selectedBrand.getTID();
    }
    @Nullable
    public String getSelectedBrandId() {
        return mSelectedBrandId;
    }
    @Nullable
    public String getSelectedWareHouseId() {
        return mSelectedWareHouseId;
    }

    public String getRemark() {
        return mRemark;
    }
    public void setRemark(String remark) {
        mRemark = remark;
    }

    @NonNull
    public LinkedHashMap<String, NLevelTreeNode> getSelectedSkuAndSkuNodeMap() {
        return mSelectedSkuAndSkuNodeMap;
    }

    /**
     * Flattens the node tree back into SKU mapped to use-type models. The lot models are the node
     * tags themselves, so changing a returned lot changes the tree. Untagged lot nodes are
     * skipped, and a type-key node without lots still yields an empty use-type model.
     */
    public HashMap<String, ArrayList<PurchaseAndStockInAddUseTypeModel>> getSelectedSkuAndUseTypeModelListMap() {
        HashMap<String, ArrayList<PurchaseAndStockInAddUseTypeModel>> ret= new HashMap<>();
        for (NLevelTreeNode skuNode : getSelectedSkuAndSkuNodeMap().values()) {
            String sku = String.valueOf(skuNode.getID());
            ArrayList<PurchaseAndStockInAddUseTypeModel> useTypeModelList = new ArrayList<>();
            for (NLevelTreeNode useTypeNode : skuNode.getChilds()) {
                PurchaseAndStockInAddUseTypeModel useTypeModel = new PurchaseAndStockInAddUseTypeModel();
                useTypeModel.setUseTypeKey(String.valueOf(useTypeNode.getID()));
                for (NLevelTreeNode lotNode : useTypeNode.getChilds()) {
                    if(lotNode.getTag() != null)
                        useTypeModel.getLotList().add((PurchaseAndStockInAddLotModel)lotNode.getTag());
                }
                useTypeModelList.add(useTypeModel);
            }
            ret.put(sku, useTypeModelList);
        }
        return ret;
    }

    /**
     * Merges SKU+status keys into the node tree; keys that share a SKU reach the same SKU node. If
     * useTypeModelList has models for the SKU, their type-key nodes are found or created and their
     * lots replaced by the given ones. Otherwise a defaultUseTypeKey node is ensured, and a
     * defaultLot lot node is added only when missing, so counts already entered stay.
     */
    public void addSkuStatusList2SkuNodeList(List<String> skuAndStatusList,
                                              HashMap<String, ArrayList<PurchaseAndStockInAddUseTypeModel>> useTypeModelList,
                                              String defaultUseTypeKey, String defaultLot) {
        for (String skuAndStatus : skuAndStatusList) {
            String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStatus);
            NLevelTreeNode skuNode = getSelectedSkuAndSkuNodeMap().get(sku);
            if(skuNode == null){
                skuNode = new NLevelTreeNode();
                skuNode.setIsExpanded(true);
                skuNode.setID(sku);
                getSelectedSkuAndSkuNodeMap().put(sku, skuNode);
            }

            boolean isCreated = false;
            ArrayList<PurchaseAndStockInAddUseTypeModel> existsUseTypeModelList;
            if(useTypeModelList != null &&
                    (existsUseTypeModelList =useTypeModelList.get(sku)) != null &&
                    existsUseTypeModelList.size() > 0){
                isCreated = true;
                for (PurchaseAndStockInAddUseTypeModel useTypeModel : existsUseTypeModelList) {
                    NLevelTreeNode useTypeNode = skuNode.getChild(useTypeModel.getUseTypeKey());
                    if (useTypeNode == null) {
                        useTypeNode = new NLevelTreeNode(useTypeModel.getUseTypeKey(), useTypeModel.getUseTypeName());
                        useTypeNode.setIsExpanded(true);
                        skuNode.addChild(useTypeNode);
                    }
                    // Existing lots under this type key are dropped so the given models replace
                    // them fully; type-key nodes not listed are left untouched.
                    useTypeNode.clearChilds();

                    for (PurchaseAndStockInAddLotModel lotModel : useTypeModel.getLotList()) {
                        NLevelTreeNode lotNode = new NLevelTreeNode();
                        lotNode.setIsExpanded(true);
                        lotNode.setID(lotModel.getLot());
                        lotNode.setTag(lotModel);
                        useTypeNode.addChild(lotNode);
                    }
                }
            }

            if (!isCreated) {
                NLevelTreeNode useTypeNode = skuNode.getChild(defaultUseTypeKey);
                if (useTypeNode == null) {
                    // A new type-key node gets both the key and its display name from
                    // PurchaseAndStockInEnum.
                    useTypeNode = new NLevelTreeNode(defaultUseTypeKey, PurchaseAndStockInEnum.getUseTypeName(defaultUseTypeKey));
                    useTypeNode.setIsExpanded(true);
                    useTypeNode.setID(defaultUseTypeKey);
                    skuNode.addChild(useTypeNode);

                    NLevelTreeNode lotNode = new NLevelTreeNode();
                    lotNode.setID(defaultLot);
                    lotNode.setIsExpanded(true);
                    // For type key "01" the new lot model is built from the SKU's units and the
                    // price Bundle; any other key gets an empty lot model.
                    lotNode.setTag(("01".equals(defaultUseTypeKey)? new PurchaseAndStockInAddLotModel(getProductUnitEntityDao().getUnitList(sku), getPidAndPriceInfoMap()) : new PurchaseAndStockInAddLotModel()).setLot(defaultLot));
                    useTypeNode.addChild(lotNode);
                } else {
                    // The type-key node already exists, so a lot node is added only when none
                    // carries defaultLot; an existing one keeps its model and counts.
                    NLevelTreeNode lotNode = useTypeNode.getChild(defaultLot);
                    if (lotNode == null) {
                        lotNode = new NLevelTreeNode();
                        lotNode.setID(defaultLot);
                        lotNode.setIsExpanded(true);
                        lotNode.setTag(("01".equals(defaultUseTypeKey)? new PurchaseAndStockInAddLotModel(getProductUnitEntityDao().getUnitList(sku), getPidAndPriceInfoMap()) : new PurchaseAndStockInAddLotModel()).setLot(defaultLot));
                        useTypeNode.addChild(lotNode);
                    }
                }
            }
        }
    }

    /**
     * The DAO is created on first use and shared by the tree building and the per-page selection
     * methods.
     */
    private ProductUnitEntity.Dao getProductUnitEntityDao() {
        if(mProductUnitEntityDao == null)
            mProductUnitEntityDao = new ProductUnitEntity.Dao();
        return mProductUnitEntityDao;
    }

    @NonNull
    public ArrayList<String> getSelectedSKUStatusList() {
        // Keys are rebuilt as SKU node ID + "01" in the map's insertion order, and the
        // LinkedHashSet drops duplicates while keeping that order. For example, nodes S1 and S2
        // give [S101, S201].
        Set<String> retSet = new LinkedHashSet<>();
        for (NLevelTreeNode node : getSelectedSkuAndSkuNodeMap().values()) {
            retSet.add(node.getID() + "01");
        }
        return new ArrayList<>(retSet);
    }

    public boolean isNeedInputPrice() {
        return mNeedInputPrice;
    }

    /**
     * A copy, so the pages can add and remove keys while they walk it.
     */
    @NonNull
    public ArrayList<String> getSelectedProductSkuAndStatusReadOnlyList() {
        return new ArrayList<>(mSelectedProductSkuAndStatusList);
    }

    public boolean theSelectedProductSkuAndStatusListContains(String productSkuAndStatus) {
        return mSelectedProductSkuAndStatusList.contains(productSkuAndStatus);
    }

    public void addProductSkuAndStatusToSelectedList(String productSkuAndStatus) {
        // Keeps the list free of duplicates while preserving pick order.
        if (!mSelectedProductSkuAndStatusList.contains(productSkuAndStatus))
            mSelectedProductSkuAndStatusList.add(productSkuAndStatus);
    }

    /**
     * Also drops the counts of the key's units, so a product picked again starts from 0 as its row
     * shows.
     */
    public void removeSelectedProductSkuAndStatusFromList(String productSkuAndStatus) {
        mSelectedProductSkuAndStatusList.remove(productSkuAndStatus);
        // The SKU is split from the key to list its units, and each count key is the full key plus
        // a unit ProductID, the same form setSelectedProductCountBySKUStatusUPid stores.
        for (ProductUnitEntity unit : getProductUnitEntityDao().getUnitList(ProductSKUStockEntity.getSkuFromSkuStatus(productSkuAndStatus))) {
            mSelectedProductSKUStatusUPidAndCountMap.remove(productSkuAndStatus + unit.getProductID());
        }
    }

    /**
     * The key is SKU + status + unit ProductID; a unit without a count gives 0.
     */
    public int getSelectedProductCountBySKUStatusUPid(String productSKUStatusUPid) {
        Integer count = mSelectedProductSKUStatusUPidAndCountMap.get(productSKUStatusUPid);
        return count == null ? 0 : count;
    }

    public void setSelectedProductCountBySKUStatusUPid(String productSKUStatusUPid, int count) {
        // Overwrites any earlier count; a count of 0 is stored as an entry, not removed.
        mSelectedProductSKUStatusUPidAndCountMap.put(productSKUStatusUPid, count);
    }

    public List<PhotoPanelEntity> getTakedPhotoList() {
        return mTakedPhotoList;
    }

    public void setTakedPhotoList(List<PhotoPanelEntity> takedPhotoList) {
        mTakedPhotoList = takedPhotoList;
    }

    @NonNull
    public List<Warehouse> getWareHouseList() {
        return mWarehouseList;
    }

    @Nullable
    public  Warehouse getSelectedWareHouse() {
        if( mSelectedWareHouseId== null)
            return null;

        // The stored ID is on the left of equals, and getTID passes through
        // TextUtils.valueOfNoNull.
        for (Warehouse item : getWareHouseList()) {
            if (mSelectedWareHouseId.equals(item.getTID())) {
                return item;
            }
        }
        return null;
    }

    public void setSelectedWareHouse(Warehouse selectedWareHouse) {
        mSelectedWareHouseId = selectedWareHouse == null ? null : selectedWareHouse.getTID();
    }

    public boolean isEnableShowPriceInfo() {
        return mEnableShowPriceInfo;
    }

    public void setEnableShowPriceInfo(boolean enableShowPriceInfo) {
        this.mEnableShowPriceInfo = enableShowPriceInfo;
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle outState) {
        if(outState == null)
            return;

        mPurchaseNoteID = outState.getString("mPurchaseNoteID", null);
        mInStoreNumber = outState.getString("mInStoreNumber",null);
        mSelectedPurchaseNoteTypeKey = outState.getString("mSelectedType", "01");
        mSelectedDate = outState.getString("mSelectedDate",null);
        mRemark = outState.getString("mRemark",null);
        mEnableShowPriceInfo = outState.getBoolean("mEnableShowPriceInfo", false);
        mPaymentPrivilege = outState.getString("mPaymentPrivilege",null);
        mSelectedWareHouseId = outState.getString("mSelectedWareHouseId",null);
        mSelectedBrandId = outState.getString("mSelectedBrandId",null);

        mTakedPhotoList = outState.getParcelableArrayList("mTakedPhotoList");

        Bundle bundle = outState.getBundle("SelectedSkuAndUseTypeModelListMap");
        if(bundle == null || bundle.isEmpty())
            return;
        Intent temp = new Intent();
        temp.putExtras(bundle);
        HashMap<String, ArrayList<PurchaseAndStockInAddUseTypeModel>> skuAndUseTypeModelListMap = PurchaseAndStockInAddEditorDialog.SelectedSkuAndUseTypeModelListMap_readFromIntent(temp);
        List<String> SelectedProductSkuAndStatusList = PurchaseAndStockInAddEditorDialog.getSelectedProductSkuAndStatusList(skuAndUseTypeModelListMap);

        // Cleared first so the restored tree replaces the current one rather than merging with it.
        getSelectedSkuAndSkuNodeMap().clear();
        addSkuStatusList2SkuNodeList(SelectedProductSkuAndStatusList,skuAndUseTypeModelListMap, "01","");
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {
        if(outState == null)
            return;

        outState.putString("mPurchaseNoteID", mPurchaseNoteID);
        outState.putString("mInStoreNumber",mInStoreNumber);
        outState.putString("mSelectedType",mSelectedPurchaseNoteTypeKey);
        outState.putString("mSelectedDate",mSelectedDate);
        outState.putString("mRemark",mRemark);
        outState.putBoolean("mEnableShowPriceInfo", mEnableShowPriceInfo);
        outState.putString("mPaymentPrivilege",mPaymentPrivilege);
        outState.putString("mSelectedWareHouseId",mSelectedWareHouseId);
        outState.putString("mSelectedBrandId",mSelectedBrandId);

        // mTakedPhotoList must be null or an ArrayList, or this cast throws ClassCastException;
        // null is stored and restored as null.
        outState.putParcelableArrayList("mTakedPhotoList", (ArrayList<? extends Parcelable>) mTakedPhotoList);

        // The tree is flattened with getSelectedSkuAndUseTypeModelListMap, written into an
        // Intent's extras by the dialog helper, and kept as a nested Bundle.
        Intent temp = new Intent();
        PurchaseAndStockInAddEditorDialog.SelectedSkuAndUseTypeModelListMap_put2Intent(temp,
                getSelectedSkuAndUseTypeModelListMap());
        outState.putBundle("SelectedSkuAndUseTypeModelListMap", temp.getExtras());
    }

    /**
     * Saves at once when the lessee setting turns photos off or there are none. Otherwise it
     * uploads the photos first and saves only from onUploadSuccess; onUploadCancel does nothing
     * here.
     */
    public void save2server(final BaseActivity context, final String auditType, final OnRequestErrorListener onRequestErrorListener, final OnRequestSuccessListener<SaveResponse> onRequestSuccessListener) {
        if(!CM01_LesseeCM.isEnableTakePhoto4PurchaseAndStockIn() || mTakedPhotoList == null || mTakedPhotoList.isEmpty()){
            save2serverNow(context, auditType, onRequestErrorListener, onRequestSuccessListener);
            return;
        }

        SyncImageUploader.startUpload(context, TAG, this.mTakedPhotoList, new SyncImageUploader.OnUploadActions<PhotoPanelEntity>(context) {
            @Override
            public String getRelativeImagePath(PhotoPanelEntity data) {
                // The upload path is the same getOriginalPath4save value that
                // save2server_getParams sends as PhotoUrl, so the two must stay in step.
                return data.getOriginalPath4save();
            }

            @Override
            protected String getUploadImageChannel() {
                return CM01_LesseeCM.getImageUploadChannel();
            }

            @Override
            protected void onUploadCancel() {
            }

            @Override
            protected void onUploadSuccess() {
                save2serverNow(context, auditType, onRequestErrorListener, onRequestSuccessListener);
            }

            @Override
            public String getModuleCode() {
                return "Proof_photo";
            }
        });
    }

    /**
     * Builds the parameters and sends the PurchaseNoteSave action asynchronously behind a dialog.
     * Any exception while building, such as a ParseException from the date or a RuntimeException
     * from the product list, goes to the error listener instead of propagating.
     */
    private void save2serverNow(BaseActivity context, String auditType, OnRequestErrorListener onRequestErrorListener, OnRequestSuccessListener<SaveResponse> onRequestSuccessListener) {
        try {
            LogEx.i(TAG, "save2serverNow", "ms29Tid=", mPurchaseNoteID, "auditType=", auditType);
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder()
                    .setActionName("Purchase.PurchaseNote.PurchaseNoteSave")
                    .setRequestParams(save2server_getParams(auditType))
                    .setOnError(onRequestErrorListener)
                    .setOnSuccess(onRequestSuccessListener)
                    .requestAsyncWithDialog(context,SaveResponse.class);
        } catch (Exception ex) {
            LogEx.w(TAG, "save2server.onRequestError=", ex);
            if(onRequestErrorListener != null){
                onRequestErrorListener.onRequestError(ex);
            }
        }
    }

    /**
     * Builds the DTO from the current selections. It requires a selected warehouse and supplier
     * that resolve in the loaded lists; otherwise those getters return null, the dereferences
     * below throw, and save2serverNow reports the exception.
     */
    protected AsyncGetInterface.RequestBaseParams save2server_getParams(String auditType) throws ParseException {
        Warehouse selectedWareHouse = getSelectedWareHouse();
        Brand selectedBrand = getSelectedBrand();
        PurchaseInStoreDTO dto = new PurchaseInStoreDTO();
        dto.AuditType = auditType;
        // Copy mode sends a null TID together with the fresh serial number set in initModelAsync.
        dto.TID = mIsCopyMode?null:mPurchaseNoteID;
        dto.InStoreNumber = mInStoreNumber;
        // Parses the day with yyyy-MM-dd and re-formats it with hours, minutes, seconds and
        // milliseconds.
        dto.PurchaseDate = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss.SSS", DateTimeUtils.parseAsCalendar("yyyy-MM-dd", getSelectedDate()));
        dto.WarehouseID = selectedWareHouse.getTID();
        dto.WarehouseName = selectedWareHouse.getWarehouseName();
        dto.SupplierID = selectedBrand.getTID();
        dto.SupplierName = selectedBrand.getSupplierName();
        dto.PurchaseNoteTypeKey = getSelectedPurchaseNoteTypeKey();
        dto.Remark = getRemark();
        // The product list is built before anything else reads the total, because
        // save2server_getParams_getProductList sets dto.TotalAmount as a side effect.
        dto.ProductList = save2server_getParams_getProductList(dto);

        // Uses the same condition as save2server, so OrderPics is sent only for photos that went
        // through the upload path.
        if(CM01_LesseeCM.isEnableTakePhoto4PurchaseAndStockIn() && mTakedPhotoList != null && !mTakedPhotoList.isEmpty()){
            dto.OrderPics = new ArrayList<>(mTakedPhotoList.size());
            for (PhotoPanelEntity photoPanelEntity : mTakedPhotoList) {
                OrderPic orderPic = new OrderPic();
                orderPic.PhotoUrl = photoPanelEntity.getOriginalPath4save();
                dto.OrderPics.add(orderPic);
            }
        }

        SaveRequest postData = new SaveRequest();
        postData.Parameters = new PurchaseNoteMess(dto);
        return postData;
    }

    /**
     * Walks the tree in SKU insertion order, then each SKU's type-key and lot children, and emits
     * one PurchaseProduct per unit with a positive count. When price info is enabled, lines of
     * type "01" get a price and a line total, and the sum of those totals goes into
     * dto.TotalAmount.
     */
    protected List<PurchaseProduct> save2server_getParams_getProductList(PurchaseInStoreDTO dto) {
        List<PurchaseProduct> productList = new ArrayList<>();
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (Map.Entry<String, NLevelTreeNode> stringNLevelTreeNodeEntry : getSelectedSkuAndSkuNodeMap().entrySet()) {
            NLevelTreeNode sku = stringNLevelTreeNodeEntry.getValue();
            for (NLevelTreeNode typeKey : sku.getChilds()) {
                for (NLevelTreeNode lot : typeKey.getChilds()) {
                    PurchaseAndStockInAddLotModel lotModel = (PurchaseAndStockInAddLotModel) lot.getTag();
                    // A lot node without a model aborts the whole save with a RuntimeException,
                    // which save2serverNow passes to the error listener.
                    if(lotModel == null){
                        throw new RuntimeException("理论上不会出现LotModel获取不到的情况!");
                    }
                    for (Map.Entry<String, String> pidCount : lotModel.getPidAndCountMap().entrySet()) {
                        String pid = pidCount.getKey();
                        String count = pidCount.getValue();
                        // For example, counts {P1: "3", P2: "0"} produce a line for P1 only.
                        BigDecimal countBigDecimal = Utils.obj2BigDecimal(count);
                        if(countBigDecimal.compareTo(BigDecimal.ZERO) <= 0)//数量为0的不能提供给服务端
                            continue;
                        PurchaseProduct product = new PurchaseProduct();
                        product.PurchaseTypeKey = String.valueOf(typeKey.getID());
                        product.ProductID = pid;
                        product.InSum = count;
                        product.Batch = lotModel.getLot();
                        product.ProductionDate = lotModel.getLot();
                        if(isEnableShowPriceInfo() && "01".equals(product.PurchaseTypeKey)){
                            product.InPrice = NumberUtils.getPrice(lotModel.getPrice(product.ProductID));
                            // Line total is price times count, each parsed back from strings and
                            // formatted by NumberUtils.getPrice. For example, price 2.5 and count
                            // 4 give a total from 10 that is added to the running sum.
                            product.TotalSum = NumberUtils.getPrice(Utils.obj2BigDecimal(product.InPrice).multiply(Utils.obj2BigDecimal(product.InSum)));
                            totalAmount = totalAmount.add(Utils.obj2BigDecimal(product.TotalSum));
                        }
                        productList.add(product);
                    }
                }
            }
        }
        // Without price info, TotalAmount stays null even when lines exist.
        if(isEnableShowPriceInfo()){
            dto.TotalAmount = NumberUtils.getPrice(totalAmount);
        }
        return productList;
    }
}
