/*
 * Models one TS68_FeeAgreementDtl row as a key-value entity, with a DAO that saves details and
 * reads them by agreement, customer, fee or special fee. Most readers return lists from SQL
 * written inline or taken from string resources. getMS174IdAndEntityMapByMs355Id4jmlyp instead
 * joins the special fee, link, agreement and detail tables and returns the details keyed by
 * agreement ID. getFeeItemName falls back to a lookup in MS175_FeeItem when the row carries no
 * name.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

/**
 * 类说明：费用协议明细 数据库表体类:TS68_FeeAgreementDtl
 */
public class TS68_FeeAgreementDtlEntity extends BaseEntity
{
    public static final String TABLE_NAME = "TS68_FeeAgreementDtl";

    //region 属性 Getter和Setter 方法区域
    public String getAmount() { return getValueNoNull("Amount");  }
    public void setAmount(String value) { setValue("Amount", value); }

    public String getCount() { return getValueNoNull("Count");  }
    public void setCount(String value) { setValue("Count", value); }

    public String getDetailConfig() { return getValueNoNull("DetailConfig");  }
    public void setDetailConfig(String value) { setValue("DetailConfig", value); }

    public String getFeeAgreementID() { return getValueNoNull("FeeAgreementID");  }
    public void setFeeAgreementID(String value) { setValue("FeeAgreementID", value); }

    public String getFeeItemID() { return getValueNoNull("FeeItemID");  }
    public void setFeeItemID(String value) { setValue("FeeItemID", value); }

    public String getIsDelete() { return getValueNoNull("IsDelete");  }
    public void setIsDelete(String value) { setValue("IsDelete", value); }

    public String getIsUnqualified() { return getValueNoNull("IsUnqualified");  }
    public void setIsUnqualified(String value) { setValue("IsUnqualified", value); }

    public String getPlaceInfo() { return getValueNoNull("PlaceInfo");  }
    public void setPlaceInfo(String value) { setValue("PlaceInfo", value); }

    public String getRemark() { return getValueNoNull("Remark");  }
    public void setRemark(String value) { setValue("Remark", value); }

    public String getSingleAmount() { return getValueNoNull("SingleAmount");  }
    public void setSingleAmount(String value) { setValue("SingleAmount", value); }

    public String getStandardCount() { return getValueNoNull("StandardCount");  }
    public void setStandardCount(String value) { setValue("StandardCount", value); }

    public String getTID() { return getValueNoNull("TID");  }
    public void setTID(String value) { setValue("TID", value); }

    public String getTargetSocre() { return getValueNoNull("TargetSocre");  }
    public void setTargetSocre(String value) { setValue("TargetSocre", value); }

    public String getUnitScore() { return getValueNoNull("UnitScore");  }
    public void setUnitScore(String value) { setValue("UnitScore", value); }
    //endregion

    public String getFeeItemName()
    {
        // Uses a FeeItemName column already on the entity when it holds non-blank text, for
        // example when a query joined it in. Otherwise it queries MS175_FeeItem by FeeItemID on
        // every call, because the result is not stored back.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(getValueNoNull("FeeItemName")))
        {
            return getValueNoNull("FeeItemName");
        }
        else
        {
            return DBHelper.getStringByArgs("SELECT FeeItemName FROM MS175_FeeItem WHERE TID=?1", getFeeItemID());
        }
    }

    public static class DAO extends BaseEntityDao<TS68_FeeAgreementDtlEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        /**
         * Both save overloads pass this table's name to the inherited save.
         */
        public void save(TS68_FeeAgreementDtlEntity TS68_FeeAgreementDtlEntity) throws Exception
        {
            save(TABLE_NAME, TS68_FeeAgreementDtlEntity);
        }

        public void save(List<TS68_FeeAgreementDtlEntity> list) throws Exception
        {
            save(TABLE_NAME, list);
        }

        /**
         * Reads the undeleted details of one fee agreement, with feeAgreementId bound to ?1.
         */
        @NonNull
        public List<TS68_FeeAgreementDtlEntity> getItems(String feeAgreementId)
        {
            return getListByArgs("SELECT * FROM TS68_FeeAgreementDtl WHERE IsDelete=0 AND FeeAgreementID=?1" , feeAgreementId );
        }

        /**
         * The query text comes from the string resource sql_get_list_ts68, with customerId as its
         * only argument; the next method follows the same pattern with feeId.
         */
        public List<TS68_FeeAgreementDtlEntity> getTS68DetailListByCustomerId(String customerId)
        {
            return getListByArgs(R.string.sql_get_list_ts68, customerId);
        }
        
        public List<TS68_FeeAgreementDtlEntity> getTS68DetailListByFeeId(String feeId)
        {
            return getListByArgs(R.string.sql_get_ts68_detail_by_fee_id, feeId);
        }
        
        public List<TS68_FeeAgreementDtlEntity> getAllTS68DetailList()
        {
            // Uses getList with no arguments, so the query in sql_get_list_ts68_all takes no bound
            // values.
            return getList(R.string.sql_get_list_ts68_all);
        }

        /**
         * 根据专项费用ID(MS355),获取 [费用协议ID]与 [费用协议明细]的映射表
         * @return Map&lt;费用协议ID, 费用协议明细&gt;
         */
        public Map<String, TS68_FeeAgreementDtlEntity> getMS174IdAndEntityMapByMs355Id4jmlyp(String ms355Id)
        {
            // Follows a special fee through the RS154 links to agreements and then to their detail
            // rows, and each join keeps only IsDelete = 0. DISTINCT drops duplicate detail rows
            // when one agreement is linked more than once. Because the map is keyed by
            // FeeAgreementID, an agreement with several details keeps only one of them.
            return getMapByArgs("FeeAgreementID",
                    "select distinct DT.*\n"
                            + "from MS355_SpecialFee SF\n"
                            + "         INNER JOIN RS154_SpecialFee_Fee RS\n"
                            + "                    ON RS.IsDelete = 0\n"
                            + "                        AND RS.SpecialFeeID = SF.TID\n"
                            + "         INNER JOIN MS174_FeeAgreement FA\n"
                            + "                    ON FA.IsDelete = 0\n"
                            + "                        AND FA.TID = RS.FeeAgreementID\n"
                            + "         INNER JOIN TS68_FeeAgreementDtl DT\n"
                            + "                    ON DT.IsDelete = 0\n"
                            + "                        AND DT.FeeAgreementID = FA.TID\n"
                            + "where SF.IsDelete = 0\n"
                            + "  and SF.TID = ?1;"
                    ,ms355Id);
        }
    }
}
