/*
 * Lets the user pick a warehouse and shows the name of the current pick. It reuses the layout
 * resource of the brand step and sets its own label. Tapping the root view opens a single-choice
 * dialog over the model's warehouse list, with the stored warehouse preselected. A confirmed
 * choice is saved in the shared data model, and then the name is redrawn. onModelReady redraws it
 * again once the model is ready.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class PurchaseAndStockInAdd2Fragment extends PurchaseAndStockInAddBaseFragment {

    @Override
    public int getLayoutResId() {
        return R.layout.activity_purchase_stock_in_add1;
    }

    @Override
    public void initDefaultView() {
        getTextView(R.id.txvLabel).setText(TextUtils.getString(R.string.s1117));
        getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns silently when the fragment has no context or the model has not been
                // supplied yet.
                if(getContext()==null||getDataModel()==null){return;}
                MessageUtils.showSingleChoiceListDialog(getContext(), TextUtils.getString(R.string.info_choose), getDataModel().getWareHouseList(), getDataModel().getSelectedWareHouse(), new MessageUtils.OnItemDisplayListener<PurchaseAndStockInAddModel.Warehouse>() {
                    @Override
                    public CharSequence onItemDisplay(@NonNull PurchaseAndStockInAddModel.Warehouse item) {
                        return item.getWarehouseName();
                    }
                }, new MessageUtils.OnItemEqualsListener<PurchaseAndStockInAddModel.Warehouse>() {
                    @Override
                    public boolean equals(@NonNull PurchaseAndStockInAddModel.Warehouse item1, @NonNull PurchaseAndStockInAddModel.Warehouse item2) {
                        // Warehouses are matched by TID ignoring case, so a separate object with
                        // the same TID in another letter case counts as the current selection.
                        return item1.getTID().equalsIgnoreCase(item2.getTID());
                    }
                }, new MessageUtils.OnSingleItemsSelectedListener<PurchaseAndStockInAddModel.Warehouse>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable PurchaseAndStockInAddModel.Warehouse selectedItem) {
                        // A null selection leaves the stored warehouse and the text untouched.
                        if (selectedItem == null) {
                            return;
                        }
                        getDataModel().setSelectedWareHouse(selectedItem);
                        refreshCurrentSelected();
                    }
                });
            }
        });
    }

    @Override
    public void onModelReady() {
        // The initial display waits for the model, because initDefaultView can run before the
        // model exists.
        refreshCurrentSelected();
    }

    private void refreshCurrentSelected() {
        if(getContext()==null||getDataModel()==null){return;}
        PurchaseAndStockInAddModel.Warehouse currentSelected = getDataModel().getSelectedWareHouse();
        // Shows string s1387 when no warehouse is stored, and otherwise the warehouse name.
        getTextView(R.id.txvName).setText(currentSelected == null ? TextUtils.getString(R.string.s1387) : currentSelected.getWarehouseName());
    }
}
