// Stand-in for the Open Camera app's preference key names (net.sourceforge.opencamera.PreferenceKeys).
package net.sourceforge.opencamera;

public class PreferenceKeys {
    public static String getUseCamera2PreferenceKey() {
        return "preference_use_camera2";
    }
}
