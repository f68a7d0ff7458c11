/*
 * A video capture screen on the base camera activity with its own layout. Back is refused with a
 * short toast while the launch intent's video-start extra holds a positive elapsed time.
 */
package net.fentalio.opencamera;

import android.os.Bundle;

import net.fentalio.framework.utils.ToastEx;
import net.sourceforge.opencamera.MainActivity;
import net.sourceforge.opencamera.R;

public class MainExVideoActivity extends MainActivity {
    @Override
    protected int getContentViewLayoutResID() {
        return R.layout.activity_main_video;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        if(getIntent().getLongExtra(OpenCameraStartHelper.EXTRA_KEY_LNG_TAKED_VIDEO_ELAPSED_REALTIME_START, 0)
                > 0/*正在录像中*/){
            ToastEx.makeTextAndShowShort(R.string.info_starting_video_no_back_press);
        }else {
            super.onBackPressed();
        }
    }
}
