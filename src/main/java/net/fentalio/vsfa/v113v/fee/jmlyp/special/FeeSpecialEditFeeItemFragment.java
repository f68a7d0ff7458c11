/*
 * When called from onModelReady, this only refreshes the DuiXian total from the loaded counts;
 * other callers get the add fragment's full computation.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp.special;

import java.util.Objects;

public class FeeSpecialEditFeeItemFragment extends FeeSpecialAddFeeItemFragment {

    @Override
    protected void computeDuiXianCount(String from) {
        if(Objects.equals(from, "onModelReady")) {
            refreshDuiXianTotalCount();
        }else{
            super.computeDuiXianCount(from);
        }
    }
}
