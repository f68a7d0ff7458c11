package net.fentalio.vsfa.v005v.push;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.VSfaApplication;

/**
 * 反作弊检测用的名单: 签名可信的APP(不计入"持有模拟定位权限的APP"), 以及虚拟多开APP的包名.
 * 内置的名单数据不在本工程中, 这里只认本应用自己的签名; 虚拟多开包名由各检测处另从CM01(NoRunInUnSafeEnvVirtPkgs)补充.
 */
public final class AppSignatureMd5WhiteList {
    private static String sSelfSignatureMd5;

    private AppSignatureMd5WhiteList() {
    }

    /**
     * 虚拟多开APP的包名
     */
    @NonNull
    public static List<String> getVirtualPkgs() {
        return new ArrayList<>();
    }

    /**
     * 签名MD5(大写)是否在白名单里
     */
    public static boolean contains(String packageName, String signatureMd5) {
        return signatureMd5 != null && signatureMd5.equalsIgnoreCase(getSelfSignatureMd5());
    }

    private static String getSelfSignatureMd5() {
        if (sSelfSignatureMd5 == null) {
            try {
                VSfaApplication app = VSfaApplication.getInstance();
                PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(),
                        Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                String md5AndOrg = VSfaPushManager.getSignatureMd5AndOrg(self);
                sSelfSignatureMd5 = md5AndOrg.substring(0, Math.max(0, md5AndOrg.indexOf('(')));
            } catch (Exception ex) {
                LogEx.w("AppSignatureMd5WhiteList", "getSelfSignatureMd5", ex);
                sSelfSignatureMd5 = "";
            }
        }
        return sSelfSignatureMd5;
    }
}
