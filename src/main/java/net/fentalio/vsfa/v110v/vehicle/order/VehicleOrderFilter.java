/*
 * Holds the order-list filter criteria as public fields, which are turned to and from JSON to pass
 * between screens, plus a person list loaded from the server and shared by all instances.
 * newInstance builds the default filter: the first quick date option and a date range that ends
 * today and starts three days earlier. getPersonListOnline fills the static PersonList and only
 * then runs the caller's Runnable, so code that reads PersonList belongs inside that callback.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.content.Context;

import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class VehicleOrderFilter {
    public static final int DEFAULT_DATE_RANGE = R.id.btn_quick_select_date1;
    public static final String EXTRA_KEY_STR_OBJ_JSON = "EXTRA_KEY_STR_OBJ_JSON";
    public String OrderStatusKey = "";
    public static class InnerAccount{
        public String TID;
        public String PersonName;

        public InnerAccount() {
        }

        public InnerAccount(String tid) {
            TID = tid;
        }
    }
    /**
     * Concrete subclass that fixes AsyncBaseEntity's type argument, so AccountList.class can be
     * handed to AsyncGetInterface and Data is read as this type.
     */
    public static class AccountList extends AsyncBaseEntity<AccountList>
    {
        public List<InnerAccount> AccountList;
    }
    /**
     * Static, so every filter instance shares one list; it stays null until a successful
     * getPersonListOnline response replaces it.
     */
    public static List<InnerAccount> PersonList = null;
    public String OrderSourceKey ="";
    public String CustomerName = "";
    public String StartDateTime ="";
    public String EndDateTime ="";
    public String PersonAccountId ="";//销售人员，可选值：PersonList的Tid
    public String PersonAccountName = "";//销售人员名称
    public boolean isCustomDateRange = false;
    public int quickSelectDateRange;

    public static void getPersonListOnline(final Context mContext, VehicleOrderFilter mOrderFilter, final Runnable asyncGetInterfaceCompletedListener)
    {
        new AsyncGetInterface<AccountList>(mContext, "BaseData.Account.AccountList",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AccountList>(){

                    @Override
                    public void onAsyncGetInterfaceCompleted(AccountList entity) {
                        // Only the success branch stores the list and runs the listener; null,
                        // error and missing-data responses show a message and never call it, so
                        // the caller gets no completion signal on failure.
                        if (entity == null) {
                            MessageUtils.showErrorMessageBox(mContext, null, mContext.getString(R.string.label_Net_error_info_message), false);
                        } else if (entity.isResultHadError()) {
                            MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message), entity.Message);
                        } else if (entity.Data == null) {
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1480));
                        } else {
                            PersonList = entity.Data.AccountList;
                            asyncGetInterfaceCompletedListener.run();
                        }
                    }
                }, AccountList.class).setIsShowDialog(true).execute();
    }

    public static VehicleOrderFilter newInstance()
    {
        VehicleOrderFilter orderFilterData = new VehicleOrderFilter();
        orderFilterData.OrderStatusKey = "";
        orderFilterData.isCustomDateRange = false;
        orderFilterData.quickSelectDateRange = DEFAULT_DATE_RANGE;
        final Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        orderFilterData.EndDateTime = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar);
        // EndDateTime is formatted before this add because add changes the same Calendar in place;
        // a filter created on the 2nd of a month starts on the last day but one of the previous
        // month.
        calendar.add(Calendar.DAY_OF_YEAR, -3);
        orderFilterData.StartDateTime = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar);
        return orderFilterData;
    }
}
