// Stand-in for the Umeng APM launch tracing (com.efs.sdk.launch): marks of app and page start-up steps. No
// APM service stands behind the stand-in; the marks go nowhere.
package com.efs.sdk.launch;

import android.app.Activity;
import android.app.Application;

public class LaunchManager {
    public static void onTraceApp(Application application, String method, boolean isStart) {
    }

    public static void onTracePage(Activity activity, String method, boolean isStart) {
    }
}
