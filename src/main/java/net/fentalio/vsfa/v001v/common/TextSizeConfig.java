/*
 * Persists the chosen text-size level under one key in the "TextSizeConfig" store, defaulting to
 * SIZE_NORMAL, and applies it as an activity theme. setThemeByCurrentTextSize has to run before
 * the activity inflates its views, because a theme set later does not restyle views that already
 * exist.
 */
package net.fentalio.vsfa.v001v.common;

import android.app.Activity;

import net.fentalio.framework.BaseState;
import net.fentalio.vsfa.R;

public class TextSizeConfig extends BaseState
{
    /**
     * Stored levels from smallest to largest; setThemeByCurrentTextSize maps each to a theme.
     */
    public final static int SIZE_SMALL = 1;
    public final static int SIZE_NORMAL = 2;
    public final static int SIZE_BIG = 3;
    public final static int SIZE_BIGGER =4;

    private final static String CONFIG_KEY = "CurrentTextSize";

    private static TextSizeConfig sTextSizeConfig;

    /**
     * Lazily creates the single instance; the lock keeps two threads from creating two.
     */
    private static synchronized TextSizeConfig get()
    {
        if (sTextSizeConfig == null)
        {
            sTextSizeConfig = new TextSizeConfig();
        }
        return sTextSizeConfig;
    }

    public static int getCurrentTextSize()
    {
        return get().mPreferences.getInt(CONFIG_KEY, SIZE_NORMAL);
    }

    /**
     * The level is stored without a range check; a value outside 1 to 4 leaves the theme unchanged
     * later.
     */
    public static void setCurrentTextSize(int textSize)
    {
        get().putInt(CONFIG_KEY, textSize).commit();
    }

    private TextSizeConfig()
    {
        super("TextSizeConfig");
    }

    public static void setThemeByCurrentTextSize(Activity activity)
    {
        // An unmatched level falls out of the switch without calling setTheme, so the activity
        // keeps its manifest theme.
        switch (getCurrentTextSize())
        {
            case SIZE_SMALL:
                activity.setTheme(R.style.AppTheme_TextSize_Small);
                break;
            case SIZE_BIG:
                activity.setTheme(R.style.AppTheme_TextSize_Big);
                break;
            case SIZE_NORMAL:
                activity.setTheme(R.style.AppTheme_TextSize_Normal);
                break;
            case SIZE_BIGGER:
                activity.setTheme(R.style.AppTheme_TextSize_Bigger);
                break;
        }
    }
}
