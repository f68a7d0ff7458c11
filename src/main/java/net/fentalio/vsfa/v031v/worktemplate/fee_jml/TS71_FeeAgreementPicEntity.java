/*
 * Wraps one row of the TS71_FeeAgreementPic table: a picture tied to an agreement by
 * FeeAgreementID, with its photo location in PhotoURL, a delete flag and a sequence value.
 * FeeAgreementManager.save gives pictures without a TID a UUID, saves them through the Dao and
 * queues image uploads from the PhotoURL column.
 */
package net.fentalio.vsfa.v031v.worktemplate.fee_jml;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/**
 * 协议图片
 */
public class TS71_FeeAgreementPicEntity extends BaseEntity {

    public String getFeeAgreementID() {
        return this.getValue("FeeAgreementID");
    }

    public void setFeeAgreementID(String value)
    {
        this.setValue("FeeAgreementID",value);
    }

    /**
     * FeeAgreementManager treats the value "1" as deleted and skips the image upload for such a
     * picture.
     */
    public String getIsDelete() {
        return this.getValue("IsDelete");
    }

    public void setIsDelete(String value)
    {
        this.setValue("IsDelete",value);
    }

    public String getPhotoURL() {
        return this.getValue("PhotoURL");
    }

    public void setPhotoURL(String value)
    {
        this.setValue("PhotoURL",value);
    }

    public String getTID() {
        return this.getValue("TID");
    }

    public void setTID(String value)
    {
        this.setValue("TID",value);
    }

    public void setSequence(String value){
        this.setValue("Sequence",value);
    }

    public static class Dao extends BaseEntityDao<TS71_FeeAgreementPicEntity> {

        public Dao(Context context) {
            super(context);
        }

        public static String table_name = "TS71_FeeAgreementPic";

        /**
         * TID and ID are bound in that order to the query from R.string.sql_get_ts71_list.
         */
        public List<TS71_FeeAgreementPicEntity> getList(String TID,String ID) {
            return getListByArgs(R.string.sql_get_ts71_list,
                    new String[]{TID,ID});
        }

        public void save(List<TS71_FeeAgreementPicEntity> list) throws Exception {
            save(table_name,list);
        }
    }
}
