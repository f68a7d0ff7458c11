/*
 * Caches the shared sync request and sync config, storing each as JSON in the BaseState store
 * named "commom_request". Getters read and parse the stored string only while the cached field is
 * null. Setters replace the cache and write the JSON back.
 */
package com.sylatia.datasync2;

import android.content.Context;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.config.DataSyncConfigInfo;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.utils.JsonUtils;

public class SyncState extends BaseState {
    private SyncRequest mSyncRequest;
    private DataSyncConfigInfo mDataSyncConfigInfo;

    public SyncState(Context context) {
        super(context, "commom_request");
    }

    @Nullable
    public DataSyncConfigInfo getDataSyncConfigInfo() {
        // While the cache is null, each call reads and parses storage again.
        if (mDataSyncConfigInfo == null) {
            mDataSyncConfigInfo = JsonUtils.fromJson(getString("sync_data_config", null), DataSyncConfigInfo.class);
        }
        return mDataSyncConfigInfo;
    }

    public void setDataSyncConfigInfo(DataSyncConfigInfo dataSyncConfigInfo) {
        mDataSyncConfigInfo = dataSyncConfigInfo;
        putString("sync_data_config", JsonUtils.toJson(mDataSyncConfigInfo));
    }

    @Nullable
    public SyncRequest getSyncRequest() {
        // The cached object itself is returned, so callers that change its fields affect later
        // reads on this instance without writing storage.
        if (mSyncRequest == null) {
            mSyncRequest = JsonUtils.fromJson(getString("sync_request", null), SyncRequest.class);
        }
        return mSyncRequest;
    }

    public void setSyncRequest(SyncRequest syncRequest) {
        mSyncRequest = syncRequest;
        putString("sync_request", JsonUtils.toJson(mSyncRequest));
    }
}
