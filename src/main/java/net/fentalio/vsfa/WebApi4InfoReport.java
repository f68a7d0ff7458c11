/*
 * Sends a tag and a text to the server's info-report action without waiting, logging the response
 * or error; an exception thrown while building or sending the request is caught and logged, so
 * callers never see it.
 */
package net.fentalio.vsfa;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

public class WebApi4InfoReport {
    private static final String API_ACTION_NAME = "BaseData.InfoReport.InfoReport";

    public static void reportInfo(String tag, String info){
        try {
            LogEx.d(API_ACTION_NAME, "reportInfo", tag, info);
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                    .setActionName(API_ACTION_NAME)
                    .addRequestParams("Tags", tag)
                    .addRequestParams("ReportData", info)
                    .setOnError(apiError -> LogEx.w(API_ACTION_NAME, apiError))
                    .setOnSuccess(apiResponse -> LogEx.i(API_ACTION_NAME, apiResponse.OriginalResponseString))
                    .requestAsync(AsyncEmptyEntity.class);
        }catch(Exception ex){
            LogEx.w(API_ACTION_NAME, "出现未知异常", ex);
        }
    }
}
