/*
 * Stores a customer ID and a visit ID in the base state store. On save, it turns the selected
 * exchange data into one MS236 header, TS91 in-detail rows and TS92 out-detail rows. Vehicle
 * warehouse stock counts are loaded first and handed to StockOperationPresentation, then adjusted
 * for each detail row and written back. SimpleProductInfo resolves a product ID to its own row,
 * used as the small unit, and another row sharing its SKU, used as the big unit. Records and
 * upload tasks are written only when some return count is positive, and save returns true on every
 * path that does not throw.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.entity.MS236_ReplaceEntity;
import net.fentalio.vsfa.v104v.work.entity.TS91_ReplaceInDetailEntity;
import net.fentalio.vsfa.v104v.work.entity.TS92_ReplaceOutDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;

public class ExchangeProductManager extends WorkBaseStateManager<ExchangeProductNeedSaveData> {

    private static final String SP_KEY_CUSTOMER_ID = "SP_KEY_CUSTOMER_ID";
    private static final String SP_KEY_VISIT_ID = "SP_KEY_VISIT_ID";

    public ExchangeProductManager() {
        super("ExchangeProduc");
    }

    public ExchangeProductManager(String visitRecordID) {
        super(visitRecordID, "ExchangeProduc");
    }

    public String getCustomerId() {
        return getString(SP_KEY_CUSTOMER_ID, "");
    }

    /**
     * An empty or null ID removes the key instead of storing it, so getCustomerId falls back to
     * the empty default. commit persists the change either way.
     */
    public void setCustomerId(String customerId) {
        if (TextUtils.isEmpty(customerId)) {
            remove(SP_KEY_CUSTOMER_ID);
        } else {
            putString(SP_KEY_CUSTOMER_ID, customerId);
        }
        commit();
    }


    /**
     * Finds the stock entry for a product and status pair, keyed by plain concatenation: product
     * "P1" with status "01" gives "P101". When the pair is missing, it creates a zero-batch-free
     * entry (empty batch) and puts it into the map. Later calls for the same pair therefore return
     * the same instance, which is what lets save collect each touched entry only once.
     */
    private StockEntity getStockEntity(Map<String, StockEntity> outList, String productId, String stockStatus) {
        String key = productId + stockStatus;
        StockEntity stockEntity = outList.get(key);
        if (stockEntity == null) {
            stockEntity = StockEntity.getEntity();
            stockEntity.setProductID(productId);
            stockEntity.setBatch("");
            stockEntity.setStockSatus(stockStatus);
            outList.put(key, stockEntity);
        }
        return stockEntity;
    }

    public String getVisitId() {
        return getString(SP_KEY_VISIT_ID, "");
    }

    /**
     * Same rule as setCustomerId: empty input clears the key, and commit runs in both branches.
     */
    public void setVisitId(String visitId) {
        if (TextUtils.isEmpty(visitId)) {
            remove(SP_KEY_VISIT_ID);
        } else {
            putString(SP_KEY_VISIT_ID, visitId);
        }
        commit();
    }

    @Override
    public Boolean save(Context context, Bundle bundle) throws Exception {
        final String lessId = VSfaConfig.getVehicleWarehouseID(VSfaApplication.getInstance());
        // This map is keyed the same way getStockEntity looks entries up: product ID followed by
        // stock status.
        Map<String, StockEntity> stockEntityMap = new StockEntity.Dao(context).getSaleProductStockCount(lessId);
        // Runs with the counts as loaded, before this exchange changes any of them. It also runs
        // when there is nothing to save.
        StockOperationPresentation.getInstance().saveUnpackData(stockEntityMap);

        ExchangeProductNeedSaveData needSaveData = getNeedSaveData();
        // With no saved data, or an empty selection or mapping, nothing is written and true is
        // returned.
        if (needSaveData != null && !needSaveData.mSelecedIdStatusList.isEmpty() && !needSaveData.mSelecedIdStatusAndReturnIdStatusesMap.isEmpty()) {
            SimpleProductInfo.DAO simpleProductInfoDao = new SimpleProductInfo.DAO(VSfaApplication.getInstance());
            List<TS91_ReplaceInDetailEntity> replaceInDetailEntityList = new ArrayList<>();
            List<TS92_ReplaceOutDetailEntity> replaceOutDetailEntityList = new ArrayList<>();
            // The header's TID links every in-detail and out-detail row built below.
            MS236_ReplaceEntity replaceEntity = MS236_ReplaceEntity.createTableEntity(getCustomerId(), getVisitId());
            for (String idStatus : needSaveData.mSelecedIdStatusList) {
                List<String> iStatuses = needSaveData.mSelecedIdStatusAndReturnIdStatusesMap.get(idStatus);
                if (iStatuses != null && !iStatuses.isEmpty()) {
                    // Each selected key is a product ID followed by a two-character stock status,
                    // so "P1001" splits into "P10" and "01". A key shorter than two characters
                    // would make substring throw.
                    String status = idStatus.substring(idStatus.length() - 2);
                    // Both in-detail rows are created up front so out-detail rows can reference
                    // their TIDs. Each is added to the list only if its summed count ends up
                    // positive.
                    TS91_ReplaceInDetailEntity replaceInDetailEntityOfBigId = TS91_ReplaceInDetailEntity.createTableEntity(replaceEntity.getTID());
                    TS91_ReplaceInDetailEntity replaceInDetailEntityOfSmallId = TS91_ReplaceInDetailEntity.createTableEntity(replaceEntity.getTID());
                    int bigCount = 0;
                    int smallCount = 0;
                    for (String i : iStatuses) {
                        String rStatus = i.substring(i.length() - 2);
                        String rId = i.substring(0, i.length() - 2);
                        // get never returns null; when no product row matches, it returns an empty
                        // entity.
                        SimpleProductInfo simpleProductInfo = simpleProductInfoDao.get(rId);
                        // Counts are keyed by the selected key followed by the return key. A
                        // missing or non-positive count produces no out-detail row and adds
                        // nothing to the sum.
                        Integer tempCount = needSaveData.mSelecedReturnIdStatusAndBigCountMap.get(idStatus + i);
                        if (tempCount != null && tempCount > 0) {
                            // The big in-detail count is the sum over all return products. Big
                            // counts of 2 and 3 give one in-detail row of 5 and two out-detail
                            // rows of 2 and 3.
                            bigCount += tempCount;
                            TS92_ReplaceOutDetailEntity replaceOutDetailEntity = TS92_ReplaceOutDetailEntity.createTableEntity(replaceEntity.getTID(), replaceInDetailEntityOfBigId.getTID());
                            replaceOutDetailEntity.setStockSatus(rStatus);
                            replaceOutDetailEntity.setCount(String.valueOf(tempCount));
                            replaceOutDetailEntity.setProductName(simpleProductInfo.getBigName());
                            replaceOutDetailEntity.setProductID(simpleProductInfo.getBigId());
                            replaceOutDetailEntity.setUnit(simpleProductInfo.getBigUnit());
                            replaceOutDetailEntityList.add(replaceOutDetailEntity);
                        }

                        tempCount = needSaveData.mSelecedReturnIdStatusAndSmallCountMap.get(idStatus + i);
                        if (tempCount != null && tempCount > 0) {
                            smallCount += tempCount;

                            TS92_ReplaceOutDetailEntity replaceOutDetailEntity = TS92_ReplaceOutDetailEntity.createTableEntity(replaceEntity.getTID(), replaceInDetailEntityOfSmallId.getTID());
                            replaceOutDetailEntity.setStockSatus(rStatus);
                            replaceOutDetailEntity.setCount(String.valueOf(tempCount));
                            replaceOutDetailEntity.setProductName(simpleProductInfo.getSmallName());
                            replaceOutDetailEntity.setProductID(simpleProductInfo.getSmallId());
                            replaceOutDetailEntity.setUnit(simpleProductInfo.getSmallUnit());
                            replaceOutDetailEntityList.add(replaceOutDetailEntity);
                        }
                    }
                    // The in-detail rows describe the selected product itself, so its own small
                    // and big rows are looked up here, separately from the return products.
                    SimpleProductInfo simpleProductInfo = simpleProductInfoDao.get(idStatus.substring(0, idStatus.length() - 2));
                    if (bigCount > 0) {
                        replaceInDetailEntityOfBigId.setCount(String.valueOf(bigCount));
                        replaceInDetailEntityOfBigId.setStockSatus(status);
                        replaceInDetailEntityOfBigId.setProductName(simpleProductInfo.getBigName());
                        replaceInDetailEntityOfBigId.setProductID(simpleProductInfo.getBigId());
                        replaceInDetailEntityOfBigId.setUnit(simpleProductInfo.getBigUnit());
                        replaceInDetailEntityList.add(replaceInDetailEntityOfBigId);
                    }
                    if (smallCount > 0) {
                        replaceInDetailEntityOfSmallId.setCount(String.valueOf(smallCount));
                        replaceInDetailEntityOfSmallId.setStockSatus(status);
                        replaceInDetailEntityOfSmallId.setProductName(simpleProductInfo.getSmallName());
                        replaceInDetailEntityOfSmallId.setProductID(simpleProductInfo.getSmallId());
                        replaceInDetailEntityOfSmallId.setUnit(simpleProductInfo.getSmallUnit());
                        replaceInDetailEntityList.add(replaceInDetailEntityOfSmallId);
                    }
                }
            }
            // Every out-detail row adds a positive count to an in-detail sum, and every in-detail
            // row needs such a sum. The two lists are therefore either both empty or both filled.
            if (!replaceInDetailEntityList.isEmpty() && !replaceOutDetailEntityList.isEmpty()) {
                new MS236_ReplaceEntity.DAO(context).save(replaceEntity);
                new TS91_ReplaceInDetailEntity.DAO(context).save(replaceInDetailEntityList);
                new TS92_ReplaceOutDetailEntity.DAO(context).save(replaceOutDetailEntityList);


                ArrayList<StockEntity> stockEntityArrayList = new ArrayList<>(replaceInDetailEntityList.size());
                // Out-detail rows lower the stock of their product and status, and in-detail rows
                // below raise it. A stock of 10 with out-detail rows of 3 and 2 for the same pair
                // ends at 5.
                for (TS92_ReplaceOutDetailEntity replaceOutDetailEntity : replaceOutDetailEntityList) {
                    StockEntity stockEntity = getStockEntity(stockEntityMap, replaceOutDetailEntity.getProductID(), replaceOutDetailEntity.getStockSatus());
                    // getStockEntity returns the same instance for a repeated pair, so this check
                    // keeps each touched entry once in the list that gets saved.
                    if (!stockEntityArrayList.contains(stockEntity)) {
                        stockEntityArrayList.add(stockEntity);
                    }
                    // A count that obj2int cannot read is taken as 0 on both sides before
                    // subtracting.
                    stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(), 0) - Utils.obj2int(replaceOutDetailEntity.getCount(), 0)));
                }

                for (TS91_ReplaceInDetailEntity replaceInDetailEntity : replaceInDetailEntityList) {
                    StockEntity stockEntity = getStockEntity(stockEntityMap, replaceInDetailEntity.getProductID(), replaceInDetailEntity.getStockSatus());
                    if (!stockEntityArrayList.contains(stockEntity)) {
                        stockEntityArrayList.add(stockEntity);
                    }
                    stockEntity.setCount(NumberUtils.getInt(Utils.obj2int(stockEntity.getCount(), 0) + Utils.obj2int(replaceInDetailEntity.getCount(), 0)));
                }
                // Only entries touched by this exchange are written; the rest of the loaded map is
                // left as it was.
                new StockEntity.Dao(context).save(stockEntityArrayList);

                // The header is queued for upload by its TID, and the two detail lists by their
                // TID column, all under the visit record ID read from the bundle.
                SyncTaskManager.createUploadData(context, getVisitRecordID(bundle), "MS236_Replace", replaceEntity.getTID());
                SyncTaskManager.createUploadData(context, getVisitRecordID(bundle), "TS91_ReplaceInDetail", "TID", replaceInDetailEntityList);
                SyncTaskManager.createUploadData(context, getVisitRecordID(bundle), "TS92_ReplaceOutDetail", "TID", replaceOutDetailEntityList);
                return true;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Row read from the query in DAO.get; each getter reads one column alias from that query.
     */
    public static class SimpleProductInfo extends BaseEntity {
        @NonNull
        public String getBigId() {
            return getValueNoNull("BigId");
        }

        @NonNull
        public String getBigName() {
            return getValueNoNull("BigName");
        }

        @NonNull
        public String getBigUnit() {
            return getValueNoNull("BigUnit");
        }

        @NonNull
        public String getSmallId() {
            return getValueNoNull("SmallId");
        }

        @NonNull
        public String getSmallName() {
            return getValueNoNull("SmallName");
        }

        @NonNull
        public String getSmallUnit() {
            return getValueNoNull("SmallUnit");
        }

        public static class DAO extends BaseEntityDao<SimpleProductInfo> {

            public DAO(Context context) {
                super(context);
            }

            /**
             * S is the product row whose TID equals its SKU and equals the given ID. B holds the
             * other rows with that SKU. Both resolve their unit text through SCM04_LesseeKey. The
             * LEFT JOIN has no ON condition, so an ID with no second row still yields one row with
             * empty big columns. When several rows come back, only the first is used, and no row
             * gives a new empty entity.
             */
            @NonNull
            public SimpleProductInfo get(String id) {
                List<SimpleProductInfo> list = getListByArgs("SELECT\n" +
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
                        ") AS B", new String[]{id});
                return list == null || list.isEmpty() ? new SimpleProductInfo() : list.get(0);
            }
        }
    }
}
