/*
 * Holds one collected photo as named column values for the TS52_WorkCPRCollectPhoto table. The
 * getters read values back with getValueNoNull and the setters write them with setValue. Two of
 * the setters also write a second column that is derived from their argument. The nested DAO
 * writes a whole list of these rows to the table named by TABLE_NAME.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.Utils;

public class TS52_WorkCPRCollectPhotoEntity extends BaseEntity  {

    public static final String TABLE_NAME = "TS52_WorkCPRCollectPhoto";

    public TS52_WorkCPRCollectPhotoEntity(){}

    public String getAccuracy() { return getValueNoNull("Accuracy"); }
    public void setAccuracy(String accuracy) { super.setValue("Accuracy",accuracy); }

    public String getCPRItemImageUrl() { return getValueNoNull("CPRItemImageUrl"); }
    /**
     * Setting the URL also stores its MD5 in PhotoUrlMd5, so the two columns stay paired; writing
     * CPRItemImageUrl through setValue directly would leave PhotoUrlMd5 holding the hash of the
     * previous URL.
     */
    public void setCPRItemImageUrl(String cPRItemImageUrl) {
        super.setValue("CPRItemImageUrl",cPRItemImageUrl);
        super.setValue("PhotoUrlMd5",Utils.computeMd5(cPRItemImageUrl));
    }

    public String getLAT() { return getValueNoNull("LAT"); }
    public void setLAT(String lAT) { super.setValue("LAT",lAT); }

    public String getLNG() { return getValueNoNull("LNG"); }
    public void setLNG(String lNG) { super.setValue("LNG",lNG); }

    public String getLocation() { return getValueNoNull("Location"); }
    public void setLocation(String location) { super.setValue("Location",location); }

    public String getPhotoDateTime() { return getValueNoNull("PhotoDateTime"); }
    /**
     * One value fills both WorkDate and PhotoDateTime, so after this call the row's work date
     * equals its photo time.
     */
    public void setPhotoDateTime(String photoDateTime) {
        super.setValue("WorkDate",photoDateTime);
        super.setValue("PhotoDateTime",photoDateTime);
    }

    public String getPhotoTypeKey() { return getValueNoNull("PhotoTypeKey"); }
    public void setPhotoTypeKey(String PhotoTypeKey) { super.setValue("PhotoTypeKey",PhotoTypeKey); }

    public String getRemark() { return getValueNoNull("Remark"); }
    public void setRemark(String remark) { super.setValue("Remark",remark); }

    public String getTID() { return getValueNoNull("TID"); }
    public void setTID(String tid) { super.setValue("TID",tid); }

    public String getWorkCPRCollectID() { return getValueNoNull("WorkCPRCollectID"); }
    public void setWorkCPRCollectID(String workCPRCollectID) { super.setValue("WorkCPRCollectID",workCPRCollectID); }

    public String getWorkRecordID() { return getValueNoNull("WorkRecordID"); }
    public void setWorkRecordID(String workRecordID) { super.setValue("WorkRecordID",workRecordID); }

    /**
     * IsDelete and Sequence can be written here but have no getter in this class.
     */
    public void setIsDelete(String isDelete) { super.setValue("IsDelete",isDelete); }

    public void setSequence(String sequence) { super.setValue("Sequence",sequence); }

    public static class DAO extends BaseEntityDao<TS52_WorkCPRCollectPhotoEntity> {
        public DAO(Context context) { super(context); }

        /**
         * Writes every entity in the list to TABLE_NAME through BaseEntityDao.save, and any
         * exception from that call reaches the caller.
         */
        public void save(List<TS52_WorkCPRCollectPhotoEntity> taskList) throws Exception {
            super.save(TABLE_NAME,taskList);
        }
    }
}
