/*
 * Three string codes, 01 to 03, are grouped by a StringDef annotation with source retention, so
 * only lint and the compiler check that annotated values are one of them.
 */
package net.fentalio.vsfa.v102v.customer.cpr;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        CUSTOMER_ADD_COULD_SELECT_DEALER_TYPE.TYPE_01_附近店经销商,
        CUSTOMER_ADD_COULD_SELECT_DEALER_TYPE.TYPE_02_行政区域绑定的经销商,
        CUSTOMER_ADD_COULD_SELECT_DEALER_TYPE.TYPE_03_组织架构经销商,
})
@Retention(RetentionPolicy.SOURCE)
public @interface CUSTOMER_ADD_COULD_SELECT_DEALER_TYPE {

    String TYPE_01_附近店经销商 = "01";
    String TYPE_02_行政区域绑定的经销商 = "02";
    String TYPE_03_组织架构经销商 = "03";
}
