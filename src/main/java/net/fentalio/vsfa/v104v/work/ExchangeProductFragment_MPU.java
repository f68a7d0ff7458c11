/*
 * Lets the user build a list of products for an exchange, each keyed by an idStatus string made of
 * a SKU plus a two-character stock status, and for each one shows the stock entries that may be
 * handed over in return. initData loads the SKU-to-product map and groups SKUs by product belong
 * key; initView then builds the search list, the scan and add buttons, and the recycler. Scans,
 * search picks, the stock status dialog and the product picker all feed into selectedList_Add,
 * selectedList_Delete and selectedList_Update. These keep mNeedSaveData and the recycler's item
 * list in the same order, and every change ends in refreshList, while onSave hands mNeedSaveData
 * to the state manager.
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
import androidx.annotation.Nullable;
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
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * 兑换产品信息界面
 */
public class ExchangeProductFragment_MPU extends WorkBaseScanFragment<ExchangeProductManager_MPU> {
    /**
     * Request code passed to QrScanHelper and matched again in onActivityResult to route the scan
     * result to onBarCodeScanned.
     */
    public static final int INTENT_BAR_CODE_NUM = 20000;
    /**
     * Replaced in initData by the state manager's saved copy when one exists, so a rebuilt
     * fragment continues the same selection.
     */
    private ExchangeProductNeedSaveData_MPU mNeedSaveData = new ExchangeProductNeedSaveData_MPU();
    private ExchangeProductAdapter_MPU mAdapter;
    /**
     * Loaded in initData and looked up by SKU for names, belong keys and ReturnItem construction,
     * so every selected SKU is expected to be present here.
     */
    private Map<String, ProductSKUEntity> mProductSkuAndProductEntityMap;
    /**
     * Groups SKUs by product belong key without duplicates; the exchange-other branch of
     * selectedList_ExchangeSelfOrOther lists every SKU in the selected product's group.
     */
    private final Map<String, List<String>> mProductBelongKeyAndProductIdsMap = new HashMap<>();
    /**
     * Backing list of the recycler adapter; position i always describes
     * mNeedSaveData.mSelecedIdStatusList at position i, which is why add, delete and the toggle
     * change both lists together.
     */
    private final List<MultiItemEntity> mSelecedRecycleItemList = new ArrayList<>();
    private View rlSearchResult;
    private EditText edSearch;
    private SearchResultAdapter_MPU mSearchResultAdapter;
    private SelectStockSatusDialog_MPU mSelectStockSatusDialog;
    /**
     * Closes the stock status dialog if it was ever created; called before a scan result is
     * handled so the dialog does not stay over the new result.
     */
    private void StockSatusSelectDialog_Dismiss() {
        if (mSelectStockSatusDialog != null)
        {   //退货界面消失时
            mSelectStockSatusDialog.dismiss();
        }
    }
    /**
     * Creates the dialog once and reuses it; its callback sends the edited selection to
     * selectedList_Update, and each show is given the live selected id list.
     */
    private void StockSatusSelectDialog_Show(final ProductSKUEntity productSKUEntity) {
        if (mSelectStockSatusDialog==null)
        {
            mSelectStockSatusDialog = new SelectStockSatusDialog_MPU(getActivity(), new SelectStockSatusDialog_MPU.UseTypeChangeListener() {
                @Override
                public void changeSelectedProduct(ArrayList<String> newSelectedProduct)
                {
                    selectedList_Update(newSelectedProduct);
                }
            });
        }
        mSelectStockSatusDialog.show(productSKUEntity,mNeedSaveData.mSelecedIdStatusList);
    }

    private Handler mRefreshHandler;

    /**
     * Must run before initView, because the search adapter is built from the values of
     * mProductSkuAndProductEntityMap.
     */
    public void initData(){
        mProductSkuAndProductEntityMap = new ProductSKUEntity.Dao(getContext()).getAllSkuAndEntityMap(getCustomerID(),getProductCustomerGroupdIDownloaded());
        // Example: SKUs X and Y with belong key K give K -> [X, Y]; a SKU seen twice is added once
        // thanks to the contains check.
        for(ProductSKUEntity productEntity : mProductSkuAndProductEntityMap.values()){
            List<String> productList = mProductBelongKeyAndProductIdsMap.get(productEntity.getProductBelongKey());
            if(productList == null){
                productList = new ArrayList<>();
            }
            if(!productList.contains(productEntity.getSKU()))
                productList.add(productEntity.getSKU());
            mProductBelongKeyAndProductIdsMap.put(productEntity.getProductBelongKey(), productList);
        }
        // Restores a saved selection: recycle items are rebuilt in the saved order, and each item
        // is appended before its sub-items are built, so indexOf in
        // selectedList_ExchangeSelfOrOther finds the matching position.
        ExchangeProductNeedSaveData_MPU tmpDataState = ((ExchangeProductManager_MPU)getStateManager()).getNeedSaveData();
        if(tmpDataState != null){
            mNeedSaveData = tmpDataState;
            mSelecedRecycleItemList.clear();
            for (String v:mNeedSaveData.mSelecedIdStatusList)
            {
                mSelecedRecycleItemList.add(selectedList_Add_newRecycleItem(v));
                selectedList_ExchangeSelfOrOther(v);
            }
        }
    }

    /**
     * Wires the scan and add buttons, the debounced search box with its result list, and the
     * selected-product recycler with toggle and delete actions.
     */
    private View initView(LayoutInflater inflater, @Nullable ViewGroup container){
        View rootView = inflater.inflate(R.layout.exchange_fragment, container, false);
        rootView.findViewById(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                QrScanHelper.startForResult(getActivity(), ExchangeProductFragment_MPU.INTENT_BAR_CODE_NUM);
            }
        });
        rootView.findViewById(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                // The picker receives the current selected id list so it can mark products that
                // are already chosen.
                SelectProductActivity.start(ExchangeProductFragment_MPU.this, getCustomerID(), mNeedSaveData.mSelecedIdStatusList,4,getProductCustomerGroupdIDownloaded());
            }
        });
        //搜索框
        edSearch = rootView.findViewById(R.id.edSearch);
        // The same watcher instance is removed and re-added in onBarCodeScanned, so it must stay a
        // single field.
        edSearch.addTextChangedListener(mSearchTextWatcher);
        rootView.findViewById(R.id.btnSort).setVisibility(View.GONE);
        //搜索框的结果
        rlSearchResult = rootView.findViewById(R.id.rlSearchResult);

        ListView lvSearchResult = rootView.findViewById(R.id.lvSearchResult);
        View ll_vehicle_search_empty = rootView.findViewById(R.id.ll_vehicle_search_empty);
        lvSearchResult.setEmptyView(ll_vehicle_search_empty);
        mSearchResultAdapter = new SearchResultAdapter_MPU(getContext(), new ArrayList<>(mProductSkuAndProductEntityMap.values()));
        lvSearchResult.setAdapter(mSearchResultAdapter);
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id,
                                    ProductSKUEntity item)
            {
                //隐藏键盘
                hideSoftKeyboard();
                // Picking a search result opens the stock status dialog for that SKU rather than
                // adding it directly.
                StockSatusSelectDialog_Show(item);
            }
        });

        //产品列表
        RecyclerView recyclerView = rootView.findViewById(R.id.rvProduct);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mAdapter = new ExchangeProductAdapter_MPU(mSelecedRecycleItemList);
        recyclerView.setAdapter(mAdapter);
        //设置recycleView中图标及按钮的监听事件
        OnItemChildClickListener mOnItemChildClickListener = new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, final View view, int position)
            {
                // Each row is looked up by adapter position and acted on through its idStatus, the
                // key used by every selection map.
                final String idStatus = ((ExchangeProductAdapter_MPU.RecycleItem) mAdapter.getItem(position)).getIdStatus();
                switch (view.getId()){
                    case R.id.tbExchangeThis:
                        //将产品数据从List里面删除，并重新添加，同时也要从Map中删除并重新添加
                        int position2 = mNeedSaveData.mSelecedIdStatusList.indexOf(idStatus);
                        //对数据进行清理
                        boolean newIsExchangeSelf = !mNeedSaveData.mSelecedIdStatusAndIsExchangeSelfMap.get(idStatus);
                        // Toggles between exchanging the same product and another product. The
                        // entry is deleted, which releases use counts and drops return quantities,
                        // and then re-added with the flipped flag. Because add inserts at the
                        // front, the entry is moved back afterwards. Example: [A,B,C], toggle B:
                        // position2=1, delete gives [A,C], add gives [B,A,C], and the moves
                        // restore [A,B,C].
                        selectedList_Delete(idStatus);
                        //数据重新进行载入
                        selectedList_Add(idStatus, newIsExchangeSelf);
                        
                        //将刚新加的对象移到原来的位置
                        mNeedSaveData.mSelecedIdStatusList.remove(0);
                        mNeedSaveData.mSelecedIdStatusList.add(position2, idStatus);
                        // The recycle item is moved the same way as the id, keeping both lists
                        // aligned by position.
                        MultiItemEntity refreshOBJ = mSelecedRecycleItemList.get(0);
                        mSelecedRecycleItemList.remove(0);
                        mSelecedRecycleItemList.add(position2, refreshOBJ);
                        refreshList();
                        break;
                    case R.id.ivDelete:
                        // Deletion only happens after the user confirms; cancelling leaves the
                        // selection unchanged.
                        new AlertDialog.Builder(getContext()).setTitle(R.string.label_warning_infomation).setMessage(R.string.label_info_DeleteEnsure)
                                .setNegativeButton(R.string.label_cancel, null)
                                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        selectedList_Delete(idStatus);
                                    }
                                })
                                .show();
                        break;
                    default:
                        break;
                }
            }
        };
        // The listener is registered as an item touch listener on the RecyclerView, which is how
        // the child clicks above reach it.
        recyclerView.addOnItemTouchListener(mOnItemChildClickListener);


        // Shown when mSelecedRecycleItemList is empty.
        mAdapter.setEmptyView(inflater.inflate(R.layout.empty_view_no_product, container, false));
        mAdapter.refresh();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without an Intent are ignored for both request codes.
        if(data == null)return;
        switch (requestCode){
            case INTENT_BAR_CODE_NUM:
                onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(requestCode, resultCode, data)));
                return;
            // This result carries the full new selection under INTENT_KEY_SELCTED_PRODUCTS;
            // selectedList_Update treats a missing list as empty and removes everything.
            case 10000:
                List<String> newSelectedProduct = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                selectedList_Update(newSelectedProduct);

                return;
        }
    }

    /**
     * 按后退键的处理
     * @return 为 true 直接按后退进行退出
     *         为 false 仅关闭搜索
     */
    @Override
    public boolean onBack() {
        // First back press clears a non-empty search box or hides a visible result panel and
        // returns false; only when both are already clear does it return true to leave.
        if(!edSearch.getText().toString().equals("")|| rlSearchResult.getVisibility() != View.GONE){
            //清空搜索框
            edSearch.setText("");
            rlSearchResult.setVisibility(View.GONE);
            return false;
        }
        return true;
    }
    
    @Override
    public void onBarCodeScanned(@NonNull String barCode)
    {
        // Any open stock dialog is closed so the scanned product is handled fresh.
        StockSatusSelectDialog_Dismiss();
        // The watcher is detached while the scanned text is placed in the box, so the search
        // watcher does not react to it; the explicit filter below is used instead.
        edSearch.removeTextChangedListener(mSearchTextWatcher);
        edSearch.setText(barCode);
        edSearch.setSelection(edSearch.getText().toString().length());
        edSearch.addTextChangedListener(mSearchTextWatcher);
        // Exactly one match is required: zero or several matches only show a toast and select
        // nothing.
        mSearchResultAdapter.filter(barCode, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                if(count == 0){
                    ToastEx.showLong("找不到该产品");
                } else if(count > 1){
                    ToastEx.showLong("无法准确定位该产品");
                } else {
                    ProductSKUEntity productSKUEntity = (ProductSKUEntity) mSearchResultAdapter.getItems().get(0);

                    // A scanned product is always added under status code 03 with exchange-self
                    // set; if that idStatus is already selected, the stock dialog opens instead of
                    // adding a duplicate.
                    final String idStatus = productSKUEntity.getSKU() + "03";
                    if(!mNeedSaveData.mSelecedIdStatusList.contains(idStatus)) {
                        selectedList_Add(idStatus,true);
                        ToastEx.showLong(String.format(Locale.getDefault(), "添加“%s”成功.",productSKUEntity.getSKUName()));
                    }
                    else
                    {
                        //该产品已经选中，弹出库存选择框
                        StockSatusSelectDialog_Show(productSKUEntity);
                    }
                }
            }
        });
    }
    /**
     * initData runs before initView so the maps and restored selection exist when the adapters are
     * created.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        initData();
        return initView(inflater, container);
    }
    @Override
    public void onPageSelected(){
        super.onPageSelected();
        refreshList();
    }
    /**
     * Stores the selection together with the customer and visit ids so initData can restore it
     * later.
     */
    @Override
    public void onSave() {
        ((ExchangeProductManager_MPU)getStateManager()).setNeedSaveData(mNeedSaveData);
        getStateManager().setCustomerId(getCustomerID());
        getStateManager().setVisitId(getVisitRecordID());
    }


    /**
     * Blank or whitespace-only text hides the result panel; any other text shows it and filters by
     * the trimmed text.
     */
    private final TextWatcher mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {


        @Override
        public void afterTextChangedEx(Editable s) {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())){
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


    /**
     * 刷新列表内容
     */
    private void refreshList() {
        // Coalesces refreshes: each call cancels the pending message and posts a new one 100 ms
        // later, so a burst of add and delete calls redraws once. The handler also hides the
        // search panel, clears the search text and drops focus.
        if(mRefreshHandler == null)
            mRefreshHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg)
                {
                    mAdapter.refresh();
                    rlSearchResult.setVisibility(View.GONE);
                    edSearch.setText(null);
                    edSearch.clearFocus();
                    return false;
                }
            });
        mRefreshHandler.removeMessages(0);
        mRefreshHandler.sendEmptyMessageDelayed(0, 100);
    }
    
    
    
    
    /**
     * New entries go to the front of both the id list and the recycle list. The flag is stored
     * before selectedList_ExchangeSelfOrOther runs, because that method reads it to build the
     * sub-items.
     */
    private void selectedList_Add(String idStatus,boolean aIsExchangeSelf)
    {
        //将产品ID及是否为兑换自己的添加到集合里
        mNeedSaveData.mSelecedIdStatusList.add(0, idStatus);
        mSelecedRecycleItemList.add(0, selectedList_Add_newRecycleItem(idStatus));
        //当前产品的兑换状态
        mNeedSaveData.mSelecedIdStatusAndIsExchangeSelfMap.put(idStatus, aIsExchangeSelf);
        //生成那些可能对应的那些退货的品种
        selectedList_ExchangeSelfOrOther(idStatus);
        //更新界面
        refreshList();
    }
    
    
    /**
     * Splits the idStatus at its last two characters. Example: "ABC1203" gives SKU "ABC12" and
     * StockStatus "03". isExchangeSelf starts as true and is overwritten by
     * selectedList_ExchangeSelfOrOther.
     */
    private ExchangeProductAdapter_MPU.RecycleItem selectedList_Add_newRecycleItem(String idStatus2){
        ExchangeProductAdapter_MPU.RecycleItem obj = new ExchangeProductAdapter_MPU.RecycleItem();
        obj.isExchangeSelf = true;
        obj.StockStatus = idStatus2.substring(idStatus2.length() - 2);
        obj.SKU = idStatus2.substring(0, idStatus2.length() - 2);
        obj.Name = mProductSkuAndProductEntityMap.get(obj.SKU).getSKUName();
        obj.Units = ProductUnit.getUnitList(obj.SKU);
        return obj;
    }

    /**
     * Before removal, every unit count of every sub-item is subtracted from the shared
     * StockOperationPresentation_MPU use counts, so stock this entry held is released. Then the
     * recycle item, the id, the flag, the return quantities keyed by idStatus plus return
     * idStatus, and the return list are dropped.
     */
    private void selectedList_Delete(String idStatus)
    {
        //从集合中删除
        
        //删除前先将所选的数量进行清空，包括子项的数量
        int position = mNeedSaveData.mSelecedIdStatusList.indexOf(idStatus);
        // The recycle item is found by the id list's index, which relies on both lists sharing
        // positions.
        List<ExchangeProductAdapter_MPU.ReturnItem> returnItems =((ExchangeProductAdapter_MPU.RecycleItem)mSelecedRecycleItemList.get(position)).getSubItems();
        if (returnItems!=null && returnItems.size()>0)
        {
            for(ExchangeProductAdapter_MPU.ReturnItem returnItem : returnItems)
            {
                for (ProductUnit v2:returnItem.Units)
                    StockOperationPresentation_MPU.getInstance().subtractUseCount(returnItem.SKU,returnItem.StockStatus,v2.getProductID(),v2.getProductCount());
            }
        }
        //删除前先将所选的数量进行清空，包括子项的数量Over
        //删除界面元素
        mSelecedRecycleItemList.remove(position);
        //删除数据元素
        mNeedSaveData.mSelecedIdStatusList.remove(idStatus);
        mNeedSaveData.mSelecedIdStatusAndIsExchangeSelfMap.remove(idStatus);
        // Return quantities are stored under the concatenation of the selected idStatus and the
        // return idStatus, so each one is rebuilt the same way to remove it.
        List<String> tmpReturnIdStatusList = mNeedSaveData.mSelecedIdStatusAndReturnIdStatusesMap.get(idStatus);
        if(tmpReturnIdStatusList != null && tmpReturnIdStatusList.size()>0){
            for (String vv : tmpReturnIdStatusList)
                mNeedSaveData.mSelecedReturnIdStatusUnitIdAndCountMap.remove(idStatus+vv);
        }
        mNeedSaveData.mSelecedIdStatusAndReturnIdStatusesMap.remove(idStatus);
        //刷新显示
        refreshList();
    }
    
    
    
    
    /**
     * Rebuilds the sub-items of one selected entry from scratch after clearing the old ones. In
     * exchange-self mode only the same SKU is offered, once for status 01 and once for 03, each
     * only if it has stock. Otherwise every SKU sharing the product belong key is offered under
     * the same two checks.
     */
    private void selectedList_ExchangeSelfOrOther(String idStatus)
    {
        String sku = idStatus.substring(0, idStatus.length() - 2);
        int position = mNeedSaveData.mSelecedIdStatusList.indexOf(idStatus);
        ExchangeProductAdapter_MPU.RecycleItem currRecycItem = ((ExchangeProductAdapter_MPU.RecycleItem)mSelecedRecycleItemList.get(position));
        // Copies the stored flag onto the row so the adapter shows the current mode.
        currRecycItem.isExchangeSelf = mNeedSaveData.mSelecedIdStatusAndIsExchangeSelfMap.get(idStatus);
        if (currRecycItem.getSubItems()!=null)
            currRecycItem.getSubItems().clear();
        //根据当前所选产品的状态获取同产品的Key值，以方便查找所要显示哪些库存条目
        //如果结果为true则是兑换自己，否则是兑换其他
        if(mNeedSaveData.mSelecedIdStatusAndIsExchangeSelfMap.get(idStatus))
        {
            //兑换自己，因此可显示的兑换品种只有当前所选择的产品，但需要有库存
            if (StockOperationPresentation_MPU.getInstance().isHadStock(sku, "01"))
                currRecycItem.addSubItem(new ExchangeProductAdapter_MPU.ReturnItem(currRecycItem,sku,"01",mProductSkuAndProductEntityMap.get(sku),mNeedSaveData));
            if(StockOperationPresentation_MPU.getInstance().isHadStock(sku,"03"))
                currRecycItem.addSubItem(new ExchangeProductAdapter_MPU.ReturnItem(currRecycItem,sku,"03",mProductSkuAndProductEntityMap.get(sku),mNeedSaveData));
        }
        else
        {
            //兑换其他，可显示同一产品归属下所有有库存的品种
            ProductSKUEntity productSKUEntity = mProductSkuAndProductEntityMap.get(sku);
            // A belong key with no SKUs leaves the entry with no sub-items.
            List<String> skus= mProductBelongKeyAndProductIdsMap.get(productSKUEntity.getProductBelongKey());
            if(skus == null || skus.isEmpty()){
            }
            else
            {
                for (String v1:skus)
                {
                    if (StockOperationPresentation_MPU.getInstance().isHadStock(v1, "01"))
                        currRecycItem.addSubItem(new ExchangeProductAdapter_MPU.ReturnItem(currRecycItem,v1,"01",mProductSkuAndProductEntityMap.get(v1),mNeedSaveData));
                    if(StockOperationPresentation_MPU.getInstance().isHadStock(v1,"03"))
                        currRecycItem.addSubItem(new ExchangeProductAdapter_MPU.ReturnItem(currRecycItem,v1,"03",mProductSkuAndProductEntityMap.get(v1),mNeedSaveData));
                }

            }
        }
        
    }
    
    
    
    
    
    
    /**
     *更新选择的品种，主要是从产品选择界面返回给数据之后进行刷新
     */
    private void selectedList_Update(List<String> productIds)
    {
        // Syncs to a complete new list of idStatus values: missing ones are deleted, new ones are
        // added with exchange-self set, and entries in both are kept unchanged.
        if (productIds == null)
            productIds = new ArrayList<>();
        // Deletions are collected first because selectedList_Delete removes from
        // mSelecedIdStatusList, which the loop is iterating.
        List<String> deleteList = new ArrayList<>(); //要删除的品种
        //还需要将旧数据中在新数据集合中没有的部分删除
        for (String v : mNeedSaveData.mSelecedIdStatusList)
        {
            if (!productIds.contains(v))//不存在就将旧的给删除
                deleteList.add(v);
        }
        // Added entries are inserted at the front, so they end up in reverse order. Example:
        // current [A,B], new [B,C,D]: A is deleted, then C and D are added, giving [D,C,B].
        for (String v : deleteList)
            selectedList_Delete(v);
        //将还没有显示的项目添加
        for (String v : productIds)
        {
            String idStatus = v;
            //尚未选中的才添加
            if (!mNeedSaveData.mSelecedIdStatusList.contains(idStatus))
                selectedList_Add(idStatus,true);
        }
        // Several deletes and adds may have queued refreshes; this ensures one final refresh even
        // when nothing changed.
        refreshList();
    }
    
}
