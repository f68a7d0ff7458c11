/*
 * Groups the static helpers for the sun project: a feature switch, a check of whether a customer
 * is enrolled, server calls that query, add and delete enrolled customers, parsing of the query
 * response, and a year-month ID helper. All three server calls go through the AsyncGetInterface4
 * builder with a progress dialog. An error is shown in a message box titled for the operation, and
 * the caller's callback runs only on success. isJMLMP_Sun returns false whenever the switch is
 * off.
 */
package net.fentalio.vsfa.v129v.jmlmp;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemMarkerInfo;

import org.json.JSONArray;

public class SunProjectManager {
    private static final String TAG = "小太阳工程";

    /**
     * Reads the "EnableSunProject" switch from the main server's lessee settings, passing the
     * build flag as the second argument.
     */
    public static boolean isEnabled() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableSunProject", BuildConfig.IS_DEV_FOR_JMLMP);
    }

    /**
     * Resolves membership in order: switch off gives false; a non-blank flag decides directly, so
     * "1" gives true and "0" gives false with no lookup; otherwise a cached value under
     * "isJMLMP_Sun."+TID is used; otherwise the DAO result is stored in the cache, and put's
     * return value is returned.
     */
    public static boolean isJMLMP_Sun(String isLittleSun, String customerTID) {
        if (!isEnabled()) return false;
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(isLittleSun)) {
            return "1".equals(isLittleSun);
        }
        String key= "isJMLMP_Sun."+customerTID;
        Boolean b = (Boolean) WhenFullInitSyncThenAutoClearCache.get(key);
        if(b!=null) return b;
        return WhenFullInitSyncThenAutoClearCache.put(key,RS266_Customer_UserEntity.DAO.isSunCus(customerTID));
    }

    /**
     * Takes the "IsLittleSun" value and customer ID from the list marker info.
     */
    public static boolean isJMLMP_Sun(CustomerListItemMarkerInfo customer) {
        if (!isEnabled()) return false;
        return isJMLMP_Sun(customer.getValue("IsLittleSun"), customer.getCustomerID());
    }

    /**
     * On success onFinished receives the parsed list, which getCusList never returns as null; on
     * error only the message box appears and onFinished is not called.
     */
    public static void getListOnline(BaseActivity activity, final Runnable1<List<CustomerEntity>> onFinished) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseList>()
                .setActionName("JML.LittleSun.Query")
                .setOnError(ex -> MessageUtils.showOkMessageBox(activity, TextUtils.getString(R.string.h1131), ex.getMessage()))
                .setOnSuccess(data -> onFinished.run(data.getCusList()))
                .requestAsyncWithDialog(activity, ApiResponseList.class, TextUtils.getString(R.string.h1131));
    }

    /**
     * Sends the customer TID as "CustomerID"; onOk runs only after the server accepts the add.
     */
    public static void addOnline(BaseActivity activity, String customerTID, Runnable onOk) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                .setActionName("JML.LittleSun.Add")
                .addRequestParams("CustomerID", customerTID)
                .setOnError(ex -> MessageUtils.showOkMessageBox(activity, TextUtils.getString(R.string.label_add), ex.getMessage()))
                .setOnSuccess(data -> onOk.run())
                .requestAsyncWithDialog(activity, AsyncEmptyEntity.class, TextUtils.getString(R.string.label_add));
    }

    /**
     * Shows a confirmation with the customer name as title; the cancel button has a null listener,
     * and only the delete button calls deleteOnline.
     */
    public static void onDeleteClick(Context mContext, CustomerEntity customer, final Runnable onOk) {
        MessageUtils.showQuestionMessageBox(mContext, customer.getCustomerName()
                , "确认将其从小太阳工程删除?"
                , "取消", null, "删除"
                , new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        deleteOnline(mContext, customer.getTID(), onOk);
                    }
                }
        );
    }

    /**
     * Follows the same request pattern as addOnline, with the delete action and title.
     */
    public static void deleteOnline(Context mContext, String customerTID, final Runnable onOk) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                .setActionName("JML.LittleSun.Delete")
                .addRequestParams("CustomerID", customerTID)
                .setOnError(ex -> MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_delete), ex.getMessage()))
                .setOnSuccess(data -> onOk.run())
                .requestAsyncWithDialog(mContext, AsyncEmptyEntity.class, TextUtils.getString(R.string.label_delete));
    }

    /**
     * Data and its Customers field come from the parent response class; Customers holds JSON array
     * text that getCusList turns into entities.
     */
    public static class ApiResponseList extends InterfaceDownCustomer.SearchResponseChild {
        @NonNull
        public List<CustomerEntity> getCusList() {
            try {
                // Null data, missing customers, or the literal text "null" all give an empty list.
                if (Data == null || Data.Customers == null || "null".equals(Data.Customers)) {
                    return new ArrayList<>();
                }
                JSONArray cusListJsonArray = new JSONArray(Data.Customers);
                LogEx.d(TAG,"获取到客户数量=",cusListJsonArray.length());
                ArrayList<CustomerEntity> cusList = new ArrayList<>();
                for (int i = 0; i < cusListJsonArray.length(); i++) {
                    cusList.add(InterfaceDownCustomer.parseCustomerJSON(cusListJsonArray.getJSONObject(i)));
                }
                return cusList;
            } catch (Exception e) {
                LogEx.e("搜索客户异常", e);
                ToastEx.makeTextAndShowLong("数据解析出错:" + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    /**
     * Moves to midnight on the first day of the current month, shifts by offset months and formats
     * the result as yyyyMM. Calendar.add carries into the year, so offset -1 in the first month of
     * a year gives the twelfth month of the previous year.
     */
    public static String getMonthID(int offset) {
        Calendar lastMonth = VSfaInnerClock.getCurrentCalendar();
        lastMonth.set(Calendar.HOUR_OF_DAY, 0);
        lastMonth.set(Calendar.MINUTE, 0);
        lastMonth.set(Calendar.SECOND, 0);
        lastMonth.set(Calendar.MILLISECOND, 0);
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.add(Calendar.MONTH, offset);
        return DateTimeUtils.getFormatedDateTime("yyyyMM", lastMonth);
    }
}
