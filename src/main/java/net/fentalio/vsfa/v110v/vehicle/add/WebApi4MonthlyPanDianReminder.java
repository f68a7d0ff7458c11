/*
 * Decides whether today's work must be blocked until the monthly warehouse stock check is done,
 * then asks the server whether that check is done. isEnable caches the result of isEnableNoCached,
 * which passes only when the CM01 flag is on, the dealer is 新四合一, and today's day of month falls
 * within the C553 range. refreshOnlineWithDialog calls onOK right away when the check is off.
 * Otherwise it calls onOK only after the server reports the check as done, or after a request
 * error when the main-server setting allows work to go on.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS320_BlockEntity;

@SuppressWarnings("SameParameterValue")
public class WebApi4MonthlyPanDianReminder {
    private static final String TAG = "月度盘点提醒";
    public static boolean isEnable() {
        boolean isEnable;
        final String KEY = "isEnableMonthlyPanDianTask";
        // On a miss the full check runs and its result is stored, so it is recomputed only after
        // this cache drops the key.
        if(WhenFullInitSyncThenAutoClearCache.containsKey(KEY)){
            isEnable = (boolean) WhenFullInitSyncThenAutoClearCache.get(KEY);
        }else{
            isEnable = WhenFullInitSyncThenAutoClearCache.put(KEY, isEnableNoCached());
        }
        return isEnable;
    }
    private static boolean isEnableNoCached(){
        // The fallback when no server value exists is true in the JXS dev build, or in the JMLMP
        // dev build when the last login has dual-server mode.
        if (!CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer(
                "EnableWebApi4MonthlyPanDianTask",
                BuildConfig.IS_DEV_FOR_JMLMP_JXS || (BuildConfig.IS_DEV_FOR_JMLMP &&
                                VSfaConfig.getLastLoginEntity() != null
                        && VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()))) {
            LogEx.i(TAG, "CM01功能未启用,已忽略");
            return false;
        }
        if (!MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP()) {
            //ignore 不是新四合一,已忽略
            LogEx.i(TAG, "不是新四合一,已忽略");
            return false;
        }

        String d = CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("C553");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(d)) {
            LogEx.w(TAG, "CM01.C553没有配置需要检查的日期范围,已忽略");
            return false;
        }
        // C553 must be two day numbers joined by one dash, both ends inclusive: "25-31" gives
        // begin 25 and end 31, while "25" splits into one part and "1-2-3" into three, and both
        // are rejected.
        String[] split = d.split("-");
        if(split.length != 2){
            LogEx.w(TAG, "CM01.C553配置的需要检查的日期范围,不是预期的N-N格式=", d, split.length, split);
            return false;
        }
        int begin = Utils.obj2int(split[0], -1);
        int end   = Utils.obj2int(split[1], -1);
        // obj2int falls back to -1 for text that is not a number, so "a-10" is rejected here.
        if(begin == -1 || end == -1){
            LogEx.w(TAG, "CM01.C553配置的需要检查的日期范围,不是预期的N-N格式=", d, split);
            return false;
        }
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // With C553 "25-31", the 27th passes and the 3rd returns false, so no check is made that
        // day.
        if(day < begin || day > end){
            LogEx.i(TAG, "今日无需检查", day, begin, end);
            return false;
        }
        LogEx.d(TAG, "今日需要检查是否盘点", day, begin, end);
        return true;
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }
    public static class ApiResponseData {
        public boolean IsSuccess;
    }

    /**
     * onOK is optional. Each path that lets work go on calls it at most once. The blocking paths
     * never call it.
     */
    public static void refreshOnlineWithDialog(final @NonNull Context mContext, final @Nullable Runnable onOK){
        if(!isEnable()){
            if(onOK != null){
                onOK.run();
            }
            return;
        }
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName("VehicleCall.StockCheck.IsCheckMainWarehouse")
                .setOnError(e -> {
                    MessageUtils.showOkMessageBox(mContext, TAG, e.getMessage());
                    // The error message is always shown. This setting only decides whether the
                    // failure counts as checked, which calls onOK, or unchecked, which calls
                    // nothing and leaves the user stopped.
                    if(CM01_LesseeCM.getBoolOnlyFromMainServer("检查月度盘点状态异常时允许继续工作")){
                        LogEx.w(TAG, "接口错误", "当做已盘点,不做限制,允许继续", e.getMessage());
                        if(onOK != null){
                            onOK.run();
                        }
                    }else{
                        LogEx.w(TAG, "接口错误", "当做未盘点,不允许继续", e.getMessage());
                    }
                })
                .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListenerEx<ApiResponse, ApiResponseData>() {
                    @Override
                    public void onRequestSuccessEx(@NonNull ApiResponse response, @NonNull ApiResponseData data) {
                        // IsSuccess true means the stock check is done. Otherwise the tips box is
                        // shown and onOK is not run, so the caller's next step stays blocked.
                        if(data.IsSuccess){
                            LogEx.i(TAG, "已盘点,正常继续工作");
                            if(onOK != null){
                                onOK.run();
                            }
                        }else {
                            LogEx.d(TAG, "未盘点,不允许继续");
                            MessageUtils.showOkMessageBox(mContext,
                                    TextUtils.getString(R.string.h1009),
                                    VSfaI18N.getResText("NoPanDianNoWorkTips", TextUtils.getString(R.string.h1198)));
                        }
                    }
                }).requestAsyncWithDialog(mContext, ApiResponse.class, TextUtils.getString(R.string.d1010));
    }

}
