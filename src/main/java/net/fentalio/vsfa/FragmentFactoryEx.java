/*
 * Caches one Fragment per class name for the life of the factory. instantiate first returns a
 * cached instance, otherwise asks the subclass through instantiateEx, and only when that returns
 * null falls back to FragmentFactory's default construction. Both new kinds of instance are
 * stored, so a second request for the same class name returns the same object. Each path logs the
 * instance id together with this factory's hash.
 */
package net.fentalio.vsfa;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;

@SuppressWarnings("deprecation")
@Deprecated
public abstract class FragmentFactoryEx extends FragmentFactory
{
    private static final String TAG = "FragmentFactoryEx";
    /**
     * Keyed by the full class name passed to instantiate; nothing removes entries, so the factory
     * keeps each created Fragment referenced.
     */
    private final Map<String, Fragment> mClassNameAndFragmentMap = new HashMap<>();
    //region Override Methods
    @NonNull
    @Override
    public final Fragment instantiate(@NonNull ClassLoader classLoader, @NonNull String className)
    {
        Fragment fragment = mClassNameAndFragmentMap.get(className);
        if (fragment != null)
        {
            LogEx.d("页面生命周期监测", "id=", Integer.toHexString(fragment.hashCode()), fragment.getClass().getSimpleName(), TAG, Integer.toHexString(hashCode()), "缓存的实例");
            LogEx.printStackTrace();
            return fragment;
        }
        Fragment newInstance = instantiateEx(classLoader, className);
        if(newInstance != null)
        {
            LogEx.d("页面生命周期监测", "id=", Integer.toHexString(newInstance.hashCode()), newInstance.getClass().getSimpleName(), TAG, Integer.toHexString(hashCode()), "自定义实例化");
            mClassNameAndFragmentMap.put(className, newInstance);
            LogEx.printStackTrace();
            return newInstance;
        }
        Fragment defaultFragment = super.instantiate(classLoader, className);

        //noinspection ConstantConditions
        LogEx.d("页面生命周期监测", "id=", Integer.toHexString(defaultFragment.hashCode()), defaultFragment.getClass().getSimpleName(), TAG, Integer.toHexString(hashCode()), "默认实例化");
        mClassNameAndFragmentMap.put(className, defaultFragment);
        return defaultFragment;
    }
    /**
     * Return null to fall back to default construction; a non-null result is cached and returned
     * from then on.
     */
    public abstract Fragment instantiateEx(@NonNull ClassLoader classLoader, @NonNull String className);
    //endregion
}
