/*
 * Shows PhotoPanelEntity photos, each with an error text, and can add an "add" cell at the end.
 * When that cell is on, getCount reports one extra position and getItem returns a fresh empty
 * entity for it. getView treats any entity with a blank original path as the add cell. An optional
 * listener supplies the item layout and adjusts each view after the default binding.
 * setIsNeedShowAddButton and setImageSizeOfDp do not refresh the list, so call
 * notifyDataSetChanged after them.
 */
package net.fentalio.vsfa.v004v.camera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class PhotoPanelAdapter extends BaseAdapterEx2<PhotoPanelEntity>
{
    private boolean mIsNeedShowAddButton = false;
    /**
     * -1 means keep the image size from the layout.
     */
    private int mImageSizeOfPx = -1;
    @DrawableRes
    private int mAddImageResId = R.drawable.ic_add_image;
    /**
     * May be null. Then the default layout is used and no extra binding runs.
     */
    private final OnPhotoItemConvertViewListener mOnPhotoItemConvertViewListener;
    public PhotoPanelAdapter(Context ctx, List<PhotoPanelEntity> DataList) {
        this(ctx,DataList, false);
    }
    public PhotoPanelAdapter(Context ctx, List<PhotoPanelEntity> DataList, boolean isNeedShowAddButton) {
       this(ctx,DataList, isNeedShowAddButton, null);
    }
    public PhotoPanelAdapter(Context ctx, List<PhotoPanelEntity> DataList, boolean isNeedShowAddButton, OnPhotoItemConvertViewListener onPhotoItemConvertViewListener) {
        // The layout is fixed at construction. A listener's layout must still contain imageView
        // and txvInfo, because getView looks both up without a check.
        super(ctx, onPhotoItemConvertViewListener != null ? onPhotoItemConvertViewListener.getItemLayoutResId() : R.layout.item_view_image_with_error_info, DataList);
        mIsNeedShowAddButton = isNeedShowAddButton;
        mOnPhotoItemConvertViewListener = onPhotoItemConvertViewListener;
    }

    /**
     * 设置"添加"格子显示的图标
     */
    public void setAddImageResId(@DrawableRes int addImageResId) {
        mAddImageResId = addImageResId;
        // Refreshes the list so a visible add cell picks up the new icon.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: 3 photos with the add button on give 4 positions, and index 3 is the add cell.
        return mIsNeedShowAddButton ? super.getCount() + 1 : super.getCount();
    }

    @Nullable
    @Override
    public PhotoPanelEntity getItem(int i) {
        // Each call builds a new empty entity; its blank path is what getView uses to show the add
        // icon.
        if(mIsNeedShowAddButton && super.getCount()==i){
            return new PhotoPanelEntity();
        }else {
            return super.getItem(i);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent, PhotoPanelEntity item) {
        ImageView imageView= view.findViewById(R.id.imageView);
        // Applies only after setImageSizeOfDp has been called. The size is then set on both width
        // and height.
        if(mImageSizeOfPx != -1){
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = layoutParams.height = mImageSizeOfPx;
            imageView.setLayoutParams(layoutParams);
        }
        // A real entity with a blank or whitespace-only path is drawn the same way as the add
        // cell.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())){
            imageView.setImageResource(mAddImageResId);
        }else{
            SyncServiceDwonCustomerImage.setImage(mContext, imageView, item.getOriginalPath());
        }
        TextView txvInfo = view.findViewById(R.id.txvInfo);
        // The text is hidden when the error is blank but is still set, so a recycled view never
        // shows an old message.
        txvInfo.setVisibility(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.getErrorInfo())
                ? View.VISIBLE : View.GONE);
        txvInfo.setText(item.getErrorInfo());
        // A new listener is attached on each bind, so a recycled view always shows the current
        // item's error.
        txvInfo.setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                MessageUtils.showOkMessageBox(mContext, "", item.getErrorInfo());
            }
        }));
        // Runs last, so the listener can override anything bound above.
        if(mOnPhotoItemConvertViewListener != null) {
            mOnPhotoItemConvertViewListener.convertView(view, item);
        }
        return view;
    }

    public void setIsNeedShowAddButton(boolean isNeedShowAddButton) {
        // Changes the count returned by getCount; call notifyDataSetChanged afterwards.
        mIsNeedShowAddButton = isNeedShowAddButton;
    }

    public void setImageSizeOfDp(float imageSizeOfDp) {
        // The size is converted to pixels once and applied on the next getView.
        mImageSizeOfPx = ScreenUtils.dip2px(imageSizeOfDp);
    }

    public OnPhotoItemConvertViewListener getOnPhotoItemConvertViewListener(){
        return mOnPhotoItemConvertViewListener;
    }

    public interface OnPhotoItemConvertViewListener{
        void convertView(View itemView, PhotoPanelEntity item);
        @LayoutRes int getItemLayoutResId();
    }
}
