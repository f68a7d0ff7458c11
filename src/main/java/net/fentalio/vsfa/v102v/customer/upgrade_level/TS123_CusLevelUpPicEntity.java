/*
 * Maps a row of TS123_CusLevelUpPic, one proof photo of an upgrade application, onto BaseEntity's
 * string-keyed values. Each row points to its MS288_CusLevelUpRecord through MS288ID. The manager
 * stores Sequence as a 1-based number in string form.
 */
package net.fentalio.vsfa.v102v.customer.upgrade_level;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

@SuppressWarnings("unused")
public class TS123_CusLevelUpPicEntity extends BaseEntity {
  /**
   * Must match the table name the manager passes as a literal string when queuing each picture
   * row's upload.
   */
  public static final String TABLE_NAME = "TS123_CusLevelUpPic";

  public String getIsDelete() {
    return getValueNoNull("IsDelete");
  }

  public void setIsDelete(String value) {
    setValue("IsDelete", value);
  }

  public String getMS288ID() {
    return getValueNoNull("MS288ID");
  }

  /**
   * Holds the TID of the owning MS288_CusLevelUpRecord row.
   */
  public void setMS288ID(String value) {
    setValue("MS288ID", value);
  }

  public String getPhotoURL() {
    return getValueNoNull("PhotoURL");
  }

  public void setPhotoURL(String value) {
    setValue("PhotoURL", value);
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

  public static class DAO extends BaseEntityDao<TS123_CusLevelUpPicEntity> {
    public DAO(Context context) {
      super(context);
    }

    public void save(TS123_CusLevelUpPicEntity entity) {
      super.save(TABLE_NAME, entity);
    }
  }
}
