/*
 * Extends the shared photo-taking grid with a retake mode. Passing a photo list to
 * setTakedPhotoList turns retake mode on when the list is non-empty, which swaps the add-image
 * icon. In retake mode, performTakePhoto first shows a confirmation dialog. On confirm, it runs
 * the optional retake listener and then the base capture.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import java.util.List;

import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.PhotoTakerNoScrollGridView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class SellPhotoTakerNoScrollGridView extends PhotoTakerNoScrollGridView {
    /**
     * Written only by setAiRetakeMode, so it is true exactly while the last list given to
     * setTakedPhotoList was non-empty.
     */
    public boolean mIsAiRetake;
    /**
     * Optional hook; it is null-checked before use and runs only when the user confirms a retake.
     */
    public Runnable mOnRetakeListener;

    public SellPhotoTakerNoScrollGridView(Context context) {
        super(context);
    }

    public SellPhotoTakerNoScrollGridView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SellPhotoTakerNoScrollGridView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public void performTakePhoto() {
        // Outside retake mode the capture goes straight to the base class; inside it, Cancel
        // dismisses the dialog and no photo is taken.
        if (mIsAiRetake) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.label_re_take_photo)
                    .setMessage(R.string.s1744)
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            // The listener runs before the base capture, so whatever it changes is
                            // in place before the new photo request starts.
                            if (mOnRetakeListener != null) {
                                mOnRetakeListener.run();
                            }
                            SellPhotoTakerNoScrollGridView.super.performTakePhoto();
                        }
                    }).show();
        } else {
            super.performTakePhoto();
        }
    }

    /**
     * If no adapter is attached yet, only the flag changes and the icon is left as it is.
     */
    private void setAiRetakeMode(boolean isRetake) {
        mIsAiRetake = isRetake;
        PhotoPanelAdapter photoAdapter = mAdapterPicList;
        if (photoAdapter != null) {
            photoAdapter.setAddImageResId(
                    isRetake
                            ? R.drawable.ic_add_image_retake
                            : R.drawable.ic_add_image);
        }

        // The refresh is posted to the view's message queue rather than run inline, and it is
        // skipped when there are no photos to redraw.
        if (!getTakedPhotoList().isEmpty()) {
            post(() -> mAdapterPicList.refresh());
        }
    }

    public void setOnRetakeListener(Runnable onRetakeListener) {
        mOnRetakeListener = onRetakeListener;
    }

    @Override
    public void setTakedPhotoList(List<PhotoPanelEntity> takedPhotoList) {
        super.setTakedPhotoList(takedPhotoList);
        // The mode is read from getTakedPhotoList after the base call, so it reflects the stored
        // list: an empty list gives normal mode and any photo gives retake mode.
        setAiRetakeMode(!getTakedPhotoList().isEmpty());
    }
}
