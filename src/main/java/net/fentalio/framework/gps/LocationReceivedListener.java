package net.fentalio.framework.gps;

/**
 * LocationDiagnosisActivity passes itself as this listener when it starts BaiduLocation.
 */
public interface LocationReceivedListener {
    /**
     * Called when a valid location has been received.
     * @param requester	The original requester.
     * @param location The received location.
     */
    void onReceivedValidLocation(Object requester, LocationEx location);
}
