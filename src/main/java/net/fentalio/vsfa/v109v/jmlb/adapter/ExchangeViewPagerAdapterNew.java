/*
 * Supplies a single-page pager whose only page is the new cash exchange fragment.
 */
package net.fentalio.vsfa.v109v.jmlb.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import net.fentalio.vsfa.v109v.jmlb.exchange.ExchangeCashFragmentNew;

public class ExchangeViewPagerAdapterNew extends FragmentPagerAdapter {

    public ExchangeViewPagerAdapterNew(FragmentActivity activity) {
        super(activity.getSupportFragmentManager());

    }

    @Override
    public Fragment getItem(int position) {
        // The position is ignored because getCount reports one page, so only position 0 is ever
        // requested.
        return new ExchangeCashFragmentNew();
    }

    public int getCount() {
        return 1;
    }

}
