/*
 * Builds the order-entry screen for a vehicle sales visit: products are added from a search box, a
 * product picker activity or barcode scans, and each becomes an order line with a priced sub-item.
 * All paths converge on updateSelectedProduct and addProduct. These keep the list of selected
 * product-plus-status keys, the saved order data and the detail map shared with
 * OrderProductListAdapter in step. totalOrderAmount then re-sums prices and unit counts into the
 * footer text. State lives in a VehicleOrderBaseNeedSaveData object that initData restores from
 * the state manager and onSave writes back. Optional dealer and factory selectors gate searching,
 * picking and scanning.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS182_ProductLastSalesPriceEntity;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductV1Entity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v002v.entity.RS112_Warehouse_ProductEntity;
import net.fentalio.vsfa.v002v.entity.RS11_Product_CustomerGroupEntity;
import net.fentalio.vsfa.v002v.entity.TimestampComparator;
import net.fentalio.vsfa.v003v.component.BasePopupWindow4Tree;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v003v.component.TreePopupWindow2;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v104v.work.order.OrderProductListAdapter;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetMainWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog;

/**
 * Generic over the manager type so getStateManager returns the concrete VehicleOrderBaseManager
 * that stores this step's saved data. Also acts as the inner list listener, so the row adapter can
 * call back into deleteProduct and totalOrderAmount.
 */
public class VehicleOrderBaseFragment<T extends VehicleOrderBaseManager> extends WorkBaseScanFragment<T> implements OrderProductListAdapter.InnerOrderListListener {
    private static final String TAG = "VehicleOrderBaseFragment";
    /**
     * Lookup from SKU to product entity, loaded once in initData for this customer's downloaded
     * product group. Every add path resolves products through this map.
     */
    private Map<String, ProductV1Entity> mProductSkuAndProductEntityMap;
    private RecyclerListView lvOrderList;
    /**
     * Wrapper adapter actually shown by lvOrderList; each row's convert delegates to
     * mSaleOrderProductListAdapter.getView, so both adapters draw the same OrderDetailList.
     */
    private BaseQuickAdapter<OrderDetailProductEntity, BaseViewHolder> mAdapter;
    private EditText edtOrderMark;
    protected final ScannedSkuHolder mScannedSkuHolder = new ScannedSkuHolder();
    private SearchResultAdapter mSearchResultAdapter;
    /**
     * Insertion-ordered so the use types appear in the order the lessee configuration lists them.
     */
    private final Map<String, String> mUseTypeMap = new LinkedHashMap<>();
    /**
     * Keyed by product ID + stock status + use-type key. The same map instance is passed to
     * OrderProductListAdapter, so entries added here are visible to the row adapter without
     * copying.
     */
    private final Map<String, OrderUseTypeDetailProduct> mPidStatusUseTypeAndDetailMap = new HashMap<>();
    /**
     * Product and big-unit product IDs collected for the main-warehouse stock query; ids are only
     * added here.
     */
    private final HashSet<String> mNeedLoadProductIds = new HashSet<>();
    private OrderProductListAdapter mSaleOrderProductListAdapter;
    private DebounceHelper.TextWatcherEx mSearchTextWatcher;


    private final List<TreeNodeEntity> mSortTypeList = new ArrayList<>();

    /**
     * Concatenated product-key-plus-stock-status strings for every line on the order. Duplicate
     * checks before adding a line, the picker's preselection and the search filter all use it.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();


    //当可以售卖多个库存状态时
    private final boolean isCanSellMultiStockStatus = CM01_LesseeCM.isCanSellMultiStockStatus();
    /**
     * Remembers the last scanned SKU (key) and the stock status chosen for it (value). A repeat
     * scan of that SKU then reuses the status instead of asking again.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity();
    @Nullable
    private CheckBox ckbShiFen;
    private Map<String, RS10_ProductPrice_CustomerGroupEntity> mCustomerProductPricing;
    /**
     * Read by addProduct to keep a newly added line in the current sort order; onSortClick changes
     * it.
     */
    private int mSortType = 0;//0--添加顺序  1--按名称

    /**
     * Replaced wholesale in initData when saved state exists, so nothing may hold the initial
     * instance across initData.
     */
    private VehicleOrderBaseNeedSaveData mNeedSaveData = new VehicleOrderBaseNeedSaveData();

    /**
     * Creates one order line with a single sub-item and inserts it, then re-sorts and scrolls to
     * it. Callers are responsible for updating mSelectedProductSkuAndStatusList and refreshing the
     * adapter and totals. Prices are looked up by product ID or big-unit product ID concatenated
     * with the stock status.
     */
    private void addProduct(ProductV1Entity productV1Entity, String stockStatus) {

        OrderDetailProductEntity productEntity = OrderDetailProductEntity.newEntity(
                productV1Entity,
                mCustomerProductPricing.get(productV1Entity.getProductID() + stockStatus),
                mCustomerProductPricing.get(productV1Entity.getBigProductID() + stockStatus),
                stockStatus);


        OrderUseTypeDetailProduct item;

        // Gift-type products get use type "02", all others "01"; this is the only sub-item the
        // line starts with.
        if (productV1Entity.isGiftProductType()) {
            item = OrderUseTypeDetailProduct.newInstance(
                    "02",
                    C042.getUseTypeLongName("02"),
                    productEntity);
        } else {
            item = OrderUseTypeDetailProduct.newInstance(
                    "01",
                    C042.getUseTypeLongName("01"),
                    productEntity);
        }
        // The list price is kept as the suggestion price before it may be overwritten by the
        // customer's last sales price below.
        item.setSuggestionPrice(item.getProductPrice());
        item.setBigSuggestionPrice(item.getBigProductPrice());
        if (CM01_LesseeCM.isEnableProductLastSalesPrice()) {
            item.setProductPrice(MS182_ProductLastSalesPriceEntity.DAO.getFinalProductPrice4Small(getCustomerID(), productEntity));
            item.setBigProductPrice(MS182_ProductLastSalesPriceEntity.DAO.getFinalProductPrice4Big(getCustomerID(), productEntity));
        }
        List<OrderUseTypeDetailProduct> list = new ArrayList<>();
        list.add(item);
        productEntity.setSubItems(list);


        // Registers the sub-item under the same product+status+use-type key that initData rebuilds
        // on restore, so the row adapter can find it.
        mPidStatusUseTypeAndDetailMap.put(item.getProductID() + stockStatus + item.getUseTypeKey(), item);
        // Inserted at the head first; the sort below then decides its final position, and for any
        // other mSortType value it stays first.
        mNeedSaveData.OrderDetailList.add(0, productEntity);

        //按当前排序方式重新排序
        switch (mSortType) {
            case 0:
                Collections.sort(mNeedSaveData.OrderDetailList, new TimestampComparator());
                mSortType = 0;
                break;
            case 1:
                Collections.sort(mNeedSaveData.OrderDetailList, new NameComparator());
                mSortType = 1;
                break;
        }

        // Looks up the position after sorting, because the sort may have moved the new line away
        // from index 0.
        int scrollItemIndex = mNeedSaveData.OrderDetailList.indexOf(productEntity);
        lvOrderList.smoothScrollToPosition(scrollItemIndex);

    }

    /*删除*/
    @Override
    public void deleteProduct(OrderDetailProductEntity entity) {
        if (entity == null) return;
        // Drops the same concatenated key form that the add paths insert, so the product can be
        // selected again later.
        mSelectedProductSkuAndStatusList.remove(entity.getProductID() + entity.getStockSatus());
        mNeedSaveData.OrderDetailList.remove(entity);
        mSaleOrderProductListAdapter.refresh();
        totalOrderAmount();
    }

    /**
     * Fills in the default date the first time it is read, so the saved data always carries a date
     * once the screen has displayed it.
     */
    public String getExpectedDeliveryDate() {
        if (mNeedSaveData.ExpectedDeliveryDate == null) {
            mNeedSaveData.ExpectedDeliveryDate = VehicleOrderBaseNeedSaveData.getDefaultExpectedDeliveryDate();
        }
        return mNeedSaveData.ExpectedDeliveryDate;
    }

    private CharSequence getExpectedDeliveryDate4Display() {
        // Reformats the stored database date-time to a date-only pattern and inserts it into the
        // localized label format.
        return String.format(TextUtils.getString(R.string.z1122), VSfaInnerClock.getNewPatternFromDBDateTime(getExpectedDeliveryDate(), "yyyy-MM-dd"));
    }

    @NonNull
    public ArrayList<OrderDetailProductEntity> getOrderDetailProductEntityList() {
        return mNeedSaveData.OrderDetailList;
    }

    public String getOrderRemark() {
        return getOrderRemarkView().getText().toString().trim();
    }

    /**
     * Lazily inflated so callers can read the remark before the footer exists. Inflating against
     * lvOrderList with attach false gives it list layout params without adding it;
     * initView_ListView adds it as a footer.
     */
    public EditText getOrderRemarkView() {
        if (edtOrderMark == null) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.remark_view, lvOrderList, false);
            view.findViewById(R.id.topLine).setVisibility(View.GONE);
            edtOrderMark = view.findViewById(R.id.etOrderMark);
        }
        return edtOrderMark;
    }

    public String getOrderType() {
        // Checked box means "02". Unchecked, or not yet bound because the view was never created,
        // gives "01".
        if (ckbShiFen != null && ckbShiFen.isChecked()) {
            return "02";
        } else {
            return "01";
        }
    }

    /**
     * Must run before initView: it builds both adapters and the lookup maps that initView wires
     * into views, as onCreateViewEx orders it.
     */
    protected void initData() {
        mProductSkuAndProductEntityMap = new ProductV1Entity.Dao(getContext())
                .getAllSkuAndProductEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());

        mCustomerProductPricing = new RS10_ProductPrice_CustomerGroupEntity.Dao(getContext())
                .getPricingByGropId(getCustomerID(), getProductPriceCustomerGroupdIdFinal());


        // The stock result callback holds the fragment weakly and does nothing once the fragment
        // is invalid or its adapter is not yet built.
        InterfaceGetMainWarehouseStock.getInstance().registerReceiver(new WeakRunnable<VehicleOrderBaseFragment<?>>(this) {
            @Override
            public void run(@NonNull VehicleOrderBaseFragment<?> weakThis) {
                if (weakThis.isInvalidState()) return;
                if (weakThis.mSaleOrderProductListAdapter == null) return;

                weakThis.mSaleOrderProductListAdapter.refresh();
                weakThis.mSaleOrderProductListAdapter.setLoadingMainStock(false);
            }
        });

        // Builds the use-type map with long names for the use types allowed on orders.
        for (String useTypeKey : CM01_LesseeCM.getUseTypeKeyList4Order()) {
            mUseTypeMap.put(useTypeKey, C042.getUseTypeLongName(useTypeKey));
        }

        // Cleared first because initData runs on every view creation and the list would otherwise
        // grow. The "01" node is inserted at index 0 so add-order sorting is listed first.
        mSortTypeList.clear();
        TreeNodeEntity node = new TreeNodeEntity();
        node.setNodeKey("02");
        node.setNodeName("名称排序");
        mSortTypeList.add(node);

        node = new TreeNodeEntity();
        node.setNodeKey("01");
        node.setNodeName("添加顺序排序");
        mSortTypeList.add(0, node);

        // When the step has saved data, every derived structure (selected keys, stock ids, detail
        // map, scan history) is rebuilt from it, because those are not stored themselves.
        VehicleOrderBaseNeedSaveData needSaveData = getStateManager().getNeedSaveData(getWorkStepId());
        if (needSaveData != null) {

            mNeedSaveData = needSaveData;


            mScannedSkuHolder.restoreAllFromOther(mNeedSaveData.ScannedSkuHolder);


            for (OrderDetailProductEntity productEntity : mNeedSaveData.OrderDetailList) {

                mSelectedProductSkuAndStatusList.add(productEntity.getProductID() + productEntity.getStockSatus());
                mNeedLoadProductIds.add(productEntity.getProductID());
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(productEntity.getBigProductID())) {
                    mNeedLoadProductIds.add(productEntity.getBigProductID());
                }


                List<OrderUseTypeDetailProduct> subItems = productEntity.getSubItems();
                if (subItems != null && subItems.size() > 0) {
                    for (OrderUseTypeDetailProduct item : subItems)
                        mPidStatusUseTypeAndDetailMap.put(productEntity.getProductID() + productEntity.getStockSatus() + item.getUseTypeKey(), item);
                }

            }
            // The stock query is skipped when nothing needs loading or when the lessee hides
            // main-warehouse info.
            if (!mNeedLoadProductIds.isEmpty() && !CM01_LesseeCM.isOrderNeedHideMainWarehouseInfo()) {
                InterfaceGetMainWarehouseStock.getInstance().execute(mNeedLoadProductIds);
            }
        }
        // The search adapter gets a copy of all products; filtering happens inside it per
        // keystroke.
        mSearchResultAdapter = new SearchResultAdapter(requireContext(), new ArrayList<>(mProductSkuAndProductEntityMap.values()));
        mSaleOrderProductListAdapter = new OrderProductListAdapter(mPidStatusUseTypeAndDetailMap, getActivity(), mNeedSaveData.OrderDetailList, mUseTypeMap);
        mSaleOrderProductListAdapter.setOnInnerOrderListListener(this);
        // Row layout is the adapter's; convert passes null as parent and the holder's own view as
        // the convert view, so the inner adapter fills the existing row in place.
        mAdapter = new BaseQuickAdapter<OrderDetailProductEntity, BaseViewHolder>(R.layout.vehicle_order_fragment_list_item_new, mNeedSaveData.OrderDetailList) {
            @Override
            protected void convert(@NonNull BaseViewHolder baseViewHolder, OrderDetailProductEntity orderDetailProductEntity) {
                mSaleOrderProductListAdapter.getView(baseViewHolder.getAdapterPosition(), baseViewHolder.convertView, null, orderDetailProductEntity);
            }
        };
    }


    /**
     * Builds the layout and wires search, sort, the order list, the optional ship-type, date and
     * dealer controls, and the keyboard-hide recalculation. Ends with an initial total so restored
     * lines show their amount immediately.
     */
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        View convertView = inflater.inflate(R.layout.vehicle_order_fragment, container, false);

        initView_SearchBar(convertView);


        getTextView(R.id.btnSort).setText(TextUtils.getString(R.string.s1471));
        getTextView(R.id.btnSort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortClick();
            }
        });


        initView_ListView(convertView);


        initView_ShiFenAndExpectedDeliveryDate(convertView);
        initView_SelectDealer();

        // Edits made in row inputs are recomputed only after the keyboard closes. The 200 ms delay
        // lets the hide complete before totals and rows are redrawn.
        SoftKeyboardUtils.addOnKeyboardHideListener(getActivity(), new WeakRunnable<VehicleOrderBaseFragment>(this) {
            @Override
            public void run(@NonNull final VehicleOrderBaseFragment weakThis) {
                if (weakThis.getView() != null) {
                    weakThis.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            weakThis.totalOrderAmount();
                            if (weakThis.mSaleOrderProductListAdapter != null) {
                                weakThis.mSaleOrderProductListAdapter.refresh();
                            }
                        }
                    }, 200);
                }
            }
        });

        totalOrderAmount();
        return convertView;
    }

    /**
     * Binds the order list and keeps the remark footer present only while the list has lines.
     */
    private void initView_ListView(View convertView) {
        lvOrderList = convertView.findViewById(R.id.new_lv_order_list);
        lvOrderList.setEmptyView(convertView.findViewById(R.id.ll_vehicle_empty));

        // Any scroll state change hides the keyboard so a row input does not keep focus while rows
        // are recycled.
        lvOrderList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        lvOrderList.setAdapter(mSaleOrderProductListAdapter);
        // Changes reported by the inner adapter are forwarded to mAdapter. It also adds or removes
        // the remark footer: when the item count equals the footer count there are no data rows,
        // so the footer goes.
        mSaleOrderProductListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (mAdapter == null) return;
                if (mAdapter.getItemCount() == mAdapter.getFooterLayoutCount()) {
                    mAdapter.removeAllFooterView();
                } else {
                    // Only adds when no footer is present, avoiding a second copy of the remark
                    // view.
                    if (mAdapter.getFooterLayoutCount() == 0) {
                        mAdapter.addFooterView(ViewUtils.getRootParentView(getOrderRemarkView()));
                    }
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
        lvOrderList.setAdapter(mAdapter);

        // The observer only fires on later changes, so a restored non-empty order needs the footer
        // added here directly.
        if (mNeedSaveData.OrderDetailList.size() > 0) {
            mAdapter.addFooterView(ViewUtils.getRootParentView(getOrderRemarkView()));
        }
        getOrderRemarkView().setText(TextUtils.valueOfNoNull(mNeedSaveData.Remark));
    }

    /**
     * Sets up three entry points: the scan button, typed search with a filtered result list, and
     * the add button that opens the product picker.
     */
    private void initView_SearchBar(View convertView) {
        // Clears the search area before scanning; a camera result goes through onBarCodeScanned
        // with a null holder, so camera scans are not recorded in mScannedSkuHolder.
        ScanHelper.initScanButton(requireContext(), (ImageView) convertView.findViewById(R.id.btnScanCode), this, (View.OnClickListener) v -> {
            resetInputArea();
            startActivityForResult(new Intent(getContext(), CaptureActivity.class), new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int requestCode, Intent data) {
                    if (requestCode == Activity.RESULT_OK && data != null) {
                        onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, requestCode, data)), null);
                    }
                }
            });
        });


        getEditText(R.id.edSearch).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && mSearchResultAdapter != null) {
                    mSearchResultAdapter.refresh();
                }
            }
        });
        getEditText(R.id.edSearch).addTextChangedListener(mSearchTextWatcher = new DebounceHelper.TextWatcherEx(){
            @Override
            public void afterTextChangedEx(Editable s) {
                // Blank text just hides the results. Otherwise the required factory or dealer must
                // be chosen first, or a toast is shown and nothing is filtered.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                }else{
                    if (BuildConfig.IS_DEV_FOR_JMLMF && isJXS()) {
                        if(mNeedSaveData.SelectedFactory == null){
                            ToastEx.show(TextUtils.getString(R.string.p1562));
                            return;
                        }
                        mSearchResultAdapter.setIsJXS(true);
                        mSearchResultAdapter.setSelectedFactoryId(mNeedSaveData.SelectedFactory.getKey());
                    }

                    if(CM01_LesseeCM.isNeedSelectDealer4Order()){
                        if(mNeedSaveData.SelectedDealer == null){
                            ToastEx.show(TextUtils.getString(R.string.p1505));
                            return;
                        }
                        if(CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer()){
                            mSearchResultAdapter.setSelectedDealer(getCustomerID(),mNeedSaveData.SelectedDealer);
                            mSearchResultAdapter.setProductCustomerGroupdIdFinal(getProductCustomerGroupdIdFinal());
                        }
                    }

                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    // With one stock status per product, the adapter is given the selected keys;
                    // in multi-status mode the same product may be added again under another
                    // status.
                    if(!isCanSellMultiStockStatus) {
                        mSearchResultAdapter.setSelectedProductSkuAndStatusList(mSelectedProductSkuAndStatusList);
                    }
                    mSearchResultAdapter.filter(s.toString().trim());
                }
            }
        });
        ListView lvSearchResult= (ListView) convertView.findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(convertView.findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setAdapter(mSearchResultAdapter);

        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductV1Entity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductV1Entity item) {
                hideSoftKeyboard();


                // In multi-status mode a dialog lets the user toggle statuses for this product and
                // returns the whole new selection, which replaces the current one.
                if (isCanSellMultiStockStatus) {
                    new SelectStockSatusDialog(getActivity(), item, mSelectedProductSkuAndStatusList, new SelectStockSatusDialog.UseTypeChangeListener() {
                        @Override
                        public void changeSelectedProduct(ArrayList<String> selectedProductSkuAndStatusList) {
                            updateSelectedProduct(selectedProductSkuAndStatusList);
                        }
                    });
                } else {
                    // Single-status mode always uses status "01"; an already selected product is
                    // ignored, otherwise it is added directly and the search box is cleared.
                    String skuAndStatus = item.getSKU() + "01";
                    if (mSelectedProductSkuAndStatusList.contains(skuAndStatus)) return;
                    mSelectedProductSkuAndStatusList.add(skuAndStatus);
                    addProduct(item, "01");
                    mSaleOrderProductListAdapter.refresh();
                    totalOrderAmount();
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                    getEditText(R.id.edSearch).setText(null);
                    getEditText(R.id.edSearch).clearFocus();
                }
            }
        });

        convertView.findViewById(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddProductClick();
            }
        });
    }
    /**
     * Shown only when the lessee requires a dealer. A default dealer is filled in if none was
     * restored, and changing the dealer is blocked once any line exists.
     */
    private void initView_SelectDealer(){
        if(!CM01_LesseeCM.isNeedSelectDealer4Order()) return;

        if(mNeedSaveData.SelectedDealer == null) {
            mNeedSaveData.SelectedDealer = CM01_LesseeCM.isNeedSelectDealer4Order_getDefaultDealer();
        }

        getView(R.id.layoutSelectDealer).setVisibility(View.VISIBLE);
        final TextView txvDealerName = (TextView)getView(R.id.txvDealerName);
        txvDealerName.setText(mNeedSaveData.SelectedDealer == null ? null : mNeedSaveData.SelectedDealer.getValue());

        txvDealerName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getContext() == null) return;
                // Lines are priced for the current dealer, so changing it with lines present only
                // shows a message.
                if(mNeedSaveData.OrderDetailList.size() > 0){
                    MessageUtils.showOkMessageBox(getContext(),
                            TextUtils.getString(R.string.h1005),
                            TextUtils.getString(R.string.h1183));
                    return;
                }
                MessageUtils.showSingleChoiceListDialog(getContext(),
                        TextUtils.getString(R.string.info_choose_dealer),
                        CustomerEntity.CustomerDao.getAllDealerKeyValueEntityList(),
                        mNeedSaveData.SelectedDealer,
                        new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                return item1.getKey().equals(item2.getKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>(){

                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                                mNeedSaveData.SelectedDealer = selectedItem;
                                txvDealerName.setText(selectedItem == null ? null : selectedItem.getValue());

                                // Prices are reloaded for the chosen dealer; clearing the
                                // selection keeps the previously loaded pricing map.
                                if(mNeedSaveData.SelectedDealer != null) {
                                    //按所选经销商重新加载价格
                                    mCustomerProductPricing = new RS10_ProductPrice_CustomerGroupEntity.Dao(getContext())
                                            .getPricingByGroupIdAndDealerId(getCustomerID(), getProductPriceCustomerGroupdIdFinal(), mNeedSaveData.SelectedDealer.getKey());
                                }
                            }
                        });
            }
        });
    }
    /**
     * Binds the ship-type checkbox and the expected delivery date picker. For a JXS customer in
     * that build it also binds the factory selector, which hides the checkbox.
     */
    private void initView_ShiFenAndExpectedDeliveryDate(View convertView){
        ckbShiFen = (CheckBox)convertView.findViewById(R.id.ckbShiFen);
        ckbShiFen.setVisibility(CM01_LesseeCM.isNeedShowShiFen() ? View.VISIBLE : View.GONE);
        ckbShiFen.setChecked("02".equals(mNeedSaveData.OrderType));

        final TextView tvPlanDateTime = (TextView) convertView.findViewById(R.id.tvPlanDateTime);
        tvPlanDateTime.setVisibility(CM01_LesseeCM.isNeedShowExpectedDeliveryDate() ? View.VISIBLE : View.GONE);
        tvPlanDateTime.setText(getExpectedDeliveryDate4Display());
        tvPlanDateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new DateTimePicker2(getContext(), new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(Calendar calendar, String calendarStringValue) {
                        // A date before today is refused with a toast and
                        // leaves the stored date unchanged.
                        Calendar now = VSfaInnerClock.getCurrentCalendar();
                        // Compares year first, then day of year within the same year. For example,
                        // day 40 of this year against today's day 41 is refused, and any day next
                        // year is accepted.
                        if (calendar.get(Calendar.YEAR) < now.get(Calendar.YEAR)
                                || (calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                                && calendar.get(Calendar.DAY_OF_YEAR) < now.get(Calendar.DAY_OF_YEAR))) {
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1356));
                        } else {
                            mNeedSaveData.ExpectedDeliveryDate = calendarStringValue;
                            tvPlanDateTime.setText(getExpectedDeliveryDate4Display());
                        }
                    }
                }).setCalendarStringPattern("yyyy-MM-dd HH:mm:ss SSS").setCalendarStringValue(getExpectedDeliveryDate()).setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
            }
        });

        if(BuildConfig.IS_DEV_FOR_JMLMF && isJXS()) {
            ckbShiFen.setVisibility(View.GONE);

            convertView.findViewById(R.id.layoutMfFactory).setVisibility(View.VISIBLE);
            final TextView txvMfFactory = (TextView) convertView.findViewById(R.id.txvMfFactory);
            txvMfFactory.setText(mNeedSaveData.SelectedFactory == null ? null : mNeedSaveData.SelectedFactory.getValue());

            txvMfFactory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(getContext() == null) return;
                    // Same lock as the dealer: the factory cannot change once the order has lines.
                    if(mNeedSaveData.OrderDetailList.size() > 0){
                        MessageUtils.showOkMessageBox(getContext(),
                                TextUtils.getString(R.string.h1004),
                                TextUtils.getString(R.string.h1168));
                        return;
                    }
                    MessageUtils.showSingleChoiceListDialog(getContext(),
                            TextUtils.getString(R.string.h1155),
                            getFactoryList(),
                            mNeedSaveData.SelectedFactory,
                            new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                                @Override
                                public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                    return item1.getKey().equals(item2.getKey());
                                }
                            },
                            new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>(){

                                @Override
                                public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                                    mNeedSaveData.SelectedFactory = selectedItem;
                                    txvMfFactory.setText(selectedItem == null ? null : selectedItem.getValue());
                                }
                            });
                }
                private List<KeyValueEntity> getFactoryList(){
                    // Lists each enabled, non-deleted warehouse that has at least one non-deleted
                    // product row, as ID and name pairs.
                    return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs("SELECT DISTINCT M.TID,M.WarehouseName FROM RS112_Warehouse_Product AS R INNER JOIN MS10_Warehouse AS M ON M.IsDelete=0 AND M.IsEnabled=1 AND R.IsDelete=0 AND R.WarehouseID=M.TID", new String[0]));
                }
            });
        }
    }
    /**
     * Cached tri-state: -1 not yet queried, 1 true, 0 false, so the database is asked at most once
     * per fragment.
     */
    private int isJXS = -1;
    private boolean isJXS(){
        if(isJXS == -1){
            isJXS = CustomerEntity.CustomerDao.isJXS(getCustomerID()) ? 1 : 0;
        }
        return isJXS == 1;
    }

    /**
     * Opens the product picker with the current selection and applies its result. In the JXS build
     * it passes the factory; with dealer filtering it passes the dealer and price group. Otherwise
     * it opens the picker plainly.
     */
    private void onAddProductClick(){
        AvoidOnActivityResultListener resultListener = new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, Intent data) {
                if (requestCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> selectedProductSkuAndStatusList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                    // Multi-status mode takes the returned list as the full new selection, so
                    // lines deselected in the picker are removed; a null result becomes empty and
                    // removes all lines.
                    if (isCanSellMultiStockStatus) {
                        updateSelectedProduct(selectedProductSkuAndStatusList);
                    } else {
                        // Single-status mode only merges: it appends keys not already selected and
                        // never removes, and an empty or missing result changes nothing.
                        if (selectedProductSkuAndStatusList == null || selectedProductSkuAndStatusList.isEmpty())
                            return;
                        ArrayList<String> newList = new ArrayList<>(mSelectedProductSkuAndStatusList);
                        for (String productIdAndStatus :
                                selectedProductSkuAndStatusList) {
                            if (!mSelectedProductSkuAndStatusList.contains(productIdAndStatus)) {
                                newList.add(productIdAndStatus);
                            }
                        }
                        updateSelectedProduct(newList);
                    }
                }
            }
        };


        if(BuildConfig.IS_DEV_FOR_JMLMF && isJXS()) {
            if (mNeedSaveData.SelectedFactory == null) {
                ToastEx.show(TextUtils.getString(R.string.p1562));
                return;
            }


            // The picker mode argument is 4 in multi-status mode and 3 otherwise, the same as in
            // the other two launches below.
            Intent intent = SelectProductActivity.getStartIntent(getContext(), getCustomerID(), null, mSelectedProductSkuAndStatusList,isCanSellMultiStockStatus ? 4 : 3,getProductCustomerGroupIdDownloaded());
            intent.putExtra("getSelectedFactoryId", mNeedSaveData.SelectedFactory.getKey());
            startActivityForResult(intent , resultListener);
            return;
        }

        if (CM01_LesseeCM.isNeedSelectDealer4Order()) {
            if (mNeedSaveData.SelectedDealer == null) {
                ToastEx.show(TextUtils.getString(R.string.p1505));
                return;
            }
            if (CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer()) {
                Intent intent = SelectProductActivity.getStartIntent(getContext(), getCustomerID(), null, mSelectedProductSkuAndStatusList, isCanSellMultiStockStatus ? 4 : 3, getProductCustomerGroupIdDownloaded());
                intent.putExtra("getSelectedDealerId", mNeedSaveData.SelectedDealer.getKey());
                intent.putExtra("产品价格客户组id", getProductPriceCustomerGroupdIdFinal());
                startActivityForResult(intent , resultListener);
                return;
            }
        }

        startActivityForResult(SelectProductActivity.getStartIntent(getContext(), getCustomerID(), null, mSelectedProductSkuAndStatusList, isCanSellMultiStockStatus ? 4 : 3, getProductCustomerGroupIdDownloaded()) , resultListener);

    }

    /**
     * Returns true only when the search box is empty and results are hidden. Otherwise it clears
     * the search and returns false, so the first back press just closes the search.
     */
    @Override
    public boolean onBack() {
        if (getEditText(R.id.edSearch).getText().toString().equals("") && getView(R.id.rlSearchResult).getVisibility() == View.GONE) {
            return true;
        }
        getEditText(R.id.edSearch).setText("");
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        return false;
    }

    /**
     * Hardware scans record their SKU in mScannedSkuHolder via the two-argument overload.
     */
    @Override
    public void onBarCodeScanned(@NonNull String barCodeResultString) {
        onBarCodeScanned(barCodeResultString, mScannedSkuHolder);
    }

    /**
     * Scanning is refused with a spoken tip until any required factory or dealer is chosen.
     * ScanHelper then resolves the code to one product, using the checker below, and passes the
     * choice on for status selection.
     */
    public void onBarCodeScanned(@NonNull String barCodeResultString, @Nullable ScannedSkuHolder oldScannedSkuHolder) {
        resetInputArea();
        if(BuildConfig.IS_DEV_FOR_JMLMF && isJXS() && mNeedSaveData.SelectedFactory == null){
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(),"请选择一个工厂");
            return;
        }
        if(CM01_LesseeCM.isNeedSelectDealer4Order() && mNeedSaveData.SelectedDealer == null){
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(),"请先选择一个经销商");
            return;
        }
        ScanHelper.onBarCodeScannedAndChooseOnlyOne(
                requireContext(),
                barCodeResultString,
                TextUtils.getString(R.string.info_not_found_product),
                (oldBarCode, performOnce) -> onBarCodeScannedAndIsCanOrderIt(oldBarCode),
                product -> product.getProductName(),
                (performOnce, first) -> onBarCodeScannedAndSelectStockStatus(performOnce, first, oldScannedSkuHolder)
        );
    }

    /**
     * Returns null, which ScanHelper treats as no product, when the chosen factory does not make
     * the SKU or the chosen dealer does not sell it. Otherwise it returns the product from the SKU
     * map, which may also be null.
     */
    private ProductV1Entity onBarCodeScannedAndIsCanOrderIt(String sku) {
        if(BuildConfig.IS_DEV_FOR_JMLMF && isJXS() && mNeedSaveData.SelectedFactory != null &&
                !RS112_Warehouse_ProductEntity.isTheFactoryHadTheProduct(mNeedSaveData.SelectedFactory.getKey(),sku)){
            LogEx.w(TAG, "当前工厂不生产该产品!", sku);
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(),"当前工厂不生产该产品!");
            return null;
        }
        if (CM01_LesseeCM.isNeedSelectDealer4Order() && CM01_LesseeCM.isNeedSelectDealer4OrderAndFilterProductByDealer() && mNeedSaveData.SelectedDealer != null && !TextUtils.isEmptyOrOnlyWhiteSpace(mNeedSaveData.SelectedDealer.getKey())) {
            if (RS11_Product_CustomerGroupEntity.newInstance(getCustomerID(), getProductCustomerGroupdIdFinal(), mNeedSaveData.SelectedDealer.getKey()).isDoNotHadTheProduct(sku)) {
                LogEx.w(TAG, "当前经销商不售卖该产品!", sku);
                ScanHelper.showAndVibrateAndSpeakTip(requireContext(),"当前经销商不售卖该产品!");
                return null;
            }
        }
        return mProductSkuAndProductEntityMap.get(sku);
    }

    /**
     * The result's value is the SKU and its key the product ID used to decide big or small unit
     * counting. In multi-status mode a dialog asks for the status unless the same SKU was just
     * scanned, in which case the remembered status is reused.
     */
    private void onBarCodeScannedAndSelectStockStatus(KeyValueEntity result, ProductV1Entity item, ScannedSkuHolder oldScannedSkuHolder) {
        if (result == null) return;
        String sku = result.getValue();
        String productId = result.getKey();
        if(oldScannedSkuHolder != null){
            oldScannedSkuHolder.add(sku);
        }
        if (isCanSellMultiStockStatus) {
            // Only consecutive scans of one SKU skip the dialog; scanning a different SKU asks
            // again and overwrites the remembered pair.
            if (mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(sku)) {
                onBarCodeScanned_CountIt(sku, mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue(), productId);
            } else {
                MessageUtils.showSelectDialog(requireContext(), TextUtils.getString(R.string.info_select_sku_state),
                        Arrays.asList(
                                new KeyValueEntity("01", StockStatusEnum.getStockStatusDisplayName("01")),
                                new KeyValueEntity("03", StockStatusEnum.getStockStatusDisplayName("03"))
                        ),
                        (stockStatusKeyValue) -> {
                            if(stockStatusKeyValue == null){
                                return;
                            }
                            mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(sku);
                            mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(stockStatusKeyValue.getKey());
                            onBarCodeScanned_CountIt(sku, stockStatusKeyValue.getKey(), productId);
                        });
            }
        } else {
            onBarCodeScanned_CountIt(sku, "01", productId);
        }
    }

    /*扫描*/
    protected void onBarCodeScanned_CountIt(String sku, String stockStatus, String productId) {

        String skuAndStockStatus = sku + stockStatus;
        if (!mSelectedProductSkuAndStatusList.contains(skuAndStockStatus)) {
            ArrayList<String> newList = new ArrayList<>(mSelectedProductSkuAndStatusList);
            newList.add(skuAndStockStatus);
            // Passes false so the search area is left as is; the refresh and total below cover the
            // display.
            updateSelectedProduct(newList, false);
        }
        for (OrderDetailProductEntity productEntity :
                mNeedSaveData.OrderDetailList) {
            if (!skuAndStockStatus.equals(productEntity.getProductID() + productEntity.getStockSatus())) {
                continue;
            }
            List<OrderUseTypeDetailProduct> subItems = productEntity.getSubItems();
            if (subItems == null || subItems.size() <= 0) {
                continue;
            }
            for (OrderUseTypeDetailProduct item : subItems) {
                if (productId.equals(item.getBigProductID())) {
                    // Counts are stored as strings; a blank count converts to 0, so the first scan
                    // gives "1".
                    item.setBigProductCount(String.valueOf(Utils.obj2int(item.getBigProductCount()) + 1));
                    mSaleOrderProductListAdapter.refresh();
                    totalOrderAmount();
                    return;
                }
                if (productId.equals(item.getProductID())) {
                    item.setProductCount(String.valueOf(Utils.obj2int(item.getProductCount()) + 1));
                    mSaleOrderProductListAdapter.refresh();
                    totalOrderAmount();
                    return;
                }
            }
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        initData();
        return initView(inflater, container);
    }

    /**
     * Recomputes the total first so the saved TotalAmount matches the lines, then copies the scan
     * history, ship type and remark into the saved data before storing it under this step's ID.
     */
    @Override
    public void onSave() {
        totalOrderAmount();
        mNeedSaveData.ScannedSkuHolder = mScannedSkuHolder;
        mNeedSaveData.OrderType = this.getOrderType();
        mNeedSaveData.Remark = this.getOrderRemark();
        getStateManager().setNeedSaveData(getWorkStepId(), mNeedSaveData);
    }

    /**
     * Shows the two sort options as a drop-down. It flips the arrow icon up while open and back
     * down on dismiss or selection, and re-sorts the lines in place.
     */
    private void onSortClick() {

        hideSoftKeyboard();

        Drawable drawable = getResources().getDrawable(R.drawable.ic_expand_up);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable, null);
        TreePopupWindow2<TreeNodeEntity> treePopupWindow = new TreePopupWindow2<>(getActivity(), mSortTypeList);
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
            public void onTreeNodeClick(TreeNodeEntity treeNode) {
                switch (TextUtils.valueOfNoNull(treeNode.getNodeKey())) {
                    case "01":
                        // Sorting mutates OrderDetailList itself, which both adapters share, so a
                        // refresh is enough to redraw.
                        Collections.sort(mNeedSaveData.OrderDetailList, new TimestampComparator());
                        mSortType = 0;
                        getTextView(R.id.btnSort).setText(TextUtils.getString(R.string.s1471));
                        break;
                    case "02":
                        Collections.sort(mNeedSaveData.OrderDetailList, new NameComparator());
                        mSortType = 1;
                        getTextView(R.id.btnSort).setText(TextUtils.getString(R.string.h1256));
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

    /**
     * The watcher is detached while clearing so the empty text does not trigger a search, then
     * reattached for later typing.
     */
    protected final void resetInputArea() {
        hideSoftKeyboard();
        getEditText(R.id.edSearch).removeTextChangedListener(mSearchTextWatcher);
        getEditText(R.id.edSearch).setText(null);
        getEditText(R.id.edSearch).clearFocus();
        getEditText(R.id.edSearch).addTextChangedListener(mSearchTextWatcher);
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
    }

    //计算订单中商品的总价
    @Override
    public void totalOrderAmount() {
        if (!isAdded() || getTextView(R.id.txvTotalAmount) == null) return;

        Map<String, Integer> unit2CountMap = new LinkedHashMap<>();
        double totalAmount = 0;
        for (OrderDetailProductEntity orderProductItemEntity : mNeedSaveData.OrderDetailList) {
            if (orderProductItemEntity.getSubItems() == null || orderProductItemEntity.getSubItems().isEmpty())
                continue;
            for (OrderUseTypeDetailProduct item : orderProductItemEntity.getSubItems()) {
                if (!item.isHadValidPriceAndNotGiftType()) continue;//无效价格或赠品，不参与合计计算
                int bigProductCount = Utils.obj2int(item.getBigProductCount());
                double amount1 = 0;
                if (bigProductCount > 0) {
                    // Counts are grouped by the unit name itself, so two products sharing a unit
                    // name are added together in the display.
                    Integer count = unit2CountMap.get(item.getBigProductUnit());
                    if (count == null) count = 0;
                    unit2CountMap.put(item.getBigProductUnit(), count + bigProductCount);
                    amount1 = MathUtils.multiply(bigProductCount, Utils.obj2double(item.getBigProductPrice(), 0));
                }
                int smallProductCount = Utils.obj2int(item.getProductCount());
                double amount2 = 0;
                if (smallProductCount > 0) {
                    Integer count = unit2CountMap.get(item.getProductUnit());
                    if (count == null) count = 0;
                    unit2CountMap.put(item.getProductUnit(), count + smallProductCount);
                    amount2 = MathUtils.multiply(smallProductCount, Utils.obj2double(item.getProductPrice(), 0));
                }
                totalAmount = MathUtils.add(totalAmount, MathUtils.add(amount1, amount2));
            }
        }
        // The unit breakdown is built first; the currency label and then the amount are inserted
        // at position 0, so the amount ends up in front of the label.
        SpannableStringBuilder ssb = ProductUnit.getTotalUnitAndCountDisplayText(unit2CountMap);
        mNeedSaveData.TotalAmount = NumberUtils.getPrice(totalAmount);
        ssb.insert(0, Html.fromHtml(String.format("<font color=\"#787878\">%s</font>", TextUtils.getString(R.string.label_Money_unit))));
        ssb.insert(0, Html.fromHtml(String.format("<font color=\"#323232\">%s</font>", mNeedSaveData.TotalAmount)));

        getTextView(R.id.txvTotalAmount).setText(ssb);
    }

    /**
     * Default entry point that also resets the search area and redraws.
     */
    private void updateSelectedProduct(@Nullable List<String> selectedProductSkuAndStatusList) {
        updateSelectedProduct(selectedProductSkuAndStatusList,true);
    }
    /**
     * Makes the order match the given key list: lines whose key is absent are deleted, keys not
     * yet selected are added as new lines, and the stock query is rerun. Each key is a product key
     * followed by a two-character stock status.
     */
    private void updateSelectedProduct(@Nullable List<String> selectedProductSkuAndStatusList,boolean isResetInputArea) {

        if (selectedProductSkuAndStatusList == null) selectedProductSkuAndStatusList = new ArrayList<>();
        List<OrderDetailProductEntity> willRemovedList = new ArrayList<>();
        for (OrderDetailProductEntity item :
                mNeedSaveData.OrderDetailList) {
            if (!selectedProductSkuAndStatusList.contains(item.getProductID() + item.getStockSatus())) {
                willRemovedList.add(item);
            }
        }
        for (OrderDetailProductEntity item :
                willRemovedList) {
            deleteProduct(item);
        }

        for (String productIdStockStatus :
                selectedProductSkuAndStatusList) {
            if (mSelectedProductSkuAndStatusList.contains(productIdStockStatus))
                continue;
            mSelectedProductSkuAndStatusList.add(productIdStockStatus);
            // Splits off the last two characters as the stock status; for example "ABC01" gives
            // SKU "ABC" and status "01".
            String sku = productIdStockStatus.substring(0, productIdStockStatus.length() - 2);
            String stockStatus = productIdStockStatus.substring(productIdStockStatus.length() - 2);
            ProductV1Entity productV1Entity = mProductSkuAndProductEntityMap.get(sku);

            mNeedLoadProductIds.add(productV1Entity.getProductID());
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(productV1Entity.getBigProductID())) {
                mNeedLoadProductIds.add(productV1Entity.getBigProductID());
            }
            addProduct(productV1Entity, stockStatus);
        }
        if(!CM01_LesseeCM.isOrderNeedHideMainWarehouseInfo()) {
            InterfaceGetMainWarehouseStock.getInstance().execute(mNeedLoadProductIds);
        }
        // Flags the adapter as loading; the stock receiver registered in initData clears the flag
        // when results arrive.
        mSaleOrderProductListAdapter.setLoadingMainStock(true);

        // Scan counting passes false here and refreshes and totals on its own after incrementing.
        if(isResetInputArea) {
            resetInputArea();
            mSaleOrderProductListAdapter.refresh();
            totalOrderAmount();
        }
    }
}
