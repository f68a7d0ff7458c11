/*
 * Builds the exchange-product page, where the user picks recycle entries and each one expands into
 * return items. A recycle entry is keyed by SKU plus a two-character stock status suffix, and its
 * return items come from the same SKU or from SKUs sharing its product belong key. mNeedSaveData
 * holds the selection, prices and per-unit return counts that get persisted.
 * mSelecedRecycleItemList holds adapter rows in the same order as
 * mNeedSaveData.mSelecedRecycleIdStatusList, so every add, delete and reorder must touch both
 * lists. Each return count is mirrored into reserved stock through StockOperationPresentation_MPU:
 * the return unit is reserved and the matching package-level unit of the recycled SKU gets the
 * negated amount. Selections come from search, barcode scans or a product selection activity, are
 * merged by selectedList_Update, and the screen is redrawn through the debounced refreshList.
 */
package net.fentalio.vsfa.v104v.work.exchange_product;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * Implements IClearCache so its caller can wipe this page through clearCache; the manager type
 * parameter is what getStateManager() returns for saving and restoring
 * ExchangeProductNeedSaveData_MPU.
 */
public class ExchangeProductFragment_MPU extends WorkBaseScanFragment<ExchangeProductManager_MPU> implements ExchangeProductTwoModeFragment.IClearCache {

    /**
     * Maps a product belong key to the SKUs sharing it; filled once in initData and read when an
     * entry exchanges for other SKUs of the same group.
     */
    private final Map<String, List<String>> mProductBelongKeyAndProductIdsMap = new HashMap<>();
    /**
     * Adapter rows, where index i belongs to index i of mNeedSaveData.mSelecedRecycleIdStatusList;
     * selectedList_CheckIsHadError, selectedList_Delete and selectedList_ExchangeSelfOrOther find
     * a row with indexOf on that ID list and depend on this alignment.
     */
    private final List<MultiItemEntity> mSelecedRecycleItemList = new ArrayList<>();
    private final ProductUnitEntity.Dao mProductUnitEntityDao = new ProductUnitEntity.Dao();
    /**
     * Loaded lazily by getpIdStatusAndRs10Map and then shared by reference with every RecycleItem
     * built afterwards.
     */
    public Map<String, RS10_ProductPrice_CustomerGroupEntity> pIdStatusAndRs10Map;
    private ExchangeProductAdapter_MPU mAdapter;
    /**
     * RecycleItem and ReturnItem receive this holder in their constructors, so rows must be
     * rebuilt whenever the field is reassigned, as clearCache (by clearing the rows) and initData
     * (by recreating them) do.
     */
    private ExchangeProductNeedSaveData_MPU mNeedSaveData = new ExchangeProductNeedSaveData_MPU();//需要保存的Exchange Fragment 的数据 其实是地址是会变的
    private View rlSearchResult;
    private EditText edSearch;
    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    /**
     * SKU to entity lookup loaded in initData; initView builds the search adapter from its values,
     * so initData must run before initView.
     */
    private Map<String, ProductSKUEntity> mProductSkuAndProductEntityMap;
    private SelectStockSatusDialog_MPU mSelectStockSatusDialog;
    /**
     * Created on the first refreshList call; message 0 is the only one it is sent.
     */
    private Handler mRefreshHandler;
    /**
     * Debounced watcher: an empty or whitespace-only query hides the result panel, and any other
     * query shows it and filters on the trimmed text. onBarCodeScanned detaches this watcher while
     * it writes the scanned code into the box.
     */
    private final DebounceHelper.TextWatcherEx mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
        @Override
        public void afterTextChangedEx(Editable s) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                rlSearchResult.setVisibility(View.GONE);
            } else {
                rlSearchResult.setVisibility(View.VISIBLE);
                mSearchResultAdapter.filter(s.toString().trim());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    private void StockSatusSelectDialog_Dismiss() {
        if (mSelectStockSatusDialog != null) mSelectStockSatusDialog.dismiss();
    }

    /**
     * Builds the dialog once and reuses it; its callback sends the chosen IDs to the IDs-only
     * selectedList_Update, and each show passes the SKU together with the current selection list.
     */
    private void StockSatusSelectDialog_Show(ProductSKUEntity productSKUEntity) {
        if (mSelectStockSatusDialog == null)
            mSelectStockSatusDialog = new SelectStockSatusDialog_MPU(getActivity(), this::selectedList_Update, false);
        mSelectStockSatusDialog.show(productSKUEntity, mNeedSaveData.mSelecedRecycleIdStatusList);
    }

    /**
     * Empties saved state, adapter rows and the selection holder; nothing from the new empty
     * holder reaches the state manager until onSave runs again.
     */
    @Override
    public void clearCache() {
        getStateManager().clear();
        mSelecedRecycleItemList.clear();
        mNeedSaveData = new ExchangeProductNeedSaveData_MPU();
        refreshList();
    }

    /**
     * Returns the unit of the given SKU whose package level equals that of product pid, or null
     * when pid has no unit record or no level matches. Example: if pid is a level-2 unit and the
     * SKU has units at levels 1 and 2, the level-2 unit is returned.
     */
    @Nullable
    private ProductUnitEntity getRecycleUnitByPackageLevel(String withoutStockStatusSKU, String pid) {
        ProductUnitEntity targetEntity = mProductUnitEntityDao.getProductEntityByProductId(pid);
        if (targetEntity == null) return null;
        int targetPackageLevelAsInt = targetEntity.getPackageLevelAsInt();
        for (ProductUnitEntity productUnitEntity : mProductUnitEntityDao.getUnitList(withoutStockStatusSKU)) {
            if (targetPackageLevelAsInt == productUnitEntity.getPackageLevelAsInt()) {
                return productUnitEntity;
            }
        }
        return null;
    }

    /**
     * Turns the current selection into the map the product-selection activity takes: SKU to a list
     * of RecycleModel, one per selected stock status, each carrying unit prices, logic prices and
     * its return models. Returns null, not an empty map, when nothing is selected.
     */
    @Nullable
    private HashMap<String, ArrayList<ExchangeProductCountEditorDialog.RecycleModel>> getSelectedSkuAndRecycleModelListMap() {
        if (mNeedSaveData.mSelecedRecycleIdStatusList.isEmpty()) return null;
        HashMap<String, ArrayList<ExchangeProductCountEditorDialog.RecycleModel>> result = new HashMap<>();
        ProductUnitEntity.Dao productUnitEntityDao = new ProductUnitEntity.Dao();
        for (String recycleIdStatus : mNeedSaveData.mSelecedRecycleIdStatusList) {
            List<String> returnIdStatusList = mNeedSaveData.mSelecedRecycleIdStatusAndReturnIdStatusListMap.get(recycleIdStatus);
            // The last two characters are the stock status and the rest is the SKU; e.g. "ABC03"
            // gives SKU "ABC" and status "03". This split assumes IDs of at least two characters.
            String withoutStockStatusSKU = recycleIdStatus.substring(0, recycleIdStatus.length() - 2);
            String stockStatusKey = recycleIdStatus.substring(recycleIdStatus.length() - 2);
            ExchangeProductCountEditorDialog.RecycleModel recycleModel = new ExchangeProductCountEditorDialog.RecycleModel();
            recycleModel.setStockStatusKey(stockStatusKey);
            // An absent flag reads as false here.
            recycleModel.setExchangeSelf(Boolean.TRUE.equals(mNeedSaveData.mSelecedRecycleIdStatusAndIsExchangeSelfMap.get(recycleIdStatus)));
            ArrayList<ExchangeProductCountEditorDialog.RecycleModel> recycleModelList = result.get(withoutStockStatusSKU);
            if (recycleModelList == null) {
                recycleModelList = new ArrayList<>();
                result.put(withoutStockStatusSKU, recycleModelList);
            }
            recycleModelList.add(recycleModel);
            // Price and logic price are copied for every unit of the SKU, keyed by that unit's
            // product ID.
            for (ProductUnitEntity productUnitEntity : productUnitEntityDao.getUnitList(withoutStockStatusSKU)) {
                recycleModel.setPrice(productUnitEntity.getProductID(), mNeedSaveData.getProductUnitPrice(recycleIdStatus, productUnitEntity));
                recycleModel.setLogicPrice(productUnitEntity.getProductID(), mNeedSaveData.getProductUnitLogicPrice(recycleIdStatus, productUnitEntity));
            }
            if (returnIdStatusList != null && returnIdStatusList.size() > 0) {
                for (String returnIdStatus : returnIdStatusList) {
                    String returnWithoutStockStatusSKU = returnIdStatus.substring(0, returnIdStatus.length() - 2);
                    String retrunStockStatusKey = returnIdStatus.substring(returnIdStatus.length() - 2);
                    ExchangeProductCountEditorDialog.ReturnModel returnModel = new ExchangeProductCountEditorDialog.ReturnModel();
                    returnModel.setRecycleStockStatusKey(stockStatusKey);
                    returnModel.setReturnSku(returnWithoutStockStatusSKU);
                    returnModel.setStockStatusKey(retrunStockStatusKey);
                    for (ProductUnitEntity productUnitEntityItem : productUnitEntityDao.getUnitList(returnWithoutStockStatusSKU)) {
                        // Counts are stored under recycle ID + return ID + unit product ID, e.g.
                        // "A03" + "B01" + "P7" gives "A03B01P7"; units whose count is zero or
                        // negative are left out of the return model.
                        int count = Utils.obj2int(mNeedSaveData.mSelecedRecycleSkuStatus_ReturnSkuStatus_ReturnPidAndCountMap.get(recycleIdStatus + returnIdStatus + productUnitEntityItem.getProductID()));
                        if (count <= 0) continue;
                        returnModel.setCount(productUnitEntityItem.getProductID(), String.valueOf(count));
                    }
                    recycleModel.getReturnList().add(returnModel);
                }
            }
        }
        return result;
    }

    /**
     * Queried on first use with the customer and its final price group ID; later calls return the
     * cached map without querying again.
     */
    public Map<String, RS10_ProductPrice_CustomerGroupEntity> getpIdStatusAndRs10Map() {
        if (pIdStatusAndRs10Map == null) {
            pIdStatusAndRs10Map = new RS10_ProductPrice_CustomerGroupEntity.Dao(requireContext()).getPricingByGropId(getCustomerID(), getProductPriceCustomerGroupdIdFinal());
        }
        return pIdStatusAndRs10Map;
    }

    /**
     * Loads the SKU lookup and belong-key groups, then restores a saved selection if one exists;
     * must run before initView, which reads mProductSkuAndProductEntityMap.
     */
    public void initData() {
        ProductSKUEntity.Dao productSKUEntityDao = new ProductSKUEntity.Dao(this.getContext());
        mProductSkuAndProductEntityMap = productSKUEntityDao.getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());
        mProductBelongKeyAndProductIdsMap.putAll(productSKUEntityDao.getProductBelongKeyAndSkuListMap(getCustomerID(), getProductCustomerGroupIdDownloaded()));
        // State written by an earlier onSave replaces the fresh holder, and each saved recycle ID
        // then gets a new row with its return items regenerated.
        ExchangeProductNeedSaveData_MPU needSaveData = this.getStateManager().getNeedSaveData();
        if (needSaveData != null) {
            mNeedSaveData = needSaveData;
            mSelecedRecycleItemList.clear();
            // Each row is appended before selectedList_ExchangeSelfOrOther runs, because that
            // method finds the row by the ID's index and would otherwise read the wrong index.
            for (String recycleIdStatus : mNeedSaveData.mSelecedRecycleIdStatusList) {//重建RecycleItem的数据
                mSelecedRecycleItemList.add(selectedList_Add_newRecycleItem(recycleIdStatus));
                selectedList_ExchangeSelfOrOther(recycleIdStatus);
            }
        }
    }

    /**
     * Inflates the page and wires the scan button, add-product button, search box, search results
     * and selected list.
     */
    private View initView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.exchange_fragment, container, false);
        rootView.findViewById(R.id.btnScanCode).setOnClickListener(v -> {
            hideSoftKeyboard();
            QrScanHelper.startForResult(mFragment, INTENT_BAR_CODE_NUM);
        });
        rootView.findViewById(R.id.btnAddProduct).setOnClickListener(v -> {
            hideSoftKeyboard();
            // When the lessee flag is on, the editor-capable selection flow gets the current
            // selection along with its prices and returns, and its result merges both IDs and
            // models. Otherwise the plain selection activity starts with request code 10000 and
            // only IDs come back, through onActivityResult.
            if (CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
                ExchangeProductCountEditorDialog.startSelectProductActivity(this, getCustomerID(), getProductCustomerGroupIdDownloaded(), getProductPriceCustomerGroupdIdFinal(), getSelectedSkuAndRecycleModelListMap(), mNeedSaveData.mSelecedRecycleIdStatusList, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent resultIntentData) {
                        if (resultCode == Activity.RESULT_OK && resultIntentData != null) {
                            ArrayList<String> data = resultIntentData.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                            selectedList_Update(data, ExchangeProductCountEditorDialog.SelectedSkuAndRecycleModelListMap_readFromIntent(resultIntentData));
                        }
                    }
                });
            } else {
                Intent intent = SelectProductActivity.getStartIntent(mFragment.getContext(), getCustomerID(), null,
                        mNeedSaveData.mSelecedRecycleIdStatusList, 4, getProductCustomerGroupIdDownloaded());
                mFragment.startActivityForResult(intent, 10000);
            }
        });
        edSearch = rootView.findViewById(R.id.edSearch);
        edSearch.addTextChangedListener(mSearchTextWatcher);
        rootView.findViewById(R.id.btnSort).setVisibility(View.GONE);
        rlSearchResult = rootView.findViewById(R.id.rlSearchResult);
        ListView lvSearchResult = rootView.findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(rootView.findViewById(R.id.ll_vehicle_search_empty));

        //initSeachResultListView
        mSearchResultAdapter = new SearchResultAdapter_MPU<>(this.requireContext(), new ArrayList<>(mProductSkuAndProductEntityMap.values()));
        lvSearchResult.setAdapter(mSearchResultAdapter);
        // Tapping a search hit opens the stock status dialog for that SKU rather than adding it
        // directly.
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductSKUEntity itemData) {
                hideSoftKeyboard();
                StockSatusSelectDialog_Show(itemData);
            }
        });

        //initRecycleView & loadDataToRecycleView
        RecyclerView rvProduct = rootView.findViewById(R.id.rvProduct);
        // The adapter gets the row list itself, so edits to mSelecedRecycleItemList show up on the
        // adapter's next refresh.
        rvProduct.setAdapter(mAdapter = new ExchangeProductAdapter_MPU(mSelecedRecycleItemList));
        rvProduct.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The cast assumes every row with these clickable child views is a RecycleItem.
                MultiItemEntity item = mAdapter.getItem(position);
                assert item != null;
                String recycleId = ((ExchangeProductAdapter_MPU.RecycleItem) item).getRecycleIdStatus();
                if (view.getId() == R.id.tbExchangeThis) {
                    // Position is captured before the delete so the re-added entry can be put back
                    // in the same place.
                    int pos = mNeedSaveData.mSelecedRecycleIdStatusList.indexOf(recycleId);
                    Boolean isExchangeSelf = mNeedSaveData.mSelecedRecycleIdStatusAndIsExchangeSelfMap.get(recycleId);
                    // A missing flag counts as true, so the value passed to selectedList_Add below
                    // becomes false.
                    isExchangeSelf = isExchangeSelf == null || isExchangeSelf;//后面是需要取反的
                    //移动逻辑
                    if (selectedList_CheckIsHadError(recycleId)) {
                        // Reserved stock cannot be released, so nothing is changed, and the
                        // refresh redraws the toggle in its previous state.
                        mAdapter.refresh();
                        return;
                    }
                    // Toggling is a delete followed by a re-add: the delete releases every
                    // reservation and return count, and selectedList_Add rebuilds the return items
                    // for the opposite mode at index 0.
                    selectedList_Delete(recycleId);
                    selectedList_Add(recycleId, !isExchangeSelf);
                    // selectedList_Add inserted at index 0, so the entry is moved back to pos in
                    // both parallel lists. Example: with [X,Y,Z] and Y toggled (pos 1), the delete
                    // gives [X,Z], the add gives [Y,X,Z], and the move gives [X,Y,Z].
                    mNeedSaveData.mSelecedRecycleIdStatusList.remove(0);
                    mNeedSaveData.mSelecedRecycleIdStatusList.add(pos, recycleId);
                    MultiItemEntity recycleItemTemp = mSelecedRecycleItemList.get(0);
                    mSelecedRecycleItemList.remove(0);
                    mSelecedRecycleItemList.add(pos, recycleItemTemp);
                    refreshList();
                } else if (view.getId() == R.id.ivDelete) {
                    // Deletion asks for confirmation first; the stock check runs inside the OK
                    // handler, and on failure the message box shown by the check is the only
                    // feedback.
                    new AlertDialog.Builder(getContext()).setTitle(R.string.label_warning_infomation).setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null).setPositiveButton(R.string.label_ok, (dialog, which) -> {
                        if (selectedList_CheckIsHadError(recycleId)) return;
                        selectedList_Delete(recycleId);
                    }).show();
                }
            }
        });
        mAdapter.setEmptyView(inflater.inflate(R.layout.empty_view_no_product, container, false));
        mAdapter.refresh();
        return rootView;
    }

    /**
     * Returns false at the first selected entry whose reservations could not be released, and true
     * for an empty selection; each failing check also shows its message box.
     */
    public boolean isCanDeleteAll() {
        for (String recycleId : mNeedSaveData.mSelecedRecycleIdStatusList) {
            if (selectedList_CheckIsHadError(recycleId)) return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntentData) {
        super.onActivityResult(requestCode, resultCode, resultIntentData);
        if (resultCode == Activity.RESULT_OK && resultIntentData != null) {
            switch (requestCode) {
                // Request 10000 comes from the plain selection activity and carries only IDs, so
                // prices and return counts of kept entries stay as they are.
                case 10000:
                    ArrayList<String> data = resultIntentData.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                    selectedList_Update(data);
                    break;
                // The scanner result goes through TextUtils.valueOfNoNull because onBarCodeScanned
                // takes a @NonNull parameter.
                case INTENT_BAR_CODE_NUM:
                    onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(requestCode, resultCode, resultIntentData)));
                    break;
            }
        }
    }

    /**
     * Returns true, letting back go ahead, only when the search box is empty and the results are
     * hidden; otherwise it consumes the press and clears both.
     */
    @Override
    public boolean onBack() {
        if (edSearch.getText().toString().equals("") && rlSearchResult.getVisibility() == View.GONE) {
            return true;
        }
        edSearch.setText("");
        rlSearchResult.setVisibility(View.GONE);
        return false;
    }

    /**
     * Request code for the scanner, kept apart from 10000, which onActivityResult uses for the
     * selection activity.
     */
    public static final int INTENT_BAR_CODE_NUM = 20000;

    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        StockSatusSelectDialog_Dismiss();
        // Resetting the last invoked string and detaching the watcher keeps setText from starting
        // a second debounced filter; the filter below runs directly with a callback instead.
        mSearchTextWatcher.clearLastInvokedString();//暂时取消自动过滤回调
        edSearch.removeTextChangedListener(mSearchTextWatcher);
        edSearch.setText(barCode);
        edSearch.setSelection(edSearch.getText().toString().length());
        edSearch.addTextChangedListener(mSearchTextWatcher);
        // Exactly one match is needed: zero or several matches only show a toast.
        mSearchResultAdapter.filter(barCode, count -> {
            if (count == 0) {
                ToastEx.showLong(TextUtils.getString(R.string.p1285));
                return;
            }
            if (count > 1) {
                ToastEx.showLong(TextUtils.getString(R.string.p1325));
                return;
            }
            ProductSKUEntity productSKUEntity = mSearchResultAdapter.getItems().get(0);
            // A scanned product is added with stock status "03" in exchange-self mode; if that ID
            // is already selected, the stock status dialog opens instead.
            String recycleId = productSKUEntity.getSKU() + "03";
            if (mNeedSaveData.mSelecedRecycleIdStatusList.contains(recycleId)) {
                StockSatusSelectDialog_Show(productSKUEntity);
            } else {
                selectedList_Add(recycleId, true);
                ToastEx.showLong(TextUtils.getString(R.string.info_add_success, productSKUEntity.getSKUName()));
            }
        });
    }

    /**
     * Data comes first, then views, because initView relies on the maps that initData loads.
     */
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initData();
        return initView(inflater, container);
    }

    /**
     * Each time the page is selected, refreshList redraws the list and resets the search box.
     */
    @Override
    public void onPageSelected() {
        super.onPageSelected();
        refreshList();
    }

    /**
     * Hands the live holder to the state manager; initData reads it back when the view is next
     * created.
     */
    @Override
    public void onSave() {
        this.getStateManager().setNeedSaveData(mNeedSaveData);
    }

    /**
     * Debounce: any pending refresh is dropped and rescheduled 100 ms later, so several edits
     * within that window cause one adapter refresh. Each refresh also hides the search results and
     * clears and unfocuses the search box.
     */
    private void refreshList() {
        if (mRefreshHandler == null) {
            mRefreshHandler = new Handler(msg -> {
                mAdapter.refresh();
                rlSearchResult.setVisibility(View.GONE);
                edSearch.setText(null);
                edSearch.clearFocus();
                return false;
            });
        }
        mRefreshHandler.removeMessages(0);
        mRefreshHandler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * New entries always go to the top of both parallel lists, which the toggle handler depends
     * on. The flag must be stored before selectedList_ExchangeSelfOrOther, which reads it to build
     * the return items.
     */
    private void selectedList_Add(String recycleId, boolean isExchangeSelf) {
        mNeedSaveData.mSelecedRecycleIdStatusList.add(0, recycleId);
        mSelecedRecycleItemList.add(0, selectedList_Add_newRecycleItem(recycleId));
        {//提交刷新前的数据
            mNeedSaveData.mSelecedRecycleIdStatusAndIsExchangeSelfMap.put(recycleId, isExchangeSelf);
            selectedList_ExchangeSelfOrOther(recycleId);//初始化数据
        }
        refreshList();
    }

    /**
     * The row starts with isExchangeSelf true, and selectedList_ExchangeSelfOrOther later
     * overwrites that from the saved flag. The entity lookup gives null if the SKU is absent from
     * the map.
     */
    @NonNull
    private ExchangeProductAdapter_MPU.RecycleItem selectedList_Add_newRecycleItem(String recycleId) {
        ExchangeProductAdapter_MPU.RecycleItem recycleItem = new ExchangeProductAdapter_MPU.RecycleItem(mNeedSaveData);
        recycleItem.CustomerId = getCustomerID();
        recycleItem.pIdStatusAndRs10Map = getpIdStatusAndRs10Map();
        recycleItem.isExchangeSelf = true;
        recycleItem.StockStatus = recycleId.substring(recycleId.length() - 2);
        recycleItem.SKU = recycleId.substring(0, recycleId.length() - 2);
        recycleItem.setProductSKUEntity(mProductSkuAndProductEntityMap.get(recycleItem.SKU));
        return recycleItem;
    }

    /**
     * Dry run of selectedList_Delete: for each return unit it checks whether that unit's reserved
     * count can be released and whether the recycled unit at the same package level can take the
     * negated count. At the first failure it logs, shows a message box naming the product and
     * returns true; false means the delete is expected to succeed.
     */
    private boolean selectedList_CheckIsHadError(String recycleId) {
        int pos = mNeedSaveData.mSelecedRecycleIdStatusList.indexOf(recycleId);
        ExchangeProductAdapter_MPU.RecycleItem recycleItem = ((ExchangeProductAdapter_MPU.RecycleItem) mSelecedRecycleItemList.get(pos));
        List<ExchangeProductAdapter_MPU.ReturnItem> returnItemList = recycleItem.getSubItems();
        if (returnItemList != null && returnItemList.size() > 0) {
            for (ExchangeProductAdapter_MPU.ReturnItem child : returnItemList) {
                for (ProductUnit unit : child.Units) {
                    int count = child.getProductCountByUnit(unit);
                    if (!StockOperationPresentation_MPU.getInstance().isHadEnoughCount(child.SKU, child.StockStatus, unit.getProductID(), count, 0)) {
                        LogEx.w("删除回收产品", "恢复 换出产品的 占用库存 居然库存不足!??", child.SKU, child.StockStatus, unit.getProductID(), unit.getProductName(), count, "占用库存=", StockOperationPresentation_MPU.getInstance().getUseCount(child.SKU, child.StockStatus, unit.getProductID()));
                        MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.h1044), String.format(TextUtils.getString(R.string.z1113), child.Name));
                        return true;
                    }
                    ProductUnit recycleUnitTarget = null;
                    // The count is negated because the recycled unit's reservation mirrors the
                    // return unit's.
                    int packageLevel = count * -1;
                    for (ProductUnit changeRecycleUnit : recycleItem.getUnits()) {
                        // Only the first recycled unit with the same package level is checked; if
                        // none matches, the recycled side is skipped for this unit.
                        if (changeRecycleUnit.getPackageLevelAsInt() == unit.getPackageLevelAsInt()) {
                            recycleUnitTarget = changeRecycleUnit;
                            if (!StockOperationPresentation_MPU.getInstance().isHadEnoughCount(recycleItem.SKU, recycleItem.StockStatus, recycleUnitTarget.getProductID(), packageLevel, 0)) {
                                LogEx.w("删除回收产品", "恢复 调回产品的 占用库存 居然库存不足!??", recycleItem.SKU, recycleItem.StockStatus, recycleUnitTarget.getProductID(), recycleUnitTarget.getProductName(), count, "占用库存=", StockOperationPresentation_MPU.getInstance().getUseCount(recycleItem.SKU, recycleItem.StockStatus, recycleUnitTarget.getProductID()));
                                MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.h1044), String.format(TextUtils.getString(R.string.z1114), recycleItem.getName()));
                                return true;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Releases stock unit by unit before removing anything, so an early return leaves the entry in
     * place. For each unit it checks the return side, moves the recycled unit's reservation from
     * -count to 0, moves the return unit's from count to 0, and then zeroes the row count.
     * Example: count 3 gives recycled 3 below zero to 0 and return 3 to 0.
     */
    private void selectedList_Delete(String recycleId) {
        int pos = mNeedSaveData.mSelecedRecycleIdStatusList.indexOf(recycleId);
        ExchangeProductAdapter_MPU.RecycleItem recycleItem = ((ExchangeProductAdapter_MPU.RecycleItem) mSelecedRecycleItemList.get(pos));
        List<ExchangeProductAdapter_MPU.ReturnItem> returnItemList = recycleItem.getSubItems();//先还原库存,再删除Item
        if (returnItemList != null && returnItemList.size() > 0) {
            for (ExchangeProductAdapter_MPU.ReturnItem child : returnItemList) {
                for (ProductUnit unit : child.Units) {
                    int count = child.getProductCountByUnit(unit);
                    //先还原换出产品再删除recycleId,order可别乱了,先还原换出产品,确保数据完整性,后删除recycle了.如果操作不成功就不操作recycleId了
                    if (!StockOperationPresentation_MPU.getInstance().isHadEnoughCount(child.SKU, child.StockStatus, unit.getProductID(), count, 0)) {
                        LogEx.w("删除回收产品", "恢复 换出产品的 占用库存 居然库存不足!??,应该先Check过了才对啊!", child.SKU, child.StockStatus, unit.getProductID(), unit.getProductName(), count, "占用库存=", StockOperationPresentation_MPU.getInstance().getUseCount(child.SKU, child.StockStatus, unit.getProductID()), "库存=", StockOperationPresentation_MPU.getInstance().getCount(child.SKU, child.StockStatus, unit.getProductID()));
                        return;
                    }
                    ProductUnit recycleUnitTarget = null;
                    int zheShuOfRecycleUnit = count * -1;
                    for (ProductUnit changeRecycleUnit : recycleItem.getUnits()) {
                        if (changeRecycleUnit.getPackageLevelAsInt() == unit.getPackageLevelAsInt()) {
                            recycleUnitTarget = changeRecycleUnit;
                            if (!StockOperationPresentation_MPU.getInstance().changeUseCount(recycleItem.SKU, recycleItem.StockStatus, recycleUnitTarget.getProductID(), zheShuOfRecycleUnit, 0)) {
                                LogEx.w("删除回收产品", "恢复 调回产品的 占用库存 居然库存不足!??,应该先Check过了才对啊!", recycleItem.SKU, recycleItem.StockStatus, recycleUnitTarget.getProductID(), recycleUnitTarget.getProductName(), count, "占用库存=", StockOperationPresentation_MPU.getInstance().getUseCount(recycleItem.SKU, recycleItem.StockStatus, recycleUnitTarget.getProductID()), "库存=", StockOperationPresentation_MPU.getInstance().getCount(recycleItem.SKU, recycleItem.StockStatus, recycleUnitTarget.getProductID()));
                                return;
                            }
                            break;
                        }
                    }
                    if (!StockOperationPresentation_MPU.getInstance().changeUseCount(child.SKU, child.StockStatus, unit.getProductID(), count, 0)) {
                        LogEx.w("删除回收产品", "恢复 换出产品的 占用库存 居然库存不足!??,应该先Check过了才对啊!", child.SKU, child.StockStatus, unit.getProductID(), count, 0, "库存=", StockOperationPresentation_MPU.getInstance().getCount(child.SKU, child.StockStatus, unit.getProductID()));
                        return;
                    }
                    // The count is zeroed only after both reservations for this unit are released,
                    // so a unit that failed still shows what it holds.
                    child.setProductCountByUnit(unit, 0);
                }
            }
        }
        // The row is removed by index before the ID list changes, since pos came from that list;
        // the entry's flag and return ID list are dropped with it.
        mSelecedRecycleItemList.remove(pos);
        mNeedSaveData.mSelecedRecycleIdStatusList.remove(recycleId);
        mNeedSaveData.mSelecedRecycleIdStatusAndIsExchangeSelfMap.remove(recycleId);
        mNeedSaveData.mSelecedRecycleIdStatusAndReturnIdStatusListMap.remove(recycleId);
        refreshList();
    }

    /**
     * Rebuilds one entry's return items from its saved flag. In exchange-self mode they are the
     * same SKU under statuses "01" and "03", minus the entry's own status; otherwise they are
     * every other SKU sharing the belong key, under both statuses. An item is added when stock or
     * reserved stock exists for that SKU and status, or in isHongChongModifyMode when the item
     * already holds a count.
     */
    private void selectedList_ExchangeSelfOrOther(String recycleId) {
        String sku = recycleId.substring(0, recycleId.length() - 2);
        int pos = mNeedSaveData.mSelecedRecycleIdStatusList.indexOf(recycleId);
        Boolean isExchangeSelf = mNeedSaveData.mSelecedRecycleIdStatusAndIsExchangeSelfMap.get(recycleId);
        ExchangeProductAdapter_MPU.RecycleItem recycleItem = (ExchangeProductAdapter_MPU.RecycleItem) mSelecedRecycleItemList.get(pos);
        // A null flag reads as false here.
        recycleItem.isExchangeSelf = isExchangeSelf != null && isExchangeSelf;
        // Existing children are cleared first so that repeated calls, such as in initData and
        // selectedList_Add, do not duplicate them.
        if (recycleItem.getSubItems() != null) {
            recycleItem.getSubItems().clear();
        }
        ProductSKUEntity sel = mProductSkuAndProductEntityMap.get(sku);
        // An SKU missing from the lookup leaves the entry with no return items.
        if (sel == null) return;
        if (recycleItem.isExchangeSelf) {
            // Example: for "ABC03", status "01" of ABC is offered and the "03" branch below is
            // skipped.
            if (!recycleId.equals(sku + "01")) {
                ExchangeProductAdapter_MPU.ReturnItem item = new ExchangeProductAdapter_MPU.ReturnItem(recycleItem, sku, "01", sel, mNeedSaveData);
                if (StockOperationPresentation_MPU.getInstance().isHadStockCountOrUseCount(sku, "01")) {
                    recycleItem.addSubItem(item);
                } else if (isHongChongModifyMode()) {//请存在正常返相关的库存,否则不能录入
                    if (item.isHadAnyCount()) {
                        recycleItem.addSubItem(item);
                    }
                }
            }
            if (!recycleId.equals(sku + "03")) {
                if (StockOperationPresentation_MPU.getInstance().isHadStockCountOrUseCount(sku, "03")) {
                    recycleItem.addSubItem(new ExchangeProductAdapter_MPU.ReturnItem(recycleItem, sku, "03", sel, mNeedSaveData));
                } else if (isHongChongModifyMode()) {//请存在正常返相关的库存,否则不能录入
                    ExchangeProductAdapter_MPU.ReturnItem item = new ExchangeProductAdapter_MPU.ReturnItem(recycleItem, sku, "03", sel, mNeedSaveData);
                    if (item.isHadAnyCount()) {
                        recycleItem.addSubItem(item);
                    }
                }
            }
        } else {//换不同品的自己产品
            // Without a belong key no sibling SKUs can be found, so the toast is the only result.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(sel.getProductBelongKey())) {
                ToastEx.showLong(sel.getSKUName() + TextUtils.getString(R.string.p1013));
                return;
            }
            List<String> sameGroupSkuList = mProductBelongKeyAndProductIdsMap.get(sel.getProductBelongKey());
            if (sameGroupSkuList == null || sameGroupSkuList.isEmpty()) return;
            for (String is : sameGroupSkuList) {
                if (sku.equals(is)) continue;//不是自己
                sel = mProductSkuAndProductEntityMap.get(is);
                if (sel == null) continue;//这个Sku已删除 丢弃
                if (StockOperationPresentation_MPU.getInstance().isHadStockCountOrUseCount(is, "01")) {
                    recycleItem.addSubItem(new ExchangeProductAdapter_MPU.ReturnItem(recycleItem, is, "01", sel, mNeedSaveData));
                } else if (isHongChongModifyMode()) {//请存在正常返相关的库存,否则不能录入
                    ExchangeProductAdapter_MPU.ReturnItem item = new ExchangeProductAdapter_MPU.ReturnItem(recycleItem, is, "01", sel, mNeedSaveData);
                    if (item.isHadAnyCount()) {
                        recycleItem.addSubItem(item);
                    }
                }
                if (StockOperationPresentation_MPU.getInstance().isHadStockCountOrUseCount(is, "03")) {
                    recycleItem.addSubItem(new ExchangeProductAdapter_MPU.ReturnItem(recycleItem, is, "03", sel, mNeedSaveData));
                } else if (isHongChongModifyMode()) {//请存在正常返相关的库存,否则不能录入
                    ExchangeProductAdapter_MPU.ReturnItem item = new ExchangeProductAdapter_MPU.ReturnItem(recycleItem, is, "03", sel, mNeedSaveData);
                    if (item.isHadAnyCount()) {
                        recycleItem.addSubItem(item);
                    }
                }
            }
        }
    }

    /**
     * IDs-only merge, used by the plain selection activity and the stock status dialog.
     */
    private void selectedList_Update(List<String> recycleIdStatusListNew) {
        selectedList_Update(recycleIdStatusListNew, null);
    }

    /**
     * Merges in order: entries missing from the new list are removed (those failing the stock
     * check stay), models are applied to the remaining entries, and new IDs are added at the top.
     * A null list removes everything that can be removed.
     */
    private void selectedList_Update(List<String> recycleIdStatusListNew, HashMap<String, ArrayList<ExchangeProductCountEditorDialog.RecycleModel>> skuAndRecycleModelListMap) {
        if (recycleIdStatusListNew == null) {
            recycleIdStatusListNew = new ArrayList<>();
        }
        //删除不在List里的
        List<String> delList = new ArrayList<>();
        // Deletions are collected first because selectedList_Delete edits the list being iterated.
        for (String recycleId : mNeedSaveData.mSelecedRecycleIdStatusList) {
            if (!recycleIdStatusListNew.contains(recycleId)) {
                delList.add(recycleId);
            }
        }
        for (String recycleId : delList) {
            if (selectedList_CheckIsHadError(recycleId)) continue;
            selectedList_Delete(recycleId);
        }//这里保证了只保留了NewList里的下来

        //刷新Model
        selectedList_Update_updateInputedData(skuAndRecycleModelListMap);
        // New IDs are each inserted at index 0, so they end up in reverse of their order in the
        // new list; e.g. new [A,B] gives [B,A,...].
        for (String recycleIdNew : recycleIdStatusListNew) {//然后找出没处理的新增Item,如果已存在的,那么无需处理
            if (mNeedSaveData.mSelecedRecycleIdStatusList.contains(recycleIdNew)) continue;
            boolean isExchangeSelf = true;
            if (skuAndRecycleModelListMap != null && skuAndRecycleModelListMap.size() > 0) {
                // Looking up the model also writes its prices and return counts, before
                // selectedList_Add builds return items that read them; with no model the entry
                // defaults to exchange-self.
                ExchangeProductCountEditorDialog.RecycleModel recycleModel = selectedList_Update_getRecycleModel(skuAndRecycleModelListMap, recycleIdNew);
                isExchangeSelf = recycleModel == null || recycleModel.isExchangeSelf();
                selectedList_Add(recycleIdNew, isExchangeSelf);
            } else {
                //默认就是进行恢复
                selectedList_Add(recycleIdNew, isExchangeSelf);
            }
        }
        // This refresh merges with those scheduled by each add and delete, so only one redraw
        // follows.
        refreshList();//以上都是操作mNeedSaveData,通知ui进行刷新
    }

    /**
     * For an ID being newly added, it applies the model's prices, registers its return IDs, stores
     * each return count and moves reservations from the old count to the new one. Both stock
     * changes are treated as already validated by the selection page, so any failure throws
     * RuntimeException.
     */
    @Nullable
    private ExchangeProductCountEditorDialog.RecycleModel selectedList_Update_getRecycleModel(HashMap<String, ArrayList<ExchangeProductCountEditorDialog.RecycleModel>> skuAndRecycleModelListMap, String recycleIdStatus) {
        String withoutStockStatusSKU = recycleIdStatus.substring(0, recycleIdStatus.length() - 2);
        ExchangeProductCountEditorDialog.RecycleModel recycleModel = ExchangeProductCountEditorDialog.getRecycleModel(skuAndRecycleModelListMap, withoutStockStatusSKU, recycleIdStatus.substring(recycleIdStatus.length() - 2));
        if (recycleModel == null) return null;
        for (Map.Entry<String, String> entry : recycleModel.getPidAndPriceMap().entrySet()) {//进行价格的赋值
            String pid = entry.getKey();
            String price = entry.getValue();
            mNeedSaveData.putProductPrice(recycleIdStatus, pid, price, recycleModel.getLogicPrice(pid));
        }
        if (recycleModel.getReturnList().size() > 0) {//进行库存和价格的回滚
            for (ExchangeProductCountEditorDialog.ReturnModel returnModel : recycleModel.getReturnList()) {
                String returnIdStatus = returnModel.getReturnSku() + returnModel.getStockStatusKey();
                List<String> returnIdStatuses = mNeedSaveData.mSelecedRecycleIdStatusAndReturnIdStatusListMap.get(recycleIdStatus);
                if (returnIdStatuses == null) {
                    returnIdStatuses = new ArrayList<>();
                    mNeedSaveData.mSelecedRecycleIdStatusAndReturnIdStatusListMap.put(recycleIdStatus, returnIdStatuses);
                }
                if (!returnIdStatuses.contains(returnIdStatus)) {
                    returnIdStatuses.add(returnIdStatus);
                }
                for (Map.Entry<String, String> entry : returnModel.getPidAndCountMap().entrySet()) {
                    String entryKey = entry.getKey();//旧的key,值是还未更新的
                    String returnPidAndCountMapKey = recycleIdStatus + returnIdStatus + entryKey;
                    // An absent key gives the old count through Utils.obj2int. Example: old 2 and
                    // new 5 move the return unit's reservation from 2 to 5 and the recycled unit's
                    // from -2 to -5.
                    int oldChangeCount = Utils.obj2int(mNeedSaveData.mSelecedRecycleSkuStatus_ReturnSkuStatus_ReturnPidAndCountMap.get(returnPidAndCountMapKey));
                    int newChangeCount = Utils.obj2int(entry.getValue());

                    // The count is stored before the stock changes, so it stays updated even if a
                    // step below throws.
                    mNeedSaveData.mSelecedRecycleSkuStatus_ReturnSkuStatus_ReturnPidAndCountMap.put(returnPidAndCountMapKey, newChangeCount);
                    // The recycled SKU's unit at the return unit's package level takes the
                    // mirrored reservation.
                    ProductUnitEntity recycleProductUnitEntity = getRecycleUnitByPackageLevel(withoutStockStatusSKU, entryKey);
                    if (recycleProductUnitEntity == null) {
                        throw new RuntimeException("理论上选择产品页面已经判断过包装级别了,此时不应该出现产品包装等级不一致的情况!");
                    }
                    //1、改变换出库存
                    if (StockOperationPresentation_MPU.getInstance().changeUseCount(returnModel.getReturnSku(), returnModel.getStockStatusKey(), entryKey, oldChangeCount, newChangeCount)) {
                        //改变调回库存
                        if (!StockOperationPresentation_MPU.getInstance().changeUseCount(withoutStockStatusSKU, returnModel.getRecycleStockStatusKey(), recycleProductUnitEntity.getProductID(), oldChangeCount * -1, newChangeCount * -1)) {
                            LogEx.w("再判断调回的数量,够不够!", withoutStockStatusSKU, returnModel.getRecycleStockStatusKey(), recycleProductUnitEntity.getProductID(), oldChangeCount * -1, newChangeCount * -1, "库存=", StockOperationPresentation_MPU.getInstance().getCount(withoutStockStatusSKU, returnModel.getRecycleStockStatusKey(), recycleProductUnitEntity.getProductID()), "占用库存=", StockOperationPresentation_MPU.getInstance().getUseCount(withoutStockStatusSKU, returnModel.getRecycleStockStatusKey(), recycleProductUnitEntity.getProductID()));
                            throw new RuntimeException("理论上选择产品页面已经判断过库存了,此时再修改不应该出现调回的库存不足的情况!");
                        }
                    } else {
                        LogEx.w("先判断换出的数量,够不够!", returnModel.getReturnSku(), returnModel.getStockStatusKey(), entryKey, oldChangeCount, newChangeCount, "库存=", StockOperationPresentation_MPU.getInstance().getCount(returnModel.getReturnSku(), returnModel.getStockStatusKey(), entryKey), "占用库存=", StockOperationPresentation_MPU.getInstance().getUseCount(returnModel.getReturnSku(), returnModel.getStockStatusKey(), entryKey));
                        throw new RuntimeException("理论上选择产品页面已经判断过库存了,此时再修改不应该出现换出的库存不足的情况!");
                    }
                }
            }
        }
        return recycleModel;
    }

    //更新已录入的数据
    private void selectedList_Update_updateInputedData(HashMap<String, ArrayList<ExchangeProductCountEditorDialog.RecycleModel>> skuAndRecycleModelListMap) {
        // No models, as from the plain selection activity, means the kept entries keep their data.
        if (skuAndRecycleModelListMap == null || skuAndRecycleModelListMap.isEmpty()) return;
        // Runs after deletions, so only entries still selected are updated; new IDs are handled
        // later by selectedList_Update_getRecycleModel.
        for (String recycleId : mNeedSaveData.mSelecedRecycleIdStatusList) {//通过此行可以知道，已删除的数据是不会提交的
            //将key变化的数据进行回滚
            String withoutStockStatusSKU = recycleId.substring(0, recycleId.length() - 2);
            ExchangeProductCountEditorDialog.RecycleModel recycleModel = ExchangeProductCountEditorDialog.getRecycleModel(skuAndRecycleModelListMap, withoutStockStatusSKU, recycleId.substring(recycleId.length() - 2));
            if (recycleModel == null) continue;
            for (Map.Entry<String, String> entry : recycleModel.getPidAndPriceMap().entrySet()) {//进行价格的赋值
                String pid = entry.getKey();
                String price = entry.getValue();
                mNeedSaveData.putProductPrice(recycleId, pid, price, recycleModel.getLogicPrice(pid));
            }
            if (recycleModel.getReturnList().size() > 0) {//进行库存和价格的回滚
                for (ExchangeProductCountEditorDialog.ReturnModel returnModel : recycleModel.getReturnList()) {
                    String returnIdStatus = returnModel.getReturnSku() + returnModel.getStockStatusKey();
                    List<String> returnIdStatuses = mNeedSaveData.mSelecedRecycleIdStatusAndReturnIdStatusListMap.get(recycleId);
                    if (returnIdStatuses == null) {
                        returnIdStatuses = new ArrayList<>();
                        mNeedSaveData.mSelecedRecycleIdStatusAndReturnIdStatusListMap.put(recycleId, returnIdStatuses);
                    }
                    if (!returnIdStatuses.contains(returnIdStatus)) {
                        returnIdStatuses.add(returnIdStatus);
                    }
                    for (Map.Entry<String, String> entry : returnModel.getPidAndCountMap().entrySet()) {
                        String entryKey = entry.getKey();//旧的key,值是还未更新的
                        // Same old-to-new transfer as in selectedList_Update_getRecycleModel; e.g.
                        // change 0 with oldChange 4 moves the return unit from 4 to 0 and the
                        // recycled unit from -4 to 0.
                        int change = Utils.obj2int(entry.getValue());
                        int oldChange = Utils.obj2int(mNeedSaveData.mSelecedRecycleSkuStatus_ReturnSkuStatus_ReturnPidAndCountMap.get(recycleId + returnIdStatus + entryKey));
                        mNeedSaveData.mSelecedRecycleSkuStatus_ReturnSkuStatus_ReturnPidAndCountMap.put(recycleId + returnIdStatus + entryKey, change);

                        ProductUnitEntity recycleProductUnitEntity = getRecycleUnitByPackageLevel(withoutStockStatusSKU, entryKey);
                        if (recycleProductUnitEntity == null) {
                            throw new RuntimeException("理论上选择产品页面已经判断过包装级别了,此时不应该出现产品包装等级不一致的情况!");
                        }
                        //1、改变换出库存
                        if (StockOperationPresentation_MPU.getInstance().changeUseCount(returnModel.getReturnSku(), returnModel.getStockStatusKey(), entryKey, oldChange, change)) {
                            //改变调回库存
                            if (!StockOperationPresentation_MPU.getInstance().changeUseCount(withoutStockStatusSKU, returnModel.getRecycleStockStatusKey(), recycleProductUnitEntity.getProductID(), oldChange * -1, change * -1)) {
                                throw new RuntimeException("理论上选择产品页面已经判断过库存了,此时再修改不应该出现调回的库存不足的情况!");
                            }
                        } else {
                            throw new RuntimeException("理论上选择产品页面已经判断过库存了,此时再修改不应该出现换出的库存不足的情况!");
                        }
                    }
                }
            }
        }
    }
}
