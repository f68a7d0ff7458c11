/*
 * Wraps one fee item row of the MS175_FeeItem table: typed getters and setters over the base
 * entity's string values, HTML summaries for pick lists, and checks on whether the item can be
 * signed today or for a customer. Per-customer available amounts are read from the TS122 amount
 * entity and cached on the instance until a different customer id is passed. The nested DAO holds
 * the queries for this table and the conflict checks run before a fee agreement is saved. Those
 * checks look for existing MS174 agreements of the same customer whose date range overlaps the new
 * one and whose item, flag or tag clashes with the new one. The static helper at the end looks up
 * a display name in the C254 dictionary.
 */
package net.fentalio.vsfa.v113v.fee;

import android.app.Activity;
import android.content.Context;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * “费用条目”，即“费用项目”
 */
public class MS175_FeeItemEntity extends BaseEntity implements Cloneable {
    /**
     * Used by the DAO queries below, so a renamed table only needs changing here for those
     * queries.
     */
    public static final String TABLE_NAME = "MS175_FeeItem";
    /**
     * The caches below are filled on first use. The amount caches are reset when a call passes a
     * customerId other than the one they were filled for.
     */
    private NLevelRecyclerTreeView.NLevelTreeNode mTreeNode;
    /**
     * Parsed once from the ConfigObject JSON on first access; later changes to that stored value
     * are not picked up by this instance.
     */
    private MS175_FeeItemConfigEntity mConfigObject;
    /**
     * Kept only in memory and set only through setTS122; it is not read from or written to any
     * column by this class.
     */
    private TS122_FeeItemAmountEntity mTS122;
    /**
     * Null means not loaded yet. After a load it holds -1 when no amount row exists or its key is
     * not a number.
     */
    private Double mFeeItemPreAmount;
    /**
     * Same rule as the pre-amount cache, but filled from the value half of the amount key-value
     * pair.
     */
    private Double mFeeItemMaxTotalAmount;
    /**
     * Holds the query result; when the query returns null this stays null, so every call queries
     * again.
     */
    private KeyValueEntity mFeeItemPreAmountAndMaxTotalAmountInfo;
    /**
     * Customer id the three amount caches were filled for; compared with Objects.equals, so a null
     * id is matched like any other.
     */
    private String mFeeItemAmountCustomerId;

    /**
     * Casts the result of super.clone. The class implements Cloneable, so
     * CloneNotSupportedException is wrapped as an unchecked exception instead of being declared.
     */
    @NonNull
    @Override
    public MS175_FeeItemEntity clone() {
        try {
            return (MS175_FeeItemEntity) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Falls back to 0 when the stored text is empty or not an integer.
     */
    public int getAssetNumberLength() {
        return Utils.obj2int(getValueNoNull("AssetNumberLength"), 0);
    }

    public void setAssetNumberLength(String assetNumberLength) {
        setValue("AssetNumberLength", assetNumberLength);
    }

    /**
     * Never null: on first call the JSON is parsed into a fresh config object, and the result is
     * reused afterwards.
     */
    @NonNull
    public MS175_FeeItemConfigEntity getConfigObject() {
        if (mConfigObject == null) {
            mConfigObject = JsonUtils.fromJson(getValueNoNull("ConfigObject"), new MS175_FeeItemConfigEntity());
        }
        return mConfigObject;
    }

    public String getDigits() {
        return getValueNoNull("Digits");
    }

    /**
     * Clamps the stored digit count to zero or more. For example "-2" gives 0, and text that does
     * not parse uses the default 0.
     */
    public int getDigitsAsNumber() {

        int result = Utils.obj2int(getDigits(), 0);
        if (result < 0) {
            return 0;
        }
        return result;
    }

    /**
     * Builds an HTML block for a selection list: the name in bold, then one indented line per
     * optional field that is filled in, separated by <br/>. Html.fromHtml turns it into styled
     * text.
     */
    public CharSequence getDisplayInfo4Select() {
        StringBuilder sb = new StringBuilder();
        sb.append("<b>");
        sb.append(String.format("<font color=\"#323232\">%s</font>", getFeeItemName()));
        sb.append("</b>");
        // The number line is added only when the number is not blank; the same blank test gates
        // each section below.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getFeeItemNumber())) {
            sb.append("<br/>");
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;编号:");
            sb.append(getFeeItemNumber());
        }

        //费用签订配置检查
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getMinCount())) {
            sb.append("<br/>");
            sb.append(String.format("&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#787878\">%s</font>&nbsp;", TextUtils.getString(R.string.info_fee_min_count_limit)));
            sb.append(String.format("<font color=\"#323232\">%s</font>", NumberUtils.getInt(getMinCount())));
        }

        // The signing-period line needs both ends. If either the start or the end is blank, the
        // whole line is left out.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getFeeItemStartDay()) && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getFeeItemEndDay())) {
            sb.append("<br/>");
            sb.append(String.format("&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#787878\">%s</font>&nbsp;",
                    TextUtils.getString(R.string.info_fee_limit_time)));
            // The regex strips a trailing " HH:mm:ss SSS" part, matching the pattern isValidToday
            // parses. A value ending in " 00:00:00 000" keeps only its date part, and a value
            // without that suffix is shown unchanged.
            sb.append(TextUtils.getString(R.string.info_time_range,
                    getFeeItemStartDay().replaceAll(" \\d\\d:\\d\\d:\\d\\d \\d\\d\\d", ""),
                    getFeeItemEndDay().replaceAll(" \\d\\d:\\d\\d:\\d\\d \\d\\d\\d", "")));
        }
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getFeeExeStartDay()) && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getFeeExeEndDay())) {
            sb.append("<br/>");
            sb.append(String.format("&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#787878\">%s</font>&nbsp;", TextUtils.getString(R.string.info_fee_active_time)));
            sb.append(TextUtils.getString(R.string.info_time_range,
                    getFeeExeStartDay().replaceAll(" \\d\\d:\\d\\d:\\d\\d \\d\\d\\d", ""),
                    getFeeExeEndDay().replaceAll(" \\d\\d:\\d\\d:\\d\\d \\d\\d\\d", "")));
        }
        //最大有效周期
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getMaxIntervalMonth())) {
            sb.append("<br/>");
            // The label comes from the I18N resource text, with a string resource as the fallback,
            // followed by a colon.
            sb.append(String.format("&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#787878\">%s</font>&nbsp;", VSfaI18N.getResText("FeeItemMaxIntervalMonthLabel", TextUtils.getString(R.string.h1283)) + ":"));
            sb.append(String.format("<font color=\"#323232\">%s</font>", TextUtils.getString(R.string.info_n_month, getMaxIntervalMonth())));
        }

        //备注
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getRemark())) {
            sb.append("<br/>");
            // The label slot is filled with an empty string here, so the remark appears after only
            // the indent and a non-breaking space.
            sb.append(String.format("&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#787878\">%s</font>&nbsp;", ""));
            sb.append(String.format("<font color=\"#323232\">%s</font>", getRemark()));
        }
        return Html.fromHtml(sb.toString());
    }

    /**
     * Same sections as getDisplayInfo4Select minus the name, number and signing period. Sections
     * are separated by <p/> only when text already precedes them, so there is no leading separator
     * and an empty result when nothing is filled.
     */
    public CharSequence getDisplayInfo4Selected() {
        StringBuilder sb = new StringBuilder();
        //费用签订配置检查
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getMinCount())) {
            if (sb.length() > 0) {
                sb.append("<p/>");
            }
            sb.append(String.format("<font color=\"#787878\">%s</font>&nbsp;", TextUtils.getString(R.string.info_fee_min_count_limit)));
            sb.append(String.format("<font color=\"#323232\">%s</font>", NumberUtils.getInt(getMinCount())));
        }
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getFeeExeStartDay()) && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getFeeExeEndDay())) {
            if (sb.length() > 0) {
                sb.append("<p/>");
            }
            sb.append(String.format("<font color=\"#787878\">%s</font>&nbsp;", TextUtils.getString(R.string.info_fee_active_time)));
            sb.append(TextUtils.getString(R.string.info_time_range,
                    getFeeExeStartDay().replaceAll(" \\d\\d:\\d\\d:\\d\\d \\d\\d\\d", ""),
                    getFeeExeEndDay().replaceAll(" \\d\\d:\\d\\d:\\d\\d \\d\\d\\d", "")));
        }
        //最大有效周期
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getMaxIntervalMonth())) {
            if (sb.length() > 0) {
                sb.append("<p/>");
            }
            sb.append(String.format("<font color=\"#787878\">%s</font>&nbsp;", VSfaI18N.getResText("FeeItemMaxIntervalMonthLabel", TextUtils.getString(R.string.h1283)) + ":"));
            sb.append(String.format("<font color=\"#323232\">%s</font>", TextUtils.getString(R.string.info_n_month, getMaxIntervalMonth())));
        }

        //备注
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getRemark())) {
            if (sb.length() > 0) {
                sb.append("<p/>");
            }
            sb.append(String.format("<font color=\"#787878\">%s</font>&nbsp;", ""));
            sb.append(String.format("<font color=\"#323232\">%s</font>", getRemark()));
        }
        return Html.fromHtml(sb.toString());
    }

    public String getFactor() {
        return getValueNoNull("Factor");
    }

    public void setFactor(String factor) {
        setValue("Factor", factor);
    }

    public String getFeeExeEndDay() {
        return getValueNoNull("FeeExeEndDay");
    }

    public void setFeeExeEndDay(String feeExeEndDay) {
        setValue("FeeExeEndDay", feeExeEndDay);
    }

    public String getFeeExeStartDay() {
        return getValueNoNull("FeeExeStartDay");
    }

    public void setFeeExeStartDay(String feeExeStartDay) {
        setValue("FeeExeStartDay", feeExeStartDay);
    }

    public String getFeeItemEndDay() {
        return getValueNoNull("FeeItemEndDay");
    }

    public void setFeeItemEndDay(String feeItemEndDay) {
        setValue("FeeItemEndDay", feeItemEndDay);
    }

    /**
     * Key=C280值，其中的Key
     */
    public String getFeeItemGroupKey() {
        // The group key is stored in the FeeItemKey column; the group name is resolved from it
        // below.
        return getValueNoNull("FeeItemKey");
    }

    /**
     * Key=C280值，其中的Value
     */
    public String getFeeItemGroupName() {
        // When no group name is stored, it is looked up in the C280 dictionary by the group key
        // and written back into the entity, so later calls read it directly.
        String groupName = getValueNoNull("FeeItemGroupName");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(groupName)) {
            Map<String, String> map = SCM04_LesseeKey.getKeyValues("C280");
            groupName = map.get(getFeeItemGroupKey());
            setValue("FeeItemGroupName", groupName);
        }
        return groupName;
    }

    /**
     * “可用金额上限”
     */
    public double getFeeItemMaxTotalAmount(String customerId) {
        // Clears all amount caches first if the customer differs from the one the caches were
        // filled for, so a value for another customer is never returned.
        resetAmountCacheIfCustomerChanged(customerId);
        if (mFeeItemMaxTotalAmount == null) {
            KeyValueEntity entity = getFeeItemPreAmountAndMaxTotalAmountInfo(customerId);
            // Takes the value half of the pair. A missing pair or a value that is not a number
            // yields -1, and that -1 is cached too.
            mFeeItemMaxTotalAmount = entity == null ? -1 : Utils.obj2double(entity.getValue(), -1);
        }
        return mFeeItemMaxTotalAmount;
    }

    public String getFeeItemName() {
        return getValueNoNull("FeeItemName");
    }

    public void setFeeItemName(String feeItemName) {
        setValue("FeeItemName", feeItemName);
    }

    public String getFeeItemNumber() {
        return getValueNoNull("FeeItemNumber");
    }

    public void setFeeItemNumber(String feeItemNumber) {
        setValue("FeeItemNumber", feeItemNumber);
    }

    /**
     * “可用金额”，即“预申请金额”
     */
    public double getFeeItemPreAmount(String customerId) {
        // Same flow as the maximum: reset on customer change, then load once from the shared pair.
        resetAmountCacheIfCustomerChanged(customerId);
        if (mFeeItemPreAmount == null) {
            KeyValueEntity entity = getFeeItemPreAmountAndMaxTotalAmountInfo(customerId);
            // Takes the key half of the pair. For example a pair with key "200" and value "1000"
            // gives a pre-amount of 200 and a maximum of 1000.
            mFeeItemPreAmount = entity == null ? -1 : Utils.obj2double(entity.getKey(), -1);
        }
        return mFeeItemPreAmount;
    }

    /**
     * “可用金额”中，KeyValue的key为“预申请金额”，Value为“可用金额上限”
     */
    @Nullable
    public KeyValueEntity getFeeItemPreAmountAndMaxTotalAmountInfo(String customerId) {
        // Each of the three amount getters calls this reset, so whichever is called first with a
        // new customer clears the others too.
        resetAmountCacheIfCustomerChanged(customerId);
        if (mFeeItemPreAmountAndMaxTotalAmountInfo == null) {
            // Queries by customer and this item's TID. A null result means no amount row exists
            // for this customer and item.
            mFeeItemPreAmountAndMaxTotalAmountInfo = TS122_FeeItemAmountEntity.DAO.getPreAmountAndMaxTotalAmount(customerId, getTID());
        }
        return mFeeItemPreAmountAndMaxTotalAmountInfo;
    }

    /**
     * Called at the start of every amount getter. When the customer id is unchanged, nothing is
     * cleared and the cached values stay valid.
     */
    private void resetAmountCacheIfCustomerChanged(String customerId) {
        if (!Objects.equals(mFeeItemAmountCustomerId, customerId)) {
            mFeeItemAmountCustomerId = customerId;
            mFeeItemPreAmount = null;
            mFeeItemMaxTotalAmount = null;
            mFeeItemPreAmountAndMaxTotalAmountInfo = null;
        }
    }

    public String getFeeItemShortName() {
        return getValueNoNull("FeeItemShortName");
    }

    public void setFeeItemShortName(String feeItemShortName) {
        setValue("FeeItemShortName", feeItemShortName);
    }

    public String getFeeItemStartDay() {
        return getValueNoNull("FeeItemStartDay");
    }

    public void setFeeItemStartDay(String feeItemStartDay) {
        setValue("FeeItemStartDay", feeItemStartDay);
    }

    /**
     * 是否为“资产条目”（1,0）
     */
    public String getIsAsset() {
        return getValueNoNull("IsAsset");
    }

    public void setIsAsset(String isAsset) {
        setValue("IsAsset", isAsset);
    }

    public String getMaxIntervalMonth() {
        return getValueNoNull("MaxIntervalMonth");
    }

    public void setMaxIntervalMonth(String maxIntervalMonth) {
        setValue("MaxIntervalMonth", maxIntervalMonth);
    }

    public String getMinCount() {
        return getValueNoNull("MinCount");
    }

    @NonNull
    public List<String> getPlaceInfoConfig() {
        // Reads with getValue rather than getValueNoNull, so the blank test below must handle a
        // missing value.
        String configPlaceInfo4ms175 = getValue("PlaceInfoConfig");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(configPlaceInfo4ms175)) {
            // An empty config returns a new modifiable list.
            return new ArrayList<>();
        }
        // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from it. Items
        // are not trimmed, so "a, b" yields "a" and " b".
        return Arrays.asList(configPlaceInfo4ms175.split(","));
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }

    public String getShowColor() {
        return getValueNoNull("ShowColor");
    }

    public void setShowColor(String showColor) {
        setValue("ShowColor", showColor);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tid) {
        setValue("TID", tid);
    }

    @Nullable
    public TS122_FeeItemAmountEntity getTS122() {
        return mTS122;
    }

    public void setTS122(TS122_FeeItemAmountEntity TS122) {
        mTS122 = TS122;
    }

    @NonNull
    public NLevelRecyclerTreeView.NLevelTreeNode getTreeNode() {
        // Built lazily as a level-0 node with this entity as its tag. The node ID is taken from
        // the TID at creation, so a later setTID does not change it.
        if (mTreeNode == null) {
            mTreeNode = new NLevelRecyclerTreeView.NLevelTreeNode()
                    .setID(getTID()).setTag(this).setLevel(0);
        }
        return mTreeNode;
    }

    public String getUnit() {
        return getValueNoNull("Unit");
    }

    public String getUnitScore() {
        return getValueNoNull("UnitScore");
    }

    public boolean isAsset() {
        // Only the exact text "1" counts as an asset; "0", blank or any other value is treated as
        // not an asset.
        return "1".equals(getIsAsset());
    }

    /**
     * Returns whether the item may be signed for the customer and shows a message box when it may
     * not. The order is: skip all checks when the lessee config does not require them, refuse when
     * no amount row exists, then refuse when both amounts are zero or less.
     */
    public boolean isHadTs122(BaseActivity activity, String customerId) {
        if (!CM01_LesseeCM.isNeedCheckTs122FeeItemAmount()) {//如果不需要检查，则直接返回true
            return true;
        }
        if (getFeeItemPreAmountAndMaxTotalAmountInfo(customerId) == null) { //如果真在此客户身上不存在此条目，则提示
            MessageUtils.showOkMessageBox(activity, getFeeItemName(), TextUtils.getString(R.string.h1114));
            return false;
        } else if (CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("TS122AmountMaxAmountAtLeastHadOne", true) && getFeeItemPreAmount(customerId) <= 0d && getFeeItemMaxTotalAmount(customerId) <= 0d) {
            MessageUtils.showOkMessageBox(activity, getFeeItemName(), TextUtils.getString(R.string.h1063));
            return false;
        } else { //其他情况下允许签订
            return true;
        }
    }

    /**
     * Checks the signing window against the app's inner clock, showing a message and returning
     * false on the first failing rule. A blank start or end day skips that side. An unparsable
     * date also returns false, after logging a warning.
     */
    public boolean isValidToday(Activity activity) {
        Calendar now = VSfaInnerClock.getCurrentCalendar();
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getFeeItemStartDay())) {
            Calendar startDate;
            try {
                startDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", getFeeItemStartDay());
            } catch (ParseException e) {
                LogEx.w("MS175_FeeItem", "“最早可签订的日期”格式有误", e);
                MessageUtils.showOkMessageBox(activity, TextUtils.getString(R.string.info_AbnormalUnknown),
                        String.format(TextUtils.getString(R.string.z1055), getFeeItemName(), getFeeItemStartDay()));
                return false;
            }
            // The start day is compared with the full current time including time of day, so a
            // start later today still blocks signing now.
            if (now.compareTo(startDate) < 0) {
                MessageUtils.showOkMessageBox(activity,
                        TextUtils.getString(R.string.h1154),
                        String.format(TextUtils.getString(R.string.z1054), getFeeItemName(), DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", startDate))
                );
                return false;
            }
        }
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getFeeItemEndDay())) {
            Calendar endDate;
            try {
                endDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", getFeeItemEndDay());
            } catch (ParseException e) {
                LogEx.w("MS175_FeeItem", "“最晚可签订的日期”格式有误", e);
                MessageUtils.showOkMessageBox(activity, TextUtils.getString(R.string.info_AbnormalUnknown),
                        String.format(TextUtils.getString(R.string.z1057), getFeeItemName(), getFeeItemEndDay()));
                return false;
            }
            // These lines change the shared calendar in place, so they must stay after the
            // start-day check. Truncating to midnight makes the end-day comparison date-only: an
            // end stored as the end day with time 00:00:00 000 still allows signing for all of
            // that day.
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            if (now.compareTo(endDate) > 0) {
                MessageUtils.showOkMessageBox(activity,
                        TextUtils.getString(R.string.h1152),
                        String.format(TextUtils.getString(R.string.z1056), getFeeItemName(), DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", endDate))
                );
                return false;
            }
        }
        return true;
    }

    /**
     * Data access for the MS175 table, plus static SQL checks that read MS174 agreements and their
     * detail, tag, block and mutex tables. In each overlap query, two ranges clash unless the new
     * start is after the existing end or the new end is before the existing start. Only the first
     * 10 characters (the date) are compared, so ranges that share a single day count as
     * overlapping.
     */
    public static class DAO extends BaseEntityDao<MS175_FeeItemEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * 只有从本地数据库中去查找的时候才应该使用此方法
         */
        @NonNull
        public static MS175_FeeItemEntity getFeeItemEntityForRestoreOnly(Map<String, MS175_FeeItemEntity> hashSet, String feeItemID, String feeItemNameForRestore) {
            // Tries the caller's map first. The entity found in the database or built below is not
            // put into the map, so a repeat call for the same ID queries again.
            MS175_FeeItemEntity feeItemEntity = hashSet.get(feeItemID);
            if (feeItemEntity == null) {//如果没有缓存，则从本地数据库中去找
                // Uses the lookup that has no IsDelete or IsEnabled filter, so deleted and
                // disabled items are still found when restoring.
                feeItemEntity = new DAO(VSfaApplication.getInstance()).getItemOnlyWhereById(feeItemID);
                //如果本地数据库中也没有找到，则根据TID和Name构建此费用条目
                if (feeItemEntity == null) {
                    feeItemEntity = new MS175_FeeItemEntity();
                    feeItemEntity.setTID(feeItemID);
                    // The placeholder keeps the TID and marks the name with a deleted suffix. A
                    // null restore name becomes an empty string before the suffix.
                    feeItemEntity.setFeeItemName(TextUtils.valueOfNoNull(feeItemNameForRestore) + "[已删除]");
                }
            }
            return feeItemEntity;
        }

        /**
         * 只有从本地数据库中去查找的时候才应该使用此方法
         */
        @NonNull
        public static NLevelRecyclerTreeView.NLevelTreeNode getFeeItemNodeForRestoreOnly(Map<String, MS175_FeeItemEntity> hashSet, String feeItemID, String feeItemNameForRestore) {
            // Same lookup chain as the entity method, returning the entity's cached level-0 tree
            // node.
            return getFeeItemEntityForRestoreOnly(hashSet, feeItemID, feeItemNameForRestore).getTreeNode();
        }

        @NonNull
        public static Map<String, String> getSameFeeFlagKeyAndNameMapByFeeIdList(List<String> listAlreadySelectedItem) {
            //前期预处理：
            Map<String, String> sameFeeFlagKeyAndNameMapByFeeIdList = new HashMap<>();
            // A null or empty ID list returns an empty modifiable map without reading the
            // dictionary.
            if (listAlreadySelectedItem == null || listAlreadySelectedItem.isEmpty()) {
                return sameFeeFlagKeyAndNameMapByFeeIdList;
            }
            //1.加载并检查C267数据字典
            Map<String, String> C267_feeFlagKeyAndFeeFlagNameMap = SCM04_LesseeKey.getKeyValues("C267");//C267：“费用标签列表”
            if (C267_feeFlagKeyAndFeeFlagNameMap.isEmpty()) {
                LogEx.w("MS175_FeeItem", "DAO", "getSameFeeFlagKeyAndNameMapByFeeIdList", "SCM04.C267“费用标签列表”居然没有值,后台没有配置好!");
                return sameFeeFlagKeyAndNameMapByFeeIdList;
            }
            for (String feeId : listAlreadySelectedItem) {
                String feeFlagKey = MS174_FeeAgreementEntity.DAO.getFeeFlagKey(feeId);
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(feeFlagKey)) {
                    // Keys are flag keys, so IDs that share a flag collapse to one entry. A flag
                    // key that is missing from C267 is still added, with a null name.
                    sameFeeFlagKeyAndNameMapByFeeIdList.put(feeFlagKey, C267_feeFlagKeyAndFeeFlagNameMap.get(feeFlagKey));
                }
            }
            return sameFeeFlagKeyAndNameMapByFeeIdList;
        }

        @NonNull
        public static List<String> getTheSameFeeFlagItemFeeIdListInValidDateForJMLMP(String customerID, String newFeeStartDate, String newFeeEndDate, String feeFlagKey, String tid) {
            // Gets the clash list, then drops the agreement being edited. The query uses DISTINCT,
            // so the ID appears at most once and a single remove is enough.
            List<String> sameFeeFlagItemFeeIDList = getTheSameFeeFlagItemFeeIdListInValidDateForJMLMP_getValidIdList(customerID, newFeeStartDate, newFeeEndDate, feeFlagKey);
            sameFeeFlagItemFeeIDList.remove(tid);
            return sameFeeFlagItemFeeIDList;
        }

        /**
         * 标签互斥：和本次费用条目拥有相同的费用签订条目标签的费用签订单
         */
        @NonNull
        public static List<String> getTheSameFeeFlagItemFeeIdListInValidDateForJMLMP(String customerID, String newFeeStartDate, String newFeeEndDate, String feeFlagKey) {
            // Variant with no exclusion, for a new agreement that has no ID yet.
            return getTheSameFeeFlagItemFeeIdListInValidDateForJMLMP_getValidIdList(customerID, newFeeStartDate, newFeeEndDate, feeFlagKey);
        }

        /**
         * 从db中找出符合“标签互斥”情况的费用单ID列表
         */
        @NonNull
        private static List<String> getTheSameFeeFlagItemFeeIdListInValidDateForJMLMP_getValidIdList(String customerID, String newFeeStartDate, String newFeeEndDate, String feeFlagKey) {
            //检查在时间段内，是否有同标签或互斥标签且和当前费用单时间有交集的费用单
            return DBHelper.getStringList(DBHelper.getCursorByArgs("SELECT DISTINCT M.TID\n" +
                            "FROM MS174_FeeAgreement AS M\n" +
                            "WHERE M.IsDelete = 0\n" +
                            "  AND M.CustomerID = ?1\n" +
                            "  AND (\n" +
                            "        M.FeeFlagKey = ?4\n" +
                            "        OR M.FeeFlagKey IN (\n" + //费用标签互斥
                            "            select distinct MutexFeeTagKey\n" +
                            "            from RS134_FeeTagMutex\n" +
                            "            where IsDelete = 0\n" +
                            "              AND FeeTagKey = ?4\n" +
                            "        )\n" +
                            "    )" +
                            "  AND (" +
                            "   (" +
                            "     M.FeeStatus IN (?5, ?6, ?7, ?9, ?10, ?11, ?12, ?13, ?14)\n" +
                            "     AND (\n" +
                            "           (date(substr(?2, 1, 10)) > date(substr(M.EndDate, 1, 10)) OR\n" +
                            "           date(substr(?3, 1, 10)) < date(substr(M.StartDate, 1, 10)))\n" +
                            "         ) = 0\n" +
                            "   )" +
                            "  OR (" +
                            "    M.FeeStatus IN (?8)\n" +
                            "    AND date(substr(M.FactEndDate, 1, 10)) >= date(substr(M.StartDate, 1, 10))\n" +
                            "    AND (\n" +
                            "          (date(substr(?2, 1, 10)) > date(substr(M.FactEndDate, 1, 10)) OR\n" +
                            "          date(substr(?3, 1, 10)) < date(substr(M.StartDate, 1, 10)))\n" +
                            "        ) = 0\n" +
                            "   ))",
                    new String[]{customerID, newFeeStartDate, newFeeEndDate, feeFlagKey, "01", "04", "05", "07", "08", "02","09","10","11","12"}));
        }

        /**
         * Returns whether the agreement can still be paid: true while the current inner-clock time
         * is before a deadline, false afterwards or when a date cannot be parsed.
         */
        public static boolean isCanPay4JXPJ(String ms174id, String endDate) {
            Calendar endDateCalendar;
            //检查此费用单是否已经过期
            try {
                // Reads the execution end day of an enabled, undeleted item linked to the
                // agreement through its detail rows.
                String feeExeEndDay = DBHelper.getStringByArgs(
                        "select I.FeeExeEndDay\n" +
                                "from TS68_FeeAgreementDtl D\n" +
                                "         INNER JOIN MS175_FeeItem I\n" +
                                "                    ON I.IsDelete = 0\n" +
                                "                        AND I.IsEnabled = 1\n" +
                                "                        AND I.TID = D.FeeItemID\n" +
                                "where FeeAgreementID = ?1", new String[]{ms174id});
                if (TextUtils.isEmptyOrOnlyWhiteSpace(feeExeEndDay)) {
                    //如果费用条目没有设置执行结束日期，则以“结束日期”加上配置的天数(默认90天)为准
                    int afterDays = CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("MS175.IsCanPay.AfterDays", 90);
                    endDateCalendar = VSfaInnerClock.parseDBDateTimeAsCalendar(endDate);
                    endDateCalendar.add(Calendar.DAY_OF_YEAR, afterDays);
                } else {
                    endDateCalendar = VSfaInnerClock.parseDBDateTimeAsCalendar(feeExeEndDay);
                }
                // before() is strict, so at the exact deadline instant the agreement is no longer
                // payable.
                return VSfaInnerClock.getCurrentCalendar().before(endDateCalendar);
            } catch (ParseException e) {
                LogEx.e("MS175_FeeItem", "ms174id=", ms174id, "endDate=", endDate, e);
                return false;
            }
        }

        /**
         * 判断在这个客户的这个费用条目是否在这段时间内存在;
         */
        public static boolean isHadTheSameItemInValidDate(String customerID, MS175_FeeItemEntity currentFee, String newFeeStartDate, String newFeeEndDate, @Nullable String tid) {
            // Looks for undeleted agreements of this customer that contain the same item and have
            // one of the four listed statuses. For the '09' status the overlap uses FactEndDate
            // instead of EndDate.
            List<String> sameFeeItemFeeIDList = DBHelper.getStringList(
                    DBHelper.getCursorByArgs("SELECT DISTINCT M.TID\n" +
                                    "     FROM MS174_FeeAgreement AS M\n" +
                                    "              INNER JOIN TS68_FeeAgreementDtl AS T\n" +
                                    "                         ON T.IsDelete = 0\n" +
                                    "                             AND T.FeeAgreementID = M.TID\n" +
                                    "                             AND M.IsDelete = 0\n" +
                                    "                             AND M.FeeStatus IN (?1, ?6, ?7, ?8)\n" +
                                    "                             AND M.CustomerID = ?3\n" +
                                    "                             AND T.FeeItemID = ?2\n" +
                                    "                             AND (\n" +//无交集的条件是“新费用开始日期>原费用结束日期”或者“新费用结束日期<原费用开始日期”
                                    "                                   (date(substr(?4, 1, 10)) > date(substr(CASE WHEN M.FeeStatus='09' THEN M.FactEndDate ELSE M.EndDate END, 1, 10)) OR\n" +
                                    "                                   date(substr(?5, 1, 10)) < date(substr(M.StartDate, 1, 10)))\n" +
                                    "                                 ) = 0\n"
                            , new String[]{
                                    "05",
                                    currentFee.getTID(),            //即将预添加的费用条目
                                    customerID,                     //当前客户
                                    newFeeStartDate,
                                    newFeeEndDate,
                                    "03",
                                    "09",
                                    "01",
                            }));
            // The edited agreement's own ID is removed only when a non-blank tid is given, so a
            // new agreement is compared against every match.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(tid)) {
                sameFeeItemFeeIDList.remove(tid);
            }
            return sameFeeItemFeeIDList.size() > 0;
        }

        /**
         * Variant without self-exclusion; any clash, including one with the agreement being
         * edited, returns true.
         */
        public static boolean isHadTheSameItemInValidDateForJMLYP(String customerID, String newFeeStartDate, String newFeeEndDate, String feeItemID, String pinXiangID) {
            //检查在时间段内，是否有与当前费用单时间有交集且是当前条目或是当前条目的互斥条目的费用单
            return isHadTheSameItemInValidDateForJMLYP_getValidIdList(customerID, newFeeStartDate, newFeeEndDate, feeItemID, pinXiangID).size() > 0;
        }

        public static boolean isHadTheSameItemInValidDateForJMLYP(String customerID, String newFeeStartDate, String newFeeEndDate, String newFeeItemID, String pinXiangID, String tid) {
            //检查在时间段内，是否有与当前费用单时间有交集且是当前条目或是当前条目的互斥条目的费用单
            List<String> ts174IDList = isHadTheSameItemInValidDateForJMLYP_getValidIdList(customerID, newFeeStartDate, newFeeEndDate, newFeeItemID, pinXiangID);
            // Removes the edited agreement itself. A null tid removes nothing, because the query
            // never returns null IDs.
            ts174IDList.remove(tid);//排除掉自身;
            return ts174IDList.size() > 0;
        }

        /**
         * 从db中找出符合“同项相同品项“情况的费用单ID列表
         */
        @NonNull
        private static List<String> isHadTheSameItemInValidDateForJMLYP_getValidIdList(String customerID, String newFeeStartDate, String newFeeEndDate, String newFeeItemID, String newPinXiangID) {
            // Matches agreements of the customer that overlap in date, hold one of the bound
            // statuses, and contain the new item or an item listed as its mutex in RS142. When the
            // new item's ConfigObject JSON does not contain the exact text
            // "IsCrossPinXiangRepeatable":1, any PinXiang clashes. Otherwise only blocks with the
            // same PinXiang do. For the '07' status FactEndDate replaces EndDate.
            return DBHelper.getStringList(DBHelper.getCursorByArgs("SELECT DISTINCT M.TID\n" +
                            "FROM MS174_FeeAgreement AS M\n" +
                            "         inner join TS68_FeeAgreementDtl AS D\n" +
                            "                    ON D.IsDelete = 0\n" +
                            "                        AND D.FeeAgreementID = M.TID\n" +
                            "         left join RS140_FeeBlock R\n" +
                            "                    on R.IsDelete = 0\n" +
                            "                        AND R.FeeAgreementID = m.TID\n" +
                            "WHERE M.IsDelete = 0\n" +
                            "  AND ((select COUNT(0)>0 from MS175_FeeItem where IsDelete=0 and IsEnabled=1 and ConfigObject not like '%\"IsCrossPinXiangRepeatable\":1%' AND TID=?7) OR R.PinXiangID = ?8)\n" +
                            "  AND M.CustomerID = ?1\n" +
                            "  AND (\n" +
                            "        (date(substr(?2, 1, 10)) > date(substr(CASE WHEN M.FeeStatus='07' THEN M.FactEndDate ELSE M.EndDate END, 1, 10)) OR\n" +
                            "        date(substr(?3, 1, 10)) < date(substr(M.StartDate, 1, 10)))\n" +
                            "      ) = 0\n" +
                            "AND M.FeeStatus IN (?4, ?5, ?6, ?9, ?10, ?11, ?12, ?13, ?14)\n" +
                            "  AND (\n" +
                            "        D.FeeItemID = ?7\n" +//查找同费用条目
                            "        OR D.FeeItemID IN\n" +
                            "           (\n" +//同时互斥
                            "               select distinct MutexFeeItemID\n" +
                            "               from RS142_FeeItemMutex\n" +
                            "               where IsDelete = 0\n" +
                            "                 AND FeeItemID = ?7\n" +
                            "           )\n" +
                            "    )"
                    , new String[]{
                            customerID,
                            newFeeStartDate,
                            newFeeEndDate,
                            "01",
                            "04",
                            "05",
                            newFeeItemID,
                            TextUtils.valueOfNoNull(newPinXiangID),
                            "02",
                            "07",
                            "09",
                            "10",
                            "11",
                            "12"
                    }));
        }

        /**
         * 检查在时间段内，是否有 同客户 同费用项关键字 的费用单：同时包含同客户ID且是：(data<费用项目<p>>)
         * 存在时返回第一条费用单的TID和费用条目名称
         */
        @Nullable
        public static KeyValueEntity isHadTheSameItemInValidDateForJXPJ(String customerID, String newFeeStartDate, String newFeeEndDate, String newFeeEntryID, @Nullable String tid) {
            // Returns the TID and item name of one clashing agreement, or null when there is none.
            // LIMIT 1 has no ORDER BY, so which clash is reported is not fixed. The name comes
            // from a left join and can be null when the item row is missing. A null tid is bound
            // as an empty string for the M.TID != ?9 test.
            return DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs("SELECT DISTINCT M.TID, i.FeeItemName\n" +
                    "FROM MS174_FeeAgreement AS M\n" +
                    "         inner join TS68_FeeAgreementDtl AS D\n" +
                    "                    ON D.IsDelete = 0\n" +
                    "                        AND D.FeeAgreementID = M.TID\n" +
                    "         left join MS175_FeeItem AS i\n" +
                    "                    on i.TID = d.FeeItemID\n" +
                    "WHERE M.IsDelete = 0\n" +
                    "  AND M.TID != ?9\n" +
                    "  AND M.CustomerID = ?1\n" +
                    "  AND (\n" +
                    "        (date(substr(?2, 1, 10)) > date(substr(CASE WHEN M.FactEndDate IS NOT NULL THEN M.FactEndDate ELSE M.EndDate END, 1, 10)) OR\n" +
                    "        date(substr(?3, 1, 10)) < date(substr(M.StartDate, 1, 10)))\n" +
                    "      ) = 0\n" +
                    "  AND M.FeeStatus IN (?4, ?5, ?6, ?8)\n" +
                    "  AND (\n" +
                    "        D.FeeItemID = ?7\n" +//查找同费用条目
                    "        OR D.FeeItemID IN\n" +
                    "           (\n" +//同时互斥
                    "               select distinct MutexFeeItemID\n" +
                    "               from RS142_FeeItemMutex\n" +
                    "               where IsDelete = 0\n" +
                    "                 AND FeeItemID = ?7\n" +
                    "           )\n" +
                    "    )\n" +
                    "  LIMIT 1"
                    , new String[]{
                            customerID,
                            newFeeStartDate,
                            newFeeEndDate,
                            "01",
                            "02",
                            "03",
                            newFeeEntryID,
                            "05",
                            TextUtils.valueOfNoNull(tid),
                    }));
        }

        /**
         * 1、检查在时间段内，是否有 同客户 同费用项关键字 的费用单：同时包含同客户ID且是：(data<费用项目<p>>)
         */
        public static boolean isHadTheSameItemInValidDateForLH(String customerID, String newFeeStartDate, String newFeeEndDate, String newFeeItemID, String newLHKey, @Nullable String tid) {
            // Excludes the edited agreement only when tid is not blank, then reports whether any
            // clash remains.
            List<String> sameFeeItemFeeIDList = isHadTheSameItemInValidDateForLH_getValidIdList(customerID, newFeeStartDate, newFeeEndDate, newFeeItemID, newLHKey);
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(tid)) {
                sameFeeItemFeeIDList.remove(tid);
            }
            return sameFeeItemFeeIDList.size() > 0;
        }

        /**
         * 从db中找出符合 同费用条目 同费用标签 情况的费用单ID列表
         */
        @NonNull
        private static List<String> isHadTheSameItemInValidDateForLH_getValidIdList(String customerID, String newFeeStartDate, String newFeeEndDate, String newFeeItemID, String newLHKey) {
            // Matches overlapping agreements of the customer with the same item whose detail row
            // carries the given tag in TS155. The tag keys are compared case-insensitively through
            // lower(). FactEndDate replaces EndDate whenever it is not null.
            List<String> sameFeeItemFeeIDList = DBHelper.getStringList(DBHelper.getCursorByArgs("\n" +
                    "SELECT DISTINCT M.TID\n" +
                    "FROM MS174_FeeAgreement AS M\n" +
                    "         inner join TS68_FeeAgreementDtl AS D\n" +
                    "                    ON D.IsDelete = 0\n" +
                    "                        AND D.FeeAgreementID = M.TID\n" +
                    "         inner join TS155_FeeAgreementTagDetail t\n" +
                    "                    on t.IsDelete = 0\n" +
                    "                        and t.FeeAgreementID = m.TID\n" +
                    "                        and t.FeeAgreementDtlID = d.TID\n" +
                    "WHERE M.IsDelete = 0\n" +
                    "  AND M.CustomerID = ?1\n" +
                    "  AND (\n" +
                    "        (date(substr(?2, 1, 10)) > date(substr(CASE WHEN M.FactEndDate IS NOT NULL THEN M.FactEndDate ELSE M.EndDate END, 1, 10)) OR\n" +
                    "        date(substr(?3, 1, 10)) < date(substr(M.StartDate, 1, 10)))\n" +
                    "      ) = 0\n" +
                    "  AND M.FeeStatus IN (?4, ?5, ?6, ?9, ?10)\n" +
                    "  AND D.FeeItemID = ?7\n" +//查找同费用条目
                    "  and lower(t.FeeTagKey) = lower(?8);"
                    , new String[]{
                            customerID,
                            newFeeStartDate,
                            newFeeEndDate,
                            "01",
                            "02",
                            "03",
                            newFeeItemID,
                            newLHKey,
                            "05",
                            "08",
                    }));
            return sameFeeItemFeeIDList;
        }

        public MS175_FeeItemEntity getItemOnlyWhereById(String id) {
            // No IsDelete or IsEnabled filter, which lets the restore path above find removed
            // items.
            return getItemByArgs("SELECT * FROM " + TABLE_NAME + " WHERE TID=?1", new String[]{id});
        }

        @NonNull
        public List<MS175_FeeItemEntity> getList() {
            // Only enabled, undeleted items, ordered by item number.
            return getListByArgs("SELECT * FROM " + TABLE_NAME + " WHERE IsDelete=0 AND IsEnabled=1 ORDER BY FeeItemNumber ASC", new String[]{});
        }

        /**
         * (新)获取合法的费用条目列表 （用品项id和经销商id去获取)
         */
        @NonNull
        public List<MS175_FeeItemEntity> getList4PinXiangIdAndDealerId(String pinXiangID, String dealerID) {
            // Combines items linked to the PinXiang directly and items linked through that
            // PinXiang's dealer mapping. UNION removes duplicate item IDs. Null arguments are
            // bound as empty strings, so they match no row rather than failing.
            return getListByArgs("SELECT F.*\n" +
                            "FROM " + TABLE_NAME + " AS F\n" +
                            "         inner join\n" +
                            "     (\n" +
                            "         select rs141.FeeItemID\n" +//和品项关联的费用条目
                            "         from RS141_PinXiang_FeeItem rs141\n" +
                            "         where rs141.IsDelete = 0\n" +
                            "           and rs141.PinXiangID = ?1\n" +
                            "         union\n" +
                            "         select rs179.FeeItemID\n" +//和经销商品项关联的费用条目
                            "         from RS178_PinXiang_Dealer rs178\n" +
                            "                  inner join RS179_PinXiangDealer_FeeItem rs179\n" +
                            "                             on rs179.IsDelete = 0\n" +
                            "                                 and rs179.RS178ID = rs178.TID\n" +
                            "         where rs178.IsDelete = 0\n" +
                            "           and rs178.PinXiangID = ?1\n" +
                            "           and rs178.DealerID = ?2\n" +
                            "     ) c on c.FeeItemID = F.TID\n" +
                            "WHERE F.IsDelete = 0\n" +
                            "  AND F.IsEnabled = 1\n" +
                            "ORDER BY FeeItemKey, FeeItemNumber;",
                    new String[]{
                            TextUtils.valueOfNoNull(pinXiangID),
                            TextUtils.valueOfNoNull(dealerID)
                    });
        }

        @NonNull
        public List<MS175_FeeItemEntity> getListByCustomerId(String customerId) {
            //可见的费用条目中，最终失效日期不早于当前日期的
            String sql = "SELECT *\n" +
                    "FROM MS175_FeeItem\n" +
                    "WHERE IsDelete = 0\n" +
                    "  AND IsEnabled = 1\n" +
                    "  AND TID in (%1$s)\n" +
                    "  AND date(substr('%2$s', 1, 10)) <= date(substr(FeeItemEndDay, 1, 10))\n" +
                    "ORDER BY FeeItemNumber ASC;";
            // The array fills the numbered format slots in order: the visible-item subquery for
            // the customer, then the current DB time. Items whose end day is empty make date()
            // return NULL in SQLite, so those items are left out.
            return getList(sql, new Object[]{
                    TS122_FeeItemAmountEntity.DAO.getSelectSQL4VisibleFeeItemList(customerId, "MS175ID"),
                    VSfaInnerClock.getCurrentDateTime4DB()});
        }

        @NonNull
        public List<MS175_FeeItemEntity> getListByCustomerId4YDL(String customerId) {
            //可见的费用条目中，最终失效日期不早于当前日期且不在指定状态费用单中的
            String sql = "SELECT *\n" +
                    "FROM MS175_FeeItem\n" +
                    "WHERE IsDelete = 0\n" +
                    "  AND IsEnabled = 1\n" +
                    "  AND TID in (%1$s)\n" +
                    "  AND TID not in (%3$s)\n" +
                    "  AND date(substr('%2$s', 1, 10)) <= date(substr(FeeItemEndDay, 1, 10))\n" +
                    "ORDER BY FeeItemNumber ASC;";

            // Collects item IDs used in any undeleted agreement with the '03' status. This
            // subquery is not limited to the given customer.
            String sqlNegative = String.format("select distinct d.FeeItemID\n" +
                            "from MS174_FeeAgreement m\n" +
                            "         inner join TS68_FeeAgreementDtl d\n" +
                            "                    on d.IsDelete = 0\n" +
                            "                        and d.FeeAgreementID = m.TID\n" +
                            "where m.IsDelete = 0\n" +
                            "  and m.FeeStatus = '%1$s'",
                    "03"
            );
            // The third array entry fills %3$s with the subquery above, so the order of the
            // entries must match the slot numbers.
            return getList(sql, new Object[]{
                    TS122_FeeItemAmountEntity.DAO.getSelectSQL4VisibleFeeItemList(customerId, "MS175ID"),
                    VSfaInnerClock.getCurrentDateTime4DB(),
                    sqlNegative});
        }

        public List<MS175_FeeItemEntity> getListByFeeTagKey(String feetagkey) {
            // DISTINCT keeps an item from appearing once per matching RS128 row.
            return getListByArgs("SELECT distinct M.*\n" +
                    "FROM " + TABLE_NAME + " M\n" +
                    "         INNER JOIN RS128_FeeTag_FeeItem R\n" +
                    "                    ON R.IsDelete = 0\n" +
                    "                        AND R.FeeItemID = M.TID\n" +
                    "                        AND R.FeeTagKey = ?1\n" +
                    "WHERE M.IsDelete = 0\n" +
                    "  AND M.IsEnabled = 1\n" +
                    "ORDER BY M.FeeItemNumber ASC;", new String[]{feetagkey});
        }

        //根据ID查找未删除的条目，不管是否IsEnabled=0
        public MS175_FeeItemEntity getNoDeleteItemById(String id) {
            // Unlike getList, disabled items are returned here; deleted ones are not.
            return getItemByArgs("SELECT * FROM " + TABLE_NAME + " WHERE IsDelete=0 AND TID=?1", new String[]{id});
        }

        @NonNull
        public Map<String, MS175_FeeItemEntity> getTidAndEntityMapByFeeSpecialType(String feeSpecialType) {

            // Keys the result by the TID column, so each item appears once even if it has several
            // special-type rows.
            return getMapByArgs("TID", "SELECT distinct M.*\n" +
                    "FROM MS175_FeeItem M\n" +
                    "         INNER JOIN MS354_SpecialFeeCoinfig R\n" +
                    "                    ON R.IsDelete = 0\n" +
                    "                        AND R.FeeItemID = M.TID\n" +
                    "                        AND R.SpecialType = ?1\n" +
                    "WHERE M.IsDelete = 0\n" +
                    "  AND M.IsEnabled = 1\n" +
                    "ORDER BY M.FeeItemNumber ASC;", new String[]{TextUtils.valueOfNoNull(feeSpecialType)});
        }
    }

    public static String getPositionDescDisplayNameByKey(String key) {
        // Looks up the key in the C254 dictionary for the current language code.
        String localServerName = DBHelper.getStringByArgs("SELECT\n" +
                "\tLK.Value\n" +
                "FROM\n" +
                "\tSCM04_LesseeKey AS LK\n" +
                "WHERE\n" +
                "\tLK.CodeCategory = ?1\n" +
                "AND LK.[Key] = ?2\n" +
                "AND LK.LanguageKey = ?3", new String[]{"C254", key, VSfaConfig.getLanguageCode()});
        // When no entry exists for this language, the raw key is returned as the display name.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(localServerName))
            localServerName = key; //未定义
        return localServerName;
    }
}
