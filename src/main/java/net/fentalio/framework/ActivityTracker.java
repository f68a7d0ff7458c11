/*
 * Keeps a static, ordered list of the app's live activities, fed by lifecycle callbacks that init
 * registers on the Application. Activities are appended when created, moved to the end when about
 * to resume, and dropped when destroyed, so the last entry is the one most recently brought
 * forward. requireActivity and requireContext read that last entry. requireContext falls back to
 * the Application stored by init, so init must run first.
 */
package net.fentalio.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;

public class ActivityTracker
{
    private static final String TAG = "ActivityTracker";
    private static final Boolean DEBUG = Boolean.FALSE;

    /**
     * Order is creation order, adjusted by pre-resume moves; the last element is treated as the
     * current activity.
     */
    private static final List<Activity> sList = new ArrayList<>();
    /**
     * Set by init and returned by requireContext when no activity is tracked; it stays null until
     * init runs.
     */
    private static Application sApp;

    /**
     * Returns the live list itself, so callers see later additions and removals.
     */
    public static List<Activity> getActivityList()
    {
        return sList;
    }

    public static void init(final Application app)
    {
        sApp = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityPreResumed(@NonNull Activity activity)
            {
                // Removing before adding moves the activity to the end without duplicating it,
                // e.g. [A, B] becomes [B, A] when A resumes again.
                sList.remove(activity);
                sList.add(activity);
                if (DEBUG)
                    LogEx.w(TAG, "onActivityResumed", "sList.Size=", sList.size(), "requireActivity是否为自己=", activity == requireActivity(), activity);
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState)
            {
                // Appending at creation tracks the activity before it resumes, so an activity
                // still being set up can already be the tail.
                sList.add(activity);
                if (DEBUG)
                    LogEx.w(TAG, "onActivityCreated", "sList.Size=", sList.size(), activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity)
            {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity)
            {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity)
            {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity)
            {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState)
            {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity)
            {
                // Dropping destroyed activities keeps finished ones out of requireActivity's
                // result.
                sList.remove(activity);
                if (DEBUG)
                    LogEx.w(TAG, "onActivityDestroy", "sList.Size=", sList.size(), activity);
            }
        });
    }

    public static void logDebugInfo()
    {
        // Logs each tracked activity's identity hash in hex, its class, its task id and whether it
        // is the task root as 1 or 0.
        for (Activity activity: sList)
        {
            LogEx.d(TAG, "id=", Integer.toHexString(activity.hashCode()), activity.getClass().getSimpleName(), "TaskId=", activity.getTaskId(), "TaskRoot=", activity.isTaskRoot() ? 1 : 0);
        }
    }

    /**
     * 获取最后一个，实在不行使用这个
     */
    @NonNull
    public static synchronized Activity requireActivity()
    {
        // With an empty list the index is -1, which fails the bounds check and throws instead of
        // returning.
        final int index = sList.size() - 1;
        if (index >= 0 && index < sList.size())
        {
            final Activity activity = sList.get(index);
            if (activity != null)
                return activity;
            else
                throw new IllegalStateException("索引" + index + "获取到的Activity居然为Null???!!!");
        }
        else
        {
            throw new IllegalStateException("居然一个Activity都没有???");
        }
    }

    @NonNull
    public static synchronized Context requireContext()
    {
        // Same tail lookup as requireActivity, but it falls back to the Application instead of
        // throwing, so it returns null only if init never ran.
        final int index = sList.size() - 1;
        if (index >= 0 && index < sList.size())
        {
            final Activity activity = sList.get(index);
            if (activity != null)
                return activity;
            else
                return sApp;
        }
        else
        {
            return sApp;
        }
    }
}
