package net.fentalio.vsfa.v030v.main;

import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v002v.entity.MenuConfig;
import net.fentalio.vsfa.v002v.entity.MenuConfig4Group;

/**
 * 菜单组: 显示当前角色中 parent_key 等于本组 key 的 "MenuGroup;" 菜单
 */
public class MenuGroupActivity extends MenuSecondBaseActivity {
    public static final String EXTRA_KEY_STR_GROUP_KEY = "key";

    @Override
    public List<MenuItem> getMenuItems() {
        final String groupKey = BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_GROUP_KEY);
        final List<MenuItem> menuItemList = new ArrayList<>();
        for (MenuConfig menuConfig : MenuPermissionConfig.getAllMenusForCurrentRole()) {
            String menuUrl = menuConfig.getMenuUrl();
            if (menuUrl.startsWith("MenuGroup;")) {
                MenuItem menuItem = MenuConfig4Group.getMenuGroupItem(this, menuConfig, menuUrl.substring("MenuGroup;".length()), groupKey);
                if (menuItem != null) {
                    menuItemList.add(menuItem);
                }
            }
        }
        return menuItemList;
    }

    @Override
    public int getTitleResId() {
        return R.string.app_name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.txvTitle)).setText(MenuItem.getMenuNameFromArgs(this, getTitleResId()));
    }
}
