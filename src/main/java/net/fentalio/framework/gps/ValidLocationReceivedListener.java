/*
 * Receives the picker's single result: the accepted fix, or the best fix seen, possibly null.
 */
package net.fentalio.framework.gps;

public interface ValidLocationReceivedListener
{
    void onLocateSuccess(LocationEx location);
    void onLocateFailed(LocationEx location);
}
