/*
 * Validates and writes the customer level-upgrade step for a visit, using the data the fragment
 * collected. check and save both treat "no condition and no photos" as nothing to do and return
 * null. A half-filled form fails check with a single message. save writes one
 * MS288_CusLevelUpRecord row, then one TS123_CusLevelUpPic row per photo linked to it through
 * MS288ID, and queues upload tasks for each row and image.
 */
package net.fentalio.vsfa.v102v.customer.upgrade_level;

import android.content.Context;
import android.os.Bundle;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.Collections;
import java.util.List;

import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager_NeedSaveData;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class CustomerLevelUpgradeManager extends WorkBaseStateManager_NeedSaveData<CustomerLevelUpgradeManagerNeedSaveData> {

  public CustomerLevelUpgradeManager(String customerID) {
    super(customerID, "CustomerLevelUpgrade");
  }

  @Override
  public List<String> check(Context context, Bundle args) {
    CustomerLevelUpgradeManagerNeedSaveData needSaveData = getNeedSaveData();
    // Truth table: nothing chosen and no photos gives null, so the step is skipped. Both present
    // also gives null, which passes. Only one present returns the message for the missing part,
    // with the condition checked first.
    if (needSaveData != null &&
      !(TextUtils.isEmptyOrOnlyWhiteSpace(needSaveData.mSelectedButtonKey) && needSaveData.mTakedPhotoList.isEmpty())) {
      if (TextUtils.isEmptyOrOnlyWhiteSpace(needSaveData.mSelectedButtonKey)) {
        return Collections.singletonList("请选择一个升级条件");
      }
      if (needSaveData.mTakedPhotoList.isEmpty()) {
        return Collections.singletonList("请拍摄举证照片");
      }
    }
    return null;
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public Boolean save(Context context, Bundle args) throws Exception {
    CustomerLevelUpgradeManagerNeedSaveData needSaveData = getNeedSaveData();
    if (needSaveData != null &&
      !(TextUtils.isEmptyOrOnlyWhiteSpace(needSaveData.mSelectedButtonKey) && needSaveData.mTakedPhotoList.isEmpty())) {
      MS288_CusLevelUpRecordEntity entity = new MS288_CusLevelUpRecordEntity();
      // The record's TID is the visit record ID, the same value as WorkRecordID, so every save
      // within one visit produces the same TID.
      entity.setTID(getVisitRecordID(args));
      entity.setIsDelete("0");
      entity.setWorkRecordID(getVisitRecordID(args));
      entity.setCustomerID(getCustomerId(args));
      // Level key and UpTag come from the button chosen in the fragment; UpTag stores the
      // condition's display value rather than its TID.
      entity.setCustomerLevelKey(needSaveData.mSelectedCustomerLevelKey);
      entity.setUpTag(needSaveData.mSelectedButtonValue);
      entity.setApplyDateTime(VSfaInnerClock.getCurrentDateTime4DB());
      entity.setApplyRemark(null);
      // '01' is the status the fragment counts when deciding to show the already-applied notice,
      // so after this save the screen opens in notice mode.
      entity.setAuditStatus("01");
      entity.setAuditAccountID(null);
      entity.setAuditPersonID(null);
      entity.setAuditPersonName(null);
      entity.setAuditDate(null);
      entity.setAuditRemark(null);
      new MS288_CusLevelUpRecordEntity.DAO(context).save(entity);
      SyncTaskManager.createUploadData(getVisitRecordID(args), "MS288_CusLevelUpRecord", entity.getTID());
      TS123_CusLevelUpPicEntity.DAO ts123_cusLevelUpPicDAO = new TS123_CusLevelUpPicEntity.DAO(context);
      // The picture TID is built from the index before it is incremented, while Sequence is stored
      // after the increment. For the first photo, the TID comes from index 0 and Sequence is "1".
      int sequence = 0;
      VSfaConfig.getImageSDFile("").getAbsolutePath();
      for (PhotoPanelEntity photoPanelEntity : needSaveData.mTakedPhotoList) {
        TS123_CusLevelUpPicEntity entityTS123 = new TS123_CusLevelUpPicEntity();
        entityTS123.setTID(RandomUtils.getFixedUUID(getVisitRecordID(args), sequence++));
        entityTS123.setIsDelete("0");
        entityTS123.setMS288ID(entity.getTID());
        entityTS123.setPhotoURL(photoPanelEntity.getOriginalPath4save());
        entityTS123.setSequence(String.valueOf(sequence));
        ts123_cusLevelUpPicDAO.save(entityTS123);
        SyncTaskManager.createUploadData(getVisitRecordID(args), "TS123_CusLevelUpPic", entityTS123.getTID());
        // An image upload is queued for each photo path alongside its row upload, under the same
        // visit record ID.
        SyncTaskManager.createUploadImage(getVisitRecordID(args), entityTS123.getPhotoURL());
      }
      // Returns true after writing, and null when there was nothing to save.
      return true;
    }
    return null;
  }
}
