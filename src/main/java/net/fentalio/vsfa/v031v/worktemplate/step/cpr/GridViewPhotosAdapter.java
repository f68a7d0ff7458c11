/*
 * Binds a list of photo entries into grid cells, each showing the image, an optional error line
 * below it and an optional tag label. A cell whose photo has no original path shows an add-image
 * placeholder instead of loading a picture. Every cell carries the KPI item as its view tag, so
 * code that holds only the cell view can reach the KPI item.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;

public class GridViewPhotosAdapter extends BaseAdapterEx2<PhotoPanelEntity> {
    private final Context mContext;
    private final KpiItemEntity mKpiItemEntity;

    public GridViewPhotosAdapter(Context context, KpiItemEntity kpiItemEntity, List<PhotoPanelEntity> items) {
        // Each cell inflates item_view_image_with_error_info, which must contain imageView,
        // txvInfo and txvTag for the casts in getView.
        super(context, R.layout.item_view_image_with_error_info, items);
        this.mContext = context;
        this.mKpiItemEntity = kpiItemEntity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, PhotoPanelEntity item) {
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);

        // A blank or whitespace-only path marks a slot that has no photo.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())) {
            imageView.setImageResource(R.drawable.ic_add_image);
        } else {
            SyncServiceDwonCustomerImage.setImage(mContext, imageView, item.getOriginalPath());
        }
        // The tag is reset on every bind, so a recycled cell always points to this adapter's KPI
        // item.
        convertView.setTag(mKpiItemEntity);

        getView_InitBottomInfo((TextView) convertView.findViewById(R.id.txvInfo), item);
        getView_InitTagInfo((TextView) convertView.findViewById(R.id.txvTag), item);

        return convertView;
    }

    /**
     * The error text is shown only when it is non-blank. After visibility and text are set, the
     * sample-image API, when enabled, receives the same TextView and photo. The method is
     * protected, so subclasses can replace it.
     */
    protected void getView_InitBottomInfo(TextView textView, PhotoPanelEntity photoPanelEntity) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(photoPanelEntity.getErrorInfo())) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(photoPanelEntity.getErrorInfo());
        }
        if (WebApi4GetSampleImage.isEnable()) {
            WebApi4GetSampleImage.whenInitDisplayNameTextView(textView, photoPanelEntity);
        }
    }

    private void getView_InitTagInfo(TextView textView, PhotoPanelEntity photoPanelEntity) {
        // Hidden when blank so that it takes no space.
        String tagInfo = photoPanelEntity.getTagInfo();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(tagInfo)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(tagInfo);
        }
    }
}
