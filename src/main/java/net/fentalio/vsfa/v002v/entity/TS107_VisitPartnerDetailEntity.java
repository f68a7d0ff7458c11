/*
 * Records who took part in a visit. When a visit finishes, one row is saved to
 * TS107_VisitPartnerDetail for each partner plus the logged-in user, and each row is queued for
 * upload.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.List;
import java.util.UUID;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class TS107_VisitPartnerDetailEntity  extends BaseEntity {
    public static final String TABLE_NAME = "TS107_VisitPartnerDetail";
    static public class DAO extends BaseEntityDao<TS107_VisitPartnerDetailEntity> {

        public DAO(Context context) {
            super(context);
        }

        public void save(TS107_VisitPartnerDetailEntity entity) {
            super.save(TS107_VisitPartnerDetailEntity.TABLE_NAME,entity);
        }

        /**
         * The partner list comes from TS106. With no partners nothing is saved; otherwise the
         * logged-in user's PersonID is appended, so the count includes them. Each row gets a fresh
         * UUID as TID and is saved, and then an upload entry is created with the visit ID, table
         * name and that TID. Example: two partners give three rows, each with PartnerTotalCount
         * "3".
         */
        public void saveWhenVisitFinished(String visitID) {
            if(VSfaConfig.isTheFangXiaoMode())return;//访销模式下不需要
            List<String> partnerList = TS106_VehicleOutPartnerDetailEntity.DAO.getPartnerList();
            if (partnerList.size() <= 0) return;
            partnerList.add(VSfaConfig.getLastLoginEntity().getPersonID());
            for(String partner:partnerList)
            {
                TS107_VisitPartnerDetailEntity entity = new TS107_VisitPartnerDetailEntity();
                entity.setTID(UUID.randomUUID().toString());
                entity.setVisitID(visitID);
                entity.setPersonID(partner);
                entity.setPartnerTotalCount(String.valueOf(partnerList.size()));
                save(entity);
                SyncTaskManager.createUploadData(visitID, TS107_VisitPartnerDetailEntity.TABLE_NAME, entity.getTID());
            }
        }
    }
    public String getPartnerTotalCount() {
        return getValueNoNull("PartnerTotalCount");
    }

    public void setPartnerTotalCount(String PartnerTotalCount) {
        setValue("PartnerTotalCount", PartnerTotalCount);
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
    public String getVisitID() {
        return getValueNoNull("VisitID");
    }

    public void setVisitID(String VisitID) {
        setValue("VisitID", VisitID);
    }
}
