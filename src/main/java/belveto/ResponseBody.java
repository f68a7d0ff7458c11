/*
 * Gives a response stream either raw through byteStream or decoded once as UTF-8 text by string,
 * which caches the result.
 */
package belveto;

import java.io.IOException;
import java.io.InputStream;

import net.fentalio.framework.utils.StreamUtils;

public class ResponseBody
{
    private String resultString;
    private final InputStream mInStream;
    private final int mContentLength;

    public ResponseBody(InputStream inStream, int contentLength)
    {
        mInStream = inStream;
        mContentLength = contentLength;
    }

    public final InputStream byteStream()
    {
        return mInStream;
    }

    public long contentLength() throws IOException
    {
        return mContentLength;
    }

    public String string() throws IOException
    {
        if(resultString == null){
            // Reads to the end of the stream, so bytes already taken through byteStream are
            // missing from the text.
            resultString = StreamUtils.readAllBytesAsString(mInStream, "UTF-8");
        }
        return resultString;
    }
}
