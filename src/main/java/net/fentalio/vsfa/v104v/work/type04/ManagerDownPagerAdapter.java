/*
 * Builds pager pages from a list of fragment classes and stores each page's position in its
 * arguments, so an existing page can be found again later. getFragmentInstance first scans the
 * activity's fragment manager for a fragment whose arguments hold the requested position. If none
 * is found, it creates one through getItemAndCache, which parks the new instance in mCache. The
 * next getItem call for that position returns the parked instance and clears its cache slot.
 */
package net.fentalio.vsfa.v104v.work.type04;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import net.fentalio.vsfa.VSfaBaseFragment;

public class ManagerDownPagerAdapter extends FragmentPagerAdapter {
    /**
     * Argument key that holds a page's position; a fragment without it reads as -1, which never
     * matches a valid position.
     */
    public static final String ARGUMENTS_EXTRA_KEY_FRAGMENT_LOCATION = "ManagerDownPagerAdapter每一个fragmnt当前位置";
    private FragmentActivity mContext;
    private List<Class<?>> mFragments;
    private final SparseArray<Fragment> mCache = new SparseArray<Fragment>();

    public ManagerDownPagerAdapter(FragmentActivity context, List<Class<?>> fragments) {
        super(context.getSupportFragmentManager());
        this.mContext = context;
        mFragments = fragments;
    }

    @Override public int getCount() {
        return mFragments.size();
    }

    public VSfaBaseFragment getFragmentInstance(int position){
        // An out-of-range position gives null rather than an exception.
        if(position < 0 || position >= getCount()) return null;
        List<Fragment> list = mContext.getSupportFragmentManager().getFragments();
        if(list != null) {
            for (Fragment fragment : list) {
                // The position stored by getItem is what links a live fragment back to its page
                // index.
                if(fragment != null && fragment.getArguments().getInt(ARGUMENTS_EXTRA_KEY_FRAGMENT_LOCATION, -1) == position){
                    return (VSfaBaseFragment)fragment;
                }
            }
        }
        return (VSfaBaseFragment)getItemAndCache(position);
    }

    @Override public Fragment getItem(int position) {
        Fragment fragment = mCache.get(position);
        if (fragment != null) {
            // Removing the entry makes a cached instance single-use, so a later getItem for the
            // same position builds a fresh fragment.
            mCache.remove(position);
            return fragment;
        }
        // Each page's arguments start from the activity intent's extras, with the page position
        // added.
        Bundle arguments = mContext.getIntent().getExtras();
        arguments.putInt(ARGUMENTS_EXTRA_KEY_FRAGMENT_LOCATION,position);
        fragment = Fragment.instantiate(mContext, mFragments.get(position).getName(), arguments);
        return fragment;
    }

    public Fragment getItemAndCache(int position) {
        Fragment fragment = mCache.get(position);
        if (fragment == null) {
            fragment = getItem(position);
            mCache.put(position, fragment);
        }
        return fragment;
    }
}
