/*
 * Background IntentService that resets WebView data on Android N and later: it clears the
 * WebViewChromiumPrefs shared preferences and deletes the app_webview/GPUCache directory under the
 * app's data directory. Any exception is logged and not rethrown, so a failure only leaves the old
 * data in place.
 */
package net.fentalio.vsfa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import net.fentalio.framework.exception.LogEx;

public class Migration2x64Fixer extends IntentService
{
    private static final String TAG = Migration2x64Fixer.class.getSimpleName();
    private static final String CHROMIUM_PREFS_NAME = "WebViewChromiumPrefs";
    private static final String APP_WEB_VIEW_DIR_NAME = "app_webview";
    private static final String GPU_CACHE_DIR_NAME = "GPUCache";

    public Migration2x64Fixer()
    {
        super(Migration2x64Fixer.class.getSimpleName());
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete fails on a
     * directory that still has entries. Each result is only logged.
     */
    private static void deleteRecursive(@NonNull File fileOrDirectory)
    {
        if (!fileOrDirectory.exists())
        {
            LogEx.d(TAG, "not exists ignored", " fileName=", fileOrDirectory);
            return;
        }
        if (fileOrDirectory.isDirectory())
        {
            File[] currentFiles = fileOrDirectory.listFiles();
            if(currentFiles == null || currentFiles.length == 0)return;
            for (File childFile : currentFiles)
                deleteRecursive(childFile);
        }
        boolean isSuccessDelete = fileOrDirectory.delete();
        LogEx.d(TAG, "delete isSuccessDelete=", isSuccessDelete, " fileName=", fileOrDirectory);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent)
    {
        // getDataDir exists only from API 24, which is the reason for this guard.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)return;
        try
        {
            // apply writes the cleared preferences in the background and does not report failure.
            getSharedPreferences(CHROMIUM_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
            deleteRecursive(new File(getDataDir() + File.separator + APP_WEB_VIEW_DIR_NAME + File.separator + GPU_CACHE_DIR_NAME));
        }
        catch (Exception ex)
        {
            LogEx.e(TAG, ex);
        }
    }
}
