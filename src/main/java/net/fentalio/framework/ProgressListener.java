package net.fentalio.framework;

/**
 * userTag may arrive as an empty array when callers pass no tags.
 */
public interface ProgressListener {
    /**
     * @param message - 可以为null
     * @param userTag - 可以为null
     */
    void onProgressUpdate(int progress, int total, CharSequence message, Object... userTag);
}
