package net.fentalio.framework.exception;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;

/**
 * 把日志参数拼成一行文本：各参数以" | "分隔，数组与集合展开，异常输出完整堆栈
 */
public final class LogHelper {
    private static final String SEPARATOR = " | ";

    private LogHelper() {
    }

    @NonNull
    public static String getDebugString(Object... objects) {
        StringBuilder sb = new StringBuilder();
        // Two levels are spread with " | ": the arguments, and a logger's own varargs passed
        // among them (FileLogger, LogEx); an array below that is a caller's argument.
        append(sb, objects, 2);
        return sb.toString();
    }

    /**
     * 单个对象的文本：异常为完整堆栈，数组、集合、Map、Bundle展开，null为"null"
     */
    @NonNull
    public static String any2String(@Nullable Object obj) {
        StringBuilder sb = new StringBuilder();
        append(sb, obj, 0);
        return sb.toString();
    }

    /**
     * 最内层的原因异常(没有原因时返回自身)
     */
    @NonNull
    public static Throwable getCauseException(@NonNull Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }

    private static void append(StringBuilder sb, Object obj, int spreadLevels) {
        if (obj == null) {
            sb.append("null");
        } else if (obj instanceof Throwable) {
            StringWriter writer = new StringWriter();
            ((Throwable) obj).printStackTrace(new PrintWriter(writer));
            sb.append(writer.toString().trim());
        } else if (obj instanceof Object[]) {
            Object[] array = (Object[]) obj;
            boolean topLevel = spreadLevels > 0;
            if (!topLevel) {
                sb.append('[');
            }
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    sb.append(topLevel ? SEPARATOR : ", ");
                }
                append(sb, array[i], spreadLevels - 1);
            }
            if (!topLevel) {
                sb.append(']');
            }
        } else if (obj instanceof Collection) {
            append(sb, ((Collection<?>) obj).toArray(), 0);
        } else if (obj instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                if (!first) {
                    sb.append(", ");
                }
                append(sb, entry.getKey(), 0);
                sb.append('=');
                append(sb, entry.getValue(), 0);
                first = false;
            }
            sb.append('}');
        } else if (obj instanceof Bundle) {
            Bundle bundle = (Bundle) obj;
            sb.append("Bundle{");
            boolean first = true;
            for (String key : bundle.keySet()) {
                if (!first) {
                    sb.append(", ");
                }
                sb.append(key).append('=');
                append(sb, bundle.get(key), 0);
                first = false;
            }
            sb.append('}');
        } else {
            sb.append(obj);
        }
    }
}
