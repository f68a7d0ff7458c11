/*
 * Serves as an entry activity that forwards elsewhere and then closes itself. On creation it logs
 * the incoming intent flags and the tracked activity count. If the intent names an exported
 * activity of this package, it relaunches that activity in a new task with the carried extras.
 * Otherwise it routes by privacy-policy consent: to the launcher class reported by BaseApplication
 * when consent is granted, or to the consent screen when it is not. startTrueLauncherActivity is
 * static, so other code can open that launcher class from any Context.
 */
package net.fentalio.framework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;

public class SystemLauncherFixerActivity extends Activity {
    /**
     * Extra key holding the class name to relaunch; it is honoured only when that class is an
     * exported activity of this package.
     */
    final public static String INTENT_EXTRA_KEY_START_CLASS_NAME = "INTENT_EXTRA_KEY_START_CLASS_NAME";
    /**
     * Extra key holding a Bundle whose entries are copied onto the relaunch intent when it is
     * present and non-empty.
     */
    final public static String INTENT_EXTRA_KEY_START_INTENT_BUNDLE = "INTENT_EXTRA_KEY_START_INTENT_BUNDLE";
    public static void startTrueLauncherActivity(@NonNull Context context)
    {
        Intent intent = new Intent();
        // NEW_TASK is needed because the given Context may not be an Activity, and starting an
        // activity from a non-Activity context without this flag throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(context, BaseApplication.getTrueLauncherClassName(context));
        context.startActivity(intent);
    }

    /**
     * Builds a readable list of the set flag names for logging by testing each known flag against
     * flags. For example, NEW_TASK plus CLEAR_TOP yields those two names joined by " | ", in
     * HashMap iteration order, which is unspecified. A value of zero yields an empty string.
     */
    private String getFlagString(int flags) {
        // The map is rebuilt on each call, and entries tied to newer SDK levels are added only on
        // devices at or above that level.
        HashMap<Integer, String> flagMap = new HashMap<Integer, String>() {{
            put(Intent.FLAG_GRANT_READ_URI_PERMISSION, "FLAG_GRANT_READ_URI_PERMISSION");
            put(Intent.FLAG_GRANT_WRITE_URI_PERMISSION, "FLAG_GRANT_WRITE_URI_PERMISSION");
            put(Intent.FLAG_FROM_BACKGROUND, "FLAG_FROM_BACKGROUND");
            put(Intent.FLAG_DEBUG_LOG_RESOLUTION, "FLAG_DEBUG_LOG_RESOLUTION");
            put(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES, "FLAG_EXCLUDE_STOPPED_PACKAGES");
            put(Intent.FLAG_INCLUDE_STOPPED_PACKAGES, "FLAG_INCLUDE_STOPPED_PACKAGES");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                put(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION, "FLAG_GRANT_PERSISTABLE_URI_PERMISSION");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                put(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION, "FLAG_GRANT_PREFIX_URI_PERMISSION");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                put(Intent.FLAG_ACTIVITY_MATCH_EXTERNAL, "MATCH_EXTERNAL");
            }
            put(Intent.FLAG_ACTIVITY_NO_HISTORY, "NO_HISTORY");
            put(Intent.FLAG_ACTIVITY_SINGLE_TOP, "SINGLE_TOP");
            put(Intent.FLAG_ACTIVITY_NEW_TASK, "NEW_TASK");
            put(Intent.FLAG_ACTIVITY_MULTIPLE_TASK, "MULTIPLE_TASK");
            put(Intent.FLAG_ACTIVITY_CLEAR_TOP, "CLEAR_TOP");
            put(Intent.FLAG_ACTIVITY_FORWARD_RESULT, "FORWARD_RESULT");
            put(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP, "PREVIOUS_IS_TOP");
            put(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, "EXCLUDE_FROM_RECENTS");
            put(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT, "BROUGHT_TO_FRONT");
            put(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, "RESET_TASK_IF_NEEDED");
            put(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, "LAUNCHED_FROM_HISTORY");
            put(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, "CLEAR_WHEN_TASK_RESET");
            put(Intent.FLAG_ACTIVITY_NO_USER_ACTION, "NO_USER_ACTION");
            put(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, "REORDER_TO_FRONT");
            put(Intent.FLAG_ACTIVITY_NO_ANIMATION, "NO_ANIMATION");
            put(Intent.FLAG_ACTIVITY_CLEAR_TASK, "CLEAR_TASK");
            put(Intent.FLAG_ACTIVITY_TASK_ON_HOME, "TASK_ON_HOME");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                put(Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS, "RETAIN_IN_RECENTS");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                put(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT, "LAUNCH_ADJACENT");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                put(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER, "REQUIRE_NON_BROWSER");
                put(Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT, "REQUIRE_DEFAULT");
            }
        }};
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map.Entry<Integer, String> entry : flagMap.entrySet()) {
            int flag = entry.getKey();
            String flagName = entry.getValue();
            // A flag matches when any of its bits is set in flags; first tracks whether a
            // separator must precede the next name.
            if ((flags & flag) != 0) {
                if (!first) {
                    sb.append(" | ");
                }
                sb.append(flagName);
                first = false;
            }
        }

        return sb.toString();
    }

    /**
     * Resolves className against this package and returns false for null, for a name with no
     * matching activity entry, and for an activity that exists but is not exported.
     */
    private boolean isExportedActivity(String className) {
        if (className == null) {
            return false;
        }
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(new ComponentName(this, className), 0);
            return info.exported;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        LogEx.d("页面生命周期监测", "ActivitySize=", ActivityTracker.getActivityList().size(), getFlagString(intent.getFlags()), intent.toString());

        // Tracker details are logged here only when more than one activity is listed.
        if (ActivityTracker.getActivityList().size() > 1) {
            ActivityTracker.logDebugInfo();
        }
        // The extra must name an exported activity here; otherwise control falls through to the
        // consent routing below.
        if (intent.hasExtra(INTENT_EXTRA_KEY_START_CLASS_NAME)
                && isExportedActivity(intent.getStringExtra(INTENT_EXTRA_KEY_START_CLASS_NAME))) {
            ActivityTracker.logDebugInfo();
            Intent startIntent = new Intent();
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startIntent.setClassName(this, intent.getStringExtra(INTENT_EXTRA_KEY_START_CLASS_NAME));
            Bundle bundle = intent.getBundleExtra(INTENT_EXTRA_KEY_START_INTENT_BUNDLE);
            // An absent or empty bundle adds nothing to the relaunch intent.
            if(bundle != null && bundle.size() > 0)
            {
                startIntent.putExtras(bundle);
            }
            startActivity(startIntent);
            this.finish();
            // Returning here keeps the consent routing below from also running after the relaunch.
            return;
        }
        // Without a forwarded target, consent status picks the destination, and both branches
        // reach finish, so this activity finishes on every path.
        if(AppPrivacyPolicyHelper.isPolicyGranted(SystemLauncherFixerActivity.this)){
            startTrueLauncherActivity(SystemLauncherFixerActivity.this);
        }else{
            AppPrivacyPolicyHelper.showPolicyGrantActivity(SystemLauncherFixerActivity.this);
        }
        this.finish();
    }
}
