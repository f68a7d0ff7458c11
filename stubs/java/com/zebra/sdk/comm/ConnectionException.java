// Stand-in for the Zebra link SDK's connection error (com.zebra.sdk.comm.ConnectionException).
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
