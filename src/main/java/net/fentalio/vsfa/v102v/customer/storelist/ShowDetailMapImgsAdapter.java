/*
 * Shows a list of image strings, one image per row, using the item_view_only_image layout. For
 * each row it hands the string and that row's ImageView to SyncServiceDwonCustomerImage.setImage,
 * along with the no-photo customer drawable.
 */
package net.fentalio.vsfa.v102v.customer.storelist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class ShowDetailMapImgsAdapter extends BaseAdapterEx2<String> {
    public ShowDetailMapImgsAdapter(Context context, List<String> imgUrls) {
        super(context, R.layout.item_view_only_image, imgUrls);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, @NonNull String item) {
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        SyncServiceDwonCustomerImage.setImage(mContext, imageView, item, R.drawable.ic_no_photo_customer_selector);
        return convertView;
    }
}
