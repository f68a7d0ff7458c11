/*
 * Represents one customer row of the today-visit lists as a key/value entity whose getters read
 * named columns. It includes a Dao that loads visited, routed, planned and unplanned rows by
 * binding the internal clock's current time, the login account, the language and the delivery task
 * to stored SQL. Several getters fall back or derive values: the ID falls back to TID, the name
 * falls back to a work-record/visit lookup, and the not-visited day count merges a visit-time
 * count with the row's own value or its add date. Distance and direction to a location given
 * through setCurrentLocation are cached per item until the next location. Dealer lists are built
 * on first use and then kept for the object's lifetime.
 */
package net.fentalio.vsfa.v103v.todayvisit;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS218_CustomerVisitDateTimeEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemMarkerInfo;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;

/**
 * 客户列表项数据实体类
 */
public class TodayVisitItemEntity extends BaseEntity implements CustomerListItemMarkerInfo {
    /**
     * Defaults to true and changes only through setLocalCustomer; no other method here reads it.
     */
    private boolean isLocalCustomer = true;
    @Override
    public boolean isFee() {
        // The row is a fee customer when IsFeeCustomer is "1" or a valid fee agreement exists;
        // because || short-circuits, the agreement lookup runs only when the flag is not "1".
        String isFeeCustomer = getValueNoNull("IsFeeCustomer");
        return "1".equals(isFeeCustomer) || MS174_FeeAgreementEntity.DAO.isHadValidFee(getCustomerID());
    }
    /**
     * A null or empty input gives an empty list, never null. Each result gets TID set to
     * getCustomerID(), so a row with a blank CustomerID keeps its own TID.
     */
    @NonNull
    public static List<CustomerEntity> convert2CustomerEntity(@Nullable List<TodayVisitItemEntity> list){
        List<CustomerEntity> customerEntityList = new ArrayList<>();
        if(list != null && !list.isEmpty()) {
            for(TodayVisitItemEntity todayVisitItemEntity:list){
                CustomerEntity customerEntity = new CustomerEntity();
                customerEntity.setValues(todayVisitItemEntity.getValues());
                customerEntity.setTID(todayVisitItemEntity.getCustomerID());//将CustomerID赋值给TID
                customerEntityList.add(customerEntity);
            }
        }
        return customerEntityList;
    }

    /**
     * Every query binds VSfaInnerClock.getCurrentDateTime4DB(), so "today" follows the app's
     * internal clock. The order of the bound values must match the placeholders in the referenced
     * SQL resource.
     */
    public static class Dao extends BaseEntityDao<TodayVisitItemEntity> {
        public Dao(Context context) {
            super(context);
        }

        /**
         * Binds the current time first, then the visit activity ID.
         */
        public List<TodayVisitItemEntity> getVisitedEntitys(String sVisitActivityID) {
            return super.getListByArgs(R.string.sql_get_visited_customer_by_templateID,
                    new String[]{
                            VSfaInnerClock.getCurrentDateTime4DB(),
                            sVisitActivityID});
        }

        /**
         * getAccountID is called directly on the last login entity, so a login must already have
         * happened; the route plan ID is bound last.
         */
        public List<TodayVisitItemEntity> getTodayVisitCustomerListDetailByRouteId(String sRoutePlanID) {
            return super.getList(R.string.sql_todayvisit_get_routed_visit_list, new Object[]{
                            VSfaConfig.getLastLoginEntity().getAccountID(),
                            VSfaInnerClock.getCurrentDateTime4DB(),
                            sRoutePlanID
                    });
        }
        /**
         * Binds four values: account, current time, language code and delivery task ID.
         */
        public List<TodayVisitItemEntity> getPlanedEntitys() {
            return super.getList(R.string.sql_todayvisit_get_planned_visit_list,
                    new Object[]{
                            VSfaConfig.getLastLoginEntity().getAccountID(),
                            VSfaInnerClock.getCurrentDateTime4DB(),
                            VSfaConfig.getLanguageCode(),
                            VSfaConfig.getDeliveryTaskID()
                    });
        }

        /**
         * nearbyRange goes through valueOfNoNull, so a null range is not bound as null to the
         * string argument array.
         */
        public List<TodayVisitItemEntity> getUnPlanedEntitys(String nearbyRange) {
            return super.getListByArgs(R.string.sql_todayvisit_get_unplanned_visit_list_v251217,
                    new String[]{
                            VSfaInnerClock.getCurrentDateTime4DB(),
                            VSfaConfig.getLanguageCode(),
                            VSfaConfig.getDeliveryTaskID(),
                            TextUtils.valueOfNoNull(nearbyRange)
                    });
        }

        /**
         * Binds only the current time.
         */
        public List<TodayVisitItemEntity> getUnPlanedVisitEntitys() {
            return super.getList(R.string.sql_get_down_customer_visits,
                    new Object[]{VSfaInnerClock.getCurrentDateTime4DB()});
        }
    }

    /**
     * Both columns are read with getValueNoNull, which keeps the result non-null as annotated; for
     * example, CustomerID " " with TID "A1" returns "A1".
     */
    @NonNull
    @Override
    public String getCustomerID() {
        String sCustomerID = getValueNoNull("CustomerID");
        //如果CustomerID为空则使用TID
        return TextUtils.isEmptyOrOnlyWhiteSpace(sCustomerID) ? getValueNoNull("TID") : sCustomerID;
    }

    public boolean isLocalCustomer() {
        return isLocalCustomer;
    }

    public void setLocalCustomer(boolean localCustomer) {
        isLocalCustomer = localCustomer;
    }
    @Override
    public String getCustomerName() {
        // A blank CustomerName triggers a database lookup on every call, because the result is not
        // cached.
        String customerName = getValue("CustomerName");
        return TextUtils.isEmptyOrOnlyWhiteSpace(customerName) ? getVisitTableCustomerInfoNameWhenNoCustomer(getCustomerID()) : customerName;
    }

    /**
     * The UNION merges names from work records and visits for the same customer, with ?1 bound
     * once and used twice; valueOfNoNull keeps a missing name from being returned as null.
     */
    private String getVisitTableCustomerInfoNameWhenNoCustomer(String customerID) {
        return TextUtils.valueOfNoNull(DBHelper.getStringByArgs("SELECT CustomerName\n" +
                "FROM MS140_WorkRecord\n" +
                "WHERE CustomerID = ?1\n" +
                "union\n" +
                "SELECT CustomerInfoName\n" +
                "FROM MS23_Visit\n" +
                "WHERE CustomerID = ?1", new String[]{customerID}));
    }

    @Override
    public String getCustomerTypeKey() {
        return getValue("CustomerTypeKey");
    }

    @Override
    public String getContactor() {
        return getValue("Contactor");
    }
    @NonNull
    @Override
    public String getContactorPhone() {
        return getValueNoNull("ContactorPhone");
    }

    @Override
    public String getChannel() {
        return getValue("CustomerChannelKey");
    }

    @Override
    public String getAddDate() {
        return getValue("AddDate");
    }

    public String getCustormerImage() {
        return getValue("CustormerImage");
    }

    public String getCustormerCategoryKey() {
        return getValue("CustormerCategoryKey");
    }

    public String getVisitTypeCustomerGroupID() {
        return getValue("VisitTypeCustomerGroupID");
    }

    public String getCPRCategoryCustomerGroupID() {
        return getValue("CPRCategoryCustomerGroupID");
    }

    public String getProductCustomerGroupID() {
        return getValue("ProductCustomerGroupID");
    }

    @Override
    public String getCustomerNumber(){
        return getValue("CustomerNumber");
    }

    public String getLAT() {
        return getValue("LAT");
    }

    public String getLNG() {
        return getValue("LNG");
    }

    public String getPaymentType() {
        return getValue("PaymentType");
    }

    @Override
    public String getContactorTel() {
        return getValue("ContactorTel");
    }

    @Override
    public String getAddress() {
        return getValue("Address");
    }

    public String getLevelKey() {
        return getValue("CustomerLevelKey");
    }

    public String getF11() {
        return F11;
    }

    public void setF11(String f11) {
        F11 = f11;
    }

    /**
     * Held as a plain field rather than in the column values read by getValue.
     */
    private String F11;

    /**
     * VisitStatus is parsed to an int; a value that is missing or cannot be parsed gives the -1
     * default.
     */
    public int getVisitStatusCode() {
        return Utils.obj2int(getVisitStatusCodeString(), -1);
    }

    /**
     * Treats -1 as "unknown" from either source. If both are known, the smaller wins (3 and 10
     * give "3"); if only one is known, that one is returned; if neither is, the result is null.
     */
    @Override
    public String getNotVisitDayCount() {
        int visitCount = MS218_CustomerVisitDateTimeEntity.DAO.getUnVisitCount(getCustomerID());
        // A null or unparsable entity value becomes -1, which marks it as unknown.
        int entityDayCount = Utils.obj2int(getNotVisitDayCountFromEntity(), -1);

        if (visitCount == -1 && entityDayCount == -1)
            return null;

        if (visitCount != -1 && entityDayCount != -1)
            return String.valueOf(Math.min(visitCount, entityDayCount));

        return visitCount != -1 ? String.valueOf(visitCount) : entityDayCount != -1 ? String.valueOf(entityDayCount) : null;
    }

    /**
     * A stored NotVisitDayCount takes precedence. Otherwise the count is the number of whole days
     * from AddDate to the internal clock's now. A blank AddDate gives null, and an AddDate that
     * cannot be parsed is logged and also gives null.
     */
    private String getNotVisitDayCountFromEntity() {
        String notVisitDayCount = getValue("NotVisitDayCount");

        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(notVisitDayCount))
            return notVisitDayCount;
        try {
            String addDate = getAddDate();

            if(TextUtils.isEmptyOrOnlyWhiteSpace(addDate))
                return null;

            Calendar addDateCalendar = VSfaInnerClock.parseDBDateTimeAsCalendar(addDate);
            long diff = VSfaInnerClock.getCurrentCalendar().getTimeInMillis() - addDateCalendar.getTimeInMillis();
            // Integer division truncates, so 60 hours gives 2 days.
            long daysDiff = diff / 1000 / 60 / 60 / 24;
            return String.valueOf((int) daysDiff);
        }catch (ParseException ex){
            LogEx.w("getNotVisitDayCount",this.getCustomerName(),"NotVisitDayCount=",notVisitDayCount,"getAddDate=",getAddDate());
            return null;
        }
    }

    public String getLevelName() {
        return getValue("CustomerLevelName");
    }

    public String getTypeName() {
        return getValue("CustomerTypeName");
    }

    public String getVisitActivityID() {
        return getValue("VisitActivityID");
    }

    public String getRoutePlanID() {
        return getValue("RoutePlanID");
    }

    public String getLastVisitTime() {
        return getValue("StartDateTime");
    }


    @Override
    public int getFeeExecuteCheckCount() {
        return Utils.obj2int(getValue("FeeExecuteCheckCount"));
    }

    public String getCustomerChannelName() {
        return getValue("CustomerChannelName");
    }

    /**
     * A missing or unparsable isOutLine counts as 1, so only a parsed value other than 1 returns
     * false.
     */
    public boolean isOutLine() {
        return Utils.obj2int(getValue("isOutLine"), 1) == 1;
    }

    /**
     * The counterpart of toJson; both go through JsonUtils on the whole object.
     */
    public static TodayVisitItemEntity fromJson(String json) {
        return JsonUtils.fromJson(json, TodayVisitItemEntity.class);
    }

    /**
     * Until a location is set, getDistance returns -1 and getDirection returns "".
     */
    public void setCurrentLocation(LocationEx currentUserLocatoin) {
        this.currentUserLocatoin = currentUserLocatoin;
        // Resets the distance and direction caches so the next getDistance and getDirection calls
        // recompute them against the new location.
        this.currentDistance = -1;
        this.currentDirection = null;
    }

    /**
     * Overwrites the distance cache directly; storing -1 makes the next getDistance recompute it.
     */
    public void setCurrentDistance(double currentDistance) {
        this.currentDistance = currentDistance;
    }

    /**
     * Returns "" when there is no user location, the coordinates are blank or newLocation yields
     * null. Note that newLocation takes LNG before LAT.
     */
    @NonNull
    public String getDirection() {
        // The result, including "", is kept in currentDirection until a new location.
        if(currentDirection != null){
            return currentDirection;
        }
        if (currentUserLocatoin == null ||
                TextUtils.isEmptyOrOnlyWhiteSpace(this.getLAT()) ||
                TextUtils.isEmptyOrOnlyWhiteSpace(this.getLNG())) {
            return currentDirection = "";//默认使用空，而非null
        }

        LocationEx customerLocation = LocationUtils.newLocation(this.getLNG(), this.getLAT());
        if (customerLocation == null) {
            return currentDirection = "";//默认使用空，而非null
        } else {
            return currentDirection = LocationUtils.getDirection(currentUserLocatoin, customerLocation);
        }
    }

    /**
     * -1 is the "not computed" sentinel. Failures are not cached, so each call retries until it
     * succeeds, while a computed distance is kept until setCurrentLocation or setCurrentDistance
     * changes it.
     */
    public double getDistance() {
        if(this.currentDistance == -1) {
            if (currentUserLocatoin == null ||
                    TextUtils.isEmptyOrOnlyWhiteSpace(this.getLAT()) ||
                    TextUtils.isEmptyOrOnlyWhiteSpace(this.getLNG())) {
                return -1;
            }
            LocationEx customerLocation = LocationUtils.newLocation(this.getLNG(), this.getLAT());
            if (customerLocation == null) {
                return -1;
            } else {
                this.currentDistance = currentUserLocatoin.distanceTo(customerLocation);
            }
        }
        return this.currentDistance;
    }

    public LocationEx getCurrentUserLocatoin() {
        return currentUserLocatoin;
    }

    private LocationEx currentUserLocatoin;
    private double currentDistance = -1;
    private String currentDirection;

    /**
     * Always returns false, whatever account is passed.
     */
    @Override
    @Deprecated
    public boolean isTheOwnerRemoteMode(String sAccountId){
        return false;
    }

    public String getVisitStatusCodeString() {
        return getValue("VisitStatus");
    }

    //region Setter Methods
    public void setPaymentType(String sPaymentType) {
        setValue("PaymentType", sPaymentType);
    }

    /**
     * Writes StartDateTime, which is the key getLastVisitTime reads.
     */
    public void setLastVisitTime(String sLastVisitTime) {
        setValue("StartDateTime", sLastVisitTime);
    }

    public void setAddress(String sAddress) {
        setValue("Address", sAddress);
    }

    public void setContactorTel(String sContactorTel) {
        setValue("ContactorTel", sContactorTel);
    }

    public void setCustomerLevelName(String sCustomerLevelName) {
        setValue("CustomerLevelName", sCustomerLevelName);
    }

    public void setCustomerTypeName(String sCustomerTypeName) {
        setValue("CustomerTypeName", sCustomerTypeName);
    }

    public void setContactor(String sContactor) {
        setValue("Contactor", sContactor);
    }

    public void setCustormerCategoryKey(String sCusBusCategoryKey) {
        setValue("CustormerCategoryKey", sCusBusCategoryKey);
    }

    /**
     * No getter in this class reads EndDateTime.
     */
    public void setEndDateTime(String sEndDateTime) {
        setValue("EndDateTime", sEndDateTime);
    }

    public void setVisitStatus(String sVisitStatus) {
        setValue("VisitStatus", sVisitStatus);
    }

    public void setCustomerChannelName(String sCustomerChannelName) {
        setValue("CustomerChannelName", sCustomerChannelName);
    }

    public void setLAT(String LAT) {
        setValue("LAT", LAT);
    }

    public void setLNG(String LNG) {
        setValue("LNG", LNG);
    }

    /**
     * Stores the raw string; isOutLine later treats "1" or any unparsable value as true.
     */
    public void setisOutLine(String isOutLine) {
        setValue("isOutLine", isOutLine);
    }

    public void setCustomerName(String customerName) {
        setValue("CustomerName", customerName);
    }

    public void setCustomerNumber(String customerNumber) {
        setValue("CustomerNumber", customerNumber);
    }

    public void setCustormerImage(String sCustormerImage) {
        setValue("CustormerImage", sCustormerImage);
    }

    public void setVisitTypeCustomerGroupID(String VisitTypeCustomerGroupID) {
        setValue("VisitTypeCustomerGroupID", VisitTypeCustomerGroupID);
    }

    public void setCPRCategoryCustomerGroupID(String CPRCategoryCustomerGroupID) {
        setValue("CPRCategoryCustomerGroupID", CPRCategoryCustomerGroupID);
    }

    public void setProductCustomerGroupID(String ProductCustomerGroupID) {
        setValue("ProductCustomerGroupID", ProductCustomerGroupID);
    }

    public void setVisitActivityID(String visitActivityID) {
        setValue("VisitActivityID", visitActivityID);
    }

    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }
    //endregion

    //region DealerId
    @NonNull
    public List<KeyValueEntity> getDealerIdAndNameList() {
        // DealerList holds comma-separated "id@name" pairs. For "D1@North,,D2", D1/North is kept,
        // the empty item is skipped, and "D2" is logged and skipped; a name containing '@' splits
        // into three parts and is skipped too. If nothing parses, the list is queried by customer
        // ID instead.
        if(mDealerIdAndNameList == null){
            mDealerIdAndNameList = new ArrayList<>();
            String sDealerIdList = getValueNoNull("DealerList");
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(sDealerIdList)) {
                for (String item : TextUtils.fastSplit(',', sDealerIdList)) {
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(item)) {// 过滤掉空字符串
                        continue;
                    }
                    String[] arr = TextUtils.fastSplit('@', item);
                    if (arr == null || arr.length != 2) {// 如果分割数目不正确
                        LogEx.w(this.getClass().getSimpleName(), new Object[]{"getDealerIdAndNameList", "TID@CustomerName格式不正确=", item, arr});
                        continue;
                    }
                    mDealerIdAndNameList.add(new KeyValueEntity(arr[0], arr[1]));
                }
            }
            if(mDealerIdAndNameList.isEmpty()) {
                Cursor dealerIdAndNameCursor = DBHelper.getCursorByArgs(R.string.sql_get_dealer_id_and_name_by_customer_id, new String[]{getCustomerID()});
                mDealerIdAndNameList = DBHelper.getKeyValueEntityList(dealerIdAndNameCursor);
            }
        }
        return mDealerIdAndNameList;
    }

    @NonNull
    public List<String> getDealerIdList(){
        // Runs its own SQL by customer ID and ignores DealerList and the parsed list above; the
        // result is cached on first call.
        if(mDealerIdList == null){
            Cursor cursor = DBHelper.getCursor(R.string.sql_get_dealer_by_customer_id, new Object[]{getCustomerID()});
            mDealerIdList = DBHelper.getStringList(cursor);
        }
        return mDealerIdList;
    }

    @NonNull
    @Override
    public List<String> getDealerIdLowerCaseList() {
        // Built from the keys of getDealerIdAndNameList, not from getDealerIdList, and lowercased
        // with the default locale, since toLowerCase() is called with no arguments.
        if(this.mDealerIdLowerCaseList == null){
            this.mDealerIdLowerCaseList = new ArrayList<>();
            for(KeyValueEntity keyValueEntity : getDealerIdAndNameList()){
                this.mDealerIdLowerCaseList.add(keyValueEntity.getKey().toLowerCase());
            }
        }
        return this.mDealerIdLowerCaseList;
    }

    /**
     * None of these caches is reset here, so changes to DealerList or CustomerID made after the
     * first call are not reflected.
     */
    private List<String> mDealerIdList;
    private List<String> mDealerIdLowerCaseList;
    private List<KeyValueEntity> mDealerIdAndNameList;
    //endregion

    @Nullable
    public CharSequence getLastVisitTimeOnlyHHmm() {
        // Takes two characters before the first ':' through two after it; "D 09:41:07" has ':' at
        // index 4, so the result is 2..7, "09:41". The result is null when the value is blank, has
        // no ':' (indexOf -1 makes the start negative), or has too few characters on either side.
        String sLastVisitTime = getLastVisitTime();
        if(TextUtils.isEmptyOrOnlyWhiteSpace(sLastVisitTime)){
            return null;
        }
        int aIndex = sLastVisitTime.indexOf(':');
        int aStartIndex = aIndex - 2;
        if(aStartIndex < 0){
            return null;
        }
        int aEndIndex = aIndex + 3;
        if(aEndIndex > sLastVisitTime.length()){
            return null;
        }
        return sLastVisitTime.substring(aStartIndex, aEndIndex) ;
    }

    /**
     * Serializes the whole object, which may include the cached location and dealer fields as well
     * as the column values.
     */
    public String toJson() {
        return JsonUtils.toJson(this);
    }

}
