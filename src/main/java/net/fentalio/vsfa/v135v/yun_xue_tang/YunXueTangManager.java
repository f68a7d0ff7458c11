/*
 * Fetches the number of unfinished study tasks from a server API and keeps it in static state.
 * After every request that finishes, whether it succeeds or fails, ACTION_NAME_OF_REFRESH_FINISHED
 * is sent as a local broadcast so receivers can read getUnFinishedTotalCount(). refreshOnline()
 * runs only when the current role has the menu. showUnFinishedTaskInfo() runs when any role has
 * the menu and NeedShowToday is set, and after the request it shows a dialog if the count is
 * positive. A request made inside the throttle window is skipped and the last count is kept.
 */
package net.fentalio.vsfa.v135v.yun_xue_tang;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;

public class YunXueTangManager
{
    public static final String MENU_URL = "YunXueTang";
    public static final String ACTION_NAME_OF_REFRESH_FINISHED = "ActionNameOfRefreshOnlineFinshed";
    /**
     * Set outside this class; it is read only by showUnFinishedTaskInfo() and is never cleared
     * here.
     */
    public static boolean NeedShowToday;
    /**
     * Holds -1 after a failed request, 0 when there is no positive total, and otherwise the server
     * total.
     */
    private static int mUnFinishedTotalCount;
    private static long mLastRequestTime = 0;;

    public static String getH5FullUrl()
    {
        return ServerConfig.getWebServiceUrl("/H5/Module/YunXueTang/YunXueTang.dist/#/", null);
    }

    public static int getUnFinishedTotalCount()
    {
        return mUnFinishedTotalCount;
    }

    public static boolean isEnabled()
    {
        return MenuPermissionConfig.isAccountHaveAnyMenu(MENU_URL);
    }

    public static boolean isEnabledOfCurrentRole()
    {
        return MenuPermissionConfig.isCurrentRoleHaveMenu(MENU_URL);
    }

    public static void refreshOnline()
    {
        if(!isEnabledOfCurrentRole())return;

        requestTotalCountOnline(null);
    }

    private static void requestTotalCountOnline(Runnable callback)
    {
        // The throttle window comes from config and defaults to 5000 ms. Example: a request at
        // elapsed time 10000 sets mLastRequestTime, and a call at 14000 gives 4000 <= 5000, so it
        // is skipped.
        int requestFrequencyMs = CM01_LesseeCM.getIntOnlyFromMainServer("YunXueTangRequestTimeLimitByMs", 5000);
        if(SystemClock.elapsedRealtime() - mLastRequestTime <= requestFrequencyMs)//默认5秒内的重复请求就忽略
        {
            LogEx.i(MENU_URL, "刷新频率过高,本次刷新已忽略",requestFrequencyMs);
            // The callback still runs on a skipped request, so the dialog can show the previous
            // count.
            if(callback != null) callback.run();
            return;
        }
        // The time is stamped before the asynchronous call, so a request that later fails also
        // starts the window.
        mLastRequestTime = SystemClock.elapsedRealtime();

        Calendar calendar = InnerClock.getCurrentCalendarAndOnlyDate();
        //易学堂开始,结束日期范围取最近n天(可以从CM01中获取)
        int requestUnFinishedTaskDays = CM01_LesseeCM.getIntOnlyFromMainServer("YunXueTangRequestUnFinishedTaskDays", -30);
        // The offset defaults to -30, so StartDate is 30 days before today and EndDate is today.
        calendar.add(Calendar.DAY_OF_YEAR, requestUnFinishedTaskDays);
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("DMS.api.YunXueTang.GetStudyTaskList")
                .addRequestParams("PersonID", VSfaConfig.getLastLoginEntity().getPersonID())
                .addRequestParams("page", 1).addRequestParams("pageSize", 1).addRequestParams("statusKey", "01")//01:未完成
                .addRequestParams("StartDate", DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar))
                .addRequestParams("EndDate", VSfaInnerClock.getCurrentYMD3())
                .setOnError(error -> {
                    // On error the count becomes -1 and the callback is not run, so no dialog
                    // appears.
                    mUnFinishedTotalCount = -1;
                    LogEx.w(MENU_URL, "刷新未完成的学习任务数量异常=", error.getMessage());
                    LocalBroadcastUtils.sendBroadcast(new Intent(ACTION_NAME_OF_REFRESH_FINISHED));
                })
                .setOnSuccess(response -> {
                    // A missing Data object or a total of zero or less both give 0.
                    int total = (response.Data==null || response.Data.total<=0) ? 0 : response.Data.total;
                    mUnFinishedTotalCount = total;
                    LogEx.i(MENU_URL, "刷新到未完成的学习任务数量=", total);
                    LocalBroadcastUtils.sendBroadcast(new Intent(ACTION_NAME_OF_REFRESH_FINISHED));
                    if(callback != null) callback.run();
                }).requestAsync(ApiResponse.class);
    }

    public static void showUnFinishedTaskInfo()
    {
        if(isEnabled() && NeedShowToday)
        {
            // The dialog step is passed as the callback, so it runs only after a successful
            // request or a throttled skip.
            requestTotalCountOnline(YunXueTangManager::showUnFinishedTaskInfo_showTipDialog);
        }
    }
    private static void showUnFinishedTaskInfo_showTipDialog()
    {
        // A count of -1 (error) or 0 shows nothing.
        if(mUnFinishedTotalCount>0)
        {
            // The Close button has no listener. The other button opens WebActivity on the H5 URL
            // in the activity that is current at click time.
            MessageUtils.showQuestionMessageBox(ActivityTracker.requireActivity(),
                                   TextUtils.getString(R.string.title_yunxuetang_unfinish_task_tip),
                                   TextUtils.getString(R.string.info_yunxuetang_unfinish_task_tip, mUnFinishedTotalCount),
                                   TextUtils.getString(R.string.label_close),null,
                                   TextUtils.getString(R.string.label_go2view),new OnNoRepeatDialogClickListener() {
                                                         @Override
                                                         protected void onClickEx(DialogInterface dialog, int which) {
                                                             Intent intent2Web = new Intent(ActivityTracker.requireActivity(), WebActivity.class);
                                                             intent2Web.putExtra("url", getH5FullUrl());
                                                             ActivityTracker.requireActivity().startActivity(intent2Web);
                                                         }
                            });
        }
    }

    /**
     * Wraps the response so that Data is typed as ApiResponseData, whose total field is the only
     * one read.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {}
    public static class ApiResponseData{
        public int total;
    }
}
