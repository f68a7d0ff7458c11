/*
 * Keeps one process-wide counter of sell big counts, where -1 means nothing has been collected. In
 * that case getBigCount falls back to the count stored in the fragment's SellManager_MPU. Call
 * resetBigCount before addBigCount: reset, add 3, add 2 gives 5.
 */
package net.fentalio.vsfa.v129v.jmlmp;

import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.WorkSuperBaseFragment;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS320_BlockEntity;
import net.fentalio.vsfa.v104v.work.sell.SellManager_MPU;

public class MenDianLingManager {
    private static int mBigCount = -1;

    public static void resetBigCount(){
        mBigCount = 0;
    }
    public static void addBigCount(int bigCount){
        mBigCount += bigCount;
    }

    public static int getBigCount(WorkSuperBaseFragment<?> sourceFragment) {
        if(mBigCount !=-1) return mBigCount;
        return sourceFragment.getStateManager(SellManager_MPU.class).getSellBigCount();
    }

    public static void saveBigCount(SellManager_MPU state) {
        state.setSellBigCount(mBigCount);
    }

    /**
     * True only when both the dealer check and the lessee setting are true.
     */
    public static boolean isEnable() {
        return MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP()
                && (CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("MenDianLingSellBigCountLimit", BuildConfig.IS_DEV_FOR_JMLMP));
    }
}
