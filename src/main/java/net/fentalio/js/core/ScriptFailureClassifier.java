package net.fentalio.js.core;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Decides whether a script-sync failure is worth a retry/backoff (transient) or should stop immediately
 * (deterministic).
 *
 * <p>Network exception types are identified by JRE types ({@link java.net.SocketTimeoutException} /
 * {@link java.net.ConnectException} / {@link java.net.UnknownHostException} /
 * {@link java.net.SocketException}) without depending on Android APIs.</p>
 */
public final class ScriptFailureClassifier {

    /** True if the throwable is a transient network failure worth one retry. */
    public static boolean isRetryableNetworkFailure(Throwable t) {
        if (t == null) return false;
        return t instanceof SocketTimeoutException
                || t instanceof ConnectException
                || t instanceof UnknownHostException
                || t instanceof SocketException;
    }

    /**
     * True if the HTTP status code is worth a retry:
     * -1, -2, 302/303/307, 408, 450, or 5xx.
     * Other 4xx and 3xx are deterministic and should fail fast.
     */
    public static boolean isRetryableHttpStatus(int code) {
        if (code == -1 || code == -2) return true;
        if (code == 302 || code == 303 || code == 307) return true;
        if (code == 408 || code == 450) return true;
        return code >= 500 && code <= 599;
    }
}
