/*
 * Edits a vehicle sales order, which can be a new one or an existing one, and sends it to the
 * server. onCreate reads the arguments and calls initData, which loads customer pricing and the
 * SKU→product map and seeds the shared line list from any existing order. onCreateViewEx builds
 * the views, and onActivityCreated wires two adapters over the same list: mAdapter displays the
 * rows and mSaleOrderProductListAdapter draws them and reports changes. Products enter through
 * text search, barcode scan, the SelectProductActivity picker or the stock-status dialog. Each
 * path ends in addSellProduct and a refresh and re-total. The btnRight click posts the flattened
 * details to CreateOrder when mOrderID is blank and to UpdateOrder otherwise.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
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

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v002v.entity.AsyncBaseEntity;
import net.fentalio.vsfa.v002v.entity.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.RequestLoadBill;
import net.fentalio.vsfa.v002v.entity.TimestampComparator;
import net.fentalio.vsfa.v002v.entity.VehicleOrdersProductEntity;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v003v.component.TreePopupWindow;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v008v.utils.KeyBordStateUtil;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.OrderProductListAdapter;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v002v.entity.ProductV1Entity;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog;
import net.fentalio.vsfa.v110v.vehicle.stock.GetMainWarehouseProductInterface;

public class VehicleOrderModifyFragment extends VSfaBaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        View.OnFocusChangeListener,
        SelectStockSatusDialog.UseTypeChangeListener,
        OrderProductListAdapter.InnerOrderListListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
     * picker result from a scan result.
     */
    public static final int INTENT_ADD_PRODUCT = 10000;
    public static final int INTENT_BAR_CODE_NUM = 20000;
    private static final String TAG = VehicleOrderModifyFragment.class.getSimpleName();
    /**
     * Read once when the fragment is built. When true, a product can sit on the order under
     * several stock statuses, picked through SelectStockSatusDialog. When false, search adds it
     * only under status "01".
     */
    public final boolean isCanSaleMultiStockSatus = CM01_LesseeCM.isCanSaleMultiStockSatus();//是否允许销售多种库存类型的商品
    /**
     * Backing list shared by both adapters. It is changed in place by add, delete and sort, so a
     * refresh is enough for the adapters to see changes and the list must never be reassigned.
     */
    private final ArrayList<OrderDetailProductEntity> mOrderDetailProductEntityList = new ArrayList<>();
    /**
     * Details passed in through the arguments; initData copies them into
     * mOrderDetailProductEntityList.
     */
    private List<OrderDetailProductEntity> mOrderDetailsEntities;
    private OrderProductListAdapter mSaleOrderProductListAdapter;
    private TextView txvTotalAmount;
    /**
     * Maps productID + stockSatus + useTypeKey to its use-type subitem, and is handed to
     * OrderProductListAdapter. Example: product "P1", status "01", use type "01" gives the key
     * "P10101".
     */
    private Map<String, OrderUseTypeDetailProduct> allProductMap = new HashMap<>();
    /**
     * Once the soft keyboard closes, recomputes the order total and redraws the rows, so values
     * typed while it was open show up in the totals.
     */
    private KeyBordStateUtil.onKeyBordStateListener mOnKeyBordStateListener = new KeyBordStateUtil.onKeyBordStateListener() {
        @Override
        public void onSoftKeyBoardShow(int softKeyboardHeight) {
        }
        @Override
        public void onSoftKeyBoardHide() {
            totalOrderAmount();
            mSaleOrderProductListAdapter.refresh();
        }
    };
    /**
     * Maps a use-type key to its long name. initData fills it for keys 01, 02, 03, 05 and 09, and
     * it is handed to the row adapter.
     */
    private Map<String, String> mUseTypeMap = new HashMap<>();
    /**
     * Maps a use-type key to a drawable selector; initData fills it with the same five keys.
     */
    private Map<String, Integer> mUseTypePicMap = new HashMap<>();
    private RecyclerListView lvOrderList;
    private LinearLayout llTitle;
    private TextView btnSort;
    private TreePopupWindow<TreeNodeEntity> sortTreePopupWindow;
    /**
     * Current sort: 0 is add order (TimestampComparator) and 1 is by name. addSellProduct applies
     * it again after every insert.
     */
    private int sortType = 0;
    private List<TreeNodeEntity> sortKeyValueEntityList = new ArrayList<>();
    private EditText edSearch;
    private String mOrderID;
    private EditText edtOrderMark;
    private String mOrderRemark;
    private BaseQuickAdapter<OrderDetailProductEntity, BaseViewHolder> mAdapter;
    private AlertDialog netErrorDialog;
    /**
     * Selection keys for the products already on the order: an identifier followed by a
     * two-character stock status. The same list object goes to the search adapter and to
     * SelectProductActivity.
     */
    private ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    /**
     * Maps SKU to product, loaded in initData. It feeds the search results and resolves the keys
     * in updateSelectedProduct.
     */
    private Map<String, ProductV1Entity> mProductSkuAndProductEntityMap;
    private View rlSearchResult;
    private SearchResultAdapter mSearchResultAdapter;
    private String CustomerID;
    private String CustomerName;
    /**
     * Customer-group pricing keyed by product ID + stock status; addSellProduct looks up both the
     * small and the big unit here.
     */
    private Map<String, RS10_ProductPrice_CustomerGroupEntity> mCustomerProductPricing;
    private GetMainWarehouseProductInterface mMainWarehouseProductInterface;

    /**
     * Packs the order data under fixed argument keys that onCreate reads back. A blank orderID
     * makes the btnRight click create a new order instead of updating one.
     */
    public static VehicleOrderModifyFragment newInstance(String orderID, ArrayList<OrderDetailProductEntity> orderEntity, String orderRemark,
                                                         String customerID, String customerName) {
        VehicleOrderModifyFragment fragment = new VehicleOrderModifyFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("OrderDetailInfo", orderEntity);
        args.putString("OrderIDInfo", orderID);
        args.putString("OrderRemarkInfo", orderRemark);
        args.putString("CustomerID", customerID);
        args.putString("CustomerName", customerName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds an order line with a single "01" subitem and picks a price for each unit. It
     * registers the subitem in allProductMap, inserts the line, re-sorts and scrolls to it. It
     * does not touch mSelectedProductSkuAndStatusList, refresh the adapter or re-total; callers do
     * that. Assumes initData has loaded mCustomerProductPricing.
     */
    public void addSellProduct(ProductV1Entity productEntity, String stockSatus) {
        OrderDetailProductEntity order = OrderDetailProductEntity.newEntity(productEntity,mCustomerProductPricing.get(productEntity.getProductID() + stockSatus),mCustomerProductPricing.get(productEntity.getBigProductID() + stockSatus), stockSatus);
        String useTypeKey = "01";
        OrderUseTypeDetailProduct orderUseTypeDetailProduct = OrderUseTypeDetailProduct.newInstance(useTypeKey,
                C042.getUseTypeLongName(useTypeKey), order);
        // Uses the last sales price only when it is non-zero and inside [min, max]; otherwise it
        // uses the standard price. Example: min 5, max 10, last 8 gives 8; last 12 or 0 gives the
        // standard price. A missing max reads as 0, so any positive last price falls back to the
        // standard price.
        double lastSalesPrice = Utils.obj2double(productEntity.getLastSalesPrice(), 0f);
        double maxSalesPrice = Utils.obj2double(order.getMaxPrice(), 0f);
        if (lastSalesPrice < Utils.obj2double(order.getMinPrice(), 0f) || lastSalesPrice > maxSalesPrice || lastSalesPrice == 0) {
            orderUseTypeDetailProduct.setProductPrice(order.getStandardPrice());
        } else {
            orderUseTypeDetailProduct.setProductPrice(productEntity.getLastSalesPrice());
        }
        // Same rule as above, applied to the big unit's prices.
        double bigLastSalesPrice = Utils.obj2double(productEntity.getBigLastSalesPrice(), 0f);
        double bigMaxSalesPrice = Utils.obj2double(order.getBigMaxPrice(), 0f);
        if (bigLastSalesPrice < Utils.obj2double(order.getBigMinPrice(), 0f) || bigLastSalesPrice > bigMaxSalesPrice || bigLastSalesPrice == 0) {
            orderUseTypeDetailProduct.setBigProductPrice(order.getBigStandardPrice());
        } else {
            orderUseTypeDetailProduct.setBigProductPrice(productEntity.getBigLastSalesPrice());
        }
        ArrayList<OrderUseTypeDetailProduct> orderUseTypeDetailProducts = new ArrayList<>();
        orderUseTypeDetailProducts.add(orderUseTypeDetailProduct);
        order.setSubItems(orderUseTypeDetailProducts);
        allProductMap.put(orderUseTypeDetailProduct.getProductID() + stockSatus + orderUseTypeDetailProduct.getUseTypeKey(), orderUseTypeDetailProduct);
        // Inserted at the head, then re-sorted below, so the final position comes from the sort.
        // Collections.sort is stable, so a tie with an existing line keeps the new line first.
        mOrderDetailProductEntityList.add(0, order);
        // Applies the sort the user last chose from the sort popup, so the new line lands where
        // that order puts it.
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
        // Looks the line up after sorting, since the sort may have moved it away from index 0.
        int position = mOrderDetailProductEntityList.indexOf(order);
        lvOrderList.smoothScrollToPosition(position);
    }

    /**
     * The first back press clears the search box and hides the results. The host activity's back
     * runs only when the box is already empty and the results are hidden. The host must be a
     * VehicleOrderAddOrModifyActivity, because getContext() is cast to it.
     */
    public void back() {
        if (edSearch.getText().toString().equals("") && rlSearchResult.getVisibility() == View.GONE) {
            ((VehicleOrderAddOrModifyActivity) getContext()).onBackPressed();
        } else {
            edSearch.setText("");
            rlSearchResult.setVisibility(View.GONE);
        }
    }

    /**
     * Callback from SelectStockSatusDialog carrying the whole new selection for that product set.
     */
    @Override
    public void changeSelectedProduct(ArrayList<String> selectedProductSkuAndStatusList) {
        updateSelectedProduct(selectedProductSkuAndStatusList);
    }

    @Override
    public void deleteProduct(OrderDetailProductEntity orderProductEntity) {
        if (orderProductEntity == null) return;
        mSelectedProductSkuAndStatusList.remove(orderProductEntity.getProductID() + orderProductEntity.getStockSatus());
        mOrderDetailProductEntityList.remove(orderProductEntity);
        mSaleOrderProductListAdapter.refresh();
        totalOrderAmount();
    }

    /**
     * Inflates the remark box once, with lvOrderList as parent only for layout params and without
     * attaching it. Later calls return the same view, so the footer and the submit payload read
     * one EditText.
     */
    private EditText getOrderRemarkView() {
        if (edtOrderMark == null) {
            edtOrderMark = (EditText) LayoutInflater.from(getContext())
                    .inflate(R.layout.remark_view, lvOrderList, false)
                    .findViewById(R.id.etOrderMark);
        }
        return edtOrderMark;
    }

    /**
     * Runs from onCreate, before any view exists. It loads pricing and builds the stock loader,
     * whose callback refreshes the adapter created later in onActivityCreated. It fills the
     * use-type maps and sort options and seeds the line list, selection keys and allProductMap
     * from an existing order.
     */
    public void initData() {
        mCustomerProductPricing = new RS10_ProductPrice_CustomerGroupEntity.Dao(getContext()).getPricingByGropId(CustomerID, null);
        // loaded() fires after updateSelectedProduct has called execute. It redraws the rows and
        // clears the loading flag that updateSelectedProduct set.
        mMainWarehouseProductInterface = new GetMainWarehouseProductInterface(getContext(), new GetMainWarehouseProductInterface.LoadCallback() {
            @Override
            public void loaded(Map<String, String> productCountMap) {
                mSaleOrderProductListAdapter.refresh();
                mSaleOrderProductListAdapter.setLoadingMainStock(false);
            }
        });
        mUseTypeMap.put("01", C042.getUseTypeLongName("01"));
        mUseTypeMap.put("02", C042.getUseTypeLongName("02"));
        mUseTypeMap.put("03", C042.getUseTypeLongName("03"));
        mUseTypeMap.put("05", C042.getUseTypeLongName("05"));
        mUseTypeMap.put("09", C042.getUseTypeLongName("09"));

        mUseTypePicMap.put("01", R.drawable.vehicle_order_uertype_xiao_selector);
        mUseTypePicMap.put("02", R.drawable.vehicle_order_uertype_zeng_selector);
        mUseTypePicMap.put("03", R.drawable.vehicle_order_uertype_diao_selector);
        mUseTypePicMap.put("05", R.drawable.vehicle_order_uertype_zeng_selector);
        mUseTypePicMap.put("09", R.drawable.vehicle_order_uertype_zeng_selector);

        TreeNodeEntity entity2 = new TreeNodeEntity();
        entity2.setNodeKey("02");
        entity2.setNodeName("名称排序");
        sortKeyValueEntityList.add(entity2);
        // The add-order option is inserted at index 0, so the popup lists "01" before "02" even
        // though "02" was built first.
        TreeNodeEntity entity1 = new TreeNodeEntity();
        entity1.setNodeKey("01");
        entity1.setNodeName("添加顺序排序");
        sortKeyValueEntityList.add(0, entity1);
        sortTreePopupWindow = new TreePopupWindow<>(getActivity(), sortKeyValueEntityList);
        if (mOrderDetailsEntities != null) {
            // For each existing line, queues its product ID and any non-blank big-unit ID for
            // stock loading. It registers each subitem under productID + stockSatus + useTypeKey
            // and records the line's selection key. Assumes getSubItems() is non-null.
            for (OrderDetailProductEntity entity : mOrderDetailsEntities) {
                needLoadProductIds.add(entity.getProductID());
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getBigProductID())) {
                    needLoadProductIds.add(entity.getBigProductID());
                }
                List<OrderUseTypeDetailProduct> orderDetailProductEntityList = entity.getSubItems();
                for (OrderUseTypeDetailProduct subItem : orderDetailProductEntityList) {
                    allProductMap.put(entity.getProductID() + entity.getStockSatus() + subItem.getUseTypeKey(), subItem);
                }
                mOrderDetailProductEntityList.add(entity);
                mSelectedProductSkuAndStatusList.add(entity.getProductID() + entity.getStockSatus());
            }
        }
        // Must be loaded before onCreateViewEx, which builds the search adapter from this map's
        // values.
        mProductSkuAndProductEntityMap = new ProductV1Entity.Dao(getContext()).getAllSkuAndProductEntityMap(CustomerID, null);
    }

    /**
     * Opens the order list, clearing any activities above an existing instance of it, and finishes
     * the current activity.
     */
    public void jumpToListPage() {
        Intent intent = new Intent(getActivity(), VehicleOrderListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Needs lvOrderList from onCreateViewEx and mMainWarehouseProductInterface from initData. The
     * row adapter gets the shared line list plus the stock-count map, and the second setAdapter
     * call below installs mAdapter, whose convert hands each row back to
     * mSaleOrderProductListAdapter.getView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getOrderRemarkView().setText(TextUtils.valueOfNoNull(mOrderRemark));
        mSaleOrderProductListAdapter = new OrderProductListAdapter(allProductMap,getActivity(),
                mOrderDetailProductEntityList, mUseTypeMap, mMainWarehouseProductInterface.getProductStockCountMap());
        mSaleOrderProductListAdapter.setOnInnerOrderListListener(this);
        lvOrderList.setAdapter(mSaleOrderProductListAdapter);
        // Every refresh of the row adapter lands here. When the counts match, the only items left
        // are footers, so the remark footer is removed. Otherwise the footer is added if it is not
        // there yet. Example: the last line is deleted, giving 1 item and 1 footer, so the footer
        // is removed.
        mSaleOrderProductListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (mAdapter == null) return;
                if (mAdapter.getItemCount() == mAdapter.getFooterLayoutCount()) {
                    mAdapter.removeAllFooterView();
                } else {
                    if (mAdapter.getFooterLayoutCount() == 0)
                        mAdapter.addFooterView(ViewUtils.getRootParentView(getOrderRemarkView()));
                }
                mAdapter.notifyDataSetChanged();

            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
        // Binds each row by delegating to the row adapter with the holder's view and position, so
        // row layout and behaviour live in OrderProductListAdapter.
        lvOrderList.setAdapter(mAdapter = new BaseQuickAdapter<OrderDetailProductEntity, BaseViewHolder>(R.layout.vehicle_order_fragment_list_item_new, mOrderDetailProductEntityList) {
            @Override
            protected void convert(BaseViewHolder helper, OrderDetailProductEntity ods) {
                mSaleOrderProductListAdapter.getView(helper.getAdapterPosition(), helper.convertView, null, ods);
            }

            @Override
            public int getItemCount() {
                return super.getItemCount();
            }
        });
        // The first footer is added only when lines exist, matching the observer's rule for later
        // changes.
        if (mOrderDetailProductEntityList.size() > 0) {
            mAdapter.addFooterView(ViewUtils.getRootParentView(getOrderRemarkView()));
        }
        totalOrderAmount();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled picker or scan returns no intent and is ignored.
        if (intent == null) return;
        switch (requestCode) {
            case INTENT_ADD_PRODUCT://from 新增页
                ArrayList<String> list = intent.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                // In multi-status mode the returned list is the full new selection, so items
                // missing from it are deleted. In single mode the result is only merged in.
                // Example: selected [A01, B01] and returned [B01, C01] give [B01, C01] in multi
                // mode but [A01, B01, C01] in single mode.
                if (isCanSaleMultiStockSatus) {
                    updateSelectedProduct(list);
                } else {
                    // In single mode an empty or missing result changes nothing.
                    if (list == null || list.isEmpty()) return;
                    ArrayList<String> productSkuAndStatusList = new ArrayList<>(mSelectedProductSkuAndStatusList);
                    for (String s : list) {
                        if (!mSelectedProductSkuAndStatusList.contains(s)) {
                            productSkuAndStatusList.add(s);
                        }
                    }
                    updateSelectedProduct(productSkuAndStatusList);
                }
                break;
            case INTENT_BAR_CODE_NUM:
                // Puts the scanned code in the search box, which triggers the search watcher, then
                // moves the cursor to the end.
                String barCode = QrScanHelper.onResult(requestCode, resultCode, intent);
                edSearch.setText(barCode);
                edSearch.setSelection(edSearch.getText().toString().length());
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Closes the keyboard before any action so pending edits are done and the popup and
        // dialogs are not covered.
        hideSoftKeyboard();
        switch (v.getId()) {
            case R.id.btnLeft:
                back();
                break;
            case R.id.btnRight:
                if (TextUtils.isEmptyOrOnlyWhiteSpace(mOrderID)) {
                    submitAddOrder();
                } else {
                    submitModifyOrder();
                }
                break;
            case R.id.btnSort:
                // Shows the "in" arrow while the popup is open; the dismiss listener puts back the
                // "out" arrow. setBounds is needed because setCompoundDrawables draws nothing
                // without bounds.
                Drawable upOfSort = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_in);
                upOfSort.setBounds(0, 0, upOfSort.getMinimumWidth(), upOfSort.getMinimumHeight());
                btnSort.setCompoundDrawables(null, null, upOfSort, null);
                sortTreePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        Drawable upOfSort = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_out);
                        upOfSort.setBounds(0, 0, upOfSort.getMinimumWidth(), upOfSort.getMinimumHeight());
                        btnSort.setCompoundDrawables(null, null, upOfSort, null);
                    }
                });
                // Sorts the shared list in place and stores sortType so later inserts keep this
                // order. It then redraws and resets the arrow.
                sortTreePopupWindow.setOnTreeNodeClickListener(new TreePopupWindow.OnTreeNodeClickListener<TreeNodeEntity>() {
                    @Override
                    public void onTreeNodeClick(TreeNodeEntity keyValueEntity) {
                        switch (TextUtils.valueOfNoNull(keyValueEntity.getNodeKey())) {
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
                        Drawable upOfSort = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_out);
                        upOfSort.setBounds(0, 0, upOfSort.getMinimumWidth(), upOfSort.getMinimumHeight());
                        btnSort.setCompoundDrawables(null, null, upOfSort, null);
                    }
                });
                sortTreePopupWindow.showAsDropDown(llTitle);
                break;
            case R.id.btn_add_product:
                Intent intent = new Intent(getContext(), SelectProductActivity.class);
                // The item type sent to the picker depends on whether several stock statuses are
                // allowed.
                if (isCanSaleMultiStockSatus) {
                    intent.putExtra("INTENT_KEY_ITEM_TYPE", 4);
                } else {
                    intent.putExtra("INTENT_KEY_ITEM_TYPE", 3);
                }
                intent.putExtra("INTENT_KEY_SHOW_PROMOTION", true);
                intent.putExtra("INTENT_KEY_CUSTOMER_ID", CustomerID);
                // Passes the current selection so the picker can show it. The result comes back in
                // onActivityResult under INTENT_ADD_PRODUCT.
                intent.putStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS", mSelectedProductSkuAndStatusList);
                startActivityForResult(intent, VehicleOrderModifyFragment.INTENT_ADD_PRODUCT);
                break;
            case R.id.btn_scan_code:
                QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mOrderDetailsEntities = getArguments().getParcelableArrayList("OrderDetailInfo");
            mOrderID = getArguments().getString("OrderIDInfo");
            mOrderRemark = getArguments().getString("OrderRemarkInfo");
            CustomerID = getArguments().getString("CustomerID");
            CustomerName = getArguments().getString("CustomerName");
        }
        new KeyBordStateUtil(getActivity()).addOnKeyBordStateListener(mOnKeyBordStateListener);
        initData();
    }

    @Override
    public View onCreateViewEx(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.vehicle_order_fragment, container, false);
        View leftBtn = getActivity().findViewById(R.id.btnLeft);
        leftBtn.setOnClickListener(this);
        View rightBtn = getActivity().findViewById(R.id.btnRight);
        rightBtn.setOnClickListener(this);
        llTitle = (LinearLayout) fragmentView.findViewById(R.id.llTitle);
        btnSort = (TextView) fragmentView.findViewById(R.id.btnSort);
        btnSort.setOnClickListener(this);
        btnSort.setText("添加顺序排序");
        View btnScanCode = fragmentView.findViewById(R.id.btn_scan_code);
        btnScanCode.setOnClickListener(this);
        edSearch = (EditText) fragmentView.findViewById(R.id.edSearch);
        edSearch.setOnFocusChangeListener(this);
        edSearch.addTextChangedListener(mSearchTextWatcher);
        View btnAddProduct = fragmentView.findViewById(R.id.btn_add_product);
        btnAddProduct.setOnClickListener(this);
        rlSearchResult = fragmentView.findViewById(R.id.rlSearchResult);
        ListView mSearchResultListView = (ListView) fragmentView.findViewById(R.id.lvSearchResult);
        mSearchResultListView.setEmptyView(fragmentView.findViewById(R.id.ll_vehicle_search_empty));
        mSearchResultListView.setOnItemClickListener(this);
        // Search covers every product in the SKU map, and it shares the live selection list with
        // this fragment.
        mSearchResultAdapter = new SearchResultAdapter(getActivity(), new ArrayList<ProductV1Entity>(mProductSkuAndProductEntityMap.values()));
        mSearchResultListView.setAdapter(mSearchResultAdapter);
        mSearchResultAdapter.setSelectedProductSkuAndStatusList(mSelectedProductSkuAndStatusList);
        lvOrderList = (RecyclerListView) fragmentView.findViewById(R.id.new_lv_order_list);
        lvOrderList.setEmptyView(fragmentView.findViewById(R.id.ll_vehicle_empty));
        txvTotalAmount = (TextView) fragmentView.findViewById(R.id.txvTotalAmount);
        // Any change in scroll state closes the keyboard.
        lvOrderList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        return fragmentView;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (mSearchResultAdapter != null) {
                mSearchResultAdapter.refresh();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        ProductV1Entity productEntity = mSearchResultAdapter.getItem(position);
        if (isCanSaleMultiStockSatus) {
            new SelectStockSatusDialog(getActivity(), productEntity, mSelectedProductSkuAndStatusList, this);
        } else {
            String productSkuAndStatus = productEntity.getSKU() + "01";//All stockSatus of single format products are 01
            if (mSelectedProductSkuAndStatusList.contains(productSkuAndStatus)) return;//do not add repeatedly
            mSelectedProductSkuAndStatusList.add(productSkuAndStatus);
            addSellProduct(productEntity, "01");
            mSaleOrderProductListAdapter.refresh();
            edSearch.setText(null);
            edSearch.clearFocus();
            totalOrderAmount();
            rlSearchResult.setVisibility(View.GONE);
            edSearch.setText(null);
            edSearch.clearFocus();
        }
    }

    /**
     * Built once and reused. Retry picks create or update by the same blank-mOrderID test as the
     * btnRight click.
     */
    public void showNetErrorDialog() {
        if (netErrorDialog == null) {
            netErrorDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setMessage(R.string.info_net_error_infomation)
                    .setPositiveButton(R.string.label_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (TextUtils.isEmptyOrOnlyWhiteSpace(mOrderID)) {
                                submitAddOrder();
                            } else {
                                submitModifyOrder();
                            }
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, null)
                    .create();
        }
        netErrorDialog.show();
    }

    /**
     * Checks run in order: no lines, then no customer, then no line with a positive count
     * (uploadOrderDetails returns "" in that case). Reply handling: null shows the retry dialog, a
     * ResultCode of 100 or more toasts the server message, and 0 opens the list page. Codes 1 to
     * 99 do nothing.
     */
    private void submitAddOrder() {
        if (mOrderDetailProductEntityList.isEmpty()) {
            ToastEx.show(R.string.label_order_empty_warning);
            return;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(CustomerID)) {
            ToastEx.show(R.string.label_orderID_empty_warning);
            return;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(uploadOrderDetails())) {
            ToastEx.show(R.string.label_orderCount_empty_warning);
            return;
        }
        RequestLoadBill params = new RequestLoadBill();
        params.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        params.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        params.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        JsonObject jsonObject = new JsonObject();
        // New orders send an empty OrderID along with the customer fields.
        jsonObject.addProperty("OrderID", "");//订单ID
        jsonObject.addProperty("CustomerID", CustomerID);//客户代码
        jsonObject.addProperty("CustomerName", CustomerName);//客户名称
        jsonObject.addProperty("Remark", getOrderRemarkView().getText().toString().trim());//订单备注
        jsonObject.addProperty("PersonName", VSfaApplication.getInstance().getLoginEntity().getPersonName());//制单人
        jsonObject.addProperty("Details", uploadOrderDetails());
        params.Parameters = jsonObject;

        new AsyncGetInterface<>(getContext(), "CXOrderManage.Order.CreateOrder",
                params,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResultResponse>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(ResultResponse result) throws Exception {
                        if (result == null) {
                            showNetErrorDialog();
                            return;
                        }
                        if (result.ResultCode >= 100) {
                            ToastEx.makeTextAndShowLong(result.Message);
                            return;
                        }
                        if (result.ResultCode == 0) {
                            jumpToListPage();
                        }
                    }
                },
                ResultResponse.class).execute();
    }

    /**
     * Same flow as submitAddOrder, but without the customer check. It sends the existing OrderID
     * and no customer fields, to UpdateOrder.
     */
    private void submitModifyOrder() {
        if (mOrderDetailProductEntityList.isEmpty()) {
            ToastEx.show(R.string.label_order_empty_warning);
            return;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(uploadOrderDetails())) {
            ToastEx.show(R.string.label_orderCount_empty_warning);
            return;
        }
        RequestLoadBill params = new RequestLoadBill();
        params.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        params.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        params.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("OrderID", mOrderID);//订单ID
        jsonObject.addProperty("Remark", getOrderRemarkView().getText().toString().trim());//订单备注
        jsonObject.addProperty("PersonName", VSfaApplication.getInstance().getLoginEntity().getPersonName());//制单人
        jsonObject.addProperty("Details", uploadOrderDetails());
        params.Parameters = jsonObject;

        new AsyncGetInterface<>(getContext(), "CXOrderManage.Order.UpdateOrder",
                params,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResultResponse>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(ResultResponse result) throws Exception {
                        if (result == null) {
                            showNetErrorDialog();
                            return;
                        }
                        if (result.ResultCode >= 100) {
                            ToastEx.makeTextAndShowLong(result.Message);
                            return;
                        }
                        if (result.ResultCode == 0) {
                            jumpToListPage();
                        }
                    }
                },
                ResultResponse.class).execute();
    }

    /**
     * Sums all given subitems into one labelled amount. Only a count whose integer value is
     * positive counts, and use types without a valid price add 0. Example: big 2 × 30 = 60 plus
     * small 3 × 5 = 15 gives 75. A null or empty list leaves the text as it was.
     */
    public void totalAmount(TextView useTypeAmount, List<OrderUseTypeDetailProduct> subitems) {
        if (subitems == null || subitems.isEmpty()) return;
        double allAmount = 0f;
        for (OrderUseTypeDetailProduct subitem : subitems) {
            double bigAmount = 0f;
            double amount = 0f;
            if (C042.isHadValidPrice(subitem.getUseTypeKey())) {
                if (Utils.obj2int(subitem.getBigProductCount(), 0) > 0) {
                    bigAmount = MathUtils.multiply(Utils.obj2double(subitem.getBigProductCount(), 0f), Utils.obj2double(subitem.getBigProductPrice(), 0f));
                }
                if (Utils.obj2int(subitem.getProductCount(), 0) > 0) {
                    amount = MathUtils.multiply(Utils.obj2double(subitem.getProductCount(), 0f), Utils.obj2double(subitem.getProductPrice(), 0f));
                }
            }
            allAmount = MathUtils.add(allAmount, MathUtils.add(bigAmount, amount));
        }
        useTypeAmount.setText(getString(R.string.label_Amount)
                + NumberUtils.getPrice(allAmount) + getString(R.string.label_Space_yuan));

    }

    @Override
    public void totalOrderAmount() {
        double order_count = 0f;
        for (OrderDetailProductEntity entity : mOrderDetailProductEntityList) {
            List<OrderUseTypeDetailProduct> subitems = entity.getSubItems();
            for (OrderUseTypeDetailProduct subitem : subitems) {
                if (C042.isHadValidPrice(subitem.getUseTypeKey())) {
                    double bigAmount = 0f;
                    double amount = 0f;
                    if (Utils.obj2int(subitem.getBigProductCount(), 0) > 0) {
                        bigAmount = MathUtils.multiply(Utils.obj2double(subitem.getBigProductCount(), 0f), Utils.obj2double(subitem.getBigProductPrice(), 0f));
                    }
                    if (Utils.obj2int(subitem.getProductCount(), 0) > 0) {
                        amount = MathUtils.multiply(Utils.obj2double(subitem.getProductCount(), 0f), Utils.obj2double(subitem.getProductPrice(), 0f));
                    }
                    order_count = MathUtils.add(order_count, MathUtils.add(bigAmount, amount));
                }
            }
        }
        txvTotalAmount.setText(NumberUtils.getPrice(order_count) + getString(R.string.label_Space_yuan));
    }

    /**
     * Amount for a single subitem, by the same rule as totalAmount. A use type without a valid
     * price shows 0.
     */
    public void totalUseTypeAmount(TextView totalAmount, OrderUseTypeDetailProduct subitem) {
        double allAmount;
        double bigAmount = 0f;
        double amount = 0f;
        if (C042.isHadValidPrice(subitem.getUseTypeKey())) {
            if (Utils.obj2int(subitem.getBigProductCount(), 0) > 0) {
                bigAmount = MathUtils.multiply(Utils.obj2double(subitem.getBigProductCount(), 0f), Utils.obj2double(subitem.getBigProductPrice(), 0f));
            }
            if (Utils.obj2int(subitem.getProductCount(), 0) > 0) {
                amount = MathUtils.multiply(Utils.obj2double(subitem.getProductCount(), 0f), Utils.obj2double(subitem.getProductPrice(), 0f));
            }
        }
        allAmount = MathUtils.add(bigAmount, amount);
        totalAmount.setText(getString(R.string.label_Amount) + NumberUtils.getPrice(allAmount) + getString(R.string.label_Space_yuan));
    }

    /**
     * Makes the order match the given selection keys. First it deletes lines whose ID + status key
     * is missing; they are gathered before deleting because deleteProduct removes from the list
     * being walked. Then it adds keys not yet selected. A null list counts as empty and removes
     * every line. Afterwards it starts the stock load and clears the search.
     */
    public void updateSelectedProduct(ArrayList<String> selectedProductSkuAndStatusList) {
        if (selectedProductSkuAndStatusList == null) {
            selectedProductSkuAndStatusList = new ArrayList<>();
        }
        List<OrderDetailProductEntity> deleteItems = new ArrayList<>();
        for (OrderDetailProductEntity orderDetailProductEntity : mOrderDetailProductEntityList) {
            if (!selectedProductSkuAndStatusList.contains(orderDetailProductEntity.getProductID() + orderDetailProductEntity.getStockSatus())) {
                deleteItems.add(orderDetailProductEntity);
            }
        }
        for (OrderDetailProductEntity deleteItem : deleteItems) {
            deleteProduct(deleteItem);
        }
        for (String productSkuAndStatus : selectedProductSkuAndStatusList) {
            if (mSelectedProductSkuAndStatusList.contains(productSkuAndStatus)) continue;
            mSelectedProductSkuAndStatusList.add(productSkuAndStatus);
            // A key is split at its last two characters. Example: "ABC12301" gives SKU "ABC123"
            // and stock status "01". Assumes the SKU is in mProductSkuAndProductEntityMap.
            String productSKU = productSkuAndStatus.substring(0, productSkuAndStatus.length() - 2);
            String stockStatus = productSkuAndStatus.substring(productSkuAndStatus.length() - 2);
            ProductV1Entity productEntity = mProductSkuAndProductEntityMap.get(productSKU);
            needLoadProductIds.add(productEntity.getProductID());
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(productEntity.getBigProductID())) {
                needLoadProductIds.add(productEntity.getBigProductID());
            }
            addSellProduct(productEntity, stockStatus);
        }
        // Requests stock for every queued ID and marks the rows as loading; the loader's callback
        // clears that flag.
        mMainWarehouseProductInterface.execute(needLoadProductIds);
        mSaleOrderProductListAdapter.setLoadingMainStock(true);
        mSaleOrderProductListAdapter.refresh();
        rlSearchResult.setVisibility(View.GONE);
        edSearch.setText(null);
        edSearch.clearFocus();
        totalOrderAmount();
    }

    /**
     * Flattens each subitem into up to two upload rows, one for the big unit and one for the small
     * unit. A row is made only when its ID is non-blank and its count's integer value is positive.
     * The sum is count × price, or "0.00" for use types without a valid price. Example: big 2 at
     * 30 and small 0 give one row. Returns "" when no row qualifies, and the submit methods reject
     * that.
     */
    private String uploadOrderDetails() {
        List<VehicleOrdersProductEntity> ordersProductEntities = new ArrayList<>();
        if (!mOrderDetailProductEntityList.isEmpty()) {
            for (OrderDetailProductEntity parentEntity : mOrderDetailProductEntityList) {
                List<OrderUseTypeDetailProduct> useTypeDetailProducts = parentEntity.getSubItems();
                if (!useTypeDetailProducts.isEmpty()) {
                    for (OrderUseTypeDetailProduct childEntity : useTypeDetailProducts) {
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(childEntity.getBigProductID()) && Utils.obj2int(childEntity.getBigProductCount(), 0) > 0) {
                            VehicleOrdersProductEntity ordersProductEntity = new VehicleOrdersProductEntity();
                            ordersProductEntity.setProductID(TextUtils.valueOfNoNull(childEntity.getBigProductID()));//商品Id
                            ordersProductEntity.setProductName(TextUtils.valueOfNoNull(childEntity.getBigProductName()));//商品名称
                            ordersProductEntity.setCount(NumberFormatUtils.getInt(TextUtils.valueOfNoNull(childEntity.getBigProductCount())));//订货量
                            ordersProductEntity.setProductUnit(TextUtils.valueOfNoNull(childEntity.getBigProductUnit()));//商品大单位
                            ordersProductEntity.setPrice(TextUtils.valueOfNoNull(childEntity.getBigProductPrice()));//商品单价大单位
                            ordersProductEntity.setSpec(TextUtils.valueOfNoNull(parentEntity.getSpec()));//商品规格
                            if (C042.isHadValidPrice(childEntity.getUseTypeKey())) {
                                ordersProductEntity.setSum(NumberUtils.getPrice(MathUtils.multiply(childEntity.getBigProductCount(), childEntity.getBigProductPrice())));//合计
                            } else {
                                ordersProductEntity.setSum("0.00");
                            }
                            ordersProductEntity.setUseTypeKey(TextUtils.valueOfNoNull(childEntity.getUseTypeKey()));//用途ID
                            ordersProductEntity.setStockSatus(childEntity.getStockSatus());// 库存状标志
                            ordersProductEntity.setRemark(TextUtils.valueOfNoNull(childEntity.getRemark()));//备注
                            ordersProductEntities.add(ordersProductEntity);
                        }
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(childEntity.getProductID()) && Utils.obj2int(childEntity.getProductCount(), 0) > 0) {
                            VehicleOrdersProductEntity ordersProductEntity = new VehicleOrdersProductEntity();
                            ordersProductEntity.setProductID(TextUtils.valueOfNoNull(childEntity.getProductID()));//商品Id
                            ordersProductEntity.setProductName(TextUtils.valueOfNoNull(childEntity.getProductName()));//商品名称
                            ordersProductEntity.setCount(NumberFormatUtils.getInt(TextUtils.valueOfNoNull(childEntity.getProductCount())));//订货量
                            ordersProductEntity.setProductUnit(TextUtils.valueOfNoNull(childEntity.getProductUnit()));//商品小单位
                            ordersProductEntity.setPrice(TextUtils.valueOfNoNull(childEntity.getProductPrice()));//商品单价小单位
                            ordersProductEntity.setSpec(TextUtils.valueOfNoNull(parentEntity.getSpec()));//商品规格
                            if (C042.isHadValidPrice(childEntity.getUseTypeKey())) {
                                ordersProductEntity.setSum(NumberUtils.getPrice(MathUtils.multiply(childEntity.getProductCount(), childEntity.getProductPrice())));//合计
                            } else {
                                ordersProductEntity.setSum("0.00");
                            }
                            ordersProductEntity.setUseTypeKey(TextUtils.valueOfNoNull(childEntity.getUseTypeKey()));//用途ID
                            ordersProductEntity.setStockSatus(childEntity.getStockSatus());// 库存状标志
                            ordersProductEntity.setRemark(TextUtils.valueOfNoNull(childEntity.getRemark()));//备注
                            ordersProductEntities.add(ordersProductEntity);
                        }
                    }
                }
            }
        }
        return ordersProductEntities.isEmpty() ? "" : JsonUtils.toJson(ordersProductEntities);
    }

    /**
     * Search logic lives in afterTextChangedEx of the DebounceHelper.TextWatcherEx subclass. Blank
     * text hides the results; other text shows them and filters on the trimmed text.
     */
    private TextWatcher mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
        @Override
        public void afterTextChangedEx(Editable s) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                rlSearchResult.setVisibility(View.GONE);
            } else {
                rlSearchResult.setVisibility(View.VISIBLE);
                // In single-status mode the search adapter is handed the current selection again
                // before filtering.
                if (!isCanSaleMultiStockSatus) {
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(mSelectedProductSkuAndStatusList);
                }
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
     * IDs to fetch main-warehouse stock for. They are added by initData and updateSelectedProduct,
     * and updateSelectedProduct passes the whole list to execute.
     */
    private List<String> needLoadProductIds = new ArrayList<>();

    /**
     * Reply type for both submit calls; only ResultCode and Message are read, and its parameter
     * type declares no fields.
     */
    private static class ResultResponse extends AsyncBaseEntity<ResultResponseParams> {
    }

    static class ResultResponseParams {
    }
}
