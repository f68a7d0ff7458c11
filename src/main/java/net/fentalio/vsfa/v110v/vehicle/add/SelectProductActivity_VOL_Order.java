/*
 * Product picker for orders whose default status filters, status labels, stock-info flag and row
 * adapter all switch on one lazily read VOL setting; when it is off, each override falls back to
 * the parent. The static starter builds the launch intent, points it at this class and starts it
 * for a result from a fragment.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.content.ComponentName;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

import net.fentalio.vsfa.v001v.common.WorkSuperBaseFragment;
import net.fentalio.vsfa.v104v.work.order.OrderVOLPriceManager;
import net.fentalio.vsfa.v104v.work.order.OrderVOLStockStatusHelper;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouManager;

public class SelectProductActivity_VOL_Order extends SelectProductActivity {

    private Boolean isComeFromVOLMode = null;

    public static void startWithCouldSelectPIdList(WorkSuperBaseFragment<?> fragment, String productBelongKeyList, @Nullable List<String> couldSelectPIdList, @Nullable List<String> selectedPIds, boolean showAllProductBelg, @Nullable String fromType) {
        // Mode 4 is used when every product belonging should be shown and 3 otherwise; the value
        // goes to the parent's intent builder.
        int mode = showAllProductBelg ? 4 : 3;
        Intent startIntent = getStartIntent(fragment.getContext(), productBelongKeyList, couldSelectPIdList, selectedPIds, mode, fromType);
        // Setting the component makes the intent open this subclass.
        startIntent.setComponent(new ComponentName(fragment.requireContext(), SelectProductActivity_VOL_Order.class));
        WoShouManager.initStartSelectProductActivityIntent(fragment, startIntent);
        fragment.startActivityForResult(startIntent, INTENT_ADD_PRODUCT);
    }


    @NonNull
    @Override
    protected List<String> getDefaultFilterStatusList() {
        if (isComeFromVOLMode()) {
            // In VOL mode the default status filter is this fixed list of four codes;
            // Arrays.asList gives a fixed-size list, so callers cannot add to it.
            return Arrays.asList(
                    "01",
                    "02",
                    "03",
                    "04"
            );
        }
        return super.getDefaultFilterStatusList();
    }

    @Override
    protected CharSequence getStockStatusDisplayName(String statusType) {
        return isComeFromVOLMode() ? OrderVOLStockStatusHelper.getNewStockStatusDisplayName(statusType) : super.getStockStatusDisplayName(statusType);
    }

    @Override
    protected boolean initData_isHadStockInfo() {
        return isComeFromVOLMode();
    }

    @Override
    protected SelectProductAdapter initView_getSelectProductAdapter() {
        if (isComeFromVOLMode()) {
            return new SelectProductAdapter_VOL_Order(this, mProductEntities, getItemType(), isShowPromotion());
        }
        return super.initView_getSelectProductAdapter();
    }

    private boolean isComeFromVOLMode() {
        // A null Boolean means the setting has not been read yet; it is read on first use and then
        // kept, so later changes do not affect this activity instance.
        if (isComeFromVOLMode == null) {
            this.isComeFromVOLMode = OrderVOLPriceManager.isEnable();
        }
        return isComeFromVOLMode;
    }


}
