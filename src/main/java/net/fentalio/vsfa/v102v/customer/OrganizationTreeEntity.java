/*
 * Maps organization rows (TID, Name, ParentID) as key-value entities and turns them into a tree
 * for display. The nested Dao loads its rows with the sql_get_organizations query and hands them
 * to TreeNode.buildTree. Along with the rows it passes a listener that tells the builder which
 * values are a node's ID, name and parent ID, and that organization nodes have no tips. The Dao
 * also lists the persons of one organization as key-value pairs through a separate query.
 */
package net.fentalio.vsfa.v102v.customer;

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
import net.fentalio.vsfa.v003v.component.TreeNode;

public class OrganizationTreeEntity extends BaseEntity {
    /**
     * getID and getTID read the same TID column, just as setID and setTID write it.
     */
    public String getID() {
        return getValue("TID");
    }

    public void setID(String TID) {
        setValue("TID", TID);
    }

    public static class Dao extends BaseEntityDao<OrganizationTreeEntity> {

        public Dao(Context context) {
            super(context);
        }

        /**
         * The optional dictionary is handed to buildTree unchanged; the rows come from the query
         * stored in the sql_get_organizations resource.
         */
        public @NonNull List<TreeNode> getListOrganizationEntity(@Nullable Map<String,TreeNode> dictionary) {
            return TreeNode.buildTree(getList(R.string.sql_get_organizations)
                    , dictionary
                    , new TreeNode.OnTreeNodeFieldDataExtractListener<OrganizationTreeEntity>() {
                @Override
                public @NonNull String getID(@NonNull OrganizationTreeEntity data) {
                    return data.getTID();
                }

                @Override
                public @NonNull String getName(@NonNull OrganizationTreeEntity data) {
                    return data.getName();
                }

                @Override
                public @NonNull String getParentId(@NonNull OrganizationTreeEntity data) {
                    return data.getParentID();
                }


                @Override

                public @Nullable String getTips(@NonNull OrganizationTreeEntity data) {

                    // Returning null means organization nodes carry no tip text.
                    return null;

                }
            });
        }

        public List<KeyValueEntity> getListPerson(CharSequence OrgID) {
            // The organization ID fills the query's argument, and DBHelper turns the resulting
            // cursor into key-value entities.
            return DBHelper.getKeyValueEntityList(DBHelper.getCursor(R.string.get_sql_organPerson, OrgID));
        }
    }

    public String getName() {
        return getValue("Name");
    }

    public void setName(String Name) {
        setValue("Name", Name);
    }

    /**
     * ParentID has no setter here; it is only read from loaded rows to link nodes in the tree.
     */
    public String getParentID() {
        return getValue("ParentID");
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }
}
