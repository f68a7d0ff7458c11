/*
 * Organization tree node backed by the BaseEntity value store. getID and getTID both read the
 * "TID" column, and setID and setTID both write it. The Dao loads all organizations into a
 * TreeNode tree and looks up organization people by name.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.content.Context;
import android.database.Cursor;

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

public class OrganizationTreeEntity2 extends BaseEntity {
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

    public String getTID()
    {
        return getValue("TID");
    }

    public void setTID(String tID)
    {
        setValue("TID",tID);
    }
    public static class Dao extends BaseEntityDao<OrganizationTreeEntity2> {

        public Dao(Context context) {
            super(context);
        }

        @NonNull
        public List<TreeNode> getListOrganizationEntity(@Nullable Map<String, TreeNode> childNodesMap) {
            List<OrganizationTreeEntity2> list = this.getList(R.string.sql_get_organizations);
            return TreeNode.buildTree(list, childNodesMap, new TreeNode.OnTreeNodeFieldDataExtractListener<OrganizationTreeEntity2>() {
                @NonNull
                @Override
                public String getID(@NonNull OrganizationTreeEntity2 item) {
                    return item.getTID();
                }

                @NonNull
                @Override
                public String getName(@NonNull OrganizationTreeEntity2 item) {
                    return item.getName();
                }

                @NonNull
                @Override
                public String getParentId(@NonNull OrganizationTreeEntity2 item) {
                    return item.getParentID();
                }

                @Nullable
                @Override
                public String getTips(@NonNull OrganizationTreeEntity2 item) {
                    return null;
                }
            });
        }

        /**
         * Runs the organization-person SQL resource with personName as its argument and converts
         * the cursor into key-value entries with DBHelper.
         */
        public List<KeyValueEntity> getListPerson(CharSequence personName)
        {
            Cursor cursor = DBHelper.getCursor(R.string.get_sql_organPerson, personName);
            return DBHelper.getKeyValueEntityList(cursor);
        }
    }
}
