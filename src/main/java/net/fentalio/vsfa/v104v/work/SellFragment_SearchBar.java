/*
 * Drives the sell screen's search bar. Typed text, a barcode scan and a key list returned from the
 * product picker all end in add. add builds an order line with use type "01" and a chosen price,
 * inserts it at the front of the sell group, records its key in the shared selected list and
 * notifies the fragment. A key is product ID followed by stock status, and the same key indexes
 * both the stock product map and the selected list. The stock map and the customer price map are
 * each loaded once and then cached. initView_SearchBar must run before the other public methods,
 * because it assigns the views and the adapter they use.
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
import java.util.Map;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v104v.work.entity.CustomerGroupProductPriceEntity;
import net.fentalio.vsfa.v110v.vehicle.add.ProductEntity;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;

public class SellFragment_SearchBar {
    /**
     * Request code for the scanner; onActivityResult sends results with this code to
     * onBarCodeScanned.
     */
    private static final int INTENT_BAR_CODE_NUM = 20000;
    private final SellGroupEntity m销售清单GroupEntity;
    private final SellFragment mSellFragment;
    /**
     * Keys of products already on the order. The list object comes from the caller, so additions
     * made here are seen by anyone else holding it, and it is also handed to the adapter and the
     * picker.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList;
    private SearchResultAdapter mSearchResultAdapter;
    private View rlSearchResult;
    private Map<String, CustomerGroupProductPriceEntity> mCustomerProductPricing; /*客户分组品项价格*/
    /**
     * Stock products keyed the same way as the selected list; null until getStockProductInfoMap
     * first loads it.
     */
    private Map<String, ProductEntity> mStockProductInfoMap;
    private EditText edSearch;

    public SellFragment_SearchBar(@NonNull final SellFragment sellFragment, @NonNull final SellGroupEntity sellGroupEntity, @NonNull final ArrayList<String> selectedProductSkuAndStatusList) {
        mSellFragment = sellFragment;
        this.m销售清单GroupEntity = sellGroupEntity;
        this.mSelectedProductSkuAndStatusList = selectedProductSkuAndStatusList;
    }

    /**
     * Clearing the text and hiding the results first resets the bar. For each product, the key is
     * recorded, then the built line is inserted at index 0 of the sell group. The success toast
     * appears only for a single product, so adding three from the picker shows none.
     */
    private void add(ProductEntity... productEntityList) {
        if (productEntityList == null || productEntityList.length == 0) return;
        rlSearchResult.setVisibility(View.GONE);
        edSearch.setText(null);
        edSearch.clearFocus();
        for (ProductEntity productEntity:productEntityList) {
            // Key example: product ID "P01" with stock status "1" gives "P011", with no separator.
            mSelectedProductSkuAndStatusList.add(productEntity.getProductID() + productEntity.getStockSatus());
            m销售清单GroupEntity.addSubItem(0, getNeedAddOrderDetailProductEntity(productEntity, productEntity.getStockSatus()));
        }
        mSellFragment.onAddSellProductCompleted();
        if(productEntityList.length == 1) {
            ToastEx.showLong(String.format(Locale.getDefault(), "添加“%s”成功.", productEntityList[0].getProductName()));
        }
    }
    /**
     * Turns picker keys into stock products through the cached map, then reuses the varargs add; a
     * null or empty list does nothing.
     */
    private void add(List<String> selectedProductSkuAndStatusList) {
        if (selectedProductSkuAndStatusList == null || selectedProductSkuAndStatusList.isEmpty()) return;
        final List<ProductEntity> selectedProductList = new ArrayList<>(selectedProductSkuAndStatusList.size());
        for(String selectedProductSkuAndStatus : selectedProductSkuAndStatusList){
            selectedProductList.add(getStockProductInfoMap().get(selectedProductSkuAndStatus));
        }
        add(selectedProductList.toArray(new ProductEntity[0]));
    }

    /**
     * Loaded on first use for the fragment's current customer ID and kept for this object's life;
     * it is not reloaded afterwards.
     */
    private Map<String, CustomerGroupProductPriceEntity> getCustomerProductPricing() {
        if (mCustomerProductPricing == null) {
            mCustomerProductPricing = new CustomerGroupProductPriceEntity.Dao(mSellFragment.getContext()).getCustomerProductPricing(mSellFragment.getCustomerID());
        }
        return mCustomerProductPricing;
    }

    /**
     * Looks up the customer price entry twice, once with the product ID key and once with the
     * big-unit ID key, both suffixed with the same stock status. It then attaches a single
     * use-type child to the new line.
     */
    private OrderDetailProductEntity getNeedAddOrderDetailProductEntity(ProductEntity productEntity, String productStockStatus) {
        OrderDetailProductEntity result = OrderDetailProductEntity.newEntity(productEntity, getCustomerProductPricing().get(productEntity.getProductID() + productStockStatus), getCustomerProductPricing().get(productEntity.getBigProductID() + productStockStatus), productStockStatus);

        result.addSubItem(getNeedAddOrderUseTypeDetailProduct(productEntity, result));
        return result;
    }

    @NonNull
    private OrderUseTypeDetailProduct getNeedAddOrderUseTypeDetailProduct(ProductEntity productEntity, OrderDetailProductEntity productOrder) {
        // Use type "01" is the only one created here; its long name comes from C042.
        OrderUseTypeDetailProduct orderUseTypeDetailProduct = OrderUseTypeDetailProduct.newInstance("01", C042.getUseTypeLongName("01"), productOrder);
        orderUseTypeDetailProduct.setProductPrice(getNeedAddOrderUseTypeDetailProduct_getProductPrice(productEntity, productOrder));
        orderUseTypeDetailProduct.setBigProductPrice(getNeedAddOrderUseTypeDetailProduct_getBigProductPrice(productEntity, productOrder));
        return orderUseTypeDetailProduct;
    }

    /**
     * Same rule as the unit price below, applied to the big-unit last sales, min, max and standard
     * prices.
     */
    private String getNeedAddOrderUseTypeDetailProduct_getBigProductPrice(ProductEntity productEntity, OrderDetailProductEntity productOrder) {
        double lastSalesPrice = Utils.obj2double(productEntity.getBigLastSalesPrice(), 0.0);
        double maxPrice0 = Utils.obj2double(productOrder.getBigMaxPrice(), 0.0);
        return lastSalesPrice < Utils.obj2double(productOrder.getBigMinPrice(), 0.0) || lastSalesPrice > maxPrice0 || lastSalesPrice == 0.0 ? productOrder.getBigStandardPrice() : productEntity.getBigLastSalesPrice();
    }

    /**
     * Keeps the last sales price only when it is nonzero and lies within min and max; otherwise
     * returns the standard price. With min 5 and max 10, a last price of 8 is kept and 12 gives
     * the standard price. A max that reads as 0.0 makes any positive last price fall back to the
     * standard price.
     */
    private String getNeedAddOrderUseTypeDetailProduct_getProductPrice(ProductEntity productEntity, OrderDetailProductEntity productOrder) {
        double lastSalesPrice = Utils.obj2double(productEntity.getLastSalesPrice(), 0.0);
        double maxPrice0 = Utils.obj2double(productOrder.getMaxPrice(), 0.0);
        return lastSalesPrice < Utils.obj2double(productOrder.getMinPrice(), 0.0) || lastSalesPrice > maxPrice0 || lastSalesPrice == 0.0 ? productOrder.getStandardPrice() : productEntity.getLastSalesPrice();
    }

    /**
     * Loaded once, using the customer ID and getProductCustomerGroupdIDownloaded, and shared by
     * the adapter, the picker-result mapping and the duplicate check.
     */
    private Map<String, ProductEntity> getStockProductInfoMap() {
        if (mStockProductInfoMap == null) {
            mStockProductInfoMap = new ProductEntity.Dao(mSellFragment.getContext()).getStockProductInfoMap(mSellFragment.getCustomerID(), mSellFragment.getProductCustomerGroupdIDownloaded());
        }
        return mStockProductInfoMap;
    }

    /**
     * Each text change reported through afterTextChangedEx runs a search with no listener; the
     * other two callbacks are left empty.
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
     * gets a copy of the stock map's values taken at this point.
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
                // The null check matters because this listener is set before the adapter is
                // created at the end of this method; refresh runs only when focus is gained.
                if (b && mSearchResultAdapter != null) {
                    mSearchResultAdapter.refresh();
                }
            }
        });

        rootView.findViewById(R.id.btn_add_product).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hide(mSellFragment, mSellFragment.getView());
                // Passes the current selected keys to the picker together with the customer and
                // the customer-group value.
                SelectProductActivity.start(mSellFragment, mSellFragment.getCustomerID(), mSelectedProductSkuAndStatusList, 2, mSellFragment.getProductCustomerGroupdIDownloaded());
            }
        });

        rlSearchResult = rootView.findViewById(R.id.rlSearchResult);
        ListView lvSearchResult = (ListView) rootView.findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(rootView.findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductEntity entity) {
                add(entity);
            }
        });
        mSearchResultAdapter = new SearchResultAdapter(mSellFragment.getActivity(), new ArrayList<ProductEntity>(getStockProductInfoMap().values()));
        lvSearchResult.setAdapter(mSearchResultAdapter);
    }

    /**
     * Ignores a null Intent or any result other than RESULT_OK. Code 10000 carries a list of keys
     * under INTENT_KEY_SELCTED_PRODUCTS. The scan code carries a barcode, which is made non-null
     * before it is handled.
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
     * Returns true only when the field is empty and the results are hidden, meaning there is
     * nothing to close. Otherwise it clears both and returns false, so that back press only closes
     * the search.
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
     * Puts the code in the field with the watcher detached, so setText does not start a second,
     * listener-less search, and moves the cursor to the end. Exactly one match is added at once.
     * No match checks the selected keys for a product whose unit or big-unit barcode equals the
     * code, toasts a duplicate warning and hides the results. Two or more matches leave the list
     * shown so the user can pick.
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
                        Iterator<String> i = mSelectedProductSkuAndStatusList.iterator();
                        while (i.hasNext()) {
                            ProductEntity product = getStockProductInfoMap().get(i.next());
                            if (barCode.equals(product.getBarCode()) || barCode.equals(product.getBigBarCode())) {
                                ToastEx.showLong(String.format(Locale.getDefault(), "“%s”不能重复添加!", product.getProductName()));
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
     * Blank or whitespace-only text hides the results. Otherwise the adapter receives the current
     * selected keys before filtering on the trimmed text, and the listener, which may be null, is
     * passed through.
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
