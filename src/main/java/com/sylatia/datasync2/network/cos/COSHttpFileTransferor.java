/*
 * Supplies the COS settings that BaseOSSFileTransferor works from: the code name, the token API
 * action, the configuration keys for bucket and region, and an endpoint and public URL prefix
 * built from the region and bucket.
 */
package com.sylatia.datasync2.network.cos;

import android.content.Context;

import com.sylatia.datasync2.SyncState;
import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.network.BaseOSSFileTransferor;

public class COSHttpFileTransferor extends BaseOSSFileTransferor {
    public COSHttpFileTransferor(Context context, SyncState syncState) throws SyncTaskException {
        super(context, syncState);
    }

    @Override
    public String getCodeName() {
        return "COS";
    }

    @Override
    protected String getTokenApiActionName() {
        return "Tencent.COS.Signature";
    }

    @Override
    protected String getCm01KeyOfBucketName() {
        // Both configuration keys carry the code name, giving C339.COS for the bucket and C340.COS
        // for the region.
        return "C339." + getCodeName();
    }

    @Override
    protected String getCm01KeyOfRegion() {
        return "C340." + getCodeName();
    }

    @Override
    protected String getUploadImageEndpoint(String region) {
        return String.format("cos.%s.myqcloud.com", region);
    }

    @Override
    protected String getUploadImageUrlPrefix(String bucketName, String region) {
        // Same host as the endpoint with the bucket added in front as a subdomain, ending with a
        // slash.
        return String.format("http://%s.cos.%s.myqcloud.com/", bucketName, region);
    }
}
