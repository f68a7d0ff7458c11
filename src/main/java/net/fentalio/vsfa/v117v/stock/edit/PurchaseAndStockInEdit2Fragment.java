/*
 * Warehouse step of the purchase edit flow. It works like the supplier step but reads and writes
 * the model's warehouse list and selected warehouse. Tapping the root view opens a single-choice
 * dialog, a choice is saved into the shared model, and the name label is redrawn. onModelReady
 * runs the same redraw, so the step shows the model's current warehouse once the data has loaded.
 */
package net.fentalio.vsfa.v117v.stock.edit;

import android.view.View;

import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v117v.stock.add.PurchaseAndStockInAddModel;

public class PurchaseAndStockInEdit2Fragment extends PurchaseAndStockInEditBaseFragment {
    @Override
    public int getLayoutResId() {
        return R.layout.activity_purchase_stock_in_add1;
    }

    @Override
    public void initDefaultView() {
        getTextView(R.id.txvLabel).setText("入库仓库:");
        // It reuses the supplier step's layout, so only the label text set above tells the two
        // steps apart.
        getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getContext() == null) return;
                if(getDataModel() == null) return;
                MessageUtils.showSingleChoiceListDialog(getContext(), "请选择", getDataModel().getWareHouseList(),
                        getDataModel().getSelectedWareHouse(),
                        new MessageUtils.OnItemDisplayListener<PurchaseAndStockInAddModel.Warehouse>() {
                            @Override
                            public CharSequence onItemDisplay(PurchaseAndStockInAddModel.Warehouse dataSourceItem) {
                                return dataSourceItem.getWarehouseName();
                            }
                        },
                        new MessageUtils.OnItemEqualsListener<PurchaseAndStockInAddModel.Warehouse>() {
                            @Override
                            public boolean equals(PurchaseAndStockInAddModel.Warehouse sourceItem, PurchaseAndStockInAddModel.Warehouse targetItem) {
                                // The pre-checked item is found by comparing warehouse TIDs
                                // case-insensitively.
                                return sourceItem.getTID().equalsIgnoreCase(targetItem.getTID());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<PurchaseAndStockInAddModel.Warehouse>() {
                            @Override
                            public void OnSingleItemsSelected(PurchaseAndStockInAddModel.Warehouse selectedItem) {
                                // Dismissing or choosing nothing keeps the earlier warehouse.
                                if (selectedItem == null) return;
                                getDataModel().setSelectedWareHouse(selectedItem);
                                refreshCurrentSelected();
                            }
                        });
            }
        });
    }

    @Override
    public void onModelReady() {
        refreshCurrentSelected();
    }

    private void refreshCurrentSelected() {
        if(getContext() == null) return;
        if(getDataModel() == null) return;
        PurchaseAndStockInAddModel.Warehouse selectedWareHouse = getDataModel().getSelectedWareHouse();
        // Shows "无" (none) when no warehouse has been selected.
        getTextView(R.id.txvName).setText(selectedWareHouse == null ? "无" : selectedWareHouse.getWarehouseName());
    }
}
