package net.fentalio.framework.gps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 定位数据新鲜度判断: 定位时间距当前超过 {@link #MAX_AGE_MS} 即视为陈旧.
 *
 * <p>定位时间格式为 <tt>yyyy-MM-dd HH:mm:ss</tt> (GMT+8).</p>
 */
public final class LocationStaleGuard {

    /** 陈旧上限(ms). */
    public static final long MAX_AGE_MS = 60_000L;

    public static final SimpleDateFormat sFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);

    static {
        sFormat.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        // Non-lenient, so an out-of-range field such as month 13 throws ParseException instead of
        // rolling into the next year.
        sFormat.setLenient(false);
    }

    /**
     * 将 sLocTime("yyyy-MM-dd HH:mm:ss", GMT+8) 解析为 epoch ms. 格式非法抛
     * {@link ParseException}.
     */
    public static long parseLocTimeMillis(String locTime) throws ParseException {
        // SimpleDateFormat keeps mutable parse state, so every use of the shared sFormat must lock
        // on it, including callers outside this class.
        synchronized (sFormat) {
            return sFormat.parse(locTime).getTime();
        }
    }

    /** 定位时间是否陈旧(距当前 >MAX_AGE_MS). 边界: 恰好 60000ms 判为未陈旧(strict >). */
    public static boolean isStale(long locTimeMillis, long nowMillis) {
        return nowMillis - locTimeMillis > MAX_AGE_MS;
    }
}
