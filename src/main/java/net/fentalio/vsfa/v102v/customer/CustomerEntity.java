/*
 * Wraps one row of the customer table as a column map: most accessors read or write a named column
 * through BaseEntity's getValue/setValue, while some derived values fall back to other tables,
 * in-memory caches or the current clock. Display names for channel, type and level are fetched
 * once by SQL on first use and held in fields on the instance. Distance and direction to the user
 * are computed from the LAT/LNG columns against a location given through setCurrentLocation, which
 * clears both cached results so the next call recomputes. The nested CustomerDao resolves a
 * customer by TID through in-memory sources before the local database, builds dealer lists from a
 * DealerList column or a query, and stores several results in caches cleared on full init sync.
 * Both save overloads clear the customer list item display cache before writing.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;
import net.fentalio.vsfa.v031v.worktemplate.QuanMaManager;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitingCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS218_CustomerVisitDateTimeEntity;
import net.fentalio.vsfa.v031v.worktemplate.type05.InterfaceDownCustomer4WorkType05;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemDisplayConfig;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemMarkerInfo;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v120v.asset.MS184_AssetEntity;

/**
 * Besides the column values kept through setValue, instances carry plain Java fields (user
 * location, cached distance and direction, cached display names, owner list, last visit time) that
 * getValue does not read, so a column with the same name and one of these fields are separate
 * values.
 */
public class CustomerEntity extends BaseEntity   implements NameComparator.INameComparator, CustomerListItemMarkerInfo{
    public static final String TABLE_NAME = "MS07_Customer";
    /**
     * Null until setCurrentLocation is called; while null, getDistance yields -1 and getDirection
     * yields an empty string.
     */
    private LocationEx currentUserLocatoin;
    /**
     * -1 means either not computed yet or not computable; getDistance recomputes on every call
     * while the value is -1, so a customer without coordinates is re-checked each time.
     */
    private double currentDistance = -1;
    /**
     * Null means not computed yet; an empty string means computed but no coordinates or no
     * parsable location, and getDirection keeps returning it until setCurrentLocation resets the
     * field.
     */
    private String currentDirection = null;
    /**
     * Held in a field, not the column map, so getF11 does not see a value stored under the key F11
     * through setValue.
     */
    private String F11;
    /**
     * Account IDs of the people in charge, filled from a JSON string array by setPersonInCharge
     * and checked by isTheOwnerRemoteMode; being public, it can also be assigned directly.
     */
    public String[] PersonInCharge;
    /**
     * Optional name used for sorting; while null, getName4Comparator falls back to the customer
     * name.
     */
    private String mName4Comparator;
    /**
     * Caches for getTypeName and getLevelName; null means not yet queried, and if the lookup
     * itself gives null the query runs again on the next call.
     */
    private String mTypeName;
    private String mLevelName;
    /**
     * Kept in a field rather than the column map; null when no last visit time has been set.
     */
    @Nullable
    private String LastVisitTime;

    /**
     * Cache for getCustomerChannelName; setCustomerChannelName writes a column, not this field, so
     * it does not change what getCustomerChannelName returns.
     */
    private String mCustomerChannelName;

    public String getAccuracy() {
        return getValue("Accuracy");
    }

    public void setAccuracy(String withAccuracy) {
        setValue("Accuracy", withAccuracy);
    }

    public String getAddAcountID() {
        // getValueNoNull is the call behind the @NonNull getters such as getTID and
        // getContactorPhone, so this result can be compared without a null check.
        return getValueNoNull("AddAcountID");
    }

    public void setAddAcountID(String withAddAcountID) {
        setValue("AddAcountID", withAddAcountID);
    }

    @Override
    public String getAddDate() {
        // AddDate also feeds getNotVisitDayCountFromEntity, which parses it with VSfaInnerClock's
        // database date format when the NotVisitDayCount column is blank.
        return getValue("AddDate");
    }

    public void setAddDate(String withAddDate) {
        setValue("AddDate", withAddDate);
    }

    public String getAddPersonID() {
        return getValueNoNull("AddPersonID");
    }

    public void setAddPersonID(String withAddPersonID) {
        setValue("AddPersonID", withAddPersonID);
    }

    public String getAddPersonName() {
        return getValueNoNull("AddPersonName");
    }

    public void setAddPersonName(String withAddPersonName) {
        setValue("AddPersonName", withAddPersonName);
    }

    @Override
    public String getAddress() {
        return getValueNoNull("Address");
    }

    public void setAddress(String withAddress) {
        setValue("Address", withAddress);
    }

    public String getBlockID() {
        return getValue("BlockID");
    }

    public void setBlockID(String withBlockID) {
        setValue("BlockID", withBlockID);
    }

    public String getCPRCategoryCustomerGroupID() {
        return getValue("CPRCategoryCustomerGroupID");
    }

    public void setCPRCategoryCustomerGroupID(String withCPRCustomerGroupID) {
        setValue("CPRCategoryCustomerGroupID", withCPRCustomerGroupID);
    }

    public String getChainStore() {
        return getValue("ChainStore");
    }

    public void setChainStore(String withChainStore) {
        setValue("ChainStore", withChainStore);
    }

    @Override
    public String getChannel() {
        // Returns the channel key stored on the row, not its display name; getCustomerChannelName
        // resolves the name for the current language.
        return getValue("Channel");
    }

    //设置渠道，取值为C403字典中的某一个key
    public void setChannel(String withChannel) {
        setValue("Channel", withChannel);
    }

    /**
     * 获取客户所属消费场景
     */
    public String getConsumeScene(){
        return getValueNoNull("ConsumeScene");
    }

    /**
     * 获取联系人信息
     */
    @Override
    public String getContactor(){
        return getValueNoNull("Contactor");
    }

    public void setContactor(String withContactor){
        setValue("Contactor", withContactor);
    }

    public String getContactorDuty() {
        return getValue("ContactorDuty");
    }
    public void setContactorDuty(String withContactorDuty) {
        setValue("ContactorDuty", withContactorDuty);
    }

    /**
     * 获取手机号码
     */
    @Override
    @NonNull
    public String getContactorPhone() {
        return getValueNoNull("ContactorPhone");
    }
    public void setContactorPhone(String withContactorPhone) {
        setValue("ContactorPhone", withContactorPhone);
    }
    /**
     * 优先获取手机号码（其次才是座机号）
     */
    @Nullable
    public String getContactorPhoneOrTel() {
        // A mobile number made only of spaces counts as missing, so for phone "  " the landline
        // column is returned instead, which may itself be null.
        String phone = getContactorPhone();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(phone)) {
            return getContactorTel();
        }
        return phone;
    }
    /**
     * 获取座机号码
     */
    @Override
    public String getContactorTel() {
        return getValue("ContactorTel");
    }
    public void setContactorTel(String withContactorTel) {
        setValue("ContactorTel", withContactorTel);
    }

    @Nullable
    public LocationEx getCurrentLocation() {
        // Null until setCurrentLocation is called with a non-null value.
        return currentUserLocatoin;
    }

    /**
     * Resetting to -1 and null makes the next getDistance and getDirection recompute against the new location.
     */
    public void setCurrentLocation(LocationEx currentLocation) {
        // Passing null is allowed and also resets both caches, after which getDistance returns -1
        // and getDirection returns an empty string.
        this.currentUserLocatoin = currentLocation;
        currentDistance = -1;
        currentDirection = null;
    }

    /**
     * 获取数据库入库时间
     */
    public String getCustomerAddDate(){
        return getValueNoNull("CustomerAddDate");
    }
    public void setCustomerAddDate(String customerAddDate) {
        setValue("CustomerAddDate", customerAddDate);
    }

    public String getCustomerChannelName(){
        if(mCustomerChannelName == null){
            // Joins this row (matched by TID) to the enabled, non-deleted C403 entries of
            // SCM05_LesseeTreeKey for the current language whose ShowType is null or 1; the name
            // is then kept for the life of this instance, so a later language change does not
            // refresh it.
            mCustomerChannelName  = DBHelper.getStringByArgs("SELECT\n" +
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
                    new String[]{VSfaConfig.getLanguageCode(),this.getTID()});
        }
        return mCustomerChannelName;
    }
    public void setCustomerChannelName(String customerChannelName) {
        setValue("CustomerChannelName", customerChannelName);
    }

    @Override
    public String getCustomerID() {
        // When the CustomerID column is blank the TID is used, e.g. a row holding only TID "abc"
        // reports "abc" as its customer ID.
        String customerID = getValueNoNull("CustomerID");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(customerID)) {
            customerID = getValueNoNull("TID");
        }
        return customerID;
    }

    @Nullable
    public String getCustomerLevelKey(){
        // The column is read first; only a blank key triggers a lookup of a fuller entity for the
        // same TID, whose column is read directly through getValue to avoid recursing into this
        // method.
        String key = getValue("CustomerLevelKey");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(key)) {
            // This lookup can reach the local database and logs a warning with a stack trace when
            // nothing is found, in which case the blank or null key read above is returned
            // unchanged.
            @Nullable CustomerEntity customerEntity = CustomerDao.getLocalOrRemoteCustomerEntityByTid(getTID());
            if (customerEntity!=null) {
                key = customerEntity.getValue("CustomerLevelKey");
            }
        }
        return key;
    }
    public void setCustomerLevelKey(String customerLevelKey) {
        setValue("CustomerLevelKey", customerLevelKey);
    }

    @Override
    public String getCustomerName() {
        return getValueNoNull("CustomerName");
    }

    public void setCustomerName(String withCustomerName) {
        setValue("CustomerName", withCustomerName);
    }
    /**
     * 客户性质
     */
    @NonNull
    public String getCustomerNatureType(){
        return getValueNoNull("CustomerNatureType");
    }

    @Override
    public String getCustomerNumber() {
        return getValueNoNull("CustomerNumber");
    }
    public void setCustomerNumber(String withCustomerNumber) {
        setValue("CustomerNumber", withCustomerNumber);
    }

    @Override
    public String getCustomerTypeKey() {
        return getValue("CustomerTypeKey");
    }
    public void setCustomerTypeKey(String withCustomerTypeKey) {
        setValue("CustomerTypeKey", withCustomerTypeKey);
    }

    public String getCustormerCategoryKey() {
        return getValue("CustormerCategoryKey");
    }
    public void setCustormerCategoryKey(String withCustormerCategoryKey) {
        setValue("CustormerCategoryKey", withCustormerCategoryKey);
    }

    public String getCustormerImage() {
        return getValue("CustormerImage");
    }
    public void setCustormerImage(String withCustormerImage) {
        setValue("CustormerImage", withCustormerImage);
    }

    @NonNull
    public List<KeyValueEntity> getDealerIdAndNameList() {
        // Delegates to the DAO, which caches the list per customer ID until the full-sync cache is
        // cleared.
        return CustomerDao.getDealerIdAndNameList(this);
    }

    @Override
    public List<String> getDealerIdLowerCaseList() {
        return CustomerDao.getDealerIdLowerCaseList(this);
    }

    @NonNull
    public String getDirection() {
        // Once computed, the direction is returned on every later call until a new location, including an empty result.
        // Only a non-null value here skips the computation.
        if(currentDirection != null){
            return currentDirection;
        }
        if(currentUserLocatoin == null || TextUtils.isEmptyOrOnlyWhiteSpace(getLAT()) || TextUtils.isEmptyOrOnlyWhiteSpace(getLNG())){
            currentDirection = "";
            return currentDirection;
        }
        // LNG is passed before LAT, the same order getDistance uses; a null result means the
        // stored strings did not yield a location.
        LocationEx newLocation = LocationUtils.newLocation(getLNG(),getLAT());
        if(newLocation == null){
            currentDirection = "";
            return currentDirection;
        }
        // The computed direction is stored so later calls return it without recomputing until
        // setCurrentLocation is called again.
        currentDirection = LocationUtils.getDirection(currentUserLocatoin,newLocation);
        return currentDirection;
    }

    public double getDistance() {
        // -1 doubles as the "not computed" marker, so setCurrentDistance(-1) forces a
        // recomputation on the next call.
        if(currentDistance == -1) {
            if (currentUserLocatoin == null || TextUtils.isEmptyOrOnlyWhiteSpace(getLAT()) || TextUtils.isEmptyOrOnlyWhiteSpace(getLNG())) {
                currentDistance = -1;
                return currentDistance;
            }
            LocationEx newLocation = LocationUtils.newLocation(getLNG(), getLAT());
            if (newLocation == null) {
                currentDistance = -1;
                return currentDistance;
            }
            // Distance from the customer's stored point to the user's location, cached in
            // currentDistance for later calls.
            currentDistance = newLocation.distanceTo(currentUserLocatoin);
        }
        return currentDistance;
    }

    public String getF11() {
        return F11;
    }
    public void setF11(String f11) {
        F11 = f11;
    }

    public String getFax() {
        return getValueNoNull("Fax");
    }
    public void setFax(String withFax) {
        setValue("Fax", withFax);
    }

    /**
     * 获取FeeExecuteCheckCount, 并转换为Int值
     */
    @Override
    public int getFeeExecuteCheckCount() {
        // Converted by Utils.obj2int without an explicit default, unlike getVisitStatusCode, which
        // passes -1 for unreadable values.
        return Utils.obj2int(getValue("FeeExecuteCheckCount"));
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

    public void setIsDelete(String withIsDelete) {
        setValue("IsDelete", withIsDelete);
    }

    public String getIsEnabled() {
        return getValue("IsEnabled");
    }

    public void setIsEnabled(String withIsEnabled) {
        setValue("IsEnabled", withIsEnabled);
    }

    public String getIsMyCustomer() {
        return getValue("IsMyCustomer");
    }

    public String getLAT() {
        // A blank LAT or LNG makes both getDistance and getDirection report no value.
        return getValueNoNull("LAT");
    }

    public void setLAT(String withLAT) {
        setValue("LAT", withLAT);
    }

    public String getLNG() {
        return getValueNoNull("LNG");
    }

    public void setLNG(String withLNG) {
        setValue("LNG", withLNG);
    }

    /**
     * 最后有效得分(为空时从数据库中获取)
     */
    public String getLastValidScore() {
        // A non-blank column value wins; otherwise the score is read from the MS170 customer
        // dimension table on every call, with no caching here.
        String value = getValueNoNull("LastValidScore");
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(value)){
            return value;
        }
        return MS170_CustomerDimEntity.DAO.getLastValidScoreFromDB(this.getTID());
    }

    @Nullable
    public String getLastVisitTime() {
        return LastVisitTime;
    }

    public void setLastVisitTime(@Nullable String lastVisitTime) {
        LastVisitTime = lastVisitTime;
    }

    public String getLevelName(){
        if(mLevelName  == null){
            // The level dictionary depends on the customer category: C206 for category '02', C218
            // for '01', '03' and '04'; e.g. category '03' with level key 'x' looks up the C218
            // entry keyed 'x' in the current language, and any other category matches nothing.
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
                    "  AND C.TID = ?2", new String[]{VSfaConfig.getLanguageCode(), this.getTID()});
        }
        return mLevelName;
    }

    /**
     * 最大条码数（为空时从MS170_CustomerDim中获取）
     */
    public String getMaxCodeCount() {
        // Read with getValue, then, when blank, from the MS170 row for this TID; a missing MS170
        // row yields an empty string.
        String value = getValue("MaxCodeCount");
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(value)){
            return value;
        }
        MS170_CustomerDimEntity entity = new MS170_CustomerDimEntity.DAO().getItem(this.getTID());
        if (entity == null) {
            return "";
        }
        return entity.getMaxCodeCount();
    }

    /**
     * 最大得分(为空时从数据库中获取)
     */
    public String getMaxScore() {
        // Same fallback pattern as getLastValidScore: a non-blank column wins, otherwise the MS170
        // table is queried on each call.
        String value = getValueNoNull("MaxScore");
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(value)){
            return value;
        }else {
            return MS170_CustomerDimEntity.DAO.getMaxScoreFromDB(this.getTID());
        }
    }

    public void setMaxScore(String maxScore) {
        setValue("MaxScore", maxScore);
    }

    @Override
    @NonNull
    public String getName4Comparator() {
        // Falls back to the customer name wrapped in valueOfNoNull, which keeps the @NonNull
        // contract even when no comparator name was set.
        return this.mName4Comparator == null ? TextUtils.valueOfNoNull(getCustomerName()) : mName4Comparator;
    }

    @Override
    public void setName4Comparator(@NonNull String name) {
        mName4Comparator = name;
    }

    /**
     * 未拜访天数
     *
     * 两个来源都有值时取最小值，-1表示无值，都无值时返回null
     */
    @Override
    @Nullable
    public String getNotVisitDayCount() {
        // Example: MS218 reports 3 and the entity reports 10, so "3" is returned; MS218 reports -1
        // and the entity "7", so "7"; both -1 gives null.
        int UnVisitCount = MS218_CustomerVisitDateTimeEntity.DAO.getUnVisitCount(getTID());
        // obj2int with default -1 also covers a null from getNotVisitDayCountFromEntity, so an
        // unparsable or missing add date counts as "no value".
        int entityVisitDayCount = Utils.obj2int(getNotVisitDayCountFromEntity(), -1);
        if(UnVisitCount == -1 && entityVisitDayCount ==-1){
            return null;
        }
        if(UnVisitCount != -1 && entityVisitDayCount != -1){
            return String.valueOf(Math.min(UnVisitCount, entityVisitDayCount));
        }else if(UnVisitCount != -1){
            return String.valueOf(UnVisitCount);
        }else if(entityVisitDayCount != -1){
            return String.valueOf(entityVisitDayCount);
        }

        return null;
    }

    private String getNotVisitDayCountFromEntity() {
        // A stored NotVisitDayCount takes priority; only when it is blank is the count derived
        // from AddDate.
        String value = getValue("NotVisitDayCount");
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(value)){
            return value;
        }
        try {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(getAddDate())){
                return null;
            }
            // Days are the millisecond difference to the inner clock's current time divided down
            // and truncated, e.g. an AddDate 36 hours ago gives 129600000 ms, which becomes 1 day.
            Calendar c = VSfaInnerClock.parseDBDateTimeAsCalendar(getAddDate());
            return String.valueOf((int)((VSfaInnerClock.getCurrentCalendar().getTimeInMillis() - c.getTimeInMillis()) / 1000 / 60 / 60 / 24));
        } catch (ParseException e) {
            // A parse failure is logged with the customer name and both inputs, then null is
            // returned, which getNotVisitDayCount treats as -1.
            LogEx.w("MS07_Customer", "getNotVisitDayCount", getCustomerName(),"NotVisitDayCount=", value,"getAddDate=", getAddDate());
        }
        return null;
    }

    //包含字段
    //OrgID
    //OrgName
    public String getOrgID() {
        // OrgID and OrgName are filled by the RS08 and MS03 joins in
        // CustomerDao.getCustomerDetail; rows loaded by other queries may lack them and then read
        // as empty.
        return getValueNoNull("OrgID");
    }
    public String getOrgName() {
        return getValueNoNull("OrgName");
    }

    /**
     * 获取支付方式
     */
    public String getPaymentType(){
        return getValue("PaymentType");
    }
    /**
     * 设置客户支付方式类别
     */
    public void setPaymentType(String paymentType) {
        setValue("PaymentType", paymentType);
    }

    @NonNull
    public String getPrevCodeCount() {
        return getValueNoNull("PrevCodeCount");
    }

    public void setPrevCodeCount(String prevCodeCount) {
        setValue("PrevCodeCount", prevCodeCount);
    }

    public String getPriceCustomerGroupID() {
        return getValue("PriceCustomerGroupID");
    }
    public void setPriceCustomerGroupID(String withPriceCustomerGroupID) {
        setValue("PriceCustomerGroupID", withPriceCustomerGroupID);
    }

    public String getProductCustomerGroupID() {
        return getValue("ProductCustomerGroupID");
    }
    public void setProductCustomerGroupID(String withCustomerGroupID) {
        setValue("ProductCustomerGroupID", withCustomerGroupID);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }
    public void setRemark(String withRemark) {
        setValue("Remark", withRemark);
    }

    public String getRouteID() {
        return getValue("RouteID");
    }
    public void setRouteID(String withRouteID) {
        setValue("RouteID", withRouteID);
    }

    public String getRouteName() {
        return getValueNoNull("RouteName");
    }

    /**
     * 获取路线计划ID
     */
    public String getRoutePlanID() {
        return getValue("RoutePlanID");
    }
    public void setRoutePlanID(String RoutePlanID){
        setValue("RoutePlanID",RoutePlanID);
    }

    public String getStateRegionID() {
        return getValue("StateRegionID");
    }
    public void setStateRegionID(String withStateRegionID) {
        setValue("StateRegionID", withStateRegionID);
    }

    public String getStateRegionName(){
        // A blank region ID returns null without querying the region tree.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getStateRegionID())){
            return null;
        }
        return StateRegionTreeEntityV2.Dao.getStateRegionName(this.getStateRegionID());
    }

    public String getStatusKey() {
        return getValue("StatusKey");
    }
    public void setStatusKey(String withStatusKey) {
        setValue("StatusKey", withStatusKey);
    }

    @NonNull
    public String getTID() {
        // The TID is the key used by the DAO lookups and the derived getters in this class (names,
        // scores, asset and fee checks).
        return getValueNoNull("TID");
    }

    public void setTID(String withTID) {
        setValue("TID", withTID);
    }

    /**
    * 获取目标得分
    */
    public String getTargetScore() {
        return getValueNoNull("TargetScore");
    }
    public void setTargetScore(String targetScore) {
        setValue("TargetScore",targetScore);
    }
    public String getTenDayVisitCount() {
        return getValue("TenDayVisitCount");
    }
    public void setTenDayVisitCount(String withTenDayVisitCount) {
        setValue("TenDayVisitCount", withTenDayVisitCount);
    }

    public String getTypeName() {
        if(mTypeName  == null){
            // Mirrors getLevelName with the type dictionaries: C205 for category '02', C217 for
            // '01', '03' and '04', limited to one row.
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
                    "LIMIT 1;", new String[]{VSfaConfig.getLanguageCode(), this.getTID()});
        }
        return mTypeName;
    }

    public String getVisitCustomerGroupID() {
        // The backing column is VisitTypeCustomerGroupID, not VisitCustomerGroupID, so queries
        // filling this entity must use that column name.
        return getValue("VisitTypeCustomerGroupID");
    }
    public void setVisitCustomerGroupID(String withVisitCustomerGroupID) {
        setValue("VisitTypeCustomerGroupID", withVisitCustomerGroupID);
    }

    /**
     * 拜访状态码(无效时为-1)
     */
    public int getVisitStatusCode() {
        // Returns -1 when VisitStatus is missing or not numeric, e.g. a blank column gives -1.
        return Utils.obj2int(getVisitStatusCodeString(),-1);
    }
    public String getVisitStatusCodeString() {
        return getValue("VisitStatus");
    }
    public void setVisitStatusCodeString(String withVisitStatus) {
        setValue("VisitStatus", withVisitStatus);
    }

    public String getWorkCustomerGroupID() {
        return getValue("WorkCustomerGroupID");
    }
    public void setWorkCustomerGroupID(String withWorkTemplate) {
        setValue("WorkCustomerGroupID", withWorkTemplate);
    }

    /**
     * 是否允许激活
     */
    public boolean isAllowActivate() {
        // Only the exact string "1" counts; values such as "true" or " 1" read as false.
        return "1".equals(getValue("IsAllowActivate"));
    }

    /**
     * 是否为已出资产
     */
    public boolean isAsset() {
        // The column flag is checked first and, thanks to short-circuit evaluation, the asset
        // table is queried only when the flag is not "1".
        return "1".equals(getValueNoNull("IsAsset")) || MS184_AssetEntity.DAO.isHadAsset(this.getTID());
    }

    /**
     * 是否绑定券码
     */
    public boolean isBindQuanMa() {
        // Same order as isAsset: the stored flag first, then the QuanMa binding check by TID only
        // when the flag is not "1".
        return "1".equals(getValue("IsBindQuanMa")) || QuanMaManager.isBinded(this.getTID());
    }

    /**
     * 是否为已出费用
     */
    @Override
    public boolean isFee() {
        // The stored IsFeeCustomer flag wins; otherwise the fee agreement table is asked whether a
        // valid agreement exists for this TID.
        return "1".equals(getValueNoNull("IsFeeCustomer")) || MS174_FeeAgreementEntity.DAO.isHadValidFee(this.getTID());
    }

    /**
     * IsHasStore是否为1(默认为1)
     */
    public boolean isHasStore() {
        String value = getValue("IsHasStore");
        // A missing or blank value takes the default 1 and so reads as true; only a value
        // converting to something other than 1, such as "0", gives false.
        return Utils.obj2int(value,1) == 1;
    }

    /**
     * F15是否等于固定的标识
     */
    public boolean isJMLYPShuiZhiFa() {
        // F15 is lower-cased before the comparison so an upper-case stored identifier also
        // matches; the call relies on getValueNoNull returning a string to call toLowerCase on.
        return "57d86507-0bee-46f1-9c11-288f7664c5e2".equals(getValueNoNull("F15").toLowerCase());
    }

    /**
     * 是否为经销商
     */
    public boolean isJXS() {
        // Delegates to the category-key check, so '01', '03' and '04' are the categories treated
        // as dealers.
        return CustomerDao.isJXSByCustormerCategoryKey(getCustormerCategoryKey());
    }

    /**
     * 是否脱机 (isOutLine='1'时 表示脱机，'0'表示在线)
     */
    public boolean isOutLine(){
        String outLine = getValue("IsOutLine");
        // Reads "IsOutLine" first and falls back to the lower-case "isOutLine" key written by
        // setIsOutLine; when both are blank the default 1 makes the customer offline, e.g.
        // IsOutLine "" and isOutLine "0" gives online.
        int intValue = Utils.obj2int(TextUtils.isEmptyOrOnlyWhiteSpace(outLine) ? getValue("isOutLine") : outLine,1);// 离线状态默认就是脱机
        return intValue==1;
    }

    /**
     * PersonInCharge包含该账号时为负责人；无负责人列表时仅"无"匹配
     */
    @Override
    public boolean isTheOwnerRemoteMode(String accountId) {
        // Matching uses String.equals, so it is case-sensitive; e.g. PersonInCharge ["a","b"] with
        // accountId "a" is true, "A" is false, and with a null or empty array only the literal "无"
        // returns true.
        if(PersonInCharge != null && PersonInCharge.length > 0) {
            return (Arrays.asList(PersonInCharge).contains(accountId));
        }else{
            return "无".equals(accountId);
        }
    }

    /**
     * 负责人账号列表(离线客户表中以JSON字符串数组保存)
     */
    public void setPersonInCharge(String personInChargeJson) {
        // Expects a JSON string array such as ["id1","id2"]; the parsed array replaces any earlier
        // owner list.
        PersonInCharge = JsonUtils.fromJson(personInChargeJson, String[].class);
    }

    public void setCreatePlatform(String type) {
        setValue("CreatePlatform",type);
    }

    public void setCurrentDistance(double distance){
        // Overrides the cached distance directly; setting -1 makes getDistance recompute from the
        // coordinates.
        currentDistance = distance;
    }

    public void setCustomerLevelName(String customerLevelName) {
        setValue("CustomerLevelName", customerLevelName);
    }

    public void setCustomerStatus(String customerStatus) {
        setValue("CustomerStatus", customerStatus);
    }

    public void setCustomerTypeName(String customerTypeName) {
        setValue("CustomerTypeName", customerTypeName);
    }

    public void setIsOutLine(String isOutLine) {
        // Written under the lower-case key, which isOutLine reads only when "IsOutLine" is blank.
        setValue("isOutLine",isOutLine);
    }

    public void setIsUpload(String isSccessUpload) {
        setValue("IsUpload",isSccessUpload);
    }

    public void setSaleStatus(String saleStatus) {
        setValue("SaleStatus",saleStatus);
    }

    /**
     * Data access for the customer table: static helpers for lookups shared across screens,
     * instance methods for list queries through BaseEntityDao2.
     */
    public static class CustomerDao extends BaseEntityDao2<CustomerEntity> {

        public CustomerDao(Context context) {
            super(context);
        }

        @NonNull
        public static Map<String/*key*/, String/*name*/> getAllDealerAsMap(){
            // Cached under the method name in the full-sync cache; the stored object is cast back
            // unchecked, so the cache entry must only ever hold a String map.
            if(WhenFullInitSyncThenAutoClearCache.containsKey("getAllDealerAsMap")){
                return (Map<String, String>) WhenFullInitSyncThenAutoClearCache.get("getAllDealerAsMap");
            }
            // The map is built from the same SQL resource as the KeyValueEntity list below but
            // cached under its own key, and put's result is what callers receive.
            return WhenFullInitSyncThenAutoClearCache.put("getAllDealerAsMap", DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_all_dealer_customer_category)));
        }

        @NonNull
        public static List<KeyValueEntity> getAllDealerKeyValueEntityList(){
            // Cached separately from getAllDealerAsMap even though both run the same SQL, so each
            // is filled on its own first call.
            if(WhenFullInitSyncThenAutoClearCache.containsKey("getAllDealerKeyValueEntityList")){
                return (List<KeyValueEntity>) WhenFullInitSyncThenAutoClearCache.get("getAllDealerKeyValueEntityList");
            }
            return WhenFullInitSyncThenAutoClearCache.put("getAllDealerKeyValueEntityList", DBHelper.getKeyValueEntityList(DBHelper.getCursor(R.string.sql_get_all_dealer_customer_category)));
        }

        @NonNull
        public static List<KeyValueEntity> getAllDealerKeyValueEntityListWithRs37(String customerId){
            // Not cached: each call queries the dealers linked to the customer through RS37,
            // limited to enabled dealer categories and sorted by name; a null customerId is bound
            // as an empty string.
            List<KeyValueEntity> list = DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs("SELECT DISTINCT C.TID,\n" +
                    "       C.CustomerName\n" +
                    "FROM MS07_Customer C\n" +
                    "         INNER JOIN RS37_Dealer_Cus R\n" +
                    "                    ON R.IsDelete = 0\n" +
                    "                        AND R.DealerID = C.TID\n" +
                    "                        AND R.CusID = ?1\n" +
                    "WHERE C.IsDelete = 0\n" +
                    "  and C.IsEnabled = 1\n" +
                    "  and C.CustormerCategoryKey in ('01', '03', '04')\n" +
                    "ORDER BY C.CustomerName", new String[]{TextUtils.valueOfNoNull(customerId)}));
            // Logs the count and the full list as JSON on every call.
            LogEx.i("获取到门店所属经销商数量=", list.size(),JsonUtils.toJson(list));

            return list;
        }

        //连锁店
        public static Map<String, String> getChainStore() {
            // C404 entries are read through SCM05's cache-first lookup, the same source
            // getChainStoreNameByKey uses.
            return SCM05_LesseeTreeKey.getKeyValuesCacheFirst("C404");
        }
        public static String getChainStoreNameByKey(String key) {
            return SCM05_LesseeTreeKey.getValueByKeyCacheFirst("C404",key);
        }

        public static Map<String, String> getChannel() {
            return SCM05_LesseeTreeKey.getKeyValuesCacheFirst("C403");
        }

        @Nullable
        public static KeyValueEntity getChannelKeyAndNameByCustomerId(@Nullable String customerId) {
            CustomerEntity customerEntity = getLocalOrRemoteCustomerEntityByTid(customerId);
            // When no entity is found, the channel key is read straight from the table; the name
            // is then resolved from SCM05 for the current language and dictionary C403.
            String key = customerEntity == null ? DBHelper.getStringByArgs("select Channel from MS07_Customer where TID = ?1", new String[]{customerId}) : customerEntity.getChannel();
            return DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs(R.string.sql_get_key_value_scm05_v210429,new String[]{VSfaConfig.getLanguageCode(),"C403",TextUtils.valueOfNoNull(key)}));
        }

        @Nullable
        public static String getChannelKeyByCustomerId(String customerId) {
            final KeyValueEntity keyValueEntity = getChannelKeyAndNameByCustomerId(customerId);
            // Returns null when no channel entry exists, otherwise only the key of the resolved
            // pair.
            return keyValueEntity == null ? null : keyValueEntity.getKey();
        }

        public static String getChannelNameByKey(String key) {
            return SCM05_LesseeTreeKey.getValueByKeyCacheFirst("C403",key);
        }

        /**
         * 租户级Key(客户类型、客户等级等)对应的名称
         */
        public String getkeyValueBykey(String key) {
            // Matches on Key alone, with no category or language filter, and null becomes an empty
            // string before binding.
            return DBHelper.getStringByArgs("SELECT Value FROM SCM04_LesseeKey WHERE IsDelete = 0 AND [Key] = ?1", new String[]{TextUtils.valueOfNoNull(key)});
        }

        /**
         * 渠道或连锁的名称(先按渠道找,找不到再按连锁找)
         */
        public String getChannelAndChainStoreNameByKey(String key) {
            // Example: a key found in C403 returns its channel name; a key with an empty channel
            // name is looked up again in C404.
            String name = getChannelNameByKey(key);
            return TextUtils.isEmpty(name) ? getChainStoreNameByKey(key) : name;
        }

        /**
         * 经销商名称(按经销商的客户主键)
         */
        public String getCustomerDearName(String dealerId) {
            return DBHelper.getStringByArgs("SELECT CustomerName FROM MS07_Customer WHERE TID = ?1", new String[]{TextUtils.valueOfNoNull(dealerId)});
        }

        /**
         * 客户所属经销商名称
         */
        public String getCustomerDealer(String customerID) {
            // Instance wrapper over the static getCustomerDealerName with the same argument.
            return getCustomerDealerName(customerID);
        }

        //经销商名
        public static String getCustomerDealerName(String customerID) {
            return DBHelper.getStringByArgs(R.string.sql_get_customer_dear_name, new String[]{customerID});
        }

        @NonNull
        public static List<String> getCustomerDealerNameList(String customerID) {
            return  DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_dealer_name_by_customer_id, customerID));
        }

        public static @NonNull
        String getCustomerLevelKey(String customerID){
            // The level key is taken from the table first; only when blank is the entity lookup
            // used, and the result is always non-null, an empty string when neither source has it.
            String customerLevelKey = TextUtils.valueOfNoNull(DBHelper.getStringByArgs("select distinct CustomerLevelKey from MS07_Customer where IsDelete = 0 AND TID = ?1", new String[]{TextUtils.valueOfNoNull(customerID)}));
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(customerLevelKey)) {
                return customerLevelKey;
            }
            CustomerEntity customerEntity = CustomerDao.getLocalOrRemoteCustomerEntityByTid(customerID);
            if(customerEntity != null){
                // The entity getter may itself fall back to another lookup when its own column is
                // blank.
                customerLevelKey = TextUtils.valueOfNoNull(customerEntity.getCustomerLevelKey());
            }else{
                customerLevelKey = "";
            }
            return customerLevelKey;
        }

        //客户级别
        public static Map<String, String> getCustomerLevels() {
            return SCM04_LesseeKey.getKeyValues("C206");
        }

        //客户类型
        public static Map<String, String> getCustomerType() {
            return SCM04_LesseeKey.getKeyValues("C205");
        }

        public static @NonNull
        List<KeyValueEntity> getDealerIdAndNameList(CustomerListItemMarkerInfo customerEntity){
            // One cache entry per customer ID, so two entities with the same ID share the same
            // list object.
            String cacheKey = "getDealerIdAndNameList."+customerEntity.getCustomerID();
            List<KeyValueEntity> list = (List<KeyValueEntity>) WhenFullInitSyncThenAutoClearCache.get(cacheKey);
            if(list!=null){
                return list;
            }
            List<String> dealerIdList = new ArrayList<>();

            list = new ArrayList<>();
            // DealerList holds comma-separated "TID@Name" pairs, e.g. "a1@Shop A,B2@Shop B" gives
            // two pairs and the ID list ["a1","b2"]; an entry like "x" or "a@b@c" does not split
            // into two parts and is skipped with a warning.
            String dealerTIDWithNameListString = customerEntity.getValue("DealerList");
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(dealerTIDWithNameListString)){
                String[] tidNamePairList = TextUtils.fastSplit(',',dealerTIDWithNameListString);
                for(String tidWithName:tidNamePairList){
                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(tidWithName)) {
                        String[] tidNamePair = TextUtils.fastSplit('@', tidWithName);
                        if (tidNamePair.length != 2) {
                            LogEx.w("getDealerIdAndNameList", "TID@CustomerName格式不正确=", tidWithName, tidNamePair);
                            continue;
                        }
                        list.add(new KeyValueEntity(tidNamePair[0], tidNamePair[1]));
                        dealerIdList.add(TextUtils.valueOfNoNull(tidNamePair[0]).toLowerCase());
                    }
                }
            }

            // The database is queried only when DealerList yielded no valid pair. The lower-case
            // ID list is filled from whichever source supplied the pairs.
            if(list.isEmpty()) {
                // The query result supplies both the key/name pairs and, below, the lower-case
                // IDs.
                list = DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(R.string.sql_get_dealer_id_and_name_by_customer_id, customerEntity.getCustomerID()));
                for(KeyValueEntity dealer : list){
                    dealerIdList.add(TextUtils.valueOfNoNull(dealer.getKey()).toLowerCase());
                }
            }

            // The lower-case ID list is cached under its own key before the main list;
            // getDealerIdLowerCaseList depends on this method having run first, and empty results
            // are cached too.
            WhenFullInitSyncThenAutoClearCache.put("getDealerIdLowerCaseList."+customerEntity.getCustomerID(), dealerIdList);
            return WhenFullInitSyncThenAutoClearCache.put(cacheKey, list);
        }

        /**
         * 经销商Id全变为小写
         */
        public static @NonNull
        List<String> getDealerIdLowerCaseList(CustomerListItemMarkerInfo customerEntity){
            // Calling getDealerIdAndNameList first makes sure the lower-case list is in the cache;
            // an empty dealer list returns an immutable empty list.
            if(getDealerIdAndNameList(customerEntity).isEmpty()){
                return Collections.emptyList();
            }else{
                List<String> dealerIdList = (List<String>) WhenFullInitSyncThenAutoClearCache.get("getDealerIdLowerCaseList."+customerEntity.getCustomerID());
                return dealerIdList == null ? Collections.emptyList() : dealerIdList;
            }
        }
        //经销商等级
        public static Map<String, String> getDealerLevels() {
            return SCM04_LesseeKey.getKeyValues("C218");
        }

        public static Map<String, String> getDealerType() {return SCM04_LesseeKey.getKeyValues("C217");}

        @Nullable
        public static String getLocalOrRemoteCustomerAddressByTid(String customerId){
            CustomerEntity customerEntity = getLocalOrRemoteCustomerEntityByTid(customerId);
            return customerEntity == null ? null : customerEntity.getAddress();
        }

        /**
         * 获取客户对象, 注意: 若该客户数据不在缓存中, 本地数据库中也不存在，此时该函数返回null
         */
        @Nullable
        public static CustomerEntity getLocalOrRemoteCustomerEntityByTid(String TID) {
            // Blank IDs return null without any lookup, and the ID is lower-cased with Locale.ROOT
            // before every source is asked.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(TID)) {
                return null;
            }
            TID = TID.toLowerCase(Locale.ROOT);
            // Sources are tried in order: the customer being visited, downloaded customers,
            // downloaded customers for work type 05, then the local database; the first non-null
            // result wins.
            final CustomerEntity cachedEntity = WorkStepVisitingCustomerState.getVisitingCustomerEntityById(TID);
            if (cachedEntity != null) {
                return cachedEntity;
            }
            CustomerEntity customerEntity2 = InterfaceDownCustomer.getFromDownCustomerEntity(TID);
            if (customerEntity2 != null)
                return customerEntity2;

            customerEntity2 = InterfaceDownCustomer4WorkType05.getFromDownCustomerEntity(TID);
            if (customerEntity2 != null)
                return customerEntity2;

            // The local database is read only when the customer is assigned to the current account
            // or is a dealer.
            if(CustomerDao.isBelowCurrentUser(TID)){
                customerEntity2 = new CustomerDao(VSfaApplication.getInstance()).getCustomerDetail(TID);
                if (customerEntity2 != null)
                    return customerEntity2;
            }
            // Reaching here logs a warning and a stack trace on each call before returning null.
            LogEx.w("意外外情况", "getLocalOrRemoteCustomerEntityByTid", "按照设计会调用此函数的理应都是先从客户相关入口再进来的,那么不应该出现找不到对应的Entity的情况", "CustomerId=", TID);
            LogEx.printStackTrace();
            return null;
        }

        public static String getProductCustomerGroupdIdFinal(String customerId, String productCustomerGroupId) {
            // An explicit group ID wins; otherwise the customer's group of type '02' is queried
            // through the main views on each call, and a blank customer ID yields an empty string.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productCustomerGroupId)){
                return productCustomerGroupId;
            }

            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(customerId)) {
                return  DBHelper.getStringByArgs("SELECT MS08.TID\n" +
                        "FROM MS08_CustomerGroup_MAIN_VIEW AS MS08\n" +
                        "         INNER JOIN RS09_Customer_CustomerGroup_MAIN_VIEW AS RS09\n" +
                        "                    ON RS09.IsDelete = 0\n" +
                        "                        AND RS09.CustomerID = ?1\n" +
                        "                        AND RS09.CustomerGroupID = MS08.TID\n" +
                        "where MS08.IsDelete = 0\n" +
                        "  AND (MS08.IsEnabled = 1 OR MS08.IsEnabled IS NULL)\n" +
                        "  AND MS08.GroupTypeKey = '02'", new String[]{customerId});
            }
            return "";
    }

        public static String getProductPriceCustomerGroupdIdFinal(String customerId, String productPriceCustomerGroupId) {
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productPriceCustomerGroupId)) {
                return productPriceCustomerGroupId;
            }
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(customerId)) {
                // Results are cached per customer ID in the full-sync cache, including an empty or
                // null query result.
                if (WhenFullInitSyncThenAutoClearCacheByCustomerId.containsKey(customerId, "getProductPriceCustomerGroupdIdFinal")) {
                    return (String) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerId, "getProductPriceCustomerGroupdIdFinal");
                }
                // ?1 is the server type and ?2 the customer ID, matching the order of the argument
                // array; only groups of type '03' for that server type match.
                return WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerId, "getProductPriceCustomerGroupdIdFinal", DBHelper.getStringByArgs("\n" +
                        "SELECT distinct MS08.TID\n" +
                        "FROM MS08_CustomerGroup AS MS08\n" +
                        "         INNER JOIN RS09_Customer_CustomerGroup AS RS09\n" +
                        "                    ON RS09.IsDelete = 0\n" +
                        "                        AND RS09.CustomerGroupID = MS08.TID\n" +
                        "                        AND RS09.f_server_type = MS08.f_server_type\n" +
                        "                        AND RS09.CustomerID = ?2\n" +
                        "where MS08.IsDelete = 0\n" +
                        "  AND (MS08.IsEnabled = 1 OR MS08.IsEnabled IS NULL)\n" +
                        "  AND MS08.GroupTypeKey = '03'\n" +
                        "  AND MS08.f_server_type = ?1\n" +
                        "limit 1;", new String[]{VSfaConfig.getSecondThenMainServerType(), customerId}));
            }
            return "";
        }

        //获取门店与经销商关系(RS37)的TID
        public static String getRSDealerCustomerID(String CustomerID, String DealerID) {
            // Returns the RS37 link's TID for this customer and enabled dealer, or an empty string
            // when no link exists.
            return TextUtils.valueOfNoNull(DBHelper.getStringByArgs(
                    "SELECT\n" +
                    "   rs37.TID\n" +
                    "FROM\n" +
                    "   MS07_Customer ms07\n" +
                    "INNER JOIN RS37_Dealer_Cus rs37 ON MS07.TID = rs37.DealerID\n" +
                    "   AND rs37.IsDelete = 0\n" +
                    "   AND rs37.CusID = ?1\n" +
                    "   AND rs37.DealerID = ?2\n" +
                    "   AND ms07.IsDelete = 0\n" +
                    "   AND ms07.IsEnabled = 1", new String[]{CustomerID, DealerID}));
        }

        /**
         * 该客户是否属于当前账号，或者是经销商
         */
        public static boolean isBelowCurrentUser(String customerId){
            // The query adds two counts, assignments of the customer to the current account and
            // whether the customer itself is in a dealer category, e.g. an unassigned customer
            // with category '01' sums to 1 and returns true.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(customerId)){
                return false;
            }
            return Utils.obj2int(DBHelper.getStringByArgs(new StringBuilder()
                            .append("select (select count(0)\n")
                            .append("from RS07_Customer_User R\n")
                            .append("         INNER JOIN MS07_Customer C\n")
                            .append("                    ON C.IsDelete = 0\n")
                            .append("                        AND C.IsEnabled = 1\n")
                            .append(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableCustomerStatus",BuildConfig.IS_DEV_FOR_JLB) ?
                            "              AND (C.CustomerStatus ISNULL OR C.CustomerStatus IN('02','03'))\n" :
                            "")
                            .append("                        AND C.TID = R.CustomerID\n")
                            .append("where R.IsDelete = 0\n")
                            .append("  and R.CustomerID = ?1\n")
                            .append("  and R.AccountID = ?2)\n")
                            .append("           +\n")
                            .append("       (select count(0)\n")
                            .append("        from MS07_Customer\n")
                            .append("        where IsDelete = 0\n")
                            .append("          and TID = ?1\n")
                            .append("          and CustormerCategoryKey in ('01', '03', '04'))")
                            .toString()
                    , new String[]{customerId,VSfaConfig.getLastLoginEntity().getAccountID()}))>0;
        }

        public static boolean isJXS(String customerId) {
            // A missing row gives a null category, which the key check treats as not a dealer.
            return isJXSByCustormerCategoryKey(DBHelper.getStringByArgs("SELECT CustormerCategoryKey FROM MS07_Customer WHERE TID = ?1",
                    new String[]{customerId}));
        }

        public static boolean isJXSByCustormerCategoryKey(String custormerCategoryKey) {
            // Only the exact codes '01', '03' and '04' count; null or other values give false.
            return "01".equals(custormerCategoryKey) || "03".equals(custormerCategoryKey) || "04".equals(custormerCategoryKey);
        }

        public static boolean isValidCustomer(String tid) {
            // The query selects IsDelete from a row already filtered to IsDelete 0 and StatusKey
            // '02', so "0" comes back only when such a row exists.
            return "0".equals(DBHelper.getStringByArgs("SELECT IsDelete FROM MS07_Customer WHERE IsDelete=0 AND StatusKey='02' AND TID=?1 LIMIT 1",
                    new String[]{tid}));
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }

        @NonNull
        public List<CustomerEntity> getCurrentAccountCustomerList(String customerNatureType) {
            // The nature type is bound as the only argument of the shared customer SQL resource.
            return super.getListByArgs(R.string.sql_get_all_customer, new String[]{customerNatureType});
        }

        @Nullable
        public CustomerEntity getCustomerDetail(String customerID) {
            // The ID is lower-cased before binding, and the left joins add the organization ID and
            // name when a matching link and enabled organization exist.
            return super.getItemByArgs(
                            "SELECT MS07.*,\n" +
                            "       MS03.OrgName,\n" +
                            "       RS08.OrgID\n" +
                            "FROM MS07_Customer AS MS07\n" +
                            "         LEFT JOIN RS08_Org_Customer_MAIN_VIEW AS RS08\n" +
                            "                   ON RS08.CustomerID = MS07.TID\n" +
                            "                       AND RS08.IsDelete = 0\n" +
                            "         LEFT JOIN MS03_Organization_MAIN_VIEW AS MS03\n" +
                            "                   ON MS03.TID = RS08.OrgID\n" +
                            "                       AND MS03.TID = RS08.OrgID\n" +
                            "                       AND MS03.IsDelete = 0\n" +
                            "                       AND MS03.IsEnabled = 1\n" +
                            "WHERE MS07.IsDelete=0  AND MS07.TID = ?1",
                    new String[]{TextUtils.valueOfNoNull(customerID).toLowerCase(Locale.ROOT)});
        }

        public List<CustomerEntity> getCustomerList(String RouteID) {
            return getList(R.string.sql_get_route_customer, VSfaConfig.getLastLoginEntity().getAccountID(),
                    RouteID,VSfaConfig.getLanguageCode());
        }

        @NonNull
        public List<CustomerEntity> getCustomerListByRouteId(@NonNull String routeId) {
            // The customer list SQL is first filled with the current date and language, then
            // wrapped as a subquery and filtered to the customers linked to the route in RS14; the
            // route ID is bound as ?1 and null becomes an empty string.
            return super.getListByArgs(String.format("SELECT C.* FROM ( %s ) AS C INNER JOIN RS14_Route_Customer AS RS14 ON RS14.IsDelete = 0 AND RS14.CustomerID = C.TID AND RS14.RouteID = ?1", TextUtils.getString(R.string.sql_get_customer_list_for_belong, VSfaInnerClock.getCurrentDateTime4DB(),VSfaConfig.getLanguageCode())), new String[]{TextUtils.valueOfNoNull(routeId)});
        }

        /**
         * 按客户类型查询客户列表
         */
        public List<CustomerEntity> getDifferentTypeCustomers(String CustomerType){
            return super.getList(R.string.sql_getDifferentTypeCustomers, VSfaInnerClock.getCurrentDateTime4DB(),VSfaConfig.getLanguageCode(),CustomerType);
        }

        public CustomerEntity getEditorCustomerDetail(String customerID) {
            // Returns the first row, or null when the query returns none.
            List<CustomerEntity> customers = super.getList(R.string.sql_get_editor_customer_detail, customerID);
            if (customers.size() == 0) {
                return null;
            } else {
                return customers.get(0);
            }
        }

        @NonNull
        public List<CustomerEntity> getInvalidCustomerList() {
            return super.getListByArgs(R.string.sql_get_invalid_customer_list);
        }

        public List<CustomerEntity> getList() {
            return this.getList(false);
        }

        @NonNull
        public List<CustomerEntity> getList(boolean isEditOnlyType) {
            // true selects nature type "01" and false selects "02", so the no-argument getList
            // returns the "02" customers.
            return this.getCurrentAccountCustomerList(isEditOnlyType ? "01" : "02");
        }

        public List<CustomerEntity> getList4PromotionOnly() {
            return super.getListByArgs(R.string.sql_get_all_customer4promotion_only, "02");
        }

        public Map<String, CustomerEntity> getMap() {
            // Rows are keyed by their TID column, with an empty string as the single argument.
            return super.getMap("TID", R.string.sql_get_all_customer, "");
        }

        public Map<String, CustomerEntity> getMap4PromotionOnly() {
            return super.getMap("TID", R.string.sql_get_all_customer4promotion_only, "");
        }

        public List<CustomerEntity> getVisitedCustomerList(String fieldsTemplateID) {
            return super.getListByArgs(R.string.sql_get_visited_customer_by_templateID, VSfaInnerClock.getCurrentDateTime4DB(), fieldsTemplateID);
        }

        @NonNull
        public List<CustomerEntity> getWatchingCustomerList() {
            return super.getListByArgs(R.string.sql_get_watching_customer_list, VSfaConfig.getLanguageCode());
        }

        @Override
        public String save(List<CustomerEntity> entities) throws Exception {
            //保存前清除客户列表项显示缓存
            CustomerListItemDisplayConfig.clearCache();
            return super.save(TABLE_NAME, entities);
        }

        @Override
        public String save(CustomerEntity entity) {
            // Each save overload here clears the customer list item display cache before writing,
            // the single-entity path as well as the list path.
            CustomerListItemDisplayConfig.clearCache();
            return super.save(TABLE_NAME, entity);
        }
    }
}
