/*
 * Callback taking two arguments, each of which may be null.
 */
package net.fentalio.framework;

import androidx.annotation.Nullable;

public interface Runnable2<ArgType1, ArgType2> {
    void run(@Nullable ArgType1 param1, @Nullable ArgType2 param2);
}
