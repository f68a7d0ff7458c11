/*
 * Hosts a two-page sale screen. Page one is a SellFragment_MPU and page two a
 * SellFragment_Promotion, and both share the SellManager_TwoModeWithPromotion state. The search
 * field, scan button and add button all act on page one. refreshTotalInfo shows the plain,
 * promotion and combined totals read from the state manager.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v104v.work.sell.SellFragment_MPU;

public class SellFragment_TwoModeWithPromotion extends PromotionWithTwoBaseFragment<SellManager_TwoModeWithPromotion> {

    public SellFragment_TwoModeWithPromotion() {
    }

    private SellFragment_MPU mSellFragmentInstance1;

    @Override
    protected SellFragment_MPU getFragmentInstance1() {
        if(mSellFragmentInstance1 == null) {
            mSellFragmentInstance1 = new SellFragment_MPU();
        }
        return mSellFragmentInstance1;
    }

    @Override
    protected SellFragment_Promotion getFragmentInstance2() {
        return new SellFragment_Promotion();
    }

    @Override
    protected void onCreateViewEx_SearchBar(View rootView) {
        EditText edSearch = rootView.findViewById(R.id.edSearch);
        // Each debounced text change runs page one's search with the current text.
        edSearch.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                getFragmentInstance1().getSearchBar().onSearch(String.valueOf(s));
            }
        });

        // When the field gains focus, existing search results are redrawn, but only if page one
        // already has a result adapter.
        edSearch.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && getFragmentInstance1().getSearchBar().getSearchResultAdapter() != null) {
                getFragmentInstance1().getSearchBar().getSearchResultAdapter().refresh();
            }
        });

        // A scanned barcode goes straight to page one. The camera action clears and unfocuses the
        // search field and hides the keyboard, then starts a QR scan whose result goes to page one
        // under request code 77977.
        ScanHelper.initScanButton(requireContext(), rootView.findViewById(R.id.btnScanCode),
                barcode -> getFragmentInstance1().onBarCodeScanned(barcode),
                v -> {
                    edSearch.setText(null);
                    edSearch.clearFocus();
                    SoftKeyboardUtils.hide(mFragment, mFragment.getView());
                    QrScanHelper.startForResult(getFragmentInstance1(), 77977);
                }
        );
        rootView.findViewById(R.id.btnAddProduct).setOnClickListener((v) -> {
            edSearch.setText(null);
            edSearch.clearFocus();
            getFragmentInstance1().getSearchBar().onAddClick();
        });
    }



    @Override
    protected void refreshTotalInfo() {
        // Returns early while any of the three total views is not yet bound.
        if(txvTotalAmount1 == null || txvTotalAmount2 == null || txvTotalAmountOfAll == null)return;
        txvTotalAmount1.setText(getStateManager().getTotalAmount());
        txvTotalAmount2.setText(getStateManager().getTotalAmountOfPromotion());
        txvTotalAmountOfAll.setText(getStateManager().getTotalAmountOfCombine());
    }
}
