/*
 * Records a product exchange made during a customer visit. It turns the selected take-back
 * products, and the products handed out in return for each, into one replace header, in and out
 * detail rows per packaging level, and matching vehicle stock changes. save first loads the
 * vehicle warehouse stock into a map keyed by product ID plus stock status. It then walks the
 * selections and looks up each SKU's big and small packaging through SimpleProductInfo.DAO. Only
 * after every lookup succeeds does it write the header and details, adjust stock through
 * getStockEntity, and queue the three tables for upload. Selection keys are a SKU followed by a
 * two-character stock status.
 */
package net.fentalio.vsfa.v104v.work.exchange_product;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;

public class ExchangeProductManager extends WorkBaseStateManager<ExchangeProductNeedSaveData>
{
    public ExchangeProductManager()
    {
        super("ExchangeProduc");
    }

    /**
     * Passes formCode to the base class together with the same fixed code the no-argument
     * constructor uses.
     */
    public ExchangeProductManager(String formCode)
    {
        super(formCode, "ExchangeProduc");
    }

    /**
     * Returns the stock row for a product ID and status, keyed by their plain concatenation. When
     * no row exists it creates one with an empty batch and puts it in the map. A later call with
     * the same pair then gets the same instance, so several count changes to one product and
     * status accumulate on a single entity.
     */
    private StockEntity getStockEntity(Map<String, StockEntity> pidStatusAndEntityMap, String sku, String stockState)
    {
        String key=sku+stockState;
        StockEntity stockEntity=pidStatusAndEntityMap.get(key);
        if (stockEntity==null)
        {
            stockEntity= StockEntity.getEntity();
            stockEntity.setProductID(sku);
            stockEntity.setBatch("");
            stockEntity.setStockSatus(stockState);
            pidStatusAndEntityMap.put(key, stockEntity);
        }
        return stockEntity;
    }

    @Override
    public Boolean save(Context context, Bundle data) throws Exception
    {
        String warehouseID = VSfaConfig.getVehicleWarehouseID();
        StockEntity.Dao dao = new StockEntity.Dao(context);
        // Map from product ID plus stock status to stock row. save edits these entities in place
        // and adds to the map any rows it has to create.
        Map<String, StockEntity> pidStatusAndEntityMap = dao.getPidStatusAndEntityMap(warehouseID);

        // Runs before the empty-selection check below, so it happens even when no exchange data is
        // saved.
        StockOperationPresentation.getInstance().saveUnpackData(pidStatusAndEntityMap);

        ExchangeProductNeedSaveData needSaveData = getNeedSaveData();
        //没有选择任何需要换货的产品时，不保存任何数据
        if (needSaveData == null ||
            needSaveData.mSelecedIdStatusList.isEmpty() ||
            needSaveData.mSelecedIdStatusAndReturnIdStatusesMap.isEmpty())
        {
            return true;
        }

        // In this mode the header gets a fresh random UUID as its TID, and the flag is also passed
        // to every detail row created below.
        final boolean isHongChongModifyMode = isHongChongModifyMode(data);
        //noinspection ConstantConditions
        SimpleProductInfo.DAO dao1 = new SimpleProductInfo.DAO(VSfaApplication.getInstance());

        List<TS91_ReplaceInDetailEntity> replaceInDetailList = new ArrayList<>();
        List<TS92_ReplaceOutDetailEntity> replaceOutDetailList = new ArrayList<>();
        MS236_ReplaceEntity replaceEntity = MS236_ReplaceEntity.createTableEntity(getCustomerId(data), getVisitRecordID(data));
        if(isHongChongModifyMode) replaceEntity.setTID(RandomUtils.getRrandomUUID());
        // Running index shared by all in and out rows of this header, and each created row takes
        // the next value. Example: a take-back whose first return product has big and small counts
        // and whose second has only a big count gives 0 (in big), 1 (in small), then 2, 3 and 4
        // for the out rows, and the next take-back starts at 5.
        int detailIndex = 0;
        for (String recycleIdStatus : needSaveData.mSelecedIdStatusList)
        {
            // A take-back with no return products is skipped without using any index.
            List<String> returnIdStatusList = needSaveData.mSelecedIdStatusAndReturnIdStatusesMap.get(recycleIdStatus);
            if (returnIdStatusList == null || returnIdStatusList.isEmpty())
                continue;

            // The last two characters are the stock status and the rest is the SKU. For example
            // "SKU1XY" gives status "XY" and SKU "SKU1".
            String recycleStockSatus = recycleIdStatus.substring(recycleIdStatus.length() - 2);
            // Both in rows are created up front so the out rows can link to their TIDs. Each is
            // added to the list only if its summed count ends up positive; otherwise its index
            // stays used but the row is dropped.
            TS91_ReplaceInDetailEntity replaceInDetailBigEntity = TS91_ReplaceInDetailEntity.createTableEntity(replaceEntity.getTID(), isHongChongModifyMode, detailIndex++);
            TS91_ReplaceInDetailEntity replaceInDetailSmallEntity = TS91_ReplaceInDetailEntity.createTableEntity(replaceEntity.getTID(), isHongChongModifyMode, detailIndex++);
            int bigCountTotalSum = 0;
            int smallCountTotalSum = 0;
            for(String returnIdStatus : returnIdStatusList)
            {
                String outDetailStockSatus = returnIdStatus.substring(returnIdStatus.length() - 2);
                String ReturnSku = returnIdStatus.substring(0, returnIdStatus.length() - 2);
                SimpleProductInfo replaceSimpleProductInfo = dao1.get(ReturnSku);
                if(replaceSimpleProductInfo == null)
                {
                    LogEx.e(ExchangeProductManager.class.getSimpleName(), "获取不到理论上必须能获取到的产品信息 sku=", ReturnSku, "returnIdStatus=", returnIdStatus);
                    // Throwing here aborts save before anything is written, because all database
                    // writes come after this loop.
                    throw new RuntimeException("获取不到理论上必须能获取到的产品信息 sku=" + ReturnSku);
                }
                // Counts are keyed by the take-back key followed by the return key, so one return
                // product can carry different counts under different take-backs.
                Integer returnIdStatusBigCount = needSaveData.mSelecedReturnIdStatusAndBigCountMap.get(recycleIdStatus + returnIdStatus);
                if (returnIdStatusBigCount != null && returnIdStatusBigCount > 0)
                {
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(replaceSimpleProductInfo.getBigId()))
                    {
                        LogEx.e(ExchangeProductManager.class.getSimpleName(), "获取不到产品必要的大包装信息 SKU=", ReturnSku, "bigCount=", returnIdStatusBigCount, "returnIdStatus=", returnIdStatus);
                        throw new RuntimeException("获取不到产品必要的大包装信息 sku=" + ReturnSku );
                    }
                    // The big out row links to the big in row's TID, and its count is added to
                    // that in row's total. For example, return counts of 2 and 1 give the big in
                    // row a count of 3.
                    bigCountTotalSum += returnIdStatusBigCount;
                    TS92_ReplaceOutDetailEntity TS92_ReplaceOutDetailBigEntity = TS92_ReplaceOutDetailEntity.createTableEntity(replaceEntity.getTID(), replaceInDetailBigEntity.getTID(), isHongChongModifyMode, detailIndex++);
                    TS92_ReplaceOutDetailBigEntity.setStockSatus(outDetailStockSatus);
                    TS92_ReplaceOutDetailBigEntity.setCount(String.valueOf(returnIdStatusBigCount));
                    TS92_ReplaceOutDetailBigEntity.setProductName(replaceSimpleProductInfo.getBigName());
                    TS92_ReplaceOutDetailBigEntity.setProductID(replaceSimpleProductInfo.getBigId());
                    TS92_ReplaceOutDetailBigEntity.setUnit(replaceSimpleProductInfo.getBigUnit());
                    replaceOutDetailList.add(TS92_ReplaceOutDetailBigEntity);
                }
                Integer returnIdStatusSmallCount = needSaveData.mSelecedReturnIdStatusAndSmallCountMap.get(recycleIdStatus + returnIdStatus);
                if (returnIdStatusSmallCount != null && returnIdStatusSmallCount > 0)
                {
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(replaceSimpleProductInfo.getSmallId()))
                    {
                        LogEx.e(ExchangeProductManager.class.getSimpleName(), "获取不到产品必要的小包装信息 SKU=", ReturnSku,  "smallCount=", returnIdStatusSmallCount, "returnIdStatus=", returnIdStatus);
                        throw new RuntimeException("获取不到产品必要的小包装信息 sku=" + ReturnSku);
                    }
                    // The small level mirrors the big level: a positive count needs a small
                    // packaging ID, adds to the small in row's total and links to that row's TID.
                    smallCountTotalSum += returnIdStatusSmallCount;
                    TS92_ReplaceOutDetailEntity TS92_ReplaceOutDetailSmallEntity = TS92_ReplaceOutDetailEntity.createTableEntity(replaceEntity.getTID(), replaceInDetailSmallEntity.getTID(), isHongChongModifyMode, detailIndex++);
                    TS92_ReplaceOutDetailSmallEntity.setStockSatus(outDetailStockSatus);
                    TS92_ReplaceOutDetailSmallEntity.setCount(String.valueOf(returnIdStatusSmallCount));
                    TS92_ReplaceOutDetailSmallEntity.setProductName(replaceSimpleProductInfo.getSmallName());
                    TS92_ReplaceOutDetailSmallEntity.setProductID(replaceSimpleProductInfo.getSmallId());
                    TS92_ReplaceOutDetailSmallEntity.setUnit(replaceSimpleProductInfo.getSmallUnit());
                    replaceOutDetailList.add(TS92_ReplaceOutDetailSmallEntity);
                }
            }
            // The take-back product must also resolve, even though its in rows are only filled
            // when a total is positive.
            String recycleSku = recycleIdStatus.substring(0, recycleIdStatus.length() - 2);
            SimpleProductInfo recycleSimpleProductInfo = dao1.get(recycleSku);
            if(recycleSimpleProductInfo == null)
            {
                LogEx.e(ExchangeProductManager.class.getSimpleName(), "获取不到理论上必须能获取到的产品信息TID=", recycleSku, "recycleIdStatus=", recycleIdStatus);
                throw new RuntimeException("获取不到理论上必须能获取到的产品信息TID=" + recycleSku);
            }
            // The in row uses the take-back product's own big packaging ID, name and unit, and its
            // status is the take-back's status, not the status of the returned products.
            if (bigCountTotalSum > 0)
            {
                if(TextUtils.isEmptyOrOnlyWhiteSpace(recycleSimpleProductInfo.getBigId()))
                {
                    LogEx.e(ExchangeProductManager.class.getSimpleName(), "获取不到产品必要的大包装信息 SKU=", recycleSku,  "bigTotalCount=", bigCountTotalSum, "recycleIdStatus=", recycleIdStatus);
                    throw new RuntimeException("获取不到产品必要的大包装信息 sku=" + recycleSku );
                }
                replaceInDetailBigEntity.setCount(String.valueOf(bigCountTotalSum));
                replaceInDetailBigEntity.setStockSatus(recycleStockSatus);
                replaceInDetailBigEntity.setProductName(recycleSimpleProductInfo.getBigName());
                replaceInDetailBigEntity.setProductID(recycleSimpleProductInfo.getBigId());
                replaceInDetailBigEntity.setUnit(recycleSimpleProductInfo.getBigUnit());
                replaceInDetailList.add(replaceInDetailBigEntity);
            }
            if (smallCountTotalSum > 0)
            {
                if(TextUtils.isEmptyOrOnlyWhiteSpace(recycleSimpleProductInfo.getSmallId()))
                {
                    LogEx.e(ExchangeProductManager.class.getSimpleName(), "获取不到产品必要的小包装信息 SKU=", recycleSku, "smallTotalCount=", smallCountTotalSum, "recycleIdStatus=", recycleIdStatus);
                    throw new RuntimeException("获取不到产品必要的小包装信息 sku=" + recycleSku);
                }
                replaceInDetailSmallEntity.setCount(String.valueOf(smallCountTotalSum));
                replaceInDetailSmallEntity.setStockSatus(recycleStockSatus);
                replaceInDetailSmallEntity.setProductName(recycleSimpleProductInfo.getSmallName());
                replaceInDetailSmallEntity.setProductID(recycleSimpleProductInfo.getSmallId());
                replaceInDetailSmallEntity.setUnit(recycleSimpleProductInfo.getSmallUnit());
                replaceInDetailList.add(replaceInDetailSmallEntity);
            }

        }//end for(String recycleIdStatus : needSaveData.mSelecedIdStatusList)

        // Every out row adds a positive count to an in total, and an in row is kept only with a
        // positive total, so the two lists are empty or non-empty together. When they are empty,
        // nothing is written.
        if(replaceInDetailList.isEmpty() || replaceOutDetailList.isEmpty()) return true;

        //noinspection ConstantConditions
        new MS236_ReplaceEntity.DAO(context).save(replaceEntity);
        new TS91_ReplaceInDetailEntity.DAO(context).save(replaceInDetailList);
        new TS92_ReplaceOutDetailEntity.DAO(context).save(replaceOutDetailList);

        // Collects each touched stock row once. contains finds repeats because getStockEntity
        // hands back the same instance for a repeated product ID and status.
        List<StockEntity> modifiedStockEntityList = new ArrayList<>(replaceInDetailList.size());
        for (TS92_ReplaceOutDetailEntity replaceOutDetailEntity : replaceOutDetailList)
        {
            // Stock is keyed by the packaging-level product ID written into the detail row, not by
            // the SKU.
            StockEntity stockEntity = getStockEntity(pidStatusAndEntityMap, replaceOutDetailEntity.getProductID(), replaceOutDetailEntity.getStockSatus());
            if (!modifiedStockEntityList.contains(stockEntity))
            {
                modifiedStockEntityList.add(stockEntity);
            }

            // Out rows lower the stock of the handed-out packaging under its status, with 0 as the
            // fallback for either value; for example, a stock of 10 and an out count of 3 leave 7.
            stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(), 0) - Utils.obj2int(replaceOutDetailEntity.getCount(), 0)));
        }

        for (TS91_ReplaceInDetailEntity replaceInDetailEntity : replaceInDetailList)
        {
            // In rows raise the stock of the taken-back packaging. For example, an in count of 3
            // on a stock of 5 gives 8; a product with no stock row starts from a newly created
            // entity.
            StockEntity stockEntity = getStockEntity(pidStatusAndEntityMap, replaceInDetailEntity.getProductID(), replaceInDetailEntity.getStockSatus());
            if (!modifiedStockEntityList.contains(stockEntity))
            {
                modifiedStockEntityList.add(stockEntity);
            }

            stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(), 0) + Utils.obj2int(replaceInDetailEntity.getCount(), 0)));
        }

        // Saves all touched rows in one call, including any that getStockEntity created.
        new StockEntity.Dao(context).save(modifiedStockEntityList);

        // Queues the header by its TID and both detail lists by their TID column, all under the
        // current visit record ID.
        SyncTaskManager.createUploadData(context, getVisitRecordID(data), "MS236_Replace", replaceEntity.getTID());
        SyncTaskManager.createUploadData(context, getVisitRecordID(data), "TS91_ReplaceInDetail", "TID", replaceInDetailList);
        SyncTaskManager.createUploadData(context, getVisitRecordID(data), "TS92_ReplaceOutDetail", "TID", replaceOutDetailList);

        return true;
    }

    /**
     * Row shape of the query below: the big and small packaging ID, name and unit for one SKU,
     * read by column alias.
     */
    public static class SimpleProductInfo extends BaseEntity
    {
        public static class DAO extends BaseEntityDao<SimpleProductInfo>
        {
            public DAO(Context context)
            {
                super(context);
            }

            /**
             * The small record is the MS06_Product row whose TID equals the SKU, and the big
             * record is any other row with that SKU. The join has no condition, so when there is
             * no big row the Big columns are null, and when there are several big rows several
             * results come back and only the first is returned. Each unit is looked up in
             * SCM04_LesseeKey by ProductUnitID. If there is no small record, no rows come back and
             * the method returns null.
             */
            public @Nullable SimpleProductInfo get(String sku)
            {
                String sql = "SELECT\n" +
                                "\tB.TID AS BigId,\n" +
                                "\tB.ProductUnit AS BigUnit,\n" +
                                "\tB.ProductName AS BigName,\n" +
                                "\tS.TID AS SmallId,\n" +
                                "\tS.ProductUnit AS SmallUnit,\n" +
                                "\tS.ProductName AS SmallName\n" +
                                "FROM\n" +
                                "\t(\n" +
                                "\t\tSELECT\n" +
                                "\t\t\tProductName,\n" +
                                "\t\t\tTID,\n" +
                                "\t\t\t(\n" +
                                "\t\t\t\tSELECT\n" +
                                "\t\t\t\t\tvalue\n" +
                                "\t\t\t\tFROM\n" +
                                "\t\t\t\t\tSCM04_LesseeKey AS SCM04\n" +
                                "\t\t\t\tWHERE\n" +
                                "\t\t\t\t\tSCM04. KEY = ProductUnitID\n" +
                                "\t\t\t) AS ProductUnit\n" +
                                "\t\tFROM\n" +
                                "\t\t\t\"MS06_Product\"\n" +
                                "\t\tWHERE\n" +
                                "\t\t\tTID = SKU\n" +
                                "\t\tAND SKU = ?1\n" +
                                "\t) AS S\n" +
                                "LEFT JOIN (\n" +
                                "\tSELECT\n" +
                                "\t\tProductName,\n" +
                                "\t\tTID,\n" +
                                "\t\t(\n" +
                                "\t\t\tSELECT\n" +
                                "\t\t\t\tvalue\n" +
                                "\t\t\tFROM\n" +
                                "\t\t\t\tSCM04_LesseeKey AS SCM04\n" +
                                "\t\t\tWHERE\n" +
                                "\t\t\t\tSCM04. KEY = ProductUnitID\n" +
                                "\t\t) AS ProductUnit\n" +
                                "\tFROM\n" +
                                "\t\t\"MS06_Product\"\n" +
                                "\tWHERE\n" +
                                "\t\tTID != SKU\n" +
                                "\tAND SKU = ?1\n" +
                                ") AS B";
                // The single argument binds to ?1, which both subqueries use.
                List<SimpleProductInfo> returnList = getListByArgs(sql, new String[]{sku});
                if (returnList != null && !returnList.isEmpty())
                {
                    return returnList.get(0);
                }
                else
                {
                    return null;
                }
            }
        }

        /**
         * save treats an empty or whitespace-only ID from these getters as missing packaging and
         * throws.
         */
        public @NonNull String getBigId()
        {
            return getValueNoNull("BigId");
        }
        public @NonNull String getBigName()
        {
            return getValueNoNull("BigName");
        }
        public @NonNull String getBigUnit()
        {
            return getValueNoNull("BigUnit");
        }
        public @NonNull String getSmallId()
        {
            return getValueNoNull("SmallId");
        }
        public @NonNull String getSmallName()
        {
            return getValueNoNull("SmallName");
        }
        public @NonNull String getSmallUnit()
        {
            return getValueNoNull("SmallUnit");
        }
    }
}
