/*
 * Lets the user pick a brand and shows the supplier name of the current pick. The brand list and
 * the current pick live in the data model shared through the base fragment. Tapping anywhere on
 * the root view opens a single-choice dialog over that list, with the current brand preselected. A
 * confirmed choice is written back to the model, and then the name text is redrawn. onModelReady
 * does the same redraw, so the text matches the model once the model is available.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class PurchaseAndStockInAdd1Fragment extends PurchaseAndStockInAddBaseFragment {

    @Override
    public int getLayoutResId() {
        return R.layout.activity_purchase_stock_in_add1;
    }

    @Override
    public void initDefaultView() {
        getTextView(R.id.txvLabel).setText(TextUtils.getString(R.string.z2021));
        getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap can arrive before a context or model exists; in that case no dialog is
                // shown.
                if(getContext()==null||getDataModel()==null){return;}
                MessageUtils.showSingleChoiceListDialog(getContext(), TextUtils.getString(R.string.info_choose), getDataModel().getBrandList(), getDataModel().getSelectedBrand(), new MessageUtils.OnItemDisplayListener<PurchaseAndStockInAddModel.Brand>() {
                    @Override
                    public CharSequence onItemDisplay(@NonNull PurchaseAndStockInAddModel.Brand item) {
                        return item.getSupplierName();
                    }
                }, new MessageUtils.OnItemEqualsListener<PurchaseAndStockInAddModel.Brand>() {
                    @Override
                    public boolean equals(@NonNull PurchaseAndStockInAddModel.Brand item1, @NonNull PurchaseAndStockInAddModel.Brand item2) {
                        // Two brands count as the same entry when their TIDs match ignoring case,
                        // so "ab" and "AB" are one brand when the current selection is compared
                        // with the list.
                        return item1.getTID().equalsIgnoreCase(item2.getTID());
                    }
                }, new MessageUtils.OnSingleItemsSelectedListener<PurchaseAndStockInAddModel.Brand>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable PurchaseAndStockInAddModel.Brand selectedItem) {
                        // A null result changes neither the stored brand nor the name text.
                        if (selectedItem == null) {
                            return;
                        }
                        getDataModel().setSelectedBrand(selectedItem);
                        refreshCurrentSelected();
                    }
                });
            }
        });
    }

    @Override
    public void onModelReady() {
        // The model may not exist yet when initDefaultView runs, so the name is first drawn here.
        refreshCurrentSelected();
    }

    private void refreshCurrentSelected() {
        if(getContext()==null||getDataModel()==null){return;}
        PurchaseAndStockInAddModel.Brand currentSelected = getDataModel().getSelectedBrand();
        // With no brand selected the text falls back to string s1387; otherwise it shows the
        // supplier name.
        getTextView(R.id.txvName).setText(currentSelected == null ? TextUtils.getString(R.string.s1387) : currentSelected.getSupplierName());
    }
}
