// Stand-in for SmartSwipe (com.billy.android.swipe): the swipe behaviour attached to a wrapped view.
package com.billy.android.swipe;

public abstract class SwipeConsumer {
    /** This consumer as the given consumer type. */
    public <T extends SwipeConsumer> T as(Class<T> type) {
        return type.cast(this);
    }
}
