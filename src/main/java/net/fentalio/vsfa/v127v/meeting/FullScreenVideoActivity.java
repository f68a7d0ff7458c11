/*
 * Plays one video file full screen, taking its path and title from intent extras under the two
 * public keys. The back button goes through onBackPressed. Playback follows the lifecycle: it
 * pauses in onPause, starts in onResumeNow, and stops in onDestroy before the base class tears
 * down.
 */
package net.fentalio.vsfa.v127v.meeting;

import android.os.Bundle;

import net.fentalio.framework.widget.VideoViewEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;

public class FullScreenVideoActivity extends VSfaBaseActivity
{
    public static final String EXTRA_KEY_STR_MP4_ABSOLUTE_PATH = "AbsolutePath";
    public static final String EXTRA_KEY_STR_TITLE = "Title";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_screen_video);
        getView(R.id.btnLeft).setOnClickListener(v->onBackPressed());
        getTextView(R.id.txvTitle).setText(getIntent().getStringExtra(EXTRA_KEY_STR_TITLE));
        ((VideoViewEx)getView(R.id.videoView)).setVideoPath(getIntent().getStringExtra(EXTRA_KEY_STR_MP4_ABSOLUTE_PATH));
    }

    @Override
    protected void onDestroy()
    {
        ((VideoViewEx)getView(R.id.videoView)).stopPlayback();
        // stopPlayback runs before super.onDestroy so the view is still reachable through getView.
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ((VideoViewEx)getView(R.id.videoView)).pause();
    }

    @Override
    protected void onResumeNow()
    {
        // onResumeNow is the base class's resume hook, so playback starts on the first showing
        // after setVideoPath and again after each pause.
        super.onResumeNow();
        ((VideoViewEx)getView(R.id.videoView)).start();
    }
}
