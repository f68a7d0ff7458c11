/*
 * Wraps one customer row for work-template visit lists and implements CustomerListItemMarkerInfo
 * so the row can be shown in customer lists. The row's columns live in the BaseEntity value store
 * and are read or written by column name. Most getters read one column. Some fall back to another
 * column, and some query the local database for channel, level and type text, not-visited days,
 * fee status and QuanMa binding. Distance and direction to the user are computed from LAT/LNG on
 * first use and cached until setCurrentLocation gives a new location. Static converters copy rows
 * to and from CustomerEntity and TodayVisitItemEntity, and the nested DAO runs the SQL that loads
 * these rows as lists or TID-keyed maps.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v031v.worktemplate.QuanMaManager;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemMarkerInfo;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitItemEntity;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;

public class WorkCustomerEntity extends BaseEntity implements CustomerListItemMarkerInfo {

    @Override
    public String getAddDate() {
        return getValue("AddDate");
    }

    public void setAddDate(String addDate) {
        setValue("AddDate", addDate);
    }

    @Override
    public String getAddress() {
        return getValueNoNull("Address");
    }

    public void setAddress(String address) {
        setValue("Address", address);
    }

    public String getBlockID() {
        return getValue("BlockID");
    }

    public void setBlockID(String blockID) {
        setValue("BlockID", blockID);
    }

    public String getCPRCategoryCustomerGroupID() {
        return getValue("CPRCategoryCustomerGroupID");
    }

    public void setCPRCategoryCustomerGroupID(String CPRCategoryCustomerGroupID) {
        setValue("CPRCategoryCustomerGroupID", CPRCategoryCustomerGroupID);
    }

    public String getChainStore() {
        return getValue("ChainStore");
    }

    public void setChainStore(String chainStore) {
        setValue("ChainStore", chainStore);
    }

    @Override
    public String getChannel() {
        return getValue("Channel");
    }

    public void setChannel(String channel) {
        setValue("Channel", channel);
    }

    @Override
    public String getContactor() {
        return getValueNoNull("Contactor");
    }

    public void setContactor(String contactor) {
        setValue("Contactor", contactor);
    }

    public String getContactorDuty() {
        return getValue("ContactorDuty");
    }

    public void setContactorDuty(String contactorDuty) {
        setValue("ContactorDuty", contactorDuty);
    }

    @Override
    @NonNull
    public String getContactorPhone() {
        return getValueNoNull("ContactorPhone");
    }

    public void setContactorPhone(String contactorPhone) {
        setValue("ContactorPhone", contactorPhone);
    }

    @Nullable
    public String getContactorPhoneOrTel() {
        String contactorPhone = getContactorPhone();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(contactorPhone)) {
            return getContactorTel();
        } else {
            return contactorPhone;
        }
    }

    @Override
    public String getContactorTel() {
        return getValue("ContactorTel");
    }

    public void setContactorTel(String contactorTel) {
        setValue("ContactorTel", contactorTel);
    }

    /**
     * Holds the channel text after the first lookup. A null here means "not looked up yet", so if
     * the query finds no row the lookup runs again on every call.
     */
    private String mCustomerChannelName;

    public String getCustomerChannelName() {
        if (mCustomerChannelName == null) {
            // Joins the stored customer row, matched by getCustomerID(), to its channel code text
            // in the current language. The text therefore comes from the MS07_Customer table and
            // not from this entity's own Channel value. Rows that are deleted, disabled or hidden
            // by ShowType are excluded by the join.
            mCustomerChannelName = DBHelper.getStringByArgs("SELECT\n" +
                            "\tTYPE.Value \n" +
                            "FROM\n" +
                            "\tMS07_Customer AS C\n" +
                            "\tINNER JOIN SCM05_LesseeTreeKey AS TYPE ON TYPE.IsDelete = 0 \n" +
                            "\tAND TYPE.IsEnabled = 1 \n" +
                            "\tAND (TYPE.ShowType IS NULL OR TYPE.ShowType = 1)\n" +
                            "\tAND TYPE.[KEY] = C.Channel \n" +
                            "\tAND TYPE.CodeCategory= 'C403' \n" +
                            "\tAND TYPE.LanguageKey = ?1 \n" +
                            "\tAND C.TID = ?2",
                    new String[]{VSfaConfig.getLanguageCode(), getCustomerID()});
        }
        return mCustomerChannelName;
    }

    public void setCustomerChannelName(String customerChannelName) {
        setValue("CustomerChannelName", customerChannelName);
    }

    @Override
    public String getCustomerID() {
        // Prefers the CustomerID column and falls back to TID when CustomerID is blank. This lets
        // a row loaded with only the customer's own TID still give an id, as the C.* rows in the
        // DAO do.
        String customerID = getValueNoNull("CustomerID");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(customerID)) {
            customerID = getValueNoNull("TID");
        }
        return customerID;
    }

    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }

    @Nullable
    public String getCustomerLevelKey() {
        // When the row has no level key, the full customer record is fetched by getTID() and that
        // record's CustomerLevelKey is returned, which may be null. If no record is found, the
        // blank local value is returned as it is.
        String customerLevelKey = getValue("CustomerLevelKey");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerLevelKey)) {
            BaseEntity customerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(getTID());
            if (customerEntity != null) {
                return customerEntity.getValue("CustomerLevelKey");
            }
        }
        return customerLevelKey;
    }

    public void setCustomerLevelKey(String customerLevelKey) {
        setValue("CustomerLevelKey", customerLevelKey);
    }

    @Override
    public String getCustomerName() {
        return getValueNoNull("CustomerName");
    }

    public void setCustomerName(String customerName) {
        setValue("CustomerName", customerName);
    }

    @Override
    public String getCustomerNumber() {
        return getValueNoNull("CustomerNumber");
    }

    public void setCustomerNumber(String customerNumber) {
        setValue("CustomerNumber", customerNumber);
    }

    @Override
    public String getCustomerTypeKey() {
        return getValue("CustomerTypeKey");
    }

    public void setCustomerTypeKey(String customerTypeKey) {
        setValue("CustomerTypeKey", customerTypeKey);
    }

    public String getCustormerCategoryKey() {
        return getValue("CustormerCategoryKey");
    }

    public void setCustormerCategoryKey(String custormerCategoryKey) {
        setValue("CustormerCategoryKey", custormerCategoryKey);
    }

    public String getCustormerImage() {
        return getValue("CustormerImage");
    }

    public void setCustormerImage(String custormerImage) {
        setValue("CustormerImage", custormerImage);
    }

    @Override
    @NonNull
    public List<String> getDealerIdLowerCaseList() {
        return CustomerEntity.CustomerDao.getDealerIdLowerCaseList(this);
    }

    /**
     * The value -1 means the distance is not computed or cannot be computed. For currentDirection,
     * null means not computed yet, while "" means it was computed but no location or coordinates
     * were available.
     */
    private double currentDistance = -1;
    private String currentDirection = null;

    /**
     * The result is cached in currentDirection, including "" when the location or coordinates are
     * missing, until setCurrentLocation clears it.
     */
    @NonNull
    public String getDirection() {
        if (currentDirection != null) {
            return currentDirection;
        }
        // A direction needs the user's location and both customer coordinates. Without them the
        // empty result is cached, so later calls return "" at once until setCurrentLocation clears
        // it.
        if (currentUserLocatoin == null
                || TextUtils.isEmptyOrOnlyWhiteSpace(getLAT())
                || TextUtils.isEmptyOrOnlyWhiteSpace(getLNG())) {
            currentDirection = "";
            return currentDirection;
        }
        // The longitude is passed first and the latitude second. A null result means the
        // coordinate texts could not form a location.
        LocationEx location = LocationUtils.newLocation(getLNG(), getLAT());
        if (null == location) {
            currentDirection = "";
            return currentDirection;
        }
        currentDirection = LocationUtils.getDirection(currentUserLocatoin, location);
        return currentDirection;
    }

    /**
     * Uses the same -1 value for "not computed" and "unavailable". So when coordinates or the user
     * location are missing, nothing is cached and every call checks the inputs again. A real
     * distance, once computed or supplied through setCurrentDistance, is returned as is until
     * setCurrentLocation resets it.
     */
    public double getDistance() {
        if (currentDistance != -1) {
            return currentDistance;
        }
        if (currentUserLocatoin == null
                || TextUtils.isEmptyOrOnlyWhiteSpace(getLAT())
                || TextUtils.isEmptyOrOnlyWhiteSpace(getLNG())) {
            currentDistance = -1;
            return currentDistance;
        }
        LocationEx location = LocationUtils.newLocation(getLNG(), getLAT());
        if (null == location) {
            currentDistance = -1;
            return currentDistance;
        }
        // The distance is measured from the customer's location to the user's location with
        // LocationEx.distanceTo, and it is cached in currentDistance.
        currentDistance = location.distanceTo(currentUserLocatoin);
        return currentDistance;
    }

    /**
     * F11 is a plain field and not a column in the value store. The converters below copy only
     * getValues() and named columns, so F11 does not carry over to the converted entity.
     */
    public String getF11() {
        return F11;
    }

    public void setF11(String f11) {
        F11 = f11;
    }

    public String getFax() {
        return getValueNoNull("Fax");
    }

    public void setFax(String fax) {
        setValue("Fax", fax);
    }

    @Override
    public int getFeeExecuteCheckCount() {
        return Utils.obj2int(getValue("FeeExecuteCheckCount"));
    }

    /**
     * Always returns false, whatever owner org id is passed.
     */
    @Deprecated
    @Override
    public boolean isTheOwnerRemoteMode(final String customerOwnerOrgId) {
        return false;
    }

    /**
     * Reads the IsAsset column, and isAsset treats only the exact text "1" as true.
     */
    public String getHadAsset() {
        return getValueNoNull("IsAsset");
    }

    public String getIsAbleToTakeOver() {
        return getValue("IsAbleToTakeOver");
    }

    public String getIsCurrentOrg() {
        return getValue("IsCurrentOrg");
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getIsEnabled() {
        return getValue("IsEnabled");
    }

    public void setIsEnabled(String isEnabled) {
        setValue("IsEnabled", isEnabled);
    }

    public String getIsMyCustomer() {
        return getValue("IsMyCustomer");
    }

    public String getLAT() {
        return getValueNoNull("LAT");
    }

    public void setLAT(String lat) {
        setValue("LAT", lat);
    }

    public String getLNG() {
        return getValueNoNull("LNG");
    }

    public void setLNG(String lng) {
        setValue("LNG", lng);
    }

    @Nullable
    public String getLastVisitTime() {
        return getValue("StartDateTime");
    }

    @Nullable
    public CharSequence getLastVisitTimeOnlyHHmm() {
        // Extracts the HH:mm part around the first colon. For "08:05:30" the colon is at index 2,
        // so substring(0, 5) gives "08:05". For "9:05" the colon is at index 1, so 1 - 2 < 0 and
        // null is returned. The method needs two characters before the colon and two after it.
        String lastVisitTime = getLastVisitTime();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(lastVisitTime)) {
            return null;
        }
        int minuteIndex = lastVisitTime.indexOf(':');
        if (minuteIndex - 2 >= 0 && minuteIndex + 3 <= lastVisitTime.length()) {
            return lastVisitTime.substring(minuteIndex - 2, minuteIndex + 3);
        }
        return null;
    }

    private String mLevelName;

    /**
     * Cached the same way as the channel name, where null means not looked up. The code category
     * is chosen by CustormerCategoryKey: 'C206' for '02', and 'C218' for '01', '03' or '04'. Any
     * other category key, or a deleted customer row, matches nothing and gives null.
     */
    public String getLevelName() {
        if (mLevelName == null) {
            mLevelName = DBHelper.getStringByArgs("SELECT LK.Value\n" +
                            "FROM MS07_Customer AS C\n" +
                            "         INNER JOIN SCM04_LesseeKey AS LK\n" +
                            "                    ON LK.IsDelete = 0\n" +
                            "                        AND LK.IsEnabled = 1\n" +
                            "                        AND ((LK.CodeCategory = 'C206' AND C.CustormerCategoryKey = '02')\n" +
                            "                            OR (LK.CodeCategory = 'C218' AND C.CustormerCategoryKey in ('01', '03', '04')))\n" +
                            "                        AND (LK.ShowType IS NULL OR LK.ShowType = 1)\n" +
                            "                        AND LK.[KEY] = C.CustomerLevelKey\n" +
                            "                        AND LK.LanguageKey = ?1\n" +
                            "WHERE C.IsDelete = 0\n" +
                            "  AND C.TID = ?2",
                    new String[]{VSfaConfig.getLanguageCode(), getCustomerID()});
        }
        return mLevelName;
    }

    public String getMaxScore() {
        return getValueNoNull("MaxScore");
    }

    public void setMaxScore(String maxScore) {
        setValue("MaxScore", maxScore);
    }

    @Nullable
    @Override
    public String getNotVisitDayCount() {
        // Combines two sources, and -1 marks a source with no value. Non-numeric entity text also
        // becomes -1 through the obj2int default. For example, with a count of 5 from MS218 and 12
        // from the entity, the result is "5". With -1 and 12 it is "12", and with -1 and -1 it is
        // null.
        int unVisitCount = MS218_CustomerVisitDateTimeEntity.DAO.getUnVisitCount(getTID());
        int notVisitDayCountFromEntity = Utils.obj2int(getNotVisitDayCountFromEntity(), -1);
        if (unVisitCount == -1 && notVisitDayCountFromEntity == -1) {
            return null;
        }
        if (unVisitCount == -1) {
            return String.valueOf(notVisitDayCountFromEntity);
        } else if (notVisitDayCountFromEntity == -1) {
            return String.valueOf(unVisitCount);
        } else {
            return String.valueOf(Math.min(unVisitCount, notVisitDayCountFromEntity));
        }
    }

    /**
     * Uses the stored NotVisitDayCount when it is present. Otherwise it counts whole days since
     * AddDate by integer division of the millisecond difference. For example, 36 hours is
     * 129,600,000 ms, which gives 1.5 days truncated to 1. A blank AddDate gives null. An AddDate
     * that cannot be parsed is logged with the customer name and also gives null.
     */
    private String getNotVisitDayCountFromEntity() {
        String notVisitDayCount = getValue("NotVisitDayCount");
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(notVisitDayCount)) {
            return notVisitDayCount;
        }
        try {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getAddDate())) {
                return null;
            }
            Calendar startDateTimeCal = VSfaInnerClock.parseDBDateTimeAsCalendar(getAddDate());
            long diffInMinutes = (VSfaInnerClock.getCurrentCalendar().getTimeInMillis()
                    - startDateTimeCal.getTimeInMillis()) / 1000/*秒*/ / 60/*分*/ / 60/*小时*/ / 24/*天*/;
            return String.valueOf((int) diffInMinutes);
        } catch (ParseException e) {
            LogEx.w("getNotVisitDayCount", getCustomerName(), "NotVisitDayCount=", notVisitDayCount, "getAddDate=", getAddDate());
            return null;
        }
    }

    public String getOrgName() {
        return getValueNoNull("OrgName");
    }

    public String getPaymentType() {
        return getValue("PaymentType");
    }

    public void setPaymentType(String paymentType) {
        setValue("PaymentType", paymentType);
    }

    public String getPriceCustomerGroupID() {
        return getValue("PriceCustomerGroupID");
    }

    public void setPriceCustomerGroupID(String priceCustomerGroupID) {
        setValue("PriceCustomerGroupID", priceCustomerGroupID);
    }


    public String getProductCustomerGroupID() {
        return getValue("ProductCustomerGroupID");
    }

    public void setProductCustomerGroupID(String productCustomerGroupID) {
        setValue("ProductCustomerGroupID", productCustomerGroupID);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }

    public void setRemark(String remark) {
        setValue("Remark", remark);
    }

    public String getRouteID() {
        return getValue("RouteID");
    }

    public void setRouteID(String routeID) {
        setValue("RouteID", routeID);
    }

    public String getRoutePlanID() {
        return getValue("RoutePlanID");
    }

    public void setRoutePlanID(String routePlanID) {
        setValue("RoutePlanID", routePlanID);
    }

    public String getStateRegionID() {
        return getValue("StateRegionID");
    }

    public void setStateRegionID(String stateRegionID) {
        setValue("StateRegionID", stateRegionID);
    }

    public String getStateRegionName() {
        // Without a region id no lookup is made. Otherwise the name comes from the state region
        // tree by that id.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getStateRegionID())) {
            return null;
        }
        return StateRegionTreeEntityV2.Dao.getStateRegionName(getStateRegionID());
    }

    public String getStatusKey() {
        return getValue("StatusKey");
    }

    public void setStatusKey(String statusKey) {
        setValue("StatusKey", statusKey);
    }

    @NonNull
    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tid) {
        setValue("TID", tid);
    }

    public String getTargetScore() {
        return getValueNoNull("TargetScore");
    }

    public void setTargetScore(String targetScore) {
        setValue("TargetScore", targetScore);
    }

    public String getTenDayVisitCount() {
        return getValue("TenDayVisitCount");
    }

    public void setTenDayVisitCount(String tenDayVisitCount) {
        setValue("TenDayVisitCount", tenDayVisitCount);
    }

    private String mTypeName;

    /**
     * Resolves the customer type text in the same way as getLevelName, but uses 'C205' for
     * category '02' and 'C217' for '01', '03' or '04'. LIMIT 1 keeps only one row when several
     * match. The result is cached in mTypeName, where null again means not looked up.
     */
    public String getTypeName() {
        if (mTypeName == null) {
            mTypeName = DBHelper.getStringByArgs("SELECT TYPE.Value\n" +
                            "FROM MS07_Customer AS C\n" +
                            "INNER JOIN SCM04_LesseeKey AS TYPE\n" +
                            "   ON TYPE.IsDelete = 0\n" +
                            "  AND TYPE.IsEnabled = 1\n" +
                            "  AND TYPE.[KEY] = C.CustomerTypeKey\n" +
                            "  AND (TYPE.ShowType IS NULL OR TYPE.ShowType = 1)\n" +
                            "  AND ((TYPE.CodeCategory = 'C205' AND C.CustormerCategoryKey = '02')\n" +
                            "    OR (TYPE.CodeCategory = 'C217' AND C.CustormerCategoryKey in ('01', '03', '04')))\n" +
                            "  AND TYPE.LanguageKey = ?1\n" +
                            "WHERE C.IsDelete = 0\n" +
                            "  AND C.TID = ?2\n" +
                            "LIMIT 1;",
                    new String[]{VSfaConfig.getLanguageCode(), getCustomerID()});
        }
        return mTypeName;
    }

    public String getVisitCustomerGroupID() {
        return getValue("VisitTypeCustomerGroupID");
    }

    public void setVisitCustomerGroupID(String visitCustomerGroupID) {
        setValue("VisitTypeCustomerGroupID", visitCustomerGroupID);
    }

    /**
     * Parses the VisitStatus column and returns -1 when it is missing or not a number. Otherwise
     * the value is compared with the VISIT_STATU_CODE constants below. The delivery queries in the
     * DAO select the literal 4 as VisitStatus.
     */
    public int getVisitStatusCode() {
        return Utils.obj2int(getVisitStatusCodeString(), -1);
    }

    public String getVisitStatusCodeString() {
        return getValue("VisitStatus");
    }

    public void setVisitStatusCodeString(String visitStatusCodeString) {
        setValue("VisitStatus", visitStatusCodeString);
    }

    public String getWorkCustomerGroupID() {
        return getValue("WorkCustomerGroupID");
    }

    public void setWorkCustomerGroupID(String workCustomerGroupID) {
        setValue("WorkCustomerGroupID", workCustomerGroupID);
    }

    public boolean isAsset() {
        return "1".equals(getHadAsset());
    }

    /**
     * The OR short-circuits, so QuanMaManager is consulted by TID only when the row's IsBindQuanMa
     * column is not "1".
     */
    public boolean isBindQuanMa() {
        return "1".equals(getValue("IsBindQuanMa"))
                || QuanMaManager.isBinded(getTID())
                ;
    }

    @Override
    public boolean isFee() {
        // The fee agreement lookup by customer id runs only when the IsFeeCustomer column is not
        // "1".
        return "1".equals(getValueNoNull("IsFeeCustomer"))
                || MS174_FeeAgreementEntity.DAO.isHadValidFee(getCustomerID())
                ;
    }

    public boolean isJMLYPShuiZhiFa() {
        // The stored F15 value is lower-cased before the comparison, so stored text in any letter
        // case matches the fixed lower-case id.
        return "57d86507-0bee-46f1-9c11-288f7664c5e2".equals(getValueNoNull("F15").toLowerCase()); //F15字段标识,如果 等于 57d86507-0bee-46f1-9c11-288f7664c5e2 表示为水质法
    }

    private String F11;

    @Nullable
    private LocationEx currentUserLocatoin;

    @Nullable
    public LocationEx getCurrentUserLocatoin() {
        return currentUserLocatoin;
    }

    public boolean isOutLine() {
        // Reads IsOutLine and falls back to the lower-case isOutLine key. That lower-case key is
        // the one setIsOutLine writes and getPlannedDeliveryCustomerListUnVisitV5 selects. A
        // missing or non-numeric value defaults to 1 and so reports true, while the V5 delivery
        // rows carry 0 and report false.
        String isOutLineStringValue = getValue("IsOutLine");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(isOutLineStringValue)){
            isOutLineStringValue = getValue("isOutLine");
        }
        return Utils.obj2int(isOutLineStringValue, 1) == 1;
    }

    /**
     * Stores a distance without computing it, and getDistance returns any value other than -1 as
     * it is. Because setCurrentLocation resets the distance, this setter must be called after
     * setCurrentLocation, as the converters do.
     */
    public void setCurrentDistance(double currentDistance) {
        this.currentDistance = currentDistance;
    }

    /**
     * Resetting the distance to -1 and the direction to null makes the next getDistance and
     * getDirection recompute against the new location.
     */
    public void setCurrentLocation(LocationEx currentUserLocatoin) {
        this.currentUserLocatoin = currentUserLocatoin;
        this.currentDistance = -1;
        this.currentDirection = null;
    }

    public void setCustomerLevelName(String customerLevelName) {
        setValue("CustomerLevelName", customerLevelName);
    }

    public void setCustomerTypeName(String customerTypeName) {
        setValue("CustomerTypeName", customerTypeName);
    }

    public void setIsOutLine(String isOutLine) {
        setValue("isOutLine", isOutLine);
    }

    /**
     * Holds the DAO through a SoftReference, so the DAO can be reclaimed under memory pressure.
     * DAO() then builds a new one with the application context.
     */
    private static SoftReference<DAO> mDAOSoftReference;

    public static DAO DAO() {
        DAO dao = mDAOSoftReference == null ? null : mDAOSoftReference.get();
        if (dao == null) {
            dao = new DAO(VSfaApplication.getInstance());
            mDAOSoftReference = new SoftReference<>(dao);
        }
        return dao;
    }

    /**
     * Visit status codes compared with getVisitStatusCode(). The delivery queries in the DAO
     * produce code 4 directly.
     */
    public static final int VISIT_STATU_CODE_01_拜访中 = 1;
    public static final int VISIT_STATU_CODE_02_未拜访 = 2;
    public static final int VISIT_STATU_CODE_03_已拜访 = 3;
    public static final int VISIT_STATU_CODE_04_待配送 = 4;
    public static final int VISIT_STATU_CODE_05_已配送 = 5;
    /**
     * Holds the CustomerEntity this row was built from, or the one
     * changeWorkCustomer2CustomerEntity built, so repeated conversions return the same object.
     * Being transient, it is not serialized. Changes made to this entity after the conversion are
     * not copied into the cached object.
     */
    private transient CustomerEntity CopyFromCustomerEntity;

    @NonNull
    public static List<CustomerEntity> change2CustomerEntityList(final List<WorkCustomerEntity> todayVisitItemEntityList) {
        // Builds one CustomerEntity for each input in the same order. Each comes from
        // changeWorkCustomer2CustomerEntity, so a row built from a CustomerEntity returns that
        // original object.
        List<CustomerEntity> customerEntityList = new ArrayList<CustomerEntity>(todayVisitItemEntityList.size());
        for (WorkCustomerEntity todayVisitItemEntity : todayVisitItemEntityList) {
            customerEntityList.add(todayVisitItemEntity.changeWorkCustomer2CustomerEntity());
        }
        return customerEntityList;
    }

    public static WorkCustomerEntity changeCustomer2WorkCustomerEntity(CustomerEntity customerEntity) {
        WorkCustomerEntity workCustomerEntity = new WorkCustomerEntity();
        // The location is set before the distance because setCurrentLocation resets the cached
        // distance. In the other order the copied distance would be lost.
        workCustomerEntity.setCurrentLocation(customerEntity.getCurrentLocation());
        workCustomerEntity.setCurrentDistance(customerEntity.getDistance());
        workCustomerEntity.setValues(customerEntity.getValues());
        // CustomerID is set after setValues, so the source's TID overrides any CustomerID entry in
        // the copied values.
        workCustomerEntity.setCustomerID(customerEntity.getTID());
        workCustomerEntity.CopyFromCustomerEntity = customerEntity;
        return workCustomerEntity;
    }

    @NonNull
    public static WorkCustomerEntity changeCustomer2WorkCustomerEntity(TodayVisitItemEntity todayVisitItemEntity) {
        WorkCustomerEntity workCustomerEntity;
        workCustomerEntity = new WorkCustomerEntity();
        // The location is set first and the copied distance second, for the same reason as in the
        // CustomerEntity overload.
        workCustomerEntity.setCurrentLocation(todayVisitItemEntity.getCurrentUserLocatoin());
        workCustomerEntity.setCurrentDistance(todayVisitItemEntity.getDistance());
        workCustomerEntity.setValues(todayVisitItemEntity.getValues());
        // The named setters run after setValues, so the values returned by the source's getters
        // win over same-named entries in the copied map.
        workCustomerEntity.setCustomerID(todayVisitItemEntity.getCustomerID());
        workCustomerEntity.setCustomerName(todayVisitItemEntity.getCustomerName());
        workCustomerEntity.setCustomerNumber(todayVisitItemEntity.getCustomerNumber());
        workCustomerEntity.setLAT(todayVisitItemEntity.getLAT());
        workCustomerEntity.setLNG(todayVisitItemEntity.getLNG());
        workCustomerEntity.setAddress(todayVisitItemEntity.getAddress());
        workCustomerEntity.setPaymentType(todayVisitItemEntity.getPaymentType());
        workCustomerEntity.setContactor(todayVisitItemEntity.getContactor());
        workCustomerEntity.setProductCustomerGroupID(todayVisitItemEntity.getProductCustomerGroupID());
        return workCustomerEntity;
    }

    @NonNull
    public static TodayVisitItemEntity changeWorkCustomerEntity2TodayVisitItemEntity(WorkCustomerEntity customerEntity) {
        TodayVisitItemEntity todayVisitItemEntity = new TodayVisitItemEntity();
        todayVisitItemEntity.setCurrentLocation(customerEntity.getCurrentUserLocatoin());
        // Calling getDistance() here may compute and cache the distance on the source when it has
        // a location and coordinates but no distance yet.
        todayVisitItemEntity.setCurrentDistance(customerEntity.getDistance());
        todayVisitItemEntity.setValues(customerEntity.getValues());
        todayVisitItemEntity.setCustomerID(customerEntity.getCustomerID());
        todayVisitItemEntity.setCustomerName(customerEntity.getCustomerName());
        todayVisitItemEntity.setCustomerNumber(customerEntity.getCustomerNumber());
        todayVisitItemEntity.setLAT(customerEntity.getLAT());
        todayVisitItemEntity.setLNG(customerEntity.getLNG());
        todayVisitItemEntity.setAddress(customerEntity.getAddress());
        todayVisitItemEntity.setPaymentType(customerEntity.getPaymentType());
        todayVisitItemEntity.setContactor(customerEntity.getContactor());
        todayVisitItemEntity.setProductCustomerGroupID(customerEntity.getProductCustomerGroupID());
        return todayVisitItemEntity;
    }

    /**
     * Returns the cached conversion when there is one. Otherwise it builds a CustomerEntity from
     * the current location, distance and values, with TID taken from getCustomerID(), and caches
     * it for later calls.
     */
    public CustomerEntity changeWorkCustomer2CustomerEntity() {
        if (CopyFromCustomerEntity != null) {
            return CopyFromCustomerEntity;
        }
        CustomerEntity customerEntity = new CustomerEntity();
        customerEntity.setCurrentLocation(getCurrentUserLocatoin());
        // The distance is set after the location because setCurrentLocation resets any distance
        // already set.
        customerEntity.setCurrentDistance(getDistance());
        customerEntity.setValues(getValues());
        customerEntity.setTID(getCustomerID());
        CopyFromCustomerEntity = customerEntity;
        return CopyFromCustomerEntity;
    }

    /**
     * Wraps the queries that load rows of this type. The list methods pass their arguments as an
     * array in the order the SQL receives them, and several of them add the current DB date-time
     * as one of those arguments.
     */
    public static class DAO extends BaseEntityDao<WorkCustomerEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * 按门店类别(CustormerCategoryKey)取全部门店,类别为空时取全部
         */
        public List<WorkCustomerEntity> getCurrentAccountCustomerList(String custormerCategoryKey) {
            return super.getListByArgs(R.string.sql_get_all_customer, custormerCategoryKey);
        }

        public static int getCustomerListCountByRouteId(String paramRouteId) {
            // Converts the single text value that the count query returns into an int with
            // obj2int.
            return Utils.obj2int(DBHelper.getStringByArgs(R.string.sql_get_customer_list_count_by_route_id, new String[]{paramRouteId}));
        }

        public static int getPlannedCustomerListCount() {
            // Counts the planned customers, using the current DB date-time as the only argument.
            return Utils.obj2int(DBHelper.getStringByArgs(R.string.sql_get_planned_customer_list_count, new String[]{VSfaInnerClock.getCurrentDateTime4DB()}));
        }

        public List<WorkCustomerEntity> getCustomerList4BuFang(@NonNull String paramCustomerCategoryKey, @Nullable String paramRouteId) {
            // Passes the current DB date-time, the category key and the route id, in that order.
            // The route id may be null.
            return getListByArgs(R.string.sql_get_customer_list_4_bufang, new String[]{VSfaInnerClock.getCurrentDateTime4DB(), paramCustomerCategoryKey, paramRouteId});
        }

        public List<WorkCustomerEntity> getCustomerListByRouteIdUnVisit(String paramRouteId, String templateTID, String customerGroupID, String routePlanID) {
            // Passes the route id, template id, current DB date-time, customer group id and route
            // plan id, in that order.
            return super.getListByArgs(R.string.sql_get_customer_list_by_route_id_unvisit_200923
                    , new String[]{paramRouteId, templateTID, VSfaInnerClock.getCurrentDateTime4DB(), customerGroupID, routePlanID});
        }


        public List<WorkCustomerEntity> getCustomerListDetailByRouteId(final String paramRouteId) {
            return getListByArgs(R.string.get_routeInfo_in_lineinfo_200923, new String[]{paramRouteId});
        }

        @NonNull
        public Map<String, WorkCustomerEntity> getCustomerListOfNeedDeliver(final String currentCustomerCategoryKey) {
            // Only the category keys "" and "02" are queried, and any other key gets an empty map.
            // A null key also returns an empty map, because neither equals() call matches null, so
            // the SQL's ISNULL branch is never reached from here.
            if (!"".equals(currentCustomerCategoryKey)
                    && !"02".equals(currentCustomerCategoryKey)
            ) {
                return new HashMap<>();
            }
            // Selects the customers that have a delivery order in status '03' linked to a delivery
            // task, and adds the MS170 visit and score columns through a LEFT JOIN. A customer
            // with no MS170 row still appears, with those columns null. Every row gets VisitStatus
            // 4, and DISTINCT collapses the repeats a customer with several orders would produce.
            String sql = "SELECT distinct C.*,\n" +
                    "                MS170.TswkVisitCount,\n" +
                    "                MS170.TenDayVisitCount,\n" +
                    "                MS170.MaxScore,\n" +
                    "                MS170.TargetScore,\n" +
                    "                4 as VisitStatus\n" +
                    "FROM MS07_Customer AS C\n" +
                    "         INNER JOIN MS92_DeliveryOrder AS MS92\n" +
                    "                    ON MS92.IsDelete = 0\n" +
                    "                        AND MS92.CustomerID = C.TID\n" +
                    "         INNER JOIN MS93_DeliveryOrderStatus AS MS93\n" +
                    "                    ON MS93.IsDelete = 0\n" +
                    "                        AND MS93.DeliveryOrderID = MS92.TID\n" +
                    "                        AND MS93.OrderStatusKey = '03'\n" +
                    "         INNER JOIN RS49_DeliveryTask_DeliveryOrder AS RS49\n" +
                    "                    ON RS49.IsDelete = 0\n" +
                    "                        AND RS49.DeliveryOrderID = MS92.TID\n" +
                    "         LEFT JOIN MS170_CustomerDim AS MS170\n" +
                    "                   ON MS170.IsDelete = 0\n" +
                    "                       AND MS170.CustomerID = C.TID\n" +
                    "WHERE C.IsDelete = 0\n" +
                    "  AND C.IsEnabled = 1\n" +
                    "  AND (?1 == '' OR ?1 ISNULL OR C.CustormerCategoryKey = ?1);";
            // The result is keyed by each row's TID column.
            return super.getMapByArgs("TID"
                    , sql
                    , new String[]{currentCustomerCategoryKey});
        }

        public Map<String, WorkCustomerEntity> getCustomerListOfNeedDeliverV5(final String currentCustomerCategoryKey) {
            // Applies the same category gate as getCustomerListOfNeedDeliver, including the empty
            // map for null.
            if (!"".equals(currentCustomerCategoryKey)
                    && !"02".equals(currentCustomerCategoryKey)
            ) {
                return new HashMap<>();
            }
            // Differs from getCustomerListOfNeedDeliver only in its source: customers come from
            // MS166 delivery notes in status '03' instead of delivery orders and tasks.
            String sql = "SELECT distinct C.*,\n" +
                    "                MS170.TswkVisitCount,\n" +
                    "                MS170.TenDayVisitCount,\n" +
                    "                MS170.MaxScore,\n" +
                    "                MS170.TargetScore,\n" +
                    "                4 as VisitStatus\n" +
                    "FROM MS07_Customer AS C\n" +
                    "         INNER JOIN MS166_DeliveryNote AS M\n" +
                    "                    ON M.IsDelete = 0\n" +
                    "                        AND M.CustomerID = C.TID\n" +
                    "                        AND M.StatusKey='03'\n" +
                    "         LEFT JOIN MS170_CustomerDim AS MS170\n" +
                    "                   ON MS170.IsDelete = 0\n" +
                    "                       AND MS170.CustomerID = C.TID\n" +
                    "WHERE C.IsDelete = 0\n" +
                    "  AND C.IsEnabled = 1\n" +
                    "  AND (?1 == '' OR ?1 ISNULL OR C.CustormerCategoryKey = ?1);";
            return super.getMapByArgs("TID", sql, new String[]{currentCustomerCategoryKey});
        }


        public List<WorkCustomerEntity> getPlannedCustomerListUnVisit(String routeID, String templateTID, String customerGroupID) {
            // Passes the route id, current DB date-time, template id and customer group id, in
            // that order.
            return super.getListByArgs(R.string.sql_get_planned_customer_list_unvisit,
                    new String[]{routeID, VSfaInnerClock.getCurrentDateTime4DB(), templateTID, customerGroupID});
        }

        /**
         * @param routeID 未使用
         */
        public List<WorkCustomerEntity> getPlannedDeliveryCustomerListUnVisit(String routeID, String templateTID) {
            // Only templateTID is sent to the query.
            return super.getListByArgs(R.string.sql_get_planned_delivery_customer_list_unvisit,
                    new String[]{templateTID});
        }

        public List<WorkCustomerEntity> getPlannedDeliveryCustomerListUnVisitV5(String visitTemplateID) {
            // Returns category '02' customers that have an MS166 delivery note in status '03'.
            // Each row carries VisitStatus 4 and isOutLine 0. Rows whose customer TID equals the
            // passed visitTemplateID, bound to ?1, are left out.
            String sql = "SELECT DISTINCT C.*,\n" +
                    "                MS170.TswkVisitCount,\n" +
                    "                MS170.TenDayVisitCount,\n" +
                    "                MS170.MaxScore,\n" +
                    "                MS170.TargetScore,\n" +
                    "                4 AS VisitStatus,\n" +
                    "                0 AS isOutLine\n" +
                    "FROM MS166_DeliveryNote AS M\n" +
                    "         INNER JOIN MS07_Customer AS C\n" +
                    "                    ON C.IsDelete = 0\n" +
                    "                        AND C.IsEnabled = 1\n" +
                    "                        AND C.CustormerCategoryKey = '02'\n" +
                    "                        AND C.TID = M.CustomerID\n" +
                    "                        AND C.TID != ?1\n" +
                    "         LEFT JOIN MS170_CustomerDim AS MS170\n" +
                    "                   ON MS170.IsDelete = 0\n" +
                    "                       AND MS170.CustomerID = C.TID\n" +
                    "WHERE M.IsDelete = 0  AND M.StatusKey='03' ";
            return super.getListByArgs(sql, new String[]{visitTemplateID});
        }

        public List<WorkCustomerEntity> getVisitedCustomerList(String visiTemplateID) {
            // Passes the current DB date-time first and then the template id.
            return super.getListByArgs(R.string.sql_get_visited_customer_by_templateID,
                    new String[]{VSfaInnerClock.getCurrentDateTime4DB()
                            , visiTemplateID});
        }


        public WorkCustomerEntity getVisitingCustomer(String visitTemplateID) {
            // Returns only the first row when the query matches several, and null when it matches
            // none.
            List<WorkCustomerEntity> list = getListByArgs(R.string.sql_get_customer_visiting, new String[]{visitTemplateID});
            if (list.size() > 0) {
                return list.get(0);
            } else {
                return null;
            }
        }
    }

}
