/*
 * Runs a floating assistant bubble that appears over the app's activities. It shows a tip's text,
 * can speak it through SpeechHelper, and closes either at once or after a short goodbye tip. The
 * public autoShow methods are hooks called from other screens. Most of them check the lessee
 * switch, and often build flags, time windows or local database queries, before they build a
 * TipData and pass it to showFloatHelper. Static fields hold shared state: the salutation and
 * gender read from the logged-in person's ID card, a queue of pushed tips mirrored into persisted
 * state, show-once flags and the resume throttle time. Activities report their start and stop
 * through onActivityStart and onActivityStop so the floating-view library can attach the bubble to
 * the activity in front.
 */
package net.fentalio.vsfa.v009v.float_helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.imuxuan.floatingview.EnFloatingView;
import com.imuxuan.floatingview.FloatingMagnetView;
import com.imuxuan.floatingview.FloatingView;
import com.imuxuan.floatingview.MagnetViewListener;
import com.sylatia.datasync2.SyncTaskManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.Runnable1NoNull;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v030v.main.FinishDailyWorkModel;
import net.fentalio.vsfa.v050v.timinglocate.TimingLocateConfig;
import net.fentalio.vsfa.v113v.fee.jmlyp.special.MS361_Duty_ConfigEntity;

/**
 * 小精灵帮助类
 */
public class FloatHelper {

    /**
     * Used as the log tag and also passed to BaseState as the name of the persisted state.
     */
    private static final String TAG = "FloatHelper";

    /**
     * One element of the pushed-tip JSON array. Only Tip is read, and its {NAME} and {称呼}
     * placeholders are replaced with the salutation before it is shown.
     */
    public static class ReceivePushCommand {
        public String Tip;
    }

    /**
     * Created lazily by getState and holds the persisted queue of pushed tips.
     */
    @SuppressLint("StaticFieldLeak")
    private static InnerState mState;
    /**
     * Cached after the first successful lookup. Nothing in this class resets it, so it keeps its
     * value for the life of the process.
     */
    private static String mSalutationName;
    /**
     * In-memory copy of the pushed-tip queue. Null means it must be parsed again from state;
     * autoShowWhenOnReceivePushCommands sets it to null after storing new JSON.
     */
    private static List<ReceivePushCommand> mReceivePushCommands;

    private static class InnerState extends BaseState {
        public InnerState() {
            super(TAG);
        }

        @Nullable
        public String getReceivePushCommandsJson() {
            return getString("ReceivePushCommandsJson", null);
        }

        /**
         * Blank input removes the key instead of storing it, so the getter then returns null.
         * Every call commits at once.
         */
        public void setReceivePushCommandsJson(String receivePushCommandsJson) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(receivePushCommandsJson))
                remove("ReceivePushCommandsJson");
            else
                putString("ReceivePushCommandsJson", receivePushCommandsJson);
            commit();
        }
    }

    /**
     * Creates the state on first use. The check is not synchronized.
     */
    public static InnerState getState() {
        if (mState == null)
            mState = new InnerState();
        return mState;
    }

    /**
     * Touches views, so it runs directly on the main thread or posts itself there. It passes
     * isReplaceMode as true, which makes the tip speak even when the two speech settings are off.
     */
    public static void showFloatHelperWithForceMode(final TipData tipData, @Nullable final Callable<Boolean> intercept) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showFloatHelper(tipData, true, intercept);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> showFloatHelper(tipData, true, intercept));
        }
    }

    public static void showFloatHelper(@NonNull TipData tipData) {
        showFloatHelper(tipData, false);
    }

    /**
     * With isReplaceMode true the intercept is null, so a click removes the bubble at once.
     * Otherwise a click runs closeFloatHelper, which shows a goodbye tip and returns false, so
     * onClick leaves removal to the delayed close. The private flag is passed as false here, so
     * speech depends only on the two settings.
     */
    public static void showFloatHelper(@NonNull TipData tipData, boolean isReplaceMode) {
        showFloatHelper(tipData, false, isReplaceMode ? null : FloatHelper::closeFloatHelper);
    }

    /**
     * Sets the bubble's text, lets the TipData adjust the view, installs the click listener and
     * may start speech. Every exception is caught and logged, so callers never see a failure.
     */
    private static void showFloatHelper(@NonNull TipData tipData, boolean isReplaceMode, @Nullable final Callable<Boolean> intercept) {
        try {
            FloatingView.get().add();
            EnFloatingView view = (EnFloatingView) FloatingView.get().getView();
            view.setText(tipData.getDisplayText());
            tipData.onInitView(view);
            FloatingView.get().listener(new MagnetViewListener() {
                @Override
                public void onRemove(FloatingMagnetView magnetView) {
                    //do nothing
                }

                @Override
                public void onClick(FloatingMagnetView magnetView) {
                    // Closing is the default. An intercept that returns null or throws still
                    // closes the bubble; only an explicit false keeps it.
                    boolean canClose = true;
                    if (intercept != null) {
                        try {
                            Boolean canAutoClose = intercept.call();
                            if (canAutoClose != null)
                                canClose = canAutoClose;
                        } catch (Exception e) {
                            LogEx.w(TAG, "onClickRunable.call", e);
                        }
                    }
                    if (canClose)
                        FloatingView.get().remove();
                }
            });
            // By operator precedence this reads isReplaceMode || (lessee switch && user switch).
            if (isReplaceMode || CM01_LesseeCM.isEnableFloatHelperSpeakTip() && VSfaConfig.isUserEnableSpeakFloatHelperTip())
                SpeechHelper.speak(VSfaApplication.getInstance(), tipData);
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    /**
     * Picks one of two goodbye tips. (int)(random * 10) gives 0 to 9, and the five even values
     * select the first tip, so each tip is chosen about half the time. The second tip carries
     * extra speech settings for other engines.
     */
    public static boolean closeFloatHelper() {
        TipData tipData;
        if (((int)(Math.random() * 10) % 2) == 0) {
            String text = "我先闪了,再见~";
            tipData = new TipData(text, new TtsConfig4AudioFiles("bye1"));
        } else {
            String text = "拜拜,下次再见~";
            tipData = new TipData(text,
                    new TtsConfig4AudioFiles("bye2"),
                    new TtsConfig4Baidu("拜(bai1)拜(bai1),下次再见~"),
                    new TtsConfig4Microsoft("<speak xmlns=\"http://www.w3.org/2001/10/synthesis\" xmlns:mstts=\"http://www.w3.org/2001/mstts\" xmlns:emo=\"http://www.w3.org/2009/10/emotionml\" version=\"1.0\" xml:lang=\"en-US\"><voice name=\"zh-CN-XiaoxiaoNeural\"><prosody rate=\"0%\" pitch=\"0%\">拜拜,下次再见~</prosody></voice></speak>")
                    );
        }
        return closeFloatHelper(tipData);
    }

    /**
     * Returns whether the caller should remove the bubble itself. It returns true for a null tip
     * or on failure, and false when the goodbye is shown with a removal scheduled. Used as an
     * intercept, this means "close now" versus "close after the goodbye".
     */
    public static boolean closeFloatHelper(@Nullable TipData tipData) {
        if(tipData == null)
            return true;
        try {
            FloatingView.get().add();
            // Clearing the listener means a click during the goodbye no longer runs the earlier
            // intercept.
            FloatingView.get().listener(null);
            final EnFloatingView view = (EnFloatingView) FloatingView.get().getView();
            view.setText(tipData.getDisplayText());
            if (CM01_LesseeCM.isEnableFloatHelperSpeakTip() && VSfaConfig.isUserEnableSpeakFloatHelperTip()) {
                SpeechHelper.speak(VSfaApplication.getInstance(), tipData);
            }
            // 延迟关闭 给用户一定的反应时间
            view.postDelayed(() -> closeNow(view), 2000);
            return false;
        } catch (Exception e) {
            LogEx.e(TAG, e);
            return true;
        }
    }

    /**
     * Waits for speech to end. While speaking is enabled and SpeechHelper reports it is still
     * speaking, the check runs again every 500 ms. Example: a goodbye that speaks for 3.2 s is
     * still speaking at 2000 ms, is checked again at 2500, 3000 and 3500 ms, and is removed at
     * about 3500 ms, after which speech is shut down.
     */
    private static void closeNow(EnFloatingView view) {
        if (CM01_LesseeCM.isEnableFloatHelperSpeakTip() && VSfaConfig.isUserEnableSpeakFloatHelperTip() && SpeechHelper.isSpeaking()) {
            view.postDelayed(() -> closeNow(view), 500);
        } else {
            FloatingView.get().remove();
            SpeechHelper.shutdown();
        }
    }

    /**
     * Integer.MIN_VALUE means not computed yet. getSalutationName(String) sets -1 for an unusable
     * ID, 0 for an even gender digit and 1 for an odd one.
     */
    private static int sGender = Integer.MIN_VALUE;

    /**
     * When there is no login entity, or the lookup throws, getSalutationName returns without
     * setting sGender, so this method can return Integer.MIN_VALUE.
     */
    public static int getGender(){
        if(sGender != Integer.MIN_VALUE)
            return sGender;
        getSalutationName();//设置了sGender
        return sGender;
    }

    @NonNull
    public static String getSalutationName() {
        try {
            if (mSalutationName != null)
                return mSalutationName;
            if (VSfaConfig.getLastLoginEntity() == null) {
                return "朋友";
            }
            // The query result is passed on even if it is empty, and the overload treats an empty
            // value as unusable.
            return mSalutationName = getSalutationName(DBHelper.getStringByArgs("\n" +
                            "select IDCard\n" +
                            "from MS02_Person\n" +
                            "where TID=?1;"
                    , new String[]{VSfaConfig.getLastLoginEntity().getPersonID()}));
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
        return mSalutationName = "老友";
    }

    /**
     * Expects an 18-character ID. Characters 6 to 9 are read as the birth year and character 16 as
     * the gender digit. Example: year 1995 with digit 7 gives sGender 1 and "小哥哥"; year 1985 with
     * digit 4 gives 0 and "大姐".
     */
    @NonNull
    public static String getSalutationName(String idCard) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(idCard) || idCard.length() != 18){
            sGender = -1;
            return "朋友";
        }
        int born = Utils.obj2int(idCard.substring(6,10));
        int sex = Utils.obj2int(idCard.substring(16,17));
        if(sex % 2 == 0){
            sGender = 0;
            if(born >= 1990){
                return "小姐姐";
            } else {
                return "大姐";
            }
        }else{
            sGender = 1;
            if(born >= 1990){
                return "小哥哥";
            } else {
                return "大哥";
            }
        }
    }

    /**
     * Called on each activity resume. The upload check runs every time, before the lessee switch
     * and the throttle, so the upload bubble can appear even when the general helper is off.
     */
    public static void autoShowWhenOnActivityResume(){

        autoShowWhenUploading();

        if (!CM01_LesseeCM.isEnableFloatHelper()) return;

        // elapsedRealtime counts from boot and ignores wall-clock changes. The remaining checks
        // run at most once per 60 s: resumes at 0 s and 45 s run them once, and a resume at 61 s
        // runs them again. A value of 0 means they have never run.
        if(sLastStartTime > 0 && (SystemClock.elapsedRealtime() - sLastStartTime) < 60000) return;

        sLastStartTime = SystemClock.elapsedRealtime();

        // The order sets priority. Each later step returns when a floating view already exists, so
        // a visit reminder shown here can keep the pushed tip and the daily-work reminder from
        // appearing on this pass.
        autoShowWhenNeed2Visit();
        autoShowWhenOnReceivePushCommands_ShowItNow();

        autoShowWhenNoFinishDailyWork();

    }
    /**
     * 小精灵预定下班提醒
     */
    public static boolean autoShowWhenOnFinishDailyWork() {
        // Returns true only when a tip was shown. Example with the default hour 17: at 16:30 with
        // route visits finished, it logs code "02" and shows no tip; unfinished, it shows the
        // early-leave tip as "03". At 17:30 unfinished it shows "04". At 17:30 finished it does
        // nothing and leaves the flag false, so a later call runs again.
        if(autoShowWhenOnFinishDailyWork_HadShow) return false;

        if (!CM01_LesseeCM.isEnableFloatHelper()) return false;

        if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
            try {
                Calendar calendar = VSfaInnerClock.getCurrentCalendar();
                // The threshold is today at the configured hour with minutes, seconds and
                // milliseconds zeroed, so the comparison happens at the exact hour.
                calendar.set(Calendar.HOUR_OF_DAY, CM01_LesseeCM.getIntOnlyFromMainServer("autoShowWhenOnFinishDailyWorkHour", 17));
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                FinishDailyWorkModel.TodayWorkState todayWorkState = new FinishDailyWorkModel.TodayWorkState();
                boolean isRouteVisitHadFinished = todayWorkState.getRouteVisitHadFinished();
                if (VSfaInnerClock.getCurrentCalendar().before(calendar)) {
                    if(isRouteVisitHadFinished) {
                        LogEx.i(TAG, "autoShowWhenOnFinishDailyWork", 2, "请不要早退");
                        MS427_RemindLogsEntity.DAO.saveAndUpload("02");
                        autoShowWhenOnFinishDailyWork_HadShow = true;
                        return false;
                    }
                    LogEx.i(TAG, "autoShowWhenOnFinishDailyWork", 3, "请不要早退，实访未达百呢");
                    MS427_RemindLogsEntity.DAO.saveAndUpload("03");
                    showFloatHelper(new TipData("亲，请不要早退，实访未达百呢，继续加油！"));
                    autoShowWhenOnFinishDailyWork_HadShow = true;
                    return true;
                }else if (!isRouteVisitHadFinished) {
                    LogEx.i(TAG, "autoShowWhenOnFinishDailyWork", 4, "实访未达百呢");
                    MS427_RemindLogsEntity.DAO.saveAndUpload("04");
                    showFloatHelper(new TipData("亲，实访未达百呢，继续加油！"));
                    autoShowWhenOnFinishDailyWork_HadShow = true;
                    return true;
                }
            } catch (Exception ex) {
                LogEx.e(TAG, ex);
            }
        }
        return false;
    }
    /**
     * A static show-once flag that only a process restart resets.
     */
    private static boolean autoShowWhenOnFinishDailyWork_HadShow;
    /**
     * The elapsedRealtime of the last throttled pass in autoShowWhenOnActivityResume.
     */
    private static long sLastStartTime;

    /**
     * 当有上传中的任务时,显示全局小精灵
     */
    private static void autoShowWhenUploading(){
        if(!CM01_LesseeCM.isEnableFloatHelperShowUploadingState()) return;
        try {
            // An existing bubble takes precedence, so the upload notice never replaces it.
            if (FloatingView.get().getView() != null)
                return;

            if(!SyncTaskManager.isHadUploadingTask()) return;
            LogEx.i(TAG, "autoShowWhenUploading", "检测到有上传中的任务,显示全局小精灵的提示");

            // The init callback starts a loop on the view that runs every 500 ms. It animates
            // trailing dots while uploads continue and closes the bubble once they stop.
            TipData tipData = new TipData("请不要关闭本应用\n正在后台上传中").setOnInitViewRunnable(new Runnable1NoNull<EnFloatingView>() {
                @Override
                public void run(@NonNull final EnFloatingView view) {
                    view.postDelayed(new Runnable() {
                        private int count = 0;

                        @Override
                        public void run() {
                            if(!SyncTaskManager.isHadUploadingTask()) {
                                LogEx.i(TAG, "autoShowWhenUploading", "检测到没有上传中的数据,自动隐藏全局小精灵的提示");
                                view.setText(TextUtils.getString(R.string.z2005));
                                // The loop ends here because it does not post itself again.
                                // closeNow still waits for any speech before removing the bubble.
                                view.postDelayed(() -> closeNow(view), 1000);
                                return;
                            }
                            // count runs 0 to 8: once it reaches 9 it resets, so the suffix grows
                            // from zero to eight dots and starts over. The 15-dot source string is
                            // long enough for this.
                            if(count % 9 == 0) count = 0;

                            view.setText(TextUtils.getString(R.string.info_no_close_uploading) + "。。。。。。。。。。。。。。。".substring(0, count++));
                            view.postDelayed(this, 500);
                        }
                    }, 500);
                }
            });
            // A click closes the bubble only if the server setting allows it; the default is
            // false, which keeps the notice up.
            FloatHelper.showFloatHelper(tipData, false, () -> CM01_LesseeCM.getBoolOnlyFromMainServer("全局小精灵上传中的提示允许点击关闭", false));
        } catch (Exception ex) {
            LogEx.e(TAG, "autoShowWhenUploading", ex);
        }
    }

    /**
     * 小精灵选择路线后提示
     */
    public static void autoShowWhenOnRouteSelected() {
        if (!CM01_LesseeCM.isEnableFloatHelper()) return;

        // These builds never get the route-selected tip.
        if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS)
            return;
        try {
            // Counts distinct non-deleted customers whose PrevCodeCount is zero, negative, null or
            // empty and who have a visit plan dated today. Dates are compared on their first 10
            // characters.
            int needVisitCount = Utils.obj2int(DBHelper.getStringByArgs("" +
                            "select count(distinct CustomerID) AS COUNT\n" +
                            "from MS170_CustomerDim\n" +
                            "where IsDelete = 0\n" +
                            "  AND (CAST(PrevCodeCount AS INTEGER) <= 0 OR PrevCodeCount is null  OR PrevCodeCount ='')\n" +
                            "  AND CustomerID in (select distinct CustomerID\n" +
                            "                     from MS19_VisitPlan\n" +
                            "                     where IsDelete = 0\n" +
                            "                       AND date(substr(VisitDate, 1, 10)) = date(substr(?1, 1, 10))\n" +
                            ")"
                    , new String[]{VSfaInnerClock.getCurrentDateTime4DB()}));
            if (needVisitCount <= 0) return;

            // Any gender other than 0, including -1 and Integer.MIN_VALUE, takes the string and
            // audio keys marked Male.
            TipData text = (getGender() != 0)?
                    new TipData(String.format(TextUtils.getString(R.string.z1015), getSalutationName(), needVisitCount), new TtsConfig4AudioFiles(getSalutationName(), "RouteSelected1", String.valueOf(needVisitCount), "RouteSelected2Male"))
                    : new TipData(String.format(TextUtils.getString(R.string.z1016), getSalutationName(), needVisitCount), new TtsConfig4AudioFiles(getSalutationName(), "RouteSelected1", String.valueOf(needVisitCount), "RouteSelected2Female"));
            showFloatHelper(text);
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    /**
     * A per-process flag that is set only when the tip is actually shown, so checks outside the
     * window can try again later.
     */
    private static boolean autoShowWhenNeedStartVisitNow_HadShow = false;
    private static void autoShowWhenNeedStartVisitNow(){
        if(autoShowWhenNeedStartVisitNow_HadShow) return;
        if(VSfaConfig.getLastLoginEntity() == null)return;
        if(!MS361_Duty_ConfigEntity.DAO.isCurrentDutyNeedRemindVisitCached()) return;
        // By default the window spans hours 9 to 18, which is the end hour minus 9. For orgs whose
        // ID appears in the configured list, the end moves two hours later, giving 11 to 20.
        int endHour = CM01_LesseeCM.getIntOnlyFromMainServer("RemindNeedStartVisitEndHour", 18);
        // Membership is a plain text contains on the configured value.
        if(CM01_LesseeCM.getValueOnlyFromMainServer("RemindAt11NeedStartVisitOrgIdList").contains(VSfaConfig.getLastLoginEntity().getOrgID())){
            endHour +=2;
        }
        int beginHour = endHour 
                - CM01_LesseeCM.getIntOnlyFromMainServer("RemindNeedStartVisitBeforeHour", 9);
        Calendar calendar_Begin = InnerClock.getCurrentCalendarAndOnlyDate();
        calendar_Begin.set(Calendar.HOUR_OF_DAY, beginHour);
        Calendar calendar_End = InnerClock.getCurrentCalendarAndOnlyDate();
        calendar_End.set(Calendar.HOUR_OF_DAY, endHour);
        Calendar currentCalendar = VSfaInnerClock.getCurrentCalendar();
        if(currentCalendar.before(calendar_Begin) || currentCalendar.after(calendar_End)) {
            return;
        }
        String lastVisitTime = autoShowWhenNeed2Visit_getTodayLastVisitTime();
        // Any work record today means the first visit has already started, so no reminder is
        // needed.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lastVisitTime)) return;
        autoShowWhenNeedStartVisitNow_HadShow = true;
        LogEx.i(TAG, "autoShowWhenNeedStartVisitNow", 1, "访店时间到嗷请访第一家店");
        String content = "亲，访店时间到嗷，请访第一家店";
        FloatHelper.showFloatHelper(new TipData(content));
        MS427_RemindLogsEntity.DAO.saveAndUpload("01");
    }
    private static boolean autoShowWhenNoFinishDailyWork_HadShow = false;
    private static void autoShowWhenNoFinishDailyWork() {
        if (autoShowWhenNoFinishDailyWork_HadShow) return;
        if (!CM01_LesseeCM.isEnableFloatHelper()) return;
        
        try {
            boolean todayHadSubmitted = FinishDailyWorkModel.isTodayHadSubmitted();
            if(todayHadSubmitted) return;
            if (FloatingView.get().getView() != null) return;
            boolean enable;
            // The switch's default depends on the build: on for JML builds and off for all others.
            if(BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS)
                enable = CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAutoShowWhenNoFinishDailyWork", true);
            else
                enable = CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAutoShowWhenNoFinishDailyWork", false);
            if(!enable) return;
            int enableHour = CM01_LesseeCM.getIntOnlyFromMainServer("EnableAutoShowWhenNoFinishDailyWorkHour", 17);
            Calendar calendar = InnerClock.getCurrentCalendarAndOnlyDate();
            calendar.set(Calendar.HOUR_OF_DAY, enableHour);
            // Nothing happens before the configured hour today (default 17). The flag is set only
            // when the tip is shown.
            if(VSfaInnerClock.getCurrentCalendar().before(calendar)) return;
            autoShowWhenNoFinishDailyWork_HadShow = true;
            LogEx.i(TAG, "autoShowWhenNoFinishDailyWork", "请在当天提交工作完成", "hour=", enableHour);
            FloatHelper.showFloatHelper(new TipData(VSfaI18N.getResText("AppStr_AutoShowWhenNoFinishDailyWork"
                , "请在当天提交工作完成")));
        } catch (Exception ex) {
            LogEx.e(TAG, ex);
        }
    }
    private static void autoShowWhenNeed2Visit(){
        if(!CM01_LesseeCM.isEnableFloatHelper()) return;

        try {
            if (FloatingView.get().getView() != null)
                return;

            // JML builds check for a long gap since the last visit, JMLMP builds check for a
            // missing first visit, and other builds do nothing here.
            if(BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS){
                autoShowWhenLongTimeNoVisit();
            }else if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS){
                autoShowWhenNeedStartVisitNow();
            }

        } catch (Exception ex) {
            LogEx.e(TAG, ex);
        }
    }

    /**
     * Returns the latest EndDateTime among today's non-deleted work records whose template type
     * matches; JMLMP builds also count type '04'. Callers treat a blank result as no visit today.
     */
    private static String autoShowWhenNeed2Visit_getTodayLastVisitTime(){
        String sql = "" +
                "select M.EndDateTime\n" +
                "from MS140_WorkRecord M\n" +
                "         inner join MS137_WorkTemplate T\n" +
                "                    ON T.IsDelete = 0\n" +
                "                        AND T.TID = M.WorkTemplateID\n" +
                (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS ?
                        "                        AND T.WorkTypeKey in ('01', '02', '04')\n" :
                        "                        AND T.WorkTypeKey in ('01', '02')\n") +
                "where M.IsDelete = 0\n" +
                "  AND date(substr(M.WorkDate, 1, 10)) = date(substr(?1, 1, 10))\n" +
                "order by M.EndDateTime desc\n" +
                "limit 1;";
        return DBHelper.getStringByArgs(sql, new String[]{VSfaInnerClock.getCurrentDateTime4DB()});
    }

    /**
     * The last-visit time for which the long-gap tip has already been shown; null before the first
     * one.
     */
    @Nullable
    private static String sAutoShowWhenLongTimeNoVisit_lastVisitTime = null;

    /**
     * 小精灵拜访时间间隔时长提示
     */
    private static void autoShowWhenLongTimeNoVisit() throws ParseException {
        // Example: the last visit ended at 10:00, so the threshold is 10:55. At 10:50 nothing
        // happens. At 11:05 the tip shows if the time is allowed. Later checks that see the same
        // 10:00 skip until a new visit ends.
        String lastVisitTime = autoShowWhenNeed2Visit_getTodayLastVisitTime();
        if(TextUtils.isEmptyOrOnlyWhiteSpace(lastVisitTime)) return;
        if(android.text.TextUtils.equals(sAutoShowWhenLongTimeNoVisit_lastVisitTime, lastVisitTime))
            return;

        Calendar calendar = VSfaInnerClock.parseDBDateTimeAsCalendar(lastVisitTime);
        calendar.add(Calendar.MINUTE, 55);
        if(VSfaInnerClock.getCurrentCalendar().before(calendar)) return;
        //午休时段及上班前、下班后不提示
        if(autoShowWhenLongTimeNoVisit_isNotAllowTime()) return;

        // The value is stored only once the time tests pass, so each distinct last-visit time
        // shows the tip once, and a check before its time leaves it to a later one.
        sAutoShowWhenLongTimeNoVisit_lastVisitTime = lastVisitTime;
        showFloatHelper(new TipData(String.format(TextUtils.getString(R.string.z1036), getSalutationName()),
                new TtsConfig4AudioFiles(getSalutationName(), "LongTimeNoVisit")));

    }

    /**
     * Returns true during the lunch break or outside work hours. MONTH is zero-based, hence the
     * +1. Months 5 to 10 use 11:40 to 14:30 and other months use 11:40 to 13:00, with both ends
     * exclusive. Example: July at 12:00 gives true; January at 13:30 gives false if within work
     * hours.
     */
    private static boolean autoShowWhenLongTimeNoVisit_isNotAllowTime(){
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();

        int month = calendar.get(Calendar.MONTH) + 1;
        if(month >= 5 && month <= 10) {
            Calendar c1 = VSfaInnerClock.getCurrentCalendar();
            c1.set(Calendar.HOUR_OF_DAY, 11);
            c1.set(Calendar.MINUTE, 40);
            c1.set(Calendar.SECOND, 0);
            c1.set(Calendar.MILLISECOND, 0);
            Calendar c2 = VSfaInnerClock.getCurrentCalendar();
            c2.set(Calendar.HOUR_OF_DAY, 14);
            c2.set(Calendar.MINUTE, 30);
            c2.set(Calendar.SECOND, 0);
            c2.set(Calendar.MILLISECOND, 0);
            if (calendar.after(c1) && calendar.before(c2)) return true;
        }else {
            Calendar c1 = VSfaInnerClock.getCurrentCalendar();
            c1.set(Calendar.HOUR_OF_DAY, 11);
            c1.set(Calendar.MINUTE, 40);
            c1.set(Calendar.SECOND, 0);
            c1.set(Calendar.MILLISECOND, 0);
            Calendar c2 = VSfaInnerClock.getCurrentCalendar();
            c2.set(Calendar.HOUR_OF_DAY, 13);
            c2.set(Calendar.MINUTE, 00);
            c2.set(Calendar.SECOND, 0);
            c2.set(Calendar.MILLISECOND, 0);
            if (calendar.after(c1) && calendar.before(c2)) return true;
        }

        // Work hours come from TimingLocateConfig, with 09:00:00 and 18:00:00 passed as fallbacks.
        if(calendar.before(TimingLocateConfig.getTodayWorkStartTime("09:00:00"))) {
            return true;
        }
        if(calendar.after(TimingLocateConfig.getTodayWorkEndTime("18:00:00"))) {
            return true;
        }

        return false;
    }


    /**
     * 小精灵结束拜访终端提示
     */
    public static void autoShowWhenOnFinishVisitLastOne() {
        if (!CM01_LesseeCM.isEnableFloatHelper()) return;

        if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS) {
            return;
        }
        try {
            // Builds a cutoff time for today. Between April 1 and October 15 (MONTH values 3 and 9
            // are zero-based) it is 17:30; otherwise it is 16:00.
            Calendar calendar1 = VSfaInnerClock.getCurrentCalendar();
            calendar1.set(Calendar.SECOND, 0);
            calendar1.set(Calendar.MILLISECOND, 0);
            Calendar timeBegin = VSfaInnerClock.getCurrentCalendar();
            timeBegin.set(Calendar.DAY_OF_MONTH, 1);
            timeBegin.set(Calendar.MONTH, 3);
            timeBegin.set(Calendar.HOUR_OF_DAY, 0);
            timeBegin.set(Calendar.MINUTE, 0);
            timeBegin.set(Calendar.SECOND, 0);
            timeBegin.set(Calendar.MILLISECOND, 0);
            Calendar timeEnd = VSfaInnerClock.getCurrentCalendar();
            timeEnd.set(Calendar.DAY_OF_MONTH, 15);
            timeEnd.set(Calendar.MONTH, 9);
            timeEnd.set(Calendar.HOUR_OF_DAY, 0);
            timeEnd.set(Calendar.MINUTE, 0);
            timeEnd.set(Calendar.SECOND, 0);
            timeEnd.set(Calendar.MILLISECOND, 0);

            Calendar currentCalendar = VSfaInnerClock.getCurrentCalendar();
            if (currentCalendar.after(timeBegin) && currentCalendar.before(timeEnd)) {
                calendar1.set(Calendar.HOUR_OF_DAY, 17);
                calendar1.set(Calendar.MINUTE, 30);
            } else {
                calendar1 = VSfaInnerClock.getCurrentCalendar();
                calendar1.set(Calendar.HOUR_OF_DAY, 16);
                calendar1.set(Calendar.MINUTE, 0);
            }

            // The tip shows only when the current time is not after the cutoff. Example: in June
            // at 17:00 it shows; in December at 16:30 it does not.
            if (VSfaInnerClock.getCurrentCalendar().after(calendar1)) return;

            FloatHelper.showFloatHelper(new TipData(String.format(TextUtils.getString(R.string.z1038), getSalutationName()),
                    new TtsConfig4AudioFiles(getSalutationName(), "FinishVisitLastOne")));
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }

    }

    /**
     * 小精灵结束拜访无得分终端提示
     */
    public static void autoShowWhenOnFinishVisitWithNoScore() {
        if (!CM01_LesseeCM.isEnableFloatHelper()) return;

        if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS) {
            return;
        }

        try {
            // Apart from the lessee switch and the listed builds, this tip is shown every time the
            // method is called.
            FloatHelper.showFloatHelper(new TipData(String.format(TextUtils.getString(R.string.z1037), getSalutationName()),
                    new TtsConfig4AudioFiles(getSalutationName(), "FinishVisitWithNoScore")));
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }

    }

    /**
     * Replaces the whole stored queue with content, and blank content clears it. It also drops the
     * cached list so the next resume parses the queue again. Nothing is shown here.
     */
    public static void autoShowWhenOnReceivePushCommands(String content) {
        try {
            getState().setReceivePushCommandsJson(content);
            mReceivePushCommands = null;
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    /**
     * Shows at most one pushed tip per call, taken from the front of the queue.
     */
    private static void autoShowWhenOnReceivePushCommands_ShowItNow() {
        if (!CM01_LesseeCM.isEnableFloatHelper()) return;

        try {
            if (FloatingView.get().getView() != null)
                return;

            if (mReceivePushCommands == null)
                mReceivePushCommands = JsonUtils.fromJson(getState().getReceivePushCommandsJson()
                        , new TypeToken<ArrayList<ReceivePushCommand>>(){}.getType());
            if (mReceivePushCommands == null || mReceivePushCommands.isEmpty()) return;
            Iterator<ReceivePushCommand> iterator = mReceivePushCommands.iterator();
            ReceivePushCommand receivePushCommand = iterator.next();
            // A null first element returns without removing it, so the queue stays stuck on that
            // entry.
            if (receivePushCommand == null) return;
            // The tip is removed and the queue persisted before the tip is shown, so a tip is not
            // shown again even if showing it fails.
            iterator.remove();
            getState().setReceivePushCommandsJson(JsonUtils.toJson(mReceivePushCommands));
            String tipMessage = TextUtils.valueOfNoNull(receivePushCommand.Tip)
                    .replace("{NAME}", getSalutationName())
                    .replace("{称呼}", getSalutationName());
            FloatHelper.showFloatHelper(new TipData(tipMessage));
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    /**
     * 小精灵显示已选路线后路线组及终端数
     */
    public static void autoShowWhenOnRouteDetailShowed(String routeName, int totalFact) {
        if (!CM01_LesseeCM.isEnableFloatHelper()) return;

        // A non-positive count shows nothing.
        if (totalFact <= 0) return;

        if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS) {
            return;
        }
        try {
            int result = getGender();
            // Gender -1, 0 or 1 all pass, but Integer.MIN_VALUE does not, so no tip appears when
            // gender was never computed.
            if(result == -1 || result == 0 || result == 1) { //未知性别或男女性
                TipData text = new TipData(String.format(TextUtils.getString(R.string.z1103), totalFact, getSalutationName()),
                        new TtsConfig4AudioFiles("RouteSelected2_1", String.valueOf(totalFact), "RouteSelected2_2", getSalutationName(), "RouteSelected2_3"));
                showFloatHelper(text);
            }
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    public static void autoShowWhenRequestOCRResultInBackground() {
        String tip = String.format(TextUtils.getString(R.string.z1043), getSalutationName());
        // When the helper is disabled the same text appears as a short toast instead.
        if (!CM01_LesseeCM.isEnableFloatHelper()) {
            ToastEx.makeTextAndShowShort(tip);
            return;
        }
        // Replace mode means a click closes the bubble at once without a goodbye.
        FloatHelper.showFloatHelper(new TipData(tip), true);
    }

    public static void autoShowWhenRequestOCRResultInBackgroundSuccess(String tip, @Nullable final Runnable runOnClick) {
        if (!CM01_LesseeCM.isEnableFloatHelper()) {
            ToastEx.makeTextAndShowShort(tip);
            return;
        }
        // The intercept runs runOnClick and then returns true, so the bubble closes. If runOnClick
        // throws, onClick logs the error and still closes.
        FloatHelper.showFloatHelper(new TipData(tip), false, () -> {
            if (runOnClick != null)
                runOnClick.run();
            return true;
        });
    }

    /**
     * Attaches the bubble to this activity; failures are only logged.
     */
    public static void onActivityStart(Activity activity) {
        try {
            FloatingView.get().attach(activity);
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    /**
     * Detaches the bubble from the stopping activity; failures are only logged.
     */
    public static void onActivityStop(Activity activity) {
        try {
            FloatingView.get().detach(activity);
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }
}
