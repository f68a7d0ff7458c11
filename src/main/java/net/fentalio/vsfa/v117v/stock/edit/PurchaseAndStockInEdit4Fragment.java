/*
 * Edits the product lines of a purchase and stock-in order. Products can come from the search
 * list, from the product-selection screen or from a scanned barcode, and each becomes an
 * OrderDetailProductEntity_MPU row in the save data held by PurchaseAndStockInEdit4Model. The
 * selection is tracked as keys made of the SKU plus a two-character status code. These keys are
 * stored in the shared base data model, which lets every add path skip products already chosen.
 * onModelReady rebuilds the rows from those keys with their saved counts and prices, then feeds
 * both adapters. After each change the list adapter is refreshed and refreshStatistics rewrites
 * the total amount and the per-unit counts. Scanner input through ScanHelper is on while the page
 * is resumed or selected, and off on pause, deselection and destroy.
 */
package net.fentalio.vsfa.v117v.stock.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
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
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivityHelper;

public class PurchaseAndStockInEdit4Fragment extends PurchaseAndStockInEditBaseFragment implements PurchaseAndStockInEdit4Adapter.InnerOrderListListener,ScanHelper.OnBarCodeScannedListener
{
    /**
     * Created lazily by getDataModelExtended; read it through that method, since the field stays
     * null until the first call.
     */
    private PurchaseAndStockInEdit4Model mModelExtended;
    private PurchaseAndStockInEdit4Adapter mSaleOrderProductListAdapter;
    private RecyclerListView lvOrderList;
    /**
     * Holds every known product for text search. Its items are set in onModelReady, so the null
     * checks in the search listeners cover only the time before it is built.
     */
    private PurchaseAndStockInEdit4AdapterSearch mSearchResultAdapter;

    /**
     * Builds one row with a single use-type sub item: "02" for gift products, "01" otherwise. It
     * puts the row first, re-sorts by the current sort type and scrolls to where the row ended up.
     * It does not refresh the adapter or the totals, so callers must do both.
     */
    private void addProduct(ProductSKUEntity productSKUEntity, String statusCode) {
        OrderDetailProductEntity_MPU model = OrderDetailProductEntity_MPU.newInstance(productSKUEntity, statusCode, null, null);
        OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct = OrderUseTypeDetailProduct_MPU.newInstance(model.isGiftProductType() ? "02" : "01", model, null);
        List<OrderUseTypeDetailProduct_MPU> orderUseTypeDetailProductList = new ArrayList<>();
        orderUseTypeDetailProductList.add(orderUseTypeDetailProduct);
        model.setSubItems(orderUseTypeDetailProductList);
        // The row goes in at index 0, so it stays on top when the sort type is neither 0 nor 1 and
        // no sort runs.
        getDataModelExtended().getNeedSaveData().OrderDetailList.add(0, model);
        switch (getDataModelExtended().getSortType())
        {
            case 0:
                // Sort type 0 is set by the "01" option in onSortClick, and type 1 by "02". New
                // rows follow whichever order the user last chose.
                Collections.sort(getDataModelExtended().getNeedSaveData().OrderDetailList, new TimestampComparator());
                break;
            case 1:
                Collections.sort(getDataModelExtended().getNeedSaveData().OrderDetailList, new NameComparator());
                break;
        }
        // The position is looked up after sorting, because the sort may have moved the new row
        // away from index 0.
        lvOrderList.smoothScrollToPosition(getDataModelExtended().getNeedSaveData().OrderDetailList.indexOf(model));
    }

    /**
     * Used only when rebuilding saved selections. The row is appended without sorting or
     * scrolling. Each unit's count and price come from the base model under the key skuAndStatus
     * plus the unit's product ID; for example "ABC01" and unit ID "P9" give the key "ABC01P9".
     */
    private void addProduct4restore(String skuAndStatus, String statusCode, ProductSKUEntity productSKUEntity) {
        OrderDetailProductEntity_MPU model = OrderDetailProductEntity_MPU.newInstance(productSKUEntity, statusCode, null, null);
        OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct = OrderUseTypeDetailProduct_MPU.newInstance(model.isGiftProductType() ? "02" : "01", model, null);
        List<OrderUseTypeDetailProduct_MPU> orderUseTypeDetailProductList = new ArrayList<>();
        orderUseTypeDetailProductList.add(orderUseTypeDetailProduct);
        model.setSubItems(orderUseTypeDetailProductList);
        getDataModelExtended().getNeedSaveData().OrderDetailList.add(model);
        for(ProductUnit unit : orderUseTypeDetailProduct.getUnits()){
            unit.setProductCount(getDataModel().getSelectedProductCountBySKUStatusUPid(skuAndStatus+unit.getProductID()));
            unit.setProductPrice(getDataModel().getSelectedProductPriceBySKUStatusUPid(skuAndStatus+unit.getProductID()));
        }
    }

    /**
     * Removes the key from the selection first, so the same SKU and status can be added again.
     * Then it drops the row and redraws the list and the totals.
     */
    @Override
    public void deleteProduct(OrderDetailProductEntity_MPU orderDetailProductEntity) {
        getDataModelExtended().removeSelectedProductSkuAndStatusFromList(orderDetailProductEntity.getSKUAndStatusAsKey());
        getDataModelExtended().getNeedSaveData().OrderDetailList.remove(orderDetailProductEntity);
        mSaleOrderProductListAdapter.refresh();
        refreshStatistics();
    }

    /**
     * Wraps getDataModel() as it is at the first call, so the base model must already exist by
     * then.
     */
    public PurchaseAndStockInEdit4Model getDataModelExtended() {
        if(mModelExtended == null){
            mModelExtended = new PurchaseAndStockInEdit4Model(getDataModel());
        }
        return mModelExtended;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.vehicle_order_fragment;
    }

    @Override
    public void initDefaultView() {
        initView_SearchBar();
        // This label matches the default sort type 0 held by the model.
        getTextView(R.id.btnSort).setText("添加顺序排序");
        getTextView(R.id.btnSort).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { PurchaseAndStockInEdit4Fragment.this.onSortClick(); } });
        initView_ListView();
        // Held weakly, so the listener does not keep the fragment alive. If the view is gone when
        // the keyboard hides, nothing runs.
        SoftKeyboardUtils.addOnKeyboardHideListener(getActivity(), new WeakRunnable<PurchaseAndStockInEdit4Fragment>(this) {
            @Override
            public void run(PurchaseAndStockInEdit4Fragment weakThis) {
                if(weakThis.getView() == null) return;
                // 200 ms after the keyboard hides, the totals are recomputed and the rows redrawn,
                // so the screen shows any values edited in the rows.
                weakThis.getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        weakThis.refreshStatistics();
                        if(weakThis.mSaleOrderProductListAdapter != null)
                        {
                            weakThis.mSaleOrderProductListAdapter.refresh();
                        }
                    }
                }, 200);
            }
        });
    }

    private void initView_ListView() {
        // Starts with no items; the real order detail list is attached in onModelReady.
        mSaleOrderProductListAdapter = new PurchaseAndStockInEdit4Adapter(getActivity(),null);
        mSaleOrderProductListAdapter.setOnInnerOrderListListener(this);
        lvOrderList = (RecyclerListView)getView(R.id.new_lv_order_list);
        lvOrderList.setEmptyView(getView(R.id.ll_vehicle_empty));
        lvOrderList.setAdapter(mSaleOrderProductListAdapter);
        // Any change in scroll state hides the keyboard.
        lvOrderList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void initView_SearchBar() {
        getView(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                onScanClick();
            }
        });
        // When the field regains focus, the search results are redrawn from the adapter's current
        // state.
        getEditText(R.id.edSearch).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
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
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChangedEx(Editable s) {
                // Text that is not blank shows the result panel, passes the current selection keys
                // to the adapter and filters on the trimmed text. Blank text hides the panel.
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(s.toString()) && mSearchResultAdapter != null) {
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(getDataModelExtended().getSelectedProductSkuAndStatusReadOnlyList());
                    mSearchResultAdapter.filter(s.toString().trim());
                } else {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                }
            }
        });
        final ListView lvSearchResult = (ListView) getView(R.id.lvSearchResult);
        mSearchResultAdapter = new PurchaseAndStockInEdit4AdapterSearch(getContext());
        lvSearchResult.setAdapter(mSearchResultAdapter);
        lvSearchResult.setEmptyView(getView(R.id.ll_vehicle_search_empty));
        // Picking a result always uses status "01", so the key is the SKU plus "01". A product
        // already selected under that key is ignored, and the panel stays open.
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductSKUEntity pojo) {
                hideSoftKeyboard();
                String skuAndStatus = pojo.getSKU() + "01";
                if (getDataModelExtended().theSelectedProductSkuAndStatusListContains(skuAndStatus)) return;
                getDataModelExtended().addProductSkuAndStatusToSelectedList(skuAndStatus);
                addProduct(pojo, "01");
                mSaleOrderProductListAdapter.refresh();
                refreshStatistics();
                getView(R.id.rlSearchResult).setVisibility(View.GONE);
                // Clearing the text fires the text watcher with empty text, which also hides the
                // result panel.
                getEditText(R.id.edSearch).setText(null);
                getEditText(R.id.edSearch).clearFocus();
            }
        });
        getView(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onAddProductClick(); } });
    }

    /**
     * Opens the selection screen with the current keys. Every key it returns is split into a SKU
     * and a status, skipped if already selected, and otherwise added. The list and totals are
     * refreshed once after the loop, not once per product.
     */
    private void onAddProductClick() {
        SelectProductActivityHelper.show(this, getDataModelExtended().getSelectedProductSkuAndStatusReadOnlyList(), new SelectProductActivityHelper.OnGetValidResultListener() {
            public void onGetValidResult(List<String> skuAndStatusList) {
                if (skuAndStatusList.isEmpty()) return;
                for (String skuAndStatus : skuAndStatusList) {
                    if(getDataModelExtended().theSelectedProductSkuAndStatusListContains(skuAndStatus)) {
                        continue;
                    }
                    getDataModelExtended().addProductSkuAndStatusToSelectedList(skuAndStatus);
                    // The last two characters are the status code and the rest is the SKU; for
                    // example "SKU12302" gives the SKU "SKU123" and the status "02". Keys must be
                    // at least two characters long, or substring throws.
                    String sku = skuAndStatus.substring(0, skuAndStatus.length() - 2);
                    String statusCode = skuAndStatus.substring(skuAndStatus.length() - 2);
                    ProductSKUEntity productSKUEntity = getDataModelExtended().getProductSkuAndProductEntityMap().get(sku);
                    addProduct(productSKUEntity, statusCode);
                }
                mSaleOrderProductListAdapter.refresh();
                getView(R.id.rlSearchResult).setVisibility(View.GONE);
                getEditText(R.id.edSearch).setText(null);
                getEditText(R.id.edSearch).clearFocus();
                refreshStatistics();
            }
        });
    }

    /**
     * A scanned code only fills the search field, with the cursor at the end. The text watcher
     * then filters the results, and the user still picks the product from the list.
     */
    @Override
    public void onBarCodeScanned(String barCode) {
        getEditText(R.id.edSearch).setText(barCode);
        getEditText(R.id.edSearch).setSelection(getEditText(R.id.edSearch).getText().toString().length());
    }

    @Override
    public void onDestroy() {
        if(getContext() != null)
        {
            ScanHelper.disableScan(getContext());
        }
        super.onDestroy();
    }

    /**
     * Rows are rebuilt from the saved keys before the adapters get their data, so the first
     * refresh already shows them. The search adapter gets every product from the SKU map and
     * reapplies its current filter. The list adapter is given the order detail list itself, and
     * later add and delete calls change that same list.
     */
    @Override
    public void onModelReady() {
        for(String skuAndStatus : getDataModelExtended().getSelectedProductSkuAndStatusReadOnlyList()) {
            String sku = skuAndStatus.substring(0, skuAndStatus.length() - 2);
            String statusCode = skuAndStatus.substring(skuAndStatus.length() - 2);
            ProductSKUEntity productSKUEntity = getDataModelExtended().getProductSkuAndProductEntityMap().get(sku);
            addProduct4restore(skuAndStatus, statusCode, productSKUEntity);
        }
        mSearchResultAdapter.setOriginalItems(new ArrayList<>(getDataModelExtended().getProductSkuAndProductEntityMap().values()));
        mSearchResultAdapter.refilter();
        mSaleOrderProductListAdapter.setOriginalItems(getDataModelExtended().getNeedSaveData().OrderDetailList);
        mSaleOrderProductListAdapter.setDataModel(getDataModel());
        mSaleOrderProductListAdapter.refresh();
        refreshStatistics();
    }

    /**
     * Scanning follows page visibility: it is turned on here and in onResume, and off in
     * onPageUnSelected, onPause and onDestroy. This keeps scans from reaching a page that is not
     * shown.
     */
    @Override
    public void onPageSelected() {
        if(getContext() != null)
        {
            ScanHelper.enableScan(getContext(),this);
        }
        super.onPageSelected();
    }

    @Override
    public void onPageUnSelected() {
        if(getContext() != null)
        {
            ScanHelper.disableScan(getContext());
        }
        super.onPageUnSelected();
    }

    @Override
    public void onPause() {
        if(getContext() != null)
        {
            ScanHelper.disableScan(getContext());
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if(getContext() != null)
        {
            ScanHelper.enableScan(getContext(),this);
        }
        super.onResume();
    }

    /**
     * Opens the camera capture screen. On RESULT_OK with data, the decoded text, with null turned
     * into a non-null string, goes through onBarCodeScanned just like scanner input.
     */
    private void onScanClick() {
        startActivityForResult(new Intent(getContext(), CaptureActivity.class), new AvoidOnActivityResultListener() {
            public void onActivityResult(int resultCode, Intent data) {
               if(resultCode == Activity.RESULT_OK && data != null) {
                   onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, data)));
               }
            }
        });
    }

    private void onSortClick() {
        hideSoftKeyboard();
        // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set first.
        // The arrow points up while the popup is open and down again on dismiss or pick.
        Drawable drawable = this.getResources().getDrawable(R.drawable.ic_expand_up);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable, null);
        TreePopupWindow2 treePopupWindow = new TreePopupWindow2(getActivity(), getDataModelExtended().getSortTypeList());
        treePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_expand_down);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable, null);
            }
        });
        treePopupWindow.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<TreeNodeEntity>() {
            @Override
            public void onTreeNodeClick(TreeNodeEntity treeNodeEntity) {
                // Key "01" sorts by timestamp and stores sort type 0; "02" sorts by name and
                // stores type 1. Any other key only redraws the list. The stored type decides how
                // addProduct places later rows.
                switch (TextUtils.valueOfNoNull(treeNodeEntity.getNodeKey())) {
                    case "01":
                        Collections.sort(getDataModelExtended().getNeedSaveData().OrderDetailList, new TimestampComparator());
                        getDataModelExtended().setSortType(0);
                        getTextView(R.id.btnSort).setText("添加顺序排序");
                        break;
                    case "02":
                        Collections.sort(getDataModelExtended().getNeedSaveData().OrderDetailList, new NameComparator());
                        getDataModelExtended().setSortType(1);
                        getTextView(R.id.btnSort).setText("名称排序");
                        break;
                }
                mSaleOrderProductListAdapter.refresh();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_expand_down);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable, null);
            }
        });
        treePopupWindow.showAsDropDown(getView(R.id.llTitle));
    }

    @Override
    public void refreshStatistics() {
        // Stops early when the fragment is no longer valid or the total view is missing, and then
        // the saved TotalAmount is not updated.
        if(isInvalid() || getTextView(R.id.txvTotalAmount) == null) return;
        double amount = 0;
        // A LinkedHashMap keeps unit names in the order they are first met, and that is the order
        // the count text uses.
        Map<String, Integer> pCountTypeMap = new LinkedHashMap<>();
        for(OrderDetailProductEntity_MPU orderDetail : getDataModelExtended().getNeedSaveData().OrderDetailList) {
            if(orderDetail.getSubItems() == null || orderDetail.getSubItems().isEmpty()) continue;
            for(OrderUseTypeDetailProduct_MPU orderDetailUT : orderDetail.getSubItems()) {
                // Sub items that are gifts or lack a valid price are left out of both the amount
                // and the unit counts.
                if(!orderDetailUT.isHadValidPriceAndNotGiftType()) continue;
                if(orderDetailUT.getUnits().isEmpty()) continue;
                for(ProductUnit unit : orderDetailUT.getUnits()) {
                    // Null or non-numeric counts become 0, and counts of zero or less are skipped.
                    // For example, 2 units at 3.5 and 1 at 10 give an amount of 17.
                    int count = Utils.obj2int(unit.getProductCount(), 0);
                    if(count <= 0) continue;
                    amount = MathUtils.add(amount, MathUtils.multiply(count, Utils.obj2double(unit.getProductPrice(), 0)));
                    Integer value = pCountTypeMap.get(unit.getProductUnit());
                    if(value == null) {
                        value = 0;
                    }
                    value += count;
                    pCountTypeMap.put(unit.getProductUnit(), value);
                }
            }
        }
        // The formatted amount is written into the save data on every refresh, whether or not it
        // is shown.
        getDataModelExtended().getNeedSaveData().TotalAmount = NumberUtils.getPrice(amount);
        String totalProductCountText = refreshStatistics_getTotalProductUnitCountDisplayText(pCountTypeMap);
        // When prices are entered, the text shows the amount in yuan and then the counts;
        // otherwise it shows only the counts.
        if(getDataModel().isNeedInputPrice()){
            getTextView(R.id.txvTotalAmount).setText(String.format("%s元    %s", getDataModelExtended().getNeedSaveData().TotalAmount, totalProductCountText));
        }
        else {
            getTextView(R.id.txvTotalAmount).setText(totalProductCountText);
        }
    }

    /**
     * Builds the count text by joining each count with its unit name; for example box→5 and
     * piece→1 give "5box1piece". It returns "0" when the map is empty or every value is below 1.
     */
    private String refreshStatistics_getTotalProductUnitCountDisplayText(Map<String, Integer> pCountTypeMap) {
        if(pCountTypeMap == null || pCountTypeMap.size() == 0) {
            return "0";
        }
        else {
            StringBuilder sb = new StringBuilder();
            for(Map.Entry<String, Integer> keyValue : pCountTypeMap.entrySet()) {
                if(keyValue.getValue() == null || keyValue.getValue()<1) continue;
                sb.append(keyValue.getValue());
                sb.append(keyValue.getKey());
            }
            if(sb.length() == 0) {
                sb.append("0");
            }
            return String.valueOf(sb);
        }
    }
}
