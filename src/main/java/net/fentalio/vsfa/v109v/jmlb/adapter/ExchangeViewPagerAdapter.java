/*
 * Supplies the two exchange pages to a ViewPager. Page 0 is the cash exchange fragment and page 1
 * is the product exchange fragment.
 */
package net.fentalio.vsfa.v109v.jmlb.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import net.fentalio.vsfa.v109v.jmlb.exchange.ExchangeCashFragment;
import net.fentalio.vsfa.v109v.jmlb.exchange.ExchangeProductFragment;

//币兑换选择适配器
public class ExchangeViewPagerAdapter extends FragmentPagerAdapter {


    public ExchangeViewPagerAdapter(FragmentActivity activity) {
        super(activity.getSupportFragmentManager());

    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment. FragmentPagerAdapter asks for one only when no fragment
        // exists yet for that position.
        return position == 0 ? new ExchangeCashFragment() : new ExchangeProductFragment() ;
    }

    public int getCount() {
        return 2;
    }

}
