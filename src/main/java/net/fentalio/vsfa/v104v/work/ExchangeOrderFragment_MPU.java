/*
 * Builds and edits the exchange lines of a vehicle order and keeps their money total on screen.
 * onCreateView runs initData before initView, because the search adapter is filled from the SKU
 * map that initData loads; onActivityCreated then builds the order adapter around the stock-count
 * map of the warehouse query object that initData created. Products come in from text search,
 * barcode scan, the product picker activity or the stock-status dialog, and all of these end in
 * updateSelectedProduct or addSellProduct. Lines are tracked by an SKU-plus-stock-status key list
 * and by a map keyed on SKU, status and use type, and the adapter shares both the line list and
 * that map. onSave writes the line list back into the order state manager so initData can restore
 * it later.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.TimestampComparator;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v003v.component.TreePopupWindow;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v008v.utils.KeyBordStateUtil;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderBaseNeedSaveData_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.GetMainWarehouseProductInterface;

/**
 * Listens to its own buttons, to delete callbacks from the order adapter, to taps on search
 * results, to focus on the search box and to the stock-status dialog, so each of these user
 * actions lands in a method of this class.
 */
public class ExchangeOrderFragment_MPU extends WorkBaseScanFragment<VehicleOrderManager_MPU> implements View.OnClickListener, OrderProductListAdapter_MPU.InnerOrderListListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener, SelectStockSatusDialog_MPU.UseTypeChangeListener {
    private static final String TAG = "ExchangeOrderFragment";
    private RecyclerListView lvOrderList;
    private OrderProductListAdapter_MPU mSaleOrderProductListAdapter;
    private EditText edSearch;
    private View rlSearchResult;
    private TextView txvTotalAmount;
    private SearchResultAdapter_MPU mSearchResultAdapter;
    /**
     * 是否可以销售多个库存状态
     */
    public final boolean isCanSaleMultiStockSatus = CM01_LesseeCM.isCanSaleMultiStockSatus();

    /**
     * Order lines shown by the adapter; the adapter gets this same instance, and it is sorted in
     * place, so every change here only needs adapter.refresh() to show.
     */
    private final ArrayList<OrderDetailProductEntity_MPU> mOrderDetailProductEntityList = new ArrayList<>();
    /**
     * Sub-items keyed by SKU + stock status + use type key, for example "ABC123"+"01"+"08" giving
     * "ABC1230108"; filled in initData and addSellProduct and handed to the adapter.
     */
    private final Map<String,OrderUseTypeDetailProduct_MPU> mPidStatusUseTypeAndDetailMap = new HashMap<>();
    /**
     * Use type code to long name for the adapter; the shown code only ever puts the "08" entry
     * here.
     */
    private final Map<String,String> mUseTypeMap = new HashMap<>();
    /**
     * Every SKU available to the customer, keyed by SKU; it feeds the search list and turns
     * selection keys back into entities in updateSelectedProduct.
     */
    private Map<String,ProductSKUEntity> mProductSkuAndProductEntityMap;
    private LinearLayout llTitle;
    private TextView btnSort;
    private final List<TreeNodeEntity> mSortTypeList = new ArrayList<>();
    private TreePopupWindow<TreeNodeEntity> sortTreePopupWindow;
    /**
     * Product IDs of all units seen so far; initData and addSellProduct only append to it, and the
     * whole list is sent to each main-warehouse stock query.
     */
    private final List<String> mNeedLoadProductIds = new ArrayList<>();
    /**
     * 主仓商品库存查询
     */
    private GetMainWarehouseProductInterface mMainWarehouseProductInterface;

    /**
     * One key per order line, made of the SKU followed by the stock status. Picker, search and
     * dialog use it to know what is already chosen.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    /**
     * Request code for the barcode scanner; the product picker's result comes back under the
     * literal 10000 instead.
     */
    public static final int INTENT_BAR_CODE_NUM = 20000;

    /**
     * Last formatted total, rewritten by each totalOrderAmount call.
     */
    private String strTotalAmount = "";


    //region 逻辑方法

    @Override
    public void changeSelectedProduct(ArrayList<String> selectedSkuAndStatus) {
        // Called by the stock-status dialog with the full new selection, which replaces the
        // current one through the same diff as the picker result.
        updateSelectedProduct(selectedSkuAndStatus);
    }

    @Override
    public void deleteProduct(OrderDetailProductEntity_MPU orderDetailProductEntity_mpu) {
        // A null line is ignored, so the adapter may call this without checking.
        if(orderDetailProductEntity_mpu==null){
            return;
        }
        // Rebuilds the key exactly as it was built when the line was added, so removal from the
        // key list matches.
        String SKUAndStatus = orderDetailProductEntity_mpu.getSKU()+orderDetailProductEntity_mpu.getStockStatus();
        mSelectedProductSkuAndStatusList.remove(SKUAndStatus);

        mOrderDetailProductEntityList.remove(orderDetailProductEntity_mpu);

        //刷新订单列表，重新计算新订单
        mSaleOrderProductListAdapter.refresh();
        // The total is recomputed after each removal, so a batch removal in updateSelectedProduct
        // recalculates once per line.
        totalOrderAmount();
    }

    @Override
    public boolean onBack()
    {
        // Returns true only when the search box is empty and the results are hidden. Otherwise the
        // back press is used up to clear the search and hide the result list, and false is
        // returned.
        if(edSearch.getText().toString().equals("") && rlSearchResult.getVisibility() ==View.GONE){
            return true;
        }else{
            edSearch.setText("");
            rlSearchResult.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Loads the SKU map and restores saved lines. It must run before initView and
     * onActivityCreated, which both read fields it sets.
     */
    public void initData(){
        mProductSkuAndProductEntityMap = new ProductSKUEntity.Dao(getContext()).getAllSkuAndEntityMap(getCustomerID(),getProductCustomerGroupdIDownloaded());

        // When the stock counts arrive, the adapter is redrawn and its loading flag cleared; the
        // counts reach the adapter through the map from getProductStockCountMap.
        mMainWarehouseProductInterface = new GetMainWarehouseProductInterface(getContext(), new GetMainWarehouseProductInterface.LoadCallback() {
            @Override
            public void loaded(Map<String, String> productStockCountMap) {
                mSaleOrderProductListAdapter.refresh();
                mSaleOrderProductListAdapter.setLoadingMainStock(false);
            }
        });

        String useTypeCode = "08";

        // Only this one use type is registered, matching the single sub-item that addSellProduct
        // creates.
        mUseTypeMap.put(useTypeCode,C042.getUseTypeLongName(useTypeCode));
        // Builds the two sort options. "01" is inserted at index 0 after "02", so it lists first;
        // onTreeNodeClick switches on these same keys.
        String sortType = "02";
        mSortTypeList.clear();
        TreeNodeEntity sortNodeEntity = new TreeNodeEntity();
        sortNodeEntity.setNodeKey(sortType);
        sortNodeEntity.setNodeName("名称排序");
        mSortTypeList.add(sortNodeEntity);
        sortType = "01";
        TreeNodeEntity sortNodeEntity1 = new TreeNodeEntity();
        sortNodeEntity1.setNodeKey(sortType);
        sortNodeEntity1.setNodeName("添加顺序排序");
        mSortTypeList.add(0,sortNodeEntity1);
        sortTreePopupWindow = new TreePopupWindow<>(getActivity(), mSortTypeList);


        // Restores lines saved by onSave. The saved list is copied into the field, so clearing the
        // field does not empty the saved data.
        VehicleOrderBaseNeedSaveData_MPU needSaveData = getStateManager(VehicleOrderManager_MPU.class).getNeedSaveData();
        List<OrderDetailProductEntity_MPU> ExchangeDetailList = new ArrayList<>();
        if(needSaveData != null){
            ExchangeDetailList = new ArrayList<>(needSaveData.ExchangeDetailList);
        }
        mOrderDetailProductEntityList.clear();
        mOrderDetailProductEntityList.addAll(ExchangeDetailList);
        mSelectedProductSkuAndStatusList.clear();

        // Rebuilds the key list, the sub-item map and the product IDs from the restored lines,
        // using the same key formats as addSellProduct.
        for (OrderDetailProductEntity_MPU orderDetailProductEntity : mOrderDetailProductEntityList) {
            mSelectedProductSkuAndStatusList.add(orderDetailProductEntity.getSKU()+orderDetailProductEntity.getStockStatus());

            List<OrderUseTypeDetailProduct_MPU> useTypeDetailProductMPUS = orderDetailProductEntity.getSubItems();
            if (useTypeDetailProductMPUS != null && useTypeDetailProductMPUS.size() > 0) {
                for (OrderUseTypeDetailProduct_MPU useTypeDetailProduct_mpu : useTypeDetailProductMPUS) {
                    if (useTypeDetailProduct_mpu.getUnits().size() > 0) {
                        for (ProductUnit productUnit : useTypeDetailProduct_mpu.getUnits()) {
                            mNeedLoadProductIds.add(productUnit.getProductID());
                        }
                    }
                    mPidStatusUseTypeAndDetailMap.put(orderDetailProductEntity.getSKU() + orderDetailProductEntity.getStockStatus()+useTypeDetailProduct_mpu.getUseTypeKey(), useTypeDetailProduct_mpu);
                }
            }
        }

        //更新主仓库存信息
        if (!mNeedLoadProductIds.isEmpty()) {
            // The stock query runs only when some units were restored; with no saved lines nothing
            // is requested.
            mMainWarehouseProductInterface.execute(mNeedLoadProductIds);
        }
    }


    /**
     * Creates one line for the SKU and status with a single "08" sub-item, registers its keys and
     * unit IDs, and inserts it. Callers must then run the stock query, refresh the adapter and
     * recompute the total, because none of that happens here.
     */
    public void addSellProduct(ProductSKUEntity item, String stockStatus){
        OrderDetailProductEntity_MPU orderDetailProductEntityMpu = OrderDetailProductEntity_MPU.newInstance(item,stockStatus,getCustomerID());
        String useTypeCode = "08";

        OrderUseTypeDetailProduct_MPU orderUseTypeDetailProductMpu = OrderUseTypeDetailProduct_MPU.newInstance(useTypeCode,orderDetailProductEntityMpu);

        if(orderUseTypeDetailProductMpu.getUnits().size()>0){
            for (ProductUnit unit : orderUseTypeDetailProductMpu.getUnits()) {
                mNeedLoadProductIds.add(unit.getProductID());
            }
        }

        List<OrderUseTypeDetailProduct_MPU> orderUseTypeDetailProductMpuList = new ArrayList<>();
        orderUseTypeDetailProductMpuList.add(orderUseTypeDetailProductMpu);

        orderDetailProductEntityMpu.setSubItems(orderUseTypeDetailProductMpuList);

        mPidStatusUseTypeAndDetailMap.put(orderUseTypeDetailProductMpu.getSKU()+stockStatus+orderUseTypeDetailProductMpu.getUseTypeKey(),orderUseTypeDetailProductMpu);

        // Inserted at the front, then re-sorted by the active sort type; mSortType is only ever
        // set to 0 or 1, so one case always runs.
        mOrderDetailProductEntityList.add(0,orderDetailProductEntityMpu);

        switch (mSortType){
            case 0://创建排序
                Collections.sort(mOrderDetailProductEntityList,new TimestampComparator());
                mSortType = 0;
                break;
            case 1://名称排序
                Collections.sort(mOrderDetailProductEntityList, new NameComparator());
                mSortType = 1;
                break;
        }
        // The position is looked up after sorting, since the sort may move the new line away from
        // index 0.
        int key = mOrderDetailProductEntityList.indexOf(orderDetailProductEntityMpu);
        //移动到目标下标
        lvOrderList.smoothScrollToPosition(key);
    }

    /**
     * Debounced search. Non-blank text shows the result list and filters it by the trimmed text,
     * while blank text hides it. When a product may not be sold with more than one stock status,
     * the adapter first receives the current selection keys.
     */
    private final TextWatcher mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
        @Override
        public void afterTextChangedEx(Editable s) {
            if(! TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                rlSearchResult.setVisibility(View.VISIBLE);
                if(!isCanSaleMultiStockSatus) {
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(mSelectedProductSkuAndStatusList);
                }
                mSearchResultAdapter.filter(s.toString().trim());

            }else{
                rlSearchResult.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    //endregion

    //region 初始化界面

    private int mSortType = 0;



    /**
     * Inflates the layout and wires buttons, search box and lists. The search adapter is built
     * from a copy of the SKU map values, so mProductSkuAndProductEntityMap must already be loaded.
     */
    private View initView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.vehicle_order_fragment, container, false);

        contentView.findViewById(R.id.btn_scan_code).setOnClickListener(this);
        contentView.findViewById(R.id.btn_add_product).setOnClickListener(this);
        edSearch = contentView.findViewById(R.id.edSearch);
        edSearch.setOnFocusChangeListener(this);
        edSearch.addTextChangedListener(mSearchTextWatcher);
        llTitle = contentView.findViewById(R.id.llTitle);
        btnSort = contentView.findViewById(R.id.btnSort);
        btnSort.setOnClickListener(this);
        btnSort.setText("添加顺序排序");
        rlSearchResult = contentView.findViewById(R.id.rlSearchResult);
        ListView lvSearchResult = contentView.findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(contentView.findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(this);
        mSearchResultAdapter = new SearchResultAdapter_MPU(getActivity(), new ArrayList<>(mProductSkuAndProductEntityMap.values()));
        lvSearchResult.setAdapter(mSearchResultAdapter);


        lvOrderList = contentView.findViewById(R.id.new_lv_order_list);
        lvOrderList.setEmptyView(contentView.findViewById(R.id.ll_vehicle_empty));
        txvTotalAmount = contentView.findViewById(R.id.txvTotalAmount);
        // Any change in scroll state hides the keyboard, so the soft keyboard is closed while the
        // order list moves.
        lvOrderList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        return contentView;
    }

    /**
     * The adapter gets the live line list, sub-item map, use type map and stock-count map rather
     * than copies, which is why the rest of the class only calls refresh() after changing them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 创建并赋值数据
        mSaleOrderProductListAdapter = new OrderProductListAdapter_MPU(mPidStatusUseTypeAndDetailMap ,getActivity(), mOrderDetailProductEntityList,mUseTypeMap, mMainWarehouseProductInterface.getProductStockCountMap());
        mSaleOrderProductListAdapter.setOnInnerOrderListListener(this);
        lvOrderList.setAdapter(mSaleOrderProductListAdapter);
        //初始化总金额
        totalOrderAmount();
    }


    /**
     * On keyboard hide, the total and list are refreshed after 200 ms so the quantities just typed
     * are counted; getView() is checked because the view may already be gone.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final KeyBordStateUtil keyBordStateUtil = new KeyBordStateUtil(getActivity());
        keyBordStateUtil.addOnKeyBordStateListener(new KeyBordStateUtil.onKeyBordStateListener() {
            @Override
            public void onSoftKeyBoardShow(int showHeight) {

            }

            @Override
            public void onSoftKeyBoardHide() {
                if (getView() != null) {
                    getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            totalOrderAmount();
                            mSaleOrderProductListAdapter.refresh();
                        }
                    }, 200);
                }
            }
        });

        // initData must come first: initView reads the SKU map it loads.
        initData();
        return initView(inflater, container);
    }

    /**
     * 计算订单总金额
     */
    @Override
    public void totalOrderAmount() {
        // Skipped while detached or before initView has found the total view.
        if (!isAdded() || txvTotalAmount == null) {
            return;
        }
        // Sums count times price over every unit whose use type has a valid price. For example,
        // units (3, 2.5) and (0, 10) give 3 × 2.5 = 7.5, since the zero count is skipped. Counts
        // or prices that fail to parse become 0 through the defaults given.
        double amount = 0;
        for (OrderDetailProductEntity_MPU orderDetailProductEntityMpu : mOrderDetailProductEntityList) {
            List<OrderUseTypeDetailProduct_MPU> useTypeDetailProductMPUList = orderDetailProductEntityMpu.getSubItems();
            for (OrderUseTypeDetailProduct_MPU useTypeDetailProduct_mpu : useTypeDetailProductMPUList) {
                String useTypeCode = useTypeDetailProduct_mpu.getUseTypeKey();

                    if (!C042.isHadValidPrice(useTypeCode) || useTypeDetailProduct_mpu.getUnits().isEmpty()) {
                        continue;
                    }
                    for (ProductUnit productUnit : useTypeDetailProduct_mpu.getUnits()) {
                        int saleCount = Utils.obj2int(productUnit.getProductCount(), 0);
                        if(saleCount <= 0) continue;
                        amount = MathUtils.add(amount, MathUtils.multiply(saleCount, Utils.obj2double(productUnit.getProductPrice(), 0)));
                    }
            }
        }
        strTotalAmount = NumberUtils.getPrice(amount);
        txvTotalAmount.setText(strTotalAmount);
    }

    @Override
    public void onClick(View v) {
        hideSoftKeyboard();
        // The keyboard is hidden first so the popup, picker or scanner does not open over it.
        switch (v.getId()) {
            case R.id.btnSort:
                // The sort button shows the "in" arrow while the popup is open; both dismiss and
                // node click restore the "out" arrow.
                Drawable drawable= getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_in);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                btnSort.setCompoundDrawables(null, null, drawable, null);
                // Both listeners are set again on each click before showing the popup.
                sortTreePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_out);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        btnSort.setCompoundDrawables(null, null, drawable, null);
                    }
                });
                sortTreePopupWindow.setOnTreeNodeClickListener(new TreePopupWindow.OnTreeNodeClickListener<TreeNodeEntity>() {
                    @Override
                    public void onTreeNodeClick(TreeNodeEntity treeNodeEntity) {
                        // Re-sorts the live list in place and records mSortType, so later
                        // addSellProduct calls keep this order.
                        switch (TextUtils.valueOfNoNull(treeNodeEntity.getNodeKey())) {
                            case "01":
                                //添加顺序排序
                                Collections.sort(mOrderDetailProductEntityList,new TimestampComparator());
                                mSortType = 0;
                                btnSort.setText("添加顺序排序");
                                break;
                            case "02":
                                //名称排序
                                Collections.sort(mOrderDetailProductEntityList, new NameComparator());
                                mSortType = 1;
                                btnSort.setText("名称排序");
                                break;
                        }
                        mSaleOrderProductListAdapter.refresh();
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_out);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        btnSort.setCompoundDrawables(null, null, drawable, null);
                    }
                });
                sortTreePopupWindow.showAsDropDown(llTitle);
                break;
            case R.id.btn_add_product:
                // Passes the current keys and the multi-status flag; the picked keys come back in
                // onActivityResult under request code 10000.
                SelectProductActivity.start(this,getCustomerID(),mSelectedProductSkuAndStatusList,isCanSaleMultiStockSatus,getProductCustomerGroupdIDownloaded());
                break;
            case R.id.btn_scan_code: //扫码
                QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);
                break;
        }
    }

    /**
     * Recomputes the total, then stores this list itself, not a copy, in the state manager,
     * creating the saved-data holder when none exists yet.
     */
    @Override
    public void onSave()
    {
        totalOrderAmount();
        VehicleOrderBaseNeedSaveData_MPU needSaveData = getStateManager(VehicleOrderManager_MPU.class).getNeedSaveData();
        if (needSaveData == null) {
            needSaveData = new VehicleOrderBaseNeedSaveData_MPU();
        }
        needSaveData.ExchangeDetailList = mOrderDetailProductEntityList;
        getStateManager(VehicleOrderManager_MPU.class).setNeedSaveData(needSaveData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without an Intent is dropped, including scanner or picker returns that carry no
        // data.
        if (data == null) {
            return;
        }
        switch (requestCode)
        {
            case 10000://添加商品按钮
                ArrayList<String> selectedProductSkuAndStatusList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                // With multiple statuses allowed, the returned list replaces the selection, so
                // missing keys delete their lines. Otherwise the keys are only merged in: current
                // [A01] plus returned [B01] gives [A01, B01], and nothing is removed.
                if(isCanSaleMultiStockSatus){
                    updateSelectedProduct(selectedProductSkuAndStatusList);
                }else{
                    if(selectedProductSkuAndStatusList==null||selectedProductSkuAndStatusList.isEmpty()){
                        return;
                    }
                    ArrayList<String> newSelectedProductSkuAndStatusList = new ArrayList<>(mSelectedProductSkuAndStatusList);
                    for (String skuAndStatus : selectedProductSkuAndStatusList) {
                        //如果不允许多种库存状态 则过滤已选SKU
                        if(!mSelectedProductSkuAndStatusList.contains(skuAndStatus)){
                            newSelectedProductSkuAndStatusList.add(skuAndStatus);
                        }
                    }
                    updateSelectedProduct(newSelectedProductSkuAndStatusList);
                }
                break;
            case INTENT_BAR_CODE_NUM:
                String result = QrScanHelper.onResult(requestCode, resultCode, data);
                onBarCodeScanned(TextUtils.valueOfNoNull(result));
                break;
        }
    }


    /**
     * Compares the new key list with the current lines: lines whose key is missing are deleted,
     * and keys not yet selected become new lines. A null list counts as empty and so removes every
     * line.
     */
    public void updateSelectedProduct(ArrayList<String> newSelectedProductSkuAndStatusList){
        if(newSelectedProductSkuAndStatusList==null){
            newSelectedProductSkuAndStatusList = new ArrayList<>();
        }

        // Lines to delete are collected first, because deleteProduct removes from the list being
        // iterated.
        List<OrderDetailProductEntity_MPU> removeList = new ArrayList<>();
        for (OrderDetailProductEntity_MPU orderDetailProductEntityMpu: mOrderDetailProductEntityList) {
            String skuAndStatus = orderDetailProductEntityMpu.getSKU()+orderDetailProductEntityMpu.getStockStatus();
            if(!newSelectedProductSkuAndStatusList.contains(skuAndStatus)){
                removeList.add(orderDetailProductEntityMpu);
            }
        }

        for (OrderDetailProductEntity_MPU orderDetailProductEntityMpu : removeList) {
            deleteProduct(orderDetailProductEntityMpu);
        }

        for (String skuAndStatus : newSelectedProductSkuAndStatusList) {
            if(!mSelectedProductSkuAndStatusList.contains(skuAndStatus)){
                //添加
                mSelectedProductSkuAndStatusList.add(skuAndStatus);
                // The status is taken to be the last two characters: "ABC12301" splits into SKU
                // "ABC123" and status "01".
                String sku = skuAndStatus.substring(0,skuAndStatus.length()-2);
                String stockStatus = skuAndStatus.substring(skuAndStatus.length()-2);
                ProductSKUEntity skuEntity = mProductSkuAndProductEntityMap.get(sku);
                addSellProduct(skuEntity,stockStatus);
            }
        }
        //查询主仓库存
        mMainWarehouseProductInterface.execute(mNeedLoadProductIds);
        mSaleOrderProductListAdapter.setLoadingMainStock(true);
        //在请求商品查新结果的时候先刷新 UI
        mSaleOrderProductListAdapter.refresh();
        //隐藏搜索结果
        rlSearchResult.setVisibility(View.GONE);
        //清空搜索条件
        edSearch.setText(null);
        edSearch.clearFocus();
        //重新计算总金额
        totalOrderAmount();
    }

    /**
     * With multi-status sales, a dialog picks statuses and reports back through
     * changeSelectedProduct. Otherwise the product is added with the fixed status "01", and a tap
     * on an already selected SKU does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        ProductSKUEntity productSKUEntity = mSearchResultAdapter.getItem(position);
        if(isCanSaleMultiStockSatus){
            new SelectStockSatusDialog_MPU(getActivity(), productSKUEntity, mSelectedProductSkuAndStatusList, this);
        }else{
            String SKUAndStatus = productSKUEntity.getSKU()+"01";
            if(mSelectedProductSkuAndStatusList.contains(SKUAndStatus)){
                return;
            }
            mSelectedProductSkuAndStatusList.add(SKUAndStatus);
            //不允许带有状态销售
            addSellProduct(productSKUEntity, "01");
            mMainWarehouseProductInterface.execute(mNeedLoadProductIds);
            mSaleOrderProductListAdapter.setLoadingMainStock(true);
            mSaleOrderProductListAdapter.refresh();
            edSearch.setText(null);
            edSearch.clearFocus();
            //重新计算总金额
            totalOrderAmount();
            rlSearchResult.setVisibility(View.GONE);
            edSearch.setText(null);
            edSearch.clearFocus();
        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus on the search box refreshes the results so they match the current selection.
        if (hasFocus) {
            if(mSearchResultAdapter !=null){
                mSearchResultAdapter.refresh();
            }
        }
    }


    @Override
    public void onBarCodeScanned(@NonNull String barCode){
        edSearch.setText(barCode);
        edSearch.setSelection(edSearch.getText().toString().length());
    }


//endregion


}
