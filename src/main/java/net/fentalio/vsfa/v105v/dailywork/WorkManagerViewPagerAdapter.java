/*
 * Supplies the work-manager ViewPager with one Fragment per WorkStep, built from the step's
 * ClassType and merged arguments. Each fragment stores its page index under a fixed argument key.
 * getFragmentInstance uses that key to find the live fragment in the FragmentManager; when none
 * exists yet, it builds one early and keeps it in mCache until the pager requests that page
 * through getItem.
 */
package net.fentalio.vsfa.v105v.dailywork;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import net.fentalio.vsfa.VSfaBaseFragment;

/**
 * 工作管理主页,ViewPager的适配器
 */
class WorkManagerViewPagerAdapter extends FragmentStatePagerAdapter
{
    private final FragmentActivity mContext;
    private final List<WorkStep> mSteps;
    private final Bundle mArgs;
    /**
     * Holds fragments built before the pager requested them, keyed by page index; getItem takes
     * each one out when it is handed over.
     */
    private SparseArray<Fragment> mCache = new SparseArray<>();

    public WorkManagerViewPagerAdapter(FragmentActivity context, List<WorkStep> steps, Bundle args)
    {
        super(context.getSupportFragmentManager());
        mContext = context;
        mSteps = steps;
        mArgs = args;
    }

    @Override
    public int getCount()
    {
        return mSteps.size();
    }

    /**
     * Returns null for an index outside the steps. Otherwise the step's ClassType must extend
     * VSfaBaseFragment, or the cast fails.
     */
    public VSfaBaseFragment getFragmentInstance(int i)
    {
        if (i >= 0 && i < mSteps.size())
        {
            List<Fragment> fragmentList = mContext.getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragmentList)
            {
                if (fragment instanceof VSfaBaseFragment)
                {
                    if (fragment.getArguments() != null)
                    {
                        if (fragment.getArguments().getInt("每一个fragmnt当前位置", -1) == i)
                        {
                            return (VSfaBaseFragment) fragment;
                        }
                    }
                }
            }
            return (VSfaBaseFragment) getItemAndCache(i);
        } else
        {
            return null;
        }
    }

    @Override
    public Fragment getItem(int i)
    {
        Fragment fragment = mCache.get(i);
        if (fragment != null)
        {
            // Removed so that the pager owns the instance from now on; a later getItem for the
            // same page builds a new fragment.
            mCache.remove(i);
            return fragment;
        }
        WorkStep step = mSteps.get(i);
        Bundle args = new Bundle();
        // Arguments are merged in order, so keys in mArgs and then step.Args override earlier ones
        // with the same name, including this index key.
        args.putInt("每一个fragmnt当前位置", i);
        if (mArgs != null)
        {
            args.putAll(mArgs);
        }
        if (step.Args != null)
            args.putAll(step.Args);
        return Fragment.instantiate(mContext, step.ClassType.getName(), args);
    }

    public Fragment getItemAndCache(int i)
    {
        Fragment fragment = mCache.get(i);
        if (fragment != null)
        {
            return fragment;
        }
        fragment = getItem(i);
        mCache.put(i, fragment);
        return fragment;
    }
}
