/*
 * Maps one row of the TS155_FeeAgreementTagDetail table to named columns stored through
 * BaseEntity. Its nested DAO reads tag key and name pairs, either the full C267 list or the tags
 * attached to one fee item of an agreement, and saves changed rows back to the same table.
 */
package net.fentalio.vsfa.v113v.fee.lh_v25;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;

/**
 * 费用协议陈列申请明细
 * */
public class TS155_FeeAgreementTagDetailEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS155_FeeAgreementTagDetail";

    public String getFeeAgreementDtlID() {
        // Like every getter here, this reads through getValueNoNull under the exact column name
        // that its matching setter writes.
        return getValueNoNull("FeeAgreementDtlID");
    }

    public void setFeeAgreementDtlID(String feeAgreementDtlID) {
        setValue("FeeAgreementDtlID", feeAgreementDtlID);
    }

    public String getFeeAgreementID() {
        return getValueNoNull("FeeAgreementID");
    }

    public void setFeeAgreementID(String feeAgreementID) {
        setValue("FeeAgreementID", feeAgreementID);
    }

    public String getFeeTagKey() {
        return getValueNoNull("FeeTagKey");
    }

    public void setFeeTagKey(String feeTagKey) {
        setValue("FeeTagKey", feeTagKey);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tID) {
        setValue("TID", tID);
    }

    public static class DAO extends BaseEntityDao<TS155_FeeAgreementTagDetailEntity> {

        public DAO(Context context) {
            super(context);
        }

        public static List<KeyValueEntity> getTagKeyAndNameList(){
            // Returns the whole key/value list of the "C267" lesseekey category, with no filter by
            // agreement or fee item.
            return SCM04_LesseeKey.getKeyValueEntityList("C267");
        }

        public static List<KeyValueEntity> getTagKeyAndNameListByFeeItemId(String mMS174_FeeAgreementTid,String feeItemId){
            // ?1 is the language code, ?2 the agreement ID and ?3 the fee item ID; the argument
            // array below must keep that order. The left join keeps a tag even when it has no name
            // in that language, so the value can be null. Keys are matched case-insensitively. The
            // inner join keeps only tags whose detail row is not deleted and belongs to the same
            // agreement and fee item. DISTINCT removes repeated tag and name pairs.
            String sql ="select distinct t.FeeTagKey, l.Value\n" +
                    "from TS155_FeeAgreementTagDetail t\n" +
                    "         left join SCM04_LesseeKey l\n" +
                    "                   on l.IsDelete = 0\n" +
                    "                       and l.CodeCategory = 'C267'\n" +
                    "                       and l.LanguageKey = ?1\n" +
                    "                       and lower(l.Key) = lower(t.FeeTagKey)\n" +
                    "         inner join TS68_FeeAgreementDtl d\n" +
                    "                    on d.IsDelete = 0\n" +
                    "                        and d.FeeAgreementID = t.FeeAgreementID\n" +
                    "                        and d.TID = t.FeeAgreementDtlID\n" +
                    "                        and d.FeeItemID = ?3\n" +
                    "where t.IsDelete = 0\n" +
                    "  and t.FeeAgreementID = ?2;";
            Cursor cursor = DBHelper.getCursorByArgs(sql,new String[]{VSfaConfig.getLanguageCode(),mMS174_FeeAgreementTid,feeItemId});
            return DBHelper.getKeyValueEntityList(cursor);
        }

        public void save(List<TS155_FeeAgreementTagDetailEntity> changedItemIds) throws Exception {
            // Saves the given rows into TS155_FeeAgreementTagDetail through the base DAO's
            // table-named save; any failure is thrown to the caller.
            super.save(TS155_FeeAgreementTagDetailEntity.TABLE_NAME, changedItemIds);
        }
    }
}
