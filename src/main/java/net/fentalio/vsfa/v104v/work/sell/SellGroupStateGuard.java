/*
 * Decides whether a sell group must be collapsed after a delete-all.
 */
package net.fentalio.vsfa.v104v.work.sell;

public final class SellGroupStateGuard {
    public static boolean shouldForceCollapseAfterDeleteAll(boolean allowDeleteAll, int remainingChildCount) {
        return allowDeleteAll && remainingChildCount <= 0;
    }
}
