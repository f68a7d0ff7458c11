/*
 * Turns an activity result into a typed callback: on RESULT_OK the AI_OCR_Result parcelable under
 * EXTRA_KEY_PAR_AI_OCR_RESULT is passed to onAiOcrFinished, while other result codes or a missing
 * extra produce no callback.
 */
package net.fentalio.vsfa.v121v.ai;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import net.fentalio.framework.AvoidOnActivityResultListener;

public abstract class OnAiOcrFinishedListener implements AvoidOnActivityResultListener
{
    /**
     * Extra key under which the returning Intent must carry the parcelable result.
     */
    public static final String EXTRA_KEY_PAR_AI_OCR_RESULT = "AI_OCR_RESULT";
    @Override
    public void onActivityResult(int resultCode, Intent data)
    {
        switch (resultCode)
        {
            case Activity.RESULT_OK:
                AI_OCR_Result parAiOcrResult = data.getParcelableExtra(EXTRA_KEY_PAR_AI_OCR_RESULT);
                if(parAiOcrResult != null)
                {
                    onAiOcrFinished(parAiOcrResult);
                }
                break;
        }
    }

    @UiThread
    public abstract void onAiOcrFinished(@NonNull AI_OCR_Result parAiOcrResult);
}
