package net.fentalio.vsfa.v010v.login;

import android.os.SystemClock;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v030v.main.WebApiLogout;

/**
 * 检查当前公司代码在服务器上是否仍然存在(TestIsExist.ashx), 不存在时注销登录.
 * 每小时最多检查一次; 网络不通或服务器无应答时不作处理.
 */
public final class BadCompanyDetector {
    private static final String TAG = "BadCompanyDetector";
    private static final long CHECK_INTERVAL_MILLIS = 60 * 60 * 1000L;
    private static long sLastCheckElapsedRealtime = 0;

    private BadCompanyDetector() {
    }

    public static void checkAsync() {
        if (sLastCheckElapsedRealtime > 0 && SystemClock.elapsedRealtime() - sLastCheckElapsedRealtime < CHECK_INTERVAL_MILLIS) return;
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance())) return;
        sLastCheckElapsedRealtime = SystemClock.elapsedRealtime();
        final String companyCode = VSfaConfig.getServerConfig().getCompanyCode().trim();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(companyCode)) return;
        new Thread(() -> {
            try {
                String url = VSfaConfig.getServerConfig().getFullURL("/API/Api/TestIsExist.ashx").toString();
                ResponseObj responseObj = NetUtils.postWithObjByJson(url, new RequestObj(companyCode), ResponseObj.class, false);
                if (responseObj != null && Boolean.FALSE.equals(responseObj.isExisted)) {
                    LogEx.w(TAG, "服务器上已不存在此公司代码,注销登录", companyCode);
                    WebApiLogout.closeNow(ActivityTracker.requireContext());
                }
            } catch (Exception ex) {
                LogEx.w(TAG, "checkAsync", ex);
            }
        }, TAG).start();
    }

    static class RequestObj {
        String DomainCode;

        RequestObj(String domainCode) {
            DomainCode = domainCode;
        }
    }

    static class ResponseObj {
        Boolean isExisted;
    }
}
