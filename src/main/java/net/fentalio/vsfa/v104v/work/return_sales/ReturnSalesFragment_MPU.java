/*
 * Drives the return-sales entry screen, where products are added to a return list by text search,
 * by a product-selection activity or by barcode scan. Each row is one SKU in one stock status and
 * holds one sub-item per return type, and each sub-item holds per-unit counts and prices. Three
 * structures are kept in step: OrderDetailList holds the rows shown by the adapter,
 * mSelectedProductSkuAndStatusList holds their SKU-plus-status keys, and
 * mPidStatusUseTypeAndDetailMap looks up return-type sub-items. Every count change goes through
 * StockOperationPresentation_MPU.changeUseCount with negated counts, and every removal first
 * restores stock through restoreStockCountAsReturnMode. initData must run before initView, and
 * onSave writes the total and rows back to the state manager.
 */
package net.fentalio.vsfa.v104v.work.return_sales;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.TimestampComparator;
import net.fentalio.vsfa.v003v.component.BasePopupWindow4Tree;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v003v.component.TreePopupWindow2;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v104v.work.order.InnerOrderListAdapter_MPU;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesPriceCountEditorDialog.StockStatusModel;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesPriceCountEditorDialog.UseTypeModel;
import net.fentalio.vsfa.v104v.work.sell.SellManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * The fragment registers itself as the adapter's inner-list listener in initData. The adapter also
 * receives this fragment, the sub-item map and the row list directly, so it works on the same
 * objects this class mutates.
 */
public class ReturnSalesFragment_MPU extends WorkBaseScanFragment<ReturnSalesManager_MPU> implements InnerOrderListAdapter_MPU.InnerOrderListListener {
    private static final String TAG = ReturnSalesFragment_MPU.class.getSimpleName();
    /**
     * Maps each SKU to its product entity. It is loaded once in initData for the current customer
     * group and serves the search adapter, barcode lookup and the resolving of SKUs taken from
     * selection keys.
     */
    private Map<String, ProductSKUEntity> mProductSkuAndProductEntityMap;
    private ReturnSalesAdapter_MPU mAdapter;
    /**
     * Keyed by detail.getPidStatusUseTypeAsKey(useTypeKey). Each value is the same sub-item object
     * stored in its row's sub-item list, so every add or remove here must be mirrored on the row;
     * deleteProduct finds sub-items only through this map.
     */
    private final Map<String, OrderUseTypeDetailProduct_MPU> mPidStatusUseTypeAndDetailMap = new HashMap<String, OrderUseTypeDetailProduct_MPU>();

    private RecyclerListView lvReturnSalesList;
    private final List<TreeNodeEntity> mSortTypeList = new ArrayList<TreeNodeEntity>();

    /**
     * Rows shown by the adapter. The list is passed by reference, so in-place sorting and removal
     * here change what the list view shows after a refresh.
     */
    private final List<OrderDetailProductEntity_MPU> OrderDetailList = new ArrayList<OrderDetailProductEntity_MPU>();
    /**
     * Keys are the SKU followed by a two-character stock status, and
     * updateSelectedProductBySkuAndStatusList splits them on that basis. When enabled, the size of
     * this list is shown as the row count.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<String>();
    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    /**
     * Key is the last scanned SKU and value is the stock status the user picked for it, so later
     * scans of the same SKU skip the status dialog. Scanning a different SKU asks again.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity();
    /**
     * Loaded from lessee configuration in initData and may be null. The scan path and the
     * selection path then ask the user to pick a return type and store it here before going on.
     */
    private KeyValueEntity mDefaultUseType;
    /**
     * 0 keeps rows in add-time order and 1 keeps them in name order. The sort popup sets the value
     * and addProduct re-applies it after each insert.
     */
    private int mSortType = 0;

    /**
     * Builds one row for the SKU and stock status and attaches return-type sub-items: one
     * default-type sub-item when no prefilled model is given, otherwise one per entered return
     * type with its counts and prices. The caller must add the selection key, refresh the adapter
     * and recompute the total, since this method does none of them. mDefaultUseType must be
     * non-null on the default path.
     */
    private void addProduct(ProductSKUEntity productEntity, String stockStatus, @Nullable StockStatusModel selectedSuk) {
        LogEx.i(TAG,"addProduct" ,"SKU=" ,productEntity.getSKU() ,"Name=" ,productEntity.getSKUName()  , "stockStatus=" , stockStatus);
        // 创建订单详情对象，并添加到订单详情数组
        List<OrderUseTypeDetailProduct_MPU> useTypeList = new ArrayList<OrderUseTypeDetailProduct_MPU>();
        OrderDetailProductEntity_MPU objDetail = OrderDetailProductEntity_MPU.newInstance4ReturnSales(productEntity, stockStatus,getCustomerID(),getProductPriceCustomerGroupdIdFinal());
        objDetail.setSubItems(useTypeList);
        // Inserted at the front so the new row stays on top when mSortType matches neither sort
        // case.
        OrderDetailList.add(0, objDetail);
        // 没有已选的退货方式时使用默认退货方式
        if (selectedSuk == null || selectedSuk.getUseTypeList().isEmpty()) {
            OrderUseTypeDetailProduct_MPU useTypePXPS_MPU = OrderUseTypeDetailProduct_MPU.newInstance4ReturnSales(mDefaultUseType.getKey(), mDefaultUseType.getValue(), objDetail, getProductPriceCustomerGroupdIdFinal(),null);
            useTypeList.add(useTypePXPS_MPU);
            mPidStatusUseTypeAndDetailMap.put(objDetail.getPidStatusUseTypeAsKey(useTypePXPS_MPU.getUseTypeKey()), useTypePXPS_MPU);
        } else {
            // Each UseTypeModel carries the per-unit counts and prices entered in the selection
            // activity, and it is handed to the sub-item factory.
            for (UseTypeModel useTypeModel : selectedSuk.getUseTypeList()) {
                OrderUseTypeDetailProduct_MPU useTypePXPS_MPU = OrderUseTypeDetailProduct_MPU.newInstance4ReturnSales(useTypeModel.getUseTypeKey(), useTypeModel.getUseTypeName(), objDetail, getProductPriceCustomerGroupdIdFinal(),  useTypeModel);
                useTypeList.add(useTypePXPS_MPU);
                mPidStatusUseTypeAndDetailMap.put(objDetail.getPidStatusUseTypeAsKey(useTypePXPS_MPU.getUseTypeKey()), useTypePXPS_MPU);
            }
        }
        // Re-sorting after each insert keeps the list in the order the user last picked, so the
        // new row can land anywhere.
        switch (mSortType) {
            case 0:
                Collections.sort(OrderDetailList, new TimestampComparator());
                break;

            case 1:
                Collections.sort(OrderDetailList, new NameComparator());
                mSortType = 1;
                break;

            default:
                break;
        }
        // The list view exists only after initView_ListView has run.
        if(lvReturnSalesList != null ) {
            // indexOf runs after the sort, so it scrolls to the row's real position rather than to
            // index 0.
            lvReturnSalesList.smoothScrollToPosition(OrderDetailList.indexOf(objDetail));
        }
    }

    /**
     * Walks every known return type and restores stock for each sub-item the row has. Sub-items
     * whose restore succeeds are removed even when another one fails. In that case the row and its
     * key stay, and a toast is shown. The adapter and total are refreshed on both outcomes.
     */
    @Override
    public void deleteProduct(OrderDetailProductEntity_MPU detail) {
        boolean cantDelete = false;
        for (KeyValueEntity returnSalesType : ReturnSalesType.getKeyAndNameList()) {
            String pidStatusUseTypeAsKey = detail.getPidStatusUseTypeAsKey(returnSalesType.getKey());
            OrderUseTypeDetailProduct_MPU useTypeDetail = mPidStatusUseTypeAndDetailMap.get(pidStatusUseTypeAsKey);
            if(useTypeDetail != null) {
                if(useTypeDetail.restoreStockCountAsReturnMode()) {
                    detail.getSubItems().remove(useTypeDetail);
                    mPidStatusUseTypeAndDetailMap.remove(pidStatusUseTypeAsKey);
                } else {
                    cantDelete = true;
                }
            }
        }
        if(cantDelete) {
            ToastEx.show(TextUtils.getString(R.string.p1227));
        } else {
            // Dropping the key lets the same SKU and status be picked or scanned again as a new
            // row.
            mSelectedProductSkuAndStatusList.remove(detail.getSKUAndStatusAsKey());
            int oldSize = OrderDetailList.size();
            OrderDetailList.remove(detail);
            int newSize = OrderDetailList.size();
            LogEx.i(TAG,"DeleteProduct","SKU=" ,detail.getSKU(),"StockStatus=",detail.getStockStatus(),"oldSize=",oldSize,"newSize=",newSize,mSelectedProductSkuAndStatusList.size());
        }
        mAdapter.refresh();
        totalOrderAmount();
    }

    /**
     * Turns the current rows into SKU → list of StockStatusModel, each with its return types and
     * the count and price per product unit id. The selection activity uses this to prefill its
     * editor. For example, SKU A in statuses 01 and 02 gives A → [model 01, model 02]. Returns
     * null, not an empty map, when there are no rows.
     */
    private HashMap<String, ArrayList<StockStatusModel>> getSelectedSkuAndStockStatusModelListMap() {
        if(OrderDetailList.isEmpty()) {
            return null;
        } else {
            HashMap<String, ArrayList<StockStatusModel>> selectedSkuAndStockStatusModelListMap = new HashMap<String, ArrayList<StockStatusModel>>();
            for (OrderDetailProductEntity_MPU productEntity_MPU : OrderDetailList) {
                // Rows without sub-items are left out entirely, so the activity sees them as
                // unselected.
                if(productEntity_MPU.getSubItems() == null || productEntity_MPU.getSubItems().isEmpty()) {
                    continue;
                }
                ArrayList<StockStatusModel> selectedSkuAndStockStatusModelList = selectedSkuAndStockStatusModelListMap.get(productEntity_MPU.getSKU());
                if(selectedSkuAndStockStatusModelList == null) {
                    selectedSkuAndStockStatusModelList = new ArrayList<StockStatusModel>();
                    selectedSkuAndStockStatusModelListMap.put(productEntity_MPU.getSKU(),selectedSkuAndStockStatusModelList);
                }
                StockStatusModel stockStatusModel = new StockStatusModel();
                stockStatusModel.setStockStatusKey(productEntity_MPU.getStockStatus());
                selectedSkuAndStockStatusModelList.add(stockStatusModel);
                for (OrderUseTypeDetailProduct_MPU detailEntity_joinMS03AndMS04AndProductUnit : productEntity_MPU.getSubItems()) {
                    // Return types without units are skipped, so a status model can end up with an
                    // empty return-type list.
                    if (detailEntity_joinMS03AndMS04AndProductUnit.getUnits().isEmpty()) {
                        continue;
                    }
                    UseTypeModel useTypeModel = new UseTypeModel();
                    useTypeModel.setUseTypeKey(detailEntity_joinMS03AndMS04AndProductUnit.getUseTypeKey());
                    useTypeModel.setUseTypeName(detailEntity_joinMS03AndMS04AndProductUnit.getUseTypeName());
                    stockStatusModel.getUseTypeList().add(useTypeModel);
                    // Count and price are keyed by product unit id, so each unit of the SKU keeps
                    // its own values inside one return type.
                    for (ProductUnit unitEntity : detailEntity_joinMS03AndMS04AndProductUnit.getUnits()) {
                        useTypeModel.setCount(unitEntity.getProductID(), unitEntity.getProductCount());
                        useTypeModel.setPrice(unitEntity.getProductID(), unitEntity.getProductPrice());
                    }
                }
            }
            return selectedSkuAndStockStatusModelListMap;
        }
    }

    /**
     * Loads products and the default return type, then builds the two sort choices: "01" for add
     * order is inserted at index 0 so it comes first, and "02" is for name order. Order matters
     * here: the red-reversal restore writes its rows into the state manager, and
     * initData_RestoreFromStateCache then reads them into the local lists. The adapters are
     * created last, over the filled lists, and initView attaches them.
     */
    protected void initData() {
        mProductSkuAndProductEntityMap = new ProductSKUEntity.Dao(getContext()).getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());
        mDefaultUseType = CM01_LesseeCM.getReturnSalesDefaultMode(ReturnSalesType.getKeyAndNameList());
        TreeNodeEntity node02 = new TreeNodeEntity();
        node02.setNodeKey("02");
        node02.setNodeName("名称排序");
        mSortTypeList.add(node02);
        TreeNodeEntity node01 = new TreeNodeEntity();
        node01.setNodeKey("01");
        node01.setNodeName("添加顺序排序");
        mSortTypeList.add(0, node01);
        if(isHongChongModifyMode()) {
            initData_Restore4HongChongModify();
        }
        initData_RestoreFromStateCache();
        // The search list is built over all products of the customer group, independent of what is
        // already selected.
        mSearchResultAdapter = new SearchResultAdapter_MPU<ProductSKUEntity>(requireActivity(), new ArrayList<ProductSKUEntity>(mProductSkuAndProductEntityMap.values()));
        mAdapter = new ReturnSalesAdapter_MPU(this, mPidStatusUseTypeAndDetailMap, getActivity(), OrderDetailList, false ,getProductPriceCustomerGroupdIdFinal());
        mAdapter.setOnInnerOrderListListener(this);
        // Price range checking on the rows is switched by lessee configuration.
        mAdapter.setNeedCheckPrice(CM01_LesseeCM.isEnableReturnSalesCtrlPriceRange());
    }

    /**
     * Rebuilds the rows of a saved return (header MS32 found by visit id, lines TS10) so the
     * record can be modified. Lines are grouped into rows by SKU and status and into sub-items by
     * return type, and each line's count is applied to stock. The sales return number, total and
     * rows go into the state manager. Selection keys are filled later, by the state-cache restore.
     */
    private void initData_Restore4HongChongModify() {
        MS32_SalesReturnEntity itemByVisitId4HongChong = new MS32_SalesReturnEntity.DAO(requireContext()).getItemByVisitId4HongChong(getVisitRecordID());
        if(itemByVisitId4HongChong == null) {
            LogEx.d(TAG,"Restore4HongChong","没有获取到MS32数据,已忽略执行");
            return ;
        } else {
            List<TS10_SalesReturnDetailEntity> ts10List = new TS10_SalesReturnDetailEntity.DAO(requireContext()).getListByMs32Id(itemByVisitId4HongChong.getTID());
            if(ts10List.isEmpty()) {
                LogEx.w(TAG,"Restore4HongChong","有主表MS32数据,子表TS10却为空","Ms32Id=",itemByVisitId4HongChong.getTID());
                return ;
            } else {
                getStateManager().setSalesReturnNO(itemByVisitId4HongChong.getSalesReturnNO());
                ArrayList<OrderDetailProductEntity_MPU> restoredDetailList = new ArrayList<OrderDetailProductEntity_MPU>();
                HashMap<String,OrderDetailProductEntity_MPU> restoredDetailMap = new HashMap<String,OrderDetailProductEntity_MPU>();
                for (TS10_SalesReturnDetailEntity ts10 : ts10List) {
                    String productID = ts10.getProductID();
                    String stockStatus = ts10.getStockSatus();
                    // The return count comes from the line's return number, and the call below
                    // applies it to stock.
                    int count = Utils.obj2int(ts10.getReturnNum());
                    String productSku = ProductSKUEntity.Dao.getSkuByTid(productID);
                    ProductSKUEntity productSKUEntity = mProductSkuAndProductEntityMap.get(productSku);
                    if(productSKUEntity == null) {
                        LogEx.w(TAG,"Restore4HongChong","通过TS10产品ID拿到SKU再去拿SKU信息时居然拿不到!","sku=",productSku,
                                "ts10.TID=",ts10.getTID(),"productID=",productID,"stockStatus=",stockStatus,"count=",count,
                                "mProductSkuAndProductEntityMap.Size=",mProductSkuAndProductEntityMap.size());
                        // Lines whose product id cannot be resolved to a known SKU are logged and
                        // left out of the restored rows.
                        continue;
                    }
                    OrderDetailProductEntity_MPU detailEntity = initData_Restore4HongChongModify_getDetail(productSku, stockStatus, productSKUEntity, restoredDetailMap, restoredDetailList);
                    OrderUseTypeDetailProduct_MPU useType = initData_Restore4HongChongModify_getUseType(detailEntity, ts10.getReturnTypeKey());
                    // Looks up the unit by the line's product id inside the return-type sub-item.
                    // A miss is logged, and that line's count and price are not restored.
                    ProductUnit unit = useType.getUnit(ts10.getProductID());
                    if(unit == null) {
                        LogEx.w(TAG,"Restore4HongChong","通过TS10产品ID去拿Unit信息时居然拿不到!","sku=",productSku,
                                "ts10.TID=",ts10.getTID(),"productID=",productID,"stockStatus=",stockStatus,
                                "count=",count,"useType.Units=",useType.getUnits().size(),"mProductSkuAndProductEntityMap.Size=",mProductSkuAndProductEntityMap.size());
                    } else {
                        // Old count 0 and new count negated, the same sign rule used elsewhere for
                        // return counts; a count of 3 calls changeUseCount(sku, status, pid, 0,
                        // -3). A refusal throws and aborts the whole restore.
                        if(StockOperationPresentation_MPU.getInstance().changeUseCount(productSku,stockStatus,unit.getProductID(),0,count*-1)) {
                            unit.setProductPrice(ts10.getReturnPice());
                            unit.setProductCount(count);
                        } else {
                            throw new RuntimeException("理论上不会出现退货回收增加库存还提示库存不足的情况!");
                        }
                    }
                }
                
                // The total comes from the saved header, not from recomputing the restored units.
                getStateManager().setTotalAmount(NumberUtils.getPrice(itemByVisitId4HongChong.getTotalSum()));
                getStateManager().setDetailList(restoredDetailList);
                LogEx.i(TAG,"Restore4HongChong","恢复完毕","Ms32Id=",itemByVisitId4HongChong.getTID(),
                        "子表TS10数量=",ts10List.size(),
                        "mSelectedProductSkuAndStatusList.size=",mSelectedProductSkuAndStatusList.size(),
                        "mPidStatusUseTypeAndDetailMap.size=",mPidStatusUseTypeAndDetailMap.size());
            }
        }
    }

    /**
     * Finds or creates the row for SKU plus stock status. The map removes duplicates and the list
     * keeps first-seen order; two lines for SKU "A" in status "01" with different return types
     * share one row.
     */
    private OrderDetailProductEntity_MPU initData_Restore4HongChongModify_getDetail(String skuKey,String stockStatusKey,ProductSKUEntity skuEntity,Map<String,OrderDetailProductEntity_MPU> restoredDetailMap,List<OrderDetailProductEntity_MPU> restoredDetailList)
    {
        String pidAndStockStatusKey = skuKey + stockStatusKey;
        OrderDetailProductEntity_MPU detailEntity = restoredDetailMap.get(pidAndStockStatusKey);
        if(detailEntity == null) {
            detailEntity = OrderDetailProductEntity_MPU.newInstance4ReturnSales(skuEntity, stockStatusKey,getCustomerID(),getProductPriceCustomerGroupdIdFinal());
            restoredDetailMap.put(pidAndStockStatusKey,detailEntity);
            restoredDetailList.add(detailEntity);
        }
        return detailEntity;
    }

    /**
     * Finds or creates the sub-item for a row and return type. A new one is added both to the row
     * and to mPidStatusUseTypeAndDetailMap, so both stay in step during restore. Its name comes
     * from ReturnSalesType.
     */
    @NonNull
    private OrderUseTypeDetailProduct_MPU initData_Restore4HongChongModify_getUseType(OrderDetailProductEntity_MPU detailEntity, String useTypeKey) {
        String pidStatusUseTypeAsKey = detailEntity.getPidStatusUseTypeAsKey(useTypeKey);
        OrderUseTypeDetailProduct_MPU useType = mPidStatusUseTypeAndDetailMap.get(pidStatusUseTypeAsKey);
        if(useType == null) {
            useType = OrderUseTypeDetailProduct_MPU.newInstance4ReturnSales(useTypeKey, ReturnSalesType.getName(useTypeKey), detailEntity, getProductPriceCustomerGroupdIdFinal(),null);
            detailEntity.addSubItem(useType);
            mPidStatusUseTypeAndDetailMap.put(pidStatusUseTypeAsKey, useType);
        }
        return useType;
    }


    /**
     * Copies the rows saved in the state manager into OrderDetailList and rebuilds the selection
     * keys and sub-item map from them. With no saved rows the local lists stay empty.
     */
    private void initData_RestoreFromStateCache() {
        List<OrderDetailProductEntity_MPU> details = getStateManager().getDetailList();
        if (details == null || details.isEmpty()) return;

        for (OrderDetailProductEntity_MPU dtl : details) {
            mSelectedProductSkuAndStatusList.add(dtl.getSKUAndStatusAsKey());
            OrderDetailList.add(dtl);
            List<OrderUseTypeDetailProduct_MPU> useTypeDetails = dtl.getSubItems();
            if (useTypeDetails != null && useTypeDetails.size() > 0) {
                for (OrderUseTypeDetailProduct_MPU useTypeDetail : useTypeDetails) {
                    mPidStatusUseTypeAndDetailMap.put(dtl.getPidStatusUseTypeAsKey(useTypeDetail.getUseTypeKey()), useTypeDetail);
                }
            }
        }
    }

    /**
     * Inflates the layout, wires the search bar, sort button and list, and registers the
     * keyboard-hide hook. The total is computed once so the footer is correct before any edit.
     */
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        View layoutView = inflater.inflate(R.layout.return_sales_fragment, container, false);

        initView_SearchBar(layoutView);

        // The button starts with the add-order label, matching the initial mSortType of 0.
        getTextView(R.id.btnSort).setText(TextUtils.getString(R.string.s1471));
        getTextView(R.id.btnSort).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSortClick();
            }
        });

        initView_ListView(layoutView);

        // When the soft keyboard hides, the total and list are recomputed 200 ms later, and only
        // if the fragment still has a view at that moment.
        SoftKeyboardUtils.addOnKeyboardHideListener(getActivity(), new WeakRunnable<ReturnSalesFragment_MPU>(this) {
            @Override
            public void run(@NonNull final ReturnSalesFragment_MPU weakThis) {
                if (weakThis.getView() != null) {
                    weakThis.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            weakThis.totalOrderAmount();
                            weakThis.mAdapter.refresh();
                        }
                    }, 200);
                }
            }
        });

        totalOrderAmount();
        return layoutView;
    }

    private void initView_ListView(View layoutView) {
        lvReturnSalesList = (RecyclerListView) layoutView.findViewById(R.id.new_lv_order_list);
        lvReturnSalesList.setEmptyView(layoutView.findViewById(R.id.ll_vehicle_empty));

        lvReturnSalesList.setAdapter(mAdapter);
        // Any change in scroll state hides the keyboard.
        lvReturnSalesList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void initView_SearchBar(View layoutView) {

        // The scan button hides the keyboard first and then starts the camera scan.
        ScanHelper.initScanButton(getContext(), (ImageView) getView(R.id.btnScanCode), this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                onScanClick();
            }
        });

        getEditText(R.id.edSearch).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Refreshes the search results each time the field gains focus, when the adapter
                // exists.
                if (hasFocus && mSearchResultAdapter != null) {
                    mSearchResultAdapter.refresh();
                }
            }
        });
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {

            @Override
            public void afterTextChangedEx(Editable s) {
                // Blank or whitespace-only text hides the result panel. Other text shows it and
                // filters by the trimmed text.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                } else {
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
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

        ListView lvSearchResult = (ListView) layoutView.findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(layoutView.findViewById(R.id.ll_vehicle_search_empty));

        lvSearchResult.setAdapter(mSearchResultAdapter);
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, final ProductSKUEntity item) {
                hideSoftKeyboard();

                if (item == null) {
                    return;
                }

                // Picking a result opens the stock-status dialog with the current keys. The key
                // list it returns goes to updateSelectedProduct, which removes any row whose key
                // is missing from that list.
                SelectStockSatusDialog_MPU dialog = new SelectStockSatusDialog_MPU(getActivity(),
                        checkDetail->{updateSelectedProduct(checkDetail);},false);
                dialog.show(item, mSelectedProductSkuAndStatusList);
            }
        });

        layoutView.findViewById(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddProductClick();
            }
        });
    }

    /**
     * Lessee configuration chooses between two paths. The editor activity is given the current
     * rows as prefill and returns both keys and entered counts and prices. The plain selection
     * activity returns only keys, so new rows get the default return type.
     */
    private void onAddProductClick() {
        if(CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
            ReturnSalesPriceCountEditorDialog.startSelectProductActivity(this,getCustomerID(),
                getProductCustomerGroupIdDownloaded(),getProductPriceCustomerGroupdIdFinal(),
                getSelectedSkuAndStockStatusModelListMap(),mSelectedProductSkuAndStatusList,
                new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // A cancel or a missing result leaves the rows untouched.
                        if(resultCode != Activity.RESULT_OK || data == null) {
                            return;
                        } else {
                            final ArrayList<String> newCheckDetail = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                            HashMap<String, ArrayList<StockStatusModel>> selectedSkuAndStockStatusModelListMap = ReturnSalesPriceCountEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(data);
                            updateSelectedProductBySkuAndStatusList(newCheckDetail, selectedSkuAndStockStatusModelListMap);
                        }
                    }
                });
        } else {
            startActivityForResult(SelectProductActivity.getStartIntent(this.getContext(), getCustomerID(),null,mSelectedProductSkuAndStatusList,
                    CM01_LesseeCM.isEnableAddSelectProductItemStockStatusMultiSelectWithBadStatusFirst() ?
                            20 :
                            4
                    ,getProductCustomerGroupIdDownloaded()), new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        final ArrayList<String> newCheckDetail = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                        updateSelectedProduct(newCheckDetail);
                    }
                }
            });
        }
    }

    /**
     * Returns true only when the search field is empty and the results are hidden. Otherwise it
     * clears the field, hides the results and returns false, so the first back press only closes
     * the search.
     */
    @Override
    public boolean onBack() {
        if (getEditText(R.id.edSearch).getText().toString().equals("") && getView(R.id.rlSearchResult).getVisibility() == View.GONE) {
            return true;
        } else {
            getEditText(R.id.edSearch).setText("");
            getView(R.id.rlSearchResult).setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Scans are ignored while a paying sale number is set; onPageSelected shows the read-only tip
     * under the same condition. The barcode is resolved to one product, and the user chooses when
     * several match.
     */
    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        if(getStateManager(MakeCollectionsManager.class).getLastPayingSaleNumber() != null) {
            return;
        }
        resetInputArea();
        ScanHelper.onBarCodeScannedAndChooseOnlyOne(this.getContext(), barCode,TextUtils.getString(R.string.info_not_found_product),
                (s, index) -> mProductSkuAndProductEntityMap.get(s),
                ProductSKUEntity::getSKUName,this::onBarCodeScannedAndSelectStockStatusAndUseType);
    }

    /**
     * The barcode entry's value is used as product id and its key as the unit lookup key. When no
     * matching unit exists, the user gets a spoken, vibrating tip and nothing is added.
     */
    protected void onBarCodeScannedAndSelectStockStatusAndUseType(KeyValueEntity barCodeProductAndUnit, ProductSKUEntity productEntity) {
        String productID = barCodeProductAndUnit.getValue();
        String productUnitName = barCodeProductAndUnit.getKey();
        Map<String, ProductUnitEntity> units = new ProductUnitEntity.Dao().getUnitIdAndUnitMap(productID);
        ProductUnitEntity productUnitEntity = units.get(productUnitName);
        if(productUnitEntity == null) {
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(),TextUtils.getString(R.string.info_not_found_product));
        } else {
            onBarCodeScannedAndSelectStockStatusAndUseType(productID, productEntity, productUnitEntity);
        }
    }

    /**
     * Works as a small state machine that re-enters itself after each dialog. A new SKU asks for
     * the stock status and remembers it; the same SKU with a default return type counts the scan;
     * the same SKU without one asks for the return type. For example, scanning A twice asks for
     * the status once and then adds 1 on the second scan.
     */
    protected void onBarCodeScannedAndSelectStockStatusAndUseType(String sku, ProductSKUEntity productEntity, ProductUnitEntity productUnitEntity) {
        if(getContext() == null) return;
        boolean hasSku = mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(sku);
        if (hasSku && mDefaultUseType != null) {
            onBarCodeScanned_CountIt(sku, productEntity, productUnitEntity, mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue());
        } else if(!hasSku) {
            // Only the four statuses "01" to "04" are offered, with their display names.
            final List<KeyValueEntity> stockStatusList = Arrays.asList(
                    new KeyValueEntity("01", StockStatusEnum.getStockStatusDisplayName("01")),
                    new KeyValueEntity("02", StockStatusEnum.getStockStatusDisplayName("02")),
                    new KeyValueEntity("03", StockStatusEnum.getStockStatusDisplayName("03")),
                    new KeyValueEntity("04", StockStatusEnum.getStockStatusDisplayName("04")));
            // A dismissed dialog (null item) stores nothing, so the next scan of this SKU asks
            // again.
            MessageUtils.showSelectDialog(getContext(), TextUtils.getString(R.string.info_select_sku_state), stockStatusList, selectItem -> {
                if (selectItem == null) return;
                mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(sku);
                mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(selectItem.getKey());
                onBarCodeScannedAndSelectStockStatusAndUseType(sku, productEntity, productUnitEntity);
            });
        } else {
            if (mDefaultUseType == null) {
                MessageUtils.showSelectDialog(getContext(), getString(R.string.info_select_default_return_type)
                        , ReturnSalesType.getKeyAndNameList(), selectItem -> {
                            if (selectItem == null) return;
                            mDefaultUseType = selectItem;
                            onBarCodeScannedAndSelectStockStatusAndUseType(sku, productEntity, productUnitEntity);
                        });
            }
        }
    }

    /**
     * Adds the row if its SKU-plus-status key is new, then adds one unit to the scanned unit under
     * the default return type. The toast shows the returned count, which is the old count when
     * stock refuses the change, and is skipped for -1. The online return limit is refreshed after
     * every scan.
     */
    protected void onBarCodeScanned_CountIt(String sku, ProductSKUEntity productEntity,
                                            ProductUnitEntity productUnitEntity, String stockStatus) {
        String pidAndStockStatusKey = sku + stockStatus;
        if(!mSelectedProductSkuAndStatusList.contains(pidAndStockStatusKey)) {
            mSelectedProductSkuAndStatusList.add(pidAndStockStatusKey);
            addProduct(productEntity, stockStatus, null);
        }
        int count = onBarCodeScanned_addProductUnitCount(pidAndStockStatusKey, productUnitEntity.getProductID());
        LogEx.i(TAG,"onBarCodeScanned_CountIt","SKU=",productEntity.getSKU(),productEntity.getSKUName(),"stockStatus=",stockStatus,"count=",count);
        if(count > 0) {
            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1020)
                    ,productEntity.getSKUName(),productUnitEntity.getUnit(),count));
        }
        totalOrderAmount();
        if(mAdapter != null) {
            mAdapter.refresh();
        }
        WebApi4CustomerReturnLimit.refreshOnlineWithDialog(requireContext(),getCustomerID(),getStateManager(),mSelectedProductSkuAndStatusList);
    }


    /**
     * One scan adds exactly one unit, under the default return type, with the price left
     * unchanged.
     */
    private int onBarCodeScanned_addProductUnitCount(String pidAndStockStatus,String productID) {
        return onBarCodeScanned_addProductUnitCount(pidAndStockStatus, productID,
                mDefaultUseType.getKey(),null,1);
    }

    /**
     * Finds the row by key, then the sub-item by return type, then the unit by product id, and
     * applies the stock change before updating the count. With old count 2 and change 1 it calls
     * changeUseCount(..., -2, -3) and stores 3. Returns the new count, the old count when refused,
     * or -1 when nothing matches.
     */
    private int onBarCodeScanned_addProductUnitCount(String pidAndStockStatus,String productID,String useTypeKey,String newPrice,int changeCount) {
        for (OrderDetailProductEntity_MPU detailProduct : OrderDetailList) {
            if (detailProduct.getSubItems() == null || detailProduct.getSubItems().isEmpty()) {
                continue;
            }
            if(!detailProduct.getSKUAndStatusAsKey().equals(pidAndStockStatus)) {
               continue;
            }
            for (OrderUseTypeDetailProduct_MPU detailJoinMS03JoinMS04JoinProductUnit : detailProduct.getSubItems()) {
                if (detailJoinMS03JoinMS04JoinProductUnit.getUnits().isEmpty()) {
                    continue;
                }
                // valueOfNoNull lets a null type key be compared without a NullPointerException.
                if (!TextUtils.valueOfNoNull(useTypeKey).equals(detailJoinMS03JoinMS04JoinProductUnit.getUseTypeKey())) {
                    continue;
                }
                for (ProductUnit unitEntity : detailJoinMS03JoinMS04JoinProductUnit.getUnits()) {
                    if(!unitEntity.getProductID().equals(productID)) continue;
                    int oldCount = unitEntity.getProductCountAsInt();
                    int newCount = oldCount + changeCount;
                    if(StockOperationPresentation_MPU.getInstance().changeUseCount(unitEntity.getSKU()
                                ,detailJoinMS03JoinMS04JoinProductUnit.getStockStatus(), unitEntity.getProductID()
                                ,oldCount*-1,newCount * (-1))) {
                        // A blank price keeps the unit's current price.
                        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(newPrice)) {
                            unitEntity.setProductPrice(newPrice);
                        }
                        unitEntity.setProductCount(newCount);
                        return newCount;
                    } else {
                        ScanHelper.showAndVibrateAndSpeakTip(requireContext(),TextUtils.getString(R.string.h1044));
                        return oldCount;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Data comes first because initView attaches the adapters that initData creates.
     */
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        initData();
        return initView(inflater, container);
    }

    @Override
    protected void onPageSelected() {
        super.onPageSelected();
        // The same paying-sale check that blocks scans shows the read-only tip. Its touch listener
        // returns true, so the tip consumes touches meant for what lies under it.
        getView(R.id.txvReadOnlyTips).setVisibility(getStateManager(MakeCollectionsManager.class).getLastPayingSaleNumber() != null ? View.VISIBLE : View.GONE);
        getView(R.id.txvReadOnlyTips).setOnTouchListener((v,e) -> true);
    }

    /**
     * Recomputes and stores the total, optionally sorts rows by name (controlled by a main-server
     * flag that defaults to true), then hands the rows to the state manager. Dependent steps are
     * flagged only when that call reports a change.
     */
    @Override
    public void onSave() {
        totalOrderAmount();
        // The total is parsed back from the displayed text, so totalOrderAmount must run first.
        getStateManager().setTotalAmount(NumberUtils.getPrice(getTextView(R.id.txvTotalAmount).getText().toString()));
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableReturnSalesForcePrintListOrderByName",true)) {
            Collections.sort(OrderDetailList, new NameComparator());
        }
        boolean changed = getStateManager().setDetailList(OrderDetailList);
        if(changed) {
            onSave_WhenChangedThenNeed2Check();
        }
    }

    /**
     * When the sales step already has data, its error list gets the return-changed message once; a
     * null list is replaced with a new one. The collections step is then told that a related
     * step's data may have changed.
     */
    private void onSave_WhenChangedThenNeed2Check() {
        SellManager_MPU sellManager = getStateManager(SellManager_MPU.class);
        if(!sellManager.getAlsoDataAndDetail().isEmpty()) {
            List<String> errorList = sellManager.getErrorList();
            if(errorList == null) {
                errorList = new ArrayList<String>();
                errorList.add("退货信息已修改，请前往销售单界面确认");
            } else {
                // The contains check stops repeated saves from adding the message more than once.
                if(!errorList.contains("退货信息已修改，请前往销售单界面确认")) {
                    errorList.add("退货信息已修改，请前往销售单界面确认");
                }
            }
            sellManager.setErrorList(errorList);
        }
        getStateManager(MakeCollectionsManager.class).whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
    }

    private void onScanClick() {
        startActivityForResult(new Intent(getContext(), CaptureActivity.class), new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // A cancel or missing data is ignored. A null scan text becomes a non-null string
                // before it reaches onBarCodeScanned.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, data)));
                }
            }
        });
    }

    /**
     * Shows the sort choices under the title bar. The arrow icon points up while the popup is open
     * and is set back to down both on dismiss and on a pick.
     */
    private void onSortClick() {
        hideSoftKeyboard();
        Drawable drawable1 = getResources().getDrawable(R.drawable.ic_expand_up);
        drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
        getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable1, null);
        TreePopupWindow2<TreeNodeEntity> mPopupList = new TreePopupWindow2<TreeNodeEntity>(getActivity(), mSortTypeList);
        mPopupList.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                Drawable drawable1 = getResources().getDrawable(R.drawable.ic_expand_down);
                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable1, null);
            }
        });
        mPopupList.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<TreeNodeEntity>() {

            @Override
            public void onTreeNodeClick(TreeNodeEntity item) {

                // "01" restores add order and "02" sorts by name. mSortType is updated too, so
                // later inserts in addProduct keep the same order.
                switch (TextUtils.valueOfNoNull(item.getNodeKey())) {
                    case "01":
                        Collections.sort(OrderDetailList, new TimestampComparator());
                        mSortType = 0;
                        getTextView(R.id.btnSort).setText(TextUtils.getString(R.string.s1471));
                        break;
                    case "02":
                        Collections.sort(OrderDetailList, new NameComparator());
                        mSortType = 1;
                        getTextView(R.id.btnSort).setText(TextUtils.getString(R.string.h1256));
                        break;
                }
                mAdapter.refresh();

                Drawable drawable1 = getResources().getDrawable(R.drawable.ic_expand_down);
                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable1, null);
            }
        });
        mPopupList.showAsDropDown(getView(R.id.llTitle));
    }

    /**
     * Closes the keyboard, clears and unfocuses the search field and hides the results, so a scan
     * does not leave a stale search open.
     */
    private void resetInputArea() {
        hideSoftKeyboard();
        getEditText(R.id.edSearch).setText("");
        getEditText(R.id.edSearch).clearFocus();

        getView(R.id.rlSearchResult).setVisibility(View.GONE);
    }

    /**
     * Only sub-items with return type "01" add to the amount, and units with count 0 or less are
     * skipped; units 3 × 2.50 and 2 × 1.00 give 9.50. The formatted text is also stored as the
     * view's tag. It returns early when the fragment is detached or has no total view.
     */
    @Override
    public void totalOrderAmount() {
        if (!isAdded()) return;
        if (getTextView(R.id.txvTotalAmount) == null) return;
        double totalPrice = 0;

        for (OrderDetailProductEntity_MPU objDetailProduct : OrderDetailList) {

            if (objDetailProduct.getSubItems() == null || objDetailProduct.getSubItems().isEmpty()) {
                continue;
            }
            for (OrderUseTypeDetailProduct_MPU objDetailProduct_JoinMS03AndMS04 : objDetailProduct.getSubItems()) {
                if(!"01".equals(objDetailProduct_JoinMS03AndMS04.getUseTypeKey())) continue;
                if (objDetailProduct_JoinMS03AndMS04.getUnits().isEmpty()) {
                    continue;
                }
                for (ProductUnit unit : objDetailProduct_JoinMS03AndMS04.getUnits()) {
                    int unitCount = Utils.obj2int(unit.getProductCount(), 0);
                    if (unitCount <= 0) {
                        continue;
                    }
                    totalPrice = MathUtils.add(totalPrice, MathUtils.multiply(unitCount, Utils.obj2double(unit.getProductPrice(), 0D)));
                }
            }
        }
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(totalPrice));
        getTextView(R.id.txvTotalAmount).setTag(getTextView(R.id.txvTotalAmount).getText());

        if (CM01_LesseeCM.isEnableShowTotalPXCount()) {
            getTextView(R.id.txvPXCountLabel).setVisibility(View.VISIBLE);
            getTextView(R.id.txvPXCount).setVisibility(View.VISIBLE);
            // The count shown is the number of selection keys, meaning SKU-plus-status rows, not
            // units.
            getTextView(R.id.txvPXCount).setText(TextUtils.valueOfNoNull(mSelectedProductSkuAndStatusList.size()));
        } else {
            getTextView(R.id.txvPXCountLabel).setVisibility(View.GONE);
            getTextView(R.id.txvPXCount).setVisibility(View.GONE);
        }
    }

    /**
     * Used by the plain selection and search paths, which return keys without entered counts or
     * prices.
     */
    private void updateSelectedProduct(@Nullable List<String> newCheckDetail) {
        updateSelectedProductBySkuAndStatusList(newCheckDetail, null);
    }

    /**
     * Makes the rows match the given key list. A null list is treated as empty, which removes
     * every row. It asks for a default return type first when none is set. Rows missing from the
     * list are deleted, entered counts are applied, new keys become rows, and the search area is
     * reset.
     */
    private void updateSelectedProductBySkuAndStatusList(@Nullable List<String> newCheckDetail, @Nullable HashMap<String, ArrayList<StockStatusModel>> selectedSkuAndStockStatusModelListMap) {
        if(newCheckDetail == null) {
            updateSelectedProductBySkuAndStatusList(new ArrayList<String>(),selectedSkuAndStockStatusModelListMap);
            return;
        }
        if (mDefaultUseType == null) {
            MessageUtils.showSelectDialog(getContext(), getString(R.string.info_select_default_return_type)
                    , ReturnSalesType.getKeyAndNameList(), selectItem -> {
                        if (selectItem == null) return;
                        mDefaultUseType = selectItem;
                        updateSelectedProductBySkuAndStatusList(newCheckDetail,selectedSkuAndStockStatusModelListMap);
                    });
            return;
        }
        List<OrderDetailProductEntity_MPU> toRemoveProductList = new ArrayList<OrderDetailProductEntity_MPU>();
        // Rows to delete are collected first because deleteProduct removes from OrderDetailList,
        // and removing while iterating the list would throw ConcurrentModificationException.
        for (OrderDetailProductEntity_MPU detailProductEntity : OrderDetailList) {
            String sku =  detailProductEntity.getSKU();
            String stockStatus =  detailProductEntity.getStockStatus();
            if(!newCheckDetail.contains(sku + stockStatus)) {
                toRemoveProductList.add(detailProductEntity);
            }
        }
        for (OrderDetailProductEntity_MPU toRemoveProduct : toRemoveProductList) {
            deleteProduct(toRemoveProduct);
        }

        updateSelectedProductBySkuAndStatusList_updateUserInputedData(selectedSkuAndStockStatusModelListMap);

        for (String selectedSkuAndStatus : newCheckDetail) {
            if (!mSelectedProductSkuAndStatusList.contains(selectedSkuAndStatus)) {
                mSelectedProductSkuAndStatusList.add(selectedSkuAndStatus);
                // 末尾两位是库存状态
                String sku =  selectedSkuAndStatus.substring(0,selectedSkuAndStatus.length() - 2);
                String stockStatus = selectedSkuAndStatus.substring(selectedSkuAndStatus.length() - 2);
                // The prefilled model for this SKU and status comes from the activity's map. When
                // it is absent, addProduct uses the default return type.
                addProduct(mProductSkuAndProductEntityMap.get(sku),stockStatus, ReturnSalesPriceCountEditorDialog.getStockStatusModel(selectedSkuAndStockStatusModelListMap, sku, stockStatus));
            }
        }

        mAdapter.refresh();
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        getEditText(R.id.edSearch).setText(null);
        getEditText(R.id.edSearch).clearFocus();
        totalOrderAmount();

        WebApi4CustomerReturnLimit.refreshOnlineWithDialog(requireContext(),getCustomerID(),getStateManager(),mSelectedProductSkuAndStatusList);
    }

    /**
     * Applies counts and prices entered in the editor activity to rows that already exist. It
     * indexes the entries by SKU + status + return type, updates matched units through stock, and
     * removes return types the user cleared. Rows where nothing matched are deleted. Returns at
     * once when there is no input or no rows.
     */
    private void updateSelectedProductBySkuAndStatusList_updateUserInputedData(@Nullable HashMap<String, ArrayList<StockStatusModel>> selectedSkuAndStockStatusModelListMap) {
        if(selectedSkuAndStockStatusModelListMap==null || selectedSkuAndStockStatusModelListMap.isEmpty() || OrderDetailList.isEmpty()) {
            return;
        }
        //筛选出有用的值
        //更新数量，价格
        Map<String,UseTypeModel> userInputMap = new HashMap<String,UseTypeModel>();
        for (Map.Entry<String, ArrayList<StockStatusModel>> selectedSkuAndStockStatusModelListEntry : selectedSkuAndStockStatusModelListMap.entrySet()) {
            String sku = selectedSkuAndStockStatusModelListEntry.getKey();
            ArrayList<StockStatusModel> stockStatusModelList = selectedSkuAndStockStatusModelListEntry.getValue();
            if (stockStatusModelList == null || stockStatusModelList.size() <= 0) {
                continue;
            }
            for (StockStatusModel stockStatusModel : stockStatusModelList) {
                String stockStatus =  stockStatusModel.getStockStatusKey();
                for (UseTypeModel useTypeModel : stockStatusModel.getUseTypeList()) {
                    // For example, SKU "A", status "01" and return type "02" give the key "A0102",
                    // which matches row key plus sub-item type below.
                    userInputMap.put(sku + stockStatus + useTypeModel.getUseTypeKey(), useTypeModel);
                }
            }
        }
        List<OrderDetailProductEntity_MPU> toRemoveProductList = new ArrayList<OrderDetailProductEntity_MPU>();
        for (OrderDetailProductEntity_MPU detailProductEntity : OrderDetailList) {
            if (detailProductEntity.getSubItems() == null || detailProductEntity.getSubItems().isEmpty()) {
                continue;
            }
            List<OrderUseTypeDetailProduct_MPU> toRemoveUseTypeList = new ArrayList<OrderUseTypeDetailProduct_MPU>();
            // Stays true only if no sub-item with units matched the input. A row whose sub-items
            // all have empty units is therefore deleted too.
            boolean shouldRemoveProduct = true;
            for (OrderUseTypeDetailProduct_MPU detailEntity_joinMS03AndMS04AndProductUnit : detailProductEntity.getSubItems()) {
                if (detailEntity_joinMS03AndMS04AndProductUnit.getUnits().isEmpty()) {
                    continue;
                }

                UseTypeModel useTypeModel = userInputMap.get(detailProductEntity.getSKUAndStatusAsKey() + detailEntity_joinMS03AndMS04AndProductUnit.getUseTypeKey());
                if(useTypeModel == null) {
                    // 用户输入中已没有该退货方式,需要移除
                    toRemoveUseTypeList.add(detailEntity_joinMS03AndMS04AndProductUnit);
                    continue;
                }

                for (ProductUnit unitEntity : detailEntity_joinMS03AndMS04AndProductUnit.getUnits()) {
                    int oldCount = unitEntity.getProductCountAsInt();
                    // A unit missing from the input map is read through obj2int, which gives its
                    // fallback value as the new count.
                    int newCount = Utils.obj2int(useTypeModel.getCount(unitEntity.getProductID()));
                    if(StockOperationPresentation_MPU.getInstance().changeUseCount(unitEntity.getSKU()
                            ,detailEntity_joinMS03AndMS04AndProductUnit.getStockStatus(), unitEntity.getProductID()
                            ,oldCount*-1,newCount * (-1))) {
                        unitEntity.setProductPrice(useTypeModel.getPrice(unitEntity.getProductID()));
                        unitEntity.setProductCount(newCount);
                    } else {
                        LogEx.w(TAG,"理论上不应该出现库存不足的情况!因为已经在选择产品页面判断过了!",
                                "sku=",detailProductEntity.getSKU(),
                                "status=",detailProductEntity.getStockStatus(),
                                "useType=",detailEntity_joinMS03AndMS04AndProductUnit.getUseTypeKey(),detailEntity_joinMS03AndMS04AndProductUnit.getUseTypeName(),
                                "oldCount=",oldCount,"newCount=",newCount,
                            "当前库存=",StockOperationPresentation_MPU.getInstance().getCount(unitEntity.getSKU()
                                ,detailEntity_joinMS03AndMS04AndProductUnit.getStockStatus(), unitEntity.getProductID()));
                    }
                }
                shouldRemoveProduct = false;
            }
            for (OrderUseTypeDetailProduct_MPU useTypeDetail : toRemoveUseTypeList) {
                // Stock is restored before the sub-item leaves the row and map. A refused restore
                // keeps the sub-item and only logs.
                if(useTypeDetail.restoreStockCountAsReturnMode()) {
                    detailProductEntity.removeSubItem(useTypeDetail);
                    mPidStatusUseTypeAndDetailMap.remove(OrderUseTypeDetailProduct_MPU.getPidStatusUseTypeAsKey(useTypeDetail));
                } else {
                    LogEx.w(TAG,"理论上不应该出现库存不足的情况!因为已经在选择产品页面判断过了!","sku=",detailProductEntity.getSKU(),
                            "status=",detailProductEntity.getStockStatus(),
                            "useType=",useTypeDetail.getUseTypeKey(),useTypeDetail.getUseTypeName());
                }
            }
            if(shouldRemoveProduct) {
                toRemoveProductList.add(detailProductEntity);
            }
        }
        // Deleted after the loop for the same iteration reason as above. deleteProduct also drops
        // the row's selection key.
        for (OrderDetailProductEntity_MPU toRemoveProduct : toRemoveProductList) {
            deleteProduct(toRemoveProduct);
        }
    }

}
