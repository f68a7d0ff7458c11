/*
 * Shows one recorded morning-meeting video passed in through the launching intent. It shows the
 * recording's time span and duration. It then looks for a local copy of the video file. If that
 * file exists, the screen plays it inline with a single play/pause toggle button. Otherwise it
 * hides the player and the same button opens the video in WebActivity instead.
 */
package net.fentalio.vsfa.v127v.meeting;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;

import java.io.File;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.widget.VideoViewEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.WebActivity;

public class MorningMeetingDetailActivity extends VSfaBaseActivity {

    /**
     * Extra keys that MorningMeetingListActivity sets when opening this screen or its JMLMP
     * variant.
     */
    public static final String EXTRA_KEY_STR_TID="TID";
    public static final String EXTRA_KEY_STR_ENTITY="Entity";

    private MS444_MorningMeetVideoEntity mEntity;
    /**
     * Reads the parcelable entity from the intent on first use and caches it in mEntity. It
     * returns null if the extra is missing, and onCreate dereferences it unguarded, so the extra
     * is required.
     */
    private MS444_MorningMeetVideoEntity getEntity(){
        if(mEntity == null){
            mEntity = getIntent().getParcelableExtra(EXTRA_KEY_STR_ENTITY);
        }
        return mEntity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.morning_meeting_add);
        getView(R.id.btnLeft).setOnClickListener(view->onBackPressed());
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2127));
        getView(R.id.btnRight).setVisibility(View.GONE);
        // Start is shown as month-day plus time and end as time only, joined by "~", since both
        // fall in the same session.
        getTextView(R.id.txvMakerDateTime).setText(String.format("%s~%s", VSfaInnerClock.getNewPatternFromDBDateTime(getEntity().getVideoStartDateTime(), "MM-dd HH:mm:ss"), VSfaInnerClock.getNewPatternFromDBDateTime(getEntity().getVideoEndDateTime(), "HH:mm:ss")));
        // The file path is derived from the video URL. Whether that file exists picks both the
        // duration text and the playback branch below.
        File file = VSfaConfig.getImageSDFile(getEntity().getVideoUrl());
        if(file.exists()){
            // When the file exists, its on-disk size, formatted by Formatter (for example "12.34
            // MB"), follows the duration in parentheses.
            getTextView(R.id.txvTime).setText(String.format("%s(%s)", getEntity().getVideoDuration(), Formatter.formatFileSize(MorningMeetingDetailActivity.this, file.length())));
        }else{
            getTextView(R.id.txvTime).setText(getEntity().getVideoDuration());
        }
        if(file.exists()) {
            ((VideoViewEx) getView(R.id.videoView)).setVideoPath(file.getAbsolutePath());
            // A single button toggles playback. If the video is playing, it pauses and the label
            // switches to s1353. Otherwise it starts and the label switches to z2130.
            getView(R.id.btnOpen).setOnClickListener(view -> {
                if(((VideoViewEx) getView(R.id.videoView)).isPlaying()){
                    getTextView(R.id.btnOpen).setText(TextUtils.getString(R.string.s1353));
                    ((VideoViewEx) getView(R.id.videoView)).pause();
                }else{
                    getTextView(R.id.btnOpen).setText(TextUtils.getString(R.string.z2130));
                    ((VideoViewEx) getView(R.id.videoView)).start();
                }
            });
        }else{
            getView(R.id.videoView).setVisibility(View.GONE);
            getTextView(R.id.btnOpen).setText(TextUtils.getString(R.string.z2057));
            getView(R.id.btnOpen).setOnClickListener(v -> {
                Intent intent=new Intent(mContext, WebActivity.class);
                // The web player gets the video URL and the entity's TID appended as query
                // parameters.
                intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/Meeting/Meeting.dist/#/pages/morning_meeting/play_video", null)+"&url="+getEntity().getVideoUrl()+"&ID="+getEntity().getTID());
                startActivity(intent);
            });
        }
    }
}
