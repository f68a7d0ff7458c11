/*
 * Decides whether the user still owes a daily-work completion, and confirms finished work dates
 * with the server. isHaveNoSubmitted combines four inputs: the work date list, the dates recorded
 * locally in FinishedDateState, today's flags in TodayWorkState, and a configurable cutoff time
 * from getFinishDailyWorkLimitTimeCalendar. autoFinishDailyWork gathers earlier unfinished dates
 * and sends them through getConfirmInterface. On a reply without error it records them in
 * FinishedDateState, so later checks treat them as finished. getConfirmInterface refuses to build
 * a request while local data or images remain unuploaded.
 */
package net.fentalio.vsfa.v030v.main;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;

public class FinishDailyWorkModel {
    private static final String TAG = "FinishDailyWorkModel";
    /**
     * The checks run in order and the first one that decides wins. Any earlier work date not yet
     * finished gives true. Today already finished gives false, and today absent from the work date
     * list gives false. A current time not yet past the cutoff also gives false. Only after that
     * are the templates inspected, and with no templates the answer is whether any visit plan was
     * submitted today.
     */
    public static boolean isHaveNoSubmitted(List<MS137_WorkTemplateEntity> workTemplateEntityListArray) {
        String currentYMD3 = VSfaInnerClock.getCurrentYMD3();
        FinishedDateState finishedDateState = new FinishedDateState(BaseApplication.getInstance());
        for (String workDate:MS173_PersonDayDimEntity.DAO.getWorkDateList()){
            if(!workDate.equals(currentYMD3) && !finishedDateState.isDateFinished(workDate)) {
                return true;
            }
        }

        if(finishedDateState.isDateFinished(currentYMD3)) {
            return false;
        }

        if(!MS173_PersonDayDimEntity.DAO.getWorkDateList().contains(currentYMD3)){
            return false;//之前没有选中过日，则无未完成
        }


        Calendar calendar = getFinishDailyWorkLimitTimeCalendar();
        Calendar currentCalendar = VSfaInnerClock.getCurrentCalendar();
        // Reaching the cutoff exactly still counts as not late: with a 15:00 limit, 15:00:00.000
        // returns false and 15:00:00.001 goes on to the template checks.
        if(currentCalendar.compareTo(calendar) <= 0){
            return false;//还没到时间，则不算未完成
        }
        if(workTemplateEntityListArray != null && workTemplateEntityListArray.size() > 0) {
            TodayWorkState todayWorkState = new TodayWorkState();
            for(MS137_WorkTemplateEntity entity : workTemplateEntityListArray){
                // Cases 01 and 02 have no break, so when the route flag is unset control falls
                // into the 05 check and then into the 04 count check; 05 likewise falls into 04.
                // Only 04, 03 and unknown keys stop at a break, after which the loop moves on to
                // the next template.
                switch (entity.getWorkTypeKey()){
                    //NO:定型订单拜访,NO：自由订单拜访
                    case "01":case "02":
                        if(todayWorkState.getRouteVisitHadFinished()){
                            return true;//有路线拜访，就必定要完结
                        }
                        //没完结路线拜访，看看完结了购销拜访了没
                    case "05"://无购销拜访
                        if(todayWorkState.getWorkTypeKey_05VisitHadFinished()){
                            return true;//有购销拜访，就必定要完结
                        }
                        //没有购销但是有补货拜访，那就还得看看补货拜访到了20家没
                    case "04":
                        // The count query takes the template's TID and the current database
                        // datetime, and a missing or non-numeric result becomes 0. With 19 the
                        // template passes; with 20 the method returns true.
                        int todayPuHuoCount = Utils.obj2int(DBHelper.getStringByArgs(R.string.sql_getTodayPuHuoCount,new String[]{entity.getTID(), VSfaInnerClock.getCurrentDateTime4DB()}),0);
                        if(todayPuHuoCount >= 20){
                            return true;
                        }
                        break;
                    case "03"://无需上报
                    default:
                        break;
                }
            }
            // The loop finished without any template returning true, so nothing is outstanding.
            return false;
        }
        // Reached only when the template list is null or empty.
        int todaySubmitPlanCount = Utils.obj2int(DBHelper.getStringByArgs(R.string.sql_getTodaySubmitPlanCount,new String[]{VSfaInnerClock.getCurrentDateTime4DB()}),0);
        return todaySubmitPlanCount > 0;//有提交过拜访计划，就要完成完结
    }

    /**
     * 标记今天的路线拜访已完结
     */
    public static void setRouteVisitHadFinished() {
        new TodayWorkState().setRouteVisitHadFinished();
    }

    public static void setWorkTypeKey_05VisitHadFinished() {
        new TodayWorkState().setWorkTypeKey_05VisitHadFinished();
    }

    /**
     * Keeps today's completion flags in shared state named by TAG. Each setter stores the current
     * date string instead of a boolean, and each getter compares that string with the current
     * date. A flag set yesterday therefore reads as false today without any reset.
     */
    public static class TodayWorkState extends BaseState {
        public TodayWorkState() {
            super(BaseApplication.getInstance(), TAG);
        }

        public boolean getRouteVisitHadFinished() {
            return VSfaInnerClock.getCurrentYMD3().equals(getString("RouteVisitHadFinished", ""));
        }

        public boolean getWorkTypeKey_05VisitHadFinished() {
            return VSfaInnerClock.getCurrentYMD3().equals(getString("WorkTypeKey_05VisitHadFinished", ""));
        }

        public void setRouteVisitHadFinished() {
            putString("RouteVisitHadFinished", VSfaInnerClock.getCurrentYMD3()).commit();
        }
        public void setWorkTypeKey_05VisitHadFinished() {
            putString("WorkTypeKey_05VisitHadFinished", VSfaInnerClock.getCurrentYMD3()).commit();
        }
    }

    /**
     * Counts local rows still waiting for upload with one SQL query; an unparsable result is
     * treated as 0, which getConfirmInterface takes to mean nothing is pending.
     */
    public static int getUnUploadDataAndImageCount(){
        return  Utils.obj2int(DBHelper.getString(R.string.sql_getUnUploadDataAndImageCount),0);
    }

    @Nullable//如果返回null，则表示当前不能调用接口
    public static AsyncGetInterface<?> getConfirmInterface(Activity activity, String[] workDateList, AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<DailyFinishResponseChild> listener){
        // Any pending upload blocks the request and shows a message box in its place, so the
        // caller only has to check for null.
        if(getUnUploadDataAndImageCount() != 0){
            LogEx.d("FinishDailyWorkModel","无法完成工作","因为本地存在未上传成功的数据");
            MessageUtils.showOkMessageBox(activity,TextUtils.getString(R.string.h1070), TextUtils.getString(R.string.h1188));
            return null;
        }
        LogEx.d("FinishDailyWorkModel","JML.WorkComplete.Confirm WorkDate", JsonUtils.toJson(workDateList));
        JsonObject jsonObject = new JsonObject();
        // The date array is serialized to a JSON string and added as a string property, so
        // WorkDate reaches the server as a string value holding the array text.
        jsonObject.addProperty("WorkDate", JsonUtils.toJson(workDateList));
        return new AsyncGetInterface<>(activity,"JML.WorkComplete.Confirm",jsonObject, listener,DailyFinishResponseChild.class);
    }
    /**
     * Response type for the confirm call; it declares nothing of its own and relies on
     * AsyncBaseEntity for the error state and Message.
     */
    public static class DailyFinishResponseChild extends AsyncBaseEntity<DailyFinishResponseChild> {

    }

    /**
     * Runs only when the lessee setting enables it, and today is left out of the dates sent, so
     * only earlier unfinished work dates are confirmed. The request runs without a progress
     * dialog. Null or error replies are only logged and leave the dates unrecorded, so a later
     * call sends them again.
     */
    public static void autoFinishDailyWork(Activity activity) {
        if(!CM01_LesseeCM.isNeedAutoFinishDailyWork()){
            return;
        }
        String currentYMD3 = VSfaInnerClock.getCurrentYMD3();
        List<String> unConfirmDateList = new ArrayList<>();
        FinishedDateState finishedDateState = new FinishedDateState(BaseApplication.getInstance());
        for (String workDate:MS173_PersonDayDimEntity.DAO.getWorkDateList()){
            if(!workDate.equals(currentYMD3) && !finishedDateState.isDateFinished(workDate)) {
                unConfirmDateList.add(workDate);
            }
        }
        if(unConfirmDateList.isEmpty()){
            LogEx.i(TAG,"autoFinishDailyWork","非今天之前的都全部提交了.");
            return;
        }

        LogEx.i(TAG,"autoFinishDailyWork",unConfirmDateList);
        @SuppressWarnings("rawtypes")
        AsyncGetInterface asyncGetInterface = FinishDailyWorkModel.getConfirmInterface(activity, unConfirmDateList.toArray(new String[0]), new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<DailyFinishResponseChild>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable DailyFinishResponseChild object) {
                if(object == null) {
                    LogEx.w(TAG,"autoFinishDailyWork", "onAsyncGetInterfaceCompleted", "object == null");
                    return;
                }
                if(object.isResultHadError()){
                    LogEx.w(TAG,"autoFinishDailyWork", "onAsyncGetInterfaceCompleted", object.Message);
                    return;
                }
                // The same FinishedDateState instance that chose the dates records them, so its
                // cached list matches what addDate writes to storage.
                for(String finishDate : unConfirmDateList) {
                    finishedDateState.addDate(finishDate);
                }
                LogEx.i(TAG,"autoFinishDailyWork", "执行成功.");
            }
        });
        // Null means pending uploads blocked the request, and getConfirmInterface has already
        // shown the message box.
        if(asyncGetInterface == null) {
            return;
        }
        asyncGetInterface.setIsShowDialog(false);
        //noinspection unchecked
        asyncGetInterface.execute();
    }

    /**
     * <font color = red>!!!注意：SP的Key一定不能相同，否者其他【全局SP】会被覆盖!!!</font>
     */
    public static class FinishedDateState extends BaseState{
        private static final String KEY_FINISHED_DATE_LIST = "已经调用过完成接口的日期列表";

        /**
         * Uses its own state name, distinct from the TAG that TodayWorkState uses, as the warning
         * above requires.
         */
        public FinishedDateState(Context context) {
            super(context, "FinishDailyWorkActivity.FinishedDateState");
        }
        /**
         * Skips any date already finished locally or on the server, so the stored list never gains
         * a duplicate. A new date is appended to the cached list, and the whole list is written
         * back before the commit.
         */
        public void addDate(String date) {
            if(isDateFinished(date)){
                return;
            }
            getFinishedDateList().add(date);
            putStringList(KEY_FINISHED_DATE_LIST, getFinishedDateList());
            commit();
        }

        /**
         * Lazily loaded copy of the stored list that addDate changes in place; another instance
         * that loaded earlier will not see dates added through this one.
         */
        private List<String> mFinishedDateList;
        /**
         * Loads once per instance, and a null stored list becomes an empty list, so callers never
         * receive null.
         */
        private List<String> getFinishedDateList() {
            if(mFinishedDateList == null) {
                mFinishedDateList = getStringList(KEY_FINISHED_DATE_LIST);
            }
            if(mFinishedDateList == null) {
                mFinishedDateList = new ArrayList<>();
            }
            return mFinishedDateList;
        }

        /**
         * A date counts as finished if it was confirmed locally or is marked finished by the
         * server data.
         */
        public boolean isDateFinished(String date) {
            return getFinishedDateList().contains(date)
                || MS173_PersonDayDimEntity.DAO.isDateFinished(date);//服务器已完结的也算
        }
    }

    /**
     * Returns today's date with the time set to FinishDailyWorkLimitTime, read from the second
     * server's config first and defaulting to "15:00". For "18:30" the result is today at
     * 18:30:00.000, since seconds from an HH:mm parse are 0. A value that fails to parse is logged
     * and falls back to today at 15:00:00.000.
     */
    public static Calendar getFinishDailyWorkLimitTimeCalendar() {
        String finishDailyWorkLimitTimeString = CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("FinishDailyWorkLimitTime","15:00");
        try{
            Calendar finishDailyWorkLimitTimeCalendar = DateTimeUtils.parseAsCalendar("HH:mm", finishDailyWorkLimitTimeString);
            Calendar calendar = VSfaInnerClock.getCurrentCalendar();
            calendar.set(Calendar.HOUR_OF_DAY,finishDailyWorkLimitTimeCalendar.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE,finishDailyWorkLimitTimeCalendar.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND,finishDailyWorkLimitTimeCalendar.get(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND,0);
            return calendar;
        }catch(Exception ex){
            LogEx.w(TAG,"CM01.FinishDailyWorkLimitTime数据格式异常",finishDailyWorkLimitTimeString, ex);
            Calendar calendar = VSfaInnerClock.getCurrentCalendar();
            calendar.set(Calendar.HOUR_OF_DAY,15);
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);
            calendar.set(Calendar.MILLISECOND,0);
            return calendar;
        }
    }

    /**
     * True when today is finished locally or on the server; unlike isHaveNoSubmitted it ignores
     * earlier dates and the cutoff time.
     */
    public static boolean isTodayHadSubmitted() {
        return new FinishedDateState(BaseApplication.getInstance()).isDateFinished(VSfaInnerClock.getCurrentYMD3());
    }
}
