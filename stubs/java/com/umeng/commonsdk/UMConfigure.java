// Stand-in for the Umeng common SDK (com.umeng.commonsdk): analytics setup. No analytics service stands behind
// the stand-in; the calls do nothing.
package com.umeng.commonsdk;

import android.content.Context;

import com.umeng.commonsdk.listener.OnGetOaidListener;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void preInit(Context context, String appKey, String channel) {
    }

    public static void init(Context context, int deviceType, String pushSecret) {
    }

    public static void submitPolicyGrantResult(Context context, boolean granted) {
    }

    public static void setProcessEvent(boolean enable) {
    }

    /** No OAID provider stands behind the stand-in, so the listener is not called. */
    public static void getOaid(Context context, OnGetOaidListener listener) {
    }
}
