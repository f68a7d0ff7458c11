/*
 * Holds the in-progress choice (level key, condition key and condition label) and the taken
 * photos; the fragment edits it, and the manager's check and save read it.
 */
package net.fentalio.vsfa.v102v.customer.upgrade_level;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.vsfa.v001v.common.INeedSaveData;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

class CustomerLevelUpgradeManagerNeedSaveData implements INeedSaveData {
  public String mSelectedCustomerLevelKey;
  public String mSelectedButtonKey;
  public String mSelectedButtonValue;
  /**
   * Final and edited in place, because the photo adapter is built over this same list instance.
   */
  public final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();
}
