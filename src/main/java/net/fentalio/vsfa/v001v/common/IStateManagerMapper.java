/*
 * Looks up a state manager by its class, possibly returning null, and supplies a Context.
 */
package net.fentalio.vsfa.v001v.common;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface IStateManagerMapper {
    @Nullable <T extends IStateManager> T getStateManager(@NonNull Class<T> clazz);
    Context getContext();
}
