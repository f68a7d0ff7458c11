/*
 * Wraps an open HttpURLConnection. The constructor takes the input stream at once, and close
 * releases that stream and disconnects. The status, message and header getters read the connection
 * directly.
 */
package belveto;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.QuietlyCloseUtils;
import net.fentalio.framework.utils.TextUtils;

public final class Response implements Closeable
{
    private final HttpURLConnection mCon;
    private final InputStream inStream;

    public Response(HttpURLConnection con) throws IOException
    {
        mCon = con;
        inStream = mCon.getInputStream();
    }

    public ResponseBody body()
    {
        // Each call makes a new ResponseBody over the same stream, so its cached string is not
        // shared between calls. The length is -1 when the server sends none.
        return new ResponseBody(inStream, mCon.getContentLength());
    }

    @Override
    public void close()
    {
        QuietlyCloseUtils.close(inStream);
        mCon.disconnect();
    }

    public int code()
    {
        try {
            return mCon.getResponseCode();
        } catch (IOException e) {
            LogEx.w("Response", "code()=-1", e);
            // -1 stands for a failed read of the status.
            return -1;
        }
    }

    public String header(String name)
    {
        return mCon.getHeaderField(name);
    }

    public String header(String name, String defaultValue)
    {
        return TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(mCon.getHeaderField(name), defaultValue);
    }

    public Headers headers()
    {
        return new Headers(mCon.getHeaderFields());
    }

    public String message()
    {
        try {
            return mCon.getResponseMessage();
        } catch (IOException e) {
            LogEx.w("Response", "getResponseMessage出现未知异常", e);
            // Returns a text with the exception's message instead of throwing.
            return "getResponseMessage出现未知异常="+e.getLocalizedMessage();
        }
    }
}
