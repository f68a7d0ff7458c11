/*
 * Builds and edits the product list of a return-sales work step. Products come from a debounced
 * search box, a barcode scan or a product-picker screen, and each is identified by its SKU
 * followed by a two-character stock status. Every added product gets one default use-type sub-line
 * keyed "01", and the total shown sums count times price over the priced units. OrderDetailList
 * and mPidStatusUseTypeAndDetailMap are shared by reference with InnerOrderListAdapter_MPU, so
 * changes here appear after mAdapter.refresh(). onSave stores the list and total in the state
 * manager, and onPageUnSelected can flag the sales step with an error message.
 */
package net.fentalio.vsfa.v104v.work;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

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
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.TimestampComparator;
import net.fentalio.vsfa.v002v.entity.UseTypeHelper;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v003v.component.TreePopupWindow;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v008v.utils.KeyBordStateUtil;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog_MPU;

public class ReturnSalesFragment_MPU extends WorkBaseScanFragment<ReturnSalesManager_MPU> implements InnerOrderListAdapter_MPU.InnerOrderListListener {
    private static final String TAG = "ReturnSalesFragment";


    //region 变量定义
    private RecyclerListView lvReturnSalesList;
    /**
     * Maps an SKU to its product entity; updateSelectedProduct looks products up here by the SKU
     * part of a selection key.
     */
    private Map<String, ProductSKUEntity> mProductSkuAndProductEntityMap;
    /**
     * Use-type key to display name, filled with "01" and "02" in initData; deleteProduct walks its
     * keys to drop every possible sub-line of a product.
     */
    private final Map<String, String> mUseTypeMap = new HashMap<>();
    /**
     * Maps a key built from a product and a use-type key to that use-type sub-line. The adapter
     * gets this same map, so entries added or removed here are what it sees.
     */
    private final Map<String, OrderUseTypeDetailProduct_MPU> mPidStatusUseTypeAndDetailMap = new HashMap<>();
    private SearchResultAdapter_MPU mSearchResultAdapter;
    private InnerOrderListAdapter_MPU mAdapter;
    /**
     * Choices for the sort popup; onSortClick switches on their node keys "01" and "02".
     */
    private final List<TreeNodeEntity> mSortTypeList = new ArrayList<>();
    /**
     * Lines of the return order, shown directly by mAdapter and handed to the state manager on
     * save.
     */
    private final List<OrderDetailProductEntity_MPU> OrderDetailList = new ArrayList<>();
    /**
     * SKU-plus-status keys of the products already in the list, passed to the stock-status dialog
     * and the product picker so they know the current selection.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    /**
     * 0 keeps the list in timestamp order and 1 in name order; addProduct re-sorts by this after
     * each insert.
     */
    private int mSortType = 0;

    //endregion

    //region Common Functions
    private void addProduct(ProductSKUEntity productSKUEntity, String stockStatus) {
        // Builds a new line with a single default "01" sub-line and registers that sub-line in the
        // shared map before inserting. The adapter is not refreshed here; updateSelectedProduct
        // refreshes once after all additions.
        OrderDetailProductEntity_MPU orderDetailProductEntity =//正常退货添加默认用途1
                OrderDetailProductEntity_MPU.newInstance(productSKUEntity, stockStatus, getCustomerID());
        OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct =
                OrderUseTypeDetailProduct_MPU.newInstance("01", "折现", orderDetailProductEntity);
        List<OrderUseTypeDetailProduct_MPU> orderDetailProductEntityList = new ArrayList<>();
        orderDetailProductEntityList.add(orderUseTypeDetailProduct);
        orderDetailProductEntity.setSubItems(orderDetailProductEntityList);
        mPidStatusUseTypeAndDetailMap.put(orderDetailProductEntity.getPidStatusUseTypeAsKey(orderUseTypeDetailProduct.getUseTypeKey()),
                orderUseTypeDetailProduct);
        // Inserted at the front, then re-sorted by the current mode; for any mode other than 0 or
        // 1 no sort runs and the new line stays first.
        OrderDetailList.add(0, orderDetailProductEntity);
        switch (mSortType) {
            case 0:
                Collections.sort(OrderDetailList, new TimestampComparator());
                mSortType = 0;
                break;
            case 1:
                Collections.sort(OrderDetailList, new NameComparator());
                mSortType = 1;
                break;
        }
        // Scrolls to wherever the sort placed the new line.
        lvReturnSalesList.smoothScrollToPosition(OrderDetailList.indexOf(orderDetailProductEntity));
    }

    /**
     * Called by the adapter through InnerOrderListListener and by updateSelectedProduct. It
     * removes the selection key and the line, then clears the refreshed view and total.
     */
    @Override
    public void deleteProduct(OrderDetailProductEntity_MPU order) {
        mSelectedProductSkuAndStatusList.remove(order.getSKUAndStatusAsKey());
        OrderDetailList.remove(order);
        // The line's own use types are not checked; a remove is tried for every known use-type
        // key, so a missing key is simply ignored.
        for (String useTypeKey : mUseTypeMap.keySet()) {
            mPidStatusUseTypeAndDetailMap.remove(order.getPidStatusUseTypeAsKey(useTypeKey));
        }
        mAdapter.refresh();
        totalOrderAmount();
    }

    //endregion

    //region Override Functions
    protected void initData() {
        // Runs before initView, so the adapters exist when the views bind them.
        mProductSkuAndProductEntityMap = new ProductSKUEntity.Dao(getContext()).getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupdIDownloaded());
        mUseTypeMap.put("01", "折现");
        mUseTypeMap.put("02", "折货");
        mSortTypeList.clear();
        {//初始化排序方式列表
            TreeNodeEntity<String> group = new TreeNodeEntity<>();
            group.setNodeKey("02");
            group.setNodeName("名称排序");
            mSortTypeList.add(group);
        }
        {
            // Inserted at index 0, so "添加顺序排序" comes before "名称排序" in the popup.
            TreeNodeEntity<String> group = new TreeNodeEntity<>();
            group.setNodeKey("01");
            group.setNodeName("添加顺序排序");
            mSortTypeList.add(0, group);
        }
        // Restores lines saved by an earlier onSave; the three collections are rebuilt together
        // from them. With a null or empty list they are left as they were.
        List<OrderDetailProductEntity_MPU> detailList = getStateManager().getDetailList();
        if (detailList != null && !detailList.isEmpty()) {
            mSelectedProductSkuAndStatusList.clear();
            OrderDetailList.clear();
            mPidStatusUseTypeAndDetailMap.clear();
            for (OrderDetailProductEntity_MPU orderDetailProductEntity : detailList) {
                mSelectedProductSkuAndStatusList.add(orderDetailProductEntity.getSKUAndStatusAsKey());
                OrderDetailList.add(orderDetailProductEntity);
                List<OrderUseTypeDetailProduct_MPU> subItems = orderDetailProductEntity.getSubItems();
                // Lines without sub-lines are kept in the list but add nothing to the map.
                if (subItems != null && subItems.size() > 0) {
                    for (OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct : subItems) {
                        mPidStatusUseTypeAndDetailMap.put(orderDetailProductEntity.getPidStatusUseTypeAsKey(orderUseTypeDetailProduct.getUseTypeKey()),
                                orderUseTypeDetailProduct);
                    }
                }
            }
        }
        mSearchResultAdapter = new SearchResultAdapter_MPU(getActivity(), new ArrayList<>(mProductSkuAndProductEntityMap.values()));
        // The adapter is handed the live map and list, not copies made here.
        mAdapter = new InnerOrderListAdapter_MPU(mPidStatusUseTypeAndDetailMap, getActivity(), OrderDetailList, mUseTypeMap, false);
        mAdapter.setOnInnerOrderListListener(this);
        // Price checking in the adapter is turned off for this step.
        mAdapter.setNeedCheckPrice(false);
    }

    protected View initView(LayoutInflater inflater, ViewGroup container) {
        View llContentView = inflater.inflate(R.layout.vehicle_order_fragment, container, false);
        initView_SearchBar(llContentView);
        // The label starts as the timestamp choice, matching the initial mSortType of 0.
        getTextView(R.id.btnSort).setText("添加顺序排序");
        getTextView(R.id.btnSort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortClick();
            }
        });
        initView_ListView(llContentView);
        new KeyBordStateUtil(getActivity()).addOnKeyBordStateListener(new KeyBordStateUtil.onKeyBordStateListener() {
            @Override
            public void onSoftKeyBoardShow(final int height) {

            }

            @Override
            public void onSoftKeyBoardHide() {
                // getView() can be null once the fragment's view is gone, so the delayed task is
                // only posted while it exists.
                if (getView() != null) {
                    getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After the keyboard closes, the 200 ms delay lets edits typed into
                            // list rows settle before the total is recomputed and the rows are
                            // redrawn.
                            totalOrderAmount();
                            mAdapter.refresh();
                        }
                    }, 200);
                }
            }
        });
        totalOrderAmount();
        return llContentView;
    }

    private void initView_ListView(View llContentView) {
        lvReturnSalesList = (RecyclerListView) llContentView.findViewById(R.id.new_lv_order_list);
        lvReturnSalesList.setEmptyView(llContentView.findViewById(R.id.ll_vehicle_empty));
        lvReturnSalesList.setAdapter(mAdapter);
        lvReturnSalesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change in scroll state hides the keyboard.
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void initView_SearchBar(View llContentView) {
        llContentView.findViewById(R.id.btn_scan_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                onScanClick();
            }
        });
        getEditText(R.id.edSearch).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Refreshing on focus makes the result list current each time the search box is
                // entered.
                if (hasFocus && mSearchResultAdapter != null) {
                    mSearchResultAdapter.refresh();
                }
            }
        });
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChangedEx(Editable s) {
                // Blank or whitespace-only text hides the result panel; other text is trimmed and
                // used to filter the results.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                } else {
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    mSearchResultAdapter.filter(s.toString().trim());
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        ListView llSearchListView = (ListView) llContentView.findViewById(R.id.lvSearchResult);
        llSearchListView.setEmptyView(llContentView.findViewById(R.id.ll_vehicle_search_empty));
        llSearchListView.setAdapter(mSearchResultAdapter);
        llSearchListView.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id, final ProductSKUEntity order) {
                hideSoftKeyboard();
                // The dialog gets the live selection list and reports the full new selection,
                // which updateSelectedProduct applies as a replacement.
                new SelectStockSatusDialog_MPU(getActivity(), order, mSelectedProductSkuAndStatusList, new SelectStockSatusDialog_MPU.UseTypeChangeListener() {
                    @Override
                    public void changeSelectedProduct(ArrayList<String> list) {
                        updateSelectedProduct(list);
                    }
                });
            }
        });
        llContentView.findViewById(R.id.btn_add_product).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddProductClick();
            }
        });
    }

    private void onAddProductClick() {
        // The picker gets the current selection and sends back the full chosen list under
        // "INTENT_KEY_SELCTED_PRODUCTS".
        SelectProductActivity.start(this, getCustomerID(), mSelectedProductSkuAndStatusList, 4, getProductCustomerGroupdIDownloaded(), new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // With an OK result whose intent lacks that extra, the list is null, and
                // updateSelectedProduct treats null as empty, removing every line.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> selectedIDList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                    updateSelectedProduct(selectedIDList);
                }
            }
        });
    }

    @Override
    public boolean onBack() {
        // Returns true only when the search box is empty and the result panel is hidden. Otherwise
        // it clears the box, hides the panel and returns false.
        if (getEditText(R.id.edSearch).getText().toString().equals("")
                && getView(R.id.rlSearchResult).getVisibility() == View.GONE) {
            return true;
        } else {
            getEditText(R.id.edSearch).setText("");
            getView(R.id.rlSearchResult).setVisibility(View.GONE);
            return false;
        }
    }

    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        // Setting the text fires the search watcher, so the scanned code filters the results like
        // typed input.
        getEditText(R.id.edSearch).setText(barCode);
        // The cursor is placed after the last character of the code.
        getEditText(R.id.edSearch).setSelection(getEditText(R.id.edSearch).getText().toString().length());
    }

    @Override
    public View onCreateViewEx(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initData must come first, since initView binds mAdapter and mSearchResultAdapter, which
        // it creates.
        initData();
        return initView(inflater, container);
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        SellManager sellManager = getStateManager(SellManager.class);
        // The flag is raised only when this step holds lines, or the state manager has a list, and
        // the sales manager already has data.
        if ((!OrderDetailList.isEmpty() || getStateManager().getDetailList() != null) && !sellManager.getAlsoDataAndDetail().isEmpty()) {//销售单界面留下数据
            List<String> errs = sellManager.getErrorList();
            // A null error list is replaced by a new one. The message is added only if absent, so
            // repeated page switches do not duplicate it.
            if (errs == null) {
                errs = new ArrayList<>();
                errs.add("退货信息已修改，请前往销售单界面确认");
            } else if (!errs.contains("退货信息已修改，请前往销售单界面确认")) {
                errs.add("退货信息已修改，请前往销售单界面确认");
            }
            sellManager.setErrorList(errs);
        }
        // The collections step is told this step's data may have changed, whether or not the
        // message above was added.
        getStateManager(MakeCollectionsManager.class).whenOnRelatedWorkStepDataMaybeChanged(this.getWorkStepTitle());
    }

    @Override
    public void onSave() {
        totalOrderAmount();
        // The total is recomputed first, then parsed back from the displayed text, so the stored
        // amount matches what the user sees.
        getStateManager().setTotalAmount(NumberUtils.getPrice(getTextView(R.id.txvTotalAmount).getText().toString()));
        // Sorting reorders the list the adapter shares, so it shows in name order afterwards;
        // mSortType and the button label are left unchanged.
        Collections.sort(OrderDetailList, new NameComparator());//最终以名称排序
        getStateManager().setDetailList(OrderDetailList);
    }
    //endregion

    //region Inner Functions
    private void onScanClick() {
        Intent i = new Intent(getContext(), CaptureActivity.class);
        // The callback runs for every result code, and valueOfNoNull guarantees onBarCodeScanned a
        // non-null string.
        startActivityForResult(i, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, data)));
            }
        });
    }

    private void onSortClick() {
        hideSoftKeyboard();
        Drawable drawable = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_in);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        // The "in" arrow shows while the popup is open; dismissing it or picking an entry switches
        // back to the "out" arrow.
        getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable, null);
        TreePopupWindow popupWindow = new TreePopupWindow(getActivity(), mSortTypeList);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_out);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable, null);
            }
        });
        popupWindow.setOnTreeNodeClickListener(new TreePopupWindow.OnTreeNodeClickListener<TreeNodeEntity<String>>() {
            @Override
            public void onTreeNodeClick(TreeNodeEntity<String> treeNodeEntity) {
                // A null key becomes a non-null string first; keys other than "01" and "02" change
                // nothing but the list is still refreshed.
                switch (TextUtils.valueOfNoNull(treeNodeEntity.getNodeKey())) {
                    case "01":
                        Collections.sort(OrderDetailList, new TimestampComparator());
                        mSortType = 0;
                        getTextView(R.id.btnSort).setText("添加顺序排序");
                        break;
                    case "02":
                        Collections.sort(OrderDetailList, new NameComparator());
                        mSortType = 1;
                        getTextView(R.id.btnSort).setText("名称排序");
                        break;
                }
                mAdapter.refresh();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_out);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable, null);
            }
        });
        popupWindow.showAsDropDown(getView(R.id.llTitle));
    }

    @Override
    public void totalOrderAmount() {
        // Skipped when the fragment is detached or the total view cannot be found.
        if (!isAdded() || getTextView(R.id.txvTotalAmount) == null) return;
        double totalAmount = 0;
        for (OrderDetailProductEntity_MPU orderDetailProductEntity : OrderDetailList) {
            // A sub-line counts only if UseTypeHelper says its use type has a valid price and it
            // has at least one unit.
            for (OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct : orderDetailProductEntity.getSubItems())
                if (UseTypeHelper.isHadValidPrice(orderUseTypeDetailProduct.getUseTypeKey()) && !orderUseTypeDetailProduct.getUnits().isEmpty()) {
                    for (ProductUnit productUnit : orderUseTypeDetailProduct.getUnits()) {
                        // A count that cannot be read becomes 0 and, like a negative count, is
                        // skipped. An unreadable price counts as 0.
                        int count = Utils.obj2int(productUnit.getProductCount(), 0);
                        if (count <= 0) continue;
                        // Example: units of 3 at 2.5 and 0 at 9 give 3 × 2.5 = 7.5, because the
                        // zero-count unit is skipped.
                        totalAmount = MathUtils.add(totalAmount, MathUtils.multiply(count, Utils.obj2double(productUnit.getProductPrice(), 0)));
                    }
                }
        }
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(totalAmount));
        // The formatted text is also kept as the view's tag.
        getTextView(R.id.txvTotalAmount).setTag(getTextView(R.id.txvTotalAmount).getText());
    }

    /**
     * Treats the given keys as the complete new selection: lines not in it are deleted, keys not
     * yet selected are added, and all other lines stay untouched.
     */
    private void updateSelectedProduct(@Nullable List<String> selectedIDList) {
        if (selectedIDList == null) selectedIDList = new ArrayList<>();
        List<OrderDetailProductEntity_MPU> removedItems = new ArrayList<>();
        // Lines to delete are gathered first, because deleteProduct removes from OrderDetailList
        // and changing it during this loop would throw.
        for (OrderDetailProductEntity_MPU orderDetailProductEntity : OrderDetailList) {
            if (!selectedIDList.contains(orderDetailProductEntity.getSKU() + orderDetailProductEntity.getStockStatus())) {
                removedItems.add(orderDetailProductEntity);
            }
        }
        for (OrderDetailProductEntity_MPU orderDetailProductEntity : removedItems) {
            deleteProduct(orderDetailProductEntity);
        }
        for (String skuAndStatus : selectedIDList) {
            if (!mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
                mSelectedProductSkuAndStatusList.add(skuAndStatus);
                // The last two characters are the stock status and the rest is the SKU. For
                // example, "A1234501" gives SKU "A12345" and status "01". Keys shorter than two
                // characters make substring throw.
                String sku = skuAndStatus.substring(0, skuAndStatus.length() - 2);
                String stockStatus = skuAndStatus.substring(skuAndStatus.length() - 2, skuAndStatus.length());
                addProduct(mProductSkuAndProductEntityMap.get(sku), stockStatus);
            }
        }
        // Once the selection is applied, the list is redrawn, the search is closed and cleared,
        // and the total is recomputed.
        mAdapter.refresh();
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        getEditText(R.id.edSearch).setText(null);
        getEditText(R.id.edSearch).clearFocus();
        totalOrderAmount();
    }
    //endregion
}
