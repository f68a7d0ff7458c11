/*
 * Declares an empty final class with no fields or methods.
 */
package net.fentalio.vsfa.v003v.component;

public final /* synthetic */ class WebLayout$$ExternalSyntheticApiModelOutline0 {
}
