/*
 * Callback taking one argument that may be null.
 */
package net.fentalio.framework;

import androidx.annotation.Nullable;

public interface Runnable1<ArgType1> {
    void run(@Nullable ArgType1 param1);
}
