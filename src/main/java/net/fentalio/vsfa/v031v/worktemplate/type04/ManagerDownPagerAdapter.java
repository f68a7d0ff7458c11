/*
 * Supplies pager pages by creating a fragment of the class at each list position, passing the
 * activity's intent extras plus the position under ARGUMENTS_EXTRA_KEY_FRAGMENT_LOCATION.
 * getFragmentInstance lets callers reach a page's fragment before or after the pager creates it.
 * It first searches the FragmentManager by that position argument, otherwise it creates one with
 * getItemAndCache so that the later getItem call hands back the same instance.
 */
package net.fentalio.vsfa.v031v.worktemplate.type04;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import net.fentalio.vsfa.VSfaBaseFragment;

/**
 * 按位置创建Fragment，并在参数中记录其位置，提前创建的实例会被缓存一次
 */
public class ManagerDownPagerAdapter extends FragmentPagerAdapter {
    private final FragmentActivity mContext;
    private final List<Class<?>> mFragments;
    private final SparseArray<Fragment> mCache = new SparseArray<Fragment>();

    /**
     * 存放每个Fragment在适配器中位置的参数键
     */
    public static final String ARGUMENTS_EXTRA_KEY_FRAGMENT_LOCATION = "ManagerDownPagerAdapter每一个fragmnt当前位置";
    /**
     * The order of the fragment classes sets each page's position.
     */
    public ManagerDownPagerAdapter(FragmentActivity context, List<Class<?>> fragments) {
        super(context.getSupportFragmentManager());
        mContext = context;
        mFragments = fragments;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
    public VSfaBaseFragment getFragmentInstance(int i){
        // Positions outside 0 to getCount() - 1 give null.
        if(i < 0 || i >= getCount()){
            return null;
        }
        List<Fragment> fragmentList = mContext.getSupportFragmentManager().getFragments();
        if(fragmentList != null) {
            for (Fragment item : fragmentList) {
                if (item == null || item.getArguments() == null)continue;
                if (!(item instanceof VSfaBaseFragment))continue;
                if(item.getArguments().getInt(ARGUMENTS_EXTRA_KEY_FRAGMENT_LOCATION, -1) == i){
                    //FragmentManager中已有该位置的实例
                    return (VSfaBaseFragment) item;
                }
            }
        }
        return (VSfaBaseFragment)getItemAndCache(i);
    }
    @Override
    public Fragment getItem(int position) {
        // An instance made ahead by getItemAndCache is returned here, so the pager shows the same
        // object callers already hold.
        Fragment pFragment = mCache.get(position);
        if (pFragment != null) {
            mCache.remove(position);//缓存的实例只使用一次
            return pFragment;
        }
        Bundle bundle = mContext.getIntent().getExtras();
        if(bundle == null){//Activity没有Extras时新建
            bundle = new Bundle();
        }
        // The stored position lets getFragmentInstance match fragments the FragmentManager already
        // holds.
        bundle.putInt(ARGUMENTS_EXTRA_KEY_FRAGMENT_LOCATION, position);
        return Fragment.instantiate(mContext,
                mFragments.get(position).getName(),
                bundle);
    }
    public Fragment getItemAndCache(int position) {
        // Unlike getItem, a cache hit here leaves the entry in place.
        Fragment pFragment = mCache.get(position);
        if (pFragment == null)
            mCache.put(position, pFragment = getItem(position));
        return pFragment;
    }
}
