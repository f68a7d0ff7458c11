/*
 * Collects a handwritten drawing in landscape, saves it as an image file under the Fee photo path
 * and returns that file's absolute path to the caller as a result extra. Clear empties the
 * drawing. OK saves and finishes, or shows a toast and stays open if saving fails.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import java.io.File;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class HandwritingActivity extends BaseActivity
{
    /**
     * Result extra key holding the saved image's absolute path.
     */
    public static final String EXTRA_KEY_STR_HANDWRITING_IMAGE_ABSOLUTE_PATH ="HandwritingImageAbsolutePath";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handwriting);
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2211));

        // Both button handlers below act on this same view, so Clear and OK always see the current
        // drawing.
        final HandwritingView handwritingView = (HandwritingView)findViewById(R.id.handwritingView);
        getButton(R.id.BtnRRight2).setText(TextUtils.getString(R.string.label_Clear));
        getButton(R.id.BtnRRight2).setTextColor(ResourceUtils.getColor(R.color.warning_button_text_color_selector_secondary));
        getButton(R.id.BtnRRight2).setBackgroundResource(R.drawable.warning_button_bg_selector_secondary);
        getButton(R.id.BtnRRight2).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                handwritingView.clear();
            }
        });

        getButton(R.id.BtnRRight1).setText(TextUtils.getString(R.string.label_ok));
        getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // A new output file location is taken on each OK tap.
                File outFile = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("Fee"));
                String outputFilePath = outFile.getAbsolutePath();
                if(handwritingView.save(outputFilePath,0, Color.BLACK,true,10)){
                    // Reuses the launching intent, so the caller gets back its own extras along
                    // with the path.
                    final Intent intent = getIntent();
                    intent.putExtra(EXTRA_KEY_STR_HANDWRITING_IMAGE_ABSOLUTE_PATH,outputFilePath);
                    setResult(RESULT_OK, intent);
                    finish();
                }else{
                    ToastEx.showLong(TextUtils.getString(R.string.p1083));
                }
            }
        });
   }

    @Override
    protected void onResume()
    {
        // Requests landscape before super.onResume, and only when it is not already requested, so
        // repeated resumes do not request it again.
        if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onResume();
    }
}
