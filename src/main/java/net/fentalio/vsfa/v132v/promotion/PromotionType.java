/*
 * Declares the string codes for the three promotion types: buy-and-get, spend-and-save and
 * time-limited offers.
 */
package net.fentalio.vsfa.v132v.promotion;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)//指定注解的处理方式。SOURCE:源码 ，CLASS:类 ，RUNTIME:运行时
@interface PromotionType {
    String PROMOTION_type_01_满赠 = "01";
    String PROMOTION_type_02_满减 = "02";
    String PROMOTION_type_03_限时特价 = "03";
}
