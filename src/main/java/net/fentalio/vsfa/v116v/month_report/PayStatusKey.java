/*
 * String constants for the PayStatusKey column: "01" initial, "02" completed, "03" not paid
 * (returned).
 */
package net.fentalio.vsfa.v116v.month_report;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PayStatusKey {//付款状态
    String PayState_01_初始="01";//初始
    String PayState_02_完成="02";//完成
    String PayState_03_退回="03";//暂不支付(退回)
}
