/*
 * Represents one row of the MS214_SalePut table, with typed getters and setters over BaseEntity's
 * named values. Getters go through getValueNoNull. The status name comes from MS214_SalePutStatus,
 * and the product count is loaded lazily from TS87_SalePutProductEntity.DAO by this row's TID. The
 * nested DAO saves rows and runs SQL kept in string resources. Its three list overloads feed the
 * same filter query from three kinds of filter options. Each passes the same positional arguments:
 * person account ID, a "HadValue" or empty flag, status keys joined with "','", start time and end
 * time.
 */
package net.fentalio.vsfa.v114v.jmlxlsb;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v114v.jmlxlsb.list.JMLXLSB_ListFilterOptions;
import net.fentalio.vsfa.v114v.jmlxlsb.sh4jmljxs.JMLXLSBSH_ListFilterOptions;

@SuppressWarnings("unused")
public class MS214_SalePutEntity extends BaseEntity {
  /**
   * Table name passed to BaseEntityDao.save by DAO.save.
   */
  public static final String TABLE_NAME = "MS214_SalePut";

  /**
  * 审核人账号
  **/
  public String getAuditAccountID() { return getValueNoNull("AuditAccountID");}
  public void setAuditAccountID (String value) { setValue("AuditAccountID",value);}

  /**
  * 审核日期
  **/
  public String getAuditDate() { return getValueNoNull("AuditDate");}
  public void setAuditDate (String value) { setValue("AuditDate",value);}

  /**
  * 审核人ID
  **/
  public String getAuditPersonID() { return getValueNoNull("AuditPersonID");}
  public void setAuditPersonID (String value) { setValue("AuditPersonID",value);}

  /**
  * 审核人
  **/
  public String getAuditPersonName() { return getValueNoNull("AuditPersonName");}
  public void setAuditPersonName (String value) { setValue("AuditPersonName",value);}

  /**
  * 审核备注
  **/
  public String getAuditRemark() { return getValueNoNull("AuditRemark");}
  public void setAuditRemark (String value) { setValue("AuditRemark",value);}

  /**
  * 费用金额
  **/
  public CharSequence getFactCoin() { return getValueNoNull("FactCoin");}
  public void setFactCoin (String value) { setValue("FactCoin",value);}

  /**
  * 是否删除
  **/
  public String getIsDelete() { return getValueNoNull("IsDelete");}
  public void setIsDelete (String value) { setValue("IsDelete",value);}

  /**
  * 部门ID
  **/
  public String getOrgID() { return getValueNoNull("OrgID");}
  public void setOrgID (String value) { setValue("OrgID",value);}

  /**
   * Caches the product count text; null means it has not been loaded yet. setTID does not clear
   * it, so a TID change after the first load keeps the old value.
   */
  private CharSequence mProductCount;
  /**
   * 产品数量(懒加载)
   **/
  public CharSequence getProductCount() {
    if (mProductCount == null) {
      // Loaded once, on the first call, by this row's TID.
      mProductCount = TS87_SalePutProductEntity.DAO.getProductUnitAndCount(this.getTID());
    }
    return mProductCount;
  }

  /**
  * 申请账号
  **/
  public String getPutAccountID() { return getValueNoNull("PutAccountID");}
  public void setPutAccountID (String value) { setValue("PutAccountID",value);}

  /**
  * 申请日期
  **/
  public String getPutDate() { return getValueNoNull("PutDate");}
  public void setPutDate (String value) { setValue("PutDate",value);}

  /**
  * 申请人ID
  **/
  public String getPutPersonID() { return getValueNoNull("PutPersonID");}
  public void setPutPersonID (String value) { setValue("PutPersonID",value);}

  /**
  * 申请人
  **/
  public String getPutPersonName() { return getValueNoNull("PutPersonName");}
  public void setPutPersonName (String value) { setValue("PutPersonName",value);}

  /**
   * Derived from StatusKey; a key outside the known set is shown through the z1123 format string
   * with the raw key.
   */
  public String getStatusDisplayName() { return MS214_SalePutStatus.getStatusDisplayName(this.getStatusKey());}

  /**
  * 状态
  **/
  public String getStatusKey() { return getValueNoNull("StatusKey");}
  public void setStatusKey (String value) { setValue("StatusKey",value);}

  /**
   * 合计金额
   **/
  public String getSumCoin() { return getValueNoNull("SumCoin");}
  public void setSumCoin (String value) { setValue("SumCoin",value);}

  /**
   * 单号
   **/
  public String getTID() { return getValueNoNull("TID");}
  public void setTID (String value) { setValue("TID",value);}

  public static class DAO extends BaseEntityDao<MS214_SalePutEntity> {
    public DAO(Context context) {
      super(context);
    }

    public void save(MS214_SalePutEntity entity) {
      super.save(TABLE_NAME, entity);
    }

    /**
     * Returns the TID of the non-deleted row with the latest PutDate; limit 1 keeps only that row.
     * Static, so it needs no DAO instance.
     */
    public static String getLastTid() {
      String lastTid = "";
      String sql = ""
              +"SELECT"
              +"	TID"
              +" FROM"
              +"	MS214_SalePut AS M"
              +" WHERE"
              +"	M.IsDelete = 0"
              +" ORDER BY"
              + " M.PutDate DESC"
              +" limit 1;";
      lastTid = DBHelper.getString(sql);

      return lastTid;
    }

    @NonNull
    public static String getOrgIdByMs214Id(String ms214Id) {
      // The lookup result goes through valueOfNoNull so that the value matches the method's
      // NonNull annotation.
      return TextUtils.valueOfNoNull(
              DBHelper.getStringByArgs(R.string.sql_get_orgid_by_ms214id,
                      ms214Id));
    }

    @Nullable
    public MS214_SalePutEntity getItemById(String ms214Id) {
      List<MS214_SalePutEntity> data = getListByArgs(R.string.sql_get_sale_put_item, ms214Id);

      // No match gives null; when several rows match, only the first is returned.
      if (data == null || data.isEmpty()) {
        return null;
      }

      return data.get(0);
    }

    @NonNull
    public List<MS214_SalePutEntity> getList() {
      return getListByArgs(R.string.sql_get_sale_put_list);
    }

    @NonNull
    public List<MS214_SalePutEntity> getList(JMLXLSB_ListFilterOptions jmlxlsbListFilterOptions) {
      List<String> statusKeyList = jmlxlsbListFilterOptions.getStateKeys();
      // Status keys ["01","03"] become the argument "01','03" with flag "HadValue". An empty key
      // list gives an empty string and an empty flag, which lets the SQL tell the two cases apart.
      // The person account ID is passed as an empty string here.
      return getList(R.string.sql_get_ms214list_by_filter_data,
              "",
              statusKeyList.isEmpty() ? "" : "HadValue",
              android.text.TextUtils.join("','", statusKeyList),
              jmlxlsbListFilterOptions.getStartDateTime(),
              jmlxlsbListFilterOptions.getEndDateTime());
    }

    @NonNull
    public List<MS214_SalePutEntity> getList(JMLXLSBSH_ListFilterOptions jmlxlsbsh_listFilterOptions) {
      // Same argument layout, but filtered by the options' PersonAccountId field; StatusKey is a
      // collection that is joined the same way.
      return getList(R.string.sql_get_ms214list_by_filter_data,
              jmlxlsbsh_listFilterOptions.PersonAccountId,
              jmlxlsbsh_listFilterOptions.StatusKey.isEmpty() ? "" : "HadValue",
              android.text.TextUtils.join("','", jmlxlsbsh_listFilterOptions.StatusKey),
              jmlxlsbsh_listFilterOptions.StartDateTime,
              jmlxlsbsh_listFilterOptions.EndDateTime);
    }

    @NonNull
    public List<MS214_SalePutEntity> getListForSH(net.fentalio.vsfa.v114v.jmlxlsb.sh2.JMLXLSBSH_ListFilterOptions jmlxlsbsh_listFilterOptions) {
      // Same query and argument layout, built through the getters of the sh2 filter options type.
      List<String> statusKeyList = jmlxlsbsh_listFilterOptions.getStateKeys();
      return getList(R.string.sql_get_ms214list_by_filter_data,
              jmlxlsbsh_listFilterOptions.getPersonAccountId(),
              statusKeyList.isEmpty() ? "" : "HadValue",
              android.text.TextUtils.join("','", statusKeyList),
              jmlxlsbsh_listFilterOptions.getStartDateTime(),
              jmlxlsbsh_listFilterOptions.getEndDateTime());
    }
  }
}
