/*
 * A tip for the floating view. It holds the text to show, the speech payloads keyed by their
 * concrete class, and an optional callback run on the EnFloatingView when the view is initialized.
 * SpeechHelper picks the payload for its current mode through getSpeechText.
 */
package net.fentalio.vsfa.v009v.float_helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.imuxuan.floatingview.EnFloatingView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.Runnable1NoNull;

public class TipData {
    private Runnable1NoNull<EnFloatingView> mOnInitViewRunnable;
    private final List<TtsConfig> TtsConfigs = new ArrayList<>();
    private final CharSequence DisplayText;
    /**
     * The payloads keep their order, and duplicates are kept. When two payloads share a class,
     * getSpeechText returns the first one.
     */
    public TipData(String displayText, @NonNull TtsConfig... speechTexts) {
        DisplayText = displayText;
        if(speechTexts.length > 0){
            TtsConfigs.addAll(Arrays.asList(speechTexts));
        }
    }


    @NonNull
    public CharSequence getDisplayText() {
        // A null display text is returned as "".
        return DisplayText == null ? "" : DisplayText;
    }

    @Nullable
    public <T extends TtsConfig> T getSpeechText(Class<? extends TtsConfig> clazz) {
        if(TtsConfigs.isEmpty() || clazz == null) return null;
        for (TtsConfig ttsConfig : TtsConfigs) {
            // Only an exact class match counts. Asking for TtsConfig.class finds nothing, since
            // every stored payload is an instance of a subclass.
            if (ttsConfig.getClass() == clazz) {
                //noinspection unchecked
                return (T) ttsConfig;
            }
        }
        return null;
    }


    public void onInitView(EnFloatingView enFloatingView) {
        if(mOnInitViewRunnable != null){
            mOnInitViewRunnable.run(enFloatingView);
        }
    }

    /**
     * Returns this, so the call can be chained after the constructor.
     */
    public TipData setOnInitViewRunnable(Runnable1NoNull<EnFloatingView> onInitViewRunnable) {
        mOnInitViewRunnable = onInitViewRunnable;
        return this;
    }
}
