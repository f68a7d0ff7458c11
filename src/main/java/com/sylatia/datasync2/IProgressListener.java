/*
 * Receives progress as a message plus an index out of a max, optionally linked to one
 * SyncTaskInfo.
 */
package com.sylatia.datasync2;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.entity.SyncTaskInfo;

public interface IProgressListener {
    /**
     * DownloadDataTaskProcessor calls this form with index 0 and a null task.
     */
    void notifyProcess(String message, int index, int max, @Nullable SyncTaskInfo syncTaskInfo);

    /** Progress that belongs to no single task. */
    default void notifyProcess(String message, int index, int max) {
        notifyProcess(message, index, max, null);
    }
}
