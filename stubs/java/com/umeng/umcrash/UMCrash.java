// Stand-in for Umeng crash reporting (com.umeng.umcrash): custom error logs. No crash service stands behind
// the stand-in; the logs go nowhere.
package com.umeng.umcrash;

public class UMCrash {
    public static void generateCustomLog(String message, String type) {
    }
}
