/*
 * Shows a customer's delivery orders for the current visit as an expandable list, with one group
 * per order, product rows under it and use-type child rows under each product, and lets the user
 * set delivered quantities. initData builds the order-to-product lists and a key index of child
 * rows from the database. restoreState then replaces the lists with any data the state manager
 * holds, and onCreateViewEx binds both maps to the adapter. Deliver-all, delete and
 * unable-to-deliver release stock through StockOperationPresentation_MPU, and deliver-all also
 * claims it; totalOrderAmount then recomputes per-order and overall amounts, which onSave writes
 * back to the state manager with the lists.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductDeliveryDetailEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.DeliverySingleBackRemarkDialog;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * Acts as the adapter's click listener and the remark dialog's callback, so clicks on adapter rows
 * and the dialog result come back into the methods below.
 */
public class DeliveryFragment_MPU extends WorkBaseFragment<DeliveryManager_MPU> implements ExpandableListView.OnChildClickListener, DeliverySingleBackRemarkDialog.IRemarkCallback, DeliveryOrderAdapter_MPU.IDeliveryClickListener {
    private static final String TAG = DeliveryFragment_MPU.class.getSimpleName();

    /**
     * Filled once in initData with SKU id to SKU entity for this customer; detail rows whose SKU
     * is not found here are skipped.
     */
    private Map<String, ProductSKUEntity> mProductSkuAndProductEntityMap;
    // 当前客户的配送单,key: ms92.tid+skuid+stockStatus+useTypeKey
    // 按照SKU分类
    private final Map<String, OrderUseTypeDetailProduct_MPU> mKeyIdAndUseTypeMap = new LinkedHashMap<>();
    /**
     * Every order maps to the same shared mKeyIdAndUseTypeMap instance, not a per-order copy; the
     * TID prefix in each key is what separates one order's rows from another's.
     */
    private final Map<MS92_DeliveryOrderEntity, Map<String, OrderUseTypeDetailProduct_MPU>> mMs92AndKeyIdUseTypeMap = new LinkedHashMap<>();
    // 按照MS92分类
    private final Map<MS92_DeliveryOrderEntity, List<OrderDetailProductEntity_MPU>> mMs92AndDetailListMap = new LinkedHashMap<>();

    private DeliveryOrderAdapter_MPU mAdapter;
    /**
     * Set in onCreateViewEx; while it is null, totalOrderAmount does nothing and onSave skips
     * storing the total.
     */
    private TextView txvTotalAmount;

    @Override
    public void changeDeliveryStatus(MS92_DeliveryOrderEntity ms92) {
        // Expects ms92 to be a key of mMs92AndDetailListMap; only this order's child rows give
        // back their stock, and other orders are untouched.
        List<OrderDetailProductEntity_MPU> parentList = mMs92AndDetailListMap.get(ms92);
        for (Object sp : parentList) {
            if (((OrderDetailProductEntity_MPU) sp).getSubItems() == null || ((OrderDetailProductEntity_MPU) sp).getSubItems().isEmpty()) {
                continue;
            }
            List<OrderUseTypeDetailProduct_MPU> childList = ((OrderDetailProductEntity_MPU) sp).getSubItems();
            for (OrderUseTypeDetailProduct_MPU child : childList) {
                child.restoreStockCount();
            }
        }
        // Amounts are recomputed before the refresh so the list shows the new per-order sums.
        totalOrderAmount();
        mAdapter.refresh();
    }

    //删除产品
    @Override
    public void deleteProduct(OrderDetailProductEntity_MPU product) {
        LogEx.w(TAG, "用户点击了删除产品", product.getSKUName(), product.getSKU());
        // Only releases the stock held by each use-type row and does not recompute the total, so a
        // caller such as onSingleBack calls totalOrderAmount itself.
        List<OrderUseTypeDetailProduct_MPU> childList = product.getSubItems();
        if (childList == null || childList.isEmpty()) {
            return;
        }
        //依次归还库存
        for (OrderUseTypeDetailProduct_MPU udProduct : childList) {
            udProduct.restoreStockCount();
        }
        mAdapter.refresh();
    }

    private void initData() {
        // Loaded first because each detail row below is resolved to its SKU entity through this
        // map.
        mProductSkuAndProductEntityMap = new ProductSKUEntity.Dao(getContext())
                .getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());
        //1 循环产品进行归类处理
        ProductDeliveryDetailEntity.DAO ts34Dao = new ProductDeliveryDetailEntity.DAO(getActivity());
        // Each order gets its own productSkuMap of parent rows, while child rows go into the
        // shared index.
        for (MS92_DeliveryOrderEntity orderBill1 : new MS92_DeliveryOrderEntity.DAO(getActivity()).getDeliveryOrdersForCustomer(getCustomerID())) {
            orderBill1.setVisitID(getVisitRecordID());
            Map<String, OrderDetailProductEntity_MPU> productSkuMap = new LinkedHashMap();
            List<ProductDeliveryDetailEntity> ts34List = ts34Dao.getDeliveryOrderDetails_MPU(orderBill1.getTID());
            for (ProductDeliveryDetailEntity ts34 : ts34List) {
                // The SKU id comes from a SQL lookup by the row's product id; a blank result, or
                // an id missing from the SKU map, logs a warning and drops the row.
                String SKUID = DBHelper.getStringByArgs(R.string.sql_get_sku_by_product_id, new String[]{ts34.getProductID()});
                ProductSKUEntity productSKUEntity = mProductSkuAndProductEntityMap.get(SKUID);
                if (TextUtils.isEmptyOrOnlyWhiteSpace(SKUID) || productSKUEntity == null) {
                    LogEx.w(getClass().getSimpleName(), "当下单时有此产品,但是配送时却找不到时", "ts34.getProductID", ts34.getProductID(), "ts34sku=", SKUID);
                    continue;
                }

                //2 判断是否已经添加过同一套餐部分，如果没有则新建一套餐
                String groupDetailTidKey = orderBill1.getTID() + SKUID + ts34.getStockStatus();
                // The parent key is TID + SKU id + stock status with no separator; for example TID
                // A1, SKU S9 and status 1 give A1S91, so several product ids of one SKU and status
                // share one parent row.
                OrderDetailProductEntity_MPU deliveryOrderProduct1 = productSkuMap.get(groupDetailTidKey);
                if (deliveryOrderProduct1 == null) {
                    deliveryOrderProduct1 = OrderDetailProductEntity_MPU.newInstance(productSKUEntity, ts34.getStockStatus(),
                            orderBill1.getCustomerID(), getProductPriceCustomerGroupdIdFinal());
                    productSkuMap.put(groupDetailTidKey, deliveryOrderProduct1);
                }
                //3 添加使用类型子项
                String detailTidKey = orderBill1.getTID() + SKUID + ts34.getStockStatus() + ts34.getUseTypeKey();
                // The child key adds the use type, so A1S91 plus U gives A1S91U. A new child is
                // created, given the row's remark and attached to its parent only the first time
                // the key appears.
                OrderUseTypeDetailProduct_MPU deliveryOrderProduct2 = mKeyIdAndUseTypeMap.get(detailTidKey);
                if (deliveryOrderProduct2 == null) {
                    deliveryOrderProduct2 = OrderUseTypeDetailProduct_MPU.newInstance(ts34.getUseTypeKey(),
                            deliveryOrderProduct1, getProductPriceCustomerGroupdIdFinal());
                    deliveryOrderProduct2.setRemark(ts34.getRemark());
                    mKeyIdAndUseTypeMap.put(detailTidKey, deliveryOrderProduct2);
                    deliveryOrderProduct1.addSubItem(deliveryOrderProduct2);
                }

                //4 获取具体的包装及计划配送数量
                for (ProductUnit unit : deliveryOrderProduct2.getUnits()) {
                    // Only the packaging unit whose product id matches this detail row, ignoring
                    // case, takes the planned count and price; the other units of the same child
                    // keep their values.
                    if (!unit.getProductID().equalsIgnoreCase(ts34.getProductID())) {
                        continue;
                    }
                    unit.setProductPlanCount(ts34.getPlanDeliveryCount());
                    unit.setProductPrice(NumberUtils.getPrice(ts34.getProductPrice()));
                }
            }
            // Stores the shared index itself, not a snapshot, so the value for every order is the
            // same object.
            mMs92AndKeyIdUseTypeMap.put(orderBill1, mKeyIdAndUseTypeMap);
            // Parent rows keep the order in which their first detail row was read, because
            // productSkuMap is a LinkedHashMap.
            mMs92AndDetailListMap.put(orderBill1, new ArrayList<>(productSkuMap.values()));
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initData must run before restoreState. restoreState only overrides the freshly built
        // lists when the state manager holds saved data, and then rebuilds the child index from
        // whichever lists remain.
        initData();
        restoreState();
        View rootView = inflater.inflate(R.layout.work_delivery, container, false);
        // The adapter receives both maps by reference, so later changes to their entries show up
        // after a refresh.
        mAdapter = new DeliveryOrderAdapter_MPU(getActivity(), mMs92AndDetailListMap, this, mMs92AndKeyIdUseTypeMap);
        final ExpandableListView lvDeliveryList = (ExpandableListView) rootView.findViewById(R.id.lvDeliveryList);
        lvDeliveryList.setEmptyView(rootView.findViewById(R.id.ll_vehicle_empty));
        lvDeliveryList.setAdapter(mAdapter);
        lvDeliveryList.setOnChildClickListener(this);
        lvDeliveryList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // The single group is expanded automatically only when the customer has exactly one
        // delivery order.
        if (mMs92AndDetailListMap.size() == 1) {
            lvDeliveryList.expandGroup(0);
        }

        txvTotalAmount = (TextView) rootView.findViewById(R.id.txvTotalAmount);
        // Runs after both txvTotalAmount and mAdapter are set, since totalOrderAmount returns
        // early while either of them is null.
        totalOrderAmount();

        //搜索
        final View layout_yingshou = rootView.findViewById(R.id.layout_yingshou);
        final View layout_search = rootView.findViewById(R.id.layout_search);
        rootView.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts one view width to the right and slides into place; the hide animation
                // below does the reverse.
                TranslateAnimation translateAnimationShow = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
                translateAnimationShow.setDuration(250);

                TranslateAnimation translateAnimationHide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
                translateAnimationHide.setDuration(250);
                // The animation is picked from the visibility before it is toggled on the next
                // line.
                layout_search.setAnimation(layout_search.getVisibility() == View.GONE ? translateAnimationShow : translateAnimationHide);
                layout_search.setVisibility(layout_search.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

                TranslateAnimation translateAnimationShow1 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
                translateAnimationShow1.setDuration(250);

                TranslateAnimation translateAnimationHide1 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
                translateAnimationHide1.setDuration(250);

                // Read after layout_search was toggled, so when the search bar has just appeared
                // this bar slides out to the left; the two bars always end with opposite
                // visibility.
                layout_yingshou.setAnimation(layout_search.getVisibility() != View.GONE ? translateAnimationHide1 : translateAnimationShow1);
                layout_yingshou.setVisibility(layout_search.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        final EditText edtSearchText = (EditText) rootView.findViewById(R.id.edtSearchText);
        rootView.findViewById(R.id.btnNextItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The third argument is 0 here and 1 for the previous-item button below; the
                // adapter searches with the current text on each click.
                mAdapter.quicklyLocate(lvDeliveryList, edtSearchText.getText().toString(), 0);
            }
        });

        rootView.findViewById(R.id.btnPreItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.quicklyLocate(lvDeliveryList, edtSearchText.getText().toString(), 1);
            }
        });
        return rootView;
    }

    @Override
    public void onOnlyDeliveryAll(final MS92_DeliveryOrderEntity orderBill) {
        //0 检验是否可以一键配送所有产品
        // 单退的客户是不允许一键配送的
        if (orderBill.isSingleBack()) {
            LogEx.w(TAG, "无法一键配送");
            ToastEx.show(getString(R.string.info_RetiredSingleNotDistribution));
            return;
        }
        //1 将所有产品的配送数量设置为与订货数量相等
        LogEx.i(TAG, "一键配送", "Ms92AndDetailListMap.size=", mMs92AndDetailListMap.size());
        List<?> parentList = mMs92AndDetailListMap.get(orderBill);
        SpannableStringBuilder ssbWarn = new SpannableStringBuilder();
        int warnCount = 0;
        for (Object sp : parentList) {
            if (((OrderDetailProductEntity_MPU) sp).getSubItems() == null || ((OrderDetailProductEntity_MPU) sp).getSubItems().isEmpty()) {
                continue;
            }
            List<OrderUseTypeDetailProduct_MPU> childList = ((OrderDetailProductEntity_MPU) sp).getSubItems();
            for (OrderUseTypeDetailProduct_MPU child : childList) {
                // Gives back whatever stock this row already holds before claiming again, so
                // claims from an earlier pass are released first.
                child.restoreStockCount();

                //获取产品单位的配送数量
                List<ProductUnit> unitList = child.getUnits();
                for (ProductUnit unit : unitList) {
                    // A planned count that converts to 0 or less is skipped, and that unit's count
                    // is left as it is.
                    final int count = Utils.obj2int(unit.getProductPlanCount(), 0);
                    if (count <= 0) continue;//不可用
                    // Tries to claim the full planned count first; on success the unit delivers
                    // exactly what was ordered.
                    if (StockOperationPresentation_MPU.getInstance().changeUseCount(child.getSKU(), child.getStockStatus(),
                            unit.getProductID(), 0, count)) {
                        unit.setProductCount(NumberUtils.getInt(count));
                    } else /*库存不足时仅配送可用库存*/ {
                        // Fallback for short stock. For example, with 10 planned and 6 available
                        // the first claim fails, 6 is claimed here, the unit delivers 6 and a
                        // numbered warning line is added.
                        final int inventoryCount = StockOperationPresentation_MPU.getInstance().getCount(child, unit);
                        if (inventoryCount > 0 && StockOperationPresentation_MPU.getInstance().changeUseCount(child.getSKU(), child.getStockStatus(),
                                unit.getProductID(), 0, inventoryCount)) {
                            ++warnCount;
                            LogEx.w(TAG, "一键配送", "库存不足,仅配送可用库存数", "pId=", unit.getProductID(), "pName=", unit.getProductName(), "库存数量=", inventoryCount, "订单数量=", count, "最终配送数=", inventoryCount);
                            // Format arguments: %1$ is the warning number, %2$ the product name,
                            // %3$ the available stock, %4$ the ordered count and %5$ the unit
                            // name.
                            ssbWarn.append(Html.fromHtml(String.format("<br/>%1$d.“%2$s” 下单%4$d%5$s，当前库存不够！仅配送%3$d%5$s。<br/>", warnCount, unit.getProductName(), inventoryCount, count, unit.getProductUnit())));
                            unit.setProductCount(NumberUtils.getInt(inventoryCount));
                        } else {
                            // Reached when nothing is available or the smaller claim also fails;
                            // the unit's count is not set here, and the warning says it will not
                            // be delivered.
                            ++warnCount;
                            LogEx.w(TAG, "一键配送", "pId=", unit.getProductID(), "pName=", unit.getProductName(), "重新占用库存失败!将不会进行配送!", "库存数量=", inventoryCount, "订单数量=", count, "预期最终配送数(这属于异常情况,将不会进行配送)=", count);
                            ssbWarn.append(Html.fromHtml(String.format("<br/>%1$d.“%2$s” 下单%4$d%5$s，当前没有库存（%3$d%5$s）！将不会进行配送。<br/>", warnCount, unit.getProductName(), inventoryCount, count, unit.getProductUnit())));
                        }
                    }
                }
            }
        }
        // One toast and one dialog listing all warnings, shown only after every unit has been
        // processed.
        if (warnCount > 0) {
            ToastEx.makeTextAndShowShort(getString(R.string.info_understock));
            MessageUtils.showOkMessageBox(requireActivity(), TextUtils.getString(R.string.h1044), ssbWarn);
        }
        //2 重新计算总金额
        totalOrderAmount();
        hideSoftKeyboard();
        mAdapter.refresh();
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // The page can be selected before onCreateViewEx has built the adapter.
        if (mAdapter != null) {
            mAdapter.refresh();
        }
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        // Leaving the page tells the collections step, keyed by this step's title, that data it
        // relies on may have changed.
        getStateManager(MakeCollectionsManager.class).whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
    }

    @Override
    public void onSave() {
        //1 计算实际金额并刷新
        totalOrderAmount();
        //订货订单的实例化
        getStateManager().setOrderAndOrderDetailMapNew(mMs92AndDetailListMap);
        //订货总金额的实例化
        if (txvTotalAmount != null) {
            // The stored total is parsed back from the formatted text that totalOrderAmount has
            // just written, so that call must come first; if the view was never created, no total
            // is stored.
            getStateManager().setDliveryTotalAmount(NumberUtils.getPrice(txvTotalAmount.getText().toString()));
        }
    }

    // 无法配送给订单赋值
    @Override
    public void onSingleBack(MS92_DeliveryOrderEntity orderBill) {
        LogEx.w(TAG, "用户点击了:无法配送", orderBill.getOrderNumber());

        // Takes one of two flows, depending on whether the lessee setting requires delivery errors
        // to be audited; in both, an order already marked single-back is undone instead.
        if (CM01_LesseeCM.isNeedAuditDeliveryError()) {
            if (!orderBill.isSingleBack()) {
                //没有退单时
                List<KeyValueEntity> failTypeList = SCM04_LesseeKey.getKeyValueEntityList("C226");
                // This fragment is the dialog's remark callback; the failure type choices come
                // from the key list loaded with C226.
                DeliverySingleBackRemarkDialog dialog = new DeliverySingleBackRemarkDialog(getActivity(), orderBill, failTypeList, this);
                dialog.show();
            } else {
                //删除退单时
                orderBill.setOrderStatusKey("03");
                orderBill.setSingleBackRemark(null);
                orderBill.setFailedTypeKey(null);
                mAdapter.refresh();
            }
        } else {
            if (!orderBill.isSingleBack()) {
                // Two fixed choices whose keys become the order's status key when one is picked.
                List<KeyValueEntity> entityList = Arrays.asList(
                        new KeyValueEntity("06", TextUtils.getString(R.string.d1000)),
                        new KeyValueEntity("01", TextUtils.getString(R.string.h1409))
                );
                MessageUtils.showSingleChoiceListDialog(getContext(), TextUtils.getString(R.string.info_choose), entityList, null, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity left, @NonNull KeyValueEntity right) {
                        // Options are matched by key only, ignoring the label text.
                        return left.getKey().equals(right.getKey());
                    }
                }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                        // A null selection ends here without changing the order.
                        if (selectedItem == null) return;
                        List<?> parentList = mMs92AndDetailListMap.get(orderBill);
                        for (Object sp : parentList) {
                            // Releases the stock of every product in this order before the status
                            // changes.
                            deleteProduct((OrderDetailProductEntity_MPU) sp);
                        }
                        totalOrderAmount();

                        orderBill.setOrderStatusKey(selectedItem.getKey());
                        orderBill.setSingleBackRemark(null);
                        orderBill.setFailedTypeKey(null);

                        // Runs after the status key is set, so the helper sees the chosen option
                        // when it decides whether to offer a next-delivery date.
                        DeliveryExpectedDeliveryDateModel.showDateTimePickerWhenNeedNextDelivery(getContext(), orderBill);
                        mAdapter.refresh();
                    }
                });
            } else {
                //删除退单时
                orderBill.setOrderStatusKey("03");
                orderBill.setSingleBackRemark(null);
                orderBill.setFailedTypeKey(null);
                mAdapter.refresh();
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Returning false leaves the click unconsumed, so the list's default child-click handling
        // still runs.
        return false;
    }

    // 从状态管理器中恢复mMs92AndDetailListMap和mMs92AndKeyIdUseTypeMap
    private void restoreState() {
        // An empty saved map keeps the lists built by initData.
        Map<MS92_DeliveryOrderEntity, List<OrderDetailProductEntity_MPU>> state = getStateManager().getOrderAndOrderDetailMapNew();
        if (!state.isEmpty()) {
            mMs92AndDetailListMap.clear();
            mMs92AndDetailListMap.putAll(state);
        }
        //重新建立使用类型子项的索引
        Iterator<MS92_DeliveryOrderEntity> orderIterator = mMs92AndDetailListMap.keySet().iterator();
        while (orderIterator.hasNext()) {
            MS92_DeliveryOrderEntity order = orderIterator.next();
            List<?> parentList = mMs92AndDetailListMap.get(order);
            for (Object sp : parentList) {
                if (((OrderDetailProductEntity_MPU) sp).getSubItems() == null || ((OrderDetailProductEntity_MPU) sp).getSubItems().isEmpty()) {
                    continue;
                }
                List<OrderUseTypeDetailProduct_MPU> childList = ((OrderDetailProductEntity_MPU) sp).getSubItems();
                for (OrderUseTypeDetailProduct_MPU item : childList) {
                    // Keys are built as in initData from the child's own SKU, stock status and use
                    // type, so matching entries are overwritten to point at the restored child
                    // objects.
                    mKeyIdAndUseTypeMap.put(order.getTID() + item.getSKU() + item.getStockStatus() + item.getUseTypeKey(), item);
                }
            }
            // Again, the same shared index object is stored for every order.
            mMs92AndKeyIdUseTypeMap.put(order, mKeyIdAndUseTypeMap);
        }
    }


    /***
     * 功能描述:重新计算总金额并刷新
     */
    @Override
    public void totalOrderAmount() {
        // Returns quietly when the fragment is detached or its view is not yet built, for example
        // when a callback calls it before onCreateViewEx.
        if (!isAdded() || txvTotalAmount == null || mAdapter == null) return;
        double totalAmount = 0;
        // Walks the adapter's groups, which are the orders; an order with no list in the map gets
        // a delivery money of 0.
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            double groupManual = 0;
            //遍历所有的订单
            final List<OrderDetailProductEntity_MPU> parentList = mMs92AndDetailListMap.get(mAdapter.getGroup(i));
            if (parentList != null && !parentList.isEmpty()) {
                for (OrderDetailProductEntity_MPU sp : parentList) {
                    if (sp.getSubItems() == null || sp.getSubItems().isEmpty()) continue;
                    for (OrderUseTypeDetailProduct_MPU child : sp.getSubItems()) {
                        // Rows without a valid price, and rows of gift type, add nothing.
                        if (!child.isHadValidPriceAndNotGiftType()) {
                            continue;
                        }
                        for (ProductUnit unit : child.getUnits()) {
                            final int count = Utils.obj2int(unit.getProductCount(), 0);
                            // Units with a zero count are skipped; for example, count 3 at price
                            // 2.5 adds 7.5 to both the order's sum and the total.
                            if (count == 0) continue;
                            groupManual += MathUtils.multiply(Utils.obj2double(unit.getProductCount(), 0d), Utils.obj2double(unit.getProductPrice(), 0d));
                            totalAmount += MathUtils.multiply(Utils.obj2double(unit.getProductCount(), 0d), Utils.obj2double(unit.getProductPrice(), 0d));
                        }
                    }
                }
            }
            // Each order keeps its own formatted sum, stored on the order entity itself.
            mAdapter.getGroup(i).setDeliveryMoney(NumberUtils.getPrice(groupManual));
        }
        final String totalAmountTxt = NumberUtils.getPrice(totalAmount);
        txvTotalAmount.setText(totalAmountTxt);
        // Text and tag hold the same formatted string; onSave later parses the text back into the
        // saved total.
        txvTotalAmount.setTag(totalAmountTxt);
        mAdapter.refresh();
    }
}
