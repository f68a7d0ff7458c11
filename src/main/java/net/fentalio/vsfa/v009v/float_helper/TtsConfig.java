/*
 * Base speech payload holding one text fixed at construction, looked up by concrete subclass.
 */
package net.fentalio.vsfa.v009v.float_helper;

import androidx.annotation.Nullable;

public abstract class TtsConfig {
    private final String mText;
    public TtsConfig(String text){
        mText = text;
    }
    @Nullable
    public String getText() {
        return mText;
    }
}
