/*
 * Rebuilds the flat-UI search bar. It hides every child of the search field's parent, shows the
 * scan and add buttons with half-unit-based margins, and appends an inflated gift-add row to that
 * parent.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;

public class SellFragment_SearchBar_MPU_NewFlatUI extends SellFragment_SearchBar_MPU {
    public SellFragment_SearchBar_MPU_NewFlatUI(SellFragment_MPU fragment, SellGroupEntity_MPU productListGroupEntity, ArrayList<String> selectedProductSkuAndStatusList) {
        super(fragment, productListGroupEntity, selectedProductSkuAndStatusList);
    }

    @Override
    public void initView_SearchBar(View rootView) {
        super.initView_SearchBar(rootView);
        LinearLayout layout = (LinearLayout) edSearch.getParent();
        // The loop runs before the row is added, so only the base children are hidden.
        for (int i = 0; i < layout.getChildCount() ; i++) {
            View child = layout.getChildAt(i);
            child.setVisibility(View.GONE);
        }
        int unitSize = (int) ResourceUtils.getDimension(R.dimen.base_unit_size_half);
        View btnScanCode =  rootView.findViewById(R.id.btnScanCode);
        btnScanCode.setVisibility(View.VISIBLE);
        ViewUtils.setMargins(btnScanCode, unitSize, 0 , unitSize * 2, 0);
        View btnAddProduct =  rootView.findViewById(R.id.btnAddProduct);
        btnAddProduct.setVisibility(View.VISIBLE);
        // The add button gets a right margin of minus two half units.
        ViewUtils.setMargins(btnAddProduct, unitSize, 0 , unitSize * -2, 0);
        View goodAddTemplateView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.sell_gift_add_row_newflatui, layout, false);
        layout.addView(goodAddTemplateView);
    }

}
