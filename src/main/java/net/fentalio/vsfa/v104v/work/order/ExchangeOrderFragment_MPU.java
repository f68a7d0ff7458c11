/*
 * Builds and edits the product list of a transfer order in which each line is one SKU in one stock
 * status, with use-type sub-items that carry units, counts and prices. Products come in from a
 * debounced search box, a barcode scan that fills that box, a selection screen, or a stock-status
 * dialog, and every path ends in addSellProduct, deleteProduct or updateSelectedProduct. These
 * keep four collections in step: the order list the adapter shows, the SKU+status selection keys,
 * the SKU+status+use-type detail map, and the product IDs whose main-warehouse stock is requested.
 * initData must run before initView, and the adapter is built in onActivityCreated once the list
 * view exists. onSave recomputes the total and hands the list back to the state manager.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.UseType;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.TimestampComparator;
import net.fentalio.vsfa.v003v.component.BasePopupWindow4Tree;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v003v.component.TreePopupWindow2;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetMainWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderManager_MPU;

/**
 * 调拨单商品下单界面，支持单品多种库存状态
 */
public class ExchangeOrderFragment_MPU extends WorkBaseScanFragment<VehicleOrderManager_MPU> implements View.OnClickListener, OrderProductListAdapter_MPU.InnerOrderListListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener, SelectStockSatusDialog_MPU.OnProductStatusSelectedListener {
    /**
     * Request code for the barcode scan; the product selection screen uses the literal 10000
     * instead.
     */
    public static final int INTENT_BAR_CODE_NUM = 20000;//条形码扫码识别requestCode
    private static final String TAG = "ExchangeOrderFragment";
    /**
     * 当前承租方是否可以销售多种库存状态的商品
     */
    public final boolean isCanSellMultiStockStatus = CM01_LesseeCM.isCanSellMultiStockStatus();
    /**
     * The same list instance is passed to the adapter, so sorting or editing it here changes what
     * the adapter shows after refresh().
     */
    private final ArrayList<OrderDetailProductEntity_MPU> mOrderDetailProductEntityList = new ArrayList<>();
    /**
     * Key is SKU + stock status code + use-type key, such as SKU "A1", status "01" and use type
     * "08" giving "A10108"; value is that use-type detail.
     */
    private final Map<String, OrderUseTypeDetailProduct_MPU> mPidStatusUseTypeAndDetailMap = new HashMap<>();
    /**
     * Linked map so use types keep insertion order; initData only ever puts "08".
     */
    private final Map<String, String> mUseTypeMap = new LinkedHashMap<>();
    private final List<TreeNodeEntity> mSortTypeList = new ArrayList<>();
    /**
     * 已选择商品的SKUID与库存状态组合KEY集合，SKU+状态编码，用于判断是否已选定商品
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    /**
     * 需要加载主仓库存的商品ID集合
     */
    private final HashSet<String> mNeedLoadProductIds = new HashSet<>();
    /**
     * Sort menu built in initData from mSortTypeList, whose node keys "01" and "02" are matched in
     * onClick.
     */
    private TreePopupWindow2<TreeNodeEntity> sortTreePopupWindow;
    private LinearLayout llTitle;
    private EditText edSearch;
    private View rlSearchResult;
    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    private TextView btnSort;
    private RecyclerListView lvOrderList;
    private OrderProductListAdapter_MPU mSaleOrderProductListAdapter;
    private TextView txvTotalAmount;
    private String strTotalAmount = "";
    /**
     * All SKUs available to this customer, loaded in initData; it feeds the search adapter and
     * turns selection keys back into product entities.
     */
    private Map<String, ProductSKUEntity> mProductSkuAndProductEntityMap;
    private final TextWatcher mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
        @Override
        public void afterTextChangedEx(Editable s) {
            // Blank or whitespace-only text hides the result panel instead of filtering.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                rlSearchResult.setVisibility(View.GONE);
            } else {
                rlSearchResult.setVisibility(View.VISIBLE);
                boolean canSellMultiStatus = isCanSellMultiStockStatus;
                // In single-status mode the adapter gets the selection keys so it can mark
                // products already in the order.
                if (!canSellMultiStatus) {
                    //当承租方不支持多状态销售时，将已选择的SKU集合赋值，用于显示已选择效果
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
     * Remembered so addSellProduct can re-apply the chosen sort after inserting a product.
     */
    private int mSortType = 0;   // 0-添加序排序    1-名称排序

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateViewEx, so lvOrderList and the maps filled by initData already exist
        // when the adapter is built.
        super.onActivityCreated(savedInstanceState);
        //初始化商品订单列表适配器
        mSaleOrderProductListAdapter = new OrderProductListAdapter_MPU(mPidStatusUseTypeAndDetailMap,
                getActivity(), mOrderDetailProductEntityList, mUseTypeMap, getProductPriceCustomerGroupdIdFinal(), CM01_LesseeCM.isOrderEnableMainWarehouseInfo());
        mSaleOrderProductListAdapter.setOnInnerOrderListListener(this);
        lvOrderList.setAdapter(mSaleOrderProductListAdapter);
        // Restored lines need their total shown at once; totalOrderAmount returns early if the
        // view is not ready.
        totalOrderAmount();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results or results with no data leave the order unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case INTENT_BAR_CODE_NUM:
                onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(requestCode, resultCode, data)));
                break;
            case 10000: {
                //订单产品添加/删除的逻辑处理
                ArrayList<String> skuAndStatusList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                // Multi-status mode treats the returned keys as the full new selection, so missing
                // keys delete lines; a null list becomes empty in updateSelectedProduct and
                // removes every line.
                if (isCanSellMultiStockStatus) {
                    // 承租方支持一款商品多种库存状态销售的时候，直接同步选择的商品组合
                    updateSelectedProduct(skuAndStatusList);
                } else {
                    // Single-status mode only adds: an empty or null result changes nothing.
                    if (skuAndStatusList == null || skuAndStatusList.isEmpty()) {
                        //空集合直接返回
                        return;
                    }
                    //计算出新增的商品
                    ArrayList<String> newAddList = new ArrayList<>(mSelectedProductSkuAndStatusList);
                    for (String skuAndStatus : skuAndStatusList) {
                        if (!mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
                            newAddList.add(skuAndStatus);
                        }
                    }
                    updateSelectedProduct(newAddList);
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public boolean onBack() {
        // Returns true only when the search box is empty and the result panel is hidden; otherwise
        // it clears the search and returns false.
        if (edSearch.getText().toString().equals("") &&
                rlSearchResult.getVisibility() == View.GONE) {
            return true;
        } else {
            edSearch.setText("");
            rlSearchResult.setVisibility(View.GONE);
            return false;
        }
    }

    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        // Setting the text triggers the search watcher, so a scanned code is filtered like typed
        // text.
        edSearch.setText(barCode);
        // 光标移到文本末尾
        edSearch.setSelection(edSearch.getText().toString().length());
    }

    @Override
    public void onClick(View v) {
        hideSoftKeyboard();
        switch (v.getId()) {
            case R.id.btnScanCode://扫码
                QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);
                break;
            case R.id.btnAddProduct:
                //跳转去选择商品页面
                int selectProductStatusMode = isCanSellMultiStockStatus ? 4 : 3;
                startActivityForResult(SelectProductActivity.getStartIntent(getContext(), getCustomerID(), null, mSelectedProductSkuAndStatusList, selectProductStatusMode, getProductCustomerGroupIdDownloaded()), 10000);
                break;
            case R.id.btnSort://排序
                // Arrow points up while the sort menu is open; both the dismiss listener and the
                // node click set it back down.
                Drawable drawable_up = getResources().getDrawable(R.drawable.ic_expand_up);
                drawable_up.setBounds(0, 0, drawable_up.getMinimumWidth(), drawable_up.getMinimumHeight());
                btnSort.setCompoundDrawables(null, null, drawable_up, null);
                sortTreePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        Drawable drawable_down = getResources().getDrawable(R.drawable.ic_expand_down);
                        drawable_down.setBounds(0, 0, drawable_down.getMinimumWidth(), drawable_down.getMinimumHeight());
                        btnSort.setCompoundDrawables(null, null, drawable_down, null);
                    }
                });
                sortTreePopupWindow.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<TreeNodeEntity>() {
                    @Override
                    public void onTreeNodeClick(TreeNodeEntity entity) {
                        switch (TextUtils.valueOfNoNull(entity.getNodeKey())) {
                            // "01" sorts by time added, "02" by name; any other key leaves order
                            // and mode as they were but still refreshes.
                            case "01":
                                //添加顺序
                                Collections.sort(mOrderDetailProductEntityList, new TimestampComparator());
                                mSortType = 0;
                                btnSort.setText(TextUtils.getString(R.string.s1471));
                                break;
                            case "02":
                                //名称排序
                                Collections.sort(mOrderDetailProductEntityList, new NameComparator());
                                mSortType = 1;
                                btnSort.setText(TextUtils.getString(R.string.h1256));
                                break;
                            default:
                                break;
                        }
                        mSaleOrderProductListAdapter.refresh();
                        Drawable drawable_down = getResources().getDrawable(R.drawable.ic_expand_down);
                        drawable_down.setBounds(0, 0, drawable_down.getMinimumWidth(), drawable_down.getMinimumHeight());
                        btnSort.setCompoundDrawables(null, null, drawable_down, null);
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
        // When the soft keyboard hides, count edits typed into the list are picked up by
        // recomputing the total and refreshing after a 200 ms delay.
        WeakRunnable<ExchangeOrderFragment_MPU> runnable = new WeakRunnable<ExchangeOrderFragment_MPU>(this) {
            @Override
            public void run(@NonNull final ExchangeOrderFragment_MPU weakThis) {
                // The view may already be gone when the keyboard hides; nothing is posted then.
                if (weakThis.getView() == null) {
                    return;
                }
                weakThis.getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //合计金额
                        weakThis.totalOrderAmount();
                        weakThis.mSaleOrderProductListAdapter.refresh();
                    }
                }, 200);
            }
        };

        SoftKeyboardUtils.addOnKeyboardHideListener(getActivity(), runnable);
        // initData must run before initView, which builds the search adapter from
        // mProductSkuAndProductEntityMap.
        initData();
        return initView(inflater, container);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Refreshing on focus lets the search results reflect selections made since the last
        // filter.
        if (hasFocus) {
            if (mSearchResultAdapter != null) {
                mSearchResultAdapter.refresh();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        ProductSKUEntity item = mSearchResultAdapter.getItem(position);
        if (item == null) {
            return;
        }
        //获取选择的商品sku和默认的库存状态KEY（01）
        if (isCanSellMultiStockStatus) {
            //可选择不同的库存状态，弹出库存状态选择弹窗
            SelectStockSatusDialog_MPU selectStockSatusDialog = new SelectStockSatusDialog_MPU(requireContext(), this, false);
            selectStockSatusDialog.show(item, mSelectedProductSkuAndStatusList);
        } else {
            // Single-status mode always uses stock status "01", so SKU "A1" gets key "A101".
            String defaultSkuAndStatus = item.getSKU() + "01";
            // A product already in the order is ignored rather than added twice.
            if (mSelectedProductSkuAndStatusList.contains(defaultSkuAndStatus)) {
                return;//已在界面中选择
            }
            mSelectedProductSkuAndStatusList.add(defaultSkuAndStatus);
            addSellProduct(item, "01");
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
     * 选择不同库存状态产品成功后的回调
     *
     * @param selectedSkuAndStatusKeyList 最新选择的商品状态与SKU组成的字符串list
     */
    @Override
    public void onProductStatusSelected(@NonNull List<String> selectedSkuAndStatusKeyList) {
        // The dialog returns the full selection, so lines missing from it are removed and new keys
        // added.
        updateSelectedProduct(selectedSkuAndStatusKeyList);
    }

    @Override
    public void onSave() {
        // Recomputed before saving so strTotalAmount matches the list handed to the state manager.
        totalOrderAmount();
        getStateManager(VehicleOrderManager_MPU.class).setExchangeDetailList(mOrderDetailProductEntityList);
    }

    @Override
    public void totalOrderAmount() {
        // Called from callbacks that can fire before the view exists or after the fragment is
        // detached.
        if (!isAdded() || txvTotalAmount == null) {
            return;
        }

        double totalAmount = 0;
        for (OrderDetailProductEntity_MPU orderDetailProduct : mOrderDetailProductEntityList) {
            // Lines without use-type sub-items add nothing to the total.
            List<OrderUseTypeDetailProduct_MPU> mUseTypeDetailProductEntityList = orderDetailProduct.getSubItems();
            if (mUseTypeDetailProductEntityList != null && mUseTypeDetailProductEntityList.size() > 0) {
                //有使用类型展开的商品价格合计显示
                for (OrderUseTypeDetailProduct_MPU entity : mUseTypeDetailProductEntityList) {
                    // Sub-items without a valid price, or of gift type, are left out of the total.
                    if (!entity.isHadValidPriceAndNotGiftType()) {
                        continue;
                    }
                    if (!entity.getUnits().isEmpty()) {
                        for (ProductUnit unit : entity.getUnits()) {
                            // Unparsable counts become 0 and, like negative counts, are skipped; a
                            // bad price becomes 0. Units of 3 at 2.5 and 2 at 4 give 7.5 + 8 =
                            // 15.5.
                            int productCount = Utils.obj2int(unit.getProductCount(), 0);
                            if (productCount <= 0) {
                                continue;
                            }
                            double price = Utils.obj2double(unit.getProductPrice(), 0);
                            double sum = MathUtils.multiply(productCount, price);
                            totalAmount = MathUtils.add(totalAmount, sum);
                        }
                    }
                }
            }
        }
        strTotalAmount = NumberUtils.getPrice(totalAmount);

        txvTotalAmount.setText(strTotalAmount);
    }

    /**
     * 初始化调拨单界面的数据
     */
    public void initData() {
        ProductSKUEntity.Dao dao = new ProductSKUEntity.Dao(getContext());
        mProductSkuAndProductEntityMap = dao.getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());

        //注册主仓库存加载完成时的回调
        InterfaceGetMainWarehouseStock.getInstance().registerReceiver(new WeakRunnable<ExchangeOrderFragment_MPU>(this) {
            @Override
            public void run(@NonNull ExchangeOrderFragment_MPU weakThis) {
                // The stock load can finish after the fragment is no longer usable; the callback
                // then does nothing.
                if (weakThis.isInvalidState()) {
                    return;
                }
                if (weakThis.mSaleOrderProductListAdapter == null) {
                    return;
                }
                // Clears the loading flag that updateSelectedProduct sets before starting the
                // stock request.
                weakThis.mSaleOrderProductListAdapter.setLoadingMainStock(false);
                weakThis.mSaleOrderProductListAdapter.refresh();
            }
        });

        //初始化使用类型模拟数据
        mUseTypeMap.put("08", UseType.getUseTypeLongName("08"));
        //初始化排序条件
        mSortTypeList.clear();
        // Name sort is added first and the add-order entry is inserted at index 0, so the menu
        // shows "01" above "02".
        TreeNodeEntity nameSortEntity = new TreeNodeEntity<>();
        nameSortEntity.setNodeKey("02");
        nameSortEntity.setNodeName("名称排序");
        mSortTypeList.add(nameSortEntity);
        TreeNodeEntity addOrderSortEntity = new TreeNodeEntity<>();
        addOrderSortEntity.setNodeKey("01");
        addOrderSortEntity.setNodeName("添加顺序排序");
        mSortTypeList.add(0, addOrderSortEntity);
        sortTreePopupWindow = new TreePopupWindow2<>(getActivity(), mSortTypeList);

        //读取已选择的订单商品列表
        List<OrderDetailProductEntity_MPU> exchangeDetailList = getStateManager(VehicleOrderManager_MPU.class).getExchangeDetailList();
        mOrderDetailProductEntityList.clear();
        mOrderDetailProductEntityList.addAll(exchangeDetailList);
        mSelectedProductSkuAndStatusList.clear();

        for (OrderDetailProductEntity_MPU entity : mOrderDetailProductEntityList) {
            // Rebuilds the selection keys from the restored lines so both stay in step.
            mSelectedProductSkuAndStatusList.add(entity.getSKU() + entity.getStockStatus());

            List<OrderUseTypeDetailProduct_MPU> subItems = entity.getSubItems();
            if (subItems != null && subItems.size() > 0) {
                for (OrderUseTypeDetailProduct_MPU orderUseTypeDetailProductEntity : subItems) {
                    if (orderUseTypeDetailProductEntity.getUnits().size() > 0) {
                        for (ProductUnit unit : orderUseTypeDetailProductEntity.getUnits()) {
                            // Collected across all restored units so one request covers them.
                            mNeedLoadProductIds.add(unit.getProductID());
                        }
                    }
                    //单品使用类型KEY（skukey+状态key+使用类型）
                    final String pidStatusUseType = entity.getSKU() + entity.getStockStatus() + orderUseTypeDetailProductEntity.getUseTypeKey();
                    mPidStatusUseTypeAndDetailMap.put(pidStatusUseType, orderUseTypeDetailProductEntity);
                }
            }
        }
        //加载主仓库存信息
        if (!mNeedLoadProductIds.isEmpty() && CM01_LesseeCM.isOrderEnableMainWarehouseInfo())
            InterfaceGetMainWarehouseStock.getInstance().execute(mNeedLoadProductIds);
    }

    /**
     * 初始化界面控件
     */
    private View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.vehicle_order_fragment, container, false);

        // Clicks are wrapped in OnNoRepeatClickListener before reaching onClick.
        view.findViewById(R.id.btnScanCode).setOnClickListener(new OnNoRepeatClickListener(this));
        view.findViewById(R.id.btnAddProduct).setOnClickListener(new OnNoRepeatClickListener(this));
        edSearch = view.findViewById(R.id.edSearch);
        edSearch.setOnFocusChangeListener(this);
        edSearch.addTextChangedListener(mSearchTextWatcher);
        llTitle = view.findViewById(R.id.llTitle);
        btnSort = view.findViewById(R.id.btnSort);
        btnSort.setOnClickListener(new OnNoRepeatClickListener(this));
        btnSort.setText(TextUtils.getString(R.string.s1471));
        rlSearchResult = view.findViewById(R.id.rlSearchResult);

        ListView lvSearchResult = view.findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(view.findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(this);
        // Needs mProductSkuAndProductEntityMap from initData; the adapter gets a new list built
        // from the map's values.
        mSearchResultAdapter = new SearchResultAdapter_MPU(getActivity(), new ArrayList<>(mProductSkuAndProductEntityMap.values()));
        lvSearchResult.setAdapter(mSearchResultAdapter);

        lvOrderList = view.findViewById(R.id.new_lv_order_list);
        lvOrderList.setEmptyView(view.findViewById(R.id.ll_vehicle_empty));
        txvTotalAmount = view.findViewById(R.id.txvTotalAmount);
        lvOrderList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change hides the keyboard, which also fires the delayed total
                // refresh set up in onCreateViewEx.
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        return view;
    }

    /**
     * 添加商品到列表
     *
     * @param productSKUEntity 基础商品信息实体
     * @param stockStatusCode  新增商品的库存状态编码
     */
    public void addSellProduct(ProductSKUEntity productSKUEntity, String stockStatusCode) {
        //创建订单商品实体
        OrderDetailProductEntity_MPU orderDetailProductEntity = OrderDetailProductEntity_MPU.newInstance(productSKUEntity, stockStatusCode, getCustomerID(), getProductPriceCustomerGroupdIdFinal());
        //创建使用类型为08的明细
        OrderUseTypeDetailProduct_MPU orderUseTypeDetailProductEntity = OrderUseTypeDetailProduct_MPU.newInstance("08", orderDetailProductEntity, getProductPriceCustomerGroupdIdFinal());
        //记录需要请求主仓库存的商品ID
        if (orderUseTypeDetailProductEntity.getUnits().size() > 0) {
            for (ProductUnit unit : orderUseTypeDetailProductEntity.getUnits()) {
                mNeedLoadProductIds.add(unit.getProductID());
            }
        }
        ArrayList<OrderUseTypeDetailProduct_MPU> list = new ArrayList<>();
        list.add(orderUseTypeDetailProductEntity);
        orderDetailProductEntity.setSubItems(list);
        //单品使用类型KEY（skukey+状态key+使用类型）
        final String pidStatusUseType = orderUseTypeDetailProductEntity.getSKU() + stockStatusCode + orderUseTypeDetailProductEntity.getUseTypeKey();
        mPidStatusUseTypeAndDetailMap.put(pidStatusUseType, orderUseTypeDetailProductEntity);
        // Inserted at the top, then re-sorted by the current sort mode, so its final position can
        // differ from 0.
        mOrderDetailProductEntityList.add(0, orderDetailProductEntity);
        //重新排序
        switch (mSortType) {
            case 0://添加顺序排序
                Collections.sort(mOrderDetailProductEntityList, new TimestampComparator());
                mSortType = 0;
                break;
            case 1://名称排序
                Collections.sort(mOrderDetailProductEntityList, new NameComparator());
                mSortType = 1;
                break;
        }
        // Looked up after sorting so the list scrolls to where the new line actually landed.
        final int index = mOrderDetailProductEntityList.indexOf(orderDetailProductEntity);
        lvOrderList.smoothScrollToPosition(index);
    }

    /**
     * 删除商品
     *
     * @param orderDetailProductEntity 订单详情商品实体类
     */
    @Override
    public void deleteProduct(OrderDetailProductEntity_MPU orderDetailProductEntity) {
        // A null entity is ignored.
        if (orderDetailProductEntity == null) {
            return;
        }
        //删除选择的基础商品状态SKU记录
        mSelectedProductSkuAndStatusList.remove(orderDetailProductEntity.getSKU() + orderDetailProductEntity.getStockStatus());
        mOrderDetailProductEntityList.remove(orderDetailProductEntity);
        mSaleOrderProductListAdapter.refresh();
        totalOrderAmount();
    }

    /**
     * 更新已选择窗口，添加删除选中的商品
     *
     * @param selectedSkuAndStatusKeyList 选择的商品状态与SKU组成的字符串list
     */
    public void updateSelectedProduct(List<String> selectedSkuAndStatusKeyList) {
        // Null counts as an empty selection, which removes every current line.
        if (selectedSkuAndStatusKeyList == null) {
            selectedSkuAndStatusKeyList = new ArrayList<>();
        }
        // 先删除取消选择的商品
        ArrayList<OrderDetailProductEntity_MPU> delItemList = new ArrayList<>();
        for (OrderDetailProductEntity_MPU pid_MPU : mOrderDetailProductEntityList) {
            final String selectedSkuAndStatus = pid_MPU.getSKU() + pid_MPU.getStockStatus();
            if (!selectedSkuAndStatusKeyList.contains(selectedSkuAndStatus)) {
                //在新选择的列表中不存在，则需要删除
                delItemList.add(pid_MPU);
            }
        }
        for (OrderDetailProductEntity_MPU needDelItem : delItemList) {
            deleteProduct(needDelItem);
        }

        //再追加新选择的商品
        for (String skuAndStatus : selectedSkuAndStatusKeyList) {
            if (!mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
                //列表中不存在时，则需要添加
                mSelectedProductSkuAndStatusList.add(skuAndStatus);
                //获取产品SKU与库存状态信息
                String productSKU = skuAndStatus.substring(0, skuAndStatus.length() - 2);
                String stockStatus = skuAndStatus.substring(skuAndStatus.length() - 2);
                //获取基础商品信息
                ProductSKUEntity productSKUEntity = mProductSkuAndProductEntityMap.get(productSKU);
                addSellProduct(productSKUEntity, stockStatus);
            }
        }
        //获取商品对应的主仓库存信息
        if (CM01_LesseeCM.isOrderEnableMainWarehouseInfo()) {
            mSaleOrderProductListAdapter.setLoadingMainStock(true);
            InterfaceGetMainWarehouseStock.getInstance().execute(mNeedLoadProductIds);
        }
        mSaleOrderProductListAdapter.refresh();
        // Each selection sync ends by closing the search panel, clearing the search box and
        // recomputing the total.
        rlSearchResult.setVisibility(View.GONE);
        edSearch.setText(null);
        edSearch.clearFocus();
        totalOrderAmount();
    }
}
