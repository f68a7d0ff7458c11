/*
 * Pages a ViewPager through a fixed list of prebuilt views. Each view serves as both the page and
 * its key object: it is added to the container when the pager asks for it and removed when the
 * pager drops it.
 */
package net.fentalio.vsfa.v112v.routemanage.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class RouteViewPageAdapter extends PagerAdapter {

    private List<View> mViewList;

    public RouteViewPageAdapter(List<View> mViewList) {
        this.mViewList = mViewList;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes by position; the view stays in the list, so the pager can add it again later.
        container.removeView(mViewList.get(position));
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViewList.get(position);
        ViewGroup viewGroup;
        // addView throws IllegalStateException if the view still has a parent. The old parent is
        // therefore detached from its old parent first.
        if ((viewGroup = (ViewGroup) view.getParent()) != null) {
            viewGroup.removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the view itself as the key.
        return view == object;
    }
}
