/*
 * Runs a single SyncTaskInfo and reports failure by throwing.
 */
package com.sylatia.datasync2;

import com.sylatia.datasync2.entity.SyncTaskInfo;

public interface ISyncTaskProcessor {
    void Process(SyncTaskInfo syncTaskInfo) throws Exception;
}
