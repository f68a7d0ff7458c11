/*
 * Registers a default creator with SmartSwipeRefresh so refresh headers and footers it creates
 * afterwards are classic views with a separator-colored background. init should run once before
 * any refresh view is built. The footer shows its no-more-data text only when that state is set,
 * and the header goes back to its pulling text after each reset.
 */
package net.fentalio.vsfa.v003v.component;

import android.app.Application;
import android.content.Context;

import com.billy.android.swipe.SmartSwipeRefresh;
import com.billy.android.swipe.refresh.ClassicFooter;
import com.billy.android.swipe.refresh.ClassicHeader;

import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.vsfa.R;

public class SmartSwipeRefreshHelper {
    public static void init(Application application) {
        SmartSwipeRefresh.setDefaultRefreshViewCreator(new SmartSwipeRefresh.SmartSwipeRefreshViewCreator() {
            @Override
            public SmartSwipeRefresh.SmartSwipeRefreshFooter createRefreshFooter(Context context) {
                return new MyFooter(context);
            }

            @Override
            public SmartSwipeRefresh.SmartSwipeRefreshHeader createRefreshHeader(Context context) {
                return new MyHeader(context);
            }
        });
    }

    private static class MyFooter extends ClassicFooter {
        public MyFooter(Context context) {
            super(context);
        }

        @Override
        public void onInit(boolean isVertical) {
            super.onInit(isVertical);
            // Set after super.onInit so this background is applied last.
            setBackgroundColor(ResourceUtils.getColor(R.color.groups_separator_line_color));
        }

        @Override
        public void setNoMoreData(boolean isNoMoreData) {
            // Only the true case changes the text; setting false stores the flag and leaves the
            // current text as it is.
            mNoMoreData = isNoMoreData;
            if (isNoMoreData) {
                setText(com.billy.android.swipe.R.string.ssr_footer_no_more_data);
            }
        }
    }
    private static class MyHeader extends ClassicHeader {
        public MyHeader(Context context) {
            super(context);
        }

        @Override
        public void onInit(boolean isVertical) {
            super.onInit(isVertical);
            setBackgroundColor(ResourceUtils.getColor(R.color.groups_separator_line_color));
        }

        @Override
        public void onReset() {
            super.onReset();
            // Restores the pulling prompt on reset so the next pull starts with that text.
            setText(com.billy.android.swipe.R.string.ssr_header_pulling);
        }
    }


}
