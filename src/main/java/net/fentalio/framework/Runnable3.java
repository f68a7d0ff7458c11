/*
 * Callback taking three arguments, each of which may be null.
 */
package net.fentalio.framework;

import androidx.annotation.Nullable;

public interface Runnable3<ArgType1, ArgType2, ArgType3> {
    void run(@Nullable ArgType1 param1, @Nullable ArgType2 param2, @Nullable ArgType3 param3);
}
