/*
 * Adds typed accessors for the IsDelete and TID columns on top of BaseEntity's key-value storage,
 * for entities that carry both fields.
 */
package net.fentalio.vsfa.v002v.entity;

import net.fentalio.framework.db.BaseEntity;

public class BaseObjectEntity extends BaseEntity {

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }
}
