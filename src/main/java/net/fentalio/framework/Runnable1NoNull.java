/*
 * Callback taking one argument that must not be null.
 */
package net.fentalio.framework;

import androidx.annotation.NonNull;

public interface Runnable1NoNull<ArgType1> {
    void run(@NonNull ArgType1 param1);
}
