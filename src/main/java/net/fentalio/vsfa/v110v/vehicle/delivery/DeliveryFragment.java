/*
 * Runs the delivery step of a visit: it loads the customer's delivery orders and their detail
 * lines, groups each order's lines by product and stock status into rows holding one sub-item per
 * use type, and shows them in an expandable list with one group per order. When the view is
 * created, initData loads from the database, restoreState then swaps in any saved state, and only
 * after both is the adapter built. In this class, delivered counts change only after
 * restoreDeliveryStockCount has handed the old counts back to the shared stock presentation.
 * totalOrderAmount recomputes each order's delivery money and the grand total after changes, and
 * onSave passes rows, total and stock state back to the step's state manager.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.ProductDeliveryDetailEntity;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.DeliverySingleBackRemarkDialog;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

public class DeliveryFragment extends WorkBaseFragment<DeliveryManager> implements ExpandableListView.OnChildClickListener, DeliverySingleBackRemarkDialog.IRemarkCallback,DeliveryOrderAdapter.IDeliveryClickListener {
    private DeliveryOrderAdapter mAdapter;

    /**
     * Shows the formatted grand total, and onSave parses it back from this text. It stays null
     * until the view is created, which totalOrderAmount and onSave both check.
     */
    private TextView txvTotalAmount;
    /**
     * Maps TID + product ID + stock status + use-type key to a sub-item. This one instance is
     * shared by every order in the map below, and the TID prefix keeps keys of different orders
     * apart. It is filled by initData, createNewOrderProductEntity and restoreState.
     */
    private final Map<String, OrderUseTypeDetailProduct> mKeyIdAndUseTypeMap = new LinkedHashMap<>();
    private final Map<MS92_DeliveryOrderEntity, Map<String,OrderUseTypeDetailProduct>> mMs92AndKeyIdUseTypeMap = new LinkedHashMap<>();

    /**
     * Order to its product rows, kept in load order. totalOrderAmount looks orders up here through
     * the adapter's group at each index.
     */
    private final Map<MS92_DeliveryOrderEntity, List<OrderDetailProductEntity>> mMs92AndDetailListMap = new LinkedHashMap<>();

    /**
     * Hands back to stock every count held by the order's sub-items and zeroes them, then
     * recomputes totals and redraws. The order must be a key of mMs92AndDetailListMap, since its
     * row list is iterated directly.
     */
    @Override
    public void changeDeliveryStatus(MS92_DeliveryOrderEntity orderEntity) {
        for (OrderDetailProductEntity orderDetailProductEntity : mMs92AndDetailListMap.get(orderEntity)) { //每行产品
            if (orderDetailProductEntity.getSubItems() != null && !orderDetailProductEntity.getSubItems().isEmpty()) {
                for (OrderUseTypeDetailProduct orderUseTypeDetailProduct : orderDetailProductEntity.getSubItems()) {//每行产品下的各销售类型
                    restoreDeliveryStockCount(orderUseTypeDetailProduct);
                }
            }
        }
        totalOrderAmount();
        mAdapter.refresh();
    }

    /**
     * Used for the first detail line of a product/stock-status group. It wraps the line in a
     * single use-type sub-item, registers that sub-item under the composite key, and returns a new
     * row whose sub-item list holds only it; initData appends later lines of the group.
     */
    private OrderDetailProductEntity createNewOrderProductEntity(ProductDeliveryDetailEntity details,String TID) {
        OrderUseTypeDetailProduct orderUseTypeDetailProduct = OrderUseTypeDetailProduct.newInstance(details.getUseTypeKey(), C042.getUseTypeLongName(details.getUseTypeKey()), details);
        mKeyIdAndUseTypeMap.put(TID+orderUseTypeDetailProduct.getProductID() +orderUseTypeDetailProduct.getStockSatus()+ orderUseTypeDetailProduct.getUseTypeKey(), orderUseTypeDetailProduct);

        List<OrderUseTypeDetailProduct> detailListBySubKey = new ArrayList<OrderUseTypeDetailProduct>();
        detailListBySubKey.add(orderUseTypeDetailProduct);
        OrderDetailProductEntity orderDetailEntity = OrderDetailProductEntity.newEntity(details);
        orderDetailEntity.setSubItems(detailListBySubKey);
        return orderDetailEntity;
    }

    /**
     * Returns each sub-item's counts to stock and zeroes them, redrawing only when the row has
     * sub-items. It does not recompute totals, so onSingleBack calls totalOrderAmount after
     * deleting.
     */
    @Override
    public void deleteProduct(OrderDetailProductEntity orderDetailEntity) {
        if (orderDetailEntity.getSubItems() != null && !orderDetailEntity.getSubItems().isEmpty()) {
            for (OrderUseTypeDetailProduct orderUseTypeDetailProduct : orderDetailEntity.getSubItems()) {
                restoreDeliveryStockCount(orderUseTypeDetailProduct);
            }
            mAdapter.refresh();
        }
    }

    /**
     * For each delivery order of the current customer, stamps the visit ID and loads its detail
     * lines by TID. Lines are grouped into rows, price fixes are applied to the first line of each
     * group, and the rows and shared key map are stored per order.
     */
    private void initData(){
        ProductDeliveryDetailEntity.DAO orderDao = new ProductDeliveryDetailEntity.DAO(getActivity());
        MS92_DeliveryOrderEntity.DAO orderDAO = new MS92_DeliveryOrderEntity.DAO(getActivity());
        List<MS92_DeliveryOrderEntity> orderList = orderDAO.getDeliveryOrdersForCustomer(getCustomerID());
        for (MS92_DeliveryOrderEntity orderEntity : orderList) {
            orderEntity.setVisitID(getVisitRecordID());
            List<ProductDeliveryDetailEntity> deliveryOrderDetails = orderDao.getDeliveryOrderDetails(orderEntity.getTID());
            Map<String, OrderDetailProductEntity> mapByProductID = new LinkedHashMap<>();
            for (ProductDeliveryDetailEntity detailProduct : deliveryOrderDetails) { //每行产品
                // Lines with the same TID, product and stock status but different use-type keys
                // collapse into one row with several sub-items; the same product under a different
                // stock status gives a separate row.
                String singleKey = orderEntity.getTID() + detailProduct.getProductID()+ detailProduct.getStockStatus();
                OrderDetailProductEntity orderDetailEntity = mapByProductID.get(singleKey);
                if (orderDetailEntity != null) { //不是第一行，追加为子项
                    OrderUseTypeDetailProduct newEntity = OrderUseTypeDetailProduct.newInstance(detailProduct.getUseTypeKey(), C042.getUseTypeLongName(detailProduct.getUseTypeKey()), detailProduct);
                    // The row's standard prices are overwritten by each appended sub-item that has
                    // a valid price and is not a gift type, so the last such one wins. The
                    // plan-count price fixes below never run for appended lines.
                    if(newEntity.isHadValidPriceAndNotGiftType()) {
                        orderDetailEntity.setBigStandardPrice(NumberUtils.getPrice(newEntity.getBigProductPrice()));
                        orderDetailEntity.setStandardPrice(NumberUtils.getPrice(newEntity.getProductPrice()));
                    }
                    mKeyIdAndUseTypeMap.put(orderEntity.getTID()+newEntity.getProductID()+ newEntity.getStockSatus() + newEntity.getUseTypeKey(), newEntity);
                    orderDetailEntity.addSubItem(newEntity);
                } else {

                    // 只有大品计划数时，小品单价取库存标准价
                    if((Utils.obj2int(detailProduct.getBigPlanDeliveryCount(),0) != 0) && (Utils.obj2int(detailProduct.getPlanDeliveryCount(),0) == 0)) {
                        // Runs only when the big plan count is nonzero and the small one is zero,
                        // e.g. big 2, small 0. Cost prices come from stock whenever a stock entry
                        // exists.
                        int scaleFactor = Utils.obj2int(detailProduct.getScaleFactor(), 0);
                        StockProductEntity currentStock = StockOperationPresentation.getInstance().getStockProduct(detailProduct.getProductID(), detailProduct.getStockStatus());
                        if(currentStock != null){
                            //取库存成本价
                            detailProduct.setCostPrice(currentStock.getCostPrice());
                            detailProduct.setBigCostPrice(currentStock.getBigCostPrice());
                        }
                        // A scale factor of 0 or one that does not parse leaves the loaded small
                        // price untouched. Otherwise the price is the stock standard price, or
                        // "0.00" when there is no stock or the use type lacks a valid non-gift
                        // price.
                        if (scaleFactor > 0) {
                            if (currentStock != null && C042.isHadValidPriceAndNotGiftType(detailProduct.getUseTypeKey(), detailProduct.getProductTypeKey())) {
                                detailProduct.setProductPrice(NumberUtils.getPrice(currentStock.getStandardPrice()));
                            }else{
                                detailProduct.setProductPrice("0.00");
                            }
                        }
                    }
                    // 只有小品计划数时，大品单价取库存大品标准价（库存无大品ID则按0计算）
                    if((Utils.obj2int(detailProduct.getBigPlanDeliveryCount(),0) == 0) && (Utils.obj2int(detailProduct.getPlanDeliveryCount(),0) != 0)) {
                        // Mirror case, e.g. big 0, small 6. The big price also needs a non-blank
                        // big product ID in stock. When both plan counts are nonzero or both are
                        // zero, neither branch runs and prices stay as loaded.
                        int scaleFactor = Utils.obj2int(detailProduct.getScaleFactor(), 0);
                        StockProductEntity currentStock = StockOperationPresentation.getInstance().getStockProduct(detailProduct.getProductID(), detailProduct.getStockStatus());
                        if(currentStock != null){
                            //取库存成本价
                            detailProduct.setCostPrice(currentStock.getCostPrice());
                            detailProduct.setBigCostPrice(currentStock.getBigCostPrice());
                        }
                        if (scaleFactor > 0) {
                            if (currentStock != null && !TextUtils.isEmptyOrOnlyWhiteSpace(currentStock.getBigProductID()) && C042.isHadValidPriceAndNotGiftType(detailProduct.getUseTypeKey(), detailProduct.getProductTypeKey())) {
                                detailProduct.setBigProductPrice(NumberUtils.getPrice(currentStock.getBigStandardPrice()));
                            }else{
                                detailProduct.setBigProductPrice("0.00");
                            }
                        }
                    }

                    //新建 orderDetailEntity
                    orderDetailEntity = createNewOrderProductEntity(detailProduct,orderEntity.getTID());

                    // orderDetailEntity 放到容器中
                    mapByProductID.put(singleKey, orderDetailEntity);
                }
            }
            // Every order points at the same shared map, which by now holds this order's keys and
            // those of all earlier orders.
            mMs92AndKeyIdUseTypeMap.put(orderEntity, mKeyIdAndUseTypeMap);
            // Rows keep the order in which their groups were first seen.
            mMs92AndDetailListMap.put(orderEntity, new ArrayList<>(mapByProductID.values()));
        }
    }

    /**
     * initData must run before restoreState so that a non-empty saved state replaces the freshly
     * loaded data. The adapter is created only after both, so it gets the final maps.
     */
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        initData();
        restoreState();

        View v = inflater.inflate(R.layout.work_delivery, container, false);

        mAdapter = new DeliveryOrderAdapter(getActivity(), mMs92AndDetailListMap, this,mMs92AndKeyIdUseTypeMap);
        final ExpandableListView lvDeliveryList = v.findViewById(R.id.lvDeliveryList);

        lvDeliveryList.setEmptyView(v.findViewById(R.id.ll_vehicle_empty));
        lvDeliveryList.setAdapter(mAdapter);
        lvDeliveryList.setOnChildClickListener(this);
        // Any change in scroll state hides the soft keyboard opened for count editing or search.
        lvDeliveryList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        //只有一单时，将当前组的列表展开
        if(mMs92AndDetailListMap.size() == 1)
        {
            // With exactly one order, its group is at index 0.
            lvDeliveryList.expandGroup(0);
        }
        //合计
        txvTotalAmount = v.findViewById(R.id.txvTotalAmount);
        // Has to come after txvTotalAmount and mAdapter are set, because totalOrderAmount returns
        // early while either is null.
        totalOrderAmount();

        //设置搜索框
        final View layout_yingshou = v.findViewById(R.id.layout_yingshou);//含有应收label、合计label和全配可点按钮
        final View layout_search = v.findViewById(R.id.layout_search);//含有搜索相关的东西
        View btnSearch = v.findViewById(R.id.btnSearch);
        // Swaps the search panel and the amount panel with slide animations.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offsets are relative to each view's own width. The search panel slides in from
                // one width to the right (1.0 to 0) or out to the right. The amount panel slides
                // out to the left (0 to -1) or back in from the left. Each slide lasts 250 ms.
                Animation KAIshow = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
                KAIshow.setDuration(250);
                Animation KAIgone = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,TranslateAnimation.RELATIVE_TO_SELF, 1.0f,TranslateAnimation.RELATIVE_TO_SELF,0, TranslateAnimation.RELATIVE_TO_SELF, 0);
                KAIgone.setDuration(250);
                Animation YINGSHOUgone = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
                YINGSHOUgone.setDuration(250);
                Animation YINGSHOUshow = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
                YINGSHOUshow.setDuration(250);

                // The animation is picked from the visibility before the toggle on the next line.
                layout_search.setAnimation(layout_search.getVisibility() != View.GONE ? KAIgone : KAIshow);
                layout_search.setVisibility(layout_search.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

                // Reads the search panel's new visibility, so the amount panel always does the
                // opposite: a visible search panel means the amount panel is hidden.
                layout_yingshou.setAnimation(layout_search.getVisibility() != View.GONE ? YINGSHOUgone : YINGSHOUshow);
                layout_yingshou.setVisibility(layout_search.getVisibility() != View.VISIBLE ?View.VISIBLE : View.GONE);

            }
        });
        final EditText edtSearchText = v.findViewById(R.id.edtSearchText);
        View btnNextItem = v.findViewById(R.id.btnNextItem); //“下一个”按钮
        btnNextItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search text is read at every click. The third argument is 0 for the next
                // button and 1 for the previous one.
                mAdapter.quicklyLocate(lvDeliveryList,edtSearchText.getText().toString(),0);
            }
        });
        View btnPreItem = v.findViewById(R.id.btnPreItem); //“上一个”按钮
        btnPreItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.quicklyLocate(lvDeliveryList,edtSearchText.getText().toString(),1);
            }
        });
        return v;
    }

    /**
     * Sets every sub-item of the order to its plan counts, capped by what stock holds. Orders
     * already marked single-back are refused with a toast.
     */
    @Override
    public void onOnlyDeliveryAll(MS92_DeliveryOrderEntity orderEntity) {
        //退单不能直接全配
        if(orderEntity.isSingleBack()){
            ToastEx.show(this.getString(R.string.info_RetiredSingleNotDistribution));
            return;
        }

        boolean isUnderstock = false;
        // 如果发现的明细中发货数量大于库存数量，库存数量不足以全配，则提示库存不足。
        for (OrderDetailProductEntity orderDetailProductEntity : mMs92AndDetailListMap.get(orderEntity)) { //每行产品
            if (orderDetailProductEntity.getSubItems() != null && !orderDetailProductEntity.getSubItems().isEmpty()) {
                for (OrderUseTypeDetailProduct orderUseTypeDetailProduct : orderDetailProductEntity.getSubItems()) {//每行产品下的各销售类型

                    // The line's current counts go back to stock first, so the caps below compare
                    // plan counts with stock that includes what this line held.
                    StockProductEntity currentStock = restoreDeliveryStockCount(orderUseTypeDetailProduct);   // 还原大小品数量为0，并归还库存

                    // With no stock entry, the line stays at zero from the restore and the order
                    // is flagged as understocked.
                    if(currentStock == null){
                        isUnderstock = true;
                        continue;
                    }
                    int currentBigStockNum = Utils.obj2int(currentStock.getBigProductCount(),0);//库存中当前是几个大品
                    int currentStockNum = Utils.obj2int(currentStock.getProductCount(),0);//库存中当前是几个小品

                    int bigDeliveryNum = Utils.obj2int(orderUseTypeDetailProduct.getBigProductPlanCount(),0);//仅有计划时需全配多少个大品
                    int deliveryNum = Utils.obj2int(orderUseTypeDetailProduct.getProductPlanCount(),0);//仅有计划时需全配多少小品

                    // 大品超出时按库存大品数；大品已用满库存且小品也超出时，小品按库存小品数
                    if(bigDeliveryNum > currentBigStockNum) {
                        // Example: stock 3 big, 5 small and plan 4 big, 7 small. Big is capped to
                        // 3, which equals stock, so small is capped to 5, and both caps raise the
                        // flag.
                        bigDeliveryNum = currentBigStockNum;
                        isUnderstock = true;
                    }if(deliveryNum > currentStockNum){
                        if(bigDeliveryNum == currentBigStockNum) {
                            deliveryNum = currentStockNum;
                            isUnderstock = true;
                        }
                    }

                    // Counts are stored only if useStockProductCount returns true. Otherwise the
                    // sub-item keeps the zeros set by the restore.
                    if (StockOperationPresentation.getInstance().useStockProductCount(false,orderDetailProductEntity.getProductID(), orderDetailProductEntity.getStockSatus(), bigDeliveryNum, deliveryNum)) {
                        orderUseTypeDetailProduct.setBigProductCount(NumberUtils.getInt(bigDeliveryNum));
                        orderUseTypeDetailProduct.setProductCount(NumberUtils.getInt(deliveryNum));
                    }
                }
            }
        }
        // Shown once per order, however many lines were short.
        if(isUnderstock)
        {
            ToastEx.show(this.getString(R.string.info_understock));
        }
        totalOrderAmount();
        hideSoftKeyboard();
        //刷新
        mAdapter.refresh();
    }


    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // The page can be selected before the view, and so the adapter, exists.
        if(this.mAdapter != null)
            this.mAdapter.refresh();
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        // Tells the MakeCollectionsManager state, by this step's title, that data it depends on
        // may have changed.
        getStateManager(MakeCollectionsManager.class).whenOnRelatedWorkStepDataMaybeChanged(this.getWorkStepTitle());
    }


    @Override
    public void onSave() {
        // Totals are recomputed first so each order's delivery money and the displayed total are
        // current. The grand total is then parsed back from that text, and stock is saved
        // temporarily last.
        totalOrderAmount();
        //保存发货数据
        getStateManager().setOrderAndOrderDetailMapNew(mMs92AndDetailListMap);
        if (txvTotalAmount != null) {
            getStateManager().setDliveryTotalAmount(NumberUtils.getPrice(txvTotalAmount.getText().toString()));
        }
        StockOperationPresentation.getInstance().temporarySave();
    }
    /**
     * 总计订单金额，并更新每单的发货金额。
     */
    @Override
    public void totalOrderAmount() {
        // Does nothing until the fragment is attached and the view and adapter exist.
        if(!isAdded() || txvTotalAmount == null || this.mAdapter == null) return;
        double bigMoneyTotal = 0.0;
        double moneyTotal = 0.0;
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            double bigGroupPirceTotal = 0.0;
            double groupPriceTotal = 0.0;
            List<OrderDetailProductEntity> detailList = mMs92AndDetailListMap.get(mAdapter.getGroup(i));
            if(detailList != null && !detailList.isEmpty()) {
                for (OrderDetailProductEntity orderDetailProductEntity : detailList) {
                    if (orderDetailProductEntity.getSubItems() != null && !orderDetailProductEntity.getSubItems().isEmpty()) {
                        for (OrderUseTypeDetailProduct orderUseTypeDetailProduct : orderDetailProductEntity.getSubItems()) {
                            // Gift lines and lines without a valid price add nothing. A side is
                            // counted only when its count parses to a nonzero int.
                            if(orderUseTypeDetailProduct.isHadValidPriceAndNotGiftType()) {
                                if(Utils.obj2int(orderUseTypeDetailProduct.getBigProductCount(),0) !=0) {
                                    bigGroupPirceTotal += MathUtils.multiply(Utils.obj2double(orderUseTypeDetailProduct.getBigProductCount(), 0.0), Utils.obj2double(orderUseTypeDetailProduct.getBigProductPrice(), 0.0));
                                    bigMoneyTotal += MathUtils.multiply(Utils.obj2double(orderUseTypeDetailProduct.getBigProductCount(), 0.0), Utils.obj2double(orderUseTypeDetailProduct.getBigProductPrice(), 0.0));
                                }
                                if(Utils.obj2int(orderUseTypeDetailProduct.getProductCount(),0) !=0) {
                                    groupPriceTotal += MathUtils.multiply(Utils.obj2double(orderUseTypeDetailProduct.getProductCount(), 0.0), Utils.obj2double(orderUseTypeDetailProduct.getProductPrice(), 0.0));
                                    moneyTotal += MathUtils.multiply(Utils.obj2double(orderUseTypeDetailProduct.getProductCount(), 0.0), Utils.obj2double(orderUseTypeDetailProduct.getProductPrice(), 0.0));
                                }
                            }
                        }
                    }
                }
            }

            // An order's delivery money is the sum of its big and small values, e.g. 2 × 30.00 + 5
            // × 2.50 = 72.50.
            mAdapter.getGroup(i).setDeliveryMoney(NumberUtils.getPrice(bigGroupPirceTotal + groupPriceTotal));
        }
        // The grand total is the sum over all groups of both sides.
        txvTotalAmount.setText(NumberUtils.getPrice(Double.valueOf(MathUtils.add(bigMoneyTotal, moneyTotal))));
        mAdapter.refresh();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Returns false so child clicks are not consumed and keep the list's default handling.
        return false;
    }

    /**
     * Toggles an order between being returned and not. The flow depends on whether the lessee
     * setting requires auditing delivery errors.
     */
    @Override
    public void onSingleBack(final MS92_DeliveryOrderEntity orderEntity) {
        if (CM01_LesseeCM.isNeedAuditDeliveryError()) {
            if(!orderEntity.isSingleBack()) {
                // Opens a remark dialog listing the C226 key-value entries, with this fragment as
                // its callback.
                new DeliverySingleBackRemarkDialog(getActivity(), orderEntity, SCM04_LesseeKey.getKeyValueEntityList("C226"), this).show();
            } else {
                //撤销
                orderEntity.setOrderStatusKey("03");
                // The undo path only resets status, remark and failed type. Counts zeroed by an
                // earlier return stay at zero.
                orderEntity.setSingleBackRemark(null);
                orderEntity.setFailedTypeKey(null);
                mAdapter.refresh();
            }
        }else
        {
            if(!orderEntity.isSingleBack())
            {                 //变质或者退货
                // Offers two options keyed "06" and "01", and the chosen key becomes the order's
                // status key. The equality listener matches options by key.
                MessageUtils.showSingleChoiceListDialog(getContext(),
                        TextUtils.getString(R.string.info_choose),
                        Arrays.asList(new KeyValueEntity[]{new KeyValueEntity("06", TextUtils.getString(R.string.d1000)),
                                new KeyValueEntity("01", TextUtils.getString(R.string.h1409))}), null,
                        new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity o1, @NonNull KeyValueEntity o2) {
                                return o1.getKey().equals(o2.getKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity dataObj) {
                                // A null selection changes nothing.
                                if (dataObj == null) return;

                                // Every count of the order goes back to stock before it is marked.
                                // Totals are recomputed here because deleteProduct does not
                                // recompute them.
                                for (OrderDetailProductEntity orderDetailEntity : mMs92AndDetailListMap.get(orderEntity)) {
                                    deleteProduct(orderDetailEntity);
                                }
                                totalOrderAmount();

                                //退单
                                orderEntity.setOrderStatusKey(dataObj.getKey());
                                orderEntity.setSingleBackRemark(null);
                                orderEntity.setFailedTypeKey(null);
                                // Called after the status key is set, so it is given the order
                                // with its new status.
                                DeliveryExpectedDeliveryDateModel.showDateTimePickerWhenNeedNextDelivery(getContext(), orderEntity);
                                mAdapter.refresh();
                            }
                        }
                );
            } else {
                //撤销
                orderEntity.setOrderStatusKey("03");
                orderEntity.setSingleBackRemark(null);
                orderEntity.setFailedTypeKey(null);
                mAdapter.refresh();
            }
        }
    }

    /**
     * Reads the current big and small counts (unparseable counts become 0) and hands them to stock
     * through InventoryDataRecovery, then zeroes both. It returns that call's stock entry, which
     * onOnlyDeliveryAll treats as understock when null. A second call passes 0 and 0, because the
     * first has already zeroed the counts.
     */
    private StockProductEntity restoreDeliveryStockCount(OrderUseTypeDetailProduct orderUseTypeDetailProduct ){
        int bigPlanNum = Utils.obj2int(orderUseTypeDetailProduct.getBigProductCount(),0);
        int smallPlanNum = Utils.obj2int(orderUseTypeDetailProduct.getProductCount(),0);
        StockProductEntity currentStock = StockOperationPresentation.getInstance().InventoryDataRecovery(false,orderUseTypeDetailProduct.getProductID(), orderUseTypeDetailProduct.getStockSatus(), bigPlanNum, smallPlanNum);
        orderUseTypeDetailProduct.setBigProductCount(NumberUtils.getInt(Integer.valueOf(0)));
        orderUseTypeDetailProduct.setProductCount(NumberUtils.getInt(Integer.valueOf(0)));
        return currentStock;
    }

    private void restoreState() {
        // Replaces the loaded rows with the state manager's saved rows, then rebuilds the
        // composite-key map from whichever rows remain.
        Map<MS92_DeliveryOrderEntity,List<OrderDetailProductEntity>> orderAndDetailList = getStateManager().getOrderAndOrderDetailMapNew();
        // An empty saved map keeps the database-loaded data. A non-empty one replaces it whole,
        // orders included.
        if(!orderAndDetailList.isEmpty()){
            mMs92AndDetailListMap.clear();
            mMs92AndDetailListMap.putAll(orderAndDetailList);
        }
        for (MS92_DeliveryOrderEntity orderEntity : mMs92AndDetailListMap.keySet()) {
            for (OrderDetailProductEntity orderDetailProductEntity : mMs92AndDetailListMap.get(orderEntity)) { //每行产品
                if (orderDetailProductEntity.getSubItems() != null && !orderDetailProductEntity.getSubItems().isEmpty()) {
                    for (OrderUseTypeDetailProduct orderUseTypeDetailProduct : orderDetailProductEntity.getSubItems()) {//每行产品下的各销售类型
                        // Keys equal to ones initData registered overwrite those entries. Keys of
                        // loaded sub-items that are absent from the saved state remain in the map.
                        mKeyIdAndUseTypeMap.put(orderEntity.getTID()+orderUseTypeDetailProduct.getProductID() +orderUseTypeDetailProduct.getStockSatus()+ orderUseTypeDetailProduct.getUseTypeKey(), orderUseTypeDetailProduct);
                    }
                }
            }
            // As in initData, every order points at the same shared map.
            mMs92AndKeyIdUseTypeMap.put(orderEntity, mKeyIdAndUseTypeMap);
        }
    }
}
