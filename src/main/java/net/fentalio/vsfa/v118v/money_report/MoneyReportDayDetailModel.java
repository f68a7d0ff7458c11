/*
 * Loads one day's income detail for the logged-in person. initModelAsync first checks that the
 * date extra parses as yyyy-MM-dd. It then requests the "JML.SalePut.IncomeDtl" action with the
 * person id and date, and keeps the response Data for the activity. The record lists arrive as
 * JSON strings, which ApiResponseData's getters decode into arrays on each call. Nothing is
 * written to or read from instance state.
 */
package net.fentalio.vsfa.v118v.money_report;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;

import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class MoneyReportDayDetailModel implements IBaseModel {
    /**
     * Serves both as the intent extra key and as the date pattern given to parseAsCalendar.
     */
    public static final String EXTRA_KEY_STR_YYYY_MM_DD = "yyyy-MM-dd";

    private String mDate;

    private ApiResponseData mApiResponseData;

    public ApiResponseData getApiResponseData() {
        return mApiResponseData;
    }

    public String getDate() {
        return mDate;
    }

    @Override
    public void initModelAsync(@NonNull Bundle extras) throws Exception {
        // The "" default makes a missing extra fail the blank check instead of yielding null.
        mDate = extras.getString(EXTRA_KEY_STR_YYYY_MM_DD,"");
        // The message includes the received value, so a rejected date shows up in the exception.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mDate)||isInValidYYYY_MM_DD(mDate)){
            throw new IllegalArgumentException("错误的参数!正确参数格式YYYY-MM-DD,实际接收到的参数为:"+mDate);
        }
        ApiResponse apiResponse = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("JML.SalePut.IncomeDtl")
                .addRequestParams("PersonID", VSfaConfig.getLastLoginEntity().getPersonID())
                .addRequestParams("DayDate", mDate)
                .request(ApiResponse.class);
        // A null response leaves mApiResponseData null, and the activity then shows only the
        // title.
        if(apiResponse == null)return;
        mApiResponseData = apiResponse.Data;
    }

    //检测日期格式是否合法
    private boolean isInValidYYYY_MM_DD(String yyyy_MM_dd){
        try {
            return null == DateTimeUtils.parseAsCalendar(EXTRA_KEY_STR_YYYY_MM_DD,yyyy_MM_dd);
        } catch (ParseException e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Nothing is stored, so mDate and the response data are not kept in the bundle.
     */
    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {
    }

    /**
     * Wrapper whose Data holds the decoded ApiResponseData.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData>{}

    /**
     * Amounts are strings that the activity formats with getPrice. The three record fields hold
     * JSON arrays, and each getter decodes its field again whenever it is called.
     */
    public class ApiResponseData{
        public String TiChengRecords;
        public TiCheng[] getTiChengRecords(){
            return JsonUtils.fromJson(this.TiChengRecords,TiCheng[].class);
        }
        public String ShiJi;
        public String BiaoZhun;
        public String JiFengRecords;
        public JiFeng[] getJiFengRecords(){
            return JsonUtils.fromJson(this.JiFengRecords,JiFeng[].class);
        }

        public String QiTaRecords;
        public QiTa[] getQiTaRecords() {
            return JsonUtils.fromJson(this.QiTaRecords,QiTa[].class);
        }
        public String Total;
    }

    public class TiCheng{
        public String ProductName;
        public String Count;
        public String FactCoin;
        public String BiaoZhun;
        public String SumCoin;
    }
    /**
     * The sign of Direction decides the minus prefix and the green or red colour in the activity.
     */
    public class JiFeng{
        public String Name;
        public String Coin;
        public int Direction;
    }
    /**
     * IsCash picks which of two string resources labels the row.
     */
    public class QiTa{
        public String Coin;
        public String Remark;
        public boolean IsCash;
    }
}
