/*
 * An empty final class with no members, state or behavior.
 */
package net.fentalio.vsfa.v138v.sell;

public final class SellAddOrEditActivity$22$$ExternalSyntheticApiModelOutline0 {
}
