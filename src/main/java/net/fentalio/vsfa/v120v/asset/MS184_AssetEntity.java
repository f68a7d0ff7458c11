/*
 * Holds one row of MS184_Asset and derives display values from its fields. getEndDate falls back
 * to LaunchDate plus three years when no EndDate is stored. getStatusFinalDisplayText combines
 * StatusKey with a "盘点状态" value, which getList4jmlmp fills by joining MS188_AssetReviseRec for the
 * current quarter. isEnablePanDian applies the same rules, returning true when the text would read
 * 待盘点. The DAO finds assets by fee agreement or by customer and saves single assets or lists.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class MS184_AssetEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS184_Asset";
    /**
     * A plain Java field, false by default, that is not stored through setValue; no method in this
     * class reads or writes it.
     */
    public boolean isNeedTakePhoto = false;

    public String getAssetName() {
        return getValueNoNull("AssetName");
    }

    public void setAssetName(String assetName) {
        setValue("AssetName", assetName);
    }

    public String getAssetNumber() {
        return getValueNoNull("AssetNumber");
    }

    public void setAssetNumber(String assetNumber) {
        setValue("AssetNumber", assetNumber);
    }

    public String getAssetTypeID() {
        return getValueNoNull("AssetTypeID");
    }

    public void setAssetTypeID(String assetTypeID) {
        setValue("AssetTypeID", assetTypeID);
    }

    public String getBrandTypeKey() {
        return getValueNoNull("BrandTypeKey");
    }

    public void setBrandTypeKey(String brandTypeKey) {
        setValue("BrandTypeKey", brandTypeKey);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }

    public String getDealerID() {
        return getValueNoNull("DealerID");
    }

    public void setDealerID(String dealerID) {
        setValue("DealerID", dealerID);
    }

    /**
     * 开始时间+3年
     */
    @NonNull
    public String getEndDate() {
        // A stored EndDate with any non-whitespace text is returned unchanged, and the derived
        // value is used only when it is blank.
        String endDate = getValueNoNull("EndDate");

        if(!TextUtils.isNotEmptyAndNotOnlyWhiteSpace(endDate)){
            try{
                // Adds three calendar years to the parsed LaunchDate and formats the result with
                // milliseconds; a launch in year N gives the same month, day and time in year N+3.
                // Calendar.add moves a Feb 29 launch to Feb 28 when year N+3 is not a leap year.
                Calendar calendar = VSfaInnerClock.parseDBDateTimeAsCalendar(getLaunchDate());
                calendar.add(Calendar.YEAR, 3);
                endDate = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", calendar);
            }catch (Exception ex){
                // Any failure, such as an empty or unparseable LaunchDate, is logged and gives an
                // empty string, so the @NonNull contract still holds.
                endDate="";
                LogEx.e(TABLE_NAME, "EndDate", ex);
            }
        }

        return endDate;
    }

    /**
     * Only F01–F05, F11–F19 and F21–F25 have accessors; any other Fxx column can be reached only
     * through getValue.
     */
    public String getF01() {
        return getValueNoNull("F01");
    }

    public void setF01(String F01) {
        setValue("F01", F01);
    }

    public String getF02() {
        return getValueNoNull("F02");
    }

    public void setF02(String F02) {
        setValue("F02", F02);
    }

    public String getF03() {
        return getValueNoNull("F03");
    }

    public void setF03(String F03) {
        setValue("F03", F03);
    }

    public String getF04() {
        return getValueNoNull("F04");
    }

    public void setF04(String F04) {
        setValue("F04", F04);
    }

    public String getF05() {
        return getValueNoNull("F05");
    }

    public void setF05(String F05) {
        setValue("F05", F05);
    }

    public String getF11() {
        return getValueNoNull("F11");
    }

    public void setF11(String F11) {
        setValue("F11", F11);
    }

    public String getF12() {
        return getValueNoNull("F12");
    }

    public void setF12(String F12) {
        setValue("F12", F12);
    }

    public String getF13() {
        return getValueNoNull("F13");
    }

    public void setF13(String F13) {
        setValue("F13", F13);
    }

    public String getF14() {
        return getValueNoNull("F14");
    }

    public void setF14(String F14) {
        setValue("F14", F14);
    }

    public String getF15() {
        return getValueNoNull("F15");
    }

    public void setF15(String F15) {
        setValue("F15", F15);
    }

    public String getF16() {
        return getValueNoNull("F16");
    }

    public void setF16(String F16) {
        setValue("F16", F16);
    }

    public String getF17() {
        return getValueNoNull("F17");
    }

    public void setF17(String F17) {
        setValue("F17", F17);
    }

    public String getF18() {
        return getValueNoNull("F18");
    }

    public void setF18(String F18) {
        setValue("F18", F18);
    }

    public String getF19() {
        return getValueNoNull("F19");
    }

    public void setF19(String F19) {
        setValue("F19", F19);
    }

    public String getF21() {
        return getValueNoNull("F21");
    }

    public void setF21(String F21) {
        setValue("F21", F21);
    }

    public String getF22() {
        return getValueNoNull("F22");
    }

    public void setF22(String F22) {
        setValue("F22", F22);
    }

    public String getF23() {
        return getValueNoNull("F23");
    }

    public void setF23(String F23) {
        setValue("F23", F23);
    }

    public String getF24() {
        return getValueNoNull("F24");
    }

    public void setF24(String F24) {
        setValue("F24", F24);
    }

    public String getF25() {
        return getValueNoNull("F25");
    }

    public void setF25(String F25) {
        setValue("F25", F25);
    }

    public String getFeeAgreementID() {
        return getValueNoNull("FeeAgreementID");
    }

    public void setFeeAgreementID(String feeAgreementID) {
        setValue("FeeAgreementID", feeAgreementID);
    }

    public String getFirstLaunchDate() {
        return getValueNoNull("FirstLaunchDate");
    }

    public void setFirstLaunchDate(String firstLaunchDate) {
        setValue("FirstLaunchDate", firstLaunchDate);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getIsEnabled() {
        return getValueNoNull("IsEnabled");
    }

    public void setIsEnabled(String isEnabled) {
        setValue("IsEnabled", isEnabled);
    }

    public String getLaunchDate() {
        return getValueNoNull("LaunchDate");
    }

    public void setLaunchDate(String launchDate) {
        setValue("LaunchDate", launchDate);
    }

    public String getLaunchPersonID() {
        return getValueNoNull("LaunchPersonID");
    }

    public void setLaunchPersonID(String launchPersonID) {
        setValue("LaunchPersonID", launchPersonID);
    }

    public String getLostDate() {
        return getValueNoNull("LostDate");
    }

    public void setLostDate(String lostDate) {
        setValue("LostDate", lostDate);
    }

    public String getLostPersonID() {
        return getValueNoNull("LostPersonID");
    }

    public void setLostPersonID(String lostPersonID) {
        setValue("LostPersonID", lostPersonID);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }

    public void setRemark(String remark) {
        setValue("Remark", remark);
    }

    @NonNull
    public CharSequence getStatusFinalDisplayText() {
        CharSequence statusText;
        // StatusKey decides the text first, and only status "02" looks at the count-check state.
        // For example, StatusKey "02" with 盘点状态 "01" gives "盘点待审", while StatusKey "03" gives
        // "已遗失" whatever the check state is.
        switch (getStatusKey()) {
            case "01":
                statusText = "新增待审";
                break;
            case "02":
                // 盘点状态 is filled by the alias "R.Status AS 盘点状态" in getList4jmlmp, so this branch
                // reflects the current quarter's revise record only for entities loaded there.
                switch (getValueNoNull("盘点状态")) {
                    // Empty and "03" both count as not yet checked: the join in getList4jmlmp
                    // leaves out records with Status '03', so a quarter with no record, or only
                    // '03' records, has no joined value.
                    case "":
                    case "03":
                        statusText = "待盘点";
                        break;
                    case "01":
                        statusText = "盘点待审";
                        break;
                    case "02":
                        statusText = "已盘点";
                        break;
                    default:
                        statusText = "未知盘点状态:" + getValueNoNull("盘点状态");
                        break;
                }
                break;
            case "03":
                statusText = "已遗失";
                break;
            case "04":
                statusText = "已损坏";
                break;
            case "05":
                statusText = "已禁用";
                break;
            default:
                // An unexpected key is shown together with its raw value rather than being mapped
                // to one of the known labels.
                statusText = "未知状态:" + getStatusKey();
                break;

        }
        return statusText;
    }

    public String getStatusKey() {
        return getValueNoNull("StatusKey");
    }

    public void setStatusKey(String statusKey) {
        setValue("StatusKey", statusKey);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tID) {
        setValue("TID", tID);
    }

    /**
     * 仅状态为02且盘点状态为空或03时可盘点
     */
    public boolean isEnablePanDian() {
        // Uses the same conditions that produce "待盘点" in getStatusFinalDisplayText, so it is true
        // in exactly the cases where that text is shown.
        switch (getStatusKey()) {
            case "02":
                switch (getValueNoNull("盘点状态")) {
                    case "":
                    case "03":
                        return true;
                }
                break;
        }
        return false;
    }

    public static class DAO extends BaseEntityDao<MS184_AssetEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Counts enabled, non-deleted assets with StatusKey '01' or '02'. The customer is matched
         * through non-deleted RS164_Asset_Customer links, not through MS184_Asset.CustomerID as
         * getList4jmlmp does, and the result is true when at least one such link exists.
         */
        public static boolean isHadAsset(String customerTID) {//StatusKey in ('01','02')
            return Utils.obj2int(DBHelper.getStringByArgs("SELECT count(*)\n" +
                    "FROM MS184_Asset AS ms184\n" +
                    "         INNER JOIN RS164_Asset_Customer R\n" +
                    "                    ON R.IsDelete = 0\n" +
                    "                        AND R.AssetID = ms184.TID\n" +
                    "WHERE ms184.IsDelete = 0\n" +
                    "  AND ms184.IsEnabled = 1\n" +
                    "  AND ms184.StatusKey in ('01','02')\n" +
                    "  AND R.CustomerID = ?1", new String[]{TextUtils.valueOfNoNull(customerTID)})) > 0;
        }

        /**
         * 按费用协议获取资产列表
         * @param isAssetsGo 为true时获取全部，否则仅获取已启用且未删除的
         */
        @NonNull
        public List<MS184_AssetEntity> getItems(String feeAgreementID, boolean isAssetsGo ) {
            // When isAssetsGo is true, the IsEnabled and IsDelete filters are dropped, so disabled
            // and deleted assets of the fee agreement are returned too. feeAgreementID is bound as
            // given.
            return super.getListByArgs("SELECT * " +
                    "FROM MS184_Asset " +
                    "WHERE FeeAgreementID=?1 " +
                    (isAssetsGo ? "" : "AND IsEnabled=1 AND IsDelete=0") +
                "" +
                    "", new String[]{feeAgreementID});
        }

        /**
         * 通过客户动态获取资产
         *
         * @param customerTID 客户标识
         */
        @NonNull
        public List<MS184_AssetEntity> getList4jmlmp(String customerTID) {
            // Turns the current month into a quarter digit: months 1–3 give "1", 4–6 give "2", 7–9
            // give "3", and any other value, including 10–12, gives "4". For example, "08" becomes
            // 8 and then "3".
            int i = Utils.obj2int(VSfaInnerClock.getCurrentDateTime("MM"));
            String s;
            if (i>0 && i<=3){
                s = "1";
            }else if (i>3 && i<=6){
                s = "2";
            }else if (i>6 && i<=9){
                s = "3";
            }else {
                s = "4";
            }
            // ?2 is the four-digit current year followed by the quarter digit. Only the six
            // selected columns are loaded. The LEFT JOIN keeps assets that have no revise record
            // this quarter, and an asset with several matching non-'03' records appears once for
            // each of them.
            return super.getListByArgs("select A.TID, A.AssetNumber, A.LaunchDate, A.EndDate, A.StatusKey, R.Status AS 盘点状态\n" +
                    "from MS184_Asset A\n" +
                    "         LEFT JOIN MS188_AssetReviseRec R\n" +
                    "                   ON R.IsDelete = 0\n" +
                    "                       AND R.AssetID = A.TID\n" +
                    "                       AND R.QuarterID = ?2\n" +
                    "                       AND R.Status <> '03'\n" +
                    "where A.IsDelete = 0\n" +
                    "  and A.IsEnabled = 1\n" +
                    "  and A.StatusKey in ('01','02')\n" +
                    "  and A.CustomerID = ?1\n" +
                    ";", new String[]{customerTID,VSfaInnerClock.getCurrentDateTime("yyyy")+s});
        }

        /**
         * The list save declares throws Exception, so callers must handle it; the single-entity
         * save below declares no checked exception.
         */
        public void save(List<MS184_AssetEntity> allAssetList) throws Exception {
            super.save(TABLE_NAME, allAssetList);
        }
        
        public void save(MS184_AssetEntity assetEntity){
            save(TABLE_NAME, assetEntity);
        }
    }

    /**
     * Maps "01", "02" and "03" to to_complete, normal and lose. Any other key, including "04" and
     * "05", falls back to normal, and a null key throws NullPointerException from the string
     * switch.
     */
    public enum AssetStatus {
        to_complete,normal,lose;

        public static AssetStatus getStatusnum(String key){
            switch (key){
                case "01":
                    return to_complete;
                case "02":
                    return normal;
                case "03":
                    return lose;
            }
            return normal;
        }
    }
}
