/*
 * Exposes a model of subtype T as both its class and a non-null instance.
 */
package net.fentalio.vsfa;

import androidx.annotation.NonNull;

public interface IBaseModel4GrandchildrenOverride<T extends IBaseModel>
{
    Class<T> getOverrideDataModelClass();

    @NonNull
    T requireOverrideDataModel();
}
