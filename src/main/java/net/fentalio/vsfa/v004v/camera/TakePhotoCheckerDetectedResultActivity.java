/*
 * Shows a photo with an alert message and lets the user accept or cancel it. Callers start it
 * through AvoidOnActivityResultStarter, passing a tag, an image path and the message as extras.
 * Either button returns the starting Intent unchanged as the result data, so the callback can
 * recover the tag and path with getTag and getImageFilePath whichever choice was made.
 */
package net.fentalio.vsfa.v004v.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class TakePhotoCheckerDetectedResultActivity extends VSfaBaseActivity
{
    private static final String EXTRA_KEY_STR_IMG_PATH = "ImagePath";
    @Nullable
    public static String getImageFilePath(Intent intent)
    {
        // A null Intent, or one without the extra, gives null.
        if(intent == null) return null;
        return intent.getStringExtra(EXTRA_KEY_STR_IMG_PATH);
    }

    private static final String EXTRA_KEY_STR_TAG = "TAG";
    @Nullable
    public static String getTag(Intent intent)
    {
        if(intent == null) return null;
        return intent.getStringExtra(EXTRA_KEY_STR_TAG);
    }

    private static final String EXTRA_KET_CharS_MSG = "Msg";
    /**
     * The activity never reads the tag; it is only echoed back in the result so one callback can
     * tell several checks apart.
     */
    public static void start(AvoidOnActivityResultStarter starter,String tag,String imagePath,CharSequence alertMessage,AvoidOnActivityResultListener callback)
    {
        Intent intent = new Intent(starter.getContext(),TakePhotoCheckerDetectedResultActivity.class);
        intent.putExtra(EXTRA_KEY_STR_TAG,tag);
        intent.putExtra(EXTRA_KEY_STR_IMG_PATH,imagePath);
        intent.putExtra(EXTRA_KET_CharS_MSG,alertMessage);
        starter.startActivityForResult(intent,callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.take_photo_checker_detected_result);

        this.getTextView(android.R.id.title).setText(getIntent().getCharSequenceExtra(EXTRA_KET_CharS_MSG));

        ImageUtils.setImageViewBitmap(this.getImageView(R.id.imageView),getImageFilePath(getIntent()));

        // The accept button is shown only when the flag
        // "EnableTakePhotoCheckerDetectedResultUseTheOne" read through CM01_LesseeCM is true, and
        // it defaults to true. Otherwise the button is hidden and cancel is the only choice.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableTakePhotoCheckerDetectedResultUseTheOne",true)) {
            this.getView(android.R.id.button1).setOnClickListener(new OnNoRepeatClickListener(v -> {
                setResult(RESULT_OK, getIntent());
                finish();
            }));
        }else
        {
            this.getView(android.R.id.button1).setVisibility(View.GONE);//不使用
        }

        this.getView(android.R.id.button2).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel also returns the original Intent, so the tag and path stay readable on
                // RESULT_CANCELED.
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        }));

    }
}
