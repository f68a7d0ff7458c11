/*
 * Lets the user build the reserve order lines for the current customer by typing in a search box,
 * scanning a code, or picking products on a separate selection screen. Each picked SKU becomes a
 * detail entity with status "01" and one sub-item of use type "06". addProduct, deleteProduct and
 * initData keep three structures in step: the list of SKU-and-status keys, the detail list, and a
 * map from pid/status/use-type keys to sub-items. The running total is recomputed from sub-item
 * units after adds, deletes, keyboard hide and save, and onSave writes the sorted list and the
 * total to the state manager.
 */
package net.fentalio.vsfa.v104v.work;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v008v.utils.KeyBordStateUtil;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderSelectProductActivity_MPU;

public class ReserveFragment_MPU extends WorkBaseScanFragment<ReserveManager_MPU> implements InnerOrderListAdapter_MPU.InnerOrderListListener{
    private static final String TAG = "ReserveFragment";

    private SearchResultAdapter_MPU mSearchResultAdapter;
    /**
     * Maps each SKU to its product entity for the customer and product group, as loaded in
     * initData. The search adapter is built from its values, and addProduct looks products up here
     * by SKU.
     */
    private Map<String,ProductSKUEntity> mProductSkuAndProductEntityMap;
    /**
     * Holds the use-type codes "06" and "02" with their long names. deleteProduct removes sub-item
     * entries only for the keys listed here.
     */
    private final Map<String,String> mUseTypeMap = new HashMap<>();

    private InnerOrderListAdapter_MPU mAdapter;
    private TextView txvTotalAmount;
    /**
     * Maps keys from getPidStatusUseTypeAsKey to sub-items. This map is handed to the list adapter
     * in initData and updated by addProduct, deleteProduct and initData.
     */
    private final Map<String,OrderUseTypeDetailProduct_MPU> mPidStatusUseTypeAndDetailMap = new HashMap<String,OrderUseTypeDetailProduct_MPU>();

    /**
     * Holds the order lines handed to the list adapter. totalOrderAmount sums over it, and onSave
     * sorts and stores it.
     */
    private final  List<OrderDetailProductEntity_MPU> OrderDetailList =new ArrayList<>();

    /**
     * Holds the SKU+status keys of products already in the order. addProduct uses it to skip
     * duplicates, and it is passed to the search adapter and to the selection screen so they know
     * what is already chosen.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();

    protected View initView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.work_reserve, container, false);
        initView_SearchBar(root);
        initView_ListView(root);
        txvTotalAmount=(TextView) root.findViewById(R.id.txvTotalAmount);
        root.findViewById(R.id.linearOrderReamrk).setVisibility(View.GONE);
        root.findViewById(R.id.splitline).setVisibility(View.GONE);
        root.findViewById(R.id.splitline4).setVisibility(View.VISIBLE);
        // 200 ms after the soft keyboard hides, the total is recomputed and the list is refreshed;
        // the getView() check skips this when the fragment no longer has a view.
        new KeyBordStateUtil(getActivity())
                .addOnKeyBordStateListener(new KeyBordStateUtil.onKeyBordStateListener() {
                    @Override
                    public void onSoftKeyBoardShow(int keyBoardHeight) {

                    }

                    @Override
                    public void onSoftKeyBoardHide() {
                        if (getView() != null) {
                            getView().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    totalOrderAmount();
                                    mAdapter.refresh();
                                }
                            }, 200);
                        }
                    }
                });
        // Runs only after txvTotalAmount is assigned, since totalOrderAmount returns early while
        // it is null; on first show it totals the lines restored by initData.
        totalOrderAmount();
        return root;
    }
    private void initView_ListView(View root) {
        RecyclerListView recyclerListViewOrderList = (RecyclerListView) root.findViewById(R.id.new_lv_order_list);
        recyclerListViewOrderList.setEmptyView(root.findViewById(R.id.ll_vehicle_empty));
        // mAdapter is created in initData, so onCreateViewEx must call initData before initView.
        recyclerListViewOrderList.setAdapter(mAdapter);
        recyclerListViewOrderList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
    }
    private void initView_SearchBar(View root) {
        root.findViewById(R.id.btn_scan_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                onScanClick();
            }
        });
        getEditText(R.id.edSearch).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && mSearchResultAdapter != null)
                    mSearchResultAdapter.refresh();
            }
        });
        // Blank or whitespace-only text hides the result panel. Otherwise the current selection is
        // handed over so the adapter can mark chosen items, and the list is filtered by the
        // trimmed text.
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                } else {
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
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
        });
        ListView lvSearchResult = (ListView) root.findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(root.findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setAdapter(mSearchResultAdapter);
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductSKUEntity selectedItem) {
                hideSoftKeyboard();

                // Picks from the search list always use status "01". For example, SKU "A100"
                // becomes key "A10001", which addProduct strips back to "A100".
                final String selectedProductSkuAndStatus = selectedItem.getSKU() + "01";
                addProduct(Collections.singletonList(selectedProductSkuAndStatus));
            }
        });
        root.findViewById(R.id.btn_add_product).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddProductClick();
            }
        });
    }
    /**
     * Takes SKU+status keys, skips any already selected, and strips the last two characters to get
     * the SKU. Each new line gets status "01" and a single use-type "06" sub-item, and is inserted
     * at the head of the list. An exception stops the loop with a toast, but lines added before it
     * stay. Afterwards the list refreshes, the search is cleared and hidden, and the total is
     * updated.
     */
    private void addProduct(List<String> selectedProductSkuAndStatusList) {
        try {
            for (String pidAndStatus : selectedProductSkuAndStatusList) {
                if (mSelectedProductSkuAndStatusList.contains(pidAndStatus))
                    continue;
                final String pid = pidAndStatus.substring(0, pidAndStatus.length() - 2);
                final OrderDetailProductEntity_MPU newItem = OrderDetailProductEntity_MPU.newInstance(mProductSkuAndProductEntityMap.get(pid), "01", getCustomerID());
                final OrderUseTypeDetailProduct_MPU subItemAddOffer=OrderUseTypeDetailProduct_MPU.newInstance("06",newItem);
                final List<OrderUseTypeDetailProduct_MPU> subItem = new ArrayList<>();
                subItem.add(subItemAddOffer);
                newItem.setSubItems(subItem);
                mSelectedProductSkuAndStatusList.add(pidAndStatus);
                // Registers the sub-item in the map shared with the adapter, so deleteProduct can
                // later remove it by the same key.
                mPidStatusUseTypeAndDetailMap.put(OrderUseTypeDetailProduct_MPU.getPidStatusUseTypeAsKey(subItemAddOffer),subItemAddOffer);
                OrderDetailList.add(0, newItem);
            }
        } catch (Exception e) {
            ToastEx.makeTextAndShowLong("添加产品时出现未知异常:\n" + e.getMessage());
            LogEx.e(TAG, e);
        }
        mAdapter.refresh();
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        getEditText(R.id.edSearch).setText(null);
        getEditText(R.id.edSearch).clearFocus();
        totalOrderAmount();
    }

    @Override
    public void deleteProduct(OrderDetailProductEntity_MPU item) {
        // Undoes addProduct: removes the selection key and the line, then drops the map entry for
        // every use type in mUseTypeMap.
        mSelectedProductSkuAndStatusList.remove(item.getSKUAndStatusAsKey());
        OrderDetailList.remove(item);
        for (String useTypeKey : mUseTypeMap.keySet()) {
            mPidStatusUseTypeAndDetailMap.remove(item.getPidStatusUseTypeAsKey(useTypeKey));
        }
        mAdapter.refresh();
        totalOrderAmount();
    }

    /**
     * Opens the selection screen with the current keys. On RESULT_OK with a non-empty returned
     * list, the keys go through addProduct, which ignores those already present.
     */
    private void onAddProductClick() {
        Intent intent = new Intent(getContext(), VehicleOrderSelectProductActivity_MPU.class);
        intent.putExtra("CustomerID", getCustomerID());
        intent.putExtra("产品客户组id", getProductCustomerGroupdIDownloaded());
        intent.putExtra("isScan", false);
        intent.putStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS", mSelectedProductSkuAndStatusList);
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    List<String> selectedProductSkuAndStatusList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                    if (selectedProductSkuAndStatusList != null && selectedProductSkuAndStatusList.size() > 0) {
                        addProduct(selectedProductSkuAndStatusList);
                    }
                }
            }
        });
    }
    @Override
    public boolean onBack() {
        // Returns true only when the search text is empty and the result panel is hidden.
        // Otherwise it clears the search, hides the panel and returns false.
        if (getEditText(R.id.edSearch).getText().toString().equals("") && getView(R.id.rlSearchResult).getVisibility() == View.GONE) {
            return true;
        }
        getEditText(R.id.edSearch).setText("");
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        return false;
    }

    

    @Override
    public View onCreateViewEx(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initData must run first because initView attaches the adapters built there.
        initData();
        return initView(inflater, container);
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
            // When leaving this page while the sell step has data, the "order changed" message is
            // added to its error list once; the contains check prevents duplicates. The
            // collections step is then told that this step's data may have changed.
            SellManager sellManager = getStateManager(SellManager.class);
            if (!sellManager.getAlsoDataAndDetail().isEmpty()) {
                List<String> errorList = sellManager.getErrorList();
                if (errorList == null) {
                    errorList = new ArrayList<>();
                    errorList.add("订货数据已修改，请前往销售单界面确认");
                } else {
                    if (!errorList.contains("订货数据已修改，请前往销售单界面确认")) {
                        errorList.add("订货数据已修改，请前往销售单界面确认");
                    }
                }
                sellManager.setErrorList(errorList);
            }
            MakeCollectionsManager makeCollectionsManager = getStateManager(MakeCollectionsManager.class);
            makeCollectionsManager.whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
    }

    @Override
    public void onSave() {
        totalOrderAmount();
        // The stored total is read back from the displayed text, so it matches the value formatted
        // by NumberUtils.getPrice in totalOrderAmount.
        getStateManager().setTotalAmount(NumberUtils.getPrice(getTextView(R.id.txvTotalAmount).getText().toString()));
        // Sorts the shared detail list in place by NameComparator before handing it to the state
        // manager.
        Collections.sort(OrderDetailList, new NameComparator());
         getStateManager().setDetailList(OrderDetailList);


    }

    @Override
    public void onBarCodeScanned(@NonNull final String result) {
        // Putting the scan result into the search box triggers the text watcher, which filters the
        // product list; the cursor is then moved to the end of the text.
        getEditText(R.id.edSearch).setText(result);
        getEditText(R.id.edSearch).setSelection(getEditText(R.id.edSearch).getText().toString().length());
    }

    private void onScanClick() {
        Intent intent = new Intent(getContext(), CaptureActivity.class);
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String result = QrScanHelper.onResult(0, resultCode, data);
                onBarCodeScanned(TextUtils.valueOfNoNull(result));
            }
        });
    }

    

    
    
    /**
     * 初始化加载中的数据
     */
    protected void initData() {
        // Builds the SKU map and use-type names, then restores any saved lines. Each saved line
        // adds its key, is appended in stored order, and registers every sub-item under a key
        // built from that sub-item's use type. The adapters are created last so they receive the
        // filled collections.
        mProductSkuAndProductEntityMap = new ProductSKUEntity.Dao(getContext()).getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupdIDownloaded());
        mUseTypeMap.put("06", C042.getUseTypeLongName("06"));
        mUseTypeMap.put("02",C042.getUseTypeLongName("02"));
        final List<OrderDetailProductEntity_MPU> localOrderDetailList = getStateManager().getDetailList();
        if (localOrderDetailList != null && !localOrderDetailList.isEmpty()) {
            for (OrderDetailProductEntity_MPU item: localOrderDetailList) {
                mSelectedProductSkuAndStatusList.add(item.getSKUAndStatusAsKey());
                OrderDetailList.add(item);
                final  List<OrderUseTypeDetailProduct_MPU> subItems=item.getSubItems();
                if(subItems!=null&&subItems.size()>0){
                    for(OrderUseTypeDetailProduct_MPU subItem:subItems){
                        OrderUseTypeDetailProduct_MPU subItem2 = subItem;
                        mPidStatusUseTypeAndDetailMap.put(item.getPidStatusUseTypeAsKey(subItem.getUseTypeKey()),subItem2);
                    }
                }
            }
        }
        // The search adapter gets every SKU entity for this customer and group.
        mSearchResultAdapter = new SearchResultAdapter_MPU(getActivity(), new ArrayList<ProductSKUEntity>(mProductSkuAndProductEntityMap.values()));
        mAdapter = new InnerOrderListAdapter_MPU(
                mPidStatusUseTypeAndDetailMap,
                getActivity(),
                OrderDetailList,
                mUseTypeMap,
                true
				);
        mAdapter.setOnInnerOrderListListener(this);
        mAdapter.setNeedCheckPrice(false);
    }
    @Override
    public void totalOrderAmount() {
        // Does nothing when the fragment is not added or the view has not been created yet.
        if (!isAdded() || txvTotalAmount == null) {
            return;
        }
        double totalAmount=0;

        for(OrderDetailProductEntity_MPU orderDetail:OrderDetailList){
            List<OrderUseTypeDetailProduct_MPU> subItems = orderDetail.getSubItems();
            for (OrderUseTypeDetailProduct_MPU subItem:subItems){
                // Only use types that C042 reports as having a valid price are counted. Counts
                // that are unparsable (read as 0) or not positive are skipped, and an unparsable
                // price counts as 0. Example: units 3 at 2.50 and 2 at 1.20 give 7.50 + 2.40 =
                // 9.90.
                if (C042.isHadValidPrice(subItem.getUseTypeKey()) && subItem.getUnits().isEmpty() == Boolean.FALSE) {
                    for (ProductUnit pu : subItem.getUnits()) {
                        int productCount = Utils.obj2int(pu.getProductCount(), 0);
                        if (productCount <= 0)
                            continue;
                        double price = Utils.obj2double(pu.getProductPrice(), 0);
                        double currentTotalAmount = MathUtils.multiply(productCount, price);
                        totalAmount = MathUtils.add(totalAmount, currentTotalAmount);
                    }
                }
            }
        }
        // The same formatted value is written to both the text and the tag.
        txvTotalAmount.setText(NumberUtils.getPrice(totalAmount));
        txvTotalAmount.setTag(NumberUtils.getPrice(totalAmount));
    }
}
