/*
 * Maps rows of TS71_FeeAgreementPic, which are photo records with a sequence and URL under a fee
 * agreement, and loads and saves them through a nested Dao. getList and getAllList take their SQL
 * from string resources. getItemsByMs174Tid builds its query inline, drops rows whose IsDelete is
 * not 0 and orders by Sequence. Saves go to TABLE_NAME through the base class.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class TS71_FeeAgreementPicEntity extends BaseEntity {

    public static final String TABLE_NAME = "TS71_FeeAgreementPic";

    public static class Dao extends BaseEntityDao<TS71_FeeAgreementPicEntity>{

        public Dao(Context context) {
            super(context);
        }


        /**
         * The SQL text lives in the sql_get_ts71_list string resource, with ms174ID bound as its
         * only argument, so changes to the query belong in that resource.
         */
        public List<TS71_FeeAgreementPicEntity> getList(String ms174ID) {
            return getListByArgs(R.string.sql_get_ts71_list,new String[]{ ms174ID});
        }

        /**
         * ORDER BY Sequence returns pictures in sequence order, and that order follows the
         * column's type in the table, not the string getter.
         */
        public List<TS71_FeeAgreementPicEntity> getItemsByMs174Tid(String ms174Id) {
            String sql = "SELECT * FROM TS71_FeeAgreementPic WHERE IsDelete=0 AND FeeAgreementID=?1 ORDER BY Sequence";
            return getListByArgs(sql,new String[]{ ms174Id});
        }

        /**
         * Passes an empty argument array, so the resource query must contain no placeholders.
         */
        public List<TS71_FeeAgreementPicEntity> getAllList() {
            return getListByArgs(R.string.sql_get_ts71_list_all,new String[]{  });
        }


        public void save(List<TS71_FeeAgreementPicEntity> bodyArray) throws Exception {
            save(TABLE_NAME,bodyArray);
        }

        public void save(TS71_FeeAgreementPicEntity entity) throws Exception {
            save(TABLE_NAME,entity);
        }
    }
  

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tid) {
        setValue("TID", tid);
    }

    public String getFeeAgreementID() {
        return getValueNoNull("FeeAgreementID");
    }

    /**
     * The parameter is named productID, yet it fills the FeeAgreementID column.
     */
    public void setFeeAgreementID(String productID) {
        setValue("FeeAgreementID", productID);
    }


    public String getSequence() {
        return getValueNoNull("Sequence");
    }

    public void setSequence(String sequence) {
        setValue("Sequence", sequence);
    }

    public String getPhotoURL() {
        return getValueNoNull("PhotoURL");
    }

    public void setPhotoURL(String photoURL) {
        setValue("PhotoURL", photoURL);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }
}
