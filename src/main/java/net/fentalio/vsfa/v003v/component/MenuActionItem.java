/*
 * Holds one menu entry: a title, an optional icon and an optional action to run when the entry is
 * chosen. The constructors take either ready values or resource ids resolved through the given
 * Context. Only the two constructors taking a Runnable set an action, so InvokeRunnable does
 * nothing for items built any other way.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class MenuActionItem {
    public Drawable mDrawable;
    public CharSequence mTitle;
    /**
     * Fixed at construction, and null when no action was given.
     */
    public final Runnable mRunnable;

    public MenuActionItem(Drawable drawable, CharSequence title) {
        mDrawable = drawable;
        mTitle = title;
        mRunnable = null;
    }

    public MenuActionItem(Context context, int titleId, int drawableId) {
        mTitle = context.getResources().getText(titleId);
        mDrawable = context.getResources().getDrawable(drawableId);
        mRunnable = null;
    }

    public MenuActionItem(Context context, int titleId, int drawableId, Runnable runnable) {
        mTitle = context.getResources().getText(titleId);
        mDrawable = context.getResources().getDrawable(drawableId);
        mRunnable = runnable;
    }

    public MenuActionItem(Context context, CharSequence title, int drawableId) {
        mTitle = title;
        mDrawable = context.getResources().getDrawable(drawableId);
        mRunnable = null;
    }

    public MenuActionItem(Context context, CharSequence title, int drawableId, Runnable runnable) {
        mTitle = title;
        mDrawable = context.getResources().getDrawable(drawableId);
        mRunnable = runnable;
    }

    /**
     * Text-only item: the icon is left null.
     */
    public MenuActionItem(Context context, CharSequence title) {
        mTitle = title;
        mDrawable = null;
        mRunnable = null;
    }

    public void InvokeRunnable(){
        if(mRunnable !=null){
            mRunnable.run();
        }
    }
}
