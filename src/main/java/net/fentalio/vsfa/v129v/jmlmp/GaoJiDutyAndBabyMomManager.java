/*
 * Duty-based switches and the online customer fetch used by the person-and-route customer picker.
 * isEnable and isBabyMom check whether the current duty ID appears in the lessee lists
 * "BlockParttimeDutys" and "BlockBMDutys". getListOnline calls the
 * "BaseData.Customer.BlockParttimeCus" interface with a progress dialog and hands the result to
 * the caller.
 */
package net.fentalio.vsfa.v129v.jmlmp;

import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.Runnable1;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class GaoJiDutyAndBabyMomManager {
    public static final String TAG = "高级小老板与宝妈";

    public static boolean isEnable() {
        return CM01_LesseeCM.getListOnlyFromMainServer("BlockParttimeDutys").contains(VSfaConfig.getCurrentDutyId());
    }

    public static boolean isBabyMom() {
        return CM01_LesseeCM.getListOnlyFromMainServer("BlockBMDutys").contains(VSfaConfig.getCurrentDutyId());
    }

    /**
     * The callback receives null on the first listener path and the downloaded customer list on
     * the success path, so callers must handle null.
     */
    public static void getListOnline(BaseActivity owner, Runnable1<List<CustomerEntity>> onFinallyRunnable) {
        new AsyncGetInterface<>(
                owner
                , "BaseData.Customer.BlockParttimeCus"
                , InterfaceDownCustomer.getOnAsyncGetInterfaceCompletedListener(owner
                , () -> onFinallyRunnable.run(null)
                , (customerList, resultObjects) -> onFinallyRunnable.run(customerList))
                , InterfaceDownCustomer.SearchResponseChild.class)
                .setDialogMessage("获取兼管列表中").execute();
    }
}
