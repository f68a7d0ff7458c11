/*
 * Callback that reports whether a sync task ended successfully.
 */
package net.fentalio.vsfa.v020v.sync;

public interface OnSyncTaskFinishedListener {
    void onTaskFinished(boolean isSuccess);
}
