/*
 * Reads a stream fully into a byte array, returning an empty array for a null stream.
 */
package com.baidu.ai.http.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.fentalio.ai.Logger;

public class Util {
    private static Logger logger = Logger.getLogger("sdk.Util");

    public static byte[] inputStreamToByte(InputStream in) throws IOException {
        if (in == null) {
            logger.fine("inputStream is null");
            return new byte[0];
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(512);
        byte[] buffer = new byte[512];
        int n = 0;
        // Copies in chunks of up to 512 bytes until read returns -1; the stream is not closed
        // here, so closing it stays with the caller.
        while ((n = in.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

}
