/*
 * Wraps the Umeng analytics and crash SDKs. preInit stores the Application once and
 * pre-initializes Umeng. It runs the full, asynchronous init only when privacy consent is already
 * stored; otherwise AppPrivacyPolicyHelper calls finalInitAsync after the user grants consent.
 * Page and custom events, error reports and process-kill notices then go through MobclickAgent and
 * UMCrash. The location event turns raw numbers into bucketed labels so they can be grouped.
 */
package net.fentalio.framework;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.uc.crashsdk.export.CrashApi;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.listener.OnGetOaidListener;
import com.umeng.umcrash.UMCrash;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;

public class AppAnalyticsHelper
{
    /**
     * Set only by the first preInit call and used later by finalInitUMAsync and reportEvent, so
     * both depend on preInit having run.
     */
    private static Application mContext;
    /**
     * Filled in asynchronously by the OAID callback; it stays null until Umeng answers.
     */
    public static String mOAID;

    @Deprecated
    private static void initBugly(final Application context)
    {
    }

    /**
     * The body is empty, so reportError in effect only reaches Umeng.
     */
    private static void reportErrorByBugly(Context context, String errorMessage)
    {
    }

    private static void preInitUM(final Application context)
    {
        try
        {
            UMConfigure.preInit(context, "", context.getPackageName());
            UMConfigure.setProcessEvent(true);//设置进程事件采集
            // Without stored consent only the pre-init runs; savePolicyGrantedResult starts the
            // full init later.
            if(AppPrivacyPolicyHelper.isPolicyGranted(context))
                finalInitUMAsync(context);
        }
        catch (Throwable e)
        {
            // Any SDK failure is printed and swallowed so app startup continues.
            e.printStackTrace();
        }
    }

    private static void reportErrorByUM(Context context, String errorMessage)
    {
        try
        {
            UMCrash.generateCustomLog(errorMessage, "YeException");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    private static void finalInitUMAsync(final Application context)
    {
        // Uses the stored mContext rather than the parameter; on every shown call path they are
        // the same Application.
        UMConfigure.getOaid(mContext, new OnGetOaidListener()
        {
            @Override
            public void onGetOaid(String oaid)
            {
                mOAID = oaid;
                LogEx.d(AppAnalyticsHelper.class.getSimpleName(), "UMeng.onGetOaid=", oaid);
            }
        });
        // SDK init and crash setup run on a named background thread, so callers return at once.
        new Thread(() ->
        {
            try {
                UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE, "");
                //设置页面采集模式为AUTO
                MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

                //在调用 UMConfigure.init() 方法之后调用：
                final Bundle umengBundle = new Bundle();
                umengBundle.putBoolean("enableNativeLog", true);
                umengBundle.putBoolean("mCallNativeDefaultHandler", true);
                final CrashApi crashApi = CrashApi.getInstance();
                // A missing CrashApi instance is only logged, so the custom crash flags are
                // skipped but init still counts as done.
                if (crashApi != null)
                {
                    crashApi.updateCustomInfo(umengBundle);
                }
                else
                {
                    LogEx.w("UM", "CrashApi居然为NULL!!");
                }
            }
            catch (Exception e)
            {
                LogEx.w("UM", e);
            }
        }, "finalInitUM").start();
    }

    /**
     * 上报错误信息
     */
    public static void reportError(final Context context, final String errorMessage)
    {
        reportErrorByBugly(context, errorMessage);
        reportErrorByUM(context, errorMessage);
    }

    /**
     * The message serves as toString, as the file name of the single synthetic stack frame and as
     * the printed trace, and getCause always returns null.
     */
    private static class InnerException extends Exception
    {
        public InnerException(String errorMessage)
        {
            super(errorMessage);
        }

        @Override
        @NonNull
        public String toString()
        {
            return TextUtils.valueOfNoNull(getMessage());
        }

        @Override
        @NonNull
        public StackTraceElement[] getStackTrace()
        {
            String filename = getMessage();
            return new StackTraceElement[]{ new StackTraceElement(filename, "", "", 0) };
        }

        @Override
        public synchronized Throwable getCause()
        {
            return null;
        }

        @Override
        public void printStackTrace(PrintWriter s)
        {
            s.print(getMessage());
        }
    }

    public static void onPageStart(String pageName)
    {
        MobclickAgent.onPageStart(pageName);
    }

    public static void onPageEnd(String pageName)
    {
        MobclickAgent.onPageEnd(pageName);
    }

    public static void preInit(Application application)
    {
        // Only the first call takes effect; later calls keep the first Application and do not
        // pre-init Umeng again.
        if (mContext != null)
        {
            return;
        }
        mContext = application;
        initBugly(mContext);
        preInitUM(mContext);
    }

    /**
     * Requires preInit to have run, because it passes the stored mContext.
     */
    public static void finalInitAsync()
    {
        finalInitUMAsync(mContext);
    }

    public static void reportEvent(@NonNull String eventID, @Nullable Map<String, Object> eventParams)
    {
        try
        {
            // Events with null or empty params are dropped and never sent.
            if(eventParams == null || eventParams.isEmpty())
                return;
            for(Map.Entry<String, Object> param: eventParams.entrySet())
            {
                // Null values are replaced with "[null]" in the caller's own map; a map that
                // refuses setValue ends up in the catch below.
                if(param.getValue() == null)
                    param.setValue("[null]");
            }
            MobclickAgent.onEventObject(mContext, eventID, eventParams);
        }
        catch (Exception ex)
        {
            LogEx.e(AppAnalyticsHelper.class.getSimpleName(), "事件上报函数", ex);
        }
    }
    public static void reportEventOfLocation(int locType, @NonNull String locAlgType, float radius, @NonNull String badWiFiLocReason, double badWiFiLocSpeed)
    {
        Map<String, Object> params = new HashMap<>();
        // LocType is GPS when locType is 61 or the algorithm is "ll", Cell for "cl", WiFi for
        // "wf", and Error otherwise, with letter case ignored.
        params.put("LocType", (locType == 61 || locAlgType.equalsIgnoreCase("ll")) ? "GPS" : locAlgType.equalsIgnoreCase("cl") ? "Cell" : locAlgType.equalsIgnoreCase("wf") ? "WiFi" : "Error");
        params.put("Radius", radius);
        params.put("RadiusText", reportEvent_getNumberTextAt1kRange(radius));
        params.put("BadWiFiLocReason", TextUtils.valueOfNoNull(badWiFiLocReason));
        params.put("BadWiFiLocSpeed", badWiFiLocSpeed);
        params.put("BadWiFiLocSpeedText", reportEvent_getNumberTextAt1kRange(badWiFiLocSpeed));
        reportEvent("EID_001_LOCATION", params);
    }

    @VisibleForTesting
    public static void reportEvent_getNumberTextAt1kRangeTest()
    {
    }

    /**
     * Buckets are right-closed: up to 5000 in steps of 10, up to 50000 in steps of 100, up to
     * 97000 in steps of 1000. For example, 25 gives 25/10=2 and begin 21, so "R_21-30". 30 gives
     * 3, which becomes 2 because it is an exact multiple, so it is also "R_21-30". 5001 gives
     * "R_5001-5100".
     */
    public static String reportEvent_getNumberTextAt1kRange(double radius)
    {
        int value = Utils.obj2int(radius);
        // Negatives and zero get fixed labels before the range checks, so no bucket starts at 1
        // for them.
        if (value < 0)
            return "R_-N";
        else if (value == 0)
            return "R_0";
        if(value <= 5000)
        {
            int intValue = value / 10;
            if (value % 10 == 0)
                intValue--;
            int beginNumber = intValue * 10 + 1;
            return "R_" + beginNumber + "-" + (beginNumber + 9);
        }
        else if(value <= 50000)
        {
            int intValue = value / 100;
            if (value % 100 == 0)
                intValue--;
            int beginNumber = intValue * 100 + 1;
            return "R_" + beginNumber + "-" + (beginNumber + 99);
        }
        else if(value <= 97000)
        {
            int intValue = value / 1000;
            if (value % 1000 == 0)
                intValue--;
            int beginNumber = intValue * 1000 + 1;
            return "R_" + beginNumber + "-" + (beginNumber + 999);
        }
        // Everything above 97000 shares one label.
        return "R_9W7+";
    }

    public static void onKillProcess(Context context)
    {
        // Failures are printed and swallowed so shutdown continues.
        try
        {
            MobclickAgent.onKillProcess(context);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
}
