/*
 * Source-only annotation whose two string constants are the server-type values stored in
 * f_server_type.
 */
package com.sylatia.datasync;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("WeakerAccess")
@Retention(RetentionPolicy.SOURCE)
public @interface DualServerType
{
    String SERVER_TYPE_MAIN = "MAIN";
    String SERVER_TYPE_SECOND = "SECOND";
}
