// Stand-in for the Open Camera app's debug switch (net.sourceforge.opencamera.MyDebug).
package net.sourceforge.opencamera;

public class MyDebug {
    public static boolean LOG = false;
}
