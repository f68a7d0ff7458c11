/*
 * Gives read-only access to a delivery person row: account, person ID and person name, read from
 * the field map.
 */
package net.fentalio.vsfa.v002v.entity;

import net.fentalio.framework.db.BaseEntity;

public class LoadDeliveryEntity extends BaseEntity {

    public String getAccountD() { return  getValue("AccountID");}

    public String getPersonID() {
        return getValue("PersonID");
    }
    public String getPersonName() {
        return getValue("PersonName");
    }
}
