/*
 * Wraps rows of the fee play application photo table, with getters and setters mapped to column
 * names. The nested DAO bulk-saves rows, soft-deletes every live photo of one application, and
 * reads the live photos of an application only while that application row is itself live.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;

public class TS133_FeePlayApplyPicEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS133_FeePlayApplyPic";

    public String getFeePlayApplyID() {
        return getValueNoNull("FeePlayApplyID");
    }

    public void setFeePlayApplyID(String value) {
        setValue("FeePlayApplyID", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getPhotoURL() {
        return getValueNoNull("PhotoURL");
    }

    public void setPhotoURL(String value) {
        setValue("PhotoURL", value);
    }

    public String getSequence() {
        return getValueNoNull("Sequence");
    }

    public void setSequence(String value) {
        setValue("Sequence", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public static class DAO extends BaseEntityDao<TS133_FeePlayApplyPicEntity> {

        public DAO(Context dbContext) {
            super(dbContext);
        }

        public void save(List<TS133_FeePlayApplyPicEntity> ms133List) throws Exception {
            super.save(TABLE_NAME, ms133List);
        }

        /**
         * Runs in two steps: it first collects the TIDs of live photos whose FeePlayApplyID
         * matches, then flags each of them IsDelete = 1. It returns those TIDs so the caller knows
         * exactly which rows changed. When nothing matches, the list is empty and no update runs.
         * The method is static, so it works through DBHelper rather than the DAO instance.
         */
        public static List<String> deleteByMs311Id(String MS311TID) {
            List<String> allPics = DBHelper.getStringList(DBHelper.getCursorByArgs("" +
                    "select TID\n" +
                    "from "+ TABLE_NAME +"\n" +
                    "where IsDelete = 0\n" +
                    "  AND FeePlayApplyID = ?1;", new String[]{MS311TID}));

            // One UPDATE per collected TID, keyed by TID, so the number of statements equals the
            // number of live photos found above.
            for (String tid : allPics) {
                DBHelper.execSQLByArgs("update " + TABLE_NAME +
                        " set IsDelete = 1" +
                        " where TID = ?1", new Object[]{tid});
            }
            return allPics;
        }

        /**
         * The inner join drops photos whose MS311_FeePlayApply parent is deleted or absent, even
         * when the photo row itself is still live.
         */
        public List<TS133_FeePlayApplyPicEntity> getByMS311Tid(String ms311Tid) {
          return  this.getListByArgs("" +
                  "select t.*\n" +
                  "from "+ TABLE_NAME +" t\n" +
                  "         inner join MS311_FeePlayApply m\n" +
                  "                    on m.IsDelete = 0\n" +
                  "                        and m.TID = t.FeePlayApplyID\n" +
                  "where t.IsDelete = 0\n" +
                  "  and m.TID = ?1;", new String[]{ms311Tid});
        }
    }


}
