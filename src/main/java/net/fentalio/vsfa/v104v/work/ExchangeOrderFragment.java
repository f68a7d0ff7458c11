/*
 * Edits the product lines of an exchange order. Products come from a search list, a barcode scan
 * or a product selection screen, and each line carries one use-type "08" sub item priced at zero.
 * initData must run before initView, because it loads the SKU-to-product map that the search
 * adapter is built from; onActivityCreated then wraps the shared line list, sub-item map and stock
 * count map in the list adapter. Selection is tracked as keys made of a product id or SKU followed
 * by a two-character stock status, and updateSelectedProduct makes the lines match such a key
 * list. Lines are read from and written back to the VehicleOrderManager exchange detail list, and
 * the shown total is recomputed after each change.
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
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.TimestampComparator;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v003v.component.TreePopupWindow;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v008v.utils.KeyBordStateUtil;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.entity.CustomerGroupProductPriceEntity;
import net.fentalio.vsfa.v110v.vehicle.add.ProductEntity;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderManager;
import net.fentalio.vsfa.v110v.vehicle.stock.GetMainWarehouseProductInterface;

/**
 * 换货订单
 */
public class ExchangeOrderFragment extends WorkBaseScanFragment<VehicleOrderManager> implements View.OnClickListener, OrderProductListAdapter.InnerOrderListListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener, SelectStockSatusDialog.UseTypeChangeListener {

    private static final String TAG = "ExchangeOrderFragment";
    private View rlSearchResult;
    private EditText edSearch;
    /**
     * SKU to product entity for the current customer and downloaded customer group, loaded at the
     * end of initData. It feeds the search adapter and resolves the SKU part of selection keys in
     * updateSelectedProduct.
     */
    private Map<String, ProductEntity> mProductSkuAndProductEntityMap;
    private RecyclerListView lvOrderList;
    private TextView btnSort;

    private LinearLayout llTitle;
    /**
     * Read once when the fragment is constructed. When true, a product can appear once per stock
     * status and picking it opens a stock status dialog; when false, every pick from the search
     * list uses stock status "01".
     */
    public final boolean isCanSaleMultiStockSatus = CM01_LesseeCM.isCanSaleMultiStockSatus();

    private SearchResultAdapter mSearchResultAdapter;
    private OrderProductListAdapter mSaleOrderProductListAdapter;
    /**
     * Order lines shown in the list. The same list object is handed to the adapter and to the
     * order manager in onSave, so it is cleared and refilled, never replaced.
     */
    private final ArrayList<OrderDetailProductEntity> mOrderDetailProductEntityList = new ArrayList<>();
    private TextView txvTotalAmount;
    /**
     * Sub items keyed by product id + stock status + use type key; for example "P100" + "01" +
     * "08" gives "P1000108".
     */
    private Map<String, OrderUseTypeDetailProduct> allProductMap = new HashMap<>();
    /**
     * Holds only the "08" use type, put in initData.
     */
    private Map<String, String> mUseTypeMap = new HashMap<>();
    /**
     * Customer special prices keyed by product id, or big-package product id, followed by stock
     * status; read in addSellProduct.
     */
    private Map<String, CustomerGroupProductPriceEntity> mCustomerProductPricing;
    private String strTotalAmount = "";
    /**
     * 0 keeps lines in TimestampComparator order and 1 in NameComparator order; set by the sort
     * popup and reapplied after each add.
     */
    private int sortType = 0;
    private TreePopupWindow<TreeNodeEntity> sortTreePopupWindow;
    private List<TreeNodeEntity> sortKeyValueEntityList = new ArrayList<>();
    private GetMainWarehouseProductInterface mMainWarehouseProductInterface;
    /**
     * Product and big-package ids whose main warehouse stock is requested. Ids are appended on
     * each add and cleared only in initData, so every execute call gets the whole accumulated
     * list.
     */
    private List<String> needLoadProductIds = new ArrayList<>();
    /**
     * Keys of the lines in the order, each a product id or SKU plus the two-character stock
     * status. Used to skip duplicates and passed to the selection screen and the stock status
     * dialog.
     */
    private ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();

    public ExchangeOrderFragment() {
    }

    /**
     * Request code for the barcode scan, matched in onActivityResult.
     */
    public static final int INTENT_BAR_CODE_NUM = 20000;

    /**
     * 初始化数据
     */
    public void initData() {
        // 获取客户商品特价
        mCustomerProductPricing = new CustomerGroupProductPriceEntity.Dao(getContext()).getCustomerProductPricing(getCustomerID());
        // When stock counts finish loading, the callback redraws the list and clears its loading
        // flag, using the adapter created in onActivityCreated.
        mMainWarehouseProductInterface = new GetMainWarehouseProductInterface(getContext(), new GetMainWarehouseProductInterface.LoadCallback() {
            @Override
            public void loaded(Map<String, String> map) {
                mSaleOrderProductListAdapter.refresh();
                mSaleOrderProductListAdapter.setLoadingMainStock(false);
            }
        });
        mUseTypeMap.put("08", C042.getUseTypeLongName("08"));
        // Name sort is added first and add-order sort is then inserted at index 0, so the popup
        // lists "01" above "02".
        sortKeyValueEntityList.clear();
        TreeNodeEntity treeNodeName = new TreeNodeEntity();
        treeNodeName.setNodeKey("02");
        treeNodeName.setNodeName("名称排序");
        sortKeyValueEntityList.add(treeNodeName);
        TreeNodeEntity treeNodeAdd = new TreeNodeEntity();
        treeNodeAdd.setNodeKey("01");
        treeNodeAdd.setNodeName("添加顺序排序");
        sortKeyValueEntityList.add(0, treeNodeAdd);
        sortTreePopupWindow = new TreePopupWindow(getActivity(), sortKeyValueEntityList);
        List<OrderDetailProductEntity> tempList = new ArrayList<>();
        // The saved list is copied, not its elements; a null list leaves the order empty.
        List<OrderDetailProductEntity> exchangeOrderList = ((VehicleOrderManager) getStateManager(VehicleOrderManager.class)).getExchangeDetailList();
        if (exchangeOrderList != null) {
            tempList = new ArrayList<>(exchangeOrderList);
        }
        mOrderDetailProductEntityList.clear();
        mOrderDetailProductEntityList.addAll(tempList);
        mSelectedProductSkuAndStatusList.clear();
        needLoadProductIds.clear();
        // Rebuilds the selection keys, stock request ids and sub-item map from the restored lines.
        for (OrderDetailProductEntity orderDetailProduct : mOrderDetailProductEntityList) {
            mSelectedProductSkuAndStatusList.add(orderDetailProduct.getProductID() + orderDetailProduct.getStockSatus());
            needLoadProductIds.add(orderDetailProduct.getProductID());
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(orderDetailProduct.getBigProductID()))
                needLoadProductIds.add(orderDetailProduct.getBigProductID());
            for (OrderUseTypeDetailProduct product : orderDetailProduct.getSubItems()) {
                allProductMap.put(orderDetailProduct.getProductID() + orderDetailProduct.getStockSatus() + product.getUseTypeKey(), product);
            }
        }

        // Stock is requested only when at least one line was restored.
        if (!needLoadProductIds.isEmpty())
            mMainWarehouseProductInterface.execute(needLoadProductIds);

        // Loaded last; initView builds the search adapter from these values, so initData has to
        // run before it.
        mProductSkuAndProductEntityMap = new ProductEntity.Dao(getContext()).getAllSkuAndProductEntityMap(getCustomerID(), getProductCustomerGroupdIDownloaded());
    }

    /**
     * 初始化界面
     *
     * @param inflater  inflater
     * @param container container
     * @return View
     */
    private View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.vehicle_order_fragment, container, false);

        view.findViewById(R.id.btn_scan_code).setOnClickListener(this);

        view.findViewById(R.id.btn_add_product).setOnClickListener(this);
        edSearch = (EditText) view.findViewById(R.id.edSearch);
        edSearch.setOnFocusChangeListener(this);
        edSearch.addTextChangedListener(mSearchTextWatcher);
        llTitle = (LinearLayout) view.findViewById(R.id.llTitle);
        btnSort = (TextView) view.findViewById(R.id.btnSort);
        btnSort.setOnClickListener(this);
        btnSort.setText("添加顺序排序");

        rlSearchResult = view.findViewById(R.id.rlSearchResult);
        ListView lvSearchResult = (ListView) view.findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(view.findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(this);
        // The search adapter starts with every product in the SKU map; typing filters it.
        mSearchResultAdapter = new SearchResultAdapter(getActivity(), new ArrayList<>(mProductSkuAndProductEntityMap.values()));
        lvSearchResult.setAdapter(mSearchResultAdapter);

        lvOrderList = (RecyclerListView) view.findViewById(R.id.new_lv_order_list);
        lvOrderList.setEmptyView(view.findViewById(R.id.ll_vehicle_empty));
        txvTotalAmount = (TextView) view.findViewById(R.id.txvTotalAmount);
        // Any scroll state change, including the start of a drag, hides the soft keyboard.
        lvOrderList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, after initData has built the stock interface whose count map the adapter
        // reads. The adapter is given the line list and sub-item map themselves, so changes made
        // here show on refresh.
        mSaleOrderProductListAdapter = new OrderProductListAdapter(allProductMap, getActivity(), mOrderDetailProductEntityList, mUseTypeMap, mMainWarehouseProductInterface.getProductStockCountMap());
        mSaleOrderProductListAdapter.setOnInnerOrderListListener(this);
        lvOrderList.setAdapter(mSaleOrderProductListAdapter);
        totalOrderAmount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the keyboard hides, totals and list are redrawn 200 ms later, and only while the
        // fragment still has a view.
        new KeyBordStateUtil(getActivity()).addOnKeyBordStateListener(new KeyBordStateUtil.onKeyBordStateListener() {
            @Override
            public void onSoftKeyBoardShow(int height) {

            }

            @Override
            public void onSoftKeyBoardHide() {
                if (ExchangeOrderFragment.this.getView() != null) {
                    ExchangeOrderFragment.this.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            totalOrderAmount();
                            mSaleOrderProductListAdapter.refresh();
                        }
                    }, 200);
                }
            }
        });
        // initData runs before initView because the view setup reads the product map.
        initData();
        return initView(inflater, container);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before any button action.
        hideSoftKeyboard();
        switch (v.getId()) {
            case R.id.btn_add_product: // "添加商品"按钮
                SelectProductActivity.start(this, getCustomerID(), mSelectedProductSkuAndStatusList, isCanSaleMultiStockSatus, getProductCustomerGroupdIDownloaded());
                break;
            case R.id.btn_scan_code:
                QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);
                break;
            case R.id.btnSort:
                // Shows the "in" arrow while the popup is open; setCompoundDrawables needs
                // explicit bounds, which setBounds supplies from the drawable's minimum size.
                Drawable drawable = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_in);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                btnSort.setCompoundDrawables(null, null, drawable, null);
                // Listeners are set again on every open; both dismissing and picking a node
                // restore the "out" arrow.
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
                    public void onTreeNodeClick(TreeNodeEntity value) {
                        // Key "01" sorts by add time and sets sortType 0, and "02" sorts by name
                        // and sets 1. Any other key only redraws.
                        switch (TextUtils.valueOfNoNull(value.getNodeKey())) {
                            case "01":
                                Collections.sort(mOrderDetailProductEntityList, new TimestampComparator());
                                sortType = 0;
                                btnSort.setText("添加顺序排序");
                                break;
                            case "02":
                                Collections.sort(mOrderDetailProductEntityList, new NameComparator());
                                sortType = 1;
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
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Refreshes the search results each time the search box gains focus, once the adapter
        // exists.
        if (hasFocus && mSearchResultAdapter != null) {
            mSearchResultAdapter.refresh();
        }
    }

    private TextWatcher mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
        @Override
        public void afterTextChangedEx(Editable s) {
            // Blank or whitespace text hides the results panel; otherwise the panel is shown and
            // filtered by the trimmed text.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                rlSearchResult.setVisibility(View.GONE);
            } else {
                rlSearchResult.setVisibility(View.VISIBLE);
                // Only in single-stock mode is the adapter given the selected keys.
                if (!isCanSaleMultiStockSatus)
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(mSelectedProductSkuAndStatusList);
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { // 搜索结果列表项点击事件
        hideSoftKeyboard();
        ProductEntity productEntity = mSearchResultAdapter.getItem(position);
        // In multi-stock mode the dialog takes over, and this method returns without clearing the
        // search box.
        if (isCanSaleMultiStockSatus) {
            new SelectStockSatusDialog(getActivity(), productEntity, mSelectedProductSkuAndStatusList, ExchangeOrderFragment.this);
            return;
        } else {
            // In single-stock mode the key is SKU + "01". A product already in the order is
            // ignored, and the search stays open.
            String stockStatus = "01";
            String productSkuAndStatus = productEntity.getSKU() + stockStatus;
            if (mSelectedProductSkuAndStatusList.contains(productSkuAndStatus)) {
                return;
            }
            mSelectedProductSkuAndStatusList.add(productSkuAndStatus);
            needLoadProductIds.add(productEntity.getProductID());
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(productEntity.getBigProductID()))
                needLoadProductIds.add(productEntity.getBigProductID());
            addSellProduct(productEntity, stockStatus);
            // Stock is requested for the whole accumulated id list, and the list shows a loading
            // state until the callback clears it.
            mMainWarehouseProductInterface.execute(needLoadProductIds);
            mSaleOrderProductListAdapter.setLoadingMainStock(true);
            mSaleOrderProductListAdapter.refresh();
        }
        // Clears the search, recomputes the total and hides the results.
        edSearch.setText(null);
        edSearch.clearFocus();
        totalOrderAmount();
        rlSearchResult.setVisibility(View.GONE);
        edSearch.setText(null);
        edSearch.clearFocus();
    }

    private String getTomorroDate() {
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar);
    }

    /**
     * Makes the order match the given key list. Lines whose product id + stock status key is
     * absent are deleted, keys not yet selected are added as new lines, then stock is requested
     * and the search is reset. A null list is treated as empty, which removes every line.
     */
    public void updateSelectedProduct(ArrayList<String> selectProductSkuAndStock) {
        if (selectProductSkuAndStock == null) selectProductSkuAndStock = new ArrayList<>();

        List<OrderDetailProductEntity> needDeleteProducts = new ArrayList<>();
        for (OrderDetailProductEntity orderDetailProduct : mOrderDetailProductEntityList) {
            String productSkuAndStatus = orderDetailProduct.getProductID() + orderDetailProduct.getStockSatus();
            if (!selectProductSkuAndStock.contains(productSkuAndStatus))
                needDeleteProducts.add(orderDetailProduct);

        }
        // Deletion runs in a second loop so the line list is not changed while it is being
        // iterated. Each deleteProduct call redraws and re-totals.
        for (OrderDetailProductEntity needDeleteProduct : needDeleteProducts) {
            deleteProduct(needDeleteProduct);
        }
        for (String selectStr : selectProductSkuAndStock) {
            // Keys already selected are skipped, so a repeated key adds only one line.
            if (mSelectedProductSkuAndStatusList.contains(selectStr)) continue;
            mSelectedProductSkuAndStatusList.add(selectStr);
            // 末尾两位为库存状态,其余为SKU
            String productSku = selectStr.substring(0, selectStr.length() - 2);
            // For example "SKU12301" splits into SKU "SKU123" and stock status "01". Each key
            // needs at least two characters, and its SKU part is looked up in the product map.
            String stockStatus = selectStr.substring(selectStr.length() - 2);
            ProductEntity productEntity = mProductSkuAndProductEntityMap.get(productSku);
            needLoadProductIds.add(productEntity.getProductID());
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(productEntity.getBigProductID()))
                needLoadProductIds.add(productEntity.getBigProductID());
            addSellProduct(productEntity, stockStatus);
        }
        // Stock is requested even when nothing was added.
        mMainWarehouseProductInterface.execute(needLoadProductIds);
        mSaleOrderProductListAdapter.setLoadingMainStock(true);
        mSaleOrderProductListAdapter.refresh();
        rlSearchResult.setVisibility(View.GONE);
        edSearch.setText(null);
        edSearch.clearFocus();
        totalOrderAmount();
    }

    /**
     * Builds a line for the product and stock status, with special prices looked up by product id
     * + status and by big-package id + status. It gets one "08" sub item with both prices forced
     * to "0.00", is inserted at the top, re-sorted by the current sort type and scrolled to.
     * Selection keys are not touched here; callers add them.
     */
    public void addSellProduct(ProductEntity productEntity, String stockStatus) {
        OrderDetailProductEntity orderDetailProductEntity = OrderDetailProductEntity.newEntity(productEntity, mCustomerProductPricing.get(productEntity.getProductID() + stockStatus), mCustomerProductPricing.get(productEntity.getBigProductID() + stockStatus), stockStatus);
        OrderUseTypeDetailProduct newProduct = OrderUseTypeDetailProduct.newInstance(
                "08", C042.getUseTypeLongName(
                        "08"), orderDetailProductEntity);
        newProduct.setProductPrice("0.00");
        newProduct.setBigProductPrice("0.00");
        List<OrderUseTypeDetailProduct> items = new ArrayList<>();
        items.add(newProduct);
        orderDetailProductEntity.setSubItems(items);
        // Registers the sub item under product id + stock status + use type, the same key format
        // initData uses.
        allProductMap.put(newProduct.getProductID() + stockStatus + newProduct.getUseTypeKey(), newProduct);
        mOrderDetailProductEntityList.add(0, orderDetailProductEntity);
        switch (sortType) {
            case 0:
                Collections.sort(mOrderDetailProductEntityList, new TimestampComparator());
                sortType = 0;
                break;
            case 1:
                Collections.sort(mOrderDetailProductEntityList, new NameComparator());
                sortType = 1;
                break;
        }
        // The position is read after sorting, since the sort can move the new line away from index
        // 0.
        int index = mOrderDetailProductEntityList.indexOf(orderDetailProductEntity);
        lvOrderList.smoothScrollToPosition(index);
    }

    @Override
    public boolean onBack() {
        // Returns true only when the search box is empty and the results panel is hidden.
        // Otherwise it clears the search, hides the panel and returns false.
        if (edSearch.getText().toString().equals("") && rlSearchResult.getVisibility() == View.GONE) {
            return true;
        }
        edSearch.setText("");
        rlSearchResult.setVisibility(View.GONE);
        return false;
    }

    @Override
    public void totalOrderAmount() {
        // Sums big count × big price plus count × price over every sub item whose use type
        // C042.isHadValidPrice accepts. Each part counts only when its count converts to an
        // integer above zero. For example, 2 big packs at 12.50 and 3 units at 1.20 give 25 + 3.6
        // = 28.6. Sub items made by addSellProduct start with both prices at 0.00.
        double allOrderAmount = 0.00;
        for (OrderDetailProductEntity orderDetailProductEntity : mOrderDetailProductEntityList) {
            for (OrderUseTypeDetailProduct product : orderDetailProductEntity.getSubItems()) {
                if (C042.isHadValidPrice(product.getUseTypeKey())) {
                    double price = 0;
                    if (Utils.obj2int(product.getBigProductCount(), 0) > 0) { // 大包装
                        double bigProductPrice = MathUtils.multiply(Utils.obj2double(product.getBigProductCount(), 0.00), Utils.obj2double(product.getBigProductPrice(), 0.00));
                        price = MathUtils.add(price, bigProductPrice);
                    }
                    if (Utils.obj2int(product.getProductCount(), 0) > 0) { // 小包装
                        double productPrice = MathUtils.multiply(Utils.obj2double(product.getProductCount(), 0.00), Utils.obj2double(product.getProductPrice(), 0.00));
                        price = MathUtils.add(price, productPrice);
                    }
                    allOrderAmount = MathUtils.add(allOrderAmount, price);
                }
            }
        }
        // The formatted total is kept in strTotalAmount and shown.
        strTotalAmount = NumberUtils.getPrice(allOrderAmount);
        txvTotalAmount.setText(strTotalAmount);
    }

    @Override
    public void onSave() {
        // The total is refreshed first, then the manager is handed the fragment's line list.
        totalOrderAmount();
        ((VehicleOrderManager) getStateManager(VehicleOrderManager.class)).setExchangeDetailList(mOrderDetailProductEntityList);
    }

    @Override
    public void changeSelectedProduct(ArrayList<String> selectProductSkuAndStock) {
        // Forwards to updateSelectedProduct, so the given list replaces the current selection.
        updateSelectedProduct(selectProductSkuAndStock);
    }

    @Override
    public void deleteProduct(OrderDetailProductEntity orderDetailProductEntity) {
        // Null is ignored. Removing the key lets the product be added again later.
        if (orderDetailProductEntity == null) return;
        mSelectedProductSkuAndStatusList.remove(orderDetailProductEntity.getProductID() + orderDetailProductEntity.getStockSatus());
        mOrderDetailProductEntityList.remove(orderDetailProductEntity);
        mSaleOrderProductListAdapter.refresh();
        totalOrderAmount();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with no Intent are ignored.
        if (data == null) return;
        switch (requestCode) {
            // 10000 carries the selection screen's key list. In multi-stock mode that list
            // replaces the selection, so lines left out are removed. Otherwise its new keys are
            // appended to the current ones, so nothing is removed, and an empty or missing list
            // changes nothing.
            case 10000:
                ArrayList<String> selectProductSkuAndStock = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                if (isCanSaleMultiStockSatus) {
                    updateSelectedProduct(selectProductSkuAndStock);
                } else {
                    if (selectProductSkuAndStock == null || selectProductSkuAndStock.isEmpty()) return;
                    List<String> newSelectProductSkuAndStockList = new ArrayList<>(mSelectedProductSkuAndStatusList);
                    for (String selectProductSkuAndStatus : selectProductSkuAndStock) {
                        if (mSelectedProductSkuAndStatusList.contains(selectProductSkuAndStatus)) continue;
                        newSelectProductSkuAndStockList.add(selectProductSkuAndStatus);
                    }
                    updateSelectedProduct(new ArrayList<>(newSelectProductSkuAndStockList));
                }
                break;
            case INTENT_BAR_CODE_NUM:
                // A null scan result becomes an empty string before it is handled.
                onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(requestCode,resultCode,data)));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        // Setting the text fires the search text watcher, which shows and filters the results; the
        // cursor then moves to the end of the text.
        edSearch.setText(barCode);
        edSearch.setSelection(edSearch.getText().toString().length());
    }
}
