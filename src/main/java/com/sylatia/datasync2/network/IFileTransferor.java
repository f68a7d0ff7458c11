/*
 * Contract for one blocking file upload, run off the main thread.
 */
package com.sylatia.datasync2.network;

import androidx.annotation.WorkerThread;

public interface IFileTransferor {
    @WorkerThread
    void Upload(String referenceId,String pSourceFilePath) throws Exception;
}
