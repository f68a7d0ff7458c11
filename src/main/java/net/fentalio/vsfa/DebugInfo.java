/*
 * Holds the server connection settings for the build, chosen once in the static block from
 * BuildConfig flags. Each branch of the if/else chain calls set once, and set clears the shared
 * list before adding, so exactly one DebugInfo is in the list after class loading. Every static
 * getter reads entry 0 through getSelectedDebugInfo, and the String getters except getServerScheme
 * pass the field through TextUtils.valueOfNoNull.
 */
package net.fentalio.vsfa;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;

public class DebugInfo
{
    /**
     * Shared and mutable: getDebugInfoList returns this list itself, so a caller that changes it
     * changes what every getter returns.
     */
    private final static List<DebugInfo> DebugInfoList = new ArrayList<>();
    public static String DEBUG_API_SERVER_URL = null;
    /**
     * Stays null unless the chosen branch assigns it.
     */
    public static String APK_DOWNLOAD_GUIDE_PAGE_QRCODE_URL;
    static
    {
        // Order matters: the first true flag wins, so IS_DEV_FOR_JMLMP_JXS is tested before
        // IS_DEV_FOR_JMLMP. With the BuildConfig shown, every flag before IS_DEV_FOR_JLB resolves
        // to false and IS_DEV_FOR_JLB is true, so the https branch on port 443 is taken.
        if (BuildConfig.IS_DEV_FOR_LH)
        {
            set("203.0.113.10", 80, "Luhua", "示例营销中台");
        }
        else if (BuildConfig.IS_DEV_FOR_JMLMP_JXS)
        {
            APK_DOWNLOAD_GUIDE_PAGE_QRCODE_URL = "https://static.vendor.example/Android/DownloadQrCode/app4.png";
            set("https", "app4.client.example", 443, null, null);
        }
        else if (BuildConfig.IS_DEV_FOR_JMLMP)
        {
            APK_DOWNLOAD_GUIDE_PAGE_QRCODE_URL = "https://static.vendor.example/Android/DownloadQrCode/app3.png";
            set("https", "app3.client.example", 443, "JMLMP", null);
        }
        else if (BuildConfig.IS_DEV_FOR_JMLMF)
        {
            set("app5.vendor.example", 6030);
        }
        else if (BuildConfig.IS_DEV_FOR_JMLJXS)
        {
            APK_DOWNLOAD_GUIDE_PAGE_QRCODE_URL = "https://static.vendor.example/Android/DownloadQrCode/app2.png";
            set("https", "app2.client.example", 443, null, null);
        }
        else if (BuildConfig.IS_DEV_FOR_JML)
        {
            APK_DOWNLOAD_GUIDE_PAGE_QRCODE_URL = "https://static.vendor.example/Android/DownloadQrCode/app1.png";
            set("https", "app1.client.example", 443, "JML", null);
        }
        else if (BuildConfig.IS_DEV_FOR_JLB)
        {
            set("https", "app.other-client.example", 443, "", null);
        }
        else
        {
            if (BuildConfig.IS_DEV_FOR_Server90)
                set("www.vendor.example", 90);
            else
                set("www.vendor.example", 60);
        }
    }

    public int ServerPort;
    /**
     * Null when the entry was made through the overload without a scheme, so getServerScheme can
     * return null.
     */
    public String Scheme;
    public String ServerIp;
    public String CompanyCode;
    public String CompanyName;
    public String UserName;
    public String UserPsw;

    private static void add(String Scheme, final String ip, final int port, final String companyCode, final String userName, final String userPsw, final String companyName)
    {
        DebugInfo info = new DebugInfo();
        info.Scheme = Scheme;
        info.ServerIp = ip;
        info.ServerPort = port;
        info.CompanyCode = companyCode;
        info.CompanyName = companyName;
        info.UserName = userName;
        info.UserPsw = userPsw;
        DebugInfoList.add(info);
    }

    @NonNull
    public static String getCompanyCode()
    {
        return TextUtils.valueOfNoNull(getSelectedDebugInfo().CompanyCode);
    }

    @NonNull
    public static String getCompanyName()
    {
        return TextUtils.valueOfNoNull(getSelectedDebugInfo().CompanyName);
    }

    public static List<DebugInfo> getDebugInfoList()
    {
        return DebugInfoList;
    }

    @NonNull
    public static DebugInfo getSelectedDebugInfo()
    {
        final List<DebugInfo> list = getDebugInfoList();
        int index = 0;
        // Always reads index 0; an empty list, for example after a caller clears it through
        // getDebugInfoList, makes this throw IndexOutOfBoundsException.
        return list.get(index);
    }

    @NonNull
    public static String getServerIp()
    {
        return TextUtils.valueOfNoNull(getSelectedDebugInfo().ServerIp);
    }

    public static int getServerPort()
    {
        return getSelectedDebugInfo().ServerPort;
    }

    public static String getServerScheme()
    {
        return getSelectedDebugInfo().Scheme;
    }

    @NonNull
    public static String getUserName()
    {
        return TextUtils.valueOfNoNull(getSelectedDebugInfo().UserName);
    }

    @NonNull
    public static String getUserPsw()
    {
        return TextUtils.valueOfNoNull(getSelectedDebugInfo().UserPsw);
    }
    /**
     * Same as the five-argument set with a null scheme.
     */
    static void set(final String ip, final int port, final String companyCode, final String companyName)
    {
        set(null, ip, port, companyCode, companyName);
    }
    /**
     * Replaces rather than appends; UserName and UserPsw stay null here, so their getters return
     * whatever valueOfNoNull gives for null.
     */
    static void set(final String scheme, final String ip, final int port, final String companyCode, final String companyName)
    {
        DebugInfo info = new DebugInfo();
        info.Scheme = scheme;
        info.ServerIp = ip;
        info.ServerPort = port;
        info.CompanyCode = companyCode;
        info.CompanyName = companyName;
        getDebugInfoList().clear();
        getDebugInfoList().add(info);
    }
    /**
     * Host and port only, with company code and name set to empty strings.
     */
    private static void set(final String ip, final int port)
    {
        set(ip, port, "", "");
    }

    @SuppressLint("ApplySharedPref")
    public static void setSelectedDebugInfo(DebugInfo info)
    {
    }

    @NonNull
    @Override
    public String toString()
    {
        return JsonUtils.toJson(this);
    }
}
