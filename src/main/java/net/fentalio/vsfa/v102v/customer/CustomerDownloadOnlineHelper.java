/*
 * Searches customers on the server and hands the parsed CustomerEntity list to a listener. dowload
 * builds the JSON request from a DownloadParameter and runs it through AsyncGetInterface.
 * onExecuteResultPost checks the response, parses its Customers string as a JSON array, and
 * converts each element with parseCustomerJSON. Failure paths give the listener null; success
 * gives a list, which is empty for an empty array.
 */
package net.fentalio.vsfa.v102v.customer;

import android.app.Activity;
import android.content.ContentValues;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDownloadOnlineHelper {
    private final Activity mActivity;
    /**
     * Receives null on every failure path shown, after a toast in onExecuteResultPost or only a
     * log in dowload.
     */
    private final OnCustomerDownloadFinishedListener mListener;
    public CustomerDownloadOnlineHelper(Activity activity,OnCustomerDownloadFinishedListener listener)
    {
        mActivity = activity;
        mListener = listener;
    }
    public interface OnCustomerDownloadFinishedListener{
        void onCustomerDownloadFinished(@Nullable List<CustomerEntity> resultList);
    }

    /**
     * Fields are sent as request properties with null strings replaced by valueOfNoNull.
     * UrlNewActionName is not sent; it only chooses the server action.
     */
    public static class DownloadParameter {
        public String CustomerName;
        public String OrgID;
        public String StateID;
        public double Latitude;
        public double Longitude;
        public int DistanceRange;
        public String PersonID;
        public boolean IsOnlyPlan;

        public String UrlNewActionName;
    }
    /**
     * Customers holds the customer array as a JSON string, parsed later with org.json.
     */
    public static class SearchResponseVehiclePale{
        String Customers;
    }
    public static class SearchResponseChild extends AsyncBaseEntity<SearchResponseVehiclePale> {

    }
    public void dowload(DownloadParameter p)
    {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("CustomerName", TextUtils.valueOfNoNull(p.CustomerName));
            jsonObject.addProperty("OrgID", TextUtils.valueOfNoNull(p.OrgID));
            jsonObject.addProperty("StateID", TextUtils.valueOfNoNull(p.StateID));
            jsonObject.addProperty("Latitude", TextUtils.valueOfNoNull(p.Latitude));
            jsonObject.addProperty("Longitude", TextUtils.valueOfNoNull(p.Longitude));
            jsonObject.addProperty("DistanceRange", TextUtils.valueOfNoNull(p.DistanceRange));
            jsonObject.addProperty("PersonID", TextUtils.valueOfNoNull(p.PersonID));
            jsonObject.addProperty("IsOnlyPlan", TextUtils.valueOfNoNull(p.IsOnlyPlan));
            // A blank action name falls back to the default customer search action.
            String action=  TextUtils.isEmptyOrOnlyWhiteSpace(p.UrlNewActionName) ? "BaseData.Customer.Search" : p.UrlNewActionName;
            new AsyncGetInterface<CustomerDownloadOnlineHelper.SearchResponseChild>(mActivity,
                    action, jsonObject, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<CustomerDownloadOnlineHelper.SearchResponseChild>() {
                @Override
                public void onAsyncGetInterfaceCompleted(@Nullable CustomerDownloadOnlineHelper.SearchResponseChild result) throws Exception {
                    onExecuteResultPost(result);
                }
            }, CustomerDownloadOnlineHelper.SearchResponseChild.class)
                    .execute();
        }catch (Exception ex)
        {
            LogEx.e("CustomerDownloadOnlineHelper","dowload Exception",ex);
            // Exceptions while building or starting the request are reported as null without a
            // toast.
            mListener.onCustomerDownloadFinished(null);
        }
    }

    private void onExecuteResultPost(@Nullable CustomerDownloadOnlineHelper.SearchResponseChild result) {
        try {
            if(result == null) {
                ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
                mListener.onCustomerDownloadFinished(null);
                return;
            }
            // The server flagged an error, so its own message is shown.
            if (result.isResultHadError()) { // 网络畅通
                ToastEx.makeTextAndShowLong(TextUtils.valueOfNoNull(result.Message));
                mListener.onCustomerDownloadFinished(null);
                return;
            }
            // Missing data or the literal string "null" counts as no customers found. An empty
            // array "[]" passes this check and yields an empty list instead.
            if (result.Data == null || result.Data.Customers == null || "null".equals(result.Data.Customers)) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1406));
                mListener.onCustomerDownloadFinished(null);
                return;
            }
            // Malformed JSON or a non-object element throws into the catch below, which toasts the
            // parse error and reports null.
            JSONArray jsonArray = new JSONArray(result.Data.Customers);
            List<CustomerEntity> resultList = new ArrayList<CustomerEntity>(jsonArray.length());
            for (int i=0;i < jsonArray.length(); i++) {
                resultList.add(parseCustomerJSON(jsonArray.getJSONObject(i)));
            }
            mListener.onCustomerDownloadFinished(resultList);
        } catch (Exception ex) {
            LogEx.e("搜索客户异常", ex);
            ToastEx.makeTextAndShowLong("数据解析出错:"+ex.getMessage());
            mListener.onCustomerDownloadFinished(null);
        }
    }

    /**
     * Copies each JSON field into ContentValues. Audit and domain fields are skipped, matched
     * case-insensitively, and IsDelete and IsEnabled are forced to "0" and "1" whatever the server
     * sent. Fields whose value is empty or JSON null are skipped, since JSONObject.NULL prints as
     * "null". For example, {"CustomerName":"A","IsDelete":"1","RVersion":5} gives CustomerName=A
     * and IsDelete=0.
     */
    private CustomerEntity parseCustomerJSON(JSONObject item) throws JSONException {
        CustomerEntity entity = new CustomerEntity();
        ContentValues cv = new ContentValues();
        Iterator<String> keys = item.keys();
        while (keys.hasNext()) {
            String fieldName = TextUtils.valueOfNoNull(keys.next());
            if (TextUtils.isEmpty(fieldName)
                    || "DomainID".equalsIgnoreCase(fieldName)
                    || "LastUpdatePersonID".equalsIgnoreCase(fieldName)
                    || "LastUpdateAccountID".equalsIgnoreCase(fieldName)
                    || "LastUpdateDateTime".equalsIgnoreCase(fieldName)
                    || "CreatePersonID".equalsIgnoreCase(fieldName)
                    || "CreateAccountID".equalsIgnoreCase(fieldName)
                    || "CreateDateTime".equalsIgnoreCase(fieldName)
                    || "RVersion".equalsIgnoreCase(fieldName)
                    ) {
                continue;
            }

            if("IsDelete".equals(fieldName)) {
                cv.put(fieldName, "0");
                continue;
            }
            if("IsEnabled".equals(fieldName)) {
                cv.put(fieldName, "1");
                continue;
            }
            String fieldValue = TextUtils.valueOfNoNull(item.get(fieldName));
            if ("null".equals(fieldValue)||TextUtils.isEmpty(fieldValue)) {
                continue;
            }
            cv.put(fieldName, fieldValue);

            // setValues is called with the same growing ContentValues each time a field is stored.
            // LastVisitDateTime and F11 are additionally set through their own setters.
            entity.setValues(cv);
            if ("LastVisitDateTime".equals(fieldName)) {
                entity.setLastVisitTime(fieldValue);
            }
            if ("F11".equals(fieldName)) {
                entity.setF11(fieldValue);
            }
        }
        return entity;
    }

}
