/*
 * Supplies ViewPager pages from a list of fragment classes. Each page is instantiated with the
 * activity's intent extras plus its own position stored under
 * ARGUMENTS_EXTRA_KEY_FRAGMENT_LOCATION. getFragmentInstance lets callers reach a page before or
 * after the pager creates it: it first searches the activity's FragmentManager for a fragment
 * carrying that position, and otherwise creates one and parks it in mCache. getItem later hands a
 * parked fragment to the pager once and removes it from the cache, so the instance the caller
 * received is the one the pager shows.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import net.fentalio.vsfa.VSfaBaseFragment;

public class ManagerDownPagerAdapter extends FragmentPagerAdapter {

    /** 此子Fragment当前的位置 */
    public static final String ARGUMENTS_EXTRA_KEY_FRAGMENT_LOCATION = "ManagerDownPagerAdapter每一个fragmnt当前位置";
    /**
     * Fragments created ahead of the pager by getItemAndCache, keyed by position; each entry lasts
     * only until getItem consumes it.
     */
    private final SparseArray<Fragment> mCache = new SparseArray<Fragment>();

    private List<Class<?>> mFragments;
    private FragmentActivity mContext;

    public ManagerDownPagerAdapter(FragmentActivity context,List<Class<?>> fragmentList) {
        super(context.getSupportFragmentManager());
        mContext = context;
        mFragments = fragmentList;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    public VSfaBaseFragment getFragmentInstance(int position) {
        // Out-of-range positions give null. Every class in the list must extend VSfaBaseFragment,
        // or the casts below throw ClassCastException.
        if(position < 0 || position >= getCount()) {
            return null;
        }

        List<Fragment> fragments = mContext.getSupportFragmentManager().getFragments();
        if(fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.getArguments() != null
                        && fragment.getArguments().getInt(ARGUMENTS_EXTRA_KEY_FRAGMENT_LOCATION, -1) == position) {
                    return (VSfaBaseFragment) fragment;
                }
            }
        }
        return (VSfaBaseFragment)getItemAndCache(position);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = mCache.get(position);
        if (f != null) {
            mCache.remove(position);
            return f;
        }

        Bundle bundle = mContext.getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt(ARGUMENTS_EXTRA_KEY_FRAGMENT_LOCATION, position);
        return Fragment.instantiate(mContext, mFragments.get(position).getName(),bundle);
    }

    public Fragment getItemAndCache(int position) {
        Fragment f = mCache.get(position);
        if (f == null) {
            f = getItem(position);
            mCache.put(position, f);
        }

        return f;
    }

}
