/*
 * Shows one saved morning-meeting video record passed in as a Parcelable extra. The header shows
 * the start and end times and the duration, plus the file size when the video exists locally. The
 * open button plays the local file full screen, or opens the H5 meeting detail page with the
 * stored URL and TID when the file is absent. The list shows the checklist items from
 * MorningMeetingAdd4JMLMPActivity next to each stored entity value.
 */
package net.fentalio.vsfa.v127v.meeting;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;

import androidx.annotation.NonNull;

import java.io.File;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.WebActivity;

public class MorningMeetingDetail4JMLMPActivity extends VSfaBaseActivity
{
    public static final String EXTRA_KEY_STR_TID = "TID";
    public static final String EXTRA_KEY_STR_ENTITY = "Entity";
    private MS444_MorningMeetVideoEntity mEntity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.morning_meeting_detail_jmlmp);

        getView(R.id.btnLeft).setOnClickListener(v->onBackPressed());
        getTextView(R.id.txvTitle).setText("早会详情");
        getTextView(R.id.txvMakerDateTime).setText(String.format("%s~%s"
                , VSfaInnerClock.getNewPatternFromDBDateTime(getEntity().getVideoStartDateTime(),"MM-dd HH:mm:ss")
                , VSfaInnerClock.getNewPatternFromDBDateTime(getEntity().getVideoEndDateTime(),"HH:mm:ss")));
        // The entity holds a path relative to the image SD folder. exists() is checked again at
        // click time, so a file removed after the screen opened falls back to the web page.
        final File videoFile = VSfaConfig.getImageSDFile(getEntity().getVideoUrl());
        if(videoFile.exists())
        {
            getTextView(R.id.txvTime).setText(String.format("%s(%s)"
                    ,  getEntity().getVideoDuration()
                    , Formatter.formatFileSize(this, videoFile.length())));
        }
        else
        {
            getTextView(R.id.txvTime).setText(getEntity().getVideoDuration());
        }
        getView(R.id.btnOpen).setOnClickListener(v-> {
            if(videoFile.exists())
            {
                Intent OpenVideoIntent = new Intent(mContext, FullScreenVideoActivity.class);
                OpenVideoIntent.putExtra("Title", videoFile.getName());
                OpenVideoIntent.putExtra("AbsolutePath", videoFile.getAbsolutePath());
                startActivity(OpenVideoIntent);
            }
            else
            {
                Intent intent = new Intent(mContext, WebActivity.class);
                // The relative video URL and the TID are appended with "&" to the URL returned by
                // getWebServiceUrl.
                intent.putExtra("url", ServerConfig.getWebServiceUrl(
                                "/H5/Module/Meeting/Meeting.dist/#/pages/morning_meeting/detail"
                                , null)
                        + "&url="+ getEntity().getVideoUrl()+"&ID="+getEntity().getTID());
                startActivity(intent);
            }
        });

        getListView(R.id.listView).setAdapter(new BaseAdapterEx3<KeyValueEntity>(this, R.layout.morning_meeting_detail_item, MorningMeetingAdd4JMLMPActivity.getCprItems()) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull KeyValueEntity item) {
                holder.getTextView(R.id.txvTitle).setText(item.getValue());
                holder.getTextView(R.id.txvInfo).setText(getDisplayValue(item.getKey()));
            }
        });
    }


    /**
     * "PersonCount" shows the raw stored value. Every other key is treated as a flag: "1" shows
     * yes, and anything else, including null, shows no.
     */
    private CharSequence getDisplayValue(String key)
    {
        if("PersonCount".equals(key))
        {
            return getEntity().getValue(key);
        }
        return "1".equals(getEntity().getValue(key)) ? "是√":"否×";
    }

    /**
     * Reads the entity from the intent on first use and caches it, so every caller works on the
     * same instance. The screen depends on the EXTRA_KEY_STR_ENTITY extra being present.
     */
    private MS444_MorningMeetVideoEntity getEntity()
    {
        if(mEntity == null)
        {
            mEntity = getIntent().getParcelableExtra(EXTRA_KEY_STR_ENTITY);
        }
        return mEntity;
    }
}
