/*
 * Declares an empty final class with no fields or methods.
 */
package net.fentalio.vsfa.v001v.common;

public final class TraversalViewAndSetToReadOnlyHelper$ReadonlyListAdapter$$ExternalSyntheticApiModelOutline0 {
}
