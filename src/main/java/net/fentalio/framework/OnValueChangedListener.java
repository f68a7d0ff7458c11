/*
 * Callback told either the old and new value, or an unchanged value.
 */
package net.fentalio.framework;

public interface OnValueChangedListener<T> {
    void onValueChanged(T oldValue, T newValue);

    void onValueNoChanged(T value);
}
