/*
 * Declares the view operations a stitch-camera screen exposes to its presenter: loading and tip
 * display, button enabling, guide and stitch-preview updates, alerts, torch state, and access to
 * the camera preview surface.
 */
package com.baidu.ai.easydl.montage.page.photo.mobilestitch;

import android.graphics.PointF;
import android.view.TextureView;

import java.util.List;

public interface IMobileStitchView {

    /**
     * Status codes passed to showTip; the activity maps each of these three values to its own tip
     * icon.
     */
    int TIPS_STATUS_CORRECT = 1;
    int TIPS_STATUS_WARNING = 2;
    int TIPS_STATUS_ERROR = 3;

    void showLoading(String msg);
    void hideLoading();
    void enableUndoBtn(boolean enable);
    void enableTakePhotoBtn(boolean enable);
    void showTip(int status, String msg);
    void hideTip();
    void updateGuideView(boolean isFill, List<PointF> displayedPoints);
    TextureView getCamPreviewArea();
    void updateStitchPreviewAndUndoButton(String imagePath, int undoVisibility);
    void showAlertDialog(String msg);
    void updateTorchBtnStatus(boolean isChecked);
}
