/*
 * Static launchers open one of four product pickers for a result, each passing the current
 * selection under INTENT_KEY_SELCTED_PRODUCTS. Each launcher builds an Intent aimed at a different
 * picker activity, adds that picker's mode extras, and hands the Intent and the listener to the
 * starter, which routes the reply back to onActivityResult. The listener drops cancelled, empty or
 * key-less replies before calling onGetValidResult, so subclasses only ever see a non-empty list.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class SelectProductActivityHelper {
    /**
     * The plain picker (no customer, so every product is listed). Only the newly picked keys come
     * back, as SelectProductActivity_MPU_Normal returns by default.
     */
    public static void show(AvoidOnActivityResultStarter avoidOnActivityResultStarter, List<String> selectedSkuAndStockStatusList, OnGetValidResultListener onGetValidResultListener) {
        // The selection list must be non-null, since copying it into an ArrayList throws on null.
        // The same key carries the picked keys back in the reply.
        Intent intent = new Intent(avoidOnActivityResultStarter.getContext(), SelectProductActivity_MPU_Normal.class);
        intent.putStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS", new ArrayList<>(selectedSkuAndStockStatusList));
        avoidOnActivityResultStarter.startActivityForResult(intent, onGetValidResultListener);
    }

    /**
     * isMultiSelectMode chooses the multi-select or single-select adapter in the picker; a picker
     * started without this extra falls back to multi-select.
     */
    public static void showStockStatusSelectMode(AvoidOnActivityResultStarter avoidOnActivityResultStarter, List<String> selectedSkuAndStockStatusList, boolean isMultiSelectMode, OnGetValidResultListener onGetValidResultListener) {
        Intent intent = new Intent(avoidOnActivityResultStarter.getContext(), SelectProductActivity_MPU_StockStatusSelect.class);
        intent.putStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS", new ArrayList<>(selectedSkuAndStockStatusList));
        intent.putExtra(SelectProductActivity_MPU_StockStatusSelect.EXTRA_KEY_BOL_MULTI_SELECT_MODE, isMultiSelectMode);
        avoidOnActivityResultStarter.startActivityForResult(intent, onGetValidResultListener);
    }

    /**
     * Sends the selection plus the default filter status list, which must also be non-null for the
     * same copy reason, and two boolean flags to the picker built on the cached vehicle stock.
     */
    public static void showVehicleStockOnlineCached(AvoidOnActivityResultStarter avoidOnActivityResultStarter, List<String> selectedSkuAndStockStatusList, List<String> defaultFilterStatusList, boolean isDefaultFilterShowNoStock, boolean isOnlyShowZengPinMode, OnGetValidResultListener onGetValidResultListener){
        Intent intent = new Intent(avoidOnActivityResultStarter.getContext(), SelectProductActivity_MPU_VehicleStockOnlineCached.class);
        intent.putStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS", new ArrayList<>(selectedSkuAndStockStatusList));
        intent.putStringArrayListExtra("DEFAULT_FILTER_STATUS_LIST", new ArrayList<>(defaultFilterStatusList));
        intent.putExtra("isDefaultFilterShowNoStock", isDefaultFilterShowNoStock);
        intent.putExtra("isOnlyShowZengPinMode", isOnlyShowZengPinMode);
        avoidOnActivityResultStarter.startActivityForResult(intent, onGetValidResultListener);
    }

    /**
     * Same extras as the vehicle-stock launcher, aimed at the warehouse-and-vehicle picker. It
     * sets neither of that picker's own flags, so vehicle stock is shown and old picks are removed
     * by default.
     */
    public static void showWarehouseAndVehicleStockOnlineCached(AvoidOnActivityResultStarter avoidOnActivityResultStarter, List<String> selectedSkuAndStockStatusList, List<String> defaultFilterStatusList, boolean isDefaultFilterShowNoStock, boolean isOnlyShowZengPinMode, OnGetValidResultListener onGetValidResultListener){
        Intent intent = new Intent(avoidOnActivityResultStarter.getContext(), SelectProductActivity_MPU_WarehouseAndVehicleStockOnlineCached.class);
        intent.putStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS", new ArrayList<>(selectedSkuAndStockStatusList));
        intent.putStringArrayListExtra("DEFAULT_FILTER_STATUS_LIST", new ArrayList<>(defaultFilterStatusList));
        intent.putExtra("isDefaultFilterShowNoStock", isDefaultFilterShowNoStock);
        intent.putExtra("isOnlyShowZengPinMode", isOnlyShowZengPinMode);
        avoidOnActivityResultStarter.startActivityForResult(intent, onGetValidResultListener);
    }

    /**
     * Subclasses override one of the two onGetValidResult methods. onActivityResult is final, so
     * the checks before them always run.
     */
    public static abstract class  OnGetValidResultListener implements AvoidOnActivityResultListener {
        @Override
        public final void onActivityResult(int resultCode, Intent data) {
            if(resultCode!= Activity.RESULT_OK || data== null){
                return;
            }
            ArrayList<String> selectedSkuAndStockStatusList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
            if(selectedSkuAndStockStatusList== null){
                return;
            }
            if(selectedSkuAndStockStatusList.isEmpty()) {
                return;
            }
            // The per-key stock status model map is read from the reply only when
            // select-and-edit-now is enabled; otherwise null is passed.
            onGetValidResult(selectedSkuAndStockStatusList, CM01_LesseeCM.isEnableSelectProductAndEditNow() ?
                    SelectProductAdapter_MPU_PriceCountEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(data) :
                    null);
        }

        /**
         * Forwards to the one-argument form and ignores the map, so a listener that only needs the
         * keys can override that form alone.
         */
        public void onGetValidResult(@NonNull List<String> selectedProductsAndStockStatus, HashMap<String, ArrayList<SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedStockStatusModel>> userSelectedStockStatusModelListMapForUseNow) {
            onGetValidResult(selectedProductsAndStockStatus);
        }

        /**
         * Empty by default, so a listener that overrides neither form receives nothing.
         */
        public void onGetValidResult(@NonNull List<String> selectedProductsAndStockStatus) {

        }
    }
}
