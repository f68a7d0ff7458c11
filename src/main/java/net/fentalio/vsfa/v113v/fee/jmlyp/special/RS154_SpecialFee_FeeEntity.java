/*
 * Row wrapper and data access for RS154_SpecialFee_Fee, where each row links a special fee
 * (SpecialFeeID, matched against the MS355 id) to a fee agreement (FeeAgreementID).
 */
package net.fentalio.vsfa.v113v.fee.jmlyp.special;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;

public class RS154_SpecialFee_FeeEntity extends BaseEntity {
    public final static String TABLE_NAME = "RS154_SpecialFee_Fee";
    public String getFeeAgreementID() {
        return getValueNoNull("FeeAgreementID");
    }
    public void setFeeAgreementID(String newValue) {
        setValue("FeeAgreementID", newValue);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String newValue) {
        setValue("IsDelete", newValue);
    }

    public String getSpecialFeeID() {
        return getValueNoNull("SpecialFeeID");
    }
    public void setSpecialFeeID(String newValue) {
        setValue("SpecialFeeID", newValue);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String newValue) {
        setValue("TID", newValue);
    }


    public static class DAO extends BaseEntityDao<RS154_SpecialFee_FeeEntity> {
        public DAO(Context context) {
            super(context);
        }

        public void save(RS154_SpecialFee_FeeEntity newEntity)
        {
            super.save("RS154_SpecialFee_Fee", newEntity);
        }

        public static List<String> deleteByMs355Id(String ms355Id) {
            // Collects the TIDs of live links first, then soft-deletes each one by TID, so the
            // returned list holds exactly the rows this call marked; the list is empty when the
            // special fee has no live links.
            List<String> ids = DBHelper.getStringList(DBHelper.getCursorByArgs("" +
                    "select TID\n" +
                    "from RS154_SpecialFee_Fee\n" +
                    "where IsDelete = 0\n" +
                    "  AND SpecialFeeID = ?1;", ms355Id));
            for (String id : ids) {
                DBHelper.execSQLByArgs("update RS154_SpecialFee_Fee set IsDelete = 1 where TID = ?1", id);
            }
            return ids;
        }

        public static boolean isSpecialFee(String feeAgreementEntityId) {
            // An agreement counts as special when at least one undeleted link names it: a count of
            // 2 gives true, and 0 gives false. valueOfNoNull keeps a null id from reaching the
            // query.
            return Utils.obj2int(DBHelper.getStringByArgs("" +
                    "select count(0)\n" +
                    "from RS154_SpecialFee_Fee\n" +
                    "where IsDelete = 0\n" +
                    "  and FeeAgreementID = ?1;", TextUtils.valueOfNoNull(feeAgreementEntityId))) > 0;
        }
    }
}
