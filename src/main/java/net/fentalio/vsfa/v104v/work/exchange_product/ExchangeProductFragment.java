/*
 * Lets a user build a list of products to exchange, each keyed by a product SKU followed by a
 * two-character stock status code, and shows for each one the stock entries it may be exchanged
 * against. Products come in from a product-picker activity, a barcode scan, a typed search or a
 * stock-status dialog, and all of these lead to selectedList_Update or selectedList_Add, while
 * deletion and the exchange-self toggle go through selectedList_Delete. mNeedSaveData holds the
 * persistent selection, and mSelecedRecycleItemList holds the adapter rows in the same order, so
 * an index found in one list is used in the other. UI refreshes are batched through a delayed
 * Handler message, and onSave hands the selection and the shared stock state back so initData can
 * restore them.
 */
package net.fentalio.vsfa.v104v.work.exchange_product;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.ProductV1Entity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

public class ExchangeProductFragment  extends WorkBaseScanFragment<ExchangeProductManager> {
    /**
     * Request code for the barcode scanner; product-picker results use 10000, and onActivityResult
     * tells the two apart by these codes.
     */
    public static final int INTENT_BAR_CODE_NUM = 20000;

    private View rlSearchResult;
    private EditText edSearch;
    private ExchangeProductAdapter mAdapter;
    private Handler mRefreshHandler;
    private SearchResultAdapter mSearchResultAdapter;
    /**
     * Product IDs grouped by product belong key with no duplicates inside a group; filled once in
     * initData and read when listing exchange-other candidates.
     */
    private final Map<String, List<String>> mProductBelongKeyAndProductIdsMap = new HashMap<>();
    /**
     * All products loaded for this customer and product group, keyed by SKU; rows and return items
     * look products up here by the SKU part of a selection key.
     */
    private Map<String, ProductV1Entity> mProductSkuAndProductEntityMap;
    /**
     * Adapter rows, each at the same index as its key in mNeedSaveData.mSelecedIdStatusList; every
     * add, delete and reorder changes both lists together so that index lookups stay valid.
     */
    private final List<MultiItemEntity> mSelecedRecycleItemList = new ArrayList<>();
    private SelectStockSatusDialog mSelectStockSatusDialog;
    /**
     * Replaced in initData by the state manager's saved copy when one exists, so a restored
     * fragment keeps its earlier selection and counts.
     */
    private ExchangeProductNeedSaveData mNeedSaveData = new ExchangeProductNeedSaveData();

    /**
     * Builds the SKU map and the belong-key grouping, then rebuilds rows from any saved selection;
     * must run before initView, which reads both the SKU map and the row list.
     */
    public void initData() {
        mProductSkuAndProductEntityMap = new ProductV1Entity.Dao(getContext()).getAllSkuAndProductEntityMap(getCustomerID(),getProductCustomerGroupIdDownloaded());
        for (ProductV1Entity productEntity : mProductSkuAndProductEntityMap.values()) {
            List<String> v = mProductBelongKeyAndProductIdsMap.get(productEntity.getProductBelongKey());
            if (v == null) {
                v = new ArrayList<>();
            }
            // A product ID is added to its group only once, even if several SKUs share it.
            if (!v.contains(productEntity.getProductID())){
                v.add(productEntity.getProductID());
            }
            // The put is needed because a newly created group list is not yet stored in the map.
            mProductBelongKeyAndProductIdsMap.put(productEntity.getProductBelongKey(),v);
        }

        ExchangeProductNeedSaveData needSaveData = getStateManager().getNeedSaveData();
        if(needSaveData != null){
            mNeedSaveData = needSaveData;
            // Rows are appended in saved order so each row's index matches its key's index; the
            // row must exist before selectedList_ExchangeSelfOrOther, which finds it by that index
            // and then applies the saved exchange-self flag.
            mSelecedRecycleItemList.clear();
            for (String stockProductKey:mNeedSaveData.mSelecedIdStatusList) {
                mSelecedRecycleItemList.add(selectedList_Add_newRecycleItem(stockProductKey));
                selectedList_ExchangeSelfOrOther(stockProductKey);
            }
        }
    }

    /**
     * Wires the scan and add buttons, the search box with its result list, and the
     * selected-product RecyclerView, whose rows come from mSelecedRecycleItemList filled by
     * initData.
     */
    private View initView(final LayoutInflater inflater, ViewGroup container) {
        final View rootView = inflater.inflate(R.layout.exchange_fragment,container,false);

        rootView.findViewById(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                // The scanner result comes back through onActivityResult under
                // INTENT_BAR_CODE_NUM.
                QrScanHelper.startForResult(mFragment,INTENT_BAR_CODE_NUM);
            }
        });

        rootView.findViewById(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                // The picker receives the current selection so it can show it; it returns the
                // complete new selection under request 10000.
                Intent intent = SelectProductActivity.getStartIntent(getContext(), getCustomerID(),
                        null, mNeedSaveData.mSelecedIdStatusList,4, getProductCustomerGroupIdDownloaded());
                startActivityForResult(intent,10000);
            }
        });

        edSearch = (EditText)rootView.findViewById(R.id.edSearch);
        edSearch.addTextChangedListener(mSearchTextWatcher);
        rootView.findViewById(R.id.btnSort).setVisibility(View.GONE);

        rlSearchResult = rootView.findViewById(R.id.rlSearchResult);
        ListView listSearchResult = (ListView)rootView.findViewById(R.id.lvSearchResult);
        listSearchResult.setEmptyView(rootView.findViewById(R.id.ll_vehicle_search_empty));
        // The search list starts with a copy of every loaded product and is narrowed by filter
        // calls from the text watcher or from a scan.
        mSearchResultAdapter = new SearchResultAdapter(getContext(), new ArrayList(mProductSkuAndProductEntityMap.values()));
        listSearchResult.setAdapter(mSearchResultAdapter);
        listSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductV1Entity>() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id, ProductV1Entity mentity) {
                hideSoftKeyboard();
                final ProductV1Entity entity = mentity;
                // A tapped search result opens the stock-status dialog instead of being added
                // directly, so the user picks which status to add.
                StockSatusSelectDialog_Show(entity);
            }
        });

        RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.rvProduct);
        mAdapter = new ExchangeProductAdapter(mSelecedRecycleItemList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, final View view, final int position) {
                final ExchangeProductAdapter.RecycleItem mItem = (ExchangeProductAdapter.RecycleItem) mAdapter.getItem(position);
                final String idStatus = mItem.getIdStatus();
                int view_Id = view.getId();
                // Toggling exchange-self rebuilds the row by deleting and re-adding it, then moves
                // it back to where it was. Example: keys [A,B,C], toggle B: oldPosition 1; delete
                // gives [A,C]; add puts B at the front, giving [B,A,C]; removing index 0 and
                // inserting at 1 restores [A,B,C].
                if (view_Id == R.id.tbExchangeThis) {/*根据是否换本品 更新界面列表和界面对应数据*/
                    /*记录位置*/
                    int oldPosition = mNeedSaveData.mSelecedIdStatusList.indexOf(idStatus);
                    // Holds the inverse of the stored flag, which is the value selectedList_Add
                    // stores for the rebuilt row.
                    boolean oldIsExchangeSelf = !mNeedSaveData.mSelecedIdStatusAndIsExchangeSelfMap.get(idStatus);
                    /*删除-再添加*/
                    selectedList_Delete(idStatus);
                    selectedList_Add(idStatus, oldIsExchangeSelf);
                    /*与原来列表中的元素交换(由于删除后添加新的,实际先位于列表最前)*/
                    mNeedSaveData.mSelecedIdStatusList.remove(0);
                    mNeedSaveData.mSelecedIdStatusList.add(oldPosition,idStatus);
                    // The row list is reordered the same way as the key list so the two stay
                    // index-aligned.
                    MultiItemEntity recycleItem = mSelecedRecycleItemList.get(0);
                    mSelecedRecycleItemList.remove(0);
                    mSelecedRecycleItemList.add(oldPosition,recycleItem);
                    /*刷新列表*/
                    refreshList();
                } else if (view_Id == R.id.ivDelete) {
                    // Deletion only happens after the user confirms; cancel does nothing.
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.label_warning_infomation)
                            .setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    selectedList_Delete(idStatus);
                                }
                            }).show();

                }
            }
        });
        mAdapter.setEmptyView(inflater.inflate(R.layout.empty_view_no_product, container, false));
        // Draws the rows restored by initData right away, before any later batched refresh.
        mAdapter.refresh();

        return rootView;
    }

    @Override
    public View onCreateViewEx(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // initData runs first because initView builds adapters from the maps and lists it fills.
        initData();
        return initView(inflater,container);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or one without data changes nothing.
        if(resultCode != Activity.RESULT_OK || data == null) {
            return ;
        }
        switch (requestCode) {
            case INTENT_BAR_CODE_NUM:
                String barCodeNum = TextUtils.valueOfNoNull(QrScanHelper.onResult(requestCode, resultCode, data));
                onBarCodeScanned(barCodeNum);
                break;
            case 10000:/*添加商品的返回*/
                // The extra holds the complete new selection; if it is absent,
                // getStringArrayListExtra gives null, which selectedList_Update treats as empty
                // and so removes every selected product.
                selectedList_Update(data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS"));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onBack() {
        // Returns true to let back proceed only when the search box is empty and the results panel
        // is hidden; otherwise the first back press clears the search and returns false.
        if (edSearch.getText().toString().equals("") && rlSearchResult.getVisibility() == View.GONE) {
            return true;
        } else {
            edSearch.setText("");
            rlSearchResult.setVisibility(View.GONE);
            return false;
        }
    }

    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        StockSatusSelectDialog_Dismiss();
        // The watcher is detached while the scanned code is written so that this setText does not
        // itself open and filter the results panel; the scan runs its own filter below.
        edSearch.removeTextChangedListener(mSearchTextWatcher);
        edSearch.setText(barCode);
        edSearch.setSelection(edSearch.getText().toString().length());
        edSearch.addTextChangedListener(mSearchTextWatcher);
        // Exactly one match is needed: zero or several matches only show a message.
        mSearchResultAdapter.filter(barCode, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                if (count == 0) {
                    ToastEx.showLong(TextUtils.getString(R.string.p1285));
                } else if (count > 1) {
                    ToastEx.showLong(TextUtils.getString(R.string.p1325));
                } else {
                    ProductV1Entity productv1Entity = mSearchResultAdapter.getItems().get(0);
                    // The selection key is the SKU plus status 03; for SKU "P001" the key is
                    // "P00103".
                    String mStockproductKey = productv1Entity.getSKU() + "03";
                    // If that key is already selected, the dialog lets the user pick a different
                    // status rather than adding a duplicate.
                    if (mNeedSaveData.mSelecedIdStatusList.contains(mStockproductKey)) {
                        /*弹窗 选择库存状态*/
                        StockSatusSelectDialog_Show(productv1Entity);
                    } else {//小扫或大扫，直接添加自库
                        selectedList_Add(mStockproductKey, true);
                        ToastEx.showLong(TextUtils.getString(R.string.info_add_success, productv1Entity.getProductName()));
                    }
                }
            }
        });
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // The shared stock may have changed on another page, so rows are redrawn when this page
        // becomes visible.
        refreshList();
    }

    @Override
    public void onSave() {
        // Stores the selection with the state manager, where initData reads it back, and asks the
        // shared stock presenter to keep its temporary changes.
        getStateManager().setNeedSaveData(mNeedSaveData);
        StockOperationPresentation.getInstance().temporarySave();
    }

    /**
     * Collapses bursts of calls into one redraw: each call drops any pending message 0 and posts a
     * new one 100 ms later. selectedList_Update deleting three rows and adding two calls this six
     * times but redraws once.
     */
    private void refreshList() {
        if(mRefreshHandler == null){
            mRefreshHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    mAdapter.refresh();
                    rlSearchResult.setVisibility(View.GONE);
                    // Clearing the text also passes blank text to the search watcher, which hides
                    // the results panel.
                    edSearch.setText(null);
                    edSearch.clearFocus();
                    return false;
                }
            });
        }
        mRefreshHandler.removeMessages(0);
        mRefreshHandler.sendEmptyMessageDelayed(0,100);
    }

    /**
     * The dialog is created once and reused; its callback delivers a whole new selection list,
     * applied through selectedList_Update.
     */
    private void StockSatusSelectDialog_Show(ProductV1Entity productv1Entity) {
        if (mSelectStockSatusDialog == null) {/**库存状态选择Dialog*/
            mSelectStockSatusDialog = new SelectStockSatusDialog(getActivity(), new SelectStockSatusDialog.UseTypeChangeListener() {
                @Override
                public void changeSelectedProduct(ArrayList<String> selectedIdStatusList) {
                    selectedList_Update(selectedIdStatusList);
                }
            });
        }
        /*选中的商品型号、已被选择的型号列表*/
        mSelectStockSatusDialog.show(productv1Entity, mNeedSaveData.mSelecedIdStatusList);
    }

    private void StockSatusSelectDialog_Dismiss() {
        if (mSelectStockSatusDialog != null) mSelectStockSatusDialog.dismiss();
    }

    /**
     * Inserts the key and its row at the front of both lists, so newest selections appear first.
     */
    private void selectedList_Add(String mStockproductKey, boolean isExchangeSelf) {
        mNeedSaveData.mSelecedIdStatusList.add(0, mStockproductKey);
        mSelecedRecycleItemList.add(0, selectedList_Add_newRecycleItem(mStockproductKey));
        mNeedSaveData.mSelecedIdStatusAndIsExchangeSelfMap.put(mStockproductKey,isExchangeSelf);
        // Must follow the map put and the row insert, because it reads the flag and finds the row
        // by the key's index.
        selectedList_ExchangeSelfOrOther(mStockproductKey);
        refreshList();
    }

    /**
     * Splits the key into its last two characters as the status and the rest as the product ID:
     * "P00103" gives status "03" and product "P001". The key needs at least two characters and its
     * product must be in the SKU map.
     */
    private ExchangeProductAdapter.RecycleItem selectedList_Add_newRecycleItem(String mStockproductKey) {
        ExchangeProductAdapter.RecycleItem newItem = new ExchangeProductAdapter.RecycleItem();
        newItem.isExchangeSelf = true;
        newItem.StockStatus = mStockproductKey.substring(mStockproductKey.length() - 2);
        newItem.SmallProductId = mStockproductKey.substring(0, mStockproductKey.length() - 2);

        ProductV1Entity productEntity = mProductSkuAndProductEntityMap.get(newItem.SmallProductId);
        newItem.Name = productEntity.getProductName();
        newItem.SmallUnit = productEntity.getProductUnit();
        newItem.BigProductId = productEntity.getBigProductID();
        newItem.BigUnit = productEntity.getBigProductUnit();
        return newItem;
    }

    /**
     * Undoes one selection: returns the stock held by its return items, then removes the key from
     * both lists and from every map that refers to it.
     */
    private void selectedList_Delete(String mStockproductKey) {
        /*库存数据恢复*/
        int index =  mNeedSaveData.mSelecedIdStatusList.indexOf(mStockproductKey);
        // The key's index in the key list is used on the row list, relying on both being in the
        // same order.
        List<ExchangeProductAdapter.ReturnItem> returnItemList = ((ExchangeProductAdapter.RecycleItem) mSelecedRecycleItemList.get(index)).getSubItems();
        if(returnItemList != null && returnItemList.size() > 0){
            for (ExchangeProductAdapter.ReturnItem item:returnItemList) {
                // Each return item's big and small counts are handed back to the shared stock
                // before the row is dropped.
                StockOperationPresentation.getInstance().InventoryDataRecovery(false, item.SKU,item.StockStatus,
                        item.getBigCount(),item.getSmallCount());
            }
        }
        /*移除ui显示数据*/
        mSelecedRecycleItemList.remove(index);
        /*移除原始数据*/
        mNeedSaveData.mSelecedIdStatusList.remove(mStockproductKey);
        mNeedSaveData.mSelecedIdStatusAndIsExchangeSelfMap.remove(mStockproductKey);
        List<String> returnStockproductKeyList = mNeedSaveData.mSelecedIdStatusAndReturnIdStatusesMap.get(mStockproductKey);
        if(returnStockproductKeyList != null && returnStockproductKeyList.size() > 0){
            for (String returnStockproductKey:returnStockproductKeyList) {
                // Count maps are keyed by the selected key joined to the return key, e.g. "P00103"
                // + "Q00201" gives "P00103Q00201".
                mNeedSaveData.mSelecedReturnIdStatusAndBigCountMap.remove(mStockproductKey + returnStockproductKey);
                mNeedSaveData.mSelecedReturnIdStatusAndSmallCountMap.remove(mStockproductKey + returnStockproductKey);
            }
        }
        mNeedSaveData.mSelecedIdStatusAndReturnIdStatusesMap.remove(mStockproductKey);
        refreshList();
    }

    /*添加商品/更换换货类型时用到*/
    private void selectedList_ExchangeSelfOrOther(String mStockproductKey) {
        // Rebuilds a row's return items from its stored flag; called once per key when adding,
        // restoring or toggling.
        String productId = mStockproductKey.substring(0, mStockproductKey.length() - 2);
        /**一次都只处理一个*/
        ExchangeProductAdapter.RecycleItem mItem = (ExchangeProductAdapter.RecycleItem) mSelecedRecycleItemList.get(mNeedSaveData.mSelecedIdStatusList.indexOf(mStockproductKey));
        mItem.isExchangeSelf = mNeedSaveData.mSelecedIdStatusAndIsExchangeSelfMap.get(mStockproductKey);
        /*清空原有的可换商品*/
        if(mItem.getSubItems() != null) mItem.getSubItems().clear();
        // For exchange-self the candidates are the product's own stock entries with status 01 and
        // 03: key "P00103" looks up "P00101" and "P00103", adding each one found.
        if (mNeedSaveData.mSelecedIdStatusAndIsExchangeSelfMap.get(mStockproductKey)) {//换本品时，可换的总数为自库和坏品
            StockProductEntity subStockProductEntity = StockOperationPresentation.getInstance().getStockProduct(productId + "01");
            if (subStockProductEntity != null) {
                mItem.addSubItem(new ExchangeProductAdapter.ReturnItem(mItem, subStockProductEntity, mProductSkuAndProductEntityMap.get(subStockProductEntity.getSKU()),mNeedSaveData));
            }
            subStockProductEntity = StockOperationPresentation.getInstance().getStockProduct(productId + "03");
            if (subStockProductEntity != null) {
                mItem.addSubItem(new ExchangeProductAdapter.ReturnItem(mItem, subStockProductEntity, mProductSkuAndProductEntityMap.get(subStockProductEntity.getSKU()),mNeedSaveData));
            }
        }else{
            /*从产品表中查找该商品所属类型对应的所有商品ID（换其他时，可选的商品 只能是自己所属类型内的商品）*/
            ProductV1Entity productEntity = mProductSkuAndProductEntityMap.get(productId);
            // A product without a belong key has no group, so a message is shown and the row keeps
            // no return items.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(productEntity.getProductBelongKey())){
            	ToastEx.showLong(productEntity.getProductName() + TextUtils.getString(R.string.p1013));
                return ;
            }
            // The group includes the product itself, so its own 01 and 03 stock entries are
            // candidates here too.
            List<String> subProductList =  mProductBelongKeyAndProductIdsMap.get(productEntity.getProductBelongKey());
            if(subProductList == null || subProductList.isEmpty()){
                return;
            }
            /*筛选出属于该商品所属类型的商品且自库或者好品状态的商品*/
            for (StockProductEntity stockProductEntity: StockOperationPresentation.getInstance().getStockProductList()) {
                // Only stock entries whose SKU is in the group and whose status is 01 or 03 become
                // return items.
                if ((subProductList.contains(stockProductEntity.getSKU()))
                        && ("01".equals(stockProductEntity.getStockSatus())
                        ||"03".equals(stockProductEntity.getStockSatus())
                    )){
                    mItem.addSubItem(new ExchangeProductAdapter.ReturnItem(mItem, stockProductEntity, mProductSkuAndProductEntityMap.get(stockProductEntity.getSKU()), mNeedSaveData));
                }
            }
        }
    }

    /*传入所选择的商品新列表*/
    private void selectedList_Update(List<String> selectedIdStatusList) {
        // Brings the selection in line with a new full list; null counts as empty, which removes
        // everything.
        if (selectedIdStatusList == null) selectedIdStatusList = new ArrayList<>();
        // Keys to remove are collected first because selectedList_Delete removes from the list
        // being iterated.
        List<String> deleteItems = new ArrayList<>();
        for (String selectedIdStatusModelNum : mNeedSaveData.mSelecedIdStatusList) {
            if (!selectedIdStatusList.contains(selectedIdStatusModelNum))
                deleteItems.add(selectedIdStatusModelNum);
        }
        for (String deleteProductModelNum : deleteItems) {
            selectedList_Delete(deleteProductModelNum);
        }
        // New keys are added as exchange-self, each at the front, so with [A,B] replaced by
        // [B,C,D] the result is [D,C,B].
        for (String idStatus : selectedIdStatusList) {
            if (!mNeedSaveData.mSelecedIdStatusList.contains(idStatus)) {
                selectedList_Add(idStatus, true);
            }
        }
        refreshList();
    }

    /**
     * Shows and filters the search results for non-blank text and hides them for blank text.
     */
    private final TextWatcher mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
        @Override
        public void afterTextChangedEx(Editable editable) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(editable.toString())) {
                rlSearchResult.setVisibility(View.GONE);
            } else {
                rlSearchResult.setVisibility(View.VISIBLE);
                // The filter uses trimmed text, so surrounding spaces do not affect matches.
                mSearchResultAdapter.filter(editable.toString().trim());
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }
    };
}
