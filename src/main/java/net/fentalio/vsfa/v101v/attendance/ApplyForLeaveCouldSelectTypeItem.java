/*
 * Mutable holder pairing a key and display name with an image id.
 */
package net.fentalio.vsfa.v101v.attendance;

public class ApplyForLeaveCouldSelectTypeItem {
    public String Key;
    public String Name;
    public int ImageResId;
}
