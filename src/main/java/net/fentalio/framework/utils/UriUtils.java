/*
 * Turns Files into URIs another app can open, grants read and write access on them to every
 * activity matching an intent, and copies content behind a URI into a file. Below Android N, plain
 * file URIs are returned and no grants are made. From N on, a FileProvider is used whose authority
 * is the package name plus ".FileProvider".
 */
package net.fentalio.framework.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.fentalio.framework.exception.LogEx;

@SuppressWarnings("WeakerAccess")
public final class UriUtils {

    /**
     * Convert File into Uri.
     *
     * @param file A file.
     * @return Uri.
     */
    public static Uri fromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        } else {
            // The authority must match a FileProvider declared by the app. For example, package
            // com.example.app gives "com.example.app.FileProvider".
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
        // Grants are needed only for FileProvider URIs, so older releases return without touching
        // the intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        try {
            // The intent itself gets both flags, and each package that resolves it also gets an
            // explicit grant. A SecurityException for one package is printed and the loop
            // continues.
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


    /**
     * 将content://等Uri指向的内容复制到新文件；失败时记录日志并返回false
     */
    public static boolean copyProviderFile2NewPath(Context context, Uri uri, File newFile) {
        // Parent folders are created first; if mkdirs fails, opening the FileOutputStream throws
        // and the method returns false. The output is opened with append false, so an existing
        // file is overwritten.
        File parent = newFile.getParentFile();
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(newFile, false)) {
            if (in == null) {
                LogEx.w("UriUtils", "copyProviderFile2NewPath", "openInputStream返回null", uri);
                return false;
            }
            // Copies in 8192-byte chunks until read returns -1. Try-with-resources closes both
            // streams on every exit.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException | SecurityException ex) {
            LogEx.e("UriUtils", "copyProviderFile2NewPath", uri, newFile, ex);
            return false;
        }
    }

}
