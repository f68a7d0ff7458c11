/*
 * Fetches one month's income summary and its day records. initModelAsync reads the month label
 * extra and reduces it to digits as the month code. It then calls "JML.SalePut.IncomeDay" with the
 * person id and keeps the response Data. The day records arrive as a JSON string and are decoded
 * into a list only when asked for. Nothing is written to or read from instance state.
 */
package net.fentalio.vsfa.v118v.money_report;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class MoneyReportDayListModel implements IBaseModel {
    /**
     * Carries the month label set by MoneyReportDayListActivity.startActivity.
     */
    public static final String EXTRA_KEY_STR_ID = "ID";

    private String mMonthName;

    private ApiResponseData mApiResponseData;

    public ApiResponseData getApiResponseData() {
        return mApiResponseData;
    }

    /**
     * Requires loaded data, because getApiResponseData() is dereferenced directly. Returns null
     * when decoding yields null; otherwise returns a fixed-size list backed by the decoded array.
     */
    public List<DayRecords> getApiResponseDayRecords() {
        DayRecords[] dayRecords = getApiResponseData().getDayRecords();
        if(dayRecords == null){
            return null;
        }
        return Arrays.asList(dayRecords);
    }

    public CharSequence getMonthName() {
        return mMonthName;
    }

    @Override
    public void initModelAsync(@NonNull Bundle extras) throws Exception {
        // The extra must be present, since no default is given and replaceAll is called on the
        // value next.
        mMonthName = extras.getString(EXTRA_KEY_STR_ID);
        ApiResponse apiResponse = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("JML.SalePut.IncomeDay")
                .addRequestParams("PersonID", VSfaConfig.getLastLoginEntity().getPersonID())
                .addRequestParams("MonthCode", mMonthName.replaceAll("[^\\d]",""))//从"2017年04月"格式中生成"201704"
                .request(ApiResponse.class);
        // A null response leaves mApiResponseData null.
        if(apiResponse == null)return;
        mApiResponseData = apiResponse.Data;
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData>{}

    public static class ApiResponseData{
        public String MonthTotal;
        public String YiFa;
        public String JiFeng;
        public String WeiFa;
        /**
         * A JSON array string, decoded again on every getDayRecords call.
         */
        private String DayRecords;
        public DayRecords[] getDayRecords(){
            return JsonUtils.fromJson(this.DayRecords,DayRecords[].class);
        }
    }

    /**
     * One day's row. DayStr is shown as the row title and DayDate is passed to the detail screen.
     */
    public static class DayRecords{
        public String DayDate;
        public String DayStr;
        public String Total;
        public String JiFeng;
        public String YiFa;
        public String WeiFa;
    }

    public static class ListItemViewModel{
        public String ID;
        public int Icon;
        public CharSequence Title;
        public CharSequence Summary;
        public CharSequence Amount;
    }
}
