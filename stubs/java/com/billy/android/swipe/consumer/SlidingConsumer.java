// Stand-in for SmartSwipe (com.billy.android.swipe): the consumer that slides the refresh header and footer
// in from the edges of the wrapped view.
package com.billy.android.swipe.consumer;

import com.billy.android.swipe.SwipeConsumer;

public class SlidingConsumer extends SwipeConsumer {
    private boolean mDrawerExpandable;

    /** When set, a header or footer may be pulled out beyond its own height. */
    public SlidingConsumer setDrawerExpandable(boolean expandable) {
        mDrawerExpandable = expandable;
        return this;
    }

    public boolean isDrawerExpandable() {
        return mDrawerExpandable;
    }
}
