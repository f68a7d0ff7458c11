package com.sylatia.datasync2;

import android.content.Context;

import com.sylatia.datasync.DataSyncTableMetaDataManager;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.db.DBHelper;

/**
 * The part of the app's start that sync needs (database and sync metadata, as on a first run),
 * for tests that run before the app's own Application class is in the build.
 */
public class SyncTestApp extends BaseApplication {
    @Override
    protected void attachBaseContextNow(Context base) {
    }

    @Override
    protected void onCreateNowOnlyInAppMainProcess(long start) {
        DBHelper.init(this, "VSFA", 1);
        DataSyncTableMetaDataManager.initSyncTaskTable(this, false);
    }
}
