/*
 * Lets the user pick products for an exchange and, for each pick, shows the stock rows it can be
 * exchanged against. Each pick is an idStatus string: a product key followed by a two-character
 * stock status. Picks are kept in mNeedSaveData.mSelecedIdStatusList and in
 * mSelecedRecycleItemList, which are index-aligned, and every add, delete or reorder updates both.
 * Picks come from the search list through the status dialog, from a result under request code
 * 10000, or from a barcode scan. Each change schedules a debounced refresh. onSave hands the
 * shared state to the state manager.
 */
package net.fentalio.vsfa.v104v.work;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v110v.vehicle.add.ProductEntity;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

public class ExchangeProductFragment extends WorkBaseScanFragment<ExchangeProductManager> {
    /**
     * onActivityResult sends results with this code through QrScanHelper.onResult and then to
     * onBarCodeScanned.
     */
    public static final int INTENT_BAR_CODE_NUM = 20000;//条码扫描的REQUESTCODE属于本页面的
    private EditText edSearch;
    private ExchangeProductAdapter mAdapter;
    private SearchResultAdapter mSearchResultAdapter;
    private SelectStockSatusDialog mSelectStockSatusDialog;
    /**
     * Holds the search result list; it is shown only while the search box holds more than
     * whitespace.
     */
    private View rlSearchResult;
    //所有SKU->产品map,不区分UseType
    private Map<String, ProductEntity> mProductSkuAndProductEntityMap;

    //所有同一产品归属的SKU列表Map,不区分UseType
    private final Map<String, List<String>> mProductBelongKeyAndProductIdsMap = new HashMap<>();

    /**
     * Rows shown by mAdapter, each an ExchangeProductAdapter.RecycleItem. Index i always describes
     * mNeedSaveData.mSelecedIdStatusList.get(i), and the code that looks rows up by indexOf
     * depends on this.
     */
    private final List<MultiItemEntity> mSelecedRecycleItemList = new ArrayList<>();
    //需要保存的数据
    private ExchangeProductNeedSaveData mNeedSaveData = new ExchangeProductNeedSaveData();
    /**
     * Only afterTextChangedEx does any work; the other two callbacks are empty.
     */
    private final TextWatcher mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChangedEx(Editable s) {
            // Whitespace-only input hides the results instead of filtering; any other input is
            // trimmed before filtering.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                rlSearchResult.setVisibility(View.GONE);
            }else{
                rlSearchResult.setVisibility(View.VISIBLE);
                mSearchResultAdapter.filter(s.toString().trim());
            }
        }
    };
    private void StockSatusSelectDialog_Dismiss()
    {
        if(mSelectStockSatusDialog != null)
            mSelectStockSatusDialog.dismiss();
    }
    /**
     * Creates the dialog on first use and reuses it afterwards. Its callback passes the full
     * chosen idStatus list to selectedList_Update, so picks the dialog leaves out are deleted.
     */
    private void StockSatusSelectDialog_Show(final ProductEntity pProductEntity)
    {
        if(mSelectStockSatusDialog == null)
        {
            mSelectStockSatusDialog = new SelectStockSatusDialog(
                    getActivity(),
                    new SelectStockSatusDialog.UseTypeChangeListener(){
                        @Override
                        public void changeSelectedProduct(ArrayList<String> pSelectedProductIDTypeList) {
                            selectedList_Update(pSelectedProductIDTypeList);
                        }
                    });
        }
        mSelectStockSatusDialog.show(pProductEntity, mNeedSaveData.mSelecedIdStatusList);
    }
    /**
     * Must run before initView, which reads mProductSkuAndProductEntityMap and
     * mSelecedRecycleItemList.
     */
    public void initData() {
        mProductSkuAndProductEntityMap = new ProductEntity.Dao(getContext()).getAllSkuAndProductEntityMap(getCustomerID(), getProductCustomerGroupdIDownloaded());
        // Groups product IDs by their belong key. The contains check stops duplicates when this
        // runs again on a later onCreateView, because the map is final and never cleared.
        for(ProductEntity productEntity : mProductSkuAndProductEntityMap.values()){
            List<String> list = mProductBelongKeyAndProductIdsMap.get(productEntity.getProductBelongKey());
            if(list == null)
                list = new ArrayList<>();
            if(!list.contains(productEntity.getProductID()))
                list.add(productEntity.getProductID());
            mProductBelongKeyAndProductIdsMap.put(productEntity.getProductBelongKey(),list);
        }

        // Restores picks saved by onSave. The saved object itself becomes mNeedSaveData, so later
        // edits change the manager's copy too.
        ExchangeProductNeedSaveData tempFromManager =  getStateManager().getNeedSaveData();
        if(tempFromManager != null)
        {
            mNeedSaveData = tempFromManager;
            mSelecedRecycleItemList.clear();
            // Each row is appended before selectedList_ExchangeSelfOrOther runs for it, so indexOf
            // on the id list finds the row that was just added.
            for(String idStatus : mNeedSaveData.mSelecedIdStatusList) {
                mSelecedRecycleItemList.add(selectedList_Add_newRecycleItem(idStatus));
                selectedList_ExchangeSelfOrOther(idStatus);
            }
        }
    }

    private View initView(final LayoutInflater inflater, final ViewGroup container){
        View rootView = inflater.inflate(R.layout.exchange_fragment, container, false);
        rootView.findViewById(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                QrScanHelper.startForResult(getActivity(), INTENT_BAR_CODE_NUM);
            }
        });
        rootView.findViewById(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                SelectProductActivity.start(ExchangeProductFragment.this, getCustomerID(), mNeedSaveData.mSelecedIdStatusList,4, getProductCustomerGroupdIDownloaded());
            }
        });

        edSearch = (EditText) rootView.findViewById(R.id.edSearch);
        edSearch.addTextChangedListener(mSearchTextWatcher);
        rootView.findViewById(R.id.btnSort).setVisibility(View.GONE);

        rlSearchResult = rootView.findViewById(R.id.rlSearchResult);
        ListView listView = (ListView) rootView.findViewById(R.id.lvSearchResult);
        View emptyView = rootView.findViewById(R.id.ll_vehicle_search_empty);
        listView.setEmptyView(emptyView);
        // The search adapter gets its own list built from all products in the map.
        listView.setAdapter(mSearchResultAdapter = new SearchResultAdapter(getContext(),new ArrayList<>(mProductSkuAndProductEntityMap.values())));
        listView.setOnItemClickListener(new OnItemClickListenerEx<ProductEntity>(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductEntity data) {
                hideSoftKeyboard();
                StockSatusSelectDialog_Show(data);
            }
        });

        RecyclerView recycleView = (RecyclerView)rootView.findViewById(R.id.rvProduct);
        recycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new ExchangeProductAdapter(mSelecedRecycleItemList);
        recycleView.setAdapter(mAdapter);
        recycleView.addOnItemTouchListener(new OnItemChildClickListener()
        {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The row's idStatus is read now and kept final for the delete dialog callback
                // below.
                final String rowIdStatus = ((ExchangeProductAdapter.RecycleItem)mAdapter.getItem(position)).getIdStatus();

                switch (view.getId()) {
                    case R.id.tbExchangeThis://切换自己换自己/换别人
                        // Toggles a row in place. Delete and add put it at index 0, then it is
                        // moved back. Example: [A,B,C], toggle B at 1: delete gives [A,C], add
                        // gives [B,A,C], removing index 0 gives [A,C], inserting at 1 gives
                        // [A,B,C].
                        int curIndexInArrayList = mNeedSaveData.mSelecedIdStatusList.indexOf(rowIdStatus);
                        // Unboxes the stored flag; every selected idStatus gets an entry in
                        // selectedList_Add.
                        boolean isExchangeself = mNeedSaveData.mSelecedIdStatusAndIsExchangeSelfMap.get(rowIdStatus);
                        isExchangeself = !isExchangeself;
                        selectedList_Delete(rowIdStatus);
                        selectedList_Add(rowIdStatus, isExchangeself);
                        mNeedSaveData.mSelecedIdStatusList.remove(0);//从第一个位置移回原位置
                        mNeedSaveData.mSelecedIdStatusList.add(curIndexInArrayList, rowIdStatus);
                        MultiItemEntity tempMultiItemEntity = mSelecedRecycleItemList.get(0);
                        mSelecedRecycleItemList.remove(0);//从第一个位置移回原位置
                        mSelecedRecycleItemList.add(curIndexInArrayList, tempMultiItemEntity);
                        refreshList();
                        break;
                    case R.id.ivDelete:
                        // The row is deleted only after the user confirms; Cancel does nothing.
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.label_warning_infomation)
                                .setMessage(R.string.label_info_DeleteEnsure)
                                .setNegativeButton(R.string.label_cancel, null)
                                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        selectedList_Delete(rowIdStatus);
                                    }
                                })
                                .show();
                        break;
                }
            }
        });
        mAdapter.setEmptyView(inflater.inflate(R.layout.empty_view_no_product, container, false));
        mAdapter.refresh();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null Intent is ignored for every request code.
        if(data==null) return;

        switch (requestCode)
        {
            case 10000:
                // The extra holds the full chosen idStatus list, and selectedList_Update makes the
                // current picks match it.
                selectedList_Update(data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS"));
                break;
            case INTENT_BAR_CODE_NUM:
                onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(requestCode, resultCode, data)));
                break;
        }
    }

    @Override
    public boolean onBack() {
        // Returns true only when there is no search text and no visible results. Otherwise it
        // clears the search and returns false.
        if(edSearch.getText().toString().equals("") && rlSearchResult.getVisibility() == View.GONE) return true;

        edSearch.setText("");
        rlSearchResult.setVisibility(View.GONE);
        return false;
    }

    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        StockSatusSelectDialog_Dismiss();
        // The watcher is taken off while the text is set, so it does not start its own filter. The
        // single filter below runs with a completion listener.
        edSearch.removeTextChangedListener(mSearchTextWatcher);
        edSearch.setText(barCode);
        edSearch.setSelection(edSearch.getText().toString().length());
        edSearch.addTextChangedListener(mSearchTextWatcher);
        mSearchResultAdapter.filter(barCode,new Filter.FilterListener(){
            @Override
            public void onFilterComplete(int count) {
                // Shows a toast when nothing matches and another when more than one product
                // matches; the code goes on only when exactly one matches.
                if(count == 0)
                    ToastEx.showLong("找不到该产品");
                else if(count > 1)
                    ToastEx.showLong("无法准确定位该产品");
                else
                {
                    final ProductEntity pProductEntity = mSearchResultAdapter.getItems().get(0);
                    // A scanned product is always treated as status "03". If that idStatus is
                    // already picked, the dialog opens so another status can be chosen. Otherwise
                    // it is added as an exchange-self row.
                    final String idStatus = pProductEntity.getSKU() + "03";
                    if (mNeedSaveData.mSelecedIdStatusList.contains(idStatus))
                    {
                        StockSatusSelectDialog_Show(pProductEntity);
                    } else {
                        selectedList_Add(idStatus, true);
                        ToastEx.showLong(String.format(Locale.getDefault(), "添加“%s”成功.", pProductEntity.getProductName()));
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initData comes first because initView builds its adapters from the data it loads.
        initData();
        return initView(inflater,container);
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        refreshList();
    }

    /**
     * Pushes picks, customer and visit IDs to the state manager, then tells
     * StockOperationPresentation to save its stock state.
     */
    @Override
    public void onSave() {
        ((ExchangeProductManager)getStateManager()).setNeedSaveData(mNeedSaveData);
        getStateManager().setCustomerId(getCustomerID());
        getStateManager().setVisitId(getVisitRecordID());
        StockOperationPresentation.getInstance().temporarySave();
    }

    private Handler mRefreshHandler;
    /**
     * Debounces refreshes: each call cancels the pending message and posts a new one 100 ms later.
     * Several calls in a row, as in selectedList_Update, lead to one adapter refresh and one
     * search reset.
     */
    private void refreshList(){
        if(mRefreshHandler==null){
            // Created lazily, so the Handler binds to the looper of the thread that first calls
            // refreshList.
            mRefreshHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    mAdapter.refresh();
                    rlSearchResult.setVisibility(View.GONE);
                    edSearch.setText(null);
                    edSearch.clearFocus();
                    return false;
                }
            });
        }
        mRefreshHandler.removeMessages(0);
        mRefreshHandler.sendEmptyMessageDelayed(0, 100);
    }

    private void selectedList_Add(final String pIdStatus, final boolean pIsExchangeSelf)
    {
        // Inserts at index 0 in both lists to keep them aligned. The flag must be in the map
        // before selectedList_ExchangeSelfOrOther, which reads it and unboxes it.
        mNeedSaveData.mSelecedIdStatusList.add(0, pIdStatus);
        mSelecedRecycleItemList.add(0, selectedList_Add_newRecycleItem(pIdStatus));
        mNeedSaveData.mSelecedIdStatusAndIsExchangeSelfMap.put(pIdStatus, pIsExchangeSelf);
        selectedList_ExchangeSelfOrOther(pIdStatus);
        refreshList();
    }
    /**
     * Splits the idStatus into its last two characters and the rest. Example: "P12303" gives
     * StockStatus "03" and SmallProductId "P123". The prefix must be a key in
     * mProductSkuAndProductEntityMap, since the entity found there gives the name and units.
     */
    private ExchangeProductAdapter.RecycleItem selectedList_Add_newRecycleItem(String pIdStatus)
    {
        ExchangeProductAdapter.RecycleItem recycleItem = new ExchangeProductAdapter.RecycleItem();
        // This default is replaced by selectedList_ExchangeSelfOrOther, which copies the flag from
        // the map.
        recycleItem.isExchangeSelf = true;
        recycleItem.StockStatus = pIdStatus.substring(pIdStatus.length() - 2);
        recycleItem.SmallProductId = pIdStatus.substring(0, pIdStatus.length() - 2);
        ProductEntity productEntity = mProductSkuAndProductEntityMap.get(recycleItem.SmallProductId);
        recycleItem.Name = productEntity.getProductName();
        recycleItem.SmallUnit = productEntity.getProductUnit();
        recycleItem.BigProductId = productEntity.getBigProductID();
        recycleItem.BigUnit = productEntity.getBigProductUnit();
        return recycleItem;
    }
    private void selectedList_Delete(final String pIdStatus)
    {
        // The index is found before anything is removed, because the aligned row list is addressed
        // by it.
        int curIndexInArrayList = mNeedSaveData.mSelecedIdStatusList.indexOf(pIdStatus);
        //先退货
        List<ExchangeProductAdapter.ReturnItem> returnItemList = ((ExchangeProductAdapter.RecycleItem) mSelecedRecycleItemList.get(curIndexInArrayList)).getSubItems();
        // Each return item gives its counts back to stock through InventoryDataRecovery before the
        // row is dropped, so deleting a pick undoes its stock use.
        if (returnItemList != null && returnItemList.size() > 0)
        {
            for (ExchangeProductAdapter.ReturnItem returnItem : returnItemList)
            {
                //还原库存
                StockOperationPresentation.getInstance().InventoryDataRecovery(false, returnItem.SKU, returnItem.StockStatus, returnItem.getBigCount(), returnItem.getSmallCount());
            }
        }
        mSelecedRecycleItemList.remove(curIndexInArrayList);
        mNeedSaveData.mSelecedIdStatusList.remove(pIdStatus);
        mNeedSaveData.mSelecedIdStatusAndIsExchangeSelfMap.remove(pIdStatus);

        //删除还货明细
        List<String> mReturnIdStatusList = mNeedSaveData.mSelecedIdStatusAndReturnIdStatusesMap.get(pIdStatus);
        if (mReturnIdStatusList != null && mReturnIdStatusList.size() > 0) {
            for (String subIdStatus : mReturnIdStatusList)
            {//逐个还货明细的退货数量信息
                mNeedSaveData.mSelecedReturnIdStatusAndBigCountMap.remove(pIdStatus + subIdStatus);
                mNeedSaveData.mSelecedReturnIdStatusAndSmallCountMap.remove(pIdStatus + subIdStatus);
            }
        }
        mNeedSaveData.mSelecedIdStatusAndReturnIdStatusesMap.remove(pIdStatus);//删除退货明细list
        refreshList();
    }
    /**
     * Rebuilds one row's return items from current stock. Self-exchange uses only the same product
     * with status "01" or "03". Exchange with others uses every stock row whose SKU is in the
     * product-ID list for the product's belong key, again only for status "01" or "03".
     */
    private void selectedList_ExchangeSelfOrOther(String pIdStatus)
    {
        String smallProductId = pIdStatus.substring(0, pIdStatus.length() - 2);
        int posIndex = mNeedSaveData.mSelecedIdStatusList.indexOf(pIdStatus);
        // Finds the row through the id list's index, which depends on the two lists staying
        // aligned.
        ExchangeProductAdapter.RecycleItem recycleItemRow = (ExchangeProductAdapter.RecycleItem)mSelecedRecycleItemList.get(posIndex);
        recycleItemRow.isExchangeSelf = mNeedSaveData.mSelecedIdStatusAndIsExchangeSelfMap.get(pIdStatus);
        // The old return items are cleared first, so calling this again for the same pick does not
        // repeat them.
        if (recycleItemRow.getSubItems() != null)
            recycleItemRow.getSubItems().clear();//先清空退货明细列表
        if (mNeedSaveData.mSelecedIdStatusAndIsExchangeSelfMap.get(pIdStatus))
        {//自己换自己的直接从库存里面给到退货明细里
            // For each status, a ReturnItem is added only when stock holds that product and
            // status.
            StockProductEntity stockProduct =
                    StockOperationPresentation.getInstance().getStockProduct(smallProductId + "01");
            if (stockProduct != null) {
                recycleItemRow.addSubItem(
                        new ExchangeProductAdapter.ReturnItem(recycleItemRow
                                , stockProduct
                                , mProductSkuAndProductEntityMap.get(stockProduct.getSKU())
                                , mNeedSaveData));
            }
            stockProduct = StockOperationPresentation.getInstance().getStockProduct(smallProductId + "03");
            if (stockProduct != null) {
                recycleItemRow.addSubItem(
                        new ExchangeProductAdapter.ReturnItem(recycleItemRow
                                , stockProduct
                                , mProductSkuAndProductEntityMap.get(stockProduct.getSKU())
                                , mNeedSaveData));
            }
        } else {//自己换别人的则从同一产品归属的库存里面给到退货明细里
            // The product entity for the prefix must exist, since its belong key is read right
            // away.
            ProductEntity tmpProductEntity = mProductSkuAndProductEntityMap.get(smallProductId);

            List<String> tmpProductIdList = mProductBelongKeyAndProductIdsMap.get(tmpProductEntity.getProductBelongKey());
            if (tmpProductIdList != null && tmpProductIdList.size() > 0) {
                List<StockProductEntity> stockProductList = StockOperationPresentation.getInstance().getStockProductList();
                for (StockProductEntity stockProduct : stockProductList)
                {//只处理状态为01或03的库存
                    if (!tmpProductIdList.contains(stockProduct.getSKU()))
                        continue;
                    if("01".equals(stockProduct.getStockSatus()) || "03".equals(stockProduct.getStockSatus()))
                        recycleItemRow.addSubItem(
                                new ExchangeProductAdapter.ReturnItem(recycleItemRow
                                        , stockProduct
                                        , mProductSkuAndProductEntityMap.get(stockProduct.getSKU())
                                        , mNeedSaveData));//逐个库存明细进行遍历
                }
            }
        }
    }
    /**
     * Makes the picks match the given list. A null list counts as empty and deletes every pick.
     */
    private void selectedList_Update(List<String> pSelectedProductIDTypeList)
    {
        if(pSelectedProductIDTypeList == null)
            pSelectedProductIDTypeList = new ArrayList<String>();
        // Picks to delete are gathered first because selectedList_Delete removes from the list
        // being iterated.
        List<String> tmpDeleteStrings = new ArrayList<>();
        //删除
        for (String row1 : mNeedSaveData.mSelecedIdStatusList)
        {
            if (!pSelectedProductIDTypeList.contains(row1))
                tmpDeleteStrings.add(row1);
        }
        for (String row2 : tmpDeleteStrings)
            selectedList_Delete(row2);
        //增加
        for (String row1 : pSelectedProductIDTypeList)
        {
            // New picks are added as exchange-self rows at index 0. Several new picks therefore
            // appear in reverse order of the input list.
            if (!mNeedSaveData.mSelecedIdStatusList.contains(row1))
                selectedList_Add(row1, true);
        }
        // The adds and deletes above already call refreshList; the debounce merges all of them
        // into one refresh.
        refreshList();
    }
}
