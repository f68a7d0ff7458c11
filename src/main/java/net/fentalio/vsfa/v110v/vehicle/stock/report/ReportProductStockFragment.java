/*
 * Builds a stock report for the current customer. Products are chosen by typing in a search box,
 * scanning a barcode, or opening the product picker, each with a stock status, and each chosen row
 * can take lot counts. All editable state lives in mNeedSaveData, which initData restores and
 * onSave hands back to the state manager. Four structures must stay in step: the row list, the
 * selected SKU-and-status keys, the key-to-row map and the lot lists per key.
 * updateSelectedProduct and deleteProduct keep them in step. Two adapter observers refresh the
 * empty view and the total count on any change.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.ProductV1Entity;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.RecyclerViewAdapterDataOnAnythingChangedObserver;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog;

/**
 * Also acts as the adapter's lot-detail listener, so a row's lot button ends up in
 * onLotDetailClick here.
 */
public class ReportProductStockFragment extends WorkBaseScanFragment<ReportProductStockManager> implements ReportProductStockAdapter.OnLotDetailClickListener {
    private SearchResultAdapter mSearchResultAdapter;
    private ReportProductStockAdapter mReportProductsAdapter;
    /**
     * Finds a row by its SKU, stock status and use type key. Lot-input results come back carrying
     * this key and are matched here, so every row in the list needs an entry.
     */
    public final Map<String, ReportStockProduct> mSKUStockStatusUseTypeKeyAndReportStockProductMap = new HashMap<>();
    /**
     * Holds all products by SKU, loaded once in initData. New rows and the status dialogs look up
     * their product entity here.
     */
    private final Map<String, ProductV1Entity> mProductSkuAndProductEntityMap = new HashMap<>();
    /**
     * Replaced by the saved copy in initData when the state manager has one; onSave hands this
     * object back.
     */
    private ReportProductStockNeedSaveData mNeedSaveData = new ReportProductStockNeedSaveData();

    /**
     * Removes one row from all four places that track it: the adapter's list, the selected
     * SKU-and-status keys, the key-to-row map and the stored lot lists. It sends no adapter
     * notification, so callers refresh after their last removal.
     */
    public void deleteProduct(ReportStockProduct item) {
        mReportProductsAdapter.getData().remove(item);
        mNeedSaveData.SelectedProductSkuAndStatusList.remove(item.getSKUAndStockStatusKey());
        mSKUStockStatusUseTypeKeyAndReportStockProductMap.remove(item.getSKUStockStatusAndUseTypeKey());
        mNeedSaveData.mSKUStockStatusUseTypeKeyAndProductLotListMap.remove(item.getSKUStockStatusAndUseTypeKey());
    }

    private void initData() {
        // Restores the rows, selected keys and lot lists kept by onSave. The customer fields are
        // then overwritten with the current customer in either case.
        ReportProductStockNeedSaveData needSaveData = this.getStateManager().getNeedSaveData();
        if(needSaveData != null)    mNeedSaveData = needSaveData;
        mNeedSaveData.CustomerId = getCustomerID();
        mNeedSaveData.CustomerName = getCustomerName();

        mProductSkuAndProductEntityMap.clear();
        mProductSkuAndProductEntityMap.putAll(new ProductV1Entity.Dao(getContext()).getAllSkuAndProductEntityMap());
        // The search list starts from every known product, not just those already on the report.
        mSearchResultAdapter = new SearchResultAdapter(this.requireContext(),new ArrayList<>(mProductSkuAndProductEntityMap.values()));
        mSearchResultAdapter.setSelectedProductSkuAndStatusList(mNeedSaveData.SelectedProductSkuAndStatusList);

        // Rebuilds the key-to-row map for restored rows, since that map is a fragment field and
        // not part of the saved data.
        for(ReportStockProduct item:mNeedSaveData.ReportStockProducts){
            mSKUStockStatusUseTypeKeyAndReportStockProductMap.put(item.getSKUStockStatusAndUseTypeKey(),item);
        }
        // The last reported counts and the last sales counts for this customer are given to the
        // adapter alongside the rows.
        Map<String, String> orderedMap = MS235_ReportStockEntity.DAO.getLastReportPidStatusAndCountMap(
                "01",
                getCustomerID()
        );
        Map<String, String> returnMap = MS92_DeliveryOrderEntity.DAO.getLastSalesPidStatusAndCountMap(
                getCustomerID()
        );
        // The adapter is built over mNeedSaveData.ReportStockProducts itself, which is why
        // sortAsync can refill that list and then only notify.
        mReportProductsAdapter = new ReportProductStockAdapter(
                mNeedSaveData.ReportStockProducts,
                orderedMap,
                returnMap,
                this
        );
        // Tapping a row's status opens the status dialog for that row's product. The dialog's
        // result goes through updateSelectedProduct like the other selection paths.
        mReportProductsAdapter.setOnStockStatusClickListener(product -> {
            if(product == null) return;
            new SelectStockSatusDialog(requireContext(),
                    mProductSkuAndProductEntityMap.get(product.getSKU()),
                    mNeedSaveData.SelectedProductSkuAndStatusList,
                    this::updateSelectedProduct);
        });
    }

    private View initView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.report_product_stock_fragment, container, false);
        initView_SearchBar();
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4ReportStock()));
        getTextView(R.id.btnSort).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                // Offers the name and stock-status sort types, with the current one matched by
                // key. Picking one stores it in the config, relabels the button and re-sorts the
                // rows.
                MessageUtils.showSingleChoiceListDialog(requireActivity(),
                        "",
                        Arrays.asList(
                                SortTypeHelper.SORT_BY_NAME,
                                SortTypeHelper.SORT_BY_STOCK_STATUS
                        ),
                        new KeyValueEntity(VSfaConfig.getSortTypeKey4ReportStock(), null),
                        (item, selectedItem) -> item.getKey().equals(selectedItem.getKey()),
                        selectedItem -> {
                            if (selectedItem == null) return;
                            VSfaConfig.setSortTypeKey4ReportStock(selectedItem.getKey());
                            getTextView(R.id.btnSort).setText(selectedItem.getValue());
                            sortAsync();
                        });
            }
        });
        initView_ListView();
        initView_TongJiView();
        return fragmentView;
    }

    private void initView_ListView() {
        RecyclerListView rvReportProductList = getView(R.id.rvReportProductList);
        rvReportProductList.setAdapter(mReportProductsAdapter);
        rvReportProductList.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The row is looked up when the delete icon is tapped and captured, so the confirm
                // dialog deletes that row object.
                ReportStockProduct item = mReportProductsAdapter.getItem(position);
                if (view.getId() == R.id.ivDelete) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.label_warning_infomation)
                            .setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_ok,
                                    new OnNoRepeatDialogClickListener() {
                                        @Override
                                        public void onClickEx(DialogInterface dialog, int which) {
                                            // deleteProduct sends no notification, hence the
                                            // explicit refresh after it.
                                            deleteProduct(item);
                                            mReportProductsAdapter.notifyDataSetChanged();
                                        }
                                    })
                            .show();
                }
            }
        });
        mReportProductsAdapter.registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver() {
            @Override
            public void onAnythingChanged() {
                // Shows the empty view only when the adapter has no rows. If the layout has no
                // empty view, the list stays visible either way.
                boolean empty = mReportProductsAdapter == null || mReportProductsAdapter.getItemCount() == 0;

                View emptyView = getView(android.R.id.empty);
                if (empty) {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                        rvReportProductList.setVisibility(View.GONE);
                    } else {
                        rvReportProductList.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }
                    rvReportProductList.setVisibility(View.VISIBLE);
                }
            }
        });
        // Sends one change event right after the empty-view observer is registered, so the empty
        // state is set before any edit.
        mReportProductsAdapter.notifyItemChanged(0);
    }

    private void initView_SearchBar() {
        getView(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScanClick();
            }
        });
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChangedEx(Editable s) {
                // Blank or whitespace-only text hides the results panel. Otherwise the search
                // adapter gets the current selected keys and filters on the trimmed text.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                }else{
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(mNeedSaveData.SelectedProductSkuAndStatusList);
                    mSearchResultAdapter.filter(s.toString().trim());
                }
            }
        });
        ListView listView = getView(R.id.lvSearchResult);
        listView.setAdapter(mSearchResultAdapter);
        listView.setEmptyView(getView(R.id.ll_vehicle_search_empty));
        listView.setOnItemClickListener(new OnItemClickListenerEx<ProductV1Entity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, final ProductV1Entity data) {
                hideSoftKeyboard();
                // In multi-status mode the user picks statuses in a dialog. Otherwise the product
                // is added with "01" appended to its SKU, so SKU "A100" becomes key "A10001".
                if(CM01_LesseeCM.isEnableStockReportMutiStatusMode()) {
                    new SelectStockSatusDialog(getContext(),
                            data,
                            mNeedSaveData.SelectedProductSkuAndStatusList,
                            new SelectStockSatusDialog.UseTypeChangeListener() {
                        @Override
                        public void changeSelectedProduct(ArrayList<String> selectedProductSkuAndStatusList) {
                            updateSelectedProduct(selectedProductSkuAndStatusList);
                        }
                    });
                }else{
                    // Works on a copy because updateSelectedProduct compares the new list with
                    // mNeedSaveData.SelectedProductSkuAndStatusList. If the key were added to that
                    // list itself, the product would already count as selected and no row would be
                    // created.
                    List<String> selectProductIdList = new ArrayList<>(mNeedSaveData.SelectedProductSkuAndStatusList);
                    String usefulSkuAndStatusKey = data.getSKU() + "01";
                    if (!selectProductIdList.contains(usefulSkuAndStatusKey)){
                        selectProductIdList.add(usefulSkuAndStatusKey);
                    }
                    updateSelectedProduct(selectProductIdList);
                }
            }
        });
        getView(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddProductClick();
            }
        });
    }

    private void initView_TongJiView() {
        mReportProductsAdapter.registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver() {
            @Override
            public void onAnythingChanged() {
                if (mNeedSaveData != null) {
                    getTextView(R.id.txvTotalCount).setText(mNeedSaveData.getTotalCountDisplayText());
                }
            }
        });
    }

    /**
     * Opens the product picker with the current selected keys. On OK, the returned key list
     * replaces the selection through updateSelectedProduct, which also removes rows whose keys
     * were left out.
     */
    public void onAddProductClick() {
        Intent intent = SelectProductActivity.getStartIntent(
                getContext(),
                getCustomerID(),
                null,
                mNeedSaveData.SelectedProductSkuAndStatusList,
                CM01_LesseeCM.isEnableStockReportMutiStatusMode() ? 4 : 1,
                getProductCustomerGroupIdDownloaded()
        );
        intent.putExtra("INTENT_KEY_SHOW_PROMOTION", false);
        startActivityForResult(intent,
                new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if(resultCode == Activity.RESULT_OK && data != null){
                            updateSelectedProduct(data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS"));
                        }
                    }
                });
    }

    @Override
    public void onBarCodeScanned(@NonNull String code) {
        // Putting the code in the search box lets the box's text watcher filter on it, the same as
        // typing; the cursor is then moved to the end.
        getEditText(R.id.edSearch).setText(code);
        getEditText(R.id.edSearch).setSelection(getEditText(R.id.edSearch).getText().toString().length());
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initData must run first, because initView and its helpers use the adapters it creates.
        initData();
        return initView(inflater, container, savedInstanceState);
    }

    @Override
    public void onLotDetailClick(ReportStockProduct reportStockProduct) {
        // Opens lot input for one row. It passes the row's key, the last maximum counts under
        // extra names built from each unit name, and the lot list already stored for the key,
        // which is null if none was stored yet.
        Intent intent = new Intent(getContext(), ProductLotInputActivity.class);
        intent.putExtra("ProductSKU", reportStockProduct.getProductIDSmall());
        intent.putExtra("ProductName", reportStockProduct.getProductNameSmall());
        intent.putExtra("KEY", reportStockProduct.getSKUStockStatusAndUseTypeKey());
        intent.putExtra("LastMaxCountWithUnitName" + reportStockProduct.getProductUnitNameBig(), reportStockProduct.getLastMaxCountBig());
        intent.putExtra("LastMaxCountWithUnitName" + reportStockProduct.getProductUnitNameSmall(), reportStockProduct.getLastMaxCountSmall());
        intent.putExtra("LotDetailList",
                mNeedSaveData.mSKUStockStatusUseTypeKeyAndProductLotListMap.get(reportStockProduct.getSKUStockStatusAndUseTypeKey())
        );
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if(resultCode != Activity.RESULT_OK) return;
                // The row is found again by the returned key rather than captured. If no row has
                // that key, a warning is logged and the result, lot list included, is dropped.
                String key = data.getStringExtra("KEY");
                ReportStockProduct targetProduct = mSKUStockStatusUseTypeKeyAndReportStockProductMap.get(key);
                if(targetProduct == null) {
                    LogEx.w(mFragment.getClass().getSimpleName(),"onLotDetailClick",
                            "理论上mSKUStockStatusUseTypeKeyAndReportStockProductMap应该有值结果居然获取不到","getSKUStockStatusAndUseTypeKey=",key,"mSKUStockStatusUseTypeKeyAndReportStockProductMap.size=",mSKUStockStatusUseTypeKeyAndReportStockProductMap.size(),"data=",data);
                    return;
                }
                int totalCount = 0;
                int totalCountSmall = 0;
                // The returned lot list is stored as is, null included, and its per-lot counts are
                // summed by the row's small and big product IDs. Lots of (2 big, 5 small) and (1
                // big, 0 small) give the row 3 big and 5 small; an empty or missing list sets both
                // counts to 0.
                ArrayList<ProductLotInputResult> lotDetailList = data.getParcelableArrayListExtra("LotDetailList");
                mNeedSaveData.mSKUStockStatusUseTypeKeyAndProductLotListMap.put(key,lotDetailList);
                if (lotDetailList != null && !lotDetailList.isEmpty()) {
                    for (ProductLotInputResult item : lotDetailList) {
                        new ProductLotInputResult().setLotNumber(item.getLotNumber());
                        totalCountSmall += item.getCount(targetProduct.getProductIDSmall());
                        totalCount += item.getCount(targetProduct.getProductIDBig());
                    }
                }
                targetProduct.setProductCountBig(NumberUtils.getInt(totalCount));
                targetProduct.setProductCountSmall(NumberUtils.getInt(totalCountSmall));
                if (mReportProductsAdapter != null) {
                    mReportProductsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onSave() {
        // Hands the working data to the state manager; initData picks it up on the next view
        // creation.
        this.getStateManager().setNeedSaveData(mNeedSaveData);
    }

    public void onScanClick() {
        startActivityForResult(
                new Intent(getContext(), CaptureActivity.class),
                new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // The scan result goes through TextUtils.valueOfNoNull because
                        // onBarCodeScanned takes a non-null code.
                        if(resultCode == Activity.RESULT_OK && data != null) {
                            onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, data)));
                        }
                    }
                }
        );
    }

    /**
     * 异步排序
     */
    protected void sortAsync() {
        // The sort key is read once, so the whole sort uses one type even if the setting changes
        // meanwhile.
        final String sortTypeKey4ReportStock = VSfaConfig.getSortTypeKey4ReportStock();
        // Sorts a copy of the rows off the UI thread. The shared list is updated and the adapter
        // notified through publishProgress.
        final List<ReportStockProduct> sortedList = new ArrayList<>(mNeedSaveData.ReportStockProducts);
        new ParallelAsyncTask4CpuWithDialog(requireActivity(),SortTypeHelper.getSortTypeName(sortTypeKey4ReportStock)) {
            // Holds the status keys in database query order. It is loaded on the first status
            // comparison and reused for the rest of the sort.
            ArrayList<String> mStatusKeyList = null;
            @Override
            protected Boolean doInBackground_ProcessIt() {
                Collections.sort(sortedList, (o1, o2) -> {
                    switch (sortTypeKey4ReportStock){
                        case "StockStatus":
                            if(mStatusKeyList == null) {
                                mStatusKeyList = new ArrayList<>(DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys)).keySet());
                            }
                            // Rows sort by the position of their status key in that list, with
                            // ties broken by name ignoring case. A status missing from the list
                            // gets index -1 and sorts before all listed ones.
                            int result = Integer.compare(mStatusKeyList.indexOf(o1.getProductStatusKey()),
                                    mStatusKeyList.indexOf(o2.getProductStatusKey()));
                            if (result == 0) {
                                return String.CASE_INSENSITIVE_ORDER.compare(
                                        o1.getProductNameSmall(),
                                        o2.getProductNameSmall()
                                );
                            }else{
                                return result;
                            }
                        case "Name":
                            return String.CASE_INSENSITIVE_ORDER.compare(
                                    o1.getProductNameSmall(),
                                    o2.getProductNameSmall()
                            );
                        // An unknown sort type compares everything as equal, and Collections.sort
                        // is stable, so the order stays as it was.
                        default:
                            return 0;
                    }
                });
                publishProgress(() -> {
                    mNeedSaveData.ReportStockProducts.clear();
                    mNeedSaveData.ReportStockProducts.addAll(sortedList);
                    mReportProductsAdapter.notifyDataSetChanged();
                });
                return null;
            }
        }.execute();
    }

    /**
     * Makes the rows match a full list of selected SKU-and-status keys: rows whose key is absent
     * are deleted, and keys not yet selected get a new row. With rows for "A101" and "C101" and a
     * list of "A101" and "B102", the C1 row is removed, "B1" is added with status "02", and the A1
     * row is kept. A null list removes every row.
     */
    public void updateSelectedProduct(List<String> selectedProductIdList) {
        if(selectedProductIdList == null) selectedProductIdList = new ArrayList<>();
        List<ReportStockProduct> unionList = new ArrayList<>();
        for(ReportStockProduct product: mReportProductsAdapter.getData()){
            if(!selectedProductIdList.contains(product.getSKUAndStockStatusKey())){
                unionList.add(product);
            }
        }
        // The rows to drop are collected first because deleteProduct removes from the same adapter
        // list the loop above walks over.
        for(ReportStockProduct toDeleteProduct :unionList){
            deleteProduct(toDeleteProduct);
        }
        for(String skuAndStatusKey:selectedProductIdList){
            // Each key must be at least two characters long, or substring throws.
            if(!mNeedSaveData.SelectedProductSkuAndStatusList.contains(skuAndStatusKey)) {
                // the last two characters are the stock status key
                String productId = skuAndStatusKey.substring(0, skuAndStatusKey.length() - 2);
                String statusKey = skuAndStatusKey.substring(skuAndStatusKey.length() - 2);
                mNeedSaveData.SelectedProductSkuAndStatusList.add(skuAndStatusKey);
                // The product entity comes from the map loaded in initData; a SKU missing there
                // passes null to newInstance.
                ReportStockProduct newProduct = ReportStockProduct.newInstance(mProductSkuAndProductEntityMap.get(productId),statusKey);
                mSKUStockStatusUseTypeKeyAndReportStockProductMap.put(
                        newProduct.getSKUStockStatusAndUseTypeKey(),
                        newProduct
                );
                mReportProductsAdapter.addData(newProduct);
            }
        }
        mReportProductsAdapter.notifyDataSetChanged();

        // Every selection path ends here, so after any change the search box is cleared and the
        // result panel is hidden.
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        getEditText(R.id.edSearch).setText(null);
        getEditText(R.id.edSearch).clearFocus();
    }
}
