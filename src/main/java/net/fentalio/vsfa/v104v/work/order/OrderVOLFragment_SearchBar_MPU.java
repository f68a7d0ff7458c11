/*
 * Turns products picked from a text search, a barcode scan or a product-picker screen into order
 * detail rows inside one sell group. Every path funnels into the sell group and into a list of
 * SKU-plus-stock-status keys that the caller passes in and shares. New rows are inserted at the
 * top, then the fragment regroups its list and is told what was added. initView_SearchBar has to
 * run before the other view methods, because it binds the search box and result panel they use.
 * The host has to forward onActivityResult so that scan results and picker results arrive here.
 */
package net.fentalio.vsfa.v104v.work.order;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity_VOL_Order;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.WebApi4CouldSelectProduct;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouManager;

public class OrderVOLFragment_SearchBar_MPU {
    /**
     * Request code for the QR/barcode scanner. onActivityResult routes it to onBarCodeScanned, so
     * the two must stay in step.
     */
    private static final int INTENT_BAR_CODE_NUM = 20000;
    private final OrderVOLFragment_MPU mFragment;
    private final SellGroupEntity_MPU sellGroupEntity;
    /**
     * Shared with the caller and never copied: each key is the SKU followed directly by a
     * two-character stock status, e.g. "ABC123" + "01" gives "ABC12301". add(List) splits keys at
     * length minus two, so this layout is required.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList;
    /**
     * Remembers the last scanned SKU (key) and the stock status chosen for it (value), so scanning
     * the same SKU again reuses that status without asking.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity();

    public OrderVOLFragment_SearchBar_MPU(@NonNull OrderVOLFragment_MPU fragment,
                                          @NonNull SellGroupEntity_MPU sellGroupEntity,
                                          @NonNull ArrayList<String> selectedProductSkuAndStatusList) {
        mFragment = fragment;
        this.sellGroupEntity = sellGroupEntity;
        mSelectedProductSkuAndStatusList = selectedProductSkuAndStatusList;
    }

    /**
     * Empty or null input returns before the search box is reset. Each entity gets its key
     * recorded, and a fresh detail row with one use-type child is inserted at index 0. Entities
     * therefore end up in reverse order, and the one passed last is the row handed to
     * onAddSellProductCompleted. The success toast names the product only when exactly one entity
     * was added.
     */
    public void add(ProductSKUStockEntity... entities) {
        if(entities==null || entities.length == 0){
            return;
        }
        resetInputArea();
        Set<String> needRefreshProductUnitSet = new HashSet<>();
        OrderDetailProductEntity_MPU needOrderDetailProductEntity = null;
        for (ProductSKUStockEntity element : entities) {
            mSelectedProductSkuAndStatusList.add(element.getSKU()+element.getStockStatus());
            sellGroupEntity.addSubItem(0,needOrderDetailProductEntity = getNeedAddOrderDetailProductEntity(element));
            needRefreshProductUnitSet.addAll(ProductUnitEntity.Dao.getUnitIdListBySku(element.getSKU()));
        }
        // Regroup only after every row is inserted, so grouping runs once per batch and not once
        // per item.
        mFragment.mShowByProductBelongMode.groupByBelongName();
        mFragment.onAddSellProductCompleted(needOrderDetailProductEntity);
        if(entities.length == 1) {
            ToastEx.showLong(TextUtils.getString(R.string.info_add_success, entities[0].getSKUName()));
        }
    }

    /**
     * Decodes SKU+status keys back into entities and hands them to the varargs add. For
     * "ABC12301", sku is "ABC123" and status is "01". SKUs missing from the fragment's product map
     * are dropped without notice. If every key is dropped, the empty array makes the varargs add
     * return at once.
     */
    private void add(List<String> selectProductList) {
        if (selectProductList == null || selectProductList.isEmpty()) {
            return;
        }
        List<ProductSKUStockEntity> productEntityList = new ArrayList<>(selectProductList.size());
        for (String selectProduct : selectProductList) {
            String sku = selectProduct.substring(0, selectProduct.length() - 2);
            String stockStatus = selectProduct.substring(selectProduct.length() - 2);
            ProductSKUEntity productSKUEntity = mFragment.getProductSkuAndProductEntityMap().get(sku);
            if (productSKUEntity == null) {
                continue;
            }
            productEntityList.add(new ProductSKUStockEntity(productSKUEntity, stockStatus));
        }
        add(productEntityList.toArray(new ProductSKUStockEntity[0]));
    }

    /**
     * Searches for the detail row whose key equals skuAndStockStatus, then its use-type child with
     * useTypeKey, then the unit whose product ID matches. It adds count to that unit's current
     * quantity, so a stored 3 with count 1 becomes 4. It shows a toast with the new total and
     * returns the row. It returns null when no row matches. It also returns null once the first
     * matching use-type child has no unit with that product ID, because later use-type children
     * are not checked.
     */
    private MultiItemEntity addProductUnitCount(String skuAndStockStatus, String useTypeKey, String productID, int count) {
        List<OrderDetailProductEntity_MPU> orderDetails = sellGroupEntity.getSubItems();
        int productCountPlus = count;
        if (orderDetails == null || orderDetails.isEmpty()) {
            return null;
        } else {
            for (OrderDetailProductEntity_MPU orderDetailProductEntity : orderDetails) {
                if(orderDetailProductEntity == null){continue;}
                if (!orderDetailProductEntity.getSKUAndStatusAsKey().equals(skuAndStockStatus)) {
                    continue;
                }
                List<OrderUseTypeDetailProduct_MPU> useTypeDetails = orderDetailProductEntity.getSubItems();
                if (useTypeDetails == null || useTypeDetails.isEmpty()) {
                    continue;
                }
                for (OrderUseTypeDetailProduct_MPU useTypeDetail : useTypeDetails) {
                    if (!android.text.TextUtils.equals(useTypeDetail.getUseTypeKey(), useTypeKey)) {
                        continue;
                    }
                    List<ProductUnit> productUnits = useTypeDetail.getUnits();
                    if (productUnits.isEmpty()) {
                        continue;
                    }
                    for (ProductUnit productUnit : productUnits) {
                        if (!android.text.TextUtils.equals(productUnit.getProductID(), productID)) {
                            continue;
                        }
                        productCountPlus += productUnit.getProductCountAsInt();
                        productUnit.setProductCount(productCountPlus);
                        ToastEx.showLong(String.format(TextUtils.getString(R.string.p1020),productUnit.getProductName(),productUnit.getProductUnit(),productCountPlus));
                        return orderDetailProductEntity;
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Builds a new detail row priced for the fragment's customer and price group, and gives it
     * exactly one use-type child so the row is never empty.
     */
    @NonNull
    private OrderDetailProductEntity_MPU getNeedAddOrderDetailProductEntity(ProductSKUStockEntity skuEntity) {
        OrderDetailProductEntity_MPU bigOrderDetailProductEntity;
        bigOrderDetailProductEntity = OrderDetailProductEntity_MPU.newInstance4VOL(skuEntity, skuEntity.getStockStatus()
                , mFragment.getCustomerID(), mFragment.getProductPriceCustomerGroupdIdFinal());
        bigOrderDetailProductEntity.addSubItem(getNeedAddOrderUseTypeDetailProduct(bigOrderDetailProductEntity));
        return bigOrderDetailProductEntity;
    }

    /**
     * The ternaries are checked in order, so a gift product gets "02" even when its stock status
     * would also qualify for "09" or "05". Stock status "03" maps to "09" only while
     * OrderVOLUseTypeHelper is enabled.
     */
    @NonNull
    private OrderUseTypeDetailProduct_MPU getNeedAddOrderUseTypeDetailProduct(OrderDetailProductEntity_MPU bigOrderDetailProductEntity) {
        // use type: "02" gift, "09" special price, "05" prize redemption, otherwise "01"
        return OrderUseTypeDetailProduct_MPU.newInstance4VOL(
                bigOrderDetailProductEntity.isGiftProductType() ? "02" :
                OrderVOLStockStatusHelper.isStockStatusOfTeJia(bigOrderDetailProductEntity.getStockStatus())
                        || (OrderVOLUseTypeHelper.isEnable()
                        &&("03".equals(bigOrderDetailProductEntity.getStockStatus()))) ? "09" :
                        OrderVOLStockStatusHelper.isStockStatusOfDuiJiang(bigOrderDetailProductEntity.getStockStatus())?"05"
                        : "01"
                , bigOrderDetailProductEntity, mFragment.getCustomerID());
    }

    /**
     * Used only by updateSelectedProduct to delete deselected rows. While it is unset, those
     * deletions are skipped.
     */
    private OrderVOLAdapter_MPU mListAdapter;

    private EditText edSearch;
    private View rlSearchResult;


    /**
     * Created at the end of initView_SearchBar with no items. Callers that may run earlier, such
     * as the focus listener and setSearchResultAdapterOriginalItems, check it for null.
     */
    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    /**
     * Debounced watcher: typing ends up in onSearch. onSearch and resetInputArea detach it before
     * changing the text, so their own setText calls do not start another search.
     */
    private final DebounceHelper.TextWatcherEx mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
        @Override
        public void afterTextChangedEx(Editable s) {
            onSearch(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * Lists the stock statuses the SKU can still be ordered in, from the per-customer quantity map
     * keyed by product ID plus status. A status qualifies if any unit of the SKU has a value of -1
     * or a positive number, and the SKU+status key is not already in the given selection.
     * selectedStatusSet makes each status appear once, even when several units qualify. For
     * example, "P1"+"01" mapping to "5" offers "01", while a value of "0" does not. A null
     * selection means no status is excluded for being selected.
     */
    private List<KeyValueEntity> getValidStockStatusList(String skuItemId, @Nullable List<String> selectedProductSkuAndStatusList) {
        List<KeyValueEntity> canSelectStatusList = new ArrayList<>();
        Set<String> selectedStatusSet = new HashSet<>();
        Map<String, String> productIDStatusAndCountMap = OrderVOLPriceManager.getProductIDStatusAndCountMap(mFragment.getCustomerID());
        for (String productIDItem : ProductUnitEntity.Dao.getUnitIdListBySku(skuItemId)){
            for (String statusKey: StockStatusEnum.getKeys()) {
                if (!selectedStatusSet.contains(statusKey)) {
                    if ((selectedProductSkuAndStatusList == null || selectedProductSkuAndStatusList.size() <= 0 || (!selectedProductSkuAndStatusList.contains(skuItemId + statusKey)))) {
                        // -2 is the fallback when the map has no entry. It lies outside the
                        // accepted values (-1 or above zero), so such a status is not offered.
                        int defaultValue = -2;
                        int per = Utils.obj2int(productIDStatusAndCountMap.get(productIDItem+statusKey),defaultValue);
                        if(per == -1 || per > 0){
                            selectedStatusSet.add(statusKey);
                            KeyValueEntity kv = new KeyValueEntity(statusKey, OrderVOLStockStatusHelper.getNewStockStatusDisplayName(statusKey));
                            canSelectStatusList.add(kv);
                        }
                    }
                }
            }
        }

        return canSelectStatusList;
    }

    /**
     * Binds the scan button, search box, add-product button and result list. It assigns edSearch
     * and rlSearchResult, which onBack, onSearch and resetInputArea read without a null check.
     */
    public void initView_SearchBar(View rootView) {
        ScanHelper.initScanButton(mFragment.getContext(), rootView.findViewById(R.id.btnScanCode), mFragment, v -> {
            // Clear focus and hide the keyboard first, so the scanner does not open with the
            // keyboard still showing.
            View edSearch = this.edSearch;
            if (edSearch != null && edSearch.hasFocus()) {
                edSearch.clearFocus();
            }
            SoftKeyboardUtils.hide(mFragment, mFragment.getView());
            QrScanHelper.startForResult(mFragment, INTENT_BAR_CODE_NUM);
        });
        edSearch = rootView.findViewById(R.id.edSearch);
        rlSearchResult = rootView.findViewById(R.id.rlSearchResult);


        edSearch.addTextChangedListener(mSearchTextWatcher);
        // Refreshing when the box gains focus lets the result list pick up changes made since the
        // last filter, such as products added by other paths.
        edSearch.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus  && mSearchResultAdapter != null){
                mSearchResultAdapter.refresh();
            }
        });
        rootView.findViewById(R.id.btnAddProduct).setOnClickListener(v -> {
            // Closes the inline search before a full picker is opened, so the search panel is not
            // left open over the screen.
            rlSearchResult.setVisibility(View.GONE);
            edSearch.setText(null);
            if (edSearch.hasFocus()) {
                edSearch.clearFocus();
            }
            SoftKeyboardUtils.hide(mFragment, mFragment.getView());

            // Three sources for the picker, checked in order: online customer prices, an online
            // list of products that may be chosen, or the unrestricted local picker. The last two
            // send their result back through request code 10000.
            if (OrderVOLPriceManager.isEnable()) {
                LogEx.d("btnAddProduct", "SelectProductActivity.OrderVOLPriceManager");
                OrderVOLPriceManager.requestPriceOnlineWithDialog(
                        mFragment.requireContext(),
                        mFragment.getCustomerID(),
                        mFragment.getProductPriceCustomerGroupdIdFinal(),
                        mFragment.getWorkTemplateID(),
                        () -> {
                            // When the price request fails the user sees an error box and no
                            // picker opens, so nothing can be selected.
                            LogEx.d("btnAddProduct", "SelectProductActivity.VOL", "获取失败或者没有绑定经销商时,啥都不能选择,不显示");
                            MessageUtils.showErrorMessageBox(mFragment.requireActivity(),
                                    TextUtils.getString(R.string.h1113), TextUtils.getString(R.string.h1222),
                                    false);
                        },
                        () -> {
                            Map<String, ProductSKUEntity> productSkuAndProductEntityMap = OrderVOLPriceManager.getProductSkuAndProductEntityMap(mFragment.getCustomerID());
                            LogEx.i("btnAddProduct", "从接口获取到的大客户大老板价格数量=", productSkuAndProductEntityMap.size());
                            // The fragment's product map is replaced with the priced and filtered
                            // set before the search adapter gets it. Later searches and scans then
                            // only find products that can be ordered at these prices.
                            mFragment.mProductSkuAndProductEntityMap =
                                    WoShouManager.getCouldSelectSkuAndEntityMap4OrderVOLOfNormal(mFragment, productSkuAndProductEntityMap);
                            this.setSearchResultAdapterOriginalItems(new ArrayList<>(mFragment.mProductSkuAndProductEntityMap.values()));
                            List<String> productIdList = OrderVOLPriceManager.getProductIdList(mFragment.getCustomerID());
                            LogEx.d("btnAddProduct", "SelectProductActivity.VOL", "数量=", productIdList.size());

                            List<String> couldSelectSkuList = WoShouManager.getCouldSelectSkuList4OrderVOLOfNormal(mFragment, productIdList);
                            SelectProductActivity_VOL_Order.startWithCouldSelectPIdList(mFragment, mFragment.getCustomerID(), couldSelectSkuList, mSelectedProductSkuAndStatusList, CM01_LesseeCM.isCanOrderMultiStockStatusOfVOL(), mFragment.getProductCustomerGroupIdDownloaded());
                        });

            } else if (WebApi4CouldSelectProduct.isEnable()) {
                LogEx.d("btnAddProduct", "SelectProductActivity.WebApi4CouldSelectProduct");
                WebApi4CouldSelectProduct.refreshOnlineWithDialog(
                        mFragment.requireContext(),
                        couldProductIdList -> {
                            int COULD_ORDER_MULTI_STOCK_STATUS = CM01_LesseeCM.isCanOrderMultiStockStatusOfVOL() ? 4 : 3;
                            Intent intent_SelectProducts = SelectProductActivity.getStartIntent(
                                    mFragment.getContext(),
                                    mFragment.getCustomerID(),
                                    couldProductIdList,
                                    mSelectedProductSkuAndStatusList,
                                    COULD_ORDER_MULTI_STOCK_STATUS,
                                    mFragment.getProductCustomerGroupIdDownloaded()
                            );
                            // 10000 must match the picker case in onActivityResult, or the
                            // selection is lost.
                            mFragment.startActivityForResult(intent_SelectProducts, 10000);
                        });
            } else {
                LogEx.d("btnAddProduct", "SelectProductActivity");
                int COULD_ORDER_MULTI_STOCK_STATUS = CM01_LesseeCM.isCanOrderMultiStockStatusOfVOL() ? 4 : 3;

                Intent intent_SelectProducts = SelectProductActivity.getStartIntent(
                        mFragment.getContext(),
                        mFragment.getCustomerID(),
                        null,
                        mSelectedProductSkuAndStatusList,
                        COULD_ORDER_MULTI_STOCK_STATUS,
                        mFragment.getProductCustomerGroupIdDownloaded()
                );
                mFragment.startActivityForResult(intent_SelectProducts, 10000);
            }
        });
        ListView lvSearchResult = (ListView) rootView.findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(rootView.findViewById(R.id.ll_vehicle_search_empty));
        // Without multi-status ordering, a tapped product is always added with status "01". With
        // the price manager on, the number of valid statuses decides the outcome: none shows a
        // toast, one adds the product at once, several ask the user to choose. Otherwise a status
        // dialog returns a full selection list, which is diffed by updateSelectedProduct.
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, final ProductSKUEntity customEntity) {
                if (customEntity == null) {
                    return;
                }
                if (CM01_LesseeCM.isCanOrderMultiStockStatusOfVOL()) {
                    if (OrderVOLPriceManager.isEnable()) {
                        List<KeyValueEntity> canSelectStatusList = getValidStockStatusList(customEntity.getSKU()
                                , mSelectedProductSkuAndStatusList);
                        int canSelectStatusListSize = canSelectStatusList.size();
                        if (canSelectStatusListSize < 1) {
                            LogEx.d(mFragment.getClass().getSimpleName(), "没有可添加的状态!", customEntity.getSKU()
                                    , mSelectedProductSkuAndStatusList.size());
                            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1379));
                            return;
                        } else if (canSelectStatusListSize == 1) {
                            add(new ProductSKUStockEntity(customEntity, canSelectStatusList.get(0).getKey()));
                        } else {
                            MessageUtils.showSelectDialog(
                                    mFragment.requireContext(),
                                        TextUtils.getString(R.string.info_select_sku_state),
                                        canSelectStatusList,
                                    itemEntityInfo -> {
                                                // A null choice means the dialog was dismissed, so
                                                // nothing is added.
                                                if (itemEntityInfo == null) {
                                                    return;
                                                }
                                                add(new ProductSKUStockEntity(customEntity, itemEntityInfo.getKey()));
                                            });
                        }
                    } else {
                        new SelectStockSatusDialog_MPU(mFragment.getContext(), selectedProductList -> updateSelectedProduct(selectedProductList), true)
                                .show(customEntity, mSelectedProductSkuAndStatusList);
                    }
                } else {
                    OrderVOLFragment_SearchBar_MPU.this.add(new ProductSKUStockEntity(customEntity, "01"));
                }
            }


        });
        this.mSearchResultAdapter = new SearchResultAdapter_MPU<>(mFragment.requireContext(), null);
        lvSearchResult.setAdapter(mSearchResultAdapter);

    }

    /**
     * Ignores cancelled results and those without data. In multi-status mode the picker returns
     * the complete selection, so it is diffed to apply both additions and removals. Otherwise its
     * list is only appended through add(List).
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case INTENT_BAR_CODE_NUM:
                this.onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(requestCode, resultCode, data)), null);
                break;
            case 10000:
                ArrayList<String> selectedProductList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                if (CM01_LesseeCM.isCanOrderMultiStockStatusOfVOL()) {
                    updateSelectedProduct(selectedProductList);
                } else {
                    this.add(selectedProductList);
                }
                break;
        }
    }

    /**
     * Returns true only when the search box is empty and the result panel is hidden. Otherwise it
     * clears both and returns false, so a back press first closes the search.
     */
    public boolean onBack() {
        if (edSearch.getText().toString().equals("") && rlSearchResult.getVisibility() == View.GONE) {
            return true;
        } else {
            edSearch.setText("");
            rlSearchResult.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Resets the search area, then lets ScanHelper resolve the barcode to one product, looked up
     * only in the fragment's current product map. scannedSkuHolder is null on the scanner-activity
     * path. When a holder is given, each resolved SKU is recorded in it.
     */
    public void onBarCodeScanned(@NonNull String barCode, @Nullable ScannedSkuHolder scannedSkuHolder) {
        resetInputArea();
        ScanHelper.onBarCodeScannedAndChooseOnlyOne(
                mFragment.requireContext(),
                barCode,
                TextUtils.getString(R.string.info_not_found_product),
                (sku, ignored) -> {
                    return onBarCodeScannedAndIsCanOrderIt(sku);
                },
                ProductSKUEntity::getSKUName,
                (selectedProductSku, selectedProduct) -> {
                    onBarCodeScannedAndSelectStockStatus(selectedProductSku, selectedProduct,scannedSkuHolder);
                }
        );
    }

    private ProductSKUEntity onBarCodeScannedAndIsCanOrderIt(String sku) {
        return mFragment.getProductSkuAndProductEntityMap().get(sku);
    }

    /**
     * The chosen entry carries the SKU as its value. Its key is passed on as useType and used in
     * addProductUnitCount as the product ID of the unit to increment. The previously remembered
     * status is used only when the same SKU is scanned again. Any other SKU brings up the status
     * dialog, and the chosen status is stored for the next scan.
     */
    protected void onBarCodeScannedAndSelectStockStatus(KeyValueEntity selectedProductSku, ProductSKUEntity product,@Nullable ScannedSkuHolder scannedSkuHolder) {
        if (selectedProductSku == null) {
            return;
        }
        String sku = selectedProductSku.getValue();
        String useType = selectedProductSku.getKey();
        if(scannedSkuHolder != null){
            scannedSkuHolder.add(sku);
        }

        if (CM01_LesseeCM.isCanOrderMultiStockStatusOfVOL()) {
            if (mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(sku)) {
                onBarCodeScanned_CountIt(sku, mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue(),useType, product);
                return;
            }
            // null is passed as the selection, so statuses already on the order stay offered. A
            // repeat scan increments the existing row and does not add a new one. Without the
            // price manager, only "01" and "03" are offered.
            MessageUtils.showSelectDialog(mFragment.requireContext(),
                    TextUtils.getString(R.string.info_select_sku_state),
                    OrderVOLPriceManager.isEnable() ?
                            getValidStockStatusList(sku, null) :
                            Arrays.asList(new KeyValueEntity("01", StockStatusEnum.getStockStatusDisplayName("01")),
                                    new KeyValueEntity("03", StockStatusEnum.getStockStatusDisplayName("03"))),
                    entity -> {
                        if (entity == null) {
                            return;
                        }
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(sku);
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(entity.getKey());
                        onBarCodeScanned_CountIt(sku, entity.getKey(),useType,product);
                    });
        } else {
            onBarCodeScanned_CountIt(sku, "01",useType, product);
        }
    }

    /**
     * Creates a row for sku+status only the first time that key appears. Its use-type child comes
     * from OrderVOLUseTypeHelper, not from getNeedAddOrderUseTypeDetailProduct. The call then adds
     * 1 to the unit matching useType. A first scan creates the row and increments it, and each
     * later scan of the same key adds one more. If no unit matches, null is passed to
     * onAddSellProductCompleted.
     */
    protected void onBarCodeScanned_CountIt(String sku, String defaultStockStatus,String useType, ProductSKUEntity product) {
        boolean needAddUserTypeToList = true;
        String skuAndStatus = sku + defaultStockStatus;
        String newUseTypeKey = OrderVOLUseTypeHelper.getNewUseTypeKey(product,defaultStockStatus);
        // The contains check keeps the shared list free of duplicates, which also decides whether
        // a new row is created.
        if (!mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
            mSelectedProductSkuAndStatusList.add(skuAndStatus);
        }else{
            needAddUserTypeToList = false;
        }
        OrderDetailProductEntity_MPU bigOrderDetailProductEntity;
        if(needAddUserTypeToList){
            OrderVOLFragment_SearchBar_MPU.this.sellGroupEntity.addSubItem(0, bigOrderDetailProductEntity = OrderDetailProductEntity_MPU.newInstance4VOL(product, defaultStockStatus
                    , mFragment.getCustomerID(), mFragment.getProductPriceCustomerGroupdIdFinal()));
            bigOrderDetailProductEntity.addSubItem(OrderUseTypeDetailProduct_MPU.newInstance4VOL(newUseTypeKey, bigOrderDetailProductEntity, mFragment.getCustomerID()));
        }
        MultiItemEntity needSelectOrderDetailProductEntity = addProductUnitCount(skuAndStatus, newUseTypeKey,useType, 1);
        mFragment.mShowByProductBelongMode.groupByBelongName();
        mFragment.onAddSellProductCompleted(needSelectOrderDetailProductEntity);
    }

    /**
     * Whitespace-only text closes the search. Otherwise the text is written back with the watcher
     * detached, so the write does not fire it again, and the caret moves to the end. In
     * single-status mode the adapter gets the shared selection before filtering on the trimmed
     * text.
     */
    protected void onSearch(String searchText) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(searchText)) {
            resetInputArea();
        } else {
            rlSearchResult.setVisibility(View.VISIBLE);
            this.mSearchTextWatcher.clearLastInvokedString();
            edSearch.removeTextChangedListener(mSearchTextWatcher);
            edSearch.setText(searchText);
            edSearch.setSelection(edSearch.getText().toString().length());
            edSearch.addTextChangedListener(mSearchTextWatcher);
            if(!CM01_LesseeCM.isCanOrderMultiStockStatusOfVOL()){
                this.mSearchResultAdapter.setSelectedProductSkuAndStatusList(mSelectedProductSkuAndStatusList);
            }
            this.mSearchResultAdapter.filter(searchText.trim());
        }
    }

    /**
     * Empties and unfocuses the search box without starting a search, hides the keyboard and
     * result panel, and leaves the watcher attached. add and onBarCodeScanned call it first, so a
     * selection always closes the search.
     */
    protected final void resetInputArea() {
        SoftKeyboardUtils.hide(mFragment, mFragment.getView());
        this.mSearchTextWatcher.clearLastInvokedString();
        edSearch.removeTextChangedListener(mSearchTextWatcher);
        edSearch.setText(null);
        edSearch.clearFocus();
        edSearch.addTextChangedListener(mSearchTextWatcher);
        rlSearchResult.setVisibility(View.GONE);
    }

    public void setListAdapter(OrderVOLAdapter_MPU listAdapter) {
        mListAdapter = listAdapter;
    }

    /**
     * A no-op until initView_SearchBar has created the adapter. Items set before that are not
     * kept.
     */
    public void setSearchResultAdapterOriginalItems(@Nullable List<ProductSKUEntity> originalItems) {
        if (mSearchResultAdapter == null) {
            return;
        }
        this.mSearchResultAdapter.setOriginalItems(originalItems);
    }

    /**
     * Diffs the picker's full selection against the shared list. With old ["A01","B03"] and new
     * ["A01","C01"], "B03" is handed to the list adapter for deletion and only "C01" is added. A
     * null selection counts as empty, so every current key is deleted. removeAll changes the
     * caller's list in place. It runs before add, which appends the new keys to the shared list.
     */
    private void updateSelectedProduct(@Nullable List<String> selectedProductList) {
        if (selectedProductList == null) {
            selectedProductList = new ArrayList<>();
        }
        List<String> selectedProductNewList = selectedProductList;

        List<String> deletedProductList = new ArrayList<>();
        for (String originalProductSkuAndStatus : mSelectedProductSkuAndStatusList) {
            if (!selectedProductNewList.contains(originalProductSkuAndStatus)) {
                deletedProductList.add(originalProductSkuAndStatus);
            }
        }
        if (mListAdapter != null) {
            mListAdapter.delete(OrderVOLFragment_SearchBar_MPU.this.sellGroupEntity, deletedProductList);
        }
        selectedProductNewList.removeAll(mSelectedProductSkuAndStatusList);
        this.add(selectedProductNewList);

    }
}
