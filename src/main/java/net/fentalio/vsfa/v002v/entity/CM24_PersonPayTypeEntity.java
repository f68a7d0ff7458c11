/*
 * Maps rows of the CM24_PersonPayType table to an entity and provides a DAO that reads and saves
 * them. Each getter reads its column through getValueNoNull. getURLType turns the stored URLType
 * text into one of the three CM24_PersonPayTypeUrlType constants. Both DAO queries skip rows whose
 * IsDelete is not 0 and find rows by C208Key, returning either a map of image-type rows or a
 * single row.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.Utils;

/**
 * 人员支持的支付方式
 */
public class CM24_PersonPayTypeEntity extends BaseEntity {
    public static class DAO extends BaseEntityDao<CM24_PersonPayTypeEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * 获取所有图片类型的数据
         * @return Map<C208Key, CM24_PersonPayTypeEntity>
         */
        public Map<String, CM24_PersonPayTypeEntity> getC208KeyAndImageTypeEntityMap(){
            // The map is keyed by the C208Key column. URLType = 1 matches URL_TYPE_1_IMAGE, so H5
            // and default rows are left out.
            return super.getMapByArgs("C208Key", "" +
                    "SELECT *\n" +
                    "FROM CM24_PersonPayType\n" +
                    "WHERE IsDelete = 0\n" +
                    "  AND URLType = 1;", new String[0]);
        }

        /**
         * When several non-deleted rows share the key, ordering by PersonID descending with LIMIT
         * 1 keeps the row with the highest PersonID. ?1 binds c208Key.
         */
        public CM24_PersonPayTypeEntity getItemByC208Key(String c208Key) {
            return super.getItemByArgs("" +
                            "select *\n" +
                            "from CM24_PersonPayType\n" +
                            "where IsDelete = 0\n" +
                            "  AND C208Key = ?1\n" +
                            "order by PersonID desc\n" +
                            "limit 1;",
                    new String[]{c208Key});
        }

        public void save(CM24_PersonPayTypeEntity cm24EntityTemp) {
            // Writes the entity to the CM24_PersonPayType table through the base DAO's table-named
            // save.
            super.save(TABLE_NAME, cm24EntityTemp);
        }
    }

    /**
     * Only save uses this constant; the SQL strings spell the table name out directly, so renaming
     * the table means changing both.
     */
    public static final String TABLE_NAME = "CM24_PersonPayType";

    // <editor-fold defaultstate="collapsed" desc="TID">
    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="C208Key">
    public String getC208Key() {
        return getValueNoNull("C208Key");
    }

    public void setC208Key(String value) {
        setValue("C208Key", value);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="IsDelete">
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="PersonID">
    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public void setPersonID(String value) {
        setValue("PersonID", value);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="URLText">
    public String getURLText() {
        return getValueNoNull("URLText");
    }

    public void setURLText(String value) {
        setValue("URLText", value);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="URLType">
    public @CM24_PersonPayTypeUrlType
    int getURLType() {
        // Empty or non-numeric text parses to the fallback 0, which matches no constant.
        int value = Utils.obj2int(getValueNoNull("URLType"), 0);
        switch (value) {
            case CM24_PersonPayTypeUrlType.URL_TYPE_1_IMAGE:
                return CM24_PersonPayTypeUrlType.URL_TYPE_1_IMAGE;
            case CM24_PersonPayTypeUrlType.URL_TYPE_2_H5:
                return CM24_PersonPayTypeUrlType.URL_TYPE_2_H5;
            case CM24_PersonPayTypeUrlType.URL_TYPE_99_DEFAULT:
                return CM24_PersonPayTypeUrlType.URL_TYPE_99_DEFAULT;
            // Any other number, including the 0 fallback, is logged as a warning with the raw text
            // and treated as 99. For example "3" logs and returns 99, while "2" returns
            // URL_TYPE_2_H5.
            default:
                LogEx.w("CM24.getURLType", "未知的值", getValueNoNull("URLType"));
                return CM24_PersonPayTypeUrlType.URL_TYPE_99_DEFAULT;
        }
    }

    public void setURLType(String value) {
        // Stores the raw text as given; the value is only checked against the constants when
        // getURLType reads it.
        setValue("URLType", value);
    }
    // </editor-fold>

}
