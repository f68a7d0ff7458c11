// Stand-in for the UC crash SDK used by Umeng (com.uc.crashsdk.export): crash-report settings. No crash
// service stands behind the stand-in; the settings are dropped.
package com.uc.crashsdk.export;

import android.os.Bundle;

public class CrashApi {
    private static final CrashApi INSTANCE = new CrashApi();

    public static CrashApi getInstance() {
        return INSTANCE;
    }

    public void updateCustomInfo(Bundle info) {
    }
}
