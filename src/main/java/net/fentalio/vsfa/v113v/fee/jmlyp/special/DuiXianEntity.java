/*
 * Gives the count ceiling for one month entry of a fee item: the count mapped to its Date in the
 * view model's selection map, or 0 if absent, capped by the item's standard maximum.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp.special;

import java.math.BigDecimal;

import net.fentalio.framework.utils.Utils;

public class DuiXianEntity{
    int Index;
    String Date;
    private final FeeSpecialAddFeeItemViewModel mRequireDataModel;

    public DuiXianEntity(FeeSpecialAddFeeItemViewModel specialAddFeeItemViewModel) {
        mRequireDataModel = specialAddFeeItemViewModel;
    }

    public BigDecimal getMaxCount(){
        BigDecimal maxCount = Utils.obj2BigDecimal(mRequireDataModel.mSelectedDuiXianMonthAndStandardCountValueMap.get(Date), 0D);
        // A standard maximum of zero or less means no cap; with mapped 12 and maximum 10 this
        // returns 10, and with maximum 0 it returns 12.
        if(mRequireDataModel.mSelectedFeeItemStandardMaxCount > 0d && maxCount.doubleValue() > mRequireDataModel.mSelectedFeeItemStandardMaxCount){
            maxCount = BigDecimal.valueOf(mRequireDataModel.mSelectedFeeItemStandardMaxCount);
        }
        return maxCount;
    }
}
