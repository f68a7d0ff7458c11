/*
 * Reads and saves face sample rows from TS146_PersonFaceSample. It counts or fetches only samples
 * whose person has a non-deleted account in MS01_Account and a non-deleted MS02_Person record.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.Nullable;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.Utils;

public class TS146_PersonFaceSampleEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS146_PersonFaceSample";
    static public class DAO extends BaseEntityDao<TS146_PersonFaceSampleEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Counts non-deleted samples joined to a non-deleted account and person. The count comes
         * back as a string, Utils.obj2int converts it, and any count above zero gives true. A
         * sample whose person has no account row is not counted.
         */
        public static boolean isHadFaceInfo() {
            return Utils.obj2int(DBHelper.getString(
                    "select count(0)\n" +
                    "from TS146_PersonFaceSample F\n" +
                    "         INNER JOIN MS01_Account A\n" +
                    "                    ON A.IsDelete = 0\n" +
                    "                        AND A.PersonID = F.PersonID\n" +
                    "         INNER JOIN MS02_Person P\n" +
                    "                    ON P.IsDelete = 0\n" +
                    "                        AND P.TID = A.PersonID\n" +
                    "where F.IsDelete = 0;")) > 0;
        }

        /**
         * Returns the first row from the same joins as isHadFaceInfo as an entity, or null when
         * none match. The query has no ORDER BY, so with several matching samples the database
         * decides which one is returned.
         */
        @Nullable
        public TS146_PersonFaceSampleEntity getCurrentAccountFaceInfo() {
            return getItemByArgs("select F.*\n" +
                    "from TS146_PersonFaceSample F\n" +
                    "         INNER JOIN MS01_Account A\n" +
                    "                    ON A.IsDelete = 0\n" +
                    "                        AND A.PersonID = F.PersonID\n" +
                    "         INNER JOIN MS02_Person P\n" +
                    "                    ON P.IsDelete = 0\n" +
                    "                        AND P.TID = A.PersonID\n" +
                    "where F.IsDelete = 0\n"+
                    "limit 1");
        }

        /**
         * Saves under TABLE_NAME through the base DAO.
         */
        public void save(TS146_PersonFaceSampleEntity entity) {
            super.save(TS146_PersonFaceSampleEntity.TABLE_NAME,entity);
        }
    }

    public String getAddDateTime() {
        return getValueNoNull("AddDateTime");
    }

    public void setAddDateTime(String AddDateTime) {
        setValue("AddDateTime", AddDateTime);
    }
    public String getFaceSampleURL() {
        return getValueNoNull("FaceSampleURL");
    }

    public void setFaceSampleURL(String FaceSampleURL) {
        setValue("FaceSampleURL", FaceSampleURL);
    }
    /**
     * IsDelete is held as a String like the other fields; the queries above treat 0 as not
     * deleted.
     */
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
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

}
