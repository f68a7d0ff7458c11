/*
 * Creates or edits a return bill of the gift type. The user picks a customer, can pick a dealer,
 * warehouse, belong person and date, and adds products by search, barcode scan or a product picker
 * before the bill is saved to the server, with an optional audit afterwards. The selected lines
 * live in mSelectedSkuStatusAndNodeMap, keyed by sku plus stock status. Each node's use-type
 * children carry tags that hold counts and prices per product id, and the list adapter, totals
 * bar, save payload and saved instance state all read from this map. After any change to the map,
 * sortAndRefresh must run to reorder and redisplay it. Configuration flags from CM01_LesseeCM
 * decide which header fields are shown.
 */
package net.fentalio.vsfa.v136v.returns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.AsyncTidEntity;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.PriceManager;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.WebApi4GetDealersByCusId;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromSelectModeActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;
import net.fentalio.vsfa.v104v.work.sell.SellEditorAdapter;
import net.fentalio.vsfa.v104v.work.sell.SellEditorAdapterListener;
import net.fentalio.vsfa.v104v.work.sell.SellEditorDialog;
import net.fentalio.vsfa.v104v.work.sell.SellEditorSkuStatusModel;
import net.fentalio.vsfa.v104v.work.sell.SellEditorUseTypeModel;
import net.fentalio.vsfa.v104v.work.sell.WebApi4GetCustomerProductPriceOfDealer;
import net.fentalio.vsfa.v104v.work.sell.WebApi4GetDealerStock;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetMainWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderV5CustomerListActivity;
import net.fentalio.vsfa.v110v.vehicle.order.WebApi4OrderNoteGetUserByAccountId;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for a single bill. It implements the scan listener so hardware scans and camera scans
 * both end in onBarCodeScanned. Header input that must survive recreation lives in the
 * mUserInputedData bundle. The selected lines are stored separately in onSaveInstanceState and
 * rebuilt in onRestoreInstanceState.
 */
public class ReturnsToGiftAddOrEditActivity extends VSfaBaseActivity implements ScanHelper.OnBarCodeScannedListener {
    private static final String TAG = "ReturnsToGiftAdd";
    /**
     * Intent extra with the customer name to show in edit mode, because the bill detail response
     * carries only the customer id.
     */
    private static final String EXTRA_KEY_STR_CUSTOMER_NAME = "CustomerName";
    /**
     * Intent extra with the bill TID. A non-blank value switches onCreate to edit mode, and the
     * value is sent as TID when saving.
     */
    private static final String EXTRA_KEY_STR_TABLE_TID = "MS32TID";
    /**
     * Ordered map from the concatenated sku and stock-status key to the tree node shown in the
     * list; for example, sku "A1" with status "01" gives the key "A101". Insertion order is
     * display order, and sortAndRefresh rewrites it. Each node's children are use-type nodes whose
     * tags hold a SellEditorUseTypeModel with counts and prices per product id.
     */
    protected final LinkedHashMap<String, NLevelTreeNode> mSelectedSkuStatusAndNodeMap = new LinkedHashMap<>();
    /**
     * Aggregates counts per product-belong key and unit for the totals bar. refreshTotalInfo
     * clears and refills it on every change.
     */
    private final ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();
    /**
     * SKU dao built on the application context rather than on this activity.
     */
    private final ProductSKUEntity.Dao mSkuDao = new ProductSKUEntity.Dao(VSfaApplication.getInstance());

    private SellEditorAdapter mAdapter;
    private List<WareHouseEntity> mWareHouseNameList;
    /**
     * Holds every header value: order number, date, customer id and name, downloaded group ids,
     * warehouse, belong person and total. Keeping them in one bundle lets onSaveInstanceState
     * store them in a single call.
     */
    private Bundle mUserInputedData = new Bundle();
    /**
     * Keys into mUserInputedData. KEY_STR_单据日期 is also used for the date text that
     * onSaveInstanceState stores directly in the outer bundle.
     */
    private static final String KEY_STR_ORDER_NUMBER = "SalesReturnNO";
    private static final String KEY_STR_单据日期 = "OrderDate";
    private static final String KEY_STR_CUS_ID = "CustomerID";
    private static final String KEY_STR_CUS_NAME = "CustomerName";
    private static final String KEY_STR_TOTAL_SUM = "TotalSum";
    private static final String KEY_STR_CUS_PRODUCT_CUSTOMER_GROUP_ID_DOWNLOADED = "ProductCustomerGroupIdDownloaded";
    private static final String KEY_STR_CUS_PRICE_CUSTOMER_GROUP_ID_DOWNLOADED = "PriceCustomerGroupIdDownloaded";
    private static final String KEY_BOL_IS_NEED_SHOW_ZHI_PAI_DIALOG = "IsNeedShowZhiPaiDialog";
    /**
     * The warehouse is stored under this key as the entity's ContentValues, which is a Parcelable.
     * getSelectedWareHouseEntity rebuilds an entity from it on every read.
     */
    private static final String KEY_BDL_出货仓库 = "WarehouseID";
    private static final String KEY_STR_BELONG_ACCOUNT_ID = "AccountID";
    private static final String KEY_STR_BELONG_PERSON_ID = "PersonID";
    private static final String KEY_STR_BELONG_PERSON_NAME = "PersonName";
    private TextView txvDealerName;
    /**
     * Dealers the user may pick for the current customer. Null means not loaded yet. Choosing a
     * customer resets it to null so the next access loads the list again.
     */
    private List<KeyValueEntity> mCouldSelectDealerList;
    /**
     * Chosen dealer, or null when none is chosen or the list is empty. It is checked before adding
     * products and before saving whenever dealer selection is required.
     */
    private KeyValueEntity mSelectedDealer;
    /**
     * Cache behind getCustomerProductPricing. Null means the map is rebuilt on the next access.
     */
    private Map<String, RS10_ProductPrice_CustomerGroupEntity> mCustomerProductPricing;

    /**
     * Config flag, defaulting to true, that decides whether the order date row is shown and opens
     * a date picker.
     */
    private static boolean isEnableOrderDate(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("ReturnsToGiftAddEnableOrderDate", true);
    }
    /**
     * Config flag that decides whether the belong-person row is visible. initView and onMoreClick
     * both read it again.
     */
    private static boolean isEnableBelongPerson(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("ReturnsToGiftAddEnableBelongPerson");
    }
    /**
     * Config flag for warehouse selection. It is consulted only when dealer selection is off.
     */
    private static boolean isEnableSelectWarehouse(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("ReturnsToGiftAddEnableSelectWarehouse");
    }

    /**
     * Adds nodes without pre-filled input, so each new node gets a single empty use type "01".
     */
    private void addSkuStatusList2NodeList(List<String> skuStatusList) {
        addSkuStatusList2NodeList(skuStatusList, null);
    }

    /**
     * For each sku and status key, reuses the existing node or creates an expanded one and appends
     * it to the map, then appends use-type children. If the input map holds a model for this sku
     * and status that has use types, each one is cloned into a child; otherwise one child with key
     * "01" and a fresh model is added. Calling this again for a key already in the map adds more
     * children to the same node, so the edit load and restore paths clear the map first.
     */
    private void addSkuStatusList2NodeList(List<String> skuStatusList, @Nullable HashMap<String, ArrayList<SellEditorSkuStatusModel>> selectedSkuAndStockStatusModelListMap) {
        for (String skuStatus : skuStatusList) {
            // Splits the key back into sku and stock status, undoing the sku plus status
            // concatenation used throughout this class.
            String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
            String statusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);
            NLevelTreeNode skuStatusNode = mSelectedSkuStatusAndNodeMap.get(skuStatus);
            SellEditorSkuStatusModel sellEditorSkuStatusModel = null;
            if (skuStatusNode == null) {
                skuStatusNode = new NLevelTreeNode();
                skuStatusNode.setIsExpanded(true);
                skuStatusNode.setID(skuStatus);
                mSelectedSkuStatusAndNodeMap.put(skuStatus, skuStatusNode);
            }
            if (selectedSkuAndStockStatusModelListMap != null) {
                sellEditorSkuStatusModel = SellEditorDialog.getModel(selectedSkuAndStockStatusModelListMap, sku, statusKey);
            }
            if (sellEditorSkuStatusModel == null || sellEditorSkuStatusModel.getUseTypeList().isEmpty()) {
                NLevelTreeNode newNode = new NLevelTreeNode("01", C042.getUseTypeLongName("01"));
                newNode.setIsExpanded(true);
                newNode.setTag(new SellEditorUseTypeModel().setSku(sku).setStockStatusKey(statusKey).setUseTypeKey("01"));
                skuStatusNode.addChild(newNode);
            } else {
                for (SellEditorUseTypeModel sellEditorUseTypeModel : sellEditorSkuStatusModel.getUseTypeList()) {
                    NLevelTreeNode newNode = new NLevelTreeNode(sellEditorUseTypeModel.getUseTypeKey(), C042.getUseTypeLongName(sellEditorUseTypeModel.getUseTypeKey()));
                    newNode.setIsExpanded(true);
                    // Each child gets a clone, so edits in the tree do not reach the caller's map.
                    newNode.setTag(sellEditorUseTypeModel.clone());
                    skuStatusNode.addChild(newNode);
                }
            }
        }
    }

    /**
     * Returns true after showing a message when products cannot be added yet. That happens when no
     * customer is chosen, or when dealer selection is required and no dealer is chosen. The search
     * box, the add button and barcode scans all check this before adding anything.
     */
    private boolean checkIsCanNotAddProduct() {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getCustomerID())) {
            MessageUtils.showOkMessageBox(this, null, getString(R.string.info_choose_cus_first));
            return true;
        }
        if (isNeedSelectDealer() && mSelectedDealer == null) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1450));
            return true;
        }
        return false;
    }

    /**
     * Final checks before saving, run in order: errors collected while building the payload, an
     * empty payload, then a required dealer that is missing. Each one shows a message and returns
     * true to stop the save.
     */
    private boolean checkIsHadError(JSONArray need2SaveProductInfoArray, StringBuilder error) {
        if (error.length() != 0) {
            MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.h1066), error);
            return true;
        }
        if (need2SaveProductInfoArray.length() == 0) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1375));
            return true;
        }
        if (isNeedSelectDealer() && mSelectedDealer == null) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1450));
            return true;
        }
        return false;
    }

    @NonNull
    public Map<String, ProductSKUEntity> getAllSkuAndEntityMap() {
        return mSkuDao.getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());
    }

    /**
     * Reads the count for one product id from the first use-type child of the sku and status node.
     * It returns 0 when the node, the child or the tag model is missing. Scanning uses it to
     * increment an existing line.
     */
    private int getCount(String skuCode, String stockStatusKey, String productId) {
        NLevelTreeNode skuStatusTreeNode = mSelectedSkuStatusAndNodeMap.get(skuCode + stockStatusKey);
        if (skuStatusTreeNode == null) return 0;
        // Only the first use type is read, which matches setCount writing to the same child.
        NLevelTreeNode useTypeTreeNode = skuStatusTreeNode.getChild(0);
        if (useTypeTreeNode == null) return 0;
        SellEditorUseTypeModel sellInputDataModel = (SellEditorUseTypeModel) useTypeTreeNode.getTag();
        if (sellInputDataModel == null) return 0;
        return Utils.obj2int(sellInputDataModel.getCount(productId));
    }

    /**
     * Null until a customer is picked or loaded in edit mode, which is why checkIsCanNotAddProduct
     * blocks adding products until then.
     */
    public String getCustomerID() {
        return getUserInputedData().getString(KEY_STR_CUS_ID);
    }

    /**
     * Lazily cached pricing map. Dealer-specific pricing is used only when a dealer is chosen and
     * both dealer config flags are on. The cache is reset to null by the dealer dialog and when a
     * customer is chosen, so any other change that should alter prices must also reset it.
     */
    Map<String, RS10_ProductPrice_CustomerGroupEntity> getCustomerProductPricing() {
        if (mCustomerProductPricing == null) {
            if (mSelectedDealer != null && isNeedSelectDealer() && isNeedSelectDealerAndFilterProductByDealer()) {
                RS10_ProductPrice_CustomerGroupEntity.Dao mGoodCustomerPricingDao = new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance());
                // The dealer key narrows pricing to that dealer's prices within the customer's
                // price group.
                mCustomerProductPricing = mGoodCustomerPricingDao.getPricingByGroupIdAndDealerId(getCustomerID(), getProductPriceCustomerGroupdIdDownloaded(), mSelectedDealer.getKey());
            } else {
                RS10_ProductPrice_CustomerGroupEntity.Dao mGoodCustomerPricingDao = new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance());
                mCustomerProductPricing = mGoodCustomerPricingDao.getPricingByGropId(getCustomerID(), getProductPriceCustomerGroupdIdDownloaded());
            }
        }
        return mCustomerProductPricing;
    }

    private String mNeedEditBillTid;

    /**
     * Read lazily from the intent. After a first successful save in add mode, onSave2Server fills
     * the field with the new TID, so a following audit and any later save use it.
     */
    private String getNeedEditBillTid() {
        if (mNeedEditBillTid == null) {
            mNeedEditBillTid = getIntent().getStringExtra(EXTRA_KEY_STR_TABLE_TID);
        }
        return mNeedEditBillTid;
    }

    private String mNeedEditCustomerName;

    /**
     * Read lazily from the intent and shown as the customer name in edit mode.
     */
    private String getNeedEditCustomerName() {
        if (mNeedEditCustomerName == null) {
            mNeedEditCustomerName = getIntent().getStringExtra(EXTRA_KEY_STR_CUSTOMER_NAME);
        }
        return mNeedEditCustomerName;
    }

    /**
     * Stored only when a chosen customer carries a price customer group id, or by the online
     * download in edit mode. Otherwise it is null and is passed to the dao queries as null.
     */
    public String getProductCustomerGroupIdDownloaded() {
        return getUserInputedData().getString(KEY_STR_CUS_PRODUCT_CUSTOMER_GROUP_ID_DOWNLOADED);
    }

    public String getProductPriceCustomerGroupdIdDownloaded() {
        return getUserInputedData().getString(KEY_STR_CUS_PRICE_CUSTOMER_GROUP_ID_DOWNLOADED);
    }

    /**
     * Created once on first use and shared by the count, pricing, scan, save, totals and sort
     * code.
     */
    private ProductUnitEntity.Dao getProductUnitEntityDao() {
        if (mProductUnitEntityDao == null) {
            mProductUnitEntityDao = new ProductUnitEntity.Dao();
        }
        return mProductUnitEntityDao;
    }

    private ProductUnitEntity.Dao mProductUnitEntityDao;

    @NonNull
    private ArrayList<String> getSelectedSKUStatusList() {
        return new ArrayList<>(mSelectedSkuStatusAndNodeMap.keySet());
    }

    /**
     * Builds a map keyed by sku alone, where each list holds one SellEditorSkuStatusModel per
     * stock status, for saving into instance state. The lists hold the tag models themselves
     * rather than copies, and their sku and status are set from the node id.
     */
    private HashMap<String, ArrayList<SellEditorSkuStatusModel>> getSelectedSkuAndStockStatusModelListMap() {
        HashMap<String, ArrayList<SellEditorSkuStatusModel>> map = new HashMap<>();
        for (NLevelTreeNode skuStatusNode : mSelectedSkuStatusAndNodeMap.values()) {
            String skuStatus = TextUtils.valueOfNoNull(skuStatusNode.getID());
            String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
            String statusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);
            // 同一SKU的多个库存状态共用一个列表
            ArrayList<SellEditorSkuStatusModel> sellEditorSkuStatusModels = map.get(sku);
            if (sellEditorSkuStatusModels == null) {
                sellEditorSkuStatusModels = new ArrayList<>();
                map.put(sku, sellEditorSkuStatusModels);
            }
            SellEditorSkuStatusModel newSellEditorSkuStatusModel = new SellEditorSkuStatusModel();
            for (NLevelTreeNode useTypeNode : skuStatusNode.getChilds()) {
                SellEditorUseTypeModel src = (SellEditorUseTypeModel) useTypeNode.getTag();
                if (src == null) continue;
                SellEditorUseTypeModel dst = src;
                dst.setSku(sku);
                dst.setStockStatusKey(statusKey);
                newSellEditorSkuStatusModel.getUseTypeList().add(dst);
            }
            sellEditorSkuStatusModels.add(newSellEditorSkuStatusModel);
        }
        return map;
    }

    /**
     * Rebuilds editor models from saved bill lines. Lines are grouped by sku, then by stock
     * status, then by return type key. Each line writes its count, its saved price and a freshly
     * computed suggestion price under its product id. For example, two lines for sku S, status
     * "01" and return type "01" with product ids P1 and P2 end up as one use-type model holding
     * counts for both ids. A line whose product id has no local unit entity is logged and skipped.
     */
    public HashMap<String, ArrayList<SellEditorSkuStatusModel>> getSelectedSkuAndStockStatusModelListMap(List<OrderDetail> orderDetailList, Map<String, RS10_ProductPrice_CustomerGroupEntity> customerProductPricing) {
        if (orderDetailList == null || orderDetailList.isEmpty()) return new HashMap<>();
        HashMap<String, ArrayList<SellEditorSkuStatusModel>> map = new HashMap<>();
        for (OrderDetail orderDetail : orderDetailList) {
            ProductUnitEntity productEntityByProductId = getProductUnitEntityDao().getProductEntityByProductId(orderDetail.ProductID);
            if (productEntityByProductId == null) {
                LogEx.w("getSelectedSkuAndStockStatusModelListMap", "找不到产品count=", orderDetail.ReturnNum, "pid=", orderDetail.ProductID);
                continue;
            }
            ArrayList<SellEditorSkuStatusModel> sellEditorSkuStatusModels = map.get(orderDetail.SKU);
            if (sellEditorSkuStatusModels == null) {
                map.put(orderDetail.SKU, sellEditorSkuStatusModels = new ArrayList<>());
            }
            SellEditorSkuStatusModel sellIndent = null;
            for (SellEditorSkuStatusModel sellEditorSkuStatusModel : sellEditorSkuStatusModels) {
                // A status group is identified by the stock status of its first use type, so a
                // group with no use types never matches.
                if (!sellEditorSkuStatusModel.getUseTypeList().isEmpty()
                        && orderDetail.StockSatusKey.equals(sellEditorSkuStatusModel.getUseTypeList().get(0).getStockStatusKey())) {
                    sellIndent = sellEditorSkuStatusModel;
                    break;
                }
            }

            if (sellIndent == null) {
                sellIndent = new SellEditorSkuStatusModel();
                sellEditorSkuStatusModels.add(sellIndent);
            }
            SellEditorUseTypeModel sellInput = null;
            for (SellEditorUseTypeModel item : sellIndent.getUseTypeList()) {
                // The remark comes from the line that creates the use type; later lines for the
                // same use type leave it unchanged.
                if (android.text.TextUtils.equals(item.getUseTypeKey(), orderDetail.getReturnTypeKey())) {
                    sellInput = item;
                    break;
                }
            }
            if (sellInput == null) {
                sellIndent.getUseTypeList().add(sellInput = new SellEditorUseTypeModel());
                sellInput.setSku(orderDetail.SKU);
                sellInput.setStockStatusKey(orderDetail.StockSatusKey);
                sellInput.setUseTypeKey(orderDetail.getReturnTypeKey());
                sellInput.setRemark(orderDetail.Remark);
            }

            sellInput.setCount(orderDetail.ProductID, orderDetail.ReturnNum);
            sellInput.setPrice(orderDetail.ProductID, String.valueOf(orderDetail.ReturnPice));
            sellInput.setSuggestionPrice(orderDetail.ProductID,
                    PriceManager.getSuggestionPrice(mDetailModel.CustomerID, customerProductPricing, productEntityByProductId, orderDetail.StockSatusKey));
        }
        return map;
    }

    @Nullable
    private WareHouseEntity getSelectedWareHouseEntity() {
        ContentValues selectedWarehouseValues = (ContentValues) getUserInputedData().getParcelable(KEY_BDL_出货仓库);
        if (selectedWarehouseValues == null) return null;
        return (WareHouseEntity) new WareHouseEntity().setValues(selectedWarehouseValues);
    }

    private void setSelectedWareHouseEntity(WareHouseEntity wareHouseEntity) {
        // Null removes the key, so getSelectedWareHouseEntity returns null afterwards.
        if (wareHouseEntity == null) {
            getUserInputedData().remove(KEY_BDL_出货仓库);
        } else {
            getUserInputedData().putParcelable(KEY_BDL_出货仓库, wareHouseEntity.getValues());
        }
    }

    @NonNull
    public Bundle getUserInputedData() {
        if (mUserInputedData == null) {
            mUserInputedData = new Bundle();
        }
        return mUserInputedData;
    }

    /**
     * Linear search of the warehouse list by TID. It returns null when nothing matches, which edit
     * mode reports as an error.
     */
    private WareHouseEntity getWareHouseEntityById(String id) {
        for (WareHouseEntity item : getWareHouseNameList()) {
            if (item.getTID().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Loaded from the local database on first use and then cached for the life of the activity.
     */
    public List<WareHouseEntity> getWareHouseNameList() {
        if (mWareHouseNameList == null) {
            mWareHouseNameList = new WareHouseEntity.WarehouseEntityDao(this).getWareHouseNameWithoutVehicleList();
        }
        return mWareHouseNameList;
    }

    /**
     * Must run before initView, which attaches both adapters to their lists. The search adapter
     * starts with the products found for the current customer id. The editor adapter gets prices
     * from PriceManager through the pricing cache, shows a read-only stock count only for a dealer
     * with stock lookup enabled, and removes a line on delete.
     */
    private void initData() {
        mSearchResultAdapter = new SearchResultAdapter_MPU<>(this, null);
        mSearchResultAdapter.setOriginalItems(new ArrayList<>(getAllSkuAndEntityMap().values()));

        mAdapter = new SellEditorAdapter(getContext(), null, true, new SellEditorAdapterListener() {

            @Override
            public String getFinalPrice(ProductUnitEntity productInfo, String stockStatusKey) {
                return PriceManager.getSuggestionPrice(getCustomerID(), getCustomerProductPricing(), productInfo, stockStatusKey);
            }

            @Override
            public double getFinalMinPrice(ProductUnitEntity productInfo, String stockStatusKey) {
                return PriceManager.getSuggestionMinPriceAsD(getCustomerID(), getCustomerProductPricing(), productInfo, stockStatusKey);
            }

            @Override
            public double getFinalMaxPrice(ProductUnitEntity productInfo, String stockStatusKey) {
                return PriceManager.getSuggestionMaxPriceAsD(getCustomerID(), getCustomerProductPricing(), productInfo, stockStatusKey);
            }

            // This bill uses no stock operation presentation, and the adapter is told there is no
            // valid stock count.
            @Override
            public StockOperationPresentation_MPU getStockOperationPresentation() {
                return null;
            }

            @Override
            public boolean isHadValidStockCount() {
                return false;
            }

            @Override
            public boolean isEnableShowReadOnlyStockCount() {
                return mSelectedDealer != null && WebApi4GetDealerStock.isEnable(mSelectedDealer.getKey());
            }

            @Override
            public void onDelete(String skuCode, String statusKey) {
                mSelectedSkuStatusAndNodeMap.remove(skuCode + statusKey);
                mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuStatusAndNodeMap.values()));
                mAdapter.refresh();
                refreshTotalInfo();
            }
        }) {
            @Override
            protected void convertView_1_UseType(BaseAdapterEx3.ViewHolder holder, NLevelTreeNode useTypeNode) {
                super.convertView_1_UseType(holder, useTypeNode);
                // INVISIBLE hides the use-type label on the row but keeps its space.
                holder.getTextView(R.id.tvUseType).setVisibility(View.INVISIBLE);
            }

            @Override
            protected void convertView_0_SkuStatus_StatusView(BaseAdapterEx3.ViewHolder holder, String stockStatusKey) {
                holder.getView(R.id.tvStockStatus).setVisibility(View.VISIBLE);
                StockStatusEnum.initTextView((TextView) holder.getView(R.id.tvStockStatus), stockStatusKey);
            }

            @Override
            protected void convertView_0_SkuStatus_UseType(BaseAdapterEx3.ViewHolder holder, NLevelTreeNode skuStatusNode, String skuCode, String statusKey) {
                // The sku row hides its use-type view entirely.
                holder.getView(R.id.tvUseType).setVisibility(View.GONE);
            }
        };
        // Structural changes recompute the totals and collapse the header to compact mode once the
        // list has any rows.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshTotalInfo();
                if (mAdapter.getCount() > 0) onMore_ShowLessMode();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        });
        // Price or count edits inside rows only recompute the totals.
        mAdapter.registerPriceObservableOfPriceCount(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshTotalInfo();
            }

            @Override
            public void onInvalidated() {
                refreshTotalInfo();
            }
        });
    }

    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;

    /**
     * Wires the header. When dealer selection is on, the dealer row replaces the warehouse row;
     * otherwise the warehouse row opens a picker if enabled and is hidden if not. The date picker
     * writes the picked date to both the text view and the bundle. Scroll and list settings follow
     * the header.
     */
    public void initView() {

        initView_TitleBar();
        getView(R.id.txvCustomerName).setOnClickListener(v -> onCustomerNameClick());
        getView(R.id.txvBelongPerson).setOnClickListener(v -> onBelongPersonClick());
        // Visibility is set on the row that holds the text view and on the sibling before that
        // row, the same pattern setVisibility uses.
        View txvBelongPerson = (View) getView(R.id.txvBelongPerson).getParent();
        txvBelongPerson.setVisibility(isEnableBelongPerson() ? View.VISIBLE : View.GONE);
        View txvBelongPersonLabel = ViewUtils.getSiblingView(txvBelongPerson, -1);
        if (txvBelongPersonLabel != null) {
            txvBelongPersonLabel.setVisibility(isEnableBelongPerson() ? View.VISIBLE : View.GONE);
        }
        if (isNeedSelectDealer()) {
            LogEx.i(TAG, "启用选择经销商功能,所以替换掉选择出货仓库功能了");
            setVisibility(R.id.txvDealerName, View.VISIBLE);
            setVisibility(R.id.txvWarehouseName, View.GONE);
            initView_SelectDealer();
        } else if (isEnableSelectWarehouse()) {
            getTextView(R.id.txvWarehouseName).setOnClickListener(v -> onWarehouseClick((TextView) v));
        } else {
            setVisibility(R.id.txvWarehouseName, View.GONE);
        }
        if (isEnableOrderDate()) {
            getTextView(R.id.txvDate).setOnClickListener(v -> new DateTimePicker2(
                    mContext, (calendar, dateSting) -> {
                        getTextView(R.id.txvDate).setText(dateSting);
                        getUserInputedData().putString(KEY_STR_单据日期, TextUtils.valueOfNoNull(getTextView(R.id.txvDate).getText()));
                    }
            ).setCalendarStringValue(getTextView(R.id.txvDate).getText()).setCalendarStringPattern("yyyy-MM-dd").setPickerType(DateTimePicker2.DateTimePickerType.Date).show());
        } else {
            setVisibility(R.id.txvDate, View.GONE);
        }
        getView(R.id.btnMore).setOnClickListener(v -> onMoreClick());
        initView_SearchBar();
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4ReturnsToGift()));
        getTextView(R.id.btnSort).setOnClickListener(v -> onSortClick());
        getView(R.id.btnSortFloat).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View view) {
                onSortClick();
            }
        });

        NLevelRecyclerTreeView listView = (NLevelRecyclerTreeView) getView(android.R.id.list);
        listView.setEmptyView(getView(android.R.id.empty));
        listView.setAdapter(mAdapter);
        // The tree click listener returns true for every node.
        listView.setOnTreeNodeClickListener((parent, treeNode) -> true);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    // The header collapses to compact mode whenever scrolling stops.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        onMore_ShowLessMode();
                        break;
                }
            }
        });
        initView_TotalInfo();
        initView_ActionBar();
    }

    /**
     * The confirm button, which saves and audits, appears only if the current role has the
     * Approval permission on this menu. If cancel or confirm is visible, the bottom action bar
     * holds the save button. Otherwise the bar is hidden and the title bar's right button becomes
     * save.
     */
    private void initView_ActionBar() {
        getView(R.id.btnSave).setVisibility(View.VISIBLE);
        getView(R.id.btnSave).setOnClickListener(v -> onSaveClick());
        getView(R.id.btnConfirm).setVisibility(!MenuPermissionConfig.isCurrentRoleHaveMenuPermissions(
                MenuItem.getMenuUrlFromArgs(this), EOperationPermissions.Approval
        ) ? View.GONE : View.VISIBLE);
        getView(R.id.btnConfirm).setOnClickListener(v -> onSaveAndAuditClick());
        if (getView(R.id.btnCancel).getVisibility() == View.VISIBLE
                || getView(R.id.btnConfirm).getVisibility() == View.VISIBLE) {
            getView(R.id.layoutAction).setVisibility(View.VISIBLE);
            getView(R.id.btnSave).setVisibility(View.VISIBLE);
            getView(R.id.actionLine).setVisibility(View.VISIBLE);
            getTextView(R.id.btnRight).setVisibility(View.GONE);
        } else {
            getView(R.id.layoutAction).setVisibility(View.GONE);
            getView(R.id.btnSave).setVisibility(View.GONE);
            getView(R.id.actionLine).setVisibility(View.GONE);
            getTextView(R.id.btnRight).setVisibility(View.VISIBLE);
            getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.label_save));
            getTextView(R.id.btnRight).setOnClickListener(v -> onSaveClick());
        }
    }

    protected void initView_SearchBar() {
        // Hardware scans reach this activity as the listener. The camera fallback passes its
        // decoded text, or an empty string when there is none, into the same onBarCodeScanned.
        ScanHelper.initScanButton(this, (ImageView) findViewById(R.id.btnScanCode), this, v -> QrScanHelper.startForResult(this, (resultCode, data) -> onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, data)))));
        // Debounced. Blank text hides the results. Otherwise, if products can be added, the
        // results are shown and filtered with the currently selected keys passed along.
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable editable) {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(editable)) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                } else {
                    if (checkIsCanNotAddProduct()) return;
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(getSelectedSKUStatusList());
                    mSearchResultAdapter.filter(editable.toString().trim());
                }
            }
        });
        ListView listView = ((ListView) findViewById(R.id.lvSearchResult));
        listView.setEmptyView(findViewById(R.id.ll_vehicle_search_empty));
        listView.setAdapter(mSearchResultAdapter);
        listView.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductSKUEntity entity) {
                if (entity == null) return;
                // Clears the search box and hides the results before adding the picked product.
                resetInputArea();
                if (entity instanceof ProductSKUStockEntity) {
                    // 进这里说明是三级产品
                    addSkuStatusList2NodeList(Collections.singletonList(((ProductSKUStockEntity) entity).getSKUAndStockStatusKey()));
                } else {
                    // 进这里说明是二级产品,那么给他指定一个良品
                    addSkuStatusList2NodeList(Collections.singletonList(entity.getSKU() + "01"));
                }
                // 列表变化后重新排序并刷新
                sortAndRefresh();
            }
        });
        findViewById(R.id.btnAddProduct).setOnClickListener(v -> onAddProdcutClick());
    }

    /**
     * Sets up the dealer field. A weak callback re-sorts and refreshes when a main warehouse stock
     * download finishes, without keeping the activity alive. The field refuses to open while lines
     * exist, because pricing in getCustomerProductPricing depends on the dealer. With online
     * lookup enabled and no dealers loaded, it fetches the list before showing the dialog.
     */
    private void initView_SelectDealer() {
        InterfaceGetMainWarehouseStock.getInstance().registerReceiver(new WeakRunnable<ReturnsToGiftAddOrEditActivity>(this) {
            @Override
            public void run(@NonNull ReturnsToGiftAddOrEditActivity contextHosterRef) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && contextHosterRef.isDestroyed() || contextHosterRef.isFinishing())
                    return;
                contextHosterRef.sortAndRefresh();
            }
        });
        txvDealerName = (TextView) getView(R.id.txvDealerName);
        txvDealerName.setHint(TextUtils.getString(R.string.a1007));
        txvDealerName.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {

            @Override
            protected void onClickEx(View v) {
                if (getContext() == null) return;
                if (mSelectedSkuStatusAndNodeMap.size() > 0) {
                    MessageUtils.showOkMessageBox(getContext(), TextUtils.getString(R.string.h1005), TextUtils.getString(R.string.h1183));
                } else
                    // 可以在线请求经销商数据且列表为空时，才去联网请求
                    if (!WebApi4GetDealersByCusId.isEnable() || (mCouldSelectDealerList != null && !mCouldSelectDealerList.isEmpty())) {
                        initView_SelectDealer_showCouldSelectDealerListDialog(txvDealerName);
                    } else {
                        WebApi4GetDealersByCusId.startAsync(getCustomerID(), couldSelectDealerList -> {
                            mCouldSelectDealerList = couldSelectDealerList;
                            initView_SelectDealer_showCouldSelectDealerListDialog(txvDealerName);
                        });
                    }
            }
        });
        initView_SelectDealer_refreshViewState();
    }

    @NonNull
    private List<KeyValueEntity> initView_SelectDealer_getCouldSelectDealerList() {
        if (mCouldSelectDealerList == null) {
            if (WebApi4GetDealersByCusId.isEnable()) {
                mCouldSelectDealerList = new ArrayList<>();
            } else
                mCouldSelectDealerList = CM01_LesseeCM.isNeedSelectDealer4OrderWithRs37()
                        ? CustomerEntity.CustomerDao.getAllDealerKeyValueEntityListWithRs37(getCustomerID())
                        : CustomerEntity.CustomerDao.getAllDealerKeyValueEntityList();
        }
        return mCouldSelectDealerList;
    }

    /**
     * Fetches dealers online only when dealer selection is required, a customer is set, online
     * lookup is enabled and nothing is loaded yet. It redraws the dealer field when the list
     * arrives.
     */
    private void initView_SelectDealer_refreshCouldSelectDealerListOnline() {
        if (isNeedSelectDealer() && !TextUtils.isEmptyOrOnlyWhiteSpace(getCustomerID()) && WebApi4GetDealersByCusId.isEnable()
                && (mCouldSelectDealerList == null || mCouldSelectDealerList.isEmpty())) {
            WebApi4GetDealersByCusId.startAsync(getCustomerID(), couldSelectDealerList -> {
                mCouldSelectDealerList = couldSelectDealerList;
                initView_SelectDealer_refreshViewState();
            });
        }
    }

    /**
     * Sets the dealer field from the list size. With an empty list, no dealer is selected and the
     * field is disabled with a placeholder text. With exactly one dealer, it is selected
     * automatically, the field is disabled, and dealer prices and stock are requested the same way
     * as for a manual pick. With more than one, a previous choice is kept only if its key is still
     * in the list, and the field is enabled with an arrow.
     */
    private void initView_SelectDealer_refreshViewState() {
        if (initView_SelectDealer_getCouldSelectDealerList().isEmpty()) { // = 0
            mSelectedDealer = null;
            txvDealerName.setText(TextUtils.getString(R.string.p1385));
            txvDealerName.setEnabled(false);
            txvDealerName.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, 0
            );
        } else if (initView_SelectDealer_getCouldSelectDealerList().size() == 1) { // = 1
            mSelectedDealer = initView_SelectDealer_getCouldSelectDealerList().get(0);
            txvDealerName.setText(mSelectedDealer.getValue());
            txvDealerName.setEnabled(false);
            txvDealerName.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, 0
            );
            if (WebApi4GetCustomerProductPriceOfDealer.isEnable())
                WebApi4GetCustomerProductPriceOfDealer.requestOnlineWithDialog(
                        this, getCustomerID(), mSelectedDealer.getKey()
                );
            if (WebApi4GetDealerStock.isEnable(mSelectedDealer.getKey()))
                InterfaceGetMainWarehouseStock.getInstance().execute(null, getCustomerID(), mSelectedDealer.getKey());
        } else {
            if (mSelectedDealer != null) { // > 1 and 有值
                // The loop runs to the end even after a match; only the flag matters.
                boolean isExits = false;
                for (KeyValueEntity keyValueEntity : initView_SelectDealer_getCouldSelectDealerList()) {
                    if (keyValueEntity.getKey().equals(mSelectedDealer.getKey())) {
                        isExits = true;
                    }
                }
                if (!isExits) mSelectedDealer = null;
            }
            txvDealerName.setText(mSelectedDealer == null ?
                    null : mSelectedDealer.getValue()); // > 1 but 无值
            txvDealerName.setEnabled(true);
            txvDealerName.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_right_indicator, 0
            );
        }
    }

    /**
     * Shows a single-choice dialog over the dealer list, matching items by key. A choice resets
     * the pricing cache so prices reload for the new dealer, then starts the online price and
     * stock downloads for that dealer when they are enabled.
     */
    private void initView_SelectDealer_showCouldSelectDealerListDialog(TextView txvDealerName) {
        if (initView_SelectDealer_getCouldSelectDealerList().isEmpty()) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1385));
        } else {
            MessageUtils.showSingleChoiceListDialog(this, TextUtils.getString(R.string.info_choose_dealer),
                    initView_SelectDealer_getCouldSelectDealerList(), mSelectedDealer,
                    (keyValueEntity, obj) -> keyValueEntity.getKey().equals(obj.getKey()),
                    mSelectedDealer -> {
                        this.mSelectedDealer = mSelectedDealer;
                        mCustomerProductPricing = null;
                        txvDealerName.setText(mSelectedDealer == null ? null : mSelectedDealer.getValue());
                        if (mSelectedDealer != null && WebApi4GetCustomerProductPriceOfDealer.isEnable())
                            WebApi4GetCustomerProductPriceOfDealer.requestOnlineWithDialog(
                                    this, getCustomerID(), mSelectedDealer.getKey()
                            );
                        if (mSelectedDealer != null && WebApi4GetDealerStock.isEnable(mSelectedDealer.getKey()))
                            InterfaceGetMainWarehouseStock.getInstance().execute(null, getCustomerID(), mSelectedDealer.getKey());
                    });
        }
    }

    /**
     * The title shows edit or add depending on whether a bill TID was passed. The right button is
     * hidden here, but initView_ActionBar runs later in initView and may show it again.
     */
    protected void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(v -> onBackPressed());
        getTextView(R.id.txvTitle).setText(getString(
                TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getNeedEditBillTid()) ? R.string.label_edit : R.string.label_add_new));
        getTextView(R.id.btnRight).setVisibility(View.GONE);

    }

    /**
     * Toggles the totals detail panel. The text view's tag holds a marker string while the panel
     * is shown, so no extra field is needed. The panel gets this method as its close callback, so
     * closing it from inside also clears the marker.
     */
    protected void initView_TongJiBar_toggleTotalCountDetail() {
        if (!"显示中".equals(getTextView(R.id.txvTotalCount).getTag())) {
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_down, 0);
            mTotalInfo.showTotalCountDetailView(this, getView(R.id.lineTongJi), getView(R.id.items_separator_line), this::initView_TongJiBar_toggleTotalCountDetail);
        } else {
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_up, 0);
            mTotalInfo.hideTotalCountDetailView();
        }
    }

    private void initView_TotalInfo() {
        getView(R.id.linearLayoutTongJi).setVisibility(View.VISIBLE);
        // Tapping the totals bar opens or closes the per-unit count detail.
        getView(R.id.linearLayoutTongJi).setOnClickListener(v -> initView_TongJiBar_toggleTotalCountDetail());
    }

    /**
     * Config flag read on every call. When true, dealer selection replaces warehouse selection
     * throughout this screen.
     */
    private boolean isNeedSelectDealer() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("isNeedSelectDealer4ReturnsToGift");
    }

    /**
     * Second dealer flag. Only when this one is also set does pricing use dealer-specific prices.
     */
    private boolean isNeedSelectDealerAndFilterProductByDealer() {
        return CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer();
    }

    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        super.onActivityResultNow(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case 10000:
                ArrayList<String> addedProductList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                if (addedProductList == null || addedProductList.isEmpty()) return;
                if (CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
                    addSkuStatusList2NodeList(addedProductList, SellEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(data));
                } else {
                    addSkuStatusList2NodeList(addedProductList, null);
                }
                sortAndRefresh();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the product picker with the current keys and a flag to show only unselected items,
     * plus the price group id. When select-and-edit is on, the editor class name is added as well.
     * The result comes back in onActivityResultNow.
     */
    private void onAddProdcutClick() {
        if (checkIsCanNotAddProduct()) return;
        resetInputArea();
        Intent intent = SelectProductActivity.getStartIntent(this, getCustomerID(), null, getSelectedSKUStatusList(), 20, getProductCustomerGroupIdDownloaded());
        intent.putExtra("产品价格客户组id", getProductPriceCustomerGroupdIdDownloaded());
        intent.putExtra("只显示未选中的项", true);
        if (CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
            intent.putExtra("EDITOR_CLASS_NAME", SellEditorDialog.class.getSimpleName());
        }
        startActivityForResult(intent, 10000);
    }

    @Override
    public void onBackPressed() {
        if (resetInputArea()) return;
        MessageUtils.showQuestionMessageBox(this, R.string.info_IsSure2Cancel, R.string.answer_no
                , null
                , R.string.answer_yes
                , new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        if (checkIsCanNotAddProduct()) return;
        resetInputArea();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(barCode)) return;

        ScanHelper.onBarCodeScannedAndChooseOnlyOne(this, barCode
                , TextUtils.getString(R.string.h1044)
                , this::onBarCodeScannedAndIsTheSkuHadStock
                , ProductSKUEntity::getSKUName
                , this::onBarCodeScannedAndSelectStockStatus);
    }

    /**
     * Returns the entity only when the sku is in this customer's product set; the barcode argument
     * is not used.
     */
    private ProductSKUEntity onBarCodeScannedAndIsTheSkuHadStock(String skuCode, String barCode) {
        return getAllSkuAndEntityMap().get(skuCode);
    }

    /**
     * Remembers the last scanned sku and the stock status picked for it, so a repeated scan of the
     * same sku skips the status dialog.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity();

    /**
     * The choice carries the unit as its key and the sku as its value. An unknown unit gives a tip
     * and stops. The same sku as the last remembered one is counted with the remembered status.
     * Otherwise a single existing status is used directly without being remembered, and with
     * several statuses the user picks one, which is remembered.
     */
    protected void onBarCodeScannedAndSelectStockStatus(@Nullable final KeyValueEntity chooseSkuNameAndUnitName, final ProductSKUEntity productSKUEntity) {
        if (chooseSkuNameAndUnitName == null) return;

        String skuCode = chooseSkuNameAndUnitName.getValue();
        String productUnit = chooseSkuNameAndUnitName.getKey();
        ProductUnitEntity conditionUnitEntity = getProductUnitEntityDao().getUnitIdAndUnitMap(skuCode).get(productUnit);
        if (conditionUnitEntity == null) {
            ScanHelper.showAndVibrateAndSpeakTip(mContext, TextUtils.getString(R.string.info_not_found_product));
            return;
        }
        if (mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(skuCode)) {
            onBarCodeScanned_CountIt(skuCode, productSKUEntity, conditionUnitEntity, mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue());
            return;
        }

        List<KeyValueEntity> stockStatusList = new ArrayList<>();
        for (String key : StockStatusEnum.getKeys()) {
            stockStatusList.add(new KeyValueEntity(key, StockStatusEnum.getStockStatusDisplayName(key)));
        }
        if (stockStatusList.size() == 1) {
            onBarCodeScanned_CountIt(skuCode, productSKUEntity, conditionUnitEntity, stockStatusList.get(0).getKey());
        } else {
            MessageUtils.showSelectDialog(getContext(), TextUtils.getString(R.string.info_select_sku_state)
                    , stockStatusList
                    , selectedKeyValue -> {
                        if (selectedKeyValue == null) return;
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(skuCode);
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(selectedKeyValue.getKey());
                        onBarCodeScanned_CountIt(skuCode, productSKUEntity, conditionUnitEntity, selectedKeyValue.getKey());
                    });
        }
    }

    /**
     * A new key gets a node and a count of 1. An existing key gets the first use type's count for
     * this product id plus one, so a stored count of 3 becomes 4. The list is then re-sorted and
     * refreshed, and a toast shows the name, the unit and the new count.
     */
    protected void onBarCodeScanned_CountIt(String skuCode, ProductSKUEntity productSKUEntity, ProductUnitEntity conditionUnitEntity, String stockStatusKey) {
        int count;
        if (mSelectedSkuStatusAndNodeMap.get(skuCode + stockStatusKey) == null) {
            count = 1;
            addSkuStatusList2NodeList(Collections.singletonList(skuCode
                    + stockStatusKey));
        } else {
            // 已添加过的产品再次扫描时数量加一
            count = getCount(skuCode, stockStatusKey, conditionUnitEntity.getProductID()) + 1;
        }
        setCount(skuCode, stockStatusKey, conditionUnitEntity.getProductID(), count);
        sortAndRefresh();
        if (count > 0) {
            ToastEx.show(String.format(TextUtils.getString(R.string.p1020)
                    , productSKUEntity.getSKUName()
                    , conditionUnitEntity.getUnit()
                    , count));
        }
    }

    /**
     * Stores the account id, person id and name together; a null selection clears all three before
     * the name is shown.
     */
    private void onBelongPersonClick() {
        WebApi4OrderNoteGetUserByAccountId.showSelectDialog(this, getUserInputedData().getString(KEY_STR_BELONG_PERSON_ID), personEntity -> {
            getUserInputedData().putString(KEY_STR_BELONG_ACCOUNT_ID, personEntity == null ? null : personEntity.AccountID);
            getUserInputedData().putString(KEY_STR_BELONG_PERSON_ID, personEntity == null ? null : personEntity.PersonID);
            getUserInputedData().putString(KEY_STR_BELONG_PERSON_NAME, personEntity == null ? null : personEntity.PersonName);
            getTextView(R.id.txvBelongPerson).setText(getUserInputedData().getString(KEY_STR_BELONG_PERSON_NAME));
        });
    }

    private void onCancelClick() {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setTitle(TextUtils.getString(R.string.d1000))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_sure), (dialog, which) -> {
                }).create());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.returns_to_gift_add);
        initData();
        initView();
        if (savedInstanceState == null) {
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getNeedEditBillTid())) {
                onCreate_WhenOnEditMode();
            } else {
                onCreate_WhenOnAddMode();
            }
        } else {
            onCreate_WhenOnRestoreMode(savedInstanceState);
        }
    }

    /**
     * A fresh bill gets a new serial number and the logged-in user as belong person, and the
     * customer picker opens right away through performClick. The date offset is configurable and
     * defaults to 0, so an offset of -1 gives the previous day in yyyy-MM-dd.
     */
    private void onCreate_WhenOnAddMode() {
        getUserInputedData().putString(KEY_STR_ORDER_NUMBER, VSfaConfig.getSerialNumber());
        getUserInputedData().putString(KEY_STR_BELONG_ACCOUNT_ID, VSfaConfig.getLastLoginEntity().getAccountID());
        getUserInputedData().putString(KEY_STR_BELONG_PERSON_ID, VSfaConfig.getLastLoginEntity().getPersonID());
        getUserInputedData().putString(KEY_STR_BELONG_PERSON_NAME, VSfaConfig.getLastLoginEntity().getPersonName());
        getTextView(R.id.txvBelongPerson).setText(getUserInputedData().getString(KEY_STR_BELONG_PERSON_NAME));
        getTextView(R.id.txvCustomerName).performClick();
        Calendar calendarDate = InnerClock.getCurrentCalendarAndOnlyDate();
        calendarDate.add(Calendar.DAY_OF_YEAR, CM01_LesseeCM.getIntOnlyFromMainServer("ReturnsToGiftAddOrderDateDiffDays", 0));
        getTextView(R.id.txvDate).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendarDate));//默认单据日期为当前日期加上配置的偏移天数
        getUserInputedData().putString(KEY_STR_单据日期, TextUtils.valueOfNoNull(getTextView(R.id.txvDate).getText()));
    }

    /**
     * Bill detail loaded in edit mode. It is read by onOk and by the model rebuild for the
     * customer id.
     */
    private ApiResponseOfDetailData mDetailModel;

    /**
     * Loads the bill in the background; onOk builds the tree once the customer and group ids are
     * set. A customer not under the current user needs its product and price group ids downloaded
     * before onOk runs. onOk locks the customer, belong person and warehouse, because they cannot
     * change on an existing bill.
     */
    private void onCreate_WhenOnEditMode() {
        new ParallelAsyncTask4CpuWithDialog(this, TextUtils.getString(R.string.h1323)) {
            @Override
            protected Boolean doInBackground_ProcessIt() throws Exception {
                // Runs on a worker thread. A null response or null data makes the task return
                // false and leaves the screen empty.
                ApiResponseOfDetail response = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseOfDetail>()
                        .setActionName("DMS.api.ReturnOrder.ReturnOrderDetil")
                        .addRequestParams("TID", getNeedEditBillTid()).request(ApiResponseOfDetail.class);
                if ((response == null) || response.Data == null) return false;
                mDetailModel = response.Data;
                LogEx.i(TAG, "编辑模式", "BillId=", getNeedEditBillTid(), getNeedEditCustomerName());
                getUserInputedData().putString(KEY_STR_ORDER_NUMBER, mDetailModel.SalesReturnNO);
                getUserInputedData().putString(KEY_STR_单据日期, mDetailModel.ReturnDateTime);
                if (!CustomerEntity.CustomerDao.isBelowCurrentUser(mDetailModel.CustomerID)) {
                    requestGroupIdOnline(mDetailModel.CustomerID);
                } else {
                    // onOk is posted through publishProgress so its view work runs on the main
                    // thread.
                    publishProgress(this::onOk);
                }
                return true;
            }

            // Stores the customer id and clears the pricing cache and any lines. It rebuilds the
            // lines from the saved bill using pricing for this customer, then fills and locks the
            // header fields and shows the date and remark. A bill with a warehouse selects it and
            // loads its stock, and refreshWarehouseStock re-sorts afterwards; otherwise the list
            // is sorted directly. An unknown warehouse id shows an error.
            private void onOk() {
                getTextView(R.id.txvTitle).setText(String.format("%s(%s)"
                        , TextUtils.getString(R.string.label_edit), mDetailModel.SalesReturnNO));
                getUserInputedData().putString(KEY_STR_CUS_ID, mDetailModel.CustomerID);
                mCustomerProductPricing = null;
                mSelectedSkuStatusAndNodeMap.clear();
                addSkuStatusList2NodeList(mDetailModel.getSelectedProductSkuAndStatusList()
                        , getSelectedSkuAndStockStatusModelListMap(mDetailModel.returnOrderDetils, getCustomerProductPricing()));
                getUserInputedData().putString(KEY_STR_CUS_NAME, getNeedEditCustomerName());
                getTextView(R.id.txvCustomerName).setText(getNeedEditCustomerName());
                getTextView(R.id.txvCustomerName).setHint(null);
                getTextView(R.id.txvCustomerName).setEnabled(false);
                getTextView(R.id.txvCustomerName).setOnClickListener(null);
                getTextView(R.id.txvCustomerName).setCompoundDrawables(null, null, null, null);

                // Only the account id comes from the bill; the person id and person name keys are
                // not filled here.
                getUserInputedData().putString(KEY_STR_BELONG_ACCOUNT_ID, mDetailModel.SalesAccountID);
                getTextView(R.id.txvBelongPerson).setHint(null);
                getTextView(R.id.txvBelongPerson).setEnabled(false);
                getTextView(R.id.txvBelongPerson).setOnClickListener(null);
                getTextView(R.id.txvBelongPerson).setCompoundDrawables(null, null, null, null);

                getTextView(R.id.txvWarehouseName).setHint(null);
                getTextView(R.id.txvWarehouseName).setEnabled(false);
                getTextView(R.id.txvWarehouseName).setOnClickListener(null);
                getTextView(R.id.txvWarehouseName).setCompoundDrawables(null, null, null, null);
                // Only the first ten characters of the saved value are shown. A value that is
                // blank or shorter keeps the current date text.
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mDetailModel.ReturnDateTime) && mDetailModel.ReturnDateTime.length() >= 10)
                    getTextView(R.id.txvDate).setText(mDetailModel.ReturnDateTime.substring(0, 10));//编辑模式下取之前保存的时间
                getUserInputedData().putString(KEY_STR_单据日期, TextUtils.valueOfNoNull(getTextView(R.id.txvDate).getText()));
                getTextView(R.id.edtRemark).setText(mDetailModel.Remark);
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mDetailModel.WarehouseID)) {
                    WareHouseEntity wareHouseEntity = getWareHouseEntityById(mDetailModel.WarehouseID);
                    if (wareHouseEntity == null) {
                        MessageUtils.showErrorMessageBox(ReturnsToGiftAddOrEditActivity.this.getContext()
                                , TextUtils.getString(R.string.h1086)
                                , String.format(TextUtils.getString(R.string.z1125), mDetailModel.WarehouseID)
                                , true);
                    } else {
                        setSelectedWareHouseEntity(wareHouseEntity);
                        getTextView(R.id.txvWarehouseName).setText(wareHouseEntity.getWarehouseName());
                        refreshWarehouseStock();
                    }
                } else {
                    sortAndRefresh();
                }
            }

            // Starts the customer download on the main thread. The first returned customer
            // supplies the product and price group ids, and then onOk runs. An empty result shows
            // an error, while a failure is only logged, which leaves the screen without lines.
            private void requestGroupIdOnline(String customerID) {
                LogEx.d(TAG, "requestGroupIdOnline", "编辑模式且不是自己的门店时需要在线获取产品客户组,价格客户组", "cId=", customerID);
                publishProgress(() -> InterfaceDownCustomer.startDownloadByCustomerIdAsync(ReturnsToGiftAddOrEditActivity.this.getContext(), null, customerID, () -> {
                            LogEx.w(TAG, "requestGroupIdOnline", "获取异常了, 没有拿到客户的信息");
                        }
                        , list -> {
                            if (list == null || list.isEmpty()) {
                                LogEx.w(TAG, "requestGroupIdOnline", "没报错,但是返回了空,居然没有拿到客户的信息");
                                MessageUtils.showErrorMessageBox(ReturnsToGiftAddOrEditActivity.this.getContext(), TextUtils.getString(R.string.h1086), getString(R.string.info_no_cus_info_online), true);
                            } else {
                                CustomerEntity entity = list.get(0);
                                getUserInputedData().putString(ReturnsToGiftAddOrEditActivity.KEY_STR_CUS_PRODUCT_CUSTOMER_GROUP_ID_DOWNLOADED, entity.getProductCustomerGroupID());
                                getUserInputedData().putString(ReturnsToGiftAddOrEditActivity.KEY_STR_CUS_PRICE_CUSTOMER_GROUP_ID_DOWNLOADED, entity.getPriceCustomerGroupID());
                                LogEx.d(TAG, "requestGroupIdOnline", "产品组ID=", entity.getProductCustomerGroupID(), "价格组ID=", entity.getPriceCustomerGroupID());
                                onOk();
                            }
                        }));
            }
        }.execute();
    }

    /**
     * Restores the header fields from the saved bundle; the date text comes from the separate
     * saved string. The lines are rebuilt in onRestoreInstanceState, which runs after onCreate.
     */
    private void onCreate_WhenOnRestoreMode(@NonNull Bundle savedInstanceState) {
        mUserInputedData = savedInstanceState.getBundle("mUserInputedData");
        getTextView(R.id.txvCustomerName).setText(getUserInputedData().getString(KEY_STR_CUS_NAME));
        getTextView(R.id.txvBelongPerson).setText(getUserInputedData().getString(KEY_STR_BELONG_PERSON_NAME));
        WareHouseEntity selectedWarehouseEntity = getSelectedWareHouseEntity();
        getTextView(R.id.txvWarehouseName).setText(selectedWarehouseEntity == null ? null : selectedWarehouseEntity.getWarehouseName());
        getTextView(R.id.txvDate).setText(savedInstanceState.getString(KEY_STR_单据日期));
    }

    private void onCustomerNameClick() {
        // The customer cannot change once lines exist, because products and prices are looked up
        // per customer.
        if (mSelectedSkuStatusAndNodeMap.size() > 0) {
            MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.h1074), TextUtils.getString(R.string.h1193));
            return;
        }
        // The selection mode comes from config, with the second server checked first. The default
        // is "附近" only for that dev build in dual-server mode, and "我的" otherwise. Any other value
        // shows a chooser with all three sources.
        switch (TextUtils.valueOfNoNull(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("ReturnsToGiftAddCustomerSelectMode",
                BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao.booleanValue()
                        && VSfaConfig.getLastLoginEntity().isEnabledDualServerMode() ? "附近" : "我的"))) {
            case "我的":
            case "无架构":
                onCustomerNameClick_ShowMyCus();
                break;
            case "架构":
                onCustomerNameClick_ShowMyOrgCus();
                break;
            case "附近":
                onCustomerNameClick_ShowMyNearlyCus();
                break;
            default: {
                // Each entry's toString gives its label in the chooser, and run opens that
                // customer source.
                Runnable[] data = new Runnable[]{
                        new Runnable() {
                            @Override
                            public void run() {
                                onCustomerNameClick_ShowMyCus();
                            }

                            @NonNull
                            @Override
                            public String toString() {
                                return getString(R.string.label_Customer);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                onCustomerNameClick_ShowMyNearlyCus();
                            }

                            @NonNull
                            @Override
                            public String toString() {
                                return getString(R.string.info_choose_cus_range_nearby_cus);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                onCustomerNameClick_ShowMyOrgCus();
                            }

                            @NonNull
                            @Override
                            public String toString() {
                                return getString(R.string.info_choose_cus_range_my_org_cus);
                            }
                        }
                };
                MessageUtils.showSelectDialog(this, getString(R.string.info_choose_cus_range), Arrays.asList(data), runnable -> {
                    if (runnable != null) runnable.run();
                });
                break;
            }
        }
    }

    private void onCustomerNameClick_ShowMyCus() {
        // Picks from the user's own customers. A cancelled pick or a missing entity is ignored.
        CustomerListSelectModeActivity.start(this, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) return;
                CustomerEntity entity = CustomerListSelectModeActivity.getCustomerEntityFromIntentData(data);
                if (entity == null) {
                    LogEx.w(TAG, "selectCustomer", "onCustomerSelected", "entity == null");
                    return;
                }
                onCustomerNameClick_WhenOnSelectedCustomer(entity);
            }
        });
    }

    private void onCustomerNameClick_ShowMyNearlyCus() {
        CustomerListNearbyFromSelectModeActivity.startActivityForResult(mContext, "02", true, new CustomerListNearbyFromSelectModeActivity.OnActivityResultListener() {
            @Override
            public void onCustomerSelected(@NonNull CustomerEntity customerEntity) {
                onCustomerNameClick_WhenOnSelectedCustomer(customerEntity);
            }
        });
    }

    private void onCustomerNameClick_ShowMyOrgCus() {
        VehicleOrderV5CustomerListActivity.startActivityForResult(mContext, new VehicleOrderV5CustomerListActivity.OnActivityResultListener() {
            @Override
            public void onCustomerSelected(@NonNull CustomerEntity customerEntity) {
                onCustomerNameClick_WhenOnSelectedCustomer(customerEntity);
            }
        });
    }

    /**
     * Stores the customer id and name. The group ids are stored only when the entity carries a
     * price group id; otherwise the previous values stay. It then resets pricing, reloads the
     * search products unless a warehouse supplies them, and reloads dealers when online lookup or
     * Rs37 filtering applies: locally for Rs37, online otherwise.
     */
    private void onCustomerNameClick_WhenOnSelectedCustomer(CustomerEntity entity) {
        getUserInputedData().putString(KEY_STR_CUS_ID, entity.getTID());
        getUserInputedData().putString(KEY_STR_CUS_NAME, entity.getCustomerName());
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(entity.getPriceCustomerGroupID())) {
            getUserInputedData().putString(KEY_STR_CUS_PRODUCT_CUSTOMER_GROUP_ID_DOWNLOADED, entity.getProductCustomerGroupID());
            getUserInputedData().putString(KEY_STR_CUS_PRICE_CUSTOMER_GROUP_ID_DOWNLOADED, entity.getPriceCustomerGroupID());
            LogEx.d(TAG, "不是自己的门店", entity.getTID(), entity.getCustomerName(), "产品组ID=", entity.getProductCustomerGroupID(), "价格组ID=", entity.getPriceCustomerGroupID());
        } else {
            LogEx.i(TAG, "选择的门店=", entity.getTID(), entity.getCustomerName());
        }
        getTextView(R.id.txvCustomerName).setText(entity.getCustomerName());
        mCustomerProductPricing = null;
        if (getSelectedWareHouseEntity() == null)
            mSearchResultAdapter.setOriginalItems(new ArrayList<>(getAllSkuAndEntityMap().values()));
        if (WebApi4GetDealersByCusId.isEnable() || CM01_LesseeCM.isNeedSelectDealer4OrderWithRs37()) {
            // Dropping the list forces a reload for the new customer.
            if (mCouldSelectDealerList != null) mCouldSelectDealerList = null;
            if (CM01_LesseeCM.isNeedSelectDealer4OrderWithRs37())
                initView_SelectDealer_refreshViewState();
            else
                initView_SelectDealer_refreshCouldSelectDealerListOnline();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InterfaceGetWarehouseStock.getInstance().clearCache();
    }

    /**
     * Expands the header by showing every input row, then applies the config rules again so belong
     * person, dealer or warehouse, and date stay hidden when disabled. The more button and the
     * view before it are hidden.
     */
    private void onMoreClick() {
        ViewGroup layoutInput = getViewGroup(R.id.layoutInput);
        int size = layoutInput.getChildCount();
        for (int i = 0; i < size; i++) {
            layoutInput.getChildAt(i).setVisibility(View.VISIBLE);
        }
        View txvBelongPerson = (View) getView(R.id.txvBelongPerson).getParent();
        txvBelongPerson.setVisibility(isEnableBelongPerson() ? View.VISIBLE : View.GONE);
        View txvBelongPersonLabel = ViewUtils.getSiblingView(txvBelongPerson, -1);
        if (txvBelongPersonLabel != null) {
            txvBelongPersonLabel.setVisibility(isEnableBelongPerson() ? View.VISIBLE : View.GONE);
        }
        ViewUtils.getSiblingView(getView(R.id.btnMore), -1).setVisibility(View.GONE);
        getView(R.id.btnMore).setVisibility(View.GONE);
        setVisibility(R.id.txvDealerName, View.GONE);
        setVisibility(R.id.txvWarehouseName, View.GONE);
        if (isNeedSelectDealer()) {
            setVisibility(R.id.txvDealerName, View.VISIBLE);
        } else if (isEnableSelectWarehouse()) {
            setVisibility(R.id.txvWarehouseName, View.VISIBLE);
        }
        if (!isEnableOrderDate()) {
            setVisibility(R.id.txvDate, View.GONE);
        }
    }

    /**
     * Compact header: every input row is hidden except the customer row, and the more button is
     * shown together with the views just before and after it.
     */
    private void onMore_ShowLessMode() {
        ViewGroup layoutInput = getViewGroup(R.id.layoutInput);
        int size = layoutInput.getChildCount();
        for (int i = 0; i < size; i++) {
            layoutInput.getChildAt(i).setVisibility(View.GONE);
        }
        ((View) getView(R.id.txvCustomerName).getParent()).setVisibility(View.VISIBLE);
        ViewUtils.getSiblingView(getView(R.id.btnMore), -1).setVisibility(View.VISIBLE);
        getView(R.id.btnMore).setVisibility(View.VISIBLE);
        ViewUtils.getSiblingView(getView(R.id.btnMore), 1).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ArrayList<String> selectedSKUStatusList = savedInstanceState.getStringArrayList("getSelectedSKUStatusList");
        if (selectedSKUStatusList == null || selectedSKUStatusList.isEmpty()) return;

        Intent data = new Intent();
        Bundle sellInputExtras = savedInstanceState.getBundle("SelectedSkuStatusAndSellInputDataModelMap");
        if (sellInputExtras != null && sellInputExtras.size() > 0)
            data.putExtras(sellInputExtras);
        HashMap<String, ArrayList<SellEditorSkuStatusModel>> sellInputDataMap = SellEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(data);
        mSelectedSkuStatusAndNodeMap.clear();
        addSkuStatusList2NodeList(selectedSKUStatusList, sellInputDataMap);
        sortAndRefresh();
    }

    /**
     * Saves the bill. The TID is null on the first save of a new bill. On success, a new TID is
     * kept; with audit requested, the bill is audited and the screen finishes only after the audit
     * succeeds. An error shows the server message and leaves the screen open.
     */
    private void onSave2Server(JSONArray need2SaveProductInfoArray, boolean isNeedAudit) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncTidEntity>()
                .setActionName("DMS.api.ReturnOrder.SaveReturnOrder")
                .addRequestParams("TID", getNeedEditBillTid())//新增时为空
                .addRequestParams("SalesReturnNO", getUserInputedData().getString(KEY_STR_ORDER_NUMBER))//退货单号
                .addRequestParams("ReturnDateTime", getUserInputedData().getString(KEY_STR_单据日期))//单据日期
                .addRequestParams("IsApp", true)
                .addRequestParams("OrderType", "04")
                .addRequestParams("SalesAccountID", getUserInputedData().getString(KEY_STR_BELONG_ACCOUNT_ID))//归属人ID
                .addRequestParams("SalesPersonID", getUserInputedData().getString(KEY_STR_BELONG_PERSON_ID))//归属人personID
                .addRequestParams("SalesPersonName", getUserInputedData().getString(KEY_STR_BELONG_PERSON_NAME))//归属人姓名
                .addRequestParams("Remark", getTextView(R.id.edtRemark).getText().toString())//备注
                .addRequestParams("CustomerID", getCustomerID())//门店id
                .addRequestParams("CustomerName", getUserInputedData().getString(KEY_STR_CUS_NAME))//门店名称
                .addRequestParams("Amount", getUserInputedData().getString(KEY_STR_TOTAL_SUM))//单据总额
                .addRequestParams("returnOrderDetils", need2SaveProductInfoArray)//退货明细
                .setOnError(e -> MessageUtils.showOkMessageBox(mContext, "", e.getMessage()))
                .setOnSuccess(entity -> {
                    // The TID is set only when not yet known, so an edited bill keeps its own.
                    if (mNeedEditBillTid == null) {
                        mNeedEditBillTid = entity != null && entity.Data != null && entity.Data.TID != null ?entity.Data.TID : null;
                    }
                    LogEx.i(TAG, "保存完成", "TID=", getNeedEditBillTid(), entity.OriginalResponseString);
                    if (isNeedAudit) {
                        onSave2Server_AuditIt(this::onSave2Server_SaveSuccessAndFinish);
                    } else {
                        onSave2Server_SaveSuccessAndFinish();
                    }
                })
                .requestAsyncWithDialog(mContext, AsyncTidEntity.class, TextUtils.getString(R.string.label_save));
    }

    /**
     * Audits the bill by TID; onSuccess runs only after the server reports success.
     */
    private void onSave2Server_AuditIt(Runnable onSuccess) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                .setActionName("DMS.api.ReturnOrder.AuditReturnOrder")
                .addRequestParams("TID", getNeedEditBillTid())//退货订单TID
                .addRequestParams("OrderType", "04")

                .setOnError(e -> MessageUtils.showOkMessageBox(mContext, "", e.getMessage()))
                .setOnSuccess(entity -> {
                    LogEx.i(TAG, "审核完成", "TID=", getNeedEditBillTid(), entity.OriginalResponseString);
                    onSuccess.run();
                })
                .requestAsyncWithDialog(mContext, AsyncEmptyEntity.class, TextUtils.getString(R.string.info_submit_audit_online));
    }

    /**
     * RESULT_OK tells the caller that the bill was saved.
     */
    private void onSave2Server_SaveSuccessAndFinish() {
        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_work_save_finished));
        setResult(Activity.RESULT_OK);
        finish();
    }

    @NonNull
    private JSONArray onSave2Server_getNeedSaveProductInfoList(StringBuilder error) {
        try {
            JSONArray need2SaveProductInfoArray = new JSONArray();
            BigDecimal totalSum = BigDecimal.ZERO;

            for (NLevelTreeNode skuStatusNode : mSelectedSkuStatusAndNodeMap.values()) {
                String skuStatus = TextUtils.valueOfNoNull(skuStatusNode.getID());
                String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
                String statusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);

                for (NLevelTreeNode useTypeNode : skuStatusNode.getChilds()) {
                    SellEditorUseTypeModel src = (SellEditorUseTypeModel) useTypeNode.getTag();
                    if (src == null) continue;
                    List<ProductUnitEntity> skuUnitList = getProductUnitEntityDao().getUnitList(sku);
                    boolean hasValidProduct = false;
                    for (ProductUnitEntity productUnitEntity : skuUnitList) {
                        int skuCount = Utils.obj2int(src.getCount(productUnitEntity.getProductID()));
                        if (skuCount != 0) {
                            JSONObject orderInfo = new JSONObject();
                            // 从SKU带出来
                            orderInfo.put("SKU", productUnitEntity.getSKU());
                            orderInfo.put("ProductID", productUnitEntity.getProductID());
                            orderInfo.put("Spec", productUnitEntity.getSpec());
                            orderInfo.put("ProductUnit", productUnitEntity.getUnit());
                            orderInfo.put("LogicPrice", src.getSuggestionPrice(productUnitEntity.getProductID()));
                            orderInfo.put("ReturnNum", skuCount);
                            orderInfo.put("ReturnPice", src.getPrice(productUnitEntity.getProductID()));
                            BigDecimal productSum = Utils.obj2BigDecimal(skuCount)
                                    .multiply(Utils.obj2BigDecimal(orderInfo.opt("ReturnPice")));
                            totalSum = totalSum.add(productSum);
                            orderInfo.put("Amount", NumberUtils.getPrice(productSum));
                            orderInfo.put("StockSatusKey", statusKey);
                            orderInfo.put("StockSatus", StockStatusEnum.getStockStatusDisplayName(statusKey));
                            orderInfo.put("Remark", src.getRemark());

                            need2SaveProductInfoArray.put(orderInfo);
                            hasValidProduct = true;
                        }
                    }
                    if (!hasValidProduct) {
                        error.append(getProductUnitEntityDao().getSKUInfo(sku).getProductName())
                                .append("\n　　").append("数量不能为空").append('\n');
                    }
                }
            }
            // The total is stored before checkIsHadError runs, so it is written even when the save
            // is then refused.
            getUserInputedData().putString(KEY_STR_TOTAL_SUM, NumberUtils.getPrice(totalSum));
            return need2SaveProductInfoArray;
        } catch (Exception e) {
            throw new RuntimeException(e);//不应会发生
        }
    }

    /**
     * Validates first, then a confirmation dialog saves with audit. The payload is built once here
     * and captured, so edits made while the dialog is open are not sent.
     */
    private void onSaveAndAuditClick() {
        StringBuilder error = new StringBuilder();
        JSONArray need2SaveProductInfoArray = onSave2Server_getNeedSaveProductInfoList(error);
        if (checkIsHadError(need2SaveProductInfoArray, error)) return;
        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setTitle(TextUtils.getString(R.string.j1003))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_sure), (dialog, which) -> onSave2Server(need2SaveProductInfoArray, true)).create());
    }

    /**
     * Same flow as save and audit, but without the audit step.
     */
    private void onSaveClick() {

        StringBuilder error = new StringBuilder();
        JSONArray need2SaveProductInfoArray = onSave2Server_getNeedSaveProductInfoList(error);
        if (checkIsHadError(need2SaveProductInfoArray, error)) return;
        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setTitle(TextUtils.getString(R.string.f1039))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_ok), (dialog, which) -> onSave2Server(need2SaveProductInfoArray, false)).create());
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("mUserInputedData", mUserInputedData);
        outState.putStringArrayList("getSelectedSKUStatusList", getSelectedSKUStatusList());
        outState.putString(KEY_STR_单据日期, TextUtils.valueOfNoNull(getTextView(R.id.txvDate).getText()));

        Intent sellInputData = new Intent();
        SellEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(sellInputData, getSelectedSkuAndStockStatusModelListMap());
        outState.putBundle("SelectedSkuStatusAndSellInputDataModelMap", sellInputData.getExtras());
    }

    /**
     * Offers sorting by name, product belong or stock status. The choice is stored in VSfaConfig,
     * shown on the button, and the list is re-sorted. Any open search is closed first.
     */
    private void onSortClick() {
        resetInputArea();
        MessageUtils.showSingleChoiceListDialog(this, ""
                , Arrays.asList(SortTypeHelper.SORT_BY_NAME
                        , SortTypeHelper.SORT_BY_PRODUCT_BELONG
                        , SortTypeHelper.SORT_BY_STOCK_STATUS
                )
                , new KeyValueEntity(VSfaConfig.getSortTypeKey4ReturnsToGift(), null)
                , (sortType1, sortType2) -> sortType1.getKey().equals(sortType2.getKey())
                , (newSortType) -> {
                    if (newSortType == null) return;
                    getTextView(R.id.btnSort).setText(newSortType.getValue());
                    VSfaConfig.setSortTypeKey4ReturnsToGift(newSortType.getKey());
                    sortAndRefresh();
                }
        );
    }

    /**
     * The warehouse cannot change while lines exist. Choosing a warehouse or clearing it reloads
     * the search source through refreshWarehouseStock.
     */
    private void onWarehouseClick(final TextView txvWarehouseName) {
        if (mSelectedSkuStatusAndNodeMap.size() > 0) {
            MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.h1075), TextUtils.getString(R.string.h1193));
            return;
        }
        MessageUtils.showSingleChoiceListDialog(this, TextUtils.getString(R.string.info_choose)
                , getWareHouseNameList(), getSelectedWareHouseEntity()
                , WareHouseEntity::getWarehouseName
                , (wareHouseEntity, wareHouseEntity2) -> wareHouseEntity.getTID().equals(wareHouseEntity2.getTID())
                , selectedItem -> {
                    if (selectedItem == null) {
                        setSelectedWareHouseEntity(null);
                        txvWarehouseName.setText(null);
                    } else {
                        setSelectedWareHouseEntity(selectedItem);
                        txvWarehouseName.setText(selectedItem.getWarehouseName());
                    }
                    refreshWarehouseStock();
                });
    }

    /**
     * Adds count times price for every positive count per product id, and adds counts per product
     * belong key and unit. For example, 2 of unit A at 10 plus 5 of unit B at 1.2 gives an amount
     * of 26, with the counts listed per unit. Zero and negative counts are skipped.
     */
    private void refreshTotalInfo() {
        mTotalInfo.clear();
        BigDecimal totalPrice = BigDecimal.ZERO;
        for (NLevelTreeNode skuStatusNode : mSelectedSkuStatusAndNodeMap.values()) {
            String sku = ProductSKUStockEntity.getSkuFromSkuStatus(TextUtils.valueOfNoNull(skuStatusNode.getID()));
            for (NLevelTreeNode useTypeNode : skuStatusNode.getChilds()) {
                SellEditorUseTypeModel src = (SellEditorUseTypeModel) useTypeNode.getTag();
                if (src == null) continue;
                List<ProductUnitEntity> skuUnitList = getProductUnitEntityDao().getUnitList(sku);
                for (ProductUnitEntity productUnitEntity : skuUnitList) {
                    int skuCount = Utils.obj2int(src.getCount(productUnitEntity.getProductID()));
                    if (skuCount <= 0) continue;
                    totalPrice = totalPrice.add(Utils.obj2BigDecimal(skuCount).multiply(Utils.obj2BigDecimal(src.getPrice(productUnitEntity.getProductID()))));
                    mTotalInfo.addCountByProductBelongKeyAndUnitName(productUnitEntity.getProductBelongKey(), productUnitEntity.getUnit(), skuCount, null);
                }
            }
        }
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(totalPrice));
        getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
    }

    /**
     * With no warehouse, the search source is all customer products. With a warehouse, its stock
     * is loaded from cache or online and the search source becomes that stock's sku list. Both
     * paths re-sort afterwards.
     */
    private void refreshWarehouseStock() {
        WareHouseEntity wareHouseEntity = getSelectedWareHouseEntity();
        if (wareHouseEntity == null) {
            mSearchResultAdapter.setOriginalItems(new ArrayList<>(getAllSkuAndEntityMap().values()));
            sortAndRefresh();
        } else {
            InterfaceGetWarehouseStock.getInstance().requestFromCacheOrOnline(mActivity, wareHouseEntity.getTID()
                    , () -> {
// 获取仓库库存数据
                        mSearchResultAdapter.setOriginalItems(InterfaceGetWarehouseStock.getInstance().getProductSKUEntityList(null));
                        sortAndRefresh();
                    });
        }
    }

    /**
     * Returns true if it closed the search, meaning there was text or the results were visible, so
     * callers such as onBackPressed can consume the event.
     */
    protected boolean resetInputArea() {
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getEditText(R.id.edSearch))
                || getView(R.id.rlSearchResult).getVisibility() != View.GONE) {
            hideSoftKeyboard();
            getEditText(R.id.edSearch).setText("");
            getEditText(R.id.edSearch).clearFocus();
            getView(R.id.rlSearchResult).setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Writes the count as a string into the model of the first use type, creating a model with use
     * type "01" if the tag is missing. The node must already exist, or a NullPointerException is
     * thrown, so callers add the key first.
     */
    private void setCount(String skuCode, String stockStatusKey, String productId, int count) {
        NLevelTreeNode skuStatusTreeNode = mSelectedSkuStatusAndNodeMap.get(skuCode + stockStatusKey);
        if (skuStatusTreeNode == null) throw new NullPointerException("居然获取不到 skuStatusNode!应该先调用addSkuStatusList2NodeList创建才能调用setCount");
        NLevelTreeNode useTypeTreeNode = skuStatusTreeNode.getChild(0);
        if (useTypeTreeNode == null) throw new NullPointerException("居然获取不到 useTypeNode!应该先调用addSkuStatusList2NodeList创建才能调用setCount");
        SellEditorUseTypeModel sellInputDataModel = (SellEditorUseTypeModel) useTypeTreeNode.getTag();
        if (sellInputDataModel == null) {
            sellInputDataModel = new SellEditorUseTypeModel();
            sellInputDataModel.setSku(skuCode);
            sellInputDataModel.setStockStatusKey(stockStatusKey);
            sellInputDataModel.setUseTypeKey("01");
            useTypeTreeNode.setTag(sellInputDataModel);
        }
        sellInputDataModel.setCount(productId, String.valueOf(count));
    }

    /**
     * Shows or hides the row that holds the view, meaning its parent, together with the label just
     * before that row; the view itself is left unchanged.
     */
    private void setVisibility(int viewId, int visibility) {
        View txvDealerName = (View) getView(viewId).getParent();
        txvDealerName.setVisibility(visibility);
        View txvDealerNameLabel = ViewUtils.getSiblingView(txvDealerName, -1);
        if (txvDealerNameLabel != null) {
            txvDealerNameLabel.setVisibility(visibility);
        }
    }

    /**
     * Sorts a snapshot in the background by the stored sort key. On the UI thread in
     * onPostExecute, the LinkedHashMap is rebuilt in that order, with entries added meanwhile kept
     * at the end, and the adapter and totals are refreshed. Unknown keys compare equal, and
     * Collections.sort is stable, so the current order is kept. A failing comparison is logged and
     * treated as equal.
     */
    private void sortAndRefresh() {
        // A progress dialog is shown while sorting runs off the main thread.
        new ParallelAsyncTask4CpuWithDialog(mContext, TextUtils.getString(R.string.h1310)) {
            ArrayList<String> mStatusKeyList = null;
            // The snapshot is taken when the task is built on the main thread, so the background
            // sort never touches the live map.
            final List<Map.Entry<String, NLevelTreeNode>> mapList = new ArrayList<>(mSelectedSkuStatusAndNodeMap.entrySet());

            @Override
            protected Boolean doInBackground_ProcessIt() {
                // Each comparison looks up both sku infos in the database. For stock-status
                // sorting, statuses are ordered by their position in the list from the SQL query;
                // a status missing from that list gets index -1 and sorts before all known ones.
                Comparator<Map.Entry<String, NLevelTreeNode>> comparator = (vm1, vm2) -> {
                    ProductUnitEntity sku1 = getProductUnitEntityDao().getSKUInfo(ProductSKUStockEntity.getSkuFromSkuStatus(vm1.getKey()));
                    ProductUnitEntity sku2 = getProductUnitEntityDao().getSKUInfo(ProductSKUStockEntity.getSkuFromSkuStatus(vm2.getKey()));
                    try {
                        switch (VSfaConfig.getSortTypeKey4ReturnsToGift()) {
                            case "Name":
                                return String.CASE_INSENSITIVE_ORDER.compare(sku1.getProductName(), sku2.getProductName());
                            case "ProductBelongKey":
                                int diff1 = String.CASE_INSENSITIVE_ORDER.compare(sku1.getProductBelongName(), sku2.getProductBelongName());
                                return diff1 == 0 ? String.CASE_INSENSITIVE_ORDER.compare(sku1.getProductName(), sku2.getProductName()) : diff1;
                            case "StockStatus": {
                                // The status order is loaded once per sort, on the first
                                // comparison that needs it.
                                if (mStatusKeyList == null) {
                                    mStatusKeyList = new  ArrayList<>(DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys)).keySet());
                                }
                                int diff2 = Integer.compare(mStatusKeyList.indexOf(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(vm1.getKey()))
                                        , mStatusKeyList.indexOf(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(vm2.getKey())));
                                return diff2 == 0 ? String.CASE_INSENSITIVE_ORDER.compare(sku1.getProductName(), sku2.getProductName()) : diff2;
                            }
                            default: //如果是其他情况则不排序
                                return 0;
                        }
                    } catch (Exception e) {
                        LogEx.e("sortAndRefresh", "vm1=", vm1, "vm2=", vm2, e);
                        return 0;
                    }
                };
                Collections.sort(/*新建一个列表保证原列表不被修改*/mapList, comparator);
                return null;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // Nodes are taken from a copy of the current map, so keys deleted during the sort
                // are dropped and keys added during it are appended at the end.
                LinkedHashMap<String, NLevelTreeNode> current = new LinkedHashMap<>(mSelectedSkuStatusAndNodeMap);
                mSelectedSkuStatusAndNodeMap.clear();
                for (Map.Entry<String, NLevelTreeNode> entry : mapList) {
                    NLevelTreeNode node = current.remove(entry.getKey());
                    if (node != null) mSelectedSkuStatusAndNodeMap.put(entry.getKey(), node);
                }
                mSelectedSkuStatusAndNodeMap.putAll(current);
                // The adapter and totals are reloaded from the map in its new order.
                mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuStatusAndNodeMap.values()));
                mAdapter.refresh();
                if (mAdapter.getCount() > 0) onMore_ShowLessMode();
                refreshTotalInfo();
            }
        }.execute();
    }

    /**
     * One saved bill line as returned by the detail request.
     */
    public static class OrderDetail {
        public String SKU;
        public String ProductID;
        public String StockSatusKey;
        public String ReturnNum;
        public double ReturnPice;
        public String Remark;

        private String ReturnTypeKey = "01";

        /**
         * A blank return type key is replaced by "01" and stored back, so later calls return the
         * same value.
         */
        public String getReturnTypeKey() {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(ReturnTypeKey)) {
                ReturnTypeKey = "01";
            }
            return ReturnTypeKey;
        }
    }

    /**
     * Bill header and lines from the detail request, read in edit mode.
     */
    public static class ApiResponseOfDetailData {
        public String SalesReturnNO;
        public String ReturnDateTime;
        public String CustomerID;
        public String Remark;
        public String WarehouseID;
        public String SalesAccountID;

        public List<OrderDetail> returnOrderDetils;

        @NonNull
        public ArrayList<String> getSelectedProductSkuAndStatusList() {
            if (returnOrderDetils == null || returnOrderDetils.isEmpty())
                return new ArrayList<>();
            Set<String> keySet = new LinkedHashSet<>();
            for (ReturnsToGiftAddOrEditActivity.OrderDetail orderDetail : returnOrderDetils) {
                keySet.add(orderDetail.SKU + orderDetail.StockSatusKey);
            }
            return new ArrayList<>(keySet);
        }
    }

    /**
     * Response wrapper whose Data field is the bill detail.
     */
    public static class ApiResponseOfDetail extends AsyncBaseEntity<ApiResponseOfDetailData> {
    }
}
