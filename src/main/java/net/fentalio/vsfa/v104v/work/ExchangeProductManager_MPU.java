/*
 * Stores a customer ID and a visit ID in the base state store and, on save, builds one MS236
 * header plus TS91 and TS92 rows from counts entered per package unit. Each selected product gets
 * one in-detail row per unit, keyed by package level. Each return unit with a positive count adds
 * to the in-detail row at the same level and produces its own out-detail row. The header and both
 * lists are saved and queued for upload only when both lists are non-empty. No stock counts are
 * changed here, and true is returned on every path that does not throw.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.entity.MS236_ReplaceEntity;
import net.fentalio.vsfa.v104v.work.entity.TS91_ReplaceInDetailEntity;
import net.fentalio.vsfa.v104v.work.entity.TS92_ReplaceOutDetailEntity;

public class ExchangeProductManager_MPU extends WorkBaseStateManager<ExchangeProductNeedSaveData_MPU> {
    private static final String SP_KEY_CUSTOMER_ID = "SP_KEY_CUSTOMER_ID";
    private static final String SP_KEY_VISIT_ID = "SP_KEY_VISIT_ID";

    public ExchangeProductManager_MPU() {
        super("ExchangeProduc");
    }

    public ExchangeProductManager_MPU(String visitRecordID) {
        super(visitRecordID, "ExchangeProduc");
    }

    public String getCustomerId() {
        return getString(SP_KEY_CUSTOMER_ID, "");
    }

    /**
     * Empty input removes the stored key so the getter's empty default applies; commit runs either
     * way.
     */
    public void setCustomerId(String customerId) {
        if (TextUtils.isEmpty(customerId)) {
            remove(SP_KEY_CUSTOMER_ID);
        } else {
            putString(SP_KEY_CUSTOMER_ID, customerId);
        }
        commit();
    }


    public String getVisitId() {
        return getString(SP_KEY_VISIT_ID, "");
    }

    /**
     * Same clear-or-store rule as setCustomerId.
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
        ExchangeProductNeedSaveData_MPU needSaveData = getNeedSaveData();
        // Missing data or an empty selection skips all writes and still returns true.
        if (needSaveData != null && !needSaveData.mSelecedIdStatusList.isEmpty() && !needSaveData.mSelecedIdStatusAndReturnIdStatusesMap.isEmpty()) {
            List<TS91_ReplaceInDetailEntity> replaceInDetailEntityList = new ArrayList<>();
            List<TS92_ReplaceOutDetailEntity> replaceOutDetailEntityList = new ArrayList<>();
            MS236_ReplaceEntity replaceEntity = MS236_ReplaceEntity.createTableEntity(getCustomerId(), getVisitId());
            ProductUnitEntity.Dao productUnitEntityDao = new ProductUnitEntity.Dao();
            for (String idStatus : needSaveData.mSelecedIdStatusList) {
                List<String> iStatuses = needSaveData.mSelecedIdStatusAndReturnIdStatusesMap.get(idStatus);
                if (iStatuses != null && !iStatuses.isEmpty()) {
                    // The last two characters are the stock status and the rest is the product ID:
                    // "A1001" gives "A10" and "01".
                    String status = idStatus.substring(idStatus.length() - 2);
                    String id = idStatus.substring(0, idStatus.length() - 2);
                    List<ProductUnitEntity> productUnitEntityList = productUnitEntityDao.getUnitList(id);
                    // Keyed by package level. If two units share a level, the later row replaces
                    // the earlier one here, but both stay in the saved list.
                    SparseArray<TS91_ReplaceInDetailEntity> replaceInDetailEntitySparseArray = new SparseArray<>();
                    for (ProductUnitEntity productUnitEntity : productUnitEntityList) {
                        TS91_ReplaceInDetailEntity replaceInDetailEntity = TS91_ReplaceInDetailEntity.createTableEntity(replaceEntity.getTID());
                        replaceInDetailEntity.setStockSatus(status);
                        replaceInDetailEntity.setProductName(productUnitEntity.getProductName());
                        replaceInDetailEntity.setProductID(productUnitEntity.getProductID());
                        replaceInDetailEntity.setUnit(productUnitEntity.getUnit());
                        replaceInDetailEntitySparseArray.put(productUnitEntity.getPackageLevelAsInt(), replaceInDetailEntity);
                        // Each unit's row joins the list at once, before any count is known, so
                        // units without matching return counts are saved without a count set.
                        replaceInDetailEntityList.add(replaceInDetailEntity);
                    }

                    for (String i : iStatuses) {
                        String rStatus = i.substring(i.length() - 2);
                        String rId = i.substring(0, i.length() - 2);
                        productUnitEntityList = productUnitEntityDao.getUnitList(rId);
                        for (ProductUnitEntity productUnitEntity : productUnitEntityList) {
                            // The key is the selected key, then the return key, then the return
                            // unit's product ID, for example "A1001" + "B2002" + "B20-CASE".
                            Integer tempCount = needSaveData.mSelecedReturnIdStatusUnitIdAndCountMap.get(idStatus + i + productUnitEntity.getProductID());
                            if (tempCount != null && tempCount > 0) {
                                // Return units are matched to the selected product's row of the
                                // same package level. With no such level, the count is skipped and
                                // no out-detail row is made.
                                TS91_ReplaceInDetailEntity replaceInDetailEntity = replaceInDetailEntitySparseArray.get(productUnitEntity.getPackageLevelAsInt());
                                if (replaceInDetailEntity == null) {
                                    continue;
                                }
                                // Counts from several return products add up on one in-detail row:
                                // an unset count reads as 0, so 0 + 4 then 4 + 2 gives 6.
                                replaceInDetailEntity.setCount(NumberUtils.getInt(Utils.obj2int(replaceInDetailEntity.getCount(), 0) + tempCount));

                                TS92_ReplaceOutDetailEntity replaceOutDetailEntity = TS92_ReplaceOutDetailEntity.createTableEntity(replaceEntity.getTID(), replaceInDetailEntity.getTID());
                                replaceOutDetailEntity.setStockSatus(rStatus);
                                replaceOutDetailEntity.setCount(String.valueOf(tempCount));
                                replaceOutDetailEntity.setProductName(productUnitEntity.getProductName());
                                replaceOutDetailEntity.setProductID(productUnitEntity.getProductID());
                                replaceOutDetailEntity.setUnit(productUnitEntity.getUnit());
                                replaceOutDetailEntityList.add(replaceOutDetailEntity);
                            }
                        }
                    }
                }
            }
            // The in-detail list is filled whenever the selected product has any unit. Records are
            // written only when at least one counted out-detail row exists as well.
            if (!replaceInDetailEntityList.isEmpty() && !replaceOutDetailEntityList.isEmpty()) {
                new MS236_ReplaceEntity.DAO(context).save(replaceEntity);
                new TS91_ReplaceInDetailEntity.DAO(context).save(replaceInDetailEntityList);
                new TS92_ReplaceOutDetailEntity.DAO(context).save(replaceOutDetailEntityList);
                // The header is queued by its TID and both detail lists by their TID column, under
                // the visit record ID taken from the bundle.
                SyncTaskManager.createUploadData(getVisitRecordID(bundle), "MS236_Replace", replaceEntity.getTID());
                SyncTaskManager.createUploadData(getVisitRecordID(bundle), "TS91_ReplaceInDetail", "TID", replaceInDetailEntityList);
                SyncTaskManager.createUploadData(getVisitRecordID(bundle), "TS92_ReplaceOutDetail", "TID", replaceOutDetailEntityList);
            }
        }
        return true;
    }

}
