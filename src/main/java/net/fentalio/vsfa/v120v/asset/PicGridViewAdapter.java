/*
 * Shows a grid of image URLs in cells whose height is a third of the screen width, with an
 * add-image icon in any cell whose URL is empty. Non-empty URLs are loaded through
 * SyncServiceDwonCustomerImage.setImage. The nested broadcast receiver holds the adapter and calls
 * its refresh on every broadcast it gets. To have cells redrawn after images arrive, the host
 * registers the receiver returned by getGridAdapterSyncDownImageBroadCast.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class PicGridViewAdapter extends BaseAdapterEx2<String> {
    private final Context mContext;
    /**
     * Created once per adapter and bound to it, so registering this receiver ties refreshes to
     * this adapter instance.
     */
    private final GridAdapterSyncDownImageCast mGridAdapterSyncDownImageCast;

    public PicGridViewAdapter(Context context, List<String> list) {
        super(context, R.layout.item_view_only_image, list);
        mContext = context;
        mGridAdapterSyncDownImageCast = new GridAdapterSyncDownImageCast(this);
    }

    public GridAdapterSyncDownImageCast getGridAdapterSyncDownImageBroadCast() {
        return mGridAdapterSyncDownImageCast;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent, @NonNull String url) {
        // Width fills the column and height is screen width divided by 3, e.g. a 1080 px wide
        // screen gives 360 px tall cells.
        itemView.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtils.getWidthPixels() / 3));
        // Stores the URL on the cell view so code holding the view can read which image it shows.
        itemView.setTag(url);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
        // An empty URL marks the slot for adding a new picture rather than showing one.
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(R.drawable.ic_add_image);
        } else {
            SyncServiceDwonCustomerImage.setImage(mContext, imageView,  url);
        }
        return itemView;
    }

    public static class GridAdapterSyncDownImageCast extends BroadcastReceiver {
        private final PicGridViewAdapter mPicGridViewAdapter;

        public GridAdapterSyncDownImageCast(PicGridViewAdapter picGridViewAdapter) {
            mPicGridViewAdapter = picGridViewAdapter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are ignored, and any broadcast delivered here triggers a full
            // refresh of the grid.
            mPicGridViewAdapter.refresh();
        }
    }
}
