/*
 * Drives the product search bar of the all-in-one order screen and turns each way of picking a
 * product into rows of the sales group entity: a tapped search result, a scanned barcode, a return
 * from the product picker screen, or an AI voice selection. Each row is keyed by its SKU followed
 * by a two-character stock status. These keys live in the list shared with the fragment through
 * the constructor, which is what keeps duplicate rows out and is handed to the picker and the
 * stock-status dialog. New rows are inserted at the top of the group with one use-type child,
 * after which the fragment regroups and is notified, and the optional warehouse-stock callback
 * queries the affected unit IDs. initView_SearchBar must run before any method that touches the
 * search field or the result panel.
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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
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
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetMainWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.WebApi4CouldSelectProduct;
import net.fentalio.vsfa.v121v.ai.voice.AiVoiceH5Dialog;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouManager;

public class OrderAllInOneFragment_SearchBar_MPU {
    /**
     * Request code for the QR scan started from the scan button; onActivityResult tells it apart
     * from 10000, the code used for the product picker screen.
     */
    private static final int INTENT_BAR_CODE_NUM = 20000;

    private final OrderAllInOneFragment_MPU mFragment;

    /**
     * Remembers the last barcode-scanned SKU as key and the stock status chosen for it as value,
     * so scanning the same SKU again in multi-status mode skips the status dialog.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity();

    /**
     * Optional callback; when it is null, no main-warehouse stock query is made after products are
     * added.
     */
    private InterfaceGetMainWarehouseStock mInterfaceGetMainWarehouseStock;

    private View rlSearchResult;

    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;

    /**
     * Group entity whose sub-items are the order rows; every add inserts at index 0, so the newest
     * product appears first.
     */
    private final SellGroupEntity_MPU m销售清单GroupEntity;
    /**
     * Keys of products already in the list, each the SKU followed by a two-character stock status
     * (SKU "A100" with status "01" gives "A10001"); the same list object is shared with the
     * fragment and passed to the picker and the status dialog.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList;
    /**
     * Used only by updateSelectedProduct to remove rows deselected in the picker; while it is
     * unset, deselected rows stay in the list.
     */
    private OrderAllInOneAdapter_MPU mListAdapter;
    private EditText edSearch;

    public OrderAllInOneFragment_SearchBar_MPU(@NonNull OrderAllInOneFragment_MPU fragment, @NonNull SellGroupEntity_MPU sellGroupEntity, @NonNull ArrayList<String> selectedProductSkuAndStatusList) {
        this.mFragment = fragment;
        m销售清单GroupEntity = sellGroupEntity;
        mSelectedProductSkuAndStatusList = selectedProductSkuAndStatusList;
    }

    /**
     * Adds one new row per entity without checking whether its key is already listed. After the
     * loop the fragment regroups once and is notified with the last row built. A toast appears
     * only when exactly one product was added, and the unit IDs of all added SKUs go out in one
     * stock query. Null or empty input does nothing, not even resetting the search area.
     */
    public void add(ProductSKUStockEntity... addSelectedProductList) {
        if(addSelectedProductList == null || addSelectedProductList.length == 0) return;
        resetInputArea();
        Set<String> queryStockProductSet = new HashSet<>();
        OrderDetailProductEntity_MPU childEntity = null;
        for (ProductSKUStockEntity entity : addSelectedProductList)
        {
            mSelectedProductSkuAndStatusList.add(entity.getSKU() + entity.getStockStatus());
            childEntity = getNeedAddOrderDetailProductEntity(entity);
            m销售清单GroupEntity.addSubItem(0, childEntity);
            // Collects every unit ID of the SKU so the stock query covers all its units; the set
            // drops duplicates across entities.
            queryStockProductSet.addAll(ProductUnitEntity.Dao.getUnitIdListBySku(entity.getSKU()));
        }
        mFragment.mShowByProductBelongMode.groupByBelongName();
        mFragment.onAddSellProductCompleted(childEntity);
        if(addSelectedProductList.length == 1) {
            ToastEx.showLong(TextUtils.getString(R.string.info_add_success, addSelectedProductList[0].getSKUName()));
        }

        if(null != mInterfaceGetMainWarehouseStock){
            mInterfaceGetMainWarehouseStock.execute(queryStockProductSet);
        }
    }

    /**
     * Turns picker result keys back into entities: the last two characters are the stock status
     * and the rest is the SKU, so "A10003" becomes SKU "A100" with status "03". A key with no
     * entry in the fragment's SKU map is logged and skipped; a key shorter than two characters
     * makes substring throw.
     */
    private void add(List<String> selectedProductSkuAndStatusList) {
        if (selectedProductSkuAndStatusList == null || selectedProductSkuAndStatusList.isEmpty())
            return;

        List<ProductSKUStockEntity> result = new ArrayList<>(selectedProductSkuAndStatusList.size());
        for (String selectedProduct : selectedProductSkuAndStatusList)
        {
            String sku = selectedProduct.substring(0, selectedProduct.length() - 2);
            String stockStatus = selectedProduct.substring(selectedProduct.length() - 2);
            ProductSKUEntity productSKUEntity = mFragment.getProductSkuAndProductEntityMap().get(sku);
            if (productSKUEntity != null)
                result.add(new ProductSKUStockEntity(productSKUEntity, stockStatus));
            else
                LogEx.w(getClass().getSimpleName(), "选中的产品带回来时居然无法找到对应实体!"
                        , "Sku=", sku, stockStatus, "SkuAndEntityMap.Size="
                        , mFragment.getProductSkuAndProductEntityMap().size());
        }
        // The varargs overload returns at once if every key was skipped, so the search area is
        // then left untouched.
        add(result.toArray(new ProductSKUStockEntity[0]));
    }

    /**
     * Adds count to the unit matching productID inside the first use-type child whose key equals
     * useTypeKey, in the row whose key equals skuAndStatus, then toasts the new total and returns
     * that row. For example, a unit at 2 with count 1 becomes 3. Returns null when the group is
     * empty, no row matches, or the matching use type has no unit with that product ID. Rows with
     * no children and use types with no units are passed over.
     */
    private MultiItemEntity addProductUnitCount(String skuAndStatus, String useTypeKey, String productID, int count) {
        //在销售清单中找到对应产品、用途类型和单位，累加其数量
        final List<OrderDetailProductEntity_MPU> allSell接待客户ChildEntities = m销售清单GroupEntity.getSubItems();
        if(allSell接待客户ChildEntities == null || allSell接待客户ChildEntities.isEmpty()) return null;
        for (OrderDetailProductEntity_MPU sell接待客户Item : allSell接待客户ChildEntities) {
            if (sell接待客户Item == null) continue;
            if (sell接待客户Item.getSKUAndStatusAsKey().equals(skuAndStatus)) {
                if (sell接待客户Item.getSubItems() == null || sell接待客户Item.getSubItems().isEmpty()) continue;
                List<OrderUseTypeDetailProduct_MPU> allUseTypeDetailProducts = sell接待客户Item.getSubItems();
                for (OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct : allUseTypeDetailProducts) {
                    //判断是否是同一订货类型（其实是用途类型）
                    if (!android.text.TextUtils.equals(orderUseTypeDetailProduct.getUseTypeKey(), useTypeKey)) continue;

                    List<ProductUnit> allUnits = orderUseTypeDetailProduct.getUnits();
                    if (allUnits.isEmpty()) continue;

                    for (ProductUnit orderProduct : allUnits) {
                        if (!android.text.TextUtils.equals(orderProduct.getProductID(), productID)) continue;
                        int newResult = orderProduct.getProductCountAsInt() + count;
                        orderProduct.setProductCount(newResult);
                        //扫码累计数量
                        ToastEx.showLong(String.format(TextUtils.getString(R.string.p1020), orderProduct.getProductName(), orderProduct.getProductUnit(), newResult));
                        return sell接待客户Item;
                    }
                    // Only the first use-type child with the wanted key is searched; if none of
                    // its units match, the search ends here and later children are not tried.
                    return null;
                }
            }
        }
        return null;
    }

    @NonNull
    private OrderDetailProductEntity_MPU getNeedAddOrderDetailProductEntity(ProductSKUStockEntity productSKUStockEntity) {
        OrderDetailProductEntity_MPU needAddOrderDetailProductEntity
                = OrderDetailProductEntity_MPU.newInstance(
                productSKUStockEntity
                , productSKUStockEntity.getStockStatus()
                , mFragment.getCustomerID()
                , mFragment.getProductPriceCustomerGroupdIdFinal());

        needAddOrderDetailProductEntity.addSubItem(getNeedAddOrderUseTypeDetailProduct(needAddOrderDetailProductEntity));
        return needAddOrderDetailProductEntity;
    }

    @NonNull
    private OrderUseTypeDetailProduct_MPU getNeedAddOrderUseTypeDetailProduct(OrderDetailProductEntity_MPU needAddOrderDetailProductEntity) {
        return OrderUseTypeDetailProduct_MPU.newInstance(
                needAddOrderDetailProductEntity.isGiftProductType() ? "02" : "01"
                , needAddOrderDetailProductEntity
                , mFragment.getProductPriceCustomerGroupdIdFinal());
    }

    /**
     * Wires the scan button, search field, add-product button and result list. Must run before the
     * first call to onSearch, resetInputArea or onBack, which dereference the views found here.
     */
    public void initView_SearchBar(View view) {
        ScanHelper.initScanButton(mFragment.getContext(), view.findViewById(R.id.btnScanCode), mFragment,
                v -> {
                    // Drops focus and hides the keyboard before the scanner opens; the scan result
                    // comes back through onActivityResult under INTENT_BAR_CODE_NUM.
                    if (null != edSearch && edSearch.hasFocus()) {
                        edSearch.clearFocus();//去掉搜索框的焦点
                    }
                    SoftKeyboardUtils.hide(mFragment, mFragment.getView());//软键盘收起
                    QrScanHelper.startForResult(mFragment, INTENT_BAR_CODE_NUM);
                });

        edSearch = view.<EditText>findViewById(R.id.edSearch);
        edSearch.addTextChangedListener(mSearchTextWatcher);
        edSearch.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // The adapter is still null only if focus arrives before it is created at the end
                // of this method.
                if (mSearchResultAdapter != null)
                    mSearchResultAdapter.refresh();
            }
        });
        // Closes the search area before opening the picker. When the online check is enabled, the
        // picker opens only from its callback with the SKU list it supplies; otherwise it opens at
        // once with null.
        view.findViewById(R.id.btnAddProduct).setOnClickListener(v -> {
            rlSearchResult.setVisibility(View.GONE);
            edSearch.setText(null);
            if (edSearch.hasFocus())
                edSearch.clearFocus();
            SoftKeyboardUtils.hide(mFragment, mFragment.getView());
            if (WebApi4CouldSelectProduct.isEnable())
                WebApi4CouldSelectProduct.refreshOnlineWithDialog(mFragment.requireContext(), this::onAddProductClick);
            else
                onAddProductClick(null);
        });
        rlSearchResult = view.findViewById(R.id.rlSearchResult);
        ListView lvSearchResult = view.<ListView>findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(view.findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductSKUEntity item) {
                if (item == null)
                    return;

                // With multiple stock statuses allowed, the dialog gets the current keys and its
                // full selection is reconciled by updateSelectedProduct; otherwise the tapped
                // product is added with status "01".
                if(CM01_LesseeCM.isCanOrderMultiStockStatusOfAllInOne()){
                    new SelectStockSatusDialog_MPU(mFragment.getContext(), selectedList -> updateSelectedProduct(selectedList), true).show(item, mSelectedProductSkuAndStatusList);
                }else{
                    add(new ProductSKUStockEntity(item, "01"));
                }

            }
        });
        // Created here with no items; setSearchResultAdapterOriginalItems does nothing until this
        // line has run.
        lvSearchResult.setAdapter(mSearchResultAdapter = new SearchResultAdapter_MPU<ProductSKUEntity>(mFragment.requireContext(), null));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data are ignored for both request codes.
        if (data == null || resultCode != Activity.RESULT_OK) return;
        switch (requestCode)
        {
            case INTENT_BAR_CODE_NUM: {
                // A null scan result becomes a non-null string before lookup, and no
                // ScannedSkuHolder records the SKU.
                onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(requestCode, resultCode, data)), null);
            }
            break;
            case 10000: {
                // The picker returns SKU+status keys. In multi-status mode they are the complete
                // selection, so deselected rows are removed; otherwise they are only keys to add.
                ArrayList<String> selectedProductSkuAndStatus = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                if(CM01_LesseeCM.isCanOrderMultiStockStatusOfAllInOne())
                updateSelectedProduct(selectedProductSkuAndStatus);
                else
                add(selectedProductSkuAndStatus);
            }
            break;
        }
    }

    /**
     * The 4 or 3 chosen here travels inside the intent, depending on whether multiple stock
     * statuses may be ordered; the picker's result always comes back under request code 10000.
     */
    private void onAddProductClick(@Nullable List<String> onlineCouldSelectProductSkuList) {
        int requestCode;
        if(CM01_LesseeCM.isCanOrderMultiStockStatusOfAllInOne())
        requestCode = 4;
        else
        requestCode = 3;

        Intent showSelectProductActivityIntent = SelectProductActivity.getStartIntent(
                mFragment.getContext(),
                mFragment.getCustomerID(),
                WoShouManager.getCouldSelectSkuList4OrderAllInOneOfNormal(mFragment, onlineCouldSelectProductSkuList),
                mSelectedProductSkuAndStatusList,
                requestCode,
                mFragment.getProductCustomerGroupIdDownloaded());
        WoShouManager.initStartSelectProductActivityIntent(mFragment,showSelectProductActivityIntent);
        mFragment.startActivityForResult(showSelectProductActivityIntent,
                10000);
    }

    /**
     * Counts each AI-selected SKU into the list with status "01", using the first unit found for
     * the SKU and the count from the voice dialog. SKUs missing from the fragment's SKU map, or
     * with no units, are logged and skipped. Any exception is logged and ends the loop, so later
     * items are not added.
     */
    public void onAiSelectedProducts(List<AiVoiceH5Dialog.SkuInfo> selected)
    {
        try
        {
            for (AiVoiceH5Dialog.SkuInfo skuInfo : selected)
            {
                String sku = skuInfo.SKU;
                ProductSKUEntity skuEntity = onBarCodeScannedAndIsCanOrderIt(sku);
                if(skuEntity == null)
                {
                    LogEx.w(OrderAllInOneFragment_MPU.TAG, "onAiSelectedProducts", "产品库存不足", skuInfo.Name, sku);
                    continue;
                }
                List<ProductUnitEntity> productUnitList = new ProductUnitEntity.Dao().getUnitList(sku);
                if(productUnitList.isEmpty())
                {
                    LogEx.w(OrderAllInOneFragment_MPU.TAG, "onAiSelectedProducts", "找不到产品信息", sku);
                    continue;
                }
                onBarCodeScanned_CountIt(sku, "01", productUnitList.get(0).getProductID(), skuEntity, skuInfo.Count);
            }
        }
        catch(Exception ex)
        {
            LogEx.e(OrderAllInOneFragment_MPU.TAG, "", ex);
        }
    }

    /**
     * Returns true when the field is empty and the result panel hidden, so back may proceed.
     * Otherwise it clears the field, hides the panel and returns false, so this press only closes
     * the search.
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
     * Only afterTextChangedEx does work. onSearch and resetInputArea detach this watcher while
     * they set text themselves, so their own edits do not start another search.
     */
    private final DebounceHelper.TextWatcherEx mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChangedEx(Editable s) {
            onSearch(s.toString());
        }
    };

    /**
     * Clears the search area, then lets ScanHelper resolve the barcode to one SKU looked up in the
     * fragment's SKU map. The chosen SKU and unit go on to the stock-status step, and the holder,
     * when given, records the SKU.
     */
    public void onBarCodeScanned(@NonNull final String barCode, @Nullable ScannedSkuHolder scannedSkuHolder) {
        resetInputArea();
        ScanHelper.onBarCodeScannedAndChooseOnlyOne(
                mFragment.requireContext(),
                barCode,
                TextUtils.getString(R.string.info_not_found_product),
                (scannedSku, scanedSkuSize) -> onBarCodeScannedAndIsCanOrderIt(scannedSku),
                ProductSKUEntity::getSKUName,
                (skuAndUnitID, onlyOne) -> onBarCodeScannedAndSelectStockStatus(skuAndUnitID, onlyOne, scannedSkuHolder));
    }

    /**
     * Returns null when the code is not a SKU in the fragment's map; callers treat that as not
     * orderable.
     */
    private ProductSKUEntity onBarCodeScannedAndIsCanOrderIt(String barCode) {
        return mFragment.getProductSkuAndProductEntityMap().get(barCode);
    }

    protected void onBarCodeScannedAndSelectStockStatus(KeyValueEntity skuAndUnitID, ProductSKUEntity barCodedProductSku, @Nullable ScannedSkuHolder scannedSkuHolder) {
        // The entity's key holds the unit ID and its value the SKU.
        if (skuAndUnitID == null) return;
        String skuSector = skuAndUnitID.getValue();
        String unitID = skuAndUnitID.getKey();
        if(scannedSkuHolder != null)
        {
            scannedSkuHolder.add(skuSector);
        }

        // In multi-status mode a repeat scan of the same SKU reuses the remembered status. A
        // different SKU opens a dialog offering statuses "01" and "03", and the choice is
        // remembered before counting. Closing it with no selection adds nothing.
        if (CM01_LesseeCM.isCanOrderMultiStockStatusOfAllInOne())
        {//是否允许同时订多种库存状态的产品
            // 如果上次扫描的SKU和当前相同，则直接添加到上次选择的默认库存状态中。
            if (mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(skuSector))
            {
                onBarCodeScanned_CountIt(skuSector,mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue(), unitID, barCodedProductSku);
            }
            else
            {
                List<KeyValueEntity> list = new ArrayList<>();
                list.add(new KeyValueEntity("01",StockStatusEnum.getStockStatusDisplayName("01")));
                list.add(new KeyValueEntity("03",StockStatusEnum.getStockStatusDisplayName("03")));
                MessageUtils.showSelectDialog(mFragment.requireContext(),
                        TextUtils.getString(R.string.info_select_sku_state),
                        list,
                        selectedItem ->
                {
                    if (selectedItem == null) return;
                    // 记录本次扫描的SKU和用户选择的默认库存状态
                    mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(skuSector);
                    mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(selectedItem.getKey());
                    onBarCodeScanned_CountIt(skuSector,selectedItem.getKey(), unitID, barCodedProductSku);
                });
            }
        }
        else
        {
            // With only one stock status allowed, every scan counts under "01".
            onBarCodeScanned_CountIt(skuSector,"01", unitID, barCodedProductSku);
        }
    }

    /**
     * Single-scan overload that adds exactly one of the unit.
     */
    protected void onBarCodeScanned_CountIt(String skuSector, String skuStatus, String unitID, ProductSKUEntity barCodedProductSku)
    {
        onBarCodeScanned_CountIt(skuSector, skuStatus, unitID, barCodedProductSku, 1);
    }

    /**
     * Creates the row and its use-type child when skuAndStatus is not yet listed, then adds count
     * to the matching unit through addProductUnitCount. For example, scanning SKU "A100" in status
     * "01" twice builds the row once and adds 1 twice. The fragment is notified with the counted
     * row, which is null when no unit matched, and stock is queried for this unit ID only.
     */
    protected void onBarCodeScanned_CountIt(String skuSector, String skuStatus, String unitID, ProductSKUEntity barCodedProductSku, int count)
    {
        String skuAndStatus = skuSector + skuStatus;
        String gainUseTypeKey = barCodedProductSku.isGiftProductType() ? "02" : "01";

        if (!mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
            mSelectedProductSkuAndStatusList.add(skuAndStatus);
            OrderDetailProductEntity_MPU orderDetailProductEntity_MPU
                    = OrderDetailProductEntity_MPU.newInstance(
                    barCodedProductSku
                    , skuStatus
                    , mFragment.getCustomerID()
                    , mFragment.getProductPriceCustomerGroupdIdFinal());
            orderDetailProductEntity_MPU.addSubItem(
                    OrderUseTypeDetailProduct_MPU.newInstance(
                            gainUseTypeKey
                            , orderDetailProductEntity_MPU
                            , mFragment.getProductPriceCustomerGroupdIdFinal()));

            m销售清单GroupEntity.addSubItem(0, orderDetailProductEntity_MPU);
        }


        MultiItemEntity countedEntity = addProductUnitCount(skuAndStatus,
                gainUseTypeKey,
                unitID, count);
        mFragment.mShowByProductBelongMode.groupByBelongName();
        mFragment.onAddSellProductCompleted(countedEntity);

        if(null != mInterfaceGetMainWarehouseStock){
            mInterfaceGetMainWarehouseStock.execute(Collections.singleton(unitID));
        }
    }

    /**
     * Blank or whitespace-only text closes the search area. Otherwise the text is written back
     * with the watcher detached and its last-seen string cleared, the cursor is moved to the end,
     * and results are filtered by the trimmed text.
     */
    protected void onSearch(String text) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(text)) {
            resetInputArea();
        } else {
            rlSearchResult.setVisibility(View.VISIBLE);
            mSearchTextWatcher.clearLastInvokedString();
            edSearch.removeTextChangedListener(mSearchTextWatcher);
            edSearch.setText(text);
            edSearch.setSelection(edSearch.getText().toString().length());
            edSearch.addTextChangedListener(mSearchTextWatcher);
            // Only in single-status mode does the adapter receive the selected keys.
            if(!CM01_LesseeCM.isCanOrderMultiStockStatusOfAllInOne())
            mSearchResultAdapter.setSelectedProductSkuAndStatusList(mSelectedProductSkuAndStatusList);
            mSearchResultAdapter.filter(text.trim());
        }
    }

    /**
     * Hides the keyboard, then empties and unfocuses the field with the watcher detached so
     * clearing it does not run onSearch, and hides the results. Runs at the start of the varargs
     * add and of onBarCodeScanned.
     */
    protected final void resetInputArea() {
        SoftKeyboardUtils.hide(mFragment, mFragment.getView());
        mSearchTextWatcher.clearLastInvokedString();
        edSearch.removeTextChangedListener(mSearchTextWatcher);
        edSearch.setText(null);
        edSearch.clearFocus();//去掉搜索框的焦点
        edSearch.addTextChangedListener(mSearchTextWatcher);
        rlSearchResult.setVisibility(View.GONE);
    }

    public void setInterfaceGetMainWarehouseStock(InterfaceGetMainWarehouseStock listener) {
        this.mInterfaceGetMainWarehouseStock = listener;
    }

    public void setListAdapter(OrderAllInOneAdapter_MPU listAdapter) {
        this.mListAdapter = listAdapter;
    }

    /**
     * Does nothing until initView_SearchBar has created the adapter.
     */
    public void setSearchResultAdapterOriginalItems(@Nullable List<ProductSKUEntity> theList) {
        if (mSearchResultAdapter == null) return;
        mSearchResultAdapter.setOriginalItems(theList);
    }

    /**
     * Reconciles the list with a complete selection: listed keys absent from it are deleted
     * through the list adapter, and keys in it that are not yet listed are added. For example,
     * listed [A01, B01] with selection [B01, C03] deletes A01 and adds C03. Null means nothing is
     * selected, so every listed row is deleted.
     */
    private void updateSelectedProduct(@Nullable List<String> selectedProductSkuAndStatus) {
        if (selectedProductSkuAndStatus == null)
            selectedProductSkuAndStatus = new ArrayList<>();

        List<String> needDeleteProductSkuAndStatusList = new ArrayList<>();
        for (String selectedProductSkuAndStatu : mSelectedProductSkuAndStatusList) {
            if (!selectedProductSkuAndStatus.contains(selectedProductSkuAndStatu))
                needDeleteProductSkuAndStatusList.add(selectedProductSkuAndStatu);
        }

        if (mListAdapter != null) {
            mListAdapter.delete(m销售清单GroupEntity, needDeleteProductSkuAndStatusList);
        }

        // Must follow the deletion pass. It trims the passed list in place so only unlisted keys
        // remain, and add then creates no duplicate rows.
        selectedProductSkuAndStatus.removeAll(mSelectedProductSkuAndStatusList);
        add(selectedProductSkuAndStatus);
    }
}
