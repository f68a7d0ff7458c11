/*
 * Manages the list of products a customer returns during a work step. It restores saved rows, lets
 * the user add rows from a product picker, from a barcode-filtered search list or from a
 * stock-status dialog, and totals their value. Three structures are kept in step:
 * mTempVehicleOrderEntityMap holds one row per product ID plus stock status, allProductMap holds
 * each row's use-type lines under product ID plus status plus use-type key, and mSearchResultMap
 * records which statuses each product already has. Adding or re-selecting rows rebuilds the shown
 * list and both lookup maps from mTempVehicleOrderEntityMap, then refreshes the adapter and
 * recomputes the total. initData must run before the adapters are built, and onSave hands the
 * return header and rows to the state manager.
 */
package net.fentalio.vsfa.v104v.work.return_sales;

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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.TimestampComparator;
import net.fentalio.vsfa.v003v.component.BasePopupWindow4Tree;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.ReturnSalesStockSatusDialog;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v003v.component.TreePopupWindow2;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v104v.work.order.InnerOrderListAdapter;
import net.fentalio.vsfa.v104v.work.sell.SellManager;
import net.fentalio.vsfa.v110v.vehicle.adapter.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleReturnSelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

/**
 * 退货数据页
 *
 */
public class ReturnSalesFragment extends WorkBaseScanFragment<ReturnSalesManager> implements View.OnClickListener,InnerOrderListAdapter.InnerOrderListListener, AdapterView.OnItemClickListener,ReturnSalesStockSatusDialog.OnProductStatusSelectedListener {
    //= 日志TAG =============================================================================================================
    private static final String TAG = "ReturnSalesFragment";
    //= Intent标识码 =========================================================================================================
    public static final int INTENT_ADDPRODUCT = 10000;
    /**
     * Request code for the barcode scan; onActivityResult passes its result through QrScanHelper
     * into the search box.
     */
    public final static int INTENT_BAR_CODE_NUM = 20000;
    /*记录订单中重复商品的状态值*/
    private final Map<String, OrderDetailProductEntity>
            mTempVehicleOrderEntityMap = new LinkedHashMap<>();
    /*记录订单中的商品及每种商品的金额情况和订货量*/
    private Map<String, OrderUseTypeDetailProduct> allProductMap = new HashMap<>();
    /*所有从订单中添加或是本有的商品*/
    private ArrayList<OrderDetailProductEntity> mReturnSalesEntityList = new ArrayList<>();
    // 排序方式标志
    private int sortType = 0;
    ;
    /**
     * Row adapter over mReturnSalesEntityList, allProductMap and ReturnSalesType, created in
     * onActivityCreated; the list-changing methods call refresh on it after each change, so they
     * rely on it being built by then.
     */
    private InnerOrderListAdapter mReturnSalesListAdapter;
    /**
     * 排序方式Entity
     */
    private List<TreeNodeEntity> sortKeyValueEntityList = new ArrayList<>();
    /**
     * Drop-down with the two sort choices, created in initData; its click and dismiss listeners
     * are set again on every press of the sort button.
     */
    private TreePopupWindow2<TreeNodeEntity> sortTreePopupWindow;
    /*搜索关键字结果*/
    private SearchResultAdapter mSearchResultAdapter;
    // 退货方式
    private Map<String, String> ReturnSalesType = new HashMap<>();
    // 订单总金额
    private String strTotalAmount = "";
    /**
     * Products that can be sold to this customer, loaded from the stock DAO in initData; the
     * search adapter filters this list.
     */
    private List<OrderProductEntity> mOrderProductEntityLists = new ArrayList<>();
    private RecyclerListView lvReturnSalesList;
    private EditText edSearch;
    private LinearLayout llTitle;
    private TextView btnSort, txvTotalAmount;
    private View rlSearchResult;
    private ListView lvSearchResult;
    private Button btnAddProduct;
    private ImageView btnScanCode;
    /**
     * Debounced search: blank or whitespace-only text hides the result panel, any other text shows
     * it and filters on the trimmed text. Only the after-text hook does any work.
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
    /*记录每种商品都有使用的状态键值对*/
    private Map<String, Map<String, Boolean>> mSearchResultMap = new HashMap<>();
    /*将拿到的订单中的数据填充到集合中。 旧数据/已存在的数据，优先级更高。*/
    public void addOrderDetailProductEntityList(ArrayList<OrderProductEntity> dataList) {
        // The incoming list is treated as the picker's full selection. Each key not yet held gets
        // a fresh row with one use-type line of key 01, is inserted at the head, the list is
        // re-sorted by sortType and scrolled to. Keys already held keep their existing row and
        // entered amounts, and held keys absent from the input are dropped below.
        try {
            Map<String, OrderProductEntity> orderProductEntityMap = new HashMap<>();
            for (OrderProductEntity entity : dataList) {
                // The row key is product ID followed by stock status, e.g. product "P1" with
                // status "02" gives "P102"; the other maps build on this key.
                orderProductEntityMap.put(entity.getProductID() + entity.getStockSatus(),entity);
                if (!this.mTempVehicleOrderEntityMap.containsKey(entity.getProductID() + entity.getStockSatus())) {
                    OrderDetailProductEntity detailEntity = OrderDetailProductEntity.newEntity(entity,entity.getStockSatus());
                    List<OrderUseTypeDetailProduct> newProductList = new ArrayList<>();
                    OrderUseTypeDetailProduct orderUseTypeDetailProduct = OrderUseTypeDetailProduct.newInstance("01","折现",entity);
                    newProductList.add(orderUseTypeDetailProduct);
                    detailEntity.setSubItems(newProductList);
                    mTempVehicleOrderEntityMap.put(entity.getProductID() + entity.getStockSatus(), detailEntity);
                    // Index 0 puts the new row first; sortType 0 then sorts with
                    // TimestampComparator and 1 with NameComparator, matching the sort menu's
                    // choices.
                    mReturnSalesEntityList.add(0, detailEntity);
                    if (sortType == 0){
                        Collections.sort(mReturnSalesEntityList,new TimestampComparator());
                    }
                    else if(sortType == 1) {
                        Collections.sort(mReturnSalesEntityList, new NameComparator());
                    }
                    mReturnSalesListAdapter.refresh();
                    int position = mReturnSalesEntityList.indexOf(detailEntity);
                    //表头的存在
                    int lastNumberPosition = position + 1;
                    // Because of the header, a row at list index 3 is scrolled to as view position
                    // 4.
                    lvReturnSalesList.smoothScrollToPosition(lastNumberPosition);
                }
            }
            // Walks the current list, which now also holds the rows just added, and removes from
            // the map every key the picker no longer returned, so deselected products disappear.
            for (OrderDetailProductEntity detailEntity : mReturnSalesEntityList) {
                if (!orderProductEntityMap.containsKey(detailEntity.getProductID() + detailEntity.getStockSatus())) {
                    mTempVehicleOrderEntityMap.remove(detailEntity.getProductID() + detailEntity.getStockSatus());
                }
            }
            // The list and both lookup maps are rebuilt from the map, so the final row order
            // follows mTempVehicleOrderEntityMap's insertion order.
            mReturnSalesEntityList.clear();
            allProductMap.clear();
            mSearchResultMap.clear();
            for (String  key : mTempVehicleOrderEntityMap.keySet()){
                OrderDetailProductEntity OrderDetailProductEntitys = mTempVehicleOrderEntityMap.get(key);
                mReturnSalesEntityList.add(OrderDetailProductEntitys);
                List<OrderUseTypeDetailProduct> orderUseTypeDetailProducts = mTempVehicleOrderEntityMap.get(key).getSubItems();
                if (orderUseTypeDetailProducts != null && orderUseTypeDetailProducts.size() > 0) {
                    for (OrderUseTypeDetailProduct orderUseTypeDetailProduct : orderUseTypeDetailProducts) {
                        // Line key appends the use-type key to the row key, e.g. "P102" with "01"
                        // gives "P10201"; the adapter receives this map.
                        allProductMap.put(key  + orderUseTypeDetailProduct.getUseTypeKey(), orderUseTypeDetailProduct);
                    }
                }
                // Marks this status as taken for the product, so the status dialog opened from the
                // search list knows which statuses already have rows.
                if (mSearchResultMap.containsKey(OrderDetailProductEntitys.getProductID())) {
                    mSearchResultMap.get(OrderDetailProductEntitys.getProductID()).put(OrderDetailProductEntitys.getStockSatus(), true);
                } else {
                    Map<String, Boolean> productMap = new HashMap<>();
                    productMap.put(OrderDetailProductEntitys.getStockSatus(), true);
                    mSearchResultMap.put(OrderDetailProductEntitys.getProductID(), productMap);
                }
            }
            mReturnSalesListAdapter.refresh();
            totalOrderAmount();
        } catch (Exception e) {
            e.printStackTrace();
            LogEx.i(TAG, e);
        }
    }

    /**
     * Removes one row: its lines are dropped from allProductMap for each use-type key in
     * ReturnSalesType, and the row leaves mTempVehicleOrderEntityMap so a later rebuild does not
     * bring it back. Only its status is unmarked in mSearchResultMap; the product's entry there
     * stays, possibly empty.
     */
    @Override
    public void deleteProduct(OrderDetailProductEntity entity) {
        mReturnSalesEntityList.remove(entity);
        for(String key :ReturnSalesType.keySet()){
            if(allProductMap.containsKey(entity.getProductID() + entity.getStockSatus() + key))
                allProductMap.remove(entity.getProductID() + entity.getStockSatus() + key);
        }
        mReturnSalesListAdapter.refresh();
        mTempVehicleOrderEntityMap.remove(entity.getProductID() + entity.getStockSatus());
        if (mSearchResultMap.containsKey(entity.getProductID())) {
            mSearchResultMap.get(entity.getProductID()).remove(entity.getStockSatus());
        }
        totalOrderAmount();
    }


    /**
     * Fills the use-type labels, the sort menu, the rows restored from the state manager and the
     * sale-product list. The adapters built in onCreateViewEx and onActivityCreated wrap these
     * collections, so this has to run first.
     */
    public void initData() {
        this.ReturnSalesType.put("01", "折现");
        this.ReturnSalesType.put("02", "折货");
        // Builds with this flag offer only use type 01.
        if (BuildConfig.IS_DEV_FOR_WeiLongCx) {
            this.ReturnSalesType.remove("02");
        }
        sortKeyValueEntityList.clear();
        {
            TreeNodeEntity treeNodeEntity = new TreeNodeEntity();
            treeNodeEntity.setNodeKey("02");
            treeNodeEntity.setNodeName("名称排序");
            sortKeyValueEntityList.add(treeNodeEntity);
        }
        {
            TreeNodeEntity treeNodeEntity = new TreeNodeEntity();
            treeNodeEntity.setNodeKey("01");
            treeNodeEntity.setNodeName("添加顺序排序");
            // Inserted at index 0 so add-order appears above name order in the menu.
            sortKeyValueEntityList.add(0, treeNodeEntity);
        }
        sortTreePopupWindow = new TreePopupWindow2<>(getActivity(), sortKeyValueEntityList);

        // A null or empty saved list gives an empty start; otherwise each restored row is
        // registered in the three maps under the same keys addOrderDetailProductEntityList uses.
        List<OrderDetailProductEntity> newList = getStateManager().getNewSmallList();
        //开始对本业务产生或恢复数据
        if (newList == null || newList.isEmpty()) {
            newList = new ArrayList<>();
        }
        mReturnSalesEntityList.clear();
        //当前状态
        mReturnSalesEntityList.addAll(newList);
        for (OrderDetailProductEntity rerturnSalesDetailProductEntity : mReturnSalesEntityList) {
            if(mSearchResultMap.containsKey(rerturnSalesDetailProductEntity.getProductID())) {
                mSearchResultMap.get(rerturnSalesDetailProductEntity.getProductID()).put(rerturnSalesDetailProductEntity.getStockSatus(), true);
            }else {
                Map<String, Boolean> productMap = new HashMap<>();
                productMap.put(rerturnSalesDetailProductEntity.getStockSatus(),true);
                mSearchResultMap.put(rerturnSalesDetailProductEntity.getProductID(),productMap);
            }

            List<OrderUseTypeDetailProduct> orderUseTypeDetailProducts = rerturnSalesDetailProductEntity.getSubItems();
            if (orderUseTypeDetailProducts != null && orderUseTypeDetailProducts.size() > 0) {
                for (OrderUseTypeDetailProduct orderUseTypeDetailProduct : orderUseTypeDetailProducts) {
                    allProductMap.put(rerturnSalesDetailProductEntity.getProductID() + rerturnSalesDetailProductEntity.getStockSatus() + orderUseTypeDetailProduct.getUseTypeKey(), orderUseTypeDetailProduct);
                }
            }
            // Restored rows use the product ID plus status key, so picker results and dialog
            // choices for the same product and status match them.
            mTempVehicleOrderEntityMap.put(rerturnSalesDetailProductEntity.getProductID() + rerturnSalesDetailProductEntity.getStockSatus(), rerturnSalesDetailProductEntity);
        }
        mOrderProductEntityLists.clear();
        List<StockProductEntity> saleDetailProductEntityList;
        // Sale products for this customer and product-customer group; each is converted to an
        // OrderProductEntity for the search list.
        saleDetailProductEntityList = new StockProductEntity.Dao(getActivity()).getAllSaleProductList(getCustomerID(),  getProductCustomerGroupIdDownloaded());

        for (StockProductEntity e : saleDetailProductEntityList) {
            OrderProductEntity orderProductEntity = OrderProductEntity.newEntity(e);
            mOrderProductEntityLists.add(orderProductEntity);
        }
    }

    /**
     * Runs after onCreateViewEx, so the list view and total text already exist and initData has
     * filled the list and maps this adapter shares. Price checking is turned off for return rows.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mReturnSalesListAdapter = new InnerOrderListAdapter(allProductMap, getActivity(), mReturnSalesEntityList,ReturnSalesType, false);
        mReturnSalesListAdapter.setOnInnerOrderListListener(this);
        mReturnSalesListAdapter.setNeedCheckPrice(false);
        lvReturnSalesList.setAdapter(mReturnSalesListAdapter);
        totalOrderAmount();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results or missing data are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        switch (requestCode) {
            case INTENT_BAR_CODE_NUM:
                onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(requestCode, resultCode, data)));
                break;
            case INTENT_ADDPRODUCT:
                // The picker returns its full selection under ProductData, the same extra
                // toSelectProduct fills when the picker is opened.
                ArrayList<OrderProductEntity> product = data.getParcelableArrayListExtra("ProductData");
                if(product != null)
                    addOrderDetailProductEntityList(product);
                break;
        }
    }

    /**
     * When search text is present or the result panel is shown, clears both and returns false;
     * returns true only when both are already clear.
     */
    @Override
    public boolean onBack() {
        if (!edSearch.getText().toString().equals("") || rlSearchResult.getVisibility() != View.GONE) {
            edSearch.setText("");
            rlSearchResult.setVisibility(View.GONE);
            return false;
        } else {
            return true;
        }
    }

    // 条码扫描结果返回法
    @Override
    public void onBarCodeScanned(@NonNull String code) {
        // 输入筛选商品信息
        this.edSearch.setText(code);
        // Setting the text fires the debounced search watcher, so a scanned code filters the
        // result list; the cursor is then placed at the end.
        edSearch.setSelection(edSearch.getText().toString().length());
    }

    /**
     * The keyboard is hidden first on every click; the three buttons are wrapped in
     * OnNoRepeatClickListener in onCreateViewEx.
     */
    @Override
    public void onClick(View view) {
        hideSoftKeyboard();
        switch (view.getId()) {
            // 条码扫描
            case R.id.btnScanCode:
                QrScanHelper.startForResult(ReturnSalesFragment.this, INTENT_BAR_CODE_NUM);
                break;
            // 列表上的增加商品按钮，打开更多/完整的商品选择列表
            case R.id.btnAddProduct:
                // Opens the picker with the customer, product group and current rows pre-selected;
                // the picker's result returns under INTENT_ADDPRODUCT.
                Intent intent = new Intent(getContext(), VehicleReturnSelectProductActivity.class);
                intent.putExtra("CustomerID",getCustomerID());
                intent.putExtra("产品客户组id", getProductCustomerGroupIdDownloaded());
                intent.putParcelableArrayListExtra("ProductData", toSelectProduct());
                startActivityForResult(intent,INTENT_ADDPRODUCT);
                break;
            // 排序
            case R.id.btnSort:
                // Shows an up arrow while the menu is open; both dismissing it and choosing an
                // entry restore the down arrow.
                Drawable drawableUp = getResources().getDrawable(
                        R.drawable.ic_expand_up);
                drawableUp.setBounds(0, 0, drawableUp.getMinimumWidth(),
                        drawableUp.getMinimumHeight());
                btnSort.setCompoundDrawables(null, null, drawableUp, null);
                sortTreePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        Drawable drawableDown = getResources().getDrawable(
                                R.drawable.ic_expand_down);

                        drawableDown.setBounds(0, 0,
                                drawableDown.getMinimumWidth(),
                                drawableDown.getMinimumHeight());
                        btnSort.setCompoundDrawables(null, null, drawableDown, null);
                    }
                });

                sortTreePopupWindow.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<TreeNodeEntity>() {
                    @Override
                    public void onTreeNodeClick(TreeNodeEntity node) {
                        // Key 01 sorts by time and sets sortType 0, key 02 sorts by name and sets
                        // sortType 1; addOrderDetailProductEntityList reads sortType when
                        // inserting rows. Any other key sorts nothing but still refreshes.
                        switch (TextUtils.valueOfNoNull(node.getNodeKey())) {
                            // 根据添加顺序排序
                            case "01":
                                Collections.sort(mReturnSalesEntityList,new TimestampComparator());
                                sortType = 0;
                                btnSort.setText(TextUtils.getString(R.string.s1471));
                                break;
                            // 根据商品名称排序
                            case "02":
                                Collections.sort(mReturnSalesEntityList, new NameComparator());
                                sortType = 1;
                                btnSort.setText(TextUtils.getString(R.string.h1256));
                                break;
                        }
                        mReturnSalesListAdapter.refresh();
                        Drawable drawableDown = getResources().getDrawable(
                                R.drawable.ic_expand_down);

                        drawableDown.setBounds(0, 0,
                                drawableDown.getMinimumWidth(),
                                drawableDown.getMinimumHeight());
                        btnSort.setCompoundDrawables(null, null, drawableDown, null);
                    }
                });
                sortTreePopupWindow.showAsDropDown(llTitle);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        {
            // When the soft keyboard hides, waits 200 ms, then recomputes the total and refreshes
            // the rows so amounts typed into rows are shown. The weak reference does not keep the
            // fragment alive, and a fragment without a view skips the work.
            SoftKeyboardUtils.addOnKeyboardHideListener(getActivity(), new WeakRunnable<ReturnSalesFragment>(this) {
                @Override
                public void run(@NonNull final ReturnSalesFragment weakThis) {
                    if (weakThis.getView() == null) return;
                    weakThis.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            weakThis.totalOrderAmount();
                            weakThis.mReturnSalesListAdapter.refresh();
                        }
                    }, 200);
                }
            });
        }
        // Runs before inflation because mSearchResultAdapter below wraps mOrderProductEntityLists,
        // which initData fills.
        this.initData();

        View view = inflater.inflate(R.layout.return_sales_fragment, container, false);
        this.btnScanCode = (ImageView) view.findViewById(R.id.btnScanCode);
        this.btnScanCode.setOnClickListener(new OnNoRepeatClickListener(this));
        this.btnAddProduct = (Button) view.findViewById(R.id.btnAddProduct);
        this.btnAddProduct.setOnClickListener(new OnNoRepeatClickListener(this));
        this.edSearch = (EditText) view.findViewById(R.id.edSearch);
        this.edSearch.addTextChangedListener(mSearchTextWatcher);
        this.llTitle = (LinearLayout) view.findViewById(R.id.llTitle);
        this.btnSort = (TextView) view.findViewById(R.id.btnSort);
        btnSort.setOnClickListener(new OnNoRepeatClickListener(this));
        btnSort.setText(TextUtils.getString(R.string.s1471));
        this.rlSearchResult = view.findViewById(R.id.rlSearchResult);
        this.lvSearchResult = (ListView) view.findViewById(R.id.lvSearchResult);
        this.lvSearchResult.setEmptyView(view.findViewById(R.id.ll_vehicle_search_empty));
        this.lvSearchResult.setOnItemClickListener(this);

        mSearchResultAdapter = new SearchResultAdapter(getActivity(),mOrderProductEntityLists);
        this.lvSearchResult.setAdapter(mSearchResultAdapter);

        this.lvReturnSalesList = (RecyclerListView) view.findViewById(R.id.new_lv_order_list);
        this.lvReturnSalesList.setEmptyView(view.findViewById(R.id.ll_vehicle_empty));
        this.txvTotalAmount = (TextView) view.findViewById(R.id.txvTotalAmount);
        // Scrolling the return list hides the keyboard.
        this.lvReturnSalesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        {
            // The checkbox shows the state manager's re-sales flag and writes each change back to
            // it.
            final CheckBox ckbReturn2Sales = (CheckBox) view.findViewById(R.id.ckbReturn2Sales);

            ckbReturn2Sales.setVisibility(View.VISIBLE);
            ckbReturn2Sales.setChecked(getStateManager().isEnableReSales());
            ckbReturn2Sales.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    getStateManager().setEnableReSales(isChecked);
                }
            });
        }
        return view;
    }

    /**
     * A tapped search result opens the status dialog with that product and its taken statuses from
     * mSearchResultMap, which is null for a product with no rows yet. The dialog's choice returns
     * through onProductStatusSelected.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        OrderProductEntity selectedProduct = mSearchResultAdapter.getItem(position);
        ReturnSalesStockSatusDialog dialog = new ReturnSalesStockSatusDialog(getActivity(), mSearchResultAdapter.getItem(position), mSearchResultMap.get(selectedProduct.getProductID()));
        dialog.setUseTypeChangeListener(this);
    }
    /**
     * When the page is left, a fixed notice is added once to the sale step's error list if this
     * page has rows or a saved list exists and the sale step already has data; a null error list
     * is replaced by a new one. The collection step is then told that this step's data may have
     * changed.
     */
    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        SellManager  sellManager = getStateManager(SellManager.class);
        if((!mReturnSalesEntityList.isEmpty() || getStateManager().getNewSmallList() != null) && !sellManager.getAlsoDataAndDetail().isEmpty()) {
            List<String> errors  = sellManager.getErrorList();
            if(errors == null){
                errors = new ArrayList<String>();
                errors.add("退货信息已修改，请前往销售单界面确认");
            }else if(!errors.contains("退货信息已修改，请前往销售单界面确认")){
                errors.add("退货信息已修改，请前往销售单界面确认");
            }
            sellManager.setErrorList(errors);
        }
        MakeCollectionsManager manager = getStateManager(MakeCollectionsManager.class);
        manager.whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
    }

    /**
     * Replaces the chosen product's rows with the dialog's rows: keys for statuses 01 to 04 are
     * removed, the returned rows are put in, then the list and both maps are rebuilt as in
     * addOrderDetailProductEntityList. Rows are inserted at index 0 here, so the list comes out in
     * reverse map order. Afterwards the search text is cleared and the panel hidden.
     */
    @Override
    public void onProductStatusSelected(OrderProductEntity entity,ArrayList<OrderDetailProductEntity> detailEnclosureEntityArrayList,ArrayList<OrderProductEntity> orderProductEntities) {
        try {
           mTempVehicleOrderEntityMap.remove(entity.getProductID() + "01");
           mTempVehicleOrderEntityMap.remove(entity.getProductID() + "02");
           mTempVehicleOrderEntityMap.remove(entity.getProductID() + "03");
            mTempVehicleOrderEntityMap.remove(entity.getProductID() + "04");
            for (OrderDetailProductEntity details : detailEnclosureEntityArrayList) {
                mTempVehicleOrderEntityMap.put(details.getProductID() + details.getStockSatus(),details);
            }

            mReturnSalesEntityList.clear();
            allProductMap.clear();
            mSearchResultMap.clear();
            for (String  key : mTempVehicleOrderEntityMap.keySet()){
                OrderDetailProductEntity orderDetailProductEntities = mTempVehicleOrderEntityMap.get(key);
                mReturnSalesEntityList.add(0,orderDetailProductEntities);
                List<OrderUseTypeDetailProduct> orderUseTypeDetailProducts = mTempVehicleOrderEntityMap.get(key).getSubItems();
                if (orderUseTypeDetailProducts != null && orderUseTypeDetailProducts.size() > 0) {
                    for (OrderUseTypeDetailProduct orderUseTypeDetailProduct : orderUseTypeDetailProducts) {
                        allProductMap.put(key + orderUseTypeDetailProduct.getUseTypeKey(), orderUseTypeDetailProduct);
                    }
                }
                if (mSearchResultMap.containsKey(orderDetailProductEntities.getProductID())) {
                    mSearchResultMap.get(orderDetailProductEntities.getProductID()).put(orderDetailProductEntities.getStockSatus(), true);
                } else {
                    Map<String, Boolean> productMap = new HashMap<>();
                    productMap.put(orderDetailProductEntities.getStockSatus(), true);
                    mSearchResultMap.put(orderDetailProductEntities.getProductID(), productMap);
                }
            }

            mReturnSalesListAdapter.refresh();
            totalOrderAmount();
            edSearch.setText("");
            this.rlSearchResult.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            LogEx.i(TAG, e);
        }
    }

    /**
     * Recomputes the total first, because the header's TotalSum is read from the total view.
     * Builds a sales-return header with a new random TID, a serial number and current clock times.
     * Approval and maker fields reuse the return's own account and the logged-in person. Rows are
     * sorted by name before the header and rows go to the state manager.
     */
    @Override
    public void onSave() {
        totalOrderAmount();
        // 创建销售退货单
        MS32_SalesReturnEntity returnSalesEntity = new MS32_SalesReturnEntity();
        returnSalesEntity.setIsDelete("0");
        returnSalesEntity.setTID(RandomUtils.getRrandomUUID());
        returnSalesEntity.setSalesReturnNO(VSfaConfig.getSerialNumber());
        returnSalesEntity.setReturnDate(VSfaInnerClock.getCurrentDateTime4DB());
        // 退货时间至秒
        returnSalesEntity.setReturnDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        returnSalesEntity.setAccountID(getAccountID());
        // 退货人员
        returnSalesEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        returnSalesEntity.setCustomerID(getCustomerID());
        returnSalesEntity.setCustomerName(getCustomerName());
        returnSalesEntity.setSalesAccountID(returnSalesEntity.getAccountID());
        returnSalesEntity.setSalesPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        returnSalesEntity.setStatus(CM01_LesseeCM.getDefaultStatus4Ms32());
        returnSalesEntity.setApprovalAccountID(returnSalesEntity.getAccountID());
        returnSalesEntity.setApprovalPersonID(returnSalesEntity.getPersonID());
        returnSalesEntity.setApprovalPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        returnSalesEntity.setApprovalDateTime(returnSalesEntity.getReturnDateTime());
        returnSalesEntity.setMakerAccountID(returnSalesEntity.getAccountID());
        returnSalesEntity.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        returnSalesEntity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        returnSalesEntity.setVisitID(getVisitRecordID());
        returnSalesEntity.setDeliveryTaskID(VSfaConfig.getDeliveryTaskID());
        returnSalesEntity.setVechileID(VSfaConfig.getVehicleID());
        returnSalesEntity.setNumberTypeKey("01");
        returnSalesEntity.setOrderType("01");
        returnSalesEntity.setRemark("");
        // totalOrderAmount writes the same formatted string to both the text and the tag; the tag
        // feeds TotalSum and the text feeds the state manager's total amount.
        returnSalesEntity.setTotalSum(NumberUtils.getPrice(txvTotalAmount.getTag().toString()));
        getStateManager().setID(returnSalesEntity.getTID());
        getStateManager().setCustomerID(getCustomerID());
        String totalAmount = NumberUtils.getPrice(txvTotalAmount.getText().toString());
        getStateManager().setTotalAmount(totalAmount);
        Collections.sort(mReturnSalesEntityList, new NameComparator());
        getStateManager().setNewDataAndList(returnSalesEntity, mReturnSalesEntityList);
    }
    /**
     * Converts each row into a selected OrderProductEntity carrying its stock status, so the
     * picker opens with the current rows checked; gives an empty list when there are no rows.
     */
    public ArrayList<OrderProductEntity> toSelectProduct(){
        ArrayList<OrderProductEntity> returnSalesProductEntities  = new ArrayList<>();
        if(!mReturnSalesEntityList.isEmpty()){
          for (OrderDetailProductEntity detailEntity : mReturnSalesEntityList ){
                OrderProductEntity entity = OrderProductEntity.newEntity(detailEntity);
                entity.setSelected(true);
                entity.setStockSatus(detailEntity.getStockSatus());
                returnSalesProductEntities.add(entity);
          }
        }
      return returnSalesProductEntities;
    }
    /**
     * Sums only lines with use type 01; other use types add nothing. Each line adds big count
     * times big price when the big count reads as an int above zero, plus count times unit price
     * when the count does; unreadable values count as 0. Example: big count 2 at 30 and count 3 at
     * 2.5 give 60 + 7.5 = 67.5. The formatted sum is written to both the text and the tag of
     * txvTotalAmount.
     */
    @Override
    public void totalOrderAmount() {
        double totalMoney = 0;
        for (OrderDetailProductEntity orderDetailProductEntity : mReturnSalesEntityList) {
            if (orderDetailProductEntity.getSubItems() == null || orderDetailProductEntity.getSubItems().isEmpty())
                continue;
            for (OrderUseTypeDetailProduct orderUseTypeDetailProduct : orderDetailProductEntity.getSubItems()) {
                if (!"01".equals(orderUseTypeDetailProduct.getUseTypeKey()))continue;
                totalMoney = MathUtils.add(totalMoney,
                        MathUtils.add(
                                (Utils.obj2int(orderUseTypeDetailProduct.getBigProductCount(), 0) > 0 ?
                                        MathUtils.multiply(Utils.obj2double(orderUseTypeDetailProduct.getBigProductCount(), 0), Utils.obj2double(orderUseTypeDetailProduct.getBigProductPrice(), 0))
                                        : 0),
                                (Utils.obj2int(orderUseTypeDetailProduct.getProductCount(), 0) > 0 ?
                                        MathUtils.multiply(Utils.obj2double(orderUseTypeDetailProduct.getProductCount(), 0), Utils.obj2double(orderUseTypeDetailProduct.getProductPrice(), 0))
                                        : 0)));
            }
        }
        strTotalAmount = NumberUtils.getPrice(totalMoney);
        txvTotalAmount.setText(strTotalAmount);
        txvTotalAmount.setTag(strTotalAmount);
    }
}
