/*
 * Holds the string status codes for bills; the search dialog maps three of them to its status
 * radio buttons.
 */
package net.fentalio.vsfa.v117v.stock;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PurchaseAndStockInBillStatus {
    String BILL_STATUS_1_PASS = "1";
    String BILL_STATUS_2_NO_PASS = "2";
    String BILL_STATUS_3_HONGCHONG = "3";
    String BILL_STATUS_4_NEW = "4";
}
