/*
 * Source-only annotation holding the two bond type strings. BluetoothScannerConfig defaults to
 * SystemAuto.
 */
package net.fentalio.vsfa.v006v.scan;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface BluetoothBondType {
    public static final String SystemAuto = "SystemAuto";
    public static final String AppAuto = "AppAuto";
}
