/*
 * Builds the web addresses of the QR-code pages and checks QR payloads after they are scanned.
 * Every public URL getter goes through getURLFullPath, which picks one of two path layouts from a
 * build flag and hands the path and an optional code to ServerConfig.getWebServiceUrl.
 * getQRDataFromJSON parses scanned JSON into QRData and returns it only if it has a timestamp, the
 * timestamp is at most five minutes old and a person ID is present. In every other case it shows a
 * toast, logs the raw string and returns null.
 */
package net.fentalio.vsfa.v003v.component;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;

public class QRCode {
    private static final String TAG = "QRCode";
    private static final String H5_QR_CODE_CURRENT_VERSION = "9024";
    /**
     * 获取生成客户二维码的地址
     * @param customerId 客户ID
     * @return 生成二维码的地址
     */
    @NonNull
    public static String getURL4Customer(@NonNull String customerId) {
        // The customer ID is passed as the funcCode argument. The page name is always "customer".
        return getURLFullPath("customer",customerId);
    }

    /**
     * 获取生成个人二维码的地址
     * @return 生成二维码的地址
     */
    @NonNull
    public static String getURL4MyInfo() {
        return getURLFullPath("my_info",null);
    }

    /**
     * 获取生成个人二维码的地址,用于拜访时使用
     * @return 生成二维码的地址
     */
    @NonNull
    public static String getURL4MyInfoFromVisit() {
        return getURLFullPath("my_info_from_visit",null);
    }

    /**
     * 获取二维码生成页面的地址
     * @return 生成二维码的地址
     */
    public static String getURL4Generator(String urlEncodeText) {
        // The text is appended to the end of the address exactly as given, with no encoding here.
        // The caller must already have URL-encoded it.
        return getURLFullPath("QrGenerator", null) + "&url=" + urlEncodeText;
    }

    @NonNull
    private static String getURLFullPath(@NonNull String from, @Nullable String funcCode) {
        // In this build the page is one hash-routed bundle, so the page name goes into the query
        // as "&from=" instead of into the path.
        if (BuildConfig.IS_DEV_FOR_JML) {
            return ServerConfig.getWebServiceUrl("/H5/Module/CusQrCode/CusQrCode.dist/#/", funcCode)
                         + "&from=" + from;
        }
        // Builds a static page path. For example, from = "customer" gives
        // "/H5/Module/QRCode/v9024/customer.html".
        return ServerConfig.getWebServiceUrl(String.format(
                "/H5/Module/QRCode/v%s/%s.html", H5_QR_CODE_CURRENT_VERSION, from)
                , funcCode);
    }


    @Nullable
    public static QRData getQRDataFromJSON(@Nullable String jsonString) {
        // Null, empty or blank input returns null quietly, with no toast and no log.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(jsonString)) {
            return null;
        }
        try {
            QRData qrData = JsonUtils.fromJson(jsonString, new QRData());
            // The checks run in order and only the first failure is reported, so a missing
            // timestamp hides any later problem.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(qrData.Timestamp)) {
                LogEx.w(TAG,"检测与对方APP版本不兼容,请对方升级新版本后再扫描", jsonString);
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1359));
            } else if (qrData.isValidDateTime()) {
                LogEx.w(TAG, "检测到此二维码已经过期,请对方刷新后再扫描", jsonString);
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1361));
            } else if (TextUtils.isEmptyOrOnlyWhiteSpace(qrData.PersonID)) {
                LogEx.w(TAG, "扫描到的二维码里找不到到人员ID", jsonString);
                ToastEx.show(TextUtils.getString(R.string.p1273));
            } else {
                return qrData;
            }
        } catch (IllegalStateException e) {
            ToastEx.showLong(TextUtils.getString(R.string.p1133));
            LogEx.w(TAG, "扫描到的二维码字符串不正确", jsonString);
        } catch (Throwable e) {
            ToastEx.showLong(TextUtils.getString(R.string.p1133));
            LogEx.w(TAG, "解析扫描到的二维码字符串时出现未知异常", jsonString, e);
        }
        return null;
    }
    public static class QRData {
        public String Timestamp;
        public String PersonName;
        public String PersonID;
        public String AccountID;
        public String DomainID;
        public String CustomerID;

        /**
         * @return 时间戳距今超过5分钟时返回true
         */
        public boolean isValidDateTime() {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(Timestamp)) {
                return false;
            }
            // A timestamp that cannot be parsed falls back to -1 and counts as not expired.
            long timebms = Utils.obj2long(Timestamp, -1L);
            if (-1 == timebms) {
                return false;
            }
            // Example: now = 1,000,000 and the timestamp is 600,000, so the difference is 400,000.
            // That is more than 300,000 ms, so the result is true. A future timestamp gives a
            // negative difference and returns false.
            return 5 * 60 * 1000 < (InnerClock.getCurrentTimeMillis() - timebms);
        }

        @Override
        public String toString() {
            return "QRData{" +
                    "Timestamp='" + Timestamp + '\'' +
                    ", PersonName='" + PersonName + '\'' +
                    ", PersonID='" + PersonID + '\'' +
                    ", AccountID='" + AccountID + '\'' +
                    ", DomainID='" + DomainID + '\'' +
                    ", CustomerID='" + CustomerID + '\'' +
                    '}';
        }
    }
}
