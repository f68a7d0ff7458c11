/*
 * Manages slave-side vehicle-order state under its own data key, running the main MPU order
 * manager's logic first. The MPU manager is looked up through getStateManager, and when it is null
 * each method falls back to the superclass alone. Checks, snapshots, saves and data versions run
 * MPU first, then slave. The online check nests the slave check inside the MPU's continue
 * callback. The saved flag uses a separate "IsHadSavedSlave" key suffix.
 */
package net.fentalio.vsfa.v137v.jml;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderBaseManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderManager_MPU;

public class VehicleOrderManager_TwoModeWithSlave extends VehicleOrderBaseManager_MPU {
    public VehicleOrderManager_TwoModeWithSlave(){
        super("VehicleOrderDataSlave");
    }

    public VehicleOrderManager_TwoModeWithSlave(String workStepId){
        super(workStepId, "VehicleOrderDataSlave");
    }

    @Override
    public String RandomUtils_getFixedUUID(Bundle savedInstanceState, String tid, int iItem) {
        // Offsetting iItem by the work step id's hash gives a different fixed UUID per step for
        // the same tid and item; for example, iItem 2 with hash 100 calls getFixedUUID(tid, 102).
        // A negative hash or int wraparound still gives a repeatable value.
        return RandomUtils.getFixedUUID(tid, iItem + getWorkStepId(savedInstanceState).hashCode());
    }

    @Override
    public List<String> check(Context context, Bundle savedInstanceState) {
        // A non-empty MPU error list returns at once, so the slave's own check runs only when the
        // MPU is absent or reports null or empty.
        VehicleOrderBaseManager_MPU vehicleOrderManager_mpu = getVehicleOrderManager_MPU(context);
        List<String> returnValue = null;
        if(vehicleOrderManager_mpu != null) {
            returnValue = vehicleOrderManager_mpu.check(context, savedInstanceState);
            if (returnValue != null && !returnValue.isEmpty()) {
                return returnValue;
            }
        }
        return super.check(context, savedInstanceState);
    }

    @Override
    public void createSnapshot(Context context, Bundle savedInstanceState, StringBuilder out) {
        // Both managers append to the same builder, MPU text first, then the slave's.
        WorkBaseStateManager stateManager = getVehicleOrderManager_MPU(context);
        if(stateManager != null)
            stateManager.createSnapshot(context, savedInstanceState, out);
        super.createSnapshot(context, savedInstanceState, out);
    }

    @Override
    public boolean getIsHadSaved(String tid) {
        // For tid "A" the key is "AIsHadSavedSlave", and it defaults to false; setIsHadSaved
        // writes the same key.
        return getBoolean(tid + "IsHadSavedSlave", false);
    }

    public final VehicleOrderManager_MPU getVehicleOrderManager_MPU(Context context) {
        return getStateManager(context, VehicleOrderManager_MPU.class);
    }

    @Override
    public void checkIsOkOnline(Context context, Bundle savedInstanceState, boolean isShowingProgressOnRunOnceForNeedBlockingUI, String actionBarText, Runnable onContinueRunnable, Runnable onBreakRunnable) {
        VehicleOrderBaseManager_MPU vehicleOrderManager_mpu = getVehicleOrderManager_MPU(context);
        if(vehicleOrderManager_mpu != null) {
            // The slave online check runs only from the MPU's continue callback; the MPU gets a
            // null break callback, while the caller's callbacks go to the slave check.
            vehicleOrderManager_mpu.checkIsOkOnline(context, savedInstanceState, isShowingProgressOnRunOnceForNeedBlockingUI, actionBarText, ()->{
                super.checkIsOkOnline(context, savedInstanceState, isShowingProgressOnRunOnceForNeedBlockingUI, actionBarText, onContinueRunnable, onBreakRunnable);
            }, null);
            return;
        }
        super.checkIsOkOnline(context, savedInstanceState, isShowingProgressOnRunOnceForNeedBlockingUI, actionBarText, onContinueRunnable, onBreakRunnable);
    }

    @Override
    public Boolean save(Context context, Bundle savedInstanceState) throws Exception {
        VehicleOrderBaseManager_MPU vehicleOrderManager_mpu = getVehicleOrderManager_MPU(context);
        if(vehicleOrderManager_mpu != null) {
            // The MPU result is discarded; if the MPU save throws, the slave save below is never
            // reached.
            vehicleOrderManager_mpu.save(context, savedInstanceState);
        }
        return super.save(context, savedInstanceState);
    }

    @Override
    public Boolean save(Context context, Bundle savedInstanceState, int iSaveDataVer) throws Exception {
        WorkBaseStateManager stateManager = getVehicleOrderManager_MPU(context);
        if (stateManager != null) {
            stateManager.save(context, savedInstanceState, iSaveDataVer);
        }
        return super.save(context, savedInstanceState, iSaveDataVer);
    }

    @Override
    public void saveDataVersion(Context context, Bundle extras, int saveDataVer) throws Exception {
        WorkBaseStateManager stateManager = getVehicleOrderManager_MPU(context);
        // The data version is written for the MPU first, then for the slave, with the same number.
        if(stateManager != null)
            stateManager.saveDataVersion(context, extras, saveDataVer);
        super.saveDataVersion(context, extras, saveDataVer);
    }

    @Override
    public void setIsHadSaved(String tid) {
        putBoolean(tid + "IsHadSavedSlave", true).commit();
    }

    @Override
    public boolean isSlaveDomain() {
        return true;
    }
}
