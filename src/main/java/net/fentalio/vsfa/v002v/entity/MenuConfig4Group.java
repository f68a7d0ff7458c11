/*
 * Turns a menu entry's JSON extra info into a MenuItem that opens MenuGroupActivity for a group
 * key, or hands it to MenuConfig4H5 when the key starts with "H5;". The public fields are the JSON
 * shape: key names the group, parent_key nests it under another group, and position places
 * top-level groups. Top-level callers pass a position and no parent, while child callers pass a
 * parent key, which skips the position check. Any parse failure, filter miss or exception yields
 * null, so callers must skip null items.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MenuGroupActivity;

public class MenuConfig4Group {

    public String key;
    public String parent_key;
    /**
     * 若无写入则默认为3
     */
    public int position = 3;

    public String icon_url;

    public static net.fentalio.vsfa.v001v.common.MenuItem getMenuGroup(int position,Context context, MenuConfig menuConfig, String extInfo){
        return getMenuGroupItem(position,context,menuConfig,extInfo,null);
    }

    public static net.fentalio.vsfa.v001v.common.MenuItem getMenuGroupItem(Context context, MenuConfig menuConfig, String extInfo, String parent_key){
        // Passes -1 as position, which is compared only when parent_key is blank, so a blank
        // parent here matches only JSON whose position is -1.
        return getMenuGroupItem(-1,context,menuConfig,extInfo,parent_key);
    }

    /**
     * 根据菜单组入口初始化一个菜单
     */
    private static net.fentalio.vsfa.v001v.common.MenuItem getMenuGroupItem(int position,Context context, MenuConfig menuConfig, String extInfo, @Nullable String parent_key){
        try {
            // A null result is rejected next; an exception from parsing falls to the catch below,
            // which logs extInfo and returns null.
            MenuConfig4Group menuConfig4Group = JsonUtils.fromJson(extInfo,MenuConfig4Group.class);
            if(menuConfig4Group==null){
                return null;
            }
            if(TextUtils.isEmptyOrOnlyWhiteSpace(menuConfig4Group.key)){
                return null;
            }else {
                // Top-level request: the entry must sit at the requested position and have no
                // parent key. Example: position 3 is requested and the JSON has no position, so
                // the default 3 applies and the entry passes if its parent_key is blank.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(parent_key)){
                    if(menuConfig4Group.position != position){
                        return null;
                    }
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(menuConfig4Group.parent_key)){
                        return null;
                    }
                }else {
                    // Child request: the parent keys must match exactly, and position is ignored.
                    if(!android.text.TextUtils.equals(parent_key,menuConfig4Group.parent_key)){
                        return null;
                    }
                }
            }

            if(TextUtils.isEmptyOrOnlyWhiteSpace(menuConfig4Group.key)){
                return null;
            }
            final String MenuKeyName;
            // In that build the display name comes from the language-aware lookup by menu URL;
            // otherwise it comes from the row itself.
            if (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao) {
                MenuKeyName = MenuConfig.Dao.getMenuNameByMenuUrl(menuConfig.getMenuUrl());
            } else {
                MenuKeyName = menuConfig.getMenuName();
            }
            if(menuConfig4Group.key.startsWith("H5;")){
                // Element 1 of the ';'-split key, the text after "H5;", is passed as the H5 JSON
                // extra info, and MenuKeyName labels the resulting web item.
                final String[] menuItemInfoArray = TextUtils.fastSplit(';', menuConfig4Group.key);
                return MenuConfig4H5.getHtml5MenuGroupItem(context, MenuKeyName, menuItemInfoArray[1]);
            }

            net.fentalio.vsfa.v001v.common.MenuItem i = new net.fentalio.vsfa.v001v.common.MenuItem();
            i.Name = MenuKeyName ;
            i.ImageResId = R.drawable.ic_info_warning;
            i.ClassType = MenuGroupActivity.class;
            // The menu URL serves as the push key, while the group key travels in the Bundle so
            // MenuGroupActivity can resolve its children.
            i.MenuKey4Push = menuConfig.getMenuUrl();
            i.ImageResUrl = menuConfig4Group.icon_url;
            i.Args = new Bundle();
            // getDisplayName is read only after Name is assigned, so the title follows
            // MenuKeyName.
            i.Args.putString("title",String.valueOf(i.getDisplayName()));
            i.Args.putString(MenuGroupActivity.EXTRA_KEY_STR_GROUP_KEY, menuConfig4Group.key);
            return i;
        }catch (Exception e){
            LogEx.e("\u83dc\u5355\u7ec4\u5165\u53e3\u5904\u7406\u6709\u5f02\u5e38",extInfo,e);
            return null;
        }
    }
}
