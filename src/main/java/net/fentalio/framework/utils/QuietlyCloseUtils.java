package net.fentalio.framework.utils;

import androidx.annotation.Nullable;

import java.io.Closeable;

/**
 * 关闭资源，忽略null与关闭时的异常
 */
public final class QuietlyCloseUtils {
    private QuietlyCloseUtils() {
    }

    public static void close(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static void close(@Nullable AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
