/*
 * Describes one menu entry by ID, icon, name and URL, each held as a named column in the base
 * entity, and adds a Dao that looks up menu names and the menus for a role. The build flag
 * IS_DEV_FOR_Server_SFA_FangXiao picks how a name is found: through a language-specific resource
 * join, or straight from the system menu table. MenuConfig4Group and MenuConfig4H5 call the static
 * name lookup when they build menu items.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class MenuConfig extends BaseEntity {

    public String getMenuID() {
        return getValue("MenuID");
    }

    public void setMenuID(String menuID) {
        setValue("MenuID", menuID);
    }

    public String getMenuIcon() {
        return getValue("MenuIcon");
    }

    public void setMenuIcon(String menuIcon) {
        setValue("MenuIcon", menuIcon);
    }

    public String getMenuName() {
        return getValue("MenuName");
    }
    public void setMenuName(String menuName) {
        setValue("MenuName", menuName);
    }

    public String getMenuUrl() {
        return getValueNoNull("MenuUrl");
    }

    public void setMenuUrl(String menuUrl) {
        setValue("MenuUrl", menuUrl);
    }

    @SuppressWarnings("unused")
    public static class Dao extends BaseEntityDao<MenuConfig> {
        public Dao(Context context){
            super(context);
        }

        /**
         * Static, so it runs without a Dao instance; it returns the first matching name as a
         * string through DBHelper.getStringByArgs.
         */
        public static String getMenuNameByMenuUrl(String menuUrl) {
            if (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao) {
                // Joins system keys of category C022 for the current language code (?1) to their
                // resource text and to enabled, non-deleted menus whose MenuUrl equals ?2, taking
                // the resource text as the name; LIMIT 1 keeps a single row when several modules
                // match.
                return DBHelper.getStringByArgs("SELECT DISTINCT SCM01.ResourceText AS MenuName\n" +
                        "FROM SCM03_SystemKey AS K\n" +
                        "         INNER JOIN SCM01_Resource AS SCM01\n" +
                        "                    ON SCM01.IsDelete = 0\n" +
                        "                        AND SCM01.LanguageKey = K.LanguageKey\n" +
                        "         INNER JOIN SMS07_SystemMenu AS SM\n" +
                        "                    ON SM.IsDelete = 0\n" +
                        "                        AND SM.IsEnabled = 1\n" +
                        "                        AND SM.ModuleNumber = K.`Key`\n" +
                        "                        AND SM.MenuNameKey = SCM01.ResouceKey\n" +
                        "                        AND SM.MenuUrl = ?2\n" +
                        "WHERE K.IsDelete = 0\n" +
                        "  AND K.IsEnabled = 1\n" +
                        "  AND K.CodeCategory = 'C022'\n" +
                        "  AND K.LanguageKey = ?1\n" +
                        "LIMIT 1;", VSfaConfig.getLanguageCode(), TextUtils.valueOfNoNull(menuUrl));
            } else {
                // Other builds read MenuName straight from an enabled, non-deleted menu row with
                // that URL; a null menuUrl is bound in the form given by TextUtils.valueOfNoNull.
                return DBHelper.getStringByArgs("select distinct MenuName\n" +
                        "from SMS07_SystemMenu\n" +
                        "where IsDelete = 0\n" +
                        "  and IsEnabled = 1\n" +
                        "  and MenuUrl = ?1\n" +
                        "limit 1;", TextUtils.valueOfNoNull(menuUrl));
            }
        }

        public List<MenuConfig> getAllMenusForRole(String roleID) {
            // The role ID is the only bind argument to the query held in the string resource.
            return getList(R.string.sql_getAllMenusForRole, roleID);
        }

        public List<MenuConfig> getAllMenusForRoleJML(String roleID) {
            // Binds the last logged-in account ID, then the role ID, then the language code, so
            // the query's parameters must expect that order; getLastLoginEntity must return an
            // entity here or the call throws.
            return getList(R.string.sql_get_model_setting, VSfaConfig.getLastLoginEntity().getAccountID(), roleID, VSfaConfig.getLanguageCode());
        }
    }
}
