/*
 * Shows a list of customer image file names, one picture per row: the base adapter supplies each
 * row view and its file name, and getView hands both to SyncServiceDwonCustomerImage.setImage to
 * load the picture.
 */
package net.fentalio.vsfa.v040v.review;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class ShowDetailImgsAdapter extends BaseAdapterEx2<String> {
    public ShowDetailImgsAdapter(Context context, List<String> list) {
        super(context, R.layout.item_view_only_image2, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, @NonNull String fileName) {
        // The row layout passed to super must contain an ImageView with id imageView.
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        SyncServiceDwonCustomerImage.setImage(mContext, imageView, fileName);
        return convertView;
    }
}
