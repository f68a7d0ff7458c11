/*
 * Exposes native calls to the promotion H5 page. JavaScript can change or read stock counts
 * through the instance returned by StockOperationPresentation_MPU.getInstance(), and it can store
 * or fetch saved JSON per module and product group, which subclasses implement. Opening a new page
 * builds an intent for PromotionH5WebActivity carrying the subclass's work template ID. That page
 * is started for a result under PromotionH5Manager.REQUEST_CODE so the caller can pick up its
 * answer.
 */
package net.fentalio.vsfa.v132v.promotion.h5;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.annotation.WorkerThread;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public abstract class PromotionH5JavascriptBridge extends WebJavascriptBridge {
    public PromotionH5JavascriptBridge(final AvoidOnActivityResultStarter activityResultStarter, final WebLayout webLayout) {
        super(activityResultStarter, webLayout);
    }

    /**
     * Supplies the ID that open_newIntent puts into the new page's intent.
     */
    public abstract String getWorkTemplateId();

    @JavascriptInterface
    @WorkerThread
    public boolean changeStockUseCount(String productId, String spec,
                                       String batchNumber, int count, int originalUseCount) {
        return StockOperationPresentation_MPU.getInstance().changeUseCount(
                productId, spec, batchNumber, count, originalUseCount);
    }

    @JavascriptInterface
    @WorkerThread
    public int getStockCount(String productId, String spec, String batchNumber) {
        return StockOperationPresentation_MPU.getInstance().getCount(productId, spec, batchNumber);
    }

    /**
     * Subclasses decide where the JSON for a module code and product group is kept.
     */
    @JavascriptInterface
    @WorkerThread
    public abstract void setNeedSaveDataJson(String moduleCode, String productBelongKey, String json);

    @JavascriptInterface
    @WorkerThread
    public abstract String getNeedSaveDataJson(String moduleCode, String productBelongKey);

    @Override
    protected Intent open_newIntent() {
        Intent intent =  new Intent(getContext(), PromotionH5WebActivity.class);
        intent.putExtra(PromotionH5WebActivity.KEY_STR_WORK_TEMPLATE_ID, getWorkTemplateId());
        return intent;
    }

    @Override
    protected void open_startActivity(final Intent intent) {
        mActivityResultStarter.startActivityForResult(intent, PromotionH5Manager.REQUEST_CODE);
    }
}
