/*
 * Maps a row of the CM21_CusLevelUp table, which holds upgrade conditions per customer level, onto
 * BaseEntity's string-keyed values. Its DAO supplies the fragment with the condition list for one
 * level. The fragment shows that list as selectable buttons, and the chosen entry's TID and UpTag
 * later end up in the application record.
 */
package net.fentalio.vsfa.v102v.customer.upgrade_level;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;

@SuppressWarnings("unused")
public class CM21_CusLevelUpEntity extends BaseEntity {
  public static final String TABLE_NAME = "CM21_CusLevelUp";

  public String getCustomerLevelKey() {
    return getValueNoNull("CustomerLevelKey");
  }

  public void setCustomerLevelKey(String value) {
    setValue("CustomerLevelKey", value);
  }

  public String getIsDelete() {
    return getValueNoNull("IsDelete");
  }

  public void setIsDelete(String value) {
    setValue("IsDelete", value);
  }

  public String getIsEnabled() {
    return getValueNoNull("IsEnabled");
  }

  public void setIsEnabled(String value) {
    setValue("IsEnabled", value);
  }

  public String getTID() {
    return getValueNoNull("TID");
  }

  public void setTID(String value) {
    setValue("TID", value);
  }

  public String getUpTag() {
    return getValueNoNull("UpTag");
  }

  public void setUpTag(String value) {
    setValue("UpTag", value);
  }

  public static class DAO extends BaseEntityDao<CM21_CusLevelUpEntity> {
    public DAO(Context context) {
      super(context);
    }

    @NonNull
    public static List<KeyValueEntity> getList(@NonNull String customerLevelKey) {
      // Selects only TID and UpTag from rows that are not deleted and are enabled. Rows are sorted
      // by Sequence cast to INTEGER so that "10" sorts after "9" rather than after "1". The single
      // array element binds to the numbered parameter ?1.
      return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs("SELECT TID,\n" +
          "       UpTag\n" +
          "FROM CM21_CusLevelUp\n" +
          "WHERE IsDelete = 0\n" +
          "  AND IsEnabled = 1\n" +
          "  AND CustomerLevelKey = ?1\n" +
          "ORDER BY CAST(Sequence AS INTEGER) ASC",
        new String[] { TextUtils.valueOfNoNull(customerLevelKey) }));
    }
  }
}
