/*
 * Abstract request body that Call first measures with contentLength and then streams with
 * writeToBIO. create builds a string body that is encoded as UTF-8 once, on first use, and then
 * cached.
 */
package belveto;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import okhttp3.MediaType;

import net.fentalio.framework.utils.TextUtils;

public abstract class RequestBody
{
    public static RequestBody create(final String body, final MediaType mediaType)
    {
        return new RequestBody()
        {
            private transient byte[]mBytes;
            @NonNull
            @Override
            public byte[] bytes()
            {
                if(mBytes !=null) return mBytes;
                // Text that the TextUtils check treats as empty or whitespace yields zero bytes,
                // so Call skips the body.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(body)) return mBytes = new byte[0];

                return this.mBytes = body.getBytes(Charset.forName("UTF-8"));
            }
            @Override
            public long contentLength() throws IOException
            {
                // Counts UTF-8 bytes, not characters, so "héllo" gives 6.
                return bytes().length;
            }

            @Override
            public void writeToBIO(OutputStream bodyOut) throws IOException
            {
                bodyOut.write(bytes());
                bodyOut.flush();
            }
        };
    };

    public abstract long contentLength() throws IOException;

    public abstract byte[] bytes() throws IOException;

    public abstract void writeToBIO(OutputStream stream) throws IOException;
}
