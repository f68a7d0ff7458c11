// Stand-in for EasyProtector (com.lahm.library): security helpers; here the name of the running process.
package com.lahm.library;

import android.app.Application;
import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SecurityCheckUtil {
    private static final SecurityCheckUtil INSTANCE = new SecurityCheckUtil();

    public static SecurityCheckUtil getSingleInstance() {
        return INSTANCE;
    }

    /** The process name (e.g. "pkg" or "pkg:remote"), or null when it cannot be read. */
    public String getCurrentProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buffer = new byte[256];
            int length = 0;
            int read;
            while (length < buffer.length && (read = in.read()) > 0) {
                buffer[length++] = (byte) read;
            }
            return length > 0 ? new String(buffer, 0, length, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
