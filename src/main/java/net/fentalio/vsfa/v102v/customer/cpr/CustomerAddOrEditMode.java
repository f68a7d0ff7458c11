/*
 * An enum of exactly two constants, AddMode and EditMode, with no fields.
 */
package net.fentalio.vsfa.v102v.customer.cpr;

public enum CustomerAddOrEditMode {
    AddMode,
    EditMode
}
