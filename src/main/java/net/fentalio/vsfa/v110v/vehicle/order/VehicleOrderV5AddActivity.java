/*
 * Builds a sales order for one customer. The user picks the customer, the belong person, and
 * either a dealer or a shipping warehouse, plus an optional expected delivery date. Products are
 * added from a search box, a product-selection screen or a barcode scan, and the order is saved,
 * or saved and audited, through the "DMS.api.OrderNote.Save" action. The selected lines live in
 * mSelectedSkuStatusAndNodeMap, and the list adapter, the totals bar, the save payload and the
 * saved instance state all read that one map. Header values are kept in the mUserInputedData
 * bundle so they survive recreation. onCreate runs initData before initView, because the list
 * binds the adapter that initData creates, and then enters add, edit or restore mode. When H5
 * promotion is enabled, a lazily inflated web page adds promotion products and discounts to the
 * totals and to the saved order.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.PriceManager;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v002v.entity.RS11_Product_CustomerGroupEntity;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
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
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5DiscountInfo;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5JavascriptBridgeOuter;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5Manager;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5Product;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the scanner callback so ScanHelper can deliver both hardware scans and camera scans
 * to onBarCodeScanned.
 */
public class VehicleOrderV5AddActivity extends VSfaBaseActivity implements ScanHelper.OnBarCodeScannedListener {
    private static final String TAG = "VehicleOrderV5Add";
    /**
     * Boolean set in edit mode only, true when the loaded order note's IsVehicleSale is "1";
     * onSaveAndAuditClick reads it, defaulting to false, to decide whether to ask for an assign
     * type.
     */
    private static final String KEY_BOL_IS_NEED_SHOW_ZHI_PAI_DIALOG = "IsNeedShowZhiPaiDialog";
    private static final String KEY_STR_CUS_ID = "CustomerID";
    private static final String KEY_STR_CUS_NAME = "CustomerName";
    private static final String KEY_STR_CUS_PRODUCT_CUSTOMER_GROUP_ID_DOWNLOADED = "ProductCustomerGroupIdDownloaded";
    private static final String KEY_STR_CUS_PRICE_CUSTOMER_GROUP_ID_DOWNLOADED = "PriceCustomerGroupIdDownloaded";
    /**
     * Holds the chosen shipping warehouse as a ContentValues parcelable rather than an entity;
     * when this key is absent no warehouse is selected, and isNeedCtrlStockCount turns stock
     * limits off.
     */
    private static final String KEY_BDL_出货仓库 = "WarehouseID";
    /**
     * Written by onSave2Server_getNeedSaveProductInfoList while it builds the payload, so the
     * TotalSum sent to the server always matches the product array built in the same call.
     */
    private static final String KEY_STR_TOTAL_SUM = "TotalSum";
    private static final String KEY_STR_ORDER_NUMBER = "OrderNumber";
    private static final String KEY_STR_BELONG_ACCOUNT_ID = "AccountID";
    private static final String KEY_STR_BELONG_PERSON_ID = "PersonID";
    private static final String KEY_STR_BELONG_PERSON_NAME = "PersonName";
    /**
     * The delivery date is stored here and also written directly into the saved-state bundle under
     * the same key, because onCreate_WhenOnRestoreMode reads it from the saved state rather than
     * from the restored inner bundle.
     */
    private static final String KEY_STR_期望配送日期 = "REQDeliverDate";
    private SellEditorAdapter mAdapter;
    /**
     * Keyed by SKU followed directly by the stock status key, so SKU "A100" with status "01" is
     * stored as "A10001". Each node's children are use-type nodes whose tags hold
     * SellEditorUseTypeModel counts and prices. Iteration order is the display order, and
     * sortAndRefresh rewrites the map in sorted order.
     */
    protected final LinkedHashMap<String, NLevelRecyclerTreeView.NLevelTreeNode> mSelectedSkuStatusAndNodeMap = new LinkedHashMap<>();
    private String mNeedEditBillTid;
    /**
     * Remembers the last SKU (key) whose stock status the user picked in the scan dialog, and that
     * status (value), so repeated scans of the same SKU skip the dialog.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity();
    private final ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();
    private final ProductSKUEntity.Dao mSkuDao = new ProductSKUEntity.Dao(VSfaApplication.getInstance());
    /**
     * Header inputs such as customer, group ids, belong person, warehouse, date, order number and
     * total. The whole bundle is saved in onSaveInstanceState and replaced on restore.
     */
    private Bundle mUserInputedData = new Bundle();
    /**
     * Key is the dealer id and value is its display name. Each place that changes the selection by
     * picking also clears mCustomerProductPricing, because pricing can depend on the dealer.
     */
    private KeyValueEntity mSelectedDealer;
    private List<KeyValueEntity> mCouldSelectDealerList;
    /**
     * Lazily loaded pricing cache built by getCustomerProductPricing; set to null whenever the
     * customer or the picked dealer changes, so the next read reloads it.
     */
    private Map<String, RS10_ProductPrice_CustomerGroupEntity> mCustomerProductPricing;
    private List<WareHouseEntity> mWareHouseNameList;
    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    private ProductUnitEntity.Dao mProductUnitEntityDao;
    /**
     * Created only when the promotion web page is inflated; until then code that reads promotion
     * data falls back to mDetailModel or skips it.
     */
    private PromotionH5JavascriptBridgeOuter mJsBridge;
    /**
     * Stays null until the first switch to the promotion tab inflates the ViewStub.
     */
    @Nullable
    private WebLayout mWebLayout;
    /**
     * Set only in edit mode by the background load; supplies the original order date and saved
     * promotion lists in place of today's values.
     */
    private VehicleOrderV5DetailModel mDetailModel;
    private TextView txvDealerName;

    /**
     * Both switches read a main-server boolean that defaults to true, so the date row and the
     * warehouse row are shown unless the server turns them off.
     */
    private static boolean isEnableREQDeliverDate() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("VehicleOrderV5AddEnableREQDeliverDate", true);
    }

    private static boolean isEnableSelectWarehouse() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("VehicleOrderV5AddEnableSelectWarehouse", true);
    }

    private void addSkuStatusList2NodeList(List<String> skuStatuList) {
        addSkuStatusList2NodeList(skuStatuList, null);
    }

    /**
     * Adds one tree node per SKU-status key. An existing key keeps its node, and the new use-type
     * children are added to it. When the optional map has a model with use types for that SKU and
     * status, each use type becomes a child tagged with a clone of the model, so later edits do
     * not touch the caller's data. Otherwise a single default use type "01" child is added with an
     * empty model bound to the SKU and status, which getCount and setCount then use as child 0.
     */
    private void addSkuStatusList2NodeList(List<String> skuStatuList, @Nullable HashMap<String, ArrayList<SellEditorSkuStatusModel>> selectedSkuAndStockStatusModelListMap) {
        for (String SKUStatu : skuStatuList) {
            String SKU = ProductSKUStockEntity.getSkuFromSkuStatus(SKUStatu);
            String stockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(SKUStatu);
            NLevelRecyclerTreeView.NLevelTreeNode skuNode;
            if ((skuNode = mSelectedSkuStatusAndNodeMap.get(SKUStatu)) == null) {
                skuNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                // Nodes start expanded so their use-type rows show as soon as the adapter
                // refreshes.
                skuNode.setIsExpanded(true);
                skuNode.setID(SKUStatu);
                mSelectedSkuStatusAndNodeMap.put(SKUStatu, skuNode);
            }

            SellEditorSkuStatusModel skuStatusModel;
            if (selectedSkuAndStockStatusModelListMap != null) {
                skuStatusModel = SellEditorDialog.getModel(selectedSkuAndStockStatusModelListMap, SKU, stockStatusKey);
            } else {
                skuStatusModel = null;
            }

            if (skuStatusModel != null && !skuStatusModel.getUseTypeList().isEmpty()) {
                for (SellEditorUseTypeModel useTypeModel : skuStatusModel.getUseTypeList()) {
                    NLevelRecyclerTreeView.NLevelTreeNode childUseTypeNode = new NLevelRecyclerTreeView.NLevelTreeNode
                            (useTypeModel.getUseTypeKey(), C042.getUseTypeLongName(useTypeModel.getUseTypeKey()));
                    childUseTypeNode.setIsExpanded(true);
                    // Cloning keeps the intent or restored models separate from the live tree the
                    // adapter edits.
                    childUseTypeNode.setTag(useTypeModel.clone());
                    skuNode.addChild(childUseTypeNode);
                }
            } else {
                NLevelRecyclerTreeView.NLevelTreeNode childUseTypeNode = new NLevelRecyclerTreeView.NLevelTreeNode
                        ("01", C042.getUseTypeLongName("01"));
                childUseTypeNode.setIsExpanded(true);
                // The default model already carries SKU, status and use type, so setCount and the
                // save code can use it without filling it in again.
                childUseTypeNode.setTag(new SellEditorUseTypeModel().setSku(SKU).setStockStatusKey(stockStatusKey).setUseTypeKey("01"));
                skuNode.addChild(childUseTypeNode);
            }
        }
    }

    /**
     * Returns true, after telling the user why, when no customer is chosen or when dealer
     * selection is required but no dealer is picked. Search, the add button, scanning and
     * getCouldSelectItems all call this first.
     */
    private boolean checkIsCanNotAddProduct() {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getCustomerID())) {
            MessageUtils.showOkMessageBox(this, null, getString(R.string.info_choose_cus_first));
            return true;
        } else if (CM01_LesseeCM.isNeedSelectDealer4Order() && mSelectedDealer == null) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1450));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks in a fixed order before saving. Per-line errors collected while building the payload
     * are shown first. An order with no product lines and no promotion discounts is rejected next,
     * and a missing required dealer last. A true result tells the caller to abort.
     */
    private boolean checkIsHadError(JSONArray saveProductJsonArray, JSONArray saveDiscountJsonArray, StringBuilder errorStringBuilder) {
        if (errorStringBuilder.length() != 0) {
            MessageUtils.showOkMessageBox(VehicleOrderV5AddActivity.this
                    , TextUtils.getString(R.string.h1066)
                    , errorStringBuilder);
            return true;
        }

        // A non-empty discount array alone is enough to pass this check, so an order made only of
        // promotion discounts is not rejected here.
        if (saveProductJsonArray.length() == 0 && saveDiscountJsonArray.length() == 0) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1375));
            return true;
        }

        if (CM01_LesseeCM.isNeedSelectDealer4Order() && mSelectedDealer == null) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1450));
            return true;
        }
        return false;
    }

    /**
     * All SKUs the customer may order, limited by the customer id and the downloaded product group
     * id held in the bundle.
     */
    public Map<String, ProductSKUEntity> getAllSkuAndEntityMap() {
        return mSkuDao.getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());
    }

    /**
     * Returns the products the user may add, or null when nothing can be offered. Without dealer
     * mode it is every product for the customer. In dealer mode it returns null if
     * checkIsCanNotAddProduct fails (which also shows a message) or the dealer key is blank.
     * Otherwise it applies up to two filters, the dealer's product list and the dealer stock list.
     * With neither filter active it returns all products, and an empty filtered set also yields
     * null. Callers treat null as "nothing to pick".
     */
    private List<ProductSKUEntity> getCouldSelectItems() {
        DebugInfoBuilder debugInfoBuilder = new DebugInfoBuilder();
        try {
            if (CM01_LesseeCM.isNeedSelectDealer4Order()) {
                if (checkIsCanNotAddProduct()) {
                    return null;
                } else if (mSelectedDealer == null || TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedDealer.getKey())) {
                    return null;
                } else {
                    List<String> rs11SkuList;
                    if (CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer()) {
                        rs11SkuList = RS11_Product_CustomerGroupEntity.newInstance(getCustomerID(), getProductCustomerGroupIdDownloaded(), mSelectedDealer.getKey()).getSkuList();
                    } else {
                        rs11SkuList = null;
                    }
                    debugInfoBuilder.append("rs11SkuList=",rs11SkuList==null?-1:rs11SkuList.size(),"|");
                    List<String> dealerStockSkuList;
                    if (WebApi4GetDealerStock.isEnable(mSelectedDealer.getKey()) && WebApi4GetDealerStock.isEnableLimitCouldSelectByStock()) {
                        dealerStockSkuList = InterfaceGetMainWarehouseStock.getInstance().getSkuList();
                    } else {
                        dealerStockSkuList = null;
                    }
                    debugInfoBuilder.append("dealerStockSkuList=",dealerStockSkuList==null?-1:dealerStockSkuList.size(),"|");
                    // Neither filter is active, so nothing limits the customer's full product
                    // list.
                    if (rs11SkuList == null && dealerStockSkuList == null) {
                        ArrayList<ProductSKUEntity> finalList = new ArrayList<>(getAllSkuAndEntityMap().values());
                        debugInfoBuilder.append("finalList=", finalList.size(),"|");
                        return finalList;
                    } else {
                        Set<String> skuSet = new HashSet<>();
                        // When both lists exist, the dealer product list is used and is cut down
                        // to in-stock SKUs only if the server flag is on. For example, products
                        // {A,B,C} and stock {B,C,D} give {B,C} with the flag on and {A,B,C} with
                        // it off. When only stock exists, the stock list is used as is.
                        if (rs11SkuList != null) {
                            skuSet.addAll(rs11SkuList);
                            if (dealerStockSkuList != null) {
                                if (CM01_LesseeCM.getBoolOnlyFromMainServer("订单管理选择产品范围需要取交集")) {
                                    skuSet.retainAll(dealerStockSkuList);
                                    debugInfoBuilder.append("取交集=", skuSet.size(),"|");
                                }
                            }
                        } else {
                            skuSet.addAll(dealerStockSkuList);
                        }
                        if (skuSet.isEmpty()) {
                            debugInfoBuilder.append("finalList=0");
                            return null;
                        } else {
                            // Looks SKUs up in the unrestricted product table, so a SKU allowed by
                            // the dealer still resolves. SKUs missing even there are logged and
                            // skipped.
                            Map<String, ProductSKUEntity> allSKUList = new ProductSKUEntity.Dao().getAllSkuAndEntityMapWithNoLimit();
                            ArrayList<ProductSKUEntity> finalList = new ArrayList<>();
                            for (String sku : skuSet) {
                                ProductSKUEntity sellOrderProductEntity = allSKUList.get(sku);
                                if (sellOrderProductEntity == null) {
                                    debugInfoBuilder.append("errorSku=",sku,"|");
                                    continue;
                                }
                                finalList.add(sellOrderProductEntity);
                            }
                            debugInfoBuilder.append("finalList=", finalList.size());
                            return finalList;
                        }
                    }
                }
            } else {
                ArrayList<ProductSKUEntity> finalList = new ArrayList<>(getAllSkuAndEntityMap().values());
                debugInfoBuilder.append("finalList=", finalList.size(),"|");
                return finalList;
            }
        } finally {
            // Runs on every return path, including the null ones, so each call leaves a one-line
            // trace of list sizes in the log.
            LogEx.e(TAG,"getCouldSelectItems=",debugInfoBuilder);
        }
    }

    /**
     * Reads the count for one unit (productId) from the first use-type child of the SKU+status
     * node. It returns 0 when the node, the child or the model is missing, so scan checks can
     * treat an unselected product as count 0.
     */
    private int getCount(String SKU, String stockStatusKey, String productId) {
        NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode = mSelectedSkuStatusAndNodeMap.get(SKU + stockStatusKey);
        if (skuStatusNode == null) {
            return 0;
        }
        NLevelRecyclerTreeView.NLevelTreeNode useTypeNode = skuStatusNode.getChild(0);
        if (useTypeNode == null) {
            return 0;
        }
        SellEditorUseTypeModel useTypeModel = (SellEditorUseTypeModel) useTypeNode.getTag();
        if (useTypeModel == null) {
            return 0;
        }
        return Utils.obj2int(useTypeModel.getCount(productId));
    }

    public String getCustomerID() {
        return getUserInputedData().getString(KEY_STR_CUS_ID);
    }

    /**
     * Loads pricing once per customer/dealer choice. The dealer-specific query is used only when a
     * dealer is picked and both dealer-order switches are on; otherwise pricing comes from the
     * customer and price group alone.
     */
    Map<String, RS10_ProductPrice_CustomerGroupEntity> getCustomerProductPricing() {
        if (mCustomerProductPricing == null) {
            if (mSelectedDealer != null && CM01_LesseeCM.isNeedSelectDealer4Order() && CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer()) {
                mCustomerProductPricing = new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance())
                        .getPricingByGroupIdAndDealerId(getCustomerID(), getProductPriceCustomerGroupdIdDownloaded(), mSelectedDealer.getKey());
            } else {
                mCustomerProductPricing = new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance())
                        .getPricingByGropId(getCustomerID(), getProductPriceCustomerGroupdIdDownloaded());
            }
        }
        return mCustomerProductPricing;
    }

    /**
     * The "TID" intent extra names the order being edited; a non-blank value is what puts the
     * screen into edit mode. A missing extra leaves the field null, so it is re-read on each call.
     */
    private String getNeedEditBillTid() {
        if (mNeedEditBillTid == null) {
            mNeedEditBillTid = getIntent().getStringExtra("TID");
        }
        return mNeedEditBillTid;
    }

    public String getProductCustomerGroupIdDownloaded() {
        return getUserInputedData().getString(KEY_STR_CUS_PRODUCT_CUSTOMER_GROUP_ID_DOWNLOADED);
    }

    public String getProductPriceCustomerGroupdIdDownloaded() {
        return getUserInputedData().getString(KEY_STR_CUS_PRICE_CUSTOMER_GROUP_ID_DOWNLOADED);
    }

    private ProductUnitEntity.Dao getProductUnitEntityDao() {
        if (mProductUnitEntityDao == null) {
            mProductUnitEntityDao = new ProductUnitEntity.Dao();
        }
        return mProductUnitEntityDao;
    }

    /**
     * A new list of the selected keys in current display order, safe for callers to keep. It is
     * passed to search and selection screens and saved in instance state.
     */
    @NonNull
    private ArrayList<String> getSelectedSKUStatusList() {
        return new ArrayList<>(mSelectedSkuStatusAndNodeMap.keySet());
    }

    /**
     * Groups the tree by SKU for saving. Each SKU-status node becomes one SellEditorSkuStatusModel
     * holding its use-type models, which are the tree's own objects stamped with SKU and status,
     * not copies. Two statuses of one SKU end up as two models in that SKU's list. Used only by
     * onSaveInstanceState, and it is the inverse of addSkuStatusList2NodeList.
     */
    private HashMap<String, ArrayList<SellEditorSkuStatusModel>> getSelectedSkuAndStockStatusModelListMap() {
        HashMap<String, ArrayList<SellEditorSkuStatusModel>> selectedSkuAndStockStatusModelListMap = new HashMap<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode : mSelectedSkuStatusAndNodeMap.values()) {
            String skuStatus = TextUtils.valueOfNoNull(skuStatusNode.getID());
            String SKU = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
            String stockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);
            ArrayList<SellEditorSkuStatusModel> skuStatusModelList = selectedSkuAndStockStatusModelListMap.get(SKU);
            if (skuStatusModelList == null) {
                skuStatusModelList = new ArrayList<>();
            }
            SellEditorSkuStatusModel skuStatusModel = new SellEditorSkuStatusModel();
            for (NLevelRecyclerTreeView.NLevelTreeNode useTypeNode : skuStatusNode.getChilds()) {
                SellEditorUseTypeModel useTypeModel = (SellEditorUseTypeModel) useTypeNode.getTag();
                if (useTypeModel == null) {
                    continue;
                }
                useTypeModel.setSku(SKU);
                useTypeModel.setStockStatusKey(stockStatusKey);
                skuStatusModel.getUseTypeList().add(useTypeModel);
            }
            skuStatusModelList.add(skuStatusModel);
            selectedSkuAndStockStatusModelListMap.put(SKU, skuStatusModelList);
        }
        return selectedSkuAndStockStatusModelListMap;
    }

    /**
     * Rebuilds a new entity from the stored ContentValues on each call; null means no warehouse is
     * selected.
     */
    @Nullable
    private WareHouseEntity getSelectedWareHouseEntity() {
        ContentValues wareHouseEntityValues = getUserInputedData().getParcelable(KEY_BDL_出货仓库);
        return wareHouseEntityValues == null ? null : (WareHouseEntity) new WareHouseEntity().setValues(wareHouseEntityValues);
    }

    /**
     * A null entity removes the key, which also turns stock control off.
     */
    private void setSelectedWareHouseEntity(WareHouseEntity entity) {
        if (entity == null) {
            getUserInputedData().remove(KEY_BDL_出货仓库);
        } else {
            getUserInputedData().putParcelable(KEY_BDL_出货仓库, entity.getValues());
        }
    }

    /**
     * Never returns null. The field is recreated if the restore path set it to null because the
     * saved bundle lacked it.
     */
    @NonNull
    public Bundle getUserInputedData() {
        if (mUserInputedData == null) {
            mUserInputedData = new Bundle();
        }
        return mUserInputedData;
    }

    /**
     * Linear search of the cached warehouse list by TID; returns null when the id is not in the
     * list, for example a warehouse the device has not synced.
     */
    private WareHouseEntity getWareHouseEntityById(String tid) {
        List<WareHouseEntity> wareHouseNameList = getWareHouseNameList();
        for (WareHouseEntity Entity : wareHouseNameList) {
            if (Entity.getTID().equals(tid)) {
                return Entity;
            }
        }
        return null;
    }

    /**
     * Loaded once from the warehouse DAO and then reused for both the picker and edit-mode lookup.
     */
    public List<WareHouseEntity> getWareHouseNameList() {
        if (mWareHouseNameList == null) {
            mWareHouseNameList = new WareHouseEntity.WarehouseEntityDao(this).getWareHouseNameWithoutVehicleList();
        }
        return mWareHouseNameList;
    }

    /**
     * Creates the search adapter and the editor adapter. The adapter listener connects the adapter
     * to this screen: prices come from PriceManager using the cached customer pricing, stock
     * limits apply only when a warehouse is chosen, read-only stock shows when the picked dealer
     * has the dealer-stock API enabled, and deletes remove the node from the map. Two observers
     * then keep the totals bar current on list changes and on price or count edits.
     */
    private void initData() {
        mSearchResultAdapter = new SearchResultAdapter_MPU<ProductSKUEntity>(this, null);
        mAdapter = new SellEditorAdapter(getContext(), null, true, new SellEditorAdapterListener() {
            @Override
            public double getFinalMaxPrice(ProductUnitEntity unitEntity, String customerID) {
                return PriceManager.getSuggestionMaxPriceAsD(getCustomerID(), getCustomerProductPricing(), unitEntity, customerID);
            }

            @Override
            public double getFinalMinPrice(ProductUnitEntity unitEntity, String customerID) {
                return PriceManager.getSuggestionMinPriceAsD(getCustomerID(), getCustomerProductPricing(), unitEntity, customerID);
            }

            @Override
            public String getFinalPrice(ProductUnitEntity unitEntity, String customerID) {
                return PriceManager.getSuggestionPrice(getCustomerID(), getCustomerProductPricing(), unitEntity, customerID);
            }

            @Override
            public StockOperationPresentation_MPU getStockOperationPresentation() {
                return InterfaceGetWarehouseStock.getInstance().getStockOperationPresentation();
            }

            @Override
            public boolean isHadValidStockCount() {
                return isNeedCtrlStockCount();
            }

            @Override
            public boolean isEnableShowReadOnlyStockCount() {
                return mSelectedDealer != null && WebApi4GetDealerStock.isEnable(mSelectedDealer.getKey());
            }

            // The removed key is built the same way as the map keys, SKU then status, and the
            // adapter gets a fresh copy of the remaining nodes.
            @Override
            public void onDelete(String SKU, String stockStatusKey) {
                mSelectedSkuStatusAndNodeMap.remove(SKU + stockStatusKey);
                mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuStatusAndNodeMap.values()));
                mAdapter.refresh();
                refreshTotalInfo();
            }
        });
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Any list change recomputes totals; once at least one row exists, the header
                // collapses to make room for the list.
                refreshTotalInfo();
                if (mAdapter.getCount() > 0) {
                    onMore_ShowLessMode();
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        });
        // Price and count edits do not change the node list, so only the totals are recomputed
        // here.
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

    /**
     * Wires the header, search bar, sort controls, list, promotion tabs, totals bar and action
     * bar. The dealer picker replaces the warehouse picker when dealer ordering is required. The
     * warehouse picker shows only when enabled, and the date picker only when the delivery date is
     * enabled.
     */
    public void initView() {
        initView_TitleBar();
        getView(R.id.txvCustomerName).setOnClickListener((v) -> onCustomerNameClick());
        getView(R.id.txvBelongPerson).setOnClickListener((v) -> onBelongPersonClick());

        if (CM01_LesseeCM.isNeedSelectDealer4Order()) {
            LogEx.i(TAG, "启用选择经销商功能,所以替换掉选择出货仓库功能了");
            setVisibility(R.id.txvDealerName, View.VISIBLE);
            setVisibility(R.id.txvWarehouseName, View.GONE);
            initView_SelectDealer();
        } else if (isEnableSelectWarehouse()) {
            getTextView(R.id.txvWarehouseName).setOnClickListener((v) -> onWarehouseClick((TextView) v));
        } else {
            setVisibility(R.id.txvWarehouseName, View.GONE);
        }

        if (isEnableREQDeliverDate()) {
            // The picker callback writes the chosen yyyy-MM-dd text to the view and copies it into
            // the bundle, because saving reads the date from the bundle, not from the view.
            getTextView(R.id.txvDate).setOnClickListener((v) ->
                    new DateTimePicker2(mContext, (s, n) -> {
                        getTextView(R.id.txvDate).setText(n);
                        getUserInputedData().putString(KEY_STR_期望配送日期, TextUtils.valueOfNoNull(getTextView(R.id.txvDate).getText()));
                    })
                            .setCalendarStringValue(getTextView(R.id.txvDate).getText())
                            .setCalendarStringPattern("yyyy-MM-dd")
                            .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                            .show());
        } else {
            setVisibility(R.id.txvDate, View.GONE);
        }

        getView(R.id.btnMore).setOnClickListener((v) -> onMoreClick());
        initView_SearchBar();


        // The sort label comes from the persisted sort key, so it matches the order sortAndRefresh
        // will apply.
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4VehicleOrderV5()));
        getTextView(R.id.btnSort).setOnClickListener((v) -> onSortClick());
        getView(R.id.btnSortFloat).setOnClickListener(new OnNoRepeatClickListener.OnClickListener(){
            @Override
            protected void onClickEx(View v) {
                onSortClick();
            }
        });

        NLevelRecyclerTreeView recyclerView = getView(android.R.id.list);
        recyclerView.setEmptyView(getView(android.R.id.empty));
        recyclerView.setAdapter(mAdapter);
        recyclerView.setOnTreeNodeClickListener((parentNode, childNode) -> true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops, the header is folded back to its short form.
                if(newState==RecyclerView.SCROLL_STATE_IDLE){
                    onMore_ShowLessMode();
                }
            }
        });

        initView_PromotionH5();
        initView_TotalInfo();
        initView_ActionBar();
    }

    /**
     * Cancel is shown only in edit mode, and Confirm only for roles with Approval permission on
     * "SDD01v5". If neither is visible, the bottom bar is hidden and Save moves to the title bar's
     * right button. Both Save buttons call onSaveClick.
     */
    private void initView_ActionBar() {
        getView(R.id.btnCancel).setVisibility(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getNeedEditBillTid()) ? View.VISIBLE : View.GONE);
        getView(R.id.btnCancel).setOnClickListener((v) -> onCancelClick());
        getView(R.id.btnSave).setVisibility(View.VISIBLE);
        getView(R.id.btnSave).setOnClickListener((v) -> onSaveClick());
        getView(R.id.btnConfirm).setVisibility(MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("SDD01v5", EOperationPermissions.Approval) ? View.VISIBLE : View.GONE);
        getView(R.id.btnConfirm).setOnClickListener((v) -> onSaveAndAuditClick());

        if(getView(R.id.btnCancel).getVisibility()!=View.VISIBLE && getView(R.id.btnConfirm).getVisibility()!=View.VISIBLE){
            getView(R.id.layoutAction).setVisibility(View.GONE);
            getView(R.id.btnSave).setVisibility(View.GONE);
            getView(R.id.actionLine).setVisibility(View.GONE);
            getTextView(R.id.btnRight).setVisibility(View.VISIBLE);
            getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.label_save));
            getTextView(R.id.btnRight).setOnClickListener((v) -> onSaveClick());
        }else{
            getView(R.id.layoutAction).setVisibility(View.VISIBLE);
            getView(R.id.btnSave).setVisibility(View.VISIBLE);
            getView(R.id.actionLine).setVisibility(View.VISIBLE);
            getTextView(R.id.btnRight).setVisibility(View.GONE);
        }
    }

    /**
     * Runs only when H5 promotion is enabled. It replaces the product list title with a two-button
     * radio group: btn1 shows the native list, and the other button shows the promotion web page.
     * Failures are logged so the native list still works.
     */
    private void initView_PromotionH5() {
        try {
            if (!PromotionH5Manager.isEnable()) {
                return;
            }
            getView(R.id.txvProductList).setVisibility(View.GONE);
            getView(R.id.btnSort).setVisibility(View.GONE);
            getView(R.id.btnSortFloat).setVisibility(View.VISIBLE);
            RadioGroup radioGroup = getView(R.id.radioGroup);
            radioGroup.setVisibility(View.VISIBLE);
            radioGroup.setOnCheckedChangeListener(((group, checkedId) -> {
                if (checkedId == R.id.btn1) {
                    getView(R.id.btnSortFloat).setVisibility(View.VISIBLE);
                    getView(android.R.id.list).setVisibility(View.VISIBLE);
                    mAdapter.refresh();
                    if (mWebLayout != null) {
                        mWebLayout.setVisibility(View.GONE);
                    }
                } else {
                    getView(R.id.btnSortFloat).setVisibility(View.GONE);
                    getView(android.R.id.empty).setVisibility(View.GONE);
                    getView(android.R.id.list).setVisibility(View.GONE);
                    // A ViewStub inflates only once. Its inflate listener sets mWebLayout, so
                    // later switches take the branch that shows the page and reloads it.
                    if (mWebLayout == null) {
                        ViewStub stub = getView(R.id.layoutWeb);
                        stub.setOnInflateListener((viewStub, view) -> initView_PromotionH5_initWebLayout(view));
                        stub.setVisibility(View.VISIBLE);
                    } else {
                        mWebLayout.setVisibility(View.VISIBLE);
                        mWebLayout.reload();
                    }
                }
            }));
        }catch (Exception ex){
            LogEx.e(TAG,"initView_PromotionH5",ex);
        }

    }

    /**
     * Clears promotion data kept by the bridge. It is called when add mode starts, when the user
     * confirms leaving, and after a successful save, so data does not carry over to the next
     * order.
     */
    private void initView_PromotionH5_clearCache() {
        if (!PromotionH5Manager.isEnable()) {
            return;
        }
        try {
            if (mJsBridge != null) {
                mJsBridge.getVehicleOrderManager().clear();
            }
        } catch (Exception e) {
            LogEx.e(TAG, "initView_PromotionH5_clearCache", e);
        }
    }

    /**
     * In edit mode with a loaded model the order keeps its original date, so promotions are looked
     * up for that day; otherwise today's date is used.
     */
    private String initView_PromotionH5_getOrderDate(){
        if(PromotionH5Manager.isEnable() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getNeedEditBillTid()) && mDetailModel!=null){
            return mDetailModel.getOrderDate();
        }else{
            return VSfaInnerClock.getCurrentYMD3();
        }
    }

    /**
     * Sets up the promotion page once the stub inflates. The bridge override refreshes totals
     * whenever the page stores data. Because JavascriptInterface calls arrive off the UI thread,
     * the refresh is posted with runOnUiThread. In edit mode the saved promotion products and
     * discounts are loaded into the bridge before the page starts, so the page shows them. The
     * launch URL carries the customer, the module and the order date.
     */
    private void initView_PromotionH5_initWebLayout(View view) {
        try {
            mWebLayout = view.findViewById(R.id.webLayout);
            mJsBridge = new PromotionH5JavascriptBridgeOuter(this, mWebLayout, "VehicleOrderV5Add") {
                @JavascriptInterface
                @Override
                public void setNeedSaveDataJson(String module, String typeKey, String json) {
                    super.setNeedSaveDataJson(module, typeKey, json);
                    runOnUiThread(() -> refreshTotalInfo());
                }
            };

            if (PromotionH5Manager.isEnable() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getNeedEditBillTid())) {
                if (mDetailModel != null) {
                    mJsBridge.getVehicleOrderManager().setPromotionH5SavedDataJson("OrderproductList", JsonUtils.toJson(mDetailModel.getPromotionProductList()));
                    mJsBridge.getVehicleOrderManager().setPromotionH5SavedDataJson("OrderpromotionAmount", JsonUtils.toJson(mDetailModel.getPromotionDiscountInfoList()));
                }
            }
            WebLayoutConfig webLayoutConfig = new WebLayoutConfig(this, mWebLayout)
                    .setLaunchUrl(ServerConfig.getWebServiceUrl("/H5/Module/EShop/EShopV2.dist/#/pages/app/list",getCustomerID()) + "&FromModule=Order&OrderDate=" + initView_PromotionH5_getOrderDate())
                    .setDefaultWebJavascriptBridge(mJsBridge);
            webLayoutConfig.init();
            mWebLayout.loadDefaultUrlOnce();
        } catch (Exception e) {
            LogEx.e(TAG, "initView_PromotionH5_initWebLayout", e);
        }
    }

    /**
     * An OK promotion result switches to the web tab, reloads it and collapses the header. Any
     * other result, including the RESULT_CANCELED passed after native adds, switches back to the
     * native list.
     */
    private void initView_PromotionH5_onActivityResult(int resultCode, @Nullable Intent data) {
        if (PromotionH5Manager.isEnable()) {
            if (PromotionH5Manager.isActivityResultOk(resultCode, data)) {
                getRadioButton(R.id.btn2).setChecked(true);
                if (mWebLayout != null) {
                    mWebLayout.reload();
                }
                onMore_ShowLessMode();
            } else {
                getRadioButton(R.id.btn1).setChecked(true);
            }
        }
    }

    /**
     * Appends one product line per promotion product and one discount entry per promotion discount
     * to the caller's arrays. It returns the gross promotion product sum, without discounts
     * subtracted. For example, Count 3 at PromotionPrice 2.50 adds a TotalSum of 7.50. It returns
     * zero when promotions are off or the web page was never opened.
     */
    private BigDecimal initView_PromotionH5_onSave(JSONArray saveProductJsonArray, JSONArray saveDiscountJsonArray) throws JSONException {
        if (PromotionH5Manager.isEnable() && mJsBridge != null) {
            BigDecimal totalSum = BigDecimal.ZERO;
            List<PromotionH5Product> promotionH5ProductList = PromotionH5Manager.getProductList(mJsBridge.getVehicleOrderManager(), "Order");
            if (promotionH5ProductList != null) {
                for (PromotionH5Product promotionH5Product : promotionH5ProductList) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("SalesPromotionID", promotionH5Product.SalesPromotionID);
                    jsonObject.put("SKU", promotionH5Product.SKU);
                    jsonObject.put("ProductID", promotionH5Product.ProductID);
                    jsonObject.put("Spec", promotionH5Product.Spec);
                    jsonObject.put("ProductUnit", promotionH5Product.ProductUnit);
                    jsonObject.put("ProductName", promotionH5Product.ProductName);
                    jsonObject.put("InSum", promotionH5Product.Count);
                    jsonObject.put("InPrice", promotionH5Product.PromotionPrice);
                    BigDecimal productSum = Utils.obj2BigDecimal(promotionH5Product.Count).multiply(Utils.obj2BigDecimal(promotionH5Product.PromotionPrice));
                    jsonObject.put("TotalSum", NumberUtils.getPrice(productSum));
                    totalSum = totalSum.add(productSum);
                    jsonObject.put("UseTypeKey", promotionH5Product.UseTypeKey);
                    // Promotion lines always use stock status "01", and the key is written with
                    // the same spelling as native lines, so the server reads both alike.
                    jsonObject.put("StockSatus","01");
                    jsonObject.put("Remark", promotionH5Product.Remark);
                    if(getSelectedWareHouseEntity()!=null){
                        jsonObject.put("OutWarehouseID",getSelectedWareHouseEntity().getTID());
                    }
                    saveProductJsonArray.put(jsonObject);
                }
            }

            List<PromotionH5DiscountInfo> promotionH5DiscountInfoList = PromotionH5Manager.getDiscountInfoList(mJsBridge.getVehicleOrderManager(), "Order");
            if (promotionH5DiscountInfoList != null) {
                for (int i = 0; i < promotionH5DiscountInfoList.size(); i++) {
                    PromotionH5DiscountInfo promotionH5DiscountInfo = promotionH5DiscountInfoList.get(i);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("SalesPromotionID", promotionH5DiscountInfo.SalesPromotionID);
                    jsonObject.put("Privilege", promotionH5DiscountInfo.DiscountAmount);
                    saveDiscountJsonArray.put(jsonObject);
                }
            }
            return totalSum;
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Sets up product search. The scan button routes camera results into onBarCodeScanned.
     * Focusing the search box loads the candidate list. Debounced text changes show matches, and
     * the adapter is told which keys are already selected. Tapping a match adds one node and
     * resorts.
     */
    protected void initView_SearchBar() {
        ScanHelper.initScanButton(this, findViewById(R.id.btnScanCode), this, (v) -> QrScanHelper.startForResult(this
                , (resultCode, data) ->
                        this.onBarCodeScanned((TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, data))))));

        getEditText(R.id.edSearch).setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Candidates are reloaded on each focus, so dealer or customer changes made since
                // the last search are reflected; the list may be null.
                mSearchResultAdapter.setOriginalItems(getCouldSelectItems());
            }
        });
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(s)) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                } else {
                    // Typing with no customer, or with a required dealer missing, shows the reason
                    // and leaves the results hidden.
                    if (checkIsCanNotAddProduct()) {
                        return;
                    }
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    ArrayList<String> selectedSKUStatusList = getSelectedSKUStatusList();
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(selectedSKUStatusList);
                    mSearchResultAdapter.filter(s.toString().trim());
                }
            }
        });
        ListView lvSearchResult = findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setAdapter(mSearchResultAdapter);
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductSKUEntity SelectedItem) {
                if(SelectedItem==null) return;
                resetInputArea();
                // Stock-backed results carry their own status, while plain products default to
                // status "01".
                if(SelectedItem instanceof ProductSKUStockEntity) {
                    addSkuStatusList2NodeList(Collections.singletonList(((ProductSKUStockEntity)SelectedItem).getSKUAndStockStatusKey()));
                }else{
                    addSkuStatusList2NodeList(Collections.singletonList(SelectedItem.getSKU()+ "01"));
                }
                sortAndRefresh();
                // Forces the native list tab so the newly added row is visible.
                initView_PromotionH5_onActivityResult(RESULT_CANCELED, null);
            }
        });
        findViewById(R.id.btnAddProduct).setOnClickListener(v -> this.onAddProdcutClick());
    }

    /**
     * Sets up the dealer picker. A weakly held receiver resorts the list when dealer stock
     * finishes loading, unless the activity is finishing or destroyed (isDestroyed exists only
     * from API 17). Changing dealer is refused once products are selected, because prices and
     * stock depend on the dealer. If the online dealer API is on and the list is empty, the list
     * is fetched before the dialog opens.
     */
    private void initView_SelectDealer() {
        InterfaceGetMainWarehouseStock.getInstance().registerReceiver(new WeakRunnable<VehicleOrderV5AddActivity>(this) {
            @Override
            public void run(@NonNull VehicleOrderV5AddActivity weakTarget) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (weakTarget.isDestroyed()) return;
                }
                if (weakTarget.isFinishing()) return;
                weakTarget.sortAndRefresh();
            }
        });

        txvDealerName = getView(R.id.txvDealerName);
        txvDealerName.setHint(TextUtils.getString(R.string.a1007));
        txvDealerName.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v1) {
                if (getContext() == null) {
                    return;
                }
                if (mSelectedSkuStatusAndNodeMap.size() > 0) {
                    MessageUtils.showOkMessageBox(getContext()
                            , TextUtils.getString(R.string.h1005)
                            , TextUtils.getString(R.string.h1183));
                } else if (WebApi4GetDealersByCusId.isEnable()
                        && (mCouldSelectDealerList == null || mCouldSelectDealerList.isEmpty())) {
                    WebApi4GetDealersByCusId.startAsync(getCustomerID(), result -> {
                        mCouldSelectDealerList = result;
                        initView_SelectDealer_showCouldSelectDealerListDialog(txvDealerName);
                    });
                } else {
                    initView_SelectDealer_showCouldSelectDealerListDialog(txvDealerName);
                }
            }
        });
        initView_SelectDealer_refreshViewState();
    }

    /**
     * Never returns null. The source is chosen once: with the online API the list starts empty and
     * is filled later by the async call. Otherwise the customer-specific list is used when that
     * switch is on, or else all dealers. It is reset to null when the customer changes.
     */
    @NonNull
    private List<KeyValueEntity> initView_SelectDealer_getCouldSelectDealerList() {
        if (mCouldSelectDealerList == null) {
            if (WebApi4GetDealersByCusId.isEnable()) {
                mCouldSelectDealerList = new ArrayList<>();
            } else if (CM01_LesseeCM.isNeedSelectDealer4OrderWithRs37()) {
                mCouldSelectDealerList = CustomerEntity.CustomerDao.getAllDealerKeyValueEntityListWithRs37(getCustomerID());
            } else {
                mCouldSelectDealerList = CustomerEntity.CustomerDao.getAllDealerKeyValueEntityList();
            }
        }
        return mCouldSelectDealerList;
    }

    /**
     * Fetches dealers only in dealer mode with a customer chosen and the online API on, and only
     * while the list is still empty, then refreshes the picker.
     */
    private void initView_SelectDealer_refreshCouldSelectDealerListOnline() {
        if (CM01_LesseeCM.isNeedSelectDealer4Order()
                && !TextUtils.isEmptyOrOnlyWhiteSpace(getCustomerID())
                && WebApi4GetDealersByCusId.isEnable()) {
            if (mCouldSelectDealerList == null || mCouldSelectDealerList.isEmpty()) {
                WebApi4GetDealersByCusId.startAsync(getCustomerID(), result -> {
                    mCouldSelectDealerList = result;
                    initView_SelectDealer_refreshViewState();
                });
            }
        }
    }

    /**
     * No dealers: the selection is cleared and the picker disabled with a "none" text. One dealer:
     * it is auto-selected and locked. Several: the current or configured default dealer is kept
     * only if it is in the list, and the picker is enabled with an arrow. Online prices and stock
     * are then reloaded for the result.
     */
    private void initView_SelectDealer_refreshViewState() {
        if (initView_SelectDealer_getCouldSelectDealerList().isEmpty()) {
            mSelectedDealer = null;
            txvDealerName.setText(TextUtils.getString(R.string.p1385));
            txvDealerName.setEnabled(false);
            txvDealerName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else if (initView_SelectDealer_getCouldSelectDealerList().size() == 1) {
            mSelectedDealer = initView_SelectDealer_getCouldSelectDealerList().get(0);
            txvDealerName.setText(mSelectedDealer.getValue());
            txvDealerName.setEnabled(false);
            txvDealerName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            if(mSelectedDealer==null){
                mSelectedDealer = CM01_LesseeCM.isNeedSelectDealer4Order_getDefaultDealer();
            }
            if(mSelectedDealer!=null){
                boolean isHave = false;
                for (KeyValueEntity entity :initView_SelectDealer_getCouldSelectDealerList()){
                    // Membership is checked by dealer key, so a default dealer not offered for
                    // this customer is dropped.
                    if(entity.getKey().equals(mSelectedDealer.getKey())){
                        isHave = true;
                    }
                }
                if(!isHave){
                    mSelectedDealer = null;
                }
            }
            txvDealerName.setText(mSelectedDealer==null?null:mSelectedDealer.getValue());
            txvDealerName.setEnabled(true);
            txvDealerName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
        }
        refreshDataOnlineByDealer();
    }

    /**
     * Matches the current dealer by key. On a pick it stores the dealer, clears the pricing cache
     * and reloads dealer prices and stock.
     */
    private void initView_SelectDealer_showCouldSelectDealerListDialog(TextView txvDealerName) {
        if (initView_SelectDealer_getCouldSelectDealerList().isEmpty()) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1385));
        } else {
            MessageUtils.showSingleChoiceListDialog(VehicleOrderV5AddActivity.this
                    , TextUtils.getString(R.string.info_choose_dealer), initView_SelectDealer_getCouldSelectDealerList()
                    , mSelectedDealer
                    , (KeyValueEntity item, KeyValueEntity SelectedItem) -> item.getKey().equals(SelectedItem.getKey())
                    , (KeyValueEntity selectedDealer) -> {
                        mSelectedDealer = selectedDealer;
                        mCustomerProductPricing=null;
                        txvDealerName.setText(selectedDealer == null ? null : selectedDealer.getValue());
                        refreshDataOnlineByDealer();
                    });
        }
    }


    protected void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(v -> onBackPressed());
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.label_sh_type_03_ding));
        getTextView(R.id.btnRight).setVisibility(View.GONE);

    }

    /**
     * The text view's tag is the open/closed state marker. The toggle passes itself as the close
     * callback, so the detail view can collapse itself through the same path.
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
        getView(R.id.linearLayoutTongJi).setOnClickListener((v) -> initView_TongJiBar_toggleTotalCountDetail());
    }

    /**
     * Stock limits apply exactly when a warehouse is selected. Dealer mode hides the warehouse
     * picker, so it has no stock limits unless a warehouse was stored some other way.
     */
    private boolean isNeedCtrlStockCount() {
        return getSelectedWareHouseEntity() != null;
    }

    /**
     * The promotion handler runs before the result-code check, so a cancelled screen still
     * switches tabs. For product selection, the returned list holds SKU+status keys. With
     * select-and-edit enabled, the edited counts in the intent are read too, so they appear in the
     * new rows.
     */
    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        super.onActivityResultNow(requestCode, resultCode, data);
        initView_PromotionH5_onActivityResult(resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == SelectProductActivity.INTENT_ADD_PRODUCT) {
            ArrayList<String> selectedProductSKUAndStatusList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
            if (selectedProductSKUAndStatusList != null && !selectedProductSKUAndStatusList.isEmpty()) {
                if (CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
                    HashMap<String, ArrayList<SellEditorSkuStatusModel>> selectedSkuAndStockStatusModelListMap = SellEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(data);
                    addSkuStatusList2NodeList(selectedProductSKUAndStatusList, selectedSkuAndStockStatusModelListMap);
                } else {
                    addSkuStatusList2NodeList(selectedProductSKUAndStatusList, null);
                }
                sortAndRefresh();
            }
        }
    }

    /**
     * Opens the product-selection screen with the candidate SKUs, the already-selected keys, mode
     * 5 when stock limits apply or 1 otherwise, and the product group id. A null candidate list
     * shows a toast instead. Extra flags pass the price group id, ask the screen to list only
     * unselected items, and pass the inline editor class and promotion settings when those are
     * enabled.
     */
    private void onAddProdcutClick() {
        if (checkIsCanNotAddProduct()) {
            return;
        }
        resetInputArea();
        List<ProductSKUEntity> productSKUEntityList = getCouldSelectItems();
        if (productSKUEntityList == null) {
            ToastEx.makeTextAndShowShort(R.string.h1113);
            return;
        }
        List<String> skuList = new ArrayList<>(productSKUEntityList.size());
        for (ProductSKUEntity productSKUEntity : productSKUEntityList) {
            skuList.add(productSKUEntity.getSKU());
        }
        Intent intent = SelectProductActivity.getStartIntent(this, getCustomerID(), skuList, getSelectedSKUStatusList(), isNeedCtrlStockCount() ? 5 : 1, getProductCustomerGroupIdDownloaded());
        intent.putExtra("产品价格客户组id",getProductPriceCustomerGroupdIdDownloaded());
        intent.putExtra("只显示未选中的项", true);

        if (CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
            intent.putExtra("EDITOR_CLASS_NAME", SellEditorDialog.class.getSimpleName());
        }

        if(PromotionH5Manager.isEnable()){
            PromotionH5Manager.initStartSelectProductActivityIntent(TAG,intent,"Order",initView_PromotionH5_getOrderDate());
        }

        startActivityForResult(intent, SelectProductActivity.INTENT_ADD_PRODUCT);

    }

    /**
     * The first back press only closes an open search; otherwise the user confirms, the promotion
     * cache is cleared and the screen closes without a result.
     */
    @Override
    public void onBackPressed() {
        if (resetInputArea()) {
            return;
        }
        MessageUtils.showQuestionMessageBox(this, R.string.info_IsSure2Cancel,
                R.string.answer_no, null,
                R.string.answer_yes, new OnNoRepeatDialogClickListener(){
                    @Override
                    protected void onClickEx(DialogInterface dialog, int buttonId) {
                        initView_PromotionH5_clearCache();
                        VehicleOrderV5AddActivity.this.finish();
                    }
                });
    }

    /**
     * ScanHelper resolves the barcode to candidate products. It keeps only those accepted by
     * onBarCodeScannedAndIsTheSkuHadStock, lists them by SKU name when more than one remains, and
     * hands the choice to onBarCodeScannedAndSelectStockStatus.
     */
    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        if (checkIsCanNotAddProduct()) {
            return;
        }
        resetInputArea();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(barCode)) {
            return;
        }
        ScanHelper.onBarCodeScannedAndChooseOnlyOne(this, barCode,
                TextUtils.getString(R.string.h1044),
                this::onBarCodeScannedAndIsTheSkuHadStock,
                ProductSKUEntity::getSKUName,
                this::onBarCodeScannedAndSelectStockStatus);
    }

    /**
     * Filter for scanned candidates. With stock limits, it returns the stock entity for the first
     * status, in StockStatusEnum key order, that has room for one more. For example, a current
     * count of 4 and stock of 5 passes (5 <= 5), while a count of 5 fails. Without stock limits,
     * it accepts the SKU only if it is among the candidates the user may add.
     */
    private ProductSKUEntity onBarCodeScannedAndIsTheSkuHadStock(String SKU, String productID) {
        if (isNeedCtrlStockCount()) {
            for (String stockStatusKey : StockStatusEnum.getKeys()) {
                if (getCount(SKU, stockStatusKey, productID) + 1 <= InterfaceGetWarehouseStock.getInstance().getCount(SKU, stockStatusKey, productID)) {
                    return InterfaceGetWarehouseStock.getInstance().getProductSKUStockEntity(SKU+stockStatusKey);
                }
            }
            return null;
        } else {
            List<ProductSKUEntity> couldSelectItems = getCouldSelectItems();
            if (couldSelectItems == null) {
                return null;
            }
            for (ProductSKUEntity productSKUEntity : couldSelectItems) {
                if (productSKUEntity.getSKU().equals(SKU)) {
                    return productSKUEntity;
                }
            }
        }
        return null;
    }

    /**
     * The entity's key is the unit's product id and its value is the SKU. The unit must exist for
     * that SKU, or the user gets a spoken, vibrating "not found" tip. With stock limits, a repeat
     * scan of the last SKU reuses the remembered status. Otherwise the statuses with room for one
     * more are listed: exactly one is used directly, and zero or several open a dialog whose
     * choice is remembered. Without stock limits the status is "01".
     */
    protected void onBarCodeScannedAndSelectStockStatus(@Nullable KeyValueEntity KEY_HaveSKUAndStockStatusKey, ProductSKUEntity skuItem) {
        if (KEY_HaveSKUAndStockStatusKey == null) {
            return;
        }

        final String SKU = KEY_HaveSKUAndStockStatusKey.getValue();
        String productID = KEY_HaveSKUAndStockStatusKey.getKey();
        Map<String, ProductUnitEntity> productUnitMap = getProductUnitEntityDao().getUnitIdAndUnitMap(SKU);
        ProductUnitEntity productUnitEntity = productUnitMap.get(productID);
        if (productUnitEntity == null) {
            ScanHelper.showAndVibrateAndSpeakTip(mContext, TextUtils.getString(R.string.info_not_found_product));
            return;
        }

        if (isNeedCtrlStockCount()) {
            // The remembered status is reused without re-checking stock, so repeated scans of one
            // SKU keep adding to that status.
            if (mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(SKU)) {
                final String KEY_HaveStockstatusKey = mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue();
                onBarCodeScanned_CountIt(SKU, skuItem, productUnitEntity, KEY_HaveStockstatusKey);
            } else {
                List<KeyValueEntity> haveStockSkuStatusList = new ArrayList<>();
                for (String stockStatusKey : StockStatusEnum.getKeys()) {
                    if (getCount(SKU, stockStatusKey, productID) + 1 <= InterfaceGetWarehouseStock.getInstance().getCount(SKU, stockStatusKey, productID)) {
                        haveStockSkuStatusList.add(new KeyValueEntity(stockStatusKey, StockStatusEnum.getStockStatusDisplayName(stockStatusKey)));
                    }
                }
                if (haveStockSkuStatusList.size() == 1) {
                    onBarCodeScanned_CountIt(SKU, skuItem, productUnitEntity, haveStockSkuStatusList.get(0).getKey());
                } else {
                    MessageUtils.showSelectDialog(getContext(), TextUtils.getString(R.string.info_select_sku_state), haveStockSkuStatusList, (selectedStockStatus) -> {
                        if (selectedStockStatus == null) {
                            return;
                        }
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(SKU);
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(selectedStockStatus.getKey());
                        onBarCodeScanned_CountIt(SKU, skuItem, productUnitEntity, selectedStockStatus.getKey());
                    });
                }
            }
        } else {
            final String stockStatKey = "01";
            onBarCodeScanned_CountIt(SKU, skuItem, productUnitEntity, stockStatKey);
        }
    }

    /**
     * A new SKU+status node starts at count 1. An existing one gets its current count plus one, so
     * a count of 2 becomes 3. The count is written for this unit only on the first use-type child.
     * The list is then resorted, the new count shown in a toast, and the native tab selected.
     */
    protected void onBarCodeScanned_CountIt(String SKU, ProductSKUEntity skuItem, ProductUnitEntity productUnitEntity, String stockStatKey) {
        int count;
        if (mSelectedSkuStatusAndNodeMap.get(SKU + stockStatKey) == null) {
            addSkuStatusList2NodeList(Collections.singletonList(SKU + stockStatKey));
            count = 1;
        }else{
            count = getCount(SKU, stockStatKey, productUnitEntity.getProductID()) + 1;
        }
        setCount(SKU, stockStatKey, productUnitEntity.getProductID(), count );
        sortAndRefresh();
        if (count > 0) {
            ToastEx.show(String.format(TextUtils.getString(R.string.p1020), skuItem.getSKUName(), productUnitEntity.getUnit(), count));
        }
        initView_PromotionH5_onActivityResult(RESULT_CANCELED, null);
    }

    /**
     * Opens the person picker with the current person preselected. A null pick clears account,
     * person id and name together, so they never disagree.
     */
    private void onBelongPersonClick() {
        WebApi4OrderNoteGetUserByAccountId.showSelectDialog(this,getUserInputedData().getString(KEY_STR_BELONG_PERSON_ID),(person)->{
            getUserInputedData().putString(KEY_STR_BELONG_ACCOUNT_ID, person == null ? null : person.AccountID);
            getUserInputedData().putString(KEY_STR_BELONG_PERSON_ID, person == null ? null : person.PersonID);
            getUserInputedData().putString(KEY_STR_BELONG_PERSON_NAME, person == null ? null : person.PersonName);
            getTextView(R.id.txvBelongPerson).setText(getUserInputedData().getString(KEY_STR_BELONG_PERSON_NAME));
        });
    }

    /**
     * After confirmation, sends this order's TID with code "06" through auditOnline. On success it
     * returns RESULT_OK and closes; on failure it shows the error and stays open.
     */
    private void onCancelClick() {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setTitle(TextUtils.getString(R.string.d1000))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_sure), (dialog, which) ->
                        VehicleOrderV5DetailModel.auditOnline(mContext, Collections.singletonList(getNeedEditBillTid()), "06", (error) -> MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1012), error.getMessage(), false), (response) -> {
                            LogEx.i(TAG,"作废完成","TID=",getNeedEditBillTid(),response.OriginalResponseString);
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1068));
                            VehicleOrderV5AddActivity.this.setResult(RESULT_OK);
                            VehicleOrderV5AddActivity.this.finish();
                        })).create());
    }

    /**
     * A null saved state means a fresh start: edit mode when a TID was passed, add mode otherwise.
     * Recreated activities only restore the header here, and onRestoreInstanceState rebuilds the
     * product rows later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_order_v5_add);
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
     * Starts a new order: a fresh serial number, the logged-in user as belong person, and the
     * customer picker opened at once through performClick. The default delivery date is today plus
     * the configured offset, so an offset of 2 gives the day after tomorrow. Promotion data from
     * an earlier order is cleared.
     */
    private void onCreate_WhenOnAddMode() {
        getUserInputedData().putString(KEY_STR_ORDER_NUMBER, VSfaConfig.getSerialNumber());
        getUserInputedData().putString(KEY_STR_BELONG_ACCOUNT_ID, VSfaConfig.getLastLoginEntity().getAccountID());

        getUserInputedData().putString(KEY_STR_BELONG_PERSON_ID, VSfaConfig.getLastLoginEntity().getPersonID());
        getUserInputedData().putString(KEY_STR_BELONG_PERSON_NAME, VSfaConfig.getLastLoginEntity().getPersonName());
        getTextView(R.id.txvBelongPerson).setText(getUserInputedData().getString(KEY_STR_BELONG_PERSON_NAME));
        getTextView(R.id.txvCustomerName).performClick();

        Calendar calendar = InnerClock.getCurrentCalendarAndOnlyDate();
        calendar.add(Calendar.DAY_OF_YEAR, CM01_LesseeCM.getExpectedDeliveryDateOffsetDays());
        getTextView(R.id.txvDate).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar));
        // The delivery date that is sent is the value stored in the bundle, copied from the text
        // view here and again on each pick.
        getUserInputedData().putString(KEY_STR_期望配送日期, TextUtils.valueOfNoNull(getTextView(R.id.txvDate).getText()));

        initView_PromotionH5_clearCache();
    }

    /**
     * Loads the order in a background task with a progress dialog, then fills the tree from the
     * saved keys and per-status models. If the order's customer is not under the current user, the
     * customer is downloaded first to get its group ids. Either way onOk runs on the UI thread
     * through publishProgress.
     */
    private void onCreate_WhenOnEditMode() {
        new ParallelAsyncTask4CpuWithDialog(this, TextUtils.getString(R.string.h1323)) {
            @Override
            protected Boolean doInBackground_ProcessIt() throws Exception {
                mDetailModel = new VehicleOrderV5DetailModel();
                mDetailModel.initModelAsync(BundleHelper.getArgs(VehicleOrderV5AddActivity.this));
                LogEx.i(TAG, "编辑模式","BillId=", mDetailModel.getBillTid(), mDetailModel.getBill()==null?null:mDetailModel.getBill().CustomerName, mDetailModel.getBill()==null?null:mDetailModel.getBill().TotalSum);

                getUserInputedData().putString(KEY_STR_ORDER_NUMBER, mDetailModel.getBill().OrderNumber);
                // Clearing first makes the loaded order the only content, even if the map already
                // held rows.
                mSelectedSkuStatusAndNodeMap.clear();
                addSkuStatusList2NodeList(mDetailModel.getSelectedProductSkuAndStatusList(), mDetailModel.getSelectedSkuAndStockStatusModelListMap(getCustomerProductPricing()));

                if (!CustomerEntity.CustomerDao.isBelowCurrentUser( mDetailModel.getApiResponseData().OrderNote.CustomerID)) {
                    requestGroupIdOnline(mDetailModel.getApiResponseData().OrderNote.CustomerID);
                } else {
                    publishProgress(this::onOk);
                }

                return true;
            }

            // Copies the order note into the header and locks customer, belong person and
            // warehouse, since an edited order keeps them. The pricing cache is reset because the
            // customer id has just changed. In dealer mode the dealer is rebuilt from the note,
            // locked and its data reloaded. Otherwise the note's warehouse is resolved, selected
            // and its stock loaded. An unknown warehouse shows an error and stops setup.
            private void onOk() {
                VehicleOrderV5DetailModel.OrderNote orderNote = mDetailModel.getApiResponseData().OrderNote;

                getUserInputedData().putBoolean(KEY_BOL_IS_NEED_SHOW_ZHI_PAI_DIALOG, "1".equals(orderNote.IsVehicleSale));
                LogEx.i(TAG,"是否需要选择指派类型=",orderNote.IsVehicleSale);
                getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1149), orderNote.OrderNumber));
                getUserInputedData().putString(KEY_STR_CUS_ID, orderNote.CustomerID);
                mCustomerProductPricing = null;
                getUserInputedData().putString(KEY_STR_CUS_NAME, orderNote.CustomerName);
                getTextView(R.id.txvCustomerName).setText(orderNote.CustomerName);
                getTextView(R.id.txvCustomerName).setHint(null);
                getTextView(R.id.txvCustomerName).setEnabled(false);
                getTextView(R.id.txvCustomerName).setOnClickListener(null);
                getTextView(R.id.txvCustomerName).setCompoundDrawables(null, null, null, null);

                getUserInputedData().putString(KEY_STR_BELONG_ACCOUNT_ID, orderNote.AccountID);
                getUserInputedData().putString(KEY_STR_BELONG_PERSON_ID, orderNote.PersonID);
                getUserInputedData().putString(KEY_STR_BELONG_PERSON_NAME, orderNote.PersonName);
                getTextView(R.id.txvBelongPerson).setText(orderNote.PersonName);
                getTextView(R.id.txvBelongPerson).setHint(null);
                getTextView(R.id.txvBelongPerson).setEnabled(false);
                getTextView(R.id.txvBelongPerson).setOnClickListener(null);
                getTextView(R.id.txvBelongPerson).setCompoundDrawables(null, null, null, null);

                getTextView(R.id.txvWarehouseName).setHint(null);
                getTextView(R.id.txvWarehouseName).setEnabled(false);
                getTextView(R.id.txvWarehouseName).setOnClickListener(null);
                getTextView(R.id.txvWarehouseName).setCompoundDrawables(null, null, null, null);
                //期望配送日期
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mDetailModel.getBill().REQDeliverDate)
                        && mDetailModel.getBill().REQDeliverDate.length() >= 10) {
                    // Keeps the first ten characters, the length of a yyyy-MM-dd date, from a
                    // longer date-time text.
                    getTextView(R.id.txvDate).setText(mDetailModel.getBill().REQDeliverDate.substring(0, 10));
                }
                getUserInputedData().putString(KEY_STR_期望配送日期, TextUtils.valueOfNoNull(getTextView(R.id.txvDate).getText()));
                getTextView(R.id.edtRemark).setText(mDetailModel.getRemark());

                if (CM01_LesseeCM.isNeedSelectDealer4Order()) {
                    mSelectedDealer = new KeyValueEntity(mDetailModel.getApiResponseData().OrderNote.DealerID, mDetailModel.getApiResponseData().OrderNote.DealerName);
                    mCustomerProductPricing = null;
                    refreshDataOnlineByDealer();

                    txvDealerName.setHint(mSelectedDealer.getKey());
                    txvDealerName.setText(mSelectedDealer.getValue());
                    txvDealerName.setEnabled(false);
                    txvDealerName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    sortAndRefresh();
                } else if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(orderNote.WarehouseID)) {
                    WareHouseEntity entity = getWareHouseEntityById(orderNote.WarehouseID);
                    if (entity == null) {
                        MessageUtils.showErrorMessageBox(getContext(), TextUtils.getString(R.string.h1086)
                                , String.format(TextUtils.getString(R.string.z1125), orderNote.WarehouseName, orderNote.WarehouseID)
                                , true);
                        return;
                    }
                    setSelectedWareHouseEntity(entity);
                    getTextView(R.id.txvWarehouseName).setText(entity.getWarehouseName());
                    refreshWarehouseStock();
                } else {
                    sortAndRefresh();
                }
            }

            // Runs the download on the UI thread. A download failure is only logged. An empty
            // result shows an error, and a result stores both group ids before calling onOk, so
            // onOk sees the downloaded groups.
            private void requestGroupIdOnline(String customerId) {
                LogEx.d(TAG, "requestGroupIdOnline", "编辑模式且不是自己的门店时需要在线获取产品客户组,价格客户组", "cId=", customerId);
                publishProgress(() -> InterfaceDownCustomer.startDownloadByCustomerIdAsync(getContext(), null, customerId, () -> {
                    LogEx.w(TAG, "requestGroupIdOnline", "获取异常了, 没有拿到客户的信息");
                }, (List<CustomerEntity> entityList) -> {
                    if (entityList == null || entityList.isEmpty()) {//不应该Null或者empty的
                        LogEx.w(TAG, "requestGroupIdOnline", "没报错,但是返回了空,居然没有拿到客户的信息");
                        MessageUtils.showErrorMessageBox(getContext(), TextUtils.getString(R.string.h1086), getString(R.string.info_no_cus_info_online), true);
                        return;
                    }
                    CustomerEntity entity = entityList.get(0);
                    getUserInputedData().putString(KEY_STR_CUS_PRODUCT_CUSTOMER_GROUP_ID_DOWNLOADED, entity.getProductCustomerGroupID());
                    getUserInputedData().putString(KEY_STR_CUS_PRICE_CUSTOMER_GROUP_ID_DOWNLOADED, entity.getPriceCustomerGroupID());
                    LogEx.d(TAG, "requestGroupIdOnline", "产品组ID=", entity.getProductCustomerGroupID(), "价格组ID=", entity.getPriceCustomerGroupID());
                    onOk();
                }));
            }

        }.execute();
    }

    /**
     * Replaces the header bundle wholesale and fills the visible texts from it. The date comes
     * from the outer saved state because onSaveInstanceState writes it there.
     */
    private void onCreate_WhenOnRestoreMode(Bundle savedInstanceState) {
        mUserInputedData = savedInstanceState.getBundle("mUserInputedData");
        getTextView(R.id.txvCustomerName).setText(getUserInputedData().getString(KEY_STR_CUS_NAME));
        getTextView(R.id.txvBelongPerson).setText(getUserInputedData().getString(KEY_STR_BELONG_PERSON_NAME));
        WareHouseEntity selectedWareHouseEntity = getSelectedWareHouseEntity();
        getTextView(R.id.txvWarehouseName).setText(selectedWareHouseEntity == null ? null : selectedWareHouseEntity.getWarehouseName());
        getTextView(R.id.txvDate).setText(savedInstanceState.getString(KEY_STR_期望配送日期));
    }

    /**
     * Changing the customer is refused once products are selected, because products and prices
     * depend on the customer. The picker style comes from a server setting, read from the second
     * server first, with a default only for one dual-server dev build. The first two case labels
     * open the user's own list, the third the organisation list, the fourth the nearby list, and
     * any other value lets the user choose.
     */
    private void onCustomerNameClick() {
        if (mSelectedSkuStatusAndNodeMap.size() > 0) {
            MessageUtils.showOkMessageBox(this
                    , TextUtils.getString(R.string.h1074)
                    , TextUtils.getString(R.string.h1193));
            return;
        }

        String NeedShowCusListMode = TextUtils.valueOfNoNull(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("VehicleOrderV5AddCustomerSelectMode", BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao && VSfaConfig.getLastLoginEntity().isEnabledDualServerMode() ? "附近" : null));
        switch (NeedShowCusListMode) {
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
            default:
                MessageUtils.showSelectDialog(this, getString(R.string.info_choose_cus_range),
                        Arrays.asList(
                                new Runnable() {
                                    @NonNull
                                    @Override
                                    public String toString() {
                                        return getString(R.string.label_Customer);
                                    }

                                    @Override
                                    public void run() {
                                        onCustomerNameClick_ShowMyCus();
                                    }
                                },
                                new Runnable() {
                                    @NonNull
                                    @Override
                                    public String toString() {
                                        return getString(R.string.info_choose_cus_range_nearby_cus);
                                    }


                                    @Override
                                    public void run() {
                                        onCustomerNameClick_ShowMyNearlyCus();
                                    }
                                },
                                new Runnable() {
                                    @NonNull
                                    @Override
                                    public String toString() {
                                        return getString(R.string.info_choose_cus_range_my_org_cus);
                                    }

                                    @Override
                                    public void run() {
                                        onCustomerNameClick_ShowMyOrgCus();
                                    }
                                }
                        ),
                        (selectItemRunnable) -> {
                            if (selectItemRunnable != null) {
                                selectItemRunnable.run();
                            }
                        });
                break;
        }
    }

    /**
     * Returns only on RESULT_OK with a parsed customer entity; a missing entity is logged and
     * ignored.
     */
    private void onCustomerNameClick_ShowMyCus() {
        CustomerListSelectModeActivity.start(this, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != RESULT_OK) {
                    return;
                }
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
     * Stores the customer id and name. The product and price group ids are stored only when the
     * entity carries a price group id, which the log text marks as a customer not the user's own;
     * otherwise only a log line is written. The dealer list is then reset for its source,
     * refetched online or rebuilt locally, so it matches the new customer.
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

        if (WebApi4GetDealersByCusId.isEnable()) {
            if (mCouldSelectDealerList != null) {
                mCouldSelectDealerList = null;
            }
            initView_SelectDealer_refreshCouldSelectDealerListOnline();
        } else if (CM01_LesseeCM.isNeedSelectDealer4OrderWithRs37()) {
            if (mCouldSelectDealerList != null) {
                mCouldSelectDealerList = null;
            }
            initView_SelectDealer_refreshViewState();
        }
    }

    /**
     * Clears the shared warehouse stock cache, so the next screen does not reuse this screen's
     * stock.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        InterfaceGetWarehouseStock.getInstance().clearCache();
    }

    /**
     * Expands the header: every input row is shown, and then the dealer, warehouse and date rows
     * are set again by the same rules as initView, because the loop has just made them all
     * visible.
     */
    private void onMoreClick() {
        ViewGroup viewGroup = getViewGroup(R.id.layoutInput);
        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            viewGroup.getChildAt(i).setVisibility(View.VISIBLE);
        }
        ViewUtils.getSiblingView(getView(R.id.btnMore), -1).setVisibility(View.GONE);
        getView(R.id.btnMore).setVisibility(View.GONE);

        setVisibility(R.id.txvDealerName, View.GONE);
        setVisibility(R.id.txvWarehouseName, View.GONE);
        if (CM01_LesseeCM.isNeedSelectDealer4Order()) {
            setVisibility(R.id.txvDealerName, View.VISIBLE);
        } else if (isEnableSelectWarehouse()) {
            setVisibility(R.id.txvWarehouseName, View.VISIBLE);
        }

        if (!isEnableREQDeliverDate()) {
            setVisibility(R.id.txvDate, View.GONE);
        }
    }

    /**
     * Collapses the header to the customer row plus the "more" button and the views on each side
     * of it.
     */
    private void onMore_ShowLessMode() {
        ViewGroup viewGroup = getViewGroup(R.id.layoutInput);
        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            viewGroup.getChildAt(i).setVisibility(View.GONE);
        }
        ((View)getView(R.id.txvCustomerName).getParent()).setVisibility(View.VISIBLE);
        ViewUtils.getSiblingView(getView(R.id.btnMore), -1).setVisibility(View.VISIBLE);
        getView(R.id.btnMore).setVisibility(View.VISIBLE);
        ViewUtils.getSiblingView(getView(R.id.btnMore), 1).setVisibility(View.VISIBLE);
    }

    /**
     * Runs after onCreate on recreation. It rebuilds the tree from the saved key order and the
     * editor models saved as intent extras, then resorts.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ArrayList<String> SelectedProductSKUAndStatusList = savedInstanceState.getStringArrayList("getSelectedSKUStatusList");
        if (SelectedProductSKUAndStatusList != null && !SelectedProductSKUAndStatusList.isEmpty()) {
            Intent intent = new Intent();
            Bundle tempBundle = savedInstanceState.getBundle("SelectedSkuStatusAndSellInputDataModelMap");
            if (tempBundle != null && tempBundle.size() > 0) {
                intent.putExtras(tempBundle);
            }
            HashMap<String, ArrayList<SellEditorSkuStatusModel>> selectedSkuAndStockStatusModelListMap = SellEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(intent);
            mSelectedSkuStatusAndNodeMap.clear();
            addSkuStatusList2NodeList(SelectedProductSKUAndStatusList, selectedSkuAndStockStatusModelListMap);
            sortAndRefresh();
        }
    }

    /**
     * Sends the whole order. TID is null for a new order. OrderDate is the loaded order's date in
     * edit mode and today otherwise. TotalSum is the value stored while the payload was built.
     * IsAutoAudit marks save-and-audit, and AssignType is the chosen type parsed as an int. On
     * success the promotion cache is cleared, RESULT_OK is set and the screen closes; errors show
     * in a message box and leave the screen open.
     */
    private void onSave2Server(JSONArray saveProductJsonArray, JSONArray saveDiscountJsonArray, boolean isSubmitAudit, String assignType) {
        WareHouseEntity wareHouseEntity = getSelectedWareHouseEntity();
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                .setActionName("DMS.api.OrderNote.Save")
                .addRequestParams("TID", getNeedEditBillTid())
                .addRequestParams("OrderNumber", getUserInputedData().getString(KEY_STR_ORDER_NUMBER))
                .addRequestParams("OrderDate", mDetailModel==null? VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"): mDetailModel.getOrderDate())
                .addRequestParams("Remark", getTextView(R.id.edtRemark).getText().toString())
                .addRequestParams("CustomerID", getCustomerID())
                .addRequestParams("CustomerName", getUserInputedData().getString(KEY_STR_CUS_NAME))
                .addRequestParams("DealerID", mSelectedDealer == null ? null : mSelectedDealer.getKey())
                .addRequestParams("WarehouseID", wareHouseEntity == null ? null : wareHouseEntity.getTID())
                .addRequestParams("WarehouseName", wareHouseEntity == null ? null : wareHouseEntity.getWarehouseName())
                .addRequestParams("PersonID", getUserInputedData().getString(KEY_STR_BELONG_PERSON_ID))
                .addRequestParams("PersonName", getUserInputedData().getString(KEY_STR_BELONG_PERSON_NAME))
                .addRequestParams("AccountID", getUserInputedData().getString(KEY_STR_BELONG_ACCOUNT_ID))
                .addRequestParams("REQDeliverDate", getUserInputedData().getString(KEY_STR_期望配送日期))
                .addRequestParams("TotalSum", getUserInputedData().getString(KEY_STR_TOTAL_SUM))
                .addRequestParams("ProductList", saveProductJsonArray)
                .addRequestParams("SalesPromotionUseRecords", saveDiscountJsonArray)
                .addRequestParams("IsAutoAudit", isSubmitAudit)
                .addRequestParams("AssignType",Utils.obj2int(assignType))
                .setOnError((error) -> MessageUtils.showOkMessageBox(mContext, "", error.getMessage()))
                .setOnSuccess((response) -> {
                    initView_PromotionH5_clearCache();
                    LogEx.i(TAG,"保存完成","TID=",getNeedEditBillTid(),response.OriginalResponseString);
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_work_save_finished));
                    VehicleOrderV5AddActivity.this.setResult(RESULT_OK);
                    VehicleOrderV5AddActivity.this.finish();
                })
                .requestAsyncWithDialog(mContext, AsyncEmptyEntity.class, TextUtils.getString(R.string.label_save));
    }

    /**
     * Builds one JSON line per unit with a non-zero count, for each node and use type. InPrice is
     * the model's price and the line total is count times price. For example, 3 at 12.5 plus 4 at
     * 1.2 gives 37.5 + 4.8 = 42.3. A use type with no non-zero unit count adds an error line
     * instead. Promotion lines and discounts are then appended and the grand total stored. JSON
     * errors are rethrown unchecked.
     */
    private JSONArray onSave2Server_getNeedSaveProductInfoList(StringBuilder errorStringBuilder, JSONArray saveDiscountJsonArray) {
        JSONArray saveProductJsonArray;

        try {
            saveProductJsonArray = new JSONArray();
            BigDecimal tempTotalSum = BigDecimal.ZERO;
            for (NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode : mSelectedSkuStatusAndNodeMap.values()) {
                String skuStatus = TextUtils.valueOfNoNull(skuStatusNode.getID());
                String SKU = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
                String stockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);
                for (NLevelRecyclerTreeView.NLevelTreeNode useTypeNode : skuStatusNode.getChilds()) {
                    SellEditorUseTypeModel useTypeModel = (SellEditorUseTypeModel) useTypeNode.getTag();
                    if (useTypeModel == null) {
                        continue;
                    }
                    boolean noCountItem = true;
                    List<ProductUnitEntity> productUnitList = getProductUnitEntityDao().getUnitList(SKU);
                    for (ProductUnitEntity productUnitEntity : productUnitList) {
                        int count = Utils.obj2int(useTypeModel.getCount(productUnitEntity.getProductID()));
                        if (count == 0) {
                            continue;
                        }
                        noCountItem = false;
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("SKU", productUnitEntity.getSKU());
                        jsonObject.put("ProductID", productUnitEntity.getProductID());
                        jsonObject.put("Spec", productUnitEntity.getSpec());
                        jsonObject.put("ProductUnit", productUnitEntity.getUnit());

                        jsonObject.put("InSum", count);
                        jsonObject.put("InPrice", useTypeModel.getPrice(productUnitEntity.getProductID()));
                        BigDecimal lineTotalSum = Utils.obj2BigDecimal(count).multiply(Utils.obj2BigDecimal( jsonObject.opt("InPrice")));
                        tempTotalSum = tempTotalSum.add(lineTotalSum);
                        jsonObject.put("TotalSum", NumberUtils.getPrice(lineTotalSum));

                        jsonObject.put("UseTypeKey", useTypeModel.getUseTypeKey());
                        jsonObject.put("StockSatus", stockStatusKey);
                        jsonObject.put("Remark", useTypeModel.getRemark());
                        // Each line names the shipping warehouse only when one is selected.
                        if(getSelectedWareHouseEntity()!=null){
                            jsonObject.put("OutWarehouseID",getSelectedWareHouseEntity().getTID());
                        }
                        saveProductJsonArray.put(jsonObject);
                    }
                    if(noCountItem){
                        // The error uses the SKU's product name, with full-width spaces indenting
                        // the reason under it.
                        errorStringBuilder.append( getProductUnitEntityDao().getSKUInfo(SKU).getProductName())
                                .append("\n　　").append("数量不能为空").append('\n');
                    }
                }
            }
            tempTotalSum = tempTotalSum.add(initView_PromotionH5_onSave(saveProductJsonArray, saveDiscountJsonArray));
            getUserInputedData().putString(KEY_STR_TOTAL_SUM, NumberUtils.getPrice(tempTotalSum));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return saveProductJsonArray;
    }

    /**
     * Validates like onSaveClick and then saves with auto-audit. For the two build flags shown,
     * when the loaded order needs it, the user first picks an assign type, and the map key "1" or
     * "0" is sent as AssignType. Otherwise a confirmation dialog precedes the save.
     */
    private void onSaveAndAuditClick() {
        StringBuilder errorStringBuilder = new StringBuilder();
        JSONArray saveDiscountJsonArray = new JSONArray();
        final JSONArray saveProductJsonArray = onSave2Server_getNeedSaveProductInfoList(errorStringBuilder, saveDiscountJsonArray);
        if (checkIsHadError(saveProductJsonArray, saveDiscountJsonArray, errorStringBuilder)) return;

        if((BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS)
                && getUserInputedData().getBoolean(KEY_BOL_IS_NEED_SHOW_ZHI_PAI_DIALOG, false)) {
            LogEx.i(TAG,"已开启监管审核,需要选择指派类型");
            Map<String, CharSequence> showSelectDialogAssignWarehouse = new LinkedHashMap<>();
            showSelectDialogAssignWarehouse.put("1",Html.fromHtml("<b>监管人配送(默认)</b><br/><font color=\"red\">直接由负责宝妈片区的小老板配送</font>"));
            showSelectDialogAssignWarehouse.put("0",Html.fromHtml("<b>仓库指派</b><br/><font color=\"red\">不确定配送人由仓库管理员进行指派人员</font>"));
            MessageUtils.showSelectDialog(mContext, TextUtils.getString(R.string.h1143)
                    , new ArrayList<>(showSelectDialogAssignWarehouse.entrySet())
                    , Map.Entry::getValue
                    , selectedItem -> {
                        if (selectedItem != null) {
                            onSave2Server(saveProductJsonArray, saveDiscountJsonArray, true, selectedItem.getKey());
                        }
                    });
        }else {
            MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                    .setTitle(TextUtils.getString(R.string.j1003))
                    .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                    .setPositiveButton(TextUtils.getString(R.string.label_sure), ( dialog, which) -> onSave2Server(saveProductJsonArray, saveDiscountJsonArray, true, null)).create());

        }
    }

    /**
     * Builds and checks the payload first, so errors appear before the confirmation, and then
     * saves without auto-audit.
     */
    private void onSaveClick() {
        StringBuilder errorStringBuilder = new StringBuilder();
        JSONArray saveDiscountJsonArray = new JSONArray();
        final JSONArray saveProductJsonArray = onSave2Server_getNeedSaveProductInfoList(errorStringBuilder, saveDiscountJsonArray);
        if (checkIsHadError(saveProductJsonArray, saveDiscountJsonArray, errorStringBuilder)) return;

        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setTitle(TextUtils.getString(R.string.f1039))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_ok), (dialog, which) -> onSave2Server(saveProductJsonArray, saveDiscountJsonArray, false, null)).create());

    }

    /**
     * Saves the header bundle, the key order, the date text and the per-status editor models. The
     * models travel as intent extras because SellEditorDialog's helpers read and write that form.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("mUserInputedData", mUserInputedData);
        outState.putStringArrayList("getSelectedSKUStatusList", getSelectedSKUStatusList());
        outState.putString(KEY_STR_期望配送日期, TextUtils.valueOfNoNull(getTextView(R.id.txvDate).getText()));

        Intent intent = new Intent();
        SellEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(intent, getSelectedSkuAndStockStatusModelListMap());              //页面状态重建时候需要用到的数据,需要保留上一次编辑的内容,所以在此保存编辑的数量到Bundle以用于恢复
        outState.putBundle("SelectedSkuStatusAndSellInputDataModelMap", intent.getExtras());
    }

    /**
     * Offers three sort types with the current one marked by key. A pick updates the label, stores
     * the key for later visits and resorts.
     */
    private void onSortClick() {
        resetInputArea();
        MessageUtils.showSingleChoiceListDialog(this, "", Arrays.asList(SortTypeHelper.SORT_BY_NAME, SortTypeHelper.SORT_BY_PRODUCT_BELONG, SortTypeHelper.SORT_BY_STOCK_STATUS),
                new KeyValueEntity(VSfaConfig.getSortTypeKey4VehicleOrderV5(), null), (item, SelectedItem) -> item.getKey().equals(SelectedItem.getKey()), (entity) -> {
                    if (entity == null) {
                        return;
                    }
                    getTextView(R.id.btnSort).setText(entity.getValue());
                    VSfaConfig.setSortTypeKey4VehicleOrderV5(entity.getKey());
                    sortAndRefresh();
                });
    }

    /**
     * Changing the warehouse is refused once products are selected, because stock limits depend on
     * it. A null pick clears the warehouse. Either way the stock and search list are reloaded.
     */
    private void onWarehouseClick(TextView txvWarehouse) {
        if (mSelectedSkuStatusAndNodeMap.size() > 0) {
            MessageUtils.showOkMessageBox(this
                    , TextUtils.getString(R.string.h1075)
                    , TextUtils.getString(R.string.h1193));
            return;
        }
        MessageUtils.showSingleChoiceListDialog(this, TextUtils.getString(R.string.info_choose), getWareHouseNameList(), getSelectedWareHouseEntity()
                , WareHouseEntity::getWarehouseName
                , (WareHouseEntity item, WareHouseEntity SelectedItem) -> item.getTID().equals(SelectedItem.getTID())
                , (WareHouseEntity selectedWareHouseEntity) -> {
                    if (selectedWareHouseEntity == null) {
                        setSelectedWareHouseEntity(null);
                        txvWarehouse.setText(null);
                    } else {
                        setSelectedWareHouseEntity(selectedWareHouseEntity);
                        txvWarehouse.setText(selectedWareHouseEntity.getWarehouseName());
                    }
                    refreshWarehouseStock();
                });
    }

    /**
     * Both loads need a picked dealer. Dealer prices load online with a dialog, and dealer stock
     * loads through the main-warehouse stock interface, whose completion triggers the receiver
     * registered in initView_SelectDealer.
     */
    private void refreshDataOnlineByDealer() {
        if (mSelectedDealer != null) {
            if (WebApi4GetCustomerProductPriceOfDealer.isEnable()) {
                WebApi4GetCustomerProductPriceOfDealer.requestOnlineWithDialog(this, getCustomerID(), mSelectedDealer.getKey());
            }
            if (WebApi4GetDealerStock.isEnable(mSelectedDealer.getKey())) {
                InterfaceGetMainWarehouseStock.getInstance().execute(null, getCustomerID(), mSelectedDealer.getKey());
            }
        }
    }

    /**
     * Recomputes the totals bar from the tree. It sums count times price for units with a positive
     * count, adds promotion products from the bridge, or from the loaded model before the page
     * opens, and subtracts promotion discounts. For example, 42.3 of products plus 7.5 of
     * promotion products minus a 5 discount shows 44.8, with the 5 discount in red.
     */
    private void refreshTotalInfo() {
        mTotalInfo.clear();
        BigDecimal totalSum = BigDecimal.ZERO;
        for (NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode : mSelectedSkuStatusAndNodeMap.values()) {
            String SKU = ProductSKUStockEntity.getSkuFromSkuStatus(TextUtils.valueOfNoNull(skuStatusNode.getID()));
            for (NLevelRecyclerTreeView.NLevelTreeNode useTypeNode : skuStatusNode.getChilds()) {
                SellEditorUseTypeModel useTypeModel = (SellEditorUseTypeModel) useTypeNode.getTag();
                if (useTypeModel == null) {
                    continue;
                }
                for (ProductUnitEntity productUnitEntity : getProductUnitEntityDao().getUnitList(SKU)) {
                    int count = Utils.obj2int(useTypeModel.getCount(productUnitEntity.getProductID()));
                    if (count <= 0) {
                        continue;
                    }
                    totalSum = totalSum.add(Utils.obj2BigDecimal(count).multiply(Utils.obj2BigDecimal(useTypeModel.getPrice(productUnitEntity.getProductID()))));
                    mTotalInfo.addCountByProductBelongKeyAndUnitName(productUnitEntity.getProductBelongKey(), productUnitEntity.getUnit(), count, null);
                }
            }
        }
        BigDecimal totalDiscount = BigDecimal.ZERO;
        if(PromotionH5Manager.isEnable()){
            List<PromotionH5Product> promotionH5ProductList =null;
            if(mJsBridge!=null){
                promotionH5ProductList = PromotionH5Manager.getProductList(mJsBridge.getVehicleOrderManager(),"Order");
            }else if(mDetailModel!=null){
                promotionH5ProductList = mDetailModel.getPromotionProductList();
            }

            if(promotionH5ProductList!=null){
                for (PromotionH5Product promotionProduct:promotionH5ProductList){
                    totalSum = totalSum.add(Utils.obj2BigDecimal(promotionProduct.Count).multiply(Utils.obj2BigDecimal(promotionProduct.PromotionPrice)));
                    mTotalInfo.addCountByProductBelongKeyAndUnitName(promotionProduct.getProductBelongKey(),promotionProduct.ProductUnit,Utils.obj2int(promotionProduct.Count),null);
                }
            }


            List<PromotionH5DiscountInfo> promotionH5DiscountInfoList = null;
            if(mJsBridge!=null){
                promotionH5DiscountInfoList = PromotionH5Manager.getDiscountInfoList(mJsBridge.getVehicleOrderManager(),"Order");
            }else if(mDetailModel!=null){
                promotionH5DiscountInfoList = mDetailModel.getPromotionDiscountInfoList();
            }
            if(promotionH5DiscountInfoList!=null){
                for (PromotionH5DiscountInfo orderPromotionDiscountInfo :promotionH5DiscountInfoList){
                    totalDiscount = totalDiscount.add(Utils.obj2BigDecimal(orderPromotionDiscountInfo.DiscountAmount));
                }
                totalSum = totalSum.subtract(totalDiscount);
            }
        }
        // The red discount note appears only for a positive discount, so a plain total is shown
        // otherwise.
        if (totalDiscount.doubleValue() > 0) {
            getTextView(R.id.txvTotalAmount).setText(Html.fromHtml(String.format("%s<font color=\"red\">(%s%s%s)</font>", NumberUtils.getPrice(totalSum), getString(R.string.label_HadDiscount), NumberUtils.getPrice(totalDiscount), TextUtils.getString(R.string.label_Money_unit))));
        } else {
            getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(totalSum));
        }
        getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
    }

    /**
     * With no warehouse, search offers every product for the customer. With one, stock is loaded
     * from cache or online, and search is limited to the stock list when it arrives. Both paths
     * resort the rows.
     */
    private void refreshWarehouseStock() {
        WareHouseEntity selectedWareHouseEntity = getSelectedWareHouseEntity();
        if(selectedWareHouseEntity==null){
            mSearchResultAdapter.setOriginalItems(new ArrayList<>(getAllSkuAndEntityMap().values()));
            sortAndRefresh();
        }else{
            InterfaceGetWarehouseStock.getInstance().requestFromCacheOrOnline(mActivity, selectedWareHouseEntity.getTID(), new Runnable(){
                @Override
                public void run() {
                    mSearchResultAdapter.setOriginalItems(InterfaceGetWarehouseStock.getInstance().getProductSKUEntityList(null));
                    sortAndRefresh();
                }
            });
        }
    }

    /**
     * Closes the search box and hides the keyboard if the box has text or results are showing. It
     * returns true when something was closed, which lets back presses and other actions close the
     * search first.
     */
    protected boolean resetInputArea() {
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getEditText(R.id.edSearch)) || getView(R.id.rlSearchResult).getVisibility() != View.GONE) {
            hideSoftKeyboard();
            getEditText(R.id.edSearch).setText("");
            getEditText(R.id.edSearch).clearFocus();
            getView(R.id.rlSearchResult).setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Writes one unit's count on the first use-type child of an existing SKU+status node, storing
     * the number as text. A missing node or child throws, because addSkuStatusList2NodeList must
     * run first; a missing model is created with use type "01".
     */
    private void setCount(String SKU, String stockStatusKey, String productId, int count) {
        NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode = mSelectedSkuStatusAndNodeMap.get(SKU + stockStatusKey);
        if (skuStatusNode == null) {
            throw new NullPointerException("居然获取不到 skuStatusNode!应该先调用addSkuStatusList2NodeList创建才能调用setCount");
        }
        NLevelRecyclerTreeView.NLevelTreeNode useTypeNode = skuStatusNode.getChild(0);
        if (useTypeNode == null) {
            throw new NullPointerException("居然获取不到 useTypeNode!应该先调用addSkuStatusList2NodeList创建才能调用setCount");
        }
        SellEditorUseTypeModel useTypeModel = (SellEditorUseTypeModel) useTypeNode.getTag();
        if (useTypeModel == null) {
            useTypeModel = new SellEditorUseTypeModel();
            useTypeModel.setSku(SKU);
            useTypeModel.setStockStatusKey(stockStatusKey);
            useTypeModel.setUseTypeKey("01");
            useTypeNode.setTag(useTypeModel);
        }
        useTypeModel.setCount(productId, String.valueOf(count));
    }

    /**
     * Shows or hides the row that holds the view together with the view just before that row, so
     * the two always change together.
     */
    private void setVisibility(int viewId, int visibility) {
        View parent = (View)(getView(viewId).getParent());
        parent.setVisibility(visibility);
        View prevSibling = ViewUtils.getSiblingView(parent, -1);
        if(prevSibling!=null) {
            prevSibling.setVisibility(visibility);
        }
    }

    /**
     * Snapshots the map entries on the UI thread, sorts them in the background and rebuilds the
     * map in sorted order, which the adapter then displays. Sort keys: Name by product name;
     * ProductBelongKey by belong name and then product name; StockStatus by the database order of
     * status keys and then name. An unknown sort key or a comparator error returns 0, and the
     * stable sort keeps those entries in their old order.
     */
    private void sortAndRefresh() {
        new ParallelAsyncTask4CpuWithDialog(mContext,TextUtils.getString(R.string.h1310)){
            ArrayList<String> mStatusKeyList = null;
            final List<Map.Entry<String, NLevelRecyclerTreeView.NLevelTreeNode>> tempList = new ArrayList<>(mSelectedSkuStatusAndNodeMap.entrySet());
            @Override
            protected Boolean doInBackground_ProcessIt() {
                Collections.sort(tempList, (vm1, vm2) -> {
                    String SKU1 = ProductSKUStockEntity.getSkuFromSkuStatus(vm1.getKey());
                    ProductUnitEntity productEntity1 = getProductUnitEntityDao().getSKUInfo(SKU1);
                    String SKU2 = ProductSKUStockEntity.getSkuFromSkuStatus(vm2.getKey());
                    ProductUnitEntity productEntity2 = getProductUnitEntityDao().getSKUInfo(SKU2);
                    try {
                        switch (VSfaConfig.getSortTypeKey4VehicleOrderV5()) {
                            case "Name":
                                return String.CASE_INSENSITIVE_ORDER.compare(productEntity1.getProductName(), productEntity2.getProductName());
                            case "ProductBelongKey":
                                int compare = String.CASE_INSENSITIVE_ORDER.compare(productEntity1.getProductBelongName(), productEntity2.getProductBelongName());
                                if (compare != 0) {
                                    return compare;
                                } else {
                                    return String.CASE_INSENSITIVE_ORDER.compare(productEntity1.getProductName(), productEntity2.getProductName());
                                }
                            case "StockStatus":
                                if(mStatusKeyList==null) {
                                    // Status keys are read from the database once per sort run and
                                    // reused for every comparison in that run.
                                    mStatusKeyList = new ArrayList<>(DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys)).keySet());
                                }
                                // A status missing from the list gets index -1 and sorts before
                                // known statuses.
                                int indexOf1 = mStatusKeyList.indexOf(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(vm1.getKey()));
                                int indexOf2 = mStatusKeyList.indexOf(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(vm2.getKey()));
                                compare = Integer.compare(indexOf1, indexOf2);
                                if (compare != 0) {
                                    return compare;
                                } else {
                                    return String.CASE_INSENSITIVE_ORDER.compare(productEntity1.getProductName(), productEntity2.getProductName());
                                }
                        }
                    }catch (Exception ex){
                        LogEx.e("sortAndRefresh","vm1=",vm1,"vm2=",vm2,ex);
                    }
                    return 0;
                });
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The map is refilled only from the snapshot, so rows added or removed while the
                // task runs are replaced by the snapshot's contents.
                mSelectedSkuStatusAndNodeMap.clear();
                for (Map.Entry<String, NLevelRecyclerTreeView.NLevelTreeNode> tempEntry : tempList) {
                    mSelectedSkuStatusAndNodeMap.put(tempEntry.getKey(), tempEntry.getValue());
                }
                mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuStatusAndNodeMap.values()));
                mAdapter.refresh();
                // Once rows exist, the header is folded again in case an earlier expand left it
                // open.
                if (mAdapter.getCount() > 0) {
                    onMore_ShowLessMode();
                }
                //onMoreClick会弹出所有的控件.页面会被撑开,这里收一下
                refreshTotalInfo();

            }

        }.execute();
    }
}
