/*
 * Defines three deprecated integer constants for visited, delivered and needs-delivery item
 * statuses.
 */
package net.fentalio.vsfa.v103v.todayvisit;

@Deprecated
public class TodayVisitItemStatus {
    public static final int HAD_VISITED = 1;
    public static final int HAD_DELIVERED = 2;
    public static final int NEED_DELIVERY = 3;
}
