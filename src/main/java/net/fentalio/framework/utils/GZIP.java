package net.fentalio.framework.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fentalio.framework.ProgressTickHandler;

/**
 * GZIP压缩与解压
 */
public final class GZIP {
    private GZIP() {
    }

    /**
     * 以GZIP魔数(0x1f 0x8b)开头时返回true
     */
    public static boolean isGZIP(@Nullable byte[] data) {
        return data != null && data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
    }

    @NonNull
    public static byte[] compress(@NonNull byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32, data.length / 2));
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }

    @NonNull
    public static byte[] decompress(@NonNull byte[] data) throws IOException {
        return decompress(new ByteArrayInputStream(data), null);
    }

    /**
     * 解压整个流并关闭；进度按读取的压缩字节数报告
     */
    @NonNull
    public static byte[] decompress(@NonNull InputStream in, @Nullable final ProgressTickHandler progressTickHandler) throws IOException {
        InputStream counted = progressTickHandler == null ? in : new java.io.FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b != -1) {
                    progressTickHandler.addProgressValue(1);
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) {
                    progressTickHandler.addProgressValue(n);
                }
                return n;
            }
        };
        return StreamUtils.readAllBytes(new GZIPInputStream(counted), true);
    }
}
