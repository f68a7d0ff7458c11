/*
 * Fills a grid of sign-in photo cells whose row height is the screen width divided by the column
 * count given at construction. Each cell carries its entity as the view tag. An empty photo URL
 * shows the add-image placeholder, and any other URL is handed to
 * SyncServiceDwonCustomerImage.setImage to load into the cell.
 */
package net.fentalio.vsfa.v101v.attendance.promotion;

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
import net.fentalio.vsfa.v101v.attendance.SignInPhotoEntity;

class PromotionAttendancePhotoAdapter extends BaseAdapterEx2<SignInPhotoEntity> {
    private final Context mContext;
    private int Columns;

    public PromotionAttendancePhotoAdapter(Context context, int resource, List<SignInPhotoEntity> objects, int columns) {
        super(context, resource, objects);
        Columns = columns;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, SignInPhotoEntity entity) {
        AbsListView.LayoutParams lParams = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getWidthPixels() / Columns);
        convertView.setLayoutParams(lParams);

        // Stores the entity on the view so it can be read back from the cell later.
        convertView.setTag(entity);
        ImageView ivImagePreview = (ImageView) convertView.findViewById(R.id.imageView);
        if(TextUtils.isEmpty(entity.getPhotocURL()))
            ivImagePreview.setImageResource(R.drawable.ic_add_image);
        else
            SyncServiceDwonCustomerImage.setImage(mContext, ivImagePreview, entity.getPhotocURL());
        return convertView;
    }
}
