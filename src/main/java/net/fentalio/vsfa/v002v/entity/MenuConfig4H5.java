/*
 * Parses a menu entry's JSON extra info into web page settings and builds a MenuItem that opens
 * WebActivity, with a resolved URL and display flags in its Bundle. getHtml5MenuGroupItem serves
 * entries reached from a group key, where the caller has already chosen the name. getHtml5MenuItem
 * serves top-level menus, filters by position and resolves the name itself. In dual server mode,
 * an entry flagged isTheOtherDomainH5 has its content_url recorded in WebH5Manager's shared list
 * before the URL is resolved. Every failure path returns null, and exceptions are logged rather
 * than thrown.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;
import android.os.Bundle;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.WebH5Manager;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.WebActivity;

public class MenuConfig4H5 {

    /**
     * H5报表跳转 保存的参数Key
     */
    public static final String EXTRA_KEY_STR_ORIGINAL_CONTENT_URL = "content_url";

    /**
     * 若无写入则默认为3
     */
    public int position = 3;

    /**
     * Address handed to ServerConfig.getWebServiceUrl; a blank value drops the entry.
     */
    public String content_url;


    /**
     * 图标url
     */
    public String icon_url;

    /**
     * These int flags count as on only when equal to 1; any other value, including 0 when the JSON
     * omits them, means off.
     */
    public int fullscreen;
    public int notitle;
    public int landscape;
    public int isTheOtherDomainH5;
    public int zoomControls;


    public static net.fentalio.vsfa.v001v.common.MenuItem getHtml5MenuGroupItem(Context context, String MenuKeyName, String extInfo){
        try {
            MenuConfig4H5 menuConfig4H5 = JsonUtils.fromJson(extInfo,MenuConfig4H5.class);
            if(menuConfig4H5==null){
                return null;
            }

            if(TextUtils.isEmptyOrOnlyWhiteSpace(menuConfig4H5.content_url)){
                return null;
            }

            // Adds the content URL to the shared H5 list only once, because of the contains check,
            // and only in dual server mode for entries marked isTheOtherDomainH5. This runs before
            // URL resolution, so the list is updated even if the URL later resolves blank.
            if ((VSfaConfig.getLastLoginEntity()).isEnabledDualServerMode()) {
                if(menuConfig4H5.isTheOtherDomainH5 == 1){
                    if(!WebH5Manager.getVSfaH5List().contains(menuConfig4H5.content_url)) {
                        WebH5Manager.getVSfaH5List().add(menuConfig4H5.content_url);
                    }
                }
            }

            // A blank resolved URL means no item is returned.
            String urlAddress = ServerConfig.getWebServiceUrl(menuConfig4H5.content_url,null);

            if(TextUtils.isEmptyOrOnlyWhiteSpace(urlAddress)){
                return null;
            }

            net.fentalio.vsfa.v001v.common.MenuItem menuGroupItem = new net.fentalio.vsfa.v001v.common.MenuItem();
            menuGroupItem.Name = MenuKeyName;
            menuGroupItem.ImageResId = R.drawable.ic_info_warning;
            menuGroupItem.ClassType = WebActivity.class;
            // Group-reached H5 items carry no push key, unlike getHtml5MenuItem, which uses the
            // menu URL.
            menuGroupItem.MenuKey4Push =null;
            menuGroupItem.ImageResUrl = menuConfig4H5.icon_url;
            menuGroupItem.Args = new Bundle();
            menuGroupItem.Args.putString("url",urlAddress);
            menuGroupItem.Args.putString("title", String.valueOf(menuGroupItem.getDisplayName()));
            // The four flag keys must match the keys WebActivity reads, and each stores whether
            // the matching int field equals 1.
            menuGroupItem.Args.putBoolean("\u662f\u5426\u542f\u7528\u5168\u5c4f",menuConfig4H5.fullscreen ==1);
            menuGroupItem.Args.putBoolean("\u662f\u5426\u9690\u85cf\u6807\u9898\u680f",menuConfig4H5.notitle ==1);
            menuGroupItem.Args.putBoolean("\u662f\u5426\u4f7f\u7528\u6a2a\u5c4f\u663e\u793a",menuConfig4H5.landscape ==1);
            menuGroupItem.Args.putBoolean("\u662f\u5426\u542f\u7528\u5185\u7f6e\u7f29\u653e\u63a7\u4ef6",menuConfig4H5.zoomControls ==1);
            // Checks dual server mode again, so this flag is true only when that mode is on and
            // the entry is marked; marked entries in single server mode open as normal pages.
            menuGroupItem.Args.putBoolean("isTheOtherDomainH5",VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()&& menuConfig4H5.isTheOtherDomainH5 == 1);
            return menuGroupItem;
        }catch (Exception e){
            LogEx.e("H5\u62a5\u8868\u5165\u53e3\u5904\u7406\u6709\u5f02\u5e38",extInfo,e);
            return null;
        }
    }

    /**
     * 根据菜单项入口初始化一个菜单
     */
    public static net.fentalio.vsfa.v001v.common.MenuItem getHtml5MenuItem(int position,Context context, MenuConfig menuConfig, String extInfo){
        try {
            MenuConfig4H5 menuConfig4H5 = JsonUtils.fromJson(extInfo,MenuConfig4H5.class);
            if(menuConfig4H5==null){
                return null;
            }

            // A position of -1 turns the filter off. Otherwise an entry whose JSON has no position
            // keeps the default 3, so it shows only when position 3 is requested.
            if(position != -1 && menuConfig4H5.position != position){
                return null;
            }

            if(TextUtils.isEmptyOrOnlyWhiteSpace(menuConfig4H5.content_url)){
                return null;
            }

            if ((VSfaConfig.getLastLoginEntity()).isEnabledDualServerMode()) {
                if(menuConfig4H5.isTheOtherDomainH5 == 1){
                    if(!WebH5Manager.getVSfaH5List().contains(menuConfig4H5.content_url)) {
                        WebH5Manager.getVSfaH5List().add(menuConfig4H5.content_url);
                    }
                }
            }

            String urlAddress = ServerConfig.getWebServiceUrl(menuConfig4H5.content_url,null);

            if(TextUtils.isEmptyOrOnlyWhiteSpace(urlAddress)){
                return null;
            }
            final String MenuKeyName;
            // The name is resolved only after every filter has passed, so the database lookup in
            // that build runs only for entries that will become items.
            if (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao) {
                MenuKeyName = MenuConfig.Dao.getMenuNameByMenuUrl(menuConfig.getMenuUrl());
            } else {
                MenuKeyName = menuConfig.getMenuName();
            }
            net.fentalio.vsfa.v001v.common.MenuItem i = new net.fentalio.vsfa.v001v.common.MenuItem();
            i.Name = MenuKeyName;
            i.ImageResId = R.drawable.ic_info_warning;
            i.ClassType = WebActivity.class;
            // Unlike the group path, this keeps the menu URL as the push key and stores the
            // unresolved content_url under EXTRA_KEY_STR_ORIGINAL_CONTENT_URL beside the resolved
            // url.
            i.MenuKey4Push = menuConfig.getMenuUrl();
            i.ImageResUrl = menuConfig4H5.icon_url;
            i.Args = new Bundle();
            i.Args.putString(EXTRA_KEY_STR_ORIGINAL_CONTENT_URL, menuConfig4H5.content_url);
            i.Args.putString("url",urlAddress);
            i.Args.putString("title", String.valueOf(i.getDisplayName()));
            i.Args.putBoolean("\u662f\u5426\u542f\u7528\u5168\u5c4f",menuConfig4H5.fullscreen ==1);
            i.Args.putBoolean("\u662f\u5426\u9690\u85cf\u6807\u9898\u680f",menuConfig4H5.notitle ==1);
            i.Args.putBoolean("\u662f\u5426\u4f7f\u7528\u6a2a\u5c4f\u663e\u793a",menuConfig4H5.landscape ==1);
            i.Args.putBoolean("\u662f\u5426\u542f\u7528\u5185\u7f6e\u7f29\u653e\u63a7\u4ef6",menuConfig4H5.zoomControls ==1);
            i.Args.putBoolean("isTheOtherDomainH5",VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()&& menuConfig4H5.isTheOtherDomainH5 == 1);
            return i;
        }catch (Exception e){
            LogEx.e("H5\u62a5\u8868\u5165\u53e3\u5904\u7406\u6709\u5f02\u5e38",extInfo,e);
            return null;
        }
    }
}
