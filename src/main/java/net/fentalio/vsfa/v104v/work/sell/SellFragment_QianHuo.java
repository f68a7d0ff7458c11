/*
 * Reconciles a customer's owed-goods order lines with current planned delivery counts and keeps
 * the stock bookkeeping in step. updateAlsoProductDeliveryDetail is the entry point. It builds a
 * map of plan counts keyed by product ID plus stock status, taken from the local delivery-detail
 * store plus pending sales returns and restock orders. It then walks the state manager's lines,
 * overwrites their plan counts, trims entered counts that now exceed the plan and reports the
 * surplus to the stock presenter. Lines with no plan are deleted, lines are created for planned
 * products not yet listed, and the group's sub-items are rebuilt from the result.
 */
package net.fentalio.vsfa.v104v.work.sell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.ProductDeliveryDetailEntity;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.reserve.ReserveManager;
import net.fentalio.vsfa.v104v.work.reserve.TS44_OrderGoodsDetailEntity;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesManager;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;

public class SellFragment_QianHuo {
    private static final String TAG = "SellFragment_QianHuo";
    private final SellFragment mSellFragment;
    /**
     * Group whose sub-items are cleared and refilled on every update and also pruned by delete.
     */
    private final SellGroupEntity m欠货清单GroupEntity;

    public SellFragment_QianHuo(SellFragment sellFragment, SellGroupEntity 欠货清单GroupEntity) {
        mSellFragment = sellFragment;
        m欠货清单GroupEntity = 欠货清单GroupEntity;
    }

    /**
     * Builds a line for a planned product that has no line yet, with stock status "01" and a
     * single use-type sub-item "07" that carries the same status.
     */
    private OrderDetailProductEntity createNewOrderProductEntity(ProductDeliveryDetailEntity productDeliveryDetailEntity){
        OrderDetailProductEntity orderDetailProductEntity = OrderDetailProductEntity.newEntity(productDeliveryDetailEntity);
        orderDetailProductEntity.setStockSatus("01");
        OrderUseTypeDetailProduct orderUseTypeDetailProduct = OrderUseTypeDetailProduct.newInstance("07", C042.getUseTypeLongName("07"), productDeliveryDetailEntity);
        orderUseTypeDetailProduct.setStockSatus("01");
        orderDetailProductEntity.addSubItem(orderUseTypeDetailProduct);
        return orderDetailProductEntity;
    }

    /**
     * Returns the line's entered big and small counts to stock and zeroes them, then drops it from
     * the group only when both plan counts are already zero.
     */
    private void delete(OrderDetailProductEntity orderProduct){
        int origBigProductCount = Utils.obj2int(orderProduct.getBigCount(), 0);
        int origProductCount = Utils.obj2int(orderProduct.getCount(), 0);
        //撤消清欠库存
        StockOperationPresentation.getInstance().InventoryDataRecovery(false,orderProduct.getProductID(), orderProduct.getStockSatus(), origBigProductCount,origProductCount);
        orderProduct.setBigCount(NumberUtils.getInt(0));
        orderProduct.setCount(NumberUtils.getInt(0));

        int planBigCount = Utils.obj2int(orderProduct.getPlanBigCount(), 0);
        int planCount = Utils.obj2int(orderProduct.getPlanCount(), 0);
        // Matching uses the concatenated product ID and stock status, so every group entry with
        // that key is removed, not just this instance.
        if(planBigCount == 0 && planCount == 0 && m欠货清单GroupEntity.getSubItems() != null) {
            // Matches are collected first and removed afterwards, so the group's list is not
            // changed while it is being iterated.
            List<OrderDetailProductEntity> needDeleteList = new ArrayList<>();
            for (OrderDetailProductEntity orderDetailProductEntity : m欠货清单GroupEntity.getSubItems()) {
                if ((orderDetailProductEntity.getProductID()+orderDetailProductEntity.getStockSatus()).equals(
                        orderProduct.getProductID()+orderProduct.getStockSatus()))
                    needDeleteList.add(orderDetailProductEntity);
            }
            for(OrderDetailProductEntity orderDetailProductEntity:needDeleteList){
                m欠货清单GroupEntity.getSubItems().remove(orderDetailProductEntity);
            }
        }
    }

    /**
     * Map of planned counts keyed by product ID plus stock status. It starts from the customer's
     * stored delivery details, then adds returns and restocks, in that order.
     */
    private Map<String, ProductDeliveryDetailEntity> getLatestOweProduct() {
        ProductDeliveryDetailEntity.DAO productDeliveryDetailDAO = new ProductDeliveryDetailEntity.DAO(mSellFragment.getActivity());
        Map<String, ProductDeliveryDetailEntity> alsoTask = new HashMap<>(productDeliveryDetailDAO.getCustomerStockProductMap(mSellFragment.getCustomerID()));
        // 恢复退货的欠货
        getLatestOweProduct_ReturnSales(productDeliveryDetailDAO, alsoTask);
        // 销售补货操作
        getLatestOweProduct_DingHuo(productDeliveryDetailDAO, alsoTask);

        // Uses the iterator's remove so entries can be dropped while iterating. An entry with big
        // 0 and small 0 is removed, while one with big 0 and small 3 stays.
        for(Iterator<Map.Entry<String, ProductDeliveryDetailEntity>> iterator = alsoTask.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, ProductDeliveryDetailEntity> next = iterator.next();
            ProductDeliveryDetailEntity daoProduct = next.getValue();
            int daoPlanCount = Utils.obj2int(daoProduct.getPlanDeliveryCount(), 0);
            int daoBigPlanCount = Utils.obj2int(daoProduct.getBigPlanDeliveryCount(), 0);
            if(daoBigPlanCount <= 0 && daoPlanCount <= 0){
                iterator.remove();
            }
        }
        return alsoTask;
    }

    /**
     * Adds each pending small-unit restock line to the planned counts under stock status "01".
     */
    private void getLatestOweProduct_DingHuo(ProductDeliveryDetailEntity.DAO productDeliveryDetailDAO, Map<String, ProductDeliveryDetailEntity> alsoTask) {
        //处理补货
        List<TS44_OrderGoodsDetailEntity> smallList44 = mSellFragment.getStateManager(ReserveManager.class).getSmallList();
        if(smallList44 != null && smallList44.size() > 0){
            for(TS44_OrderGoodsDetailEntity smallProduct44 : smallList44){
                ProductDeliveryDetailEntity daoProduct = alsoTask.get(smallProduct44.getProductID() + "01");
                if(daoProduct == null){
                    // A product not yet in the map starts from an empty record from the store.
                    daoProduct = productDeliveryDetailDAO.getEmptyProduct(smallProduct44.getProductID(),"01");
                }
                if(daoProduct == null){
                    LogEx.w("getLatestOweProduct_DingHuo","异常情况下,本地没有此产品记录,则无法构建一个空对象,默认不显示出来",smallProduct44.getProductID());
                    continue;
                }
                int daoPlanCount = Utils.obj2int(daoProduct.getPlanDeliveryCount(), 0);
                int daoBigPlanCount = Utils.obj2int(daoProduct.getBigPlanDeliveryCount(), 0);
                // Example: stored big 1 and small 2 plus a restock of small 5 with a big pack of 2
                // gives big 3 and small 7. Without a big pack it gives big 0 and small 7, even if
                // a return added big units earlier.
                TS44_OrderGoodsDetailEntity bigPackEntity44 = smallProduct44.getBigPackEntity();
                // 没有大包装时大单位计划数归零
                daoBigPlanCount = bigPackEntity44 != null ? daoBigPlanCount + Utils.obj2int(bigPackEntity44.getCount(), 0) : 0;
                daoPlanCount += Utils.obj2int(smallProduct44.getCount(), 0);

                daoProduct.setBigPlanDeliveryCount(NumberUtils.getInt(daoBigPlanCount));
                daoProduct.setPlanDeliveryCount(NumberUtils.getInt(daoPlanCount));
                // Writing back is needed for records created by getEmptyProduct, which are not in
                // the map yet.
                alsoTask.put(daoProduct.getProductID() + "01", daoProduct);
            }
        }
    }

    /**
     * Adds pending sales-return quantities to the planned counts under stock status "01", only
     * when the return manager has data in getMs32.
     */
    private void getLatestOweProduct_ReturnSales(ProductDeliveryDetailEntity.DAO productDeliveryDetailDAO, Map<String, ProductDeliveryDetailEntity> alsoTask) {
        //处理退货
        ReturnSalesManager returnSalesManager =  mSellFragment.getStateManager(ReturnSalesManager.class);
        if(returnSalesManager.getMs32()==null){
            return ;
        }

        List<OrderDetailProductEntity> smallList32 = returnSalesManager.getNewSmallList();
        if(smallList32 != null && smallList32.size() > 0){
            for(OrderDetailProductEntity smallProduct32 : smallList32){
                List<OrderUseTypeDetailProduct> smallProduct32Sub = smallProduct32.getSubItems();
                if(smallProduct32Sub != null && !smallProduct32Sub.isEmpty()){
                    for(OrderUseTypeDetailProduct smallUseTypeProduct32 : smallProduct32Sub){
                        // 只处理销售退货的
                        if(!"02".equals(smallUseTypeProduct32.getUseTypeKey())){
                            continue;
                        }
                        ProductDeliveryDetailEntity daoProduct = alsoTask.get(smallUseTypeProduct32.getProductID() + "01");
                        if(daoProduct == null){
                            daoProduct = productDeliveryDetailDAO.getEmptyProduct(smallUseTypeProduct32.getProductID(),"01");
                        }
                        if(daoProduct == null){
                            LogEx.w("getLatestOweProduct_ReturnSales","异常情况下,本地没有此产品记录,则无法构建一个空对象,默认不显示出来",smallUseTypeProduct32.getProductID());
                            continue;
                        }
                        int daoPlanCount = Utils.obj2int(daoProduct.getPlanDeliveryCount(), 0);
                        int daoBigPlanCount = Utils.obj2int(daoProduct.getBigPlanDeliveryCount(), 0);
                        // 没有大单位产品时大单位计划数归零
                        daoBigPlanCount = smallUseTypeProduct32.getBigProductID() != null
                                ? daoBigPlanCount + Utils.obj2int(smallUseTypeProduct32.getBigProductCount(), 0) : 0;
                        // The big unit is accumulated only when the sub-item names a big product;
                        // otherwise the big plan resets to 0, as it does for restocks.
                        daoPlanCount += Utils.obj2int(smallUseTypeProduct32.getProductCount(), 0);

                        daoProduct.setBigPlanDeliveryCount(NumberUtils.getInt(daoBigPlanCount));
                        daoProduct.setPlanDeliveryCount(NumberUtils.getInt(daoPlanCount));
                        alsoTask.put(daoProduct.getProductID() + "01", daoProduct);
                    }
                }
            }
        }
    }

    /**
     * Keeps line counts, stock and the group list consistent and shows a toast when any plan
     * changed or a line was dropped.
     */
    public void updateAlsoProductDeliveryDetail() {
        Map<String, ProductDeliveryDetailEntity> alsoTask = getLatestOweProduct();
        List<OrderDetailProductEntity> smallList = mSellFragment.getStateManager().getAlsoDataAndDetail();
        if (smallList == null) {
            // With no stored list, a fresh one is used; in that case only the group receives the
            // resulting lines.
            smallList = new LinkedList<>();
        }
        boolean isSubjectChanged = false;
        List<OrderDetailProductEntity> needDeleteList = new LinkedList<>();
        for (OrderDetailProductEntity orderProduct : smallList) {
            if(orderProduct.getSubItems() == null || orderProduct.getSubItems().isEmpty()){
                continue;
            }
            for(OrderUseTypeDetailProduct orderUseTypeProduct : orderProduct.getSubItems()){
                // Looks up the sub-item's own product ID and stock status. A missing entry is
                // treated as a plan of zero.
                ProductDeliveryDetailEntity daoProduct = alsoTask.get(orderUseTypeProduct.getProductID() + orderUseTypeProduct.getStockSatus());
                int origPlanBigCount = Utils.obj2int(orderUseTypeProduct.getBigProductPlanCount(), 0);
                int origPlanCount = Utils.obj2int(orderUseTypeProduct.getProductPlanCount(), 0);
                int daoPlanCount = 0;
                int daoBigPlanCount = 0;
                if (daoProduct == null) {
                    // A line with no map entry is queued here and again by the zero check below.
                    // The second delete then finds its counts already zeroed.
                    needDeleteList.add(orderProduct);
                    isSubjectChanged = true;
                } else {
                    daoBigPlanCount = Utils.obj2int(daoProduct.getBigPlanDeliveryCount(), 0);
                    daoPlanCount = Utils.obj2int(daoProduct.getPlanDeliveryCount(), 0);
                }
                if (daoBigPlanCount == 0 && daoPlanCount == 0) {
                    needDeleteList.add(orderProduct);
                    isSubjectChanged = true;
                }
                if (origPlanBigCount != daoBigPlanCount || origPlanCount != daoPlanCount) {
                    isSubjectChanged = true;
                }
                // The parent line takes the plan of each sub-item in turn, so with several
                // sub-items the last one wins.
                orderProduct.setPlanBigCount(NumberUtils.getInt(daoBigPlanCount));
                orderProduct.setPlanCount(NumberUtils.getInt(daoPlanCount));
                orderUseTypeProduct.setBigProductPlanCount(NumberUtils.getInt(daoBigPlanCount));
                orderUseTypeProduct.setProductPlanCount(NumberUtils.getInt(daoPlanCount));
                int origBigProductCount = Utils.obj2int(orderUseTypeProduct.getBigProductCount(), 0);
                int origProductCount = Utils.obj2int(orderUseTypeProduct.getProductCount(), 0);
                // 计算差数
                int addDifferenceBigCount = 0, addDifferenceCount = 0;
                // A count is cut only when the plan shrank and the entered count exceeds it.
                // Example: old plan 10, entered 8, new plan 5 gives entered 5 and a difference of
                // 3 returned to stock. A new plan of 9 leaves 8 untouched.
                if(daoBigPlanCount < origPlanBigCount && daoBigPlanCount < origBigProductCount){
                    //改为当前计划
                    orderUseTypeProduct.setBigProductCount(NumberUtils.getInt(daoBigPlanCount));
                    addDifferenceBigCount = origBigProductCount - daoBigPlanCount;
                }
                if(daoPlanCount < origPlanCount && daoPlanCount < origProductCount){
                    //改为当前计划
                    orderUseTypeProduct.setProductCount(NumberUtils.getInt(daoPlanCount));
                    addDifferenceCount = origProductCount - daoPlanCount;
                }

                //欠货清欠操作
                StockOperationPresentation.getInstance().InventoryDataRecovery(false,orderProduct.getProductID(), orderProduct.getStockSatus(), addDifferenceBigCount,addDifferenceCount);
                // Clears the handled key so that whatever remains in the map afterwards is only
                // products without a line.
                alsoTask.remove(orderProduct.getProductID() + orderProduct.getStockSatus());
            }
        }

        // 删除不存在的产品数据
        for (OrderDetailProductEntity orderProduct : needDeleteList) {
            // delete must run while the line still has its entered counts, so the stock is
            // restored before the line leaves the list.
            delete(orderProduct);
            smallList.remove(orderProduct);
        }
        // 添加新产品数据到UI界面
        for (ProductDeliveryDetailEntity itemProduct : alsoTask.values()) {
            // Each planned product not matched above becomes a new line with status "01" and zero
            // entered counts.
            smallList.add(createNewOrderProductEntity(itemProduct));
        }

        // Runs after deletions and additions so the group reflects the final list.
        updateReturnProductDeliveryDetail(smallList);

        if (isSubjectChanged) {
            //补货清单已经变化
            ToastEx.show(mSellFragment.getString(R.string.info_OweGgoodsDataSubjectChange));
        }
    }

    /**
     * Replaces the group's sub-items with the given lines in list order.
     */
    private void updateReturnProductDeliveryDetail(List<OrderDetailProductEntity> smallList) {
        if (m欠货清单GroupEntity.getSubItems() != null) {
            m欠货清单GroupEntity.getSubItems().clear();
        }

        for (OrderDetailProductEntity entity : smallList) {
            // A line with a blank stock status is logged and left out of the group, though it
            // stays in the passed list.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(entity.getStockSatus())) {
                LogEx.e(TAG, "产品 StockStatus 为null", "ID=" + entity.getProductID() + ";名称=" + entity.getProductName());
                continue;
            }
            m欠货清单GroupEntity.addSubItem(entity);
        }
    }
}
