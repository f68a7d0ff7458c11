/*
 * Builds an order list of products for the visited customer and keeps its running total on screen.
 * Products come from typing in the search box, from a scanned barcode that fills the search box,
 * or from a product selection screen. Each chosen product becomes a row in
 * mReserveGoodDetailProductList. Each row's use-type line is also indexed in allProductMap, and
 * both structures are handed to InnerOrderListAdapter. The search candidates begin as every sale
 * product for the customer, and products already in the order are pruned from them when the search
 * box gains focus. initData must run before the adapters are built in onCreateViewEx, and onSave
 * turns the rows into an order header and detail lines stored in ReserveManager.
 */
package net.fentalio.vsfa.v104v.work.reserve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS182_ProductLastSalesPriceEntity;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v104v.work.order.InnerOrderListAdapter;
import net.fentalio.vsfa.v104v.work.sell.SellManager;
import net.fentalio.vsfa.v110v.vehicle.adapter.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderSelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

/**
 * Acts as its own click, list-item-click and focus listener, and as the row listener of the order
 * list adapter, so deletions made in a row come back through deleteProduct.
 */
public class ReserveFragment extends WorkBaseScanFragment<ReserveManager> implements View.OnClickListener, InnerOrderListAdapter.InnerOrderListListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener {

    private static final String TAG = "ReserveFragment";
    private RecyclerListView nflvReserveGoods;
    private ImageView btnScanCode;
    private Button btnAddProduct;
    private InnerOrderListAdapter mInnerReserveListAdapter;
    private EditText edSearch;
    private View rlSearchResult;
    private ListView lvSearchResult;
    private SearchResultAdapter mSearchResultAdapter;
    /**
     * Request codes that onActivityResult uses to tell a product-selection result from a
     * barcode-scan result.
     */
    public static final int INTENT_ADDPRODUCT = 10000;
    public static final int INTENT_BAR_CODE_NUM = 20000;
    /**
     * Snapshot of the full search candidate list taken in initData, used by deleteProduct to
     * restore candidates that addedList pruned.
     */
    private final List<OrderProductEntity> mInitOrderProductEntityLists = new ArrayList<>();
    /**
     * 加入此次订单的详细货品列表
     */
    private ArrayList<OrderDetailProductEntity> mReserveGoodDetailProductList = new ArrayList<>();
    private TextView txvTotalAmount;
    /**
     * 货品的map，记录产品ID和产品信息的关系
     */
    private Map<String, OrderUseTypeDetailProduct> allProductMap = new HashMap<>();
    /**
     * Header detail lines last built by onSave from the sorted rows.
     */
    private List<TS44_OrderGoodsDetailEntity> mSaveReserveGoodsEntityList = new ArrayList<>();
    /**
     * Despite its name, maps use-type keys ("06" and "02") to their long names. It is passed to
     * the adapter, and deleteProduct iterates its keys.
     */
    private Map<String, String> mStockSatusMap = new HashMap<>();
    /**
     * Search candidates; the same instance is handed to SearchResultAdapter and pruned in place by
     * addedList.
     */
    private List<OrderProductEntity> mOrderProductEntityLists = new ArrayList<>();
    /**
     * Turns each selected product into a new order row with a single use-type line. The row goes
     * at the top of the list, and its line is registered in allProductMap. The screen is then
     * refreshed and the search is reset. mInnerReserveListAdapter and the views must already
     * exist, so this must only run after onCreateViewEx.
     */
    public void addOrderDetailProductEntityList(List<OrderProductEntity> selectProductList) {
        try {
            for (final OrderProductEntity orderProductEntity : selectProductList) {
                // Every row added here gets stock status "01" and use type "06"; totalOrderAmount
                // counts only "06" lines.
                String stockStatus = "01";
                String key = "06";
                OrderDetailProductEntity newOrderDetailProductEntity = OrderDetailProductEntity.newEntity(orderProductEntity, stockStatus);
                OrderUseTypeDetailProduct newOrderUseTypeDetailProduct = OrderUseTypeDetailProduct.newInstance(key, C042.getUseTypeLongName(key), orderProductEntity);
                newOrderUseTypeDetailProduct.setStockSatus(stockStatus);
                // The suggestion prices keep the catalogue prices, and are copied before the
                // optional override below replaces the prices actually used.
                newOrderUseTypeDetailProduct.setSuggestionPrice(newOrderUseTypeDetailProduct.getProductPrice());
                newOrderUseTypeDetailProduct.setBigSuggestionPrice(newOrderUseTypeDetailProduct.getBigProductPrice());
                if(CM01_LesseeCM.isEnableProductLastSalesPrice()) {
                    newOrderUseTypeDetailProduct.setProductPrice(
                        MS182_ProductLastSalesPriceEntity.DAO.getFinalProductPrice4Small(
                            getCustomerID(), orderProductEntity)
                    );
                    newOrderUseTypeDetailProduct.setBigProductPrice(
                        MS182_ProductLastSalesPriceEntity.DAO.getFinalProductPrice4Big(
                            getCustomerID(), orderProductEntity)
                    );
                }
                ArrayList<OrderUseTypeDetailProduct> orderUseTypeDetailProductList = new ArrayList<>();
                orderUseTypeDetailProductList.add(newOrderUseTypeDetailProduct);
                newOrderDetailProductEntity.setSubItems(orderUseTypeDetailProductList);
                // Key is product ID, stock status and use-type key joined, for example product
                // "P1" gives "P10106"; deleteProduct removes by the same pattern.
                allProductMap.put(orderProductEntity.getProductID() + stockStatus + newOrderUseTypeDetailProduct.getUseTypeKey(), newOrderUseTypeDetailProduct);
                mReserveGoodDetailProductList.add(0, newOrderDetailProductEntity);
            }
        } catch (Exception e) {
            ToastEx.makeTextAndShowLong("添加产品时出现未知异常:\n" + e.getMessage());
            LogEx.e(TAG, e);
        }
        mInnerReserveListAdapter.refresh();
        totalOrderAmount();
        // Clearing the text fires the search watcher, and the results panel is hidden explicitly
        // as well.
        edSearch.clearFocus();
        edSearch.setText("");
        rlSearchResult.setVisibility(View.GONE);
    }

    /**
     * Removes from the candidate list every product whose ID matches a product already in the
     * order, and always returns the same list instance, even when nothing matches or an exception
     * is caught.
     */
    private List<OrderProductEntity> addedList() {
        try {
            if (!toSelectProduct().isEmpty()) {
                List<OrderProductEntity> shouldRemove = new ArrayList<>();
                for (OrderProductEntity itemData1 : mOrderProductEntityLists) {
                    // toSelectProduct builds a fresh list from the current rows on every call, so
                    // the comparison follows the rows as they are now.
                    for (OrderProductEntity itemData2 : toSelectProduct()) {
                        if (itemData1.getProductID().equals(itemData2.getProductID())) {
                            shouldRemove.add(itemData1);
                        }
                    }
                }
                if (shouldRemove.size() > 0) {
                    mOrderProductEntityLists.removeAll(shouldRemove);
                }
                return mOrderProductEntityLists;
            }else {
                return mOrderProductEntityLists;
            }
        } catch (Exception e) {
            LogEx.e(TAG, e);
            return mOrderProductEntityLists;
        }
    }

    /**
     * Removes the row and its index entries, then recomputes the total. Finally it restores the
     * full candidate list, so the deleted product, and every other added product until the next
     * pruning on focus, becomes searchable again.
     */
    @Override
    public void deleteProduct(OrderDetailProductEntity orderDetailProductEntity) {
        mReserveGoodDetailProductList.remove(orderDetailProductEntity);
        // Tries the row's key with each use type in mStockSatusMap, because a row may hold lines
        // of either use type.
        for (String useTypeKey : mStockSatusMap.keySet()) {
            if (allProductMap.containsKey(orderDetailProductEntity.getProductID() + orderDetailProductEntity.getStockSatus() + useTypeKey)) {
                allProductMap.remove(orderDetailProductEntity.getProductID() + orderDetailProductEntity.getStockSatus() + useTypeKey);
            }
        }
        mInnerReserveListAdapter.refresh();
        totalOrderAmount();
        mOrderProductEntityLists.clear();
        mOrderProductEntityLists.addAll(mInitOrderProductEntityLists);
    }

    /**
     * Loads the saved rows from ReserveManager and rebuilds the map index from them, then reloads
     * the customer's sale products as search candidates. A null or empty saved list yields an
     * empty order.
     */
    public void initData() {

        // Registers the two use types the order list may display, keyed by their codes.
        mStockSatusMap.put("06", C042.getUseTypeLongName("06"));
        mStockSatusMap.put("02", C042.getUseTypeLongName("02"));
        List<OrderDetailProductEntity> orderDetailProductEntityList = getStateManager().getOrderDetailProductEntityList();
        if (orderDetailProductEntityList == null || orderDetailProductEntityList.isEmpty()) {
            orderDetailProductEntityList = new ArrayList<>();
        }

        mReserveGoodDetailProductList.clear();
        mReserveGoodDetailProductList.addAll(orderDetailProductEntityList);
        // Rows without sub-items get no map entries.
        for (OrderDetailProductEntity orderDetailProductEntity : mReserveGoodDetailProductList) {
            if (orderDetailProductEntity.getSubItems() != null && !orderDetailProductEntity.getSubItems().isEmpty()) {
                for (OrderUseTypeDetailProduct orderUseTypeDetailProduct : orderDetailProductEntity.getSubItems()) {
                    allProductMap.put(orderDetailProductEntity.getProductID() + orderDetailProductEntity.getStockSatus() + orderUseTypeDetailProduct.getUseTypeKey(), orderUseTypeDetailProduct);
                }
            }
        }
        // Both candidate lists are cleared before reloading, so repeated calls do not duplicate
        // products.
        mOrderProductEntityLists.clear();
        mInitOrderProductEntityLists.clear();
        // Candidates depend on both the visited customer and the product customer group that was
        // downloaded.
        List<StockProductEntity> stockList = new StockProductEntity.Dao(getActivity()).getAllSaleProductListForCustomer(getCustomerID(),getProductCustomerGroupIdDownloaded());
        for (StockProductEntity stockProductEntity : stockList) {
            mOrderProductEntityLists.add(OrderProductEntity.newEntity(stockProductEntity));
        }
        // Taken after the list is filled, so the snapshot holds every candidate.
        mInitOrderProductEntityLists.addAll(mOrderProductEntityLists);
    }

    /**
     * Search box watcher: blank or whitespace-only text hides the results panel, and any other
     * text shows it and filters the candidates by the trimmed text.
     */
    private TextWatcher mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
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

    /**
     * Flattens the rows into header detail lines, one line per use-type sub-item. When the row has
     * a large-pack product, a second line for the large unit is attached to the small line instead
     * of being added to the returned list.
     */
    private List<TS44_OrderGoodsDetailEntity> mergerProduct(ArrayList<OrderDetailProductEntity> list) {
        List<TS44_OrderGoodsDetailEntity> listProducts = new ArrayList<>();
        // Sequence numbers start at 6 and rise by one for each small and large line, in list
        // order. For example, two rows that both have large packs give 6 and 7, then 8 and 9.
        int sequence = 6;
        for (OrderDetailProductEntity orderDetailProductEntity : list) {

            if (orderDetailProductEntity.getSubItems() != null && !orderDetailProductEntity.getSubItems().isEmpty()) {
                for (OrderUseTypeDetailProduct orderUseTypeDetailProduct : orderDetailProductEntity.getSubItems()) {
                    TS44_OrderGoodsDetailEntity smallProduct = TS44_OrderGoodsDetailEntity.getEntity(getVisitRecordID(), sequence++);
                    smallProduct.setProductID(orderUseTypeDetailProduct.getProductID());
                    smallProduct.setProductName(orderUseTypeDetailProduct.getProductName());
                    smallProduct.setUnit(orderUseTypeDetailProduct.getProductUnit());
                    smallProduct.setBarCode(orderUseTypeDetailProduct.getBarCode());
                    smallProduct.setSpec(orderDetailProductEntity.getSpec());
                    smallProduct.setBatch("");
                    smallProduct.setUseTypeKey(orderUseTypeDetailProduct.getUseTypeKey());
                    smallProduct.setStockSatus("01");
                    smallProduct.setCount(orderUseTypeDetailProduct.getProductCount());
                    smallProduct.setPrice(orderUseTypeDetailProduct.getProductPrice());
                    // The presence check reads the row's large-pack ID, while the values copied
                    // below come from the sub-item.
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(orderDetailProductEntity.getBigProductID())) {
                        TS44_OrderGoodsDetailEntity bigProduct = TS44_OrderGoodsDetailEntity.getEntity(getVisitRecordID(), sequence++);
                        bigProduct.setProductID(orderUseTypeDetailProduct.getBigProductID());
                        bigProduct.setProductName(orderUseTypeDetailProduct.getBigProductName());
                        bigProduct.setUnit(orderUseTypeDetailProduct.getBigProductUnit());
                        bigProduct.setBarCode(orderUseTypeDetailProduct.getBarCode());
                        bigProduct.setSpec(orderDetailProductEntity.getSpec());
                        bigProduct.setBatch("");
                        bigProduct.setUseTypeKey(orderUseTypeDetailProduct.getUseTypeKey());
                        bigProduct.setStockSatus("01");
                        bigProduct.setCount(orderUseTypeDetailProduct.getBigProductCount());
                        bigProduct.setPrice(orderUseTypeDetailProduct.getBigProductPrice());
                        smallProduct.setBigPackEntity(bigProduct);
                    }
                    listProducts.add(smallProduct);
                }
            }
        }
        return listProducts;
    }

    /**
     * Ignores anything that is not an OK result carrying data; a selection result with no
     * "ProductData" list adds nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case INTENT_ADDPRODUCT:
                    ArrayList<OrderProductEntity> selectProducts = data.getParcelableArrayListExtra("ProductData");
                    if (selectProducts != null) {
                        addOrderDetailProductEntityList(selectProducts);
                    }
                    // return and break lead to the same end here, since nothing follows the
                    // switch.
                    return;
                case INTENT_BAR_CODE_NUM:
                    // valueOfNoNull makes sure a non-null string reaches onBarCodeScanned, which
                    // is declared @NonNull.
                    String barCode = TextUtils.valueOfNoNull(QrScanHelper.onResult(requestCode, resultCode, data));
                    onBarCodeScanned(barCode);
                    break;
                default:
                    return;
            }
        }
    }


    /**
     * Returns true only when the search box is empty and the results panel is hidden. Otherwise it
     * clears the search, hides the results and returns false.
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
     * Putting the code into the search box lets the text watcher run the search, and the cursor is
     * moved to the end of the text.
     */
    @Override
    public void onBarCodeScanned(@NonNull String code) {
        edSearch.setText(code);
        edSearch.setSelection(edSearch.getText().toString().length());
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden before either action opens another screen.
        hideSoftKeyboard();
        int viewId = view.getId();
        if (viewId == R.id.btnScanCode) {
            QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);
        } else if (viewId == R.id.btnAddProduct) {
            Intent intent = new Intent(getContext(), VehicleOrderSelectProductActivity.class);
            intent.putExtra("拜访的客户ID", getCustomerID());
            intent.putExtra("产品客户组id", getProductCustomerGroupIdDownloaded());
            // Passes the current rows as already-selected products. The result returns under the
            // same "ProductData" key, which onActivityResult reads.
            intent.putExtra("ProductData", toSelectProduct());
            startActivityForResult(intent, INTENT_ADDPRODUCT);
        }
    }

    /**
     * Creates the view and wires its listeners and adapters. initData runs first because addedList
     * and both adapters read the lists it fills.
     */
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // WeakRunnable holds this fragment weakly, so the keyboard listener does not keep it
        // alive. After the keyboard hides, the delayed refresh recomputes the total and redraws
        // the rows from the counts and prices that were just typed.
        SoftKeyboardUtils.addOnKeyboardHideListener(getActivity(), new WeakRunnable<ReserveFragment>(this) {
            @Override
            public void run(final @NonNull ReserveFragment weakThis) {
                if (weakThis.getView() != null) {
                    weakThis.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            weakThis.totalOrderAmount();
                            weakThis.mInnerReserveListAdapter.refresh();
                        }
                    }, 200);
                }

            }
        });
        initData();
        View view = inflater.inflate(R.layout.work_reserve, container, false);
        btnScanCode = (ImageView) view.findViewById(R.id.btnScanCode);
        btnScanCode.setOnClickListener(new OnNoRepeatClickListener(this));
        btnAddProduct = (Button) view.findViewById(R.id.btnAddProduct);
        btnAddProduct.setOnClickListener(new OnNoRepeatClickListener(this));
        nflvReserveGoods = (RecyclerListView) view.findViewById(R.id.new_lv_order_list);
        nflvReserveGoods.setEmptyView(view.findViewById(R.id.ll_vehicle_empty));
        txvTotalAmount = (TextView) view.findViewById(R.id.txvTotalAmount);
        edSearch = view.findViewById(R.id.edSearch);
        edSearch.setOnFocusChangeListener(this);
        edSearch.addTextChangedListener(mSearchTextWatcher);
        rlSearchResult = view.findViewById(R.id.rlSearchResult);
        lvSearchResult = (ListView) view.findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(view.findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(this);
        // The search adapter starts with candidates already pruned of products in the order.
        mSearchResultAdapter = new SearchResultAdapter(getActivity(), addedList());
        lvSearchResult.setAdapter(mSearchResultAdapter);
        view.findViewById(R.id.linearOrderReamrk).setVisibility(View.GONE);
        view.findViewById(R.id.splitline).setVisibility(View.GONE);
        // The order adapter gets the same map, row list and use-type map this fragment edits, so
        // its refresh reflects the changes made here.
        mInnerReserveListAdapter = new InnerOrderListAdapter(allProductMap, getActivity(),
                mReserveGoodDetailProductList, mStockSatusMap, true);
        mInnerReserveListAdapter.setOnInnerOrderListListener(this);
        nflvReserveGoods.setAdapter(mInnerReserveListAdapter);
        nflvReserveGoods.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        // Shows the total of restored rows as soon as the view exists.
        totalOrderAmount();
        view.findViewById(R.id.splitline4).setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * Each time the search box gains focus, products added since the last pruning are removed from
     * the candidates and the result list is redrawn.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            addedList();
            if (mSearchResultAdapter != null) {
                mSearchResultAdapter.refresh();
            }

        }
    }

    /**
     * Adds the tapped search result as a single product, which also clears the search and hides
     * the results.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OrderProductEntity orderProductEntity = mSearchResultAdapter.getItem(position);
        addOrderDetailProductEntityList(Collections.singletonList(orderProductEntity));
    }

    /**
     * Leaving this page marks the sell step as needing review, but only when it already holds
     * data. The fixed message is added at most once, and a new error list is created when there
     * was none.
     */
    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        SellManager sellManager = getStateManager(SellManager.class);
        String errorString = "订货数据已修改，请前往销售单界面确认";
        if(!sellManager.getAlsoDataAndDetail().isEmpty()) {
            List<String> errorMsgList = sellManager.getErrorList();
            if(errorMsgList == null) {
                errorMsgList = new ArrayList<>();
                errorMsgList.add(errorString);
            } else if(!errorMsgList.contains(errorString)) {
                    errorMsgList.add(errorString);
            }
            sellManager.setErrorList(errorMsgList);
        }
        // Tells the collections step that data it relies on may have changed.
        getStateManager(MakeCollectionsManager.class).whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
    }

    /**
     * Recomputes the total first, because the header reads the total from the amount view's tag
     * and text.
     */
    @Override
    public void onSave() {
        totalOrderAmount();
        MS118_OrderGoodsEntity orderGoodsEntity = MS118_OrderGoodsEntity.getEntity(getVisitRecordID(), 6);
        orderGoodsEntity.setUseTypeKey("06");
        orderGoodsEntity.setCustomerID(getCustomerID());
        orderGoodsEntity.setCustomerName(getCustomerName());
        orderGoodsEntity.setVisitID(getVisitRecordID());
        // The header total comes from the tag, while the manager's total amount is parsed from the
        // displayed text; totalOrderAmount sets both from the same formatted value.
        orderGoodsEntity.setTotalSum(NumberUtils.getPrice(txvTotalAmount.getTag()));
        getStateManager().setID(orderGoodsEntity.getTID());
        getStateManager().setCustomerID(getCustomerID());
        final String subTotalStr = NumberUtils.getPrice(txvTotalAmount.getText().toString());
        getStateManager().setTotalAmount(subTotalStr);
        // Sorting before merging fixes the order of the sequence numbers that mergerProduct
        // assigns, and the saved rows keep this sorted order.
        Collections.sort(mReserveGoodDetailProductList, new NameComparator());
        mSaveReserveGoodsEntityList = mergerProduct(mReserveGoodDetailProductList);
        getStateManager().setDataAndList(orderGoodsEntity, mSaveReserveGoodsEntityList);
        getStateManager().setDatailList(mReserveGoodDetailProductList);
    }

    /**
     * Converts each row to a product marked as selected with stock status "01"; an empty order
     * gives an empty list.
     */
    public ArrayList<OrderProductEntity> toSelectProduct() {
        ArrayList<OrderProductEntity> selectProductList = new ArrayList<>();
        if (!mReserveGoodDetailProductList.isEmpty()) {
            for (OrderDetailProductEntity orderDetailProductEntity : mReserveGoodDetailProductList) {
                OrderProductEntity orderProductEntity = OrderProductEntity.newEntity(orderDetailProductEntity);
                orderProductEntity.setSelected(true);
                orderProductEntity.setStockSatus("01");
                selectProductList.add(orderProductEntity);
            }
        }
        return selectProductList;
    }

    /**
     * 刷新订单总额
     */
    @Override
    public void totalOrderAmount() {
        // Sums large count times large price plus small count times small price for each use-type
        // "06" line. Sub-items with other keys, and counts that are not above zero as integers,
        // add nothing. For example, large count 2 at 30 and small count 5 at 1.5 give 60 + 7.5 =
        // 67.5.
        double subTotalSum = 0.00;
        for (OrderDetailProductEntity orderDetailProductEntity : mReserveGoodDetailProductList) {

            if (null != orderDetailProductEntity.getSubItems() && !orderDetailProductEntity.getSubItems().isEmpty()) {//防止用不到的数组为空
                for (OrderUseTypeDetailProduct orderUseTypeDetailProduct : orderDetailProductEntity.getSubItems()) {
                    double temp = 0;

                    if ("06".equals(orderUseTypeDetailProduct.getUseTypeKey())) {
                        double priceS = 0, priceB = 0;
                        if (Utils.obj2int(orderUseTypeDetailProduct.getBigProductCount(), 0) > 0) {
                            priceB = MathUtils.multiply(Utils.obj2double(orderUseTypeDetailProduct.getBigProductCount(), 0.00), Utils.obj2double(orderUseTypeDetailProduct.getBigProductPrice(), 0.00));
                        }
                        if (Utils.obj2int(orderUseTypeDetailProduct.getProductCount(), 0) > 0) {
                            priceS = MathUtils.multiply(Utils.obj2double(orderUseTypeDetailProduct.getProductCount(), 0.00), Utils.obj2double(orderUseTypeDetailProduct.getProductPrice(), 0.00));
                        }
                        temp = MathUtils.add(priceB, priceS);
                        subTotalSum = MathUtils.add(subTotalSum, temp);
                    }
                }
            }
        }
        // The same formatted value goes into both the text and the tag, and onSave reads it from
        // each.
        txvTotalAmount.setText(NumberUtils.getPrice(subTotalSum));
        txvTotalAmount.setTag(NumberUtils.getPrice(subTotalSum));
    }
}
