/*
 * Turns the stock report state kept by the fragment into MS235 stock records, stores them locally
 * and queues them for upload. save reads the saved state and writes one record per report row for
 * its small unit, plus a second record when the row also has a big unit. It then saves the whole
 * list through the DAO and hands the same list to the sync task manager under the current visit
 * record. All records from one call share a batch string and report time.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.Context;
import android.os.Bundle;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager_NeedSaveData;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class ReportProductStockManager extends WorkBaseStateManager_NeedSaveData<ReportProductStockNeedSaveData>
{
    //region 构造函数
    public ReportProductStockManager()
    {
        this("NoWorkTemplateId");
    }

    /**
     * The second super argument names this manager; the no-argument constructor supplies the
     * placeholder template ID.
     */
    public ReportProductStockManager(String workTemplateID)
    {
        super(workTemplateID, "ReportProductStockManager");
    }

    //endregion

    @Override
    public Boolean save(Context context, Bundle extra) throws Exception
    {
        // Returns false and writes nothing when there is no saved state or no rows; true means the
        // records were stored and queued. Exceptions from the DAO propagate, and since the local
        // save runs first, a failing save queues nothing.
        ReportProductStockNeedSaveData needSaveData=getNeedSaveData();
        if(needSaveData==null||needSaveData.ReportStockProducts.isEmpty())
        {
            return false;
        }
        else {
            // Read once before the loop, so every record of this report shares the same
            // month-day-hour-minute-second batch and the same report date.
            String strBatch = VSfaInnerClock.getCurrentDateTime("MMddHHmmss");
            String reportDate = VSfaInnerClock.getCurrentDateTime4DB();
            List<MS235_ReportStockEntity> ms235Report=new ArrayList<>();

            // Example: three rows where only one has a big product ID produce four records.
            for(ReportStockProduct reportStockProduct:needSaveData.ReportStockProducts)
            {
                //存入小产品
                MS235_ReportStockEntity ms235_reportStockEntity= new MS235_ReportStockEntity();
                // Each record gets its own random UUID, which is also the key column named when
                // queuing the upload.
                ms235_reportStockEntity.setTID(RandomUtils.getRrandomUUID());
                ms235_reportStockEntity.setIsDelete("0");
                ms235_reportStockEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                ms235_reportStockEntity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
                ms235_reportStockEntity.setCustomerId(needSaveData.CustomerId);
                ms235_reportStockEntity.setCustomerName(needSaveData.CustomerName);
                ms235_reportStockEntity.setRptType("01");//01上报该门店库存
                ms235_reportStockEntity.setBatch(strBatch);//int 上报批次，一次一个唯一批次的标识，提交后台系统时产生
                ms235_reportStockEntity.setReportDate(reportDate);
                ms235_reportStockEntity.setReportDateTime(reportDate);
                ms235_reportStockEntity.setUseTypeKey(reportStockProduct.getUseTypeKey());
                ms235_reportStockEntity.setProductStatusKey(reportStockProduct.getProductStatusKey());
                ms235_reportStockEntity.setProductStatusName(reportStockProduct.getProductStatusName());
                ms235_reportStockEntity.setSku(reportStockProduct.getProductIDSmall());//char 实际的门店SKU号
                ms235_reportStockEntity.setPrice(reportStockProduct.getProductPriceSmall());//money 商品当前价格
                ms235_reportStockEntity.setProductId(reportStockProduct.getProductIDSmall());//char 商品ID
                ms235_reportStockEntity.setProductName(reportStockProduct.getProductNameSmall());//char 商品名称
                ms235_reportStockEntity.setProductUnitName(reportStockProduct.getProductUnitNameSmall());//char 单位名称
                // Counts are held as text in the row and converted with NumberUtils.getInt only
                // here.
                ms235_reportStockEntity.setProductCount(NumberUtils.getInt(reportStockProduct.getProductCountSmall()));//int 实际门店上报数量
                ms235Report.add(ms235_reportStockEntity);

                // A blank big product ID means the product has no big unit, so only the small-unit
                // record is written.
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(reportStockProduct.getProductIDBig())){
                    //存入大产品
                    MS235_ReportStockEntity ms235_reportStockEntity1= new MS235_ReportStockEntity();
                    ms235_reportStockEntity1.setTID(RandomUtils.getRrandomUUID());
                    ms235_reportStockEntity1.setIsDelete("0");
                    ms235_reportStockEntity1.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                    ms235_reportStockEntity1.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
                    ms235_reportStockEntity1.setCustomerId(needSaveData.CustomerId);
                    ms235_reportStockEntity1.setCustomerName(needSaveData.CustomerName);
                    ms235_reportStockEntity1.setRptType("01");//01上报该门店库存
                    ms235_reportStockEntity1.setBatch(strBatch);//int 上报批次，一次一个唯一批次的标识，提交后台系统时产生
                    ms235_reportStockEntity1.setReportDate(reportDate);
                    ms235_reportStockEntity1.setReportDateTime(reportDate);
                    ms235_reportStockEntity1.setUseTypeKey(reportStockProduct.getUseTypeKey());
                    ms235_reportStockEntity1.setProductStatusKey(reportStockProduct.getProductStatusKey());
                    ms235_reportStockEntity1.setProductStatusName(reportStockProduct.getProductStatusName());
                    // The big-unit record keeps the small product ID as its SKU, so both records
                    // of a row share one SKU and differ by product ID, price, name, unit and
                    // count.
                    ms235_reportStockEntity1.setSku(reportStockProduct.getProductIDSmall());//char 实际的门店SKU号
                    ms235_reportStockEntity1.setPrice(reportStockProduct.getProductPriceBig());//money 商品当前价格
                    ms235_reportStockEntity1.setProductId(reportStockProduct.getProductIDBig());//char 商品ID
                    ms235_reportStockEntity1.setProductName(reportStockProduct.getProductNameBig());//char 商品名称
                    ms235_reportStockEntity1.setProductUnitName(reportStockProduct.getProductUnitNameBig());//char 单位名称
                    ms235_reportStockEntity1.setProductCount(NumberUtils.getInt(reportStockProduct.getProductCountBig()));//int 实际门店上报数量
                    ms235Report.add(ms235_reportStockEntity1);
                }
            }
            // The same entity list is stored locally first and then used for the upload.
            new MS235_ReportStockEntity.DAO(context).save(ms235Report);

            // The upload is tied to the visit record ID taken from the extra bundle and names the
            // MS235_ReportStock table with TID as its key.
            SyncTaskManager.createUploadData(getVisitRecordID(extra), "MS235_ReportStock", "TID", ms235Report);

            return true;
        }
    }
}
