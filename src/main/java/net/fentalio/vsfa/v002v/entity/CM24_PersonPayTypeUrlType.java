/*
 * Source-only annotation listing the three allowed URLType ints, used to mark getURLType's return
 * value.
 */
package net.fentalio.vsfa.v002v.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * CM24 的URL类型：1=图片；2=H5；99=默认
 */
@Retention(RetentionPolicy.SOURCE)
public @interface CM24_PersonPayTypeUrlType {
    int URL_TYPE_1_IMAGE = 1;
    int URL_TYPE_2_H5 = 2;
    int URL_TYPE_99_DEFAULT = 99;
}
