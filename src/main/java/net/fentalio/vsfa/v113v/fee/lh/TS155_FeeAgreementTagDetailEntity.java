/*
 * Maps rows of the TS155_FeeAgreementTagDetail table to an entity whose string fields are read and
 * written by column name through BaseEntity, with getters returning non-null values. Each row ties
 * a tag key to an agreement and one of its detail rows. The nested DAO saves lists of these rows
 * and provides two static lookups of tag keys with display names, both drawn from lessee-key
 * category C267.
 */
package net.fentalio.vsfa.v113v.fee.lh;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;

public class TS155_FeeAgreementTagDetailEntity extends BaseEntity
{
    public static final String TABLE_NAME = "TS155_FeeAgreementTagDetail";

    public TS155_FeeAgreementTagDetailEntity()
    {
    }

    public String getFeeAgreementDtlID()
    {
        return getValueNoNull("FeeAgreementDtlID");
    }

    public void setFeeAgreementDtlID(String value)
    {
        setValue("FeeAgreementDtlID", value);
    }

    public String getFeeAgreementID()
    {
        return getValueNoNull("FeeAgreementID");
    }

    public void setFeeAgreementID(String value)
    {
        setValue("FeeAgreementID", value);
    }

    public String getFeeTagKey()
    {
        return getValueNoNull("FeeTagKey");
    }

    public void setFeeTagKey(String value)
    {
        setValue("FeeTagKey", value);
    }

    public String getIsDelete()
    {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value)
    {
        setValue("IsDelete", value);
    }

    public String getTID()
    {
        return getValueNoNull("TID");
    }

    public void setTID(String value)
    {
        setValue("TID", value);
    }

    public static class DAO extends BaseEntityDao<TS155_FeeAgreementTagDetailEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        /**
         * Returns every key and value that SCM04_LesseeKey holds under category C267, the same
         * category the per-item query joins against.
         */
        public static List<KeyValueEntity> getTagKeyAndNameList(){
            return SCM04_LesseeKey.getKeyValueEntityList("C267");
        }

        public static List<KeyValueEntity> getTagKeyAndNameListByFeeItemId(String feeAgreement, String feeItemId){
            // The numbered parameters map by position in the argument array: ?1 is the language
            // code, ?2 is the agreement id, ?3 is the fee item id. The left join keeps tags that
            // have no localized name, so their value comes back null. Keys match
            // case-insensitively. The inner join limits results to non-deleted detail rows of this
            // agreement for the given fee item. DISTINCT removes duplicate key and name pairs.
            return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(
                    "select distinct t.FeeTagKey, l.Value\n" +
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
                            "  and t.FeeAgreementID = ?2;",
                    new String[]{
                            VSfaConfig.getLanguageCode(),
                            feeAgreement,
                            feeItemId,}));
        }


        /**
         * Delegates to the base DAO with this entity's table name.
         */
        public void save(List<TS155_FeeAgreementTagDetailEntity> items) throws Exception
        {
            super.save(TABLE_NAME, items);
        }
    }
}
