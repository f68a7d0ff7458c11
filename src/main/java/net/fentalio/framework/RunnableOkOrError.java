/*
 * Declares a callback with a success branch that takes a nullable value and an error branch that
 * takes a non-null one.
 */
package net.fentalio.framework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface RunnableOkOrError<ArgTypeOfOk, ArgTypeOfError> {
    void onOK(@Nullable ArgTypeOfOk obj);
    void onError(@NonNull ArgTypeOfError errObj);
}
