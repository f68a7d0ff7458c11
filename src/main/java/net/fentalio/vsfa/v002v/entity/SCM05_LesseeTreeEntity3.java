/*
 * Exposes organization rows as generic TreeNode objects. The linking is left to
 * TreeNode.buildTree, and this DAO supplies only a listener that maps each row to its parent ID,
 * ID, name and tips. It also lists the persons of a selected organization as key/value pairs.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.TreeNode;

public class SCM05_LesseeTreeEntity3 extends BaseEntity {
    static public class Dao extends BaseEntityDao<SCM05_LesseeTreeEntity3> {
        public Dao(Context context) {
            super(context);
        }

        /**
         * Reads the same organization query as the tree entity and passes autoExpandTemplate,
         * which may be null, straight through to TreeNode.buildTree. The listener takes the ID
         * from TID, so a row's children are the rows whose ParentID equals its TID.
         */
        @NonNull
        public List<TreeNode> getListOrganizationEntity(@Nullable Map<String, TreeNode> autoExpandTemplate) {
            return TreeNode.buildTree(getList(R.string.sql_get_organizations), autoExpandTemplate, new TreeNode.OnTreeNodeFieldDataExtractListener<SCM05_LesseeTreeEntity3>() {
                @NonNull
                @Override
                public String getParentId(@NonNull SCM05_LesseeTreeEntity3 data) {
                    return data.getParentID();
                }

                @NonNull
                @Override
                public String getID(@NonNull SCM05_LesseeTreeEntity3 data) {
                    return data.getTID();
                }

                @NonNull
                @Override
                public String getName(@NonNull SCM05_LesseeTreeEntity3 data) {
                    return data.getName();
                }

                @Nullable
                @Override
                public String getTips(@NonNull SCM05_LesseeTreeEntity3 data) {
                    // getTips is private to the entity; the listener can still call it because it
                    // is nested inside the same top-level class.
                    return data.getTips();
                }
            });
        }
        /**
         * Uses the same person query and argument order as the tree entity's DAO, the selected
         * organization ID and then the logged-in PersonID. The result is read through DBHelper as
         * key/value pairs rather than as entities.
         */
        public List<KeyValueEntity> getListPerson(String currentSelectedTreeItemEntityId) {
            return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(
                    R.string.get_sql_organPerson_v220211,
                    currentSelectedTreeItemEntityId,
                    VSfaConfig.getLastLoginEntity().getPersonID()));
        }
    }
    /**
     * getID and getTID both read the TID value.
     */
    public String getID() {
        return getValue("TID");
    }

    public void setID(String id) {
        setValue("TID", id);
    }
    public String getName() {
        return getValue("Name");
    }
    public void setName(String name) {
        setValue("Name", name);
    }
    public String getParentID() {
        return getValue("ParentID");
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    private String getTips() {
        return getValue("Tips");
    }
}
