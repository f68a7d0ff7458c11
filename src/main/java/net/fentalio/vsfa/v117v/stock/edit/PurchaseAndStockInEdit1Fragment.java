/*
 * Supplier step of the purchase edit flow. It shows the data model's selected brand by its
 * supplier name, and tapping anywhere on the step opens a single-choice dialog of the model's
 * brand list. A choice is stored back in the shared model and the label is redrawn. The same
 * redraw runs when the model becomes ready, so an existing selection is shown.
 */
package net.fentalio.vsfa.v117v.stock.edit;

import android.view.View;

import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v117v.stock.add.PurchaseAndStockInAddModel;

public class PurchaseAndStockInEdit1Fragment extends PurchaseAndStockInEditBaseFragment {
    @Override
    public int getLayoutResId() {
        return R.layout.activity_purchase_stock_in_add1;
    }

    @Override
    public void initDefaultView() {
        getTextView(R.id.txvLabel).setText("供应商:");
        // The whole root view acts as the tap target. It does nothing while the fragment is
        // detached or the model is not loaded yet.
        getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getContext() == null) return;
                if(getDataModel() == null) return;
                MessageUtils.showSingleChoiceListDialog(getContext(), "请选择", getDataModel().getBrandList(),
                        getDataModel().getSelectedBrand(),
                        new MessageUtils.OnItemDisplayListener<PurchaseAndStockInAddModel.Brand>() {
                            @Override
                            public CharSequence onItemDisplay(PurchaseAndStockInAddModel.Brand dataSourceItem) {
                                return dataSourceItem.getSupplierName();
                            }
                        },
                        new MessageUtils.OnItemEqualsListener<PurchaseAndStockInAddModel.Brand>() {
                            @Override
                            public boolean equals(PurchaseAndStockInAddModel.Brand sourceItem, PurchaseAndStockInAddModel.Brand targetItem) {
                                // The dialog marks the current choice by matching TID
                                // case-insensitively, so the same id in different letter case
                                // still counts as selected.
                                return sourceItem.getTID().equalsIgnoreCase(targetItem.getTID());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<PurchaseAndStockInAddModel.Brand>() {
                            @Override
                            public void OnSingleItemsSelected(PurchaseAndStockInAddModel.Brand selectedItem) {
                                // A null selection leaves the model and the label unchanged.
                                if (selectedItem == null) return;
                                getDataModel().setSelectedBrand(selectedItem);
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
        PurchaseAndStockInAddModel.Brand selectedBrand = getDataModel().getSelectedBrand();
        // Shows "无" (none) when no brand has been chosen.
        getTextView(R.id.txvName).setText(selectedBrand == null ? "无" : selectedBrand.getSupplierName());
    }
}
