/*
 * Builds and edits the delivery screen for one customer visit. It loads the customer's delivery
 * notes and their detail lines into per-note product groups, shows them in an expandable list and
 * recalculates money totals as quantities change. initData and restoreState fill three linked
 * maps: note to product list, composite key to use-type item, and note to that key map. Both must
 * run before the adapter is built over them. Adapter callbacks (delete, status change,
 * cannot-deliver, deliver-all) release or reserve stock through the use-type items, then
 * recalculate totals and refresh; onSave hands the product map and total to the state manager,
 * which restoreState reads back.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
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
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.S243;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.DeliverySingleBackRemarkDialogV5;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS166_DeliveryNoteEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.TS64_DeliveryNoteDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * Serves as the list's child-click listener, the remark dialog's callback and the adapter's
 * delivery-action listener, so the adapter and dialog drive most edits by calling back into the
 * methods below.
 */
public class DeliveryFragment_V5 extends WorkBaseFragment<DeliveryManager_V5> implements ExpandableListView.OnChildClickListener,
        DeliverySingleBackRemarkDialogV5.IRemarkCallback, DeliveryOrderAdapter_V5.IDeliveryClickListener {
    private static final String TAG = DeliveryFragment_V5.class.getSimpleName();
    private TextView txvTotalAmount;
    private DeliveryOrderAdapter_V5 mAdapter;
    /**
     * Use-type items keyed by note TID + SKU + stock status + use-type key, plainly concatenated;
     * the TID prefix keeps entries of different notes apart because this one map serves every
     * note.
     */
    private final Map<String, OrderUseTypeDetailProduct_MPU> mKeyIdAndUseTypeMap = new LinkedHashMap<>();
    /**
     * Maps each delivery note to the key map above; every value put here is that same map object,
     * not a per-note map.
     */
    private final Map<MS166_DeliveryNoteEntity, Map<String, OrderUseTypeDetailProduct_MPU>> mMs166AndKeyIdUseTypeMap = new LinkedHashMap<>();
    /**
     * Product groups per note in load order; this instance is handed to the adapter and read by
     * totalOrderAmount, so changes to its entries change what is shown and summed.
     */
    private final Map<MS166_DeliveryNoteEntity, List<OrderDetailProductEntity_MPU>> mMs166AndDetailListMap = new LinkedHashMap<>();


    /**
     * Loads the customer's delivery notes and groups each note's detail lines on two levels: one
     * product entity per SKU and stock status, and under it one use-type item per use-type key,
     * whose units carry the planned count and price.
     */
    private void initData() {
        String customerID = getCustomerID();
        // 以SKU为key的商品SKU实体集合
        Map<String, ProductSKUEntity> skuMap = new ProductSKUEntity.Dao(getContext()).getAllSkuAndEntityMap(customerID, getProductCustomerGroupIdDownloaded());
        TS64_DeliveryNoteDetailEntity.DAO ts64Dao = new TS64_DeliveryNoteDetailEntity.DAO(getActivity());
        //客户所有的配送单集合
        List<MS166_DeliveryNoteEntity> orderList = new MS166_DeliveryNoteEntity.DAO(getActivity()).getDeliveryOrdersForCustomer(customerID);
        for (MS166_DeliveryNoteEntity entity : orderList) {
            entity.setVisitID(getVisitRecordID());
            // Product grouping for one note, recreated per note, so the same SKU on two notes
            // yields two separate product entities.
            Map<String, OrderDetailProductEntity_MPU> tempMap = new LinkedHashMap<>();
            //每个配送单关联的配送商品集合
            List<TS64_DeliveryNoteDetailEntity> ts34List = ts64Dao.getDeliveryOrderDetails_MPU(entity.getTID());
            for (TS64_DeliveryNoteDetailEntity ts34 : ts34List) {
                // Resolves the detail's product ID to a SKU by SQL; a blank result or a SKU
                // missing from the customer's SKU map drops only this line, with a warning, and
                // the note keeps loading.
                String ts34Sku = DBHelper.getStringByArgs(R.string.sql_get_sku_by_product_id, ts34.getProductID());
                //根据配送商品的ID找到SKU信息
                ProductSKUEntity sku = skuMap.get(ts34Sku);
                if (TextUtils.isEmptyOrOnlyWhiteSpace(ts34Sku) || sku == null) {
                    LogEx.w(this.getClass().getSimpleName(),
                            "当下单时有此产品,但是配送时却找不到时",
                            "ts34.getProductID", ts34.getProductID(), "ts34sku=", ts34Sku
                    );
                    continue;
                }
                // 配送单ID+SKU+库存状态当做key,对应一个OrderDetailProductEntity_MPU实体
                String detailProduct = entity.getTID() + ts34Sku + ts34.getStockSatus();
                OrderDetailProductEntity_MPU mpu = tempMap.get(detailProduct);
                if (mpu == null) {
                    mpu = OrderDetailProductEntity_MPU.newInstance(sku, ts34.getStockSatus(), entity.getCustomerID(), getProductPriceCustomerGroupdIdFinal());
                    tempMap.put(detailProduct, mpu);
                }
                //配送单ID+SKU+库存状态+使用类型当做key,对应一个OrderUseTypeDetailProduct_MPU实体
                String useTypeDetailKey = entity.getTID() + ts34Sku + ts34.getStockSatus() + ts34.getUseTypeKey();
                OrderUseTypeDetailProduct_MPU childMpu = mKeyIdAndUseTypeMap.get(useTypeDetailKey);
                // The child is created and attached to its parent only the first time its key
                // appears, so later lines for other units of that SKU fill units of the existing
                // child; its remark comes from that first line only.
                if (childMpu == null) {
                    childMpu = OrderUseTypeDetailProduct_MPU.newInstance(ts34.getUseTypeKey(), mpu, getProductPriceCustomerGroupdIdFinal());
                    childMpu.setRemark(ts34.getRemark());
                    mKeyIdAndUseTypeMap.put(useTypeDetailKey, childMpu);
                    mpu.addSubItem(childMpu);
                }
                // Copies planned count and price onto the unit whose product ID matches this line,
                // ignoring case; units with no matching line keep the values newInstance gave
                // them.
                List<ProductUnit> units = childMpu.getUnits();
                for (ProductUnit u : units) {
                    if (u.getProductID().equalsIgnoreCase(ts34.getProductID())) {
                        u.setProductPlanCount(ts34.getExpectCount());
                        u.setProductPrice(NumberUtils.getPrice(ts34.getPrice()));
                    }
                }
            }
            // Runs once per note with the same map, so after the loop every note points to one map
            // holding the keys of all notes.
            mMs166AndKeyIdUseTypeMap.put(entity, mKeyIdAndUseTypeMap);
            //将Map的values存到ArrayList中
            mMs166AndDetailListMap.put(entity, new ArrayList<>(tempMap.values()));
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters: initData fills the maps from the database, restoreState may then replace
        // the product lists with saved ones, and only after that is the adapter built over the
        // result.
        initData();
        restoreState();
        View rootView = inflater.inflate(R.layout.work_delivery, container, false);
        // The adapter is given the same map instances that this fragment edits in its callbacks.
        mAdapter = new DeliveryOrderAdapter_V5(getActivity(), mMs166AndDetailListMap, this, mMs166AndKeyIdUseTypeMap);
        ExpandableListView lvDeliveryList = rootView.findViewById(R.id.lvDeliveryList);
        lvDeliveryList.setEmptyView(rootView.findViewById(R.id.ll_vehicle_empty));
        lvDeliveryList.setAdapter(mAdapter);
        lvDeliveryList.setOnChildClickListener(this);
        lvDeliveryList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Closes the soft keyboard on every scroll-state change.
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // A single note opens expanded; with several notes all groups start collapsed.
        if (mMs166AndDetailListMap.size() == 1) {
            lvDeliveryList.expandGroup(0);
        }
        txvTotalAmount = rootView.findViewById(R.id.txvTotalAmount);
        // Needs txvTotalAmount and mAdapter assigned first, since totalOrderAmount does nothing
        // while either is null.
        totalOrderAmount();

        View layout_yingshou = rootView.findViewById(R.id.layout_yingshou);
        View layout_search = rootView.findViewById(R.id.layout_search);
        View btnSearch = rootView.findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search bar slides in from or out to the right by its own width, the other
                // panel from or to the left, each over 250 ms.
                TranslateAnimation inRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                inRight.setDuration(250);
                TranslateAnimation outRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                outRight.setDuration(250);
                // The animation is chosen from the state before toggling: a showing search bar
                // slides out and is hidden, a hidden one slides in and is shown.
                layout_search.setAnimation(layout_search.getVisibility() != View.GONE ? outRight : inRight);
                layout_search.setVisibility(layout_search.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

                TranslateAnimation inRight_yingshou = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                inRight_yingshou.setDuration(250);
                TranslateAnimation outRight_yingshou = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                outRight_yingshou.setDuration(250);
                // Reads the search bar's visibility after its toggle, so this panel ends opposite
                // to it: search shown means this panel hidden, and the reverse.
                layout_yingshou.setAnimation(layout_search.getVisibility() != View.GONE ? outRight_yingshou : inRight_yingshou);
                layout_yingshou.setVisibility(layout_search.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        EditText edtSearchText = rootView.findViewById(R.id.edtSearchText);
        rootView.findViewById(R.id.btnNextItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locates a match for the typed text with direction argument 0; the previous-item
                // button passes 1.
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
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
        // Returning false leaves child clicks to the list's default handling.
        return false;
    }

    /**
     * Releases the stock reserved by every use-type item of the product and redraws only when
     * there were such items; totals are not recalculated here, so callers do that afterwards.
     */
    @Override
    public void deleteProduct(OrderDetailProductEntity_MPU mpu) {
        LogEx.w(TAG, "用户点击了删除产品", mpu.getSKUName(), mpu.getSKU());
        if (mpu.getSubItems() != null && !mpu.getSubItems().isEmpty()) {
            for (OrderUseTypeDetailProduct_MPU item : mpu.getSubItems()) {
                item.restoreStockCount();//释放占用的库存
            }
            mAdapter.refresh();
        }
    }

    /**
     * Releases stock held by every use-type item of the note, then recalculates totals and
     * redraws; a note absent from the map gets only the recalculation and redraw.
     */
    @Override
    public void changeDeliveryStatus(MS166_DeliveryNoteEntity entity) {
        List<OrderDetailProductEntity_MPU> list = mMs166AndDetailListMap.get(entity);
        if (list != null) {
            for (OrderDetailProductEntity_MPU item : list) {
                if (item.getSubItems() != null && !item.getSubItems().isEmpty()) {
                    for (OrderUseTypeDetailProduct_MPU subItem : item.getSubItems()) {
                        subItem.restoreStockCount();//释放占用的库存
                    }
                }
            }
        }
        totalOrderAmount();
        mAdapter.refresh();
    }

    /**
     * Toggles a note's cannot-deliver state. A note already marked is reset to status "03" with
     * its failure fields cleared. Otherwise, with the delivery-error audit flag on, a remark
     * dialog collects a reason from key list "C226"; with it off, reject-only mode sets status
     * "06" at once, and otherwise the user picks "06" or "01". Both of those direct paths first
     * release all stock the note's products hold.
     */
    @Override
    public void onSingleBack(MS166_DeliveryNoteEntity entity) {
        LogEx.w(TAG, "用户点击了:无法配送", entity.getDeliveryNumber());
        if (CM01_LesseeCM.isNeedAuditDeliveryError()) {
            if (entity.isSingleBack()) {
                entity.setStatusKey("03");
                entity.setFailedTypeKey(null);
                entity.setFailedTypeReason(null);
                entity.setFailedOperateDateTime(null);
                mAdapter.refresh();
            } else {
                List<KeyValueEntity> backReasons = SCM04_LesseeKey.getKeyValueEntityList("C226");
                new DeliverySingleBackRemarkDialogV5(getActivity(), entity, backReasons, this).show();
            }
        } else {
            if (entity.isSingleBack()) {
                entity.setStatusKey("03");
                entity.setFailedTypeKey(null);
                entity.setFailedTypeReason(null);
                entity.setFailedOperateDateTime(null);
                mAdapter.refresh();
            } else {
                if (CM01_LesseeCM.isEnableDeliveryOnlyRejectMode()) {
                    LogEx.w(TAG, "用户点击了", entity.getDeliveryNumber(), S243.getOrderStatusName("06"));
                    // Releasing each product's stock before the status change lets
                    // totalOrderAmount below drop the amounts it no longer counts.
                    List<OrderDetailProductEntity_MPU> list = mMs166AndDetailListMap.get(entity);
                    if (list != null) {
                        for (OrderDetailProductEntity_MPU d : list) {
                            deleteProduct(d);
                        }
                    }
                    entity.setStatusKey("06");
                    entity.setFailedTypeKey(null);
                    entity.setFailedTypeReason(null);
                    entity.setFailedOperateDateTime(null);
                    totalOrderAmount();
                    mAdapter.refresh();
                } else {
                    List<KeyValueEntity> list = Arrays.asList(
                            new KeyValueEntity("06", TextUtils.getString(R.string.h1443)),
                            new KeyValueEntity("01", TextUtils.getString(R.string.h1440)));
                    // Preselection is null, so nothing starts checked, and items compare equal by
                    // key; a null choice returns without touching the note.
                    MessageUtils.showSingleChoiceListDialog(requireContext(), TextUtils.getString(R.string.info_choose),
                            list, null, (left, right) -> left.getKey().equals(right.getKey()), (KeyValueEntity choice) -> {
                                if (choice == null) {
                                    return;
                                }
                                LogEx.w(TAG, "用户点击了", entity.getDeliveryNumber(), choice);
                                List<OrderDetailProductEntity_MPU> list1 = mMs166AndDetailListMap.get(entity);
                                if (list1 != null) {
                                    for (OrderDetailProductEntity_MPU d : list1) {
                                        deleteProduct(d);
                                    }
                                }
                                entity.setStatusKey(choice.getKey());
                                entity.setFailedTypeKey(null);
                                entity.setFailedTypeReason(null);
                                entity.setFailedOperateDateTime(null);
                                totalOrderAmount();
                                mAdapter.refresh();
                            });
                }
            }
        }
    }

    /**
     * One-tap delivery of a whole note. Each use-type item first releases the stock it held; then
     * each unit with a positive planned count tries to reserve that full count, and on failure
     * re-reads available stock and reserves that instead. Example: planned 10, stock 6: the first
     * reservation fails, 6 is reserved, the delivery count becomes 6 and a shortage line is added.
     * A note marked cannot-deliver is refused with a toast.
     */
    @Override
    public void onOnlyDeliveryAll(final MS166_DeliveryNoteEntity entity) {
        if (entity.isSingleBack()) {
            LogEx.w(TAG, "无法一键配送");
            ToastEx.show(this.getString(R.string.info_RetiredSingleNotDistribution));
        } else {
            LogEx.i(TAG, "一键配送", "MS166AndDetailListMap.size=", mMs166AndDetailListMap.size());
            // Numbers the problem lines; it is pre-incremented inside each message so entries read
            // 1, 2, 3.
            int errorProductCount = 0;
            SpannableStringBuilder errorText = new SpannableStringBuilder();
            List<OrderDetailProductEntity_MPU> list = mMs166AndDetailListMap.get(entity);
            if (list != null) {
                for (OrderDetailProductEntity_MPU item : list) {
                    if (item.getSubItems() != null && !item.getSubItems().isEmpty()) {
                        for (OrderUseTypeDetailProduct_MPU subItem : item.getSubItems()) {
                            subItem.restoreStockCount();//释放占用的库存
                            for (ProductUnit u : subItem.getUnits()) {
                                int orderCount = Utils.obj2int(u.getProductPlanCount(), 0);
                                // Units whose planned count is zero, negative or not a number
                                // (obj2int falls back to 0) are skipped.
                                if (orderCount <= 0) {
                                    continue;
                                }
                                // Passes 0 and the planned count to changeUseCount; when it
                                // succeeds the unit's delivery count becomes the full planned
                                // count.
                                if (StockOperationPresentation_MPU.getInstance().changeUseCount(subItem.getSKU(), subItem.getStockStatus(), u.getProductID(), 0, orderCount)) {
                                    u.setProductCount(NumberUtils.getInt(orderCount));//库存可配送
                                } else {
                                    int count = StockOperationPresentation_MPU.getInstance().getCount(subItem, u);//为了确保用户能进行配送，这里重新获取一下库存数量
                                    // The retry runs only when some stock is left; with none, or
                                    // if this second reservation also fails, the unit's delivery
                                    // count is not set here and a will-not-be-delivered line is
                                    // added instead.
                                    if (count > 0 && StockOperationPresentation_MPU.getInstance().changeUseCount(subItem.getSKU(), subItem.getStockStatus(), u.getProductID(), 0, count)) {
                                        LogEx.w(TAG, "一键配送", "库存不足,仅配送可用库存数", "pId=", u.getProductID(), "pName=", u.getProductName(),
                                                "库存数量=", count, "订单数量=", orderCount, "最终配送数=", count);
                                        //库存不足的商品
                                        errorText.append(Html.fromHtml(String.format("<br/>%1$d.\u201c%2$s\u201d 下单%4$d%5$s，当前库存不够！仅配送%3$d%5$s。<br/>", ++errorProductCount, u.getProductName(), count, orderCount, u.getProductUnit())));
                                        u.setProductCount(NumberUtils.getInt(count));//库存不够，仅能配剩余库存(库存数量)
                                    } else {
                                        LogEx.w(TAG, "一键配送", "pId=", u.getProductID(), "pName=", u.getProductName(),
                                                "重新占用库存失败!将不会进行配送!",
                                                "库存数量=", count,
                                                "订单数量=", orderCount,
                                                "预期最终配送数(这属于异常情况,将不会进行配送)=", orderCount);
                                        //没有库存的商品
                                        errorText.append(Html.fromHtml(String.format("<br/>%1$d.\u201c%2$s\u201d 下单%4$d%5$s，当前没有库存（%3$d%5$s）！将不会进行配送。<br/>", ++errorProductCount, u.getProductName(), count, orderCount, u.getProductUnit())));
                                        //重新占用库存失败时,就没有办法进行配送了,因为配送时配送数可能和库存重新占用时的数量不相等
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The short toast and the summary dialog appear only when at least one unit was short
            // or not delivered.
            if (errorProductCount > 0) {
                ToastEx.makeTextAndShowShort(getString(R.string.info_understock));
                MessageUtils.showOkMessageBox(requireActivity(), TextUtils.getString(R.string.h1044), errorText);
            }
            // Totals are recalculated, the keyboard hidden and the list redrawn whether or not any
            // unit failed.
            totalOrderAmount();
            hideSoftKeyboard();
            mAdapter.refresh();
        }
    }

    /**
     * Replaces the product lists from initData with those held by the state manager when it has
     * any, then registers every use-type item under the same composite key initData builds. With
     * an empty saved map the database lists stay and their items are registered again. Keys from
     * initData that are absent from restored lists stay in the shared key map.
     */
    private void restoreState() {
        DeliveryManager_V5 stateManager = getStateManager();
        Map<MS166_DeliveryNoteEntity, List<OrderDetailProductEntity_MPU>> orderOnSaleMapNew = stateManager.getOrderAndOrderDetailMapNew();
        if (!orderOnSaleMapNew.isEmpty()) {
            mMs166AndDetailListMap.clear();
            mMs166AndDetailListMap.putAll(orderOnSaleMapNew);
        }
        for (Map.Entry<MS166_DeliveryNoteEntity, List<OrderDetailProductEntity_MPU>> field : mMs166AndDetailListMap.entrySet()) {
            MS166_DeliveryNoteEntity orderId = field.getKey();
            for (OrderDetailProductEntity_MPU item : field.getValue()) {
                if (item.getSubItems() != null && !item.getSubItems().isEmpty()) {
                    for (OrderUseTypeDetailProduct_MPU subItem : item.getSubItems()) {
                        // The key must match initData's format exactly, TID + SKU + stock status +
                        // use-type key, or lookups by that key miss the restored items.
                        mKeyIdAndUseTypeMap.put(orderId.getTID() + subItem.getSKU() + subItem.getStockStatus() + subItem.getUseTypeKey(), subItem);
                    }
                }
            }
            // As in initData, every note is mapped to the one shared key map.
            mMs166AndKeyIdUseTypeMap.put(orderId, mKeyIdAndUseTypeMap);
        }
    }

    /**
     * Sums delivery count times unit price per note and overall, counting only use-type items with
     * a valid price that are not gifts, and units whose count converts to a non-zero integer.
     * Example: 3 at 2.50 plus 2 at 1.00 gives 9.5 for that note. Each note's sum is stored on the
     * note entity, the grand total in the text view's text and tag. Nothing happens while detached
     * or before the view and adapter exist.
     */
    @Override
    public void totalOrderAmount() {
        if (!isAdded()) {
            return;
        }
        if (txvTotalAmount != null && mAdapter != null) {
            double totalAmount = 0;
            for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                double sum = 0;
                List<OrderDetailProductEntity_MPU> list = mMs166AndDetailListMap.get(mAdapter.getGroup(i));
                if (list != null && !list.isEmpty()) {
                    for (OrderDetailProductEntity_MPU mpu : list) {
                        if (mpu.getSubItems() != null && !mpu.getSubItems().isEmpty()) {
                            for (OrderUseTypeDetailProduct_MPU useTypeMpu : mpu.getSubItems()) {
                                if (useTypeMpu.isHadValidPriceAndNotGiftType()) {
                                    for (ProductUnit u : useTypeMpu.getUnits()) {
                                        // The count is tested as an int, but the product uses
                                        // double conversions of count and price; a missing price
                                        // converts to 0.0 and adds nothing.
                                        if (Utils.obj2int(u.getProductCount(), 0) != 0) {
                                            sum += MathUtils.multiply(Utils.obj2double(u.getProductCount(), 0.0), Utils.obj2double(u.getProductPrice(), 0.0));
                                            totalAmount += MathUtils.multiply(Utils.obj2double(u.getProductCount(), 0.0), Utils.obj2double(u.getProductPrice(), 0.0));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Set for every group, including 0 for a note with no products, so a note's
                // earlier sum is overwritten.
                mAdapter.getGroup(i).setTotalSum(NumberUtils.getPrice(sum));
            }

            String totalAmountStr = NumberUtils.getPrice(totalAmount);
            txvTotalAmount.setText(totalAmountStr);
            // The tag holds the same formatted string as the visible text.
            txvTotalAmount.setTag(totalAmountStr);//Tag中存放String类型的金额
            mAdapter.refresh();
        }
    }

    /**
     * mAdapter stays null until the view is created, hence the check before refreshing.
     */
    @Override
    public void onPageSelected() {
        super.onPageSelected();
        if (mAdapter != null) {
            mAdapter.refresh();
        }
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        // Leaving this page tells the collections step's state manager, passing this step's title,
        // that data it depends on may have changed.
        getStateManager(MakeCollectionsManager.class).whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
    }

    @Override
    public void onSave() {
        // Recalculated first so the saved total reflects the latest counts; when the fragment is
        // detached the recalculation is skipped and the text last shown is saved.
        totalOrderAmount();//实时更新总金额
        // Saves the live product map, which restoreState reads back on the next view creation.
        getStateManager().setOrderAndOrderDetailMapNew(this.mMs166AndDetailListMap);

        if (txvTotalAmount != null) {
            // The total is read back from the displayed text through NumberUtils.getPrice, and
            // nothing is stored when the view was never created.
            getStateManager().setDliveryTotalAmount(NumberUtils.getPrice(txvTotalAmount.getText().toString()));
        }
    }
}
