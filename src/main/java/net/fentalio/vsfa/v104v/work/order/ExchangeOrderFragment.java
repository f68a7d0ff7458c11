/*
 * Edits the exchange-order detail rows of a vehicle order. The rows live in
 * mOrderDetailProductEntityList, and each one starts with a single use-type sub item. They are
 * loaded from the VehicleOrderManager state and saved back to it. Products can be added through
 * the search box (by typing or by barcode scan), through a product picker activity, or through a
 * stock-status dialog. Every adding route ends in addSellProduct, and
 * mSelectedProductSkuAndStatusList records which product and stock-status pairs are already in the
 * order. After each change, rows are re-sorted, warehouse stock is requested for the touched
 * product ids, and the total is rebuilt from the sub items.
 */
package net.fentalio.vsfa.v104v.work.order;

import android.app.Activity;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.ProductV1Entity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v002v.entity.TimestampComparator;
import net.fentalio.vsfa.v003v.component.BasePopupWindow4Tree;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v003v.component.TreePopupWindow2;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetMainWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderManager;

/**
 * The fragment is the listener for its own buttons, search results, search focus, adapter row
 * callbacks and the stock-status dialog, so all of those callbacks work on the same shared lists
 * and maps below.
 */
public class ExchangeOrderFragment extends WorkBaseScanFragment<VehicleOrderManager>
        implements View.OnClickListener,
        OrderProductListAdapter.InnerOrderListListener,
        AdapterView.OnItemClickListener, View.OnFocusChangeListener,
        SelectStockSatusDialog.UseTypeChangeListener {

    /**
     * Holds the last formatted total written by totalOrderAmount, the same text shown in
     * txvTotalAmount.
     */
    private String strTotalAmount = "";
    /**
     * Current sort of the order list: 0 uses TimestampComparator and 1 uses NameComparator.
     * addSellProduct re-applies it after every insert.
     */
    private int sortType = 0;
    private static final String TAG = "ExchangeOrderFragment";
    private TextView btnSort;
    private EditText edSearch;
    private LinearLayout llTitle;
    private TreePopupWindow2<TreeNodeEntity> sortTreePopupWindow;
    /**
     * Options for the sort popup, filled in initData.
     */
    private List<TreeNodeEntity> sortKeyValueEntityList = new ArrayList<>();
    //订单产品信息Map
    private Map<String, OrderUseTypeDetailProduct> allProductMap = new HashMap<>();
    //订单用途信息Map
    private Map<String, String> mUseTypeMap = new LinkedHashMap<>();
    private TextView txvTotalAmount;
    /**
     * Product ids, including large-unit ids, whose main-warehouse stock is requested. Ids are
     * added in initData and updateSelectedProduct, and nothing here removes them, so later
     * requests include earlier ids as well.
     */
    private Set<String> needLoadProductIds = new HashSet<>();
    private RecyclerListView lvOrderList;
    /**
     * This final list is shared by reference with the adapter, so it is changed in place (clear,
     * addAll, add, remove, sort) and never reassigned.
     */
    private final ArrayList<OrderDetailProductEntity> mOrderDetailProductEntityList = new ArrayList<>();
    private OrderProductListAdapter mSaleOrderProductListAdapter;
    private View rlSearchResult;
    /**
     * Price rows keyed by product id followed by stock status. addSellProduct reads one for the
     * small unit and one for the large unit.
     */
    private Map<String, RS10_ProductPrice_CustomerGroupEntity> mCustomerProductPricing;
    /**
     * Keys of the rows already in the order: a product code followed by a two-character stock
     * status, e.g. "P100" + "01" = "P10001". The list is passed to the picker and the search
     * adapter.
     */
    private ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    /**
     * Request code for the scanner result; the product picker uses 10000 instead.
     */
    public static final int INTENT_BAR_CODE_NUM = 20000;
    /**
     * Read once when the fragment is constructed. It decides whether choosing a product asks for a
     * stock status (dialog, picker mode 4) or always uses "01" (picker mode 3).
     */
    public final boolean isCanSellMultiStockStatus = CM01_LesseeCM.isCanSellMultiStockStatus();
    private SearchResultAdapter mSearchResultAdapter;
    /**
     * 输入内容文本监听
     */
    private TextWatcher mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChangedEx(Editable s) {
            // Blank or whitespace-only text hides the result panel instead of filtering, so
            // clearing the box also closes the results.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                rlSearchResult.setVisibility(View.GONE);
            } else {
                rlSearchResult.setVisibility(View.VISIBLE);
                // In single-status mode the adapter is handed the current selection keys before
                // each filter run.
                if(!isCanSellMultiStockStatus){
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(mSelectedProductSkuAndStatusList);
                }
                // The filter term is trimmed, so "  milk " and "milk" give the same results.
                mSearchResultAdapter.filter(s.toString().trim());
            }
        }
    };

    @Override
    public void onBarCodeScanned(@NonNull String qrCode){
        // Setting the text fires mSearchTextWatcher, so a scanned code runs the same search as
        // typing it would.
        edSearch.setText(qrCode);
        // Puts the cursor after the last character of the scanned code.
        edSearch.setSelection(edSearch.getText().toString().length());
    }

    /**
     * Builds one order row for the product and stock status and inserts it. Callers must already
     * have added the key to mSelectedProductSkuAndStatusList, and must refresh the adapter and
     * total themselves, because this method does neither.
     */
    public void addSellProduct(ProductV1Entity productEntity,  String stockStatus) {
        // The small-unit price is looked up by productID + stockStatus and the large-unit price by
        // bigProductID + stockStatus, e.g. "P1" with "01" looks up "P101".
        OrderDetailProductEntity entity = OrderDetailProductEntity.newEntity(
                productEntity,
                mCustomerProductPricing.get(productEntity.getProductID() + stockStatus),
                mCustomerProductPricing.get(productEntity.getBigProductID() + stockStatus),
                stockStatus);

        //订单用途：新增时使用默认用途，不需要打开界面进行选择
        OrderUseTypeDetailProduct orderUseTypeDetailProduct = OrderUseTypeDetailProduct.newInstance(
                "08",
                C042.getUseTypeLongName("08"),
                entity);
        //该用途下价格为0
        orderUseTypeDetailProduct.setProductPrice("0.00");
        orderUseTypeDetailProduct.setBigProductPrice("0.00");

        List<OrderUseTypeDetailProduct> orderUseTypeDetailProductList = new ArrayList<>();
        orderUseTypeDetailProductList.add(orderUseTypeDetailProduct);
        entity.setSubItems(orderUseTypeDetailProductList);
        // Registers the sub item under product id + stock status + use type key. initData uses the
        // same key format, and the adapter reads this shared map.
        this.allProductMap.put(orderUseTypeDetailProduct.getProductID() + stockStatus + orderUseTypeDetailProduct.getUseTypeKey(), orderUseTypeDetailProduct);
        // New rows go to the head first; the sort below then decides their final place. A sortType
        // other than 0 or 1 leaves them at the head.
        this.mOrderDetailProductEntityList.add(0, entity);
        //按照指定排序方式对订单列表进行排序
        switch (sortType){
            case 0:
                Collections.sort(mOrderDetailProductEntityList, new TimestampComparator());
                sortType = 0;
                break;
            case 1:
                Collections.sort(mOrderDetailProductEntityList, new NameComparator());
                sortType = 1;
                break;
        }
        // Finds the new row's position after sorting so the list can scroll to it.
        int index = mOrderDetailProductEntityList.indexOf(entity);
        lvOrderList.smoothScrollToPosition(index);
    }

    /**
     * SelectStockSatusDialog calls this with the complete new selection, so the selection is
     * replaced, not extended.
     */
    @Override
    public void changeSelectedProduct(ArrayList<String> newProductSkuAndStatusList) {
        this.updateSelectedProduct(newProductSkuAndStatusList);
    }

    /**
     * Removes one row and its selection key, then refreshes and re-totals; null is ignored.
     * updateSelectedProduct calls this for every row dropped from a new selection.
     */
    @Override
    public void deleteProduct(OrderDetailProductEntity item) {
        if (item == null) return;
        mSelectedProductSkuAndStatusList.remove(item.getProductID() + item.getStockSatus());
        this.mOrderDetailProductEntityList.remove(item);
        this.mSaleOrderProductListAdapter.refresh();
        this.totalOrderAmount();
    }

    /***
     * 获取明天日期的String
     */
    private String getTomorroDate() {

        // The day offset is held as a double and cast to int, so 1 moves the date by exactly one
        // day.
        double saleOrderValidityDays = 1;

        Calendar currentCalendar = VSfaInnerClock.getCurrentCalendar();

        // With a lenient Calendar (the Java default), an overflowing day rolls into the next
        // month, e.g. the 31st + 1 becomes the 1st of the following month.
        currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.get(Calendar.DAY_OF_MONTH) + (int) saleOrderValidityDays);
        String tomorrow = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", currentCalendar);


        return tomorrow;
    }

    /**
     * Loads prices, the stock callback, use types, sort options, saved rows and the product
     * catalogue. It must run before initView, which builds the search adapter from
     * mProductSkuAndProductEntityMap.
     */
    public void initData() {
        mCustomerProductPricing = new RS10_ProductPrice_CustomerGroupEntity.Dao(getContext()).getPricingByGropId(getCustomerID(), getProductPriceCustomerGroupdIdFinal());

        // The stock callback holds the fragment weakly. It can arrive after the fragment becomes
        // invalid, or before onActivityCreated creates the adapter, hence the two early returns.
        // When it runs, it redraws the rows and clears the loading flag that updateSelectedProduct
        // sets.
        InterfaceGetMainWarehouseStock.getInstance().registerReceiver(new WeakRunnable<ExchangeOrderFragment>(this) {
            @Override
            public void run(@NonNull ExchangeOrderFragment weakThis) {
                if (weakThis.isInvalidState()) return;
                if (weakThis.mSaleOrderProductListAdapter == null) return;
                weakThis.mSaleOrderProductListAdapter.refresh();
                weakThis.mSaleOrderProductListAdapter.setLoadingMainStock(false);
            }
        });
        //用途
        mUseTypeMap.put("08", C042.getUseTypeLongName("08"));


        // Clearing first keeps the options from doubling if initData runs again.
        sortKeyValueEntityList.clear();
        TreeNodeEntity orderDbTimeKeyValueItem = new TreeNodeEntity();
        orderDbTimeKeyValueItem.setNodeKey("02");
        orderDbTimeKeyValueItem.setNodeName("名称排序");
        sortKeyValueEntityList.add(orderDbTimeKeyValueItem);
        orderDbTimeKeyValueItem = new TreeNodeEntity();
        orderDbTimeKeyValueItem.setNodeKey("01");
        orderDbTimeKeyValueItem.setNodeName("添加顺序排序");
        // The "01" option is inserted at index 0, so it is listed first although it is created
        // second. onClick maps "01" to sortType 0 and "02" to sortType 1.
        sortKeyValueEntityList.add(0, orderDbTimeKeyValueItem);
        sortTreePopupWindow = new TreePopupWindow2<>(getActivity(),sortKeyValueEntityList);


        List<OrderDetailProductEntity> orderDetailProductEntityList = new ArrayList<>();
        // Rows stored by an earlier onSave; when the manager returns null, the empty list above is
        // used instead.
        List<OrderDetailProductEntity> exchangeOrderEntity = getStateManager(VehicleOrderManager.class).getExchangeDetailList();
        if (exchangeOrderEntity != null) {
            orderDetailProductEntityList = exchangeOrderEntity;
        }

        // Copies into the final list instead of reassigning it, because the adapter holds this
        // exact list.
        this.mOrderDetailProductEntityList.clear();
        this.mOrderDetailProductEntityList.addAll(orderDetailProductEntityList);
        mSelectedProductSkuAndStatusList.clear();


        // Rebuilds derived state from the saved rows: the selection keys, the ids needing stock,
        // and the allProductMap entry for every sub item.
        for( OrderDetailProductEntity item : mOrderDetailProductEntityList ){

            mSelectedProductSkuAndStatusList.add(item.getProductID() + item.getStockSatus());

            needLoadProductIds.add(item.getProductID());
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(item.getBigProductID())){
                needLoadProductIds.add(item.getBigProductID());
            }

            List<OrderUseTypeDetailProduct> orderUseTypeDetailProductList = item.getSubItems();
            if (orderUseTypeDetailProductList != null && orderUseTypeDetailProductList.size() > 0) {

                for (OrderUseTypeDetailProduct orderUseTypeDetailProduct : orderUseTypeDetailProductList) {
                    this.allProductMap.put(item.getProductID() + item.getStockSatus() + orderUseTypeDetailProduct.getUseTypeKey(), orderUseTypeDetailProduct);
                }
            }
        }

        // Skipped when no ids were collected, so no empty stock request is sent.
        if(!needLoadProductIds.isEmpty())
            InterfaceGetMainWarehouseStock.getInstance().execute(needLoadProductIds);

        // Catalogue keyed by SKU. updateSelectedProduct looks newly picked products up here.
        mProductSkuAndProductEntityMap = new ProductV1Entity.Dao(getContext()).getAllSkuAndProductEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the keyboard hides, the total and rows are refreshed 200 ms later on the view's
        // queue. This is skipped if the fragment no longer has a view.
        SoftKeyboardUtils.addOnKeyboardHideListener(getActivity(),new WeakRunnable<ExchangeOrderFragment>(this){

            @Override
            public void run(@NonNull final ExchangeOrderFragment weakThis) {
                if(weakThis.getView() != null) {
                    weakThis.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            weakThis.totalOrderAmount();
                            weakThis.mSaleOrderProductListAdapter.refresh();
                        }
                    },200);
                }
            }
        });
        // Order matters: initView reads mProductSkuAndProductEntityMap, which initData fills.
        this.initData();
        return this.initView(inflater,container);
    }

    private Map<String, ProductV1Entity> mProductSkuAndProductEntityMap;

    private View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.vehicle_order_fragment, container, false);
        // The no-repeat wrappers route the scan, add and sort buttons to onClick.
        view.findViewById(R.id.btnScanCode).setOnClickListener(new OnNoRepeatClickListener(this));
        view.findViewById(R.id.btnAddProduct).setOnClickListener(new OnNoRepeatClickListener(this));
        edSearch = view.findViewById(R.id.edSearch);
        edSearch.setOnFocusChangeListener(this);
        edSearch.addTextChangedListener(mSearchTextWatcher);

        llTitle = (LinearLayout) view.findViewById(R.id.llTitle);
        btnSort = view.findViewById(R.id.btnSort);
        btnSort.setOnClickListener(new OnNoRepeatClickListener(this));
        btnSort.setText(TextUtils.getString(R.string.s1471));

        rlSearchResult = view.findViewById(R.id.rlSearchResult);
        ListView lvSearchResult = (ListView) view.findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(view.findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(this);
        // The search adapter receives a new list of every catalogue product and does the filtering
        // itself.
        mSearchResultAdapter = new SearchResultAdapter(getActivity(), new ArrayList<>(mProductSkuAndProductEntityMap.values()));
        lvSearchResult.setAdapter(mSearchResultAdapter);

        this.lvOrderList = (RecyclerListView) view.findViewById(R.id.new_lv_order_list);
        this.lvOrderList.setEmptyView(view.findViewById(R.id.ll_vehicle_empty));
        this.txvTotalAmount = (TextView) view.findViewById(R.id.txvTotalAmount);

        // Any scroll-state change hides the keyboard, so starting to drag the list closes it.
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
        // The adapter is created only here, after initView, so it is null until then. It gets the
        // same map, list and use types that the fragment mutates, and it reports row changes back
        // through the listener.
        this.mSaleOrderProductListAdapter = new OrderProductListAdapter(this.allProductMap, this.getActivity(), this.mOrderDetailProductEntityList, this.mUseTypeMap);
        this.mSaleOrderProductListAdapter.setOnInnerOrderListListener(this);
        this.lvOrderList.setAdapter(this.mSaleOrderProductListAdapter);

        // First total, computed once the adapter and saved rows are in place.
        this.totalOrderAmount();
    }

    @Override
    public void onClick(View v) {
        hideSoftKeyboard();
        int id = v.getId();
        if (id == R.id.btnScanCode) {
            QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);
        } else if (id == R.id.btnAddProduct) {
            // The picker runs in mode 4 with multi-status selling and mode 3 without. It receives
            // the current selection and returns its result under request code 10000.
            int selectMode = isCanSellMultiStockStatus ? 4 : 3;
            this.startActivityForResult(SelectProductActivity.getStartIntent(
                    this.getContext(),
                    this.getCustomerID(),
                    null,
                    mSelectedProductSkuAndStatusList,
                    selectMode,
                    this.getProductCustomerGroupIdDownloaded()), 10000);
        } else if (id == R.id.btnSort) {
            // The sort button's arrow points up while the popup is open, and both the dismiss and
            // the node listener set it back down. Both listeners are replaced on every click.
            Drawable drawableUp = getResources().getDrawable(R.drawable.ic_expand_up);
            //设置图片大小
            drawableUp.setBounds(0, 0, drawableUp.getMinimumWidth(), drawableUp.getMinimumHeight());
            //在图片后面

            btnSort.setCompoundDrawables(null, null, drawableUp, null);
            sortTreePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    Drawable drawableDown = getResources().getDrawable(R.drawable.ic_expand_down);
                    //设置图片大小
                    drawableDown.setBounds(0, 0, drawableDown.getMinimumWidth(), drawableDown.getMinimumHeight());
                    btnSort.setCompoundDrawables(null, null, drawableDown, null);
                }
            });
            sortTreePopupWindow.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<TreeNodeEntity>() {
                @Override
                public void onTreeNodeClick(TreeNodeEntity entity) {
                    // valueOfNoNull turns a null key into a string. Any key other than "01" or
                    // "02" changes no sort and only refreshes.
                    switch (TextUtils.valueOfNoNull(entity.getNodeKey())){
                        case "01":
                            Collections.sort(mOrderDetailProductEntityList, new TimestampComparator());
                            sortType = 0;
                            btnSort.setText(TextUtils.getString(R.string.s1471));
                            break;
                        case "02":
                            Collections.sort(mOrderDetailProductEntityList, new NameComparator());
                            sortType = 1;
                            btnSort.setText(TextUtils.getString(R.string.h1256));
                            break;
                    }
                    mSaleOrderProductListAdapter.refresh();
                    Drawable drawableDown = getResources().getDrawable(R.drawable.ic_expand_down);
                    //设置图片大小
                    drawableDown.setBounds(0, 0, drawableDown.getMinimumWidth(), drawableDown.getMinimumHeight());
                    btnSort.setCompoundDrawables(null, null, drawableDown, null);
                }
            });
            //弹出window
            sortTreePopupWindow.showAsDropDown(llTitle);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and missing data are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case INTENT_BAR_CODE_NUM:
                    String code = QrScanHelper.onResult(requestCode, resultCode, data);
                    this.onBarCodeScanned(TextUtils.valueOfNoNull(code));
                break;
                case 10000:
                    {
                        ArrayList<String> newSelectedProductSkuAndStatusList =  data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                        // With multi-status selling, the returned list is the full new selection,
                        // so rows missing from it are deleted, and a null list removes every row.
                        // Without it, the returned keys are merged into the current selection, so
                        // rows are only added, and a null or empty result changes nothing.
                        if(isCanSellMultiStockStatus){
                            this.updateSelectedProduct(newSelectedProductSkuAndStatusList);
                        }else{
                            if( newSelectedProductSkuAndStatusList != null && !newSelectedProductSkuAndStatusList.isEmpty()){
                                ArrayList<String> selectedProductSkuAndStatusList = new ArrayList<>(mSelectedProductSkuAndStatusList);
                                for(String newProduct : newSelectedProductSkuAndStatusList){
                                    if( !mSelectedProductSkuAndStatusList.contains(newProduct)){
                                        selectedProductSkuAndStatusList.add(newProduct);
                                    }
                                }
                                this.updateSelectedProduct(selectedProductSkuAndStatusList);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Makes the rows match the given keys. It deletes rows whose key is missing, adds rows for
     * keys not yet selected, then requests stock, clears the search and re-totals. Null counts as
     * an empty selection.
     */
    public void updateSelectedProduct(ArrayList<String> newProductSkuAndStatusList) {
        if(newProductSkuAndStatusList == null){
            newProductSkuAndStatusList = new ArrayList<>();
        }

        // Rows to drop are collected first because deleteProduct removes from
        // mOrderDetailProductEntityList, which must not change while it is being iterated.
        List<OrderDetailProductEntity> removeList = new ArrayList<>();
        for( OrderDetailProductEntity oldProduct : mOrderDetailProductEntityList){
            if(!newProductSkuAndStatusList.contains(oldProduct.getProductID() + oldProduct.getStockSatus())){
                removeList.add(oldProduct);
            }
        }
        for( OrderDetailProductEntity removeProduct : removeList){
            this.deleteProduct(removeProduct);
        }

        for( String newProduct: newProductSkuAndStatusList){
            if(!mSelectedProductSkuAndStatusList.contains(newProduct)){
                mSelectedProductSkuAndStatusList.add(newProduct);
                // The last two characters are the stock status and the rest is the SKU, e.g.
                // "P10001" gives SKU "P100" and status "01". A key shorter than two characters
                // throws here.
                String productSKU = newProduct.substring(0,newProduct.length()-2);
                String stockStatus = newProduct.substring(newProduct.length()-2);
                // The SKU must be present in mProductSkuAndProductEntityMap; otherwise entity is
                // null and the next line throws.
                ProductV1Entity entity = mProductSkuAndProductEntityMap.get(productSKU);
                needLoadProductIds.add(entity.getProductID());
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getBigProductID())){
                    needLoadProductIds.add(entity.getBigProductID());
                }
                this.addSellProduct(entity, stockStatus);
            }
        }

        // The request runs even when nothing was added. The loading flag stays set until the
        // receiver registered in initData clears it.
        InterfaceGetMainWarehouseStock.getInstance().execute(needLoadProductIds);
        this.mSaleOrderProductListAdapter.setLoadingMainStock(true);
        mSaleOrderProductListAdapter.refresh();
        rlSearchResult.setVisibility(View.GONE);
        // Setting null text runs the watcher, which keeps the result panel hidden.
        edSearch.setText(null);
        edSearch.clearFocus();
        totalOrderAmount();

    }

    /**
     * 搜索框有内容或搜索结果显示时先清空并隐藏，否则允许返回
     */
    @Override
    public boolean onBack() {
        // Returns true only when the box is empty and no results are shown. Otherwise this back
        // press is used up clearing them.
        if (edSearch.getText().toString().equals("") && rlSearchResult.getVisibility() == View.GONE) {
            return true;
        } else {
            edSearch.setText("");
            rlSearchResult.setVisibility(View.GONE);
            return false;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The result list is refreshed each time the box gains focus; losing focus does nothing.
        if( hasFocus ){
            if(mSearchResultAdapter != null) {
                mSearchResultAdapter.refresh();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        final ProductV1Entity orderProductEntity = mSearchResultAdapter.getItem(position);

        if(isCanSellMultiStockStatus){
            // With multi-status selling, the dialog chooses the status and calls
            // changeSelectedProduct with the whole selection.
            new SelectStockSatusDialog(getActivity(),orderProductEntity,mSelectedProductSkuAndStatusList, this );
        }else{
            // Without it, the status is always "01", and a product already in the order is
            // ignored.
            String productSkuAndStatus = orderProductEntity.getSKU()+"01";
            if (mSelectedProductSkuAndStatusList.contains(productSkuAndStatus)) {
                return;
            }
            mSelectedProductSkuAndStatusList.add(productSkuAndStatus);
            this.addSellProduct(orderProductEntity, "01");
            mSaleOrderProductListAdapter.refresh();
            edSearch.setText(null);
            edSearch.clearFocus();
            this.totalOrderAmount();
            rlSearchResult.setVisibility(View.GONE);
            edSearch.setText(null);
            edSearch.clearFocus();
        }
    }

    @Override
    public void onSave() {
        // The total is recomputed first so strTotalAmount is current; then the row list is handed
        // to the manager, where initData reads it back.
        this.totalOrderAmount();
        getStateManager(VehicleOrderManager.class).setExchangeDetailList(this.mOrderDetailProductEntityList);
    }

    /**
     * Over every row's sub items that pass isHadValidPriceAndNotGiftType, adds large count × large
     * price plus small count × small price, using MathUtils for each step. An empty list gives 0.
     * Example: large "2" at "10.50" and small "3" at "1.20" give 21.00 + 3.60 = 24.60.
     */
    @Override
    public void totalOrderAmount() {
        double BigAmount = 0;
        double BigProductAmount = 0;
        double smallProductAmount = 0;
        double smallprice = 0;
        for (OrderDetailProductEntity item : this.mOrderDetailProductEntityList) {
            if (item.getSubItems() != null && item.getSubItems().size() > 0) {

                List<OrderUseTypeDetailProduct> orderUseTypeDetailProductList = item.getSubItems();
                for (OrderUseTypeDetailProduct i : orderUseTypeDetailProductList) {
                    if(!i.isHadValidPriceAndNotGiftType()) continue;
                    // Each count is read twice: as an int to test that it is above zero, and as a
                    // double for the multiplication. Unparsable values default to 0.
                    int BigProductCount = Utils.obj2int(i.getBigProductCount(), 0);
                    //大箱数量
                    double BigCount = Utils.obj2double(i.getBigProductCount(), 0);
                    //大箱单价
                    double strBigPrice = Utils.obj2double(i.getBigProductPrice(), 0);
                    //小单位数量
                    int smallProductCount = Utils.obj2int(i.getProductCount(), 0);
                    smallProductAmount = Utils.obj2double(i.getProductCount(), 0);
                    double sumsmallAmount = Utils.obj2double(i.getProductPrice(), 0);
                    if (BigProductCount > 0) {
                        BigProductAmount = MathUtils.multiply(BigCount, strBigPrice);
                    } else {
                        BigProductAmount = 0;
                    }
                    if (smallProductCount > 0) {
                        smallprice = MathUtils.multiply(smallProductAmount, sumsmallAmount);
                    } else {
                        smallprice = 0;
                    }
                    BigAmount = MathUtils.add(BigAmount, MathUtils.add(BigProductAmount, smallprice));
                }
            }
        }
        // The running sum is formatted by NumberUtils.getPrice and shown directly.
        strTotalAmount = NumberUtils.getPrice(BigAmount);
        txvTotalAmount.setText(strTotalAmount);
    }
}
