/*
 * Builds a reservation list of products for the current customer visit and hands it to
 * ReserveManager on save. initData restores earlier rows from the manager and loads the customer's
 * sellable catalog. Products are added by search, by a product-selection screen or by a scanned
 * code. Rows live in mReserveGoodDetailProductList, with their sub-items indexed in allProductMap;
 * the list adapter shares both. A running total is kept in txvTotalAmount, and onSave reads its
 * tag when it converts the rows into an order header plus detail entities.
 */
package net.fentalio.vsfa.v104v.work;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.UseTypeHelper;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v008v.utils.KeyBordStateUtil;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.entity.OrderGoodsDetailEntity_TS44;
import net.fentalio.vsfa.v104v.work.entity.OrderGoodsEntity_MS118;
import net.fentalio.vsfa.v110v.vehicle.adapter.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderSelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

//预定的界面
public class ReserveFragment extends WorkBaseFragment<ReserveManager> implements View.OnClickListener, InnerOrderListAdapter.InnerOrderListListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener {
    /**
     * Request codes that onActivityResult uses to tell the product-selection result apart from the
     * scanner result.
     */
    public static final int INTENT_ADDPRODUCT = 10000;
    public static final int INTENT_BAR_CODE_NUM = 20000;
    private final static String TAG = "ReserveFragment";
    /**
     * The same list instance is given to InnerOrderListAdapter, so it is only changed in place
     * (clear, addAll, add, remove, sort) and never reassigned.
     */
    private ArrayList<OrderDetailProductEntity> mReserveGoodDetailProductList = new ArrayList<>();//数据来源
    private InnerOrderListAdapter mInnerReserveListAdapter;
    private SearchResultAdapter mSearchResultAdapter;
    private KeyBordStateUtil keyBordStateUtil;
    private ImageView btnScanCode;
    private Button btnAddProduct;
    private TextView txvTotalAmount;
    private ListView lvSearchResult;
    private EditText edSearch;
    private View rlSearchResult;
    private RecyclerListView nflvReserveGoods;
    /**
     * Keys join the three parts with no separator: product "P1", stock status "01" and use type
     * "06" give "P10106". The adapter receives this map, and deleteProduct rebuilds the same keys
     * to remove entries.
     */
    private Map<String, OrderUseTypeDetailProduct> allProductMap = new HashMap<>();//所有产品列表，<产品ID+库存状态+预定方式，预定产品Bean>
    /**
     * Holds the detail entities produced by mergerProduct during the last onSave.
     */
    private List<OrderGoodsDetailEntity_TS44> mSaveReserveGoodsEntityList=new ArrayList<>();
    private final KeyBordStateUtil.onKeyBordStateListener mOnKeyBordStateListener = new KeyBordStateUtil.onKeyBordStateListener() {
        @Override
        public void onSoftKeyBoardShow(int keyBoardHeight) {

        }

        @Override
        public void onSoftKeyBoardHide() {
            // The fragment may have no view when the keyboard closes, so the delayed work is only
            // posted while a view exists.
            if (getView() != null) {
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Edits made with the keyboard open only show up once it hides, so the
                        // total is recomputed and the rows redrawn 200 ms later.
                        totalOrderAmount();
                        mInnerReserveListAdapter.refresh();
                    }
                }, 200);
            }
        }
    };

    public ReserveFragment() {
    }

    /**
     * Maps use-type keys to long names; deleteProduct iterates these keys to find which
     * allProductMap entries to drop.
     */
    private Map<String, String> mStockSatusMap = new HashMap<>();

    /**
     * Products still offered for picking. addedList prunes already-added products from this list
     * in place, and deleteProduct restores it from mInitOrderProductEntityLists.
     */
    private List<OrderProductEntity> mOrderProductEntityLists = new ArrayList<>();//可供选择的产品列表

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The keyboard listener is registered here, before the views exist; its callback checks
        // getView before touching anything.
        keyBordStateUtil = new KeyBordStateUtil(getActivity());
        keyBordStateUtil.addOnKeyBordStateListener(mOnKeyBordStateListener);
        //初始化
        initData();
        View view = inflater.inflate(R.layout.work_reserve, container, false);
        btnScanCode = (ImageView) view.findViewById(R.id.btn_scan_code);//扫一扫
        btnScanCode.setOnClickListener(this);

        btnAddProduct = (Button) view.findViewById(R.id.btn_add_product);//添加产品
        btnAddProduct.setOnClickListener(this);
        nflvReserveGoods = (RecyclerListView) view.findViewById(R.id.new_lv_order_list); //复用订货的listview
        nflvReserveGoods.setEmptyView(view.findViewById(R.id.ll_vehicle_empty));
        txvTotalAmount = (TextView) view.findViewById(R.id.txvTotalAmount);//总金额
        edSearch = (EditText) view.findViewById(R.id.edSearch);//搜索编辑框
        edSearch.setOnFocusChangeListener(this);
        edSearch.addTextChangedListener(mSearchTextWatcher);
        rlSearchResult = view.findViewById(R.id.rlSearchResult);//搜索产品框
        lvSearchResult = (ListView) view.findViewById(R.id.lvSearchResult);//搜索产品Listview
        lvSearchResult.setEmptyView(view.findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(this);
        // The adapter gets the very list instance that addedList prunes, so a later prune plus
        // refresh changes what the search shows.
        mSearchResultAdapter = new SearchResultAdapter(getActivity(), addedList());
        lvSearchResult.setAdapter(mSearchResultAdapter);
        //隐藏订单备注
        View linearOrderReamrk = view.findViewById(R.id.linearOrderReamrk);
        linearOrderReamrk.setVisibility(View.GONE);
        View splitline = view.findViewById(R.id.splitline);
        splitline.setVisibility(View.GONE);
        // The adapter shares the row list, the sub-item map and the use-type map with this
        // fragment, so changes here appear after refresh().
        mInnerReserveListAdapter = new InnerOrderListAdapter(allProductMap, getActivity(), mReserveGoodDetailProductList, mStockSatusMap, true);
        mInnerReserveListAdapter.setOnInnerOrderListListener(this);
        nflvReserveGoods.setAdapter(mInnerReserveListAdapter);
        nflvReserveGoods.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change hides the keyboard, which in turn triggers the delayed
                // total recompute in the keyboard listener.
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Shows the total of the rows restored by initData.
        totalOrderAmount();
        View splitByLine = view.findViewById(R.id.splitline4);//分割线
        splitByLine.setVisibility(View.VISIBLE);
        return view;
    }


    /**
     * Debounced watcher: blank or whitespace-only text hides the result panel, anything else shows
     * it and filters by the trimmed text.
     */
    private final TextWatcher mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
        @Override
        public void afterTextChangedEx(Editable sequence) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(sequence.toString())) {

                rlSearchResult.setVisibility(View.GONE);
            } else {
                rlSearchResult.setVisibility(View.VISIBLE);
                mSearchResultAdapter.filter(sequence.toString().trim());

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };
    //初始的可选产品列表
    private List<OrderProductEntity> mInitOrderProductEntityLists=new ArrayList<>();
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Each time the search box gains focus, already-added products are pruned from the
        // pickable list before the results are redrawn.
        if (hasFocus) {
            addedList();
            if (mSearchResultAdapter != null)
                mSearchResultAdapter.refresh();
        }
    }

    //产品数据来源
    public void initData() {
        // Only use-type keys "06" and "02" are seeded; these are the only keys deleteProduct
        // removes from allProductMap.
        mStockSatusMap.put("06", UseTypeHelper.getUseTypeLongName("06"));
        mStockSatusMap.put("02", UseTypeHelper.getUseTypeLongName("02"));
        // A null or empty saved list is treated as no rows.
        List<OrderDetailProductEntity> orderDetailProductEntityList = ((ReserveManager) getStateManager()).getOrderDetailProductEntityList();
        if (orderDetailProductEntityList == null || orderDetailProductEntityList.isEmpty()) {
            orderDetailProductEntityList = new ArrayList<>();
        }
        if (!mReserveGoodDetailProductList.isEmpty()) {
            mReserveGoodDetailProductList.clear();
        }
        mReserveGoodDetailProductList.addAll(orderDetailProductEntityList); //保存的上次的数据信息
        // Indexes every sub-item of the restored rows; a repeated key overwrites the earlier
        // entry.
        for (OrderDetailProductEntity orderDetailProductEntity : mReserveGoodDetailProductList) {
            List<OrderUseTypeDetailProduct> subItems = orderDetailProductEntity.getSubItems();
            for (OrderUseTypeDetailProduct subItem : subItems) {
                allProductMap.put(orderDetailProductEntity.getProductID() + orderDetailProductEntity.getStockSatus() + subItem.getUseTypeKey(), subItem);
            }
        }
        // The catalog is reloaded from the DAO for this customer and customer group on each call,
        // and the snapshot is taken from the fresh copy.
        mOrderProductEntityLists.clear();
        mInitOrderProductEntityLists.clear();
        StockProductEntity.Dao stockProductEntityDao = new StockProductEntity.Dao(getActivity());
        List<StockProductEntity> productDataList = stockProductEntityDao.getAllSaleProductListForCustomer(getCustomerID(), getProductCustomerGroupdIDownloaded());
        for (StockProductEntity stockProductEntity : productDataList) {
            OrderProductEntity orderProductEntity = OrderProductEntity.newEntity(stockProductEntity);
            mOrderProductEntityLists.add(orderProductEntity);//把可销售产品加入列表
        }
        mInitOrderProductEntityLists.addAll(mOrderProductEntityLists);
    }

    @Override
    public void deleteProduct(OrderDetailProductEntity orderDetailProductEntity) {
        // Drops the row, then each sub-item key built from the row's product ID, stock status and
        // the use-type keys above.
        mReserveGoodDetailProductList.remove(orderDetailProductEntity);
        for (String UseType : mStockSatusMap.keySet()) {
            if (allProductMap.containsKey(orderDetailProductEntity.getProductID() + orderDetailProductEntity.getStockSatus() + UseType)) {
                allProductMap.remove(orderDetailProductEntity.getProductID() + orderDetailProductEntity.getStockSatus() + UseType);
            }
        }
        mInnerReserveListAdapter.refresh();
        totalOrderAmount();
        // The pickable list is reset to the full catalog, so the deleted product can be found
        // again; still-added products are pruned again the next time addedList runs.
        mOrderProductEntityLists.clear();
        mOrderProductEntityLists.addAll(mInitOrderProductEntityLists);
    }

    /**
     * Returns the pickable list instance itself after removing every entry whose product ID
     * matches a row currently in the reservation. It compares each pair, and any exception is
     * logged, leaving the list unpruned.
     */
    private List<OrderProductEntity> addedList() {
        List<OrderProductEntity> removed;
        ArrayList<OrderProductEntity> addedOrderProductList;
        try {
            addedOrderProductList = toSelectProduct();//已添加的产品
            if (addedOrderProductList.isEmpty()) {
                return mOrderProductEntityLists;
            } else {
                removed = new ArrayList<>();
                for (OrderProductEntity productEntity : mOrderProductEntityLists) {
                    for (OrderProductEntity addedOrderProduct : addedOrderProductList) {
                        if (productEntity.getProductID().equals(addedOrderProduct.getProductID())) {
                            removed.add(productEntity);
                        }
                    }
                }
                if (removed.size() > 0) {
                    mOrderProductEntityLists.removeAll(removed);
                }
                return mOrderProductEntityLists;
            }
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
        return mOrderProductEntityLists;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's filtered items, so the product is read back from the
        // adapter rather than from mOrderProductEntityLists.
        OrderProductEntity currentProduct = (OrderProductEntity) mSearchResultAdapter.getItem(position);
        List<OrderProductEntity> productAddedList = Collections.singletonList(currentProduct);
        addOrderDetailProductEntityList(productAddedList);
    }

    /**
     * Each product becomes a row with stock status "01" and one sub-item of use type "06". Rows
     * are inserted at index 0, so adding [A, B] yields [B, A, ...older rows]. If one product
     * throws, the products before it stay added, a toast is shown, and the refresh below still
     * runs.
     */
    public void addOrderDetailProductEntityList(List<OrderProductEntity> orderProductToOrderDetailList) {
            try {
                for (OrderProductEntity orderProduct : orderProductToOrderDetailList) {
                    OrderDetailProductEntity orderDetailProduct = OrderDetailProductEntity.newEntity(orderProduct, "01");
                    OrderUseTypeDetailProduct subProduct = OrderUseTypeDetailProduct.newInstance("06", UseTypeHelper.getUseTypeLongName("06"), orderProduct);
                    subProduct.setStockSatus("01");
                    //价格为空时使用标准价
                    subProduct.setProductPrice(TextUtils.isEmptyOrOnlyWhiteSpace(orderProduct.getLastSalesPrice()) ? orderProduct.getStandardPrice() : orderProduct.getLastSalesPrice());
                    subProduct.setBigProductPrice(TextUtils.isEmptyOrOnlyWhiteSpace(orderProduct.getBigLastSalesPrice()) ? orderProduct.getBigStandardPrice() : orderProduct.getBigLastSalesPrice());
                    List<OrderUseTypeDetailProduct> subList = new ArrayList<>();
                    subList.add(subProduct);
                    orderDetailProduct.setSubItems(subList);
                    // The key uses the literal "01" for stock status, matching the row created
                    // with "01" above.
                    allProductMap.put(orderProduct.getProductID() + "01" + subProduct.getUseTypeKey(), subProduct);
                    mReserveGoodDetailProductList.add(0, orderDetailProduct);
                }
            } catch (Exception err) {
                ToastEx.makeTextAndShowLong("添加产品时出现未知异常:\n" + err.getMessage());
                LogEx.e(TAG, err);
            }
        //刷新界面
        mInnerReserveListAdapter.refresh();
        //统计总价格
        totalOrderAmount();
        //清空搜索框
        edSearch.clearFocus();
        // Clearing the text also reaches the debounced watcher; the panel is hidden directly as
        // well so it disappears at once.
        edSearch.setText("");
        rlSearchResult.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Every click first hides the keyboard, whichever button was pressed.
        hideSoftKeyboard();
        switch (v.getId()) {
            case R.id.btn_add_product:
                Intent intent = new Intent(getContext(), VehicleOrderSelectProductActivity.class);
                intent.putExtra("CustomerID", getCustomerID());
                intent.putExtra("产品客户组id", getProductCustomerGroupdIDownloaded());
                intent.putExtra("isScan", false);
                // Passes the current rows as OrderProductEntity objects so the selection screen
                // receives the products already chosen.
                intent.putExtra("ProductData", toSelectProduct());//已选中的产品
                startActivityForResult(intent, INTENT_ADDPRODUCT);
                break;
            case R.id.btn_scan_code:
                QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);//扫一扫
                break;
        }
    }


    // 计算总金额的计算
    @Override
    public void totalOrderAmount() {
        // Only sub-items of use type "06" count. Each adds bigCount × bigPrice plus count × price,
        // and a part is skipped unless its count converts to an int above 0. Example: big count 2
        // at 30.5 and count 3 at 1.2 give 61 + 3.6 = 64.6.
        double totalAmount = 0.0D;
        for (OrderDetailProductEntity list : mReserveGoodDetailProductList) {
            List<OrderUseTypeDetailProduct> subItems = list.getSubItems();
            for (OrderUseTypeDetailProduct subItem : subItems) {
                if ("06".equals(subItem.getUseTypeKey())) {//预定方式
                    double bigSum = 0.0d;
                    //大包装的数量比较
                    if (Utils.obj2int(subItem.getBigProductCount(), 0) > 0)
                        bigSum = MathUtils.multiply(Utils.obj2double(subItem.getBigProductCount(), 0.0), Utils.obj2double(subItem.getBigProductPrice(), 0.0));
                    double smallSum = 0.0d;
                    //小包装的数量比较
                    if (Utils.obj2int(subItem.getProductCount(), 0) > 0)
                        smallSum = MathUtils.multiply(Utils.obj2double(subItem.getProductCount(), 0.0), Utils.obj2double(subItem.getProductPrice(), 0.0));
                    totalAmount = MathUtils.add(totalAmount, MathUtils.add(bigSum, smallSum));
                }
            }
        }
        // The formatted total is also stored as the view's tag; onSave reads the tag for the
        // header's total.
        txvTotalAmount.setText(NumberUtils.getPrice(totalAmount));
        txvTotalAmount.setTag(NumberUtils.getPrice(totalAmount));
    }
    @Override
    public boolean onBack() {
        // Returns true only when the search box is empty and the result panel is hidden; otherwise
        // it clears the search, hides the panel and returns false.
        if (edSearch.getText().toString().equals("") && rlSearchResult.getVisibility() == View.GONE) {
            return true;
        }
        edSearch.setText("");
        rlSearchResult.setVisibility(View.GONE);
        return false;
    }

    @Override
    public void onSave() {
        // Recomputed first so the text and tag read below match the current rows.
        totalOrderAmount();
        OrderGoodsEntity_MS118 orderData = OrderGoodsEntity_MS118.getEntity();
        orderData.setUseTypeKey("06");//预定方式
        orderData.setCustomerID(getCustomerID());
        orderData.setCustomerName(getCustomerName());
        orderData.setVisitID(getVisitRecordID());
        // The header is always written with use type "06" and the visit's customer and visit IDs.
        orderData.setTotalSum(NumberUtils.getPrice(txvTotalAmount.getTag()));
        //订单ID
        getStateManager().setID(orderData.getTID());
        //客户ID
        getStateManager().setCustomerID(getCustomerID());
        //总金额
        String price = txvTotalAmount.getText().toString();
        // The displayed total is formatted again before it is stored as the manager's total
        // amount.
        price = NumberUtils.getPrice(price);
        getStateManager().setTotalAmount(price);
        // Sorting in place also reorders the rows the adapter shows, and the saved detail list
        // follows this order.
        Collections.sort(mReserveGoodDetailProductList, new NameComparator());
        //拆分预定产品
        mSaveReserveGoodsEntityList=mergerProduct(mReserveGoodDetailProductList);//预存的订单数据
        ((ReserveManager) getStateManager()).setDataAndList(orderData,mSaveReserveGoodsEntityList);
        ((ReserveManager) getStateManager()).setDatailList(mReserveGoodDetailProductList);
    }

    //转换为需要预定的产品明细列表
    private List<OrderGoodsDetailEntity_TS44> mergerProduct(ArrayList<OrderDetailProductEntity> srcList) {
        // Produces one detail entity per sub-item, with stock status forced to "01" and an empty
        // batch. When the row has a non-blank big product ID, a big-pack entity holding the big
        // count and big price is attached to it; that entity reuses the sub-item's barcode.
        List<OrderGoodsDetailEntity_TS44> newList = new ArrayList<>();
        for (OrderDetailProductEntity productEntity : srcList) {
            List<OrderUseTypeDetailProduct> subItems=productEntity.getSubItems();
            for (OrderUseTypeDetailProduct childProductEntity : subItems) {
                OrderGoodsDetailEntity_TS44 child = OrderGoodsDetailEntity_TS44.getEntity();
                //小包装
                child.setProductID(childProductEntity.getProductID());
                child.setProductName(childProductEntity.getProductName());
                child.setUnit(childProductEntity.getProductUnit());
                child.setBarCode(childProductEntity.getBarCode());
                child.setSpec(productEntity.getSpec());
                child.setBatch("");
                child.setUseTypeKey(childProductEntity.getUseTypeKey());
                child.setStockSatus("01");
                child.setCount(childProductEntity.getProductCount());
                child.setPrice(childProductEntity.getProductPrice());
                //大包装
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(productEntity.getBigProductID())) {
                    OrderGoodsDetailEntity_TS44 bigChild = OrderGoodsDetailEntity_TS44.getEntity();
                    bigChild.setProductID(childProductEntity.getBigProductID());
                    bigChild.setProductName(childProductEntity.getBigProductName());
                    bigChild.setUnit(childProductEntity.getBigProductUnit());
                    bigChild.setBarCode(childProductEntity.getBarCode());
                    bigChild.setSpec(productEntity.getSpec());
                    bigChild.setBatch("");
                    bigChild.setUseTypeKey(childProductEntity.getUseTypeKey());
                    bigChild.setStockSatus("01");
                    bigChild.setCount(childProductEntity.getBigProductCount());
                    bigChild.setPrice(childProductEntity.getBigProductPrice());
                    child.setBigPackEntity(bigChild);
                }
                newList.add(child);
            }
        }
        return newList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result intent ends handling for both request codes, including a cancelled scan.
        if (data == null) return;
        if (requestCode == INTENT_ADDPRODUCT) {
            // Only result code 2 from the selection screen adds products; other codes are ignored.
            if (resultCode == 2) {
                ArrayList<OrderProductEntity> orderGoodsEntityList = data.getParcelableArrayListExtra("ProductData");
                if (orderGoodsEntityList != null)

                    addOrderDetailProductEntityList(orderGoodsEntityList);
            }
        } else if (requestCode == INTENT_BAR_CODE_NUM) {
            // Putting the scanned code into the search box runs the debounced filter, and the
            // cursor is moved to the end of the text.
            String QrCode = QrScanHelper.onResult(requestCode, resultCode, data);
            edSearch.setText(QrCode);
            edSearch.setSelection(edSearch.getText().toString().length());
        }
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        // On leaving this page, if the sales step already has data, a warning is added to its
        // error list at most once. The collections step is then told that this step's data may
        // have changed.
        SellManager sellManager = getStateManager(SellManager.class);
        if (!sellManager.getAlsoDataAndDetail().isEmpty()){
            List<String> errorList = sellManager.getErrorList();
            if (null == errorList) {
                // A missing error list is replaced by a new list holding only the warning.
                errorList = new ArrayList<>();
                errorList.add("订货数据已修改，请前往销售单界面确认");
            } else if (!errorList.contains("订货数据已修改，请前往销售单界面确认")) errorList.add("订货数据已修改，请前往销售单界面确认");
            sellManager.setErrorList(errorList);
        }
        ((MakeCollectionsManager) getStateManager(MakeCollectionsManager.class)).whenOnRelatedWorkStepDataMaybeChanged(this.getWorkStepTitle());
    }
    //所有被选中的产品信息
    public ArrayList<OrderProductEntity> toSelectProduct() {
        // Builds a new list on each call, one selected entity with stock status "01" per row; it
        // is empty when there are no rows.
        ArrayList<OrderProductEntity> orderGoodsEntityList = new ArrayList<>();
        if (!mReserveGoodDetailProductList.isEmpty()) {
            for (OrderDetailProductEntity productEntitylist : mReserveGoodDetailProductList) {
                OrderProductEntity orderGoodsEntity = OrderProductEntity.newEntity(productEntitylist);
                orderGoodsEntity.setSelected(true);
                orderGoodsEntity.setStockSatus("01");
                orderGoodsEntityList.add(orderGoodsEntity);
            }
        }
        return orderGoodsEntityList;
    }
}
