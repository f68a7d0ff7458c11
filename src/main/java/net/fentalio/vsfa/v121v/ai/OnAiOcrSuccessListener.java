/*
 * Turns an activity result into an OCR success callback: only a RESULT_OK result carrying a
 * parcelable under the AI_OCR_RESULT key reaches onAiOcrSuccess, and anything else is dropped.
 */
package net.fentalio.vsfa.v121v.ai;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import net.fentalio.framework.AvoidOnActivityResultListener;

abstract public class OnAiOcrSuccessListener implements AvoidOnActivityResultListener {
    public static final String EXTRA_KEY_PAR_AI_OCR_RESULT = "AI_OCR_RESULT";

    public abstract @UiThread
    void onAiOcrSuccess(@NonNull AI_OCR_Result result);

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        if(resultCode != Activity.RESULT_OK) {return;}
        AI_OCR_Result ocrResult = data.getParcelableExtra(EXTRA_KEY_PAR_AI_OCR_RESULT);
        // A missing extra ends here without a callback, so subclasses never receive null.
        if(ocrResult != null){
            onAiOcrSuccess(ocrResult);
        }
    }
}
