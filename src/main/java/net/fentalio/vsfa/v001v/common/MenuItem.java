/*
 * Holds one menu entry's display data, target class, arguments and corner-mark count as public
 * fields. Static helpers read an overriding menu name or URL from the arguments of the activity
 * the menu opened. The resource id fields use -1 for unset, and getDisplayName prefers the plain
 * Name over NameResId.
 */
package net.fentalio.vsfa.v001v.common;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.TextUtils;

public class MenuItem {
    public String MenuKey4Push;//每个菜单唯一的key，用于推送
    public CharSequence Name;
    @StringRes
    public int NameResId = -1;//菜单名称的资源ID
    public CharSequence Info;
    public CharSequence Info2;
    public String ImageResUrl;
    @DrawableRes
    public int ImageResId = -1;
    @DrawableRes
    public int CornerMarkResId = -1;
    public Class<?> ClassType;
    public Bundle Args;
    public String SyncTableGroup;
    public String MenuID;//菜单ID(SMS07_SystemMenu.TID)，用于匹配角标数量
    public int CornerMarkCount;//角标数量，0表示不显示
    /**
     * Slot where callers can attach any object; the class itself never reads it.
     */
    private Object mTag;

    /**
     * When the activity's arguments carry a non-blank value under this key, getMenuNameFromArgs
     * returns it instead of the default.
     */
    public static String EXTRA_KEY_STR_MENU_NAME = "MenuName";//允许在Menu中指定菜单的Name显示
    public static String EXTRA_KEY_STR_MENU_URL = "MenuURL";//允许指定菜单的Url访问地址

    /**
     * A blank or missing name in the arguments yields defaultName unchanged.
     */
    public static CharSequence getMenuNameFromArgs(Activity context, String defaultName){
        String menuName = BundleHelper.getArgs(context).getString(EXTRA_KEY_STR_MENU_NAME);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(menuName)) {
            return defaultName;
        }else {
            return menuName;
        }
    }

    /**
     * Same as the overload above, but the default is resolved through VSfaI18N, and only when no
     * name was passed.
     */
    public static CharSequence getMenuNameFromArgs(Activity context, @StringRes int defaultNameResID){
        String menuName = BundleHelper.getArgs(context).getString(EXTRA_KEY_STR_MENU_NAME);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(menuName)) {
            return VSfaI18N.getGlobalReplacedString(defaultNameResID);
        }else {
            return menuName;//已配置指定的名称则以指定名称为准
        }
    }

    /**
     * Returns whatever the arguments hold under the URL key, which may be null.
     */
    public static String getMenuUrlFromArgs(Activity context){
        return BundleHelper.getArgs(context).getString(EXTRA_KEY_STR_MENU_URL);
    }

    /**
     * 获取菜单项显示名称
     */
    public CharSequence getDisplayName(){
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(Name)) return Name;//如果明确指定了CharSequence模式的名称，则直接显示该值
        return VSfaI18N.getGlobalReplacedString(NameResId);//否则，显示默认指定的国际化名称
    }

    public String getMenuKey4Push() {
        return MenuKey4Push;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }
}
