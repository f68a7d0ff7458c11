/*
 * Persists OSS upload credentials and a last-time marker through BaseState, in a store named after
 * this class's simple name. Each getter reads one fixed key and each setter writes that key and
 * then calls commit. The key id, secret and token default to an empty string, but the last time
 * defaults to null, so callers must check it before use.
 */
package com.sylatia.datasync2.network.oss;

import android.content.Context;

import net.fentalio.framework.BaseState;

public class OSSServerRequestHeadParams extends BaseState {
    public final static String ContentType = "image/jpeg";
    public OSSServerRequestHeadParams(Context context) {
        super(context, OSSServerRequestHeadParams.class.getSimpleName());
    }

    public String getAccessKeyId(){ return getString("accessKeyId", ""); }
    public void setAccessKeyId(String accessKeyId){ putString("accessKeyId", accessKeyId).commit(); }

    public String getAccessKeySecret(){ return getString("accessKeySecret", ""); }
    public void setAccessKeySecret(String accessKeySecret){ putString("accessKeySecret", accessKeySecret).commit(); }

    public String getLastTime(){ return getString("OSSServer_lastTime", null); }
    public void setLastTime(String time){ putString("OSSServer_lastTime", time).commit(); }

    public String getSecurityToken(){ return getString("securityToken", ""); }
    public void setSecurityToken(String securityToken){ putString("securityToken", securityToken).commit(); }
}
