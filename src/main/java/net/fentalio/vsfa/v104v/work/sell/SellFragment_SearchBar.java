/*
 * Drives the product search bar of a sell screen, through typed search, barcode scanning, a
 * product picker activity and a re-add of products from return sales. Every path ends in
 * add(ProductV1Entity...). That method records each product's ID-plus-stock-status key in the
 * shared selected list and inserts a new order detail at the top of m销售清单GroupEntity.
 * initView_SearchBar must run before the other methods, because it is the only place that assigns
 * edSearch, rlSearchResult and the adapter. Customer pricing is loaded lazily on the first add and
 * then reused.
 */
package net.fentalio.vsfa.v104v.work.sell;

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
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS182_ProductLastSalesPriceEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.ProductV1Entity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesManager;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;

public class SellFragment_SearchBar
{
    private final SellFragment mSellFragment;
    private final SellGroupEntity m销售清单GroupEntity;
    /**
     * Shared with the caller and handed to the search adapter and the picker. Each entry is a
     * product ID followed directly by a stock status, the same form as the vehicle product map
     * keys, and all duplicate checks compare against it.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList;
    private SearchResultAdapter mSearchResultAdapter;
    private View rlSearchResult;
    private EditText edSearch;
    /**
     * Filled once by getCustomerProductPricing and not reloaded anywhere in this class, so later
     * adds keep using the first customer and group lookup.
     */
    private Map<String,RS10_ProductPrice_CustomerGroupEntity> mCustomerProductPricing;

    public SellFragment_SearchBar(@NonNull SellFragment sellFragment, @NonNull SellGroupEntity m销售清单GroupEntity,@NonNull ArrayList<String> mSelectedProductSkuAndStatusList) {
        mSellFragment = sellFragment;
        this.m销售清单GroupEntity = m销售清单GroupEntity;
        this.mSelectedProductSkuAndStatusList = mSelectedProductSkuAndStatusList;
    }

    /**
     * Common sink for all add paths. It hides the results and clears the search text first, then
     * records and inserts each product, then notifies the fragment once for the whole batch.
     * Example: three picker products give three new keys and three inserts at index 0, so the last
     * one ends on top, and no toast is shown.
     */
    private void add(ProductV1Entity... productV1EntityArray) {
         if (productV1EntityArray == null || productV1EntityArray.length == 0) return;
        rlSearchResult.setVisibility(View.GONE);
        edSearch.setText(null);
        edSearch.clearFocus();
        for (ProductV1Entity entity : productV1EntityArray)
        {
            // The key is the product ID and stock status joined with no separator, matching the
            // vehicle map and pricing keys.
            mSelectedProductSkuAndStatusList.add(entity.getProductID() + entity.getStockSatus());
            m销售清单GroupEntity.addSubItem(0,getNeedAddOrderDetailProductEntity(entity,entity.getStockSatus()));
        }
        mSellFragment.onAddSellProductCompleted();
        //如果只增加一个商品(通常为搜索增加)则提示操作结果，否则不提示
        if(productV1EntityArray.length == 1)
          ToastEx.showLong(TextUtils.getString(R.string.info_add_success,productV1EntityArray[0].getProductName()));
    }
    /**
     * Resolves each key through the vehicle product map; a key missing from the map would put null
     * into the array. addFromReturnSalesAsMoney checks containsKey before calling here.
     */
    private void add(List<String> filterList) {
        if(filterList==null || filterList.isEmpty()){
            return;
        }
        List<ProductV1Entity> list = new ArrayList<>(filterList.size());
        for(String sku : filterList){
            list.add(mSellFragment.getSkuStatusAndEtityMapInVehicle().get(sku));
        }
        add(list.toArray(new ProductV1Entity[0]));
    }

    /**
     * Each returned product ID gets "01" appended to form an ID-plus-status key. The key is kept
     * only if it is not already selected, not already queued in this call, and present in the
     * vehicle map. Example: IDs A, A, B with only A01 in the map and nothing selected yield just
     * A01.
     */
    public void addFromReturnSalesAsMoney(){
        List<String> productSkuList = addFromReturnSales_getReturnSalesProductSkuList();
        if(productSkuList==null || productSkuList.isEmpty()){
            return;
        }
        List<String> filterList = new ArrayList<>();
        for(String productSku : productSkuList){
            final String realProductSku = productSku +"01";
            if(!mSelectedProductSkuAndStatusList.contains(realProductSku)&& !filterList.contains(realProductSku)&& mSellFragment.getSkuStatusAndEtityMapInVehicle().containsKey(realProductSku)){
                filterList.add(realProductSku);
            }
        }
        if(filterList.isEmpty()){
            return;
        }
        add(filterList);
    }
    @Nullable
    private List<String> addFromReturnSales_getReturnSalesProductSkuList() {
        ReturnSalesManager manager = mSellFragment.getStateManager(ReturnSalesManager.class);
        if(!manager.isEnableReSales()){
            return null;
        }
        if(manager.getMs32()==null){
            return null;
        }
        List<OrderDetailProductEntity> newSmallList = manager.getNewSmallList();
        if(newSmallList==null || newSmallList.isEmpty()){
            return null;
        }

        List<String> productSkuList = new ArrayList<>();
        for(OrderDetailProductEntity productEntity : newSmallList){
            List<OrderUseTypeDetailProduct> orderUseTypeDetailProductList = productEntity.getSubItems();
            if(orderUseTypeDetailProductList==null || orderUseTypeDetailProductList.isEmpty()){
                continue;
            }

            for(OrderUseTypeDetailProduct entity : orderUseTypeDetailProductList){
                if("01".equals(entity.getUseTypeKey()) || "03".equals(entity.getUseTypeKey())){
                    productSkuList.add(entity.getProductID());
                }
            }
        }
        return productSkuList;
    }

    private Map<String, RS10_ProductPrice_CustomerGroupEntity> getCustomerProductPricing() {
        if (mCustomerProductPricing == null) {
            // Looked up with the fragment's customer ID and final customer group ID.
            mCustomerProductPricing = new RS10_ProductPrice_CustomerGroupEntity.Dao(mSellFragment.getContext()).getPricingByGropId(mSellFragment.getCustomerID(),mSellFragment.getProductPriceCustomerGroupdIdFinal());
        }
        return mCustomerProductPricing;
    }

    @NonNull
    public OrderDetailProductEntity getNeedAddOrderDetailProductEntity(ProductV1Entity productV1Entity,String stockStatus)
    {
        // One price is looked up under product ID plus status and one under big product ID plus
        // status; a key absent from the map passes null.
        OrderDetailProductEntity orderDetailProductEntity = OrderDetailProductEntity.newEntity(productV1Entity, getCustomerProductPricing().get(productV1Entity.getProductID()+stockStatus), getCustomerProductPricing().get(productV1Entity.getBigProductID()+stockStatus), stockStatus);
        // Each new detail starts with exactly one use-type sub-item.
        orderDetailProductEntity.addSubItem(getNeedAddOrderUseTypeDetailProduct(productV1Entity, orderDetailProductEntity));
        return orderDetailProductEntity;
    }

    @NonNull
    private OrderUseTypeDetailProduct getNeedAddOrderUseTypeDetailProduct(ProductV1Entity productV1Entity, OrderDetailProductEntity orderDetailProductEntity) {
        final OrderUseTypeDetailProduct orderUseTypeDetailProduct;
        // Gift products get use type "02", all others "01".
        if(productV1Entity.isGiftProductType()){
            orderUseTypeDetailProduct = OrderUseTypeDetailProduct.newInstance("02",C042.getUseTypeLongName("02"),orderDetailProductEntity);
        }else{
            orderUseTypeDetailProduct = OrderUseTypeDetailProduct.newInstance("01",C042.getUseTypeLongName("01"),orderDetailProductEntity);
        }
        // The suggestion fields are copied before the optional last-sales override below, so they
        // keep the price the sub-item was created with.
        orderUseTypeDetailProduct.setSuggestionPrice(orderUseTypeDetailProduct.getProductPrice());
        orderUseTypeDetailProduct.setBigSuggestionPrice(orderUseTypeDetailProduct.getBigProductPrice());
        if(CM01_LesseeCM.isEnableProductLastSalesPrice()){
            orderUseTypeDetailProduct.setProductPrice(MS182_ProductLastSalesPriceEntity.DAO.getFinalProductPrice4Small(mSellFragment.getCustomerID(),orderDetailProductEntity));
            orderUseTypeDetailProduct.setBigProductPrice(MS182_ProductLastSalesPriceEntity.DAO.getFinalProductPrice4Big(mSellFragment.getCustomerID(),orderDetailProductEntity));
        }
        return orderUseTypeDetailProduct;
    }

    public void initView_SearchBar(View view) {
        view.findViewById(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the scanner opens; its result returns through
                // onActivityResult under INTENT_BAR_CODE_NUM.
                SoftKeyboardUtils.hide(mSellFragment,mSellFragment.getView());
                QrScanHelper.startForResult(mSellFragment,INTENT_BAR_CODE_NUM);
            }
        });
        edSearch = (EditText)view.findViewById(R.id.edSearch);
        edSearch.addTextChangedListener(mSearchTextWatcher);
        edSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The null check covers focus events that arrive before the adapter is created at
                // the end of this method.
                if(hasFocus && mSearchResultAdapter!=null) {
                    mSearchResultAdapter.refresh();
                }
            }
        });
        //确定点击按钮
        view.findViewById(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtils.hide(mSellFragment,mSellFragment.getView());
                // Request code 10000 is matched in onActivityResult; the current selected list,
                // customer ID and downloaded group ID go with the intent.
                mSellFragment.startActivityForResult(SelectProductActivity.getStartIntent
                        (mSellFragment.getContext()
                                , mSellFragment.getCustomerID()
                                , null
                                , mSelectedProductSkuAndStatusList
                                , 2
                                , mSellFragment.getProductCustomerGroupIdDownloaded())
                        , 10000);
            }
        });
        rlSearchResult = view.findViewById(R.id.rlSearchResult);
        ListView vListView = (ListView) view.findViewById(R.id.lvSearchResult);
        vListView.setEmptyView(view.findViewById(R.id.ll_vehicle_search_empty));
        vListView.setOnItemClickListener(new OnItemClickListenerEx<ProductV1Entity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductV1Entity itemObj) {
                // A single product is added, so the success toast is shown.
                add(itemObj);
            }
        });
        // The adapter gets a snapshot of the vehicle map values as they are at this point.
        mSearchResultAdapter = new SearchResultAdapter(mSellFragment.getActivity(), new ArrayList<ProductV1Entity>(mSellFragment.getSkuStatusAndEtityMapInVehicle().values()));
        vListView.setAdapter(mSearchResultAdapter);
    }
    private static final int INTENT_BAR_CODE_NUM = 20000;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and null data are ignored for both request codes.
        if (data == null || resultCode != Activity.RESULT_OK) return;
        switch (requestCode)
        {
            case 10000:
                // The picker returns keys in ID-plus-status form; a null or empty list makes
                // add(List) return at once.
                ArrayList<String> productSelectedList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                add(productSelectedList);
                break;
            case INTENT_BAR_CODE_NUM:
                String str = QrScanHelper.onResult(requestCode, resultCode, data);
                // A null scan result is turned into a non-null string, as onBarCodeScanned
                // requires.
                this.onBarCodeScanned(TextUtils.valueOfNoNull(str));
            default:
                break;
        }
    }

    /**
     * Returns true only when the text is empty and the results are hidden. Otherwise it clears
     * both and returns false, so the first back press just closes the search.
     */
    public boolean onBack() {
        if(edSearch.getText().toString().equals("") && rlSearchResult.getVisibility() == View.GONE) {
            return true;
        }else {
            edSearch.setText("");
            rlSearchResult.setVisibility(View.GONE);
            return false;
        }
    }

    public void onBarCodeScanned(@NonNull final String barCode) {
        // The watcher is detached while the code is written into the field, so only the explicit
        // search below runs and not the text-change search as well.
        edSearch.removeTextChangedListener(mSearchTextWatcher);
          edSearch.setText(barCode);
          edSearch.setSelection(edSearch.getText().toString().length());
        edSearch.addTextChangedListener(mSearchTextWatcher);
        search(barCode,new Filter.FilterListener(){

            @Override
            public void onFilterComplete(int count) {
                // Zero matches: if the code equals the barcode or big barcode of an already
                // selected product, a duplicate notice is shown and the results hidden, and the
                // inner break stops at the first such product. Exactly one match is added at once.
                // Several matches stay listed for the user to pick.
                switch (count)
                {
                    case 0:
                        for(String skuAndStatus : mSelectedProductSkuAndStatusList){
                            ProductV1Entity productV1Entity = mSellFragment.getSkuStatusAndEtityMapInVehicle().get(skuAndStatus);
                            if(productV1Entity!=null && (barCode.equals(productV1Entity.getBarCode()) || barCode.equals(productV1Entity.getBigBarCode()))) {
                                ToastEx.showLong(TextUtils.getString(R.string.info_add_duplicate, productV1Entity.getProductName()));
                                rlSearchResult.setVisibility(View.GONE);
                                break;
                            }
                        }
                        break;
                    case 1:
                        add(mSearchResultAdapter.getItems().get(0));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Searches from afterTextChangedEx with no listener, so typed text only lists matches and
     * never adds by itself.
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
            search(s.toString(),null);
        }
    };

    /**
     * Blank or whitespace-only text hides the list without filtering. Otherwise the adapter gets
     * the current selected list before filtering by the trimmed text, and the listener, if given,
     * receives the match count.
     */
    private void search(String string,Filter.FilterListener filterListener) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(string)) {
            rlSearchResult.setVisibility(View.GONE);
        } else {
            rlSearchResult.setVisibility(View.VISIBLE);
            mSearchResultAdapter.setSelectedProductSkuAndStatusList(mSelectedProductSkuAndStatusList);
            mSearchResultAdapter.filter(string.trim(), filterListener);
        }
    }
}
