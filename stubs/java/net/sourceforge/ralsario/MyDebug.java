// Stand-in for the Open Camera app's debug switch (net.sourceforge.ralsario.MyDebug).
package net.sourceforge.ralsario;

public class MyDebug {
    public static boolean LOG = false;
}
