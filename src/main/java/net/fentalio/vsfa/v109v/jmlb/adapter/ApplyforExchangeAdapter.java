/*
 * Shows each coin-apply picture as a cell whose height is one third of the screen width. A cell
 * shows an add-image placeholder when the entity has no picture URL, and the stored picture
 * otherwise.
 */
package net.fentalio.vsfa.v109v.jmlb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v109v.jmlb.table.TS81_CoinApplyPicsEntity;

public class ApplyforExchangeAdapter extends BaseAdapterEx2<TS81_CoinApplyPicsEntity> {

    public ApplyforExchangeAdapter(Context context, int vID_layout_item_resource, List<TS81_CoinApplyPicsEntity> objects) {
        super(context, vID_layout_item_resource,objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, TS81_CoinApplyPicsEntity item) {
        // The height is a third of the screen width in pixels, so a 1080-pixel-wide screen gives
        // 360. This relies on convertView already being inflated when it is passed in.
        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ScreenUtils.getWidthPixels() / 3));
        // The entity is stored as the tag so that code holding only the view can get back to its
        // item.
        convertView.setTag(item);
        ImageView img = (ImageView) convertView.findViewById(R.id.imageView);
        if(TextUtils.isEmpty(item.getApplyPicURL())) {
            img.setImageResource(R.drawable.ic_add_image);
        }else {
            SyncServiceDwonCustomerImage.setImage(mContext,img,item.getApplyPicURL());
        }
        return convertView;
    }
}
