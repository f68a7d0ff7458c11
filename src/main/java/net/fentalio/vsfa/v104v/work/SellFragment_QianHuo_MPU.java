/*
 * Does the same owed-goods reconciliation for multi-unit details, where each use-type sub-item
 * holds a list of units. Plan counts live in a string map keyed by SKU, then stock status, then
 * the unit's product ID. updateAlsoProductDeliveryDetail_getLatestOweProduct fills that map from
 * the customer warehouse, adds return-sales "02" and reserve unit counts, and drops entries that
 * are not positive. updateAlsoProductDeliveryDetail updates unit plan counts on the loaded
 * details, trims entered counts, and deletes details with no plan left. It then builds new "07"
 * details per leftover SKU and status, refills oweListGroupEntity, and resets each shown detail's
 * stock count.
 */
package net.fentalio.vsfa.v104v.work;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class SellFragment_QianHuo_MPU
{
    /**
     * This log tag has the same text as the single-unit class, so log lines from both share one
     * tag.
     */
    private static final String TAG = "SellFragment_QianHuo";
    private final SellFragment_MPU mSellFragment;
    private final SellGroupEntity_MPU oweListGroupEntity;

    public SellFragment_QianHuo_MPU(SellFragment_MPU mSellFragment, SellGroupEntity_MPU oweListGroupEntity)
    {
        this.mSellFragment = mSellFragment;
        this.oweListGroupEntity = oweListGroupEntity;
    }

    /**
     * Restores stock and zeroes units for every use-type sub-item. It removes matching owe-list
     * rows, by SKU plus status key, only for sub-items without a plan count. A detail with no
     * sub-items returns before any stock is restored.
     */
    private void delete(OrderDetailProductEntity_MPU orderDetailEntity)
    {
        //进行库存恢复;
        if(orderDetailEntity.getSubItems() == null || orderDetailEntity.getSubItems().isEmpty()) return;
        List<OrderDetailProductEntity_MPU> toRemove = new ArrayList<>();
        for (OrderUseTypeDetailProduct_MPU useTypeEntity : orderDetailEntity.getSubItems())
        {
            useTypeEntity.restoreStockCount();
            //数量清零
            for (ProductUnit unit : useTypeEntity.getUnits())
            {
                unit.setProductCount("0");
            }
            //如果 欠货数为0,则移除
            if(useTypeEntity.isHadNoPlanCount())
            {
                // This continue moves on to the next use-type sub-item, so its stock has already
                // been restored and its units zeroed.
                if(oweListGroupEntity.getSubItems() == null || oweListGroupEntity.getSubItems().isEmpty()) continue;
                for (OrderDetailProductEntity_MPU entity: oweListGroupEntity.getSubItems())
                {
                    if (entity.getSKUAndStatusAsKey().equals(orderDetailEntity.getSKUAndStatusAsKey()))
                    {
                        toRemove.add(entity);
                    }
                }
            }
        }

        // Rows are removed after iteration, because removing from the group list inside the loop
        // over it would break that loop.
        if(!toRemove.isEmpty() && oweListGroupEntity.getSubItems() != null && !oweListGroupEntity.getSubItems().isEmpty())
        {
            for (OrderDetailProductEntity_MPU entity:toRemove)
            {
                oweListGroupEntity.getSubItems().remove(entity);
            }
        }
    }

    /**
     * 返销产品领取为待处理,应该加进欠货列表中,故需要将其加进去
     * @param present Map &lt;SKU+StockStatus+ProductID,productCount&gt;
     */
    private void getLatestOweProduct_ReturnSales(Map<String,String> present)
    {
        ReturnSalesManager_MPU returnSalesManager = mSellFragment.getStateManager(ReturnSalesManager_MPU.class);
        // Only use-type "02" sub-items of the return-sales detail list are counted. Each unit's
        // count is added under its own key.
        List<OrderDetailProductEntity_MPU> smallList = returnSalesManager.getDetailList();
        if(smallList != null && smallList.size() >0)
        {
            List<OrderUseTypeDetailProduct_MPU> subItems;
            for (OrderDetailProductEntity_MPU orderDetail:smallList)
            {
                subItems = orderDetail.getSubItems();
                if(subItems == null || subItems.isEmpty()){continue;}

                for (OrderUseTypeDetailProduct_MPU orderUseTypeDetail:subItems)
                {
                    if(!"02".equals(orderUseTypeDetail.getUseTypeKey()))
                    {
                        continue;
                    }

                    // The status part of the key is always "01", whatever the sub-item carries.
                    String productIDStockStatus = orderUseTypeDetail.getSKU() + "01";
                    for (ProductUnit unit:orderUseTypeDetail.getUnits())
                    {
                        String key = productIDStockStatus + unit.getProductID();
                        // A missing key starts at 0. For example, a stored "3" plus a unit count
                        // of 2 is saved as "5".
                        int planCount = Utils.obj2int(present.get(key), 0);
                        planCount +=Utils.obj2int(unit.getProductCount(), 0);
                        present.put(key,NumberUtils.getInt(planCount));
                    }
                }

            }
        }
    }

    /**
     * 将订货中的产品数量累加到欠货数据中
     * @param present Map &lt;SKU+StockStatus+ProductID,String:count&gt;
     */
    private void getLatestOweProduct_DingHuo(Map<String,String> present)
    {
        // Unlike the return-sales merge, every reserve sub-item is counted, with no use-type
        // filter, and always under status "01".
        List<OrderDetailProductEntity_MPU> detailList = ((ReserveManager_MPU) mSellFragment.getStateManager(ReserveManager_MPU.class)).getDetailList();
        if(detailList != null && detailList.size() >0)
        {
            for (OrderDetailProductEntity_MPU orderDetail:detailList)
            {
                List<OrderUseTypeDetailProduct_MPU> subItems = orderDetail.getSubItems();
                if(subItems ==null || subItems.isEmpty()) continue;

                for (OrderUseTypeDetailProduct_MPU orderUseType : subItems)
                {
                    String productIDStockStatus = orderUseType.getSKU() + "01";
                    for (ProductUnit unit:orderUseType.getUnits())
                    {
                        String key = productIDStockStatus + unit.getProductID();
                        int planCount = Utils.obj2int(present.get(key),0);
                        planCount += Utils.obj2int(unit.getProductCount(), 0);
                        present.put(key,NumberUtils.getInt(planCount));
                    }
                }
            }
        }
    }

    /**
     * 獲取最新的欠貨數據,并放入 销售Entity的OweList下跟进它们是否已经被领取到售货单或返销下而刷新界面显示
     */
    public void updateAlsoProductDeliveryDetail()
    {
        Map<String,String> presentPlanMap;
        boolean isTip = false;
        // The latest plan map is built before the loaded details are read, and matched keys are
        // removed from it below.
        presentPlanMap = updateAlsoProductDeliveryDetail_getLatestOweProduct();
        List<OrderDetailProductEntity_MPU> alsoProductDeliveryList = ((SellManager_MPU)mSellFragment.getStateManager()).getAlsoDataAndDetail();//从Entity中加载的欠货单

        List<OrderDetailProductEntity_MPU> toRemoveExit = new LinkedList<>();
        for (OrderDetailProductEntity_MPU entity:alsoProductDeliveryList)
        {
            List<OrderUseTypeDetailProduct_MPU> subItems = entity.getSubItems();
            if(subItems == null || subItems.isEmpty()) continue;
            // Stays true only if every unit of every sub-item has a new plan of 0. The detail is
            // then queued for deletion.
            boolean isNotPlanCount = true;
            for (OrderUseTypeDetailProduct_MPU useTypeEntity : subItems)
            {
                String skuStatus = useTypeEntity.getSKU()+useTypeEntity.getStockStatus();
                List<ProductUnit> units = useTypeEntity.getUnits();
                int unitSize = units.size();
                // An index loop is used because the same position i also selects the unit in the
                // detail's own unit list, so both lists are read as lining up by position.
                for (int i = 0; i < unitSize; i++)
                {
                    ProductUnit unit = units.get(i);
                    String key = skuStatus+unit.getProductID();
                    int planCount = Utils.obj2int(unit.getProductPlanCount(), 0);
                    int newItemPlanCount = Utils.obj2int(presentPlanMap.get(key),0);

                    if(newItemPlanCount != 0)
                    {
                        isNotPlanCount = false;
                    }

                    //计划数有变化时以最新数据为准
                    if(planCount != newItemPlanCount)
                    {
                        //更新showData的订货数
                        unit.setProductPlanCount(NumberUtils.getInt(newItemPlanCount));
                        //更新Entity的订货数
                        entity.getUnits().get(i).setProductPlanCount(NumberUtils.getInt(newItemPlanCount));

                        //用户编辑的数量不为0时校正数量
                        int count = Utils.obj2int(unit.getProductCount(), 0);
                        if(count !=0)
                        {
                            //避免之前录入的欠货数量在欠货列表中大于欠货总数的情况
                            if(newItemPlanCount < planCount && newItemPlanCount < count)
                            {
                                unit.setProductCount(NumberUtils.getInt(Integer.valueOf(newItemPlanCount)));
                            }
                            isTip = true;
                        }
                    }
                    // Matched keys are removed, so the remaining keys describe units with no
                    // loaded detail.
                    presentPlanMap.remove(key);
                }
            }

            if(isNotPlanCount)
            {
                toRemoveExit.add(entity);
            }
        }

        //删除掉在欠货列表中的数据
        for (OrderDetailProductEntity_MPU orderDetailProductEntity:toRemoveExit)
        {
            // delete restores stock and clears units before the detail leaves the loaded list.
            delete(orderDetailProductEntity);
            alsoProductDeliveryList.remove(orderDetailProductEntity);
        }

        //添加新的欠货明细数据
        List<String> skuList = new ArrayList<>();
        for (Map.Entry<String, String> entry : presentPlanMap.entrySet())
        {
            // The cut length is a fresh UUID string's length plus the two status characters. The
            // first that many characters of a key form its SKU plus status prefix.
            int len = (RandomUtils.getRrandomUUID()+"01").length();
            String cutStr = entry.getKey().substring(0, len);
            if(!skuList.contains(cutStr))
            {
                skuList.add(cutStr);
            }
        }
        for (String skuStat:skuList)
        {
            // The SKU is looked up first in the vehicle's SKU and status map. If it is not there,
            // the DAO is asked by SKU with the two status characters removed. If both miss, the
            // SKU is logged and skipped.
            ProductSKUEntity product = mSellFragment.getSkuStatusAndEtityMapInVehicle().get(skuStat);
            if(product == null)
            {
                product = new ProductSKUEntity.Dao().getEntity(skuStat.substring(0,skuStat.length()-2));
                if(product == null)
                {
                    LogEx.w(TAG,"将新增加的欠货数据添加上时,从MS06获取不到对应的SKU信息,skuEntity == null","skuStatus",skuStat);
                    continue;
                }
            }
            // The new detail gets status "01" and one use-type "07" sub-item, and it is added to
            // the list before its units are filled in.
            OrderDetailProductEntity_MPU orderDetailProductEntity = OrderDetailProductEntity_MPU.newInstance(product,"01", mSellFragment.getCustomerID());
            alsoProductDeliveryList.add(orderDetailProductEntity);//添加新的欠货数据
            OrderUseTypeDetailProduct_MPU orderUseTypeDetail = OrderUseTypeDetailProduct_MPU.newInstance("07",orderDetailProductEntity);
            orderDetailProductEntity.addSubItem(orderUseTypeDetail);

            //更新订货数量
            for (ProductUnit unit : orderDetailProductEntity.getUnits())
            {
                // Plan counts come straight from the map strings. A unit whose key is absent gets
                // null.
                unit.setProductPlanCount(presentPlanMap.get(skuStat+unit.getProductID()));
            }
            //更新订货数量
            for (ProductUnit unit : orderUseTypeDetail.getUnits())
            {
                // The sub-item's units get the same plan counts, so both unit lists agree.
                unit.setProductPlanCount(presentPlanMap.get(skuStat+unit.getProductID()));
            }
        }

        // The group is cleared and refilled. Details with a blank stock status are logged and
        // skipped.
        if(oweListGroupEntity.getSubItems()!= null)
        {
            oweListGroupEntity.getSubItems().clear();
        }
        for (OrderDetailProductEntity_MPU orderDetailProductEntity : alsoProductDeliveryList)
        {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(orderDetailProductEntity.getStockStatus()))
            {
                LogEx.e(TAG,"产品 StockStatus 为null","ID="+orderDetailProductEntity.getSKU()+";名称="+orderDetailProductEntity.getSKUName());
                continue;
            }
            oweListGroupEntity.addSubItem(orderDetailProductEntity);//然后 将产品的数据刷新到列表中
            //重置
            orderDetailProductEntity.restoreStockCount();
        }

        if(isTip)
        {
            ToastEx.show(R.string.info_OweGgoodsDataSubjectChange);
        }

    }

    private Map<String,String> updateAlsoProductDeliveryDetail_getLatestOweProduct()
    {
        // The warehouse map is changed in place by both merges and by the removal loop below.
        Map<String,String> skuStatusUPidAndCountMap = ProductSKUStockEntity.Dao.getSkuStatusUPidAndCountMapInCustomerWarehouse(mSellFragment.getCustomerID());
        getLatestOweProduct_ReturnSales(skuStatusUPidAndCountMap);
        getLatestOweProduct_DingHuo(skuStatusUPidAndCountMap);

        // Entries whose count parses to zero or less are dropped. Utils.obj2int is called with a
        // default of 0, and such entries are dropped like a zero.
        for (Iterator<Map.Entry<String, String>> iterator = skuStatusUPidAndCountMap.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry<String, String> entry = iterator.next();
            String value = entry.getValue();
            int planCount = Utils.obj2int(value, 0);
            if(planCount <=0)
            {
                iterator.remove();
            }
        }
        return  skuStatusUPidAndCountMap;
    }
}
