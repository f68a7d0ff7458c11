/*
 * Sorts objects that expose a timestamp so that larger timestamps come first. It does this by
 * passing the two arguments to a three-way long comparison in swapped order.
 */
package net.fentalio.vsfa.v002v.entity;

import android.os.Build;

import java.util.Comparator;

public class TimestampComparator implements Comparator<TimestampComparator.ITimestampComparator> {
    private static int compare(final long lXValue, final long lYValue){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return (lXValue < lYValue) ? -1 : ((lXValue == lYValue) ? 0 : 1);
        else//Build.VERSION.SDK_INT <= 18
            return (lXValue < lYValue) ? -1 : ((lXValue == lYValue) ? 0 : 1);
    }
    @Override//时间近的排在前面
    public int compare(ITimestampComparator rx, ITimestampComparator ry) {
        // The arguments are swapped on purpose. For timestamps 5 and 9, compare(9, 5) returns 1,
        // so the item stamped 9 sorts ahead of the one stamped 5.
        return compare(ry.getTimestamp(), rx.getTimestamp());
    }

    public interface ITimestampComparator{
        long getTimestamp();
        void setTimestamp(long timestamp);
    }
}
