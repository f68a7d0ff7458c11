/*
 * Adds a person id and name to the shared filter options, stored as key-value entries, and reads
 * the list of persons to choose from out of the local MS214_SalePut table.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.sh2;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.v114v.jmlxlsb.list.JMLXLSB_ListFilterOptions;

public class JMLXLSBSH_ListFilterOptions extends JMLXLSB_ListFilterOptions {
    public String getPersonAccountId() {
        // Each getter reads through getValueNoNull under the same key its setter writes.
        return getValueNoNull("PersonAccountId");
    }

    public void setPersonAccountId(String value) {
        setValue("PersonAccountId", value);
    }

    public String getPersonAccountName() {
        return getValueNoNull("PersonAccountName");
    }

    public void setPersonAccountName(String value) {
        setValue("PersonAccountName", value);
    }

    @NonNull
    public List<KeyValueEntity> getPersonList() {
        // Rows are grouped by name, so two ids that share one name give a single entry carrying
        // one of those ids, and the result is sorted by name.
        String sql = "SELECT DISTINCT\n" +
                "\tPutPersonID,\n" +
                "\tPutPersonName \n" +
                "FROM\n" +
                "\tMS214_SalePut \n" +
                "GROUP BY\n" +
                "\tPutPersonName \n" +
                "ORDER BY\n" +
                "\tPutPersonName";
        // The id column comes first and the name second; the selection dialog shows getValue and
        // stores getKey, and it relies on that order.
        return DBHelper.getKeyValueEntityList(DBHelper.getCursor(sql));
    }
}
