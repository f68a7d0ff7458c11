/*
 * Maps rows of TS106_VehicleOutPartnerDetail, which link a person to a vehicle in/out note, and
 * lists every partner PersonID stored there. Its getters return non-null values through
 * getValueNoNull.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.db.DBHelper;

public class TS106_VehicleOutPartnerDetailEntity  extends BaseEntity {
    public static final String TABLE_NAME = "TS106_VehicleOutPartnerDetail";
    static public class DAO extends BaseEntityDao2<TS106_VehicleOutPartnerDetailEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Returns PersonID from every row in the table with no filter, so callers see all partners
         * currently stored.
         */
        @NonNull
        public static List<String> getPartnerList() {
            return DBHelper.getStringList(DBHelper.getCursorByArgs("SELECT PersonID FROM TS106_VehicleOutPartnerDetail"));
        }

        /**
         * Supplies the table name that BaseEntityDao2 works against.
         */
        @Override
        public String getTableName() {
            return TS106_VehicleOutPartnerDetailEntity.TABLE_NAME;
        }
    }

    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public void setPersonID(String PersonID) {
        setValue("PersonID", PersonID);
    }
    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }
    public String getVehicleInOrOutNoteID() {
        return getValueNoNull("VehicleInOrOutNoteID");
    }

    public void setVehicleInOrOutNoteID(String VehicleInOrOutNoteID) {
        setValue("VehicleInOrOutNoteID", VehicleInOrOutNoteID);
    }

}
