/*
 * Stores the fee tags assigned by hand to each customer, one row per customer and tag key, and
 * marks rows deleted through IsDelete instead of removing them. The DAO reads a customer's active
 * tags joined to their display values. It saves a new selection by reusing, adding and
 * soft-deleting rows, then queues the changed rows for upload.
 */
package net.fentalio.vsfa.v031v.worktemplate.wbysp;

import android.database.Cursor;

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
import net.fentalio.vsfa.v020v.sync.SyncService;

/**
 * 客户手调费用标记存储表
 */
public class TS99_CustomerCustomTagEntity extends BaseEntity {
	public static final String TABLE_NAME = "TS99_CustomerCustomTag";

	/**
	 * New entities start as not deleted.
	 */
	public TS99_CustomerCustomTagEntity() {
		setIsDelete("0");
	}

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

	public String getTID() {
		return getValueNoNull("TID");
	}

	public void setTID(String value) {
		setValue("TID", value);
	}

	public String getTagKey() {
		return getValueNoNull("TagKey");
	}

	public void setTagKey(String value) {
		setValue("TagKey", value);
	}

	public static class DAO extends BaseEntityDao<TS99_CustomerCustomTagEntity> {
		public DAO() {
			super(VSfaApplication.getInstance());
		}

		@NonNull
		public static List<KeyValueEntity> getKeyValueEntityList(String customerId) {
			Cursor cursor = DBHelper.getCursorByArgs("" +
					"SELECT\n" +
					"	T.TagKey,\n" +
					"	LK.Value \n" +
					"FROM\n" +
					"	TS99_CustomerCustomTag AS T\n" +
					"	INNER JOIN SCM04_LesseeKey AS LK ON LK.IsDelete = 0 \n" +
					"	AND LK.IsEnabled = 1 \n" +
					"	AND LK.CodeCategory = 'C259' \n" +
					"	AND LK.LanguageKey = ?1 \n" +
					"	AND LK.[KEY]= T.TagKey \n" +
					"	AND T.IsDelete = 0 \n" +
					"	AND T.CustomerID = ?2", new String[]{VSfaConfig.getLanguageCode(), customerId});
			return DBHelper.getKeyValueEntityList(cursor);
		}

		public void saveList(List<TS99_CustomerCustomTagEntity> entities) throws Exception {
			save(TABLE_NAME, entities);
		}

		/**
		 * Compares the selection with every stored row of the customer, including deleted ones.
		 * Reselecting a tag therefore revives its old row instead of adding a duplicate. Example:
		 * stored A and B (B deleted), selection B and C. B is set to 0, C gets a new row with a
		 * random TID, and A is set to 1, giving [B,C,A].
		 */
		public void saveSelectedListAndUpload(@NonNull String customerId, @Nullable List<KeyValueEntity> selectedFeeList) throws Exception {
			List<TS99_CustomerCustomTagEntity> data = getListByArgs("SELECT * FROM " + TABLE_NAME + " WHERE CustomerID = ?1", new String[]{customerId});
			List<TS99_CustomerCustomTagEntity> waitForSave = new ArrayList<>();
			List<TS99_CustomerCustomTagEntity> waitForDelete = new ArrayList<>();
			Map<String, TS99_CustomerCustomTagEntity> mapForReuse = new HashMap<>();
			for (TS99_CustomerCustomTagEntity entity : data) {
				mapForReuse.put(entity.getTagKey(), entity);
				waitForDelete.add(entity);
			}
			// A null selection soft-deletes all of the customer's rows.
			if (selectedFeeList != null) {
				for (KeyValueEntity feeTag : selectedFeeList) {
					TS99_CustomerCustomTagEntity entity = mapForReuse.get(feeTag.getKey());
					if (entity != null) {
						waitForDelete.remove(entity);
						entity.setIsDelete("0");
						waitForSave.add(entity);
					} else {
						entity = new TS99_CustomerCustomTagEntity();
						entity.setTID(RandomUtils.getRrandomUUID());
						entity.setIsDelete("0");
						entity.setCustomerID(customerId);
						entity.setTagKey(feeTag.getKey());
						waitForSave.add(entity);
					}
				}
			}
			// Tags that were not reselected are saved with IsDelete 1 instead of being removed, so
			// the deletion also reaches the upload.
			for (TS99_CustomerCustomTagEntity entity : waitForDelete) {
				entity.setIsDelete("1");
				waitForSave.add(entity);
			}

			// Saved locally before the upload is queued. An exception from the save stops the
			// method before anything is queued.
			saveList(waitForSave);
			String uuid = RandomUtils.getRrandomUUID();
			// The same random ID names the queued batch and is passed to the upload service, which
			// links the two. Every touched row is uploaded, keyed by TID.
			SyncTaskManager.createUploadData(uuid, TABLE_NAME, "TID", waitForSave);
			SyncService.startUploadDataService(mContext, "CustomerTag", uuid);
		}
	}
}
