package net.fentalio.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 设置视频路径时挂上MediaControllerEx播放控制条(首次设置时创建)
 */
public class VideoViewEx extends VideoView {
    protected MediaControllerEx mMediaController;

    public VideoViewEx(Context context) {
        super(context);
    }

    public VideoViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setVideoPath(String path) {
        if (mMediaController == null) {
            mMediaController = new MediaControllerEx(getContext());
            mMediaController.setAnchorView(this);
            setMediaController(mMediaController);
        }
        super.setVideoPath(path);
    }
}
