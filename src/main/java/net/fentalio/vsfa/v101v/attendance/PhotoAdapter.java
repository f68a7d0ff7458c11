/*
 * Binds sign-in photo entries to grid cells whose height is the screen width divided by the column
 * count. For each entry the cell shows the image from the local file for its URL, or a placeholder
 * while a download is requested, or an add-image icon when the entry has no URL.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class PhotoAdapter extends BaseAdapterEx2<SignInPhotoEntity> {
	private int Columns;
	private final Context mContext;
	private DisplayMetrics mDisplayMetrics;
	public PhotoAdapter(Context context, int resource,
			List<SignInPhotoEntity> objects,int Columns) {
		super(context, resource, objects);
		this.mDisplayMetrics = context.getResources().getDisplayMetrics();
		this.mContext = context;
		this.Columns = Columns;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent, SignInPhotoEntity itemData) {
		// Height is the screen width over Columns, e.g. 1080 px wide with 4 columns gives 270 px;
		// Columns must be nonzero.
		convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(mDisplayMetrics.widthPixels / Columns)));
		// The tag carries the entry, so code holding the view can read it back.
		convertView.setTag(itemData);
		ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
		File file = VSfaConfig.getImageSDFile(itemData.getPhotocURL());
		// An entry without a URL acts as the add slot.
		if(TextUtils.isEmpty(itemData.getPhotocURL()))
		{
			imageView.setImageResource(R.drawable.ic_add_image);
		}
		else if(file.exists())
		{
			// If the local file cannot be set on the view, the default photo is shown.
			if(!ImageUtils.setImageViewBitmap(imageView,file.getAbsolutePath()))
			{
				imageView.setImageResource(R.drawable.ic_default_photo_selector);
			}
		}
		else
		{
			imageView.setImageResource(R.drawable.ic_default_photo_selector);
			// The placeholder stays until the view is bound again, and a download is started on
			// each bind while the file is missing.
			SyncServiceDwonCustomerImage.startDownloadImage(mContext, itemData.getPhotocURL());
		}
		return convertView;
	}
}
