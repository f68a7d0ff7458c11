/*
 * Runs a batch of lookups on a background thread for the last logged-in user, so their work is
 * done before screens need it. The result of each call is thrown away; the calls exist for their
 * side effects. The log records both how long the thread took to start and how long the batch ran.
 */
package net.fentalio.vsfa.v001v.common;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.WorkerThread;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v010v.login.LoginEntity;
import net.fentalio.vsfa.v010v.login.SplashScreenActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v108v.proof.entity.CM14_ClockOutRuleEntity;
import net.fentalio.vsfa.v110v.vehicle.add.WebApi4MonthlyPanDianReminder;

public class PreCachedHelper {
    public static void startAsync(final Context context) {
        // Taken before the thread starts, so startTime - startTime1 is the startup delay.
        final long startTime1 = SystemClock.elapsedRealtime();
        new Thread("PreCached") {
            @Override
            public void run() {
                long startTime = SystemClock.elapsedRealtime();
                try {
                    startCache(context);
                    LogEx.d("PreCached", "启动耗时=", (startTime - startTime1), "执行耗时=", (SystemClock.elapsedRealtime() - startTime));
                } catch (Exception ex) {
                    LogEx.e("PreCached", "启动耗时=", (startTime - startTime1), "执行耗时=", (SystemClock.elapsedRealtime() - startTime), ex);
                }
            }
        }.start();
    }

    @WorkerThread
    private static void startCache(Context context) {
        LoginEntity loginEntity = VSfaConfig.getLastLoginEntity();
        // Nothing is loaded when there is no last login entity.
        if (loginEntity == null) return;
        loginEntity.getPersonName();
        loginEntity.getOrgName4Display();
        SplashScreenActivity.getUrlListCached();
        VSfaI18N.getResText("");
        VSfaConfig.getSystemRole();
        new MS137_WorkTemplateEntity.DAO(context).getCurrentRoleWorkTemplateList();
        MenuPermissionConfig.initAllMenusForCurrentRole();
        new CM14_ClockOutRuleEntity.Dao(context).getList4MenuPosition1();
        WebApi4MonthlyPanDianReminder.isEnable();

        // Runs last, after the login-dependent lookups.
        HanziToPinyinUtils.PinyinUtil.init(context);
    }
}
