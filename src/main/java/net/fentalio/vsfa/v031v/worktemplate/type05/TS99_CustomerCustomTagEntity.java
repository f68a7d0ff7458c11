/*
 * Maps rows of TS99_CustomerCustomTag (customer id, tag key, TID and soft-delete flag), whose DAO
 * reads a customer's active tags and writes back a new selection. Tags are joined to enabled
 * category C259 lookup keys in the current language. saveSelectedListAndUpload compares the
 * selection with the stored rows and saves every changed row locally. It then queues those rows
 * under one id and starts the upload service with that id.
 */
package net.fentalio.vsfa.v031v.worktemplate.type05;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncService;

public class TS99_CustomerCustomTagEntity extends BaseEntity {
    public final static String TABLE_NAME = "TS99_CustomerCustomTag";
    public TS99_CustomerCustomTagEntity() {
        // New rows start as not deleted; deletion is only ever marked as "1", never done by
        // removing the row.
        this.setIsDelete("0");
    }

    public String getCustomerID() {return getValueNoNull("CustomerID");}
    public void setCustomerID(String value){setValue("CustomerID", value);}

    public String getIsDelete() {return getValueNoNull("IsDelete");}
    public void setIsDelete(String value) {setValue("IsDelete", value);}

    public String getTID() {return getValueNoNull("TID");}
    public void setTID(String value) {setValue("TID", value);}

    public String getTagKey() {return getValueNoNull("TagKey");}
    public void setTagKey(String value) {setValue("TagKey", value);}

    public static class DAO extends BaseEntityDao<TS99_CustomerCustomTagEntity>{
        public DAO() {
            super(VSfaApplication.getInstance());
        }

        @NonNull
        public static List<KeyValueEntity> getKeyValueEntityList(String customerID) {
            // Returns TagKey and its Value, where ?1 is the language code and ?2 the customer id.
            // Deleted tags and disabled or deleted keys are excluded, and the ShowType filter is
            // added only when the main-server setting OnlyShowTypeIs1Ts99Tags is true.
            return DBHelper.getKeyValueEntityList(
                DBHelper.getCursorByArgs("SELECT\n" +
                    "\tT.TagKey,\n" +
                    "\tLK.Value \n" +
                    "FROM\n" +
                    "\tTS99_CustomerCustomTag AS T\n" +
                    "\tINNER JOIN SCM04_LesseeKey AS LK ON LK.IsDelete = 0 \n" +
                    "\tAND LK.IsEnabled = 1 \n" +
                    (CM01_LesseeCM.getBoolOnlyFromMainServer("OnlyShowTypeIs1Ts99Tags")?"\tAND (LK.ShowType IS NULL OR LK.ShowType = 1) \n":"")+
                    "\tAND LK.CodeCategory = 'C259' \n" +
                    "\tAND LK.LanguageKey = ?1 \n" +
                    "\tAND LK.[KEY]= T.TagKey \n" +
                    "\tAND T.IsDelete = 0 \n" +
                    "\tAND T.CustomerID = ?2", new String[]{VSfaConfig.getLanguageCode(),customerID}));
        }

        public void saveList(List<TS99_CustomerCustomTagEntity> customerCustomTagList) throws Exception {
            save(TS99_CustomerCustomTagEntity.TABLE_NAME, customerCustomTagList);
        }

        public void saveSelectedListAndUpload(@NonNull String customerID, @Nullable List<KeyValueEntity> selectedList) throws Exception {
            // Unlike the read query, this one keeps soft-deleted rows, so a reselected tag revives
            // its existing row instead of getting a second one; the ShowType filter always applies
            // here.
            List<TS99_CustomerCustomTagEntity> dbRawTagList = getListByArgs("SELECT T.*\n" +
                    "FROM TS99_CustomerCustomTag AS T\n" +
                    "         INNER JOIN SCM04_LesseeKey AS LK\n" +
                    "                    ON LK.IsDelete = 0\n" +
                    "                        AND LK.IsEnabled = 1\n" +
                    "                        AND (LK.ShowType IS NULL OR LK.ShowType = 1)\n" +
                    "                        AND LK.CodeCategory = 'C259'\n" +
                    "                        AND LK.LanguageKey = ?1\n" +
                    "                        AND LK.[KEY] = T.TagKey\n" +
                    "WHERE CustomerID = ?2\n", new String[]{VSfaConfig.getLanguageCode(), customerID});
            List<TS99_CustomerCustomTagEntity> updateTagList = new ArrayList<>();
            List<TS99_CustomerCustomTagEntity> needUnSelect = new ArrayList<>();
            Map<String, TS99_CustomerCustomTagEntity> dbRawTagMap = new HashMap<>();
            //找出所有的 TagKey 相同的为勾选的均置为删除
            for (TS99_CustomerCustomTagEntity dbRawTag : dbRawTagList) {
                // Every stored row starts as a candidate for deletion; a selected key takes its
                // row back out below. If two rows share a TagKey, the map keeps the later row, so
                // only that one can be revived.
                dbRawTagMap.put(dbRawTag.getTagKey(), dbRawTag);
                needUnSelect.add(dbRawTag);
            }
            // A null selection acts as an empty one: every active stored tag is marked deleted.
            if (selectedList != null) {
                for (KeyValueEntity selectedItem : selectedList) {
                    // Example: stored A active and B deleted, with selection [B, C]. B is revived,
                    // C gets a new row with a fresh TID, and A is marked "1", so the update list
                    // is [B, C, A].
                    TS99_CustomerCustomTagEntity tag = dbRawTagMap.get(selectedItem.getKey());
                    if (tag != null) {
                        needUnSelect.remove(tag);
                        //已存在的勾选的
                        tag.setIsDelete("0");
                        updateTagList.add(tag);
                        continue;
                    }
                    //未存在的勾选的
                    TS99_CustomerCustomTagEntity newTag = new TS99_CustomerCustomTagEntity();
                    newTag.setTID(RandomUtils.getRrandomUUID());
                    newTag.setIsDelete("0");
                    newTag.setCustomerID(customerID);
                    newTag.setTagKey(selectedItem.getKey());
                    updateTagList.add(newTag);
                }
            }
            //删除之前未勾选的
            for (TS99_CustomerCustomTagEntity unSelect : needUnSelect) {
                if("1".equals(unSelect.getIsDelete())) continue;//防止反复的给服务端上传逻辑删除数据
                unSelect.setIsDelete("1");
                updateTagList.add(unSelect);
            }

            // Returns only when there is no selection and no active stored row; a selected tag
            // that is already active is still saved and uploaded.
            if(updateTagList.isEmpty()) return;

            //本地保存
            saveList(updateTagList);

            //上传
            String uuid = RandomUtils.getRrandomUUID();
            // The same uuid ties the queued upload rows, keyed by TID, to the service start.
            SyncTaskManager.createUploadData(uuid, TABLE_NAME, "TID", updateTagList);
            SyncService.startUploadDataService(mContext, "CustomerTag", uuid);
        }
    }
}
