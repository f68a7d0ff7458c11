/*
 * Declares an empty final class in this package, with no members or behavior.
 */
package net.fentalio.framework;

public final class InnerClock$$ExternalSyntheticApiModelOutline0 {
}
