// Stand-in for vehicle-keyboard (com.parkingwang.keyboard): told of every change of the plate number.
package com.parkingwang.keyboard;

public interface OnInputChangedListener {
    void onChanged(String number, boolean isCompleted);

    void onCompleted(String number, boolean isAutoCompleted);
}
