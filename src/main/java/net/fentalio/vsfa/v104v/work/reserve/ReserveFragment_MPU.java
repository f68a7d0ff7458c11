/*
 * Edits a reserve order: it loads the customer's SKU catalogue, restores saved detail rows from
 * the state manager, and lets the user add products by search, barcode or a selection screen, or
 * remove them through the adapter callback. Three collections are kept in step: the selected
 * "SKU+status" key list, OrderDetailList, and the map of use-type sub-items by
 * product/status/use-type key. addProduct and deleteProduct update all three and then refresh the
 * list and the total. initData must run before initView, which attaches both adapters. onSave
 * stores the total and sorted rows, and when the manager reports a change it flags the sell and
 * order steps for re-confirmation.
 */
package net.fentalio.vsfa.v104v.work.reserve;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v104v.work.order.InnerOrderListAdapter_MPU;
import net.fentalio.vsfa.v104v.work.order.OrderAllInOneManager_MPU;
import net.fentalio.vsfa.v104v.work.sell.SellManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderSelectProductActivity_MPU;

public class ReserveFragment_MPU extends WorkBaseScanFragment<ReserveManager_MPU>  implements InnerOrderListAdapter_MPU.InnerOrderListListener  {
    private static final String TAG = "ReserveFragment";
    /**
     * Built in initData over this fragment's detail list, sub-item map and use-type map; each add
     * or delete here ends with refresh() on it.
     */
    private ReserveAdapter_MPU mAdapter;

    /**
     * Null until initView runs; totalOrderAmount returns early while it is null.
     */
    private TextView txvTotalAmount;
    /**
     * Insertion order is "06" then "02"; deleteProduct walks these keys to drop every use-type
     * entry of a row.
     */
    private final Map<String,String> mUseTypeMap=new LinkedHashMap<>();
    /**
     * Sub-items keyed by product/status/use-type string; filled by initData and addProduct, and
     * cleared per row in deleteProduct.
     */
    private final Map<String,OrderUseTypeDetailProduct_MPU> mPidStatusUseTypeAndDetailMap=new HashMap<String,OrderUseTypeDetailProduct_MPU>();
    /**
     * Rows shown by mAdapter; new rows go in at index 0, and onSave sorts the list with
     * NameComparator before storing it.
     */
    private final List<OrderDetailProductEntity_MPU> OrderDetailList=new ArrayList<>();
    /**
     * SKU to catalogue entity, loaded in initData; addProduct looks entries up by the key with its
     * status suffix removed.
     */
    private Map<String, ProductSKUEntity> mProductSkuAndProductEntityMap;
    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    /**
     * "SKU+status" keys already on the order; addProduct skips keys found here, and the list is
     * passed to the search adapter and the selection screen.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();


    /**
     * 按"SKU+状态"键添加尚未选中的商品,默认带一条使用类型为06的明细
     */
    private void addProduct(List<String> skuAndStatusList){

        // An exception stops the loop, but rows added before it stay, and the UI reset after the
        // catch still runs.
        try {
            for (String skuAndStatus : skuAndStatusList) {
                if(!mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
                    // The key is a SKU followed by a two-character status, so "ABC123" + "01"
                    // gives "ABC123"; a key shorter than two characters throws here and is
                    // reported by the catch.
                    String sku = skuAndStatus.substring(0, skuAndStatus.length()-2);

                    // The row is created with status "01" for the current customer and the final
                    // price group.
                    OrderDetailProductEntity_MPU orderDetailProduct = OrderDetailProductEntity_MPU.newInstance(
                            mProductSkuAndProductEntityMap.get(sku), "01",
                            getCustomerID(), getProductPriceCustomerGroupdIdFinal());

                    // Each new row starts with exactly one sub-item, of use type "06"; no "02"
                    // sub-item is created here.
                    OrderUseTypeDetailProduct_MPU orderDetailProduct2=OrderUseTypeDetailProduct_MPU.newInstance("06",orderDetailProduct,getProductPriceCustomerGroupdIdFinal());
                    List<OrderUseTypeDetailProduct_MPU> orderUseTypeDetailProductList=new ArrayList<>();
                    orderUseTypeDetailProductList.add(orderDetailProduct2);
                    orderDetailProduct.setSubItems(orderUseTypeDetailProductList);
                    mSelectedProductSkuAndStatusList.add(skuAndStatus);
                    // Registering the sub-item under its product/status/use-type key matches the
                    // key pattern deleteProduct removes.
                    mPidStatusUseTypeAndDetailMap.put(OrderUseTypeDetailProduct_MPU.getPidStatusUseTypeAsKey(orderDetailProduct2),orderDetailProduct2);
                    OrderDetailList.add(0,orderDetailProduct);
                }
            }
        } catch (Exception e) {
            ToastEx.makeTextAndShowLong("添加产品时出现未知异常:\n" + e.getMessage());
            LogEx.e(TAG, e);
        }
        // Runs whether or not the loop failed: the list is redrawn, search results hidden, the
        // search box cleared and unfocused, and the total recomputed.
        mAdapter.refresh();
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        getEditText(R.id.edSearch).setText(null);
        getEditText(R.id.edSearch).clearFocus();
        totalOrderAmount();
    }



    /**
     * Loads the catalogue and registers the two use types. It then rebuilds the key list, rows and
     * sub-item map from the manager's saved details, and creates both adapters last so they see
     * the restored data.
     */
    protected void initData() {
        ProductSKUEntity.Dao dao = new ProductSKUEntity.Dao(getContext());
        mProductSkuAndProductEntityMap = dao.getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());
        mUseTypeMap.put("06",C042.getUseTypeLongName("06"));
        mUseTypeMap.put("02",C042.getUseTypeLongName("02"));

        List<OrderDetailProductEntity_MPU> orderDetailProductList =  getStateManager().getDetailList();
        // A null or empty saved list leaves all three collections empty.
        if (orderDetailProductList != null && !orderDetailProductList.isEmpty()) {

            for (OrderDetailProductEntity_MPU orderDetailProduct2 : orderDetailProductList) {
                mSelectedProductSkuAndStatusList.add(orderDetailProduct2.getSKUAndStatusAsKey());
                OrderDetailList.add( orderDetailProduct2);
                List<OrderUseTypeDetailProduct_MPU> orderUseTypeDetail=orderDetailProduct2.getSubItems();
                if(orderUseTypeDetail!=null&&orderUseTypeDetail.size()>0){
                    for(OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct2:orderUseTypeDetail){
                        // Each saved sub-item is indexed under a key built from its parent row and
                        // its own use-type key.
                        mPidStatusUseTypeAndDetailMap.put(orderDetailProduct2.getPidStatusUseTypeAsKey(orderUseTypeDetailProduct2.getUseTypeKey()),orderUseTypeDetailProduct2);
                    }
                }
            }
        }
        // The search adapter gets a new list holding every catalogue entity.
        mSearchResultAdapter = new SearchResultAdapter_MPU<>(getActivity(), new ArrayList<>(mProductSkuAndProductEntityMap.values()));

        mAdapter = new ReserveAdapter_MPU(mPidStatusUseTypeAndDetailMap,getActivity(), OrderDetailList, mUseTypeMap, true,getProductPriceCustomerGroupdIdFinal());
        mAdapter.setOnInnerOrderListListener(this);
        // Price-range checking in the adapter follows the lessee setting for reserve price
        // control.
        mAdapter.setNeedCheckPrice(CM01_LesseeCM.isEnableReserveCtrlPriceRange());

    }

    /**
     * Inflates the page, wires the search bar and list, hides the remark block and one split line,
     * and shows another.
     */
    protected View initView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.work_reserve, parent, false);
        initView_SearchBar(view);
        initView_ListView(view);

        txvTotalAmount = (TextView) view.findViewById(R.id.txvTotalAmount);

        view.findViewById(R.id.linearOrderReamrk).setVisibility(View.GONE);
        view.findViewById(R.id.splitline).setVisibility(View.GONE);
        view.findViewById(R.id.splitline4).setVisibility(View.VISIBLE);


        // The listener receives the fragment through WeakRunnable. After the keyboard hides, it
        // redraws rows and recomputes the total 200 ms later, doing nothing if the fragment has no
        // view.
        SoftKeyboardUtils.addOnKeyboardHideListener(getActivity(),new WeakRunnable<ReserveFragment_MPU>(this) {
            @Override
            public void run(@NonNull final  ReserveFragment_MPU framgemtn) {
                if(framgemtn.getView() == null)
                    return;
                framgemtn.getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        framgemtn.totalOrderAmount();
                        framgemtn.mAdapter.refresh();
                    }
                },200);
            }
        });

        // Shows the total of any rows restored in initData.
        totalOrderAmount();
        return view;
    }

    private void initView_ListView(View view) {
        RecyclerListView listView = (RecyclerListView) view.findViewById(R.id.new_lv_order_list);
        listView.setEmptyView(view.findViewById(R.id.ll_vehicle_empty));
        listView.setAdapter(mAdapter);

        // Any change in scroll state hides the soft keyboard.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) { hideSoftKeyboard(); }
            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
    }

    private void initView_SearchBar(View view) {
        view.findViewById(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                onScanClick();
            }
        });

        getEditText(R.id.edSearch).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus refreshes the search adapter, provided initData has created it.
                if (hasFocus && mSearchResultAdapter != null) {
                    mSearchResultAdapter.refresh();
                }
            }
        });

        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                // Blank or whitespace-only text hides the results. Other text passes the current
                // key list to the adapter, then filters by the trimmed text.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                } else {
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(mSelectedProductSkuAndStatusList);
                    mSearchResultAdapter.filter(s.toString().trim());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        final ListView lvSearchResult = (ListView) view.findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(view.findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setAdapter(mSearchResultAdapter);
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductSKUEntity data) {
                hideSoftKeyboard();
                // Picks from search always carry status "01"; if that key is already selected,
                // addProduct skips it and only resets the search bar.
                String skuAndStatus=data.getSKU()+"01";
                addProduct(Collections.singletonList(skuAndStatus));
            }
        });

        view.findViewById(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddProductClick();
            }
        });
    }

    /**
     * Opens the selection screen with the current keys. On RESULT_OK, the returned "SKU+status"
     * list goes to addProduct; a cancelled, null or empty result adds nothing.
     */
    private void onAddProductClick(){
        VehicleOrderSelectProductActivity_MPU.start(this, getCustomerID(), getProductCustomerGroupIdDownloaded(), mSelectedProductSkuAndStatusList, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> result = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                    if (result != null && result.size() > 0) {
                        addProduct(result);
                    }
                }
            }
        });
    }

    /**
     * Adapter callback that undoes addProduct: it removes the key and the row, then removes one
     * map entry per registered use type, since a row may hold "06" or "02" sub-items.
     */
    @Override
    public void deleteProduct(OrderDetailProductEntity_MPU oderDetailProduct) {
        mSelectedProductSkuAndStatusList.remove(oderDetailProduct.getSKUAndStatusAsKey());
        OrderDetailList.remove(oderDetailProduct);
        for(String useType:mUseTypeMap.keySet()){
            mPidStatusUseTypeAndDetailMap.remove(oderDetailProduct.getPidStatusUseTypeAsKey(useType));
        }
        mAdapter.refresh();
        totalOrderAmount();
    }


    @Override public boolean onBack() {
        // While search text is present or results are showing, back clears both and returns false;
        // it returns true only when both are already clear.
        if(!getEditText(R.id.edSearch).getText().toString().equals("")
                || getView(R.id.rlSearchResult).getVisibility() != View.GONE){
            getEditText(R.id.edSearch).setText("");
            getView(R.id.rlSearchResult).setVisibility(View.GONE);
            return false;
        }
        return true;
    }

    @Override public void onBarCodeScanned(@NonNull String strText) {
        // Scans are ignored once the collections step has a last paying sale number, the same
        // condition that shows the read-only tip.
        if(getStateManager(MakeCollectionsManager.class).getLastPayingSaleNumber() != null){
            return;
        }
        // Putting the code in the search box triggers the text watcher's filter; the caret is then
        // moved to the end.
        getEditText(R.id.edSearch).setText(strText);
        getEditText(R.id.edSearch).setSelection(getEditText(R.id.edSearch).getText().toString().length());
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        // initData comes first because initView attaches the adapters it creates.
        initData();
        return initView(inflater, parent);
    }

    @Override
    protected void onPageSelected() {
        super.onPageSelected();
        // The read-only tip shows when a last paying sale number exists, and its touch listener
        // consumes every touch on it.
        getView(R.id.txvReadOnlyTips).setVisibility(getStateManager(MakeCollectionsManager.class).getLastPayingSaleNumber() != null ? View.VISIBLE : View.GONE);
        getView(R.id.txvReadOnlyTips).setOnTouchListener((v, event) -> true);
    }

    @Override public void onSave() {
        // Recomputes first so the stored amount matches the current rows; the amount is parsed
        // back from the formatted text.
        totalOrderAmount();
        getStateManager().setTotalAmount(NumberUtils.getPrice(getTextView(R.id.txvTotalAmount).getText().toString()));

        Collections.sort(OrderDetailList,new NameComparator());
        // Only when setDetailList returns true are the dependent steps flagged.
        if (getStateManager().setDetailList(OrderDetailList)) {
            onSave_WhenChangedThenNeed2Check();
        }
    }

    /**
     * 订货已修改时,提示销售和订单步骤需重新确认
     */
    private void onSave_WhenChangedThenNeed2Check() {
        // A step is flagged only if it already holds data. The message is added once, and a new
        // list is made when the step has none.
        SellManager_MPU sell = getStateManager(SellManager_MPU.class);
        if(!sell.getAlsoDataAndDetail().isEmpty()) {
            List<String> errorList = sell.getErrorList();
            if (errorList == null) {
                errorList = new ArrayList<>();
                errorList.add("已修改订货,请去本页面进行确认");
            } else if (!errorList.contains("已修改订货,请去本页面进行确认")) {
                errorList.add("已修改订货,请去本页面进行确认");
            }
            sell.setErrorList(errorList);
        }

        OrderAllInOneManager_MPU orderAllInOneManager_MPU = getStateManager(OrderAllInOneManager_MPU.class);
        if(!orderAllInOneManager_MPU.getAlsoDataAndDetail().isEmpty()) {
            List<String> errorList = orderAllInOneManager_MPU.getErrorList();
            if (errorList == null) {
                errorList = new ArrayList<>();
                errorList.add("已修改订货,请去本页面进行确认");
            } else if (!errorList.contains("已修改订货,请去本页面进行确认")) {
                errorList.add("已修改订货,请去本页面进行确认");
            }
            orderAllInOneManager_MPU.setErrorList(errorList);
        }

        // The collections step is told that this step's data may have changed, identified by this
        // step's title.
        getStateManager(MakeCollectionsManager.class).whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
    }

    private void onScanClick() {
        Intent intent = new Intent(getContext(), CaptureActivity.class);
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The scan result is read with request code 0, turned into a non-null string,
                    // and handled like any other scanned code.
                    onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, data)));
                }
            }
        });
    }
    /**
     * Returns early if the fragment is detached or the view is not built. It sums count × price
     * over the units of every sub-item that has a valid price and is not a gift. Counts that parse
     * to 0 or less are skipped, and unparsable prices count as 0. Example: units of 3 × 2.50 and 1
     * × 10 give 17.50.
     */
    public void totalOrderAmount() {
        if(!isAdded() || txvTotalAmount == null)
            return;
        double totalAmount = 0;
        for (OrderDetailProductEntity_MPU detailProducyDetailEntity: OrderDetailList) {
            if(detailProducyDetailEntity.getSubItems()!=null&&!detailProducyDetailEntity.getSubItems().isEmpty()){
                for(OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct2:detailProducyDetailEntity.getSubItems()){
                    if (orderUseTypeDetailProduct2.isHadValidPriceAndNotGiftType()&&!orderUseTypeDetailProduct2.getUnits().isEmpty()) {
                        for (ProductUnit unit : orderUseTypeDetailProduct2.getUnits()) {
                            int unitNumber = Utils.obj2int(unit.getProductCount(), 0);
                            if (unitNumber <= 0) continue;
                            totalAmount = MathUtils.add(totalAmount, MathUtils.multiply(unitNumber, Utils.obj2double(unit.getProductPrice(), 0)));
                        }
                    }
                }

            }

        }

        // The formatted total is stored as both text and tag; onSave reads the text.
        txvTotalAmount.setText(NumberUtils.getPrice(totalAmount));
        txvTotalAmount.setTag(NumberUtils.getPrice(totalAmount));
    }

}
