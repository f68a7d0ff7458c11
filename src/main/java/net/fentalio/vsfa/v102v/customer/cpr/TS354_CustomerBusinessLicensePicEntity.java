/*
 * Stores a customer's business-licence photo in TS354_CustomerBusinessLicensePic and queues sync
 * uploads for each change. The DAO's static getPhotoList reads the customer's non-deleted photo
 * paths into PhotoPanelEntity objects. saveAndUpload replaces the current photo with the first one
 * in a list. It does this by soft delete: the old row gets IsDelete=1 and a new row is inserted,
 * with SyncTaskManager.createUploadData called for each TID it touches.
 */
package net.fentalio.vsfa.v102v.customer.cpr;

import android.content.Context;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class TS354_CustomerBusinessLicensePicEntity extends BaseEntity
{
    public static class DAO extends BaseEntityDao2<TS354_CustomerBusinessLicensePicEntity>
    {
        public DAO(Context context) {
            super(context);
        }
        /**
         * Wraps each PhotoURL from rows with IsDelete=0 for this customer in a PhotoPanelEntity.
         * With no matches the list is empty, and without ORDER BY the order is whatever the query
         * yields.
         */
        public static Collection<? extends PhotoPanelEntity> getPhotoList(String customerId) {
            List<PhotoPanelEntity> list = new ArrayList<>();
            for(String url : DBHelper.getStringList(DBHelper.getCursorByArgs("" +
                    "\nselect PhotoURL\n" +
                            "  from TS354_CustomerBusinessLicensePic\n" +
                            " where IsDelete=0\n" +
                            "   and CustomerID=?1",new String[]{customerId}))) {
                list.add(new PhotoPanelEntity(url));
            }
            return list;
        }
        /**
         * Returns false and writes nothing when the list is null or empty, or when the first
         * photo's save path equals the stored PhotoURL. Only photoList.get(0) is used. Example:
         * stored path b and new path a flags the b row deleted, inserts a row for a, queues two
         * uploads and returns true.
         */
        public boolean saveAndUpload(String userCode, String customerId, List<PhotoPanelEntity> photoList) {
            if(photoList == null || photoList.isEmpty()) {return false;}
            // Fetches TID and PhotoURL of a live row for this customer as a key/value pair; when
            // old comes back null the replacement step is skipped and the method goes straight to
            // the insert.
            KeyValueEntity old = DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs("" +
                    "select TID, PhotoURL" +
                            "  from TS354_CustomerBusinessLicensePic" +
                            " where IsDelete=0" +
                            "   and CustomerID=?1",new String[]{customerId}));
            if(old != null ) {
                if(photoList.get(0).getOriginalPath4save().equals(old.getValue())){return false;}
                // The old row is flagged and its upload queued before the new row exists, so the
                // deletion is synced too and the replaced row drops out of IsDelete=0 queries such
                // as getPhotoList.
                DBHelper.execSQLByArgs("update TS354_CustomerBusinessLicensePic set IsDelete=1 where tid=?1", new Object[]{old.getKey()});
                SyncTaskManager.createUploadData(userCode, TS354_CustomerBusinessLicensePicEntity.TABLE_NAME, old.getKey());
            }

            TS354_CustomerBusinessLicensePicEntity saveData = new TS354_CustomerBusinessLicensePicEntity();
            // A fresh random TID is generated, so each save makes a new row instead of reusing the
            // old TID.
            saveData.setTID(RandomUtils.getRrandomUUID());
            saveData.setIsDelete("0");
            saveData.setCustomerID(customerId);
            saveData.setPhotoURL(photoList.get(0).getOriginalPath4save());
            saveData.setSequence("0");
            save(saveData);
            // Queued only after save, so the upload task refers to a TID that is already stored
            // locally.
            SyncTaskManager.createUploadData(userCode, TS354_CustomerBusinessLicensePicEntity.TABLE_NAME, saveData.getTID());
            return true;

        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }
    }
    public static final String TABLE_NAME = "TS354_CustomerBusinessLicensePic";

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }
    public void setCustomerID(String value) {
        setValue("CustomerID", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getPhotoURL() {
        return getValueNoNull("PhotoURL");
    }
    public void setPhotoURL(String value) {
        setValue("PhotoURL", value);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }
    public void setRemark(String value) {
        setValue("Remark", value);
    }

    public String getSequence() {
        return getValueNoNull("Sequence");
    }
    public void setSequence(String value) {
        setValue("Sequence", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String value) {
        setValue("TID", value);
    }
}
