/*
 * Contract a print template implements so SelectPrintModeDialog can read its customer ID and write
 * back the chosen mode key and the 1D barcode flag. The constants are the mode keys matched by the
 * dialog's switch statements.
 */
package net.fentalio.vsfa.v007v.print;

import androidx.annotation.NonNull;

public interface SelectPrintModeDialogInterface {
    public static final String PRINT_MODE_KEY_0_ALL = "0";
    public static final String PRINT_MODE_KEY_1_ONLY_GROUP_BY_BELONG_KEY = "1";
    public static final String PRINT_MODE_KEY_2_ONLY_SELL = "2";//只显示销售单据
    public static final String PRINT_MODE_KEY_3_ONLY_RETURN = "3";//只显示回收单据
    public static final String PRINT_MODE_KEY_4_ONLY_DETAIL = "4";//只显示明细单据(无汇总)
    public static final String PRINT_MODE_KEY_5_ONLY_SHOU_FU_INFO = "5";

    abstract void setPrintModeKey(String printModeKey);
    @NonNull
    abstract String getPrintModeKey();
    abstract void setIsUserEnablePrintProductionBarcodeAs1D(boolean isUserEnablePrintProductionBarcodeAs1D);
    abstract boolean getIsUserEnablePrintProductionBarcodeAs1D();

    /**
     * 区别不同的客户choose的情况
     */
    @NonNull
    abstract String getCustomerID();
}
