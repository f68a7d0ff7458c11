/*
 * Lets the user pick products, each as a SKU plus stock status, from a locally loaded list, and
 * returns the picks to the caller in a result Intent. initData loads the product entities,
 * choosing the source by item type, and can narrow them to the caller's allowed IDs or drop items
 * already selected. It also builds either the brand/series tree or the bukupinpai key map.
 * initView builds the adapters from those lists and that map, so initData has to run first. Every
 * filter writes to the one shared mFilterOptions, hands it to SelectProductAdapter.filter, and
 * each filter completion calls sortAsync. sortAsync reorders the items off the UI thread and
 * refreshes both lists. The tabs switch between filter sets and the promotion list or H5 page, and
 * save returns whatever onSave_getIntent builds.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.ProductV1Entity;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity;
import net.fentalio.vsfa.v003v.component.ITreeNode2;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductCountEditorDialog;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesPriceCountEditorDialog;
import net.fentalio.vsfa.v104v.work.sell.SellEditorDialog;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouManager;
import net.fentalio.vsfa.v132v.promotion.PromotionCouldSelectListAdapter;
import net.fentalio.vsfa.v132v.promotion.PromotionManager;
import net.fentalio.vsfa.v132v.promotion.PromotionNeedSaveDataModel;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5JavascriptBridgeOuter;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5Manager;

/**
 * Handles its own button clicks (scan, save, back, brand choice) through onClick, and its tab
 * changes through onCheckedChanged, because it is registered as both listeners in initView.
 */
public class SelectProductActivity extends VSfaBaseActivity2 implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    protected static final String TAG = "SelectProductActivity";
    public static final String INTENT_KEY_CUSTOMER_ID = "INTENT_KEY_CUSTOMER_ID";
    /**
     * Absent or null means no limit and an empty list means nothing can be chosen; otherwise
     * entries are matched against each product's product ID or big product ID.
     */
    public static final String EXTRA_KEY_STRLST_COULD_SELECTED_ID_LIST = "COULD_SELECTED_ID_LIST";//可选择的数据Idd集合
    /**
     * Each entry is a SKU directly followed by a stock status code. For example, SKU "A1" with
     * status "01" gives "A101". The same format is read on start and written back on save.
     */
    public static final String EXTRA_KEY_STRLST_SELECTED_PRODUCT_SKU_AND_STATUS_LIST = "INTENT_KEY_SELCTED_PRODUCTS";
    public static final String EXTRA_KEY_BOL_IS_SHOW_FILTER_SHOW_NO_STOCK_BUTTON = "isShowFilterShowNoStockButton";
    public static final String EXTRA_KEY_BOL_IS_DEFAULT_FILTER_SHOW_NO_STOCK = "isDefaultFilterShowNoStock";
    public static final String INTENT_KEY_SHOW_PROMOTION = "INTENT_KEY_SHOW_PROMOTION";
    public static final String INTENT_KEY_ITEM_TYPE = "INTENT_KEY_ITEM_TYPE";
    public static final String INTENT_KEY_CUSTOMER_GROUP_ID_PRODUCT_DOWNLOADED = "INTENT_KEY_CUSTOMER_GROUP_ID_PRODUCT_DOWNLOADED";
    public static final String INTENT_KEY_STR_SELECTED_DEALER_ID = "getSelectedDealerId";
    public static final String INTENT_KEY_STR_SELECTED_FACTORY_ID = "getSelectedFactoryId";
    /**
     * isOnlyNoSelectedItems reads this extra by the same literal text rather than through this
     * constant.
     */
    public static final String INTENT_KEY_BOL_ONLY_NO_SELECTED_ITEMS = "只显示未选中的项";
    /**
     * Request code passed to QrScanHelper when scanning; onActivityResult lets
     * QrScanHelper.onResult decide whether a result belongs to it.
     */
    public static final int INTENT_BAR_CODE_NUM = 1;

    /**
     * Read from the intent in initData; the factory ID is only passed to the adapter for JXS
     * customers in JMLMF builds.
     */
    protected String mSelectedFactoryId;
    protected String mSelectedDealerId;
    public static final String INTENT_KEY_STR_CUSTOMER_GROUP_ID_03_PRODUCT_PRICE_FINAL = "产品价格客户组id";
    /**
     * Price customer group ID taken from the intent extra
     * INTENT_KEY_STR_CUSTOMER_GROUP_ID_03_PRODUCT_PRICE_FINAL and handed to the product adapter
     * unchanged.
     */
    protected String mProductPriceCustomerGroupdIdFinal;

    /**
     * Mutable filter state passed as one object to SelectProductAdapter.filter. Each search method
     * overwrites only the fields it owns. The stock status set, ShowNoStock and OnlyShowSelected
     * carry over between tabs and searches.
     */
    public static class FilterOptions{
        public String SearchText;
        public boolean ShowNoStock;
        public boolean OnlyShowFavorite;
        public boolean OnlyShowSelected;//结果页签: 只显示已勾选的

        /**
         * Returns this so a call can set the keyword and pass the options to filter in one
         * expression; search passes null to clear the keyword.
         */
        public FilterOptions setSearchText(CharSequence searchText) {
            this.SearchText = TextUtils.valueOfNoNull(searchText);
            return this;
        }

        /**
         * Filled from the brand list's tag, which holds either a bukupinpai key or the key string
         * built from a tree node.
         */
        public String  ProductBelongKey;//品牌或者品类
        public String  ProductTypeKey;//产品类型(主产品或者赠品）
        /**
         * Holds status codes "01" to "04" toggled by the four filter checkboxes; final so the
         * listeners and the adapter always see the same set.
         */
        public final Set<String> SelectedStockStatusList = new HashSet<>();
    }
    /**
     * Single instance shared by every search and by the debounced checkbox filter.
     */
    protected final FilterOptions mFilterOptions = new FilterOptions();

    protected RadioButton btnSearch;
    protected EditText edtKeyWord;
    protected ListView lsvPinPai;
    protected Button btnSelectBrand;
    /**
     * Created on first use by getTemporaryStockOperationPresentationInstance and then reused.
     */
    protected StockOperationPresentation_MPU mStockOperationPresentation_MPU;
    /**
     * Null until isOnlyShowZengPinMode first computes it from the item type.
     */
    protected Boolean mIsOnlyShowZengPinMode;
    protected SelectProductAdapter mAdapter;
    @Nullable
    private WebLayout mWebLayout;
    private PromotionCouldSelectListAdapter mAdapterOfPromotion;
    /**
     * Null until the promotion tab is first opened; it then holds the filter bar's visibility so
     * leaving that tab can restore it.
     */
    private Integer mLayoutFilterVisibilityBeforePromotion;
    /**
     * Built on first use with the customer and the temporary stock presentation. Promotions
     * already chosen in an earlier step arrive through the intent and are copied into its map, so
     * they still show as chosen. onSave_getIntent returns that same map.
     */
    public PromotionCouldSelectListAdapter getAdapterOfPromotion() {
        if (mAdapterOfPromotion == null) {
            mAdapterOfPromotion = new PromotionCouldSelectListAdapter(
                    this,
                    getCustomerId(),
                    getTemporaryStockOperationPresentationInstance());
            // 已选的促销活动(步骤带来的)继续显示为已选
            if (getIntent().getSerializableExtra(PromotionManager.EXTRA_KEY_MAP_MS_531_ID_AND_NEED_SAVE_DATA_MODEL) != null)
                mAdapterOfPromotion.getMs531IdAndSaveDataModelMap().putAll((java.util.HashMap<String, PromotionNeedSaveDataModel>) getIntent().getSerializableExtra(PromotionManager.EXTRA_KEY_MAP_MS_531_ID_AND_NEED_SAVE_DATA_MODEL));
        }
        return mAdapterOfPromotion;
    }

    public static final int INTENT_ADD_PRODUCT = 10000;

    /**
     * @param customerId 客户编号
     * @param couldSelectIdList 可选择的物品类型的Id列表。为空表示全部都可以选择
     * @param selectedProductList 已选择的物品编号
     * @param itemType 物品类型
     * @param customerGroupIdDownloaded 客户组ID, 在某个客户组下载的指定客户组的产品
     */
    public static Intent getStartIntent(
            Context context,
            String customerId,
            @Nullable List<String> couldSelectIdList,
            @Nullable List<String> selectedProductList,
            int itemType,
            @Nullable String customerGroupIdDownloaded) {
        // Always enables the promotion flag. The item type and downloaded customer group go in as
        // given.
        Intent intent = new Intent(context, SelectProductActivity.class);
        intent.putExtra(INTENT_KEY_CUSTOMER_ID, customerId);
        intent.putExtra(INTENT_KEY_SHOW_PROMOTION, true);
        intent.putExtra(INTENT_KEY_ITEM_TYPE, itemType);
        intent.putExtra(INTENT_KEY_CUSTOMER_GROUP_ID_PRODUCT_DOWNLOADED, customerGroupIdDownloaded);
        // The key is stored even when the list is null, so hasExtra is true;
        // initData_getProductEntityList_tryLimitByCaller then reads null and falls back to the
        // unfiltered list.
        intent.putStringArrayListExtra(EXTRA_KEY_STRLST_COULD_SELECTED_ID_LIST, (ArrayList<String>)couldSelectIdList);
        intent.putStringArrayListExtra(EXTRA_KEY_STRLST_SELECTED_PRODUCT_SKU_AND_STATUS_LIST, (ArrayList<String>)selectedProductList);
        return intent;
    }
    /**
     * Read from the intent on every call rather than cached.
     */
    protected String getCustomerId(){
        return getIntent().getStringExtra(INTENT_KEY_CUSTOMER_ID);
    }

    protected String getProductCustomerGroupIdDownloaded() {
        return getIntent().getStringExtra(INTENT_KEY_CUSTOMER_GROUP_ID_PRODUCT_DOWNLOADED);
    }

    /**
     * Combines the customer ID with the downloaded customer group via CustomerDao; used only for
     * dealer filtering in the adapter.
     */
    protected String getProductCustomerGroupdIdFinal() {
        return CustomerEntity.CustomerDao.getProductCustomerGroupdIdFinal(getCustomerId(), getProductCustomerGroupIdDownloaded());
    }
    protected CharSequence getStockStatusDisplayName(String stockStatus){
        return StockStatusEnum.getStockStatusDisplayName(stockStatus);
    }
    /**
     * Defaults to 1. The item type picks the product source, whether stock filters show, the
     * default of only-unselected mode, and gift-only mode (type 6).
     */
    protected int getItemType(){
        return getIntent().getIntExtra(INTENT_KEY_ITEM_TYPE, 1);
    }
    /**
     * Item type 5 uses the warehouse stock presentation held by InterfaceGetWarehouseStock. Every
     * other type clones the shared instance for temporary use, tagged with this class's simple
     * name. The result is cached, so stock checks during loading and the promotion adapter use one
     * object.
     */
    protected StockOperationPresentation_MPU getTemporaryStockOperationPresentationInstance(){
        if (mStockOperationPresentation_MPU == null) {
            if(getItemType() != 5){
                mStockOperationPresentation_MPU = StockOperationPresentation_MPU
                        .getInstance()
                        .cloneForTemporaryUse(SelectProductActivity.class.getSimpleName());
            }else{
                mStockOperationPresentation_MPU= InterfaceGetWarehouseStock.getInstance().getStockOperationPresentation();
            }
        }
        return mStockOperationPresentation_MPU;
    }

    @NonNull
    protected final List<ProductV1Entity> mProductEntities = new ArrayList<>();
    /**
     * Only built in bukupinpai mode; its order decides the order of the left-hand list.
     */
    protected Map<String/*品牌编号*/,String/*品牌名称*/> mBuKuPinPaiKeyAndNameMap;
    @NonNull
    protected final List<SCM05_LesseeTreeEntity> mProductBrandList = new ArrayList<>();
    @NonNull
    protected final List<SCM05_LesseeTreeEntity> mPinPaiXiLieFenLeiList = new ArrayList<>();
    @NonNull
    protected final List<SCM05_LesseeTreeEntity> mSelectedFirstBrandList = new ArrayList<>();
    @NonNull
    protected final ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    /**
     * One map instance given to both the product adapter and whichever brand adapter is active,
     * which is why sortAsync refreshes both lists together.
     */
    protected final Map<String, Integer> mProductBelongKeyAndCountMap = new HashMap<>();
    protected SelectBrandOrSeriseAdapter mSelectPinPaiAdapter;
    protected SelectBuKuPinPaiAdapter mSelectBuKuPinPaiAdapter;

    @Override
    protected void initData() {
        // Dealer control is on only when a dealer ID that is not blank was passed in.
        mSelectedFactoryId = getIntent().getStringExtra(INTENT_KEY_STR_SELECTED_FACTORY_ID);
        mSelectedDealerId = getIntent().getStringExtra(INTENT_KEY_STR_SELECTED_DEALER_ID);
        this.isNeedCtrlByDealerId = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mSelectedDealerId);
        mProductPriceCustomerGroupdIdFinal = getIntent().getStringExtra(INTENT_KEY_STR_CUSTOMER_GROUP_ID_03_PRODUCT_PRICE_FINAL);
        // Loads the candidates, already narrowed to the caller's allowed IDs when such a list was
        // given.
        Collection<? extends ProductV1Entity> productEntities = initData_getProductEntityList_tryLimitByCaller();
        LogEx.d(TAG, "initData_getProductEntityList_tryLimitByCaller.size=",productEntities.size());
        // The flag is true only outside gift-only mode with bukupinpai filtering on. It runs
        // before the copy into mProductEntities, so whatever it does to the collection carries
        // into the list.
        CM01_LesseeCM.isEnableJmlMpSellYp_removeYpProductList(productEntities, !isOnlyShowZengPinMode() && CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai());
        this.mProductEntities.addAll(productEntities);
        // Cleared first so repeated calls cannot append a second copy of the caller's selection.
        this.mSelectedProductSkuAndStatusList.clear();
        ArrayList<String> list = getIntent().getStringArrayListExtra(EXTRA_KEY_STRLST_SELECTED_PRODUCT_SKU_AND_STATUS_LIST);
        if(list!=null && list.size()>0){
            this.mSelectedProductSkuAndStatusList.addAll(list);
        }

        // In only-unselected mode, a product is removed when its SKU plus status appears in the
        // incoming selection. For example, with "A101" passed in, the A1 row with status "01" is
        // dropped. The selection is then emptied, so the page offers only new products and starts
        // with nothing ticked.
        if(isOnlyNoSelectedItems()){
            for (Iterator<ProductV1Entity> it = mProductEntities.iterator(); it.hasNext(); ) {
                ProductV1Entity ProductV1Entity = it.next();
                if (mSelectedProductSkuAndStatusList.contains(ProductV1Entity.getSKU()+ProductV1Entity.getStockSatus())) {
                    it.remove();
                }
            }
            mSelectedProductSkuAndStatusList.clear();
        }

        // Tree mode is used in gift-only mode or when bukupinpai filtering is off. In gift-only
        // mode the gift brand key is the only preselected first brand; otherwise the saved choice
        // from VSfaConfig is used.
        if (isOnlyShowZengPinMode() || !CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai()) {
            SCM05_LesseeTreeEntity.Dao dao = new SCM05_LesseeTreeEntity.Dao(this);
            List<SCM05_LesseeTreeEntity> productBrandList = dao.getPinPaiXiLieFenLeiList();
            if (productBrandList != null && productBrandList.size() > 0) {
                this.mPinPaiXiLieFenLeiList.addAll(productBrandList);
            }

            List<String> selectUsingFirstProductBrandList = isOnlyShowZengPinMode()
                    ? Collections.singletonList(CM01_LesseeCM.getZengPinProductBrandKeyOfJMLMP())
                    : VSfaConfig.getSelectUsingFirstProductBrandList(productBrandList);
            for (SCM05_LesseeTreeEntity productBrandEntity : mPinPaiXiLieFenLeiList) {
                if (selectUsingFirstProductBrandList.contains(productBrandEntity.getNodeKey())) {
                    mSelectedFirstBrandList.add(productBrandEntity);
                }
            }
            initData_PinPai();
        } else { // enableSelectProductFilterByBuKuPinPai
            // Insertion order is kept, so the "" entry meaning all is at position 0, which is the
            // position initView_DefaultAction selects first.
            mBuKuPinPaiKeyAndNameMap = new LinkedHashMap<>();
            mBuKuPinPaiKeyAndNameMap.put("", "全部");
            mBuKuPinPaiKeyAndNameMap.putAll(SCM04_LesseeKey.getKeyValues("bukupinpai"));
        }
    }

    /**
     * Rebuilds the left-hand list from mSelectedFirstBrandList. For example, chosen brands A
     * (children A1, A2) and B (child B1) give [All with children A and B, A1, A2, B1]. In
     * gift-only mode the root carries the gift brand key, so selecting it filters to gifts. It
     * runs again after the brand dialog and on every switch to the product tab.
     */
    protected void initData_PinPai() {
        mProductBrandList.clear();
        SCM05_LesseeTreeEntity startEntity = new SCM05_LesseeTreeEntity();
        startEntity.setNodeName(getString(R.string.label_All));
        if (isOnlyShowZengPinMode()) {
            startEntity.setNodeKey(CM01_LesseeCM.getZengPinProductBrandKeyOfJMLMP());
        }
        List<SCM05_LesseeTreeEntity> JJEntity = startEntity.getChilds();
        if (JJEntity == null) {
            JJEntity = new ArrayList<>();
        }
        for (SCM05_LesseeTreeEntity firstBrand : mSelectedFirstBrandList) {
            JJEntity.add(firstBrand);
            List<SCM05_LesseeTreeEntity> secondBrands = firstBrand.getChilds();
            if (secondBrands != null) {
                mProductBrandList.addAll(secondBrands);
            }
        }
        startEntity.setChilds(JJEntity);
        mProductBrandList.add(0, startEntity);
    }

    /**
     * Types 1, 3, 4 and 20 use the full SKU list, or the rxsb-rule subset in IS_DEV_FOR_JML builds
     * without dual server mode. Types 2, 5, 6, 7 and 18 use stock data. Any other type throws, so
     * a new item type must be added here.
     */
    protected Collection<ProductV1Entity> initData_getProductEntityList(){
        switch (getItemType()){
            case 1:
            case 3:
            case 4:
            case 20:
                if(BuildConfig.IS_DEV_FOR_JML
                        && !VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()){
                    return initData_getProductEntityList_whenTypeIsNormalAnd4RxsbJMLYP();
                }
                return new ProductV1Entity.Dao(this).getAllSkuAndProductEntityList(getCustomerId(), getProductCustomerGroupIdDownloaded());
            case 2:
            case 5:
            case 6:
            case 7:
            case 18:
                // In multi-unit mode each product is expanded into one row per stock status by the
                // method below.
                if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
                    return initData_getProductEntityList_whenTypeIsStockCountAndMultiProductUnitsMode();
                }
                return new ProductV1Entity.Dao(this).getStockProductInfoList(getCustomerId(), getProductCustomerGroupIdDownloaded());
            default:throw new RuntimeException("未知的"+ getItemType());
        }
    }

    /**
     * Example: allowed IDs ["P1"] keep a product whose product ID or big product ID is "P1" and
     * drop the rest. A null list means no limit, while an empty list yields an empty result
     * without loading anything.
     */
    protected Collection<? extends ProductV1Entity> initData_getProductEntityList_tryLimitByCaller() {
        if(!getIntent().hasExtra(EXTRA_KEY_STRLST_COULD_SELECTED_ID_LIST)){ return initData_getProductEntityList(); }
        ArrayList<String> couldSelectProductIdSkuList = getIntent().getStringArrayListExtra(EXTRA_KEY_STRLST_COULD_SELECTED_ID_LIST);
        if(couldSelectProductIdSkuList==null){ return initData_getProductEntityList(); }
        if(couldSelectProductIdSkuList.isEmpty()){
            LogEx.d(TAG, "可选择的产品列表为空!");
            return new ArrayList<>();
        }

        Collection<ProductV1Entity> oldList = initData_getProductEntityList();
        // With nothing loaded there is nothing to narrow, so the loaded value is returned as it
        // is.
        if (oldList == null || oldList.isEmpty()) {
            LogEx.d(TAG, "默认集合为空", "可选择ID集合=",couldSelectProductIdSkuList.size());
            return oldList;
        }

        List<ProductV1Entity> newList = new ArrayList<>();
        for (ProductV1Entity entity : oldList) {
            if (couldSelectProductIdSkuList.contains(entity.getProductID()) ||
                couldSelectProductIdSkuList.contains(entity.getBigProductID())) {
                newList.add(entity);
            }
        }
        LogEx.d(TAG, "从默认集合里筛选出调用者需要的可选择的产品列表" ,
                "oldList.size=",oldList.size(),
                "newList.size=",newList.size(),
                "可选择ID集合=",couldSelectProductIdSkuList.size());
        return newList;
    }
    //JMLYP的手机端提报销量: 仅显示有日薪规则的产品
    protected Collection<ProductV1Entity> initData_getProductEntityList_whenTypeIsNormalAnd4RxsbJMLYP() {
        // The cached map is keyed by unit ID. A product is kept when any unit ID of its SKU is a
        // key in it.
        Map<String, ProductEntity> tidAndProductEntityMap = new ProductEntity.ProductEntityDao(mContext).getTidAndEntity4JML_RXSB_Cached();
        // With no rxsb rules at all, the user gets a toast and an empty list instead of every
        // product.
        if (tidAndProductEntityMap.isEmpty()) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1383));
            LogEx.w(TAG, "initData_getProductEntityList_whenTypeIsNormalAnd4RxsbJMLYP", "JMLYP手机端提报销量需求 一个日薪规则都没有! 将显示空的选择产品列表!");
            return new ArrayList<>();
        }

        List<ProductV1Entity> itemsForShow = new ArrayList<>();
        List<ProductV1Entity> allSkuAndProductList = new ProductV1Entity.Dao(this)
                .getAllSkuAndProductEntityList(getCustomerId(), getProductCustomerGroupIdDownloaded());
        for (ProductV1Entity entity : allSkuAndProductList) {
            Set<String> unitIdList = ProductUnitEntity.Dao.getUnitIdListBySku(entity.getSKU());
            boolean isContainRxsbPlan = false;
            for (String unitId : unitIdList) {
                if (tidAndProductEntityMap.containsKey(unitId)) {
                    isContainRxsbPlan = true;
                    break;
                }
            }
            if (isContainRxsbPlan) {
                itemsForShow.add(entity);
            }
        }

        return itemsForShow;
    }

    /**
     * Applies the same rxsb-rule limit as above, but only under the same build condition; a null
     * map means no limit. Each remaining product then becomes one row per stock status.
     */
    protected List<ProductV1Entity> initData_getProductEntityList_whenTypeIsStockCountAndMultiProductUnitsMode() {
         boolean isEnableJMLRxsbProductLimitMode =
                        BuildConfig.IS_DEV_FOR_JML
                        && !VSfaConfig.getLastLoginEntity().isEnabledDualServerMode();

        Map<String, ProductEntity> tidAndProductEntityMap = isEnableJMLRxsbProductLimitMode
                ? new ProductEntity.ProductEntityDao(mContext).getTidAndEntity4JML_RXSB_Cached()
                : null;

        if (tidAndProductEntityMap != null && tidAndProductEntityMap.isEmpty()) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1383));
            LogEx.w(TAG, "initData_getProductEntityList_whenTypeIsStockCountAndMultiProductUnitsMode", "JMLYP手机端提报销量需求 一个日薪规则都没有! 将显示空的选择产品列表!");
            return new ArrayList<>();
        }

        // The show-no-stock button extra doubles as the switch between the two expansion modes
        // below.
        final boolean isEnableJMLQpshPartMode = isShowFilterNoStockButton();

        List<ProductV1Entity> itemsForShow = new ArrayList<>();
        List<ProductV1Entity> allSkuAndProductList = new ProductV1Entity.Dao(this)
                .getAllSkuAndProductEntityList(getCustomerId(), getProductCustomerGroupIdDownloaded());
        for (ProductV1Entity entity : allSkuAndProductList) {
            if (tidAndProductEntityMap != null) {
                Set<String> unitIdList = ProductUnitEntity.Dao.getUnitIdListBySku(entity.getSKU());
                boolean isContainRxsbPlan = false;
                for (String unitId : unitIdList) {
                    if (tidAndProductEntityMap.containsKey(unitId)) {
                        isContainRxsbPlan = true;
                        break;
                    }
                }
                if (!isContainRxsbPlan) {
                    continue;
                }
            }

            if (isEnableJMLQpshPartMode) {
                // Example with statuses 01 to 04 and stock only in "03": the loaded entity is
                // added once for "01", keeping its own status and whether or not it has stock,
                // plus one copy set to "03".
                for (String statusId : StockStatusEnum.getKeys()) {
                    if ("01".equals(statusId)) {
                        itemsForShow.add(entity);
                    } else {
                        if(!getTemporaryStockOperationPresentationInstance().isHadStock(entity.getSKU(), statusId)){ continue; }
                        ProductV1Entity entity2 = new ProductV1Entity();
                        // The ContentValues copy gives the new row its own values, so setting its
                        // status leaves the loaded entity unchanged.
                        entity2.setValues(new ContentValues(entity.getValues()));
                        entity2.setStockSatus(statusId);
                        itemsForShow.add(entity2);
                    }
                }
            } else {
                // Only statuses with stock produce rows. The loaded entity is reused when its own
                // status matches, compared ignoring case, and copies stand in for the others. A
                // product with no stock in any status disappears.
                for (String statusId : StockStatusEnum.getKeys()) {
                    if(!getTemporaryStockOperationPresentationInstance().isHadStock(entity.getSKU(), statusId)){ continue; }
                    if (statusId.equalsIgnoreCase(entity.getStockSatus())) {
                        itemsForShow.add(entity);
                    } else {
                        ProductV1Entity entity2 = new ProductV1Entity();
                        entity2.setValues(new ContentValues(entity.getValues()));
                        entity2.setStockSatus(statusId);
                        itemsForShow.add(entity2);
                    }
                }
            }
        }

        return itemsForShow;
    }

    /**
     * True for the stock-based item types; initView_FilterOptionsBar shows the status filter bar
     * only then.
     */
    protected boolean initData_isHadStockInfo() {
        switch (getItemType()){
            case 2:
            case 18:
            case 5:
            case 6:
            case 7:
                return true;
            default:
                return false;
        }
    }
    @Override
    protected void initView() {
        // The layout must be set before the sections look up their views. initView_DefaultAction
        // runs last because it may start a search that needs both adapters in place.
        this.setContentView(R.layout.add_select_product_activity);
        initView_TitleBar();
        initView_TabBar();
        initView_SearchBar();
        initView_FilterOptionsBar();
        initView_PinPaiList();
        initView_ProductList();
        findViewById(R.id.btnSave).setOnClickListener(new OnNoRepeatClickListener(this));
        initView_DefaultAction();
    }

    protected void initView_DefaultAction() {
        // In H5 promotion mode, inflating the stub sets up the web page and the promotion tab is
        // checked, which routes through onCheckedChanged. No initial brand search runs here.
        if (PromotionH5Manager.isEnable() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(PromotionH5Manager.getFromModuleCode(this))) {
            ViewStub viewStub = (ViewStub) getView(R.id.layoutWeb);
            viewStub.setOnInflateListener((stub, inflated) -> initView_PromotionH5_initWebLayout(inflated));
            viewStub.setVisibility(View.VISIBLE);
            getRadioButton(R.id.btnPromotion).setVisibility(View.VISIBLE);
            getRadioButton(R.id.btnPromotion).setChecked(true);
        } else {
            // 促销(v132)模式:显示"促销"页签
            if (PromotionManager.isEnableAndHadPromotionAndNeedShow(getCustomerId(), getIntent()))
                getRadioButton(R.id.btnPromotion).setVisibility(View.VISIBLE);
            // Selecting position 0 ("All" or the "" bukupinpai entry) runs the first brand search.
            initView_PinPaiList_onSelectedPinPai(0);
        }
    }

    protected void initView_FilterOptionsBar() {
        // Only stock-based item types get the filter bar; the other types never show the status
        // checkboxes.
        if(!initData_isHadStockInfo()){return;}
        getView(R.id.layoutFilter).setVisibility(View.VISIBLE);
        getCheckBox(R.id.cbNormal).setText(getStockStatusDisplayName("01"));
        getCheckBox(R.id.cbExpiring).setText(getStockStatusDisplayName("03"));
        getCheckBox(R.id.cbOverdue).setText(getStockStatusDisplayName("04"));
        getCheckBox(R.id.cbBroken).setText(getStockStatusDisplayName("02"));
        // Each checkbox owns one status code, so ticking it adds that code to
        // mFilterOptions.SelectedStockStatusList and unticking it removes the code.
        getCheckBox(R.id.cbNormal).setOnCheckedChangeListener(initView_Filter_getOnStatusCheckedChangeListener("01"));
        getCheckBox(R.id.cbExpiring).setOnCheckedChangeListener(initView_Filter_getOnStatusCheckedChangeListener("03"));
        getCheckBox(R.id.cbOverdue).setOnCheckedChangeListener(initView_Filter_getOnStatusCheckedChangeListener("04"));
        getCheckBox(R.id.cbBroken).setOnCheckedChangeListener(initView_Filter_getOnStatusCheckedChangeListener("02"));
        getCheckBox(R.id.ckbShowNoStock).setVisibility(
                isShowFilterNoStockButton()?View.VISIBLE:View.GONE);
        // Like the status boxes, the no-stock toggle goes through the 500 ms debounced filter.
        getCheckBox(R.id.ckbShowNoStock).setOnCheckedChangeListener((buttonView, isChecked) -> {mFilterOptions.ShowNoStock = isChecked;mDebounceHelper4AdapterFilter.invoke();});
        getView(R.id.btnSort).setOnClickListener(v -> onSortClick());
        //页面布局结束后再设置默认状态
        ViewUtils.runOnSizeReady(getView(R.id.layoutFilter), () -> {
            for (String defaultFilterStatus : getDefaultFilterStatusList()) {
                switch (TextUtils.valueOfNoNull(defaultFilterStatus)) {
                    case "01":
                        getCheckBox(R.id.cbNormal).setChecked(true);
                        break;
                    case "03":
                        getCheckBox(R.id.cbExpiring).setChecked(true);
                        break;
                    case "04":
                        getCheckBox(R.id.cbOverdue).setChecked(true);
                        break;
                    case "02":
                        getCheckBox(R.id.cbBroken).setChecked(true);
                        break;
                    default:
                        LogEx.w("getDefaultFilterStatusList4Loading居然不是有效值","status=",defaultFilterStatus);
                        break;
                }
            }
            getCheckBox(R.id.ckbShowNoStock).setChecked(getIntent().getBooleanExtra(EXTRA_KEY_BOL_IS_DEFAULT_FILTER_SHOW_NO_STOCK, false));
            return Boolean.TRUE;
        });
    }

    /**
     * Builds one listener per status code, so each checkbox toggles its own code in the shared
     * set.
     */
    protected CompoundButton.OnCheckedChangeListener initView_Filter_getOnStatusCheckedChangeListener(String statusKey){
        return (buttonView, isChecked) -> {
            if (isChecked) {
                mFilterOptions.SelectedStockStatusList.add(statusKey);
            } else {
                mFilterOptions.SelectedStockStatusList.remove(statusKey);
            }
            mDebounceHelper4AdapterFilter.invoke();
        };
    }

    @NonNull
    protected List<String> getDefaultFilterStatusList() {
        return Arrays.asList("01", "03");//默认选中的筛选状态
    }

    protected void initView_PinPaiList() {
        lsvPinPai = (ListView) findViewById(R.id.lv_condition);
        lsvPinPai.setOnItemClickListener((parent, view1, position, id) -> initView_PinPaiList_onSelectedPinPai(position));
        // The adapter choice mirrors the branch taken in initData. The bukupinpai adapter needs
        // mBuKuPinPaiKeyAndNameMap, which only that branch builds.
        if (!isOnlyShowZengPinMode() && CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai()) {
            mSelectBuKuPinPaiAdapter = new SelectBuKuPinPaiAdapter(this.mContext, mBuKuPinPaiKeyAndNameMap.entrySet());
            mSelectBuKuPinPaiAdapter.setProductBelongKeyAndCountMap(mProductBelongKeyAndCountMap);
            lsvPinPai.setAdapter(mSelectBuKuPinPaiAdapter);
        } else {
            mSelectPinPaiAdapter = new SelectBrandOrSeriseAdapter(this.mContext, mProductBrandList);
            mSelectPinPaiAdapter.setProductBelongKeyAndCountMap(mProductBelongKeyAndCountMap);
            lsvPinPai.setAdapter(mSelectPinPaiAdapter);
        }
    }
    /**
     * Marks the row, then stores its key on the list's tag, which searchBrandProduct and the save
     * check read back. In bukupinpai mode the key is the map key ("" for all). In tree mode it is
     * the key string built by ITreeNode2.NodeUtil.getAllNodeKey for the node.
     */
    protected void initView_PinPaiList_onSelectedPinPai(int position) {
        hideSoftKeyboard();
        if (!isOnlyShowZengPinMode() && CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai()) {
            Map.Entry<String,String> pinPaiEntity = mSelectBuKuPinPaiAdapter.getItem(position);
            // A null entry leaves the previous tag in place, so the search repeats the last brand.
            if (pinPaiEntity != null) {
                mSelectBuKuPinPaiAdapter.setSelectedKey(pinPaiEntity.getKey());
                mSelectBuKuPinPaiAdapter.refresh();
                lsvPinPai.setTag(pinPaiEntity.getKey());
            }
        } else {
            mSelectPinPaiAdapter.setSelected(position);
            mSelectPinPaiAdapter.refresh();
            SCM05_LesseeTreeEntity pinPaiEntity = mSelectPinPaiAdapter.getItem(position);
            lsvPinPai.setTag(ITreeNode2.NodeUtil.getAllNodeKey(pinPaiEntity));
        }
        searchBrandProduct();
    }
    /**
     * The adapter gets the shared selection list and count map by reference, so its ticks and
     * counts are seen here.
     */
    protected void initView_ProductList() {
        mAdapter = initView_getSelectProductAdapter();
        mAdapter.setCustomerId(getCustomerId());

        mAdapter.setSelectedProductSkuAndStatusList(mSelectedProductSkuAndStatusList);

        mAdapter.setProductPriceCustomerGroupdIdFinal(mProductPriceCustomerGroupdIdFinal);

        mAdapter.setProductBelongKeyAndCountMap(mProductBelongKeyAndCountMap);

        // Factory filtering is applied only in IS_DEV_FOR_JMLMF builds and only for a JXS
        // customer.
        if (BuildConfig.IS_DEV_FOR_JMLMF && isJXS()) {
            mAdapter.setIsJXS(true);
            mAdapter.setSelectedFactoryId(mSelectedFactoryId);
        }
        // Dealer filtering needs both config switches on; isNeedCtrlByDealerId is already set from
        // the dealer extra in initData.
        if(CM01_LesseeCM.isNeedSelectDealer4Order() && CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer()){//如果使用了按经销商管理的订单的需求，则启动经销商筛选。
            mAdapter.setIsNeedCtrlByDealerId(isNeedCtrlByDealerId);
            mAdapter.setSelectedDealerId(mSelectedDealerId);
            mAdapter.setProductCustomerGroupdIdFinal(getProductCustomerGroupdIdFinal());
        }
        if (!isOnlyShowZengPinMode() && CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai()) {
            mAdapter.setSkuAndF12Map(CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai_getSkuAndF12Map());
        }
        getListView(R.id.lv_product).setAdapter(mAdapter);
    }
    /**
     * Runs from the stub's inflate callback. It builds the launch URL from the web service path,
     * customer ID, module code and order date. The bridge's setResultOkAndFinish returns the same
     * result as save, wrapped by PromotionH5Manager. Any exception is logged and the page stays
     * without web content.
     */
    private void initView_PromotionH5_initWebLayout(View contentView) {
        try {
            mWebLayout = contentView.findViewById(R.id.webLayout);
            new WebLayoutConfig(this, mWebLayout)
                    .setLaunchUrl(ServerConfig.getWebServiceUrl(
                            "/H5/Module/EShop/EShopV2.dist/#/pages/app/promotionListApp",
                            getCustomerId())
                            + "&FromModule=" + PromotionH5Manager.getFromModuleCode(SelectProductActivity.this)
                            + "&OrderDate=" + PromotionH5Manager.getOrderDate(SelectProductActivity.this))
                    .setDefaultWebJavascriptBridge(new PromotionH5JavascriptBridgeOuter(this, mWebLayout, PromotionH5Manager.getWorktemplateId(this)) {
                        @JavascriptInterface
                        public void setResultOkAndFinish() {
                            SelectProductActivity.this.setResult(RESULT_OK, PromotionH5Manager.getResultOkIntent(onSave_getIntent()));
                            SelectProductActivity.this.finish();
                        }
                    })
                    .init();
            mWebLayout.loadDefaultUrlOnce();
        } catch (Exception e) {
            LogEx.e(TAG, "initView_PromotionH5_initWebLayout", e);
        }
    }

    /**
     * Checkbox changes call invoke on this helper instead of filtering directly. The null check
     * covers calls that arrive before initView_ProductList has built the adapter. A finished
     * filter triggers sortAsync.
     */
    protected final DebounceHelper mDebounceHelper4AdapterFilter = new DebounceHelper(500, new Runnable() {
        @Override
        public void run() {
            if(mAdapter!=null){
                mAdapter.filter(mFilterOptions, result -> {
                    sortAsync();
                });
            }
        }
    });

    @NonNull
    protected final TextWatcher mSearchTextWatch = new DebounceHelper.TextWatcherEx() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChangedEx(Editable s) {
            btnSearch.setChecked(true);
            searchAllProduct();
        }
    };
    protected void initView_SearchBar() {
        // The scan button's click goes to onClick, which starts the QR scanner and feeds the
        // scanned text back through onActivityResult.
        this.findViewById(R.id.btnScanCode).setOnClickListener(new OnNoRepeatClickListener(this));

        this.edtKeyWord = (EditText) this.findViewById(R.id.edt_keywork);
        this.edtKeyWord.addTextChangedListener(mSearchTextWatch);
        this.btnSelectBrand = (Button) findViewById(R.id.btnSelectBrand);
        // The brand button is hidden in gift-only and bukupinpai modes, because both use a fixed
        // left-hand list.
        this.btnSelectBrand.setVisibility(isOnlyShowZengPinMode() || CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai() ? View.GONE: View.VISIBLE);
        this.btnSelectBrand.setOnClickListener(new OnNoRepeatClickListener(this));
    }
    protected void initView_TabBar() {
        this.findViewById(R.id.btnFavorite).setVisibility(View.VISIBLE);

        // The gift tab is hidden in IS_DEV_FOR_JMLMP and IS_DEV_FOR_JMLMP_JXS builds.
        if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
            findViewById(R.id.btnGift).setVisibility(View.GONE);
        }

        this.btnSearch = (RadioButton) this.findViewById(R.id.btnSearch);
        ((RadioGroup) this.findViewById(R.id.radioGroup1)).setOnCheckedChangeListener(this);
    }

    protected void initView_TitleBar() {
        this.findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));

        // Gift-only mode (item type 6) gets its own title string instead of the add-product title.
        if (isOnlyShowZengPinMode()) {
            ((TextView) this.findViewById(R.id.txvTitle)).setText(TextUtils.getString(R.string.z2157));
        } else {
            ((TextView) this.findViewById(R.id.txvTitle)).setText(R.string.label_text_AddProduct);
        }
    }
    protected boolean isShowPromotion() {
        return getIntent().getBooleanExtra(INTENT_KEY_SHOW_PROMOTION, false);
    }
    /**
     * Besides showing the no-stock checkbox, this flag switches the multi-unit stock list into its
     * "01"-always mode.
     */
    protected boolean isShowFilterNoStockButton() {
        return getIntent().getBooleanExtra(EXTRA_KEY_BOL_IS_SHOW_FILTER_SHOW_NO_STOCK_BUTTON, false);
    }
    /**
     * Defaults to true for item types 2, 3, 5, 6 and 7 and false otherwise; the caller can
     * override either way with the extra.
     */
    protected boolean isOnlyNoSelectedItems(){ //只显示未选中的项
        switch (getItemType()){
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                return getIntent().getBooleanExtra("只显示未选中的项",true);
            default:
                return getIntent().getBooleanExtra("只显示未选中的项",false);
        }
    }
    /**
     * Cache with three states: -1 not looked up yet, 1 a JXS customer, 0 not one.
     */
    protected int isJXS = -1;
    protected boolean isJXS() {
        if (this.isJXS == -1) {
            this.isJXS = CustomerEntity.CustomerDao.isJXS(getCustomerId()) ? 1 : 0;
        }
        return this.isJXS == 1;
    }

    /**
     * Protected so a subclass can supply its own adapter, built over mProductEntities.
     */
    protected SelectProductAdapter initView_getSelectProductAdapter(){
        return new SelectProductAdapter(this, mProductEntities, getItemType(), isShowPromotion());
    }

    protected boolean isOnlyShowZengPinMode() {
        if (mIsOnlyShowZengPinMode == null) {
            // Item type 6 means gift-only mode; the result is cached in mIsOnlyShowZengPinMode.
            mIsOnlyShowZengPinMode = getItemType() == 6; // 只显示赠品的页面
        }
        return mIsOnlyShowZengPinMode;
    }

    protected boolean isNeedCtrlByDealerId;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful H5 promotion result takes priority. It returns the normal save result and
        // finishes before any scan handling.
        if (PromotionH5Manager.isEnable() && PromotionH5Manager.isActivityResultOk(resultCode, data)) {
            setResult(RESULT_OK, PromotionH5Manager.getResultOkIntent(onSave_getIntent()));
            finish();
            return;
        }
        String result = QrScanHelper.onResult(requestCode, resultCode, data);
        // A null result means QrScanHelper found no scan text for this request, so nothing
        // changes.
        if (result == null) {
            return;
        }
        // Setting the text fires the keyword watcher, which switches to the search tab and
        // searches for the scanned code. The cursor is then moved to the end.
        this.edtKeyWord.setText(result);
        edtKeyWord.setSelection(edtKeyWord.getText().toString().length());
    }

    @Override
    public void onBackPressed() {
        // Leaving through this dialog finishes without setResult, so the caller gets the
        // activity's default canceled result and no selection.
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_warning_infomation)
                .setMessage(R.string.label_info_ExitWarningMsg)
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        SelectProductActivity.this.finish();
                    }
                })
                .show();
    }

    /**
     * Sets favorite, product type and belong key and clears the keyword. The stock statuses,
     * no-stock flag and OnlyShowSelected stay as they were.
     */
    protected void search(boolean isOnlyShowFavorite, String productTypeKey, String belongKey) {
        mFilterOptions.OnlyShowFavorite = isOnlyShowFavorite;
        mFilterOptions.ProductBelongKey = belongKey;
        mFilterOptions.ProductTypeKey = productTypeKey;
        mAdapter.filter(mFilterOptions.setSearchText(null), result -> {
            sortAsync();
        });
    }
    protected void searchAllProduct() {
        // The waiting dialog is hidden in the filter callback, before sorting starts.
        showWaitingDialog(R.string.info_searching);
        mFilterOptions.OnlyShowFavorite = false;
        if (isOnlyShowZengPinMode()) {
            // In gift-only mode the left list is always the tree adapter, so its root node limits
            // the search to gifts. Otherwise the search spans every belong key.
            SCM05_LesseeTreeEntity zengPinItem = this.mSelectPinPaiAdapter.getItem(0);
            mFilterOptions.ProductBelongKey = ITreeNode2.NodeUtil.getAllNodeKey(zengPinItem);
        } else {
            mFilterOptions.ProductBelongKey = null;
        }
        mFilterOptions.ProductTypeKey = null;
        mAdapter.filter(mFilterOptions.setSearchText(edtKeyWord.getText()), result -> {
            hideWaitingDialog();
            sortAsync();
        });
    }
    protected void searchBrandProduct() {
        // Uses product type "01" and the key stored on the list's tag, "" when no tag is set.
        search(false, "01", TextUtils.valueOfNoNull(lsvPinPai.getTag()));
    }
    protected void searchFavoriteProduct() {
        search(true, null, null);
    }
    protected void searchGiftProduct() {
        // Gift products are product type "02", across every brand.
        search(false, "02", null);
    }


    /**
     * Offers three sort orders with the saved one preselected, matched by key. A choice is saved
     * to VSfaConfig, shown on the sort button and applied at once; a dismissed dialog (null item)
     * changes nothing.
     */
    protected void onSortClick() {
        MessageUtils.showSingleChoiceListDialog(
                mActivity,
                TextUtils.getString(R.string.info_select_sort_type),
                Arrays.asList(
                        SortTypeHelper.SORT_BY_DEFAULT,
                        SortTypeHelper.SORT_BY_STOCK_STATUS,
                        SortTypeHelper.SORT_BY_NAME),
                new KeyValueEntity(VSfaConfig.getSortTypeKey4SelectProduct(), ""),
                (item1, item2) -> item1.getKey().equals(item2.getKey()),
                item -> {
                    if(item==null){return;}
                    getTextView(R.id.btnSort).setText(SortTypeHelper.getShortSortTypeName(item.getValue()));
                    VSfaConfig.setSortTypeKey4SelectProduct(item.getKey());
                    sortAsync();
                });
    }
    protected void sortAsync(){
        List<ProductV1Entity> oldLst = mAdapter.getItems();
        // With nothing to sort, both lists are just refreshed so the counts and the empty list
        // still redraw.
        if(oldLst==null || oldLst.isEmpty()){
            ((BaseAdapterEx)lsvPinPai.getAdapter()).refresh();
            mAdapter.refresh();
            return;
        }
        final String sortTypeKey = VSfaConfig.getSortTypeKey4SelectProduct();
        new ParallelAsyncTask4CpuWithDialog(this, SortTypeHelper.getSortTypeName(sortTypeKey)) {
            // Filled on first use within one sort, so the status query runs at most once per sort.
            ArrayList<String> mStatusKeyList = null;
            @Override
            protected Boolean doInBackground_ProcessIt() {
                List<ProductV1Entity> items = mAdapter.getItems();
                if(items==null || items.isEmpty()){return false;}
                ArrayList<ProductV1Entity> list = new ArrayList<>(items);
                // The sort works on copies of the adapter's current and original items, leaving
                // the adapter's lists alone during the background sort.
                List<ProductV1Entity> originalItems = (mAdapter.getOriginaItems()==null || mAdapter.getOriginaItems().isEmpty())?null:new ArrayList<>(mAdapter.getOriginaItems());
                Collections.sort(list, (item,教学) -> {
                    // Rows are compared by SKU plus status. Any ticked row sorts after every
                    // unticked row before the chosen order applies. For example, with "A101"
                    // ticked, the A1/"01" row moves below the unticked rows.
                    boolean isSelected = mAdapter.getSelectedProductSkuAndStatusList().contains(item.getSKU()+item.getStockSatus());
                    boolean isSelectedJx = mAdapter.getSelectedProductSkuAndStatusList().contains(教学.getSKU()+教学.getStockSatus());
                    if(isSelected != isSelectedJx){return isSelected?1:-1;}//选中状态始终按照已选择在下面的显示
                    switch (sortTypeKey){
                        case "Name":
                            return String.CASE_INSENSITIVE_ORDER.compare(item.getProductName(), 教学.getProductName());
                        case "Default":
                            // "Default" restores the order of the adapter's original items.
                            // indexOf gives -1 for a row not found, which places it first within
                            // its group.
                            if(originalItems==null){return 0;}
                            int index1 = originalItems.indexOf(item);
                            int index2 = originalItems.indexOf(教学);
                            return Integer.compare(index1, index2);
                        case "StockStatus":
                            if(mStatusKeyList==null){
                                // Status order follows the keys returned by the stock-status
                                // query. Ties are broken by product name, ignoring case.
                                mStatusKeyList = new ArrayList<>(DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys)).keySet());
                            }
                            int stockStatus = Integer.compare(mStatusKeyList.indexOf(item.getStockSatus()), mStatusKeyList.indexOf(教学.getStockSatus()));
                            return stockStatus != 0 ? stockStatus : String.CASE_INSENSITIVE_ORDER.compare(item.getProductName(), 教学.getProductName());
                        default:
                            // An unknown sort key compares every pair as equal; Collections.sort
                            // is stable, so the current order stays.
                            return 0;
                    }
                });
                // The sorted items are set and both list adapters are refreshed through
                // publishProgress, which runs on the UI thread. The brand adapter is refreshed too
                // because both share the belong-key count map.
                publishProgress(() -> {
                    mAdapter.setItems(list);
                    ((BaseAdapterEx)lsvPinPai.getAdapter()).refresh();
                    mAdapter.refresh();
                });
                return null;
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        hideSoftKeyboard();
        int id = v.getId();
        if (id == R.id.btnScanCode) {
            QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);
        } else if (id == R.id.btnSave) {
            // When WoShouManager is on and the caller passed CouldSelectProductBelongKeyList, the
            // current left-list key is checked against it. In bukupinpai mode the key is first
            // mapped with WoShouManager.getBelongKeyByF12. A match shows a message naming that
            // belong, and its OK button still returns the result and finishes.
            if (WoShouManager.isEnable()) {
                ArrayList<String> couldSelectN4Index = getIntent().getStringArrayListExtra("CouldSelectProductBelongKeyList");
                if (couldSelectN4Index != null && !couldSelectN4Index.isEmpty() ) {
                    String belongKey = (!isOnlyShowZengPinMode() && CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai()) ? WoShouManager.getBelongKeyByF12(TextUtils.valueOfNoNull(lsvPinPai.getTag())) : TextUtils.valueOfNoNull(lsvPinPai.getTag());
                    if (couldSelectN4Index.contains(belongKey)) {
                        MessageUtils.showOkMessageBox(
                                this,
                                "",
                                String.format("需要在【握手单据】里才能录入“%s”", new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance()).getBelongNameByBelongKey(belongKey)),
                                new OnNoRepeatDialogClickListener() {
                                    @Override
                                    protected void onClickEx(DialogInterface dialog, int which) {
                                        setResult(RESULT_OK, onSave_getIntent());
                                        SelectProductActivity.this.finish();
                                    }
                                });
                        return;
                    }
                }
            }
            // Normal save returns the selection and closes the page.
            setResult(RESULT_OK, onSave_getIntent());
            finish();
        } else if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnSelectBrand) {
            // Offers every first-level brand with the current choice ticked. The answer replaces
            // mSelectedFirstBrandList, a null answer meaning none, and is saved to VSfaConfig. The
            // tree is then rebuilt and a click on row 0 is simulated, which reselects "All" and
            // reruns the brand search.
            MessageUtils.showMultiChoiceListDialog(
                    this,
                    getString(R.string.text_info_choosePinpai),
                    mPinPaiXiLieFenLeiList,
                    mSelectedFirstBrandList,
                    (item,entry)-> item.getNodeKey().equals(entry.getNodeKey()),
                    lst -> {
                        mSelectedFirstBrandList.clear();
                        List<String> selectUsingFirstProductBrandList = new ArrayList<>();
                        if (lst != null) {
                            mSelectedFirstBrandList.addAll(lst);
                        }
                        for (SCM05_LesseeTreeEntity item : mSelectedFirstBrandList) {
                            selectUsingFirstProductBrandList.add(item.getNodeKey());
                        }
                        VSfaConfig.setSelectUsingFirstProductBrandList(selectUsingFirstProductBrandList);
                        initData_PinPai();
                        lsvPinPai.performItemClick(
                                mSelectPinPaiAdapter.getView(0, null, null),
                                0,
                                mSelectPinPaiAdapter.getItemId(0));
                    }
            );
        }
    }

    /**
     * Always carries the adapter's SKU-plus-status selection. The promotion map is added only when
     * promotions are enabled and shown. Editor models are added only in select-and-edit mode, and
     * only for the first editor that can start, checked in the order sell, return sales, exchange.
     */
    protected Intent onSave_getIntent() {
        Intent itemIntentForResult = new Intent();
        itemIntentForResult.putStringArrayListExtra(EXTRA_KEY_STRLST_SELECTED_PRODUCT_SKU_AND_STATUS_LIST, mAdapter.getSelectedProductSkuAndStatusList());
        if (PromotionManager.isEnableAndHadPromotionAndNeedShow(getCustomerId(), getIntent()))
            itemIntentForResult.putExtra(PromotionManager.EXTRA_KEY_MAP_MS_531_ID_AND_NEED_SAVE_DATA_MODEL, getAdapterOfPromotion().getMs531IdAndSaveDataModelMap());

        if (CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
            if (SellEditorDialog.isEnableStart(getIntent())) {
                SellEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(itemIntentForResult, mAdapter.getSelectedSkuAndSellEditorSkuStatusModelListMap());
            } else if (ReturnSalesPriceCountEditorDialog.isEnableStart(getIntent())) {
                ReturnSalesPriceCountEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(itemIntentForResult, mAdapter.getSelectedSkuAndReturnSalesStockStatusModelListMap());
            } else if (ExchangeProductCountEditorDialog.isEnableStart(getIntent())) {
                ExchangeProductCountEditorDialog.SelectedSkuAndRecycleModelListMap_put2Intent(itemIntentForResult, mAdapter.getSelectedSkuAndRecycleModelListMap());
            }
        }
        return itemIntentForResult;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // In H5 mode the promotion tab hides the list layout and reloads the web page. Otherwise
        // it hides the title, filter bar and brand list, saving the filter bar's visibility first,
        // and shows the promotion adapter. Either way no product search runs.
        if (checkedId == R.id.btnPromotion) {
            hideSoftKeyboard();
            if (PromotionH5Manager.isEnable()) {
                getView(R.id.layoutList).setVisibility(View.GONE);
                if (mWebLayout != null) {
                    mWebLayout.setVisibility(View.VISIBLE);
                    mWebLayout.reload();
                }
            } else {
                getView(R.id.titleView).setVisibility(View.GONE);
                mLayoutFilterVisibilityBeforePromotion = getView(R.id.layoutFilter).getVisibility();
                getView(R.id.layoutFilter).setVisibility(View.GONE);
                lsvPinPai.setVisibility(View.GONE);
                getListView(R.id.lv_product).setAdapter(getAdapterOfPromotion());
            }
            return;
        }
        // Every other tab first undoes the promotion view: list layout back, web page hidden,
        // product adapter restored and the filter bar's saved visibility reapplied.
        if (PromotionH5Manager.isEnable()) {
            getView(R.id.layoutList).setVisibility(View.VISIBLE);
            if (mWebLayout != null) {
                mWebLayout.setVisibility(View.GONE);
            }
        }
        getListView(R.id.lv_product).setAdapter(mAdapter);
        getView(R.id.titleView).setVisibility(View.VISIBLE);
        if (mLayoutFilterVisibilityBeforePromotion != null) getView(R.id.layoutFilter).setVisibility(mLayoutFilterVisibilityBeforePromotion);
        // Only the result tab lists the ticked products alone; every other tab drops that filter.
        mFilterOptions.OnlyShowSelected = checkedId == R.id.btnResult;
        // The keyword is cleared with the watcher detached so clearing does not start a full
        // search. The brand button regains its primary style, text and click handler, which the
        // favorite tab replaces. The tree is rebuilt and the last chosen brand searched again.
        if (checkedId == R.id.btnProduct) {
            hideSoftKeyboard();
            edtKeyWord.removeTextChangedListener(this.mSearchTextWatch);
            edtKeyWord.setText(null);
            edtKeyWord.addTextChangedListener(this.mSearchTextWatch);
            btnSelectBrand.setVisibility(isOnlyShowZengPinMode() || CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai() ? View.GONE : View.VISIBLE);
            btnSelectBrand.setTextColor(ResourceUtils.getColorStateList(R.color.other_button_text_color_selector_primary));
            btnSelectBrand.setBackgroundResource(R.drawable.other_button_bg_selector_primary);
            btnSelectBrand.setText(R.string.text_info_choosePinpai);
            btnSelectBrand.setOnClickListener(new OnNoRepeatClickListener(this));
            lsvPinPai.setVisibility(View.VISIBLE);
            initData_PinPai();
            searchBrandProduct();
        } else if (checkedId == R.id.btnFavorite) {
            hideSoftKeyboard();
            lsvPinPai.setVisibility(View.GONE);
            btnSelectBrand.setVisibility(View.VISIBLE);
            btnSelectBrand.setTextColor(ResourceUtils.getColorStateList(R.color.other_button_text_color_selector_secondary));
            btnSelectBrand.setBackgroundResource(R.drawable.other_button_bg_selector_secondary);
            btnSelectBrand.setOnClickListener(new OnNoRepeatClickListener(0, v -> {
                mAdapter.onSelectAllClick();
                boolean selectedAll = mAdapter.isHadSelectedAll();
                ToastEx.show(getString(selectedAll ? R.string.info_select_all_finished : R.string.info_un_selected_all_finished));
                btnSelectBrand.setText(TextUtils.getString(selectedAll ? R.string.z6103 : R.string.s1122));
            }));
            searchFavoriteProduct();
            btnSelectBrand.setText(TextUtils.getString(mAdapter.isHadSelectedAll() ? R.string.z6103 : R.string.s1122));
        } else if (checkedId == R.id.btnGift) {
            hideSoftKeyboard();

            edtKeyWord.removeTextChangedListener(this.mSearchTextWatch);
            edtKeyWord.setText(null);
            edtKeyWord.addTextChangedListener(this.mSearchTextWatch);

            lsvPinPai.setVisibility(View.GONE);
            btnSelectBrand.setVisibility(View.GONE);
            searchGiftProduct();
        } else if (checkedId == R.id.btnSearch) {
            lsvPinPai.setVisibility(View.GONE);
            btnSelectBrand.setVisibility(View.GONE);
            searchAllProduct();
        } else if (checkedId == R.id.btnResult) {
            hideSoftKeyboard();
            lsvPinPai.setVisibility(View.GONE);
            btnSelectBrand.setVisibility(View.GONE);
            search(false, null, null);
        }
    }
}
