/*
 * Speech payload for mp3 mode. It holds the asset names, without ".mp3", to play in order. The
 * base text is the names joined by commas, so ("a", "b") gives "a,b".
 */
package net.fentalio.vsfa.v009v.float_helper;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

public class TtsConfig4AudioFiles extends TtsConfig {
    private final List<String> FileNames;

    public TtsConfig4AudioFiles(String... fileNames) {
        super(TextUtils.join(",", fileNames));
        // Arrays.asList gives a fixed-size list backed by the given array.
        FileNames = Arrays.asList(fileNames);
    }

    @NonNull
    public List<String> getFileNames() {
        return FileNames;
    }

    @Deprecated
    @Nullable
    @Override
    public String getText() {
        return super.getText();
    }
}
