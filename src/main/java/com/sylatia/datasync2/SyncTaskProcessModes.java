/*
 * Lists the two task processing modes, None and ASync.
 */
package com.sylatia.datasync2;

public enum SyncTaskProcessModes
{
    None,
    ASync,
}
