/*
 * Product picker for purchase stock-in. It reuses the multi-unit selection activity but supplies
 * PurchaseAndStockInSelectProductAdapter. Price info comes from the static PID_AND_PRICE_INFO_MAP,
 * which the caller sets before launch and which is cleared on destroy. When immediate editing is
 * enabled, the chosen use-type models are read from the start intent into the adapter and written
 * back into the result intent on save.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.content.Intent;
import android.os.Bundle;

import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity_MPU_Normal;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductAdapter_MPU_Base;

public class PurchaseAndStockInSelectProductActivity extends SelectProductActivity_MPU_Normal
{
    /**
     * Boolean extra that defaults to false, so price lines stay hidden unless the caller sets it.
     */
    public static final String INTENT_KEY_BOL_SHOW_PRICE_INFO = "ShowPriceInfo";

    /**
     * Static handoff of a Bundle of ProductPriceInfo parcelables keyed by product ID. It is read
     * only when the adapter is built and only if price info is enabled.
     */
    public static Bundle PID_AND_PRICE_INFO_MAP;

    @Override
    protected SelectProductAdapter_MPU_Base initData_getAdapter()
    {
        PurchaseAndStockInSelectProductAdapter adapter = new PurchaseAndStockInSelectProductAdapter(this,mProductEntities);
        adapter.setEnableShowPriceInfo(getIntent().getBooleanExtra(INTENT_KEY_BOL_SHOW_PRICE_INFO, false));
        if(adapter.isEnableShowPriceInfo()) {
            adapter.setPidAndPriceInfoMap(PID_AND_PRICE_INFO_MAP);
        }
        // This is the same condition as in onSave_getIntent, so selections read in here are also
        // written back.
        if(CM01_LesseeCM.isEnableSelectProductAndEditNow() && PurchaseAndStockInAddEditorDialog.isEnableStart(this)) {
            adapter.setSelectedSkuAndStockStatusModelListMap(PurchaseAndStockInAddEditorDialog.SelectedSkuAndUseTypeModelListMap_readFromIntent(getIntent()));
        }
        return adapter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the map after destroy stops a later launch from reading a stale map.
        PID_AND_PRICE_INFO_MAP = null;
    }

    @Override
    protected Intent onSave_getIntent() {
        Intent intent = super.onSave_getIntent();
        if(CM01_LesseeCM.isEnableSelectProductAndEditNow() && PurchaseAndStockInAddEditorDialog.isEnableStart(this)) {
            PurchaseAndStockInAddEditorDialog.SelectedSkuAndUseTypeModelListMap_put2Intent(intent,mAdapter.getSelectedSkuAndStockStatusModelListMap());
        }
        return intent;
    }
}
