package net.fentalio.vsfa.v138v.sell;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fentalio.framework.AvoidOnActivityResult;
import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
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
import net.fentalio.framework.utils.ScreenUtils;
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
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.UseTypeStyleHelper;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v002v.entity.PriceManager;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v002v.entity.RS112_Warehouse_ProductEntity;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncImageUploader;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.WebApi4GetDealersByCusId;
import net.fentalio.vsfa.v102v.customer.cpr.MS10_WareHouseEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromSelectModeActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;
import net.fentalio.vsfa.v104v.work.sell.SellEditorAdapter;
import net.fentalio.vsfa.v104v.work.sell.SellEditorAdapterListener;
import net.fentalio.vsfa.v104v.work.sell.SellEditorDialog;
import net.fentalio.vsfa.v104v.work.sell.SellEditorSkuStatusModel;
import net.fentalio.vsfa.v104v.work.sell.SellEditorUseTypeModel;
import net.fentalio.vsfa.v104v.work.sell.WebApi4GetCustomerProductPrice;
import net.fentalio.vsfa.v104v.work.sell.WebApi4GetCustomerProductPriceOfDealer;
import net.fentalio.vsfa.v104v.work.sell.WebApi4GetDealerStock;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetMainWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.StockMissingSkuBlocker;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderV5CustomerListActivity;
import net.fentalio.vsfa.v110v.vehicle.order.WebApi4OrderNoteGetUserByAccountId;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;
import net.fentalio.vsfa.v137v.jml.MasterSlaveServerModeManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class SellAddOrEditActivity extends VSfaBaseActivity implements ScanHelper.OnBarCodeScannedListener, AvoidOnActivityResultStarter {
    public static final String TAG = "SellAdd";
    /**
     * Intent extra carrying the id of the order to edit; when it is absent or blank the screen
     * runs in add mode.
     */
    public static final String EXTRA_KEY_STR_TABLE_TID = "TID";
    /**
     * Intent extra with the order type key; resolveTypeKey reads it only for new orders, after the
     * edit-mode sources.
     */
    public static final String EXTRA_KEY_STR_TYPE_KEY = "TypeKey";
    /**
     * Customer name shown for an edited order; edit mode takes the name from this extra rather
     * than from the detail response.
     */
    public static final String EXTRA_KEY_STR_CUSTOMER_NAME = "CustomerName";//如果是新建的TID是空的
    /**
     * Cached by getNeedEditBillTid from the intent on first use.
     */
    public String mNeedEditBillTid;
    public String mNeedEditCustomerName;
    /**
     * These keys index values inside mUserInputedData, which onSaveInstanceState stores whole so
     * the form survives recreation.
     */
    public static final String KEY_STR_CUS_ID = "CustomerID";
    public static final String KEY_STR_CUS_NUMBER = "CustomerNumber";
    public static final String KEY_STR_CUS_NAME = "CustomerName";
    /**
     * Group ids copied from a picked or downloaded customer; they decide which SKUs the search
     * offers and which price rows the pricing map loads.
     */
    public static final String KEY_STR_CUS_PRICE_CUSTOMER_GROUP_ID_DOWNLOADED = "PriceCustomerGroupIdDownloaded";
    public static final String KEY_STR_CUS_PRODUCT_CUSTOMER_GROUP_ID_DOWNLOADED = "ProductCustomerGroupIdDownloaded";
    /**
     * Written by onSave2Server_getNeedSaveProductInfoList as a formatted price string and sent as
     * TotalSum.
     */
    public static final String KEY_STR_TOTAL_SUM = "TotalSum";
    public static final String KEY_STR_BELONG_ACCOUNT_ID = "AccountID";
    public static final String KEY_STR_BELONG_PERSON_ID = "PersonID";
    public static final String KEY_STR_BELONG_PERSON_NAME = "PersonName";
    public static final String KEY_STR_ORDER_NUMBER = "SaleNumber";
    public static final String KEY_STR_EDIT_TYPE_KEY = "mEditTypeKey";
    /**
     * Order date as yyyy-MM-dd text; the time of day is appended only when the save request is
     * built.
     */
    public static final String KEY_STR_单据日期 = "OrderDate";
    /**
     * Holds the selected warehouse as ContentValues rather than as a string; see
     * getSelectedWareHouseEntity and setSelectedWareHouseEntity.
     */
    public static final String KEY_BDL_出货仓库 = "WarehouseID";
    public static final String KEY_BOL_IS_NEED_SHOW_ZHI_PAI_DIALOG = "IsNeedShowZhiPaiDialog";
    /**
     * Order type keys sent as TypeKey. 01 is the fallback in resolveTypeKey, and 06 switches the
     * customer field to the online retail customer.
     */
    public static final String TYPE_KEY_01_车销销售 = "01";
    public static final String TYPE_KEY_02_访销配送 = "02";
    public static final String TYPE_KEY_03_自提销售 = "03";
    public static final String TYPE_KEY_04_厂家配送 = "04";
    public static final String TYPE_KEY_05_空退转赠 = "05";
    public static final String TYPE_KEY_06_零售销售 = "06";
    /**
     * Type key of the order being edited, taken from the detail response and kept across
     * recreation; it wins over every other source in resolveTypeKey.
     */
    public String mEditTypeKey;
    public ProductSKUEntity.Dao mSkuDao;
    /**
     * Dealer chosen in the dealer dialog or picked automatically when only one is offered;
     * choosing one also clears the cached pricing.
     */
    public KeyValueEntity mSelectedDealer;
    public TextView txvDealerName;
    /**
     * Filled lazily by initView_SelectDealer_getCouldSelectDealerList or by the online dealer
     * request, and set back to null when the customer changes.
     */
    public List<KeyValueEntity> mCouldSelectDealerList;
    /**
     * Backs the search result list; its source is every SKU for the customer until warehouse stock
     * loads, then the warehouse stock list.
     */
    public SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    public SellEditorAdapter mAdapter;
    /**
     * Boxed so that null can mean not yet computed; see isSlaveDomain.
     */
    public Boolean mIsSlaveDomain;
    public ProductTotalInfoHelper mTotalInfo;
    public Bundle mUserInputedData = new Bundle();
    /**
     * Detail of the order being edited; null in add mode and in restore mode.
     */
    public ApiResponseOfDetailData mDetailModel;
    public ProductUnitEntity.Dao mProductUnitEntityDao;
    /**
     * Cached price rows for the current customer and dealer. It is set to null whenever the
     * customer, the dealer or the downloaded group ids change, so the next read reloads it.
     */
    public Map<String,RS10_ProductPrice_CustomerGroupEntity> mCustomerProductPricing;
    /**
     * Selected products in display order, keyed by SKU followed by stock status key. Each node's
     * children are use-type nodes whose tags are SellEditorUseTypeModel objects holding counts and
     * prices per unit ProductID.
     */
    public final LinkedHashMap<String, NLevelRecyclerTreeView.NLevelTreeNode> mSelectedSkuStatusAndNodeMap = new LinkedHashMap<>();
    /**
     * Remembers a SKU as key and the stock status chosen for it as value, so scanning the same SKU
     * again reuses that status without asking.
     */
    public final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity();
    /**
     * Hands out request codes for callback-style activity results; onActivityResultNow forwards
     * every result to it.
     */
    public final AvoidOnActivityResult mAvoidOnActivityResult = new AvoidOnActivityResult(this);
    /**
     * True while all rows of the input header are shown; onMore_ExpandMode and onMore_ShowLessMode
     * keep it in step.
     */
    public boolean mIsExpanded;

    /**
     * Set while a non-manual warehouse stock load runs; checkIsCanNotAddProduct refuses new
     * products until that load ends or fails.
     */
    public boolean mIsLoadingWarehouseStock;
    /**
     * Proof photos. Null until the photo panel is opened, or filled from the detail response or a
     * saved state.
     */
    public List<PhotoPanelEntity> mTakedPhotoList;
    /**
     * How many thumbnail slots fit across the screen, computed once in initView_PhotoListNow;
     * renderPhotoThumbnails keeps one of them for the add button.
     */
    public int mPhotoThumbnailCount;
    public int mPhotoThumbnailWidthPx;

    /**
     * The result is computed once and cached. The getIntent null check guards calls made before
     * the intent is available.
     */
    public boolean isSlaveDomain() {
        // Both the global slave-server switch and the isSlaveDomain intent extra must be true;
        // with the switch off, the extra is ignored.
        if(mIsSlaveDomain ==null){
            mIsSlaveDomain = MasterSlaveServerModeManager.isSlaveServerEnabled() && (getIntent() != null && getIntent().getBooleanExtra("isSlaveDomain",false));
        }
        return mIsSlaveDomain;
    }

    @Override
    public void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        super.onActivityResultNow(requestCode, resultCode, data);
        // Forwarded first so that results of requests started with a listener reach that listener;
        // the code 10000 branch below handles only the product picker started in
        // onAddProdcutClick.
        mAvoidOnActivityResult.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 10000) {
            ArrayList<String> selectedSKUStatusEntityList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
            // A cancelled picker or an empty selection changes nothing and skips the re-sort.
            if (selectedSKUStatusEntityList != null && !selectedSKUStatusEntityList.isEmpty()) {
                // With the select-and-edit-now setting the picker also returns editor models, so
                // counts and prices entered in the picker carry over; otherwise each new node gets
                // an empty 01 use-type model.
                if (CM01_LesseeCM.isEnableSelectProductAndEditNow())
                    addSkuStatusList2NodeList(selectedSKUStatusEntityList,
                            SellEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(data));
                else
                    addSkuStatusList2NodeList(selectedSKUStatusEntityList);
                sortAndRefresh();
            }
        }
    }
    /**
     * Defaults to true when the setting is missing; the belong person setting below passes no
     * default.
     */
    private static boolean isEnableSelectWarehouse() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("SellAddEnableSelectWarehouse", true);
    }
    private static boolean isEnableOrderDate() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("SellAddEnableOrderDate", true);
    }
    private static boolean isEnableBelongPerson() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("SellAddEnableBelongPerson");
    }
    /**
     * When true, retail orders (type 06) skip the vehicle warehouse in
     * selectDefaultWarehouseIfNone and go on to the main warehouse.
     */
    public static boolean isRetailDefaultMainWarehouse() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("SellAddRetailDefaultMainWarehouse", true);
    }
    private void initData(){
        // Must run after mSkuDao is created in onCreate. At this point no customer is chosen in
        // add mode, so the list is built with whatever customer id and product group the bundle
        // holds; refreshWarehouseStock replaces it later.
        mSearchResultAdapter = new SearchResultAdapter_MPU<ProductSKUEntity>(this, isSlaveDomain(), null);
        mSearchResultAdapter.setOriginalItems(new ArrayList<>(getAllSkuAndEntityMap().values()));

        // The listener lets the shared editor adapter read stock, price limits and suggested
        // prices from this screen's state each time a row is drawn.
        mAdapter = new SellEditorAdapter(getContext(), null, true, new SellEditorAdapterListener() {
            @Override
            public StockOperationPresentation_MPU getStockOperationPresentation() {
                return InterfaceGetWarehouseStock.getInstance(isSlaveDomain()).getStockOperationPresentation();
            }

            @Override
            public boolean isHadValidStockCount() {
                // Stock counts count as valid only once a warehouse is selected.
                return getSelectedWareHouseEntity() != null;
            }

            @Override
            public boolean isEnableShowReadOnlyStockCount() {
                // Read-only stock is shown only for a selected dealer whose stock API is enabled.
                return mSelectedDealer != null
                        && WebApi4GetDealerStock.isEnable(mSelectedDealer.getKey());
            }

            @Override
            public double getFinalMaxPrice(ProductUnitEntity productUnitEntity, String stockStatusKey) {
                // All three price hooks pass the current customer and the cached pricing map to
                // PriceManager, so they follow a customer or dealer change once the cache has been
                // cleared.
                return PriceManager.getSuggestionMaxPriceAsD(getCustomerID(), getCustomerProductPricing(), productUnitEntity, stockStatusKey);
            }

            @Override
            public double getFinalMinPrice(ProductUnitEntity productUnitEntity, String stockStatusKey) {
                return PriceManager.getSuggestionMinPriceAsD(getCustomerID(), getCustomerProductPricing(), productUnitEntity, stockStatusKey);
            }

            @Override
            public String getFinalPrice(ProductUnitEntity productUnitEntity, String stockStatusKey) {
                return PriceManager.getSuggestionPrice(getCustomerID(), getCustomerProductPricing(), productUnitEntity, stockStatusKey);
            }

            @Override
            public void onDelete(String sku, String stockStatusKey) {
                // Removes by the same SKU plus status key used when the node was added, then
                // rebuilds the adapter list from the map so the remaining order is kept.
                mSelectedSkuStatusAndNodeMap.remove(sku + stockStatusKey);
                mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuStatusAndNodeMap.values()));
                mAdapter.refresh();
                refreshTotalInfo();
            }
        }, isSlaveDomain()) {
            @Override
            public void convertView_0_SkuStatus_StatusView(BaseAdapterEx3.ViewHolder viewHolder, String stockStatusKey) {
                // Every SKU row shows its stock status label, filled from StockStatusEnum.
                viewHolder.getView(R.id.tvStockStatus).setVisibility(View.VISIBLE);
                StockStatusEnum.initTextView((TextView) viewHolder.getView(R.id.tvStockStatus),stockStatusKey);
            }
        };
        // Any adapter data change, such as a count edit, recomputes the totals bar.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshTotalInfo();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        });
        // Price edits notify through a separate observable; both of its callbacks recompute the
        // totals.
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
    public Map<String, RS10_ProductPrice_CustomerGroupEntity> getCustomerProductPricing()
    {
        // Loads once and caches. The dealer-filtered query is used only when a dealer is selected
        // and both dealer settings hold; otherwise rows come by customer and price group id.
        if(mCustomerProductPricing== null) {
            boolean slaveDomain = isSlaveDomain();
            // 分情况获取不同的经销商价格
            if(mSelectedDealer != null
                    && isNeedSelectDealer()
                    && isNeedSelectDealerAndFilterProductByDealer())
            {
                mCustomerProductPricing = (new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance(), slaveDomain))
                        .getPricingByGroupIdAndDealerId(getCustomerID(), getProductPriceCustomerGroupdIdDownloaded(),mSelectedDealer.getKey());
            }
            else {
                mCustomerProductPricing = (new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance(), slaveDomain))
                        .getPricingByGropId(getCustomerID(), getProductPriceCustomerGroupdIdDownloaded());
            }
        }
        return mCustomerProductPricing;
    }
    /**
     * Must run after initData so that mAdapter exists when the list view is bound.
     */
    public void initView(){
        initView_TitleBar();
        // Retail orders take their customer from the online retail customer request, so the
        // customer field is disabled and loses its click handler and arrow.
        if(TYPE_KEY_06_零售销售.equals(resolveTypeKey())) {
            getTextView(R.id.txvCustomerName).setEnabled(false);
            getTextView(R.id.txvCustomerName).setOnClickListener(null);
            getTextView(R.id.txvCustomerName).setCompoundDrawables(null,null,null,null);
        }else{
            getView(R.id.txvCustomerName).setOnClickListener(v -> onCustomerNameClick());
        }
        getView(R.id.txvBelongPerson).setOnClickListener(v -> onBelongPersonClick());
        // The belong person row is the text view's parent and its label is the sibling just before
        // that parent; both are shown or hidden together.
        View layoutBelong = (View) getView(R.id.txvBelongPerson).getParent();
        layoutBelong.setVisibility(isEnableBelongPerson() ? View.VISIBLE : View.GONE);
        View labelBelong = ViewUtils.getSiblingView(layoutBelong, -1);
        if (labelBelong != null)
            labelBelong.setVisibility(isEnableBelongPerson() ? View.VISIBLE : View.GONE);
        // The dealer picker replaces the warehouse picker in the header; only one of the two rows
        // is visible.
        if(isNeedSelectDealer()){
            LogEx.i(TAG,"启用选择经销商功能,所以替换掉选择出货仓库功能了");
            setVisibility(R.id.txvDealerName, View.VISIBLE);
            setVisibility(R.id.txvWarehouseName, View.GONE);
            initView_SelectDealer();
        }else{
            // When warehouse choice is off, the field stays a read-only label that shows the
            // default warehouse.
            if(isEnableSelectWarehouse()) {
                getTextView(R.id.txvWarehouseName).setOnClickListener(v -> onWarehouseClick((TextView) v));
            }else{
                setWarehouseNameNotSelectable();
            }
        }
        if (isEnableOrderDate()) {
            // A picked date is also written to the bundle, because save validation and the request
            // read the date from there and not from the text.
            getTextView(R.id.txvDate).setOnClickListener(v -> new DateTimePicker2(mContext, (v1, val1) -> {
                        getTextView(R.id.txvDate).setText(val1);
                        getUserInputedData().putString(KEY_STR_单据日期, TextUtils.valueOfNoNull(getTextView(R.id.txvDate).getText()));
                    })
                    .setCalendarStringValue(getTextView(R.id.txvDate).getText())
                    .setCalendarStringPattern("yyyy-MM-dd")
                    .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                    .show());
        } else {
            setVisibility(R.id.txvDate, View.GONE);
        }
        getView(R.id.btnMore).setOnClickListener(v -> onMoreClick());

        initView_SearchBar();

        // The sort label comes from the saved sort key, so the last chosen order applies to new
        // screens too.
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4Sell()));
        getTextView(R.id.btnSort).setOnClickListener(v -> onSortClick());
        getView(R.id.btnSortFloat).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                onSortClick();
            }
        });

        // The tree view shows the empty view when no product is selected and uses mAdapter, whose
        // items come from mSelectedSkuStatusAndNodeMap.
        NLevelRecyclerTreeView listview = (NLevelRecyclerTreeView) getView(android.R.id.list);
        listview.setEmptyView(getView(android.R.id.empty));
        listview.setAdapter(mAdapter);
        listview.setOnTreeNodeClickListener((view, treeNode) -> true);
        listview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        initView_TotalInfo();
        initView_ActionBar();
        initView_PhotoListNow();
        // The header starts expanded; searching, scanning, sorting, adding a product or saving
        // collapses it.
        onMore_ExpandMode();
    }
    /**
     * Photos are mandatory only when proof photos are enabled and the force setting is on;
     * checkIsHadError then blocks saving with no photo.
     */
    public final boolean isPhotoProofRequired() {
        return isPhotoProofEnabled()
                && CM01_LesseeCM.isEnableTakePhoto4SellPicAndForceNeedPhoto();
    }

    public final boolean isPhotoProofEnabled() {
        return CM01_LesseeCM.isEnableTakePhoto4SellPic();
    }

    public final void initView_PhotoListNow() {
        // 布局中没有照片行时不启用举证照片
        View photoListRow = findViewById(R.id.photo_taker);
        // Returns early when the layout has no photo row. The thumbnail count then stays 0, and if
        // a thumbnail container exists, renderPhotoThumbnails falls back to one 36 dp slot.
        if(photoListRow == null) return;
        photoListRow.setOnClickListener(v -> onPhotoTakerRowClick());
        int screenWidthPx = ScreenUtils.getWidthPixels();
        int thumbnailSizePx = ScreenUtils.dip2px(36);
        int thumbnailMarginPx = ScreenUtils.dip2px(4);
        int horizontalPaddingPx = ScreenUtils.dip2px(8);
        // Fits as many 36 dp thumbnails plus 4 dp gaps as the width allows after 8 dp of padding.
        // For example, if these come to 108, 12 and 24 px on a 1080 px screen, (1080 - 24) / 120
        // gives 8. The floor of 1 keeps the count positive on narrow screens.
        mPhotoThumbnailCount = Math.max(1, (screenWidthPx - horizontalPaddingPx) / (thumbnailSizePx + thumbnailMarginPx));
        mPhotoThumbnailWidthPx = thumbnailSizePx;
        View txvRequired = findViewById(R.id.txvPhotoRequired);
        if(txvRequired != null) {
            // The required marker follows isPhotoProofRequired.
            txvRequired.setVisibility(isPhotoProofRequired() ? View.VISIBLE : View.GONE);
        }
        // Redraws the thumbnails whenever the image sync service broadcasts, so server photos that
        // were not yet on the device show up once they arrive.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                renderPhotoThumbnails();
            }
        });
        renderPhotoThumbnails();
    }

    public void initView_SearchBar(){
        // The scan button's own handler collapses the header and opens the camera scanner; its
        // text result goes through onBarCodeScanned, the same path as a hardware scan.
        ScanHelper.initScanButton(this, (ImageView) findViewById(R.id.btnScanCode), this,
                v-> {
                    autoCollapseIfExpanded();
                    QrScanHelper.startForResult(SellAddOrEditActivity.this, (resultCode, data) -> onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, data))));
                });
        getEditText(R.id.edSearch).setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                autoCollapseIfExpanded();
        });
        // Debounced, so filtering runs after typing pauses. Blank text only hides the results.
        // Otherwise the customer, warehouse and stock-load checks run first, and the adapter
        // learns which keys are already chosen before it filters by the trimmed text.
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(s)) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                    return;
                }
                if(checkIsCanNotAddProduct()  == true) return;
                getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                mSearchResultAdapter.setSelectedProductSkuAndStatusList(getSelectedSKUStatusList());
                mSearchResultAdapter.filter(s.toString().trim());
            }
        });
        ListView lvSearchResult = (ListView) findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setAdapter(mSearchResultAdapter);
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id, ProductSKUEntity entity) {
                if(entity == null ) return;
                // Picking a result collapses the header and clears the search before the product
                // is added.
                autoCollapseIfExpanded();
                resetInputArea();
                // Stock rows carry their own stock status key; plain SKU rows are added with
                // status 01, so SKU A1 becomes the key A1 followed by 01.
                if(entity instanceof ProductSKUStockEntity)
                    addSkuStatusList2NodeList(Collections.singletonList(((ProductSKUStockEntity)entity).getSKUAndStockStatusKey()));
                else
                    addSkuStatusList2NodeList(Collections.singletonList(entity.getSKU() + "01"));
                sortAndRefresh();
            }
        });
        findViewById(R.id.btnAddProduct).setOnClickListener(v->onAddProdcutClick());
    }

    private void initView_SelectDealer() {
        // Re-sorts when a main warehouse stock load finishes, unless StockMissingSkuBlocker
        // reports missing SKUs and blocks. The weak reference and the destroyed check keep a
        // finished screen from being touched.
        InterfaceGetMainWarehouseStock.getInstance(isSlaveDomain()).registerReceiver(new WeakRunnable<SellAddOrEditActivity>(this) {
            @Override
            public void run(SellAddOrEditActivity ref) {
                if (ref.isDestroyed() || ref.isFinishing())
                    return;
                if(!StockMissingSkuBlocker.checkAndBlock(ref,
                        InterfaceGetMainWarehouseStock.getInstance(isSlaveDomain()).getLastMissingSkuList(), R.string.label_StockSourceMainWarehouse, isSlaveDomain()))
                ref.sortAndRefresh();
            }
        });
        // 经销商名称
        txvDealerName = (TextView) getView(R.id.txvDealerName);
        txvDealerName.setHint(TextUtils.getString(R.string.a1007));
        txvDealerName.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                if (SellAddOrEditActivity.this.getContext() == null) return;
                // The dealer cannot change once products are chosen, because their prices depend
                // on it.
                if (mSelectedSkuStatusAndNodeMap.size() > 0) {
                    MessageUtils.showOkMessageBox(SellAddOrEditActivity.this.getContext(),
                            TextUtils.getString(R.string.h1005),
                            TextUtils.getString(R.string.h1183));
                    return;
                }
                // With online dealer lookup and no cached list, the dialog opens only after the
                // request returns.
                if (WebApi4GetDealersByCusId.isEnable()
                        && (mCouldSelectDealerList == null || mCouldSelectDealerList.isEmpty())) {
                    WebApi4GetDealersByCusId.startAsync(getCustomerID(), keyValueEntityList -> {
                        mCouldSelectDealerList = keyValueEntityList;
                        initView_SelectDealer_showCouldSelectDealerListDialog(txvDealerName);
                    });
                    return;
                }
                initView_SelectDealer_showCouldSelectDealerListDialog(txvDealerName);
            }
        });
        initView_SelectDealer_refreshViewState();
    }

    private List<KeyValueEntity> initView_SelectDealer_getCouldSelectDealerList() {
        // The list source is chosen once: an empty list to be filled online, the customer's
        // dealers through RS37, or all dealers. Setting the field back to null makes the next call
        // choose again.
        if (mCouldSelectDealerList == null) {
            if (WebApi4GetDealersByCusId.isEnable()) mCouldSelectDealerList = new ArrayList<>();
            else if (CM01_LesseeCM.isNeedSelectDealer4OrderWithRs37()) mCouldSelectDealerList = CustomerEntity.CustomerDao.getAllDealerKeyValueEntityListWithRs37(getCustomerID());
            else mCouldSelectDealerList = CustomerEntity.CustomerDao.getAllDealerKeyValueEntityList();
        }
        return mCouldSelectDealerList;
    }

    private void initView_SelectDealer_refreshCouldSelectDealerListOnline() {
        // Fetches only when dealer choice is needed, a customer is chosen and no dealers are
        // cached; the result refreshes the dealer field.
        if (isNeedSelectDealer() && !TextUtils.isEmptyOrOnlyWhiteSpace(getCustomerID()) && WebApi4GetDealersByCusId.isEnable()
                && (mCouldSelectDealerList == null || mCouldSelectDealerList.isEmpty())) {
            WebApi4GetDealersByCusId.startAsync(getCustomerID(), keyValueEntityList -> {
                mCouldSelectDealerList = keyValueEntityList;
                initView_SelectDealer_refreshViewState();
            });
        }
    }

    private void initView_SelectDealer_refreshViewState() {
        // No dealers: the selection is cleared and the field becomes disabled text.
        if (initView_SelectDealer_getCouldSelectDealerList().isEmpty()) {
            mSelectedDealer = null;
            txvDealerName.setText(TextUtils.getString(R.string.p1385));
            txvDealerName.setEnabled(false);
            txvDealerName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            return;
        }
        // A single dealer is selected without asking, and its online prices and stock are
        // requested right away, as the dialog path does after a choice.
        if (initView_SelectDealer_getCouldSelectDealerList().size() == 1) {
            mSelectedDealer = initView_SelectDealer_getCouldSelectDealerList().get(0);
            txvDealerName.setText(mSelectedDealer.getValue());
            txvDealerName.setEnabled(false);
            txvDealerName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            if(WebApi4GetCustomerProductPriceOfDealer.isEnable())
                WebApi4GetCustomerProductPriceOfDealer.requestOnlineWithDialog(this, getCustomerID(), mSelectedDealer.getKey(), isSlaveDomain());
            if (WebApi4GetDealerStock.isEnable(mSelectedDealer.getKey()))
                InterfaceGetMainWarehouseStock.getInstance(isSlaveDomain()).execute(null, getCustomerID(), mSelectedDealer.getKey());
            return;
        }
        // 已选的经销商不在当前列表中时清空选择
        if (mSelectedDealer != null) {
            // Matches by key only, so a selected dealer stays selected even if its display name
            // differs.
            boolean isSame = false;
            for (KeyValueEntity e : initView_SelectDealer_getCouldSelectDealerList()) {
                if (e.getKey().equals(mSelectedDealer.getKey())) {
                    isSame = true;
                }
            }
            if (!isSame) mSelectedDealer = null;
        }
        // With several dealers the field stays tappable and shows the kept selection, or nothing.
        txvDealerName.setText(mSelectedDealer == null ? null : mSelectedDealer.getValue());
        txvDealerName.setEnabled(true);
        txvDealerName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
    }

    private void initView_SelectDealer_showCouldSelectDealerListDialog(TextView txvDealerName) {
        // Shows a toast instead of an empty dialog.
        if (initView_SelectDealer_getCouldSelectDealerList().isEmpty()) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1385));
            return;
        }
        MessageUtils.showSingleChoiceListDialog(this,
                TextUtils.getString(R.string.info_choose_dealer),
                initView_SelectDealer_getCouldSelectDealerList(),
                mSelectedDealer, (leftItem, rightItem) -> leftItem.getKey().equals(rightItem.getKey()), selected -> {
                    mSelectedDealer = selected;
                    mCustomerProductPricing =null;//需要重新获取真实的价格
                    txvDealerName.setText(mSelectedDealer == null ? null : mSelectedDealer.getValue());

                    // Both follow-up requests need a dealer; clearing the selection skips them.
                    if( mSelectedDealer!=null && WebApi4GetCustomerProductPriceOfDealer.isEnable())
                        WebApi4GetCustomerProductPriceOfDealer.requestOnlineWithDialog(SellAddOrEditActivity.this, getCustomerID(), mSelectedDealer.getKey());

                    if( mSelectedDealer!=null && WebApi4GetDealerStock.isEnable(mSelectedDealer.getKey()))
                        InterfaceGetMainWarehouseStock.getInstance(isSlaveDomain()).execute(null, getCustomerID(), mSelectedDealer.getKey());
                }
        );
    }

    public void initView_TitleBar(){
        findViewById(R.id.btnLeft).setOnClickListener(v -> onBackPressed());
        // The title says edit as soon as a bill id was passed, before the detail loads; onOk later
        // appends the order number.
        getTextView(R.id.txvTitle).setText(getString(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getNeedEditBillTid())? R.string.label_edit: R.string.label_add_new));
        getTextView(R.id.btnRight).setVisibility(View.GONE);
    }

    public void initView_TongJiBar_toggleTotalCountDetail() {
        // The tag on the total count text marks whether the detail panel is open. The method
        // passes itself as the panel's close callback, so closing from inside the panel also flips
        // the tag and the arrow.
        if (!"显示中".equals(getTextView(R.id.txvTotalCount).getTag())) {
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_down, 0);
            mTotalInfo.showTotalCountDetailView(SellAddOrEditActivity.this, getView(R.id.lineTongJi), getView(R.id.items_separator_line), this::initView_TongJiBar_toggleTotalCountDetail);
        } else {
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_up, 0);
            mTotalInfo.hideTotalCountDetailView();
        }
    }

    private void initView_TotalInfo( ) {
        getView(R.id.linearLayoutTongJi).setVisibility(View.VISIBLE);
        // Tapping the totals bar first collapses the header, then toggles the detail panel.
        getView(R.id.linearLayoutTongJi).setOnClickListener(v -> {
                    autoCollapseIfExpanded();
                    initView_TongJiBar_toggleTotalCountDetail();
                }
        );
    }

    private void initView_ActionBar(){
        // SHOW SAVE BTN
        getView(R.id.btnSave).setVisibility(View.VISIBLE);
        getView(R.id.btnSave).setOnClickListener(v-> onSaveClick());
        // HIDE SEND BTN
        getView(R.id.btnConfirm).setVisibility(View.GONE);
        // btnConfirm was just hidden, so this depends on btnCancel's visibility in the layout.
        // With it shown, the bottom action bar holds save; otherwise save moves to the title bar's
        // right button.
        if(getView(R.id.btnCancel).getVisibility() == View.VISIBLE || getView(R.id.btnConfirm).getVisibility() == View.VISIBLE)
        {
            getView(R.id.layoutAction).setVisibility(View.VISIBLE);
            getView(R.id.btnSave).setVisibility(View.VISIBLE);
            getView(R.id.actionLine).setVisibility(View.VISIBLE);

            getTextView(R.id.btnRight).setVisibility(View.GONE);
        }else {
            getView(R.id.layoutAction).setVisibility(View.GONE);
            getView(R.id.btnSave).setVisibility(View.GONE);
            getView(R.id.actionLine).setVisibility(View.GONE);

            getTextView(R.id.btnRight).setVisibility(View.VISIBLE);
            getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.label_save));
            getTextView(R.id.btnRight).setOnClickListener(v -> onSaveClick());
        }
    }

    private void onCancelClick() {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setTitle(TextUtils.getString(R.string.d1000))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_sure), (dialog, which) -> {})
                .create());
    }

    private boolean isNeedSelectDealer(){
        return false;
    }
    private boolean isNeedSelectDealerAndFilterProductByDealer(){
        return CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sell_add);
        // The DAO and the totals helper must exist before initData, which reads SKUs through
        // mSkuDao and registers observers that refresh totals through mTotalInfo.
        mSkuDao = new ProductSKUEntity.Dao(isSlaveDomain());
        mTotalInfo = new ProductTotalInfoHelper(isSlaveDomain());
        initData();
        initView();
        // A saved state wins over the intent. The product nodes themselves are rebuilt later in
        // onRestoreInstanceState, which the platform calls after onCreate.
        if (savedInstanceState != null) {
            onCreate_WhenOnRestoreMode(savedInstanceState);
        } else if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getNeedEditBillTid())) {
            onCreate_WhenOnEditMode();
        } else {
            onCreate_WhenOnAddMode();
        }
    }

    private void onCreate_WhenOnRestoreMode(Bundle savedInstanceState) {
        // Replaces the bundle wholesale, so customer, group ids, person, warehouse and date come
        // back as saved; if the saved bundle is missing, getUserInputedData supplies an empty one.
        mUserInputedData = savedInstanceState.getBundle("mUserInputedData");
        mEditTypeKey = savedInstanceState.getString("mEditTypeKey");
        getTextView(R.id.txvCustomerName).setText(getUserInputedData().getString(KEY_STR_CUS_NAME));
        getTextView(R.id.txvBelongPerson).setText(getUserInputedData().getString(KEY_STR_BELONG_PERSON_NAME));
        WareHouseEntity selectedWareHouse = getSelectedWareHouseEntity();
        getTextView(R.id.txvWarehouseName).setText(selectedWareHouse == null ? null :selectedWareHouse.getWarehouseName());
        // The date text comes from the separate key that onSaveInstanceState writes from the date
        // field.
        getTextView(R.id.txvDate).setText(savedInstanceState.getString(KEY_STR_单据日期));
    }

    private void onCreate_WhenOnEditMode() {
        // Loads the order in the background behind a progress dialog; UI work is passed back to
        // the main thread through publishProgress.
        new ParallelAsyncTask4CpuWithDialog(this, TextUtils.getString(R.string.h1323)) {
            @Override
            public Boolean doInBackground_ProcessIt() throws Exception {
                ApiResponseOfDetail apiResponse = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseOfDetail>()
                        .setActionName("DMS/api/SalesList/GetSalesOrderDetail")
                        .setIsSlaveDomain(isSlaveDomain())
                        .addRequestParams("salesNoteId", getNeedEditBillTid())
                        .addRequestParams("withPhotos", isPhotoProofEnabled())
                        .request(ApiResponseOfDetail.class);
                // A missing response or missing Data stops here with nothing stored, so the form
                // stays blank.
                if (apiResponse == null || apiResponse.Data == null) {
                    return false;
                }
                mDetailModel = apiResponse.Data;
                // Set before anything else uses it, so resolveTypeKey returns the order's own type
                // from now on.
                mEditTypeKey = apiResponse.Data.TypeKey;
                LogEx.i(TAG, "编辑模式", "BillId=", getNeedEditBillTid(), getNeedEditCustomerName());
                getUserInputedData().putString(KEY_STR_ORDER_NUMBER, mDetailModel.SaleNumber);
                getUserInputedData().putString(KEY_STR_单据日期, mDetailModel.SaleDateTime);
                // Nodes are rebuilt from scratch. The key list and the model map both skip
                // products that are missing locally, so they line up.
                mSelectedSkuStatusAndNodeMap.clear();
                getUserInputedData().putString(KEY_STR_CUS_ID, mDetailModel.CustomerID);
                ArrayList<String> skuStatusList = mDetailModel.getSelectedProductSkuAndStatusList(getProductUnitEntityDao());
                // Suggested prices for the loaded rows use whatever pricing the current customer
                // id and group ids give at this moment.
                addSkuStatusList2NodeList(skuStatusList, getSelectedSkuAndStockStatusModelListMap(mDetailModel.SaleNoteDetails,getCustomerProductPricing()));
                // Customers under the current user have their group ids locally, so the form fills
                // at once; other customers are first downloaded to get their product and price
                // group ids.
                if(CustomerEntity.CustomerDao.isBelowCurrentUser(mDetailModel.CustomerID))
                    publishProgress(this::onOk);
                else
                    requestGroupIdOnline(mDetailModel.CustomerID);
                return true;
            }
            private void requestGroupIdOnline(String tid){
                LogEx.d(TAG,"requestGroupIdOnline","编辑模式且不是自己的门店时需要在线获取产品客户组,价格客户组","cId=",tid);
                // The download starts from the UI thread. Its error callback only logs, so onOk
                // does not run and the form stays unfilled when the download fails.
                publishProgress(()-> InterfaceDownCustomer.startDownloadByCustomerIdAsync(SellAddOrEditActivity.this.getContext(), null, tid, () -> {
                    LogEx.w(TAG, "requestGroupIdOnline", "获取异常了, 没有拿到客户的信息");
                }, (list) -> {
                    // An empty result shows an error box and also leaves the form unfilled.
                    if(list == null || list.isEmpty()) {
                        LogEx.w(TAG, "requestGroupIdOnline", "没报错,但是返回了空,居然没有拿到客户的信息");
                        MessageUtils.showErrorMessageBox(SellAddOrEditActivity.this.getContext(), TextUtils.getString(R.string.h1086), SellAddOrEditActivity.this.getString(R.string.info_no_cus_info_online), true);
                        return;
                    }
                    CustomerEntity customer = list.get(0);
                    getUserInputedData().putString(KEY_STR_CUS_NUMBER, customer.getCustomerNumber());
                    getUserInputedData().putString(KEY_STR_CUS_PRODUCT_CUSTOMER_GROUP_ID_DOWNLOADED, customer.getProductCustomerGroupID());
                    getUserInputedData().putString(KEY_STR_CUS_PRICE_CUSTOMER_GROUP_ID_DOWNLOADED, customer.getPriceCustomerGroupID());
                    LogEx.d(TAG,"requestGroupIdOnline","产品组ID=",customer.getProductCustomerGroupID(),"价格组ID=",customer.getPriceCustomerGroupID());
                    // The group ids changed, so the next price read reloads the pricing map.
                    mCustomerProductPricing = null;
                    onOk();
                }));
            }
            private void onOk() {
                // Lines for products missing locally were collected while the models were built;
                // they are shown together in one box, and those rows are not saved.
                final String errMsg = mDetailModel.getErrorList().isEmpty() ? null : android.text.TextUtils.join("\n", mDetailModel.getErrorList());
                if(!mDetailModel.getErrorList().isEmpty()) {
                    LogEx.w(TAG, "编辑模式_本地缺失产品", "count=",mDetailModel.getErrorList().size(),"billId=", getNeedEditBillTid());
                    MessageUtils.showOkMessageBox(mContext, "", errMsg);
                }

                getTextView(R.id.txvTitle).setText(
                        String.format("%s(%s)", TextUtils.getString(R.string.label_edit),
                                mDetailModel.SaleNumber));
                // Customer, person and warehouse are locked in edit mode: the fields lose their
                // click handlers and their arrows.
                getUserInputedData().putString(KEY_STR_CUS_ID, mDetailModel.CustomerID);
                getUserInputedData().putString(KEY_STR_CUS_NAME, getNeedEditCustomerName());
                // Own customers skip the download, so their number is looked up locally or
                // remotely here; the number is later used for the photo watermark.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(getUserInputedData().getString(KEY_STR_CUS_NUMBER))){
                    CustomerEntity localOrRemoteCustomerEntityByTid = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(mDetailModel.CustomerID);
                    getUserInputedData().putString(KEY_STR_CUS_NUMBER,localOrRemoteCustomerEntityByTid == null ? null : localOrRemoteCustomerEntityByTid.getCustomerNumber());
                }
                getTextView(R.id.txvCustomerName).setText(getNeedEditCustomerName());
                getTextView(R.id.txvCustomerName).setHint(null);
                getTextView(R.id.txvCustomerName).setEnabled(false);
                getTextView(R.id.txvCustomerName).setOnClickListener(null);
                getTextView(R.id.txvCustomerName).setCompoundDrawables(null,null,null,null);
                getUserInputedData().putString(KEY_STR_BELONG_ACCOUNT_ID, mDetailModel.AccountID);
                getUserInputedData().putString(KEY_STR_BELONG_PERSON_ID, mDetailModel.PersonID);
                getUserInputedData().putString(KEY_STR_BELONG_PERSON_NAME, mDetailModel.PersonName);
                getTextView(R.id.txvBelongPerson).setText(mDetailModel.PersonName);
                getTextView(R.id.txvBelongPerson).setHint(null);
                getTextView(R.id.txvBelongPerson).setEnabled(false);
                getTextView(R.id.txvBelongPerson).setOnClickListener(null);
                getTextView(R.id.txvBelongPerson).setCompoundDrawables(null,null,null,null);

                getTextView(R.id.txvWarehouseName).setHint(null);
                setWarehouseNameNotSelectable();
                // Keeps only the first ten characters, the yyyy-MM-dd part when the server sends a
                // date with a time.
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mDetailModel.SaleDateTime) && mDetailModel.SaleDateTime.length() >= 10)
                    getTextView(R.id.txvDate).setText(mDetailModel.SaleDateTime.substring(0, 10));
                // The bundle date mirrors whatever the field shows, including an earlier value
                // when the server sends no usable date.
                getUserInputedData().putString(KEY_STR_单据日期, TextUtils.valueOfNoNull(getTextView(R.id.txvDate).getText()));
                getTextView(R.id.edtRemark).setText(mDetailModel.Remark);

                // A warehouse id not found locally shows an error and returns before photos are
                // loaded. A found one starts a stock load that sorts when done, and an order
                // without a warehouse id sorts at once.
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mDetailModel.WarehouseID)){
                    WareHouseEntity warehouse = getWareHouseEntityById(mDetailModel.WarehouseID);
                    if(warehouse == null) {
                        MessageUtils.showErrorMessageBox(SellAddOrEditActivity.this.getContext(), TextUtils.getString(R.string.h1086), String.format(TextUtils.getString(R.string.z1125), mDetailModel.WarehouseID), true);
                        return;
                    } else {
                        setSelectedWareHouseEntity(warehouse);
                        getTextView(R.id.txvWarehouseName).setText(warehouse.getWarehouseName());
                        refreshWarehouseStock(false);
                    }
                }else{
                    sortAndRefresh();
                }
                // Photos from the response replace the list and are drawn as thumbnails.
                mTakedPhotoList = mDetailModel.toTakedPhotoList();
                renderPhotoThumbnails();
            }
        }.execute();
    }

    private void onCreate_WhenOnAddMode() {
        // Add-mode defaults are a new serial number and the logged-in user as belong person.
        getUserInputedData().putString(KEY_STR_ORDER_NUMBER, VSfaConfig.getSerialNumber());
        getUserInputedData().putString(KEY_STR_BELONG_ACCOUNT_ID, VSfaConfig.getLastLoginEntity().getAccountID());
        getUserInputedData().putString(KEY_STR_BELONG_PERSON_ID, VSfaConfig.getLastLoginEntity().getPersonID());
        getUserInputedData().putString(KEY_STR_BELONG_PERSON_NAME, VSfaConfig.getLastLoginEntity().getPersonName());
        getTextView(R.id.txvBelongPerson).setText(getUserInputedData().getString(KEY_STR_BELONG_PERSON_NAME));
        // With no warehouse at all the screen shows an error and stops, skipping the customer
        // prompt, the date and the stock load.
        if (isNoAvailableWarehouse()) {
            MessageUtils.showErrorMessageBox(SellAddOrEditActivity.this, null,
                    getString(R.string.info_no_available_warehouse),
                    true);
            return;
        }
        // Retail orders fetch the retail customer online; other types open the customer picker at
        // once, posted so that onCreate finishes first.
        if(TYPE_KEY_06_零售销售.equals(resolveTypeKey()))
            requestRetailCustomerOnline();
        else
            getTextView(R.id.txvCustomerName).post(()-> getTextView(R.id.txvCustomerName).performClick());
        // The default date is today shifted by the configured day offset, 0 when unset; an offset
        // of -1 would default to the day before.
        Calendar today = InnerClock.getCurrentCalendarAndOnlyDate();
        today.add(Calendar.DAY_OF_YEAR, CM01_LesseeCM.getIntOnlyFromMainServer("SellAddOrderDateDiffDays", 0));
        getTextView(R.id.txvDate).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", today));
        getUserInputedData().putString(KEY_STR_单据日期, TextUtils.valueOfNoNull(getTextView(R.id.txvDate).getText()));
        // The default warehouse must be chosen before the stock load, which only resets the search
        // list when no warehouse is set.
        selectDefaultWarehouseIfNone();
        refreshWarehouseStock(false);
    }

    /**
     * Response wrapper whose Data is the order detail.
     */
    public static class ApiResponseOfDetail extends AsyncBaseEntity<ApiResponseOfDetailData>{}
    /**
     * Public fields named like the detail response keys; the save request sends detail rows with
     * the same key names, StockSatus included.
     */
    public static class ApiResponseOfDetailData
    {
        public String TID;
        public String TypeKey;
        public String SaleNumber;
        public String SaleDateTime;
        public String CustomerID;
        public String CustomerName;
        public String PersonID;
        public String PersonName;
        public String AccountID;
        public String WarehouseID;
        public String WarehouseName;
        public String TotalSum;
        public String Remark;
        public String Status;
        public String DataVersion;
        public List<OrderPicItem> OrderPics;
        public List<SaleNoteDetail> SaleNoteDetails;

        /**
         * Messages for detail rows whose product is missing locally. They are filled and cleared
         * by the activity's model-building method and read by onOk and onSave2Server.
         */
        public final List<String> mErrorList = new ArrayList<>();
        public List<String> getErrorList() { return mErrorList; }

        /**
         * Returns SKU plus stock status keys in first-seen order without duplicates; two rows with
         * the same SKU and status but different use types give one key.
         */
        public ArrayList<String> getSelectedProductSkuAndStatusList(ProductUnitEntity.Dao productDao) {
            if(SaleNoteDetails == null || SaleNoteDetails.isEmpty()) return new ArrayList<>();
            Set<String> skuStatusSet = new LinkedHashSet<>();
            for (SaleNoteDetail product : SaleNoteDetails) {
                ProductUnitEntity productUnitInfo = productDao.getProductEntityByProductId(product.ProductID);
                String sku = product.SKU;
                // Rows whose ProductID has no local product are skipped, matching the model map
                // built for the same rows.
                if (productUnitInfo == null ) {
                    LogEx.w("getSelectedProductSkuAndStatusList", "跳过本地缺失产品", "sku=", sku, "pid=", product.ProductID, "count=",product.Count);
                    continue;
                }
                skuStatusSet.add(sku + product.StockSatus);
            }
            return new ArrayList<>(skuStatusSet);
        }

        /**
         * Rows that are null or have a blank URL are skipped; an order without pictures gives an
         * empty list.
         */
        public List<PhotoPanelEntity> toTakedPhotoList() {
            List<PhotoPanelEntity> photoList = new ArrayList<>();
            if(OrderPics == null || OrderPics.isEmpty()) return photoList;
            for (OrderPicItem item : OrderPics) {
                if(item == null || TextUtils.isEmptyOrOnlyWhiteSpace(item.PhotoUrl)) continue;
                photoList.add(new PhotoPanelEntity(item.PhotoUrl));
            }
            return photoList;
        }
    }
    public static class OrderPicItem {
        public String PhotoUrl;
    }
    public static class SaleNoteDetail {
        public String TID;
        public String SKU;
        public String ProductID;
        public String ProductName;
        public String Count;
        public String ProductUnit;
        public String Price;
        public String StockSatus;
        public String UseTypeKey;
        public String Remark;

        /**
         * A blank use type is treated as 01 and stored back, so later reads and grouping see 01.
         */
        public String getUseTypeKey() {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(UseTypeKey))
                UseTypeKey = "01";
            return UseTypeKey;
        }
    }

    /**
     * Priority: the stored edit type, then the loaded detail's type, then null for an existing
     * bill whose detail has not arrived, then the intent extra, then 01. Saving refuses to send
     * while this is null.
     */
    public final String resolveTypeKey() {
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mEditTypeKey)) {
            return mEditTypeKey;
        }
        if (mDetailModel != null && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mDetailModel.TypeKey)) {
            return mDetailModel.TypeKey;
        }
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getNeedEditBillTid())) {
            return null;
        }
        String typeKey = getIntent().getStringExtra(EXTRA_KEY_STR_TYPE_KEY);
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(typeKey)) {
            return typeKey;
        }
        return TYPE_KEY_01_车销销售;
    }

    public final void selectDefaultWarehouseIfNone() {
        // Keeps an existing selection, such as one restored from a saved state. Otherwise it tries
        // the vehicle warehouse, then the main warehouse, then the first listed one.
        if (getSelectedWareHouseEntity() != null) {
            return;
        }
        String typeKey = resolveTypeKey();
        boolean retailSkipVehicle = TYPE_KEY_06_零售销售.equals(typeKey) && isRetailDefaultMainWarehouse();
        WareHouseEntity targetWarehouse = null;
        if (!retailSkipVehicle) {
            KeyValueEntity vehicleWarehouse = MS09_VehicleEntity.DAO.getVehicleWarehouseIdAndName(isSlaveDomain());
            // A vehicle warehouse that is not in the local list is still used, built from its id
            // and name alone.
            if (vehicleWarehouse != null && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(vehicleWarehouse.getKey())) {
                targetWarehouse = getWareHouseEntityById(vehicleWarehouse.getKey());
                if (targetWarehouse == null) {
                    targetWarehouse = new WareHouseEntity();
                    targetWarehouse.setTID(vehicleWarehouse.getKey());
                    targetWarehouse.setWarehouseName(vehicleWarehouse.getValue());
                }
            }
        }
        if (targetWarehouse == null) {
            String mainWarehouseId = MS10_WareHouseEntity.Dao.getMainWarehouseID();
            // The main warehouse is used only when it is also in the local warehouse list.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mainWarehouseId)) {
                targetWarehouse = getWareHouseEntityById(mainWarehouseId);
            }
        }
        // Falls back to the first listed warehouse; with an empty list nothing is selected and the
        // field stays blank.
        if (targetWarehouse == null && !getAllWareHouseNameList().isEmpty()) {
            targetWarehouse = getAllWareHouseNameList().get(0);
        }
        if (targetWarehouse == null) {
            return;
        }
        setSelectedWareHouseEntity(targetWarehouse);
        getTextView(R.id.txvWarehouseName).setText(targetWarehouse.getWarehouseName());
        LogEx.i(TAG, "selectDefaultWarehouseIfNone", "已选默认出货仓库",
                "retailSkipVehicle=", retailSkipVehicle, "warehouseId=", targetWarehouse.getTID(),
                "name=", targetWarehouse.getWarehouseName());
    }

    public final List<WareHouseEntity> getAllWareHouseNameList() {
        // Queries the database on each call and returns a new list.
        return new WareHouseEntity.WarehouseEntityDao(this, isSlaveDomain()).getWareHouseNameList();
    }

    public final boolean isNoAvailableWarehouse() {
        return getAllWareHouseNameList().isEmpty();
    }

    private void onAddProdcutClick() {
        autoCollapseIfExpanded();
        // The checks guarantee a selected warehouse before the picker opens, so the getTID call
        // below does not meet a null warehouse.
        if(checkIsCanNotAddProduct() == true) return;
        resetInputArea();
        Intent intent = SelectProductActivity.getStartIntent(SellAddOrEditActivity.this,
                getCustomerID(),
                null,
                getSelectedSKUStatusList(),
                5, getProductCustomerGroupIdDownloaded());
        intent.putExtra("产品价格客户组id", getProductPriceCustomerGroupdIdDownloaded());
        // Already chosen keys are passed in so the picker can leave them out.
        intent.putExtra("只显示未选中的项", true);

        intent.putExtra("isWarehouseMode", true);
        intent.putExtra("getSelectedWarehouseId", getSelectedWareHouseEntity().getTID());

        // The editor class name is sent only with the select-and-edit-now setting; the result
        // branch in onActivityResultNow checks the same setting.
        if (CM01_LesseeCM.isEnableSelectProductAndEditNow())
            intent.putExtra("EDITOR_CLASS_NAME", SellEditorDialog.class.getSimpleName());
        intent.putExtra("isSlaveDomain", isSlaveDomain());
        // Request code 10000 is the one matched in onActivityResultNow.
        startActivityForResult(intent, 10000);
    }

    /**
     * Checks in order: customer, dealer when dealer choice is needed, warehouse, then that no
     * stock load is running. The first failure shows a message and returns true.
     */
    private boolean checkIsCanNotAddProduct() {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getCustomerID())) {
            MessageUtils.showOkMessageBox(SellAddOrEditActivity.this, null, getString(R.string.info_choose_cus_first));
            return true;
        }
        if(isNeedSelectDealer() && mSelectedDealer == null){
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1450));
            return true;
        }
        if(getSelectedWareHouseEntity() == null){
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.label_select_warehouse));
            return true;
        }
        if(mIsLoadingWarehouseStock) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_warehouse_stock_loading));
            return true;
        }
        return false;
    }
    /**
     * The product scope depends on the customer and the downloaded product group id.
     */
    private Map<String, ProductSKUEntity> getAllSkuAndEntityMap() {
        return mSkuDao.getAllSkuAndEntityMap( getCustomerID(), getProductCustomerGroupIdDownloaded());
    }

    @Override
    public void onBarCodeScanned(String barCode) {
        if(checkIsCanNotAddProduct() == true) return;
        // After the checks pass, the search area is reset even for a blank code.
        resetInputArea();
        if(TextUtils.isEmptyOrOnlyWhiteSpace(barCode)) return;
        // The helper gets a lookup that rejects SKUs absent from the warehouse, a name function
        // for its choice list, and the callback that adds the chosen product.
        ScanHelper.onBarCodeScannedAndChooseOnlyOne(this, barCode,
                TextUtils.getString(R.string.h1044),
                this::onBarCodeScannedAndIsTheSkuHadStock,
                ProductSKUEntity::getSKUName,
                this::onBarCodeScannedAndSelectStockStatus);
    }
    private ProductSKUEntity onBarCodeScannedAndIsTheSkuHadStock(String sku, String barCode) {
        WareHouseEntity warehouse = getSelectedWareHouseEntity();
        // Returns null, with a spoken and vibrating tip, when the selected warehouse does not
        // carry the SKU; otherwise it returns the customer-scoped SKU entity, which may also be
        // null.
        if(warehouse != null && !RS112_Warehouse_ProductEntity.isTheWarehouseHadTheProduct(warehouse.getTID(), sku)) {
            ScanHelper.showAndVibrateAndSpeakTip(mContext, TextUtils.getString(R.string.info_not_in_selected_warehouse));
            return null;
        }
        return getAllSkuAndEntityMap().get(sku);
    }
    private ProductUnitEntity.Dao getProductUnitEntityDao() {
        // Created lazily so that isSlaveDomain is settled before the DAO is built.
        if(mProductUnitEntityDao==null){
            mProductUnitEntityDao = new ProductUnitEntity.Dao(isSlaveDomain());
        }
        return mProductUnitEntityDao;
    }

    public void onBarCodeScannedAndSelectStockStatus(KeyValueEntity unitEntityprocuctSku, ProductSKUEntity productSKUEntity) {
        if(unitEntityprocuctSku == null) return;
        // The entity holds the product id as key and the SKU as value; the unit is found among the
        // SKU's units by that id.
        String sku  = unitEntityprocuctSku.getValue();
        String productId = unitEntityprocuctSku.getKey();
        ProductUnitEntity unitEntity = getProductUnitEntityDao().getUnitIdAndUnitMap(sku).get(productId) ;

        // 找不到单位就终止
        if(unitEntity == null) {
            ScanHelper.showAndVibrateAndSpeakTip(mContext, TextUtils.getString(R.string.info_not_found_product));
            return;
        }
        // A repeat scan of the last SKU reuses the status chosen before and skips the dialog.
        if (mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(sku)) {
            onBarCodeScanned_CountIt(sku, productSKUEntity, unitEntity, mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue());
        } else {
            List<KeyValueEntity> entityList = new ArrayList<>();
            // Stock statuses come from the loaded warehouse stock. None means a not-found tip, one
            // is used directly, and several ask the user, whose choice is remembered for the next
            // scan.
            List<ProductSKUStockEntity> stockEntityList = InterfaceGetWarehouseStock.getInstance(isSlaveDomain()).getProductSKUStockEntityList();
            for (ProductSKUStockEntity stockEntity : stockEntityList) {
                if(sku.equals(stockEntity.getSKU())){
                    String stockStatusKey = stockEntity.getStockStatusKey();
                    entityList.add(new KeyValueEntity(stockStatusKey, StockStatusEnum.getStockStatusDisplayName(stockStatusKey)));
                }
            }
            if (entityList.isEmpty()) {
                ScanHelper.showAndVibrateAndSpeakTip(mContext, TextUtils.getString(R.string.info_not_found_product));
            } else if (entityList.size() == 1) {
                onBarCodeScanned_CountIt(sku, productSKUEntity, unitEntity, entityList.get(0).getKey());
            } else {
                String title = TextUtils.getString(R.string.info_select_sku_state);
                MessageUtils.showSelectDialog(getContext(), title, entityList, which -> {
                    if (which == null) return;
                    mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(sku);
                    mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(which.getKey());
                    onBarCodeScanned_CountIt(sku, productSKUEntity, unitEntity, which.getKey());
                });
            }
        }
    }
    /**
     * Adds one unit of the scanned product. A new key gets a node and a count of 1; an existing
     * key gets its current count plus 1, so 2 becomes 3. The node must exist before setCount,
     * which throws otherwise.
     */
    public void onBarCodeScanned_CountIt(String sku, ProductSKUEntity productSKUEntity, ProductUnitEntity unitEntity, String stockStatusKey) {
        int addedCount = 0;
        NLevelRecyclerTreeView.NLevelTreeNode node = mSelectedSkuStatusAndNodeMap.get(sku + stockStatusKey);
        if (node == null) {
            addSkuStatusList2NodeList(Collections.singletonList(sku + stockStatusKey));
            addedCount = 1;
        } else {
            addedCount = getCount(sku, stockStatusKey, unitEntity.getProductID()) + 1;
        }
        setCount(sku, stockStatusKey, unitEntity.getProductID(), addedCount);
        sortAndRefresh();
        if(addedCount>0)
        ToastEx.show(String.format(TextUtils.getString(R.string.p1020), productSKUEntity.getSKUName(), unitEntity.getUnit(), addedCount));
    }
    /**
     * Writes to the first use-type child only. The count is stored as text per unit ProductID, and
     * a missing tag gets a fresh 01 model.
     */
    private void setCount(String sku, String stockStatusKey, String productID, int addedCount) {
        NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode = mSelectedSkuStatusAndNodeMap.get(sku + stockStatusKey);
        if(skuStatusNode == null){
            throw new NullPointerException("居然获取不到 skuStatusNode!应该先调用addSkuStatusList2NodeList创建才能调用setCount");
        }
        NLevelRecyclerTreeView.NLevelTreeNode useTypeNode = skuStatusNode.getChild(0);
        if(useTypeNode == null){
            throw new NullPointerException("居然获取不到 useTypeNode!应该先调用addSkuStatusList2NodeList创建才能调用setCount");
        }
        SellEditorUseTypeModel sellInputDataModel = (SellEditorUseTypeModel) useTypeNode.getTag();
        if(sellInputDataModel==null){
            sellInputDataModel = new SellEditorUseTypeModel();
            sellInputDataModel.setSku(sku);
            sellInputDataModel.setStockStatusKey(stockStatusKey);
            sellInputDataModel.setUseTypeKey("01");
            useTypeNode.setTag(sellInputDataModel);
        }
        sellInputDataModel.setCount(productID, String.valueOf(addedCount));
    }
    /**
     * Mirrors setCount, but returns 0 at any missing level instead of throwing.
     */
    private int getCount(String sku, String stockStatusKey, String productID) {
        NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode = mSelectedSkuStatusAndNodeMap.get(sku + stockStatusKey);
        if(skuStatusNode == null)  return 0;
        NLevelRecyclerTreeView.NLevelTreeNode useTypeNode = skuStatusNode.getChild(0);
        if(useTypeNode == null)  return 0;
        SellEditorUseTypeModel sellInputDataModel = (SellEditorUseTypeModel) useTypeNode.getTag();
        if(sellInputDataModel==null) return 0;
        return  Utils.obj2int(sellInputDataModel.getCount(productID));
    }

    public String getSelectedWareHouseIdForTest() {
        WareHouseEntity selected = getSelectedWareHouseEntity();
        return selected == null ? null : selected.getTID();
    }

    /**
     * Returns the save paths of the photos, or an empty list when there are none.
     */
    public List<String> getTakedPhotoPathSnapshot() {
        List<String> pathList = new ArrayList<>();
        if(mTakedPhotoList == null || mTakedPhotoList.isEmpty())
            return pathList;
        for(PhotoPanelEntity photoEntity : mTakedPhotoList) {
            pathList.add(photoEntity.getOriginalPath4save());
        }
        return pathList;
    }

    public void updateTakedPhotoListFromPhotoPanelArgs(PhotoPanelArgs photoPanelArgs) {
        // Null args leave the photo list untouched. mTakedPhotoList is created in
        // onPhotoTakerClick before the panel opens, so it is not null here.
        if(photoPanelArgs == null) return;
        mTakedPhotoList.clear();
        List<PhotoPanelEntity> photoList = photoPanelArgs.PhotoList;
        if(photoList != null)
            mTakedPhotoList.addAll(photoList);
        renderPhotoThumbnails();
    }

    public final void onPhotoTakerRowClick() {
        // With photos already taken, tapping the row opens the viewer at the first one; more
        // photos are added through the add button at the end of the thumbnails.
        if(mTakedPhotoList != null && !mTakedPhotoList.isEmpty()) {
            showTakedPhotosInBigPic(0);
            return;
        }
        onPhotoTakerClick();
    }

    private void onPhotoTakerClick() {
        // The panel gets the live list, size, quality and count limits from VSfaConfig, and
        // watermarks carrying the customer name and number.
        if(mTakedPhotoList == null)
            mTakedPhotoList = new ArrayList<>();
        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
        photoPanelArgs.Name = "举证照片";
        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
        photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
        photoPanelArgs.StartMode = 1;
        photoPanelArgs.PhotoList = mTakedPhotoList;
        // The photo folder is the parent directory of the configured save file path.
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        photoPanelArgs.mIsNeedAddWaterMark = true;
        // The name comes from the intent in edit mode, otherwise from the customer field's text.
        photoPanelArgs.addWaterMark("03", TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getNeedEditCustomerName())
                ? getNeedEditCustomerName() : getTextView(R.id.txvCustomerName).getText().toString());
        photoPanelArgs.addWaterMark("04", getUserInputedData().getString(KEY_STR_CUS_NUMBER));
        PhotoPanelActivity.openPhotoPanel(this, photoPanelArgs, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, android.content.Intent intent) {
                // Only an OK result with data updates the list; cancelling keeps the previous
                // photos.
                if (resultCode == RESULT_OK && intent != null) {
                    updateTakedPhotoListFromPhotoPanelArgs(PhotoPanelActivity.getPhotoPanelArgs(intent));
                }
            }
        });
    }

    public final void renderPhotoThumbnails() {
        // Redraws from scratch each time: it clears the container, toggles the empty hint, then
        // shows only the newest photos with an add button last.
        ViewGroup thumbnailContainer = (ViewGroup) findViewById(R.id.photo_thumbnails);
        if(thumbnailContainer == null)
            return;
        thumbnailContainer.removeAllViews();
        boolean isEmpty = mTakedPhotoList == null || mTakedPhotoList.isEmpty();
        TextView txvEmptyHint = (TextView) findViewById(R.id.txvPhotoEmptyHint);
        if(txvEmptyHint != null) {
            txvEmptyHint.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
        thumbnailContainer.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        if(isEmpty) {
            return;
        }
        // One slot is left for the add button. With 8 slots and 10 photos, visibleCount is 7 and
        // startIndex is 3, so photos 3 to 9 show.
        int visibleCount = Math.max(1, mPhotoThumbnailCount - 1);
        int thumbSizePx = mPhotoThumbnailWidthPx > 0 ? mPhotoThumbnailWidthPx : ScreenUtils.dip2px(36);
        int startIndex = Math.max(0, mTakedPhotoList.size() - visibleCount);
        for(int i = startIndex;i < mTakedPhotoList.size();i++) {
            PhotoPanelEntity photoEntity = mTakedPhotoList.get(i);
            ImageView thumbnailView = new ImageView(this);
            LinearLayout.LayoutParams thumbnailLayoutParams = new LinearLayout.LayoutParams(thumbSizePx, thumbSizePx);
            thumbnailLayoutParams.rightMargin = ScreenUtils.dip2px(4);
            thumbnailLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            thumbnailView.setLayoutParams(thumbnailLayoutParams);
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Each thumbnail keeps its index in the full list, so the viewer opens on that photo.
            final int photoIndex = i;
            thumbnailView.setOnClickListener(v -> showTakedPhotosInBigPic(photoIndex));
            SyncServiceDwonCustomerImage.setImage(this, thumbnailView, photoEntity.getOriginalPath());
            thumbnailContainer.addView(thumbnailView);
        }
        // The add button always follows the thumbnails and opens the photo panel.
        ImageView addButton = new ImageView(this);
        LinearLayout.LayoutParams addButtonLayoutParams = new LinearLayout.LayoutParams(thumbSizePx, thumbSizePx);
        addButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        addButton.setLayoutParams(addButtonLayoutParams);
        addButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addButton.setImageResource(R.drawable.ic_add_image);
        addButton.setOnClickListener(v -> onPhotoTakerClick());
        thumbnailContainer.addView(addButton);
    }

    public final void showTakedPhotosInBigPic(int initialIndex) {
        List<String> imageList = new ArrayList<>();
        for(PhotoPanelEntity photoEntity : mTakedPhotoList) {
            imageList.add(photoEntity.getOriginalPath());
        }
        // Clamps the start index to the list; an empty list gives 0.
        int index = Math.max(0, Math.min(initialIndex, imageList.size() - 1));
        ShowBigPicActivity.showImageWithResult(this, imageList, index, true, new ShowBigPicActivity.OnDeletedListener() {
            @Override
            public void onDeleted(List<String> deletedList) {
                // Photos deleted in the viewer are removed by original path, then the thumbnails
                // are redrawn.
                if(deletedList != null && !deletedList.isEmpty()) {
                    Set<String> deletedSet = new HashSet<>(deletedList);
                    mTakedPhotoList.removeIf(item -> deletedSet.contains(item.getOriginalPath()));
                    renderPhotoThumbnails();
                }
            }
        });
    }

    @Override
    public void startActivityForResult(Intent intent, AvoidOnActivityResultListener listener) {
        // Routes callback-style starts through mAvoidOnActivityResult, which supplies a request
        // code and matches it again in onActivityResultNow.
        startActivityForResult(intent, mAvoidOnActivityResult.startActivityForResult(listener));
    }

    public final JSONArray buildOrderPicsJsonArray() {
        // Builds one object per photo with its save path as PhotoUrl; a photo that fails is logged
        // and left out instead of aborting the array.
        JSONArray picArray = new JSONArray();
        if(mTakedPhotoList == null || mTakedPhotoList.isEmpty())
            return picArray;
        for(PhotoPanelEntity photoEntity : mTakedPhotoList) {
            try {
                JSONObject picJson = new JSONObject();
                picJson.put("PhotoUrl", photoEntity.getOriginalPath4save());
                picArray.put(picJson);
            } catch(Exception e) {
                LogEx.e(TAG, "buildOrderPicsJsonArray", "构建照片参数异常", e);
            }
        }
        return picArray;
    }

    private void onSortClick()  {
        autoCollapseIfExpanded();
        resetInputArea();
        // Offers three sort types with the current key preselected; matching is by key.
        MessageUtils.showSingleChoiceListDialog(this, "", Arrays.asList(
                SortTypeHelper.SORT_BY_NAME,
                SortTypeHelper.SORT_BY_PRODUCT_BELONG,
                SortTypeHelper.SORT_BY_STOCK_STATUS
                ),
                new KeyValueEntity(VSfaConfig.getSortTypeKey4Sell(), null),
                (entity1, entity2) -> entity1.getKey().equals(entity2.getKey()),
                (entity) -> {
                    if(entity==null) return;
                    getTextView(R.id.btnSort).setText(entity.getValue());
                    // The choice is stored globally through VSfaConfig, so it also applies the
                    // next time the screen opens.
                    VSfaConfig.setSortTypeKey4Sell(entity.getKey());
                    sortAndRefresh();
                });
    }
    private void sortAndRefresh() {
        // Sorts a copy of the map's entries in the background, then reinstalls the order on the UI
        // thread and refreshes the list and the totals.
        new ParallelAsyncTask4CpuWithDialog(mContext, TextUtils.getString(R.string.h1310)) {
            public ArrayList<String> mStatusKeyList = null;
            public List<Map.Entry<String, NLevelRecyclerTreeView.NLevelTreeNode>> mSortedEntryList = null;
            @Override
            public Boolean doInBackground_ProcessIt() {
                // Copying the entries lets the comparator run off the UI thread without iterating
                // the live map.
                List<Map.Entry<String, NLevelRecyclerTreeView.NLevelTreeNode>> sortedEntryList = new ArrayList<>(mSelectedSkuStatusAndNodeMap.entrySet());
                Collections.sort(sortedEntryList, (vm1, vm2) -> {
                    String sku1 = ProductSKUStockEntity.getSkuFromSkuStatus(vm1.getKey());
                    ProductUnitEntity productUnitEntity1 = getProductUnitEntityDao().getSKUInfo(sku1);
                    String sku2 = ProductSKUStockEntity.getSkuFromSkuStatus(vm2.getKey());
                    ProductUnitEntity productUnitEntity2 = getProductUnitEntityDao().getSKUInfo(sku2);

                    try {
                        // Handles the keys Name, ProductBelongKey and StockStatus; any other key
                        // returns 0, and because Collections.sort is stable the insertion order is
                        // then kept.
                        switch (VSfaConfig.getSortTypeKey4Sell()) {
                            case "Name":
                                return String.CASE_INSENSITIVE_ORDER.compare(productUnitEntity1.getProductName(), productUnitEntity2.getProductName());
                            case "ProductBelongKey":
                                // Belong names are compared first, with the product name breaking
                                // ties.
                                int compare = String.CASE_INSENSITIVE_ORDER.compare(productUnitEntity1.getProductBelongName(), productUnitEntity2.getProductBelongName());
                                if (compare != 0)
                                    return compare;
                                return String.CASE_INSENSITIVE_ORDER.compare(productUnitEntity1.getProductName(), productUnitEntity2.getProductName());

                            case "StockStatus":
                                // The stock status order is read once per task from the database.
                                // A status missing from that list gets index -1 and sorts first.
                                if (mStatusKeyList == null) {
                                    mStatusKeyList = new ArrayList<>(DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys)).keySet());
                                }
                                int indexOf1 = mStatusKeyList.indexOf(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(vm1.getKey()));
                                int indexOf2 = mStatusKeyList.indexOf(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(vm2.getKey()));
                                int compare2 = Integer.compare(indexOf1, indexOf2);
                                if (compare2 != 0)
                                    return compare2;
                                return String.CASE_INSENSITIVE_ORDER.compare(productUnitEntity1.getProductName(), productUnitEntity2.getProductName());
                        }
                        return 0;
                    }catch (Exception ex){
                        LogEx.e("sortAndRefresh","vm1=",vm1,"vm2=",vm2,ex);
                        return 0;
                    }
                });
                mSortedEntryList = sortedEntryList;
                return null;
            }

            @Override
            public void onPostExecute(Boolean isOnline){
                super.onPostExecute(isOnline);
                if(mSortedEntryList != null) {
                    // Rebuilds the map in sorted order. The following putAll appends keys added
                    // while the task ran, and keys already present keep their sorted place in the
                    // LinkedHashMap.
                    Map<String, NLevelRecyclerTreeView.NLevelTreeNode> sortedNoExistMap = new LinkedHashMap<>();
                    for (Map.Entry<String, NLevelRecyclerTreeView.NLevelTreeNode> mapEntry1 : mSortedEntryList) {
                        sortedNoExistMap.put(mapEntry1.getKey(), mapEntry1.getValue());
                    }
                    sortedNoExistMap.putAll(mSelectedSkuStatusAndNodeMap);
                    mSelectedSkuStatusAndNodeMap.clear();
                    mSelectedSkuStatusAndNodeMap.putAll(sortedNoExistMap);
                    mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuStatusAndNodeMap.values()));
                    mSortedEntryList = null;
                }
                // The adapter and the totals are refreshed even when no new order was produced.
                mAdapter.refresh();
                refreshTotalInfo();
            }
        }.execute();

    }
    private void refreshTotalInfo() {
        // Walks every use-type model and every unit of its SKU. Only positive counts add to the
        // amount and to the per-unit totals: 3 units at 2.50 and 2 at 1.00 give 9.50.
        mTotalInfo.clear();
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode : mSelectedSkuStatusAndNodeMap.values()) {
            String sku = ProductSKUStockEntity.getSkuFromSkuStatus(TextUtils.valueOfNoNull(skuStatusNode.getID()));
            for (NLevelRecyclerTreeView.NLevelTreeNode useTypeNode : skuStatusNode.getChilds()) {
                SellEditorUseTypeModel sellInputDataModel = (SellEditorUseTypeModel) useTypeNode.getTag();
                if(sellInputDataModel==null) continue;
                for (ProductUnitEntity unitEntity : getProductUnitEntityDao().getUnitList(sku)) {
                    int count = Utils.obj2int(sellInputDataModel.getCount(unitEntity.getProductID()));
                    if (count <= 0) continue;
                    totalAmount = totalAmount.add(Utils.obj2BigDecimal(count)
                            .multiply(Utils.obj2BigDecimal(sellInputDataModel.getPrice(unitEntity.getProductID()))));
                    mTotalInfo.addCountByProductBelongKeyAndUnitName(unitEntity.getProductBelongKey(), unitEntity.getUnit(), count, null);
                }
            }
        }
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(totalAmount));
        // The count text groups the per-unit totals collected above by unit name.
        getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
    }
    private void onSaveClick() {
        autoCollapseIfExpanded();
        StringBuilder emptyCountProductList = new StringBuilder();
        // The product list is built first because building it also writes TotalSum into the bundle
        // and collects products without counts, which the checks below use.
        JSONArray needSaveProductInfoList = onSave2Server_getNeedSaveProductInfoList(emptyCountProductList);

        if(checkIsHadError(needSaveProductInfoList, emptyCountProductList)) return;

        // Saving starts only after the user confirms; the list built above is sent as it is.
        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setTitle(TextUtils.getString(R.string.f1039))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_ok), (dialog, which) -> onSave2Server(needSaveProductInfoList))
                .create());
    }
    private String getCustomerID() {
        // Null until a customer is chosen or loaded.
        return getUserInputedData().getString(KEY_STR_CUS_ID);
    }
    private String getNeedEditBillTid() {
        // An absent extra stays null and is read from the intent again on the next call.
        if(mNeedEditBillTid == null) {
            mNeedEditBillTid = getIntent().getStringExtra(EXTRA_KEY_STR_TABLE_TID);
        }
        return mNeedEditBillTid;
    }
    private String getNeedEditCustomerName() {
        if(mNeedEditCustomerName == null) {
            mNeedEditCustomerName = getIntent().getStringExtra(EXTRA_KEY_STR_CUSTOMER_NAME);
        }
        return mNeedEditCustomerName;
    }
    private Bundle getUserInputedData() {
        // Recreated when a restored state carried no bundle.
        if(mUserInputedData == null) {
            mUserInputedData = new Bundle();
        }
        return mUserInputedData;
    }
    private String getProductCustomerGroupIdDownloaded() {
        return getUserInputedData().getString(KEY_STR_CUS_PRODUCT_CUSTOMER_GROUP_ID_DOWNLOADED);
    }
    private String getProductPriceCustomerGroupdIdDownloaded() {
        return getUserInputedData().getString(KEY_STR_CUS_PRICE_CUSTOMER_GROUP_ID_DOWNLOADED);
    }
    public final void onSave2Server(JSONArray needSaveProductInfoList) {
        // Missing-product lines are only logged here; they were never added to the list, so the
        // save leaves them out.
        if(mDetailModel !=null && !mDetailModel.getErrorList().isEmpty()) {
            LogEx.w(TAG, "保存_剔除本地缺失产品行", "count=",mDetailModel.getErrorList().size(), "billId=", getNeedEditBillTid());
        }
        // With proof photos enabled, the photos are uploaded first and the order is sent only on
        // upload success; a cancelled upload sends nothing.
        if(isPhotoProofEnabled()) {
            onSavePhotoThenSaveData(needSaveProductInfoList);
            return;
        }
        onSave2Server_doRequest(needSaveProductInfoList);
    }

    public final void onSavePhotoThenSaveData(JSONArray productInfoList) {
        // A null photo list is passed to the uploader as an empty list.
        SyncImageUploader.startUpload(SellAddOrEditActivity.this, "SellAddOrEdit", mTakedPhotoList == null ? new ArrayList<>() : mTakedPhotoList, new SyncImageUploader.OnUploadActions<PhotoPanelEntity>(this) {
            @Override
            public String getModuleCode() {
                return "SellPhoto";
            }

            @Override
            public String getRelativeImagePath(PhotoPanelEntity item) {
                return item.getOriginalPath4save();
            }

            @Override
            public String getUploadImageChannel() {
                return CM01_LesseeCM.getImageUploadChannel();
            }

            @Override
            public void onUploadSuccess() {
                onSave2Server_doRequest(productInfoList);
            }

            @Override
            public void onUploadCancel() {
            }
        });
    }

    public final void onSave2Server_doRequest(JSONArray needSaveProductInfoList) {
        WareHouseEntity warehouse = getSelectedWareHouseEntity();
        String orderDate = getUserInputedData().getString(KEY_STR_单据日期);
        // A date such as yyyy-MM-dd gets the current time as HH:mm:ss appended; an empty date is
        // sent unchanged.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(orderDate)) {
            orderDate += " " + DateTimeUtils.getFormatedDateTime("HH:mm:ss", InnerClock.getCurrentCalendar());
        }
        String saveTypeKey = resolveTypeKey();
        // An existing bill whose detail never loaded has no type, so saving is refused rather than
        // sending an order without a TypeKey.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(saveTypeKey)) {
            LogEx.e(TAG, "onSave2Server", "单据类型缺失，阻塞保存", "TID=", getNeedEditBillTid());
            MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.h1066),
                    TextUtils.getString(R.string.h1446));
            return;
        }
        // TID is null for a new order. TotalSum is the bundle value computed while building the
        // product list, and the belong account id is sent as both AccountID and SalesAccountID.
        AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity> apiBuilder = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                .setActionName("DMS/api/SalesList/SaveSalesOrder")
                .setIsSlaveDomain(isSlaveDomain())
                .addRequestParams("TID", getNeedEditBillTid())
                .addRequestParams("TypeKey", saveTypeKey)
                .addRequestParams("SaleNumber", getUserInputedData().getString(KEY_STR_ORDER_NUMBER))
                .addRequestParams("SaleDateTime", orderDate)
                .addRequestParams("Remark", getTextView(R.id.edtRemark).getText().toString())
                .addRequestParams("CustomerID", getCustomerID())
                .addRequestParams("CustomerName", getUserInputedData().getString(KEY_STR_CUS_NAME))
                .addRequestParams("WarehouseID", warehouse == null ? null : warehouse.getTID())
                .addRequestParams("WarehouseName", warehouse == null ? null : warehouse.getWarehouseName())
                .addRequestParams("PersonID", getUserInputedData().getString(KEY_STR_BELONG_PERSON_ID))
                .addRequestParams("PersonName", getUserInputedData().getString(KEY_STR_BELONG_PERSON_NAME))
                .addRequestParams("AccountID", getUserInputedData().getString(KEY_STR_BELONG_ACCOUNT_ID))
                .addRequestParams("SalesAccountID", getUserInputedData().getString(KEY_STR_BELONG_ACCOUNT_ID))
                .addRequestParams("TotalSum", getUserInputedData().getString(KEY_STR_TOTAL_SUM))
                .addRequestParams("SaleNoteDetails", needSaveProductInfoList);
        // Photo URLs are sent only when proof photos are enabled, matching the upload step.
        if(isPhotoProofEnabled())
            apiBuilder.addRequestParams("OrderPics", buildOrderPicsJsonArray());
        // Errors show the server message and keep the screen open; success shows a toast, sets
        // RESULT_OK and closes the screen.
        apiBuilder.setOnError(value -> MessageUtils.showOkMessageBox(mContext, "", value.getMessage()))
                .setOnSuccess(value -> {
                    LogEx.i(TAG, "保存完成", "TID=", getNeedEditBillTid(), value.OriginalResponseString);
                    onSave2Server_SaveSuccessAndFinish();
                })
        .requestAsyncWithDialog(mContext, AsyncEmptyEntity.class, TextUtils.getString(R.string.label_save));
    }
    private void onSave2Server_SaveSuccessAndFinish()
    {
        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_work_save_finished));
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Builds one JSON row per unit with a non-zero count, across every use-type model of every
     * selected node, and adds Price times Count to TotalSum: 4 of a unit at 1.25 gives an Amount
     * of 5.00. Models whose units all have a count of 0 add the product's name to
     * emptyCountProductList instead.
     */
    private JSONArray onSave2Server_getNeedSaveProductInfoList(StringBuilder emptyCountProductList) {
        String key = "onSave2Server_getNeedSaveProductInfoList";
        try {
            JSONArray needSaveProductList = new JSONArray();
            BigDecimal totalSum = BigDecimal.ZERO;
            for (NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode : mSelectedSkuStatusAndNodeMap.values()) {
                // The node here is the SKU plus status node; its children are the use-type nodes.
                NLevelRecyclerTreeView.NLevelTreeNode useTypeNode = skuStatusNode;
                String skuAndStockStatus = TextUtils.valueOfNoNull(useTypeNode.getID());
                String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStockStatus);
                String stockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuAndStockStatus);
                for (NLevelRecyclerTreeView.NLevelTreeNode useTypeModelNode : useTypeNode.getChilds()) {
                    SellEditorUseTypeModel sellInputDataModel = (SellEditorUseTypeModel) useTypeModelNode.getTag();
                    if(sellInputDataModel==null) continue;
                    List<ProductUnitEntity> skuAndUnitList = getProductUnitEntityDao().getUnitList(sku);
                    // 遍历单位
                    boolean isHadCount = false;
                    for (ProductUnitEntity unitEntity : skuAndUnitList) {
                        String productID = unitEntity.getProductID();
                        // 读取数量
                        int count = Utils.obj2int(sellInputDataModel.getCount(productID));

                        // Zero counts are left out, so only units the user filled in become rows.
                        if (count == 0) continue;
                        isHadCount = true;
                        JSONObject productInfo = new JSONObject();
                        productInfo.put("SKU", unitEntity.getSKU());
                        productInfo.put("ProductID", unitEntity.getProductID());
                        productInfo.put("ProductName", unitEntity.getProductName());
                        productInfo.put("Spec", unitEntity.getSpec());
                        productInfo.put("ProductUnit", unitEntity.getUnit());
                        productInfo.put("Count", count);
                        // The price is formatted first, and Amount and TotalSum are computed from
                        // that same formatted value that is sent.
                        String price = NumberUtils.getPrice(sellInputDataModel.getPrice(productID));
                        productInfo.put("Price", price);
                        BigDecimal sum = Utils.obj2BigDecimal(price).multiply(Utils.obj2BigDecimal(count));
                        totalSum = totalSum.add(sum);
                        productInfo.put("Amount", NumberUtils.getPrice(sum));
                        productInfo.put("UseTypeKey", sellInputDataModel.getUseTypeKey());
                        productInfo.put("StockSatus", stockStatusKey);
                        productInfo.put("Remark", sellInputDataModel.getRemark());
                        needSaveProductList.put(productInfo);
                    }
                    if (!isHadCount) {
                        ProductUnitEntity productUnitEntity = getProductUnitEntityDao().getSKUInfo(sku);
                        // The SKU itself stands in for the name when no product info exists.
                        emptyCountProductList.append(productUnitEntity == null ? sku : productUnitEntity.getProductName()).append("\n　　").append("数量不能为空").append('\n');
                    }
                }
            }
            // TotalSum is rewritten on every build, so it always matches the latest list.
            getUserInputedData().putString(KEY_STR_TOTAL_SUM, NumberUtils.getPrice(totalSum));
            return needSaveProductList;
        }
        catch (Exception ex)
        {
            // JSON errors are logged and rethrown unchecked, so onSaveClick stops without showing
            // the confirm dialog.
            LogEx.e(TAG, key, "构建ProductList异常","skuCount=", mSelectedSkuStatusAndNodeMap.size(), ex);
            throw new RuntimeException("构建保存数据失败", ex);
        }
    }
    private boolean checkIsHadError(JSONArray needSaveProductInfoList, StringBuilder emptyCountProductList) {

        // Checks run in order: photos, customer, date, warehouse, dealer, belong account, products
        // without counts, then an empty product list. The first failure shows its message and
        // returns true.
        if(isPhotoProofRequired() && (mTakedPhotoList == null || mTakedPhotoList.isEmpty())) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1054));
            return true;
        }

        if (TextUtils.isEmptyOrOnlyWhiteSpace(getCustomerID())) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1573));
            return true;
        }
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getUserInputedData().getString(KEY_STR_单据日期))){
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_choose_order_date));
            return true;
        }
        if(getSelectedWareHouseEntity() == null){
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.label_select_warehouse));
            return true;
        }
        if(isNeedSelectDealer() && mSelectedDealer == null){
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1450));
            return true;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getUserInputedData().getString(KEY_STR_BELONG_ACCOUNT_ID))) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.s1633));
            return true;
        }
        if (emptyCountProductList.length() != 0) {
            MessageUtils.showOkMessageBox(SellAddOrEditActivity.this,
                    TextUtils.getString(R.string.h1066),
                    emptyCountProductList);
            return true;
        }
        if (needSaveProductInfoList.length() == 0) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1375));
            return true;
        }
        return false;
    }
    private void onCustomerNameClick() {
        // The customer cannot change once products are chosen, because the product scope and
        // prices depend on the customer.
        if(mSelectedSkuStatusAndNodeMap.size() > 0){
            MessageUtils.showOkMessageBox(SellAddOrEditActivity.this,
                    TextUtils.getString(R.string.h1074),
                    TextUtils.getString(R.string.h1193));
            return;
        }
        if(TYPE_KEY_06_零售销售.equals(resolveTypeKey())) {
            requestRetailCustomerOnline();
            return;
        }
        final String CUSTOMER_SELECT_MODE_我的门店 = "我的";
        final String CUSTOMER_SELECT_MODE_附近门店 = "附近";
        final String CUSTOMER_SELECT_MODE_我的机构 = "无架构";
        final String CUSTOMER_SELECT_MODE_架构 = "架构";
        // The mode comes from the secondary server config first, then the main one. The default is
        // the nearby list for that build flag with dual-server login, otherwise the own customer
        // list. A value matching none of the four constants shows a dialog to pick one of three
        // lists.
        final String CUSTOMER_SELECT_MODE_CONFIG = TextUtils.valueOfNoNull(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("SellAddCustomerSelectMode",
                BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao && VSfaConfig.getLastLoginEntity().isEnabledDualServerMode() ? CUSTOMER_SELECT_MODE_附近门店 : CUSTOMER_SELECT_MODE_我的门店));
        switch (CUSTOMER_SELECT_MODE_CONFIG){
            case CUSTOMER_SELECT_MODE_我的门店:
            // Both of these constants open the own customer list.
            case CUSTOMER_SELECT_MODE_我的机构:
                onCustomerNameClick_ShowMyCus();
                break;
            case CUSTOMER_SELECT_MODE_架构:
                onCustomerNameClick_ShowMyOrgCus();
                break;
            case CUSTOMER_SELECT_MODE_附近门店:
                onCustomerNameClick_ShowMyNearlyCus();
                break;
            default:
                MessageUtils.showSelectDialog(this, getString(R.string.info_choose_cus_range),
                        Arrays.asList(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        onCustomerNameClick_ShowMyCus();
                                    }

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

                                    @Override
                                    public String toString() {
                                        return getString(R.string.info_choose_cus_range_nearby_cus);
                                    }
                                }
                                , new Runnable() {
                                    @Override
                                    public void run() {
                                        onCustomerNameClick_ShowMyOrgCus();
                                    }

                                    @Override
                                    public String toString() {
                                        return getString(R.string.info_choose_cus_range_my_org_cus);
                                    }
                                }
                        ),
                        runnable -> {
                            if (runnable != null)
                                runnable.run();
                        });
                break;
        }
    }

    private void onCustomerNameClick_ShowMyCus() {
        CustomerListSelectModeActivity.start(this, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Only an OK result with a customer entity goes on; a missing entity is logged.
                if(resultCode != RESULT_OK) return;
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
        CustomerListNearbyFromSelectModeActivity.startActivityForResult(mContext,
                "02",
                true,
                new CustomerListNearbyFromSelectModeActivity.OnActivityResultListener() {
                    @Override
                    public void onCustomerSelected(CustomerEntity entity) {
                        onCustomerNameClick_WhenOnSelectedCustomer(entity);
                    }
                });
    }
    private void onCustomerNameClick_ShowMyOrgCus() {
        VehicleOrderV5CustomerListActivity.startActivityForResult(mContext,
                new VehicleOrderV5CustomerListActivity.OnActivityResultListener() {
                    @Override
                    public void onCustomerSelected(CustomerEntity entity) {
                        onCustomerNameClick_WhenOnSelectedCustomer(entity);
                    }
                });
    }

    private void onCustomerNameClick_WhenOnSelectedCustomer(CustomerEntity entity) {
        getUserInputedData().putString(KEY_STR_CUS_ID, entity.getTID());
        getUserInputedData().putString(KEY_STR_CUS_NAME, entity.getCustomerName());
        getUserInputedData().putString(KEY_STR_CUS_NUMBER, entity.getCustomerNumber());
        // Group ids are copied only when the entity has a price group id; otherwise the values
        // already in the bundle stay.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(entity.getPriceCustomerGroupID())) {
            getUserInputedData().putString(KEY_STR_CUS_PRODUCT_CUSTOMER_GROUP_ID_DOWNLOADED, entity.getProductCustomerGroupID());
            getUserInputedData().putString(KEY_STR_CUS_PRICE_CUSTOMER_GROUP_ID_DOWNLOADED, entity.getPriceCustomerGroupID());
            LogEx.d(TAG,"不是自己的门店", entity.getTID(), entity.getCustomerName(), "产品组ID=", entity.getProductCustomerGroupID(), "价格组ID=", entity.getPriceCustomerGroupID());
        }else{
            LogEx.i(TAG,"选择的门店=", entity.getTID(), entity.getCustomerName());
        }
        // Pricing is reloaded lazily on the next price read.
        mCustomerProductPricing = null;
        getTextView(R.id.txvCustomerName).setText(entity.getCustomerName());
        // 一旦选择新的客户重新需要调用接口获取价格
        if(WebApi4GetCustomerProductPrice.isEnable())
        WebApi4GetCustomerProductPrice.requestOnlineWithDialog(this,entity.getTID(), isSlaveDomain());
        // 客户变化拉取经销商列表
        if (!WebApi4GetDealersByCusId.isEnable() && !CM01_LesseeCM.isNeedSelectDealer4OrderWithRs37()) return;
        // The dealer list is refreshed only when a dealer source depends on the customer; clearing
        // it makes the lazy getter or the online request build it again.
        if(mCouldSelectDealerList != null) mCouldSelectDealerList = null;
        if(CM01_LesseeCM.isNeedSelectDealer4OrderWithRs37()) {
            initView_SelectDealer_refreshViewState();
        }else{
            initView_SelectDealer_refreshCouldSelectDealerListOnline();
        }
    }

    private void onWarehouseClick(TextView textView) {
        if(!isEnableSelectWarehouse()) return;
        // Also blocked once products are chosen, because stock and prices depend on the warehouse.
        if(mSelectedSkuStatusAndNodeMap.size() > 0){
            MessageUtils.showOkMessageBox(SellAddOrEditActivity.this,
                    TextUtils.getString(R.string.h1075),
                    TextUtils.getString(R.string.h1193));
            return;
        }
        MessageUtils.showSingleChoiceListDialog(this,
                TextUtils.getString(R.string.info_choose),
                getAllWareHouseNameList(), getSelectedWareHouseEntity(),
                WareHouseEntity::getWarehouseName,
                (leftItem, rightItem) -> leftItem.getTID().equals(rightItem.getTID()), entity -> {
                    // Clearing the choice removes the warehouse from the bundle, so adding
                    // products and saving are refused until one is picked.
                    if (entity == null) {
                        setSelectedWareHouseEntity(null);
                        textView.setText(null);
                    } else {
                        setSelectedWareHouseEntity(entity);
                        textView.setText(entity.getWarehouseName());
                    }
                    // A manual refresh does not set the loading flag, so products can be added
                    // while this load runs.
                    refreshWarehouseStock(true);
                });
    }

    private WareHouseEntity getSelectedWareHouseEntity() {
        // Returns a new entity built from the stored ContentValues on each call, or null when none
        // is stored.
        ContentValues values = getUserInputedData().getParcelable(KEY_BDL_出货仓库);
        if (values == null) {
            return null;
        }
        return (WareHouseEntity) new WareHouseEntity().setValues(values);
    }

    private void setSelectedWareHouseEntity(WareHouseEntity entity) {
        if (entity == null) {
            getUserInputedData().remove(KEY_BDL_出货仓库);
            return;
        }
        // Storing the warehouse as a parcelable lets the choice travel inside the saved bundle.
        getUserInputedData().putParcelable(KEY_BDL_出货仓库, entity.getValues());
    }

    public final void refreshWarehouseStock(boolean isManual) {
        WareHouseEntity warehouse = getSelectedWareHouseEntity();
        // Without a warehouse, the search falls back to all customer SKUs and the list is
        // resorted.
        if (warehouse == null) {
            mIsLoadingWarehouseStock = false;
            mSearchResultAdapter.setOriginalItems(new ArrayList<>(getAllSkuAndEntityMap().values()));
            sortAndRefresh();
            return;
        }
        // Only automatic loads block adding products; the manual load from the warehouse dialog
        // does not.
        if (!isManual) {
            mIsLoadingWarehouseStock = true;
        }
        // On success the local warehouse-product rows are rewritten, the search source becomes the
        // stock list and the list is resorted; either outcome clears the loading flag.
        InterfaceGetWarehouseStock.getInstance(isSlaveDomain()).requestFromCacheOrOnline(mActivity, warehouse.getTID(), false, isManual,
                () -> {
                    mIsLoadingWarehouseStock = false;
                    syncWarehouseProducts(warehouse.getTID());
                    mSearchResultAdapter.setOriginalItems(InterfaceGetWarehouseStock.getInstance(isSlaveDomain()).getProductSKUEntityList(null));
                    sortAndRefresh();
                },
                () -> {
                    mIsLoadingWarehouseStock = false;
                });
    }

    public final void syncWarehouseProducts(String warehouseId) {
        // Replaces this warehouse's RS112 rows with one new row per SKU in the loaded stock, each
        // with a random UUID. An empty stock list leaves the old rows in place.
        List<ProductSKUEntity> products = InterfaceGetWarehouseStock.getInstance(isSlaveDomain()).getProductSKUEntityList(null);
        if(products == null || products.isEmpty()) return;
        DBHelper.execSQLByArgs("DELETE FROM RS112_Warehouse_Product WHERE WarehouseID=?", new Object[]{warehouseId});
        for(ProductSKUEntity product : products) {
            // The SKU is stored in the ProductID column.
            DBHelper.execSQLByArgs("INSERT INTO RS112_Warehouse_Product(TID,IsDelete,WarehouseID,ProductID) VALUES(?,'0',?,?)",
                    new Object[]{UUID.randomUUID().toString(), warehouseId, product.getSKU()});
        }
        WhenFullInitSyncThenAutoClearCache.remove("RS112_Warehouse_Product");
    }

    private WareHouseEntity getWareHouseEntityById(String warehouseId) {
        // Linear search over a fresh database list; returns null when the id is not there.
        List<WareHouseEntity> warehouses = getAllWareHouseNameList();
        for(WareHouseEntity warehouse : warehouses) {
            if(warehouse.getTID().equals(warehouseId)) return warehouse;
        }
        return null;
    }

    public final void setWarehouseNameNotSelectable() {
        getTextView(R.id.txvWarehouseName).setEnabled(false);
        getTextView(R.id.txvWarehouseName).setOnClickListener(null);
        getTextView(R.id.txvWarehouseName).setCompoundDrawables(null, null, null, null);
    }
    private void onBelongPersonClick() {
        // The current person id is passed so the dialog can preselect it. A null choice clears
        // account, person id and name, and the belong account check then blocks saving.
        WebApi4OrderNoteGetUserByAccountId.showSelectDialog(SellAddOrEditActivity.this, getUserInputedData().getString(KEY_STR_BELONG_PERSON_ID), value -> {
            getUserInputedData().putString(KEY_STR_BELONG_ACCOUNT_ID, value == null ? null : value.AccountID);
            getUserInputedData().putString(KEY_STR_BELONG_PERSON_ID, value == null ? null : value.PersonID);
            getUserInputedData().putString(KEY_STR_BELONG_PERSON_NAME, value == null ? null : value.PersonName);
            getTextView(R.id.txvBelongPerson).setText(getUserInputedData().getString(KEY_STR_BELONG_PERSON_NAME));
        });
    }

    private void onMoreClick() {
        // Toggles between the compact and the full header.
        if(mIsExpanded) {
            onMore_ShowLessMode();
        } else {
            onMore_ExpandMode();
        }
    }

    /**
     * Collapses the header before search, scan, sort, add product, the totals panel and save.
     */
    public final void autoCollapseIfExpanded() {
        if(mIsExpanded)
            onMore_ShowLessMode();
    }

    private void onMore_ShowLessMode() {
        // Hides every header row, then shows again only the customer row's parent, the more button
        // and the views just before and after it.
        ViewGroup layoutInput = getViewGroup(R.id.layoutInput);
        int childCount = layoutInput.getChildCount();
        for(int i = 0;i < childCount;i++) {
            layoutInput.getChildAt(i).setVisibility(View.GONE);
        }
        ((View) getView(R.id.txvCustomerName).getParent()).setVisibility(View.VISIBLE);
        getView(R.id.btnMore).setVisibility(View.VISIBLE);
        getTextView(R.id.btnMore).setText(R.string.s1480);
        View topView = ViewUtils.getSiblingView(getView(R.id.btnMore), -1);
        if(topView != null)
            topView.setVisibility(View.VISIBLE);
        View bottomView = ViewUtils.getSiblingView(getView(R.id.btnMore), 1);
        if(bottomView != null)
            bottomView.setVisibility(View.VISIBLE);
        mIsExpanded = false;
    }

    public final void onMore_ExpandMode() {
        // Shows every row, then reapplies the same rules as initView for belong person, dealer
        // versus warehouse, order date and the photo group.
        ViewGroup layoutInput = getViewGroup(R.id.layoutInput);
        int childCount = layoutInput.getChildCount();
        for(int i = 0;i < childCount;i++) {
            layoutInput.getChildAt(i).setVisibility(View.VISIBLE);
        }
        View layoutBelong = (View) getView(R.id.txvBelongPerson).getParent();
        layoutBelong.setVisibility(isEnableBelongPerson() ? View.VISIBLE : View.GONE);
        View labelBelong = ViewUtils.getSiblingView(layoutBelong, -1);
        if(labelBelong != null)
            labelBelong.setVisibility(isEnableBelongPerson() ? View.VISIBLE : View.GONE);
        // Both rows are hidden first so that exactly one of them comes back.
        setVisibility(R.id.txvDealerName, View.GONE);
        setVisibility(R.id.txvWarehouseName, View.GONE);
        if(isNeedSelectDealer()) {
            setVisibility(R.id.txvDealerName, View.VISIBLE);
        } else {
            setVisibility(R.id.txvWarehouseName, View.VISIBLE);
        }
        if(!isEnableOrderDate())
            setVisibility(R.id.txvDate, View.GONE);
        View photoProofGroup = findViewById(R.id.layoutPhotoProofGroup);
        if(photoProofGroup != null) {
            photoProofGroup.setVisibility(isPhotoProofEnabled() ? View.VISIBLE : View.GONE);
        }
        getTextView(R.id.btnMore).setText(R.string.sell_more_collapse_hint);
        mIsExpanded = true;
    }

    private void setVisibility(int viewId, int visibility) {
        // Works on the field's parent row and on the label just before it, not on the field
        // itself.
        View v = (View) getView(viewId).getParent();
        v.setVisibility(visibility);
        View labelView = ViewUtils.getSiblingView(v, -1);
        if(labelView != null)
            labelView.setVisibility(visibility);
    }

    private ArrayList<String> getSelectedSKUStatusList() {
        // A copy of the keys in display order.
        return new ArrayList<>(mSelectedSkuStatusAndNodeMap.keySet());
    }

    private HashMap<String, ArrayList<SellEditorSkuStatusModel>> getSelectedSkuAndStockStatusModelListMap() {
        // Groups the current models by SKU for the saved state. Each node adds one
        // SellEditorSkuStatusModel holding its use-type tag objects, whose SKU and status are
        // reset from the node key.
        HashMap<String, ArrayList<SellEditorSkuStatusModel>> newMap = new HashMap<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode : mSelectedSkuStatusAndNodeMap.values()) {
            String skuAndStockStatus = TextUtils.valueOfNoNull(skuStatusNode.getID());
            String skuID = ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStockStatus);
            ArrayList<SellEditorSkuStatusModel> sellInputDataModels = newMap.get(skuID);
            if(sellInputDataModels == null)
                newMap.put(skuID, sellInputDataModels = new ArrayList<>());
            String stockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuAndStockStatus);

            SellEditorSkuStatusModel oneSkuAndOneStockStatusModel = new SellEditorSkuStatusModel();
            for (NLevelRecyclerTreeView.NLevelTreeNode useTypeNode : skuStatusNode.getChilds()) {
                SellEditorUseTypeModel sellInputDataModel = (SellEditorUseTypeModel) useTypeNode.getTag();
                if(sellInputDataModel==null) continue;
                sellInputDataModel.setSku(skuID);
                sellInputDataModel.setStockStatusKey(stockStatusKey);
                oneSkuAndOneStockStatusModel.getUseTypeList().add(sellInputDataModel);
            }
            sellInputDataModels.add(oneSkuAndOneStockStatusModel);
        }
        return newMap;
    }
    private HashMap<String, ArrayList<SellEditorSkuStatusModel>> getSelectedSkuAndStockStatusModelListMap(List<SaleNoteDetail> SaleNoteDetails, Map<String, RS10_ProductPrice_CustomerGroupEntity> CustomerProductPricing) {
        // Turns the loaded detail rows into editor models grouped by SKU, then by stock status,
        // then by use type; the error list is rebuilt on every call.
        if(mDetailModel !=null) mDetailModel.getErrorList().clear();
        if(SaleNoteDetails == null || SaleNoteDetails.isEmpty()) return new HashMap<>();
        HashMap<String, ArrayList<SellEditorSkuStatusModel>> newMap = new HashMap<>();
        for (SaleNoteDetail product: SaleNoteDetails)
        {
            ProductUnitEntity productUnitInfo = getProductUnitEntityDao().getProductEntityByProductId(product.ProductID);
            // Rows whose product is missing locally go into the error list with name, count and
            // price instead of into a model.
            if (productUnitInfo == null) {
                LogEx.w("getSelectedSkuAndStockStatusModelListMap", "找不到产品count=", product.Count, "pid=", product.ProductID);
                if(mDetailModel !=null) mDetailModel.getErrorList().add(String.format(TextUtils.getString(R.string.z1049), product.ProductName, product.Count, product.Price));
                continue;
            }
            String stockStatusKey = product.StockSatus;
            ArrayList<SellEditorSkuStatusModel> sellInputDataModels = newMap.get(product.SKU);
            if(sellInputDataModels == null)
                newMap.put(product.SKU, sellInputDataModels = new ArrayList<>());
            SellEditorSkuStatusModel oneSkuAndOneStockStatusModel = null;
            // A status group is identified by the status of its first use-type model.
            for (SellEditorSkuStatusModel skuStatusModel : sellInputDataModels) {
                //当状态相同时使用同一个oneSkuAndOneStockStatusModel
                if(!skuStatusModel.getUseTypeList().isEmpty()
                        && stockStatusKey.equals(skuStatusModel.getUseTypeList().get(0).getStockStatusKey())){
                    oneSkuAndOneStockStatusModel = skuStatusModel;
                    break;
                }
            }
            if(oneSkuAndOneStockStatusModel == null) {
                oneSkuAndOneStockStatusModel = new SellEditorSkuStatusModel();
                sellInputDataModels.add(oneSkuAndOneStockStatusModel);
            }
            SellEditorUseTypeModel sellInputDataModelForSave = null;
            for (SellEditorUseTypeModel useTypeModel : oneSkuAndOneStockStatusModel.getUseTypeList()) {
                // Rows with the same SKU, status and use type share one model, and each unit
                // ProductID gets its own count and price; the box and piece rows of one SKU with
                // status 01 and use type 01 end up in one model with two counts.
                if( android.text.TextUtils.equals(useTypeModel.getUseTypeKey(), product.getUseTypeKey())){
                    sellInputDataModelForSave = useTypeModel;
                    break;
                }
            }
            if(sellInputDataModelForSave==null) {
                sellInputDataModelForSave = new SellEditorUseTypeModel();
                sellInputDataModelForSave.setSku(product.SKU);
                sellInputDataModelForSave.setStockStatusKey(stockStatusKey);
                sellInputDataModelForSave.setUseTypeKey(product.getUseTypeKey());
                sellInputDataModelForSave.setRemark(product.Remark);
                oneSkuAndOneStockStatusModel.getUseTypeList().add(sellInputDataModelForSave);
            }
            sellInputDataModelForSave.setCount( product.ProductID , product.Count);
            // The saved price is kept as sent by the server, while the suggested price comes from
            // the current pricing.
            sellInputDataModelForSave.setPrice( product.ProductID , String.valueOf(product.Price));
            sellInputDataModelForSave.setSuggestionPrice(product.ProductID,
                    PriceManager.getSuggestionPrice(mDetailModel.CustomerID, CustomerProductPricing, productUnitInfo , stockStatusKey));
        }
        return newMap;
    }

    //根据产品,生成编辑器输入的Model,注意数量要为0等待用户输入值
    private void addSkuStatusList2NodeList(List<String> selectedSKUStatusEntityList) {
        // Without a model map, every new node gets an empty 01 model whose counts start at zero
        // and wait for input.
        addSkuStatusList2NodeList(selectedSKUStatusEntityList,null);
    }
    private void addSkuStatusList2NodeList(List<String> selectedSKUStatusEntityList, HashMap<String, ArrayList<SellEditorSkuStatusModel>> SelectedSkuAndStockStatusModelListMap) {
        // For each key this creates the SKU status node if it is missing and adds use-type
        // children: copies of the given models when the map has any for that SKU and status,
        // otherwise one empty 01 model.
        for (String skuAndStatusKey : selectedSKUStatusEntityList) {
            String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStatusKey);
            String stockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuAndStatusKey);
            NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode = mSelectedSkuStatusAndNodeMap.get(skuAndStatusKey);
            if(skuStatusNode == null){
                skuStatusNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                skuStatusNode.setIsExpanded(true);
                skuStatusNode.setID(skuAndStatusKey);
                mSelectedSkuStatusAndNodeMap.put(skuAndStatusKey, skuStatusNode);
            }

            SellEditorSkuStatusModel oneSkuAndOneStockStatusModel = null;
            if(SelectedSkuAndStockStatusModelListMap != null){
                oneSkuAndOneStockStatusModel = SellEditorDialog.getModel(SelectedSkuAndStockStatusModelListMap, sku, stockStatusKey);
            }
            if(oneSkuAndOneStockStatusModel != null && !oneSkuAndOneStockStatusModel.getUseTypeList().isEmpty()) {
                for (SellEditorUseTypeModel useTypeModel : oneSkuAndOneStockStatusModel.getUseTypeList()) {
                    NLevelRecyclerTreeView.NLevelTreeNode useTypeNode = new NLevelRecyclerTreeView.NLevelTreeNode(useTypeModel.getUseTypeKey(), UseTypeStyleHelper.getUseTypeLongName(useTypeModel.getUseTypeKey()));
                    useTypeNode.setIsExpanded(true);
                    // Cloned so the tree does not share model objects with the map that was passed
                    // in.
                    useTypeNode.setTag(useTypeModel.clone());
                    skuStatusNode.addChild(useTypeNode);
                }
            }
            else {
                SellEditorUseTypeModel sellInputDataModel = new SellEditorUseTypeModel();
                sellInputDataModel.setSku(sku);
                sellInputDataModel.setStockStatusKey(stockStatusKey);
                sellInputDataModel.setUseTypeKey("01");
                NLevelRecyclerTreeView.NLevelTreeNode useTypeNode = new NLevelRecyclerTreeView.NLevelTreeNode("01", UseTypeStyleHelper.getUseTypeLongName("01"));
                useTypeNode.setIsExpanded(true);
                useTypeNode.setTag(sellInputDataModel);
                skuStatusNode.addChild(useTypeNode);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the bundle, the ordered key list, the date text, the edit type, the models packed
        // through SellEditorDialog's intent helpers, and the photos.
        outState.putBundle("mUserInputedData", mUserInputedData);
        outState.putStringArrayList("getSelectedSKUStatusList", getSelectedSKUStatusList());
        outState.putString(KEY_STR_单据日期, TextUtils.valueOfNoNull(getTextView(R.id.txvDate).getText()));
        outState.putString("mEditTypeKey", mEditTypeKey);

        // The Intent is only a carrier, so the same helper that passes models between screens can
        // pack them into a Bundle.
        Intent intent = new Intent();
        SellEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(intent, getSelectedSkuAndStockStatusModelListMap());
        outState.putBundle("SelectedSkuStatusAndSellInputDataModelMap", intent.getExtras());
        outState.putParcelableArrayList("mTakedPhotoList", mTakedPhotoList == null ? null : new ArrayList<>(mTakedPhotoList));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores photos and rebuilds the product nodes from the saved keys and models; this runs
        // after onCreate's restore branch has reinstated the bundle.
        ArrayList<PhotoPanelEntity> photoList = savedInstanceState.getParcelableArrayList("mTakedPhotoList");
        if(photoList != null && !photoList.isEmpty()) {
            mTakedPhotoList = photoList;
            renderPhotoThumbnails();
        }
        List<String> selectedSKUStatusList = savedInstanceState.getStringArrayList("getSelectedSKUStatusList");
        if(selectedSKUStatusList != null && !selectedSKUStatusList.isEmpty()){
            Intent intent = new Intent();
            Bundle unitEntityArrayListBundle = savedInstanceState.getBundle("SelectedSkuStatusAndSellInputDataModelMap");
            // Without saved models the nodes are still rebuilt, each with an empty 01 model.
            if(unitEntityArrayListBundle != null && unitEntityArrayListBundle.size() > 0)
                intent.putExtras(unitEntityArrayListBundle);
            HashMap<String, ArrayList<SellEditorSkuStatusModel>> SelectedSkuAndStockStatusModelListMap = SellEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(intent);

            // Cleared first so that nodes are not added twice.
            mSelectedSkuStatusAndNodeMap.clear();
            addSkuStatusList2NodeList(selectedSKUStatusList, SelectedSkuAndStockStatusModelListMap);
            sortAndRefresh();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared stock cache for this domain, so the next screen starts without this
        // screen's stock.
        InterfaceGetWarehouseStock.getInstance(isSlaveDomain()).clearCache();
    }


    public final void requestRetailCustomerOnline() {
        // Retail orders use one customer returned by the server. Only id, number and name are
        // filled in before the shared selection handling runs, and a failure shows an error box.
        WebApi4GetRetailCustomer.requestRetailCustomer(mContext, isSlaveDomain(),
                item -> {
                    CustomerEntity entity = new CustomerEntity();
                    entity.setTID(item.TID);
                    entity.setCustomerNumber(item.CustomerNumber);
                    entity.setCustomerName(item.CustomerName);
                    onCustomerNameClick_WhenOnSelectedCustomer(entity);
                },
                () -> MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1086),
                        TextUtils.getString(R.string.info_no_cus_info_online), true));
    }
    @Override
    public void onBackPressed() {
        // A first back press only clears an open search; a later one asks before closing without
        // saving.
        if(resetInputArea()) return;
        MessageUtils.showQuestionMessageBox(this, R.string.info_IsSure2Cancel, R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
    public boolean resetInputArea(){
        // Returns true when there was search text or visible results to clear, so a back press
        // spends itself on that.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getEditText(R.id.edSearch)) || getView(R.id.rlSearchResult).getVisibility() != View.GONE) {
            hideSoftKeyboard();
            getEditText(R.id.edSearch).setText("");
            getEditText(R.id.edSearch).clearFocus();
            getView(R.id.rlSearchResult).setVisibility(View.GONE);
            return true;
        }
        return false;
    }
}
