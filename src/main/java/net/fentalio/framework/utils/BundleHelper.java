/*
 * Caches one argument Bundle per Activity or Fragment in a shared weak-key map. Repeated getArgs
 * calls return the same Bundle, so edits to it last for that object's lifetime. Keys are held
 * weakly, so an entry goes once its activity or fragment is collected.
 */
package net.fentalio.framework.utils;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.WeakHashMap;

@SuppressWarnings("unused")
public class BundleHelper
{
    private static WeakHashMap<Object, Bundle> mWeakHashMap = new WeakHashMap<>();

    @NonNull
    public static Bundle getArgs(@NonNull Activity activity)
    {
        if (!mWeakHashMap.containsKey(activity) || mWeakHashMap.get(activity) == null)
        {
            // The first call takes the Intent extras, or a new empty Bundle when there are none,
            // so the result is never null.
            Bundle bundle = activity.getIntent() != null ? activity.getIntent().getExtras() : null;
            if (bundle == null)
            {
                bundle = new Bundle();
            }
            mWeakHashMap.put(activity, bundle);
        }
        return mWeakHashMap.get(activity);
    }

    @NonNull
    public static Bundle getArgs(@NonNull Fragment fragment)
    {
        if (!mWeakHashMap.containsKey(fragment) || mWeakHashMap.get(fragment) == null)
        {
            Bundle bundle = fragment.getArguments();
            if (bundle == null)
            {
                bundle = new Bundle();
            }
            mWeakHashMap.put(fragment, bundle);
        }
        return mWeakHashMap.get(fragment);
    }
}
