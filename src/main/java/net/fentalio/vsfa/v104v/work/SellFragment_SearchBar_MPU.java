/*
 * Runs the same search-bar flow as the non-MPU sell screen, but keyed by SKU plus stock status.
 * Typed text, a barcode scan and the picker's returned keys all end in add. add creates an MPU
 * order line for the fragment's customer with one use type "01" child, inserts it at the front of
 * the sell group, records the key in the shared selected list and notifies the fragment. Stock
 * entities are read from the fragment's in-vehicle map on each call instead of a cache kept here,
 * and no price choice is made in this class. initView_SearchBar must run first, because it assigns
 * the views and the adapter.
 */
package net.fentalio.vsfa.v104v.work;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;

public class SellFragment_SearchBar_MPU {
    /**
     * Request code for the scanner; results with this code go to onBarCodeScanned.
     */
    private static final int INTENT_BAR_CODE_NUM = 20000;
    private final SellGroupEntity_MPU m销售清单GroupEntity;
    private final SellFragment_MPU mSellFragment;
    /**
     * SKU-plus-status keys already on the order. The caller's list object is used directly, so
     * additions made here are visible to its other holders.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList;
    private SearchResultAdapter_MPU mSearchResultAdapter;
    private View rlSearchResult;
    private EditText edSearch;

    public SellFragment_SearchBar_MPU(@NonNull final SellFragment_MPU sellFragment, @NonNull final SellGroupEntity_MPU sellGroupEntity, @NonNull final ArrayList<String> selectedProductSkuAndStatusList) {
        mSellFragment = sellFragment;
        this.m销售清单GroupEntity = sellGroupEntity;
        this.mSelectedProductSkuAndStatusList = selectedProductSkuAndStatusList;
    }

    /**
     * Resets the bar before adding anything. Each key is recorded, then the line is built from the
     * entity, its stock status and the customer ID, and inserted at index 0. The success toast
     * appears only when exactly one product is added.
     */
    private void add(ProductSKUStockEntity... productEntityList) {
        if (productEntityList == null || productEntityList.length == 0) return;
        rlSearchResult.setVisibility(View.GONE);
        edSearch.setText(null);
        edSearch.clearFocus();
        for (ProductSKUStockEntity productEntity:productEntityList) {
            // Key example: SKU "S9" with stock status "2" gives "S92".
            mSelectedProductSkuAndStatusList.add(productEntity.getSKU() + productEntity.getStockStatus());
            OrderDetailProductEntity_MPU order = OrderDetailProductEntity_MPU.newInstance(productEntity, productEntity.getStockStatus(), mSellFragment.getCustomerID());
            order.addSubItem(OrderUseTypeDetailProduct_MPU.newInstance("01", order));
            m销售清单GroupEntity.addSubItem(0, order);
        }
        mSellFragment.onAddSellProductCompleted();
        if(productEntityList.length == 1) {
            ToastEx.showLong(String.format(Locale.getDefault(), "添加“%s”成功.", productEntityList[0].getSKUName()));
        }
    }
    /**
     * Maps each picker key through the fragment's in-vehicle map, then reuses the varargs add; a
     * null or empty list does nothing.
     */
    private void add(List<String> selectedProductSkuAndStatusList) {
        if (selectedProductSkuAndStatusList == null || selectedProductSkuAndStatusList.isEmpty()) return;
        final List<ProductSKUStockEntity> selectedProductList = new ArrayList<>(selectedProductSkuAndStatusList.size());
        for(String selectedProductSkuAndStatus : selectedProductSkuAndStatusList){
            selectedProductList.add(mSellFragment.getSkuStatusAndEtityMapInVehicle().get(selectedProductSkuAndStatus));
        }
        add(selectedProductList.toArray(new ProductSKUStockEntity[0]));
    }

    /**
     * Searches with no listener on each change reported through afterTextChangedEx; the other
     * callbacks do nothing.
     */
    private TextWatcher mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
        @Override
        public void afterTextChangedEx(Editable s) {
            search(s.toString(), null);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Wires the scan button, the search field, the picker button and the result list. The adapter
     * gets a copy of the in-vehicle map's values as they stand at this call.
     */
    public void initView_SearchBar(View rootView) {
        rootView.findViewById(R.id.btn_scan_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hide(mSellFragment, mSellFragment.getView());
                QrScanHelper.startForResult(mSellFragment, INTENT_BAR_CODE_NUM);
            }
        });

        edSearch = (EditText) rootView.findViewById(R.id.edSearch);
        edSearch.addTextChangedListener(mSearchTextWatcher);
        edSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The adapter is assigned only at the end of this method, so a focus event before
                // then must skip refresh.
                if (b && mSearchResultAdapter != null) {
                    mSearchResultAdapter.refresh();
                }
            }
        });

        rootView.findViewById(R.id.btn_add_product).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hide(mSellFragment, mSellFragment.getView());
                SelectProductActivity.start(mSellFragment, mSellFragment.getCustomerID(), mSelectedProductSkuAndStatusList, 2, mSellFragment.getProductCustomerGroupdIDownloaded());
            }
        });

        rlSearchResult = rootView.findViewById(R.id.rlSearchResult);
        ListView lvSearchResult = (ListView) rootView.findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(rootView.findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUStockEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductSKUStockEntity entity) {
                add(entity);
            }
        });
        mSearchResultAdapter = new SearchResultAdapter_MPU(mSellFragment.getActivity(), new ArrayList<ProductSKUStockEntity>(mSellFragment.getSkuStatusAndEtityMapInVehicle().values()));
        lvSearchResult.setAdapter(mSearchResultAdapter);
    }

    /**
     * Ignores a null Intent and non-OK results. Code 10000 carries picker keys under
     * INTENT_KEY_SELCTED_PRODUCTS, and the scan code carries a barcode that is made non-null
     * first.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) return;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10000) {
                add(data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS"));
            } else if (requestCode == INTENT_BAR_CODE_NUM) {
                onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(requestCode, resultCode, data)));
            }
        }
    }

    /**
     * Returns true only when nothing is typed and the results are hidden; otherwise it clears both
     * and returns false.
     */
    public boolean onBack() {
        boolean result;
        if (edSearch.getText().toString().equals("") && rlSearchResult.getVisibility() == View.GONE) {
            result = true;
        } else {
            edSearch.setText("");
            rlSearchResult.setVisibility(View.GONE);
            result = false;
        }
        return result;
    }

    /**
     * Sets the field with the watcher detached, so no second search starts, and puts the cursor at
     * the end. A single match is added immediately, and several matches stay listed for the user
     * to pick.
     */
    public void onBarCodeScanned(@NonNull String barCode) {
        edSearch.removeTextChangedListener(mSearchTextWatcher);
        edSearch.setText(barCode);
        edSearch.setSelection(edSearch.getText().toString().length());
        edSearch.addTextChangedListener(mSearchTextWatcher);
        search(barCode, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                switch (count) {
                    case 0:
                        // With no match, the barcode is resolved to its SKUs, and the first
                        // selected product with one of those SKUs gets a duplicate toast while the
                        // results are hidden.
                        final List<String> matchedSKUList = ProductSKUEntity.Dao.getMatchedSKUListByBarCode(barCode);
                        Iterator<String> i = mSelectedProductSkuAndStatusList.iterator();
                        while (i.hasNext()) {
                            ProductSKUStockEntity product = mSellFragment.getSkuStatusAndEtityMapInVehicle().get(i.next());
                            if (matchedSKUList.contains(product.getSKU())) {
                                ToastEx.showLong(String.format(Locale.getDefault(), "“%s”不能重复添加!", product.getSKUName()));
                                rlSearchResult.setVisibility(View.GONE);
                                break;
                            }
                        }
                        break;
                    case 1:
                        add(mSearchResultAdapter.getItems().get(0));
                        break;
                }
            }
        });
    }

    /**
     * Blank text hides the results. Otherwise the adapter receives the current selected keys and
     * filters on the trimmed text, passing the listener through.
     */
    private void search(String newText, Filter.FilterListener filterListener) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(newText)) {
            rlSearchResult.setVisibility(View.GONE);
        } else {
            rlSearchResult.setVisibility(View.VISIBLE);
            mSearchResultAdapter.setSelectedProductSkuAndStatusList(mSelectedProductSkuAndStatusList);
            mSearchResultAdapter.filter(newText.trim(), filterListener);
        }
    }
}
