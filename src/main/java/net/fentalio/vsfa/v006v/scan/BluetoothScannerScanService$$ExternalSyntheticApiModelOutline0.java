/*
 * Declares an empty final class in the scan package, with no members.
 */
package net.fentalio.vsfa.v006v.scan;

public final class BluetoothScannerScanService$$ExternalSyntheticApiModelOutline0 {}
