/*
 * Runs the order entry screen: a sale list group and a QianHuo group shown in one expandable
 * RecyclerView, plus a search bar, a totals bar and optional printing. initData restores both
 * groups, the selected-key list and scanned SKUs from the OrderVOLManager_MPU state manager, and
 * must run before initView, which builds the search bar, list, status bar and selectable-product
 * map. Adapter observers keep the remark footer, the empty view and the totals in step with every
 * list change. onPageSelected may auto-fill suggested quantities into the sale group. onSave
 * writes both groups, the order number, remark and totals back to the state manager.
 */
package net.fentalio.vsfa.v104v.work.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AutoOrderBaseManager;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v003v.component.RecyclerViewAdapterDataOnAnythingChangedObserver;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v007v.print.MakeCollectionsPrintTemplate;
import net.fentalio.vsfa.v007v.print.Print2ImageHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v104v.work.sell.AutoOrderManager4Sell;
import net.fentalio.vsfa.v110v.vehicle.add.WebApi4CouldSelectProduct;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouManager;

public class OrderVOLFragment_MPU extends WorkBaseScanFragment<OrderVOLManager_MPU>{
    private final static String TAG = OrderVOLFragment_MPU.class.getSimpleName();
    private RecyclerView mListView;
    /**
     * Created in initView_List and handed to the search bar, so the search bar adds products
     * through this same adapter.
     */
    private OrderVOLAdapter_MPU mListAdapter;
    /** 统计区域相关的控件与实体对象*/
    private TextView txvTotalAmount;
    /**
     * Cleared and refilled on each totals refresh; its print info is copied by onSave and by the
     * print template.
     */
    protected final ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();

    /** 搜索与扫码相关*/
    protected final ScannedSkuHolder mScannedSkuHolder = new ScannedSkuHolder();
    /**
     * Holds one key per sale-list detail, built as SKU followed by stock status. The same list
     * instance is given to the search bar, and it is updated on restore, on auto-fill and on
     * delete, so the instance must never be replaced.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    /**
     * The search bar, the adapter and the show-by-belong mode are all given this instance, so it
     * is filled in place and never reassigned.
     */
    private final SellGroupEntity_MPU m销售清单GroupEntity = new SellGroupEntity_MPU(SellGroupEntity_MPU.GROUP_TAG_SELL);
    /**
     * Built during field initialization with the sale group and key list above, which is why those
     * two fields are declared before it.
     */
    private final OrderVOLFragment_SearchBar_MPU mSearchBar = new OrderVOLFragment_SearchBar_MPU(this, m销售清单GroupEntity, mSelectedProductSkuAndStatusList);

    /**
     * Owns the second group; its group entity can be empty, and then it is not added to the
     * adapter at start.
     */
    private final OrderVOLFragment_QianHuo_MPU mQianHuo = new OrderVOLFragment_QianHuo_MPU(this);

    /**支持按品项包含组 显示选中产品*/
    protected OrderVOLShowByProductBelongMode mShowByProductBelongMode;

    /** 打印相关*/
    private String mOrderNumber;
    /**
     * Resolves the number once and caches it. It is taken from the state manager when a saved
     * order has one, and otherwise from a new serial number. Because the result stays cached, save
     * and print always use the same number for this fragment.
     */
    private String getOrderNumber(){
        if(mOrderNumber != null)return mOrderNumber;
        OrderVOLManager_MPU stateManager = getStateManager();
        mOrderNumber = stateManager.getOrderNumber();
        if(mOrderNumber != null)return mOrderNumber;
        mOrderNumber = VSfaConfig.getSerialNumber();
        return mOrderNumber;
    }

    private View mOrderRemarkLayoutView;
    private EditText edtOrderMark;

    /**
     * Inflated once and reused as the adapter footer. attachToRoot is false because the adapter
     * attaches the view itself; mListView only supplies a parent for layout params, and it is
     * still null when this first runs from initView_List.
     */
    private View getOrderRemarkLayoutView() {
        if(mOrderRemarkLayoutView == null){
            mOrderRemarkLayoutView = LayoutInflater.from(getContext()).inflate(R.layout.remark_view, mListView, false);
        }
        return mOrderRemarkLayoutView;
    }

    /**
     * Looks up the EditText inside the lazily inflated footer, so calling it also creates the
     * footer view even when the remark feature is off.
     */
    private EditText getOrderRemarkView(){
        if(edtOrderMark == null){
            edtOrderMark = getOrderRemarkLayoutView().findViewById(R.id.etOrderMark);
        }
        return edtOrderMark;
    }

    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        // Passes the scanned code to the search bar together with the shared scanned-SKU holder,
        // which onSave later stores.
        mSearchBar.onBarCodeScanned(barCode, mScannedSkuHolder);
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initData has to come first because initView and its adapter read the groups and key list
        // that initData fills.
        initData();
        return initView(inflater, container);
    }

    /**
     * Stays null until first requested. initCouldSelectProduct can replace it with a filtered or
     * empty map, and later lookups then see only that narrowed set.
     */
    public Map<String, ProductSKUEntity> mProductSkuAndProductEntityMap;
    /**获取可选产品列表*/
    public @NonNull Map<String, ProductSKUEntity> getProductSkuAndProductEntityMap(){
        // Loads every SKU entity for this customer and product-group ID from the local Dao on
        // first use only.
        if(mProductSkuAndProductEntityMap == null){
            mProductSkuAndProductEntityMap = new ProductSKUEntity.Dao(getContext()).getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());
        }
        return mProductSkuAndProductEntityMap;
    }
    private void initData() {
        // Restored details replace the sale group's items only when at least one was saved, so an
        // empty save leaves the group as it was.
        List<OrderDetailProductEntity_MPU> orderDetailProductEntityList  = getStateManager().getSaleDataAndDetail();
        if(orderDetailProductEntityList.size() >0 ) m销售清单GroupEntity.setSubItems(orderDetailProductEntityList);

        if(m销售清单GroupEntity.getSubItems()!=null && m销售清单GroupEntity.getSubItems().size() > 0){
            for(OrderDetailProductEntity_MPU item: m销售清单GroupEntity.getSubItems()){
                // Rebuilds the SKU-plus-status keys from the restored details, so the search bar
                // knows which products are already in the list.
                mSelectedProductSkuAndStatusList.add(item.getSKU()+item.getStockStatus());
            }
        }

         // Both calls read from the same state manager that onSave writes to, so a page switch
         // round-trips the QianHuo data and the scanned SKUs.
         mQianHuo.initData(getStateManager());
         mScannedSkuHolder.restoreAllFromOther(getStateManager().getScannedSkuHolder());

        // Created last because it is handed the sale group after that group has been filled.
        mShowByProductBelongMode = new OrderVOLShowByProductBelongMode(m销售清单GroupEntity, mTotalInfo, getStateManager());
    }

    /**
     * 获取已有的或新建并加入销售清单的Detail
     * @param skuAndStatus sku+status的key
     * @param sku sku
     * @param status 库存状态
     * @param pidStatusDetailProductMap 保存已有Detail的SKU+Status—Key与Detail的Map
     * @return 用于存储产品信息的Detail对象
     */
    private OrderDetailProductEntity_MPU initData_Restore4HongChongModify_getDetail(String skuAndStatus, ProductSKUEntity sku,
                                                                                    String status,
                                                                                    Map<String, OrderDetailProductEntity_MPU> pidStatusDetailProductMap){
        // Adds the key only when it is absent, so the key list holds no duplicates even when
        // auto-fill runs several times.
        if(!mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
            mSelectedProductSkuAndStatusList.add(skuAndStatus);
        }

        // The map starts empty for each auto-fill run, so only details created during that run are
        // found here. Any miss creates a new detail and appends it to the sale group.
        OrderDetailProductEntity_MPU detailProductEntity = pidStatusDetailProductMap.get(skuAndStatus);
        if(detailProductEntity == null){
            detailProductEntity = OrderDetailProductEntity_MPU.newInstance4VOL(sku, status, getCustomerID(), getProductPriceCustomerGroupdIdFinal());
            m销售清单GroupEntity.addSubItem(detailProductEntity);
            pidStatusDetailProductMap.put(skuAndStatus, detailProductEntity);
        }
        return detailProductEntity;
    }
    private OrderUseTypeDetailProduct_MPU initData_Restore4HongChongModify_getUseType(OrderDetailProductEntity_MPU detailProductEntity,
                                                                                      String useType
            , Map<String, OrderUseTypeDetailProduct_MPU> pidStatusUseTypeAndDetailMap){
        // Same pattern one level down. Use-type entries are keyed by the detail's
        // pid/status/use-type key, so each detail gets at most one entry per use type within a
        // fill run.
        OrderUseTypeDetailProduct_MPU useTypeEntity = pidStatusUseTypeAndDetailMap.get(detailProductEntity.getPidStatusUseTypeAsKey(useType));
        if(useTypeEntity == null){
            useTypeEntity = OrderUseTypeDetailProduct_MPU.newInstance4VOL(useType, detailProductEntity, getCustomerID());
            detailProductEntity.addSubItem(useTypeEntity);
            pidStatusUseTypeAndDetailMap.put(detailProductEntity.getPidStatusUseTypeAsKey(useType), useTypeEntity);
        }
        return useTypeEntity;
    }

    private View initView(@NonNull LayoutInflater inflater, ViewGroup container) {
        // Build order matters: the list must exist before the status bar triggers a totals
        // refresh, and the selectable map is set last, after the search bar views exist.
        View rootView = inflater.inflate(R.layout.new_work_sell, container, false);
        mSearchBar.initView_SearchBar(rootView);

        initView_List(rootView);
        initView_StatusBar(rootView);
        initView_TongJiBar(rootView);
        initCouldSelectProduct();
        return rootView;
    }

    private void initCouldSelectProduct() {
        // Uses three sources in priority order. First online prices, then an online list of
        // selectable product IDs, and otherwise the full local SKU map. Each path ends by setting
        // the search results.
        if(OrderVOLPriceManager.isEnable()){
            OrderVOLPriceManager.requestPriceOnlineWithDialog(requireContext(), getCustomerID(), getProductPriceCustomerGroupdIdFinal(),
                    getWorkTemplateID(),
                    () -> {
                        // When the price request does not succeed, the selectable map is emptied
                        // and the search results set to null, so no product can be picked.
                        LogEx.w(TAG, "因为没有在线获取到大客户大老板价格,所以可选择产品强制置为空 获取失败或者没有绑定经销商时,啥都不能选择");
                        mProductSkuAndProductEntityMap = new HashMap<>();
                        mSearchBar.setSearchResultAdapterOriginalItems(null);
            } ,() -> {
                        // On success, the price manager's per-customer map is narrowed by
                        // WoShouManager and becomes the selectable set. Totals are then recomputed
                        // because prices are now known.
                        Map<String, ProductSKUEntity> productSkuAndProductEntityMap = OrderVOLPriceManager.getProductSkuAndProductEntityMap(getCustomerID());
                        LogEx.i(TAG, "从接口获取到的大客户大老板价格数量=", productSkuAndProductEntityMap.size());
                        mProductSkuAndProductEntityMap = WoShouManager.getCouldSelectSkuAndEntityMap4OrderVOLOfNormal(this, productSkuAndProductEntityMap);
                        mSearchBar.setSearchResultAdapterOriginalItems(new ArrayList<>(mProductSkuAndProductEntityMap.values()));
                        refresh各种统计金额();
                    });
        }else if(WebApi4CouldSelectProduct.isEnable()) {
            WebApi4CouldSelectProduct.refreshOnlineWithDialog(requireContext(), couldSelectProductIdList -> {
                // A null or empty ID list falls to the else branch and leaves nothing selectable.
                if(couldSelectProductIdList != null && !couldSelectProductIdList.isEmpty()){
                    LogEx.i(TAG, "从接口获取到的可供选择的产品ID数量=", couldSelectProductIdList.size());
                    Map<String, List<ProductUnitEntity>> skuAndUnitsListMap = new ProductUnitEntity.Dao().getSKUAndUnitsListMap();
                    // The iterator is taken over the current full map before the field is
                    // reassigned on the next line, so filtering reads the old map and writes into
                    // the new one.
                    Iterator<Map.Entry<String, ProductSKUEntity>> entryIterator = getProductSkuAndProductEntityMap().entrySet().iterator();
                    mProductSkuAndProductEntityMap = new HashMap<>();
                    while (entryIterator.hasNext()){
                        Map.Entry<String, ProductSKUEntity> entry = entryIterator.next();
                        String sku = entry.getKey();
                        // A SKU is kept when its own key is in the list, or when any of its units'
                        // product IDs is. For example, with list [P1], SKU S1 whose units are P1
                        // and P2 is kept through unit P1.
                        if(couldSelectProductIdList.contains(sku)){
                            mProductSkuAndProductEntityMap.put(entry.getKey(), entry.getValue());
                        }else {
                            List<ProductUnitEntity> productUnitEntityList = skuAndUnitsListMap.get(sku);
                            if(productUnitEntityList != null && productUnitEntityList.size() > 0){
                                for (ProductUnitEntity unitEntity: productUnitEntityList) {
                                    if(couldSelectProductIdList.contains(unitEntity.getProductID())){
                                        mProductSkuAndProductEntityMap.put(entry.getKey(), entry.getValue());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // The getter now returns the freshly filtered map, because the field was
                    // reassigned above.
                    mSearchBar.setSearchResultAdapterOriginalItems(new ArrayList<>(getProductSkuAndProductEntityMap().values()));
                }else {
                    LogEx.w(TAG, "因为没有在线获取到可选择的产品范围,所以强制置为空");
                    mProductSkuAndProductEntityMap = new HashMap<>();
                    mSearchBar.setSearchResultAdapterOriginalItems(null);
                }
            });
        }else {
            mSearchBar.setSearchResultAdapterOriginalItems(new ArrayList<>(getProductSkuAndProductEntityMap().values()));
        }
    }

    private void initView_List(View rootView) {
        // The anonymous subclass keeps at most one of the two groups expanded, and drops a deleted
        // detail's key so the product can be added again.
        mListAdapter = new OrderVOLAdapter_MPU(this, mQianHuo) {
            @Override
            protected void onGroupExpanded(SellGroupEntity_MPU entity) {
                if (entity.getSubTitle().equals(SellGroupEntity_MPU.GROUP_TAG_SELL))
                    mListAdapter.collapseGroupEntity(mQianHuo.getGroupEntity());
                else
                    mListAdapter.collapseGroupEntity(m销售清单GroupEntity);
            }

            @Override
            protected void onOrderDetailProductDeleted(OrderDetailProductEntity_MPU changedEntity) {
                mSelectedProductSkuAndStatusList.remove(changedEntity.getSKU()+changedEntity.getStockStatus());
            }
        };
        mSearchBar.setListAdapter(mListAdapter);
        // The saved remark is restored only when the lessee setting shows the remark.
        if(CM01_LesseeCM.isNeedShowRemark4OrderVOLTotal()) {
            getOrderRemarkView().setText(getStateManager().getRemark());
        }

        mListAdapter.registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver(){
            @Override
            public void onAnythingChanged() {
                if(mListAdapter == null)return;
                // Despite its name, isNull is true when either group has items; it drives both the
                // footer and the empty view.
                boolean isNull = !is销售清单Empty()||!mQianHuo.isEmpty();
                if (CM01_LesseeCM.isNeedShowRemark4OrderVOLTotal()){
                    // The footer counts as present only if the footer layout actually contains the
                    // remark view, not merely if some footer exists.
                    boolean isFooterAdded = mListAdapter.getFooterLayoutCount() > 0 && mListAdapter.getFooterLayout().indexOfChild(getOrderRemarkLayoutView())>-1;
                    if(isNull) {
                        if(!isFooterAdded) {
                            // The observer is removed around addFooterView and removeFooterView so
                            // that the adapter notification these calls raise does not run this
                            // observer again mid-change.
                            mListAdapter.unregisterAdapterDataObserver(this);
                            mListAdapter.addFooterView(getOrderRemarkLayoutView());
                            mListAdapter.registerAdapterDataObserver(this);
                        }
                    }else {
                        if(isFooterAdded) {
                            mListAdapter.unregisterAdapterDataObserver(this);
                            mListAdapter.removeFooterView(getOrderRemarkLayoutView());
                            mListAdapter.registerAdapterDataObserver(this);
                        }
                    }
                }
                // The empty-state view is visible only when both groups are empty.
                rootView.findViewById(R.id.ll_vehicle_empty).setVisibility(isNull?View.GONE:View.VISIBLE);
            }
        });

        // The sale group is always the first parent item. The QianHuo group is added only when it
        // already has data, which keeps an empty second section off the list.
        mListAdapter.getData().add(m销售清单GroupEntity);
        if(!mQianHuo.isEmpty())mListAdapter.getData().add(mQianHuo.getGroupEntity());

        // Expands the sale group without animation or notification; setAdapter below draws the
        // initial state.
        mListAdapter.expandAll(mListAdapter.getParentPosition(m销售清单GroupEntity),false,false);

        // Every adapter change recomputes the totals. Until txvTotalAmount is set, the refresh
        // returns at its guard.
        mListAdapter.registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver(){
            @Override
            public void onAnythingChanged() {
                refresh各种统计金额();
            }
        });

        mListView = rootView.findViewById(R.id.rv_work_list);

        mListView.setAdapter(mListAdapter);
    }

    /**初始化底部状态栏*/
    private void initView_StatusBar(View rootView) {
        // Must be assigned before the first refresh, which returns early while this view is null.
        txvTotalAmount = rootView.findViewById(R.id.txvTotalAmount);
        refresh各种统计金额();
        // After the soft keyboard hides, totals are recomputed 200 ms later on the fragment's
        // view. This happens only while that view still exists, so quantities typed before closing
        // the keyboard are counted.
        SoftKeyboardUtils.addOnKeyboardHideListener(getActivity(), new WeakRunnable<OrderVOLFragment_MPU>(this) {
            @Override
            public void run(@NonNull OrderVOLFragment_MPU thisObj) {
                if(thisObj.getView() != null) {
                    thisObj.getView().postDelayed(() -> thisObj.refresh各种统计金额(), 200);
                }
            }
        });

        // The print button is shown and wired only when the lessee setting enables printing on
        // this screen.
        if(CM01_LesseeCM.isShowPrintButtonAtOrderVOL()) {
            TextView btnLast = rootView.findViewById(R.id.btnLast);
            ViewUtils.setMarginLeft(btnLast,(int) ResourceUtils.getDimension(R.dimen.base_unit_size_half));
            btnLast.setVisibility(View.VISIBLE);
            btnLast.setText(R.string.info_print_normal);
            btnLast.setOnClickListener(v -> startPrint());
            Print2ImageHelper.autoSetPrintButtonText(btnLast);
        }
    }

    /**初始化中间的统计bar*/
    protected void initView_TongJiBar(View rootView) {
        // Tapping either the count label or the count value toggles the count-detail panel.
        OnNoRepeatClickListener.OnClickListener listener =  new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                initView_TongJiBar_toggleTotalCountDetail();
            }
        };
        rootView.findViewById(R.id.txvCountLabel).setOnClickListener(listener);
        rootView.findViewById(R.id.txvTotalCount).setOnClickListener(listener);
    }

    protected void initView_TongJiBar_toggleTotalCountDetail() {
        // The text tag on txvTotalCount records whether the panel is open. This method is also
        // passed to the panel as its close callback, so closing it from there flips the tag and
        // icon back.
        if (!"显示中".equals(getTextView(R.id.txvTotalCount).getTag())){
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_expand_down, 0);
            mTotalInfo.showTotalCountDetailView(getActivity(), getView(R.id.bottomLine)
                    , getView(R.id.producttitle_up_line)
                    , this::initView_TongJiBar_toggleTotalCountDetail);
        }else {
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_expand_up, 0);
            mTotalInfo.hideTotalCountDetailView();
        }
    }

    protected boolean is销售清单Empty(){
        // Treats a null item list the same as an empty one.
        return m销售清单GroupEntity.getSubItems() == null || m销售清单GroupEntity.getSubItems().isEmpty();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Forwards results to the search bar, which launched the activities whose results arrive
        // here.
        mSearchBar.onActivityResult(requestCode, resultCode, result);
    }

    /**处理增加产品成功后的事件*/
    public void onAddSellProductCompleted(@Nullable MultiItemEntity lastAddedData) {
        // Collapses both groups, then re-expands only the sale group so newly added rows are
        // visible. It then redraws everything and scrolls to the added row.
        mListAdapter.collapseGroupEntity(m销售清单GroupEntity);
        mListAdapter.collapseGroupEntity(mQianHuo.getGroupEntity());
        mListAdapter.expandAll(mListAdapter.getParentPosition(m销售清单GroupEntity),false,false);
        mListAdapter.notifyDataSetChanged();
        mListAdapter.scrollToPositionWithOffsetSafety(lastAddedData);
        refresh各种统计金额();
    }

    @Override
    public boolean onBack() {
        // Back handling is delegated entirely to the search bar; its return value says whether the
        // press was consumed.
        return mSearchBar.onBack();
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Clears earlier errors and redraws before auto-fill runs, so stale error marks do not
        // persist on the page.
        getStateManager().setErrorList(null);
        mListAdapter.notifyDataSetChanged();
        refresh各种统计金额();
        // The auto-fill result arrives through the callback below; credit data is refreshed
        // separately when that feature is on.
        AutoOrderManager4Sell.tryAutoFill(this, getCustomerID(), this::onPageSelected_onGetAutoOrderInfo);
        if(WebApi4CusCredit.isEnable()){
            WebApi4CusCredit.refreshOnlineWithDialog(requireContext(), getCustomerID(), getStateManager());
        }
    }

    private void onPageSelected_onGetAutoOrderInfo(AutoOrderBaseManager.SuggestedInfo suggestedInfo) {
        // A null suggestion is logged and ignored. An empty suggestion also shows a short toast
        // before returning.
        if(suggestedInfo == null){
            LogEx.w(TAG, "Restore4AutoOrder", "异常情况suggestedInfo居然=null,已忽略执行");
            return;
        }
        if(suggestedInfo.mSkuStatusAndPidListMap.isEmpty()) {
            LogEx.d(TAG, "Restore4AutoOrder", "获取到建议产品数量为空,已忽略执行",
                    "mSkuStatusAndPidListMap.size=", suggestedInfo.mSkuStatusAndPidListMap.size(),
                    "mPidStatusAndCountMap.size=", suggestedInfo.mPidStatusAndCountMap.size());
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1479));
            return;
        }
        HashMap<String, OrderDetailProductEntity_MPU> pidStatusDetailProductMap = new HashMap<>();
        Map<String, OrderUseTypeDetailProduct_MPU> pidStatusUseTypeAndDetailMap = new HashMap<>();
        StringBuilder errMsg = new StringBuilder();
        // 先根据sku和status进行分类
        for (Map.Entry<String, List<String>> skuStatusAndPidListEntry : suggestedInfo.mSkuStatusAndPidListMap.entrySet()) {
            List<String> pidList = skuStatusAndPidListEntry.getValue();
            if(pidList == null || pidList.isEmpty()) {
                continue;
            }
            String skuAndStatus = skuStatusAndPidListEntry.getKey();
            String sku = skuAndStatus.substring(0, skuAndStatus.length()-2);
            String status = skuAndStatus.substring(sku.length());
            // Suggested SKUs missing from the selectable map are skipped, so they show up later as
            // a shortfall in okCount.
            ProductSKUEntity sku2 = getProductSkuAndProductEntityMap().get(sku);
            if (sku2 == null) {
                LogEx.w(TAG, "Restore4AutoOrder", "无法通过SKU找到对应产品信息", "sku=", sku, "stockStatus=", status);
                continue;
            }
            String newUseTypeKey = OrderVOLUseTypeHelper.getNewUseTypeKey(sku2, status);
            OrderDetailProductEntity_MPU detailProductEntity = initData_Restore4HongChongModify_getDetail(skuAndStatus, sku2, status, pidStatusDetailProductMap);
            OrderUseTypeDetailProduct_MPU useTypeEntity = initData_Restore4HongChongModify_getUseType(detailProductEntity, newUseTypeKey, pidStatusUseTypeAndDetailMap);
            // 这里需要根据pid进行分类
            for (String pid : pidList) {
                // A product ID with no matching unit under this use type is logged and skipped;
                // the other IDs of the same SKU still fill.
                ProductUnit unit = useTypeEntity.getUnit(pid);
                if(unit == null) {
                    LogEx.w(TAG, "Restore4AutoOrder",
                            "通过TS09产品ID去拿Unit信息时居然拿不到!", "sku=", sku,
                            "productID=", pid, "stockStatus=", status,
                            "useType.Units=", useTypeEntity.getUnits().size(),
                            "mProductSkuAndProductEntityMap.Size=", mProductSkuAndProductEntityMap.size(),
                            "mPidStatusUseTypeAndDetailMap.Size=", pidStatusUseTypeAndDetailMap.size());
                    continue;
                }
                // The count is looked up by product ID plus status and added to the unit's
                // existing count, so running auto-fill twice doubles the quantity.
                int count = Utils.obj2int(suggestedInfo.mPidStatusAndCountMap.get(pid+status));
                unit.setProductCount(unit.getProductCountAsInt() + count);
            }
        }
        // Counts every detail in the sale group, including those present before the fill, and uses
        // -1 when the group has no list. For example, 3 suggestions with one unknown SKU on an
        // empty list give 2, and the partial-fill toast shows 2.
        int okCount = m销售清单GroupEntity.getSubItems()==null?-1:m销售清单GroupEntity.getSubItems().size();
        if(okCount != suggestedInfo.mSkuStatusAndPidListMap.size()){
            LogEx.w(TAG, "无法完全填充所有建议订单", "okCount=", okCount, "mSkuStatusAndPidListMap.size=", suggestedInfo.mSkuStatusAndPidListMap.size());
            ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1196),okCount));
        }else{
            LogEx.i(TAG, "Restore4AutoOrder", "建议单填充成功", "okCount=", okCount);
            ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1258), okCount));
        }
        if(errMsg.length() > 0){
            LogEx.w(TAG, "Restore4AutoOrder", "填充建议单时出现了问题", errMsg);
            MessageUtils.showOkMessageBox(requireContext(), TextUtils.getString(R.string.h1158), errMsg);
        }
        // Regroups by belong name before redrawing, so filled items land under their groups, then
        // recomputes totals.
        mShowByProductBelongMode.groupByBelongName();
        mListAdapter.notifyDataSetChanged();
        refresh各种统计金额();
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        // Tells the collections step that this step's data may have changed, since it depends on
        // this order's content.
        MakeCollectionsManager stateManager2Make = getStateManager(MakeCollectionsManager.class);
        stateManager2Make.whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
        if(WebApi4CusCredit.isEnable()){
            WebApi4CusCredit.checkIsErrorAndShowTips(requireContext(), getStateManager());
        }
    }

    @Override
    public void onSave() {
        // Refreshes first so the total-amount text and mTotalInfo copied at the end of this method
        // reflect the current quantities.
        refresh各种统计金额();
        getStateManager().setSaleDataAndDetail(m销售清单GroupEntity.getSubItems());
        mQianHuo.onSave(getStateManager());
        getStateManager().setScannedSkuHolder(mScannedSkuHolder);
        mShowByProductBelongMode.onSave();
        getStateManager().setOrderNumber(getOrderNumber());
        // The order type is a fixed code written on every save from this screen.
        getStateManager().setOrderType("05");
        if(CM01_LesseeCM.isNeedShowRemark4OrderVOLTotal()) {
            // The remark is saved only under the same lessee setting that shows it; otherwise the
            // stored remark is left untouched.
            getStateManager().setRemark(TextUtils.valueOfNoNull(getOrderRemarkView().getText()));
        }
        // The total is stored as the formatted display text, not as a number.
        getStateManager().setTotalAmount(getTextViewValue(txvTotalAmount));
        getStateManager().setTotalInfo(mTotalInfo.getPrintInfo());
    }

    private void refresh各种统计金额(){
        // Skips work until the fragment is attached with a view, a total view and an activity;
        // early calls during setup return here.
        if(!isAdded())return;
        if(getView()==null)return;
        if(txvTotalAmount == null)return;
        if(getActivity() == null)return;
        BigDecimal bigDecimal = BigDecimal.ZERO;
        // Cleared before both groups are summed because the per-group pass only adds into it.
        mTotalInfo.clear();
        bigDecimal = refresh各种统计金额_ByGroupEntity(bigDecimal, m销售清单GroupEntity);
        bigDecimal = refresh各种统计金额_ByGroupEntity(bigDecimal, mQianHuo.getGroupEntity());
        txvTotalAmount.setText(OrderVOLPriceManager.NumberUtils.getPrice(bigDecimal));
        getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
    }

    /**
     * Adds each unit's line amount to the running total and records count, price and amount into
     * mTotalInfo. A null or empty group returns the total unchanged.
     */
    private BigDecimal refresh各种统计金额_ByGroupEntity(BigDecimal bigDecimal, SellGroupEntity_MPU parentGroupEntity) {
        if(parentGroupEntity == null)return bigDecimal;
        List<OrderDetailProductEntity_MPU> detailList = parentGroupEntity.getSubItems();
        if(detailList == null || detailList.isEmpty())return bigDecimal;
        Map<String, OrderVOLPriceManager.PriceInfo> priceInfoMap = OrderVOLPriceManager.getProductIDStatusAndPriceInfoMap(getCustomerID());
        for (OrderDetailProductEntity_MPU detailProductEntity : detailList) {
            if(detailProductEntity == null) continue;;
            List<OrderUseTypeDetailProduct_MPU> subItems = detailProductEntity.getSubItems();
            if(subItems == null || subItems.isEmpty())continue;
            for (OrderUseTypeDetailProduct_MPU detailUseTypeEntity : subItems) {
                List<ProductUnit> units = detailUseTypeEntity.getUnits();
                if(units.isEmpty())continue;
                boolean isStockStatusOfDuiJiang = OrderVOLStockStatusHelper.isStockStatusOfDuiJiang(detailUseTypeEntity.getStockStatus());
                boolean hadValidPriceAndNotGiftTypeOfVOL = detailUseTypeEntity.isHadValidPriceAndNotGiftTypeOfVOL();
                for (ProductUnit unitEntity : units) {
                    BigDecimal productCount = BigDecimal.ZERO;
                    // Units under use-type key 10 count negatively, so they reduce both the total
                    // amount and the recorded count.
                    if("10".equals(detailUseTypeEntity.getUseTypeKey()))
                        productCount = Utils.obj2BigDecimal(unitEntity.getProductCount()).multiply(BigDecimal.valueOf(-1));
                    else
                        productCount = Utils.obj2BigDecimal(unitEntity.getProductCount());
                    BigDecimal productPrice = BigDecimal.ZERO;
                    BigDecimal totalPriceOfThisUnit = BigDecimal.ZERO;
                    // For the DuiJiang stock status, the amount is count divided by Factor times
                    // DJPrice, at DECIMAL128 precision. For example, 12 / 6 × 3 = 6. There is no
                    // amount when the price info is missing, and a zero Factor makes divide throw.
                    if (isStockStatusOfDuiJiang) {
                        OrderVOLPriceManager.PriceInfo priceInfo = priceInfoMap.get(unitEntity.getProductID()+detailUseTypeEntity.getStockStatus());
                        if(priceInfo != null) {
                            productPrice = Utils.obj2BigDecimal(unitEntity.getProductPrice(),0.0);
                            totalPriceOfThisUnit = productCount.divide(Utils.obj2BigDecimal(priceInfo.Factor), MathContext.DECIMAL128).multiply(Utils.obj2BigDecimal(priceInfo.DJPrice));
                        bigDecimal = bigDecimal.add(totalPriceOfThisUnit);
                        }
                    } else if (hadValidPriceAndNotGiftTypeOfVOL) {
                        productPrice = Utils.obj2BigDecimal(unitEntity.getProductPrice(), 0.0);
                        totalPriceOfThisUnit = productCount.multiply(productPrice);
                        bigDecimal = bigDecimal.add(totalPriceOfThisUnit);
                    }
                    mTotalInfo.addCountByUseTypeProductBelongKeyAndUnitName(detailUseTypeEntity.getUseTypeKey(), unitEntity.getProductBelongKey(), unitEntity.getProductUnit()
                            , Utils.obj2int(productCount), productPrice, totalPriceOfThisUnit);
                }
            }
        }
        return bigDecimal;
    }

    private String getTextViewValue(TextView txvTotalAmount) {
        // A null view yields an empty string; the text is trimmed before use.
        return txvTotalAmount==null?"":txvTotalAmount.getText().toString().trim();
    }

    private void startPrint() {
        OrderVOLPrintTemplate printTemplate = startPrint_getPrintTemplate();
        // A null template means no unit has a count, so the button does nothing.
        if(printTemplate == null) return;//没有东西

        OrderVOLPrintTemplate.startPrint(requireActivity(), () -> printTemplate);
    }

    private OrderVOLPrintTemplate startPrint_getPrintTemplate(){
        // Prints both groups together, sale list first and then QianHuo.
        List<OrderDetailProductEntity_MPU> subItemList = new ArrayList<>();
        if(m销售清单GroupEntity.getSubItems() != null)
            subItemList.addAll(m销售清单GroupEntity.getSubItems());
        if(mQianHuo.getGroupEntity().getSubItems() != null)
            subItemList.addAll(mQianHuo.getGroupEntity().getSubItems());

        boolean isPrintProductionBarcodeOfAllUnitsAlways = CM01_LesseeCM.isPrintProductionBarcodeOfAllUnitsAlways();

        List<MakeCollectionsPrintTemplate.Product> printProductList = new ArrayList<>();

        for (OrderDetailProductEntity_MPU detailProductEntity : subItemList) {
            if(detailProductEntity.getSubItems() != null && !detailProductEntity.getSubItems().isEmpty()) {
                for (OrderUseTypeDetailProduct_MPU useTypeEntity : detailProductEntity.getSubItems()) {
                    // In all-units mode each use type becomes one parent row holding every unit.
                    // Otherwise each unit with a non-zero count is its own row.
                    if (isPrintProductionBarcodeOfAllUnitsAlways) {
                        startPrint_getPrintTemplate_printAllUnitsAlwaysMode(detailProductEntity, useTypeEntity, printProductList);
                    } else {
                        for (ProductUnit productUnit : useTypeEntity.getUnits()) {
                            int count = Utils.obj2int(productUnit.getProductCount());
                            if(count == 0)continue;
                            printProductList.add(startPrint_getPrintTemplate_getProduct(detailProductEntity, useTypeEntity, productUnit, count));
                        }
                    }
                }
            }
        }
        if(printProductList.isEmpty())return null;
        return startPrint_getPrintTemplate(printProductList);
    }

    private OrderVOLPrintTemplate startPrint_getPrintTemplate(List<MakeCollectionsPrintTemplate.Product> printProductList) {
        // Header data comes from config, the clock, the last login and the customer. Address and
        // phone are filled only when a customer entity is found.
        OrderVOLPrintTemplate template = new OrderVOLPrintTemplate();
        template.setCustomerName(getCustomerName());
        template.setCustomerNumber(getCustomerNumber());
        template.setCompanyName(VSfaConfig.getCompanyName());
        template.setBillDateTime(VSfaInnerClock.getPATTERN_YMDHMS());
        template.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        template.setOptDateTime(VSfaInnerClock.getCurrentDate());
        template.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        template.setOptPersonPhone(VSfaConfig.getLastLoginEntity().getPersonPhone());
        CustomerEntity customerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(getCustomerID());
        if (customerEntity != null) {
            template.setCustomerAddress(TextUtils.valueOfNoNull(customerEntity.getAddress()));
            template.setCustomerTel(TextUtils.valueOfNoNull(customerEntity.getContactorPhoneOrTel()));
        }
        template.setInvoiceNumber(getOrderNumber());
        template.setTotalInfo4Order(mTotalInfo.getPrintInfo());
        template.setOrderProductList(printProductList);
        // The remark is always read from the remark view, which is created here if needed, even
        // when the remark setting is off.
        template.setOrderRemark(TextUtils.valueOfNoNull(getOrderRemarkView().getText()));
        // The total is re-parsed from the displayed amount text, so it matches what the screen
        // shows.
        template.setOrderTotalAmount(OrderVOLPriceManager.NumberUtils.getPrice(getTextViewValue(txvTotalAmount)));
        return template;
    }

    /**
     * DuiJiang rows get a blank price and an amount of count divided by Factor times DJPrice.
     * Priced non-gift rows get the formatted price times count, so any rounding done by getPrice
     * carries into the amount. Any other row has neither price nor amount.
     */
    @NonNull
    private MakeCollectionsPrintTemplate.Product startPrint_getPrintTemplate_getProduct(OrderDetailProductEntity_MPU detailProductEntity, OrderUseTypeDetailProduct_MPU useTypeEntity, ProductUnit pUnitEntity, int count) {
        MakeCollectionsPrintTemplate.Product printProduct = new MakeCollectionsPrintTemplate.Product();
        printProduct.ProductName = pUnitEntity.getProductName();
        printProduct.UseTypeKey = useTypeEntity.getUseTypeKey();
        printProduct.ProductBarCode=pUnitEntity.getBarCode();
        printProduct.ProductBarCodeOfSKU=pUnitEntity.getBarCodeOfSKU();
        printProduct.ProductionDate=detailProductEntity.getProductionDate();
        printProduct.Status=OrderVOLStockStatusHelper.getNewStockStatusDisplayName(useTypeEntity.getStockStatus());
        printProduct.Count=OrderVOLPriceManager.NumberUtils.getInt(count)+pUnitEntity.getProductUnit();

        if (OrderVOLStockStatusHelper.isStockStatusOfDuiJiang(useTypeEntity.getStockStatus())) {
            OrderVOLPriceManager.PriceInfo priceInfo = OrderVOLPriceManager.getProductIDStatusAndPriceInfoMap(getCustomerID()).get(pUnitEntity.getProductID()+useTypeEntity.getStockStatus());
            if(priceInfo != null) {
                printProduct.Price="";//对奖库存不显示价格
                printProduct.Amount=OrderVOLPriceManager.NumberUtils.getPrice(Utils.obj2BigDecimal(count).divide(Utils.obj2BigDecimal(priceInfo.Factor), MathContext.DECIMAL128).multiply(Utils.obj2BigDecimal(priceInfo.DJPrice)));;
            }
        } else if (useTypeEntity.isHadValidPriceAndNotGiftTypeOfVOL()) {
            printProduct.Price=OrderVOLPriceManager.NumberUtils.getPrice(pUnitEntity.getProductPrice());
            printProduct.Amount=OrderVOLPriceManager.NumberUtils.getPrice(Utils.obj2double(printProduct.Price,0.0)*count);
        }
        return printProduct;
    }


    /**当每个单位都要打印条码和价格的时候，下面方法会被调用*/
    private void startPrint_getPrintTemplate_printAllUnitsAlwaysMode(OrderDetailProductEntity_MPU detailProductEntity
            , OrderUseTypeDetailProduct_MPU useTypeEntity, List<MakeCollectionsPrintTemplate.Product> printProductList) {
        // Every unit gets an entry, even at zero count, but the parent row is added only when at
        // least one unit count is non-zero.
        List<MakeCollectionsPrintTemplate.Product> innerUnitList = new ArrayList<>();
        boolean isAllCountIs0 = true;
        for (ProductUnit unitEntity : useTypeEntity.getUnits()) {
            int count = Utils.obj2int(unitEntity.getProductCount());
            if(count != 0)isAllCountIs0 = false;
            innerUnitList.add(startPrint_getPrintTemplate_printAllUnitsAlwaysMode_getProduct(detailProductEntity, useTypeEntity, unitEntity, count));
        }
        if(!isAllCountIs0) {
            MakeCollectionsPrintTemplate.Product printProduct = new MakeCollectionsPrintTemplate.Product();
            printProduct.ProductName = detailProductEntity.getSKUName();
            printProduct.UseTypeKey = useTypeEntity.getUseTypeKey();
            printProduct.ProductionDate = detailProductEntity.getProductionDate();
            printProduct.Status = OrderVOLStockStatusHelper.getNewStockStatusDisplayName(useTypeEntity.getStockStatus());
            printProduct.UnitList = innerUnitList;
            printProductList.add(printProduct);
        }
    }

    /**
     * A zero-count unit shows only its unit name. A non-zero unit shows count plus unit name, and
     * also price and amount when the use type has a valid non-gift price.
     */
    private MakeCollectionsPrintTemplate.Product startPrint_getPrintTemplate_printAllUnitsAlwaysMode_getProduct(OrderDetailProductEntity_MPU detailProductEntity, OrderUseTypeDetailProduct_MPU useTypeEntity, ProductUnit unitEntity, int count) {
        MakeCollectionsPrintTemplate.Product innerUnit = new MakeCollectionsPrintTemplate.Product();
        innerUnit.ProductName = unitEntity.getProductName();
        innerUnit.UseTypeKey = useTypeEntity.getUseTypeKey();
        innerUnit.ProductBarCode = unitEntity.getBarCode();
        innerUnit.Status = OrderVOLStockStatusHelper.getNewStockStatusDisplayName(useTypeEntity.getStockStatus());
        if (count != 0) {
            innerUnit.Count = OrderVOLPriceManager.NumberUtils.getInt(count) + unitEntity.getProductUnit();
            if (useTypeEntity.isHadValidPriceAndNotGiftTypeOfVOL()) {
                innerUnit.Price = OrderVOLPriceManager.NumberUtils.getPrice(unitEntity.getProductPrice());
                innerUnit.Amount = OrderVOLPriceManager.NumberUtils.getPrice(Utils.obj2double(innerUnit.Price, 0.0) * count);
            }
        } else {
            innerUnit.Count = unitEntity.getProductUnit();
        }
        return innerUnit;
    }
}
