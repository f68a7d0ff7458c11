/*
 * Edits the list of products a customer is returning during a work step, then hands it to
 * ReturnSalesManager on save. initData loads the saved rows and the customer's saleable catalogue,
 * and onActivityCreated binds the list adapter. Rows then change through the product-selection
 * activity, a scanned or typed search with a stock-status dialog, deletion and sorting.
 * mTempVehicleOrderEntityMap, keyed by product ID plus stock status, holds the rows; the list,
 * allProductMap and mSearchResultMap are rebuilt from it after each bulk change. totalOrderAmount
 * recomputes the displayed total that onSave later reads.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.TimestampComparator;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.ReturnSalesStockSatusDialog;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v003v.component.TreePopupWindow;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v008v.utils.KeyBordStateUtil;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.adapter.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleReturnSelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

public class ReturnSalesFragment extends WorkBaseFragment<ReturnSalesManager> implements View.OnClickListener, InnerOrderListAdapter.InnerOrderListListener, AdapterView.OnItemClickListener, ReturnSalesStockSatusDialog.UseTypeChangeListener {
    /**
     * Request code for the product-selection activity; onActivityResult only accepts its result
     * when resultCode is 2.
     */
    public static final int INTENT_ADDPRODUCT = 10000;
    /**
     * Request code for the QR scan, whose text is written into the search field.
     */
    public static final int INTENT_BAR_CODE_NUM = 20000;
    private static final String TAG = "ReturnSalesFragment";
    /**
     * Key is product ID concatenated with stock status, e.g. "P1" + "01" gives "P101". Insertion
     * order is kept, and the rebuild loops in addOrderDetailProductEntityList and useTypeChange
     * depend on it.
     */
    private final Map<String, OrderDetailProductEntity> mTempVehicleOrderEntityMap = new LinkedHashMap<>();
    private Button btnAddProduct;
    private TextView btnSort;
    private ImageView btnScanCode;
    private InnerOrderListAdapter mReturnSalesListAdapter;
    private SearchResultAdapter mSearchResultAdapter;
    /**
     * Keyed by product ID + stock status + use type key. The same instance is handed to the list
     * adapter, so it is cleared and refilled in place, never reassigned.
     */
    private Map<String, OrderUseTypeDetailProduct> allProductMap = new HashMap<>();
    private RecyclerListView lvReturnSalesList;
    private ListView lvSearchResult;
    private EditText edSearch;
    private View rlSearchResult;
    private KeyBordStateUtil keyBordStateUtil;
    /**
     * Backing list of the list adapter; it is only mutated in place (clear, add, sort), so changes
     * appear after mReturnSalesListAdapter.refresh().
     */
    private ArrayList<OrderDetailProductEntity> mReturnSalesEntityList = new ArrayList<>();
    private LinearLayout llTitle;
    /**
     * 0 sorts by TimestampComparator, 1 by NameComparator; set from the sort popup and reapplied
     * by the rebuild paths.
     */
    private int sortType = 0;
    private List<TreeNodeEntity> sortKeyValueEntityList = new ArrayList<>();
    /**
     * Use type key to label; deleteProduct walks these keys to rebuild the allProductMap keys it
     * must drop.
     */
    private Map<String, String> ReturnSalesType = new HashMap<>();
    private TreePopupWindow<TreeNodeEntity> sortTreePopupWindow;
    private TextView txvTotalAmount;
    private String strTotalAmount = "";
    private KeyBordStateUtil.onKeyBordStateListener mOnKeyBordStateListener = new KeyBordStateUtil.onKeyBordStateListener() {
        @Override
        public void onSoftKeyBoardShow(int height) {

        }

        @Override
        public void onSoftKeyBoardHide() {
            // Runs 200 ms after the keyboard hides, recomputing the total and redrawing rows; the
            // getView check skips it once the fragment has no view.
            if (getView() != null) {
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        totalOrderAmount();
                        mReturnSalesListAdapter.refresh();
                    }
                }, 200);
            }
        }
    };
    /**
     * 获取本地原始数据
     */
    private List<OrderProductEntity> mOrderProductEntityLists = new ArrayList<>();
    /**
     * Debounced watcher: blank or whitespace-only text hides the result pane, any other text shows
     * it and filters the catalogue by the trimmed text.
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
     * Merges the selection returned by the product-selection activity. Keys not yet present get a
     * new row with one use type "01" sub item, and rows already present keep their entity, so
     * edited counts survive. Rows missing from the selection are then dropped from the map, and
     * the list, allProductMap and mSearchResultMap are rebuilt from the map.
     */
    public void addOrderDetailProductEntityList(ArrayList<OrderProductEntity> orderProductList) {
        try {
            Map<String, Object> selectedProductKeyList = new HashMap<>();//选中的产品
            for (OrderProductEntity orderProductEntity : orderProductList) {
                // Records every returned key so the second pass can tell which existing rows were
                // deselected.
                selectedProductKeyList.put(orderProductEntity.getProductID() + orderProductEntity.getStockSatus(), orderProductEntity);
                OrderDetailProductEntity newEntity = null;
                if (!mTempVehicleOrderEntityMap.containsKey(orderProductEntity.getProductID() + orderProductEntity.getStockSatus())) {//新增
                    newEntity = OrderDetailProductEntity.newEntity(orderProductEntity, orderProductEntity.getStockSatus());
                    List<OrderUseTypeDetailProduct> subItems = new ArrayList<>();
                    subItems.add(OrderUseTypeDetailProduct.newInstance("01", "折现", orderProductEntity));
                    newEntity.setSubItems(subItems);
                    mTempVehicleOrderEntityMap.put(orderProductEntity.getProductID() + orderProductEntity.getStockSatus(), newEntity);
                    // The list is sorted and refreshed at once so the new row can be scrolled to;
                    // its index is read after sorting because sorting moves it.
                    mReturnSalesEntityList.add(0, newEntity);
                    switch (sortType) {
                        case 0:
                            Collections.sort(mReturnSalesEntityList, new TimestampComparator());
                            break;
                        case 1:
                            Collections.sort(mReturnSalesEntityList, new NameComparator());
                            break;
                    }
                    mReturnSalesListAdapter.refresh();
                    int positionInList = mReturnSalesEntityList.indexOf(newEntity);
                    lvReturnSalesList.smoothScrollToPosition(positionInList + 1);
                }
            }
            //移除未选中的产品
            for (OrderDetailProductEntity orderDetailProductEntity : mReturnSalesEntityList) {
                if (!selectedProductKeyList.containsKey(orderDetailProductEntity.getProductID() + orderDetailProductEntity.getStockSatus())) {//未选中，需要删除
                    mTempVehicleOrderEntityMap.remove(orderDetailProductEntity.getProductID() + orderDetailProductEntity.getStockSatus());
                }
            }
            // The derived collections are emptied and refilled from the map so none of them keeps
            // a row the map no longer has.
            mReturnSalesEntityList.clear();
            allProductMap.clear();
            mSearchResultMap.clear();
            // The rebuilt list follows the map's insertion order, then the chosen sort.
            for (String key : mTempVehicleOrderEntityMap.keySet()) {
                OrderDetailProductEntity orderDetailProductEntity = mTempVehicleOrderEntityMap.get(key);
                mReturnSalesEntityList.add(orderDetailProductEntity);
                //当前列表的产品名称
                for (OrderUseTypeDetailProduct orderUseTypeDetailProduct : mTempVehicleOrderEntityMap.get(key).getSubItems()) {
                    allProductMap.put(key + orderUseTypeDetailProduct.getUseTypeKey(), orderUseTypeDetailProduct);
                }
                //记录有几种类型的产品
                if (mSearchResultMap.containsKey(orderDetailProductEntity.getProductID())) {
                    Map<String, Boolean> stringObjectHashMap = mSearchResultMap.get(orderDetailProductEntity.getProductID());
                    stringObjectHashMap.put(orderDetailProductEntity.getStockSatus(), true);
                } else {
                    Map<String, Boolean> stringObjectHashMap = new HashMap<>();
                    stringObjectHashMap.put(orderDetailProductEntity.getStockSatus(), true);
                    mSearchResultMap.put(orderDetailProductEntity.getProductID(), stringObjectHashMap);
                }
            }
            // Applied after the rebuild because the rebuilt list starts in map order.
            switch (sortType) {
                case 0:
                    Collections.sort(mReturnSalesEntityList, new TimestampComparator());
                    break;
                case 1:
                    Collections.sort(mReturnSalesEntityList, new NameComparator());
                    break;
            }
            mReturnSalesListAdapter.refresh();
            totalOrderAmount();
        } catch (Exception e) {
            e.printStackTrace();
            LogEx.i(TAG, e);
        }
    }

    /**
     * 删除选择的商品
     */
    @Override
    public void deleteProduct(OrderDetailProductEntity entity) {
        mReturnSalesEntityList.remove(entity);
        // Builds keys in the allProductMap format, e.g. product P1, status 01, use type 02 gives
        // "P10102", for each use type key in ReturnSalesType.
        for (String key :
                ReturnSalesType.keySet()) {
            //移除当前列表的产品名称
            if (allProductMap.containsKey(entity.getProductID() + entity.getStockSatus() + key)) {
                allProductMap.remove(entity.getProductID() + entity.getStockSatus() + key);
            }
        }
        mReturnSalesListAdapter.refresh();
        //移除选中产品
        mTempVehicleOrderEntityMap.remove(entity.getProductID() + entity.getStockSatus());
        //移除搜索页的选中状态
        if (mSearchResultMap.containsKey(entity.getProductID())) {
            // Only the status entry is removed; the product's inner map stays, possibly empty.
            Map<String, Boolean> searchResultSub = mSearchResultMap.get(entity.getProductID());
            searchResultSub.remove(entity.getStockSatus());
        }
        totalOrderAmount();
    }

    /**
     * Called from onCreateView before the layout is inflated, so it touches only data. It builds
     * the sort options, loads the rows saved in ReturnSalesManager into the list and the three
     * maps, and loads the product catalogue for search.
     */
    public void initData() {
        //退货类型
        ReturnSalesType.put("01", "折现");
        ReturnSalesType.put("02", "折货");

        TreeNodeEntity sortEntity2 = new TreeNodeEntity();
        sortEntity2.setNodeKey("02");
        sortEntity2.setNodeName("名称排序");
        sortKeyValueEntityList.add(sortEntity2);
        TreeNodeEntity sortEntity1 = new TreeNodeEntity();
        sortEntity1.setNodeKey("01");
        sortEntity1.setNodeName("添加顺序排序");
        // The "01" option is inserted at index 0 so it is listed first; the keys match the
        // onTreeNodeClick switch.
        sortKeyValueEntityList.add(0, sortEntity1);
        sortTreePopupWindow = new TreePopupWindow<>(getActivity(), sortKeyValueEntityList);
        //获取需要编辑的数据
        List<OrderDetailProductEntity> newSmallList = ((ReturnSalesManager) getStateManager()).getNewSmallList();
        // A null or empty saved list becomes an empty list, leaving every map empty.
        if (newSmallList == null || newSmallList.isEmpty()) {
            newSmallList = new ArrayList<>();
        }
        mReturnSalesEntityList.clear();
        mReturnSalesEntityList.addAll(newSmallList);
        //记录有几种类型的产品
        for (OrderDetailProductEntity orderDetailProductEntity :
                mReturnSalesEntityList) {
            if (mSearchResultMap.containsKey(orderDetailProductEntity.getProductID())) {
                Map<String, Boolean> stringObjectHashMap = mSearchResultMap.get(orderDetailProductEntity.getProductID());
                stringObjectHashMap.put(orderDetailProductEntity.getStockSatus(), true);
            } else {
                Map<String, Boolean> stringObjectHashMap = new HashMap<>();
                stringObjectHashMap.put(orderDetailProductEntity.getStockSatus(), true);
                mSearchResultMap.put(orderDetailProductEntity.getProductID(), stringObjectHashMap);
            }
            //当前列表的产品名称
            for (OrderUseTypeDetailProduct orderUseTypeDetailProduct : orderDetailProductEntity.getSubItems()) {
                allProductMap.put(orderDetailProductEntity.getProductID() + orderDetailProductEntity.getStockSatus() + orderUseTypeDetailProduct.getUseTypeKey(), orderUseTypeDetailProduct);
            }
            // Filled in list order, so later rebuilds from the map start from the saved row order.
            mTempVehicleOrderEntityMap.put(orderDetailProductEntity.getProductID() + orderDetailProductEntity.getStockSatus(), orderDetailProductEntity);
        }

        //获取集合
        List<StockProductEntity> ProductList = new StockProductEntity.Dao(getActivity()).getAllSaleProductList(getCustomerID(),getProductCustomerGroupdIDownloaded());
        for (StockProductEntity stockProductEntity : ProductList) {
            OrderProductEntity newEntity = OrderProductEntity.newEntity(stockProductEntity);
            mOrderProductEntityLists.add(newEntity);
        }


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in initData because it needs lvReturnSalesList, which exists
        // only after onCreateView. It shares allProductMap, the row list and ReturnSalesType with
        // this fragment.
        mReturnSalesListAdapter = new InnerOrderListAdapter(allProductMap, getActivity(), mReturnSalesEntityList, ReturnSalesType, false);
        mReturnSalesListAdapter.setOnInnerOrderListListener(this);
        mReturnSalesListAdapter.setNeedCheckPrice(false);
        lvReturnSalesList.setAdapter(mReturnSalesListAdapter);
        // Shows the total for the rows loaded in initData.
        totalOrderAmount();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored for both request codes.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case INTENT_ADDPRODUCT:
                // Only resultCode 2 counts as a confirmed selection; the list is replaced with
                // exactly the returned products.
                if (resultCode == 2) {
                    ArrayList<OrderProductEntity> productList = data.getParcelableArrayListExtra("ProductData");
                    if (productList != null) {
                        addOrderDetailProductEntityList(productList);
                    }
                }
                break;
            case INTENT_BAR_CODE_NUM:
                // Setting the text fires the search watcher, so the scanned code filters the
                // catalogue; the cursor is then moved to the end.
                edSearch.setText(QrScanHelper.onResult(requestCode, resultCode, data));
                edSearch.setSelection(edSearch.getText().toString().length());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onBack() {
        // Returns true only when no search is active. Otherwise it clears the field, hides the
        // results and returns false, so one back press just ends the search.
        if (edSearch.getText().toString().equals("") && rlSearchResult.getVisibility() == View.GONE) {
            return true;
        } else {
            edSearch.setText("");
            rlSearchResult.setVisibility(View.GONE);
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        hideSoftKeyboard();
        switch (v.getId()) {
            case R.id.btnSort:
                // Swaps the arrow icon while the popup is open; setCompoundDrawables draws nothing
                // without explicit bounds, hence setBounds.
                Drawable drawable = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_in);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                btnSort.setCompoundDrawables(null, null, drawable, null);
                // Both listeners are set again on each click, replacing the previous ones.
                sortTreePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        Drawable srotDrawable = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_out);
                        srotDrawable.setBounds(0, 0, srotDrawable.getMinimumWidth(), srotDrawable.getMinimumHeight());
                        btnSort.setCompoundDrawables(null, null, srotDrawable, null);
                    }
                });
                sortTreePopupWindow.setOnTreeNodeClickListener(new TreePopupWindow.OnTreeNodeClickListener<TreeNodeEntity>() {
                    @Override
                    public void onTreeNodeClick(TreeNodeEntity treeNodeEntity) {
                        // Node key "01" maps to sortType 0 (timestamp) and "02" to sortType 1
                        // (name), matching the options built in initData.
                        switch (TextUtils.valueOfNoNull(treeNodeEntity.getNodeKey())) {
                            case "01"://添加排序
                                Collections.sort(mReturnSalesEntityList, new TimestampComparator());
                                sortType = 0;
                                btnSort.setText("添加顺序排序");
                                break;
                            case "02"://产品名称排序
                                Collections.sort(mReturnSalesEntityList, new NameComparator());
                                sortType = 1;
                                btnSort.setText("名称排序");
                                break;
                        }
                        mReturnSalesListAdapter.refresh();
                        Drawable srotDrawable = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_out);
                        srotDrawable.setBounds(0, 0, srotDrawable.getMinimumWidth(), srotDrawable.getMinimumHeight());
                        btnSort.setCompoundDrawables(null, null, srotDrawable, null);
                    }
                });
                sortTreePopupWindow.showAsDropDown(llTitle);
                break;
            case R.id.btn_scan_code:
                QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);
                break;
            case R.id.btn_add_product:
                // Current rows go along as preselected products via toSelectProduct; the
                // activity's answer comes back through onActivityResult under INTENT_ADDPRODUCT.
                Intent intent = new Intent(getContext(), VehicleReturnSelectProductActivity.class);
                intent.putExtra("CustomerID", getCustomerID());
                intent.putExtra("产品客户组id", getProductCustomerGroupdIDownloaded());
                intent.putExtra("isScan", false);
                intent.putParcelableArrayListExtra("ProductData", toSelectProduct());
                startActivityForResult(intent, INTENT_ADDPRODUCT);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        keyBordStateUtil = new KeyBordStateUtil(getActivity());//获取键盘状态监听类对象
        keyBordStateUtil.addOnKeyBordStateListener(mOnKeyBordStateListener);
        // Must run before the search adapter below is built, because it fills
        // mOrderProductEntityLists.
        initData();
        View convertView = inflater.inflate(R.layout.vehicle_order_fragment, container, false);
        btnScanCode = convertView.findViewById(R.id.btn_scan_code);
        btnScanCode.setOnClickListener(this);
        btnAddProduct = convertView.findViewById(R.id.btn_add_product);
        btnAddProduct.setOnClickListener(this);
        edSearch = convertView.findViewById(R.id.edSearch);
        edSearch.addTextChangedListener(mSearchTextWatcher);
        llTitle = convertView.findViewById(R.id.llTitle);
        btnSort = convertView.findViewById(R.id.btnSort);
        btnSort.setOnClickListener(this);
        btnSort.setText("添加顺序排序");

        rlSearchResult = convertView.findViewById(R.id.rlSearchResult);
        lvSearchResult = convertView.findViewById(R.id.lvSearchResult);
        //设置lv的空数据type
        lvSearchResult.setEmptyView(convertView.findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(this);

        mSearchResultAdapter = new SearchResultAdapter(getActivity(), mOrderProductEntityLists);
        lvSearchResult.setAdapter(mSearchResultAdapter);
        lvReturnSalesList = convertView.findViewById(R.id.new_lv_order_list);
        lvReturnSalesList.setEmptyView(convertView.findViewById(R.id.ll_vehicle_empty));
        txvTotalAmount = convertView.findViewById(R.id.txvTotalAmount);
        // A scroll state change hides the keyboard, which through mOnKeyBordStateListener also
        // recomputes the total.
        lvReturnSalesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        return convertView;
    }

    /**
     * Looks up the tapped catalogue product and passes the dialog that product's stock statuses
     * from mSearchResultMap (null when the product has no row). This fragment is registered as
     * listener, so the dialog's result arrives in useTypeChange.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        OrderProductEntity productEntity = mSearchResultAdapter.getItem(position);
        ReturnSalesStockSatusDialog returnSalesStockSatusDialog = new ReturnSalesStockSatusDialog(getActivity(), mSearchResultAdapter.getItem(position), mSearchResultMap.get(productEntity.getProductID()));
        returnSalesStockSatusDialog.setUseTypeChangeListener(this);
    }

    //初始化搜索结果集合所中相同产品不同类型的是否选中状态
    private Map<String, Map<String, Boolean>> mSearchResultMap = new HashMap<>();

    /**
     * When rows exist or a saved list exists in the manager, and SellManager already holds sale
     * data, adds the fixed prompt to SellManager's error list once, checked with contains.
     * MakeCollectionsManager is notified in every case.
     */
    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        SellManager sellManager = getStateManager(SellManager.class);
        if (!mReturnSalesEntityList.isEmpty() || ((ReturnSalesManager) getStateManager()).getNewSmallList() != null) {//退货数据可能已修改
            if (!sellManager.getAlsoDataAndDetail().isEmpty()) {
                List<String> errorList = sellManager.getErrorList();
                // A null error list is replaced by a new list holding just the prompt.
                if (errorList == null) {
                    errorList = new ArrayList<>();
                    errorList.add("退货信息已修改，请前往销售单界面确认");
                } else {
                    if (!errorList.contains("退货信息已修改，请前往销售单界面确认"))
                        errorList.add("退货信息已修改，请前往销售单界面确认");
                }
                sellManager.setErrorList(errorList);
            }
        }
        ((MakeCollectionsManager) getStateManager(MakeCollectionsManager.class)).whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
    }

    /**
     * Packs the rows into a ReturnSalesEntity_MS32 header plus the row list for
     * ReturnSalesManager. The total is recomputed first so the amount view's text and tag are
     * current. A new TID is generated on every call and also set as the manager's ID. Approval and
     * maker fields reuse the logged-in account and person.
     */
    @Override
    public void onSave() {
        totalOrderAmount();
        ReturnSalesEntity_MS32 orderEntity = new ReturnSalesEntity_MS32();
        //封装订单主数据
        orderEntity.setIsDelete("0");
        orderEntity.setTID(RandomUtils.getRrandomUUID());
        orderEntity.setSalesReturnNO(VSfaConfig.getSerialNumber());
        orderEntity.setReturnDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        orderEntity.setReturnTypeKey(null);
        orderEntity.setAccountID(getAccountID());
        orderEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        orderEntity.setCustomerID(getCustomerID());
        orderEntity.setCustomerName(getCustomerName());
        orderEntity.setSalesAccountID(orderEntity.getAccountID());
        orderEntity.setSalesPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        orderEntity.setStauts("1");
        orderEntity.setApprovalAccountID(orderEntity.getAccountID());
        orderEntity.setApprovalPersonID(orderEntity.getPersonID());
        orderEntity.setApprovalPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        orderEntity.setApprovalDateTime(orderEntity.getReturnDateTime());
        orderEntity.setMakerAccountID(orderEntity.getAccountID());
        orderEntity.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        orderEntity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        orderEntity.setVisitID(getVisitRecordID());
        orderEntity.setDeliveryTaskID(VSfaConfig.getDeliveryTaskID());
        orderEntity.setVechileID(VSfaConfig.getVehicleID(getActivity()));
        orderEntity.setNumberTypeKey("01");
        orderEntity.setRemark("");
        // The tag and the text hold the same string, both set by totalOrderAmount above.
        orderEntity.setTotalSum(NumberUtils.getPrice(txvTotalAmount.getTag().toString()));
        getStateManager().setID(orderEntity.getTID());
        //封装回传数据
        getStateManager().setCustomerID(getCustomerID());
        String returnTotalAmount = NumberUtils.getPrice(txvTotalAmount.getText().toString());
        getStateManager().setTotalAmount(returnTotalAmount);
        //将商品列表数据按照名称排序
        Collections.sort(mReturnSalesEntityList, new NameComparator());
        ((ReturnSalesManager) getStateManager()).setNewDataAndList(orderEntity, mReturnSalesEntityList);
    }


    /**
     * 跳转到选择商品界面，返回保存的商品集合
     */
    public ArrayList<OrderProductEntity> toSelectProduct() {
        ArrayList<OrderProductEntity> returnOrderProductEntityArrayList = new ArrayList<>();
        if (!mReturnSalesEntityList.isEmpty()) {
            for (OrderDetailProductEntity orderDetailProductEntity : mReturnSalesEntityList) {
                OrderProductEntity orderProductEntity = OrderProductEntity.newEntity(orderDetailProductEntity);
                orderProductEntity.setSelected(true);
                orderProductEntity.setStockSatus(orderDetailProductEntity.getStockSatus());
                returnOrderProductEntityArrayList.add(orderProductEntity);
            }
        }
        return returnOrderProductEntityArrayList;
    }

    /**
     * Adds up only sub items with use type "01". Each part counts only when its count parses to an
     * int above zero: big count × big price plus small count × small price. Example: big 2 × 30.5
     * = 61 and small 3 × 1.2 = 3.6, giving 64.6 for that sub item, formatted with
     * NumberUtils.getPrice.
     */
    @Override
    public void totalOrderAmount() {
        double returnAmount = 0;
        for (OrderDetailProductEntity orderDetailProductEntity : mReturnSalesEntityList) {
            for (OrderUseTypeDetailProduct orderUseTypeDetailProduct : orderDetailProductEntity.getSubItems()) {
                if ("01".equals(orderUseTypeDetailProduct.getUseTypeKey())) {
                    double returnBigProductAmount = 0;
                    double returnSmallProductAmount = 0;
                    if (Utils.obj2int(orderUseTypeDetailProduct.getBigProductCount(), 0) > 0) {
                        returnBigProductAmount = MathUtils.multiply(Utils.obj2double(orderUseTypeDetailProduct.getBigProductCount(), 0.0), Utils.obj2double(orderUseTypeDetailProduct.getBigProductPrice(), 0.0));
                    }
                    if (Utils.obj2int(orderUseTypeDetailProduct.getProductCount(), 0) > 0) {
                        returnSmallProductAmount = MathUtils.multiply(Utils.obj2double(orderUseTypeDetailProduct.getProductCount(), 0.0), Utils.obj2double(orderUseTypeDetailProduct.getProductPrice(), 0.0));
                    }
                    returnAmount = MathUtils.add(returnAmount, MathUtils.add(returnBigProductAmount, returnSmallProductAmount));
                }
            }
        }
        // The same string goes into the text and the tag; onSave reads both.
        strTotalAmount = NumberUtils.getPrice(returnAmount);
        txvTotalAmount.setText(strTotalAmount);
        txvTotalAmount.setTag(strTotalAmount);
    }

    /**
     * 类型切换监听返回类型的集合
     */
    @Override
    public void useTypeChange(OrderProductEntity returnOrderProductEntity, ArrayList<OrderDetailProductEntity> orderDetailProductEntities, ArrayList<OrderProductEntity> orderProductEntityArrayList) {
        try {
            // Removing before re-putting also drops statuses deselected in the dialog, since only
            // the returned entities are added again.
            mTempVehicleOrderEntityMap.remove(returnOrderProductEntity.getProductID() + "01");
            mTempVehicleOrderEntityMap.remove(returnOrderProductEntity.getProductID() + "02");
            mTempVehicleOrderEntityMap.remove(returnOrderProductEntity.getProductID() + "03");
            mTempVehicleOrderEntityMap.remove(returnOrderProductEntity.getProductID() + "04");
            for (OrderDetailProductEntity orderDetailProductEntity : orderDetailProductEntities) {
                mTempVehicleOrderEntityMap.put(orderDetailProductEntity.getProductID() + orderDetailProductEntity.getStockSatus(), orderDetailProductEntity);
            }
            mReturnSalesEntityList.clear();
            allProductMap.clear();
            mSearchResultMap.clear();
            for (String key : mTempVehicleOrderEntityMap.keySet()) {
                OrderDetailProductEntity orderDetailProductEntity = mTempVehicleOrderEntityMap.get(key);
                // Inserting at index 0 reverses the map order, so entries re-added above end up at
                // the top of the list unless name sort is active.
                mReturnSalesEntityList.add(0, orderDetailProductEntity);
                //当前列表的产品名称
                for (OrderUseTypeDetailProduct orderUseTypeDetailProduct : mTempVehicleOrderEntityMap.get(key).getSubItems()) {
                    allProductMap.put(key + orderUseTypeDetailProduct.getUseTypeKey(), orderUseTypeDetailProduct);
                }
                //记录有几种类型的产品
                if (mSearchResultMap.containsKey(orderDetailProductEntity.getProductID())) {
                    Map<String, Boolean> stringObjectHashMap = mSearchResultMap.get(orderDetailProductEntity.getProductID());
                    stringObjectHashMap.put(orderDetailProductEntity.getStockSatus(), true);
                } else {
                    Map<String, Boolean> stringObjectHashMap = new HashMap<>();
                    stringObjectHashMap.put(orderDetailProductEntity.getStockSatus(), true);
                    mSearchResultMap.put(orderDetailProductEntity.getProductID(), stringObjectHashMap);
                }
            }
            // Only name sort is reapplied here; for sortType 0 the reversed map order is kept.
            if (sortType == 1) {
                Collections.sort(mReturnSalesEntityList, new NameComparator());
            }
            mReturnSalesListAdapter.refresh();
            totalOrderAmount();
            // Clearing the field also fires the watcher, which hides the result pane as well.
            edSearch.setText("");
            rlSearchResult.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            LogEx.i(TAG, e);
        }
    }

}
