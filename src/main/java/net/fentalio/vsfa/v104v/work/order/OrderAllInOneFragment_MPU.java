/*
 * Builds and edits one order's product list as a tree: two groups (the sell group and the group
 * owned by mQianHuo), each holding SKU-plus-stock-status details, each detail holding use-type
 * rows, and each row holding units with counts and prices. On view creation it copies saved
 * details from the state manager into the groups, builds a grouped RecyclerView, wires the search
 * bar and asks InterfaceGetMainWarehouseStock for stock of every unit in both groups. Each page
 * selection refreshes totals, may auto-fill suggested products and narrows the SKU map the search
 * bar offers. Any adapter change recomputes the total amount and per-unit counts. onSave writes
 * the groups, scanned SKUs, order number, remark and totals back to the state manager, and
 * printing builds a template from the same tree.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v104v.work.sell.AutoOrderManager4Sell;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetMainWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.add.WebApi4CouldSelectProduct;
import net.fentalio.vsfa.v121v.ai.voice.AiVoiceH5Dialog;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouManager;

public class OrderAllInOneFragment_MPU extends WorkBaseScanFragment<OrderAllInOneManager_MPU>
{
    public static final String TAG = OrderAllInOneFragment_MPU.class.getSimpleName();
    /**
     * Cleared and refilled by every totals pass; its print info is what onSave stores and what the
     * print template carries.
     */
    protected final ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();
    /**
     * Restored from the state manager in initData, handed to the search bar on every scan and
     * written back in onSave.
     */
    protected final ScannedSkuHolder mScannedSkuHolder = new ScannedSkuHolder();
    /**
     * Holds one key per detail, formed by appending the stock status to the SKU, so SKU "P100"
     * with status "XY" gives "P100XY". It is shared with the search bar and filled in initData and
     * by auto-fill. Deleting a detail in the adapter removes its key.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    /**
     * The GROUP_TAG_SELL subtitle is what onGroupExpanded checks to tell this group apart from the
     * mQianHuo group.
     */
    private final SellGroupEntity_MPU m销售清单GroupEntity = new SellGroupEntity_MPU(SellGroupEntity_MPU.GROUP_TAG_SELL);
    /**
     * Receives the same group and key list, so products it adds land in the shown sell group and
     * its duplicate checks see the same keys.
     */
    private final OrderAllInOneFragment_SearchBar_MPU mSearchBar = new OrderAllInOneFragment_SearchBar_MPU(this, m销售清单GroupEntity, mSelectedProductSkuAndStatusList);
    private final OrderAllInOneFragment_QianHuo_MPU mQianHuo = new OrderAllInOneFragment_QianHuo_MPU(this);
    private RecyclerView mListView;
    private OrderAllInOneAdapter_MPU mListAdapter;
    private TextView txvTotalAmount;
    /**
     * Created in initData after the sell group is filled, because it regroups that group's items
     * by belong name.
     */
    protected OrderAllInOneShowByProductBelongMode mShowByProductBelongMode;
    /**
     * Null until first read; initCouldSelectProduct later replaces it with a filtered map.
     */
    private Map<String, ProductSKUEntity> mProductSkuAndProductEntityMap;
    private String mOrderNumber;

    /**
     * Caches the number on first use, preferring the one already saved in the state manager and
     * otherwise taking a new serial number. The same number then goes to onSave and to the print
     * template.
     */
    private String getOrderNumber(){
        if(mOrderNumber != null){
            return mOrderNumber;
        }
        mOrderNumber = getStateManager().getOrderNumber();
        if(mOrderNumber != null){
            return mOrderNumber;
        }
        mOrderNumber = VSfaConfig.getSerialNumber();
        return mOrderNumber;
    }

    private View mOrderRemarkLayoutView;
    /**
     * Inflated once and reused. The same instance is added and removed as the list footer, so the
     * indexOfChild check in the footer observer can find it.
     */
    private View getOrderRemarkLayoutView(){
        if(mOrderRemarkLayoutView == null){
            mOrderRemarkLayoutView = LayoutInflater.from(getContext()).inflate(R.layout.remark_view, mListView, false);
        }
        return mOrderRemarkLayoutView;
    }
    private EditText edtOrderMark;
    /**
     * Looked up inside the remark layout, creating that layout if needed. Save and print can
     * therefore read the remark even when the footer was never shown.
     */
    private EditText getOrderRemarkView(){
        if(edtOrderMark == null){
            edtOrderMark = getOrderRemarkLayoutView().findViewById(R.id.etOrderMark);
        }
        return edtOrderMark;
    }

    /**
     * On first call, loads every SKU and its product entity for the current customer and the
     * downloaded product customer group. Later calls return the cached map, or whatever map
     * initCouldSelectProduct has assigned.
     */
    @NonNull
    public Map<String, ProductSKUEntity> getProductSkuAndProductEntityMap()
    {
        if(mProductSkuAndProductEntityMap == null){
            mProductSkuAndProductEntityMap = new ProductSKUEntity.Dao(getContext()).getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());
        }
        return mProductSkuAndProductEntityMap;
    }


    /**
     * Returns the trimmed text of the view, or an empty string when the view is null.
     */
    private String getTextViewValue(TextView editText)
    {
        return editText == null ?
                "" :
                editText.getText().toString().trim();
    }

    /**
     * 按可选择的产品范围过滤可选产品,并刷新搜索结果的原始数据
     */
    private void initCouldSelectProduct()
    {
        // With online range checking off, the map is filtered only by WoShouManager and its values
        // become the search bar's source items.
        if(!WebApi4CouldSelectProduct.isEnable()){
            mProductSkuAndProductEntityMap = WoShouManager.getCouldSelectSkuAndEntityMap4OrderAllInOneOfNormal(this,mProductSkuAndProductEntityMap);
            mSearchBar.setSearchResultAdapterOriginalItems(new ArrayList<>(getProductSkuAndProductEntityMap().values()));
            return;
        }
        // The callback receives the set of product IDs the server allows. The filtered map and the
        // search items are only replaced inside this callback.
        WebApi4CouldSelectProduct.refreshOnlineWithDialog(requireContext(),listHashSet -> {
            // A null or empty set empties the map and the search source, so no product can be
            // picked from search.
            if(listHashSet == null || listHashSet.isEmpty()){
                LogEx.w(TAG,"因为没有在线获取到可选择的产品范围,所以强制置为空");
                mProductSkuAndProductEntityMap = new HashMap<>();
                mSearchBar.setSearchResultAdapterOriginalItems(null);
                return;
            }
            LogEx.i(TAG,"从接口获取到的可供选择的产品ID数量=",listHashSet.size());

            // Units are looked up per SKU so that a SKU whose own ID is not in the allowed set can
            // still pass through one of its unit product IDs.
            Map<String, List<ProductUnitEntity>> skuAndUnitsListMap = new ProductUnitEntity.Dao().getSKUAndUnitsListMap();

            // The iterator is taken from the current map before the field is replaced by an empty
            // map. The loop therefore reads the old entries while filling the new one; swapping
            // these two steps would iterate the empty map.
            Iterator<Map.Entry<String, ProductSKUEntity>> iterator = getProductSkuAndProductEntityMap().entrySet().iterator();
            mProductSkuAndProductEntityMap =new HashMap<>();
            while(iterator.hasNext()){
                Map.Entry<String, ProductSKUEntity> next = iterator.next();
                String SKUID = next.getKey();

                // Example: allowed set {"U2"}. SKU "S1" with units U1 and U2 is kept through U2,
                // while SKU "S2" whose units are all outside the set is dropped.
                if(listHashSet.contains(SKUID)){
                    mProductSkuAndProductEntityMap.put(next.getKey(),next.getValue());
                    continue;
                }
                List<ProductUnitEntity> productUnitEntities = skuAndUnitsListMap.get(SKUID);
                if(productUnitEntities != null && productUnitEntities.size() > 0){
                    for (ProductUnitEntity productUnitEntity : productUnitEntities) {
                        if(listHashSet.contains(productUnitEntity.getProductID())){
                            mProductSkuAndProductEntityMap.put(next.getKey(),next.getValue());
                            break;
                        }
                    }
                }
            }
            // The online result is further filtered by WoShouManager, the same as the local path,
            // before the search bar gets it.
            mProductSkuAndProductEntityMap = WoShouManager.getCouldSelectSkuAndEntityMap4OrderAllInOneOfNormal(this,mProductSkuAndProductEntityMap);
            mSearchBar.setSearchResultAdapterOriginalItems(new ArrayList<>(getProductSkuAndProductEntityMap().values()));
        });


    }

    /**
     * Copies saved details into the sell group only when there are some, so an empty saved list
     * leaves the group as it is. It then rebuilds the key list, restores mQianHuo and the scanned
     * SKUs, and builds the belong-name grouping.
     */
    private void initData()
    {
        List<OrderDetailProductEntity_MPU> saleDataAndDetail = getStateManager().getSaleDataAndDetail();

        if (saleDataAndDetail.size() > 0)
        {
            m销售清单GroupEntity.setSubItems(saleDataAndDetail);
        }
        if (m销售清单GroupEntity.getSubItems() != null && m销售清单GroupEntity.getSubItems().size() > 0)
        {
            for (OrderDetailProductEntity_MPU orderDetailProductEntity_mpu : m销售清单GroupEntity.getSubItems())
            {
                // Uses the same SKU-plus-status key format as the search bar and the delete
                // handler, so removal finds the entry.
                mSelectedProductSkuAndStatusList.add(orderDetailProductEntity_mpu.getSKU() + orderDetailProductEntity_mpu.getStockStatus());
            }
        }
        mQianHuo.initData(getStateManager());

        mScannedSkuHolder.restoreAllFromOther(getStateManager().getScannedSkuHolder());

        // Must come after the sell group is filled. Regrouping only runs when saved details
        // existed.
        mShowByProductBelongMode = new OrderAllInOneShowByProductBelongMode(m销售清单GroupEntity,mTotalInfo,getStateManager());
        if(saleDataAndDetail.size() > 0){
            mShowByProductBelongMode.groupByBelongName();
        }
    }


    /**
     * Returns the detail for a SKU-plus-status key from the per-run map. The first time a key is
     * seen, it creates the detail with the customer ID and the final price group, appends it to
     * the sell group and remembers it. The key is also added to the selected list unless it is
     * already there.
     */
    private OrderDetailProductEntity_MPU initData_Restore4HongChongModify_getDetail(String SKUAndStockStatus, ProductSKUEntity productSKUEntity, String StockStatus,Map<String, OrderDetailProductEntity_MPU> mPidStatusAndDetailMap){
        if (!mSelectedProductSkuAndStatusList.contains(SKUAndStockStatus)) {
            mSelectedProductSkuAndStatusList.add(SKUAndStockStatus);
        }

        OrderDetailProductEntity_MPU detailProductEntity = mPidStatusAndDetailMap.get(SKUAndStockStatus);
        if(detailProductEntity == null){
            detailProductEntity = OrderDetailProductEntity_MPU.newInstance(productSKUEntity,StockStatus,getCustomerID(),getProductPriceCustomerGroupdIdFinal());
            m销售清单GroupEntity.addSubItem(detailProductEntity);
            mPidStatusAndDetailMap.put(SKUAndStockStatus,detailProductEntity);
        }
        return detailProductEntity;
    }
    /**
     * Same pattern one level down: the key comes from the detail plus the use type. A new use-type
     * row is attached under the detail only once per key in the map.
     */
    private OrderUseTypeDetailProduct_MPU initData_Restore4HongChongModify_getUseType(OrderDetailProductEntity_MPU detailProductEntity, String useType,Map<String, OrderUseTypeDetailProduct_MPU> mPidStatusAndDetailMap){
        String pidStatusUseTypeAsKey = detailProductEntity.getPidStatusUseTypeAsKey(useType);
        OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct_mpu = mPidStatusAndDetailMap.get(pidStatusUseTypeAsKey);
        if(orderUseTypeDetailProduct_mpu == null){
            orderUseTypeDetailProduct_mpu = OrderUseTypeDetailProduct_MPU.newInstance(useType, detailProductEntity, getProductPriceCustomerGroupdIdFinal());
            detailProductEntity.addSubItem(orderUseTypeDetailProduct_mpu);
            mPidStatusAndDetailMap.put(pidStatusUseTypeAsKey,orderUseTypeDetailProduct_mpu);
        }
        return orderUseTypeDetailProduct_mpu;
    }


    /**
     * The receiver is wrapped in a WeakRunnable so the shared singleton does not keep the fragment
     * alive. When stock data arrives, the list is refreshed unless the fragment is no longer in a
     * valid state. Because it uses mListAdapter, this must run after initView_List.
     */
    private void initInterfaceGetMainWarehouseStock(){
        InterfaceGetMainWarehouseStock.getInstance()
                .registerReceiver(new WeakRunnable<OrderAllInOneFragment_MPU>(this){
                    @Override
                    public void run(@NonNull OrderAllInOneFragment_MPU orderAllInOneFragment) {
                        if(orderAllInOneFragment.isInvalidState())
                        {
                            return;
                        }
                        if(orderAllInOneFragment.mListAdapter != null)
                        {
                            orderAllInOneFragment.mListAdapter.notifyDataSetChangedSafety();
                        }

                    }
                });

        // The adapter, search bar and mQianHuo all share the singleton, so each of them reads the
        // same stock results.
        mListAdapter.setInterfaceGetMainWarehouseStock(InterfaceGetMainWarehouseStock.getInstance());
        mSearchBar.setInterfaceGetMainWarehouseStock(InterfaceGetMainWarehouseStock.getInstance());
        mQianHuo.setInterfaceGetMainWarehouseStock(InterfaceGetMainWarehouseStock.getInstance());

        // The request is sent only after the receiver is registered and the consumers are wired.
        InterfaceGetMainWarehouseStock.getInstance()
                .execute(initInterfaceGetMainWarehouseStock_getIdList());
    }

    /**
     * Collects the unit IDs of every SKU in both groups. The HashSet merges repeats when a SKU
     * appears in both groups or in several details.
     */
    private Set<String> initInterfaceGetMainWarehouseStock_getIdList() {
        HashSet<String> productUnitIdSet = new HashSet<>();

        if(m销售清单GroupEntity.getSubItems() != null && m销售清单GroupEntity.getSubItems().size() > 0){
            for (OrderDetailProductEntity_MPU orderDetailProductEntity : m销售清单GroupEntity.getSubItems()) {
                Set<String> unitIdListBySku = ProductUnitEntity.Dao.getUnitIdListBySku(orderDetailProductEntity.getSKU());
                productUnitIdSet.addAll(unitIdListBySku);
            }
        }

        if(mQianHuo.getGroupEntity().getSubItems() != null && mQianHuo.getGroupEntity().getSubItems().size() > 0){
            for (OrderDetailProductEntity_MPU orderDetailProductEntity : mQianHuo.getGroupEntity().getSubItems()) {
                Set<String> unitIdListBySku = ProductUnitEntity.Dao.getUnitIdListBySku(orderDetailProductEntity.getSKU());

                productUnitIdSet.addAll(unitIdListBySku);
            }
        }

        return productUnitIdSet;
    }

    /**
     * Order matters: the list step creates the adapter, the status bar step finds txvTotalAmount,
     * and the stock request runs last because it needs the adapter.
     */
    private View initView(LayoutInflater inflater, ViewGroup container)
    {
        View rootView = inflater.inflate(R.layout.new_work_sell, container, false);
        mSearchBar.initView_SearchBar(rootView);
        initView_List(rootView);
        initView_AI(rootView);
        initView_StatusBar(rootView);
        initView_TongJiBar(rootView);

        initInterfaceGetMainWarehouseStock();
        return rootView;
    }

    /**
     * The AI voice button is made visible and clickable only when the lessee setting enables it;
     * otherwise the layout's default is left untouched.
     */
    private void initView_AI(View rootView)
    {
        if(!CM01_LesseeCM.isEnableAiVoice())
        {
            return;
        }
        View btnAiVoice = rootView.findViewById(R.id.btnAiVoice);
        btnAiVoice.setVisibility(View.VISIBLE);
        btnAiVoice.setOnClickListener(v-> initView_AI_onAIClick());
    }

    /**
     * Opens the voice dialog for the current customer and forwards the SKUs it selects to the
     * search bar. Any exception while building or showing the dialog is logged instead of
     * crashing.
     */
    private void initView_AI_onAIClick()
    {
        try{
            MessageUtils.showDialogSafely(new AiVoiceH5Dialog(this, getCustomerID(), new AiVoiceH5Dialog.OnProductSelectedListener()
            {
                @Override
                public void onProductSelected(List<AiVoiceH5Dialog.SkuInfo> skuInfoList)
                {
                    mSearchBar.onAiSelectedProducts(skuInfoList);
                }

                @Override
                public boolean isTheSkuHadStock(String sku)
                {
                    return true;
                }
            }));
        }catch (Exception ex){
            LogEx.e(TAG, "initView_AI_onAIClick", ex);
        }
    }

    private void initView_List(View rootView)
    {
        // Expanding one group collapses the other, so at most one of the two is expanded after a
        // user expansion. Deleting a detail drops its key, so the same SKU and status can be added
        // again.
        mListAdapter = new OrderAllInOneAdapter_MPU(this,mQianHuo)
        {
            @Override
            protected void onGroupExpanded(SellGroupEntity_MPU nodeEntity)
            {
                if (nodeEntity.getSubTitle().equals(SellGroupEntity_MPU.GROUP_TAG_SELL))
                {
                    mListAdapter.collapseGroupEntity(mQianHuo.getGroupEntity());
                } else
                {
                    mListAdapter.collapseGroupEntity(m销售清单GroupEntity);
                }
            }

            @Override
            protected void onOrderDetailProductDeleted(OrderDetailProductEntity_MPU deletedNode)
            {
                mSelectedProductSkuAndStatusList.remove(deletedNode.getSKU() + deletedNode.getStockStatus());
            }
        };
        mSearchBar.setListAdapter(mListAdapter);

        //初始化订单备注控件
        if(CM01_LesseeCM.isNeedShowRemark4OrderAllInOneTotal()){
            // The remark is restored from saved state only when the lessee setting shows the
            // remark.
            getOrderRemarkView().setText(getStateManager().getRemark());
        }
        // Keeps the remark footer in step with the data. It is added when either group has items
        // and removed when both are empty. The observer unregisters itself around addFooterView
        // and removeFooterView so the notification those raise does not call it again while it is
        // running.
        mListAdapter
                .registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver()
                {
                    @Override
                    public void onAnythingChanged()
                    {
                        if(mListAdapter == null){
                            return;
                        }
                        boolean is销售清单Empty = is销售清单Empty();
                        boolean is浅绿色前缀_Empty = mQianHuo.isEmpty();
                        if(CM01_LesseeCM.isNeedShowRemark4OrderAllInOneTotal()){
                            // The footer counts as present only if the footer layout actually
                            // contains this remark view.
                            boolean needShowAtFooterView = mListAdapter.getFooterLayoutCount() > 0 && mListAdapter.getFooterLayout().indexOfChild(getOrderRemarkLayoutView()) > -1;
                            boolean needShowRelateView = !is销售清单Empty || !is浅绿色前缀_Empty;
                            if(needShowRelateView){
                                if(!needShowAtFooterView){
                                    mListAdapter.unregisterAdapterDataObserver(this);
                                    mListAdapter.addFooterView(getOrderRemarkLayoutView());
                                    mListAdapter.registerAdapterDataObserver(this);
                                }
                            }
                            else {
                                if(needShowAtFooterView){
                                    mListAdapter.unregisterAdapterDataObserver(this);
                                    mListAdapter.removeFooterView(getOrderRemarkLayoutView());
                                    mListAdapter.registerAdapterDataObserver(this);
                                }
                            }
                        }
                        // The empty placeholder shows only when both groups are empty.
                        rootView.findViewById(R.id.ll_vehicle_empty).setVisibility((is销售清单Empty && is浅绿色前缀_Empty) ?
                                View.VISIBLE :
                                View.GONE);
                    }
                });

        //此两行必须添加在监听后 不然需要自己刷新
        mListAdapter.getData().add(m销售清单GroupEntity);
        // The second group is put in the list only when it already has items; at this point the
        // list holds just the sell group otherwise.
        if(!mQianHuo.isEmpty())
        {
            mListAdapter.getData().add(mQianHuo.getGroupEntity());
        }

        // Starts with the sell group expanded so its details are visible rows.
        mListAdapter.expandAll(mListAdapter.getParentPosition(m销售清单GroupEntity), false, false);
        // A second observer recomputes totals after any adapter change, which covers edits,
        // deletes and expand or collapse.
        mListAdapter
                .registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver()
                {
                    @Override
                    public void onAnythingChanged()
                    {
                        refresh各种统计金额();
                    }
                });

        mListView = rootView.findViewById(R.id.rv_work_list);
        mListView.setAdapter(mListAdapter);
    }

    private void initView_StatusBar(View rootView)
    {
        // Must be found before the first totals pass, which is skipped while this view is null.
        txvTotalAmount = rootView.findViewById(R.id.txvTotalAmount);

        refresh各种统计金额();

        // After the soft keyboard hides, totals are recomputed with a 200 ms delay, so counts
        // typed into the list are included. The weak wrapper avoids holding the fragment.
        SoftKeyboardUtils.addOnKeyboardHideListener(getActivity(), new WeakRunnable<OrderAllInOneFragment_MPU>(this)
        {
            @Override
            public void run(@NonNull OrderAllInOneFragment_MPU orderAllInOneFragment)
            {
                if (orderAllInOneFragment.getView() != null)
                {
                    orderAllInOneFragment.getView().postDelayed(() -> orderAllInOneFragment.refresh各种统计金额(), 200L);
                }
            }
        });

        // The print button appears only when the lessee setting enables it. It gets a left margin
        // of half the base unit, and Print2ImageHelper may then change its text.
        if(CM01_LesseeCM.isShowPrintButtonAtOrderAllInOne()){
            TextView button = rootView.findViewById(R.id.btnLast);
            ViewUtils.setMarginLeft(button,(int)ResourceUtils.getDimension(R.dimen.base_unit_size_half));
            button.setVisibility(View.VISIBLE);
            button.setText(R.string.info_print_normal);
            button.setOnClickListener(v -> startPrint());
            Print2ImageHelper.autoSetPrintButtonText(button);
        }
    }

    protected void initView_TongJiBar(View rootView)
    {
        // The label and the count share one listener, so tapping either toggles the count detail.
        OnNoRepeatClickListener.OnClickListener onToggleTotalCountDetailClickListener = new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            public void onClickEx(View v)
            {
                initView_TongJiBar_toggleTotalCountDetail();
            }
        };
        rootView.findViewById(R.id.txvCountLabel).setOnClickListener(onToggleTotalCountDetailClickListener);
        rootView.findViewById(R.id.txvTotalCount).setOnClickListener(onToggleTotalCountDetailClickListener);
    }

    protected void initView_TongJiBar_toggleTotalCountDetail()
    {
        // The tag "显示中" marks the detail as shown. The first tap sets it, swaps the arrow and
        // opens the detail view, passing this method as the close callback so dismissing it
        // toggles back. The next tap clears the tag and hides the view.
        if (!"显示中".equals(getTextView(R.id.txvTotalCount).getTag()))
        {
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_down, 0);
            mTotalInfo.showTotalCountDetailView(getActivity(), getView(R.id.bottomLine), getView(R.id.producttitle_up_line), this::initView_TongJiBar_toggleTotalCountDetail);
        } else
        {
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_up, 0);
            mTotalInfo.hideTotalCountDetailView();
        }
    }

    protected boolean is销售清单Empty()
    {
        // A null sub-item list counts as empty.
        return m销售清单GroupEntity.getSubItems() == null || m销售清单GroupEntity.getSubItems().isEmpty();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        mSearchBar.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Both groups are collapsed and the sell group is expanded again, so the visible rows are
     * rebuilt with the new items. Then the list scrolls to the inserted entity, which may be null,
     * and totals are recomputed.
     */
    public void onAddSellProductCompleted(@Nullable MultiItemEntity insertTo4Sell)
    {
        mListAdapter.collapseGroupEntity(m销售清单GroupEntity);
        mListAdapter.collapseGroupEntity(mQianHuo.getGroupEntity());
        mListAdapter.expandAll(mListAdapter.getParentPosition(m销售清单GroupEntity), false, false);
        mListAdapter.notifyDataSetChanged();
        mListAdapter.scrollToPositionWithOffsetSafety(insertTo4Sell);

        refresh各种统计金额();
    }

    @Override
    public boolean onBack()
    {
        // The search bar decides whether back is consumed, for example by closing its own UI.
        return mSearchBar.onBack();
    }

    @Override
    public void onBarCodeScanned(@NonNull String barCode)
    {
        // Scans go to the search bar together with the shared scanned-SKU holder.
        mSearchBar.onBarCodeScanned(barCode,mScannedSkuHolder);
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Data must be loaded before the view is built, because building the list reads both
        // groups.
        initData();
        return initView(inflater, container);
    }

    @Override
    public void onPageSelected()
    {
        // Clears the saved error list and lets mQianHuo update its group, passing whether the sell
        // group is empty. Then it refreshes the list and totals, tries to auto-fill suggested
        // products and narrows the selectable products.
        super.onPageSelected();
        getStateManager().setErrorList(null);
        mQianHuo.onPageSelected(mListAdapter,is销售清单Empty());
        mListAdapter.notifyDataSetChanged();
        refresh各种统计金额();

        AutoOrderManager4Sell.tryAutoFill(this,getCustomerID(), this::onPageSelected_onGetAutoOrderInfo);
        initCouldSelectProduct();
    }

    /**
     * Fills suggested products into the sell group. A null suggestion is ignored, and an empty one
     * only shows a toast. For each SKU-plus-status key it finds the product, gets or creates the
     * detail and use-type row, and adds the suggested count of each product ID to the matching
     * unit.
     */
    private void onPageSelected_onGetAutoOrderInfo(AutoOrderBaseManager.SuggestedInfo suggestedInfo) {
        if(suggestedInfo == null){
            LogEx.w(TAG,"Restore4AutoOrder","异常情况suggestedInfo居然=null,已忽略执行");
            return;
        }
        if(suggestedInfo.mSkuStatusAndPidListMap.isEmpty()){
            LogEx.d(TAG,"Restore4AutoOrder","获取到建议产品数量为空,已忽略执行",
                    "mSkuStatusAndPidListMap.size=",suggestedInfo.mSkuStatusAndPidListMap.size(),
                    "mPidStatusAndCountMap.size=",suggestedInfo.mPidStatusAndCountMap.size());
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1479));
            return;
        }
        Map<String, OrderDetailProductEntity_MPU> mPidStatusAndDetailMap = new HashMap<>();//key = sku+stockStatus
        Map<String, OrderUseTypeDetailProduct_MPU> mPidStatusUseTypeAndDetailMap = new HashMap<>();//key = sku+stockStatus+UseType
        StringBuilder errorTips = new StringBuilder();
        for (Map.Entry<String, List<String>> suggestedInfoEntry : suggestedInfo.mSkuStatusAndPidListMap.entrySet()) {
            List<String> pidListOfAutoOrderInfo = suggestedInfoEntry.getValue();
            if(pidListOfAutoOrderInfo == null || pidListOfAutoOrderInfo.isEmpty()){
                continue;
            }
            String skuStatus = suggestedInfoEntry.getKey();
            // The last two characters are always taken as the stock status, so key "SKU9AB" gives
            // SKU "SKU9" and status "AB". A key shorter than two characters makes substring throw.
            String sku= skuStatus.substring(0,skuStatus.length() -2);
            String stockStatus = skuStatus.substring(sku.length());

            // SKUs absent from the current SKU map are skipped with a warning and are not filled.
            ProductSKUEntity productSKUEntity = getProductSkuAndProductEntityMap().get(sku);
            if(productSKUEntity == null){
                LogEx.w(TAG,"Restore4AutoOrder","无法通过SKU找到对应产品信息","sku=",sku,"stockStatus=",stockStatus);
                continue;
            }
            // Gift products are filled under use type "02", and all other products under "01".
            String autoOrderUseType = productSKUEntity.isGiftProductType() ?
                    "02" : "01";

            OrderDetailProductEntity_MPU detailProductEntity = initData_Restore4HongChongModify_getDetail(skuStatus,productSKUEntity,stockStatus,mPidStatusAndDetailMap);
            OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct
                    = initData_Restore4HongChongModify_getUseType(detailProductEntity,autoOrderUseType,mPidStatusUseTypeAndDetailMap);
            for (String productID : pidListOfAutoOrderInfo) {
                // Product IDs that match none of the use-type row's units are skipped.
                ProductUnit unitEntity = orderUseTypeDetailProduct.getUnit(productID);
                if(unitEntity == null){
                    LogEx.w(TAG,"Restore4AutoOrder","通过TS09产品ID去拿Unit信息时居然拿不到!",
                            "sku=",sku,"productID=",productID,"stockStatus=",stockStatus,
                            "useType.Units=",orderUseTypeDetailProduct.getUnits().size(),
                            "mProductSkuAndProductEntityMap.Size=",mProductSkuAndProductEntityMap.size(),
                            "mPidStatusUseTypeAndDetailMap.Size=",mPidStatusUseTypeAndDetailMap.size());
                    continue;
                }
                // The count is looked up by product ID plus status and added to the unit's current
                // count, so a unit at 3 with a suggestion of 2 ends at 5.
                int count = Utils.obj2int(suggestedInfo.mPidStatusAndCountMap.get(productID + stockStatus)); /*获得数量*/
                unitEntity.setProductCount(unitEntity.getProductCountAsInt() + count);
            }
        }
        // okCount is the number of details now in the sell group, or -1 if its list is null. It is
        // compared with the number of suggestion keys to choose between the partial toast and the
        // success toast.
        int okCount = m销售清单GroupEntity.getSubItems() == null ?
                -1 :
                m销售清单GroupEntity.getSubItems().size();
        if(okCount != suggestedInfo.mSkuStatusAndPidListMap.size()){
            LogEx.w(TAG,"无法完全填充所有建议订单","okCount=",okCount,"mSkuStatusAndPidListMap.size=",suggestedInfo.mSkuStatusAndPidListMap.size());
            ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1196), okCount));
        } else {
            LogEx.i(TAG,"Restore4AutoOrder","建议单填充成功","okCount=",okCount);
            ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1258),okCount));
        }
        if (errorTips.length() > 0)
        {
            LogEx.w(TAG,"Restore4AutoOrder","填充建议单时出现了问题",errorTips);
            MessageUtils.showOkMessageBox(requireContext(), TextUtils.getString(R.string.h1158), errorTips);
        }
        // Regrouping by belong name must follow the fill, and the list and totals are refreshed
        // after it.
        mShowByProductBelongMode.groupByBelongName();
        mListAdapter.notifyDataSetChanged();
        refresh各种统计金额();
    }

    @Override
    public void onPageUnSelected()
    {
        super.onPageUnSelected();
        // The collections step is told this step's data may have changed, if that manager exists.
        MakeCollectionsManager orderListManager = getStateManager(MakeCollectionsManager.class);
        if (orderListManager != null){orderListManager.whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());}
    }

    @Override
    public void onSave()
    {
        // Totals are recomputed first, so the saved amount text and total info match the current
        // counts.
        refresh各种统计金额();
        getStateManager().setSaleDataAndDetail(m销售清单GroupEntity.getSubItems());

        mQianHuo.onSave(getStateManager());

        getStateManager().setScannedSkuHolder(mScannedSkuHolder);
        mShowByProductBelongMode.onSave();

        getStateManager().setOrderNumber(getOrderNumber());
        // Every save from this fragment records order type "01".
        getStateManager().setOrderType("01");

        if(CM01_LesseeCM.isNeedShowRemark4OrderAllInOneTotal()){
            // The remark is saved only when the lessee setting shows it.
            getStateManager().setRemark(TextUtils.valueOfNoNull(getOrderRemarkView().getText()));
        }
        // The amount is stored as the formatted text shown on screen, not as a number.
        getStateManager().setTotalAmount(getTextViewValue(txvTotalAmount));
        getStateManager().setTotalInfo(mTotalInfo.getPrintInfo());
    }

    /**
     * Does nothing unless the fragment is added and its view, amount text and activity exist,
     * which protects calls from observers and delayed posts. Otherwise it clears mTotalInfo and
     * sums both groups into a fresh total.
     */
    private void refresh各种统计金额()
    {
        if(isAdded() && getView() != null && txvTotalAmount != null && getActivity() != null)
        {
            mTotalInfo.clear();
            BigDecimal totalAmount = BigDecimal.ZERO;

            totalAmount = refresh各种统计金额_ByGroupEntity(totalAmount, m销售清单GroupEntity);
            totalAmount = refresh各种统计金额_ByGroupEntity(totalAmount, mQianHuo.getGroupEntity());

            txvTotalAmount.setText(NumberUtils.getPrice(totalAmount));
            getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
        }
    }

    /**
     * Walks group, detail, use-type row and unit, skipping null or empty levels. The running total
     * is passed in and returned so both groups add into one value.
     */
    private BigDecimal refresh各种统计金额_ByGroupEntity(BigDecimal totalAmount, SellGroupEntity_MPU groupEntity)
    {
        if (groupEntity == null) return totalAmount;
        List<OrderDetailProductEntity_MPU> orderDetailProductEntityMPUS = groupEntity.getSubItems();
        if (orderDetailProductEntityMPUS == null || orderDetailProductEntityMPUS.isEmpty()) return totalAmount;
        for (OrderDetailProductEntity_MPU orderDetailProductEntity : orderDetailProductEntityMPUS)
        {
            if (orderDetailProductEntity == null) continue;
            List<OrderUseTypeDetailProduct_MPU> orderUseTypeDetailProductList = orderDetailProductEntity.getSubItems();

            if (orderUseTypeDetailProductList == null || orderUseTypeDetailProductList.isEmpty()) continue;
            for (OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct : orderUseTypeDetailProductList)
            {
                if (orderUseTypeDetailProduct.getUnits().isEmpty()) continue;

                // True means the row has a valid price and is not a gift type. Only then do its
                // units add to the money total; other units are still counted, with zero price and
                // amount.
                boolean 是否赠送 = orderUseTypeDetailProduct.isHadValidPriceAndNotGiftType();

                for (ProductUnit productUnitEntity : orderUseTypeDetailProduct.getUnits())
                {
                    BigDecimal productPrice = BigDecimal.ZERO;
                    BigDecimal productAmount;
                    BigDecimal orderCount;
                    // 退货数量按负数统计
                    if("10".equals(orderUseTypeDetailProduct.getUseTypeKey())){
                        orderCount = Utils.obj2BigDecimal(productUnitEntity.getProductCount()).multiply(BigDecimal.valueOf(-1));
                    }else {
                        orderCount = Utils.obj2BigDecimal(productUnitEntity.getProductCount());
                    }
                    // Example: 3 units at price 2.50 add 7.50; a row of use type "10" with 1 unit
                    // at 2.50 adds -2.50.
                    if(是否赠送) {
                        productPrice = Utils.obj2BigDecimal(productUnitEntity.getProductPrice(), 0D);
                        productAmount = orderCount.multiply(productPrice);
                        totalAmount = totalAmount.add(productAmount);
                    }else {
                        productAmount = BigDecimal.ZERO;
                    }
                    // Each unit's count, price and amount are tallied by use type, belong key and
                    // unit name, which feeds the count display and print info.
                    mTotalInfo.addCountByUseTypeProductBelongKeyAndUnitName(orderUseTypeDetailProduct.getUseTypeKey(),
                            productUnitEntity.getProductBelongKey(),
                            productUnitEntity.getProductUnit(),
                            Utils.obj2int(orderCount),
                            productPrice,
                            productAmount);
                }
            }
        }
        return totalAmount;
    }

    /**
     * When nothing has a non-zero count, the template is null and no print starts.
     */
    private void startPrint(){
        OrderAllInOnePrintTemplate printTemplate = startPrint_getPrintTemplate();
        if(printTemplate == null){
            return;
        }
        OrderAllInOnePrintTemplate.startPrint(requireActivity(),()->printTemplate);
    }

    /**
     * Fills the header from the customer, company, logged-in person and clock. The customer
     * address and phone are set only when the customer entity is found, with nulls turned into
     * empty text. The amount is reformatted from the shown total text.
     */
    private OrderAllInOnePrintTemplate startPrint_getPrintTemplate(List<MakeCollectionsPrintTemplate.Product> productList){
        OrderAllInOnePrintTemplate printTemplate = new OrderAllInOnePrintTemplate();
        printTemplate.setCustomerName(getCustomerName());
        printTemplate.setCustomerNumber(getCustomerNumber());
        printTemplate.setCompanyName(VSfaConfig.getCompanyName());
        printTemplate.setBillDateTime(VSfaInnerClock.getPATTERN_YMDHMS());
        printTemplate.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        printTemplate.setOptDateTime(VSfaInnerClock.getCurrentDate());
        printTemplate.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        printTemplate.setOptPersonPhone(VSfaConfig.getLastLoginEntity().getPersonPhone());
        CustomerEntity customerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(getCustomerID());
        if(customerEntity  != null){
            printTemplate.setCustomerAddress(TextUtils.valueOfNoNull(customerEntity.getAddress()));//客户地址
            printTemplate.setCustomerTel(TextUtils.valueOfNoNull(customerEntity.getContactorPhoneOrTel()));
        }
        printTemplate.setInvoiceNumber(getOrderNumber());
        printTemplate.setTotalInfo4Order(mTotalInfo.getPrintInfo());
        printTemplate.setOrderProductList(productList);
        printTemplate.setOrderRemark(TextUtils.valueOfNoNull(getOrderRemarkView().getText()));
        printTemplate.setOrderTotalAmount(NumberUtils.getPrice(getTextViewValue(txvTotalAmount)));
        return printTemplate;
    }
    /**
     * Gathers the details of both groups. For each use-type row, it either adds one grouped line
     * in all-units mode or one line per unit with a non-zero count. It returns null when no line
     * was produced.
     */
    private OrderAllInOnePrintTemplate startPrint_getPrintTemplate(){
        List<OrderDetailProductEntity_MPU> orderDetailProductEntity_mpuList =  new ArrayList<>();
        if(m销售清单GroupEntity.getSubItems() != null){
            orderDetailProductEntity_mpuList.addAll(m销售清单GroupEntity.getSubItems());
        }
        if(mQianHuo.getGroupEntity().getSubItems() != null){
            orderDetailProductEntity_mpuList.addAll(mQianHuo.getGroupEntity().getSubItems());
        }
        boolean printProductionBarcodeOfAllUnitsAlways = CM01_LesseeCM.isPrintProductionBarcodeOfAllUnitsAlways();
        List<MakeCollectionsPrintTemplate.Product> orderAllInOneProductList = new ArrayList<>();
        for (OrderDetailProductEntity_MPU orderDetailProductEntity :orderDetailProductEntity_mpuList) {
            if(orderDetailProductEntity.getSubItems() == null || orderDetailProductEntity.getSubItems().isEmpty()){
                continue;
            }
            for (OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct_mpu : orderDetailProductEntity.getSubItems()) {
                // In all-units mode a row adds one grouped line, or none when all its counts are
                // zero, instead of one line per unit.
                if(printProductionBarcodeOfAllUnitsAlways){
                    startPrint_getPrintTemplate_printAllUnitsAlwaysMode(orderDetailProductEntity,orderUseTypeDetailProduct_mpu,orderAllInOneProductList);
                    continue;
                }
                for (ProductUnit unit : orderUseTypeDetailProduct_mpu.getUnits()) {
                    int count = Utils.obj2int(unit.getProductCount());
                    if(count == 0){
                        continue;
                    }
                    orderAllInOneProductList.add(startPrint_getPrintTemplate_getProduct(orderDetailProductEntity,orderUseTypeDetailProduct_mpu,unit,count));
                }
            }
        }
        if(orderAllInOneProductList.isEmpty()){
            return null;
        }
        return startPrint_getPrintTemplate(orderAllInOneProductList);
    }

    @NonNull
    private MakeCollectionsPrintTemplate.Product startPrint_getPrintTemplate_getProduct(OrderDetailProductEntity_MPU orderDetailProductEntity, OrderUseTypeDetailProduct_MPU orderUseTypeDetailProductEntity, ProductUnit unit, int count) {
        MakeCollectionsPrintTemplate.Product orderAllInOneProduct;
        orderAllInOneProduct = new MakeCollectionsPrintTemplate.Product();
        orderAllInOneProduct.ProductName = unit.getProductName();
        orderAllInOneProduct.UseTypeKey = orderUseTypeDetailProductEntity.getUseTypeKey();
        orderAllInOneProduct.ProductBarCode = unit.getBarCode();
        orderAllInOneProduct.ProductBarCodeOfSKU = unit.getBarCodeOfSKU();
        orderAllInOneProduct.ProductionDate = orderDetailProductEntity.getProductionDate();
        orderAllInOneProduct.Status = VSfaConfig.getStockSatusMap().get(orderUseTypeDetailProductEntity.getStockStatus());
        orderAllInOneProduct.Count = NumberUtils.getInt(count) + unit.getProductUnit();
        if (orderUseTypeDetailProductEntity.isHadValidPriceAndNotGiftType()){
            orderAllInOneProduct.Price = NumberUtils.getPrice(unit.getProductPrice());
            orderAllInOneProduct.Amount = NumberUtils.getPrice(Utils.obj2double(orderAllInOneProduct.Price, 0.0) * count);
        }
        return orderAllInOneProduct;
    }

    /**
     * Adds one line per unit, including units with a count of zero, under a parent line named
     * after the SKU. The parent line is added only when at least one unit has a non-zero count, so
     * rows with nothing ordered are left out.
     */
    private void startPrint_getPrintTemplate_printAllUnitsAlwaysMode(OrderDetailProductEntity_MPU orderDetailProductEntity, OrderUseTypeDetailProduct_MPU orderUseTypeDetailProductEntity,List<MakeCollectionsPrintTemplate.Product> orderAllInOneProductList) {

        List<MakeCollectionsPrintTemplate.Product> productList = new ArrayList<>();
        boolean atLeastOneProductCountIsNot0 = false;

        for (ProductUnit unit : orderUseTypeDetailProductEntity.getUnits()) {
            int count = Utils.obj2int(unit.getProductCount());
            if (count != 0) {
                atLeastOneProductCountIsNot0 = true;
            }
            productList.add(startPrint_getPrintTemplate_printAllUnitsAlwaysMode_getProduct(orderDetailProductEntity, orderUseTypeDetailProductEntity, unit, count));
        }

        if (atLeastOneProductCountIsNot0) {
            MakeCollectionsPrintTemplate.Product orderAllInOneProduct = new MakeCollectionsPrintTemplate.Product();
            orderAllInOneProduct.ProductName = orderDetailProductEntity.getSKUName();
            orderAllInOneProduct.UseTypeKey = orderUseTypeDetailProductEntity.getUseTypeKey();
            orderAllInOneProduct.ProductionDate = orderDetailProductEntity.getProductionDate();
            orderAllInOneProduct.Status = VSfaConfig.getStockSatusMap().get(orderUseTypeDetailProductEntity.getStockStatus());
            orderAllInOneProduct.UnitList = productList;
            orderAllInOneProductList.add(orderAllInOneProduct);
        }
    }

    /**
     * Units with a count of zero show only the unit name, with no count, price or amount. Other
     * units follow the same count, price and amount rules as the single-line mode.
     */
    private MakeCollectionsPrintTemplate.Product startPrint_getPrintTemplate_printAllUnitsAlwaysMode_getProduct(OrderDetailProductEntity_MPU orderDetailProductEntity, OrderUseTypeDetailProduct_MPU orderUseTypeDetailProductEntity, ProductUnit unit, int count) {
        MakeCollectionsPrintTemplate.Product product;
        product = new MakeCollectionsPrintTemplate.Product();
        product.ProductName = unit.getProductName();
        product.UseTypeKey = orderUseTypeDetailProductEntity.getUseTypeKey();
        product.ProductBarCode = unit.getBarCode();
        product.Status = VSfaConfig.getStockSatusMap().get(orderUseTypeDetailProductEntity.getStockStatus());
        if (count != 0) {
            product.Count = NumberUtils.getInt(count) + unit.getProductUnit();
            if (orderUseTypeDetailProductEntity.isHadValidPriceAndNotGiftType()) {
                product.Price = NumberUtils.getPrice(unit.getProductPrice());
                product.Amount = NumberUtils.getPrice(Utils.obj2double(product.Price, 0.0) * count);
            }
        } else {
            product.Count = unit.getProductUnit();
        }
        return product;
    }
}
