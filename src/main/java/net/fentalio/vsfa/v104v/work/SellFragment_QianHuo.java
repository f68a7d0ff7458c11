/*
 * Rebuilds the owed-goods list on a sale screen from current data and keeps stock in step with it.
 * getLatestOweProduct takes the customer's stock-product map from the DAO. It adds use-type "02"
 * quantities from the return-sales manager and quantities from the reserve manager, all keyed by
 * product ID plus stock status. It then drops entries with no positive plan count.
 * updateAlsoProductDeliveryDetail matches the details loaded by the sell manager against that map,
 * refreshes their plan counts, trims entered counts and returns the excess to stock, removes
 * details that are no longer owed, and adds new use-type "07" details for unmatched keys. Finally
 * it refills oweListGroupEntity, which delete also edits.
 */
package net.fentalio.vsfa.v104v.work;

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
import net.fentalio.vsfa.v002v.entity.SellGroupEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.entity.OrderGoodsDetailEntity_TS44;
import net.fentalio.vsfa.v104v.work.entity.ProductDeliveryDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;

public class SellFragment_QianHuo
{
    private static final String TAG = "SellFragment_QianHuo";
    private final SellFragment mSellFragment;
    /**
     * Group whose sub-items are the displayed owe list. delete removes rows from it, and
     * updateReturnProductDeliveryDetail clears and refills it.
     */
    private final SellGroupEntity oweListGroupEntity;

    public SellFragment_QianHuo(SellFragment sellFragment, SellGroupEntity oweListGroupEntity)
    {
        this.mSellFragment = sellFragment;
        this.oweListGroupEntity = oweListGroupEntity;
    }

    /**
     * 根据欠货明细创建一条新的销售明细(用途类型为07)
     * @param orderDetailEntity 产品
     * @return OrderDetailProductEntity
     */
    private OrderDetailProductEntity createNewOrderProductEntity(ProductDeliveryDetailEntity orderDetailEntity)
    {
        // Both the new detail and its single use-type "07" sub-item get stock status "01", the
        // same suffix the two merge methods use when they add entries to the map.
        OrderDetailProductEntity orderDetail = OrderDetailProductEntity.newEntity(orderDetailEntity);
        orderDetail.setStockSatus("01");

        OrderUseTypeDetailProduct orderUseTypeDetail = OrderUseTypeDetailProduct.newInstance("07", C042.getUseTypeLongName("07"), orderDetailEntity);
        orderUseTypeDetail.setStockSatus("01");
        orderDetail.addSubItem(orderUseTypeDetail);

        return orderDetail;
    }

    private void delete(OrderDetailProductEntity orderDetailProductEntity)
    {
        //进行库存恢复
        int bigCount = Utils.obj2int(orderDetailProductEntity.getBigCount(),0);
        int smallCount = Utils.obj2int(orderDetailProductEntity.getCount(),0);


        // Stock is restored with the counts read above before they are zeroed below. Swapping
        // these steps would restore nothing.
        StockOperationPresentation.getInstance().InventoryDataRecovery(false,orderDetailProductEntity.getProductID(),
                (orderDetailProductEntity.getStockSatus()),
                bigCount, smallCount);

        orderDetailProductEntity.setBigCount(NumberUtils.getInt(Integer.valueOf(0)));
        orderDetailProductEntity.setCount(NumberUtils.getInt(Integer.valueOf(0)));

        int planBigCount =  Utils.obj2int(orderDetailProductEntity.getPlanBigCount(),0);
        int planCount =  Utils.obj2int(orderDetailProductEntity.getPlanCount(),0);

        //如果此欠货仍有计划数，则不从欠货列表中删除
        if(planBigCount == 0 && planCount == 0 && oweListGroupEntity.getSubItems() != null)
        {
            // Matches are gathered first and removed afterwards, because removing from the list
            // inside the for-each over it would break that iteration.
            List<OrderDetailProductEntity> toRemove = new ArrayList<>();
            for (OrderDetailProductEntity item: oweListGroupEntity.getSubItems())
            {
                if ((item.getProductID()+item.getStockSatus()).equals(orderDetailProductEntity.getProductID()+orderDetailProductEntity.getStockSatus()))
                {
                    toRemove.add(item);
                }
            }

            for (OrderDetailProductEntity entity:toRemove)
            {
                oweListGroupEntity.getSubItems().remove(entity);
            }
        }

    }

    /**
     * 获取最新的欠货的产品明细
     * @return 最新的欠货的订单详细数据
     */
    private Map<String,ProductDeliveryDetailEntity> getLatestOweProduct()
    {
        ProductDeliveryDetailEntity.DAO dao = new ProductDeliveryDetailEntity.DAO(mSellFragment.getActivity());
        // Copying into a new HashMap lets the merge steps add and remove keys without touching the
        // map the DAO returned. The entity values are shared and are changed in place.
        Map<String,ProductDeliveryDetailEntity> tempMap =  new HashMap<>(dao.getCustomerStockProductMap(mSellFragment.getCustomerID()));
        // Both merges add onto the same plan counts, so their order does not change the sums.
        getLatestOweProduct_ReturnSales(dao,tempMap);
        getLatestOweProduct_DingHuo(dao,tempMap);

        // Iterator.remove drops entries whose big and small plan counts are both zero or less
        // while iterating. For example, big 0 and small 3 stays, while big 0 and small 0 is
        // removed.
        for (Iterator<Map.Entry<String, ProductDeliveryDetailEntity>> iterator = tempMap.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry<String, ProductDeliveryDetailEntity> entry = iterator.next();
            ProductDeliveryDetailEntity value = entry.getValue();
            int planCount = Utils.obj2int(value.getPlanDeliveryCount(),0);
            int bigPlanCount = Utils.obj2int(value.getBigPlanDeliveryCount(),0);;
            if(bigPlanCount <= 0 && planCount <=0)
            {
                iterator.remove();
            }
        }
        return tempMap;
    }

    /**
     * 返销产品领取为待处理,应该加进欠货列表中,故需要将其加进去
     * @param dao dao
     * @param tempMap productID+stockStatus : OrderDetailProductEntity
     */
    private void getLatestOweProduct_ReturnSales(ProductDeliveryDetailEntity.DAO dao, Map<String,ProductDeliveryDetailEntity> tempMap)
    {
        ReturnSalesManager returnSalesManager = mSellFragment.getStateManager(ReturnSalesManager.class);
        // The return-sales merge is skipped entirely when the manager's getMs32() is null.
        if(returnSalesManager.getMs32() == null)
        {
            return;
        }
        List<OrderDetailProductEntity> smallList = returnSalesManager.getNewSmallList();
        if(smallList != null && smallList.size() >0)
        {
            List<OrderUseTypeDetailProduct> subItems;
            for (OrderDetailProductEntity orderDetail:smallList)
            {
                subItems = orderDetail.getSubItems();
                if(subItems == null || subItems.isEmpty()){continue;}

                for (OrderUseTypeDetailProduct orderUseTypeDetail:subItems)
                {
                    // Only sub-items whose use-type key is "02" are added to the owe counts.
                    if(!"02".equals(orderUseTypeDetail.getUseTypeKey()))
                    {
                        continue;
                    }

                    // The key always uses stock status "01", whatever status the return-sales
                    // sub-item carries.
                    final String productIDStockStatus = orderUseTypeDetail.getProductID()+ "01";
                    ProductDeliveryDetailEntity item = tempMap.get(productIDStockStatus);
                    // When the map has no entry, the DAO's empty product for stock status "01" is
                    // the starting point. If that is null too, the product is logged and left out.
                    if(item == null)
                    {
                        item = dao.getEmptyProduct(orderUseTypeDetail.getProductID(),"01");
                    }

                    if(item == null)
                    {
                        LogEx.w("getLatestOweProduct_ReturnSales", "异常情况下,本地没有此产品记录,则无法构建一个空对象,默认不显示出来", orderUseTypeDetail.getProductID());
                        continue;
                    }
                    int planBigCount =Utils.obj2int(item.getBigPlanDeliveryCount(),0);
                    int planCount = Utils.obj2int(item.getPlanDeliveryCount(),0);

                    //累加返销部分的数据到 item 中，并放入Map
                    int newBigPlanCount = orderUseTypeDetail.getBigProductID() == null ? 0 : (planBigCount + Utils.obj2int(orderUseTypeDetail.getBigProductCount(),0));
                    int newPlanCount = Utils.obj2int(orderUseTypeDetail.getProductCount(),0)+planCount;

                    item.setBigPlanDeliveryCount(NumberUtils.getInt(newBigPlanCount));
                    item.setPlanDeliveryCount(NumberUtils.getInt(newPlanCount));

                    // The entry is stored back, so a product fetched from the DAO joins the map
                    // and later merges add onto it.
                    tempMap.put(item.getProductID() + "01",item);
                }

            }
        }
    }

    /**
     * 将订货中的产品数量累加到欠货数据中
     * @param dao dao
     * @param tempMap productID+stockStatus : OrderDetailProductEntity
     */
    private void getLatestOweProduct_DingHuo(ProductDeliveryDetailEntity.DAO dao, Map<String,ProductDeliveryDetailEntity> tempMap)
    {
        // Each reserve line adds its own count to the small plan and its big pack entity's count
        // to the big plan, under the product ID plus "01".
        List<OrderGoodsDetailEntity_TS44> smallList = ((ReserveManager) mSellFragment.getStateManager(ReserveManager.class)).getSmallList();
        if(smallList != null && smallList.size() >0)
        {
            for (OrderGoodsDetailEntity_TS44 item:smallList)
            {
                final String productIDStockStatus = item.getProductID()+"01";
                ProductDeliveryDetailEntity latestOweProductEntity = tempMap.get(productIDStockStatus);
                if(latestOweProductEntity == null)
                {
                   latestOweProductEntity = dao.getEmptyProduct(item.getProductID(),"01");
                }

                if(latestOweProductEntity == null)
                {
                    LogEx.w("getLatestOweProduct_DingHuo", "异常情况下,本地没有此产品记录,则无法构建一个空对象,默认不显示出来", item.getProductID());
                    continue;
                }

                int bigPlanCount =Utils.obj2int(latestOweProductEntity.getBigPlanDeliveryCount(),0);
                int planCount = Utils.obj2int(latestOweProductEntity.getPlanDeliveryCount(),0);

                OrderGoodsDetailEntity_TS44 bigProduct = item.getBigPackEntity();
                // A line without a big pack entity sets the big plan to 0. Example: big plan 1 and
                // small plan 2, with a pack count of 3 and a line count of 4, gives 4 and 6.
                int newBigPlanCount = bigProduct == null ? 0 : (bigPlanCount + Utils.obj2int(bigProduct.getCount(),0));
                int newPlanCount = Utils.obj2int(item.getCount(),0)+planCount;

                latestOweProductEntity.setBigPlanDeliveryCount(NumberUtils.getInt(newBigPlanCount));
                latestOweProductEntity.setPlanDeliveryCount(NumberUtils.getInt(newPlanCount));

                tempMap.put(latestOweProductEntity.getProductID() + "01",latestOweProductEntity);
            }
        }
    }

    /**
     * 獲取最新的欠貨數據,并放入 销售Entity的OweList下跟进它们是否已经被领取到售货单或返销下而刷新界面显示
     */
    public void updateAlsoProductDeliveryDetail()
    {
        // Runs in order: build the latest map, reconcile the loaded details, delete the ones no
        // longer owed, add new ones, then refresh the group and show a toast if anything changed.
        Map<String,ProductDeliveryDetailEntity> latestOweProductMap = getLatestOweProduct();
        List<OrderDetailProductEntity> alsoProductDeliveryList = ((SellManager)mSellFragment.getStateManager()).getAlsoDataAndDetail();//从Entity中加载的欠货单
        if(alsoProductDeliveryList == null)
        {
            // A null list from the sell manager is replaced by an empty one, so the loops below
            // and the later add steps still run.
            alsoProductDeliveryList = new LinkedList<>();
        }

        // Details to delete are collected here and handled after the loop, because deleting them
        // changes the list being iterated.
        List<OrderDetailProductEntity> toRemoveExit = new LinkedList<>();

        boolean isTip = false;
        for (OrderDetailProductEntity entity:alsoProductDeliveryList)
        {
            for (OrderUseTypeDetailProduct productEntity : entity.getSubItems())
            {
                ProductDeliveryDetailEntity tempLatestOweProductEntity = latestOweProductMap.get(productEntity.getProductID()+productEntity.getStockSatus());//通过产品ID和库存状态从最新数据中找出此产品
                int bigPlanCount =  Utils.obj2int(productEntity.getBigProductPlanCount(), 0);
                int planCount = Utils.obj2int(productEntity.getProductPlanCount(), 0);

                int newItemBigPlanCount;
                int newItemPlanCount;
                // A key missing from the latest map means the product is no longer owed. Its plan
                // counts are taken as 0 and the detail is queued for deletion with a tip.
                if(tempLatestOweProductEntity == null)
                {
                    toRemoveExit.add(entity);
                    isTip = true;
                    newItemBigPlanCount = 0;
                    newItemPlanCount = 0;

                }
                else
                {
                    newItemBigPlanCount = Utils.obj2int(tempLatestOweProductEntity.getBigPlanDeliveryCount(), 0);
                    newItemPlanCount = Utils.obj2int(tempLatestOweProductEntity.getPlanDeliveryCount(), 0);
                }

                //额外处理,如果都是0说明实际不欠货了
                if(newItemBigPlanCount == 0 && newItemPlanCount == 0)
                {
                    toRemoveExit.add(entity);
                    isTip = true;
                }

                //计划数有变化时需要提示
                if(bigPlanCount != newItemBigPlanCount || planCount != newItemPlanCount)
                {
                    isTip = true;
                }

                // The new plan counts go onto both the detail and its sub-item so the two stay
                // equal.
                entity.setPlanBigCount(NumberUtils.getInt(newItemBigPlanCount));
                entity.setPlanCount(NumberUtils.getInt(newItemPlanCount));

                productEntity.setBigProductPlanCount(NumberUtils.getInt(newItemBigPlanCount));
                productEntity.setProductPlanCount(NumberUtils.getInt(newItemPlanCount));

                //避免之前录入的欠货数量在欠货列表中大于欠货总数的情况
                int newItemBigCount = 0;
                int newItemCount = 0;
                int bigCount = Utils.obj2int(productEntity.getBigProductCount(),0);
                int count = Utils.obj2int(productEntity.getProductCount(),0);
                // An entered count is trimmed only when the plan shrank and the new plan is below
                // it. The difference then goes back to stock through the recovery call. Example:
                // old plan 10, new plan 4, entered 6 leaves 4 entered and returns 2. Entered 3
                // stays as is and returns 0.
                if(newItemBigPlanCount < bigPlanCount && newItemBigPlanCount < bigCount)
                {
                    productEntity.setBigProductCount(NumberUtils.getInt(newItemBigPlanCount));
                    newItemBigCount = bigCount - newItemBigPlanCount;
                }

                // The small count follows the same rule as the big count. Both differences are
                // passed to InventoryDataRecovery, and 0 is passed when nothing was trimmed.
                if(newItemPlanCount < planCount && newItemPlanCount < count)
                {
                    productEntity.setProductCount(NumberUtils.getInt(newItemPlanCount));
                    newItemCount = count - newItemPlanCount;
                }

                //恢复扣除的库存
                StockOperationPresentation.getInstance().InventoryDataRecovery(false,
                        entity.getProductID(),
                        entity.getStockSatus(),
                        newItemBigCount,
                        newItemCount);
                // Matched keys leave the map, so whatever remains after the loop has no loaded
                // detail and is added as new.
                latestOweProductMap.remove(entity.getProductID()+entity.getStockSatus());//已经存在的从map中移除,剩下的就是需要新增的欠货数据
            }
        }

        //删除掉在欠货列表中的数据
        for (OrderDetailProductEntity orderDetailProductEntity:toRemoveExit)
        {
            // delete runs before the detail leaves the loaded list, so its remaining entered
            // counts are returned to stock and its owe-list rows are handled first.
            delete(orderDetailProductEntity);
            alsoProductDeliveryList.remove(orderDetailProductEntity);
        }



        //添加新的欠货明细数据
        for (ProductDeliveryDetailEntity latestOweProductEntity:latestOweProductMap.values())
        {
            // Each remaining map entry becomes a new use-type "07" detail with stock status "01".
            alsoProductDeliveryList.add(createNewOrderProductEntity(latestOweProductEntity));
        }

        updateReturnProductDeliveryDetail(alsoProductDeliveryList);

        if(isTip)
        {
            ToastEx.show(mSellFragment.getString(R.string.info_OweGgoodsDataSubjectChange));
        }

    }

    /**
     * 刷新欠货列表的显示数据
     * @param productDeliveryDetailList 被更新好的欠货的产品明细列表
     */
    private void updateReturnProductDeliveryDetail(List<OrderDetailProductEntity> productDeliveryDetailList)
    {
        // The group is cleared and refilled from the updated list. A detail with a blank stock
        // status is logged and left out of the display, but it stays in the list.
        if(oweListGroupEntity.getSubItems()!= null)
            oweListGroupEntity.getSubItems().clear();
        for (OrderDetailProductEntity orderDetailProductEntity : productDeliveryDetailList)
        {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(orderDetailProductEntity.getStockSatus()))
            {
                LogEx.e(TAG,"产品 StockStatus 为null","ID="+orderDetailProductEntity.getProductID()+";名称="+orderDetailProductEntity.getProductName());
                continue;
            }
            oweListGroupEntity.addSubItem(orderDetailProductEntity);//然后 将产品的数据刷新到列表中
        }
    }
}
