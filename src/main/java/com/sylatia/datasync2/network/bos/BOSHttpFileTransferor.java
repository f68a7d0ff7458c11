/*
 * Supplies the BOS settings that BaseOSSFileTransferor works from: the code name, the token API
 * action, the configuration keys for bucket and region, and an endpoint and public URL prefix
 * built from the region and bucket.
 */
package com.sylatia.datasync2.network.bos;

import android.content.Context;

import com.sylatia.datasync2.SyncState;
import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.network.BaseOSSFileTransferor;

public class BOSHttpFileTransferor extends BaseOSSFileTransferor {
    public BOSHttpFileTransferor(Context context, SyncState syncState) throws SyncTaskException {
        super(context, syncState);
    }

    @Override
    public String getCodeName() {
        return "BOS";
    }

    @Override
    protected String getTokenApiActionName() {
        return "BaiDu.BOS.Signature";
    }

    @Override
    protected String getCm01KeyOfBucketName() {
        // Both configuration keys carry the code name, giving C339.BOS for the bucket and C340.BOS
        // for the region.
        return "C339." + getCodeName();
    }

    @Override
    protected String getCm01KeyOfRegion() {
        return "C340." + getCodeName();
    }

    @Override
    protected String getUploadImageEndpoint(String region) {
        return String.format("%s.bcebos.com", region);
    }

    @Override
    protected String getUploadImageUrlPrefix(String bucketName, String region) {
        // The bucket is placed before the region as a subdomain, and the prefix ends with a slash.
        return String.format("http://%s.%s.bcebos.com/", bucketName, region);
    }
}
