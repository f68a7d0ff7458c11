/*
 * Models one fee standard row of TS122_FeeItemAmount as a key-value entity and builds the SQL that
 * decides which standards a customer may see. getSelectSQL4VisibleFeeItemList loads the customer,
 * then appends one AND filter for each key in CM01_LesseeCM's visibility config, and returns a
 * SELECT that callers embed as a TID IN (...) subquery. getPreAmountAndMaxTotalAmount,
 * isHadDiffPaymentRatio and get4jmlypOnly each narrow that subquery's rows by fee item.
 * get4jmlypOnly also passes an empty list for the ORG filter to fill, then uses the list's order
 * to pick one standard when several match.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

/**
 * 类说明：费用标准 数据库表体类:TS122_FeeItemAmount
 */
public class TS122_FeeItemAmountEntity extends BaseEntity
{
    public static final String TABLE_NAME = "TS122_FeeItemAmount";

    //region 属性 Getter和Setter 方法区域
    public String getAmount() { return getValueNoNull("Amount"); }
    public void setAmount(String value) { setValue("Amount", value); }

    public String getChannel() { return getValueNoNull("Channel");  }
    public void setChannel(String value) { setValue("Channel", value); }

    public String getCustomerLevelKey() { return getValueNoNull("CustomerLevelKey");  }
    public void setCustomerLevelKey(String value) { setValue("CustomerLevelKey", value); }

    public String getCustomerTypeKey() { return getValueNoNull("CustomerTypeKey");  }
    public void setCustomerTypeKey(String value) { setValue("CustomerTypeKey", value); }

    public String getIsDelete() { return getValueNoNull("IsDelete");  }
    public void setIsDelete(String value) { setValue("IsDelete", value); }

    public String getMS175ID() { return getValueNoNull("MS175ID");  }
    public void setMS175ID(String value) { setValue("MS175ID", value); }

    public String getMaxAmount() { return getValueNoNull("MaxAmount");  }
    public void setMaxAmount(String value) { setValue("MaxAmount", value); }

    public String getMinCount() { return getValueNoNull("MinCount");  }
    public void setMinCount(String value) { setValue("MinCount", value); }

    public String getOrgID() { return getValueNoNull("OrgID");  }
    public void setOrgID(String value) { setValue("OrgID", value); }

    public String getPaymentRatio() { return getValueNoNull("PaymentRatio");  }
    public void setPaymentRatio(String value) { setValue("PaymentRatio", value); }

    public String getPaymentType() { return getValueNoNull("PaymentType");  }
    public void setPaymentType(String value) { setValue("PaymentType", value); }

    public String getRemark() { return getValueNoNull("Remark");  }
    public void setRemark(String value) { setValue("Remark", value); }

    public String getSampleImgs() { return getValueNoNull("SampleImgs");  }
    public void setSampleImgs(String value) { setValue("SampleImgs", value); }

    /**
     * Only a setter exists for this column; the reader is getSpecialMonthList below, which parses
     * the same column.
     */
    public void setSpecialMonthList(String value) { setValue("SpecialMonthList", value); }

    public String getTID() { return getValueNoNull("TID");  }
    public void setTID(String value) { setValue("TID", value); }

    //endregion

    public double getStandardCount(){
        // Parses Amount as a double, passing -1 as the second argument of obj2double;
        // getStandardMaxCount does the same for MaxAmount.
        return Utils.obj2double(getAmount(),-1);
    }
    public double getStandardMaxCount(){
        return Utils.obj2double(getMaxAmount(),-1);
    }

    /**
     * Cache for the parsed SpecialMonthList column. It is filled on the first getSpecialMonthList
     * call and never rebuilt, so a later setSpecialMonthList on this instance does not change what
     * the getter returns.
     */
    private List<Integer> SpecialMonthList;
    @NonNull
    public List<Integer> getSpecialMonthList() {
        // Splits the stored text on commas and converts each piece with obj2int, so "3,12" yields
        // [3, 12]. Later calls return the same list object, so a caller that modifies it changes
        // the cached value.
        if(SpecialMonthList == null){
            SpecialMonthList =  new ArrayList<>();
            for (String item : TextUtils.fastSplit(',', getValueNoNull("SpecialMonthList")))
            {
                SpecialMonthList.add(Utils.obj2int(item));
            }
        }
        return SpecialMonthList;
    }

    /**
     * DAO for the fee standard table. The query helpers are static, and only get4jmlypOnly needs
     * an instance because it uses the inherited getMapByArgs.
     */
    public static class DAO extends BaseEntityDao<TS122_FeeItemAmountEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }


        /**
         * 获取该客户可见的费用标准的 Amount 以及 MaxAmount
         * @param customerTid 客户id
         * @param ms175ID 费用项id
         */
        public static KeyValueEntity getPreAmountAndMaxTotalAmount(String customerTid, String ms175ID) {
            // Selects Amount and MaxAmount of undeleted standards for fee item ms175ID, bound to
            // ?1, whose TID is in the customer-visible subquery. The resulting cursor is handed to
            // DBHelper.getKeyValueEntity.
            return DBHelper.getKeyValueEntity( DBHelper.getCursorByArgs(
                    String.format("SELECT Amount,MaxAmount\n",TABLE_NAME)
                    +
                    String.format("from TS122_FeeItemAmount\n"
                                    + "where IsDelete = 0\n"
                                    + "  AND MS175ID = ?1\n"
                                    + "  AND TID IN (%s)\n"
                            , getSelectSQL4VisibleFeeItemList(customerTid, "TID")
                    )
                    , ms175ID));
        }

        /**
         * 通过系统配置,获取客户可见的费用标准列表的sql
         *
         * @param customerTid      客户tid
         * @param ret_feeItemTidList 组织ID列表;为空时会填充客户所属的组织ID列表
         * @param selectColumns    需要查询的列
         * @return 可见的费用标准的sql
         */
        public static String getSelectSQL4VisibleFeeItemList(String customerTid, List<String> ret_feeItemTidList, String... selectColumns) {
            // When the customer lookup returns null, the method ends early with a quoted SQL
            // literal instead of a SELECT, so the caller's IN (...) clause still parses.
            CustomerEntity cus = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(customerTid);
            if (cus == null) return "''";

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ");
            // A null or empty column list selects every column; otherwise the names are joined
            // with commas, so ("TID") gives SELECT TID.
            if(selectColumns == null || selectColumns.length == 0){
                sb.append(" * ");
            }else{
                sb.append(android.text.TextUtils.join(",",selectColumns));
            }
            sb.append(" FROM TS122_FeeItemAmount");
            sb.append(" WHERE IsDelete = 0");
            //region 可见性过滤
            for (String key : CM01_LesseeCM.getFeeItemVisibleConfig4TS122()) {
                // Each configured key adds one AND condition and is matched case-insensitively
                // after valueOfNoNull, so config ORG, CHANNEL gives WHERE IsDelete = 0 AND OrgID
                // in (...) AND Channel in (...). Keys that match no case are only logged and add
                // no filter.
                switch (TextUtils.valueOfNoNull(key).toUpperCase()) {
                    case "ORGID":
                    case "ORG":
                        // The org list is loaded from getCustomerOrgIdList only when the caller
                        // passed null or an empty list; a non-empty list is used as given. A list
                        // created here for a null argument is not seen by the caller, so
                        // get4jmlypOnly passes its own empty list to get the IDs back.
                        if(ret_feeItemTidList == null) ret_feeItemTidList = new ArrayList<>();
                        if (ret_feeItemTidList.isEmpty()) {
                            ret_feeItemTidList.addAll(MS03_OrganizationEntity.DAO.getCustomerOrgIdList(customerTid, cus.getOrgID(), "MAIN"));
                            LogEx.i(TABLE_NAME, "getCustomerOrgIdList=",ret_feeItemTidList.size(),"cus=",customerTid,"orgId=",cus.getOrgID());
                        }
                        // Org IDs are joined with ',' inside single quotes, so [A, B] becomes
                        // OrgID in ('A','B').
                        sb.append(String.format(" AND OrgID in ('%s')", android.text.TextUtils.join("','",ret_feeItemTidList)));
                        break;
                    case "CUSTOMERLEVELKEY":
                        // Doubling single quotes keeps a quote inside the value from closing the
                        // SQL literal, so O'X is written as 'O''X'.
                        sb.append(String.format(" AND CustomerLevelKey = '%s'", TextUtils.valueOfNoNull(cus.getCustomerLevelKey()).replace("'", "''")));
                        break;
                    case "CUSTOMERTYPEKEY":
                        sb.append(String.format(" AND CustomerTypeKey = '%s'", TextUtils.valueOfNoNull(cus.getCustomerTypeKey()).replace("'", "''")));
                        break;
                    case "CHANNEL":
                        // Matches the Channel column against the key list that
                        // getSelfAndParentTotalKeyList returns for the customer's channel, joined
                        // and quoted the same way as the org IDs.
                        sb.append(String.format(" AND Channel in ('%s')", android.text.TextUtils.join("','",SCM05_LesseeTreeKey.getSelfAndParentTotalKeyList("C403",cus.getChannel()))));
                        break;
                    case "F12":
                        String f12;
                        {
                            //优先取本地或远程的客户信息
                            BaseEntity customerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(customerTid);
                            if(customerEntity!=null)
                            {
                                f12 = customerEntity.getValueNoNull("F12");
                                LogEx.i(TABLE_NAME,"localFirst","F12=",f12);
                            }else
                            {
                                f12 = null;
                            }
                        }
                        // When the entity gives a blank or missing F12, the value is read from
                        // MS07_Customer for the same TID. valueOfNoNull makes f12 non-null before
                        // replace is called below.
                        if(TextUtils.isEmptyOrOnlyWhiteSpace(f12)) {
                            //取不到时再从本地客户表读取
                            f12 = TextUtils.valueOfNoNull(DBHelper.getStringByArgs("SELECT F12 FROM MS07_Customer WHERE IsDelete=0 AND TID=?1",customerTid));
                            LogEx.i(TABLE_NAME, "local", "F12=", f12);
                        }
                        sb.append(String.format(" AND F12 = '%s'", f12.replace("'", "''")));
                        break;
                    default:
                        LogEx.w(TABLE_NAME, "CM01.C459", "getFeeItemVisibleConfig4TS122获取到了未知的字段名称=", key);
                }
            }
            //endregion
            return sb.toString();
        }

        /**
         * 通过系统配置,获取客户可见的费用标准列表的sql
         *
         * @param customerTid      客户tid
         * @param selectColumns    需要查询的列
         * @return 可见的费用标准的sql
         */
        public static String getSelectSQL4VisibleFeeItemList(String customerTid,  String... selectColumns) {
            // Convenience form with no org list: the ORG filter loads the customer's org IDs
            // itself and the caller does not get them back.
            return getSelectSQL4VisibleFeeItemList(customerTid, null, selectColumns);
        }

        /**
         * 判断当前费用项目的当前客户是否有差异化的付款比例。
         *
         * @return 有多种付款比例则返回true,只有1种比例则返回false。
         *
         */
        public static boolean isHadDiffPaymentRatio(String customerTid, List<String> ms175IdList) {
            // Counts distinct PaymentRatio values among undeleted PaymentType = 1 standards that
            // belong to any of the given fee items and are visible to the customer. Ratios 0.3,
            // 0.3 and 0.5 give a count of 2 and the method returns true; a single ratio, or no
            // rows, gives false.
            String sql = String.format(
                        "select count(distinct PaymentRatio)\n"
                               + "from TS122_FeeItemAmount\n"
                               + "where IsDelete = 0\n"
                               + "  AND PaymentType = 1\n"
                               + "  AND MS175ID IN ('%1$s')\n"
                               + "  AND TID IN (%2$s)\n"
                              ,android.text.TextUtils.join("','",ms175IdList), getSelectSQL4VisibleFeeItemList(customerTid, "TID"));
            return DBHelper.getIntByArgs(sql) > 1;
        }



        /**
         * 获取客户可见的费用标准;存在多条时按组织架构从最小一级开始取第一条
         * @param ms175Tid 费用项id
         * @param customerTid 客户id
         */
        @Nullable
        public TS122_FeeItemAmountEntity get4jmlypOnly(String ms175Tid, String customerTid){
            // Passed in empty so the ORG filter fills it with the customer's org IDs; its order
            // later decides which standard wins.
            List<String> orgIdList = new ArrayList<>();
            String selectSQL4VisibleFeeItemList = getSelectSQL4VisibleFeeItemList(customerTid, orgIdList, "TID");
            String sql = String.format("SELECT *\n", TABLE_NAME)
                    + String.format("from TS122_FeeItemAmount\n"
                            + "where IsDelete = 0\n"
                            + "  AND MS175ID = ?1\n"
                            + "  AND TID IN (%s)\n",
                            selectSQL4VisibleFeeItemList
            );
            // The map is keyed by OrgID, so at most one standard per org ID survives in it.
            Map<String, TS122_FeeItemAmountEntity> orgIdAndTs122Map = getMapByArgs("OrgID", sql, ms175Tid);
            if(orgIdAndTs122Map.isEmpty()){
                LogEx.w(TABLE_NAME, "get4jmlypOnly", "没有获取到标准", "orgIdList=",orgIdList,"cm01=",CM01_LesseeCM.getFeeItemVisibleConfig4TS122RawStr(),"ms175Tid=",ms175Tid,"cid=",customerTid);
                return null;
            }
            // A single match is returned directly, without looking at the configuration.
            if(orgIdAndTs122Map.size()==1){
                return orgIdAndTs122Map.values().iterator().next();
            }
            //当存在多个标准时:
            String cm01UpperCase = CM01_LesseeCM.getFeeItemVisibleConfig4TS122RawStr().toUpperCase();
            // Checks the raw config text rather than the parsed keys. Without an org filter there
            // is nothing to rank by, so the first value in the map's iteration order is returned.
            if(!(cm01UpperCase.contains("ORGID")
                    || cm01UpperCase.contains("ORG") ))
            {//当不关注组织架构时候,因没有排序依据,所以只能随机取一条返回
                LogEx.w(TABLE_NAME, "get4jmlypOnly", "当存在多个标准时:不关心的组织架构的时候.因没有排序依据,所以只能随机取一条返回", "cm01=",cm01UpperCase,"ms175Tid=",ms175Tid,"cid=",customerTid);
                return  orgIdAndTs122Map.values().iterator().next();
            }
            //【当关心组织架构时候】
            if(orgIdList.isEmpty()){
                // The org filter is configured but produced no org IDs, so again the first map
                // value is returned.
                LogEx.w(TABLE_NAME, "get4jmlypOnly", "当存在多个标准时:且关心组织架构时.却没有拿到这个门店的架构,因没有排序依据,所以只能随机取一条返回","cm01=",cm01UpperCase,"ms175Tid=",ms175Tid,"cid=",customerTid);
                return orgIdAndTs122Map.values().iterator().next();
            }
            //从最小到最大的遍历, 取第一个
            for(int i=0,size=orgIdList.size();i<size;i++){
                TS122_FeeItemAmountEntity ts122 = orgIdAndTs122Map.get(orgIdList.get(i));
                if(ts122 != null){
                    LogEx.d(TABLE_NAME, "get4jmlypOnly", "当存在多个标准时:且关心组织架构时.从最小架构开始寻找,最终返回的的价格级别=",i,"orgIdList=",orgIdList,"cm01=",cm01UpperCase,"ms175Tid=",ms175Tid,"cid=",customerTid);
                    return ts122;
                }
            }
            //正常情况拿不到:
            LogEx.w(TABLE_NAME, "get4jmlypOnly", "当存在多个标准时:且关心组织架构时.且能拿到这个门店的架构,结果居然拿不到对应的标准!理论上不可能存在这种情况!先随机取一条返回",
                    "orgIdList=",orgIdList,"orgIdAndTs122Map=",orgIdAndTs122Map,"cm01=",cm01UpperCase,"ms175Tid=",ms175Tid,"cid=",customerTid);
            // Falls back to the first map value when no org ID in the list matches a map key.
            return orgIdAndTs122Map.values().iterator().next();
        }

    }
}
