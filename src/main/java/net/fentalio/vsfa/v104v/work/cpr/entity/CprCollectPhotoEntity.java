/*
 * Maps one row of the TS17_CPRCollectPhoto table onto named string fields. Its DAO saves lists of
 * them, or converts TS52 work-template photo entities into rows, filling CPRCollectID from the
 * source and setting IsDelete to "0".
 */
package net.fentalio.vsfa.v104v.work.cpr.entity;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.TS52_WorkCPRCollectPhotoEntity;

public class CprCollectPhotoEntity extends BaseEntity
{
    public static final String TABLE_NAME = "TS17_CPRCollectPhoto";
    public String getIsDelete() {return getValue("IsDelete");}
    public void setIsDelete(String value){ setValue("IsDelete", value); }

    /**
     * The accessor name differs from the column it uses: it reads and writes CPRItemImageUrl.
     */
    public String getItemImageUrl() {return getValue("CPRItemImageUrl");}
    public void setItemImageUrl(String value){ setValue("CPRItemImageUrl", value); }

    public String getPhotoDateTime() {return getValue("PhotoDateTime");}
    public void setPhotoDateTime(String value){ setValue("PhotoDateTime", value); }

    public String getPhotoTypeKey() {return getValue("PhotoTypeKey");}
    public void setPhotoTypeKey(String value){ setValue("PhotoTypeKey", value); }

    /**
     * The record ID is stored in the CPRCollectID column.
     */
    public String getRecordID() { return getValue("CPRCollectID"); }
    public void setRecordID(String value) { setValue("CPRCollectID", value); }

    public String getRemark() {return getValue("Remark");}
    public void setRemark(String value){ setValue("Remark", value); }

    public String getTID() {return getValue("TID");}
    public void setTID(String value){ setValue("TID", value); }


    public static class DAO extends BaseEntityDao<CprCollectPhotoEntity>{

        public DAO(Context context)
        {
            super(context);
        }

        public void save(List<CprCollectPhotoEntity> entity) throws Exception {
            // Unlike CprCollectEntity.DAO.save, this hands the list to the base save unchanged and
            // leaves IsDelete as it is.
            super.save(TABLE_NAME,entity);
        }

        public List<CprCollectPhotoEntity> save2(List<TS52_WorkCPRCollectPhotoEntity> workCPRCollectPhotoList) throws Exception {
            // The input list must not be null. Each converted photo keeps the source TID and takes
            // its CPRCollectID from the source's WorkCPRCollectID, and the built list is returned
            // after saving.
            List<CprCollectPhotoEntity> entityList = new ArrayList<>(workCPRCollectPhotoList.size());
            CprCollectPhotoEntity entity ;
            for(TS52_WorkCPRCollectPhotoEntity itemTS52 : workCPRCollectPhotoList){
                entity = new CprCollectPhotoEntity();
                entity.setTID(itemTS52.getTID());
                entity.setIsDelete("0");
                entity.setRecordID(itemTS52.getWorkCPRCollectID());

                entity.setPhotoTypeKey(itemTS52.getPhotoTypeKey());
                entity.setItemImageUrl(itemTS52.getCPRItemImageUrl());
                entity.setPhotoDateTime(itemTS52.getPhotoDateTime());
                entity.setRemark(itemTS52.getRemark());
                entityList.add(entity);
            }
            save(entityList);
            return entityList;
        }
    }
}
