/*
 * A public final class with no fields, methods or constructors declared.
 */
package net.fentalio.js.core;

public final class HostBridgeRegistry$$ExternalSyntheticApiModelOutline0 {
}
