/*
 * Declares an empty final class with no members or behaviour.
 */
package net.fentalio.framework.bluetooth;

public final class BluetoothHelper$$ExternalSyntheticApiModelOutline0 {
}
