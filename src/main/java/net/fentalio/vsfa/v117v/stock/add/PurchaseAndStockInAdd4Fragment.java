/*
 * Builds the purchase stock-in entry page, where the user adds products to a tree of selected SKUs
 * and each SKU holds use-type nodes, which hold lot nodes tagged with per-product counts and
 * prices. Products arrive from three places: the picker activity, the text search list, or a
 * barcode scan. A scan or search pick leads to a use-type choice, then a lot choice, then the
 * count is incremented. Every change goes through the shared data model's SKU-to-node map, then
 * through sortAndRefresh, which reorders that map off the UI thread and rebuilds the adapter.
 * Observers on the adapter recompute the count and amount totals shown in the bottom bar.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.LotManager;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivityHelper;

/**
 * Implements the scan listener so hardware scans reach onBarCodeScanned; scanning is switched on
 * and off from the page and lifecycle callbacks below.
 */
public class PurchaseAndStockInAdd4Fragment extends PurchaseAndStockInAddBaseFragment implements ScanHelper.OnBarCodeScannedListener {
    private PurchaseAndStockInAddAdapter mAdapter;
    private NLevelRecyclerTreeView mListView;
    private ProductUnitEntity.Dao mProductUnitEntityDao;
    /**
     * All SKUs keyed by SKU code, loaded once in initData; both the search list and barcode lookup
     * read from it.
     */
    private Map<String, ProductSKUEntity> mSkuAndProductSKUEntityMap;
    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    /**
     * Remembers the last scanned SKU (key) and the use type chosen for it (value), so repeated
     * scans of the same SKU skip the use-type dialog.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndUserSelectedUseTypeKeyMap = new KeyValueEntity();
    /**
     * Remembers the last SKU (key) and the lot chosen for it (value) in lot mode, so repeated
     * scans of the same SKU skip the lot picker.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndUserSelectedLotMap = new KeyValueEntity();
    /**
     * Accumulates counts per product-belong key and unit name; refreshTotalInfo clears and refills
     * it on every recompute.
     */
    private final ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();

    @Override
    public int getLayoutResId() {
        return R.layout.purchase_stock_in_activity;
    }

    /**
     * Creates the DAO lazily on first use and then reuses it; the sort comparator and total
     * computation call this many times per pass.
     */
    private ProductUnitEntity.Dao getProductUnitEntityDao() {
        if(mProductUnitEntityDao == null){
            mProductUnitEntityDao = new ProductUnitEntity.Dao();
        }
        return mProductUnitEntityDao;
    }

    /**
     * Must run before the views are bound, because initView_SearchBar and initDefaultView hand
     * mSearchResultAdapter and mAdapter to list views.
     */
    private void initData(){
        mSkuAndProductSKUEntityMap = new ProductSKUEntity.Dao(VSfaApplication.getInstance()).getAllSkuAndEntityMap(null,null);
        mSearchResultAdapter = new SearchResultAdapter_MPU<>(requireContext(), new ArrayList<>(mSkuAndProductSKUEntityMap.values()));
        // The delete callback removes the SKU from the model map and rebuilds the adapter from
        // what remains, so the list and the model never drift apart.
        mAdapter = new PurchaseAndStockInAddAdapter(requireContext(), null,s->{
            requireDataModel().getSelectedSkuAndSkuNodeMap().remove(s);
            mAdapter.setOriginalItems(new ArrayList<>(requireDataModel().getSelectedSkuAndSkuNodeMap().values()));
            mAdapter.refresh();
        });
        // Price edits recompute totals through this observer, whether the price set is changed or
        // invalidated.
        mAdapter.registerPriceObservableOfPrice(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshTotalInfo();
            }

            @Override
            public void onInvalidated() {
                refreshTotalInfo();
            }
        });
        // Structural changes recompute totals only on onChanged; invalidation does nothing beyond
        // the default.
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
    }

    @Override
    public void initDefaultView() {
        initData();
        initView_SearchBar();
        // The button label shows the persisted sort type, so the page opens with the same ordering
        // the user picked last time.
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4PurchaseAndStockIn()));
        getTextView(R.id.btnSort).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                onSortClick();
            }
        });
        mListView = getView(android.R.id.list);
        mListView.setEmptyView(getView(android.R.id.empty));
        mListView.setAdapter(mAdapter);
        // The listener returns true for every tree-node click and does nothing else.
        mListView.setOnTreeNodeClickListener((nLevelTreeNode, nLevelTreeNode1) -> true);
        initView_TotalInfo();
    }

    private void initView_SearchBar() {
        // The scan button either uses the device scanner through this listener or opens the camera
        // scanner; a camera result is passed through valueOfNoNull, so onBarCodeScanned gets an
        // empty string rather than null and then ignores it.
        ScanHelper.initScanButton(requireContext(), (ImageView) getView(R.id.btnScanCode),this,v -> QrScanHelper.startForResult(this,(resultCode,data)-> onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0,resultCode,data)))));
        // Debounced text watcher: blank input hides the result panel, otherwise the panel is shown
        // and filtered by the trimmed text. The current selection statuses are passed in first so
        // the list can mark already-chosen products.
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx(){
            @Override
            public void afterTextChangedEx(Editable editable) {
                if(TextUtils.isEmptyOrOnlyWhiteSpace(editable)) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                }else{
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(requireDataModel().getSelectedSKUStatusList());
                    mSearchResultAdapter. filter(editable.toString().trim());
                }
            }
        });

        ListView listView = getView(R.id.lvSearchResult);
        listView.setEmptyView(getView(R.id.ll_vehicle_search_empty));
        listView.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l, ProductSKUEntity skuEntity) {
                if(skuEntity == null){return;}
                resetInputArea();
                // A search pick builds a pair whose key and value are both the SKU code, then
                // enters the same use-type and lot flow as a scan.
                onBarCodeScannedAndSelectUseTypeKey(new KeyValueEntity(skuEntity.getSKU(),skuEntity.getSKU()),skuEntity);
            }
        });
        listView.setAdapter(mSearchResultAdapter);
        getView(R.id.btnAddProduct).setOnClickListener(v -> onAddClick());
    }

    /**
     * The txvTotalCount tag acts as the open or closed flag: the text "显示中" means the detail view
     * is showing. The method passes itself as the close callback, so closing the detail view runs
     * the same toggle and clears the tag.
     */
    protected void initView_TongJiBar_toggleTotalCountDetail() {
        if(!"显示中".equals(getTextView(R.id.txvTotalCount).getTag())){
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_down, 0);
            mTotalInfo.showTotalCountDetailView(requireActivity(),getView(R.id.bottomLine),getView(R.id.items_separator_line), this::initView_TongJiBar_toggleTotalCountDetail);
        }else{
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_up, 0);
            mTotalInfo.hideTotalCountDetailView();
        }
    }

    /**
     * Amount views start hidden; onModelReady shows them only when price info is enabled.
     */
    private void initView_TotalInfo(){
        getTextView(R.id.txvLabel1).setVisibility(View.GONE);
        getTextView(R.id.txvTotalAmount).setVisibility(View.GONE);
        getView(R.id.linearLayoutTongJi).setVisibility(View.VISIBLE);
        getView(R.id.linearLayoutTongJi).setOnClickListener(v -> initView_TongJiBar_toggleTotalCountDetail());
    }

    /**
     * Clears the search first, then opens the picker with the current selection. With price info
     * on, the price map is handed over through a static field on the picker activity before it
     * starts.
     */
    private void onAddClick(){
        resetInputArea();
        Intent intent = new Intent(requireContext(),PurchaseAndStockInSelectProductActivity.class);
        intent.putStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS",requireDataModel().getSelectedSKUStatusList());
        intent.putExtra("只显示未选中的项",false);
        if(requireDataModel().isEnableShowPriceInfo()){
            intent.putExtra("ShowPriceInfo",true);
            PurchaseAndStockInSelectProductActivity.PID_AND_PRICE_INFO_MAP = requireDataModel().getPidAndPriceInfoMap();
        }
        // In select-and-edit mode the picker also gets the current use-type models and returns the
        // edited ones. Otherwise the models already in the model are reused with the returned
        // list.
        if(CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
            intent.putExtra("EDITOR_CLASS_NAME", PurchaseAndStockInAddEditorDialog.class.getSimpleName());
            PurchaseAndStockInAddEditorDialog.SelectedSkuAndUseTypeModelListMap_put2Intent(intent, requireDataModel().getSelectedSkuAndUseTypeModelListMap());
            startActivityForResult(intent, new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        final ArrayList<String> selectedProductStatusKeyValueList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                        // An empty or missing result leaves the current selection unchanged; only
                        // a non-empty result replaces it.
                        if (selectedProductStatusKeyValueList == null || selectedProductStatusKeyValueList.isEmpty()) {
                            return;
                        }
                        HashMap<String, ArrayList<PurchaseAndStockInAddUseTypeModel>> skuAndUseTypeModelListMap = PurchaseAndStockInAddEditorDialog.SelectedSkuAndUseTypeModelListMap_readFromIntent(data);
                        // The selection is replaced, not merged: the map is cleared, then nodes
                        // are rebuilt from the returned status list with use type "01" and an
                        // empty lot.
                        requireDataModel().getSelectedSkuAndSkuNodeMap().clear();
                        requireDataModel().addSkuStatusList2SkuNodeList(selectedProductStatusKeyValueList, skuAndUseTypeModelListMap, "01", "");
                        sortAndRefresh(null);
                    }
                }
            });
        }else{
            startActivityForResult(intent, new SelectProductActivityHelper.OnGetValidResultListener() {
                @Override
                public void onGetValidResult(@NonNull List<String> selectedProductStatusKeyValueList) {
                    HashMap<String, ArrayList<PurchaseAndStockInAddUseTypeModel>> skuAndUseTypeModelListMap = requireDataModel().getSelectedSkuAndUseTypeModelListMap();
                    requireDataModel().getSelectedSkuAndSkuNodeMap().clear();
                    requireDataModel().addSkuStatusList2SkuNodeList(selectedProductStatusKeyValueList, skuAndUseTypeModelListMap, "01", "");
                    sortAndRefresh(null);
                }
            });
        }
    }

    /**
     * Blank codes are ignored after the search area is reset. ScanHelper resolves the code by
     * looking it up directly as a SKU key, uses the SKU name when it must offer a choice, and
     * passes the result to the use-type step.
     */
    @Override
    public void onBarCodeScanned(@NonNull String barCode){
        resetInputArea();
        if(TextUtils.isEmptyOrOnlyWhiteSpace(barCode)){return;}
        ScanHelper.onBarCodeScannedAndChooseOnlyOne(requireContext(),barCode, TextUtils.getString(R.string.info_not_found_product),(bc, key)-> mSkuAndProductSKUEntityMap.get(bc),ProductSKUEntity::getSKUName,this::onBarCodeScannedAndSelectUseTypeKey);
    }
    /**
     * In lot mode a repeat scan of the remembered SKU reuses its lot; otherwise the lot picker
     * runs and its choice is remembered before counting. Without lot mode the lot is always the
     * empty string.
     */
    protected void onBarCodeScannedAndSelectLot(final String sku, ProductSKUEntity skuEntity,ProductUnitEntity unitEntity, @Nullable String newUseTypeKey){
        if(CM01_LesseeCM.isEnableLotMode()) {
            if(mOnBarCodeScannedLastSkuAndUserSelectedLotMap.getKey().equals(sku)){
                onBarCodeScanned_CountIt(sku, skuEntity, unitEntity, newUseTypeKey,mOnBarCodeScannedLastSkuAndUserSelectedLotMap.getValue());
            }else {
                LotManager.showLotPicker(getContext(), "", (date, lot) -> {
                    mOnBarCodeScannedLastSkuAndUserSelectedLotMap.setKey(sku);
                    mOnBarCodeScannedLastSkuAndUserSelectedLotMap.setValue(lot);
                    onBarCodeScanned_CountIt(sku, skuEntity, unitEntity, newUseTypeKey,lot);
                }, null);
            }
        }else{
            onBarCodeScanned_CountIt(sku, skuEntity, unitEntity, newUseTypeKey,"");
        }
    }

    /**
     * The pair's value is the SKU and its key is looked up in that SKU's unit map; an unknown unit
     * gives a spoken, vibrating "not found" tip and stops.
     */
    protected void onBarCodeScannedAndSelectUseTypeKey(@Nullable KeyValueEntity sku_UseTypeKey, ProductSKUEntity skuEntity) {
        if(sku_UseTypeKey == null){return;}
        final String sku = sku_UseTypeKey.getValue();
        final String newUseTypeKey = sku_UseTypeKey.getKey();
        ProductUnitEntity unitEntity =  getProductUnitEntityDao().getUnitIdAndUnitMap(sku).get(newUseTypeKey);
        if(unitEntity == null) {
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), TextUtils.getString(R.string.info_not_found_product));
            return;
        }
        // A repeat scan of the remembered SKU reuses its use type; any other SKU shows a dialog
        // with the two use types "01" and "02". Cancelling that dialog stops the flow with nothing
        // remembered.
        if(mOnBarCodeScannedLastSkuAndUserSelectedUseTypeKeyMap.getKey().equals(sku)){
            onBarCodeScannedAndSelectLot(sku, skuEntity, unitEntity,mOnBarCodeScannedLastSkuAndUserSelectedUseTypeKeyMap.getValue());
        }else {
            MessageUtils.showSelectDialog(requireContext(), TextUtils.getString(R.string.info_select_sku_state), Arrays.asList(
                    new KeyValueEntity("01", PurchaseAndStockInEnum.getUseTypeName("01")),
                    new KeyValueEntity("02", PurchaseAndStockInEnum.getUseTypeName("02"))
            ), selectedKey -> {
                if(selectedKey == null){return;}
                mOnBarCodeScannedLastSkuAndUserSelectedUseTypeKeyMap.setKey(sku);
                mOnBarCodeScannedLastSkuAndUserSelectedUseTypeKeyMap.setValue(selectedKey.getKey());
                onBarCodeScannedAndSelectLot(sku, skuEntity, unitEntity,selectedKey.getKey());
            });
        }
    }
    /**
     * Reads the current count, adds one, makes sure the SKU, use-type and lot nodes exist, then
     * stores the new count. For example, a stored count of 3 becomes 4 and the toast reports 4 for
     * that SKU and unit. The list is then re-sorted and scrolled to this SKU.
     */
    protected void onBarCodeScanned_CountIt(final String sku,ProductSKUEntity skuEntity,ProductUnitEntity unitEntity,@Nullable String newUseTypeKey,String lot) {
        final String productId = unitEntity.getProductID();
        int count = onBarCodeScanned_CountIt_getCount(sku,newUseTypeKey,productId);
        count++;
        final String skuAndSKUStatus = sku + "01";
        // Node creation has to come before setCount, because setCount walks the node path and
        // fails when any node is missing.
        requireDataModel().addSkuStatusList2SkuNodeList(Collections.singletonList(skuAndSKUStatus),null, newUseTypeKey,lot);
        onBarCodeScanned_CountIt_setCount(sku,newUseTypeKey,lot,productId,count);
        if(count > 0) {
            ToastEx.show(String.format(TextUtils.getString(R.string.p1020),
                        skuEntity.getSKUName(), unitEntity.getUnit(),count));
        }
        sortAndRefresh(skuAndSKUStatus);
    }
    /**
     * Walks SKU node, then use-type node, then the first lot node, and returns that lot model's
     * count for the product ID. Any missing level returns 0, so a product's first scan is stored
     * as 1.
     */
    private int onBarCodeScanned_CountIt_getCount(String sku, @Nullable String newUseTypeKey,String productId){
        final NLevelTreeNode skuNode = requireDataModel().getSelectedSkuAndSkuNodeMap().get(sku);
        if(skuNode == null){
            return 0;
        }
        final NLevelTreeNode useTypeNode = skuNode.getChild(newUseTypeKey);
        if(useTypeNode == null){
            return 0;
        }
        if(useTypeNode.getChilds().isEmpty()){
            return 0;
        }
        final NLevelTreeNode lotNode = useTypeNode.getChild(0);
        if(lotNode == null){
            return 0;
        }
        PurchaseAndStockInAddLotModel purchaseAndStockInAddLotModel = (PurchaseAndStockInAddLotModel) lotNode.getTag();
        if(purchaseAndStockInAddLotModel == null){
            return 0;
        }
        return Utils.obj2int(purchaseAndStockInAddLotModel.getCount(productId));
    }
    /**
     * Needs the path SKU, use type, then the lot child keyed by lot to exist. A missing node is
     * rethrown as an NPE saying addSkuStatusList2SkuNodeList must run first.
     */
    private void onBarCodeScanned_CountIt_setCount(String sku, @Nullable String newUseTypeKey,String lot, String productId,int count){
        try {
            ((PurchaseAndStockInAddLotModel) requireDataModel().getSelectedSkuAndSkuNodeMap().get(sku).getChild(newUseTypeKey).getChild(lot).getTag())
                    .setCount(productId, String.valueOf(count));
        }catch (NullPointerException ex){
            throw new NullPointerException("居然获取不到 skuNode!应该先调用addSkuStatusList2SkuNodeList创建才能调用setCount");
        }
    }

    @Override
    public void onDestroy() {
        // The context is null once the fragment is detached, so scanning is turned off only while
        // one is available; the same guard appears in each lifecycle hook below.
        if(getContext() != null) {
            ScanHelper.disableScan(getContext());
        }
        super.onDestroy();
    }

    /**
     * Runs when the data model has loaded. Load errors are joined one per line into a single
     * message box, then the adapter gets the price settings and the current nodes.
     */
    @Override
    public void onModelReady() {
        if(requireDataModel().getErrorList().size() > 0){
            MessageUtils.showOkMessageBox(requireContext(),"",android.text.TextUtils.join("\n",requireDataModel().getErrorList()));
        }
        mAdapter.setEnableShowPriceInfo(requireDataModel().isEnableShowPriceInfo());
        mAdapter.setPidAndPriceInfoMap(requireDataModel().getPidAndPriceInfoMap());
        mAdapter.setOriginalItems(new ArrayList<>(requireDataModel().getSelectedSkuAndSkuNodeMap().values()));
        // The refresh is posted to the list's message queue rather than run inline, so it runs
        // after the current UI work finishes.
        mListView.postDelayed(() -> mAdapter.refresh(), 0);
        if(requireDataModel().isEnableShowPriceInfo()){
            getTextView(R.id.txvLabel1).setVisibility(View.VISIBLE);
            getTextView(R.id.txvTotalAmount).setVisibility(View.VISIBLE);
        }else{
            getTextView(R.id.txvLabel1).setVisibility(View.GONE);
            getTextView(R.id.txvTotalAmount).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageSelected() {
        if(getContext() != null) {
            ScanHelper.enableScan(getContext(), this);
        }
        super.onPageSelected();
    }

    @Override
    public void onPageUnSelected() {
        if(getContext() != null) {
            ScanHelper.disableScan(getContext());
        }
        super.onPageUnSelected();
    }

    @Override
    public void onPause() {
        if(getContext() != null) {
            ScanHelper.disableScan(getContext());
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if(getContext() != null) {
            ScanHelper.enableScan(getContext(), this);
        }
        super.onResume();
    }

    /**
     * The dialog offers name and product-belong sorting, with the saved key preselected by key
     * comparison. A choice updates the button label, saves the key and re-sorts; dismissing with
     * null changes nothing.
     */
    private void onSortClick(){
        resetInputArea();
        MessageUtils.showSingleChoiceListDialog(requireContext(),"",Arrays.asList(SortTypeHelper.SORT_BY_NAME, SortTypeHelper.SORT_BY_PRODUCT_BELONG),new KeyValueEntity(VSfaConfig.getSortTypeKey4PurchaseAndStockIn(), null),(key1, key2) -> key1.getKey().equals(key2.getKey()),k->{
            if(k == null){return;}
            getTextView(R.id.btnSort).setText(k.getValue());
            VSfaConfig.setSortTypeKey4PurchaseAndStockIn(k.getKey());
            sortAndRefresh(null);
        });
    }
    /**
     * Walks SKU, use-type and lot nodes. For each lot model it adds the count of every unit of the
     * SKU to the totals by product-belong key and unit. Only use type "01" adds to the amount, as
     * price times count: a price of 2.50 with count 4 adds 10.00. Lot nodes without a model are
     * skipped.
     */
    private void refreshTotalInfo(){
        mTotalInfo.clear();
        BigDecimal theTotalAmount = BigDecimal.ZERO;
        for(NLevelTreeNode skuNode : requireDataModel().getSelectedSkuAndSkuNodeMap().values()){
            final String sku = String.valueOf(skuNode.getID());
            for(NLevelTreeNode rootNode : skuNode.getChilds()) {
                final String itemUseTypeKey = String.valueOf(rootNode.getID());
                for (NLevelTreeNode itemNode : rootNode.getChilds()) {
                    PurchaseAndStockInAddLotModel purchaseAndStockInAddLotModel = (PurchaseAndStockInAddLotModel) itemNode.getTag();
                    if(purchaseAndStockInAddLotModel == null){continue;}
                    List<ProductUnitEntity> productUnitEntityList = getProductUnitEntityDao().getUnitList(sku);
                    for (ProductUnitEntity unitEntity : productUnitEntityList) {
                        int count = Utils.obj2int(purchaseAndStockInAddLotModel.getCount(unitEntity.getProductID()));
                        mTotalInfo.addCountByProductBelongKeyAndUnitName(unitEntity.getProductBelongKey(), unitEntity.getUnit(), count,null);
                        if("01".equals(itemUseTypeKey)){
                            theTotalAmount = theTotalAmount.add(Utils.obj2BigDecimal(purchaseAndStockInAddLotModel.getPrice(unitEntity.getProductID())).multiply(Utils.obj2BigDecimal(purchaseAndStockInAddLotModel.getCount(unitEntity.getProductID()))));
                        }
                    }
                }
            }
        }
        getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(theTotalAmount));
    }

    /**
     * Returns false and touches nothing when the search text is blank and the result panel is
     * already hidden. Otherwise it hides the keyboard, clears text and focus, hides the panel and
     * returns true.
     */
    protected boolean resetInputArea() {
        if(!TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getEditText(R.id.edSearch)) && getView(R.id.rlSearchResult).getVisibility() == View.GONE){
            return false;
        }else{
            hideSoftKeyboard();
            getEditText(R.id.edSearch).setText("");
            getEditText(R.id.edSearch).clearFocus();
            getView(R.id.rlSearchResult).setVisibility(View.GONE);
            return true;
        }
    }

    /**
     * Finds the first adapter row whose node ID plus "01" equals the given status, then scrolls up
     * to two rows past it, capped at the last row. With 10 rows, a match at index 8 gives 10, then
     * 9, so it scrolls to 9; a match at index 3 scrolls to 5.
     */
    private void scrollToCurrentSkuStatus(String skuStatus){
        if(TextUtils.isEmptyOrOnlyWhiteSpace(skuStatus) || mListView == null){return;}
        final List<NLevelTreeNode> nodeList = mAdapter.getItems();
        if(nodeList == null || nodeList.isEmpty()){return;}
        final int count = nodeList.size();
        for (int i = 0; i < count; i++){
            NLevelTreeNode n = nodeList.get(i);
            if(n == null || n.getID() == null){continue;}
            if(skuStatus.equals(n.getID() + "01")){
                int nodeIndex = i;
                // Posted so the scroll runs after the refresh that precedes it has been laid out.
                mListView.postDelayed(() -> {
                    // 尽量向下多滚两行，不够则少滚
                    int scrollIndex = nodeIndex+2;
                    if(scrollIndex >= count){
                        scrollIndex = nodeIndex+1;
                        if(scrollIndex >= count){
                            scrollIndex = nodeIndex;
                        }
                    }
                    mListView.scrollToPosition(scrollIndex);
                }, 0);
                break;
            }
        }
    }

    /**
     * Runs on a background task with a progress dialog: it sorts a copy of the map's entries and
     * writes them back in order. The write-back yields the sorted order only if the model map
     * keeps insertion order. The adapter is refreshed and scrolled afterwards on the UI thread.
     */
    private void sortAndRefresh(final String currentSkuStatus){
        new ParallelAsyncTask4CpuWithDialog(requireActivity(), TextUtils.getString(R.string.h1310)) {
            @Override
            protected Boolean doInBackground_ProcessIt() {
                final List<Map.Entry<String, NLevelTreeNode>> orginalEntryList = new ArrayList<>(requireDataModel().getSelectedSkuAndSkuNodeMap().entrySet());
                // Collections.sort is stable, so an unknown sort key returns 0 and keeps the
                // current order, and equal names keep their relative order.
                Collections.sort(orginalEntryList, (m1,m2)->{
                    String k1 = m1.getKey();
                    ProductUnitEntity p1 = getProductUnitEntityDao().getSKUInfo(k1);
                    String k2 = m2.getKey();
                    ProductUnitEntity p2 = getProductUnitEntityDao().getSKUInfo(k2);
                    try {
                        switch (VSfaConfig.getSortTypeKey4PurchaseAndStockIn()) {
                            case "Name":
                                return String.CASE_INSENSITIVE_ORDER.compare(p1.getProductName(), p2.getProductName());
                            case "ProductBelongKey":
                                // Product-belong sorting compares group names first and falls back
                                // to product name within the same group.
                                int r = String.CASE_INSENSITIVE_ORDER.compare(p1.getProductBelongName(), p2.getProductBelongName());
                                if (r != 0) {
                                    return r;
                                } else {
                                    return String.CASE_INSENSITIVE_ORDER.compare(p1.getProductName(), p2.getProductName());
                                }
                            default:
                                return 0;
                        }
                    }catch (Exception ex){
                        LogEx.e("sortAndRefresh","vm1=",m1,"vm2=",m2, ex);
                        return 0;
                    }
                });
                // The map is cleared and refilled from the sorted list, then the adapter's items
                // are rebuilt from it, so the adapter's order matches the map's.
                requireDataModel().getSelectedSkuAndSkuNodeMap().clear();
                for(Map.Entry<String, NLevelTreeNode> m : orginalEntryList){
                    requireDataModel().getSelectedSkuAndSkuNodeMap().put(m.getKey(),m.getValue());
                }
                mAdapter.setOriginalItems(new ArrayList<>(requireDataModel().getSelectedSkuAndSkuNodeMap().values()));
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                mAdapter.refresh();
                // Scrolls only when a status was given; callers pass null after picker or sort
                // changes and the scanned SKU status after a scan.
                PurchaseAndStockInAdd4Fragment.this.scrollToCurrentSkuStatus(currentSkuStatus);
            }
        }.execute();
    }
}
