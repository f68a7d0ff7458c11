/*
 * Sell-state manager for the slave domain that also drives the master domain's sell manager for
 * the same Context. Its own state is stored under SellDataSlave. Each overridden operation first
 * calls the master manager found by getSellManager_MPU, skipping it when null, then runs its own
 * base logic on the slave data.
 */
package net.fentalio.vsfa.v137v.jml;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v104v.work.sell.SellManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class SellManager_TwoModeWithSlave extends SellManager_MPU
{
    /**
     * Both constructors fix the storage name to SellDataSlave; the key goes to the base class and
     * may be null.
     */
    public SellManager_TwoModeWithSlave(){
        super(null, "SellDataSlave");
    }

    public SellManager_TwoModeWithSlave(String key){
        super(key, "SellDataSlave");
    }

    @Override
    public boolean isSlaveDomain() {
        return true;
    }

    @Override
    public int getFixedUUIDIndexOffset() {
        // Fixed UUID index offset this slave manager reports to its base class.
        return 100_000;
    }

    @Override
    public void onRebuildUseCount(Context context,
                                  Bundle stateData,
                                  StockOperationPresentation_MPU salesVanStockData,
                                  StockOperationPresentation_MPU slaveSalesVanStockData) {
        // Master use counts are rebuilt from the master stock, and the slave's from the slave
        // stock passed as the base's primary argument; each call passes null as the second stock.
        SellManager_MPU sellManager_mpu = getSellManager_MPU(context);
        if(sellManager_mpu != null)
            sellManager_mpu.onRebuildUseCount(context, stateData, salesVanStockData, null);
        if(slaveSalesVanStockData != null)
            super.onRebuildUseCount(context, stateData, slaveSalesVanStockData, null);
        LogEx.i("SellManager_TwoModeWithSlave", "onRebuildUseCount","主域=", sellManager_mpu != null, "弱从=", slaveSalesVanStockData != null);
    }

    @Override
    public void saveDataVersion(Context context, Bundle stateData, int dataVersion) throws Exception {
        SellManager_MPU sellManager_mpu = getSellManager_MPU(context);
        if(sellManager_mpu != null)
            sellManager_mpu.saveDataVersion(context, stateData, dataVersion);
        super.saveDataVersion(context, stateData, dataVersion);
    }


    @Override
    public Boolean save(Context context, Bundle stateData, int sellTotalCount) throws Exception {
        SellManager_MPU sellManager_mpu = getSellManager_MPU(context);
        // The master's result is discarded and the return value comes from the slave save alone;
        // an exception from the master save aborts before the slave is saved.
        if(sellManager_mpu != null)
            sellManager_mpu.save(context, stateData, sellTotalCount);
        return super.save(context, stateData, sellTotalCount);
    }

    @Override
    public Boolean save(Context context, Bundle stateData) throws Exception {
        SellManager_MPU sellManager_mpu = getSellManager_MPU(context);
        if(sellManager_mpu != null)
            sellManager_mpu.save(context, stateData);
        return super.save(context, stateData);
    }



    @Override
    public List<String> check(Context context, Bundle stateData) {
        SellManager_MPU sellManager_mpu = getSellManager_MPU(context);
        // Master errors take precedence: if any exist they are returned and the slave checks are
        // skipped. Slave checks run only when the master has no errors or is absent.
        if(sellManager_mpu!=null){
            List<String> errorMessages = sellManager_mpu.check(context, stateData);
            if(errorMessages != null && !errorMessages.isEmpty())
                return errorMessages;
        }
        return super.check(context, stateData);
    }

    @Override
    public void createSnapshot(Context context, Bundle stateData, StringBuilder userLogInfo) {
        SellManager_MPU sellManager_mpu = getSellManager_MPU(context);
        if(sellManager_mpu != null)
            sellManager_mpu.createSnapshot(context, stateData, userLogInfo);
        super.createSnapshot(context, stateData, userLogInfo);
    }

    /**
     * Looks up the master manager registered for this Context; when it is null, every caller in
     * this class skips the master step.
     */
    public final SellManager_MPU getSellManager_MPU(Context context) {
        return getStateManager(context, SellManager_MPU.class);
    }

    public void setIsHadSaved(String workTemplateID) {
        // The flag key is the template ID plus IsHadSavedSlave (e.g. T1 gives T1IsHadSavedSlave),
        // written with commit.
        this.putBoolean(workTemplateID+"IsHadSavedSlave", true).commit();
    }

    public boolean getIsHadSaved(String workTemplateID) {
        // Defaults to false when the flag was never set for that template.
        return this.getBoolean(workTemplateID+"IsHadSavedSlave", false);
    }
}
