// Stand-in for vehicle-keyboard (com.parkingwang.keyboard): the kind of a Chinese licence plate number.
package com.parkingwang.keyboard.engine;

public enum NumberType {
    /** Ordinary plate: province, letter and five more characters. */
    CIVIL,
    /** New-energy plate: one character longer than an ordinary plate. */
    NEW_ENERGY;

    public static NumberType detect(String number) {
        return number != null && number.length() == 8 ? NEW_ENERGY : CIVIL;
    }
}
