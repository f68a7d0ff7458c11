/*
 * Maps one row of the MS140_WorkRecord table onto a BaseEntity, whose values are read and written
 * by column name through getValue, getValueNoNull and setValue. Each accessor pair is therefore
 * just a typed name for one column key. The nested DAO saves records under TABLE_NAME. It looks up
 * single records through two SQL statements held as string resources, and each lookup returns the
 * first row of its result or null when nothing matches. MS23_Visit is a plain public field kept
 * beside the column values rather than among them.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v103v.todayvisit.VisitEntity;

public class MS140_WorkRecordEntity extends BaseEntity {

    /**
     * DAO.save passes this name to the base save, so it must name the same table that the SQL
     * resources below query.
     */
    public static final String TABLE_NAME = "MS140_WorkRecord";

    public String getAccountID() {
        return getValueNoNull("AccountID");
    }

    public void setAccountID(String mAccountID) {
        setValue("AccountID", mAccountID);
    }

    public String getAccuracy() {
        return getValueNoNull("Accuracy");
    }

    public void setAccuracy(String mAccuracy) {
        setValue("Accuracy", mAccuracy);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String mCustomerID) {
        setValue("CustomerID", mCustomerID);
    }

    public String getCustomerName() {
        return getValueNoNull("CustomerName");
    }

    public void setCustomerName(String mCustomerName) {
        setValue("CustomerName", mCustomerName);
    }

    public String getDeliveryTaskID() {
        return getValueNoNull("DeliveryTaskID");
    }

    public void setDeliveryTaskID(String mDeliveryTaskID) {
        setValue("DeliveryTaskID", mDeliveryTaskID);
    }

    /**
     * An ordinary Java field, not a column value: setValue and getValue never see it, so whoever
     * holds the entity must set and read it directly.
     */
    public VisitEntity MS23_Visit;

    public String getEndDateTime() {
        return getValueNoNull("EndDateTime");
    }

    public void setEndDateTime(String mEndDateTime) {
        setValue("EndDateTime", mEndDateTime);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String mIsDelete) {
        setValue("IsDelete", mIsDelete);
    }

    /**
     * Reads through getValue instead of getValueNoNull, as OrderDate, OrderStatusValue and
     * TotalSum do below, so callers should not expect these four to behave like the other getters
     * when the column is absent.
     */
    public String getIsOutLine() {
        return getValue("IsOutLine");
    }

    public void setIsOutLine(String mIsOutLine) {
        setValue("IsOutLine", mIsOutLine);
    }

    public String getLAT() {
        return getValueNoNull("LAT");
    }

    public void setLAT(String mLAT) {
        setValue("LAT", mLAT);
    }

    public String getLNG() {
        return getValueNoNull("LNG");
    }

    public void setLNG(String mLNG) {
        setValue("LNG", mLNG);
    }

    public String getLocation() {
        return getValueNoNull("Location");
    }

    public void setLocation(String mLocation) {
        setValue("Location", mLocation);
    }

    public void setPhoneModel(String mPhoneModel) {
        setValue("PhoneModel", mPhoneModel);
    }

    /**
     * This column has only a getter here, as do OrderStatusValue and TotalSum; its value comes
     * from the row data the entity was built from.
     */
    public String getOrderDate() {
        return getValue("OrderDate");
    }

    public String getOrderStatusValue() {
        return getValue("OrderStatusValue");
    }

    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public void setPersonID(String mPersonID) {
        setValue("PersonID", mPersonID);
    }

    public String getPersonName() {
        return getValueNoNull("PersonName");
    }

    public void setPersonName(String mPersonName) {
        setValue("PersonName", mPersonName);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }

    public void setRemark(String mRemark) {
        setValue("Remark", mRemark);
    }

    public String getRouteID() {
        return getValueNoNull("RouteID");
    }

    public void setRouteID(String mRouteID) {
        setValue("RouteID", mRouteID);
    }

    public String getRoutePlanID() {
        return getValueNoNull("RoutePlanID");
    }

    public void setRoutePlanID(String mRoutePlanID) {
        setValue("RoutePlanID", mRoutePlanID);
    }

    public String getStartDateTime() {
        return getValueNoNull("StartDateTime");
    }

    public void setStartDateTime(String mStartDateTime) {
        setValue("StartDateTime", mStartDateTime);
    }

    public void setRS65ID(String mRS65ID) {
        setValue("RS65ID", mRS65ID);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String mTID) {
        setValue("TID", mTID);
    }

    public String getTotalSum() {
        return getValue("TotalSum");
    }

    public String getVehicleID() {
        return getValueNoNull("VehicleID");
    }

    public void setVehicleID(String mVehicleID) {
        setValue("VehicleID", mVehicleID);
    }

    public String getWorkDate() {
        return getValueNoNull("WorkDate");
    }

    public void setWorkDate(String mWorkDate) {
        setValue("WorkDate", mWorkDate);
    }

    public void setWorkStepGroupID(String mWorkStepGroupID) {
        setValue("WorkStepGroupID", mWorkStepGroupID);
    }

    public void setWorkTemplateID(String mWorkTemplateID) {
        setValue("WorkTemplateID", mWorkTemplateID);
    }


    public static class DAO extends BaseEntityDao<MS140_WorkRecordEntity> {

        public DAO(Context context) {
            super(context);
        }

        public void save(MS140_WorkRecordEntity entity) {
            super.save(TABLE_NAME, entity);
        }

        /**
         * Binds customerId, the current language code from VSfaConfig and accountId, in that
         * order, to the placeholders of sql_begin_vist_get_last_visit_order; swapping the
         * arguments would silently bind the wrong values. Returns the first row the query yields,
         * or null when the list is empty.
         */
        public MS140_WorkRecordEntity getLastVisitOrderInfo(String accountId, String customerId) {
            List<MS140_WorkRecordEntity> detail = getListByArgs(R.string.sql_begin_vist_get_last_visit_order, new String[]{customerId,VSfaConfig.getLanguageCode(),accountId});
            if (detail.isEmpty()) {
                return null;
            }
            return detail.get(0);
        }

        /**
         * Binds the template id and then the customer id to
         * sql_get_last_work_by_work_templateId_customerId and returns the first row. If the
         * template has no recorded work for that customer the list is empty and the result is
         * null, so callers must check before use.
         */
        public MS140_WorkRecordEntity getWorkCustomerDetailsByTemplateId(String workTemplateId,String work_cycle_selectedCustomerId) {
            List<MS140_WorkRecordEntity> list = getListByArgs(R.string.sql_get_last_work_by_work_templateId_customerId, new String[]{workTemplateId,work_cycle_selectedCustomerId});
            if (list.size() > 0) {
                return list.get(0);
            }
            return null;
        }
    }
}
