/*
 * Sends one Request over HttpURLConnection and wraps the connection in a Response. execute opens
 * the connection, copies the headers and writes the body after connect. It then hands the
 * still-open connection to Response, whose constructor reads the input stream. Any failure is
 * logged together with the server's error stream and then rethrown.
 */
package belveto;

import android.os.SystemClock;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.QuietlyCloseUtils;
import net.fentalio.framework.utils.StreamUtils;

public class Call
{
    private final Request mRequest;

    public Call(Request request)
    {
        mRequest = request;
    }

    public void cancel()
    {
    }

    public Response execute() throws Exception
    {
        long beginTime = SystemClock.elapsedRealtime();
        HttpURLConnection con = null;
        OutputStream outStream = null;
        Exception exception = null;
        try {
            URL url = new URL(mRequest.url());
            con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod(mRequest.method());
            // Both connect and read give up after 60000 ms, that is 60 seconds.
            con.setConnectTimeout(60000);
            con.setReadTimeout(60000);
            con.setDefaultUseCaches(false);
            con.setUseCaches(false);
            // Each header name becomes one request property, and toYeArrays joins several values
            // for a name with "; ".
            for (String[]header: mRequest.headers().toYeArrays())
                con.addRequestProperty(header[0], header[1]);
            if(NetUtils.getDebugMode()) {
                LogEx.i(TAG, "mRequest.headers=", mRequest.headers());
            }
            // A null body or a body of length 0 sends nothing, so doOutput stays off.
            boolean needBody = mRequest.getBody() != null && mRequest.getBody().contentLength() > 0;
            if (needBody) {
                con.setDoOutput(true);
            }

            con.connect();
            if (needBody) {
                outStream = con.getOutputStream();
                mRequest.getBody().writeToBIO(outStream);
                QuietlyCloseUtils.close(outStream);
                outStream = null;
            }
            // The elapsed time covers setup and body upload only. A run of 45000 ms is over the
            // 40000 ms limit and gets logged, while 39000 ms does not.
            long endTime = SystemClock.elapsedRealtime() - beginTime;
            if(endTime>40*1000) {
                // log slow requests
                LogEx.w(TAG, "网络请求响应时间=", endTime, "请求url=", url);
            }

            // Response reads the input stream here, so an error status makes HttpURLConnection
            // throw and control goes to the catch.
            return new Response(con);
        } catch (Exception e) {
            exception = e;
        }finally {
            QuietlyCloseUtils.close(outStream);
        }
        // Reaching this point means the catch ran, so exception is set; the error body is logged
        // before it is rethrown.
        if (con != null) {
            try {
                LogEx.w(TAG, "getErrorStream", String.valueOf(StreamUtils.readAllBytesAsString(con.getErrorStream(), "UTF-8")));
            } catch (Exception e) {
                LogEx.e(TAG, "getErrorStream", e);
            }
        }
        throw exception;
    }

    public boolean isCanceled()
    {
        return false;
    }

    private static final String TAG = "HWOBS.Fake.okhttp3.Call";
}
