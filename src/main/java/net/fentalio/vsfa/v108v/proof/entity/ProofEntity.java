/*
 * Holds one clock-out record, with location, time, rule and status fields kept in the BaseEntity
 * key-value store. Four status codes, "01" to "04", are exposed as constants. The nested DAO reads
 * records through SQL string resources and saves single records into the MS135_ClockOutRecord
 * table.
 */
package net.fentalio.vsfa.v108v.proof.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class ProofEntity extends BaseEntity {

    public static final String PROOF_STATU_04 = "04";
    public static final String PROOF_STATU_01 = "01";
    public static final String PROOF_STATU_02 = "02";
    public static final String PROOF_STATU_03 = "03";

    public ProofEntity() {
    }

    public String getClockOutDate() {
        return getValue("ClockOutDate");
    }

    public void setClockOutDate(String s) {
        setValue("ClockOutDate", s);
    }

    public String getClockOutRuleID() {
        return getValue("ClockOutRuleID");
    }

    public void setClockOutRuleID(String s) {
        setValue("ClockOutRuleID", s);
    }


    public String getClockOutTime() {
        return getValue("ClockOutTime");
    }

    public void setClockOutTime(String s) {
        setValue("ClockOutTime", s);
    }


    /**
     * Coordinates are stored and returned as strings, so they must be parsed before any
     * arithmetic.
     */
    public String getLAT() {
        return getValue("LAT");
    }

    public void setLAT(String s) {
        setValue("LAT", s);
    }

    public String getLNG() {
        return getValue("LNG");
    }

    public void setLNG(String s) {
        setValue("LNG", s);
    }

    public String getLocation() {
        return getValue("Location");
    }

    public void setLocation(String s) {
        setValue("Location", s);
    }

    public String getRemark() {
        return getValue("Remark");
    }

    public void setRemark(String s) {
        setValue("Remark", s);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String s) {
        setValue("TID", s);
    }

    public void setAccuracy(String s) {
        setValue("Accuracy", s);
    }

    public void setIsValid(String s) {
        setValue("IsValid", s);
    }

    public void setPhoneModel(String s) {
        setValue("PhoneModel", s);
    }

    public void setRuleTypeKey(String s) {
        setValue("RuleTypeKey", s);
    }



    public static class Dao extends BaseEntityDao<ProofEntity> {

        public static final String table_name = "MS135_ClockOutRecord";

        public Dao(Context context) {
            super(context);
        }

        public ProofEntity getClockOutByTid(String tid) {
            // Returns the first matching row, or null when the query gives a null or empty list,
            // so callers must check for null.
            List<ProofEntity> clockOutList = getList(R.string.getClockOutByTid,
                    new Object[]{tid});
            return clockOutList == null || clockOutList.isEmpty() ? null : clockOutList.get(0);
        }

        public List<ProofEntity> getLastProofInDataList() {
            // Passes an empty argument array, so the query takes no parameters.
            return getList(R.string.getLastProofInDataList, new Object[]{});
        }

        public List<ProofEntity> getLastProofInDataListByRuleId(String ruleId, String statu) {
            // Uses getListByArgs with a String array bound in the order ruleId then statu, against
            // the getProofInDataList query rather than the one getLastProofInDataList uses.
            return getListByArgs(R.string.getProofInDataList, new String[]{ruleId, statu});
        }

        public void saveProofIn(ProofEntity proofIn) {
            // Writes one entity under table_name, unlike the list save of ClockOutPicDao.
            save(table_name, proofIn);
        }


    }
}
