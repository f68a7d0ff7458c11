package net.fentalio.framework.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import net.fentalio.framework.ProgressTickHandler;

/**
 * 流的读取与关闭
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * 读完整个流并关闭
     */
    @NonNull
    public static byte[] readAllBytes(@NonNull InputStream in) throws IOException {
        return readAllBytes(in, true);
    }

    @NonNull
    public static byte[] readAllBytes(@NonNull InputStream in, boolean isCloseStream) throws IOException {
        return readAllBytes(in, isCloseStream, -1, null);
    }

    /**
     * @param contentLength 预计长度，未知时为-1
     * @param progressTickHandler 每读一段就报告已读字节数，可为null
     */
    @NonNull
    public static byte[] readAllBytes(@NonNull InputStream in, boolean isCloseStream, int contentLength, @Nullable ProgressTickHandler progressTickHandler) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(contentLength > 0 ? contentLength : 8192);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                if (progressTickHandler != null) {
                    progressTickHandler.addProgressValue(n);
                }
            }
            return out.toByteArray();
        } finally {
            if (isCloseStream) {
                closeQuietly(in);
            }
        }
    }

    /**
     * 读完整个流并按charsetName解码后关闭；in为null时返回null
     */
    @Nullable
    public static String readAllBytesAsString(@Nullable InputStream in, @NonNull String charsetName) throws IOException {
        if (in == null) {
            return null;
        }
        return new String(readAllBytes(in, true), charsetName);
    }

    public static void closeQuietly(@Nullable Closeable closeable) {
        QuietlyCloseUtils.close(closeable);
    }
}
