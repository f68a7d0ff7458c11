/*
 * Binds SignInPhotoEntity items into grid cells whose height is the screen width divided by the
 * column count. Each cell shows the item's photo URL through SyncServiceDwonCustomerImage, or an
 * add-image placeholder when the URL is empty.
 */
package net.fentalio.vsfa.v004v.camera;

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

public class PhotoGridViewAdapter extends BaseAdapterEx2<SignInPhotoEntity>
{
    /**
     * Used as a divisor in getView, so it must not be zero.
     */
    private final int Columns;//列数
    private final Context mContext;

    public PhotoGridViewAdapter(Context ctx,int ItemLayoutId,List<SignInPhotoEntity> DataList, int Columns)
    {
        super(ctx, ItemLayoutId, DataList);
        this.Columns = Columns;
        this.mContext=ctx;
    }

    /**
     * Example: a 1080 px wide screen with Columns 4 gives cells 270 px tall. The width is
     * MATCH_PARENT, so the grid column decides it.
     */
    @Override
    public View getView(int position,View view,ViewGroup parent, SignInPhotoEntity item)
    {
        //每项的高度等于屏幕宽度除以列数(Columns)
        view.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                ScreenUtils.getWidthPixels() / Columns));
        // The item is stored on the view so click handlers can get it back from the cell.
        view.setTag(item);

        ImageView imageView=view.findViewById(R.id.imageView);
        if(TextUtils.isEmpty(item.getPhotocURL())){
            imageView.setImageResource(R.drawable.ic_add_image);
        }else{
            SyncServiceDwonCustomerImage.setImage(mContext,imageView,item.getPhotocURL());
        }
        return view;
    }

}
