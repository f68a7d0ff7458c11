package net.fentalio.framework.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

@SuppressWarnings("WeakerAccess")
final class UriUtils {

    /**
     * Convert File into Uri.
     *
     * @param file A file.
     * @return Uri.
     */
    public static Uri fromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT < 24) {
            return Uri.fromFile(file);
        } else {
            return FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".FileProvider", file);
        }
    }

    /**
     * Convert File into Uri.
     *
     * @param filePath A file path.
     */
    public static Uri fromFile(Context context, String filePath) {
        return fromFile(context, new File(filePath));
    }

    /**
     * Granting permissions.
     *
     * @param context c
     * @param intent intent
     * @param uri uri
     */
    public static void grantPermission(Context context, Intent intent, Uri uri){
        if (Build.VERSION.SDK_INT < 24) {
            return;
        }
        try {
            if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION)==0) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if ((intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION)==0) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfoList != null && resInfoList.size() > 0) {
                for (ResolveInfo resolveInfo : resInfoList) {
                    try {
                        context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
