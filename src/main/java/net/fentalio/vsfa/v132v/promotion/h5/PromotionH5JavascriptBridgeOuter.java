/*
 * Stores and reads the H5 page's saved JSON by routing on module code: Order goes to a vehicle
 * order manager and Sell to a sell manager. Each manager is created on first use with this
 * bridge's work template ID and then reused. Both directions build the storage key by
 * concatenating the module code and the product group key.
 */
package net.fentalio.vsfa.v132v.promotion.h5;

import android.webkit.JavascriptInterface;

import androidx.annotation.WorkerThread;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v104v.work.sell.SellManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderManager_MPU;

public class PromotionH5JavascriptBridgeOuter extends PromotionH5JavascriptBridge {
    private final String mWorkTemplateId;
    private SellManager_MPU mSellManager;
    private VehicleOrderManager_MPU mVehicleOrderManager;

    public PromotionH5JavascriptBridgeOuter(final AvoidOnActivityResultStarter activityResultStarter, final WebLayout webLayout, final String workTemplateId) {
        super(activityResultStarter, webLayout);
        this.mWorkTemplateId = workTemplateId;
    }

    @Override
    public String getWorkTemplateId() {
        return mWorkTemplateId;
    }

    @JavascriptInterface
    @WorkerThread
    @Override
    public void setNeedSaveDataJson(String moduleCode, String productBelongKey, String json) {
        // Any module code other than Order or Sell is ignored. For Order with product group key
        // P1, the JSON is stored under OrderP1.
        if (PromotionH5Manager.MODULE_CODE_OF_ORDER.equals(moduleCode))
            getVehicleOrderManager().setPromotionH5SavedDataJson(moduleCode + productBelongKey, json);
        if (PromotionH5Manager.MODULE_CODE_OF_SELL.equals(moduleCode))
            getSellManager().setPromotionH5SavedDataJson(moduleCode + productBelongKey, json);
    }

    @JavascriptInterface
    @WorkerThread
    @Override
    public String getNeedSaveDataJson(String moduleCode, String productBelongKey) {
        if (PromotionH5Manager.MODULE_CODE_OF_ORDER.equals(moduleCode))
            return getVehicleOrderManager().getPromotionH5SavedDataJson(moduleCode + productBelongKey);
        if (PromotionH5Manager.MODULE_CODE_OF_SELL.equals(moduleCode))
            return getSellManager().getPromotionH5SavedDataJson(moduleCode + productBelongKey);
        // Reached when the module code matches neither Order nor Sell, so the page gets null.
        return null;
    }

    /**
     * Creates the sell manager lazily, so a bridge used only for orders never builds one.
     */
    public SellManager_MPU getSellManager() {
        if (mSellManager == null) {
            mSellManager = new SellManager_MPU(getWorkTemplateId());
        }
        return mSellManager;
    }

    public VehicleOrderManager_MPU getVehicleOrderManager() {
        if (mVehicleOrderManager == null) {
            mVehicleOrderManager = new VehicleOrderManager_MPU(getWorkTemplateId());
        }
        return mVehicleOrderManager;
    }
}
