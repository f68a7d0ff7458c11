/*
 * Resolves colors, color state lists, dimensions, drawables, theme attributes and asset text
 * through the Application stored by init. init keeps only the first Application, and every getter
 * except the explicit-context getDimensionFromAttribute reads that static field, so init must run
 * before them.
 */
package net.fentalio.framework.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.InputStream;

import net.fentalio.framework.exception.LogEx;

//可直接访问Context
public final class ResourceUtils {

    private static Application mContext;

    @ColorInt
    public static int getColor(@ColorRes int id) {
        return ContextCompat.getColor(mContext, id);
    }

    @Nullable
    public static ColorStateList getColorStateList(@ColorRes int id) {
        return ContextCompat.getColorStateList(mContext, id);
    }

    public static float getDimension(@DimenRes int id) {
        // The dimension comes back already converted to pixels for the current display metrics,
        // not as the raw dp value.
        return mContext.getResources().getDimension(id);
    }

    /**
     * @param context     The current context.
     * @param attr        The attribute to retrieve the dimension value from, in the context element spec.
     * @return 成功返回返回相关 属性 的值，失败返回0
     */
    @SuppressWarnings("UnusedReturnValue")
    public static float getDimensionFromAttribute(Context context, @AttrRes int attr) {
        TypedArray a = null;
        try {
            // attr is resolved against the passed context's theme, so an Activity and the
            // Application can yield different values; an unset attribute yields the default 0.
            a = context.getTheme().obtainStyledAttributes(new int[]{attr});
            return a.getDimension(0, 0);
        } finally {
            // Recycling in finally returns the TypedArray even if getDimension throws.
            if (a != null)
                a.recycle();
        }
    }
    public static float getDimensionFromAttribute(@AttrRes int attr){
        return getDimensionFromAttribute(mContext,attr);
    }

    @Nullable
    public static Drawable getDrawable(@DrawableRes int id) {
        return ContextCompat.getDrawable(mContext, id);
    }

    public static synchronized void init(Application context){
        // Later calls are ignored, so the first Application registered stays in use.
        if(mContext != null) {
            return;
        }
        mContext = context;
    }

    @Nullable
    public static String readAssetFileAsString(@NonNull String filePath, String charSetName) {
        try {
            InputStream localInputStream = mContext.getAssets().open(filePath);
            return StreamUtils.readAllBytesAsString(localInputStream, charSetName);
        } catch (Exception localException) {
            LogEx.e("ResourceUtils", "readAssetFileAsString Error opening asset ", filePath, charSetName, localException);
        }
        return null;
    }
}
