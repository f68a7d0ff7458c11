/*
 * Wraps one customer row of a visit or route plan as a key-value entity, read and written by
 * column name through getValue, getValueNoNull and setValue. The nested DAO loads lists of these
 * rows by running SQL held in string resources, binding the current account, the current database
 * time and plan, route or customer IDs as arguments. DAO() hands out one shared instance held
 * through a soft reference. Static and instance converters copy fields to and from CustomerEntity
 * and TodayVisitItemEntity. Distance and direction to the user are computed lazily from a location
 * given to setCurrentLocation, and stay cached until the next call to it.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.Context;

import androidx.annotation.NonNull;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitItemEntity;
import net.fentalio.vsfa.v113v.fee.FeeManager;

public class WorkCustomerEntity extends BaseEntity {
    /**
     * User position that getDistance and getDirection measure from; while it is null both return
     * their empty result (-1 or an empty string).
     */
    private LocationEx currentUserLocatoin;
    
    /**
     * Cached distance, where -1 means not yet computed; getDistance stores a value only once both
     * positions are known.
     */
    private double currentDistance = -1;
    /**
     * Cached direction, where null means not yet computed; an empty string is also cached when a
     * position is missing.
     */
    private String currentDirection = null;
    
    /**
     * Parses the VisitStatus column with -1 passed to obj2int as the fallback; the codes compared
     * against are the VISIT_STATU_CODE constants 1, 2 and 3.
     */
    public  int getVisitStatusCode(){
        return Utils.obj2int(getVisitStatusCodeString(),-1);
    }
    
    public String getVisitStatusCodeString(){
        return getValue("VisitStatus");
    }
    /**
     * 拜访中
     */
    public static final int VISIT_STATU_CODE_01_拜访中 = 1;
    /**
     * 未拜访
     */
    public static final int VISIT_STATU_CODE_02_未拜访 = 2;
    /**
     * 已拜访
     */
    public static final int VISIT_STATU_CODE_03_已拜访 = 3;
    
    public void setVisitStatus(String visitStatus){
        setValue("VisitStatus", visitStatus);
    }
    
    /**
     * The distance and direction caches are reset here, so both follow the new location.
     */
    public void setCurrentLocation(LocationEx currentLocatoin) {
    	this.currentUserLocatoin = currentLocatoin;
    	this.currentDistance = -1;
    	this.currentDirection = null;
    }
    
    /**
     * Delegates to FeeManager with getCustomerID, so the TID fallback of that getter applies here
     * too.
     */
    public boolean isFee(){
        return FeeManager.isHadValidFee(getCustomerID());
    }
    
    /**
     * Each query method passes its arguments in the order the placeholders of its SQL resource
     * expect, so reordering them changes which value each placeholder receives.
     */
    public static class DAO extends BaseEntityDao<WorkCustomerEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Binds the last login's account ID, the current database time and the route plan ID;
         * getLastLoginEntity must return an entity here or the call fails.
         */
        public List<WorkCustomerEntity> getPlannedCustomerList(String routePlanID) {
            return super.getListByArgs(R.string.sql_get_planned_customer_list,
                    VSfaConfig.getLastLoginEntity().getAccountID(), VSfaInnerClock.getCurrentDateTime4DB(), routePlanID);
        }
        
        public List<WorkCustomerEntity> getPlannedDeliveryCustomerListUnVisit(String routePlanID,String customreID) {
            return super.getListByArgs(R.string.sql_get_planned_delivery_customer_list_unvisit,
                    routePlanID, VSfaInnerClock.getCurrentDateTime4DB(), customreID);
        }
        
        /**
         * Binds the plan ID, the current database time, then the sale chain and customer ID
         * filters, in that order.
         */
        public List<WorkCustomerEntity> getPlannedCustomerListUnVisit(String routePlanID,String saleChain,String customerID) {
            return super.getListByArgs(R.string.sql_get_planned_customer_list_unvisit, routePlanID, VSfaInnerClock.getCurrentDateTime4DB(), saleChain, customerID);
        }
        
        public List<WorkCustomerEntity> getVisitedCustomerList(String workplanID) {
            return super.getListByArgs(R.string.sql_get_visited_customer_by_templateID,VSfaInnerClock.getCurrentDateTime4DB(), workplanID);
        }
        
        public List<WorkCustomerEntity> getVisitedCustomerOutLineList(String workplanID) {
            return super.getListByArgs(R.string.sql_get_visited_customer_outline,VSfaInnerClock.getCurrentDateTime4DB(), workplanID);
        }

        public List<WorkCustomerEntity> getCustomerListByRouteId(String accountID, String routeId) {
            return super.getListByArgs(R.string.sql_get_customer_list_by_route_id, accountID, routeId);
        }

        /**
         * Unlike its siblings, this goes through getList with an Object array rather than
         * getListByArgs.
         */
        public List<WorkCustomerEntity> getCustomerListDetailByRouteId(String routeId) {
            return getList(R.string.get_routeInfo_in_lineinfo, new Object[]{routeId});
        }
        /**
         * Binds the account, the route, the current database time, the sale chain and the customer
         * ID, in that order.
         */
        public List<WorkCustomerEntity> getCustomerListByRouteIdUnVisit(String accountID,String routeId,String saleChain,String customreID) {
            return super.getListByArgs(R.string.sql_get_customer_list_by_route_id_unvisit, accountID, routeId,VSfaInnerClock.getCurrentDateTime4DB(), saleChain, customreID);
        }

        public List<WorkCustomerEntity> getCurrentAccountCustomerList(String accountID) {
            return super.getListByArgs(R.string.sql_get_all_customer, accountID);
        }
        /**
         * Returns the first row of the visiting query for the plan, or null when there is none;
         * any further rows are ignored.
         */
        public WorkCustomerEntity getVisitingCustomer(String planID) {
        	List<WorkCustomerEntity> workIdList = super.getListByArgs(R.string.sql_get_customer_visiting, planID);
        	return workIdList.size() > 0 ? workIdList.get(0) : null;
        	
        }
    }
    
    /**
     * The soft reference lets the DAO be collected under memory pressure; DAO() rebuilds it on
     * demand.
     */
    private static SoftReference<DAO> mDAOSoftReference;
    
    /**
     * Reuses the cached DAO while the soft reference still holds it; otherwise builds a new one on
     * the application context and caches that one.
     */
    public static DAO DAO() {
        DAO dao = mDAOSoftReference == null ? null : mDAOSoftReference.get();
        if(dao == null) {
            dao = new DAO(VSfaApplication.getInstance());
            mDAOSoftReference = new SoftReference<>(dao);
        }
        return dao;
    }

    @NonNull
    public static List<CustomerEntity> change2CustomerEntityList(List<WorkCustomerEntity> workCustomerList){
        List<CustomerEntity> customerList = new ArrayList<>(workCustomerList.size());
        for (WorkCustomerEntity workCustomer:workCustomerList) {
            customerList.add(workCustomer.changeWorkCustomer2CustomerEntity());
        }
        return customerList;
    }

    /**
     * The customer's TID becomes this entity's CustomerID, the key that getCustomerID reads first;
     * the other copied fields keep their names.
     */
    public static WorkCustomerEntity changeCustomer2WorkCustomerEntity(CustomerEntity customerEntity) {
        WorkCustomerEntity workCustomerEntity = new WorkCustomerEntity();
        workCustomerEntity.setCustomerID(customerEntity.getTID());
        workCustomerEntity.setCustomerName(customerEntity.getCustomerName());
        workCustomerEntity.setCustomerNumber(customerEntity.getCustomerNumber());
        workCustomerEntity.setLAT(customerEntity.getLAT());
        workCustomerEntity.setLNG(customerEntity.getLNG());
        workCustomerEntity.setAddress(customerEntity.getAddress());
        workCustomerEntity.setPaymentType(customerEntity.getPaymentType());
        workCustomerEntity.setContactor(customerEntity.getContactor());
        workCustomerEntity.setContactorPhone(customerEntity.getContactorPhone());
        workCustomerEntity.setWorkCustomerGroupID(customerEntity.getWorkCustomerGroupID());
        workCustomerEntity.setProductCustomerGroupID(customerEntity.getProductCustomerGroupID());
        workCustomerEntity.setPriceCustomerGroupID(customerEntity.getPriceCustomerGroupID());
        return workCustomerEntity;
    }
    @NonNull
    public static WorkCustomerEntity changeCustomer2WorkCustomerEntity(TodayVisitItemEntity customerEntity) {
        WorkCustomerEntity workCustomerEntity = new WorkCustomerEntity();
        workCustomerEntity.setCustomerID(customerEntity.getCustomerID());
        workCustomerEntity.setCustomerName(customerEntity.getCustomerName());
        workCustomerEntity.setCustomerNumber(customerEntity.getCustomerNumber());
        workCustomerEntity.setLAT(customerEntity.getLAT());
        workCustomerEntity.setLNG(customerEntity.getLNG());
        workCustomerEntity.setAddress(customerEntity.getAddress());
        workCustomerEntity.setPaymentType(customerEntity.getPaymentType());
        workCustomerEntity.setContactor(customerEntity.getContactor());
        workCustomerEntity.setProductCustomerGroupID(customerEntity.getProductCustomerGroupID());
        return workCustomerEntity;
    }
    private String mTypeName; 
    private String mCustomerChannelName;
    private String mLevelName;
    
    /**
     * Mirror of changeCustomer2WorkCustomerEntity(CustomerEntity): the result of getCustomerID,
     * which may fall back to TID, becomes the new entity's TID.
     */
    public CustomerEntity changeWorkCustomer2CustomerEntity() {
    	CustomerEntity customerEntity  = new CustomerEntity();
    	customerEntity.setTID(getCustomerID());
    	customerEntity.setCustomerName(getCustomerName());
    	customerEntity.setCustomerNumber(getCustomerNumber());
    	customerEntity.setLAT(getLAT());
    	customerEntity.setLNG(getLNG());
    	customerEntity.setAddress(getAddress());
    	customerEntity.setPaymentType(getPaymentType());
    	customerEntity.setContactor(getContactor());
    	customerEntity.setContactorPhone(getContactorPhone());
    	customerEntity.setWorkCustomerGroupID(getWorkCustomerGroupID());
    	customerEntity.setProductCustomerGroupID(getProductCustomerGroupID());
    	customerEntity.setPriceCustomerGroupID(getPriceCustomerGroupID());
		return customerEntity;
	}
    
    /**
     * Looked up once by joining the customer's Channel key to SCM05_LesseeTreeKey under category
     * C403 and the configured language. A null result is not cached, so the query runs again on
     * the next call. Once a value is cached, a later language change is not picked up.
     */
    public String getCustomerChannelName() {
    	if(mCustomerChannelName == null){
    		mCustomerChannelName = DBHelper.getStringByArgs("SELECT\n\tTYPE.Value \nFROM\n\tMS07_Customer AS C\n\tINNER JOIN SCM05_LesseeTreeKey AS TYPE ON TYPE.IsDelete = 0 \n\tAND TYPE.IsEnabled = 1 \n\tAND TYPE.[KEY] = C.Channel \n\tAND TYPE.CodeCategory= 'C403' \n\tAND TYPE.LanguageKey = ?1 \n\tAND C.TID = ?2",
    				new String[]{VSfaConfig.getLanguageCode(), getCustomerID()});
    	}
        return mCustomerChannelName;
    }
    
    /**
     * Same lookup-and-cache pattern as getCustomerChannelName, but it joins CustomerLevelKey to
     * SCM04_LesseeKey.
     */
    public String getLevelName() {
    	if(mLevelName == null){
    		mLevelName = DBHelper.getStringByArgs("SELECT\n\tTYPE.Value \nFROM\n\tMS07_Customer AS C\n\tINNER JOIN SCM04_LesseeKey AS TYPE ON TYPE.IsDelete = 0 \n\tAND TYPE.IsEnabled = 1 \n\tAND TYPE.[KEY] = C.CustomerLevelKey \n\tAND TYPE.LanguageKey = ?1 \n\tAND C.TID = ?2",
    				new String[]{VSfaConfig.getLanguageCode(), getCustomerID()});
    	}
    	return mLevelName;
    }
    
    /**
     * Same lookup-and-cache pattern, here joining CustomerTypeKey to SCM04_LesseeKey.
     */
    public String getTypeName() {
        if(mTypeName == null) {
        	mTypeName = DBHelper.getStringByArgs("SELECT\n\tTYPE.Value \nFROM\n\tMS07_Customer AS C\n\tINNER JOIN SCM04_LesseeKey AS TYPE ON TYPE.IsDelete = 0 \n\tAND TYPE.IsEnabled = 1 \n\tAND TYPE.[KEY] = C.CustomerTypeKey \n\tAND TYPE.LanguageKey = ?1 \n\tAND C.TID = ?2",
        			new String[]{VSfaConfig.getLanguageCode(), getCustomerID()});
        }
        return mTypeName;
    }
    /**
     * An empty or whitespace-only CustomerID falls back to the TID column, so entities filled
     * under either key give the same ID.
     */
    public String getCustomerID() {
        String id = getValueNoNull("CustomerID");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(id)){
        	return getValueNoNull("TID");
        }
		return id;
    }

    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }

    public String getTargetScore() {
        return getValueNoNull("TargetScore");
    }


    public String getMaxScore() {
        return getValueNoNull("MaxScore");
    }

    public String getCustomerNumber() {
        return getValueNoNull("CustomerNumber");
    }

    public void setCustomerNumber(String customerNumber) {
        setValue("CustomerNumber", customerNumber);
    }

    public String getCustomerName() {
        return getValueNoNull("CustomerName");
    }

    public void setCustomerName(String customerName) {
        setValue("CustomerName",customerName);
    }

    public String getLAT() {
        return getValueNoNull("LAT");
    }

    public void setLAT(String lat) {
        setValue("LAT",lat);
    }

    public String getLNG() {
        return getValueNoNull("LNG");
    }

    public void setLNG(String lng) {
        setValue("LNG",lng);
    }

    public String getAddress() {
        return getValueNoNull("Address");
    }

    public void setAddress(String address) {
        setValue("Address",address);
    }

    public String getContactor() {
        return getValueNoNull("Contactor");
    }

    public void setContactor(String contactor) {
        setValue("Contactor", contactor);
    }

    public String getContactorPhone() {
        return getValueNoNull("ContactorPhone");
    }

    public void setContactorPhone(String contactorPhone) {
        setValue("ContactorPhone", contactorPhone);
    }

    public String getPaymentType() {
        return getValue("PaymentType");
    }

    public void setPaymentType(String paymentType) {
        setValue("PaymentType",paymentType);
    }

    public String getPriceCustomerGroupID() {
        return getValue("PriceCustomerGroupID");
    }

    public void setPriceCustomerGroupID(String priceCustomerGroupID) {
        setValue("PriceCustomerGroupID", priceCustomerGroupID);
    }

    public String getCustormerImage() {
        return getValue("CustormerImage");
    }

    public void setCustormerImage(String custormerImage){
        setValue("CustormerImage", custormerImage);
    }

    public String getWorkCustomerGroupID() {
        return getValue("WorkCustomerGroupID");
    }

    public void setWorkCustomerGroupID(String workCustomerGroupID) {
        setValue("WorkCustomerGroupID", workCustomerGroupID);
    }

    public String getProductCustomerGroupID() {
        return getValue("ProductCustomerGroupID");
    }

    public void setProductCustomerGroupID(String productCustomerGroupID) {
        setValue("ProductCustomerGroupID", productCustomerGroupID);
    }

    public String getHadAsset() {
        return getValueNoNull("IsAsset");
    }

    public void setIsAssetCustomer(String IsAsset){
        setValue("IsAsset", IsAsset);
    }

    /**
     * True only for the exact string "1"; any other value, including an empty one, gives false.
     */
    public boolean isAsset() {
        return "1".equals(getHadAsset());
    }

    /**
     * Reads IsOutLine first and falls back to isOutLine, the key that setIsOutLine writes. 1 is
     * passed to obj2int as the fallback, and the result is true only when the parsed value equals
     * 1.
     */
    public boolean isOutLine(){
    	String vale = getValue("IsOutLine");
    	
    	if(TextUtils.isEmptyOrOnlyWhiteSpace(vale)){
    		vale = getValue("isOutLine");
    	}
    	return Utils.obj2int(vale, 1) == 1;
    }
    
    public void setIsOutLine(String IsOutLine){
        setValue("isOutLine", IsOutLine);
    }

    public String getTenDayVisitCount() {
    	return getValue("TenDayVisitCount");
    }

	public String getRouteID() {
		return getValue("RouteID");
	}
	
	public void setRouteID(String RouteID) {
	    setValue("RouteID", RouteID);
	}
	
	public String getRoutePlanID() {
		return getValue("RoutePlanID");
	}
	
	
	public void setRoutePlanID(String RoutePlanID) {
	    setValue("RoutePlanID", RoutePlanID);
	}

	public String getAccountName() {
		return getValue("AccountName");
	}
	
	/**
	 * Returns the cached direction if there is one. Otherwise it caches and returns an empty
	 * string when the user location, LAT or LNG is missing or newLocation yields null. Failing
	 * those, it returns the direction from the user to this customer. An empty result stays cached
	 * until setCurrentLocation resets it, even if coordinates are set later.
	 */
	@NonNull
	public String getDirection() {
		if(currentDirection != null){
			return currentDirection;
		}
		if		
		(
				currentUserLocatoin == null
				|| TextUtils.isEmptyOrOnlyWhiteSpace(getLAT()) 
				|| TextUtils.isEmptyOrOnlyWhiteSpace(getLNG())
		)
		{
			return currentDirection = "";
		}
		
		// Arguments are passed longitude first, then latitude; getDistance builds the point the
		// same way.
		LocationEx myLocation2 = LocationUtils.newLocation(getLNG(),getLAT());
		
		if(myLocation2==null){
			return currentDirection = "";
		}
		
		// The direction is measured from the user location to the customer position, and is stored
		// before it is returned.
		return currentDirection = LocationUtils.getDirection(currentUserLocatoin, myLocation2);
	}
    /**
     * Caches like getDirection, except that a missing position returns -1 without caching, so it
     * is checked again on every call. For example, once setLAT and setLNG fill in coordinates, the
     * next call computes and caches the distance.
     */
    public double getDistance() {
		if(currentDistance != -1){
			return currentDistance;
		}
		
		if		
		(
				currentUserLocatoin == null
				|| TextUtils.isEmptyOrOnlyWhiteSpace(getLAT()) 
				|| TextUtils.isEmptyOrOnlyWhiteSpace(getLNG())
		)
		{
			return -1;
		}
		
		LocationEx myLocation2 = LocationUtils.newLocation(getLNG(),getLAT());
		
		if(myLocation2==null){
			return -1;
		}	
		
		// distanceTo is called on the customer position with the user location as its argument;
		// the result is cached before it is returned.
		return currentDistance = myLocation2.distanceTo(currentUserLocatoin);
	}

}
